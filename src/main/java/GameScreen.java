public final class GameScreen extends BattleScreen {

    private static int[] sessionSeed;
    private static int pointsDrain = 0;
    private static int bonusScore = 0;
    private static int[] transitionData = new int[4];
    private static String messageText;
    public static SpriteSheet messageFont;
    private static int[] messageLayout = new int[4];
    private static boolean messageHidden;
    private static int[] messageColors = new int[3];
    private static int cursorX = -1;
    private static int cursorY = -1;
    private static int messageIndex;
    private static boolean skipRequested;
    private static boolean tutorialPending;
    private static short[] messageIds;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static SpriteSheet menuFont;
    private static Animation menuTimer;
    private static byte level = -1;
    public static byte mode = -1;
    public static byte maxLevel;
    private static byte levelCount;
    private static int phase = -1;
    static int state = -1;
    private static int nextStep = -1;
    private static int score = 0;
    private static int startTick;
    private static int levelTick;
    private static int comboCount;
    private static int shotsLeft;
    private static int missCount = 0;
    private static int totalScore = 0;
    private static int displayScore = 0;
    private static int savedBest = 0;
    public static int sessionCount = 0;
    private static final int[] tmpPoint = new int[2];
    private static final int[] tmpVector = new int[3];
    private static final int[] tmpStats = new int[4];
    public static byte[] levelProgress = new byte[5];
    public static int[] levelBest = new int[5];
    static byte[] levelCodes = {32, 33, 34, 35, 36};
    private static short goalScore;
    private static short waveTime;
    private static short shotLimit;
    private static short hitBonus;
    private static short comboBonus;
    private static boolean showHud;
    private static short[] timings;
    private static short[][] courseTable;
    private static int lastPlaceTick = -1;
    private static Animation cursorTimer;
    private static short distanceFactor;
    private static short fieldRadius;
    private static short startX;
    private static short startY;
    private static short segmentCount;
    private static short[] segmentWidths;
    private static short pathCount;
    private static short[][] pathTable;
    private static short[][] trapTable;
    private static boolean hasHitTarget;
    private static int turnCount;
    private static Projectile activeActor;
    private static Projectile auxActor;
    private static int totalDistance;
    private static int hitCount;
    private static int[] hitPoint = new int[3];
    private static int lastSegment = 0;
    private static short targetTotal;
    private static short decayRate;
    private static short hitBonusStep;
    private static short timeBonusBase;
    private static short timeBonusRate;
    private static short[] targetPositions;
    private static short spawnX;
    private static short spawnY;
    private static short[][] spawnTable;
    private static Projectile[] activeActors;
    private static int[] actorHits;
    private static int remainingTargets;
    private static int clearedTargets;
    private static short[][] courseTable2;
    private static int timeLimit;
    private static int currentCourse;
    private static Projectile focusActor;
    static SpriteSheet messageTarget;
    static Animation targetTimer;
    private static int bonusBase;
    private static int bonusTime;
    private static short[] actorStart;
    private static short[] playerStart;
    private static short[][] waveTable;
    private static short[][][] waveDefs;
    private static boolean wrongTargetPending;
    private static Projectile[] actorList;
    private static Projectile playerActor;
    private static boolean waveDone;
    private static int waveIndex;
    private static int warnings;
    private static int elapsedTicks;
    private static int turnStart;
    private static int turnEnd;
    private static int targetIndex;
    private static int lastSlot = -1;
    private static int firstActive = -1;

    static {
        byte[] defaults = {0, 0, 23, 1, -1, -1, -1, -1, -1, -1};
        byte[] layoutDefaults = {1, 1, 2, 0, 0};
    }

    /**
     * Reads count big-endian shorts; offset counts shorts, not bytes, so it is doubled for
     * readShort and the next short index is returned for chaining.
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
        // The first timing is stored in milliseconds and kept as frames at 10 ms each: 1500 ms
        // becomes 15. checkTrigger compares it with frames since the last placement.
        timings[0] = (short) (timings[0] * 10 / 1000);

        short courseCount;
        courseTable = new short[courseCount = GameCanvas.readShort(data, next++ << 1)][5];
        return readShortTable(data, next, courseTable);
    }

    /**
     * Every row is filled with exactly 5 shorts, whatever the row length; rows must hold at least
     * 5.
     */
    private static int readShortTable(byte[] data, int offset, short[][] table) {
        for (int i = 0; i < table.length; i++) {
            offset = readShortArray(table[i], 5, data, offset);
        }
        return offset;
    }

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

    public GameScreen() {
        super((byte) 16);
        BattleScreen.themeId = 3;
        BattleScreen.screenActive = true;
    }

    static void loadTeamConfig() {
        sessionCount = 0;
        messageTarget = null;
        if (targetTimer != null) {
            targetTimer.owner = null;
        }
        targetTimer = null;
        if (Projectile.sharedAnim != null) {
            Projectile.sharedAnim.owner = null;
        }
        Projectile.sharedAnim = null;
        GameCanvas.world = null;
        messageFont = null;
        BattleScreen.releaseResources();
        menuFont = null;
        cursorTimer = null;
        GameCanvas.unloadGroup(3);
        BattleScreen.player = null;
        BattleScreen.ball = null;
        menuTimer = null;
        activeActor = null;
        auxActor = null;
        focusActor = null;
        activeActors = null;
        actorHits = null;
        clearTables();
        GameCanvas.clearEffects();
        GameCanvas.clearPools();
        GameCanvas.collectGarbage();
    }

    public final void onUpdate(RaceRider scene) {
        scene.beginShot();
        score = Projectile.vectorLength((long) BattleScreen.ball.worldX, (long) BattleScreen.ball.worldY, (long) ((Projectile) BattleScreen.ball).worldZ, (byte) 12);
    }

    public final void handleInput(Projectile sprite, int x, int y, int action) {
        if (state != 0) {
            return;
        }

        // Shows a label over the current target once the ball has passed it.
        switch (mode) {
            case (byte) 0:
                if (sprite.status == 2 && !sprite.hit && !hasHitTarget) {
                    projectPoint(tmpPoint, activeActor);
                    GameCanvas.addFloatingText(GameCanvas.getString(3, 13), GameCanvas.labelFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                }
                break;
            case (byte) 2:
            case (byte) 4:
                if (!focusActor.hit && sprite.status == 2 && sprite == BattleScreen.ball) {
                    projectPoint(tmpPoint, focusActor);
                    GameCanvas.addFloatingText(GameCanvas.getString(3, 13), GameCanvas.labelFont, 4, tmpPoint[0], tmpPoint[1], 12, 0);
                    comboCount = 0;
                    return;
                }
                break;
        }
    }

    public static int loadProgress() {
        if (runLoadStep(sessionCount) == -1) {
            state = 0;
            if (level == 0 && tutorialPending) {
                tutorialPending = false;
                leftSoftKey = 13;
                rightSoftKey = 14;
                showMessage(GameCanvas.getString(3, 38), -1, GameCanvas.bodyFont, 0, 3, 80, 1);
                messageColors[1] = 8355711;
                loadStage(mode, level);
            } else {
                leftSoftKey = 39;
                rightSoftKey = -1;
                showMessage(new StringBuffer().append(GameCanvas.getString(3, 15)).append("  ").append(level + 1).toString(), 40, GameCanvas.titleFont, 0, 3, 80, 4);
                // Level 0 is loaded in the tutorial branch above, so it is loaded here only for
                // other levels.
                if (level != 0) {
                    loadStage(mode, level);
                }
                showHud = true;
            }
            // Loading has finished: the view is prepared once, the tutorial text is shown on level
            // 0 the first time, and otherwise a level banner appears.
            GameCanvas.registerAnimation(menuTimer = GameCanvas.obtainAnimation());
            if (timings != null) {
                (cursorTimer = new Animation(menuFont, (byte) 30, -1)).restart(-1, false);
            }
            // The font sheet from step 17 is needed by the timers; it is loaded here if loading
            // skipped it.
            if (menuFont == null) {
                runLoadStep(17);
            }
            return -1;
        } else {
            sessionCount++;
            if (GameCanvas.spriteCache[3] == null) {
                runLoadStep(19);
            }
            if (sessionCount == 3) {
                GameCanvas.startTime = System.currentTimeMillis();
            }
            // Progress percent for the loading bar: after call n it returns (n-1)*100/22, reaching
            // 100 at 23.
            return (sessionCount - 1) * 100 / 22;
        }
    }

    public static void setLevel(byte requested) {
        // The level is clamped both to the unlocked level and to the last level of the mode.
        byte limit = (byte) Math.min(maxLevel, levelCount - 1);
        if (requested > limit) {
            level = limit;
        } else {
            level = requested;
        }
        skipRequested = false;
        if (level == 0) {
            tutorialPending = true;
        }
    }

    private static void saveProgress() {
        // Beating the highest unlocked level unlocks the next, up to levelCount; replaying an
        // older level changes nothing.
        if (maxLevel < levelCount && maxLevel == level) {
            maxLevel++;
        }
        levelProgress[mode] = maxLevel;
    }

    public static void setMode(byte newMode) {
        // Modes above 4 are stored as 5, and then no level count is set below, so levelCount keeps
        // its value from the previous mode.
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
        // Stored progress is opened per mode in slot 8 + mode; with no saved slot the best scores
        // start at zero.
        if (!GameCanvas.keypadOnly) {
            if (GameCanvas.hasSlot(8 + mode)) {
                GameCanvas.openSlot(false, 8 + mode);
            } else {
                levelBest = new int[5];
            }
        }
        maxLevel = levelProgress[mode];
        GameCanvas.ready = true;
    }

    public static void resolveCollision(Projectile actor, Projectile other, int[] point) {
        if (actor.type == 6) {
            switch (other.type) {
                case 2:
                    actor.collidable = false;
                    if (!other.hit && actor.contactCount <= 1 && actor.status <= 0) {
                        int gain = courseTable2[currentCourse][6] + comboCount * comboBonus;
                        totalScore += gain;
                        projectPoint(tmpPoint, other);
                        if (comboCount > 0) {
                            GameCanvas.addFloatingText(new StringBuffer().append(GameCanvas.getString(3, 11)).append(" ").append(comboCount).toString(), GameCanvas.labelFont, 4, tmpPoint[0], tmpPoint[1], 11, 0);
                            GameCanvas.addFloatingText(String.valueOf(gain), GameCanvas.labelFont, 4, tmpPoint[0], tmpPoint[1], 10, 8);
                        } else {
                            GameCanvas.addFloatingText(String.valueOf(gain), GameCanvas.labelFont, 4, tmpPoint[0], tmpPoint[1], 12, 0);
                        }
                        comboCount++;
                        other.hit = true;
                        return;
                    }
                    return;
                case 3: {
                    Projectile sprite = actor;
                    int axis = other.anim.animation;
                    // Only counts a hit from a ball with at most one contact that is not rising,
                    // and only while the target is not already in its falling (7) or escaping (27)
                    // animation.
                    if (sprite.contactCount <= 1 && sprite.worldZ <= 0 && axis != 7 && axis != 27) {
                        int hits = 0;
                        int k = 0;
                        while (k < activeActors.length) {
                            if (activeActors[k] == other) {
                                actorHits[k]++;
                                hits = actorHits[k];
                                break;
                            } else {
                                k++;
                            }
                        }
                        Animation anim = other.anim;
                        int value = hitBonus;
                        projectPoint(tmpPoint, other);
                        // Shots with a ball speed of at least 18500 give the step bonus and knock
                        // the target straight down; slower shots only push it back.
                        if (score >= 18500) {
                            value += hitBonusStep;
                            clearedTargets++;
                            switch (hits) {
                                case 1:
                                case 2:
                                    GameCanvas.addFloatingText(GameCanvas.getString(3, 14), GameCanvas.labelFont, 0, tmpPoint[0], tmpPoint[1], 10, 0);
                                    GameCanvas.addFloatingText(String.valueOf(value), GameCanvas.labelFont, 1, tmpPoint[0], tmpPoint[1], 12, 8);
                                    break;
                                case 3:
                                    GameCanvas.addFloatingText(String.valueOf(value), GameCanvas.labelFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                                    break;
                            }
                            anim.play(menuFont, 7, -1);
                            other.worldZ = 0;
                        } else {
                            GameCanvas.addFloatingText(String.valueOf(value), GameCanvas.labelFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                        }
                        totalScore += value;
                        // The push-back is proportional to speed: score 10000 with decayRate 50
                        // moves the target 500 units along z.
                        int penalty = score * decayRate / 1000;
                        other.setZ(other.posZ - penalty);
                        // A third hit knocks the target down however slow the shot was.
                        if (hits >= 3) {
                            anim.play(menuFont, 7, -1);
                            other.worldZ = 0;
                        }
                        switch (anim.animation) {
                            case 5:
                                anim.play(menuFont, 22, 0);
                                break;
                            case 22:
                                anim.play(menuFont, 23, 0);
                                break;
                        }
                        setCursor(actor.screenPos[0], actor.screenPos[1]);
                        return;
                    }
                    sprite.collidable = false;
                    // A target that blocked the ball on its first contact resets the count, so the
                    // next target hit still counts as the first contact.
                    if (sprite.contactCount == 1) {
                        sprite.contactCount = 0;
                        return;
                    }
                    return;
                }
                case 4: {
                    actor.hit = true;
                    int unused = 0;
                    long dx = point[0] - other.posX;
                    long dy = point[1] - fieldRadius;
                    int dist;
                    // Distance from the target centre in fixed point; a hit outside the radius is
                    // pulled back onto the rim along the same direction, so the stored hit point
                    // always lies inside the dial.
                    if ((dist = GameCanvas.sqrtFixed(dx * dx + dy * dy, 13)) > fieldRadius) {
                        point[0] = (int) (fieldRadius * dx / dist) + other.posX;
                        point[1] = (int) (fieldRadius * dy / dist) + fieldRadius;
                    }
                    // Segment index is distance over ring width: radius 100 with 5 segments gives
                    // rings of 20, so distance 45 is segment 2. Index 0 is the centre ring; values
                    // past the last ring are clamped. fieldRadius must be at least segmentCount or
                    // this divides by zero.
                    if ((lastSegment = dist / (fieldRadius / segmentCount)) > segmentCount - 1) {
                        lastSegment = segmentCount - 1;
                    }
                    short segmentBonus = segmentWidths[lastSegment];
                    int gain = hitBonus + segmentBonus;
                    other.anim.play(menuFont, 1, -1);
                    hitPoint[0] = point[0];
                    hitPoint[1] = point[1];
                    hitPoint[2] = point[2];
                    totalScore += gain;
                    projectPoint(tmpPoint, other);
                    if (lastSegment == 0) {
                        GameCanvas.addFloatingText(GameCanvas.getString(3, 14), GameCanvas.labelFont, 0, tmpPoint[0], tmpPoint[1], 13, 0);
                    } else {
                        // The ring shown counts down from the outside, so segment 2 of 5 shows 3.
                        GameCanvas.addFloatingText(new StringBuffer().append(GameCanvas.getString(3, 12)).append(" ").append(segmentCount - lastSegment).toString(), GameCanvas.labelFont, 0, tmpPoint[0], tmpPoint[1], 13, 0);
                    }
                    GameCanvas.addFloatingText(String.valueOf(gain), GameCanvas.labelFont, 1, tmpPoint[0], tmpPoint[1], 12, 8);
                    int px = other.posX;
                    int pz = other.posZ;
                    other.setPath(px, pz, px, pz, 0, false);
                    setCursor(actor.screenPos[0], actor.screenPos[1]);
                    hitCount++;
                    return;
                }
                case 5:
                    if (!actor.hit) {
                        setCursor(actor.screenPos[0], actor.screenPos[1]);
                        projectPoint(tmpPoint, other);
                        GameCanvas.addFloatingText(GameCanvas.getString(3, 13), GameCanvas.labelFont, 1, tmpPoint[0], tmpPoint[1], 12, 0);
                        hasHitTarget = true;
                    }
                    return;
                default:
                    return;
            }
        } else if (actor.type == 11) {
            if (other.type == 0) {
                if (turnStart == -1) {
                    return;
                }
                int slot = GameCanvas.indexOf(actorList, actor, 0);
                int[] screen;
                projectPoint(screen = GameCanvas.screenPoint, actor);
                // Targets must be touched in order; firstActive is the lowest slot still standing.
                // Touching another one flags a single miss and stops the player until it moves off
                // that target again.
                if (slot != firstActive) {
                    if (wrongTargetPending) {
                        return;
                    }
                    wrongTargetPending = true;
                    BattleScreen.player.stop();
                    GameCanvas.refreshView();
                    targetIndex = slot;
                    missCount++;
                    return;
                }
                removeWaveTarget(slot);
                if (GameCanvas.countSprites(actorList) == 0) {
                    waveDone = true;
                    return;
                }
            }
        } else if (actor.type == 14 && other.type == 0 && waveDone) {
            if (waveIndex < waveTable.length - 1) {
                loadWave(++waveIndex, false);
                return;
            } else {
                nextStep = 0;
                turnEnd = BattleScreen.frameCount;
                elapsedTicks += BattleScreen.frameCount - turnStart;
            }
        }
    }

    // Runs one resource-loading step; returns the next step, or -1 when loading is finished.
    private static int runLoadStep(int step) {
        // With a full keypad the resource seed always starts from index 0.
        if (!GameCanvas.keypadOnly) {
            GameCanvas.seedIndex = 0;
        }
        switch (step) {
            case 3:
                break;
            case 5:
                SpriteSheet.clearCache();
                SpriteSheet.releaseAll();
                GameCanvas.collectGarbage();
                sessionSeed = GameCanvas.readSeed(GameCanvas.seedIndex);
                GameCanvas.closeResource();
                GameCanvas.collectGarbage();
                BattleScreen.applyTheme(BattleScreen.themeId, 3);
                BattleScreen.initStage();
                break;
            case 7:
                BattleScreen.clips[0] = GameCanvas.loadSheet("/s10", false, GameCanvas.playerCounts[0] >= 2 ? 1 : 0, true);
                BattleScreen.clips[0].configure(sessionSeed, -1, null);
                BattleScreen.clips[0].enabled = true;
                break;
            case 9:
                if (mode != 3) {
                    BattleScreen.clips[1] = GameCanvas.loadSheet("/s2", false, GameCanvas.playerCounts[0] >= 2 ? 1 : 0, true);
                    BattleScreen.clips[1].configure(sessionSeed, -1, null);
                    BattleScreen.clips[1].enabled = true;
                }
                // The seed is only needed for configuring clips 0 and 1 and is dropped once both
                // are set up.
                sessionSeed = null;
                break;
            case 11:
                if (mode == 0) {
                    BattleScreen.hudFont = GameCanvas.loadSheetShared("/s8", false, 0, true, true);
                    break;
                }
                break;
            case 13:
                (BattleScreen.overlay = GameCanvas.loadSheet("/s8", false, 2, true)).setPalette(BattleScreen.themeId == 3 ? 2 : BattleScreen.themeId);
                BattleScreen.overlay.setRange(BattleScreen.themeId == 3 ? 2 : BattleScreen.themeId, 0, -1, -1);
                BattleScreen.overlay.prepare();
                if (GameCanvas.fontLarge == null) {
                    GameCanvas.fontLarge = GameCanvas.loadSheetPart("/s8", false, 3, false, (byte) 0, false);
                }
                if (GameCanvas.fontMedium == null) {
                    (GameCanvas.fontMedium = GameCanvas.loadSheetPart("/s8", false, 4, true, (byte) 0, false)).setRange(0, 0, -1, -1);
                }
                break;
            case 15:
                if (mode != 3) {
                    BattleScreen.statusSprite = GameCanvas.loadSheet("/s8", false, 1, false);
                    break;
                }
                break;
            case 17:
                if (menuFont == null) {
                    menuFont = GameCanvas.loadSheetShared("/s6", false, 0, true, true);
                }
                if (messageTarget == null) {
                    messageTarget = GameCanvas.loadSheet("/s6", false, 1, true);
                    targetTimer = new Animation(messageTarget, (byte) 0, -1);
                }
                break;
            case 19:
                GameCanvas.openArchive("/st", false);
                if (GameCanvas.spriteCache[3] == null) {
                    GameCanvas.loadSpriteSet((byte) 3, GameCanvas.readEntry(4, false, null), GameCanvas.readEntry(5, false, null));
                }
                if (GameCanvas.spriteCache[2] == null) {
                    GameCanvas.loadSpriteSet((byte) 2, GameCanvas.readEntry(6, false, null), GameCanvas.readEntry(7, false, null));
                }
                GameCanvas.closeArchive();
                break;
            case 21:
                SpriteSheet.initDefaults();
                break;
            default:
                GameCanvas.collectGarbage();
                break;
        }
        if (step > 22) {
            return -1;
        }
        step++;
        return step;
    }

    public final void startGame() {
        try {
            BattleScreen.player.endShot();
            BattleScreen.ball.clearTrail();
            GameCanvas.addSprite(BattleScreen.sprites, BattleScreen.ball);
            phase = 2;
            score = Projectile.vectorLength((long) BattleScreen.ball.worldX, (long) BattleScreen.ball.worldY, (long) ((Projectile) BattleScreen.ball).worldZ, (byte) 12);
            // Distance is scaled from world units, and when flag 4 is 0 it is also converted by
            // 1000/1609, kilometres to miles.
            totalDistance += GameCanvas.flags[4] == 0 ? score * 36 / 10000 * 1000 / 1609 : score * 36 / 10000;
            GameCanvas.notifyShot(0);
            onUpdate(BattleScreen.player);
            onPause(BattleScreen.player);
        } catch (Exception ignored) {
        }
    }

    public final void onPause(RaceRider scene) {
        BattleScreen.pauseGame();
        BattleScreen.player.suspend();
    }

    private static void drawFrame() {
        if (BattleScreen.backdrop != null) {
            GameCanvas.graphics.drawImage(BattleScreen.backdrop, -BattleScreen.cameraX, -BattleScreen.cameraY, 0);
        }
        if (mode == 2 || mode == 1 || mode == 4) {
            int[] point;
            BattleScreen.worldToScreen(point = tmpPoint, timings[3], 0, timings[5]);
            cursorTimer.draw(GameCanvas.graphics, point[0], point[1]);
        }
        if (mode == 0) {
            activeActor.render();
            Animation anim;
            if ((anim = activeActor.anim).finished && anim.animation == 1) {
                anim.play(menuFont, 0, 0);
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
            int py = ((Projectile) focusActor).posY;
            int pz = ((Projectile) focusActor).posZ;
            int[] point;
            BattleScreen.worldToScreen(point = tmpPoint, axis, py, pz);
            if (focusActor.hit && !targetTimer.finished) {
                targetTimer.draw(GameCanvas.graphics, point[0], point[1]);
            } else {
                messageTarget.paintFrame(GameCanvas.graphics, courseTable2[currentCourse][4], point[0], point[1], 0);
            }
            focusActor.render();
        }
        if (mode != 3) {
            // Ball close to the front (posZ up to 18300) is drawn before the scene so the scene
            // covers it; further away it is drawn on top.
            if (((Projectile) BattleScreen.ball).posZ <= 18300) {
                scrollCameraToBall();
                BattleScreen.drawScene();
            } else {
                BattleScreen.drawScene();
                scrollCameraToBall();
            }
            BattleScreen.ball.drawTrail();
        } else {
            BattleScreen.drawScene();
            int color = waveDone ? bonusBase : bonusTime;
            int axis = playerActor.posX;
            int py = ((Projectile) playerActor).posY;
            int pz = ((Projectile) playerActor).posZ;
            int[] screen = GameCanvas.screenPoint;
            int[] shadow = GameCanvas.tmpScreen;
            BattleScreen.worldToScreen(screen, axis, py, pz);
            BattleScreen.worldToScreen(shadow, axis - (playerActor.width >> 1), py, pz + (playerActor.height >> 1));
            int dx = screen[0] - shadow[0] << 1;
            int dy = shadow[1] - screen[1] << 1;
            GameCanvas.fillRect(GameCanvas.graphics, color, shadow[0], shadow[1] - dy, dx, dy);
            int unused = 0;
            int seconds;
            if (turnStart == -1) {
                // Frames are 10 ms, so remaining frames divided by 100 give seconds; the +1 rounds
                // up so the display reads 1 until time runs out.
                seconds = waveTime * 1000 / 10 / 1000 + 1;
            } else {
                seconds = (waveTime - ((turnEnd == -1 ? BattleScreen.frameCount : turnEnd) - turnStart)) * 1000 / 10 / 1000 + 1;
            }
            if (seconds < 0) {
                seconds = 0;
            }
            GameCanvas.labelFont.drawString(GameCanvas.graphics, String.valueOf(seconds), screen[0], screen[1], 3);
            int length = actorList.length;
            // Only targets from firstActive onward are drawn, since earlier slots have been
            // removed in order.
            for (int k = firstActive; k < length; k++) {
                Projectile sp;
                int[] pos;
                BattleScreen.worldToScreen(pos = (sp = actorList[k]).screenPos, sp.posX, sp.posY, sp.posZ);
                menuFont.paintFrameCentered(GameCanvas.graphics, 28, 0, pos[0], pos[1]);
                SpriteSheet label = GameCanvas.labelFont;
                sp.render();
                int savedColor = label.getPalette();
                label.setPalette(5);
                label.drawString(GameCanvas.graphics, String.valueOf(k + 1), pos[0], pos[1] - 4, 33);
                label.setPalette(savedColor);
            }
            if (wrongTargetPending) {
                Projectile sp = actorList[targetIndex];
                menuFont.paintFrameCentered(GameCanvas.graphics, 29, 0, sp.screenPos[0], sp.screenPos[1]);
            }
        }
        BattleScreen.player.animate();
        BattleScreen.player.render();
        if (mode == 0 && GameCanvas.keypadOnly2) {
            GameCanvas.drawHintFrame();
            GameCanvas.drawHint(BattleScreen.player.leftSide);
        }
        if (showHud && state == 0) {
            String label1 = GameCanvas.getString(3, 70);
            String label2 = GameCanvas.getString(3, 6);
            switch (mode) {
                case (byte) 0:
                case (byte) 2:
                case (byte) 4: {
                    String scoreText = new StringBuffer().append(String.valueOf(totalScore)).append(" / ").append(goalScore).toString();
                    menuFont.paintFrame(GameCanvas.graphics, 64, 0, 0, 0);
                    int rowH = menuFont.frameHeight(64);
                    int top = 0 + (rowH >> 1);
                    GameCanvas.labelFont.setPalette(0);
                    GameCanvas.labelFont.drawString(GameCanvas.graphics, label1, 39, top + 1, 3);
                    GameCanvas.labelFont.setPalette(4);
                    GameCanvas.labelFont.drawString(GameCanvas.graphics, scoreText, 103, top + 1, 3);
                    int next = top + (rowH + 1);
                    // Shows shots used; shotsLeft can go below zero after the last trigger, so it
                    // is counted as zero here.
                    String shotText = new StringBuffer().append(String.valueOf(shotLimit - (shotsLeft < 0 ? 0 : shotsLeft))).append(" / ").append(shotLimit).toString();
                    menuFont.paintFrame(GameCanvas.graphics, 64, 0, rowH + 0 + 1, 0);
                    GameCanvas.labelFont.setPalette(0);
                    GameCanvas.labelFont.drawString(GameCanvas.graphics, label2, 39, next + 1, 3);
                    GameCanvas.labelFont.setPalette(4);
                    GameCanvas.labelFont.drawString(GameCanvas.graphics, shotText, 103, next + 1, 3);
                    break;
                }
                case (byte) 1: {
                    String targetText = new StringBuffer().append(String.valueOf(remainingTargets)).append("/").append(targetTotal).toString();
                    menuFont.paintFrame(GameCanvas.graphics, 74, 0, 0, 0);
                    int top = 0 + (menuFont.frameHeight(74) >> 1);
                    GameCanvas.bodyFont.setPalette(0);
                    GameCanvas.bodyFont.drawString(GameCanvas.graphics, GameCanvas.getString(3, 9), 40, top - 1, 3);
                    GameCanvas.bodyFont.setPalette(7);
                    GameCanvas.bodyFont.drawString(GameCanvas.graphics, targetText, 106, top, 3);
                    break;
                }
            }
            GameCanvas.labelFont.setPalette(0);
        }
    }

    private static void nextMessage() {
        messageIndex++;
        if (messageIds.length > messageIndex) {
            messageText = GameCanvas.getString(3, messageIds[messageIndex]);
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

    private static void scrollCameraToBall() {
        // Nothing is drawn while a message is up, or while the ball still sits at the origin
        // before its first placement.
        if (state != 0 || ((Projectile) BattleScreen.ball).posX == 0 && ((Projectile) BattleScreen.ball).posY == 0) {
            return;
        }
        if (GameCanvas.indexOf(BattleScreen.sprites, BattleScreen.ball, 0) >= 0) {
            BattleScreen.ball.render();
            BattleScreen.ball.renderShadow();
        }
        for (int i = 0; i < 12; i++) {
            Projectile sp;
            if ((sp = BattleScreen.sprites[i]) != null && (sp.type == 6 || sp.type == 10) && sp != BattleScreen.ball) {
                if (sp.posX != 0 && sp.posY != 0) {
                    sp.render();
                    sp.renderShadow();
                }
                // Extra balls are removed once they have lived past 72 frames; createPlayer reuses
                // the main ball after the same age.
                if (sp.lifetime > 72) {
                    GameCanvas.removeSprite(BattleScreen.sprites, sp);
                }
            }
        }
    }

    public final int tick() {
        int result = 44;
        // Key flags 3 and 4 force the win and loss endings.
        if (GameCanvas.isKeyFlagSet(3)) {
            nextStep = 0;
        }
        if (GameCanvas.isKeyFlagSet(4)) {
            nextStep = 1;
        }
        switch (state) {
            case 0:
                if (GameCanvas.ready) {
                    if (skipRequested) {
                        leftSoftKey = 11;
                        rightSoftKey = -1;
                        String first;
                        showMessage(first = GameCanvas.getString(3, messageIds[0]), 1000, GameCanvas.bodyFont, 0, 3, 80, 2);
                        messageColors[1] = 0;
                        messageIndex = -1;
                        nextMessage();
                    } else if (nextStep != -1) {
                        BattleScreen.player.setAction(-1, 0);
                        BattleScreen.player.stop();
                        GameCanvas.refreshView();
                        levelTick = BattleScreen.frameCount;
                        state = 3;
                        int score2;
                        switch (mode) {
                            case (byte) 0: {
                                int bonus = 0;
                                int bonus2 = 0;
                                int timeGain;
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
                                // Frames to seconds at 10 ms per frame: 4500 frames is 45 s. Every
                                // second costs timeBonusRate points of the time bonus, never going
                                // below 0.
                                int elapsed = (levelTick - startTick) * 1000 / 10 / 1000;
                                int left;
                                if ((left = timeBonusBase - timeBonusRate * elapsed) < 0) {
                                    left = 0;
                                }
                                score2 = totalScore + left;
                                break;
                            }
                            default:
                                score2 = 0;
                                break;
                        }
                        displayScore = score2;
                        bonusScore = score2;
                        // The final score is then drawn down 200 points per frame on the result
                        // screen through drainBonus.
                        pointsDrain = 200;
                        savedBest = levelBest[level];
                        return 44;
                    } else {
                        BattleScreen.updateWorld();
                        BattleScreen.updateActors();
                        switch (mode) {
                            case (byte) 0:
                                switch (phase) {
                                    case 0: {
                                        RaceRider sc = BattleScreen.player;
                                        GameCanvas.removeSprite(BattleScreen.sprites, BattleScreen.ball);
                                        BattleScreen.ball.status = 0;
                                        sc.faceSide(sc.leftSide, 0);
                                        BattleScreen.syncCamera();
                                        BattleScreen.ball.placeAt(null, null, null);
                                        BattleScreen.ball.hit = false;
                                        hasHitTarget = false;
                                        shotsLeft--;
                                        phase = 1;
                                        break;
                                    }
                                    case 1:
                                        BattleScreen.handleAiming();
                                        break;
                                    case 2:
                                        // Status 4 or more means the ball has come to rest; a
                                        // target hit moves on to the next target and swaps the
                                        // player's side.
                                        if (BattleScreen.ball.status >= 4) {
                                            if (BattleScreen.ball.hit) {
                                                turnCount++;
                                                BattleScreen.player.leftSide = !BattleScreen.player.leftSide;
                                                updateTarget();
                                                setActiveActor(spawnTarget(turnCount));
                                                releaseAuxActor();
                                                setAuxActor(obtainTarget(turnCount));
                                            }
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
                                            advanceTurn(false);
                                            break;
                                        }
                                }
                                break;
                            case (byte) 1:
                                for (int i = 0; i < activeActors.length; i++) {
                                    if (activeActors[i] != null) {
                                        Animation anim;
                                        if ((anim = activeActors[i].anim).finished) {
                                            switch (anim.animation) {
                                                case 6:
                                                    anim.play(menuFont, 5, 0);
                                                    break;
                                                case 7:
                                                    if (nextStep == -1 && ((Projectile) activeActors[i]).posZ < 18300) {
                                                        removeActor(activeActors[i]);
                                                        // A fallen target is replaced only while more
                                                        // targets remain than are on the field, so the field
                                                        // shrinks as the total runs out.
                                                        if (--remainingTargets <= 0) {
                                                            nextStep = 0;
                                                            break;
                                                        } else {
                                                            if (remainingTargets > GameCanvas.countSprites(activeActors)) {
                                                                int slot;
                                                                addActor(spawnEnemy(slot = GameCanvas.random(0, spawnTable.length - 1)), slot, -1);
                                                            }
                                                        }
                                                    } else if (((Projectile) activeActors[i]).posZ >= 18300) {
                                                        activeActors[i].setX(9085);
                                                        anim.play(menuFont, 27, -1);
                                                        break;
                                                    } else {
                                                        removeActor(activeActors[i]);
                                                        break;
                                                    }
                                                    break;
                                                case 26:
                                                    anim.play(menuFont, 7, -1);
                                                    ((Projectile) activeActors[i]).worldZ = 0;
                                                    break;
                                                case 27:
                                                    removeActor(activeActors[i]);
                                                    nextStep = 1;
                                                    break;
                                            }
                                        } else if (((Projectile) activeActors[i]).posZ >= 18300 && ((Projectile) activeActors[i]).worldZ != 0) {
                                            anim.play(menuFont, 26, -1);
                                            ((Projectile) activeActors[i]).worldZ = 0;
                                        } else if (((Projectile) activeActors[i]).posZ >= 15100 && activeActors[i].prevZ <= 15100) {
                                            ((Projectile) activeActors[i]).worldZ = ((Projectile) activeActors[i]).worldZ >> 1;
                                            if (Math.abs(((Projectile) activeActors[i]).worldZ) <= 250) {
                                                ((Projectile) activeActors[i]).worldZ = (((Projectile) activeActors[i]).worldZ >= 0 ? 1 : -1) * 250;
                                            }
                                        }
                                    }
                                }
                                if (!checkTrigger(true)) {
                                    advanceTurn(true);
                                }
                                break;
                            case (byte) 2:
                            case (byte) 4: {
                                int trigger = 0;
                                if (focusActor != null && focusActor.hit) {
                                    Animation tm;
                                    trigger = (tm = targetTimer).update(null, 0, 0) == -1 ? 1 : 0;
                                }
                                // A new ball is only launched once the previous target's hit
                                // animation has ended, or if there is none or it was missed.
                                if (checkTrigger(trigger != 0 || focusActor == null || !focusActor.hit)) {
                                    // The level ends only when shotsLeft has gone negative, since
                                    // checkTrigger decrements it once more after the last shot.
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
                                if (turnStart == -1) {
                                    turnStart = BattleScreen.frameCount;
                                    advanceTurn(false);
                                } else {
                                    int remain;
                                    // When the wave time runs out, all standing targets are
                                    // removed, the wave restarts and a warning is counted; the
                                    // fourth overrun loses the level, and only the first three
                                    // show text.
                                    if ((remain = waveTime - (BattleScreen.frameCount - turnStart)) <= 0) {
                                        for (int k = firstActive; k < actorList.length; k++) {
                                            removeWaveTarget(k);
                                        }
                                        loadWave(waveIndex, true);
                                        String warnText = GameCanvas.getString(3, 29);
                                        if (warnings <= 2) {
                                            showMessage(warnText, 36, GameCanvas.titleFont, 0, 3, 80, 0);
                                        }
                                        if (++warnings > 3) {
                                            nextStep = 1;
                                        }
                                    } else {
                                        advanceTurn(false);
                                    }
                                    if (wrongTargetPending && targetIndex >= 0 && !BattleScreen.player.overlaps(null, 1, actorList[targetIndex].posX, ((Projectile) actorList[targetIndex]).posY, ((Projectile) actorList[targetIndex]).posZ, actorList[targetIndex].height, actorList[targetIndex].width)) {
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
                        if (nextStep == 0) {
                            showMessage(GameCanvas.getString(3, 16), 36, GameCanvas.titleFont, 0, 3, 80, 0);
                            BattleScreen.player.stop();
                            GameCanvas.refreshView();
                        } else if (nextStep == 1) {
                            showMessage(GameCanvas.getString(3, 27), 36, GameCanvas.titleFont, 0, 3, 80, 0);
                            BattleScreen.player.stop();
                            GameCanvas.refreshView();
                        }
                        if ((GameCanvas.keyState & 262144) != 0) {
                            GameCanvas.showMenu(0);
                        }
                    }
                }
                break;
            case 2: {
                drawFrame();
                GameScreen self = this;
                // A negative frame count keeps the message up until a key clears it.
                if (transitionData[2] >= 0 && BattleScreen.frameCount - transitionData[0] >= transitionData[2]) {
                    clearTarget();
                } else {
                    switch (transitionData[3]) {
                        case 0:
                            drawTargetDial();
                            break;
                        case 1: {
                            GameScreen selfRef = self;
                            int panelH = messageColors[0] + 6;
                            int panelX;
                            boolean visible = GameCanvas.drawMessageBox(panelX = messageLayout[1] - (panelH >> 1), panelH, messageColors[2], messageColors[1], messageHidden);
                            if ((transitionData[2] < 0 || BattleScreen.frameCount - transitionData[0] <= transitionData[2]) && messageText != null && visible) {
                                int flags = 64;
                                if ((messageLayout[0] & 4) != 0) {
                                    flags = 5;
                                }
                                if (messageFont == GameCanvas.bodyFont) {
                                    GameCanvas.setFontMode((byte) 2);
                                }
                                messageFont.setPalette(messageLayout[2]);
                                messageFont.drawWrapped(GameCanvas.graphics, messageText, flags, messageLayout[1], messageLayout[0], 118);
                                if (messageFont == GameCanvas.bodyFont) {
                                    GameCanvas.setFontMode((byte) 1);
                                }
                            }
                            switch (messageLayout[3]) {
                                case 1:
                                    // Key mask 327712 is the confirm/next set and 131072 the back
                                    // key, as also used on the result screen.
                                    if ((GameCanvas.keyState & 327712) != 0) {
                                        skipRequested = true;
                                        clearTarget();
                                    } else if ((GameCanvas.keyState & 131072) != 0) {
                                        skipRequested = false;
                                        clearTarget();
                                        state = 4;
                                    }
                                    break;
                                case 2:
                                    if ((GameCanvas.keyState & 327712) != 0) {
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
                                    // Halfway through a timed message its text is replaced.
                                    if (BattleScreen.frameCount - transitionData[0] == transitionData[2] / 2) {
                                        messageText = GameCanvas.getString(3, 73);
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
                if (nextStep == 1) {
                    String l1 = GameCanvas.getString(3, 27);
                    String l2 = GameCanvas.getString(3, 69);
                    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 0, 128, 160);
                    GameCanvas.drawTitle(l1, -1, 11, l2);
                } else if (nextStep == 0) {
                    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 0, 128, 160);
                    GameCanvas.drawTitle(GameCanvas.getString(3, 16), GameCanvas.keypadOnly ? -1 : 10, 9, null);
                    int unusedA = 0;
                    int panelHeight = 0;
                    int panelBottom = 0;
                    String titleText = GameCanvas.getString(3, 23);
                    switch (mode) {
                        case (byte) 0: {
                            String head = GameCanvas.getString(3, 20);
                            String[] vals = new String[]{GameCanvas.formatNumber(totalScore)};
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
                            String head2 = GameCanvas.getString(3, 25);
                            String[] vals2 = new String[]{new StringBuffer().append(avg).append("").toString(), new StringBuffer().append("+").append(GameCanvas.formatNumber(factor)).toString()};
                            int[] nums = new int[]{1, 1};
                            String[] labels2 = new String[]{GameCanvas.getString(3, GameCanvas.flags[4] == 0 ? 22 : 21), titleText};
                            int[] nums2 = new int[]{0, 0};
                            int secondBottom;
                            int thirdTop = (secondBottom = drawPanel(headBottom + 2, head2, vals2, labels2)) + 2;
                            String head3 = GameCanvas.getString(3, 19);
                            String[] vals3 = new String[]{GameCanvas.formatNumber(displayScore - drainBonus())};
                            (new int[1])[0] = 1;
                            String[] labels3 = new String[]{titleText};
                            (new int[1])[0] = 0;
                            int thirdBottom;
                            panelBottom = (thirdBottom = drawPanel(thirdTop, head3, vals3, labels3)) + 2;
                            panelHeight = 20;
                            break;
                        }
                        case (byte) 1: {
                            String head = GameCanvas.getString(3, 20);
                            String[] vals = new String[]{new StringBuffer().append(GameCanvas.formatNumber(totalScore)).append("").toString()};
                            (new int[1])[0] = 1;
                            String[] labels = new String[]{titleText};
                            (new int[1])[0] = 0;
                            int headBottom = drawPanel(22, head, vals, labels);
                            int elapsed = (levelTick - startTick) * 1000 / 10 / 1000;
                            int left;
                            if ((left = timeBonusBase - timeBonusRate * elapsed) < 0) {
                                left = 0;
                            }
                            String tm1 = GameCanvas.padNumber(elapsed / 60, 2);
                            String tm2 = GameCanvas.padNumber(elapsed % 60, 2);
                            String head2 = GameCanvas.getString(3, 24);
                            String[] vals2 = new String[]{new StringBuffer().append(tm1).append(" : ").append(tm2).toString(), new StringBuffer().append("+").append(GameCanvas.formatNumber(left)).toString()};
                            int[] nums = new int[]{1, 1};
                            String[] labels2 = new String[]{"", titleText};
                            int[] nums2 = new int[]{1, 0};
                            int secondBottom;
                            int thirdTop = (secondBottom = drawPanel(headBottom + 2, head2, vals2, labels2)) + 2;
                            String head3 = GameCanvas.getString(3, 19);
                            String[] vals3 = new String[]{GameCanvas.formatNumber(displayScore - drainBonus())};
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
                            String head = GameCanvas.getString(3, 18);
                            int textW = GameCanvas.titleFont.stringWidth(head);
                            int textH = GameCanvas.titleFont.fontHeight();
                            int unusedD = 0;
                            int unusedE = 0;
                            GameCanvas.fillRect(GameCanvas.graphics, 6052956, 128 - textW - 14 >> 1, 67, textW + 14, textH + 6);
                            GameCanvas.titleFont.drawString(GameCanvas.graphics, head, 64, 70 + (textH >> 1), 3);
                            if ((displayScore = totalScore) < 0) {
                                displayScore = 0;
                            }
                            panelBottom = 70 + (textH + 3 << 1);
                            panelHeight = 40;
                            break;
                        }
                        case (byte) 3: {
                            // Each missed target adds 3 seconds to the time; with 10 ms frames 3 s
                            // is 300 frames, which is minutes*1000*10/1000 below.
                            int minutes = missCount * 3;
                            String head = GameCanvas.getString(3, 65);
                            String head2 = GameCanvas.getString(3, 68);
                            String head3 = GameCanvas.getString(3, 66);
                            String label = GameCanvas.getString(3, 63);
                            if (minutes == 1) {
                                label = GameCanvas.getString(3, 64);
                            } else if (minutes == 0) {
                                label = GameCanvas.getString(3, 62);
                            }
                            String[] vals = new String[]{formatTime(elapsedTicks)};
                            (new int[1])[0] = 1;
                            String[] labels = new String[]{""};
                            (new int[1])[0] = 0;
                            int firstBottom;
                            int secondTop = (firstBottom = drawPanel(22, head, vals, labels)) + 2;
                            String[] vals2 = new String[]{GameCanvas.formatNumber(missCount), new StringBuffer().append("+").append(minutes).toString()};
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
                            // The best for this mode is stored as 120000 minus the total frames,
                            // so a faster time gives a larger stored value; formatTime reverses it
                            // when shown.
                            displayScore = 120000 - (elapsedTicks + minutes * 1000 * 10 / 1000);
                            panelBottom = thirdBottom + 2;
                            panelHeight = 20;
                            break;
                        }
                    }
                    levelBest[level] = Math.max(levelBest[level], displayScore);
                    String subLabel = null;
                    String subValue = null;
                    String mainLabel;
                    String mainValue;
                    if (maxLevel < 4 && level == maxLevel) {
                        mainLabel = new StringBuffer().append(GameCanvas.getString(3, 15)).append(" ").append(maxLevel + 2).toString();
                        mainValue = GameCanvas.getString(3, 17);
                    } else if (mode == 3) {
                        mainLabel = GameCanvas.getString(3, 67);
                        mainValue = formatTime(120000 - levelBest[level]);
                    } else {
                        mainLabel = GameCanvas.getString(3, 61);
                        mainValue = String.valueOf(bonusScore > 0 ? savedBest : levelBest[level]);
                    }
                    if (mode == 2 || mode == 4) {
                        subLabel = GameCanvas.getString(3, 19);
                        subValue = GameCanvas.formatNumber(displayScore);
                    }
                    int color = 10003877;
                    // The frame blinks every other frame once the drain is done, only if this
                    // score beats the previous best.
                    if (bonusScore <= 0 && BattleScreen.frameCount % 2 == 0 && savedBest < displayScore) {
                        color = 16773120;
                    }
                    GameCanvas.graphics.setColor(color);
                    GameCanvas.graphics.drawRect(4, panelBottom - 1, 119, panelHeight + 1);
                    GameCanvas.fillRect(GameCanvas.graphics, 4888634, 5, panelBottom, 118, panelHeight);
                    if (subLabel == null) {
                        GameCanvas.labelFont.setPalette(1);
                        GameCanvas.bodyFont.drawString(GameCanvas.graphics, mainValue, 64, panelBottom + panelHeight / 2 + 2, 17);
                        GameCanvas.bodyFont.setPalette(0);
                        GameCanvas.bodyFont.drawString(GameCanvas.graphics, mainLabel, 64, panelBottom + panelHeight / 2 - 2, 33);
                    } else {
                        GameCanvas.labelFont.setPalette(1);
                        GameCanvas.bodyFont.drawString(GameCanvas.graphics, mainValue, 64, panelBottom + panelHeight * 3 / 4 + 2 + 1, 17);
                        GameCanvas.bodyFont.drawString(GameCanvas.graphics, subValue, 64, panelBottom + panelHeight / 4 + 2, 17);
                        GameCanvas.bodyFont.setPalette(0);
                        GameCanvas.bodyFont.drawString(GameCanvas.graphics, mainLabel, 64, panelBottom + panelHeight * 3 / 4 - 2 + 1, 33);
                        GameCanvas.bodyFont.drawString(GameCanvas.graphics, subLabel, 64, panelBottom + panelHeight / 4 - 2, 33);
                        GameCanvas.graphics.setColor(10003877);
                        GameCanvas.graphics.drawLine(14, panelBottom + panelHeight / 2, 114, panelBottom + panelHeight / 2);
                    }
                }
                if (!GameCanvas.keypadOnly) {
                    if ((GameCanvas.keyState & 131072) != 0) {
                        result = 11;
                        GameCanvas.leaveScreen(6);
                        if (nextStep == 0) {
                            saveProgress();
                        }
                        GameCanvas.openSlot(true, 8 + mode);
                        loadTeamConfig();
                    } else if ((GameCanvas.keyState & 327712) != 0) {
                        result = 43;
                        if (nextStep == 0) {
                            // Winning the last level leaves the mode; otherwise progress is saved
                            // and the next level starts; a loss replays the same level.
                            if (level == levelCount - 1) {
                                result = 11;
                                GameCanvas.leaveScreen(6);
                                loadTeamConfig();
                            } else {
                                saveProgress();
                                setLevel((byte) (level + 1));
                            }
                        } else if (nextStep == 1) {
                            setLevel(level);
                        }
                        GameCanvas.openSlot(true, 8 + mode);
                    }
                } else if ((GameCanvas.keyState & 327712) != 0) {
                    if (nextStep == 0) {
                        saveProgress();
                        GameCanvas.recordCompletion(mode, level);
                    }
                    GameCanvas.setExitPending(true);
                    GameCanvas.setTimeout(200);
                    loadTeamConfig();
                    return 26;
                }
                break;
            case 4:
                if (GameCanvas.ready) {
                    loadProgress();
                    break;
                }
        }
        if (state == 0 || state == 4) {
            drawFrame();
            if (menuTimer != null && menuTimer.owner != null && !menuTimer.finished) {
                menuTimer.drawAt(cursorX, cursorY);
            }
            GameCanvas.drawOverlay();
        }
        if (!GameCanvas.ready && state != 2) {
            GameCanvas.drawMessageBox(messageLayout[1] - (messageColors[0] >> 1), messageColors[0], messageColors[2], messageColors[1], messageHidden);
        }
        GameCanvas.finishFrame();
        if (state != 3) {
            // Soft keys stay hidden on the result screen; elsewhere they are shown during play
            // with HUD, or whenever the left key is not the default.
            if (state != 2 && (GameCanvas.ready && nextStep == -1 && showHud) || leftSoftKey != 39) {
                GameCanvas.drawSoftKeys(rightSoftKey, leftSoftKey, false);
            }
        }
        return result;
    }

    /**
     * Weighted pick: each row's column 0 is a percentage weight, rolled against 1..100 with a
     * running sum, so a roll of 37 with weights 30, 50, 20 lands on row 1 (30 < 37 <= 80). If the
     * weights sum to less than the roll, i ends at table.length and the row lookups below throw.
     */
    private static int checkAim(int[] point, short[][] table, boolean random) {
        int i = 0;
        int roll = GameCanvas.random(1, 100);
        int sum = 0;
        while (i < table.length) {
            sum += table[i][0];
            if (roll <= sum) {
                break;
            }
            i++;
        }
        if (random) {
            point[0] = GameCanvas.random(table[i][1], table[i][3]);
            point[1] = 0;
            point[2] = GameCanvas.random(table[i][2], table[i][4]);
        } else {
            // Without randomness the point is the centre of the row's rectangle, so columns 1..4
            // read as x1, z1, x2, z2; with x1 = 100 and x2 = 300 this gives x = 200.
            point[0] = table[i][1] + table[i][3] >> 1;
            point[1] = 0;
            point[2] = table[i][2] + table[i][4] >> 1;
        }
        return i;
    }

    /**
     * Draws a titled panel starting at top and returns the y just under it so panels can be
     * stacked 2 pixels apart. values and labels must be the same length; an empty label centres
     * the value.
     */
    private static int drawPanel(int top, String title, String[] values, String[] labels) {
        int titleY = top + 7;
        int lineH = GameCanvas.bodyFont.frameHeight(0);
        int unusedA = 14;
        int unusedB = 120;
        int cursor = top;
        int unusedC = 4;
        GameCanvas.graphics.setColor(10003877);
        GameCanvas.graphics.drawLine(4, cursor, 123, cursor);
        GameCanvas.graphics.drawLine(4, cursor + 14 - 1, 123, cursor + 14 - 1);
        GameCanvas.fillBar(234570, 4, cursor + 1, 120, 12);
        GameCanvas.bodyFont.setPalette(1);
        GameCanvas.bodyFont.drawString(GameCanvas.graphics, title, 64, titleY, 3);
        top += 14;
        GameCanvas.fillRect(GameCanvas.graphics, 4888634, 4, top, 120, (lineH + 2) * values.length + 2);
        GameCanvas.graphics.setColor(10003877);
        GameCanvas.graphics.drawRect(4, top - 1, 119, (lineH + 2) * values.length + 2);
        for (int row = 0; row < values.length; row++) {
            int valueW = GameCanvas.bodyFont.stringWidth(values[row]);
            int labelW = GameCanvas.bodyFont.stringWidth(labels[row]);
            int rowY = top + (2 + (lineH >> 1));
            if (labelW == 0) {
                GameCanvas.bodyFont.setPalette(0);
                GameCanvas.bodyFont.drawString(GameCanvas.graphics, values[row], 64, rowY, 3);
            } else {
                int labelX;
                int valueX = (labelX = 128 - (valueW + labelW + 4) >> 1) + valueW + 4;
                GameCanvas.bodyFont.setPalette(0);
                GameCanvas.bodyFont.drawString(GameCanvas.graphics, values[row], labelX, rowY, 6);
                GameCanvas.bodyFont.setPalette(0);
                GameCanvas.bodyFont.drawString(GameCanvas.graphics, labels[row], valueX, rowY, 6);
            }
            top = rowY + (lineH >> 1);
        }
        top += 2;
        return top;
    }

    /**
     * Each call drains pointsDrain from the pending bonus and clamps at 0, so the displayed score
     * counts down to the final score over successive frames.
     */
    private static int drainBonus() {
        if (bonusScore < pointsDrain) {
            bonusScore = 0;
        } else {
            bonusScore -= pointsDrain;
        }
        return bonusScore;
    }

    private static String formatTime(int ticks) {
        int seconds = ticks * 1000 / 10 / 1000;
        return new StringBuffer().append(GameCanvas.padNumber(seconds / 60, 2)).append(" : ").append(GameCanvas.padNumber(seconds % 60, 2)).toString();
    }

    /**
     * Aiming is only steered while the ball has not been launched (status below 2); in mode 4 the
     * player is kept behind z 21500.
     */
    private static void advanceTurn(boolean checkWin) {
        if (checkWin && BattleScreen.ball.status < 2) {
            if (BattleScreen.player.action == 6 && (BattleScreen.player.actionStep == 1 || BattleScreen.player.actionStep == 2)) {
                BattleScreen.player.aimAt(BattleScreen.aimDirection());
            } else if (BattleScreen.player.action == 4) {
                BattleScreen.player.nextAction = BattleScreen.player.queuedAction;
                BattleScreen.player.applyAction();
            } else {
                BattleScreen.player.move(BattleScreen.moveDirection(), false);
                if (mode == 4 && ((Projectile) BattleScreen.player).posZ >= 21500) {
                    BattleScreen.player.setZ(21500);
                }
            }
            if (((Projectile) BattleScreen.ball).worldZ != 0) {
                BattleScreen.player.followBall();
            }
        } else {
            BattleScreen.player.move(BattleScreen.moveDirection(), false);
        }
    }

    private static void projectPoint(int[] point, Projectile sp) {
        switch (sp.shape) {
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
                tmpVector[1] = sp.posY + (sp.height >> 1);
                tmpVector[2] = sp.posZ;
                break;
        }
        BattleScreen.worldToView(point, tmpVector[0], tmpVector[1], tmpVector[2]);
        BattleScreen.viewToScreen(point);
    }

    private static void setCursor(int x, int y) {
        menuTimer.play(menuFont, 8, -1);
        cursorX = x;
        cursorY = y;
    }

    /**
     * Loads the data for mode stage and level arg from the archive. The layout entry holds
     * per-level short offsets into the data entry, so level 2 starts at the short index stored at
     * bytes 4..5.
     */
    private static void loadStage(int stage, int arg) {
        int unusedA = arg;
        int kind = stage;
        clearTables();
        GameCanvas.openArchive("/s6", true);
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
                data = GameCanvas.readEntry(2, false, null);
                pos = GameCanvas.readShort(layout = GameCanvas.readEntry(3, false, null), arg << 1);
                goalScore = GameCanvas.readShort(data, pos++ << 1);
                shotLimit = GameCanvas.readShort(data, pos++ << 1);
                hitBonus = GameCanvas.readShort(data, pos++ << 1);
                // One short is skipped in the record and not read.
                pos++;
                distanceFactor = GameCanvas.readShort(data, pos++ << 1);
                fieldRadius = GameCanvas.readShort(data, pos++ << 1);
                int p2 = readShortArray(segmentWidths = new short[segmentCount = GameCanvas.readShort(data, pos++ << 1)], segmentCount, data, pos);
                startY = GameCanvas.readShort(data, p2++ << 1);
                startX = GameCanvas.readShort(data, p2++ << 1);
                pathTable = new short[pathCount = GameCanvas.readShort(data, p2++ << 1)][6];
                trapTable = new short[pathCount][6];
                // Each path row holds 12 shorts: the first 6 describe the target path, the next 6
                // the trap path.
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
                data = GameCanvas.readEntry(4, false, null);
                pos = GameCanvas.readShort(layout = GameCanvas.readEntry(5, false, null), arg << 1);
                targetTotal = GameCanvas.readShort(data, pos++ << 1);
                decayRate = GameCanvas.readShort(data, pos++ << 1);
                hitBonus = GameCanvas.readShort(data, pos++ << 1);
                hitBonusStep = GameCanvas.readShort(data, pos++ << 1);
                timeBonusBase = GameCanvas.readShort(data, pos++ << 1);
                timeBonusRate = GameCanvas.readShort(data, pos++ << 1);
                pos++;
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
                    data = GameCanvas.readEntry(6, false, null);
                    layout = GameCanvas.readEntry(7, false, null);
                } else {
                    nameA = 20;
                    nameB = 21;
                    messageBase = 58;
                    data = GameCanvas.readEntry(10, false, null);
                    layout = GameCanvas.readEntry(11, false, null);
                }
                pos = GameCanvas.readShort(layout, arg << 1);
                goalScore = GameCanvas.readShort(data, pos++ << 1);
                shotLimit = GameCanvas.readShort(data, pos++ << 1);
                comboBonus = GameCanvas.readShort(data, pos++ << 1);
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
                data = GameCanvas.readEntry(8, false, null);
                pos = GameCanvas.readShort(layout = GameCanvas.readEntry(9, false, null), arg << 1);
                pos++;
                int unusedC = 0;
                comboBonus = GameCanvas.readShort(data, pos++ << 1);
                pos++;
                int p2 = readShortArray(actorStart = new short[5], 5, data, pos);
                // Three shorts are each cut to their low byte and packed as 0xRRGGBB; bytes 255,
                // 128, 0 give 0xFF8000.
                bonusBase = ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 16 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 8 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255);
                bonusTime = ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 16 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255) << 8 | ((byte) GameCanvas.readShort(data, p2++ << 1) & 255);
                int p3 = readShortArray(playerStart = new short[6], 6, data, p2);
                short waveCount;
                waveTable = new short[waveCount = GameCanvas.readShort(data, p3++ << 1)][2];
                waveDefs = new short[waveCount][][];
                for (int w = 0; w < waveCount; w++) {
                    waveTable[w][0] = GameCanvas.readShort(data, p3++ << 1);
                    // Wave durations are stored in milliseconds and turned into 10 ms frames, so
                    // 30000 becomes 300; the same scaling is used for timings[0] in loadTimings.
                    waveTable[w][0] = (short) (waveTable[w][0] * 10 / 1000);
                    waveTable[w][1] = GameCanvas.readShort(data, p3++ << 1);
                    short defCount = GameCanvas.readShort(data, p3++ << 1);
                    waveDefs[w] = new short[defCount][5];
                    p3 = readShortTable(data, p3, waveDefs[w]);
                }
                break;
            }
        }
        // The tutorial text ids are only set for level 0; they are consecutive from messageBase,
        // with the count read from the name data.
        if (arg == 0) {
            byte[] nameData = GameCanvas.readEntry(nameA, false, null);
            byte[] nameLayout = GameCanvas.readEntry(nameB, false, null);
            k = 0;
            messageIds = new short[count = GameCanvas.readShort(nameData, GameCanvas.readShort(nameLayout, 0) << 1)];
            for (i = 0; i < count; i++) {
                messageIds[i] = (short) (messageBase + k++);
            }
        } else {
            messageIds = null;
        }
        GameCanvas.closeArchive();
        GameCanvas.collectGarbage();
        BattleScreen.resetStage();
        GameCanvas.clearWorld();
        BattleScreen.stageInitialized = false;
        BattleScreen.player = new RaceRider(GameCanvas.world, true, true, 0);
        if (!GameCanvas.keypadOnly) {
            BattleScreen.player.setControls(new byte[]{(byte) 3, (byte) 3, (byte) 3, (byte) 4, (byte) 3});
        } else {
            BattleScreen.player.setControls(GameCanvas.loadControls());
        }
        BattleScreen.player.mirrored = GameCanvas.audioMode == 0;
        BattleScreen.player.bodyAnim.mirrored = BattleScreen.player.mirrored;
        ((Projectile) BattleScreen.player).priority = 90;
        GameCanvas.addSprite(BattleScreen.sprites, BattleScreen.player);
        switch (stage) {
            case 0:
                BattleScreen.ball = createPlayer();
                GameCanvas.addSprite(BattleScreen.sprites, BattleScreen.ball);
                turnCount = 0;
                updateTarget();
                setActiveActor(spawnTarget(turnCount));
                releaseAuxActor();
                setAuxActor(obtainTarget(turnCount));
                hitCount = 0;
                totalDistance = 0;
                shotsLeft = shotLimit;
                phase = 0;
                BattleScreen.player.faceSide(BattleScreen.player.leftSide, 0);
                break;
            case 1:
                BattleScreen.ball = createPlayer();
                GameCanvas.addSprite(BattleScreen.sprites, BattleScreen.ball);
                activeActors = new Projectile[3];
                actorHits = new int[3];
                // These starting spawns decrement remainingTargets, but it is overwritten with
                // targetTotal right after.
                for (i = 0; i < spawnTable.length; i++) {
                    int slot;
                    addActor(spawnEnemy(slot = GameCanvas.random(0, spawnTable.length - 1)), slot, -1);
                    remainingTargets--;
                }
                remainingTargets = targetTotal;
                clearedTargets = 0;
                BattleScreen.player.placeAt(new int[]{9085, 0, 30185}, null, null);
                break;
            case 2:
            case 4:
                currentCourse = 0;
                if (stage == 4) {
                    BattleScreen.player.placeAt(new int[]{9085, 0, 21500}, null, null);
                } else {
                    BattleScreen.player.placeAt(new int[]{9085, 0, 30185}, null, null);
                }
                BattleScreen.ball = createPlayer();
                GameCanvas.addSprite(BattleScreen.sprites, BattleScreen.ball);
                releaseFocus();
                shotsLeft = shotLimit;
                break;
            case 3:
                waveIndex = 0;
                warnings = 0;
                elapsedTicks = 0;
                playerActor = null;
                turnStart = -1;
                loadWave(waveIndex, true);
                break;
        }
        BattleScreen.syncCamera();
        nextStep = -1;
        totalScore = 0;
        comboCount = 0;
        lastPlaceTick = -1;
        missCount = 0;
        showHud = false;
        startTick = BattleScreen.frameCount;
    }

    private static Projectile createPlayer() {
        Projectile result;
        // The ball is reused only once it has lived past 72 frames; otherwise a new one is
        // created.
        if (BattleScreen.ball != null && BattleScreen.ball.type == 6 && BattleScreen.ball.lifetime > 72) {
            BattleScreen.ball.reset();
            BattleScreen.ball.anim = null;
            result = BattleScreen.ball;
        } else {
            result = new Projectile(GameCanvas.world, (byte) 6);
        }
        return result;
    }

    /**
     * Message modes 2 and 3 use a fixed 50 pixel box; other modes size it from the wrapped line
     * count plus 10 pixels.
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
            font.wrap(text, 118);
            messageColors[0] = SpriteSheet.lineCount * font.lineHeight() + 10;
        } else {
            messageColors[0] = 50;
        }
        messageColors[1] = 16752128;
        messageColors[2] = 16777215;
        SpriteSheet.lineCount = 0;
    }

    /**
     * Opens a pause or message state: remembers the state to return to, and for kind 2 pauses the
     * animations of the current mode. Every call leaves state at 2.
     */
    private static void setState(int kind, int frames) {
        transitionData[0] = BattleScreen.frameCount;
        transitionData[1] = state;
        transitionData[2] = frames;
        transitionData[3] = kind;
        messageText = null;
        messageHidden = true;
        if (BattleScreen.player != null) {
            if (2 != kind) {
                BattleScreen.player.setPose((byte) 7);
                BattleScreen.player.halt();
                BattleScreen.player.move(0, true);
                GameCanvas.refreshView();
            } else {
                switch (mode) {
                    case 0:
                        if (activeActor != null) {
                            activeActor.anim.paused = true;
                        }
                        if (auxActor != null) {
                            auxActor.anim.paused = true;
                        }
                        BattleScreen.sceneAnim.paused = true;
                        break;
                    case 1:
                        for (int i = 0; i < 3 && activeActors != null; i++) {
                            if (activeActors[i] != null) {
                                activeActors[i].anim.paused = true;
                            }
                        }
                        break;
                }
                if (BattleScreen.player != null) {
                    BattleScreen.player.bodyAnim.paused = true;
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
     * Returns to the saved state and moves all start ticks forward by the paused frames, so timers
     * and the wave clock do not count the pause.
     */
    private static void clearTarget() {
        int elapsed = BattleScreen.frameCount - transitionData[0];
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
                    activeActor.anim.paused = false;
                }
                if (auxActor != null) {
                    auxActor.anim.paused = false;
                }
                BattleScreen.sceneAnim.paused = false;
                break;
            case 1:
                for (int i = 0; i < 3 && activeActors != null; i++) {
                    if (activeActors[i] != null) {
                        activeActors[i].anim.paused = false;
                    }
                }
                break;
        }
        if (BattleScreen.player != null) {
            BattleScreen.player.bodyAnim.paused = false;
        }
        GameCanvas.refreshView();
    }

    private static Projectile obtainActor() {
        Projectile sp;
        if ((sp = (Projectile) GameCanvas.takeFromPool(2)) == null) {
            GameCanvas.addToPool(sp = new Projectile(GameCanvas.world, (byte) -1));
        }
        sp.reset();
        return sp;
    }

    /**
     * Kind 0 takes a sprite out of the scene, ball contacts and registries; kind 1 adds it to all
     * of them. Other kinds do nothing.
     */
    private static void attachActor(Projectile sp, int kind) {
        if (kind == 0) {
            GameCanvas.removeSprite(BattleScreen.sprites, sp);
            GameCanvas.removeSprite(BattleScreen.ball.contacts, sp);
            sp.release();
            GameCanvas.unregisterSprite(sp);
            GameCanvas.unregisterAnimation(sp.anim);
        } else if (kind == 1) {
            GameCanvas.addSprite(BattleScreen.sprites, sp);
            GameCanvas.addSprite(BattleScreen.ball.contacts, sp);
            GameCanvas.registerSprite(sp);
            GameCanvas.registerAnimation(sp.anim);
        }
    }

    private static boolean checkTrigger(boolean allowed) {
        boolean fired = false;
        Animation cur;
        int result = (cur = cursorTimer).update(null, 0, 0);
        // Launches happen only once timings[0] frames have passed since the last placement and the
        // cursor timer reports 5; on -1 the timer restarts.
        if (allowed && (lastPlaceTick == -1 || BattleScreen.frameCount - lastPlaceTick >= timings[0])) {
            if (result == 5) {
                fired = true;
                switch (mode) {
                    case 1:
                        BattleScreen.ball = createPlayer();
                        for (int i = 0; i < activeActors.length; i++) {
                            if (activeActors[i] != null) {
                                GameCanvas.addSprite(BattleScreen.ball.contacts, activeActors[i]);
                            }
                        }
                        checkAim(tmpVector, courseTable, true);
                        placePlayer(tmpVector, true);
                        break;
                    case 2:
                    case 4:
                        if (shotsLeft > 0) {
                            releaseFocus();
                            // Courses rotate in order and wrap back to 0.
                            if (currentCourse < courseTable2.length - 1) {
                                currentCourse++;
                            } else {
                                currentCourse = 0;
                            }
                            short w = courseTable2[currentCourse][2];
                            short h = courseTable2[currentCourse][3];
                            int x = courseTable2[currentCourse][0] + w / 2;
                            int y = courseTable2[currentCourse][1] + h / 2;
                            Projectile sp;
                            (sp = obtainActor()).type = 2;
                            sp.setX(x);
                            sp.setZ(y);
                            sp.setBounds(w, h, 2);
                            sp.priority = 40;
                            targetTimer.play(messageTarget, courseTable2[currentCourse][5], -1);
                            sp.hit = false;
                            Projectile sp1 = sp;
                            attachActor(sp, 1);
                            focusActor = sp1;
                            GameCanvas.addSprite((BattleScreen.ball = createPlayer()).contacts, focusActor);
                            checkAim(tmpVector, courseTable, true);
                            placePlayer(tmpVector, true);
                        }
                        shotsLeft--;
                        break;
                }
            } else if (result == -1) {
                cursorTimer.restart(0, false);
            }
        }
        return fired;
    }

    private static void placePlayer(int[] point, boolean flag) {
        BattleScreen.ball.setX(timings[3]);
        BattleScreen.ball.setY(timings[4]);
        BattleScreen.ball.setZ(timings[5]);
        int speed = GameCanvas.random(timings[1], timings[2]);
        BattleScreen.ball.computeLaunch(tmpStats, point, speed);
        BattleScreen.ball.worldX = tmpStats[0];
        BattleScreen.ball.worldY = tmpStats[1];
        ((Projectile) BattleScreen.ball).worldZ = tmpStats[2];
        BattleScreen.player.setAction(-1, 0);
        GameCanvas.world.attach(BattleScreen.player);
        BattleScreen.syncCamera();
        BattleScreen.ball.clearTrail();
        BattleScreen.ball.status = 0;
        ((Projectile) BattleScreen.ball).contactCount = 0;
        GameCanvas.addSprite(BattleScreen.sprites, BattleScreen.ball);
        lastPlaceTick = BattleScreen.frameCount;
    }

    private static Projectile spawnTarget(int index) {
        Animation tm;
        (tm = GameCanvas.obtainAnimation()).play(menuFont, 0, 0);
        Projectile sp;
        (sp = obtainActor()).type = 4;
        sp.anim = tm;
        sp.priority = 90;
        int i = index;
        // Bounds are four radii wide and two high around the dial.
        sp.setBounds(fieldRadius << 2, fieldRadius << 1, 32);
        sp.setPath(pathTable[i][0], pathTable[i][1], pathTable[i][2], pathTable[i][3], pathTable[i][4], pathTable[i][5] == 1);
        return sp;
    }

    private static void setActiveActor(Projectile sp) {
        attachActor(sp, 1);
        activeActor = sp;
        comboCount = 0;
    }

    private static void updateTarget() {
        if (activeActor == null) {
            return;
        }
        attachActor(activeActor, 0);
        activeActor = null;
    }

    private static Projectile obtainTarget(int index) {
        // A trap row with a negative fifth value means there is no trap for this turn.
        if (mode == 0 && trapTable[index][4] < 0) {
            return null;
        }
        Animation tm;
        (tm = GameCanvas.obtainAnimation()).play(menuFont, 3, 0);
        Projectile sp;
        (sp = obtainActor()).setBounds(startX, startY, 16);
        sp.type = 5;
        sp.anim = tm;
        sp.priority = 90;
        int i = index;
        sp.setPath(trapTable[i][0], trapTable[index][1], trapTable[i][2], trapTable[index][3], trapTable[i][4], trapTable[index][5] == 1);
        return sp;
    }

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

    private static void drawTargetDial() {
        // Rings of the dial are 29 pixels in radius, each step 29/segmentCount smaller; the hit
        // point is scaled to the same 29 pixel radius around 64, 80.
        int step = 29 / segmentCount;
        int dx = hitPoint[0] - activeActor.posX;
        int dy = -(hitPoint[1] - fieldRadius);
        int px = dx * 29 / fieldRadius + 64;
        int py = dy * 29 / fieldRadius + 80;
        for (int i = 0; i < segmentCount; i++) {
            if (i % 2 == 0) {
                GameCanvas.graphics.setColor(16711680);
            } else {
                GameCanvas.graphics.setColor(16777215);
            }
            GameCanvas.graphics.fillArc(64 + i * step - 29, 80 + i * step - 29, 2 * (29 - i * step), 2 * (29 - i * step), 0, 360);
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillArc(px - 4, py - 4, 8, 8, 0, 360);
        String label = "";
        switch (segmentCount - lastSegment) {
            case 1:
                label = GameCanvas.getString(3, 74);
                break;
            case 2:
                label = GameCanvas.getString(3, 75);
                break;
            case 3:
                label = GameCanvas.getString(3, 76);
                break;
            case 4:
                label = GameCanvas.getString(3, 77);
                break;
            case 5:
                label = GameCanvas.getString(3, 78);
                break;
        }
        if (segmentCount - lastSegment != 1) {
            GameCanvas.accentFont.drawString(GameCanvas.graphics, label, 64, 114, 17);
        } else {
            GameCanvas.labelFont.drawString(GameCanvas.graphics, label, 64, 114, 17);
        }
    }

    private static void removeActor(Projectile sp) {
        if (sp == null) {
            return;
        }
        attachActor(sp, 0);
        int slot = GameCanvas.indexOf(activeActors, sp, 0);
        activeActors[slot] = null;
        actorHits[slot] = 0;
    }

    /**
     * Picks a random free slot; if none is free slot stays -1 and the store throws, so callers
     * must first check for free slots.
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
            slot = tmpVector[GameCanvas.random(0, free - 1)];
        }
        attachActor(sp, 1);
        activeActors[slot] = sp;
        activeActors[slot].setX(targetPositions[slot]);
        activeActors[slot].setY(0);
        activeActors[slot].setZ(spawnTable[slotKind][0]);
        actorHits[slot] = 0;
    }

    private static Projectile spawnEnemy(int index) {
        Projectile sp;
        (sp = obtainActor()).setBounds(spawnX, spawnY, 32);
        sp.type = 3;
        sp.worldZ = spawnTable[index][1];
        Animation tm;
        (tm = GameCanvas.obtainAnimation()).play(menuFont, 6, -1);
        sp.anim = tm;
        sp.priority = 90;
        return sp;
    }

    private static void releaseFocus() {
        if (focusActor == null) {
            return;
        }
        attachActor(focusActor, 0);
        focusActor = null;
    }

    private static void loadWave(int index, boolean flag) {
        firstActive = 0;
        waveTime = waveTable[index][0];
        short count;
        actorList = new Projectile[count = waveTable[index][1]];
        int[] slots = GameCanvas.slotBuffer;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        lastSlot = -1;
        for (int i = 0; i < count; i++) {
            int[] used = slots;
            Projectile sp;
            (sp = obtainActor()).setBounds(actorStart[3], actorStart[2], actorStart[4]);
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
            sp.type = 11;
            sp.priority = 10;
            int idx = i;
            Projectile sp1 = sp;
            GameCanvas.addSprite(BattleScreen.sprites, sp1);
            GameCanvas.addSprite(BattleScreen.player.contacts, sp1);
            actorList[idx] = sp1;
            GameCanvas.registerSprite(sp1);
        }
        // Targets are ordered by the region index they drew, so actorList order (and the numbers
        // drawn over them) follows region order, not creation order.
        GameCanvas.sortByOrder(actorList, slots, 0, lastSlot);
        if (playerActor != null) {
            GameCanvas.unregisterSprite(playerActor);
            GameCanvas.removeSprite(BattleScreen.player.contacts, playerActor);
            playerActor.release();
            playerActor = null;
        }
        (playerActor = obtainActor()).type = 14;
        playerActor.posX = playerStart[0];
        ((Projectile) playerActor).posY = playerStart[1];
        ((Projectile) playerActor).posZ = playerStart[2];
        playerActor.setBounds(playerStart[4], playerStart[3], playerStart[5]);
        GameCanvas.addSprite(BattleScreen.sprites, playerActor);
        GameCanvas.addSprite(BattleScreen.player.contacts, playerActor);
        ((Projectile) playerActor).priority = 0;
        GameCanvas.registerSprite(playerActor);
        BattleScreen.syncCamera();
        if (flag) {
            BattleScreen.player.placeAt(new int[]{playerActor.posX, ((Projectile) playerActor).posY, ((Projectile) playerActor).posZ}, null, null);
            BattleScreen.player.stop();
            GameCanvas.refreshView();
        }
        waveDone = false;
        wrongTargetPending = false;
        // Restarting a wave during a turn adds the frames used so far to the total time.
        if (turnStart != -1) {
            elapsedTicks += BattleScreen.frameCount - turnStart;
            turnStart = -1;
        }
    }

    /**
     * Targets are removed in order, so firstActive moves past the given index.
     */
    private static void removeWaveTarget(int index) {
        if (actorList[index] == null) {
            return;
        }
        Projectile sp = actorList[index];
        GameCanvas.removeSprite(BattleScreen.sprites, sp);
        GameCanvas.removeSprite(BattleScreen.player.contacts, sp);
        sp.release();
        GameCanvas.unregisterSprite(sp);
        actorList[index] = null;
        firstActive = index + 1;
    }
}
