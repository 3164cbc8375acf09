package unnamed.Main;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.DotzCanvas;

/**
 * MicroEmulator's phone at 240x320, without a window, with the game joined as GameMID joins it:
 * the test runs the owner's frames one by one and holds the phone's keys between them.
 */
final class Phone {

    /**
     * Negative codes for the arrows, Fire and the soft keys. Digit keys are passed as their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The emulator's parameters are set once for the whole test run.
     */
    private static boolean booted;

    final GameMID midlet;

    final GameUtil owner;

    /** A phone just switched on, with no saved progress unless the record store already holds some. */
    Phone() {
        boot();
        // These settings are static and shared by every test, so each Phone resets them.
        GameUtil.allCleared = false;
        GameUtil.soundEnabled = true;
        GameUtil.volumeLevel = 60;
        set(DotzCanvas.class, "gameLevel", 0);
        midlet = new GameMID();
        owner = new GameUtil(Display.getDisplay(midlet));
    }

    static synchronized void boot() {
        if (!booted) {
            Common emulator = (Common) get(new Headless(), "emulator");
            // Record stores live in memory, so only clearProgress stands between one test's
            // progress and the next.
            emulator.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            booted = true;
        }
    }

    /** Deletes the game's saved progress. */
    static void clearProgress() {
        boot();
        try {
            // The game's store: id 1 holds the game level and id 2 the pass level.
            RecordStore.deleteRecordStore("myRMS1");
        } catch (RecordStoreException e) {
            // nothing saved yet
        }
    }

    /** Saves progress as the game does after a stage clear. */
    static void saveProgress(int gameLevel, int passLevel) {
        // Cleared first so the two ints get ids 1 and 2.
        clearProgress();
        SaveStore store = new SaveStore("myRMS1");
        store.addInt(gameLevel);
        store.addInt(passLevel);
        store.close();
    }

    static int[] savedProgress() {
        SaveStore store = new SaveStore("myRMS1");
        int[] progress = store.hasRecords() ? new int[] { store.readInt(1), store.readInt(2) } : null;
        store.close();
        return progress;
    }

    BaseCanvas screen() {
        return owner.screen;
    }

    int state() {
        return screen().getState();
    }

    void step(int frames) {
        for (int i = 0; i < frames; ++i) {
            owner.run();
        }
    }

    /** Runs frames until the condition holds; fails if it does not within 10 minutes of play. */
    void until(String what, BooleanSupplier condition) {
        // 600000 ms over the frame delay. At 50 ms a frame, that is 12000 frames.
        for (int i = 0; i < 600000 / GameUtil.frameDelay && !condition.getAsBoolean(); ++i) {
            owner.run();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Each key held down for a frame, then released for a frame. */
    void press(int... keys) {
        press(1, 1, keys);
    }

    /** Each key held down, then released, over about 400 ms of frames: a person's pace. */
    void pressAtPace(int... keys) {
        // 400 ms in frames, split between down and up. At 50 ms, 8 frames give 4 and 4. An odd
        // count gives the extra frame to the release.
        int frames = 400 / GameUtil.frameDelay;
        press(frames / 2, frames - frames / 2, keys);
    }

    private void press(int held, int released, int[] keys) {
        for (int key : keys) {
            // The key is released on the screen that took it, even if the press changed the
            // screen.
            BaseCanvas pressed = screen();
            pressed.keyPressed(key);
            step(held);
            pressed.keyReleased(key);
            step(released);
        }
    }

    /** From switch-on to the main menu. */
    Phone atMainMenu() {
        until("the main menu", () -> state() == 1);
        return this;
    }

    Object get(String name) {
        return get(screen(), name);
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            // With a null target, only a static field can be set.
            field(type, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up the superclasses, so a field declared in BaseCanvas is found from a subclass
        // instance.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
