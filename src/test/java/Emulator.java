import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

/**
 * Runs the built MIDlet jar (system property {@code mix.jar}) in-process inside MicroEmulator with
 * no display, presses keys on its canvas and reads the game's state. One MIDlet per JVM: failsafe
 * runs each *IT class in a fresh JVM.
 *
 * The game's classes come from the emulator's MIDletClassLoader, so they are read by reflection
 * through that loader ({@link #get(String, String)}), never as plain classes on the test classpath.
 *
 * Records: the emulator is started with {@code --rms file}, so RecordStores live in
 * {@code <user.home>/.microemulator/suite-<MIDlet-Name>/} (failsafe points user.home into target/).
 * {@link #start()} deletes that folder first; {@link #start(boolean) start(false)} keeps it, so a
 * second JVM ({@link #runInNewJvm}) can read back what an earlier one saved.
 */
public final class Emulator {
    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;
    /**
     * waitState and runInNewJvm allow twice this; waitFrames adds 100 ms per frame.
     */
    public static final long TIMEOUT_MS = 30000;

    /**
     * Set once by start; non-null means the emulator already runs in this JVM.
     */
    private static Object midlet;

    private Emulator() {}

    /** Starts the game from a clean record store. */
    public static void start() throws Exception {
        start(true);
    }

