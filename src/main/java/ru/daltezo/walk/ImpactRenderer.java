/*
 * Draws the short-lived pieces of impact effects (shards, remains, spray, fragments and ground
 * stains) as flat-shaded coloured triangles, using one streamed draw call per frame. load must run
 * first, with a current GL context, to link the shader, find its uniforms, and create the vertex
 * buffer and, if asked, a vertex array. Each draw rebuilds one shared CPU-side float buffer from
 * the live pieces near the eye. append and its helpers write six floats per vertex, and draw then
 * uploads and renders that buffer. In the shader, colour is scaled by daylight and blended toward
 * a fixed grey as distance from the eye grows.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class ImpactRenderer {
    /**
     * Fog rises from 0 at 19 units to 1 at 72 units. Because draw skips pieces beyond 63 units,
     * the farthest drawn pieces are about 92% fogged.
     */
    private static final String VERTEX =
        "attribute vec3 aPos,aColor;uniform mat4 uVP;uniform vec3 uEye;uniform float uLight;"
      + "varying lowp vec3 vColor;void main(){gl_Position=uVP*vec4(aPos,1.);"
      + "float fog=smoothstep(19.,72.,length(aPos-uEye));"
      + "vColor=mix(aColor*uLight,vec3(.65,.73,.75)*uLight,fog);}";

    private static final String FRAGMENT =
        "precision mediump float;varying lowp vec3 vColor;"
      + "void main(){gl_FragColor=vec4(vColor,1.);}";

    /**
     * Each vertex takes six floats: position xyz, then colour rgb.
     */
    private static final int STRIDE = 24;
    /**
     * Four corners of an irregular tetrahedron. TRIANGLES lists its four faces, and FACE_LIGHT
     * gives one shade per face.
     */
    private static final float[] CORNERS = {
        -0.76f,-0.44f,-0.33f, 0.71f,-0.39f,-0.48f, 0.30f,-0.45f,0.71f, -0.16f,0.81f,0.11f
    };
    private static final int[] TRIANGLES = {0,1,2,0,3,1,1,3,2,2,3,0};
    private static final float[] FACE_LIGHT = {0.59f,0.81f,0.94f,1.05f};
    /**
     * Four corners at y=-1 form the base and four form the raised top. REMAINS_TRIANGLES builds 12
     * triangles from them, each shaded by the matching REMAINS_LIGHT entry.
     */
    private static final float[] REMAINS_CORNERS = {
        -0.65f,-1.0f,-1.11f, 0.59f,-1.0f,-0.78f, 0.52f,-1.0f,0.85f, -0.53f,-1.0f,1.22f,
        -0.38f,0.20f,-1.23f, 0.38f,0.39f,-0.61f, 0.33f,0.45f,0.67f, -0.43f,0.18f,1.04f
    };
    private static final int[] REMAINS_TRIANGLES = {
        0,1,2,0,2,3, 0,4,5,0,5,1, 1,5,6,1,6,2, 2,6,7,2,7,3, 3,7,4,3,4,0, 4,7,6,4,6,5
    };
    private static final float[] REMAINS_LIGHT = {
        .50f,.50f,.79f,.79f,.96f,.96f,.64f,.64f,.86f,.86f,1.18f,1.07f
    };
    /**
     * Corners 0, 1, 4 and 5 lie at z=-1 and corners 2, 3, 6 and 7 at z=+1, so the remains triangle
     * list turns these into a slab stretched along z.
     */
    private static final float[] FRAGMENT_CORNERS = {
        -1,-1,-1, 1,-0.91f,-1, 1,-1,1, -1,-0.89f,1,
        -0.94f,0.87f,-1, 0.95f,1,-1, 0.91f,0.91f,1, -0.96f,1,1
    };
    /**
     * This is the most vertices one piece can add: 36 for remains or fragments, or three per stain
     * point.
     */
    private static final int MAX_VERTICES = Math.max(
        REMAINS_TRIANGLES.length,
        ImpactEffects.STAIN_POINTS * 3);

    private final FloatBuffer vertices;
    /**
     * Scratch space for one piece's transformed corners, sized for the largest corner set of eight
     * corners.
     */
    private final float[] corners = new float[REMAINS_CORNERS.length];
    private int program;
    private int vpLocation;
    private int eyeLocation;
    private int lightLocation;
    private int vertexBuffer;
    private int vertexArray;

    /**
     * capacity is the number of pieces that must fit in one frame, each at its worst-case vertex
     * count.
     */
    ImpactRenderer(int capacity) {
        vertices = ByteBuffer.allocateDirect(MAX_VERTICES * capacity * STRIDE)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    }

    /**
     * With useVao, the attribute layout is recorded into the vertex array while the buffer is
     * bound, so draw only binds it. Otherwise draw sets the layout on every call.
     */
    void load(Scene scene, boolean useVao) {
        program = scene.link(VERTEX, FRAGMENT);
        vpLocation = GLES20.glGetUniformLocation(program, "uVP");
        eyeLocation = GLES20.glGetUniformLocation(program, "uEye");
        lightLocation = GLES20.glGetUniformLocation(program, "uLight");
        int[] handles = new int[1];
        GLES20.glGenBuffers(1, handles, 0);
        vertexBuffer = handles[0];
        vertexArray = 0;
        if (useVao) {
            GLES30.glGenVertexArrays(1, handles, 0);
            vertexArray = handles[0];
            GLES30.glBindVertexArray(vertexArray);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            attributes();
            GLES30.glBindVertexArray(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    void draw(Scene scene, ImpactEffects impact, float eyeX, float eyeY, float eyeZ,
            float daylight) {
        if (!impact.hasPieces()) return;
        vertices.clear();
        for (ImpactEffects.Piece p : impact.pieces) {
            if (p.life <= 0f) continue;
            float dx = p.x - eyeX;
            float dy = p.y - eyeY;
            float dz = p.z - eyeZ;
            // Dead pieces and pieces beyond 63 units are skipped. Comparing squared distances
            // avoids a square root.
            if (dx * dx + dy * dy + dz * dz <= 63f * 63f) append(p);
        }
        // Six floats make one vertex.
        int count = vertices.position() / 6;
        if (count == 0) return;
        // flip sets the limit to the written end and the position to 0, so the upload reads
        // exactly this frame's vertices.
        vertices.flip();

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vpLocation, 1, false, scene.vp, 0);
        GLES20.glUniform3f(eyeLocation, eyeX, eyeY, eyeZ);
        GLES20.glUniform1f(lightLocation, daylight);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The whole buffer is re-uploaded each frame; its size in bytes is the remaining float
        // count times 4.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining() * 4,
            vertices, GLES20.GL_STREAM_DRAW);
        if (vertexArray != 0) GLES30.glBindVertexArray(vertexArray);
        else attributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        if (vertexArray != 0) GLES30.glBindVertexArray(0);
        else {
            // Without a vertex array, this undoes the attribute state that attributes() enabled.
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(2);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Slot 0 reads position from byte 0 and slot 2 reads colour from byte 12 of each vertex, both
     * read from the currently bound array buffer.
     */
    private static void attributes() {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
    }

    private void append(ImpactEffects.Piece p) {
        // A stain adds geometry only once it is resting. Remains use the eight-corner block, and
        // spray and every other kind use the tetrahedron.
        if (p.kind == ImpactEffects.PieceKind.STAIN) {
            if (p.resting) appendStain(p);
            return;
        }
        if (p.kind == ImpactEffects.PieceKind.FRAGMENT) {
            appendFragment(p);
            return;
        }
        boolean remains = p.kind == ImpactEffects.PieceKind.REMAINS;
        boolean spray = p.kind == ImpactEffects.PieceKind.SPRAY;
        float[] source = remains ? REMAINS_CORNERS : CORNERS;
        float cosA = (float) Math.cos(p.angle);
        float sinA = (float) Math.sin(p.angle);
        // Wobble rolls the shape about its local x axis, so pieces of different radius tumble
        // differently. Resting remains get zero wobble, so they sit on their base.
        float wobble = remains && p.resting ? 0f : p.angle * 0.73f + p.radius * 42f;
        float wobbleCos = (float) Math.cos(wobble);
        float wobbleSin = (float) Math.sin(wobble);
        // Spray shrinks in its last moments. life*14 reaches 1 at a life of about 0.071, so at
        // life 0.035 the spray draws at half its radius.
        float scale = spray ? p.radius * Math.min(1f, p.life * 14f) : p.radius;
        // Each corner is rolled in y-z by wobble, turned about the vertical axis by angle, then
        // scaled and moved to the piece position.
        for (int i = 0; i < source.length; i += 3) {
            float lx = source[i];
            float ly = source[i + 1] * (spray ? 1.55f : 1f);
            float lz = source[i + 2];
            float y = ly * wobbleCos - lz * wobbleSin;
            float z = ly * wobbleSin + lz * wobbleCos;
            corners[i] = p.x + (lx * cosA - z * sinA) * scale;
            corners[i + 1] = p.y + y * scale;
            corners[i + 2] = p.z + (lx * sinA + z * cosA) * scale;
        }
        // Remains redden with size; a radius of 0.5 gives red 0.69.
        float red = spray ? 0.87f : remains ? 0.38f + p.radius * 0.62f :
            p.metal ? 0.43f : 0.69f;
        float green = spray ? 0.034f : remains ? 0.038f : p.metal ? 0.46f : 0.61f;
        float blue = spray ? 0.071f : remains ? 0.061f : p.metal ? 0.49f : 0.53f;
        int[] indices = remains ? REMAINS_TRIANGLES : TRIANGLES;
        float[] light = remains ? REMAINS_LIGHT : FACE_LIGHT;
        // Every three indices form one triangle, so i/3 selects that triangle's shade.
        for (int i = 0; i < indices.length; i++) {
            int vertex = indices[i] * 3;
            float shade = light[i / 3];
            vertices.put(corners[vertex]).put(corners[vertex + 1])
                .put(corners[vertex + 2]);
            vertices.put(red * shade).put(green * shade).put(blue * shade);
        }
    }

    private void appendFragment(ImpactEffects.Piece p) {
        boolean steel = p.fragment == ImpactEffects.Fragment.STEEL;
        boolean wood = p.fragment == ImpactEffects.Fragment.WOOD;
        float[] source = steel || wood ? FRAGMENT_CORNERS : REMAINS_CORNERS;
        // The fragment's z extent spans its length, and x and y scale by its radius, before the
        // shape is pitched and then turned by heading.
        float length = p.length * 0.5f;
        float cosY = (float) Math.cos(p.heading);
        float sinY = (float) Math.sin(p.heading);
        // lift is the clearance above the floor divided by the half-length, clamped to 0..1, and
        // it caps the pitch sine. For example, a clearance of 0.25 with a half-length of 0.5
        // limits the sine to 0.5, which is about 30 degrees of tilt.
        float lift = Math.max(0f, Math.min(1f,
            (p.y - p.floor - p.radius) / length));
        float verticalSin = p.resting ? 0f : Math.max(-lift, Math.min(lift,
            (float) Math.sin(p.angle)));
        // The cosine takes its sign from angle, so a piece can still flip end over end while its
        // sine is clamped.
        float verticalCos = p.resting ? 1f : (float) Math.copySign(
            Math.sqrt(1f - verticalSin * verticalSin),
            Math.cos(p.angle));
        for (int i = 0; i < source.length; i += 3) {
            float side = source[i] * p.radius;
            float thickness = source[i + 1] * p.radius;
            float end = source[i + 2] * length;
            // Wood tapers its far half to 64% width.
            if (wood && end > 0f) side *= 0.64f;
            float height = thickness * verticalCos - end * verticalSin;
            float horizontal = thickness * verticalSin + end * verticalCos;
            corners[i] = p.x + side * cosY + horizontal * sinY;
            corners[i + 1] = p.y + height;
            corners[i + 2] = p.z - side * sinY + horizontal * cosY;
        }
        for (int i = 0; i < REMAINS_TRIANGLES.length; i++) {
            int vertex = REMAINS_TRIANGLES[i] * 3;
            int face = i / 3;
            float shade = REMAINS_LIGHT[face];
            // Faces 2 and 3 cover the z=-1 end and faces 6 and 7 cover the z=+1 end, so wood shows
            // lighter cut grain at both ends.
            boolean cut = wood && (face == 2 || face == 3 || face == 6
                || face == 7);
            float red = steel ? 0.46f : cut ? 0.68f : wood ? 0.36f : 0.24f;
            float green = steel ? 0.52f : cut ? 0.50f : wood ? 0.24f : 0.38f;
            float blue = steel ? 0.48f : cut ? 0.28f : wood ? 0.14f : 0.17f;
            vertices.put(corners[vertex]).put(corners[vertex + 1])
                .put(corners[vertex + 2]);
            vertices.put(red * shade).put(green * shade).put(blue * shade);
        }
    }

    private void appendStain(ImpactEffects.Piece p) {
        // Builds a fan of STAIN_POINTS triangles around the piece centre, each written as centre,
        // point i+1, point i. The modulo joins the last point back to the first to close the ring.
        for (int i = 0; i < ImpactEffects.STAIN_POINTS; i++) {
            vertices.put(p.x).put(p.y).put(p.z);
            vertices.put(0.31f).put(0.014f).put(0.026f);
            appendStainEdge(p.stainVertices, (i + 1) % ImpactEffects.STAIN_POINTS);
            appendStainEdge(p.stainVertices, i);
        }
    }

    private void appendStainEdge(float[] source, int point) {
        int vertex = point * 3;
        vertices.put(source[vertex]).put(source[vertex + 1])
            .put(source[vertex + 2]);
        // Edge red cycles through 0.46, 0.487 and 0.514 by point index mod 3, giving a mottled rim
        // around the darker centre.
        float variation = 0.46f + (point % 3) * 0.027f;
        vertices.put(variation).put(0.023f).put(0.043f);
    }
}
