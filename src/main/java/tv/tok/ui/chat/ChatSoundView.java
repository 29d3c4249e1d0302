/*
 * Shows a sound attachment whose content arrives through two SoundCache fetches in sequence: the
 * url fetch, whose file is decoded as the icon, then the name fetch, whose file is the sound.
 * Progress runs 0–33 for the first fetch and 33–100 for the second on the circular bar. When both
 * succeed, play and stop buttons are bound to SoundPlayer for that file, and a playback listener
 * swaps the two buttons. Every callback checks currentKey, a hash of url and name, under lock, so
 * after setSource or reset any callback from an earlier source is dropped. A failed fetch shows a
 * download button that restarts the whole sequence.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import tv.tok.R;
import tv.tok.progress.ProgressListener;
import tv.tok.sound.SoundCache;
import tv.tok.sound.SoundPlayer;
import tv.tok.util.Md5Utils;
import tv.tok.view.CircularProgressBar;

public class ChatSoundView extends FrameLayout {
    /**
     * Guards currentKey, localPath and playbackListener, which download and playback callbacks
     * read from outside the UI code path.
     */
    final Object lock = new Object();

    ImageView iconView;

    private CircularProgressBar progressBar;
    private ImageView downloadButton;
    private ImageView playButton;
    private ImageView stopButton;

    /**
     * Package-visible so the static nested callbacks can compare their key against it.
     */
    String currentKey;
    private String localPath;
    private SoundPlayer.SoundListener playbackListener;

    public ChatSoundView(Context context) {
        super(context);
        initViews(context, null);
    }

    public ChatSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ChatSoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.toktv_view_chat_sound, this, true);
        progressBar = (CircularProgressBar) findViewById(R.id.toktv_chat_attachment_sound_progress);
        iconView = (ImageView) findViewById(R.id.toktv_chat_attachment_sound_icon);
        downloadButton = (ImageView) findViewById(R.id.toktv_chat_attachment_sound_download);
        playButton = (ImageView) findViewById(R.id.toktv_chat_attachment_sound_play);
        stopButton = (ImageView) findViewById(R.id.toktv_chat_attachment_sound_stop);

        // Black is used when the layout gives no foreground colour attribute.
        int foregroundColor = Color.BLACK;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvChatSound);
            if (a.hasValue(R.styleable.TokTvChatSound_toktvForegroundColor)) {
                foregroundColor = a.getColor(R.styleable.TokTvChatSound_toktvForegroundColor, Color.BLACK);
            }
            a.recycle();
        }

        setForegroundColor(foregroundColor);
        // Puts the view into its empty state: no key, progress 0, all three buttons hidden and
        // unbound.
        reset();
    }

    private void startDownload(final String key, final String url, final String name) {
        synchronized (lock) {
            // onProgress is posted to the UI thread, and the key check drops progress that belongs
            // to an earlier source.
            final ProgressListener progressListener = new ProgressListener() {
                @Override
                protected void onProgress(final int value) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (key.equals(currentKey)) {
                                    progressBar.setProgress(value);
                                }
                            }
                        }
                    });
                }
            };

            // The first fetch drives the 0–33 part of the shared bar; SoundDownloadCallback starts
            // the second fetch for the rest.
            SoundCache.fetchWithProgress(getContext(), url,
                    new SoundDownloadCallback(this, key, name, url, progressListener),
                    progressListener.subRange(0, 33));
        }
    }

    /**
     * Reached only through ForwardingDownloadCallback after the sound file itself has arrived.
     */
    private void onDownloaded(final String key, File file) {
        synchronized (lock) {
            if (!key.equals(currentKey)) {
                return;
            }

            localPath = file.getAbsolutePath();
            playbackListener = new SoundPlayer.SoundListener() {
                @Override
                public void onPlayingChanged(boolean playing) {
                    synchronized (lock) {
                        if (key.equals(currentKey)) {
                            if (playing) {
                                playButton.setVisibility(INVISIBLE);
                                stopButton.setVisibility(VISIBLE);
                            } else {
                                playButton.setVisibility(VISIBLE);
                                stopButton.setVisibility(INVISIBLE);
                            }
                        }
                    }
                }
            };

            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play hides at once, and the playback listener shows stop once playback
                    // actually starts. A zero volume on that stream only triggers a toast; the
                    // file is still played.
                    playButton.setVisibility(INVISIBLE);

                    Context context = getContext();
                    if (SoundPlayer.getStreamVolume(context, 4) <= 0) {
                        Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
                    }
                    SoundPlayer.playFile(context, 4, localPath);
                }
            });

            stopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopButton.setVisibility(INVISIBLE);
                    SoundPlayer.stop(4);
                }
            });

            // The same listener is removed in reset and onDetachedFromWindow and added again in
            // onAttachedToWindow.
            SoundPlayer.addFileListener(4, localPath, playbackListener);
        }
    }

    /**
     * Clears the icon and progress; the click handler removes itself before restarting so a second
     * tap cannot start a second download chain.
     */
    final void showDownloadButton(final String key, final String url, final String name) {
        synchronized (lock) {
            if (!key.equals(currentKey)) {
                return;
            }

            iconView.setImageBitmap(null);
            progressBar.setProgress(0.0f);
            downloadButton.setVisibility(VISIBLE);
            downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadButton.setVisibility(INVISIBLE);
                    downloadButton.setOnClickListener(null);
                    startDownload(key, url, name);
                }
            });
        }
    }

    public void setForegroundColor(int color) {
        progressBar.setBorderColor(color);
        progressBar.setProgressColor(color);

        // MULTIPLY tints the button images by the colour, unlike the progress bar, which takes the
        // colour directly.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        downloadButton.setColorFilter(filter);
        playButton.setColorFilter(filter);
        stopButton.setColorFilter(filter);
    }

    public void setSource(String url, String name) {
        synchronized (lock) {
            // Example: url "a" and name "b" hash "a-b"; calling again with the same pair is
            // ignored, while a different pair resets first.
            final String key = Md5Utils.md5(url + "-" + name);

            if (currentKey != null) {
                if (key.equals(currentKey)) {
                    // Calling again with the same key, we ignore it.
                    return;
                }

                // We are being called again with a different key, we first reset to cleanup.
                reset();
            }

            currentKey = key;
            startDownload(key, url, name);
        }
    }

    /**
     * Clearing currentKey makes every pending callback fail its key check. The player listener is
     * removed here, but nothing here stops playback.
     */
    public void reset() {
        synchronized (lock) {
            if (localPath != null && playbackListener != null) {
                SoundPlayer.removeFileListener(4, localPath, playbackListener);
                localPath = null;
                playbackListener = null;
            }

            currentKey = null;
            progressBar.setProgress(0.0f);
            iconView.setImageBitmap(null);
            downloadButton.setVisibility(INVISIBLE);
            playButton.setVisibility(INVISIBLE);
            stopButton.setVisibility(INVISIBLE);
            downloadButton.setOnClickListener(null);
            playButton.setOnClickListener(null);
            stopButton.setOnClickListener(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (lock) {
            // Restores the listener removed on detach, using the localPath and playbackListener
            // kept from onDownloaded.
            if (localPath != null && playbackListener != null) {
                SoundPlayer.addFileListener(4, localPath, playbackListener);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (lock) {
            // Only unregisters; localPath and playbackListener are kept so a later attach can
            // register again.
            if (localPath != null && playbackListener != null) {
                SoundPlayer.removeFileListener(4, localPath, playbackListener);
            }
        }
    }

    /**
     * Static and holding the view explicitly, so it can read the view's lock and key; it chains
     * the url fetch into the name fetch and carries url and name to retry on failure.
     */
    static class SoundDownloadCallback implements SoundCache.Callback {
        final ChatSoundView chatView;
        final String key;
        final String name;
        final String url;
        final ProgressListener progressListener;

        SoundDownloadCallback(ChatSoundView chatView, String key, String name, String url,
                              ProgressListener progressListener) {
            this.chatView = chatView;
            this.key = key;
            this.name = name;
            this.url = url;
            this.progressListener = progressListener;
        }

        @Override
        public void onDownloaded(File file) {
            synchronized (chatView.lock) {
                if (!key.equals(chatView.currentKey)) {
                    return;
                }

                // decodeFile returns null for an unreadable image, which simply leaves the icon
                // empty.
                chatView.iconView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                SoundCache.fetchWithProgress(chatView.getContext(), name,
                        new ForwardingDownloadCallback(this),
                        progressListener.subRange(33, 100));
            }
        }

        @Override
        public void onFailed() {
            // Not under lock here; showDownloadButton takes the lock itself and checks the key.
            chatView.showDownloadButton(key, url, name);
        }

        static class ForwardingDownloadCallback implements SoundCache.Callback {
            final SoundDownloadCallback callback;

            ForwardingDownloadCallback(SoundDownloadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onDownloaded(File file) {
                synchronized (callback.chatView.lock) {
                    // Checked here and again inside onDownloaded; Java monitors are reentrant, so
                    // taking the same lock twice does not block.
                    if (!callback.key.equals(callback.chatView.currentKey)) {
                        return;
                    }

                    callback.chatView.onDownloaded(callback.key, file);
                }
            }

            @Override
            public void onFailed() {
                // Retrying from here restarts at the url fetch, not only the failed name fetch.
                callback.chatView.showDownloadButton(callback.key, callback.url, callback.name);
            }
        }
    }
}
