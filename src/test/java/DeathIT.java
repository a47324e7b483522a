import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 7: on skill 1 (10 lives) the player passes the checkpoint at x 420 and falls into the gap
 * at x 480-543: the continue screen, back to the checkpoint with a life less; with the last life
 * gone, game over and back to the menu.
 */
public class DeathIT {
    @Test
    public void fallLeadsToContinueAtCheckpointThenGameOver() throws Exception {
        Emulator.toMainMenu();
        Emulator.newGame(1);
        assertEquals(10, Emulator.getInt("GameCanvas", "lives"));
        final Object player = Emulator.get("Actor", "player");
        final Object enemy = ((Object[]) Emulator.get("Actor", "actors"))[2];

        // The enemy at x 300 stands in the way: beat it first.
        Emulator.hold(Emulator.RIGHT);
        // RIGHT is released before the fight, so the player stops short of the enemy.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.intField(enemy, "posX") < 300;
            }
        }, Emulator.TIMEOUT_MS);
        Emulator.release(Emulator.RIGHT);
        // False means the enemy outlasted 40 presses.
        assertTrue(Emulator.fireUntilFinished(enemy));

        fallIntoGap();
        // The checkpoint at x 420 lies before the gap, so it has been recorded by now.
        assertEquals(3, ((short[]) Emulator.get("GameCanvas", "checkpoint"))[0]);
        Emulator.waitState(9, -1);
        // The fall took one life: 10 down to 9.
        assertEquals(9, Emulator.getInt("GameCanvas", "lives"));

        // Continue: alive again at the checkpoint; the enemy beaten before it stays beaten.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(7, 1);
        // Energy is full again after the fall left it at 0.
        assertEquals(30, Emulator.intField(player, "energy"));
        int x = Emulator.intField(player, "posX");
        assertTrue("at the checkpoint: " + x, x >= 420 && x < 480);
        assertEquals(303, Emulator.intField(player, "posY"));
        assertTrue(Emulator.finished(enemy));

        // Nine more deaths would take long: with one life left the next death is game over.
        Emulator.gameClass("GameCanvas").getField("lives").setInt(null, 1);
        // lives was set to 1 by reflection, so this fall takes the last life.
        fallIntoGap();
        Emulator.waitState(20, -1);
        assertEquals(0, Emulator.getInt("GameCanvas", "lives"));
        // The game over box widens (timer up to scrollSpeed) before the left soft key is read.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("GameCanvas", "timer") >= Emulator.getInt("GameCanvas", "scrollSpeed");
            }
        }, Emulator.TIMEOUT_MS);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, -1);
    }

    // Holds RIGHT until the player has fallen off the map and the death sequence (subState 5) runs.
    private static void fallIntoGap() throws Exception {
        // Held through the whole fall; released only once the death sequence runs.
        Emulator.hold(Emulator.RIGHT);
        Emulator.waitState(7, 5);
        Emulator.release(Emulator.RIGHT);
        assertEquals(0, Emulator.intField(Emulator.get("Actor", "player"), "energy"));
    }
}
