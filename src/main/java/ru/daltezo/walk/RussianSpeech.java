/*
 * Wraps a streaming sherpa-onnx transducer recognizer whose model, tokens, vocabulary and hotword
 * files load from the app's assets, and it also builds Silero voice-activity segmenters from the
 * same asset folder. Audio is 16 kHz float samples. A caller either passes a whole clip to
 * transcribe, or calls start, then accept for each chunk, then finish. Streams from start belong
 * to the caller, who releases them after finish. close frees the shared recognizer.
 */
package ru.daltezo.walk;

import android.content.res.AssetManager;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

final class RussianSpeech implements AutoCloseable {
    static final int SAMPLE_RATE = 16000;
    private static final String ASSETS = "speech_recognition/";
    /**
     * 16000 * 3 / 10 = 4800 zero samples, 0.3 s of silence appended by finish so the model gets
     * trailing audio after the last spoken sample.
     */
    private static final float[] END_PADDING = new float[SAMPLE_RATE * 3 / 10];
    private final AssetManager assets;
    private final OnlineRecognizer recognizer;

    RussianSpeech(AssetManager source) {
        assets = source;
        OnlineRecognizerConfig config = new OnlineRecognizerConfig();
        config.getFeatConfig().setSampleRate(SAMPLE_RATE);
        config.getFeatConfig().setFeatureDim(80);
        // Uses at most two threads, and only one on a single-core device.
        int threads = Math.min(2, Runtime.getRuntime().availableProcessors());
        config.getModelConfig().setNumThreads(threads);
        config.getModelConfig().setTokens(ASSETS + "tokens.txt");
        config.getModelConfig().setModelType("zipformer2");
        config.getModelConfig().setModelingUnit("bpe");
        config.getModelConfig().setBpeVocab(ASSETS + "bpe.vocab");
        config.getModelConfig().getTransducer().setEncoder(ASSETS + "encoder.int8.onnx");
        config.getModelConfig().getTransducer().setDecoder(ASSETS + "decoder.onnx");
        config.getModelConfig().getTransducer().setJoiner(ASSETS + "joiner.int8.onnx");
        config.setDecodingMethod("modified_beam_search");
        config.setHotwordsFile(ASSETS + "hotwords.txt");
        config.setHotwordsScore(2.5f);
        // Built-in endpointing is off, so an utterance ends only when the caller calls finish.
        config.setEnableEndpoint(false);
        recognizer = new OnlineRecognizer(source, config);
    }

    /**
     * Each call builds a new Vad that the caller owns. Speech under 0.18 s is dropped, 0.55 s of
     * silence closes a segment, and segments are capped at 12 s.
     */
    Vad newSegmenter() {
        VadModelConfig config = new VadModelConfig();
        config.setSampleRate(SAMPLE_RATE);
        config.getSileroVadModelConfig().setModel(ASSETS + "silero_vad.onnx");
        config.getSileroVadModelConfig().setMinSpeechDuration(0.18f);
        config.getSileroVadModelConfig().setMinSilenceDuration(0.55f);
        config.getSileroVadModelConfig().setMaxSpeechDuration(12f);
        return new Vad(assets, config);
    }

    /**
     * The finally block releases the stream even when decoding throws.
     */
    String transcribe(float[] speech) {
        OnlineStream stream = start();
        try {
            stream.acceptWaveform(speech, SAMPLE_RATE);
            return finish(stream);
        } finally {
            stream.release();
        }
    }

    OnlineStream start() {
        return recognizer.createStream("");
    }

    /**
     * Decodes whatever frames are ready right away, so the result advances with each chunk instead
     * of all at finish.
     */
    void accept(OnlineStream stream, float[] speech) {
        stream.acceptWaveform(speech, SAMPLE_RATE);
        decodeAvailable(stream);
    }

    /**
     * Padding has to go in before inputFinished, because no audio is accepted after it.
     */
    String finish(OnlineStream stream) {
        stream.acceptWaveform(END_PADDING, SAMPLE_RATE);
        stream.inputFinished();
        decodeAvailable(stream);
        return recognizer.getResult(stream).getText().trim();
    }

    private void decodeAvailable(OnlineStream stream) {
        while (recognizer.isReady(stream)) recognizer.decode(stream);
    }

    @Override
    public void close() {
        recognizer.release();
    }
}
