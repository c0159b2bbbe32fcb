/*
 * Test helper: starts the MIDlet under MicroEmulator without a window (record store in memory) and
 * plays keys into its canvas as a player would, one key per frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final long FRAME = 100;
    /** Every state the canvas has shown, in order, as a watcher thread saw them. */
    static final Vector seen = new Vector();

    private Host() {
    }

    /** Starts the program once in this JVM and waits for its canvas to run. */
    static void start() {
        start("memory");
    }

    /** As start(), with the record store "memory" or "file" (MicroEmulator's, under user.home). */
    static void start(String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", rms, "--resizableDevice", "240", "320", "--appclassloader", "system", "GloftWT09" });
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GloftWT09.gameUtil != null && GameCanvas.running;
            }
        }, 10000);
        Thread watcher = new Thread() {
            public void run() {
                int last = -99;
                while (true) {
                    int state = state();
                    if (state != last) {
                        seen.addElement(new Integer(state));
                        last = state;
                    }
                    Host.sleep(10);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Starts the program, turns sound off at the prompt and leaves the title for the main menu. */
    static void toMainMenu() {
        start();
        waitForState(2, 20000);
        press(RIGHT_SOFT);
        waitForState(3, 30000);
        press(FIRE);
        waitForState(6, 5000);
    }

    /** The states seen so far, e.g. "[0, 2, 62, 3]". */
    static String path() {
        return seen.toString();
    }

    static int state() {
        return GameCanvas.currentState();
    }

    /** Presses and releases one key, then lets a few frames pass. */
    static void press(int keyCode) {
        GameCanvas canvas = GloftWT09.gameUtil;
        canvas.keyPressed(keyCode);
        sleep(2 * FRAME);
        canvas.keyReleased(keyCode);
        sleep(2 * FRAME);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Presses a digit, '*' or '#' key by its character. */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static void waitForState(final int state, long millis) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return !seen.isEmpty() && ((Integer) seen.lastElement()).intValue() == state;
            }
        }, millis);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + (GloftWT09.gameUtil == null ? -1 : state()) + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a class, read by reflection. */
    static Object field(Class owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of GameCanvas. */
    static Object field(String name) {
        return field(GameCanvas.class, name);
    }

    static int intField(String name) {
        return ((Integer) field(name)).intValue();
    }

    /** Moves the cursor of the menu on screen down to the item with this id. */
    static void menuTo(int id) {
        for (int i = 0; i < 12 && ((int[]) field("listItems"))[intField("listTop")] != id; i++) {
            press(DOWN);
        }
        assertEquals(id, ((int[]) field("listItems"))[intField("listTop")]);
    }

    /** From the main menu: a new career named with the keys 2, 3, 4 in the look offered, to its calendar. */
    static void newCareer() {
        menuTo(7);
        press(FIRE);
        waitForState(20, 5000);
        press(FIRE); // New
        waitForState(21, 5000);
        press(FIRE); // start typing
        type("234");
        sleep(1000);
        press(LEFT_SOFT);
        waitForState(22, 5000);
        for (int i = 0; i < 10 && state() == 22; i++) {
            press(FIRE); // the look as it is, then the confirm
        }
        waitForState(23, 30000);
    }

    /** The calendar entry under the cursor. */
    static int calendarCode() {
        return ((byte[][]) field("actionTable"))[intField("highlightRow")][intField("highlightCol")];
    }

    /** FIRE in the bracket until the match runs, then past the tutorial offer to the first serve. */
    static void startMatch() {
        for (int i = 0; i < 30 && state() == 57; i++) {
            press(FIRE);
        }
        waitForState(40, 30000);
        for (int i = 0; i < 10 && BattleScreen.lesson == 0; i++) {
            press(RIGHT_SOFT); // no tutorial
        }
        waitFor("the serve", new Condition() {
            public boolean holds() {
                return BattleScreen.state == 2;
            }
        }, 20000);
    }

    /** Plays the next bracket match with a set key sequence and comes back to the bracket. */
    static void playMatch(String cheat) {
        startMatch();
        type(cheat);
        for (int i = 0; i < 60 && !BattleScreen.matchOver; i++) {
            press(FIRE);
            press(UP);
        }
        assertTrue("match over", BattleScreen.matchOver);
        for (int i = 0; i < 40 && state() == 40; i++) {
            press(BattleScreen.state == 7 ? LEFT_SOFT : FIRE);
        }
        waitForState(57, 30000);
    }
}
