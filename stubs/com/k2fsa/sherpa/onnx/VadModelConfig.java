package com.k2fsa.sherpa.onnx;

/*
 * Stand-in for sherpa-onnx (on no registry), written from its caller RussianSpeech: the speech
 * detector settings, read by the stand-in Vad. Durations are in seconds.
 */
public class VadModelConfig {
    private final SileroVadModelConfig sileroVadModelConfig = new SileroVadModelConfig();
    int sampleRate = 16000;

    public void setSampleRate(int value) {
        sampleRate = value;
    }

    public SileroVadModelConfig getSileroVadModelConfig() {
        return sileroVadModelConfig;
    }

    public static class SileroVadModelConfig {
        String model = "";
        float minSpeechDuration;
        float minSilenceDuration;
        float maxSpeechDuration;

        public void setModel(String value) {
            model = value;
        }

        public void setMinSpeechDuration(float value) {
            minSpeechDuration = value;
        }

        public void setMinSilenceDuration(float value) {
            minSilenceDuration = value;
        }

        public void setMaxSpeechDuration(float value) {
            maxSpeechDuration = value;
        }
    }
}
