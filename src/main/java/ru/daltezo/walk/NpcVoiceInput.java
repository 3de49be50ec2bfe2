/*
 * Captures 16 kHz mono microphone audio and turns it into recognized player speech, reporting
 * results on the main thread through the listener. The capture thread reads 40 ms blocks into a
 * bounded queue. The single decoder thread loads the model, splits the audio into phrases with a
 * voice-activity segmenter and decodes them, and stopping the microphone runs on a third thread.
 * Every step checks that its session is still in the volatile current field, so replacing or
 * clearing that field ends the loops and drops any pending posts. Continuous listening reports
 * each phrase as it ends, filtered against the NPC line heard during it. Hold-to-talk streams
 * audio from speech onset and reports once, after Talk is released.
 */
package ru.daltezo.walk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.Vad;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Owns one microphone lifecycle and the speech model used to decode it.
 *
 * Listening and hold-to-talk acquire the microphone only after
 * {@code RECORD_AUDIO} has been granted. Each listening generation is a
 * {@link Session}; callbacks from a replaced or cancelled session are dropped.
 * Holding Talk reports its result only after release. When a continuous
 * listening session loses its audio device, one retry starts a new session
 * after a short fixed delay.
 */
final class NpcVoiceInput implements AutoCloseable {
    interface Listener {
        void onStatus(Status status);
        void onSpeechStarted();

        void onPhrase(String phrase);

        default void onTranscript(String recognized, String phrase) {
        }

        void onSpeechEnded();
    }

    enum Status {
        IDLE,
        LOADING,
        LISTENING,
        PROCESSING,
        PERMISSION_REQUIRED,
        UNAVAILABLE
    }

    private static final int SAMPLE_RATE = 16_000;
    private static final int BLOCKS_PER_SECOND = 25;
    /**
     * 16000 / 25 = 640 samples, so each block holds 40 ms of audio.
     */
    private static final int BLOCK_SAMPLES = SAMPLE_RATE / BLOCKS_PER_SECOND;
    private static final long DEVICE_RETRY_DELAY_MS = 400L;
    /** Upper bound of blocks waiting for the decoder. */
    private static final int MAX_QUEUED_BLOCKS = 600;
    /** Audio kept from before VAD onset so the first sound is not clipped. */
    private static final int SPEECH_PREROLL_BLOCKS = 13;
    private static final int MAX_PHRASE_CHARS = 160;
    /** Single worker for model loading and decoding. */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(
            work -> new Thread(work, "NPC voice recognition"));
    /**
     * Runs readMicrophone, which blocks in AudioRecord.read, so slow decoding never stalls the
     * reads.
     */
    private final ExecutorService capture = Executors.newSingleThreadExecutor(
            work -> new Thread(work, "NPC microphone reader"));
    /**
     * Stopping runs here so the main thread never waits on the Session monitor that the capture
     * and decoder threads hold while releasing.
     */
    private final ExecutorService stopAudio = Executors.newSingleThreadExecutor(
            work -> new Thread(work, "NPC voice stop"));
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private Listener listener;
    private RussianSpeech preparedModel;
    /**
     * Written by setNpcPlayback and read on the capture thread for every block, hence volatile.
     */
    private volatile String npcPlayback = "";
    /**
     * True from a start request until setListening(false) or a completed hold; while set, further
     * starts are ignored.
     */
    private boolean requested;
    private boolean closed;
    private boolean deviceRetryUsed;
    private Status status = Status.IDLE;
    /**
     * Null when nothing is listening; the worker threads read it to learn whether their session is
     * still live.
     */
    private volatile Session current;
    /**
     * Orders the microphone start against finishing and cancellation, so a session cannot be
     * marked started after it was released or cancelled.
     */
    private final Object microphoneStartGate = new Object();

