/**
 * Simulates one moving object in fixed-point 3D space: either a projectile (modes 6 and 10) or a
 * plain moving or collidable object driven by startMove. Each step call integrates velocity and
 * position over sub-steps, using a gravity derived from the tilt. It then tests the segment from
 * prevPos to pos against linked objects and the limits 0..18290 in X, 0..10000 in Y and
 * -2000..36600 in Z, bounces with damping and refreshes screenPos. Projectile-mode objects also
 * keep a preview trail, a landing mark and ghost marks, which the render and draw methods paint.
 * The aiming methods turn a target point into a flight time and a launch velocity through the
 * shared solutionRange and GameCanvas scratch arrays, so each result must be read before the next
 * solver call.
 */
public class Projectile {
	/**
	 * Net vertical acceleration everywhere is accelerationY + gravity - GRAVITY_BASE, so with zero
	 * tilt and zero accelerationY the pull is -10000.
	 */
	public static final int GRAVITY_BASE = 10000;
	
	public static final int MODE_NONE = -1;
	/**
	 * Only these two modes get trail, aim and history buffers in the constructor; reset turns an
	 * enemy-mode object back into player mode.
	 */
	public static final int MODE_PROJECTILE_PLAYER = 6;
	public static final int MODE_PROJECTILE_ENEMY = 10;
	
	/**
	 * Read only by set1000Tilt, where EASY, HARD and HIDDEN clear the extra friction and the
	 * middle levels add some.
	 */
	public static final int DIFFICULTY_EASY = 0;
	public static final int DIFFICULTY_MEDIUM_EASY = 1;
	public static final int DIFFICULTY_MEDIUM = 2;
	public static final int DIFFICULTY_MEDIUM_HARD = 3;
	public static final int DIFFICULTY_HARD = 4;
	public static final int DIFFICULTY_HIDDEN = 5;
	
	/**
	 * Percentage base for the tilt friction coefficient and the rounding divisor in angleFromY.
	 */
	static final int RATIO_BASE = 100;
	
	BattleScreen game;
	/**
	 * Kept at 1 or more; at timeScale 100 a step moves each free axis by about velocity/16, and in
	 * general by velocity*timeScale/1600.
	 */
	int timeScale;
	private int tilt1000;
	private int predictedX;
	private int predictedY;
	private int predictedZ;
	/**
	 * Derived from the tilt in set1000Tilt: 0 at tilt 0, 8000 at tilt 63 and -15000 at tilt -63.
	 */
	protected int gravity;
	
	public int posX;
	public int posY;
	public int posZ;
	/**
	 * Position before the latest step; crossing tests in step, intersects and settle compare this
	 * segment end with pos.
	 */
	public int prevPosX;
	public int prevPosY;
	public int prevPosZ;
	public int velocityX;
	public int velocityY;
	public int velocityZ;
	/**
	 * Extra percentage damping added to the BattleScreen surface values on floor bounces; only
	 * set1000Tilt changes these, and only for the projectile modes.
	 */
	private int frictionY = 0;
	private int frictionX = 0;
	private int frictionZ = 0;
	public int accelerationX;
	public int accelerationY;
	public int accelerationZ;
	boolean active;
	private int startX;
	private int startY;
	int targetX;
	private int targetY;
	/**
	 * Frame count given to startMove, reused when settle reverses a back-and-forth move.
	 */
	private int moveSteps = -1;
	private boolean returnOnStop;
	int sizeX;
	int sizeY;
	/**
	 * Bits 0x03 select Y planes, 0x0C X planes and 0x30 Z planes, the same grouping boundaryFlags
	 * and bounce use; a value of zero makes intersects return false.
	 */
	int sideMask;
	public int[] screenPos = new int[2];
	Animation view;
	int index;
	/**
	 * Up to 30 linked objects tested for collisions in step; empty slots are null.
	 */
	Projectile[] others;
	/**
	 * Filled by intersects with the point where the segment met the other object's plane, then
	 * handed to both onCollide callbacks.
	 */
	private int[] hitPoint = new int[3];
	public boolean collided;
	public int mode = -1;
	/**
	 * Rows line up with aimTable rows; column 1 never exceeds 1, so updateAimTable needs history
	 * states 0 to 3.
	 */
	private static int[][] shotTable = new int[][]
	{
		{ 3000, 0, 1 },
		{ 2200, 0, 1 },
		{ 1600, 0, 1 },
		{ 0, 0, 1 },
		{ 0, 0, 1 },
		{ 0, 0, 0 },
		{ 1600, 0, 0 },
		{ 2200, 0, 0 },
		{ 3000, 0, 0 },
		{ 3000, 1, 1 },
		{ 2200, 1, 1 },
		{ 1600, 1, 1 },
		{ 0, 1, 1 },
		{ 0, 1, 1 }
	};	// target height, bounce offset, root 0 or 1
		
	/**
	 * Incremented once per collision callback, for both objects in a pair.
	 */
	public int hitCount;
	private Animation aimSprite;
	/**
	 * The value -118850 here, in aimTable and in bonusX marks an empty slot.
	 */
	int markX;
	int markY;
	public int trailLength;
	/**
	 * 64 preview points in eight blocks of eight; step shifts the blocks down by one and writes
	 * the newest block at indexes 56..63.
	 */
	private int[][] trail;
	/**
	 * Ring buffer of 20 world-space marks written by drawMark; ghostIndex is the next slot to
	 * overwrite.
	 */
	private static int[][] ghostPositions = new int[20][2];
	static int ghostIndex;
	public int frameCount;
	public int difficulty;
	public int[][] aimTable;
	
	protected int bonusX;
	protected int bonusY;
	
	/** Bonus level, selecting a frame from hudFlashFrames. */
	protected int bonusLevel;
	
	public int moveCount;
	/**
	 * Shared result array: solveQuadratic returns it, and solveSpeedRange and solveIntercept fill
	 * it, so a caller must copy its values before calling another solver.
	 */
	private int[] solutionRange;
	private int[] tmpPos;
	private int[] tmpVel;
	private int[] tmpAcc;
	/**
	 * Entry i holds the position in [i][0] and the velocity in [i][1] after i simulated floor
	 * bounces; entry 0 is the current state.
	 */
	private int[][][] history;
	public int extra;
	
	public boolean finished;
	/**
	 * Static, so all instances share these 80 xyz points; every projectile-mode construction
	 * allocates a new array.
	 */
	private static int[] trailPoints;
	static boolean trailMode;
		
	/** Frame indexes of the bonus marker, by bonus level. */
	static private int[] hudFlashFrames = new int[] { 15, 29, 30 };
	
	/**
	 * Shared across instances, created on first use by drawBonus and retargeted whenever the
	 * wanted frame changes.
	 */
	static Animation hudSprite;
	
	/**
	 * Builds an unsized object with no links; only modes 6 and 10 get the projectile buffers.
	 */
	public Projectile(BattleScreen game, int mode)
	{
		this(game, (Projectile[])null, mode);
    }

    /**
     * Builds an object of size 4000 by 1000 with side mask 48, which is 0x30, so intersects tests
     * it only as a Z plane; its mode is 0.
     */
    public Projectile(BattleScreen game, int poolX, int poolY, int offsetY, int color)
	{
		this(game, 4000, 1000, 48, null, 0);
	}

    private Projectile(BattleScreen game, Projectile[] links, int mode)
    {
		this(game, 0, 0, 0, null, mode);
	}

