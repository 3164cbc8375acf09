/*
 * Drives the game screen by key presses and frames on a simulated phone, then checks its state
 * numbers and fields, which are read by their names as strings. Each test starts with no saved
 * progress. Helpers climb from the main menu to the game menu, to a chosen stage's intro, then to
 * play once Ready is over. The tests then play each kind of stage and its misses, time up, the
 * tutorial, the pause menu, and the saving and reading of progress.
 */
package unnamed.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Main.Phone.DOWN;
import static unnamed.Main.Phone.FIRE;
import static unnamed.Main.Phone.RIGHT;
import static unnamed.Main.Phone.SOFT_LEFT;
import static unnamed.Main.Phone.SOFT_RIGHT;
import static unnamed.Main.Phone.UP;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.DotSprite;
import unnamed.DotzCanvas;
import unnamed.MenuScreen;

/** The game screen's jobs: its menu, stage choice, intro, the seven kinds of stage, tutorial, pause, progress. */
public class DotzCanvasTest {

    /**
     * Keypad keys in board order: dot i is pressed with the i-th char, so dots 9, 10 and 11 take
     * '*', '0' and '#'.
     */
    private static final String BOARD_KEYS = "123456789*0#";

    /**
     * Runs before every test so that stages saved by one test open no stages and no Continue entry
     * in another.
     */
    @Before
    public void noProgress() {
        Phone.clearProgress();
    }

    /**
     * Fire on the main menu's first entry opens the game screen, whose loading runs over frames,
     * so the helper waits for its menu, state 1.
     */
    private static Phone atGameMenu() {
        Phone phone = new Phone().atMainMenu();
        phone.press(FIRE);
        phone.until("the game menu", () -> phone.screen() instanceof DotzCanvas && phone.state() == 1);
        return phone;
    }

    /** The intro of a stage chosen from the game menu, with progress up to it. */
    private static Phone chosen(int stage) {
        // Saves progress up to the stage, never below 1, so that the game menu offers its sub-menu
        // and the stage list reaches the stage.
        Phone.saveProgress(stage, Math.max(stage, 1));
        Phone phone = atGameMenu();
        // Fire on Start opens the sub-menu, Down moves to the choosing entry, and Fire opens the
        // stage list, where cursor index i is stage i.
        phone.press(FIRE, DOWN, FIRE);
        for (int i = 0; i < stage; ++i) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
        assertTrue(phone.is("introScreen"));
        return phone;
    }

    private static Phone playing(int stage) {
        Phone phone = chosen(stage);
        // The left soft key leaves the intro for Ready; once Ready is over, one more frame lets
        // the stage begin.
        phone.press(SOFT_LEFT);
        phone.until("Ready is over", () -> !phone.is("showingReady"));
        phone.step(1);
        return phone;
    }

    private static int[] targets(Phone phone) {
        return (int[]) phone.get("targetSequence");
    }

    private static DotSprite[] dots(Phone phone) {
        return (DotSprite[]) phone.get("dots");
    }

    /**
     * Gives the key as its char code, the form press takes for digit and symbol keys.
     */
    private static int dotKey(int dot) {
        return BOARD_KEYS.charAt(dot);
    }

    @Test
    public void gameMenuOffersStartAndTutorialThenContinueOnceThereIsProgress() {
        Phone phone = atGameMenu();
        // With no saved progress, Fire on Start skips the sub-menu and goes straight to the stage
        // list, state 2.
        phone.press(FIRE);
        assertEquals("no progress: straight to the stage choice", 2, phone.state());
        phone.press(SOFT_RIGHT);
        assertEquals(1, phone.state());

        // A new phone re-enters the game menu so that the progress just saved is read by a screen
        // made afresh.
        Phone.saveProgress(4, 4);
        Phone again = atGameMenu();
        again.press(FIRE);
        assertEquals(1, again.getInt("menuSubState"));
        again.press(FIRE);
        // Stage 4 plays in state 50; stages 0 to 6 use states 10 to 70 in steps of 10.
        assertEquals("continue at the saved stage", 50, again.state());
        assertTrue(again.is("introScreen"));
    }

