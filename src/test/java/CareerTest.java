import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Career from the main menu: a new player (name, look, confirm) reaches the calendar;
 * a training event runs and the progress screen brings the calendar on; #1234 moves a week on to a
 * tournament, whose bracket is left after one match and found again by Continue (records 3, 4);
 * winning it counts ranking points; the right soft key saves and quits, and Continue resumes.
 */
public class CareerTest {
    @Test
    public void newCareerTrainingTournamentSaveAndContinue() throws Exception {
        Host.toMainMenu();

        Host.newCareer();
        assertEquals("ADG", Host.field("playerName"));
        assertTrue(GameCanvas.hasRecord(3));

        // A training event: the mini-game, then the progress screen, then the next week.
        for (int i = 0; i < 5 && Host.calendarCode() != 23; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        Host.waitForState(44, 30000);
        for (int i = 0; i < 300 && Host.state() == 44; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(26, 5000);
        leaveProgressScreen();
        assertEquals(1, Host.intField("highlightRow"));
        assertTrue(Host.path(), Host.path().indexOf("23, 11, 44, 26") > 0);

        // #1234 moves the calendar a week on, to the first tournament.
        Host.type("#1234");
        assertEquals(2, Host.intField("highlightRow"));
        assertEquals(4, Host.calendarCode());
        Host.press(Host.FIRE);
        Host.waitForState(57, 10000);
        assertEquals(4, Host.intField("currentRecord"));
        assertTrue(GameCanvas.hasRecord(4));
        Host.playMatch("#1981");
        assertEquals(1, Host.intField("currentRound"));

        // Leave in the next match through the pause menu; Continue goes back to the bracket.
        Host.startMatch();
        for (int i = 0; i < 10 && Host.state() != 42; i++) {
            Host.press(Host.LEFT_SOFT);
        }
        Host.waitForState(42, 2000);
        Host.menuTo(113);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        Host.waitForState(6, 30000);
        Host.menuTo(7);
        Host.press(Host.FIRE);
        Host.waitForState(20, 5000);
        assertEquals(1, Host.intField("listTop")); // Continue
        Host.press(Host.FIRE);
        Host.waitForState(57, 10000);
        assertEquals(1, Host.intField("currentRound"));

        Host.playMatch("#1981");
        Host.playMatch("#1981");
        int rating = Host.intField("counterC");
        for (int i = 0; i < 20 && Host.state() == 57; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(61, 5000); // the unlock notice
        Host.press(Host.FIRE);
        Host.waitForState(26, 5000);
        leaveProgressScreen();
        assertTrue("ranking points", Host.intField("counterC") > rating);
        assertEquals(3, Host.intField("highlightRow"));
        assertEquals("tournaments won", 1, ((byte[]) Host.field("countA"))[0]);
        assertFalse(GameCanvas.hasRecord(4));

        // Save and quit, then Continue to the calendar.
        for (int i = 0; i < 5 && Host.intField("listIndex") != 32; i++) {
            Host.press(Host.RIGHT_SOFT);
        }
        Host.press(Host.FIRE);
        Host.waitForState(6, 30000);
        Host.menuTo(7);
        Host.press(Host.FIRE);
        Host.waitForState(20, 5000);
        Host.press(Host.FIRE);
        Host.waitForState(23, 30000);
        assertEquals("ADG", Host.field("playerName"));
        assertEquals(3, Host.intField("highlightRow"));
        assertTrue(Host.path(), Host.path().matches(".*, 6, 20, (99, )?11, 23\\]"));
    }

    /** FIRE on the progress screen once it has settled, back to the calendar. */
    private static void leaveProgressScreen() {
        for (int i = 0; i < 60 && Host.state() == 26; i++) {
            Host.press(Host.FIRE);
        }
        Host.waitForState(23, 30000);
    }
}
