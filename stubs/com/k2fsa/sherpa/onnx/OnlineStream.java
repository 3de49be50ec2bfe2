package com.k2fsa.sherpa.onnx;

/*
 * Stand-in for sherpa-onnx's recognizer stream (on no registry), written from RussianSpeech and
 * NpcVoiceInput. The stand-in OnlineRecognizer runs no model, so the audio given here is dropped.
 */
public class OnlineStream {
    public void acceptWaveform(float[] samples, int sampleRate) {
    }

    public void inputFinished() {
    }

    public void release() {
    }
}
