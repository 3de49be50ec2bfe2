/*
 * Speaks a line of NPC dialogue through a fallback chain: a neural model run on a background
 * thread, then the platform TextToSpeech engine with an offline Russian voice, then a bundled
 * synthesizer, and silence if that also fails. Each play call on an open instance stops the
 * previous line and makes a new Line the value of `current`. Every asynchronous result checks that
 * its line is still current before acting, so superseded work is dropped. One shared timeout
 * runnable pushes the line to the next backend when audio does not start, or runs past its budget.
 * Callers poll isSpeaking and playbackProgress for state.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

final class NpcSpokenOutput implements AutoCloseable
{
    private static final long START_TIMEOUT_MS = 3_000L;
    private static final AudioAttributes SPEECH = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    /**
     * Per-voice rate multipliers indexed by Line.voiceIndex. Its length sets the number of voice
     * slots, so PITCH must have at least as many entries.
     */
    private static final float[] RATE = { .97f, .96f, 1f, 1.02f, .99f, .94f, 1.04f, .98f, .95f, 1.1f, 1.03f, .9f,
            .98f };
    private static final float[] PITCH = { 1.03f, .96f, 1f, .98f, 1.05f, .92f, 1.02f, 1.01f, .97f, 1.04f, .99f,
            .91f, 1.03f };
    /**
     * Strips a leading speaker label: up to 40 characters followed by a spaced middle dot, or one
     * of a few fixed names followed by a colon. For example, "Guard  ·  Halt!" becomes "Halt!".
     */
    private static final Pattern SPEAKER_PREFIX = Pattern.compile(
            "^(?:[^·\\r\\n]{1,40}  ·  |(?:Денис(?: Максимыч)?|Игрок)\\s*:\\s*)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Splits on runs of non-letters, so a name such as "voice_female_2" yields the whole words
     * "voice" and "female".
     */
    private static final Pattern NAME_WORDS = Pattern.compile("[^\\p{L}]+");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService synthesis = Executors.newSingleThreadExecutor(task -> new Thread(task, "npc-voice"));
    private final NpcNeuralVoice neuralVoice;
    /**
     * A single instance, so each removeCallbacks(timeout) cancels whichever deadline is pending,
     * whichever stage posted it.
     */
    private final Runnable timeout = this::tryNextBackend;

    private TextToSpeech engine;
    private MediaPlayer clip;
    private List<Voice> masculineVoices;
    private List<Voice> feminineVoices;
    private EngineState engineState = EngineState.NEW;
    /**
     * Volatile because synthesis-thread tasks read it to skip lines that were replaced while they
     * were queued.
     */
    private volatile Line current;
    /**
     * Gives each line a distinct utterance id "npc-N", which is how engine callbacks are matched
     * to the current line.
     */
    private long nextLine;
    private boolean closed;

    NpcSpokenOutput(Context context)
    {
        this.context = context.getApplicationContext();
        neuralVoice = new NpcNeuralVoice(this.context.getAssets());
    }

    void play(String text, int voiceIndex, NpcAgent.Mood mood)
    {
        if (closed)
            return;
        // Stopping comes before the null check, so play(null, …) still silences the previous line.
        stop();
        if (text == null)
            return;
        // Trimmed before and after stripping the label. If nothing is left, nothing is played and
        // `current` stays null.
        String speech = SPEAKER_PREFIX.matcher(text.trim()).replaceFirst("").trim();
        if (speech.isEmpty())
            return;
        Line line = new Line(speech, ++nextLine, voiceIndex, mood);
        current = line;
        playNeural(line);
    }

    private void playNeural(Line line)
    {
        // The backend is set before the deadline is armed, so a timeout sends the line to the
        // system engine.
        line.backend = Backend.NEURAL;
        // If the model does not deliver audio in time, the timeout moves the line to the system
        // engine.
        startupDeadline();
        synthesis.execute(() ->
        {
            // Skips the model when the line was replaced before this task reached the front of the
            // queue.
            if (current != line)
                return;
            // The rate combines voice and mood. For example, voice 11 (.9) when scared (1.13)
            // gives about 1.017.
            byte[] audio = neuralVoice.synthesize(line.text, line.feminine(), RATE[line.voiceIndex] * line.moodRate(),
                    line.modelPitchShift(), line.modelPitchRange());
            main.post(() ->
            {
                // The backend check discards late model audio after the timeout has already moved
                // the line to the system engine.
                if (current != line || line.backend != Backend.NEURAL)
                    return;
                if (audio == null)
                    synthesize(line);
                else
                    playGenerated(line, audio);
            });
        });
    }

    boolean isSpeaking()
    {
        return current != null;
    }

    boolean playbackStarted()
    {
        return current != null && current.startedAt >= 0L;
    }

    /**
     * Returns -1 before playback starts. Otherwise it returns a fraction that never decreases and
     * is capped at .98, read fresh at most once every 38 ms. Sources are tried in order: the clip
     * position, then the engine's spoken character offset, then an estimate from elapsed time.
     */
    float playbackProgress()
    {
        Line line = current;
        if (line == null || line.startedAt < 0L)
            return -1f;
        long now = SystemClock.uptimeMillis();
        if (now - line.lastPositionRead < 38L)
            return line.progress;
        line.lastPositionRead = now;
        float raw;
        if (clip != null)
        {
            try
            {
                raw = clip.getCurrentPosition() / (float) Math.max(1, clip.getDuration());
            }
            catch (IllegalStateException error)
            {
                return line.progress;
            }
        }
        else if (line.spokenOffset > 0)
        {
            raw = line.spokenOffset / (float) line.text.length();
        }
        else
        {
            // At about 78 ms per character with a 420 ms floor, a calm 10-character line is
            // estimated at 780 ms. When scared, dividing by 1.13 shortens it to about 690 ms.
            float estimatedMilliseconds = Math.max(420f, line.text.length() * 78f) / line.moodRate();
            raw = (now - line.startedAt) / estimatedMilliseconds;
        }
        // The cap keeps progress below 1, and max keeps it from going backwards when sources
        // change or jitter.
        line.progress = Math.max(line.progress, Math.min(.98f, raw));
        return line.progress;
    }

    void stop()
    {
        // Read before clearLine nulls `current`. The engine is stopped only when it was speaking
        // this line, so neural or bundled playback leaves it alone.
        boolean engineWasSpeaking = current != null && current.synthesizing;
        clearLine();
        if (engineWasSpeaking)
            stopEngineUtterance();
    }

    private void stopEngineUtterance()
    {
        if (engine != null)
        {
            try
            {
                engine.stop();
            }
            catch (RuntimeException error)
            {
                // An engine that throws on stop is treated as unusable, so later lines skip
                // straight to the bundled voice.
                engineState = EngineState.UNAVAILABLE;
                shutdownEngine();
            }
        }
    }

    @Override
    public void close()
    {
        // Repeated calls do nothing.
        if (closed)
            return;
        closed = true;
        stop();
        // Queued on the synthesis thread so the model is closed after any synthesis already
        // running there. shutdown then lets queued tasks finish.
        synthesis.execute(neuralVoice::close);
        synthesis.shutdown();
        main.removeCallbacksAndMessages(null);
        shutdownEngine();
    }

    private void prepareClip(Line line)
    {
        clip.setOnPreparedListener(player ->
        {
            // Each listener ignores callbacks from a player that has been released or replaced, or
            // from a line that has been superseded.
            if (clip != player || current != line)
                return;
            try
            {
                player.start();
                // Neural audio already carries mood rate and pitch from the model, so mood prosody
                // is applied here only to other clips.
                if (line.backend != Backend.NEURAL && line.mood != NpcAgent.Mood.CALM)
                {
                    try
                    {
                        player.setPlaybackParams(new PlaybackParams()
                                .setSpeed(line.moodRate())
                                .setPitch(line.moodPitch()));
                    }
                    catch (IllegalArgumentException | IllegalStateException unsupported)
                    {
                        // Playback continues without mood prosody if the player rejects it.
                    }
                }
                // Re-arms the deadline with a budget based on the clip duration.
                playbackStarted(line);
            }
            catch (RuntimeException error)
            {
                tryNextBackend();
            }
        });
        clip.setOnCompletionListener(player ->
        {
            if (clip == player && current == line)
                clearLine();
        });
        clip.setOnErrorListener((player, what, extra) ->
        {
            if (clip == player && current == line)
                tryNextBackend();
            // Returning true marks the error as handled, so MediaPlayer does not then call the
            // completion listener.
            return true;
        });
        clip.prepareAsync();
    }

    /**
     * Advances NEURAL to SYSTEM to BUNDLED, then ends the line. It runs on start failures and also
     * when a started line overruns its playback budget.
     */
    private void tryNextBackend()
    {
        Line line = current;
        if (line == null)
            return;
        // Resets progress so playbackProgress reports "not started" until the next backend begins.
        line.startedAt = -1L;
        line.progress = -1f;
        releaseClip();
        if (line.backend == Backend.NEURAL)
            synthesize(line);
        else if (line.backend == Backend.SYSTEM)
            bundled(line);
        else
            clearLine();
    }

    private void releaseClip()
    {
        MediaPlayer old = clip;
        clip = null;
        if (old != null)
            old.release();
    }

    private void synthesize(Line line)
    {
        line.backend = Backend.SYSTEM;
        // The deadline also covers engine initialization, so a slow engine still falls through to
        // the bundled voice.
        startupDeadline();
        // The engine is created lazily, once. Its init result is posted to the main thread.
        if (engineState == EngineState.NEW)
        {
            engineState = EngineState.INITIALIZING;
            try
            {
                engine = new TextToSpeech(context, status -> main.post(() -> onInitialized(status)));
            }
            catch (RuntimeException error)
            {
                engineState = EngineState.UNAVAILABLE;
            }
        }
        // Waits here; onInitialized calls synthesize again for the line if it is still on this
        // backend.
        if (engineState == EngineState.INITIALIZING)
            return;
        // Text longer than the engine accepts goes straight to the bundled voice.
        if (engineState == EngineState.READY && line.text.length() <= TextToSpeech.getMaxSpeechInputLength())
        {
            try
            {
                // Voices are tried in preference order. The first one the engine accepts is used.
                // If speak then fails, the loop breaks instead of trying other voices.
                for (Voice voice : (line.feminine() ? feminineVoices : masculineVoices))
                {
                    if (engine.setVoice(voice) != TextToSpeech.SUCCESS)
                        continue;
                    engine.setSpeechRate(RATE[line.voiceIndex] * line.moodRate());
                    engine.setPitch(PITCH[line.voiceIndex] * line.moodPitch());
                    // Set before speak, so bundled() knows to stop the engine and progress
                    // callbacks match this line.
                    line.synthesizing = true;
                    if (engine.speak(line.text, TextToSpeech.QUEUE_FLUSH, null, line.id)
                            == TextToSpeech.SUCCESS)
                        return;
                    break;
                }
            }
            catch (RuntimeException ignored)
            {
                // Engine errors fall through to the bundled voice.
            }
        }
        bundled(line);
    }

    private void bundled(Line line)
    {
        boolean stopEngine = line.synthesizing;
        line.synthesizing = false;
        line.startedAt = -1L;
        line.progress = -1f;
        line.backend = Backend.BUNDLED;
        if (stopEngine)
            stopEngineUtterance();
        // No deadline runs while the bundled voice synthesizes. playGenerated arms a new one once
        // audio exists.
        main.removeCallbacks(timeout);
        synthesis.execute(() ->
        {
            if (current != line)
                return;
            byte[] audio;
            try
            {
                // LinkageError is caught so that a failure loading the synthesizer's classes ends
                // the line instead of propagating.
                audio = NpcRussianVoice.synthesize(line.text, line.voiceIndex);
            }
            catch (LinkageError | RuntimeException error)
            {
                audio = null;
            }
            byte[] generated = audio;
            main.post(() -> playGenerated(line, generated));
        });
    }

    private void playGenerated(Line line, byte[] audio)
    {
        if (line != current)
            return;
        // Null audio here comes only from the bundled voice, the last backend, so the line simply
        // ends.
        if (audio == null)
        {
            clearLine();
            return;
        }
        try
        {
            // Re-armed to bound player preparation.
            startupDeadline();
            clip = new MediaPlayer();
            clip.setAudioAttributes(SPEECH);
            clip.setDataSource(new MediaDataSource()
            {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size)
                {
                    if (size == 0)
                        return 0;
                    if (position < 0 || position >= audio.length)
                        return -1;
                    // Copies what remains. For example, with 1000 bytes at position 900 and a
                    // request of 4096, 100 bytes are copied. Reads at or past the end return -1.
                    int available = Math.min(size, audio.length - (int) position);
                    System.arraycopy(audio, (int) position, buffer, offset, available);
                    return available;
                }

                @Override
                public long getSize()
                {
                    return audio.length;
                }

                // Nothing to release; the data is an in-memory array.
                @Override
                public void close()
                {
                }
            });
            prepareClip(line);
        }
        catch (RuntimeException error)
        {
            // A player setup failure moves on: neural audio goes to the system engine, and bundled
            // audio ends the line.
            tryNextBackend();
        }
    }

    private void startupDeadline()
    {
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, START_TIMEOUT_MS);
    }

    private void onInitialized(int status)
    {
        // Ignores late results after close or after the engine was already marked unusable.
        if (closed || engineState != EngineState.INITIALIZING)
            return;
        // Starts as unavailable. The engine becomes READY only if a Russian offline voice exists
        // and the progress listener registers.
        engineState = EngineState.UNAVAILABLE;
        if (status == TextToSpeech.SUCCESS)
        {
            try
            {
                Set<Voice> voices = engine.getVoices();
                feminineVoices = voiceOptions(voices, Gender.FEMININE);
                masculineVoices = voiceOptions(voices, Gender.MASCULINE);
                // Both lists hold every usable Russian voice in different orders, so this checks
                // that any such voice exists.
                if (!feminineVoices.isEmpty()
                        && engine.setOnUtteranceProgressListener(progress) == TextToSpeech.SUCCESS)
                {
                    engine.setAudioAttributes(SPEECH);
                    engineState = EngineState.READY;
                }
            }
            catch (RuntimeException ignored)
            {
            }
        }
        if (engineState == EngineState.UNAVAILABLE)
            shutdownEngine();
        // Resumes the waiting line only if it is still on the system backend. Lines that timed out
        // onward are left alone.
        if (current != null && current.backend == Backend.SYSTEM && !current.synthesizing)
            synthesize(current);
    }

    /**
     * Callbacks arrive off the main thread. Each one posts to main and acts only for the current,
     * still-synthesizing line. This is why the onStop caused by bundled() or stop() is ignored:
     * synthesizing was cleared or current was nulled first.
     */
    private final UtteranceProgressListener progress = new UtteranceProgressListener()
    {
        @Override
        public void onStart(String id)
        {
            main.post(() ->
            {
                if (currentSynthesis(id))
                    playbackStarted(current);
            });
        }

        @Override
        public void onRangeStart(String id, int start, int end, int frame)
        {
            main.post(() ->
            {
                if (currentSynthesis(id))
                    current.spokenOffset = start;
            });
        }

        @Override
        public void onDone(String id)
        {
            synthesisEnded(id);
        }

        @Override
        public void onError(String id)
        {
            synthesisFailed(id);
        }

        @Override
        public void onError(String id, int errorCode)
        {
            synthesisFailed(id);
        }

        @Override
        public void onStop(String id, boolean interrupted)
        {
            // An interruption counts as a failure, so the line falls back to the bundled voice.
            synthesisFailed(id);
        }
    };

    private boolean currentSynthesis(String id)
    {
        return current != null && current.synthesizing && current.id.equals(id);
    }

    private void synthesisEnded(String id)
    {
        main.post(() ->
        {
            if (currentSynthesis(id))
                clearLine();
        });
    }

    private void synthesisFailed(String id)
    {
        main.post(() ->
        {
            if (currentSynthesis(id))
                bundled(current);
        });
    }

    private void playbackStarted(Line line)
    {
        main.removeCallbacks(timeout);
        line.startedAt = SystemClock.uptimeMillis();
        line.progress = 0f;
        // Engine speech gets 420 ms per character plus 12 s; a 50-character line gets 33 s. A clip
        // gets its duration plus 4 s. When the budget runs out, the timeout moves to the next
        // backend.
        long budget = clip == null
                ? line.text.length() * 420L + 12_000L
                : clip.getDuration() + 4_000L;
        main.postDelayed(timeout, budget);
    }

    private void clearLine()
    {
        // Nulling `current` turns every pending callback and queued task for the old line into a
        // no-op.
        current = null;
        main.removeCallbacks(timeout);
        releaseClip();
    }

    private void shutdownEngine()
    {
        TextToSpeech old = engine;
        engine = null;
        if (old != null)
        {
            try
            {
                old.shutdown();
            }
            catch (RuntimeException ignored)
            {
            }
        }
    }

    /**
     * Keeps Russian voices (two- or three-letter code) that work offline and are installed.
     * Sorting puts voices labeled with the requested gender first, unlabeled voices next and the
     * other gender last. Ties are broken by higher quality, then lower latency, then name.
     */
    private static List<Voice> voiceOptions(Set<Voice> voices, Gender requestedGender)
    {
        ArrayList<Voice> result = new ArrayList<>();
        if (voices != null)
        {
            for (Voice voice : voices)
            {
                String language = voice.getLocale().getLanguage();
                Set<String> features = voice.getFeatures();
                if (("ru".equals(language) || "rus".equals(language))
                        && !voice.isNetworkConnectionRequired()
                        && (features == null || !features.contains("notInstalled")))
                {
                    result.add(voice);
                }
            }
        }
        Collections.sort(result, (left, right) ->
        {
            int gender = Integer.compare(
                    genderPriority(right, requestedGender),
                    genderPriority(left, requestedGender));
            if (gender != 0)
                return gender;
            int quality = Integer.compare(right.getQuality(), left.getQuality());
            if (quality != 0)
                return quality;
            int latency = Integer.compare(left.getLatency(), right.getLatency());
            return latency != 0 ? latency : left.getName().compareTo(right.getName());
        });
        return result;
    }

    private static int genderPriority(Voice voice, Gender requestedGender)
    {
        // The voice name is checked first, then each feature string until one carries a label.
        Gender label = genderLabel(voice.getName());
        if (label == Gender.UNKNOWN && voice.getFeatures() != null)
        {
            for (String feature : voice.getFeatures())
            {
                label = genderLabel(feature);
                if (label != Gender.UNKNOWN)
                    break;
            }
        }
        // Ranks 2 for a match, 1 for unlabeled and 0 for the opposite label.
        return label == requestedGender ? 2 : label == Gender.UNKNOWN ? 1 : 0;
    }

    private static Gender genderLabel(String value)
    {
        // Whole-word matching stops "female" from being read as "male".
        for (String word : NAME_WORDS.split(value.toLowerCase(Locale.ROOT)))
        {
            switch (word)
            {
                case "female":
                case "woman":
                case "женский":
                    return Gender.FEMININE;
                case "male":
                case "man":
                case "мужской":
                    return Gender.MASCULINE;
            }
        }
        return Gender.UNKNOWN;
    }

    private enum EngineState
    {
        NEW,
        INITIALIZING,
        READY,
        UNAVAILABLE
    }

    private enum Backend
    {
        NEURAL,
        SYSTEM,
        BUNDLED
    }

    private enum Gender
    {
        FEMININE,
        MASCULINE,
        UNKNOWN
    }

    private static final class Line
    {
        final String text;
        final String id;
        final int voiceIndex;
        final NpcAgent.Mood mood;
        boolean synthesizing;
        long startedAt = -1L;
        long lastPositionRead;
        float progress = -1f;
        int spokenOffset;
        Backend backend = Backend.NEURAL;

        Line(String text, long number, int voiceIndex, NpcAgent.Mood mood)
        {
            this.text = text;
            id = "npc-" + number;
            // Wraps any int into the slot range. For example, -1 % 13 is -1, which becomes 12.
            int clampedVoice = voiceIndex % RATE.length;
            this.voiceIndex = clampedVoice < 0 ? clampedVoice + RATE.length : clampedVoice;
            this.mood = mood;
        }

        boolean feminine()
        {
            // Even slots are feminine. With 13 slots, 7 are feminine and 6 are masculine.
            return voiceIndex % 2 == 0;
        }

        float moodRate()
        {
            switch (mood)
            {
                case WARY:
                    return .95f;
                case DEFENSIVE:
                    return .91f;
                case SCARED:
                    return 1.13f;
                default:
                    return 1f;
            }
        }

        float moodPitch()
        {
            switch (mood)
            {
                case WARY:
                    return 1.02f;
                case DEFENSIVE:
                    return .95f;
                case SCARED:
                    return 1.11f;
                default:
                    return 1f;
            }
        }

        float modelPitchShift()
        {
            // Converts the pitch multiplier to a log shift clamped to ±.085. For example, voice 5
            // (.92) when defensive (.95) gives .874, whose log of about -.135 clamps to -.085.
            double logPitch = Math.log(PITCH[voiceIndex] * moodPitch());
            return (float) Math.max(-.085, Math.min(.085, logPitch));
        }

        float modelPitchRange()
        {
            return mood == NpcAgent.Mood.SCARED ? 1.1f : mood == NpcAgent.Mood.DEFENSIVE ? .92f : 1f;
        }
    }
}
