/*
 * Exercises the in-game menu on one classic game, started once for the whole class and left
 * waiting for a shot. Saving stores the board, the score and both queued bubble types in a record
 * slot. After play has changed the board, loading that slot must bring all of them back. A second
 * test enters the leaderboard from the in-game list and backs out of it with two presses of -7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class InGameMenuTest {
    private static BubbleGame game;

    @BeforeClass
    public static void startClassic() throws Exception {
        game = HeadlessGame.startGame(0);
        HeadlessGame.waitForShot(game);
    }

    /**
     * Clones each of the 14 rows, so later play on the live grid cannot alter the snapshot.
     * Keeping the live row arrays instead would make every later comparison pass trivially.
     */
    static byte[][] board(BubbleGame game) {
        byte[][] copy = new byte[14][];
        for (int row = 0; row < 14; row++) {
            copy[row] = (byte[]) game.gridColors[row].clone();
        }
        return copy;
    }

    /**
     * Waits until confirming has dropped the records menu and closed the in-game menu, so the next
     * key reaches the game itself.
     */
    private static void closeAfterConfirm() throws Exception {
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return game.recordsMenu == null && !game.menuOpen;
            }
        });
    }

    @Test
    public void aGameSavedToSlotTwoComesBackWhenLoaded() throws Exception {
        // A score to save, and a swap of the shot with the next bubble (the last 0 typed).
        HeadlessGame.scoreWithAColourShot(game);
        HeadlessGame.waitForShot(game);

        HeadlessGame.chooseInGameEntry(game, 2);
        assertEquals(2, game.recordsMenu.screen);
        HeadlessGame.press(-2);
        // One press of -2 moves the slot cursor from index 0 to index 1.
        assertEquals(1, game.recordSlot);
        byte[][] saved = board(game);
        // Points not yet folded into score are counted in, and the same sum is compared after
        // loading.
        int score = game.score + game.pendingPoints;
        byte shot = game.activeBubble.type;
        byte next = game.nextBubble.type;
        HeadlessGame.press(-5);
        closeAfterConfirm();

        // Fires and lets the shot land so the board differs from the snapshot; otherwise a load
        // that restored nothing would still pass.
        HeadlessGame.press(-5);
        HeadlessGame.frames(40);
        HeadlessGame.waitForShot(game);
        assertFalse(Arrays.deepEquals(saved, board(game)));

        HeadlessGame.chooseInGameEntry(game, 3);
        assertEquals(3, game.recordsMenu.screen);
        // Only slot 1 carries a save time; the untouched slot 2 reads 0.
        assertTrue(game.recordTimes[1] > 0L);
        assertEquals(0L, game.recordTimes[2]);
        HeadlessGame.press(-2);
        HeadlessGame.press(-5);
        closeAfterConfirm();
        for (int row = 0; row < 14; row++) {
            assertArrayEquals(saved[row], game.gridColors[row]);
        }
        assertEquals(score, game.score + game.pendingPoints);
        assertEquals(shot, game.activeBubble.type);
        assertEquals(next, game.nextBubble.type);
    }

    @Test
    public void rightSoftKeyOnTheLeaderboardReturnsToTheList() throws Exception {
        HeadlessGame.chooseInGameEntry(game, 6);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_GAMEPLAY && game.records != null;
            }
        });
        assertEquals(6, game.recordsMenu.screen);
        // The first -7 goes back to the list (screen -1) and drops the loaded records; the second
        // closes the records menu.
        HeadlessGame.press(-7);
        assertEquals(-1, game.recordsMenu.screen);
        assertNull(game.records);
        HeadlessGame.press(-7);
        assertNull(game.recordsMenu);
    }
}
