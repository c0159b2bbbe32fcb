import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Cup from the main menu (issue 11): New, the confirm, a character pick and the draw give the
 * bracket (record 6); its first match is won, the player leaves through the pause menu, and
 * Continue brings the bracket back; the last two matches win the cup, which ends on the "more
 * games" screens and the main menu.
 */
public class CupTest {
    @Test
    public void cupThroughItsBracketWithContinue() throws Exception {
        Host.start();
        Host.waitForState(2, 20000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(3, 30000);
        Host.press(Host.FIRE);
        Host.waitForState(6, 5000);

        menuTo(6);
        Host.press(Host.FIRE);
        Host.waitForState(53, 5000);
        Host.press(Host.FIRE); // New
        Host.press(Host.FIRE); // confirm
        Host.waitForState(54, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE); // the second character
        Host.waitForState(57, 10000);
        int[] draw = (int[]) ((int[]) field("cardIds")).clone();
        int seat = ((Integer) field("maxCol")).intValue();
        assertEquals("the pick is in the draw", 1, draw[seat]);
        assertTrue(GameCanvas.hasRecord(6));

        playMatch("#1981");
        assertEquals(1, ((Integer) field("currentRound")).intValue());

        // The next match starts; the pause menu's quit (113) goes back to the main menu.
        startMatch();
        for (int i = 0; i < 10 && Host.state() != 42; i++) {
            Host.press(Host.LEFT_SOFT);
        }
        Host.waitForState(42, 2000);
        menuTo(113);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        Host.waitForState(6, 30000);

        // Continue (the cursor starts on it) shows the bracket from record 6.
        menuTo(6);
        Host.press(Host.FIRE);
        Host.waitForState(53, 5000);
        assertEquals(1, ((Integer) field("listTop")).intValue());
        Host.press(Host.FIRE);
        Host.waitForState(57, 5000);
        assertEquals(1, ((Integer) field("currentRound")).intValue());
        assertEquals(seat, ((Integer) field("maxCol")).intValue());
        assertEquals(draw[seat], ((int[]) field("cardIds"))[seat]);

        playMatch("#1981");
        playMatch("#1981");
        assertEquals("the cup is won", 3, ((Integer) field("currentRound")).intValue());
        byte[][] bracket = (byte[][]) field("gridFlags");
        assertTrue("the final is marked", bracket[2][0] + bracket[2][1] > 0);
        for (int i = 0; i < 20 && Host.state() == 57; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(59, 5000); // the "more games" text, then the overlay
        Host.press(Host.FIRE);
        Host.waitForState(58, 5000);
        Host.press(Host.FIRE);
        Host.waitForState(6, 30000);
        assertFalse("the finished cup is cleared", GameCanvas.hasRecord(6));
    }

    /** FIRE in the bracket until the match runs, then past the tutorial offer to the first serve. */
    private static void startMatch() {
        for (int i = 0; i < 30 && Host.state() == 57; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(40, 30000);
        for (int i = 0; i < 10 && BattleScreen.lesson == 0; i++) {
            Host.press(Host.RIGHT_SOFT); // no tutorial
        }
        Host.waitFor("the serve", new Host.Condition() {
            public boolean holds() {
                return BattleScreen.state == 2;
            }
        }, 20000);
    }

    /** Plays the next bracket match with a set key sequence and comes back to the bracket. */
    private static void playMatch(String cheat) {
        startMatch();
        Host.type(cheat);
        for (int i = 0; i < 60 && !BattleScreen.matchOver; i++) {
            Host.press(Host.FIRE);
            Host.press(Host.UP);
        }
        assertTrue("match over", BattleScreen.matchOver);
        for (int i = 0; i < 40 && Host.state() == 40; i++) {
            Host.press(BattleScreen.state == 7 ? Host.LEFT_SOFT : Host.FIRE);
        }
        Host.waitForState(57, 30000);
    }

    /** Moves the cursor of the menu on screen down to the item with this id. */
    private static void menuTo(int id) throws Exception {
        for (int i = 0; i < 12 && ((int[]) field("listItems"))[((Integer) field("listTop")).intValue()] != id; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(id, ((int[]) field("listItems"))[((Integer) field("listTop")).intValue()]);
    }

    private static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
