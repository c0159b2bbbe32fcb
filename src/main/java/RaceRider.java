/**
 * Controls one rider on the plane. It turns direction commands into walking animation frames and
 * velocities, notices when the shared projectile BattleScreen.ball comes within reach, plays a
 * prepare-and-swing sequence, and on contact computes the projectile's new launch toward a chosen
 * target. Progress is held in the state, subState, betType and tactic fields; most transitions
 * happen in animate(), which setScreenPos() calls, and in the per-frame runSimulation(), which
 * acts only in state 6. The computer-controlled rider (mode 1) also steers itself in step(): it
 * times the serve stages, picks tactics by weighted rolls from playbackData, and picks movement
 * targets that moveToward() turns into placeBet() directions. The static tables are shared by
 * every rider and are indexed by a skill value minus one, which upgrade() keeps in 1..5; the
 * static trail ring and walking flag are shared as well.
 */
public final class RaceRider extends Projectile implements Strategy {

	public static byte[] dataA = null;
	/**
	 * Percent for each curIdx that places a serve's speed between lowerBounds and upperBounds for
	 * the skillC row in runSimulation(Projectile).
	 */
	public static byte[] rankBytes;
	public static int[] upperBounds;
	public static short[] lowerBounds;
	public static short[] scaleTable;
	public static byte[] scaleC;
	/**
	 * maxOdds/minSpeed, maxSpeed/weights and maxSpeed4/weights4 are the upper and lower speed
	 * pairs that runSimulation(Projectile) ramps between by waitCount at attack levels 1 and 2.
	 */
	public static int[] maxOdds;
	public static short[] maxSpeed;
	public static short[] maxSpeed4;
	public static int[] minSpeed;
	public static short[] weights;
	public static short[] weights4;

	/**
	 * Per-skillE speed bases for attack levels 3 to 5, each multiplied by a weights percent;
	 * dataE, dataG and dataI serve lastKind 4.
	 */
	public static byte[] dataD;
	public static byte[] dataE;
	public static byte[] dataF;
	public static byte[] dataG;
	public static byte[] dataH;
	public static byte[] dataI;

	/**
	 * Indexed by skillA - 1, these size the target grid in timeToReach: the base X span, the base
	 * depth and the span growth per idx.
	 */
	public static short[] lowsA;
	public static short[] heightsA;
	public static short[] stepsA;
	/**
	 * One row per skillA and one column per lock timing; each entry is the percent applyBoost adds
	 * to a speed.
	 */
	public static byte[][] levelTable;
	/**
	 * Per-skillD walking speeds: aimX, aimY and aimZ for straight moves, rangeA and rangeB for
	 * diagonals; computeOdds, placeBet and moveToward read them.
	 */
	public static short[] aimX;
	public static short[] aimY;
	public static short[] aimZ;
	public static short[] rangeA;
	public static short[] rangeB;

	/**
	 * Delay rows for swing animations, chosen by how many frames remain before the projectile
	 * arrives.
	 */
	public static byte[][] trackA;
	public static byte[][] trackB;
	/**
	 * Scratch row for a stretched delay row in runSimulation(); being static it is shared by all
	 * riders, and it holds 5 bytes.
	 */
	private static byte[] buf = new byte[5];
	public static byte[][] trackC;

	/**
	 * Indexed by the j that evaluateMatch finds, which can equal aimTable.length, so it needs one
	 * entry more than aimTable.
	 */
	public static byte[] zoneCodes;

	/**
	 * Delay rows for turning animations, indexed by court row, chart row 0..3 and skillD.
	 */
	public static byte[][][][] payouts;
	/**
	 * Per-row, per-skillD frame thresholds that placeBet compares with the time since a walk
	 * began.
	 */
	public static short[][] chart;
	/**
	 * Percent scaling of walking speed by court row and skillD: oddsB for the starting phase,
	 * oddsA for turning.
	 */
	public static byte[][] oddsA;
	public static byte[][] oddsB;
	/**
	 * Single-bit masks tested against GameCanvas.keysPressed in checkStart; the index is
	 * tacticIndex, 0 or 5, so it must stay within 0..9.
	 */
	static int[] powers = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	/**
	 * One row per direction 1..8 and one column per betType 1..3; each entry is the walking
	 * animation index computeOdds returns in out[0].
	 */
	private static final byte[][] rayTable = { { 11, 16, 3 }, { 12, 15, 4 }, { 10, 14, 2 }, { 9, 13, 1 }, { 10, 15, 6 }, { 9, 13, 7 }, { 9, 15, 5 }, { 10, 14, 8 }, };
	/**
	 * Set in step() when the computer decides to hold off choosing a tactic for the current
	 * attack; beginRound clears it.
	 */
	private boolean searching;
	/**
	 * Movement target for step(); 0 on an axis means no target there, and 0 on both means stand.
	 */
	private long moveTargetX;
	private long moveTargetZ;
	/**
	 * Home spot in doubles, taken from setCourse/setDistance or the last reached target; wander
	 * points are picked around it.
	 */
	private long posTargetX;
	private long posDestZ;
	/**
	 * Pending wander point in doubles; 0 when none.
	 */
	private long posSavedX;
	private long posSavedZ;
	/**
	 * Frames left before a new wander point is picked; 0 starts a new countdown.
	 */
	private int wanderDelay;
	/**
	 * While true computeOdds slows walking to 40% and uses frames 21 or 22. step() sets it only
	 * around the moveToward call for a wander point; being static, every rider sees it during that
	 * call.
	 */
	private static boolean flag;

	/**
	 * Wall-clock millis when the computer last became idle; compared with idleLimits and
	 * rushDelays.
	 */
	private long stateStartTime;

	/**
	 * 0 lets step() chase lastValue; set to 1 after an X bound is hit, a target is reached or the
	 * path midpoint was used.
	 */
	private int timeR2;

	/**
	 * Frame stamp and wait length in frames for the computer's timed serve stages.
	 */
	private int timeR;

	private int delayR;

	/**
	 * Bias for the computer's serve cell roll: 0 even, 3 or 4 skewed; set in startRace.
	 */
	private int tacticLevel = 0;

	int baseIndex;
	int pickIdx;
	int pickSub;

	private int seed;

	private static int race_b = -25000;

	int luckChance;

	/**
	 * Current state number; setMode applies side effects only on a change.
	 */
	int state;

	/**
	 * Current walking direction 0..8 as given to placeBet; 0 is standing.
	 */
	public int stateAux;

	/**
	 * Walking phase: 1 starting, 2 turning, 3 steady or standing; it picks the rayTable column.
	 */
	private int betType;

	public Animation animator;

	private Animation sprite;

	public Animation marker;

	public int[] markerPos;
	public boolean homeSide;
	public boolean leftStart;

	private int startTick;
	private int endTick;

	/**
	 * 0 no attack, 1 preparing, 2 swinging.
	 */
	int subState;
	/**
	 * X that lookupAim reports at the rider's Z; 0 means none and blocks the chase in step().
	 */
	int lastValue;
	private int approachZ;
	/**
	 * Frame the lock took hold, 0 for none; lockStart is the contact frame, and their difference
	 * grades timing.
	 */
	int lockTick;
	int lockStart;
	private int attackLevel;
	int lastKind;
	int prevKind;
	int prevSub;
	int queued;
	int prevPos;
	boolean favorite;

	private int adjust;

	private boolean facing;

	/**
	 * Contact happens when the animation's next frame is sweepLen + 1.
	 */
	private int sweepLen;

	/**
	 * -1 none, 0 the special choice, 1..9 a cell of the timeToReach grid.
	 */
	int tacticIndex;

	private int lastTactic;

	int prevTactic;

	int prevAt;
	int maxIdx;

	int curIdx;

	int startIdx;
	/**
	 * -1 while not counting; otherwise frames spent swinging without a lock, which also ramps
	 * attack speed.
	 */
	int waitCount;

	/**
	 * Scratch for computeOdds results, evaluateMatch output and aim targets; each use overwrites
	 * the previous contents.
	 */
	private int[] bufA = new int[8];
	private int[] bufB = new int[8];
	private int[] bufferC = new int[8];
	int[] spareBuf = new int[8];
	private int[][] aimPoints = new int[2][2];
	private int[][] aimRects = new int[2][4];

	/**
	 * Icon frame drawn at contact: 3..8 by side, facing and kind, 9..14 after the +6 for good
	 * timing; -1 none.
	 */
	private int soundId;

	protected int skillB;

	protected int skillC;

	protected int skillD;

	protected int skillE;

	protected int skillA;

	protected boolean innerFlag;

	/**
	 * -1 when no action waits; queuedAt and queuedDelay schedule it in frames.
	 */
	private int queuedAction;
	private int queuedAt;
	private int queuedDelay;
	public boolean waiting;
	private int scanCount;
	boolean endFlag = false;
	int tmpIdx = 0;
	private static boolean lastWon;
	boolean hasSpecial;
	boolean sideFlag;
	boolean wildcard;
	boolean lastRow;

	/**
	 * Five levels 0..4, allocated only for mode 1; they index playbackData columns, rushDelays and
	 * chaseRange.
	 */
	private int[] levels;

	/**
	 * Millis the computer stands before repositioning, indexed by levels[4].
	 */
	private static int[] rushDelays = { 300, 300, 300, 300, 0 };

	/**
	 * How far short of its goal X the computer stops, indexed by levels[4]; 0 sends it all the
	 * way.
	 */
	private static int[] chaseRange = { 3000, 2000, 1000, 0, 0 };

	/**
	 * Idle millis before the computer chases, indexed by GameCanvas.seatCounts[1].
	 */
	private static int[] idleLimits = { 500, 400, 300 };

	/**
	 * Frames removed from the computer's swing window, indexed by GameCanvas.seatCounts[1].
	 */
	private static int[] lossAdjust = { 3, 2, 0 };
	/**
	 * [row][option][level] percentage weights read by pickWeighted.
	 */
	public static byte[][][] playbackData;

	/**
	 * Computer's weighted choice to aim away from the opponent; it also allows the move to a fixed
	 * spot after a shot.
	 */
	private boolean busy;
	/**
	 * Frame a walk started, set 3 frames back; turns compare the time since it with chart.
	 */
	private int shotStart = 0;

	/**
	 * Set during a turn after a sideways direction; when the turn ends animate records a trail
	 * point and clears it.
	 */
	private boolean pendingSwap;

	/**
	 * Previous nonzero direction, kept when stateAux changes.
	 */
	private int lastAction;

	static Animation homeRightFx;
	static Animation homeLeftFx;
	static Animation awayLeftFx;
	static Animation awayRightFx;
	/**
	 * Ring of 10 {screen X, screen Y, X speed} entries drawn by drawTrails; a zero speed marks an
	 * empty slot.
	 */
	private static int trailIndex;
	private static int[][] trailPoints = new int[10][3];

	/**
	 * Only a non-demo rider becomes mode 1 and gets a levels array; the readers of levels shown
	 * here run on mode 1 paths.
	 */
	public RaceRider(BattleScreen g, boolean demo, boolean side, int seed) {
		super(g, 4000, 1000, 48, 0);
		if (!demo) {
			this.mode = 1;
			levels = new int[5];
		}
		this.pickIdx = -1;
		this.pickSub = -1;
		this.seed = seed;
		this.homeSide = side;
		// animator must exist before initState, because its forced placeBet sets an animation
		// frame.
		this.animator = new Animation(null, 0, 0);
		initState();
	}

	final String displayName() {
		return GameCanvas.getLabel(baseIndex, pickIdx, pickSub);
	}

	/**
	 * Any rider with a pick reports 17; otherwise baseIndex.
	 */
	final int getIndex() {
		if (pickIdx == -1)
			return 0 + baseIndex;
		else
			return 17;
	}

	private void clearQueued() {
		queuedAction = -1;
		queuedAt = 0;
		queuedDelay = 0;
	}

	/**
	 * setMode(7) comes first because placeBet acts only in states 6, 5, 7, 1 and 9; resetBet then
	 * lets the forced neutral bet set the standing frame with zero speed.
	 */
	public final void initState() {
		clearQueued();
		this.leftStart = true;
		setMode(7);
		resetBet();
		placeBet(0, true);
		clearState();
	}

	/**
	 * Fills out with {animation index, X velocity, Z velocity} for direction n (0 standing, 1..8
	 * moves), using the skillD row of the speed tables and rayTable's betType column, so betType
	 * must be 1..3 and skillD 1..5.
	 */
	private void computeOdds(int[] out, int n) {
		int i = skillD - 1;
		int x = 0;
		int z = 0;
		out[0] = 0;
		if (n == 0) {
			out[0] = 0;
			// Standing shows frame 20 only in BattleScreen states up to 2 or once a point has
			// ended, and not while GameCanvas reports state 44.
			if ((BattleScreen.state <= 2 || BattleScreen.pointEndFlags != 0) && GameCanvas.currentState() != 44)
				out[0] = 20;
		} else if (n == 1)
			z = GameCanvas.identity(-aimY[i]);
		else if (n == 3)
			x = GameCanvas.identity(aimX[i]);
		else if (n == 2)
			z = GameCanvas.identity(aimZ[i]);
		else if (n == 4)
			x = GameCanvas.identity(-aimX[i]);
		else if (n == 7) {
			x = GameCanvas.identity(-rangeA[i]);
			z = GameCanvas.identity(-rangeA[i]);
		} else if (n == 5) {
			x = GameCanvas.identity(rangeA[i]);
			z = GameCanvas.identity(-rangeA[i]);
		} else if (n == 6) {
			x = GameCanvas.identity(-rangeB[i]);
			z = GameCanvas.identity(rangeB[i]);
		} else if (n == 8) {
			x = GameCanvas.identity(rangeB[i]);
			z = GameCanvas.identity(rangeB[i]);
		}

		// rayTable has rows only for directions 1..8, so n = 0 keeps the frame chosen above.
		if (n != 0)
			out[0] = rayTable[n - 1][betType - 1];

		// Speeds are computed for the home side and negated for the other, so direction numbers
		// mirror between sides.
		if (!homeSide) {
			x = -x;
			z = -z;
		}
		// Starting and turning phases scale speed by a court-specific percent, with courtType 3
		// sharing row 2: x = 2000 and an entry of 50 give 1000.
		if (betType == 1) {
			x = oddsB[BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType][skillD - 1] * x / 100;
			z = oddsB[BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType][skillD - 1] * z / 100;
		} else if (betType == 2) {
			x = oddsA[BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType][skillD - 1] * x / 100;
			z = oddsA[BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType][skillD - 1] * z / 100;
		}
		out[1] = x;
		out[2] = z;

		// (v << 2) / 10 is 40%: 2500 becomes 1000.
		if (flag) {
			out[0] = n == 4 ? 22 : 21;
			out[1] = (out[1] << 2) / 10;
			out[2] = (out[2] << 2) / 10;
		}
	}