    @Test
    public void theRightSoftKeyLeavesTheGameMenuForTheMainMenu() {
        Phone.saveProgress(2, 2);
        Phone phone = atGameMenu();
        // Fire opens the sub-menu, and each right soft key goes back one level: first to sub-state
        // 0, then to the main menu.
        phone.press(FIRE, SOFT_RIGHT);
        assertEquals("back from continue/choose", 0, phone.getInt("menuSubState"));
        phone.press(SOFT_RIGHT);
        assertTrue(phone.screen() instanceof MenuScreen);
        phone.until("the main menu", () -> phone.state() == 1);
        // Fire on the main menu builds a new game screen, which again has to load before its menu
        // shows.
        phone.press(FIRE);
        phone.until("the game menu again", () -> phone.screen() instanceof DotzCanvas && phone.state() == 1);
    }

    @Test
    public void theStageChoiceStopsAtTheFurthestStageReachedAndStartsTheChosenOne() {
        Phone.saveProgress(3, 3);
        Phone phone = atGameMenu();
        // Start, Down to the choosing entry, then Fire opens the stage list.
        phone.press(FIRE, DOWN, FIRE);
        assertEquals(2, phone.state());
        for (int i = 0; i < 6; ++i) {
            phone.press(DOWN);
        }
        // With progress 3, the cursor stops at index 3 however many times Down is pressed.
        assertEquals("the stages past 3 are locked", 3, phone.getInt("cursorIndex"));
        // Up moves the cursor from 3 to 2, so Fire starts stage 2, whose play state is 30, with
        // gameLevel 2.
        phone.press(UP, FIRE);
        assertEquals(30, phone.state());
        assertTrue(phone.is("introScreen"));
        assertEquals(2, phone.getInt("gameLevel"));
    }

    @Test
    public void theIntroPagesThroughTheDescriptionAndTheLeftSoftKeyStartsAfterReady() {
        Phone phone = chosen(3);
        String[] lines = (String[]) phone.get("stageLines");
        assertTrue(lines[0].startsWith("Stage 3."));
        assertTrue(lines[lines.length - 1].endsWith("Dotz."));
        // A page holds as many lines as fit in 160 pixels at font height plus 5; a 15-pixel font
        // gives 160 / 20 = 8 lines.
        int page = 160 / (phone.screen().font.getHeight() + 5);
        phone.press(DOWN);
        // Down turns a whole page only when the text is longer than one page; otherwise the cursor
        // stays at 0.
        assertEquals("down turns a page while there is one", lines.length > page ? page : 0, phone.getInt("cursorIndex"));
        phone.press(UP);
        assertEquals(0, phone.getInt("cursorIndex"));
        // The left soft key shows Ready and keeps input off until Ready is over.
        phone.press(SOFT_LEFT);
        assertFalse(phone.is("introScreen"));
        assertTrue(phone.is("showingReady"));
        assertFalse(phone.is("inputEnabled"));
        phone.until("Ready is over", () -> phone.is("inputEnabled"));
    }

    @Test
    public void stage0IsClearedByKeys1To9InOrder() {
        Phone phone = playing(0);
        assertEquals(10, phone.state());
        // Stage 0 wants keys 1 to 9 in order, so '2' before '1' leaves all 9 targets.
        phone.press('2');
        assertEquals("a key out of turn is no hit", 9, phone.getInt("remainingTargets"));
        for (char key = '1'; key <= '9'; ++key) {
            phone.press(key);
        }
        assertEquals(0, phone.getInt("remainingTargets"));
        assertTrue(phone.is("gameOver"));
    }

