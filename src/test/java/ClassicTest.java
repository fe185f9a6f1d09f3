/*
 * Plays one Classic game through the emulator's key events, with the frame loop running. It checks
 * the opening rows, how the aim turns, one shot, the 1 1 0 toggle and its type keys, and finally
 * shoots straight up until the warning and the grey sweep end the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicTest {
    /**
     * Counts the cells whose gridColors value is 0 or more, meaning the non-empty cells.
     */
    private static int liveCells(BubbleGame game) {
        int count = 0;
        for (int row = 0; row < game.gridColors.length; row++) {
            for (int col = 0; col < game.gridColors[row].length; col++) {
                if (game.gridColors[row][col] >= 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void classicGameAimsFiresScoresAndEndsInTheSweep() throws Exception {
        final BubbleGame game = HeadlessGame.startGame(0);
        assertTrue(game instanceof SutraScene);
        // Waits until the opening has ended and both the shot and the next bubble exist.
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return !game.boardCleared && game.activeBubble != null && game.nextBubble != null;
            }
        });
        // The opening pushed five rows in.
        for (int row = 0; row < 5; row++) {
            assertTrue(game.gridColors[row][1] >= 0);
        }
        assertEquals(-1, game.gridColors[5][1]);
        assertEquals(-1, game.gridColors[5][2]);

        // Holding left turns the aim faster, release puts the step back, up recentres.
        HeadlessGame.hold(-3);
        HeadlessGame.frames(3);
        // Holding -3 for three frames turns the aim past 96 and speeds aimStep up past 2.
        // Releasing the key sets the step back to 2, and -1 recentres the aim at 90.
        assertTrue(game.aimAngle > 96);
        assertTrue(game.aimStep > 2);
        HeadlessGame.release(-3);
        assertEquals(2, game.aimStep);
        HeadlessGame.press(-1);
        assertEquals(90, game.aimAngle);

        // One shot lands on the board.
        int before = liveCells(game);
        HeadlessGame.press(-5);
        // shotsSinceRow counts the shot as soon as it is fired, before the shot lands.
        assertEquals(1, game.shotsSinceRow);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return !game.busy;
            }
        });
        // The shot either stuck, adding one live cell, or popped a group and earned points.
        assertTrue(liveCells(game) == before + 1 || game.pendingPoints + game.score > 0);

        // 1 1 0 turns the digit keys into shot types: 8 is type 17.
        HeadlessGame.press('1');
        HeadlessGame.press('1');
        HeadlessGame.press('0');
        assertTrue(game.cheatActive);
        // While the toggle is on, key 8 turns the shot into type 17.
        HeadlessGame.press('8');
        assertEquals(17, game.activeBubble.type);
        HeadlessGame.press('1');
        HeadlessGame.press('1');
        HeadlessGame.press('0');
        assertFalse(game.cheatActive);
        // scoreWithAColourShot types 1 1 0 again after it scores, so the toggle ends up off.
        HeadlessGame.scoreWithAColourShot(game);
        assertFalse(game.cheatActive);

        // Shots straight up pile on until a bubble reaches row 12 and the sweep ends the game.
        HeadlessGame.fireUntilTheSweep(game);
        // Every bubble left on the board must be greyed by the sweep.
        assertTrue(game.warning);
        for (int row = 0; row < game.grid.length; row++) {
            for (int col = 0; col < game.grid[row].length; col++) {
                assertTrue(game.grid[row][col] == null || game.grid[row][col].spriteMode);
            }
        }
    }
}
