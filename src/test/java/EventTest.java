import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of scripted events (Actor's command runner driven by GameCanvas's event frame) and of the
 * checkpoint restore, on three actors of kind 6 read from a table the way a level's /s entry is.
 */
public class EventTest {
    private Actor walker;
    private Actor placed;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The actor count comes first, then the actors.
        out.writeShort(3);
        // kind, x, y, flags, one param (the energy); the third stands in for the event's marker
        // (param 1 = 1: skippable)
        for (int[] actor : new int[][] {{100, 5}, {200, 7}, {300, 9}}) {
            out.writeByte(6);
            out.writeShort(actor[0]);
            out.writeShort(50);
            out.writeByte(0);
            // Param count 2: the energy, then the value 1.
            out.writeByte(2);
            out.writeShort(actor[1]);
            out.writeShort(1);
        }
        // loadActorTable reads from GameCanvas's private static input, so the table is put in
        // there.
        Field input = GameCanvas.class.getDeclaredField("input");
        input.setAccessible(true);
        input.set(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Empty sprite and extent tables, so loading needs no level data.
        Actor.kindSprites = new byte[0];
        Actor.defaultExtents = new short[0];
        Actor.loadActorTable();
        Actor.initActors();
        walker = Actor.actors[0];
        placed = Actor.actors[1];

        // One event of 10 frames. Actor 0: frame 0 shows text 41 and walks to x 120 at 4 px a
        // frame, frame 2 sets state 5, frame 8 hides the text. Actor 1: frame 4 places it at (250, 40).
        GameCanvas.eventCount = 1;
        // The event lasts 10 frames. After 9 frames it is still active and the 10th ends it.
        GameCanvas.eventLength = new short[] {10};
        GameCanvas.eventActorCount = new byte[] {2};
        // Event 0 runs actors 0 and 1. Their order here matches the order of the two command lists
        // below.
        GameCanvas.eventActors = new short[][] {{0, 1}};
        GameCanvas.eventCommands = new byte[][][] {{
            commands(0, 3, 0, 41, 0,
                    0, 1, 4, 120, 0,
                    2, 0, 5, 0, 0,
                    8, 3, 0, -1, 0),
            commands(4, 2, 0, 250, 40)}};
        GameCanvas.eventIndex = 0;
        GameCanvas.eventFrame = 0;
        // Actor 2 serves as the event's marker.
        GameCanvas.activeEvent = Actor.actors[2];
        // Starting the event marks both listed actors as scripted.
        GameCanvas.startEvent();
    }

    @After
    public void tearDown() {
        // The event, the dialog and the actors are static. Clearing them keeps each test from
        // seeing the one before.
        GameCanvas.endEvent();
        Actor.releaseLevel();
    }

    @Test
    public void eventRunsEachCommandAtItsFrameThenEnds() throws Exception {
        assertTrue(walker.scripted && placed.scripted);
        frames(1);
        assertEquals(41, Actor.dialog);
        // At 4 px a frame the walker goes 100 → 104 after frame 1, 112 after 3, and stops at 120
        // after 5.
        assertEquals(104, walker.posX);
        assertFalse(walker.hasFlag(1));
        frames(2);
        assertEquals(5, walker.state);
        assertEquals(112, walker.posX);
        // Actor 1's only command is at frame 4, so after 3 frames it is still at x 200.
        assertEquals(200, placed.posX);
        frames(2);
        assertEquals(120, walker.posX);
        assertEquals(250, placed.posX);
        assertEquals(40, placed.posY);
        frames(4);
        assertEquals(-1, Actor.dialog);
        assertNotNull(GameCanvas.activeEvent);
        frames(1);
        assertNull(GameCanvas.activeEvent);
        assertEquals(-1, GameCanvas.eventIndex);
        assertFalse(walker.scripted || placed.scripted);
        assertEquals(120, walker.posX);
    }

    @Test
    public void skippedEventEndsAsIfPlayed() throws Exception {
        frames(1);
        // the loop of GameCanvas.skipEvent (an instance method of the canvas)
        while (GameCanvas.activeEvent != null) {
            for (short id : GameCanvas.eventActors[GameCanvas.eventIndex]) {
                Actor.actors[id].skipStep();
            }
            advanceEvent();
        }
        // A skipped event leaves every actor as the full run does.
        assertEquals(120, walker.posX);
        assertEquals(5, walker.state);
        assertEquals(250, placed.posX);
        assertEquals(40, placed.posY);
        assertEquals(-1, Actor.dialog);
        assertFalse(walker.scripted || placed.scripted);
    }

    @Test
    public void checkpointRestorePutsActorsBackAndDropsLaterSpawns() throws Exception {
        frames(3);
        // The checkpoint is taken after 3 frames, when the walker is at x 112 and state 5 is
        // already set.
        GameCanvas.requestReset(1);
        assertEquals(1, GameCanvas.checkpoint[0]);
        frames(3);
        walker.energy = 1;
        walker.setFlag(1, true);
        placed.releaseSub();
        // the event's marker, as if its event had started after the checkpoint
        Actor.actors[2].subPhase = 1;
        // A spawn after the checkpoint takes the next free slot, 3, and raises count to 4.
        int slot = Actor.spawnActorAt(18, 50, 50, 0, 2);
        assertEquals(3, slot);
        assertEquals(4, Actor.count);

        // what GameCanvas.applyReset does once a restart is asked for
        Actor.resetAll();
        for (int i = 0; i < Actor.count; i++) {
            Actor.actors[i].loadState();
        }
        // The later spawn is dropped: count is back to 3 and its slot is null.
        assertEquals(3, Actor.count);
        assertNull(Actor.actors[slot]);
        // x 112 is the walker's position at the checkpoint. Three more frames had taken it to 120.
        assertEquals(112, walker.posX);
        assertEquals(50, walker.posY);
        assertEquals(5, walker.energy);
        // State 5 was set at frame 2, before the checkpoint, so it is kept.
        assertEquals(5, walker.state);
        assertFalse(walker.hasFlag(1));
        assertFalse(walker.scripted);
        assertTrue(placed.isActive());
        assertEquals(200, placed.posX);
        assertEquals("the event plays again", 0, Actor.actors[2].subPhase);
        assertEquals(-1, Actor.dialog);
    }

    /** frame, op, arg, x, y per command, packed 8 bytes each as in /s. */
    private static byte[] commands(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each command takes 5 values. The values must come in whole groups of 5, packed as
        // 2+1+1+2+2 = 8 bytes.
        for (int i = 0; i < values.length; i += 5) {
            out.writeShort(values[i]);
            out.writeByte(values[i + 1]);
            out.writeByte(values[i + 2]);
            out.writeShort(values[i + 3]);
            out.writeShort(values[i + 4]);
        }
        return bytes.toByteArray();
    }

    /** Runs n event frames the way GameCanvas.updateGameplay does. */
    private static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The order is the one updateGameplay uses: refresh the lists, update the actors, then
            // advance the event.
            Actor.refreshList();
            Actor.updateAll(true, false);
            advanceEvent();
        }
    }

    private static void advanceEvent() throws Exception {
        // advanceEvent is private static, so the test calls it through reflection.
        Method advance = GameCanvas.class.getDeclaredMethod("advanceEvent");
        advance.setAccessible(true);
        advance.invoke(null);
    }
}
