import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class BubbleGame extends ScoreScreen {
    /**
     * Every draw from it goes through nextInt() >>> 1, which clears the sign bit so the following
     * % gives 0 up to n - 1.
     */
    public Random random = new Random();
    /**
     * The shot in play, placed at (490, 1550) so its centre is (560, 1620); loadNextShooter
     * refills it from nextBubble, and it is null while no shooter is loaded.
     */
    public Bubble activeBubble;
    /**
     * Waiting bubble drawn at (0, 1520); spawnNext replaces it with a new bubble whenever it moves
     * into activeBubble.
     */
    public Bubble nextBubble;
    /**
     * Type codes of the two bubbles, kept beside them so saveGame can store them and loadGame can
     * rebuild both bubbles through spawnShooter and spawnNext.
     */
    public byte currentColor, nextColor;
    /**
     * fireShot and the preview multiply the sineTable values by aimLength and divide by 1000 to
     * get the step of a shot.
     */
    public byte aimLength = 100;
    /**
     * Aim in degrees; 90 is the value the '2' and -1 keys restore, inside the 20 to 159 range
     * handleAimKey allows.
     */
    public int aimAngle = 90;
    /**
     * Degrees moved per aim call; it grows by one per call up to 7 while a key is held, and
     * handleRelease sets it back to 2.
     */
    public byte aimStep = 2;
    /**
     * grid[row][col]: even rows (by row + rowParity) put a cell at x = col * 140, odd rows at col
     * * 140 - 70, and every row sits at y = row * 120. Board units are ten times screen pixels, as
     * the / 10 in drawing and the screenHeight * 10 limits show.
     */
    public Bubble[][] grid = new Bubble[14][8];
    /**
     * Type of the bubble settled in each cell, or -1. A bubble can stay in grid with -1 here while
     * it pops, flies, falls or is thrown, and collision, matching, connection and colour counting
     * all skip such cells.
     */
    public byte[][] gridColors = new byte[14][8];

    /**
     * Set from firing until the shot settles, and again while a dropped special bubble travels to
     * the shooter; collideWithGrid ignores hits while it is false, and fireShot and swapShooter do
     * nothing while it is true.
     */
    public boolean busy = false;
    /**
     * Raised by checkDanger once row 12 holds a settled bubble and cleared only by reset; while
     * set, collisionDistance reports no hits, aim keys are ignored, play keys skip firing and
     * checkSweepDown does its work.
     */
    public boolean warning = false;
    /**
     * 0 or 1. A row is offset left by half a cell when row + rowParity is odd, and such a row has
     * no column 0 cell.
     */
    public byte rowParity = 0;
    /**
     * Shots fired since the last pushRowDown; together with rowInterval it sets how fast the board
     * wobbles.
     */
    public byte shotsSinceRow = 0;
    public byte rowInterval = 15;
    /**
     * score is the settled total; pendingPoints holds earned points that updateScore moves across
     * a step at a time.
     */
    public int score = 0;
    public int pendingPoints = 0;

    /**
     * sweepDone turns true when checkSweepDown has passed row 0, and from then on play keys can
     * open the code menu.
     */
    public boolean sweepDone = false;
    /**
     * clearingSweep drives sweepClear row by row; popPending makes a pop finishing in row 0 set
     * boardCleared, which sweepClear and popCell can both raise.
     */
    public boolean clearingSweep = false;
    public boolean popPending = false;
    public boolean boardCleared = false;
    /**
     * Shared by the records confirm panel and the code-entry pause; both read checkElapsed, and
     * code entry resets it as glyphs change.
     */
    public IntervalTimer timer = new IntervalTimer();
    /**
     * While menuOpen is set, play keys and key releases go to the menus instead of the game.
     */
    public boolean menuOpen = false;
    /**
     * recordsMenu is set while the records menu is open and nulled when it closes; codeMenu is
     * created by openCodeMenu.
     */
    public RecordsMenu recordsMenu;
    public CodeMenu codeMenu;

    /**
     * wobble is the sideways offset handed to unlanded bubbles, moving through 0, 1, 0, -1;
     * wobbleStep is how many frames pass between moves.
     */
    public byte wobble, wobbleDir = 1, wobbleStep;
    /**
     * comboCount counts bubbles the current flood fill marked; lastColor is the type whose base
     * colour (type % 10) markMatching follows.
     */
    public byte comboCount, lastColor;
    /**
     * Row shifts queued by type 11 landings. applyPendingShift applies one per call.
     */
    public byte pendingShifts = 0;

    /**
     * In this class shotsRemaining only sets how far the aiming preview reaches and is saved with
     * the game; useShot stops it at 0.
     */
    public byte shotsRemaining = 5;
    /**
     * Multiplies scoreFor and the 250 points of a knocked bubble; doubleMultiplier raises it and
     * updateMultiplier halves it back toward 1.
     */
    public byte scoreMultiplier = 1;
    public byte multiplierTimer;

    /**
     * Row cursors for checkSweepDown and sweepClear; both start at the bottom row 13, move up one
     * row per call and go back to 13 when done.
     */
    public byte sweepRow = (byte) (grid.length - 1);
    public byte clearRow = (byte) (grid.length - 1);

    /**
     * Index 0 to 2 appended to a store name, so one game is saved per slot.
     */
    public byte recordSlot;
    /**
     * Last-modified time of each slot's store as read by loadRecordTimes, or 0 for a store with no
     * records.
     */
    public long[] recordTimes;
    /**
     * Static flag stored by saveSound and read back by loadSound.
     */
    public static boolean firstRun = true;
    /**
     * Up to three key codes as tracked by trackHeldKey; 0 marks a free entry.
     */
    private int[] savedCodes = new int[3];

    /**
     * cheatActive switches play keys from handleFireKey to handleDigitKey; inputBuffer holds the
     * recent digits appendInput is matching.
     */
    public boolean cheatActive = false;
    public String inputBuffer = "";

    /**
     * Base colours found on the board by collectActiveColors, filled from index 0; -1 entries are
     * unused.
     */
    private byte[] activeColors = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Reused every paint to trace the aiming path without moving activeBubble.
     */
    private Bubble previewBubble = new Bubble();
    /**
     * Holds {col, row} from findHit or previewHits, and stays null until findHit first finds a hit.
     */
    private int[] hitCell;
    /**
     * Angle in degrees of the first of the six target markers; each paint that draws them adds 15.
     */
    private int spinAngle = 0;

    /**
     * The super call receives the canvas from ThisMIDlet; the grid starts empty, and keys stay off
     * until something enables them.
     */
    public BubbleGame() {
        super(ThisMIDlet.instance.canvas);
        clearGrid();
        setInputEnabled(false);
    }

    /**
     * Returns play counters and flags to a new-game state without touching grid, gridColors, the
     * shooter bubbles or scoreMultiplier; shotsRemaining restarts at 10 and records is dropped.
     */
    public final void reset() {
        aimStep = 2;
        aimAngle = 90;
        shotsSinceRow = 0;
        score = 0;
        pendingPoints = 0;
        warning = false;
        sweepDone = false;
        busy = false;
        clearingSweep = false;
        menuOpen = false;
        sweepRow = (byte) (grid.length - 1);
        clearRow = (byte) (grid.length - 1);
        clearHeldKeys();
        wobble = 0;
        wobbleDir = 1;
        wobbleStep = 0;
        records = null;
        pendingShifts = 0;
        shotsRemaining = 10;
        rowParity = 0;
    }

    /**
     * Creates a Bubble for every cell whose gridColors entry is not -1, so gridColors must be
     * filled first; loadGame relies on this.
     */
    public final void buildGrid() {
        for (int row = 0; row < gridColors.length; row++) {
            for (int col = 0; col < gridColors[row].length; col++) {
                // Odd rows have no column 0 cell, so any value stored there is ignored.
                if ((row + rowParity) % 2 != 0 && col == 0) continue;
                if (gridColors[row][col] < 0) continue;
                grid[row][col] = new Bubble();
                // Same layout as placeBubble: column 3 sits at x 420 on an even row and x 350 on
                // an odd row.
                if ((row + rowParity) % 2 == 0)
                    grid[row][col].setPosition(col * 140, row * 120);
                else
                    grid[row][col].setPosition(col * 140 - 70, row * 120);
                // 140 tall at a 120 row pitch makes rows overlap by 20, which is why row numbers
                // are found by dividing by height - 20.
                grid[row][col].setSize(140, 140);
                grid[row][col].type = gridColors[row][col];
                grid[row][col].setRowCol(row, col);
                // Bubbles rebuilt from saved data count as settled at once.
                grid[row][col].placed = true;
            }
        }
    }

    /**
     * Leaves every cell empty in both arrays; rowParity is not reset here.
     */
    public final void clearGrid() {
        for (int row = 0; row < grid.length; row++)
            for (int col = 0; col < grid[row].length; col++) {
                grid[row][col] = null;
                gridColors[row][col] = -1;
            }
    }

    /**
     * A row-0 bubble that is still popping has colour -1 but is not yet null, so checking both
     * arrays keeps this false until its pop ends.
     */
    public final boolean topRowEmpty() {
        for (int col = 0; col < gridColors[0].length; col++)
            if (gridColors[0][col] >= 0 || grid[0][col] != null) return false;
        return true;
    }

    /**
     * Empty here; a subclass can override it to draw extra layers.
     */
    public void paintHook(Graphics g) {
    }

    /**
     * Draws a rectangular frame of one tile image: cols tiles along the top and bottom and rows
     * tiles down each side between them. Tiles overlap by one pixel across and two pixels down, so
     * a 10-pixel-wide tile steps x by 9.
     */
    public final void drawBorderTiles(Graphics g, int x, int y, int cols, int rows) {
        for (int i = 0; i < cols; i++)
            g.drawImage(LoadScreen.imgYellowFrame, x + i * (LoadScreen.imgYellowFrame.getWidth() - 1), y, 0);
        for (int i = 0; i < rows; i++) {
            g.drawImage(LoadScreen.imgYellowFrame, x, y + (LoadScreen.imgYellowFrame.getHeight() - 2) * (i + 1), 0);
            g.drawImage(LoadScreen.imgYellowFrame, x + (cols - 1) * (LoadScreen.imgYellowFrame.getWidth() - 1), y + (LoadScreen.imgYellowFrame.getHeight() - 2) * (i + 1), 0);
        }
        for (int i = 0; i < cols; i++)
            g.drawImage(LoadScreen.imgYellowFrame, x + i * (LoadScreen.imgYellowFrame.getWidth() - 1), y + rows * (LoadScreen.imgYellowFrame.getHeight() - 2), 0);
    }

    public final void drawTopBar(Graphics g, int x, int y, int count) {
        // imgHud is a strip of 3 frames. The clip shows one frame, and the image shifts left
        // by count frames.
        g.setClip(x, y, LoadScreen.imgHud.getWidth() / 3, LoadScreen.imgFilled.getHeight());
        // With a 90-pixel strip and count 2, frames are 30 wide and the strip is drawn at x - 60,
        // putting its third frame under the clip.
        g.drawImage(LoadScreen.imgHud, x - LoadScreen.imgHud.getWidth() / 3 * count, y, 0);
    }

    /**
     * While nextBubble is falling its pop plays through frames 0 to 3, each held for three
     * frameCount ticks, and then it is set to null; otherwise it is drawn normally.
     */
    public final void drawNext(Graphics g) {
        if (nextBubble == null) return;
        if (!nextBubble.falling) {
            nextBubble.draw(g);
            return;
        }
        nextBubble.drawPop(g);
        if (nextBubble.frame < 3) {
            if (GameCanvas.frameCount % 3 == 0) nextBubble.frame++;
        } else nextBubble = null;
    }

    /**
     * Same as drawNext for the shooter; after its pop activeBubble becomes null, and handleLanding
     * reloads a shooter when it finds it null.
     */
    public final void drawActive(Graphics g) {
        if (activeBubble == null) return;
        if (!activeBubble.falling) {
            activeBubble.draw(g);
            return;
        }
        activeBubble.drawPop(g);
        if (activeBubble.frame < 3) {
            if (GameCanvas.frameCount % 3 == 0) activeBubble.frame++;
        } else activeBubble = null;
    }

    /**
     * Thrown bubbles are drawn in a second pass so they appear over the board. A pop lasts
     * frames 0 to 3, each held for 3 frames.
     */
    public final void drawGrid(Graphics g) {
        // Nothing is drawn while the code menu exists, so its screen is not covered.
        if (codeMenu != null) return;
        // Rows are drawn from 13 up to 0, so upper rows are painted over the 20-unit overlap of
        // the rows below them.
        for (int row = grid.length - 1; row >= 0; row--)
            for (int col = grid[row].length - 1; col >= 0; col--) {
                if (grid[row][col] == null || grid[row][col].thrown) continue;
                if (!grid[row][col].falling) {
                    // Only bubbles still in the cluster take the wobble; landed ones are released
                    // orphans sinking off the board and get offset 0.
                    if (!grid[row][col].landed) grid[row][col].wobbleOffset = wobble;
                    else grid[row][col].wobbleOffset = 0;
                    grid[row][col].draw(g);
                    continue;
                }
                grid[row][col].drawPop(g);
                if (grid[row][col].frame < 3) {
                    if (GameCanvas.frameCount % 3 == 0) grid[row][col].frame++;
                } else {
                    // popCell runs before the cell is nulled because popNeighbors reads that
                    // bubble's row and column.
                    popCell(row, col);
                    grid[row][col] = null;
                }
            }
        // Second pass for thrown bubbles; they stay stored in grid until handleLanding clears
        // their cell.
        for (int row = grid.length - 1; row >= 0; row--)
            for (int col = grid[row].length - 1; col >= 0; col--) {
                if (grid[row][col] == null) continue;
                if (grid[row][col].thrown) grid[row][col].draw(g);
            }
    }

    /**
     * Outside a clearing sweep, a finished pop hands the bubble to popNeighbors. During the sweep
     * (popPending), a pop finishing in row 0 marks the board cleared.
     */
    public final void popCell(int row, int col) {
        if (!popPending) {
            popNeighbors(grid[row][col]);
            return;
        }
        if (row == 0) {
            popPending = false;
            boardCleared = true;
        }
    }

    /**
     * Wobble is off while more than two shots remain before rowInterval. With rowInterval 15 and
     * shotsSinceRow 13 the gap is 2, so wobble moves every second frame, and at 14 it moves every
     * frame.
     */
    public final void updateWobble() {
        if (rowInterval - shotsSinceRow > 2) {
            wobbleDir = 1;
            wobbleStep = 0;
            wobble = 0;
            return;
        }
        if (rowInterval - shotsSinceRow == 2) wobbleStep = 2;
        else if (rowInterval - shotsSinceRow == 1) wobbleStep = 1;
        if (GameCanvas.frameCount % wobbleStep == 0) {
            wobble += wobbleDir;
            // wobbleDir is 1 or -1, so wobble turns at 1 and -1 and cycles 0, 1, 0, -1.
            if (wobble >= Math.abs(wobbleDir)) {
                wobbleDir = (byte) (-wobbleDir);
                return;
            }
            if (wobble <= -Math.abs(wobbleDir)) {
                wobbleDir = (byte) (-wobbleDir);
            }
        }
    }

    /**
     * Checks the moving shot against each bubble in the cluster, bottom row first, and returns
     * true once the first hit has resolved the shot. False means nothing touched it, except that a
     * type 13 shot can knock bubbles out and still return false.
     */
    public final boolean collideWithGrid() {
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = grid[row].length - 1; col >= 0; col--) {
                // Landed bubbles are falling orphans and are not targets; without busy set no shot
                // is in flight.
                if (grid[row][col] == null || !busy || grid[row][col].landed) continue;
                int dist = collisionDistance(grid[row][col], activeBubble);
                if (dist < 0) continue;
                // cell holds {col, row}; the cases below read cell[1] as the row.
                int[] cell = snapCell(grid[row][col], activeBubble, dist);
                switch (activeBubble.type) {
                    // The shot ends here; true keeps updateShooter from placing the newly loaded
                    // shooter in the top row.
                    case 17:
                        popSameTypeAll(grid[row][col]);
                        activeBubble = null;
                        releaseOrphans();
                        loadNextShooter();
                        return true;
                    // The touched bubble is sent to the shooter by launchBubble, which clears its
                    // colour before releaseOrphans runs; the shot itself is discarded, and
                    // handleLanding supplies the next shooter when the bubble arrives.
                    case 15:
                        launchBubble(grid[row][col]);
                        releaseOrphans();
                        activeBubble = null;
                        return true;
                    // A type 13 shot knocks the bubble out and keeps going: break leaves only the
                    // switch, so the loop goes on testing other cells, and the knocked one no
                    // longer counts because launchFalling cleared its colour.
                    case 13:
                        launchFalling(grid[row][col]);
                        break;
                    // Type 12 settles and recolours its neighbours through activateSpecial instead
                    // of matching.
                    case 12:
                        placeBubble(activeBubble, cell[1], cell[0]);
                        activateSpecial(grid[activeBubble.row][activeBubble.col]);
                        return true;
                    // Type 10 is placed and set falling at once; when its pop finishes in
                    // drawGrid, popCell passes it to popNeighbors, which clears the six cells
                    // around it.
                    case 10:
                        placeBubble(activeBubble, cell[1], cell[0]);
                        grid[cell[1]][cell[0]].falling = true;
                        activeBubble = null;
                        loadNextShooter();
                        return true;
                    // Plain colours and types 11, 14 and 16 settle and go through matching.
                    default:
                        placeBubble(activeBubble, cell[1], cell[0]);
                        settleBubble(activeBubble.row, activeBubble.col);
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends a normal shot. activeBubble is cleared before loadNextShooter so it stays null when no
     * next bubble exists; the placed bubble then feeds markMatching, finishShot pops or flags
     * rows, and checkDanger runs after any pops so removed bubbles no longer count toward row 12.
     */
    public final void settleBubble(int row, int col) {
        activeBubble = null;
        loadNextShooter();
        grid[row][col].placed = true;
        lastColor = grid[row][col].type;
        markMatching(grid[row][col]);
        finishShot(row, col);
        checkDanger();
        onBubbleLanded();
    }

    /**
     * Empty here; called after a shot settles, from settleBubble and completeSpecial.
     */
    public void onBubbleLanded() {
    }

    /**
     * Per cell and in this order: orphans sink, dropped specials travel, knocked bubbles fall and
     * flying bubbles move. ageBubble may null the cell, which the three later calls check for.
     */
    public final void updateBubbles() {
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = grid[row].length - 1; col >= 0; col--) {
                ageBubble(row, col);
                updateDropping(grid[row][col]);
                updateFalling(grid[row][col]);
                updateFlying(grid[row][col]);
            }
        }
    }

    /**
     * Released orphans (landed) sink by stepY each update and are removed once their y passes
     * screenHeight * 10, the bottom edge in board units.
     */
    public final void ageBubble(int row, int col) {
        if (grid[row][col] != null && grid[row][col].landed) {
            grid[row][col].y += grid[row][col].stepY;
            if (grid[row][col].y >= GameCanvas.screenHeight * 10) {
                gridColors[row][col] = -1;
                grid[row][col] = null;
            }
        }
    }

    /**
     * Moves the shot for one update. A type 13 shot flies straight until it leaves the screen;
     * other types bounce off the walls, and when bounceStep reports the top row and
     * collideWithGrid finds nothing to touch, the shot is placed in the cell under its centre.
     */
    public final void updateShooter() {
        if (activeBubble == null) return;
        switch (activeBubble.type) {
            case 13:
                // Leaving the screen ends the shot; releaseOrphans then drops anything the knocked
                // bubbles had been holding up.
                if (isOffScreen(activeBubble)) {
                    activeBubble = null;
                    loadNextShooter();
                    releaseOrphans();
                    return;
                }
                break;
            case 12:
                if (bounceStep(activeBubble) && !collideWithGrid()) {
                    // A centre at (650, 80) gives row 80 / 120 = 0 and column 650 / 140 = 4.
                    int row = activeBubble.centerY() / (activeBubble.height - 20);
                    int col = activeBubble.centerX() / activeBubble.width;
                    placeBubble(activeBubble, row, col);
                    activateSpecial(grid[activeBubble.row][activeBubble.col]);
                }
                return;
            default:
                if (bounceStep(activeBubble) && !collideWithGrid()) {
                    int row = activeBubble.centerY() / (activeBubble.height - 20);
                    int col = activeBubble.centerX() / activeBubble.width;
                    placeBubble(activeBubble, row, col);
                    settleBubble(activeBubble.row, activeBubble.col);
                }
        }
    }

    // Moves a shot one step, bouncing off the side walls; true once it reaches the top row.
    public final boolean bounceStep(Bubble b) {
        // Null, landed or stationary bubbles do not move; fireShot gives a shot its step.
        if (b == null || b.landed || b.stepX == 0 && b.stepY == 0) return false;
        // The side walls are x 0 and 1120, eight 140-wide cells; a step that would cross one puts
        // the bubble flush against it and reverses stepX.
        if (b.x + b.width + b.stepX >= 1120) {
            b.x += 1120 - (b.x + b.width);
            b.y -= 1120 - (b.x + b.width);
            b.stepX = -b.stepX;
        } else if (b.x + b.stepX <= 0) {
            b.x += 0 - b.x;
            b.y -= b.x;
            b.stepX = -b.stepX;
        } else {
            b.x += b.stepX;
        }
        // The top edge stops vertical movement at y 0.
        if (b.y + b.stepY < 0) b.y += 0 - b.y;
        else b.y += b.stepY;
        // True while the centre is in the top row: y 40 gives (40 + 70) / 120 = 0.
        if ((b.y + b.height / 2) / (b.height - 20) == 0) return true;
        return false;
    }

    /**
     * Returns the centre distance when the mover overlaps a settled, coloured bubble, else -1.
     * With 140-wide bubbles that means centres closer than 140, so centres exactly 140 apart are
     * no hit.
     */
    public final int collisionDistance(Bubble b, Bubble mover) {
        int dist = -1;
        if (mover != null && !warning && gridColors[b.row][b.col] >= 0) {
            int between = distanceBetween(b, mover);
            if (between < mover.width / 2 + b.width / 2) dist = between;
        }
        return dist;
    }

    /**
     * Distance between centres as a whole number, through DrawUtil.isqrt.
     */
    public final int distanceBetween(Bubble a, Bubble b) {
        int dx = Math.abs(b.centerX() - a.centerX());
        int dy = Math.abs(b.centerY() - a.centerY());
        return DrawUtil.isqrt(dx * dx + dy * dy);
    }

    /**
     * Finds the cell {col, row} where a mover overlapping b by dist should settle.
     */
    public final int[] snapCell(Bubble b, Bubble mover, int dist) {
        int[] cell = new int[2];
        int x = 0, y = 0, v = 0;
        if (dist >= 0) {
            // Overlap depth: two 140-wide bubbles with centres 100 apart overlap by 40.
            v = (mover.width + b.width) / 2 - dist;
            // The overlap becomes an offset along the aim, reading index (90 - aimAngle) mod 360
            // for the horizontal part; x is made to point against stepX and y is added downward,
            // so the point moves back behind the shot before its cell is chosen.
            x = Math.abs(-(RotationMath.sineTable[(450 - aimAngle) % 360] * v / 1000));
            y = RotationMath.sineTable[aimAngle] * v / 1000;
            if (mover.stepX > 0) x = -x;
        }
        // Rows are 120 apart: a point at y 250 lies in row 2.
        int row = (mover.centerY() + y) / (mover.height - 20);
        int col = (mover.centerX() + x) / mover.width;
        // Odd rows start 70 to the left, so 70 is added before dividing: centre x 500 gives column
        // 3 on an even row but (500 + 70) / 140 = 4 on an odd row.
        if ((row + rowParity) % 2 != 0)
            col = (mover.centerX() + mover.width / 2 + x) / mover.width;
        if (col > 7) col = 7;
        else if (col < 0) col = 0;
        // If the snapped cell is taken, try the row below (row 13 has none), one step diagonally.
        // If that is also taken, step the other way. The column is clamped to 0..7 after each step.
        if (gridColors[row][col] >= 0) {
            if (row < 13) row++;
            if ((row + rowParity) % 2 != 0) col++;
            else col--;
            if (col > 7) col = 7;
            else if (col < 0) col = 0;
            if (gridColors[row][col] >= 0) {
                if ((row + rowParity) % 2 != 0) col--;
                else col++;
            }
        }
        if (col > 7) col = 7;
        else if (col < 0) col = 0;
        // Column first, row second, the same order as hitCell.
        cell[0] = col;
        cell[1] = row;
        return cell;
    }

    /**
     * Puts b into the cell, stops it and records its type in gridColors. On an odd row column 0 is
     * moved to 1, since those rows have no column 0 cell.
     */
    public final void placeBubble(Bubble b, int row, int col) {
        if ((row + rowParity) % 2 == 0) {
            gridColors[row][col] = b.type;
            b.setPosition(col * 140, row * 120);
            b.setStep(0, 0);
            b.setRowCol(row, col);
            grid[row][col] = b;
            return;
        }
        if (col == 0) col = 1;
        gridColors[row][col] = b.type;
        b.setPosition(col * 140 - 70, row * 120);
        b.setStep(0, 0);
        b.setRowCol(row, col);
        grid[row][col] = b;
    }

    /**
     * Flood fill over touching bubbles with the same base colour (type % 10). Only bubbles with
     * lifeSpan 110 are entered, and marking sets 112, so each bubble counts once in comboCount and
     * the recursion ends.
     */
    public final void markMatching(Bubble b) {
        if (b.lifeSpan != 110) return;
        // Base colours compare by type % 10, so a type 13 bubble joins a group of colour 3.
        if (gridColors[b.row][b.col] % 10 != lastColor % 10) return;
        if (b.lifeSpan != 112) {
            comboCount++;
            b.lifeSpan = 112;
        }
        // Six neighbours: the same column one row up and down, left and right in the same row,
        // plus two diagonals whose side depends on the row. An even row's cell col touches cols
        // col and col + 1 in the rows around it, an odd row's touches col - 1 and col.
        markNeighbor(b, -1, 0);
        markNeighbor(b, 1, 0);
        markNeighbor(b, 0, -1);
        markNeighbor(b, 0, 1);
        if ((b.row + rowParity) % 2 == 0) {
            markNeighbor(b, -1, 1);
            markNeighbor(b, 1, 1);
            return;
        }
        markNeighbor(b, -1, -1);
        markNeighbor(b, 1, -1);
    }

    /**
     * Bounds are 14 rows and 8 columns; an empty or colourless cell ends that branch.
     */
    public final void markNeighbor(Bubble b, int dr, int dc) {
        if (b.row + dr < 0 || b.row + dr >= 14) return;
        if (b.col + dc < 0 || b.col + dc >= 8) return;
        if (grid[b.row + dr][b.col + dc] == null) return;
        if (gridColors[b.row + dr][b.col + dc] < 0) return;
        markMatching(grid[b.row + dr][b.col + dc]);
    }

    /**
     * Groups of three or more pop, release orphans and are scored, three bubbles adding (27 + 15)
     * × multiplier = 42 × multiplier; smaller groups go to flagRows instead. comboCount is zeroed
     * either way.
     */
    public final void finishShot(int row, int col) {
        if (comboCount >= 3) {
            popMarked();
            releaseOrphans();
            pendingPoints += scoreFor(comboCount);
        } else flagRows(row, col);
        comboCount = 0;
    }

    /**
     * Pops every bubble marked 112 by markMatching, restoring 110 so it can be marked again and
     * clearing its colour.
     */
    public final void popMarked() {
        for (int row = grid.length - 1; row >= 0; row--)
            for (int col = grid[row].length - 1; col >= 0; col--) {
                if (grid[row][col] == null || grid[row][col].lifeSpan != 112) continue;
                grid[row][col].lifeSpan = 110;
                grid[row][col].falling = true;
                gridColors[row][col] = -1;
                // Plain bubbles stay falling and pop in drawGrid; dropBubble turns types 11 to 17
                // into thrown bubbles instead.
                dropBubble(grid[row][col]);
            }
        // game.music.vibrateOn gates a 500 ms vibration.
        if (!game.music.vibrateOn) return;
        ThisMIDlet.instance.display.vibrate(500);
    }

    /**
     * Sets lifeSpan 110 on rows row-1, row and row+1, where they exist, so markMatching can enter
     * them.
     */
    public final void flagRows(int row, int col) {
        if (row - 1 >= 0) {
            for (int c = grid[row - 1].length - 1; c >= 0; c--)
                if (grid[row - 1][c] != null) grid[row - 1][c].lifeSpan = 110;
        }
        for (int c = grid[row].length - 1; c >= 0; c--)
            if (grid[row][c] != null) grid[row][c].lifeSpan = 110;
        if (row + 1 < 14) {
            for (int c = grid[row + 1].length - 1; c >= 0; c--)
                if (grid[row + 1][c] != null) grid[row + 1][c].lifeSpan = 110;
        }
    }

    // Bubbles no longer connected to the top row are cut loose and fall.
    public final void releaseOrphans() {
        // A flood fill from every top-row bubble sets connected on all bubbles it can reach
        // through coloured cells.
        for (int c = 0; c < 8; c++) markConnected(grid[0][c]);
        int released = 0;
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = grid[row].length - 1; col >= 0; col--) {
                if (grid[row][col] == null) continue;
                // Reached or colourless cells only have the flag cleared, ready for the next call.
                if (grid[row][col].connected || gridColors[row][col] < 0) {
                    grid[row][col].connected = false;
                } else {
                    gridColors[row][col] = -1;
                    // A bubble already popping loses its colour but is not counted or dropped
                    // again.
                    if (grid[row][col].falling) continue;
                    grid[row][col].landed = true;
                    // Sinks at 60 or 70 units per update, picked at random.
                    grid[row][col].stepY = ((random.nextInt() >>> 1) % 2 + 6) * 10;
                    grid[row][col].connected = false;
                    released++;
                    dropBubble(grid[row][col]);
                }
            }
        }
        // Released bubbles score as a group five larger: two orphans give scoreFor(7) = (343 + 35)
        // × multiplier = 378 × multiplier.
        if (released > 0) pendingPoints += scoreFor(released + 5);
    }

    /**
     * Null, already connected or colourless bubbles end the fill; the connected check is what
     * stops it revisiting cells.
     */
    public final void markConnected(Bubble b) {
        if (b == null) return;
        if (b.connected) return;
        if (gridColors[b.row][b.col] < 0) return;
        b.connected = true;
        markConnectedNeighbor(b, -1, 0);
        markConnectedNeighbor(b, 1, 0);
        markConnectedNeighbor(b, 0, -1);
        markConnectedNeighbor(b, 0, 1);
        if ((b.row + rowParity) % 2 == 0) {
            markConnectedNeighbor(b, -1, 1);
            markConnectedNeighbor(b, 1, 1);
            return;
        }
        markConnectedNeighbor(b, -1, -1);
        markConnectedNeighbor(b, 1, -1);
    }

    public final void markConnectedNeighbor(Bubble b, int dr, int dc) {
        if (b.row + dr < 0 || b.row + dr >= 14) return;
        if (b.col + dc < 0 || b.col + dc >= 8) return;
        if (grid[b.row + dr][b.col + dc] == null) return;
        if (gridColors[b.row + dr][b.col + dc] < 0) return;
        markConnected(grid[b.row + dr][b.col + dc]);
    }

    /**
     * Only type 10 clears its neighbours. The six neighbours are taken whatever their colour,
     * including cells already set to -1, and releaseOrphans then drops what they held up.
     */
    public final void popNeighbors(Bubble b) {
        if (b.type != 10) return;
        removeNeighbor(b, -1, 0);
        removeNeighbor(b, 1, 0);
        removeNeighbor(b, 0, -1);
        removeNeighbor(b, 0, 1);
        if ((b.row + rowParity) % 2 == 0) {
            removeNeighbor(b, -1, 1);
            removeNeighbor(b, 1, 1);
        } else {
            removeNeighbor(b, -1, -1);
            removeNeighbor(b, 1, -1);
        }
        releaseOrphans();
    }

    public final void removeNeighbor(Bubble b, int dr, int dc) {
        if (b.row + dr < 0 || b.row + dr >= 14) return;
        if (b.col + dc < 0 || b.col + dc >= 8) return;
        if (grid[b.row + dr][b.col + dc] == null) return;
        grid[b.row + dr][b.col + dc].falling = true;
        gridColors[b.row + dr][b.col + dc] = -1;
        dropBubble(grid[b.row + dr][b.col + dc]);
    }

    public final void applyPendingShift() {
        if (0 < pendingShifts) {
            shiftRowsUp();
            pendingShifts--;
        }
    }

    /**
     * Moves every row up one: row 0's bubbles are overwritten and row 13 is left empty. Flipping
     * rowParity keeps each moved bubble's offset: row 5 with parity 0 is odd, and row 4 with
     * parity 1 is still odd.
     */
    public final void shiftRowsUp() {
        rowParity = (byte) (++rowParity % 2);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                // Row 13 has nothing below to copy, so it keeps the -1 and null written when row
                // 12 took its contents.
                if (row + 1 >= 14) continue;
                grid[row][col] = null;
                grid[row][col] = grid[row + 1][col];
                grid[row + 1][col] = null;
                gridColors[row][col] = gridColors[row + 1][col];
                gridColors[row + 1][col] = -1;
                if (grid[row][col] == null) continue;
                grid[row][col].setRowCol(grid[row][col].row - 1, grid[row][col].col);
                // Only y is recomputed; x still fits because the row's offset is unchanged.
                grid[row][col].setPosition(grid[row][col].x, grid[row][col].row * (grid[row][col].height - 20));
            }
        }
    }

    /**
     * A landed type 12 takes a random colour 0 to 7 and paints its settled neighbours the same,
     * then ends the shot without matching, so nothing pops from this shot.
     */
    public final void activateSpecial(Bubble b) {
        if (b.type != 12)
            return;
        b.type = randomColor();
        gridColors[b.row][b.col] = b.type;
        spreadColor(b, -1, 0);
        spreadColor(b, 1, 0);
        spreadColor(b, 0, -1);
        spreadColor(b, 0, 1);
        if ((b.row + rowParity) % 2 == 0) {
            spreadColor(b, -1, 1);
            spreadColor(b, 1, 1);
        } else {
            spreadColor(b, -1, -1);
            spreadColor(b, 1, -1);
        }
        completeSpecial(b);
    }

    public final void completeSpecial(Bubble b) {
        grid[b.row][b.col].placed = true;
        checkDanger();
        activeBubble = null;
        loadNextShooter();
        busy = false;
        onBubbleLanded();
    }

    /**
     * Changes both the bubble's type and gridColors so the two stay in step; empty or colourless
     * cells are left alone.
     */
    public final void spreadColor(Bubble b, int dr, int dc) {
        if (b.row + dr < 0 || b.row + dr >= 14) return;
        if (b.col + dc < 0 || b.col + dc >= 8) return;
        if (gridColors[b.row + dr][b.col + dc] < 0) return;
        if (grid[b.row + dr][b.col + dc] == null) return;
        grid[b.row + dr][b.col + dc].type = b.type;
        gridColors[b.row + dr][b.col + dc] = b.type;
    }

    /**
     * Plain colour 0 to 7.
     */
    public final byte randomColor() {
        return (byte) ((random.nextInt() >>> 1) % 8);
    }

    /**
     * startX and startY hold the start point, and velocityX and velocityY the velocity, for
     * stepPhysics. The colour is cleared at once so the bubble no longer holds up its neighbours.
     */
    public final void launchFalling(Bubble b) {
        // busy stays set while the knocked bubble falls.
        busy = true;
        // knocked routes the bubble to updateFalling.
        b.knocked = true;
        b.startX = b.x;
        b.startY = b.y;
        b.speed = 10;
        b.angle = 45;
        // angle 45 makes both indices 45, so the horizontal and vertical components are equal.
        b.velocityX = RotationMath.sineTable[90 - b.angle] * 100 * b.speed;
        b.velocityY = RotationMath.sineTable[b.angle] * 100 * b.speed;
        // The bubble is pushed away from the shot: a shot to its right sends it left.
        if (activeBubble.centerX() > b.centerX()) b.velocityX = -b.velocityX;
        gridColors[b.row][b.col] = -1;
        // Each knocked bubble adds 250 × scoreMultiplier, so at multiplier 2 it is 500.
        pendingPoints += 250 * scoreMultiplier;
    }

    /**
     * Knocked bubbles follow stepPhysics and leave grid once their centre passes screenHeight *
     * 10, the bottom edge.
     */
    public final void updateFalling(Bubble b) {
        if (b == null) return;
        if (!b.knocked) return;
        stepPhysics(b);
        if (b.centerY() <= GameCanvas.screenHeight * 10) return;
        grid[b.row][b.col] = null;
    }

    /**
     * Moves b straight by its step and reports true once x or y is below -50 or x / 10 passes the
     * screen width in pixels; the bottom is not checked.
     */
    public final boolean isOffScreen(Bubble b) {
        if (b == null || b.stepX == 0 && b.stepY == 0) return false;
        b.x += b.stepX;
        b.y += b.stepY;
        if (b.x < -50) return true;
        if (b.x / 10 > GameCanvas.screenWidth) return true;
        if (b.y < -50) return true;
        return false;
    }

    /**
     * No upper limit is applied; a type 14 landing adds 5.
     */
    public final void addShots(int amount) {
        shotsRemaining += amount;
    }

    public final void useShot() {
        if (shotsRemaining <= 0) return;
        shotsRemaining--;
    }

    /**
     * Sends a hit bubble toward the shooter centre (560, 1620) at a fixed speed: the offset, cut
     * to a tenth, is scaled to length 1024 and then to about 102 units a step.
     */
    public final void launchBubble(Bubble b) {
        b.flying = true;
        int dx = (560 - b.centerX()) / 10;
        int dy = (1620 - b.centerY()) / 10;
        int dist = DrawUtil.isqrt(dx * dx + dy * dy);
        int ux = (dx << 10) / dist;
        int uy = (dy << 10) / dist;
        // For a bubble centred at (560, 220): dx 0, dy 140, dist 140, uy 1024, stepY 1024 * 100 /
        // 1000 = 102.
        b.stepX = ux * 10 * 10 / 1000;
        b.stepY = uy * 10 * 10 / 1000;
        gridColors[b.row][b.col] = -1;
    }

    /**
     * Moves a launched bubble; on reaching or passing x 560 or y 1620 it stops that axis at the
     * shooter position, and when both match it lands.
     */
    public final void updateFlying(Bubble b) {
        if (b == null) return;
        if (!b.flying) return;
        b.x += b.stepX;
        b.y += b.stepY;
        if (b.stepX < 0) {
            if (b.centerX() <= 560) {
                b.stepX = 0;
                b.x = 490;
            }
        } else if (b.stepX > 0 && b.centerX() >= 560) {
            b.stepX = 0;
            b.x = 490;
        }
        if (b.centerY() >= 1620) {
            b.stepX = 0;
            b.x = 490;
            b.stepY = 0;
            b.y = 1550;
        }
        // The clamps above set x 490 and y 1550, giving centre (560, 1620), so exact equality is
        // reached once both axes have stopped.
        if (b.centerX() == 560 && b.centerY() == 1620)
            handleLanding(b);
    }

    /**
     * Counts updates while ThisMIDlet.ticking is set; every tenth count halves the multiplier, so
     * 8 becomes 4 after ten counts and 1 stays 1.
     */
    public final void updateMultiplier() {
        if (ThisMIDlet.ticking) multiplierTimer++;
        if (multiplierTimer >= 10) {
            multiplierTimer = 0;
            if (scoreMultiplier > 1) scoreMultiplier >>= 1;
        }
    }

    public final void doubleMultiplier() {
        scoreMultiplier <<= 1;
    }

    /**
     * Pops every settled bubble sharing b's base colour, b included, adding scoreFor(5) = 150 ×
     * multiplier for each.
     */
    public final void popSameTypeAll(Bubble b) {
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == null || gridColors[row][col] < 0) continue;
                if (grid[row][col].type % 10 != b.type % 10) continue;
                grid[row][col].falling = true;
                gridColors[row][col] = -1;
                dropBubble(grid[row][col]);
                pendingPoints += scoreFor(5);
            }
        }
    }

    /**
     * Only types 11 to 17 become thrown bubbles; for those it returns true, sets busy and clears
     * the colour.
     */
    public final boolean dropBubble(Bubble b) {
        if (b.type != 11 && b.type != 12 && b.type != 13 && b.type != 14 && b.type != 15 && b.type != 16 && b.type != 17)
            return false;
        // Clearing falling keeps drawGrid from popping it; it is drawn in the thrown pass instead.
        b.falling = false;
        busy = true;
        setFallVelocity(b);
        gridColors[b.row][b.col] = -1;
        return true;
    }

    /**
     * Aims a thrown bubble at the shooter column. speed is the horizontal gap to x 560 in
     * hundredths: centre 1050 gives (560 - 1050) / 10 / 10 = -4, so speed 4 moving left.
     */
    public final void setFallVelocity(Bubble b) {
        b.thrown = true;
        b.startX = b.x;
        b.startY = b.y;
        b.speed = (560 - b.centerX()) / 10 / 10;
        int dir = b.speed;
        b.speed = b.speed < 0 ? -b.speed : b.speed;
        // A gap under 100 units gives 0: left of 560 it becomes speed 1 moving right; otherwise
        // both velocities come out 0 and stepPhysics lets it drop straight down.
        if (b.speed == 0) {
            if (b.centerX() < 560) b.speed = 1;
            else dir = -1;
        }
        // b.angle splits speed into the two velocity parts; it is not set here.
        b.velocityX = RotationMath.sineTable[90 - b.angle] * 100 * b.speed;
        b.velocityY = RotationMath.sineTable[b.angle] * 100 * b.speed;
        b.velocityX = dir < 0 ? -b.velocityX : b.velocityX;
    }

    /**
     * Steps a thrown bubble and pins it to the shooter column once it reaches x 560 in its
     * direction of travel, and to y 1550 at the bottom. stepPhysics recomputes x from startX each
     * call, so the pin is reapplied every update.
     */
    public final void updateDropping(Bubble b) {
        if (b == null) return;
        if (!b.thrown) return;
        stepPhysics(b);
        if (b.centerX() >= 560 && b.velocityX >= 0 || b.centerX() <= 560 && b.velocityX <= 0)
            b.setPosition(490, b.y);
        if (b.centerY() >= 1620) {
            b.setPosition(490, b.y);
            b.setPosition(b.x, 1550);
        }
        // Landing needs both the column and the bottom reached.
        if (b.centerX() == 560 && b.centerY() >= 1620) handleLanding(b);
    }

    /**
     * Applies a bubble that reached the shooter: 11 queues a row shift, 14 adds five shots, 16
     * doubles the multiplier, and any other type replaces the shooter with a bubble of that type.
     * The bubble's cell is then cleared and busy ends.
     */
    public final void handleLanding(Bubble b) {
        switch (b.type) {
            case 11:
                pendingShifts++;
                break;
            case 14:
                addShots(5);
                break;
            case 16:
                doubleMultiplier();
                break;
            default:
                spawnShooter(b.type);
        }
        // When no shooter is loaded, as after a type 15 shot, one is taken from nextBubble.
        if (activeBubble == null) loadNextShooter();
        grid[b.row][b.col] = null;
        busy = false;
    }

    // Advances a thrown bubble along its parabolic path.
    public final void stepPhysics(Bubble b) {
        // flightTime advances every second call, so a path takes two updates per time step.
        b.frameTick++;
        if (b.frameTick >= 2) {
            b.flightTime++;
            b.frameTick = 0;
        }
        // x moves linearly with flightTime from startX, with spin adding to velocityX.
        b.x = (b.velocityX + b.spin * 10) * b.flightTime / 100000 * 10 + b.startX;
        // term is 400000 per time step for a positive velocityY, 280 per step for a negative one
        // and 0 when velocityY is 0.
        int term = b.flightTime * 400000;
        if (b.velocityY == 0) term = 0;
        else if (b.velocityY < 0) term = 280 * b.flightTime;
        // With velocityY 100000, t 1 gives (100000 - 100000 + 400000) / 100000 * 10 = 40, so y is
        // 40 above startY, and t 5 brings it back to startY. With velocityY 0 it simply drops 10
        // units times t squared.
        b.y = -(b.velocityY * b.flightTime - 100000 * b.flightTime * b.flightTime + term) / 100000 * 10 + b.startY;
    }

    /**
     * A negative type picks a colour present on the board; otherwise the shooter gets the given
     * type. The bubble goes to the shooter position.
     */
    public final void spawnShooter(int type) {
        if (type < 0) {
            collectActiveColors();
            currentColor = pickColor();
        } else
            currentColor = (byte) type;
        activeBubble = new Bubble();
        activeBubble.setPosition(490, 1550);
        activeBubble.setSize(140, 140);
        activeBubble.type = currentColor;
    }

    /**
     * Moves nextBubble into the shooter, draws a fresh next bubble from the board's colours and
     * clears busy. Does nothing once nextBubble is null, as after drawNext finishes its pop.
     */
    public final void loadNextShooter() {
        if (nextBubble == null)
            return;
        activeBubble = nextBubble;
        currentColor = nextColor;
        activeBubble.setPosition(490, 1550);
        activeBubble.setSize(140, 140);
        activeBubble.type = currentColor;
        spawnNext(-1);
        busy = false;
    }

    /**
     * Like spawnShooter, but for the waiting bubble at (0, 1520).
     */
    public final void spawnNext(int type) {
        if (type < 0) {
            collectActiveColors();
            nextColor = pickColor();
        } else
            nextColor = (byte) type;
        nextBubble = new Bubble();
        nextBubble.setPosition(0, 1520);
        nextBubble.setSize(140, 140);
        nextBubble.type = nextColor;
    }

    /**
     * Rebuilds activeColors from the board, row 0 first, adding a base colour for each type
     * containsColor does not find listed.
     */
    public final void collectActiveColors() {
        for (int i = 0; i < activeColors.length; i++)
            activeColors[i] = -1;
        for (int row = 0; row < gridColors.length; row++)
            for (int col = 0; col < gridColors[row].length; col++) {
                if (gridColors[row][col] < 0) continue;
                if (!containsColor(gridColors[row][col])) addColor(gridColors[row][col]);
            }
    }

    public final boolean containsColor(byte color) {
        for (int i = 0; i < activeColors.length; i++) {
            if (activeColors[i] == color)
                return true;
        }
        return false;
    }

    /**
     * Stores type % 10 in the first free entry; with all eight full, the colour is dropped.
     */
    public final void addColor(byte color) {
        for (int i = 0; i < activeColors.length; i++) {
            if (activeColors[i] >= 0) continue;
            activeColors[i] = (byte) (color % 10);
            return;
        }
    }

    /**
     * Number of entries in use.
     */
    public final byte countColors() {
        byte count = 0;
        for (int i = 0; i < activeColors.length; i++) {
            if (activeColors[i] >= 0) count++;
        }
        return count;
    }

    /**
     * Picks uniformly among the listed entries, so a colour listed twice is twice as likely; an
     * empty board falls back to any colour 0 to 7.
     */
    public final byte pickColor() {
        byte color, count;
        if ((count = countColors()) > 0)
            color = activeColors[(random.nextInt() >>> 1) % count];
        else
            color = (byte) ((random.nextInt() >>> 1) % 8);
        return color;
    }

    /**
     * Non-final so a subclass can extend it; fireShot calls it once per shot.
     */
    public void countShot() {
        shotsSinceRow++;
    }

    /**
     * Moves every bubble down a row, bottom first so nothing is overwritten before it moves, then
     * fills a new row 0 and restarts the shot count. A row-13 bubble is overwritten when the cell
     * above holds one.
     */
    public final void pushRowDown() {
        for (int row = grid.length - 1; row >= 0; row--)
            for (int col = grid[row].length - 1; col >= 0; col--) {
                // Cells with nothing above are left as they are.
                if (row - 1 < 0 || grid[row - 1][col] == null) continue;
                grid[row][col] = grid[row - 1][col];
                grid[row - 1][col] = null;
                grid[row][col].setRowCol(grid[row][col].row + 1, grid[row][col].col);
                grid[row][col].setPosition(grid[row][col].x, grid[row][col].row * (grid[row][col].height - 20));
                gridColors[row][col] = gridColors[row - 1][col];
                gridColors[row - 1][col] = -1;
            }
        // spawnTopRow flips rowParity, keeping the offset of each moved bubble: row 4 with parity
        // 0 is even, and row 5 with parity 1 is still even.
        spawnTopRow();
        shotsSinceRow = 0;
        checkDanger();
    }

    /**
     * Fills row 0 with random types, skipping column 0 when the row is offset.
     */
    public final void spawnTopRow() {
        rowParity = (byte) (++rowParity % 2);
        for (int col = 0; col < grid[0].length; col++) {
            if (rowParity % 2 != 0 && col == 0) continue;
            gridColors[0][col] = randomBubbleType();
            grid[0][col] = new Bubble();
            grid[0][col].type = gridColors[0][col];
            grid[0][col].setRowCol(0, col);
            // Uses the bubble's own width, as setSize is not called here.
            if (rowParity % 2 == 0) grid[0][col].setPosition(col * grid[0][col].width, 0);
            else grid[0][col].setPosition(col * grid[0][col].width - grid[0][col].width / 2, 0);
            grid[0][col].placed = true;
        }
    }

    /**
     * Returns a plain colour 0 to 7, raised to the matching type 10 to 17 when a second draw from
     * 0 to 7 lands on 1, a one-in-eight chance: colour 3 then becomes 13.
     */
    public byte randomBubbleType() {
        byte color = (byte) ((random.nextInt() >>> 1) % 8);
        byte offset;
        if ((offset = (byte) ((random.nextInt() >>> 1) % 8 * 10)) == 10) offset = 10;
        else offset = 0;
        return (byte) (color + offset);
    }

    /**
     * Cubic growth plus 5 per bubble, times the multiplier: 3 gives 42, 4 gives 84, 5 gives 150.
     */
    public final int scoreFor(int count) {
        return (count * count * count + count * 5) * scoreMultiplier;
    }

    /**
     * Moves part of pendingPoints into score each call, with larger steps for larger amounts. For
     * 246 pending: a step of 100 leaves 146, another leaves 46, four of 10 leave 6, then six of 1.
     * Exactly 100 drains in steps of 10 because the test is > 100.
     */
    public final void updateScore() {
        int abs;
        if ((abs = Math.abs(pendingPoints)) == 0) return;
        int step;
        if (abs >= 100000) step = 10000;
        else if (abs >= 10000) step = 1000;
        else if (abs > 100) step = 100;
        else if (abs >= 10) step = 10;
        else step = 1;
        // Negative pending points count down the same way.
        if (pendingPoints < 0) step = -step;
        score += step;
        pendingPoints -= step;
        // A negative total resets both score and pending points to 0.
        if (score < 0) score = pendingPoints = 0;
    }

    /**
     * Sets warning if any row-12 cell holds a coloured bubble that is not popping; it never clears
     * it.
     */
    public final void checkDanger() {
        for (int col = 0; col < grid[12].length; col++) {
            if (grid[12][col] != null && gridColors[12][col] >= 0 && !grid[12][col].falling)
                warning = true;
        }
    }

    /**
     * Swaps only the types, so each bubble keeps its position; refused while busy. Both bubbles
     * must exist.
     */
    public final void swapShooter() {
        if (busy) return;
        byte tmp = activeBubble.type;
        activeBubble.type = nextBubble.type;
        nextBubble.type = tmp;
        currentColor = activeBubble.type;
        nextColor = tmp;
    }

    // Traces the aiming path; with shots left, also marks the cell the shot would land in.
    public final void drawLaunchPreview(Graphics g) {
        // The preview starts at the shooter with the same step fireShot would give.
        int x = RotationMath.sineTable[(450 - aimAngle) % 360] * aimLength / 1000;
        int y = -(RotationMath.sineTable[aimAngle] * aimLength) / 1000;
        previewBubble.setStep(x, y);
        previewBubble.setPosition(490, 1550);
        previewBubble.setSize(140, 140);
        previewBubble.type = currentColor;
        // imgDirection is a strip of eight frames; frameIndex picks which one.
        int spriteW = LoadScreen.imgDirection.getWidth() / 8;
        int spriteH = LoadScreen.imgDirection.getHeight();
        if (activeBubble != null) previewBubble.type = activeBubble.type;
        int step = 0;
        // Each pass advances the preview one step (previewHits) or tests it against the cluster
        // (findHit), and draws a dot where it is when neither hits.
        while (true) {
            if (previewHits() || findHit()) {
                // With shots left, a hit ends the trace, drawing six spinning markers around the
                // target cell once hitCell exists.
                if (shotsRemaining > 0) {
                    if (hitCell != null) {
                        g.setColor(DrawUtil.palette[previewBubble.frameIndex()]);
                        // px shifts the marker centre 70 left on offset rows, and column 0 of such
                        // a row becomes 1, as in placeBubble.
                        int px = (hitCell[1] + rowParity) % 2 == 0 ? 0 : -70;
                        if ((hitCell[1] + rowParity) % 2 != 0 && hitCell[0] == 0) hitCell[0] = 1;
                        for (int i = 0; i < 6; i++) {
                            // Markers sit 70 units from the cell centre at 60-degree spacing;
                            // board units are divided by 10 to get pixels.
                            int oxp = RotationMath.sineTable[(450 - (spinAngle + i * 60) % 360) % 360] * 70 / 1000 + hitCell[0] * 140 + px + 70;
                            int oyp = hitCell[1] * 120 + 70 - RotationMath.sineTable[(spinAngle + i * 60) % 360] * 70 / 1000;
                            DrawUtil.drawClippedImage(g, oxp / 10 - spriteW / 2, (oyp / 10) - (spriteH / 2), spriteW, spriteH, -spriteW * previewBubble.frameIndex(), 0, LoadScreen.imgDirection);
                        }
                        // Adding 15 per paint turns the ring a full circle in 24 paints.
                        spinAngle = (spinAngle += 15) % 360;
                        previewBubble.setRowCol(hitCell[1], hitCell[0]);
                    }
                    return;
                }
                // With no shots left, a hit on the very first step is drawn through; later hits
                // end the trace.
                if (step > 0) return;
            }
            DrawUtil.drawClippedImage(g, previewBubble.cellCenterX() - spriteW / 2, previewBubble.cellCenterY() - spriteH / 2, spriteW, spriteH, -spriteW * previewBubble.frameIndex(), 0, LoadScreen.imgDirection);
            // The trace draws at most 22 dots with shots left (steps 0 to 21) and 4 without (steps
            // 0 to 3).
            if (shotsRemaining > 0) {
                if (step > 20) return;
            } else if (step >= 3) return;
            step++;
        }
    }

    /**
     * Advances the preview one step. Types other than 13 bounce, and report true on reaching the
     * top row with nothing touched, storing the cell under the centre when hitCell exists; type 13
     * moves straight and always returns false.
     */
    public final boolean previewHits() {
        switch (previewBubble.type) {
            case 13:
                isOffScreen(previewBubble);
                break;
            default:
                if (bounceStep(previewBubble) && !findHit()) {
                    if (hitCell != null) {
                        hitCell[0] = previewBubble.centerX() / previewBubble.width;
                        hitCell[1] = previewBubble.centerY() / (previewBubble.height - 20);
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Finds the first settled bubble the preview touches, scanning from the bottom row, and stores
     * the cell the marker should show.
     */
    public final boolean findHit() {
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = grid[row].length - 1; col >= 0; col--) {
                int dist;
                if (grid[row][col] == null || grid[row][col].landed || (dist = collisionDistance(grid[row][col], previewBubble)) < 0)
                    continue;
                switch (previewBubble.type) {
                    // Types 15 and 17 act on the bubble they hit rather than settling, so the
                    // marker goes on that bubble's own cell.
                    case 15:
                    case 17:
                        hitCell = new int[] {col, row};
                        break;
                    default:
                        hitCell = snapCell(grid[row][col], previewBubble, dist);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Once warning is up, marks one row per call with spriteMode, from row 13 up; the first call
     * also marks both shooter bubbles and runs onSweepComplete. After row 0, sweepDone is set and
     * the cursor returns to 13.
     */
    public final void checkSweepDown() {
        if (warning == true && sweepDone == false) {
            if (sweepRow == grid.length - 1) {
                if (nextBubble != null) nextBubble.spriteMode = true;
                if (activeBubble != null) activeBubble.spriteMode = true;
                onSweepComplete();
            }
        } else return;
        // The loop only acts on the row equal to sweepRow, so one row changes per call.
        for (int row = grid.length - 1; row >= 0; row--) {
            if (row != sweepRow) continue;
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == null) continue;
                grid[row][col].spriteMode = true;
            }
            sweepRow--;
            if (sweepRow < 0) {
                sweepDone = true;
                sweepRow = (byte) (grid.length - 1);
                return;
            }
            return;
        }
    }

    /**
     * Empty here; runs at the start of the warning sweep.
     */
    public void onSweepComplete() {
    }

    /**
     * Runs while clearingSweep is set, with keys off: each call pops the bubbles of one row from
     * 13 upward. It stops once row 0 is empty, marking the board cleared, or after row 0 has been
     * set popping.
     */
    public final void sweepClear() {
        if (clearingSweep == false) return;
        setInputEnabled(false);
        // On the first row both shooter bubbles start popping and onClearComplete runs.
        if (clearRow == grid.length - 1) {
            if (nextBubble != null) nextBubble.falling = true;
            if (activeBubble != null) activeBubble.falling = true;
            onClearComplete();
        }
        // topRowEmpty stays false while row-0 bubbles are still popping, so this waits for them.
        if (topRowEmpty()) {
            popPending = false;
            boardCleared = true;
            clearRow = (byte) (grid.length - 1);
            clearingSweep = false;
            return;
        }
        for (int row = grid.length - 1; row >= 0; row--) {
            if (row != clearRow) continue;
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == null) continue;
                grid[row][col].falling = true;
                gridColors[row][col] = -1;
            }
            clearRow--;
            if (clearRow < 0) {
                clearRow = (byte) (grid.length - 1);
                clearingSweep = false;
                return;
            }
            return;
        }
    }

    /**
     * Empty here; runs at the start of sweepClear.
     */
    public void onClearComplete() {
    }

    /**
     * Empty here; called when a slot is confirmed on records screen 2.
     */
    public void onGameStart() {
    }

    /**
     * Empty here; called when a slot is confirmed on records screen 3.
     */
    public void onGameEnd() {
    }

    /**
     * Reads stores name0 to name2; openRecordStore with true creates a store that does not exist,
     * so an unused slot reads as 0.
     */
    public final void loadRecordTimes(String name) {
        recordTimes = new long[3];
        for (int i = 0; i < recordTimes.length; i++) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name + i, true);
                if (rs.getNumRecords() > 0) recordTimes[i] = rs.getLastModified();
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the slot whose store was modified most recently, the first index winning ties. Times
     * {0, 500, 300}: only slot 1 is not below all three, so recordSlot becomes 1; with all three
     * at 0 it is 0.
     */
    public final void chooseRecordSlot() {
        loadRecordTimes(modeFilter + "Map");
        for (int i = 0; i < recordTimes.length; i++) {
            int count = 0;
            for (int j = 0; j < recordTimes.length; j++) {
                if (recordTimes[i] < recordTimes[j]) continue;
                count++;
                if (count >= recordTimes.length) {
                    recordSlot = (byte) i;
                    return;
                }
            }
        }
    }

    /**
     * Writes one boolean record; firstRun is set to false first, so the stored value is false.
     */
    public static final void saveSound(String recordStoreName) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(output);
        try {
            firstRun = false;
            os.writeBoolean(firstRun);
            writeRecord(recordStoreName, output.toByteArray());
            os.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores firstRun from its record, leaving it unchanged when the store is empty.
     */
    public static final void loadSound(String recordStoreName) {
        DataInputStream is = readRecord(recordStoreName);
        if (is == null) return;
        try {
            firstRun = is.readBoolean();
            is.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Record layout, read back by loadGame in the same order: currentColor, nextColor, warning,
     * rowParity and shotsSinceRow at one byte each, score and pendingPoints at four bytes each,
     * shotsRemaining and scoreMultiplier at one byte each, then 14 rows of 8 gridColors bytes, 127
     * bytes in all.
     */
    public final void saveGame(String recordStoreName) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(output);
        try {
            os.writeByte(currentColor);
            os.writeByte(nextColor);
            os.writeBoolean(warning);
            os.writeByte(rowParity);
            os.writeByte(shotsSinceRow);
            os.writeInt(score);
            os.writeInt(pendingPoints);
            os.writeByte(shotsRemaining);
            os.writeByte(scoreMultiplier);
            for (int i = 0; i < gridColors.length; i++)
                os.write(gridColors[i]);
            // The store name gets recordSlot appended, so slot 2 adds "2".
            writeRecord(recordStoreName + recordSlot, output.toByteArray());
            os.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the slot's store is empty. Otherwise reset runs first and the saved
     * fields then overwrite its values, shotsRemaining included.
     */
    public final boolean loadGame(String recordStoreName) {
        DataInputStream is = readRecord(recordStoreName + recordSlot);
        try {
            if (is == null) {
                return false;
            }
            reset();
            boardCleared = false;
            currentColor = is.readByte();
            nextColor = is.readByte();
            warning = is.readBoolean();
            rowParity = is.readByte();
            shotsSinceRow = is.readByte();
            score = is.readInt();
            pendingPoints = is.readInt();
            shotsRemaining = is.readByte();
            scoreMultiplier = is.readByte();
            // Each row's objects are dropped and its 8 colour bytes read; buildGrid then recreates
            // bubbles from those colours.
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++)
                    grid[i][j] = null;
                is.read(gridColors[i]);
            }
            buildGrid();
            // Shooter and next bubble are rebuilt from their saved types rather than drawn at
            // random.
            spawnShooter(currentColor);
            spawnNext(nextColor);
            // A new scene starts with keys off; the loaded game is played at once.
            setInputEnabled(true);
            is.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Each store holds a single record: the first write adds it, later writes replace record 1.
     */
    public static final void writeRecord(String recordStoreName, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a stream over record 1, or null when the store has no records; the store is opened
     * with create true, so a missing one is created empty.
     */
    public static final DataInputStream readRecord(String recordStoreName) {
        DataInputStream is = null;
        ByteArrayInputStream input = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return null;
            }
            input = new ByteArrayInputStream(rs.getRecord(1));
            is = new DataInputStream(input);
            input.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Passes GameCanvas.lastKey, not a parameter, to the open records menu.
     */
    public final void notifyRecords() {
        if (recordsMenu == null) return;
        recordsMenu.routeKey(GameCanvas.lastKey);
    }

    /**
     * Turns the aim only for event 111110 with input on and no warning. Holding '6' from 90 gives
     * 88, 85, 81, 76, 70, 63, 56 as aimStep climbs from 2 to 7 and stays there.
     */
    public final void handleAimKey(int key) {
        if (GameCanvas.lastEvent != 111110 || GameCanvas.inputEnabled == false || warning == true)
            return;
        switch (key) {
            case -4:
            case '6':
                aimAngle = (aimAngle - aimStep) % 360;
                // Landing exactly on 90 skips the aimStep increase.
                if (aimAngle == 90) return;
                // The lower limit is 20; reaching it also skips the increase.
                if (aimAngle < 20) {
                    aimAngle = 20;
                    return;
                }
                aimStep++;
                if (aimStep <= 7) aimStep = aimStep;
                else aimStep = (byte) (aimStep - 1);
                return;
            case -3:
            case '4':
                aimAngle = (aimAngle + aimStep) % 360;
                if (aimAngle == 90) return;
                // Upper limit: 160 or more is set to 159.
                if (aimAngle >= 160) {
                    aimAngle = 159;
                    return;
                }
                aimStep++;
                if (aimStep <= 7) aimStep = aimStep;
                else aimStep = (byte) (aimStep - 1);
        }
    }

    /**
     * Lets a subclass take a play key before the default handling; false here.
     */
    public boolean consumesKey(int key) {
        return false;
    }

    /**
     * With no menu open and no warning, keys go to input tracking and then to firing or type
     * picking; with a menu open they go to the records menu if it exists, else to the code menu.
     */
    public final void handlePlayKey(int key) {
        if (menuOpen == false) {
            if (!warning) {
                if (consumesKey(key)) return;
                appendInput(key);
                if (cheatActive == false) handleFireKey(key);
                else handleDigitKey(key);
            }
            // After the warning sweep, or when isLocked is true, confirm keys may open the code
            // menu.
            if (sweepDone || isLocked()) openCodeMenu(key);
            // -7 opens the records menu whether or not warning is set.
            openRecordsMenu(key);
            return;
        }
        if (recordsMenu != null) {
            notifyRecords();
            return;
        }
        if (codeMenu != null)
            codeMenu.dispatchKey(key);
    }

    /**
     * A list of 8 entries showing 5 rows at a time. itemOrder maps each position to a row of
     * imgSettings, where column 0 is the highlighted look and column 1 normal. windowTop + windowRow
     * always equals selected.
     */
    public final void openRecordsMenu(int key) {
        // Only key -7 builds the menu; other keys return.
        switch (key) {
            case -7:
                menuOpen = true;
                recordsMenu = new RecordsMenu() {
                    // selected is the highlighted item 0 to 7; calendar is non-null only on the
                    // time screens; visibleRows 4 means window rows 0 to 4 are shown.
                    public byte selected = 0;
                    public Calendar calendar;
                    public Random random = new Random();
                    public byte visibleRows = 4;
                    public byte windowRow = 0;
                    public int windowTop = 0;
                    public byte[] itemOrder = {9, 7, 10, 8, 3, 4, 2, 6};
                    public final BubbleGame game = BubbleGame.this;

                    // screen picks the page; values without a case, including -1, show the item
                    // list.
                    public final void paint(Graphics g) {
                        switch (screen) {
                            case 2:
                                // Screen 2 shows slot times until a slot is confirmed, which
                                // clears calendar and switches to the closing panel.
                                if (calendar != null) {
                                    drawRecordTimes(g);
                                } else
                                    drawConfirm(g);
                                break;
                            case 3:
                                drawRecordTimes(g);
                                break;
                            case 4:
                                game.paintMenu(g);
                                break;
                            case 5:
                                game.drawPanel(g, GameCanvas.screenWidth - 55 >> 1, GameCanvas.screenHeight - 80 >> 1, 16226234, true);
                                break;
                            case 6:
                                game.paintRecords(g);
                                break;
                            case 7:
                                break;
                            default:
                                drawMenu(g);
                                break;
                        }
                    }

                    // Three slot rows 25 pixels apart inside a panel centred for a 55 by 80 area;
                    // the band at y + 25 * recordSlot marks the chosen slot, so slot 2 sits 50
                    // pixels below slot 0.
                    public final void drawRecordTimes(Graphics g) {
                        if (LoadScreen.hintImage == null)
                            LoadScreen.hintImage = LoadScreen.instance.loadImage("/img/img.toyeeb", 19);
                        int w = LoadScreen.hintImage.getWidth();
                        int h = LoadScreen.hintImage.getHeight();
                        int x = GameCanvas.screenWidth - 55 >> 1;
                        int y = GameCanvas.screenHeight - 80 >> 1;
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(16570084);
                        g.fillRect(x - 6, y - 8, 65, 80);
                        g.setColor(16226234);
                        g.fillRect(x - 5, y + 25 * game.recordSlot - 1, 64, 16);
                        DrawUtil.drawFrame(g, x - 6, y - 8, 65, 80, 15878576, LoadScreen.imgStage);
                        for (int i = 0; i < 3; i++) {
                            if (game.recordTimes[i] > 0L) {
                                calendar.setTime(new Date(game.recordTimes[i]));
                                // Filled slots show hour, minute and second from the store's
                                // last-modified time, with frame 10 of imgInfoBar drawn between
                                // fields.
                                drawTimeDigits(g, calendar.get(Calendar.HOUR_OF_DAY), x - 2, y + i * 25 + 2);
                                DrawUtil.drawClippedImage(g, x - 1 + 14, y + i * 25 + 1, 7, 10, -70, 0, LoadScreen.imgInfoBar);
                                drawTimeDigits(g, calendar.get(Calendar.MINUTE), x - 2 + 21, y + i * 25 + 2);
                                DrawUtil.drawClippedImage(g, x - 1 + 35, y + i * 25 + 1, 7, 10, -70, 0, LoadScreen.imgInfoBar);
                                drawTimeDigits(g, calendar.get(Calendar.SECOND), x - 2 + 42, y + i * 25 + 2);
                            } else {
                                // An empty slot shows hintImage followed by its number i + 1 from
                                // imgInfoBar.
                                DrawUtil.drawClippedImage(g, x - 2, y + i * 25, w, h, 0, 0, LoadScreen.hintImage);
                                DrawUtil.drawClippedImage(g, x + w, y + i * 25 + 2, 7, 10, -(i + 1) * 7, 0, LoadScreen.imgInfoBar);
                            }
                            if (i < 2)
                                g.drawRect(x - 4, y + i * 25 + h / 2 * 3, 60, 2);
                        }
                    }

                    // Shows panelImage framed in the screen centre and closes the whole menu once
                    // timer.checkElapsed(500) reports true.
                    public final void drawConfirm(Graphics g) {
                        if (LoadScreen.panelImage == null)
                            LoadScreen.panelImage = LoadScreen.instance.loadImage("/img/img.toyeeb", 22);
                        int w = LoadScreen.panelImage.getWidth();
                        int h = LoadScreen.panelImage.getHeight();
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(16777215);
                        g.fillRect((GameCanvas.screenWidth - w >> 1) - 5, (GameCanvas.screenHeight - h >> 1) - 5, w, h);
                        g.setColor(16760815);
                        g.fillRect((GameCanvas.screenWidth - w >> 1) - 5 + 2, (GameCanvas.screenHeight - h >> 1) - 5 + 2, w + 10 - 4, h + 10 - 4);
                        DrawUtil.drawFrame(g, (GameCanvas.screenWidth - w >> 1) - 5, (GameCanvas.screenHeight - h >> 1) - 5, w + 10, h + 10, 14315734, LoadScreen.imgStage);
                        DrawUtil.drawClippedImage(g, GameCanvas.screenWidth - w >> 1, GameCanvas.screenHeight - h >> 1, w, h, 0, 0, LoadScreen.panelImage);
                        if (game.timer.checkElapsed(500)) {
                            game.recordsMenu = null;
                            game.menuOpen = false;
                            LoadScreen.panelImage = null;
                        }
                    }

                    // Two digit frames 7 pixels wide: 47 draws frame 4, then frame 7.
                    public final void drawTimeDigits(Graphics g, int value, int x, int y) {
                        DrawUtil.drawClippedImage(g, x, y, 7, 10, -value / 10 * 7, 0, LoadScreen.imgInfoBar);
                        DrawUtil.drawClippedImage(g, x + 7, y, 7, 10, -value % 10 * 7, 0, LoadScreen.imgInfoBar);
                    }

                    // Keys on the slot screens: confirm (-6, -5 or 53, the code of '5') acts on
                    // recordSlot, -1 or 50 and -2 or 56 (codes of '2' and '8') move it with
                    // wraparound over 0 to 2, and -7 returns to the list.
                    public final void handleTimeKey(int key) {
                        switch (key) {
                            case -6:
                            case -5:
                            case 53:
                                // On screen 2 calendar becomes null, so paint switches to
                                // drawConfirm.
                                if (screen == 2) {
                                    game.onGameStart();
                                    game.loadRecordTimes(game.modeFilter + "Map");
                                    calendar = null;
                                    game.recordSlot = 0;
                                    game.recordTimes = null;
                                    LoadScreen.hintImage = null;
                                    break;
                                } else {
                                    game.onGameEnd();
                                    calendar = null;
                                    game.recordSlot = 0;
                                    game.recordTimes = null;
                                    LoadScreen.hintImage = null;
                                    game.recordsMenu = null;
                                    game.menuOpen = false;
                                    break;
                                }
                            case -1:
                            case 50:
                                game.recordSlot--;
                                if (game.recordSlot < 0)
                                    game.recordSlot = 2;
                                break;
                            case -2:
                            case 56:
                                game.recordSlot++;
                                if (game.recordSlot > 2)
                                    game.recordSlot = 0;
                                break;
                            case -7:
                                calendar = null;
                                game.recordSlot = 0;
                                game.recordTimes = null;
                                LoadScreen.hintImage = null;
                                screen = -1;
                                break;
                            default:
                                return;
                        }
                    }

                    // Draws five rows of the list; the selected row is drawn again in its
                    // highlighted column over the plain one.
                    public final void drawMenu(Graphics g) {
                        int w = LoadScreen.imgSettings.getWidth() / 2;
                        int h = LoadScreen.imgSettings.getHeight() / 12;
                        int x = GameCanvas.screenWidth - 55 - 16;
                        g.setColor(16310518);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // The highlight band follows windowRow; rows are h + 2 pixels apart from y
                        // 50.
                        g.fillRect(x - 5, 50 + (h + 2) * windowRow, 55, 16);
                        for (int i = 0; i <= visibleRows; i++)
                            DrawUtil.drawClippedImage(g, x, 50 + (h + 2) * i, w, h, -w, -itemOrder[i + windowTop] * h, LoadScreen.imgSettings);
                        DrawUtil.drawClippedImage(g, x, 50 + (h + 2) * windowRow, w, h, 0, -itemOrder[selected] * h, LoadScreen.imgSettings);
                        // The pointer's frame is picked at random each paint, so it flickers
                        // between the two halves of imgFilled.
                        DrawUtil.drawClippedImage(g, x + 55, 43 + (h + 2) * windowRow, LoadScreen.imgFilled.getWidth() >> 1, LoadScreen.imgFilled.getHeight(), (-LoadScreen.imgFilled.getWidth() >> 1) * ((random.nextInt() >>> 1) % 2), 0, LoadScreen.imgFilled);
                        DrawUtil.drawFrame(g, x - 5, 46, 55, (visibleRows + 1) * 20, 15878576, LoadScreen.imgStage);
                        // Blinking arrows show only when items exist above or below the selection.
                        if (selected > 0 && GameCanvas.frameCount % 5 < 3)
                            DrawUtil.drawClippedImage(g, x + 20, 36, LoadScreen.imgBlue.getWidth() / 2, LoadScreen.imgBlue.getHeight(), 0, 0, LoadScreen.imgBlue);
                        if (selected < itemOrder.length - 1 && GameCanvas.frameCount % 5 < 3)
                            DrawUtil.drawClippedImage(g, x + 20, 50 + (visibleRows + 1) * 20 - 2, LoadScreen.imgBlue.getWidth() / 2, LoadScreen.imgBlue.getHeight(), -LoadScreen.imgBlue.getWidth() / 2, 0, LoadScreen.imgBlue);
                    }

                    // Sends a key to the handler of the page now shown; screen 7 takes none.
                    public final void routeKey(int key) {
                        switch (screen) {
                            case 2:
                            case 3:
                                handleTimeKey(key);
                                break;
                            case 4:
                                game.handleMenuKey(key);
                                break;
                            case 5:
                                game.handleKey(key);
                                break;
                            case 6:
                                game.handleModeKey(key);
                                break;
                            case 7:
                                break;
                            default:
                                handleListKey(key);
                        }
                    }

                    // -7 closes the menu; up and down move selected with wraparound and scroll the
                    // five-row window; confirm acts on the selected item. Held keys are cleared
                    // after every key.
                    public final void handleListKey(int key) {
                        switch (key) {
                            case -7:
                                game.recordsMenu = null;
                                game.menuOpen = false;
                                break;
                            case -1:
                            case 50:
                                selected--;
                                if (selected < 0)
                                    selected = (byte) (itemOrder.length - 1);
                                // Moving up from the top window row scrolls; from item 0 the wrap
                                // lands on item 7 with windowTop 3 and windowRow 4, since 3 + 4 =
                                // 7.
                                if (windowRow > 0) {
                                    windowRow--;
                                    break;
                                } else {
                                    windowTop--;
                                    if (windowTop < 0) {
                                        windowTop = itemOrder.length - (visibleRows + 1);
                                        windowRow = visibleRows;
                                        break;
                                    } else
                                        break;
                                }
                            case -2:
                            case 56:
                                selected++;
                                if (selected > itemOrder.length - 1)
                                    selected = 0;
                                // Moving down from the bottom window row scrolls; past item 7 both
                                // window fields return to 0 with selected 0.
                                if (windowRow < visibleRows) {
                                    windowRow++;
                                    break;
                                } else {
                                    windowTop++;
                                    if (windowTop > itemOrder.length - (visibleRows + 1)) {
                                        windowTop = 0;
                                        windowRow = 0;
                                    }
                                }
                                break;
                            case -6:
                            case -5:
                            case 53:
                                switch (selected) {
                                    case 0:
                                        game.recordsMenu = null;
                                        game.menuOpen = false;
                                        break;
                                    case 1:
                                        // Starts sweepClear, and popPending lets a finished row-0
                                        // pop mark the board cleared.
                                        game.clearingSweep = true;
                                        game.popPending = true;
                                        game.recordsMenu = null;
                                        game.menuOpen = false;
                                        break;
                                    case 2:
                                        // Items 2 and 3 open the slot-time screens with a fresh
                                        // Calendar and current store times.
                                        calendar = Calendar.getInstance();
                                        game.loadRecordTimes(game.modeFilter + "Map");
                                        screen = 2;
                                        break;
                                    case 3:
                                        calendar = Calendar.getInstance();
                                        game.loadRecordTimes(game.modeFilter + "Map");
                                        screen = 3;
                                        break;
                                    case 4:
                                        // Item 4 wraps the text resource into lines for the text
                                        // page.
                                        game.lines = game.wrapText(game.readText("/text/playway.txt"), game.textWidth, game.font);
                                        screen = 4;
                                        break;
                                    case 5:
                                        screen = 5;
                                        break;
                                    case 6:
                                        // Items 6 and 7 hand control to the loading screen with
                                        // different targets; item 6 also prepares the records
                                        // through initStore.
                                        LoadScreen.state = 1;
                                        GameCanvas.state = GameCanvas.STATE_LOADING;
                                        GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                                        game.initStore();
                                        screen = 6;
                                        break;
                                    case 7:
                                        LoadScreen.state = 7;
                                        GameCanvas.state = GameCanvas.STATE_LOADING;
                                        GameCanvas.nextState = GameCanvas.STATE_MENU;
                                        break;
                                }
                        }
                        game.clearHeldKeys();
                    }
                };
                break;
            default:
                return;
        }
    }

    /**
     * Fires the loaded shot along the current aim. busy is false on this path, so the toggle sets
     * it true, and the shot counts toward both shotsSinceRow and shotsRemaining.
     */
    public final void fireShot() {
        if (busy || activeBubble == null) {
        } else {
            int dx = RotationMath.sineTable[(450 - aimAngle) % 360] * aimLength / 1000;
            int dy = -(RotationMath.sineTable[aimAngle] * aimLength) / 1000;
            activeBubble.setStep(dx, dy);
            busy = !busy;
            countShot();
            useShot();
        }
    }

    /**
     * '5' or -5 fires, '2' or -1 recentres the aim at 90, '0' swaps the two bubbles; -6 and '1' do
     * nothing.
     */
    public final void handleFireKey(int key) {
        switch (key) {
            case -6:
                return;
            case -5:
            case '5':
                fireShot();
                break;
            case -1:
            case '2':
                aimAngle = 90;
                break;
            case '0':
                swapShooter();
                break;
            case '1':
                return;
        }
    }

    /**
     * Lets a subclass allow the code menu before the sweep ends; false here.
     */
    public boolean isLocked() {
        return false;
    }

    /**
     * A confirm key opens the code menu only when score beats the integer in records[1][9] after
     * initStore; the loading state is set first, and the menu fills its text through loadNames.
     */
    public final void openCodeMenu(int key) {
        switch (key) {
            case -5:
            case -3:
            case '5':
                initStore();
                if (score > Integer.parseInt(records[1][9])) {
                    LoadScreen.state = 8;
                    GameCanvas.state = GameCanvas.STATE_LOADING;
                    GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                    menuOpen = true;
                    codeMenu = new CodeMenu() {
                        // optionIndex is the position in the current key's glyph list, -1 when no
                        // glyph is in progress; slot is the entry position being filled; lastDigit
                        // is the key of that glyph; pressed is set by digit keys and cleared on
                        // release.
                        public byte optionIndex = -1;
                        public byte slot;
                        public byte digit;
                        public byte lastDigit = -1;
                        public byte filled;
                        public byte[] entry = {-1, -1, -1, -1, -1};
                        public boolean pressed = false;
                        // For keys 1 to 9, the glyph codes cycled by repeated presses. Codes below
                        // 50 are imgFries frames. 50 and up are imgAD frames, offset by 50.
                        public byte[][] options = {{50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {15, 16, 17, 18}, {19, 20, 21}, {22, 23, 24, 25}};
                        public boolean submitted = false;
                        public final BubbleGame game = BubbleGame.this;

                        // Before submission it draws the entry and checks the pause that confirms
                        // a glyph; after, it shows the records.
                        public final void paint(Graphics g) {
                            if (submitted) {
                                game.paintRecords(g);
                            } else {
                                drawEntry(g);
                                tickFeedback();
                            }
                        }

                        public final void drawEntry(Graphics g) {
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.drawImage(LoadScreen.imgChallengeBg, 0, 0, 0);
                            drawBox(g, GameCanvas.screenWidth - 70 >> 1, 37, 70, 25);
                            game.visibleLines = 6;
                            game.drawTextList(g, game.lines, game.visibleLines, game.lineHeight, GameCanvas.screenWidth / 2, 75, 1, 0, game.scrollOffset);
                            // imgFries holds 26 glyph cells; codes 50 and up are drawn 8 wide from
                            // imgAD.
                            int cellW = LoadScreen.imgFries.getWidth() / 26;
                            int height = LoadScreen.imgFries.getHeight();
                            filled = countFilled();
                            for (int i = 0; i < entry.length; i++) {
                                if (entry[i] > -1) {
                                    if (entry[i] < 50) {
                                        // The filled glyphs are centred: with three filled and
                                        // cellW 10 the first starts at (screenWidth - 30) / 2.
                                        DrawUtil.drawClippedImage(g, (GameCanvas.screenWidth - cellW * filled >> 1) + cellW * i, 100 - height >> 1, cellW, height, -entry[i] * cellW, 0, LoadScreen.imgFries);
                                    } else {
                                        DrawUtil.drawClippedImage(g, (GameCanvas.screenWidth - cellW * filled >> 1) + cellW * i, 100 - height >> 1, 8, height, -(entry[i] - 50) * 8, 0, LoadScreen.imgAD);
                                    }
                                }
                            }
                            // The cursor at the right end of the text blinks, and stays on while a
                            // glyph is in progress.
                            if (GameCanvas.frameCount % 5 < 3 || optionIndex > -1)
                                g.drawLine(GameCanvas.screenWidth + cellW * filled >> 1, 100 - height >> 1, GameCanvas.screenWidth + cellW * filled >> 1, (100 - height >> 1) + height);
                            int iconW = LoadScreen.imgHud.getWidth() / 3;
                            int height1 = LoadScreen.imgHud.getHeight();
                            DrawUtil.drawClippedImage(g, 10, GameCanvas.screenHeight - height1 - 10, iconW, height1, 0, 0, LoadScreen.imgHud);
                            DrawUtil.drawClippedImage(g, GameCanvas.screenWidth - iconW - 10, GameCanvas.screenHeight - height1 - 10, iconW, height1, -iconW, 0, LoadScreen.imgHud);
                        }

                        public final void drawBox(Graphics g, int x, int y, int w, int h) {
                            g.setColor(16777215);
                            g.fillRect(x, y, w, h);
                            g.setColor(16760815);
                            g.fillRect(x + 2, y + 2, w - 4, h - 4);
                            DrawUtil.drawFrame(g, x, y, w, h, 14315734, LoadScreen.imgStage);
                        }

                        // Loads the prompt text and replaces each '?' with the first character of
                        // currentRank() in decimal, so rank 12 writes '1'.
                        public final void loadNames() {
                            game.textWidth = 180;
                            game.lines = game.wrapText(game.readText("/text/importname.txt"), game.textWidth, game.font);
                            String name = game.currentRank() + "";
                            for (int i1 = 0; i1 < game.lines.length; i1++) {
                                if (game.lines[i1].indexOf("?") != -1)
                                    game.lines[i1] = game.lines[i1].replace('?', name.charAt(0));
                            }
                        }

                        // Joins the filled glyph codes as two digits each, with a leading zero
                        // below 10: codes {0, 12, 51} give "001251". Empty slots are skipped.
                        public final String readEntry() {
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < entry.length; i++) {
                                if (entry[i] > -1) {
                                    if (entry[i] < 10) {
                                        buffer.append(0);
                                        buffer.append(entry[i]);
                                    } else
                                        buffer.append(entry[i]);
                                }
                            }
                            return buffer.toString();
                        }

                        // After a pause the current character is confirmed and input moves on.
                        public final void tickFeedback() {
                            // Once a glyph is in progress and timer.checkElapsed(800) is true, the
                            // glyph is kept and input moves to the next slot.
                            if (optionIndex <= -1 || game.timer.checkElapsed(800) == false) {
                                return;
                            }
                            slot++;
                            optionIndex = -1;
                            lastDigit = -1;
                        }

                        public final byte countFilled() {
                            byte count = 0;
                            for (int i = 0; i < entry.length; i++) {
                                if (entry[i] > -1) count++;
                            }
                            return count;
                        }

                        // Entry keys until a code is submitted, then the records keys.
                        public final void dispatchKey(int key) {
                            if (submitted) {
                                handleSubmittedKey(key);
                            } else {
                                handleEntryKey(key);
                            }
                        }

                        public final void handleEntryKey(int key) {
                            switch (key) {
                                case -7:
                                    // With no glyph in progress, -7 first steps back a slot (not
                                    // below 0); then it clears that slot, removing the last
                                    // confirmed glyph or the one being chosen.
                                    slot = optionIndex == -1 ? --slot < 0 ? 0 : slot : slot;
                                    entry[slot] = -1;
                                    optionIndex = -1;
                                    lastDigit = -1;
                                    game.timer.reset();
                                    return;
                                case -6:
                                case -5:
                                    String code = readEntry();
                                    // Prefixing "0" lets an empty entry parse as 0, which is not
                                    // submitted; five two-digit codes fit in a long.
                                    if (Long.parseLong("0" + code) > 0L) {
                                        game.lines = null;
                                        LoadScreen.state = 9;
                                        GameCanvas.state = GameCanvas.STATE_LOADING;
                                        GameCanvas.nextState = GameCanvas.STATE_GAMEPLAY;
                                        submitted = true;
                                        return;
                                    }
                                    break;
                                // -4 and -3 step forward and back through the current key's glyphs
                                // only while pressed is set.
                                case -4:
                                    if (slot >= entry.length) return;
                                    if (pressed) {
                                        optionIndex = ++optionIndex > options[digit - 1].length - 1 ? 0 : optionIndex;
                                        entry[slot] = options[digit - 1][optionIndex];
                                        game.timer.reset();
                                        return;
                                    }
                                    break;
                                case -3:
                                    if (slot >= entry.length) return;
                                    if (pressed) {
                                        optionIndex = (byte) (--optionIndex < 0 ? options[digit - 1].length - 1 : optionIndex);
                                        entry[slot] = options[digit - 1][optionIndex];
                                        game.timer.reset();
                                        return;
                                    }
                                    break;
                                // -2 and -1 scroll the prompt text within its line count.
                                case -2:
                                    if (game.visibleLines + game.scrollOffset < game.lines.length)
                                        game.scrollOffset++;
                                    break;
                                case -1:
                                    if (game.scrollOffset <= 0)
                                        break;
                                    game.scrollOffset--;
                                    break;
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    // Repeats of one key cycle its glyphs in the current slot; a
                                    // different key moves to the next slot first. '1' cycles codes
                                    // 50 to 70, the other keys three or four codes.
                                    pressed = true;
                                    if (slot >= entry.length) return;
                                    digit = (byte) (key - 48);
                                    if (lastDigit > -1 && lastDigit != digit) {
                                        slot++;
                                        optionIndex = -1;
                                        lastDigit = -1;
                                        game.timer.reset();
                                        if (slot >= entry.length) return;
                                    }
                                    lastDigit = digit;
                                    // optionIndex wraps to 0 past the list's end.
                                    optionIndex = ++optionIndex > options[digit - 1].length - 1 ? 0 : optionIndex;
                                    entry[slot] = options[digit - 1][optionIndex];
                                    game.timer.reset();
                            }
                        }

                        // Digit keys and -7 clear pressed, which ends -4 and -3 cycling.
                        public final void releaseKey(int key) {
                            switch (key) {
                                case -7:
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    pressed = false;
                                    break;
                            }
                        }

                        // After submission keys go to the records handler, and -7 also drops the
                        // records and returns to the menu through the loading screen.
                        public final void handleSubmittedKey(int key) {
                            game.handleModeKey(key);
                            switch (key) {
                                case -7:
                                    game.records = null;
                                    LoadScreen.state = 7;
                                    GameCanvas.state = GameCanvas.STATE_LOADING;
                                    GameCanvas.nextState = GameCanvas.STATE_MENU;
                                    break;
                            }
                        }
                    };
                    codeMenu.loadNames();
                }
        }
    }

    /**
     * With no menu, releasing an aim key drops aimStep back to 2 and held-key tracking runs; with
     * a menu, only the code menu hears releases.
     */
    public final void handleRelease(int key) {
        if (menuOpen == false) {
            switch (key) {
                case -4:
                case '6':
                    aimStep = 2;
                    break;
                default:
                    switch (key) {
                        case -3:
                        case '4':
                            aimStep = 2;
                    }
            }
            trackHeldKey();
        } else {
            if (codeMenu == null) return;
            codeMenu.releaseKey(key);
        }
    }

    /**
     * Only a real change touches GameCanvas.inputEnabled, and it clears the held keys.
     */
    public final void setInputEnabled(boolean value) {
        if (GameCanvas.inputEnabled == value) return;
        GameCanvas.inputEnabled = value;
        clearHeldKeys();
    }

    public final void clearHeldKeys() {
        for (int i = 0; i < savedCodes.length; i++)
            savedCodes[i] = 0;
    }

    /**
     * On event 111110 the key is stored in the first free entry, up to three. On 111111 the
     * matching entry is freed and, if another entry remains, lastEvent is set to 111110 and
     * lastKey to the remaining entry with the highest index.
     */
    public final void trackHeldKey() {
        switch (GameCanvas.lastEvent) {
            case 111110:
                for (int i = 0; i < savedCodes.length; i++) {
                    if (savedCodes[i] != 0) continue;
                    savedCodes[i] = GameCanvas.lastKey;
                    return;
                }
                return;
            case 111111:
                for (int i = 0; i < savedCodes.length; i++) {
                    if (savedCodes[i] == 0) continue;
                    if (savedCodes[i] != GameCanvas.lastKey) continue;
                    savedCodes[i] = 0;
                    break;
                }
                for (int i = savedCodes.length - 1; i >= 0; i--) {
                    if (savedCodes[i] == 0) continue;
                    GameCanvas.lastEvent = 111110;
                    GameCanvas.lastKey = savedCodes[i];
                    return;
                }
        }
    }

    /**
     * Returns the records menu to its list; recordsMenu must exist.
     */
    public final void onKey(int key) {
        recordsMenu.screen = -1;
    }

    /**
     * -7 on the text page drops the text and its scroll and page state, returning to the list.
     */
    public final void onMenuKey(int key) {
        switch (key) {
            case -7:
                lines = null;
                scrollOffset = 0;
                page = 0;
                recordsMenu.screen = -1;
                break;
        }
    }

    /**
     * Ignored while the code menu exists; otherwise -7 drops records and returns to the list.
     */
    public final void onModeKey(int key) {
        if (codeMenu != null) return;
        switch (key) {
            case -7:
                records = null;
                recordsMenu.screen = -1;
                break;
        }
    }

    // Typing the digit sequence "110" toggles the mode where number keys pick the bubble type.
    public final void appendInput(int key) {
        // Keys become key - 48, so non-digit keys add negative numbers. Typing 1, 2, 1, 1, 0 gives
        // "1", "12" cut to "2", "21" cut to "1", "11", then "110", which toggles cheatActive and
        // empties the buffer.
        byte digit = (byte) (key - 48);
        inputBuffer = inputBuffer + digit;
        if (inputBuffer.indexOf("110") != -1) {
            cheatActive = !cheatActive;
            inputBuffer = "";
        }
        // A buffer that is not part of "110" keeps only its last character.
        if ("110".indexOf(inputBuffer) == -1)
            inputBuffer = String.valueOf(inputBuffer.charAt(inputBuffer.length() - 1));
    }

    /**
     * In cheatActive mode -5 fires, '0' swaps, and '1' to '8' set the shooter's type directly.
     */
    public final void handleDigitKey(int key) {
        switch (key) {
            case -5:
                fireShot();
                break;
            case '0':
                swapShooter();
                return;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
                // '1' gives type 10 and '8' type 17, as key - 48 - 1 + 10.
                activeBubble.type = (byte) (key - 48 - 1 + 10);
                return;
            case '9':
                return;
            default:
                break;
        }
    }
}
