import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu of an exhibition match: sound row, info pages, quit-the-program confirm, resume,
 * hiding the program, and quit to the main menu with its confirm.
 */
public class PauseMenuTest {
    @Test
    public void pauseRowsHideAndQuitToMenu() throws Exception {
        Host.toMainMenu();
        Host.press(Host.FIRE);
        Host.waitForState(51, 2000);
        Host.press(Host.FIRE);
        Host.waitForState(52, 2000);
        Host.press(Host.FIRE, 2);
        Host.waitForState(40, 30000);
        for (int i = 0; i < 20 && BattleScreen.lesson != -1; i++) {
            Host.press(Host.RIGHT_SOFT); // no tutorial
        }
        // The pause menu opens once the opening message is gone.
        for (int i = 0; i < 20 && Host.state() != 42; i++) {
            Host.press(BattleScreen.dialogText != null || BattleScreen.state != 2 ? Host.FIRE : Host.LEFT_SOFT);
        }
        assertEquals(42, Host.state());
        assertEquals(20, Host.intField("listIndex"));
        assertArrayEquals(new int[] { 112, 114, 115, 113, 117 }, (int[]) Host.field("listItems"));

        Host.press(Host.DOWN); // sound
        Host.press(Host.RIGHT);
        assertEquals("sound on", 0, GameCanvas.flagsArr[0]);
        Host.sleep(1000); // the frame that starts the sound can be slow without an audio device
        Host.press(Host.RIGHT);
        assertEquals("sound off", 1, GameCanvas.flagsArr[0]);
        Host.press(Host.DOWN); // info pages
        Host.press(Host.FIRE);
        assertEquals(22, Host.intField("listIndex"));
        Host.press(Host.FIRE);
        assertEquals(26, Host.intField("listIndex"));
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(20, Host.intField("listIndex"));
        Host.press(Host.DOWN, 2); // quit the program: its confirm, then back
        Host.press(Host.FIRE);
        assertEquals(23, Host.intField("listIndex"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(20, Host.intField("listIndex"));

        Host.press(Host.DOWN); // wraps to resume
        Host.press(Host.FIRE);
        Host.waitForState(40, 2000);

        // Hidden: the loop stops and the pause menu is open on return.
        int frame = Host.intField("tickCount");
        GloftWT09.gameUtil.hideNotify();
        assertEquals(42, Host.state());
        Host.sleep(1000);
        assertEquals(frame, Host.intField("tickCount"));
        GloftWT09.gameUtil.showNotify();
        Host.sleep(500);
        assertEquals(42, Host.state());
        assertEquals(20, Host.intField("listIndex"));

        Host.press(Host.DOWN, 3); // quit to the main menu, confirmed
        Host.press(Host.FIRE);
        assertEquals(21, Host.intField("listIndex"));
        Host.press(Host.LEFT_SOFT);
        Host.waitForState(6, 30000);
        assertEquals(1, Host.intField("listIndex"));
    }
}
