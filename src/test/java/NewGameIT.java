import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 3: new game -> skill select (three skills, the fourth once unlocked) -> level load with its
 * progress bar -> play with the level's actors listed; a second new game asks before overwriting.
 */
public class NewGameIT {
    @Test
    public void newGameLoadsLevelOneAndAsksBeforeOverwriting() throws Exception {
        Emulator.toMainMenu();
        // A fresh start has no progress.
        assertEquals(0, Emulator.getInt("GameCanvas", "unlockedLevels"));

        // No progress: new game opens the skill select at once; UP from the first item wraps to the last.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(22, -1);
        // With three skills, UP from item 0 wraps to 2. The two DOWNs below go 2 → 0 → 1.
        Emulator.press(Emulator.UP);
        assertEquals(2, Emulator.getInt("GameCanvas", "menuIndex"));
        Emulator.waitFrames(4);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFrames(4);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("GameCanvas", "menuIndex"));

        Emulator.press(Emulator.FIRE);
        Emulator.waitState(6, -1);
        // A one-element array, so the anonymous Callable can keep the maximum.
        final int[] maxProgress = {0};
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Progress is recorded while loading (state 6). The wait ends when the state
                // changes.
                if (Emulator.getInt("GameCanvas", "gameState") == 6) {
                    maxProgress[0] = Math.max(maxProgress[0], Emulator.getInt("GameCanvas", "progress"));
                    return false;
                }
                return true;
            }
        }, 2 * Emulator.TIMEOUT_MS);
        assertTrue("progress bar ran to the end: " + maxProgress[0], maxProgress[0] > 50);
        Emulator.waitState(7, 1);
        assertEquals(1, Emulator.getInt("GameCanvas", "skill"));
        assertEquals(10, Emulator.getInt("GameCanvas", "lives"));
        // Starting the game unlocks the first level.
        assertEquals(1, Emulator.getInt("GameCanvas", "unlockedLevels"));

        // Level 1's actors: the player, pickups (17), ground enemies (2) and a flyer (3).
        Object player = Emulator.get("Actor", "player");
        assertNotNull(player);
        assertEquals(40, Emulator.field(player, "posX"));
        Object[] actors = (Object[]) Emulator.get("Actor", "actors");
        assertEquals(11, Emulator.getInt("Actor", "count"));
        assertEquals(player, actors[0]);
        // Kinds by actor slot; the player (kind 1) is at slot 0.
        int[] kinds = {1, 17, 2, 11, 35, 10, 6, 3, 17, 2, 12};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("kind of actor " + i, kinds[i], Emulator.field(actors[i], "kind"));
        }
        assertEquals("Enemy", actors[2].getClass().getName());
        assertEquals("Enemy", actors[7].getClass().getName());
        assertEquals(300, Emulator.field(actors[2], "posX"));
        // In view: the player, the pickup at 150 and the enemy at 300; the enemy at 900 is not.
        assertTrue(Emulator.listed("activeActors", "activeCount", player));
        assertTrue(Emulator.listed("activeActors", "activeCount", actors[1]));
        // The enemy at 300 is in the trigger list and the player is not.
        assertTrue(Emulator.listed("triggerActors", "triggerCount", actors[2]));
        assertFalse(Emulator.listed("triggerActors", "triggerCount", player));
        // Actor 9 is the enemy at 900, out of view.
        assertFalse(Emulator.listed("activeActors", "activeCount", actors[9]));

        // Pause -> main menu -> yes: back in the main menu, where continue now shows first.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(8, -1);
        // In the pause menu, two DOWNs reach the main menu item.
        Emulator.press(Emulator.DOWN);
        Emulator.waitFrames(4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, -1);
        assertEquals(36, Emulator.getInt("GameCanvas", "confirmText"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(3, -1);
        // Leaving to the main menu releases the actors.
        assertEquals(null, Emulator.get("Actor", "actors"));

        // With progress, new game (now second in the menu) asks first: confirmText 3.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, -1);
        assertEquals(3, Emulator.getInt("GameCanvas", "confirmText"));
        // The extra skill is unlocked by finishing the game on skill 2; set here to see the fourth item.
        Emulator.gameClass("GameCanvas").getField("extraUnlocked").setBoolean(null, true);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(22, -1);
        Emulator.press(Emulator.UP);
        // With the extra skill unlocked there are four items, so UP from 0 wraps to 3.
        assertEquals(3, Emulator.getInt("GameCanvas", "menuIndex"));
    }
}
