/*
 * Checks the main menu screen, first by a real start-up and then by key presses on a simulated
 * phone. The start-up test launches the MIDlet as the phone would, lets its timer run frames and
 * waits for loading to end. The other tests start at the main menu and try each entry: cycling
 * left and right, paging the About and Help text, the Sound and Volume settings, Exit's question
 * and Start.
 */
package unnamed.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Main.Phone.DOWN;
import static unnamed.Main.Phone.FIRE;
import static unnamed.Main.Phone.LEFT;
import static unnamed.Main.Phone.RIGHT;
import static unnamed.Main.Phone.SOFT_LEFT;
import static unnamed.Main.Phone.SOFT_RIGHT;
import static unnamed.Main.Phone.UP;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.DotzCanvas;
import unnamed.MenuScreen;

/** The main menu's jobs: start-up, the menu, About, Help, Settings, Exit and Start. */
public class MenuScreenTest {

    @Test
    public void startsWithTheLoadingAnimationThenShowsTheMainMenu() throws Exception {
        // The emulator is prepared first, and MIDletBridge takes the new MIDlet as its current one
        // before startApp asks for its Display.
        Phone.boot();
        GameMID midlet = new GameMID();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        try {
            BaseCanvas screen = midlet.owner.screen;
            assertTrue(screen instanceof MenuScreen);
            // A screen begins in loading state 101, which goTo sets, and the phone's screen is 240
            // x 320.
            assertEquals(101, screen.getState());
            assertEquals(240, screen.canvasWidth);
            assertEquals(320, screen.canvasHeight);
            // Polls every 10 ms for up to 60 seconds while the timer runs a frame every 30 ms on
            // its own thread.
            for (int i = 0; i < 6000 && screen.getState() != 1; ++i) {
                Thread.sleep(10);
            }
            assertEquals("the main menu, once the frames have run", 1, screen.getState());
            // More than 50 frames shows that the loading moved on frame by frame, not all at once.
            assertTrue(screen.frameCount > 50);
            assertNotNull(Phone.get(screen, "mainMenu"));
        } finally {
            // destroyApp cancels the timer and clears GameMID.midlet, so this MIDlet runs no
            // frames during later tests.
            midlet.destroyApp(true);
        }
    }

    @Test
    public void leftAndRightCycleTheFiveEntriesAndFireOpensOne() {
        Phone phone = new Phone().atMainMenu();
        // Entries 1 to 4 open Settings, About, Help and Exit, in states 4, 2, 3 and 5, and each
        // returns to state 1 on the right soft key.
        int[] opened = { 4, 2, 3, 5 };
        for (int entry = 1; entry <= 4; ++entry) {
            phone.press(RIGHT);
            assertEquals(entry, phone.getInt("selectedIndex"));
            phone.press(FIRE);
            assertEquals(opened[entry - 1], phone.state());
            phone.press(SOFT_RIGHT);
            assertEquals(1, phone.state());
        }
        // Right from entry 4 wraps to 0, and Left from 0 wraps back to 4.
        phone.press(RIGHT);
        assertEquals(0, phone.getInt("selectedIndex"));
        phone.press(LEFT);
        assertEquals(4, phone.getInt("selectedIndex"));
    }

    @Test
    public void aboutWrapsTheCopyrightTextInThePanelAndPagesThroughIt() {
        Phone phone = new Phone().atMainMenu();
        phone.press(RIGHT, RIGHT, FIRE);
        assertEquals(2, phone.state());
        String[] lines = (String[]) phone.get("wrappedLines");
        assertEquals("Copyright, 2009", lines[0]);
        Font font = phone.screen().font;
        for (String line : lines) {
            // Each wrapped line must fit the 200-pixel panel less 18 pixels on each side, 164
            // pixels.
            assertTrue(line, font.stringWidth(line) <= 200 - 2 * 18);
        }
        int page = 160 / (font.getHeight() + 5);
        phone.press(DOWN);
        // Down turns a full page of lines at once.
        assertEquals(page, phone.getInt("cursor"));
        phone.press(UP);
        assertEquals(0, phone.getInt("cursor"));
        phone.press(SOFT_RIGHT);
        assertEquals(1, phone.state());
    }

    @Test
    public void helpShowsTheKeyHelpTheSameWay() {
        Phone phone = new Phone().atMainMenu();
        phone.press(LEFT, LEFT, FIRE);
        assertEquals(3, phone.state());
        String[] lines = (String[]) phone.get("wrappedLines");
        // Joining the lines gives the text without its line ends, so the wrap loses and repeats no
        // character.
        assertEquals("the lines hold all the text, broken at its line ends",
                ((String) phone.get("keyHelpText")).replace("\n", ""), String.join("", lines));
        assertTrue(lines[0].startsWith("Each key represent"));
        phone.press(DOWN);
        assertTrue(phone.getInt("cursor") > 0);
        phone.press(SOFT_RIGHT);
        assertEquals(1, phone.state());
    }

