/*
 * Builds one static vertex buffer holding a flat shadow quad, a dome-shaped straw heap with loose
 * strands, and a set of flying strands, then draws it with a shader that animates the heap and
 * strands from a single impact uniform. load compiles the program, fills the buffer once from a
 * fixed random seed and optionally records the attribute layout in a vertex array object. draw
 * culls by distance and frustum, then issues three draws over consecutive ranges of the same
 * buffer: blended shadow, opaque heap, and blended scatter. release frees the GL objects and
 * zeroes their handles, which makes later draw calls return early.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/** Large standing haystack plus a one-shot impact scatter fed by roof landings. */
final class HaystackRenderer {
    /**
     * Scatter lifetime in game-time units; it matches the fragment alpha fade, where
     * smoothstep(.64,1.12,t) reaches zero at this age, so the draw is skipped exactly once the
     * strands are invisible.
     */
    static final float SCATTER_DURATION = 1.12f;

    /**
     * Horizontal camera distance beyond which the stack is not drawn; compared squared, so 110
     * becomes 12100.
     */
    private static final float RANGE = 110f;
    /**
     * Half-width of the culling box around the origin; it covers the shadow quad's 2.62
     * half-extent and the ground strands, which reach about 2.55 along x.
     */
    private static final float BOUNDS = 3.4f;
    private static final float TURN = (float) (Math.PI * 2.0);

    /**
     * Mesh resolution and strand counts; changing any of them changes the vertex totals below,
     * which must be updated by hand.
     */
    private static final int SECTORS = 40;
    private static final int RINGS = 11;
    private static final int SURFACE_STRANDS = 530;
    private static final int GROUND_STRANDS = 118;
    private static final int FLYING_STRANDS = 64;

    private static final int SHADOW_VERTICES = 6;
    /**
     * 40 sectors times (3 + 10 × 6) dome vertices gives 2520, plus 530 surface and 118 ground
     * strands at 9 vertices each gives 5652, for 8352.
     */
    private static final int HEAP_VERTICES = 8352;
    /**
     * 64 flying strands at 9 vertices each.
     */
    private static final int SCATTER_VERTICES = 576;
    /**
     * Thirteen floats per vertex: position, normal, colour, then kind plus a velocity, read at
     * byte offsets 0, 12, 24 and 36.
     */
    private static final int STRIDE = 13 * 4;

    /**
     * Three triangles over a five-point ribbon: root pair 0–1, middle pair 2–3 and tip 4.
     */
    private static final int[] RIBBON_TRIANGLES = {0, 1, 2, 2, 1, 3, 2, 3, 4};