    @Test
    public void stage1IsClearedByHittingTheMarkedDot15Times() {
        Phone phone = playing(1);
        assertEquals(20, phone.state());
        int target = targets(phone)[0];
        // (target + 1) % 9 is always another of dots 0 to 8: target 8 gives dot 0, which is key
        // '1'.
        phone.press(dotKey((target + 1) % 9));
        assertEquals("another dot is no hit", 15, phone.getInt("remainingTargets"));
        assertTrue(phone.is("wrongFlash"));
        for (int hit = 0; hit < 15; ++hit) {
            // The marked dot changes after each hit, so it is read again at sequencePos before
            // every press.
            phone.press(dotKey(targets(phone)[phone.getInt("sequencePos")]));
        }
        assertTrue(phone.is("gameOver"));
    }

    /** A flashing sequence shown, then replayed by the keys at a person's pace. */
    private static void replaySequence(Phone phone, int length) {
        // Waits until the flashing ends and keys are taken, then copies the sequence, so the loop
        // keeps this round's order even if the array changes meanwhile.
        phone.until("the sequence is shown", () -> phone.is("inputEnabled"));
        int[] sequence = targets(phone).clone();
        for (int i = 0; i < length; ++i) {
            // Each key goes in at a person's pace rather than all at once, so the timed stages are
            // tried with time passing.
            phone.pressAtPace(dotKey(sequence[i]));
        }
    }

    /** A stage of flashing sequences played through its 6 rounds. */
    private static Phone replaySequences(int stage, int length) {
        Phone phone = playing(stage);
        assertEquals(30, phone.state());
        // Counts rounds down from 6, as remainingTargets does, and checks before each round that
        // time has not run out.
        for (int round = 6; round > 0; --round) {
            assertFalse("time up", phone.is("timeUp"));
            assertEquals(round, phone.getInt("remainingTargets"));
            replaySequence(phone, length);
            // After a full replay, replayPending stays set until the screen deals the next
            // sequence.
            phone.until("the next sequence", () -> !phone.is("replayPending"));
        }
        return phone;
    }

    @Test
    public void stage2IsClearedByReplayingTheFlashingSequence6Times() {
        // Stage 2 sequences are 3 dots long.
        assertTrue(replaySequences(2, 3).is("gameOver"));
    }

    @Test
    public void aWrongKeyInStage2ReplaysTheSequence() {
        Phone phone = playing(2);
        phone.until("the sequence is shown", () -> phone.is("inputEnabled"));
        // The first dot pressed twice, then the second, shows that pressing a lit dot again is no
        // miss; the second dot is then lit, state 1.
        phone.press(dotKey(targets(phone)[0]), dotKey(targets(phone)[0]), dotKey(targets(phone)[1]));
        assertFalse("a lit dot pressed again is no miss", phone.is("wrongFlash"));
        assertEquals(1, dots(phone)[targets(phone)[1]].getState());
        // The test relies on targets[8] not being the third dot, so its key is a miss: the screen
        // flashes, stops input and turns the lit dots back to state 0.
        phone.press(dotKey(targets(phone)[8]));
        assertTrue(phone.is("wrongFlash"));
        assertFalse(phone.is("inputEnabled"));
        assertEquals(0, dots(phone)[targets(phone)[0]].getState());
        replaySequence(phone, 3);
        // A correct replay after the miss still clears the round, so 6 rounds become 5.
        phone.until("the next sequence", () -> phone.getInt("remainingTargets") == 5);
    }

    /** Moves the pairs cursor to a dot with the right key and flips it. */
    private static void flip(Phone phone, int dot) {
        // Relies on Right stepping through every dot and wrapping at the end; otherwise this loop
        // never ends.
        while (phone.getInt("selectedDot") != dot) {
            phone.press(RIGHT);
        }
        phone.press(FIRE);
    }

