/*
 * Runs a keypad dot-bursting game on a MIDP canvas: a loading screen, a two-level first menu, a
 * stage list, a pause menu, a sound menu and seven kinds of play screen, all selected by one
 * integer state. handleKeyPress is the per-frame update. It takes the current key code and acts on
 * it once per press, then steps the rules of the current state, runs the panel and feedback
 * animations, saves progress when a stage is cleared, and frees or loads images for the state.
 * renderFrame then draws the same state from the fields that update keeps. startStage resets the
 * shared play fields and configures one stage kind, and each kind reads its own subset of
 * targetSequence, dots, dotGrid, targetCount, remainingTargets and timeLeft.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Main.BaseCanvas;
import unnamed.Main.GameUtil;
import unnamed.Main.SaveStore;

/**
 * State numbers follow a split that returnState relies on: menu and list states use 1 to 4, play
 * states are multiples of ten from 10 to 70, and 101 is the loading screen. The intro text panel
 * is not a state of its own: it is drawn over whatever state is set while introScreen is true.
 */
public final class DotzCanvas extends BaseCanvas
{
    /**
     * Highest stage that can be chosen in the stage list; rows above it are drawn with a lock. It
     * is read from record 2 of the store, raised when a cleared stage moves gameLevel past it, and
     * set to maxStage after the game is won.
     */
    private int passLevel = 0;

    /**
     * Stage that continue and retry pass to startStage. It is static, so every instance shares it.
     * It is read from record 1, set from the stage list, and incremented when a stage is cleared,
     * so the -7 key after a clear starts the following stage.
     */
    private static int gameLevel;

    /**
     * Last playable stage. startStage treats any higher level as the whole game won, and
     * stageDescriptions keeps two extra texts after it, at maxStage + 1 and maxStage + 2.
     */
    private int maxStage = 25;

    /**
     * Clock drawn at scoreX in the top bar. It counts down in timed stages, where reaching zero
     * with targets left sets timeUp, and it counts up from zero when countUp is set.
     */
    private int timeLeft;

    /**
     * Set when remainingTargets falls to zero, which means the stage is cleared. It stops the
     * clock, triggers the one-time progress save and the sliding end banner, and makes -7 start
     * gameLevel, which the save has already moved on by one.
     */
    private boolean gameOver;

    /**
     * Set when a countdown clock reaches zero with targets still left. The -7 key then restarts
     * the same stage, and the end banner blinks in place instead of sliding.
     */
    private boolean timeUp;

    /**
     * Chooses the row set of the first menu from rowSchemes: 0 for the opening rows and 1 for the
     * second-level rows. Pressing -7 in set 1 goes back to set 0.
     */
    private byte menuSubState;

    /**
     * Set in state 40 once one dot has been flipped. It goes back to false when the pair is
     * judged.
     */
    private boolean firstPicked;

    /**
     * Set in state 40 when a different second dot is flipped. While it is set no further flips are
     * taken, until the update judges the pair after 7 frames.
     */
    private boolean secondPicked;

    /**
     * True from startStage until the ready banner has been drawn for 60 render frames. While it is
     * true the clock does not run, and states 40 and 50 hold back their rules.
     */
    private boolean showingReady;

    /**
     * Switches the ready banner to the lower half of readyImage after 30 of its frames.
     */
    private boolean readyFlashOn;

    /**
     * Number drawn at the right of the top bar. Most stages count it down to zero to clear. State
     * 70 instead adds targetCount to it each time every dot has burst, which counts down when
     * targetCount is -1 and up in free play, where it is 1.
     */
    private int remainingTargets;

    /**
     * Wrapped lines of the current stage text. They are built on the first intro frame and dropped
     * by startStage, so each stage wraps its own text once.
     */
    private String[] stageLines;

    /**
     * Set only by startStage(-1). It picks the free-play description and makes a retry start free
     * play again.
     */
    private boolean tutorialMode;

    /**
     * The Image fields are loaded through GameUtil.loadImage by the state that draws them. Several
     * of them are set back to null, followed by System.gc(), once the current state no longer
     * draws them.
     */
    private Image loading1;

    private Image loading2;

    private Image settingBlockImage;

    private Image mastImage;

    private Image arrowImage;

    private Image textImage1;

    private Image roleImage;

    private Image headImage;

    private Image stageStrImage;

    /**
     * Strip of ten digit glyphs, each a tenth of the width, drawn by GameUtil.drawNumber for
     * clocks, counters and stage numbers.
     */
    private Image numberImage;

    private Image browImage;

    private Image ballSettingImage;

    /**
     * Three poses side by side. frameOffsets[animFrame] picks the neutral, right or wrong pose.
     */
    private Image roleFrameImage;

    private Image ballsImage;

    private Image leftSoftImage;

    private Image rightSoftImage;

    private Image lockImage;

    private Image npcImage;

    /**
     * Two banners stacked vertically: the top half is drawn first and the bottom half after 30
     * ready frames.
     */
    private Image readyImage;

    private Image upCoteImage;

    private Image imageStr2;

    /**
     * Two strips stacked vertically, drawn at half height for the sliding cleared banner and for
     * the blinking time-up banner.
     */
    private Image endStrImage;

    /**
     * Cursor frame drawn over the selected dot in state 40.
     */
    private Image chooseBallImage;

    /**
     * Ten-glyph strip. In state 10 it draws glyph cell + 1 on the cell to press next.
     */
    private Image bigNumberImage;

    private Image decorateImage;

    private Image downCoteImage;

    /**
     * Item numbers in textImage1 for each menuSubState. Each item is drawn as one quarter-height
     * frame of that image. This class only ever sets menuSubState to 0 or 1.
     */
    private byte[][] rowSchemes = new byte[][]
    { new byte[]
    { 2, 1 }, new byte[]
    { 3, 0 }, new byte[]
    { 1, 2, 3 } };

    /**
     * Intro text for stages 0 to 25 by index, followed by the free-play text at maxStage + 1 and
     * the all-cleared text at maxStage + 2. renderFrame chooses between them by tutorialMode and
     * GameUtil.allCleared.
     */
    private String[] stageDescriptions = new String[]
    { "Stage 0.  This is the tutorial stage. Each of the 12-keys on the keypad corresponds to a Dotz on the screen. Use the keys to burst all the Dotz.", "Stage 1.  Burst 15 of the indicated Dotz before the time runs down!", "Stage 2.  Replay the sequence of the flashing Dotz. Get it right 6 times in a row!", "Stage 3.  Remember the color of the Dotz. Flip them in pairs of the same color to clear the stage!  Press key 2,8,4,6 to move cursor up, down, left, right; 5 to flip the Dotz.", "Stage 4.  Replay the color scheme to clear the stage!", "Stage 5.  Color of one of the first 3 Dotz does not appear in the next 6. Burst this odd color, and get it right 6 times in a row!", "Stage 6.  Get wild! Burst all 6 sets of the Dotz before the time runs out!", "Stage 7.  Hit 25 of the indicated Dotz in limited time!", "Stage 8.  Replay the sequence of the flashing Dotz.", "Stage 9.  Remember the color of the Dotz.  Flip them in pairs of the same color to clear the stage!  Press key 2,8,4,6 to move cursor up, down, left, right; 5 to flip the Dotz.", "Stage 10. Replay the color scheme to clear the stage!", "Stage 11. Color of one of the first 3 Dotz does not appear in the next 6.  Burst this odd color, and get it right 10 times in a row!", "Stage 12. Get wild! Burst all 8 sets of the Dotz before the time runs out!", "Stage 13. Hit 28 of the indicated Dotz in limited time!", "Stage 14. Replay the sequence of the flashing Dotz.  Get it right 6 times in a row!", "Stage 15. Remember the color of the Dotz.  Flip them in pairs of the same color to clear the stage!  Press key 2,8,4,6 to move cursor up, down, left, right; 5 to flip the Dotz.", "Stage 16. Replay the color scheme to clear the stage!", "Stage 17. Color of one of the first 3 Dotz does not appear in the next 6.  Burst this odd color, and get it right 10 times in a row!", "Stage 18. Get wild! Burst all 8 sets of the Dotz before the time runs out!", "Stage 19. Hit 28 of the indicated Dotz in limited time!", "Stage 20. Replay the sequence of the flashing Dotz.  Get it right 6 times in a row!", "Stage 21. Remember the color of the Dotz.  Flip them in pairs of the same color to clear the stage!  Press key 2,8,4,6 to move cursor up, down, left, right; 5 to flip the Dotz.", "Stage 22. Replay the color scheme to clear the stage!", "Stage 23. Color of one of the first 3 Dotz does not appear in the next 6.  Burst this odd color, and get it right 14 times before the clock runs down!", "Stage 24.  Get wild! Burst all 13 sets of the Dotz before the time runs out!", "Stage 25.  Get wild! Burst all 15 sets of the Dotz before the time runs out!", "No limit in Dotz and Time!  Just burst as many Dotz as you want in as much time as you need!  Remember, each Target set contains 12 Dotz.  So keep squuz..ing, Dude!", "Congratulations! You've won the game. You could choose any of the stage to challenge!" };

    /**
     * Shared cursor. It holds the menu row in states 1, 3 and 4, the stage number in state 2, and
     * the first visible text line while the intro panel is shown. Most state changes reset it to
     * 0.
     */
    private byte cursorIndex;

    /**
     * First stage drawn in the three-row stage list.
     */
    private byte scrollOffset = 0;

    /**
     * Set once a key has acted. Only a key code of 0 clears it, so a held key acts once and a new
     * key is heard only after an update with no key.
     */
    private boolean keyHandled;

    /**
     * Row of frameOffsets in use: 0 for the neutral pose, 1 after a right answer and 2 after a
     * wrong one.
     */
    private byte animFrame;

    /**
     * Dot index chosen by the last key, or by the cursor in state 40. startStage sets it to 0, so
     * indexing dots with it is valid before any key is pressed.
     */
    private byte selectedDot = -1;

    /**
     * Set by the key part of handleKeyPress and cleared by the rule part of the same call, so each
     * press is judged exactly once.
     */
    private boolean tapPending;

    /**
     * Once it is set from the pause menu, the first menu's top row opens the second row set
     * instead of sending a player with nothing unlocked straight to the stage list.
     */
    private boolean tutorialDone = false;

    /**
     * Column of roleFrameImage for each animFrame: {0}, {1} and {2}. The first row is a
     * one-element array left at 0.
     */
    private byte[][] frameOffsets =
    { new byte[1], new byte[]
    { 1 }, new byte[]
    { 2 } };

    /**
     * State to return to from the stage list and the pause menu. The tens digit holds a play state
     * and the units digit a menu state. Pausing in state 30 stores 30; opening the stage list from
     * the pause menu adds 3, giving 33. Pressing -7 in the list then goes to 33 % 10 = 3, and -7
     * in the pause menu goes to 33 / 10 * 10 = 30.
     */
    public int returnState;

    /**
     * Indexes of the first and second dots flipped in state 40.
     */
    private byte[] flippedPair;

    /**
     * Set by a wrong answer. It shows pose 2 until feedbackTimer runs out, and a right answer in
     * the same frame takes precedence.
     */
    private boolean wrongFlash;

    /**
     * Set by a right answer. It shows pose 1 until feedbackTimer runs out.
     */
    private boolean rightFlash;

    /**
     * Position counter for the end banner. It is advanced by the growing animSpeed after a clear
     * and by 1 per frame when time is up.
     */
    private int endAnimPos = 1;

    /**
     * Acceleration term shared by the state 50 slide of the display dot and the cleared banner. It
     * grows by 4 or 8 per frame and is reset to 0 where the slide stops and by startStage.
     */
    private int animSpeed;

