import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A stand-in for the sound device in tests. This machine has no audio line, so the JDK's own
 * synthesizer cannot open and the emulator's MIDI player (MicroEmulator's MidiAudioPlayer, which
 * opens MidiSystem.getSequencer() and MidiSystem.getSynthesizer()) never gets a sequencer. This
 * provider offers one device, "NullMidiOut", a Synthesizer whose Receivers discard every message.
 * It is registered in META-INF/services and chosen by failsafe's argLine with
 * -Djavax.sound.midi.Synthesizer=NullMidiOut and -Djavax.sound.midi.Receiver=NullMidiOut.
 */
public class NullMidiOut extends MidiDeviceProvider implements InvocationHandler {
    /**
     * MidiDevice.Info's constructor is protected, so an empty anonymous subclass is needed to
     * create one.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("NullMidiOut", "tests",
            "Discards MIDI messages", "1") {};
    /**
     * The handler is a NullMidiOut of its own, so the open flag lives in this instance and not in
     * the provider the service loader creates. Every getDevice call returns this one shared proxy.
     */
    private static final MidiDevice DEVICE = (MidiDevice) Proxy.newProxyInstance(
            NullMidiOut.class.getClassLoader(), new Class<?>[] {Synthesizer.class}, new NullMidiOut());
    private static final Receiver RECEIVER = new Receiver() {
        public void send(javax.sound.midi.MidiMessage message, long timeStamp) {}

        public void close() {}
    };
    private boolean open;

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        // The check compares identity: only the INFO from getDeviceInfo is accepted, and any other
        // Info is refused.
        if (info != INFO) {
            throw new IllegalArgumentException("not NullMidiOut: " + info);
        }
        return DEVICE;
    }

    /** The device's methods: open/close/isOpen, its info and Receivers; every other call does nothing. */
    public Object invoke(Object proxy, Method method, Object[] args) throws MidiUnavailableException {
        String name = method.getName();
        if (name.equals("open") || name.equals("close")) {
            // Open and close only set the flag, so repeated opens or closes are harmless.
            open = name.equals("open");
        } else if (name.equals("isOpen")) {
            return open;
        } else if (name.equals("getDeviceInfo")) {
            return INFO;
        } else if (name.equals("getReceiver")) {
            return RECEIVER;
        } else if (name.equals("getReceivers")) {
            return Collections.singletonList(RECEIVER);
        } else if (name.equals("getTransmitter")) {
            throw new MidiUnavailableException("NullMidiOut has no transmitter");
        } else if (name.equals("getTransmitters")) {
            return Collections.emptyList();
        } else if (name.equals("getMaxReceivers") || name.equals("getMicrosecondPosition")) {
            // The boxed type must match the return type (int for getMaxReceivers, long for
            // getMicrosecondPosition), or the proxy call throws ClassCastException. -1 means
            // unlimited receivers and no position.
            return method.getReturnType() == int.class ? (Object) (-1) : (Object) (-1L);
        } else if (name.equals("equals")) {
            // Equality and the hash are identity-based, so the proxy works as a key in
            // MidiSystem's collections.
            return proxy == args[0];
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (name.equals("toString")) {
            return "NullMidiOut";
        }
        // A proxy must not return null for a primitive return type, so boolean, int and long get
        // false, 0 and 0L.
        Class<?> type = method.getReturnType();
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                : type == long.class ? (Object) 0L : null;
    }
}
