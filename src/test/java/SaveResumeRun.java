import java.lang.reflect.Array;

/**
 * One start of the program for SaveResumeTest, in a JVM of its own, with MicroEmulator's file
 * record store under user.home. "first" changes an option and the exhibition settings, creates a career and saves
 * it, wins a cup's first match and quits the program in the next; "second" opens each of them
 * again. Each prints the values a player sees as name=value lines.
 */
public class SaveResumeRun {
    public static void main(String[] args) {
        try {
            play("first".equals(args[0]));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.out.flush();
            System.exit(1);
        }
        System.out.println("path=" + Host.path());
        System.out.flush();
        System.exit(0);
    }

    private static void play(boolean first) throws Exception {
        Host.start("file");
        Host.waitForState(2, 20000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(3, 30000);
        Host.press(Host.FIRE);
        Host.waitForState(6, 5000);
        show("boot", "poolCount");
        System.out.println("boot.matchesWon=" + Effects.getSetting(0));

        Host.menuTo(11); // options
        Host.press(Host.FIRE);
        Host.waitForState(8, 5000);
        if (first) {
            Host.press(Host.DOWN);
            Host.press(Host.RIGHT); // speed units, written to record 2
        }
        show("options", "flagsArr");
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6, 5000);

        Host.menuTo(5); // exhibition settings
        Host.press(Host.FIRE);
        Host.waitForState(51, 5000);
        if (first) {
            Host.press(Host.RIGHT);
            Host.press(Host.FIRE); // saves records 2 and 13
            Host.waitForState(52, 5000);
            Host.press(Host.RIGHT_SOFT);
            Host.waitForState(51, 5000);
        }
        show("exhibition", "choiceArr");
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6, 5000);

        Host.menuTo(7); // career
        Host.press(Host.FIRE);
        Host.waitForState(20, 5000);
        if (first) {
            Host.press(Host.FIRE);
            Host.waitForState(21, 5000);
            Host.press(Host.FIRE);
            Host.type("234");
            Host.sleep(1000);
            Host.press(Host.LEFT_SOFT);
            Host.waitForState(22, 5000);
            Host.press(Host.DOWN, 2);
            Host.press(Host.RIGHT); // a colour
            for (int i = 0; i < 10 && Host.state() == 22; i++) {
                Host.press(Host.FIRE);
            }
        } else {
            Host.press(Host.FIRE); // Continue
        }
        Host.waitForState(23, 30000);
        show("career", "playerName", "highlightRow", "highlightCol", "counterC", "currentStats", "levelIndex");
        for (int i = 0; i < 5 && Host.intField("listIndex") != 32; i++) {
            Host.press(Host.RIGHT_SOFT);
        }
        Host.press(Host.FIRE); // save and quit
        Host.waitForState(6, 30000);

        Host.menuTo(6); // cup
        Host.press(Host.FIRE);
        Host.waitForState(53, 5000);
        Host.press(Host.FIRE);
        if (first) {
            Host.press(Host.FIRE);
            Host.waitForState(54, 5000);
            Host.press(Host.RIGHT);
            Host.press(Host.FIRE);
            Host.waitForState(57, 10000);
            Host.playMatch("#1981");
        } else {
            Host.waitForState(57, 10000);
        }
        show("cup", "currentRound", "maxCol", "cardIds", "cardRanks", "gridFlags", "lastDirection");
        if (first) {
            // The next match, left through the pause menu's "quit the game" (117).
            Host.startMatch();
            for (int i = 0; i < 10 && Host.state() != 42; i++) {
                Host.press(Host.LEFT_SOFT);
            }
            Host.waitForState(42, 2000);
            Host.menuTo(117);
            Host.press(Host.FIRE);
            Host.press(Host.LEFT_SOFT);
            Host.waitFor("the end", new Host.Condition() {
                public boolean holds() {
                    return !GameCanvas.running;
                }
            }, 5000);
        }
    }

    private static void show(String group, String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            System.out.println(group + "." + names[i] + "=" + text(Host.field(names[i])));
        }
    }

    private static String text(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < Array.getLength(value); i++) {
            b.append(i == 0 ? "" : ",").append(text(Array.get(value, i)));
        }
        return b.append(']').toString();
    }
}