	/**
	 * Sets direction n (0..8) with its walking frame and velocity. It acts only with no attack
	 * running, in states 6, 5, 7, 1 or 9, and only when n differs from stateAux unless force is
	 * set; a repeated unforced n does nothing.
	 */
	public final void placeBet(int n, boolean force) {
		if (subState == 0 && (state == 6 || state == 5 || state == 7 || state == 1 || state == 9)
				&& (stateAux != n || force)) {
			// remain goes to animator.setFrame as its third argument: -1 for start and turn
			// frames, 0 otherwise.
			int remain = 0;
			int prevBet;
			if (state != 1 && state != 9) {
				// A forced call returns to the steady phase, as after resetBet.
				if (force) {
					this.betType = 3;
					computeOdds(bufA, n);
				} else if (stateAux == 0 && this.betType != 2) {
					this.betType = 1;
					shotStart = BattleScreen.animFrame - 3;
					computeOdds(bufA, n);
					remain = -1;
				} else {
					int oldBet = this.betType;
					// 3: turning against the current direction, 1: sideways change, 2: otherwise
					int nextBet = 2;
					if (stateAux == 1) {
						if (n == 7 || n == 5)
							nextBet = 3;
						else if (n == 4 || n == 3)
							nextBet = 1;
					} else if (stateAux == 2) {
						if (n == 6 || n == 8)
							nextBet = 3;
						else if (n == 4 || n == 3)
							nextBet = 1;
					} else if (stateAux == 4) {
						if (n == 7 || n == 6)
							nextBet = 3;
						else if (n == 1 || n == 2)
							nextBet = 1;
					} else if (stateAux == 3) {
						if (n == 5 || n == 8)
							nextBet = 3;
						else if (n == 1 || n == 2)
							nextBet = 1;
					} else if (stateAux == 7) {
						if (n == 1 || n == 4)
							nextBet = 3;
						else if (n == 5 || n == 6)
							nextBet = 1;
					} else if (stateAux == 5) {
						if (n == 1 || n == 3)
							nextBet = 3;
						else if (n == 7 || n == 8)
							nextBet = 1;
					} else if (stateAux == 6) {
						if (n == 2 || n == 4)
							nextBet = 3;
						else if (n == 7 || n == 8)
							nextBet = 1;
					} else if (stateAux == 8) {
						if (n == 2 || n == 3)
							nextBet = 3;
						else if (n == 5 || n == 6)
							nextBet = 1;
					}
					int chosen = nextBet;
					// While a swap is pending the phase is forced to turning, and a rider already
					// turning keeps its frame and speed.
					if (pendingSwap) {
						chosen = 2;
						if (oldBet == 2)
							return;
					}
					this.betType = chosen;
					// A turn plays the old direction's frame and speed, because stateAux still
					// holds the previous direction here.
					if (this.betType == 2) {
						int t = BattleScreen.animFrame - shotStart;
						remain = -1;
						computeOdds(bufA, stateAux);

						// j is the first chart row whose skillD column reaches t, the frames since
						// the walk began, or 0 if none does: t = 6 against a column of 4, 8, ...
						// gives j = 1.
						int j = 0;
						for (int i = 0; i < chart.length; i++) {
							if (t <= chart[i][skillD - 1]) {
								j = i;
								break;
							}
						}
						// Rows 0..3 pick a payouts delay row; a turn caught in row 0 becomes a
						// fresh start in the new direction instead.
						if (j == 0 || j == 1 || j == 2 || j == 3) {
							animator.delays = payouts[BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType][j][skillD - 1];
							if (j == 0) {
								this.betType = 1;
								computeOdds(bufA, n);
							}
						}
					} else {
						if (this.betType == 1)
							remain = -1;
						computeOdds(bufA, n);
					}
				}
				// bufA holds {frame, X velocity, Z velocity} from the last computeOdds call.
				prevBet = bufA[0];
				velocityX = bufA[1];
				velocityZ = bufA[2];
			} else if (state == 1) {
				switch (n) {
				case 3:
					prevBet = 18;
					if (this.homeSide)
						velocityX = 2500;
					else
						velocityX = -2500;
					velocityZ = 0;
					break;
				case 4:
					prevBet = 19;
					if (this.homeSide)
						velocityX = -2500;
					else
						velocityX = 2500;
					velocityZ = 0;
					break;
				default:
					prevBet = 17;
					velocityX = 0;
					velocityZ = 0;
					break;
				}
			} else {
				// The remaining state, 9, moves at half the skillD speeds with frames 20..24 and
				// no phase scaling.
				int angle = 20;
				int x = 0;
				int z = 0;
				int i = this.skillD - 1;
				switch (n) {
				case 0:
					angle = 20;
					break;
				case 1:
					angle = 23;
					z = -aimY[i];
					break;
				case 2:
					angle = 24;
					z = aimZ[i];
					break;
				case 3:
					angle = 21;
					x = aimX[i];
					break;
				case 4:
					angle = 22;
					x = -aimX[i];
					break;
				case 5:
					angle = 23;
					x = rangeA[i];
					z = -rangeA[i];
					break;
				case 6:
					angle = 24;
					x = -rangeB[i];
					z = rangeB[i];
					break;
				case 7:
					angle = 23;
					x = -(rangeA[i]);
					z = -(rangeA[i]);
					break;
				case 8:
					angle = 24;
					x = rangeB[i];
					z = rangeB[i];
					break;
				default:
					break;
				}
				x = x * 50 / 100;
				z = z * 50 / 100;

				if (!homeSide) {
					x = -x;
					z = -z;
				}
				velocityX = x;
				velocityZ = z;

				prevBet = angle;
			}
			// lastAction keeps the previous nonzero direction for the swap check in animate.
			animator.setFrame(BattleScreen.spriteFor(this.homeSide, 0), prevBet, remain);
			if (stateAux != 0)
				lastAction = stateAux;
			stateAux = n;
		}
	}

	/**
	 * Side effects happen only on a real change: 5 and 8 stop the rider, 6 makes it stand with the
	 * neutral frame.
	 */
	public final void setMode(int newState) {
		if (state != newState) {
			state = newState;
			switch (newState) {
			case 5:
			case 8:
				resetBet();
				break;
			case 6:
				placeBet(0, true);
				break;
			}
		}
	}

	/**
	 * A prepare (subState 0 or 1) is cancelled but a swing (2) is kept; the action then goes
	 * through reserveSlot, and the computer drops its targets and stands.
	 */
	public final void onTick(int i, int j) {
		if (subState == 1 || subState == 0) {
			clearState();
		}
		reserveSlot(i, j);
		if (mode == 1) {
			resetTimers(true);
			placeBet(0, false);
		}
	}

	/**
	 * Copies five skill bytes in order; they are later used as skill - 1 indexes, so the data
	 * should hold 1..5.
	 */
	public final void loadStats(byte[] data) {

		skillA = data[0];

		skillB = data[1];

		skillC = data[2];

		skillD = data[3];

		skillE = data[4];
	}

	/**
	 * Raises each skill by one within 1..5 (5 stays 5, 0 becomes 1). For the computer each of the
	 * five levels also rises by one, capped at 4, when a roll in 20..100 falls below luckChance.
	 */
	public final void upgrade(int id) {

		skillA = Math.min(5, Math.max(1, skillA + 1));

		skillB = Math.min(5, Math.max(1, skillB + 1));

		skillC = Math.min(5, Math.max(1, skillC + 1));

		skillD = Math.min(5, Math.max(1, skillD + 1));

		skillE = Math.min(5, Math.max(1, skillE + 1));

		if (mode != 1)
			return;
		for (int i = 0; i < 5; ++i) {
			if (GameCanvas.randomInRange(20, 100) < luckChance) {
				levels[i] = Math.min(4, Math.max(0, levels[i] + 1));
			}
		}
		innerFlag = true;
	}

	/**
	 * stateAux 0 and betType 3 make the next unforced placeBet with a direction start a new walk.
	 */
	public final void resetBet() {
		velocityX = 0;
		velocityY = 0;
		velocityZ = 0;
		betType = 3;
		stateAux = 0;
	}

	/**
	 * Sets velocityX so posX reaches target in interval milliseconds: 10000 from 9000 in 500 ms
	 * gives 2000. Callers turn frame counts into milliseconds by * 1000 / 16; a non-positive
	 * interval stores target itself as the velocity.
	 */
	private void setSpeedTo(int target, int interval) {
		if (interval > 0)
			velocityX = (target - posX) * 1000 / interval;
		else
			velocityX = target;
	}

	/**
	 * Picks the swing animation index from lastKind and facing; lastTactic >= 1 selects the upper
	 * table, used by triggerSmash. Kinds outside 2..6 give -1, which runSimulation() treats as no
	 * swing.
	 */
	private int selectRaceCode() {
		int i = -1;
		if (lastTactic >= 1) {
			switch (lastKind) {
			case 2:
				if (facing)
					i = 12;
				else
					i = 13;
				break;
			case 3:
				if (facing)
					i = 12;
				else
					i = 13;
				break;
			case 4:
			case 5:
				if (facing)
					i = 20;
				else
					i = 21;
				break;
			case 6:
				if (facing)
					i = 20;
				else
					i = 21;
				break;
			}
		} else {
			switch (lastKind) {
			case 2:
				if (facing)
					i = 16;
				else
					i = 17;
				break;
			case 3:
				if (facing)
					i = 16;
				else
					i = 17;
				break;
			case 4:
			case 5:
				if (facing) {
					i = 4;
				} else {
					i = 5;
				}
				// In the lower table a matching side (matchesDirection) switches to codes 24 or
				// 25.
				if (matchesDirection())
					i = 24;
				break;
			case 6:
				if (facing) {
					i = 10;
				} else {
					i = 11;
				}
				if (matchesDirection()) {
					i = 25;
				}
				break;
			}
		}
		return i;
	}

	/**
	 * True only for a rider with hasSpecial whose sideFlag equals the current facing.
	 */
	private boolean matchesDirection() {
		if (!hasSpecial) {
			return false;
		}
		return sideFlag == facing;
	}

	// Fills out with {distance level, zone code, near/far, ahead/behind} when the ball can be attacked
	public final boolean evaluateMatch(int[] out) {
		// Only a rider in state 6 with no attack running is evaluated.
		if (state != 6 || subState != 0)
			return false;

		boolean ok = false;
		int[][] a = BattleScreen.ball.aimTable;
		int j;
		// j stops at the first aimTable entry with Z above -118850 that the rider has not reached
		// (home: entry greater than posZ, away: smaller), or at a.length when none remains.
		if (homeSide) {
			for (j = 0; j < a.length && (a[j][1] <= -118850 || posZ >= a[j][1]); ++j) {
			}
		} else {
			for (j = 0; j < a.length && (a[j][1] <= -118850 || posZ <= a[j][1]); ++j) {
			}
		}
		// lastValue is the X that lookupAim reports at the rider's Z; the swing and step() reuse
		// it.
		lastValue = BattleScreen.ball.lookupAim(posZ);
		byte tacticCode = zoneCodes[j];
		// flag1 marks j <= 4; flag2 marks lastValue at or beyond posX, inverted for the away side.
		int flag1 = j <= 4 ? 1 : 0;
		int flag2 = lastValue >= posX ? 1 : 0;
		if (!homeSide) {
			flag2 = flag2 == 0 ? 1 : 0;
		}
		int distance = Math.abs(posX - lastValue);
		int rival;
		// With every entry passed, a rider within 500 in X and 3200 in Z of the last bounce entry
		// gets code 7.
		if (j == a.length && distance <= 500 && (rival = BattleScreen.lastBounceIndex()) > 0
				&& Math.abs(posZ - BattleScreen.ball.aimTable[rival][1]) <= 3200)
			tacticCode = 7;

		if (tacticCode != 0) {
			int lev;
			// Distance bands give the level, over 3375 being out of reach (0): a gap of 2000 falls
			// in 1800..2500 and gives 4, and 700 gives 1.
			if (distance > 3375)
				lev = 0;
			else if (distance > 3000)
				lev = 6;
			else if (distance > 2500)
				lev = 5;
			else if (distance > 1800)
				lev = 4;
			else if (distance > 1200)
				lev = 3;
			else if (distance > 750)
				lev = 2;
			else
				lev = 1;

			if (lev != 0) {
				ok = true;

				out[0] = lev;
				out[1] = tacticCode;
				out[2] = flag1 != 0 ? 1 : -1;
				out[3] = flag2 != 0 ? 1 : -1;
			}
		}
		return ok;
	}

