import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// ── music and the sound and vibrate options ────────────────────────
public final class MidiPlayer {
    /**
     * 0 is the menu tune and 1 the game tune.
     */
    private static final String[] TUNES = {"/music/menu.mid", "/music/game.mid"};

    /**
     * null while nothing plays.
     */
    public Player player;
    public VolumeControl volume;
    public boolean soundOn = false;
    public boolean vibrateOn = false;
    /**
     * Set at the intro: true when the player chose sound on, so the loads start the tunes.
     */
    public boolean soundChosen = false;

    /**
     * Stops what plays and loops the given tune.
     */
    public final void play(byte tune) {
        stop();
        try {
            InputStream in = getClass().getResourceAsStream(TUNES[tune]);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            volume = (VolumeControl) player.getControl("VolumeControl");
            player.start();
            soundOn = true;
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.close();
        player = null;
        volume = null;
    }
}
