/*
 * Exercises Actor and GameCanvas entirely through their static state: the @Before method rebuilds
 * an empty 20 by 10 tile world and the per-kind tables, each test places actors with moveTo or
 * feeds a binary actor table through GameCanvas.input, then drives think, moveActor, update or the
 * list methods and checks the fields and static flags they leave behind. The helpers write tiles
 * in row-major order into layer 2 and encode table entries in the exact byte order the loader
 * reads. Because every test shares these statics, the @After method releases the level and clears
 * the keys so nothing leaks into the next test. Private GameCanvas methods are reached by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of Actor (actor table, lists, think() physics, slopes, damage and boxes) and of GameCanvas
 * (records, key edges, distance and angles), called directly on a plain JVM: no resources, the
 * statics set up by hand. A map is 16-pixel tiles in GameCanvas layer 2: 0 = ground, -1 = air.
 * An actor with no sprite has the body box x -8..8, y -16..0 around its feet.
 */
public class ActorTest {
    /**
     * Ground row 8 covers y 128..143, so an actor standing on it has its feet at y 127 (GROUND_ROW
     * * 16 - 1), the height most tests use.
     */
    private static final int W = 20, H = 10, GROUND_ROW = 8;

    /**
     * Runs before every test because Actor and GameCanvas keep the world in statics that an
     * earlier test may have changed.
     */
    @Before
    public void emptyWorld() {
        // Each layer array has three slots and only slot 2 is filled, the layer the movement code
        // collides against.
        GameCanvas.layerWidth = new int[] {0, 0, W};
        GameCanvas.layerHeight = new int[] {0, 0, H};
        GameCanvas.layerTiles = new byte[3][];
        GameCanvas.layerTiles[2] = new byte[W * H];
        // Starting with every cell at -1 (air) means only the tiles a test sets can block or carry
        // an actor.
        Arrays.fill(GameCanvas.layerTiles[2], (byte) -1);
        // Four platform slots, each a pair of end actors (start, end), with the solid and rising
        // flags held in parallel arrays indexed by slot.
        GameCanvas.platforms = new Actor[4][2];
        GameCanvas.platformSolid = new boolean[4];
        GameCanvas.platformRising = new boolean[4];
        GameCanvas.freePlatform = -1;
        GameCanvas.noClip = false;
        GameCanvas.cameraX = 0;
        // A sprite index of -1 for all 45 kinds leaves initActors with a null sprite, so every
        // actor falls back to the default body box.
        Actor.kindSprites = new byte[45];
        Arrays.fill(Actor.kindSprites, (byte) -1);
        Actor.defaultExtents = new short[45];
        // Every kind gets an extent of 160; refreshList adds it to the view when deciding which
        // actors take part.
        Arrays.fill(Actor.defaultExtents, (short) 160);
        Actor.bossActor = null;
    }

    @After
    public void releaseLevel() {
        // Releases the level before clearing the keys, and nulls the input stream, so the key and
        // table tests leave no held keys or half-read stream behind.
        Actor.releaseLevel();
        GameCanvas.keysHeld = 0;
        GameCanvas.input = null;
        GameCanvas.clearKeys();
    }

    /**
     * Writes tile code 0 (ground) into the cell at row * W + column of layer 2.
     */
    private static void solid(int column, int row) {
        GameCanvas.layerTiles[2][row * W + column] = 0;
    }

    private static void groundRow() {
        for (int column = 0; column < W; column++) {
            solid(column, GROUND_ROW);
        }
    }

    /**
     * Places a fresh plain Actor with its feet at (x, y); there is no sprite, so its body box runs
     * from x - 8 to x + 8 and from y - 16 to y.
     */
    private static Actor actorAt(int x, int y) {
        Actor actor = new Actor();
        actor.moveTo(x, y);
        return actor;
    }

    // ---- actor table and lists ----

    // One table entry as Actor.loadActorTable reads it: s8 kind; s16 x, y; s8 flags; s8 n; n x s16.
    private static void entry(DataOutputStream out, int kind, int x, int y, int flags, int... params) throws Exception {
        // Kind and flags are single bytes and x, y and each param are big-endian shorts, as
        // DataOutputStream writes them.
        out.writeByte(kind);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(flags);
        out.writeByte(params.length);
        for (int param : params) {
            out.writeShort(param);
        }
    }

