package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dot drawn from a strip of colour columns and state rows: row 0 plain, 1 picked or lit,
 * 2 bursting. A bursting dot plays its burst over a few frames, then is gone (-1).
 */
public final class DotSprite {

    private static final int BURST_FRAMES = 3;

    public byte state;

    public byte color;

    private final Image image;

    private final int columns;

    private final int rows;

    private int x;

    private int y;

    private int burstFrame;

    public DotSprite(Image image, int x, int y, int columns, int rows, int color) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.columns = columns;
        this.rows = rows;
        this.color = (byte) color;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    public void setColor(int color) {
        this.color = (byte) color;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return image.getWidth() / columns;
    }

    public int getHeight() {
        return image.getHeight() / rows;
    }

    public void draw(Graphics g) {
        if (state == -1) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        g.setClip(x, y, w, h);
        g.drawImage(image, x - color * w, y - state * h, 0);
        if (state == 2 && ++burstFrame >= BURST_FRAMES) {
            state = -1;
            burstFrame = 0;
        }
    }
}
