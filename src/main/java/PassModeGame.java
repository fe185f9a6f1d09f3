/*
 * Runs the pass mode on top of BubbleGame: each frame paintHook draws the board, the seven rain
 * slots and the level panels, then, unless a menu is open, runs the update steps in a fixed order.
 * A level's layout comes from /pass/pass<level>.txt and appears one row every fifth frame through
 * updateIdle or updateTurn, with input off until the last row is placed. Rain bubbles fill the
 * slots on a timer, launch upward together once all are full and attach where they hit the grid.
 * When the top row empties, drawScore rolls the level's points and drawPanel starts the next
 * level.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// ── pass mode game ─────────────────────────────────────────────────
// Each level reads its bubble layout from a resource file and lays it
// out one row every few frames. Bubbles collect in seven slots below the
// board and are launched upward together once every slot is filled.
// When the level ends a panel shows the points earned for it.
public final class PassModeGame extends BubbleGame {
    // falling bubble generator
    private byte spawnTimer = 0;
    /**
     * checkSpawn recomputes it every frame as 100 - level * 3, so level 0 waits 100 timer ticks
     * and level 25 waits 25.
     */
    private byte spawnInterval = 100;  // spawnInterval shrinks as the level goes up
    /**
     * A null slot is empty; bubbleTypes mirrors the slots with -1 for empty and is what saveState
     * writes.
     */
    private Bubble[] bubbles = new Bubble[7];
    private byte[] bubbleTypes = new byte[7];
    /**
     * True from the launch until every slot is empty again; spawnBubble adds nothing while it is
     * set.
     */
    private boolean scrolling = false;

    // level progression
    private byte level = 0;
    private byte phase = -1;      // -1 until a layout is loaded, then the rows still to appear
    private byte row = 0;         // next row to lay out

    // score calculation
    private int levelScore = 0;
    /**
     * tickTimer counts it up while the level runs; drawScore then turns a positive count into
     * levelScore and reuses the field as a countdown from -1 to -25, and consumesKey sets -26 to
     * jump to the last stage.
     */
    private int scoreDelta = 0;
    private int levelBonus = 0;

    // flow flags
    private boolean active = false;
    /**
     * Set by drawPanel when the panel opens; updateTurn then loads and lays out the next level and
     * clears it.
     */
    private boolean turnPending = false;
    private boolean showingLevel = false;
    private boolean awaitingInput = false;  // pending score prompt
    private boolean finished = false;       // all levels done

    // animation positions for the transition panel
    private int panelX = 70;
    private int panelY = 90;
    private boolean panelOpen = false;

    // spawn pacing and launch row position
    private IntervalTimer spawnPacer = new IntervalTimer();
    private IntervalTimer pacer = new IntervalTimer();
    /**
     * Tenths of a pixel, like every bubble position; 1750 puts the slot row at y = 175 pixels.
     */
    private int spawnX = 100;
    private int spawnY = 1750;
    /**
     * Just after a launch with this at 0, shiftBubbles moves slot 0 on the first frame, slots 0
     * and 1 on the second and so on, which staggers the launch.
     */
    private byte spawnIndex = 0;

    public PassModeGame() {
        recordName = "PassPHB";
        modeFilter = "Pass";
        saveSound("passModeTestGame");
    }

    /**
     * Writes timer, interval and level as single bytes followed by the seven slot types, under the
     * key s + recordSlot; loadState reads them back in the same order.
     */
    private void saveState(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(spawnTimer);
            out.writeByte(spawnInterval);
            out.writeByte(level);
            out.write(bubbleTypes);
            writeRecord(s + recordSlot, bytes.toByteArray());
            out.close();
            bytes.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only these fields come back from the record; everything else keeps what resetPass set in
     * onGameEnd.
     */
    private void loadState(String s) {
        DataInputStream in = new DataInputStream(readRecord(s + recordSlot));
        try {
            // A failed read is caught and printed, and the fields not yet read keep their current
            // values.
            spawnTimer = in.readByte();
            spawnInterval = in.readByte();
            level = in.readByte();
            in.read(bubbleTypes);
            // The slot bubbles are rebuilt from the restored types.
            restoreBubbles();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onGameStart() {
        // The base map goes under "PassMap" and the pass fields under "Pass"; onGameEnd reads the
        // same two keys.
        saveGame("PassMap");
        saveState("Pass");
    }

    public final void onGameEnd() {
        // Nothing is restored when loadGame reports no saved map.
        if (loadGame("PassMap")) {
            // resetPass runs first because loadState overwrites only timer, interval, level and
            // slot types.
            resetPass();
            // openPanel puts the level panel straight into its corner, skipping the slide.
            openPanel();
            loadState("Pass");
            // Setting active lets tickTimer and checkCleared run from the next frame.
            active = true;
        }
    }

    private void resetPass() {
        clearBubbles();
        spawnTimer = 0;
        scrolling = false;
        level = 0;
        phase = -1;
        row = 0;
        levelScore = 0;
        levelBonus = 0;
        scoreDelta = 0;
        turnPending = false;
        finished = false;
        spawnIndex = 0;
    }

    // ── idle ────────────────────────────────────────────────────────
    private void updateIdle() {
        // Runs only while boardCleared is set: the first pass loads the layout and counts its
        // rows, each fifth frame then places one row from index 0 upward, and when the count
        // reaches 0 input and the shooter return.
        if (boardCleared) {
            if (phase < 0) {
                resetPass();
                reset();
                loadPass();
                // Example: a layout with 9 non-empty rows gives 9, so rows 0 to 8 appear over 9
                // steps 5 frames apart.
                phase = countRows();
            } else if (phase == 0) {
                if (GameCanvas.frameCount % 5 == 0) {
                    setInputEnabled(true);
                    spawnNext(-1);
                    loadNextShooter();
                    // resetPass puts phase back to -1 and level to 0, so updateTurn reloads a
                    // layout when the next level begins.
                    resetPass();
                    boardCleared = false;
                    active = true;
                }
            } else {
                if (GameCanvas.frameCount % 5 == 0) {
                    setInputEnabled(false);
                    layoutRow();
                    row++;
                    phase--;
                }
            }
        }
    }

    // ── in play ─────────────────────────────────────────────────────
    private void updateTurn() {
        // Does the same staged layout as updateIdle but between levels, gated by turnPending, and
        // on finishing clears the per-level counters.
        if (!turnPending) {
            return;
        }
        if (phase < 0) {
            clearBubbles();
            loadPass();
            phase = countRows();
            // With rowParity 0, row 0 is laid out unshifted.
            rowParity = 0;
            return;
        }
        if (phase == 0) {
            setInputEnabled(true);
            spawnNext(-1);
            loadNextShooter();
            turnPending = false;
            active = true;
            phase = -1;
            row = 0;
            spawnTimer = 0;
            levelScore = 0;
            scoreDelta = 0;
            rowParity = 0;
            // The pushdown count starts over for each level.
            shotsSinceRow = 0;
            return;
        }
        if (GameCanvas.frameCount % 5 == 0) {
            setInputEnabled(false);
            layoutRow();
            row++;
            phase--;
        }
    }

    /**
     * Types below zero leave the slot empty; other slots sit at x = 10 + 139 * i tenths, so slot 2
     * lands at 288.
     */
    private void restoreBubbles() {
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbleTypes[i] < 0) {
                bubbles[i] = null;
                bubbleTypes[i] = -1;
                continue;
            }
            Bubble bubble = new Bubble();
            bubble.type = bubbleTypes[i];
            bubble.setPosition(10 + (bubble.width - 1) * i, spawnY);
            // Popping makes each restored bubble appear with the shrinking ring from Bubble.draw.
            bubble.popping = true;
            bubbles[i] = bubble;
        }
    }

    /**
     * Rows are 120 tenths apart and cells 140 wide; shifted rows move left by half a cell, 70.
     * Example with rowParity 0: row 1, column 3 lands at x = 350, y = 120.
     */
    private void layoutRow() {
        byte rowIndex = row;
        for (int i = 0; i < gridColors[rowIndex].length; i++) {
            // odd rows are shifted half a cell and have no first column
            if ((rowIndex + rowParity) % 2 != 0 && i == 0) {
                continue;
            }
            // A negative colour marks an empty cell in the layout.
            if (gridColors[rowIndex][i] < 0) {
                continue;
            }
            grid[rowIndex][i] = new Bubble();
            if ((rowIndex + rowParity) % 2 == 0) {
                grid[rowIndex][i].setPosition(i * 140, rowIndex * 120);
            } else {
                grid[rowIndex][i].setPosition(i * 140 - 70, rowIndex * 120);
            }
            grid[rowIndex][i].setSize(140, 140);
            grid[rowIndex][i].type = gridColors[rowIndex][i];
            grid[rowIndex][i].setRowCol(rowIndex, i);
        }
    }

    /**
     * Once the top row is empty the level stops: the shooter bubbles are dropped, input is
     * disabled and showingLevel hands the screen to drawScore.
     */
    private boolean checkCleared() {
        if (!active) {
            return false;
        }
        if (topRowEmpty()) {
            active = false;
            showingLevel = true;
            setInputEnabled(false);
            activeBubble = null;
            nextBubble = null;
            spawnTimer = 0;
            return true;
        }
        return false;
    }

    // ── level complete ──────────────────────────────────────────────
    private void drawScore(Graphics graphics) {
        if (!showingLevel || finished) {
            return;
        }
        if (LoadScreen.scoreImage == null) {
            LoadScreen.scoreImage = LoadScreen.instance.loadImage("/img/img.toyeeb", 6);
        }
        int halfWidth = LoadScreen.scoreImage.getWidth() / 2;
        int height = LoadScreen.scoreImage.getHeight();
        // Centres the label across 176 pixels; a score 21 pixels wide with halfWidth 30 gives (176
        // - 21 + 30) >> 1 = 92.
        int labelX = (176 - graphics.getFont().stringWidth(levelScore + "") + halfWidth) >> 1;
        DrawUtil.drawClippedImage(graphics, labelX - halfWidth - 5, 45, halfWidth, height, 0, 0, LoadScreen.scoreImage);
        // The label's second half flashes on 3 of every 5 frames while levelScore is above the
        // level threshold.
        if (levelScore > thresholdFor(level) && GameCanvas.frameCount % 5 < 3) {
            DrawUtil.drawClippedImage(graphics, labelX - halfWidth - 5, 45, halfWidth, height, -halfWidth, 0, LoadScreen.scoreImage);
        }
        DrawUtil.drawNumberLeftToRight(graphics, levelScore, labelX, 50, 7, 10, 0, LoadScreen.imgInfoBar);

        // score roll
        if (scoreDelta > 0) {
            // A positive tick count becomes levelScore in one frame and the count drops to 0,
            // which starts the bonus stage next frame.
            levelScore = scoreDelta;
            scoreDelta = 0;
            return;
        }
        if (scoreDelta == 0) {
            // Input is enabled here so consumesKey can confirm the bonus early.
            levelBonus = computePoints(level);
            scoreDelta--;
            awaitingInput = true;
            setInputEnabled(true);
            return;
        }
        // The bonus shows while the count steps from -2 to -25, i.e. 24 frames; at -25 the earlier
        // pendingPoints join score and the bonus moves into pendingPoints.
        if (scoreDelta > -25) {
            scoreDelta--;
            DrawUtil.drawNumberLeftToRight(graphics, levelBonus, labelX, 73, 7, 10, 0, LoadScreen.imgInfoBar);
            if (levelBonus < 0) {
                DrawUtil.drawClippedImage(graphics, labelX - 7, 73, 7, 10, -77, 0, LoadScreen.imgInfoBar);
            } else if (levelBonus > 0) {
                DrawUtil.drawClippedImage(graphics, labelX - 7, 73, 7, 10, -84, 0, LoadScreen.imgInfoBar);
            }
            DrawUtil.drawClippedImage(graphics, labelX - 7 - 35, 70, 35, 13, -28, 0, LoadScreen.imgInfoInput);
            if (scoreDelta == -25) {
                score += pendingPoints;
                pendingPoints = 0;
                pendingPoints += levelBonus;
                levelBonus = 0;
            }
            return;
        }

        // Last stage: the next level waits until pendingPoints is zero, which consumesKey brings
        // about by folding it into score.
        DrawUtil.drawNumberLeftToRight(graphics, pendingPoints, labelX, 73, 7, 10, 0, LoadScreen.imgInfoBar);
        DrawUtil.drawClippedImage(graphics, labelX - 7 - 35, 70, 35, 13, -28, 0, LoadScreen.imgInfoInput);
        if (pendingPoints < 0) {
            DrawUtil.drawClippedImage(graphics, labelX - 7, 73, 7, 10, -77, 0, LoadScreen.imgInfoBar);
        } else if (pendingPoints > 0) {
            DrawUtil.drawClippedImage(graphics, labelX - 7, 73, 7, 10, -84, 0, LoadScreen.imgInfoBar);
        } else if (pacer.checkElapsed(1000)) {
            // Levels run from 0 to 25; after level 25, finished stops this panel and lets
            // drawOverlay show the end image.
            if (level < 25) {
                levelBonus = 0;
                scoreDelta = 0;
                levelScore = 0;
                showingLevel = false;
                resetPanel();
                clearHeldKeys();
                // resetPanel closes the panel, so drawPanel waits on pacer, then sets turnPending
                // to load the new level's layout.
                level++;
            } else {
                finished = true;
                setInputEnabled(true);
            }
        }
    }

    public final boolean isLocked() {
        return finished;
    }

    private void drawPanel(Graphics graphics) {
        DrawUtil.drawClippedImage(graphics, panelX, panelY, 14, 13, 0, 0, LoadScreen.imgInfoInput);
        // The level number shows as two digits: below 10 a 0 is drawn in front, so level index 4
        // reads 05.
        DrawUtil.drawNumberRightToLeft(graphics, level + 1, panelX + 20, panelY + 2, 7, 10, 0, LoadScreen.imgInfoBar);
        if (level + 1 < 10) {
            DrawUtil.drawNumberLeftToRight(graphics, 0, panelX + 13, panelY + 2, 7, 10, 0, LoadScreen.imgInfoBar);
        }
        DrawUtil.drawClippedImage(graphics, panelX + 28, panelY, 14, 13, -14, 0, LoadScreen.imgInfoInput);

        if (panelOpen) {
            if (panelX > 17) {
                panelX -= 5;
                if (panelX < 17) {
                    panelX = 17;
                }
            }
            if (panelY > 6) {
                panelY -= 5;
                if (panelY < 6) {
                    panelY = 6;
                }
            }
        } else if (pacer.checkElapsed(1000)) {
            LoadScreen.scoreImage = null;
            panelOpen = true;
            turnPending = true;
            awaitingInput = false;
        }
    }

    private void resetPanel() {
        panelX = 70;
        panelY = 90;
        panelOpen = false;
    }

    private void openPanel() {
        panelX = 17;
        panelY = 6;
        panelOpen = true;
    }

    private void drawOverlay(Graphics graphics) {
        if (menuOpen) {
            return;
        }
        // The sweep image takes precedence over the finished image; they are the lower and upper
        // halves of imgTime, centred in a 176 by 220 area.
        if (sweepDone) {
            if (LoadScreen.imgTime == null) {
                LoadScreen.imgTime = LoadScreen.instance.loadImage("/img/img.toyeeb", 16);
            }
            int width = LoadScreen.imgTime.getWidth();
            int halfHeight = LoadScreen.imgTime.getHeight() / 2;
            DrawUtil.drawClippedImage(graphics, (176 - width) >> 1, (220 - halfHeight) >> 1, width, halfHeight, 0, -halfHeight, LoadScreen.imgTime);
        } else if (finished) {
            if (LoadScreen.imgTime == null) {
                LoadScreen.imgTime = LoadScreen.instance.loadImage("/img/img.toyeeb", 16);
            }
            int width = LoadScreen.imgTime.getWidth();
            int halfHeight = LoadScreen.imgTime.getHeight() / 2;
            DrawUtil.drawClippedImage(graphics, (176 - width) >> 1, (220 - halfHeight) >> 1, width, halfHeight, 0, 0, LoadScreen.imgTime);
        } else if (LoadScreen.imgTime != null) {
            // The image is released once neither overlay is showing and reloaded on the next need.
            LoadScreen.imgTime = null;
        }
    }

    // ── score calculation ───────────────────────────────────────────
    // The gap to the level threshold is capped at 50; when the score is
    // above the threshold the result is made negative and divided by 100.
    private int computePoints(int currentLevel) {
        int threshold = thresholdFor(currentLevel);
        int diff = threshold - levelScore;
        // Threshold is level * 5 + 20. At level 2 a levelScore of 10 gives a gap of 20. At level
        // 10 a levelScore of 0 gives 70, capped to 50. At level 2 a levelScore of 40 gives -10,
        // which takes the negative branch. Integer division truncates toward zero, so any
        // magnitude below 100 ends as 0.
        int cappedCopy = (diff > 50) ? 50 : diff;
        int points = scoreFor(cappedCopy);

        if (cappedCopy < 0) {
            if (points > 0) {
                points = -points;
            }
            points /= 100;
        }
        return points;
    }

    private int thresholdFor(int currentLevel) {
        // Level 0 needs 20 and level 25 needs 145.
        return currentLevel * 5 + 20;
    }

    // ── pass loading ────────────────────────────────────────────────
    // Resource files store each row's colours one byte at a time.
    private byte countRows() {
        // counts the rows that hold at least one bubble
        byte count = 0;
        for (int i = 0; i < gridColors.length; i++) {
            for (int col = 0; col < gridColors[i].length; col++) {
                if (gridColors[i][col] >= 0) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private void loadPass() {
        DataInputStream in = openPassResource("pass" + level);
        try {
            for (int i = 0; i < gridColors.length; i++) {
                // readFully needs every row's full length; a short file ends in an IOException
                // that is printed, and rows not yet read keep their earlier contents.
                in.readFully(gridColors[i]);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private DataInputStream openPassResource(String name) {
        // Level 3 opens /pass/pass3.txt; a missing resource gives null.
        InputStream resource = getClass().getResourceAsStream("/pass/" + name + ".txt");
        DataInputStream in = null;
        if (resource != null) {
            in = new DataInputStream(resource);
        }
        return in;
    }

    // ── render & update ─────────────────────────────────────────────
    public final void paintHook(Graphics graphics) {
        graphics.drawImage(LoadScreen.imgChallengeBg, 0, 0, 0);
        // Board drawing uses an origin moved to (32, 27), undone below so the score and panels use
        // screen coordinates.
        graphics.translate(32, 27);
        drawBorderTiles(graphics, -16, -19, 11, 14);
        DrawUtil.drawFrame(graphics, -3, -3, 118, 153, 14315734, LoadScreen.imgStage);
        DrawUtil.drawFrame(graphics, -3, 150, 20, 20, 14315734, LoadScreen.imgStage);
        graphics.drawImage(LoadScreen.imgCursor, 56 - (LoadScreen.imgCursor.getWidth() >> 1), 162 - (LoadScreen.imgCursor.getHeight() >> 1) + 1, 0);

        drawGrid(graphics);
        drawNext(graphics);
        drawActive(graphics);
        drawBubbles(graphics);
        if (!menuOpen) {
            drawLaunchPreview(graphics);
        }

        graphics.translate(-32, -27);
        DrawUtil.drawNumberRightToLeft(graphics, score, GameCanvas.screenWidth - 16, 9, 7, 10, 0, LoadScreen.imgInfoBar);
        drawScore(graphics);
        drawPanel(graphics);
        drawOverlay(graphics);

        // Without the records menu only the right HUD frame is drawn; with it both corners get
        // one.
        if (recordsMenu == null) {
            drawTopBar(graphics, GameCanvas.screenWidth - LoadScreen.imgHud.getWidth() / 3 - 3, GameCanvas.screenHeight - LoadScreen.imgHud.getHeight() - 2, 0);
        } else {
            drawTopBar(graphics, 3, GameCanvas.screenHeight - LoadScreen.imgHud.getHeight() - 2, 0);
            drawTopBar(graphics, GameCanvas.screenWidth - LoadScreen.imgHud.getWidth() / 3 - 3, GameCanvas.screenHeight - LoadScreen.imgHud.getHeight() - 2, 2);
        }

        // The update steps run once per painted frame, in this order, only while no menu is open.
        if (!menuOpen) {
            updateIdle();
            updateTurn();
            tickTimer();
            updateBubbles();
            updateShooter();
            collideWithGrid();
            shiftBubbles();
            attachBubbles();
            allEmpty();
            checkSweepDown();
            sweepClear();
            updateScore();
            checkCleared();
            checkSpawn();
            updateWobble();
            applyPendingShift();
            updateMultiplier();
            // While the last key event is still a press, the aim key is applied every frame, so
            // holding a key repeats it until keyReleased records a release.
            if (GameCanvas.lastEvent == 111110) {
                handleAimKey(GameCanvas.lastKey);
            }
            return;
        }
        if (recordsMenu != null) {
            recordsMenu.paint(graphics);
        } else if (codeMenu != null) {
            codeMenu.paint(graphics);
        }
    }

    private void tickTimer() {
        // Timers run only while a level is active, so score ticks and spawns stop during layout
        // and the score panel.
        if (!active) {
            return;
        }
        if (ThisMIDlet.ticking) {
            scoreDelta++;
        }
        if (spawnPacer.checkElapsed(100)) {
            spawnTimer++;
        }
    }

    // ── bubbles ─────────────────────────────────────────────────────
    private void clearBubbles() {
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] = null;
            bubbleTypes[i] = -1;
        }
    }

    private void drawBubbles(Graphics graphics) {
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == null) {
                continue;
            }
            if (!bubbles[i].falling) {
                bubbles[i].draw(graphics);
            } else {
                // A falling bubble plays its pop frames instead of its normal sprite, advancing
                // frame on every third frame count, and is removed once frame reaches 3.
                bubbles[i].drawPop(graphics);
                if (bubbles[i].frame < 3) {
                    if (GameCanvas.frameCount % 3 == 0) {
                        bubbles[i].frame++;
                    }
                } else {
                    bubbles[i] = null;
                }
            }
        }
    }

    private void checkSpawn() {
        // Example: level 10 gives 100 - 30 = 70 ticks between spawns.
        spawnInterval = (byte) (100 - level * 3);
        if (spawnTimer >= spawnInterval) {
            spawnBubble();
            spawnTimer = 0;
        }
    }

    // ── flying rain ─────────────────────────────────────────────────
    // Fills the first empty slot with a new bubble. Nothing spawns while
    // the slots are launched or a warning is running.
    private void spawnBubble() {
        if (!scrolling && !warning) {
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i] != null) {
                    continue;
                }
                Bubble bubble = new Bubble();
                bubbleTypes[i] = randomBubbleType();
                bubble.type = bubbleTypes[i];
                // Slot i sits at x = 100 + 130 * i tenths, so slot 3 is at 490.
                bubble.setPosition(spawnX + (bubble.width - 10) * i, spawnY);
                bubble.popping = true;
                bubbles[i] = bubble;
                break;
            }
        }
        // Launches the slots once every one of them is filled.
        allSettled();
    }

    public final byte randomBubbleType() {
        // The unsigned shift keeps the value non-negative, so the remainder is a colour from 0 to
        // 7.
        byte colorIndex = (byte) ((random.nextInt() >>> 1) % 8);
        byte colorBonus;

        // Half the draws add 10, giving types 10 to 17, which Bubble.draw takes from the imgLucky
        // sheet.
        colorBonus = (byte) (((random.nextInt() >>> 1) % 2) * 10);
        if (colorBonus != 10) {
            colorBonus = 0;
        }
        return (byte) (colorIndex + colorBonus);
    }

    private boolean allSettled() {
        if (!scrolling) {
            int count = 0;
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i] != null) {
                    count++;
                }
            }
            // With all seven slots filled, each moves up 100 tenths per frame and is re-spaced to
            // x = 30 + 150 * i.
            if (count >= bubbles.length) {
                for (int i = 0; i < bubbles.length; i++) {
                    bubbles[i].stepY = 100;
                    bubbles[i].moving = true;
                    bubbles[i].setPosition(30 + (bubbles[i].width + 10) * i, spawnY);
                }
                scrolling = !scrolling;
                return true;
            }
        }
        return false;
    }

    // Once every slot is empty again, scrolling ends.
    private boolean allEmpty() {
        if (scrolling) {
            int count = 0;
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i] == null) {
                    count++;
                }
            }
            if (count >= bubbles.length) {
                // The toggle back to false lets spawnBubble fill the slots again.
                scrolling = !scrolling;
                return true;
            }
        }
        return false;
    }

    private void attachBubbles() {
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == null || !bubbles[i].moving) {
                continue;
            }
            // The labelled break stops at the first grid bubble hit, so a slot bubble attaches at
            // most once per frame.
            search:
            for (int gridRow = 0; gridRow < grid.length; gridRow++) {
                for (int gridCol = 0; gridCol < grid[gridRow].length; gridCol++) {
                    // Grid bubbles already marked landed are not collision targets.
                    if (grid[gridRow][gridCol] == null || grid[gridRow][gridCol].landed) {
                        continue;
                    }
                    int distance = collisionDistance(grid[gridRow][gridCol], bubbles[i]);
                    if (distance < 0) {
                        continue;
                    }
                    int[] snapped = snapCell(grid[gridRow][gridCol], bubbles[i], distance);
                    bubbles[i].moving = false;
                    placeBubble(bubbles[i], snapped[1], snapped[0]);
                    landBubble(i);
                    break search;
                }
            }
        }
    }

    private void landBubble(int i) {
        // Reads row and col from the slot bubble after placeBubble has run, and empties the slot
        // only after the calls that read it.
        grid[bubbles[i].row][bubbles[i].col].popping = true;
        lastColor = grid[bubbles[i].row][bubbles[i].col].type;
        markMatching(grid[bubbles[i].row][bubbles[i].col]);
        finishShot(bubbles[i].row, bubbles[i].col);
        checkDanger();
        bubbles[i] = null;
    }

    private void shiftBubbles() {
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == null || !bubbles[i].moving) {
                continue;
            }
            // From spawnY 1750 at 100 per frame, a bubble that hits nothing passes -20 on its 18th
            // move, at -50, and is removed.
            bubbles[i].y -= bubbles[i].stepY;
            if (bubbles[i].y <= -20) {
                bubbles[i] = null;
            }
            if (i == spawnIndex) {
                spawnIndex++;
                break;
            }
        }
        if (spawnIndex >= 7) {
            spawnIndex = 0;
        }
    }

    // ── warning and clear hooks ─────────────────────────────────────
    // The falling rain bubbles sync to the base board's sweep/clear events.

    public final void onSweepComplete() {
        // Acts only during a warning, before the sweep is done, once the sweep has reached the
        // last grid row; the slot bubbles then draw from the alternate sheet.
        if (!warning || sweepDone || sweepRow != grid.length - 1) {
            return;
        }
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] != null) {
                bubbles[i].spriteMode = true;
            }
        }
    }

    public final void onClearComplete() {
        // Once the clear reaches the last grid row, every slot bubble plays its pop frames and is
        // removed by drawBubbles, and its type becomes -1 so a save records the slot as empty.
        if (!clearingSweep || clearRow != grid.length - 1) {
            return;
        }
        for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] != null) {
                bubbles[i].falling = true;
                bubbleTypes[i] = -1;
            }
        }
    }

    // ── doom pushdown ───────────────────────────────────────────────
    public final void onBubbleLanded() {
        // Level 8 pushes a row after 16 counted shots and level 25 after 8; shots are only counted
        // from level 8 upward.
        rowInterval = (byte) (20 - level / 2);
        if (shotsSinceRow >= rowInterval) {
            pushRowDown();
        }
    }

    public final void countShot() {
        if (level >= 8) {
            shotsSinceRow++;
        }
    }

    public final boolean consumesKey(int keyCode) {
        // While the bonus prompt waits, every key is consumed; -5 and 53 add the bonus and pending
        // points to score and set -26, which sends drawScore straight to its last stage with
        // nothing pending.
        if (!awaitingInput) {
            return false;
        }
        switch (keyCode) {
            case -5:
            case 53:
                score += levelBonus;
                score += pendingPoints;
                pendingPoints = 0;
                levelBonus = 0;
                scoreDelta = -26;
                awaitingInput = false;
                setInputEnabled(false);
                break;
            default:
                break;
        }
        return true;
    }
}
