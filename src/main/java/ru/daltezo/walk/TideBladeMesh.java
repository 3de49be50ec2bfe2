/*
 * Builds one triangle list for a bladed weapon on a chain and returns it as a native-order direct
 * float buffer of interleaved vertices. vertices() runs the grip, blade and chain builders once
 * per mirror side, all into the same buffer. Each builder sets the shared Geometry's part, and for
 * the chain its link station, before emitting shapes. Every shape breaks down into triangles that
 * pass through triangle(), which mirrors, rewinds and takes a flat normal, and then vertex()
 * writes one STRIDE record.
 */
package ru.daltezo.walk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class TideBladeMesh {
    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * Part ids start at 1 so that side * part, stored per vertex, keeps the side in its sign: the
     * blade on the mirrored side is stored as -2, while a part of 0 would lose the side.
     */
    private static final int GRIP = 1;
    private static final int BLADE = 2;
    private static final int LINK = 3;

    static final float EDGE_X = 0.125f;
    static final float EDGE_Y = 0.357f;
    static final float TIP_X = 0.079f;
    static final float TIP_Y = 0.590f;
    static final float GRIP_EYE = 0.115f;

    /** Bytes per vertex: position, normal, side * part, tint and link station. */
    static final int STRIDE = 48;

    private static final int LINK_COUNT = 15;
    static final float LINK_PITCH = 0.108f;
    static final float REST_SPAN = 0.20f;
    static final float TAUT_SPAN = 1.24f;
    static final float CHAIN_SAG = 0.156f;

    private static final float[] LEATHER = {0.20f, 0.13f, 0.09f, 0.00f};
    private static final float[] WRAP = {0.39f, 0.27f, 0.175f, 0.00f};
    private static final float[] COLLAR = {0.61f, 0.48f, 0.30f, 0.66f};
    private static final float[] SPINE = {0.17f, 0.22f, 0.29f, 0.62f};
    private static final float[] FACE = {0.35f, 0.43f, 0.53f, 0.76f};
    private static final float[] EDGE = {0.86f, 0.92f, 0.97f, 1.00f};
    private static final float[] FULLER = {0.62f, 0.35f, 0.19f, 0.66f};
    /**
     * Indexed by the fourth entry of each TideBladeGeometry face, so those entries must lie in
     * 0..4.
     */
    private static final float[][] STEEL_MATERIALS = {SPINE, FACE, EDGE, FULLER, COLLAR};
    private static final float[] CHAIN = {0.64f, 0.69f, 0.74f, 0.88f};

    static final float[][] CONTACT = {
            {0.039f, 0.077f, 0.086f}, {0.102f, 0.197f, 0.092f}, {0.125f, 0.335f, 0.095f},
            {0.107f, 0.465f, 0.074f}, {0.079f, 0.565f, 0.060f}
    };

    private TideBladeMesh() {
    }

    static FloatBuffer vertices() {
        // 393216 bytes hold 8192 records of 48 bytes for both sides together; a put past that
        // capacity throws BufferOverflowException.
        FloatBuffer output = ByteBuffer.allocateDirect(393216)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (int side : new int[]{1, -1}) {
            // A fresh Geometry per side starts linkStation at 0, and grip and blade run before the
            // chain, so their vertices carry station 0 rather than 14.
            Geometry g = new Geometry(output, side);
            buildGrip(g);
            buildBlade(g);
            buildChain(g);
        }
        // flip sets the limit to the floats written and rewinds to 0; the vertex count is limit /
        // 12.
        output.flip();
        return output;
    }

    private static void buildGrip(Geometry g) {
        g.part = GRIP;
        g.tube(-0.130f, 0.088f, 0.028f, 0.033f, 8, LEATHER);
        g.tube(-0.123f, -0.093f, 0.047f, 0.034f, 8, COLLAR);
        // Five wrap rings spaced 0.033 apart: band 2 spans y -0.021 to -0.009.
        for (int band = 0; band < 5; band++) {
            float y = -0.087f + band * 0.033f;
            g.tube(y, y + 0.012f, 0.031f, 0.034f, 8, WRAP);
        }
        g.tube(0.071f, 0.100f, 0.040f, 0.034f, 8, COLLAR);
        g.guard(0.070f);
        g.loop(GRIP_EYE, 0.020f, 0.029f, 0.006f, 0.007f, false, 8, COLLAR);
    }

    private static void buildBlade(Geometry g) {
        g.part = BLADE;
        g.loop(0.0f, 0.024f, 0.027f, 0.007f, 0.006f, true, 8, COLLAR);
        g.tube(0.006f, 0.064f, 0.026f, 0.043f, 8, COLLAR);
        float[][] points = TideBladeGeometry.POINTS;
        for (int[] face : TideBladeGeometry.FACES) {
            g.triangle(points[face[0]], points[face[1]], points[face[2]],
                    STEEL_MATERIALS[face[3]]);
        }
    }

    private static void buildChain(Geometry g) {
        g.part = LINK;
        // Every link is generated at the same place, and only linkStation tells them apart; odd
        // links are turned, so neighbours lie in crossing planes.
        for (int i = 0; i < LINK_COUNT; i++) {
            g.linkStation = i;
            boolean edgeOn = (i & 1) != 0;
            g.loop(0.0f, 0.024f, 0.062f, 0.0074f, 0.0068f, edgeOn, 6, CHAIN);
        }
    }

    private static final class Geometry {
        final FloatBuffer output;
        final int side;
        int part;
        float linkStation;

        Geometry(FloatBuffer output, int side) {
            this.output = output;
            this.side = side;
        }

        /**
         * Frustum around Y from low to high with radii base and top; each wedge emits a side quad
         * and two cap triangles, so 8 sides give 32 triangles.
         */
        void tube(float low, float high, float base, float top, int sides, float[] tint) {
            float[] bottomCenter = {0.0f, low, 0.0f};
            float[] topCenter = {0.0f, high, 0.0f};
            for (int i = 0; i < sides; i++) {
                float a = TAU * i / sides;
                float b = TAU * (i + 1) / sides;
                float[] bottomA = circle(low, base, a);
                float[] bottomB = circle(low, base, b);
                float[] topA = circle(high, top, a);
                float[] topB = circle(high, top, b);
                quad(bottomA, topA, topB, bottomB, tint);
                // The caps are wound in opposite orders so the bottom normal points to -Y and the
                // top one to +Y.
                triangle(bottomCenter, bottomA, bottomB, tint);
                triangle(topCenter, topB, topA, tint);
            }
        }

        /**
         * Six-point outline in XY, raised by height and extruded to z ±0.035; the faces are fanned
         * from point 0, which relies on the outline being convex, and the rim quads wrap from
         * point 5 back to 0.
         */
        void guard(float height) {
            float[][] outline = {
                    {-0.094f, 0.004f}, {-0.076f, -0.017f}, {0.076f, -0.017f},
                    {0.094f, 0.004f}, {0.078f, 0.017f}, {-0.078f, 0.017f}
            };
            float[][] front = new float[outline.length][3];
            float[][] back = new float[outline.length][3];
            for (int i = 0; i < outline.length; i++) {
                front[i] = new float[]{outline[i][0], outline[i][1] + height, 0.035f};
                back[i] = new float[]{outline[i][0], outline[i][1] + height, -0.035f};
            }
            for (int i = 1; i < outline.length - 1; i++) {
                triangle(front[0], front[i], front[i + 1], COLLAR);
                triangle(back[0], back[i + 1], back[i], COLLAR);
            }
            for (int i = 0; i < outline.length; i++) {
                int next = (i + 1) % outline.length;
                quad(front[i], back[i], back[next], front[next], EDGE);
            }
        }

        /**
         * Ring whose centreline is an ellipse of half-widths wide in X and tall in Y, with a
         * three-sided tube section; each of the segments × 3 steps emits one quad.
         */
        void loop(float y, float wide, float tall, float tube, float tubeHeight, boolean turned,
                  int segments, float[] tint) {
            for (int i = 0; i < segments; i++) {
                float a = TAU * i / segments;
                float b = TAU * (i + 1) / segments;
                for (int j = 0; j < 3; j++) {
                    float c = TAU * j / 3.0f;
                    float d = TAU * (j + 1) / 3.0f;
                    float[] ic = loopPoint(y, wide, tall, tube, tubeHeight, a, c, turned);
                    float[] id = loopPoint(y, wide, tall, tube, tubeHeight, a, d, turned);
                    float[] oc = loopPoint(y, wide, tall, tube, tubeHeight, b, c, turned);
                    float[] od = loopPoint(y, wide, tall, tube, tubeHeight, b, d, turned);
                    quad(ic, oc, od, id, tint);
                }
            }
        }

        private static float[] circle(float y, float radius, float angle) {
            return new float[]{(float) Math.cos(angle) * radius, y,
                    (float) Math.sin(angle) * radius};
        }

        private static float[] loopPoint(float y, float wide, float tall, float tube,
                                         float tubeHeight, float a, float b, boolean turned) {
            // Chain example at a = 0, b = 0: x = 0.024 + 0.0074 = 0.0314 and height 0; at a = PI/2
            // the height is 0.062 + 0.0068 = 0.0688. turned maps (x, h, z) to (z, h, -x), moving
            // the ring from the XY plane into the ZY plane.
            float section = (float) Math.cos(b);
            float x = (wide + tube * section) * (float) Math.cos(a);
            float height = y + (tall + tubeHeight * section) * (float) Math.sin(a);
            float z = tube * (float) Math.sin(b);
            return turned ? new float[]{z, height, -x} : new float[]{x, height, z};
        }

        private void quad(float[] a, float[] b, float[] c, float[] d, float[] tint) {
            triangle(a, b, c, tint);
            triangle(a, c, d, tint);
        }

        private void triangle(float[] a, float[] b, float[] c, float[] tint) {
            float[] second = b;
            float[] third = c;
            // Negating X flips handedness, so b and c swap on side -1 to keep the same front-face
            // winding.
            if (side < 0) {
                second = c;
                third = b;
            }
            // Edges are taken with X already mirrored, so the normal matches the triangle as
            // written.
            float abX = (second[0] - a[0]) * side;
            float abY = second[1] - a[1];
            float abZ = second[2] - a[2];
            float acX = (third[0] - a[0]) * side;
            float acY = third[1] - a[1];
            float acZ = third[2] - a[2];
            float x = abY * acZ - abZ * acY;
            float y = abZ * acX - abX * acZ;
            float z = abX * acY - abY * acX;
            float squared = x * x + y * y + z * z;
            // Near-zero-area triangles are dropped whole, so the output stays a multiple of three
            // vertices and the normalising step never divides by zero.
            if (squared < 1.0e-14f) return;
            float scale = 1.0f / (float) Math.sqrt(squared);
            vertex(a, x * scale, y * scale, z * scale, tint);
            vertex(second, x * scale, y * scale, z * scale, tint);
            vertex(third, x * scale, y * scale, z * scale, tint);
        }

        private void vertex(float[] point, float x, float y, float z, float[] tint) {
            // Twelve floats, matching STRIDE; put(tint) writes the whole array, so every tint must
            // have exactly four entries.
            output.put(point[0] * side).put(point[1]).put(point[2]).put(x).put(y).put(z)
                    .put(side * part).put(tint).put(linkStation);
        }

    }
}
