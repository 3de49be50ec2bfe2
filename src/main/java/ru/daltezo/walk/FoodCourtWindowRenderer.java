/*
 * Draws every window bay of a FoodCourtGlass as one vertex stream that is rebuilt on each draw.
 * The stream holds opaque jambs, sills and lintels first. Then comes translucent glazing for
 * intact panes, or falling triangle shards for panes broken within the last SHATTER_SECONDS. load
 * must run on the GL context before draw; it creates the shader program and the buffer and, when
 * supported, a vertex array that records the attribute layout. Each vertex is seven floats,
 * position then RGBA, and the whole buffer is uploaded with glBufferData on each draw.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

final class FoodCourtWindowRenderer {
    private static final int COMPONENTS = 7;
    private static final int STRIDE = COMPONENTS * Float.BYTES;
    private static final String VERTEX =
            "attribute vec3 aPos;" +
            "attribute vec4 aColor;" +
            "uniform mat4 uVP;" +
            "uniform float uLight;" +
            "varying lowp vec4 vColor;" +
            "void main(){" +
                "gl_Position=uVP*vec4(aPos,1.);" +
                "vColor=vec4(aColor.rgb*uLight,aColor.a);" +
            "}";
    private static final String FRAGMENT =
            "precision mediump float;" +
            "varying lowp vec4 vColor;" +
            "void main(){gl_FragColor=vColor;}";
    private static final float[] JAMBS = {0.41f, 0.46f, 0.47f, 1f};
    private static final float[] LINTEL = {0.27f, 0.32f, 0.34f, 1f};
    private static final float[] LEDGE = {0.60f, 0.65f, 0.64f, 1f};
    private static final float[] PANE_BOTTOM = {0.25f, 0.52f, 0.64f, 0.28f};
    private static final float[] PANE_TOP = {0.57f, 0.77f, 0.85f, 0.41f};
    private static final float[] REFLECTION = {0.77f, 0.913f, 0.96f, 0.16f};
    private static final float SILL = FoodCourtWindow.BOTTOM_Y;
    private static final int SHARD_COUNT = 36;
    /**
     * Each pane needs 36 frame vertices plus either 24 glazing or 108 shard vertices, so 144 at
     * most. The capacity reserves 156 vertices per pane for 30 panes, 4680 in all.
     */
    private static final int VERTEX_CAPACITY = (Math.max(24, 108) + 48) * 30;
    private final FloatBuffer geometry = ByteBuffer.allocateDirect(
            VERTEX_CAPACITY * STRIDE).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Built once and shared by every pane, so each breaking pane throws the same shard layout
     * scaled to its own width and height.
     */
    private final Shard[] shards = makeShards();
    private int program;
    private int vp;
    private int light;
    private int buffer;
    /**
     * Zero when vertex arrays are not used; draw then sets the attribute pointers itself on each
     * call.
     */
    private int array;

    void load(Scene scene, boolean vertexArraysSupported) {
        program = scene.link(VERTEX, FRAGMENT);
        vp = GLES20.glGetUniformLocation(program, "uVP");
        light = GLES20.glGetUniformLocation(program, "uLight");
        int[] resources = new int[1];
        GLES20.glGenBuffers(1, resources, 0);
        buffer = resources[0];
        // Cleared first, so a load without vertex-array support never keeps an id from an earlier
        // load.
        array = 0;
        if (vertexArraysSupported) {
            GLES30.glGenVertexArrays(1, resources, 0);
            array = resources[0];
            GLES30.glBindVertexArray(array);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
            attributes();
            GLES30.glBindVertexArray(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    void draw(Scene scene, FoodCourtGlass glass, float cameraX, float cameraY,
              float cameraZ, float lighting) {
        // Skips drawing when the camera is more than 66 from the point at x -54, floor height, z
        // 378. It also skips when the box from x -73 to -37, y 8.7 to 13.35 and z 371.5 to 380.5
        // is outside the view planes.
        float dx = cameraX - -54f;
        float dy = cameraY - FoodCourtWindow.FLOOR_Y;
        float dz = cameraZ - 378f;
        if (dx * dx + dy * dy + dz * dz > 66f * 66f || !Mesh.visible(scene.planes,
                -73f, 8.7f, 371.5f, -37f, 13.35f, 380.5f)) return;
        ((Buffer) geometry).clear();
        for (FoodCourtWindow pane : glass.panes) {
            jamb(pane, pane.left);
            jamb(pane, pane.right);
            reveal(pane, pane.left, pane.center, false);
            reveal(pane, pane.center, pane.right, false);
            reveal(pane, pane.left, pane.center, true);
            reveal(pane, pane.center, pane.right, true);
        }
        // All frame pieces are written before any glass, so this count marks where the blended
        // range begins.
        int opaqueVertices = geometry.position() / COMPONENTS;
        for (FoodCourtWindow pane : glass.panes) {
            if (!pane.broken()) {
                glazing(pane, pane.left, pane.center);
                glazing(pane, pane.center, pane.right);
            } else if (pane.shatterAge() < FoodCourtWindow.SHATTER_SECONDS) {
                appendShards(pane, pane.shatterAge());
            }
        }
        int totalVertices = geometry.position() / COMPONENTS;
        ((Buffer) geometry).flip();
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vp, 1, false, scene.vp, 0);
        GLES20.glUniform1f(light, lighting);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, geometry.remaining() * Float.BYTES,
                geometry, GLES20.GL_STREAM_DRAW);
        // Without a vertex array, the pointers are set here against the buffer just bound.
        if (array != 0) GLES30.glBindVertexArray(array); else attributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, opaqueVertices);
        if (totalVertices > opaqueVertices) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Depth writes are off during the translucent pass, so overlapping glass and shards do
            // not hide each other by depth.
            GLES20.glDepthMask(false);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, opaqueVertices,
                    totalVertices - opaqueVertices);
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Without a vertex array, the two attribute arrays enabled by attributes() are disabled
        // again.
        if (array != 0) GLES30.glBindVertexArray(0); else {
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(2);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Position is three floats at byte 0 and color is four floats at byte 12 of each 28-byte
     * vertex, on attribute locations 0 and 2.
     */
    private static void attributes() {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, STRIDE, 12);
    }

    /**
     * Vertical quad at a fixed x, from sill to head height and from the outer face to 0.006 past
     * the inner face, built from two triangles.
     */
    private void jamb(FoodCourtWindow pane, float x) {
        float inner = pane.innerZ(x) + 0.006f;
        float outer = pane.outerZ(x);
        float head = pane.head(x);
        vertex(x, SILL, inner, JAMBS); vertex(x, SILL, outer, JAMBS);
        vertex(x, head, outer, JAMBS);
        vertex(x, SILL, inner, JAMBS); vertex(x, head, outer, JAMBS);
        vertex(x, head, inner, JAMBS);
    }

    /**
     * Horizontal strip between two x positions, either along the sill in ledge color or along the
     * sloping head in lintel color, with the same depth as the jambs.
     */
    private void reveal(FoodCourtWindow pane, float leftX, float rightX, boolean lintel) {
        float leftY = lintel ? pane.head(leftX) : SILL;
        float rightY = lintel ? pane.head(rightX) : SILL;
        float leftInner = pane.innerZ(leftX) + 0.006f;
        float rightInner = pane.innerZ(rightX) + 0.006f;
        float leftOuter = pane.outerZ(leftX);
        float rightOuter = pane.outerZ(rightX);
        float[] color = lintel ? LINTEL : LEDGE;
        vertex(leftX, leftY, leftInner, color);
        vertex(leftX, leftY, leftOuter, color);
        vertex(rightX, rightY, rightOuter, color);
        vertex(leftX, leftY, leftInner, color);
        vertex(rightX, rightY, rightOuter, color);
        vertex(rightX, rightY, rightInner, color);
    }

    /**
     * Full-height gradient glass from PANE_BOTTOM at the sill to PANE_TOP at the head. A thin
     * reflection stripe is written after it so that it blends on top. The stripe rises from 25 to
     * 31 percent of the height at the left end to 55 to 61 percent at the right, so an opening 2.0
     * tall places it 0.5 to 0.62 and 1.1 to 1.22 above the sill.
     */
    private void glazing(FoodCourtWindow pane, float leftX, float rightX) {
        float leftTop = pane.head(leftX);
        float rightTop = pane.head(rightX);
        quad(pane, leftX, rightX, SILL, SILL, leftTop, rightTop, PANE_BOTTOM, PANE_TOP);
        quad(pane, leftX, rightX,
                SILL + (leftTop - SILL) * 0.25f,
                SILL + (rightTop - SILL) * 0.55f,
                SILL + (leftTop - SILL) * 0.31f,
                SILL + (rightTop - SILL) * 0.61f,
                REFLECTION, REFLECTION);
    }

    /**
     * Two triangles at the pane depth paneZ, with the bottom edge in colorOne and the top edge in
     * colorTwo, so the color blends vertically.
     */
    private void quad(FoodCourtWindow pane, float leftX, float right, float leftYOne,
                      float rightYOne, float leftYTwo, float rightYTwo,
                      float[] colorOne, float[] colorTwo) {
        float leftZOne = pane.paneZ(leftX);
        float rightZOne = pane.paneZ(right);
        vertex(leftX, leftYOne, leftZOne, colorOne);
        vertex(right, rightYOne, rightZOne, colorOne);
        vertex(right, rightYTwo, rightZOne, colorTwo);
        vertex(leftX, leftYOne, leftZOne, colorOne);
        vertex(right, rightYTwo, rightZOne, colorTwo);
        vertex(leftX, leftYTwo, leftZOne, colorTwo);
    }

    private void appendShards(FoodCourtWindow pane, float age) {
        // Fully opaque until the last third of a second, then fading linearly to zero at
        // SHATTER_SECONDS; age 1.0 gives (1.18 - 1.0) * 3 = 0.54.
        float alpha = Math.min(1f, (FoodCourtWindow.SHATTER_SECONDS - age) * 3.0f);
        for (Shard shard : shards) {
            float x = pane.left + (pane.right - pane.left) * shard.x;
            // Horizontal drift adds the shard's own x velocity to 0.92 times the x part of the
            // inner face normal.
            float px = x + (shard.vx + pane.normalX(x) * 0.92f) * age;
            // Starts at its fraction of the opening height and follows an arc with constant
            // downward acceleration of 9.8, which is the 4.9 * age squared term.
            float py = SILL
                    + (pane.head(x) - SILL) * shard.y
                    + shard.vy * age - 4.9f * age * age;
            // Every shard z velocity is negative, so all shards move toward smaller z.
            float pz = pane.paneZ(x) + shard.vz * age;
            float spin = shard.rotation + shard.spin * age;
            float cos = (float) Math.cos(spin);
            float sin = (float) Math.sin(spin);
            // The triangle spins in its own plane, and that plane turns about the vertical axis at
            // 0.73 of the spin angle. This turning dims the shard from 0.98 when |flexX| is 1 down
            // to 0.72 when it is 0.
            float flexX = (float) Math.cos(spin * 0.73f);
            float flexZ = (float) Math.sin(spin * 0.73f);
            float brightness = 0.72f + Math.abs(flexX) * 0.26f;
            shardVertex(px, py, pz, -shard.size * 0.86f, -shard.size * 0.39f,
                    cos, sin, flexX, flexZ, brightness, alpha);
            shardVertex(px, py, pz, shard.size * 0.84f, -shard.size * 0.64f,
                    cos, sin, flexX, flexZ, brightness, alpha);
            // The third corner stays at full brightness, which gives each shard a highlight
            // gradient.
            shardVertex(px, py, pz, shard.size * 0.23f, shard.size * 0.91f,
                    cos, sin, flexX, flexZ, 1.0f, alpha);
        }
    }

    private void shardVertex(float px, float py, float pz, float u, float v,
                             float cos, float sin, float flexX, float flexZ,
                             float brightness, float alpha) {
        // Rotates the corner offset (u, v) by the spin angle, then spreads its horizontal part
        // across x and z by the turn of the shard's plane.
        float rx = u * cos - v * sin;
        float ry = u * sin + v * cos;
        geometry.put(px + rx * flexX).put(py + ry).put(pz + rx * flexZ)
                .put(0.62f * brightness).put(0.85f * brightness)
                .put(0.92f * brightness).put(alpha);
    }

    private void vertex(float x, float y, float z, float[] color) {
        geometry.put(x).put(y).put(z).put(color);
    }

    private static Shard[] makeShards() {
        // A fixed seed makes the shard set identical on every run.
        Random random = new Random(61483L);
        Shard[] created = new Shard[SHARD_COUNT];
        for (int i = 0; i < created.length; i++) {
            float x = random.nextFloat();
            float y = random.nextFloat();
            // Shards on the left half tend to move left and those on the right move right. The
            // bias spans plus or minus 1.45, with up to 0.85 of random jitter either way.
            float vx = (x - 0.5f) * 2.9f + random.nextFloat() * 1.7f - 0.85f;
            // Upward speed between 0 and 2.2, plus up to 1.05 more for shards high in the pane, or
            // 1.05 less for low ones.
            float vy = random.nextFloat() * 2.2f + (y - 0.5f) * 2.1f;
            float vz = -0.85f - random.nextFloat() * 4.0f;
            float size = 0.037f + random.nextFloat() * 0.123f;
            float rotation = random.nextFloat() * 6.28f;
            float spin = (random.nextFloat() - 0.5f) * 26.0f;
            created[i] = new Shard(x, y, vx, vy, vz, size, rotation, spin);
        }
        return created;
    }

    // x and y are fractions across the pane's width and height.
    private static final class Shard {
        final float x;
        final float y;
        /**
         * Velocity per second of shatter age along x, y and z.
         */
        final float vx;
        final float vy;
        final float vz;
        final float size;
        /**
         * Starting angle in radians; spin is added to it per second of age.
         */
        final float rotation;
        final float spin;

        Shard(float x, float y, float vx, float vy, float vz,
              float size, float rotation, float spin) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.size = size;
            this.rotation = rotation;
            this.spin = spin;
        }
    }
}
