/*
 * Plays a looping motorcycle sound whose left and right volumes and pitch follow each update call.
 * The player is created on the first audible update and paused when both gains are zero. It is
 * freed on error or by release. unavailable blocks new attempts only until the next pause, which
 * clears it, while released ends all playback for good.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

final class MotorcycleAmbience {
    private static final AudioAttributes SOUND = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    private final Context context;
    private MediaPlayer track;
    /**
     * The last volumes applied; -1 forces setVolume on a new player.
     */
    private float leftGain;
    private float rightGain;
    private float playbackPitch = 1.0f;
    private boolean playing;
    /**
     * Cleared once the device rejects a pitch, so no further pitch changes are tried.
     */
    private boolean adjustPitch = true;
    private boolean unavailable;
    private boolean released;

    MotorcycleAmbience(Context context) {
        this.context = context;
    }

    void update(float leftAmount, float rightAmount, float pitch) {
        if (released) {
            return;
        }
        float left = gain(leftAmount);
        float right = gain(rightAmount);
        // Silence pauses the sound and also clears unavailable, so a later audible call tries
        // creating the player again.
        if (left == 0.0f && right == 0.0f) {
            pause();
            return;
        }
        if (unavailable) {
            return;
        }
        try {
            if (track == null) {
                track = MediaPlayer.create(context, R.raw.motorcycle_ambience, SOUND,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
                if (track == null) {
                    unavailable = true;
                    return;
                }
                track.setLooping(true);
                // Errors from a player that was already replaced are ignored; returning true marks
                // the error as handled, so no completion callback follows.
                track.setOnErrorListener((failedTrack, what, extra) -> {
                    if (track == failedTrack) {
                        unavailable = true;
                        releaseTrack();
                    }
                    return true;
                });
                leftGain = -1.0f;
                rightGain = -1.0f;
                playbackPitch = 1.0f;
            }
            if (left != leftGain || right != rightGain) {
                track.setVolume(left, right);
                leftGain = left;
                rightGain = right;
            }
            if (!playing) {
                track.start();
                playing = true;
            }
            // Changes below 0.045 are skipped; for example a pitch going from 1.0 to 1.03 is
            // ignored, but 1.05 is applied.
            if (adjustPitch && Math.abs(pitch - playbackPitch) >= 0.045f) {
                try {
                    track.setPlaybackParams(
                            track.getPlaybackParams().setPitch(pitch));
                    playbackPitch = pitch;
                } catch (IllegalArgumentException ignored) {
                    adjustPitch = false;
                }
            }
        } catch (RuntimeException exception) {
            Log.w("PearlWalk", "Cannot play motorcycle ambience", exception);
            unavailable = true;
            releaseTrack();
        }
    }

    void pause() {
        unavailable = false;
        if (!playing) {
            return;
        }
        try {
            track.pause();
            playing = false;
        } catch (IllegalStateException stale) {
            releaseTrack();
        }
    }

    void release() {
        // The flag is set first so that every later update returns at once.
        released = true;
        releaseTrack();
    }

    private void releaseTrack() {
        MediaPlayer value = track;
        // Clearing the field first makes the error listener's identity check fail for this player.
        track = null;
        playing = false;
        if (value != null) {
            value.release();
        }
    }

    /**
     * Clamps the amount to [0, 1]: 1.7 gives 1.0, while -0.2 and NaN give 0.
     */
    private static float gain(float amount) {
        return amount > 0.0f ? Math.min(1.0f, amount) : 0.0f;
    }
}
