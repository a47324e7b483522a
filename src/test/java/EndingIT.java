import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: after the last level (index 2) the ending shows; finishing on skill 2 first shows the
 * extra-skill notice and unlocks the extra skill. The levels are passed with the cheat # 0 7 9.
 */
public class EndingIT {
    @Test
    public void lastLevelOnSkillTwoUnlocksExtraSkillAndShowsEnding() throws Exception {
        // The game starts on skill 2, the only skill on which finishing unlocks the extra skill.
        Emulator.toMainMenu();
        Emulator.newGame(2);
        for (int level = 0; level < 3; level++) {
            assertEquals(level, Emulator.getInt("GameCanvas", "level"));
            for (int key : new int[] {Emulator.POUND, '0', '7', '9'}) {
                Emulator.press(key);
            }
            Emulator.waitState(7, 8);
            Emulator.press(Emulator.LEFT_SOFT);
            // Only levels 0 and 1 lead back into play; after level 2 the notice and the ending
            // come instead.
            if (level < 2) {
                Emulator.waitState(7, 1);
            }
        }
        Emulator.waitState(24, -1);
        assertEquals(true, Emulator.get("GameCanvas", "extraUnlocked"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(23, -1);
        // The level stays at the last index, 2, instead of moving past it.
        assertEquals(2, Emulator.getInt("GameCanvas", "level"));
    }
}
