import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Test;

/**
 * Job 13: with the application property BLOOD=1 a hit on an enemy spawns a blood effect (kind 18
 * in states 0-2); without blood the effect is sparks (its state raised by 3).
 */
public class BloodIT {
    /**
     * Every kind-18 actor already reported, so newEffect returns only effects not seen before,
     * even when an old one is still in the list.
     */
    private final Set<Object> seen = new HashSet<Object>();

    @Test
    public void bloodPropertyTurnsHitEffectsToBlood() throws Exception {
        // Must come before toMainMenu: Emulator.start runs only once per JVM and reads mix.jar
        // then. bloodJar() runs before this line, so it still sees the jar named before.
        System.setProperty("mix.jar", bloodJar().getPath());
        Emulator.toMainMenu();
        assertEquals(true, Emulator.get("GameCanvas", "bloodyMode"));
        Emulator.newGame(0);
        final Object enemy = ((Object[]) Emulator.get("Actor", "actors"))[2];

        int state = punch(enemy);
        assertTrue("blood state " + state, state >= 0 && state < 3);

        // The same hit as a jar without the property would give it (bloodyMode is then false).
        Emulator.gameClass("GameCanvas").getField("bloodyMode").setBoolean(null, false);
        // The same enemy is hit again; seen keeps the first hit's effect from being counted twice.
        state = punch(enemy);
        assertTrue("sparks state " + state, state >= 3 && state < 6);
    }

    /** target/mix.jar with "BLOOD: 1" added to its manifest. */
    private static File bloodJar() throws Exception {
        // Same default as Emulator.start.
        File mix = new File(System.getProperty("mix.jar", "target/mix.jar"));
        // Written beside the source jar, so it lands in the same folder.
        File out = new File(mix.getParentFile(), "mix-blood.jar");
        JarFile in = new JarFile(mix);
        try {
            // A copy of the jar's manifest, so every other attribute stays as it was.
            Manifest manifest = new Manifest(in.getManifest());
            manifest.getMainAttributes().putValue("BLOOD", "1");
            // JarOutputStream writes the given manifest as its first entry. Copying the old
            // manifest too would be a duplicate entry, which zip streams reject, hence the skip
            // below.
            JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), manifest);
            try {
                for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    if (entry.getName().equals(JarFile.MANIFEST_NAME)) {
                        continue;
                    }
                    // A fresh entry by name only: reusing the source entry would carry its
                    // compressed size, which need not match after recompressing.
                    jar.putNextEntry(new JarEntry(entry.getName()));
                    InputStream data = in.getInputStream(entry);
                    byte[] buffer = new byte[4096];
                    // read on a non-empty buffer returns -1 at the end, never 0, so > 0 stops only
                    // at the end.
                    for (int n; (n = data.read(buffer)) > 0;) {
                        jar.write(buffer, 0, n);
                    }
                    data.close();
                }
            } finally {
                jar.close();
            }
        } finally {
            in.close();
        }
        return out;
    }

    /** Walks up to the enemy and attacks until a new hit effect (kind 18) appears; returns its state. */
    private int punch(final Object enemy) throws Exception {
        final Object player = Emulator.get("Actor", "player");
        // Stops within 40 px left of the enemy, e.g. enemy at 300 stops the walk at 260 or more.
        Emulator.holdUntil(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Emulator.field(player, "posX") >= (Integer) Emulator.field(enemy, "posX") - 40;
            }
        });
        // At most 10 attacks: each press takes 3 frames, then 2 more frames pass before the
        // effects are checked.
        for (int tries = 0; tries < 10; tries++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFrames(2);
            Object effect = newEffect();
            if (effect != null) {
                int state = (Integer) Emulator.field(effect, "state");
                // effects of this hit that show later are not counted as the next one's
                Emulator.waitFrames(10);
                // Only marks them as seen; the result is dropped.
                newEffect();
                return state;
            }
        }
        // Always fails, since the value is null; the return only satisfies the compiler.
        assertNotNull("no hit effect", null);
        return -1;
    }

    /**
     * The last not-yet-seen kind-18 actor among the live slots, or null. Every new one found is
     * added to seen, not just the one returned.
     */
    private Object newEffect() throws Exception {
        Object[] actors = (Object[]) Emulator.get("Actor", "actors");
        Object found = null;
        // Slots at or past count are not live, even when not null.
        for (int i = 0; i < Emulator.getInt("Actor", "count"); i++) {
            Object actor = actors[i];
            if (actor != null && (Integer) Emulator.field(actor, "kind") == 18 && seen.add(actor)) {
                found = actor;
            }
        }
        return found;
    }
}
