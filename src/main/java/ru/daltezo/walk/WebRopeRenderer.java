/*
 * Draws a sagging rope between a hand point and an anchor as a ribbon of constant on-screen width.
 * load links the shaders, looks up their locations and uploads a fixed strip of (t, side)
 * vertices, recording the attribute setup in a vertex array when one is allowed. draw sets
 * per-frame uniforms, including a sag derived from slack, and draws the strip. The vertex shader
 * bends the strip into a parabola in world space and widens it across the screen in pixels. load
 * must run first; until then draw returns at once because program is 0.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class WebRopeRenderer {
    private static final int SEGMENTS = 20;
    /**
     * Two vertices per segment end, on sides -1 and +1: 2 × 21 = 42.
     */
    private static final int VERTICES = 2 * (SEGMENTS + 1);
    /**
     * The centre subtracts 4·drop·t(1−t), so the midpoint sags by exactly drop; tangent is its
     * derivative. screenTangent is the quotient-rule derivative of the perspective divide, scaled
     * to pixels. Multiplying the offset by clip.w and dividing by the viewport makes it a pixel
     * offset after the divide. Half-width is 0.019 world units converted to pixels, clamped to
     * 1.12–2.35 px, and narrowed to 70% within 0.26 units of either end.
     */
    private static final String VERTEX =
            "attribute vec2 aPos; uniform mat4 uVP;\n"
            + "uniform vec3 uHand, uAnchor, uEye; uniform vec2 uViewport, uCurve;\n"
            + "varying mediump vec2 vRope;\n"
            + "void main() {\n"
            + "    float t = aPos.x, drop = uCurve.x;\n"
            + "    vec3 center = mix(uHand, uAnchor, t) - vec3(0., 4. * drop * t * (1. - t), 0.);\n"
            + "    vec3 tangent = uAnchor - uHand - vec3(0., 4. * drop * (1. - 2. * t), 0.);\n"
            + "    vec4 clip = uVP * vec4(center, 1.);\n"
            + "    vec4 slope = uVP * vec4(tangent, 0.);\n"
            + "    vec2 screenTangent = (slope.xy * clip.w - clip.xy * slope.w) * uViewport;\n"
            + "    vec2 across = vec2(screenTangent.y, -screenTangent.x);\n"
            + "    across /= max(.001, length(across));\n"
            + "    vec3 verticalScale = vec3(uVP[0].y, uVP[1].y, uVP[2].y);\n"
            + "    float pixelsPerMetre = .5 * uViewport.y * length(verticalScale) / max(.65, length(uEye - center));\n"
            + "    float halfWidth = clamp(.019 * pixelsPerMetre, 1.12, 2.35);\n"
            + "    float fromTip = min(t, 1. - t) * uCurve.y;\n"
            + "    halfWidth *= mix(.70, 1., smoothstep(0., .26, fromTip));\n"
            + "    clip.xy += across * (2. * halfWidth * aPos.y * clip.w) / uViewport;\n"
            + "    gl_Position = clip;\n"
            + "    vRope = vec2(aPos.y, t * uCurve.y);\n"
            + "}";
    /**
     * vRope.x runs −1..1 across the rope and vRope.y is the distance along it. edge darkens the
     * outer band beyond 0.51, twist adds a spiral ripple, and shine is a highlight shifted 0.18
     * toward one side.
     */
    private static final String FRAGMENT =
            "precision mediump float; varying mediump vec2 vRope;\n"
            + "void main() {\n"
            + "    float edge = smoothstep(.51, .98, abs(vRope.x));\n"
            + "    float twist = sin(11. * vRope.y + 2.8 * vRope.x);\n"
            + "    float shine = 1. - smoothstep(.06, .55, abs(vRope.x + .18 + .07 * twist));\n"
            + "    vec3 body = vec3(.88, .94, .95) + .014 * twist;\n"
            + "    vec3 silk = mix(body, vec3(.27, .35, .41), edge);\n"
            + "    gl_FragColor = vec4(silk + shine * vec3(.092, .056, .043), 1.);\n"
            + "}";
    private int program, vp, hand, anchor, eye, viewport, curve, position;
    private int buffer;
    private int vertexArray;

    /**
     * Needs a current GL context; vertexArrays must only be true when GLES 3.0 calls are
     * available.
     */
    void load(Scene scene, boolean vertexArrays) {
        program = scene.link(VERTEX, FRAGMENT);
        position = GLES20.glGetAttribLocation(program, "aPos");
        vp = GLES20.glGetUniformLocation(program, "uVP");
        hand = GLES20.glGetUniformLocation(program, "uHand");
        anchor = GLES20.glGetUniformLocation(program, "uAnchor");
        eye = GLES20.glGetUniformLocation(program, "uEye");
        viewport = GLES20.glGetUniformLocation(program, "uViewport");
        curve = GLES20.glGetUniformLocation(program, "uCurve");

        // Strip of (t, side) pairs; the vertex shader bends and widens it into the rope.
        FloatBuffer mesh = ByteBuffer.allocateDirect(VERTICES * 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // t steps 0, 0.05, …, 1, with both sides emitted at each step.
        for (int index = 0; index <= SEGMENTS; index++) {
            float t = index / (float) SEGMENTS;
            mesh.put(t).put(-1f); mesh.put(t).put(1f);
        }
        ((Buffer) mesh).flip();
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        buffer = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        // 42 vertices × 2 floats × 4 bytes = 336 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTICES * 8, mesh, GLES20.GL_STATIC_DRAW);
        vertexArray = 0;
        // The vertex array records the enabled attribute and the pointer into the buffer bound
        // above.
        if (vertexArrays) {
            GLES30.glGenVertexArrays(1, buffers, 0);
            vertexArray = buffers[0];
            GLES30.glBindVertexArray(vertexArray);
            bindPosition();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    void draw(Scene scene, float handX, float handY, float handZ,
              float anchorX, float anchorY, float anchorZ, float lineLength,
              float cameraX, float cameraY, float cameraZ) {
        int width = scene.width, height = scene.height;
        if (program == 0 || width <= 0 || height <= 0) return;
        float dx = anchorX - handX, dy = anchorY - handY, dz = anchorZ - handZ;
        float squaredSpan = dx * dx + dy * dy + dz * dz;
        // Needs a span above 0.02 that is finite; writing the test negated also rejects NaN.
        if (!(squaredSpan > 4e-4f && squaredSpan < Float.POSITIVE_INFINITY)) return;
        float span = (float) Math.sqrt(squaredSpan);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(this.vp, 1, false, scene.vp, 0);
        GLES20.glUniform3f(hand, handX, handY, handZ);
        GLES20.glUniform3f(anchor, anchorX, anchorY, anchorZ);
        GLES20.glUniform3f(eye, cameraX, cameraY, cameraZ);
        GLES20.glUniform2f(viewport, width, height);
        GLES20.glUniform2f(curve, slackDrop(span, lineLength), span);
        // Without a vertex array, the buffer and attribute are rebound on each draw and undone
        // afterwards.
        if (vertexArray != 0) GLES30.glBindVertexArray(vertexArray);
        else { GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer); bindPosition(); }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES);
        if (vertexArray != 0) GLES30.glBindVertexArray(0);
        else { GLES20.glDisableVertexAttribArray(position);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0); }
    }

    // Sag of the rope's midpoint from its unused length, capped relative to the span.
    private static float slackDrop(float span, float lineLength) {
        // Uses the shallow-parabola arc-length relation, so sag ≈ √(3·span·excess/8). For example,
        // span 10 and length 10.2 give √0.75 ≈ 0.87. Length 12 gives √7.5 ≈ 2.74, which is capped
        // to 0.2 × 10 = 2.
        float excess = lineLength > span ? lineLength - span : 0f;
        float sag = (float) Math.sqrt(0.375f * span * excess);
        return Math.min(sag, Math.min(3.2f, 0.2f * span));
    }

    /**
     * Tightly packed (t, side) pairs at offset 0 of whatever buffer is bound to GL_ARRAY_BUFFER,
     * so the rope buffer must be bound first.
     */
    private void bindPosition() {
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, 0);
    }
}
