import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The base of every actor of a level: the registry and lists, loading, states and animation,
 * movement against the map, boxes and combat. Kinds that PlayerSprite and Enemy do not run
 * (effects, shots, pickups, platforms, event actors) run here.
 */
public class Actor {
    public static PlayerSprite player;
    public static Actor hero;
    public static Actor[] actors;
    public static int count;
    public static Actor[] activeActors;
    public static int activeCount;
    public static Actor[] triggerActors;
    public static int triggerCount;
    public static int dialog = -1;
    public static short[][] spawnData;
    public static int spawnDataCount;
    public static byte[] kindSprites;
    public static short[] defaultExtents;
    public static short[] settings;
    public static boolean inWater;
    public static boolean slowMode;
    // a boss that registered itself on restore; its bar is shown from the next list refresh
    public static Actor bossActor;

    // the actor table of the level, read by loadActorTable and instantiated by initActors
    private static byte[] tableKind;
    private static short[] tableX;
    private static short[] tableY;
    private static byte[] tableFlags;
    private static short[][] tableParams;
    // room for actors spawned during play, after the level's own
    private static final int SPAWN_SLOTS = 32;

    // Tile samples of the last sampleTiles: [0] the tile at the feet; [1], [2], [3] the ground
    // under the left edge, the centre and the right edge; [4] the ground under the trailing edge;
    // [5] the ground a tile ahead of the facing side; [6] the ground just past the leading edge.
    public static byte[] stepBytes = new byte[7];
    // Surroundings probes of moveActor for the actor that moved last (the player reads them).
    public static boolean onLadder;
    public static boolean ladderBlocked;
    public static boolean ladderContinues;
    public static boolean ladderTopReached;
    public static boolean ledgeAbove;
    public static boolean ledgeGrab;
    public static int ledgeY;
    public static int edgeY;
    public static boolean climbUpFlag;
    public static boolean grabAbove;
    public static int ceilX;
    public static int ceilY;
    public static boolean railAbove;
    public static boolean railEndAtHead;
    public static boolean railEndAtFeet;
    public static int railEndX;
    public static boolean hangBlocked;
    public static boolean hangTransition;
    public static int hangX;
    public static boolean hangReturn;
    public static boolean canDropDown;
    public static boolean crouchAllowed;
    public static boolean grabAhead;
    public static int hazardDamage;
    public static boolean fullyOnHazard;

    public int index;
    public int kind;
    public SpriteSheet sprite;
    public short[] actorParams;
    public int posX;
    public int posY;
    public int posXFixed;
    public int posYFixed;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public boolean landed;
    public boolean onGround;
    public boolean slopeFlag;
    public int moveParam = -1;
    public int platformIndex = -1;
    public int platformRef = -1;
    public short[] mapBox = new short[4];
    public short[] hitBox = new short[4];
    public short[] extraBox = new short[4];
    public int state;
    public int prevState;
    public int animIndex;
    public int animTick;
    public int flags;
    public int tickTimer;
    public int moveMode;
    public int subPhase;
    public int extent;
    public int linkedActor = -1;
    public int cargo;
    public int hitCooldown;
    public int energy;
    public int damage;
    public int damageTaken;
    public Actor target;
    public boolean scripted;
    private int commandIndex;
    private boolean walking;
    private int walkX;
    private int walkSpeed;
    private int savedX;
    private int savedY;
    private int savedState;
    private int savedFlags;
    private int savedEnergy;
    private int savedPhase;
    private int lastXFixed;
    private int lastYFixed;

    public static boolean checkKey0() {
        return false;
    }

    public static boolean checkKey1() {
        return false;
    }

    public static boolean isUpdateBlocked() {
        return false;
    }

    public static boolean isDrawBlocked() {
        return false;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class owner, String name) throws Exception {
        return owner.getResourceAsStream(name);
    }

    public static int getSetting(int index) {
        // An index past the settings, or no settings loaded, reads as 0.
        return settings != null && index < settings.length ? settings[index] : 0;
    }

    public static void loadCommonData() throws Exception {
        // The order of these reads must follow the order of the level data stream.
        int kinds = GameCanvas.readByte();
        kindSprites = new byte[kinds];
        defaultExtents = new short[kinds];
        GameCanvas.readBytes(kindSprites);
        for (int kindIndex = 0; kindIndex < kinds; kindIndex++) {
            defaultExtents[kindIndex] = GameCanvas.readShort();
        }
        settings = new short[GameCanvas.readByte()];
        for (int index = 0; index < settings.length; index++) {
            settings[index] = GameCanvas.readShort();
        }
        spawnDataCount = GameCanvas.readShort();
    }

    public static void loadActorTable() throws Exception {
        int size = GameCanvas.readShort();
        tableKind = new byte[size];
        tableX = new short[size];
        tableY = new short[size];
        tableFlags = new byte[size];
        tableParams = new short[size][];
        for (int entry = 0; entry < size; entry++) {
            tableKind[entry] = GameCanvas.readByte();
            tableX[entry] = GameCanvas.readShort();
            tableY[entry] = GameCanvas.readShort();
            tableFlags[entry] = GameCanvas.readByte();
            tableParams[entry] = new short[GameCanvas.readByte()];
            for (int param = 0; param < tableParams[entry].length; param++) {
                tableParams[entry][param] = GameCanvas.readShort();
            }
        }
        // Slots past the table hold actors spawned during play; spawning fails once all
        // SPAWN_SLOTS are in use.
        actors = new Actor[size + SPAWN_SLOTS];
        activeActors = new Actor[actors.length];
        triggerActors = new Actor[actors.length];
        for (int entry = 0; entry < size; entry++) {
            // Kind 1 must come out of create as a PlayerSprite for this cast to hold.
            actors[entry] = create(tableKind[entry]);
            if (tableKind[entry] == 1) {
                player = (PlayerSprite) actors[entry];
            }
        }
    }

