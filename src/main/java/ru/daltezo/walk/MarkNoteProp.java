/*
 * Draws a small flat-shaded prop made of four coloured quads, posed by a cutscene clock so it
 * appears beside one actor and moves into the other's hand. load builds the shader, vertex buffer
 * and optional vertex array, and pose must be called before draw each frame. pose computes the
 * model matrix, nudges entries of the caller's rig array and writes a grip point and weight into
 * grip. draw renders only if the latest pose call found the prop visible.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class MarkNoteProp {
    private static final int STRIDE = 24;
    /**
     * Vertex colour is scaled by the uDay brightness, so the prop darkens with the scene.
     */
    private static final String VERTEX = "attribute vec3 aPos,aColor;uniform mat4 uMVP;uniform float uDay;varying mediump vec3 vColor;void main(){vColor=aColor*uDay;gl_Position=uMVP*vec4(aPos,1.);}";
    private static final String FRAGMENT = "precision mediump float;varying mediump vec3 vColor;void main(){gl_FragColor=vec4(vColor,1.);}";
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    private int program, buffer, vao, count, position, color;
    private int matrix, day;
    private boolean posed;

    void load(boolean vao3, HeroItemRenderer.ProgramLinker link) {
        program = link.link(VERTEX, FRAGMENT);
        position = GLES20.glGetAttribLocation(program, "aPos");
        color = GLES20.glGetAttribLocation(program, "aColor");
        matrix = GLES20.glGetUniformLocation(program, "uMVP");
        day = GLES20.glGetUniformLocation(program, "uDay");
        // Four panels of six vertices, each with six floats, give 144 floats or 576 bytes.
        FloatBuffer f = ByteBuffer.allocateDirect(24 * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Each panel is an upright quad from (x0,z0) to (x1,z1) horizontally and from y0 to y1
        // vertically, coloured with a packed 0xRRGGBB value.
        panel(f, -.132f, -.001f, -.007f, .015f, -.067f, .062f, 0xf8e5b3);
        panel(f, -.001f, .133f, .015f, -.010f, -.067f, .062f, 0xe8ca91);
        panel(f, -.109f, -.022f, .004f, .019f, .016f, .022f, 0x7e6a49);
        panel(f, -.074f, -.023f, .011f, .019f, -.010f, -.005f, 0x7e6a49);
        ((Buffer) f).flip();
        // After flip, 144 floats divided by 6 per vertex gives 24 vertices.
        count = f.remaining() / 6;
        int[] h = new int[1];
        GLES20.glGenBuffers(1, h, 0);
        buffer = h[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, f.remaining() * 4, f, GLES20.GL_STATIC_DRAW);
        vao = 0;
        if (vao3) {
            GLES30.glGenVertexArrays(1, h, 0);
            vao = h[0];
            GLES30.glBindVertexArray(vao);
            attributes();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * The prop shows only during the MARK_BOND shot, from 5.70 s until the cutscene reports it is
     * finished for saving.
     */
    static boolean visible(LiveCutscene live) {
        return live != null && live.shot == LiveCutscene.Shot.MARK_BOND &&
                !live.finishedForSave() && live.seconds() >= 5.70f;
    }

    /**
     * Runs on a timeline: reveal (5.70–6.02 s) grows the prop from .45 to full size and raises it,
     * lift (7.21–7.77 s) shifts three rig entries relative to their current values and sets
     * grip[3], give (7.74–8.36 s) moves the prop from beside mark to denis's hand, and wound
     * (8.38–8.92 s) moves the grip point and pitches the prop further.
     */
    void pose(LiveCutscene live, NpcSystem.Actor mark, Runner denis, float[] rig, float[] grip) {
        posed = mark != null && visible(live);
        if (!posed) return;
        float t = live.seconds();
        float lift = smooth(t, 7.21f, 7.77f);
        float give = smooth(t, 7.74f, 8.36f);
        float wound = smooth(t, 8.38f, 8.92f);
        rig[9] -= .09f * lift;
        rig[12] -= .13f * lift;
        rig[29] += .18f * lift;
        float lx = .170f + .022f * wound, ly = 1.126f + .064f * wound;
        float lz = -.490f + .130f * wound;
        grip[0] = lx;
        grip[1] = ly;
        grip[2] = lz;
        grip[3] = lift;
        float ch = (float) Math.cos(denis.heading), sh = (float) Math.sin(denis.heading);
        float ca = (float) Math.cos(mark.heading), sa = (float) Math.sin(mark.heading);
        // side is +1 or -1 depending on which way denis lies along the axis (cos, sin) of mark's
        // heading, which picks the side of mark the prop starts on.
        float side = Math.copySign(1f, (denis.x - mark.x) * ca + (denis.z - mark.z) * sa);
        float bowlX = .167f * side * mark.storyDogScale, bowlZ = -.46f * mark.storyDogScale;
        float sx = mark.x + ca * bowlX - sa * bowlZ;
        float sz = mark.z + sa * bowlX + ca * bowlZ;
        float reveal = smooth(t, 5.70f, 6.02f);
        float sy = mark.y + (.774f + .067f * reveal) * mark.storyDogScale;
        // The hand point is the grip offset rotated by denis's heading, with z pulled back by .019
        // and y raised by .026.
        float ex = denis.x + ch * lx - (lz - .019f) * sh;
        float ey = denis.y + ly + .026f;
        float ez = denis.z + sh * lx + (lz - .019f) * ch;
        float turned = mark.heading + 1.20f * side;
        float desired = denis.heading + .72f;
        // IEEEremainder wraps the heading gap into [-π, π], so the give blend turns the short way
        // round.
        float fit = (float) Math.IEEEremainder(desired - turned, Math.PI * 2.0);
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, mix(sx, ex, give),
                mix(sy, ey, give) + (float) Math.sin(Math.PI * give) * .065f, mix(sz, ez, give));
        Matrix.rotateM(model, 0, (float) Math.toDegrees(-turned - fit * give), 0f, 1f, 0f);
        // Matrix.rotateM takes degrees: pitch goes from -12 to -39 as wound rises, and roll from
        // -8 to +8 as give rises.
        Matrix.rotateM(model, 0, -12f - 27f * wound, 1f, 0f, 0f);
        Matrix.rotateM(model, 0, -8f + 16f * give, 0f, 0f, 1f);
        float appear = mix(.45f, 1f, reveal);
        Matrix.scaleM(model, 0, appear, appear, appear);
    }

    void draw(float[] vp, float[] light) {
        if (!posed || program == 0) return;
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrix, 1, false, mvp, 0);
        // Brightness falls with night but is floored at .56, so full night (which would give .48)
        // stays at .56.
        GLES20.glUniform1f(day, Math.max(.56f, 1f - .52f * light[0]));
        if (vao != 0) GLES30.glBindVertexArray(vao);
        else attributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        if (vao != 0) GLES30.glBindVertexArray(0);
        else {
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(color);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void attributes() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(color);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(color, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
    }

    /**
     * Two triangles share the corners (x0,y0,z0) and (x1,y1,z1) to make one quad.
     */
    private static void panel(FloatBuffer f, float x0, float x1, float z0, float z1, float y0, float y1,
                              int c) {
        point(f, x0, y0, z0, c);
        point(f, x1, y0, z1, c);
        point(f, x1, y1, z1, c);
        point(f, x0, y0, z0, c);
        point(f, x1, y1, z1, c);
        point(f, x0, y1, z0, c);
    }

    /**
     * Unpacks the red, green and blue bytes of c into floats from 0 to 1.
     */
    private static void point(FloatBuffer f, float x, float y, float z, int c) {
        f.put(x).put(y).put(z).put(((c >> 16) & 255) / 255f).put(((c >> 8) & 255) / 255f)
                .put((c & 255) / 255f);
    }

    /**
     * This is smoothstep over [a, b] and needs b > a. A time a quarter of the way through returns
     * .15625, and halfway returns .5.
     */
    private static float smooth(float t, float a, float b) {
        t = Math.max(0f, Math.min(1f, (t - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
