/*
 * Runs the whole game on one canvas. startGame launches a thread that keeps calling repaint. Each
 * paint turns the key bits gathered by keyPressed and keyReleased into held, pressed and released
 * masks, dispatches on gameState to one screen method, and then flushes deferred releases. Loading
 * is cut into small numbered steps (global data, title assets, then per level sprites, map,
 * scripts, tilesets and a reset), so each frame advances one step and can draw a progress bar; the
 * read helpers all share the single static input stream swapped by setInput. During play each
 * frame updates actors, moves the camera, refreshes a wrapping tile buffer and draws events,
 * platforms, HUD bars and rain, while progress and options are kept in one record of 143 bytes and
 * sound uses a preloaded clip in player slot 0 and music streamed into slot 1.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so screens and loaders talk through these fields rather than through
 * parameters; only hpBarEnd and the camera target belong to the instance whose thread paints.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Screen chosen by the switch in paint; change it only through setGameState so that lastState
     * is recorded and the side effects tied to entering a state (music, menu cursor, sprite
     * release) run.
     */
    public static int gameState = 0;
    /**
     * Starts at -1; the notice, about and confirm screens return to it on their back key, and
     * drawHelp and drawNotice read it to decide what they show.
     */
    public static int lastState = -1;
    /**
     * Phase inside a screen. In gameplay (state 7): 1 plays, 2 respawns from the saved reset
     * point, 3 leaves after the results, 5 keeps playing for 15 frames after a death, 6 unloads
     * back to the menu, 7 runs the end-of-level wipe and 8 shows the results. The ending (state
     * 23) uses 0 to 3 for its own phases.
     */
    public static int subState;
    /**
     * Released when a level load starts and rebuilt by loadMenuSprites the next time the main menu
     * finds them null.
     */
    public static SpriteSheet menuBackground;
    public static SpriteSheet menuIcons;
    public static SpriteSheet font;
    /**
     * Graphics of the frame being painted, set at the start of each paint so the static draw
     * helpers can use it; dg wraps it for the translucent fill in drawPanel.
     */
    public static Graphics g;
    public static DirectGraphics dg;
    /**
     * Reused by several screens: scrolling text keeps a speed in 1/256 pixel per frame, the
     * records list keeps a whole-pixel speed, the game-over wipe keeps its right edge, and the
     * ending keeps the text index 71 or 72 while its verdict blinks.
     */
    public static int scrollSpeed;
    public static int level;
    public static boolean exitRequested;
    public static boolean isPause;
    /**
     * Indexed by sprite number; entries 0 to globalSpriteCount - 1 stay loaded for the whole run,
     * and the rest belong to the current level and are freed by unloadLevel.
     */
    public static SpriteSheet[] sprites;
    /**
     * Per level, the index of that level's map entry in the "/m" resource, used by loadMap.
     */
    public static byte[] levelMaps;
    public static int levelCount;
    public static int spriteCount;
    public static int globalSpriteCount;
    /**
     * Per level, bit i set means sprite i is read from "/ib" when the level loads; only the bits
     * from globalSpriteCount upward are tested.
     */
    public static long[] levelSpriteMasks;
    /**
     * Text index shown in the bottom message box, or -1 for none; resets and applyReset set it
     * back to -1.
     */
    public static int messageText;
    public static boolean bloodyMode;
    /**
     * Frame counter for the death delay (subState 5, runs to 15) and the level-end wipe (subState
     * 7, runs to 10); drawTransition reads it as the thickness of its bars.
     */
    public static int transitionTimer;
    /**
     * 0 to 3, taken from the skill menu index; at 0 lives are never counted down, and resetLevel
     * gives 10, 3 and 1 lives for 1, 2 and 3.
     */
    public static int skill;
    public static int lives;
    /**
     * Step counter shared by loadTitle and loadGlobalData; startGlobalLoad resets it to 1 before
     * each of them, so the two loaders must not run during the same frames.
     */
    public static int loadStep;
    public static int frameCount;
    /**
     * General frame counter reused by screens: the splash schedule, the scroll offset in pixels,
     * the results count-up, the records scroll offset (zero or negative) and the left edge of the
     * game-over wipe.
     */
    public static int timer;
    public static Image splashImage;
    /**
     * Step counters of the staged unload, reset, level, sprite, map, tile and script loaders; each
     * begin method sets its counter to 1 so the matching loader starts from its first step.
     */
    public static int unloadStep;
    public static int resetStep;
    public static int levelLoadStep;
    public static int spriteLoadStep;
    public static int mapLoadStep;
    public static int tileLoadStep;
    public static int scriptLoadStep;
    /**
     * Full-screen overlay and screen border drawn by drawWorld only in gameplay; resets and
     * resuming from the pause menu turn both off.
     */
    public static boolean flash;
    public static boolean damageBorder;
    /**
     * Title text of the ending, set from text 73 when the last level is left.
     */
    public static short[] endingTitle;
    /**
     * Frames spent in the blinking phase of the ending; past 80 the real verdict stays.
     */
    public static int blinkCounter;
    /**
     * Text index of the final verdict, 71 or 72, chosen in runGameplay from the total of best
     * scores.
     */
    public static int endingResult;
    /**
     * Text index of the question on the confirm screen (state 10); drawConfirm also uses it to
     * pick what the left key does, so only 3, 14, 23, 35 and 36 lead anywhere.
     */
    public static int confirmText;
    /**
     * Menu entries are text indices, and the same numbers are the item codes handled by
     * selectMenuItem and selectMainItem. In soundMenu, choosing 27 turns sound on and 29 leaves it
     * off.
     */
    public static final byte[] soundMenu;
    public static final byte[] pauseMenu;
    /**
     * Drawn by drawIconMenu, where an entry is also the icon frame, so the entries are even and
     * the odd frame after each stays free for its highlighted form. selectMainItem maps 0 to
     * starting a game, 2 to level select, 4 to options, 8 to about, 10 to help and 12 to the exit
     * question.
     */
    public static final byte[] mainMenu;
    public static final byte[] optionsMenu;
    public static final byte[] skillMenu;
    /**
     * Filtered menu built by removeItem; while it is non-null the menu screens draw it instead of
     * their full list and skip filtering again, and setGameState drops it when leaving states 3 or
     * 8.
     */
    public static byte[] currentMenu;
    public static int menuIndex;
    /**
     * Main menu cursor saved when opening options or skill select and restored by their back key.
     */
    public static int savedMenuIndex;
    /**
     * HUD bar colours indexed by pixel row 0 to 9; rows 3 to 6 take the fill tables instead.
     * hpFillColors is picked by palette, which is 1 while portrait 14 shows, and rageFillColors by
     * row 0 normally or by a cycling row while the rage flash runs.
     */
    public static int[] hpBarColors;
    public static int[][] hpFillColors;
    public static int[] rageBarColors;
    public static int[][] rageFillColors;
    public static SpriteSheet hud;
    /**
     * Frame of the current portrait animation and the portrait it belongs to; drawStatus restarts
     * the frame when the portrait changes.
     */
    public static int portraitFrame;
    public static int portraitAnim;
    /**
     * Frames left for the blinking rage and energy messages drawn by drawStatus.
     */
    public static int rageFlashTimer;
    public static int energyMessageTimer;
    /**
     * Instance field written by drawStatus as the end of the last border row (30 plus max health)
     * and read on the next call to pick the bar frame: 70 gives frame 19, 80 gives frame 20, other
     * values from 60 to 90 give frame 15, and anything else frame 20.
     */
    public int hpBarEnd;
    /**
     * X of the combo digits; 336 lies beyond the 240-pixel screen, and drawCombo slides it in to
     * 236.
     */
    public static int comboX;
    /**
     * Frames the combo counter keeps blinking after the player stops flashing.
     */
    public static int comboTimer;
    public static Random random;
    /**
     * Fixed-point tables read from "/c" and scaled by 4096, since results are shifted right by 12;
     * tanTable has 33 entries for one octant, and sinTable and cosTable have 65 for a quarter turn
     * of 64 steps.
     */
    public static short[] tanTable;
    public static short[] sinTable;
    public static short[] cosTable;
    /**
     * Number of levels open in level select; 0 on a fresh save, which hides the level select entry
     * and lets starting a game skip the confirm question.
     */
    public static int unlockedLevels;
    /**
     * Per-level records with 14 slots each, written by levelComplete and packed into the save
     * record in this order, with the skill byte between max rage and best scores.
     */
    public static short[] levelMaxHp;
    public static short[] levelMaxRage;
    public static short[] levelBestScore;
    public static short[] levelKills;
    public static short[] levelItems;
    /**
     * Adds skill item 21 to the skill menu and lets options cycle through 4 skills; stored in the
     * last record byte.
     */
    public static boolean extraUnlocked;
    /**
     * One-element holder for the point passed to requestReset.
     */
    public static short[] checkpoint;
    /**
     * Set by requestReset; applyReset does nothing unless it is true.
     */
    public static boolean resetPending;
    /**
     * Key bit masks in the form mapKey produces: keysHeld is this frame's state, keysPressed the
     * bits newly set and keysReleased the bits newly cleared since the previous paint.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Key mask pressed twice within 4 frames, valid for one frame; lastPress and tapTimer hold the
     * previous press and the frames since it.
     */
    public static int doubleTap;
    public static int lastPress;
    public static int tapTimer;
    /**
     * Written by keyPressed and keyReleased between paints and copied into keysHeld once per paint
     * by updateKeys.
     */
    public static int keyBuffer;
    /**
     * Keys whose release arrived before any paint saw them held; flushKeys clears them from
     * keyBuffer after the frame.
     */
    public static int releaseQueue;
    /**
     * The one open resource stream behind every read helper; replace it only through setInput,
     * which closes the old one.
     */
    public static DataInputStream input;
    public static int progress;
    /**
     * Item counter of whichever loader is running; loadScripts also stores one byte from the
     * script data in it.
     */
    public static int loadIndex;
    public static int entryCount;
    /**
     * Entry boundaries from readOffsets: entry i runs from offsets[i] to offsets[i + 1], counted
     * from the end of the table, and offsets[entryCount] is the total size.
     */
    public static int[] offsets;
    /**
     * All game strings as arrays of glyph codes, looked up by fixed text numbers.
     */
    public static short[][] text;
    /**
     * Top-left of the view in map pixels, also copied into viewRect.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Range for the view's top-left set by setCameraLimit; arguments of -1 restore the map bounds.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * View as left, top, right and bottom, refreshed by updateCamera.
     */
    public static short[] viewRect;
    /**
     * Map point the camera tries to centre; the defaults are the centre of the 240 by 320 screen.
     */
    public int targetX = 120;
    public int targetY = 160;
    /**
     * 0 makes smooth moves cover 3/4 of the step each frame; any other value divides the step by
     * it.
     */
    public static int cameraDamping;
    /**
     * When false, drawMapBuffer fills the screen with black instead of tiles.
     */
    public static boolean drawMap;
    /**
     * Forces updateMapBuffer to redraw the whole buffer on the next frame.
     */
    public static boolean redrawMap;
    /**
     * Tile columns and rows currently drawn in mapBuffer, used to find the strip that a camera
     * move exposes.
     */
    public static int tileLeft;
    public static int tileRight;
    public static int tileTop;
    public static int tileBottom;
    /**
     * Size of mapBuffer, which wraps, so map pixel (x, y) is held at (x mod width, y mod height).
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image mapBuffer;
    public static Graphics mapGraphics;
    /**
     * Map layers loaded by loadMap, all in 16-pixel tiles. Layer 2 drives collision and camera
     * bounds, layer 1 bounds the drawn tile range, and layer 0 repeats as a background; each layer
     * has its own tileset sheet.
     */
    public static int layerCount;
    public static int[] layerWidth;
    public static int[] layerHeight;
    public static int[] layerPixelWidth;
    public static int[] layerPixelHeight;
    public static byte[][] layerTiles;
    public static int[] layerTileset;
    public static SpriteSheet[] tilesets;
    /**
     * Running event: index into the event tables or -1, and the frame reached, which advanceEvent
     * compares with eventLength.
     */
    public static int eventIndex;
    public static int eventFrame;
    public static int eventCount;
    /**
     * Per event: length in frames, actor count, actor ids, command count per actor and the command
     * bytes, 8 per command, as read by loadScripts.
     */
    public static short[] eventLength;
    public static byte[] eventActorCount;
    public static short[][] eventActors;
    public static byte[][] eventCommandCount;
    public static byte[][][] eventCommands;
    /**
     * Actor that drives the running event, or null; its state 7 lets the player act and open the
     * pause menu while the event runs.
     */
    public static Actor activeEvent;
    /**
     * Up to 4 sloped platforms, each spanning from a start actor to an end actor; platformSolid
     * and platformRising are kept per slot.
     */
    public static Actor[][] platforms;
    public static boolean[] platformSolid;
    public static boolean[] platformRising;
    /**
     * Slot the next addPlatform fills, or -1 to search for an empty one.
     */
    public static int freePlatform;
    public static final int[][] cheatCodes;
    /**
     * OR of every key pressed since the last checkCheats call, which consumes it.
     */
    public static int cheatKeys;
    public static boolean noClip;
    public static boolean cheatMode;
    /**
     * Boss health bar: full health and the boss actor, then the segment fill last drawn, the
     * trailing fill that flashes after a hit and the flashes left.
     */
    public static int bossMaxHp;
    public static Actor boss;
    public static int bossBarValue;
    public static int bossBarTrail;
    public static int bossBarFlash;
    public static final int[] bossBarFrameColors;
    public static final int[][] bossBarColors;
    public static final int bossBarLast;
    private static int windTimer;
    private static boolean rainReady;
    public static boolean rainActive;
    private static short[] rainX;
    private static short[] rainY;
    private static byte[] rainLength;
    private static byte[] rainSpeed;
    private static byte[] rainType;
    /**
     * When false, playSound does nothing.
     */
    public static boolean soundOn;
    public static Player[] players;
    /**
     * -1 when nothing plays, 0 for the clip, or the music track number; playerUpdate sets it to -1
     * when the music player stops.
     */
    public static int currentMusic;
    /**
     * Music track to restart on resume, or -1.
     */
    public static int resumeMusic;
    /**
     * Clip bytes from "/sou", kept so createSoundPlayer can rebuild a player.
     */
    public static byte[][] soundData;

    static {
        confirmText = -1;
        soundMenu = new byte[]{29, 27};
        pauseMenu = new byte[]{11, 13, 12, 7, 9};
        mainMenu = new byte[]{2, 0, 4, 8, 10, 12};
        optionsMenu = new byte[]{10, 17, 22};
        skillMenu = new byte[]{18, 19, 20, 21};
        hpBarColors = new int[]{0, 14600265, 6116912, 0, 0, 0, 0, 12285747, 12285747, 12285747, 14721104, 4198432};
        hpFillColors = new int[][]{{45312, 65280, 65280, 65280, 45312, 309760}, {45312, 65280, 65280, 65280, 45312, 309760}};
        rageBarColors = new int[]{0, 14600265, 6116912, 0, 0, 0, 12285747, 4465169, 9861408, 3881001, 0};
        rageFillColors = new int[][]{{16717623, 16735838, 16735838, 16717623, 16713235},
                {1541375, 4900607, 4900607, 1541375, 422143}, {1531647, 4892927, 4892927, 1531647, 409855}};
        // -1 differs from every portrait, so the first drawStatus starts the portrait at frame 0.
        portraitAnim = -1;
        // Starts hidden beyond the right edge.
        comboX = 336;
        random = new Random();
        tanTable = new short[33];
        sinTable = new short[65];
        cosTable = new short[65];
        levelMaxHp = new short[14];
        levelMaxRage = new short[14];
        levelBestScore = new short[14];
        levelKills = new short[14];
        levelItems = new short[14];
        checkpoint = new short[1];
        resetPending = false;
        viewRect = new short[4];
        cameraDamping = 0;
        // each row: current position followed by the key sequence
        cheatCodes = new int[][]{{1, 32768, 16384, 16, 32768}, {1, 32768, 16, 2048, 8192}, {1, 32768, 128, 2048, 8192},
                {1, 32768, 16, 32768, 16}, {1, 32768}, {1, 32, 16384, 128, 16384, 32768}};
        cheatKeys = 0;
        noClip = false;
        cheatMode = false;
        bossBarFrameColors = new int[]{1710103, 14600265, 4275497, 6376992, 3881001, 2105376};
        bossBarColors = new int[][]{{16777094, 16776977, 15973896, 13604113, 15842827},
                {16711680, 16740464, 16711680, 13369344, 9699328}, {1710618, 3026478, 2368548, 1710618, 0}};
        // Equals 2; drawBossBar uses colour rows color and color + 1, so color stays at most 1.
        bossBarLast = bossBarColors.length - 1;
        rainReady = false;
        rainActive = true;
        rainX = new short[20];
        rainY = new short[20];
        rainLength = new byte[20];
        rainSpeed = new byte[20];
        rainType = new byte[20];
        resumeMusic = -1;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Gives null instead of throwing when the image can't be created.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * loadTitle and loadGlobalData both read loadStep, so this runs before each of them starts.
     */
    private static void startGlobalLoad() {
        loadStep = 1;
    }

    /**
     * Runs one step per call and returns true only at the last one, while progress goes from 0 to
     * 100 for drawProgress. An exception is logged and leaves loadStep unchanged, so the same step
     * runs again on the next frame.
     */
    private boolean loadGlobalData() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 1:
                    progress = 0;
                    loadStep = 2;
                    break;
                case 2:
                    {
                        // "/c" begins with the sprite count, the global sprite count, the level
                        // count, one map index byte per level and one long sprite mask per level;
                        // Actor.loadCommonData then runs and the trig tables are read while the
                        // stream is still open.
                        setInput(new DataInputStream(Actor.openResource("".getClass(), "/c")));
                        spriteCount = readByte();
                        globalSpriteCount = readByte();
                        levelCount = readByte();
                        levelMaps = new byte[levelCount];
                        levelSpriteMasks = new long[levelCount];
                        readBytes(levelMaps);
                        for (int index = 0; index < levelCount; index++) {
                            levelSpriteMasks[index] = readLong();
                        }
                        Actor.loadCommonData();
                        seedRandom();
                        loadTrigTables();
                        setInput(null);
                        loadStep = 3;
                        progress = 15;
                        break;
                    }
                case 3:
                    loadStep = 4;
                    progress = 30;
                    break;
                case 4:
                    {
                        // The global sprite data stays open from this step until the sprites have
                        // been read; step 5 reads its offset table.
                        setInput(new DataInputStream(Actor.openResource("".getClass(), "/ia")));
                        sprites = new SpriteSheet[spriteCount];
                        loadStep = 5;
                        progress = 40;
                        break;
                    }
                case 5:
                    readOffsets();
                    loadStep = 6;
                    progress = 50;
                    loadIndex = 0;
                    break;
                case 6:
                    {
                        int index = loadIndex;
                        if (loadIndex < globalSpriteCount) {
                            // Sprites are stored back to back, so each size comes from the next
                            // offset and nothing is skipped; with 4 global sprites the second load
                            // sets progress to 50 + 50 * 2 / 4 = 75.
                            loadSprite(index, offsets[index + 1] - offsets[index]);
                            loadIndex++;
                            progress = 50 + 50 * loadIndex / globalSpriteCount;
                            break;
                        }
                        loadStep = 7;
                        progress = 100;
                        break;
                    }
                case 7:
                    splashImage = loadImage("/splash1");
                    done = true;
                    // initHud takes sprites[5], one of the global sprites just read.
                    initHud();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            TraceLog.log(new StringBuffer().append("load global data progress: ").append(loadStep).toString());
            e.printStackTrace();
        }
        return done;
    }

    /**
     * Reads the title assets from "/f" one step per call: background and icon sheets with int
     * length prefixes, then the font with an unsigned short prefix. Step 6 closes the stream and
     * loads the saved records. Once at step 9 it keeps returning true, which paint relies on while
     * the splash timer runs out.
     */
    private static boolean loadTitle() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 0:
                    loadStep++;
                    break;
                case 1:
                    setInput(new DataInputStream("".getClass().getResourceAsStream("/f")));
                    loadStep++;
                    break;
                case 2:
                    loadStep++;
                    break;
                case 3:
                    if (menuBackground == null) {
                        menuBackground = new SpriteSheet();
                        byte[] data = new byte[readInt()];
                        readBytes(data);
                        menuBackground.load(data, 0, -1, 8);
                    }
                    if (menuIcons == null) {
                        menuIcons = new SpriteSheet();
                        byte[] data = new byte[readInt()];
                        readBytes(data);
                        menuIcons.load(data, 0, -1, 8);
                    }
                    loadStep++;
                    break;
                case 4:
                    if (font == null) {
                        font = new SpriteSheet();
                        byte[] data = new byte[readUnsignedShort()];
                        readBytes(data);
                        font.load(data, 0, 0, 8);
                        font.charSpacing = 7;
                    }
                    loadStep++;
                    break;
                case 5:
                    loadStep++;
                    break;
                case 6:
                    setInput(null);
                    accessRecords(false);
                    loadStep++;
                    break;
                case 7:
                    font.palette = 0;
                    loadStep++;
                    break;
                case 8:
                    loadStep++;
                    break;
                case 9:
                    done = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return done;
    }

    /**
     * Reloads both menu sheets from "/f" in one call; drawMainMenu uses it after setGameState has
     * released them on entering a level load.
     */
    private static void loadMenuSprites() {
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/f")));
            menuBackground = new SpriteSheet();
            byte[] backgroundData = new byte[readInt()];
            readBytes(backgroundData);
            menuBackground.load(backgroundData, 0, 1, 8);
            menuIcons = new SpriteSheet();
            byte[] iconData = new byte[readInt()];
            readBytes(iconData);
            menuIcons.load(iconData, 0, 0, 8);
            setInput(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void releaseMenuSprites() {
        if (menuBackground != null) {
            menuBackground.release();
            menuBackground = null;
        }
        if (menuIcons != null) {
            menuIcons.release();
            menuIcons = null;
        }
    }

    /**
     * Loads the text table and reads the BLOOD application property; only "1" after trimming turns
     * bloodyMode on, and a missing property or an error leaves it unchanged.
     */
    private static void initApp() {
        text = loadText(0);
        try {
            String blood;
            if ((blood = MIX.instance.getAppProperty("BLOOD")) != null) {
                bloodyMode = blood.trim().equals("1");
            }
        } catch (Exception e) {}
        collectGarbage();
    }

    /**
     * Replaces the sheet in a slot with one built from the next size bytes of the input, so the
     * stream must be at that sprite's start.
     */
    private static SpriteSheet loadSprite(int index, int size) throws Exception {
        sprites[index] = null;
        sprites[index] = new SpriteSheet();
        byte[] data = new byte[size];
        readBytes(data);
        if (index == 6) {
            sprites[index].load(data, 0, -1, 8);
        } else {
            sprites[index].load(data, 0, -1, 2);
        }
        return sprites[index];
    }

    /**
     * Runs on the thread from startGame until exitRequested, then shuts sound and the midlet down.
     * repaint only queues a paint, so the time measured covers the request; frameCount counts loop
     * passes, not finished paints.
     */
    public final void run() {
        while (!exitRequested) {
            long start = Actor.currentTime();
            repaint();
            long end = Actor.currentTime();
            // frame budget of 68 ms
            long delay = end < start ? 1L : 68L - (end - start);
            // Sleeps at least 1 ms, even when the frame ran over budget or the clock went
            // backwards.
            long sleep = delay < 1L ? 1L : delay;
            try {
                Thread.sleep(sleep);
            } catch (Exception e) {}
            frameCount++;
        }
        exitGame();
    }

    private static void exitGame() {
        closeSound();
        MIX.instance.notifyDestroyed();
    }

    /**
     * Skipped entirely while paused, so keys are neither read nor flushed then. Keys are read
     * first and deferred releases flushed last, so a tap shorter than a frame is still seen as
     * held for exactly one frame.
     */
    public final void paint(Graphics graphics) {
        if (isPause) {
            return;
        }
        g = graphics;
        dg = DirectUtils.getDirectGraphics(g);
        updateKeys();
        try {
            switch (gameState) {
                // First paint only: text, sounds and the first splash image, then the splash
                // state.
                case 0:
                    initApp();
                    loadSounds();
                    splashImage = loadImage("/cmcc.png");
                    startGlobalLoad();
                    setGameState(1);
                    break;
                // Splash schedule by timer: the first image until 50, then new images at 50, 80
                // and 110; the state ends once loadTitle is done and timer has reached 140. The
                // screen is cleared only on the switch frames.
                case 1:
                    timer++;
                    if (loadTitle() && timer >= 140) {
                        timer = 0;
                        splashImage = null;
                        setGameState(11);
                        break;
                    }
                    if (timer < 50) {
                        clearScreen(16777215);
                        // Subtraction binds tighter than the shift, so (240 - width) / 2 centres
                        // the image; an image 200 pixels wide lands at x 20.
                        graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
                        break;
                    }
                    if (timer == 50) {
                        clearScreen(16777215);
                        splashImage = loadImage("/bwlogo.png");
                    } else if (timer == 80) {
                        clearScreen(0);
                        splashImage = loadImage("/imanimal.png");
                    } else if (timer == 110) {
                        clearScreen(0);
                        splashImage = loadImage("/lg3.png");
                    }
                    graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
                    break;
                case 2:
                    drawTitle();
                    break;
                case 3:
                    drawMainMenu();
                    break;
                case 4:
                    // When loading is done the sound prompt (state 12) opens with the cursor on
                    // its first entry.
                    if (loadGlobalData()) {
                        menuIndex = 0;
                        setGameState(12);
                        break;
                    }
                    drawProgress(progress);
                    break;
                case 5:
                    drawLevelSelect();
                    break;
                case 6:
                    // loadLevel returns more than 100 only after its final step, so play starts on
                    // the frame after the reset finishes.
                    if (loadLevel(level) > 100) {
                        setGameState(7);
                        playSound(2);
                        subState = 1;
                        timer = 0;
                        progress = 0;
                        break;
                    }
                    drawProgress(progress);
                    font.drawText(g, concat(text[40], toDigits(Integer.toString(level + 1))), 120, 60, 17);
                    break;
                case 7:
                    runGameplay(graphics);
                    break;
                case 8:
                    drawPause(graphics);
                    break;
                case 9:
                    drawContinue();
                    break;
                case 10:
                    drawConfirm(graphics);
                    break;
                case 11:
                    startGlobalLoad();
                    setGameState(4);
                    break;
                // Sound prompt shown once after loading; the chosen entry sets soundOn before the
                // title screen starts music 1.
                case 12:
                    {
                        clearScreen(0);
                        font.setPalette(0);
                        font.drawText(graphics, text[32], 120, 110, 33);
                        drawTextMenu(soundMenu);
                        moveSelection(soundMenu.length);
                        drawSoftKeys(text[25], null);
                        // fire or left soft key confirms
                        if (isKeyPressed(328192)) {
                            soundOn = soundMenu[menuIndex] == 27;
                            menuIndex = 0;
                            setGameState(2);
                        }
                        break;
                    }
                case 13:
                    returnToMenu();
                    break;
                case 16:
                    drawOptions();
                    break;
                case 17:
                    drawAbout();
                    break;
                case 18:
                    drawHelp();
                    break;
                case 19:
                    drawNotice();
                    break;
                case 20:
                    drawGameOver();
                    break;
                case 21:
                    drawRecords();
                    break;
                case 22:
                    drawSkillSelect();
                    break;
                case 23:
                    drawEnding();
                    break;
                // Notice shown before the ending when the extra skill is first unlocked; its left
                // key leads on to the ending.
                case 24:
                    clearScreen(0);
                    font.drawWrappedText(g, text[75], 120, 160, 240, 3);
                    drawSoftKeys(text[28], null);
                    if (isKeyPressed(65536)) {
                        setGameState(23);
                    }
                    break;
                default:
                    throw new Exception(new StringBuffer().append("Illegal Game State: ").append(gameState).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        flushKeys();
    }

    /**
     * Records the previous state, then applies side effects by target: reaching 3 from gameplay or
     * entering 8 resets the cursor, 6 releases the menu sheets, 2 starts music 1, 4 and 6 stop
     * music, and 8 keeps a playing music track in resumeMusic before stopping it. Leaving 3 or 8
     * drops the filtered menu.
     */
    private static void setGameState(int state) {
        lastState = gameState;
        gameState = state;
        if (gameState == 3) {
            if (lastState == 7) {
                menuIndex = 0;
            }
        } else if (gameState == 8) {
            menuIndex = 0;
        } else if (gameState == 6) {
            releaseMenuSprites();
        }
        if (gameState == 2) {
            playSound(1);
        }
        if (gameState == 4 || gameState == 6) {
            stopSound(currentMusic);
        }
        if (gameState == 8 && currentMusic >= 0) {
            if (currentMusic >= 1) {
                resumeMusic = currentMusic;
            }
            stopSound(currentMusic);
        }
        if (lastState == 3 || lastState == 8) {
            currentMenu = null;
        }
    }

    /**
     * Must run before the first paint: it creates the 4 platform slots that clearPlatforms and
     * addPlatform index, and only then starts the frame thread.
     */
    public final void startGame() {
        setFullScreenMode(true);
        progress = 0;
        isPause = false;
        exitRequested = false;
        drawMap = true;
        platforms = new Actor[4][2];
        platformSolid = new boolean[4];
        platformRising = new boolean[4];
        for (int index = 0; index < 4; index++) {
            platformSolid[index] = false;
            platformRising[index] = false;
        }
        new Thread(this).start();
    }

    /**
     * unloadLevel starts from its first step after this.
     */
    public static void beginUnload() {
        unloadStep = 1;
    }

    /**
     * Frees level data one step per call: level-only sprites (indices from globalSpriteCount on),
     * map and tilesets, actor level data and the event tables. Returns true at step 7 and keeps
     * doing so until beginUnload resets the step.
     */
    private boolean unloadLevel() {
        boolean done = false;
        switch (unloadStep) {
            case 1:
                unloadStep = 2;
                break;
            case 2:
                for (int index = globalSpriteCount; index < spriteCount; index++) {
                    if (sprites[index] != null) {
                        sprites[index].release();
                        sprites[index] = null;
                    }
                }
                unloadStep = 3;
                break;
            case 3:
                releaseMap();
                unloadStep = 4;
                break;
            case 4:
                tilesets = null;
                unloadStep = 5;
                break;
            case 5:
                Actor.releaseLevel();
                eventLength = null;
                eventActorCount = null;
                eventActors = null;
                eventCommandCount = null;
                eventCommands = null;
                unloadStep = 6;
                break;
            // Blocks the paint thread for 200 ms after collecting garbage.
            case 6:
                collectGarbage();
                Thread.yield();
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                unloadStep = 7;
                break;
            case 7:
                done = true;
                System.out.println("Level destroyed!");
                break;
            default:
                break;
        }
        return done;
    }

    private static void beginReset() {
        resetStep = 1;
    }

    /**
     * Prepares a freshly loaded level in four steps and returns true on the last. Step 2 saves
     * every actor's state with requestReset(-1) and restores it at once, so the starting position
     * becomes the first respawn point.
     */
    private boolean resetLevel() {
        boolean done = false;
        switch (resetStep) {
            case 1:
                messageText = -1;
                eventIndex = -1;
                eventFrame = -1;
                flash = false;
                damageBorder = false;
                Actor.player.combo = 0;
                comboTimer = 0;
                resetStep = 2;
                break;
            case 2:
                Actor.initActors();
                Actor.player.initStats();
                clearBoss();
                clearPlatforms();
                requestReset(-1);
                applyReset();
                loadIndex = 0;
                resetStep = 3;
                break;
            case 3:
                redrawMap = true;
                // Camera limits go back to the map bounds before the camera snaps to the player,
                // and the actor list is refreshed and updated twice without input before the first
                // visible frame.
                setCameraLimit(-1, -1, 0);
                setCameraLimit(-1, -1, 1);
                setCameraLimit(-1, -1, 2);
                setCameraLimit(-1, -1, 3);
                Actor.player.updateCamera();
                updateCamera(false);
                Actor.refreshList();
                Actor.updateAll(false, false);
                Actor.refreshList();
                Actor.updateAll(false, false);
                resetStep = 4;
                break;
            case 4:
                noClip = false;
                // Lives depend on skill; skill 0 leaves them as they are, and runGameplay never
                // counts them down at skill 0.
                if (skill == 1) {
                    lives = 10;
                } else if (skill == 2) {
                    lives = 3;
                } else if (skill == 3) {
                    lives = 1;
                }
                // The map buffer is created last, after the layers it draws have been loaded.
                createMapBuffer();
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Draws the world and covers it with black: for timer t up to 5, each of 48 steps adds a
     * column t wide and a row t tall starting at (5s, 5s), and at t = 5 they cover the screen;
     * above 5 the whole screen is filled.
     */
    private void drawTransition() {
        drawWorld(g);
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        if (transitionTimer <= 5) {
            for (int step = 0; step < 48; step++) {
                g.fillRect(step * 5, step * 5, transitionTimer, 320);
                g.fillRect(step * 5, step * 5, 240, transitionTimer);
            }
        } else {
            g.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Each line shows its label, waits 5 frames and then counts up: kills, best combo and deaths
     * by 1 per frame, reward and score by 51, each line starting 5 frames after the previous one
     * finishes. With 12 kills the label shows at timer 5, the count runs from 10 to 22 and the
     * next label appears at 27.
     */
    private static void drawResults() {
        int score = Actor.player.levelScore;
        short[] rank = text[PlayerSprite.rankForScore(score)];
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        font.setPalette(0);
        font.drawText(g, text[55], 120, 27, 17);
        // each line appears in turn and counts up to its value
        if (timer >= 5) {
            font.drawText(g, text[56], 17, 69, 20);
        }
        if (timer >= 10) {
            int count = timer - 10;
            int shown = count > Actor.player.totalKills ? Actor.player.totalKills : count;
            font.drawText(g, toDigits(Integer.toString(shown)), 223, 69, 24);
        }
        int start = 10 + (5 + Actor.player.totalKills);
        if (timer >= start) {
            font.drawText(g, text[57], 17, 93, 20);
        }
        start += 5;
        if (timer >= start) {
            int count = timer - start;
            int shown = count > Actor.player.maxCombo ? Actor.player.maxCombo : count;
            font.drawText(g, toDigits(Integer.toString(shown)), 223, 93, 24);
        }
        start = start + (5 + Actor.player.maxCombo);
        start += 5;
        start = start + (5 + Actor.player.coinCount);
        if (timer >= start) {
            font.drawText(g, text[59], 17, 141, 20);
        }
        start += 5;
        if (timer >= start) {
            int count = timer - start;
            int shown = count > Actor.player.deaths ? Actor.player.deaths : count;
            font.drawText(g, toDigits(Integer.toString(shown)), 223, 141, 24);
        }
        start = start + (5 + Actor.player.deaths);
        if (timer >= start) {
            font.drawText(g, text[60], 17, 165, 20);
        }
        start += 5;
        if (timer >= start) {
            int count = (timer - start) * 51;
            int shown = count > PlayerSprite.computeBaseReward() ? PlayerSprite.computeBaseReward() : count;
            font.drawText(g, toDigits(Integer.toString(shown)), 223, 165, 24);
        }
        start = start + (5 + PlayerSprite.computeBaseReward() / 51);
        if (timer >= start) {
            font.drawText(g, text[61], 17, 206, 20);
        }
        start += 5;
        if (timer >= start) {
            int count = (timer - start) * 51;
            int shown = count > score ? score : count;
            font.drawText(g, toDigits(Integer.toString(shown)), 223, 206, 24);
        }
        start = start + (10 + score / 51);
        if (timer >= start && timer % 6 > 2) {
            font.drawText(g, rank, 120, 261, 17);
        }
        drawSoftKeys(text[30], level + 1 < levelCount ? text[26] : null);
        // The left key moves on to subState 3; the right key opens the quit question only while a
        // next level exists.
        if (isKeyPressed(65536)) {
            subState = 3;
        } else if (level + 1 < levelCount && isKeyPressed(131072)) {
            confirmText = 36;
            setGameState(10);
        } else if (isKeyPressed(328192)) {
            timer = 50000;
        }
        timer++;
    }

    /**
     * Unlocks the next level (capped at the last), stores this level's max health and energy,
     * kills and items, keeps the higher score and saves; finishing level index 3 of 10 makes
     * unlockedLevels at least 5. The values are cast to short.
     */
    public static void levelComplete() {
        playSound(4);
        int next;
        if ((next = level + 1) >= levelCount) {
            next = levelCount - 1;
        }
        if (unlockedLevels < next + 1) {
            unlockedLevels = next + 1;
        }
        levelMaxHp[level] = (short) Actor.player.maxHealth;
        levelMaxRage[level] = (short) Actor.player.maxEnergy;
        Actor.player.levelScore = Actor.player.computeScore();
        if (Actor.player.levelScore > levelBestScore[level]) {
            levelBestScore[level] = (short) Actor.player.levelScore;
        }
        levelKills[level] = (short) Actor.player.totalKills;
        levelItems[level] = (short) Actor.player.coinCount;
        accessRecords(true);
    }

    /**
     * Plays the death sound, counts the death and stops any running event.
     */
    private static void playerDied() {
        playSound(3);
        Actor.player.deaths++;
        endEvent();
    }

    /**
     * Resets progress for the bar and sets the unload steps back to their start; loadLevel then
     * begins at its first step.
     */
    private static void beginLevelLoad() {
        levelLoadStep = 1;
        beginUnload();
        progress = 0;
    }

    /**
     * One step per call, in the order sprites, map, scripts, tilesets and reset (steps 1, 2, 3, 5,
     * 4, 6, 7). Progress rises by 1 per frame inside a step and jumps to 60, 75, 95 and 100
     * between them; step 7 sets 101, which paint waits for. Exceptions are logged and the step
     * runs again next frame.
     */
    private int loadLevel(int levelIndex) {
        try {
            switch (levelLoadStep) {
                case 1:
                    levelLoadStep = 2;
                    beginSpriteLoad();
                    progress++;
                    break;
                case 2:
                    if (loadLevelSprites(levelIndex)) {
                        beginMapLoad();
                        levelLoadStep = 3;
                        break;
                    }
                    progress++;
                    break;
                case 3:
                    if (loadMap(levelIndex)) {
                        levelLoadStep = 5;
                        beginScriptLoad();
                        progress = 60;
                        break;
                    }
                    progress++;
                    break;
                case 4:
                    if (loadTilesets()) {
                        levelLoadStep = 6;
                        beginReset();
                        progress = 95;
                        break;
                    }
                    progress++;
                    break;
                case 5:
                    if (loadScripts(levelIndex)) {
                        levelLoadStep = 4;
                        beginTileLoad();
                        progress = 75;
                        break;
                    }
                    progress++;
                    break;
                case 6:
                    if (resetLevel()) {
                        levelLoadStep = 7;
                        progress = 100;
                        break;
                    }
                    progress++;
                    break;
                case 7:
                    progress = 101;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }

    private static void beginSpriteLoad() {
        spriteLoadStep = 1;
    }

    /**
     * "/ib" holds every non-global sprite in index order from globalSpriteCount; each one is
     * loaded when the level's mask has its bit and skipped otherwise, so the stream stays aligned
     * either way.
     */
    private boolean loadLevelSprites(int levelIndex) throws Exception {
        boolean done = false;
        switch (spriteLoadStep) {
            case 1:
                {
                    setInput(new DataInputStream(Actor.openResource("".getClass(), "/ib")));
                    spriteLoadStep = 2;
                    break;
                }
            case 2:
                readOffsets();
                loadIndex = 0;
                spriteLoadStep = 3;
                break;
            case 3:
                {
                    int index;
                    if ((index = loadIndex + globalSpriteCount) < spriteCount) {
                        // offsets is indexed by loadIndex because this resource starts at the
                        // first level sprite, while the mask bit uses the full sprite index.
                        int size = offsets[loadIndex + 1] - offsets[loadIndex];
                        // only the sprites this level needs are kept
                        if ((levelSpriteMasks[levelIndex] & 1L << index) != 0L) {
                            loadSprite(index, size);
                        } else {
                            skip((long) size);
                        }
                        loadIndex++;
                        break;
                    }
                    spriteLoadStep = 4;
                    break;
                }
            case 4:
                setInput(null);
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    private static void beginMapLoad() {
        mapLoadStep = 1;
    }

    /**
     * Reads one level's layers from "/m": after the offset table it skips to the entry named by
     * levelMaps, then each layer gives a tileset byte, width and height shorts and width times
     * height tile bytes; a layer of 30 by 20 tiles is 480 by 320 pixels and 600 bytes.
     */
    private static boolean loadMap(int levelIndex) throws Exception {
        boolean done = false;
        switch (mapLoadStep) {
            case 1:
                setInput(new DataInputStream("".getClass().getResourceAsStream("/m")));
                mapLoadStep = 2;
                break;
            case 2:
                readOffsets();
                skip((long) offsets[levelMaps[levelIndex]]);
                mapLoadStep = 3;
                break;
            case 3:
                layerCount = readByte();
                layerWidth = new int[layerCount];
                layerHeight = new int[layerCount];
                layerPixelWidth = new int[layerCount];
                layerPixelHeight = new int[layerCount];
                layerTiles = new byte[layerCount][];
                layerTileset = new int[layerCount];
                mapLoadStep = 4;
                loadIndex = 0;
                break;
            case 4:
                {
                    int layer;
                    if ((layer = loadIndex) < layerCount) {
                        layerTileset[layer] = readByte();
                        layerWidth[layer] = readShort();
                        layerHeight[layer] = readShort();
                        layerPixelWidth[layer] = layerWidth[layer] * 16;
                        layerPixelHeight[layer] = layerHeight[layer] * 16;
                        int size = layerWidth[layer] * layerHeight[layer];
                        layerTiles[layer] = new byte[size];
                        readBytes(layerTiles[layer]);
                        loadIndex++;
                        break;
                    }
                    mapLoadStep = 5;
                    break;
                }
            case 5:
                setInput(null);
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    private static void beginTileLoad() {
        tileLoadStep = 1;
    }

    /**
     * Returns the first layer using the tileset id, or -1; a tileset shared by two layers reaches
     * only the first of them.
     */
    private static int findLayer(int tileset) {
        int length = layerTileset.length;
        for (int layer = 0; layer < length; layer++) {
            if (layerTileset[layer] == tileset) {
                return layer;
            }
        }
        return -1;
    }

    /**
     * "/l" has one entry per tileset id; an entry used by a layer becomes that layer's sheet, and
     * the rest are skipped to keep the stream aligned.
     */
    private boolean loadTilesets() throws Exception {
        boolean done = false;
        switch (tileLoadStep) {
            case 1:
                {
                    setInput(new DataInputStream(Actor.openResource("".getClass(), "/l")));
                    tileLoadStep = 2;
                    break;
                }
            case 2:
                readOffsets();
                tileLoadStep = 3;
                break;
            case 3:
                tilesets = new SpriteSheet[layerCount];
                loadIndex = 0;
                tileLoadStep = 4;
                break;
            case 4:
                {
                    int entry;
                    if ((entry = loadIndex) < entryCount) {
                        int layer = findLayer(entry);
                        int size = offsets[entry + 1] - offsets[entry];
                        if (layer != -1) {
                            byte[] data = new byte[size];
                            readBytes(data);
                            tilesets[layer] = new SpriteSheet();
                            tilesets[layer].load(data, 0, 0, 16);
                        } else {
                            skip((long) size);
                        }
                        loadIndex++;
                        break;
                    }
                    tileLoadStep = 5;
                    break;
                }
            case 5:
                setInput(null);
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    private static void beginScriptLoad() {
        scriptLoadStep = 1;
    }

    /**
     * Returns false without advancing while Actor.isUpdateBlocked holds. Step 2 reads
     * Actor.spawnDataCount records of 4 shorts, so that count must already be set; step 3 skips to
     * this level's entry by level index, not by map index; step 4 reads and drops an int and two
     * shorts.
     */
    private boolean loadScripts(int levelIndex) throws Exception {
        if (Actor.isUpdateBlocked()) {
            return false;
        }
        boolean done = false;
        switch (scriptLoadStep) {
            case 1:
                {
                    setInput(new DataInputStream(Actor.openResource("".getClass(), "/s")));
                    scriptLoadStep = 2;
                    break;
                }
            case 2:
                Actor.spawnData = new short[Actor.spawnDataCount][];
                for (int entry = 0; entry < Actor.spawnDataCount; entry++) {
                    Actor.spawnData[entry] = new short[4];
                    for (int value = 0; value < 4; value++) {
                        Actor.spawnData[entry][value] = readShort();
                    }
                }
                scriptLoadStep = 3;
                break;
            case 3:
                readOffsets();
                skip((long) offsets[levelIndex]);
                scriptLoadStep = 4;
                break;
            case 4:
                {
                    readInt();
                    readShort();
                    readShort();
                    scriptLoadStep = 5;
                    break;
                }
            case 5:
                Actor.loadActorTable();
                scriptLoadStep = 6;
                break;
            case 6:
                // Event layout: a count byte, then per event a length short and an actor count
                // byte, then per actor an id short, a command count byte and 8 bytes per command.
                // One final byte goes into loadIndex before the stream closes.
                eventCount = readByte();
                eventLength = new short[eventCount];
                eventActorCount = new byte[eventCount];
                eventActors = new short[eventCount][];
                eventCommandCount = new byte[eventCount][];
                eventCommands = new byte[eventCount][][];
                for (int event = 0; event < eventCount; event++) {
                    eventLength[event] = readShort();
                    byte actorCount = readByte();
                    eventActorCount[event] = actorCount;
                    eventActors[event] = new short[actorCount];
                    eventCommandCount[event] = new byte[actorCount];
                    eventCommands[event] = new byte[actorCount][];
                    for (int actor = 0; actor < actorCount; actor++) {
                        eventActors[event][actor] = readShort();
                        byte commands = readByte();
                        eventCommandCount[event][actor] = commands;
                        eventCommands[event][actor] = new byte[commands * 8];
                        readBytes(eventCommands[event][actor]);
                    }
                }
                scriptLoadStep = 7;
                loadIndex = readByte();
                setInput(null);
                break;
            case 7:
                scriptLoadStep = 8;
                break;
            case 8:
                scriptLoadStep = 9;
                break;
            case 9:
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Returns without drawing while Actor.isDrawBlocked holds. The order matters: map buffer
     * first, then the gameplay-only flash and border, then the actors over them, then rain.
     */
    private void drawWorld(Graphics graphics) {
        if (Actor.isDrawBlocked()) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int x = cameraX;
        int y = cameraY;
        updateMapBuffer(x, y, redrawMap);
        drawMapBuffer(graphics, x, y);
        if (flash && gameState == 7) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (damageBorder && gameState == 7) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, 240, 320);
            graphics.drawRect(1, 1, 238, 318);
        }
        graphics.setClip(0, 0, 240, 320);
        Actor.drawAll(graphics, cameraX, cameraY);
        // rain on levels 2 and 10
        if ((1 << level & 0x404) != 0) {
            drawRain(graphics);
        }
    }

    /**
     * One gameplay frame. Cheats and the pause key work only with no event or a waiting one (state
     * 7), and pausing returns before anything is drawn. Actors update before the camera so it
     * follows this frame's positions; the camera snaps during a playing event or while the player
     * has flag 1024 and moves smoothly otherwise.
     */
    private void updateGameplay(Graphics graphics) {
        boolean inEvent = activeEvent != null;
        boolean eventWaiting = false;
        boolean playable = false;
        if (inEvent && (eventWaiting = activeEvent.state == 7)) {
            playable = true;
        }
        if (!inEvent || eventWaiting) {
            checkCheats();
            if (isKeyPressed(65536)) {
                setGameState(8);
                return;
            }
        }
        Actor.refreshList();
        Actor.updateAll(inEvent, playable);
        if (inEvent && !eventWaiting || Actor.player.hasFlag(1024)) {
            updateCamera(false);
        } else {
            updateCamera(true);
        }
        if (inEvent) {
            // A playing event whose actorParams[1] is 1 can be skipped with the left key;
            // otherwise it advances one frame.
            if (!eventWaiting && activeEvent.actorParams[1] == 1 && isKeyPressed(65536)) {
                skipEvent();
            } else {
                advanceEvent();
            }
        }
        drawWorld(graphics);
        drawBossBar(graphics, skill >= 2 ? 2 : 1);
        // The status bars are hidden during a playing event and while a dialog is open (dialog 0
        // or above).
        if (activeEvent == null || activeEvent.state == 7 && Actor.dialog < 0) {
            drawStatus(graphics);
            drawCombo(graphics);
        }
        if (activeEvent != null) {
            activeEvent.draw(graphics);
        }
        if (messageText != -1) {
            drawMessage(graphics);
        }
        if ((activeEvent == null || activeEvent.state == 7) && gameState == 7) {
            hud.drawFrame(graphics, 13, 5, 310, 0, 0, 0);
        }
    }

    private void runGameplay(Graphics graphics) {
        switch (subState) {
            case 1:
                updateGameplay(graphics);
                return;
            case 2:
                // Respawn: clears event, boss and combo state, restores every actor saved by the
                // last requestReset and snaps the camera.
                resetGameplay();
                applyReset();
                redrawMap = true;
                Actor.player.updateCamera();
                updateCamera(false);
                Actor.refreshList();
                Actor.updateAll(false, false);
                subState = 1;
                return;
            case 3:
                // After the last level: totals the best scores of all levels and picks verdict 72
                // below 30000 unless cheat mode is on, and 71 otherwise. Finishing at skill 2
                // without the extra skill unlocks it, saves and shows the notice before the
                // ending.
                if (level + 1 >= levelCount) {
                    level = levelCount - 1;
                    int kills = 0;
                    for (int index = 0; index < levelCount; index++) {
                        kills += levelKills[index];
                    }
                    toDigits(Integer.toString(kills));
                    int items = 0;
                    for (int index = 0; index < levelCount; index++) {
                        items += levelItems[index];
                    }
                    toDigits(Integer.toString(items));
                    endingTitle = text[73];
                    int total = 0;
                    for (int index = 0; index < levelCount; index++) {
                        total += levelBestScore[index];
                    }
                    if (total < 30000 && !cheatMode) {
                        endingResult = 72;
                    } else {
                        endingResult = 71;
                    }
                    timer = 0;
                    progress = 0;
                    scrollSpeed = 0;
                    subState = 0;
                    if (!extraUnlocked && skill == 2) {
                        extraUnlocked = true;
                        accessRecords(true);
                        setGameState(24);
                        return;
                    }
                    setGameState(23);
                    return;
                }
                // Otherwise unloads one step per frame and then loads the next level.
                if (unloadLevel()) {
                    level++;
                    beginLevelLoad();
                    setGameState(6);
                    return;
                }
                break;
            case 5:
                // Play goes on for 15 frames after a death; then lives drop at skill above 0, and
                // running out opens game over with the wipe spanning the text, so a text 100
                // pixels wide gives timer 70 and scrollSpeed 170. Otherwise the continue prompt
                // opens.
                if (++transitionTimer > 15) {
                    transitionTimer = 0;
                    playerDied();
                    if (skill > 0) {
                        lives--;
                        if (lives <= 0) {
                            font.measureText(text[16]);
                            timer = (240 - SpriteSheet.textWidth) / 2;
                            scrollSpeed = timer + SpriteSheet.textWidth;
                            setGameState(20);
                            return;
                        }
                    }
                    setGameState(9);
                    return;
                }
                updateGameplay(graphics);
                return;
            case 6:
                if (unloadLevel()) {
                    playSound(1);
                    setGameState(3);
                    return;
                }
                // unloadStep runs from 1 to 7, so the bar reaches 100 at the end.
                drawProgress(unloadStep * 100 / 7);
                break;
            case 7:
                // The wipe lasts 10 frames; the results then start with timer 0.
                if (++transitionTimer > 10) {
                    resetGameplay();
                    subState = 8;
                    timer = 0;
                    scrollSpeed = 0;
                    transitionTimer = 0;
                    return;
                }
                drawTransition();
                return;
            case 8:
                drawResults();
                return;
            default:
                break;
        }
    }

    /**
     * Clears the per-life state shared by respawn, level end and quitting.
     */
    private static void resetGameplay() {
        endEvent();
        flash = false;
        damageBorder = false;
        clearBoss();
        Actor.player.combo = 0;
        comboTimer = 0;
        Actor.player.damageTaken = 0;
        PlayerSprite.companion = null;
        energyMessageTimer = 0;
        rageFlashTimer = 0;
    }

    /**
     * Scrolls text with progress as an offset in 1/256 pixel and timer as whole pixels. With no
     * key held the speed settles at 256, one pixel a frame; holding mask 65 lowers it by 256 per
     * frame down to -2048, and mask 4098 raises it up to 2048. Holding mask 65 above the start
     * sets the speed to 0, and true is returned once the offset passes wrappedTextHeight + 250.
     */
    private static boolean updateScroll() {
        progress += scrollSpeed;
        timer = progress >> 8;
        if (isKeyHeld(65)) {
            if (scrollSpeed > -2048) {
                scrollSpeed -= 256;
            }
            if (timer < 0) {
                scrollSpeed = 0;
            }
        } else if (scrollSpeed < 256) {
            scrollSpeed += 256;
        }
        if (isKeyHeld(4098)) {
            if (scrollSpeed < 2048) {
                scrollSpeed += 256;
            }
        } else if (scrollSpeed > 256) {
            scrollSpeed -= 256;
        }
        if (timer > SpriteSheet.wrappedTextHeight + 320 - 70) {
            return true;
        }
        return false;
    }

    private static void drawBackground() {
        menuBackground.drawFrame(g, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Blinks the prompt 5 frames on and 5 off; any key opens the main menu.
     */
    private static void drawTitle() {
        g.drawImage(splashImage, 0, 0, 0);
        if (frameCount % 10 < 5) {
            font.setPalette(0);
            font.drawText(g, text[37], 120, 265, 17);
        }
        if (anyKeyPressed()) {
            menuBackground.setFrame(0);
            setGameState(3);
        }
    }

    private void drawMenuBackground() {
        if (menuBackground != null) {
            menuBackground.setPalette(0);
            drawBackground();
            return;
        }
        clearScreen(0);
    }

    /**
     * Hides item 2 (level select) while no level is unlocked; removeItem stores the result in
     * currentMenu, so later frames reuse it. Cheats are checked here so code 0 can unlock all
     * levels.
     */
    private void drawMainMenu() {
        if (menuBackground == null || menuIcons == null) {
            loadMenuSprites();
        }
        drawMenuBackground();
        byte[] items = currentMenu == null ? mainMenu : currentMenu;
        if (currentMenu == null && unlockedLevels == 0) {
            items = removeItem(items, 2);
        }
        drawIconMenu(items);
        moveSelection(items.length);
        selectMainItem(items[menuIndex]);
        drawSoftKeys(text[25], null);
        checkCheats();
    }

    /**
     * Options: sound, skill and erasing records; the right key restores the main menu cursor.
     */
    private void drawOptions() {
        drawMenuBackground();
        drawSoftKeys(text[25], text[26]);
        drawTextMenu(optionsMenu);
        moveSelection(optionsMenu.length);
        selectMenuItem(optionsMenu[menuIndex]);
        if (isKeyPressed(131072)) {
            menuIndex = savedMenuIndex;
            setGameState(3);
        }
    }

    /**
     * Shows text 24 only when reached from options with the cursor on item 22, as drawConfirm
     * arranges after erasing records; otherwise only the back key is drawn.
     */
    private void drawNotice() {
        if (Actor.isUpdateBlocked()) {
            return;
        }
        drawMenuBackground();
        int page = -1;
        if (lastState == 16 && optionsMenu[menuIndex] == 22) {
            page = 24;
        }
        if (page >= 0) {
            font.drawWrappedText(g, text[page], 120, 160, 240, 3);
        }
        drawSoftKeys(null, text[26]);
        if (isKeyPressed(131072)) {
            setGameState(lastState);
        }
    }

    /**
     * Scrolls text 38 inside a band 180 pixels tall, starting at y 285 and starting over once it
     * has passed; cheat code 5 toggles cheat mode on this screen.
     */
    private void drawAbout() {
        if (Actor.isUpdateBlocked()) {
            return;
        }
        drawMenuBackground();
        if (updateScroll()) {
            timer = 0;
            progress = 0;
        }
        g.setClip(0, 105, 240, 180);
        font.drawWrappedText(g, text[38], 120, 285 - timer, 240, 17);
        g.setClip(0, 0, 240, 320);
        drawSoftKeys(null, text[26]);
        if (isKeyPressed(131072)) {
            timer = 0;
            setGameState(lastState);
        }
        drawSoftKeys(null, text[26]);
        checkCheats();
    }

    /**
     * Scrolls text 33 like the about screen; after the ending (lastState 23) the left key goes to
     * the menu through state 13, otherwise the right key returns to the main menu.
     */
    private void drawHelp() {
        drawMenuBackground();
        if (updateScroll()) {
            timer = 0;
            progress = 0;
        }
        g.setClip(0, 105, 240, 180);
        font.drawWrappedText(g, text[33], 120, 285 - timer, 220, 17);
        g.setClip(0, 0, 240, 320);
        if (lastState == 23) {
            drawSoftKeys(text[30], null);
            if (isKeyPressed(65536)) {
                setGameState(13);
                return;
            }
        } else {
            drawSoftKeys(null, text[26]);
            if (isKeyPressed(131072)) {
                timer = 0;
                setGameState(3);
            }
        }
    }

    /**
     * Item 21 is listed only once extraUnlocked is set, and since it is last, menuIndex equals the
     * skill value 0 to 3. Starting keeps best scores but clears other progress, opens level 1
     * only, saves and loads level 0; resetRecords sets skill to 0, so skill is assigned after it.
     */
    private void drawSkillSelect() {
        drawMenuBackground();
        byte[] items = currentMenu == null ? skillMenu : currentMenu;
        if (!extraUnlocked && currentMenu == null) {
            items = removeItem(skillMenu, 21);
        }
        drawTextMenu(items);
        moveSelection(items.length);
        drawSoftKeys(text[25], text[26]);
        if (isKeyPressed(328192)) {
            resetRecords(true);
            unlockedLevels = 1;
            skill = menuIndex;
            accessRecords(true);
            level = 0;
            beginLevelLoad();
            setGameState(6);
            currentMenu = null;
            return;
        }
        if (isKeyPressed(131072)) {
            setGameState(3);
            menuIndex = savedMenuIndex;
            currentMenu = null;
        }
    }

    /**
     * timer is the scroll offset, from 0 down to -maxScroll, with rows 30 pixels apart from y 60;
     * with 14 levels maxScroll is 13 * 30 - 180 = 210. Arrows show while more rows lie above or
     * below, and holding a key speeds scrolling by 1 per frame up to 10 while letting go brings it
     * back to 3.
     */
    private void drawRecords() {
        drawMenuBackground();
        font.setPalette(0);
        font.drawText(g, text[8], 120, 20, 3);
        g.setClip(0, 50, 240, 201);
        for (int index = 0; index < levelCount; index++) {
            int y = 60 + index * 30 + timer;
            font.drawText(g, concat(text[40], toDigits(Integer.toString(index + 1))), 20, y, 6);
            font.drawText(g, toDigits(Integer.toString(levelBestScore[index])), 220, y, 10);
        }
        g.setClip(0, 0, 240, 320);
        if (timer < 0) {
            int frame = frameCount % 4;
            if (isKeyHeld(65)) {
                frame = 3;
            }
            hud.drawAnimFrame(g, 0, frame, 120, 40, 0, 0, 0);
        }
        int maxScroll;
        if ((maxScroll = (levelCount - 1) * 30 - 180) > 0 && timer > -maxScroll) {
            int frame = frameCount % 4;
            if (isKeyHeld(4098)) {
                frame = 3;
            }
            hud.drawAnimFrame(g, 1, frame, 120, 260, 0, 0, 0);
        }
        drawSoftKeys(null, text[26]);
        if (maxScroll > 0) {
            if (isKeyHeld(65)) {
                scrollSpeed++;
                scrollSpeed = scrollSpeed > 10 ? 10 : scrollSpeed;
                timer += scrollSpeed;
                if (timer >= 0) {
                    timer = 0;
                }
            } else if (isKeyHeld(4098)) {
                scrollSpeed++;
                scrollSpeed = scrollSpeed > 10 ? 10 : scrollSpeed;
                timer -= scrollSpeed;
                if (timer <= -maxScroll) {
                    timer = -maxScroll;
                }
            } else if (scrollSpeed > 3) {
                scrollSpeed--;
            }
        }
        if (isKeyPressed(131072)) {
            timer = 0;
            scrollSpeed = 0;
            setGameState(3);
        }
    }

    private static void returnToMenu() {
        clearScreen(0);
        playSound(1);
        setGameState(3);
    }

    /**
     * Up and down wrap the level within the unlocked ones; input is handled before drawing, so the
     * number shown is already updated.
     */
    private void drawLevelSelect() {
        if (isKeyPressed(65)) {
            level--;
        }
        if (isKeyPressed(4098)) {
            level++;
        }
        if (level < 0) {
            level = unlockedLevels - 1;
        }
        if (level >= unlockedLevels) {
            level = 0;
        }
        if (isKeyPressed(328192)) {
            beginLevelLoad();
            setGameState(6);
        } else if (isKeyPressed(131072)) {
            setGameState(3);
        }
        drawMenuBackground();
        font.setPalette(0);
        font.drawText(g, concat(text[40], toDigits(Integer.toString(level + 1))), 120, 140, 17);
        if (unlockedLevels > 1) {
            hud.drawAnimFrame(g, 0, frameCount % 4, 120, 115, 0, 0, 0);
            hud.drawAnimFrame(g, 1, frameCount % 4, 120, 175, 0, 0, 0);
        }
        font.setPalette(0);
        drawSoftKeys(text[25], text[26]);
    }

    /**
     * The left key respawns from the saved point; the right key unloads and returns to the menu.
     */
    private static void drawContinue() {
        if (isKeyPressed(65536)) {
            stopSound(currentMusic);
            setGameState(7);
            subState = 2;
            return;
        }
        if (isKeyPressed(131072)) {
            stopSound(currentMusic);
            setGameState(7);
            subState = 6;
            beginUnload();
            return;
        }
        clearScreen(0);
        font.setPalette(0);
        font.drawWrappedText(g, text[39], 120, 160, 240, 3);
        if (skill > 0) {
            font.drawWrappedText(g, concat(text[15], toDigits(Integer.toString(lives))), 120, 240, 240, 17);
        }
        drawSoftKeys(text[27], text[29]);
    }

    /**
     * Wipes from timer toward scrollSpeed, 2 pixels per frame, before the left key is accepted.
     */
    private static void drawGameOver() {
        clearScreen(0);
        font.setPalette(0);
        font.drawWrappedText(g, text[16], 120, 160, 240, 3);
        if (timer < scrollSpeed) {
            g.fillRect(timer, 0, scrollSpeed - timer + 1, 320);
            timer += 2;
            return;
        }
        drawSoftKeys(text[28], null);
        if (isKeyPressed(65536)) {
            timer = 0;
            scrollSpeed = 0;
            setGameState(7);
            subState = 6;
            beginUnload();
            stopSound(currentMusic);
        }
    }

    /**
     * Phases by subState: 0 shows the title and becomes 1 at once; 1 scrolls the result text until
     * its bottom reaches y 155; 2 blinks between verdicts 71 and 72 for 81 frames; 3 keeps the
     * real verdict blinking over an animation until the left key unloads and opens help.
     */
    private void drawEnding() {
        clearScreen(0);
        if (subState >= 0) {
            font.drawWrappedText(g, endingTitle, 120, 20, 240, 17);
            if (subState == 0) {
                subState = 1;
            }
        }
        if (subState >= 1) {
            g.setClip(0, 70, 240, 180);
            int top = 250 - timer;
            font.drawWrappedText(g, text[endingResult == 71 ? 70 : 77], 120, top, 240, 17);
            g.setClip(0, 0, 240, 320);
            if (subState == 1) {
                if (top + SpriteSheet.wrappedTextHeight <= 155) {
                    blinkCounter = 0;
                    subState = 2;
                    scrollSpeed = 71;
                } else {
                    updateScroll();
                }
            }
        }
        if (subState >= 2) {
            int result = endingResult;
            if (subState <= 2) {
                // alternate both results, slowing down until the real one stays
                int interval = blinkCounter / 10;
                // Interval is blinkCounter / 10 held between 1 and 7; at blinkCounter 35 the text
                // switches on every third frame.
                if (interval <= 0) {
                    interval = 1;
                }
                if (interval > 7) {
                    interval = 7;
                }
                if (frameCount % interval == 0) {
                    scrollSpeed = scrollSpeed == 71 ? 72 : 71;
                }
                result = scrollSpeed;
            }
            if (frameCount % 6 > 2 || subState <= 2) {
                font.drawText(g, text[result], 120, 175, 17);
            }
            if (subState == 2 && blinkCounter++ > 80) {
                scrollSpeed = 256;
                subState = 3;
                playSound(-1);
            }
        }
        if (subState == 3) {
            SpriteSheet art = sprites[6];
            int frames = art.getFrameCount(46);
            art.drawAnimFrame(g, 46, frameCount % frames, 120, 295, 0, 0, 0);
            drawSoftKeys(text[28], null);
            if (isKeyPressed(65536)) {
                timer = 0;
                progress = 0;
                // Loops on the paint thread until unloadLevel reports done.
                while (!unloadLevel()) {}
                setGameState(18);
            }
        }
    }

    /**
     * Behind the pause menu: the world, the wipe or black depending on subState, then black bars
     * 32 pixels tall at top and bottom and a panel 150 tall centred on y 160.
     */
    private void drawPauseBackground(Graphics graphics) {
        if (Actor.isUpdateBlocked()) {
            return;
        }
        if (subState != 8 && subState != 9) {
            if (subState == 7) {
                drawTransition();
            } else {
                drawWorld(graphics);
            }
        } else {
            clearScreen(0);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 32);
        graphics.fillRect(0, 288, 240, 32);
        drawPanel(graphics, 160, 150, 1);
    }

    /**
     * Item 13 is offered only in normal play (subState 1) while the player's energy is above 0.
     * Codes: 11 resumes, 13 asks to respawn, 12 asks to quit the level, 7 opens about and 9 asks
     * to exit.
     */
    private void drawPause(Graphics graphics) {
        drawPauseBackground(graphics);
        byte[] items = currentMenu == null ? pauseMenu : currentMenu;
        if (currentMenu == null && (subState != 1 || Actor.player.energy <= 0)) {
            items = removeItem(items, 13);
        }
        drawTextMenu(items);
        moveSelection(items.length);
        selectMenuItem(items[menuIndex]);
        drawSoftKeys(text[25], null);
    }

    /**
     * confirmText decides what the left key does: 35 exits, 36 quits the level to the menu, 3
     * opens skill select, 14 respawns at the saved point, and 23 erases records and opens the
     * notice with lastState forced to 16; the right key goes back.
     */
    private void drawConfirm(Graphics graphics) {
        if (lastState == 8) {
            drawPauseBackground(graphics);
        } else {
            drawMenuBackground();
        }
        font.drawWrappedText(graphics, text[confirmText], 120, 145, 240, 3);
        drawSoftKeys(text[27], text[29]);
        if (isKeyPressed(65536)) {
            if (confirmText == 35) {
                exitRequested = true;
                return;
            }
            if (confirmText == 36) {
                resetGameplay();
                resumeMusic = -1;
                stopSound(currentMusic);
                setGameState(7);
                subState = 6;
                beginUnload();
                return;
            }
            if (confirmText == 3) {
                savedMenuIndex = menuIndex;
                menuIndex = 0;
                setGameState(22);
                return;
            }
            if (confirmText == 14) {
                setGameState(7);
                subState = 2;
                return;
            }
            if (confirmText == 23) {
                resetRecords(false);
                accessRecords(true);
                setGameState(19);
                lastState = 16;
                return;
            }
        } else if (isKeyPressed(131072)) {
            setGameState(lastState);
        }
    }

    public final void hideNotify() {
        pauseApp();
    }

    /**
     * Remembers a playing music track, stops it, sets isPause so paint does nothing, and drops
     * held keys.
     */
    private static void pauseApp() {
        if (currentMusic >= 0) {
            if (currentMusic >= 1) {
                resumeMusic = currentMusic;
            }
            stopSound(currentMusic);
        }
        if (gameState == 12) {
            menuIndex = 0;
        }
        isPause = true;
        clearKeys();
        collectGarbage();
    }

    /**
     * Stays paused while Actor.isDrawBlocked holds.
     */
    public final void showNotify() {
        if (Actor.isDrawBlocked()) {
            return;
        }
        resumeApp();
    }

    /**
     * Active gameplay resumes into the pause menu rather than straight into play; otherwise the
     * remembered music restarts after 150 ms, except on the pause and confirm screens and in about
     * opened from pause.
     */
    private static void resumeApp() {
        if (gameState == 7 && subState != 6 && subState != 3 && subState != 9 && subState != 8) {
            setGameState(8);
        } else if (gameState != 8 && gameState != 10 && resumeMusic >= 0 && (gameState != 17 || lastState != 8)) {
            try {
                Thread.sleep(150L);
            } catch (Exception e) {}
            playSound(resumeMusic);
            resumeMusic = -1;
        }
        isPause = false;
        collectGarbage();
    }

    private static void clearScreen(int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * With flag bit 0, y is the panel's centre rather than its top.
     */
    private static void drawPanel(Graphics graphics, int y, int height, int flags) {
        int top = y;
        if ((flags & 1) != 0) {
            top = y - (height >> 1);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // translucent black
        dg.setARGBColor(-989855744);
        graphics.fillRect(0, top, 240, height);
        graphics.setColor(10066329);
        graphics.drawLine(0, top, 240, top);
        graphics.drawLine(0, top + height, 240, top + height);
    }

    /**
     * A null label leaves that side empty.
     */
    public static void drawSoftKeys(short[] left, short[] right) {
        if (left != null) {
            hud.drawFrame(g, 35, 20, 295, 0, 0, 0);
            font.drawText(g, left, 2, 315, 36);
        }
        if (right != null) {
            hud.drawFrame(g, 34, 252, 295, 0, 0, 0);
            font.drawText(g, right, 238, 315, 40);
        }
    }

    /**
     * Returns a copy one entry shorter without the item and also stores it in currentMenu;
     * removing 2 from {2, 0, 4, 8, 10, 12} gives {0, 4, 8, 10, 12}. The item must be present.
     */
    private static byte[] removeItem(byte[] items, int item) {
        currentMenu = new byte[items.length - 1];
        int from = 0;
        int to = 0;
        while (from < items.length) {
            if (items[from] == item) {
                from++;
            }
            if (from < items.length) {
                currentMenu[to] = items[from];
            }
            from++;
            to++;
        }
        return currentMenu;
    }

    /**
     * Rows are 20 pixels apart and centred, so 5 items start at y (320 - 100) / 2 = 110. The sound
     * item gets its on or off text and, in options, the skill item the text of the current skill.
     */
    private static void drawTextMenu(byte[] items) {
        int count = items.length;
        for (int index = 0; index < count; index++) {
            int y = (320 - count * 20) / 2 + index * 20;
            short[] label = text[items[index]];
            if (items[index] == 10) {
                label = concat(label, text[soundOn ? 27 : 29]);
            }
            if (items == optionsMenu && items[index] == 17) {
                label = concat(label, text[18 + skill]);
            }
            if (menuIndex == index) {
                font.drawText(g, wrap(charCode('*'), label, charCode('*')), 120, y, 17);
            } else {
                font.drawText(g, label, 120, y, 17);
            }
        }
    }

    /**
     * Icons sit in rows 32 pixels apart; 6 items start at y (320 - 192) / 2 + 38 = 102.
     */
    private static void drawIconMenu(byte[] items) {
        int count = items.length;
        for (int index = 0; index < count; index++) {
            int y = (320 - count * 32) / 2 + 38 + index * 32;
            short[] label = text[items[index]];
            if (items[index] == 10) {
                label = concat(label, text[soundOn ? 27 : 29]);
            }
            if (items == optionsMenu && items[index] == 17) {
                concat(label, text[18 + skill]);
            }
            // the frame after an item's icon is its highlighted form
            if (menuIndex == index) {
                menuIcons.drawFrame(g, items[index] + 1, 100, y, 0, 0, 0);
            } else {
                menuIcons.drawFrame(g, items[index], 100, y, 0, 0, 0);
            }
        }
    }

    /**
     * Mask 65 (key codes -1 and 50 in mapKey) moves up and 4098 (codes -2 and 56) moves down,
     * wrapping at both ends; returns whether the cursor moved.
     */
    private static boolean moveSelection(int count) {
        if (isKeyPressed(65)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = count - 1;
            }
            return true;
        }
        if (isKeyPressed(4098)) {
            menuIndex++;
            if (menuIndex >= count) {
                menuIndex = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the chosen pause or options item on mask 328192 (key codes -6 and -5); skill cycles
     * through 3 values, or 4 once extraUnlocked is set, and is saved at once.
     */
    private static void selectMenuItem(int item) {
        if (isKeyPressed(328192)) {
            switch (item) {
                case 2:
                    if (unlockedLevels > 0) {
                        confirmText = 3;
                        setGameState(10);
                        return;
                    }
                    menuIndex = 0;
                    savedMenuIndex = menuIndex;
                    setGameState(22);
                    return;
                case 4:
                    level = unlockedLevels - 1;
                    setGameState(5);
                    return;
                case 5:
                    savedMenuIndex = menuIndex;
                    menuIndex = 0;
                    setGameState(16);
                    return;
                case 6:
                    timer = 0;
                    progress = 0;
                    setGameState(18);
                    return;
                case 7:
                    timer = 0;
                    progress = 0;
                    setGameState(17);
                    return;
                case 8:
                    timer = 0;
                    scrollSpeed = 3;
                    setGameState(21);
                    return;
                case 9:
                    confirmText = 35;
                    setGameState(10);
                    return;
                case 10:
                    // Turning sound back on starts music 1 on the options screen and the clip
                    // elsewhere.
                    soundOn = !soundOn;
                    if (!soundOn) {
                        stopSound(currentMusic);
                        return;
                    }
                    if (gameState == 16) {
                        playSound(1);
                        return;
                    }
                    playSound(0);
                    return;
                case 11:
                    if (resumeMusic >= 0) {
                        playSound(resumeMusic);
                        resumeMusic = -1;
                    }
                    flash = false;
                    damageBorder = false;
                    setGameState(7);
                    clearKeys();
                    return;
                case 12:
                    confirmText = 36;
                    setGameState(10);
                    return;
                case 13:
                    resumeMusic = -1;
                    flash = false;
                    damageBorder = false;
                    confirmText = 14;
                    setGameState(10);
                    return;
                case 17:
                    skill++;
                    skill %= extraUnlocked ? 4 : 3;
                    accessRecords(true);
                    return;
                case 22:
                    confirmText = 23;
                    setGameState(10);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the chosen main menu item on the same keys; starting a game asks first only when
     * progress exists.
     */
    private static void selectMainItem(int item) {
        if (isKeyPressed(328192)) {
            switch (item) {
                case 0:
                    if (unlockedLevels > 0) {
                        confirmText = 3;
                        setGameState(10);
                        return;
                    }
                    menuIndex = 0;
                    savedMenuIndex = menuIndex;
                    setGameState(22);
                    return;
                case 2:
                    level = unlockedLevels - 1;
                    setGameState(5);
                    return;
                case 4:
                    savedMenuIndex = menuIndex;
                    menuIndex = 0;
                    setGameState(16);
                    return;
                case 8:
                    timer = 0;
                    progress = 0;
                    setGameState(17);
                    return;
                case 10:
                    timer = 0;
                    progress = 0;
                    setGameState(18);
                    return;
                case 12:
                    confirmText = 35;
                    setGameState(10);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bar width scales to 240, so 50 percent draws 120 pixels.
     */
    private static void drawProgress(int percent) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int width = 240 * percent / 100;
        g.setClip(0, 0, 240, 320);
        g.setColor(55551);
        g.drawLine(0, 240, width, 240);
        g.setClip(0, 0, 240, 320);
        g.setColor(26367);
        g.drawLine(0, 241, width, 241);
        g.setClip(0, 0, 240, 320);
        g.setColor(7935);
        g.drawLine(0, 242, width, 242);
    }

    private static void initHud() {
        hud = sprites[5];
    }

    /**
     * Draws the bar frame, portrait, health bar and rage bar. The health bar is maxHealth pixels
     * wide, so its fill in pixels equals current energy clamped at 0, and each border row starts
     * one pixel further left, giving slanted ends.
     */
    private void drawStatus(Graphics graphics) {
        if (hud == null) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (hpBarEnd >= 60 && hpBarEnd <= 90) {
            switch (hpBarEnd) {
                case 70:
                    hud.drawAnimFrame(graphics, 19, 0, 0, 0, 0, 0, 0);
                    break;
                case 80:
                    hud.drawAnimFrame(graphics, 20, 0, 0, 0, 0, 0, 0);
                    break;
                default:
                    hud.drawAnimFrame(graphics, 15, 0, 0, 0, 0, 0, 0);
                    break;
            }
        } else {
            hud.drawAnimFrame(graphics, 20, 0, 0, 0, 0, 0, 0);
        }
        int portrait = 11;
        // Portrait by player state; its frame restarts when the portrait changes or passes its
        // frame count, and advances once per call.
        switch (Actor.player.state) {
            case 23:
            case 24:
            case 25:
            case 29:
            case 30:
                portrait = 12;
                break;
            case 26:
            case 27:
            case 28:
                portrait = 13;
                break;
            case 36:
            case 42:
            case 134:
            case 135:
                portrait = 14;
                break;
            default:
                break;
        }
        if (portraitAnim != portrait) {
            portraitFrame = 0;
        }
        int frames = hud.getFrameCount(portrait);
        if (portraitFrame >= frames) {
            portraitFrame = 0;
        }
        hud.drawAnimFrame(graphics, portrait, portraitFrame, 0, 0, 0, 0, 0);
        portraitFrame++;
        portraitAnim = portrait;
        int hpWidth = Actor.player.maxHealth;
        int hp = Actor.player.energy < 0 ? 0 : Actor.player.energy;
        int hpFill = hp * hpWidth / Actor.player.maxHealth;
        graphics.setClip(0, 0, 240, 320);
        int palette = 0;
        if (portrait == 14) {
            palette = 1;
        }
        for (int row = 0; row < 10; row++) {
            if (row >= 3 && row < 7) {
                graphics.setColor(hpFillColors[palette][row - 3]);
                if (hp > 0) {
                    graphics.drawLine(38, 3 + row, 38 + hpFill, 3 + row);
                }
            } else {
                graphics.setColor(hpBarColors[row]);
                hpBarEnd = 38 - row + hpWidth + 1;
                graphics.drawLine(38 - row + 7, 3 + row, hpBarEnd, 3 + row);
            }
        }
        hud.drawAnimFrame(graphics, 16, 0, 38 + hpWidth - 16, 3, 0, 0, 0);
        if (PlayerSprite.healRemaining > 0) {
            hud.drawAnimFrame(graphics, 2, frameCount % 5, 38 + hpFill, 3, 0, 0, 0);
        }
        int rageWidth = Actor.player.maxEnergy;
        int rage = Actor.player.currentEnergy < 0 ? 0 : Actor.player.currentEnergy;
        int rageFill = rage * rageWidth / Actor.player.maxEnergy;
        graphics.setClip(0, 0, 240, 320);
        for (int row = 0; row < 10; row++) {
            if (row >= 3 && row < 7) {
                // rageFlashTimer drops once per fill row, so by up to 4 per frame.
                if (rageFlashTimer > 0) {
                    rageFlashTimer--;
                    graphics.setColor(rageFillColors[frameCount % 3][row - 3]);
                    graphics.drawLine(35, 15 + row, 35 + rageFill + 3, 15 + row);
                } else if (rage > 0) {
                    graphics.setColor(rageFillColors[0][row - 3]);
                    graphics.drawLine(35, 15 + row, 35 + rageFill + 3, 15 + row);
                }
            } else {
                graphics.setColor(rageBarColors[row]);
                graphics.drawLine(35, 15 + row, 35 - row + rageWidth + 6, 15 + row);
            }
        }
        hud.drawAnimFrame(graphics, 17, 0, 35 + rageWidth - 18 + 1, -5, 0, 0, 0);
        if (PlayerSprite.shieldLeft > 0) {
            hud.drawAnimFrame(graphics, 2, frameCount % 5, 35 + rageFill, 15, 0, 0, 0);
        }
        // Messages blink, shown 3 of every 4 frames over a black box.
        if (energyMessageTimer > 0) {
            drawTextBox(text[68], 120, 290);
            if (--energyMessageTimer % 4 < 3) {
                font.drawText(graphics, text[68], 120, 290, 3);
            }
        }
        if (rageFlashTimer > 0) {
            drawTextBox(text[74], 120, 290);
            if (rageFlashTimer % 4 < 3) {
                font.drawText(graphics, text[74], 120, 290, 3);
            }
        }
    }

    /**
     * Black box 8 pixels wider and 10 taller than the text, centred on (x, y).
     */
    private static void drawTextBox(short[] label, int x, int y) {
        font.measureText(label);
        int textWidth = SpriteSheet.textWidth;
        int textHeight = SpriteSheet.textHeight;
        int width = textWidth + 8;
        int height = textHeight + 10;
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        g.setColor(0);
        g.fillRect(left, top, width, height);
    }

    /**
     * While the player flashes with a combo above 1, the counter slides in 25 pixels a frame (336,
     * 311, 286, 261, then 236) and comboTimer is set to 6; afterwards it blinks on odd frames
     * until comboTimer runs out, then hides and resets the combo. Digits use frames 3 to 12 with
     * the ones at x and the tens 16 to the left, capped at 99, and frame 2 is drawn at the
     * leftmost digit's position.
     */
    private static void drawCombo(Graphics graphics) {
        if (Actor.player.flashing && Actor.player.combo > 1) {
            if (comboX > 236) {
                comboX -= 25;
            }
            if (comboX <= 236) {
                comboX = 236;
                comboTimer = 6;
            }
        } else {
            if (comboTimer > 0 && --comboTimer <= 0) {
                comboX = 336;
                Actor.player.combo = 0;
            }
            if (frameCount % 2 == 0 || comboTimer <= 0) {
                return;
            }
        }
        int x = comboX;
        int combo;
        if ((combo = Actor.player.combo) >= 10) {
            if (combo > 99) {
                combo = 99;
            }
            hud.drawFrame(graphics, 3 + combo % 10, x, 31, 0, 0, 0);
            x -= 16;
            hud.drawFrame(graphics, 3 + combo / 10, x, 31, 0, 0, 0);
        } else {
            hud.drawFrame(graphics, 3 + combo, x, 31, 0, 0, 0);
        }
        hud.drawFrame(graphics, 2, x, 31, 0, 0, 0);
    }

    private static void seedRandom() {
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Inclusive range: randomRange(3, 5) gives abs % 3 + 3, so 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Reads from the open input in this order, so "/c" must already be positioned at the tables.
     */
    private static void loadTrigTables() throws Exception {
        for (int index = 0; index < 33; index++) {
            tanTable[index] = readShort();
        }
        for (int index = 0; index < 65; index++) {
            sinTable[index] = readShort();
        }
        for (int index = 0; index < 65; index++) {
            cosTable[index] = readShort();
        }
    }

    // angle in 256 steps per turn
    public static int atan2(int dx, int dy) {
        // Folds the vector into the first octant with a tangent scaled by 4096, turns steeper
        // vectors into 64 minus the octant angle, then places the result in its quadrant; for dx <
        // 0 and dy >= 0 an angle a becomes 128 - a. Results are held within 0 to 255, so dx >= 0,
        // dy < 0 with a = 0 gives 255, not 256; (0, 0) gives 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int angle;
        if (absX >= absY) {
            angle = atanIndex((absY << 12) / absX);
        } else {
            angle = 64 - atanIndex((absX << 12) / absY);
        }
        int result;
        if ((result = dx >= 0 ? dy >= 0 ? angle : 256 - angle : dy >= 0 ? 128 - angle : 128 + angle) < 0) {
            result = 0;
        } else if (result > 255) {
            result = 255;
        }
        return result;
    }

    /**
     * Binary search over the 33 entries, which must ascend; after five halvings low and high
     * bracket tan, and the nearer one is returned.
     */
    private static int atanIndex(int tan) {
        int low = 0;
        int high = 32;
        int middle = 16;
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (tanTable[middle] > tan) {
                high = middle;
                middle -= step;
                continue;
            }
            low = middle;
            middle += step;
        }
        if (tanTable[high] - tan < tan - tanTable[low]) {
            return high;
        }
        return low;
    }

    /**
     * Folds an angle of 0 to 255 into 0 to 64 by mirroring around 128 and then 64; the sign is
     * negative strictly between 64 and 192. Angle 160 folds to 96, then 32, and returns -(value *
     * cosTable[32] >> 12).
     */
    public static int cos(int value, int angle) {
        int quarter = angle;
        if (angle >= 128) {
            quarter = 256 - quarter;
        }
        if (quarter > 64) {
            quarter = 128 - quarter;
        }
        int result = value * cosTable[quarter] >> 12;
        if (angle > 64 && angle < 192) {
            return -result;
        }
        return result;
    }

    /**
     * Same fold, negative above 128: angle 200 folds to 56 and returns -(value * sinTable[56] >>
     * 12).
     */
    public static int sin(int value, int angle) {
        int quarter = angle;
        if (angle >= 128) {
            quarter = 256 - quarter;
        }
        if (quarter > 64) {
            quarter = 128 - quarter;
        }
        int result = value * sinTable[quarter] >> 12;
        if (angle <= 128) {
            return result;
        }
        return -result;
    }

    /**
     * Big-endian, high byte first, as putShort writes it.
     */
    private static short getShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    private static void putShort(byte[] data, int offset, short value) {
        data[offset + 1] = (byte) (value & 0xff);
        data[offset] = (byte) (value >> 8 & 0xff);
    }

    /**
     * keepScores true keeps best scores and the extra unlock; everything else returns to defaults:
     * no levels open, max health 30, max rage 20, no kills or items, skill 0.
     */
    private static final void resetRecords(boolean keepScores) {
        unlockedLevels = 0;
        for (int index = 0; index < 14; index++) {
            levelMaxHp[index] = 30;
            levelMaxRage[index] = 20;
            if (!keepScores) {
                levelBestScore[index] = 0;
            }
            levelKills[index] = 0;
            levelItems[index] = 0;
        }
        skill = 0;
        if (!keepScores) {
            extraUnlocked = false;
        }
    }

    /**
     * Layout of the 143 bytes: unlocked count at 0, max health shorts at 1 to 28, max rage at 29
     * to 56, skill at 57, best scores at 58 to 85, kills at 86 to 113, items at 114 to 141 and the
     * extra flag at 142; unpackRecords reads the same order.
     */
    private static final void packRecords(byte[] data) {
        int offset = 0;
        offset++;
        data[0] = (byte) unlockedLevels;
        for (int index = 0; index < 14; index++) {
            putShort(data, offset, levelMaxHp[index]);
            offset += 2;
        }
        for (int index = 0; index < 14; index++) {
            putShort(data, offset, levelMaxRage[index]);
            offset += 2;
        }
        data[offset++] = (byte) skill;
        for (int index = 0; index < 14; index++) {
            putShort(data, offset, levelBestScore[index]);
            offset += 2;
        }
        for (int index = 0; index < 14; index++) {
            putShort(data, offset, levelKills[index]);
            offset += 2;
        }
        for (int index = 0; index < 14; index++) {
            putShort(data, offset, levelItems[index]);
            offset += 2;
        }
        data[offset] = (byte) (extraUnlocked ? 1 : 0);
    }

    /**
     * Reverses packRecords field for field.
     */
    private static final void unpackRecords(byte[] data) {
        int offset = 0;
        offset++;
        unlockedLevels = data[0];
        for (int index = 0; index < 14; index++) {
            levelMaxHp[index] = getShort(data, offset);
            offset += 2;
        }
        for (int index = 0; index < 14; index++) {
            levelMaxRage[index] = getShort(data, offset);
            offset += 2;
        }
        skill = data[offset++];
        for (int index = 0; index < 14; index++) {
            levelBestScore[index] = getShort(data, offset);
            offset += 2;
        }
        for (int index = 0; index < 14; index++) {
            levelKills[index] = getShort(data, offset);
            offset += 2;
        }
        for (int index = 0; index < 14; index++) {
            levelItems[index] = getShort(data, offset);
            offset += 2;
        }
        extraUnlocked = data[offset] == 1;
    }

    /**
     * Opens or creates the store "bw_save". With no record yet, a load first resets to defaults,
     * and either way the current values are added as record 1; later a save overwrites record 1
     * and a load reads it back. Errors are logged.
     */
    private static void accessRecords(boolean save) {
        System.out.println(new StringBuffer().append("record ").append(save ? "save" : "load").toString());
        byte[] data = new byte[143];
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("bw_save", true)).getNumRecords() <= 0) {
                if (!save) {
                    resetRecords(false);
                }
                packRecords(data);
                store.addRecord(data, 0, 143);
            } else if (save) {
                packRecords(data);
                store.setRecord(1, data, 0, 143);
            } else {
                store.getRecord(1, data, 0);
                unpackRecords(data);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves every actor's state and marks a reset as pending; the point goes to checkpoint[0].
     */
    public static void requestReset(int point) {
        checkpoint[0] = (short) point;
        for (int index = 0; index < Actor.count; index++) {
            if (Actor.actors[index] != null) {
                Actor.actors[index].saveState();
            }
        }
        resetPending = true;
    }

    /**
     * Puts camera limits back to the map bounds, resets actors and restores their saved state,
     * clears platforms and hides the message.
     */
    private void applyReset() {
        if (!resetPending) {
            return;
        }
        setCameraLimit(-1, -1, 0);
        setCameraLimit(-1, -1, 1);
        setCameraLimit(-1, -1, 2);
        setCameraLimit(-1, -1, 3);
        Actor.resetAll();
        clearPlatforms();
        for (int index = 0; index < Actor.count; index++) {
            if (Actor.actors[index] != null) {
                Actor.actors[index].loadState();
            }
        }
        messageText = -1;
        collectGarbage();
    }

    /**
     * Pressed and released come from comparing keyBuffer with last frame's held bits. Press,
     * release and press the same key again with tapTimer at 2, below 4, and doubleTap is set for
     * that frame; lastPress is cleared so a third quick press starts a new count.
     */
    private static void updateKeys() {
        keysPressed = ~keysHeld & keyBuffer;
        keysReleased = keysHeld & ~keyBuffer;
        keysHeld = keyBuffer;
        tapTimer++;
        if (keysPressed != 0) {
            if (lastPress != 0 && tapTimer < 4 && lastPress == keysPressed) {
                doubleTap = keysPressed;
                lastPress = 0;
                return;
            }
            tapTimer = 0;
            doubleTap = 0;
            lastPress = keysPressed;
            return;
        }
        if (doubleTap != 0) {
            doubleTap = 0;
        }
    }

    /**
     * Applies the releases that arrived before their press was seen, after the frame has used that
     * press.
     */
    private static void flushKeys() {
        if (releaseQueue != 0) {
            keyBuffer &= ~releaseQueue;
        }
        releaseQueue = 0;
    }

    public static void clearKeys() {
        keysHeld = 0;
        keyBuffer = 0;
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also feeds cheatKeys, so key sequences are seen even between cheat checks.
     */
    public final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        keyBuffer |= key;
        cheatKeys |= key;
    }

    public final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((keysHeld & key) != 0) {
            keyBuffer &= ~key;
            return;
        }
        // not seen yet: release after the next frame so the press still counts
        releaseQueue |= key;
    }

    /**
     * Each key becomes one bit: codes 48 to 57 (the digits '0' to '9') map to 16 through 8192, 42
     * and 35 ('*' and '#') to 16384 and 32768, and unknown codes to 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 262144;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 32768;
            case 42:
                return 16384;
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 64;
            case 51:
                return 128;
            case 52:
                return 256;
            case 53:
                return 512;
            case 54:
                return 1024;
            case 55:
                return 2048;
            case 56:
                return 4096;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Closing also drops offsets, so a caller needing the table afterwards must keep its own
     * reference; null just closes.
     */
    private static void setInput(DataInputStream stream) throws Exception {
        if (input != null) {
            offsets = null;
            input.close();
        }
        input = stream;
        collectGarbage();
    }

    /**
     * Table: a short count, then count ints giving each entry's end. Count 3 with 100, 250 and 400
     * makes entry 1 run from 100 to 250, 150 bytes.
     */
    private static void readOffsets() throws Exception {
        loadIndex = 0;
        entryCount = readShort();
        offsets = new int[entryCount + 1];
        offsets[0] = 0;
        for (int index = 1; index < entryCount + 1; index++) {
            offsets[index] = readInt();
        }
    }

    /**
     * Reads and drops one byte at a time; a count of 0 or less reads nothing.
     */
    private static void skip(long count) throws Exception {
        while (true) {
            long remaining = count;
            count = remaining - 1L;
            if (remaining <= 0L) {
                return;
            }
            input.readByte();
        }
    }

    public static byte readByte() throws Exception {
        return input.readByte();
    }

    public static void readBytes(byte[] data) throws Exception {
        input.readFully(data);
    }

    public static short readShort() throws Exception {
        return input.readShort();
    }

    private static int readUnsignedShort() throws Exception {
        return input.readUnsignedShort();
    }

    private static int readInt() throws Exception {
        return input.readInt();
    }

    private static long readLong() throws Exception {
        return input.readLong();
    }

    private static short[] concat(short[] first, short[] second) {
        short[] result = new short[first.length + second.length];
        for (int index = 0; index < first.length; index++) {
            result[index] = first[index];
        }
        for (int index = 0; index < second.length; index++) {
            result[index + first.length] = second[index];
        }
        return result;
    }

    private static short[] wrap(short prefix, short[] label, short suffix) {
        short[] result;
        (result = new short[2 + label.length])[0] = prefix;
        for (int index = 0; index < label.length; index++) {
            result[index + 1] = label[index];
        }
        result[result.length - 1] = suffix;
        return result;
    }

    /**
     * Turns each decimal character into glyph code 0 to 9.
     */
    private static short[] toDigits(String number) {
        int length;
        short[] result = new short[length = number.length()];
        for (int index = 0; index < length; index++) {
            result[index] = (short) (number.charAt(index) - 48);
        }
        return result;
    }

    /**
     * '*' and '%' get 12 and 13; other characters become the code minus 87, so 'a' is 10 and
     * letters follow the digit glyphs.
     */
    private static short charCode(char character) {
        if (character == '*') {
            return 12;
        }
        if (character == '%') {
            return 13;
        }
        return (short) (character - 87);
    }

    /**
     * "/t" holds a short count, then every string's length, then all characters; block appears
     * only in the log, and on failure the result may be null or partly filled.
     */
    private static short[][] loadText(int block) {
        short[][] result = null;
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/t")));
            short count;
            result = new short[count = readShort()][];
            for (int index = 0; index < count; index++) {
                result[index] = new short[readShort()];
            }
            for (int index = 0; index < count; index++) {
                for (int character = 0; character < result[index].length; character++) {
                    result[index][character] = readShort();
                }
            }
            setInput(null);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Fail to load text block ").append(block).toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sides 0 and 2 take x or y as a minimum; 1 and 3 take a right or bottom edge and subtract the
     * screen size, so setCameraLimit(800, -1, 1) gives cameraMaxX 560. With -1 each falls back to
     * layer 2's bounds.
     */
    public static void setCameraLimit(int x, int y, int side) {
        if (side == 0) {
            cameraMinX = x == -1 ? 0 : x;
            return;
        }
        if (side == 1) {
            cameraMaxX = x == -1 ? layerPixelWidth[2] : x - 240;
            return;
        }
        if (side == 2) {
            cameraMinY = y == -1 ? 0 : y;
            return;
        }
        if (side == 3) {
            cameraMaxY = y == -1 ? layerPixelHeight[2] : y - 320;
        }
    }

    public final void setCameraTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Centres the target, clamps it to the limits, adds the shake offsets and keeps the view
     * inside layer 2. Smooth moves cap the step at 30 pixels along the larger axis and keep the
     * slope: dx 80 and dy 20 give slope 64, a step of 30 and 7, and with no damping the camera
     * moves 22 and 5. Snapping also resets the target to the view centre.
     */
    private void updateCamera(boolean smooth) {
        int left;
        if ((left = targetX - 120) < cameraMinX) {
            left = cameraMinX;
        }
        if (left > cameraMaxX) {
            left = cameraMaxX;
        }
        int x;
        if ((x = left + PlayerSprite.shakeX) < 0) {
            x = 0;
        }
        int maxX = layerPixelWidth[2] - 240;
        if (x >= maxX) {
            x = maxX - 1;
        }
        int top;
        if ((top = targetY - 160) < cameraMinY) {
            top = cameraMinY;
        }
        if (top > cameraMaxY) {
            top = cameraMaxY;
        }
        int y = top + PlayerSprite.shakeY;
        int maxY = layerPixelHeight[2] - 320;
        if (y >= maxY) {
            y = maxY - 1;
        }
        if (smooth) {
            int dx = x - cameraX;
            int dy = y - cameraY;
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            // limit the step to 30 pixels along the major axis
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }
            if (cameraDamping != 0) {
                cameraX += dx / cameraDamping;
                cameraY += dy / cameraDamping;
            } else {
                cameraX += dx * 3 / 4;
                // Upward moves are held back while the player is in states 6, 8, 9, 10, 122 or
                // 123.
                if (dy < 0 && Actor.player != null && (Actor.player.state == 6 || Actor.player.state == 8 || Actor.player.state == 9
                        || Actor.player.state == 10 || Actor.player.state == 122 || Actor.player.state == 123)) {
                    cameraY += 0;
                } else {
                    cameraY += dy * 3 / 4;
                }
            }
        } else {
            cameraX = x;
            cameraY = y;
            targetX = x + 120;
            targetY = y + 160;
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 320);
    }

    private static void releaseMap() {
        layerWidth = null;
        layerHeight = null;
        layerPixelWidth = null;
        layerPixelHeight = null;
        layerTiles = null;
        layerTileset = null;
        if (tilesets != null) {
            for (int index = 0; index < tilesets.length; index++) {
                if (tilesets[index] != null) {
                    tilesets[index].release();
                }
            }
            tilesets = null;
        }
        mapBuffer = null;
        mapGraphics = null;
        collectGarbage();
    }

    /**
     * 272 by 352 holds exactly the 17 columns and 22 rows that updateMapBuffer keeps.
     */
    private static void createMapBuffer() {
        bufferHeight = 352;
        bufferWidth = 272;
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        mapGraphics = mapBuffer.getGraphics();
    }

    /**
     * Redraws everything on request; otherwise only the strip of columns or rows that the move
     * exposed. Moving from x 160 to 180 changes left from 10 to 11 and draws column 27, which
     * lands at 27 * 16 mod 272 = 160, where column 10 was.
     */
    private void updateMapBuffer(int x, int y, boolean full) {
        int left;
        int right = (left = x / 16) + 15 + 1;
        int top;
        int bottom = (top = y / 16) + 20 + 1;
        if (full) {
            drawTiles(left, top, right, bottom);
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
            redrawMap = false;
        }
        if (tileLeft != left) {
            int from;
            int to;
            if (tileLeft < left) {
                from = tileRight + 1;
                to = right;
            } else {
                from = left;
                to = tileLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if (tileTop != top || tileBottom != bottom) {
            int from;
            int to;
            if (tileTop < top) {
                from = tileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = tileTop - 1;
            }
            drawTiles(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
    }

    private void drawMapBuffer(Graphics graphics, int x, int y) {
        if (!drawMap) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        // the buffer wraps around, so the view may come from up to four parts
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int endX = (x + 240) % bufferWidth;
        int endY = (y + 320) % bufferHeight;
        // With x 200, srcX is 200 and endX is 440 mod 272 = 168, so the view takes 72 pixels from
        // the buffer's right end and 168 from its left.
        if (endX > srcX) {
            if (endY > srcY) {
                blitBuffer(graphics, srcX, srcY, 240, 320, 0, 0);
                return;
            }
            blitBuffer(graphics, srcX, srcY, 240, 320 - endY, 0, 0);
            blitBuffer(graphics, srcX, 0, 240, endY, 0, 320 - endY);
            return;
        }
        if (endY > srcY) {
            blitBuffer(graphics, srcX, srcY, 240 - endX, 320, 0, 0);
            blitBuffer(graphics, 0, srcY, endX, 320, 240 - endX, 0);
            return;
        }
        blitBuffer(graphics, srcX, srcY, 240 - endX, 320 - endY, 0, 0);
        blitBuffer(graphics, srcX, 0, 240 - endX, endY, 0, 320 - endY);
        blitBuffer(graphics, 0, srcY, endX, 320 - endY, 240 - endX, 0);
        blitBuffer(graphics, 0, 0, endX, endY, 240 - endX, 320 - endY);
    }

    /**
     * Clamps to layer 1's size and draws layers 0 to layerCount - 2 into the buffer, wrapping
     * buffer coordinates at its edges; the last layer is not drawn.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int layers = layerCount - 1;
        if (right >= layerWidth[1]) {
            right = layerWidth[1] - 1;
        }
        if (bottom >= layerHeight[1]) {
            bottom = layerHeight[1] - 1;
        }
        int bufferY = top * 16 % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int bufferX = left * 16 % bufferWidth;
            for (int column = left; column <= right; column++) {
                for (int layer = 0; layer < layers; layer++) {
                    // the first layer repeats as a background
                    int tile = layer == 0 ? layerWidth[layer] * (row % layerHeight[layer]) + column % layerWidth[layer] : layerWidth[layer] * row + column;
                    drawTile(mapGraphics, layer, tile, bufferX, bufferY);
                }
                bufferX += 16;
                if (bufferX >= bufferWidth) {
                    bufferX -= bufferWidth;
                }
            }
            bufferY += 16;
            if (bufferY >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }
    }

    /**
     * Anchor 20 is TOP | LEFT, and the clip limits the image to the destination rectangle.
     */
    private static void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(mapBuffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * -1 is an empty cell; bit 7 asks for a flipped tile and bits 0 to 6 pick one of 128 tiles.
     */
    private static void drawTile(Graphics graphics, int layer, int index, int x, int y) {
        byte tile;
        if ((tile = layerTiles[layer][index]) == -1) {
            return;
        }
        int value = tile & 0xff;
        int flip = 0;
        if ((value & 0x80) != 0) {
            flip = 1;
        }
        tilesets[layer].drawTile(graphics, value & 0x7f, x, y, flip);
    }

    /**
     * First event listing the actor id, or -1.
     */
    public static int findEvent(int actorId) {
        for (int event = 0; event < eventCount; event++) {
            for (int actor = 0; actor < eventActorCount[event]; actor++) {
                if (eventActors[event][actor] == actorId) {
                    return event;
                }
            }
        }
        return -1;
    }

    /**
     * eventIndex must be set first.
     */
    public static void startEvent() {
        Actor.activateGroup(eventActors[eventIndex], eventActorCount[eventIndex]);
    }

    public static void endEvent() {
        if (eventIndex >= 0) {
            Actor.deactivateGroup(eventActors[eventIndex], eventActorCount[eventIndex]);
            eventFrame = -1;
            eventIndex = -1;
            activeEvent = null;
            Actor.refreshList();
        }
    }

    /**
     * Fast-forwards: steps every event actor and advances a frame until endEvent clears
     * activeEvent, then snaps the camera, redraws the whole buffer if the event was playing, and
     * drops keys so the skip press does nothing else.
     */
    private void skipEvent() {
        try {
            boolean wasPlaying = activeEvent.state != 7;
            while (activeEvent != null) {
                if (eventFrame >= 0) {
                    int length = eventActors[eventIndex].length;
                    for (int index = 0; index < length; index++) {
                        Actor.actors[eventActors[eventIndex][index]].skipStep();
                    }
                }
                advanceEvent();
            }
            updateCamera(false);
            updateMapBuffer(cameraX, cameraY, wasPlaying);
            clearKeys();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are dropped when a playing event ends, so a key held through it does not act at once.
     */
    private static void advanceEvent() {
        if (eventIndex >= 0) {
            eventFrame++;
            if (eventFrame >= eventLength[eventIndex]) {
                if (activeEvent.state != 7) {
                    clearKeys();
                }
                endEvent();
            }
        }
    }

    public static boolean contains(int value, int[] values) {
        for (int index = 0; index < values.length; index++) {
            if (value == values[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up layer 2; columns outside the map give 12, and rows outside give -1.
     */
    public static byte getTile(int column, int row) {
        int width = layerWidth[2];
        int height = layerHeight[2];
        if (column >= 0 && column < width) {
            if (row >= 0 && row < height) {
                return layerTiles[2][width * row + column];
            }
            return -1;
        }
        return 12;
    }

    /**
     * Integer division truncates toward zero, so pixels -15 to -1 read column or row 0.
     */
    public static byte getTileAt(int x, int y) {
        return getTile(x / 16, y / 16);
    }

    /**
     * -1, given for rows outside the map, counts as blocking.
     */
    public static final boolean isBlocking(int tile) {
        return tile == -1 || tile == 2 || tile == 3 || tile == 1 || tile == 5 || tile == 8 || tile == 4 || tile == 6 || tile == 11
                || tile == 10;
    }

    public static final boolean isFloor(int tile) {
        return tile == 0 || tile == 1 || tile == 2 || tile == 3 || tile == 4 || tile == 8 || tile == 9;
    }

    public static final boolean isStandable(int tile) {
        return tile == 0 || tile == 1 || tile == 2 || tile == 3 || tile == 4 || tile == 8 || tile == 9;
    }

    public static final boolean isWater(int tile) {
        return tile == 2;
    }

    public static final int tileColor(int tile) {
        switch (tile) {
            case 2:
                return 16777215;
            case 3:
                return 20;
            default:
                return 0;
        }
    }

    public static final boolean isHazard(int tile) {
        return tile == 1;
    }

    public static final boolean isLadder(int tile) {
        return tile == 1;
    }

    /**
     * Uses freePlatform when set, otherwise the first empty slot; with all 4 taken the call is
     * ignored. platformRising records whether start's posY is greater than end's.
     */
    public static void addPlatform(Actor start, Actor end, boolean solid) {
        if (freePlatform == -1) {
            for (int index = 0; index < 4; index++) {
                if (platforms[index][0] == null) {
                    freePlatform = index;
                    break;
                }
            }
            if (freePlatform == -1) {
                return;
            }
        }
        platforms[freePlatform][0] = start;
        platforms[freePlatform][1] = end;
        platformRising[freePlatform] = start.posY > end.posY;
        platformSolid[freePlatform] = solid;
        freePlatform = -1;
    }

    /**
     * Frees the first slot that has the actor at either end and remembers it for the next add.
     */
    public static void removePlatform(Actor actor) {
        for (int index = 0; index < 4; index++) {
            if (platforms[index][0] == actor || platforms[index][1] == actor) {
                freePlatform = index;
                platforms[index][0] = null;
                platforms[index][1] = null;
                return;
            }
        }
    }

    private static void clearPlatforms() {
        freePlatform = 0;
        for (int index = 0; index < 4; index++) {
            platforms[index][0] = null;
            platforms[index][1] = null;
        }
    }

    /**
     * Height of the line between the two ends at x by linear interpolation: ends at (100, 50) and
     * (200, 80) give 65 at x 150. z comes back unchanged off the platform, 30 or more away, or
     * when z is at most the height with velocity not above 0; otherwise the height is returned.
     */
    public static int platformHeight(int platform, int x, int z, int velocity) {
        if (platform != -1 && platforms[platform][0] != null && platforms[platform][1] != null) {
            int startX = platforms[platform][0].posX;
            int endX = platforms[platform][1].posX;
            if (x <= endX && x >= startX) {
                int startZ = platforms[platform][0].posY;
                int endZ = platforms[platform][1].posY;
                int height = (endZ - startZ) * (x - startX) / (endX - startX) + startZ;
                if (z <= height && velocity <= 0 || Math.abs(z - height) >= 30) {
                    return z;
                }
                return height;
            }
            return z;
        }
        return z;
    }

    /**
     * Uses the slot in moveParam. A difference z minus height from -9 to 1 counts as on; below
     * that, when platformRising differs from the player's flag 1, the test uses the next
     * fixed-point position, which has 8 fraction bits.
     */
    public static final boolean isOnPlatform(Actor actor) {
        int platform = actor.moveParam;
        int x = actor.posX;
        int z = actor.posY;
        if (platform != -1 && platforms[platform][0] != null && platforms[platform][1] != null) {
            int startX = platforms[platform][0].posX;
            int endX = platforms[platform][1].posX;
            if (x <= endX && x >= startX) {
                int startZ = platforms[platform][0].posY;
                int endZ = platforms[platform][1].posY;
                int height = (endZ - startZ) * (x - startX) / (endX - startX) + startZ;
                if (z - height > 1) {
                    return false;
                }
                if (z - height > -10) {
                    return true;
                }
                if (actor == Actor.player && platformRising[platform] != actor.hasFlag(1)) {
                    // check against the height at the next position
                    int nextHeight = (endZ - startZ) * ((actor.posXFixed + actor.velocityX >> 8) - startX) / (endX - startX) + startZ;
                    if ((actor.posYFixed + actor.velocityY >> 8) - nextHeight > 1) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * First platform whose x range holds x and whose z span, widened by 30 each way, holds z; its
     * slot goes to moveParam, or -1 when none fits.
     */
    public static boolean findPlatform(Actor actor, int x, int z) {
        for (int index = 0; index < 4; index++) {
            if (platforms[index][0] != null && platforms[index][1] != null) {
                int startX = platforms[index][0].posX;
                int endX = platforms[index][1].posX;
                int startZ = platforms[index][0].posY;
                int endZ = platforms[index][1].posY;
                if (x <= endX && x >= startX && z - (startZ < endZ ? endZ : startZ) <= 30 && (startZ > endZ ? endZ : startZ) - z <= 30) {
                    actor.moveParam = index;
                    return true;
                }
            }
        }
        actor.moveParam = -1;
        return false;
    }

    /**
     * Each code keeps its next expected position in element 0; a call whose keys include the
     * expected key advances it, and any other keys restart it at 1. A completed code acts by
     * screen: code 0 in the menu opens all levels, code 5 in about toggles cheat mode, and
     * elsewhere 1 completes the level, 2 refills, 3 sets attackCooldown to 500 and 4 toggles
     * noClip in gameplay with cheat mode. Code 4 needs only the 32768 key.
     */
    private static void checkCheats() {
        if (cheatKeys == 0) {
            return;
        }
        for (int code = 0; code < cheatCodes.length; code++) {
            int position = cheatCodes[code][0];
            if ((cheatKeys & cheatCodes[code][position]) != 0) {
                position++;
                if (position == cheatCodes[code].length) {
                    if (gameState == 3) {
                        if (code == 0) {
                            unlockedLevels = levelCount;
                            accessRecords(true);
                            currentMenu = null;
                            System.out.println(new StringBuffer().append("cheat--->open all level, level num=")
                                    .append(unlockedLevels).toString());
                        }
                    } else if (gameState == 17) {
                        if (code == 5) {
                            cheatMode = !cheatMode;
                            System.out.println(new StringBuffer().append("cheat--->Debug cheate mode:").append(cheatMode)
                                    .toString());
                        }
                    } else {
                        switch (code) {
                            case 1:
                                levelComplete();
                                subState = 7;
                                transitionTimer = 0;
                                beginUnload();
                                System.out.println("cheat--->pass level");
                                break;
                            case 2:
                                Actor.player.energy = Actor.player.maxHealth;
                                Actor.player.currentEnergy = Actor.player.maxEnergy;
                                System.out.println("cheat--->Full HP/Rage");
                                break;
                            case 3:
                                Actor.player.attackCooldown = 500;
                                System.out.println("cheat--->Super Power!!!");
                                break;
                            case 4:
                                if (cheatMode && gameState == 7) {
                                    noClip = !noClip;
                                    Actor.player.moveTo(0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    position = 1;
                }
            } else {
                position = 1;
            }
            cheatCodes[code][0] = position;
        }
        cheatKeys = 0;
    }

    /**
     * Approximates the length as the larger part plus 3/8 of the smaller: (30, 40) gives 70 - 15 -
     * 7 + 3 = 51.
     */
    public static int distance(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int smaller = absX > absY ? absY : absX;
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    private static void drawMessage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 260, 240, 60);
        font.drawWrappedText(graphics, text[messageText], 120, 290, 220, 3);
    }

    /**
     * At skill 2 or higher the bar shows health in two segments; the shown fill starts full.
     */
    public static void setBoss(Actor actor, int maxHp) {
        bossMaxHp = maxHp;
        boss = actor;
        bossBarFlash = 0;
        int segments = 1;
        if (skill >= 2) {
            segments = 2;
        }
        bossBarValue = bossBarTrail = bossMaxHp / segments;
    }

    public static void clearBoss() {
        bossMaxHp = 0;
        boss = null;
    }

    /**
     * With max 200 in 2 segments each holds 100: at 150 health colour 0 fills half a bar backed by
     * colour 1, and at 100 the value wraps to a full bar in colour 1 over colour 2. A change sets
     * a white trail from the new fill to the old one, which flashes for up to 20 decrements, one
     * per fill row on even frames.
     */
    private static void drawBossBar(Graphics graphics, int segments) {
        if (boss != null && boss.energy > 0) {
            int segmentHp = bossMaxHp / segments;
            int hp = boss.energy < 0 ? 0 : boss.energy;
            int colorIndex = bossBarLast - (hp - 1) * segments / bossMaxHp - 1;
            int color = colorIndex < 0 ? 0 : colorIndex;
            int value = hp % segmentHp;
            int remainder = bossMaxHp % segmentHp;
            if (value <= remainder && hp > remainder) {
                value = segmentHp;
            }
            if (value != bossBarValue) {
                if (bossBarFlash == 0) {
                    bossBarTrail = bossBarValue;
                }
                if (bossBarTrail < value) {
                    bossBarTrail = segmentHp;
                }
                bossBarFlash = 20;
            }
            hud.drawFrame(graphics, 14, 22, 300, 0, 0, 0);
            hud.drawFrame(graphics, 14, 218, 300, 1, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            // Rows 0 to 2 use frame colours 0 to 2, and rows 8 to 10 use colours 3 to 5.
            for (int row = 0; row < 11; row++) {
                if (row < 3) {
                    graphics.setColor(bossBarFrameColors[row]);
                    graphics.drawLine(22, 300 + row, 218, 300 + row);
                } else if (row > 7) {
                    graphics.setColor(bossBarFrameColors[row - 7 + 3 - 1]);
                    graphics.drawLine(22, 300 + row, 218, 300 + row);
                }
            }
            for (int row = 0; row < 11; row++) {
                if (row >= 3 && row <= 7) {
                    graphics.setColor(bossBarColors[color + 1][row - 3]);
                    graphics.drawLine(22, 300 + row, 218, 300 + row);
                    graphics.setColor(bossBarColors[color][row - 3]);
                    graphics.drawLine(22, 300 + row, 22 + 196 * value / segmentHp, 300 + row);
                    if (bossBarTrail != value && frameCount % 2 == 0 && bossBarFlash > 0) {
                        bossBarFlash--;
                        graphics.setColor(16777215);
                        graphics.drawLine(22 + 196 * value / segmentHp, 300 + row, 22 + 196 * bossBarTrail / segmentHp, 300 + row);
                    }
                }
            }
            bossBarValue = value;
        }
    }

    /**
     * The first call only places 20 drops 8 pixels apart and draws nothing. Drops live in map
     * coordinates and are wrapped into the view each frame; they move only during gameplay, so
     * they stand still behind the pause menu. Type 0 draws a short streak and any other value a
     * long one.
     */
    private static void drawRain(Graphics graphics) {
        if (!rainReady) {
            for (int drop = 0; drop < 20; drop++) {
                rainX[drop] = (short) (drop << 3);
                rainY[drop] = (short) (random.nextInt() % 100 * 320 / 100 + cameraY);
                rainLength[drop] = (byte) (15 + random.nextInt() % 6);
                rainSpeed[drop] = (byte) Math.abs(3 + random.nextInt() % 5);
                rainType[drop] = (byte) (random.nextInt() % 6);
            }
            rainReady = true;
            return;
        }
        graphics.setColor(167, 167, 167);
        if (rainActive && gameState == 7 && windTimer <= 1) {
            windTimer = 20 + random.nextInt() % 80;
        }
        for (int drop = 0; drop < 20; drop++) {
            if (rainActive && gameState == 7) {
                if (rainType[drop] == 0) {
                    rainY[drop] += 5;
                    rainX[drop] -= 3;
                } else {
                    rainY[drop] += 7;
                    rainX[drop] -= 5;
                }
                // keep the drops inside the view
                rainY[drop] = (short) ((rainY[drop] - cameraY + 320) % 320 + cameraY);
                rainX[drop] = (short) ((rainX[drop] - cameraX + 240) % 240 + cameraX);
                int roll;
                if ((roll = random.nextInt() % 10) > 8) {
                    rainSpeed[drop]++;
                }
                if (roll < 2) {
                    rainSpeed[drop]--;
                }
                if (rainSpeed[drop] < 0) {
                    rainSpeed[drop] = 0;
                }
                if (rainSpeed[drop] > 5) {
                    rainSpeed[drop] = 4;
                }
            }
            if (rainType[drop] == 0) {
                graphics.drawLine(rainX[drop] - cameraX, rainY[drop] - cameraY, rainX[drop] - cameraX - 2, rainY[drop] - cameraY + 4);
            } else {
                graphics.drawLine(rainX[drop] - cameraX, rainY[drop] - cameraY, rainX[drop] - cameraX - 6, rainY[drop] - cameraY + 11);
            }
        }
    }

    /**
     * Builds the music player from resource "/mu" plus track - 1, with the canvas as its listener;
     * tracks below 1 are ignored.
     */
    private static void loadMusic(int track) {
        if (track < 1) {
            return;
        }
        try {
            InputStream stream = MIX.screen.getClass()
                    .getResourceAsStream(new StringBuffer().append("/mu").append(track - 1).toString());
            players[1] = Manager.createPlayer(stream, "audio/midi");
            players[1].addPlayerListener(MIX.screen);
            players[1].realize();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only slot 0 is built from stored bytes, and any older player there is closed first.
     */
    private static void createSoundPlayer(int index) throws Exception {
        if (index < 1 && soundData[index] != null) {
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
            InputStream stream = new ByteArrayInputStream(soundData[index]);
            players[index] = Manager.createPlayer(stream, "audio/midi");
            players[index].realize();
            stream.close();
        }
    }

    /**
     * Reads the whole resource at once and splits it by its offset table; empty entries get no
     * player.
     */
    private static void loadSounds() {
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readOffsets();
            players = new Player[2];
            soundData = new byte[1][];
            byte[] data = new byte[offsets[entryCount]];
            // closing the input clears the offsets
            int[] soundOffsets = offsets;
            readBytes(data);
            setInput(null);
            collectGarbage();
            for (int index = 0; index < entryCount; index++) {
                int size;
                if ((size = soundOffsets[index + 1] - soundOffsets[index]) > 0) {
                    soundData[index] = new byte[size];
                    System.arraycopy(data, soundOffsets[index], soundData[index], 0, size);
                    createSoundPlayer(index);
                }
            }
            collectGarbage();
            currentMusic = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // track 0 is a preloaded clip; higher tracks are music streamed into the second player
    public static void playSound(int track) {
        // A clip is skipped while the player in its slot or above is started (state 400), so it
        // never cuts off music; a failed start rebuilds the player once and retries. Music waits
        // 50 ms after loading before it starts.
        if (!soundOn) {
            return;
        }
        if (track < 0) {
            return;
        }
        if (track >= 1) {
            if (currentMusic >= 0) {
                stopSound(currentMusic);
            }
            loadMusic(track);
            try {
                Thread.sleep(50L);
                players[1].start();
                currentMusic = track;
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (players[track] == null) {
            return;
        }
        int playing;
        if ((playing = currentMusic >= 1 ? 1 : currentMusic) >= 0 && playing >= track && players[playing].getState() == 400) {
            return;
        }
        if (currentMusic >= 0) {
            stopSound(currentMusic);
        }
        try {
            players[track].start();
            currentMusic = track;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                createSoundPlayer(track);
                players[track].start();
                currentMusic = track;
            } catch (Exception retryError) {
                retryError.printStackTrace();
            }
        }
    }

    /**
     * Stops a started player (400), deallocates a prefetched one (300), and closes and discards
     * the music player while the clip's is kept; currentMusic ends at -1.
     */
    private static void stopSound(int track) {
        if (track < 0) {
            return;
        }
        int index = track >= 1 ? 1 : track;
        if (players[index] == null) {
            return;
        }
        if (players[index].getState() == 400) {
            try {
                players[index].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (players[index].getState() == 300) {
            try {
                players[index].deallocate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (track >= 1) {
                players[index].close();
                players[index] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentMusic = -1;
    }

    /**
     * Closes both players and drops the array.
     */
    private static void closeSound() {
        for (int index = 0; index < players.length; index++) {
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
        }
        players = null;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        try {
            // Compared by reference; this only matches when the player passes the same string
            // instances as the literals.
            // Only the current music player's notice counts: an old one's arrives late.
            if ((event == "endOfMedia" || event == "stopped") && player == players[1]) {
                currentMusic = -1;
            }
        } catch (Exception e) {
        }
    }
}
