/*
 * Follows the start of the game from the logo and title through the sound prompt to the main
 * menu's list. It waits on intro frame counters and loaded images rather than fixed times. Key 53
 * answers the prompt, and the state then moves from intro to menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introLeadsThroughLoadingToTheMenuList() throws Exception {
        HeadlessGame.start();
        final GameCanvas canvas = ThisMIDlet.instance.canvas;
        // The logo shows first, then the title turns in.
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                // Passes once the logo is loaded or more than ten intro frames have gone.
                return LoadScreen.imgLogo != null || canvas.introFrames > 10;
            }
        });
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return LoadScreen.menuBgImage != null && canvas.introCounter > 0;
            }
        });
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                // Even past 55 frames the state stays at intro until the prompt is answered.
                return canvas.introFrames > 55;
            }
        });
        assertEquals(GameCanvas.STATE_INTRO, GameCanvas.state);
        HeadlessGame.press(53);
        assertTrue(canvas.music.soundChosen);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() {
                return GameCanvas.state == GameCanvas.STATE_MENU;
            }
        });
        assertTrue(canvas.menu instanceof WheelScreen);
        HeadlessGame.openMenuList();
        // The wheel's centre picture is dropped once the list stands.
        assertNull(LoadScreen.imgStart);
        assertEquals(-1, canvas.menu.state);
    }
}
