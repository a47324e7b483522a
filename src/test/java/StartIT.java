import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/** Job 1, first step: the MIDlet starts, its GameCanvas is shown, and frames run and paint. */
public class StartIT {
    @Test
    public void midletStartsAndGameCanvasRuns() throws Exception {
        Emulator.start();
        assertEquals("MIX", Emulator.midlet().getClass().getName());
        assertEquals("GameCanvas", Emulator.canvas().getClass().getName());

        int before = Emulator.getInt("GameCanvas", "frameCount");
        Emulator.waitFrames(5);
        assertTrue(Emulator.getInt("GameCanvas", "frameCount") >= before + 5);

        // gameState only changes inside paint(), so this shows the emulator really paints.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("GameCanvas", "gameState") > 0;
            }
        }, Emulator.TIMEOUT_MS);
    }
}
