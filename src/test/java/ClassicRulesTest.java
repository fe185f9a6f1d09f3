/*
 * Tests the board rules by calling BubbleGame methods directly on a SutraScene that is built but
 * never shown, so no frame loop moves it between steps. Each test starts from emptyBoard, places
 * bubbles with put, runs one rule such as settling, snapping, popping or pushing rows, and then
 * checks the result. The checks read gridColors, where -1 marks an empty cell, together with
 * pendingPoints and the flags on the Bubble objects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules, on a Classic game that is not on screen.
 */
public class ClassicRulesTest {
    /**
     * Runs once for the whole class: the games built below need the MIDlet running with its canvas
     * and music player made, even though none of them is put on screen.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        HeadlessGame.startPastIntro();
    }

    /**
     * clearGrid empties the board, so each test holds only the bubbles it places itself.
     */
    private static BubbleGame emptyBoard() {
        BubbleGame game = new SutraScene();
        game.clearGrid();
        return game;
    }

    /**
     * placeBubble only puts the bubble in its cell; the tests call settleBubble themselves when
     * the match rules should run.
     */
    private static Bubble put(BubbleGame game, int row, int col, int type) {
        Bubble bubble = new Bubble();
        bubble.type = (byte) type;
        game.placeBubble(bubble, row, col);
        return bubble;
    }

    @Test
    public void twoOfAColourStayAndAThirdPopsAllThree() {
        BubbleGame game = emptyBoard();
        put(game, 0, 0, 1);
        put(game, 0, 1, 1);
        // Only two bubbles of colour 1 touch, so settling leaves them on the board and adds no
        // points.
        game.settleBubble(0, 1);
        assertEquals(1, game.gridColors[0][0]);
        assertEquals(0, game.pendingPoints);
        // Type 11 has the same base colour as type 1, since palette takes type % 10, so this third
        // bubble completes a run of three.
        put(game, 0, 2, 11);
        game.settleBubble(0, 2);
        for (int col = 0; col < 3; col++) {
            assertEquals(-1, game.gridColors[0][col]);
        }
        assertTrue(game.grid[0][0].falling);
        assertEquals(game.scoreFor(3), game.pendingPoints);
    }

    @Test
    public void aColourBombThatReachesTheTopRowEndsThereWithoutPlacingTheNextShot() {
        // A type 17 colour bomb is sent straight up with busy set, so that updateShooter moves it.
        // It pops both colour-2 bubbles but leaves the colour-4 one, row 13 stays empty, and the
        // type-4 next shot becomes the active bubble.
        BubbleGame game = emptyBoard();
        put(game, 0, 3, 2);
        put(game, 0, 6, 2);
        put(game, 0, 7, 4);
        game.spawnShooter(17);
        game.spawnNext(4);
        game.activeBubble.setPosition(490, 130);
        game.activeBubble.setStep(0, -100);
        game.busy = true;
        game.updateShooter();
        assertEquals(-1, game.gridColors[0][3]);
        assertEquals(-1, game.gridColors[0][6]);
        assertEquals(4, game.gridColors[0][7]);
        for (int col = 0; col < 8; col++) {
            assertEquals(-1, game.gridColors[13][col]);
        }
        assertEquals(4, game.activeBubble.type);
        assertEquals(1550, game.activeBubble.y);
    }

    @Test
    public void aShotSnappedOntoATakenCellByTheWallOrOnTheBottomRowStaysOnTheBoard() {
        // snapCell answers as {col, row}. A shot touching the taken cell at row 0, column 7 by the
        // wall lands at column 7 of row 1. One touching row 13, column 3 lands beside it at column
        // 4 of row 13.
        BubbleGame game = emptyBoard();
        Bubble mover = new Bubble();
        mover.setPosition(980, 0);
        assertArrayEquals(new int[] {7, 1}, game.snapCell(put(game, 0, 7, 1), mover, -1));
        mover.setPosition(350, 1560);
        assertArrayEquals(new int[] {4, 13}, game.snapCell(put(game, 13, 3, 1), mover, -1));
    }

