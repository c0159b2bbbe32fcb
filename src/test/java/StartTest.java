import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The program starts and a player reaches the main menu. */
public class StartTest {
    @Test
    public void splashSoundPromptLoadingTitleAndMenu() {
        Host.start();
        Host.waitForState(2, 20000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(3, 30000);
        Host.press(Host.FIRE);
        Host.waitForState(6, 5000);
        assertEquals("[0, 2, 62, 3, 5, 6]", Host.path());
    }
}
