/**
 * Runs single-player drills on the BattleScreen court, chosen by mode 0 to 4, with all state held
 * in static fields. update drives a per-frame state machine: state 4 loads resources one step at a
 * time through loadProgress, state 0 plays, state 2 shows an overlay opened by setState or
 * showMessage and closed by clearTarget, and state 3 shows results and saves progress. loadStage
 * reads level figures from pack entries and builds the player, ball and targets. resolveCollision
 * and onBounce score contacts, and drawFrame renders the scene and HUD. setMode must come before
 * setLevel, whose clamp uses its levelCount.
 */
public final class GameScreen extends BattleScreen {

    /**
     * Colour table built by load step 5 from GameCanvas.cursorRow and applied as the palette of
     * the player sprite sheets in steps 7 and 9; step 9 drops it afterwards.
     */
    private static int[] sessionSeed;
    /**
     * Points removed from bonusScore by each drainBonus call; set to 200 when a round ends, so the
     * results count-up moves 200 per frame.
     */
    private static int pointsDrain = 0;
    /**
     * Part of the final score not yet counted up on the results screen. While it is above zero the
     * best line shows savedBest and the new-best flash is held back.
     */
    private static int bonusScore = 0;
    /**
     * Overlay record written by setState: [0] animFrame when it opened, [1] state to return to,
     * [2] length in frames (negative means no timeout), [3] kind (0 ring dial, 1 message panel).
     */
    private static int[] transitionData = new int[4];
    private static String messageText;
    public static SpriteSheet messageFont;
    /**
     * Message layout: [0] alignment bits, [1] centre coordinate of the panel (80), [2] font frame,
     * [3] behaviour read by update: 1 tutorial prompt, 2 paged tutorial, 3 close on the next
     * frame, 4 swap the text halfway.
     */
    private static int[] messageLayout = new int[4];
    private static boolean messageHidden;
    /**
     * Panel height in pixels at [0], and the two colours at [1] and [2] handed to
     * GameCanvas.drawWipe.
     */
    private static int[] messageColors = new int[3];
    /**
     * Screen point where menuTimer's hit effect plays; setCursor moves it to the ball's screen
     * position on each scoring contact.
     */
    private static int cursorX = -1;
    private static int cursorY = -1;
    /**
     * Position in messageIds of the tutorial page on show; update sets it to -1 before its first
     * nextMessage call so that call lands on page 0.
     */
    static int messageIndex;
    /**
     * Set when the player confirms the tutorial prompt; the next play frame then opens the paged
     * tutorial, and closing the last page clears it and switches to loading state 4.
     */
    private static boolean skipRequested;
    /**
     * Raised by setLevel for level 0 and cleared by loadProgress once the tutorial prompt has been
     * shown.
     */
    private static boolean tutorialPending;
    /**
     * String ids of the tutorial pages, filled by loadStage only for the first level of a mode and
     * null otherwise.
     */
    static short[] messageIds;
    /**
     * Label index of this soft key for drawSoftKeys; -1 hides it, and 39 is the value clearTarget
     * restores, which also takes part in deciding whether soft keys are drawn at all.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Sprite sheet from /s6 supplying the target, launcher, effect and HUD frames used throughout;
     * loaded by load step 17.
     */
    private static SpriteSheet menuFont;
    /**
     * Pooled animation locked when play starts; setCursor switches it to frame 8 and update
     * advances it at the cursor point until it finishes.
     */
    private static Animation menuTimer;
    private static byte level = -1;
    /**
     * Drill selected by setMode: 0 a moving ring scored by distance from its centre, 1 targets
     * advancing in three slots, 2 and 4 placed targets with combos, 3 ordered targets against a
     * clock; values above 4 become 5.
     */
    public static byte mode = -1;
    /**
     * Highest unlocked level of the current mode, copied from levelProgress by setMode and raised
     * by saveProgress.
     */
    public static byte maxLevel;
    private static byte levelCount;
    /**
     * Mode 0 shot cycle: 0 prepares a shot, 1 reads aiming input, 2 follows the ball after
     * onServeStart.
     */
    private static int phase = -1;
    /**
     * Screen state: 0 playing, 2 overlay (setState), 3 results, 4 loading; -1 before the first
     * load.
     */
    static int state = -1;
    /**
     * Round outcome: -1 still running, 0 won, 1 lost; set by play rules or by completed key
     * combinations.
     */
    private static int nextStep = -1;
    /**
     * Ball speed magnitude at the last player hit; mode 1 uses it as the 18500 strength threshold
     * and to scale the push-back, and onServeStart adds a scaled copy to totalDistance.
     */
    private static int score = 0;
    /**
     * animFrame when the stage was loaded, moved forward by clearTarget after each overlay so the
     * mode 1 time bonus ignores paused time.
     */
    private static int startTick;
    /**
     * animFrame at which the round ended; with startTick it gives the elapsed time on the results
     * screen.
     */
    private static int levelTick;
    /**
     * Consecutive target hits in modes 2 and 4; reset on a miss bounce, on a new mode 0 ring, and
     * when a mode 3 out-of-order touch clears.
     */
    private static int comboCount;
    /**
     * Shots remaining; mode 0 decrements it as each shot is prepared, modes 2 and 4 on each
     * launcher firing, which lets it reach -1 and end the round.
     */
    private static int shotsLeft;
    /**
     * Out-of-order touches in mode 3; each adds 3 seconds to the final time.
     */
    private static int missCount = 0;
    private static int totalScore = 0;
    /**
     * Final figure for the results screen; in mode 3 it is 120000 minus the penalised time in
     * ticks, so a larger value is better as for scores.
     */
    private static int displayScore = 0;
    /**
     * levelBest of this level captured before the results screen raises it, used for the new-best
     * comparison and display.
     */
    private static int savedBest = 0;
    /**
     * Load step counter used by loadProgress; loadTeamConfig resets it so the next entry reloads
     * every step.
     */
    public static int sessionCount = 0;
    /**
     * Scratch screen point filled by projectPoint and projectToScreen; valid only until the next
     * projection.
     */
    private static final int[] tmpPoint = new int[2];
    /**
     * Three-int scratch reused as the world point in projectPoint, the aim point from checkAim and
     * the free-slot list in addActor; each use overwrites the last.
     */
    private static final int[] tmpVector = new int[3];
    private static final int[] tmpStats = new int[4];
    public static byte[] levelProgress = new byte[5];
    /**
     * Best result per level of the current mode; setMode either reads record 8 + mode through
     * accessRecord or starts a zeroed array.
     */
    public static int[] levelBest = new int[5];
    static byte[] levelCodes = {32, 33, 34, 35, 36};
    /**
     * Score needed to win modes 0, 2 and 4 when the shots run out.
     */
    private static short goalScore;
    /**
     * Time allowed for the current mode 3 wave in ticks, 10 per displayed second, converted from
     * milliseconds by loadStage.
     */
    private static short waveTime;
    private static short shotLimit;
    /**
     * Base points per scoring contact: added to the ring's value in mode 0 and paid per hit in
     * mode 1.
     */
    private static short hitBonus;
    /**
     * Extra points per combo step in modes 2 and 4: a hit pays the course row's points plus
     * comboCount × comboBonus.
     */
    private static short comboBonus;
    /**
     * Turns the HUD on; loadStage clears it and loadProgress sets it with the level banner, so it
     * stays off during the tutorial prompt.
     */
    private static boolean showHud;
    /**
     * Launcher settings: [0] minimum ticks between launches (converted from milliseconds), [1] and
     * [2] launch speed range, [3] to [5] launch position x, y, z.
     */
    private static short[] timings;
    /**
     * Weighted aim regions for launched balls, rows of weight, x1, z1, x2, z2, read by checkAim.
     */
    private static short[][] courseTable;
    /**
     * animFrame of the last launch, -1 before the first; checkTrigger waits timings[0] ticks after
     * it.
     */
    private static int lastPlaceTick = -1;
    /**
     * Launcher animation created by loadProgress when timings exists; checkTrigger steps it and
     * fires when a step returns 5.
     */
    private static Animation cursorTimer;
    private static short distanceFactor;
    /**
     * Radius of the mode 0 ring; it is also the offset of the ring centre along the second
     * coordinate of a hit point in resolveCollision and drawTargetDial.
     */
    private static short fieldRadius;
    private static short startX;
    private static short startY;
    private static short segmentCount;
    /**
     * Bonus points per ring, index 0 being the one nearest the centre.
     */
    private static short[] segmentWidths;
    private static short pathCount;
    /**
     * Per-turn startMove arguments for the ring (pathTable) and the second target (trapTable); the
     * row is turnCount.
     */
    private static short[][] pathTable;
    private static short[][] trapTable;
    /**
     * Set when the ball touches the mode 0 second target, which stops onBounce from showing a miss
     * for that shot.
     */
    private static boolean hasHitTarget;
    private static int turnCount;
    private static Projectile activeActor;
    private static Projectile auxActor;
    /**
     * Sum of the converted hit speeds added by onServeStart, divided by hitCount for the average
     * shown and scored at round end.
     */
    private static int totalDistance;
    /**
     * Ring hits in mode 0; when it is 0 the average distance is taken as 0 instead of dividing.
     */
    private static int hitCount;
    /**
     * Point where the ball met the ring, clamped onto the rim, kept for drawTargetDial.
     */
    private static int[] hitPoint = new int[3];
    private static int lastSegment = 0;
    private static short targetTotal;
    private static short decayRate;
    private static short hitBonusStep;
    private static short timeBonusBase;
    private static short timeBonusRate;
    /**
     * x position of each of the three mode 1 slots.
     */
    private static short[] targetPositions;
    private static short spawnX;
    private static short spawnY;
    /**
     * Mode 1 spawn rows of start z and z velocity.
     */
    private static short[][] spawnTable;
    /**
     * The three mode 1 slots; null marks a free slot.
     */
    private static Projectile[] activeActors;
    private static int[] actorHits;
    private static int remainingTargets;
    private static int clearedTargets;
    /**
     * Mode 2 and 4 target rows of seven values: x, z, width, height, marker frame, timer frame,
     * points.
     */
    private static short[][] courseTable2;
    private static int timeLimit;
    /**
     * Row of courseTable2 in use; checkTrigger advances it and wraps to 0 after the last row.
     */
    private static int currentCourse;
    private static Projectile focusActor;
    static SpriteSheet messageTarget;
    static Animation targetTimer;
    /**
     * Mode 3 goal-area colours packed as 0xRRGGBB: bonusBase once the wave's targets are down,
     * bonusTime before.
     */
    private static int bonusBase;
    private static int bonusTime;
    /**
     * Mode 3 target size values; entries 2 to 4 are passed to setSize.
     */
    private static short[] actorStart;
    /**
     * Mode 3 goal area: position at 0 to 2 and size at 3 to 5; loadWave can also reset the player
     * onto it.
     */
    private static short[] playerStart;
    /**
     * Per wave: time in ticks and target count.
     */
    private static short[][] waveTable;
    private static short[][][] waveDefs;
    /**
     * Set on touching a target out of order so one touch costs a single miss; cleared once the
     * player no longer overlaps that target or a wave loads.
     */
    private static boolean wrongTargetPending;
    /**
     * Mode 3 targets in required touch order; removed entries become null.
     */
    private static Projectile[] actorList;
    private static Projectile playerActor;
    private static boolean waveDone;
    private static int waveIndex;
    /**
     * Wave timeouts so far; the fourth one loses the round.
     */
    private static int warnings;
    /**
     * Time banked from finished or interrupted waves, the mode 3 result.
     */
    private static int elapsedTicks;
    /**
     * animFrame when the current wave's clock started, -1 while stopped; turnEnd freezes the
     * countdown once the last wave is done.
     */
    private static int turnStart;
    private static int turnEnd;
    private static int targetIndex;
    private static int lastSlot = -1;
    /**
     * Index of the next target that must be touched; entries before it have been removed.
     */
    private static int firstActive = -1;

    static {
        byte[] defaults = {0, 0, 23, 1, -1, -1, -1, -1, -1, -1};
        byte[] layoutDefaults = {1, 1, 2, 0, 0};
    }

    /**
     * Reads count shorts into dest starting at short index offset (byte offset × 2) and returns
     * the index after the last one: offset 3 and count 2 read bytes 6 to 9 and return 5, which
     * callers chain as their next read position.
     */
    private static int readShortArray(short[] dest, int count, byte[] data, int offset) {
        for (int i = 0; i < count; i++) {
            dest[i] = GameCanvas.readShort(data, offset++ << 1);
        }
        return offset;
    }

    // Parse timing config (6 shorts) + course table count and data from byte array.
    private static int loadTimings(byte[] data, int offset) {
        int next = readShortArray(timings = new short[6], 6, data, offset);
        // The first value is given in milliseconds and kept in ticks at 10 per second: 1500
        // becomes 15, the cooldown checkTrigger compares with animFrame differences.
        timings[0] = (short) (timings[0] * 10 / 1000);

        short courseCount;
        // The short after the six timings gives the number of aim regions, each then read as five
        // shorts.
        courseTable = new short[courseCount = GameCanvas.readShort(data, next++ << 1)][5];
        return readShortTable(data, next, courseTable);
    }

    /**
     * Fills every row with five shorts in order and returns the position after the table, so each
     * row needs at least five entries.
     */
    private static int readShortTable(byte[] data, int offset, short[][] table) {
        for (int i = 0; i < table.length; i++) {
            offset = readShortArray(table[i], 5, data, offset);
        }
        return offset;
    }

    /**
     * Drops every per-level table so loadStage starts from nothing and teardown leaves no level
     * data behind.
     */
    private static void clearTables() {
        timings = null;
        courseTable = null;
        segmentWidths = null;
        pathTable = null;
        trapTable = null;
        targetPositions = null;
        spawnTable = null;
        courseTable2 = null;
        actorStart = null;
        playerStart = null;
        waveTable = null;
        waveDefs = null;
    }