    @Test
    public void stage3IsClearedByFlipping6PairsOfTheSameColour() {
        Phone phone = playing(3);
        assertEquals(40, phone.state());
        int[] colours = targets(phone);
        // The board is 12 dots in rows of 3: Down from dot 0 gives dot 3, and Up twice from 3 goes
        // to 0, then wraps to 9 on the bottom row.
        phone.press(DOWN);
        assertEquals("down moves a row", 3, phone.getInt("selectedDot"));
        phone.press(UP, UP);
        assertEquals("up from the top row wraps to the bottom", 9, phone.getInt("selectedDot"));
        // Each colour 0 to 5 is on two of the 12 dots: first holds the earlier dot, and both are
        // flipped once the later one is found.
        for (int colour = 0; colour < 6; ++colour) {
            int first = -1;
            for (int dot = 0; dot < 12; ++dot) {
                if (colours[dot] == colour) {
                    if (first == -1) {
                        first = dot;
                    } else {
                        flip(phone, first);
                        flip(phone, dot);
                    }
                }
            }
            // The pair is judged after a delay; once secondPicked clears, one colour is gone, so 5
            // are left after colour 0.
            phone.until("the pair is judged", () -> !phone.is("secondPicked"));
            assertEquals(5 - colour, phone.getInt("remainingTargets"));
        }
        assertTrue(phone.is("gameOver"));
    }

    @Test
    public void aPairOfDifferentColoursIsTurnedBack() {
        Phone phone = playing(3);
        int[] colours = targets(phone);
        // Finds the first dot whose colour differs from dot 0; with each colour on exactly two
        // dots, this is dot 1 or dot 2.
        int other = 1;
        while (colours[other] == colours[0]) {
            ++other;
        }
        flip(phone, 0);
        flip(phone, other);
        // Until the pair is judged, the flipped dot shows its real colour; a wrong pair is then
        // turned back, and colour column 6 is face down.
        assertEquals(colours[other], dots(phone)[other].color);
        phone.until("the pair is judged", () -> !phone.is("secondPicked"));
        assertTrue(phone.is("wrongFlash"));
        assertEquals(0, dots(phone)[0].getState());
        assertEquals("face down", 6, dots(phone)[other].color);
        assertEquals(6, phone.getInt("remainingTargets"));
    }

    /** A colour scheme shown in the top dot, then replayed with keys 4-9 at a person's pace. */
    private static void replayScheme(Phone phone, int length) {
        // Keys 4 to 9 stand for colours 0 to 5, so colour c is key '4' + c: colour 2 is key '6'.
        phone.until("the scheme is shown", () -> phone.is("inputEnabled"));
        int[] scheme = targets(phone).clone();
        for (int i = 0; i < length; ++i) {
            phone.pressAtPace('4' + scheme[i]);
        }
    }

    /** A stage of colour schemes played through its 6 rounds. */
    private static Phone replaySchemes(int stage, int length) {
        Phone phone = playing(stage);
        assertEquals(50, phone.state());
        for (int round = 6; round > 0; --round) {
            assertFalse("time up", phone.is("timeUp"));
            replayScheme(phone, length);
            // left is a copy made for the lambda, which can only use effectively final locals.
            int left = round - 1;
            phone.until("the next scheme", () -> phone.getInt("remainingTargets") == left);
        }
        return phone;
    }

    @Test
    public void stage4IsClearedByReplayingTheColourScheme6Times() {
        // Stage 4 schemes are 4 colours long.
        assertTrue(replaySchemes(4, 4).is("gameOver"));
    }

    @Test
    public void stages14And22AreClearedInTimeAtAPersonsPace() {
        // Stage 14 is the sequence kind with 6 dots and stage 22 the scheme kind with 5 colours;
        // both must be cleared within their time.
        assertTrue(replaySequences(14, 6).is("gameOver"));
        assertTrue(replaySchemes(22, 5).is("gameOver"));
    }

    @Test
    public void aWrongColourInStage4ShowsTheSchemeAgain() {
        Phone phone = playing(4);
        phone.until("the scheme is shown", () -> phone.is("inputEnabled"));
        // (c + 1) % 6 is always a colour other than c: 5 gives 0.
        int wrong = (targets(phone)[0] + 1) % 6;
        phone.press('4' + wrong);
        assertTrue(phone.is("wrongFlash"));
        assertFalse(phone.is("inputEnabled"));
        replayScheme(phone, 4);
        phone.until("the next scheme", () -> phone.getInt("remainingTargets") == 5);
    }

