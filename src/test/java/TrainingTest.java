import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training from the career calendar: a new career's week w offers the training codes
 * 23..23+w, and code 23+w starts mini-game mode w. Five weeks play the five modes in turn, each
 * level 0 through its tutorial to a won result as a player plays it (serving at the dial,
 * returning the machine's balls at the walking or ground targets, walking onto the footwork
 * markers), and each win unlocks that mode's next level and keeps its best.
 */
public class TrainingTest {
    private static int held;

    @Test
    public void eachTrainingFromTheCalendarToItsResult() throws Exception {
        Host.toMainMenu();
        Host.newCareer();

        for (int mode = 0; mode < 5; mode++) {
            // The calendar cursor moves to this week's newest training and FIRE starts it.
            for (int i = 0; i < 8 && Host.calendarCode() != 23 + mode; i++) {
                Host.press(Host.RIGHT);
            }
            assertEquals(23 + mode, Host.calendarCode());
            Host.press(Host.FIRE);
            Host.waitForState(44, 30000);
            assertEquals(mode, GameScreen.mode);

            // Level 0: the tutorial prompt (FIRE shows it), its messages, then the level banner.
            Host.waitFor("the tutorial prompt", new Host.Condition() {
                public boolean holds() {
                    return GameScreen.state == 2;
                }
            }, 5000);
            for (int i = 0; i < 20 && !(GameScreen.state == 0 && ready(mode)); i++) {
                Host.press(Host.FIRE);
                Host.sleep(300);
            }

            long end = System.currentTimeMillis() + 150000;
            while (GameScreen.state != 3 && System.currentTimeMillis() < end) {
                if (GameScreen.state == 0) {
                    play(mode);
                }
                Host.sleep(20);
            }
            hold(0);
            assertEquals("result screen of mode " + mode, 3, GameScreen.state);
            assertEquals("mode " + mode + " won", 0, screenInt("nextStep"));
            Host.sleep(1000);
            Host.press(Host.FIRE);
            Host.waitForState(26, 10000);
            assertEquals("mode " + mode + " level 1 unlocked", 1, GameScreen.levelProgress[mode]);
            int score = screenInt("displayScore");
            assertTrue("best " + GameScreen.levelBest[0] + " keeps " + score, score > 0 && GameScreen.levelBest[0] >= score);
            for (int i = 0; i < 60 && Host.state() == 26; i++) {
                Host.press(Host.FIRE);
            }
            Host.waitForState(23, 30000);
        }
        assertTrue(Host.path(), Host.path().indexOf("23, 11, 44, 26") > 0);
    }

    private static boolean ready(int mode) {
        RaceRider player = BattleScreen.player;
        if (mode == 0) {
            return player != null && player.state == 1;
        }
        return mode != 3 || screenInt("turnStart") != -1;
    }

    private static boolean swung;
    private static Projectile lastBall;

    /** One look at the court and the keys a player would press or hold now. */
    private static void play(int mode) {
        RaceRider player = BattleScreen.player;
        Projectile ball = BattleScreen.ball;
        if (mode == 0) {
            // Serve: FIRE tosses, FIRE strikes.
            if (player.state == 1) {
                Host.press(Host.FIRE);
                Host.press(Host.FIRE);
            }
        } else if (mode == 3) {
            // Footwork: walk onto the lowest marker still standing, then back to the start pad.
            if (screenInt("turnStart") == -1) {
                Host.press(Host.FIRE);
                return;
            }
            Projectile[] markers = (Projectile[]) screenField("actorList");
            int next = screenInt("firstActive");
            boolean done = ((Boolean) screenField("waveDone")).booleanValue() || next >= markers.length || markers[next] == null;
            Projectile goal = done ? (Projectile) screenField("playerActor") : markers[next];
            hold(direction(goal.posX - player.posX, goal.posZ - player.posZ));
        } else if (ball != null) {
            // Machine balls: run across to where the ball will cross the baseline, swing when it
            // is close, holding the aim toward the target (or the nearest walking target).
            if (ball != lastBall) {
                lastBall = ball;
                swung = false;
                hold(0);
            }
            if (!swung && ball.velocityZ > 0) {
                int x = ball.posX + (int) ((long) ball.velocityX * (player.posZ - ball.posZ) / ball.velocityZ);
                hold(direction(x - player.posX, 0));
                if (Math.abs(ball.posZ - player.posZ) < 3000) {
                    hold(aim(mode));
                    Host.press(Host.FIRE);
                    swung = true;
                }
            }
        }
    }

    private static int aim(int mode) {
        int x = 9085;
        if (mode == 1) {
            Projectile[] walkers = (Projectile[]) screenField("activeActors");
            int nearest = -1;
            for (int i = 0; i < walkers.length; i++) {
                if (walkers[i] != null && walkers[i].posZ > nearest) {
                    nearest = walkers[i].posZ;
                    x = walkers[i].posX;
                }
            }
        } else {
            x = ((Projectile) screenField("focusActor")).posX;
        }
        return x < 8000 ? '4' : x > 10000 ? '6' : '5';
    }

    /** The keypad digit for a move by dx, dz (2 is up the screen, toward smaller z). */
    private static int direction(int dx, int dz) {
        int column = dx < -250 ? 0 : dx > 250 ? 2 : 1;
        int row = dz < -250 ? 0 : dz > 250 ? 2 : 1;
        return row == 1 && column == 1 ? 0 : '1' + row * 3 + column;
    }

    /** Holds one key down (0: none), as a thumb resting on the keypad. */
    private static void hold(int key) {
        if (key != held) {
            if (held != 0) {
                GloftWT09.gameUtil.keyReleased(held);
            }
            held = key;
            if (key != 0) {
                GloftWT09.gameUtil.keyPressed(key);
            }
        }
    }

    private static Object screenField(String name) {
        return Host.field(GameScreen.class, name);
    }

    private static int screenInt(String name) {
        return ((Number) screenField(name)).intValue();
    }
}