    /**
     * Court type 3 here makes runLoadStep build that court and pick net frame 2.
     */
    public GameScreen() {
        super((byte) 16);
        BattleScreen.courtType = 3;
        BattleScreen.altCourt = true;
    }

    /**
     * Frees the training state. The canvas also calls it when play is left from the in-game menu.
     */
    static void loadTeamConfig() {
        // Zeroing the step counter makes the next loadProgress run every load step again.
        sessionCount = 0;
        messageTarget = null;
        if (targetTimer != null) {
            targetTimer.sequence = null;
        }
        targetTimer = null;
        if (Projectile.hudSprite != null) {
            Projectile.hudSprite.sequence = null;
        }
        Projectile.hudSprite = null;
        GameCanvas.gameModel = null;
        messageFont = null;
        BattleScreen.releaseMatch();
        menuFont = null;
        cursorTimer = null;
        GameCanvas.clearStrings(3);
        BattleScreen.player = null;
        BattleScreen.ball = null;
        menuTimer = null;
        activeActor = null;
        auxActor = null;
        focusActor = null;
        activeActors = null;
        actorHits = null;
        clearTables();
        // Particles and the pool are cleared before collectGarbage so it runs after every
        // reference above has been dropped.
        GameCanvas.stopParticles();
        GameCanvas.clearPool();
        GameCanvas.collectGarbage();
    }

    /**
     * Begins the shot on the given rider and records the ball's speed magnitude in score;
     * onServeStart calls it right after the serve.
     */
    public final void onPlayerHit(RaceRider scene) {
        scene.beginShot();
        score = Projectile.magnitude(BattleScreen.ball.velocityX, BattleScreen.ball.velocityY, BattleScreen.ball.velocityZ, 12);
    }

