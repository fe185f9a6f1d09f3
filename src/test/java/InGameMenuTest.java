import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class InGameMenuTest {
    static BubbleGame game;

    @BeforeClass
    public static void startClassic() throws Exception {
        HeadlessGame.startToMenu(-7);
        GameCanvas.frameDelay = -25;
        HeadlessGame.openMenuList();
        HeadlessGame.startMode(0);
        game = ThisMIDlet.instance.canvas.currentScreen;
        waitForShot();
    }

    static void waitForShot() throws Exception {
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return !game.boardCleared && !game.busy && game.activeBubble != null && GameCanvas.inputEnabled;
            }
        });
    }

    static byte[][] board(BubbleGame game) {
        byte[][] copy = new byte[14][];
        for (int row = 0; row < 14; row++) {
            copy[row] = (byte[]) game.gridColors[row].clone();
        }
        return copy;
    }

    /**
     * Opens the in-game menu and confirms the entry at index.
     */
    static void chooseEntry(int index) throws Exception {
        HeadlessGame.press(-7);
        assertNotNull(game.recordsMenu);
        for (int i = 0; i < index; i++) {
            HeadlessGame.press(-2);
        }
        HeadlessGame.press(-5);
    }

    private static void closeAfterConfirm() throws Exception {
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return game.recordsMenu == null && !game.menuOpen;
            }
        });
    }

    @Test
    public void aGameSavedToSlotTwoComesBackWhenLoaded() throws Exception {
        // A shot that pops a whole colour gives a score to save.
        HeadlessGame.press('1');
        HeadlessGame.press('1');
        HeadlessGame.press('0');
        HeadlessGame.press('8');
        HeadlessGame.press(-5);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return game.score > 0;
            }
        });
        HeadlessGame.press('1');
        HeadlessGame.press('1');
        HeadlessGame.press('0');
        waitForShot();

        chooseEntry(2);
        assertEquals(2, game.recordsMenu.screen);
        HeadlessGame.press(-2);
        assertEquals(1, game.recordSlot);
        byte[][] saved = board(game);
        int score = game.score + game.pendingPoints;
        byte shot = game.activeBubble.type;
        byte next = game.nextBubble.type;
        assertTrue(score > 0);
        HeadlessGame.press(-5);
        closeAfterConfirm();

        HeadlessGame.press(-5);
        HeadlessGame.frames(40);
        waitForShot();
        assertFalse(java.util.Arrays.deepEquals(saved, board(game)));

        chooseEntry(3);
        assertEquals(3, game.recordsMenu.screen);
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
        chooseEntry(6);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_GAMEPLAY && game.records != null;
            }
        });
        assertEquals(6, game.recordsMenu.screen);
        HeadlessGame.press(-7);
        assertEquals(-1, game.recordsMenu.screen);
        assertNull(game.records);
        HeadlessGame.press(-7);
        assertNull(game.recordsMenu);
    }
}
