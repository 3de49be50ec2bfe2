/*
 * Builds and draws two small static detail meshes placed at fixed world spots: a doorway anchored
 * near the hay site entry and a set of rooftop fixtures. load bakes both into one interleaved
 * vertex buffer (door first, then roof), links the shader and looks up its locations, and can
 * record the attribute setup in a vertex array object. draw culls each mesh by distance and by
 * frustum, sets the per-frame uniforms and issues one draw call per visible mesh, with uOrigin
 * moving model-space vertices into the world. release deletes the GL objects and zeroes the
 * handles, so a later draw returns at once; every call needs a current GL context.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class RoofHayDetailsRenderer {
    /**
     * RANGE_SQUARED is compared with squared distances, so no square root is taken; 104 units
     * gives 10816. The door's height is not a constant because it is sampled from the terrain in
     * load.
     */
    private static final float RANGE_SQUARED = 104F * 104F, DOOR_X = 290.297F,
            DOOR_Z = 376.8F, HAY_X = 294.5F, HAY_Y = 58.55F, HAY_Z = 379.1F;
    /**
     * Nine floats per vertex (position, normal, color) make 36 bytes; Geometry sizes its buffers
     * with this and attributes() uses it for the offsets 0, 12 and 24.
     */
    private static final int STRIDE = 9 * Float.BYTES;
    /**
     * Terrain height at RoofHaySite.ENTRY_X and DOOR_Z, used both as the door's origin height and
     * in its culling box.
     */
    private float doorFloor;
    /**
     * A program value of zero means the renderer is not loaded or has been released, and draw does
     * nothing.
     */
    private int program, viewProjection, origin, eyePosition, dayCycle;
    /**
     * normal holds the location of the shader's aUv attribute, which carries the face normal.
     * doorVertices is also the first vertex of the roof inside the shared buffer.
     */
    private int position, normal, color, vertexBuffer, vertexArray, doorVertices, roofVertices;

    void load(Scene scene, boolean vertexArrays) {
        doorFloor = scene.world.floor(RoofHaySite.ENTRY_X, DOOR_Z);
        program = scene.link(VERTEX, FRAGMENT);
        viewProjection = GLES20.glGetUniformLocation(program, "uVP");
        origin = GLES20.glGetUniformLocation(program, "uOrigin");
        eyePosition = GLES20.glGetUniformLocation(program, "uEye");
        dayCycle = GLES20.glGetUniformLocation(program, "uDayCycle");
        position = GLES20.glGetAttribLocation(program, "aPos");
        normal = GLES20.glGetAttribLocation(program, "aUv");
        color = GLES20.glGetAttribLocation(program, "aColor");
        var door = buildDoor();
        var hay = buildRoof();
        // After finish() flips a buffer, remaining() is the number of floats written, so dividing
        // by 9 gives vertices; for example, one box writes 6 faces × 6 vertices = 324 floats.
        doorVertices = door.remaining() / 9;
        roofVertices = hay.remaining() / 9;
        // The upload is sized from the real vertex counts, not from the larger capacities passed
        // to Geometry.
        int bytes = (doorVertices + roofVertices) * STRIDE;
        var meshBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) meshBuffer.put(door).put(hay)).flip();
        var ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        vertexBuffer = ids[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // meshBuffer was flipped just before, so the upload reads from position 0 through all
        // bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytes, meshBuffer, GLES20.GL_STATIC_DRAW);
        vertexArray = 0;
        // With vertex arrays the attribute setup is recorded once here; without them draw sets it
        // up again every frame.
        if (vertexArrays) {
            GLES30.glGenVertexArrays(1, ids, 0);
            vertexArray = ids[0];
            GLES30.glBindVertexArray(vertexArray);
            attributes();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * dayTint feeds uDayCycle: x blends the light tint and fog toward their night colors, y adds a
     * warm tint, and z and w shape the sun direction.
     */
    void draw(Scene scene, float cameraX, float cameraY, float cameraZ, float[] dayTint) {
        if (program == 0) return;
        // Each mesh is drawn only if it is within range and its world-space bounding box passes
        // the frustum test; the box reaches a little past the geometry built in buildDoor.
        boolean drawDoor = inRange(cameraX - DOOR_X, cameraY - doorFloor, cameraZ - DOOR_Z)
                && Mesh.visible(scene.planes, DOOR_X - 1.21F, doorFloor, DOOR_Z - 1.24F,
                DOOR_X + 0.1F, doorFloor + 2.77F, DOOR_Z + 1.24F);
        boolean drawRoof = inRange(cameraX - HAY_X, cameraY - HAY_Y, cameraZ - HAY_Z)
                && Mesh.visible(scene.planes, HAY_X - 3.62F, HAY_Y, HAY_Z - 3.1F,
                HAY_X + 3.5F, HAY_Y + 2.15F, HAY_Z + 3.36F);
        // When both meshes are culled, no GL state is touched at all.
        if (!drawDoor && !drawRoof) return;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(viewProjection, 1, false, scene.vp, 0);
        GLES20.glUniform3f(eyePosition, cameraX, cameraY, cameraZ);
        GLES20.glUniform4fv(dayCycle, 1, dayTint, 0);
        if (vertexArray != 0) GLES30.glBindVertexArray(vertexArray);
        else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            attributes();
        }
        // Door and roof share one buffer: door vertices first, roof vertices after them.
        if (drawDoor) {
            GLES20.glUniform3f(origin, DOOR_X, doorFloor, DOOR_Z);
            // Door vertices start at 0 in the shared buffer.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, doorVertices);
        }
        if (drawRoof) {
            GLES20.glUniform3f(origin, HAY_X, HAY_Y, HAY_Z);
            // Roof vertices follow the door's, so the first index is doorVertices.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, doorVertices, roofVertices);
        }
        // Without a vertex array, the attribute arrays are disabled and the buffer is unbound
        // again after drawing.
        if (vertexArray != 0) GLES30.glBindVertexArray(0);
        else {
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(normal);
            GLES20.glDisableVertexAttribArray(color);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    void release() {
        if (vertexArray != 0) GLES30.glDeleteVertexArrays(1, new int[]{vertexArray}, 0);
        if (vertexBuffer != 0) GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        // Zeroing the handles makes a second release delete nothing and turns draw into a no-op.
        program = 0;
        vertexBuffer = 0;
        vertexArray = 0;
    }

    /**
     * Compares squared distance with RANGE_SQUARED; an offset of (100, 20, 0) gives 10400 ≤ 10816,
     * so it is in range.
     */
    private static boolean inRange(float x, float y, float z) {
        return x * x + y * y + z * z <= RANGE_SQUARED;
    }

    /**
     * Position, normal and color are read from byte offsets 0, 12 and 24 of each 36-byte vertex.
     */
    private void attributes() {
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glEnableVertexAttribArray(color);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
        GLES20.glVertexAttribPointer(color, 3, GLES20.GL_FLOAT, false, STRIDE, 24);
    }

    /**
     * Coordinates are relative to (DOOR_X, doorFloor, DOOR_Z) with y = 0 on the floor. The 33
     * boxes here come to 1188 vertices, which fits in the capacity of 1400.
     */
    private static FloatBuffer buildDoor() {
        var geometry = new Geometry(1400);
        geometry.box(-1.13F, 0.0F, -1.15F, 0.05F, 0.036F, 1.15F, 0x999791);
        geometry.box(-0.56F, 0.036F, -0.94F, 0.05F, 0.105F, 0.94F, 0xB6B2A4);
        geometry.box(-0.19F, 0.105F, -0.91F, 0.075F, 2.47F, 0.91F, 0xCAC6B5);
        geometry.box(-0.211F, 0.100F, -0.78F, -0.19F, 2.35F, 0.78F, 0x343C3D);
        // side takes only the values -1 and 1, mirroring each panel and its handle across z = 0.
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 0.373F;
            geometry.box(-0.23F, 0.14F, z - 0.35F, -0.205F, 2.19F, z + 0.35F, 0x535E61);
            geometry.box(-0.248F, 0.182F, z - 0.294F, -0.228F, 0.445F, z + 0.294F, 0x434C4E);
            geometry.box(-0.248F, 1.392F, z - 0.293F, -0.227F, 2.034F, z + 0.293F, 0x2D3B42);
            geometry.box(-0.258F, 1.433F, z - 0.252F, -0.246F, 1.992F, z + 0.252F, 0x657D82);
            geometry.box(-0.269F, 1.700F, z - 0.267F, -0.255F, 1.723F, z + 0.267F, 0x414D4E);
            float ironZ = side * 0.148F;
            geometry.box(-0.29F, 0.98F, ironZ - 0.026F, -0.231F, 1.18F, ironZ + 0.026F, 0x737874);
            geometry.box(-0.331F, 1.015F, ironZ - 0.016F, -0.278F, 1.143F, ironZ + 0.016F, 0xB0B7B2);
        }
        geometry.box(-0.257F, 2.22F, -0.698F, -0.21F, 2.324F, 0.698F, 0x788C8B);
        geometry.box(-0.204F, 1.03F, 0.827F, -0.157F, 1.24F, 0.948F, 0x363D3E);
        // A 3 × 3 grid of small squares spaced 0.033 apart in y and 0.031 apart in z.
        for (int row = 0; row < 3; row++) {
            float y = 1.06F + row * 0.033F;
            for (int column = 0; column < 3; column++) {
                float z = 0.846F + column * 0.031F;
                geometry.box(-0.214F, y, z, -0.203F, y + 0.012F, z + 0.012F, 0x85928F);
            }
        }
        geometry.box(-0.66F, 2.46F, -1.02F, 0.078F, 2.584F, 1.02F, 0x747E7D);
        geometry.box(-0.69F, 2.561F, -1.055F, 0.089F, 2.611F, 1.055F, 0x949A94);
        geometry.box(-0.48F, 2.419F, -0.31F, -0.28F, 2.465F, 0.31F, 0x4B5150);
        geometry.box(-0.461F, 2.414F, -0.267F, -0.301F, 2.432F, 0.267F, 0xD1BF90);
        return geometry.finish();
    }

    /**
     * Coordinates are relative to (HAY_X, HAY_Y, HAY_Z). There are 36 boxes (1296 vertices), six
     * pipes (648) and six stripes (36), 1980 vertices in all against a capacity of 2400.
     */
    private static FloatBuffer buildRoof() {
        var geometry = new Geometry(2400);
        geometry.box(-1.08F, 0.0F, -2.92F, 1.08F, 1.95F, -1.55F, 0xA49F94);
        geometry.box(-1.15F, 1.910F, -2.98F, 1.15F, 2.000F, -1.49F, 0x626C6D);
        geometry.box(-1.10F, 0.016F, -2.94F, 1.10F, 0.125F, -1.53F, 0x6C6C66);
        geometry.box(-0.57F, 0.071F, -1.57F, 0.57F, 1.810F, -1.47F, 0x3D4748);
        geometry.box(-0.513F, 0.102F, -1.489F, 0.513F, 1.748F, -1.45F, 0x687773);
        geometry.box(-0.435F, 1.240F, -1.451F, 0.435F, 1.425F, -1.438F, 0x4C5859);
        for (int slat = 0; slat < 4; slat++) {
            float y = 1.251F + slat * 0.040F;
            geometry.box(-0.42F, y, -1.438F, 0.42F, y + 0.016F, -1.421F, 0x899494);
        }
        geometry.box(0.354F, 0.800F, -1.449F, 0.394F, 0.891F, -1.397F, 0xBDC2BA);
        geometry.box(-0.66F, 0.0F, -1.55F, 0.66F, 0.067F, -1.31F, 0x909188);
        geometry.box(-2.47F, 0.0F, 1.92F, -1.37F, 0.091F, 3.05F, 0x73736A);
        geometry.box(-2.39F, 0.091F, 2.05F, -1.45F, 0.750F, 2.93F, 0x948F80);
        geometry.box(-2.445F, 0.730F, 1.985F, -1.395F, 0.860F, 2.986F, 0x636B69);
        geometry.box(-2.44F, 0.860F, 2.01F, -1.40F, 0.910F, 2.97F, 0x818784);
        geometry.box(-2.27F, 0.245F, 2.918F, -1.55F, 0.708F, 2.951F, 0x465050);
        for (int slat = 0; slat < 7; slat++) {
            float y = 0.277F + slat * 0.058F;
            geometry.box(-2.25F, y, 2.945F, -1.57F, y + 0.023F, 2.977F, 0x828B87);
        }
        geometry.box(1.18F, 0.0F, 2.05F, 2.60F, 0.130F, 3.12F, 0x696C63);
        geometry.box(1.25F, 0.130F, 2.12F, 2.53F, 0.845F, 3.05F, 0x9AA5A1);
        geometry.box(1.22F, 0.826F, 2.091F, 2.56F, 0.889F, 3.078F, 0xB6BDB3);
        geometry.box(1.44F, 0.231F, 2.103F, 2.35F, 0.759F, 2.123F, 0x596260);
        for (int slat = 0; slat < 8; slat++) {
            float y = 0.255F + slat * 0.062F;
            geometry.box(1.46F, y, 2.080F, 2.33F, y + 0.022F, 2.119F, 0x89938F);
        }
        geometry.pipe(2.04F, -2.26F, 0.000F, 0.043F, 0.242F, 0x585A52);
        geometry.pipe(2.04F, -2.26F, 0.043F, 0.680F, 0.118F, 0x858E8B);
        geometry.pipe(2.04F, -2.26F, 0.680F, 0.727F, 0.153F, 0xA1A8A1);
        geometry.pipe(2.76F, -2.52F, 0.000F, 0.051F, 0.234F, 0x575A52);
        geometry.pipe(2.76F, -2.52F, 0.051F, 0.380F, 0.134F, 0x858D86);
        geometry.pipe(2.76F, -2.52F, 0.375F, 0.424F, 0.175F, 0xA0A7A0);
        geometry.stripe(-1.59F, -1.34F, 1.59F, -1.34F, 0.019F, 0.008F, 0x666962);
        geometry.stripe(-2.90F, 1.600F, 3.14F, 1.600F, 0.017F, 0.008F, 0x696A62);
        float startX = -2.7999878F;
        // Each pair of stripes meets at z = 0, forming a V whose point lies at the smaller x.
        geometry.stripe(startX + 0.22F, -0.257F, startX - 0.14F, 0.0F, 0.057F, 0.012F, 0xB9AB71);
        geometry.stripe(startX - 0.14F, 0.0F, startX + 0.22F, 0.257F, 0.057F, 0.012F, 0xB9AB71);
        geometry.stripe(startX - 0.31F, -0.18F, startX - 0.52F, 0.0F, 0.034F, 0.012F, 0xADA573);
        geometry.stripe(startX - 0.52F, 0.0F, startX - 0.31F, 0.18F, 0.034F, 0.012F, 0xADA573);
        return geometry.finish();
    }

    private static final class Geometry {
        /**
         * In a corner index, bit 0 picks x1, bit 1 picks y1 and bit 2 picks z1. Faces are ordered
         * -x, +x, -y, +y, -z, +z, and the normal formulas in box depend on that order.
         */
        private static final int[][] FACES = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4},
                {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
        /**
         * Splits each four-corner face into the triangles 0-1-2 and 0-2-3.
         */
        private static final int[] QUAD = {0, 1, 2, 0, 2, 3};
        private final FloatBuffer mesh;

        Geometry(int vertices) {
            // Capacity is counted in vertices; writing past it throws BufferOverflowException.
            mesh = ByteBuffer.allocateDirect(vertices * STRIDE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        FloatBuffer finish() {
            ((Buffer) mesh).flip();
            return mesh;
        }

        void box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
            for (int face = 0; face < FACES.length; face++) {
                // Faces 0 and 1 get an x normal, and an even face is negative; for example, face 3
                // gives normalY = 1.
                float normalX = face < 2 ? face % 2 == 0 ? -1 : 1 : 0;
                float normalY = face >= 2 && face < 4 ? face % 2 == 0 ? -1 : 1 : 0;
                float normalZ = face >= 4 ? face % 2 == 0 ? -1 : 1 : 0;
                for (int index : QUAD) {
                    int corner = FACES[face][index];
                    vertex((corner & 1) == 0 ? x0 : x1, (corner & 2) == 0 ? y0 : y1, (corner & 4) == 0 ? z0 : z1, normalX, normalY, normalZ, color);
                }
            }
        }

        /**
         * Twelve 30° segments, each with a flat-shaded side quad whose normal points at the
         * segment's middle angle (15° for segment 0), plus a top-cap triangle to the center. There
         * is no bottom cap.
         */
        void pipe(float x, float z, float y0, float y1, float radius, int color) {
            for (int segment = 0; segment < 12; segment++) {
                double a = Math.PI * segment / 6;
                double b = Math.PI * (segment + 1) / 6;
                float normalX = (float) Math.cos((a + b) * 0.5);
                float normalZ = (float) Math.sin((a + b) * 0.5);
                float ax = x + (float) Math.cos(a) * radius, az = z + (float) Math.sin(a) * radius;
                float bx = x + (float) Math.cos(b) * radius, bz = z + (float) Math.sin(b) * radius;
                vertex(ax, y0, az, normalX, 0, normalZ, color);
                vertex(ax, y1, az, normalX, 0, normalZ, color);
                vertex(bx, y0, bz, normalX, 0, normalZ, color);
                vertex(bx, y0, bz, normalX, 0, normalZ, color);
                vertex(ax, y1, az, normalX, 0, normalZ, color);
                vertex(bx, y1, bz, normalX, 0, normalZ, color);
                vertex(x, y1, z, 0, 1, 0, color);
                vertex(bx, y1, bz, 0, 1, 0, color);
                vertex(ax, y1, az, 0, 1, 0, color);
            }
        }

        void stripe(float x0, float z0, float x1, float z1, float width, float y, int color) {
            float dx = x1 - x0, dz = z1 - z0;
            float half = width * 0.5F / (float) Math.hypot(dx, dz);
            float sideX = -dz * half, sideZ = dx * half;
            vertex(x0 + sideX, y, z0 + sideZ, 0, 1, 0, color);
            vertex(x1 + sideX, y, z1 + sideZ, 0, 1, 0, color);
            vertex(x1 - sideX, y, z1 - sideZ, 0, 1, 0, color);
            vertex(x0 + sideX, y, z0 + sideZ, 0, 1, 0, color);
            vertex(x1 - sideX, y, z1 - sideZ, 0, 1, 0, color);
            vertex(x0 - sideX, y, z0 - sideZ, 0, 1, 0, color);
        }

        /**
         * Unpacks 0xRRGGBB into 0–1 floats; for example, 0x999791 gives red 153/255 = 0.6.
         */
        private void vertex(float x, float y, float z, float normalX, float normalY, float normalZ, int rgb) {
            mesh.put(x).put(y).put(z).put(normalX).put(normalY).put(normalZ);
            mesh.put(((rgb >> 16) & 255) / 255F).put(((rgb >> 8) & 255) / 255F).put((rgb & 255) / 255F);
        }
    }

    /**
     * Lights each vertex with aUv as its normal and blends it toward the fog color between 34 and
     * 116 units from the eye; the 104-unit cull means full fog is never reached. Grain fades out
     * between 9 and 24 units.
     */
    private static final String VERTEX = """
attribute vec3 aPos,aUv,aColor;uniform mat4 uVP;uniform vec3 uOrigin,uEye;
uniform vec4 uDayCycle;varying mediump vec3 paint;varying mediump vec3 grainPosition;
varying mediump float grainFade;
void main(){
  vec3 p=aPos+uOrigin;float distanceToEye=length(p-uEye);
  vec3 sun=normalize(vec3(uDayCycle.z,.42+.54*max(0.,uDayCycle.w),.72*uDayCycle.w));
  float diffuse=.63+.38*max(0.,dot(aUv,sun))+.035*max(0.,aUv.y);
  vec3 tint=mix(vec3(.995,1.,.995),vec3(.39,.51,.66),uDayCycle.x);
  tint+=uDayCycle.y*vec3(.17,.052,.009);
  vec3 fog=mix(vec3(.72,.81,.83),vec3(.090,.123,.185),uDayCycle.x);
  paint=mix(aColor*tint*diffuse,fog,smoothstep(34.,116.,distanceToEye));
  grainPosition=aPos;grainFade=1.-smoothstep(9.,24.,distanceToEye);
  gl_Position=uVP*vec4(p,1.);
}""";
    /**
     * Puts the model position into cells 1/83 unit wide, hashes each cell to a speck in [0, 1),
     * and scales paint by at most ±4.5% times grainFade.
     */
    private static final String FRAGMENT = """
precision mediump float;varying vec3 paint,grainPosition;varying float grainFade;
void main(){
  vec3 grainCell=floor(83.*grainPosition);
  float speck=fract(41.37*fract(dot(grainCell,vec3(.0657,.0246,.0477))));
  gl_FragColor=vec4(paint*(1.+grainFade*.09*(speck-.5)),1.);
}""";
}