    /**
     * Acts only during play (state 0). The mode 0 branch shows the label over the ring; the mode 2
     * and 4 branch shows it over the placed target and ends the combo.
     */
    public final void onBounce(Projectile sprite, int x, int y, int action) {
        if (state != 0) {
            return;
        }

        // Shows a label over the current target once the ball has passed it.
        switch (mode) {
            case (byte) 0:
                // The label appears only when frameCount is 2 and neither a ring hit (finished)
                // nor a second-target hit (hasHitTarget) has been recorded for this shot.
                if (sprite.frameCount == 2 && !sprite.finished && !hasHitTarget) {
                    projectPoint(tmpPoint, activeActor);
                    GameCanvas.addPopup(GameCanvas.getStringAt(3, 13), GameCanvas.buttonFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                }
                break;
            case (byte) 2:
            case (byte) 4:
                // Only the current ball counts; older balls still flying from earlier launches may
                // bounce without ending the combo.
                if (!focusActor.finished && sprite.frameCount == 2 && sprite == BattleScreen.ball) {
                    projectPoint(tmpPoint, focusActor);
                    GameCanvas.addPopup(GameCanvas.getStringAt(3, 13), GameCanvas.buttonFont, 4, tmpPoint[0], tmpPoint[1], 12, 0);
                    comboCount = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Called each frame while state 4 is loading: runs one load step per call and returns progress
     * in percent, or -1 once loading is done and play has been set up. After step 11 sessionCount
     * is 12, so it returns (12 − 1) × 100 / 22 = 50.
     */
    public static int loadProgress() {
        // runLoadStep returns -1 only for a step above 22, so calls with steps 0 to 22 load and
        // the call with step 23 enters play.
        if (runLoadStep(sessionCount) == -1) {
            state = 0;
            // The tutorial prompt has no timeout (-1) and behaviour 1, so it waits for confirm or
            // back; the stage is loaded now because the paged tutorial needs the messageIds
            // loadStage builds.
            if (level == 0 && tutorialPending) {
                tutorialPending = false;
                leftSoftKey = 13;
                rightSoftKey = 14;
                showMessage(GameCanvas.getStringAt(3, 38), -1, GameCanvas.bodyFont2, 0, 3, 80, 1);
                messageColors[1] = 8355711;
                loadStage(mode, level);
            } else {
                // Otherwise a 40-frame level banner with behaviour 4 opens play. Level 0 was
                // already loaded when its tutorial prompt appeared, since setLevel raises
                // tutorialPending for every level 0.
                leftSoftKey = 39;
                rightSoftKey = -1;
                showMessage(new StringBuffer().append(GameCanvas.getStringAt(3, 15)).append("  ").append(level + 1).toString(), 40, GameCanvas.smallFont, 0, 3, 80, 4);
                if (level != 0) {
                    loadStage(mode, level);
                }
                showHud = true;
            }
            // menuTimer is taken from the object pool and locked there for the duration of play.
            GameCanvas.lockPoolEntry(menuTimer = GameCanvas.obtainObject());
            // Only stages that loaded launcher timings (modes 1, 2 and 4) get the launcher
            // animation; for modes 0 and 3 timings stays null after loadStage.
            if (timings != null) {
                (cursorTimer = new Animation(menuFont, (byte) 30, -1)).rewind(-1, false);
            }
            if (menuFont == null) {
                runLoadStep(17);
            }
            return -1;
        } else {
            sessionCount++;
            // String table 3 is loaded through step 19 as soon as it is found missing, so
            // getStringAt(3, …) works from the first step onward.
            if (GameCanvas.decodedStrings[3] == null) {
                runLoadStep(19);
            }
            if (sessionCount == 3) {
                GameCanvas.frameTime = System.currentTimeMillis();
            }
            return (sessionCount - 1) * 100 / 22;
        }
    }

    /**
     * Clamps the request to both the highest unlocked level and the last level: with maxLevel 2
     * and levelCount 5 a request for 4 gives 2.
     */
    public static void setLevel(byte requested) {
        byte limit = (byte) Math.min(maxLevel, levelCount - 1);
        if (requested > limit) {
            level = limit;
        } else {
            level = requested;
        }
        // Clearing skipRequested and, for level 0, raising tutorialPending makes the next
        // loadProgress start the first level with the tutorial prompt.
        skipRequested = false;
        if (level == 0) {
            tutorialPending = true;
        }
    }

    /**
     * Unlocks the next level only when the level just won is the highest unlocked one; replaying
     * an earlier level leaves maxLevel unchanged. maxLevel can reach levelCount, which setLevel
     * clamps back to the last level.
     */
    private static void saveProgress() {
        if (maxLevel < levelCount && maxLevel == level) {
            maxLevel++;
        }
        levelProgress[mode] = maxLevel;
    }

    /**
     * Selects a drill, sets its level count and loads its progress; values above 4 are stored as
     * 5, for which levelCount keeps its previous value.
     */
    public static void setMode(byte newMode) {
        if (newMode > 4) {
            mode = 5;
        } else {
            mode = newMode;
        }
        switch (newMode) {
            case (byte) 0:
                levelCount = 5;
                break;
            case (byte) 1:
                levelCount = 5;
                break;
            case (byte) 2:
                levelCount = 5;
                break;
            case (byte) 3:
                levelCount = 5;
                break;
            case (byte) 4:
                levelCount = 5;
                break;
        }
        // Unless selectionDone, the per-level bests come from record 8 + mode when it exists,
        // otherwise they start at zero.
        if (!GameCanvas.selectionDone) {
            if (GameCanvas.hasRecord(8 + mode)) {
                GameCanvas.accessRecord(false, 8 + mode);
            } else {
                levelBest = new int[5];
            }
        }
        maxLevel = levelProgress[mode];
        // update runs its play, tutorial and loading branches only while busyFlag is set.
        GameCanvas.busyFlag = true;
    }

    /**
     * Scores a contact between two projectiles. For the ball (mode 6) it switches on what was
     * touched: 2 the placed target of modes 2 and 4, 3 an advancing mode 1 target, 4 the mode 0
     * ring, 5 the mode 0 second target. A mode 11 target touched by a mode 0 projectile checks
     * touch order, and the mode 14 goal area advances the wave once every target is down.
     */
    public static void resolveCollision(Projectile actor, Projectile other, int[] point) {
        if (actor.mode == 6) {
            switch (other.mode) {
                case 2:
                    actor.collided = false;
                    // Pays only while the ball has touched down at most once and frameCount is not
                    // positive, and only for a target not yet hit, so each placed target pays
                    // once.
                    if (!other.finished && actor.hitCount <= 1 && actor.frameCount <= 0) {
                        // Payout grows with the combo: course points 100, comboCount 2 and
                        // comboBonus 50 give 100 + 2 × 50 = 200.
                        int gain = courseTable2[currentCourse][6] + comboCount * comboBonus;
                        totalScore += gain;
                        projectPoint(tmpPoint, other);
                        // comboCount counts the hits before this one, so the first hit shows
                        // points alone and later ones add a combo label above them.
                        if (comboCount > 0) {
                            GameCanvas.addPopup(new StringBuffer().append(GameCanvas.getStringAt(3, 11)).append(" ").append(comboCount).toString(), GameCanvas.buttonFont, 4, tmpPoint[0], tmpPoint[1], 11, 0);
                            GameCanvas.addPopup(String.valueOf(gain), GameCanvas.buttonFont, 4, tmpPoint[0], tmpPoint[1], 10, 8);
                        } else {
                            GameCanvas.addPopup(String.valueOf(gain), GameCanvas.buttonFont, 4, tmpPoint[0], tmpPoint[1], 12, 0);
                        }
                        comboCount++;
                        other.finished = true;
                        return;
                    }
                    return;
                case 3: {
                    Projectile sprite = actor;
                    int axis = other.view.index;
                    // Counts only while the ball has at most one bounce, has no positive z
                    // velocity, and the target is not on frame 7 or 27, which update uses for a
                    // cleared target and for one that reached z 18300.
                    if (sprite.hitCount <= 1 && sprite.velocityZ <= 0 && axis != 7 && axis != 27) {
                        int hits = 0;
                        int k = 0;
                        // Finds the target's slot by identity to raise its hit count; hits stays 0
                        // if it is in no slot.
                        while (k < activeActors.length) {
                            if (activeActors[k] == other) {
                                actorHits[k]++;
                                hits = actorHits[k];
                                break;
                            } else {
                                k++;
                            }
                        }
                        Animation anim = other.view;
                        int value = hitBonus;
                        projectPoint(tmpPoint, other);
                        // A hit at speed 18500 or more adds hitBonusStep and clears the target at
                        // once (frame 7, stopped); slower hits pay hitBonus only.
                        if (score >= 18500) {
                            value += hitBonusStep;
                            clearedTargets++;
                            // The label over the points appears on the first two hits; the third
                            // shows the points alone.
                            switch (hits) {
                                case 1:
                                case 2:
                                    GameCanvas.addPopup(GameCanvas.getStringAt(3, 14), GameCanvas.buttonFont, 0, tmpPoint[0], tmpPoint[1], 10, 0);
                                    GameCanvas.addPopup(String.valueOf(value), GameCanvas.buttonFont, 1, tmpPoint[0], tmpPoint[1], 12, 8);
                                    break;
                                case 3:
                                    GameCanvas.addPopup(String.valueOf(value), GameCanvas.buttonFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                                    break;
                            }
                            anim.setFrame(menuFont, 7, -1);
                            other.velocityZ = 0;
                        } else {
                            GameCanvas.addPopup(String.valueOf(value), GameCanvas.buttonFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                        }
                        totalScore += value;
                        // Each counted hit moves the target toward lower z, away from the z 18300
                        // line, by score × decayRate / 1000: speed 20000 with decayRate 50 moves
                        // it 1000.
                        int penalty = score * decayRate / 1000;
                        other.setPosZ(other.posZ - penalty);
                        // Three hits clear a target whatever their speed.
                        if (hits >= 3) {
                            anim.setFrame(menuFont, 7, -1);
                            other.velocityZ = 0;
                        }
                        // Otherwise each hit steps the target's frame 5 → 22 → 23.
                        switch (anim.index) {
                            case 5:
                                anim.setFrame(menuFont, 22, 0);
                                break;
                            case 22:
                                anim.setFrame(menuFont, 23, 0);
                                break;
                        }
                        setCursor(actor.screenPos[0], actor.screenPos[1]);
                        return;
                    }
                    // A contact that does not count clears collided and resets a hitCount of 1 to
                    // 0.
                    sprite.collided = false;
                    if (sprite.hitCount == 1) {
                        sprite.hitCount = 0;
                        return;
                    }
                    return;
                }
                case 4: {
                    // finished ends the shot: update then moves to the next ring, and onBounce
                    // shows no miss.
                    actor.finished = true;
                    // Distance of the hit from the ring centre at (other.posX, fieldRadius) in the
                    // point's first two coordinates; a hit beyond the radius is pulled onto the
                    // rim for the dial.
                    long dx = point[0] - other.posX;
                    long dy = point[1] - fieldRadius;
                    int dist;
                    if ((dist = GameCanvas.isqrt(dx * dx + dy * dy, 13)) > fieldRadius) {
                        point[0] = (int) (fieldRadius * dx / dist) + other.posX;
                        point[1] = (int) (fieldRadius * dy / dist) + fieldRadius;
                    }
                    // Ring index is distance / ring width, capped at the outermost ring, using the
                    // unclamped distance: radius 1000 with 5 rings gives width 200, so 450 → ring
                    // 2 and 1200 → 6, capped to 4.
                    if ((lastSegment = dist / (fieldRadius / segmentCount)) > segmentCount - 1) {
                        lastSegment = segmentCount - 1;
                    }
                    short segmentBonus = segmentWidths[lastSegment];
                    int gain = hitBonus + segmentBonus;
                    other.view.setFrame(menuFont, 1, -1);
                    hitPoint[0] = point[0];
                    hitPoint[1] = point[1];
                    hitPoint[2] = point[2];
                    totalScore += gain;
                    projectPoint(tmpPoint, other);
                    // The centre ring gets its own label; others show the ring number counted from
                    // the outside, so ring 2 of 5 shows 3.
                    if (lastSegment == 0) {
                        GameCanvas.addPopup(GameCanvas.getStringAt(3, 14), GameCanvas.buttonFont, 0, tmpPoint[0], tmpPoint[1], 13, 0);
                    } else {
                        GameCanvas.addPopup(new StringBuffer().append(GameCanvas.getStringAt(3, 12)).append(" ").append(segmentCount - lastSegment).toString(), GameCanvas.buttonFont, 0, tmpPoint[0], tmpPoint[1], 13, 0);
                    }
                    GameCanvas.addPopup(String.valueOf(gain), GameCanvas.buttonFont, 1, tmpPoint[0], tmpPoint[1], 12, 8);
                    int px = other.posX;
                    int pz = other.posZ;
                    // A move from the current position to itself holds the ring where it was hit.
                    other.startMove(px, pz, px, pz, 0, false);
                    setCursor(actor.screenPos[0], actor.screenPos[1]);
                    // hitCount divides totalDistance for the round-end average.
                    hitCount++;
                    return;
                }
                case 5:
                    // Counts only for a ball that has not already hit the ring.
                    if (!actor.finished) {
                        setCursor(actor.screenPos[0], actor.screenPos[1]);
                        projectPoint(tmpPoint, other);
                        GameCanvas.addPopup(GameCanvas.getStringAt(3, 13), GameCanvas.buttonFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                        hasHitTarget = true;
                    }
                    return;
                default:
                    return;
            }
        } else if (actor.mode == 11) {
            if (other.mode == 0) {
                // Touches are ignored until the wave's clock starts on the first play frame.
                if (turnStart == -1) {
                    return;
                }
                int slot = GameCanvas.indexOfIdentity(actorList, actor, 0);
                int[] screen;
                projectPoint(screen = GameCanvas.cellBufferA, actor);
                // Touching any target other than the next in order costs one miss;
                // wrongTargetPending stops repeat counting until the player moves off it or a new
                // wave loads.
                if (slot != firstActive) {
                    if (wrongTargetPending) {
                        return;
                    }
                    wrongTargetPending = true;
                    BattleScreen.player.clearState();
                    GameCanvas.clearKeyState();
                    targetIndex = slot;
                    missCount++;
                    return;
                }
                // The correct target is removed, which moves firstActive past it.
                removeWaveTarget(slot);
                if (GameCanvas.countNonNull(actorList) == 0) {
                    waveDone = true;
                    return;
                }
            }
        } else if (actor.mode == 14 && other.mode == 0 && waveDone) {
            if (waveIndex < waveTable.length - 1) {
                loadWave(++waveIndex, false);
                return;
            } else {
                nextStep = 0;
                turnEnd = BattleScreen.animFrame;
                // The last wave's time is banked here because loadWave, which banks it otherwise,
                // is not called again.
                elapsedTicks += BattleScreen.animFrame - turnStart;
            }
        }
    }

    // Runs one resource-loading step; returns the next step, or -1 when loading is finished.
    private static int runLoadStep(int step) {
        // Unless selectionDone is set, the resource seed always starts from index 0.
        if (!GameCanvas.selectionDone) {
            GameCanvas.cursorRow = 0;
        }
        // Odd steps from 3 to 21 do work; even steps and any other value fall to default, which
        // only runs collectGarbage between the loads.
        switch (step) {
            case 3:
                break;
            case 5:
                // Step 5 rebuilds the shared sprite buffers, makes the colour table that steps 7
                // and 9 apply, and builds and allocates the court.
                SpriteSheet.freeSharedBuffers();
                SpriteSheet.allocSharedBuffers();
                GameCanvas.collectGarbage();
                sessionSeed = GameCanvas.buildColorTable(GameCanvas.cursorRow);
                GameCanvas.resetSprites();
                GameCanvas.collectGarbage();
                BattleScreen.buildCourt(BattleScreen.courtType, 3);
                BattleScreen.allocate();
                break;
            case 7:
                // The variant argument is 1 when choiceArr[0] is 2 or more and 0 otherwise; step 9
                // uses the same rule.
                BattleScreen.playerSprites[0] = GameCanvas.loadSpriteDefault("/s10", false, GameCanvas.choiceArr[0] >= 2 ? 1 : 0, true);
                BattleScreen.playerSprites[0].setPalette(sessionSeed, -1, null);
                BattleScreen.playerSprites[0].cached = true;
                break;
            case 9:
                // Mode 3 loads no second player sheet; the colour table is dropped in either case
                // once steps 7 and 9 are past.
                if (mode != 3) {
                    BattleScreen.playerSprites[1] = GameCanvas.loadSpriteDefault("/s2", false, GameCanvas.choiceArr[0] >= 2 ? 1 : 0, true);
                    BattleScreen.playerSprites[1].setPalette(sessionSeed, -1, null);
                    BattleScreen.playerSprites[1].cached = true;
                }
                sessionSeed = null;
                break;
            case 11:
                // The /s8 effect sheet is loaded only for mode 0.
                if (mode == 0) {
                    BattleScreen.effectSprite = GameCanvas.loadSpriteFlagged("/s8", false, 0, true, true);
                    break;
                }
                break;
            // The net sheet uses frame 2 for court type 3 and the court type itself otherwise,
            // builds that frame's images and is then released.
            case 13:
                (BattleScreen.netSprite = GameCanvas.loadSpriteDefault("/s8", false, 2, true)).setFrame(BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType);
                BattleScreen.netSprite.buildFrameImages(BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType, 0, -1, -1);
                BattleScreen.netSprite.release();
                // The help panel and status font live on GameCanvas and are loaded only if not
                // already present.
                if (GameCanvas.helpPanel == null) {
                    GameCanvas.helpPanel = GameCanvas.loadSpriteFull("/s8", false, 3, false, (byte) 0, false);
                }
                if (GameCanvas.statusFont == null) {
                    (GameCanvas.statusFont = GameCanvas.loadSpriteFull("/s8", false, 4, true, (byte) 0, false)).buildFrameImages(0, 0, -1, -1);
                }
                break;
            case 15:
                if (mode != 3) {
                    BattleScreen.iconSprite = GameCanvas.loadSpriteDefault("/s8", false, 1, false);
                    // The swing's hit flash (RaceRider, strokes 4, 5 and 24) draws from this sheet.
                    BattleScreen.hudSprite = GameCanvas.loadSpriteDefault("/s0", false, 1, true);
                    break;
                }
                break;
            // Loads the two /s6 sheets and targetTimer at most once; loadProgress repeats this
            // step if menuFont is still null.
            case 17:
                if (menuFont == null) {
                    menuFont = GameCanvas.loadSpriteFlagged("/s6", false, 0, true, true);
                }
                if (messageTarget == null) {
                    messageTarget = GameCanvas.loadSpriteDefault("/s6", false, 1, true);
                    targetTimer = new Animation(messageTarget, (byte) 0, -1);
                }
                break;
            case 19:
                // Opens the string pack, decodes tables 3 and 2 from entries 4–5 and 6–7 when not
                // yet decoded, and closes it again.
                GameCanvas.loadPackFile("/st", false);
                if (GameCanvas.decodedStrings[3] == null) {
                    GameCanvas.loadStrings((byte) 3, GameCanvas.readPackEntry(4, false, null), GameCanvas.readPackEntry(5, false, null));
                }
                if (GameCanvas.decodedStrings[2] == null) {
                    GameCanvas.loadStrings((byte) 2, GameCanvas.readPackEntry(6, false, null), GameCanvas.readPackEntry(7, false, null));
                }
                GameCanvas.closePackFile();
                break;
            case 21:
                SpriteSheet.prepareSharedBuffers();
                break;
            default:
                GameCanvas.collectGarbage();
                break;
        }
        // Steps 0 to 22 return the next step; step 23 reports completion with -1 after its default
        // collectGarbage.
        if (step > 22) {
            return -1;
        }
        step++;
        return step;
    }

    public final void onServeStart() {
        try {
            BattleScreen.player.serve();
            BattleScreen.ball.clearTrail();
            GameCanvas.addToPool(BattleScreen.drawList, BattleScreen.ball);
            phase = 2;
            score = Projectile.magnitude(BattleScreen.ball.velocityX, BattleScreen.ball.velocityY, BattleScreen.ball.velocityZ, 12);
            // Speed is scaled by 36 / 10000, and further by 1000 / 1609 when flagsArr[4] is 0,
            // with integer division at each step: speed 20000 gives 72, or 44 with the extra
            // scaling. The results screen picks its unit label by the same flag.
            totalDistance += GameCanvas.flagsArr[4] == 0 ? score * 36 / 10000 * 1000 / 1609 : score * 36 / 10000;
            GameCanvas.startSpeedReadout(0);
            // onPlayerHit records the speed again after beginShot, and planReturn then predicts
            // the ball and starts the round.
            onPlayerHit(BattleScreen.player);
            planReturn(BattleScreen.player);
        } catch (Exception ignored) {
        }
    }

    /**
     * Predicts the ball's path first and only then begins the player's round.
     */
    public final void planReturn(RaceRider scene) {
        BattleScreen.predictBall();
        BattleScreen.player.beginRound();
    }

    /**
     * Draws one play frame back to front: court image, launcher, the mode's targets, ball and net
     * ordered by depth, the mode 3 goal and numbered targets, the player, the mode 0 speed readout
     * and the HUD. A finished ring-hit animation also opens the dial overlay from here.
     */
    private static void drawFrame() {
        if (BattleScreen.courtImage != null) {
            GameCanvas.screenGraphics.drawImage(BattleScreen.courtImage, -BattleScreen.cameraX, -BattleScreen.cameraY, 0);
        }
        if (mode == 2 || mode == 1 || mode == 4) {
            int[] point;
            // The launcher animation sits at the launch point from timings[3] and timings[5].
            BattleScreen.projectToScreen(point = tmpPoint, timings[3], 0, timings[5]);
            cursorTimer.draw(GameCanvas.screenGraphics, point[0], point[1]);
        }
        if (mode == 0) {
            activeActor.render();
            Animation anim;
            // Frame 1 is the hit animation set by resolveCollision; when it ends the ring returns
            // to frame 0 and, during play, the dial overlay opens for 24 frames.
            if ((anim = activeActor.view).finished && anim.index == 1) {
                anim.setFrame(menuFont, 0, 0);
                if (state == 0) {
                    setState(0, 24);
                }
            }
            if (auxActor != null) {
                auxActor.render();
            }
        }
        if (mode == 1) {
            for (int i = 0; i < activeActors.length; i++) {
                if (activeActors[i] != null) {
                    activeActors[i].render();
                }
            }
        }
        if ((mode == 4 || mode == 2) && focusActor != null) {
            int axis = focusActor.posX;
            int py = focusActor.posY;
            int pz = focusActor.posZ;
            int[] point;
            BattleScreen.projectToScreen(point = tmpPoint, axis, py, pz);
            // After a hit the timer animation replaces the marker until it finishes, which is also
            // what update waits for before the next launch.
            if (focusActor.finished && !targetTimer.finished) {
                targetTimer.draw(GameCanvas.screenGraphics, point[0], point[1]);
            } else {
                messageTarget.drawFrameDefault(GameCanvas.screenGraphics, courseTable2[currentCourse][4], point[0], point[1], 0);
            }
            focusActor.render();
        }
        if (mode != 3) {
            // z 18300 decides the order: up to 18300 the ball is drawn before the net, beyond it
            // after.
            if (BattleScreen.ball.posZ <= 18300) {
                scrollCameraToBall();
                BattleScreen.drawNet();
            } else {
                BattleScreen.drawNet();
                scrollCameraToBall();
            }
            BattleScreen.ball.drawTrail();
        } else {
            BattleScreen.drawNet();
            // The goal area is filled with bonusBase once every target is down and bonusTime
            // before, sized from twice the projected half-size offsets.
            int color = waveDone ? bonusBase : bonusTime;
            int axis = playerActor.posX;
            int py = playerActor.posY;
            int pz = playerActor.posZ;
            int[] screen = GameCanvas.cellBufferA;
            int[] shadow = GameCanvas.cellBufferB;
            BattleScreen.projectToScreen(screen, axis, py, pz);
            BattleScreen.projectToScreen(shadow, axis - (playerActor.sizeX >> 1), py, pz + (playerActor.sizeY >> 1));
            int dx = screen[0] - shadow[0] << 1;
            int dy = shadow[1] - screen[1] << 1;
            GameCanvas.fillRect(GameCanvas.screenGraphics, color, shadow[0], shadow[1] - dy, dx, dy);
            int seconds;
            // Seconds left are waveTime minus the ticks since turnStart, frozen at turnEnd, at 10
            // ticks per second plus one: 300 ticks with 120 used shows 19. Before the clock starts
            // the full time shows.
            if (turnStart == -1) {
                seconds = waveTime * 1000 / 10 / 1000 + 1;
            } else {
                seconds = (waveTime - ((turnEnd == -1 ? BattleScreen.animFrame : turnEnd) - turnStart)) * 1000 / 10 / 1000 + 1;
            }
            if (seconds < 0) {
                seconds = 0;
            }
            GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, String.valueOf(seconds), screen[0], screen[1], 3);
            int length = actorList.length;
            // Only targets from firstActive on are still present; each is drawn with its 1-based
            // order number.
            for (int k = firstActive; k < length; k++) {
                Projectile sp;
                int[] pos;
                BattleScreen.projectToScreen(pos = (sp = actorList[k]).screenPos, sp.posX, sp.posY, sp.posZ);
                menuFont.drawFrameAt(GameCanvas.screenGraphics, 28, 0, pos[0], pos[1]);
                SpriteSheet label = GameCanvas.buttonFont;
                sp.render();
                // buttonFont's frame is switched for the number and restored, so later text drawn
                // with it keeps its frame.
                int savedColor = label.getCurrentFrame();
                label.setFrame(5);
                label.drawTextAt(GameCanvas.screenGraphics, String.valueOf(k + 1), pos[0], pos[1] - 4, 33);
                label.setFrame(savedColor);
            }
            // The out-of-order target keeps a warning frame over it until wrongTargetPending
            // clears.
            if (wrongTargetPending) {
                Projectile sp = actorList[targetIndex];
                menuFont.drawFrameAt(GameCanvas.screenGraphics, 29, 0, sp.screenPos[0], sp.screenPos[1]);
            }
        }
        BattleScreen.player.animate();
        BattleScreen.player.render();
        if (mode == 0 && GameCanvas.speedVisible) {
            GameCanvas.updateReadouts();
            GameCanvas.drawSpeedReadout(BattleScreen.player.leftStart);
        }
        // HUD only during play once the level banner has turned it on.
        if (showHud && state == 0) {
            String label1 = GameCanvas.getStringAt(3, 70);
            String label2 = GameCanvas.getStringAt(3, 6);
            switch (mode) {
                case (byte) 0:
                case (byte) 2:
                case (byte) 4: {
                    String scoreText = new StringBuffer().append(String.valueOf(totalScore)).append(" / ").append(goalScore).toString();
                    menuFont.drawFrameDefault(GameCanvas.screenGraphics, 64, 0, 0, 0);
                    int rowH = menuFont.getMaxY(64);
                    int top = 0 + (rowH >> 1);
                    GameCanvas.buttonFont.setFrame(0);
                    GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, label1, 39, top + 1, 3);
                    GameCanvas.buttonFont.setFrame(4);
                    GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, scoreText, 103, top + 1, 3);
                    int next = top + (rowH + 1);
                    // Shots used are shotLimit minus shotsLeft, with a negative shotsLeft counted
                    // as 0: limit 10 and 3 left shows 7 / 10.
                    String shotText = new StringBuffer().append(String.valueOf(shotLimit - (shotsLeft < 0 ? 0 : shotsLeft))).append(" / ").append(shotLimit).toString();
                    menuFont.drawFrameDefault(GameCanvas.screenGraphics, 64, 0, rowH + 0 + 1, 0);
                    GameCanvas.buttonFont.setFrame(0);
                    GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, label2, 39, next + 1, 3);
                    GameCanvas.buttonFont.setFrame(4);
                    GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, shotText, 103, next + 1, 3);
                    break;
                }
                case (byte) 1: {
                    String targetText = new StringBuffer().append(String.valueOf(remainingTargets)).append("/").append(targetTotal).toString();
                    menuFont.drawFrameDefault(GameCanvas.screenGraphics, 74, 0, 0, 0);
                    int top = 0 + (menuFont.getMaxY(74) >> 1);
                    GameCanvas.bodyFont2.setFrame(0);
                    GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, GameCanvas.getStringAt(3, 9), 40, top - 1, 3);
                    GameCanvas.bodyFont2.setFrame(7);
                    GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, targetText, 106, top, 3);
                    break;
                }
            }
            // Leaves buttonFont on frame 0 for other text.
            GameCanvas.buttonFont.setFrame(0);
        }
    }

