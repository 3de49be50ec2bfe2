package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.ArrayDeque;
import java.util.Arrays;

/*
 * Stand-in for sherpa-onnx's voice activity detector (on no registry), written from its callers
 * RussianSpeech and NpcVoiceInput. It detects speech by energy and needs no model file: the
 * samples are cut into 20 ms frames, and a frame whose RMS level is over 0.01 of full scale
 * (about -40 dBFS) counts as speech. Speech is detected once speech frames have lasted the
 * minimum speech duration (shorter bursts are dropped); it ends after the minimum silence
 * duration of quiet frames, and is cut at the maximum speech duration. Each ended stretch becomes
 * a SpeechSegment with its samples up to its last speech frame.
 */
public class Vad {
    private static final double SPEECH_LEVEL = 0.01;
    private final ArrayDeque<SpeechSegment> segments = new ArrayDeque<>();
    private final float[] frame;
    private final float[] run;
    private final int minSpeechSamples;
    private final int minSilenceSamples;
    private final int maxSpeechSamples;
    private int filled;
    private int length;
    private int quietSamples;
    private boolean detected;

    public Vad(AssetManager assets, VadModelConfig config) {
        VadModelConfig.SileroVadModelConfig durations = config.getSileroVadModelConfig();
        frame = new float[config.sampleRate / 50];
        minSpeechSamples = Math.round(durations.minSpeechDuration * config.sampleRate);
        minSilenceSamples = Math.round(durations.minSilenceDuration * config.sampleRate);
        maxSpeechSamples = Math.round(durations.maxSpeechDuration * config.sampleRate);
        run = new float[Math.max(minSpeechSamples, maxSpeechSamples) + frame.length];
    }

    public void acceptWaveform(float[] samples) {
        for (float sample : samples) {
            frame[filled++] = sample;
            if (filled == frame.length) {
                step(filled);
                filled = 0;
            }
        }
    }

    public boolean isSpeechDetected() {
        return detected;
    }

    public boolean empty() {
        return segments.isEmpty();
    }

    public SpeechSegment front() {
        return segments.getFirst();
    }

    public void pop() {
        segments.removeFirst();
    }

    /** Ends the open stretch with the samples given so far. */
    public void flush() {
        if (filled > 0) step(filled);
        filled = 0;
        if (detected) close();
        length = 0;
    }

    public void release() {
        segments.clear();
    }

    private void step(int count) {
        double energy = 0;
        for (int index = 0; index < count; index++) energy += frame[index] * frame[index];
        boolean speech = Math.sqrt(energy / count) > SPEECH_LEVEL;
        if (!detected && !speech) {
            // A burst shorter than the minimum speech duration is dropped.
            length = 0;
            return;
        }
        System.arraycopy(frame, 0, run, length, count);
        length += count;
        if (!detected) {
            detected = length >= minSpeechSamples;
            return;
        }
        quietSamples = speech ? 0 : quietSamples + count;
        if (quietSamples >= minSilenceSamples) {
            close();
        } else if (length >= maxSpeechSamples) {
            // Cut at the maximum length; the speech goes on in a new segment.
            close();
            detected = true;
        }
    }

    private void close() {
        segments.addLast(new SpeechSegment(Arrays.copyOf(run, length - quietSamples)));
        length = 0;
        quietSamples = 0;
        detected = false;
    }

    public static class SpeechSegment {
        private final float[] samples;

        SpeechSegment(float[] samples) {
            this.samples = samples;
        }

        public float[] getSamples() {
            return samples;
        }
    }
}
