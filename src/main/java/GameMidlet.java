import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance; //static reference
    public MainCanvas game;

    /**
     * The display is assigned and initGame runs before the game thread starts, and the canvas is
     * shown only after both.
     */
    public GameMidlet() {
        instance = this; //when MIDlet boot, give ref to yourself to static var
        game = new MainCanvas(); //instance the game canvas
        //make this.display to hold Display.getDisplay
        game.display = Display.getDisplay(this);
        game.initGame(); //initialize components of the game.
        (new Thread(game)).start(); //Runs game thread...
        game.showDisplay(); //show the game canvas
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exit();
    }

    /**
     * destroyApp also lands here. The static instance and the running flag are cleared before
     * notifyDestroyed hands the MIDlet back to the platform.
     */
    public final void exit() {
        instance = null;
        MainCanvas.running = false;
        this.notifyDestroyed();
    }
}
