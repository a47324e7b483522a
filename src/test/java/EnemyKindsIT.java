import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 4: on level 3 the player stands on the blocks of kinds 19 and 42, beats the enemies of kind
 * 33 (one per type in the table) and the grabber of kind 39, and the two droppers of kind 39 fly
 * off after their drops. The levels before are passed with the cheat # 0 7 9; # 0 # 0 keeps the
 * player from harm, so the test stays on the enemies.
 */
public class EnemyKindsIT {
    @Test
    public void blocksHoldThePlayerAndEnemiesAreBeatenOrFlyOff() throws Exception {
        Emulator.toMainMenu();
        Emulator.newGame(0);
        // Levels 0 and 1 are passed with the cheat, so play starts on level 3 (index 2).
        for (int level = 0; level < 2; level++) {
            keys(Emulator.POUND, '0', '7', '9');
            Emulator.waitState(7, 8);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitState(7, 1);
        }
        Object player = Emulator.get("Actor", "player");
        Object[] actors = (Object[]) Emulator.get("Actor", "actors");
        keys(Emulator.POUND, '0', Emulator.POUND, '0');
        // Actors 7 and 9 are the two blocks. Each is stood on before the fights, so the fights
        // start from the second block.
        standOn(player, actors[7]);
        standOn(player, actors[9]);

        // Each step goes for the nearest foe left: walks to it, or presses FIRE beside it on the
        // ground. The ground enemy of kind 2 (actor 5) stands in the way, so it is one of them.
        Object[] foes = {actors[5], actors[8], actors[10], actors[11], actors[12], actors[14], actors[15], actors[16]};
        // At most 600 steps. A foe that never finishes fails the asserts below instead of keeping
        // the test in the loop.
        for (int step = 0; step < 600; step++) {
            Object foe = null;
            int dx = 0;
            for (Object each : foes) {
                int gap = Emulator.intField(each, "posX") - Emulator.intField(player, "posX");
                // Finished foes are left out. The strict < keeps the earlier foe in the array when
                // two foes are equally near.
                if (!Emulator.finished(each) && (foe == null || Math.abs(gap) < Math.abs(dx))) {
                    foe = each;
                    dx = gap;
                }
            }
            if (foe == null) {
                break;
            }
            // The cheat is entered again whenever attackCooldown is under 30, so the player stays
            // free from harm through the whole fight.
            if (Emulator.intField(player, "attackCooldown") < 30) {
                keys(Emulator.POUND, '0', Emulator.POUND, '0');
            }
            // posY 303 counts as standing on the ground. In the air the player only moves toward
            // the foe.
            boolean ground = Emulator.intField(player, "posY") == 303;
            // FIRE is pressed only on the ground within 30 px. Otherwise the player steps toward
            // the foe: dx -50 gives LEFT.
            int key = ground && Math.abs(dx) <= 30 ? Emulator.FIRE : dx > 0 ? Emulator.RIGHT : Emulator.LEFT;
            Emulator.hold(key);
            Emulator.waitFrames(2);
            // The key is released for two frames, so the next FIRE is taken as a new press.
            Emulator.release(key);
            Emulator.waitFrames(2);
        }
        for (Object foe : foes) {
            assertTrue("kind " + Emulator.intField(foe, "kind") + " at " + Emulator.intField(foe, "posX"),
                    Emulator.finished(foe));
        }
        // kinds 2 and 33 and the grabber
        assertTrue(Emulator.intField(player, "totalKills") >= 6);
    }

    private static void keys(int... keys) throws Exception {
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    // Once the player stands 64 px left of the block, jumps onto it and waits until it stands there.
    private static void standOn(final Object player, final Object block) throws Exception {
        // The player is put 64 px left of the block, the distance the jump below is sent from.
        Emulator.placePlayer(Emulator.intField(block, "posX") - 64);
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The jump waits until the block is in the active list and the player stands in
                // state 0.
                return Emulator.listed("activeActors", "activeCount", block) && Emulator.intField(player, "state") == 0;
            }
        }, Emulator.TIMEOUT_MS);
        Emulator.press(Emulator.UP);
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The player stands on the block when PlayerSprite's blockingSprite is this block
                // and the player is back in state 0.
                return Emulator.get("PlayerSprite", "blockingSprite") == block
                        && Emulator.intField(player, "state") == 0;
            }
        }, Emulator.TIMEOUT_MS);
    }
}
