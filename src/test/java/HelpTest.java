/*
 * Drives the headless game from the main menu into three entries of one WheelScreen: how to play,
 * about and settings. After each simulated key it checks the screen's state, page and scroll
 * offset. Choosing entry n makes the menu's state n, and key -7 returns it to -1 with the scroll
 * offset reset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpTest {
    /**
     * last is the highest offset that still fills visibleLines; with 12 lines and 5 visible it is
     * 7. The loop makes last+1 presses of -2, one more than needed, so the offset must stop at
     * last rather than run past it. One press of -1 then steps back exactly one line.
     */
    private static void scrollToTheEndAndBack(WheelScreen menu) throws Exception {
        int last = menu.lines.length - menu.visibleLines;
        for (int i = 0; i <= last; i++) {
            HeadlessGame.press(-2);
        }
        assertEquals(last, menu.scrollOffset);
        HeadlessGame.press(-1);
        assertEquals(last - 1, menu.scrollOffset);
    }

    @Test
    public void howToPlayTurnsPagesAndScrollsAndAboutScrolls() throws Exception {
        HeadlessGame.startToMenu(-7);
        // F2 at the sound prompt keeps the music off.
        assertNull(ThisMIDlet.instance.canvas.music.player);
        HeadlessGame.openMenuList();
        WheelScreen menu = ThisMIDlet.instance.canvas.menu;
        HeadlessGame.chooseMenuEntry(3);
        assertEquals(3, menu.state);
        String[] playway = menu.lines;
        // Key -4 turns to the second page, and -3 turns back; the first page must come back with
        // its original line count.
        HeadlessGame.press(-4);
        assertEquals(1, menu.page);
        assertEquals("左为普通球，右为特殊球", menu.lines[0]);
        HeadlessGame.press(-3);
        assertEquals(0, menu.page);
        assertEquals(playway.length, menu.lines.length);
        scrollToTheEndAndBack(menu);
        HeadlessGame.press(-7);
        assertEquals(-1, menu.state);
        assertEquals(0, menu.scrollOffset);

        HeadlessGame.chooseMenuEntry(5);
        assertEquals(5, menu.state);
        assertEquals("关于", menu.lines[0]);
        scrollToTheEndAndBack(menu);
        HeadlessGame.press(-7);
        assertEquals(-1, menu.state);

        // The settings panel opens before any game has loaded its frame picture.
        HeadlessGame.chooseMenuEntry(4);
        assertEquals(4, menu.state);
        HeadlessGame.frames(2);
        assertNotNull(LoadScreen.imgYellowFrame);
        HeadlessGame.press(-7);
        assertEquals(-1, menu.state);
    }
}