    private static Actor create(int kind) {
        if (kind == 1) {
            return new PlayerSprite();
        }
        if (kind == 2 || kind == 3 || kind == 23 || kind == 33 || kind == 39) {
            return new Enemy();
        }
        return new Actor();
    }

    private static void place(Actor actor, int slot, int kind, int x, int y, short[] params) {
        actor.index = slot;
        actor.kind = kind;
        int sheet = kind < kindSprites.length ? kindSprites[kind] : -1;
        actor.sprite = sheet >= 0 ? GameCanvas.sprites[sheet] : null;
        actor.actorParams = params;
        actor.extent = kind < defaultExtents.length ? defaultExtents[kind] : 0;
        actor.setFlag(64, true);
        actor.setFlag(8, true);
        actor.setFlag(32768, kind == 2 || kind == 33);
        actor.moveTo(x, y);
        actors[slot] = actor;
    }

    public static void initActors() {
        int size = tableKind.length;
        count = size;
        hero = null;
        dialog = -1;
        for (int entry = 0; entry < size; entry++) {
            Actor actor = actors[entry];
            // Params are padded to at least 8 so that params[0] to params[7] can always be read:
            // three params from the table give eight, the last five zero. Energy starts at
            // params[0], so an entry with no params starts with 0.
            short[] params = new short[tableParams[entry].length < 8 ? 8 : tableParams[entry].length];
            System.arraycopy(tableParams[entry], 0, params, 0, tableParams[entry].length);
            place(actor, entry, tableKind[entry], tableX[entry], tableY[entry], params);
            actor.setFlag(1, (tableFlags[entry] & 1) != 0);
            actor.energy = params[0];
            actor.enterState(false);
        }
    }

    public static void releaseLevel() {
        actors = null;
        activeActors = null;
        triggerActors = null;
        count = 0;
        activeCount = 0;
        triggerCount = 0;
        player = null;
        hero = null;
    }

    /**
     * The active list holds every actor still in play; the trigger list those of them that can be
     * hit or touched (enemies, pickups, objects), which the player and the enemies scan.
     */
    public static void refreshList() {
        // The boss bar is set here, before the lists are rebuilt, rather than during a restore.
        if (bossActor != null) {
            GameCanvas.setBoss(bossActor, bossActor.energy);
            bossActor = null;
        }
        activeCount = 0;
        triggerCount = 0;
        for (int slot = 0; slot < count; slot++) {
            Actor actor = actors[slot];
            // A released actor (flag 4096 with moveMode 4) stays out of both lists; the player is
            // always kept.
            if (actor == null || actor.hasFlag(4096) && actor.moveMode == 4 && actor != player) {
                continue;
            }
            // an actor takes part while it is within its extent of the view
            if (actor != player && !actor.scripted && (actor.posX < GameCanvas.cameraX - actor.extent
                    || actor.posX > GameCanvas.cameraX + 240 + actor.extent)) {
                // A slope leaving the view drops its registration; update registers it again once
                // it is back in play.
                if (actor.kind == 14) {
                    GameCanvas.removePlatform(actor);
                }
                continue;
            }
            activeActors[activeCount++] = actor;
            if (actor != player && actor.hasFlag(8)) {
                triggerActors[triggerCount++] = actor;
            }
        }
    }

    public static void updateAll(boolean inEvent, boolean playable) {
        // Actors animate before they move, and their boxes are rebuilt after, so they match the
        // final frame and position. In an event that is not playable, unscripted actors only
        // animate.
        for (int index = 0; index < activeCount; index++) {
            Actor actor = activeActors[index];
            actor.animate();
            if (actor.scripted) {
                actor.runScript();
            } else if (!inEvent || playable) {
                actor.update();
            }
            actor.syncState();
        }
    }

    public static void drawAll(Graphics g, int cameraX, int cameraY) {
        for (int index = 0; index < activeCount; index++) {
            Actor actor = activeActors[index];
            // Flag 64 makes an actor drawn; a released one is never drawn.
            if (actor.hasFlag(64) && !actor.hasFlag(4096)) {
                actor.paint(g, cameraX, cameraY);
                actor.drawHealthBar(g, cameraX, cameraY);
            }
        }
    }

    public static void resetAll() {
        GameCanvas.clearBoss();
        dialog = -1;
        hero = null;
        // actors spawned during play are gone after a restart
        for (int slot = tableKind.length; slot < count; slot++) {
            actors[slot] = null;
        }
        count = tableKind.length;
        for (int slot = 0; slot < count; slot++) {
            actors[slot].scripted = false;
        }
    }

    public static void activateGroup(short[] ids, int size) {
        for (int index = 0; index < size; index++) {
            Actor actor = actors[ids[index]];
            actor.scripted = true;
            actor.commandIndex = 0;
        }
    }

    public static void deactivateGroup(short[] ids, int size) {
        for (int index = 0; index < size; index++) {
            actors[ids[index]].scripted = false;
        }
        dialog = -1;
    }

