/*
 * Plays one sound track per live cutscene from the app assets and keeps the two clocks together.
 * For cutscenes that follow audio, each update copies the player position into the cutscene.
 * Otherwise the player is seeked whenever it drifts more than 350 ms from the cutscene.
 * Preparation and seeks finish asynchronously in listeners that call play or startPrepared, and
 * update retries a start the cutscene was not yet ready for. A load or playback failure lets the
 * cutscene go on without sound.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

final class BirthdayStageAudio {
    private final Context context;
    private LiveCutscene cutscene;
    private MediaPlayer track;
    private boolean prepared;
    private boolean playing;
    private boolean seeking;
    private long nextSync;

    BirthdayStageAudio(Context context) { this.context = context; }

    void update(LiveCutscene live) {
        if (live == null || live.finishedForSave()) {
            stop();
            return;
        }
        // A new cutscene opens its track only when it follows the audio or its position is already
        // past zero.
        if (cutscene != live) {
            if (live.followsAudio() || live.position() > 0) open(live);
        } else if (prepared && !playing && !seeking) {
            startPrepared(live);
        } else if (playing && !seeking && live.followsAudio()) {
            live.setAudioPosition(track.getCurrentPosition());
        } else if (playing && !seeking
                && SystemClock.uptimeMillis() >= nextSync) {
            scheduleSync();
            // Checked at most every 900 ms; the cap keeps a cutscene that outruns the audio from
            // seeking past the track's end.
            int target = Math.min(live.position(), track.getDuration());
            if (Math.abs(target - track.getCurrentPosition()) > 350) {
                seek(target);
            }
        }
    }

    private void open(LiveCutscene live) {
        stop();
        cutscene = live;
        try (AssetFileDescriptor asset = context.getAssets().openFd(
                "story-audio/" + live.shot.id + ".m4a")) {
            track = new MediaPlayer();
            track.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            track.setDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength());
            track.setOnPreparedListener(player -> {
                // Callbacks from a released or replaced player are ignored, since releaseTrack
                // clears track before releasing it.
                if (track != player) return;
                prepared = true;
                startPrepared(live);
            });
            track.setOnSeekCompleteListener(player -> {
                if (track != player) return;
                seeking = false;
                // Only the seek made at start-up begins playback; drift-correction seeks run while
                // the track is already playing.
                if (!playing) play();
            });
            track.setOnCompletionListener(player -> {
                if (track != player) return;
                if (live.followsAudio()) {
                    // Moves the cutscene to its end in milliseconds, so a 12.5 s shot gives 12500.
                    // cutscene is kept, so update neither reopens nor restarts the track.
                    live.setAudioPosition(Math.round(live.shot.duration * 1000f));
                }
                releaseTrack();
            });
            track.setOnErrorListener((player, what, details) -> {
                if (track == player) {
                    live.continueWithoutAudio();
                    releaseTrack();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            track.prepareAsync();
        } catch (IOException | RuntimeException unavailable) {
            Log.w("PearlWalk", "Cannot play sound for " + live.shot.id, unavailable);
            live.continueWithoutAudio();
            releaseTrack();
        }
    }

    private void startPrepared(LiveCutscene live) {
        if (!live.readyToStartAudio()) return;
        int target = Math.min(live.position(), track.getDuration());
        // Targets of 80 ms or less play from the current spot; later ones seek first and play when
        // the seek completes.
        if (target > 80) seek(target);
        else play();
    }

    private void play() {
        // The cutscene may have finished while the player was preparing or seeking.
        if (cutscene.finishedForSave()) {
            releaseTrack();
            return;
        }
        track.start();
        playing = true;
        scheduleSync();
    }

    private void seek(int milliseconds) {
        seeking = true;
        track.seekTo(milliseconds);
    }

    private void scheduleSync() {
        nextSync = SystemClock.uptimeMillis() + 900L;
    }

    void stop() {
        releaseTrack();
        cutscene = null;
    }

    private void releaseTrack() {
        MediaPlayer player = track;
        track = null;
        seeking = false;
        playing = false;
        prepared = false;
        if (player != null) player.release();
    }
}
