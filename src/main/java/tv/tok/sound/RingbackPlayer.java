/*
 * Plays a short tone sequence derived from a key, followed by a looping ringback tone, on the
 * voice-call stream. The constructor turns the key into a fixed number of decimal digits. start()
 * builds one MediaPlayer per digit plus one for the ringback tone, then prepares them all. The
 * shared listeners chain playback so each finished digit starts the next player, ending on the
 * looping tone. stop() releases every player, and a later start() rebuilds them from the same
 * digits.
 */
package tv.tok.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

import tv.tok.AppConfig;
import tv.tok.R;

public class RingbackPlayer {
	
	private static final String LOG_TAG = AppConfig.logTag + ".RingbackSounds";

	/**
	 * Static, so the counters of every instance are guarded by the same monitor; the listeners
	 * block on it until start() has released it.
	 */
	private static final Object lock = new Object();
	private Context context = null;
	private int[] digits = null;
	private MediaPlayer[] players = null;
	private int preparedCount = 0;
	private int completedCount = 0;
	private boolean playing = false;
	
	public RingbackPlayer (Context context, String key, int size) {
		if (size < 1) {
			throw new IllegalArgumentException("invalid size < 1");
		}
		this.context = context;
		computeDigits(key, size);
	}
	
	/**
	 * Keeps the last size decimal digits of the key's CRC32, most significant first. Example: CRC
	 * 1234567 with size 3 gives 1234567 % 1000 / 100 = 5, then 67 / 10 = 6, then 7, so [5, 6, 7];
	 * a CRC with fewer digits yields leading zeros.
	 */
	private void computeDigits (String key, int size) {
		CRC32 crc = new CRC32();
		try {
			crc.update(key.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		long value = Math.abs(crc.getValue());
		digits = new int[size];
		int n;
		for (n = size; n > 0; n--) {
			digits[size - n] = (int) (((long) (value % Math.pow(10, n))) / ((long) Math.pow(10, n - 1)));
		}
	}

	private void preparePlayers () throws Exception {
		MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener () {
			@Override
			public void onPrepared (MediaPlayer mp) {
				synchronized (lock) {
					preparedCount++;
					// Playback begins only once every player, the tone included, has been
					// prepared, and not at all if stop() cleared playing meanwhile.
					if ((preparedCount == players.length) && playing) {
						players[0].start();
					}
				}
			}
		};
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener () {
			@Override
			public void onCompletion (MediaPlayer mp) {
				synchronized (lock) {
					completedCount++;
					// completedCount doubles as the index of the next player: after the last digit
					// it equals digits.length and starts the looping tone, which has no completion
					// listener.
					if (playing && (completedCount < players.length)) {
						players[completedCount].start();
					}
				}
			}
		};
		// The extra slot at the end holds the ringback tone.
		players = new MediaPlayer[digits.length + 1];
		int n;
		for (n = 0; n < digits.length; n++) {
			players[n] = createPlayer(getDtmfResource(digits[n]));
			players[n].setOnPreparedListener(preparedListener);
			players[n].setOnCompletionListener(completionListener);
		}
		players[digits.length] = createPlayer(R.raw.toktv_ringbacktone);
		players[digits.length].setOnPreparedListener(preparedListener);
		players[digits.length].setLooping(true);
		for (MediaPlayer player : players) {
			player.prepare();
		}
	}
	
	private MediaPlayer createPlayer (int resource) throws Exception {
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		AssetFileDescriptor fd = context.getResources().openRawResourceFd(resource);
		if (fd != null) {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		} else {
			throw new Exception("invalid sound resource");
		}
		return player;
	}
	
	private void releasePlayers () {
		if (players != null) {
			for (MediaPlayer player : players) {
				releasePlayer(player);
			}
		}
	}
	
	private void releasePlayer (MediaPlayer player) {
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				player.release();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * computeDigits only yields 0 to 9, so the default branch is not reached from it.
	 */
	private int getDtmfResource (int digit) {
		switch (digit) {
			case 0: return R.raw.toktv_dtmf_0;
			case 1: return R.raw.toktv_dtmf_1;
			case 2: return R.raw.toktv_dtmf_2;
			case 3: return R.raw.toktv_dtmf_3;
			case 4: return R.raw.toktv_dtmf_4;
			case 5: return R.raw.toktv_dtmf_5;
			case 6: return R.raw.toktv_dtmf_6;
			case 7: return R.raw.toktv_dtmf_7;
			case 8: return R.raw.toktv_dtmf_8;
			case 9: return R.raw.toktv_dtmf_9;
			default: return R.raw.toktv_dtmf_0;
		}
	}

	public void start () {
		synchronized (lock) {
			if (playing) {
				return;
			}
			playing = true;
			// Reset because the listeners of the freshly built players count from zero.
			preparedCount = 0;
			completedCount = 0;
			try {
				preparePlayers();
			} catch (Exception ex) {
				Log.e(LOG_TAG, "sound prepare error", ex);
			}
		}
	}
	
	public void stop () {
		synchronized (lock) {
			if (!playing) {
				return;
			}
			playing = false;
			// Players are released rather than paused, so the next start() prepares a new set.
			releasePlayers();
		}
	}
	
}
