/*
 * Plays a classic game to its end and enters a name through the code menu. It then checks the
 * Sutra board: the name is on it, scores never rise from one rank to the next, and the name's row
 * holds the final score. Back at the main menu, its leaderboard must show the same score at the
 * same rank. There -4 switches to the Pass board, and -7 closes it and clears the loaded records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaderboardTest {
    @Test
    public void aFinishedGamesNameAndScoreStandAtTheirRank() throws Exception {
        final BubbleGame game = HeadlessGame.startGame(0);
        HeadlessGame.scoreWithAColourShot(game);
        HeadlessGame.fireUntilTheSweep(game);
        // Read after the sweep, so this is the score the board must show.
        final int score = game.score;

        HeadlessGame.press(-5);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_GAMEPLAY && game.codeMenu != null;
            }
        });
        // The prompt's first line must contain the first digit of the rank this score will take.
        assertTrue(game.lines[0].indexOf(String.valueOf(game.currentRank()).charAt(0)) >= 0);
        // Nothing typed: enter does not submit.
        HeadlessGame.press(-5);
        // The flag must still be false after enter with an empty entry.
        assertFalse(((Boolean) HeadlessGame.get(game.codeMenu, "submitted")).booleanValue());
        HeadlessGame.press('2');
        HeadlessGame.press('3');
        HeadlessGame.press('3');
        // The three presses must yield the entry 0004, which is the name then searched for on the
        // board.
        assertEquals("0004", game.codeMenu.readEntry());
        HeadlessGame.press(-6);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_GAMEPLAY && game.records != null;
            }
        });
        String[][] board = game.readRecords("SutraPHB");
        assertEquals(10, board[1].length);
        // rank stays -1 if 0004 is absent, and then board[1][rank] throws. The same loop checks
        // every score is at least the next, e.g. 555 before 500.
        int rank = -1;
        for (int i = 0; i < 10; i++) {
            if (board[0][i].equals("0004")) {
                rank = i;
            }
            if (i > 0) {
                assertTrue(Integer.parseInt(board[1][i - 1]) >= Integer.parseInt(board[1][i]));
            }
        }
        assertEquals(String.valueOf(score), board[1][rank]);

        HeadlessGame.press(-7);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_MENU && ThisMIDlet.instance.canvas.currentScreen == null;
            }
        });
        // The main menu's leaderboards: right shows Pass, F2 goes back to the menu.
        final WheelScreen menu = ThisMIDlet.instance.canvas.menu;
        HeadlessGame.openMenuList();
        HeadlessGame.chooseMenuEntry(2);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_MENU && menu.state == 2;
            }
        });
        // The main menu reads the same stored board, so the score appears at the same index.
        assertEquals(String.valueOf(score), menu.records[1][rank]);
        HeadlessGame.press(-4);
        assertEquals("PassPHB", menu.recordName);
        HeadlessGame.press(-7);
        assertEquals(-1, menu.state);
        assertNull(menu.records);
    }
}