    /**
     * Moves to the next tutorial page and sets its soft keys, using label 12 on the last page
     * instead of 11; past the last page behaviour 3 makes update close the overlay on its next
     * frame.
     */
    private static void nextMessage() {
        messageIndex++;
        if (messageIds.length > messageIndex) {
            messageText = GameCanvas.getStringAt(3, messageIds[messageIndex]);
            messageColors[0] = 50;
            rightSoftKey = -1;
            leftSoftKey = 11;
            if (messageIds.length - 1 == messageIndex) {
                leftSoftKey = 12;
            }
        } else {
            messageLayout[3] = 3;
        }
    }

    /**
     * Draws the current ball and every other mode 6 or 10 projectile in the 12 draw-list slots
     * with their marks, but only during play and once the ball has left the origin. Projectiles
     * past 72 moves leave the draw list, the same age at which createPlayer may reuse the ball.
     */
    private static void scrollCameraToBall() {
        if (state != 0 || BattleScreen.ball.posX == 0 && BattleScreen.ball.posY == 0) {
            return;
        }
        // The current ball is drawn only while it is in the draw list; mode 0 removes it between
        // shots.
        if (GameCanvas.indexOfIdentity(BattleScreen.drawList, BattleScreen.ball, 0) >= 0) {
            BattleScreen.ball.render();
            BattleScreen.ball.drawMark();
        }
        for (int i = 0; i < 12; i++) {
            Projectile sp;
            if ((sp = BattleScreen.drawList[i]) != null && (sp.mode == 6 || sp.mode == 10) && sp != BattleScreen.ball) {
                if (sp.posX != 0 || sp.posY != 0) {
                    sp.render();
                    sp.drawMark();
                }
                if (sp.moveCount > 72) {
                    GameCanvas.removeFromPool(BattleScreen.drawList, sp);
                }
            }
        }
    }

