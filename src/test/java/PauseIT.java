import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 6: the pause menu {resume, restart, main menu, about, exit} from the left soft key or from
 * the host hiding the canvas; restart goes back to the checkpoint, main menu unloads the level.
 */
public class PauseIT {
    @Test
    public void pauseResumeRestartFromCheckpointAndQuit() throws Exception {
        Emulator.toMainMenu();
        Emulator.newGame(0);
        // The left soft key opens the pause menu (state 8), and fire on its first item resumes
        // play (state 7).
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(8, -1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(7, 1);

        // The host hides the canvas: frames stop; shown again, the game waits in the pause menu.
        Object canvas = Emulator.canvas();
        // The test calls hideNotify directly, as the host would when the canvas is hidden.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(true, Emulator.get("GameCanvas", "isPause"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        // After showNotify the game stays in the pause menu with isPause cleared, so play needs a
        // resume.
        assertEquals(8, Emulator.getInt("GameCanvas", "gameState"));
        assertEquals(false, Emulator.get("GameCanvas", "isPause"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(7, 1);

        // Walk past the checkpoint at x 420 (placed short of it, past the enemy at x 300), then on.
        Emulator.placePlayer(390);
        final Object player = Emulator.get("Actor", "player");
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The check waits until checkpoint[0] reads 3, which the test takes as the
                // checkpoint having saved.
                return ((short[]) Emulator.get("GameCanvas", "checkpoint"))[0] == 3;
            }
        });
        final int savedX = (Integer) Emulator.field(player, "savedX");
        // The save may land up to 20 pixels past x 420, because the player keeps moving during the
        // frames the hold needs to stop.
        assertTrue("saved at the checkpoint: " + savedX, savedX >= 420 && savedX < 440);
        Emulator.waitFrames(4);
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The player goes more than 20 pixels past the save, so the return to savedX on
                // restart can be told apart.
                return (Integer) Emulator.field(player, "posX") > savedX + 20;
            }
        });

        // Restart asks first, then puts the player back where the checkpoint saved it.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(8, -1);
        // One DOWN moves to the second item, restart. It asks for confirmation (state 10) with
        // confirmText 14.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, -1);
        assertEquals(14, Emulator.getInt("GameCanvas", "confirmText"));
        // The left soft key answers yes.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(7, 1);
        // Restart puts the player exactly on savedX with energy back at maxHealth.
        assertEquals(savedX, Emulator.field(player, "posX"));
        assertEquals(Emulator.field(player, "maxHealth"), Emulator.field(player, "energy"));

        // Main menu asks; "no" returns to the pause menu, "yes" unloads the level.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(8, -1);
        // Item 2 is main menu, and it asks with confirmText 36.
        pick(2);
        Emulator.waitState(10, -1);
        assertEquals(36, Emulator.getInt("GameCanvas", "confirmText"));
        // The right soft key answers no and returns to the pause menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(8, -1);
        pick(2);
        Emulator.waitState(10, -1);
        // Yes goes to the main menu (state 3) and sets Actor.actors to null.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, -1);
        assertEquals(null, Emulator.get("Actor", "actors"));
    }

    /** Moves down to the pause menu's item at position index and selects it. */
    private static void pick(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            Emulator.press(Emulator.DOWN);
            // A few frames pass between presses so each DOWN is handled as a separate move.
            Emulator.waitFrames(4);
        }
        Emulator.press(Emulator.FIRE);
    }
}
