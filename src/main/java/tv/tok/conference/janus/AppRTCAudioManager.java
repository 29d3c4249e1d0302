/*
 * start records the current audio mode, speaker and mute state, requests transient voice-call
 * focus, switches to communication mode, unmutes the microphone and routes to the speaker phone;
 * close writes the saved values back and releases focus. The started flag turns repeated start or
 * close calls into no-ops, so close has effect only after start. setAudioDevice toggles the
 * speaker and runs the listener when the selection really changes.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import tv.tok.AppConfig;

/**
 * Puts the audio system in communication mode for a call and routes it to the speaker phone or
 * the earpiece. The previous mode, speaker and microphone settings come back on close.
 */
public class AppRTCAudioManager {

    private static final String TAG = AppConfig.logTag + ".AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onDeviceChangeListener;
    /**
     * Focus changes are only logged, so losing focus changes neither the mode nor the routing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AppConfig.logDebug(TAG, "audio focus change: " + focusChange);
        }
    };

    private boolean started;
    /**
     * Meaningful only while started: written by start and read back by close.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    /**
     * Null until start first routes audio to the speaker phone.
     */
    private AudioDevice selectedAudioDevice;

    private AppRTCAudioManager(Context context, Runnable onDeviceChangeListener) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onDeviceChangeListener = onDeviceChangeListener;
    }

    /**
     * The listener runs each time the selected device changes.
     */
    static AppRTCAudioManager create(Context context, Runnable onDeviceChangeListener) {
        return new AppRTCAudioManager(context, onDeviceChangeListener);
    }

    /**
     * Starts the call on the speaker phone.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        // Focus is requested before the mode change and released last in close, so it is held for
        // the whole call.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // selectedAudioDevice is null before the first start, so that start always runs the change
        // listener once.
        setAudioDevice(AudioDevice.SPEAKER_PHONE);
    }

    public void close() {
        if (!started) {
            return;
        }
        started = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /**
     * The earpiece is only chosen on devices that have one (telephony); elsewhere the request is
     * ignored.
     */
    public void setAudioDevice(AudioDevice device) {
        if (device == AudioDevice.EARPIECE
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return;
        }
        AppConfig.logDebug(TAG, "setAudioDevice: " + device);
        // The speaker setting is applied even when the device is unchanged; only the listener call
        // is skipped.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device != selectedAudioDevice) {
            selectedAudioDevice = device;
            onDeviceChangeListener.run();
        }
    }
}