    /**
     * Runs one frame and returns a code for the caller: 44 while staying on this screen, and 4,
     * 11, 43 or 26 from the branches that leave play. Drawing happens inside the state branches
     * and in the shared tail.
     */
    public final int update() {
        int result = 44;
        // Completed key combinations 3 and 4 force the win and loss endings.
        if (GameCanvas.isComboDone(3)) {
            nextStep = 0;
        }
        if (GameCanvas.isComboDone(4)) {
            nextStep = 1;
        }
        switch (state) {
            case 0:
                if (GameCanvas.busyFlag) {
                    // First play frame after the tutorial prompt was confirmed: opens page 0 as a
                    // 1000-frame overlay with behaviour 2, then nextMessage steps from index -1 to
                    // 0 and sets its soft keys.
                    if (skipRequested) {
                        leftSoftKey = 11;
                        rightSoftKey = -1;
                        String first;
                        showMessage(first = GameCanvas.getStringAt(3, messageIds[0]), 1000, GameCanvas.bodyFont2, 0, 3, 80, 2);
                        messageColors[1] = 0;
                        messageIndex = -1;
                        nextMessage();
                    } else if (nextStep != -1) {
                        BattleScreen.player.reserveSlot(-1, 0);
                        BattleScreen.player.clearState();
                        GameCanvas.clearKeyState();
                        levelTick = BattleScreen.animFrame;
                        state = 3;
                        int score2;
                        switch (mode) {
                            case (byte) 0: {
                                int bonus = 0;
                                int bonus2 = 0;
                                int timeGain;
                                // Mode 0 adds average distance × distanceFactor: totalDistance 300
                                // over 5 hits with factor 10 adds 600; no hits add nothing.
                                if (hitCount == 0) {
                                    timeGain = 0;
                                } else {
                                    int avg;
                                    timeGain = (avg = totalDistance / hitCount) * distanceFactor;
                                }
                                score2 = totalScore + timeGain;
                                break;
                            }
                            case (byte) 1: {
                                // Mode 1 adds a time bonus that shrinks per elapsed second (10
                                // ticks) and stops at 0: base 3000, rate 20 and 95 s give 1100.
                                int elapsed = (levelTick - startTick) * 1000 / 10 / 1000;
                                int left;
                                if ((left = timeBonusBase - timeBonusRate * elapsed) < 0) {
                                    left = 0;
                                }
                                score2 = totalScore + left;
                                break;
                            }
                            // Modes 2, 3 and 4 set displayScore on the results screen itself.
                            default:
                                score2 = 0;
                                break;
                        }
                        displayScore = score2;
                        bonusScore = score2;
                        // bonusScore starts at the full score and drains 200 per results frame,
                        // which animates the total counting up.
                        pointsDrain = 200;
                        // The old best is captured before the results screen raises levelBest.
                        savedBest = levelBest[level];
                        return 44;
                    } else {
                        BattleScreen.updateCamera();
                        BattleScreen.updateDrawList();
                        switch (mode) {
                            case (byte) 0:
                                switch (phase) {
                                    // Phase 0 readies a new shot: the ball leaves the draw list
                                    // and is reset, the player restarts on its current side, and a
                                    // shot is used.
                                    case 0: {
                                        RaceRider sc = BattleScreen.player;
                                        GameCanvas.removeFromPool(BattleScreen.drawList, BattleScreen.ball);
                                        BattleScreen.ball.frameCount = 0;
                                        sc.startTrial(sc.leftStart, 0);
                                        BattleScreen.resetCamera();
                                        BattleScreen.ball.resetTo(null, null, null);
                                        BattleScreen.ball.finished = false;
                                        hasHitTarget = false;
                                        shotsLeft--;
                                        phase = 1;
                                        break;
                                    }
                                    case 1:
                                        BattleScreen.handlePlayerInput();
                                        break;
                                    case 2:
                                        // frameCount 4 or more means the ball has come to rest; a
                                        // target hit moves on to the next target and swaps the
                                        // player's side.
                                        if (BattleScreen.ball.frameCount >= 4) {
                                            if (BattleScreen.ball.finished) {
                                                // turnCount picks the pathTable and trapTable rows,
                                                // so the next ring and second target come from the
                                                // next row.
                                                turnCount++;
                                                BattleScreen.player.leftStart = !BattleScreen.player.leftStart;
                                                updateTarget();
                                                setActiveActor(spawnTarget(turnCount));
                                                releaseAuxActor();
                                                setAuxActor(obtainTarget(turnCount));
                                            }
                                            // With no shots left the round is won only if
                                            // totalScore reached goalScore.
                                            if (shotsLeft <= 0) {
                                                if (totalScore < goalScore) {
                                                    nextStep = 1;
                                                    break;
                                                } else {
                                                    nextStep = 0;
                                                    break;
                                                }
                                            } else {
                                                phase = 0;
                                                break;
                                            }
                                        } else {
                                            // While the ball is still moving only movement input
                                            // is read.
                                            advanceTurn(false);
                                            break;
                                        }
                                }
                                break;
                            case (byte) 1:
                                // Target frames drive each target's life: frame 6 turns into 5; a
                                // finished frame 7 before z 18300 is a cleared target; a target
                                // reaching z 18300 plays 26, then 7, then 27 at x 9085, and a
                                // finished 27 loses the round.
                                for (int i = 0; i < activeActors.length; i++) {
                                    if (activeActors[i] != null) {
                                        Animation anim;
                                        if ((anim = activeActors[i].view).finished) {
                                            switch (anim.index) {
                                                case 6:
                                                    anim.setFrame(menuFont, 5, 0);
                                                    break;
                                                case 7:
                                                    // A cleared target is removed and counted; while
                                                    // more targets remain than are on the field, a
                                                    // replacement spawns from a random spawn row.
                                                    if (nextStep == -1 && activeActors[i].posZ < 18300) {
                                                        removeActor(activeActors[i]);
                                                        if (--remainingTargets <= 0) {
                                                            nextStep = 0;
                                                            break;
                                                        } else {
                                                            if (remainingTargets > GameCanvas.countNonNull(activeActors)) {
                                                                int slot;
                                                                addActor(spawnEnemy(slot = GameCanvas.randomInRange(0, spawnTable.length - 1)), slot, -1);
                                                            }
                                                        }
                                                    } else if (activeActors[i].posZ >= 18300) {
                                                        activeActors[i].setPosX(9085);
                                                        anim.setFrame(menuFont, 27, -1);
                                                        break;
                                                    } else {
                                                        removeActor(activeActors[i]);
                                                        break;
                                                    }
                                                    break;
                                                case 26:
                                                    anim.setFrame(menuFont, 7, -1);
                                                    activeActors[i].velocityZ = 0;
                                                    break;
                                                case 27:
                                                    removeActor(activeActors[i]);
                                                    nextStep = 1;
                                                    break;
                                            }
                                        } else if (activeActors[i].posZ >= 18300 && activeActors[i].velocityZ != 0) {
                                            anim.setFrame(menuFont, 26, -1);
                                            activeActors[i].velocityZ = 0;
                                        } else if (activeActors[i].posZ >= 15100 && activeActors[i].prevPosZ <= 15100) {
                                            activeActors[i].velocityZ = activeActors[i].velocityZ >> 1;
                                            if (Math.abs(activeActors[i].velocityZ) <= 250) {
                                                activeActors[i].velocityZ = (activeActors[i].velocityZ >= 0 ? 1 : -1) * 250;
                                            }
                                        }
                                    }
                                }
                                // Player input is read only on frames where the launcher did not
                                // fire.
                                if (!checkTrigger(true)) {
                                    advanceTurn(true);
                                }
                                break;
                            case (byte) 2:
                            case (byte) 4: {
                                // A new launch may fire only when there is no target, the current
                                // one is unhit, or its hit timer animation has finished (step
                                // returns -1).
                                int trigger = 0;
                                if (focusActor != null && focusActor.finished) {
                                    Animation tm;
                                    trigger = (tm = targetTimer).step(null, 0, 0) == -1 ? 1 : 0;
                                }
                                if (checkTrigger(trigger != 0 || focusActor == null || !focusActor.finished)) {
                                    // checkTrigger decrements shotsLeft on every firing but places
                                    // a target only while it is above 0, so with a limit of 3 the
                                    // fourth firing drives it to -1 and ends the round, won or
                                    // lost by goalScore.
                                    if (shotsLeft < 0) {
                                        if (totalScore < goalScore) {
                                            nextStep = 1;
                                            break;
                                        } else {
                                            nextStep = 0;
                                            break;
                                        }
                                    }
                                } else {
                                    advanceTurn(true);
                                }
                                break;
                            }
                            case (byte) 3:
                                // The first play frame of a wave starts its clock.
                                if (turnStart == -1) {
                                    turnStart = BattleScreen.animFrame;
                                    advanceTurn(false);
                                } else {
                                    int remain;
                                    // On timeout the remaining targets are removed and the same
                                    // wave reloads with the player reset. Warnings show for the
                                    // first three timeouts; the fourth loses without one.
                                    if ((remain = waveTime - (BattleScreen.animFrame - turnStart)) <= 0) {
                                        for (int k = firstActive; k < actorList.length; k++) {
                                            removeWaveTarget(k);
                                        }
                                        loadWave(waveIndex, true);
                                        String warnText = GameCanvas.getStringAt(3, 29);
                                        if (warnings <= 2) {
                                            showMessage(warnText, 36, GameCanvas.smallFont, 0, 3, 80, 0);
                                        }
                                        if (++warnings > 3) {
                                            nextStep = 1;
                                        }
                                    } else {
                                        advanceTurn(false);
                                    }
                                    // The out-of-order flag clears once the player no longer
                                    // overlaps the target it touched, and the combo resets with
                                    // it.
                                    if (wrongTargetPending && targetIndex >= 0 && !BattleScreen.player.intersects(null, 1, actorList[targetIndex].posX, actorList[targetIndex].posY, actorList[targetIndex].posZ, actorList[targetIndex].sizeY, actorList[targetIndex].sizeX)) {
                                        wrongTargetPending = false;
                                        comboCount = 0;
                                        targetIndex = -1;
                                    }
                                }
                                break;
                            default:
                                result = 4;
                                break;
                        }
                        // A decided round first shows a 36-frame banner; the overlay returns to
                        // state 0, where the nextStep branch above then enters the results.
                        if (nextStep == 0) {
                            showMessage(GameCanvas.getStringAt(3, 16), 36, GameCanvas.smallFont, 0, 3, 80, 0);
                            BattleScreen.player.clearState();
                            GameCanvas.clearKeyState();
                        } else if (nextStep == 1) {
                            showMessage(GameCanvas.getStringAt(3, 27), 36, GameCanvas.smallFont, 0, 3, 80, 0);
                            BattleScreen.player.clearState();
                            GameCanvas.clearKeyState();
                        }
                        if ((GameCanvas.keysPressed & 262144) != 0) {
                            GameCanvas.setControlMode(0);
                        }
                    }
                }
                break;
            case 2: {
                drawFrame();
                // A negative length has no timeout; otherwise the overlay closes when its frame
                // count is reached.
                if (transitionData[2] >= 0 && BattleScreen.animFrame - transitionData[0] >= transitionData[2]) {
                    clearTarget();
                } else {
                    switch (transitionData[3]) {
                        case 0:
                            // Kind 0 is the mode 0 ring dial opened by drawFrame.
                            drawTargetDial();
                            break;
                        case 1: {
                            // The wipe panel is 6 px taller than the text block and centred on
                            // messageLayout[1]; text is drawn only while drawWipe reports it
                            // visible and the overlay has not timed out.
                            int panelH = messageColors[0] + 6;
                            int panelX;
                            boolean visible = GameCanvas.drawWipe(panelX = messageLayout[1] - (panelH >> 1), panelH, messageColors[2], messageColors[1], messageHidden);
                            if ((transitionData[2] < 0 || BattleScreen.animFrame - transitionData[0] <= transitionData[2]) && messageText != null && visible) {
                                int flags = 64;
                                if ((messageLayout[0] & 4) != 0) {
                                    flags = 5;
                                }
                                // GameCanvas.scrollBodyFont(2) is applied around the draw and set
                                // back to 1 afterwards.
                                if (messageFont == GameCanvas.bodyFont2) {
                                    GameCanvas.scrollBodyFont(2);
                                }
                                messageFont.setFrame(messageLayout[2]);
                                messageFont.drawTextWithAlign(GameCanvas.screenGraphics, messageText, flags, messageLayout[1], messageLayout[0], 118);
                                if (messageFont == GameCanvas.bodyFont2) {
                                    GameCanvas.scrollBodyFont(1);
                                }
                            }
                            switch (messageLayout[3]) {
                                case 1:
                                    // Tutorial prompt: confirm keys (mask 327712) return to play,
                                    // where update opens the pages; back (131072) goes straight to
                                    // state 4, which finishes loading and shows the level banner.
                                    if ((GameCanvas.keysPressed & 327712) != 0) {
                                        skipRequested = true;
                                        clearTarget();
                                    } else if ((GameCanvas.keysPressed & 131072) != 0) {
                                        skipRequested = false;
                                        clearTarget();
                                        state = 4;
                                    }
                                    break;
                                case 2:
                                    if ((GameCanvas.keysPressed & 327712) != 0) {
                                        nextMessage();
                                    }
                                    break;
                                case 3:
                                    leftSoftKey = 39;
                                    rightSoftKey = -1;
                                    clearTarget();
                                    if (skipRequested) {
                                        skipRequested = false;
                                        state = 4;
                                    }
                                    break;
                                case 4:
                                    // Behaviour 4 swaps the banner text to string 73 exactly
                                    // halfway, frame 20 of 40.
                                    if (BattleScreen.animFrame - transitionData[0] == transitionData[2] / 2) {
                                        messageText = GameCanvas.getStringAt(3, 73);
                                    }
                                    break;
                            }
                            break;
                        }
                    }
                }
                result = 44;
                break;
            }
            case 3:
                // Loss screen: a black full-screen fill with two lines of text.
                if (nextStep == 1) {
                    String l1 = GameCanvas.getStringAt(3, 27);
                    String l2 = GameCanvas.getStringAt(3, 69);
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, 0, 128, 160);
                    GameCanvas.drawScreen(l1, -1, 11, l2);
                } else if (nextStep == 0) {
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, 0, 128, 160);
                    // Win screen: each mode stacks panels with drawPanel, each 2 px below the
                    // last, then a box for the best result or the unlock.
                    GameCanvas.drawScreen(GameCanvas.getStringAt(3, 16), GameCanvas.selectionDone ? -1 : 10, 9, null);
                    int unusedA = 0;
                    int panelHeight = 0;
                    int panelBottom = 0;
                    String titleText = GameCanvas.getStringAt(3, 23);
                    switch (mode) {
                        case (byte) 0: {
                            String head = GameCanvas.getStringAt(3, 20);
                            String[] vals = new String[]{GameCanvas.formatThousands(totalScore)};
                            (new int[1])[0] = 1;
                            String[] labels = new String[]{titleText};
                            (new int[1])[0] = 0;
                            int headBottom = drawPanel(22, head, vals, labels);
                            int unusedC = 0;
                            int avg;
                            if (hitCount == 0) {
                                avg = 0;
                            } else {
                                avg = totalDistance / hitCount;
                            }
                            int factor = avg * distanceFactor;
                            String head2 = GameCanvas.getStringAt(3, 25);
                            String[] vals2 = new String[]{new StringBuffer().append(avg).append("").toString(), new StringBuffer().append("+").append(GameCanvas.formatThousands(factor)).toString()};
                            int[] nums = new int[]{1, 1};
                            String[] labels2 = new String[]{GameCanvas.getStringAt(3, GameCanvas.flagsArr[4] == 0 ? 22 : 21), titleText};
                            int[] nums2 = new int[]{0, 0};
                            int secondBottom;
                            int thirdTop = (secondBottom = drawPanel(headBottom + 2, head2, vals2, labels2)) + 2;
                            String head3 = GameCanvas.getStringAt(3, 19);
                            // drainBonus runs once per frame here, so the total climbs by 200 per
                            // frame: a score of 1000 shows 200, 400, 600, 800, then 1000.
                            String[] vals3 = new String[]{GameCanvas.formatThousands(displayScore - drainBonus())};
                            (new int[1])[0] = 1;
                            String[] labels3 = new String[]{titleText};
                            (new int[1])[0] = 0;
                            int thirdBottom;
                            panelBottom = (thirdBottom = drawPanel(thirdTop, head3, vals3, labels3)) + 2;
                            panelHeight = 20;
                            break;
                        }
                        case (byte) 1: {
                            String head = GameCanvas.getStringAt(3, 20);
                            String[] vals = new String[]{new StringBuffer().append(GameCanvas.formatThousands(totalScore)).append("").toString()};
                            (new int[1])[0] = 1;
                            String[] labels = new String[]{titleText};
                            (new int[1])[0] = 0;
                            int headBottom = drawPanel(22, head, vals, labels);
                            // Elapsed seconds from stage start to round end with overlays
                            // excluded, shown as minutes and seconds: 95 s reads 01 : 35.
                            int elapsed = (levelTick - startTick) * 1000 / 10 / 1000;
                            int left;
                            if ((left = timeBonusBase - timeBonusRate * elapsed) < 0) {
                                left = 0;
                            }
                            String tm1 = GameCanvas.padNumber(elapsed / 60, 2);
                            String tm2 = GameCanvas.padNumber(elapsed % 60, 2);
                            String head2 = GameCanvas.getStringAt(3, 24);
                            String[] vals2 = new String[]{new StringBuffer().append(tm1).append(" : ").append(tm2).toString(), new StringBuffer().append("+").append(GameCanvas.formatThousands(left)).toString()};
                            int[] nums = new int[]{1, 1};
                            String[] labels2 = new String[]{"", titleText};
                            int[] nums2 = new int[]{1, 0};
                            int secondBottom;
                            int thirdTop = (secondBottom = drawPanel(headBottom + 2, head2, vals2, labels2)) + 2;
                            String head3 = GameCanvas.getStringAt(3, 19);
                            String[] vals3 = new String[]{GameCanvas.formatThousands(displayScore - drainBonus())};
                            (new int[1])[0] = 1;
                            String[] labels3 = new String[]{titleText};
                            (new int[1])[0] = 1;
                            int thirdBottom;
                            panelBottom = (thirdBottom = drawPanel(thirdTop, head3, vals3, labels3)) + 2;
                            panelHeight = 20;
                            break;
                        }
                        case (byte) 2:
                        case (byte) 4: {
                            String head = GameCanvas.getStringAt(3, 18);
                            int textW = GameCanvas.smallFont.getTextWidth(head);
                            int textH = GameCanvas.smallFont.getLineHeight();
                            int unusedD = 0;
                            int unusedE = 0;
                            GameCanvas.fillRect(GameCanvas.screenGraphics, 6052956, 128 - textW - 14 >> 1, 67, textW + 14, textH + 6);
                            GameCanvas.smallFont.drawTextAt(GameCanvas.screenGraphics, head, 64, 70 + (textH >> 1), 3);
                            // Modes 2 and 4 show no breakdown; the score, floored at 0, goes
                            // straight to displayScore.
                            if ((displayScore = totalScore) < 0) {
                                displayScore = 0;
                            }
                            panelBottom = 70 + (textH + 3 << 1);
                            panelHeight = 40;
                            break;
                        }
                        case (byte) 3: {
                            // Each miss costs 3 seconds, added to the time as penalty × 10 ticks;
                            // the penalty's label string is chosen for 0, 1 or any other value.
                            int minutes = missCount * 3;
                            String head = GameCanvas.getStringAt(3, 65);
                            String head2 = GameCanvas.getStringAt(3, 68);
                            String head3 = GameCanvas.getStringAt(3, 66);
                            String label = GameCanvas.getStringAt(3, 63);
                            if (minutes == 1) {
                                label = GameCanvas.getStringAt(3, 64);
                            } else if (minutes == 0) {
                                label = GameCanvas.getStringAt(3, 62);
                            }
                            String[] vals = new String[]{formatTime(elapsedTicks)};
                            (new int[1])[0] = 1;
                            String[] labels = new String[]{""};
                            (new int[1])[0] = 0;
                            int firstBottom;
                            int secondTop = (firstBottom = drawPanel(22, head, vals, labels)) + 2;
                            String[] vals2 = new String[]{GameCanvas.formatThousands(missCount), new StringBuffer().append("+").append(minutes).toString()};
                            int[] nums = new int[]{1, 1};
                            String[] labels2 = new String[]{"", label};
                            int[] nums2 = new int[]{0, 0};
                            int secondBottom;
                            int thirdTop = (secondBottom = drawPanel(secondTop, head2, vals2, labels2)) + 2;
                            String[] vals3 = new String[]{formatTime(elapsedTicks + minutes * 1000 * 10 / 1000)};
                            (new int[1])[0] = 1;
                            String[] labels3 = new String[]{""};
                            (new int[1])[0] = 1;
                            int thirdBottom = drawPanel(thirdTop, head3, vals3, labels3);
                            // Mode 3 stores 120000 minus the penalised ticks so the
                            // larger-is-better levelBest works for times: 900 ticks plus 2 misses
                            // (60 ticks) store 119040, shown back by formatTime(120000 − best) as
                            // 01 : 36.
                            displayScore = 120000 - (elapsedTicks + minutes * 1000 * 10 / 1000);
                            panelBottom = thirdBottom + 2;
                            panelHeight = 20;
                            break;
                        }
                    }
                    // Runs every results frame; max keeps the better of the stored and new result.
                    levelBest[level] = Math.max(levelBest[level], displayScore);
                    String subLabel = null;
                    String subValue = null;
                    String mainLabel;
                    String mainValue;
                    // The box announces the newly unlocked level, 1-based as maxLevel + 2, when
                    // this win was on the highest unlocked level below 4; otherwise it shows the
                    // best time (mode 3) or best score, holding the old best until the count-up
                    // ends.
                    if (maxLevel < 4 && level == maxLevel) {
                        mainLabel = new StringBuffer().append(GameCanvas.getStringAt(3, 15)).append(" ").append(maxLevel + 2).toString();
                        mainValue = GameCanvas.getStringAt(3, 17);
                    } else if (mode == 3) {
                        mainLabel = GameCanvas.getStringAt(3, 67);
                        mainValue = formatTime(120000 - levelBest[level]);
                    } else {
                        mainLabel = GameCanvas.getStringAt(3, 61);
                        mainValue = String.valueOf(bonusScore > 0 ? savedBest : levelBest[level]);
                    }
                    if (mode == 2 || mode == 4) {
                        subLabel = GameCanvas.getStringAt(3, 19);
                        subValue = GameCanvas.formatThousands(displayScore);
                    }
                    int color = 10003877;
                    // The frame flashes in a second colour on even frames once the count-up is
                    // done and the result beats the old best.
                    if (bonusScore <= 0 && BattleScreen.animFrame % 2 == 0 && savedBest < displayScore) {
                        color = 16773120;
                    }
                    GameCanvas.screenGraphics.setColor(color);
                    GameCanvas.screenGraphics.drawRect(4, panelBottom - 1, 119, panelHeight + 1);
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 4888634, 5, panelBottom, 118, panelHeight);
                    if (subLabel == null) {
                        GameCanvas.buttonFont.setFrame(1);
                        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, mainValue, 64, panelBottom + panelHeight / 2 + 2, 17);
                        GameCanvas.bodyFont2.setFrame(0);
                        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, mainLabel, 64, panelBottom + panelHeight / 2 - 2, 33);
                    } else {
                        GameCanvas.buttonFont.setFrame(1);
                        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, mainValue, 64, panelBottom + panelHeight * 3 / 4 + 2 + 1, 17);
                        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, subValue, 64, panelBottom + panelHeight / 4 + 2, 17);
                        GameCanvas.bodyFont2.setFrame(0);
                        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, mainLabel, 64, panelBottom + panelHeight * 3 / 4 - 2 + 1, 33);
                        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, subLabel, 64, panelBottom + panelHeight / 4 - 2, 33);
                        GameCanvas.screenGraphics.setColor(10003877);
                        GameCanvas.screenGraphics.drawLine(14, panelBottom + panelHeight / 2, 114, panelBottom + panelHeight / 2);
                    }
                }
                // Without selectionDone: back saves a win, writes record 8 + mode and leaves with
                // 11; confirm after a win moves to the next level or leaves after the last one,
                // and after a loss retries the same level, returning 43.
                if (!GameCanvas.selectionDone) {
                    if ((GameCanvas.keysPressed & 131072) != 0) {
                        result = 11;
                        GameCanvas.enterStage(6);
                        if (nextStep == 0) {
                            saveProgress();
                        }
                        GameCanvas.accessRecord(true, 8 + mode);
                        loadTeamConfig();
                    } else if ((GameCanvas.keysPressed & 327712) != 0) {
                        result = 43;
                        if (nextStep == 0) {
                            if (level == levelCount - 1) {
                                result = 11;
                                GameCanvas.enterStage(6);
                                loadTeamConfig();
                            } else {
                                saveProgress();
                                setLevel((byte) (level + 1));
                            }
                        } else if (nextStep == 1) {
                            setLevel(level);
                        }
                        GameCanvas.accessRecord(true, 8 + mode);
                    }
                } else if ((GameCanvas.keysPressed & 327712) != 0) {
                    // With selectionDone, confirm applies a win through applyModifier, resumes
                    // GameCanvas, calls stopAllSound(200) and tears down, returning 26.
                    if (nextStep == 0) {
                        saveProgress();
                        GameCanvas.applyModifier(mode, level);
                    }
                    GameCanvas.resume(true);
                    GameCanvas.stopAllSound(200);
                    loadTeamConfig();
                    return 26;
                }
                break;
            case 4:
                // Loading continues only while busyFlag is set.
                if (GameCanvas.busyFlag) {
                    loadProgress();
                    break;
                }
        }
        // The play scene is drawn under both play and loading, with the hit effect advanced at the
        // cursor and GameCanvas readouts on top.
        if (state == 0 || state == 4) {
            drawFrame();
            if (menuTimer != null && menuTimer.sequence != null && !menuTimer.finished) {
                menuTimer.advanceWith(cursorX, cursorY);
            }
            GameCanvas.drawReadouts();
        }
        // When busyFlag is clear and no overlay is open, the wipe panel is drawn with the current
        // message settings.
        if (!GameCanvas.busyFlag && state != 2) {
            GameCanvas.drawWipe(messageLayout[1] - (messageColors[0] >> 1), messageColors[0], messageColors[2], messageColors[1], messageHidden);
        }
        GameCanvas.updatePopups();
        if (state != 3) {
            // Soft keys are hidden on the results screen; elsewhere they are drawn during HUD play
            // outside overlays, or whenever leftSoftKey differs from its default 39, such as the
            // tutorial's labels.
            if (state != 2 && (GameCanvas.busyFlag && nextStep == -1 && showHud) || leftSoftKey != 39) {
                GameCanvas.drawSoftKeys(rightSoftKey, leftSoftKey, false);
            }
        }
        return result;
    }

    /**
     * Picks a region by weight and fills point with a spot in it, random when random is true and
     * its centre otherwise, returning the row index. A roll of 65 against weights 30, 50, 20
     * passes running sums 30 and 80 and picks row 1. The weights need to total 100 so each roll
     * from 1 to 100 selects a row.
     */
    private static int checkAim(int[] point, short[][] table, boolean random) {
        int i = 0;
        int roll = GameCanvas.randomInRange(1, 100);
        int sum = 0;
        while (i < table.length) {
            sum += table[i][0];
            if (roll <= sum) {
                break;
            }
            i++;
        }
        if (random) {
            point[0] = GameCanvas.randomInRange(table[i][1], table[i][3]);
            point[1] = 0;
            point[2] = GameCanvas.randomInRange(table[i][2], table[i][4]);
        } else {
            // The centre is the midpoint of the corners: x 1000 and 3000 give 2000.
            point[0] = table[i][1] + table[i][3] >> 1;
            point[1] = 0;
            point[2] = table[i][2] + table[i][4] >> 1;
        }
        return i;
    }

    /**
     * Draws a titled panel at top: a 14 px title bar, then one row per value, and returns the y 2
     * px below it for the next panel. A row with an empty label centres its value; otherwise value
     * and label sit side by side, centred as a pair 4 px apart.
     */
    private static int drawPanel(int top, String title, String[] values, String[] labels) {
        int titleY = top + 7;
        int lineH = GameCanvas.bodyFont2.getMaxY(0);
        int unusedA = 14;
        int unusedB = 120;
        int cursor = top;
        int unusedC = 4;
        GameCanvas.screenGraphics.setColor(10003877);
        GameCanvas.screenGraphics.drawLine(4, cursor, 123, cursor);
        GameCanvas.screenGraphics.drawLine(4, cursor + 14 - 1, 123, cursor + 14 - 1);
        GameCanvas.fillScreenRect(234570, 4, cursor + 1, 120, 12);
        GameCanvas.bodyFont2.setFrame(1);
        GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, title, 64, titleY, 3);
        top += 14;
        GameCanvas.fillRect(GameCanvas.screenGraphics, 4888634, 4, top, 120, (lineH + 2) * values.length + 2);
        GameCanvas.screenGraphics.setColor(10003877);
        GameCanvas.screenGraphics.drawRect(4, top - 1, 119, (lineH + 2) * values.length + 2);
        for (int row = 0; row < values.length; row++) {
            int valueW = GameCanvas.bodyFont2.getTextWidth(values[row]);
            int labelW = GameCanvas.bodyFont2.getTextWidth(labels[row]);
            int rowY = top + (2 + (lineH >> 1));
            if (labelW == 0) {
                GameCanvas.bodyFont2.setFrame(0);
                GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, values[row], 64, rowY, 3);
            } else {
                int labelX;
                // Pair layout: a 30 px value and a 20 px label start at (128 − 54) / 2 = 37, the
                // label at 37 + 34 = 71.
                int valueX = (labelX = 128 - (valueW + labelW + 4) >> 1) + valueW + 4;
                GameCanvas.bodyFont2.setFrame(0);
                GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, values[row], labelX, rowY, 6);
                GameCanvas.bodyFont2.setFrame(0);
                GameCanvas.bodyFont2.drawTextAt(GameCanvas.screenGraphics, labels[row], valueX, rowY, 6);
            }
            // Rows advance by lineH + 2, matching the body height filled above.
            top = rowY + (lineH >> 1);
        }
        top += 2;
        return top;
    }

    /**
     * Lowers bonusScore by pointsDrain, stopping at 0, and returns what is left: 450 with a drain
     * of 200 gives 250, 50, then 0.
     */
    private static int drainBonus() {
        if (bonusScore < pointsDrain) {
            bonusScore = 0;
        } else {
            bonusScore -= pointsDrain;
        }
        return bonusScore;
    }

    /**
     * Converts ticks at 10 per second to a zero-padded minutes : seconds string: 754 ticks are 75
     * s, shown as 01 : 15.
     */
    private static String formatTime(int ticks) {
        int seconds = ticks * 1000 / 10 / 1000;
        return new StringBuffer().append(GameCanvas.padNumber(seconds / 60, 2)).append(" : ").append(GameCanvas.padNumber(seconds % 60, 2)).toString();
    }

    /**
     * Aiming is only steered while the ball has not been launched (frameCount below 2); in mode 4
     * the player is kept behind z 21500.
     */
    private static void advanceTurn(boolean checkWin) {
        // While the ball has not left (frameCount below 2) and checkWin is true, the player's
        // state picks the input: state 6 with sub-state 1 or 2 reads a direction key as tactic,
        // state 4 restores the previous tactic, anything else moves.
        if (checkWin && BattleScreen.ball.frameCount < 2) {
            if (BattleScreen.player.state == 6 && (BattleScreen.player.subState == 1 || BattleScreen.player.subState == 2)) {
                BattleScreen.player.setTactic(BattleScreen.readDirectionKey());
            } else if (BattleScreen.player.state == 4) {
                BattleScreen.player.tacticIndex = BattleScreen.player.prevTactic;
                BattleScreen.player.checkStart();
            } else {
                BattleScreen.player.placeBet(BattleScreen.readMoveDirection(), false);
                if (mode == 4 && BattleScreen.player.posZ >= 21500) {
                    BattleScreen.player.setPosZ(21500);
                }
            }
            // The simulation runs only while the ball has z velocity.
            if (BattleScreen.ball.velocityZ != 0) {
                BattleScreen.player.runSimulation();
            }
        } else {
            // Calls with checkWin false, or once the ball has left, only move the player.
            BattleScreen.player.placeBet(BattleScreen.readMoveDirection(), false);
        }
    }

    /**
     * Projects a sprite's anchor to court screen coordinates: side masks 1 and 2 use its base
     * position, 4 to 32 its vertical middle. Any other mask leaves tmpVector as the last user left
     * it.
     */
    private static void projectPoint(int[] point, Projectile sp) {
        switch (sp.sideMask) {
            case 1:
            case 2:
                tmpVector[0] = sp.posX;
                tmpVector[1] = sp.posY;
                tmpVector[2] = sp.posZ;
                break;
            case 4:
            case 8:
            case 16:
            case 32:
                tmpVector[0] = sp.posX;
                tmpVector[1] = sp.posY + (sp.sizeY >> 1);
                tmpVector[2] = sp.posZ;
                break;
        }
        BattleScreen.project(point, tmpVector[0], tmpVector[1], tmpVector[2]);
        BattleScreen.toCourtScreen(point);
    }

    /**
     * Restarts the hit effect at frame 8 at the given screen point; update plays it there until it
     * finishes.
     */
    private static void setCursor(int x, int y) {
        menuTimer.setFrame(menuFont, 8, -1);
        cursorX = x;
        cursorY = y;
    }

    /**
     * Loads level arg of drill stage from pack /s6, builds the player and the stage's targets, and
     * resets the round. Each mode has a data entry and a layout entry; the layout holds, per
     * level, the short index where that level's record starts in the data.
     */
    private static void loadStage(int stage, int arg) {
        int unusedA = arg;
        int kind = stage;
        clearTables();
        GameCanvas.loadPackFile("/s6", true);
        int unusedB = 0;
        int nameB = -1;
        int nameA = -1;
        int messageBase = -1;
        byte[] data;
        byte[] layout;
        int pos;
        int k;
        short count;
        int i;
        switch (kind) {
            case 0: {
                nameA = 12;
                nameB = 13;
                messageBase = 40;
                data = GameCanvas.readPackEntry(2, false, null);
                // The record start comes from the layout entry: level 2 reads the short at byte 4.
                pos = GameCanvas.readShort(layout = GameCanvas.readPackEntry(3, false, null), arg << 1);
                goalScore = GameCanvas.readShort(data, pos++ << 1);
                shotLimit = GameCanvas.readShort(data, pos++ << 1);
                hitBonus = GameCanvas.readShort(data, pos++ << 1);
                pos++;
                distanceFactor = GameCanvas.readShort(data, pos++ << 1);
                fieldRadius = GameCanvas.readShort(data, pos++ << 1);
                int p2 = readShortArray(segmentWidths = new short[segmentCount = GameCanvas.readShort(data, pos++ << 1)], segmentCount, data, pos);
                // startY then startX are later passed to setSize for the second target.
                startY = GameCanvas.readShort(data, p2++ << 1);
                startX = GameCanvas.readShort(data, p2++ << 1);
                pathTable = new short[pathCount = GameCanvas.readShort(data, p2++ << 1)][6];
                trapTable = new short[pathCount][6];
                // Each path row holds 12 shorts: six startMove arguments for the ring, then six
                // for the second target.
                for (int row = 0; row < pathCount; row++) {
                    for (int col = 0; col < 12; col++) {
                        if (col < 6) {
                            pathTable[row][col] = GameCanvas.readShort(data, p2++ << 1);
                        } else {
                            trapTable[row][col - 6] = GameCanvas.readShort(data, p2++ << 1);
                        }
                    }
                }
                break;
            }
            case 1: {
                nameA = 14;
                nameB = 15;
                messageBase = 45;
                data = GameCanvas.readPackEntry(4, false, null);
                pos = GameCanvas.readShort(layout = GameCanvas.readPackEntry(5, false, null), arg << 1);
                targetTotal = GameCanvas.readShort(data, pos++ << 1);
                decayRate = GameCanvas.readShort(data, pos++ << 1);
                hitBonus = GameCanvas.readShort(data, pos++ << 1);
                hitBonusStep = GameCanvas.readShort(data, pos++ << 1);
                timeBonusBase = GameCanvas.readShort(data, pos++ << 1);
                timeBonusRate = GameCanvas.readShort(data, pos++ << 1);
                pos++;
                // Three slot x positions come next, then the launcher block read by loadTimings,
                // then the spawn size and rows.
                int p2 = loadTimings(data, readShortArray(targetPositions = new short[3], 3, data, pos));
                spawnY = GameCanvas.readShort(data, p2++ << 1);
                spawnX = GameCanvas.readShort(data, p2++ << 1);
                short spawnCount;
                spawnTable = new short[spawnCount = GameCanvas.readShort(data, p2++ << 1)][2];
                for (int row = 0; row < spawnCount; row++) {
                    p2 = readShortArray(spawnTable[row], 2, data, p2);
                }
                break;
            }
            case 2:
            case 4: {
                if (kind == 2) {
                    nameA = 16;
                    nameB = 17;
                    messageBase = 49;
                    data = GameCanvas.readPackEntry(6, false, null);
                    layout = GameCanvas.readPackEntry(7, false, null);
                } else {
                    nameA = 20;
                    nameB = 21;
                    messageBase = 58;
                    data = GameCanvas.readPackEntry(10, false, null);
                    layout = GameCanvas.readPackEntry(11, false, null);
                }
                pos = GameCanvas.readShort(layout, arg << 1);
                goalScore = GameCanvas.readShort(data, pos++ << 1);
                shotLimit = GameCanvas.readShort(data, pos++ << 1);
                comboBonus = GameCanvas.readShort(data, pos++ << 1);
                // After the launcher block each record has one more value and course rows of seven
                // shorts.
                int p2 = loadTimings(data, pos);
                timeLimit = GameCanvas.readShort(data, p2++ << 1);
                short courseCount;
                courseTable2 = new short[courseCount = GameCanvas.readShort(data, p2++ << 1)][7];
                for (int row = 0; row < courseCount; row++) {
                    p2 = readShortArray(courseTable2[row], 7, data, p2);
                }
                break;
            }
            case 3: {
                nameA = 18;
                nameB = 19;
                messageBase = 53;
                data = GameCanvas.readPackEntry(8, false, null);
                pos = GameCanvas.readShort(layout = GameCanvas.readPackEntry(9, false, null), arg << 1);
                pos++;
                int unusedC = 0;
                comboBonus = GameCanvas.readShort(data, pos++ << 1);
                pos++;
                int p2 = readShortArray(actorStart = new short[5], 5, data, pos);
                // Each colour is packed from three shorts using the low byte of each: 255, 128, 0
                // give 16744448 (0xFF8000).
                bonusBase = ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 16 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 8 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255);
                bonusTime = ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 16 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 8 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255);
                int p3 = readShortArray(playerStart = new short[6], 6, data, p2);
                short waveCount;
                waveTable = new short[waveCount = GameCanvas.readShort(data, p3++ << 1)][2];
                waveDefs = new short[waveCount][][];
                for (int w = 0; w < waveCount; w++) {
                    waveTable[w][0] = GameCanvas.readShort(data, p3++ << 1);
                    // Wave time is converted from milliseconds to ticks: 30000 becomes 300.
                    waveTable[w][0] = (short) (waveTable[w][0] * 10 / 1000);
                    waveTable[w][1] = GameCanvas.readShort(data, p3++ << 1);
                    short defCount = GameCanvas.readShort(data, p3++ << 1);
                    waveDefs[w] = new short[defCount][5];
                    p3 = readShortTable(data, p3, waveDefs[w]);
                }
                break;
            }
        }
        // Only the first level carries the tutorial: its page count, read at the offset given by
        // the name layout, yields consecutive string ids from messageBase, e.g. base 40 and 3
        // pages give 40, 41, 42.
        if (arg == 0) {
            byte[] nameData = GameCanvas.readPackEntry(nameA, false, null);
            byte[] nameLayout = GameCanvas.readPackEntry(nameB, false, null);
            k = 0;
            messageIds = new short[count = GameCanvas.readShort(nameData, GameCanvas.readShort(nameLayout, 0) << 1)];
            for (i = 0; i < count; i++) {
                messageIds[i] = (short) (messageBase + k++);
            }
        } else {
            messageIds = null;
        }
        GameCanvas.closePackFile();
        GameCanvas.collectGarbage();
        BattleScreen.clearDrawList();
        GameCanvas.updatePoolFlags();
        BattleScreen.doubles = false;
        // Each stage load makes a new player, also set as BattleScreen.server.
        BattleScreen.player = new RaceRider(GameCanvas.gameModel, true, true, 0);
        BattleScreen.server = BattleScreen.player;
        // Fixed stats unless selectionDone, in which case they come from computeBandLevels.
        if (!GameCanvas.selectionDone) {
            BattleScreen.player.loadStats(new byte[]{(byte) 3, (byte) 3, (byte) 3, (byte) 4, (byte) 3});
        } else {
            BattleScreen.player.loadStats(GameCanvas.computeBandLevels());
        }
        BattleScreen.player.sideFlag = GameCanvas.caseMode == 0;
        BattleScreen.player.animator.useMapping = BattleScreen.player.sideFlag;
        BattleScreen.player.index = 90;
        GameCanvas.addToPool(BattleScreen.drawList, BattleScreen.player);
        switch (stage) {
            case 0:
                // Mode 0 gets a fresh ball, the ring and second target from row 0, and reset shot
                // counters.
                BattleScreen.ball = createPlayer();
                GameCanvas.addToPool(BattleScreen.drawList, BattleScreen.ball);
                turnCount = 0;
                updateTarget();
                setActiveActor(spawnTarget(turnCount));
                releaseAuxActor();
                setAuxActor(obtainTarget(turnCount));
                hitCount = 0;
                totalDistance = 0;
                shotsLeft = shotLimit;
                phase = 0;
                BattleScreen.player.startTrial(BattleScreen.player.leftStart, 0);
                break;
            case 1:
                BattleScreen.ball = createPlayer();
                GameCanvas.addToPool(BattleScreen.drawList, BattleScreen.ball);
                // Mode 1 places spawnTable.length targets, each using a random spawn row for its
                // start z and speed; spawnTable is expected to have at most three rows, one per
                // slot. remainingTargets is then set to the level's total.
                activeActors = new Projectile[3];
                actorHits = new int[3];
                for (i = 0; i < spawnTable.length; i++) {
                    int slot;
                    addActor(spawnEnemy(slot = GameCanvas.randomInRange(0, spawnTable.length - 1)), slot, -1);
                    remainingTargets--;
                }
                remainingTargets = targetTotal;
                clearedTargets = 0;
                // The player starts at x 9085, z 30185; mode 4 starts at z 21500, the same z
                // advanceTurn keeps it behind.
                BattleScreen.player.resetTo(new int[]{9085, 0, 30185}, null, null);
                break;
            case 2:
            case 4:
                currentCourse = 0;
                if (stage == 4) {
                    BattleScreen.player.resetTo(new int[]{9085, 0, 21500}, null, null);
                } else {
                    BattleScreen.player.resetTo(new int[]{9085, 0, 30185}, null, null);
                }
                BattleScreen.ball = createPlayer();
                GameCanvas.addToPool(BattleScreen.drawList, BattleScreen.ball);
                releaseFocus();
                shotsLeft = shotLimit;
                break;
            // Mode 3 restarts the wave sequence and its clocks, then builds wave 0 with the player
            // placed on the goal area.
            case 3:
                waveIndex = 0;
                warnings = 0;
                elapsedTicks = 0;
                playerActor = null;
                turnStart = -1;
                turnEnd = -1;
                loadWave(waveIndex, true);
                break;
        }
        BattleScreen.resetCamera();
        // Common reset: the round runs again (nextStep -1) with score, combo, launch cooldown,
        // misses and HUD cleared, timed from now.
        nextStep = -1;
        totalScore = 0;
        comboCount = 0;
        lastPlaceTick = -1;
        missCount = 0;
        showHud = false;
        startTick = BattleScreen.animFrame;
    }

    /**
     * Reuses the current ball when it is a ball and has passed 72 moves; otherwise makes a new
     * one, leaving the previous ball in the draw list until scrollCameraToBall removes it after 72
     * moves.
     */
    private static Projectile createPlayer() {
        Projectile result;
        if (BattleScreen.ball != null && BattleScreen.ball.mode == 6 && BattleScreen.ball.moveCount > 72) {
            BattleScreen.ball.reset();
            BattleScreen.ball.view = null;
            result = BattleScreen.ball;
        } else {
            result = new Projectile(GameCanvas.gameModel, (byte) 6);
        }
        return result;
    }

    /**
     * Opens a kind 1 message overlay lasting frames (negative: no timeout). Panel height is
     * wrapped line count × line height + 10 for single messages, e.g. 3 lines of 12 px give 46,
     * and a fixed 50 for paged behaviours 2 and 3.
     */
    private static void showMessage(String text, int frames, SpriteSheet font, int x, int y, int width, int mode2) {
        setState(1, frames);
        messageText = text;
        messageLayout[0] = 3;
        messageLayout[1] = 80;
        messageLayout[2] = 0;
        messageLayout[3] = mode2;
        messageFont = font;
        messageHidden = false;
        if (mode2 != 2 && mode2 != 3) {
            font.wrapText(text, 118);
            messageColors[0] = SpriteSheet.lineCount * font.getLineHeight() + 10;
        } else {
            messageColors[0] = 50;
        }
        messageColors[1] = 16752128;
        messageColors[2] = 16777215;
        // lineCount is reset after measuring so later wraps start from zero.
        SpriteSheet.lineCount = 0;
    }

    /**
     * Enters overlay state 2, remembering when it opened, for how long, its kind and which state
     * to return to. Kinds other than 2 reset the player to mode 7 with its bet cleared; kind 2
     * freezes the targets and the player's animation instead. Kind 0 also hides both soft keys.
     */
    private static void setState(int kind, int frames) {
        transitionData[0] = BattleScreen.animFrame;
        transitionData[1] = state;
        transitionData[2] = frames;
        transitionData[3] = kind;
        messageText = null;
        messageHidden = true;
        if (BattleScreen.player != null) {
            if (2 != kind) {
                BattleScreen.player.setMode((byte) 7);
                BattleScreen.player.resetBet();
                BattleScreen.player.placeBet(0, true);
                GameCanvas.clearKeyState();
            } else {
                switch (mode) {
                    case 0:
                        if (activeActor != null) {
                            activeActor.view.stopped = true;
                        }
                        if (auxActor != null) {
                            auxActor.view.stopped = true;
                        }
                        BattleScreen.markerAnim.stopped = true;
                        break;
                    case 1:
                        for (int i = 0; i < 3 && activeActors != null; i++) {
                            if (activeActors[i] != null) {
                                activeActors[i].view.stopped = true;
                            }
                        }
                        break;
                }
                if (BattleScreen.player != null) {
                    BattleScreen.player.animator.stopped = true;
                }
            }
        }
        if (kind == 0) {
            rightSoftKey = -1;
            leftSoftKey = -1;
        }
        state = 2;
    }

    /**
     * Closes the overlay and returns to the saved state. The overlay's length is added to
     * startTick, lastPlaceTick and a running turnStart so those timers skip the pause: an overlay
     * from frame 500 to 536 moves them 36 frames later. Animations are unfrozen and keys cleared.
     */
    private static void clearTarget() {
        int elapsed = BattleScreen.animFrame - transitionData[0];
        state = transitionData[1];
        if (lastPlaceTick != -1) {
            lastPlaceTick += elapsed;
        }
        startTick += elapsed;
        if (turnStart != -1 && turnEnd == -1) {
            turnStart += elapsed;
        }
        messageHidden = true;
        rightSoftKey = -1;
        leftSoftKey = 39;
        switch (mode) {
            case 0:
                if (activeActor != null) {
                    activeActor.view.stopped = false;
                }
                if (auxActor != null) {
                    auxActor.view.stopped = false;
                }
                BattleScreen.markerAnim.stopped = false;
                break;
            case 1:
                for (int i = 0; i < 3 && activeActors != null; i++) {
                    if (activeActors[i] != null) {
                        activeActors[i].view.stopped = false;
                    }
                }
                break;
        }
        if (BattleScreen.player != null) {
            BattleScreen.player.animator.stopped = false;
        }
        GameCanvas.clearKeyState();
    }

    /**
     * Takes a free pooled projectile of kind 2 or registers a new one, and resets it before use.
     */
    private static Projectile obtainActor() {
        Projectile sp;
        if ((sp = (Projectile) GameCanvas.findPooled(2)) == null) {
            GameCanvas.addPoolEntry(sp = new Projectile(GameCanvas.gameModel, (byte) -1));
        }
        sp.reset();
        return sp;
    }

    /**
     * Kind 1 attaches a projectile: it joins the draw list and the ball's others list and is
     * locked in the pool with its view. Kind 0 reverses each step and releases both. Either needs
     * BattleScreen.ball to exist.
     */
    private static void attachActor(Projectile sp, int kind) {
        if (kind == 0) {
            GameCanvas.removeFromPool(BattleScreen.drawList, sp);
            GameCanvas.removeFromPool(BattleScreen.ball.others, sp);
            sp.clearLinks();
            GameCanvas.releasePoolEntry(sp);
            GameCanvas.releasePoolEntry(sp.view);
        } else if (kind == 1) {
            GameCanvas.addToPool(BattleScreen.drawList, sp);
            GameCanvas.addToPool(BattleScreen.ball.others, sp);
            GameCanvas.lockPoolEntry(sp);
            GameCanvas.lockPoolEntry(sp.view);
        }
    }

    /**
     * Steps the launcher animation on every call so it keeps playing, and fires only when allowed,
     * at least timings[0] ticks after the last launch, on a step that returned 5. Returns whether
     * it fired.
     */
    private static boolean checkTrigger(boolean allowed) {
        boolean fired = false;
        Animation cur;
        int result = (cur = cursorTimer).step(null, 0, 0);
        if (allowed && (lastPlaceTick == -1 || BattleScreen.animFrame - lastPlaceTick >= timings[0])) {
            if (result == 5) {
                fired = true;
                switch (mode) {
                    case 1:
                        // Mode 1 launches a fresh ball that can touch every target on the field,
                        // aimed at a random point of a weighted region.
                        BattleScreen.ball = createPlayer();
                        for (int i = 0; i < activeActors.length; i++) {
                            if (activeActors[i] != null) {
                                GameCanvas.addToPool(BattleScreen.ball.others, activeActors[i]);
                            }
                        }
                        checkAim(tmpVector, courseTable, true);
                        placePlayer(tmpVector, true);
                        break;
                    case 2:
                    case 4:
                        // Modes 2 and 4 move to the next course row, wrapping to 0, place a target
                        // centred in it and launch at it; shotsLeft drops even when none is
                        // placed, so it can reach -1.
                        if (shotsLeft > 0) {
                            releaseFocus();
                            if (currentCourse < courseTable2.length - 1) {
                                currentCourse++;
                            } else {
                                currentCourse = 0;
                            }
                            short w = courseTable2[currentCourse][2];
                            short h = courseTable2[currentCourse][3];
                            // Centre from corner and size: x 8000 with width 2000 gives 9000.
                            int x = courseTable2[currentCourse][0] + w / 2;
                            int y = courseTable2[currentCourse][1] + h / 2;
                            Projectile sp;
                            (sp = obtainActor()).mode = 2;
                            sp.setPosX(x);
                            sp.setPosZ(y);
                            sp.setSize(w, h, 2);
                            sp.index = 40;
                            targetTimer.setFrame(messageTarget, courseTable2[currentCourse][5], -1);
                            sp.finished = false;
                            Projectile sp1 = sp;
                            attachActor(sp, 1);
                            focusActor = sp1;
                            GameCanvas.addToPool((BattleScreen.ball = createPlayer()).others, focusActor);
                            checkAim(tmpVector, courseTable, true);
                            placePlayer(tmpVector, true);
                        }
                        shotsLeft--;
                        break;
                }
            } else if (result == -1) {
                // A finished launcher loop is rewound to play again.
                cursorTimer.rewind(0, false);
            }
        }
        return fired;
    }

    /**
     * Launches the current ball from timings[3] to [5] toward point at a random speed between
     * timings[1] and [2], clears its bounce counts and trail, and records the launch time for the
     * cooldown.
     */
    private static void placePlayer(int[] point, boolean flag) {
        BattleScreen.ball.setPosX(timings[3]);
        BattleScreen.ball.setPosY(timings[4]);
        BattleScreen.ball.setPosZ(timings[5]);
        int speed = GameCanvas.randomInRange(timings[1], timings[2]);
        BattleScreen.ball.aimAt(tmpStats, point, speed);
        BattleScreen.ball.velocityX = tmpStats[0];
        BattleScreen.ball.velocityY = tmpStats[1];
        BattleScreen.ball.velocityZ = tmpStats[2];
        BattleScreen.player.reserveSlot(-1, 0);
        GameCanvas.gameModel.planReturn(BattleScreen.player);
        BattleScreen.resetCamera();
        BattleScreen.ball.clearTrail();
        BattleScreen.ball.frameCount = 0;
        BattleScreen.ball.hitCount = 0;
        GameCanvas.addToPool(BattleScreen.drawList, BattleScreen.ball);
        lastPlaceTick = BattleScreen.animFrame;
    }

    /**
     * Builds the ring for turn index: a pooled mode 4 projectile, 4 × fieldRadius by 2 ×
     * fieldRadius, moving with row index of pathTable, whose last entry 1 means true.
     */
    private static Projectile spawnTarget(int index) {
        Animation tm;
        (tm = GameCanvas.obtainObject()).setFrame(menuFont, 0, 0);
        Projectile sp;
        (sp = obtainActor()).mode = 4;
        sp.view = tm;
        sp.index = 90;
        int i = index;
        sp.setSize(fieldRadius << 2, fieldRadius << 1, 32);
        sp.startMove(pathTable[i][0], pathTable[i][1], pathTable[i][2], pathTable[i][3], pathTable[i][4], pathTable[i][5] == 1);
        return sp;
    }

    /**
     * Attaching a new ring resets the combo.
     */
    private static void setActiveActor(Projectile sp) {
        attachActor(sp, 1);
        activeActor = sp;
        comboCount = 0;
    }

    /**
     * Detaches the current ring, if any, before the next one is attached.
     */
    private static void updateTarget() {
        if (activeActor == null) {
            return;
        }
        attachActor(activeActor, 0);
        activeActor = null;
    }

    /**
     * Builds the second target for turn index from trapTable; in mode 0 a negative fifth entry
     * means no second target this turn, returned as null.
     */
    private static Projectile obtainTarget(int index) {
        if (mode == 0 && trapTable[index][4] < 0) {
            return null;
        }
        Animation tm;
        (tm = GameCanvas.obtainObject()).setFrame(menuFont, 3, 0);
        Projectile sp;
        (sp = obtainActor()).setSize(startX, startY, 16);
        sp.mode = 5;
        sp.view = tm;
        sp.index = 90;
        int i = index;
        sp.startMove(trapTable[i][0], trapTable[index][1], trapTable[i][2], trapTable[index][3], trapTable[i][4], trapTable[index][5] == 1);
        return sp;
    }

    /**
     * Stores sp even when null, so a turn without a second target clears auxActor.
     */
    private static void setAuxActor(Projectile sp) {
        auxActor = sp;
        if (sp == null) {
            return;
        }
        attachActor(sp, 1);
    }

    private static void releaseAuxActor() {
        if (auxActor == null) {
            return;
        }
        attachActor(auxActor, 0);
        auxActor = null;
    }

    /**
     * Draws the hit dial: segmentCount filled circles of radius 29 shrinking by 29 / segmentCount,
     * alternating red and white, centred at 64, 80, with a black dot at the hit scaled by 29 /
     * fieldRadius and y flipped: radius 1000 and a hit 500 right lands 14 px right. Below it, a
     * label by ring number counted from the outside, 1 to 5.
     */
    private static void drawTargetDial() {
        int step = 29 / segmentCount;
        int dx = hitPoint[0] - activeActor.posX;
        int dy = -(hitPoint[1] - fieldRadius);
        int px = dx * 29 / fieldRadius + 64;
        int py = dy * 29 / fieldRadius + 80;
        for (int i = 0; i < segmentCount; i++) {
            if (i % 2 == 0) {
                GameCanvas.screenGraphics.setColor(16711680);
            } else {
                GameCanvas.screenGraphics.setColor(16777215);
            }
            GameCanvas.screenGraphics.fillArc(64 + i * step - 29, 80 + i * step - 29, 2 * (29 - i * step), 2 * (29 - i * step), 0, 360);
        }
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillArc(px - 4, py - 4, 8, 8, 0, 360);
        String label = "";
        switch (segmentCount - lastSegment) {
            case 1:
                label = GameCanvas.getStringAt(3, 74);
                break;
            case 2:
                label = GameCanvas.getStringAt(3, 75);
                break;
            case 3:
                label = GameCanvas.getStringAt(3, 76);
                break;
            case 4:
                label = GameCanvas.getStringAt(3, 77);
                break;
            case 5:
                label = GameCanvas.getStringAt(3, 78);
                break;
        }
        // The outermost ring's label uses buttonFont, all others headerPainter.
        if (segmentCount - lastSegment != 1) {
            GameCanvas.headerPainter.drawTextAt(GameCanvas.screenGraphics, label, 64, 114, 17);
        } else {
            GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, label, 64, 114, 17);
        }
    }

    /**
     * Detaches an advancing target and frees its slot and hit count.
     */
    private static void removeActor(Projectile sp) {
        if (sp == null) {
            return;
        }
        attachActor(sp, 0);
        int slot = GameCanvas.indexOfIdentity(activeActors, sp, 0);
        activeActors[slot] = null;
        actorHits[slot] = 0;
    }

    /**
     * Places sp in a random free slot: free indices are gathered into tmpVector, x comes from
     * targetPositions and z from spawnTable row slotKind. A free slot has to exist when this is
     * called.
     */
    private static void addActor(Projectile sp, int slotKind, int unusedArg) {
        int free = 0;
        for (int i = 0; i < activeActors.length; i++) {
            if (activeActors[i] == null) {
                tmpVector[free++] = i;
            }
        }
        int slot;
        if (free == 0) {
            slot = -1;
        } else {
            slot = tmpVector[GameCanvas.randomInRange(0, free - 1)];
        }
        attachActor(sp, 1);
        activeActors[slot] = sp;
        activeActors[slot].setPosX(targetPositions[slot]);
        activeActors[slot].setPosY(0);
        activeActors[slot].setPosZ(spawnTable[slotKind][0]);
        actorHits[slot] = 0;
    }

    /**
     * Builds an advancing target from spawn row index: mode 3, sized by spawnX and spawnY, moving
     * with that row's z velocity, starting on frame 6.
     */
    private static Projectile spawnEnemy(int index) {
        Projectile sp;
        (sp = obtainActor()).setSize(spawnX, spawnY, 32);
        sp.mode = 3;
        sp.velocityZ = spawnTable[index][1];
        Animation tm;
        (tm = GameCanvas.obtainObject()).setFrame(menuFont, 6, -1);
        sp.view = tm;
        sp.index = 90;
        return sp;
    }

    private static void releaseFocus() {
        if (focusActor == null) {
            return;
        }
        attachActor(focusActor, 0);
        focusActor = null;
    }

    /**
     * Builds a mode 3 wave: its targets sit at region centres from waveDefs, each in a region no
     * earlier target of the wave uses, which needs at least as many regions as targets. The
     * targets and their region numbers then go to insertionSort; the resulting array order is the
     * numbering drawFrame shows and the touch order firstActive enforces.
     */
    private static void loadWave(int index, boolean flag) {
        // Touch order restarts at the first target.
        firstActive = 0;
        waveTime = waveTable[index][0];
        short count;
        actorList = new Projectile[count = waveTable[index][1]];
        int[] slots = GameCanvas.statValues;
        // GameCanvas.statValues serves as the list of regions taken; -1 marks unused entries.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        lastSlot = -1;
        for (int i = 0; i < count; i++) {
            int[] used = slots;
            Projectile sp;
            (sp = obtainActor()).setSize(actorStart[3], actorStart[2], actorStart[4]);
            int[] pick = tmpVector;
            int unique = 0;
            int slot = -1;
            // Pick a region that no earlier target of this wave uses.
            while (unique == 0) {
                unique = 1;
                slot = checkAim(pick, waveDefs[waveIndex], false);
                for (int j = 0; j <= lastSlot; j++) {
                    if (used[j] == slot) {
                        unique = 0;
                        break;
                    }
                }
            }
            used[++lastSlot] = slot;
            sp.posX = pick[0];
            sp.posY = pick[1];
            sp.posZ = pick[2];
            sp.mode = 11;
            sp.index = 10;
            GameCanvas.addToPool(BattleScreen.drawList, sp);
            GameCanvas.addToPool(BattleScreen.player.others, sp);
            actorList[i] = sp;
            GameCanvas.lockPoolEntry(sp);
        }
        GameCanvas.insertionSort(actorList, slots, 0, lastSlot);
        // The old goal area is released before a new one is built from playerStart.
        if (playerActor != null) {
            GameCanvas.releasePoolEntry(playerActor);
            GameCanvas.removeFromPool(BattleScreen.drawList, playerActor);
            GameCanvas.removeFromPool(BattleScreen.player.others, playerActor);
            playerActor.clearLinks();
            playerActor = null;
        }
        (playerActor = obtainActor()).mode = 14;
        playerActor.posX = playerStart[0];
        playerActor.posY = playerStart[1];
        playerActor.posZ = playerStart[2];
        playerActor.setSize(playerStart[4], playerStart[3], playerStart[5]);
        GameCanvas.addToPool(BattleScreen.drawList, playerActor);
        GameCanvas.addToPool(BattleScreen.player.others, playerActor);
        playerActor.index = 0;
        GameCanvas.lockPoolEntry(playerActor);
        BattleScreen.resetCamera();
        // flag resets the player onto the goal area; moving on to the next wave keeps the player
        // where it stands.
        if (flag) {
            BattleScreen.player.resetTo(new int[]{playerActor.posX, playerActor.posY, playerActor.posZ}, null, null);
            BattleScreen.player.clearState();
            GameCanvas.clearKeyState();
        }
        waveDone = false;
        wrongTargetPending = false;
        // Time of an interrupted or completed wave is banked in elapsedTicks and the clock
        // stopped; update restarts it on the next play frame.
        if (turnStart != -1) {
            elapsedTicks += BattleScreen.animFrame - turnStart;
            turnStart = -1;
        }
    }

    /**
     * Removes the target at index and moves firstActive just past it; an already empty entry is
     * left alone.
     */
    private static void removeWaveTarget(int index) {
        if (actorList[index] == null) {
            return;
        }
        Projectile sp = actorList[index];
        GameCanvas.removeFromPool(BattleScreen.drawList, sp);
        GameCanvas.removeFromPool(BattleScreen.player.others, sp);
        sp.clearLinks();
        GameCanvas.releasePoolEntry(sp);
        actorList[index] = null;
        firstActive = index + 1;
    }
}
