/**
 * The start screen MIX builds on its first start: it registers the MIDlet and shows the game.
 */
public class GameScreen {
    private MIX midlet;

    public GameScreen(MIX midlet) {
        this.midlet = midlet;
    }

    /**
     * Called on the first start; the instance is registered before the screen is resumed.
     */
    public void logoImage() {
        midlet.registerInstance();
        midlet.resumeScreen();
    }
}
