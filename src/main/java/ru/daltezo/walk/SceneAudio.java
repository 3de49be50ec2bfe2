package ru.daltezo.walk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * The scene's own short sounds from res/raw: footsteps (boots, or grass on the lawns), vehicle
 * impacts by surface, the tidal blades' sweep and contact, and the calls of Vlad's crowd. One
 * SoundPool holds them all; it loads on first use and a sample still loading is skipped. The
 * frame plays on the GL thread while the activity pauses and releases on the UI thread, so every
 * member holds the lock.
 */
final class SceneAudio implements ImpactAudio.Playback {
    private static final int[] BOOTS = {R.raw.boots_0, R.raw.boots_1, R.raw.boots_2, R.raw.boots_3};
    private static final int[] GRASS = {R.raw.grass_0, R.raw.grass_1, R.raw.grass_2, R.raw.grass_3};
    private static final int[] CROWD = {R.raw.vlad_crowd_0, R.raw.vlad_crowd_1, R.raw.vlad_crowd_2,
        R.raw.vlad_crowd_3, R.raw.vlad_crowd_4};
    private final Context context;
    /**
     * Resource id to pool sample id, filled by load; a sample is playable once the load callback
     * marks its resource in loaded.
     */
    private final SparseIntArray samples = new SparseIntArray();
    private final SparseBooleanArray loaded = new SparseBooleanArray();
    private SoundPool pool;
    private int step, vladStream;
    private boolean paused;

    SceneAudio(Context context) {
        this.context = context;
    }

    /**
     * Cars sound as cars; fixtures (posts, signs, small props) and facades have their own.
     */
    @Override public synchronized void play(ImpactEffects.Surface surface, float left, float right,
            float pitch) {
        int resource = switch (surface) {
            case CAR -> R.raw.impact_car;
            case FIXTURE -> R.raw.impact_post;
            case FACADE -> R.raw.impact_facade;
        };
        play(resource, left, right, 1, pitch);
    }

    /**
     * The four takes of each ground follow one another, so no two steps in a row sound alike.
     */
    synchronized void footstep(boolean grass, float volume) {
        step = (step + 1) % BOOTS.length;
        play(grass ? GRASS[step] : BOOTS[step], volume, volume, 0, 0.96F + 0.02F * step);
    }

    synchronized void bladeSweep(boolean left) {
        play(R.raw.tide_sweep, left ? 0.8F : 0.6F, left ? 0.6F : 0.8F, 1, 1F);
    }

    synchronized void bladeContact() {
        play(R.raw.tide_contact, 0.9F, 0.9F, 2, 1F);
    }

    /**
     * One spectator of Vlad's crowd calls; a new call cuts the one before.
     */
    synchronized void vladCall(int spectator) {
        stopVladVoice();
        vladStream = play(CROWD[spectator], 0.85F, 0.85F, 2, 1F);
    }

    synchronized void stopVladVoice() {
        if (pool != null && vladStream != 0) pool.stop(vladStream);
        vladStream = 0;
    }

    /**
     * Returns the stream id, or 0 when nothing played.
     */
    private synchronized int play(int resource, float left, float right, int priority, float rate) {
        if (pool == null) load();
        if (paused) {
            pool.autoResume();
            paused = false;
        }
        if (!loaded.get(resource)) return 0;
        return pool.play(samples.get(resource), left, right, priority, 0,
                Math.max(0.5F, Math.min(2F, rate)));
    }

    private synchronized void load() {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        pool = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attributes).build();
        pool.setOnLoadCompleteListener((source, sample, status) -> {
            synchronized (this) {
                // A late callback from a released pool is ignored.
                if (source != pool || status != 0) return;
                for (int i = 0; i < samples.size(); i++) {
                    if (samples.valueAt(i) == sample) loaded.put(samples.keyAt(i), true);
                }
            }
        });
        int[][] groups = {BOOTS, GRASS, CROWD, {R.raw.impact_car, R.raw.impact_post,
            R.raw.impact_facade, R.raw.tide_sweep, R.raw.tide_contact}};
        for (int[] group : groups) {
            for (int resource : group) samples.put(resource, pool.load(context, resource, 1));
        }
    }

    synchronized void pause() {
        if (pool == null || paused) return;
        pool.autoPause();
        paused = true;
    }

    synchronized void release() {
        if (pool == null) return;
        pool.setOnLoadCompleteListener(null);
        pool.release();
        pool = null;
        samples.clear();
        loaded.clear();
        vladStream = 0;
        paused = false;
    }
}
