import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/**
 * Job 10: the records (RecordStore bw_save) survive a restart. A new game on skill 1 saves
 * unlockedLevels = 1 and the skill; a second JVM starts the game again on the kept records
 * ({@link #main}) and reads them back, and its main menu offers continue (level select).
 */
public class RecordsIT {
    @Test
    public void newGameRecordsAreReadBackAfterARestart() throws Exception {
        Emulator.toMainMenu();
        // Skill 1 is the value the second JVM must read back from the records.
        Emulator.newGame(1);
        assertEquals(1, Emulator.getInt("GameCanvas", "unlockedLevels"));

        // The second JVM runs main below, and its stdout is searched for the READ line.
        String out = Emulator.runInNewJvm(RecordsIT.class);
        Matcher read = Pattern.compile("READ (.*)").matcher(out);
        assertTrue(out, read.find());
        assertEquals("skill 1, unlocked 1, first menu item leads to state 5, level 0", read.group(1).trim());
    }

    /** The second JVM: starts on the kept records, goes to the main menu and picks its first item. */
    public static void main(String[] args) throws Exception {
        Emulator.start(false);
        // The path is the sound question (state 12), then the title (state 2), then the main menu
        // (state 3).
        Emulator.waitState(12, -1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(2, -1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(3, -1);
        String read = "READ skill " + Emulator.getInt("GameCanvas", "skill") + ", unlocked "
                + Emulator.getInt("GameCanvas", "unlockedLevels");
        Emulator.press(Emulator.FIRE);
        // The test waits for the first item to leave the main menu, then reports the state and
        // level it reached.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("GameCanvas", "gameState") != 3;
            }
        }, Emulator.TIMEOUT_MS);
        System.out.println(read + ", first menu item leads to state " + Emulator.getInt("GameCanvas", "gameState")
                + ", level " + Emulator.getInt("GameCanvas", "level"));
        // System.exit ends the JVM even if the emulator's threads are still running.
        System.exit(0);
    }
}