    /**
     * Nine cells of [colour, sprite state] used by states 10 and 20. Column 0 is never written in
     * this class, so it stays 0. State 2 marks a hit, and presses on cells in state -1 are
     * ignored.
     */
    private byte[][] dotGrid = new byte[][]
    { new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2] };

    /**
     * Sprites for the current stage. There are 9 in states 30 and 60, 12 in states 40 and 70, and
     * 7 in state 50 (one display dot and six palette dots).
     */
    private DotSprite[] dots;

    /**
     * Index of the item being shown. In state 30 it is the target now flashing, with -1 once every
     * flash is done. In state 50 it is the colour on the display dot, and -1 makes the next slide
     * start again from colour 0.
     */
    private byte sequenceStep;

    /**
     * Index of the player's next answer in states 30 and 50. The key handler raises it before the
     * rule step checks it, so -1 means no answer has been given yet.
     */
    private byte sequenceIndex;

    /**
     * Off-screen panel image, panelWidth by panelHeight, shared by the intro text and the menus.
     * It is created once in loadCoreImages and copied to the screen through a clip.
     */
    private Image backBuffer;

    /**
     * Width of the centred panel. The constructor sets it per screen size, and it also fixes the
     * text wrap width and slideTarget.
     */
    private int panelWidth;

    /**
     * Height of the centred panel. It also sets the intro page size, panelHeight / (font height +
     * 5) lines.
     */
    private int panelHeight;

    /**
     * Panel animation flag. It is true while the panel is opening or open, and the panel image is
     * redrawn only while this is set and slideOut is clear.
     */
    private boolean slideIn;

    /**
     * Panel animation flag. It is true while the panel is closing, and also during the reopen that
     * follows a close.
     */
    private boolean slideOut;

    /**
     * Requests a panel animation. It is acted on near the end of the next handleKeyPress and then
     * cleared.
     */
    private boolean needLayout;

    private Graphics backGraphics;

    /**
     * Horizontal tile offset of the background. handleKeyPress raises it by one per update, and
     * drawScrollingBackground wraps it to the tile width.
     */
    private int scrollX;

    /**
     * Vertical tile offset of the background, advanced and wrapped the same way as scrollX.
     */
    private int scrollY;

    /**
     * Stage data, read differently by each kind: the cell order in states 20 and 30, the colours
     * of the 12 dots in state 40, the colours to replay in state 50, and the nine dealt colours in
     * state 60.
     */
    private int[] targetSequence;

    /**
     * In states 10 and 20 this is the next position in the order to hit. State 50 reuses it as a
     * frame counter for how long a colour has been shown.
     */
    private int sequencePos;

    private Random random;

    /**
     * Index (0 to 2) of the top-row dot in state 60 whose colour does not appear among the lower
     * six.
     */
    private int oddIndex;

    /**
     * When true the clock counts up, so it can never set timeUp.
     */
    private boolean countUp;

    /**
     * Frames each flashed target stays before the next one in state 30.
     */
    private int flashDelay;

    /**
     * Milliseconds each colour is shown in state 50. It is divided by GameUtil.frameDelay wherever
     * frames are compared.
     */
    private int colorShowTime;

    /**
     * Frames left for the right or wrong pose. Because it is reset only once it drops below zero,
     * a value of 20 keeps the pose for 21 updates.
     */
    private int feedbackTimer = 20;

    /**
     * Updates since the clock last changed. It is passed to GameUtil.tickTimer and reset whenever
     * the returned value differs from the old one.
     */
    private int timerTick;

    /**
     * A round is finished and waiting before the next one is dealt: 20 frames in state 30 and 30
     * frames in state 50.
     */
    private boolean replayPending;

    /**
     * Stage parameter with one meaning per kind. It is the frames before the marked target moves
     * (state 20) or before a redeal (state 60), the sequence length (states 30 and 50), or the
     * step added per full burst (state 70: -1, or 1 in free play). Frame counts are milliseconds /
     * GameUtil.frameDelay, so 3000 ms at a 100 ms delay gives 30 frames.
     */
    private int targetCount;

    /**
     * State 50 has shown its last colour. Input opens once sequencePos passes 60.
     */
    private boolean finalRound;

    /**
     * Limits the progress save to one write per cleared stage. startStage clears it.
     */
    private boolean recordSaved;

    /**
     * The int fields from here to soundRowGap are pixel offsets and gaps. The constructor sets
     * them for each supported screen size, and the draw code for the panel, menus, top bar and
     * boards reads them.
     */
    private int textTop;

    private int textMargin;

    private int textTopPad;

    private int mastY;

    private int rowGap;

    private int roleBottomGap;

    private int stageStrGap;

    private int stageRowGap;

    private int scoreX;

    private int timeRightMargin;

    private int frameMarginBottom;

    private int decorMarginTop;

    private int decorX;

    private int ballTopGap;

    private int ballLeftGap;

    private int gridTopGap;

    private int cellGapX;

    private int cellGapY;

    private int listTopGap;

    private int pauseRowGap;

    private int soundRowGap;

    /**
     * Speed of the panel slide. It grows by 2 each frame and is reset when a slide ends.
     */
    private int slideSpeed;

    /**
     * One sprite reused to draw all nine dotGrid cells in states 10 and 20. startStage drops it so
     * the next stage builds a fresh one.
     */
    private DotSprite gridSprite;

    /**
     * Render frames the ready banner has been shown. It reaches 30 for the second half and 60 to
     * start play.
     */
    private int readyTimer;

    /**
     * While true, the stage text panel is drawn instead of the state, and keys only scroll it or
     * close it with -6. startStage sets it for every stage.
     */
    private boolean introScreen;

    /**
     * True while the stage list cursor is on the highest unlocked stage.
     */
    private boolean canAdvance;

    /**
     * Horizontal shift of the display dot in state 50. It grows past half the canvas width when
     * sliding out, then runs from minus half the width back up to 0 when sliding in.
     */
    private int slideOffset;

    /**
     * State 50: the display dot is entering from the left with a new colour.
     */
    private boolean slidingIn;

    /**
     * State 50: the display dot is leaving to the right.
     */
    private boolean slidingOut;

    /**
     * State 50: the colour show is running and moves on one step every colorShowTime.
     */
    private boolean replayActive;

    /**
     * Inset of the panel from each side. The panel clip is panelWidth - 2 * slideX wide and the
     * masts are moved inward by it, so 0 means fully open and slideTarget means shut.
     */
    private int slideX = -1;

    /**
     * Inset at which the panel counts as shut: panelWidth / 2 minus a quarter of the mast image
     * width.
     */
    private int slideTarget;

    /**
     * Sets the layout metrics for the six screen sizes handled. Any other size leaves every metric
     * at zero.
     */
    public DotzCanvas(GameUtil owner)
    {
        super(owner);
        // 480 x 742 gets the largest panel and gaps. The 240-wide sizes below share one set of
        // values.
        if (canvasWidth == 480 && canvasHeight == 742)
        {
            this.panelWidth = 380;
            this.panelHeight = 320;
            this.textMargin = 30;
            this.textTopPad = 25;
            this.mastY = 100;
            this.textTop = 60;
            this.rowGap = 40;
            this.roleBottomGap = 45;
            this.stageStrGap = 50;
            this.stageRowGap = 35;
            this.scoreX = 160;
            this.timeRightMargin = 50;
            this.frameMarginBottom = 80;
            this.decorMarginTop = 40;
            this.decorX = 25;
            this.ballTopGap = 80;
            this.ballLeftGap = 25;
            gridTopGap = 42;
            cellGapX = 15;
            cellGapY = 55;
            this.listTopGap = 60;
            this.pauseRowGap = 22;
            this.soundRowGap = 40;
        }
        else if (canvasWidth == 240 && canvasHeight == 320)
        {
            this.panelWidth = 200;
            this.panelHeight = 160;
            this.textMargin = 18;
            this.textTopPad = 15;
            this.mastY = 40;
            this.textTop = 25;
            this.rowGap = 15;
            this.roleBottomGap = 25;
            this.stageStrGap = 40;
            this.stageRowGap = 14;
            this.scoreX = 85;
            this.timeRightMargin = 30;
            this.frameMarginBottom = 30;
            this.decorMarginTop = 20;
            this.decorX = 5;
            this.ballTopGap = 20;
            this.ballLeftGap = 15;
            gridTopGap = 20;
            cellGapX = 5;
            cellGapY = 10;
            this.listTopGap = 25;
            this.pauseRowGap = 12;
            this.soundRowGap = 20;
        }
        else if (canvasWidth == 240 && canvasHeight == 299)
        {
            this.panelWidth = 200;
            this.panelHeight = 160;
            this.textMargin = 18;
            this.textTopPad = 15;
            this.mastY = 40;
            this.textTop = 25;
            this.rowGap = 15;
            this.roleBottomGap = 25;
            this.stageStrGap = 40;
            this.stageRowGap = 14;
            this.scoreX = 85;
            this.timeRightMargin = 30;
            this.frameMarginBottom = 30;
            this.decorMarginTop = 20;
            this.decorX = 5;
            this.ballTopGap = 20;
            this.ballLeftGap = 15;
            gridTopGap = 20;
            cellGapX = 5;
            cellGapY = 10;
            this.listTopGap = 25;
            this.pauseRowGap = 12;
            this.soundRowGap = 20;
        }
        else if (canvasWidth == 176 && canvasHeight == 208)
        {
            this.panelWidth = 150;
            this.panelHeight = 110;
            this.textMargin = 10;
            this.textTopPad = 8;
            this.mastY = 40;
            this.textTop = 20;
            this.rowGap = 15;
            this.roleBottomGap = 25;
            this.stageStrGap = 30;
            this.stageRowGap = 14;
            this.scoreX = 85;
            this.timeRightMargin = 30;
            this.frameMarginBottom = 30;
            this.decorMarginTop = 20;
            this.decorX = 5;
            this.ballTopGap = 10;
            this.ballLeftGap = 10;
            gridTopGap = 13;
            cellGapX = 5;
            cellGapY = 10;
            this.listTopGap = 18;
            this.pauseRowGap = 12;
            this.soundRowGap = 20;
        }
        else if (canvasWidth == 176 && canvasHeight == 220)
        {
            this.panelWidth = 150;
            this.panelHeight = 110;
            this.textMargin = 10;
            this.textTopPad = 8;
            this.mastY = 40;
            this.textTop = 20;
            this.rowGap = 15;
            this.roleBottomGap = 25;
            this.stageStrGap = 30;
            this.stageRowGap = 14;
            this.scoreX = 55;
            this.timeRightMargin = 22;
            this.frameMarginBottom = 30;
            this.decorMarginTop = 20;
            this.decorX = 5;
            this.ballTopGap = 10;
            this.ballLeftGap = 10;
            gridTopGap = 13;
            cellGapX = 5;
            cellGapY = 8;
            this.listTopGap = 18;
            this.pauseRowGap = 12;
            this.soundRowGap = 20;
        }
        else if (canvasWidth == 128 && canvasHeight == 160)
        {
            this.panelWidth = 110;
            this.panelHeight = 80;
            this.textMargin = 10;
            this.textTopPad = 8;
            this.mastY = 25;
            this.textTop = 10;
            this.rowGap = 15;
            this.roleBottomGap = 20;
            this.stageStrGap = 30;
            this.stageRowGap = 14;
            this.scoreX = 48;
            this.timeRightMargin = 13;
            this.frameMarginBottom = 30;
            this.decorMarginTop = 20;
            this.decorX = 5;
            this.ballTopGap = 10;
            this.ballLeftGap = 6;
            gridTopGap = 5;
            cellGapX = 5;
            cellGapY = 8;
            this.listTopGap = 8;
            this.pauseRowGap = 8;
            this.soundRowGap = 12;
        }
    }

    /**
     * Reads saved progress from the store named myRMS1: record 1 into gameLevel and record 2 into
     * passLevel, the same record numbers the save step in handleKeyPress writes. When the store
     * has no records both keep their current values. The store is closed on both paths.
     */
    private void loadProgress()
    {
        SaveStore saveStore;
        if ((saveStore = new SaveStore("myRMS1")).hasRecords())
        {
            gameLevel = saveStore.readInt(1);
            passLevel = saveStore.readInt(2);
            System.out.println((new StringBuffer("GameLevel  ").append(gameLevel)).toString());
            System.out.println((new StringBuffer("PassLevel  ").append(passLevel)).toString());
        }
        saveStore.close();
    }

    private void drawScrollingBackground(Graphics graphics, Image image, int areaWidth, int areaHeight)
    {
        // Two extra columns and rows cover the scroll shift. For example, a 240-wide area with
        // 32-pixel tiles draws 240 / 32 + 2 = 9 columns, 288 pixels, so a left shift of up to 31
        // still leaves no gap at the right edge.
        int columns = areaWidth / image.getWidth() + 2;
        int rows = areaHeight / image.getHeight() + 2;
        if (scrollX >= image.getWidth())
            scrollX = 0;
        if (scrollY >= image.getHeight())
            scrollY = 0;
        // Rows start at -2 so that the downward shift by scrollY never uncovers the top edge.
        for (int col = 0; col < columns; col += 1)
            for (int row = -2; row < rows; row += 1)
                graphics.drawImage(image, col * image.getWidth() - scrollX, row * image.getHeight() + scrollY, 0);
    }

    /**
     * Resets the fields that all stage kinds share, then sets up level. Level -1 is free play and
     * 0 is the ordered tutorial. Levels 1 to 24 cycle through six kinds in turn, and 25 reuses the
     * last kind with more sets. Each kind allocates its own dots and targetSequence and picks its
     * play state; the intro panel comes first because introScreen is set here.
     */
    private void startStage(int level)
    {
        cursorIndex = 0;
        slideSpeed = 0;
        recordSaved = false;
        tutorialMode = false;
        // The ready banner is drawn only outside the intro panel, so showingReady stays true, and
        // the clock stays still, until the panel is closed and the banner has played.
        showingReady = true;
        busy = false;
        gameOver = false;
        timeUp = false;
        frameCount = 0;
        selectedDot = 0;
        readyTimer = 0;
        wrongFlash = false;
        rightFlash = false;
        endAnimPos = 0;
        sequencePos = 0;
        animSpeed = 0;
        inputEnabled = false;
        introScreen = true;
        secondPicked = false;
        firstPicked = false;
        timerTick = 0;
        slideOffset = 0;
        slidingIn = false;
        slidingOut = false;
        replayPending = false;
        // Opens the intro text panel with the slide animation on the next update.
        needLayout = true;
        countUp = false;
        finalRound = false;
        if (gridSprite != null)
            gridSprite = null;
        // A single Random is kept and reused across stages.
        if (random == null)
            random = new Random();
        if (dots != null)
        {
            dots = null;
        }
        if (stageLines != null)
        {
            stageLines = null;
        }
        if (targetSequence != null)
        {
            targetSequence = null;
        }
        // A level past maxStage means every stage is cleared. The flag switches the intro text to
        // the all-cleared entry and makes the next -6 or -5 key reset progress in handleKeyPress.
        // No case below matches such a level, so no stage data is built.
        if (level > maxStage)
        {
            GameUtil.allCleared = true;
            setState(1);
        }
        switch (level)
        {
        // Free play: 12 dots of colour 0 and a clock counting up. targetCount 1 makes each full
        // burst add one to remainingTargets, and because only targetCount -1 can end state 70,
        // this stage has no end.
        case -1:
            targetCount = 1;
            timeLeft = 0;
            countUp = true;
            tutorialMode = true;
            remainingTargets = 0;
            dots = new DotSprite[12];
            for (int i = 0; i < dots.length; ++i)
                dots[i] = new DotSprite(ballsImage, 0, 0, 7, 3, 0);
            setState(70);
            break;

        // Tutorial: the nine cells must be pressed in key order 1 to 9, so remainingTargets starts
        // at 9 and the clock counts up.
        case 0:
            for (int i = 0; i < dotGrid.length; ++i)
            {
                dotGrid[i][1] = 0;
            }
            remainingTargets = 9;
            timeLeft = 0;
            countUp = true;
            setState(10);
            break;

        // Hit the marked cell. randomGrid gives the order, remainingTargets the number of hits
        // needed, and targetCount the frames before an unhit target is swapped for a later one.
        // Faster stages shrink both the frame budget and the clock.
        case 1:
        case 7:
        case 13:
        case 19:
            if (level == 1)
            {
                // At a frameDelay of 100 ms, this is 3000 / 100 = 30 frames per target.
                targetCount = 3000 / GameUtil.frameDelay;
                timeLeft = 120;
                remainingTargets = 15;
            }
            if (level == 7)
            {
                this.targetCount = 2000 / GameUtil.frameDelay;
                this.timeLeft = 120;
                this.remainingTargets = 25;
            }
            if (level == 13)
            {
                this.targetCount = 2000 / GameUtil.frameDelay;
                this.timeLeft = 50;
                this.remainingTargets = 28;
            }
            if (level == 19)
            {
                this.targetCount = 1000 / GameUtil.frameDelay;
                this.timeLeft = 40;
                this.remainingTargets = 32;
            }
            // Clears every hit mark so all nine cells start in state 0.
            for (int i = 0; i < dotGrid.length; ++i)
                this.dotGrid[i][1] = 0;
            targetSequence = GameUtil.randomGrid(3, 3);
            this.setState(20);
            break;

        // Repeat the flashed sequence. targetCount is how many cells flash, flashDelay is the
        // frames between flashes, and six correct rounds clear the stage.
        case 2:
        case 8:
        case 14:
        case 20:
            if (level == 2)
            {
                this.targetCount = 3;
                this.timeLeft = 0;
                this.countUp = true;
                this.flashDelay = 30;
            }
            if (level == 8)
            {
                this.targetCount = 5;
                this.timeLeft = 0;
                this.countUp = true;
                this.flashDelay = 30;
            }
            if (level == 14)
            {
                this.targetCount = 6;
                this.timeLeft = 60;
                this.flashDelay = 30;
            }
            if (level == 20)
            {
                this.targetCount = 6;
                this.timeLeft = 50;
                this.flashDelay = 16;
            }
            targetSequence = GameUtil.randomGrid(3, 3);
            this.dots = new DotSprite[9];
            for (int i = 0; i < this.dots.length; ++i)
                this.dots[i] = new DotSprite(this.ballsImage, 0, 0, 7, 3, 1);
            this.remainingTargets = 6;
            this.setState(30);
            // sequenceStep 0 starts the flashes from the first target. sequenceIndex -1 means no
            // answer has been entered yet.
            this.sequenceStep = 0;
            this.sequenceIndex = -1;
            this.inputEnabled = false;
            break;

        // Memory pairs. The 12 dots take their colours from randomPairs and show them during the
        // ready banner, then the first update after the banner hides them. Six matched pairs clear
        // the stage.
        case 3:
        case 9:
        case 15:
        case 21:
            if (level == 3)
            {
                this.targetCount = 5000 / GameUtil.frameDelay;
                this.timeLeft = 0;
                this.countUp = true;
            }
            if (level == 9)
            {
                this.targetCount = 4000 / GameUtil.frameDelay;
                this.timeLeft = 0;
                this.countUp = true;
            }
            if (level == 15)
            {
                this.targetCount = 4000 / GameUtil.frameDelay;
                this.timeLeft = 30;
            }
            if (level == 21)
            {
                this.targetCount = 4000 / GameUtil.frameDelay;
                this.timeLeft = 30;
            }
            this.flippedPair = new byte[2];
            // Colours are indexed by dot, and the constructor loop below reads twelve of them.
            targetSequence = GameUtil.randomPairs(2, 2, 3);
            this.dots = new DotSprite[12];
            for (int i = 0; i < this.dots.length; ++i)
                this.dots[i] = new DotSprite(this.ballsImage, 0, 0, 7, 3, this.targetSequence[i]);
            this.remainingTargets = 6;
            this.setState(40);
            break;

        // Colour replay. targetCount distinct colours are shown one at a time on dots[0], then
        // entered on palette dots 1 to 6, which hold colours 0 to 5. Each round is dealt afresh,
        // and six rounds clear the stage.
        case 4:
        case 10:
        case 16:
        case 22:
            replayActive = true;
            if (level == 4)
            {
                this.targetCount = 4;
                this.timeLeft = 0;
                this.countUp = true;
                this.colorShowTime = 1200;
            }
            if (level == 10)
            {
                this.targetCount = 5;
                this.timeLeft = 0;
                this.countUp = true;
                this.colorShowTime = 1200;
            }
            if (level == 16)
            {
                this.targetCount = 5;
                this.timeLeft = 60;
                this.colorShowTime = 700;
            }
            if (level == 22)
            {
                this.targetCount = 5;
                this.timeLeft = 40;
                this.colorShowTime = 400;
            }
            this.sequenceIndex = -1;
            this.sequenceStep = 0;
            // Taking a prefix of a permutation of six keeps the replayed colours distinct. For
            // example, order 4,0,5,2,1,3 with targetCount 4 gives 4,0,5,2.
            this.targetSequence = new int[this.targetCount];
            int[] seq = GameUtil.randomPermutation(6);
            for (int i = 0; i < this.targetSequence.length; ++i)
                this.targetSequence[i] = seq[i];
            this.dots = new DotSprite[7];
            // dots[0] is the display dot and starts on the first colour, so the show begins
            // without a slide.
            this.dots[0] = new DotSprite(this.ballsImage, 0, 0, 7, 3, this.targetSequence[0]);
            // Palette dot i is given colour i - 1, matching the order restored after each round.
            for (int i = 1; i < this.dots.length; ++i)
                this.dots[i] = new DotSprite(this.ballsImage, 0, 0, 7, 3, i - 1);
            this.setState(50);
            this.remainingTargets = 6;
            break;

        // Odd colour. Nine random colours are dealt so that exactly one top-row colour is missing
        // from the lower six. targetCount is the frames allowed before a redeal.
        case 5:
        case 11:
        case 17:
        case 23:
            if (level == 5)
            {
                this.timeLeft = 120;
                this.targetCount = 4000 / GameUtil.frameDelay;
                this.remainingTargets = 6;
            }
            if (level == 11)
            {
                this.timeLeft = 0;
                this.targetCount = 3000 / GameUtil.frameDelay;
                this.remainingTargets = 10;
                this.countUp = true;
            }
            if (level == 17)
            {
                this.timeLeft = 30;
                this.targetCount = 3000 / GameUtil.frameDelay;
                this.remainingTargets = 15;
            }
            if (level == 23)
            {
                this.targetCount = 2500 / GameUtil.frameDelay;
                this.timeLeft = 40;
                this.remainingTargets = 15;
            }
            this.targetSequence = new int[9];
            // Redraw until exactly one of the first three colours is missing from the last six
            boolean redeal = true;
            while (redeal)
            {
                int found = 0;
                for (int i = 0; i < this.targetSequence.length; ++i)
                    this.targetSequence[i] = GameUtil.randomInt(this.random, 0, 6);

                // Each top colour found below adds 1 to found and breaks the inner loop; a top
                // colour that reaches index 8 unmatched sets oddIndex. found == 2 leaves exactly
                // one unmatched top dot. For example, top 2,4,5 over 4,4,0,5,1,3 gives found 2 and
                // oddIndex 0, while top 2,2,5 with 2 missing gives found 1 and is dealt again.
                for (int top = 0; top < 3; ++top)
                    for (int lower = 3; lower < 9; ++lower)
                    {
                        if (this.targetSequence[top] == this.targetSequence[lower])
                        {
                            ++found;
                            break;
                        }
                        if (lower == 8)
                            this.oddIndex = top;
                    }

                if (found == 2)
                    redeal = false;
            }
            this.dots = new DotSprite[9];
            for (int i = 0; i < this.dots.length; ++i)
                this.dots[i] = new DotSprite(this.ballsImage, 0, 0, 7, 3, this.targetSequence[i]);
            this.setState(60);
            break;

        // Burst all. 12 dots share one random colour, and targetCount -1 makes each full burst
        // take one set off remainingTargets until it reaches zero.
        case 6:
        case 12:
        case 18:
        case 24:
        case 25:
            this.targetCount = -1;
            if (level == 6)
            {
                this.timeLeft = 30;
                this.remainingTargets = 5;
            }
            if (level == 12)
            {
                this.timeLeft = 40;
                this.remainingTargets = 8;
            }
            if (level == 18)
            {
                this.timeLeft = 50;
                this.remainingTargets = 10;
            }
            if (level == 24)
            {
                this.timeLeft = 60;
                this.remainingTargets = 13;
            }
            if (level == 25)
            {
                this.timeLeft = 60;
                this.remainingTargets = 15;
            }
            int color = GameUtil.randomInt(this.random, 0, 6);
            this.dots = new DotSprite[12];
            for (int i = 0; i < this.dots.length; ++i)
                this.dots[i] = new DotSprite(this.ballsImage, 0, 0, 7, 3, color);
            this.setState(70);
            break;

        default:
            break;
        }

        System.out.println("  init");
    }

    /**
     * Per-frame update driven by the current key code, where 0 means no key. Key handling runs
     * first and sets selectedDot and tapPending, and the rule step below consumes them in the same
     * call. After that come the panel slide, the right/wrong pose, the one-time save on a clear,
     * and image release followed by image loading for the state.
     */
    public final void handleKeyPress(int keyCode)
    {
        // frameCount is the shared frame clock for timeouts and blinking. Many steps reset it so
        // that they time from an event.
        frameCount += 1;
        if (frameCount > Integer.MAX_VALUE)
            frameCount = 0;
        // Moves the scrolling background one pixel on both axes per update.
        scrollX += 1;
        scrollY += 1;

        this.keyCode = keyCode;
        // Re-arms key handling, so the next non-zero code can act.
        if (this.keyCode == 0)
            this.keyHandled = false;

        if (!this.keyHandled)
        {
            // After the game is won, only -6 or -5 is accepted. It returns to the first menu with
            // every stage unlocked and gameLevel set to maxStage.
            if (GameUtil.allCleared)
            {
                if (this.keyCode == -6 || this.keyCode == -5)
                {
                    GameUtil.allCleared = false;
                    this.setState(1);
                    this.introScreen = false;
                    this.passLevel = gameLevel = this.maxStage;
                    // Play states drop these images, and state 1 loads none of its own, so they
                    // must be reloaded here before the menu is drawn.
                    this.textImage1 = GameUtil.loadImage(this.textImage1, "/GameRes/ImageStr1.png");
                    this.arrowImage = GameUtil.loadImage(this.arrowImage, "/GameRes/Arrowhead.png");
                    this.roleImage = GameUtil.loadImage(this.roleImage, "/GameRes/RoleIm.png");
                    this.keyHandled = true;
                    this.needLayout = true;
                    this.slideIn = false;
                    this.slideOut = false;
                    this.cursorIndex = 0;
                }
            }
            else if (this.introScreen)
            {
                // -6 closes the intro panel and starts the stage behind it, whose ready banner
                // then plays.
                if (this.keyCode == -6)
                {
                    this.introScreen = false;
                    this.keyHandled = true;
                    this.slideIn = false;
                    this.slideOut = false;
                }
                else if (this.keyCode == -1)
                {
                    // Scrolls up one page, where a page is panelHeight / (font height + 5) lines.
                    // For example, 160 / (15 + 5) = 8 lines, and the cursor is clamped at 0.
                    this.cursorIndex -= this.panelHeight / (this.font.getHeight() + 5);
                    if (this.cursorIndex < 0)
                        this.cursorIndex = 0;
                    this.keyHandled = true;
                }
                else if (this.keyCode == -2)
                {
                    // Pages down only while the cursor is still short of the last full page.
                    // renderFrame clamps the final partial page.
                    if (this.cursorIndex < this.stageLines.length - this.panelHeight / (this.font.getHeight() + 5))
                        this.cursorIndex += this.panelHeight / (this.font.getHeight() + 5);
                    this.keyHandled = true;
                }
            }
            else
                switch (this.getState())
                {
                // First menu with two rows. The confirm keys act on menuSubState together with
                // cursorIndex.
                case 1:
                    if (this.keyCode == -2 || this.keyCode == 56)
                    {
                        if (this.cursorIndex < 1)
                            this.cursorIndex += 1;
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -1 || this.keyCode == 50)
                    {
                        if (this.cursorIndex > 0)
                            this.cursorIndex -= 1;
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -5 || this.keyCode == 53 || this.keyCode == -6)
                    {
                        this.keyHandled = true;
                        if (this.menuSubState == 0)
                        {
                            if (this.cursorIndex == 0)
                            {
                                // A player with nothing unlocked who has not set tutorialDone goes
                                // straight to the stage list. returnState is 1, so -7 there comes
                                // back to this menu.
                                if (!this.tutorialDone && this.passLevel <= 0)
                                {
                                    this.returnState = this.getState();
                                    this.setState(2);
                                }
                                else
                                {
                                    this.menuSubState = 1;
                                    this.needLayout = true;
                                }
                            }
                            else if (this.cursorIndex == 1)
                            {
                                // Row 1 of the opening set starts free play.
                                this.startStage(-1);
                            }
                        }
                        else if (this.cursorIndex == 0)
                        {
                            // Second row set: row 0 continues at the saved gameLevel and row 1
                            // opens the stage list.
                            this.startStage(gameLevel);
                        }
                        else
                        {
                            this.returnState = this.getState();
                            this.cursorIndex = 0;
                            this.setState(2);
                        }
                    }
                    else if (this.keyCode == -7)
                    {
                        if (this.menuSubState == 1)
                        {
                            this.menuSubState = 0;
                            this.needLayout = true;
                        }
                        else
                        {
                            // -7 in the opening set leaves through navigator.goTo(4) and sets
                            // state 103.
                            navigator.goTo(4);
                            this.setState(103);
                        }
                        this.keyHandled = true;
                    }
                    break;
                // Stage list. The cursor moves between 0 and passLevel, so locked stages can be
                // seen but not chosen.
                case 2:
                    if (this.keyCode == -2 || this.keyCode == 56)
                    {
                        if (this.cursorIndex < this.passLevel)
                            this.cursorIndex += 1;
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -1 || this.keyCode == 50)
                    {
                        if (this.cursorIndex > 0)
                            this.cursorIndex -= 1;
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -6 || this.keyCode == -5 || this.keyCode == 53)
                    {
                        // The chosen stage becomes gameLevel, so later retries and continues use
                        // it.
                        gameLevel = this.cursorIndex;
                        this.startStage(this.cursorIndex);
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -7)
                    {
                        this.cursorIndex = 0;
                        // returnState % 10 is the menu state to return to: 1 from the first menu,
                        // or 3 when the list was opened from the pause menu.
                        this.setState(this.returnState % 10);
                        this.keyHandled = true;
                    }
                    // Keeps three rows on screen, with the cursor on the last one once it passes
                    // row 2. For example, cursor 5 gives scrollOffset 3, which shows stages 3 to
                    // 5.
                    if (this.cursorIndex >= 3)
                        this.scrollOffset = (byte) (this.cursorIndex - 3 + 1);
                    else
                        this.scrollOffset = 0;
                    break;
                // Pause menu with four rows. Row 0 returns to the paused play state, row 1 opens
                // state 4, row 2 opens the stage list and row 3 leaves through the navigator.
                case 3:
                    switch (this.keyCode)
                    {
                    case -7:
                        this.cursorIndex = 0;
                        this.slideIn = false;
                        this.slideOut = false;
                        this.keyHandled = true;
                        // returnState / 10 * 10 drops any units digit added by the stage list and
                        // gives back the paused play state.
                        this.setState(this.returnState / 10 * 10);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (this.cursorIndex == 0)
                        {
                            this.cursorIndex = 0;
                            this.setState(this.returnState / 10 * 10);
                            this.keyHandled = true;
                        }
                        else if (this.cursorIndex == 1)
                        {
                            // State 4 opens with its cursor on the current sound setting: 1 when
                            // sound is on, 0 when it is off.
                            if (GameUtil.soundEnabled)
                                this.cursorIndex = 1;
                            else
                                this.cursorIndex = 0;
                            this.needLayout = true;
                            this.setState(4);
                            this.needLayout = true;
                            this.keyHandled = true;
                        }
                        else if (this.cursorIndex == 2)
                        {
                            this.tutorialDone = true;
                            this.needLayout = true;
                            this.keyHandled = true;
                            this.timeUp = false;
                            this.gameOver = false;
                            this.cursorIndex = 0;
                            this.scrollOffset = 0;
                            // Adds 3 to the paused play state so the stage list can return here,
                            // and from here to play. See returnState.
                            this.returnState += this.getState();
                            this.setState(2);
                        }
                        else if (this.cursorIndex == 3)
                        {
                            this.tutorialDone = true;
                            this.needLayout = true;
                            this.keyHandled = true;
                            navigator.goTo(4);
                            this.setState(103);
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.cursorIndex < 3)
                            this.cursorIndex += 1;
                        this.keyHandled = true;
                        break;
                    case -1:
                    case 50:
                        if (this.cursorIndex > 0)
                            this.cursorIndex -= 1;
                        this.keyHandled = true;
                        break;
                    default:
                        break;
                    }
                    break;
                // Two rows: 0 turns sound off and 1 turns it on. Confirm and -7 both return to the
                // pause menu with the cursor at 0.
                case 4:
                    if (this.keyCode == -1 || this.keyCode == 50)
                    {
                        if (this.cursorIndex > 0)
                            this.cursorIndex -= 1;
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -2 || this.keyCode == 56)
                    {
                        if (this.cursorIndex < 1)
                            this.cursorIndex += 1;
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -5 || this.keyCode == -6 || this.keyCode == 53)
                    {
                        // Row 0 turns sound off; otherwise sound is turned on.
                        if (this.cursorIndex == 0)
                            GameUtil.soundEnabled = false;
                        else
                        {
                            GameUtil.soundEnabled = true;
                            this.cursorIndex = 0;
                        }
                        this.menuSubState = 0;
                        this.cursorIndex = 0;
                        this.needLayout = true;
                        this.setState(3);
                        this.keyHandled = true;
                    }
                    else if (this.keyCode == -7)
                    {
                        this.cursorIndex = 0;
                        this.menuSubState = 0;
                        this.needLayout = true;
                        this.setState(3);
                        this.keyHandled = true;
                    }
                    break;
                // Digit keys 1 to 9 give selectedDot 0 to 8 through keyCode - 49. Presses wait for
                // inputEnabled, which the ready banner sets when it ends.
                case 10:
                    if (!this.gameOver && !this.timeUp)
                    {
                        if (this.inputEnabled && this.keyCode - 49 >= 0 && this.keyCode - 49 <= 9)
                        {
                            this.selectedDot = (byte) (this.keyCode - 49);
                            this.keyHandled = true;
                            if (this.dotGrid[this.selectedDot][1] != -1)
                                this.tapPending = true;
                        }
                    }
                    else if (this.gameOver)
                    {
                        if (this.keyCode == -7)
                        {
                            this.startStage(gameLevel);
                            this.keyHandled = true;
                        }
                    }
                    else if (this.timeUp && this.keyCode == -7)
                    {
                        this.startStage(gameLevel);
                        this.keyHandled = true;
                    }
                    // -6 opens the pause menu even after the stage has ended, storing this state
                    // for the return.
                    if (this.keyCode == -6)
                    {
                        this.needLayout = true;
                        this.slideIn = false;
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.setState(3);
                        this.keyHandled = true;
                    }
                    break;
                // Same key mapping as state 10, but without the inputEnabled check.
                case 20:
                    if (!this.gameOver && !this.timeUp)
                    {
                        if (this.keyCode - 49 >= 0 && this.keyCode - 49 <= 9)
                        {
                            this.selectedDot = (byte) (this.keyCode - 49);
                            this.keyHandled = true;
                            if (this.dotGrid[this.selectedDot][1] != -1)
                                this.tapPending = true;
                        }
                    }
                    else if (this.gameOver)
                    {
                        if (this.keyCode == -7)
                        {
                            this.startStage(gameLevel);
                            this.keyHandled = true;
                        }
                    }
                    else if (this.timeUp && this.keyCode == -7)
                    {
                        this.startStage(gameLevel);
                        this.keyHandled = true;
                    }
                    if (this.keyCode == -6)
                    {
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.needLayout = true;
                        this.slideIn = false;
                        this.setState(3);
                        this.keyHandled = true;
                    }
                    break;
                case 30:
                    if (!this.gameOver && !this.timeUp)
                    {
                        if (this.inputEnabled && this.keyCode - 49 >= 0 && this.keyCode - 49 <= 9)
                        {
                            this.selectedDot = (byte) (this.keyCode - 49);
                            this.keyHandled = true;
                            // A press counts only on a dot that is not already lit (state 1), and
                            // it raises sequenceIndex before the rule step checks it.
                            if (this.dots[this.selectedDot].state != 1)
                            {
                                this.tapPending = true;
                                ++this.sequenceIndex;
                            }
                        }
                    }
                    else if (this.gameOver)
                    {
                        if (this.keyCode == -7)
                        {
                            this.startStage(gameLevel);
                            this.keyHandled = true;
                        }
                    }
                    else if (this.timeUp && this.keyCode == -7)
                    {
                        this.startStage(gameLevel);
                        this.keyHandled = true;
                    }
                    if (this.keyCode == -6)
                    {
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.setState(3);
                        this.needLayout = true;
                        this.slideIn = false;
                        this.keyHandled = true;
                    }
                    break;
                // Cursor play on the 3 x 4 grid. Keys 2, 4, 6 and 8 and the negative codes paired
                // with them move selectedDot, and 5 or -5 flips it.
                case 40:
                    switch (this.keyCode)
                    {
                    case -7:
                        if (this.gameOver || this.timeUp)
                            this.startStage(gameLevel);
                        this.keyHandled = true;
                        break;
                    case -6:
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.setState(3);
                        this.needLayout = true;
                        this.slideIn = false;
                        this.keyHandled = true;
                        break;
                    case -5:
                    case 53:
                        // No flip happens while a pair waits to be judged or on a removed dot
                        // (state -1). Picking the first dot again only reveals it again.
                        if (this.inputEnabled && !this.secondPicked && this.dots[this.selectedDot].state != -1)
                        {
                            if (this.firstPicked)
                            {
                                if (this.flippedPair[0] != this.selectedDot)
                                {
                                    this.secondPicked = true;
                                    this.flippedPair[1] = this.selectedDot;
                                }
                            }
                            else
                            {
                                this.flippedPair[0] = this.selectedDot;
                                this.firstPicked = true;
                            }
                            // Shows the dot's real colour from targetSequence in place of the
                            // hidden colour 6.
                            this.dots[this.selectedDot].color = (byte) this.targetSequence[this.selectedDot];
                            this.dots[this.selectedDot].state = 1;
                            this.keyHandled = true;
                            // The pair is judged once frameCount passes 6, so this reset gives the
                            // player 7 updates to see both colours.
                            this.frameCount = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        if (this.inputEnabled)
                        {
                            // Moving right from dot 11 wraps to 0.
                            this.selectedDot += 1;
                            if (this.selectedDot > this.dots.length - 1)
                                this.selectedDot = 0;
                            this.keyHandled = true;
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.inputEnabled)
                        {
                            this.selectedDot -= 1;
                            if (this.selectedDot < 0)
                                this.selectedDot = (byte) (this.dots.length - 1);
                            this.keyHandled = true;
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.inputEnabled)
                        {
                            // Moving down past the last row goes to the top of the same column: 10
                            // + 3 = 13 becomes 13 % 3 = 1.
                            this.selectedDot += 3;
                            if (this.selectedDot > this.dots.length - 1)
                                this.selectedDot %= 3;
                            this.keyHandled = true;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.inputEnabled)
                        {
                            // Moving up from the top row goes to the bottom of the same column: 1
                            // - 3 = -2 becomes 12 - 2 = 10.
                            this.selectedDot -= 3;
                            if (this.selectedDot < 0)
                                this.selectedDot = (byte) (this.dots.length + this.selectedDot);
                            this.keyHandled = true;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                // Only keys 4 to 9 are accepted. Subtracting 49 and then 2 maps them to palette
                // dots 1 to 6, which are drawn where those keys sit on a keypad: key 4 gives dot 1
                // at column (1 + 2) % 3 = 0, row (1 + 2) / 3 = 1.
                case 50:
                    if (!this.gameOver && !this.timeUp)
                    {
                        if (this.inputEnabled && this.keyCode - 49 >= 3 && this.keyCode - 49 <= 9)
                        {
                            this.selectedDot = (byte) (this.keyCode - 49);
                            this.selectedDot -= 2;
                            this.keyHandled = true;
                            // Lit (1) and removed (-1) palette dots are ignored, so each colour
                            // can be entered once per attempt.
                            if (this.dots[this.selectedDot].state != -1 && this.dots[this.selectedDot].state != 1)
                            {
                                this.tapPending = true;
                                ++this.sequenceIndex;
                            }
                        }
                    }
                    else if (this.gameOver)
                    {
                        if (this.keyCode == -7)
                        {
                            this.startStage(gameLevel);
                            this.keyHandled = true;
                        }
                    }
                    else if (this.timeUp && this.keyCode == -7)
                    {
                        this.startStage(gameLevel);
                        this.keyHandled = true;
                    }
                    if (this.keyCode == -6)
                    {
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.needLayout = true;
                        this.slideIn = false;
                        this.setState(3);
                        this.keyHandled = true;
                    }
                    break;
                case 60:
                    if (!this.gameOver && !this.timeUp)
                    {
                        // Only keys 1 to 3, the top row, can answer. Removed dots (-1) are
                        // ignored.
                        if (this.keyCode - 49 >= 0 && this.keyCode - 49 <= 2)
                        {
                            this.selectedDot = (byte) (this.keyCode - 49);
                            this.keyHandled = true;
                            if (this.dots[this.selectedDot].state != -1)
                                this.tapPending = true;
                        }
                    }
                    else if (this.gameOver)
                    {
                        if (this.keyCode == -7)
                        {
                            this.startStage(gameLevel);
                            this.keyHandled = true;
                        }
                    }
                    else if (this.timeUp && this.keyCode == -7)
                    {
                        this.startStage(gameLevel);
                        this.keyHandled = true;
                    }
                    if (this.keyCode == -6)
                    {
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.setState(3);
                        this.needLayout = true;
                        this.slideIn = false;
                        this.keyHandled = true;
                    }
                    break;
                // Digit keys 1 to 9 pick dots 0 to 8. With 12 dots, the *, 0 and # keys pick 9, 10
                // and 11, the bottom row of a keypad.
                case 70:
                    if (!this.gameOver && !this.timeUp)
                    {
                        if (this.keyCode - 49 >= 0 && this.keyCode - 49 <= 9)
                        {
                            this.selectedDot = (byte) (this.keyCode - 49);
                            this.keyHandled = true;
                            if (this.dots[this.selectedDot].state != -1)
                                this.tapPending = true;
                        }
                        else if (this.dots.length > 9)
                        {
                            if (this.keyCode == 42)
                            {
                                this.selectedDot = 9;
                                this.keyHandled = true;
                                if (this.dots[this.selectedDot].state != -1)
                                    this.tapPending = true;
                            }
                            else if (this.keyCode == 48)
                            {
                                this.selectedDot = 10;
                                this.keyHandled = true;
                                if (this.dots[this.selectedDot].state != -1)
                                    this.tapPending = true;
                            }
                            else if (this.keyCode == 35)
                            {
                                this.selectedDot = 11;
                                this.keyHandled = true;
                                if (this.dots[this.selectedDot].state != -1)
                                    this.tapPending = true;
                            }
                        }
                    }
                    else if (this.gameOver)
                    {
                        if (this.keyCode == -7)
                        {
                            this.startStage(gameLevel);
                            this.keyHandled = true;
                        }
                    }
                    else if (this.timeUp && this.keyCode == -7)
                    {
                        // Free play restarts as free play, and every other stage restarts
                        // gameLevel.
                        if (this.tutorialMode)
                            this.startStage(-1);
                        else
                            this.startStage(gameLevel);
                        this.keyHandled = true;
                    }
                    if (this.keyCode == -6)
                    {
                        this.cursorIndex = 0;
                        this.returnState = this.getState();
                        this.needLayout = true;
                        this.slideIn = false;
                        this.setState(3);
                        this.keyHandled = true;
                    }
                    break;
                default:
                    break;
                }
        }

        // Rule step for the current state. Because the clock checks showingReady, time only starts
        // to run after the ready banner ends.
        switch (this.getState())
        {
        case 2:
            // Lets other code see whether the cursor is on the highest unlocked stage.
            if (this.cursorIndex == this.passLevel)
                this.canAdvance = true;
            else
                this.canAdvance = false;
            break;
        case 10:
            if (this.tapPending)
            {
                // Right only when the pressed index equals sequencePos, which runs from 0 to 8, so
                // keys 1 to 9 must be pressed in order. A wrong key only shows the wrong pose.
                if (this.sequencePos == this.selectedDot)
                {
                    this.rightFlash = true;
                    --this.remainingTargets;
                    ++this.sequencePos;
                    this.dotGrid[this.selectedDot][1] = 2;
                }
                else
                {
                    this.wrongFlash = true;
                }
                this.tapPending = false;
            }
            // A clear is checked before time runs out, so clearing on the last tick counts as a
            // clear.
            if (this.remainingTargets <= 0)
                this.gameOver = true;
            else if (!this.countUp && this.timeLeft <= 0)
                this.timeUp = true;
            if (!this.showingReady && !this.gameOver && !this.timeUp)
            {
                ++this.timerTick;
                int previousTime = this.timeLeft;
                int step;
                if (this.countUp)
                    step = 1;
                else
                    step = -1;
                // tickTimer gets the frames since the last change and a step of +1 or -1.
                // Resetting timerTick whenever the value changes means each step is measured from
                // the one before.
                this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                if (previousTime != this.timeLeft)
                    this.timerTick = 0;
            }
            break;
        case 20:
            if (!this.gameOver && !this.timeUp)
            {
                if (this.tapPending)
                {
                    // A press is judged only while part of the order remains. A wrong cell leaves
                    // the marked target where it is.
                    if (this.sequencePos < this.targetSequence.length)
                    {
                        if (this.targetSequence[this.sequencePos] == this.selectedDot)
                        {
                            ++this.sequencePos;
                            this.dotGrid[this.selectedDot][1] = 2;
                            this.rightFlash = true;
                            --this.remainingTargets;
                        }
                        else
                            this.wrongFlash = true;
                    }
                    this.tapPending = false;
                }
                // After targetCount frames without a hit, the marked target moves. frameCount
                // restarts, so the next move is another targetCount frames away.
                if (this.frameCount > this.targetCount && this.sequencePos < this.targetSequence.length)
                {
                    // Swap the current target with a random later one
                    int swapIndex = GameUtil.randomInt(this.random, this.sequencePos, this.targetSequence.length);
                    int current = this.targetSequence[this.sequencePos];
                    this.targetSequence[this.sequencePos] = this.targetSequence[swapIndex];
                    this.targetSequence[swapIndex] = current;
                    this.frameCount = 0;
                }
                // A finished order, or frameCount passing 300, deals a new grid order and clears
                // the hit marks on all nine cells.
                if (this.frameCount > 300 || this.sequencePos >= this.targetSequence.length)
                {
                    for (int i = 0; i < this.dotGrid.length; ++i)
                        this.dotGrid[i][1] = 0;
                    this.targetSequence = GameUtil.randomGrid(3, 3);
                    this.sequencePos = 0;
                    this.frameCount = 0;
                }
                if (!this.showingReady && !this.gameOver && !this.timeUp)
                {
                    ++this.timerTick;
                    int previousTime = this.timeLeft;
                    int step;
                    if (this.countUp)
                        step = 1;
                    else
                        step = -1;
                    this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                    if (previousTime != this.timeLeft)
                        this.timerTick = 0;
                }
            }
            // A clear also skips the time check, so gameOver and timeUp are never both set here.
            if (this.remainingTargets <= 0)
            {
                this.gameOver = true;
                break;
            }
            if (!this.countUp && this.timeLeft <= 0)
                this.timeUp = true;
            break;
        case 30:
            if (this.tapPending)
            {
                boolean correct = false;
                // targetSequence[sequenceIndex] is the cell expected for this answer.
                if (this.sequenceIndex < this.targetSequence.length)
                {
                    boolean allLit = true;
                    if (this.targetSequence[this.sequenceIndex] == this.selectedDot)
                    {
                        this.dots[this.selectedDot].state = 1;
                        this.rightFlash = true;
                        correct = true;
                    }
                    // The round is complete once the first targetCount cells of targetSequence are
                    // all lit. For example, with targetCount 3 only targetSequence[0] to [2]
                    // count, whatever follows them.
                    for (int i = 0; i < this.targetCount; ++i)
                        if (this.dots[this.targetSequence[i]].state != 1)
                        {
                            allLit = false;
                            break;
                        }
                    // A wrong press unlights the sequence and plays it again from the first flash:
                    // sequenceStep 0 restarts the flashes and sequenceIndex -1 clears the answers.
                    if (!correct)
                    {
                        this.wrongFlash = true;
                        this.sequenceIndex = -1;
                        this.sequenceStep = 0;
                        this.frameCount = 0;
                        this.inputEnabled = false;
                        for (int i = 0; i < this.targetCount; ++i)
                            this.dots[this.targetSequence[i]].state = 0;
                    }
                    // The completed cells go to state -1 and input closes until the delay below
                    // deals the next round.
                    if (allLit)
                    {
                        for (int i = 0; i < this.targetCount; ++i)
                            this.dots[this.targetSequence[i]].state = -1;
                        this.frameCount = 0;
                        this.replayPending = true;
                        this.inputEnabled = false;
                    }
                }
                this.tapPending = false;
            }
            // 20 frames after a completed round, one round is counted and a new order is dealt
            // with every dot unlit.
            if (this.frameCount > 20 && this.replayPending)
            {
                this.replayPending = false;
                --this.remainingTargets;
                this.sequenceIndex = -1;
                this.sequenceStep = 0;
                this.frameCount = 0;
                this.targetSequence = GameUtil.randomGrid(3, 3);
                for (int i = 0; i < this.dots.length; ++i)
                    this.dots[i].state = 0;
            }
            if (this.remainingTargets <= 0)
                this.gameOver = true;
            else if (!this.countUp && this.timeLeft <= 0)
                this.timeUp = true;
            // Moves the flash on one target every flashDelay frames. After targetCount flashes,
            // sequenceStep becomes -1 and input opens. With targetCount 3, steps 0, 1 and 2 flash
            // in turn and the next step becomes -1.
            if (!this.showingReady && this.frameCount > this.flashDelay && this.sequenceStep != -1 && !this.replayPending)
            {
                ++this.sequenceStep;
                this.inputEnabled = false;
                if (this.sequenceStep >= this.targetCount)
                {
                    this.sequenceStep = -1;
                    this.inputEnabled = true;
                }
                this.frameCount = 0;
            }
            if (!this.showingReady && !this.gameOver && !this.timeUp)
            {
                ++this.timerTick;
                int previousTime = this.timeLeft;
                int step;
                if (this.countUp)
                    step = 1;
                else
                    step = -1;
                this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                if (previousTime != this.timeLeft)
                    this.timerTick = 0;
            }
            break;
        case 40:
            // Judged 7 updates after the second flip. A matching colour removes both dots (state
            // -1) and counts a pair; otherwise both turn face down again with colour 6.
            if (this.secondPicked && this.frameCount > 6)
            {
                if (this.targetSequence[this.flippedPair[0]] == this.targetSequence[this.flippedPair[1]])
                {
                    for (int i = 0; i < this.flippedPair.length; ++i)
                        this.dots[this.flippedPair[i]].state = -1;
                    this.secondPicked = false;
                    this.firstPicked = false;
                    this.rightFlash = true;
                    --this.remainingTargets;
                }
                else
                {
                    for (int i = 0; i < this.flippedPair.length; ++i)
                    {
                        this.dots[this.flippedPair[i]].state = 0;
                        this.dots[this.flippedPair[i]].color = 6;
                    }
                    this.secondPicked = false;
                    this.firstPicked = false;
                    this.wrongFlash = true;
                }
            }
            if (!this.showingReady)
            {
                if (this.remainingTargets <= 0)
                    this.gameOver = true;
                else if (!this.countUp && this.timeLeft <= 0)
                    this.timeUp = true;
                // The first update after the ready banner hides every colour and opens input. The
                // colours were visible while the banner was up so they could be memorised.
                if (!this.inputEnabled)
                {
                    for (int i = 0; i < this.dots.length; ++i)
                        this.dots[i].color = 6;
                    this.inputEnabled = true;
                    this.busy = false;
                }
            }
            if (!this.showingReady && !this.gameOver && !this.timeUp)
            {
                ++this.timerTick;
                int previousTime = this.timeLeft;
                int step;
                if (this.countUp)
                    step = 1;
                else
                    step = -1;
                this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                if (previousTime != this.timeLeft)
                    this.timerTick = 0;
            }
            break;
        case 50:
            if (!this.showingReady)
            {
                // In this state sequencePos counts frames rather than a position.
                ++this.sequencePos;
                // Each colour stays for colorShowTime / frameDelay frames before it slides out.
                // For example, 1200 / 100 = 12 frames.
                if (this.replayActive && this.sequencePos > this.colorShowTime / GameUtil.frameDelay && !this.slidingOut && !this.slidingIn)
                {
                    this.slidingOut = true;
                    this.sequencePos = 0;
                }
                if (this.finalRound && this.sequencePos > 60)
                    this.inputEnabled = true;
                // Sliding in: the offset climbs from -(canvasWidth / 2) with a speed that grows by
                // 4 each frame until it passes 0. After the last colour arrives, the show stops
                // and finalRound starts the input delay.
                if (this.slidingIn)
                {
                    this.slideOffset += this.animSpeed;
                    this.animSpeed += 4;
                    if (this.slideOffset > 0)
                    {
                        this.slideOffset = 0;
                        this.slidingIn = false;
                        this.sequencePos = 0;
                        this.animSpeed = 0;
                        if (this.sequenceStep >= this.targetSequence.length - 1)
                        {
                            this.sequenceStep = (byte) (this.targetSequence.length - 1);
                            this.replayActive = false;
                            this.finalRound = true;
                            this.sequencePos = 0;
                        }
                    }
                }
                else if (this.slidingOut)
                {
                    // Sliding out: once the dot is past half the canvas width, it jumps to the
                    // left side carrying the next colour in targetSequence.
                    this.slideOffset += this.animSpeed;
                    this.animSpeed += 4;
                    if (this.slideOffset > canvasWidth / 2)
                    {
                        this.slidingIn = true;
                        this.slidingOut = false;
                        this.sequenceStep += 1;
                        this.animSpeed = 0;
                        this.slideOffset = -(canvasWidth / 2);
                        this.dots[0].color = (byte) this.targetSequence[this.sequenceStep];
                    }
                }
                // The pressed palette dot must hold the colour at sequenceIndex. A wrong one
                // clears the palette states and plays the show again from colour 0, because the
                // next slide-out turns sequenceStep -1 into 0.
                if (this.tapPending)
                {
                    if (this.dots[this.selectedDot].color != this.targetSequence[this.sequenceIndex])
                    {
                        this.wrongFlash = true;
                        this.sequenceIndex = -1;
                        this.sequenceStep = -1;
                        this.slidingOut = true;
                        this.replayActive = true;
                        this.finalRound = false;
                        this.inputEnabled = false;
                        for (int i = 1; i < this.dots.length; ++i)
                            this.dots[i].state = 0;
                    }
                    else
                    {
                        this.dots[this.selectedDot].state = 1;
                        this.rightFlash = true;
                    }
                    this.tapPending = false;
                }
                // Once every colour has been entered, the lit dots become -1 and input closes. The
                // delay below then deals the next round.
                if (this.sequenceIndex == this.targetSequence.length - 1)
                {
                    this.frameCount = 0;
                    this.sequenceIndex = -1;
                    this.replayPending = true;
                    this.inputEnabled = false;
                    for (int i = 0; i < this.dots.length; ++i)
                        if (this.dots[i].state == 1)
                            this.dots[i].state = -1;
                }
                if (this.replayPending && this.frameCount > 30)
                {
                    // Palette dots get back colours 0 to 5 in order, and a fresh permutation
                    // starts the next show.
                    for (int i = 1; i < this.dots.length; ++i)
                    {
                        this.dots[i].state = 0;
                        this.dots[i].color = (byte) (i - 1);
                    }
                    int[] order = GameUtil.randomPermutation(6);
                    for (int i = 0; i < this.targetSequence.length; ++i)
                        this.targetSequence[i] = order[i];
                    this.finalRound = false;
                    this.replayPending = false;
                    this.replayActive = true;
                    this.sequenceStep = -1;
                    this.slidingOut = true;
                    --this.remainingTargets;
                }
            }
            if (this.remainingTargets <= 0)
            {
                this.gameOver = true;
                this.replayActive = false;
            }
            else if (!this.countUp && this.timeLeft <= 0)
                this.timeUp = true;
            if (!this.showingReady && !this.gameOver && !this.timeUp)
            {
                ++this.timerTick;
                int previousTime = this.timeLeft;
                int step;
                if (this.countUp)
                    step = 1;
                else
                    step = -1;
                this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                if (previousTime != this.timeLeft)
                    this.timerTick = 0;
            }
            break;
        case 60:
            if (this.tapPending)
            {
                // Only the top dot whose colour is missing below is right, and it goes to state 2.
                // Any other top dot shows the wrong pose.
                if (this.selectedDot == this.oddIndex)
                {
                    --this.remainingTargets;
                    this.rightFlash = true;
                    this.dots[this.selectedDot].state = 2;
                }
                else
                {
                    this.wrongFlash = true;
                }
                this.tapPending = false;
            }
            // Once the chosen dot reaches state -1, it is put back to 0 and a new deal is made by
            // the same rule as in startStage, with the clock for redeals restarted.
            if (this.dots[this.selectedDot].state == -1)
            {
                this.dots[this.selectedDot].state = 0;
                boolean redeal = true;
                this.frameCount = 0;
                while (redeal)
                {
                    int found = 0;
                    for (int i = 0; i < this.targetSequence.length; ++i)
                        this.targetSequence[i] = GameUtil.randomInt(this.random, 0, 6);
                    for (int top = 0; top < 3; ++top)
                        for (int lower = 3; lower < 9; ++lower)
                        {
                            if (this.targetSequence[top] == this.targetSequence[lower])
                            {
                                ++found;
                                break;
                            }
                            if (lower == 8)
                                this.oddIndex = top;
                        }
                    if (found == 2)
                        redeal = false;
                }
                for (int i = 0; i < this.dots.length; ++i)
                {
                    this.dots[i].color = (byte) this.targetSequence[i];
                }
            }
            // A deal left unanswered for targetCount frames is replaced by a new one.
            if (this.frameCount > this.targetCount)
            {
                this.frameCount = 0;
                boolean redeal = true;
                while (redeal)
                {
                    int found = 0;
                    for (int i = 0; i < this.targetSequence.length; ++i)
                        this.targetSequence[i] = GameUtil.randomInt(this.random, 0, 6);
                    for (int top = 0; top < 3; ++top)
                        for (int lower = 3; lower < 9; ++lower)
                        {
                            if (this.targetSequence[top] == this.targetSequence[lower])
                            {
                                ++found;
                                break;
                            }
                            if (lower == 8)
                                this.oddIndex = top;
                        }
                    if (found == 2)
                        redeal = false;
                }
                for (int i = 0; i < this.dots.length; ++i)
                {
                    this.dots[i].color = (byte) this.targetSequence[i];
                }
            }
            if (this.remainingTargets <= 0)
                this.gameOver = true;
            else if (!this.countUp && this.timeLeft <= 0)
                this.timeUp = true;
            if (!this.showingReady && !this.gameOver && !this.timeUp)
            {
                ++this.timerTick;
                int previousTime = this.timeLeft;
                int step;
                if (this.countUp)
                    step = 1;
                else
                    step = -1;
                this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                if (previousTime != this.timeLeft)
                    this.timerTick = 0;
            }
            break;
        case 70:
            if (this.tapPending)
            {
                this.dots[this.selectedDot].state = 2;
                this.tapPending = false;
                this.rightFlash = true;
            }
            // Counts removed dots. When all of them are removed, the set refills and
            // remainingTargets moves by targetCount, -1 in burst stages or +1 in free play.
            int burstCount = 0;
            for (int i = 0; i < this.dots.length; ++i)
                if (this.dots[i].state == -1)
                    burstCount++;
            if (burstCount >= this.dots.length)
            {
                for (int i = 0; i < this.dots.length; ++i)
                    this.dots[i].state = 0;
                this.remainingTargets += this.targetCount;
            }
            if (!this.showingReady && !this.gameOver && !this.timeUp)
            {
                ++this.timerTick;
                int previousTime = this.timeLeft;
                int step;
                if (this.countUp)
                    step = 1;
                else
                    step = -1;
                this.timeLeft = GameUtil.tickTimer(this.timeLeft, GameUtil.frameDelay, this.timerTick, step);
                if (previousTime != this.timeLeft)
                    this.timerTick = 0;
            }
            // Only burst stages (targetCount -1) can end, either cleared or out of time.
            if (this.targetCount == -1)
            {
                if (this.remainingTargets <= 0)
                {
                    this.gameOver = true;
                    break;
                }
                if (!this.countUp && this.timeLeft <= 0)
                    this.timeUp = true;
            }
            break;
        default:
            break;
        }

        // A layout request starts the panel animation. If slideIn is clear, the panel is set shut
        // at slideTarget and then opens. If it is already open, slideIn is cleared and slideOut
        // set, so the panel closes and then opens again.
        if (this.needLayout)
        {
            this.mastImage = GameUtil.loadImage(this.mastImage, "/GameRes/ErectMast.png");
            // For example, panelWidth 200 and a mast 40 wide give 200 / 2 - 40 / 4 = 90, which
            // leaves a 20-pixel slit when shut.
            this.slideTarget = this.panelWidth / 2 - this.mastImage.getWidth() / 4;
            boolean completed = true;
            if (!this.slideIn)
            {
                this.slideIn = true;
                this.slideX = this.slideTarget;
                completed = false;
            }
            if (this.slideIn && !this.slideOut && completed)
            {
                this.slideIn = false;
                this.slideOut = true;
            }
            this.slideSpeed = 0;
            this.needLayout = false;
        }
        // Opening: slideX shrinks by a speed that grows by 2 each frame (90, 88, 84, 78 and so on)
        // until it reaches 0. Reaching 0 during a reopen also clears slideOut.
        if (this.slideIn)
        {
            this.slideX -= this.slideSpeed;
            this.slideSpeed += 2;
            if (this.slideX <= 0)
            {
                this.slideX = 0;
                this.slideSpeed = 0;
                if (this.slideOut && this.slideIn)
                    this.slideOut = false;
            }
        }
        else if (this.slideOut)
        {
            // Closing: slideX grows to slideTarget, then both flags are set so that the following
            // frames open the panel again.
            this.slideX += this.slideSpeed;
            this.slideSpeed += 2;
            if (this.slideX >= this.slideTarget)
            {
                this.slideX = this.slideTarget;
                this.slideSpeed = 0;
                this.slideOut = true;
                this.slideIn = true;
            }
        }
        // Picks the pose: right wins over wrong when both flags are set.
        if (this.rightFlash)
            this.animFrame = 1;
        else if (this.wrongFlash)
            this.animFrame = 2;
        if (this.rightFlash || this.wrongFlash)
        {
            // Counts 20 down to -1, then clears both flags and returns to the neutral pose.
            --this.feedbackTimer;
            if (this.feedbackTimer < 0)
            {
                this.rightFlash = false;
                this.wrongFlash = false;
                this.feedbackTimer = 20;
                this.animFrame = 0;
            }
        }
        // Saves on the first update after a clear. gameLevel moves on to the next stage and
        // passLevel follows it if lower. The store gets records 1 and 2 rewritten or, when it is
        // empty, added in that order.
        if (this.gameOver && !this.recordSaved)
        {
            ++gameLevel;
            if (this.passLevel < gameLevel)
                this.passLevel = gameLevel;
            SaveStore saveStore;
            if ((saveStore = new SaveStore("myRMS1")).hasRecords())
            {
                saveStore.writeInt(gameLevel, 1);
                saveStore.writeInt(this.passLevel, 2);
            }
            else
            {
                saveStore.addInt(gameLevel);
                saveStore.addInt(this.passLevel);
            }
            saveStore.close();
            this.recordSaved = true;
        }
        // Frees images the current state no longer draws. Once the fields are null, later updates
        // skip the work.
        switch (this.getState())
        {
        case 1:
            if (this.loading1 != null)
            {
                this.loading1 = null;
                this.loading2 = null;
                System.gc();
            }
            break;
        case 10:
        case 20:
        case 30:
        case 40:
        case 50:
        case 60:
        case 70:
            if (this.arrowImage != null)
            {
                this.arrowImage = null;
                this.roleImage = null;
                this.stageStrImage = null;
                System.gc();
            }
            // The mast and first text image are kept only while the intro panel needs them.
            if (!this.introScreen)
            {
                this.mastImage = null;
                this.textImage1 = null;
                System.gc();
            }
            if (this.introScreen)
            {
                this.endStrImage = null;
            }
            break;
        default:
            break;
        }
        // Loads the images the current state draws, passing loadImage the current value of each
        // field.
        switch (this.getState())
        {
        case 1:
            break;
        case 2:
            this.textImage1 = GameUtil.loadImage(this.textImage1, "/GameRes/ImageStr1.png");
            this.browImage = GameUtil.loadImage(this.browImage, "/GameRes/Brow.png");
            this.lockImage = GameUtil.loadImage(this.lockImage, "/GameRes/Lock.png");
            this.headImage = GameUtil.loadImage(this.headImage, "/GameRes/Head.png");
            this.stageStrImage = GameUtil.loadImage(this.stageStrImage, "/GameRes/StageStr.png");
            this.numberImage = GameUtil.loadImage(this.numberImage, "/GameRes/Number.png");
            break;
        case 3:
            this.mastImage = GameUtil.loadImage(this.mastImage, "/GameRes/ErectMast.png");
            this.imageStr2 = GameUtil.loadImage(this.imageStr2, "/GameRes/ImageStr2.png");
            this.arrowImage = GameUtil.loadImage(this.arrowImage, "/GameRes/Arrowhead.png");
            break;
        case 10:
        case 20:
        case 30:
        case 40:
        case 50:
        case 60:
        case 70:
            this.ballsImage = GameUtil.loadImage(this.ballsImage, "/GameRes/Balles.png");
            this.numberImage = GameUtil.loadImage(this.numberImage, "/GameRes/Number.png");
            this.upCoteImage = GameUtil.loadImage(this.upCoteImage, "/GameRes/upCote.png");
            this.roleFrameImage = GameUtil.loadImage(this.roleFrameImage, "/GameRes/RoleFrame.png");
            this.readyImage = GameUtil.loadImage(this.readyImage, "/GameRes/Ready.png");
            this.npcImage = GameUtil.loadImage(this.npcImage, "/GameRes/NPC.png");
            this.decorateImage = GameUtil.loadImage(this.decorateImage, "/GameRes/DecorateIm.png");
            this.chooseBallImage = GameUtil.loadImage(this.chooseBallImage, "/GameRes/ChooseBallIm.png");
            this.bigNumberImage = GameUtil.loadImage(this.bigNumberImage, "/GameRes/BigNumber.png");
            this.ballSettingImage = GameUtil.loadImage(this.ballSettingImage, "/GameRes/BallSetting.png");
            // The intro panel over a play state still needs the mast and the text image.
            if (this.introScreen)
            {
                this.mastImage = GameUtil.loadImage(this.mastImage, "/GameRes/ErectMast.png");
                this.textImage1 = GameUtil.loadImage(this.textImage1, "/GameRes/ImageStr1.png");
            }
            if (this.gameOver || this.timeUp)
                this.endStrImage = GameUtil.loadImage(this.endStrImage, "/GameRes/endStr.png");
            // Yields to other threads 20 times on every play update.
            for (int i = 0; i < 20; i++)
                Thread.yield();
            break;
        case 101:
            break;
        default:
            break;
        }
    }

    /**
     * Loads the images the menus and intro panel share, and creates the panel back buffer once. A
     * null mastImage marks the first group as not yet loaded. The loading screen calls this once
     * it has run for 50 frames.
     */
    private void loadCoreImages()
    {
        if (this.mastImage == null)
        {
            this.mastImage = GameUtil.loadImage(this.mastImage, "/GameRes/ErectMast.png");
            this.arrowImage = GameUtil.loadImage(this.arrowImage, "/GameRes/Arrowhead.png");
            this.textImage1 = GameUtil.loadImage(this.textImage1, "/GameRes/ImageStr1.png");
            this.roleImage = GameUtil.loadImage(this.roleImage, "/GameRes/RoleIm.png");
            this.ballsImage = GameUtil.loadImage(this.ballsImage, "/GameRes/Balles.png");
            this.leftSoftImage = GameUtil.loadImage(this.leftSoftImage, "/MenuRes/LeftSoftIm.png");
            this.rightSoftImage = GameUtil.loadImage(this.rightSoftImage, "/MenuRes/RightSoftIm.png");
            this.downCoteImage = GameUtil.loadImage(this.downCoteImage, "/downCote.png");
        }
        // The buffer is created only once, at the size of the panel for this screen.
        if (this.backBuffer == null)
        {
            this.backBuffer = Image.createImage(this.panelWidth, this.panelHeight);
            this.backGraphics = this.backBuffer.getGraphics();
        }
    }

    /**
     * Draws the current state from the fields handleKeyPress keeps, with the intro panel taking
     * over while introScreen is set. It also advances the ready banner and end banner counters, so
     * their timing follows calls to this method rather than updates.
     */
    public final void renderFrame()
    {
        if (this.introScreen)
        {
            this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
            int w = this.downCoteImage.getWidth();
            int h = this.downCoteImage.getHeight();
            int x = canvasWidth / 2 - w / 2;
            int y = canvasHeight - h;
            graphics.setClip(x, y, w, h);
            graphics.drawImage(this.downCoteImage, x, y, 0);
            int boardX = canvasWidth / 2 - this.panelWidth / 2;
            int boardY = canvasHeight / 2 - this.panelHeight / 2;
            // Wraps the text once per stage to the panel width minus both margins, splitting at
            // spaces, full stops and commas. Free play, the won game and normal stages each use a
            // different entry.
            if (this.stageLines == null)
            {
                if (this.tutorialMode)
                    this.stageLines = GameUtil.wrapText(this.stageDescriptions[this.maxStage + 1], this.font, this.panelWidth - (this.textMargin << 1), " .,");
                else if (GameUtil.allCleared)
                    this.stageLines = GameUtil.wrapText(this.stageDescriptions[this.maxStage + 2], this.font, this.panelWidth - (this.textMargin << 1), " .,");
                else
                    this.stageLines = GameUtil.wrapText(this.stageDescriptions[gameLevel], this.font, this.panelWidth - (this.textMargin << 1), " .,");
            }
            // Redrawn only while opening or open, so during a close the panel keeps its last
            // content.
            if (!this.slideOut && this.slideIn)
            {
                this.backGraphics.setColor(0xFFFEFFC5);
                this.backGraphics.setClip(0, 0, this.panelWidth, this.panelHeight);
                this.backGraphics.fillRect(0, 0, this.panelWidth, this.panelHeight);
                int lineX = 0 + this.textMargin;
                int lineY = 0 + this.textTopPad;
                this.backGraphics.setColor(0xFF000000);
                int lastLine = this.panelHeight / (this.font.getHeight() + 5) + this.cursorIndex > this.stageLines.length ? this.stageLines.length : this.panelHeight / (this.font.getHeight() + 5) + this.cursorIndex;
                for (int line = this.cursorIndex; line < lastLine; line++)
                {
                    this.backGraphics.drawString(this.stageLines[line], lineX, lineY, 0);
                    lineY += this.font.getHeight() + 5;
                }
            }
            // The clip shows the middle panelWidth - 2 * slideX columns of the panel, so the panel
            // opens outward from the centre as slideX falls to 0.
            graphics.setClip(boardX + this.slideX, boardY, this.panelWidth - (this.slideX << 1), this.panelHeight);
            graphics.drawImage(this.backBuffer, boardX, boardY, 0);
            GameUtil.resetClip(graphics);
            int arrowX = canvasWidth / 2 - 7;
            int upArrowY = boardY - 8 - 2;
            // The up arrow appears once the text has scrolled. The down arrow uses the same bound
            // as the page-down key.
            if (this.cursorIndex > 0)
                GameUtil.drawArrow(graphics, arrowX, upArrowY, 14, 8, 0xFFEF6177, 2);
            int downArrowY = boardY + this.panelHeight + 2;
            if (this.cursorIndex < this.stageLines.length - this.panelHeight / (this.font.getHeight() + 5))
                GameUtil.drawArrow(graphics, arrowX, downArrowY, 14, 8, 0xFFEF6177, 3);
            // Each mast draws one half of mastImage, the left half on the left and the right half
            // on the right, at the panel edges moved inward by slideX, so the masts follow the
            // edges of the opening panel.
            int lx = boardX - this.mastImage.getWidth() / 4;
            int rx = boardX + this.panelWidth - this.mastImage.getWidth() / 4;
            int mastY2 = boardY + this.mastY;
            int mastWidth = this.mastImage.getWidth() / 2;
            int mastHeight = this.mastImage.getHeight();
            graphics.setClip(lx + this.slideX, mastY2, mastWidth, mastHeight);
            graphics.drawImage(this.mastImage, lx + this.slideX, mastY2, 0);
            graphics.setClip(rx - this.slideX, mastY2, mastWidth, mastHeight);
            graphics.drawImage(this.mastImage, rx - this.slideX - mastWidth, mastY2, 0);
            GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 0, -1);
        }
        else
            switch (this.getState())
            {
            // First menu: each row is a quarter-height frame of textImage1 chosen through
            // rowSchemes, with arrows on both sides of the selected row. The character image sits
            // near the bottom left.
            case 1:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int boardX = canvasWidth / 2 - this.panelWidth / 2;
                int boardY = canvasHeight / 2 - this.panelHeight / 2;
                if (!this.slideOut && this.slideIn)
                {
                    this.backGraphics.setColor(0xFFFEFFC5);
                    this.backGraphics.setClip(0, 0, this.panelWidth, this.panelHeight);
                    this.backGraphics.fillRect(0, 0, this.panelWidth, this.panelHeight);
                    int itemWidth = this.textImage1.getWidth() / 2;
                    int itemHeight = this.textImage1.getHeight() / 4;
                    int itemX = this.panelWidth / 2 - itemWidth / 2;
                    int itemY = 0 + this.textTop;
                    for (int item = 0; item < this.rowSchemes[this.menuSubState].length; item++)
                    {
                        boolean selected = false;
                        if (this.cursorIndex == item)
                            selected = true;
                        GameUtil.drawMenuItem(this.backGraphics, this.textImage1, itemX, itemY, 4, this.rowSchemes[this.menuSubState][item], selected);
                        if (this.cursorIndex == item)
                        {
                            int arrowW = this.arrowImage.getWidth() / 2;
                            int arrowH = this.arrowImage.getHeight();
                            int leftArrowX = itemX - arrowW - 5;
                            int leftArrowY = itemY + itemHeight / 2 - this.arrowImage.getHeight() / 2;
                            this.backGraphics.setClip(leftArrowX, leftArrowY, arrowW, arrowH);
                            this.backGraphics.drawImage(this.arrowImage, leftArrowX, leftArrowY, 0);
                            int rightArrowX = itemX + itemWidth + 5;
                            int rightArrowY = itemY + itemHeight / 2 - this.arrowImage.getHeight() / 2;
                            this.backGraphics.setClip(rightArrowX, rightArrowY, arrowW, arrowH);
                            // Drawing the image one half-width to the left makes the right half of
                            // arrowImage show through the clip, pointing the other way.
                            this.backGraphics.drawImage(this.arrowImage, rightArrowX - arrowW, rightArrowY, 0);
                        }
                        itemY += itemHeight + this.rowGap;
                    }
                }
                graphics.setClip(boardX + this.slideX, boardY, this.panelWidth - (this.slideX << 1), this.panelHeight);
                graphics.drawImage(this.backBuffer, boardX, boardY, 0);
                GameUtil.resetClip(graphics);
                int lx = boardX - this.mastImage.getWidth() / 4;
                int rx = boardX + this.panelWidth - this.mastImage.getWidth() / 4;
                int mastY2 = boardY + this.mastY;
                int mastWidth = this.mastImage.getWidth() / 2;
                int mastHeight = this.mastImage.getHeight();
                graphics.setClip(lx + this.slideX, mastY2, mastWidth, mastHeight);
                graphics.drawImage(this.mastImage, lx + this.slideX, mastY2, 0);
                graphics.setClip(rx - this.slideX, mastY2, mastWidth, mastHeight);
                graphics.drawImage(this.mastImage, rx - this.slideX - mastWidth, mastY2, 0);
                GameUtil.resetClip(graphics);
                graphics.drawImage(this.roleImage, 0, canvasHeight - this.roleImage.getHeight() - this.roleBottomGap, 0);
                GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 0, 0);
                break;
            }
            // Stage list: three rows from scrollOffset, each a label with its stage number, the
            // brow marker on the cursor row, and a lock on stages above passLevel.
            case 2:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int headW = this.headImage.getWidth();
                int headH = this.headImage.getHeight();
                int headX = canvasWidth / 2 - headW / 2;
                int headY = canvasHeight / 2 - headH / 2;
                GameUtil.resetClip(graphics);
                graphics.drawImage(this.headImage, headX, headY, 0);
                int labelW = this.stageStrImage.getWidth();
                int labelH = this.stageStrImage.getHeight();
                int digitW = this.numberImage.getWidth() / 10;
                int digitH = this.numberImage.getHeight();
                // Centres the label, one digit width of space and its number as a group.
                int labelX = canvasWidth / 2 - (labelW + digitW + 4) / 2;
                int labelY = headY + this.stageStrGap;
                int numberX = labelX + this.stageStrImage.getWidth() + digitW;
                int numberY = labelY + labelH / 2 - digitH / 2;
                int browW = this.browImage.getWidth() / 2;
                int browH = this.browImage.getHeight();
                int browX = canvasWidth / 2 - browW / 6;
                int browY = labelY - 5;
                // Rows past maxStage are skipped, so the last window shows stages 23 to 25.
                for (int stage = this.scrollOffset; stage < 3 + this.scrollOffset; stage++)
                    if (stage <= this.maxStage)
                    {
                        if (this.cursorIndex == stage)
                        {
                            graphics.setClip(browX, browY, browW, browH);
                            // Shifting the image left by its half-width shows the second half of
                            // browImage.
                            graphics.drawImage(this.browImage, browX - browW, browY, 0);
                        }
                        GameUtil.resetClip(graphics);
                        graphics.drawImage(this.stageStrImage, labelX, labelY, 0);
                        GameUtil.drawNumber(graphics, this.numberImage, stage, numberX, numberY);
                        if (stage > this.passLevel)
                        {
                            GameUtil.resetClip(graphics);
                            graphics.drawImage(this.lockImage, numberX + digitW, labelY, 0);
                        }
                        labelY += labelH + this.stageRowGap;
                        numberY += labelH + this.stageRowGap;
                        browY += labelH + this.stageRowGap;
                    }
                GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 0, 0);
                break;
            }
            // Pause menu rows from MenuScreen.menuRows[1], each one seventh of imageStr2, with
            // arrows on the cursor row.
            case 3:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int boardX = canvasWidth / 2 - this.panelWidth / 2;
                int boardY = canvasHeight / 2 - this.panelHeight / 2;
                if (!this.slideOut && this.slideIn)
                {
                    this.backGraphics.setColor(0xFFFEFFC5);
                    this.backGraphics.setClip(0, 0, this.panelWidth, this.panelHeight);
                    this.backGraphics.fillRect(0, 0, this.panelWidth, this.panelHeight);
                    int itemWidth = this.imageStr2.getWidth() / 2;
                    // imageStr2 holds seven rows of text frames stacked vertically.
                    int itemHeight = this.imageStr2.getHeight() / 7;
                    int lineX = this.panelWidth / 2 - itemWidth / 2;
                    int lineY = 0 + this.listTopGap;
                    for (int item = 0; item < MenuScreen.menuRows[1].length; item++)
                    {
                        boolean selected = false;
                        if (this.cursorIndex == item)
                            selected = true;
                        GameUtil.drawMenuItem(this.backGraphics, this.imageStr2, lineX, lineY, 7, MenuScreen.menuRows[1][item], selected);
                        if (this.cursorIndex == item)
                        {
                            int arrowW = this.arrowImage.getWidth() / 2;
                            int arrowH = this.arrowImage.getHeight();
                            int leftArrowX = lineX - arrowW - 5;
                            int leftArrowY = lineY + itemHeight / 2 - this.arrowImage.getHeight() / 2;
                            this.backGraphics.setClip(leftArrowX, leftArrowY, arrowW, arrowH);
                            this.backGraphics.drawImage(this.arrowImage, leftArrowX, leftArrowY, 0);
                            int rightArrowX = lineX + itemWidth + 5;
                            int rightArrowY = lineY + itemHeight / 2 - this.arrowImage.getHeight() / 2;
                            this.backGraphics.setClip(rightArrowX, rightArrowY, arrowW, arrowH);
                            this.backGraphics.drawImage(this.arrowImage, rightArrowX - arrowW, rightArrowY, 0);
                        }
                        lineY += itemHeight + this.pauseRowGap;
                    }
                }
                graphics.setClip(boardX + this.slideX, boardY, this.panelWidth - (this.slideX << 1), this.panelHeight);
                graphics.drawImage(this.backBuffer, boardX, boardY, 0);
                GameUtil.resetClip(graphics);
                int lx = boardX - this.mastImage.getWidth() / 4;
                int rx = boardX + this.panelWidth - this.mastImage.getWidth() / 4;
                int mastY2 = boardY + this.mastY;
                int mastWidth = this.mastImage.getWidth() / 2;
                int mastHeight = this.mastImage.getHeight();
                graphics.setClip(lx + this.slideX, mastY2, mastWidth, mastHeight);
                graphics.drawImage(this.mastImage, lx + this.slideX, mastY2, 0);
                graphics.setClip(rx - this.slideX, mastY2, mastWidth, mastHeight);
                graphics.drawImage(this.mastImage, rx - this.slideX - mastWidth, mastY2, 0);
                GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 0, 0);
                break;
            }
            case 4:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int boardX = canvasWidth / 2 - this.panelWidth / 2;
                int boardY = canvasHeight / 2 - this.panelHeight / 2;
                if (!this.slideOut && this.slideIn)
                {
                    this.backGraphics.setColor(0xFFFEFFC5);
                    this.backGraphics.setClip(0, 0, this.panelWidth, this.panelHeight);
                    this.backGraphics.fillRect(0, 0, this.panelWidth, this.panelHeight);
                    int itemWidth = this.imageStr2.getWidth() / 2;
                    int itemHeight = this.imageStr2.getHeight() / 7;
                    int lineX = this.panelWidth / 2 - itemWidth / 2;
                    int lineY = 0 + this.listTopGap;
                    for (int item = 0; item < MenuScreen.menuRows[2].length; item++)
                    {
                        boolean selected = false;
                        // The highlight falls on item cursorIndex + 1, one row after the arrows'
                        // row index, so the choices start on the second row.
                        if (this.cursorIndex + 1 == item)
                            selected = true;
                        GameUtil.drawMenuItem(this.backGraphics, this.imageStr2, lineX, lineY, 7, MenuScreen.menuRows[2][item], selected);
                        if (this.cursorIndex == item)
                        {
                            int arrowW = this.arrowImage.getWidth() / 2;
                            int arrowH = this.arrowImage.getHeight();
                            int leftArrowX = lineX - arrowW - 5;
                            // The arrows point at the option row below the title row
                            int arrowY = lineY + itemHeight / 2 - this.arrowImage.getHeight() / 2 + itemHeight + 12;
                            this.backGraphics.setClip(leftArrowX, arrowY, arrowW, arrowH);
                            this.backGraphics.drawImage(this.arrowImage, leftArrowX, arrowY, 0);
                            int rightArrowX = lineX + itemWidth + 5;
                            this.backGraphics.setClip(rightArrowX, arrowY, arrowW, arrowH);
                            this.backGraphics.drawImage(this.arrowImage, rightArrowX - arrowW, arrowY, 0);
                        }
                        lineY += itemHeight + this.soundRowGap;
                    }
                }
                graphics.setClip(boardX + this.slideX, boardY, this.panelWidth - (this.slideX << 1), this.panelHeight);
                graphics.drawImage(this.backBuffer, boardX, boardY, 0);
                GameUtil.resetClip(graphics);
                int lx = boardX - this.mastImage.getWidth() / 4;
                int rx = boardX + this.panelWidth - this.mastImage.getWidth() / 4;
                int mastY2 = boardY + this.mastY;
                int mastWidth = this.mastImage.getWidth() / 2;
                int mastHeight = this.mastImage.getHeight();
                graphics.setClip(lx + this.slideX, mastY2, mastWidth, mastHeight);
                graphics.drawImage(this.mastImage, lx + this.slideX, mastY2, 0);
                graphics.setClip(rx - this.slideX, mastY2, mastWidth, mastHeight);
                graphics.drawImage(this.mastImage, rx - this.slideX - mastWidth, mastY2, 0);
                GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 0, 0);
                break;
            }
            // Play screen: a top bar with the clock and remainingTargets, the pose frame, a
            // decoration that blinks every 10 frames, and the board drawn just right of the pose
            // at x = pose width.
            case 10:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                // frameOffsets picks which third of roleFrameImage shows through the clip.
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                // Alternates between the two halves of decorateImage every 10 frames.
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                if (this.gridSprite == null)
                    this.gridSprite = new DotSprite(this.ballsImage, 0, 0, 7, 3, 0);
                int gridX = boardX + this.ballLeftGap;
                int gridY = boardY + this.gridTopGap;
                // One sprite draws all nine cells. Its state is loaded from dotGrid before drawing
                // and stored back afterwards, so any change draw makes to it is kept for that
                // cell.
                for (int cell = 0; cell < this.dotGrid.length; ++cell)
                {
                    this.gridSprite.setState(this.dotGrid[cell][1]);
                    // Cells sit in three columns; for example cell 4 is at column 4 % 3 = 1, row 4
                    // / 3 = 1.
                    this.gridSprite.setPosition(gridX + (this.gridSprite.getWidth() + this.cellGapX) * (cell % 3), gridY + (this.gridSprite.getHeight() + this.cellGapY) * (cell / 3));
                    this.gridSprite.setColor(this.dotGrid[cell][0]);
                    this.gridSprite.draw(graphics);
                    int digitW = this.bigNumberImage.getWidth() / 10;
                    int digitH = this.bigNumberImage.getHeight();
                    if (this.sequencePos == cell)
                    {
                        int digitX = gridX + (this.gridSprite.getWidth() + this.cellGapX) * (cell % 3) + this.gridSprite.getWidth() / 2 - digitW / 2;
                        int digitY = gridY + (this.gridSprite.getHeight() + this.cellGapY) * (cell / 3) + this.gridSprite.getHeight() / 2 - digitH / 2;
                        graphics.setClip(digitX, digitY, digitW, digitH);
                        // Shows glyph cell + 1 of bigNumberImage, the key number, over the next
                        // cell to press.
                        graphics.drawImage(this.bigNumberImage, digitX - (cell + 1) * digitW, digitY, 0);
                    }
                    this.dotGrid[cell][1] = this.gridSprite.getState();
                }
                // Ready banner: the top half shows for 30 frames, the bottom half until frame 60,
                // and then play starts. Only state 10 also opens input here.
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.busy = false;
                        this.inputEnabled = true;
                    }
                }
                // The soft key labels change for a cleared stage, for time up and during play.
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            case 20:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                if (this.gridSprite == null)
                    this.gridSprite = new DotSprite(this.ballsImage, 0, 0, 7, 3, 1);
                int gridX = boardX + this.ballLeftGap;
                int gridY = boardY + this.gridTopGap;
                for (int cell = 0; cell < this.dotGrid.length; ++cell)
                {
                    this.gridSprite.setState(this.dotGrid[cell][1]);
                    this.gridSprite.setPosition(gridX + (this.gridSprite.getWidth() + this.cellGapX) * (cell % 3), gridY + (this.gridSprite.getHeight() + this.cellGapY) * (cell / 3));
                    this.gridSprite.setColor(this.dotGrid[cell][0]);
                    this.gridSprite.draw(graphics);
                    this.dotGrid[cell][1] = this.gridSprite.getState();
                }
                // After the banner, a marker is drawn on the next cell of the order instead.
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.busy = false;
                    }
                }
                else if (this.sequencePos < this.targetSequence.length)
                {
                    // Mark the cell of the dot to hit next
                    int cellX = gridX + (this.gridSprite.getWidth() + this.cellGapX) * (this.targetSequence[this.sequencePos] % 3);
                    int cellY = gridY + (this.gridSprite.getHeight() + this.cellGapY) * (this.targetSequence[this.sequencePos] / 3);
                    int npcW = this.npcImage.getWidth();
                    int npcH = this.npcImage.getHeight();
                    int npcX = cellX + (this.gridSprite.getWidth() / 2 - npcW / 2);
                    int npcY = cellY + (this.gridSprite.getHeight() / 2 - npcH / 2);
                    graphics.setClip(npcX, npcY, npcW, npcH);
                    graphics.drawImage(this.npcImage, npcX, npcY, 0);
                }
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            case 30:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                int gridX = boardX + this.ballLeftGap;
                int gridY = boardY + this.gridTopGap;
                for (int cell = 0; cell < this.dots.length; cell++)
                {
                    this.dots[cell].setPosition(gridX + (this.dots[cell].getWidth() + this.cellGapX) * (cell % 3), gridY + (this.dots[cell].getHeight() + this.cellGapY) * (cell / 3));
                    boolean flashing = false;
                    // The target being flashed is drawn only when frameCount % 20 >= 10, so it
                    // blinks. A lit dot is always drawn steadily.
                    if (this.sequenceStep < this.targetSequence.length && this.sequenceStep != -1 && cell == this.targetSequence[this.sequenceStep] && !this.showingReady && this.dots[cell].getState() != 1)
                        flashing = true;
                    if (!flashing)
                        this.dots[cell].draw(graphics);
                    else if (this.frameCount % 20 >= 10)
                        this.dots[cell].draw(graphics);
                }
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.busy = false;
                        // frameCount restarts so that the first flash lasts a full flashDelay.
                        this.frameCount = 0;
                    }
                }
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            case 40:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                int gridX = boardX + this.ballLeftGap;
                // The 3 x 4 grid here is packed tighter: half the top gap, and cellGapX - 2 as
                // both the column and row spacing.
                int gridY = boardY + this.gridTopGap / 2;
                for (int cell = 0; cell < this.dots.length; cell++)
                {
                    this.dots[cell].setPosition(gridX + (this.dots[cell].getWidth() + this.cellGapX - 2) * (cell % 3), gridY + (this.dots[cell].getHeight() + this.cellGapX - 2) * (cell / 3));
                    this.dots[cell].draw(graphics);
                    // The cursor frame is drawn at the same tightened position as the selected
                    // dot.
                    if (this.selectedDot == cell)
                    {
                        int cursorW = this.chooseBallImage.getWidth();
                        int cursorH = this.chooseBallImage.getHeight();
                        graphics.setClip(gridX + (this.dots[cell].getWidth() + this.cellGapX - 2) * (cell % 3), gridY + (this.dots[cell].getHeight() + this.cellGapX - 2) * (cell / 3), cursorW, cursorH);
                        graphics.drawImage(this.chooseBallImage, gridX + (this.dots[cell].getWidth() + this.cellGapX - 2) * (cell % 3), gridY + (this.dots[cell].getHeight() + this.cellGapX - 2) * (cell / 3), 0);
                    }
                }
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.frameCount = 0;
                    }
                }
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            case 50:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                int gridX = boardX + this.ballLeftGap;
                int gridY = boardY + this.gridTopGap;
                int dotW = this.dots[0].getWidth();
                int dotH = this.dots[0].getHeight();
                DotSprite leadDot = this.dots[0];
                // The display dot sits in the middle column of the top row, shifted sideways by
                // slideOffset.
                int leadX = gridX + (dotW + this.cellGapX) + this.slideOffset;
                int rowStep = dotH + this.cellGapY;
                leadDot.setPosition(leadX, gridY + 0);
                // In the final round the last colour blinks for colorShowTime worth of frames and
                // then stays on. Outside the final round the display dot is drawn every frame.
                if (!this.finalRound || this.sequencePos >= this.colorShowTime / GameUtil.frameDelay || this.sequencePos % 20 > 10)
                {
                    this.dots[0].draw(graphics);
                }
                for (int cell = 1; cell < this.dots.length; cell++)
                {
                    // Palette dots fill rows 1 and 2, because adding 2 moves dot 1 to grid slot 3.
                    this.dots[cell].setPosition(gridX + (dotW + this.cellGapX) * ((cell + 2) % 3), gridY + (dotH + this.cellGapY) * ((cell + 2) / 3));
                    this.dots[cell].draw(graphics);
                }
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.busy = false;
                        this.frameCount = 0;
                    }
                }
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            case 60:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                // Frames the top row, whose three dots hold the answer.
                GameUtil.drawFrame(graphics, boardX + 10, boardY + 15, boardW - 20, this.dots[0].getHeight() + 10, 2, 0xFFF8C53C);
                int gridX = boardX + this.ballLeftGap;
                int gridY = boardY + this.gridTopGap;
                for (int cell = 0; cell < this.dots.length; cell++)
                {
                    this.dots[cell].setPosition(gridX + (this.dots[cell].getWidth() + this.cellGapX) * (cell % 3), gridY + (this.dots[cell].getHeight() + this.cellGapY) * (cell / 3));
                    this.dots[cell].draw(graphics);
                }
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.busy = false;
                        this.frameCount = 0;
                    }
                }
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            case 70:
            {
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.downCoteImage.getWidth();
                int h = this.downCoteImage.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight - h;
                graphics.setClip(x, y, w, h);
                graphics.drawImage(this.downCoteImage, x, y, 0);
                int upW = this.upCoteImage.getWidth();
                int upH = this.upCoteImage.getHeight();
                int upX = canvasWidth / 2 - upW / 2;
                graphics.setClip(upX, 0, upW, upH);
                graphics.drawImage(this.upCoteImage, upX, 0, 0);
                int numberY = 0 + upH / 2 - this.numberImage.getHeight() / 2;
                GameUtil.drawNumber(graphics, this.numberImage, this.timeLeft, this.scoreX, numberY);
                int rightX = canvasWidth - this.timeRightMargin;
                GameUtil.drawNumber(graphics, this.numberImage, this.remainingTargets, rightX, numberY);
                int roleW = this.roleFrameImage.getWidth() / 3;
                int roleH = this.roleFrameImage.getHeight();
                int roleY = canvasHeight - roleH - this.frameMarginBottom;
                graphics.setClip(0, roleY, roleW, roleH);
                graphics.drawImage(this.roleFrameImage, 0 - this.frameOffsets[this.animFrame][0] * roleW, roleY, 0);
                int decorW = this.decorateImage.getWidth() / 2;
                int decorH = this.decorateImage.getHeight();
                int decorY = roleY - (decorH + this.decorMarginTop);
                graphics.setClip(this.decorX, decorY, decorW, decorH);
                if (this.frameCount % 20 >= 10)
                    graphics.drawImage(this.decorateImage, this.decorX, decorY, 0);
                else
                    graphics.drawImage(this.decorateImage, this.decorX - decorW, decorY, 0);
                GameUtil.resetClip(graphics);
                int boardX = roleW;
                int boardW = this.ballSettingImage.getWidth();
                int boardY = numberY + (this.upCoteImage.getHeight() + this.ballTopGap);
                graphics.drawImage(this.ballSettingImage, boardX, boardY, 0);
                int gridX = boardX + this.ballLeftGap;
                // Four rows of three: the vertical spacing also uses cellGapX and the top gap is
                // halved so that all four rows fit.
                int gridY = boardY + this.gridTopGap / 2;
                for (int cell = 0; cell < this.dots.length; cell++)
                {
                    this.dots[cell].setPosition(gridX + (this.dots[cell].getWidth() + this.cellGapX) * (cell % 3), gridY + (this.dots[cell].getHeight() + this.cellGapX) * (cell / 3));
                    this.dots[cell].draw(graphics);
                }
                if (this.showingReady)
                {
                    ++this.readyTimer;
                    if (this.readyTimer > 30)
                        this.readyFlashOn = true;
                    int readyW = this.readyImage.getWidth();
                    int readyH = this.readyImage.getHeight() / 2;
                    int readyY = canvasHeight / 2 - readyH / 2;
                    int readyX = boardX + boardW / 2 - readyW / 2;
                    graphics.setClip(readyX, readyY, readyW, readyH);
                    if (this.readyFlashOn)
                        graphics.drawImage(this.readyImage, readyX, readyY - readyH, 0);
                    else
                        graphics.drawImage(this.readyImage, readyX, readyY, 0);
                    if (this.readyTimer > 60)
                    {
                        this.showingReady = false;
                        this.readyFlashOn = false;
                        this.busy = false;
                        this.frameCount = 0;
                    }
                }
                if (this.gameOver)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 4);
                else if (this.timeUp)
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, 1);
                else
                    GameUtil.drawSoftKeys(graphics, GameUtil.softKeyBar, this.leftSoftImage, this.rightSoftImage, 1, -1);
                break;
            }
            // Loading screen: three frames of loading1, 10 render frames each. After 50 frames the
            // shared images and saved progress are loaded and the first menu opens with its panel.
            case 101:
            {
                this.loading1 = GameUtil.loadImage(this.loading1, "/loading1.png");
                this.loading2 = GameUtil.loadImage(this.loading2, "/loading2.png");
                this.settingBlockImage = GameUtil.loadImage(this.settingBlockImage, "/MenuRes/SettingBlock.png");
                this.drawScrollingBackground(graphics, this.settingBlockImage, canvasWidth, canvasHeight);
                int w = this.loading1.getWidth() / 3;
                int h = this.loading1.getHeight();
                int x = canvasWidth / 2 - w / 2;
                int y = canvasHeight / 2 - h / 2;
                graphics.setClip(x, y, w, h);
                if (this.frameCount % 30 < 10)
                    graphics.drawImage(this.loading1, x, y, 0);
                if (this.frameCount % 30 >= 10 && this.frameCount % 30 < 20)
                    graphics.drawImage(this.loading1, x - w, y, 0);
                if (this.frameCount % 30 >= 20)
                    graphics.drawImage(this.loading1, x - w * 2, y, 0);
                if (this.frameCount > 50)
                {
                    this.loadCoreImages();
                    this.loadProgress();
                    this.setState(1);
                    this.needLayout = true;
                    this.slideIn = false;
                }
                break;
            }
            default:
                break;
            }
        // End banners are not drawn over the pause and sound menus.
        if (this.getState() != 3 && this.getState() != 4)
        {
            if (this.gameOver)
            {
                int endW = this.endStrImage.getWidth();
                int endH = this.endStrImage.getHeight() / 2;
                int endY = canvasHeight / 2 - endH / 2;
                // The cleared banner moves in from off the left edge with a speed that grows by 8
                // each frame.
                this.endAnimPos += this.animSpeed;
                this.animSpeed += 8;
                GameUtil.drawSlidingImage(graphics, this.endStrImage, 0 - endW, canvasWidth + 20, endY, endW, endH, this.endAnimPos);
            }
            // The time-up banner stays centred and blinks, using endAnimPos as its counter.
            if (this.timeUp)
            {
                int endW = this.endStrImage.getWidth();
                int endH = this.endStrImage.getHeight() / 2;
                int endX = canvasWidth / 2 - endW / 2;
                int endY = canvasHeight / 2 - endH / 2;
                this.endAnimPos++;
                GameUtil.drawBlinkingImage(graphics, this.endStrImage, endX, endY, endW, endH, 4, this.endAnimPos);
            }
        }
    }

    /**
     * Chooses the font for the screen size: fontMedium for 240 x 320 and 176 x 208, and fontLarge
     * for 240 x 299 and 480 x 742. Every other size gets fontSmall, because the last test catches
     * all sizes except 480 x 742. The chosen font is then set on graphics.
     */
    public final void selectFont(int width, int height)
    {
        if (width == 240 && height == 320)
            this.font = GameUtil.fontMedium;
        else if (width == 240 && height == 299)
            this.font = GameUtil.fontLarge;
        else if (width == 176 && height == 208)
            this.font = GameUtil.fontMedium;
        else if (width == 120 && height == 160 || width == 128 && height == 128 || width != 480 || height != 742)
            this.font = GameUtil.fontSmall;
        else
            this.font = GameUtil.fontLarge;
        graphics.setFont(this.font);
    }
}
