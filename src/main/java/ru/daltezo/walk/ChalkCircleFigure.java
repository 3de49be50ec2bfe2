/*
 * Builds one static triangle mesh for a seated figure into a direct buffer, in five parts whose
 * vertex ranges are kept in `first` and `count`. The shapes come from `loft`, which joins
 * elliptical rings, from `ellipsoid` and from flat quads laid on the robe surface by `ribbon` and
 * `front`. Every triangle writes three vertices that share one flat normal and one opaque colour.
 * The constructor flips the buffer when it finishes, so the mesh can be read but not extended. Per
 * frame, `pose(time)` recomputes the elbow and wrist points, the mouth scale and the breath
 * offset.
 */
package ru.daltezo.walk;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ChalkCircleFigure {

    /**
     * Part indices into `first` and `count`; PARTS is their number.
     */
    static final int BODY = 0;

    static final int SLEEVE = 1;

    static final int CUFF = 2;

    static final int HAND = 3;

    static final int MOUTH = 4;

    static final int PARTS = 5;

    // Six floats (position, normal) plus four color bytes per vertex.
    static final int STRIDE = 28;
    static final float SHOULDER_X = 0.178f;
    static final float SHOULDER_Y = 1.302f;
    static final float SHOULDER_Z = -0.016f;
    static final float MOUTH_Y = 1.506f;
    static final float MOUTH_Z = -0.113f;
    /**
     * Same centre as the orange ellipsoid drawn in the hand.
     */
    static final float EMBER_X = 0.096f;
    static final float EMBER_Y = 0.062f;
    static final float EMBER_Z = -0.040f;
    /**
     * Colours are 0xRRGGBB; `vertex` writes the red, green and blue bytes in that order.
     */
    private static final int ROBE = 0x897386;
    private static final int DARK_ROBE = 0x716070;
    private static final int LINING = 0xd8bfc4;
    private static final int SKIN = 0xc99679;
    private static final int HAIR = 0x4b3533;
    private static final int BELT = 0xa4869a;
    private static final int SHADE = 0xb27f67;

    /**
     * Each row is {y, half-width x, half-depth z, 0, 0}, sorted by rising y, which `robePoint`
     * relies on when it searches.
     */
    private static final float[][] ROBE_PROFILE = {
            ring(0.292f, 0.243f, 0.157f), ring(0.326f, 0.245f, 0.158f),
            ring(0.530f, 0.228f, 0.143f), ring(0.750f, 0.193f, 0.126f),
            ring(0.902f, 0.163f, 0.115f), ring(1.051f, 0.181f, 0.127f),
            ring(1.179f, 0.213f, 0.133f), ring(1.284f, 0.199f, 0.117f),
            ring(1.367f, 0.169f, 0.098f), ring(1.388f, 0.097f, 0.075f)
    };

    /**
     * 28 × 200 × 120 = 672000 bytes, room for 24000 vertices; a mesh larger than that makes a put
     * throw BufferOverflowException.
     */
    final ByteBuffer vertices = ByteBuffer.allocateDirect(
            STRIDE * 200 * 120).order(ByteOrder.nativeOrder());
    /**
     * Measured in vertices, not bytes.
     */
    final int[] first = new int[PARTS];
    final int[] count = new int[PARTS];
    /**
     * These fields hold zero until the first `pose` call.
     */
    float elbowX;
    float elbowY;
    float elbowZ;
    float wristX;
    float wristY;
    float wristZ;
    float mouth;
    float breath;

    /**
     * Every part is bracketed by begin and end so that its vertices form one contiguous range; the
     * flip at the end sets the limit to the bytes written and rewinds the position.
     */
    ChalkCircleFigure() {
        begin(BODY);
        body();
        end(BODY);

        begin(SLEEVE);
        loft(14, ROBE,
                ring(0.00f, 0.048f, 0.052f), ring(0.16f, 0.064f, 0.066f),
                ring(0.76f, 0.057f, 0.058f), ring(1.00f, 0.050f, 0.051f));
        end(SLEEVE);

        begin(CUFF);
        loft(14, DARK_ROBE,
                ring(0.00f, 0.051f, 0.052f), ring(0.60f, 0.052f, 0.049f),
                ring(0.84f, 0.043f, 0.043f), ring(1.00f, 0.039f, 0.039f));
        // A second, lighter tube overlaps the end of the cuff, from 0.82 to 1.00.
        loft(14, LINING,
                ring(0.82f, 0.044f, 0.044f), ring(0.95f, 0.043f, 0.043f),
                ring(1.00f, 0.039f, 0.039f));
        end(CUFF);

        begin(HAND);
        ellipsoid(0.000f, 0.026f, -0.012f, 0.031f, 0.044f, 0.025f, SKIN);
        ellipsoid(-0.024f, 0.037f, -0.025f, 0.012f, 0.018f, 0.012f, SHADE);
        // The fingers step 0.014 in x and drop 0.004 in y; the last one sits at x = 0.021, y =
        // 0.046.
        for (int finger = 0; finger < 4; finger++)
            ellipsoid(-0.021f + finger * 0.014f, 0.058f - finger * 0.004f,
                    -0.022f, 0.0087f, 0.015f, 0.010f, SKIN);
        ellipsoid(-0.024f, 0.062f, -0.040f, 0.018f, 0.0058f, 0.0058f, 0xc7935d);
        ellipsoid(0.037f, 0.062f, -0.040f, 0.061f, 0.0057f, 0.0057f, 0xe5dfd3);
        ellipsoid(EMBER_X, EMBER_Y, EMBER_Z, 0.0057f, 0.0056f, 0.0056f, 0xd97b49);
        ellipsoid(0.100f, 0.062f, -0.040f, 0.0020f, 0.0034f, 0.0034f, 0xffad67);
        end(HAND);

        begin(MOUTH);
        ellipsoid(0.000f, 0.000f, 0.000f, 0.0235f, 0.0050f, 0.0042f, 0x865152);
        end(MOUTH);
        ((Buffer) vertices).flip();
    }

    /**
     * inhale rises over 0.26–1.03 s and falls over 1.43–2.09 s. gesture rises over 2.24–2.62 s and
     * falls over 4.24–4.83 s, and it also scales the wrist wave.
     */
    void pose(float time) {
        // The value is 0 before 0.26 s, 1 between 1.03 and 1.43 s, and 0 again after 2.09 s.
        final float inhale = ChalkCircle.smooth(time, 0.26f, 1.03f)
                * (1f - ChalkCircle.smooth(time, 1.43f, 2.09f));
        final float gesture = ChalkCircle.smooth(time, 2.24f, 2.62f)
                * (1f - ChalkCircle.smooth(time, 4.24f, 4.83f));
        final float wave = (float) Math.sin(time * 4.6f) * 0.016f * gesture;
        elbowX = 0.245f + 0.030f * inhale + 0.031f * gesture;
        elbowY = 1.087f + 0.138f * inhale + 0.013f * gesture;
        elbowZ = -0.042f - 0.159f * inhale - 0.040f * gesture;
        // Blends from the rest point to the raised point by `inhale`, then shifts by `gesture`.
        wristX = ChalkCircle.mix(0.232f, 0.042f, inhale) + 0.056f * gesture;
        wristY = ChalkCircle.mix(1.009f, 1.444f, inhale) + 0.102f * gesture + wave;
        wristZ = ChalkCircle.mix(-0.160f, -0.073f, inhale) - 0.097f * gesture;
        // Open only around the spoken line; at full `lips` the mouth scale swings between 1.4 and
        // 3.0, and outside the line it stays at 1.
        final float lips = ChalkCircle.smooth(time, ChalkCircle.LINE_START, 2.38f)
                * (1f - ChalkCircle.smooth(time, 3.52f, ChalkCircle.LINE_END));
        mouth = 1f + lips * (1.2f + (float) Math.sin(time * 29f) * 0.8f);
        // A steady sway of ±0.0034.
        breath = (float) Math.sin(time * 2.55f) * 0.0034f;
    }

    private void body() {
        // Mirrored pair, side −1 and side +1.
        for (int side : new int[]{-1, 1}) {
            final float ox = 0.085f * side;
            ellipsoid(ox, 0.046f, -0.036f, 0.070f, 0.045f, 0.115f, 0x72666b);
            ellipsoid(ox, 0.072f, -0.075f, 0.068f, 0.042f, 0.073f, 0x8d7883);
            ellipsoid(ox, 0.207f, 0.005f, 0.049f, 0.157f, 0.052f, SHADE);
        }

        // Twenty-two segments around each ring of the robe profile.
        loft(22, ROBE, ROBE_PROFILE);
        loft(22, DARK_ROBE,
                ring(0.288f, 0.244f, 0.157f), ring(0.305f, 0.246f, 0.159f),
                ring(0.321f, 0.245f, 0.159f));
        loft(22, BELT,
                ring(0.864f, 0.178f, 0.126f), ring(0.901f, 0.179f, 0.127f),
                ring(0.935f, 0.169f, 0.124f));
        ellipsoid(0.061f, 0.900f, -0.138f, 0.059f, 0.033f, 0.026f, BELT);
        front(new float[]{0.020f, 0.888f, -0.156f}, new float[]{0.073f, 0.898f, -0.159f},
                new float[]{0.105f, 0.690f, -0.125f}, new float[]{0.064f, 0.669f, -0.129f},
                BELT);
        front(new float[]{0.066f, 0.897f, -0.158f}, new float[]{0.112f, 0.899f, -0.155f},
                new float[]{0.149f, 0.771f, -0.120f}, new float[]{0.116f, 0.741f, -0.125f},
                DARK_ROBE);
        // Arguments are the start centre x, y and width, the end centre x, y and width, then the
        // outward offset from the robe.
        ribbon(0.000f, 1.384f, 0.154f, 0.000f, 1.198f, 0.072f, 0.006f, 0x5f4e60);
        ribbon(0.098f, 1.373f, 0.071f, -0.053f, 1.154f, 0.050f, 0.014f, 0xc4a8b5);
        ribbon(-0.100f, 1.374f, 0.071f, 0.062f, 0.949f, 0.054f, 0.017f, LINING);
        ribbon(0.045f, 0.856f, 0.013f, 0.094f, 0.313f, 0.016f, 0.007f, 0xa38da0);
        ribbon(-0.113f, 0.825f, 0.089f, -0.127f, 0.739f, 0.080f, 0.008f, BELT);

        // Five-value rings move each ring's centre by cx and cz, so this tube bends instead of
        // running straight up.
        loft(14, ROBE,
                ring(1.011f, 0.038f, 0.040f, -0.167f, -0.120f),
                ring(1.097f, 0.052f, 0.052f, -0.219f, -0.069f),
                ring(1.202f, 0.060f, 0.064f, -0.204f, -0.014f),
                ring(1.297f, 0.059f, 0.058f, -0.163f, 0.000f),
                ring(1.328f, 0.037f, 0.036f, -0.156f, 0.002f));
        loft(14, LINING,
                ring(1.007f, 0.038f, 0.041f, -0.165f, -0.122f),
                ring(1.035f, 0.042f, 0.046f, -0.182f, -0.109f));

        ellipsoid(-0.151f, 1.001f, -0.143f, 0.036f, 0.039f, 0.025f, SKIN);
        ellipsoid(0.000f, 1.405f, -0.002f, 0.051f, 0.078f, 0.052f, SHADE);
        ellipsoid(0.000f, 1.551f, -0.009f, 0.103f, 0.132f, 0.102f, SKIN);
        for (int side : new int[]{-1, 1}) {
            ellipsoid(0.099f * side, 1.548f, -0.002f, 0.018f, 0.029f, 0.021f, SHADE);
            ellipsoid(0.040f * side, 1.574f, -0.102f, 0.022f, 0.00980f, 0.00950f, 0xe3c5aa);
            ellipsoid(0.039f * side, 1.574f, -0.111f, 0.010f, 0.00920f, 0.0040f, 0x524843);
            ellipsoid(0.040f * side, 1.592f, -0.102f, 0.026f, 0.00550f, 0.0065f, HAIR);
        }
        ellipsoid(0.000f, 1.543f, -0.108f, 0.018f, 0.021f, 0.017f, SHADE);
        ellipsoid(0.001f, 1.635f, 0.013f, 0.104f, 0.062f, 0.105f, HAIR);
        ellipsoid(-0.047f, 1.612f, -0.045f, 0.059f, 0.043f, 0.072f, 0x5c4039);
        ellipsoid(0.067f, 1.602f, 0.020f, 0.046f, 0.066f, 0.087f, HAIR);
        ellipsoid(0.000f, 1.588f, 0.069f, 0.084f, 0.100f, 0.051f, HAIR);
        ellipsoid(0.034f, 1.661f, 0.089f, 0.060f, 0.056f, 0.051f, 0x543930);
    }

    private void begin(int part) {
        // Vertex index equals the byte position divided by STRIDE.
        first[part] = vertices.position() / STRIDE;
    }

    private void end(int part) {
        count[part] = vertices.position() / STRIDE - first[part];
    }

    private static float[] ring(float y, float ax, float az) {
        return ring(y, ax, az, 0f, 0f);
    }

    /**
     * Layout {y, ax, az, cx, cz}, read by index in `loft`.
     */
    private static float[] ring(float y, float ax, float az, float cx, float cz) {
        return new float[]{y, ax, az, cx, cz};
    }

    /**
     * Eleven cross-sections, steps 0 to 10, give ten quads, and each edge point is projected onto
     * the robe by `robePoint`.
     */
    private void ribbon(float ax, float ay, float aw, float bx, float by, float bw,
                        float bulge, int color) {
        float[] a0 = null;
        float[] b0 = null;
        for (int step = 0; step <= 10; step++) {
            final float amount = step / 10f;
            final float cx = ChalkCircle.mix(ax, bx, amount);
            final float cy = ChalkCircle.mix(ay, by, amount);
            final float width = ChalkCircle.mix(aw, bw, amount);
            final float[] a1 = robePoint(cx - width * 0.5f, cy, bulge);
            final float[] b1 = robePoint(cx + width * 0.5f, cy, bulge);
            if (a0 != null) front(a0, b0, b1, a1, color);
            a0 = a1;
            b0 = b1;
        }
    }

    /**
     * The search stops at the first row whose y is at least the target, or at the last row. For y
     * = 1.0 that is rows 4 and 5 (0.902 and 1.051), with amount ≈ 0.658. Below 0.326 the amount is
     * extrapolated from rows 0 and 1.
     */
    private static float[] robePoint(float cx, float y, float bulge) {
        int upper = 1;
        while (upper < ROBE_PROFILE.length - 1 && ROBE_PROFILE[upper][0] < y) upper++;
        final float[] low = ROBE_PROFILE[upper - 1];
        final float[] high = ROBE_PROFILE[upper];
        final float amount = (y - low[0]) / (high[0] - low[0]);
        final float ax = ChalkCircle.mix(low[1], high[1], amount);
        final float az = ChalkCircle.mix(low[2], high[2], amount);
        // Capping at 0.98 keeps at least sqrt(1 − 0.9604) ≈ 0.2 of the depth near the edges.
        final float side = Math.min(0.98f, Math.abs(cx) / ax);
        final float depth = az * (float) Math.sqrt(1f - side * side);
        // Negative z is the side where `loft` places angle 0.
        return new float[]{cx, y, -depth - bulge};
    }

    private void ellipsoid(float cx, float cy, float cz, float ax, float ay, float az,
                           int color) {
        // Seven latitude rings run from −90° to +90°; the 0.0006 floor turns the poles into tiny
        // rings instead of points.
        final float[][] rings = new float[7][];
        for (int row = 0; row < rings.length; row++) {
            final double v = (row / (double) (rings.length - 1) - 0.5) * Math.PI;
            final float slab = Math.max(0.0006f, (float) Math.cos(v));
            rings[row] = ring((float) Math.sin(v) * ay + cy, ax * slab, az * slab, cx, cz);
        }
        // Wider shapes get sixteen segments instead of twelve.
        loft(ax > 0.08f ? 16 : 12, color, rings);
    }

    /**
     * Joins each ring to the next with two triangles per segment. Angle 0 lands at (cx, y, cz −
     * az), and x follows the sine.
     */
    private void loft(int segments, int color, float[]... profile) {
        float[][] previous = null;
        for (float[] section : profile) {
            final float[][] ring = new float[segments][3];
            for (int segment = 0; segment < segments; segment++) {
                final double a = Math.PI * 2.0 * segment / segments;
                ring[segment][0] = section[3] + section[1] * (float) Math.sin(a);
                ring[segment][1] = section[0];
                ring[segment][2] = section[4] - section[2] * (float) Math.cos(a);
            }
            if (previous != null) {
                for (int segment = 0; segment < segments; segment++) {
                    // Wraps the last segment back to the first so the tube is closed.
                    final int next = (segment + 1) % segments;
                    triangle(previous[segment], ring[segment], ring[next], color);
                    triangle(previous[segment], ring[next], previous[next], color);
                }
            }
            previous = ring;
        }
    }

    private void front(float[] a, float[] b, float[] c, float[] d, int color) {
        // This is the z part of (b − a) × (d − a). The winding is chosen so that, for a flat
        // convex quad, both triangles get a normal with negative z, toward the robe front.
        final float sign = (b[0] - a[0]) * (d[1] - a[1]) - (b[1] - a[1]) * (d[0] - a[0]);
        if (sign < 0f) {
            triangle(a, b, c, color);
            triangle(a, c, d, color);
        } else {
            triangle(a, d, c, color);
            triangle(a, c, b, color);
        }
    }

    private void triangle(float[] a, float[] b, float[] c, int color) {
        final float ux = b[0] - a[0];
        final float uy = b[1] - a[1];
        final float uz = b[2] - a[2];
        final float vx = c[0] - a[0];
        final float vy = c[1] - a[1];
        final float vz = c[2] - a[2];
        float hx = uy * vz - uz * vy;
        float hy = uz * vx - ux * vz;
        float hz = ux * vy - uy * vx;
        final float length = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
        // Skipped triangles write nothing, so a part may hold fewer vertices than its segment
        // counts suggest.
        if (length < 0.00000001f) return;
        hx /= length;
        hy /= length;
        hz /= length;
        vertex(a, hx, hy, hz, color);
        vertex(b, hx, hy, hz, color);
        vertex(c, hx, hy, hz, color);
    }

    private void vertex(float[] p, float nx, float ny, float nz, int color) {
        // 28 bytes: position, normal, then red, green and blue bytes and a fixed alpha of 255.
        vertices.putFloat(p[0]).putFloat(p[1]).putFloat(p[2])
                .putFloat(nx).putFloat(ny).putFloat(nz);
        vertices.put((byte) (color >> 16)).put((byte) (color >> 8))
                .put((byte) color).put((byte) 0xff);
    }
}
