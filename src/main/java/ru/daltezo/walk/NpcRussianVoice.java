/*
 * Turns a Russian phrase into a WAV byte array: digits are folded to ASCII, a native library
 * renders the phrase as 16-bit samples at 16 kHz, and wave wraps them in a 44-byte mono PCM
 * header. The library is loaded once, on first use, through a holder class.
 */
package ru.daltezo.walk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class NpcRussianVoice {
    private static final int SAMPLE_RATE = 16000;
    private static final int HEADER_SIZE = 44;

    private NpcRussianVoice() {
    }

    static byte[] synthesize(String phrase, int voiceIndex) {
        NativeLibrary.ensureLoaded();
        char[] normalized = phrase.toCharArray();
        // Replace any Unicode decimal digit with its ASCII counterpart.
        for (int index = 0; index < normalized.length; index++) {
            int digit = Character.digit(normalized[index], 10);
            if (digit >= 0) {
                normalized[index] = (char) ('0' + digit);
            }
        }
        // A null or empty sample array yields null rather than a header-only file.
        short[] pcm = synthesizeNative(new String(normalized), voiceIndex);
        return pcm == null || pcm.length == 0 ? null : wave(pcm, SAMPLE_RATE);
    }

    /**
     * Little-endian as RIFF requires: format 1, one channel, byte rate sampleRate*2, block align
     * 2. For 16000 samples the result is 32044 bytes, RIFF size 32036, data size 32000.
     */
    static byte[] wave(short[] pcm, int sampleRate) {
        ByteBuffer wave = ByteBuffer.allocate(HEADER_SIZE + pcm.length * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        wave.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(wave.capacity() - 8);
        wave.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        wave.putShort((short) 1).putShort((short) 1);
        wave.putInt(sampleRate).putInt(sampleRate * 2);
        wave.putShort((short) 2).putShort((short) 16);
        wave.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length * 2);
        for (short sample : pcm) {
            wave.putShort(sample);
        }
        return wave.array();
    }

    private static native short[] synthesizeNative(String phrase, int voiceIndex);

    private static final class NativeLibrary {
        static {
            // Runs once, when ensureLoaded first initializes this class; a missing library
            // surfaces as an error on that first call.
            System.loadLibrary("pearlrussian");
        }

        static void ensureLoaded() {
        }
    }
}
