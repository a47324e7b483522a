import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 8: walking past level 1's end marker (x 1200) completes the level: the results screen
 * shows after the transition, the best score and the unlock are kept, and the left soft key
 * loads level 2. Job 5-9: level 2's boss registers its bar, which is cleared when it dies.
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
                return Emulator.getInt("GameCanvas", "subState") != 1;
            }
        });
        assertEquals(7, Emulator.getInt("GameCanvas", "subState"));
        assertEquals(2, Emulator.getInt("GameCanvas", "unlockedLevels"));
        int score = (Integer) Emulator.field(Emulator.get("Actor", "player"), "levelScore");
        assertTrue("score " + score, score > 0);
        assertEquals(score, ((short[]) Emulator.get("GameCanvas", "levelBestScore"))[0]);

        // After the transition the results screen stays until the left soft key.
        Emulator.waitState(7, 8);
        Emulator.waitFrames(20);
        assertEquals(8, Emulator.getInt("GameCanvas", "subState"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(6, -1);
        Emulator.waitState(7, 1);
        assertEquals(1, Emulator.getInt("GameCanvas", "level"));
        assertEquals(40, Emulator.field(Emulator.get("Actor", "player"), "posX"));

        // Level 2's boss (actor 4, kind 23, energy 60) has registered its bar; beaten, it clears it.
        Object boss = ((Object[]) Emulator.get("Actor", "actors"))[4];
        assertEquals(23, Emulator.intField(boss, "kind"));
        assertEquals(boss, Emulator.get("GameCanvas", "boss"));
        assertEquals(60, Emulator.getInt("GameCanvas", "bossMaxHp"));
        Emulator.placePlayer(1070);
        for (int i = 0; i < 40 && Emulator.intField(boss, "energy") > 0; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFrames(3);
        }
        assertEquals(0, Emulator.intField(boss, "energy"));
        assertEquals(null, Emulator.get("GameCanvas", "boss"));
    }
}
