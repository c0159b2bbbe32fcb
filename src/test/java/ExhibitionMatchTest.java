import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Exhibition from the main menu: settings (records 2 and 13), two picks, the loader, the first
 * match offering the tutorial, a point played, the set won by #1981, the result screen, a rematch
 * lost by #1982 and back to the main menu.
 */
public class ExhibitionMatchTest {
    @Test
    public void settingsPicksMatchResultRematchAndBack() {
        Host.toMainMenu();

        Host.press(Host.FIRE); // row 5, exhibition
        Host.waitForState(51, 2000);
        Host.press(Host.FIRE);
        Host.waitForState(52, 2000);
        assertTrue(GameCanvas.hasRecord(2));
        assertTrue(GameCanvas.hasRecord(13));
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForState(40, 30000);
        assertTrue(Host.path(), Host.path().endsWith("51, 52, 11, 40]"));

        // The first exhibition match offers the tutorial: FIRE takes it, the right soft key then
        // leaves it for the match. A key pressed before the offer is up is dropped, so FIRE is
        // pressed until the first lesson starts.
        assertEquals(0, BattleScreen.lesson);
        for (int i = 0; i < 20 && BattleScreen.lesson != 1; i++) {
            Host.press(Host.FIRE);
            Host.sleep(250);
        }
        assertEquals("lesson 1", 1, BattleScreen.lesson);
        for (int i = 0; i < 20 && BattleScreen.lesson != -1; i++) {
            Host.press(Host.RIGHT_SOFT);
        }
        assertEquals(-1, BattleScreen.lesson);

        // Serve (FIRE, then a direction) until a point is scored.
        for (int i = 0; i < 40 && points() == 0; i++) {
            Host.press(Host.FIRE);
            Host.press(Host.RIGHT);
        }
        assertTrue("a point scored", points() > 0);
        assertTrue("the ball was served", BattleScreen.totalShots > 0);

        playToResult("#1981");
        assertEquals(1, BattleScreen.setsWon[0]);
        assertEquals(0, BattleScreen.setsWon[1]);

        Host.press(Host.LEFT_SOFT); // plays again
        assertTrue(!BattleScreen.matchOver && BattleScreen.setsWon[0] == 0);
        playToResult("#1982");
        assertEquals(1, BattleScreen.setsWon[1]);

        Host.press(Host.RIGHT_SOFT); // back to the main menu
        Host.waitForState(6, 30000);
    }

    /**
     * Enters a set key sequence while the player waits to serve (a new point clears the keys),
     * serves until the match is over and opens its result choice.
     */
    private static void playToResult(String cheat) {
        for (int i = 0; i < 100 && !(BattleScreen.state == 2 && BattleScreen.dialogText == null
                && BattleScreen.server == BattleScreen.player && BattleScreen.player.state == 1); i++) {
            if (BattleScreen.dialogText != null) {
                Host.press(Host.FIRE);
            }
            Host.sleep(100);
        }
        Host.type(cheat);
        for (int i = 0; i < 60 && !BattleScreen.matchOver; i++) {
            Host.press(Host.FIRE);
            Host.press(Host.UP);
        }
        assertTrue("match over", BattleScreen.matchOver);
        // FIRE skips the closing scene to the statistics, whose left soft key opens the result.
        for (int i = 0; i < 30 && BattleScreen.state != 8; i++) {
            Host.press(BattleScreen.state == 7 ? Host.LEFT_SOFT : Host.FIRE);
        }
        assertEquals(8, BattleScreen.state);
        assertEquals(40, Host.state());
    }

    private static int points() {
        return BattleScreen.gameScores[0] + BattleScreen.gameScores[1];
    }
}
