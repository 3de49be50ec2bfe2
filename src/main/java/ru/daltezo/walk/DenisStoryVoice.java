/*
 * Plays one spoken clip at a time, chosen from a window playback, a boat dialogue line or a
 * caption string matched to a raw audio resource. When update gets the same window reference and
 * caption key as before, it only resumes a paused track. Any other change releases the old player
 * and opens a new one. The track, the paused flag and the current window and caption form shared
 * state. The completion and error listeners check that state so callbacks from a replaced player
 * do nothing. Failures go to the window playback through failTrack before the player is released.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Objects;

final class DenisStoryVoice {
    private static final AudioAttributes SPEECH = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private final Context context;
    private MediaPlayer track;
    private String caption;
    private PoliceWindow.Playback windowPlayback;
    private boolean paused;

    DenisStoryVoice(Context context) {
        this.context = context;
    }

    void update(String currentCaption, BoatDialogue.Line boatLine, float boatElapsed,
                PoliceWindow.Playback window) {
        // With a window present the caption is dropped from the key, so caption changes while the
        // window clip plays do not restart it.
        String captionKey = window == null ? currentCaption : null;
        // boatLine and boatElapsed are not compared, so the track is rebuilt only when the window
        // reference or the caption key changes.
        if (windowPlayback == window && Objects.equals(caption, captionKey)) {
            // A finished clip has already been released and track is null, so it is not replayed
            // here.
            if (paused && track != null) start();
            return;
        }
        releaseTrack();
        windowPlayback = window;
        caption = captionKey;
        // Priority is window clip, then boat line, then caption lookup; a result of 0 leaves track
        // null and plays nothing.
        int resource = window != null
                ? R.raw.police_window
                : boatLine == null ? resourceFor(caption) : resourceFor(boatLine);
        if (resource == 0) return;
        try {
            track = MediaPlayer.create(context, resource, SPEECH, 0);
            if (track == null) { failTrack(); return; }
            // Joins a boat line already under way: boatElapsed 1.5 seeks to 1500 ms, while
            // anything up to 0.12 s starts from the beginning.
            if (window == null && boatLine != null && boatElapsed > 0.12f) {
                int seekAt = Math.round(boatElapsed * 1000f);
                // Within 35 ms of the end the clip is skipped, e.g. duration 2000 and seek 1970,
                // and no failure is reported.
                if (seekAt >= track.getDuration() - 35) { releaseTrack(); return; }
                track.seekTo(seekAt);
            }
            track.setOnCompletionListener(finished -> {
                // Ignores completion from a player that update or stop has already replaced.
                if (track != finished) return;
                if (window != null) window.finish();
                releaseTrack();
            });
            track.setOnErrorListener((failed, what, extra) -> {
                if (track == failed) failTrack();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            start();
        } catch (RuntimeException audioUnavailable) {
            Log.w("PearlWalk", "Cannot open a story voice line", audioUnavailable);
            failTrack();
        }
    }

    void pause() {
        if (track == null || paused) return;
        try {
            track.pause();
            paused = true;
        } catch (IllegalStateException ignored) {
            failTrack();
        }
    }

    void stop() {
        // Clearing both keys makes the next update rebuild the track even with the same arguments.
        caption = null;
        windowPlayback = null;
        releaseTrack();
    }

    private void start() {
        try {
            track.start();
            paused = false;
        } catch (IllegalStateException ignored) {
            failTrack();
        }
    }

    private void failTrack() {
        if (windowPlayback != null) windowPlayback.fail();
        releaseTrack();
    }

    private void releaseTrack() {
        // The field is cleared before release so the identity checks in the listeners no longer
        // match the released player.
        MediaPlayer dying = track;
        track = null;
        paused = false;
        if (dying != null) dying.release();
    }

    private static int resourceFor(BoatDialogue.Line line) {
        // Every line other than QUESTION and REPLY falls through to the outro clip.
        return switch (line) {
            case QUESTION -> R.raw.boat_denis_intro;
            case REPLY -> R.raw.boat_passenger_reply;
            default -> R.raw.boat_denis_outro;
        };
    }

    private static int resourceFor(String caption) {
        // Matching is exact string equality; null or any unlisted caption gives 0, so update plays
        // nothing.
        if (caption == null) return 0;
        return switch (caption) {
            case "\u0414\u0435\u043d\u0438\u0441: \u0410\u0440\u0442\u0451\u043c, \u043f\u0440\u043e\u0441\u044b\u043f\u0430\u0439\u0441\u044f!" -> R.raw.denis_clinic_bench;
            case "Медсестра: Чё, прям любые?" -> R.raw.clinic_nurse_price;
            case "Медсестра: Да не, не-не. Вы чё? Нельзя." -> R.raw.clinic_nurse_reply;
            case "Медсестра: Ладно. Я найду вам вариант." -> R.raw.clinic_nurse_agreement;
            case "Мужчина: Блядь, даже самые большие деньги готов отдать." -> R.raw.clinic_man_offer;
            case "Мужчина: Мне нужна роженица на восьмой-девятый месяц. Любые деньги плачу вообще." ->
                    R.raw.clinic_man_request;
            case "Мужчина: Прямо вообще любые деньги заплачу." -> R.raw.clinic_man_confirmation;
            case "\u0414\u0435\u043d\u0438\u0441: \u0412\u0441\u0435 \u0432 \u0441\u0431\u043e\u0440\u0435. \u041f\u043e\u0435\u0445\u0430\u043b\u0438 \u043a\u043e \u043c\u043d\u0435." -> R.raw.denis_grisha_balcony;
            case "\u0414\u0435\u043d\u0438\u0441: \u041f\u043e\u0439\u0434\u0443 \u043f\u043e\u0441\u0442\u0443\u0447\u0443." -> R.raw.denis_grisha_wait;
            case "Слон: Как настроение?" -> R.raw.school_elephant;
            case "\u0414\u0435\u043d\u0438\u0441: \u0412\u044b\u0432\u0435\u0440\u043d\u0443\u043b\u0441\u044f! \u0414\u043e\u0433\u043e\u043d\u044e \u0442\u0435\u0431\u044f \u043d\u0430 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0435." -> R.raw.denis_mark_chase;
            default -> 0;
        };
    }
}
