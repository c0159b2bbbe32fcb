import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, options, info pages, about, help and the #1990 sequence, as a player reaches them. */
public class MenuPagesTest {
    @Test
    public void optionsInfoAboutHelpAndCheatFromTheMainMenu() {
        Host.start();
        Host.waitForState(2, 20000);
        Host.press(Host.LEFT_SOFT); // sound on
        Host.waitForState(3, 30000);
        // The title's first frame starts the music, which can take a while; a key pressed during
        // that frame is dropped with it, so FIRE is pressed until the title is left.
        for (int i = 0; i < 20 && Host.state() == 3; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(6, 5000);
        assertEquals("title music", 0, Host.intField("currentSoundSlot"));

        Host.press(Host.DOWN, 5); // row 5: options
        Host.press(Host.FIRE);
        Host.waitForState(8, 2000);
        assertEquals(2, Host.intField("listIndex"));
        Host.press(Host.LEFT); // sound off: stops the music, writes record 2
        assertEquals(1, GameCanvas.flagsArr[0]);
        assertEquals(-1, Host.intField("currentSoundSlot"));
        assertTrue(GameCanvas.hasRecord(2));
        Host.press(Host.RIGHT); // sound on again: plays sound 3
        assertEquals(0, GameCanvas.flagsArr[0]);
        assertEquals(3, Host.intField("currentSoundSlot"));
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT); // speed units
        assertEquals(1, GameCanvas.flagsArr[4]);

        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // info list, then its two pages
        assertEquals(4, Host.intField("listIndex"));
        Host.press(Host.FIRE);
        assertEquals(26, Host.intField("listIndex"));
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(27, Host.intField("listIndex"));
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Host.intField("listIndex"));

        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // about, paged with the left soft key
        Host.waitForState(9, 2000);
        Host.press(Host.LEFT_SOFT);
        assertEquals(1, Host.intField("scrollPos"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(8, 2000);
        Host.press(Host.RIGHT_SOFT); // saves and goes back
        Host.waitForState(6, 2000);

        Host.press(Host.UP); // row 4: help
        Host.press(Host.FIRE);
        Host.waitForState(10, 2000);
        assertEquals(12, Host.intField("listIndex"));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(14, Host.intField("listIndex"));
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6, 2000);

        assertTrue(!GameCanvas.hasRecord(15));
        Host.type("#1990");
        assertTrue(GameCanvas.hasRecord(15));
        assertEquals(Boolean.TRUE, Host.field("sinReverse"));
        assertEquals(1, Host.intField("listIndex"));
    }
}
