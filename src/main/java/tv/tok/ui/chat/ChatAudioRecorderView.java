/*
 * Records a short voice message from the microphone, shows its live level as a row of bars, then
 * lets the user play it back with a moving slider. The status moves from PREPARING to
 * READY_TO_RECORD once layout gives a wide enough size, and to RECORDING when startRecording
 * succeeds. When recording ends it becomes READY_TO_PLAY or falls back to READY_TO_RECORD,
 * depending on the recording's length. Clicks and SoundPlayer callbacks then toggle PLAYING and
 * READY_TO_PLAY. Amplitudes sampled every 100 ms are kept in a list that the draw routines read
 * through the barHeights buffer sized in onLayout, and a RecordingListener hears of each
 * transition.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.MicManager;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatAudioFiles;
import tv.tok.conference.ConferenceManager;
import tv.tok.sound.SoundPlayer;

public class ChatAudioRecorderView extends View {
	/**
	 * Static and bound to the main looper, so every sampling tick runs on the UI thread;
	 * removeCallbacks(updateRunnable) clears only this instance's runnable.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	private int viewWidth, viewHeight;
	private RectF backgroundRect;
	private Paint backgroundPaint;
	private float cornerRadius;

	private float barWidth, barMargin;
	private float emptyBarHeight, minBarHeight, maxBarHeight;
	private RectF barRect;
	private float barRadius;
	private Paint barPaint;

	private float sliderWidth, sliderHeight;
	private RectF sliderRect;
	private Paint sliderPaint;

	private Status status;

	private File recordingFile;
	private long startTime, recordingDuration;
	/**
	 * One peak per 100 ms tick, normalised to 0..1; null between recording sessions, so the
	 * bar-drawing methods are only reached in states that set it.
	 */
	private List<Float> amplitudes;
	private MediaRecorder mediaRecorder;
	/**
	 * Per-bar buffer refilled on every draw: 0..1 is a sound level, -1 marks a slot with no sample
	 * yet, drawn at emptyBarHeight.
	 */
	private float[] barHeights;

	private Drawable playDrawable;
	private Drawable stopDrawable;

	private RecordingListener listener;

	/**
	 * Playback position as a fraction 0..1 across the bar area; a negative value hides the slider.
	 */
	private float sliderProgress;
	/**
	 * Applies to the next resetState only, which sets it back to false.
	 */
	private boolean preserveAudioFile;

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			sampleAmplitude();
		}
	};

	private SoundPlayer.SoundListener playbackListener = new SoundPlayer.SoundListener() {
		@Override
		public void onPlayingChanged(boolean playing) {
			ChatAudioRecorderView.this.onPlayingChanged(playing);
		}

		@Override
		public void onProgress(float position, float duration) {
			ChatAudioRecorderView.this.onPlaybackProgress(position, duration);
		}
	};

	public ChatAudioRecorderView(Context context) {
		super(context);
		init(context);
	}

	public ChatAudioRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChatAudioRecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		status = Status.PREPARING;

		Resources res = context.getResources();

		backgroundRect = new RectF();
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(resolveColor(R.color.toktv_chat_audiorecorder_bg));
		backgroundPaint.setStyle(Paint.Style.FILL);

		barWidth = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_width);
		barMargin = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_margin);
		emptyBarHeight = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_empty_height);
		minBarHeight = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_sound_min_height);
		barRect = new RectF();
		barRadius = barWidth / 2f;
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setColor(resolveColor(R.color.toktv_chat_audiorecorder_bars));
		barPaint.setStyle(Paint.Style.FILL);

		sliderWidth = res.getDimension(R.dimen.toktv_chat_audiorecorder_slider_width);
		sliderRect = new RectF();
		sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sliderPaint.setColor(resolveColor(R.color.toktv_chat_audiorecorder_slider));
		sliderPaint.setStyle(Paint.Style.FILL);
		sliderProgress = 0;

		preserveAudioFile = false;

		setClickable(true);
	}

	/**
	 * Reached from stopActive, clear, the delayed stop, and the recorder's max-duration and error
	 * callbacks. Failures from stop and release are swallowed so that capture is always resumed
	 * and the state still advances.
	 */
	private void finishRecording() {
		handler.removeCallbacks(updateRunnable);

		try {
			mediaRecorder.stop();

		} catch (Throwable t) {
			// ignore
		}

		try {
			mediaRecorder.release();

		} catch (Throwable t) {
			// ignore
		}

		MicManager.getInstance().resumeCapture();

		// Length is wall-clock time since startTime, not read from the file.
		recordingDuration = SystemClock.elapsedRealtime() - startTime;
		startTime = 0;
		mediaRecorder = null;

		// Recordings shorter than 2000 ms are discarded; for example, 1500 ms goes to resetState,
		// which deletes the file and reports onRecordingCancelled.
		if ((status == Status.RECORDING) && (recordingDuration >= 2000)) {
			int color = resolveColor(R.color.toktv_chat_audiorecorder_actions);
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

			playDrawable = resolveDrawable(R.drawable.toktv_chat_play);
			stopDrawable = resolveDrawable(R.drawable.toktv_chat_stop);

			playDrawable.setColorFilter(colorFilter);
			stopDrawable.setColorFilter(colorFilter);

			// The file listener registered here is removed in resetState, which does so only while
			// the status is READY_TO_PLAY.
			SoundPlayer.addFileListener(4, recordingFile.getAbsolutePath(), playbackListener);

			status = Status.READY_TO_PLAY;

			if (listener != null)
				listener.onRecordingFinished();

		} else {
			resetState();

			if (listener != null)
				listener.onRecordingCancelled();
		}

		invalidate();
	}

	private void startPlayback() {
		if (status != Status.READY_TO_PLAY)
			return;

		status = Status.PLAYING;
		sliderProgress = 0;

		Context context = getContext();

		// A zero stream volume only triggers a toast; playback still starts.
		if (SoundPlayer.getStreamVolume(context, 4) <= 0)
			Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();

		SoundPlayer.playFile(context, 4, recordingFile.getAbsolutePath());

		invalidate();
	}

	private void stopPlayback() {
		if (status != Status.PLAYING)
			return;

		status = Status.READY_TO_PLAY;
		sliderProgress = 0;
		SoundPlayer.stop(4);

		invalidate();
	}

	/**
	 * Returns the view to READY_TO_RECORD and deletes the recorded file unless preserveAudioFile
	 * was set.
	 */
	private void resetState() {
		if (status == Status.READY_TO_PLAY)
			SoundPlayer.removeFileListener(4, recordingFile.getAbsolutePath(), playbackListener);

		amplitudes = null;
		startTime = recordingDuration = 0;
		playDrawable = stopDrawable = null;

		if (recordingFile != null)
			if (recordingFile.exists())
				if (!preserveAudioFile)
					recordingFile.delete();

		recordingFile = null;
		preserveAudioFile = false;
		status = Status.READY_TO_RECORD;
	}

	private void sampleAmplitude() {
		if (status != Status.RECORDING)
			return;

		// getMaxAmplitude gives the peak since the previous call, in 0..32767; for example, 16384
		// becomes about 0.5.
		float amplitude = mediaRecorder.getMaxAmplitude() / 32767f;
		amplitudes.add(amplitude);
		invalidate();

		// The runnable reschedules itself, so the loop ends only when the status leaves RECORDING
		// or finishRecording removes it.
		handler.postDelayed(updateRunnable, 100);
	}

	private void onPlayingChanged(boolean playing) {
		if (playing) {
			if (status != Status.PLAYING) {
				status = Status.PLAYING;

				if (listener != null)
					listener.onPlaybackStarted();

				invalidate();
			}

		} else {
			if (status != Status.READY_TO_PLAY) {
				status = Status.READY_TO_PLAY;
				sliderProgress = 0;

				if (listener != null)
					listener.onPlaybackStopped();

				invalidate();
			}
		}
	}

	private void onPlaybackProgress(float position, float duration) {
		// Negative input hides the slider, and a position at or past the end pins it to 1; so 0 of
		// 0 also gives 1, while 1.5 of 6 gives 0.25.
		if ((position < 0) || (duration < 0)) {
			sliderProgress = -1;

		} else if (position >= duration) {
			sliderProgress = 1;

		} else if (duration > 0) {
			sliderProgress = position / duration;
		}

		invalidate();
	}

	private void drawRecordingBars(Canvas canvas) {
		// Right-aligns the newest samples: with 10 bars and 4 samples the offset is -6, so six
		// empty bars are followed by samples 0 to 3.
		int firstSampleIndex = amplitudes.size() - barHeights.length;

		for (int i = 0; i < barHeights.length; i++) {
			int sampleIndex = firstSampleIndex + i;

			if (sampleIndex >= 0)
				barHeights[i] = amplitudes.get(sampleIndex);

			else
				barHeights[i] = -1;
		}

		drawBars(canvas);
	}

	private void drawPlaybackBars(Canvas canvas) {
		int numFiles = amplitudes.size();

		if (numFiles == 0)
			return;

		int numBars = barHeights.length;
		// Squeezes every sample into numBars groups and keeps each group's maximum. With 25
		// samples and 10 bars the group size is 2.5; bar 1 starts at sample 2, its end index is 5,
		// and it takes the max of samples 2 to 4.
		float groupSize = ((float) numFiles) / ((float) numBars);

		for (int i = 0; i < numBars; i++) {
			float groupStart = groupSize * i;
			int firstFile = (int) Math.floor(groupStart);
			int lastFile = (int) Math.floor(groupStart + groupSize);

			if (lastFile >= numFiles)
				lastFile = numFiles -1;

			barHeights[i] = amplitudes.get(firstFile);

			for (int j = firstFile + 1; j < lastFile; j++) {
				float amplitude = amplitudes.get(j);

				if (amplitude > barHeights[i])
					barHeights[i] = amplitude;
			}
		}

		drawBars(canvas);
	}

	private void drawBars(Canvas canvas) {
		// Each slot is barWidth plus a margin on each side. A level maps linearly from
		// minBarHeight to maxBarHeight, and bars are centred vertically.
		float barsWidth = barHeights.length * (barWidth + 2f * barMargin); // total bars width, including left and right margins
		float barsX = (viewWidth - barsWidth) / 2f; // center bars in the available space

		for (float barHeight : barHeights) {
			if (barHeight >= 0) {
				barHeight = minBarHeight + (maxBarHeight - minBarHeight) * barHeight;

			} else {
				barHeight = emptyBarHeight;
			}

			float barX = barsX + barMargin;
			float barY = (viewHeight - barHeight) / 2f;

			barRect.set(barX, barY, barX + barWidth, barY + barHeight);
			canvas.drawRoundRect(barRect, barRadius, barRadius, barPaint);

			barsX = barX + barWidth + barMargin;
		}
	}

	private void drawSlider(Canvas canvas) {
		if (sliderProgress < 0)
			return;

		float barsWidth = barHeights.length * (barWidth + 2f * barMargin);
		float barsX = (viewWidth - barsWidth) / 2f;

		// Centres the slider on the progress point; 0.5 places it at the middle of the bar row.
		float sliderX = barsX + barsWidth * sliderProgress - sliderWidth / 2f;
		float sliderY = (viewHeight - sliderHeight) / 2f;

		sliderRect.set(sliderX, sliderY, sliderX + sliderWidth, sliderY + sliderHeight);
		canvas.drawRect(sliderRect, sliderPaint);
	}

	private void drawIcon(Canvas canvas, Drawable icon) {
		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();

		int iconX = (viewWidth - iconWidth) / 2;
		int iconY = (viewHeight - iconHeight) / 2;

		icon.setBounds(iconX, iconY, iconX + iconWidth, iconY + iconHeight);
		icon.draw(canvas);
	}

	@SuppressWarnings("deprecation")
	private int resolveColor(int resId) {
		if(Build.VERSION.SDK_INT >= 23)
			return getResources().getColor(resId, null);

		else
			return getResources().getColor(resId);
	}

	@SuppressWarnings("deprecation")
	private Drawable resolveDrawable(int resId) {
		if(Build.VERSION.SDK_INT >= 22)
			return getResources().getDrawable(resId, null);

		else
			return getResources().getDrawable(resId);
	}

	public void setListener(RecordingListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			viewWidth = right - left;
			viewHeight = bottom - top;

			// Only a positive, wider-than-tall size is usable. Any other size drops
			// READY_TO_RECORD back to PREPARING, so startRecording is refused until a later layout
			// restores it and fires onReady again.
			if ((viewWidth > 0) && (viewHeight > 0) && (viewWidth > viewHeight)) {
				cornerRadius = viewHeight / 2f;
				backgroundRect.set(0, 0, viewWidth, viewHeight);

				maxBarHeight = 0.75f * viewHeight;

				// Half the height is reserved at each end for the rounded caps; a 300 by 60 view
				// with 6-unit slots gives (300 - 60) / 6 = 40 bars.
				int numBars = (int) Math.floor((viewWidth - viewHeight / 2f * 2f) / (barWidth + 2f * barMargin));

				if ((barHeights == null) || (barHeights.length != numBars))
					barHeights = new float[numBars];

				sliderHeight = 0.80f * viewHeight;

				if (status == Status.PREPARING) {
					status = Status.READY_TO_RECORD;

					if (listener != null)
						listener.onReady();
				}

			} else {
				if (status == Status.READY_TO_RECORD)
					status = Status.PREPARING;
			}
		}
	}

	public boolean isReadyToRecord() {
		return status == Status.READY_TO_RECORD;
	}

	public void stopActive() {
		switch (status) {
			case RECORDING: {
				finishRecording();
			}
			break;

			case PLAYING: {
				stopPlayback();
			}
			break;
		}
	}

	/**
	 * Returns silently when not ready or while a conference is active. If prepare or start fails,
	 * it resumes capture, resets, and rethrows.
	 */
	public void startRecording(Chat chat) throws Exception {
		if ((status != Status.READY_TO_RECORD) || ConferenceManager.isInConference())
			return;

		amplitudes = new ArrayList<>();

		recordingFile = ChatAudioFiles.newAudioFile(getContext(), chat);

		// Mono AAC in an MP4 container at 11025 Hz and 20 kbps, capped at 30 s. Reaching the cap
		// fires the info listener, which finishes the recording.
		MediaRecorder recorder = mediaRecorder = new MediaRecorder();
		recorder.setOutputFile(recordingFile.getAbsolutePath());
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioChannels(1);
		recorder.setAudioEncodingBitRate(20000);
		recorder.setAudioSamplingRate(11025);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setMaxDuration(30 * 1000);

		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					finishRecording();
				}
			}
		});

		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				finishRecording();
			}
		});

		// Shared capture is paused before the recorder takes the microphone; both finishRecording
		// and the failure path resume it.
		MicManager.getInstance().pauseCapture();

		startTime = SystemClock.elapsedRealtime();

		try {
			recorder.prepare();
			recorder.getMaxAmplitude();
			recorder.start();
		} catch (Exception e) {
			Log.e(AppConfig.chatLogTag, "unable to start PTT media recorder", e);

			MicManager.getInstance().resumeCapture();
			resetState();
			invalidate();

			throw e;
		}

		handler.postDelayed(updateRunnable, 100);

		status = Status.RECORDING;

		if (listener != null)
			listener.onRecordingStarted();

		invalidate();
	}

	/**
	 * Lets recording run 500 ms longer, then re-checks the status in case the recording already
	 * ended, for example at the duration cap.
	 */
	public void stopRecordingDelayed() {
		if (status != Status.RECORDING)
			return;

		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (status == Status.RECORDING)
					finishRecording();
			}
		}, 500);
	}

	/**
	 * Null unless a kept recording exists, meaning READY_TO_PLAY or PLAYING.
	 */
	public File getRecordingFile() {
		if ((status != Status.READY_TO_PLAY) && (status != Status.PLAYING))
			return null;

		return recordingFile;
	}
	/**
	 * Matches the MPEG_4 output format set in startRecording.
	 */
	public String getRecordingType() {
		return "audio/mp4";
	}

	public long getRecordingDuration() {
		if ((status != Status.READY_TO_PLAY) && (status != Status.PLAYING))
			return -1;

		return recordingDuration;
	}

	public void setPreserveAudioFileOnClear(boolean preserve) {
		preserveAudioFile = preserve;
	}

	/**
	 * RECORDING falls through: after finishRecording the status is READY_TO_PLAY or
	 * READY_TO_RECORD, so stopPlayback does nothing and resetState then discards the take. States
	 * with no recording return without changes.
	 */
	public void clear() {
		switch (status) {
			case RECORDING: {
				finishRecording();
			}

			case PLAYING:
				stopPlayback();
				break;

			case PREPARING:
			case READY_TO_RECORD:
				return;
		}

		resetState();
		invalidate();
	}

	@Override
	public boolean performClick() {
		if (status == Status.READY_TO_PLAY)
			startPlayback();

		else if (status == Status.PLAYING)
			stopPlayback();

		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawn in every state; a corner radius of half the height gives the pill fully round
		// ends.
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);

		// PREPARING and READY_TO_RECORD show only the background.
		switch (status) {
			case RECORDING: {
				drawRecordingBars(canvas);
			}
			break;

			case PLAYING: {
				drawPlaybackBars(canvas);
				drawSlider(canvas);
				drawIcon(canvas, stopDrawable);
			}
			break;

			case READY_TO_PLAY: {
				drawPlaybackBars(canvas);
				drawIcon(canvas, playDrawable);
			}
			break;
		}
	}

	/**
	 * onRecordingFinished versus onRecordingCancelled is decided by the 2000 ms threshold in
	 * finishRecording; onReady fires each time layout moves the view out of PREPARING.
	 */
	public interface RecordingListener {

		void onReady();

		void onRecordingStarted();
		void onRecordingFinished();
		void onRecordingCancelled();

		void onPlaybackStarted();
		void onPlaybackStopped();
	}

	enum Status {
		PREPARING, READY_TO_RECORD, RECORDING, READY_TO_PLAY, PLAYING
	}

}
