/*
 * Saves a Classic game into two slots, plays on, returns to the main menu and checks that
 * continuing loads the slot saved last. Since the free game is used up, the test replaces
 * BillingService.service so that the purchase succeeds. It then compares the continued game's
 * board and score with the values read right after the last save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    private static void save(final BubbleGame game, int slot) throws Exception {
        // In-game entry 2 opens the save list, and each -2 moves down one slot before -5 saves
        // into it.
        HeadlessGame.chooseInGameEntry(game, 2);
        for (int i = 0; i < slot; i++) {
            HeadlessGame.press(-2);
        }
        HeadlessGame.press(-5);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return game.recordsMenu == null;
            }
        });
    }

    @Test
    public void continueLoadsTheSlotSavedLast() throws Exception {
        final BubbleGame game = HeadlessGame.startGame(0);
        HeadlessGame.waitForShot(game);
        save(game, 2);
        HeadlessGame.press(-5);
        HeadlessGame.frames(40);
        HeadlessGame.waitForShot(game);
        // Slot 0 is saved after slot 2, so it is the last one saved; the board and score are read
        // at once.
        save(game, 0);
        byte[][] saved = InGameMenuTest.board(game);
        int score = game.score + game.pendingPoints;
        // Play goes on past the save, so the live game no longer matches the saved one.
        HeadlessGame.press(-5);
        HeadlessGame.frames(40);
        HeadlessGame.waitForShot(game);

        // Back to the main menu; the trial is used, so the test pays for the mode to go on.
        HeadlessGame.backToMainMenu(game);
        BillingService.service = new PaidBilling();
        HeadlessGame.chooseMenuEntry(0);
        // Choosing entry 0 now opens the activation screen. -5 buys the mode there and replays the
        // key into the menu, which leaves menu state at 0.
        assertTrue(ActivationScreen.running);
        HeadlessGame.press(-5);
        assertFalse(ActivationScreen.running);
        assertEquals(0, ThisMIDlet.instance.canvas.menu.state);
        HeadlessGame.press(-2);
        HeadlessGame.press(-5);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_GAMEPLAY;
            }
        });
        // The continued game is a new BubbleGame holding slot 0's board and score.
        final BubbleGame continued = ThisMIDlet.instance.canvas.currentScreen;
        assertNotSame(game, continued);
        assertEquals(0, continued.recordSlot);
        for (int row = 0; row < 14; row++) {
            assertArrayEquals(saved[row], continued.gridColors[row]);
        }
        assertEquals(score, continued.score + continued.pendingPoints);
        // The continued game takes keys.
        HeadlessGame.press(-5);
        assertTrue(continued.busy);
    }
}