    /**
     * The fourth attribute's x selects the path: above 1.5 a flying strand follows a delayed
     * ballistic arc with drag and gravity of 4.905·age², clamped to 0.017 above the ground,
     * starting from the impact offset; from 0 up it is heap geometry pressed down near the impact
     * point; negative is the shadow, whose alpha is reduced. For example, a top vertex right under
     * the impact at t = 0.15 gets pressure 1 and sinks 0.49.
     */
    private static final String VERTEX =
        "attribute vec3 aPos,aUv,aColor;attribute vec4 aMotion;uniform mat4 uVP;\n" +
        "uniform vec3 uOrigin,uEye,uImpact;uniform mediump vec4 uDayCycle;\n" +
        "varying mediump vec4 vColor;varying mediump vec3 vLocal;\n" +
        "varying mediump float vKind,vFog,vDetail;\n" +
        "void main(){\n" +
        "  vec3 p=aPos;float kind=aMotion.x,t=uImpact.x,alpha=1.;vKind=kind;vLocal=p;\n" +
        "  if(kind>1.5){\n" +
        "    float delay=.052*fract(14.1*abs(aMotion.y+aMotion.w));\n" +
        "    float age=max(0.,t-delay);\n" +
        "    p.xz+=uImpact.yz+aMotion.yw*age*(1.-.21*age);\n" +
        "    p.y=max(.017,p.y+aMotion.z*age-4.905*age*age);\n" +
        "    alpha=smoothstep(0.,.045,t-delay)*(1.-smoothstep(.64,1.12,t));\n" +
        "  }else if(kind>=0.){\n" +
        "    float hit=smoothstep(0.,.105,t)*(1.-smoothstep(.18,.70,t));\n" +
        "    vec2 d=p.xz-uImpact.yz;\n" +
        "    float pressure=hit*exp(-1.5*dot(d,d))*clamp(p.y/1.6,0.,1.);\n" +
        "    p.y-=.49*pressure;p.xz+=.24*d*pressure;\n" +
        "  }\n" +
        "  vec3 world=uOrigin+p;float dist=length(world-uEye);\n" +
        "  vec3 sun=normalize(vec3(uDayCycle.z,.44+.51*max(0.,uDayCycle.w),.66*uDayCycle.w));\n" +
        "  vec3 tint=mix(vec3(1.02,.99,.94),vec3(.42,.49,.65),uDayCycle.x);\n" +
        "  tint+=uDayCycle.y*vec3(.15,.056,.012);\n" +
        "  float shade=.63+.40*max(0.,dot(aUv,sun))+.05*max(aUv.y,0.);\n" +
        "  if(kind<0.)alpha*=.28*(1.-.6*uDayCycle.x);\n" +
        "  vColor=vec4(aColor*tint*shade,alpha);\n" +
        "  vFog=smoothstep(32.,118.,dist);vDetail=1.-smoothstep(17.,37.,dist);\n" +
        "  gl_Position=uVP*vec4(world,1.);\n" +
        "}";
    /**
     * The shadow fades out over an ellipse with the same 2.62 by 2.19 radii as its quad, so the
     * quad's corners are fully transparent. Only kind 0 (the dome surface) gets procedural fibre
     * detail, which vDetail fades between 17 and 37 units; all kinds are then fogged.
     */
    private static final String FRAGMENT =
        "precision mediump float;uniform mediump vec4 uDayCycle;\n" +
        "varying vec4 vColor;varying vec3 vLocal;varying float vKind,vFog,vDetail;\n" +
        "float grain(vec2 p){return fract(52.9829*fract(dot(p,vec2(.06711,.00584))));}\n" +
        "void main(){\n" +
        "  vec4 paint=vColor;\n" +
        "  if(vKind<0.){\n" +
        "    float r=length(vLocal.xz/vec2(2.62,2.19));\n" +
        "    paint.a*=1.-smoothstep(.36,1.,r);\n" +
        "  }else if(vKind<.5){\n" +
        "    float bend=sin(dot(vLocal,vec3(3.8,8.,2.6)))+.45*sin(dot(vLocal,vec3(8.,3.7,-6.2)));\n" +
        "    float a=sin(dot(vLocal,vec3(58.,23.,74.))+7.5*bend);\n" +
        "    float b=sin(dot(vLocal,vec3(46.,27.,-66.))-5.1*bend);\n" +
        "    float fibre=grain(floor(vec2(63.*vLocal.x+81.*vLocal.z,37.*vLocal.y-9.*vLocal.x)));\n" +
        "    paint.rgb*=1.+vDetail*(.25*(fibre-.52)+.092*a+.045*b);\n" +
        "  }\n" +
        "  vec3 fog=mix(vec3(.72,.81,.83),vec3(.090,.123,.185),uDayCycle.x);\n" +
        "  gl_FragColor=vec4(mix(paint.rgb,fog,vFog),paint.a);\n" +
        "}";

    /**
     * Attribute and uniform locations cached by load; program, buffer and vertex array stay 0
     * until load runs and after release.
     */
    private int program, positionAttrib, uvAttrib, colorAttrib, motionAttrib;
    private int viewProjection, originUniform, eyeUniform, dayCycleUniform, impactUniform;
    private int vertexBuffer, vertexArray;

