/*
 * Plays one short tone per table cue through a lazily made ToneGenerator on the music stream, only
 * after attach and while enabled; disabling or close releases the generator.
 */
package com.pelrera.app;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The table's sounds: one short tone per cue, played only while enabled. close() frees the tone
 * generator; the next play after enable(true) makes a new one.
 */
final class NativeTableSound {
    private Activity activity;
    private ToneGenerator tones;
    private boolean enabled;

    void attach(Activity activity) {
        this.activity = activity;
        // The volume keys then adjust the music stream the tones play on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    void enable(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) close();
    }

    void play(TableCuePolicy.Cue cue) {
        if (!enabled || activity == null) return;
        if (tones == null) {
            try {
                // Volume 60 of ToneGenerator's 0..100 range; when construction fails the cue is
                // dropped silently and the next play tries again.
                tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
            } catch (RuntimeException unavailable) {
                return;
            }
        }
        switch (cue) {
            // Durations are in milliseconds, from 40 for a deal to 300 for a win.
            case DEAL: tones.startTone(ToneGenerator.TONE_PROP_BEEP, 40); break;
            case DRAW: tones.startTone(ToneGenerator.TONE_PROP_BEEP2, 60); break;
            case WIN: tones.startTone(ToneGenerator.TONE_PROP_ACK, 300); break;
            case TURN: tones.startTone(ToneGenerator.TONE_PROP_PROMPT, 150); break;
            case PASS: tones.startTone(ToneGenerator.TONE_PROP_NACK, 120); break;
            // Any other cue gets a short pip.
            default: tones.startTone(ToneGenerator.TONE_CDMA_PIP, 80);
        }
    }

    void close() {
        if (tones != null) tones.release();
        tones = null;
    }
}
