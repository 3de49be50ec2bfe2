/*
 * Converts text into WAV bytes by running an ONNX speech model that is loaded lazily from the app
 * assets. Each synthesize call first makes sure the text frontend, runtime environment and session
 * exist. The frontend then encodes the text into token and stress ids, and six named tensors are
 * fed to the session. The "audio" output is scaled and faded into 16-bit PCM, which
 * NpcRussianVoice.wave wraps at 24 kHz. Close drops the session and frontend, so a later
 * synthesize call loads them again.
 */
package ru.daltezo.walk;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class NpcNeuralVoice implements AutoCloseable {
    private static final String TAG = "NpcNeuralVoice";
    private static final int SAMPLE_RATE = 24_000;
    private static final int MODEL_BYTES = 21_398_935;
    /**
     * Upper bound of 40 seconds, which is 960,000 samples at 24 kHz.
     */
    private static final int MAX_AUDIO_SAMPLES = SAMPLE_RATE * 40;
    /**
     * Shape of a one-element tensor, used for the speaker id and the three float controls.
     */
    private static final long[] SCALAR = {1L};

    private final AssetManager assets;
    private NpcNeuralText frontend;
    private OrtEnvironment environment;
    private OrtSession session;
    /**
     * This flag is set only when an error occurs while no session exists, and it is never cleared.
     * A single failed load therefore makes every later call on this instance return null
     * immediately.
     */
    private boolean loadFailed;

    NpcNeuralVoice(AssetManager assets) {
        this.assets = assets;
    }

    byte[] synthesize(String text, boolean female, float speed, float pitchShift, float pitchRange) {
        if (loadFailed) return null;
        try {
            load();
            NpcNeuralText.Tokens encoded = frontend.encode(text);
            // Encodings with fewer than three ids return null before any tensor is allocated.
            if (encoded.ids.length < 3) return null;
            long length = encoded.ids.length;
            try (OnnxTensor tokens = OnnxTensor.createTensor(environment, LongBuffer.wrap(encoded.ids), new long[] {1, length});
                 OnnxTensor stress = OnnxTensor.createTensor(environment, LongBuffer.wrap(encoded.stress), new long[] {1, length});
                 OnnxTensor speaker = OnnxTensor.createTensor(environment, LongBuffer.wrap(new long[] {female ? 0L : 1L}), SCALAR);
                 OnnxTensor speedTensor = scalar(speed);
                 OnnxTensor shift = scalar(pitchShift);
                 OnnxTensor range = scalar(pitchRange)) {
                Map<String, OnnxTensor> inputs = new HashMap<>();
                inputs.put("tokens", tokens);
                inputs.put("stress", stress);
                inputs.put("voice", speaker);
                inputs.put("speed", speedTensor);
                inputs.put("pitch_shift", shift);
                inputs.put("pitch_range", range);
                try (OrtSession.Result result = session.run(inputs, Collections.singleton("audio"))) {
                    OnnxTensor audio = (OnnxTensor) result.get(0);
                    return waveform(audio.getFloatBuffer());
                }
            }
        } catch (IOException | OrtException | RuntimeException | LinkageError e) {
            // Errors raised after the session exists, for example during run, leave the flag
            // false, so the next call tries again.
            loadFailed = session == null;
            Log.w(TAG, "Offline Russian speech synthesis unavailable", e);
            return null;
        }
    }

    private void load() throws IOException, OrtException {
        if (session != null) return;
        frontend = new NpcNeuralText(assets);
        environment = OrtEnvironment.getEnvironment();
        try (InputStream input = assets.open("npc_neural/model.onnx", AssetManager.ACCESS_STREAMING);
             ReadableByteChannel channel = Channels.newChannel(input);
             OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            // The buffer has exactly the expected model size. The loop keeps reading until it is
            // full and throws if the stream ends first.
            ByteBuffer model = ByteBuffer.allocateDirect(MODEL_BYTES);
            while (model.hasRemaining()) {
                if (channel.read(model) < 0) throw new IOException("Incomplete NPC voice model");
            }
            // Any remaining byte means the asset is larger than expected.
            if (input.read() != -1) throw new IOException("Unexpected NPC voice model size");
            // Resets the position to 0 so the session reads the whole buffer from the start.
            model.flip();
            // At most two intra-op threads, and only one on a single-core device.
            options.setIntraOpNumThreads(Math.min(2, Runtime.getRuntime().availableProcessors()));
            options.setInterOpNumThreads(1);
            session = environment.createSession(model, options);
        }
    }

    private OnnxTensor scalar(float value) throws OrtException {
        return OnnxTensor.createTensor(environment, FloatBuffer.wrap(new float[] {value}), SCALAR);
    }

    private static byte[] waveform(FloatBuffer buffer) {
        int samples = buffer.remaining();
        // Accepts between 2,400 samples (0.1 s) and 960,000 samples.
        if (samples < (int) (SAMPLE_RATE * 0.1F) || samples > MAX_AUDIO_SAMPLES) return null;
        int offset = buffer.position();
        float peak = 0F;
        // Uses absolute reads from position to limit, so the buffer's position does not change.
        for (int i = offset; i < buffer.limit(); i++) peak = Math.max(peak, Math.abs(buffer.get(i)));
        // The negated comparison also rejects a NaN peak.
        if (!(peak > 0.0001F) || Float.isInfinite(peak)) return null;
        // For example, a peak of 0.5 gives 1.8, which is capped to 1.25, while a peak of 1.2 gives
        // 0.75. Since gain never exceeds 0.9/peak, every scaled sample stays within the short
        // range.
        float gain = Math.min(1.25F, 0.9F / peak);
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Short fade at both ends to avoid clicks
            float fade = Math.min(1F, Math.min(i + 1, samples - i) / 96.0F);
            float value = buffer.get(offset + i) * gain * fade * Short.MAX_VALUE;
            pcm[i] = (short) Math.round(value);
        }
        return NpcRussianVoice.wave(pcm, SAMPLE_RATE);
    }

    @Override
    public void close() {
        // Does nothing if no session was ever loaded.
        if (session == null) return;
        try {
            session.close();
        } catch (OrtException e) {
            Log.w(TAG, "Could not close offline voice session", e);
        } finally {
            // Runs even if closing fails, so the next synthesize call reloads; the shared
            // environment is kept.
            session = null;
            frontend = null;
        }
    }
}
