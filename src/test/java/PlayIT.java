import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 4: on level 1 (skill 0) the player jumps and lands, walks right over the pickup and stops
 * where the key is let go, walks on, and beats the first ground enemy, which comes and hits first,
 * until it dies and is counted.
 */
public class PlayIT {
    /**
     * This is the player's posY when standing on level 1's ground; y grows downwards.
     */
    private static final int GROUND = 303;

    @Test
    public void playerJumpsWalksTakesPickupAndKillsEnemy() throws Exception {
        Emulator.toMainMenu();
        Emulator.newGame(0);
        final Object player = Emulator.get("Actor", "player");
        Object[] actors = (Object[]) Emulator.get("Actor", "actors");
        // In level 1's actor list, index 1 is the pickup at x 150 and index 2 is the ground enemy
        // at x 300.
        Object pickup = actors[1];
        final Object enemy = actors[2];
        assertEquals(GROUND, Emulator.intField(player, "posY"));

        // Jump once standing (state 0, after the landing that starts the level): up, then back on the ground.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.intField(player, "state") == 0;
            }
        }, Emulator.TIMEOUT_MS);
        Emulator.press(Emulator.UP);
        final int[] top = {GROUND};
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // top keeps the smallest posY seen across polls, which is the highest point of the
                // jump.
                top[0] = Math.min(top[0], Emulator.intField(player, "posY"));
                // The jump must rise more than 40 pixels and then come back with landed set and
                // posY exactly on GROUND.
                return top[0] < GROUND - 40 && Boolean.TRUE.equals(Emulator.field(player, "landed"))
                        && Emulator.intField(player, "posY") == GROUND;
            }
        }, Emulator.TIMEOUT_MS);

        // Walk right past the pickup at x 150.
        int startX = Emulator.intField(player, "posX");
        Emulator.hold(Emulator.RIGHT);
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reaching x 200 means the player has passed the pickup at x 150.
                return Emulator.intField(player, "posX") >= 200;
            }
        }, Emulator.TIMEOUT_MS);
        Emulator.release(Emulator.RIGHT);
        assertTrue(Emulator.intField(player, "posX") > startX);
        // Taking the pickup brings coinCount to 5 and finishes the pickup.
        assertEquals(5, Emulator.intField(player, "coinCount"));
        assertTrue(Emulator.finished(pickup));

        // Let go, the walk ends where it is and the player stays there.
        int letGoX = Emulator.intField(player, "posX");
        Emulator.waitFrames(10);
        int stopX = Emulator.intField(player, "posX");
        // After release, the step in progress may still move the player up to 8 pixels.
        assertTrue("stopped at " + stopX + ", let go at " + letGoX, Math.abs(stopX - letGoX) <= 8);
        Emulator.waitFrames(10);
        // Ten more frames with no movement show the walk has really ended.
        assertEquals(stopX, Emulator.intField(player, "posX"));

        // Walked on towards the enemy at x 300, which comes for the player and hits it.
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.intField(player, "posX") >= 240;
            }
        });
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The enemy has left its start at x 300 and the player's energy is below 30.
                return Emulator.intField(enemy, "posX") < 300 && Emulator.intField(player, "energy") < 30;
            }
        }, Emulator.TIMEOUT_MS);

        assertTrue("enemy beaten", Emulator.fireUntilFinished(enemy));
        assertTrue(Emulator.intField(enemy, "energy") <= 0);
        assertEquals(1, Emulator.intField(player, "totalKills"));
        assertTrue(Emulator.intField(player, "energy") > 0);
        // Two frames let the dead enemy and the taken pickup drop out of the active and trigger
        // lists.
        Emulator.waitFrames(2);
        assertFalse(Emulator.listed("activeActors", "activeCount", enemy));
        assertFalse(Emulator.listed("triggerActors", "triggerCount", enemy));
        assertFalse(Emulator.listed("activeActors", "activeCount", pickup));
    }
}
