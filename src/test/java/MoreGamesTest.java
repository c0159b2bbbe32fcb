import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "more games" row opens the stand-in overlay, which closes back to a working main menu. */
public class MoreGamesTest {
    @Test
    public void moreGamesOpensAndClosesBackToTheMenu() {
        Host.toMainMenu();

        Host.press(Host.DOWN, 3); // row 292
        Host.press(Host.FIRE);
        Host.waitForState(58, 2000);
        assertTrue(GameCanvas.hasRecord(15));
        Host.press(Host.FIRE); // closes the overlay; the fonts and sheets load again
        Host.waitForState(6, 20000);
        assertTrue(Host.path(), Host.path().endsWith("58, 11, 5, 6]"));

        // Options and its info list draw with the reloaded sheets.
        Host.press(Host.DOWN, 5);
        Host.press(Host.FIRE);
        Host.waitForState(8, 2000);
        Host.press(Host.DOWN, 2);
        Host.press(Host.FIRE);
        assertEquals(4, Host.intField("listIndex"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Host.intField("listIndex"));
    }
}
