import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletThread;

/**
 * Job 2: the main menu (no progress yet: new game, options, about, help, exit) and its screens.
 * The tests share one MIDlet and run in name order, each from the main menu back to it; exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    /**
     * These are main menu positions with no progress; new game is position 0.
     */
    private static final int OPTIONS = 1, ABOUT = 2, HELP = 3, EXIT = 4;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @Test
    public void a_optionsToggleSoundAndDifficultyAndResetRecords() throws Exception {
        choose(OPTIONS);
        Emulator.waitState(16, -1);
        // Sound starts off.
        assertFalse(soundOn());
        Emulator.press(Emulator.FIRE);
        assertTrue(soundOn());
        // Waiting here lets the second FIRE count as a new press.
        Emulator.waitFrames(4);
        Emulator.press(Emulator.FIRE);
        assertFalse(soundOn());

        // Difficulty cycles through the three skills (the fourth is not unlocked).
        Emulator.press(Emulator.DOWN);
        // Skill starts at 0 and wraps after 2, so four presses end on skill 1.
        for (int skill : new int[] {1, 2, 0, 1}) {
            Emulator.waitFrames(4);
            Emulator.press(Emulator.FIRE);
            assertEquals(skill, Emulator.getInt("GameCanvas", "skill"));
        }

        // Reset records asks first: "no" keeps them, "yes" resets them and shows the notice.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, -1);
        assertEquals(23, Emulator.getInt("GameCanvas", "confirmText"));
        // The right soft key answers "no": skill 1 is kept.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(16, -1);
        assertEquals(1, Emulator.getInt("GameCanvas", "skill"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, -1);
        // The left soft key answers "yes". The reset brings skill back to 0 and shows the notice
        // (state 19).
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(19, -1);
        assertEquals(0, Emulator.getInt("GameCanvas", "skill"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(16, -1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, -1);
        // The main menu comes back with Options still selected.
        assertEquals(OPTIONS, Emulator.getInt("GameCanvas", "menuIndex"));
    }

    @Test
    public void b_aboutAndHelpScrollAndReturnWithTheRightSoftKey() throws Exception {
        for (int item : new int[] {ABOUT, HELP}) {
            choose(item);
            Emulator.waitState(item == ABOUT ? 17 : 18, -1);
            Emulator.waitFrames(3);
            // Both timer and progress grow while the text scrolls.
            int top = Emulator.getInt("GameCanvas", "timer");
            int progress = Emulator.getInt("GameCanvas", "progress");
            Emulator.waitFrames(5);
            assertTrue("text scrolls", Emulator.getInt("GameCanvas", "timer") > top);
            assertTrue(Emulator.getInt("GameCanvas", "progress") > progress);
            Emulator.press(Emulator.LEFT_SOFT);
            // The left soft key does nothing here. Only the right soft key goes back.
            assertEquals(item == ABOUT ? 17 : 18, Emulator.getInt("GameCanvas", "gameState"));
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitState(3, -1);
        }
    }

    @Test
    public void c_exitAsksAndThenEndsTheMidlet() throws Exception {
        choose(EXIT);
        Emulator.waitState(10, -1);
        assertEquals(35, Emulator.getInt("GameCanvas", "confirmText"));
        // "No" first returns to the menu, then exit is chosen again.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, -1);
        Emulator.waitFrames(4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, -1);

        // "Yes" ends the game loop (its MIDletThread), closes the sound and destroys the MIDlet; the
        // emulator drops its context and shows its own launcher. No press(): frames stop.
        List<Thread> gameThreads = new ArrayList<Thread>();
        // The game loop's threads are gathered before "yes", while they still run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MIDletThread) {
                gameThreads.add(thread);
            }
        }
        assertFalse(gameThreads.isEmpty());
        Emulator.hold(Emulator.LEFT_SOFT);
        for (Thread thread : gameThreads) {
            // Each join waits at most TIMEOUT_MS. A thread still alive afterwards fails the test.
            thread.join(Emulator.TIMEOUT_MS);
            assertFalse(thread + " ended", thread.isAlive());
        }
        final MIDlet midlet = (MIDlet) Emulator.midlet();
        // The emulator drops the context after the MIDlet is destroyed, so it is polled for.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        }, Emulator.TIMEOUT_MS);
        assertTrue(((Boolean) Emulator.get("GameCanvas", "exitRequested")).booleanValue());
        assertEquals(null, Emulator.get("GameCanvas", "players"));
        assertEquals(Boolean.TRUE, Emulator.field(midlet, "destroyed"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Moves the main menu's selection down to the position and selects it. */
    private static void choose(int position) throws Exception {
        // Only DOWN is pressed, with 4 frames between presses.
        while (Emulator.getInt("GameCanvas", "menuIndex") != position) {
            Emulator.press(Emulator.DOWN);
            Emulator.waitFrames(4);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static boolean soundOn() throws Exception {
        return ((Boolean) Emulator.get("GameCanvas", "soundOn")).booleanValue();
    }
}