    @Test
    public void stage5IsClearedByBurstingTheOddColour6Times() {
        Phone phone = playing(5);
        assertEquals(60, phone.state());
        // The odd dot is one of the top three, keys 1 to 3, and its colour is on none of dots 3 to
        // 8 below.
        int odd = phone.getInt("oddIndex");
        int[] colours = targets(phone);
        for (int dot = 3; dot < 9; ++dot) {
            assertTrue("the odd colour is not among the six below", colours[dot] != colours[odd]);
        }
        // (odd + 1) % 3 picks another of the top three, so odd 2 gives key '1', and its colour is
        // found below.
        phone.press('1' + (odd + 1) % 3);
        assertEquals("a colour that is there is no hit", 6, phone.getInt("remainingTargets"));
        for (int hit = 0; hit < 6; ++hit) {
            // The odd dot is read again each round because every deal moves it; the wait ends when
            // the burst dot is back at state 0.
            int dot = phone.getInt("oddIndex");
            phone.press('1' + dot);
            phone.until("a new deal", () -> dots(phone)[dot].getState() == 0);
        }
        assertTrue(phone.is("gameOver"));
    }

    /** Bursts all twelve dots and waits for the next set. */
    private static void burstSet(Phone phone) {
        // Presses each of the 12 keys once; the next set is known when dot 11, the last one burst,
        // is back at state 0.
        for (int dot = 0; dot < 12; ++dot) {
            phone.press(dotKey(dot));
        }
        phone.until("the next set", () -> dots(phone)[11].getState() == 0);
    }

    @Test
    public void stage6IsClearedByBurstingAll5SetsInTime() {
        Phone phone = playing(6);
        assertEquals(70, phone.state());
        // Compares one pixel of the screen buffer at (120, 0), the middle of a 240-pixel-wide
        // screen, with the middle of the bar image's top row, to see the bar drawn at the top.
        Image bar = (Image) phone.get("upCoteImage");
        int[] pixels = new int[2];
        ((Image) phone.get("offscreenBuffer")).getRGB(pixels, 0, 1, 120, 0, 1, 1);
        bar.getRGB(pixels, 1, 1, bar.getWidth() / 2, 0, 1, 1);
        assertEquals("the top bar is shown", pixels[1], pixels[0]);
        for (int set = 5; set > 0; --set) {
            // Stage 6 has 5 sets, which remainingTargets counts down.
            assertEquals(set, phone.getInt("remainingTargets"));
            burstSet(phone);
        }
        assertTrue(phone.is("gameOver"));
        assertFalse(phone.is("timeUp"));
    }

    @Test
    public void theTutorialCountsSetsUpWithNoTimeLimit() {
        Phone phone = atGameMenu();
        // Down, then Fire on the game menu opens the tutorial instead of a stage.
        phone.press(DOWN, FIRE);
        assertTrue(phone.is("tutorialMode"));
        String[] lines = (String[]) phone.get("stageLines");
        assertTrue(lines[0].startsWith("No limit in Dotz and Time!"));
        phone.press(SOFT_LEFT);
        phone.until("Ready is over", () -> !phone.is("showingReady"));
        burstSet(phone);
        burstSet(phone);
        // In the tutorial, remainingTargets counts sets up, so it is 2 after two sets.
        assertEquals(2, phone.getInt("remainingTargets"));
        // The tutorial's clock counts up: 40 is past the 30 a timed stage starts with, yet time is
        // never up.
        phone.until("the clock counts up", () -> phone.getInt("timeLeft") >= 40);
        assertFalse(phone.is("timeUp"));
        assertFalse(phone.is("gameOver"));
    }

    @Test
    public void aClearOpensTheNextStageAndSavesProgressThatTheNextRunReads() {
        Phone phone = playing(0);
        for (char key = '1'; key <= '9'; ++key) {
            phone.press(key);
        }
        assertTrue(phone.is("gameOver"));
        // Clearing stage 0 saves 1 and 1, and the right soft key goes straight to stage 1's intro,
        // state 20.
        assertArrayEquals(new int[] { 1, 1 }, Phone.savedProgress());
        phone.press(SOFT_RIGHT);
        assertEquals("the next stage", 20, phone.state());
        assertTrue(phone.is("introScreen"));

        // A new run reads the saved records: passLevel is 1, and Fire, Fire continues at stage 1.
        Phone nextRun = atGameMenu();
        assertEquals(1, nextRun.getInt("passLevel"));
        nextRun.press(FIRE, FIRE);
        assertEquals("continue at stage 1", 20, nextRun.state());
    }

