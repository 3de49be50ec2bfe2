/*
 * Drives a looping fight track from repeated update calls. Entering the hall prepares a
 * MediaPlayer asynchronously. Combat start plays it, either at once if it is prepared or later
 * from the prepared listener. Combat end fades the volume over FADE_MILLIS across later update
 * calls and then releases the player. Leaving the hall releases it at once. releaseTrack is the
 * single place that clears the playing, ready and fade state.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/** Looping hallway fight theme that fades out when the fight ends. */
final class HallMusic {
    private static final String ASSET = "story-audio/grisha_hall_fight.ogg";
    private final Context context;
    private MediaPlayer track;
    private boolean inHall;
    private boolean fighting;
    private boolean playing;
    private boolean ready;
    private long fadeStart = -1;
    private static final long FADE_MILLIS = 500;
    private static final float VOLUME = 0.70f;

    HallMusic(Context context) {
        this.context = context;
    }

    /**
     * Meant to be called every frame, because the fade only advances when update runs.
     */
    void update(boolean inGrisha, boolean combat) {
        if (!inGrisha) {
            if (inHall) stop();
            return;
        }
        // Transitions are detected by comparing the new flags with the values stored by the
        // previous call.
        boolean entered = !inHall;
        boolean starting = combat && !fighting;
        boolean stopping = !combat && fighting;
        inHall = true;
        fighting = combat;
        // The track is prepared on entry even outside combat, and again when combat restarts after
        // a fade has released the track.
        if (entered || (starting && track == null)) prepare();
        if (starting && ready) play();
        // If combat ends before playback began, the track is released without a fade.
        if (stopping && !playing) releaseTrack();
        // fade repeats on each call until it releases the track, which sets playing to false and
        // ends the fading.
        if (!combat && playing) fade();
    }

    private void prepare() {
        try (AssetFileDescriptor asset = context.getAssets().openFd(ASSET)) {
            track = new MediaPlayer();
            track.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            track.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // Callbacks from a player that has since been released and replaced are ignored by the
            // p != track check.
            track.setOnPreparedListener(p -> {
                if (p != track) return;
                ready = true;
                if (fighting) play();
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            track.setOnErrorListener((p, what, extra) -> {
                if (p == track) releaseTrack();
                return true;
            });
            track.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("PearlWalk", "Cannot prepare hallway fight music", e);
            releaseTrack();
        }
    }

    private void play() {
        // Clearing fadeStart cancels a fade in progress, so combat resuming mid-fade returns to
        // full volume without restarting the track.
        fadeStart = -1;
        try {
            track.setVolume(VOLUME, VOLUME);
            if (!playing) {
                track.setLooping(true);
                track.start();
                playing = true;
            }
        } catch (RuntimeException e) {
            Log.w("PearlWalk", "Cannot start hallway fight music", e);
            releaseTrack();
        }
    }

    private void fade() {
        long now = SystemClock.uptimeMillis();
        if (fadeStart < 0) fadeStart = now;
        // progress runs from 1 to 0 over 500 ms and gain is 0.70 × progress²; at 250 ms the gain
        // is 0.175.
        float progress = 1f - (float) (now - fadeStart) / FADE_MILLIS;
        if (progress <= 0f) {
            track.setVolume(0f, 0f);
            releaseTrack();
            return;
        }
        float gain = VOLUME * progress * progress;
        track.setVolume(gain, gain);
    }

    void stop() {
        inHall = false;
        fighting = false;
        releaseTrack();
    }

    private void releaseTrack() {
        // track is nulled before release so that listener checks against track fail for this
        // player from now on.
        MediaPlayer released = track;
        track = null;
        playing = false;
        ready = false;
        fadeStart = -1;
        if (released != null) released.release();
    }
}
