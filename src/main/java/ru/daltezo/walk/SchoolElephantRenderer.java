/*
 * Draws one animated elephant model with GLES 2 or 3. load links a shader pair, uploads the mesh
 * once into a vertex buffer and an index buffer, and can record the attribute layout in a vertex
 * array object. draw culls by distance and frustum, sets per-frame uniforms and issues two indexed
 * draws over the one index buffer. release deletes the GL objects. The vertex shader bends
 * vertices by a per-vertex kind and weight, turns the model to a fixed heading and lights it from
 * a four-value sky vector, so load must run before draw.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

final class SchoolElephantRenderer {
    /**
     * aMotion.x picks the deformation (kinds 0 to 3; negative kinds are not deformed and skip
     * lighting) and aMotion.y scales it, while uMotion carries the phase and the greeting amount;
     * aUv serves as the normal. Kind 1 offsets grow with w*w, so w=0 stays fixed and w=1 moves
     * fully, and its normal turns about x by 0.40*g*w. Kind 2 turns its normal by an unnormalised
     * pair, which is why lighting normalises n before the dot product. Negative kinds keep their
     * raw colour, with alpha cut by up to 54% as uDayCycle.x rises.
     */
    private static final String VERTEX =
            "attribute vec3 aPos,aUv;attribute vec4 aColor;attribute vec2 aMotion;\n" +
            "uniform mat4 uVP;uniform vec3 uOrigin;uniform vec2 uHeading,uMotion;uniform vec4 uDayCycle;\n" +
            "varying mediump vec4 vColor;\n" +
            "vec2 turn(vec2 p,vec2 cs){return vec2(cs.x*p.x-cs.y*p.y,cs.y*p.x+cs.x*p.y);}\n" +
            "void main(){\n" +
            "  vec3 p=aPos,n=aUv;float kind=aMotion.x,w=aMotion.y,t=uMotion.x,g=uMotion.y;\n" +
            "  if(kind==1.){\n" +
            "    float curve=w*w; p.x+=curve*(.050*sin(t*.8+w*2.)+.055*g);\n" +
            "    p.y+=curve*(.030*sin(t*1.2+w*1.1)+.56*g);p.z+=curve*.13*g;\n" +
            "    float a=.40*g*w; n.yz=turn(n.yz,vec2(cos(a),sin(a)));\n" +
            "  }else if(kind==2.){\n" +
            "    float a=w*(.092*sin(t*1.2)+.16*g);p.z+=a;p.y+=.035*g*abs(w);\n" +
            "    n.xz=turn(n.xz,vec2(1.,-.37*a));\n" +
            "  }else if(kind==3.)p.x+=w*.123*sin(t*1.6-w);\n" +
            "  else if(kind==0.)p.x*=1.+w*.008*sin(t*.8);\n" +
            "  p.xz=turn(p.xz,uHeading);n.xz=turn(n.xz,uHeading);\n" +
            "  vec3 sun=normalize(vec3(uDayCycle.z,.68+.31*abs(uDayCycle.w),uDayCycle.w));\n" +
            "  float diffuse=max(dot(normalize(n),sun),0.);\n" +
            "  vec3 tint=mix(vec3(.89,.92,.95),vec3(.42,.51,.66),uDayCycle.x);\n" +
            "  tint+=uDayCycle.y*vec3(.13,.053,.012);\n" +
            "  vec3 skin=aColor.rgb*tint*(.73+.36*diffuse+.075*max(n.y,0.));\n" +
            "  vColor=kind<0.?vec4(aColor.rgb,aColor.a*(1.-.54*uDayCycle.x)):vec4(skin,aColor.a);\n" +
            "  gl_Position=uVP*vec4(uOrigin+p,1.);\n" +
            "}";
    private static final String FRAGMENT =
            "precision mediump float;varying mediump vec4 vColor;" +
            "void main(){gl_FragColor=vColor;}";
    /**
     * The heading is constant, so its cosine and sine are computed once and passed as the rotation
     * pair that turn uses in the shader.
     */
    private static final float COS = (float) Math.cos(SchoolElephant.HEADING);
    private static final float SIN = (float) Math.sin(SchoolElephant.HEADING);
    /**
     * Models farther than this from the camera in the horizontal plane are skipped, comparing
     * squared distances against 82 squared, 6724.
     */
    private static final float DRAW_RADIUS = 82f;
    /**
     * Each vertex holds nine 4-byte slots, 36 bytes: position at 0, normal at 12, four
     * unsigned-byte colour channels packed into the one slot at 24, and motion at 28.
     */
    private static final int STRIDE = 9 * Float.BYTES;
    private final int[] buffers = new int[2];
    private int indexCount, shadowCount, program, vertexArray;
    private int position, normal, colour, animation;
    private int projection, origin, heading, motion, light;

    void load(Scene scene, boolean vertexArrays) {
        // Handles are zeroed first so that draw and release start from a clean state; draw returns
        // early while program is 0.
        buffers[0] = buffers[1] = vertexArray = program = 0;
        program = scene.link(VERTEX, FRAGMENT);
        position = GLES20.glGetAttribLocation(program, "aPos");
        normal = GLES20.glGetAttribLocation(program, "aUv");
        colour = GLES20.glGetAttribLocation(program, "aColor");
        animation = GLES20.glGetAttribLocation(program, "aMotion");
        projection = GLES20.glGetUniformLocation(program, "uVP");
        origin = GLES20.glGetUniformLocation(program, "uOrigin");
        heading = GLES20.glGetUniformLocation(program, "uHeading");
        motion = GLES20.glGetUniformLocation(program, "uMotion");
        light = GLES20.glGetUniformLocation(program, "uDayCycle");
        SchoolElephantMesh mesh = SchoolElephantMesh.build();
        // The index count is in shorts, and the first shadowCount of them form the blended span
        // drawn before the opaque rest.
        indexCount = mesh.triangles.remaining();
        shadowCount = mesh.shadeIndices;
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        // The vertex array is bound before the element buffer, so that binding is recorded inside
        // it.
        if (vertexArrays) {
            int[] loadedVertexArray = new int[1];
            GLES30.glGenVertexArrays(1, loadedVertexArray, 0);
            vertexArray = loadedVertexArray[0];
            GLES30.glBindVertexArray(vertexArray);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // glBufferData takes a size in bytes, so the vertex buffer's remaining() is used as bytes,
        // while the index count in shorts is doubled below.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.vertices.remaining(), mesh.vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.triangles.remaining() * 2, mesh.triangles, GLES20.GL_STATIC_DRAW);
        if (vertexArray != 0) {
            attributes();
            // The vertex array is unbound before GL_ELEMENT_ARRAY_BUFFER is cleared below; in the
            // other order the element buffer would be detached from it.
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    void draw(Scene scene, SchoolElephant elephant, float camX, float camY, float camZ, float[] sky) {
        if (program == 0 || !elephant.present) return;
        float x = SchoolElephant.X, y = elephant.floor, z = SchoolElephant.Z;
        float dx = camX - x, dz = camZ - z;
        if (dx * dx + dz * dz > DRAW_RADIUS * DRAW_RADIUS) return;
        // Frustum test on a box 6.4 wide and deep and 2.75 tall around the model's base.
        if (!Mesh.visible(scene.planes, x - 3.2f, y, z - 3.2f, x + 3.2f, y + 2.75f, z + 3.2f)) return;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(projection, 1, false, scene.vp, 0);
        GLES20.glUniform3f(origin, x, y, z);
        GLES20.glUniform2f(heading, COS, SIN);
        GLES20.glUniform2f(motion, elephant.phase(), elephant.greeting());
        // sky must hold at least four floats: x blends the tint toward blue and fades
        // negative-kind alpha, y adds a warm tint, and z and w set the sun's horizontal direction.
        GLES20.glUniform4fv(light, 1, sky, 0);
        // Without a vertex array, the buffers and attribute pointers are set again on every draw.
        if (vertexArray != 0) {
            GLES30.glBindVertexArray(vertexArray);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
            attributes();
        }
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The blended span is drawn first with the depth test on but depth writes off, so it
        // cannot hide the opaque triangles drawn after it.
        GLES20.glDepthMask(false);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, shadowCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        // The byte offset is shadowCount * 2 because the indices are unsigned shorts.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount - shadowCount,
                GLES20.GL_UNSIGNED_SHORT, shadowCount * 2);
        if (vertexArray != 0) {
            GLES30.glBindVertexArray(0);
        } else {
            // Disabling the arrays and unbinding keeps this layout from carrying into later draws
            // that use other buffers.
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(normal);
            GLES20.glDisableVertexAttribArray(colour);
            GLES20.glDisableVertexAttribArray(animation);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    private void attributes() {
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, STRIDE, 3 * Float.BYTES);
        // Colour is four normalised unsigned bytes, so 255 reads as 1.0 in the shader.
        GLES20.glVertexAttribPointer(colour, 4, GLES20.GL_UNSIGNED_BYTE, true,
                STRIDE, 6 * Float.BYTES);
        GLES20.glVertexAttribPointer(animation, 2, GLES20.GL_FLOAT, false,
                STRIDE, 7 * Float.BYTES);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glEnableVertexAttribArray(colour);
        GLES20.glEnableVertexAttribArray(animation);
    }

    void release() {
        // Only nonzero handles are deleted, and all are reset to 0, so draw stops and a second
        // release does nothing.
        if (vertexArray != 0) GLES30.glDeleteVertexArrays(1, new int[]{vertexArray}, 0);
        if (buffers[0] != 0) GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        buffers[0] = buffers[1] = vertexArray = program = 0;
    }
}