	/**
	 * Per frame in state 6: with no attack it classifies the approach and starts a prepare
	 * (subState 1) or a direct swing (2); during prepare it waits until the projectile is close
	 * enough to choose a timed delay row; during a swing it counts frames and polls the lock.
	 */
	public final void runSimulation() {
		if (state != 6) {
			return;
		}

		int savedSub = subState;

		if (subState == 0) {
			if (evaluateMatch(bufA)) {
				// favorite follows evaluateMatch's flag1 (j <= 4).
				this.favorite = bufA[2] == 1;
				int kindCode = bufA[1];
				int level = bufA[0];
				boolean ahead = bufA[3] == 1;
				int atkSeq = -1;
				int prepDelay = 0;
				int prepSeq = -1;
				int target = 0;
				int rivalZ = 0;
				boolean forward = false;
				approachZ = 0;
				// forward is set when the ahead flag agrees with the side; it decides whether 750
				// or 1400 is subtracted from or added to lastValue.
				if (homeSide && ahead || !homeSide && !ahead) {
					forward = true;
				}
				// Code 7 swings at once toward lastValue in X and the last bounce Z.
				if (kindCode == 7) {
					atkSeq = 32;
					target = lastValue;
					rivalZ = BattleScreen.ball.aimTable[BattleScreen.lastBounceIndex()][1];
				} else if (kindCode == 1) {
					// Kind 1 prepares at level 1 with an 800 ms lead; at level 2 it swings only
					// when forward matches sideFlag and favorite is set.
					if (level == 1) {
						prepDelay = 800;
						atkSeq = 18;
						// approachZ holds an X target: it is later given to setSpeedTo, which
						// moves along X.
						approachZ = lastValue;
						prepSeq = -2;
					} else if (level == 2 && forward == sideFlag && favorite) {
						atkSeq = 31;
						target = lastValue + 200;
					}
				} else {
					switch (level) {
					case 1:
					case 2:
						// Levels 1 and 2 prepare first with a 600 ms lead and approach 750 in X
						// from lastValue.
						prepSeq = -2;
						if (kindCode != 3 && kindCode != 2) {
							if (ahead) {
								atkSeq = 2;
							} else {
								atkSeq = 3;
							}
						} else if (ahead) {
							atkSeq = 14;
						} else {
							atkSeq = 15;
						}
						prepDelay = 600;
						if (forward) {
							approachZ = lastValue - 750;
							break;
						}
						approachZ = lastValue + 750;
						break;
					case 3:
						if (kindCode == 3) {
							if (ahead) {
								// courtType 3 folds onto 2; only courtType 0 uses codes 6 and 7,
								// the others 26 and 27.
								atkSeq = (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 ? 6 : 26;
							} else {
								atkSeq = (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 ? 7 : 27;
							}
						} else if (kindCode != 5 && kindCode != 4) {
							if (kindCode == 2) {
								if (ahead) {
									atkSeq = 10;
								} else {
									atkSeq = 11;
								}
							} else if (kindCode == 6) {
								if (ahead) {
									atkSeq = 10;
								} else {
									atkSeq = 11;
								}
								if (matchesDirection()) {
									atkSeq = 25;
								}
							}
						} else if (ahead) {
							atkSeq = (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 ? 6 : 26;
						} else {
							atkSeq = (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 ? 7 : 27;
						}
						if (forward) {
							target = lastValue - 1400;
							break;
						}
						target = lastValue + 1400;
						break;
					case 4:
						if (kindCode == 3) {
							if (ahead) {
								atkSeq = 8;
							} else {
								atkSeq = 9;
							}
						} else if (kindCode == 5 || kindCode == 4) {
							if (ahead) {
								atkSeq = 8;
							} else {
								atkSeq = 9;
							}
						}
						if (forward) {
							target = lastValue - 1400;
							break;
						}
						target = lastValue + 1400;
						break;
					case 5:
					case 6:
						if (ahead) {
							atkSeq = (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 ? 6 : 26;
						} else {
							atkSeq = (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 ? 7 : 27;
						}
						if (forward) {
							target = lastValue - 1400;
							break;
						}
						target = lastValue + 1400;
						break;
					default:
						break;
					}
				}

				// No swing code and no prepare lead means nothing fits this approach.
				if (atkSeq == -1 && prepDelay == 0) {
					clearState();
				} else {
					this.lastKind = kindCode;
					this.attackLevel = level;
					this.facing = ahead;
					int frames = 0;
					if (prepDelay != 0) {
						int eta;
						// eta is in milliseconds from the Z gap and speed. A negative value means
						// the projectile is moving away, so no prep starts; a zero velocityZ would
						// throw.
						if ((eta = (posZ - BattleScreen.ball.posZ) * 1000
								/ BattleScreen.ball.velocityZ) >= 0) {
							// A mode 0 rider enters prepare on a direction key or when the lead is
							// reached, but only while the projectile's posZ is above 19900 or
							// markY below 21500; the pressed key also becomes the tactic.
							if (mode == 0) {
								int slot;
								if (((slot = BattleScreen.readDirectionKey()) != -1 || eta <= prepDelay)
										&& (BattleScreen.ball.posZ > 19900 || BattleScreen.ball.markY < 21500)) {
									subState = 1;
									if (slot != -1) {
										setTactic(slot);
									}
									if (BattleScreen.ball.markX != -118850) {
										BattleScreen.ball.bonusLevel = 3;
									}
								}
							} else if (eta <= prepDelay) {
								// The computer enters prepare purely when eta is within the lead.
								subState = 1;
							}
						}
					} else {
						// Direct swings wait until the projectile is 1..5 frames from the reach Z;
						// code 7 measures 100 past the bounce Z, toward lower Z for home riders.
						int reachZ = posZ;
						if (kindCode == 7) {
							reachZ = rivalZ + 100 * (homeSide ? -1 : 1);
						}
						if ((frames = BattleScreen.ball.angleFromY(reachZ)) > 0 && frames <= 5) {
							subState = 2;
							queued = atkSeq;
						}
					}
					if (subState != 0) {
						// A new attack contacts on frame sweepLen + 1 = 6, stops walking and
						// clears any icon.
						sweepLen = 5;
						animator.setFrame(BattleScreen.spriteFor(homeSide, 1), atkSeq, prepSeq);
						resetBet();
						soundId = -1;
						if (subState == 2) {
							// Level 3 picks a trackC row from the frames left with offset =
							// rowLength - rowCount + 1: 4 rows of 6 give offset 3, frames 5 pick
							// row 2 and the sidestep lasts (2 + 3) * 1000 / 16 = 312 ms; rows are
							// clamped to the table.
							maxIdx = trackC[0].length;
							curIdx = trackC[0].length;
							if (kindCode != 7 && level == 3) {
								int offset = trackC[0].length - trackC.length + 1;
								curIdx = frames;
								int row;
								if ((row = frames - offset) < 0) {
									row = 0;
								} else if (row >= trackC.length) {
									row = trackC.length - 1;
								}
								animator.delays = trackC[row];
								if (target != 0) {
									setSpeedTo(target, (row + offset) * 1000 / 16);
								}
							} else {
								// Other swings keep default delays and reach target and rivalZ
								// over sweepLen frames, 312 ms.
								animator.delays = null;
								if (target != 0) {
									setSpeedTo(target, sweepLen * 1000 / 16);
								}
								if (rivalZ != 0) {
									int interval = sweepLen * 1000 / 16;
									if (interval > 0) {
										velocityZ = (rivalZ - posZ) * 1000 / interval;
									} else {
										velocityZ = rivalZ;
									}
								}
							}
							startIdx = curIdx;
						} else {
							animator.delays = null;
						}
					}
				}
			} else {
				clearState();
			}
		}

		if (subState != 0) {
			if (subState == 1) {
				// reach is frames until the projectile is at the rider's Z; a negative value means
				// it has passed and the prepare is abandoned.
				int reach = BattleScreen.ball.angleFromY(posZ);
				int tmpQueued;
				if (lastKind == 1)
					tmpQueued = 19;
				else
					tmpQueued = selectRaceCode();
				// trackA rows are indexed by reach; low-level kinds 4 and 5 use trackB, whose byte
				// 3 is stretched instead of byte 0.
				byte[][] timeLeft = trackA;
				int k1 = 0;
				if (attackLevel <= 2 && (lastKind == 4 || lastKind == 5)) {
					timeLeft = trackB;
					k1 = 3;
				}
				int k3 = timeLeft.length;
				if (mode == 1) {
					// Computer riders lose lossAdjust frames of reach based on GameCanvas.seatCounts[1], so
					// they commit later.
					k3 -= lossAdjust[GameCanvas.seatCounts[1]];
				}
				// A mode 0 rider ignores the window k3, while the computer waits until reach drops
				// below it; a swing starts only with a valid code and a chosen tactic.
				if (mode == 0 || reach < k3) {
					if (reach < 0) {
						clearState();
						placeBet(0, true);
					} else if (tmpQueued != -1 && tacticIndex != -1) {
						animator.setFrame(BattleScreen.spriteFor(homeSide, 1), tmpQueued, -1);
						subState = 2;
						queued = tmpQueued;
						waitCount = 0;
						sweepLen = 5;
						maxIdx = timeLeft.length - 1;
						curIdx = reach;
						startIdx = curIdx;
						// Past the table's end the last row is copied into the shared buf and its
						// stretch byte grows by the excess: 8 rows and reach 10 add 3 to row 7.
						// arraycopy throws for rows longer than buf's 5 bytes.
						if (curIdx > maxIdx) {
							curIdx = maxIdx;
							System.arraycopy(timeLeft[curIdx], 0, buf, 0, timeLeft[curIdx].length);
							buf[k1] += reach - maxIdx;
							animator.delays = buf;
						} else {
							animator.delays = timeLeft[reach];
						}
						resetBet();
						// A prepared approach also slides toward approachZ over the reach frames.
						if (approachZ != 0) {
							setSpeedTo(approachZ, reach * 1000 / 16);
						}
						// soundId picks the contact icon: 5 or 8 for kind 1 by side, otherwise 3/4
						// for home and 6/7 for away by facing.
						if (lastKind == 1) {
							if (homeSide) {
								soundId = 5;
							} else {
								soundId = 8;
							}
						} else if (homeSide) {
							if (facing) {
								soundId = 3;
							} else {
								soundId = 4;
							}
						} else if (facing) {
							soundId = 6;
						} else {
							soundId = 7;
						}
					}
				}
			}
			if (subState == 2 && waitCount >= 0) {
				// Without a lock waitCount grows each frame; on the tenth, animation indexes 4, 5
				// and 24 spawn the hud effect and pass a point 16 px toward the facing and 30 or
				// 15 px up to setScreenSize. A lock removes the effect.
				if (lockTick == 0) {
					waitCount++;
					int i1;
					if (waitCount == 10 && ((i1 = animator.index) == 4 || i1 == 5 || i1 == 24)) {
						sprite = new Animation(BattleScreen.hudSprite, 0, 0);
						sprite.playSound(40);
						if (homeSide) {
							GameCanvas.stopParticles();
							GameCanvas.startParticles(0, 0);
						}
						GameCanvas.setScreenSize(new int[] { screenPos[0] + 16 * (facing ? 1 : -1),
								screenPos[1] + (i1 == 4 ? -30 : -15) });
					}
				} else {
					sprite = null;
					GameCanvas.stopParticles();
				}
				int k1;
				// At normal time scale, with the projectile within 3 frames, setPower gets the
				// rider's Z and that frame count.
				if (BattleScreen.ball.timeScale == 100
						&& (k1 = BattleScreen.ball.angleFromY(posZ)) <= 3) {
					BattleScreen.ball.setPower(posZ, k1);
				}
			}
			if (subState == 1 || subState == 2) {
				this.checkStart();
			}
		} else
			subState = savedSub;
	}

	/**
	 * Scales modifier by 100 plus a levelTable percent for skillA; the column is lockTick -
	 * lockStart + len - 6, clamped. With len 10 a lock on the contact frame uses column 4 and each
	 * earlier frame one less; 20000 with an entry of 15 becomes 23000.
	 */
	private int applyBoost(int modifier) {
		int len = levelTable[0].length;
		int j;
		if ((j = lockTick - lockStart + len - 5 - 1) < 0) {
			j = 0;
		} else if (j >= len) {
			j = len - 1;
		}
		return modifier * (100 + levelTable[skillA - 1][j]) / 100;
	}

	/**
	 * Only a locked swing boosts the projectile's X and Z speed and asks game to plan a return.
	 */
	private void applyBonus() {
		if (lockTick != 0) {
			BattleScreen.ball.velocityX = applyBoost(BattleScreen.ball.velocityX);
			BattleScreen.ball.velocityZ = applyBoost(BattleScreen.ball.velocityZ);
			game.planReturn(this);
		}
	}

	/**
	 * Only mode 0 reads keys, and only the first qualifying press in a swing sets lockTick, since
	 * lockTick must still be 0.
	 */
	public final void checkStart() {
		if (mode == 1)
			return;
		// The lock takes either the key bit for the current tactic or a fallback key: bit 5 when
		// GameCanvas.seatCounts[1] is 0 and no turn is pending, otherwise bit 0.
		if (tacticIndex != -1 && lockTick == 0
				&& ((GameCanvas.keysPressed & powers[tacticIndex]) != 0 || (GameCanvas.keysPressed
						& powers[0 == GameCanvas.seatCounts[1] && BattleScreen.lesson == -1 ? 5 : 0]) != 0)) {
			sprite = null;
			GameCanvas.stopParticles();
			lockTick = BattleScreen.animFrame;
			// A press after contact (state 4) boosts the projectile already launched.
			if (state == 4)
				applyBonus();
		}
	}

	/**
	 * Enters state 6 with no attack and no lastValue; the computer restarts its idle timer and
	 * landing search.
	 */
	public final void beginRound() {
		clearState();
		setMode(6);
		lastValue = 0;
		if (mode == 1) {
			searching = false;
			stateStartTime = System.currentTimeMillis();
			timeR2 = 0;
		}
	}

	/**
	 * Places the rider on its own half: Z is 18300 ± 12385 for type 0 or ± 6900 otherwise, sign by
	 * homeSide, and X shifts by side. A home rider with side true and type 0 lands at (12700,
	 * 30685); an away rider with side false at (12700, 5915).
	 */
	public final void setCourse(boolean side, int type) {
		int p0 = 1, v = 1;
		if (homeSide) {
			if (!side)
				v = -1;
		} else {
			p0 = -1;
			if (side)
				v = -1;
		}
		if (type == 0) {
			setPosZ(18300 + p0 * 12385);
			setPosX(9085 + v * 3615);
		} else {
			setPosZ(18300 + p0 * 6900);
			setPosX(9085 - v * 2712);
		}
		// In doubles the start point becomes the home spot for wandering in step().
		if (BattleScreen.doubles) {
			posTargetX = posX;
			posDestZ = posZ;
		}
	}

	public final void setPosition(int cordX, int cordZ) {
		setPosX(cordX);
		setPosZ(cordZ);
	}

	/**
	 * Same layout as setCourse with other X offsets: ± 1028 for type 0 and ∓ 3615 otherwise.
	 */
	public final void setDistance(boolean side, int type) {
		int p0 = 1, v = 1;
		if (homeSide) {
			if (!side)
				v = -1;
		} else {
			p0 = -1;
			if (side)
				v = -1;
		}
		if (type == 0) {
			setPosZ(18300 + p0 * 12385);
			setPosX(9085 + v * 1028);
		} else {
			setPosZ(18300 + p0 * 6900);
			setPosX(9085 - v * 3615);
		}
		if (BattleScreen.doubles) {
			posTargetX = posX;
			posDestZ = posZ;
		}
	}

	/**
	 * c == 0 enters state 9, others state 6; the rider stands, loses any attack and queued action,
	 * and is placed by setCourse.
	 */
	public final void startRace(boolean flag, int c) {
		if (c == 0)
			setMode(9);
		else
			setMode(6);
		placeBet(0, true);
		clearState();
		clearQueued();
		setCourse(flag, c);
		if (mode == 1) {
			if (c == 0) {
				timeR = BattleScreen.animFrame;
				delayR = GameCanvas.randomInRange(0, 36);
				int roll = GameCanvas.randomInRange(1, 100);
				// A roll of 1..10 gives tacticLevel 3 (4 without leftStart), 11..20 the other of
				// the two, anything else 0.
				tacticLevel = 0 < roll
						&& roll <= 10 ? leftStart ? 3
						: 4 : roll <= 20 ? leftStart ? 4 : 3 : 0;
			}
			// scanCount starts at Integer.MAX_VALUE so step() first adopts its position-based
			// limit.
			scanCount = Integer.MAX_VALUE;
		}

	}

	/**
	 * c == 0 enters state 1, where the computer waits 12..48 frames before step() starts playback;
	 * others enter state 5.
	 */
	public final void startTrial(boolean flag, int c) {
		if (c == 0)
			setMode(1);
		else
			setMode(5);
		placeBet(0, true);
		clearState();
		clearQueued();
		setDistance(flag, c);
		if (mode == 1) {
			if (c == 0) {
				timeR = BattleScreen.animFrame;
				delayR = GameCanvas.randomInRange(12, 48);
			}
			scanCount = Integer.MAX_VALUE;
		}

	}

	/**
	 * Lesson steps 2..4 return the rider to prevPosX/prevPosZ; otherwise it goes to X 9085, 12385
	 * from 18300 on its own side.
	 */
	public final void resetToStart() {
		setMode(6);
		placeBet(0, true);
		clearState();
		clearQueued();
		if (BattleScreen.lessonStep > 1 && BattleScreen.lessonStep < 5) {
			posX = prevPosX;
			posZ = prevPosZ;
		} else {
			posX = 9085;
			posZ = 18300 + (homeSide ? 1 : -1) * 12385;
		}
	}

	/**
	 * Starts a swing without setMode, so no neutral bet is placed; contact comes on frame sweepLen
	 * + 1 = 4 with animation 24.
	 */
	public final void startSpecial() {
		resetBet();
		clearState();
		state = 6;
		subState = 2;
		sweepLen = 3;
		posX = 9085;
		posZ = 18300 + (homeSide ? 1 : -1) * 12385;
		animator.setFrame(BattleScreen.spriteFor(homeSide, 1), 24, -1);
	}

	/**
	 * wildcard needs skillB >= 4 and a random roll; it selects marker frames 2/3 instead of 0/1
	 * and the 55 px label lift in drawCamera.
	 */
	public final void startPlayback() {
		wildcard = skillB >= 4 && GameCanvas.randomInRange(0, 10) < 3;
		setMode(2);
		animator.setFrame(BattleScreen.spriteFor(homeSide, 1), 0, -1);
		BattleScreen.markerAnim.setFrame(BattleScreen.effectSprite, wildcard ? 2 : 0, -1);
		resetBet();
		startTick = 0;
		endTick = 0;
	}

	/**
	 * maxIdx is the last frame of the marker's first half, since it runs up and back: 9 parts give
	 * 4, and a current frame of 7 gives curIdx 6, folded to 9 - 6 - 1 = 2. startIdx later sizes
	 * timeToReach's grid and curIdx picks the rankBytes entry.
	 */
	public final void startSpin() {
		startTick = BattleScreen.animFrame;
		setMode(3);
		int b1 = BattleScreen.markerAnim.sequence.getPartCount(BattleScreen.markerAnim.index);
		maxIdx = (b1 + 1) / 2 - 1;
		if (BattleScreen.markerAnim.finished) {
			curIdx = 0;
		} else {
			curIdx = BattleScreen.markerAnim.frame - 1;
			if (curIdx < 0) {
				curIdx = 0;
			}
		}
		if (curIdx > maxIdx) {
			curIdx = b1 - curIdx - 1;
		}
		startIdx = curIdx;

		// lastRow records a wildcard spin stopped at the peak; serve() clears the player's flag
		// when another rider serves.
		if (wildcard) {
			lastRow = curIdx == maxIdx;
		}

		if (startIdx <= 7) {
			animator.setFrame(BattleScreen.spriteFor(homeSide, 1), 28, -1);
			Effects.findUsableWithFlag(this, 8, true);
		}
		// At the peak the marker switches to its end frame 1 or 3.
		if (curIdx == maxIdx) {
			BattleScreen.markerAnim.setFrame(BattleScreen.effectSprite, wildcard ? 3 : 1, 0);
		}
	}

	// Picks a random point inside rect {x, y, width, height}
	private static void clampRect(int[] out, int[] rect) {
		out[0] = GameCanvas.randomInRange(rect[0], rect[0] + rect[2]);
		out[1] = GameCanvas.randomInRange(rect[1], rect[1] + rect[3]);
	}

	// Computes the court point for target slot mode (1..9, a 3x3 grid)
	private void timeToReach(int[] out, int mode) {
		// idx is startIdx from the spin, 5 when unset; each step widens the columns by stepsA and
		// deepens the rows by 500.
		int idx;
		if ((idx = startIdx) == -1) {
			idx = 5;
		}
		int min = lowsA[skillA - 1];
		int max = lowsA[skillA - 1];
		// segmentMax limits the spans in X around 9085: 4115 in singles, 5425 in doubles, with
		// spans capped 250 inside it.
		int segmentMax = 4115;

		if (BattleScreen.doubles) {
			min += 1310;
			max += 1310;
			segmentMax = 5425;
		}
		// This reduces to min + 500 > segmentMax, which sets min to segmentMax - 500.
		if ((9085 - (min + 500)) < (9085 - segmentMax)) {
			min = 9085 - ((9085 - segmentMax) + 500);
		} else if ((9085 + (max + 500)) > (segmentMax + 9085)) {
			max = (segmentMax + 9085) - 500 - 9085;
		}
		// A lowsA entry of 2000, stepsA 300 and idx 5 give a span of 3500, under the 3865 singles
		// cap.
		int leftSpan = min + idx * stepsA[skillA - 1];
		if ((9085 - leftSpan) < (9085 - segmentMax + 250)) {
			leftSpan = 9085 - ((9085 - segmentMax + 250));
		}
		int rightSpan = max + idx * stepsA[skillA - 1];
		if (rightSpan + 9085 > (segmentMax + 9085 - 250)) {
			rightSpan = (segmentMax + 9085 - 250) - 9085;
		}

		// For the away side the spans swap and dir flips, so cells 1..9 mirror through X 9085 and
		// Z 18300.
		int dir = 1;
		if (!homeSide) {
			dir = -1;
			int swap = leftSpan;
			leftSpan = rightSpan;
			rightSpan = swap;
		}
		int baseZ = 18300 - dir * 6400;
		int backDepth = heightsA[skillA - 1] + idx * 500;
		int frontDepth = heightsA[skillA - 1] + idx * 500;
		// Cells 1..3 lie at baseZ - dir * depth, 4..6 on baseZ and 7..9 at baseZ + dir * depth;
		// each row runs left span, 9085, right span. baseZ is 11900 for home and 24700 for away.
		switch (mode) {
		case 1:
			out[0] = 9085 - dir * leftSpan;
			out[1] = baseZ - dir * backDepth;
			break;
		case 2:
			out[0] = 9085;
			out[1] = baseZ - dir * backDepth;
			break;
		case 3:
			out[0] = 9085 + dir * rightSpan;
			out[1] = baseZ - dir * backDepth;
			break;
		case 4:
			out[0] = 9085 - dir * leftSpan;
			out[1] = baseZ;
			break;
		case 5:
			out[0] = 9085;
			out[1] = baseZ;
			break;
		case 6:
			out[0] = 9085 + dir * rightSpan;
			out[1] = baseZ;
			break;
		case 7:
			out[0] = 9085 - dir * leftSpan;
			out[1] = baseZ + dir * frontDepth;
			break;
		case 8:
			out[0] = 9085;
			out[1] = baseZ + dir * frontDepth;
			break;
		case 9:
			out[0] = 9085 + dir * rightSpan;
			out[1] = baseZ + dir * frontDepth;
			break;
		default:
			break;
		}
		// Z is kept 250 inside bands, so home targets fall in 6665..16550 and away targets in
		// 20050..29935, the half opposite each rider's start.
		if (homeSide) {
			if (out[1] + 250 > 16800) {
				out[1] = 16550;
			} else if (out[1] - 250 < 6415) {
				out[1] = 6665;
			}
		} else {
			if (out[1] - 250 < 19800) {
				out[1] = 20050;
			} else if (out[1] + 250 > 30185) {
				out[1] = 29935;
			}
		}
	}

	/**
	 * Replaces the projectile's motion with a fixed launch: sideways 5000 by side and facing (0
	 * when checkXYZ is false), upward 7000, and 20000 plus a random multiple of 1000 in Z,
	 * negative for home riders.
	 */
	private void setStartOffset(boolean checkXYZ) {
		int sideX = 1, dirZ = 1;
		if (homeSide) {
			dirZ = -1;
			if (!facing)
				sideX = -1;
		} else if (facing) {
			sideX = -1;
		}
		BattleScreen.ball.accelerationX = 0;
		BattleScreen.ball.accelerationY = 0;
		BattleScreen.ball.accelerationZ = 0;

		if (!checkXYZ)
			sideX = 0;
		BattleScreen.ball.velocityX = sideX * 5000;
		BattleScreen.ball.velocityY = 7000;
		BattleScreen.ball.velocityZ = dirZ * (20000 + GameCanvas.randomInRange(0, 4) * 1000);
	}

	/**
	 * Computes the projectile's launch after a hit or serve: a target point, a speed from the
	 * skill tables, a velocity solve, then timing errors on the landing point.
	 */
	public final void runSimulation(Projectile p) {
		// When p is not the active projectile, it is swapped in for the whole computation and
		// restored at the end, because every helper reads BattleScreen.ball.
		Projectile buf = null;
		if (p != BattleScreen.ball) {
			buf = BattleScreen.ball;
			BattleScreen.ball = p;
		}

		done: {
			// Outside a serve (state 8), level 5 launches the fixed offset shot on half the rolls.
			if (state != 8 && attackLevel == 5 && GameCanvas.randomInRange(1, 100) < 50) {
				setStartOffset(true);
			} else {
				int drop = 0;
				// A random error check grows with projectile speed and with how late the hit is
				// (curIdx against maxIdx). It is rarer for high skillE, and at
				// BattleScreen.difficulty <= 1 it needs an extra 4-in-11 roll. When it fires, it
				// either launches the fixed offset shot or shortens the target by 525.
				if (GameCanvas.randomInRange(0, maxIdx) * (Projectile.magnitude(BattleScreen.ball.velocityX,
						BattleScreen.ball.velocityY, BattleScreen.ball.velocityZ, 12) / 1000 - 10)
						/ 10 > curIdx && GameCanvas.randomInRange(0, 5 - skillE) >= 1
						&& GameCanvas.randomInRange(0, 10) >= (BattleScreen.difficulty > 1 ? 0 : 6)) {
					if (GameCanvas.randomInRange(0, 1) == 0) {
						setStartOffset(false);
						break done;
					}
					drop = -525;
				}
				// Late contacts on tactics 7..9 may also shorten the target by 525, more likely as
				// curIdx nears 2 * maxIdx.
				if (GameCanvas.randomInRange(0, maxIdx << 1) < curIdx && tacticIndex > 6) {
					drop = -525;
				}

				int[] bufA = this.bufA;
				int[] randBuf = bufB;

				BattleScreen.ball.accelerationY = 0;

				// Outside state 6 (serve() calls this in state 8) the target comes from aim
				// rectangles, except for a computer rider in a lesson.
				if (state != 6 && (BattleScreen.lesson == -1 || mode != 1)) {
					int spread;
					if (BattleScreen.ball.difficulty != 4 && BattleScreen.ball.difficulty != 3) {
						// spread grows with startTick, the frames the spin ran: limit 9 after a
						// late stop and seatCounts[1] = 1 give threshold 7, so 8 frames give
						// spread 3, 5..7 give 2 and up to 4 give 1. difficulty 3 and 4 use 1.
						int limit = 11;
						// Late in the window (curIdx above 70% of maxIdx) the limit drops by 2, so
						// the wider spreads start earlier; GameCanvas.seatCounts[1] lowers the threshold
						// further.
						if (curIdx * 100 > maxIdx * 70) {
							limit -= 2;
						}
						int threshold = limit - GameCanvas.seatCounts[1] * 2;
						spread = 1;
						if (startTick > threshold) {
							spread = 3;
						} else if (startTick > 4) {
							spread = 2;
						}
					} else {
						spread = 1;
					}
					if (spread > 3) {
						spread = 3;
					}
					int zone = tacticIndex;
					// leftStart swaps the outer columns: 1 with 3, 4 with 6, 7 with 9.
					if (leftStart) {
						switch (tacticIndex) {
						case 1:
						case 4:
						case 7:
							zone += 2;
							break;
						case 3:
						case 6:
						case 9:
							zone -= 2;
							break;
						default:
							break;
						}
					}
					int[][] rects = aimRects;
					// With seatCounts[1] 0 outside lessons spread is capped at 2, and centre zone
					// 5 uses the exact cell.
					if (0 == GameCanvas.seatCounts[1] && BattleScreen.lesson == -1) {
						spread = Math.min(spread, 2);
					}
					int outerWidth = 0;
					int innerWidth = 0;
					int outerHeight = 0;
					int innerHeight = 0;
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					if (zone == 5) {
						spread = 1;
					}
					fill: switch (spread) {
					// Spread 1 is one 823 by 1000 cell: column zone % 3 - 1 with -1 mapped to 2,
					// row (zone - 1) / 3; zone 6 gives x 11554, y 13900.
					case 1: {
						int column;
						if ((column = zone % 3 - 1) < 0) {
							column = 2;
						}
						rects[0][0] = 9908 + column * 823;
						rects[0][1] = 12900 + (zone - 1) / 3 * 1000;
						rects[0][2] = 823;
						rects[0][3] = 1000;
						System.arraycopy(rects[0], 0, rects[1], 0, 4);
						break;
					}
					// Spreads 2 and 3 set a box and fall through to zone placement; spread 3
					// overrides with a larger box.
					case 2:
						outerWidth = 1371;
						innerWidth = 823;
						outerHeight = 1000;
						innerHeight = 1666;
						left = 9086;
						top = 11900;
						right = 13198;
						bottom = 16900;
						/* falls through */
					case 3:
						if (spread == 3) {
							outerWidth = 1920;
							innerWidth = 823;
							outerHeight = 1400;
							innerHeight = 2600;
							left = 8262;
							top = 10500;
							right = 14022;
							bottom = 18300;
						}
						/* falls through */
					default:
						// Labels fall through but each if fires only for its own zone: corners 1,
						// 3, 7 and 9 get an outer wide and an inner tall rectangle, edges 2, 4, 6
						// and 8 get the outer one copied into both. Zones outside 1..9 keep the
						// rectangles from the last call.
						switch (zone) {
						case 1:
							if (zone == 1) {
								rects[0][0] = left;
								rects[0][1] = top;
								rects[1][0] = left;
								rects[1][1] = top;
							}
						case 3:
							if (zone == 3) {
								rects[0][0] = right - outerWidth;
								rects[0][1] = top;
								rects[1][0] = right - innerWidth;
								rects[1][1] = top;
							}
						case 7:
							if (zone == 7) {
								rects[0][0] = left;
								rects[0][1] = bottom - outerHeight;
								rects[1][0] = left;
								rects[1][1] = bottom - innerHeight;
							}
							break;
						case 2:
							if (zone == 2) {
								rects[0][0] = left + outerWidth;
								rects[0][1] = top;
							}
						case 4:
							if (zone == 4) {
								rects[0][0] = left;
								rects[0][1] = top + innerHeight;
							}
						case 6:
							if (zone == 6) {
								rects[0][0] = right - outerWidth;
								rects[0][1] = top + innerHeight;
							}
						case 8:
							if (zone == 8) {
								rects[0][0] = left + outerWidth;
								rects[0][1] = bottom - outerHeight;
							}
							rects[0][2] = outerWidth;
							rects[0][3] = outerHeight;
							System.arraycopy(rects[0], 0, rects[1], 0, 4);
							break fill;
						case 9:
							break;
						default:
							break fill;
						}
						if (zone == 9) {
							rects[0][0] = right - outerWidth;
							rects[0][1] = bottom - outerHeight;
							rects[1][0] = right - innerWidth;
							rects[1][1] = bottom - innerHeight;
						}
						rects[0][2] = outerWidth;
						rects[0][3] = outerHeight;
						rects[1][2] = innerWidth;
						rects[1][3] = innerHeight;
						break;
					}
					// One random point is drawn from each rectangle and a 0..1 roll chooses which
					// to use.
					clampRect(aimPoints[0], aimRects[0]);
					clampRect(aimPoints[1], aimRects[1]);
					System.arraycopy(aimPoints[GameCanvas.randomInRange(0, 1)], 0, bufA, 0, 2);
					// leftStart mirrors X through 9085, and the away side mirrors X and also Z
					// through 18300.
					if (leftStart) {
						bufA[0] = 9085 - (bufA[0] - 9085);
					}
					if (!homeSide) {
						bufA[0] = 9085 - (bufA[0] - 9085);
						bufA[1] = 18300 - (bufA[1] - 18300);
					}
				} else if (tacticIndex == 0) {
					if (subState != 1 && subState != 2 || lastKind == 1) {
						setTactic(5);
						timeToReach(bufA, tacticIndex);
					} else {
						int spot = 2;
						if (curIdx < maxIdx / 2) {
							spot += 3;
						}
						timeToReach(bufA, spot);
					}
				} else {
					timeToReach(bufA, tacticIndex);
				}
				// bufA becomes the ground target {x, 0, z} for solveAim.
				bufA[2] = bufA[1];
				bufA[1] = 0;
				bufA[0] = bufA[0];

				int seq = 0;
				int i2 = skillE - 1;
				int i3 = skillB - 1;

				// Serves (state 8) and lesson 1 step 3 take a speed between lowerBounds and
				// upperBounds by the rankBytes percent at curIdx: 10000..20000 at 50 gives 15000.
				if (state != 8 && (BattleScreen.lesson != 1 || BattleScreen.currentLessonStep() != 3)) {
					// Levels 3..5 use a per-skillE base scaled by a per-skillB percent, with
					// separate tables for kind 4 and for kinds 2 and 6 at level 3.
					if (attackLevel != 1 && attackLevel != 2) {
						switch (attackLevel) {
						case 3:
							if (lastKind == 4) {
								seq = dataE[i2] * weights4[i3] / 100;
								break;
							}
							if (lastKind != 2 && lastKind != 6) {
								seq = dataD[i2] * weights[i3] / 100;
								break;
							}
							seq = scaleC[i2] * scaleTable[i3] / 100;
							break;
						case 4:
							if (lastKind == 4) {
								seq = dataG[i2] * weights4[i3] / 100;
								break;
							}
							seq = dataF[i2] * weights[i3] / 100;
							break;
						case 5:
							if (lastKind == 4) {
								seq = dataI[i2] * weights4[i3] / 100;
								break;
							}
							seq = dataH[i2] * weights[i3] / 100;
							break;
						default:
							break;
						}
					} else if (lastKind != 2 && lastKind != 6) {
						// Levels 1 and 2 ramp from minS to maxS in eighths by waitCount and cap at
						// maxS, so waitCount 4 gives the midpoint; tactic 0 during an attack uses
						// a fixed 12000.
						int maxS = maxSpeed[i3];
						int minS = weights[i3];
						if (lastKind == 4) {
							maxS = maxSpeed4[i3];
							minS = weights4[i3];
						} else if (lastKind == 1) {
							maxS = maxOdds[i3];
							minS = minSpeed[i3];
						}
						if (tacticIndex == 0 && (subState == 1 || subState == 2) && lastKind != 1) {
							seq = 12000;
						} else if ((seq = minS + waitCount * (maxS - minS) / 8) > maxS) {
							seq = maxS;
						}
					} else {
						// Kinds 2 and 6 at levels 1 and 2 use scaleTable directly.
						seq = scaleTable[i3];
					}
				} else {
					if (curIdx >= rankBytes.length) {
						curIdx = rankBytes.length - 1;
					}
					seq = lowerBounds[skillC - 1] + (upperBounds[skillC - 1] - lowerBounds[skillC - 1])
							* rankBytes[curIdx] / 100;
				}
				// A locked swing adds the levelTable bonus.
				if (lockTick != 0) {
					seq = applyBoost(seq);
				}

				int count = seq;
				// adjust (32 after triggerSmash, -20 for tactics 7..9) goes to set1000Tilt;
				// difficulty 2 then trims speed to 90%.
				BattleScreen.ball.set1000Tilt(adjust);
				if (BattleScreen.ball.difficulty == 2) {
					count = count * 90 / 100;
				}
				// A non-negative result means the solve succeeded; a solution peaking above 10000
				// is re-solved with 0 as the last argument and used as is.
				if (BattleScreen.ball.solveAim(randBuf, bufA, count, 1250) >= 0) {
					// peak height: vy^2 / (2 * gravity) + y
					if (randBuf[1] > 0
							&& (int) ((long) randBuf[1] * randBuf[1]
									/ (-(BattleScreen.ball.accelerationY + BattleScreen.ball.gravity - 10000) << 1)
									+ BattleScreen.ball.posY) > 10000) {
						if (BattleScreen.ball.solveAim(randBuf, bufA, count, 0) >= 0) {
							count = 0;
							BattleScreen.ball.velocityX = randBuf[0];
							BattleScreen.ball.velocityY = randBuf[1];
							BattleScreen.ball.velocityZ = randBuf[2];
						}
					} else {
						// For difficulties other than 2, 4 and 5, a solved speed under 90% of
						// count adds downward acceleration from race_b: f = 80 gives -5000, f = 50
						// gives -25000 (doubled except at difficulty 3); then it solves again.
						int f;
						if (BattleScreen.ball.difficulty != 2 && BattleScreen.ball.difficulty != 5
								&& BattleScreen.ball.difficulty != 4
								&& (f = Projectile.magnitude(randBuf[0], randBuf[1],
										randBuf[2], 10) * 100 / count) < 90) {
							if (f <= 60 && BattleScreen.ball.difficulty != 3) {
								BattleScreen.ball.accelerationY = (100 - f) * race_b / 100 << 1;
							} else {
								BattleScreen.ball.accelerationY = (100 - f) * race_b / 100;
							}
							BattleScreen.ball.solveAim(randBuf, bufA, count, 1250);
						}

						// difficulty 5 lifts peaks below 6000 through aimWithRange with -5000
						// acceleration.
						if (BattleScreen.ball.difficulty == 5
								&& (int) ((long) randBuf[1] * randBuf[1]
										/ (-(BattleScreen.ball.accelerationY + BattleScreen.ball.gravity - 10000) << 1)
										+ BattleScreen.ball.posY) < 6000) {
							BattleScreen.ball.accelerationY = -5000;
							BattleScreen.ball.aimWithRange(randBuf, 6000, bufA, 1250);
						}

						// predictPoint writes a point into bufferC, which takes the timing errors
						// below and index 2 set to 18300 before computeVelocity aims at it.
						BattleScreen.ball.predictPoint(bufferC, randBuf);
						int offsetX = 0;
						int offsetZ = 0;
						// Non-serve shots on tactics outside 4..6 get error offsets: spreads by
						// level, scaled by errorPct.
						if ((tacticIndex < 4 || tacticIndex > 6) && state != 8) {
							int spreadZ = 0;
							int backZ = 0;
							int spreadX = 0;
							switch (attackLevel) {
							case 3:
								spreadZ = 5;
								backZ = 40;
								spreadX = 4;
								break;
							case 4:
								spreadZ = 5;
								backZ = 50;
								spreadX = 6;
								break;
							case 5:
								spreadZ = 5;
								backZ = 50;
								spreadX = 6;
								break;
							default:
								break;
							}
							int errorPct = 0;
							// errorPct comes from late = lockStart - lockTick clamped to 0..5, or
							// 1 with no lock; late 3 rolls 40..60. At level 4 and 50%, offsetZ
							// falls in -2500..249 and offsetX is a fixed ±300 by side and facing.
							if (attackLevel >= 3) {
								int late = 1;
								if (lockTick != 0) {
									if ((late = lockStart - lockTick) > 5) {
										late = 5;
									} else if (late <= 0) {
										late = 0;
									}
								}
								if (late > 0) {
									errorPct = GameCanvas.randomInRange((late - 1) * 20, late * 20);
								}
							}
							int range;
							if ((range = (spreadZ + backZ) * 100 * errorPct / 100) > 0) {
								offsetZ = GameCanvas.randomInRange(0, range - 1) - backZ * 100 * errorPct / 100;
							}
							int sideRange = spreadX * 100 * errorPct / 100;
							if (attackLevel >= 3) {
								if (sideRange > 0) {
									if ((this.homeSide && this.facing) || (!this.homeSide && !this.facing)) {
										offsetX = sideRange;
									} else {
										offsetX = -sideRange;
									}
								}
							} else if (sideRange > 0) {
								if ((this.homeSide && this.facing) || (!this.homeSide && !this.facing)) {
									offsetX = GameCanvas.randomInRange(0, sideRange - 1);
								} else {
									offsetX = -GameCanvas.randomInRange(0, sideRange - 1);
								}
							}
						}
						bufferC[0] += offsetX;
						bufferC[1] += offsetZ;
						bufferC[2] = 18300;
						bufferC[1] += drop;
						// computeVelocity's negative result is raised as an exception; success
						// zeroes count to mark the velocity as set.
						if (BattleScreen.ball.computeVelocity(bufferC, randBuf[3]) < 0) {
							throw new IllegalArgumentException("time is not avalibale");
						}
						count = 0;
					}
				}
				// A nonzero count means the first solve failed, so a plain solve with 0 supplies
				// the velocity.
				if (count != 0) {
					BattleScreen.ball.solveAim(randBuf, bufA, count, 0);
					BattleScreen.ball.velocityX = randBuf[0];
					BattleScreen.ball.velocityY = randBuf[1];
					BattleScreen.ball.velocityZ = randBuf[2];
				}
				BattleScreen.ball.getVelocity(randBuf);
			}
		}
		// The launch speed goes to p.extra, and this hit's kind, level, tactic and Z become the
		// prev* values read by step() and animate.
		p.extra = Projectile.magnitude(p.velocityX, p.velocityY, p.velocityZ, 12);
		prevKind = lastKind;
		prevSub = attackLevel;
		prevTactic = tacticIndex;
		prevAt = lastTactic;
		prevPos = posZ;
		p.frameCount = 0;
		if (buf != null) {
			BattleScreen.ball = buf;
		}
	}

	/**
	 * Places the projectile at the rider, 3000 up for animation index 0 and 1000 otherwise (a
	 * lesson computer offsets it 1000 in X), resets difficulty 5 to 0, enters state 8 and launches
	 * through runSimulation.
	 */
	public final void serve() {
		GameCanvas.setControlMode(-1);
		bufA[0] = posX;
		bufA[1] = animator.index == 0 ? 3000 : 1000;
		bufA[2] = posZ;
		if (BattleScreen.lesson != -1 && mode == 1) {
			bufA[0] = posX + (sideFlag ? -1 : 1) * 1000;
			bufA[1] = 1000;
		}
		BattleScreen.ball.resetTo(bufA, null, null);
		if (BattleScreen.ball.difficulty == 5) {
			BattleScreen.ball.difficulty = 0;
		}
		setMode(8);
		runSimulation(BattleScreen.ball);
		GameCanvas.playSound(3);
		// Another rider's serve clears the player's lastRow flag.
		if (this != BattleScreen.player) {
			BattleScreen.player.lastRow = false;
		}
		clearState();
		busy = false;
	}

	/**
	 * The computer restarts its idle timer; an attack in progress is dropped and the rider stands
	 * in state 5.
	 */
	public final void onRallyEnd() {
		if (mode == 1) {
			stateStartTime = System.currentTimeMillis();
			timeR2 = 0;
		}
		setMode(5);
		if (subState != 0) {
			clearState();
			placeBet(0, true);
		}
	}

	/**
	 * Draws the rider, the marker before the body for home and after it for away; the result comes
	 * from advanceWith, and callers treat -1 as the animation having ended.
	 */
	private int drawSelf() {
		if (homeSide) {
			drawMarker();
		}
		animator.sequence.setFrame(seed);
		int result = animator.advanceWith(screenPos[0], screenPos[1]);
		// matchMode 15 with seatCounts[4] 0 also draws a trail, passing lastWon.
		if (BattleScreen.matchMode == 15 && GameCanvas.seatCounts[4] == 0) {
			GameCanvas.drawTrail(this, lastWon);
		}
		// A rider outside screen X 0..240 gets an edge arrow at the clamped X, 10 px up: frames
		// 5/6 for the computer, 7/8 otherwise.
		if (screenPos[0] < 0 || screenPos[0] > 240) {
			int x = screenPos[0];
			int y = screenPos[1] - 10;
			int arrow = -1;
			if (x < 0) {
				x = 0;
				if (mode == 1) {
					arrow = 5;
				} else {
					arrow = 7;
				}
			} else if (screenPos[0] > 240) {
				x = 240;
				if (mode == 1) {
					arrow = 6;
				} else {
					arrow = 8;
				}
			}
			if (arrow != -1) {
				GameCanvas.statusFont.drawFrameDefault(GameCanvas.screenGraphics, arrow, x, y, 0);
			}
		}
		if (!homeSide) {
			drawMarker();
		}
		return result;
	}

	/**
	 * Ends any attack; prevTactic and prevAt keep the outgoing tactic, and the -1 indices and
	 * waitCount stop the per-frame swing counting.
	 */
	public final void clearState() {
		subState = 0;
		attackLevel = 0;
		lastKind = 0;
		adjust = 0;
		facing = false;
		lockTick = 0;
		prevTactic = tacticIndex;
		prevAt = lastTactic;
		tacticIndex = -1;
		lastTactic = -1;
		maxIdx = -1;
		curIdx = -1;
		startIdx = -1;
		waitCount = -1;
		sprite = null;
		GameCanvas.stopParticles();
	}

	/**
	 * Called by the training screen when this player's shot leaves the racket: an action queued
	 * before the hit is dropped, so the next shot starts clean.
	 */
	final void beginShot() {
		clearQueued();
	}

	/**
	 * Only the first call records the frame; startPlayback resets it.
	 */
	public final void markEnd() {
		if (endTick == 0) {
			endTick = BattleScreen.animFrame;
		}
	}

	private void startQueued() {
		setMode(10);
		playAction(queuedAction);
		clearQueued();
	}

	/**
	 * animate() runs on each position update, so the rider is drawn at the point just stored.
	 */
	public final void setScreenPos(int x, int y) {
		screenPos[0] = x;
		screenPos[1] = y;
		animate();
	}

	/**
	 * Draws the marker 20 px right of the rider, or left past X 210; at the peak frame mode 0 also
	 * shows a label lifted 49 or 55 px. The computer passes null instead of the screen graphics.
	 */
	private void drawCamera() {
		int dir = 1;
		if (screenPos[0] > 210) {
			dir = -1;
		}
		BattleScreen.markerAnim.step(mode == 0 ? GameCanvas.screenGraphics : null, screenPos[0] + dir * 20, screenPos[1]);
		if (mode == 0 && BattleScreen.markerAnim.index == (wildcard ? 3 : 1)) {
			int x = screenPos[0] + dir * 20 + 1;
			int y = screenPos[1];
			int lift = wildcard ? 55 : 49;
			GameCanvas.font.drawTextAt(GameCanvas.screenGraphics, GameCanvas.getStringAt(0, 243), x, y - lift, 272);
		}
	}

	/**
	 * Outside a hit (state 4) and a swing (subState 2) it advances serve, walk and idle animations
	 * and settles the walking phase when an animation ends; during a hit or swing it handles
	 * contact on frame sweepLen + 1, sounds, icons, the late lock bonus and the return to state 5.
	 */
	public final void animate() {
		if (state != 4 && subState != 2) {
			// State 2 holds the rider on frame 0 while the marker plays.
			if (state == 2) {
				animator.rewind(0, false);
				drawSelf();
				drawCamera();
			} else if (state == 3) {
				// While the marker's rising sequence runs, it is rewound one frame before
				// drawCamera steps it.
				if (BattleScreen.markerAnim.index == (wildcard ? 2 : 0) && !BattleScreen.markerAnim.stopped) {
					BattleScreen.markerAnim.rewind(BattleScreen.markerAnim.frame - 1, false);
				}
				drawCamera();
				// When the serve animation ends, startTick becomes the frames the spin ran, which
				// later sets the serve spread.
				if (drawSelf() == -1) {
					markEnd();
					startTick = endTick - startTick;
					game.onServeStart();
					animator.setFrame(BattleScreen.spriteFor(homeSide, 1), animator.index == 0 ? 1 : 29, -1);
				}
			} else if (state == 8) {
				if (drawSelf() == -1) {
					setMode(5);
					placeBet(0, true);
				}
			} else if (drawSelf() == -1) {
				// An ended animation with a prepare still set is cleaned up and normal time scale
				// restored.
				if (subState != 0) {
					clearState();
					animator.delays = null;
					BattleScreen.ball.setTimeScale(100);
					soundId = -1;
					resetBet();
				}
				if (velocityZ != 0 && BattleScreen.pointEndFlags != 0 && animator.index == 1) {
					velocityZ = 0;
				}
				// A queued action takes over first; otherwise a start becomes steady, and a turn
				// becomes a start in the current direction or, when standing, steady with default
				// delays.
				if (queuedAction != -1) {
					startQueued();
				} else if (state != 10) {
					if (betType != 1 && betType != 2) {
						placeBet(0, true);
					} else {
						int remain = 0;
						if (betType == 1) {
							betType = 3;
						} else if (betType == 2) {
							if (stateAux != 0) {
								betType = 1;
							} else {
								betType = 3;
								animator.delays = null;
							}
							// A finished swap records the rider's screen point and X speed in the
							// 10-slot trail ring, wrapping at 10; lastWon keeps whether that speed
							// was positive.
							if (pendingSwap) {
								BattleScreen.project(bufA, posX, posY, posZ);
								BattleScreen.toCourtScreen(bufA);
								int screenX = bufA[0];
								int screenY = bufA[1];
								int speedX = velocityX;
								trailPoints[trailIndex][0] = screenX;
								trailPoints[trailIndex][1] = screenY;
								trailPoints[trailIndex][2] = speedX;
								if (++trailIndex >= 10) {
									trailIndex = 0;
								}
								lastWon = speedX > 0;
								if (this == BattleScreen.player && BattleScreen.matchMode == 15 && GameCanvas.seatCounts[4] == 0) {
									endFlag = true;
								}
							}
							pendingSwap = false;
							remain = -1;
						}
						computeOdds(bufA, stateAux);
						animator.setFrame(BattleScreen.spriteFor(homeSide, 0), bufA[0], remain);
						velocityX = bufA[1];
						velocityZ = bufA[2];
					}
				}
			} else {
				// On frame 2 of a turn after direction 3 or 4, courtType 0 outside matchMode 16
				// plays the effect for the side and X direction.
				if (betType == 2 && (lastAction == 4 || lastAction == 3) && 2 == animator.frame) {
					pendingSwap = true;
					if ((BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0 && BattleScreen.matchMode != 16) {
						Animation fx = homeRightFx;
						if (homeSide) {
							if (velocityX < 0) {
								fx = homeLeftFx;
							}
						} else if (velocityX < 0) {
							fx = awayLeftFx;
						} else {
							fx = awayRightFx;
						}
						fx.advanceWith(screenPos[0], screenPos[1]);
					}
				}
				if (betType == 2 && (lastAction == 4 || lastAction == 3)) {
					pendingSwap = true;
				}
			}
		} else {
			// frame is the upcoming animation frame; -1 is handled below as the end.
			int frame = animator.peekNextFrame();
			int lobbed = BattleScreen.ball.difficulty == 2 ? 1 : 0;
			// At contact the rider stops and, for levels 3..6, slides 200 or 1000 in X beyond
			// lastValue toward the facing side over the remaining animation time.
			if (subState == 2 && frame == sweepLen + 1) {
				resetBet();
				int push = 0;
				switch (attackLevel) {
				case 3:
					push = 200;
					break;
				case 4:
					push = 1000;
					break;
				case 5:
				case 6:
					push = 1000;
					break;
				default:
					break;
				}
				if (push != 0) {
					// Remaining time is the total delay minus the delay up to sweepLen, in frames
					// turned to ms by * 1000 / 16.
					int interval = animator.getTotalDelay(-1) * 1000 / 16 - animator.getTotalDelay(sweepLen) * 1000 / 16;
					if (homeSide && facing || !homeSide && !facing) {
						setSpeedTo(lastValue + push, interval);
					} else {
						setSpeedTo(lastValue - push, interval);
					}
				}
				// A lesson computer skips the hit test and uses fixed indices with tactic 4.
				if (BattleScreen.lesson != -1 && mode == 1) {
					maxIdx = 12;
					curIdx = maxIdx >> 1;
					startIdx = curIdx;
					waitCount = 4;
					setTactic(4);
					game.onServeStart();
				} else if (attackLevel != 6 && state == 6 && tacticIndex != -1) {
					int gap = BattleScreen.ball.posZ - posZ;
					int speedZ = BattleScreen.ball.velocityZ;
					// A hit needs level 1 or 2, or the projectile moving toward the rider within
					// 800 in Z (home: positive Z speed and gap under 800; away: negative speed and
					// gap above -800); otherwise the icon is dropped.
					if (attackLevel != 2 && attackLevel != 1 && (!homeSide || speedZ <= 0 || gap >= 800)
							&& (homeSide || speedZ >= 0 || gap <= -800)) {
						soundId = -1;
					} else {
						// lockStart marks contact. The computer always locks here; a human locks
						// in a lesson, or outside lessons only with seatCounts[1] <= 1 and no lock
						// yet.
						lockStart = BattleScreen.animFrame;
						if (mode == 1 || (GameCanvas.seatCounts[1] <= 1 || BattleScreen.lesson != -1)
								&& (lockTick == 0 || BattleScreen.lesson != -1)) {
							lockTick = BattleScreen.animFrame;
						}
						// Time scale is restored before the launch is computed; then state 4 is
						// entered and the game notified.
						BattleScreen.ball.setTimeScale(100);
						runSimulation(BattleScreen.ball);
						setMode(4);
						game.onPlayerHit(this);
						// A locked hit asks for a planned return unless bit 8 of pointEndFlags is
						// set.
						if (lockTick != 0 && (BattleScreen.pointEndFlags & 8) == 0) {
							game.planReturn(this);
						}
						if (mode == 1) {
							stateStartTime = System.currentTimeMillis();
							timeR2 = 0;
						}
						// A swing held 8 or more frames, with no lock or one taken at most a frame
						// before contact, moves to icons 9..14.
						if (soundId >= 0 && waitCount >= 8 && (lockTick == 0 || lockStart - lockTick <= 1)) {
							soundId += 6;
						}
					}
				} else {
					soundId = -1;
				}
			}
			// Away riders draw before the effects and home riders after them.
			if (!homeSide) {
				drawSelf();
			}
			if (sprite != null) {
				sprite.advanceWith(GameCanvas.pathTable[0], GameCanvas.pathTable[1]);
			}
			// Contact sound: 2 for difficulty 2 or no icon, 4 for difficulty 5, 5 for icons 3..8,
			// 6 for 9..14.
			if (state == 4 && frame == sweepLen + 1 && !animator.stopped) {
				if (lobbed != 0) {
					GameCanvas.playSound(2);
				} else if (BattleScreen.ball.difficulty == 5) {
					GameCanvas.playSound(4);
				} else {
					switch (soundId) {
					case -1:
						GameCanvas.playSound(2);
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						GameCanvas.playSound(5);
						break;
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
						GameCanvas.playSound(6);
						break;
					default:
						break;
					}
				}
			}
			// The icon shows frame 0 at contact and frame 1 on the next frame, then clears.
			if (soundId != -1) {
				if (frame == sweepLen + 1) {
					BattleScreen.iconSprite.drawFrameAt(GameCanvas.screenGraphics, soundId, 0, screenPos[0], screenPos[1]);
				} else if (frame == sweepLen + 2) {
					BattleScreen.iconSprite.drawFrameAt(GameCanvas.screenGraphics, soundId, 1, screenPos[0], screenPos[1]);
					soundId = -1;
				}
			}
			if (homeSide) {
				drawSelf();
			}
			// A home rider in state 4 or 5 without a lock gets one on frame sweepLen + 5 or at the
			// end, and the bonus is applied.
			if (homeSide && (state == 5 || state == 4) && lockTick == 0 && (frame == -1 || frame == sweepLen + 5)) {
				lockTick = BattleScreen.animFrame + 1;
				applyBonus();
			}
			// At the end a queued action waiting in state 7 starts; otherwise follow-up effects
			// fire, the attack is cleared and the rider stands in state 5.
			if (frame == -1) {
				animator.delays = null;
				BattleScreen.ball.setTimeScale(100);
				soundId = -1;
				if (state == 7 && queuedAction != -1) {
					clearState();
					startQueued();
				} else {
					// The last hit's kinds 3, 4 and 5 at level 3 trigger effect 9 when sideFlag
					// differs from facing and 10 when it matches; effect 11 is flagged only for
					// swing code 31.
					if ((prevKind == 3 || prevKind == 5 || prevKind == 4) && prevSub == 3) {
						Effects.findUsableWithFlag(this, sideFlag != facing ? 9 : 10, true);
					}
					Effects.findUsableWithFlag(this, 11, queued == 31);
					Effects.applyDirty();
					clearState();
					setMode(5);
					placeBet(0, true);
				}
			}
		}
		// A delayed action fires once queuedDelay frames have passed since queuedAt, so one queued
		// at 100 with delay 12 fires at 112; playAction clears the queue.
		if (queuedAction != -1 && queuedDelay > 0 && BattleScreen.animFrame - queuedAt >= queuedDelay) {
			playAction(queuedAction);
		}
	}

	public final void reset() {
		clearQueued();
		resetBet();
		clearState();
		setMode(7);
	}

	/**
	 * Flag bits 0x4/0x8 stop X motion and 0x10/0x20 stop Z motion.
	 */
	public final void onCollision(int flags, int i2, int i3, int i4) {
		if ((0xc & flags) != 0) {
			velocityX = 0;
		}
		if ((0x30 & flags) != 0) {
			velocityZ = 0;
		}
	}

	/**
	 * Only a moving rider is clamped: home Z 19300..35185, away Z 1415..17300, X 3060..15110,
	 * narrowed in state 1 to 9285..13000 or 5170..8885 by side and leftStart.
	 */
	public final void clampPosition() {
		if (velocityX != 0 || velocityZ != 0) {
			if (homeSide) {
				if (posZ < 19300) {
					setPosZ(19300);
				} else if (posZ > 35185) {
					setPosZ(35185);
				}
			} else if (posZ > 17300) {
				setPosZ(17300);
			} else if (posZ < 1415) {
				setPosZ(1415);
			}
			int minX = 3060;
			int maxX = 15110;
			if (state == 1) {
				if (homeSide && leftStart || !homeSide && !leftStart) {
					minX = 9285;
					maxX = 13000;
				} else {
					minX = 5170;
					maxX = 8885;
				}
			}
			// Hitting an X bound stops the computer from chasing lastValue (timeR2 = 1); both
			// bounds cannot be passed at once.
			if (posX < minX) {
				if (mode == 1) {
					timeR2 = 1;
				}
				setPosX(minX);
				return;
			}
			if (posX > maxX) {
				if (mode == 1) {
					timeR2 = 1;
				}
				setPosX(maxX);
			}
		}
	}

	/**
	 * Swaps a prepare or swing at level 1 or 2 (not kinds 1 or 7) to its alternate animation once
	 * per attack: lastTactic = 1 selects selectRaceCode's upper table, the projectile gets
	 * difficulty 2 with adjust 32, and the lock is cleared.
	 */
	private void triggerSmash() {
		if ((subState == 1 || subState == 2) && lastKind != 1 && (attackLevel == 1 || attackLevel == 2)
				&& lastTactic != 1 && lastKind != 7) {
			soundId = -1;
			lastTactic = 1;
			int code = selectRaceCode();
			int variant;
			// A mirrored animation maps the code through Strategy.permutations so it matches the
			// flipped sprite.
			if ((variant = animator.getPalette()) != -1 && animator.useMapping) {
				code = Strategy.permutations[variant][code];
			}
			animator.index = code;
			adjust = 32;
			BattleScreen.ball.difficulty = 2;
			lockTick = 0;
		}
	}

	/**
	 * Any choice other than -1 during prepare first resets the projectile difficulty to 0. Tactic
	 * 0 during an attack (not kind 1) sets difficulty 5; a new cell clears the lock, with 7..9
	 * setting adjust -20 and difficulty 4; repeating a cell after a lock turns 7..9 into
	 * difficulty 3 and others into triggerSmash.
	 */
	public final void setTactic(int tactic) {
		if (tactic != -1 && subState == 1) {
			BattleScreen.ball.difficulty = 0;
		}
		if (tactic == 0) {
			if ((subState == 1 || subState == 2) && lastKind != 1) {
				if (tacticIndex != tactic) {
					tacticIndex = 0;
					lastTactic = -1;
				}
				BattleScreen.ball.difficulty = 5;
				lockTick = 0;
				return;
			}
		} else if (tactic >= 1 && tactic <= 9) {
			if (tacticIndex != tactic) {
				if (mode == 0 && tactic == tacticIndex) {
					return;
				}
				lastTactic = -1;
				tacticIndex = tactic;
				lockTick = 0;
				if (tactic >= 7 && tactic <= 9) {
					adjust = -20;
					BattleScreen.ball.difficulty = 4;
					return;
				}
			} else if (lockTick != 0) {
				if (tactic >= 7 && tactic <= 9) {
					adjust = -20;
					BattleScreen.ball.difficulty = 3;
					lastTactic = -1;
					tacticIndex = tactic;
					lockTick = 0;
					return;
				}
				triggerSmash();
			}
		}
	}

	/**
	 * Enters state 7. Outside a swing, and for actions 20, 21 and 24 even during one, action plays
	 * at once when delay <= 0 or after delay frames; other actions during a swing wait for the
	 * end-of-swing handling in animate. -1 during a swing leaves the swing untouched.
	 */
	public final void reserveSlot(int action, int delay) {
		setMode(7);
		if (action == -1) {
			if (subState == 2) {
				return;
			}
		} else {
			this.queuedAction = action;
			if (subState != 2 || action == 20 || action == 21 || action == 24) {
				if (delay <= 0) {
					playAction(action);
					return;
				}
				this.queuedDelay = delay;
				queuedAt = BattleScreen.animFrame;
			}
		}
		placeBet(0, true);
	}

	/**
	 * Stops the rider and plays action from sprite set 2; remain is -2 for action 0, 0 for 13, 25
	 * and 26, else -1.
	 */
	private void playAction(int action) {
		setMode(10);
		resetBet();
		int remain = -1;
		if (action == 0) {
			remain = -2;
		} else if (action == 13 || action == 25 || action == 26) {
			remain = 0;
		}
		velocityZ = 0;
		animator.delays = null;
		animator.setFrame(BattleScreen.spriteFor(homeSide, 2), action, remain);
		clearQueued();
	}

	// Steps toward (targetX, targetZ); returns true once there
	private boolean moveToward(long targetX, long targetZ) {
		// Within 100 of the target (isqrt of the squared distance) the rider stands and the target
		// counts as reached.
		if (targetX == posX && targetZ == posZ) {
			return true;
		}
		long distance = GameCanvas.isqrt((targetX - posX) * (targetX - posX) + (targetZ - posZ) * (targetZ - posZ), 6);
		int dir;
		if (distance >= 100L) {
			long dx = targetX - posX;
			long dz = targetZ - posZ;
			// Each axis has a dead zone of step / 16, with step from rangeB when the target lies
			// toward higher Z for home or lower Z for away, else rangeA; 1600 gives 100.
			short step = rangeA[skillD - 1];
			if (homeSide && dz > 0L || !homeSide && dz < 0L) {
				step = rangeB[skillD - 1];
			}
			if (dx > step / 16) {
				if (dz < -step / 16) {
					dir = 6;
				} else if (dz > step / 16) {
					dir = 7;
				} else {
					dir = 4;
				}
			} else if (dx < -step / 16) {
				if (dz < -step / 16) {
					dir = 8;
				} else if (dz > step / 16) {
					dir = 5;
				} else {
					dir = 3;
				}
			} else if (dz > step / 16) {
				dir = 1;
			} else if (dz < -step / 16) {
				dir = 2;
			} else {
				dir = 0;
			}
			// Home riders remap the direction through GameCanvas.pairedIndex.
			if (homeSide) {
				dir = GameCanvas.pairedIndex(dir);
			}
			placeBet(dir, false);
		} else {
			dir = 0;
		}
		placeBet(dir, false);
		return dir == 0;
	}

	/**
	 * Zero targets mean none; all also drops the doubles wander point and countdown.
	 */
	private void resetTimers(boolean all) {
		moveTargetX = 0L;
		moveTargetZ = 0L;
		if (all) {
			posSavedX = 0L;
			posSavedZ = 0L;
			wanderDelay = 0;
		}
	}

	@Override
	public final void step() {
		super.step();
		// Only the computer is steered here: serve stages when BattleScreen.state is 2, rally
		// positioning in state 5; each branch sets moveTargetX/Z, and the tail walks toward them
		// or stands.
		if (mode != 1) {
			return;
		}
		// Serve stages pause during an end change or dialog.
		if (BattleScreen.state == 2 && (BattleScreen.changeEnds || BattleScreen.dialogText != null)) {
			return;
		}
		if (BattleScreen.state == 2) {
			switch (state) {
			case 1:
				// State 1: after delayR frames playback starts, with a new delay of a quarter to
				// three quarters of effect part 0's count, or 1 frame on a roll of 10 or less.
				if (BattleScreen.animFrame - timeR >= delayR) {
					timeR = BattleScreen.animFrame;
					int total = BattleScreen.effectSprite.getPartCount(0);
					delayR = GameCanvas.randomInRange(total / 4, total * 3 / 4);
					if (GameCanvas.randomInRange(0, 100) <= 10) {
						delayR = 1;
					}
					startPlayback();
					return;
				}
				break;
			case 2:
				if (BattleScreen.animFrame - timeR >= delayR) {
					int tactic;
					// State 2: the second attempt aims at cell 5; otherwise tacticLevel 0 spreads
					// evenly over cells 1, 3, 4 and 6, 3 favours 1 (60%), and 4 favours 3 and 6
					// (40% each). Without leftStart the columns swap.
					if (BattleScreen.serveAttempt == 1) {
						tactic = 5;
					} else {
						int pick = -1;
						int roll = GameCanvas.randomInRange(1, 100);
						switch (tacticLevel) {
						case 0:
							if (0 < roll && roll <= 25) {
								pick = 1;
							} else if (25 < roll && roll <= 50) {
								pick = 3;
							} else if (50 < roll && roll <= 75) {
								pick = 4;
							} else if (75 < roll && roll <= 100) {
								pick = 6;
							}
							break;
						case 3:
							if (0 < roll && roll <= 60) {
								pick = 1;
							} else if (60 < roll && roll <= 70) {
								pick = 3;
							} else if (70 < roll && roll <= 90) {
								pick = 4;
							} else if (90 < roll && roll <= 100) {
								pick = 6;
							}
							break;
						case 4:
							if (0 < roll && roll <= 10) {
								pick = 1;
							} else if (10 < roll && roll <= 50) {
								pick = 3;
							} else if (50 < roll && roll <= 60) {
								pick = 4;
							} else if (60 < roll && roll <= 100) {
								pick = 6;
							}
							break;
						default:
							break;
						}
						if (!leftStart) {
							switch (pick) {
							case 1:
							case 4:
								pick += 2;
								break;
							case 3:
							case 6:
								pick -= 2;
								break;
							default:
								break;
							}
						}
						tactic = pick;
					}
					setTactic(tactic);
					startSpin();
					timeR = BattleScreen.animFrame;
					// The spin then stops after 4..6 frames on the first attempt ((80..100) * 12 /
					// 200, so 90 gives 5) and 0..1 on others.
					delayR = (BattleScreen.serveAttempt == 0 ? GameCanvas.randomInRange(80, 100) : GameCanvas.randomInRange(0, 20)) * 12 / 200;
					attackLevel = -1;
					return;
				}
				break;
			case 3:
				// State 3: after the wait markEnd records the stop frame.
				if (BattleScreen.animFrame - timeR >= delayR) {
					markEnd();
				}
				break;
			default:
				break;
			}
			return;
		}
		if (state == 10) {
			return;
		}
		if (BattleScreen.state == 5 && state != 7) {
			// idle is the millis before the computer chases: 0 with active touch input, else by
			// seatCounts[1].
			int idle = GameCanvas.touchEnabled && GameCanvas.touchActive ? 0 : idleLimits[GameCanvas.seatCounts[1]];
			if (BattleScreen.pointEndFlags != 0) {
				resetTimers(true);
			} else if (state == 5 && velocityX == 0 && velocityY == 0 && velocityZ == 0) {
				// Standing in state 5, a singles computer that is busy or whose last hit level is
				// known and not 1 or 2 may, by playbackData row 3, move to X 9085 and Z 22300 or
				// 14300 by side.
				if (BattleScreen.lesson == -1) {
					if (!BattleScreen.doubles && (busy || prevSub != -1 && prevSub != 2 && prevSub != 1)
							&& 0 == pickWeighted(3, new int[] { 0, 1 })) {
						if (homeSide) {
							moveTargetZ = 22300L;
						} else {
							moveTargetZ = 14300L;
						}
						if (0 < Math.abs(9085 - posX)) {
							if (9085 < posX) {
								moveTargetX = 9085L;
							} else {
								moveTargetX = 9085L;
							}
						} else {
							moveTargetX = posX;
						}
					} else if (System.currentTimeMillis() - stateStartTime >= rushDelays[levels[4]]) {
						// Otherwise, after rushDelays[levels[4]] ms, it heads back toward X 9085
						// or a doubles spot.
						int goalX = 9085;
						int goalZ = posZ;
						moveTargetZ = posZ;
						if (BattleScreen.doubles) {
							Projectile partner = BattleScreen.teammateOf(this);
							int partnerX = partner.posX;
							int partnerZ = partner.posZ;
							int mid = 18300 + (homeSide ? 1 : -1) * 9142;
							int front = 18300 + (homeSide ? 1 : -1) * 6400;
							int back = 18300 + (homeSide ? 1 : -1) * 11885;
							// In doubles, if both partners are nearer than the mid line (9142 from
							// 18300) this rider goes to 11885 out; if both are beyond it, to 6400.
							if (homeSide && posZ <= mid && partnerZ < mid || !homeSide && posZ >= mid && partnerZ > mid) {
								goalZ = back;
							} else if (homeSide && posZ >= mid && partnerZ > mid || !homeSide && posZ <= mid && partnerZ < mid) {
								goalZ = front;
							}
							scanCount--;
							// Partners on the same X side count scanCount down toward (5425 -
							// |posX - 9085|) * 8 / 5425, 8 at X 9085 and 4 at 2712 off; at 0 the
							// rider crosses to 11797 or 6373. Partners on different sides keep to
							// their own side's spot.
							if (posX <= 9085 && partnerX < 9085 || posX >= 9085 && partnerX > 9085) {
								int limit;
								if ((limit = (5425 - Math.abs(posX - 9085) << 3) / 5425) < 0) {
									scanCount = 0;
								} else if (limit < scanCount) {
									scanCount = limit;
								}
								if (scanCount == 0) {
									if (posX <= 9085) {
										goalX = 11797;
									} else if (posX > 9085) {
										goalX = 6373;
									}
									scanCount = Integer.MAX_VALUE;
								}
							} else {
								if (posX <= 9085) {
									goalX = 6373;
								} else if (posX > 9085) {
									goalX = 11797;
								}
								scanCount = Integer.MAX_VALUE;
							}
						}
						int diff = posX - goalX;
						// reach is chaseRange[levels[4]] at 70..100%; the rider stops reach short
						// of goalX, or past it on a 10% sign flip: posX 12000, goalX 9085 and
						// reach 1600 give 10685. Within reach and already at goalZ, no target is
						// set.
						int reach = chaseRange[levels[4]] * GameCanvas.randomInRange(70, 100) / 100;
						int sign = diff > 0 ? 1 : diff == 0 ? 0 : -1;
						if (GameCanvas.randomInRange(0, 100) < 10) {
							sign = -sign;
						}
						int far;
						if ((far = goalX != 0 && Math.abs(diff) > reach ? 1 : 0) == 0 && goalZ == posZ) {
							resetTimers(false);
						} else {
							if (far != 0) {
								moveTargetX = goalX + sign * reach;
							}
							if (goalZ != posZ) {
								moveTargetZ = goalZ;
							}
						}
					} else {
						resetTimers(false);
					}
				} else {
					resetTimers(false);
				}
			} else if (state == 6) {
				// During an attack, with no tactic set and the player's wildcard spin not stopped
				// at the peak, a nonzero landing class at aim entry 4 makes the computer hold off
				// on a roll below 90; otherwise it chooses now.
				if (subState != 0) {
					resetTimers(true);
					if ((!BattleScreen.player.wildcard || !BattleScreen.player.lastRow) && tacticIndex == -1
							&& !searching) {
						searching = BattleScreen.classifyLanding(BattleScreen.ball.aimTable[4][0],
								BattleScreen.ball.aimTable[4][1]) != 0 && GameCanvas.randomInRange(0, 100) < 90;
						if (!searching) {
							RaceRider opponent = BattleScreen.receiverOf(this);
							// In doubles the receiver's partner is used instead when it stands
							// farther from 18300 on that side.
							if (BattleScreen.doubles) {
								RaceRider partner = BattleScreen.teammateOf(opponent);
								if (opponent.homeSide && partner.posZ > opponent.posZ
										|| !opponent.homeSide && partner.posZ < opponent.posZ) {
									opponent = partner;
								}
							}
							int followUp = 0;
							if (BattleScreen.lesson != -1) {
								setTactic(4);
							} else {
								// busy, from row 0, aims away from the opponent: the cells 1..3
								// columns are compared with the opponent's X, busy takes the two
								// others, and otherwise the nearest column is used twice.
								// cellBufferA serves as timeToReach output and then as the choice
								// pair; every X is read before the pair is written.
								busy = 0 == pickWeighted(0, new int[] { 0, 1 });
								int[] spots = GameCanvas.cellBufferA;
								timeToReach(spots, 1);
								int leftX = spots[0];
								timeToReach(spots, 2);
								int midX = spots[0];
								timeToReach(spots, 3);
								int rightX = spots[0];
								int opponentX = opponent.posX;
								int leftGap = Math.abs(leftX - opponentX);
								int midGap = Math.abs(midX - opponentX);
								int rightGap = Math.abs(rightX - opponentX);
								int[] choices = GameCanvas.cellBufferA;
								int nearest;
								if (leftGap <= midGap) {
									nearest = leftGap;
									if (busy) {
										choices[0] = 2;
										choices[1] = 3;
									} else {
										choices[0] = 1;
										choices[1] = 1;
									}
								} else {
									nearest = midGap;
									if (busy) {
										choices[0] = 1;
										choices[1] = 3;
									} else {
										choices[0] = 2;
										choices[1] = 2;
									}
								}
								if (nearest > rightGap) {
									if (busy) {
										choices[0] = 1;
										choices[1] = 2;
									} else {
										choices[0] = 3;
										choices[1] = 3;
									}
								}
								int pick = GameCanvas.randomInRange(0, 1);
								// Beyond 2000 from 18300 with row 1 picking 4, the cell comes from
								// 7..9; otherwise from 1..3 or 4..6 at random.
								setTactic(Math.abs(posZ - 18300) > 2000 && 4 == pickWeighted(1, new int[] { 4, 5 })
										? choices[pick] + 6 : choices[pick] + 3 * GameCanvas.randomInRange(0, 1));
								int extra = 0;
								// An opponent within 4000 of 18300 with row 1 picking 2 makes the
								// computer switch to tactic 0, in singles only.
								if (Math.abs(opponent.posZ - 18300) <= 4000 && 2 == pickWeighted(1, new int[] { 2, 3 })) {
									extra = 2;
								}
								followUp = extra;
								if (extra == 2 && BattleScreen.doubles) {
									followUp = 0;
								}
							}
							if (followUp == 1) {
								if (subState == 1 && (lastKind == 5 || lastKind == 4)) {
									triggerSmash();
								}
							} else if (followUp == 2) {
								setTactic(0);
							}
						}
					}
				} else if (System.currentTimeMillis() - stateStartTime > idle && BattleScreen.lesson == -1) {
					// Without an attack, after idle ms outside lessons, a doubles rider not
					// waiting gets no target and falls to wandering.
					if (BattleScreen.doubles && !waiting) {
						resetTimers(false);
					} else {
						int[][] table = BattleScreen.ball.aimTable;
						// It chases lastValue in X when not at level 1, at least aimX / 16 away,
						// not blocked by timeR2, with the path's last entry on its side of posZ;
						// otherwise it heads for midpoints of aim entries, using entries 13/4 or
						// entry 3 ± 100 where entries hold -118850, and sets timeR2.
						if (attackLevel != 1 && Math.abs(lastValue - posX) >= aimX[skillD - 1] / 16 && timeR2 == 0
								&& (!homeSide || table[table.length - 1][1] >= posZ)
								&& (homeSide || table[table.length - 1][1] <= posZ)) {
							if (lastValue != 0) {
								moveTargetX = lastValue;
								moveTargetZ = posZ;
							} else {
								resetTimers(true);
							}
						} else {
							if (table[5][0] == -118850) {
								moveTargetX = table[13][0] + table[4][0] >> 1;
							} else {
								moveTargetX = table[5][0] + table[3][0] >> 1;
							}
							if (table[2][0] > -118850) {
								moveTargetZ = table[3][1] + table[2][1] >> 1;
							} else if (homeSide) {
								moveTargetZ = table[3][1] - 100;
							} else {
								moveTargetZ = table[3][1] + 100;
							}
							timeR2 = 1;
						}
					}
				}
			}
			// With no target a doubles rider in state 5 or 6 wanders: after 13..20 frames it picks
			// a point 500..800 in X from its home spot, on the side away from where it stands,
			// walks there slowly with flag set, and clears it on arrival.
			if (moveTargetX == 0L && moveTargetZ == 0L) {
				if (BattleScreen.doubles && subState == 0 && (state == 6 || state == 5) && BattleScreen.pointEndFlags == 0) {
					if (posSavedX != 0L && posSavedZ != 0L) {
						flag = true;
						if (moveToward(posSavedX, posSavedZ)) {
							wanderDelay = 0;
							posSavedX = 0L;
							posSavedZ = 0L;
						}
						flag = false;
						return;
					}
					if (wanderDelay == 0) {
						wanderDelay = GameCanvas.randomInRange(13, 20);
					} else if (--wanderDelay == 0) {
						posSavedX = posTargetX + (posX > posTargetX ? -1 : 1) * GameCanvas.randomInRange(500, 800);
						posSavedZ = posDestZ;
					}
					placeBet(0, false);
					return;
				}
				placeBet(0, false);
			} else {
				// A target on one axis keeps the current position on the other; on arrival doubles
				// riders adopt it as the home spot and timeR2 blocks a new chase.
				if (moveTargetX == 0L) {
					moveTargetX = posX;
				}
				if (moveTargetZ == 0L) {
					moveTargetZ = posZ;
				}
				if (moveToward(moveTargetX, moveTargetZ)) {
					if (BattleScreen.doubles) {
						posTargetX = moveTargetX;
						posDestZ = moveTargetZ;
					}
					resetTimers(true);
					timeR2 = 1;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Plays the marker at markerPos until advanceWith returns -1, then drops both.
	 */
	private void drawMarker() {
		if (marker != null) {
			marker.playSound(40);
			int finished = marker.advanceWith(markerPos[0], markerPos[1]) == -1 ? 1 : 0;
			marker.playSound(-1);
			if (finished != 0) {
				marker = null;
				markerPos = null;
			}
		}
	}

	// Picks one of options using the weights in playbackData for the given row
	private int pickWeighted(int row, int[] options) {
		int level = levels[row];
		// Row 0 at difficulty 6 or more raises the level by levelBonus, capped at 4.
		if (row == 0 && BattleScreen.difficulty >= 6) {
			level = Math.min(level + GameCanvas.levelBonus[GameCanvas.seatCounts[1]], 4);
		}
		// Options take consecutive slices of the 1..100 roll: weights 30 and 70 return the first
		// for 1..30 and the second above; if the weights sum below the roll, the last option is
		// returned.
		int roll = GameCanvas.randomInRange(1, 100);
		int sum = 0;
		for (int i = 0; i < options.length; i++) {
			byte weight = playbackData[row][options[i]][level];
			if (roll <= sum + weight) {
				return options[i];
			}
			sum += weight;
		}
		return options[options.length - 1];
	}

	/**
	 * Stores 1-based bytes as 0-based levels in another order: data[1] drives levels[4]
	 * (rushDelays, chaseRange) and data[3] levels[1].
	 */
	final void loadLevels(byte[] data) {
		levels[0] = data[0] - 1;
		levels[1] = data[3] - 1;
		levels[2] = data[2] - 1;
		levels[3] = data[4] - 1;
		levels[4] = data[1] - 1;
	}

	/**
	 * Clears every slot, since zero speed is skipped by drawTrails, and resets
	 * Projectile.ghostIndex; trailIndex keeps its position.
	 */
	static void clearTrails() {
		for (int i = 0; i < 10; i++) {
			trailPoints[i][0] = 0;
			trailPoints[i][1] = 0;
			trailPoints[i][2] = 0;
		}
		Projectile.ghostIndex = 0;
	}

	/**
	 * Only courtType 0 draws trails, at alpha 40 and camera-relative: a stored Y of 156 or more
	 * uses frames 57/58, smaller 59/60, each by speed sign; alpha is reset afterwards.
	 */
	static void drawTrails() {
		BattleScreen.iconSprite.setBlendAlpha(40);
		if ((BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) == 0) {
			for (int i = 0; i < 10; i++) {
				if (trailPoints[i][2] != 0) {
					int x = trailPoints[i][0] - BattleScreen.cameraX;
					int y = trailPoints[i][1] - BattleScreen.cameraY;
					if (trailPoints[i][1] >= 156) {
						int frame = trailPoints[i][2] < 0 ? 57 : 58;
						BattleScreen.iconSprite.drawFrameDefault(GameCanvas.screenGraphics, frame, x, y, 0);
					} else {
						int frame = trailPoints[i][2] < 0 ? 59 : 60;
						BattleScreen.iconSprite.drawFrameDefault(GameCanvas.screenGraphics, frame, x, y, 0);
					}
				}
			}
		}
		BattleScreen.iconSprite.setBlendAlpha(-1);
	}
}