    NpcVoiceInput(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** Records the NPC line currently playing, tagged onto captured blocks. */
    void setNpcPlayback(String line) {
        npcPlayback = line == null ? "" : line;
    }

    void setListening(boolean listening) {
        if (listening) {
            startListening(false);
            return;
        }
        // Stopping when nothing was requested does nothing, so repeated calls do not emit IDLE
        // again.
        if (closed || !requested) return;
        requested = false;
        cancelSession();
        setStatus(Status.IDLE);
    }

    /** Begins recording before any transcript exists. */
    boolean startHold() {
        // False means a request is already active, so this call has no hold for finishHold to end.
        if (closed || requested) return false;
        startListening(true);
        return true;
    }

    void finishHold() {
        Session session = current;
        // Only the live hold session is finished, and only once.
        if (session == null || !session.holdToTalk || session.finishing) return;
        boolean microphoneStarted;
        // Paired with startMicrophone: either the microphone started before finishing was set, or
        // startMicrophone sees finishing and refuses to start.
        synchronized (microphoneStartGate) {
            session.finishing = true;
            microphoneStarted = session.started;
        }
        // With no started microphone there is no audio to decode, so the hold is cancelled and the
        // status becomes IDLE.
        if (!microphoneStarted) {
            setListening(false);
            return;
        }
        // Stopping the microphone ends the reader loop, which sets captureFinished; decode then
        // drains the queue and reports through completeHold.
        stopAudio.execute(session::stopMicrophone);
        setStatus(Status.PROCESSING);
    }

    private void startListening(boolean holdToTalk) {
        if (closed || requested) return;
        requested = true;
        // requested stays true under PERMISSION_REQUIRED, so later starts are ignored until
        // setListening(false) clears it.
        if (!hasPermission()) {
            setStatus(Status.PERMISSION_REQUIRED);
            return;
        }
        // Each user start allows one fresh device-loss retry.
        deviceRetryUsed = false;
        startSession(holdToTalk);
    }

    private void startSession(boolean holdToTalk) {
        Session session = new Session(holdToTalk);
        current = session;
        // recognize runs on the decoder thread; the LOADING status is set right away on the
        // calling thread.
        decoder.execute(() -> recognize(session));
        setStatus(Status.LOADING);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        listener = null;
        // Cancelling first stops the loops, and the posts removed next cannot reach the listener
        // that was just cleared.
        cancelSession();
        main.removeCallbacksAndMessages(null);
        // Closing the model is queued behind any pending recognition task on the same thread, and
        // shutdown still lets it run.
        decoder.execute(() -> {
            if (preparedModel != null) preparedModel.close();
        });
        decoder.shutdown();
        // shutdownNow interrupts a reader that is blocked waiting.
        capture.shutdownNow();
        stopAudio.shutdown();
    }

    private void cancelSession() {
        Session previous;
        synchronized (microphoneStartGate) {
            previous = current;
            current = null;
        }
        if (previous == null) return;
        // Also removes a pending device retry, which is posted with the session as its token.
        main.removeCallbacksAndMessages(previous);
        stopAudio.execute(previous::stopMicrophone);
    }

    private void onAudioDeviceLost(Session session) {
        main.post(() -> {
            // The check runs on the main thread, so a session cancelled in the meantime is
            // ignored.
            if (current != session) return;
            if (!hasPermission()) {
                setStatus(Status.PERMISSION_REQUIRED);
            } else if (deviceRetryUsed) {
                setStatus(Status.UNAVAILABLE);
            } else {
                deviceRetryUsed = true;
                // The retry keeps the lost session as current until it runs and then starts a
                // continuous session; a second loss after that gives UNAVAILABLE.
                main.postAtTime(() -> {
                    if (current != session) return;
                    if (hasPermission()) startSession(false);
                    else setStatus(Status.PERMISSION_REQUIRED);
                }, session, SystemClock.uptimeMillis() + DEVICE_RETRY_DELAY_MS);
                setStatus(Status.LOADING);
            }
        });
    }

    private boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void setStatus(Status next) {
        // Repeated statuses are suppressed, so the listener sees only changes.
        if (status == next) return;
        status = next;
        listener.onStatus(next);
    }

    private void postStatus(Session session, Status next) {
        if (current != session) return;
        // Checked again on the main thread because the session may be replaced before the post
        // runs; finishing blocks later statuses so PROCESSING stays after Talk is released.
        main.post(() -> {
            if (current == session && !session.finishing) setStatus(next);
        });
    }

    private void postSpeechStart(Session session) {
        if (current != session) return;
        main.post(() -> {
            if (current == session && hasPermission()) listener.onSpeechStarted();
        });
    }

    /**
     * alreadyProcessing means onSpeechStarted was sent at onset. Otherwise it is sent here before
     * a non-empty phrase, so starts and ends come in pairs. Example: when the phrase is empty and
     * alreadyProcessing is true, only onTranscript (for non-empty text) and onSpeechEnded are
     * sent, closing the earlier start.
     */
    private void postPhrase(Session session, String recognized, String phrase,
            boolean alreadyProcessing) {
        if (current != session) return;
        main.post(() -> {
            if (current != session || !hasPermission()) return;
            if (!phrase.isEmpty()) {
                if (!alreadyProcessing) listener.onSpeechStarted();
                listener.onPhrase(phrase);
            }
            if (!recognized.isEmpty()) listener.onTranscript(recognized, phrase);
            if (alreadyProcessing || !phrase.isEmpty()) listener.onSpeechEnded();
        });
    }

    private void recognize(Session session) {
        if (current != session) return;
        try {
            // Hold-to-talk loads the model only after the microphone has started.
            if (!session.holdToTalk && !prepareModel(session)) return;
            record(session);
        } catch (SecurityException exception) {
            recognitionFailed(session, Status.PERMISSION_REQUIRED);
        } catch (IOException | RuntimeException | LinkageError recognitionFailed) {
            recognitionFailed(session, hasPermission()
                    ? Status.UNAVAILABLE : Status.PERMISSION_REQUIRED);
        }
    }

    private boolean prepareModel(Session session) throws IOException {
        if (current != session) return false;
        // The model is built once on the decoder thread and reused; the result checks current
        // again because loading can take long enough for the session to be replaced.
        if (preparedModel == null) preparedModel = new RussianSpeech(context.getAssets());
        return current == session;
    }

    private void recognitionFailed(Session session, Status failure) {
        // Hold failures end through completeHold so that requested is cleared and the failure
        // becomes the final status.
        if (session.holdToTalk) completeHold(session, "", "", failure);
        else postStatus(session, failure);
    }

    /** Text leaves the voice system only after the player has released Talk. */
    private void completeHold(Session session, String recognized, String phrase, Status next) {
        main.post(() -> {
            if (current != session) return;
            // Clearing current and requested lets a new hold or listening request start.
            current = null;
            requested = false;
            if (hasPermission()) {
                if (!phrase.isEmpty()) listener.onPhrase(phrase);
                if (!recognized.isEmpty()) listener.onTranscript(recognized, phrase);
            }
            setStatus(next);
        });
    }

    private void record(Session session) throws IOException {
        if (current != session || session.finishing) return;
        // Turned into PERMISSION_REQUIRED by recognize.
        if (!hasPermission()) throw new SecurityException();
        int minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("Unsupported microphone format");
        boolean systemEcho = AcousticEchoCanceler.isAvailable();
        // With a system echo canceler, VOICE_COMMUNICATION is used and the canceler is attached to
        // it.
        int source = systemEcho ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        AudioRecord microphone = new AudioRecord(source, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, BLOCK_SAMPLES * Short.BYTES * 4));
        ArrayBlockingQueue<AudioBlock> captured = new ArrayBlockingQueue<>(MAX_QUEUED_BLOCKS);
        AcousticEchoCanceler echoCanceler = null;
        NoiseSuppressor noiseSuppressor = null;
        boolean readerStarted = false;
        try {
            if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("Microphone did not initialize");
            }
            if (systemEcho) echoCanceler = attachEchoControl(microphone.getAudioSessionId());
            if (session.holdToTalk) {
                // Noise suppression is used only while holding Talk.
                noiseSuppressor = attachNoiseControl(microphone.getAudioSessionId());
            }
            // False when the session was cancelled or finished first; finally then releases the
            // unstarted microphone.
            if (!session.startMicrophone(microphone)) return;
            capture.execute(() -> readMicrophone(session, microphone, captured));
            readerStarted = true;
            postStatus(session, Status.LISTENING);
            // For hold-to-talk the model loads only now, and audio read in the meantime waits in
            // the queue.
            if (prepareModel(session)) decode(session, captured);
        } catch (InterruptedException cancelled) {
            Thread.currentThread().interrupt();
        } finally {
            if (noiseSuppressor != null) noiseSuppressor.release();
            if (echoCanceler != null) echoCanceler.release();
            // Once the reader has started, its own finally releases the microphone, so here it is
            // only stopped.
            if (readerStarted) session.stopMicrophone();
            else session.releaseMicrophone(microphone);
            // A block may survive cancellation, but its contents must not.
            for (AudioBlock block : captured) {
                if (block.samples != null) Arrays.fill(block.samples, (short) 0);
            }
        }
    }

    private void decode(Session session, ArrayBlockingQueue<AudioBlock> captured)
            throws IOException, InterruptedException {
        Vad segmenter = preparedModel.newSegmenter();
        OnlineStream stream = null;
        ArrayDeque<float[]> preroll = new ArrayDeque<>(SPEECH_PREROLL_BLOCKS);
        try {
            // streaming marks that the current segment was already fed live; watchedPlaybackHeard
            // keeps the NPC line heard before the player spoke.
            boolean streaming = false;
            String watchedPlaybackHeard = "";
            boolean playerSpeaking = false;
            if (session.holdToTalk) stream = preparedModel.start();
            while (current == session) {
                // Capture counts as ended only after the reader has finished and every queued
                // block has been consumed.
                boolean captureEnded = session.captureFinished && captured.isEmpty();
                if (captureEnded) {
                    // Talk may be released mid-speech: a zero frame plus flush
                    // closes the open segment before the held result is reported.
                    if (stream == null || !session.finishing) return;
                    segmenter.acceptWaveform(new float[BLOCK_SAMPLES]);
                    segmenter.flush();
                }
                if (!captureEnded) {
                    // The 250 ms wait bounds how long the loop takes to notice cancellation.
                    AudioBlock block = captured.poll(250, TimeUnit.MILLISECONDS);
                    if (current != session) return;
                    if (block == null) continue;
                    // In hold-to-talk a dead device falls through to the IOException below and
                    // ends the hold with a failure status.
                    if (block.count == AudioRecord.ERROR_DEAD_OBJECT && session.holdToTalk == false) {
                        onAudioDeviceLost(session);
                        return;
                    }
                    if (block.count < 0) throw new IOException("Microphone read failed: " + block.count);
                    // The NPC line is recorded only before the player speaks, so playback that
                    // starts mid-phrase does not replace it.
                    if (!block.heardDuring.isEmpty() && !playerSpeaking) {
                        watchedPlaybackHeard = block.heardDuring;
                    }
                    float[] samples = new float[block.count];
                    for (int index = 0; index < block.count; index++) {
                        // Scales signed 16-bit values to [-1, 1): 16384 becomes 0.5.
                        samples[index] = block.samples[index] / 32768f;
                    }
                    Arrays.fill(block.samples, (short) 0);
                    segmenter.acceptWaveform(samples);
                    if (stream != null) {
                        // Feed the stream only after speech onset, plus the preroll.
                        if (segmenter.isSpeechDetected()) {
                            while (!preroll.isEmpty()) {
                                preparedModel.accept(stream, preroll.removeFirst());
                            }
                            preparedModel.accept(stream, samples);
                            streaming = true;
                        } else {
                            // Keeps only the last 13 quiet blocks; once full, the oldest is
                            // dropped.
                            if (preroll.size() == SPEECH_PREROLL_BLOCKS) preroll.removeFirst();
                            preroll.addLast(samples);
                        }
                    } else if (!playerSpeaking && watchedPlaybackHeard.isEmpty()
                            && segmenter.isSpeechDetected()) {
                        // Report speech onset before the phrase is decoded.
                        playerSpeaking = true;
                        postSpeechStart(session);
                    }
                }
                while (!segmenter.empty() && current == session) {
                    if (stream != null) {
                        // A segment that was not streamed live, such as one closed only by the
                        // release flush, is fed whole.
                        if (!streaming) {
                            preparedModel.accept(stream, segmenter.front().getSamples());
                        }
                        playerSpeaking = true;
                        streaming = false;
                        segmenter.pop();
                        continue;
                    }
                    float[] phrase = segmenter.front().getSamples();
                    segmenter.pop();
                    String recognized = limitPhrase(preparedModel.transcribe(phrase));
                    // The NPC line heard during the phrase goes to NpcVoiceEcho.playerWords along
                    // with the text.
                    String visible = NpcVoiceEcho.playerWords(recognized, watchedPlaybackHeard);
                    postPhrase(session, recognized, visible, playerSpeaking);
                    // Reset so the next phrase starts with no onset and no NPC line.
                    playerSpeaking = false;
                    watchedPlaybackHeard = "";
                }
                if (captureEnded) {
                    // The stream is finished only when a segment was completed; otherwise the hold
                    // reports empty text.
                    String recognized = playerSpeaking ? limitPhrase(preparedModel.finish(stream)) : "";
                    completeHold(session, recognized,
                            NpcVoiceEcho.playerWords(recognized, watchedPlaybackHeard), Status.IDLE);
                    return;
                }
            }
        } finally {
            if (stream != null) stream.release();
            segmenter.release();
        }
    }

    private void readMicrophone(Session session, AudioRecord microphone,
            ArrayBlockingQueue<AudioBlock> captured) {
        try {
            int quietIdleBlocks = 0;
            while (current == session && !session.finishing) {
                // A new array per block, because queued blocks keep their array.
                short[] samples = new short[BLOCK_SAMPLES];
                int count = microphone.read(samples, 0, samples.length,
                        AudioRecord.READ_BLOCKING);
                // A read that returns after cancellation or release is discarded.
                if (current != session || session.finishing) return;
                if (count < 0) {
                    reportReadFailure(captured, count);
                    return;
                }
                if (count == 0) {
                    // A zero-length read sleeps 10 ms instead of spinning.
                    SystemClock.sleep(10);
                    continue;
                }
                // The quiet counter is capped at 50, so one loud block resets it quickly.
                quietIdleBlocks = quiet(samples, count) ? Math.min(50, quietIdleBlocks + 1) : 0;
                // After a second of quiet input, further quiet blocks are dropped
                // while a second of audio is already queued.
                if (quietIdleBlocks > BLOCKS_PER_SECOND
                        && captured.size() >= BLOCKS_PER_SECOND) continue;
                if (!captured.offer(new AudioBlock(samples, count, npcPlayback))) {
                    Arrays.fill(samples, (short) 0);
                }
            }
        } catch (RuntimeException readFailed) {
            // Failures after cancellation or release are not reported.
            if (current == session && !session.finishing) {
                reportReadFailure(captured, AudioRecord.ERROR_INVALID_OPERATION);
            }
        } finally {
            session.releaseMicrophone(microphone);
            // Set only after release, so decode sees capture end once the microphone is freed.
            session.captureFinished = true;
        }
    }

    /** Queues a failure marker, dropping the oldest block if the queue is full. */
    private static void reportReadFailure(ArrayBlockingQueue<AudioBlock> captured, int result) {
        // Null samples with a negative count; decode raises an IOException unless it is a dead
        // device in continuous mode.
        AudioBlock failure = new AudioBlock(null, result, "");
        if (captured.offer(failure)) return;
        AudioBlock dropped = captured.poll();
        if (dropped != null && dropped.samples != null) Arrays.fill(dropped.samples, (short) 0);
        captured.offer(failure);
    }

    private static boolean quiet(short[] samples, int count) {
        for (int index = 0; index < count; index++) {
            // 32 of 32767 is about 0.1% of full scale.
            if (Math.abs(samples[index]) > 32) return false;
        }
        return true;
    }

    private static AcousticEchoCanceler attachEchoControl(int sessionId) {
        AcousticEchoCanceler canceler = null;
        try {
            // Any failure yields null, and recording goes on without the effect.
            canceler = AcousticEchoCanceler.create(sessionId);
            if (canceler != null) canceler.setEnabled(true);
            return canceler;
        } catch (RuntimeException controlUnavailable) {
            if (canceler != null) canceler.release();
            return null;
        }
    }

    private static NoiseSuppressor attachNoiseControl(int sessionId) {
        if (!NoiseSuppressor.isAvailable()) return null;
        NoiseSuppressor suppressor = null;
        try {
            suppressor = NoiseSuppressor.create(sessionId);
            if (suppressor != null) suppressor.setEnabled(true);
            return suppressor;
        } catch (RuntimeException controlUnavailable) {
            if (suppressor != null) suppressor.release();
            return null;
        }
    }

    /** One listening generation and the microphone it owns. */
    private final class Session {
        final boolean holdToTalk;
        private AudioRecord microphone;
        /**
         * Written only under microphoneStartGate.
         */
        boolean started;
        volatile boolean finishing;
        volatile boolean captureFinished;

        Session(boolean holdToTalk) {
            this.holdToTalk = holdToTalk;
        }

        /**
         * Synchronized on the session so stop and release cannot interleave with the start; the
         * result checks current again after starting.
         */
        synchronized boolean startMicrophone(AudioRecord input) throws IOException {
            if (current != this) return false;
            if (!hasPermission()) throw new SecurityException();
            synchronized (microphoneStartGate) {
                if (current != this || finishing) return false;
                microphone = input;
                input.startRecording();
                if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("Microphone did not start");
                }
                started = true;
            }
            return current == this;
        }

        /**
         * Only stops; the AudioRecord stays assigned until releaseMicrophone.
         */
        synchronized void stopMicrophone() {
            if (microphone == null) return;
            try {
                if (microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    microphone.stop();
                }
            } catch (IllegalStateException ignored) {
                // Stop failures are ignored.
            }
        }

        /**
         * Called once, by whichever thread owns the microphone at the end.
         */
        synchronized void releaseMicrophone(AudioRecord input) {
            stopMicrophone();
            microphone = null;
            input.release();
        }
    }

    private static final class AudioBlock {
        final short[] samples;
        /**
         * Samples read, or a negative AudioRecord error code when samples is null.
         */
        final int count;
        final String heardDuring;

        AudioBlock(short[] samples, int count, String heardDuring) {
            this.samples = samples;
            this.count = count;
            this.heardDuring = heardDuring;
        }
    }

    /** Caps phrase length without splitting a surrogate pair. */
    private static String limitPhrase(String phrase) {
        if (phrase.length() <= MAX_PHRASE_CHARS) return phrase;
        int end = MAX_PHRASE_CHARS;
        // Example: 170 chars with a high surrogate at index 159 are cut to 159 chars, then
        // trimmed.
        if (Character.isHighSurrogate(phrase.charAt(end - 1))) end--;
        return phrase.substring(0, end).trim();
    }
}
