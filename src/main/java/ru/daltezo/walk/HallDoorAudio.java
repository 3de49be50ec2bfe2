/*
 * Plays a hall door scene through one SoundPool: a looping ambience plus a fixed sequence of
 * effects. Callers raise cue to request effects; each update plays at most the next one, 175 ms
 * apart, in the order of CUE_SAMPLES (three knocks, then two replies). Bit masks record which
 * samples finished loading and which loaded successfully; an effect waits until its sample has
 * settled and is skipped if it failed. Pausing, stopping and releasing reset different parts of
 * that state.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;

final class HallDoorAudio {
    private static final int[] RESOURCES = {R.raw.grisha_door_ambience, R.raw.grisha_door_knock,
        R.raw.grisha_door_reply, R.raw.seryoga_door_reply};
    /**
     * Indices into RESOURCES; the first three steps are knocks, so KNOCK_RATES is indexed by the
     * step number.
     */
    private static final int[] CUE_SAMPLES = {1, 1, 1, 2, 3};
    private static final float[] KNOCK_RATES = {1.02f, 0.94f, 0.99f};
    private static final int AMBIENCE = 0, KNOCK = 1, GRISHA = 2, SERYOGA = 3;
    private final Context context; private final int[] samples = new int[RESOURCES.length];
    private final int[] streams = new int[CUE_SAMPLES.length];
    private SoundPool pool; private int ambient, played, loaded, settled; private long nextEffect;
    private boolean inHall, paused;

    HallDoorAudio(Context context) { this.context = context; }

    void update(boolean audible, float ambient, int cue) {
        if (!audible) { if (inHall) stop(); return; }
        // Lowering cue below what has played restarts the sequence from the first knock.
        if (cue < played) stop(); inHall = true;
        if (pool == null) load();
        if (paused) { pool.autoResume(); paused = false; }
        if (ambient > 0f && ready(AMBIENCE)) {
            if (this.ambient == 0)
                this.ambient = pool.play(samples[AMBIENCE], ambient, ambient, 1, -1, 1f);
            else pool.setVolume(this.ambient, ambient, ambient);
        } else stopAmbient();
        long now = SystemClock.uptimeMillis();
        if (played >= cue || played >= streams.length || now < nextEffect) return;
        int sample = CUE_SAMPLES[played];
        // Waits for the load result; a settled but failed sample is counted as played without
        // sound.
        if ((settled & (1 << sample)) == 0) return;
        if (ready(sample)) {
            float volume = sample == KNOCK ? 0.73f : 0.91f;
            float rate = sample == KNOCK ? KNOCK_RATES[played] : 1f;
            streams[played] = pool.play(samples[sample], volume, volume, 2, 0, rate);
        }
        // The 175 ms gap spaces consecutive effects even when cue jumps by several.
        played++; nextEffect = now + 175L;
    }

    private void load() {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        pool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build();
        pool.setOnLoadCompleteListener((source, id, status) -> {
            // Callbacks from a released or replaced pool are ignored.
            if (source != pool) return;
            for (int i = 0; i < samples.length; i++) if (samples[i] == id) {
                settled |= 1 << i; if (status == 0) loaded |= 1 << i; return;
            }
        });
        for (int i = 0; i < RESOURCES.length; i++) {
            samples[i] = pool.load(context, RESOURCES[i], 1);
            // A zero ID means the load was refused, so it is marked settled and never plays.
            if (samples[i] == 0) settled |= 1 << i;
        }
    }

    private boolean ready(int sample) { return (loaded & (1 << sample)) != 0; }

    void pause() {
        // Ambience is stopped outright rather than paused; the next audible update restarts it.
        if (pool == null || paused) return; stopAmbient(); pool.autoPause(); paused = true;
    }

    void stop() {
        if (pool != null) {
            stopAmbient();
            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != 0) pool.stop(streams[i]); streams[i] = 0;
            }
        }
        // Loaded and settled masks survive, so later updates reuse the loaded samples.
        paused = false; inHall = false; played = 0; nextEffect = 0L;
    }
    private void stopAmbient() {
        if (ambient == 0) return; pool.stop(ambient); ambient = 0;
    }
    void release() {
        stop(); if (pool == null) return; pool.setOnLoadCompleteListener(null);
        pool.release(); pool = null;
    }
}