    /**
     * Must run on the GL thread with a current context before draw; it leaves the array buffer and
     * vertex array unbound.
     */
    void load(Scene scene, boolean supportsVaos) {
        program = scene.link(VERTEX, FRAGMENT);
        positionAttrib = GLES20.glGetAttribLocation(program, "aPos");
        uvAttrib = GLES20.glGetAttribLocation(program, "aUv");
        colorAttrib = GLES20.glGetAttribLocation(program, "aColor");
        motionAttrib = GLES20.glGetAttribLocation(program, "aMotion");
        viewProjection = GLES20.glGetUniformLocation(program, "uVP");
        originUniform = GLES20.glGetUniformLocation(program, "uOrigin");
        eyeUniform = GLES20.glGetUniformLocation(program, "uEye");
        dayCycleUniform = GLES20.glGetUniformLocation(program, "uDayCycle");
        impactUniform = GLES20.glGetUniformLocation(program, "uImpact");

        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        vertexBuffer = ids[0];
        FloatBuffer mesh = buildMesh();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // Size is in bytes: 8934 vertices × 13 floats × 4 = 464568.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.remaining() * 4, mesh,
            GLES20.GL_STATIC_DRAW);

        vertexArray = 0;
        // The vertex array captures the attribute pointers while vertexBuffer is bound, so draw
        // only needs to bind it.
        if (supportsVaos) {
            GLES30.glGenVertexArrays(1, ids, 0);
            vertexArray = ids[0];
            GLES30.glBindVertexArray(vertexArray);
            attributes();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Coordinates are the stack origin (x, y, z) and the camera (cx, cy, cz); dayCycle must hold
     * at least four floats, and leap may be null for no impact.
     */
    void draw(Scene scene, float x, float y, float z, float cx, float cy, float cz,
              float[] dayCycle, RoofHayLeap leap, float gameTime) {
        float dx = cx - x, dz = cz - z;
        // Skips drawing when not loaded, when the camera is more than RANGE away in the horizontal
        // plane, or when the box from 0.05 below to 2.55 above the origin is outside the view
        // planes.
        if (program == 0 || dx * dx + dz * dz > RANGE * RANGE
                || !Mesh.visible(scene.planes, x - BOUNDS, y - 0.05f, z - BOUNDS,
                x + BOUNDS, y + 2.55f, z + BOUNDS)) return;
        // With no leap the age is -1, which zeroes the shader's hit ramp and keeps the scatter
        // draw off.
        float age = leap == null ? -1f : gameTime - leap.impactTime;

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(viewProjection, 1, false, scene.vp, 0);
        GLES20.glUniform3f(originUniform, x, y, z);
        GLES20.glUniform3f(eyeUniform, cx, cy, cz);
        GLES20.glUniform4fv(dayCycleUniform, 1, dayCycle, 0);
        // The impact point is passed relative to the stack origin because the shader offsets local
        // positions before adding uOrigin.
        GLES20.glUniform3f(impactUniform, age,
            leap == null ? 0f : leap.impactX - x, leap == null ? 0f : leap.impactZ - z);

        // Without a vertex array the pointers must be set up again each frame, since other
        // renderers may have changed them.
        if (vertexArray != 0) GLES30.glBindVertexArray(vertexArray);
        else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            attributes();
        }
        // The shadow is blended without depth writes so it darkens the ground without hiding the
        // heap drawn next.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, SHADOW_VERTICES);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        // The heap is opaque and writes depth; it runs before the scatter so blended strands are
        // depth-tested against it.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, SHADOW_VERTICES, HEAP_VERTICES);
        // Scatter is drawn only from the moment of impact until SCATTER_DURATION; later frames
        // skip it rather than drawing fully transparent strands.
        if (age >= 0f && age < SCATTER_DURATION) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glDepthMask(false);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, SHADOW_VERTICES + HEAP_VERTICES,
                SCATTER_VERTICES);
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Unbinding or disabling the arrays keeps this renderer's attribute state from leaking
        // into later draws.
        if (vertexArray != 0) GLES30.glBindVertexArray(0);
        else {
            GLES20.glDisableVertexAttribArray(positionAttrib);
            GLES20.glDisableVertexAttribArray(uvAttrib);
            GLES20.glDisableVertexAttribArray(colorAttrib);
            GLES20.glDisableVertexAttribArray(motionAttrib);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Safe to call more than once: zeroed handles are skipped, and draw returns early once program
     * is 0.
     */
    void release() {
        if (vertexArray != 0) GLES30.glDeleteVertexArrays(1, new int[]{vertexArray}, 0);
        if (vertexBuffer != 0) GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        program = vertexBuffer = vertexArray = 0;
    }

    /**
     * Enables the four attributes and points them at one interleaved buffer; the array buffer must
     * already be bound.
     */
    private void attributes() {
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(uvAttrib);
        GLES20.glEnableVertexAttribArray(colorAttrib);
        GLES20.glEnableVertexAttribArray(motionAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(uvAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
        GLES20.glVertexAttribPointer(colorAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, 24);
        GLES20.glVertexAttribPointer(motionAttrib, 4, GLES20.GL_FLOAT, false, STRIDE, 36);
    }

    /**
     * The fixed seed yields the same strands on every load. The write order is shadow, dome,
     * surface strands, ground strands, then flying strands, and draw's ranges depend on that
     * order.
     */
    private static FloatBuffer buildMesh() {
        FloatBuffer mesh = ByteBuffer.allocateDirect((SHADOW_VERTICES + HEAP_VERTICES
            + SCATTER_VERTICES) * STRIDE).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Bit 0 of each index picks the x side and bit 1 the z side, giving two triangles over the
        // quad.
        int[] shadow = {0, 2, 1, 1, 2, 3};
        for (int index : shadow) {
            float x = (index & 1) == 0 ? -2.62f : 2.62f;
            float z = (index & 2) == 0 ? -2.19f : 2.19f;
            vertex(mesh, x, 0.013f, z, 0f, 1f, 0f, 0.130f, 0.100f, 0.068f,
                -1f, 0f, 0f, 0f);
        }

        // Each sector is a wedge of ring quads from the apex outward; the innermost ring is a
        // single triangle because its second triangle would have two vertices at the apex.
        for (int sector = 0; sector < SECTORS; sector++) {
            float leftAngle = sector * TURN / SECTORS;
            float rightAngle = (sector + 1) * TURN / SECTORS;
            for (int rank = 0; rank < RINGS; rank++) {
                float inner = (float) rank / RINGS, outer = (float) (rank + 1) / RINGS;
                surface(mesh, inner, rightAngle);
                surface(mesh, outer, rightAngle);
                surface(mesh, outer, leftAngle);
                if (rank != 0) {
                    surface(mesh, inner, leftAngle);
                    surface(mesh, inner, rightAngle);
                    surface(mesh, outer, leftAngle);
                }
            }
        }

        // Strands are consumed from one random sequence, so changing one loop's calls shifts every
        // later strand.
        Random random = new Random(6173939L);
        for (int index = 0; index < SURFACE_STRANDS; index++) {
            float angle = random.nextFloat() * TURN;
            // The first 55 strands cluster near the top (radius 0.08–0.35) with extra lift; the
            // rest use a square-root radius so they spread evenly by area out to 0.95.
            float radius = index < 55
                ? 0.080f + random.nextFloat() * 0.270f
                : 0.080f + (float) Math.sqrt(random.nextFloat()) * 0.870f;
            float length = 0.045f + random.nextFloat() * 0.145f;
            float swirl = (random.nextFloat() - 0.42f) * 0.480f;
            // Multiplying two random values biases the extra lift toward small heights.
            float lift = (index < 55 ? 0.050f : 0.010f)
                + random.nextFloat() * 0.094f * random.nextFloat();
            float[] root = point(radius, angle, 0.012f);
            float[] middle = point(radius + length * 0.58f, angle + swirl * 0.45f, lift);
            float[] tip = point(radius + length, angle + swirl, lift * 0.55f);
            blade(mesh, root, middle, tip, 0.007f + random.nextFloat() * 0.010f,
                random.nextFloat(), 1f, 0f, 0f, 0f);
        }

        // Ground strands sit in a ring at radius 0.93–1.09 and get fixed low heights instead of
        // following the dome, with darker tints capped at 0.68.
        for (int index = 0; index < GROUND_STRANDS; index++) {
            float angle = random.nextFloat() * TURN;
            float radius = 0.930f + random.nextFloat() * 0.160f;
            float[] root = point(radius, angle, 0f);
            float[] middle = point(radius + 0.025f, angle + 0.052f, 0f);
            float[] tip = point(radius + 0.062f, angle + 0.073f, 0f);
            root[1] = 0.020f;
            middle[1] = 0.029f + random.nextFloat() * 0.025f;
            tip[1] = 0.024f;
            blade(mesh, root, middle, tip, 0.008f, random.nextFloat() * 0.68f,
                1f, 0f, 0f, 0f);
        }

        // Flying strands start near the top at heights 1.38–1.6 and carry kind 2 plus a velocity:
        // outward 0.68–2.88 along the strand's angle and upward 1.2–3.82.
        for (int index = 0; index < FLYING_STRANDS; index++) {
            float angle = random.nextFloat() * TURN;
            float sideX = (float) Math.cos(angle), sideZ = (float) Math.sin(angle);
            float radius = 0.050f + random.nextFloat() * 0.420f;
            float height = 1.600f - random.nextFloat() * 0.220f;
            float velocity = 0.680f + random.nextFloat() * 2.200f;
            float length = 0.090f + random.nextFloat() * 0.240f;
            // These points are placed directly, not through point, so they ignore the dome's
            // bulges.
            float[] root = {sideX * radius, height, sideZ * radius};
            float[] middle = {root[0] + sideX * length * 0.62f,
                height + length * 0.44f, root[2] + sideZ * length * 0.71f};
            float[] tip = {root[0] + (sideX - sideZ * 0.20f) * length,
                height + length * 0.28f, root[2] + (sideZ + sideX * 0.20f) * length};
            blade(mesh, root, middle, tip, 0.011f + random.nextFloat() * 0.007f,
                0.35f + random.nextFloat() * 0.65f, 2f, sideX * velocity,
                1.20f + random.nextFloat() * 2.62f, sideZ * velocity);
        }
        ((Buffer) mesh).flip();
        // The buffer was flipped so remaining() equals the number of floats written.
        return mesh;
    }

    /**
     * Maps a normalized radius and angle to a point on the dome with an elliptical 2.035 by 1.69
     * footprint and small lobes of about ±8.7%. Radii up to 0.11 give a flat top at 1.6, and 1
     * meets the ground, where the ripple term vanishes and only −0.021 remains.
     */
    private static float[] point(float radius, float angle, float lift) {
        float bulges = 1f + 0.043f * (float) Math.sin(3f * angle + 0.2f)
            + 0.031f * (float) Math.cos(5f * angle - 1.1f)
            + 0.013f * (float) Math.sin(9f * angle);
        // For radius 0.5: (0.5 − 0.11)/0.89 = 0.438, times π/2 gives 0.688, cos is 0.772, and
        // raised to 1.18 that is 0.737, so y ≈ 1.18. Radii above 1 are clamped, so the shoulder
        // stays 0.
        float shoulder = (float) Math.pow(Math.cos(Math.max(0f,
            (Math.min(radius, 1f) - 0.11f) / 0.89f) * Math.PI / 2.0), 1.18);
        float y = 1.600f * shoulder + (0.075f * radius * (1f - radius)
            * (float) Math.sin(4f * angle + 14f * radius) - 0.021f * radius);
        return new float[]{2.035f * radius * bulges * (float) Math.cos(angle),
            y + lift, 1.690f * radius * bulges * (float) Math.sin(angle)};
    }

    /**
     * Emits one dome vertex with a straw colour that darkens toward the rim, from 0.89 at the
     * apex.
     */
    private static void surface(FloatBuffer mesh, float radius, float angle) {
        float[] point = point(radius, angle, 0f), normal = {0f, 1f, 0f};
        // At the apex the angular step does not move the point, so the cross product would be zero
        // and normalizing it would divide by zero; the normal stays straight up there.
        if (radius > 0f) {
            float[] outward = point(radius + 0.002f, angle, 0f);
            float[] turn = point(radius, angle + 0.004f, 0f);
            float ax = outward[0] - point[0], ay = outward[1] - point[1],
                az = outward[2] - point[2];
            float tx = turn[0] - point[0], ty = turn[1] - point[1],
                tz = turn[2] - point[2];
            normal[0] = ty * az - tz * ay;
            normal[1] = tz * ax - tx * az;
            normal[2] = tx * ay - ty * ax;
            float scale = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1]
                + normal[2] * normal[2]);
            normal[0] /= scale;
            normal[1] /= scale;
            normal[2] /= scale;
        }
        // The sine term scales with radius, so the apex has no striping.
        float shade = (float) Math.sin(8f * angle + 19f * radius) * 0.070f * radius
            + 0.890f - 0.150f * radius * radius;
        float red = shade * 0.81f, green = shade * 0.55f,
            blue = shade * 0.179f;
        vertex(mesh, point[0], point[1], point[2], normal[0], normal[1], normal[2],
            red, green, blue, 0f, 0f, 0f, 0f);
    }

    /**
     * Lays a tapered flat ribbon through root, middle and tip, widened sideways in the horizontal
     * plane perpendicular to root→tip. The normal is always up, and kind and velocity are copied
     * into every vertex.
     */
    private static void blade(FloatBuffer mesh, float[] root, float[] middle, float[] tip,
                              float width, float tint, float kind, float vx, float vy, float vz) {
        float dx = tip[0] - root[0], dz = tip[2] - root[2];
        // The half-width is 0.8 × width at the root and 0.58 × width at the middle; the tip is a
        // single point.
        float scale = width / (float) Math.hypot(dx, dz);
        float sx = -dz * scale, sz = dx * scale;
        for (int index : RIBBON_TRIANGLES) {
            float[] position = index < 2 ? root : index < 4 ? middle : tip;
            float edge = index == 4 ? 0f : (index % 2 == 0 ? 1f : -1f)
                * (index < 2 ? 0.800f : 0.580f);
            float shade = index < 2 ? 0.840f : 1f;
            // Colour is interpolated by tint from (0.48, 0.28, 0.07) at 0 to (0.97, 0.77, 0.33) at
            // 1 in red, green, blue order, and root vertices are scaled by 0.84.
            float green = tint * 0.490f + 0.480f;
            float brown = 0.490f * tint + 0.280f;
            vertex(mesh, position[0] + sx * edge, position[1],
                position[2] + sz * edge, 0f, 1f, 0f,
                shade * green, shade * brown, shade * (0.260f * tint + 0.070f),
                kind, vx, vy, vz);
        }
    }

    /**
     * Appends one vertex in the attribute order and offsets that attributes() declares.
     */
    private static void vertex(FloatBuffer mesh, float x, float y, float z,
                               float nx, float ny, float nz,
                               float red, float green, float blue,
                               float kind, float vx, float vy, float vz) {
        mesh.put(x).put(y).put(z).put(nx).put(ny).put(nz)
            .put(red).put(green).put(blue)
            .put(kind).put(vx).put(vy).put(vz);
    }
}
