/*
 * Checks the score tables on a ScoreScreen directly, without playing. A fresh store holds ten
 * entries per board, and keys -4 and -3 switch between the Pass and Sutra boards. A new score is
 * inserted at its rank and the last entry falls off. A finished game whose score does not beat
 * tenth place opens no name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class LeaderboardRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        HeadlessGame.start();
    }

    @Test
    public void eachBoardIsSeededWithTenAndLeftRightSwitchBoards() {
        ScoreScreen screen = new ScoreScreen(ThisMIDlet.instance.canvas);
        screen.initStore();
        assertEquals(10, screen.records[1].length);
        assertEquals("999", screen.records[1][0]);
        assertEquals("000", screen.records[1][9]);
        screen.handleModeKey(-4);
        assertEquals("PassPHB", screen.recordName);
        assertEquals(10, screen.records[1].length);
        // A key other than the two side keys leaves the chosen board as it is.
        screen.handleModeKey(54);
        assertEquals("PassPHB", screen.recordName);
        screen.handleModeKey(-3);
        assertEquals("SutraPHB", screen.recordName);
    }

    @Test
    public void aNewScoreTakesItsPlaceAndTheBoardKeepsTen() {
        ScoreScreen screen = new ScoreScreen(ThisMIDlet.instance.canvas);
        screen.recordName = "PassPHB";
        screen.initStore();
        // 500 goes to index 5, just after the seeded 555 at index 4. The entries below move down
        // one place, so the old last entry drops off and 111 ends at index 9, keeping ten.
        screen.loadScoreTable("PassPHB", "0101", "500");
        String[][] board = screen.readRecords("PassPHB");
        assertEquals(10, board[1].length);
        assertEquals("555", board[1][4]);
        assertEquals("0101", board[0][5]);
        assertEquals("500", board[1][5]);
        assertEquals("111", board[1][9]);
    }

    @Test
    public void aScoreThatDoesNotBeatTheTenthOpensNoNameEntry() {
        BubbleGame game = new SutraScene();
        game.warning = true;
        game.sweepDone = true;
        game.score = 0;
        game.handlePlayKey(-5);
        assertNull(game.codeMenu);
        assertFalse(game.menuOpen);
    }
}
