import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ThisMIDlet in MicroEmulator with no window and drives it through the emulator's own key
 * events, so keys reach the canvas on the emulator's thread as on a phone.
 */
public final class HeadlessGame {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "ThisMIDlet"});
        waitUntil(new Condition() {
            public boolean holds() {
                return ThisMIDlet.instance != null && ThisMIDlet.instance.canvas != null;
            }
        });
    }

    /**
     * Runs the intro to the sound prompt, answers it with the given key and waits for the main
     * menu's wheel.
     */
    public static void startToMenu(int soundKey) throws Exception {
        start();
        waitUntil(new Condition() {
            public boolean holds() {
                return ThisMIDlet.instance.canvas.introFrames > 55;
            }
        });
        press(soundKey);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_MENU && ThisMIDlet.instance.canvas.menu != null;
            }
        });
    }

    /**
     * From the spinning wheel: stops it and waits for the menu list to stand still.
     */
    public static void openMenuList() throws Exception {
        final WheelScreen menu = ThisMIDlet.instance.canvas.menu;
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return ((Byte) get(menu, "phase")).byteValue() == 1;
            }
        });
        press(-5);
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return ((Byte) get(menu, "phase")).byteValue() == 2 && menu.isCleared();
            }
        });
    }

    /**
     * Picks main menu entry index from the list and confirms it.
     */
    public static void chooseMenuEntry(int index) throws Exception {
        WheelScreen menu = ThisMIDlet.instance.canvas.menu;
        while (menu.menuIndex != index) {
            press(-2);
        }
        press(-5);
    }

    /**
     * Chooses Classic (entry 0) or Pass (entry 1), then the mode box's new game, and waits until
     * the game is on screen.
     */
    public static void startMode(int entry) throws Exception {
        chooseMenuEntry(entry);
        press(-5);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_GAMEPLAY && ThisMIDlet.instance.canvas.currentScreen != null;
            }
        });
    }

    /**
     * A press and a release, each handled before this returns.
     */
    public static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    public static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess(ThisMIDlet.instance).getDisplayAccess().keyPressed(key);
        frames(2);
    }

    public static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess(ThisMIDlet.instance).getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /**
     * Waits until the canvas has painted n more frames.
     */
    public static void frames(int n) throws Exception {
        final int until = GameCanvas.frameCount + n;
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.frameCount >= until;
            }
        });
    }

    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Calls a method of the target's own class by name, private ones too.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
