package unnamed.Main;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DotzCanvas;
import unnamed.MenuScreen;

/**
 * The owner of the screens: it shows one at a time and runs its frames. Its static members are
 * the settings the screens share and the drawing, text and random helpers they call.
 */
public final class GameUtil extends TimerTask {

    /** The frame period in ms. */
    public static final int frameDelay = 30;

    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /** Set once stage 25 is cleared, until the closing text is left. */
    public static boolean allCleared;

    /** 0 to 120, in steps of 10. */
    public static int volumeLevel = 60;

    public static boolean soundEnabled = true;

    /** The colour behind the soft key labels. */
    public static int softKeyBar = 0x000000;

    /** The soft key images hold this many labels, one above the other. */
    private static final int SOFT_KEY_LABELS = 5;

    private static final Random random = new Random();

    private static int screenWidth;

    private static int screenHeight;

    private final Display display;

    BaseCanvas screen;

    public GameUtil(Display display) {
        this.display = display;
        goTo(4);
    }

    /** Shows a screen made afresh, from its loading state: 9 the game, any other the main menu. */
    public void goTo(int screenId) {
        if (screenId == 9) {
            screen = new DotzCanvas(this);
        } else {
            screen = new MenuScreen(this);
        }
        screenWidth = screen.canvasWidth;
        screenHeight = screen.canvasHeight;
        screen.selectFont(screenWidth, screenHeight);
        screen.setState(101);
        display.setCurrent(screen);
    }

    /** One frame of the screen shown, unless its key ended the program. */
    public void run() {
        BaseCanvas shown = screen;
        shown.handleKeyPress(shown.heldKey);
        if (GameMID.midlet != null) {
            resetClip(shown.graphics);
            shown.renderFrame();
            shown.flushGraphics();
        }
    }

    public static Image loadImage(Image image, String path) {
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                System.out.println(new StringBuffer("Can not load ").append(path).toString());
            }
        }
        return image;
    }

    /** Splits text into lines no wider than width, at its '\n' and after any of breakChars. */
    public static String[] wrapText(String text, Font font, int width, String breakChars) {
        Vector lines = new Vector();
        int start = 0;
        int lastBreak = -1;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastBreak = -1;
                continue;
            }
            if (font.substringWidth(text, start, i + 1 - start) > width) {
                int end = lastBreak > start ? lastBreak : i;
                lines.addElement(text.substring(start, end));
                start = end;
                lastBreak = -1;
            }
            if (breakChars.indexOf(c) >= 0) {
                lastBreak = i + 1;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws one row of a strip two columns wide: the plain item on the left, the selected one on the right. */
    public static void drawMenuItem(Graphics g, Image strip, int x, int y, int rows, int row, boolean selected) {
        int w = strip.getWidth() / 2;
        int h = strip.getHeight() / rows;
        g.setClip(x, y, w, h);
        g.drawImage(strip, selected ? x - w : x, y - row * h, 0);
    }

    /** Draws n from x on with a strip of the ten digits. */
    public static void drawNumber(Graphics g, Image digits, int n, int x, int y) {
        String text = String.valueOf(n);
        int w = digits.getWidth() / 10;
        for (int i = 0; i < text.length(); ++i) {
            int digitX = x + i * w;
            g.setClip(digitX, y, w, digits.getHeight());
            g.drawImage(digits, digitX - (text.charAt(i) - '0') * w, y, 0);
        }
    }

    /** Draws the labels of the left and right soft keys in the bottom corners; -1: no label. */
    public static void drawSoftKeys(Graphics g, int bar, Image left, Image right, int leftFrame, int rightFrame) {
        drawSoftKey(g, bar, left, 0, leftFrame);
        drawSoftKey(g, bar, right, screenWidth - right.getWidth(), rightFrame);
    }

    private static void drawSoftKey(Graphics g, int bar, Image labels, int x, int frame) {
        if (frame == -1) {
            return;
        }
        int h = labels.getHeight() / SOFT_KEY_LABELS;
        int y = screenHeight - h;
        g.setClip(x, y, labels.getWidth(), h);
        g.setColor(bar);
        g.fillRect(x, y, labels.getWidth(), h);
        g.drawImage(labels, x, y - frame * h, 0);
    }

    /** Fills a triangle in the box: direction 2 points up, 3 down. */
    public static void drawArrow(Graphics g, int x, int y, int w, int h, int colour, int direction) {
        g.setColor(colour);
        if (direction == 2) {
            g.fillTriangle(x + w / 2, y, x, y + h, x + w, y + h);
        } else {
            g.fillTriangle(x, y, x + w, y, x + w / 2, y + h);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int thickness, int colour) {
        g.setColor(colour);
        for (int i = 0; i < thickness; ++i) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /** Draws the top frame of image moved pos from fromX towards toX, stopping half way. */
    public static void drawSlidingImage(Graphics g, Image image, int fromX, int toX, int y, int w, int h, int pos) {
        int x = Math.min(fromX + pos, (fromX + toX) / 2);
        g.setClip(x, y, w, h);
        g.drawImage(image, x, y, 0);
    }

    /** Draws the bottom frame of image, shown and hidden in turn every period frames of pos. */
    public static void drawBlinkingImage(Graphics g, Image image, int x, int y, int w, int h, int period, int pos) {
        if (pos / period % 2 == 0) {
            g.setClip(x, y, w, h);
            g.drawImage(image, x, y - h, 0);
        }
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** A number from from up to, but not including, to. */
    public static int randomInt(Random random, int from, int to) {
        return from + random.nextInt(to - from);
    }

    /** The numbers 0 to n - 1 in random order. */
    public static int[] randomPermutation(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; ++i) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return order;
    }

    /** The cells of a rows x columns grid in random order. */
    public static int[] randomGrid(int rows, int columns) {
        return randomPermutation(rows * columns);
    }

    /** rows x columns colours, each copies times, in random order. */
    public static int[] randomPairs(int copies, int rows, int columns) {
        int[] colours = randomPermutation(copies * rows * columns);
        for (int i = 0; i < colours.length; ++i) {
            colours[i] %= rows * columns;
        }
        return colours;
    }

    /** time plus step once tick frames make a second, else time. */
    public static int tickTimer(int time, int frameDelay, int tick, int step) {
        return tick * frameDelay >= 1000 ? time + step : time;
    }
}
