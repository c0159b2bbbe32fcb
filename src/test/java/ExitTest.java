import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Exit row: the confirm screen goes back on the right soft key and ends the program on the left.
 * The menu keys go through the emulator's event queue, as a window's keys do.
 */
public class ExitTest {
    @Test
    public void exitConfirmBackThenQuit() throws Exception {
        Host.toMainMenu();

        MIDlet midlet = GloftWT09.instance;
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        press(display, Host.UP); // wraps to the last row, exit
        press(display, Host.FIRE);
        assertEquals(50, field(GameCanvas.class, "listIndex").getInt(null));
        press(display, Host.RIGHT_SOFT);
        assertEquals(1, field(GameCanvas.class, "listIndex").getInt(null));
        press(display, Host.FIRE);
        assertEquals(50, field(GameCanvas.class, "listIndex").getInt(null));

        Thread loop = (Thread) field(GameCanvas.class, "gameThread").get(null);
        press(display, Host.LEFT_SOFT);
        loop.join(2000);
        assertFalse("the game loop has stopped", loop.isAlive());
        assertFalse(GameCanvas.running);
        assertTrue("the MIDlet is destroyed", field(MIDlet.class, "destroyed").getBoolean(midlet));
        assertNull("destroyApp ran to its end", GloftWT09.gameUtil);
    }

    private static void press(DisplayAccess display, int keyCode) {
        display.keyPressed(keyCode);
        Host.sleep(200);
        display.keyReleased(keyCode);
        Host.sleep(200);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
