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
     * Starts the MIDlet and waits until the intro has made the music player.
     */
    public static void startPastIntro() throws Exception {
        start();
        waitUntil(new Condition() {
            public boolean holds() {
                return ThisMIDlet.instance.canvas.music != null;
            }
        });
    }

    /**
     * Starts the MIDlet with sound off, at the shortest frame time, and a new game of main menu
     * entry 0 (Classic) or 1 (Pass).
     */
    public static BubbleGame startGame(int entry) throws Exception {
        startToMenu(-7);
        GameCanvas.frameDelay = -25;
        openMenuList();
        startMode(entry);
        return ThisMIDlet.instance.canvas.currentScreen;
    }

    /**
     * Waits until the game is ready to fire and no popped special is still flying to the shooter
     * (its landing would take the place of the shot).
     */
    public static void waitForShot(final BubbleGame game) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                for (int row = 0; row < game.grid.length; row++) {
                    for (int col = 0; col < game.grid[row].length; col++) {
                        Bubble bubble = game.grid[row][col];
                        if (bubble != null && (bubble.thrown || bubble.flying)) {
                            return false;
                        }
                    }
                }
                return !game.boardCleared && !game.busy && game.activeBubble != null && GameCanvas.inputEnabled;
            }
        });
    }

    /**
     * Types 1 1 0, makes the shot a type 17 with 8 and fires it straight up, which pops every
     * bubble of the colour it hits; waits for the score, then types 1 1 0 again.
     */
    public static void scoreWithAColourShot(final BubbleGame game) throws Exception {
        waitForShot(game);
        press('1');
        press('1');
        press('0');
        press('8');
        press(-5);
        waitUntil(new Condition() {
            public boolean holds() {
                return game.score > 0;
            }
        });
        press('1');
        press('1');
        press('0');
    }

    /**
     * Fires straight up until a bubble reaches row 12, then waits for the sweep to end.
     */
    public static void fireUntilTheSweep(final BubbleGame game) throws Exception {
        for (int shot = 0; shot < 60 && !game.warning; shot++) {
            waitUntil(new Condition() {
                public boolean holds() {
                    return !game.busy && game.activeBubble != null || game.warning;
                }
            });
            press(-5);
        }
        waitUntil(new Condition() {
            public boolean holds() {
                return game.sweepDone && game.pendingPoints == 0;
            }
        });
    }

    /**
     * Opens the in-game menu and confirms the entry at index.
     */
    public static void chooseInGameEntry(BubbleGame game, int index) throws Exception {
        press(-7);
        if (game.recordsMenu == null) {
            throw new AssertionError("no in-game menu");
        }
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-5);
    }

    /**
     * In-game menu entry 7, back to the main menu's list.
     */
    public static void backToMainMenu(BubbleGame game) throws Exception {
        chooseInGameEntry(game, 7);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_MENU;
            }
        });
        openMenuList();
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
