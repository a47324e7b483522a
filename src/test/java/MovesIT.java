import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 4, the moves on the map: from the start of level 3 (opened with the cheat # * 0 #), by keys
 * only, the player climbs the ladder, grabs the ledge and climbs up, hangs from the rail and moves
 * along it to its end, drops, then walks up the slope and slides down it.
 */
public class MovesIT {
    /**
     * This field is static so the anonymous Callables can read it through get.
     */
    private static Object player;

    private static int get(String field) throws Exception {
        return Emulator.intField(player, field);
    }

    private static void waitFor(final String field, final int value) throws Exception {
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(field) == value;
            }
        }, Emulator.TIMEOUT_MS);
    }

    private static void holdUntilAtLeast(int key, final int x) throws Exception {
        Emulator.holdUntil(key, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("posX") >= x;
            }
        });
    }

    @Test
    public void playerClimbsLadderAndLedgeHangsAlongRailAndSlidesDownSlope() throws Exception {
        Emulator.toMainMenu();
        // The cheat # * 0 # opens level 3 from the main menu.
        for (int key : new int[] {Emulator.POUND, Emulator.STAR, '0', Emulator.POUND}) {
            Emulator.press(key);
        }
        Emulator.waitFrames(2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(5, -1);
        Emulator.waitFrames(4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(7, 1);
        // Level index 2 is level 3.
        assertEquals(2, Emulator.getInt("GameCanvas", "level"));
        player = Emulator.get("Actor", "player");
        waitFor("state", 0);

        // The ladder (x 192..223) stands against the block; up grabs it, held up climbs it and
        // over its top onto the floor at y 208.
        holdUntilAtLeast(Emulator.RIGHT, 200);
        // The player is stopped and standing first, so UP grabs the ladder.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("velocityX") == 0 && get("state") == 0;
            }
        }, Emulator.TIMEOUT_MS);
        Emulator.press(Emulator.UP);
        Emulator.holdUntil(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("state") == 19;
            }
        });
        // posY 207 is one above the floor at y 208.
        waitFor("posY", 207);
        waitFor("state", 0);

        // The wall at x 352 rises to a ledge at y 112: a jump grabs it (14, then hanging in 13),
        // up pulls the player onto it.
        holdUntilAtLeast(Emulator.RIGHT, 330);
        waitFor("velocityX", 0);
        Emulator.press(Emulator.UP);
        waitFor("state", 13);
        // posY 155 is the hang below the ledge. Pulled up, posY is 111, one above the ledge at y
        // 112.
        assertEquals(155, get("posY"));
        Emulator.press(Emulator.UP);
        waitFor("state", 0);
        assertEquals(111, get("posY"));

        // The rail at y 32..47 runs from x 416 to 671: a jump under it hangs from it (79), right
        // moves along it (81) to its end (88, then 90 past it); down lets go.
        holdUntilAtLeast(Emulator.RIGHT, 440);
        Emulator.press(Emulator.UP);
        waitFor("state", 79);
        // The box top, 48, lies just under the rail's bottom at y 47.
        assertEquals(48, ((short[]) Emulator.field(player, "mapBox"))[1]);
        int hangY = get("posY");
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("state") == 90;
            }
        });
        // x 696 is past the rail's end at 671.
        assertEquals(696, get("posX"));
        assertEquals(hangY, get("posY"));
        Emulator.press(Emulator.DOWN);
        // posY 239 is the ground at the slope's foot.
        waitFor("posY", 239);

        // The slope rises from (991, 239) to (1055, 175): walking up it, then down on it slides
        // back down to its foot.
        holdUntilAtLeast(Emulator.RIGHT, 1030);
        assertTrue("on the slope", (Boolean) Emulator.field(player, "slopeFlag"));
        // The player is over 20 px up the slope.
        assertTrue(get("posY") < 239 - 20);
        Emulator.hold(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        // DOWN is pressed while RIGHT is still held, then RIGHT is released; state 53 is the
        // slide.
        Emulator.release(Emulator.RIGHT);
        waitFor("state", 53);
        waitFor("posY", 239);
        // The slide ends left of the foot at x 991.
        assertTrue(get("posX") < 991);
    }
}
