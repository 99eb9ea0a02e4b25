import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks of /g.dat: track 0 the menu music, 1 to 3 the play music by alert level.
 */
public final class SoundPlayer {

	static byte[][] tracks;
	private static Player player;

	/**
	 * Stops what plays, then loops the track; without a sound device the game goes on silently.
	 */
	static final void play(int track) {
		stop();

		try {
			player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
			// -1 loops without end.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// Any failure leaves player null, so a later stop does nothing.
			player = null;
		}
	}

	static final void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

}