    @Test
    public void theAimOfAColourBombMarksTheBubbleItWouldTouch() throws Exception {
        // drawLaunchPreview needs LoadScreen.imgDirection loaded, and here it draws into a 240 by
        // 320 off-screen image; previewBubble is private, so it is read by reflection.
        BubbleGame game = emptyBoard();
        put(game, 4, 4, 2);
        game.spawnShooter(17);
        LoadScreen.imgDirection = LoadScreen.instance.loadImage("/img/img.toyeeb", 24);
        game.drawLaunchPreview(Image.createImage(240, 320).getGraphics());
        Field field = BubbleGame.class.getDeclaredField("previewBubble");
        field.setAccessible(true);
        Bubble aim = (Bubble) field.get(game);
        assertEquals(4, aim.row);
        assertEquals(4, aim.col);
    }

    @Test
    public void bubblesCutOffFromTheTopFallAndScore() {
        // Settling 0,5 joins three colour-2 bubbles. The one at 1,4 hung only from 0,4, so it
        // drops, while 1,6 stays held by 0,6; the expected points are scoreFor(3) plus
        // scoreFor(6).
        BubbleGame game = emptyBoard();
        put(game, 0, 3, 2);
        put(game, 0, 4, 2);
        Bubble hanging = put(game, 1, 4, 5);
        put(game, 0, 6, 4);
        Bubble held = put(game, 1, 6, 6);
        put(game, 0, 5, 2);
        game.settleBubble(0, 5);
        assertTrue(hanging.landed);
        assertEquals(-1, game.gridColors[1][4]);
        assertFalse(held.landed);
        assertEquals(6, game.gridColors[1][6]);
        assertEquals(game.scoreFor(3) + game.scoreFor(6), game.pendingPoints);
        // A falling bubble leaves the board once it is below the screen.
        for (int tick = 0; tick < 60 && game.grid[1][4] != null; tick++) {
            // At most 60 ageBubble calls are allowed for the falling bubble to leave its cell.
            game.ageBubble(1, 4);
        }
        assertEquals(null, game.grid[1][4]);
    }

    @Test
    public void aBombPopsAllSixNeighbours() {
        // The six neighbours of cell 2,3 each get a different type, 0 to 5, so none can pop by
        // colour. popNeighbors alone must clear them, and it leaves 0,6, which is not a neighbour.
        BubbleGame game = emptyBoard();
        int[][] around = {{1, 3}, {1, 4}, {2, 2}, {2, 4}, {3, 3}, {3, 4}};
        for (int i = 0; i < 6; i++) {
            put(game, around[i][0], around[i][1], i);
        }
        put(game, 0, 6, 3);
        Bubble bomb = put(game, 2, 3, 10);
        game.popNeighbors(bomb);
        for (int i = 0; i < 6; i++) {
            assertEquals(-1, game.gridColors[around[i][0]][around[i][1]]);
            assertTrue(game.grid[around[i][0]][around[i][1]].falling);
        }
        assertEquals(3, game.gridColors[0][6]);
    }

    @Test
    public void rowsPushedToRowTwelveWarnAndTheSweepGreysTheBoard() {
        // Twelve pushes give no warning, and each push resets shotsSinceRow to 0; the thirteenth
        // push warns. The sweep then needs 14 checkSweepDown calls before sweepDone is set, and
        // afterwards rows 0 and 12 are in spriteMode.
        BubbleGame game = emptyBoard();
        for (int push = 0; push < 12; push++) {
            game.pushRowDown();
            assertFalse(game.warning);
        }
        assertEquals(0, game.shotsSinceRow);
        game.pushRowDown();
        assertTrue(game.warning);
        for (int call = 0; call < 14; call++) {
            assertFalse(game.sweepDone);
            game.checkSweepDown();
        }
        assertTrue(game.sweepDone);
        assertTrue(game.grid[0][1].spriteMode);
        assertTrue(game.grid[12][1].spriteMode);
    }

    @Test
    public void theShakeStartsTwoShotsBeforeANewRow() {
        BubbleGame game = emptyBoard();
        // At rowInterval - 3 shots there is no shake. At rowInterval - 2 wobbleStep is 2, and at
        // rowInterval - 1 it is 1.
        game.shotsSinceRow = (byte) (game.rowInterval - 3);
        game.updateWobble();
        assertEquals(0, game.wobbleStep);
        game.shotsSinceRow++;
        game.updateWobble();
        assertEquals(2, game.wobbleStep);
        game.shotsSinceRow++;
        game.updateWobble();
        assertEquals(1, game.wobbleStep);
    }
}
