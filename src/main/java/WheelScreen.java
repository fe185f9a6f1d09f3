/*
 * Runs the title screen: a ring of eight sprites spins and collapses to a blinking start image,
 * and after a key press it closes and grows off screen before the main menu's seven entries slide
 * in from random offsets. Both paint and dispatchKey switch on state, so one field decides what is
 * drawn and which handler gets keys; -1 runs the wheel and main menu, and other values show a
 * two-entry submenu, records, help, a panel or scrolling text. Inside state -1, phase only moves
 * forward, from 0 (measure sheets) to 1 (wheel) to 2 (menu). Menu rows, the submenu and the wheel
 * all cut frames out of sprite sheets held by LoadScreen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class WheelScreen extends ScoreScreen {
    public byte menuIndex = 0;
    /**
     * -1 shows the wheel and main menu; 0 and 1 are the submenus opened from main-menu entries 0
     * and 1, which are drawn over that menu, and 2 to 6 are set by the other entries.
     */
    public byte state = -1;
    /**
     * 0 measures the sheets, 1 animates the wheel, 2 shows the main menu; it is never set
     * backwards.
     */
    private byte phase = 0;
    /**
     * Ring radius in pixels around (centerX, centerY), changed by 10 each wheel frame.
     */
    private short radius = 105;
    private short centerX = 65;
    private short centerY = 175;
    private int wheelX;
    private int wheelY;
    private int angle;
    /**
     * Degrees added to angle each frame; it grows by 2 from 1 and stops at 31, so the wheel speeds
     * up and then spins steadily.
     */
    private short angleStep = 1;
    private short frameWidth;
    private short frameHeight;
    private short halfWidth;
    private short itemHeight;
    /**
     * Becomes true once the ring has collapsed and idles at radius 45 with the start image
     * blinking; after a key it stays true while the ring closes and turns false when the ring
     * starts growing.
     */
    private boolean shrinking = false;
    private boolean finished = false;
    /**
     * Row 0 holds x and row 1 holds y offsets of the five visible menu rows; phase 2 moves each
     * one 10 toward zero per frame.
     */
    private short[][] offsets = new short[2][5];
    /**
     * row is the highlighted visible row (0 to 4) and scroll the first entry shown (0 to 2); the
     * key handling keeps menuIndex equal to row + scroll.
     */
    private byte row = 0;
    private byte scroll = 0;
    /**
     * Selected submenu entry, 0 or 1; both submenus share it and it is not reset when a submenu
     * closes.
     */
    private byte column = 0;
    /**
     * Sheet rows of imgSettings that hold the two submenu labels.
     */
    private final byte[] columnRows = {7, 8};
    /**
     * Sheet row for each main-menu entry; it is indexed by i + scroll, at most 4 + 2 = 6.
     */
    private final byte[] rowOffsets = {0, 1, 2, 3, 4, 5, 6};
    private int baseX = 35;
    private int baseY = 144;
    private int boardWidth = 60;
    public GameCanvas canvas;
    public Random random = new Random();

    public WheelScreen(GameCanvas gameCanvas) {
        super(gameCanvas);
        this.canvas = gameCanvas;
        randomizeOffsets();
    }

    /**
     * nextInt() % 150 lies in -149..149, and /10*10 truncates toward zero to a multiple of 10 in
     * -140..140 (for example -137 becomes -130). Being a multiple of 10 lets the 10-step moves in
     * drawGame land exactly on 0, which isCleared needs.
     */
    public final void randomizeOffsets() {
        for (int i = 0; i < this.offsets[0].length; i++) {
            this.offsets[0][i] = (short) (this.random.nextInt() % 150 / 10 * 10);
            this.offsets[1][i] = (short) (this.random.nextInt() % 150 / 10 * 10);
        }
    }

    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                drawGame(graphics);
                // For state 0 the submenu sits at y 144 and for state 1 one row lower; menuIndex 0
                // or 1 implies scroll 0, so this lines it up with the main-menu row that opened
                // it.
                drawMenu(graphics, this.baseX + this.boardWidth, 144 + this.state * (this.itemHeight + 2));
                return;
            case 1:
                drawGame(graphics);
                drawMenu(graphics, this.baseX + this.boardWidth, 144 + this.state * (this.itemHeight + 2));
                return;
            case 2:
                paintRecords(graphics);
                return;
            case 3:
                paintMenu(graphics);
                return;
            case 4:
                graphics.drawImage(LoadScreen.imgMenuBg, 0, 0, 0);
                drawPanel(graphics, this.baseX, this.baseY, 16310518, false);
                return;
            case 5:
                drawText(graphics);
                return;
            case 6:
                return;
            default:
                drawGame(graphics);
                return;
        }
    }

    /**
     * Draws the two-entry submenu at (x, y): a highlight bar under the selected column, a frame,
     * both labels from the right half of imgSettings, and then the selected label again from the
     * left half, with a flickering marker to its right.
     */
    public final void drawMenu(Graphics graphics, int x, int y) {
        graphics.setColor(16766204);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Each entry takes itemHeight + 2 pixels, so column picks which slot gets the bar.
        graphics.fillRect(x - 5, y + (this.itemHeight + 2) * this.column, this.boardWidth, 16);
        DrawUtil.drawFrame(graphics, x - 5, y - 4, this.boardWidth, 43, 14315734, LoadScreen.imgStage);
        for (int i = 0; i < 2; i++) {
            DrawUtil.drawClippedImage(graphics, x + this.boardWidth / 2 - this.halfWidth / 2 - 5, y + (this.itemHeight + 2) * i, this.halfWidth, this.itemHeight, -this.halfWidth, -this.columnRows[i] * this.itemHeight, LoadScreen.imgSettings);
        }
        DrawUtil.drawClippedImage(graphics, x + this.boardWidth / 2 - this.halfWidth / 2 - 5, y + (this.itemHeight + 2) * this.column, this.halfWidth, this.itemHeight, 0, -this.columnRows[this.column] * this.itemHeight, LoadScreen.imgSettings);
        // (nextInt() >>> 1) is never negative, so % 2 picks the left or right half of imgFilled
        // at random on each frame.
        DrawUtil.drawClippedImage(graphics, x + this.boardWidth, y - 7 + (this.itemHeight + 2) * this.column, LoadScreen.imgFilled.getWidth() >> 1, LoadScreen.imgFilled.getHeight(), (-LoadScreen.imgFilled.getWidth() >> 1) * ((this.random.nextInt() >>> 1) % 2), 0, LoadScreen.imgFilled);
    }

    /**
     * Draws the wrapped lines of the about text over a background that is loaded the first time it
     * is needed and then kept in LoadScreen.
     */
    public final void drawText(Graphics graphics) {
        if (LoadScreen.imgChallengeBg == null) {
            LoadScreen.imgChallengeBg = LoadScreen.instance.loadImage("/img/img.toyeeb", 3);
        }
        textWidth = GameCanvas.screenWidth - 25;
        graphics.drawImage(LoadScreen.imgChallengeBg, 0, 0, 0);
        int centerX = GameCanvas.screenWidth / 2;
        int centerY = GameCanvas.screenHeight / 2;
        // The screen height less 30, divided by the line pitch, gives the line count; for example
        // a 320-pixel screen with a 14-pixel font fits 290 / 16 = 18 lines, capped at lines.length
        // so short texts don't over-read.
        visibleLines = (GameCanvas.screenHeight - 30) / (font.getHeight() + 2);
        if (visibleLines > lines.length) {
            visibleLines = lines.length;
        }
        drawTextList(graphics, lines, visibleLines, lineHeight, centerX, centerY, 1, 1, scrollOffset);
    }

    public final void drawGame(Graphics graphics) {
        graphics.drawImage(LoadScreen.imgMenuBg, 0, 0, 0);
        switch (this.phase) {
            case 0:
                // The first frame only measures the sheets and draws no wheel: imgUnfilled holds
                // 8 frames side by side, and imgSettings has 2 columns of 12 rows.
                this.frameWidth = (short) (LoadScreen.imgUnfilled.getWidth() / 8);
                this.frameHeight = (short) LoadScreen.imgUnfilled.getHeight();
                this.halfWidth = (short) (LoadScreen.imgSettings.getWidth() / 2);
                this.itemHeight = (short) (LoadScreen.imgSettings.getHeight() / 12);
                this.phase = 1;
                return;
            case 1:
                // Each of the eight sheet frames sits 45 degrees further round the ring; y is
                // subtracted because screen y grows downward.
                for (int i = 0; i < 8; i++) {
                    // (450 - a) % 360 turns the sine lookup into a cosine
                    this.wheelX = RotationMath.sineTable[(450 - (this.angle + i * 45) % 360) % 360] * this.radius / 1000 + this.centerX;
                    this.wheelY = this.centerY - RotationMath.sineTable[(this.angle + i * 45) % 360] * this.radius / 1000;
                    DrawUtil.drawClippedImage(graphics, this.wheelX, this.wheelY, this.frameWidth, this.frameHeight, -this.frameWidth * i, 0, LoadScreen.imgUnfilled);
                }
                // After a key from radius 45 the ring closes 45, 35, 25, 15, 5, then grows 15, 25
                // ... 155, and at 155 the menu phase starts and the start image is released.
                if (this.finished) {
                    if (this.radius > 10 && this.shrinking) {
                        this.radius -= 10;
                    } else {
                        this.shrinking = false;
                        if (this.radius < 150) {
                            this.radius += 10;
                        } else {
                            this.phase = 2;
                            LoadScreen.imgStart = null;
                        }
                    }
                    // The shrinking test matters: imgStart is set to null when phase 2
                    // starts, and shrinking is always false by then, so the blink never draws a
                    // null image.
                    if (GameCanvas.frameCount % 5 < 3 && this.shrinking) {
                        graphics.drawImage(LoadScreen.imgStart, this.centerX - LoadScreen.imgStart.getWidth() / 2 + 5, this.centerY - LoadScreen.imgStart.getHeight() / 2 + 5, 0);
                    }
                } else if (this.radius > 10 && !this.shrinking) {
                    this.radius -= 10;
                } else {
                    this.shrinking = true;
                    if (this.radius < 30) {
                        this.radius += 10;
                    } else {
                        this.radius = 45;
                    }
                    if (GameCanvas.frameCount % 5 < 3) {
                        graphics.drawImage(LoadScreen.imgStart, this.centerX - LoadScreen.imgStart.getWidth() / 2 + 5, this.centerY - LoadScreen.imgStart.getHeight() / 2 + 5, 0);
                    }
                }
                // Keeps angle in 0..359 so the table indexes above stay in range.
                this.angle = (this.angle += this.angleStep) % 360;
                if (this.angleStep < 30) {
                    this.angleStep += 2;
                    return;
                }
                break;
            case 2:
                // Draws the five visible entries from the right half of imgSettings, shifted by
                // scroll, at their current offsets, then moves each offset one step of 10 toward
                // zero; the starting multiples of 10 make the offsets reach exactly 0 within 14
                // frames.
                for (int i = 0; i <= 4; i++) {
                    DrawUtil.drawClippedImage(graphics, this.baseX + this.offsets[0][i] + this.boardWidth / 2 - this.halfWidth / 2 - 5, this.baseY + (this.itemHeight + 2) * i + this.offsets[1][i], this.halfWidth, this.itemHeight, -this.halfWidth, -this.rowOffsets[i + this.scroll] * this.itemHeight, LoadScreen.imgSettings);
                    if (this.offsets[1][i] > 0) {
                        this.offsets[1][i] -= 10;
                    } else if (this.offsets[1][i] < 0) {
                        this.offsets[1][i] += 10;
                    }
                    if (this.offsets[0][i] > 0) {
                        this.offsets[0][i] -= 10;
                    } else if (this.offsets[0][i] < 0) {
                        this.offsets[0][i] += 10;
                    }
                }
                graphics.setColor(16310518);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(this.baseX - 5, this.baseY + (this.itemHeight + 2) * this.row, this.boardWidth, 16);
                // The highlighted entry is drawn again from the left half of the sheet on top of
                // its bar, using menuIndex, which equals row + scroll.
                DrawUtil.drawClippedImage(graphics, this.baseX + this.offsets[0][this.row] + this.boardWidth / 2 - this.halfWidth / 2 - 5, this.baseY + (this.itemHeight + 2) * this.row + this.offsets[1][this.row], this.halfWidth, this.itemHeight, 0, -this.rowOffsets[this.menuIndex] * this.itemHeight, LoadScreen.imgSettings);
                if (this.state == -1) {
                    DrawUtil.drawClippedImage(graphics, this.baseX + this.boardWidth + this.offsets[0][this.row], this.baseY - 7 + (this.itemHeight + 2) * this.row + this.offsets[1][this.row], LoadScreen.imgFilled.getWidth() >> 1, LoadScreen.imgFilled.getHeight(), (-LoadScreen.imgFilled.getWidth() >> 1) * ((this.random.nextInt() >>> 1) % 2), 0, LoadScreen.imgFilled);
                }
                DrawUtil.drawFrame(graphics, this.baseX - 5, this.baseY - 4, this.boardWidth, 100, 15878576, LoadScreen.imgStage);
                // The halves of imgBlue blink above the board when entries exist above menuIndex
                // and below it when entries exist below.
                if (this.menuIndex > 0 && GameCanvas.frameCount % 5 < 3) {
                    DrawUtil.drawClippedImage(graphics, this.baseX + 20, this.baseY - 14, LoadScreen.imgBlue.getWidth() / 2, LoadScreen.imgBlue.getHeight(), 0, 0, LoadScreen.imgBlue);
                }
                if (this.menuIndex < 6 && GameCanvas.frameCount % 5 < 3) {
                    DrawUtil.drawClippedImage(graphics, this.baseX + 20, this.baseY + 100 - 2, LoadScreen.imgBlue.getWidth() / 2, LoadScreen.imgBlue.getHeight(), -LoadScreen.imgBlue.getWidth() / 2, 0, LoadScreen.imgBlue);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true only when all ten offsets are zero, that is when the menu has finished sliding
     * in.
     */
    public final boolean isCleared() {
        int count = 0;
        for (int i = 0; i < this.offsets.length; i++) {
            for (int j = 0; j < this.offsets[i].length; j++) {
                if (this.offsets[i][j] == 0) {
                    count++;
                    if (count >= this.offsets.length * this.offsets[0].length) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets every offset to zero at once, so the menu jumps to its resting layout.
     */
    public final void clearOffsets() {
        for (int i = 0; i < this.offsets.length; i++) {
            for (int j = 0; j < this.offsets[i].length; j++) {
                if (this.offsets[i][j] != 0) {
                    this.offsets[i][j] = 0;
                }
            }
        }
    }

    /**
     * Sends a key to the handler of the current state; state 6 ignores keys and -1 goes to
     * handleGameKey.
     */
    public final void dispatchKey(int i) {
        switch (this.state) {
            case 0:
                handleModeSelectKey(i);
                return;
            case 1:
                handleModeSelectKey(i);
                return;
            case 2:
                handleModeKey(i);
                return;
            case 3:
                handleMenuKey(i);
                return;
            case 4:
                handleKey(i);
                return;
            case 5:
                handleScrollKey(i);
                return;
            case 6:
                return;
            default:
                handleGameKey(i);
                return;
        }
    }

    /**
     * Handles the submenu: -7 closes it back to the main menu, -6, -5 and 53 start a game, and
     * -1/50 and -2/56 move the selection up and down.
     */
    public final void handleModeSelectKey(int i) {
        switch (i) {
            case -7:
                this.state = -1;
                break;
            case -6:
            case -5:
            case 53:
                // The submenu and column choose the LoadScreen.state to load: state 0 gives 3 for
                // column 0 and 5 for column 1, and state 1 gives 4 and 6; each then goes through
                // the loading screen to gameplay.
                switch (this.column) {
                    case 0:
                        if (this.state == 0) {
                            LoadScreen.state = 3;
                            GameCanvas.state = GameCanvas.STATE_LOADING;
                            GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                            return;
                        } else if (this.state == 1) {
                            LoadScreen.state = 4;
                            GameCanvas.state = GameCanvas.STATE_LOADING;
                            GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        if (this.state == 0) {
                            LoadScreen.state = 5;
                            GameCanvas.state = GameCanvas.STATE_LOADING;
                            GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                            return;
                        } else if (this.state == 1) {
                            LoadScreen.state = 6;
                            GameCanvas.state = GameCanvas.STATE_LOADING;
                            GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                            break;
                        } else {
                            return;
                        }
                    default:
                        break;
                }
                return;
            case -2:
            case 56:
                // With only two entries, moving past either end wraps to the other one.
                this.column += 1;
                this.column = this.column > 1 ? 0 : this.column;
                return;
            case -1:
            case 50:
                this.column -= 1;
                this.column = this.column < 0 ? 1 : this.column;
                return;
        }
    }

    /**
     * On -7 drops the records and goes through the loading screen back to the menu, leaving state
     * at -1; other keys are ignored.
     */
    public final void onModeKey(int i) {
        switch (i) {
            case -7:
                this.records = null;
                LoadScreen.state = 0;
                GameCanvas.state = GameCanvas.STATE_LOADING;
                GameCanvas.nextState = GameCanvas.STATE_MENU;
                this.state = -1;
                return;
            default:
                return;
        }
    }

    /**
     * On -7 drops the wrapped text, rewinds its scroll and page, and returns to the main menu.
     */
    public final void onMenuKey(int i) {
        switch (i) {
            case -7:
                this.lines = null;
                this.scrollOffset = 0;
                this.page = 0;
                this.state = -1;
                return;
            default:
                return;
        }
    }

    /**
     * Any key returns to the main menu.
     */
    public final void onKey(int i) {
        this.state = -1;
    }

    /**
     * Scrolls the about text one line at a time; -7 drops the lines and returns to the main menu.
     */
    public final void handleScrollKey(int i) {
        switch (i) {
            case -7:
                this.lines = null;
                this.state = -1;
                return;
            case -2:
            case 56:
                // Scrolling stops once the last line is on screen; with 20 lines and 8 visible,
                // scrollOffset goes no higher than 12.
                if (this.visibleLines + this.scrollOffset < this.lines.length) {
                    this.scrollOffset++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * In phase 1 the listed keys end the wheel animation; in phase 2 keys act on the menu; in
     * phase 0 and any other phase keys are ignored.
     */
    public final void handleGameKey(int i) {
        switch (this.phase) {
            case 1:
                switch (i) {
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        this.finished = true;
                        return;
                    default:
                        return;
                }
            case 2:
                // A key pressed while entries are still sliding only snaps them into place and is
                // not otherwise acted on.
                if (isCleared()) {
                    switch (i) {
                        case -6:
                        case -5:
                        case 53:
                            switch (this.menuIndex) {
                                case 0:
                                    BubbleGame.firstRun = true;
                                    ActivationScreen.prefix = "经典";
                                    BubbleGame.loadSound("sutraModeTestGame");
                                    // The mode menu opens only if firstRun is still true after
                                    // loadSound, or the engine reports cleared. Otherwise
                                    // ActivationScreen.running is set and state stays -1.
                                    if (!BubbleGame.firstRun) {
                                        if (!this.canvas.engine.isCleared()) {
                                            ActivationScreen.running = true;
                                        } else {
                                            ActivationScreen.running = false;
                                        }
                                        if (ActivationScreen.running) {
                                            return;
                                        }
                                    }
                                    this.state = 0;
                                    return;
                                // Same gate as entry 0, but it opens submenu state 1.
                                case 1:
                                    BubbleGame.firstRun = true;
                                    ActivationScreen.prefix = "闯关";
                                    BubbleGame.loadSound("passModeTestGame");
                                    if (!BubbleGame.firstRun) {
                                        if (!this.canvas.engine.isCleared()) {
                                            ActivationScreen.running = true;
                                        } else {
                                            ActivationScreen.running = false;
                                        }
                                        if (ActivationScreen.running) {
                                            return;
                                        }
                                    }
                                    this.state = 1;
                                    return;
                                // Sets up the store and switches to the records screen by way of
                                // the loading screen.
                                case 2:
                                    LoadScreen.state = 1;
                                    GameCanvas.state = GameCanvas.STATE_LOADING;
                                    GameCanvas.nextState = GameCanvas.STATE_MENU;
                                    initStore();
                                    this.state = 2;
                                    return;
                                // The help text is wrapped to textWidth now so the state-3 screen
                                // has lines to draw.
                                case 3:
                                    this.lines = wrapText(readText("/text/playway.txt"), this.textWidth, this.font);
                                    this.state = 3;
                                    return;
                                case 4:
                                    this.state = 4;
                                    return;
                                case 5:
                                    this.lines = wrapText(readText("/text/about.txt"), this.textWidth, this.font);
                                    this.state = 5;
                                    return;
                                case 6:
                                    ThisMIDlet.quit();
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 56:
                            // Moving down first moves the highlight to the last visible row, then
                            // scrolls; past entry 6 both menuIndex and the view wrap to the top,
                            // keeping menuIndex == row + scroll.
                            this.menuIndex = (byte) (this.menuIndex + 1);
                            this.menuIndex = this.menuIndex > 6 ? (byte) 0 : this.menuIndex;
                            if (this.row < 4) {
                                this.row = (byte) (this.row + 1);
                                return;
                            }
                            this.scroll = (byte) (this.scroll + 1);
                            if (this.scroll > 2) {
                                this.scroll = 0;
                                this.row = 0;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            this.menuIndex = (byte) (this.menuIndex - 1);
                            this.menuIndex = this.menuIndex < 0 ? (byte) 6 : this.menuIndex;
                            if (this.row > 0) {
                                this.row = (byte) (this.row - 1);
                                return;
                            }
                            // Moving up mirrors moving down: the highlight rises to row 0, then
                            // the view scrolls, and above entry 0 everything wraps to entry 6 at
                            // row 4 with scroll 2.
                            this.scroll = (byte) (this.scroll - 1);
                            if (this.scroll < 0) {
                                this.scroll = 2;
                                this.row = 4;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    clearOffsets();
                    return;
                }
            default:
                return;
        }
    }
}
