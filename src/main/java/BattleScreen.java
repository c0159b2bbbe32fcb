/*
 * Runs one tennis match screen, with nearly all of its state held in static fields that these
 * methods share. loadStep builds sprites, arrays, players and the court picture over twenty calls,
 * then starts a match through setupMatch or the lesson sequence through startLesson. Each frame,
 * update moves the camera and the draw list, runs the state machine in state, and paints the
 * court, bodies, net, ball and overlays. Callbacks from play (onServeStart, onPlayerHit, onBounce,
 * checkNetHit) set bits in pointEndFlags and call endPoint, which passes the winner to awardPoint
 * to update gameScores, setGames and setsWon. Court coordinates go through project and
 * toCourtScreen onto a 188 by 168 picture that the camera scrolls, and releaseMatch drops every
 * reference when the screen closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    private static int paramHigh = 5;
    private static int paramLow = 3;
    /**
     * Minus binds tighter than the shift, so this is (5 - 3) >> 1, which is 1.
     */
    private static int paramHalfDiff = BattleScreen.paramHigh - BattleScreen.paramLow >> 1;
    /**
     * Frame clock. pointEndFrame, introStartFrame, dialogStart, stepTimerStart and firstServeFrame
     * store it, and delays are measured as differences against it, such as animFrame -
     * pointEndFrame >= 30.
     */
    static int animFrame;
    /**
     * Indexed as zoneTable[nearestLineX][nearestLineZ] by computeHitZone when a landing is within
     * 400 of both a side line and a depth line. The byte becomes hitZone, which drawHitIndicator
     * turns into line bars.
     */
    public static byte[][] zoneTable;
    /**
     * Depth positions of the five court lines, rising from 6355 to 30185. Index 2 is 18300, the z
     * that the net and wrong-half checks test, and indices 1 and 3 sit 6400 either side of it.
     * boundNear and boundFar index this array.
     */
    private static int[] lineZ;
    /**
     * Side line x positions, symmetric about 9085: the inner pair 1 and 3 lie 4115 from it and the
     * outer pair 0 and 4 lie 5425 from it. Singles rally bounds use indices 1..3 and doubles rally
     * bounds use 0..4.
     */
    private static int[] lineX;
    /**
     * Point labels indexed by points won, so only 0..3 are valid. Once both sides reach 3, the
     * score text is built from other strings instead.
     */
    public static final String[] timeLabels;
    /**
     * Three bytes per court type, read by buildCourt at type * 3 into surfaceBase, surfaceBounce
     * and surfaceSpeed. Type 2 reads entries 6, 7 and 8.
     */
    static byte[] surfaceParams;
    /**
     * String id of the hint shown at the start of a point (15, 16 or 17), or 0. awardPoint rewards
     * the player when a hinted point ends level and the player won it.
     */
    private static int pointHint;
    private static boolean tutorialMode;
    /**
     * Chooses the clock for dialog timeouts: animFrame when true, GameCanvas.tickCount when false.
     */
    private static boolean msgUseFrameTimer;
    private static boolean msgWide;
    private static boolean msgCentered;
    /**
     * String id of the last result line: 24 after a game, 25 after a set, 26 after the match. The
     * score overlay picks its sound queue by it.
     */
    private static int resultMsgId;
    /**
     * Three sound ids played when msgTimer reaches 30, 12 and 0, where -1 means silence.
     * queueSounds fills the first two, and the third is cleared after each message ends.
     */
    private static int[] soundQueue;
    private static int soundQueueIndex;
    public static int difficulty;
    public static int matchMode;
    /**
     * Twelve slots of moving bodies that updateDrawList steps each frame. The ball is added when
     * served and removed once the pause after a point is over.
     */
    protected static Projectile[] drawList;
    /**
     * Off-screen court picture, 188 by 168, built by buildCourt and drawn each frame at minus the
     * camera offset. The scoreboard and clock are drawn straight into it.
     */
    static Image courtImage;
    // Graphics of courtImage, kept so SpriteSheet can clip drawing to the image size.
    static Graphics frameGraphics;
    static Projectile ball;
    static RaceRider player;
    /**
     * When set, setupMatch resumes a saved match with this server instead of playing the intro
     * pan, and loading keeps courtEnd as saved.
     */
    static RaceRider savedServer;
    protected static boolean doubles;
    public static SpriteSheet[] playerSprites;
    public static SpriteSheet effectSprite;
    public static SpriteSheet iconSprite;
    /**
     * Court type 0..3. Several switches treat 3 as 2, and type 3 skips the overlay, scoreboard and
     * clock drawing.
     */
    static int courtType;
    static boolean altCourt;
    public static int surfaceBounce;
    public static int surfaceSpeed;
    public static int surfaceBase;
    static RaceRider opponent;
    /**
     * Every created body, up to four, in creation order. playerCount is its fill level, and all
     * per-player loops run only up to it.
     */
    private static RaceRider[] players;
    static int playerCount;
    /**
     * Which half the ball is headed for: true means z above 18300. onPlayerHit sets it to the
     * opposite of the hitter's homeSide, and a bounce on the other half ends the point with flag
     * 4.
     */
    static boolean ballSide;
    private static RaceRider partner;
    private static RaceRider opponentPartner;
    /**
     * Doubles only: the last body on each side to hit. planReturn records them and onServeStart
     * resets them to player and opponent; endPoint lets them play the big reaction.
     */
    private static RaceRider lastNearHitter;
    private static RaceRider lastFarHitter;
    /**
     * Doubles receiver choice, 0 or 1. receiverOf returns the diagonal opponent at 0 and that
     * opponent's teammate at 1. It toggles after each counted point and resets when the server
     * changes.
     */
    static int serveRotation;
    static RaceRider server;
    /**
     * Screen state driven by update: 1 intro pan, 2 before the serve, 5 rally, 7 statistics, 8
     * replay prompt, 11 lesson dialog, 12 line challenge.
     */
    static int state;
    static SpriteSheet netSprite;
    static SpriteSheet[] opponentSprites;
    private static SpriteSheet courtOverlaySprite;
    private static SpriteSheet linesSprite;
    private static SpriteSheet introSprite;
    /**
     * Plays the landing marker icon in rallies. handlePlayerInput also reads its finished flag for
     * serve timing, and in practice shots its part count sizes the aiming range.
     */
    static Animation markerAnim;
    private static Animation netAnim;
    /**
     * Indices into lineX and lineZ of the lines nearest the last classified landing.
     * classifyLanding writes them and computeHitZone reads them.
     */
    private static int nearestLineX;
    private static int nearestLineZ;
    /**
     * Result of the last classifyLanding call: 0 in, 1 wide, -1 elsewhere. drawHitIndicator picks
     * the in or out mark by it.
     */
    private static int landingResult;
    /**
     * Signed distance from the last landing to the nearest depth line. onPlayerHit sets both
     * offsets to -118850 so a fresh hit never reuses the previous landing, and a challenge
     * overwrites them with a fixed 360 or 33.
     */
    private static int offsetZ;
    private static int offsetX;
    /**
     * Which line bars the hit indicator draws: 0 none, 1 a depth line only, 2 a side line only,
     * otherwise a zoneTable value for a corner. It is reset to 0 on each hit and after 30 frames.
     */
    private static int hitZone;
    /**
     * Ball velocity saved at the bounce, so drawHitIndicator can slant the ball's approach. A
     * challenge stores a negative z speed.
     */
    private static int ballVelX;
    private static int ballVelZ;
    /**
     * Hits in the current point, with the serve counted as 1; startPoint zeroes it. The return is
     * checked while it is still 1, and endPoint treats 1 or less as a serve fault.
     */
    static int shotCount;
    static int totalShots;
    /**
     * Bits saying why the point ended: 1 ball stopped by the net, 2 landed out, 4 landed on the
     * hitter's own half, 8 a return by a hitter whose endFlag is up or, in doubles, by the wrong
     * player, 0x10 second bounce. endPoint also reads 0x20. Zero means the point is still live.
     */
    static int pointEndFlags;
    /**
     * animFrame when the point ended, or 0. The pause between points, the hint flashing and the
     * hit indicator all count from it.
     */
    private static int pointEndFrame;
    /**
     * Current landing box as indices: boundLeft and boundRight into lineX, boundNear and boundFar
     * into lineZ. onPlayerHit sets them before each shot's landing is judged.
     */
    private static int boundLeft;
    private static int boundFar;
    private static int boundRight;
    private static int boundNear;
    /**
     * Court point of an out bounce, used to place the popup for call 11.
     */
    private static int lastBounceX;
    private static int lastBounceZ;
    /**
     * Eight-int scratch buffer shared by projection, drawing and the doubles choice in the rally.
     * Its contents are valid only right after the call that filled them.
     */
    private static final int[] tmpPoint;
    /**
     * Games needed per set, seatCounts[2] + 2. Only a value of 6 brings in the two-game margin and
     * the tie-break at 6-6.
     */
    private static int gamesPerSet;
    /**
     * Number of sets in a match, 2 * seatCounts[3] + 1, so 1, 3, 5 and so on. A side needs (bestOf
     * + 1) / 2 sets, for example 2 of 3.
     */
    static int bestOf;
    static int gameIndex;
    static int setIndex;
    /**
     * 0 on the first serve, 1 on the second. endPoint increments it on a fault, and resetServe
     * puts it back to 0 after every point scored.
     */
    public static int serveAttempt;
    public static boolean matchOver;
    /**
     * Run of consecutive points: negative counts the player's wins, positive the opponent's. A run
     * longer than 5 either way gives the loser reaction 3 and starts over.
     */
    private static int streak;
    /**
     * Who won the last point, for the celebration check: 1 the player, -1 the opponent, 2 the
     * player with a highlight shot, 0 none.
     */
    private static int lastPointWinner;
    static String hintText;
    /**
     * String id of the call shown after a point, or -1. Call 11 is shown as a popup at the bounce;
     * 12 and 14 are shown as centred text.
     */
    private static int callMsgId;
    /**
     * What the score overlay shows after the call: -1 nothing, -2 the point score, 1 the result
     * line in resultText.
     */
    private static int scoreMsgMode;
    private static String resultText;
    /**
     * Countdown in frames for the current overlay message; its value also paces the sound queue.
     */
    private static int msgTimer;
    private static Image partnerCard;
    private static Image playerCard;
    static boolean scoreDirty;
    static int rightSoftkey;
    static int leftSoftkey;
    /**
     * Set when the left soft key with action 17 is pressed. The next frame uses it to cut short
     * waits and animations, and update clears it before checking the key again.
     */
    private static boolean skipRequested;
    /**
     * Intro-name countdown, -118850 when idle. From 0 it climbs to at most 5, is negated when its
     * end condition is met, then climbs back to 0 and goes idle. For example, 5 becomes -5 and
     * ends five frames later.
     */
    private static int introTimer;
    private static int introStartFrame;
    /**
     * Poses passed to onTick after a point: 0 plain, 1 winner, 2 big winner, 3 after a long losing
     * run, 19 for a singles match win when isRoundOver is true, -1 in lessons.
     */
    private static int playerReaction;
    private static int opponentReaction;
    /**
     * Stage of the sequence between points, run in update: 0 none, 1 set up a transition scene, 2
     * wait for it, 3 start the next point, 4 wait for a serve cutscene, 5 wait for the walk-on
     * after changing ends.
     */
    private static int interludeStage;
    /**
     * Counts 2, 1, 0 over successive points in startPoint. startCutscene sees 0 one point in three
     * and gives the server its 6 or 7 animation.
     */
    private static int changeoverCounter;
    /**
     * Cutscene poses for each side, reset to -1 on each hit. A value of 0 or more makes the next
     * pause set up that pose.
     */
    private static int playerCutscene;
    private static int opponentCutscene;
    /**
     * Overlay mode between points: 0 normal score messages, 1 the change-ends dialog, 2 set during
     * the walk-on. Any nonzero value hides the score messages and keeps the dialog updating.
     */
    private static int interludeMode;
    /**
     * Ten stat rows by two columns, column 0 when the player's side served. Rows: 0/4 first/second
     * serves, 1/5 serves that led to play or a server point, 3/7 server points, 2/6 unreturned
     * serves, 8 double faults, 9 hits whose lastKind is 1 (column by the hitter's side).
     */
    static int[][] matchStats;
    /**
     * Which end the player's side plays from, 1 or 2. It selects the court picture frames, walk
     * positions and camera start.
     */
    static int courtEnd;
    public static boolean changeEnds;
    /**
     * True while the ball still has to be drawn this frame. drawBallIfBehind draws it once, before
     * the first body nearer than the ball.
     */
    private static boolean ballVisible;
    /**
     * Court x and z of the landing marker until projectMarker turns them into court-picture pixels
     * in place. markerX 0 means no marker.
     */
    private static int markerX;
    private static int markerZ;
    /**
     * Sound ids by points won, all -1, so the plain score calls queue silence.
     */
    private static int[] scoreSounds;
    /**
     * Perspective settings from the constructor: eye distance, scale, and the cosine and sine of
     * the tilt, all read by project.
     */
    private static int projDistance;
    private static int projScale;
    private static long projCos;
    private static long projSin;
    /**
     * When true, updateCamera follows the focus player. The intro pan and setCamera turn it off,
     * and resetCamera turns it back on.
     */
    private static boolean cameraFollow;
    /**
     * Resting camera offset inside the court picture. cameraTargetX and cameraAltX start from it,
     * and followBody offsets around it.
     */
    private static int cameraHomeX;
    private static int cameraHomeY;
    static int cameraX;
    static int cameraY;
    private static int cameraStepY;
    private static int cameraStepX;
    private static int cameraTargetX;
    /**
     * Camera x wanted by followBody when the focus body is near a side edge. It is used when the
     * target is unchanged and lies strictly between 0 and 60.
     */
    private static int cameraAltX;
    private static int[] tmpProj;
    /**
     * Screen-space projection of the corner at x 3660, z 30185. Together with screenMaxX it sets
     * the scale of toCourtScreen.
     */
    private static int screenMinX;
    private static int screenMinY;
    private static int screenMaxX;
    /**
     * Eighteen achievement counters cleared per match. 0 and 2 count the player's aces and 1 their
     * current run of aces; 3, 6 and 9, with the slots after them, count levelled hinted points; 12
     * to 14 track level scores per game; 15 and 16 count games won against serve; 17 counts fast
     * winners.
     */
    private static int[] counters;
    /**
     * Flags for the match-end awards. opponentHeld is set once the opponent's side wins a game on
     * its own serve; wasBroken is set once the player's side loses a game on its own serve.
     */
    private static boolean opponentHeld;
    private static boolean wasBroken;
    /**
     * Challenges left, 3 per match; only a call that is upheld uses one.
     */
    static int challenges;
    /**
     * Frames left to start a challenge, 20 when it is offered. At 0 the out call stands.
     */
    private static int challengeTimer;
    private static int challengeX;
    private static int challengeZ;
    /**
     * challengeActive means the review animation is playing. challengeDone means the challenge for
     * this bounce is settled, which stops the out sound and the saved x speed from being replaced.
     * challengeOverturned means the review found the ball in.
     */
    private static boolean challengeActive;
    private static boolean challengeDone;
    private static boolean challengeOverturned;
    private static Animation hudAnim;
    static SpriteSheet hudSprite;
    /**
     * Points per game as 3 sets × 13 games × 2 sides, at index setIndex * 26 + gameIndex * 2 +
     * side. Set 1, game 4, far side is 26 + 8 + 1 = 35.
     */
    static byte[] gameScores;
    /**
     * Games won per set and side, 3 sets by 2.
     */
    static byte[][] setGames;
    /**
     * Sets won by the player's side (0) and the opponent's side (1).
     */
    static byte[] setsWon;
    static String dialogText;
    private static int dialogType;
    private static int dialogResult;
    private static int dialogHeight;
    /**
     * Line-break offsets from wrapText, saved so updateDialog can restore SpriteSheet's shared
     * lineOffsets and lineCount before drawing.
     */
    private static short[] dialogBreaks;
    private static int dialogLines;
    private static int dialogStart;
    /**
     * Frames or ticks after dialogStart when the dialog closes by itself; 0 means wait for a key.
     */
    private static int dialogTimeout;
    /**
     * Set when lesson 0 moves into play. The next dismissal of the intro dialog then only clears
     * it instead of calling finishIntro.
     */
    private static boolean tutorialAdvance;
    /**
     * Lesson number 0..4, or -1 in a real match. Many scoring, hint and drawing steps are skipped
     * while it is not -1.
     */
    static int lesson;
    static int lessonStep;
    /**
     * Pending lesson step: stepTimerStart is animFrame when armed (0 when none), stepDelay the
     * frames to wait, and stepNext the step to go to (-1 means the next one).
     */
    private static int stepTimerStart;
    private static int stepDelay;
    private static int stepNext;
    /**
     * Practice shots fired in lesson step 3, at most 10.
     */
    private static int practiceShots;
    /**
     * animFrame of the first lesson serve by a body in mode 1; set to -1 when lesson step 1 fails.
     */
    private static int firstServeFrame;
    private static int tutorialFails;
    private static int tutorialRallies;
    private static int tutorialHits;
    /**
     * Extra ball for the practice in lesson step 3. It is created on the first digit press and
     * dropped when the step ends.
     */
    private static Projectile practiceBall;
    /**
     * String ids of lesson dialogs, one row per lesson, indexed by step 0..7. Lesson 0 has text
     * only for steps 0, 6 and 7.
     */
    private static int[][] lessonTexts;
    /**
     * Lesson that setStep saw last. When the lesson changes, the player's x is restored from
     * savedPlayerX, which is captured on entering lesson 0.
     */
    private static int lastLesson;
    private static int savedPlayerX;

    static {
        int[][] colorRamps = {{14342874, 10724259, 5460819}, {3064831, 2274295, 2267630, 2266075, 1143233},
                {9430362, 10015822, 8569924, 40971, 4427342}, {16568686, 16562231, 16098054, 15235400, 12744458},
                {16533252, 16713489, 12460800, 11536899, 5637376}};
        int[] rampLengths = {50, 30, 30, 63, 50};
        int[] rampOffsets = {54, 45, 15, 15, 55};
        int[] framesStand = {318, 326};
        int[] framesRun = {319, 328};
        int[] framesServe = {320, 330};
        int[] framesSwing = {321, 332};
        int[] framesLob = {322, 334};
        int[] framesSmash = {323, 335};
        int[] framesVolley = {324, 338};
        short[] layoutCoords = {102, 33, 203, 106, 18, 36, 97, 35, 90, 36, 121, 44, 105, 36, 46, 102, 94, 23, 127, 21,
                106, 29, 101, 29, 133, 23, 105, 35, 106, 33};
        animFrame = 0;
        lineZ = new int[]{6355, 11900, 18300, 24700, 30185};
        lineX = new int[]{3660, 4970, 9085, 13200, 14510};
        timeLabels = new String[]{"0", "15", "30", "40"};
        msgCentered = false;
        difficulty = 3;
        tmpPoint = new int[8];
        scoreSounds = new int[]{-1, -1, -1, -1};
        tmpProj = new int[2];
        lessonTexts = new int[][]{{39, -1, -1, -1, -1, -1, 59, 60}, {45, 46, 47, 48, 43, 49, 59, 60},
                {50, 40, 41, 51, 43, 52, 59, 60}, {53, 40, 41, 54, 43, 55, 59, 60}, {56, 40, 41, 57, 43, 58, 59, 60}};
    }

    /**
     * Sets up the perspective, measures the court's projected width, and clears the camera, the
     * marker and lesson progress for later frames.
     */
    public BattleScreen(int matchMode) {
        challenges = 3;
        BattleScreen.matchMode = matchMode;
        playerCount = 0;
        surfaceBounce = 0;
        surfaceSpeed = 0;
        surfaceBase = 0;
        cameraFollow = true;
        int screenScale = 1500;
        int distance = 77600;
        int angle = 174;
        projDistance = distance;
        projScale = 1500;
        projCos = GameCanvas.cosValue(174);
        projSin = GameCanvas.sineValue(174);
        cameraHomeX = 23;
        if (23 < 0) {
            cameraHomeX = 0;
        }
        cameraHomeY = 6;
        if (6 < 0) {
            cameraHomeY = 0;
        }
        cameraTargetX = cameraHomeX;
        cameraAltX = cameraHomeX;
        // Projecting the two corners at z 30185 fixes screenMinX, screenMinY and screenMaxX, which
        // scale every later toCourtScreen call. The projection fields must therefore be set before
        // this.
        project(tmpPoint, 3660, 0, 30185);
        screenMinX = tmpPoint[0];
        screenMinY = tmpPoint[1];
        project(tmpPoint, 14510, 0, 30185);
        screenMaxX = tmpPoint[0];
        resetCamera();
        clearMarker();
        tutorialAdvance = false;
        lesson = -1;
        // A zero delay disarms any pending lesson step timer.
        scheduleStep(0, -1);
        firstServeFrame = 0;
        tutorialFails = 0;
        tutorialRallies = 0;
        tutorialHits = 0;
        practiceShots = 0;
    }

    /**
     * Match mode 15 turns on the net check, position resets and line drawing.
     */
    public BattleScreen() {
        this(15);
    }

    /**
     * Reads the rules from GameCanvas.seatCounts: for example, seatCounts[2] of 4 and
     * seatCounts[3] of 1 give 6-game sets, best of 3. doubles follows GameCanvas.isInProgress.
     */
    private static void initMatchRules() {
        serveRotation = 0;
        doubles = GameCanvas.isInProgress();
        gamesPerSet = GameCanvas.seatCounts[2] + 2;
        bestOf = 2 * GameCanvas.seatCounts[3] + 1;
        // Only a fresh match starts at end 1; a resumed one keeps its saved courtEnd.
        if (savedServer == null) {
            courtEnd = 1;
        }
        changeEnds = false;
    }

    /**
     * Drops the match's strings and shared HUD references; releaseMatch then clears the rest, and
     * a scratch buffer of 8000 is requested for what comes next.
     */
    public static void unload() {
        GameCanvas.clearStrings(2);
        GameScreen.messageTarget = null;
        if (GameScreen.targetTimer != null) {
            GameScreen.targetTimer.sequence = null;
        }
        GameScreen.targetTimer = null;
        if (Projectile.hudSprite != null) {
            Projectile.hudSprite.sequence = null;
        }
        Projectile.hudSprite = null;
        GameCanvas.gameModel = null;
        GameScreen.messageFont = null;
        releaseMatch();
        SpriteSheet.ensureScratchBuffer(8000);
    }

    /**
     * Stat column: 0 when the player's side serves, 1 otherwise.
     */
    private static int statsColumn() {
        if (player.homeSide == server.homeSide) {
            return 0;
        }
        return 1;
    }

    /**
     * Called when a serve starts. It counts the serve attempt, clears the end flags, has the
     * server serve and enters rally state 5. Any exception ends it quietly, keeping the steps
     * already done.
     */
    public void onServeStart() {
        try {
            if (doubles) {
                lastNearHitter = player;
                lastFarHitter = opponent;
            }
            // Attempt 0 counts as a first serve in row 0; a second attempt counts in row 4.
            if (serveAttempt == 0) {
                matchStats[0][statsColumn()]++;
            } else {
                matchStats[4][statsColumn()]++;
            }
            pointEndFrame = 0;
            pointEndFlags = 0;
            server.serve();
            GameCanvas.startReadout(0, 0);
            // onPlayerHit must run before planReturn: it flips ballSide, which planReturn reads to
            // choose who prepares.
            onPlayerHit(server);
            planReturn(server);
            ball.clearTrail();
            // The ball joins the draw list, so updateDrawList steps it each frame.
            GameCanvas.addToPool(drawList, ball);
            lastBounceX = 0;
            lastBounceZ = 0;
            callMsgId = -1;
            scoreMsgMode = -1;
            msgTimer = 0;
            state = 5;
            // In lessons every serve counts as a rally, and the frame of the first serve by a mode
            // 1 server is kept.
            if (lesson != -1) {
                tutorialRallies++;
                if (firstServeFrame == 0 && server.mode == 1) {
                    firstServeFrame = animFrame;
                }
            }
            challengeDone = false;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Net check for match mode 15. When the ball's z moved across 18300 this step, inside x
     * 4315..13855, the height at the crossing picks 2 (stopped, under 990), 1 (touched, under
     * 1050) or 0.
     */
    public static void checkNetHit() {
        if (matchMode == 15) {
            int netResult;
            if (ball.prevPosZ != ball.posZ) {
                int vz = ball.velocityZ;
                int prevZ = ball.prevPosZ;
                int z = ball.posZ;
                int x;
                if ((x = ball.posX) >= 4315 && x <= 13855
                        && (vz > 0 && prevZ < 18300 && z > 18300 || vz < 0 && prevZ > 18300 && z < 18300)) {
                    // Worked example: prevZ 18000, z 18600, prevY 1200, y 900 gives -300 * 300 /
                    // -600 + 900 = 1050, which clears the net. With prevY 1000 and y 800 it gives
                    // 900, which stops the ball.
                    int netHeight;
                    // height of the ball where it crosses the net line
                    netResult = (netHeight = Math.abs((18300 - z) * (ball.prevPosY - ball.posY) / (prevZ - z) + ball.posY)) < 990
                            ? 2
                            : netHeight < 1050 ? 1 : 0;
                } else {
                    netResult = 0;
                }
            } else {
                netResult = 0;
            }
            int result = netResult;
            if (netResult == 2 || result == 1) {
                // Both a touch and a stop shake the net, using the doubles net frame when doubles
                // is on.
                netAnim.setFrame(netSprite, doubles ? 1 : 0, -1);
                if (result == 2) {
                    // A stopped ball is set 200 back on the side it came from, for example 18100
                    // when it was moving toward larger z. Its sideways speed is cut to a fifth and
                    // its other motion is zeroed.
                    if (ball.velocityZ > 0) {
                        ball.setPosZ(18100);
                    } else {
                        ball.setPosZ(18500);
                    }
                    ball.velocityX = ball.velocityX / 5;
                    ball.velocityY = 0;
                    ball.velocityZ = 0;
                    // Only a live rally ends here. The first end flag calls endPoint; a later one
                    // is just added to the bits.
                    if (state == 5) {
                        if (pointEndFlags == 0) {
                            pointEndFlags |= 1;
                            endPoint();
                            return;
                        }
                        pointEndFlags |= 1;
                    }
                }
            }
        }
    }

    /**
     * Judges each bounce of a live rally: wrong half, second bounce, or in or out of the current
     * bounds, with a possible line challenge. Outside a rally it only counts practice-ball hits.
     */
    public void onBounce(Projectile body, int x, int y, int z) {
        if (state == 5 && pointEndFlags == 0) {
            // ballSide false requires a landing below 18300 and true requires one above it.
            // Landing on the hitter's own half ends the point with flag 4.
            if (!ballSide && z > 18300 || ballSide && z < 18300) {
                pointEndFlags |= 4;
                endPoint();
            } else if (body.frameCount > 1) {
                pointEndFlags |= 0x10;
                endPoint();
            } else if ((body.velocityX != 0 || body.velocityZ != 0) && state == 5) {
                int zCopy = z;
                int xCopy = x;
                int landing;
                // Wide (1) and elsewhere (-1) both count as out. classifyLanding also records the
                // nearest lines and offsets used by the challenge test and the hit indicator.
                boolean out = (landing = classifyLanding(x, zCopy)) != 0;
                landingResult = landing;
                boolean isOut = out;
                // The ternary binds loosest, so a challenge is offered when the two offsets are
                // not both over 200 and randomInRange(0, 10) is at most 5. It also needs no
                // lesson, challenges left, a ball headed for the opponent's half, an out call and
                // GameCanvas.currentState() of 40. Offsets 150 and 900 qualify.
                if ((Math.abs(offsetX) > 200 && Math.abs(offsetZ) > 200 || GameCanvas.randomInRange(0, 10) > 5 ? 0 : 1) != 0
                        && lesson == -1 && challenges > 0 && ballSide != player.homeSide && isOut
                        && GameCanvas.currentState() == 40) {
                    int landZ = z;
                    int landX = x;
                    challengeDone = false;
                    challengeX = landX;
                    challengeZ = landZ;
                    challengeTimer = 20;
                    // State 12 freezes play, saves the landing for handleBounceResult and gives 20
                    // frames to start the challenge.
                    state = 12;
                    challengeActive = false;
                    challengeOverturned = false;
                    stopPlayers();
                    resetPoses();
                    GameCanvas.playSound(-1, false);
                    ballVelX = ball.velocityX;
                    // The z speed is stored negative, so the indicator's replay runs the same way
                    // for every challenge.
                    ballVelZ = -Math.abs(ball.velocityZ);
                    setPlaySoftkeys();
                } else {
                    handleBounceResult(isOut, x, z);
                }
            }
            // After the player's own serve lands, the measured serve speed goes to the speed-based
            // awards and to level value 4.
            if (server == player && shotCount == 1 && pointEndFlags == 0) {
                int speed = GameCanvas.measuredSpeed;
                if (GameCanvas.flagsArr[4] == 0) {
                    // When flagsArr[4] is 0 the speed is scaled by 16/10, for example 100 becomes
                    // 160, before the 120 threshold is tested.
                    speed = (speed << 4) / 10;
                }
                if (speed < 120) {
                    Effects.findWhenValue(7, speed);
                } else {
                    Effects.findWhenValue(6, speed);
                }
                Effects.findWhenValue(5, speed);
                Effects.setLevelValue(4, GameCanvas.measuredSpeed);
                Effects.applyDirty();
            }
            return;
        }
        // Outside a live rally, the practice ball's first bounce counts as a lesson hit.
        if (body == practiceBall && body.frameCount == 1) {
            tutorialHits++;
        }
    }

    /**
     * Settles an in or out call. Out ends the point with flag 2 and keeps the bounce point for the
     * popup; in may move a lesson on. Both paths save the ball velocity and the hit zone for the
     * indicator.
     */
    private static void handleBounceResult(boolean out, int x, int z) {
        if (out) {
            if (!challengeDone) {
                GameCanvas.playSound(-1, false);
            }
            // endPoint runs before lastBounceX and lastBounceZ are stored; the popup reads them
            // only on a later frame.
            pointEndFlags |= 2;
            endPoint();
            lastBounceX = x;
            lastBounceZ = z;
        } else {
            if (!ballSide) {
                Math.abs(offsetX);
            }
            // In lessons with no step pending, a landing on the opponent's half moves on after 6
            // frames. At step 4 it goes to step 5, which leads to the next lesson, or to step 6
            // when lesson 3 saw player.prevAt below 1 or lesson 4 saw prevTactic not 0. Every
            // other case goes to step 7.
            if (lesson != -1 && stepTimerStart == 0) {
                int step = currentLessonStep();
                if (ballSide == opponent.homeSide) {
                    if (step == 4 && (lesson == 1 || tutorialFails != 0)) {
                        tutorialHits++;
                        if (player.prevAt < 1 && lesson == 3 || player.prevTactic != 0 && lesson == 4) {
                            scheduleStep(6, 6);
                        } else {
                            scheduleStep(6, 5);
                        }
                    } else {
                        scheduleStep(6, 7);
                    }
                }
            }
        }
        // After a settled challenge, the x speed saved at the challenge is kept.
        if (!challengeDone) {
            ballVelX = ball.velocityX;
        }
        ballVelZ = ball.velocityZ;
        computeHitZone(x, z);
    }

    /**
     * Hints are never shown in lessons.
     */
    private static void setHint(String text) {
        if (lesson == -1) {
            BattleScreen.hintText = text;
        }
    }

    /**
     * Runs after each hit. It predicts the ball's path, has the side due to play prepare, places
     * the landing marker for the half above 18300, and in doubles decides which of the receiving
     * pair waits.
     */
    public void planReturn(RaceRider hitter) {
        predictBall();
        if (ballSide == player.homeSide) {
            player.beginRound();
        } else {
            opponent.beginRound();
        }
        if (lesson == -1 && ballSide) {
            // The apex height is vy²/(2·g) + y, using 10000 - accelerationY - gravity as the
            // effective gravity. The marker is placed only when that apex is at most 4000 and the
            // path has a real second bounce point.
            if ((int) ((long) ball.velocityY * ball.velocityY / (-(ball.accelerationY + ball.gravity - 10000) << 1) + ball.posY) <= 4000
                    && ball.aimTable[1][1] != -118850) {
                // The marker sits 700 before the path's second bounce point. markerX is set only
                // when the player is no more than 1700 behind that point and it lies past 19300;
                // projectMarker and drawMarker do nothing while markerX is 0.
                markerZ = ball.aimTable[1][1] - 700;
                if (player.posZ - markerZ <= 1700) {
                    if (markerZ > 19300) {
                        markerX = ball.lookupAim(markerZ);
                    } else {
                        markerZ = 0;
                    }
                }
            }
            projectMarker();
        }
        // Doubles: the pair on the receiving side is ordered by distance to the net, and front is
        // the one whose z is nearer 18300.
        if (doubles) {
            if (hitter.homeSide == player.homeSide) {
                BattleScreen.lastNearHitter = hitter;
            } else {
                lastFarHitter = hitter;
            }
            RaceRider mate = BattleScreen.partner;
            if (ballSide != player.homeSide) {
                mate = opponentPartner;
            }
            mate.beginRound();
            RaceRider first = mate;
            RaceRider second = teammateOf(mate);
            RaceRider front = first;
            RaceRider back = second;
            if (first.homeSide && first.posZ > second.posZ || !first.homeSide && first.posZ < second.posZ) {
                front = second;
                back = first;
            }
            // On the serve and the return (shotCount 1 or less), front.waiting is false.
            if (shotCount > 1) {
                int frontZ = front.posZ;
                int backZ = back.posZ;
                int ballZ = ball.posZ;
                int endZ = ball.aimTable[ball.aimTable.length - 1][1];
                // When the ball is already past the front player, front.waiting is false.
                if (first.homeSide && frontZ < ballZ || !first.homeSide && frontZ > ballZ) {
                    front.waiting = false;
                } else if (first.homeSide && endZ < backZ || !first.homeSide && endZ > backZ) {
                    int endX = ball.aimTable[ball.aimTable.length - 1][0];
                    int frontDx = front.posX - ball.lookupAim(frontZ);
                    int frontDz = 0;
                    if (front.homeSide && endZ < frontZ || !front.homeSide && endZ > frontZ) {
                        frontDx = front.posX - endX;
                        frontDz = frontZ - endZ;
                    }
                    int backDx = back.posX - endX;
                    int backDz = backZ - endZ;
                    if (frontDx * frontDx + frontDz * frontDz <= backDx * backDx + backDz * backDz) {
                        front.waiting = true;
                    } else {
                        front.waiting = false;
                    }
                } else {
                    // Otherwise front.waiting is true when the ball reaches front's depth at least
                    // 100 time units after front could cover its gap beyond 1200. It is also true
                    // when front's sideways gap per unit of depth is smaller than back's, compared
                    // by cross-multiplying.
                    front.lastValue = ball.lookupAim(frontZ);
                    back.lastValue = ball.lookupAim(backZ);
                    int reach;
                    if ((reach = Math.abs(front.lastValue - front.posX) - 1200) < 0) {
                        reach = 0;
                    }
                    int runTime = reach / RaceRider.aimX[0];
                    int flightTime;
                    if (((flightTime = (ballZ - frontZ) / ball.velocityZ) - runTime) * 10 / 1000 >= 1) {
                        front.waiting = true;
                    } else if (Math.abs(frontZ - ballZ) * Math.abs(back.lastValue - back.posX)
                            > Math.abs(backZ - ballZ) * Math.abs(front.lastValue - front.posX)) {
                        front.waiting = true;
                    } else {
                        front.waiting = false;
                    }
                }
            } else {
                front.waiting = false;
            }
            // Exactly one of the pair has waiting set.
            back.waiting = !front.waiting;
        }
    }

    /**
     * Records a hit. It counts hits whose lastKind is 1, sets the landing box for this shot, hands
     * the ball to the other half, and ends the point on a return that is not allowed.
     */
    public void onPlayerHit(RaceRider hitter) {
        if (hitter.lastKind == 1) {
            matchStats[9][hitter.homeSide == player.homeSide ? 0 : 1]++;
        }
        // The box is chosen from ballSide before it is flipped below. A serve (state not yet 5)
        // must land in a service box: a home server starting left gets lineX 1..2 and lineZ 1..2,
        // so x 4970..9085 and z 11900..18300. Rallies use the whole half, wider in doubles; in
        // lessons a mode 1 hitter always gets rally bounds.
        if (state != 5 && (lesson == -1 || hitter.mode != 1)) {
            if (server.homeSide) {
                if (server.leftStart) {
                    setBounds(1, 1, 2, 2);
                } else {
                    setBounds(2, 1, 3, 2);
                }
            } else if (server.leftStart) {
                setBounds(2, 2, 3, 3);
            } else {
                setBounds(1, 2, 2, 3);
            }
        } else if (doubles) {
            if (ballSide) {
                setBounds(0, 0, 4, 2);
            } else {
                setBounds(0, 2, 4, 4);
            }
        } else if (ballSide) {
            setBounds(1, 0, 3, 2);
        } else {
            setBounds(1, 2, 3, 4);
        }
        // The ball now belongs to the other half.
        ballSide = !hitter.homeSide;
        // The offsets get the -118850 sentinel, so the indicator never shows the previous landing.
        offsetX = -118850;
        offsetZ = -118850;
        hitZone = 0;
        playerCutscene = -1;
        opponentCutscene = -1;
        // shotCount is still 1 here on the return. A hitter with endFlag up, or in doubles anyone
        // but the designated receiver, ends the point with flag 8, which is scored for the serving
        // side.
        if (shotCount == 1 && (hitter.endFlag || doubles && hitter != receiverOf(server))) {
            GameCanvas.playSound(-1, false);
            pointEndFlags |= 8;
            endPoint();
        }
        if (doubles) {
            teammateOf(hitter).onRallyEnd();
        }
        shotCount++;
        totalShots++;
        clearMarker();
    }

    /**
     * Picks sheet 0..2 from the player's set when near is true, otherwise from the opponent's set.
     */
    public static SpriteSheet spriteFor(boolean near, int index) {
        if (near) {
            return playerSprites[index];
        }
        return opponentSprites[index];
    }

    /**
     * Pairs players diagonally: player with opponent and partner with opponentPartner. In doubles
     * with serveRotation 1, the pick moves to that receiver's teammate. In singles any other
     * hitter gives null.
     */
    static RaceRider receiverOf(RaceRider hitter) {
        RaceRider receiver = null;
        if (hitter == player) {
            receiver = opponent;
        } else if (hitter == opponent) {
            receiver = player;
        } else if (doubles) {
            if (hitter == partner) {
                receiver = opponentPartner;
            } else {
                receiver = partner;
            }
        }
        if (doubles && serveRotation == 1) {
            receiver = teammateOf(receiver);
        }
        return receiver;
    }

    /**
     * Returns the other body on member's side. In singles partner and opponentPartner are null, so
     * this returns null for player and opponent.
     */
    public static RaceRider teammateOf(RaceRider member) {
        if (member.homeSide == player.homeSide) {
            if (member == player) {
                return partner;
            }
            return player;
        }
        if (member == opponent) {
            return opponentPartner;
        }
        return opponent;
    }

    /**
     * Does nothing unless changeEnds is set. It flips courtEnd between 1 and 2, redraws the court
     * picture for the new end, clears the flag and saves progress.
     */
    private static void switchEnds() {
        if (changeEnds) {
            if (courtEnd == 1) {
                courtEnd = 2;
            } else {
                courtEnd = 1;
            }
            GameCanvas.collectGarbage();
            buildCourt(courtType, courtEnd);
            SpriteSheet.ensureScratchBuffer(4096);
            changeEnds = false;
            saveProgress(true);
        }
    }

    /**
     * Mode 15 only: puts every body back in place, recentres the camera, and redraws the
     * scoreboard at 0 and the clock from totalShots.
     */
    private static void resetPositions() {
        if (matchMode == 15) {
            player.reset();
            opponent.reset();
            if (doubles) {
                partner.reset();
                opponentPartner.reset();
            }
            resetCamera();
            if (courtType != 3 && !GameCanvas.isSimpleMode()) {
                drawScoreboard(0);
            } else {
                drawScoreboardSimple(0);
            }
            if (courtType != 3) {
                drawClock(totalShots);
            }
        }
    }

    /**
     * Asks, before setGames is incremented, whether winning the current game would win the set for
     * side. In a tie-break it always does; otherwise it needs gamesPerSet - 1 games or more, and
     * with 6-game sets also a lead of at least one. So 5-4 yes, 5-5 no, 6-5 yes.
     */
    private static boolean winsSet(int side) {
        if (isTiebreak()) {
            return true;
        }
        boolean wins = setGames[setIndex][side] >= gamesPerSet - 1;
        if (gamesPerSet == 6) {
            wins = wins && setGames[setIndex][side] - setGames[setIndex][1 - side] >= 1;
        }
        return wins;
    }

    /**
     * Resets for a new point: steps the changeover cycle, places the players, picks a pressure
     * hint and enters state 2. In lessons a mode 1 server starts its special setup instead.
     */
    private static void startPoint() {
        GameCanvas.stopCurrentSound();
        GameCanvas.clearKeyState();
        interludeMode = 0;
        lastPointWinner = 0;
        // Cycles 2, 1, 0, 2, so the counter reaches 0 one point in three.
        if (changeoverCounter == 0) {
            changeoverCounter = 2;
        } else {
            changeoverCounter--;
        }
        interludeStage = 0;
        shotCount = 0;
        introTimer = 0;
        resetPositions();
        if (lesson != -1 && server.mode == 1) {
            server.startSpecial();
            receiverOf(server).resetToStart();
        } else {
            pointHint = 0;
            // The first point of a tie-break (no points yet, first serve) gets string 72.
            if (isTiebreak() && serveAttempt == 0 && gameScores[(setIndex << 1) * 13 + (gameIndex << 1)] == 0
                    && gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + 1] == 0) {
                hintText = GameCanvas.getStringAt(2, 72);
            } else {
                int lead;
                // With a lead in the deuce range, a leader who would take the set gets 17 when
                // that set would also win the match, and 16 otherwise. Failing that, 15 is shown
                // when the receiving side leads.
                if ((lead = deuceLead()) != 0) {
                    int hint = -1;
                    if (lead > 0 && winsSet(0) || lead < 0 && winsSet(1)) {
                        if (lead > 0 && (BattleScreen.bestOf + 1) / 2 - setsWon[0] == 1
                                || lead < 0 && (BattleScreen.bestOf + 1) / 2 - setsWon[1] == 1) {
                            hint = 17;
                        } else {
                            hint = 16;
                        }
                    } else {
                        int side;
                        if ((side = serverSide()) == 0 && lead < 0 || side == 1 && lead > 0) {
                            hint = 15;
                        }
                    }
                    if (hint != -1) {
                        hintText = GameCanvas.getStringAt(2, hint);
                        pointHint = hint;
                    }
                }
            }
            // Server and receiver take their start spots from server.leftStart; doubles mates use
            // slot 1.
            server.startTrial(server.leftStart, 0);
            receiverOf(server).startRace(server.leftStart, 0);
            GameCanvas.startReadout(1, 60);
            if (doubles) {
                RaceRider mate;
                (mate = teammateOf(server)).startTrial(server.leftStart, 1);
                receiverOf(mate).startRace(server.leftStart, 1);
            }
            // introStartFrame restarts the intro-name timer.
            introStartFrame = animFrame;
        }
        state = 2;
        setPauseSoftkeys();
    }

    private static void setBounds(int left, int near, int right, int far) {
        boundLeft = left;
        boundNear = near;
        boundRight = right;
        boundFar = far;
    }

    // 0: inside the bounds, 1: wide but within depth, -1: elsewhere
    public static int classifyLanding(int x, int z) {
        // Also records the nearest lines and signed offsets. With singles rally bounds (1, 0, 3,
        // 2), a landing at x 13500, z 10000 is 300 past lineX[3] and 3645 past lineZ[0]. It is
        // outside, but its z lies within 1000 of the box, so the result is 1.
        int dxLeft = x - lineX[boundLeft];
        int dxRight = x - lineX[boundRight];
        if (Math.abs(dxLeft) < Math.abs(dxRight)) {
            nearestLineX = boundLeft;
            offsetX = dxLeft;
        } else {
            nearestLineX = boundRight;
            offsetX = dxRight;
        }
        int dzNear = z - lineZ[boundNear];
        int dzFar = z - lineZ[boundFar];
        if (Math.abs(dzNear) < Math.abs(dzFar)) {
            nearestLineZ = boundNear;
            offsetZ = dzNear;
        } else {
            nearestLineZ = boundFar;
            offsetZ = dzFar;
        }
        int result = -1;
        if (x >= lineX[boundLeft] && x <= lineX[boundRight] && z >= lineZ[boundNear] && z <= lineZ[boundFar]) {
            result = 0;
        } else if ((x < lineX[boundLeft] || x > lineX[boundRight]) && z >= lineZ[boundNear] - 1000
                && z <= lineZ[boundFar] + 1000) {
            result = 1;
        }
        return result;
    }

    /**
     * A tie-break is played only with 6-game sets at 6-6.
     */
    static boolean isTiebreak() {
        if (gamesPerSet == 6 && setGames[setIndex][0] == 6 && setGames[setIndex][1] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Raises side's points until it has 4 or more and leads by 2; from 2-3 the loop goes to 5-3.
     * awardPoint then adds the point that wins the game.
     */
    private static void cheatWinGame(boolean near) {
        int side = near ? 0 : 1;
        while (gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + side]
                - gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)] <= 1
                || gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + side] <= 3) {
            gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + side]++;
        }
    }

    /**
     * Raises side's sets above the other side's, then ends the match through recordMatchEnd.
     */
    private static void cheatWinSet(boolean near) {
        int side = near ? 0 : 1;
        while (setsWon[side] <= setsWon[1 - side]) {
            setsWon[side]++;
        }
        recordMatchEnd(true);
    }

    /**
     * Scores one point for the player's side or the opponent's. It updates the streak and stats,
     * picks hints and awards, decides game, set and match, then sets up the result message and
     * reactions. Lessons score nothing.
     */
    private static void awardPoint(boolean playerWon) {
        if (lesson != -1) {
            return;
        }
        // Key combos 3, 4, 1 and 2 force the result: 3 and 4 hand a game to the player or the
        // opponent, 1 and 2 a set. Each combo is cleared once used.
        if (GameCanvas.isComboDone(3)) {
            playerWon = true;
            cheatWinGame(true);
            GameCanvas.clearComboDone(3);
        }
        if (GameCanvas.isComboDone(4)) {
            playerWon = false;
            cheatWinGame(false);
            GameCanvas.clearComboDone(4);
        }
        if (GameCanvas.isComboDone(1)) {
            cheatWinSet(true);
            playerWon = true;
            GameCanvas.clearComboDone(1);
        }
        if (GameCanvas.isComboDone(2)) {
            cheatWinSet(false);
            playerWon = false;
            GameCanvas.clearComboDone(2);
        }
        if (playerWon) {
            lastPointWinner = 1;
            if (streak > 0) {
                streak = -1;
            } else {
                streak--;
            }
        } else {
            lastPointWinner = -1;
            if (streak < 0) {
                streak = 1;
            } else {
                streak++;
            }
        }
        boolean won = playerWon;
        GameCanvas.playSound(-1, false);
        scoreMsgMode = -2;
        // serverWon is 1 when the point went to the serving side.
        int serverWon = playerWon && player.homeSide == server.homeSide || !playerWon && player.homeSide != server.homeSide ? 1 : 0;
        // A serve that led to play (more than one shot) or won outright is counted in row 1 or 5,
        // and its wins in row 3 or 7.
        if (shotCount > 1 || serverWon != 0) {
            if (serveAttempt == 0) {
                matchStats[1][statsColumn()]++;
                if (serverWon != 0) {
                    matchStats[3][statsColumn()]++;
                }
            } else {
                matchStats[5][statsColumn()]++;
                if (serverWon != 0) {
                    matchStats[7][statsColumn()]++;
                }
            }
        }
        // Highlight hints apply when the player's side won by a second bounce and the player made
        // the last shot; in singles that is every such point.
        if (playerWon && (pointEndFlags & 0x10) != 0 && (doubles && lastNearHitter == player || !doubles)) {
            if (player.prevKind == 1) {
                setHint(GameCanvas.getStringAt(2, 26));
                Effects.findUsable(15, true);
                lastPointWinner = 2;
            } else {
                RaceRider receiver = BattleScreen.opponent;
                if (doubles && !BattleScreen.opponent.waiting) {
                    receiver = opponentPartner;
                }
                int hint = -1;
                // With the receiver deep (past 24700 or 11900 on its half), a ball.extra of 20000
                // or more gives hint 24, otherwise 25. Not deep but that fast gives 23 and bumps
                // counter 17.
                if (receiver.homeSide && receiver.posZ > 24700 || !receiver.homeSide && receiver.posZ < 11900) {
                    if (ball.extra >= 20000) {
                        hint = 24;
                        lastPointWinner = 2;
                    } else {
                        hint = 25;
                    }
                } else if (ball.extra >= 20000) {
                    hint = 23;
                    bumpCounter(17);
                }
                if (hint >= 0) {
                    setHint(GameCanvas.getStringAt(2, hint));
                }
                if (player.queued == 8 || player.queued == 9) {
                    Effects.findUsable(12, true);
                }
                if (player.prevSub <= 2 && (player.prevKind == 3 || player.prevKind == 2)) {
                    Effects.findUsable(13, true);
                }
                if (player.prevAt >= 1 && player.prevTactic >= 7 && player.prevTactic <= 9) {
                    Effects.findUsable(14, true);
                }
                if (player.prevTactic == 0) {
                    Effects.findUsable(16, true);
                }
                if (shotCount == 2 || serverWon == 0 && shotCount == 3) {
                    Effects.findUsable(17, true);
                }
            }
        }
        int side = 0;
        if (!playerWon) {
            side = 1;
        }
        int winReaction = 1;
        int loseReaction = 0;
        byte[] scores = BattleScreen.gameScores;
        // Index of this game's points for the winning side; set 0, game 2, far side is 0 + 4 + 1 =
        // 5.
        int index = (setIndex << 1) * 13 + (gameIndex << 1) + side;
        byte newPoints = (byte) (scores[index] + 1);
        scores[index] = newPoints;
        byte points = newPoints;
        int margin = newPoints - BattleScreen.gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)];
        boolean tiebreak;
        // A game needs 4 points (7 in a tie-break) and a 2-point margin: 4-2 wins, 4-3 does not.
        if ((!(tiebreak = isTiebreak()) && points >= 4 || tiebreak && points >= 7) && margin >= 2) {
            // Result string 21 when the player's side leads the game after this point, 20
            // otherwise.
            int leaderMsg = 20;
            if (BattleScreen.gameScores[(setIndex << 1) * 13 + (gameIndex << 1)] > BattleScreen.gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + 1]) {
                leaderMsg = 21;
            }
            int resultMsg = 24;
            if (winsSet(side)) {
                setGames[setIndex][side]++;
                // Winning the last needed set ends the match: with bestOf 3, a side at 1 set needs
                // (3 + 1) / 2 - 1 = 1 more.
                if ((bestOf + 1) / 2 - setsWon[side] == 1) {
                    setsWon[side]++;
                    winReaction = 2;
                    matchOver = true;
                    hintText = null;
                    resultMsg = 26;
                    Effects.findUsable(2, playerWon);
                    Effects.findUsable(3, doubles && playerWon);
                    if (playerWon && shotCount == 1 && server == player) {
                        Effects.findUsable(24, true);
                    }
                    recordMatchEnd(playerWon);
                } else {
                    setsWon[side]++;
                    resultMsg = 25;
                    Effects.findUsable(1, playerWon);
                }
            } else {
                setGames[setIndex][side]++;
                // Players change ends after odd game counts, at gameIndex 0 (first game) and 2
                // (third game), outside lessons.
                if (((gameIndex + 1 & 1) != 0 || tiebreak) && lesson == -1) {
                    changeEnds = true;
                }
            }
            // Set or match wins with sets of 5 or more games check the award for a set in which
            // the opponent took no games. Match wins of best of 3 or more also check for no games
            // or no points lost across the match.
            if (gamesPerSet >= 5 && playerWon && (resultMsg == 26 || resultMsg == 25)) {
                if (setGames[setIndex][1] == 0) {
                    Effects.findUsable(44, true);
                }
                if (bestOf >= 3 && resultMsg == 26) {
                    int opponentGames = 0;
                    int opponentPoints = 0;
                    for (int setNo = 0; setNo <= setIndex; setNo++) {
                        opponentGames += setGames[setNo][1];
                        for (int gameNo = 0; gameNo < gamesPerSet; gameNo++) {
                            opponentPoints += gameScores[(setNo << 1) * 13 + (gameNo << 1) + 1];
                        }
                    }
                    Effects.findUsable(45, opponentGames == 0);
                    Effects.findUsable(46, opponentPoints == 0);
                    Effects.bump(8, 1);
                }
            }
            scoreMsgMode = 1;
            // resultText joins the result string and the leader string with a space.
            resultText = new StringBuffer().append(GameCanvas.getStringAt(0, resultMsg)).append(" ").append(GameCanvas.getStringAt(0, leaderMsg)).toString();
            resultMsgId = resultMsg;
            Effects.findUsable(0, playerWon);
            // In a game not won by the server, the player's win bumps counter 15, and the player's
            // own lost service sets wasBroken.
            if (serverWon == 0) {
                if (playerWon) {
                    bumpCounter(15);
                } else {
                    wasBroken = true;
                }
            }
            // The opponent holding serve resets counter 16 and sets opponentHeld.
            if (!playerWon && serverWon != 0) {
                opponentHeld = true;
                counters[16] = 0;
            }
            if (playerWon && BattleScreen.gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)] == 0) {
                Effects.findUsable(43, true);
            }
            if (resultMsg == 26) {
                Effects.findUsable(42, !wasBroken);
                Effects.findUsable(41, !opponentHeld);
            }
            if (resultMsg == 25) {
                nextGame();
                setIndex++;
                gameIndex = 0;
                saveProgress(true);
            } else if (resultMsg == 24) {
                nextGame();
            }
        } else {
            // When the game is not over, the serve goes back to first serve. A level score of 3 or
            // more outside tie-breaks bumps counter 12, and the player levelling a hinted point
            // bumps the matching counter and award.
            resetServe();
            if (!tiebreak && margin == 0 && points >= 3) {
                bumpCounter(12);
            }
            if (pointHint != 0 && margin == 0 && playerWon) {
                if (pointHint == 16) {
                    bumpCounter(3);
                    Effects.findUsable(25, true);
                } else if (pointHint == 17) {
                    bumpCounter(6);
                    Effects.findUsable(29, true);
                } else if (pointHint == 15) {
                    bumpCounter(9);
                    Effects.findUsable(33, true);
                }
            }
        }
        // Long rallies, more than 5 shots, give the winner reaction 2.
        if (shotCount > 5) {
            winReaction = 2;
        }
        if (Math.abs(streak) > 5) {
            streak = 0;
            loseReaction = 3;
        }
        if (playerWon) {
            playerReaction = winReaction;
            opponentReaction = loseReaction;
        } else {
            playerReaction = loseReaction;
            opponentReaction = winReaction;
        }
        // The game combos are checked a second time after the score is updated.
        if (GameCanvas.isComboDone(3)) {
            cheatWinGame(true);
            GameCanvas.clearComboDone(3);
        }
        if (GameCanvas.isComboDone(4)) {
            cheatWinGame(false);
            GameCanvas.clearComboDone(4);
        }
        scoreDirty = true;
        refreshStats();
        // When the player's side leads in the deuce range and would take the set, each opposing
        // body may get upgrade(1) when randomInRange(30, 100) falls below its luckChance.
        if (deuceLead() > 0 && winsSet(0)) {
            if (GameCanvas.randomInRange(30, 100) < BattleScreen.opponent.luckChance) {
                BattleScreen.opponent.upgrade(1);
            }
            if (doubles && GameCanvas.randomInRange(30, 100) < opponentPartner.luckChance) {
                opponentPartner.upgrade(1);
            }
        }
    }

    /**
     * Partners only echo a winner pose: reactions 1 and 2 give 1, all others give 0.
     */
    private static int reactionForPartner(int reaction) {
        if (reaction != 2 && reaction != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Closes a point. It clears the marker and trail, stamps pointEndFrame, scores by the first
     * matching cause, resets counters and sends reaction poses to all bodies.
     */
    private static void endPoint() {
        // In lessons, a net, out or wrong-half end, or a second bounce with ballSide true, moves
        // to step 6 after 6 frames unless a step is already pending.
        if (lesson != -1 && stepTimerStart == 0 && ((pointEndFlags & 7) != 0 || (pointEndFlags & 0x10) != 0 && ballSide)) {
            scheduleStep(6, 6);
        }
        clearMarker();
        ball.trailLength = 0;
        pointEndFrame = animFrame;
        BattleScreen.playerReaction = 0;
        BattleScreen.opponentReaction = 0;
        // The order matters: flag 8 is checked first, then 0x10, 4 and 0x20, then a serve with
        // shotCount of 1 or less counts as a fault, and only after that are net or out judged in a
        // rally.
        if ((pointEndFlags & 8) != 0) {
            callMsgId = 12;
            awardPoint(BattleScreen.player.homeSide == server.homeSide);
        } else if ((pointEndFlags & 0x10) != 0) {
            int ace = 0;
            // A second bounce straight off the serve counts as an unreturned serve in row 2 or 6;
            // the ace flag is set only for the player's own serve.
            if (shotCount == 1) {
                ace = server == BattleScreen.player ? 1 : 0;
                matchStats[serveAttempt == 0 ? 2 : 6][statsColumn()]++;
            }
            // A second bounce goes to the side that hit, the opposite of ballSide.
            awardPoint(ballSide != BattleScreen.player.homeSide);
            if (ace != 0) {
                setHint(GameCanvas.getStringAt(2, 22));
                lastPointWinner = 2;
                Effects.findUsableWithFlag(server, 18, true);
                countForPlayer(server, 0);
                countForPlayer(server, 1);
                Effects.findWhenCompare(server, 19, counters[1]);
                Effects.findWhenCompare(server, 20, counters[2]);
                Effects.findWhenCompare(server, 21, counters[2]);
                Effects.findWhenCompare(server, 22, counters[2]);
                Effects.findWhenCompare(server, 23, counters[2]);
            }
        } else if ((pointEndFlags & 4) != 0) {
            // Flag 4 goes to the side the ball was headed for.
            awardPoint(ballSide == BattleScreen.player.homeSide);
        } else if ((pointEndFlags & 0x20) != 0) {
            // Flag 0x20 goes to the hitting side.
            awardPoint(ballSide != BattleScreen.player.homeSide);
        } else if (shotCount <= 1) {
            // Post-increment: a first fault moves to serveAttempt 1 and shows call 12. A second
            // fault counts a double fault, shows 14 and gives the receiver the point with no
            // celebration.
            if (serveAttempt++ == 0) {
                callMsgId = 12;
            } else {
                matchStats[8][statsColumn()]++;
                callMsgId = 14;
                awardPoint(BattleScreen.player.homeSide != server.homeSide);
                lastPointWinner = 0;
            }
        } else if ((pointEndFlags & 7) != 0) {
            awardPoint(ballSide == BattleScreen.player.homeSide);
            if ((pointEndFlags & 2) != 0) {
                callMsgId = 11;
            }
        }
        // counters[1] counts only the player's consecutive aces; any other end on the player's
        // serve resets it.
        if (server == BattleScreen.player && ((pointEndFlags & 0x10) == 0 || shotCount != 1)) {
            counters[1] = 0;
        }
        // In doubles, the near pose goes to the last near hitter on a big win, otherwise to the
        // partner half the time.
        RaceRider nearReactor = BattleScreen.player;
        if (doubles) {
            if (lastNearHitter != null && BattleScreen.playerReaction == 2) {
                nearReactor = lastNearHitter;
            } else if (GameCanvas.randomInRange(0, 100) < 50) {
                nearReactor = partner;
            }
        }
        // A singles match won by the player overrides the pose: 19 when isRoundOver, otherwise 2.
        if (matchOver && setsWon[0] > setsWon[1] && !doubles) {
            if (GameCanvas.isRoundOver()) {
                BattleScreen.playerReaction = 19;
            } else {
                BattleScreen.playerReaction = 2;
            }
        }
        RaceRider farReactor = BattleScreen.opponent;
        if (doubles) {
            if (farReactor != null && BattleScreen.opponentReaction == 2) {
                farReactor = lastFarHitter;
            } else if (GameCanvas.randomInRange(0, 100) < 50) {
                farReactor = opponentPartner;
            }
        }
        // Lessons never pose. With step 6 active and the opponent serving, every fourth rally
        // schedules the next step after 6 frames.
        if (lesson != -1) {
            int step;
            if ((step = currentLessonStep()) == 6 && server == BattleScreen.opponent && tutorialRallies % 4 == 0) {
                scheduleStep(6, -1);
            }
            BattleScreen.playerReaction = -1;
            BattleScreen.opponentReaction = -1;
        }
        nearReactor.onTick(BattleScreen.playerReaction, 0);
        farReactor.onTick(BattleScreen.opponentReaction, 0);
        // Doubles teammates copy a 2 or 3 pose one time in three (randomInRange(0, 99) below 33);
        // otherwise they take reactionForPartner.
        if (doubles) {
            int nearMateReaction = BattleScreen.playerReaction;
            if (BattleScreen.playerReaction != 2 && BattleScreen.playerReaction != 3 || GameCanvas.randomInRange(0, 99) >= 33) {
                nearMateReaction = reactionForPartner(BattleScreen.playerReaction);
            }
            teammateOf(nearReactor).onTick(nearMateReaction, 4);
            int farMateReaction = BattleScreen.opponentReaction;
            if (BattleScreen.opponentReaction != 2 && BattleScreen.opponentReaction != 3 || GameCanvas.randomInRange(0, 99) >= 33) {
                farMateReaction = reactionForPartner(BattleScreen.opponentReaction);
            }
            teammateOf(farReactor).onTick(farMateReaction, 4);
        }
        setPlaySoftkeys();
        Effects.applyDirty();
    }

    /**
     * Draws the net at court-picture point (93, 78) shifted by the camera. The net animation plays
     * while it has a sequence and returns to the still frame when it ends; otherwise the still
     * frame is drawn, 1 for doubles.
     */
    static void drawNet() {
        tmpPoint[0] = 93;
        tmpPoint[1] = 78;
        applyCameraOffset(tmpPoint);
        if (BattleScreen.netAnim != null && BattleScreen.netAnim.sequence != null) {
            if (BattleScreen.netAnim.advanceWith(tmpPoint[0], tmpPoint[1]) == -1) {
                Animation anim = BattleScreen.netAnim;
                int frame = 0;
                if (doubles) {
                    frame = 1;
                }
                anim.setFrame(null, frame, 0);
                return;
            }
        } else {
            SpriteSheet sprite = BattleScreen.netSprite;
            Graphics graphics = GameCanvas.screenGraphics;
            int frame = 0;
            if (doubles) {
                frame = 1;
            }
            sprite.drawFrameDefault(graphics, frame, tmpPoint[0], tmpPoint[1], 0);
        }
    }

    /**
     * Draws the ball once, when it is farther than limitZ; callers go in far-to-near order so
     * nearer bodies cover it.
     */
    private static void drawBallIfBehind(int ballZ, int limitZ) {
        if (ballVisible && ballZ < limitZ) {
            ballVisible = false;
            ball.render();
        }
    }

    /**
     * Draws one body, first drawing the ball if it lies behind. Animation indexes 4..7, or
     * forceSplit, are reported as split. During the change-ends walk (stage 5, or stage 2 with
     * changeEnds), the body is placed at its stored spareBuf screen point instead of animating.
     */
    private static boolean drawPlayer(RaceRider body, boolean forceSplit) {
        int ballZ = ball.posZ;
        int frame = body.animator.index;
        boolean split = false;
        if (frame >= 4 && frame <= 7 || forceSplit) {
            if (body.homeSide) {
                drawBallIfBehind(ballZ, body.posZ);
                if (interludeStage != 5 && (interludeStage != 2 || !changeEnds)) {
                    body.animate();
                } else {
                    body.setScreenPos(body.spareBuf[0] - cameraX, body.spareBuf[1] - cameraY);
                }
            } else {
                int column = 0;
                for (int pass = 0; pass < 2; pass++) {
                    tmpPoint[0] = (pass == 0 ? 103 : 258) - cameraX;
                    tmpPoint[1] = 30 - cameraY;
                    if (pass == 1) {
                        drawBallIfBehind(ballZ, body.posZ);
                        if (interludeStage != 5 && (interludeStage != 2 || !changeEnds)) {
                            body.animate();
                        } else {
                            body.setScreenPos(body.spareBuf[0] - cameraX, body.spareBuf[1] - cameraY);
                        }
                    }
                }
            }
            split = true;
        } else {
            drawBallIfBehind(ballZ, body.posZ);
            if (interludeStage != 5 && (interludeStage != 2 || !changeEnds)) {
                body.animate();
            } else {
                body.setScreenPos(body.spareBuf[0] - cameraX, body.spareBuf[1] - cameraY);
            }
        }
        // Before the serve, a status marker is drawn above each body: frame 1 above the player and
        // 0 above the others. It sits 20 pixels up, or 32 for other bodies whose homeSide is true.
        if (state == 2 && server.state == 1) {
            int lift = 20 + (body == player ? 0 : 12);
            if (body != player && !body.homeSide) {
                lift = 20;
            }
            GameCanvas.statusFont.drawFrameDefault(GameCanvas.screenGraphics, 0 + (body != player ? 0 : 1), body.screenPos[0], body.screenPos[1] - lift, 0);
        }
        RaceRider shown = body;
        // Outside lessons, in state 2 while introTimer is positive, the face is drawn beside the
        // body. It goes left by its width plus 10, right by 20 near the left edge (x under 64),
        // and 10 to the right for bodies whose homeSide is false.
        if (lesson == -1 && state == 2 && introTimer > 0) {
            int sx = shown.screenPos[0];
            int sy = shown.screenPos[1];
            int face = shown.getIndex();
            int width;
            int dx = -(width = GameCanvas.titleFont.getMaxX(face)) - 10;
            if (sx < 64) {
                dx = 20;
            }
            if (!shown.homeSide) {
                dx = 10;
            }
            GameCanvas.titleFont.drawFrameDefault(GameCanvas.screenGraphics, face, sx + dx, sy - 25, 0);
        }
        return split;
    }

    /**
     * Draws one side's bodies back to front. It skips while ends change, in states 7 and 8, and on
     * some lesson screens.
     */
    private static void drawSide(boolean near) {
        try {
            if (state == 2 && changeEnds || state == 11 && lesson == 0 || state == 7 || state == 8) {
                return;
            }
            if (!near && lesson == 1) {
                return;
            }
            RaceRider front;
            if ((front = BattleScreen.player).homeSide != near) {
                front = opponent;
            }
            // The body with the smaller z is drawn first; the second gets forceSplit only when the
            // first did not split.
            if (doubles) {
                RaceRider mate = teammateOf(front);
                if (front.posZ < mate.posZ) {
                    drawPlayer(mate, !drawPlayer(front, false));
                    return;
                }
                drawPlayer(front, !drawPlayer(mate, false));
                return;
            }
            // Singles always draws with forceSplit.
            drawPlayer(front, true);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Builds or redraws a 196 by 73 info card for a body, reusing image when one is given. The
     * card holds the face, labels in rows 10 pixels apart with values right-aligned at x 196, and
     * a name line. The background is one colour for the player and partner and another for
     * everyone else.
     */
    private static Image buildPlayerCard(RaceRider shown, Image image) {
        Image card = image;
        if (image == null) {
            card = GameCanvas.createBlankImage(196, 73);
        }
        Graphics graphics = card.getGraphics();
        RaceRider subject = shown;
        int background = 1613039;
        if (subject != player && subject != partner) {
            background = 12058624;
        }
        GameCanvas.fillRect(graphics, background, 0, 0, 196, 73);
        SpriteSheet faces = GameCanvas.titleFont;
        GameCanvas.fillRect(graphics, 10003877, 1, 1, 30, 34);
        GameCanvas.fillRect(graphics, 10003877, 32, 1, 164, 71);
        faces.drawFrameDefault(graphics, shown.getIndex(), 14, 19, 0);
        GameCanvas.smallFont.setFrame(0);
        GameCanvas.smallFont.drawTextAt(graphics, GameCanvas.getStringAt(0, shown == player ? 21 : 20), 16, 41, 17);
        GameCanvas.smallFont.drawTextAt(graphics, GameCanvas.getStringAt(2, 34), 33, 4, 0);
        // The face index comes from difficultyByte for the character id (seatCounts[0] >= 2 ? 26 :
        // 10) + 1 once selectionDone is set, otherwise from byteTableA, offset by 36.
        faces.drawFrameDefault(graphics, (GameCanvas.selectionDone && shown.baseIndex == (GameCanvas.seatCounts[0] >= 2 ? 26 : 10) + 1 ? GameCanvas.difficultyByte : GameCanvas.byteTableA[shown.baseIndex]) + 36, 114, 3, 0);
        GameCanvas.smallFont.drawTextAt(graphics, GameCanvas.getStringAt(2, 35), 33, 14, 0);
        GameCanvas.smallFont.drawTextAt(graphics, GameCanvas.getStringAt(2, 36), 33, 24, 0);
        GameCanvas.smallFont.drawTextAt(graphics, GameCanvas.getStringAt(2, 37), 33, 34, 0);
        GameCanvas.smallFont.setFrame(1);
        GameCanvas.smallFont.drawTextAt(graphics, new StringBuffer().append(GameCanvas.flagShorts[shown.baseIndex]).append(GameCanvas.getStringAt(0, 36)).toString(), 196, 14, 8);
        GameCanvas.smallFont.drawTextAt(graphics, new StringBuffer().append(GameCanvas.byteTableC[shown.baseIndex]).append(GameCanvas.getStringAt(0, 37)).toString(), 196, 24, 8);
        GameCanvas.smallFont.drawTextAt(graphics, String.valueOf(GameCanvas.byteTableB[shown.baseIndex]), 196, 34, 8);
        GameCanvas.smallFont.drawTextAt(graphics, GameCanvas.displayNames[shown.baseIndex], 33, 44, 0);
        GameCanvas.smallFont.setFrame(0);
        graphics.setColor(6052956);
        for (int row = 0; row < 4; row++) {
            graphics.drawLine(32, (row + 1) * 10, 195, (row + 1) * 10);
        }
        return card;
    }

    /**
     * Draws the 3 by 3 numbered target dots (number row * 3 + column + 1) on the half below 18300,
     * projected from court space. By default x starts at 13200 - 5 * 1371 = 6345 in steps of 2742;
     * lesson 1 starts at 5660 in steps of 1370 with smaller dots. z starts at 7635 in steps of
     * 4266.
     */
    private static void drawTargetGrid(int selected, boolean blink, int highlight) {
        int centerX = 13200;
        int stepX = 1371;
        int radius = 6;
        if (lesson == 1) {
            centerX = 9085;
            stepX = 685;
            radius = 4;
        }
        int x = centerX - stepX * 5;
        for (int column = 0; column < 3; column++) {
            int z = 7635;
            // Lesson 4 draws only one dot, numbered 0, in the middle column's first row.
            if (lesson != 4 || column == 1) {
                for (int row = 0; row < 3; row++) {
                    int number = row * 3 + column + 1;
                    if (lesson == 4) {
                        number = 0;
                    }
                    int color = 16442918;
                    // With blink on, the selected dot shows the highlight only when animFrame % 4
                    // is 0 or 1.
                    if (blink && selected == number && animFrame % 4 <= 1) {
                        color = highlight;
                    } else if (!blink && selected == number) {
                        color = highlight;
                    }
                    projectToScreen(GameCanvas.cellBufferA, x, 0, z);
                    GameCanvas.screenGraphics.setColor(color);
                    GameCanvas.screenGraphics.fillArc(GameCanvas.cellBufferA[0] - radius, GameCanvas.cellBufferA[1] - radius, radius << 1, radius << 1, 0, 360);
                    GameCanvas.smallFont.drawTextAt(GameCanvas.screenGraphics, String.valueOf(number), GameCanvas.cellBufferA[0], GameCanvas.cellBufferA[1], 3);
                    z += 4266;
                    if (lesson == 4 && row == 0) {
                        break;
                    }
                }
            }
            x += stepX << 1;
        }
    }

    /**
     * Maps direction 1..8 to an arrow frame and draws it next to the player through drawNumberPad;
     * any other value passes -1.
     */
    private static void drawAimArrow(int direction, boolean blink) {
        int x = player.screenPos[0] + 2;
        int y = player.screenPos[1] + 10;
        int dir = direction;
        int frame;
        switch (direction) {
            case 1:
                frame = 23;
                break;
            case 2:
                frame = 28;
                break;
            case 3:
                frame = 26;
                break;
            case 4:
                frame = 25;
                break;
            case 5:
                frame = 24;
                break;
            case 6:
                frame = 27;
                break;
            case 7:
                frame = 22;
                break;
            case 8:
                frame = 29;
                break;
            default:
                frame = -1;
                break;
        }
        int arrowFrame = frame;
        GameCanvas.drawNumberPad(x, y, 0, arrowFrame, -25, -20, -15, false, blink);
    }

    /**
     * The current tactic, or the previous one once tacticIndex is -1.
     */
    private static int targetNumber() {
        if (player.tacticIndex == -1) {
            return player.prevTactic;
        }
        return player.tacticIndex;
    }

    /**
     * Finds the last aimTable entry, from index 1 on, with an x above -118850 and a z on the half
     * ballSide points to; -1 when there is none.
     */
    static int lastBounceIndex() {
        int[][] path = ball.aimTable;
        int index = -1;
        for (int k = 1; k < path.length; k++) {
            if (path[k][0] > -118850 && (ballSide && path[k][1] > 18300 || !ballSide && path[k][1] < 18300)) {
                index = k;
            }
        }
        return index;
    }

    /**
     * Writes a three-digit value onto the scoreboard area of the court picture, over a cleared 15
     * by 6 box.
     */
    private static void drawScoreboard(int value) {
        Graphics graphics;
        (graphics = courtImage.getGraphics()).setColor(3226681);
        String text = GameCanvas.padNumber(value, 3);
        graphics.fillRect(37, 13, 15, 6);
        GameCanvas.headerPainter.drawTextAt(graphics, text, 44, 16, 3);
    }

    private static void drawScoreboardSimple(int value) {
        if (!GameCanvas.isSimpleMode()) {
            return;
        }
        Graphics graphics;
        (graphics = courtImage.getGraphics()).setColor(3226681);
        String text = GameCanvas.padNumber(value, 3);
        graphics.fillRect(39, 16, 15, 6);
        GameCanvas.headerPainter.drawTextAt(graphics, text, 46, 19, 3);
    }

    /**
     * Draws hours and minutes on the court picture, counting each tick as ten seconds. 400 ticks
     * are 4000 seconds, giving hours 1 and minutes 6.
     */
    private static void drawClock(int ticks) {
        Graphics graphics = courtImage.getGraphics();
        int seconds;
        int minutes = (seconds = ticks * 10) / 60 % 60;
        int hours = seconds / 3600;
        String minuteText = GameCanvas.padNumber(minutes, 2);
        String hourText = GameCanvas.padNumber(hours, 2);
        int x;
        int y;
        if (courtType != 3 && courtType != 2 || !GameCanvas.isSimpleMode()) {
            int end = BattleScreen.courtEnd;
            x = 134;
            y = 15;
        } else {
            x = 135;
            y = 25;
        }
        graphics.fillRect(x, y, 20, 7);
        GameCanvas.headerPainter.drawTextAt(graphics, hourText, x + 7 + 1, y + 4 - 1, 10);
        GameCanvas.headerPainter.drawTextAt(graphics, minuteText, x + 7 + 4, y + 4 - 1, 6);
        graphics.setColor(16221720);
        graphics.drawRect(x + 7 + 3, y + 4 - 3, 0, 0);
        graphics.drawRect(x + 7 + 3, y + 4, 0, 0);
    }

    /**
     * Outside lessons, drops the marker once the ball's screen y plus cameraY passes it; otherwise
     * steps the marker animation at its projected point.
     */
    private static void drawMarker() {
        if (markerX != 0) {
            if (ball.screenPos[1] + cameraY > markerZ && lesson == -1) {
                clearMarker();
                return;
            }
            markerAnim.advanceWith(markerX - cameraX, markerZ - cameraY);
        }
    }

    private static void clearMarker() {
        markerX = 0;
        markerZ = 0;
    }

    /**
     * Converts the marker's court coordinates into court-picture pixels in place and starts icon
     * frame 47.
     */
    private static void projectMarker() {
        if (markerX != 0) {
            project(tmpPoint, markerX, 0, markerZ);
            toCourtScreen(tmpPoint);
            markerX = tmpPoint[0];
            markerZ = tmpPoint[1];
            markerAnim.setFrame(iconSprite, 47, 0);
        }
    }

    /**
     * Point animations count as done when any body's animator has finished or all sit at index 0.
     * A skip request rewinds all of them, stops the sound and clears pointEndFrame.
     */
    private static boolean animationsDone() {
        boolean done = false;
        int busy = 0;
        for (int k = 0; k < playerCount; k++) {
            if (players[k].animator.finished) {
                done = true;
                break;
            }
            int frame;
            if ((frame = players[k].animator.index) != 0 && frame != 0) {
                busy = 1;
            }
        }
        if (!done && !(done = busy == 0) && skipRequested) {
            for (int k = 0; k < playerCount; k++) {
                players[k].animator.rewind(-1, false);
            }
            GameCanvas.stopCurrentSound();
            done = true;
            pointEndFrame = 0;
            skipRequested = false;
        }
        return done;
    }

    private static void resetPoses() {
        for (int k = 0; k < playerCount; k++) {
            players[k].reserveSlot(0, 0);
        }
    }

    /**
     * Allows the serve cutscene only when no big pose (2 or 3) is running, the game score is not
     * 0-0 and no challenge just ended. A far-side body with innerFlag always allows it. It also
     * stops the ball.
     */
    private static boolean shouldPlayCutscene() {
        boolean play = playerReaction != 2 && playerReaction != 3 && opponentReaction != 2 && opponentReaction != 3;
        byte nearPoints = gameScores[(setIndex << 1) * 13 + (gameIndex << 1)];
        byte farPoints = gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
        if (nearPoints == 0 && farPoints == 0) {
            play = false;
        }
        if (challengeDone) {
            play = false;
        }
        if (opponent.innerFlag) {
            play = true;
        }
        if (doubles && opponentPartner.innerFlag) {
            play = true;
        }
        if (BattleScreen.ball != null) {
            Projectile ballRef = BattleScreen.ball;
            Projectile ballAlias = BattleScreen.ball;
            BattleScreen.ball.velocityZ = 0;
            ballAlias.velocityY = 0;
            ballRef.velocityX = 0;
        }
        return play;
    }

    /**
     * Before serving: right key 39, with a left key (35) only in lessons.
     */
    public static void setPauseSoftkeys() {
        leftSoftkey = lesson == -1 ? -1 : 35;
        rightSoftkey = 39;
    }

    /**
     * In play: left key 17, the skip that update checks, outside lessons and 35 in lessons; no
     * right key.
     */
    public static void setPlaySoftkeys() {
        leftSoftkey = lesson == -1 ? 17 : 35;
        rightSoftkey = -1;
    }

    private static void stopPlayers() {
        for (int k = 0; k < playerCount; k++) {
            players[k].resetBet();
        }
    }

    /**
     * Chooses a serve cutscene. On the changeover turn the server gets 6 or 7 by side and half; on
     * court type 0 otherwise it gets 8. innerFlag can give 24 to a receiver facing a home server,
     * or to an away server off the changeover turn. With neither pose chosen, the point starts at
     * once.
     */
    private static void startCutscene() {
        int serverAnim = -1;
        int receiverAnim = -1;
        RaceRider receiver = receiverOf(server);
        int notChangeover = changeoverCounter == 0 ? 1 : 0;
        if (changeoverCounter == 0) {
            serverAnim = 6;
            if (server.homeSide && server.leftStart || !server.homeSide && !server.leftStart) {
                serverAnim = 7;
            }
            changeoverCounter = 2;
            if (!server.homeSide && server.leftStart) {}
        } else if (courtType == 0) {
            serverAnim = 8;
        }
        if (server.homeSide) {
            if (receiver.innerFlag) {
                receiverAnim = 24;
            }
        } else if (server.innerFlag && notChangeover == 0) {
            serverAnim = 24;
        }
        if (serverAnim == -1 && receiverAnim == -1) {
            GameCanvas.startTransition(12, false);
            startPoint();
            return;
        }
        // Both are posed at their serve spots, doubles mates too, and the camera recentres.
        server.setDistance(server.leftStart, 0);
        receiver.setCourse(server.leftStart, 0);
        if (doubles) {
            teammateOf(server).startTrial(server.leftStart, 1);
            teammateOf(receiver).startRace(server.leftStart, 1);
        }
        resetCamera();
        // The missing pose gets a default: 0 for the server, or 9 or 10 at random for the
        // receiver.
        if (serverAnim == -1) {
            serverAnim = 0;
        } else if (receiverAnim == -1) {
            receiverAnim = GameCanvas.randomInRange(0, 1) == 0 ? 9 : 10;
        }
        server.reserveSlot(serverAnim, 0);
        receiver.reserveSlot(receiverAnim, 0);
        // Stage 4 makes update start the point once the poses finish.
        interludeStage = 4;
    }

    /**
     * Creates a body, takes its flags from GameCanvas's per-character tables indexed by
     * characterId, adds it to drawList and players, and gives it default stats.
     */
    private static RaceRider createPlayer(BattleScreen screen, boolean near, boolean human, int slot, int characterId, int skill, int style) {
        RaceRider created;
        (created = new RaceRider(screen, near, human, slot)).hasSpecial = RaceRider.dataA[characterId] != 0;
        // The character id (seatCounts[0] >= 2 ? 26 : 10) + 1 takes sideFlag from caseMode instead
        // of byteTableD.
        if (characterId == (GameCanvas.seatCounts[0] >= 2 ? 26 : 10) + 1) {
            created.sideFlag = GameCanvas.caseMode == 0;
        } else {
            created.sideFlag = GameCanvas.byteTableD[characterId] == 0;
        }
        created.animator.useMapping = created.sideFlag;
        created.baseIndex = characterId;
        created.luckChance = GameCanvas.byteTable2DA[characterId][5];
        created.pickIdx = skill;
        created.pickSub = style;
        created.index = 90;
        GameCanvas.addToPool(drawList, created);
        players[playerCount++] = created;
        applyStats(created, -1);
        created.active = true;
        return created;
    }

    /**
     * statRow -1 means the body's own character row at level seatCounts[1]. Bodies in mode 1 other
     * than the partner get table stats plus bonuses; all others get raw stats, where 61 becomes 60
     * / 20 + 1 = 4. innerFlag is cleared either way.
     */
    private static void applyStats(RaceRider target, int statRow) {
        int level = 0;
        if (statRow == -1) {
            statRow = target.baseIndex;
            level = GameCanvas.seatCounts[1];
        }
        if (target.mode == 1 && target != partner) {
            target.loadStats(statBonuses(statRow, level, true));
            target.loadLevels(statBonuses(statRow, level, false));
        } else {
            byte[] stats;
            // stats are stored as 1..100 and used as 1..5
            (stats = new byte[6])[0] = (byte) ((GameCanvas.byteTable2DA[statRow][0] - 1) / 20 + 1);
            stats[1] = (byte) ((GameCanvas.byteTable2DA[statRow][1] - 1) / 20 + 1);
            stats[2] = (byte) ((GameCanvas.byteTable2DA[statRow][2] - 1) / 20 + 1);
            stats[3] = (byte) ((GameCanvas.byteTable2DA[statRow][3] - 1) / 20 + 1);
            stats[4] = (byte) ((GameCanvas.byteTable2DA[statRow][4] - 1) / 20 + 1);
            stats[5] = (byte) ((GameCanvas.byteTable2DA[statRow][5] - 1) / 20 + 1);
            target.loadStats(stats);
        }
        target.innerFlag = false;
    }

    /**
     * Re-applies default stats to every body after each point, which also clears innerFlag.
     */
    private static void refreshStats() {
        for (int k = 0; k < playerCount; k++) {
            applyStats(players[k], -1);
        }
    }

    /**
     * Gives the three sheets of one side their colour tables: the player's ids for playerSprites
     * and the opponent's ids for opponentSprites, plus a second palette for the teammate in
     * doubles.
     */
    private static void applyPalettes(SpriteSheet[] sprites) {
        int nearId = GameCanvas.cursorRow;
        int mateId = GameCanvas.sourceA;
        if (sprites == opponentSprites) {
            nearId = GameCanvas.randomB;
            mateId = GameCanvas.altA;
        }
        for (int k = 0; k < 3; k++) {
            sprites[k].setPalette(GameCanvas.buildColorTable(nearId), 0, null);
            if (doubles) {
                sprites[k].setPaletteCount(2);
                sprites[k].setPalette(GameCanvas.buildColorTable(mateId), 1, null);
            }
        }
    }

    /**
     * One loading step per call, up to 20. The return value is the percentage done, or -1 when
     * loading ends or must wait for busyFlag.
     */
    public static int loadStep() {
        switch (GameCanvas.commandStep) {
            case 1:
                break;
            // The steps must run in order, since later steps need earlier ones. Step 10's court
            // picture uses the sheets from steps 8 and 9, and the players in step 15 need drawList
            // from step 4.
            case 2:
                SpriteSheet.freeSharedBuffers();
                SpriteSheet.allocSharedBuffers();
                break;
            case 3:
                if (courtImage == null) {
                    courtImage = Image.createImage(188, 168);
                    frameGraphics = courtImage.getGraphics();
                }
                System.gc();
                break;
            case 4:
                {
                    (introSprite = GameCanvas.loadSpriteDefault("/s9", false, 0, true)).setPaletteCount(2);
                    introSprite.setPalette(GameCanvas.buildColorTable(GameCanvas.cursorRow), 0, null);
                    introSprite.setPalette(GameCanvas.buildColorTable(GameCanvas.randomB), 1, null);
                    if (doubles) {
                        introSprite.setPaletteCount(4);
                        introSprite.setPalette(GameCanvas.buildColorTable(GameCanvas.sourceA), 2, null);
                        introSprite.setPalette(GameCanvas.buildColorTable(GameCanvas.altA), 3, null);
                    }
                    // allocate creates drawList, playerSprites and markerAnim; the score arrays
                    // below are sized for 3 sets of 13 games.
                    allocate();
                    players = new RaceRider[4];
                    soundQueue = new int[]{-1, -1, -1};
                    soundQueueIndex = 0;
                    counters = new int[18];
                    matchStats = new int[10][2];
                    GameCanvas.poolCount++;
                    GameCanvas.accessRecord(true, 2);
                    gameScores = new byte[78];
                    setGames = new byte[3][2];
                    setsWon = new byte[2];
                    opponentSprites = new SpriteSheet[3];
                    initMatchRules();
                    if (GameCanvas.statTexts == null) {
                        (GameCanvas.statTexts = new String[5][2])[0][0] = GameCanvas.getStringAt(2, 97);
                        GameCanvas.statTexts[0][1] = GameCanvas.getStringAt(2, 97);
                        GameCanvas.statTexts[1][0] = GameCanvas.getStringAt(2, 98);
                        GameCanvas.statTexts[1][1] = GameCanvas.getStringAt(2, 98);
                        GameCanvas.statTexts[2][0] = GameCanvas.getStringAt(2, 99);
                        GameCanvas.statTexts[2][1] = GameCanvas.getStringAt(2, 99);
                        GameCanvas.statTexts[3][0] = GameCanvas.getStringAt(2, 100);
                        GameCanvas.statTexts[3][1] = GameCanvas.getStringAt(2, 100);
                        GameCanvas.statTexts[4][0] = GameCanvas.getStringAt(2, 101);
                        GameCanvas.statTexts[4][1] = GameCanvas.getStringAt(2, 101);
                    }
                    break;
                }
            case 5:
                // Each body sheet loads with variant 1 when seatCounts[0] is 2 or more, and is
                // marked cached.
                playerSprites[1] = GameCanvas.loadSpriteDefault("/s2", false, GameCanvas.seatCounts[0] >= 2 ? 1 : 0, true);
                playerSprites[1].cached = true;
                break;
            case 6:
                opponentSprites[1] = GameCanvas.loadSpriteDefault("/s4", false, GameCanvas.seatCounts[0] >= 2 ? 1 : 0, true);
                opponentSprites[1].cached = true;
                break;
            case 7:
                playerSprites[0] = GameCanvas.loadSpriteDefault("/s10", false, GameCanvas.seatCounts[0] >= 2 ? 1 : 0, true);
                playerSprites[0].cached = true;
                break;
            case 8:
                {
                    linesSprite = GameCanvas.loadSprite("/s0", false, 2, false, 4);
                    int palette;
                    if (!GameCanvas.isSimpleMode() && BattleScreen.courtType != 3) {
                        palette = BattleScreen.courtType;
                    } else {
                        palette = 3;
                    }
                    linesSprite.setFrame(palette);
                    break;
                }
            case 9:
                {
                    courtOverlaySprite = GameCanvas.loadSpriteDefault(null, false, 3, true);
                    int palette = GameCanvas.isSimpleMode() ? 4 : BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType;
                    courtOverlaySprite.setFrame(palette);
                    break;
                }
            case 10:
                buildCourt(BattleScreen.courtType, savedServer == null ? 1 : courtEnd);
                SpriteSheet.ensureScratchBuffer(4096);
                break;
            case 11:
                opponentSprites[0] = GameCanvas.loadSpriteDefault("/s3", false, GameCanvas.seatCounts[0] >= 2 ? 1 : 0, true);
                opponentSprites[0].cached = true;
                break;
            case 12:
                playerSprites[2] = GameCanvas.loadSpriteDefault("/s5", false, GameCanvas.seatCounts[0] >= 2 ? 1 : 0, true);
                playerSprites[2].cached = true;
                break;
            case 13:
                opponentSprites[2] = GameCanvas.loadSpriteDefault("/s7", false, GameCanvas.seatCounts[0] >= 2 ? 1 : 0, true);
                opponentSprites[2].cached = true;
                // Palettes are applied only once all three sheets of each side exist.
                applyPalettes(playerSprites);
                applyPalettes(opponentSprites);
                GameCanvas.backBuffer = null;
                GameCanvas.labelFont = null;
                break;
            case 14:
                if (GameCanvas.menuDepth == 7 && GameCanvas.hasRecord(5) || GameCanvas.menuDepth == 6 && GameCanvas.hasRecord(7)) {
                    saveProgress(false);
                }
                break;
            case 15:
                effectSprite = GameCanvas.loadSpriteFlagged("/s8", false, 0, false, true);
                // The player is created before the opponent, so they take players slots 0 and 1.
                player = createPlayer(GameCanvas.connection, true, true, 0, GameCanvas.cursorRow, -1, -1);
                if (GameCanvas.selectionDone) {
                    player.loadStats(GameCanvas.computeBandLevels());
                }
                // The opponent's stats come from row 0 here; setupMatch re-applies its own row.
                applyStats(opponent = createPlayer(GameCanvas.connection, false, false, 0, GameCanvas.randomB, GameCanvas.cursorA, GameCanvas.cursorB), 0);
                break;
            case 16:
                iconSprite = GameCanvas.loadSpriteFlagged(null, false, 1, false, false);
                break;
            case 17:
                (netSprite = GameCanvas.loadSprite(null, false, 2, false, 4)).setFrame(BattleScreen.courtType);
                netSprite.buildFrameImages(BattleScreen.courtType, 0, -1, -1);
                netSprite.release();
                // The net animation starts on the still frame for singles or doubles.
                netAnim = new Animation(null, doubles ? 1 : 0, 0);
                if (GameCanvas.helpPanel == null) {
                    GameCanvas.helpPanel = GameCanvas.loadSpriteFull(null, false, 3, false, 0, false);
                }
                if (GameCanvas.statusFont == null) {
                    (GameCanvas.statusFont = GameCanvas.loadSpriteFull(null, false, 4, true, 0, false)).buildFrameImages(0, 0, -1, -1);
                }
                GameCanvas.loadPackFile("/s0", false);
                break;
            case 18:
                hudSprite = GameCanvas.loadSpriteDefault(null, false, 1, true);
                if (hudAnim == null) {
                    hudAnim = new Animation(GameCanvas.statusFont, 0, 0);
                }
                break;
            case 19:
                switch (BattleScreen.courtType == 3 ? 2 : BattleScreen.courtType) {
                    case 0:
                        RaceRider.homeRightFx = new Animation(iconSprite, 42, 0);
                        RaceRider.homeLeftFx = new Animation(iconSprite, 43, 0);
                        RaceRider.awayLeftFx = new Animation(iconSprite, 43, 0);
                        RaceRider.awayRightFx = new Animation(iconSprite, 42, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                ball = new Projectile(GameCanvas.connection, 6);
                SpriteSheet.prepareSharedBuffers();
                break;
            default:
                GameCanvas.collectGarbage();
                break;
        }
        // Each call below step 34 also collects garbage and sleeps 150 ms.
        if (GameCanvas.commandStep < 34) {
            try {
                System.gc();
                Thread.sleep(150L);
            } catch (Exception e1) {}
        }
        // After step 20 the loader stays at -1 until busyFlag, then chooses between a match and
        // the lesson sequence.
        if (++GameCanvas.commandStep >= 20 && !GameCanvas.busyFlag) {
            return -1;
        }
        // Once ready, the match path is taken unless menuDepth is 8. On the first pool, menu
        // depths 4 and 5, or depth 6 or 7 without its saved record, also lead to lesson 0.
        if (GameCanvas.commandStep >= 20 && GameCanvas.busyFlag) {
            GameCanvas.clearStringRange(2, 79, 90);
            GameCanvas.clearStringRange(2, 28, 32);
            GameCanvas.clearStringRange(0, 160, 214);
            if (GameCanvas.menuDepth != 8
                    && (GameCanvas.poolCount > 1 || GameCanvas.menuDepth != 4 && GameCanvas.menuDepth != 5 && (GameCanvas.menuDepth != 7 || GameCanvas.hasRecord(5)) && (GameCanvas.menuDepth != 6 || GameCanvas.hasRecord(7)))) {
                tutorialMode = false;
                setupMatch();
            } else {
                tutorialMode = true;
                startLesson(0, 0);
            }
            GameCanvas.loadingImage = null;
            GameCanvas.loadingText = null;
            return -1;
        }
        // Progress percentage: after step 4 the counter is 5, giving 25.
        return GameCanvas.commandStep * 100 / 20;
    }

    /**
     * Maps a character's 1..100 table values to 1..5, adds the bonus row for level, and clamps the
     * result to 1..5. For example, 81 gives 5, and with a bonus of +1 the 6 is clamped back to 5.
     */
    private static byte[] statBonuses(int characterId, int level, boolean primary) {
        byte[][] table;
        byte[][] bonus;
        if (primary) {
            table = GameCanvas.byteTable2DA;
            bonus = GameCanvas.byteTable2DC;
        } else {
            table = GameCanvas.byteTable2DB;
            bonus = GameCanvas.byteTable2DD;
        }
        byte[] stats = new byte[table[characterId].length];
        int row = level;
        for (int k = 0; k < table[characterId].length; k++) {
            stats[k] = (byte) ((table[characterId][k] - 1) / 20 + 1 + bonus[row][k]);
            stats[k] = (byte) Math.max(1, stats[k]);
            stats[k] = (byte) Math.min(5, stats[k]);
        }
        return stats;
    }

    /**
     * Freezes every body's animator plus the marker and net; update then only refreshes screen
     * positions.
     */
    private static void pauseAnims() {
        for (int k = 0; k < playerCount; k++) {
            players[k].animator.stopped = true;
        }
        markerAnim.stopped = true;
        netAnim.stopped = true;
    }

    private static void resumeAnims() {
        for (int k = 0; k < playerCount; k++) {
            players[k].animator.stopped = false;
        }
        markerAnim.stopped = false;
        netAnim.stopped = false;
    }

    /**
     * Only menu depths 6 and 7 keep a saved match, in records 7 and 5.
     */
    private static void saveProgress(boolean flag) {
        if (GameCanvas.menuDepth == 6) {
            GameCanvas.accessRecord(flag, 7);
            return;
        }
        if (GameCanvas.menuDepth == 7) {
            GameCanvas.accessRecord(flag, 5);
        }
    }

    /**
     * Resets a whole match: stats, counters (counter 0 from setting 5), all 3 × 13 game scores,
     * sets, server and challenges, then starts the first point. In a match it also shows the
     * opening message for 40 frames, with animations paused and the intro timer idle.
     */
    private static void startMatch(RaceRider first) {
        GameCanvas.clearKeyState();
        setPauseSoftkeys();
        RaceRider firstServer = first;
        for (int k = 0; k < 10; k++) {
            matchStats[k][0] = 0;
            matchStats[k][1] = 0;
        }
        for (int k = 0; k < 18; k++) {
            counters[k] = 0;
        }
        counters[0] = Effects.getSetting(5);
        changeoverCounter = 2;
        scoreDirty = true;
        totalShots = 0;
        hitZone = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        streak = 0;
        for (int setNo = 0; setNo < 3; setNo++) {
            for (int gameNo = 0; gameNo < 13; gameNo++) {
                gameScores[(setNo << 1) * 13 + (gameNo << 1)] = 0;
                gameScores[(setNo << 1) * 13 + (gameNo << 1) + 1] = 0;
            }
            setGames[setNo][0] = 0;
            setGames[setNo][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        server = firstServer;
        ballSide = firstServer.homeSide;
        resetServe();
        if (courtType != 3 && !GameCanvas.isSimpleMode()) {
            drawScoreboard(0);
        } else {
            drawScoreboardSimple(0);
        }
        if (courtType != 3) {
            drawClock(0);
        }
        challenges = 3;
        startPoint();
        if (lesson == -1) {
            showMessage(GameCanvas.getStringAt(2, 64), 0, 40, false);
            pauseAnims();
            introTimer = -118850;
            if (!tutorialMode) {
                // Right key 9 is used only outside tutorial mode.
                rightSoftkey = 9;
            }
            leftSoftkey = -1;
        }
        clearMarker();
    }

    /**
     * Starts lesson lessonNo at step. Lessons 0 and 1 have the player serving and later ones the
     * opponent; menuDepth 8 starts lesson 1 at step 0. Lessons are always singles.
     */
    private static void startLesson(int lessonNo, int step) {
        doubles = false;
        startMatch(lessonNo <= 1 ? player : opponent);
        if (GameCanvas.menuDepth == 8) {
            startPoint();
            setStep(1, 0);
        } else {
            setStep(lessonNo, step);
            // The player's x goes back to the spot saved on entering lesson 0.
            player.posX = savedPlayerX;
            lastLesson = lesson;
        }
        pauseAnims();
        state = 11;
    }

    /**
     * Ends the intro. In matches it clears the intro sheet and each body's state, then drops the
     * cards and starts the match with the current server.
     */
    private static void beginMatch() {
        player.animator.setFrame(null, 0, -1);
        opponent.animator.setFrame(null, 0, -1);
        if (doubles) {
            partner.animator.setFrame(null, 0, -1);
            opponentPartner.animator.setFrame(null, 0, -1);
        }
        if (lesson == -1) {
            GameCanvas.clearStringRange(2, 34, 37);
            introSprite = null;
            for (int k = 0; k < playerCount; k++) {
                players[k].clearState();
            }
        }
        clearMarker();
        partnerCard = null;
        playerCard = null;
        startMatch(server);
    }

    /**
     * Sets up a real match and returns -1, or returns 4 straight away for menuDepth 8. A fresh
     * match starts the intro pan (state 1, camera x 60 moving 2 left per frame); a saved one
     * resumes with savedServer, which is then cleared.
     */
    private static int setupMatch() {
        if (GameCanvas.menuDepth == 8) {
            return 4;
        }
        applyStats(opponent, -1);
        initMatchRules();
        if (doubles) {
            partner = createPlayer(GameCanvas.connection, false, true, 1, GameCanvas.sourceA, GameCanvas.cursorC, GameCanvas.cursorD);
            opponentPartner = createPlayer(GameCanvas.connection, false, false, 1, GameCanvas.altA, GameCanvas.altB, GameCanvas.altC);
        }
        markerAnim.setFrame(null, 0, 0);
        clearMarker();
        lesson = -1;
        lessonStep = -1;
        practiceBall = null;
        GameCanvas.clearStringRange(2, 39, 61);
        if (savedServer == null) {
            startMatch(player);
            closeDialog();
            player.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 2 : 0, -1);
            opponent.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 3 : 1, -2);
            if (doubles) {
                partner.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 2 : 0, -1);
                opponentPartner.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 3 : 1, -2);
            }
            setPlaySoftkeys();
            cameraFollow = false;
            cameraX = 60;
            cameraY = -1;
            cameraStepX = -2;
            cameraStepY = 0;
            state = 1;
            GameCanvas.resetWipe();
            GameCanvas.setControlMode(-1);
        } else {
            server = savedServer;
            beginMatch();
        }
        if (savedServer != null) {
            saveProgress(false);
            finishIntro();
        }
        savedServer = null;
        return -1;
    }

    private static void closeDialog() {
        dialogText = null;
        dialogTimeout = 0;
    }

    /**
     * Wraps text into the shared line buffers and saves them. The box height is lines × (line
     * height + 1) + 6, at least 18, so 2 lines of height 10 give 28. It then starts the timeout
     * clock.
     */
    private static void showDialog(String text, int type, int timeout, boolean narrow, boolean unusedOption, boolean frameTimer) {
        BattleScreen.msgUseFrameTimer = frameTimer;
        BattleScreen.dialogText = text;
        msgCentered = true;
        BattleScreen.dialogType = type;
        BattleScreen.msgWide = false;
        int width = 118;
        if (narrow) {
            width = 87;
        }
        if (BattleScreen.msgWide) {
            width = 179;
        }
        GameCanvas.bodyFont2.wrapText(text, width);
        dialogLines = SpriteSheet.lineCount;
        SpriteSheet.lineCount = 0;
        dialogBreaks = SpriteSheet.lineOffsets;
        if ((dialogHeight = dialogLines * (GameCanvas.bodyFont2.getLineHeight() + 1) + 6) < 18) {
            dialogHeight = 18;
        }
        BattleScreen.dialogTimeout = timeout;
        if (BattleScreen.msgUseFrameTimer) {
            dialogStart = animFrame;
        } else {
            dialogStart = GameCanvas.tickCount;
        }
        dialogResult = 0;
    }

    /**
     * Shows a type 0 dialog timed in frames.
     */
    private static void showMessage(String text, int type, int timeout, boolean narrow) {
        showDialog(text, 0, timeout, false, false, true);
    }

    // returns 1 when dismissed with the left key, 2 when confirmed or timed out
    private static int updateDialog() {
        // The box is centred in 160 rows below a 20-row top; a height of 28 gives a top of 86.
        int top = (160 - dialogHeight >> 1) + 20;
        int result = 0;
        if (dialogResult == 0) {
            if ((currentLessonStep() != 3 || practiceBall == null) && GameCanvas.drawWipe(top, dialogHeight, 16777215, 3350455, false)) {
                int x = 5;
                int width = 118;
                GameCanvas.scrollBodyFont(2);
                if (BattleScreen.msgWide) {
                    x = 49;
                    width = 67;
                }
                SpriteSheet.lineOffsets = dialogBreaks;
                SpriteSheet.lineCount = dialogLines;
                GameCanvas.bodyFont2.drawTextWithAlign(GameCanvas.screenGraphics, dialogText, msgCentered ? x + width / 2 : x, top + 2 + (dialogHeight - dialogLines * GameCanvas.bodyFont2.getLineHeight()) / 2, msgCentered ? 1 : 0, width);
                GameCanvas.scrollBodyFont(1);
            }
            // The left key ends the dialog. Type -1 reports 1 at once; other types report later
            // through the closing branch.
            if (leftSoftkey != -1 && (GameCanvas.keysPressed & 0x20000) != 0) {
                if (dialogType == -1) {
                    result = 1;
                }
                dialogResult = 1;
            } else {
                int keys = GameCanvas.keysPressed;
                int step = currentLessonStep();
                // Confirm keys are 327712 (0x50020) in lesson 0, on steps 0..5, and in a match
                // outside interludes. Steps 6 and 7 and interludes accept none, so only the
                // timeout closes them.
                if ((keys & (lesson != 0 && (step < 0 || step > 4)
                        ? step == 5 ? 327712 : step != 6 && step != 7 && interludeMode == 0 ? step == -1 ? 327712 : -131073 : 0
                        : 327712)) != 0 || dialogTimeout != 0 && (msgUseFrameTimer ? animFrame : GameCanvas.tickCount) - dialogStart > dialogTimeout) {
                    // Only type 1 with a right key reports 2 at once.
                    if (dialogType == 1 && rightSoftkey != -1) {
                        result = 2;
                    }
                    dialogResult = 2;
                }
            }
        } else {
            // Once answered, the box wipes away; the stored answer is returned when
            // GameCanvas.paused is set.
            GameCanvas.drawWipe(top, dialogHeight, 16777215, 3350455, true);
            if (GameCanvas.paused) {
                result = dialogResult;
            }
        }
        if (result != 0) {
            closeDialog();
        }
        return result;
    }

    /**
     * Ends the intro dialog: drops intro string 62, resumes animations, restores the pause keys
     * and restarts the intro-name timer.
     */
    private static void finishIntro() {
        GameCanvas.clearStringRange(2, 62, 62);
        resumeAnims();
        setPauseSoftkeys();
        introTimer = 0;
        introStartFrame = animFrame;
        closeDialog();
    }

    /**
     * Runs one frame. It advances the camera and bodies, runs the state logic, draws the court,
     * bodies, net, ball and overlays, then handles lesson timers, skips and key combos. It returns
     * -1 normally, a result code for the caller (4, 55 or setupMatch's value), or 0 after an
     * exception.
     */
    public int update() {
        try {
            int result = -1;
            if (state == 5 || state == 2 || state == 1 || state == 7 || state == 12) {
                updateCamera();
            }
            // While animations are paused, the bodies only refresh their screen points.
            if (!BattleScreen.player.animator.stopped) {
                if (state == 2 || state == 5 || state == 12) {
                    updateDrawList();
                }
            } else {
                for (int k = 0; k < 12; k++) {
                    if (drawList[k] != null) {
                        drawList[k].updateScreen();
                    }
                }
            }
            switch (state) {
                case 1:
                    if (skipRequested) {
                        beginMatch();
                        GameCanvas.stopCurrentSound();
                        GameCanvas.playSound(-1, false);
                        setPauseSoftkeys();
                        return -1;
                    }
                    break;
                case 2:
                    try {
                        // Input waits for dialogs, hints and the end change. When the player
                        // serves, handlePlayerInput runs; otherwise the player may only move.
                        if (dialogText == null && !changeEnds && hintText == null) {
                            if (BattleScreen.opponent.homeSide == ballSide) {
                                BattleScreen.player.placeBet(readMoveDirection(), false);
                                break;
                            }
                            if (BattleScreen.server == BattleScreen.player) {
                                handlePlayerInput();
                                break;
                            }
                            BattleScreen.player.placeBet(readMoveDirection(), false);
                        }
                        break;
                    } catch (Exception e1) {
                        break;
                    }
                case 5:
                    if (BattleScreen.pointEndFlags == 0) {
                        // The player's keys: aiming in state 6 with subState 1 or 2, checkStart in
                        // state 4, movement otherwise.
                        if (BattleScreen.player.state == 6 && (BattleScreen.player.subState == 1 || BattleScreen.player.subState == 2)) {
                            BattleScreen.player.setTactic(readDirectionKey());
                        } else if (BattleScreen.player.state == 4) {
                            BattleScreen.player.checkStart();
                        } else {
                            BattleScreen.player.placeBet(readMoveDirection(), false);
                        }
                        // Doubles: of the pair the ball is heading for, front is the one nearer
                        // the net. One of them runs its simulation as the striker, and the other
                        // runs too if its subState is nonzero.
                        if (doubles) {
                            RaceRider front;
                            RaceRider back;
                            if (ballSide == BattleScreen.player.homeSide) {
                                if (BattleScreen.player.posZ < BattleScreen.partner.posZ) {
                                    front = BattleScreen.player;
                                    back = BattleScreen.partner;
                                } else {
                                    front = BattleScreen.partner;
                                    back = BattleScreen.player;
                                }
                            } else if (BattleScreen.opponent.posZ > opponentPartner.posZ) {
                                front = BattleScreen.opponent;
                                back = opponentPartner;
                            } else {
                                front = opponentPartner;
                                back = BattleScreen.opponent;
                            }
                            int choice = 0;
                            int ballZ = ball.posZ;
                            int frontZ = front.posZ;
                            boolean frontTakes;
                            // Front gives way when the ball is already 800 behind it. Otherwise
                            // evaluateMatch scores decide, with front yielding only when its score
                            // is above 2 and above back's; subState or the waiting flag decide
                            // when a score is missing.
                            if (front.homeSide && frontZ + 800 < ballZ || !front.homeSide && frontZ - 800 > ballZ) {
                                frontTakes = false;
                            } else if (front.evaluateMatch(tmpPoint)) {
                                if (back.evaluateMatch(GameCanvas.cellBufferB)) {
                                    if (tmpPoint[0] > 2 && tmpPoint[0] > GameCanvas.cellBufferB[0]) {
                                        frontTakes = false;
                                    } else {
                                        frontTakes = true;
                                    }
                                } else if (back.subState != 0) {
                                    frontTakes = false;
                                } else {
                                    frontTakes = true;
                                }
                            } else if (front.subState != 0) {
                                frontTakes = true;
                            } else {
                                frontTakes = front.waiting;
                            }
                            // The return of serve always goes to the back player.
                            if (frontTakes && shotCount <= 1) {
                                frontTakes = false;
                            }
                            if (frontTakes) {
                                front.runSimulation();
                                if (back.subState != 0) {
                                    back.runSimulation();
                                }
                                break;
                            }
                            back.runSimulation();
                            if (front.subState != 0) {
                                front.runSimulation();
                            }
                            break;
                        }
                        if (ballSide == BattleScreen.player.homeSide) {
                            BattleScreen.player.runSimulation();
                            break;
                        }
                        // In lessons the opponent stops playing after the first shot.
                        if (lesson != -1 && shotCount >= 1) {
                            break;
                        }
                        BattleScreen.opponent.runSimulation();
                        break;
                    }
                    // Once the point is over and no interlude has started, the code first waits
                    // for the celebration loops, then for the delay.
                    if (interludeStage == 0) {
                        if (lastPointWinner != 0) {
                            // Counts as settled only when every body's animation uses sheet 2 of
                            // its side and each animator's frame value is 1 or more; any other
                            // sheet leaves it unsettled.
                            int minLoops = 100;
                            int k = 0;
                            int settled;
                            while (true) {
                                if (k < playerCount) {
                                    SpriteSheet sprite;
                                    if ((sprite = players[k].animator.sequence) == playerSprites[2] || sprite == opponentSprites[2]) {
                                        int loops = players[k].animator.frame;
                                        if (minLoops > loops) {
                                            minLoops = loops;
                                        }
                                        k++;
                                        continue;
                                    }
                                } else if (minLoops >= 1) {
                                    settled = 1;
                                    break;
                                }
                                settled = 0;
                                break;
                            }
                            if (settled != 0) {
                                int winner = lastPointWinner;
                                GameCanvas.playSound(-1, false);
                                lastPointWinner = 0;
                            }
                        }
                        // Delay before the next point: 30 frames, 10 in lessons, 48 with a hint or
                        // with the ball still drawn.
                        int delay = 30;
                        if (lesson != -1) {
                            delay = 10;
                        } else if (hintText != null || GameCanvas.indexOfIdentity(drawList, ball, 0) >= 0) {
                            delay = 48;
                        }
                        // Moves on once the delay has passed (or, after the match, once the result
                        // text is cleared, or on a skip) and the poses are done.
                        if ((!matchOver && animFrame - pointEndFrame >= delay || matchOver && resultText == null || skipRequested) && animationsDone()) {
                            hintText = null;
                            if (GameCanvas.indexOfIdentity(drawList, ball, 0) >= 0) {
                                GameCanvas.removeFromPool(drawList, ball);
                            }
                            if (matchOver) {
                                GameCanvas.startTransition(12, false);
                                interludeStage = 1;
                                resetPositions();
                            } else {
                                ballSide = BattleScreen.server.homeSide;
                                // After a scored point in a game already under way, the server
                                // switches half and doubles flips serveRotation. A first fault
                                // leaves serveAttempt at 1, so nothing changes; at 0-0 of a new
                                // game nextGame has already reset leftStart.
                                if (lesson == -1 && serveAttempt == 0 && (BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (gameIndex << 1)] != 0
                                        || BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (gameIndex << 1) + 1] != 0)) {
                                    BattleScreen.server.leftStart = !BattleScreen.server.leftStart;
                                    if (doubles) {
                                        serveRotation = 1 - serveRotation;
                                    }
                                    int pointsPlayed;
                                    // In a tie-break the serve passes after every odd point total
                                    // (1, 3, 5...). In doubles the total plus one picks the
                                    // teammate: totals 3 and 5 give (4 and 6) % 8 > 3, so the
                                    // teammate serves, while 1 and 7 keep switchServer's choice.
                                    if (isTiebreak() && ((pointsPlayed = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (gameIndex << 1)]
                                            + BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (gameIndex << 1) + 1]) & 1) == 1) {
                                        RaceRider previous = BattleScreen.server;
                                        switchServer();
                                        if (doubles) {
                                            pointsPlayed++;
                                            if (pointsPlayed % 8 > 3) {
                                                BattleScreen.server = teammateOf(BattleScreen.server);
                                            }
                                        }
                                        // The new server keeps the half the previous one was on.
                                        BattleScreen.server.leftStart = previous.leftStart;
                                        ballSide = BattleScreen.server.homeSide;
                                    }
                                }
                                // Changing ends, or a pending cutscene pose, starts an interlude
                                // with the camera set for the end; otherwise the cutscene or the
                                // point starts now.
                                if (changeEnds) {
                                    GameCanvas.startTransition(12, false);
                                    interludeStage = 1;
                                    setCamera(BattleScreen.courtEnd == 1 ? 0 : -1, 0);
                                } else if (lesson == -1) {
                                    if (playerCutscene >= 0 || opponentCutscene >= 0) {
                                        GameCanvas.startTransition(12, false);
                                        interludeStage = 1;
                                        resetPoses();
                                        setCamera(BattleScreen.courtEnd == 1 ? 0 : -1, 0);
                                    }
                                    if (interludeStage == 0) {
                                        if (shouldPlayCutscene()) {
                                            startCutscene();
                                        } else {
                                            startPoint();
                                        }
                                    }
                                } else {
                                    startPoint();
                                }
                            }
                        }
                    }
                    // Stage 5 is the walk-on after the end change; when it is done, stage 3 starts
                    // the point. Frame 1 of the player's animation switches interludeMode to 2.
                    if (interludeStage == 5) {
                        if (animationsDone()) {
                            interludeStage = 3;
                            GameCanvas.startTransition(12, false);
                        }
                        if (BattleScreen.player.animator.frame == 1) {
                            interludeMode = 2;
                            introStartFrame = animFrame;
                        }
                    }
                    if (interludeStage == 1) {
                        // Match over: both sides meet at x 9085 (z 21300 and 18300, partners at x
                        // 10585) with win pose 20 or 24, and 21 for the loser.
                        if (matchOver) {
                            int nearAnim = setsWon[0] > setsWon[1] ? GameCanvas.isRoundOver() ? 20 : 24 : 21;
                            int farAnim = setsWon[0] < setsWon[1] ? GameCanvas.isRoundOver() ? 20 : 24 : 21;
                            stopPlayers();
                            BattleScreen.player.setPosX(9085);
                            BattleScreen.player.setPosZ(21300);
                            BattleScreen.player.reserveSlot(nearAnim, 0);
                            BattleScreen.player.animator.rewind(3, true);
                            BattleScreen.opponent.setPosX(9085);
                            BattleScreen.opponent.setPosZ(18300);
                            BattleScreen.opponent.reserveSlot(farAnim, 0);
                            BattleScreen.opponent.animator.rewind(3, true);
                            if (doubles) {
                                BattleScreen.partner.setPosX(10585);
                                BattleScreen.partner.setPosZ(21300);
                                BattleScreen.partner.reserveSlot(nearAnim, 0);
                                opponentPartner.setPosX(10585);
                                opponentPartner.setPosZ(18300);
                                opponentPartner.reserveSlot(farAnim, 0);
                            }
                        } else if (changeEnds) {
                            stopPlayers();
                            if (BattleScreen.courtEnd == 1) {
                                BattleScreen.player.spareBuf[0] = 29;
                                BattleScreen.player.spareBuf[1] = 141;
                                BattleScreen.player.reserveSlot(14, 0);
                                BattleScreen.opponent.spareBuf[0] = 50;
                                BattleScreen.opponent.spareBuf[1] = 64;
                                BattleScreen.opponent.reserveSlot(14, 0);
                            } else {
                                BattleScreen.player.spareBuf[0] = 231;
                                BattleScreen.player.spareBuf[1] = 134;
                                BattleScreen.player.reserveSlot(16, 0);
                                BattleScreen.opponent.spareBuf[0] = 210;
                                BattleScreen.opponent.spareBuf[1] = 54;
                                BattleScreen.opponent.reserveSlot(16, 0);
                            }
                            BattleScreen.player.animator.rewind(3, true);
                            BattleScreen.opponent.animator.rewind(3, true);
                            if (doubles) {
                                if (BattleScreen.courtEnd == 1) {
                                    BattleScreen.partner.spareBuf[0] = 23;
                                    BattleScreen.partner.spareBuf[1] = 151;
                                    BattleScreen.partner.reserveSlot(14, 0);
                                    opponentPartner.spareBuf[0] = 54;
                                    opponentPartner.spareBuf[1] = 54;
                                    opponentPartner.reserveSlot(14, 0);
                                } else {
                                    BattleScreen.partner.spareBuf[0] = 236;
                                    BattleScreen.partner.spareBuf[1] = 146;
                                    BattleScreen.partner.reserveSlot(16, 0);
                                    opponentPartner.spareBuf[0] = 206;
                                    opponentPartner.spareBuf[1] = 44;
                                    opponentPartner.reserveSlot(16, 0);
                                }
                                // Partners sit one z away from their mates so the draw order
                                // between them is fixed.
                                BattleScreen.partner.posZ = BattleScreen.player.posZ + 1;
                                opponentPartner.posZ = BattleScreen.opponent.posZ - 1;
                            }
                            GameCanvas.playSound(-1, false);
                            interludeMode = 1;
                            introStartFrame = animFrame;
                            showDialog(GameCanvas.getStringAt(2, 18), 0, 30, true, false, false);
                            leftSoftkey = -1;
                        } else if (playerCutscene >= 0) {
                            if (BattleScreen.courtEnd == 1) {
                                BattleScreen.player.setPosX(4970);
                            } else {
                                BattleScreen.player.setPosX(13200);
                            }
                            BattleScreen.player.setPosZ(19300);
                            BattleScreen.player.reserveSlot(playerCutscene, 0);
                        } else if (opponentCutscene >= 0) {
                            if (BattleScreen.courtEnd == 1) {
                                BattleScreen.opponent.setPosX(4970);
                            } else {
                                BattleScreen.opponent.setPosX(13200);
                            }
                            BattleScreen.opponent.setPosZ(17300);
                            BattleScreen.opponent.reserveSlot(opponentCutscene, 0);
                        }
                        interludeStage = 2;
                    }
                    // Stage 2 ends when the poses finish. After the match, pose 13 plays once and
                    // then state 7 shows statistics. When changing ends, the court is rebuilt,
                    // bodies walk on from mirrored spareBuf points with pose 17 or 15, and stage 5
                    // waits. Otherwise stage 3 follows.
                    if (interludeStage == 2 && animationsDone()) {
                        if (matchOver) {
                            if (BattleScreen.player.animator.index == 13) {
                                rightSoftkey = 11;
                                leftSoftkey = -1;
                                resetPositions();
                                state = 7;
                                GameCanvas.resetWipe();
                                GameCanvas.playSound(1, false);
                            } else {
                                GameCanvas.playSound(-1, false);
                                BattleScreen.player.reserveSlot(13, 0);
                                BattleScreen.player.animator.rewind(3, true);
                                BattleScreen.opponent.reserveSlot(13, 0);
                                BattleScreen.opponent.animator.rewind(3, true);
                                if (doubles) {
                                    BattleScreen.partner.reserveSlot(13, 0);
                                    opponentPartner.reserveSlot(13, 0);
                                }
                            }
                        } else if (changeEnds) {
                            // Shared buffers are freed and reallocated around the court rebuild,
                            // then prepared again at the end.
                            SpriteSheet.freeSharedBuffers();
                            SpriteSheet.allocSharedBuffers();
                            GameCanvas.collectGarbage();
                            switchEnds();
                            GameCanvas.clearKeyState();
                            if (BattleScreen.courtEnd == 1) {
                                BattleScreen.player.spareBuf[0] = 50;
                                BattleScreen.player.spareBuf[1] = 64;
                                BattleScreen.player.reserveSlot(17, 0);
                                BattleScreen.opponent.spareBuf[0] = 29;
                                BattleScreen.opponent.spareBuf[1] = 141;
                                BattleScreen.opponent.reserveSlot(17, 0);
                            } else {
                                BattleScreen.player.spareBuf[0] = 210;
                                BattleScreen.player.spareBuf[1] = 54;
                                BattleScreen.player.reserveSlot(15, 0);
                                BattleScreen.opponent.spareBuf[0] = 231;
                                BattleScreen.opponent.spareBuf[1] = 134;
                                BattleScreen.opponent.reserveSlot(15, 0);
                            }
                            BattleScreen.player.animator.rewind(3, true);
                            BattleScreen.opponent.animator.rewind(3, true);
                            if (doubles) {
                                if (BattleScreen.courtEnd == 1) {
                                    BattleScreen.partner.spareBuf[0] = 54;
                                    BattleScreen.partner.spareBuf[1] = 54;
                                    BattleScreen.partner.reserveSlot(17, 0);
                                    opponentPartner.spareBuf[0] = 23;
                                    opponentPartner.spareBuf[1] = 151;
                                    opponentPartner.reserveSlot(17, 0);
                                } else {
                                    BattleScreen.partner.spareBuf[0] = 206;
                                    BattleScreen.partner.spareBuf[1] = 44;
                                    BattleScreen.partner.reserveSlot(15, 0);
                                    opponentPartner.spareBuf[0] = 236;
                                    opponentPartner.spareBuf[1] = 146;
                                    opponentPartner.reserveSlot(15, 0);
                                }
                                BattleScreen.partner.posZ = BattleScreen.player.posZ - 1;
                                opponentPartner.posZ = BattleScreen.opponent.posZ + 1;
                            }
                            setCamera(BattleScreen.courtEnd == 1 ? 0 : -1, 0);
                            interludeMode = 0;
                            playerReaction = -1;
                            interludeStage = 5;
                            SpriteSheet.prepareSharedBuffers();
                        } else {
                            interludeStage = 3;
                            GameCanvas.startTransition(12, false);
                        }
                    }
                    if (interludeStage == 3) {
                        if (!changeEnds && shouldPlayCutscene()) {
                            startCutscene();
                        } else {
                            startPoint();
                        }
                        interludeMode = 0;
                    }
                    if (interludeStage == 4 && animationsDone()) {
                        GameCanvas.startTransition(12, false);
                        startPoint();
                    }
                    break;
                // Statistics: the right key opens the replay prompt for menu depths 4, 5 and 8.
                // Otherwise depth 6 or a finished selection reports 55, and any other case ignores
                // the key.
                case 7:
                    if ((GameCanvas.keysPressed & 0x40000) != 0) {
                        if (GameCanvas.menuDepth != 5 && GameCanvas.menuDepth != 4 && GameCanvas.menuDepth != 8) {
                            if (GameCanvas.menuDepth != 6 && !GameCanvas.selectionDone) {
                                break;
                            }
                            GameCanvas.playTrick(setsWon[0], setsWon[1]);
                            result = 55;
                            break;
                        }
                        leftSoftkey = 14;
                        rightSoftkey = 13;
                        state = 8;
                    }
                    break;
                // Replay prompt: the left key quits with 4; the right key restarts at end 1 with
                // the player serving from the left.
                case 8:
                    if ((GameCanvas.keysPressed & 0x20000) != 0) {
                        result = 4;
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x40000) != 0) {
                        if (BattleScreen.courtEnd == 2) {
                            changeEnds = true;
                            switchEnds();
                        }
                        BattleScreen.player.leftStart = true;
                        startMatch(BattleScreen.player);
                    }
                    break;
                // Lesson practice: the practice ball moves until its second bounce, then the trail
                // stops and the tactic clears.
                case 11:
                    if (currentLessonStep() == 3 && practiceBall != null && BattleScreen.player.tacticIndex != -1) {
                        if (practiceBall.frameCount < 2) {
                            practiceBall.step();
                            break;
                        }
                        Projectile.stopTrail();
                        BattleScreen.player.tacticIndex = -1;
                    }
                    break;
                // Line challenge. If it goes unanswered, the out call stands after 20 frames. Once
                // the review animation finishes, the call is settled, reversed if overturned, and
                // the player returns to z 22300.
                case 12:
                    challengeTimer--;
                    if (!challengeActive && GameCanvas.menuState == 0) {
                        if (challengeTimer <= 0) {
                            state = 5;
                            challengeDone = true;
                            handleBounceResult(true, challengeX, challengeZ);
                        }
                    } else if (challengeActive && BattleScreen.player.animator.finished) {
                        challengeDone = true;
                        GameCanvas.startTransition(12, false);
                        state = 5;
                        resetPositions();
                        handleBounceResult(!challengeOverturned, challengeX, challengeZ);
                        BattleScreen.player.setPosZ(22300);
                        challengeActive = false;
                    }
                    // The left key skips the review or the offer.
                    if ((GameCanvas.keysPressed & 0x20000) != 0) {
                        BattleScreen.player.animator.finished = true;
                        pointEndFrame = 0;
                        challengeTimer = 0;
                        break;
                    }
                    // Key bit 1 starts the review, which is overturned when randomInRange(0, 10)
                    // is below 6. The indicator offsets become ±360 (400 × 9 / 10) for an upheld
                    // call or ±33 (400 / 12) for an overturned one, keeping their sign.
                    if (!challengeActive && (GameCanvas.keysPressed & 1) != 0) {
                        challengeActive = true;
                        GameCanvas.clearKeyState();
                        GameCanvas.startTransition(12, false);
                        resetPoses();
                        setCamera(BattleScreen.courtEnd == 1 ? 0 : -1, 0);
                        int closeCall;
                        if ((closeCall = !(challengeOverturned = GameCanvas.randomInRange(0, 10) < 6) ? 1 : 0) != 0) {
                            offsetX = (offsetX >= 0 ? 1 : -1) * 400 * 9 / 10;
                            offsetZ = (offsetZ >= 0 ? 1 : -1) * 400 * 9 / 10;
                        } else {
                            offsetX = (offsetX >= 0 ? 1 : -1) * 400 / 12;
                            offsetZ = (offsetZ >= 0 ? 1 : -1) * 400 / 12;
                        }
                        computeHitZone(challengeX, challengeZ);
                        int marker = 1;
                        int anim;
                        // The review pose is 11 at end 1 and 12 at end 2; an upheld call costs a
                        // challenge.
                        if ((anim = ballSide != BattleScreen.player.homeSide ? BattleScreen.courtEnd == 1 ? 11 : 12 : -1) >= 0) {
                            if (BattleScreen.courtEnd == 1) {
                                BattleScreen.player.setPosX(3970);
                            } else {
                                BattleScreen.player.setPosX(13200);
                            }
                            BattleScreen.player.setPosZ(19300);
                            BattleScreen.player.reserveSlot(anim, 0);
                            pointEndFrame = animFrame;
                            if (!challengeOverturned) {
                                challenges--;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // The court picture is drawn first, then trails, ghosts and the marker.
            GameCanvas.screenGraphics.drawImage(courtImage, -cameraX, -cameraY, 0);
            RaceRider.drawTrails();
            Projectile.drawGhosts();
            if (state == 5) {
                drawMarker();
            }
            // The ball is drawn in rally, challenge and lesson play after a shot, while the point
            // is live or the ball is still in the draw list.
            ballVisible = (state == 5 || state == 12 || state == 11 && shotCount > 0) && (BattleScreen.pointEndFlags == 0 || BattleScreen.pointEndFlags != 0 && GameCanvas.indexOfIdentity(drawList, ball, 0) >= 0);
            int ballZ = 0;
            if (ballVisible) {
                ballZ = ball.posZ;
                ball.drawMark();
                if (BattleScreen.pointEndFlags == 0) {
                    ball.drawBonus();
                }
            }
            if (state == 1) {
                // Intro pan: each test fires on the one frame the camera passes x 48 or 24. Moving
                // 2 left from 60, the 48 test fires at 46 and the 24 test at 22, showing the far
                // names and then the near names.
                if (cameraX < 48 && cameraX >= 48 + cameraStepX) {
                    String text = new StringBuffer().append(GameCanvas.getStringAt(2, 66)).append(" ").append(BattleScreen.opponent.displayName()).toString();
                    if (doubles) {
                        opponentPartner.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 3 : 1, -1);
                        text = new StringBuffer().append(text).append("/").append(opponentPartner.displayName()).toString();
                    }
                    String message;
                    showMessage(message = new StringBuffer().append(text).append(".").toString(), 0, 30, false);
                }
                introSprite.setFrame(1);
                BattleScreen.opponent.animator.advanceWith(54 - cameraX, 133 - cameraY);
                if (BattleScreen.opponent.animator.frame >= 1 && doubles) {
                    introSprite.setFrame(3);
                    opponentPartner.animator.advanceWith(54 - cameraX + 2, 133 - cameraY + 5);
                }
                if (cameraX < 24 && cameraX >= 24 + cameraStepX) {
                    BattleScreen.player.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 2 : 0, -1);
                    String text = new StringBuffer().append(GameCanvas.getStringAt(2, 65)).append(" ").append(BattleScreen.player.displayName()).toString();
                    playerCard = buildPlayerCard(BattleScreen.player, playerCard);
                    if (doubles) {
                        BattleScreen.partner.animator.setFrame(introSprite, GameCanvas.seatCounts[0] >= 2 ? 2 : 0, -1);
                        partnerCard = buildPlayerCard(BattleScreen.partner, partnerCard);
                        text = new StringBuffer().append(text).append("/").append(BattleScreen.partner.displayName()).toString();
                    }
                    String message;
                    showMessage(message = new StringBuffer().append(text).append(".").toString(), 0, 30, false);
                }
            } else {
                drawSide(false);
            }
            // A ball on the far half is drawn before the net.
            drawBallIfBehind(ballZ, 18300);
            drawNet();
            drawing: {
                if (state == 1) {
                    // Once the pan passes x 24, the near side's intro animation plays. At x 0 the
                    // pan turns vertical, and when it settles with the intro animation ended, the
                    // match begins.
                    if (cameraX < 24) {
                        int drawn = -1;
                        if (BattleScreen.player.animator.sequence != null) {
                            introSprite.setFrame(0);
                            drawn = BattleScreen.player.animator.advanceWith(48 - cameraX, 146 - cameraY);
                            if (doubles && BattleScreen.player.animator.frame >= 1) {
                                introSprite.setFrame(2);
                                drawn = BattleScreen.partner.animator.advanceWith(48 - cameraX + 2, 146 - cameraY + 5);
                            }
                        }
                        if (cameraX <= 0 && cameraStepY == 0) {
                            cameraStepX = 0;
                            cameraStepY = 2;
                        } else if (cameraY >= -2) {
                            cameraStepX = 0;
                            cameraStepY = 0;
                            if (drawn == -1) {
                                GameCanvas.stopCurrentSound();
                                beginMatch();
                                GameCanvas.playSound(-1, false);
                                break drawing;
                            }
                        }
                    }
                } else {
                    // Lesson overlays: a fixed marker at x 13200, z 29185 while aiming in step 1,
                    // the aim arrow while a direction is chosen, and the target grid while the
                    // opponent serves.
                    if (lesson != -1) {
                        if (shotCount > 0 && currentLessonStep() == 1 && BattleScreen.player.state == 6 && BattleScreen.player.subState == 0) {
                            if (markerZ == 0) {
                                markerZ = 29185;
                                markerX = 13200;
                                projectMarker();
                            } else {
                                drawMarker();
                            }
                        } else {
                            clearMarker();
                        }
                        if (BattleScreen.player.state == 6 && BattleScreen.player.subState == 0) {
                            drawAimArrow(BattleScreen.player.stateAux, false);
                        } else if (BattleScreen.pointEndFlags == 0
                                && (BattleScreen.player.state == 6 && BattleScreen.player.subState != 0 || BattleScreen.opponent.homeSide == ballSide && shotCount > 0 && state == 5)
                                && BattleScreen.server == BattleScreen.opponent) {
                            drawTargetGrid(targetNumber(), shotCount == 2 && ball.frameCount >= 1, 16711680);
                        }
                        if (lesson == 1) {
                            if (currentLessonStep() == 3) {
                                drawTargetGrid(targetNumber(), shotCount == 2 && ball.frameCount >= 1, 16711680);
                            } else if (currentLessonStep() == 1) {
                                drawAimArrow(BattleScreen.player.stateAux, true);
                            }
                        }
                    }
                    // The player's screen point is clamped into 0..128 across and at most 172 down
                    // before drawing.
                    if (BattleScreen.player.screenPos[0] < 0) {
                        BattleScreen.player.screenPos[0] = 0;
                    }
                    if (BattleScreen.player.screenPos[0] > 128) {
                        BattleScreen.player.screenPos[0] = 128;
                    }
                    if (BattleScreen.player.screenPos[1] > 172) {
                        BattleScreen.player.screenPos[1] = 172;
                    }
                    drawSide(true);
                }
                // 36600 is past every line, so a ball not yet drawn is drawn last.
                drawBallIfBehind(ballZ, 36600);
                if (lesson != -1) {
                    ball.drawTrail();
                }
                if (currentLessonStep() == 3 && practiceBall != null) {
                    practiceBall.drawTrail();
                }
            }
            // Outside the serve and rally states: the replay box in state 8, statistics in state
            // 7, and the lesson dialog with its step actions in state 11.
            if (state != 2 && state != 5) {
                if (state == 8) {
                    GameCanvas.screenGraphics.setColor(6052956);
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 3350455, 20, 48, 88, 60);
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 3350455, 19, 49, 1, 58);
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 3350455, 108, 49, 1, 58);
                    String title;
                    if (setsWon[0] > setsWon[1]) {
                        title = GameCanvas.getStringAt(2, 7);
                    } else {
                        title = GameCanvas.getStringAt(2, 8);
                    }
                    GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, title, 64, 53, 1);
                    GameCanvas.bodyFont2.drawTextWithAlign(GameCanvas.screenGraphics, GameCanvas.getStringAt(2, 9), 64, 77, 1, 85);
                } else if (state == 7) {
                    GameCanvas.showStatistics();
                    rightSoftkey = 11;
                } else if (state == 11) {
                    // The lesson dialog's answer drives the steps. Left soft key 35 leaves the
                    // lessons for a match, lesson 0 lets the player skip or start, and steps 0 to
                    // 7 then follow in order, with step 3 for the practice shots.
                    int choice = updateDialog();
                    int next = -1;
                    int aimLesson = lesson == 1 ? 1 : 0;
                    if (choice == 1 && leftSoftkey == 35) {
                        next = setupMatch();
                    } else if (lesson == 0) {
                        if (choice == 1) {
                            setupMatch();
                        } else if (choice == 2) {
                            tutorialAdvance = true;
                            beginMatch();
                            gotoStep(1, 0);
                        }
                    } else {
                        switch (lessonStep) {
                            case 0:
                                if (choice == 2) {
                                    setStep(-1, 1);
                                }
                                break;
                            case 1:
                                if (choice == 2) {
                                    if (GameCanvas.menuDepth == 8) {
                                        beginMatch();
                                    }
                                    enterState(2);
                                }
                                break;
                            case 2:
                                if (choice == 2) {
                                    if (aimLesson != 0) {
                                        enterState(2);
                                    } else {
                                        setStep(-1, 3);
                                    }
                                    practiceShots = 0;
                                }
                                break;
                            case 3:
                                // Step 3: up to 10 digit presses fire the practice ball (only 0 in
                                // lesson 4, 1..9 otherwise). Confirming, or running out of shots
                                // once the trail is off, moves to step 4.
                                if (choice != 2 && (practiceShots < 10 || Projectile.trailMode)) {
                                    int digit = readDigitKey();
                                    int valid;
                                    if ((valid = lesson == 4 && digit == 0 || lesson != 4 && digit >= 1 && digit <= 9 ? 1 : 0) != 0
                                            && practiceShots < 10) {
                                        practiceShots++;
                                        if (practiceBall == null) {
                                            practiceBall = new Projectile(GameCanvas.connection, 6);
                                        }
                                        BattleScreen.player.setTactic(digit);
                                        practiceBall.posX = BattleScreen.player.posX;
                                        practiceBall.posY = 1000;
                                        practiceBall.posZ = BattleScreen.player.posZ;
                                        // The aim range is the rank table in most lessons. In
                                        // lesson 1 it comes from the marker's part count: 9 parts
                                        // give maxIdx 4 and startIdx 2.
                                        if (aimLesson == 0) {
                                            BattleScreen.player.maxIdx = RaceRider.rankBytes.length - 1;
                                            BattleScreen.player.startIdx = BattleScreen.player.maxIdx / 2;
                                        } else {
                                            practiceBall.difficulty = 0;
                                            int length = markerAnim.sequence.getPartCount(markerAnim.index);
                                            BattleScreen.player.maxIdx = (length + 1) / 2 - 1;
                                            BattleScreen.player.startIdx = (BattleScreen.player.maxIdx << 1) / 3;
                                        }
                                        BattleScreen.player.curIdx = BattleScreen.player.startIdx;
                                        BattleScreen.player.waitCount = 4;
                                        BattleScreen.player.runSimulation(practiceBall);
                                        Projectile.startTrail();
                                    }
                                    break;
                                }
                                setStep(-1, 4);
                                practiceBall = null;
                                practiceShots = 0;
                                break;
                            case 4:
                                if (choice == 2) {
                                    if (aimLesson != 0) {
                                        enterState(2);
                                        markerAnim.stopped = true;
                                        break;
                                    }
                                    enterState(5);
                                }
                                break;
                            case 5:
                                // Confirming step 5 moves to the next lesson, or into a match
                                // after lesson 4; the left key retries from step 1.
                                if (choice == 2) {
                                    if (lesson == 4) {
                                        next = setupMatch();
                                        break;
                                    }
                                    startLesson(lesson + 1, 0);
                                    break;
                                }
                                if (choice == 1) {
                                    startLesson(lesson, 1);
                                }
                                break;
                            case 6:
                            case 7:
                                // Steps 6 and 7 retry the lesson from step 1 on the left key.
                                if (choice != 2 && choice == 1) {
                                    startLesson(lesson, 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    result = next;
                }
            } else if (interludeMode == 0) {
                messages: {
                    // After a point, the call message shows first and then the score or result
                    // line, each timed by msgTimer.
                    if ((state == 5 || state == 12) && BattleScreen.pointEndFlags != 0 && interludeStage == 0) {
                        if (callMsgId != -1) {
                            // A call shows for 28 frames, or 8 when a score line follows. Call 11
                            // is a popup at the projected bounce point.
                            if (msgTimer == 0) {
                                if (scoreMsgMode == -1) {
                                    msgTimer = 28;
                                } else {
                                    msgTimer = 8;
                                }
                                if (callMsgId == 11) {
                                    project(tmpPoint, lastBounceX, 0, lastBounceZ);
                                    toCourtScreen(tmpPoint);
                                    GameCanvas.addPopup(GameCanvas.getStringAt(2, 11), GameCanvas.buttonFont, 4, tmpPoint[0], tmpPoint[1], msgTimer - 1, 0);
                                }
                            }
                            if (callMsgId == 11) {
                                GameCanvas.updatePopups();
                            } else {
                                GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, GameCanvas.getStringAt(2, callMsgId), 64, 80, 3);
                            }
                            // When the call ends, the score line gets 18 frames, or 40 after the
                            // match.
                            if (--msgTimer == 0) {
                                callMsgId = -1;
                                if (matchOver) {
                                    msgTimer = 40;
                                } else {
                                    msgTimer = 18;
                                }
                            }
                        } else if (scoreMsgMode != -1) {
                            // A net end or a hint delays the score line until 29 frames after the
                            // point, then gives it 18 frames.
                            if (!matchOver && ((BattleScreen.pointEndFlags & 1) != 0 || hintText != null)) {
                                if (animFrame - pointEndFrame < 29) {
                                    break messages;
                                }
                                hintText = null;
                                if (msgTimer == 0) {
                                    msgTimer = 18;
                                }
                            }
                            if (msgTimer == 0) {
                                if (matchOver) {
                                    msgTimer = 40;
                                } else {
                                    msgTimer = 28;
                                }
                            }
                            String right = null;
                            String left;
                            // Score text is shown from the server's view. Tie-break points appear
                            // as numbers. With both sides at 3 or more, a level score shows string
                            // 19 (with serverPoints - 2 added above 3-3, so 5-5 adds 3), and an
                            // uneven one shows string 10 beside 40 for the leader. Otherwise the
                            // timeLabels are used.
                            if (scoreMsgMode == -2) {
                                int side = serverSide();
                                byte serverPoints = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (gameIndex << 1) + side];
                                byte receiverPoints = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)];
                                if (isTiebreak()) {
                                    left = Integer.toString(serverPoints);
                                    right = Integer.toString(receiverPoints);
                                } else if (serverPoints >= 3 && receiverPoints >= 3) {
                                    if (serverPoints == receiverPoints) {
                                        if (serverPoints - 3 == 0) {
                                            left = GameCanvas.getStringAt(2, 19);
                                        } else {
                                            left = new StringBuffer().append(GameCanvas.getStringAt(2, 19)).append(" ").append(serverPoints - 2)
                                                    .toString();
                                        }
                                        queueSounds(-1, -1);
                                    } else if (serverPoints > receiverPoints) {
                                        left = GameCanvas.getStringAt(2, 10);
                                        right = timeLabels[3];
                                        queueSounds(-1, -1);
                                    } else {
                                        left = timeLabels[3];
                                        right = GameCanvas.getStringAt(2, 10);
                                        queueSounds(-1, -1);
                                    }
                                } else {
                                    left = timeLabels[serverPoints];
                                    right = timeLabels[receiverPoints];
                                    if (serverPoints != receiverPoints) {
                                        queueSounds(scoreSounds[serverPoints], scoreSounds[receiverPoints]);
                                    } else {
                                        queueSounds(scoreSounds[serverPoints], -1);
                                    }
                                }
                            } else {
                                // After the match the label steps through three strings as
                                // msgTimer counts down past 20 and 10.
                                if (matchOver) {
                                    if (msgTimer < 10) {
                                        left = GameCanvas.getStringAt(2, 20);
                                    } else if (msgTimer < 20) {
                                        left = GameCanvas.getStringAt(0, 25);
                                    } else {
                                        left = GameCanvas.getStringAt(0, 24);
                                    }
                                } else {
                                    left = resultText;
                                }
                                if (resultMsgId == 24) {
                                    queueSounds(-1, -1);
                                } else if (resultMsgId == 25) {
                                    queueSounds(-1, -1);
                                }
                            }
                            if (right != null) {
                                left = new StringBuffer().append(left).append(" : ").append(right).toString();
                            }
                            GameCanvas.arrowImage.drawFrameDefault(GameCanvas.screenGraphics, 0, 30, 100, 0);
                            int textX = 30 + GameCanvas.arrowImage.getMaxX(0) / 2;
                            GameCanvas.smallFont.drawTextAt(GameCanvas.screenGraphics, left, textX, 106, 3);
                            if (--msgTimer == 0) {
                                resultText = null;
                                scoreMsgMode = -1;
                                GameCanvas.stopCurrentSound();
                            }
                        }
                    }
                }
                // The queued sounds play at msgTimer 30, 12 and 0.
                if (msgTimer == 30) {
                    soundQueueIndex = 0;
                    if (BattleScreen.soundQueue[soundQueueIndex] != -1) {
                        GameCanvas.playSound(BattleScreen.soundQueue[soundQueueIndex], false);
                    }
                } else if (msgTimer == 12) {
                    soundQueueIndex = 1;
                    if (BattleScreen.soundQueue[soundQueueIndex] != -1) {
                        GameCanvas.playSound(BattleScreen.soundQueue[soundQueueIndex], false);
                    }
                } else if (msgTimer == 0) {
                    soundQueueIndex = 2;
                    if (BattleScreen.soundQueue[soundQueueIndex] != -1) {
                        GameCanvas.playSound(BattleScreen.soundQueue[soundQueueIndex], false);
                    }
                }
                if (msgTimer == 0) {
                    BattleScreen.soundQueue[2] = -1;
                    queueSounds(-1, -1);
                }
                // Match overlays: the hit indicator, the game hint before the serve, or the
                // flashing hint, shown 6 frames in every 9 starting 5 frames after the point.
                if (lesson == -1) {
                    drawHitIndicator();
                    if (state == 2 && hintText != null) {
                        drawGameHint();
                    } else if (hintText != null && animFrame - pointEndFrame >= 5 && (animFrame - (pointEndFrame + 5)) % 9 < 6) {
                        if (courtType == 2) {
                            GameCanvas.buttonFont.setFrame(3);
                        } else {
                            GameCanvas.buttonFont.setFrame(0);
                        }
                        GameCanvas.buttonFont.drawTextWithAlign(GameCanvas.screenGraphics, hintText, 64, 75, 3, 88);
                        GameCanvas.buttonFont.setFrame(0);
                    }
                    int choice;
                    // Dismissing the intro dialog in state 2 ends the intro, unless lesson 0 has
                    // just moved into play.
                    if (state == 2 && dialogText != null && ((choice = updateDialog()) == 1 || choice == 2)) {
                        if (tutorialAdvance) {
                            tutorialAdvance = false;
                        } else {
                            finishIntro();
                        }
                    }
                }
            }
            // Intro-name timer: it goes negative after 24 frames, once the server leaves state 1,
            // or on a key press while animations run. Reaching 0 drops the cards and marks the
            // score dirty.
            if (introTimer != -118850) {
                if (introTimer < 5) {
                    introTimer++;
                }
                if (introTimer > 0 && (animFrame - introStartFrame >= 24 || BattleScreen.server.state != 1 || GameCanvas.keysPressed != 0 && !BattleScreen.player.animator.stopped)) {
                    introTimer = -introTimer;
                }
                if (introTimer == 0) {
                    introTimer = -118850;
                    partnerCard = null;
                    playerCard = null;
                    scoreDirty = true;
                }
            }
            GameCanvas.updateReadouts();
            GameCanvas.drawReadouts();
            // While the speed readout is visible, it replaces the scoreboard number.
            if (GameCanvas.speedVisible) {
                if (courtType != 3 && !GameCanvas.isSimpleMode()) {
                    drawScoreboard(GameCanvas.shownSpeed);
                } else {
                    drawScoreboardSimple(GameCanvas.shownSpeed);
                }
            }
            if (state == 1 && dialogText != null || interludeMode != 0) {
                updateDialog();
            }
            GameCanvas.drawSoftKeys(leftSoftkey, rightSoftkey, state == 8);
            GameCanvas.drawFileSelector();
            GameCanvas.drawSoftKeys(leftSoftkey, rightSoftkey, state == 8);
            // Lesson timers: a pending step fires after its delay, and a ball.bonusLevel of 3 in
            // step 1 counts a fail and returns to step 2.
            if (lesson != -1) {
                if (stepTimerStart != 0 && animFrame - stepTimerStart >= stepDelay) {
                    gotoStep(-1, stepNext >= 0 ? stepNext : lessonStep + 1);
                    if (lesson == 1 && lessonStep + 1 == 3) {
                        BattleScreen.player.placeBet(0, true);
                    }
                }
                if (ball.bonusLevel == 3 && currentLessonStep() == 1) {
                    gotoStep(-1, 2);
                    firstServeFrame = -1;
                    tutorialFails++;
                }
                if (state != 11 && leftSoftkey == 35 && (GameCanvas.keysPressed & 0x20000) != 0) {
                    result = setupMatch();
                }
            }
            skipRequested = false;
            // Left key 17, or the fire keys 0x10020, requests a skip. In a rally it silences the
            // queued calls; elsewhere it closes an open menu.
            if (leftSoftkey == 17 && ((GameCanvas.keysPressed & 0x20000) != 0 || (GameCanvas.keysPressed & 0x10020) != 0)) {
                if (state == 5) {
                    queueSounds(-1, -1);
                    BattleScreen.soundQueue[2] = -1;
                } else if (GameCanvas.menuState > 0) {
                    GameCanvas.menuState = 0;
                    GameCanvas.transitionReverse = false;
                    setPauseSoftkeys();
                }
                skipRequested = true;
            }
            // Key combos advance every frame, and awardPoint reads the finished ones; combo 9
            // switches to control mode 1.
            GameCanvas.stepTransition();
            GameCanvas.advanceKeyCombo(3);
            GameCanvas.advanceKeyCombo(4);
            GameCanvas.advanceKeyCombo(1);
            GameCanvas.advanceKeyCombo(2);
            GameCanvas.advanceKeyCombo(7);
            GameCanvas.advanceKeyCombo(8);
            if (GameCanvas.advanceKeyCombo(9)) {
                GameCanvas.setControlMode(1);
            }
            // Challenge overlay: the prompt blinks two frames in four while the offer is open, and
            // 24 frames into the review the verdict picture and the remaining count appear.
            if (state == 12) {
                if (!challengeActive && challengeTimer > 0) {
                    String prompt = GameCanvas.getStringAt(2, 93);
                    GameCanvas.dimPainter.wrapText(prompt, 126);
                    int height = SpriteSheet.lineCount * 15;
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 1, (160 - height) / 2, 126, height);
                    GameCanvas.dimPainter.setFrame(0);
                    if (animFrame % 4 == 0 || animFrame % 4 == 1) {
                        GameCanvas.dimPainter.drawTextWithAlign(GameCanvas.screenGraphics, prompt, 64, 80, 3, 126);
                    }
                }
                if (GameCanvas.menuState == 0) {
                    drawHitIndicator();
                }
                if (pointEndFrame != 0 && animFrame - pointEndFrame >= 24) {
                    int verdictFrame;
                    if (BattleScreen.courtEnd == 1) {
                        if (challengeOverturned) {
                            verdictFrame = 5;
                        } else {
                            verdictFrame = 4;
                        }
                    } else if (challengeOverturned) {
                        verdictFrame = 6;
                    } else {
                        verdictFrame = 7;
                    }
                    int palette = BattleScreen.courtOverlaySprite.getCurrentFrame();
                    BattleScreen.courtOverlaySprite.setFrame(3);
                    BattleScreen.courtOverlaySprite.drawFrameDefault(GameCanvas.screenGraphics, verdictFrame, 0, 0, 0);
                    BattleScreen.courtOverlaySprite.setFrame(palette);
                    String remaining = new StringBuffer().append(GameCanvas.getStringAt(2, 94)).append(challenges).toString();
                    GameCanvas.dimPainter.wrapText(remaining, 126);
                    int height = SpriteSheet.lineCount * 15;
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 1, (160 - height) / 2, 126, height);
                    GameCanvas.dimPainter.drawTextWithAlign(GameCanvas.screenGraphics, remaining, 64, 80, 3, 126);
                }
            }
            // The right key resets the control mode, except in state 42.
            if ((GameCanvas.keysPressed & 0x40000) != 0 && GameCanvas.currentState() != 42) {
                GameCanvas.setControlMode(0);
            }
            return result;
        } catch (Exception e1) {
            Exception cause = e1;
            e1.printStackTrace();
            return 0;
        }
    }

    /**
     * Hands the serve to the other side. In doubles the teammate serves in games whose index % 4
     * is 2 or 3, for example once gameIndex has become 2.
     */
    private static void switchServer() {
        if (server.homeSide == player.homeSide) {
            server = opponent;
        } else {
            server = player;
        }
        if (doubles) {
            serveRotation = 0;
            int turn;
            if ((turn = gameIndex % 4) == 2 || turn == 3) {
                server = teammateOf(server);
            }
        }
    }

    /**
     * Starts the next game: clears the streak and the changeover count, advances gameIndex before
     * switchServer reads it, and puts the new server on the left.
     */
    private static void nextGame() {
        streak = 0;
        changeoverCounter = 2;
        gameIndex++;
        switchServer();
        server.leftStart = true;
        resetServe();
    }

    /**
     * Returns to the first serve and clears ghosts and trails.
     */
    private static void resetServe() {
        serveAttempt = 0;
        Projectile.clearGhosts();
        RaceRider.clearTrails();
    }

    /**
     * Draws the game hint box before the serve, with one icon per point of lead, centred and 10
     * pixels apart; a lead of 2 starts at (128 - 10) / 2 = 59. Icon 49 shows when the player's
     * side leads, 50 when the opponent's does.
     */
    private static void drawGameHint() {
        if (msgTimer == 0) {
            msgTimer = 18;
        }
        if (GameCanvas.drawWipe(60, 40, 16777215, 3350455, false)) {
            int lead = gameScores[(setIndex << 1) * 13 + (gameIndex << 1)] - gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
            int icon = 49;
            if (lead < 0) {
                icon = 50;
                lead = -lead;
            }
            int textY = 6;
            if (lead == 0) {
                textY = 15;
            }
            GameCanvas.buttonFont.drawTextAt(GameCanvas.screenGraphics, hintText, 64, textY + 60, 17);
            int startX = (128 - 10 * (lead - 1)) / 2;
            if (animFrame % 8 <= 4) {
                for (int k = 0; k < lead; k++) {
                    iconSprite.drawFrameAt(GameCanvas.screenGraphics, icon, 0, startX + k * 10, 92);
                }
            }
        }
        if (--msgTimer == 0) {
            hintText = null;
            GameCanvas.stopCurrentSound();
        }
        introStartFrame = animFrame;
    }

    /**
     * Sets the first two queued sounds and rewinds the queue.
     */
    private static void queueSounds(int first, int second) {
        soundQueueIndex = 0;
        soundQueue[0] = first;
        soundQueue[1] = second;
    }

    /**
     * 0 when the player's side serves, 1 otherwise.
     */
    private static int serverSide() {
        if (server != player && server != partner) {
            return 1;
        }
        return 0;
    }

    /**
     * Point difference once either side has 3 points (6 in a tie-break), else 0: 3-2 gives 1, 2-3
     * gives -1, 2-2 gives 0.
     */
    private static int deuceLead() {
        byte nearPoints = gameScores[(setIndex << 1) * 13 + (gameIndex << 1)];
        byte farPoints = gameScores[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
        int threshold = 3;
        if (isTiebreak()) {
            threshold = 6;
        }
        if (nearPoints < threshold && farPoints < threshold) {
            return 0;
        }
        return nearPoints - farPoints;
    }

    protected static void allocate() {
        playerSprites = new SpriteSheet[3];
        drawList = new Projectile[12];
        markerAnim = new Animation(null, 0, 0);
    }

    public static void clearDrawList() {
        for (int k = 0; k < 12; k++) {
            drawList[k] = null;
        }
    }

    public static void updateDrawList() {
        for (int k = 0; k < 12; k++) {
            if (drawList[k] != null) {
                drawList[k].step();
            }
        }
    }

    /**
     * Refreshes the aim table and the ball's bonus mark, placed at aimTable[4] when the ball moves
     * toward larger z. The mark is level 2 if the ball rises to an apex of 3000 or more. The trail
     * length is then set by speed: 2 from 20000, 1 from 12000, else 0.
     */
    public static void predictBall() {
        ball.updateAimTable();
        if (ball.velocityZ > 0) {
            int vy;
            if ((vy = ball.velocityY) > 0
                    && (int) ((long) vy * vy / (-(ball.accelerationY + ball.gravity - 10000) << 1) + ball.posY) >= 3000) {
                ball.setBonus(ball.aimTable[4][0], ball.aimTable[4][1], 2);
            } else {
                ball.setBonus(ball.aimTable[4][0], ball.aimTable[4][1], 1);
            }
        } else {
            ball.setBonus(-118850, -118850, 1);
        }
        int speed;
        if ((speed = Projectile.magnitude(ball.velocityX, ball.velocityY, ball.velocityZ, 12)) >= 20000) {
            ball.trailLength = 2;
            return;
        }
        if (speed >= 12000) {
            ball.trailLength = 1;
            return;
        }
        ball.trailLength = 0;
    }

    /**
     * Paints the court picture for a court type and end (backdrop, surface, lines, overlays and
     * labels), then loads the surface parameters. Exceptions are printed.
     */
    static void buildCourt(int type, int end) {
        try {
            // The simple mode saves flagsArr[4], forces it to 0 for drawing and persists it;
            // releaseMatch puts it back.
            GameCanvas.optionSnapshot = GameCanvas.flagsArr[4];
            if (GameCanvas.isSimpleMode() && !changeEnds) {
                GameCanvas.currentChoice = GameCanvas.flagsArr[4];
                GameCanvas.flagsArr[4] = 0;
                GameCanvas.accessRecord(true, 2);
            }
            SpriteSheet.freeSharedBuffers();
            if (courtImage == null) {
                GameCanvas.collectGarbage();
                courtImage = Image.createImage(188, 168);
                frameGraphics = courtImage.getGraphics();
            }
            int baseX = 0;
            int baseY = 0;
            int labelFrame = -1;
            int optionFrame = -1;
            // Backdrop frame: 0 for types 2 and 3, 1 for type 1, 2 for type 0.
            int backdropFrame = courtType != 3 && courtType != 2 ? courtType == 1 ? 1 : 2 : 0;
            int layer = 0;
            SpriteSheet courtSprite;
            SpriteSheet backdropSprite;
            if (courtType != 3 && courtType != 2) {
                courtSprite = GameCanvas.loadSprite("/s111", false, 0, false, -1);
                backdropSprite = GameCanvas.loadSprite(null, false, 1, true, -1);
            } else {
                int simple = 0;
                if (!GameCanvas.isSimpleMode() && courtType != 3) {
                    courtSprite = GameCanvas.loadSprite("/s111", false, 0, true, -1);
                } else {
                    courtSprite = GameCanvas.loadSprite("/s110", false, 0, false, -1);
                    simple = 1;
                }
                backdropSprite = GameCanvas.loadSprite(simple != 0 ? null : "/s110", false, 1, true, -1);
            }
            if ((courtType == 3 ? 2 : courtType) == 1 && altCourt) {
                backdropSprite.setFrame(1);
            } else {
                backdropSprite.setFrame(0);
            }
            System.gc();
            SpriteSheet.ensureScratchBuffer(4096);
            if (courtImage == null) {
                courtImage = Image.createImage(188, 168);
                frameGraphics = courtImage.getGraphics();
            }
            Graphics graphics = frameGraphics;
            int surfaceFrame;
            int lineFrame;
            int netFrame;
            if (courtType != 3 && courtType != 2 || !GameCanvas.isSimpleMode()) {
                if (end == 1) {
                    surfaceFrame = altCourt ? 5 : 2;
                    lineFrame = 0;
                    netFrame = 2;
                    labelFrame = 14;
                    if (GameCanvas.flagsArr[4] == 1) {
                        optionFrame = 17;
                    } else {
                        optionFrame = 16;
                    }
                } else {
                    surfaceFrame = altCourt ? 6 : 3;
                    lineFrame = 1;
                    labelFrame = 15;
                    netFrame = 20;
                    if (GameCanvas.flagsArr[4] == 1) {
                        optionFrame = 19;
                    } else {
                        optionFrame = 18;
                    }
                }
            } else if (end == 1) {
                surfaceFrame = 2;
                lineFrame = 0;
                netFrame = 2;
                if (courtType != 3 && !GameCanvas.isSimpleMode()) {
                    labelFrame = -1;
                    if (GameCanvas.flagsArr[4] == 1) {
                        optionFrame = 11;
                    } else {
                        optionFrame = 10;
                    }
                }
            } else {
                surfaceFrame = 3;
                lineFrame = 1;
                netFrame = 20;
                if (courtType != 3 && !GameCanvas.isSimpleMode()) {
                    labelFrame = 9;
                    if (GameCanvas.flagsArr[4] == 1) {
                        optionFrame = 13;
                    } else {
                        optionFrame = 12;
                    }
                }
            }
            SpriteSheet.freeSharedBuffers();
            backdropSprite.drawFrameDefault(graphics, backdropFrame, 0, 0, 0);
            GameCanvas.collectGarbage();
            SpriteSheet.freeSharedBuffers();
            courtSprite.drawFrameDefault(graphics, surfaceFrame, 0, 0, 0);
            if (matchMode == 15) {
                courtSprite.drawFrameDefault(graphics, lineFrame, 0, 0, 0);
            }
            GameCanvas.collectGarbage();
            if (courtType != 3) {
                SpriteSheet.freeSharedBuffers();
                BattleScreen.courtOverlaySprite.drawFrameDefault(graphics, 1, 0, 0, 0);
                BattleScreen.courtOverlaySprite.drawFrameDefault(graphics, netFrame, 0, 0, 0);
                linesSprite.drawFrameDefault(graphics, 0, 0, 0, 0);
                GameCanvas.collectGarbage();
            }
            if (type != 3) {
                if (netFrame != -1) {
                    BattleScreen.courtOverlaySprite.drawFrameDefault(graphics, netFrame, 0, 0, 0);
                }
                if (labelFrame != -1) {
                    int palette = BattleScreen.courtOverlaySprite.getCurrentFrame();
                    BattleScreen.courtOverlaySprite.setFrame(3);
                    BattleScreen.courtOverlaySprite.drawFrameDefault(graphics, labelFrame, 0, 0, 0);
                    BattleScreen.courtOverlaySprite.drawFrameDefault(graphics, optionFrame, 0, 0, 0);
                    BattleScreen.courtOverlaySprite.setFrame(palette);
                } else {
                    int simpleFrame;
                    if (GameCanvas.flagsArr[4] == 1) {
                        simpleFrame = 22;
                    } else {
                        simpleFrame = 21;
                    }
                    BattleScreen.courtOverlaySprite.drawFrameDefault(graphics, simpleFrame, 0, 0, 0);
                }
                GameCanvas.speedVisible = false;
                GameCanvas.collectGarbage();
            }
            // Surface parameters: type 1 reads bytes 3, 4 and 5.
            int offset = type * 3;
            surfaceBase = surfaceParams[offset];
            surfaceBounce = surfaceParams[offset + 1];
            surfaceSpeed = surfaceParams[offset + 2];
            return;
        } catch (Exception e1) {
            Exception cause = e1;
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Clears all match references. In simple mode it also puts back the flagsArr[4] value that
     * buildCourt set aside and saves it.
     */
    protected static void releaseMatch() {
        ball = null;
        player = null;
        opponent = null;
        player = null;
        RaceRider.homeRightFx = null;
        RaceRider.homeLeftFx = null;
        RaceRider.awayLeftFx = null;
        RaceRider.awayRightFx = null;
        playerSprites = null;
        iconSprite = null;
        effectSprite = null;
        drawList = null;
        courtImage = null;
        frameGraphics = null;
        players = null;
        partner = null;
        opponentPartner = null;
        lastNearHitter = null;
        lastFarHitter = null;
        server = null;
        savedServer = null;
        netSprite = null;
        opponentSprites = null;
        courtOverlaySprite = null;
        hudSprite = null;
        hudAnim = null;
        linesSprite = null;
        introSprite = null;
        markerAnim = null;
        netAnim = null;
        hintText = null;
        resultText = null;
        partnerCard = null;
        playerCard = null;
        dialogText = null;
        practiceBall = null;
        playerCount = 0;
        if (GameCanvas.isSimpleMode() && GameCanvas.currentChoice != GameCanvas.flagsArr[4]) {
            GameCanvas.flagsArr[4] = GameCanvas.currentChoice;
            GameCanvas.accessRecord(true, 2);
        }
    }

    /**
     * Returns the first digit key 0..9 held or pressed. Failing that, it maps bits 0x4000, 0x8000,
     * 0x1000, 0x2000 and 0x10000 to 2, 8, 4, 6 and 5, else returns -1.
     */
    protected static int readDirectionKey() {
        for (int k = 0; k <= 9; k++) {
            if (((GameCanvas.keysHeld | GameCanvas.keysPressed) & 1 << k) != 0) {
                return k;
            }
        }
        if (((GameCanvas.keysHeld | GameCanvas.keysPressed) & 0x4000) != 0) {
            return 2;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keysPressed) & 0x8000) != 0) {
            return 8;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keysPressed) & 0x1000) != 0) {
            return 4;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keysPressed) & 0x2000) != 0) {
            return 6;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keysPressed) & 0x10000) != 0) {
            return 5;
        }
        return -1;
    }

    /**
     * Returns the highest digit pressed this frame, or -1.
     */
    protected static int readDigitKey() {
        int digit = -1;
        for (int k = 0; k <= 9; k++) {
            if ((GameCanvas.keysPressed & 1 << k) != 0) {
                digit = k;
            }
        }
        return digit;
    }

    /**
     * Maps held keys to a direction, checking the branches from top to bottom so the first match
     * wins; 0 when no key in mask 0xf3fe is held.
     */
    static int readMoveDirection() {
        int direction = 0;
        if ((GameCanvas.keysHeld & 0xf3fe) != 0) {
            if ((GameCanvas.keysHeld & 0x80) != 0) {
                direction = 6;
            } else if ((GameCanvas.keysHeld & 0x8100) != 0) {
                direction = 2;
            } else if ((GameCanvas.keysHeld & 0x200) != 0) {
                direction = 8;
            } else if ((GameCanvas.keysHeld & 2) != 0) {
                direction = 7;
            } else if ((GameCanvas.keysHeld & 0x4004) != 0) {
                direction = 1;
            } else if ((GameCanvas.keysHeld & 8) != 0) {
                direction = 5;
            } else if ((GameCanvas.keysHeld & 0x1010) != 0) {
                direction = 4;
            } else if ((GameCanvas.keysHeld & 0x2040) != 0) {
                direction = 3;
            }
        } else {
            direction = 0;
        }
        return direction;
    }

    static boolean isKeyHeld(int index) {
        // At seatCounts[1] 0 outside lessons, the key in slot 5 counts as held for every index.
        if ((GameCanvas.keysReleased & RaceRider.powers[index]) == 0 && (GameCanvas.keysReleased & RaceRider.powers[0 == GameCanvas.seatCounts[1] && lesson == -1 ? 5 : 0]) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Serve input for the player by player.state. In 1 the player moves and starts with a fire
     * key. In 2 a direction starts the spin, or the serve goes ahead by itself once the marker
     * animation finishes. In 3 releasing all keys ends it.
     */
    protected static void handlePlayerInput() {
        switch (player.state) {
            case 1:
                if (lesson != 1 || currentLessonStep() != 2) {
                    player.placeBet(readMoveDirection(), false);
                }
                if (lesson == 1 && currentLessonStep() < 2 || ((GameCanvas.keysHeld & 0x10020) != 0 ? 1 : 0) == 0) {
                    break;
                }
                GameCanvas.clearKeyState();
                player.startPlayback();
                // In lesson 1 step 2, step 3 follows ten frames after the start.
                if (lesson == 1 && currentLessonStep() == 2) {
                    scheduleStep(10, 3);
                    return;
                }
                break;
            case 2:
                {
                    if (markerAnim.finished) {
                        player.setMode(1);
                        player.placeBet(0, true);
                        return;
                    }
                    int direction = readDirectionKey();
                    if (lesson == 1 && currentLessonStep() == 2) {
                        direction = 0;
                    }
                    if (direction > 0) {
                        player.setTactic(direction);
                        player.startSpin();
                        return;
                    }
                    break;
                }
            case 3:
                if (((GameCanvas.keysHeld & 0x1f3fe) == 0 ? 1 : 0) != 0) {
                    player.markEnd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The camera follows the player, or in doubles the partner when the player is not waiting,
     * except in state 44.
     */
    private static RaceRider focusPlayer() {
        RaceRider focus = BattleScreen.player;
        if (44 != GameCanvas.currentState() && doubles && !focus.waiting) {
            focus = teammateOf(focus);
        }
        return focus;
    }

    /**
     * Marks the match over and pushes the ace counters and shot totals to the level values.
     */
    private static void recordMatchEnd(boolean playerWon) {
        matchOver = true;
        hintText = null;
        Effects.setLevelValue(6, counters[1]);
        Effects.setLevelValue(7, counters[2]);
        Effects.bump(playerWon ? 0 : 2, 1);
        Effects.setLevelValue(13, totalShots);
        if (playerWon) {
            Effects.setLevelValue(14, totalShots);
        }
    }

    /**
     * Perspective: depth is projDistance plus the rotated depth, where +64 >> 7 rounds a division
     * by 128. x is measured from 9145, and both outputs are scaled by projScale / depth.
     */
    static void project(int[] out, int x, int y, int z) {
        int depth = projDistance + (int) (-y * projCos - z * projSin + 64L >> 7);
        out[0] = (int) ((x - 9145L) * projScale / depth);
        out[1] = (int) (projSin * -y * projScale + projCos * z * projScale + 64L >> 7) / depth;
    }

    static void projectToScreen(int[] out, int x, int y, int z) {
        project(out, x, y, z);
        toCourtScreen(out);
        applyCameraOffset(out);
    }

    static void resetCamera() {
        cameraX = cameraHomeX;
        cameraY = cameraHomeY;
        cameraTargetX = cameraHomeX;
        cameraAltX = cameraHomeX;
        cameraStepX = 0;
        cameraStepY = 0;
        cameraFollow = true;
    }

    /**
     * Manual steps pan within the 188 × 168 picture: x jumps to 60 at the right edge, and y is
     * held at -2 once it reaches -2. Following moves x 5 pixels per frame toward the target and
     * clamps it to 0..60.
     */
    protected static void updateCamera() {
        int frame = BattleScreen.animFrame;
        if (0 == 0) {
            if (cameraStepX != 0) {
                if ((cameraX += cameraStepX) + 128 >= 188) {
                    cameraX = 60;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
            }
            if (cameraStepY != 0) {
                if ((cameraY += cameraStepY) + 10 + 160 >= 168) {
                    cameraY = -2;
                }
                if (cameraY < 0 && cameraStepY <= 0) {
                    cameraY = 0;
                }
            }
        }
        if (cameraFollow) {
            if (cameraStepY != 0) {
                cameraStepY = 0;
            }
            cameraStepX = 0;
            RaceRider focus;
            if ((focus = focusPlayer()).velocityX != 0 || focus.velocityY != 0 || focus.velocityZ != 0) {
                followBody(focus);
            }
            int previousTarget = BattleScreen.cameraTargetX;
            if (GameCanvas.currentState() != 44 && ball != null && (ball.velocityX != 0 || ball.velocityY != 0 || ball.velocityZ != 0) && matchMode == 15) {
                followBody(focusPlayer());
            }
            int target = BattleScreen.cameraTargetX;
            // When no follow call moved the target and it lies strictly inside 0..60, the
            // edge-follow value cameraAltX is used instead.
            if (BattleScreen.cameraTargetX == previousTarget && BattleScreen.cameraTargetX < 60 && BattleScreen.cameraTargetX > 0) {
                target = cameraAltX;
            }
            if (Math.abs(target - cameraX) >= 5) {
                cameraX += (target - cameraX > 0 ? 1 : target - cameraX == 0 ? 0 : -1) * 5;
            } else {
                cameraX = target;
            }
            if (cameraX + 128 >= 188) {
                cameraX = Math.min(60, target);
            }
            if (cameraX < 0) {
                cameraX = Math.max(0, target);
            }
        }
    }

    /**
     * Fixed view for scenes: a negative x counts back from 60, so -1 gives 59, and following
     * stops.
     */
    private static void setCamera(int x, int unused) {
        if (x < 0) {
            BattleScreen.cameraX = x + 60;
        } else {
            BattleScreen.cameraX = x;
        }
        cameraY = 0;
        cameraStepX = 0;
        cameraStepY = 0;
        cameraFollow = false;
    }

    /**
     * Maps projected points onto the court picture so that screenMinX lands at x 25 and screenMaxX
     * at 161 (136 pixels), and screenMinY at y 144, using the same scale for y.
     */
    public static void toCourtScreen(int[] point) {
        int span = screenMaxX - screenMinX;
        point[0] = 25 + (point[0] - screenMinX) * 136 / span;
        point[1] = 144 + (point[1] - screenMinY) * 136 / span;
    }

    private static void applyCameraOffset(int[] point) {
        point[0] -= cameraX;
        point[1] -= cameraY;
    }

    /**
     * Outside state 2, shifts cameraAltX when the body's picture x leaves 45..141: x 30 gives 23 +
     * 30 - 45 = 8. For the player, when there is no vertical step, it sets the y step from the
     * sign of the z speed.
     */
    private static void followBody(RaceRider target) {
        if (state != 2) {
            Projectile body = target;
            project(tmpProj, body.posX, body.posY, body.posZ);
            toCourtScreen(tmpProj);
            if (tmpProj[0] <= 45) {
                cameraAltX = cameraHomeX + tmpProj[0] - 45;
            } else if (tmpProj[0] >= 141) {
                cameraAltX = cameraHomeX + tmpProj[0] - 141;
            } else {
                cameraAltX = cameraHomeX;
            }
            if (body == player && cameraStepY == 0) {
                cameraStepY = body.velocityZ > 0 ? 1 : body.velocityZ == 0 ? 0 : -1;
            }
        }
    }

    private static void countForPlayer(RaceRider target, int counter) {
        if (target != player) {
            return;
        }
        bumpCounter(counter);
    }

    /**
     * Bumps one counter and its linked ones, and feeds Effects. Counter 0 also bumps 2, and 15
     * also bumps 16. Counters 3, 6, 9 and 12 keep a run in the next slot. For 3, 6 and 9 the run
     * only grows, and award ids step by 4 (3 → 25, 6 → 29, 9 → 33). For 12 the run restarts at 1
     * when the game number setIndex * gamesPerSet + gameIndex changes; set 1 game 2 of 6-game sets
     * is 8.
     */
    private static void bumpCounter(int counter) {
        counters[counter]++;
        if (counter == 0) {
            counters[2]++;
        }
        if (counter != 3 && counter != 9 && counter != 6 && counter != 12) {
            if (counter == 15) {
                counters[counter + 1]++;
                Effects.findUsable(39, true);
                Effects.findWhenValue(40, counters[counter]);
                Effects.setLevelValue(9, counters[counter]);
                Effects.setLevelValue(10, counters[counter + 1]);
                return;
            }
            if (counter == 17) {
                Effects.findUsable(47, true);
                Effects.findWhenValue(48, counters[counter]);
                return;
            }
            if (counter == 0) {
                Effects.setLevelValue(5, counters[counter]);
                return;
            }
            if (counter == 1) {
                Effects.setLevelValue(6, counters[counter]);
            }
            return;
        }
        if (counter == 3) {
            Effects.setLevelValue(11, counters[counter]);
        } else if (counter == 6) {
            Effects.setLevelValue(12, counters[counter]);
        }
        int lastGame;
        if ((lastGame = counters[counter + 2]) != setIndex * gamesPerSet + gameIndex && counter == 12) {
            counters[counter + 2] = setIndex * gamesPerSet + gameIndex;
            counters[counter + 1] = 1;
        } else {
            counters[counter + 1]++;
        }
        if (counter == 12) {
            Effects.findWhenValue(37, counters[counter + 1]);
            Effects.findWhenValue(38, counters[counter + 1]);
            return;
        }
        Effects.findUsable(25 + ((counter - 3) / 3 << 2), true);
        Effects.findWhenValue(26 + ((counter - 3) / 3 << 2), counters[counter + 1]);
        Effects.findWhenValue(27 + ((counter - 3) / 3 << 2), counters[counter + 1]);
        Effects.findWhenValue(28 + ((counter - 3) / 3 << 2), counters[counter + 1]);
    }

    // small court diagram showing where the ball landed relative to the nearest lines
    private static void drawHitIndicator() {
        // Shown for up to 30 frames after an out or second-bounce end (or during a review) while
        // hitZone is set. Offsets beyond 400 count as 0 and are scaled by 25/800, so 400 gives 12
        // pixels. Out calls push the mark at least 6 pixels off the line.
        if (pointEndFrame != 0 && !challengeDone) {
            int flags = challengeActive ? 2 : pointEndFlags;
            int elapsed;
            if ((elapsed = animFrame - pointEndFrame) >= 30 || (flags & 0x12) == 0) {
                hitZone = 0;
            }
            if (hitZone != 0) {
                int dx;
                if (Math.abs(dx = offsetX) > 400) {
                    dx = 0;
                }
                int dz;
                if (Math.abs(dz = offsetZ) > 400) {
                    dz = 0;
                }
                int px = dx * 25 / 800;
                int pz = dz * 25 / 800;
                if ((pointEndFlags & 2) != 0) {
                    if (Math.abs(px) < 6) {
                        px = 6 * (dx > 0 ? 1 : -1);
                    }
                    if (Math.abs(pz) < 6) {
                        pz = 6 * (dz > 0 ? 1 : -1);
                    }
                }
                int palette = BattleScreen.courtType;
                if (altCourt && BattleScreen.courtType == 1) {
                    palette = 5;
                }
                hudSprite.drawFrameDefault(GameCanvas.screenGraphics, palette, 92, 45, 0);
                GameCanvas.screenGraphics.setColor(16777215);
                if (hitZone != 1 && hitZone != 3 && hitZone != 5 && hitZone != 7) {
                    if (hitZone == 4) {
                        GameCanvas.fillRect(GameCanvas.screenGraphics, 16777215, 107 - px, 58 - pz, px + 15, 5);
                    } else if (hitZone == 6) {
                        GameCanvas.fillRect(GameCanvas.screenGraphics, 16777215, 92, 58 - pz, 15 - px, 5);
                    }
                } else {
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 16777215, 92, 58 - pz, 31, 5);
                }
                if (hitZone != 2 && hitZone != 3 && hitZone != 4 && hitZone != 6) {
                    if (hitZone == 5) {
                        GameCanvas.fillRect(GameCanvas.screenGraphics, 16777215, 105 - px, 60 - pz, 5, pz + 15);
                    } else if (hitZone == 7) {
                        GameCanvas.fillRect(GameCanvas.screenGraphics, 16777215, 105 - px, 45, 5, 15 - pz);
                    }
                } else {
                    GameCanvas.fillRect(GameCanvas.screenGraphics, 16777215, 105 - px, 45, 5, 31);
                }
                int markX = 107 + (px >= 0 ? 1 : -1) * 3;
                int markY = 60 + (pz >= 0 ? 1 : -1) * 3;
                int ballY;
                // The ball icon falls fast, then slow, then fast: y 11 at frame 6, 19 at frame 24
                // and 27 at frame 30. For a ball moving toward smaller z the path is mirrored, and
                // x follows the saved velocity slope.
                if (elapsed <= 6) {
                    ballY = 3 + elapsed * 25 * 5 / 90;
                } else if (elapsed <= 24) {
                    ballY = 11 + (elapsed - 6) * 25 * 5 / 270;
                } else {
                    ballY = 19 + (elapsed - 24) * 25 * 5 / 90;
                }
                if (ballVelZ < 0) {
                    ballY = 31 - ballY;
                }
                ballY += 45;
                int ballX = markX - (markY - ballY) * ballVelX / ballVelZ;
                // The landing mark appears once the ball icon has passed it, as the out icon when
                // landingResult is nonzero.
                if (ballVelZ > 0 && ballY > markY || ballVelZ < 0 && ballY < markY) {
                    if (landingResult != 0) {
                        iconSprite.drawFrameAt(GameCanvas.screenGraphics, 50, 0, markX, markY);
                    } else {
                        hudSprite.drawFrameDefault(GameCanvas.screenGraphics, 3, markX, markY, 0);
                    }
                }
                iconSprite.drawFrameAt(GameCanvas.screenGraphics, 49, 0, ballX, ballY);
                int frame = 12;
                if (BattleScreen.courtType != 0) {
                    frame = 13;
                }
                GameCanvas.statusFont.drawFrameDefault(GameCanvas.screenGraphics, frame, 92, 40, 0);
                String label = GameCanvas.getStringAt(2, 95);
                GameCanvas.bodyFont2.drawTextDefault(label, 93, 35, 0);
                hudAnim.step(GameCanvas.screenGraphics, 97, 40);
            }
            return;
        }
    }

    /**
     * Sets hitZone only for landings within 400 of a line inside the box's extended edges. Near
     * both kinds of line it takes a corner value from zoneTable, near a depth line alone it takes
     * 1, and near a side line alone 2; otherwise it keeps the value set at the hit.
     */
    private static void computeHitZone(int x, int z) {
        if (x >= lineX[boundLeft] - 400 && x <= lineX[boundRight] + 400 && Math.abs(offsetZ) <= 400
                || z >= lineZ[boundNear] - 400 && z <= lineZ[boundFar] + 400 && Math.abs(offsetX) <= 400) {
            int lineRow = -1;
            int lineColumn = -1;
            if (Math.abs(offsetZ) <= 400) {
                lineRow = nearestLineZ;
            }
            if (lineRow != -1) {
                if (Math.abs(offsetX) <= 400) {
                    lineColumn = nearestLineX;
                }
                if (lineColumn != -1) {
                    hitZone = zoneTable[lineColumn][lineRow];
                    return;
                }
                hitZone = 1;
                return;
            }
            hitZone = 2;
        }
    }

    /**
     * Sums a side's points over every game of the earlier sets (all 13 slots) and over the current
     * set up to gameIndex.
     */
    static int totalPoints(boolean far) {
        int side = far ? 1 : 0;
        int total = 0;
        for (int setNo = 0; setNo < setIndex + 1; setNo++) {
            int games = setNo == setIndex ? gameIndex + 1 : 13;
            for (int gameNo = 0; gameNo < games; gameNo++) {
                total += gameScores[(setNo << 1) * 13 + (gameNo << 1) + side];
            }
        }
        return total;
    }

    /**
     * Sums a side's games over the sets up to setIndex.
     */
    static int totalGames(boolean far) {
        int side = far ? 1 : 0;
        int total = 0;
        for (int setNo = 0; setNo < setIndex + 1; setNo++) {
            total += setGames[setNo][side];
        }
        return total;
    }

    /**
     * A delay of 0 disarms the timer. Otherwise update later calls gotoStep with stepNext, or with
     * the next step when stepNext is -1.
     */
    private static void scheduleStep(int stepDelay, int stepNext) {
        stepTimerStart = stepDelay == 0 ? 0 : animFrame;
        BattleScreen.stepDelay = stepDelay;
        BattleScreen.stepNext = stepNext;
    }

    public static int currentLessonStep() {
        if (lesson == -1) {
            return -1;
        }
        return lessonStep;
    }

    /**
     * Leaves the lesson dialog for play state newState. In lesson 1 step 1, entering state 2 also
     * arms step 2 after 20 frames.
     */
    private static void enterState(int newState) {
        resumeAnims();
        setPauseSoftkeys();
        BattleScreen.state = newState;
        if (newState == 2 && lesson == 1 && currentLessonStep() == 1) {
            scheduleStep(20, 2);
        }
    }

    /**
     * Shows a lesson step and pauses play in state 11.
     */
    private static void gotoStep(int lessonNo, int step) {
        setStep(lessonNo, step);
        pauseAnims();
        state = 11;
    }

    /**
     * Shows a lesson step's text with its soft keys and answer type: type 1 on steps 2, 3 and 5,
     * -1 on steps 6 and 7 (the left key answers), and 0 otherwise. Outside lesson 0, steps 0, 1, 2
     * and 4 close after 40 frames. Any pending step timer is cleared.
     */
    private static void setStep(int lessonNo, int step) {
        if (lessonNo == -1) {
            lessonNo = BattleScreen.lesson;
        }
        // When the lesson changes, the player's x is saved on entering lesson 0 and restored in
        // every case.
        if (lastLesson != BattleScreen.lesson) {
            if (lessonNo == 0) {
                savedPlayerX = player.posX;
            }
            player.posX = savedPlayerX;
            lastLesson = BattleScreen.lesson;
        }
        int timeout = 0;
        if (lessonNo == 0) {
            leftSoftkey = 14;
            rightSoftkey = 13;
        } else if (step == 5) {
            leftSoftkey = 15;
            rightSoftkey = 11;
        } else if (step != 6 && step != 7) {
            leftSoftkey = 35;
            rightSoftkey = 11;
            if (step != 3 && step != 5 && step != 6 && step != 7) {
                timeout = 40;
            }
        } else {
            leftSoftkey = 15;
            rightSoftkey = -1;
        }
        int type = 0;
        if (step != 6 && step != 7) {
            if (step == 2 || step == 3 || step == 5) {
                type = 1;
            }
        } else {
            type = -1;
        }
        if (step == 1) {
            tutorialFails = 0;
        }
        showDialog(GameCanvas.getStringAt(2, lessonTexts[lessonNo][step]), type, timeout, false, false, true);
        dialogResult = 0;
        BattleScreen.lesson = lessonNo;
        BattleScreen.lessonStep = step;
        scheduleStep(0, -1);
    }
}
