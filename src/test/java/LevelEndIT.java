import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 8: walking past level 1's end marker (x 1200) completes the level: the results screen
 * shows after the transition, the best score and the unlock are kept, and the left soft key
 * loads level 2. Job 4: on level 2 the boss's arena holds the player until the boss is beaten,
 * which clears its bar; the level's end lies beyond it.
 */
public class LevelEndIT {
    @Test
    public void levelEndShowsResultsSavesAndLoadsNextLevel() throws Exception {
        Emulator.toMainMenu();
        Emulator.newGame(0);
        // Kept short: the player is put just before the end instead of fighting through the level.
        Emulator.placePlayer(1170);
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // subState leaves 1 when the end marker is passed. The assert below expects 7.
                return Emulator.getInt("GameCanvas", "subState") != 1;
            }
        });
        assertEquals(7, Emulator.getInt("GameCanvas", "subState"));
        // Finishing level 1 raises the unlocked levels to 2.
        assertEquals(2, Emulator.getInt("GameCanvas", "unlockedLevels"));
        int score = (Integer) Emulator.field(Emulator.get("Actor", "player"), "levelScore");
        assertTrue("score " + score, score > 0);
        // The level's score is kept as the best score for level index 0.
        assertEquals(score, ((short[]) Emulator.get("GameCanvas", "levelBestScore"))[0]);

        // After the transition the results screen stays until the left soft key.
        Emulator.waitState(7, 8);
        // Twenty frames without input: the results screen must still show.
        Emulator.waitFrames(20);
        assertEquals(8, Emulator.getInt("GameCanvas", "subState"));
        Emulator.press(Emulator.LEFT_SOFT);
        // State 6 (loading) comes before play resumes on the next level.
        Emulator.waitState(6, -1);
        Emulator.waitState(7, 1);
        assertEquals(1, Emulator.getInt("GameCanvas", "level"));
        assertEquals(40, Emulator.field(Emulator.get("Actor", "player"), "posX"));

        // Level 2's boss (actor 4, kind 23, energy 60) has registered its bar. Walked into its arena
        // (the marker at x 560), the player is held from x 400 to 640, where the boss has its back
        // to the block: even jumping, its right edge stays on x 640.
        Object[] actors = (Object[]) Emulator.get("Actor", "actors");
        Object boss = actors[4];
        Object player = Emulator.get("Actor", "player");
        assertEquals(23, Emulator.intField(boss, "kind"));
        assertEquals(boss, Emulator.get("GameCanvas", "boss"));
        assertEquals(60, Emulator.getInt("GameCanvas", "bossMaxHp"));
        Emulator.placePlayer(550);
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // cameraMinX reaching 400 shows that the arena has closed. cameraMaxX is also 400,
                // so the camera is held in place.
                return Emulator.getInt("GameCanvas", "cameraMinX") == 400;
            }
        });
        assertEquals(400, Emulator.getInt("GameCanvas", "cameraMaxX"));
        Emulator.hold(Emulator.RIGHT);
        // Three jumps while RIGHT is held press against the arena's right side.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.UP);
            Emulator.waitFrames(10);
        }
        Emulator.release(Emulator.RIGHT);
        assertEquals(630, Emulator.intField(player, "posX"));

        // Beaten, the boss clears its bar and the arena lets the player go.
        for (int i = 0; i < 40 && Emulator.intField(boss, "energy") > 0; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFrames(3);
        }
        assertEquals(0, Emulator.intField(boss, "energy"));
        assertEquals(null, Emulator.get("GameCanvas", "boss"));
        // Two frames pass before the camera limit is read again.
        Emulator.waitFrames(2);
        assertEquals(0, Emulator.getInt("GameCanvas", "cameraMinX"));

        // On to the end at x 1240, jumping onto the block (x 640), over its top (x 736) and over the
        // gap (x 976); the jumping enemy (actor 3) is beaten where it comes within reach.
        Object jumper = actors[3];
        Emulator.hold(Emulator.RIGHT);
        // At most 400 frames. The loop stops once subState leaves 1.
        for (int i = 0; i < 400 && Emulator.getInt("GameCanvas", "subState") == 1; i++) {
            int x = Emulator.intField(player, "posX");
            // The jumper is fought with RIGHT released once it is within 45 px.
            if (!Emulator.finished(jumper) && Math.abs(Emulator.intField(jumper, "posX") - x) < 45) {
                Emulator.release(Emulator.RIGHT);
                Emulator.fireUntilFinished(jumper);
                Emulator.hold(Emulator.RIGHT);
            } else if (Emulator.intField(player, "state") == 4
                    && (x >= 610 && x <= 630 || x >= 700 && x <= 725 || x >= 960 && x <= 975)) {
                Emulator.press(Emulator.UP);
            }
            Emulator.waitFrames(1);
        }
        Emulator.release(Emulator.RIGHT);
        assertEquals(7, Emulator.getInt("GameCanvas", "subState"));
    }
}
