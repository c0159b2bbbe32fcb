import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extras: a won match shows in the achievements and statistics lists, from record 14. */
public class ExtrasTest {
    @Test
    public void wonMatchShowsInAchievementsAndStatistics() {
        Host.toMainMenu();
        assertEquals(0, Effects.getSetting(0));
        assertEquals(0, Effects.score);

        // Exhibition: settings, two picks, then the first match starts with the tutorial, which
        // the right soft key skips.
        Host.press(Host.FIRE);
        Host.waitForState(51, 2000);
        Host.press(Host.FIRE);
        Host.waitForState(52, 2000);
        Host.press(Host.FIRE, 2);
        Host.waitForState(40, 30000);
        for (int i = 0; i < 20 && BattleScreen.lesson != -1; i++) {
            Host.press(Host.RIGHT_SOFT);
        }
        assertEquals(-1, BattleScreen.lesson);
        // #1981 wins the set, and so the match, when the next point ends: serve until it does.
        Host.type("#1981");
        for (int i = 0; i < 60 && !BattleScreen.matchOver; i++) {
            Host.press(Host.FIRE);
            Host.press(Host.UP);
        }
        assertTrue("match over", BattleScreen.matchOver);
        // FIRE skips the celebration, the left soft key opens the result choice, the right soft
        // key goes back to the main menu, whose loader loads Effects again from record 14.
        for (int i = 0; i < 20 && BattleScreen.state != 8; i++) {
            Host.press(i % 2 == 0 ? Host.FIRE : Host.LEFT_SOFT);
        }
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6, 30000);
        assertTrue(GameCanvas.hasRecord(14));
        assertEquals("matches won", 1, Effects.getSetting(0));
        assertTrue("match time", Effects.getSetting(13) > 0);
        assertTrue("fastest serve", Effects.getSetting(4) > 0);
        int unlocked = 0;
        for (int i = 0; i < Effects.getEntryCount(); i++) {
            unlocked += Effects.isFlagged(i) ? 1 : 0;
        }
        assertTrue("points " + Effects.score, Effects.score > 0 && unlocked > 0);

        // Extras (main-menu row 14): achievements, back, statistics.
        while (Host.intField("listTop") < 6) {
            Host.press(Host.DOWN);
        }
        assertEquals(14, ((int[]) Host.field("listItems"))[6]);
        Host.press(Host.FIRE);
        assertEquals(62, Host.intField("listIndex"));
        Host.press(Host.FIRE);
        assertEquals(63, Host.intField("listIndex"));
        Host.press(Host.DOWN, 5); // the four-row window scrolls
        assertEquals(2, Host.intField("fileScrollOffset"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(62, Host.intField("listIndex"));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(64, Host.intField("listIndex"));
        Host.press(Host.DOWN, 14);
        assertEquals(9, Host.intField("fileScrollOffset"));
        assertEquals(6, Host.state());
    }
}
