/*
 * Holds the recognizer settings as plain fields set through setters; the two nested config objects
 * are made once and handed out by their getters, so callers fill them in place, and the shown
 * OnlineRecognizer reads only the tokens and transducer file names.
 */
package com.k2fsa.sherpa.onnx;

/*
 * Stand-in for sherpa-onnx (on no registry), written from its callers RussianSpeech and
 * NpcVoiceInput: the recognizer settings they make. Only OnlineRecognizer reads them.
 */
public class OnlineRecognizerConfig {
    private final FeatureConfig featConfig = new FeatureConfig();
    private final OnlineModelConfig modelConfig = new OnlineModelConfig();
    String decodingMethod = "";
    String hotwordsFile = "";
    float hotwordsScore;
    boolean enableEndpoint;

    public FeatureConfig getFeatConfig() {
        return featConfig;
    }

    public OnlineModelConfig getModelConfig() {
        return modelConfig;
    }

    public void setDecodingMethod(String value) {
        decodingMethod = value;
    }

    public void setHotwordsFile(String value) {
        hotwordsFile = value;
    }

    public void setHotwordsScore(float value) {
        hotwordsScore = value;
    }

    public void setEnableEndpoint(boolean value) {
        enableEndpoint = value;
    }

    public static class FeatureConfig {
        int sampleRate;
        int featureDim;

        public void setSampleRate(int value) {
            sampleRate = value;
        }

        public void setFeatureDim(int value) {
            featureDim = value;
        }
    }

    public static class OnlineModelConfig {
        private final OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
        int numThreads;
        String tokens = "";
        String modelType = "";
        String modelingUnit = "";
        String bpeVocab = "";

        public void setNumThreads(int value) {
            numThreads = value;
        }

        public void setTokens(String value) {
            tokens = value;
        }

        public void setModelType(String value) {
            modelType = value;
        }

        public void setModelingUnit(String value) {
            modelingUnit = value;
        }

        public void setBpeVocab(String value) {
            bpeVocab = value;
        }

        public OnlineTransducerModelConfig getTransducer() {
            return transducer;
        }
    }

    public static class OnlineTransducerModelConfig {
        String encoder = "";
        String decoder = "";
        String joiner = "";

        public void setEncoder(String value) {
            encoder = value;
        }

        public void setDecoder(String value) {
            decoder = value;
        }

        public void setJoiner(String value) {
            joiner = value;
        }
    }
}