    /** Starts the game once per JVM (later calls return at once); waits until the canvas is shown. */
    public static synchronized void start(boolean clearRecords) throws Exception {
        // A later call returns even with clearRecords true, so records are cleared only by the
        // first start in a JVM.
        if (midlet != null) {
            return;
        }
        final String jar = System.getProperty("mix.jar", "target/mix.jar");
        if (!new File(jar).isFile()) {
            throw new IllegalStateException("no MIDlet jar at " + jar + " (run mvn package)");
        }
        if (clearRecords) {
            // Before the emulator starts, so the game opens no stale stores.
            deleteTree(recordStoreDir(jar));
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {
                    "--device", "org/microemu/device/large/device.xml", "--rms", "file", jar});
            }
        }, "emulator");
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
                // A MIDlet whose class is in org.microemu is not the game. The canvas check waits
                // until its screen is shown.
                return m != null && !m.getClass().getName().startsWith("org.microemu.")
                        && canvas() != null;
            }
        }, TIMEOUT_MS);
        midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /** Where the emulator keeps this jar's RecordStores (one .rs file per store). */
    public static File recordStoreDir(String jar) throws Exception {
        JarFile jf = new JarFile(jar);
        try {
            // The folder is named after MIDlet-Name, so a jar with another name has its own
            // records.
            String suite = jf.getManifest().getMainAttributes().getValue("MIDlet-Name");
            return new File(org.microemu.app.Config.getConfigPath(), "suite-" + suite);
        } finally {
            jf.close();
        }
    }

    public static Object midlet() {
        return midlet;
    }

    /**
     * The current screen (the game's canvas once it is shown). Never Display.getDisplay from a
     * test: called before the MIDlet's own call, it makes a second Display and the game's screen
     * never shows.
     */
    public static Object canvas() {
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
        org.microemu.DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** A game class, loaded through the emulator's MIDlet class loader. */
    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        // initialize = true runs the class's static initializers if they have not run yet.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class, e.g. {@code get("GameCanvas", "gameState")}. */
    public static Object get(String className, String field) throws Exception {
        return find(gameClass(className), field).get(null);
    }

    public static int getInt(String className, String field) throws Exception {
        // The Number cast accepts byte, short and int fields alike.
        return ((Number) get(className, field)).intValue();
    }

    /** A field (of any visibility, declared or inherited) of a game object. */
    public static Object field(Object obj, String field) throws Exception {
        return find(obj.getClass(), field).get(obj);
    }

    /** Presses the key, lets two frames run, releases it and lets one more frame run. */
    public static void press(int key) throws Exception {
        hold(key);
        waitFrames(2);
        release(key);
        waitFrames(1);
    }

    public static void hold(int key) throws Exception {
        callKey("keyPressed", key);
    }

    public static void release(int key) throws Exception {
        callKey("keyReleased", key);
    }

    /** Waits until GameCanvas.frameCount has advanced by n. */
    public static void waitFrames(int n) throws Exception {
        // The target is fixed before waiting, e.g. frameCount 100 and n 2 wait for 102.
        final int target = getInt("GameCanvas", "frameCount") + n;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("GameCanvas", "frameCount") >= target;
            }
        }, TIMEOUT_MS + 100L * n);
    }

    /** Polls the condition every 10 ms; fails with AssertionError after timeoutMs. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Boolean.TRUE.equals treats a null result as false. An exception from the condition ends
        // the wait at once.
        while (!Boolean.TRUE.equals(condition.call())) {
            // Checked only after a failed call, so the condition always runs at least once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs mainClass (a test class with a main that ends in System.exit) in a new JVM with this
     * JVM's class path, user.home and mix.jar; returns what it printed. Fails unless it exits 0.
     */
    public static String runInNewJvm(Class<?> mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"),
                "-Dmix.jar=" + System.getProperty("mix.jar", "target/mix.jar"),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("emulator", ".log");
        try {
            // stderr is merged into the file, so the text holds both streams.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            boolean ended = p.waitFor(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!ended) {
                p.destroyForcibly();
            }
            String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            // exitValue is asked only once the process has ended; before that it throws.
            if (!ended || p.exitValue() != 0) {
                throw new AssertionError(mainClass.getName() + (ended ? " exited " + p.exitValue() : " timed out") + ":\n" + text);
            }
            return text;
        } finally {
            out.delete();
        }
    }

    /** Waits until GameCanvas.gameState is state (and, if subState >= 0, GameCanvas.subState too). */
    public static void waitState(final int state, final int subState) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("GameCanvas", "gameState") == state
                        && (subState < 0 || getInt("GameCanvas", "subState") == subState);
            }
        }, 2 * TIMEOUT_MS);
    }

    /**
     * Starts the game (clean records) and goes through the sound question (no) and the title to
     * the main menu. A key pressed again too soon merges with its last press (or makes a double
     * tap), hence the waits of 4 frames.
     */
    public static void toMainMenu() throws Exception {
        start();
        waitState(12, -1);
        press(FIRE);
        waitState(2, -1);
        waitFrames(4);
        press(FIRE);
        waitState(3, -1);
        waitFrames(4);
    }

    /** From the main menu without progress: new game on the given skill, waits for play (state 7, subState 1). */
    public static void newGame(int skill) throws Exception {
        press(FIRE);
        // Each DOWN moves one entry down from the first, so skill 0 takes the first.
        waitState(22, -1);
        waitFrames(4);
        for (int i = 0; i < skill; i++) {
            press(DOWN);
            waitFrames(4);
        }
        press(FIRE);
        waitState(7, 1);
    }

    /**
     * In play: puts the player at pixel x of its row (Actor.moveTo by reflection) while the game is
     * paused, so no frame moves it meanwhile; for tests that skip the way up to a spot of the level.
     */
    public static void placePlayer(int x) throws Exception {
        press(LEFT_SOFT);
        waitState(8, -1);
        Object player = get("Actor", "player");
        // Only x changes; posY stays as it was.
        gameClass("Actor").getMethod("moveTo", int.class, int.class).invoke(player, x, field(player, "posY"));
        press(FIRE);
        waitState(7, 1);
    }

    /** Holds the key until the condition holds, then releases it. */
    public static void holdUntil(int key, Callable<Boolean> condition) throws Exception {
        hold(key);
        try {
            waitUntil(condition, TIMEOUT_MS);
        } finally {
            // Released even on timeout, so no key stays held for later steps.
            release(key);
        }
    }

    /** An int field of a game object, e.g. {@code intField(player, "posX")}. */
    public static int intField(Object obj, String field) throws Exception {
        return ((Number) field(obj, field)).intValue();
    }

    /** Whether the actor is done (killed, taken): flag 4096 with moveMode 4, which Actor.refreshList drops. */
    public static boolean finished(Object actor) throws Exception {
        // Both must hold; the flag alone is not enough.
        return (intField(actor, "flags") & 4096) != 0 && intField(actor, "moveMode") == 4;
    }

    /** Whether the actor is in an Actor list, e.g. ("activeActors", "activeCount"). */
    public static boolean listed(String list, String count, Object actor) throws Exception {
        Object[] actors = (Object[]) get("Actor", list);
        for (int i = 0; i < getInt("Actor", count); i++) {
            if (actors[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /** Presses FIRE every 6 frames (no double taps) until the actor is finished; false if it outlasts 40 presses. */
    public static boolean fireUntilFinished(Object actor) throws Exception {
        // Checked before each press: 3 frames of press plus 3 of waiting keep presses 6 frames
        // apart.
        for (int i = 0; i < 40 && !finished(actor); i++) {
            press(FIRE);
            waitFrames(3);
        }
        return finished(actor);
    }

    /**
     * Posts the key event to the emulator's event thread, as the device does, so that it reaches
     * the canvas between two paints: called from the test thread directly, it raced the paint's
     * key handling (GameCanvas.updateKeys), and a press could be lost.
     */
    private static void callKey(String method, int key) {
        // getMIDletAccess is only set once start has run.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (method.equals("keyPressed")) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
    }

    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        // The nearest class wins, so a field in a subclass hides one of the same name higher up.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                // Needed to read private and protected fields.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private static void deleteTree(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion. Failed
        // deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }
}
