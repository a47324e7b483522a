import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 1: the MIDlet starts and its GameCanvas runs; the splash pictures, the global data load with
 * its progress bar, the sound question, the title, and a key on the title opens the main menu.
 */
public class StartIT {
    @Test
    public void startGoesFromSplashToTitleToMainMenu() throws Exception {
        Emulator.start();
        // MIX and GameCanvas are in the default package.
        assertEquals("MIX", Emulator.midlet().getClass().getName());
        assertEquals("GameCanvas", Emulator.canvas().getClass().getName());
        int before = Emulator.getInt("GameCanvas", "frameCount");
        Emulator.waitFrames(5);
        // At least five more frames show that the canvas loop runs.
        assertTrue(Emulator.getInt("GameCanvas", "frameCount") >= before + 5);

        // Watch every state until the sound question: the splash pictures shown in state 1 and the
        // progress of the global data load (state 4). gameState only changes inside paint().
        final List<Integer> states = new ArrayList<Integer>();
        final List<Object> splashes = new ArrayList<Object>();
        final int[] loadProgress = {-1};
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int state = Emulator.getInt("GameCanvas", "gameState");
                // Only changes are recorded, so the list is the order of states seen. A state
                // shorter than one poll can be missed.
                if (states.isEmpty() || states.get(states.size() - 1) != state) {
                    states.add(state);
                }
                Object splash = Emulator.get("GameCanvas", "splashImage");
                // A new splash picture is a different object, so identity marks a change.
                if (state == 1 && splash != null && (splashes.isEmpty() || splashes.get(splashes.size() - 1) != splash)) {
                    splashes.add(splash);
                }
                // The first progress seen in state 4 must be below 100, which shows the bar
                // actually advanced.
                if (state == 4 && loadProgress[0] < 0) {
                    loadProgress[0] = Emulator.getInt("GameCanvas", "progress");
                }
                return state == 12;
            }
        }, 2 * Emulator.TIMEOUT_MS);
        assertTrue("states " + states, states.indexOf(1) >= 0 && states.indexOf(1) < states.indexOf(4));
        assertTrue("splash pictures: " + splashes.size(), splashes.size() >= 3);
        assertTrue("load progress first seen " + loadProgress[0], loadProgress[0] < 100);
        assertEquals(100, Emulator.getInt("GameCanvas", "progress"));

        // The sound question (fire picks "No"), the title, then any key opens the main menu.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(2, -1);
        // Three frames later the title still holds, so it only leaves on a key.
        Emulator.waitFrames(3);
        assertEquals(2, Emulator.getInt("GameCanvas", "gameState"));
        Emulator.press(Emulator.POUND);
        Emulator.waitState(3, -1);
    }
}
