/*
 * Keeps every MIDI track in memory and plays at most one through a single shared Player. playTrack
 * reuses the player for the same track and closes it before switching to another. The constructor
 * must run first, since trackData is null until then.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
	static ByteArrayInputStream trackStream = null;
	static byte[][] trackData;
	public static Player player = null;
	static int currentTrack = -1;

	MidiPlayer() {
	}

	MidiPlayer(String[] trackPaths, int[] trackSizes) throws IOException {
		trackData = new byte[trackPaths.length][];
		for (byte id = 0; id < trackPaths.length; id++)
			trackData[id] = loadTrack(trackPaths[id], trackSizes[id]);
	}

	public static final void playTrack(int id) {
		if (id < 0 || id >= trackData.length)
			return;
		try {
			// For the current track the existing player is simply started again.
			if (id != currentTrack) {
				if (player != null) {
					if (player.getState() == Player.STARTED) {
						try {
							player.stop();
						} catch (Exception e) {
						}
					}
					// deallocate player if need to, as well as free up system
					// resources
					if (player.getState() != Player.CLOSED) {
						player.deallocate();
					}
					player.close();
					player = null;
					currentTrack = -1;
				}

				trackStream = new ByteArrayInputStream(trackData[id]);
				player = Manager.createPlayer(trackStream, "audio/midi");
			}

			player.start();
			trackStream = null;
			currentTrack = id;

		} catch (Exception exception) {
		}
	}

	
	
public static final void stopPlayer() {
	try {
		if (Player.STARTED == player.getState()) {
			player.stop();	
		}
	} catch (Exception e) {
		}
}
	
	
	public static final void releasePlayer() {
		// Closes the player only when it is playing and the current track is not 1. Every other
		// case, a null player included, goes to stopPlayer, whose errors are swallowed.
		if ((null != player) && (currentTrack != 1)) {
			if (Player.STARTED == player.getState()) {
				currentTrack = -1;
				player.deallocate();
				player.close();
				player = null;
			}
		} else {
			stopPlayer();
		}
	}

	public final byte[] loadTrack(String name, int size) throws IOException {

		// Reads fill at most size bytes; a shorter file leaves the rest zero.
		byte[] data = new byte[size];

		InputStream is = getClass().getResourceAsStream(name);

		try {
			int read = 0;
			int n;
			// Ends at size bytes, or when read returns 0 or -1 at the end of the file.
			while (read < size && (n = is.read(data, read, size - read)) > 0) {
				read += n;
			}
		} finally {
			is.close();
		}

		return data;
	}
}
