package unnamed.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A screen of the game. Its owner shows it full screen and runs its frames: each frame the
 * screen gets the key held down (0 once released), then draws itself into {@link #graphics}.
 */
public abstract class BaseCanvas extends GameCanvas {

    protected final GameUtil navigator;

    protected int canvasWidth;

    protected int canvasHeight;

    protected Graphics graphics;

    protected Font font;

    protected int frameCount;

    protected int keyCode;

    protected boolean busy;

    protected boolean inputEnabled;

    private int state;

    int heldKey;

    protected BaseCanvas(GameUtil owner) {
        super(false);
        navigator = owner;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        graphics = getGraphics();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    protected void keyPressed(int keyCode) {
        heldKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        heldKey = 0;
    }

    public abstract void handleKeyPress(int keyCode);

    public abstract void renderFrame();

    public abstract void selectFont(int width, int height);
}
