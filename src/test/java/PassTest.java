/*
 * Holds helpers that PassRulesTest shares, for reading a Pass level file and comparing it cell by
 * cell with a game's grid. The test here plays Pass level one to its end. Each shot is aimed at
 * the lowest bubble, and firing goes on until the level stops being active. It then confirms the
 * result and checks that the bonus was added and level two's file is on the board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class PassTest {
    /**
     * Each file is 112 bytes, 14 rows of 8, read in one call; a short read fails the assertion.
     * Files count from 0, so the game's level one is pass0.
     */
    static byte[] levelFile(int level) throws Exception {
        InputStream in = PassTest.class.getResourceAsStream("/pass/pass" + level + ".txt");
        byte[] bytes = new byte[112];
        assertEquals(112, in.read(bytes));
        in.close();
        return bytes;
    }

    /**
     * The message names the cell; byte row*8+col, e.g. row 2 col 3 is byte 19.
     */
    static void assertBoardIs(byte[] level, BubbleGame game) {
        for (int row = 0; row < 14; row++) {
            for (int col = 0; col < 8; col++) {
                assertEquals("row " + row + " col " + col, level[row * 8 + col], game.gridColors[row][col]);
            }
        }
    }

    static boolean flag(Object game, String name) throws Exception {
        return ((Boolean) HeadlessGame.get(game, name)).booleanValue();
    }

    /**
     * Turns the aim toward the centre of the lowest bubble on the board.
     */
    static void aimAtLowestBubble(BubbleGame game) {
        // Searches from the bottom row up and takes the first cell that has a bubble and a colour
        // of 0 or more.
        for (int row = 13; row >= 0; row--) {
            for (int col = 0; col < 8; col++) {
                Bubble target = game.grid[row][col];
                if (target != null && game.gridColors[row][col] >= 0) {
                    // Angle from the point (560, 1620) to the target's centre, with y flipped: a
                    // target straight above gives 90, one to the right less. It is then clamped to
                    // 20..159.
                    int angle = (int) Math.round(Math.toDegrees(Math.atan2(1620 - target.centerY(), target.centerX() - 560)));
                    game.aimAngle = Math.max(20, Math.min(159, angle));
                    return;
                }
            }
        }
    }

    @Test
    public void levelOneIsClearedConfirmedAndLevelTwoLoads() throws Exception {
        final BubbleGame game = HeadlessGame.startGame(1);
        assertTrue(game instanceof PassModeGame);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() throws Exception {
                return flag(game, "active") && game.activeBubble != null;
            }
        });
        assertBoardIs(levelFile(0), game);

        // Shots that pop every bubble of the colour they hit, until the top row is gone.
        HeadlessGame.press('1');
        HeadlessGame.press('1');
        HeadlessGame.press('0');
        // At most 30 shots. After each, it waits until the game is no longer busy or the level has
        // ended, then lets 15 frames pass.
        for (int shot = 0; shot < 30 && flag(game, "active"); shot++) {
            aimAtLowestBubble(game);
            HeadlessGame.press('8');
            HeadlessGame.press(-5);
            HeadlessGame.waitUntil(new HeadlessGame.Condition() {
                public boolean holds() throws Exception {
                    return !game.busy || !flag(game, "active");
                }
            });
            HeadlessGame.frames(15);
        }
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() throws Exception {
                return flag(game, "awaitingInput");
            }
        });
        int bonus = ((Integer) HeadlessGame.get(game, "levelBonus")).intValue();
        int before = game.score + game.pendingPoints;
        HeadlessGame.press(-5);
        // Confirming adds the level bonus to score plus the points still pending.
        assertEquals(before + bonus, game.score);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() throws Exception {
                return ((Byte) HeadlessGame.get(game, "level")).byteValue() == 1 && flag(game, "active");
            }
        });
        assertBoardIs(levelFile(1), game);
    }
}
