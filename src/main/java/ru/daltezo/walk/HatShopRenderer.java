/*
 * Builds one static, pre-coloured triangle mesh for a kiosk: boxes, lathed hat shapes and pixel
 * lettering, all offset to the kiosk's world position. load links the shader, uploads the mesh and
 * records the attribute layout, in a vertex array object on GLES3 or reapplied on each draw on
 * GLES2. draw culls by distance and frustum planes, draws the mesh, then fills the shared pose and
 * extra arrays through vendorPose and hands them to NpcRenderer.drawStory. load must run before
 * draw, since draw does nothing while program is still 0.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class HatShopRenderer {
    /**
     * Colour is the vertex colour times one uLum scalar, with no normals, so all shading comes
     * from the per-face tints baked into the mesh.
     */
    private static final String VERTEX =
            "attribute vec3 aPos,aColor; uniform mat4 uVP; uniform float uLum;" +
                    "varying mediump vec3 vColor;" +
                    "void main(){vColor=aColor*uLum;gl_Position=uVP*vec4(aPos,1.);}";
    private static final String FRAGMENT =
            "precision mediump float; varying mediump vec3 vColor;" +
                    "void main(){gl_FragColor=vec4(vColor,1.);}";
    /**
     * Each vertex holds three position floats then three colour floats, so STRIDE is 24 bytes and
     * colour starts at byte offset 12.
     */
    private static final int FLOATS = 6;
    private static final int STRIDE = FLOATS * 4;
    private static final float[] VENDOR_PALETTE = {
            0.37f, 0.24f, 0.30f, 0.25f, 0.29f, 0.29f,
            0.75f, 0.55f, 0.45f, 0.20f, 0.13f, 0.12f
    };
    /**
     * Each pair is {height fraction, radius fraction} for tuft. The final pair has radius 0, which
     * closes the shape to a single point.
     */
    private static final float[][] PAPAKHA = {
            {0,.89f},{.08f,.97f},{.24f,1},{.37f,.998f},{.51f,1},{.65f,1.007f},{.78f,.99f},
            {.94f,.95f},{1,.8f},{.94f,.62f},{.87f,.38f},{.86f,0}
    };
    private static final float[][] KNIT = {
            {0,.78f},{.08f,1},{.32f,1},{.5f,.94f},{.75f,.77f},{.91f,.53f},{1,.24f},{.98f,0}
    };
    /**
     * Written in place each frame: [0..2] position, [3] set to -1, then cos/sin pairs from turn at
     * even slots, plus [28] and [29].
     */
    private final float[] pose = new float[32];
    /**
     * vendorPose rewrites only [0] and [1]; the other entries keep these initial values.
     */
    private final float[] extra = {0,0,0,1,0};
    private int program;
    private int position;
    private int color;
    private int matrix;
    private int luminance;
    private int vao;
    private int buffer;
    private int count;

    /**
     * Builds the mesh on the CPU and uploads it once as static data. Unbinding the array buffer at
     * the end keeps later buffer calls from touching this buffer.
     */
    void load(boolean gl3, HeroItemRenderer.ProgramLinker linker) {
        program = linker.link(VERTEX, FRAGMENT);
        position = GLES20.glGetAttribLocation(program, "aPos");
        color = GLES20.glGetAttribLocation(program, "aColor");
        matrix = GLES20.glGetUniformLocation(program, "uVP");
        luminance = GLES20.glGetUniformLocation(program, "uLum");
        FloatBuffer mesh = mesh();
        // Counts vertices after the flip. For example, one box gives 6 faces × 6 vertices = 36
        // vertices, which is 216 floats.
        count = mesh.remaining() / FLOATS;
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        buffer = ids[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.remaining() * Float.BYTES, mesh,
                GLES20.GL_STATIC_DRAW);
        // A value of 0 selects the GLES2 path in draw, where attributes are set up on every frame.
        vao = 0;
        if (gl3) {
            GLES30.glGenVertexArrays(1, ids, 0);
            vao = ids[0];
            // The attribute pointers and enables are captured while the VAO is bound; unbinding
            // stops later attribute calls elsewhere from changing it.
            GLES30.glBindVertexArray(vao);
            attributes();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    void draw(Scene scene, NpcRenderer vendor, Runner runner, LiveCutscene cutscene,
              float cameraX, float islandY, float cameraZ, float[] lighting, long time) {
        // Skipping here also skips the vendor, so the vendor is never drawn without the kiosk.
        if (program == 0 || !visible(scene.planes, cameraX, islandY, cameraZ)) return;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
        // lighting[0] of 0 gives 0.96 and 1 gives 0.89.
        GLES20.glUniform1f(luminance, 0.96f - lighting[0] * 0.07f);
        if (vao != 0) GLES30.glBindVertexArray(vao);
        else attributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        if (vao != 0) GLES30.glBindVertexArray(0);
        else {
            // Without a VAO the enabled arrays are global state, so they are turned off to keep
            // them out of other draws.
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(color);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // During the shop cutscene the cutscene clock drives the timed gesture. Otherwise the time
        // is reduced modulo 40 s: 41.5e9 becomes 1.5 s, which keeps the float small.
        float poseSeconds = cutscene != null && cutscene.atHatShop()
                ? cutscene.seconds() : (time % 40_000_000_000L) / 1_000_000_000f;
        boolean speaking = cutscene != null && cutscene.atHatShop()
                && cutscene.speaker() == LiveCutscene.Speaker.HAT_VENDOR;
        vendorPose(runner, poseSeconds, speaking);
        vendor.drawStory(scene, cameraX, islandY, cameraZ, lighting, true,
                4, VENDOR_PALETTE, pose, extra);
    }

    /**
     * The head is clamped to ±0.4 rad. A runner at the same x with a larger z gives atan2(0,
     * negative) = π, which becomes 0 after subtracting π.
     */
    private void vendorPose(Runner runner, float seconds, boolean speaking) {
        // Vendor stands behind the counter, facing away from +z
        float x = HatShop.VENDOR_X, z = HatShop.VENDOR_Z;
        pose[0] = x; pose[1] = HatShop.Y; pose[2] = z; pose[3] = -1;
        // Gesture weight: zero whenever not speaking, otherwise smooth over 5.52–5.88 s times one
        // minus smooth over 7.43–7.74 s.
        float show = speaking
                ? HatShop.smooth(seconds, 5.52f, 5.88f) *
                (1f - HatShop.smooth(seconds, 7.43f, 7.74f))
                : 0f;
        // Idle oscillation of ±0.022 rad at 2.2 rad/s, offset by 0.055 at full gesture.
        float sway = (float) Math.sin(seconds * 2.2f) * 0.022f + 0.055f * show;
        turn(6, sway); turn(8, .028f); turn(10, .028f);
        turn(12, -.02f); turn(14, -.02f);
        // Slots 16–22 blend from resting angles to gesture angles by show. At show = 1, slot 18
        // reaches 0.18 + 1.51 = 1.69 rad.
        turn(16, .09f + show * .82f);
        turn(18, .18f + show * 1.51f);
        turn(20, .03f + show * .17f);
        turn(22, .21f + show * .28f);
        turn(26, 0); pose[28] = .99f; pose[29] = 1.01f;
        float turn = 0f;
        // Head follows the runner within a limited range
        if (HatShop.inReach(runner))
            turn = (float) Math.max(-.4, Math.min(.4, Math.IEEEremainder(
                    Math.atan2(runner.x - x, z - runner.z) - Math.PI, Math.PI * 2)));
        turn(30, turn);
        // extra[1] adds a ±0.036 oscillation at 8 rad/s only while speaking.
        extra[0] = show * .11f;
        extra[1] = -.035f + show * .13f +
                (speaking ? (float) Math.sin(seconds * 8f) * .036f : 0f);
    }

    /**
     * Stores an angle as its cosine at index and its sine at index + 1.
     */
    private void turn(int index, float radians) {
        pose[index] = (float) Math.cos(radians);
        pose[index + 1] = (float) Math.sin(radians);
    }

    private void attributes() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(color, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(color);
    }

    /**
     * Rejects first by cheap distance: more than 7 units vertically or more than 40 horizontally
     * (1,600 = 40²). Each plane is four floats (a, b, c, d), tested against one reference point
     * with a 2.1 margin. An empty planes array passes.
     */
    private static boolean visible(float[] planes, float x, float y, float z) {
        float dx = x - HatShop.X, dz = z - HatShop.Z;
        if (Math.abs(y - HatShop.Y) > 7 || dx * dx + dz * dz > 1_600) {
            return false;
        }
        for (int i = 0; i < planes.length; i += 4) {
            if (planes[i] * HatShop.X + planes[i + 1] * 11.349999f +
                    planes[i + 2] * HatShop.Z + planes[i + 3] < -2.1f) {
                return false;
            }
        }
        return true;
    }

    static FloatBuffer mesh() {
        Geometry geometry = new Geometry();
        geometry.box(-HatShop.HALF_WIDTH, .011f, .12f, HatShop.HALF_WIDTH, .072f, .71f, 0x263A3B);
        geometry.box(-1.22f, .073f, .10f, 1.22f, .974f, .68f, 0x2B5350);
        geometry.box(-1.25f, .974f, .060000002f, 1.25f, HatShop.COUNTER_TOP, .72f, 0xC29362);
        geometry.box(-1.19f, .175f, .677f, 1.19f, .191f, .687f, 0x57736C);
        // Three shelves centred at x = -0.77, 0 and 0.77.
        for (int shelf = 0; shelf < 3; shelf++) {
            float x = shelf * .77f - .77f;
            geometry.box(x - .355f, .23f, .68f, x + .355f, .85f, .694f, 0x39625A);
            geometry.box(x - .082f, .718f, .693f, x + .082f, .737f, .715f, 0xE8C17E);
        }
        // Four posts at (±POST_X, ±POST_Z), each with a base 0.021 wider on every side.
        for (int side : new int[]{-1, 1}) for (int leg : new int[]{-1, 1}) {
            float lx = side * HatShop.POST_X, lz = leg * HatShop.POST_Z;
            geometry.box(lx - HatShop.POST_HALF_WIDTH, .016f, lz - HatShop.POST_HALF_WIDTH, lx + HatShop.POST_HALF_WIDTH, HatShop.CANOPY_BOTTOM, lz + HatShop.POST_HALF_WIDTH, 0x263A3B);
            geometry.box(lx - HatShop.POST_HALF_WIDTH - .021f, .017f, lz - HatShop.POST_HALF_WIDTH - .021f, lx + HatShop.POST_HALF_WIDTH + .021f, .062f,
                    lz + HatShop.POST_HALF_WIDTH + .021f, 0x57736C);
        }
        geometry.box(-1.41f, HatShop.CANOPY_BOTTOM, -.83f, 1.41f, HatShop.CANOPY_TOP, .83f, 0x2B5350);
        geometry.box(-1.43f, 2.325f, -.84f, 1.43f, HatShop.CANOPY_TOP, .84f, 0xC29362);
        geometry.box(-.81f, 2.183f, .828f, .81f, 2.321f, .847f, 0x263A3B);
        geometry.letters("\u0428\u0410\u041f\u041a\u0418", 0, 2.192f, .850f, .0175f, 0xEEE3C5);
        geometry.box(-1.09f, 2.173f, .13f, 1.09f, 2.181f, .175f, 0xF2D8A1);
        geometry.box(-.44f, HatShop.COUNTER_TOP, .21f, .20f, 1.072f, .66f, 0x62452E);
        geometry.hat(-.11f, 1.074f, .42f, .231f, .306f, 0x383D40, PAPAKHA, .047f);
        geometry.hat(-.80f, 1.044f, .37f, .165f, .192f, 0x935346, KNIT, .018f);
        geometry.hat(.67f, 1.044f, .35f, .176f, .205f, 0x60818D, KNIT, .018f);
        geometry.box(-.33f, .855f, .717f, .33f, .974f, .737f, 0xCFB389);
        geometry.letters("\u041f\u0410\u041f\u0410\u0425\u0410", 0, .879f, .739f, .010f,
                0x263A3B);
        ((Buffer) geometry.vertices).flip();
        return geometry.vertices;
    }

    private static final class Geometry {
        /**
         * 180,000 bytes hold 45,000 floats, which is 7,500 vertices. Writing past that makes put
         * throw BufferOverflowException.
         */
        final FloatBuffer vertices =
                ByteBuffer.allocateDirect(180_000).order(ByteOrder.nativeOrder()).asFloatBuffer();

        /**
         * Each face gets a fixed tint as baked light: +z 1.0, -z 0.83, -x 0.89, +x 0.77, top 1.10,
         * bottom 0.67.
         */
        void box(float x1, float y1, float z1, float x2, float y2, float z2, int color) {
            float[] p000 = {x1, y1, z1}, p100 = {x2, y1, z1}, p110 = {x2, y2, z1}, p010 = {x1, y2, z1};
            float[] p001 = {x1, y1, z2}, p101 = {x2, y1, z2}, p111 = {x2, y2, z2}, p011 = {x1, y2, z2};
            quad(p001, p101, p111, p011, color);
            quad(p100, p000, p010, p110, tint(color, .83f));
            quad(p000, p001, p011, p010, tint(color, .89f));
            quad(p101, p100, p110, p111, tint(color, .77f));
            quad(p010, p011, p111, p110, tint(color, 1.10f));
            quad(p000, p100, p101, p001, tint(color, .67f));
        }

        /**
         * Lathes the profile. Each pair of adjacent profile points times 32 sides gives one quad,
         * so PAPAKHA's 12 points give 11 × 32 = 352 quads. Shade varies with angle (crease), a
         * pseudo-random wool term, and +0.07 above ring 3.
         */
        void hat(float x, float y, float z, float radius, float height, int color,
                 float[][] profile, float hanging) {
            final int sides = 32;
            for (int ring = 0; ring < profile.length - 1; ring++) for (int side = 0; side < sides; side++) {
                // Wraps side 31 to 0, which closes the seam.
                int next = (side + 1) % sides;
                float[] a = tuft(x, y, z, radius, height, profile[ring], ring, side, sides, hanging);
                float[] b = tuft(x, y, z, radius, height, profile[ring], ring, next, sides, hanging);
                float[] c = tuft(x, y, z, radius, height, profile[ring + 1], ring + 1, next, sides, hanging);
                float[] d = tuft(x, y, z, radius, height, profile[ring + 1], ring + 1, side, sides, hanging);
                float crease = (float) Math.cos(side * 2 * Math.PI / sides - .55);
                float wool = (float) Math.sin(side * 41.73 + ring * 26.14);
                quad(b, a, d, c, tint(color, .92f + .14f * crease + .11f * wool + (ring > 3 ? .07f : 0)));
            }
        }

        private float[] tuft(float x, float y, float z, float radius, float height,
                             float[] profile, int ring, int side, int sides, float hanging) {
            double angle = side * 2 * Math.PI / sides;
            // Deterministic radial jitter scaled by hanging, which also lifts y by 0.22·lumps of
            // the height. It is zero where the radius fraction is 0, so the closing point stays
            // single.
            float lumps = profile[1] == 0 ? 0 : hanging * (float) Math.sin(side * 19.31 + ring * 72.12);
            float r = radius * profile[1] * (1 + lumps);
            return new float[]{x + (float) Math.cos(angle) * r,
                    (profile[0] + .22f * lumps) * height + y, z + (float) Math.sin(angle) * r};
        }

        void letters(String text, float center, float top, float depth, float scale, int color) {
            // Each glyph takes 5 columns plus a 1-cell gap, so the width is (n·6 − 1)·scale. For 5
            // letters at 0.0175 that is 29 cells = 0.5075, so left = −0.25375.
            float left = center - ((text.length() * 6 - 1) * .5f * scale);
            for (int letter = 0; letter < text.length(); letter++) {
                int[] rows = glyph(text.charAt(letter));
                for (int row = 0; row < rows.length; row++) for (int column = 0; column < 5; column++) {
                    // Column 0 tests bit 16. Row 0 sits highest at top + 6·scale. Each lit cell is
                    // one flat quad at the given depth.
                    if ((rows[row] & 1 << (4 - column)) == 0) continue;
                    float x = left + (letter * 6 + column) * scale, y = top + (6 - row) * scale;
                    quad(new float[]{x, y, depth}, new float[]{x + scale, y, depth},
                            new float[]{x + scale, y + scale, depth}, new float[]{x, y + scale, depth}, color);
                }
            }
        }

        // 5x7 bitmaps, most significant bit is the leftmost column
        private int[] glyph(char letter) {
            switch (letter) {
                case '\u0428': return new int[]{21, 21, 21, 21, 21, 21, 31};
                case '\u0410': return new int[]{14, 17, 17, 31, 17, 17, 17};
                case '\u041f': return new int[]{31, 17, 17, 17, 17, 17, 17};
                case '\u041a': return new int[]{17, 18, 20, 24, 20, 18, 17};
                case '\u0418': return new int[]{17, 17, 19, 21, 25, 17, 17};
                case '\u0425': return new int[]{17, 17, 10, 4, 10, 17, 17};
                // Any character without a case here throws, so the text may use only these
                // characters.
                default:
                    throw new IllegalArgumentException("Unsupported hat shop letter " + letter);
            }
        }

        /**
         * Splits the quad into triangles (a, b, c) and (a, c, d); the corner order sets the
         * winding.
         */
        private void quad(float[] a, float[] b, float[] c, float[] d, int color) {
            vertex(a, color); vertex(b, color); vertex(c, color);
            vertex(a, color); vertex(c, color); vertex(d, color);
        }

        // Offsets local kiosk coordinates to the kiosk's world position
        private void vertex(float[] p, int color) {
            vertices.put(p[0] + HatShop.X).put(p[1] + HatShop.Y)
                    .put(p[2] + HatShop.Z);
            vertices.put(((color >> 16) & 255) / 255f).put(((color >> 8) & 255) / 255f)
                    .put((color & 255) / 255f);
        }

        /**
         * Scales each channel and clamps at 255. For example, 0xF2 (242) × 1.10 = 266.2 becomes
         * 255, while 194 × 1.10 rounds to 213.
         */
        private static int tint(int color, float amount) {
            int r = Math.min(255, Math.round(((color >> 16) & 255) * amount));
            int g = Math.min(255, Math.round(((color >> 8) & 255) * amount));
            int b = Math.min(255, Math.round((color & 255) * amount));
            return (r << 16) | (g << 8) | b;
        }
    }
}