    /**
     * Runs this actor's commands of the active event that are due at the current event frame;
     * a walk started by a command goes on over the following frames.
     */
    private void runScript() {
        byte[] commands = eventCommands();
        // Commands are 8-byte records: a big-endian frame number, the op, its argument, then x and
        // y as big-endian shorts. They must be sorted by frame, as the loop stops at the first one
        // not yet due; an unknown op is skipped.
        while (commands != null && commandIndex * 8 < commands.length) {
            int at = commandIndex * 8;
            if (readShort(commands, at) > GameCanvas.eventFrame) {
                break;
            }
            execute(commands[at + 2], commands[at + 3], readShort(commands, at + 4), readShort(commands, at + 6));
            commandIndex++;
        }
        walk(false);
    }

    // Finishes the walk under way and runs the commands due now, so a skipped event ends as if played.
    public void skipStep() {
        runScript();
        walk(true);
    }

    private byte[] eventCommands() {
        int event = GameCanvas.eventIndex;
        if (event < 0) {
            return null;
        }
        for (int member = 0; member < GameCanvas.eventActorCount[event]; member++) {
            if (GameCanvas.eventActors[event][member] == index) {
                return GameCanvas.eventCommands[event][member];
            }
        }
        return null;
    }

    private static int readShort(byte[] data, int at) {
        // Big-endian and sign-extended: bytes 0xFF, 0xFE read as -2.
        return (short) ((data[at] & 0xff) << 8 | data[at + 1] & 0xff);
    }

    private void execute(int op, int arg, int x, int y) {
        switch (op) {
            case 0:
                setState(arg, arg);
                break;
            case 1:
                // walks to pixel x at arg pixels a frame
                walkX = x;
                walkSpeed = arg;
                setFlag(1, x < posX);
                walking = true;
                break;
            case 2:
                moveTo(x, y);
                break;
            case 3:
                dialog = x;
                break;
            default:
                break;
        }
    }

    private void walk(boolean finish) {
        if (!walking) {
            return;
        }
        int step = walkX - posX;
        // The last step lands exactly on walkX: posX 97, walkX 100 and speed 4 move straight to
        // 100 and end the walk.
        if (finish || Math.abs(step) <= walkSpeed) {
            moveTo(walkX, posY);
            walking = false;
            return;
        }
        moveTo(posX + (step > 0 ? walkSpeed : -walkSpeed), posY);
    }

    // The text of the event's current command, in a box at the bottom of the screen.
    public void draw(Graphics g) {
        if (dialog < 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 250, 240, 70);
        GameCanvas.font.drawWrappedText(g, GameCanvas.text[dialog], 120, 285, 220, 3);
    }

    private static int freeSlot() {
        // Only spawned slots are reused, never the level's own; a slot is free when empty or
        // released (flag 4096). Otherwise count grows, and -1 comes back when the array is full.
        for (int slot = tableKind.length; slot < count; slot++) {
            if (actors[slot] == null || actors[slot].hasFlag(4096)) {
                return slot;
            }
        }
        if (count < actors.length) {
            return count++;
        }
        return -1;
    }

    public static int spawnActorAt(int kind, int x, int y, int facing, int state) {
        int slot = freeSlot();
        if (slot < 0) {
            return -1;
        }
        Actor actor = create(kind);
        // A spawned actor starts with eight zero params, so its energy is 0 unless set later.
        place(actor, slot, kind, x, y, new short[8]);
        actor.setFlag(1, facing != 0);
        actor.setState(state, state);
        return slot;
    }

    public Actor spawnActor(int kind, int x, int y, int state) {
        int slot = spawnActorAt(kind, x, y, 0, state);
        return slot < 0 ? null : actors[slot];
    }

    public void releaseSub() {
        // Flag 8 off takes it out of the trigger list; flag 4096 with moveMode 4 drops it from the
        // lists at the next refresh and frees its slot for a spawn.
        setFlag(4096, true);
        setFlag(8, false);
        moveMode = 4;
    }

    public static int platformOf(int ref) {
        // -1 when ref names no slot in use or a slot that is empty.
        return ref >= 0 && ref < count && actors[ref] != null ? ref : -1;
    }

    public Actor findNearbyOfKind(int kind, int range) {
        Actor nearest = null;
        int best = range;
        for (int index = 0; index < activeCount; index++) {
            Actor other = activeActors[index];
            if (other != this && other.kind == kind && !other.hasFlag(4096)) {
                // Distance is measured between the fixed-point positions. Range is inclusive, and
                // on a tie the later actor in the list wins.
                int distance = GameCanvas.distance(other.posXFixed - posXFixed, other.posYFixed - posYFixed);
                if (distance <= best) {
                    best = distance;
                    nearest = other;
                }
            }
        }
        return nearest;
    }

    public void launch(int type, int x, int y, int direction, int power, int speedX, int speedY) {
        moveTo(x, y);
        setFlag(1, direction < 0);
        damage = power;
        velocityX = speedX;
        velocityY = speedY;
        // 179 is the pull down added each frame, about 0.7 pixels a frame per frame.
        accelY = 179;
        subPhase = type;
        setFlag(64, true);
    }

