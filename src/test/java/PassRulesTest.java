/*
 * Tests PassModeGame rules on instances that are never shown on screen, reaching private fields
 * and methods through HeadlessGame's set, get and call. The cases cover reading a level file into
 * the grid row by row, the seven waiting slots that rise and stick to the board, time-based
 * points, saving to a record slot and loading it back, and advancing past a finished level. The
 * advance stops at 25, which locks the mode. The phone is started past the intro once, so
 * LoadScreen.instance exists for the image loads in finishLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Pass rules, on a game that is not on screen.
 */
public class PassRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        HeadlessGame.startPastIntro();
    }

    @Test
    public void aLevelFileIsReadIntoTheGridAndLaidOutRowByRow() throws Exception {
        PassModeGame game = new PassModeGame();
        HeadlessGame.set(game, "level", Byte.valueOf((byte) 25));
        HeadlessGame.call(game, "loadPass");
        // countRows gives the number of filled rows. The byte at rows*8+1 must read -1; with 3
        // rows that is index 25.
        byte rows = ((Byte) HeadlessGame.call(game, "countRows")).byteValue();
        byte[] file = PassTest.levelFile(25);
        assertTrue(rows > 0);
        assertEquals(-1, file[rows * 8 + 1]);
        // layoutRow lays out the row held in the row field, so that field is set before every
        // call.
        for (int row = 0; row < rows; row++) {
            HeadlessGame.set(game, "row", Byte.valueOf((byte) row));
            HeadlessGame.call(game, "layoutRow");
        }
        PassTest.assertBoardIs(file, game);
        // Row 1 has no bubble at column 0, and its column 1 holds file byte 9, the second byte of
        // the second row.
        assertEquals(null, game.grid[1][0]);
        assertEquals(file[9], game.grid[1][1].type);
    }

    @Test
    public void sevenFilledSlotsRiseAndStickToTheBoard() throws Exception {
        PassModeGame game = new PassModeGame();
        // Fills row 0 with alternating types 0 and 1, so rising bubbles have something to stick
        // to.
        for (int col = 0; col < 8; col++) {
            Bubble bubble = new Bubble();
            bubble.type = (byte) (col % 2);
            game.placeBubble(bubble, 0, col);
        }
        Bubble[] slots = (Bubble[]) HeadlessGame.get(game, "bubbles");
        // Six spawns fill slots 0 to 5 and leave them still. The seventh fills the last slot,
        // which sets all seven moving and the board scrolling.
        for (int i = 0; i < 6; i++) {
            HeadlessGame.call(game, "spawnBubble");
        }
        assertFalse(slots[5].moving);
        assertNull(slots[6]);
        HeadlessGame.call(game, "spawnBubble");
        for (int i = 0; i < 7; i++) {
            assertTrue(slots[i].moving);
        }
        assertTrue(((Boolean) HeadlessGame.get(game, "scrolling")).booleanValue());
        // Forty rounds of shift, attach and the empty check are enough for every slot to reach the
        // board, empty out and end the scrolling.
        for (int frame = 0; frame < 40; frame++) {
            HeadlessGame.call(game, "shiftBubbles");
            HeadlessGame.call(game, "attachBubbles");
            HeadlessGame.call(game, "allEmpty");
        }
        for (int i = 0; i < 7; i++) {
            assertNull(slots[i]);
        }
        assertFalse(((Boolean) HeadlessGame.get(game, "scrolling")).booleanValue());
        int stuck = 0;
        for (int col = 0; col < 8; col++) {
            if (game.grid[1][col] != null) {
                stuck++;
            }
        }
        assertTrue(stuck > 0);
    }

    @Test
    public void pointsAreABonusUnderTheThresholdAndAPenaltyAbove() throws Exception {
        PassModeGame game = new PassModeGame();
        // Level 2's threshold is 30 seconds.
        HeadlessGame.set(game, "levelScore", Integer.valueOf(10));
        // At level 2, levelScore 10 is 20 under the 30-second threshold, so the result equals
        // scoreFor(20). At 40 it is 10 over, and the result is the raw -10, not passed through
        // scoreFor.
        assertEquals(Integer.valueOf(game.scoreFor(20)), HeadlessGame.call(game, "computePoints", Integer.valueOf(2)));
        HeadlessGame.set(game, "levelScore", Integer.valueOf(0));
        // By this case, level 10's threshold is 50 seconds: 0 taken leaves scoreFor(50).
        assertEquals(Integer.valueOf(game.scoreFor(50)), HeadlessGame.call(game, "computePoints", Integer.valueOf(10)));
        HeadlessGame.set(game, "levelScore", Integer.valueOf(40));
        assertEquals(Integer.valueOf(-10), HeadlessGame.call(game, "computePoints", Integer.valueOf(2)));
    }

    @Test
    public void aSavedPassGameComesBackWithItsLevelAndWaitingSlots() throws Exception {
        PassModeGame saved = new PassModeGame();
        HeadlessGame.set(saved, "level", Byte.valueOf((byte) 3));
        // As a level load leaves them: every slot empty.
        HeadlessGame.call(saved, "clearBubbles");
        for (int i = 0; i < 3; i++) {
            HeadlessGame.call(saved, "spawnBubble");
        }
        Bubble[] waiting = (Bubble[]) HeadlessGame.get(saved, "bubbles");
        saved.recordSlot = 1;
        // onGameStart writes this game's state to record slot 1; onGameEnd on a fresh game with
        // the same slot reads it back.
        saved.onGameStart();

        PassModeGame loaded = new PassModeGame();
        loaded.recordSlot = 1;
        loaded.onGameEnd();
        // The loaded game has level 3 and is active. Its three waiting slots match in type and
        // height, and slot 3 stays empty.
        assertEquals(Byte.valueOf((byte) 3), HeadlessGame.get(loaded, "level"));
        assertTrue(((Boolean) HeadlessGame.get(loaded, "active")).booleanValue());
        Bubble[] slots = (Bubble[]) HeadlessGame.get(loaded, "bubbles");
        for (int i = 0; i < 3; i++) {
            assertEquals(waiting[i].type, slots[i].type);
            assertEquals(waiting[i].y, slots[i].y);
        }
        assertNull(slots[3]);
    }

    /**
     * Loads the two info images drawScore paints, then draws the score panel twice on a 240x320
     * image, about a second apart. The level banner is showing and the score change is -26;
     * callers then check level and the lock.
     */
    private static void finishLevel(PassModeGame game, int level) throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        LoadScreen.imgInfoBar = LoadScreen.instance.loadImage("/img/img.toyeeb", 20);
        LoadScreen.imgInfoInput = LoadScreen.instance.loadImage("/img/img.toyeeb", 26);
        HeadlessGame.set(game, "level", Byte.valueOf((byte) level));
        HeadlessGame.set(game, "showingLevel", Boolean.TRUE);
        HeadlessGame.set(game, "scoreDelta", Integer.valueOf(-26));
        HeadlessGame.call(game, "drawScore", g);
        Thread.sleep(1100);
        HeadlessGame.call(game, "drawScore", g);
    }

    @Test
    public void theModeIsFinishedAfterLevelTwentyFiveOnly() throws Exception {
        PassModeGame game = new PassModeGame();
        // From 24 the game moves on to 25 and stays unlocked. From 25 the level holds and the mode
        // locks.
        finishLevel(game, 24);
        assertEquals(Byte.valueOf((byte) 25), HeadlessGame.get(game, "level"));
        assertFalse(game.isLocked());
        game = new PassModeGame();
        finishLevel(game, 25);
        assertEquals(Byte.valueOf((byte) 25), HeadlessGame.get(game, "level"));
        assertTrue(game.isLocked());
    }
}
