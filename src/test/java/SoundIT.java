import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.concurrent.Callable;
import javax.sound.midi.Sequencer;
import org.junit.Test;

/**
 * Job 11: with sound on the title music (track 1) plays through the emulator's MMAPI MIDI player;
 * switched off in the options, the music stops and the level's music (track 2) never starts.
 * The MIDI output is the NullMidiOut stand-in (failsafe's argLine).
 */
public class SoundIT {
    /**
     * This is the value of the MMAPI Player.STARTED constant.
     */
    private static final int STARTED = 400;

    @Test
    public void musicPlaysWithSoundOnAndNotWithSoundOff() throws Exception {
        Emulator.start();
        Emulator.waitState(12, -1);
        // DOWN moves the sound question to yes; fire alone would pick no.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(2, -1);
        assertTrue(((Boolean) Emulator.get("GameCanvas", "soundOn")).booleanValue());
        // The title plays track 1 (/mu0, a few seconds long) through a real sequencer.
        Emulator.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.getInt("GameCanvas", "currentMusic") == 1;
            }
        }, Emulator.TIMEOUT_MS);
        Object music = player();
        assertEquals("javax.microedition.media.MidiAudioPlayer", music.getClass().getName());
        assertEquals(STARTED, state(music));
        // The sequencer exists only because MidiSystem could supply a synthesizer, here
        // NullMidiOut.
        Sequencer sequencer = (Sequencer) Emulator.field(music, "sequencer");
        assertTrue("the MIDI sequencer runs", sequencer != null && sequencer.isRunning());

        // Main menu -> options -> sound: off stops the music.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(3, -1);
        // The second main menu item is options (state 16), and fire on its first item toggles
        // sound.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(16, -1);
        Emulator.press(Emulator.FIRE);
        assertFalse(((Boolean) Emulator.get("GameCanvas", "soundOn")).booleanValue());
        assertEquals(-1, Emulator.getInt("GameCanvas", "currentMusic"));
        assertFalse(sequencer.isRunning());

        // With sound off a new game starts play without starting the level music.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(3, -1);
        // UP undoes the DOWN above, so newGame starts from the first item again.
        Emulator.press(Emulator.UP);
        Emulator.newGame(0);
        Emulator.waitFrames(3);
        assertEquals(-1, Emulator.getInt("GameCanvas", "currentMusic"));
        // The track 1 player may never have been created, or it must at least not be started.
        assertTrue(player() == null || state(player()) != STARTED);
    }

    private static Object player() throws Exception {
        // players is indexed by track number, so index 1 is the title music's player.
        return Array.get(Emulator.get("GameCanvas", "players"), 1);
    }

    private static int state(Object player) throws Exception {
        return ((Number) Emulator.field(player, "state")).intValue();
    }
}