    public static boolean boxesOverlap(short[] a, short[] b) {
        // Edges count: boxes that only touch overlap.
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    public static boolean overlapsPoint(short[] box, int x, int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public void setActive(boolean on) {
        setFlag(8, on);
    }

    public void setSleeping(boolean on) {
        setFlag(2, on);
    }

    public boolean isActive() {
        return hasFlag(8) && !hasFlag(4096);
    }

    public boolean isRunning() {
        return velocityX != 0;
    }

    // A held actor does not move itself, so its speed is read from how far its holder moved it.
    public void syncVelocity(boolean on) {
        if (on && hasFlag(1024)) {
            // The velocity is the fixed-point distance moved since the last call, so this must run
            // once every frame to stay one frame apart.
            velocityX = posXFixed - lastXFixed;
            velocityY = posYFixed - lastYFixed;
        }
        lastXFixed = posXFixed;
        lastYFixed = posYFixed;
    }

    public void setTarget(Actor other) {
        target = other;
    }

    public boolean isActionAllowed(int action) {
        return false;
    }

    public void performAction(int action) {
    }

    public void trigger(boolean reverse) {
    }

    // Registers the boss bar of a boss kind once its energy is set.
    public void registerBoss() {
        if (kind == 23) {
            GameCanvas.setBoss(this, energy);
        }
    }

    // ---- position ----

    public void moveTo(int x, int y) {
        // Positions are 24.8 fixed point: pixel 10 is 2560, and a speed of 256 moves one pixel a
        // frame.
        setPosition(x << 8, y << 8);
    }

    public void setPosition(int x, int y) {
        posXFixed = x;
        posYFixed = y;
        posX = x >> 8;
        posY = y >> 8;
    }

    // ---- states and animation ----

    public void setState(int newState, int arg) {
        // a new state starts still, unless flag 128 carries the motion over into it, once
        if (!hasFlag(128)) {
            velocityX = 0;
            velocityY = 0;
            accelX = 0;
            accelY = 0;
        }
        // Flag 128 is cleared here, so it carries the motion over one state change only. Flag 16
        // is cleared so the end of the old animation does not count for the new one.
        setFlag(128, false);
        prevState = state;
        state = newState;
        animIndex = 0;
        animTick = 0;
        setFlag(16, false);
    }

    public void changeState(int newState) {
        setState(newState, -1);
    }

    /**
     * Switches to the state keeping one edge of the body box where it was: hAnchor 0 the left or
     * 2 the right edge, vAnchor 1 the top or 3 the bottom, -1 neither.
     */
    public void setAnim(int newState, int hAnchor, int vAnchor) {
        // The box is read before the switch, read again for frame 0 of the new state, and read a
        // third time after the move. With hAnchor 2, a right edge at 120 before and 116 after
        // moves the actor 4 pixels right, so the edge stays put.
        syncState();
        int oldX = hAnchor >= 0 ? mapBox[hAnchor] : 0;
        int oldY = vAnchor >= 0 ? mapBox[vAnchor] : 0;
        changeState(newState);
        syncState();
        int x = posX + (hAnchor >= 0 ? oldX - mapBox[hAnchor] : 0);
        int y = posY + (vAnchor >= 0 ? oldY - mapBox[vAnchor] : 0);
        moveTo(x, y);
        syncState();
    }

    // Shows the given frame of the current animation, from its first tick.
    public void setAnimTick(int frame, boolean advance) {
        animIndex = frame;
        animTick = 0;
    }

    // Every frame of an animation lasts one tick, so each tick is the first of its frame.
    private void animate() {
        // A held actor other than the player keeps its frame.
        if (hasFlag(1024) && this != player) {
            return;
        }
        animTick = 0;
        int frames = sprite == null ? 1 : sprite.getFrameCount(state);
        // Flag 16 is set on the tick the animation wraps to frame 0. With no sheet there is one
        // frame, so it is set every tick.
        if (++animIndex >= frames) {
            animIndex = 0;
            setFlag(16, true);
        } else {
            setFlag(16, false);
        }
    }

    // ---- boxes ----

    // The frame's attack box makes flag 65536 (the attack box is live) for as long as it shows.
    public void syncState() {
        fillBox(mapBox, 0);
        setFlag(65536, fillBox(extraBox, 1));
    }

    public void syncCells() {
        fillBox(hitBox, 2);
    }

    // Returns false, and leaves a box that overlaps nothing, when the frame has no such box.
    private boolean fillBox(short[] box, int type) {
        // With no sheet the body box is x -8 to 8 and y -16 to 0 around the position; for the
        // other box types the bottom, -17, lies above the top, -16, so the check below clears them
        // and the actor has no attack or reach box.
        if (sprite == null) {
            // an actor with no sheet has a small body box and no other
            box[0] = -8;
            box[1] = -16;
            box[2] = 8;
            box[3] = (short) (type == 0 ? 0 : -17);
        } else {
            sprite.fillHitBox(box, state, animIndex, hasFlag(1), type);
        }
        // A box of all zeros, or one with its bottom above its top, means the frame has none;
        // Short.MIN_VALUE in every field keeps it far off the map.
        if (box[3] < box[1] || box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
            box[0] = box[1] = box[2] = box[3] = Short.MIN_VALUE;
            return false;
        }
        // The sheet gives offsets from the position; they become map pixels here. Box order is
        // left, top, right, bottom.
        box[0] += posX;
        box[1] += posY;
        box[2] += posX;
        box[3] += posY;
        return true;
    }

    // ---- movement against the map ----

    // A wall stops an actor from every side: the codes isBlocking does not let pass.
    private static boolean isWall(int x, int y) {
        return !GameCanvas.isBlocking(GameCanvas.getTileAt(x, y));
    }

    // A floor that can be passed: stood on at the top of its column, passed from below or dropped
    // through.
    private static boolean isPassFloor(int tile) {
        return GameCanvas.isBlocking(tile) && GameCanvas.isStandable(tile);
    }

    private static boolean isTile(int x, int y, int tile) {
        return GameCanvas.getTileAt(x, y) == tile;
    }

    // Whether the feet moving down from fromY to y stop at y: on a wall, or on the top of a column of
    // floors that can be passed when they come from above it or a step below, unless the player
    // climbs or drops through them.
    private boolean landsOn(int x, int y, int fromY) {
        byte tile = GameCanvas.getTileAt(x, y);
        // A floor that can be passed stops the feet only if they come from above the middle of its
        // cell (fromY below tile top + 8) and the tile above is not standable, so only the top
        // floor of a column holds. The player drops through while canDropDown is set or in states
        // 16 to 21 or 47.
        return !GameCanvas.isBlocking(tile) || isPassFloor(tile) && fromY < (y >> 4 << 4) + 8
                && !GameCanvas.isStandable(GameCanvas.getTileAt(x, y - 16))
                && (this != player || !canDropDown && state != 20 && state != 21 && (state < 16 || state > 19) && state != 47);
    }

    public void sampleTiles() {
        syncState();
        int feet = mapBox[3];
        // Ahead is the side the actor moves to; a still actor uses its facing, flag 1 meaning
        // left.
        int ahead = velocityX > 0 || velocityX == 0 && !hasFlag(1) ? 1 : -1;
        stepBytes[0] = GameCanvas.getTileAt(posX, feet);
        // The ground samples are taken one pixel under the feet.
        stepBytes[1] = GameCanvas.getTileAt(mapBox[0], feet + 1);
        stepBytes[2] = GameCanvas.getTileAt(posX, feet + 1);
        stepBytes[3] = GameCanvas.getTileAt(mapBox[2], feet + 1);
        stepBytes[4] = GameCanvas.getTileAt(ahead > 0 ? mapBox[0] : mapBox[2], feet + 1);
        stepBytes[5] = GameCanvas.getTileAt(posX + (hasFlag(1) ? -16 : 16), feet + 1);
        stepBytes[6] = GameCanvas.getTileAt(ahead > 0 ? mapBox[2] + 1 : mapBox[0] - 1, feet + 1);
    }

    /**
     * Refreshes the probes of the surroundings for the current position and facing: ground,
     * drops, hazards, water, ledges, grab points, rails and ladders.
     */
    public void moveActor() {
        sampleTiles();
        // the reach box: an enemy sees the player through it (Enemy.updateSensors)
        syncCells();
        if (this == player) {
            // down held over a floor that can be passed drops through it
            canDropDown = (GameCanvas.isKeyPressed(4098) || GameCanvas.isKeyHeld(4098))
                    && isPassFloor(GameCanvas.getTileAt(posX, mapBox[3] + 8));
            inWater = GameCanvas.isWater(GameCanvas.getTileAt(posX, (mapBox[1] + mapBox[3]) / 2));
            slowMode = GameCanvas.isWater(stepBytes[0]);
            // the platform it stands on, and the last one it stood on
            platformIndex = PlayerSprite.blockingSprite == null ? -1 : PlayerSprite.blockingSprite.index;
            // platformRef keeps the last platform stood on when the player leaves it.
            if (platformIndex != -1) {
                platformRef = platformIndex;
            }
        }
        onGround = landsOn(mapBox[0], mapBox[3] + 1, mapBox[3]) || landsOn(posX, mapBox[3] + 1, mapBox[3])
                || landsOn(mapBox[2], mapBox[3] + 1, mapBox[3]);
        crouchAllowed = onGround;
        // a hazard hurts what stands on it, every frame once it is under the whole body
        boolean onHazard = landed && (GameCanvas.isHazard(stepBytes[1]) || GameCanvas.isHazard(stepBytes[2])
                || GameCanvas.isHazard(stepBytes[3]));
        hazardDamage = onHazard ? 1 : 0;
        fullyOnHazard = onHazard && GameCanvas.isHazard(stepBytes[1]) && GameCanvas.isHazard(stepBytes[3]);
        probeHands();
        probeRail();
        probeLadders();
        probeRailEnds();
    }

    /**
     * In front, at the hands: the top of a wall to hang from (ledgeGrab, hung at ledgeY) or a wall
     * to climb (climbUpFlag, clung to at edgeY + 47, where the actor is); the top of a wall just
     * above the head (ledgeAbove). Above the hands: a grab point (code 4) to swing from at (ceilX,
     * ceilY), and another ahead in its row to swing over to (grabAhead).
     */
    public void probeHands() {
        syncState();
        int front = hasFlag(1) ? mapBox[0] - 1 : mapBox[2] + 1;
        // Rounds the top of the body up to a tile boundary: a top of 33 gives 48, a top of 32
        // stays 32.
        int top = (mapBox[1] + 15) >> 4 << 4;
        boolean corner = isLedge(front, top);
        ledgeAbove = isLedge(front, top - 16);
        climbUpFlag = !corner && isWall(front, mapBox[1] + 8)
                && !GameCanvas.isStandable(GameCanvas.getTileAt(front, mapBox[1] + 8));
        ledgeGrab = corner || climbUpFlag;
        ledgeY = (corner ? top : top - 16) + 43;
        edgeY = posY - 47;
        grabAbove = false;
        int row = mapBox[1] - 1;
        // Three cells are tried, 12 pixels apart; the last grab point found sets ceilX and ceilY.
        for (int offset = -12; offset <= 12; offset += 12) {
            if (isTile(posX + offset, row, 4)) {
                grabAbove = true;
                // The middle of the cell: x 37 gives 32 | 8 = 40.
                ceilX = (posX + offset) >> 4 << 4 | 8;
                // The bottom of the grab cell plus the height from the top of the box to the
                // position, so the head ends just under that cell.
                ceilY = (row >> 4 << 4) + 16 + posY - mapBox[1];
            }
        }
        grabAhead = false;
        // Five cells ahead are scanned, 32 to 96 pixels from the actor.
        for (int offset = 32; offset <= 96; offset += 16) {
            grabAhead |= isTile(posX + (hasFlag(1) ? -offset : offset), row, 4);
        }
    }

    // The top of a wall at (x, top) with room above it, where the actor's own column is free too.
    private boolean isLedge(int x, int top) {
        return isWall(x, top) && !isWall(x, top - 1) && !isWall(posX, top - 1);
    }

    // Whether a rail (code 3) is at x: at or just above the head, hanging under it, or at or just
    // under the feet, on top of it.
    private boolean isRail(int x) {
        return isTile(x, mapBox[1] - 1, 3) || isTile(x, mapBox[1], 3) || isTile(x, mapBox[3] - 8, 3)
                || isTile(x, mapBox[3] + 8, 3);
    }

    /**
     * Along a rail: a rail at the head can be hung from (railAbove); a wall ahead stops the hands
     * (hangBlocked); where the rail ends one step ahead, the actor moves on from the middle of its
     * last cell (hangTransition, hangX).
     */
    public void probeRail() {
        syncState();
        int step = hasFlag(1) ? -16 : 16;
        // a jump moves the head more than a cell a frame: the rail is caught in the two cells above it
        railAbove = isTile(posX, mapBox[1] - 1, 3) || isTile(posX, mapBox[1] - 16, 3);
        hangBlocked = isWall(hasFlag(1) ? mapBox[0] - 1 : mapBox[2] + 1, (mapBox[1] + mapBox[3]) / 2);
        hangTransition = isRail(posX) && !isRail(posX + step);
        hangX = posX >> 4 << 4 | 8;
    }

    // ladders at the body and under the feet
    public void probeLadders() {
        syncState();
        int middle = (mapBox[1] + mapBox[3]) / 2;
        onLadder = GameCanvas.isLadder(GameCanvas.getTileAt(posX, middle));
        ladderContinues = GameCanvas.isLadder(GameCanvas.getTileAt(posX, mapBox[3] + 1));
        ladderTopReached = !onLadder && GameCanvas.isLadder(GameCanvas.getTileAt(posX, mapBox[3]));
        ladderBlocked = onLadder && isWall(posX, mapBox[1] - 1);
    }

    /**
     * Past the end of a rail, 32 pixels from the middle of its last cell as hangTransition leaves
     * the actor: the rail can be gone back to ahead (hangReturn); falling, the end can be caught at
     * the head (railEndAtHead) or under the feet (railEndAtFeet), from x railEndX.
     */
    public void probeRailEnds() {
        syncState();
        int ahead = hasFlag(1) ? -32 : 32;
        hangReturn = !isRail(posX) && isRail(posX + ahead);
        railEndAtHead = false;
        railEndAtFeet = false;
        railEndX = posX;
        // Cells 32 pixels behind and ahead are tried, only while falling. A cell counts when the
        // rail is in it and not 16 pixels back toward the actor, so it is the end of the rail
        // nearest the actor. If both sides match, the one ahead in x sets railEndX.
        for (int offset = -32; offset <= 32; offset += 64) {
            int end = (posX + offset) >> 4 << 4 | 8;
            if (velocityY > 0 && !isRail(posX) && isRail(end) && !isRail(end - offset / 2)) {
                railEndAtHead |= isTile(end, mapBox[1] - 1, 3) || isTile(end, mapBox[1], 3);
                railEndAtFeet |= isTile(end, mapBox[3] - 8, 3) || isTile(end, mapBox[3] + 8, 3);
                railEndX = end - offset;
            }
        }
    }

    public void alignVertical() {
        moveTo(posX, posY);
        syncState();
    }

    /**
     * Tests the body of the given facing, state and frame where a ledge would hold it: if a wall is
     * in its way, the ledge cannot be taken.
     */
    public void checkLedgeRoom(boolean mirrored, int testState, int frame) {
        if (sprite == null) {
            return;
        }
        short[] box = new short[4];
        sprite.fillHitBox(box, testState, frame, mirrored, 0);
        // The test box is placed where the hang would put the actor, and its two top corners and
        // its middle are tried.
        int y = climbUpFlag ? edgeY + 47 : ledgeY;
        if (isWall(posX + box[0], y + box[1]) || isWall(posX + box[2], y + box[1])
                || isWall(posX, y + (box[1] + box[3]) / 2)) {
            ledgeGrab = false;
            ledgeAbove = false;
        }
    }

    /**
     * One step of movement: acceleration, then the horizontal move stopped by walls, then the
     * vertical move landing on a slope segment or the ground, or stopped by a ceiling.
     */
    public void think() {
        if (accelX != 0) {
            int before = velocityX;
            velocityX += accelX;
            // friction stops the actor rather than turning it round
            if (before > 0 && velocityX < 0 || before < 0 && velocityX > 0) {
                velocityX = 0;
                accelX = 0;
            }
        }
        velocityY += accelY;
        // 4096 is 16 pixels a frame, one tile, so a fall cannot skip a whole row of ground between
        // two checks.
        if (velocityY > 4096) {
            velocityY = 4096;
        }
        syncState();
        int left = mapBox[0] - posX;
        int right = mapBox[2] - posX;
        int top = mapBox[1] - posY;
        int bottom = mapBox[3] - posY;
        int x = posXFixed + velocityX;
        int pixelX = x >> 8;
        // With noClip set, only the player goes through walls.
        if (!GameCanvas.noClip || this != player) {
            int edge = velocityX > 0 ? pixelX + right : pixelX + left;
            if (velocityX != 0 && (isWall(edge, posY + top + 1) || isWall(edge, posY + (top + bottom) / 2) || isWall(edge, posY + bottom - 1))) {
                // Moving right, the actor stops with its right edge on the last pixel before the
                // wall tile: edge 50 and right 8 give tile start 48 and x 47 - 8 = 39. Moving
                // left, its left edge lands on the first pixel after the tile.
                int tileEdge = velocityX > 0 ? (edge >> 4 << 4) - 1 - right : (edge >> 4 << 4) + 16 - left;
                x = tileEdge << 8;
                velocityX = 0;
            }
        }
        pixelX = x >> 8;
        int y = posYFixed + velocityY;
        int pixelY = y >> 8;
        landed = false;
        if (velocityY >= 0) {
            int feet = pixelY + bottom;
            int from = posY + bottom;
            // a slope carries the actor over the tiles beneath it, keeping its speed, so that a
            // slide goes on down it
            int height = GameCanvas.findPlatform(this, pixelX, pixelY)
                    ? GameCanvas.platformHeight(moveParam, pixelX, pixelY, velocityY) : pixelY;
            // On a slope the height comes from the platform, and the vertical speed is kept.
            if (moveParam != -1 && (height != pixelY || GameCanvas.isOnPlatform(this))) {
                y = height << 8;
                landed = true;
            } else if (landsOn(pixelX + left, feet, from) || landsOn(pixelX, feet, from) || landsOn(pixelX + right, feet, from)) {
                // Feet stop on the last pixel row above the ground tile: feet 70 and bottom 0 give
                // y 63.
                y = ((feet >> 4 << 4) - 1 - bottom) << 8;
                velocityY = 0;
                landed = true;
                moveParam = -1;
            } else if (landsOn(pixelX + left, feet + 1, feet) || landsOn(pixelX, feet + 1, feet) || landsOn(pixelX + right, feet + 1, feet)) {
                velocityY = 0;
                landed = true;
                moveParam = -1;
            }
        } else if (isWall(pixelX, pixelY + top)) {
            // Rising into a ceiling puts the head on the first row below the ceiling tile.
            y = (((pixelY + top) >> 4 << 4) + 16 - top) << 8;
            velocityY = 0;
        }
        setPosition(x, y);
        // slopeFlag is set only when the actor lands on a slope segment.
        slopeFlag = landed && moveParam != -1;
        onGround = landed;
        syncState();
    }

    // ---- kinds only Actor runs ----

    public void update() {
        switch (kind) {
            case 5:
            case 18:
                // effects play their animation once and go; the prompt bubble stays until released
                if (kind == 18 && hasFlag(16)) {
                    releaseSub();
                }
                break;
            case 16:
            case 34:
            case 40:
                updateShot();
                break;
            case 17:
                syncState();
                if (boxesOverlap(mapBox, player.mapBox) && player.hasEnergy()) {
                    player.recordKill(this);
                    // A pickup restores health only when actorParams[0] is above 0.
                    if (actorParams[0] > 0) {
                        player.restoreHealth(actorParams[0]);
                    }
                    releaseSub();
                }
                break;
            case 19:
            case 35:
            case 42:
                updatePlatform();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                updateMarker();
                break;
            case 14:
                // the left end of a slope registers it while in play, the next actor its right end
                if (!isSlopeRegistered()) {
                    // The right end is the actor in the next slot, so a slope's left end must
                    // never be the last actor of the table.
                    GameCanvas.addPlatform(this, actors[index + 1], actorParams[0] != 0);
                }
                break;
            default:
                break;
        }
    }

    private boolean isSlopeRegistered() {
        for (int slot = 0; slot < 4; slot++) {
            if (GameCanvas.platforms[slot][0] == this) {
                return true;
            }
        }
        return false;
    }

    private void updateShot() {
        velocityY += accelY;
        setPosition(posXFixed + velocityX, posYFixed + velocityY);
        syncState();
        if (kind == 16) {
            for (int index = 0; index < triggerCount; index++) {
                Actor other = triggerActors[index];
                // A kind 16 shot hits the first live enemy it overlaps and goes; other shots hit
                // the player, for 2 when their damage is 0.
                if (other instanceof Enemy && other.hasEnergy() && boxesOverlap(mapBox, other.mapBox)) {
                    other.applyDamage(damage, posX < other.posX);
                    releaseSub();
                    return;
                }
            }
        } else if (player.hasEnergy() && boxesOverlap(mapBox, player.mapBox)) {
            player.applyDamage(damage > 0 ? damage : 2, posX < player.posX);
            releaseSub();
            return;
        }
        // A shot also goes when it hits a wall or falls below the height of map layer 2.
        if (isWall(posX, posY) || posY > GameCanvas.layerPixelHeight[2]) {
            releaseSub();
        }
    }

    /**
     * Invisible markers that act once the player walks past them: kind 10 starts the event that
     * lists it, 11 is a checkpoint, 12 ends the level and 13 holds the player and the enemies in
     * an arena (from x actorParams[1] to actorParams[2]) until the boss's bar is cleared.
     */
    private void updateMarker() {
        if (kind == 10 && subPhase == 1) {
            // the event has run: the marker is done
            if (GameCanvas.activeEvent != this) {
                releaseSub();
            }
            return;
        }
        // A marker acts once the player is at or past its x, is alive, and no event is running.
        if (player.posX < posX || !player.hasEnergy() || GameCanvas.activeEvent != null) {
            return;
        }
        if (kind == 10) {
            int event = GameCanvas.findEvent(index);
            if (event >= 0) {
                subPhase = 1;
                GameCanvas.eventIndex = event;
                GameCanvas.eventFrame = 0;
                GameCanvas.activeEvent = this;
                GameCanvas.startEvent();
                return;
            }
        } else if (kind == 11) {
            GameCanvas.requestReset(index);
        } else if (kind == 13) {
            // While a boss is present, the arena limits are set again every frame and the marker
            // is kept. Once the boss is gone, the limits are removed and the marker is released.
            if (GameCanvas.boss != null) {
                GameCanvas.setCameraLimit(actorParams[1], -1, 0);
                GameCanvas.setCameraLimit(actorParams[2], -1, 1);
                return;
            }
            GameCanvas.setCameraLimit(-1, -1, 0);
            GameCanvas.setCameraLimit(-1, -1, 1);
        } else {
            GameCanvas.levelComplete();
            GameCanvas.subState = 7;
            GameCanvas.transitionTimer = 0;
            GameCanvas.beginUnload();
        }
        // A kind 10 marker with no event listing it is released here too.
        releaseSub();
    }

    // A platform rides back and forth over actorParams[0] pixels and carries the player with it.
    private void updatePlatform() {
        if (actorParams[0] == 0) {
            return;
        }
        if (velocityX == 0) {
            velocityX = 256;
        }
        // The start of the ride is read from the table at this slot, so only an actor of the
        // level's table can be a platform. 256 is one pixel a frame, and the direction turns at
        // the start and at start + actorParams[0].
        int start = tableX[index];
        if (posX >= start + actorParams[0] && velocityX > 0 || posX <= start && velocityX < 0) {
            velocityX = -velocityX;
        }
        setPosition(posXFixed + velocityX, posYFixed);
        // The player rides along when standing on it: either as blockingSprite or landed with its
        // feet on the pixel just above the platform's top and its x within the platform.
        if (PlayerSprite.blockingSprite == this || player.landed && player.posY == mapBox[1] - 1 && player.posX >= mapBox[0] && player.posX <= mapBox[2]) {
            player.setPosition(player.posXFixed + velocityX, player.posYFixed);
        }
        syncState();
    }

    public void paint(Graphics g, int cameraX, int cameraY) {
        if (sprite != null) {
            sprite.drawAnimFrame(g, state, animIndex, posX - cameraX, posY - cameraY, hasFlag(1) ? 1 : 0, 0, 0);
        }
    }

    public void drawHealthBar(Graphics g, int cameraX, int cameraY) {
    }

    public void drawBar(Graphics g, int x, int y, int percent, int color) {
        g.setColor(0);
        g.fillRect(x, y, 26, 5);
        g.setColor(color);
        // Percent 0 to 100 fills 0 to 24 pixels inside the 26 by 5 frame: 50 gives 12.
        g.fillRect(x + 1, y + 1, percent * 24 / 100, 3);
    }

    // ---- combat ----

    public boolean hasEnergy() {
        return energy > 0;
    }

    public boolean isDead() {
        return energy <= 0;
    }

    public boolean isVulnerable() {
        return true;
    }

    public void applyDamage(int amount, boolean attackerOnLeft) {
        setFlag(2048, attackerOnLeft);
        damageTaken += amount;
    }

    public int getDamageTaken() {
        return damageTaken;
    }

    public void clearDamageTaken() {
        damageTaken = 0;
    }

    public int touchScore(Actor victim) {
        return boxesOverlap(mapBox, victim.mapBox) ? damage : 0;
    }

    // ---- checkpoints ----

    public void enterState(boolean restoring) {
        moveMode = 2;
        setFlag(4096, false);
    }

    public void saveState() {
        savedX = posX;
        savedY = posY;
        savedState = state;
        savedFlags = flags;
        savedEnergy = energy;
        savedPhase = subPhase;
    }

    public void loadState() {
        flags = savedFlags;
        energy = savedEnergy;
        subPhase = savedPhase;
        // an actor already done at the save (killed, taken) stays done
        if (hasFlag(4096) && moveMode == 4) {
            return;
        }
        // enterState clears flag 4096 and sets moveMode 2, putting the actor back in play before
        // it is placed.
        setState(savedState, savedState);
        enterState(true);
        resetState(savedX, savedY);
    }

    public void resetState(int x, int y) {
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        damageTaken = 0;
        // A reset also ends any script part and any walk under way.
        scripted = false;
        walking = false;
        moveTo(x, y);
        syncState();
    }
}
