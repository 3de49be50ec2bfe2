/*
 * Draws the hall move's expanding ring as one triangle strip. load links the shader, looks up its
 * locations and uploads a unit annulus to a static vertex buffer. Each frame, draw places and
 * scales that annulus at HallMoves' impact point through uPulse, picks the color by move type and
 * fades it by waveAlpha. draw does nothing until load has produced a program, and both use GLES20,
 * so they need a current GL context.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Expanding impact rings drawn at the contact point of a hall move. */
final class HallPulseRenderer {
    private static final int SEGMENTS = 36;
    /**
     * Two vertices per step over 37 steps, where the last step repeats the first angle to close
     * the strip: 74 vertices.
     */
    private static final int COUNT = (SEGMENTS + 1) * 2;
    /**
     * aRing.xy is a unit offset laid in the XZ plane, scaled by uPulse.w and moved to uPulse.xyz;
     * aRing.z carries the edge value to the fragment shader.
     */
    private static final String VERTEX = "attribute vec3 aRing;uniform mat4 uVP;uniform vec4 uPulse;"
            + "varying mediump float vEdge;void main(){vEdge=aRing.z;"
            + "vec3 p=uPulse.xyz+vec3(aRing.x,0.,aRing.y)*uPulse.w;"
            + "gl_Position=uVP*vec4(p,1.);}";
    /**
     * The band fades in from the inner edge (0) to 0.26 and fades out between 0.58 and the outer
     * edge (1), giving a soft ring inside the annulus.
     */
    private static final String FRAGMENT = "precision mediump float;uniform vec4 uColor;"
            + "varying mediump float vEdge;void main(){float band=smoothstep(0.,.26,vEdge)"
            + "*(1.-smoothstep(.58,1.,vEdge));gl_FragColor=vec4(uColor.rgb,uColor.a*band);}";
    private int program;
    private int buffer;
    private int ring;
    private int vp;
    private int pulse;
    private int color;

    void load(HeroItemRenderer.ProgramLinker linker) {
        program = linker.link(VERTEX, FRAGMENT);
        ring = GLES20.glGetAttribLocation(program, "aRing");
        vp = GLES20.glGetUniformLocation(program, "uVP");
        pulse = GLES20.glGetUniformLocation(program, "uPulse");
        color = GLES20.glGetUniformLocation(program, "uColor");
        FloatBuffer data = ByteBuffer.allocateDirect(COUNT * 3 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (int i = 0; i <= SEGMENTS; i++) {
            // 0.17453… radians is 10 degrees, so 36 steps cover the full circle and i = 36 lands
            // back on i = 0.
            double angle = i * 0.17453292519943295;
            float x = (float) Math.cos(angle);
            float z = (float) Math.sin(angle);
            // Outer vertex at radius 1 with edge 1, then inner vertex at radius 0.81 with edge 0,
            // alternating for the strip.
            data.put(x).put(z).put(1f);
            data.put(x * 0.81f).put(z * 0.81f).put(0f);
        }
        ((Buffer) data).flip();
        int[] handle = new int[1];
        GLES20.glGenBuffers(1, handle, 0);
        buffer = handle[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.remaining() * 4, data,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    void draw(float[] viewProjection, HallMoves moves) {
        float radius = moves.waveRadius();
        // A zero radius means no wave is alive; a zero program means load has not produced one.
        if (program == 0 || radius <= 0f) return;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vp, 1, false, viewProjection, 0);
        GLES20.glUniform4f(pulse, moves.impactX, moves.impactY, moves.impactZ, radius);
        float alpha = moves.waveAlpha();
        if (moves.resonanceWave()) {
            // Cyan for the resonance wave.
            GLES20.glUniform4f(color, 0.39f, 0.91f, 1.00f, 0.90f * alpha);
        } else {
            // Amber for the landing wave.
            GLES20.glUniform4f(color, 1.00f, 0.71f, 0.32f, 0.78f * alpha);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glEnableVertexAttribArray(ring);
        GLES20.glVertexAttribPointer(ring, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off for the translucent ring and back on afterwards, along with
        // blending disabled and the buffer unbound.
        GLES20.glDepthMask(false);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, COUNT);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(ring);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