    /**
     * Builds six entries: a plain actor of kind 17, the player (kind 1), two enemies (kinds 2 and
     * 3) whose first param is their energy, a kind-12 actor far off at x 1000 and a platform (kind
     * 35) at x 600.
     */
    private static void loadTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(6);
        entry(out, 17, 150, 127, 0, 1);
        entry(out, 1, 40, 127, 0);
        entry(out, 2, 200, 127, 1, 30, 0, 0, 0);
        entry(out, 3, 100, 60, 0, 20, 0);
        entry(out, 12, 1000, 127, 0);
        entry(out, 35, 600, 100, 0, 48, 0);
        // A byte after the table: reading it back as 99 proves loadActorTable consumed exactly the
        // six entries, no more and no fewer.
        out.writeByte(99);
        GameCanvas.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Actor.loadActorTable();
        assertEquals("the table is read to its end", 99, GameCanvas.input.readByte());
    }

    /**
     * The class of each actor is chosen by its kind: kind 1 gives PlayerSprite, kinds 2 and 3 give
     * Enemy, kinds 17 and 12 give plain Actor.
     */
    @Test
    public void actorTableMakesOneActorPerEntryOfItsKindsClass() throws Exception {
        loadTable();
        Actor[] actors = Actor.actors;
        // The array holds the 6 table actors plus 32 free slots for actors spawned during play,
        // and the active and trigger lists are sized to match.
        assertEquals("room for spawned actors", 6 + 32, actors.length);
        assertEquals(actors.length, Actor.activeActors.length);
        assertEquals(actors.length, Actor.triggerActors.length);
        assertEquals(Actor.class, actors[0].getClass());
        assertEquals(PlayerSprite.class, actors[1].getClass());
        assertEquals(Enemy.class, actors[2].getClass());
        assertEquals(Enemy.class, actors[3].getClass());
        assertEquals(Actor.class, actors[4].getClass());
        assertSame(actors[1], Actor.player);
        // The spare slots stay null until something is spawned into them.
        assertNull(actors[6]);

        // initActors is what sets count, kind, index and the starting state; loadActorTable alone
        // only builds the objects.
        Actor.initActors();
        assertEquals(6, Actor.count);
        int[] kinds = {17, 1, 2, 3, 12, 35};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], actors[i].kind);
            assertEquals(i, actors[i].index);
            assertNull(actors[i].sprite);
        }
        assertEquals(200, actors[2].posX);
        assertEquals(127, actors[2].posY);
        assertEquals(200 << 8, actors[2].posXFixed);
        // Entry 2 was written with flags 1, entry 3 with flags 0.
        assertTrue("table flag bit 0 is facing flag 1", actors[2].hasFlag(1));
        assertFalse(actors[3].hasFlag(1));
        assertEquals(30, actors[2].energy);
        assertEquals(20, actors[3].energy);
        // Entry 0 carried a single param, yet the params array still has length 8, so later code
        // can read any of the 8 without a bounds check.
        assertEquals("params padded to 8", 8, actors[0].actorParams.length);
        assertEquals(1, actors[0].actorParams[0]);
        assertEquals(160, actors[4].extent);
    }

    /**
     * With cameraX 0 the view is x 0..240; an actor takes part when it lies within its extent of
     * 160 from that view, so the kind-12 actor at x 1000 and the platform at 600 are both beyond
     * 400 and left out.
     */
    @Test
    public void refreshListKeepsActorsInViewAndDropsFinishedOnes() throws Exception {
        loadTable();
        Actor.initActors();
        Actor[] actors = Actor.actors;
        // the platform at 600 is beyond the view (0..240) plus its extent of 160
        Actor.refreshList();
        // The active list keeps table order: indices 0 to 3 are all within x 0..400.
        assertEquals(Arrays.asList(actors[0], actors[1], actors[2], actors[3]),
                Arrays.asList(Arrays.copyOf(Actor.activeActors, Actor.activeCount)));
        assertEquals("the player is no trigger", Arrays.asList(actors[0], actors[2], actors[3]),
                Arrays.asList(Arrays.copyOf(Actor.triggerActors, Actor.triggerCount)));

        // taken (flag 4096 and moveMode 4): out of both lists; flag 4096 alone (a sliding enemy) keeps it
        actors[0].releaseSub();
        // Flag 4096 on its own leaves enemy 2 in both lists, while releaseSub on actor 0 removes
        // it from both.
        actors[2].setFlag(4096, true);
        // a scripted actor takes part wherever it is; the player too
        actors[5].scripted = true;
        // Moving the player to x 5000 does not drop it from the active list, and the scripted
        // platform joins both lists despite sitting at x 600.
        actors[1].moveTo(5000, 127);
        Actor.refreshList();
        assertEquals(Arrays.asList(actors[1], actors[2], actors[3], actors[5]),
                Arrays.asList(Arrays.copyOf(Actor.activeActors, Actor.activeCount)));
        assertEquals(Arrays.asList(actors[2], actors[3], actors[5]),
                Arrays.asList(Arrays.copyOf(Actor.triggerActors, Actor.triggerCount)));
    }

    // ---- reading resources ----

    @Test
    public void commonDataIsReadWholeFromACompressedStreamThatHandsBackFewerBytesThanAsked() throws Exception {
        // The stream holds a count byte (120), one sprite byte per kind, one extent short per
        // kind, a zero byte and the spawn data count as a short, all deflated.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes));
        out.writeByte(120);
        for (int kind = 0; kind < 120; kind++) {
            out.writeByte(kind);
        }
        for (int kind = 0; kind < 120; kind++) {
            out.writeShort(1000 + kind);
        }
        out.writeByte(0);
        out.writeShort(32);
        out.close();
        // an 8-byte input buffer: each read inflates only a few bytes of the 120 asked for
        GameCanvas.input = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes.toByteArray()),
                new Inflater(), 8));
        Actor.loadCommonData();
        // Index 119 exists although @Before made a 45-entry array, so loadCommonData sizes the
        // per-kind arrays from the count it reads; kind 119 maps to sprite 119 and extent 1000 +
        // 119 = 1119.
        assertEquals(119, Actor.kindSprites[119]);
        assertEquals(1119, Actor.defaultExtents[119]);
        assertEquals(32, Actor.spawnDataCount);
    }

    // ---- markers ----

    // Reads and sets up a level's actors from entries of kind, x, y, flags and params.
    private static void initTable(int[]... entries) throws Exception {
        // Each int[] is kind, x, y, flags and then the params; the count of entries goes first as
        // a short.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        for (int[] actor : entries) {
            entry(out, actor[0], actor[1], actor[2], actor[3], Arrays.copyOfRange(actor, 4, actor.length));
        }
        GameCanvas.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Actor.loadActorTable();
        Actor.initActors();
    }

    /**
     * The arena marker (kind 13 at x 100) takes params 0, 80 and 320; the player is placed first
     * so that Actor.player is set.
     */
    @Test
    public void arenaMarkerSetsTheLimitsOnEntryAndLiftsThemWhenTheBossBarClears() throws Exception {
        // kind 13 at x 100: the arena from x 80 to 320
        initTable(new int[] {1, 40, 127, 0, 30}, new int[] {13, 100, 127, 0, 0, 80, 320});
        Actor marker = Actor.actors[1];
        // A 1280-pixel map makes the unlimited camera range 0..1280, which setCameraLimit(-1, -1,
        // n) restores for both bounds.
        GameCanvas.layerPixelWidth = new int[] {0, 0, 1280};
        GameCanvas.setCameraLimit(-1, -1, 0);
        GameCanvas.setCameraLimit(-1, -1, 1);
        // A boss must be set for the marker to hold the arena; clearing it later is what lifts the
        // limits.
        GameCanvas.setBoss(new Actor(), 60);

        // The player still stands at x 40, left of the marker at x 100, so nothing changes yet.
        marker.update();
        assertEquals("not entered yet", 0, GameCanvas.cameraMinX);
        assertEquals(1280, GameCanvas.cameraMaxX);

        // the player and the enemies are held from cameraMinX to cameraMaxX + 240
        Actor.player.moveTo(100, 127);
        // Once the player reaches the marker's x, cameraMinX becomes 80 and cameraMaxX becomes 320
        // - 240 = 80, so the view is pinned to the arena.
        marker.update();
        assertEquals(80, GameCanvas.cameraMinX);
        assertEquals(320, GameCanvas.cameraMaxX + 240);
        assertFalse(marker.hasFlag(4096));

        // Clearing the boss makes the next update restore 0..1280 and set flag 4096 on the marker,
        // which then does nothing more.
        GameCanvas.clearBoss();
        marker.update();
        assertEquals(0, GameCanvas.cameraMinX);
        assertEquals(1280, GameCanvas.cameraMaxX);
        assertTrue("done", marker.hasFlag(4096));
    }

    // ---- think(): movement against the map ----

    @Test
    public void fallingActorLandsOnTheGroundWithItsFeetOnTheLastPixelAbove() {
        // The actor starts at y 115 and falls 16 pixels (16 << 8 in 8.8 fixed point) toward y 131,
        // but the ground begins at y 128, so it stops at 127 with its speed zeroed.
        groundRow();
        Actor actor = actorAt(40, 115);
        actor.velocityY = 16 << 8;
        actor.think();
        assertEquals(GROUND_ROW * 16 - 1, actor.posY);
        assertEquals(0, actor.velocityY);
        assertTrue(actor.landed);
        assertTrue(actor.onGround);
        assertFalse(actor.slopeFlag);

        // standing still on it: stays, still on the ground
        actor.accelY = 179;
        // A gravity of 179 per frame pulls it 0.7 pixel down, which the ground absorbs: position
        // and velocity stay put and it is still landed.
        actor.think();
        assertEquals(GROUND_ROW * 16 - 1, actor.posY);
        assertEquals(0, actor.velocityY);
        assertTrue(actor.landed);
    }

    /**
     * Values are in 8.8 fixed point; flag 128 lets one changeState keep velocity and acceleration
     * and is consumed by it.
     */
    @Test
    public void aNewStateStopsTheActorUnlessFlag128CarriesItsMotionOverOnce() {
        Actor actor = actorAt(40, 100);
        actor.velocityX = 1790;
        actor.velocityY = -4117;
        actor.accelX = -100;
        actor.accelY = 1792;
        actor.setFlag(128, true);
        actor.changeState(8);
        assertEquals(1790, actor.velocityX);
        assertEquals(-4117, actor.velocityY);
        assertEquals(-100, actor.accelX);
        assertEquals(1792, actor.accelY);
        assertFalse(actor.hasFlag(128));

        // Flag 128 is already cleared, so the next state change zeroes all four values.
        actor.changeState(9);
        assertEquals(0, actor.velocityX);
        assertEquals(0, actor.velocityY);
        assertEquals(0, actor.accelX);
        assertEquals(0, actor.accelY);
    }

    @Test
    public void withNothingBelowTheActorKeepsFallingEvenPastTheMapsBottom() {
        Actor actor = actorAt(40, 100);
        // 4000 + 512 = 4512 exceeds 4096 (16 << 8), so the speed is cut to 4096 and the actor
        // moves 16 pixels, from y 100 to y 116.
        actor.velocityY = 4000;
        actor.accelY = 512;
        actor.think();
        assertEquals("speed capped at 16 pixels a frame", 4096, actor.velocityY);
        assertEquals(116, actor.posY);
        assertFalse(actor.landed);

        // Below the map (y 200) there are no cells, and the actor keeps falling 16 more pixels as
        // if through air.
        actor.moveTo(40, H * 16 + 40);
        actor.think();
        assertEquals(H * 16 + 56, actor.posY);
        assertFalse(actor.landed);
    }

    @Test
    public void wallsStopHorizontalMotionAtTheTileEdgeAndCeilingsStopJumps() {
        // Walls fill columns 1 (x 16..31) and 10 (x 160..175) above the ground, plus one block at
        // column 5, row 3.
        groundRow();
        for (int row = 0; row < GROUND_ROW; row++) {
            solid(1, row);
            solid(10, row);
        }
        solid(5, 3);
        Actor actor = actorAt(140, GROUND_ROW * 16 - 1);
        // From x 140 a 20-pixel move would put the right body edge at 168, inside column 10; it
        // stops at 159, so posX = 159 - 8 = 151.
        actor.velocityX = 20 << 8;
        actor.think();
        assertEquals("right edge on the last pixel before the wall at x 160", 151, actor.posX);
        assertEquals(0, actor.velocityX);

        actor.moveTo(40, GROUND_ROW * 16 - 1);
        // From x 40 a 12-pixel move left would put the left edge at 20, inside column 1; it stops
        // at 32, so posX = 32 + 8 = 40.
        actor.velocityX = -(12 << 8);
        actor.think();
        assertEquals("left edge on the first pixel after the wall ending at x 31", 40, actor.posX);
        assertEquals(0, actor.velocityX);

        // free motion in between, and friction stops the actor rather than turning it round
        actor.velocityX = 3 << 8;
        // Velocity 768 plus friction -1024 would give -256; it is clamped to 0 and the
        // acceleration cleared, so the actor stays at x 40 instead of moving back.
        actor.accelX = -(4 << 8);
        actor.think();
        assertEquals(40, actor.posX);
        assertEquals(0, actor.velocityX);
        assertEquals(0, actor.accelX);

        // jumping into the tile at row 3 (y 48..63): the head stops just below it
        actor.moveTo(88, 90);
        // The head starts at y 74 (90 - 16); rising 20 pixels would put it at 54, inside the
        // block's y 48..63, so it stops at 64 with the feet at 80.
        actor.velocityY = -(20 << 8);
        actor.think();
        assertEquals(64 + 16, actor.posY);
        assertEquals(0, actor.velocityY);
    }

    @Test
    public void slopeBetweenTwoEndActorsCarriesActorsAtTheInterpolatedHeight() {
        // The ends run from (100, 60) to (200, 100), so at x 150 the line is at 60 + (150 - 100) *
        // 40 / 100 = 80.
        Actor start = actorAt(100, 60);
        Actor end = actorAt(200, 100);
        GameCanvas.addPlatform(start, end, true);
        assertSame(start, GameCanvas.platforms[0][0]);
        assertFalse("rising: the start end is the higher one on screen", GameCanvas.platformRising[0]);

        // falling onto it at x 150, where it is at 80
        Actor actor = actorAt(150, 75);
        // Falling only 2 pixels from y 75 would end at 77, yet the actor is put on the line at 80
        // and moveParam holds slot 0, the slope it stands on.
        actor.velocityY = 512;
        actor.think();
        assertEquals(80, actor.posY);
        assertEquals("the speed is kept, so a slide goes on down it", 512, actor.velocityY);
        assertTrue(actor.landed);
        assertTrue(actor.slopeFlag);
        assertEquals(0, actor.moveParam);
        assertTrue(GameCanvas.isOnPlatform(actor));

        // the height rules: the line, except above it while not falling, 30 or more away, or off its ends
        assertEquals(80, GameCanvas.platformHeight(0, 150, 85, 0));
        assertEquals(70, GameCanvas.platformHeight(0, 150, 70, 0));
        // The same point above the line snaps to 80 once the vertical speed is positive.
        assertEquals(80, GameCanvas.platformHeight(0, 150, 70, 256));
        // y 110 is 30 below the line at 80, which is already too far to snap.
        assertEquals(110, GameCanvas.platformHeight(0, 150, 110, 256));
        // x 250 lies past the end at x 200, and slot -1 is no slope, so both return y.
        assertEquals(75, GameCanvas.platformHeight(0, 250, 75, 256));
        assertEquals(75, GameCanvas.platformHeight(-1, 150, 75, 256));
        // standing: from 9 above the line to 1 below it
        actor.moveTo(150, 71);
        assertTrue(GameCanvas.isOnPlatform(actor));
        actor.moveTo(150, 70);
        assertFalse(GameCanvas.isOnPlatform(actor));
        actor.moveTo(150, 81);
        assertTrue(GameCanvas.isOnPlatform(actor));
        actor.moveTo(150, 82);
        assertFalse(GameCanvas.isOnPlatform(actor));

        // found within 30 of its span, x inside its ends only
        assertTrue(GameCanvas.findPlatform(actor, 100, 130));
        // Found up to y 130, which is 30 below the lower end's y of 100; y 131 is one pixel too
        // far.
        assertFalse(GameCanvas.findPlatform(actor, 100, 131));
        assertFalse(GameCanvas.findPlatform(actor, 201, 80));
        // A failed search leaves moveParam at -1, the no-slope value.
        assertEquals(-1, actor.moveParam);

        // removed: the actor falls through
        GameCanvas.removePlatform(end);
        // With the end removed the slot no longer carries anything: the actor falls its 2 pixels
        // to y 77 and is not landed.
        actor.moveTo(150, 75);
        actor.velocityY = 512;
        actor.think();
        assertEquals(77, actor.posY);
        assertFalse(actor.landed);
    }

    // ---- tile codes and the probes of moveActor ----

    private static void tiles(int code, int fromColumn, int toColumn, int fromRow, int toRow) {
        // Both column and row ranges are inclusive.
        for (int row = fromRow; row <= toRow; row++) {
            for (int column = fromColumn; column <= toColumn; column++) {
                GameCanvas.layerTiles[2][row * W + column] = (byte) code;
            }
        }
    }

    /**
     * Sets Actor.player as well, because the water and drop-through checks are applied to the
     * player.
     */
    private static PlayerSprite playerAt(int x, int y) {
        PlayerSprite player = new PlayerSprite();
        Actor.player = player;
        player.moveTo(x, y);
        return player;
    }

    @Test
    public void wallsFollowIsBlockingAndFloorsThatCanBePassedHoldOnlyAtTheTopOfTheirColumn() {
        groundRow();
        // code 7 is a wall, code 3 is passed
        tiles(7, 5, 5, 7, 7);
        // Code 7 fills x 80..95 and code 3 fills x 32..47 of row 7, just above the ground.
        tiles(3, 2, 2, 7, 7);
        // Moving right 20 from x 60 stops the right edge at 79 against code 7 (posX 71); moving
        // left 20 passes code 3 and reaches x 40 unhindered.
        Actor actor = actorAt(60, 127);
        actor.velocityX = 20 << 8;
        actor.think();
        assertEquals(71, actor.posX);
        actor.moveTo(60, 127);
        actor.velocityX = -(20 << 8);
        actor.think();
        assertEquals(40, actor.posX);
        actor.velocityX = 0;

        // a ladder (rows 5..7) under a floor to drop through (row 4, y 64..79), in column 14
        tiles(1, 14, 14, 5, 7);
        // Code 8 sits at row 4 (y 64..79) over the ladder cells at rows 5..7 of column 14 (x
        // 224..239).
        tiles(8, 14, 14, 4, 4);
        // Falling 16 pixels from y 50 would cross the top of the column at y 64, so the actor
        // lands at 63.
        actor.moveTo(230, 50);
        actor.velocityY = 16 << 8;
        actor.think();
        assertEquals("lands on the top of the column", 63, actor.posY);
        assertTrue(actor.landed);
        // Starting at y 90, already under that top, it falls the full 16 pixels to 106 through the
        // ladder cells.
        actor.moveTo(230, 90);
        actor.velocityY = 16 << 8;
        actor.think();
        assertEquals("passes the cells under it", 106, actor.posY);
        // Rising 40 pixels from 106 ends at 66: the head goes through row 4 from below without
        // stopping.
        actor.velocityY = -(40 << 8);
        actor.think();
        assertEquals("and passes it from below", 66, actor.posY);

        // the player on it drops through while down is held
        PlayerSprite player = playerAt(230, 63);
        // Without keys the player stands on top of code 8; once keysHeld is 4098, moveActor sets
        // canDropDown and the player is no longer on the ground.
        player.moveActor();
        assertTrue(player.onGround);
        assertFalse(Actor.canDropDown);
        GameCanvas.keysHeld = 4098;
        player.moveActor();
        assertTrue(Actor.canDropDown);
        assertFalse(player.onGround);

        // ladder probes: on it at the middle of the body, its top reached once the middle is past it
        player.moveTo(230, 111);
        // The body's middle is 8 above the feet: at y 111 it is y 103, in ladder row 6; at y 82 it
        // is y 74, in row 4 above the ladder, so the top is reached.
        player.moveActor();
        assertTrue(Actor.onLadder && Actor.ladderContinues && !Actor.ladderTopReached && !Actor.ladderBlocked);
        player.moveTo(230, 82);
        player.moveActor();
        assertTrue(!Actor.onLadder && Actor.ladderTopReached);
    }

    @Test
    public void ledgesWallsToClimbAndGrabPointsAreFoundInFrontAndAbove() {
        // a wall in column 10 whose top, y 64, can be hung from; the actor faces it from the left
        tiles(0, 10, 10, 4, 9);
        // The wall in column 10 starts at x 160 and its top is at y 64; at x 151 the right edge
        // (159) touches it while facing right, flag 1 clear.
        Actor actor = actorAt(151, 70);
        actor.moveActor();
        assertTrue(Actor.ledgeGrab);
        assertFalse(Actor.climbUpFlag);
        // ledgeY is the top plus 43: 64 + 43 = 107.
        assertEquals("hung 43 below the top, so the pull-up ends on it", 107, Actor.ledgeY);
        // At y 84 the hands are below the hang height and the top is just above the head, so
        // ledgeAbove is set instead; at y 100 neither applies.
        actor.moveTo(151, 84);
        actor.moveActor();
        assertFalse(Actor.ledgeGrab);
        assertTrue("just above the head", Actor.ledgeAbove);
        assertEquals(107, Actor.ledgeY);
        actor.moveTo(151, 100);
        actor.moveActor();
        assertFalse(Actor.ledgeGrab || Actor.ledgeAbove);
        // Flag 1 makes the actor face left, away from the wall, so no grab is found.
        actor.setFlag(1, true);
        actor.moveTo(151, 70);
        actor.moveActor();
        assertFalse("facing away", Actor.ledgeGrab);

        // a wall that is no floor (code 7) can be clung to where the hands are
        tiles(7, 10, 10, 5, 9);
        // Code 7 now fills rows 5..9, so the top at y 64 of row 4 stays code 0 and a grab is found
        // at the hands with climbUpFlag set.
        actor.setFlag(1, false);
        actor.moveTo(151, 110);
        actor.moveActor();
        assertTrue(Actor.ledgeGrab && Actor.climbUpFlag);
        // edgeY is the grabbed height, here 110 - 47 = 63.
        assertEquals(110, Actor.edgeY + 47);

        // grab points (code 4) in row 2: one above the hands, another ahead in its row
        tiles(4, 3, 3, 2, 2);
        // Grab points sit at column 3 (x 48..63) and column 7 (x 112..127) of row 2 (y 32..47).
        tiles(4, 7, 7, 2, 2);
        actor.moveTo(60, 64);
        actor.moveActor();
        assertTrue(Actor.grabAbove && Actor.grabAhead);
        // ceilX is the middle of column 3, 48 + 8 = 56.
        assertEquals(56, Actor.ceilX);
        // ceilY puts the head (16 above the feet) right under the grab row: 47 + 1 + 16 = 64.
        assertEquals("hung with the head under it", 64, Actor.ceilY);
        // Facing left, the point in column 7 is behind the actor, so grabAhead is cleared while
        // grabAbove holds.
        actor.setFlag(1, true);
        actor.moveActor();
        assertFalse(Actor.grabAhead);
        // At y 100 the head is at 84, too far below row 2 for grabAbove.
        actor.moveTo(60, 100);
        actor.moveActor();
        assertFalse(Actor.grabAbove);
    }

    @Test
    public void railsAreCaughtFollowedToTheirEndAndCaughtAgainPastIt() {
        // a rail in row 2 (y 32..47) from x 64 to 143, a wall after it in column 9, row 3
        tiles(3, 4, 8, 2, 2);
        // The rail covers columns 4..8 (x 64..143) of row 2; the wall sits at column 9 (x
        // 144..159) of row 3.
        tiles(0, 9, 9, 3, 3);
        // At y 67 the head is at 51, within the two cells above it that reach up to the rail row;
        // at y 80 the head is at 64, too low.
        Actor actor = actorAt(100, 67);
        actor.moveActor();
        assertTrue("caught in the two cells above the head", Actor.railAbove);
        actor.moveTo(100, 80);
        actor.moveActor();
        assertFalse(Actor.railAbove);

        // hanging with the head under it: the end ahead is found a cell before it
        actor.moveTo(100, 64);
        actor.moveActor();
        assertFalse(Actor.hangTransition || Actor.hangBlocked);
        // At x 140 the actor is in the rail's last column; hangX is that column's middle, 128 + 8
        // = 136.
        actor.moveTo(140, 64);
        actor.moveActor();
        assertTrue(Actor.hangTransition && Actor.hangBlocked);
        assertEquals(136, Actor.hangX);

        // 32 past the middle of its last cell: back to it facing it; falling, its end is caught
        actor.moveTo(168, 64);
        // x 168 is 136 + 32; facing left (flag 1) toward the rail sets hangReturn, while facing
        // right sets neither hangReturn nor railEndAtHead.
        actor.setFlag(1, true);
        actor.moveActor();
        assertTrue(Actor.hangReturn);
        actor.setFlag(1, false);
        actor.moveActor();
        assertFalse(Actor.hangReturn || Actor.railEndAtHead);
        actor.moveTo(172, 64);
        // A positive vertical speed marks the actor as falling, which is when the rail end at its
        // head is caught, with railEndX 168.
        actor.velocityY = 256;
        actor.moveActor();
        assertTrue(Actor.railEndAtHead && !Actor.railEndAtFeet);
        assertEquals(168, Actor.railEndX);
        // At y 30 the feet are just above the rail row (y 32), so the end is found at the feet
        // instead of the head.
        actor.moveTo(172, 30);
        actor.moveActor();
        assertTrue("on its top", Actor.railEndAtFeet && !Actor.railEndAtHead);
    }

    @Test
    public void waterSlowsThePlayerAndHazardsHurtWhatStandsOnThem() {
        groundRow();
        // Code 1 in the ground row covers x 32..63; standing at x 40 the whole body (32..48) is on
        // it.
        tiles(1, 2, 3, GROUND_ROW, GROUND_ROW);
        Actor actor = actorAt(40, 127);
        actor.landed = true;
        actor.moveActor();
        assertEquals(1, Actor.hazardDamage);
        assertTrue("every frame with all of it on the hazard", Actor.fullyOnHazard);
        // At x 56 the body spans 48..64 and its right end is past the code, so it still takes 1
        // damage but is not fully on it.
        actor.moveTo(56, 127);
        actor.moveActor();
        assertEquals(1, Actor.hazardDamage);
        assertFalse(Actor.fullyOnHazard);
        // Without landed there is no damage at all, so hazard damage needs the actor to stand.
        actor.landed = false;
        actor.moveActor();
        assertEquals(0, Actor.hazardDamage);

        // Code 2 fills x 160..207, y 80..127, and a player at (176, 127) is inside it.
        tiles(2, 10, 12, 5, 7);
        PlayerSprite player = playerAt(176, 127);
        player.moveActor();
        assertTrue(Actor.inWater && Actor.slowMode);
        // With the feet at y 79 the player is just above row 5 and out of the water.
        player.moveTo(176, 79);
        player.moveActor();
        assertFalse(Actor.inWater || Actor.slowMode);
    }

    @Test
    public void slopeStartRegistersItsSlopeWhileInPlay() throws Exception {
        // A kind-14 actor at (100, 100) with param 1 and a kind-15 actor at (164, 36): the start
        // registers the pair as a slope once it is updated.
        initTable(new int[] {14, 100, 100, 0, 1}, new int[] {15, 164, 36, 0});
        Actor.player = new PlayerSprite();
        Actor.refreshList();
        // refreshList must run first so the start is in the active list that updateAll walks.
        Actor.updateAll(false, true);
        assertSame(Actor.actors[0], GameCanvas.platforms[0][0]);
        assertSame(Actor.actors[1], GameCanvas.platforms[0][1]);
        assertTrue(GameCanvas.platformSolid[0] && GameCanvas.platformRising[0]);
        // A second update leaves slot 1 empty, so the slope is registered only once.
        Actor.updateAll(false, true);
        assertNull("once", GameCanvas.platforms[1][0]);

        // With cameraX 1000 the start at x 100 lies more than its 160 extent outside the view, and
        // refreshList frees its slot.
        GameCanvas.cameraX = 1000;
        Actor.refreshList();
        assertNull(GameCanvas.platforms[0][0]);
    }

    // ---- damage and boxes ----

    @Test
    public void damageAccumulatesUntilClearedAndBoxesTouchAtTheirEdges() {
        Actor actor = actorAt(50, 50);
        // The amounts add up to 3 + 4 = 7; the boolean of the most recent call sets flag 2048, so
        // after the false it is clear.
        actor.applyDamage(3, true);
        actor.applyDamage(4, false);
        assertEquals(7, actor.getDamageTaken());
        assertFalse("flag 2048: the side of the last attacker", actor.hasFlag(2048));
        actor.clearDamageTaken();
        assertEquals(0, actor.getDamageTaken());

        // syncState computes mapBox from the position: [50 - 8, 50 - 16, 50 + 8, 50] = [42, 34,
        // 58, 50].
        actor.syncState();
        assertArrayEquals(new short[] {42, 34, 58, 50}, actor.mapBox);
        // Edges are inclusive: a box starting at x 58 touches at the corner (58, 50) and counts,
        // while one starting at x 59 does not.
        short[] right = {58, 50, 70, 60};
        short[] apart = {59, 34, 70, 50};
        assertTrue(Actor.boxesOverlap(actor.mapBox, right));
        assertTrue(Actor.boxesOverlap(right, actor.mapBox));
        assertFalse(Actor.boxesOverlap(actor.mapBox, apart));
        // Top 51 is one below the bottom 50, so there is no overlap.
        assertFalse(Actor.boxesOverlap(actor.mapBox, new short[] {42, 51, 58, 60}));
        // Point checks are inclusive too: both corners count, but x 41 and y 51 are one pixel
        // outside.
        assertTrue(Actor.overlapsPoint(actor.mapBox, 42, 34));
        assertTrue(Actor.overlapsPoint(actor.mapBox, 58, 50));
        assertFalse(Actor.overlapsPoint(actor.mapBox, 41, 40));
        assertFalse(Actor.overlapsPoint(actor.mapBox, 50, 51));
    }

    // ---- GameCanvas: records, keys, distance and angles ----

    private static Object call(String name, Class<?> type, Object arg) throws Exception {
        // setAccessible lets the test call private static methods; invoke passes null as there is
        // no instance.
        Method method = GameCanvas.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    @Test
    public void recordsPackAndUnpackEveryField() throws Exception {
        // Fields are set to distinct values per level so any swapped or shifted field would show
        // up on unpacking.
        GameCanvas.unlockedLevels = 3;
        GameCanvas.skill = 2;
        GameCanvas.extraUnlocked = true;
        for (int i = 0; i < 14; i++) {
            GameCanvas.levelMaxHp[i] = (short) (30 + i);
            GameCanvas.levelMaxRage[i] = (short) (20 + i);
            GameCanvas.levelBestScore[i] = (short) (1000 * i + 255);
            GameCanvas.levelKills[i] = (short) i;
            GameCanvas.levelItems[i] = (short) (i * 2);
        }
        // 32767, the largest short, must survive the round trip through the byte array.
        GameCanvas.levelBestScore[13] = 32767;
        // 143 bytes in all; the extra unlock flag is written into the last one.
        byte[] data = new byte[143];
        call("packRecords", byte[].class, data);
        assertEquals("the extra unlock is the last byte", 1, data[142]);

        // resetRecords(false) zeroes the fields first, so every value checked afterward has to
        // come from the packed bytes.
        call("resetRecords", boolean.class, false);
        assertEquals(0, GameCanvas.unlockedLevels);
        assertFalse(GameCanvas.extraUnlocked);
        call("unpackRecords", byte[].class, data);
        assertEquals(3, GameCanvas.unlockedLevels);
        assertEquals(2, GameCanvas.skill);
        assertTrue(GameCanvas.extraUnlocked);
        for (int i = 0; i < 14; i++) {
            assertEquals(30 + i, GameCanvas.levelMaxHp[i]);
            assertEquals(20 + i, GameCanvas.levelMaxRage[i]);
            assertEquals(i == 13 ? 32767 : 1000 * i + 255, GameCanvas.levelBestScore[i]);
            assertEquals(i, GameCanvas.levelKills[i]);
            assertEquals(i * 2, GameCanvas.levelItems[i]);
        }
    }

    @Test
    public void keyEdgesAreSeenOnceEvenForAPressAndReleaseWithinOneFrame() throws Exception {
        // Key events come through the instance methods, while the states are read from statics.
        GameCanvas canvas = newCanvas();
        // Key code -5 sets bit 262144 and key code -4 sets bit 8, as the assertions below show.
        int fire = 262144;
        // The release queue and last-press timer are reset so an earlier test cannot turn the
        // first press into a double tap.
        GameCanvas.clearKeys();
        GameCanvas.releaseQueue = 0;
        GameCanvas.lastPress = 0;

        // pressed and released before the frame: pressed and held for that one frame
        canvas.keyPressed(-5);
        // Both events arrive before any frame: the release is held back so the first frame still
        // sees the press and the held bit, and the second frame sees the release.
        canvas.keyReleased(-5);
        frame();
        assertTrue(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        frame();
        assertFalse(GameCanvas.isKeyPressed(fire));
        assertFalse(GameCanvas.isKeyHeld(fire));
        assertTrue(GameCanvas.isKeyReleased(fire));
        frame();
        assertFalse(GameCanvas.isKeyReleased(fire));

        // held over frames: pressed once, then only held until released
        canvas.keyPressed(-4);
        // A press held over frames counts as pressed only on its first frame and as held from then
        // until it is released.
        frame();
        assertTrue(GameCanvas.isKeyPressed(8));
        frame();
        assertFalse(GameCanvas.isKeyPressed(8));
        assertTrue(GameCanvas.isKeyHeld(8));
        canvas.keyReleased(-4);
        frame();
        assertTrue(GameCanvas.isKeyReleased(8));

        // pressed again 5 frames after the first press: a new press; once more within 4: a double tap, for one frame
        frame();
        // Two empty frames push the next press out of the double-tap window, so it is a plain
        // press with doubleTap 0.
        frame();
        canvas.keyPressed(-4);
        frame();
        assertTrue(GameCanvas.isKeyPressed(8));
        assertEquals(0, GameCanvas.doubleTap);
        canvas.keyReleased(-4);
        frame();
        canvas.keyPressed(-4);
        frame();
        // The press two frames after the previous one falls within the window and doubleTap holds
        // that key's bit for one frame only.
        assertEquals(8, GameCanvas.doubleTap);
        frame();
        assertEquals(0, GameCanvas.doubleTap);
    }

    // one paint's worth of key handling
    private static void frame() throws Exception {
        // updateKeys runs before flushKeys, the same order as one frame of the game.
        Method update = GameCanvas.class.getDeclaredMethod("updateKeys");
        update.setAccessible(true);
        update.invoke(null);
        Method flush = GameCanvas.class.getDeclaredMethod("flushKeys");
        flush.setAccessible(true);
        flush.invoke(null);
    }

    // Canvas's constructor needs the emulator's device: an instance without it, for the key methods only.
    private static GameCanvas newCanvas() throws Exception {
        // Unsafe is looked up reflectively because it is not public API.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        // allocateInstance creates the object without running any constructor, so its instance
        // fields keep their default values.
        return (GameCanvas) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameCanvas.class);
    }

    private static void loadTrigTables() {
        // as tools/MakeResources.java writes them into /c: 256 steps a turn, 4096 = 1.0
        for (int i = 0; i <= 32; i++) {
            // The tangent table holds 33 entries, an eighth of a turn from step 0 to 32; sine and
            // cosine hold 65, a quarter turn from 0 to 64.
            GameCanvas.tanTable[i] = (short) Math.round(4096 * Math.tan(i * 2 * Math.PI / 256));
        }
        for (int i = 0; i <= 64; i++) {
            GameCanvas.sinTable[i] = (short) Math.round(4096 * Math.sin(i * 2 * Math.PI / 256));
            GameCanvas.cosTable[i] = (short) Math.round(4096 * Math.cos(i * 2 * Math.PI / 256));
        }
    }

    @Test
    public void distanceAndAnglesFollowTheCircleInAllQuadrants() {
        // For (30, 40), whose exact length is 50, distance returns 51; the results are the same
        // with the signs swapped, and a zero vector gives 0.
        assertEquals(51, GameCanvas.distance(30, 40));
        assertEquals(51, GameCanvas.distance(-40, -30));
        assertEquals(100, GameCanvas.distance(0, -100));
        assertEquals(0, GameCanvas.distance(0, 0));

        loadTrigTables();
        // A zero vector gives angle 0.
        assertEquals(0, GameCanvas.atan2(0, 0));
        for (int angle = 0; angle < 256; angle++) {
            double radians = angle * 2 * Math.PI / 256;
            int sin = GameCanvas.sin(1000, angle);
            int cos = GameCanvas.cos(1000, angle);
            // The results are scaled by 1000 and may be off by up to 1.5 from the real sine or
            // cosine.
            assertEquals("sin " + angle, 1000 * Math.sin(radians), sin, 1.5);
            assertEquals("cos " + angle, 1000 * Math.cos(radians), cos, 1.5);
            // atan2 takes x (the cosine) first and y (the sine) second and must return the angle
            // it started from.
            int back = GameCanvas.atan2(cos, sin);
            int error = Math.abs(back - angle);
            // The error wraps at 256, so 255 against 0 counts as one step.
            assertTrue("atan2 of angle " + angle + " gave " + back, Math.min(error, 256 - error) <= 1);
        }
    }
}
