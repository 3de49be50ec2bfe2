/*
 * Uploads the trail's CPU-built vertices into one streamed buffer each frame and draws them with a
 * shader that turns the width and life attributes into a flickering fiery band. load must run
 * first, on the GL thread, to link the program, find the attribute and uniform locations and
 * create the buffer, plus a vertex array object when useVao is set. draw then fills, uploads and
 * draws the buffer and resets the GL state it changed.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws {@link BladeTrail} as a camera-visible emissive ribbon. */
final class BladeTrailRenderer {
    /**
     * Bytes per vertex: five floats of four bytes each.
     */
    private static final int STRIDE = BladeTrail.FLOATS_PER_VERTEX * 4;
    /**
     * Sized for the trail's largest possible output, so writeVertices always fits in it.
     */
    private final FloatBuffer vertices = ByteBuffer
            .allocateDirect(BladeTrail.MAX_VERTICES * STRIDE)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private int program, buffer, array, position, ribbon, vpUniform;

    void load(boolean useVao, HeroItemRenderer.ProgramLinker linker) {
        // The fragment shader keeps colour where the wavy width lies roughly between 0.07 and 0.99
        // and brightens a core near 0.61. It scales alpha by life, so the band fades as slices
        // age, and the colour is premultiplied by alpha.
        program = linker.link(
                "attribute vec3 aPos; attribute vec2 aRibbon; uniform mat4 uVP;\n"
                        + "varying mediump vec2 vRibbon;\n"
                        + "void main(){vRibbon=aRibbon; gl_Position=uVP*vec4(aPos,1.);}",
                "precision mediump float; varying mediump vec2 vRibbon;\n"
                        + "void main(){\n"
                        + "    float width=vRibbon.x, life=vRibbon.y;\n"
                        + "    float waviness=sin(31.*life+width*17.)*.039+sin(64.*life-width*23.)*.021;\n"
                        + "    float across=width+waviness*(1.-.7*life);\n"
                        + "    float fire=smoothstep(.07,.32,across)*(1.-smoothstep(.79,.99,across));\n"
                        + "    float filaments=.67+.33*sin(width*49.-life*27.+1.9*sin(life*34.));\n"
                        + "    float core=1.-smoothstep(.052,.29,abs(across-(.61+.055*life)));\n"
                        + "    vec3 ember=mix(vec3(.88,.16,.018),vec3(1.,.46,.052),filaments);\n"
                        + "    vec3 tint=mix(ember,vec3(1.,.94,.56),core*(.52+.47*life));\n"
                        + "    float alpha=fire*(.65+.35*core)*pow(max(0.,life),.83);\n"
                        + "    gl_FragColor=vec4(tint*alpha,alpha);\n"
                        + "}");
        position = GLES20.glGetAttribLocation(program, "aPos");
        ribbon = GLES20.glGetAttribLocation(program, "aRibbon");
        vpUniform = GLES20.glGetUniformLocation(program, "uVP");
        int[] handle = new int[1];
        GLES20.glGenBuffers(1, handle, 0);
        buffer = handle[0];
        array = 0;
        // With a VAO the attribute layout is recorded once here; without one, draw sets the layout
        // on every call.
        if (useVao) {
            GLES30.glGenVertexArrays(1, handle, 0);
            array = handle[0];
            GLES30.glBindVertexArray(array);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
            attributes();
            GLES30.glBindVertexArray(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    void draw(float[] vp, BladeTrail trail) {
        if (trail.empty()) return;
        ((Buffer) vertices).clear();
        trail.writeVertices(vertices);
        // The vertex count comes from how far writeVertices moved the position; a trail whose
        // slices never join yields 0, and nothing is drawn.
        int count = vertices.position() / BladeTrail.FLOATS_PER_VERTEX;
        if (count == 0) return;
        ((Buffer) vertices).flip();
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vpUniform, 1, false, vp, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining()
                * Float.BYTES, vertices, GLES20.GL_STREAM_DRAW);
        if (array != 0) GLES30.glBindVertexArray(array);
        else attributes();
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE as the source factor matches the shader's premultiplied output.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so the translucent ribbon does not hide what is drawn after it;
        // they are switched back on right after the draw.
        GLES20.glDepthMask(false);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Resets the blend function to straight alpha blending once the ribbon is drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (array != 0) GLES30.glBindVertexArray(0);
        else {
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(ribbon);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void attributes() {
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT,
                false, STRIDE, 0);
        GLES20.glEnableVertexAttribArray(ribbon);
        // The ribbon pair starts 12 bytes in, after the three position floats.
        GLES20.glVertexAttribPointer(ribbon, 2, GLES20.GL_FLOAT,
                false, STRIDE, 12);
    }
}
