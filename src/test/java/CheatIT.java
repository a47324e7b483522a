import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: in the main menu the key sequence # * 0 # opens every level. */
public class CheatIT {
    @Test
    public void openAllLevelsCheatInMainMenu() throws Exception {
        Emulator.toMainMenu();
        // toMainMenu starts from a cleared record store, so no level is open yet.
        assertEquals(0, Emulator.getInt("GameCanvas", "unlockedLevels"));
        for (int key : new int[] {Emulator.POUND, Emulator.STAR, '0', Emulator.POUND}) {
            Emulator.press(key);
        }
        assertEquals(Emulator.getInt("GameCanvas", "levelCount"), Emulator.getInt("GameCanvas", "unlockedLevels"));
        // The cheat leaves the game in the main menu.
        assertEquals(3, Emulator.getInt("GameCanvas", "gameState"));

        // Continue now comes first in the menu: it opens the level select on the last level.
        Emulator.waitFrames(2);
        assertEquals(0, Emulator.getInt("GameCanvas", "menuIndex"));
        Emulator.press(Emulator.FIRE);
        // Any subState; only the level chosen matters.
        Emulator.waitState(5, -1);
        assertEquals(2, Emulator.getInt("GameCanvas", "level"));
    }
}