    @Test
    public void aboutAndHelpPagingStopsAtTheFirstAndLastPage() {
        Phone phone = new Phone().atMainMenu();
        phone.press(LEFT, LEFT, FIRE);
        int lines = ((String[]) phone.get("wrappedLines")).length;
        int page = 160 / (phone.screen().font.getHeight() + 5);
        phone.press(UP);
        assertEquals(0, phone.getInt("cursor"));
        // Ten Downs pass any end, and the cursor stops on the last page, from lines - page up to
        // lines - 1: 20 lines at 8 per page allow 12 to 19.
        for (int i = 0; i < 10; ++i) {
            phone.press(DOWN);
        }
        int last = phone.getInt("cursor");
        assertTrue(last >= lines - page && last < lines);
        phone.press(UP, UP, UP, UP, UP, UP);
        assertEquals(0, phone.getInt("cursor"));
    }

    @Test
    public void settingsSoundTurnsTheSoundOffAndOn() {
        Phone phone = new Phone().atMainMenu();
        // Right, Fire opens Settings, and Fire on its first entry, Sound, opens state 6.
        phone.press(RIGHT, FIRE, FIRE);
        assertEquals(6, phone.state());
        assertEquals("on is marked", 1, phone.getInt("cursor"));
        phone.press(UP, FIRE);
        assertFalse(GameUtil.soundEnabled);
        assertEquals(4, phone.state());
        // Picking off returned to the settings list, state 4, so Fire reopens Sound and Down, Fire
        // picks on.
        phone.press(FIRE);
        phone.press(DOWN, FIRE);
        assertTrue(GameUtil.soundEnabled);
    }

    @Test
    public void settingsVolumeChangesBy10() {
        Phone phone = new Phone().atMainMenu();
        phone.press(RIGHT, FIRE, DOWN, FIRE);
        assertEquals(7, phone.state());
        // Each Right or Left moves the volume by 10, starting from 60.
        phone.press(RIGHT);
        assertEquals(70, GameUtil.volumeLevel);
        phone.press(LEFT, LEFT);
        assertEquals(50, GameUtil.volumeLevel);
        phone.press(SOFT_RIGHT);
        assertEquals(4, phone.state());
    }

    @Test
    public void volumeStaysWithin0And120() {
        Phone phone = new Phone().atMainMenu();
        phone.press(RIGHT, FIRE, DOWN, FIRE);
        for (int i = 0; i < 8; ++i) {
            phone.press(RIGHT);
        }
        assertEquals(120, GameUtil.volumeLevel);
        // 14 Lefts are two more than the 12 steps from 120 down to 0, so the lower limit is
        // reached and held.
        for (int i = 0; i < 14; ++i) {
            phone.press(LEFT);
        }
        assertEquals(0, GameUtil.volumeLevel);
    }

    @Test
    public void aSettingIsKeptWhenItsScreenIsLeftAndEnteredAgain() {
        Phone phone = new Phone().atMainMenu();
        // Turns sound off, then leaves Settings; reopening Sound marks off, since soundEnabled is
        // a static field of GameUtil.
        phone.press(RIGHT, FIRE, FIRE, UP, FIRE);
        phone.press(SOFT_RIGHT);
        assertEquals(1, phone.state());
        phone.press(FIRE, FIRE);
        assertEquals("off is marked", 0, phone.getInt("cursor"));
    }

    @Test
    public void exitAsksFirstThenTheLeftSoftKeyEndsTheProgram() {
        Phone phone = new Phone().atMainMenu();
        phone.press(LEFT, FIRE);
        assertEquals(5, phone.state());
        phone.press(SOFT_RIGHT);
        assertEquals(1, phone.state());
        // destroyed is read from the MIDlet by name; answering no has not ended the program.
        assertFalse((Boolean) Phone.get(phone.midlet, "destroyed"));
        phone.press(FIRE);
        // The left soft key goes straight to keyPressed and stays held, so the next frame's
        // handleKeyPress ends the program, and GameUtil.run draws nothing once GameMID.midlet is
        // null.
        phone.screen().keyPressed(SOFT_LEFT);
        phone.step(1);
        assertTrue((Boolean) Phone.get(phone.midlet, "destroyed"));
        assertNull(GameMID.midlet);
    }

    @Test
    public void startShowsTheGameScreenFromItsLoadingToItsMenu() {
        Phone phone = new Phone().atMainMenu();
        BaseCanvas menu = phone.screen();
        phone.press(FIRE);
        assertTrue(phone.screen() instanceof DotzCanvas);
        // Start leaves the menu in state 103 and shows a new game screen in its loading state,
        // 101.
        assertEquals(103, menu.getState());
        assertEquals(101, phone.state());
        phone.until("the game menu", () -> phone.state() == 1);
    }
}
