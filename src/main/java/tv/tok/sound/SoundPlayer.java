/*
 * Plays short sounds from raw resources, local files or downloaded URLs, keeping one sound per
 * stream number. Each playback is stored in players under its stream, with a key hashed from the
 * resource id or file path; starting a new sound on a stream first stops the old one. Listeners
 * register for a key and stream pair, get the current playing state at once, then receive
 * playing-state changes and, every 40 ms on the main thread, progress updates. The players and
 * listener maps are read and changed under lock.
 */
package tv.tok.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.util.Md5Utils;

public class SoundPlayer  {

    private static final String TAG = AppConfig.logTag + ".Sounds";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();
    /**
     * Keyed by sound key plus "-" plus stream, e.g. key abc on stream 3 is stored under abc-3.
     */
    private static final Map<String, List<SoundListener>> listenersByKey = new HashMap<String, List<SoundListener>>();
    /**
     * Holds the sound now playing on each stream number; an absent entry means the stream is idle.
     */
    private static final SparseArray<PlaybackState> players = new SparseArray<PlaybackState>();

    /**
     * key lets listeners tell whether this playback is theirs; progressTask is the repeating
     * progress poll to cancel when playback ends.
     */
    private static class PlaybackState {
        MediaPlayer player;
        Runnable progressTask;
        public String key;
    }

    /**
     * Builds an android.resource URI for a raw resource name, dropping any extension after the
     * last dot: "ding.mp3" becomes .../raw/ding. A name whose only dot comes first, like ".mp3",
     * keeps it because pos is 0.
     */
    public static Uri rawResourceUri(String resId) {
        int pos = resId.lastIndexOf('.');
        if (pos > 0)
            resId = resId.substring(0, pos);
        return Uri.parse("android.resource://" + AppConfig.packageName + "/raw/" + resId);
    }

    public static void addFileListener(final int stream, final String resPath, final SoundListener listener) {
        registerListener(stream, fileKey(resPath), listener);
    }

    public static void removeFileListener(final int stream, final String resPath, final SoundListener listener) {
        unregisterListener(stream, fileKey(resPath), listener);
    }

    /**
     * Adding the same listener twice is ignored, and the listener is told at once whether its
     * sound is playing on that stream, so it needn't wait for the next change.
     */
    private static void registerListener(final int stream, final String key, final SoundListener listener) {
        synchronized (lock) {
            List<SoundListener> list = listenersByKey.get(key + "-" + stream);
            if (list == null) {
                list = new ArrayList<SoundListener>();
                listenersByKey.put(key + "-" + stream, list);
            }

            if (!list.contains(listener))
                list.add(listener);

            // Notify current state.
            PlaybackState playerState = players.get(stream);
            if (playerState != null && playerState.key.equals(key))
                listener.onPlayingChanged(true);
            else
                listener.onPlayingChanged(false);
        }
    }

    /**
     * Empty lists are removed so keys of finished sounds do not pile up.
     */
    private static void unregisterListener(final int stream, final String key, final SoundListener listener) {
        synchronized (lock) {
            List<SoundListener> list = listenersByKey.get(key + "-" + stream);
            if (list != null) {
                list.remove(listener);
                if (list.size() == 0)
                    listenersByKey.remove(key + "-" + stream);
            }
        }
    }

    /**
     * The res: and file: prefixes keep resource ids and file paths in separate key spaces before
     * hashing.
     */
    private static String resourceKey(final int resId) {
        return Md5Utils.md5("res:" + resId);
    }

    private static String fileKey(final String filePath) {
        return Md5Utils.md5("file:" + filePath);
    }