    @Test
    public void timeUpShowsTheBannerAndTheRightSoftKeyPlaysTheStageAgain() {
        // Stages 6 and 15 have a time limit: once the clock reaches 0 the banner shows, and the
        // right soft key plays the same stage again from its intro with 30 back on the clock.
        for (int stage : new int[] { 6, 15 }) {
            Phone phone = playing(stage);
            int state = phone.state();
            phone.until("time up", () -> phone.is("timeUp"));
            assertFalse(phone.is("gameOver"));
            assertEquals(0, phone.getInt("timeLeft"));
            phone.press(SOFT_RIGHT);
            assertEquals(state, phone.state());
            assertTrue(phone.is("introScreen"));
            assertFalse(phone.is("timeUp"));
            assertEquals(30, phone.getInt("timeLeft"));
        }
    }

    @Test
    public void thePauseMenuContinuesSetsSoundChoosesAStageAndLeavesForTheMainMenu() {
        Phone phone = playing(1);
        // The left soft key during play opens the pause menu, state 3, whose entries from the top
        // are continue, sound, choose stage and main menu.
        phone.press(SOFT_LEFT);
        assertEquals(3, phone.state());
        phone.press(FIRE);
        assertEquals("continue", 20, phone.state());

        phone.press(SOFT_LEFT, DOWN, FIRE);
        assertEquals(4, phone.state());
        // The sound screen lists off, then on; with sound on, the cursor starts on on, index 1,
        // and Up, Fire turns sound off and goes back to pause.
        assertEquals("on is marked", 1, phone.getInt("cursorIndex"));
        phone.press(UP, FIRE);
        assertFalse(GameUtil.soundEnabled);
        assertEquals(3, phone.state());

        phone.press(DOWN, DOWN, FIRE);
        assertEquals(2, phone.state());
        // A stage list opened from pause leads back to pause, not to the game menu.
        phone.press(SOFT_RIGHT);
        assertEquals("back to the pause menu", 3, phone.state());

        phone.press(DOWN, DOWN, DOWN, FIRE);
        assertTrue(phone.screen() instanceof MenuScreen);
        phone.until("the main menu", () -> phone.state() == 1);
    }

    @Test
    public void clearingStage25ShowsTheClosingTextThenEveryStageIsOpen() {
        Phone phone = playing(25);
        // Stage 25 is of the set kind and has 15 sets.
        for (int set = 0; set < 15; ++set) {
            burstSet(phone);
        }
        assertTrue(phone.is("gameOver"));
        // Clearing stage 25 writes 26 over both saved records instead of adding more.
        assertArrayEquals("progress written over the saved records", new int[] { 26, 26 }, Phone.savedProgress());
        phone.press(SOFT_RIGHT);
        // Five frames let the screen move on to the closing text, which is shown in the intro
        // layout.
        phone.step(5);
        assertTrue(phone.is("introScreen"));
        String[] lines = (String[]) phone.get("stageLines");
        assertTrue(lines[0].startsWith("Congratulations!"));

        // Leaving the closing text clears allCleared and returns to the game menu; after that
        // every stage is open, so 26 Downs stop at index 25, the set kind, state 70.
        phone.press(FIRE);
        assertEquals("the game menu", 1, phone.state());
        assertFalse(GameUtil.allCleared);
        phone.step(30);
        phone.press(DOWN, FIRE);
        assertEquals(2, phone.state());
        for (int i = 0; i < 26; ++i) {
            phone.press(DOWN);
        }
        assertEquals(25, phone.getInt("cursorIndex"));
        phone.press(FIRE);
        assertEquals(70, phone.state());
    }
}
