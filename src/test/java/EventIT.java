import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 5: walking past level 1's event marker (x 600) starts its event; the event actor walks
 * toward x 680 while its text shows; the left soft key skips the (skippable) event.
 */
public class EventIT {
    @Test
    public void markerStartsEventAndLeftSoftSkipsIt() throws Exception {
        Emulator.toMainMenu();
        Emulator.newGame(0);
        // Kept short: the player is put just before the marker instead of fighting past the enemy at x 300.
        Emulator.placePlayer(570);
        final Object actor = ((Object[]) Emulator.get("Actor", "actors"))[6];
        // Actor 6 starts at x 760, right of 680, the point its event walks it toward.
        assertEquals(760, Emulator.field(actor, "posX"));
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.get("GameCanvas", "activeEvent") != null;
            }
        });
        // Index 0 is level 1's first event.
        assertEquals(0, Emulator.getInt("GameCanvas", "eventIndex"));

        // Its actor walks toward x 680 with the text of its first command shown.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Once posX is below 750, the actor has started its walk left.
                return (Integer) Emulator.field(actor, "posX") < 750;
            }
        }, Emulator.TIMEOUT_MS);
        assertEquals(41, Emulator.getInt("Actor", "dialog"));
        // The actor is still right of 680, so the walk has not finished when the event is skipped.
        assertTrue((Integer) Emulator.field(actor, "posX") > 680);
        // Under 30 of the event's 60 frames have run.
        assertTrue(Emulator.getInt("GameCanvas", "eventFrame") < 30);

        // Skipped long before its 60 frames are up: the actor stands at its end, the text is gone.
        Emulator.press(Emulator.LEFT_SOFT);
        // The checks below come right after the press, so the end state must be set by the skip
        // itself.
        assertNull(Emulator.get("GameCanvas", "activeEvent"));
        assertEquals(-1, Emulator.getInt("GameCanvas", "eventIndex"));
        assertEquals(680, Emulator.field(actor, "posX"));
        assertEquals(-1, Emulator.getInt("Actor", "dialog"));
        assertEquals(false, Emulator.field(actor, "scripted"));
        // The key skipped the event; it did not pause the game.
        Emulator.waitFrames(2);
        // State 7 means the game is still in play and not paused.
        assertEquals(7, Emulator.getInt("GameCanvas", "gameState"));
    }
}