    /**
     * Stops anything on the stream, loads the resource synchronously with prepare, then starts it.
     * If loading fails the method returns after logging, so onComplete never runs.
     */
    public static void playRaw(final Context context, final int stream, final int resId, final Runnable onComplete) {
        synchronized (players) {
            stop(stream);

            // The music stream plays on the voice-call stream, every other stream on the music stream.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(
                    stream == AudioManager.STREAM_MUSIC
                            ? AudioManager.STREAM_VOICE_CALL
                            : AudioManager.STREAM_MUSIC);

            try {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
                // A null descriptor ends the call silently; nothing plays and onComplete is not
                // run.
                if (afd == null) return;
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepare();

            } catch (Exception ex) {
                Log.w(TAG, "sound load error", ex);
                return;
            }

            startPlayer(stream, resourceKey(resId), mediaPlayer, onComplete);
        }
    }

    public static void playRaw(final Context context, final int stream, final int resId) {
        playRaw(context, stream, resId, null);
    }

    /**
     * Same flow as playRaw, but the source is a path and the key comes from fileKey, which is what
     * addFileListener and isPlaying match against.
     */
    public static void playFile(final Context context, final int stream, final String filePath, final Runnable onComplete) {
        synchronized (players) {
            stop(stream);

            // The music stream plays on the voice-call stream, every other stream on the music stream.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(
                    stream == AudioManager.STREAM_MUSIC
                            ? AudioManager.STREAM_VOICE_CALL
                            : AudioManager.STREAM_MUSIC);

            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
            } catch (Exception ex) {
                Log.w(TAG, "sound load error", ex);
                return;
            }

            startPlayer(stream, fileKey(filePath), mediaPlayer, onComplete);
        }
    }

    public static void playFile(final Context context, final int stream, final String filePath) {
        playFile(context, stream, filePath, null);
    }

    /**
     * Gets the sound through SoundCache and then plays it as a file. On failure or a null file
     * nothing plays and onComplete is not run.
     */
    public static void playRemote(final Context context, final int stream, final String url, final Runnable onComplete) {
        SoundCache.fetch(context, url, new SoundCache.Callback() {
            @Override
            public void onDownloaded(final File cacheFile) {
                if (cacheFile != null)
                    playFile(context, stream, cacheFile.getAbsolutePath(), onComplete);
            }
            @Override public void onFailed() {}
        });
    }

    public static void playRemote(final Context context, final int stream, final String url) {
        playRemote(context, stream, url, null);
    }

    /**
     * Records the playback, notifies listeners, wires completion cleanup, starts the player and
     * schedules the first progress poll.
     */
    private static void startPlayer(final int stream, final String key, final MediaPlayer player, final Runnable onComplete) {
        synchronized (lock) {
            PlaybackState state = new PlaybackState();
            state.key = key;
            state.player = player;
            // Re-posts itself every 40 ms on the main thread, about 25 updates a second, until
            // removeCallbacks in stop or on completion cancels it.
            state.progressTask = new Runnable() {
                @Override
                public void run() {

                    // Hold on until after we've finished the callbacks.
                    synchronized (lock) {
                        // Errors while querying the player are ignored.
                        try {
                            // Position and duration are MediaPlayer's millisecond values, passed
                            // on as floats.
                            notifyProgress(stream, key, player.getCurrentPosition(), player.getDuration());
                        } catch (Throwable ignored){ }

                        mainHandler.postDelayed(this, 40);
                    }
                }
            };

            // Stored before notifying and before start, so a listener reacting to the change
            // already sees this stream as busy.
            players.put(stream, state);
            // notify immediately, don't wait for the next loop.
            notifyPlayingChanged(stream, key, true);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Hold on until after we've finished the callbacks.
                    synchronized (lock) {
                        // Mirrors stop, except the player is not stopped first, then runs
                        // onComplete while still holding the lock.
                        mp.release();
                        players.remove(stream);
                        mainHandler.removeCallbacks(state.progressTask);
                        notifyPlayingChanged(stream, key, false);

                        if (onComplete != null)
                            onComplete.run();
                    }
                }
            });

            // Failures to start playback are ignored.
            try {
                player.start();
            } catch (Throwable ex){
            }

            // The first progress poll comes 40 ms after start.
            mainHandler.postDelayed(state.progressTask, 40);
        }
    }

    /**
     * Matches only sounds started by path: the path is hashed with fileKey, so a resource playing
     * on the stream never counts.
     */
    public static boolean isPlaying(final int stream, final String resPath){
        synchronized (lock) {
            PlaybackState playerState = players.get(stream);
            return playerState != null && playerState.key.equals(fileKey(resPath));
        }
    }

    /**
     * Does nothing when the stream is idle; otherwise stops and releases the player, forgets it,
     * cancels progress polling and tells the key's listeners it stopped.
     */
    public static void stop(final int stream) {
        synchronized (lock) {
            PlaybackState state = players.get(stream);
            if (state != null) {
                state.player.stop();
                state.player.release();
                players.remove(stream);
                mainHandler.removeCallbacks(state.progressTask);

                notifyPlayingChanged(stream, state.key, false);
            }
        }
    }

    /**
     * Applies the same stream swap as playback, so the volume reported is that of the stream the
     * sound actually plays on.
     */
    public static int getStreamVolume(Context context, int stream){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(
                stream == AudioManager.STREAM_MUSIC
                        ? AudioManager.STREAM_VOICE_CALL
                        : AudioManager.STREAM_MUSIC);
    }

    /**
     * Listeners run on the caller's thread while lock is held; for progress that is the main
     * thread.
     */
    private static void notifyPlayingChanged(final int stream, final String key, final boolean isPlaying){
        synchronized (lock) {
            List<SoundListener> list = listenersByKey.get(key + "-" + stream);
            if (list != null) {
                for (SoundListener listener : list)
                    listener.onPlayingChanged(isPlaying);
            }
        }
    }

    private static void notifyProgress(final int stream, final String key, final float pos, final float duration){
        synchronized (lock) {
            List<SoundListener> list = listenersByKey.get(key + "-" + stream);
            if (list != null) {
                for (SoundListener listener : list)
                    listener.onProgress(pos, duration);
            }
        }
    }

    /**
     * Both methods default to doing nothing, so a subclass overrides only the events it needs.
     */
    public static abstract class SoundListener {

        public void onPlayingChanged(final boolean isPlaying) {
        }

        public void onProgress(final float pos, final float duration) {
        }
    }
}
