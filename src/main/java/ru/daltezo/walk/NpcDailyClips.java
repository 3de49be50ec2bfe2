/*
 * Loads every daily clip's 16-channel animation at 30 frames per second from one binary stream. It
 * checks each track against the durations in `NpcDailyClip`, then samples a clip at any time by
 * blending linearly between neighbouring frames. The channel constants give the slot of each value
 * in a sampled frame.
 */
package ru.daltezo.walk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class NpcDailyClips {
    static final String ASSET = "npc-daily-clips.bin";
    static final int CHANNELS = 16;

    static final int HIP_DROP = 0;
    static final int TORSO_PITCH = 1;
    static final int LEFT_STEP = 2;
    static final int RIGHT_STEP = 3;
    static final int LEFT_LIFT = 4;
    static final int RIGHT_LIFT = 5;
    static final int LEFT_UPPER = 6;
    static final int LEFT_FOREARM = 7;
    static final int RIGHT_UPPER = 8;
    static final int RIGHT_FOREARM = 9;
    static final int HEAD_PITCH = 10;
    static final int HEAD_YAW = 11;
    static final int RIGHT_ARM_YAW = 12;
    static final int PROP_GRIP = 13;
    static final int PROP_TILT = 14;
    static final int ROOT_FORWARD = 15;

    private static final int MAGIC = 0x4E444131;
    private static final int FPS = 30;
    private final float[][] tracks;

    private NpcDailyClips(float[][] tracks) {
        this.tracks = tracks;
    }

    /**
     * Expected layout: magic int, an unsigned byte count equal to the clips other than `NONE`,
     * then for each clip an id byte, an unsigned-short frame count, a float duration and frames×16
     * floats, then end of stream. Tracks may come in any order, but each id only once. The stream
     * is closed on return or failure. Example: COFFEE_SIP at 2.8 s needs 85 frames, 1360 floats.
     */
    static NpcDailyClips read(InputStream source) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source))) {
            NpcDailyClip[] clips = NpcDailyClip.values();
            if (in.readInt() != MAGIC || in.readUnsignedByte() != clips.length - 1)
                throw new IOException("Invalid daily animation header");
            float[][] tracks = new float[clips.length][];
            for (int expected = 1; expected < clips.length; expected++) {
                int id = in.readUnsignedByte();
                int frames = in.readUnsignedShort();
                float duration = in.readFloat();
                if (id < 1 || id >= clips.length || tracks[id] != null || !Float.isFinite(duration)
                        || Math.abs(duration - clips[id].duration) > 0.0001f
                        || frames != Math.round(FPS * duration) + 1)
                    throw new IOException("Invalid daily animation track " + id);
                float[] values = new float[frames * CHANNELS];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readFloat();
                    if (!Float.isFinite(values[i]))
                        throw new IOException("Invalid daily animation sample");
                }
                tracks[id] = values;
            }
            // Any byte after the last track rejects the file.
            if (in.read() != -1) throw new IOException("Extra daily animation data");
            return new NpcDailyClips(tracks);
        }
    }

    /**
     * `clip` must not be `NONE`, whose track stays null, and `out` needs at least 16 entries. Time
     * is clamped to the first and last frame. Example: 0.05 s gives cursor 1.5, a half blend of
     * frames 1 and 2. At the last frame both indices point to the same frame.
     */
    void sample(NpcDailyClip clip, float time, float[] out) {
        float[] track = tracks[clip.ordinal()];
        int frames = track.length / CHANNELS;
        float cursor = Math.max(0f, Math.min(frames - 1, time * FPS));
        int first = (int) cursor * CHANNELS;
        int second = Math.min(first + CHANNELS, track.length - CHANNELS);
        float blend = cursor - (int) cursor;
        for (int i = 0; i < CHANNELS; i++)
            out[i] = track[first + i] + (track[second + i] - track[first + i]) * blend;
    }
}
