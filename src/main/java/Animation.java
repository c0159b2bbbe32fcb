import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a SpriteSheet. A frame's delay in ticks comes from delays when it covers
 * that frame, otherwise from getPartIndex.
 */
public final class Animation
{
    public boolean visible;
    int index;
    SpriteSheet sequence;
    int frame;
    private int savedFrame;
    boolean finished;
    boolean wrapped;
    byte[] delays;
    boolean stopped;
    private int startFrame;
    private int repeatCount;
    private boolean reverse;
    boolean useMapping;
    
    public Animation(SpriteSheet sequence, int animIndex, int loopFrame)
    {
        this.visible = false;
        // Mapping is off while the constructor runs, so the first setSequence keeps animIndex
        // unchanged.
        this.useMapping = false;
        this.setSequence(sequence, animIndex, loopFrame, false);
    }
    
    public final void setFrame(SpriteSheet sequence, int animIndex, int loopFrame)
    {
        this.setSequence(sequence, animIndex, loopFrame, false);
    }
    
    // loopFrame: frame to jump to after the end, -1 to stop, -2 for the last frame
    public final void setSequence(SpriteSheet sheet, int animIndex, int loopFrame, boolean reversed)
    {
        this.sequence = sheet;
        this.startFrame = loopFrame;
        this.repeatCount = 0;
        
        // Apply index mapping via Strategy lookup table if enabled
        int mapValue;
        // Mapping happens before index is stored, so index and the -2 loop frame both refer to the
        // mapped animation.
        if ((mapValue = this.getPalette()) != -1 && this.useMapping)
        {
            animIndex = Strategy.permutations[mapValue][animIndex];
        }
        
        this.index = animIndex;
        this.reverse = reversed;
        this.stopped = false;
        
        if (reversed)
        {
            this.frame = this.sequence.getPartCount(this.index) - 1;
        }
        else
        {
            this.frame = 0;
        }
        
        if (this.startFrame == -2)
        {
            this.startFrame = this.sequence.getPartCount(this.index) - 1;
        }
        
        this.wrapped = false;
        this.finished = false;
        
        // Save initial frame
        this.savedFrame = this.frame;
    }
    
    // Returns the palette slot of this animation's sprite sheet during race states,
    // -1 if it has none, and 1 outside race states
    public final int getPalette()
    {
        // State 44 does not require opponentSprites. Outside states 40 to 44 row 1 is used, so
        // mapping still applies there.
        if (GameCanvas.currentState() >= 40 && GameCanvas.currentState() <= 44)
        {
            if (BattleScreen.playerSprites == null)
            {
                return -1;
            }
            
            if (GameCanvas.currentState() != 44 && BattleScreen.opponentSprites == null)
            {
                return -1;
            }

            for (int i = 0; i < BattleScreen.playerSprites.length; i++)
            {
                // Match by sprite sheet reference
                if (((BattleScreen.playerSprites != null && BattleScreen.playerSprites[i] != null && BattleScreen.playerSprites[i] == this.sequence) ||
                     (BattleScreen.opponentSprites != null && BattleScreen.opponentSprites[i] != null && BattleScreen.opponentSprites[i] == this.sequence)))
                {
                    // Slots from 3 on reuse the rows of slots 0 onward. For example, slot 4 maps
                    // to row 1.
                    if (i >= 3)
                    {
                        return i - 3;
                    }
                    return i;
                }
            }
            
            return -1;
        }
        
        return 1;
    }
    
    // peekNextFrame - returns what frame the animation would be on next tick
    // without modifying this animation's state.
    public final int peekNextFrame()
    {
        // Save current state
        int savedCurrent = this.frame;
        // Only frame and repeatCount are restored. The step can still change savedFrame, finished
        // and wrapped.
        int savedCount = this.repeatCount;
        
        // Run step without drawing (graphics = null)
        int result = this.step(null, 0, 0);
        
        // Restore state
        this.frame = savedCurrent;
        this.repeatCount = savedCount;
        
        return result;
    }
    
    public final void draw(Graphics graphics, int x, int y)
    {
        this.sequence.drawFrameAt(graphics, this.index, this.stopped ? this.savedFrame : this.frame, x, y);
        
    }
    
    // Uses GameCanvas.screenGraphics as the graphics context
    public final int advanceWith(int x, int y)
    {
        return this.step(GameCanvas.screenGraphics, x, y);
    }
    
