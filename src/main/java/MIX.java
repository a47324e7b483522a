/*
 * Drives the MIDlet lifecycle: the first startApp builds a GameScreen and shows its logo, and each
 * later start shows one shared GameCanvas, which is created and started only on first use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIX extends MIDlet {
    public static MIX instance;
    public static GameCanvas screen;
    public static int launchCount = 0;

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void pauseApp() {}

    public final void startApp() {
        if (launchCount == 0) {
            GameScreen gs = new GameScreen(this);
            gs.logoImage();
            launchCount++;
        } else {
            this.showScreen();
        }
    }

    public void setInstance() {
        MIX.instance = this;
    }

    public void showScreen() {
        if (screen == null) {
            Display.getDisplay(this);
            screen = new GameCanvas();
            screen.startGame();
        }
        // Uses the static instance rather than this, so setInstance or registerInstance must have
        // run before this call.
        Display.getDisplay(MIX.instance).setCurrent(MIX.screen);
    }

    public void registerInstance() {
        setInstance();
    }

    public void resumeScreen() {
        showScreen();
    }
}
