package ru.daltezo.walk;

/**
 * The scene's own sounds. Nothing plays through it yet, so pausing, releasing and stopping Vlad's
 * voice have nothing to act on.
 */
final class SceneAudio {
    void pause() {
    }

    void release() {
    }

    void stopVladVoice() {
    }
}
