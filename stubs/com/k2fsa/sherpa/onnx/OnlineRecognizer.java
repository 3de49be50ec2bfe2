package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for sherpa-onnx's streaming recognizer (on no registry), written from its caller
 * RussianSpeech. No speech model can be had here, so it recognises nothing:
 * - It loads like a model that is not there would: the constructor opens the tokens, encoder,
 *   decoder and joiner files the config names from the assets, and throws IllegalStateException
 *   when one is missing (the app ships none), so the caller's "recognition unavailable" path runs.
 * - If the files are there, it still runs no model: a stream is never ready to decode and every
 *   result is the empty text. It never makes up words.
 */
public class OnlineRecognizer {
    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) {
        OnlineRecognizerConfig.OnlineModelConfig model = config.getModelConfig();
        for (String file : new String[] {model.tokens, model.getTransducer().encoder,
                model.getTransducer().decoder, model.getTransducer().joiner}) {
            try (InputStream ignored = assets.open(file)) {
                // Present.
            } catch (IOException missing) {
                throw new IllegalStateException("Speech model file missing: " + file, missing);
            }
        }
    }

    public OnlineStream createStream(String hotwords) {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return false;
    }

    public void decode(OnlineStream stream) {
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult("");
    }

    public void release() {
    }

    public static class OnlineRecognizerResult {
        private final String text;

        OnlineRecognizerResult(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
