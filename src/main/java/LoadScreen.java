/*
 * Shows a loading screen while it loads images and sets up the menu or a game scene. drawState
 * picks a loader from the static state byte. Each loader loads its images into shared static
 * fields and calls setLoadStep between loads, so the progress bar is repainted as the work goes
 * on. drawLoadingBar draws that bar, and once progress reaches the bar width it moves GameCanvas
 * from state to nextState. Every image is cut out of one resource pack by loadImage, and an image
 * is loaded only while its field is still null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadScreen {
    public static LoadScreen instance = new LoadScreen(ThisMIDlet.instance.canvas);
    public GameCanvas canvas;

    public static byte state;

    public static Image imgLogo, imgTitle, imgMenuBg, imgStart, imgSettings, imgExit, imgHud,
            imgUnfilled, imgFilled, imgChallengeBg, imgStage, imgYellowFrame,
            imgCursor, imgPlay, imgBlackLayer, imgFrame, imgBlue,
            imgInfoBar, imgLeft, imgDashPanel, imgWin, imgInfoInput,
            imgAD, imgTime, imgLucky, imgCoin, imgDirection, imgFries,
            scoreImage, dialogImage, menuBgImage, hintImage, settingsImage, panelImage;

    public LoadScreen(GameCanvas guicanvas) {
        canvas = guicanvas;
    }

    /**
     * Values 2 and any unknown state fall through and draw nothing, so no loading work runs and
     * the bar never advances.
     */
    public final void drawState(Graphics g) {
        switch (state) {
            case 0:
                drawMenuLoad(g);
                return;
            case 1:
                drawCommonLoad(g);
                return;
            case 3:
                drawSutraLoad(g);
                return;
            case 4:
                drawPassLoad(g);
                return;
            case 5:
                drawContinueSutra(g);
                return;
            case 6:
                drawContinuePass(g);
                return;
            case 7:
                drawResetToMenu(g);
                return;
            case 8:
                drawPreloadImages(g);
                return;
            case 9:
                drawFinishLoad(g);
                return;
            case 2:
            default:
        }
    }

    /**
     * readRecords runs after loadScoreTable and uses the same recordName, so the records it
     * returns come after that table call.
     */
    private void drawFinishLoad(Graphics g) {
        setLoadStep(g, 5);
        setLoadStep(g, 15);
        setLoadStep(g, 25);
        setLoadStep(g, 35);
        canvas.currentScreen.loadScoreTable(canvas.currentScreen.recordName, canvas.currentScreen.codeMenu.readEntry(), String.valueOf(canvas.currentScreen.score));
        setLoadStep(g, 45);
        setLoadStep(g, 55);
        setLoadStep(g, 65);
        setLoadStep(g, 75);
        setLoadStep(g, 85);
        canvas.currentScreen.records = canvas.currentScreen.readRecords(canvas.currentScreen.recordName);
        setLoadStep(g, 100);
    }

    /**
     * Because of the null checks, images that an earlier loader already filled are not read again,
     * and only the progress steps are shown.
     */
    private void drawPreloadImages(Graphics g) {
        setLoadStep(g, 15);
        if (imgFries == null) {
            imgFries = loadImage("/img/img.toyeeb", 11);
        }
        setLoadStep(g, 45);
        if (imgAD == null) {
            imgAD = loadImage("/img/img.toyeeb", 23);
        }
        setLoadStep(g, 90);
        if (imgHud == null) {
            imgHud = loadImage("/img/img.toyeeb", 10);
        }
        setLoadStep(g, 100);
    }

    /**
     * currentScreen is dropped before the menu load, but an existing canvas.menu is kept, because
     * drawMenuLoad creates a WheelScreen only when none is set.
     */
    private void drawResetToMenu(Graphics g) {
        canvas.currentScreen = null;
        drawMenuLoad(g);
    }

    /**
     * The pass load builds a fresh PassModeGame first, so chooseRecordSlot and onGameEnd act on
     * the new scene and not on the old one.
     */
    private void drawContinuePass(Graphics g) {
        drawPassLoad(g);
        canvas.currentScreen.chooseRecordSlot();
        canvas.currentScreen.onGameEnd();
        GameCanvas.gameContinued = true;
    }

    /**
     * For SutraScene, onGameEnd loads the "SutraMap" save, so the new scene takes back the saved
     * board.
     */
    private void drawContinueSutra(Graphics g) {
        drawSutraLoad(g);
        canvas.currentScreen.chooseRecordSlot();
        canvas.currentScreen.onGameEnd();
        GameCanvas.gameContinued = true;
    }

    private void drawSutraLoad(Graphics g) {
        // Clearing the menu and creating a new scene replaces any scene that came before, while
        // images already loaded stay in the static fields for reuse.
        canvas.menu = null;
        canvas.currentScreen = new SutraScene();
        if (imgCursor == null) {
            imgCursor = loadImage("/img/img.toyeeb", 8);
        }
        setLoadStep(g, 5);
        if (imgYellowFrame == null) {
            imgYellowFrame = loadImage("/img/img.toyeeb", 25);
        }
        if (imgHud == null) {
            imgHud = loadImage("/img/img.toyeeb", 10);
        }
        setLoadStep(g, 15);
        if (imgChallengeBg == null) {
            imgChallengeBg = loadImage("/img/img.toyeeb", 3);
        }
        setLoadStep(g, 25);
        if (imgUnfilled == null) {
            imgUnfilled = loadImage("/img/img.toyeeb", 4);
        }
        setLoadStep(g, 35);
        if (imgStage == null) {
            imgStage = loadImage("/img/img.toyeeb", 0);
        }
        setLoadStep(g, 45);
        if (imgInfoBar == null) {
            imgInfoBar = loadImage("/img/img.toyeeb", 20);
        }
        setLoadStep(g, 55);
        if (imgLeft == null) {
            imgLeft = loadImage("/img/img.toyeeb", 5);
        }
        setLoadStep(g, 65);
        if (imgDirection == null) {
            imgDirection = loadImage("/img/img.toyeeb", 24);
        }
        setLoadStep(g, 75);
        if (imgLucky == null) {
            imgLucky = loadImage("/img/img.toyeeb", 27);
        }
        setLoadStep(g, 85);
        // The game track (1) plays only when sound has been chosen; the menu loader plays track 0
        // instead.
        if (canvas.music.soundChosen) {
            canvas.music.play((byte) 1);
        }
        setLoadStep(g, 100);
    }

    private void drawPassLoad(Graphics g) {
        canvas.menu = null;
        canvas.currentScreen = new PassModeGame();
        if (imgCursor == null) {
            imgCursor = loadImage("/img/img.toyeeb", 8);
        }
        setLoadStep(g, 5);
        if (imgYellowFrame == null) {
            imgYellowFrame = loadImage("/img/img.toyeeb", 25);
        }
        if (imgHud == null) {
            imgHud = loadImage("/img/img.toyeeb", 10);
        }
        if (imgChallengeBg == null) {
            imgChallengeBg = loadImage("/img/img.toyeeb", 3);
        }
        setLoadStep(g, 25);
        if (imgInfoBar == null) {
            imgInfoBar = loadImage("/img/img.toyeeb", 20);
        }
        if (imgInfoInput == null) {
            imgInfoInput = loadImage("/img/img.toyeeb", 26);
        }
        setLoadStep(g, 45);
        if (imgUnfilled == null) {
            imgUnfilled = loadImage("/img/img.toyeeb", 4);
        }
        if (imgStage == null) {
            imgStage = loadImage("/img/img.toyeeb", 0);
        }
        setLoadStep(g, 55);
        if (imgLeft == null) {
            imgLeft = loadImage("/img/img.toyeeb", 5);
        }
        if (imgDirection == null) {
            imgDirection = loadImage("/img/img.toyeeb", 24);
        }
        if (imgLucky == null) {
            imgLucky = loadImage("/img/img.toyeeb", 27);
        }
        setLoadStep(g, 80);
        if (canvas.music.soundChosen) {
            canvas.music.play((byte) 1);
        }
        setLoadStep(g, 100);
    }

    private void drawCommonLoad(Graphics g) {
        setLoadStep(g, 5);
        if (imgInfoBar == null) {
            imgInfoBar = loadImage("/img/img.toyeeb", 20);
        }
        setLoadStep(g, 15);
        if (imgAD == null) {
            imgAD = loadImage("/img/img.toyeeb", 23);
        }
        setLoadStep(g, 25);
        if (imgFries == null) {
            imgFries = loadImage("/img/img.toyeeb", 11);
        }
        setLoadStep(g, 35);
        if (imgSettings == null) {
            imgSettings = loadImage("/img/img.toyeeb", 18);
        }
        setLoadStep(g, 65);
        if (imgChallengeBg == null) {
            imgChallengeBg = loadImage("/img/img.toyeeb", 3);
        }
        setLoadStep(g, 89);
        setLoadStep(g, 100);
    }

    private void drawMenuLoad(Graphics g) {
        setLoadStep(g, 5);
        if (canvas.menu == null) {
            canvas.menu = new WheelScreen(canvas);
        }
        setLoadStep(g, 15);
        if (imgStart == null) {
            imgStart = loadImage("/img/img.toyeeb", 17);
        }
        setLoadStep(g, 25);
        if (imgSettings == null) {
            imgSettings = loadImage("/img/img.toyeeb", 18);
        }
        setLoadStep(g, 35);
        if (imgUnfilled == null) {
            imgUnfilled = loadImage("/img/img.toyeeb", 4);
        }
        setLoadStep(g, 45);
        if (imgFilled == null) {
            imgFilled = loadImage("/img/img.toyeeb", 1);
        }
        setLoadStep(g, 55);
        if (imgStage == null) {
            imgStage = loadImage("/img/img.toyeeb", 0);
        }
        setLoadStep(g, 65);
        if (imgMenuBg == null) {
            imgMenuBg = loadImage("/img/img.toyeeb", 2);
        }
        setLoadStep(g, 75);
        if (imgBlue == null) {
            imgBlue = loadImage("/img/img.toyeeb", 7);
        }
        setLoadStep(g, 85);
        if (canvas.music.soundChosen) {
            canvas.music.play((byte) 0);
        }
        setLoadStep(g, 100);
    }

    /**
     * The loading flag is set only while refresh and serviceRepaints run, so the paint that
     * serviceRepaints waits for sees it set, and other paints see it cleared.
     */
    private void setLoadStep(Graphics g, int progress) {
        GameCanvas.loadProgress = progress;
        canvas.loading = true;
        canvas.refresh();
        canvas.serviceRepaints();
        canvas.loading = false;
    }

    /**
     * progress is clamped to barWidth, and reaching barWidth ends the load, so a bar narrower than
     * 100 finishes early. For example, with barWidth 80 a step of 85 clamps to 80 and switches
     * state.
     */
    public final void drawLoadingBar(Graphics g, int progress, int x, int y, int barWidth, int barHeight, int bgCol, int borderCol, int fillCol) {
        if (progress > barWidth) {
            progress = barWidth;
        }
        g.setColor(16777200);
        // Clears the whole screen before drawing, because each step repaints the full frame.
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(bgCol);
        g.fillRect(x, y, barWidth, 4);
        g.setColor(borderCol);
        g.drawRect(x, y, barWidth, 4);
        g.setColor(fillCol);
        // The fill sits inside the 4-pixel outline and is 1 pixel high. Its width is progress-3,
        // so at progress 3 or less it is zero or negative and nothing is filled.
        g.fillRect(x + 2, y + 2, progress - 3, 1);
        DrawUtil.drawOutlinedText(g, "加载中..." + progress + "%", x,
                y - g.getFont().getHeight() - 5,
                16777215, 16075310, 0);
        // Resetting nextState to -1 and loadProgress to 0 leaves nothing pending, so the following
        // load starts from an empty bar.
        if (progress >= barWidth) {
            GameCanvas.state = GameCanvas.nextState;
            GameCanvas.nextState = -1;
            GameCanvas.loadProgress = 0;
        }
    }

    // The pack starts with a table of 4-byte entry offsets; each entry begins with its own 4-byte size.
    public final Image loadImage(String res, int entry) {
        // Any failure, including a missing resource or a short read, is caught and returns null,
        // so the field stays null and a later loader tries again.
        byte[] buf;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(res));
            // For example, with entry 2 the first 8 bytes are skipped, and the next 4 bytes
            // give entry 2's offset.
            buf = new byte[entry * 4];
            in.readFully(buf);
            byte[] b = new byte[4];
            in.readFully(b);
            int length = ((b[0] << 24) & 0xff000000) | ((b[1] << 16) & 0xff0000) | ((b[2] << 8) & 0xff00) | (b[3] & 0xff);
            // This skips from the current position (entry*4+4) to the entry. With offset 100
            // and entry 2, that skips 88 bytes.
            buf = new byte[length - entry * 4 - 4];
            in.readFully(buf);
            in.readFully(b);
            // The entry size counts its own 4-byte header, so the data that follows is length-4
            // bytes. For example, a size of 1004 gives 1000 bytes of image data.
            length = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
            buf = new byte[length - 4];
            in.readFully(buf, 0, buf.length);
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Load Data Error");
            System.gc();
            return null;
        }
        // This call is outside the try, so bytes that cannot be decoded into an image throw to the
        // caller instead of returning null.
        return Image.createImage(buf, 0, buf.length);
    }
}
