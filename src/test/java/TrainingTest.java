import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training from the career calendar (issue 13): a new career's first day offers the serve
 * mini-game (calendar code 23, mode 0); its level 0 shows the tutorial, the player serves at the
 * dial until the shots run out, the result goes back to the career, and the best score and the
 * unlocked level are kept.
 */
public class TrainingTest {
    @Test
    public void serveTrainingFromTheCalendarToItsResult() throws Exception {
        Host.toMainMenu();

        // Career (row 2) -> New -> name entry: FIRE starts typing, three letters, left soft.
        Host.press(Host.DOWN, 2);
        Host.press(Host.FIRE);
        Host.waitForState(20, 5000);
        Host.press(Host.FIRE);
        Host.waitForState(21, 5000);
        Host.press(Host.FIRE);
        Host.type("234");
        Host.sleep(1000);
        Host.press(Host.LEFT_SOFT);
        Host.waitForState(22, 5000);
        for (int i = 0; i < 10 && Host.state() == 22; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(23, 30000);

        // The calendar cursor moves to the training event and FIRE starts it.
        for (int i = 0; i < 5 && Host.calendarCode() != 23; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals(23, Host.calendarCode());
        Host.press(Host.FIRE);
        Host.waitForState(44, 30000);
        assertEquals(0, GameScreen.mode);

        // Level 0: the tutorial prompt (FIRE shows it), its messages, then the level banner.
        Host.waitFor("the tutorial prompt", new Host.Condition() {
            public boolean holds() {
                return GameScreen.state == 2;
            }
        }, 5000);
        for (int i = 0; i < 10 && !(GameScreen.state == 0 && serveReady()); i++) {
            Host.press(Host.FIRE);
            Host.sleep(500);
        }

        // Serve (FIRE tosses, FIRE strikes) whenever the player is ready, until the result.
        long end = System.currentTimeMillis() + 90000;
        while (GameScreen.state != 3 && System.currentTimeMillis() < end) {
            if (GameScreen.state == 0 && serveReady()) {
                Host.press(Host.FIRE);
                Host.press(Host.FIRE);
            }
            Host.sleep(100);
        }
        assertEquals("result screen", 3, GameScreen.state);
        Host.sleep(1000);
        Host.press(Host.FIRE);
        Host.waitForState(26, 10000);
        assertTrue("best score kept " + GameScreen.levelBest[0], GameScreen.levelBest[0] > 0);
        assertEquals("next level unlocked", 1, GameScreen.levelProgress[0]);
        assertTrue(Host.path(), Host.path().indexOf("23, 11, 44, 26") > 0);
    }

    private static boolean serveReady() {
        RaceRider player = BattleScreen.player;
        return player != null && player.state == 1;
    }
}