    public final int step(Graphics graphics, int x, int y)
    {
        int delay = 0;
        int var = 1;
        
        // Compute current frame's delay
        if (!this.stopped)
        {
            if (this.reverse)
            {
                var = -1;
            }
            
            // Scan forward/backward to find next non-zero delay
            boolean skipping = true;
            while (skipping)
            {
                if (this.delays != null && this.frame < this.delays.length)
                {
                    if ((delay = this.delays[this.frame]) == 0)
                    {
                        this.frame += var;
                        this.repeatCount = 0;
                        continue;
                    }
                    break;
                }
                else
                {
                    delay = this.sequence.getPartIndex(this.index, this.frame);
                    break;
                }
            }
        }
        

        // Draw frame, mapped through the palette when enabled
        if (graphics != null)
        {
            int palette;
            
            // When a mapping row applies, the frame is drawn rotated, except for index 13 in row
            // 2.
            if ((palette = this.getPalette()) == -1 || !this.useMapping || 
                (palette == 2 && this.index == 13))
            {
                this.sequence.drawFrameAt(graphics, this.index, this.stopped ? this.savedFrame : this.frame, x, y);
            }
            else
            {
                this.sequence.drawFrameRotated(graphics, this.index, this.stopped ? this.savedFrame : this.frame, x, y, 1);
            }
        }

        // If stopped, return current frame
        if (this.stopped)
        {
            return this.frame;
        }

        // Advance frame counter
        this.savedFrame = this.frame;
        ++this.repeatCount;
        
        // A delay of 3 keeps a frame for 3 calls. Frames with delay 0 in delays are skipped over.
        if (this.repeatCount >= delay)
        {
            // Move to next frame, skip zero-delay frames
            boolean skipping = true;
            while (skipping)
            {
                this.frame += var;
                this.repeatCount = 0;
                
                if (this.delays != null && this.frame >= 0 && this.frame < this.delays.length)
                {
                    if (this.delays[this.frame] != 0)
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }
        
        // Check bounds and wrap
        int frameCount = this.sequence.getPartCount(this.index);
        
        if ((!this.reverse && this.frame >= frameCount) || 
            (this.reverse && this.frame < 0))
        {
            this.repeatCount = 0;
            
            // With no loop frame, the frame moves back to the last valid index, finished is set
            // and -1 is returned.
            if (this.startFrame < 0)
            {
                // Stop on last frame
                this.frame -= var;
                this.finished = true;
                return -1;
            }
            
            // Jump to start frame
            this.frame = this.startFrame;
            
            // wrapped is set only when the loop target is the last frame, which is how -2 holds at
            // the end.
            if (this.startFrame == frameCount - 1)
            {
                this.wrapped = true;
            }
        }
        
        return this.frame;
    }
    
    // fromStart=true: restart and step forward frameIndex times;
    // otherwise jump to frameIndex, or to the last frame when it is -1
    public final void rewind(int frameIndex, boolean fromStart)
    {
        this.repeatCount = 0;
        this.wrapped = false;
        this.finished = false;
        
        // Stepping without drawing replays the delays, so frameIndex counts ticks, not frames.
        if (fromStart)
        {
            this.frame = 0;
            
            if (this.reverse)
            {
                this.frame = this.sequence.getPartCount(this.index) - 1;
            }
            
            for (int i = 0; i < frameIndex; ++i)
            {
                this.step(null, 0, 0);
            }
        }
        else if (frameIndex == -1)
        {
            // Jump to end of animation
            this.frame = this.sequence.getPartCount(this.index) - 1;
        }
        else
        {
            this.frame = frameIndex;
        }
        
        this.savedFrame = this.frame;
    }
    
    // getTotalDelay - returns cumulative frame delays up to and including the specified frame.
    // If frameIndex==-1, returns total animation length.
    public final int getTotalDelay(int frameIndex)
    {
        // For example, delays {2,0,3} give 5 for frame 2, and the same for -1. An index below -1
        // gives 0.
        int partCount = this.sequence.getPartCount(this.index);
        
        if (frameIndex >= partCount)
        {
            return -1;
        }
        
        int end = frameIndex + 1;
        
        if (frameIndex == -1)
        {
            end = partCount;
        }
        
        int total = 0;
        
        for (int i = 0; i < end; ++i)
        {
            if (this.delays != null && i < this.delays.length)
            {
                total += this.delays[i];
            }
            else
            {
                total += this.sequence.getPartIndex(this.index, i);
            }
        }
        
        return total;
    }
    
    // Forwards the value to the underlying SpriteSheet
    public final void playSound(int alpha)
    {
        // Only sets the sheet's fade alpha.
        sequence.setFadeAlpha(alpha);
    }
}
