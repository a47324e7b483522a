/*
 * Writes every resource the game opens into src/main/resources/. Run from the repository root:
 *
 *     java tools/MakeResources.java
 *
 * The layouts GameCanvas reads are in ../shared/formats.md. The ones read by code outside
 * GameCanvas are fixed here (all fields big-endian):
 *
 * SpriteSheet blob (SpriteSheet.load; the /f blobs, the /ia, /ib and /l entries):
 *   u8  imageCount P >= 1;  P x { s32 pngLength; u8 png[pngLength] }  palette p = image p
 *   u16 frameCount F;       F x { s16 x, y, w, h, ox, oy }             source rect in the image;
 *                                                                      (ox, oy) = its pixel on the draw point
 *   u8  boxTypes B;         F x B x { s16 left, top, right, bottom }   relative to the draw point,
 *                                                                      unmirrored; all 0 = no box
 *   u16 animCount A;        A x { u8 length L; L x u16 frame }
 *   If F == 0 and the load mode is > 0, frame t is grid cell t (mode x mode) of image 0, row-major
 *   (the tilesets, mode 16). Box types: 0 = body, 1 = attack, 2 = reach. On an actor sheet the
 *   animation index is the actor's state; actor art faces right (player) or left (enemies) unmirrored.
 *
 * Actor common data in /c (Actor.loadCommonData), between the level sprite masks and the trig tables:
 *   s8 kindCount K;  K x s8 spriteIndex (-1 = none);  K x s16 defaultExtent;
 *   s8 settingCount S;  S x s16 setting (Actor.getSetting; missing ones read 0);  s16 spawnDataCount
 *
 * Map cells (MAPS): the collision code of layer 2, which follows GameCanvas's predicates (isBlocking
 * is true where an actor may pass, so the others are walls; isStandable where it may stand on the
 * top; getTile reads 12, a wall, left and right of the map and -1 below it), and the drawn tile of
 * layer 1 (FF: none):
 *   '.' -1  air                          '#'  0  ground: wall and floor
 *   'H'  1  ladder (isLadder)            '^'  1  the same code drawn as a hazard (isHazard)
 *   '~'  2  water (isWater)              '-'  3  rail to hang from and move along
 *   '+'  4  grab point to swing from     '='  8  floor to drop through
 *   '7'  7  wall to climb: no floor
 * Codes 1 to 4 and 8 are passed, and stood on at the top of their column.
 *
 * Actor table of a /s entry (Actor.loadActorTable), after the entry's 8-byte header:
 *   s16 count;  count x { s8 kind; s16 x; s16 y (pixels, feet); s8 flags (bit 0 = facing flag 1);
 *                         s8 paramCount; paramCount x s16 param }
 */

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class MakeResources {
    static final Path OUT = Path.of("src/main/resources");

    // Glyph codes: code c is font frame c and draws GLYPHS.charAt(c). GameCanvas fixes the digits
    // at 0..9 (toDigits), '*' at 12 and '%' at 13 (charCode), and '-' at -3, which SpriteSheet draws
    // with frame 10. A newline is -1.
    static final String GLYPHS = "0123456789- *%ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?:'/()+";

    /**
     * Ids 0 to 83; the highest set below is 77.
     */
    static final String[] TEXT = new String[84];

    static {
        // Every id still gets a label: unset ones hold "-", written as the single code -3.
        Arrays.fill(TEXT, "-");
        TEXT[0] = "New game";
        TEXT[2] = "Continue";
        TEXT[3] = "Start a new game?\nSaved progress will be lost.";
        TEXT[4] = "Options";
        TEXT[7] = "About";
        TEXT[8] = "Records";
        TEXT[9] = "Exit";
        TEXT[10] = "Sound ";
        TEXT[11] = "Resume";
        TEXT[12] = "Main menu";
        TEXT[13] = "Restart";
        TEXT[14] = "Restart from\nthe checkpoint?";
        TEXT[15] = "Lives ";
        TEXT[16] = "Game over";
        TEXT[17] = "Difficulty ";
        TEXT[18] = "Easy";
        TEXT[19] = "Normal";
        TEXT[20] = "Hard";
        TEXT[21] = "Extreme";
        TEXT[22] = "Reset records";
        TEXT[23] = "Reset all records?";
        TEXT[24] = "Records reset.";
        TEXT[25] = "OK";
        TEXT[26] = "Back";
        TEXT[27] = "Yes";
        TEXT[28] = "OK";
        TEXT[29] = "No";
        TEXT[30] = "Next";
        TEXT[32] = "Enable sound?";
        TEXT[33] = "How to play\n\n4 6: walk\n2: jump\n8: crouch\n5: attack\n"
                + "Left soft key: pause\n\nBeat every enemy\nand reach the end\nof the level.\n\n"
                + "Pick up items\nto heal.\n\nA full rage bar\nmakes you stronger.";
        TEXT[35] = "Exit the game?";
        TEXT[36] = "Quit to the main menu?";
        TEXT[37] = "Press any key";
        TEXT[38] = "About\n\nA side-scrolling\nfighting game.\n\nPlaceholder art\nand music.\n\n"
                + "Made with Java ME\n(MIDP 2.0, CLDC 1.1).\n\nThanks for playing!";
        TEXT[39] = "Continue?";
        TEXT[40] = "Level ";
        TEXT[41] = "Halt! No one passes\nthis gate.";
        TEXT[55] = "Level complete";
        TEXT[56] = "Kills";
        TEXT[57] = "Max combo";
        TEXT[58] = "Items";
        TEXT[59] = "Deaths";
        TEXT[60] = "Time bonus";
        TEXT[61] = "Total";
        TEXT[63] = "Rank D";
        TEXT[64] = "Rank C";
        TEXT[65] = "Rank B";
        TEXT[66] = "Rank A";
        TEXT[67] = "Rank S";
        TEXT[68] = "Not enough rage!";
        TEXT[70] = "The last enemy falls.\n\nThe streets are\nquiet again.\n\nYou walk home\nin the rain,\n"
                + "a hero nobody\nwill remember.\n\nThe end.";
        TEXT[71] = "You win!";
        TEXT[72] = "Try again!";
        TEXT[73] = "The end";
        TEXT[74] = "Rage full!";
        TEXT[75] = "New skill unlocked:\nExtreme";
        TEXT[77] = "The last enemy falls,\nbut too late.\n\nThe streets are\nquiet, and empty.\n\n"
                + "Play again for\na better ending.\n\nThe end.";
    }

    static short code(char character) {
        if (character == '\n') {
            return -1;
        }
        // Checked before the lookup. GLYPHS holds '-' at index 10, which would give code 10
        // instead of the -3 GameCanvas expects.
        if (character == '-') {
            return -3;
        }
        // Lower case draws with the capital glyph: 'a' and 'A' both give 14.
        int code = GLYPHS.indexOf(Character.toUpperCase(character));
        // Any character missing from GLYPHS, such as ';', stops the run here, so every TEXT label
        // must use only those glyphs.
        if (code < 0) {
            throw new IllegalArgumentException("no glyph for '" + character + "'");
        }
        return (short) code;
    }

    // Map cells, as in the table at the top. Levels pick a map through levelMaps in /c.
    static final String CELLS = ".#H^~-+=7";
    /**
     * Parallel to CELLS: the cell at CELLS index i writes CODES[i] to layer 2 and DRAWN[i] to
     * layer 1, so '=' (index 7) gives code 8 and tile 1.
     */
    static final int[] CODES = {-1, 0, 1, 1, 2, 3, 4, 8, 7};
    /**
     * 0xFF is no tile. '#' and '7' share tile 0; 'H' and '^' share code 1 but draw tiles 2 and 3.
     */
    static final int[] DRAWN = {0xFF, 0, 2, 3, 4, 5, 6, 1, 0};

    /**
     * One string per 16 px row, top first. Every row of a map needs the same length, as maps()
     * takes the width from row 0. Map 0 is 80 x 21 cells, 1280 x 336 px.
     */
    static final String[][] MAPS = {{
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................#######.........",
        "..............................................###...............................",
        "..............................................###...............................",
        "........................................##########..............................",
        "........................................##########..............................",
        "##############################....###########################...################",
        "##############################....###########################...################",
    }, {
        // Level 3: the ladder, the ledge, the rail over the water, the hazard, the floor to drop
        // through, the slope, the grab points over a pit and a wall to climb; then flat ground.
        "................................................................................................................................................................",
        "................................................................................................................................................................",
        "..........................----------------......................................................................................................................",
        "................................................................................................................................................................",
        "................................................................................................................................................................",
        "................................................................................................................................................................",
        "............................................................................+....+..............................................................................",
        "......................########..................................................................................................................................",
        "......................########..................................................................................................................................",
        "......................########.................................................................77...............................................................",
        "......................########.................................................................77...............................................................",
        "......................########.........................======....==#########...................77...............................................................",
        "......................########.....................................#########...................77...............................................................",
        "............==################.....................................#########...................77...............................................................",
        "............HH################.....................................#########...................77...............................................................",
        "............HH################~~~~~~~~~~~~~~#####^^^########################............############............................................................",
        "............HH################~~~~~~~~~~~~~~################################............############............................................................",
        "............HH################~~~~~~~~~~~~~~################################............############............................................................",
        "............HH################~~~~~~~~~~~~~~################################............############............................................................",
        "################################################################################################################################################################",
        "################################################################################################################################################################"
    }};

    /**
     * Level i plays MAPS[LEVEL_MAPS[i]]. Levels 0 and 1 share map 0, which is why their actors use
     * floor(x) and level 2's use floor(1, x).
     */
    static final int[] LEVEL_MAPS = {0, 0, 1};

    // Actors per level: kind, x, y (pixels; y = feet, or the top for platforms), flags, params.
    // y = floor(x) stands the actor on the ground of map 0. Flag 1 clear: the player faces right,
    // enemies face left (Enemy sets flag 1 = !facingLeft). Kinds 10, 11, 12 and 13 are invisible
    // markers the player walks past: 10 starts the event that lists it (params[1] == 1: the event
    // can be skipped), 11 is a checkpoint, 12 ends the level, 13 holds the player and the enemies
    // between x params[1] and params[2] until the boss's bar is cleared. Kind 35 is a platform
    // that rides params[0] pixels to the right and back; kind 6 an actor of an event. Kind 14 marks
    // the left end of a slope whose right end is the next actor, kind 15 (params[0] == 1: it can
    // be slid down); it is a slope while it is in play. Kinds 19 and 42 are blocks that ride like
    // kind 35 (params[0] == 0: they stay). Kind 9 is an invisible waypoint, named by its index in
    // the table. params[0] is the energy of enemy kinds 2, 3 and 33. Kind 33's params[1] is its
    // type: 0 shoots, 1 charges, 2 jumps at the player, 3 also jumps to those of the waypoints
    // params[2..4] that lie on its level (Enemy.resetState rolls type 0, 1 or 2 again when the
    // level starts). Kind 39 flies: params[0] 0 drops params[1] things and flies off, 1 the same
    // more slowly from state 12 (an event sets it), 3 drops params[1] things on each pass between
    // the waypoints params[3] (left) and params[4] (right), then waits at the end it came back to,
    // to catch the player; params[2] is its energy.
    static final int[][][] ACTORS = {{
        {1, 40, floor(40), 0},
        {17, 150, floor(150), 0, 1},
        {2, 300, floor(300), 0, 30, 0, 0, 0},
        {11, 420, floor(420), 0},
        {35, 496, 288, 0, 48, 0},
        {10, 600, floor(600), 0, 0, 1},
        {6, 760, floor(760), 1},
        {3, 640, 200, 0, 30, 0},
        {17, 680, floor(680), 0, 1},
        {2, 900, floor(900), 0, 30, 0, 0, 0},
        {12, 1200, floor(1200), 0},
    }, {
        {1, 40, floor(40), 0},
        {2, 260, floor(260), 0, 30, 0, 0, 0},
        {17, 700, floor(700), 0, 1},
        // past x 800, the reach of the arena's locked view, so that the arena does not hold it
        {2, 900, floor(900), 0, 30, 0, 0, 1},
        // the boss steps back until the block at x 640 stops it; params[5] (its heal step) is a
        // divisor: 60 never offers the heal
        {23, 620, floor(620), 0, -1, -1, -1, -1, 60, 60, 0, 0},
        // past the pit, the arena: the one screen from x 400 to the block
        {13, 560, floor(560), 0, 0, 400, 640},
        {12, 1240, floor(1240), 0},
    }, {
        {1, 40, floor(1, 40), 0},
        // the slope from the ground up to the high ground, which can be slid down
        {14, 991, 239, 0, 1},
        {15, 1055, 175, 0},
        {3, 1700, 180, 0, 30, 0},
        {35, 1900, 288, 0, 48, 0},
        {2, 1800, floor(1, 1800), 0, 30, 0, 0, 0},
        {3, 2000, 200, 0, 30, 0},
        {19, 1680, 240, 0, 0},
        {33, 1760, floor(1, 1760), 0, 30, 0},
        {42, 1960, 240, 0, 40},
        {33, 2080, floor(1, 2080), 0, 30, 1},
        {33, 2160, floor(1, 2160), 0, 30, 2},
        // its waypoints are the grabber's, above its level: on flat ground it has none to jump to
        {33, 2240, floor(1, 2240), 0, 30, 3, 17, 18, 18},
        // starts the event that sets the slow dropper (actor 15) going
        {10, 2260, floor(1, 2260), 0},
        {39, 2300, 200, 0, 0, 3, 30},
        {39, 2340, 200, 0, 1, 3, 30},
        // faces right: it waits at its left waypoint, far enough from the level's end
        {39, 2200, 280, 1, 3, 2, 30, 17, 18},
        {9, 2200, 280, 0},
        {9, 2320, 280, 0},
        {12, 2480, floor(1, 2480), 0},
    }};

    // Events per level: { length in frames, then per actor: actor index, its commands... }; the
    // event lists its start marker (kind 10, no commands), which is how the marker finds it.
    // A command is { frame, op, arg, x, y }, 8 bytes in /s (s16 frame; u8 op; s8 arg; s16 x;
    // s16 y), run by Actor when the event frame reaches its frame: op 0 sets state arg; op 1
    // walks to pixel x at arg pixels a frame; op 2 places the actor at (x, y); op 3 shows text x
    // (-1 hides it).
    static final int[][][][] EVENTS = {{
        {{60}, {5}, {6, 0, 3, 0, 41, 0, 0, 1, 2, 680, 0, 50, 3, 0, -1, 0}},
    }, {}, {
        // the marker waits in state 7, so play goes on
        {{2}, {13, 0, 0, 7, 0, 0}, {15, 0, 0, 12, 0, 0}},
    }};

    static int floor(int x) {
        return floor(0, x);
    }

    // The feet y of an actor standing at x on the given map: over its first cell that is not air.
    static int floor(int mapIndex, int x) {
        String[] map = MAPS[mapIndex];
        for (int row = 0; row < map.length; row++) {
            // Any cell but '.' counts, so a rail, ladder or water cell above the ground sets the
            // feet there too. An x past the row's end throws.
            if (map[row].charAt(x / 16) != '.') {
                // The feet sit one pixel above the cell: on map 0, x 40 reaches '#' in row 19,
                // giving 303.
                return row * 16 - 1;
            }
        }
        throw new IllegalArgumentException("no ground under x " + x);
    }

    // Sprite index of each actor kind (the /ia and /ib entries: 0 player, 1 effects, 2 pickups,
    // 3 objects, 4 misc, 5 HUD, 6 ending, 7 enemy kind 2, 8 enemy kind 3, 9 boss and kind 39, 10 kind 33,
    // 11 the blocks of kinds 19 and 42).
    static byte[] kindSprites() {
        // Kinds 0 to 44, each defaulting to sheet 4. The count is written as one byte.
        byte[] sprites = new byte[45];
        Arrays.fill(sprites, (byte) 4);
        sprites[1] = 0;
        for (int kind : new int[]{5, 16, 18, 34, 40}) {
            sprites[kind] = 1;
        }
        sprites[17] = 2;
        for (int kind : new int[]{20, 26, 35}) {
            sprites[kind] = 3;
        }
        for (int kind : new int[]{9, 10, 11, 12, 13, 14, 15}) {
            sprites[kind] = -1;
        }
        // Sheet indices follow container order: 0 to 6 are the /ia entries in main and 7 to 11 the
        // /ib ones, so reordering either list moves them.
        sprites[2] = 7;
        sprites[3] = 8;
        for (int kind : new int[]{23, 39}) {
            sprites[kind] = 9;
        }
        sprites[33] = 10;
        sprites[19] = 11;
        sprites[42] = 11;
        return sprites;
    }

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        write("t", text());
        write("f", menus());
        write("sou", container(List.of(midi(80, 84, 72))));
        write("mu0", midi(60, 64, 67, 72, 67, 64, 60));
        write("mu1", midi(57, 60, 64, 60, 57, 55, 57));
        write("mu2", midi(64, 62, 60, 55, 48));
        write("mu3", midi(60, 64, 67, 72, 76, 79, 84));
        write("cmcc.png", png(120, 60, 0, 0, 120, 60, 0xFF2060C0, 10, 10, 100, 40, 0xFFFFFFFF));
        write("bwlogo.png", png(120, 60, 0, 0, 120, 60, 0xFF202020, 10, 10, 100, 40, 0xFFC02020));
        write("imanimal.png", png(120, 60, 0, 0, 120, 60, 0xFF206020, 10, 10, 100, 40, 0xFFE0E040));
        write("lg3.png", png(120, 60, 0, 0, 120, 60, 0xFF602060, 10, 10, 100, 40, 0xFFE0E0E0));
        write("splash1", png(240, 320, 0, 0, 240, 320, 0xFF101830, 20, 100, 200, 60, 0xFFC02020));
        write("c", global());
        write("ia", container(List.of(
                actorSheet(24, 48, 12, 48, 0xFF3070E0, 1,
                        new int[]{-10, -46, 10, 0, 8, -40, 40, -16, 0, -48, 80, 0},
                        23, 24, 25, 26, 27, 28, 29, 30, 105),
                actorSheet(16, 16, 8, 8, 0xFFF0A020, 0, new int[]{-8, -8, 8, 8, -8, -8, 8, 8}),
                actorSheet(12, 12, 6, 12, 0xFF30C040, 0, new int[]{-6, -12, 6, 0}),
                actorSheet(48, 12, 24, 0, 0xFF909090, 0, new int[]{-24, 0, 24, 12}),
                actorSheet(24, 48, 12, 48, 0xFF9040C0, 1,
                        new int[]{-10, -46, 10, 0, 8, -40, 40, -16, 0, -48, 80, 0}),
                hud(),
                ending())));
        write("ib", container(List.of(
                actorSheet(24, 48, 12, 48, 0xFFD03030, -1,
                        new int[]{-10, -46, 10, 0, -40, -40, -8, -16, -80, -48, 0, 0}, 3, 43),
                actorSheet(32, 24, 16, 24, 0xFFD07030, -1,
                        new int[]{-14, -22, 14, 0, -32, -20, -8, -4, -80, -24, 0, 0}, 4, 7),
                actorSheet(40, 64, 20, 64, 0xFF801818, -1,
                        new int[]{-18, -62, 18, 0, -56, -50, -12, -20, -100, -64, 0, 0}, 5),
                // kind 33: the attack box lives in its slam, charge, jump and close attack states
                // (on the boss's sheet it lived in state 5, which is kind 33's death)
                actorSheet(24, 48, 12, 48, 0xFF30A0A0, -1,
                        new int[]{-10, -46, 10, 0, -40, -40, -8, -16, -80, -48, 0, 0},
                        10, 22, 23, 24, 28, 29, 33),
                // kinds 19 and 42: PlayerSprite keeps the player on them while its feet are 11 px
                // or more above their bottom, and the frame after landing falls up to 16 px more
                actorSheet(48, 32, 24, 0, 0xFF806040, 0, new int[]{-24, 0, 24, 32}))));
        write("l", container(List.of(
                tiles(png(16, 16, 0, 0, 16, 16, 0xFF182838)),
                tiles(png(112, 16,
                        0, 0, 16, 16, 0xFF805030, 0, 0, 16, 3, 0xFF40A040,
                        16, 0, 16, 6, 0xFFA0A0A0,
                        34, 0, 3, 16, 0xFFC09050, 43, 0, 3, 16, 0xFFC09050,
                        32, 4, 16, 2, 0xFFC09050, 32, 11, 16, 2, 0xFFC09050,
                        48, 8, 16, 8, 0xFFD02020,
                        64, 0, 16, 16, 0xFF2050C0,
                        80, 0, 16, 4, 0xFF606060,
                        100, 4, 8, 8, 0xFFC0C0C0)))));
        write("m", maps());
        write("s", scripts());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.printf("%-13s %6d bytes%n", name, data.length);
    }

    /** The offset-table container: s16 n; s32 end[n] (from the end of the table); the entries. */
    static byte[] container(List<byte[]> entries) throws IOException {
        Bytes out = new Bytes();
        out.writeShort(entries.size());
        int end = 0;
        for (byte[] entry : entries) {
            // Cumulative end offsets: entries of 10 and 20 bytes give 10 and 30. Entry i starts
            // where entry i - 1 ends, after the 2 + 4n byte table.
            out.writeInt(end += entry.length);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return out.toByteArray();
    }

    static byte[] text() throws IOException {
        Bytes out = new Bytes();
        out.writeShort(TEXT.length);
        for (String label : TEXT) {
            // Length in codes, one per char with '\n' included: "OK" is 2.
            out.writeShort(label.length());
        }
        for (String label : TEXT) {
            for (char character : label.toCharArray()) {
                out.writeShort(code(character));
            }
        }
        return out.toByteArray();
    }

    static byte[] menus() throws IOException {
        Sheet background = new Sheet(0);
        background.frame(240, 320, 0, 0, 0xFF182040, 0, 24, 240, 40, 0xFF283060);

        // Icon id and id + 1 (highlighted) for the main menu items 0, 2, 4, 8, 10, 12; drawn at x 100.
        int[] colours = {0xFF3060C0, 0xFF30A060, 0xFFA08030, 0xFF606060, 0xFF8040A0, 0xFF40A0A0, 0xFFC04040};
        Sheet icons = new Sheet(0);
        // Seven pairs, frames 0 to 13. Frame id is plain, and id + 1 is the same fill inside a 2
        // px white border. colours needs one entry per pair.
        for (int id = 0; id < 14; id += 2) {
            int colour = colours[id / 2];
            icons.frame(120, 24, 40, 12, colour);
            icons.frame(120, 24, 40, 12, 0xFFFFFFFF, 2, 2, 116, 20, colour);
        }

        Sheet font = new Sheet(0);
        // Frame c is glyph c, so only appending to GLYPHS keeps existing codes. An insertion moves
        // every later code, '*' 12 and '%' 13 among them.
        for (int code = 0; code < GLYPHS.length(); code++) {
            char glyph = GLYPHS.charAt(code);
            int colour = Character.isDigit(glyph) ? 0xFFFFFFFF
                    : Character.isLetter(glyph) ? 0xFFE0E0E0 : glyph == ' ' ? 0 : 0xFFF0D040;
            font.frame(6, 9, 0, 0, colour);
        }

        Bytes out = new Bytes();
        byte[] blob = background.blob();
        out.writeInt(blob.length);
        out.write(blob);
        blob = icons.blob();
        out.writeInt(blob.length);
        out.write(blob);
        blob = font.blob();
        // The font's length is an s16, unlike the two s32 lengths before it, so its blob must stay
        // under 32768 bytes.
        out.writeShort(blob.length);
        out.write(blob);
        return out.toByteArray();
    }

    /**
     * An actor sheet: four frames of one size in four shades, then the same four with the attack
     * box (box type 1) live and a mark where it reaches; 151 animations (one per state) each
     * cycle through four of them, the attack states through the attacking ones. front = 1 or -1
     * marks the right or left side the art faces, 0 none. boxes = [left, top, right, bottom] per
     * box type.
     */
    static byte[] actorSheet(int width, int height, int ox, int oy, int colour, int front, int[] boxes,
            int... attackStates) throws IOException {
        Sheet sheet = new Sheet(3);
        // Calm frames keep the body and reach boxes but zero the attack box (ints 4 to 7), which
        // the format reads as no box. A body-only array has nothing to clear.
        int[] calm = boxes.clone();
        if (boxes.length > 4) {
            Arrays.fill(calm, 4, 8, 0);
        }
        for (int attacking = 0; attacking < 2; attacking++) {
            for (int shade = 0; shade < 4; shade++) {
                // Frames 0 to 3 are calm and 4 to 7 attacking, each shade 24 brighter: shade 3
                // attacking adds 132 per channel.
                int[] picture = {0, 0, width, height, brighter(colour, shade * 24 + attacking * 60)};
                if (front != 0) {
                    // The dark mark sits on the facing edge, the right quarter for front 1 and the
                    // left for -1. Width 24 puts it at x 18 or 0, 6 px wide.
                    int markX = front > 0 ? width - width / 4 : 0;
                    // With height 48 the mark is at y 16 while attacking and y 6 otherwise.
                    int markY = attacking == 1 ? height / 3 : height / 8;
                    picture = concat(picture, new int[]{markX, markY, width / 4, height / 8, 0xFF000000});
                }
                sheet.frame(width, height, ox, oy, attacking == 1 ? boxes : calm, picture);
            }
        }
        // One animation per state, 0 to 150. An attack state above 150 matches none.
        for (int anim = 0; anim < 151; anim++) {
            int first = 0;
            for (int state : attackStates) {
                if (state == anim) {
                    first = 4;
                }
            }
            sheet.anim(anim, first, first + 1, first + 2, first + 3);
        }
        return sheet.blob();
    }

    /**
     * HUD (sprites[5]). Frames: 0, 1 up arrow dim/bright; 2 combo label; 3..12 combo digits 0..9;
     * 13 gameplay soft-key icon; 14 boss-bar cap; 15, 16 down arrow dim/bright; 17..21 sparkle;
     * 22..24 status panels; 25..32 portraits (two frames each of normal, attack, power, hurt);
     * 33 HP bar cap; 34, 35 right/left soft-key backgrounds; 36 rage bar cap.
     * Animations: 0 up arrow; 1 down arrow; 2 sparkle; 11..14 portraits; 15, 19, 20 status panels;
     * 16 HP bar cap; 17 rage bar cap; the others are empty.
     */
    static byte[] hud() throws IOException {
        Sheet hud = new Sheet(0);
        hud.frame(24, 10, 12, 5, 0xFF806020);
        hud.frame(24, 10, 12, 5, 0xFFFFD040);
        // Digits are drawn right of the label, 16 px apart, from x 236 leftward.
        hud.frame(40, 14, 56, 0, 0xFFFFD040);
        for (int digit = 0; digit < 10; digit++) {
            hud.frame(14, 16, 15, 0, brighter(0xFFC08000, digit * 12));
        }
        hud.frame(10, 8, 0, 0, 0xFFE0E0E0);
        hud.frame(6, 11, 6, 0, 0xFFC0C0C0);
        hud.frame(24, 10, 12, 5, 0xFF806020);
        hud.frame(24, 10, 12, 5, 0xFFFFD040);
        // Five squares of 2 to 10 px, frames 17 to 21, each centred 5 px below the draw point (oy
        // = size / 2 - 5).
        for (int size = 2; size <= 10; size += 2) {
            hud.frame(size, size, size / 2, size / 2 - 5, brighter(0xFFC0C0FF, size * 6));
        }
        hud.frame(36, 30, 0, 0, 0xFF404060);
        hud.frame(36, 30, 0, 0, 0xFF405060);
        hud.frame(36, 30, 0, 0, 0xFF504060);
        int[] portraits = {0xFF3070E0, 0xFFE07030, 0xFFE0C030, 0xFFE03030};
        for (int portrait : portraits) {
            // With (-4, -3) on the draw point, the portrait's top left lies 4 px right of it and 3
            // px below.
            hud.frame(28, 24, -4, -3, portrait);
            hud.frame(28, 24, -4, -3, brighter(portrait, 40));
        }
        hud.frame(16, 10, 0, 0, 0xFF806040);
        hud.frame(60, 25, 72, 0, 0xFF303030);
        hud.frame(60, 25, 20, 0, 0xFF303030);
        // Drawn at y -5 over the rage bar rows 15..24.
        hud.frame(18, 10, 0, -20, 0xFF806040);

        hud.anim(0, 0, 1, 0, 1);
        hud.anim(1, 15, 16, 15, 16);
        hud.anim(2, 17, 18, 19, 20, 21);
        hud.anim(11, 25, 26);
        hud.anim(12, 27, 28);
        hud.anim(13, 29, 30);
        hud.anim(14, 31, 32);
        hud.anim(15, 22);
        hud.anim(16, 33);
        hud.anim(17, 36);
        hud.anim(19, 23);
        hud.anim(20, 24);
        return hud.blob();
    }

    /** Ending art (sprites[6]): animation 46, drawn at (120, 295); animations 0..45 are empty. */
    static byte[] ending() throws IOException {
        Sheet ending = new Sheet(0);
        // (60, 40) is the bottom centre, so at (120, 295) the art covers x 60 to 179, y 255 to
        // 294.
        ending.frame(120, 40, 60, 40, 0xFF3070E0);
        ending.frame(120, 40, 60, 40, 0xFF5090F0);
        ending.anim(46, 0, 1);
        return ending.blob();
    }

    /** A tileset blob: the PNG only, cut into a 16 x 16 grid by SpriteSheet (F = 0). */
    static byte[] tiles(byte[] png) throws IOException {
        Bytes out = new Bytes();
        // F = 0 with no box types and no animations, so the loader's grid mode supplies the
        // frames.
        out.writeByte(1);
        out.writeInt(png.length);
        out.write(png);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        return out.toByteArray();
    }

    static byte[] global() throws IOException {
        Bytes out = new Bytes();
        out.writeByte(12);
        out.writeByte(7);
        out.writeByte(LEVEL_MAPS.length);
        for (int map : LEVEL_MAPS) {
            out.writeByte(map);
        }
        // Every level loads the five /ib sheets, sprites 7 to 11.
        for (int level = 0; level < LEVEL_MAPS.length; level++) {
            // 31L << 7 is 0xF80, bits 7 to 11.
            out.writeLong(31L << 7);
        }
        byte[] sprites = kindSprites();
        out.writeByte(sprites.length);
        out.write(sprites);
        for (int kind = 0; kind < sprites.length; kind++) {
            // Every kind gets default extent 160.
            out.writeShort(160);
        }
        // No settings, so every Actor.getSetting reads 0; then a spawn data count of 0.
        out.writeByte(0);
        out.writeShort(0);
        // 256 steps per turn, 4096 = 1.0.
        for (int index = 0; index <= 32; index++) {
            // Index 32 is an eighth of a turn, where tan = 1.0 is written as 4096. sin and cos run
            // a quarter turn, 65 shorts each, peaking at 4096, within s16.
            out.writeShort((int) Math.round(4096 * Math.tan(index * 2 * Math.PI / 256)));
        }
        for (int index = 0; index <= 64; index++) {
            out.writeShort((int) Math.round(4096 * Math.sin(index * 2 * Math.PI / 256)));
        }
        for (int index = 0; index <= 64; index++) {
            out.writeShort((int) Math.round(4096 * Math.cos(index * 2 * Math.PI / 256)));
        }
        return out.toByteArray();
    }

    /**
     * /m: per map three layers: 0 = a 1 x 1 background (tileset 0), 1 = the drawn foreground
     * (tileset 1), 2 = collision only (no tileset); the cells as in the table at the top.
     */
    static byte[] maps() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (String[] map : MAPS) {
            Bytes out = new Bytes();
            out.writeByte(3);
            // Layer 0: tileset 0, 1 x 1 cells, its one cell tile 0.
            out.writeByte(0);
            out.writeShort(1);
            out.writeShort(1);
            out.writeByte(0);
            for (int[] cells : new int[][]{DRAWN, CODES}) {
                // Tileset 1 for the drawn layer and 0xFF (none) for collision. Air's code -1 is
                // written as byte 0xFF too.
                out.writeByte(cells == DRAWN ? 1 : 0xFF);
                out.writeShort(map[0].length());
                out.writeShort(map.length);
                for (String row : map) {
                    for (char cell : row.toCharArray()) {
                        // A character not in CELLS gives index -1 and throws here.
                        out.writeByte(cells[CELLS.indexOf(cell)]);
                    }
                }
            }
            entries.add(out.toByteArray());
        }
        return container(entries);
    }

    /** /s: no spawn records, then one entry per level: header, actor table, events, trailer. */
    static byte[] scripts() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (int[][] actors : ACTORS) {
            Bytes out = new Bytes();
            out.write(new byte[8]);
            out.writeShort(actors.length);
            // Rows are written in table order, and events and waypoint params name actors by that
            // index: level 2's event uses 13 and 15, and its waypoints are 17 and 18. Inserting or
            // moving a row shifts them.
            for (int[] actor : actors) {
                out.writeByte(actor[0]);
                out.writeShort(actor[1]);
                out.writeShort(actor[2]);
                out.writeByte(actor[3]);
                // The param count comes from the row length, so a row needs at least kind, x, y
                // and flags.
                out.writeByte(actor.length - 4);
                for (int param = 4; param < actor.length; param++) {
                    out.writeShort(actor[param]);
                }
            }
            // EVENTS[i] goes with ACTORS[i], so EVENTS needs an entry for every level in ACTORS.
            int[][][] events = EVENTS[entries.size()];
            out.writeByte(events.length);
            for (int[][] event : events) {
                out.writeShort(event[0][0]);
                // Member count, then per member the actor index and its command count, one byte
                // each.
                out.writeByte(event.length - 1);
                for (int member = 1; member < event.length; member++) {
                    int[] commands = event[member];
                    out.writeShort(commands[0]);
                    // Everything after the actor index is read in fives. A count that is not a
                    // multiple of 5 throws in the loop below.
                    out.writeByte((commands.length - 1) / 5);
                    for (int at = 1; at < commands.length; at += 5) {
                        out.writeShort(commands[at]);
                        out.writeByte(commands[at + 1]);
                        out.writeByte(commands[at + 2]);
                        out.writeShort(commands[at + 3]);
                        out.writeShort(commands[at + 4]);
                    }
                }
            }
            out.writeByte(0);
            entries.add(out.toByteArray());
        }
        return container(entries);
    }

    /** A format 0 MIDI file playing the notes as quarter notes on a piano. */
    static byte[] midi(int... notes) throws IOException {
        Bytes track = new Bytes();
        // Delta 0, then a program change to program 0 on the first channel.
        track.write(new byte[]{0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Each note goes on at velocity 100 and off after 96 ticks. 96 fits one
            // variable-length byte only because it is under 128.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 64});
        }
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        Bytes out = new Bytes();
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        // 96 ticks per quarter note, so each note above lasts one quarter.
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return out.toByteArray();
    }

    /** An indexed PNG of filled rectangles: picture = x, y, w, h, ARGB per rectangle, painted in order. */
    static byte[] png(int width, int height, int... picture) throws IOException {
        LinkedHashSet<Integer> colours = new LinkedHashSet<>();
        // Colour 0 goes first so that palette index 0, which every pixel of a new raster holds, is
        // transparent.
        colours.add(0);
        for (int index = 4; index < picture.length; index += 5) {
            colours.add(picture[index]);
        }
        // Repeated colours share one entry. An 8-bit index allows 256 colours, 0 included.
        Integer[] palette = colours.toArray(new Integer[0]);
        byte[] r = new byte[palette.length];
        byte[] g = new byte[palette.length];
        byte[] b = new byte[palette.length];
        byte[] a = new byte[palette.length];
        Map<Integer, Integer> indexes = new HashMap<>();
        for (int index = 0; index < palette.length; index++) {
            r[index] = (byte) (palette[index] >> 16);
            g[index] = (byte) (palette[index] >> 8);
            b[index] = (byte) (int) palette[index];
            a[index] = (byte) (palette[index] >>> 24);
            indexes.put(palette[index], index);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, palette.length, r, g, b, a));
        // Rectangles paint in order, later over earlier; one past the image bounds throws.
        for (int index = 0; index < picture.length; index += 5) {
            int colour = indexes.get(picture[index + 4]);
            for (int y = picture[index + 1]; y < picture[index + 1] + picture[index + 3]; y++) {
                for (int x = picture[index]; x < picture[index] + picture[index + 2]; x++) {
                    image.getRaster().setSample(x, y, 0, colour);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int brighter(int colour, int amount) {
        int result = colour & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of R, G and B rises by amount, capped at 255, with alpha kept:
            // brighter(0xFF3070E0, 60) is 0xFF6CACFF.
            result |= Math.min(255, (colour >> shift & 0xFF) + amount) << shift;
        }
        return result;
    }

    static int[] concat(int[] first, int[] second) {
        int[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Frames, boxes and animations of one SpriteSheet blob; frames are packed into one PNG. */
    static class Sheet {
        final int boxTypes;
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> pictures = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        Sheet(int boxTypes) {
            this.boxTypes = boxTypes;
        }

        /** A frame filled with colour (0 = transparent), with more rectangles painted over it. */
        void frame(int width, int height, int ox, int oy, int colour, int... more) {
            frame(width, height, ox, oy, new int[0], concat(new int[]{0, 0, width, height, colour}, more));
        }

        /** boxes: [left, top, right, bottom] per box type; missing types get no box. */
        void frame(int width, int height, int ox, int oy, int[] boxes, int[] picture) {
            frames.add(new int[]{width, height, ox, oy});
            pictures.add(picture);
            // Padded with zeros (no box) or cut to boxTypes * 4, so a sheet with 0 box types
            // writes no boxes.
            this.boxes.add(Arrays.copyOf(boxes, boxTypes * 4));
        }

        void anim(int index, int... frames) {
            // Skipped indices get empty animations so an index stays its place in the blob.
            // Setting one again keeps the last frames.
            while (anims.size() <= index) {
                anims.add(new int[0]);
            }
            anims.set(index, frames);
        }

        byte[] blob() throws IOException {
            // Shelf packing, rows at most 256 px wide; identical frames share their pixels.
            int[][] places = new int[frames.size()][];
            Map<String, int[]> placed = new HashMap<>();
            int imageWidth = 0;
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            List<Integer> picture = new ArrayList<>();
            for (int frame = 0; frame < frames.size(); frame++) {
                int width = frames.get(frame)[0];
                int height = frames.get(frame)[1];
                // The key leaves out ox, oy and boxes, so frames that differ only there share
                // pixels yet keep their own records: HUD frames 0 and 15 are one image.
                String key = width + "x" + height + Arrays.toString(pictures.get(frame));
                if (placed.containsKey(key)) {
                    places[frame] = placed.get(key);
                    continue;
                }
                // x > 0 lets a frame wider than 256 px still start a row of its own.
                if (x > 0 && x + width > 256) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                places[frame] = new int[]{x, y};
                placed.put(key, places[frame]);
                int[] rectangles = pictures.get(frame);
                for (int index = 0; index < rectangles.length; index += 5) {
                    picture.addAll(List.of(rectangles[index] + x, rectangles[index + 1] + y,
                            rectangles[index + 2], rectangles[index + 3], rectangles[index + 4]));
                }
                x += width;
                imageWidth = Math.max(imageWidth, x);
                rowHeight = Math.max(rowHeight, height);
            }
            // The image is as wide as the widest row and as tall as all rows together.
            byte[] png = png(imageWidth, y + rowHeight, picture.stream().mapToInt(Integer::intValue).toArray());

            Bytes out = new Bytes();
            out.writeByte(1);
            out.writeInt(png.length);
            out.write(png);
            out.writeShort(frames.size());
            for (int frame = 0; frame < frames.size(); frame++) {
                int[] size = frames.get(frame);
                for (int value : new int[]{places[frame][0], places[frame][1], size[0], size[1], size[2], size[3]}) {
                    out.writeShort(value);
                }
            }
            out.writeByte(boxTypes);
            for (int[] frameBoxes : boxes) {
                for (int value : frameBoxes) {
                    out.writeShort(value);
                }
            }
            out.writeShort(anims.size());
            for (int[] anim : anims) {
                out.writeByte(anim.length);
                for (int frame : anim) {
                    out.writeShort(frame);
                }
            }
            return out.toByteArray();
        }
    }

    static class Bytes extends DataOutputStream {
        Bytes() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            // out is the ByteArrayOutputStream passed in the constructor.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
