package unnamed.Main;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it makes the owner of the screens and runs a frame every frameDelay ms. */
public final class GameMID extends MIDlet {

    /** The running MIDlet; null once it is destroyed. */
    public static GameMID midlet;

    private final Timer timer = new Timer();

    GameUtil owner;

    public GameMID() {
        midlet = this;
    }

    protected void startApp() {
        if (owner == null) {
            owner = new GameUtil(Display.getDisplay(this));
            timer.schedule(owner, 0, GameUtil.frameDelay);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        timer.cancel();
        midlet = null;
        notifyDestroyed();
    }
}