	/**
	 * Copies at most 30 links from links; a null array leaves all slots empty.
	 */
	private Projectile(BattleScreen game, int sizeX, int sizeY, int sizeZ, Projectile[] links, int mode)
	{
		this.game = game;
		// Runs before mode is assigned, while mode still holds its initial -1, so no difficulty
		// friction is set during construction.
		set1000Tilt(0);
		setTimeScale(100);
		setSize(sizeX, sizeY, sizeZ);
		this.mode = mode;
		
		this.others = new Projectile[30];
		for (int i=0; links != null && i<links.length && i<others.length; i++)
		{
			others[i] = links[i];
		}
				
		GameCanvas.randomInRange(0, 0xffffff);
		if (mode == MODE_PROJECTILE_PLAYER || mode == MODE_PROJECTILE_ENEMY)
		{
			this.trail = new int[8 * 8][3];
			// Replaces the static buffer shared by every instance, which drops any trail recorded
			// so far.
			trailPoints = new int[240];
			this.aimTable = new int[14][2];
			this.aimSprite = new Animation(BattleScreen.iconSprite, 2, -1);
			this.markX = -118850;
			this.markY = -118850;
			this.bonusLevel = 0;
			Projectile.clearGhosts();
			this.tmpAcc = new int[3];
			this.tmpVel = new int[3];
			this.tmpPos = new int[3];
			this.history = new int[5][2][3];
			this.solutionRange = new int[2];
		}
	}

	public String toString()
	{
		// Prints mode, position, velocity, net acceleration and then the speed from magnitude,
		// with no separator before the speed.
		StringBuffer buffer = new StringBuffer();
		buffer.append('[');
		buffer.append(mode);
		buffer.append(";P(");
		buffer.append(posX);
		buffer.append(',');
		buffer.append(posY);
		buffer.append(',');
		buffer.append(posZ);
		buffer.append(");V(");
		buffer.append(velocityX);
		buffer.append(',');
		buffer.append(velocityY);
		buffer.append(',');
		buffer.append(velocityZ);
		buffer.append(");A(");
		buffer.append(accelerationX);
		buffer.append(',');
		buffer.append(accelerationY + gravity - GRAVITY_BASE);
		buffer.append(',');
		buffer.append(accelerationZ);
		buffer.append(')');
		
		buffer.append(magnitude(velocityX, velocityY, velocityZ, 12));
		buffer.append(']');
		return buffer.toString();
	}

	public void reset()
	{
		// Also zeroes velocity and acceleration, and updates screenPos through the position
		// setters.
		resetTo(null, null, null);
		setSize(0, 0, 2);
		clearLinks();
		view = null;
		hitCount = 0;
		index = 0;
		setTimeScale(100);
		// startMove sets active to true, so the next line must follow it to leave the object
		// inactive.
		startMove(0, 0, 0, 0, 0, false);
		active = false;
		finished = false;
		if (mode == MODE_PROJECTILE_PLAYER || mode == MODE_PROJECTILE_ENEMY)
		{
			// Enemy-mode objects come back as player mode; the mark and move counter are cleared
			// only for projectile modes.
			mode = MODE_PROJECTILE_PLAYER;
			frameCount = 0;
			clearMark();
			moveCount = 0;
		}
		else
		{
			mode = MODE_NONE;
		}
	}

	public final void resetTo(int[] pos, int[] vel, int[] acc)
	{
		if (pos == null)
		{
			setPosX(0);
			setPosY(0);
			setPosZ(0);
		}
		else
		{
			setPosX(pos[0]);
			setPosY(pos[1]);
			setPosZ(pos[2]);
		}
		velocityX = 0;
		velocityY = 0;
		velocityZ = 0;
		accelerationX = 0;
		accelerationY = 0;
		accelerationZ = 0;
	}

	public final void setPosX(int posX)
	{
		// Setting prevPosX too keeps the next step from reading the jump as a crossing of a plane
		// or target.
		this.posX = posX;
		this.prevPosX = posX;
		updateScreen();
	}

	public final void setPosY(int posY)
	{
		this.posY = posY;
		this.prevPosY = posY;
		updateScreen();
	}

	public final void setPosZ(int posZ)
	{
		this.posZ = posZ;
		this.prevPosZ = posZ;
		updateScreen();
	}

	
	/** Clamps the tilt to [-63, 63] and derives gravity and difficulty friction from it. */
	public final void set1000Tilt(int tilt)
	{
		// The clamp uses the raw argument, so 100 stores 63 and -80 stores -63.
		if (tilt < -63)
		{
			tilt1000 = -63;
		}
		else if (tilt > 63) 
		{
			tilt1000 = 63;
		}
		else
		{
			tilt1000 = tilt;
		}
		// Worked values: tilt 63 gives 8000*63/63 = 8000, so net pull -2000; tilt -63 gives
		// -15000, so net pull -25000; tilt 31 gives 3936.
		if (tilt1000 <= 0)
		{
			gravity = 15000 * tilt1000 / 63;
		}
		else
		{
			gravity = 8000 * tilt1000 / 63;
		}
		
		// Apply difficulty
		if (mode == MODE_PROJECTILE_PLAYER || mode == MODE_PROJECTILE_ENEMY)
		{
			// Gravity as a percentage of its limit, for example tilt 31 gives 393600/8000 = 49,
			// and MEDIUM then yields friction 49*20/100 = 9.
			int coeff = RATIO_BASE * Math.abs(gravity) / (tilt <= 0? 15000: 8000);
			switch (difficulty)
			{
				case DIFFICULTY_EASY:
				case DIFFICULTY_HARD:
				case DIFFICULTY_HIDDEN:			{ frictionX = 0; frictionY = 0; frictionZ = 0; } break;
				case DIFFICULTY_MEDIUM_EASY:	{ frictionX = coeff * 0 / RATIO_BASE; frictionY = coeff * 0 / RATIO_BASE; frictionZ = coeff * 0 / RATIO_BASE; } break;
				case DIFFICULTY_MEDIUM:			{ frictionX = coeff * 20 / RATIO_BASE; frictionY = coeff * 20 / RATIO_BASE; frictionZ = coeff * 20 / RATIO_BASE; } break;
				// MEDIUM_HARD uses fixed values that do not depend on tilt.
				case DIFFICULTY_MEDIUM_HARD:	{ frictionX = 20; frictionY = 15; frictionZ = 20; } break;
			}
		}
	}
	
	public final void getVelocity(int[] vel)
	{
		vel[0] = velocityX;
		vel[1] = velocityY;
		vel[2] = velocityZ;
	}
	
	
	public final void setTimeScale(int timescale)
	{
		if (timescale <= 0)
		{
			// Scales of 0 and below become 1 so the divisions 12800/timeScale and
			// 16000/timeScale in step stay defined.
			this.timeScale = 1;
		}
		else
		{
			this.timeScale = timescale;
		}
	}

	/**
	 * The from and to pairs are X and Z on the ground plane; Y starts at 0 and stays still.
	 */
	public final void startMove(int fromX, int fromY, int toX, int toY,
			int frames, boolean backAndForth)
	{
		this.active = true;
		this.startX = fromX;
		this.startY = fromY;
		this.targetX = toX;
		this.targetY = toY;
		this.moveSteps = frames;
		this.returnOnStop = backAndForth;
		setPosX(fromX);
		setPosY(0);
		setPosZ(fromY);
		if (frames != 0)
		{
			// Integer division truncates, so moving 100 over 3 frames gives velocity 33 per unit.
			velocityX = (toX - fromX) / frames;
			velocityZ = (toY - fromY) / frames;
		}
		else
		{
			velocityX = 0;
			velocityZ = 0;
		}
		velocityY = 0;
	}

	public final void clearLinks()
	{
		// Clears all 30 slots, the size allocated by the constructor.
		for (int i = 0; i < 30; i++)
		{
			this.others[i] = null;
		}
	}

	public final void setSize(int sizeX, int sizeY, int sideMask)
	{
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sideMask = sideMask;
	}

