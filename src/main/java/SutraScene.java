/*
 * Runs a bubble-shooter mode on top of BubbleGame, with its own record name and a save slot named
 * "SutraMap". The constructor marks the board as cleared, so the first paints refill it over
 * several frames before play starts. paintHook draws the board and HUD and, while no menu is open,
 * moves the game forward one step on each paint. onGameStart saves the map and onGameEnd loads it.
 */
import javax.microedition.lcdui.Graphics;

public final class SutraScene extends BubbleGame {
    /**
     * Rows still to push while the board refills; 5 means a fresh refill.
     */
    private byte countdown = 5;

    public SutraScene() {
        boardCleared = true;
        recordName = "SutraPHB";
        modeFilter = "Sutra";
        BubbleGame.saveSound("sutraModeTestGame");
    }

    public final void onGameStart() {
        saveGame("SutraMap");
    }

    public final void onGameEnd() {
        loadGame("SutraMap");
    }

    public final void paintHook(Graphics g) {
        g.drawImage(LoadScreen.imgChallengeBg, 0, 0, 0);
        // The board is drawn at an offset of (32, 27), and the translate is undone before the
        // score and HUD are drawn in screen coordinates.
        g.translate(32, 27);
        drawBorderTiles(g, -16, -19, 11, 14);
        DrawUtil.drawFrame(g, -3, -3, 118, 153, 14315734, LoadScreen.imgStage);
        DrawUtil.drawFrame(g, -3, 150, 20, 20, 14315734, LoadScreen.imgStage);
        g.drawImage(LoadScreen.imgCursor, 56 - (LoadScreen.imgCursor.getWidth() >> 1), 162 - (LoadScreen.imgCursor.getHeight() >> 1) + 1, 0);
        drawGrid(g);
        drawNext(g);
        drawActive(g);
        if (!menuOpen) {
            drawLaunchPreview(g);
        }
        g.translate(-32, -27);
        DrawUtil.drawNumberRightToLeft(g, score, GameCanvas.screenWidth - 16, 9, 7, 10, 0, LoadScreen.imgInfoBar);
        // Without the records menu, one HUD frame a third of the image wide sits at the bottom
        // right. With it, frames 0 and 2 sit in the two bottom corners.
        if (recordsMenu == null) {
            drawTopBar(g, GameCanvas.screenWidth - (LoadScreen.imgHud.getWidth() / 3) - 3, GameCanvas.screenHeight - LoadScreen.imgHud.getHeight() - 2, 0);
        } else {
            drawTopBar(g, 3, GameCanvas.screenHeight - LoadScreen.imgHud.getHeight() - 2, 0);
            drawTopBar(g, GameCanvas.screenWidth - (LoadScreen.imgHud.getWidth() / 3) - 3, GameCanvas.screenHeight - LoadScreen.imgHud.getHeight() - 2, 2);
        }
        // The game moves forward only while no menu is open, so opening a menu pauses it and
        // paints that menu instead.
        if (!menuOpen) {
            updateCountdown();
            updateBubbles();
            updateShooter();
            collideWithGrid();
            checkSweepDown();
            sweepClear();
            updateScore();
            updateWobble();
            applyPendingShift();
            updateMultiplier();
            handleAimKey(GameCanvas.lastKey);
        } else if (recordsMenu != null) {
            recordsMenu.paint(g);
        } else if (codeMenu != null) {
            codeMenu.paint(g);
        }
    }

    private void resetCountdown() {
        countdown = 5;
    }

    /**
     * Runs on frames whose count is a multiple of 5. Starting at 5, it resets the board and pushes
     * one row on each of five ticks, counting 5 down to 1 with input disabled. On the sixth tick
     * it sees 0, re-enables input, spawns the next and shooter bubbles, and clears boardCleared.
     */
    private void updateCountdown() {
        if (boardCleared && GameCanvas.frameCount % 5 == 0) {
            if (countdown > 0) {
                if (countdown == 5) {
                    reset();
                }
                pushRowDown();
                countdown--;
                setInputEnabled(false);
            } else {
                resetCountdown();
                setInputEnabled(true);
                spawnNext(-1);
                spawnShooter(-1);
                boardCleared = false;
            }
        }
    }

    /**
     * A new row is pushed once shotsSinceRow reaches rowInterval.
     */
    public final void onBubbleLanded() {
        if (shotsSinceRow >= rowInterval) {
            pushRowDown();
        }
    }
}
