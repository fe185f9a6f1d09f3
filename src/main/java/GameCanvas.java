/*
 * Drives the canvas: paint times each frame and either draws the loading bar or calls render,
 * which dispatches on the static state to the intro, loading screen, menu or current game screen.
 * Key presses and releases are routed by the same state, and while the activation screen runs it
 * takes over both painting and key presses. The intro steps on its own frame counter through logo,
 * rotating title and a sound-choice screen, and a sound-choice key moves state to loading with the
 * menu queued as nextState. Screen size, frame count, last key event and state are static fields
 * shared across classes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ── app shell ──────────────────────────────────────────────────────
// This class handles the phone screen, key input, and the loading bar.
public final class GameCanvas extends Canvas {
    public Graphics gfx;
    public BubbleGame currentScreen;
    public WheelScreen menu;
    public MidiPlayer music;
    public ActivationScreen engine = null;

    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    /**
     * Extra milliseconds added to every frame's computed delay.
     */
    public static byte frameDelay;
    /**
     * The delay computed by the last painted frame, in milliseconds.
     */
    public byte frameTime;
    public boolean loading = false;
    public static boolean inputEnabled = true;
    // Set when a saved game is continued from the main menu.
    public static boolean gameContinued = false;

    public static int loadProgress;
    public static int lastKey;
    public static int lastEvent;      // 111110 = press, 111111 = release
    // -1 means no screen transition is pending.
    public static byte nextState = -1;

    // Engine state flow.
    public static final byte STATE_INTRO = 0;
    public static final byte STATE_LOADING = 1;
    public static final byte STATE_MENU = 2;
    public static final byte STATE_GAMEPLAY = 3;
    public static byte state = STATE_INTRO;

    public int introFrames;
    public byte introCounter;

    public GameCanvas() {
        // The screen size is fixed here rather than read from the canvas.
        screenWidth = 240;
        screenHeight = 320;
        setFullScreenMode(true);
        engine = new ActivationScreen(screenWidth, screenHeight);
        // The rotation table is built once before the intro needs a rotated draw.
        RotationMath.initTable();
    }

    public final void paint(Graphics graphics) {
        gfx = graphics;
        if (!loading) {
            long startTime = System.currentTimeMillis();
            frameCount++;
            render(graphics);
            // The frame budget is 50 ms: a render of 20 ms with frameDelay 0 leaves 30, while a 60
            // ms render gives -10 and is raised to 1.
            long delay = 50L - (System.currentTimeMillis() - startTime) + frameDelay;
            if (delay < 1L) {
                delay = 1L;
            }
            frameTime = (byte) delay;
        } else {
            // The bar is 100 by 5 and centred, since minus binds tighter than shift: (240 - 100)
            // >> 1 = 70 and (320 - 15) >> 1 = 152.
            LoadScreen.instance.drawLoadingBar(graphics, loadProgress, screenWidth - 100 >> 1, screenHeight - 15 >> 1, 100, 5, 16777215, 15896053, 16711680);
        }
    }

    public final void render(Graphics graphics) {
        // The activation screen takes over the canvas while it is running.
        if (ActivationScreen.running) {
            engine.paint(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case STATE_INTRO:
                // The counter stops at 56, so drawIntro sees 1 through 55 once each and then 56 on
                // every later frame.
                if (introFrames <= 55) {
                    introFrames++;
                }
                drawIntro();
                break;
            case STATE_LOADING:
                LoadScreen.instance.drawState(graphics);
                break;
            case STATE_MENU:
                menu.paint(graphics);
                break;
            case STATE_GAMEPLAY:
                currentScreen.paintHook(graphics);
                break;
        }
    }

    public final void refresh() {
        // Requests a repaint of the whole screen.
        repaint(0, 0, screenWidth, screenHeight);
    }

    // ── intro & resource setup ──────────────────────────────────────
    public final void drawIntro() {
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        // Intro assets are loaded in stages as the intro frames advance.
        if (introFrames > 0 && introFrames <= 10) {
            if (LoadScreen.imgLogo == null) {
                LoadScreen.imgLogo = LoadScreen.instance.loadImage("/img/img.toyeeb", 13);
            }
            gfx.drawImage(LoadScreen.imgLogo, screenWidth - LoadScreen.imgLogo.getWidth() >> 1, screenHeight - LoadScreen.imgLogo.getHeight() >> 1, 0);
        } else if (introFrames > 10 && introFrames < 55) {
            if (LoadScreen.imgTitle == null) {
                LoadScreen.imgLogo = null;
                LoadScreen.imgTitle = LoadScreen.instance.loadImage("/img/img.toyeeb", 14);
                LoadScreen.menuBgImage = LoadScreen.instance.loadImage("/img/img.toyeeb", 15);
            }
            byte step;
            // counter is capped at 25 before passing to graphics calls
            if (introCounter < 25) {
                step = ++introCounter;
            } else {
                step = 25;
            }
            RotationMath.drawRotatedImage(gfx, step, 25, false, LoadScreen.menuBgImage, screenWidth - LoadScreen.menuBgImage.getWidth() >> 1, screenHeight - LoadScreen.menuBgImage.getHeight() >> 1, RotationMath.precision);
        } else if (introFrames == 55) {
            LoadScreen.imgTitle = null;
            LoadScreen.menuBgImage = null;
            LoadScreen.imgExit = LoadScreen.instance.loadImage("/img/img.toyeeb", 28);
            LoadScreen.imgHud = LoadScreen.instance.loadImage("/img/img.toyeeb", 10);
            // keyPressed ignores intro keys while music is null, so the sound choice is only
            // accepted from this frame on.
            music = new MidiPlayer();
        } else {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            gfx.drawImage(LoadScreen.imgExit, screenWidth >> 1, screenHeight >> 1, 3);
            // imgHud holds three frames side by side. The first goes at the bottom left and
            // the second at the bottom right.
            int frameWidth = LoadScreen.imgHud.getWidth() / 3;
            int height = LoadScreen.imgHud.getHeight();
            DrawUtil.drawClippedImage(gfx, 5, screenHeight - height - 5, frameWidth, height, 0, 0, LoadScreen.imgHud);
            DrawUtil.drawClippedImage(gfx, screenWidth - frameWidth - 5, screenHeight - height - 5, frameWidth, height, -frameWidth, 0, LoadScreen.imgHud);
        }
    }

    // ── input routing ───────────────────────────────────────────────
    public final void keyPressed(int keyCode) {
        // The activation screen receives key presses even while inputEnabled is false.
        if (ActivationScreen.running) {
            engine.handleKey(keyCode);
            return;
        }
        if (!inputEnabled) {
            return;
        }
        // PassModeGame.paintHook reads these each frame and repeats aim handling while the event
        // is still a press.
        lastEvent = 111110;
        lastKey = keyCode;
        switch (state) {
            case STATE_INTRO:
                if (music == null) {
                    return;
                }
                switch (keyCode) {
                    // Key -7 chooses no sound, while -6, -5 and 53 choose sound. All of them
                    // go through loading to the menu.
                    case -7:
                        LoadScreen.imgExit = null;
                        music.soundChosen = false;
                        LoadScreen.imgHud = null;
                        LoadScreen.state = 0;
                        state = STATE_LOADING;
                        // The menu is queued as the state to reach once loading finishes.
                        nextState = STATE_MENU;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        LoadScreen.imgExit = null;
                        LoadScreen.imgHud = null;
                        music.soundChosen = true;
                        LoadScreen.state = 0;
                        state = STATE_LOADING;
                        nextState = STATE_MENU;
                        // The -7 case breaks and this one returns; both leave the method, since
                        // nothing follows the switch.
                        return;
                }
                break;
            case STATE_MENU:
                menu.dispatchKey(keyCode);
                break;
            case STATE_GAMEPLAY:
                if (currentScreen != null) {
                    currentScreen.handlePlayKey(keyCode);
                    // The held keys are tracked after every gameplay key.
                    currentScreen.trackHeldKey();
                }
                break;
        }
    }

    /**
     * There is no activation-screen check here; a release only records the event and, in gameplay,
     * forwards it to the current screen.
     */
    public final void keyReleased(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        lastEvent = 111111;
        lastKey = keyCode;
        switch (state) {
            case STATE_MENU:
                break;
            case STATE_GAMEPLAY:
                currentScreen.handleRelease(keyCode);
                break;
        }
    }
}