    /**
     * Order matters: the trail preview is built from the pre-step state, then integration,
     * collisions with links, boundary bounces, settle and the screen update run in turn.
     */
    public void step()
    {
		if (mode == MODE_PROJECTILE_PLAYER)
		{
			// Moves blocks 1..7 into 0..6, dropping the oldest block and freeing block 7 (indexes
			// 56..63) for this step.
			for (int i=1; i<trail.length>>>3; i++)
			{
				for (int j=0; j<8; j++)
				{
					trail[((i-1)<<3) + j][0] = trail[(i<<3) + j][0];
					trail[((i-1)<<3) + j][1] = trail[(i<<3) + j][1];
					trail[((i-1)<<3) + j][2] = trail[(i<<3) + j][2];
				}
			}
			// Shifts the ten 8-point blocks of trailPoints the same way, but only while recording
			// is on.
			for (int i=1; i<10; i++)
			{
				for (int j=0; j<8; j++)
				{
					if (trailMode)
					{
						trailPoints[(((i-1)<<3)+j)*3] = trailPoints[((i<<3)+j)*3];
						trailPoints[(((i-1)<<3)+j)*3+1] = trailPoints[((i<<3)+j)*3+1];
						trailPoints[(((i-1)<<3)+j)*3+2] = trailPoints[((i<<3)+j)*3+2];
					}
				}
			}
			
			// At timeScale 100, eight sub-steps of 1/128 cover the same span as the ten 1/160
			// sub-steps below, so the preview matches this step's motion in 1/1024 units.
			final int divisor = 12800 / timeScale;
			int x1000 = posX<<10;
			int y1000 = posY<<10;
			int z1000 = posZ<<10;
			int vx1000 = velocityX<<10;
			int vy1000 = velocityY<<10;
			int vz1000 = velocityZ<<10;
			int ax1000 = accelerationX<<10;
			int ay1000 = accelerationY<<10;
			int az1000 = accelerationZ<<10;
			// An axis whose flag is set rests against a limit with no velocity and is pushed into
			// it, so its integration is skipped.
			int moveMask = boundaryFlags();
			for (int i=0; i<8; i++)
			{
				if ((moveMask & 0xC) == 0)
				{
					// Adding half the divisor rounds to nearest for non-negative sums.
					vx1000 += ((divisor >>> 1) + ax1000) / divisor;
					x1000 += ((divisor >>> 1) + vx1000) / divisor;
					trail[i+56][0] = x1000>>10;
					if (trailMode)
					{
						trailPoints[(i+72)*3] = x1000>>10;
					}
				}
				if ((moveMask & 0x03) == 0)
				{
					vy1000 += ((divisor >>> 1) + (ay1000 + (gravity<<10) - (GRAVITY_BASE<<10))) / divisor;
					y1000 += ((divisor >>> 1) + vy1000) / divisor;
					trail[i+56][1] = y1000>>10;
					if (trailMode)
					{
						trailPoints[(i+72)*3+1] = y1000>>10;
					}
				}
				if ((moveMask & 0x30) == 0)
				{
					vz1000 += ((divisor >>> 1) + az1000) / divisor;
					z1000 += ((divisor >>> 1) + vz1000) / divisor;
					trail[i+56][2] = z1000>>10;
					if (trailMode)
					{
						trailPoints[(i+72)*3+2] = z1000>>10;
					}
				}
			}
		}
		
		// The real integration: ten sub-steps of 1/divisor each; for example timeScale 100 gives
		// divisor 160.
		int divisor = 16000 / this.timeScale;
		this.prevPosX = this.posX;
		this.prevPosY = this.posY;
		this.prevPosZ = this.posZ;
		int moveMask = this.boundaryFlags();
		for (int i=0; i<10; i++)
		{
			if ((moveMask & 0xC) == 0)
			{
				// Worked case: velocityX 1600 with no acceleration adds (80+1600)/160 = 10 per
				// sub-step, 100 per step.
				this.velocityX += ((divisor >>> 1) + this.accelerationX) / divisor;
				this.posX += ((divisor >>> 1) + this.velocityX) / divisor;
			}
			if ((moveMask & 0x03) == 0)
			{
				// Vertical motion uses the net pull, so with tilt 0 velocityY falls by about
				// 10000/160 per sub-step.
				this.velocityY += ((divisor >>> 1) + (this.accelerationY + this.gravity - GRAVITY_BASE)) / divisor;
				this.posY += ((divisor >>> 1) + this.velocityY) / divisor;
			}
			if ((moveMask & 0x30) == 0)
			{
				this.velocityZ += ((divisor >>> 1) + this.accelerationZ) / divisor;
				this.posZ += ((divisor >>> 1) + this.velocityZ) / divisor;
			}
		}
		
		int hitSide = -1;
		int hitSideValue = 0;
		int hitIndex = 0;
		// Each link is tested in both directions: this segment against its plane, then its segment
		// against this object's plane.
		for (int i=0; i<others.length; i++)
		{
			Projectile other = others[i];
			if (other != null)
			{
				int x = other.posX;
				int y = other.posY;
				int z = other.posZ;
				int otherSide = other.sideMask;
				int otherSizeX = other.sizeX;
				int otherSizeY = other.sizeY;
				if (intersects(this.hitPoint, otherSide, x, y, z, otherSizeX, otherSizeY)
					|| other.intersects(this.hitPoint, this.sideMask, this.posX, this.posY, this.posZ, this.sizeX, this.sizeY))
				{
					// When the other has several side groups, X outranks Y, which outranks Z,
					// because each later assignment overwrites.
					if ((other.sideMask & 0x30) != 0)
					{
						hitSideValue = z;
					}
					if ((other.sideMask & 0x03) != 0)
					{
						hitSideValue = y;
					}
					if ((other.sideMask & 0xC) != 0)
					{
						hitSideValue = x;
					}
					hitSide = otherSide;
					hitIndex = other.index;
					onCollide(other, this.hitPoint);
					other.onCollide(this, this.hitPoint);
				}
			}
		}
		// The linked-object bounce is skipped when collided is false on entry; the next line sets
		// it true each step.
		if (hitSide >= 0 && this.collided)
		{
			// hitIndex is passed in the drag slot of bounce, so the other's index sets the
			// percentage of speed lost.
			bounce(hitSide, hitSideValue, hitIndex);
		}
		this.collided = true;
		int hit = 0;
		// Each bit marks a limit crossed between prevPos and pos, matching the bits of
		// boundaryFlags.
		hit |= this.posX < 0 && this.prevPosX > 0? 0x08: 0;
		hit |= this.posX > 18290 && this.prevPosX < 18290? 0x04: 0;
		// The floor bit is also set when either Y end of the step is exactly 0 while the object
		// still moves vertically.
		hit |= this.posY < 0 && this.prevPosY > 0 || (this.posY == 0 || this.prevPosY == 0) && this.velocityY != 0? 0x02: 0;
		hit |= this.posY > 10000 && this.prevPosY < 10000? 0x01: 0;
		hit |= this.posZ < -2000 && this.prevPosZ > -2000? 0x20: 0;
		hit |= this.posZ > 36600 && this.prevPosZ < 36600? 0x10: 0;
		if (hit != 0)
		{
			bounce(hit);
			onUpdate(hit, predictedX, predictedY, predictedZ);
		}
		// A fully stopped object skips settle, so a finished move is not checked again.
		if (velocityX != 0 || velocityY != 0 || velocityZ != 0)
		{
			settle();
		}
		updateScreen();
		if (mode == MODE_PROJECTILE_PLAYER || mode == MODE_PROJECTILE_ENEMY)
		{
			// Counts steps for projectile modes only; reset zeroes it.
			moveCount++;	
		}
	}

	final void updateScreen()
	{
		BattleScreen.projectToScreen(this.screenPos, this.posX, this.posY, this.posZ);
	}

