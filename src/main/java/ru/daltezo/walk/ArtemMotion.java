package ru.daltezo.walk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Drives the jacket hem from body motion through a baked impulse response. */
final class ArtemMotion {
    static final String ASSET = "mira-jacket-motion.bin";
    private static final int HZ = 60;
    private static final float STEP = 1f / HZ;
    private static final float LIFT_METRES = 0.063f;
    private static final float OPPOSING_FOLD = 0.32f;

    private final float[] response;
    private final float[] leftHistory;
    private final float[] rightHistory;
    private int cursor;
    private float remainder;
    private float lastTime = Float.NaN;
    private float previousLeft;
    private float previousRight;
    private float sampledLeft;
    private float sampledRight;
    float right;
    float left;

    ArtemMotion(float[] impulseResponse) {
        response = impulseResponse;
        leftHistory = new float[impulseResponse.length];
        rightHistory = new float[impulseResponse.length];
    }

    static float[] readResponse(InputStream source) throws IOException {
        float[] impulse;
        try (DataInputStream input = new DataInputStream(source)) {
            // DataInputStream reads big-endian, and a truncated header ends in EOFException; the
            // rate byte must equal HZ.
            if (input.readInt() != 0x41434D31 || (input.readUnsignedByte() & 0xff) != HZ) {
                throw new IOException("Unsupported Mira jacket motion format");
            }
            int count = input.readUnsignedByte() & 0xff;
            // A response needs a rest point, travel, and return without padding.
            if (count < 3 || count > 120) {
                throw new IOException("Invalid Mira jacket response length");
            }
            impulse = new float[count];
            for (int index = 0; index < count; index++) {
                // Signed 16-bit samples scaled by 1/32767, so -32768 maps slightly below -1.
                impulse[index] = input.readShort() / 32767f;
            }
            // Both end samples must be exactly zero, and any trailing byte rejects the file.
            if (impulse[0] != 0f || impulse[count - 1] != 0f
                    || input.read() != -1) {
                throw new IOException("Invalid Mira jacket response ends");
            }
        }
        return impulse;
    }

    void reset() {
        Arrays.fill(leftHistory, 0f);
        Arrays.fill(rightHistory, 0f);
        lastTime = Float.NaN;
        left = right = remainder = 0f;
        cursor = 0;
    }

    /** Advances the fixed-rate cloth filter to the given time and updates left and right. */
    void sample(float time, float period, float[] motion, float speedT) {
        // Below this pose weight there is no cloth response; history is cleared once.
        if (motion[26] < 0.40f) {
            // Resetting only while lastTime is finite keeps repeated low-weight frames from
            // resetting every time; the NaN time then reseeds on the next valid frame.
            if (Float.isFinite(lastTime)) reset();
            return;
        }
        // motion needs at least 27 entries; index 26 and arm channels 16 to 23 are read.
        float step = (motion[9] - motion[13]) * 0.56f;
        float bounce = 0.96f * motion[1] - 1.90f * motion[5] + 0.19f * speedT;
        float l = arm(motion, 16) - step + bounce;
        float r = arm(motion, 20) + step + bounce;
        // The clock wraps at its period; small backward steps across the wrap are unwrapped.
        float elapsed = time - lastTime;
        if (elapsed < 0f && period > 0f && lastTime > period - 0.48f && time < 0.48f) {
            // With period 10, last 9.9 and now 0.05, elapsed becomes -9.85 + 10 = 0.15.
            elapsed += period;
        }
        // Invalid or long gaps reseed the filter from the current drive.
        if (!Float.isFinite(elapsed) || elapsed < 0f || elapsed > 0.48f) {
            reset();
            previousLeft = sampledLeft = l;
            previousRight = sampledRight = r;
            lastTime = time;
            return;
        }
        // An unchanged time keeps the previous left and right outputs.
        if (elapsed == 0f) return;
        lastTime = time;
        remainder += elapsed;
        // The tolerance lets an accumulated exact step still fire; the slight negative remainder
        // is clamped below.
        while (remainder + 1e-6f >= STEP) {
            remainder -= STEP;
            // Interpolate the drive at each fixed step inside this frame.
            float progress = Math.max(0f, Math.min(1f, 1f - remainder / elapsed));
            float sampleLeft = previousLeft + (l - previousLeft) * progress;
            float sampleRight = previousRight + (r - previousRight) * progress;
            // Deltas rather than levels are stored, so a steady drive decays to zero output.
            leftHistory[cursor] = sampleLeft - sampledLeft;
            rightHistory[cursor] = sampleRight - sampledRight;
            sampledLeft = sampleLeft;
            sampledRight = sampleRight;
            cursor = cursor + 1 == response.length ? 0 : cursor + 1;
        }
        remainder = Math.max(0f, remainder);
        previousLeft = l;
        previousRight = r;
        float phase = remainder / STEP;
        float leftOffset = 0f;
        float rightOffset = 0f;
        // Convolve the newest deltas with the response, interpolated by the step phase.
        int index = cursor;
        // Walks from the newest slot backwards, leaving out the oldest slot at cursor.
        for (int age = 0; age < response.length - 1; age++) {
            index = index == 0 ? response.length - 1 : index - 1;
            float kernel = response[age]
                    + (response[age + 1] - response[age]) * phase;
            leftOffset += leftHistory[index] * kernel;
            rightOffset += rightHistory[index] * kernel;
        }
        // Each side is reduced by a share of the opposite side.
        left = lift(leftOffset - rightOffset * OPPOSING_FOLD);
        right = lift(rightOffset - leftOffset * OPPOSING_FOLD);
    }

    /** Weighted drive from one arm's four pose channels starting at the given index. */
    private static float arm(float[] motion, int at) {
        return motion[at + 1] * 0.59f + (1f - motion[at]) * 0.34f
                + motion[at + 3] * 0.22f + (1f - motion[at + 2]) * 0.13f;
    }

    /**
     * Output lies within plus or minus 0.063 metres.
     */
    private static float lift(float value) {
        // Clamp to [-1, 1] and scale to metres.
        return Math.max(-1f, Math.min(1f, value)) * LIFT_METRES;
    }
}
