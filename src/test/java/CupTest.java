import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cup from the main menu: New, the confirm, a character pick and the draw give the
 * bracket (record 6); its first match is won, the player leaves through the pause menu, and
 * Continue brings the bracket back; the last two matches win the cup, which ends on the "more
 * games" screens and the main menu.
 */
public class CupTest {
    @Test
    public void cupThroughItsBracketWithContinue() throws Exception {
        Host.toMainMenu();

        Host.menuTo(6);
        Host.press(Host.FIRE);
        Host.waitForState(53, 5000);
        Host.press(Host.FIRE); // New
        Host.press(Host.FIRE); // confirm
        Host.waitForState(54, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE); // the second character
        Host.waitForState(57, 10000);
        int[] draw = (int[]) ((int[]) Host.field("cardIds")).clone();
        int seat = Host.intField("maxCol");
        assertEquals("the pick is in the draw", 1, draw[seat]);
        assertTrue(GameCanvas.hasRecord(6));

        Host.playMatch("#1981");
        assertEquals(1, Host.intField("currentRound"));

        // The next match starts; the pause menu's quit (113) goes back to the main menu.
        Host.startMatch();
        for (int i = 0; i < 10 && Host.state() != 42; i++) {
            Host.press(Host.LEFT_SOFT);
        }
        Host.waitForState(42, 2000);
        Host.menuTo(113);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        Host.waitForState(6, 30000);

        // Continue (the cursor starts on it) shows the bracket from record 6.
        Host.menuTo(6);
        Host.press(Host.FIRE);
        Host.waitForState(53, 5000);
        assertEquals(1, Host.intField("listTop"));
        Host.press(Host.FIRE);
        Host.waitForState(57, 5000);
        assertEquals(1, Host.intField("currentRound"));
        assertEquals(seat, Host.intField("maxCol"));
        assertEquals(draw[seat], ((int[]) Host.field("cardIds"))[seat]);

        Host.playMatch("#1981");
        Host.playMatch("#1981");
        assertEquals("the cup is won", 3, Host.intField("currentRound"));
        byte[][] bracket = (byte[][]) Host.field("gridFlags");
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
}