	/**
	 * Tests only the planes picked by sideMask, in the order Z, Y, X, and returns from the first
	 * group where the segment crosses or lies on the plane.
	 */
	public final boolean intersects(int[] hitPoint, int sideMask, int x, int y, int z, int yardWidth, int yardHeight)
	{
		if (sideMask == 0)
		{
			return false;
		}
		int prevX = this.prevPosX;
		int prevY = this.prevPosY;
		int prevZ = this.prevPosZ;
		int posX = this.posX;
		int posY = this.posY;
		int posZ = this.posZ;
		if ((sideMask & 0x30) != 0)
		{
			// Bit 23 of each difference serves as a sign test, valid while differences stay within
			// about 8.3 million.
			if (((prevZ - z) & 0x800000) != ((posZ - z) & 0x800000) && posZ != prevZ && prevZ != z)
			{
				// Linear interpolation, e.g. prevZ 0, posZ 200, plane 100, prevX 0, posX 50 gives
				// crossX 0 + 50*100/200 = 25.
				int crossX = prevX + (posX - prevX) * (z - prevZ) / (posZ - prevZ);
				int crossY = prevY + (posY - prevY) * (z - prevZ) / (posZ - prevZ);
				if (hitPoint != null)
				{
					hitPoint[0] = crossX;
					hitPoint[1] = crossY;
					hitPoint[2] = z;
				}
				// Hit when the crossing lies within half the given extents; yardHeight bounds X
				// and yardWidth bounds the other axis.
				if (Math.abs(crossX - x) <= yardHeight >>> 1 && Math.abs(crossY - y) <= yardWidth >>> 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			// A segment lying wholly in the plane counts as a hit when its end point is within the
			// extents.
			if (prevZ == z && posZ == z)
			{
				if (Math.abs(posX - x) <= yardHeight >>> 1 && Math.abs(posY - y) <= yardWidth >>> 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		if ((sideMask & 0x03) != 0)
		{
			// Same test for a horizontal Y plane; the crossing point gets X and Z.
			if (((prevY - y) & 0x800000) != ((posY - y) & 0x800000) && posY != prevY && prevY != y)
			{
				int crossX = prevX + (posX - prevX) * (y - prevY) / (posY - prevY);
				int crossZ = prevZ + (posZ - prevZ) * (y - prevY) / (posY - prevY);
				if (hitPoint != null)
				{
					hitPoint[0] = crossX;
					hitPoint[1] = y;
					hitPoint[2] = crossZ;
				}
				if (Math.abs(crossX - x) <= yardHeight >>> 1 && Math.abs(crossZ - z) <= yardWidth >>> 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			if (prevY == y && posY == y)
			{
				if (Math.abs(posX - x) <= yardHeight >>> 1 && Math.abs(posZ - z) <= yardWidth >>> 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		if ((sideMask & 0x0C) != 0)
		{
			// Same test for an X plane; here yardHeight bounds Z and yardWidth bounds Y.
			if (((prevX - x) & 0x800000) != ((posX - x) & 0x800000) && posX != prevX && prevX != x)
			{
				int crossZ = prevZ + (posZ - prevZ) * (x - prevX) / (posX - prevX);
				int crossY = prevY + (posY - prevY) * (x - prevX) / (posX - prevX);
				if (hitPoint != null)
				{
					hitPoint[0] = x;
					hitPoint[1] = crossY;
					hitPoint[2] = crossZ;
				}
				if (Math.abs(crossZ - z) <= yardHeight >>> 1 && Math.abs(crossY - y) <= yardWidth >>> 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			if (prevX == x && posX == x)
			{
				if (Math.abs(posZ - z) <= yardHeight >>> 1 && Math.abs(posY - y) <= yardWidth >>> 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Called after any limit bounce with the contact point the bounce computed.
	 */
	protected void onUpdate(int hit, int predictedX, int predictedY, int predictedZ)
	{
		if (mode == MODE_PROJECTILE_PLAYER || mode == MODE_PROJECTILE_ENEMY)
		{
			frameCount++;
			game.onBounce(this, predictedX, predictedY, predictedZ);
			// Sets a landing mark only on a floor hit with no mark showing and speed of at least
			// 10000.
			if ((hit & 0x02) != 0 && markX == -118850 && magnitude(velocityX, velocityY, velocityZ, 5) >= 10000)
			{
				markX = predictedX;
				markY = predictedZ;
				aimSprite.rewind(0, false);
			}
			// Each bounce shrinks the tilt to 65%: 63, 40, 26, 16 and so on, moving gravity toward
			// 0.
			set1000Tilt(tilt1000 * 65 / 100);
		}
	}

	/**
	 * Projectile modes check the net instead; other objects stop or turn at their startMove
	 * target.
	 */
	protected void settle()
	{
		if (mode == MODE_PROJECTILE_PLAYER || mode == MODE_PROJECTILE_ENEMY)
		{
			BattleScreen.checkNetHit();
		}
		else if (this.active && (this.prevPosX != this.posX && ((this.posX - this.targetX & 0x800000) != (this.prevPosX - this.targetX & 0x800000) || this.posX == this.targetX || this.prevPosX == this.targetX) || this.prevPosZ != this.posZ && ((this.posZ - this.targetY & 0x800000) != (this.prevPosZ - this.targetY & 0x800000) || this.posZ == this.targetY || this.prevPosZ == this.targetY)) )
		{
			// Reached when X or Z crossed or touched its target during this step; a one-way move
			// stops there.
			if (!this.returnOnStop)
			{
				velocityX = 0;
				velocityY = 0;
				velocityZ = 0;
			}
			else
			{
				// Swaps start and target and restarts, which also snaps the position back to the
				// target point.
				startMove(targetX, targetY, startX, startY, moveSteps, returnOnStop);
			}
		}
	}

	/** Bounces off the court boundaries crossed in this step and records the predicted contact point. */
	private void bounce(int hit)
	{
		// Handles the ceiling first, then the floor, then the X and Z walls, each only when its
		// bit is set.
		if (hit == 0)
		{
			return;
		}
		if ((hit & 0x1) != 0)
		{
			bounce(0x1, 10000, BattleScreen.surfaceBounce + frictionY);
		}
		if ((hit & 0x2) != 0)
		{
			// A zero vertical speed returns from the whole method, so any wall bits set in the
			// same mask are not handled.
			if (velocityY == 0)
			{
				return;
			}
			predictedY = 0;
			// Time in thousandths of a velocity unit, e.g. prevPosY 300 and velocityY -1200 give t
			// = 250, so a velocityX of 800 places the contact 200 past prevPosX.
			int t = (predictedY - prevPosY) * 1000 / velocityY;
			predictedX = prevPosX + t * velocityX / 1000;
			predictedZ = prevPosZ + t * velocityZ / 1000;
			// The floor restores the previous height instead of mirroring it.
			posY = prevPosY;
			int frictionX = BattleScreen.surfaceBase + this.frictionX;
			int frictionY = BattleScreen.surfaceBounce + this.frictionY;
			int frictionZ = BattleScreen.surfaceSpeed + this.frictionZ;
			// For example, velocityY -5000 with total friction 30 rebounds as 3500.
			velocityY = -velocityY * (100 - frictionY) / 100;
			// An upward rebound below 2000 is zeroed, which lets boundaryFlags hold the object on
			// the floor.
			if (velocityY > 0 && velocityY < 2000)
			{
				velocityY = 0;
			}
			velocityX = velocityX * (100 - frictionX) / 100;
			velocityZ = velocityZ * (100 - frictionZ) / 100;
		}
		if ((hit & 0x4) != 0)
		{
			// Walls keep 10% of the speed across them (drag 90).
			bounce(0x4, 18290, 90);
		}
		if ((hit & 0x8) != 0)
		{
			bounce(0x8, 0, 90);
		}
		if ((hit & 0x10) != 0)
		{
			bounce(0x10, 36600, 90);
		}
		if ((hit & 0x20) != 0)
		{
			bounce(0x20, -2000, 90);
		}
		// After a jump of over 50000 on an axis, a predicted value above 10000 shifts by 10000 in
		// the direction of motion.
		if (Math.abs(posX - prevPosX) > 50000 && predictedX > 10000)
		{
			predictedX += (posX - prevPosX > 0? 10000: posX - prevPosX == 0? 0: -10000);
		}
		if (Math.abs(posY - prevPosY) > 50000 && predictedY > 10000)
		{
			predictedY += (posY - prevPosY > 0? 10000: posY - prevPosY == 0? 0: -10000);
		}
		if (Math.abs(posZ - prevPosZ) > 50000 && predictedZ > 10000)
		{
			predictedZ += (posZ - prevPosZ > 0? 10000: posZ - prevPosZ == 0? 0: -10000);
		}
	}

	private void onCollide(Projectile projectile, int[] hitPoint)
	{
		// Collision callbacks go to GameScreen only while screen 44 is current; hitCount is counted
		// regardless.
		if (GameCanvas.currentState() == 44)
		{
			GameScreen.resolveCollision(projectile, this, hitPoint);
		}
		hitCount++;
	}

	
	/**
	 * The trail is drawn only when the last step moved the object, then the attached view and, for
	 * player mode, the ball.
	 */
	public final void render()
	{
		if (mode == MODE_PROJECTILE_PLAYER)
		{
			// Draw trail
			if (this.prevPosX != this.posX || this.prevPosY != this.posY || this.prevPosZ != this.posZ)
			{
				if (trailLength > 0)
				{
					int[] trailScreenPos = GameCanvas.cellBufferA;
					trailLength = Math.min(trailLength, 8);
					// Shift binds looser than minus, so trailLength 3 gives (8-3)<<3 = 40 and
					// draws indexes 63 down to 40.
					final int trailStart = 8 - trailLength << 3;
					for (int i=trail.length-1; i>=trailStart; i--)
					{
						int index = i;
						// With negative Z velocity the index runs upward instead, so the newest
						// points are drawn last; each point keeps the same alpha either way.
						if (velocityZ < 0)
						{
							index = trail.length - i - 1 + trailStart;
						}
						BattleScreen.projectToScreen(trailScreenPos, trail[index][0], trail[index][1], trail[index][2]);
						if (mode == MODE_PROJECTILE_PLAYER)
						{
							// Alpha grows with the point's index, e.g. index 63 with trailStart 40
							// and trailLength 3 gives 30*23/24 = 28.
							BattleScreen.iconSprite.setFadeAlpha(30*(index - trailStart) / (trailLength << 3));
							BattleScreen.iconSprite.drawFrameAt(GameCanvas.screenGraphics, 0, 0, trailScreenPos[0], trailScreenPos[1]);
							BattleScreen.iconSprite.setFadeAlpha(-1);
						}
					}
				}
			}
		}
		
		if (view != null)
		{
			// Moves the attached animation to the current screen position.
			view.advanceWith(screenPos[0], screenPos[1]);
		}
		if (mode == MODE_PROJECTILE_PLAYER)
		{
			// Draw ball
			BattleScreen.iconSprite.drawFrameAt(GameCanvas.screenGraphics, 0, 0, screenPos[0], screenPos[1]);
		}
	}

	/**
	 * Flags an axis as resting: on a limit, with zero velocity and with acceleration pushing into
	 * the limit or zero.
	 */
	private int boundaryFlags()
	{
		int hit = 0;
		hit |= posX == 0 && velocityX == 0 && accelerationX <= 0? 0x08: 0;
		hit |= posX == 18290 && velocityX == 0 && accelerationX >= 0? 0x04: 0;
		hit |= posY == 0 && velocityY == 0 && accelerationY + gravity - GRAVITY_BASE <= 0? 0x02: 0;
		hit |= posY == 10000 && velocityY == 0 && accelerationY + gravity - GRAVITY_BASE >= 0? 0x01: 0;
		hit |= posZ == -2000 && velocityZ == 0 && accelerationZ <= 0? 0x20: 0;
		hit |= posZ == 36600 && velocityZ == 0 && accelerationZ >= 0? 0x10: 0;
		return hit;
	}

	/** Mirrors the position at the given plane and damps the velocity across it. */
	private void bounce(int side, int poolCoord, int drag)
	{
		// Each branch returns early on zero velocity along its axis, so later sides in the same
		// mask are skipped.
		if ((side & 0x003) != 0)
		{
			if (velocityY == 0)
			{
				return;
			}
			predictedY = poolCoord;
			// Contact time in 1/1024 units of one velocity unit, used to place the predicted point
			// along the segment.
			int t = (predictedY - prevPosY) * (1<<10) / velocityY;
			predictedX = prevPosX + (t * velocityX >> 10);
			predictedZ = prevPosZ + (t * velocityZ >> 10);
			
			// Mirrors the overshoot back inside the plane, e.g. plane 18290 and posX 18400 give
			// 18180.
			posY = (poolCoord << 1) - posY;
			velocityY = -velocityY * (100 - drag) / 100;
		}

		if ((side & 0x00C) != 0)
		{
			if (velocityX == 0)
			{
				return;
			}
			predictedX = poolCoord;
			int t = (predictedX - prevPosX) * (1<<10) / velocityX;
			predictedY = prevPosY + (t * velocityY >> 10);
			predictedZ = prevPosZ + (t * velocityZ >> 10);
			
			posX = (poolCoord << 1) - posX;
			velocityX = -velocityX * (100 - drag) / 100;
		}

		if ((side & 0x030) != 0)
		{
			if (velocityZ == 0)
			{
				return;
			}
			predictedZ = poolCoord;
			int t = (predictedZ - prevPosZ) * (1<<10) / velocityZ;
			predictedY = prevPosY + (t * velocityY >> 10);
			predictedX = prevPosX + (t * velocityX >> 10);
			
			posZ = (poolCoord << 1) - posZ;
			velocityZ = -velocityZ * (100 - drag) / 100;
		}
	}

	// Drawing trail
	/** Start recording trail. */
	static void startTrail()
	{
		// Only while this is set does step shift and write trailPoints.
		Projectile.trailMode = true;
	}
	
	/** Stop recording trail and clear it. */
	static void stopTrail()
	{
		// Zeroing leaves all 80 points at the origin until recording refills them.
		Projectile.trailMode = false;
		for (int i=0; i<trailPoints.length; i++)
		{
			trailPoints[i] = 0;
		}
	}
	
	/** Draw trail. */
	final void drawTrail()
	{
		// Draws all 80 recorded points, with negative Z velocity reversing the draw order.
		int[] trailPos = GameCanvas.cellBufferA;
		for (int i=0; i<trailPoints.length/3; i++)
		{
			int index = i;
			if (velocityZ < 0)
			{
				index = (trailPoints.length/3) - i - 1;
			}
			BattleScreen.projectToScreen(trailPos, trailPoints[index*3], trailPoints[index*3+1], trailPoints[index*3+2]);
			// The fade alpha grows with the sample index, giving 0..29 across the trail.
			BattleScreen.iconSprite.setFadeAlpha(index*30 / (trailPoints.length/3));
			BattleScreen.iconSprite.drawFrameAt(GameCanvas.screenGraphics, 0, 0, trailPos[0], trailPos[1]);
			BattleScreen.iconSprite.setFadeAlpha(-1);
		}
	}
	
	/** Draws the bonus marker while the ball has not yet passed it. */
	public final void drawBonus()
	{
		// Draws only while a bonus is set, and clears the bonus once the ball has passed or moves
		// the wrong way.
		if (bonusX != -118850)
		{
			int[] screenPos = GameCanvas.cellBufferA;
			// Levels 1 to 3 select the three hudFlashFrames entries; level 0 or below draws the
			// first one.
			if (bonusLevel <= 0)
			{
				bonusLevel = 1;
			}
			
			int frame = hudFlashFrames[bonusLevel - 1];
			if (hudSprite == null)
			{
				hudSprite = new Animation(BattleScreen.iconSprite, frame, 0);
			}
			if (hudSprite.index != frame)
			{
				hudSprite.setFrame(BattleScreen.iconSprite, frame, 0);
			}
			// Bonuses beyond Z 18300 show while the ball rises toward them in Z, and those before
			// 18300 while it falls toward them.
			if (velocityZ > 0 && posZ < bonusY && bonusY > 18300
				|| velocityZ < 0 && posZ > bonusY && bonusY < 18300)
			{
				BattleScreen.projectToScreen(screenPos, bonusX, 0, bonusY);
				hudSprite.advanceWith(screenPos[0], screenPos[1]);
			}
			else
			{
				bonusX = -118850;
				bonusY = -118850;
				bonusLevel = 0;
			}
		}
	}
	
	/** Fills the aim table with the landing points for each shot table entry. */
	public final void updateAimTable()
	{
		// Fills each aimTable row with the landing X and Z for the matching shotTable row,
		// starting from the current state.
		int maxTimeOffset = 0;
		for (int i=0; i<shotTable.length; i++)
		{
			maxTimeOffset = Math.max(shotTable[i][1], maxTimeOffset);
		}
		
		int[][][] history = this.history;
		// With the five-entry history this branch is not taken, since only three states past the
		// current one are needed.
		if (history.length < maxTimeOffset + 2)
		{
			history = new int[maxTimeOffset + 2][2][3];
		}
		history[0][0][0] = posX;
		history[0][0][1] = posY;
		history[0][0][2] = posZ;
		history[0][1][0] = velocityX;
		history[0][1][1] = velocityY;
		history[0][1][2] = velocityZ;
		simulateHistory(history, maxTimeOffset + 2);
		
		for (int i=0; i<shotTable.length; i++)
		{
			// Row {2200, 1, 1} reads state 1 and its later root; row {1600, 0, 0} also reads state
			// 1 but its earlier root; row {3000, 0, 1} uses the current flight.
			int outIndex = shotTable[i][1] + (shotTable[i][2] == 0? 1: 0);
			
			int resultIndex = shotTable[i][2] == 0? 0: 1;
			// Solves for the time at which that state's flight reaches the row's target height.
			int[] root = solveQuadratic(history[outIndex][1][1], history[outIndex][0][1], shotTable[i][0]);
			if (root != null && root[resultIndex] >= 0)
			{
				advance(tmpPos, history[outIndex][1], history[outIndex][0], root[resultIndex]);
				aimTable[i][0] = tmpPos[0];
				aimTable[i][1] = tmpPos[2];
			}
			else
			{
				// A missing root or a negative time marks the row unreachable.
				aimTable[i][0] = -118850;
				aimTable[i][1] = -118850;
			}
		}
	}

	/**
	 * Kinematics with one time unit equal to 50 ticks: out = pos + v*t/50 + a*(t/50)^2/2, which
	 * gives the t*t/5000 term.
	 */
	private void advance(int[] out, int[] vel, int[] pos, int time)
	{
		int accY = accelerationY + gravity - GRAVITY_BASE;
		out[0] = pos[0] + vel[0] * time / 50;
		out[1] = pos[1] + vel[1] * time / 50 + accY * time * time / 5000;
		out[2] = pos[2] + vel[2] * time / 50;
	}

	/**
	 * Works out, by linear interpolation along the line to pos, the height the path must clear at
	 * Z 18300. It then bounds the flight time, in thousandths, over which the parabola stays above
	 * that height.
	 */
	private int solveIntercept(int[] range, int[] pos, int poolCoord)
	{
		long xdiff = pos[0] - posX;
		long ydiff = pos[1] - posY;
		long zdiff = pos[2] - posZ;
		// X where the straight line from the current position to pos meets Z 18300.
		int midX = (int) ((pos[2] * posX - posZ * pos[0]) / zdiff + xdiff * 18300L / zdiff);
		int cos1 = (int) GameCanvas.isqrt((long) posX * (long) posX + (long) posZ * (long) posZ, 12);
		// 334890000 is 18300 squared, so this is the distance from the origin to (midX, 18300).
		int cos2 = (int) GameCanvas.isqrt((long) (midX * midX + 334890000), 12);
		int tmp = (int) GameCanvas.isqrt((long) (pos[0] * pos[0] + pos[2] * pos[2]), 10);
		// Interpolates the target height by horizontal distance from the origin between pos and
		// the current position.
		int deltaY = pos[1] + (tmp - cos2) * (posY - pos[1]) / (tmp - cos1);
		// Quadratic form
		long c = Math.max(deltaY, poolCoord) - posY;
		long b = 18300 - posZ;
		// p1 and p2 must have opposite signs; otherwise -1 is returned with range left as it was.
		long p2 = c * zdiff - ydiff * b;
		long p1 = (accelerationY + gravity - GRAVITY_BASE) * zdiff * b * (b - zdiff);
		// No solution
		if (p2 <= 0 && p1 >= 0 || p2 >= 0 && p1 <= 0)
		{
			return -1;
		}
		// The bounding time; it becomes an upper bound when zdiff*p2 is negative, otherwise a
		// lower bound.
		int t = (int) GameCanvas.isqrt(p1 / (2L * p2), 12);
		range[0] = -1;
		range[1] = -1;
		if (zdiff * p2 < 0)
		{
			range[1] = (int) (1000L * Math.abs(zdiff) / t);
			range[0] = 0;
		}
		else
		{
			range[1] = Integer.MAX_VALUE;
			range[0] = (int) (1000L * Math.abs(zdiff) / t);
		}
		return 0;
	}
	
	private int timeToReach(int[] pos, int poolCoord)
	{
		// A peak below the current height cannot be reached upward, so -1 is returned.
		if (poolCoord < posY)
		{
			return -1;
		}
		// The return root is the larger one
		int vy = (int) GameCanvas.isqrt(2L * (posY - poolCoord) * (accelerationY + gravity - GRAVITY_BASE), 12);
		// Starts with the upward speed whose peak is poolCoord and takes the later root, the
		// descent to pos's height.
		int root[] = solveQuadratic(vy, posY, pos[1]);
		return root[1];
	}

	public final int aimAt(int[] out, int[] pos, int distanceScale)
	{
		// Twenty times the advance time unit gives thousandths, e.g. root 50 gives scale 1000.
		int scale = 20 * timeToReach(pos, distanceScale);
		
		// Discard this solution
		if (scale < 0)
		{
			return -1;
		}
		
		out[0] = (int) ((pos[0] - this.posX) * 1000l / scale);
		// Launch velocity from delta = v*T + a*T^2/2 with T = scale/1000, so v = delta*1000/scale
		// - a*scale/2000.
		out[1] = (int) ((pos[1] - this.posY) * 1000l / scale - (this.accelerationY + this.gravity - GRAVITY_BASE) * scale / 2000);
		out[2] = (int) ((pos[2] - this.posZ) * 1000l / scale);
		// Time in thousandths to reach Z 18300 at the chosen Z velocity, e.g. posZ 6300 and out[2]
		// 4000 give 3000.
		out[3] = Math.abs(((this.posZ - 18300) * 1000) / out[2]);
		return 0;
	}

	/**
	 * Like aimAt with a fixed peak of 6000, but only when that flight time lies inside the window
	 * solveIntercept returns for a clearance of 1250.
	 */
	public final int aimWithRange(int[] out, int sideMask, int[] pos, int maxSpeed)
	{
		int scaledTime = 20 * timeToReach(pos, 6000);
		if (scaledTime < 0)
		{
			return -1;
		}
		if (solveIntercept(solutionRange, pos, 1250) < 0)
		{
			return -1;
		}
		// min holds the window's upper end and max its lower end; the test rejects times outside
		// them.
		int min = solutionRange[1], max = solutionRange[0];
		if (scaledTime < max || scaledTime > min)
		{
			return -1;
		}
		
		out[0] = (int) ((pos[0] - posX) * 1000l / scaledTime);
		out[1] = (int) ((pos[1] - posY) * 1000l / scaledTime - (accelerationY + gravity - GRAVITY_BASE) * scaledTime / 2000);
		out[2] = (int) ((pos[2] - posZ) * 1000l / scaledTime);
		out[3] = Math.abs(((posZ - 18300) * 1000) / out[2]);
		return 0;
	}
	
	/**
	 * Picks the earliest flight time that both the launch speed allows and the clearance window
	 * permits, then returns the matching velocity in out.
	 */
	public final int solveAim(int[] out, int[] pos, int speed, int minY)
	{
		long deltaX = pos[0] - posX;
		long deltaY = pos[1] - posY;
		long deltaZ = pos[2] - posZ;
		if (deltaZ == 0)
		{
            throw new IllegalArgumentException("We need the move of z direction to hold a root");
        }

		if (solveSpeedRange(solutionRange, pos, speed) < 0)
		{
			return -1;
		}
		// Copied now because solveIntercept overwrites the same solutionRange array.
		int reachMax = solutionRange[1], reachMin = solutionRange[0];
		int interceptMax, interceptMin;
		if (solveIntercept(solutionRange, pos, minY) < 0)
		{
			// No intercept found, we keep forward
			interceptMax = Integer.MAX_VALUE;
			// Without a clearance window, every non-negative time qualifies.
			interceptMin = -1;
		}
		else
		{
			interceptMax = solutionRange[1];
			interceptMin = solutionRange[0];
		}
		// The two time windows must overlap; their later lower end is the chosen time.
		if (reachMin <= interceptMax && reachMax >= interceptMin)
		{
			int chosenScale = Math.max(reachMin, interceptMin);
			if (chosenScale != 0)
			{
				out[0] = (int) (deltaX * 1000l / chosenScale);
				out[1] = (int) (deltaY * 1000l / chosenScale - (accelerationY + gravity - GRAVITY_BASE) * chosenScale / 2000);
				out[2] = (int) (deltaZ * 1000l / chosenScale);
				out[3] = Math.abs(((posZ - 18300) * 1000) / out[2]);
				return 0;
			}
			return -1;
		}
		return -1;
	}
	
	/** Computes the flight time range for reaching pos with the given launch speed. */
	private int solveSpeedRange(int[] range, int[] pos, int speed)
	{
		// Fixed-speed launch: flight time squared, in advance units, is 5000*((v^2 + dy*a) plus or
		// minus the square root of the discriminant times -a) / a^2.
		long dx = pos[0] - posX;
		long dy = pos[1] - posY;
		long dz = pos[2] - posZ;
		long distSq = dx * dx + dy * dy + dz * dz;
		long v = speed;
		int accY = accelerationY + gravity - GRAVITY_BASE;
		// Equals ((v^2 + dy*a)^2 - a^2*dist^2)/a^2; a negative value is clamped to 0, so an
		// unreachable target gets the single time of the limiting arc.
		long discriminant = (dy + v * v / accY) * (dy + v * v / accY) - distSq;
		if (discriminant < 0L)
		{
			discriminant = 0L;
		}
		long mid = 5000L * (v * v + dy * accY) / (accY * accY);
		long half = -5000L * GameCanvas.isqrt(discriminant, 12) / accY;
		range[0] = -1;
		range[1] = -1;
		// A negative time squared means no real flight time, so -1 is returned.
		if (mid - half < 0L)
		{
			return -1;
		}
		else if (mid + half < 0L)
		{
			return -1;
		}
		// Square roots scaled by 20 convert advance units to thousandths; range[1] is the longer,
		// higher flight.
		range[1] = 20 * GameCanvas.isqrt(mid + half, 12);
		range[0] = 20 * GameCanvas.isqrt(mid - half, 12);
		return 0;
	}
	
	/** Sets the velocity that reaches target after the given time; returns -1 for a non-positive time. */
	public final int computeVelocity(int[] target, int distanceScale)
	{
		// Writes through the shared GameCanvas scratch buffers, so their earlier contents are
		// lost.
		int[] pos = GameCanvas.cellBufferB;
		pos[0] = posX;
		pos[1] = posY;
		pos[2] = posZ;
		
		int status = -1;
		int[] from = target;
		int[] to = pos;
		int[] result = GameCanvas.cellBufferA;
		int time = distanceScale;
		if (time <= 0)
		{
			status = -1;
		}
		else
		{
			result[0] = (from[0] - to[0]) * 1000 / time;
			// Same launch formula as aimAt, with time in thousandths.
			result[1] = (from[1] - to[1]) * 1000 / time - (this.accelerationY + this.gravity - GRAVITY_BASE) * time / 2000;
			result[2] = (from[2] - to[2]) * 1000 / time;
			status = 0;
		}
		int[] velChosen = result;
		
		// The velocity is taken from the buffer whatever the status.
		velocityX = velChosen[0];
		velocityY = velChosen[1];
		velocityZ = velChosen[2];
		return status;
	}

	/** Solves the time to reach height y from height c with vertical velocity b; returns the ordered roots. */
	private int[] solveQuadratic(int b, int c, int y)
	{
		// From c + b*t/50 + a*t^2/5000 = y, dividing by a/5000 gives t^2 + (100b/a)t + 5000(c-y)/a
		// = 0; the net pull must be nonzero because both lines divide by it.
		b = b * 100 / (accelerationY + gravity - GRAVITY_BASE);
		long discriminent = (long) b * b + 2L * (y - c) * 100L * 100L / (accelerationY + gravity - GRAVITY_BASE);
		if (discriminent < 0)
		{
			return null;
		}
		int sq = (int) GameCanvas.isqrt(discriminent, 12);
		// The two roots in advance units; the arithmetic shift halves and rounds toward negative
		// infinity.
		int root1 = (sq - b) >> 1, root2 = (-sq - b) >> 1;
		// Stores the smaller root in slot 0 and the larger in slot 1 of the shared array, which is
		// also the return value.
		solutionRange[0] = Math.min(Math.min(root1, root2), root1);
		solutionRange[1] = Math.max(Math.max(root1, root2), root1);
		return solutionRange;
	}
	
	/**
	 * Needs history.length above scanRange, since entries 1 through scanRange are written.
	 */
	private void simulateHistory(int[][][] history, int scanRange)
	{
		for (int i=1; i<scanRange + 1; i++)
		{
			// The later root is the time at which the previous flight comes back down to height 0.
			int[] root = solveQuadratic(history[i - 1][1][1], history[i - 1][0][1], 0);
			int hitTime = root[1];
			
			// Vy
            int accY = accelerationY + gravity - GRAVITY_BASE;
        	int[] to = this.tmpVel;
            int[] from = history[i - 1][1];
            int timeOffset = hitTime;
            to[0] = from[0];
            // Vertical speed at landing is v + a*t/50, the derivative of advance's formula.
            to[1] = from[1] + (accY * timeOffset / 50);
            to[2] = from[2];
            
            int[] to2 = this.tmpAcc;
            int[] from2 = tmpVel;
            int frictionX = BattleScreen.surfaceBase + this.frictionX;
        	int frictionY = BattleScreen.surfaceBounce + this.frictionY;
        	int frictionZ = BattleScreen.surfaceSpeed + this.frictionZ;
        	// Applies the same surface damping as a floor bounce in bounce, and zeroes small
        	// vertical speeds.
        	to2[0] = (from2[0] * (100 - frictionX) / 100);
        	to2[1] = (-from2[1] * (100 - frictionY) / 100);
        	if (from2[1] > 0 && from2[1] < 2000)
        	{
        		to2[1] = 0;
        	}
        	to2[2] = (from2[2] * (100 - frictionZ) / 100);
            
            history[i][1][0] = this.tmpAcc[0];
            history[i][1][1] = this.tmpAcc[1];
            history[i][1][2] = this.tmpAcc[2];
			
			// pos
			advance(tmpPos, history[i - 1][1], history[i - 1][0], hitTime);
			// The landing position starts the next flight.
			history[i][0][0] = tmpPos[0];
			history[i][0][1] = tmpPos[1];
			history[i][0][2] = tmpPos[2];
		}
	}

	/**
	 * Treats ballPos as a velocity and predicts where the object crosses Z 18300; predictedPos[2]
	 * is written even when -1 is returned.
	 */
	public final int predictPoint(int[] predictedPos, int[] ballPos)
	{
		predictedPos[2] = 18300;
		if (ballPos[2] == 0)
		{
			return -1;
		}
		// Time in hundredths, e.g. posZ 8300 and Z velocity 2000 give 100*10000/2000 = 500.
		int t = Math.abs(100 * (predictedPos[2] - posZ) / ballPos[2]);
        int a = accelerationY + gravity - GRAVITY_BASE;
        predictedPos[0] = posX + (ballPos[0] * t / 100);
        // Height uses a*(t/100)^2/2 = a*t*t/20000.
        predictedPos[1] = posY + (ballPos[1] * t / 100) + (a * t * t / 100 / 200);
		return 0;
	}

	/**
	 * Maps a Z value to an X by a straight line through aimTable rows 13 and 4, which share target
	 * height 0 and differ in bounce offset; those rows must have different Z values.
	 */
	public final int lookupAim(int angle)
	{
		return (int) (aimTable[aimTable.length-1][0] + ((long) angle - (long) aimTable[aimTable.length-1][1]) * (aimTable[4][0] - aimTable[aimTable.length-1][0]) / (aimTable[4][1] - aimTable[aimTable.length-1][1]));
	}
	
	/**
	 * Euclidean length computed in long, so squares of large int components do not overflow before
	 * the root.
	 */
	public static int magnitude(long x, long y, long z, int bits)
	{
		return GameCanvas.isqrt(x * x + y * y + z * z, bits);
	}
	
	/**
	 * z is kept in bonusY, and drawBonus compares it with posZ.
	 */
	public final void setBonus(int x, int z, int flashIndex)
	{
		bonusX = x;
		bonusY = z;
		bonusLevel = flashIndex;
	}
	
	public final void clearMark()
	{
		markX = -118850;
		markY = -118850;
	}
	
	/**
	 * Always draws the ground shadow below the object; the landing mark is drawn only on court
	 * type 0, with type 3 treated as 2.
	 */
	public final void drawMark()
	{
		int[] screenPos = GameCanvas.cellBufferA;
		BattleScreen.projectToScreen(screenPos, posX, 0, posZ);
		BattleScreen.iconSprite.setFadeAlpha(40);
		BattleScreen.iconSprite.drawFrameAt(GameCanvas.screenGraphics, 1, 0, screenPos[0], screenPos[1]);
		BattleScreen.iconSprite.setFadeAlpha(-1);
		
		int screenMode = BattleScreen.courtType;
		screenMode = screenMode == 3? 2: screenMode;
		if (markX != -118850 && screenMode == 0)
		{
			BattleScreen.projectToScreen(screenPos, markX, 0, markY);
			aimSprite.sequence.setBlendAlpha(75);
			// When advanceWith returns -1, the mark's place is kept as a ghost and the mark is
			// cleared.
			if (aimSprite.advanceWith(screenPos[0], screenPos[1]) == -1)
			{
				// Adding the camera offset stores a world position, so ghosts stay put as the
				// camera moves.
				int x = screenPos[0] + BattleScreen.cameraX;
				int y = screenPos[1] + BattleScreen.cameraY;
				ghostPositions[ghostIndex][0] = x;
				ghostPositions[ghostIndex][1] = y;
				ghostIndex++;
				if (ghostIndex >= 20)
				{
					ghostIndex = 0;
				}
				clearMark();
			}
			aimSprite.sequence.setBlendAlpha(-1);
		}
	}

	/** Clears the recorded ghost marks. */
	static void clearGhosts()
	{
		// Empties all 20 slots and restarts writing at slot 0.
		for (int i=0; i<20; i++)
		{
			ghostPositions[i][0] = 0;
			ghostPositions[i][1] = 0;
		}
		ghostIndex = 0;
	}

	/** Draws the recorded ghost marks. */
	static void drawGhosts()
	{
		int screenMode = BattleScreen.courtType;
		// Ghosts are drawn under the same court type rule as the landing mark.
		screenMode = screenMode == 3? 2: screenMode;
		if (screenMode != 0)
		{
			return;
		}
		
		for (int i=0; i<20; i++)
		{
			// All 20 slots are drawn, including any still at zero.
			int x = ghostPositions[i][0] - BattleScreen.cameraX;
			int y = ghostPositions[i][1] - BattleScreen.cameraY;
			BattleScreen.iconSprite.setFadeAlpha(50);
			BattleScreen.iconSprite.drawFrameDefault(GameCanvas.screenGraphics, 0x55, x, y, 0);
			BattleScreen.iconSprite.setFadeAlpha(-1);
		}
	}
	
	final void clearTrail()
	{
		// Only player-mode objects own a trail; other modes are left alone.
		if (mode == MODE_PROJECTILE_PLAYER && trail != null)
		{
			for (int i=0; i<trail.length; i++)
			{
				for (int j=0;j<trail[i].length;j++)
				{
					trail[i][j] = 0;
				}
			}
		}
	}

	/** Return 0 to indicate success. */
	public final int setPower(int shotY, int steps)
	{
		// With steps set, chooses the timeScale that makes the object reach shotY in that many
		// steps; with steps 0, jumps straight to that point at normal speed. It returns 0 in every
		// case.
		int shotTime = computeAngle(shotY);
		int timeScale = steps;
		if (steps != 0)
		{
			// For example, shotTime 3000 and 20 steps give timeScale 150, moving a Z velocity of
			// 1600 by 150 per step; a result of 100 becomes 99.
			if ((timeScale = shotTime / steps) == 100)
			{
				timeScale = 99;
			}
			setTimeScale(timeScale);
		}
		else
		{
			setTimeScale(100);
			// Time in 1/64 units to reach shotY in Z; the Y term uses a*(t/64)^2/2 = a*t*t >> 13.
			int t = ((shotY - posZ) << 6) / velocityZ;
			int accY = accelerationY + gravity - GRAVITY_BASE;
			setPosX(posX + (velocityX * t >> 6));
			// posZ is left unchanged, so the Z coordinate is not moved to shotY.
			setPosY(posY + (velocityY * t >> 6) + (accY * t * t >> 13));
		}
		return 0;
	}
	
	private int computeAngle(int shotY)
	{
		// Returns the number of steps times 100 needed at timeScale 100 to reach Z shotY, or 0 for
		// no Z motion.
		if (velocityZ == 0)
		{
			return 0;
		}
		if (mode != MODE_PROJECTILE_PLAYER && mode != MODE_PROJECTILE_ENEMY)
		{
			// Each step moves velocity/16, so the count is delta*16/v, times 100, which gives
			// delta*1600/v.
			return ((shotY - posZ) * 100 << 4) / velocityZ;
		}

		int[][][] history = this.history;
		history[0][0][0] = posX;
		history[0][0][1] = posY;
		history[0][0][2] = posZ;
		history[0][1][0] = velocityX;
		history[0][1][1] = velocityY;
		history[0][1][2] = velocityZ;
		// Two simulated bounces give the landing states the test below uses.
		simulateHistory(history, 2);
		// Uses the straight formula when shotY comes before the first landing or after the second,
		// going by the sign of velocityZ.
		if ((history[1][0][2] - shotY & 0x800000) == (velocityZ & 0x800000)	|| (shotY - history[2][0][2] & 0x800000) == (velocityZ & 0x800000) )
		{
			return ((shotY - posZ) * 100 << 4) / velocityZ;
		}
		
		// Between the landings, adds the time to the first landing to the time after it at the
		// post-bounce Z velocity, then subtracts 52.
		int shotTime = ((history[1][0][2] - posZ) * 100 << 4) / history[0][1][2] + ((shotY - history[1][0][2]) * 100 << 4) / history[1][1][2];
		return shotTime - 52;
	}

	/** Rounds the result of computeAngle to whole units. */
    public final int angleFromY(int shotY)
    {
		// Rounds to the nearest 100, e.g. 1549 gives 15 and 1550 gives 16.
		int shotTime = computeAngle(shotY);
		return (shotTime + RATIO_BASE / 2) / RATIO_BASE;
	}

}
