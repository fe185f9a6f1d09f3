/*
 * Plays the one free classic game, then chooses classic again and checks that the activation
 * screen opens. Its purchase fails, and -7 leaves it with the menu list unchanged. Pass mode still
 * opens without activation. Finally, enter on menu entry 6 must clear the MIDlet's running flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {
    @Test
    public void aSecondClassicGameAsksForActivationWhichFailsAndExitEnds() throws Exception {
        BubbleGame game = HeadlessGame.startGame(0);
        HeadlessGame.waitForShot(game);
        HeadlessGame.backToMainMenu(game);
        WheelScreen menu = ThisMIDlet.instance.canvas.menu;

        HeadlessGame.chooseMenuEntry(0);
        assertTrue(ActivationScreen.running);
        assertEquals("经典", ActivationScreen.prefix);
        assertEquals(-1, menu.state);
        HeadlessGame.press(-5);
        assertTrue(ActivationScreen.running);
        assertTrue(((Boolean) HeadlessGame.get(ThisMIDlet.instance.canvas.engine, "failed")).booleanValue());
        assertFalse(ThisMIDlet.instance.canvas.engine.isCleared());
        HeadlessGame.press(-7);
        assertFalse(ActivationScreen.running);
        assertEquals(-1, menu.state);

        // Pass mode's free game is still there.
        HeadlessGame.chooseMenuEntry(1);
        assertFalse(ActivationScreen.running);
        assertEquals(1, menu.state);
        HeadlessGame.press(-7);

        // Exit ends the MIDlet, and with it the frame loop.
        while (menu.menuIndex != 6) {
            HeadlessGame.press(-2);
        }
        // Sent straight to the emulator's display for this MIDlet instead of through
        // HeadlessGame.press.
        MIDletBridge.getMIDletAccess(ThisMIDlet.instance).getDisplayAccess().keyPressed(-5);
        HeadlessGame.waitUntil(new HeadlessGame.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) HeadlessGame.get(ThisMIDlet.instance, "running")).booleanValue();
            }
        });
    }
}
