/*
 * Starts the game choosing sound at the prompt, then drives the keys of one ScoreScreen panel
 * directly. Its cursor picks the row: 0 is volume, 1 vibrate, 2 speed. The canvas and panel are
 * shared across tests, so the volume test first raises the volume to be sure music is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings panel's keys, and the sound prompt's choice.
 */
public class SettingsTest {
    private static GameCanvas canvas;
    private static ScoreScreen panel;

    @BeforeClass
    public static void startWithSound() throws Exception {
        HeadlessGame.startToMenu(53);
        canvas = ThisMIDlet.instance.canvas;
        panel = new ScoreScreen(canvas);
    }

    @Test
    public void soundOnAtThePromptPlaysTheMenuTune() {
        assertTrue(canvas.music.soundChosen);
        assertNotNull(canvas.music.player);
    }

    @Test
    public void speedChangesTheFrameDelayWithinItsBoundsAndTheFrameTime() throws Exception {
        panel.cursor = 2;
        // Twelve presses of -4 run past the lower bound, so frameDelay stops at -25; twelve of -3
        // stop it at 20. Three frames later, frameTime is at most 25 in the first case and above
        // 25 in the second.
        for (int i = 0; i < 12; i++) {
            panel.handleKey(-4);
        }
        assertEquals(-25, GameCanvas.frameDelay);
        HeadlessGame.frames(3);
        assertTrue(canvas.frameTime <= 25);
        for (int i = 0; i < 12; i++) {
            panel.handleKey(-3);
        }
        assertEquals(20, GameCanvas.frameDelay);
        HeadlessGame.frames(3);
        assertTrue(canvas.frameTime > 25);
    }

    @Test
    public void eitherSideTogglesVibrate() {
        panel.cursor = 1;
        boolean before = canvas.music.vibrateOn;
        panel.handleKey(-3);
        assertEquals(!before, canvas.music.vibrateOn);
        panel.handleKey(-4);
        assertEquals(before, canvas.music.vibrateOn);
    }

    @Test
    public void lowerTheVolumeToNothingStopsTheMusicAndRaiseStartsIt() {
        panel.cursor = 0;
        panel.handleKey(-4);
        assertNotNull(canvas.music.player);
        // At most six lowers reach zero, which drops the player and turns sound off; one raise
        // starts both again.
        for (int i = 0; i < 6 && canvas.music.player != null; i++) {
            panel.handleKey(-3);
        }
        assertNull(canvas.music.player);
        assertEquals(false, canvas.music.soundOn);
        panel.handleKey(-4);
        assertNotNull(canvas.music.player);
        assertTrue(canvas.music.soundOn);
    }
}
