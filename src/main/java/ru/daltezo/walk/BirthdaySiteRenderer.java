/*
 * Builds small flat-shaded story props (ashtray, bench, snake, bucket, cigarette with ember and
 * smoke, daily-site fixtures, a cup and a phone) into one shared vertex buffer and draws ranges of
 * it with one small shader. load must run first on the GL thread: it links the program, appends
 * every mesh through Geometry, which records each prop as a first-vertex and count range with its
 * bounds, then uploads the buffer once and can capture the attribute layout in a vertex array. The
 * draw methods cull each prop by distance and frustum, bind state through begin only when
 * something will be drawn, swap the uVP uniform per prop where needed and unbind through end.
 * Facade exteriors are handed to BirthdayStageProps.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Compact classic meshes for the birthday interactions. Items are created once
 * in the floor space local to their site, then drawn with scene transforms.
 */
final class BirthdaySiteRenderer {
    /**
     * Each vertex colour is scaled by uDaylight blended toward 1 by its alpha, so alpha 255 marks
     * an unlit, glowing vertex and alpha 0 takes the full daylight dimming; with uDaylight 0.5,
     * alpha 0 gives rgb times 0.5 and alpha 255 gives rgb unchanged. With uOpacity at 1 every
     * fragment is opaque; below 1 the vertex alpha multiplies it, so low-alpha vertices fade out.
     */
    private static final String VERTEX = "attribute vec3 aPos; attribute vec4 aColor; "
            + "uniform mat4 uVP; uniform float uDaylight,uOpacity;varying mediump vec3 vColor; "
            + "varying mediump float vOpacity;void main(){vColor=aColor.rgb*mix(uDaylight,1.,aColor.a);"
            + "vOpacity=uOpacity<1.?uOpacity*aColor.a:1.;gl_Position=uVP*vec4(aPos,1.);}";
    /**
     * Passes the interpolated colour and opacity through unchanged; this class enables blending
     * only around the smoke pass in drawCigarette.
     */
    private static final String FRAGMENT = "precision mediump float; varying mediump vec3 vColor; "
            + "varying mediump float vOpacity;void main(){gl_FragColor=vec4(vColor,vOpacity);}";
    /**
     * Bytes per vertex: three position floats (12 bytes) then four unsigned colour bytes; Geometry
     * also divides buffer positions by it to get vertex indices.
     */
    private static final int STRIDE = 16;

    /**
     * GL handles and shader locations set by load; program stays 0 until then, which draw and
     * drawDaily treat as not loaded. vertexArray is 0 when vertex arrays are not used.
     */
    private int program, buffer, vertexArray, position, color, vp, daylight, opacity;
    private Prop ashtray;
    private Prop cigarette;
    private Prop ember;
    private Prop smoke;
    private Prop bench;
    private Prop snake, bucket;
    /**
     * Floor heights under the snake and bucket sites as recorded by Geometry.begin, used as pivots
     * when those world-built meshes are shrunk or carried.
     */
    private float snakeFloor, bucketFloor;
    /**
     * One fixture per NpcDailySite.ALL entry in the same order, so one index addresses both arrays
     * and actors.dailyCoffeeTaken.
     */
    private final Prop[] dailyFixtures = new Prop[NpcDailySite.ALL.length];
    private Prop dailyCup, dailyPhone;
    /**
     * Scratch matrices shared by every draw method: placed holds the matrix last sent to uVP,
     * propModel the model matrix for the cigarette and smoke.
     */
    private final float[] placed = new float[16], propModel = new float[16];
    /**
     * Each facade is anchored at its stage position, which sets both its draw distance and its
     * frustum box.
     */
    private final Facade bakery = new Facade("story/bakery-exterior.site", BirthdayScenario.Stage.BAKERY_LIZA);
    private final Facade grisha = new Facade("story/grisha-exterior.site", BirthdayScenario.Stage.GRISHA_HALL);
    private final Facade denis = new Facade("story/denis-exterior.site", BirthdayScenario.Stage.DENIS_HOME);

    /**
     * Stage-anchored meshes (ashtray, bench, snake, bucket) are built in world coordinates on
     * their site floors, while the cigarette, ember, smoke and daily props are built around the
     * origin and placed by matrices at draw time. Every prop must be appended before the single
     * upload below; later Geometry writes would not reach the GPU.
     */
    void load(Scene scene, boolean vertexArrays) {
        program = scene.link(VERTEX, FRAGMENT);
        position = GLES20.glGetAttribLocation(program, "aPos");
        color = GLES20.glGetAttribLocation(program, "aColor");
        vp = GLES20.glGetUniformLocation(program, "uVP");
        daylight = GLES20.glGetUniformLocation(program, "uDaylight");
        opacity = GLES20.glGetUniformLocation(program, "uOpacity");
        Geometry geometry = new Geometry();
        geometry.begin(scene.world, BirthdayScenario.Stage.SERYOGA);
        buildAshtray(geometry);
        ashtray = geometry.finish(28f);
        geometry.begin(0, 0, 0);
        buildCigarette(geometry);
        cigarette = geometry.finish(2f);
        geometry.begin(0, 0, 0);
        // The ember is a tiny ellipsoid at y 0.106, just inside the cigarette's 0.109 tip; alpha
        // 255 keeps it unlit and undimmed by daylight.
        geometry.ellipsoid(0, 0.106f, 0, 0.0056f, 0.004f, 0.0056f, 0xf29a58, 255);
        ember = geometry.finish(2f);
        geometry.begin(0, 0, 0);
        geometry.wisp();
        smoke = geometry.finish(2f);
        geometry.begin(scene.world, BirthdayScenario.Stage.CLINIC_BENCH);
        buildBench(geometry);
        bench = geometry.finish(45f);
        geometry.begin(scene.world, BirthdayScenario.Stage.CANAL_SNAKE);
        // Read right after begin, so it holds the floor height plus the 0.003 lift.
        snakeFloor = geometry.y;
        buildSnake(geometry);
        snake = geometry.finish(58f);
        geometry.begin(scene.world, BirthdayScenario.Stage.CANAL_BUCKET);
        bucketFloor = geometry.y;
        buildBucket(geometry);
        bucket = geometry.finish(28f);
        loadDailyProps(geometry);
        int[] objects = new int[1];
        GLES20.glGenBuffers(1, objects, 0);
        buffer = objects[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        ((Buffer) geometry.vertices).flip();
        // After the flip above, remaining() is exactly the number of bytes written, so the upload
        // sends every prop and nothing more.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, geometry.vertices.remaining(),
                geometry.vertices, GLES20.GL_STATIC_DRAW);
        vertexArray = 0;
        // The vertex array records the attribute pointers with the buffer bound, so begin only
        // rebinds it; without one, begin re-specifies the attributes on every use.
        if (vertexArrays) {
            GLES30.glGenVertexArrays(1, objects, 0);
            vertexArray = objects[0];
            GLES30.glBindVertexArray(vertexArray);
            attributes();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Returns false before load, while ashtray is still null.
     */
    boolean ashtrayVisible(Scene scene, float x, float z) {
        return ashtray != null && ashtray.visible(scene.planes, x, z);
    }

    /**
     * x and z are the viewer's horizontal position used for distance culling; tint[0] drives the
     * daylight factor in begin.
     */
    void draw(Scene scene, BirthdayScenario.Stage stage, float x, float z, float[] tint) {
        if (program == 0 || stage == null) return;
        Prop carried = null, secondary = null;
        // Canal stages choose which world-placed meshes join the fixed ashtray and bench: snake
        // and bucket during CANAL_SNAKE and CANAL_BUCKET, only the snake during CANAL_DOUSE.
        switch (stage) {
            case CANAL_SNAKE, CANAL_BUCKET -> { carried = snake; secondary = bucket; }
            case CANAL_DOUSE -> { carried = snake; }
            default -> { }
        }
        boolean drawAshtray = ashtrayVisible(scene, x, z);
        boolean drawBench = bench.visible(scene.planes, x, z);
        LiveCutscene live = scene.liveCutscene;
        // The shrunken snake appears when stage.collected is 4 and the stage's save code lies
        // between those of DENIS_HOME and COMPLETE inclusive, unless a live cutscene is pouring
        // water.
        boolean screamer = stage.collected == 4 && stage.saveCode >= BirthdayScenario.Stage.DENIS_HOME.saveCode
                && stage.saveCode <= BirthdayScenario.Stage.COMPLETE.saveCode
                && (live == null || !live.poursWater());
        if (screamer) carried = snake;
        boolean drawCarried = carried != null && carried.visible(scene.planes, x, z);
        boolean drawBucket = secondary != null && secondary.visible(scene.planes, x, z);
        // Skips every GL state change when nothing passed culling.
        if (!drawAshtray && !drawBench && !drawCarried && !drawBucket) return;
        begin(scene.vp, tint);
        if (drawAshtray) ashtray.draw();
        if (drawBench) bench.draw();
        if (drawBucket) secondary.draw();
        // The carried mesh comes after the others because the shrunken path overwrites uVP;
        // anything drawn later must set its own matrix, as drawCigarette does through placeProp.
        if (drawCarried) {
            if (screamer) {
                BirthdayScenario.Stage s = BirthdayScenario.Stage.CANAL_SNAKE;
                // Scales the snake by 0.0984 about its floor point at the CANAL_SNAKE site:
                // translate to the pivot, scale, translate back. A vertex 1 unit above the pivot
                // ends about 0.098 above it; culling above used the full-size bounds.
                Matrix.translateM(placed, 0, scene.vp, 0, s.x, snakeFloor, s.z);
                Matrix.scaleM(placed, 0, 0.0984f, 0.0984f, 0.0984f);
                Matrix.translateM(placed, 0, -s.x, -snakeFloor, -s.z);
                GLES20.glUniformMatrix4fv(vp, 1, false, placed, 0);
            }
            carried.draw();
        }
        // The cigarette is only drawn beside a visible ashtray, while live.atSeryoga() holds and
        // the staging marks it visible.
        if (drawAshtray && live != null && live.atSeryoga() && scene.seryogaStaging.cigaretteVisible) {
            drawCigarette(scene.vp, scene.seryogaStaging, x, z);
        }
        end();
    }

    /**
     * Builds the cigarette's model matrix from the staging axis and grip, then draws the ember and
     * two smoke puffs only while staging.ember exceeds 0.08; eyeX and eyeZ turn the smoke toward
     * the viewer.
     */
    private void drawCigarette(float[] view, SeryogaStaging staging, float eyeX, float eyeZ) {
        Matrix.setIdentityM(propModel, 0);
        // Columns 0 and 1 form a rotation about Z that maps the mesh's local +Y, along which the
        // cigarette runs from 0 to 0.109, onto (axisX, axisY); axisX 0 and axisY 1 give the
        // identity, and a unit-length axis leaves the mesh unscaled.
        propModel[0] = staging.axisY;
        propModel[1] = -staging.axisX;
        propModel[4] = staging.axisX;
        propModel[5] = staging.axisY;
        propModel[12] = staging.gripX;
        propModel[13] = staging.gripY;
        propModel[14] = staging.gripZ;
        placeProp(view);
        cigarette.draw();
        if (staging.ember <= 0.08f) return;
        ember.draw();
        float toCameraX = eyeX - staging.tipX, toCameraZ = eyeZ - staging.tipZ;
        // Clamped so a viewer straight above the tip does not cause a division by zero.
        float distance = Math.max(0.001f, (float) Math.hypot(toCameraX, toCameraZ));
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so the translucent puffs do not occlude each other or later
        // geometry; blending and depth writes are restored after the loop.
        GLES20.glDepthMask(false);
        for (int index = 1; index >= 0; index--) {
            float age = staging.time * 0.9f + index * 0.5f;
            // local is the puff's phase in [0,1): the radius grows from 0.009 to 0.033 while the
            // puff rises 0.134 and drifts 0.036 toward -X, then restarts. Example: time 1 with
            // index 0 gives age 0.9, local 0.9, radius 0.0306.
            float local = age - (float) Math.floor(age), radius = 0.009f + local * 0.024f;
            Matrix.setIdentityM(propModel, 0);
            // The smoke quad faces the camera around the vertical axis.
            propModel[0] = toCameraZ / distance * radius;
            // Column 0 is the horizontal perpendicular to the direction toward the viewer, scaled
            // by radius, and column 1 is vertical at 1.25 times the radius, so the wisp's XY disk
            // turns toward the viewer and is taller than wide.
            propModel[2] = -toCameraX / distance * radius;
            propModel[5] = radius * 1.25f;
            propModel[12] = staging.tipX - local * 0.036f;
            propModel[13] = staging.tipY + 0.012f + local * 0.134f;
            propModel[14] = staging.tipZ + (float) Math.sin(age * 4.8f) * 0.011f;
            // Rises through the easing over the first 0.2 of the phase and falls linearly to zero
            // as local nears 1, then scales with ember strength; because uOpacity is below 1, the
            // wisp's alpha-0 rim vanishes while its centre stays visible.
            float alpha = SeryogaStaging.ease(0f, 0.2f, local) * (1f - local);
            GLES20.glUniform1f(opacity, 0.43f * alpha * staging.ember);
            placeProp(view);
            smoke.draw();
        }
        // Restores full opacity so later draws with this program are opaque again.
        GLES20.glUniform1f(opacity, 1f);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Multiplies the given view-projection by propModel into placed and loads it into uVP; the
     * program must already be in use.
     */
    private void placeProp(float[] view) {
        Matrix.multiplyMM(placed, 0, view, 0, propModel, 0);
        GLES20.glUniformMatrix4fv(vp, 1, false, placed, 0);
    }

    /**
     * Draws the canal bucket held by the runner, without culling. Read right to left: the last
     * translate moves the world-built mesh from its site and floor to the origin and half a unit
     * along -Z, the rotation follows the runner's heading, and the first translate lifts it to
     * 0.38 above the runner.
     */
    void drawCarriedBucket(Scene scene, Runner runner, float[] tint) {
        BirthdayScenario.Stage s = BirthdayScenario.Stage.CANAL_BUCKET;
        Matrix.translateM(placed, 0, scene.vp, 0, runner.x, runner.y + 0.38f, runner.z);
        Matrix.rotateM(placed, 0, (float) -Math.toDegrees(runner.heading), 0, 1, 0);
        Matrix.translateM(placed, 0, -s.x, -bucketFloor, -0.5f - s.z);
        begin(placed, tint);
        bucket.draw();
        end();
    }

    /**
     * Each fixture's kind picks its builder. The cup is a stack of rings from y -0.038 up to a
     * disk at 0.077, the phone a thin slab of boxes; all are origin-built and placed later by
     * siteTransform.
     */
    private void loadDailyProps(Geometry geometry) {
        for (int index = 0; index < dailyFixtures.length; index++) {
            geometry.begin(0, 0, 0);
            switch (NpcDailySite.ALL[index].kind) {
                case COFFEE -> buildCoffeeCounter(geometry);
                case BENCH -> buildResidentBench(geometry);
                case SIGN -> buildDirectionSign(geometry);
            }
            // The 42 range becomes range2 1764, compared with the squared horizontal distance in
            // drawDaily.
            dailyFixtures[index] = geometry.finish(42f);
        }
        geometry.begin(0, 0, 0);
        geometry.ring(-0.038f, 0.025f, -0.010f, 0.028f, 0xe3d6b9);
        geometry.ring(-0.010f, 0.028f, 0.038f, 0.034f, 0xc28c55);
        geometry.ring(0.038f, 0.034f, 0.065f, 0.037f, 0xf1e5cc);
        geometry.ring(0.065f, 0.039f, 0.077f, 0.038f, 0x352c27);
        geometry.disk(0.077f, 0.038f, 0x413832);
        dailyCup = geometry.finish(24f);
        geometry.begin(0, 0, 0);
        geometry.box(-0.034f, -0.064f, -0.010f, 0.034f, 0.078f, 0.009f, 0x26323a);
        geometry.box(-0.029f, -0.054f, 0.009f, 0.029f, 0.073f, 0.011f, 0x86a9b7);
        geometry.box(-0.023f, 0.016f, 0.011f, 0.023f, 0.055f, 0.012f, 0xd0e4db);
        geometry.box(-0.018f, -0.025f, 0.011f, 0.018f, -0.020f, 0.012f, 0x5e8197);
        dailyPhone = geometry.finish(24f);
    }

    /**
     * Draws fixed fixtures, cups waiting on counters, props held by NPCs and the player's cup. The
     * program is bound on the first item that passes culling, later items only reload uVP, and end
     * runs only if something was drawn.
     */
    void drawDaily(Scene scene, NpcRenderer actors, NpcOutingPose player,
                   float x, float z, float[] tint) {
        if (program == 0) return;
        boolean active = false;
        for (int index = 0; index < dailyFixtures.length; index++) {
            NpcDailySite site = NpcDailySite.ALL[index];
            Prop fixture = dailyFixtures[index];
            float dx = site.x - x, dz = site.z - z;
            // Distance is measured to the site origin since these origin-built bounds do not
            // follow the site; the frustum test below uses a fixed box 2.36 wide and 2 tall around
            // it instead.
            if (dx * dx + dz * dz > fixture.range2) continue;
            if (!Mesh.visible(scene.planes, site.x - 1.18f, site.y, site.z - 1.18f,
                    site.x + 1.18f, site.y + 2f, site.z + 1.18f)) continue;
            siteTransform(scene, site.x, site.y, site.z, site.heading);
            if (!active) begin(placed, tint); else GLES20.glUniformMatrix4fv(vp, 1, false, placed, 0);
            active = true;
            fixture.draw();
            // A counter cup shows until that site's coffee is taken; at PLAZA_CAFE_GUEST it is
            // also hidden while the player's cup is visible.
            if (site.kind == NpcDailySite.Kind.COFFEE && !actors.dailyCoffeeTaken[index]
                    && (site != NpcDailySite.PLAZA_CAFE_GUEST || !player.cupVisible)) {
                // Offset in the counter's frame: the cup's base at local -0.038 lands at y 1.035,
                // the counter top.
                Matrix.translateM(placed, 0, 0.29f, 1.073f, -0.475F);
                GLES20.glUniformMatrix4fv(vp, 1, false, placed, 0);
                dailyCup.draw();
            }
        }
        // NPC-held phones and cups are culled by distance only, then tilted about their local X
        // axis after the heading turn.
        for (int index = 0; index < actors.dailyPropCount; index++) {
            NpcRenderer.DailyPropPose prop = actors.dailyProps[index];
            Prop object = prop.phone ? dailyPhone : dailyCup;
            float dx = prop.x - x, dz = prop.z - z;
            if (dx * dx + dz * dz > object.range2) continue;
            siteTransform(scene, prop.x, prop.y, prop.z, prop.heading);
            Matrix.rotateM(placed, 0, (float) Math.toDegrees(prop.tilt), 1, 0, 0);
            if (!active) begin(placed, tint); else GLES20.glUniformMatrix4fv(vp, 1, false, placed, 0);
            active = true;
            object.draw();
        }
        // The player's cup is drawn without any culling.
        if (player.cupVisible) {
            siteTransform(scene, player.cupX, player.cupY, player.cupZ, player.cupHeading);
            Matrix.rotateM(placed, 0, (float) Math.toDegrees(player.cupTilt), 1, 0, 0);
            if (!active) begin(placed, tint); else GLES20.glUniformMatrix4fv(vp, 1, false, placed, 0);
            active = true;
            dailyCup.draw();
        }
        if (active) end();
    }

    /**
     * Writes scene.vp translated to the point and turned by -heading (radians) about Y into
     * placed.
     */
    private void siteTransform(Scene scene, float x, float y, float z, float heading) {
        Matrix.translateM(placed, 0, scene.vp, 0, x, y, z);
        Matrix.rotateM(placed, 0, (float) -Math.toDegrees(heading), 0, 1, 0);
    }

    /**
     * Layered boxes in the counter's frame, all at negative Z, with the top slab spanning y 1.004
     * to 1.035.
     */
    private static void buildCoffeeCounter(Geometry geometry) {
        geometry.box(-0.59f, 0.014f, -1.01f, 0.59f, 0.080f, -0.53f, 0x2c3333);
        geometry.box(-0.57f, 0.080f, -0.998f, 0.57f, 1.004f, -0.55f, 0x445454);
        geometry.box(-0.61f, 1.004f, -1.03f, 0.61f, 1.035f, -0.435f, 0xc29b74);
        // Ten front panels 0.100 wide on a 0.108 pitch; indices 0, 3, 6 and 9 take the other
        // shade.
        for (int index = 0; index < 10; index++) {
            float x = -0.536f + index * 0.108f;
            geometry.box(x, 0.102f, -0.554f, x + 0.100f, 0.977f, -0.542f,
                    index % 3 == 0 ? 0x51716d : 0x4a6663);
        }
        geometry.box(-0.500f, 1.036f, -1.015f, 0.085f, 1.660f, -0.684f, 0x313536);
        geometry.box(-0.471f, 1.445f, -0.685f, 0.063f, 1.625f, -0.670f, 0xcbd0cb);
        geometry.box(-0.418f, 1.489f, -0.670f, -0.154f, 1.580f, -0.668f, 0x293b40);
        geometry.box(-0.403f, 1.536f, -0.668f, -0.170f, 1.557f, -0.666f, 0x9dd0b7);
        geometry.box(-0.122f, 1.499f, -0.671f, -0.075f, 1.569f, -0.662f, 0xcb754e);
        geometry.box(-0.434f, 1.040f, -0.695f, 0.026f, 1.075f, -0.548f, 0x7e8d8c);
        geometry.box(-0.290f, 1.307f, -0.691f, -0.156f, 1.446f, -0.610f, 0x202724);
        geometry.box(0.145f, 1.038f, -0.797f, 0.514f, 1.060f, -0.613f, 0x555754);
        geometry.box(0.196f, 1.064f, -0.760f, 0.465f, 1.176f, -0.649f, 0xeee3cd);
        geometry.box(-0.570f, 1.661f, -1.01f, 0.570f, 1.938f, -0.925f, 0x355b53);
        geometry.box(-0.190f, 1.718f, -0.925f, 0.16f, 1.735f, -0.919f, 0xf5e5c8);
        geometry.box(-0.15f, 1.744f, -0.925f, 0.087f, 1.854f, -0.917f, 0xf5e5c8);
        geometry.box(0.084f, 1.810f, -0.925f, 0.146f, 1.835f, -0.916f, 0xf5e5c8);
        geometry.box(0.126f, 1.768f, -0.925f, 0.146f, 1.832f, -0.916f, 0xf5e5c8);
    }

    /**
     * Two end frames at x -0.73 and 0.73, five seat slats on a 0.095 pitch in alternating shades,
     * and three back slats each 0.103 higher and 0.014 further back.
     */
    private static void buildResidentBench(Geometry geometry) {
        for (float x : new float[]{-0.73f, 0.73f}) {
            geometry.box(x - 0.055f, 0.016f, 0.321f, x + 0.055f, 0.399f, 0.398f, 0x353e3c);
            geometry.box(x - 0.056f, 0.016f, 0.649f, x + 0.056f, 0.831f, 0.723f, 0x394241);
            geometry.box(x - 0.062f, 0.355f, 0.228f, x + 0.062f, 0.394f, 0.710f, 0x424c47);
        }
        for (int slat = 0; slat < 5; slat++) {
            float z = 0.163f + slat * 0.095f;
            geometry.box(-0.920f, 0.392f, z, 0.920f, 0.435f, z + 0.088f,
                    slat % 2 == 0 ? 0xae8053 : 0xbe9065);
        }
        for (int slat = 0; slat < 3; slat++) {
            float y = 0.526f + slat * 0.103f, z = 0.621f + slat * 0.014f;
            geometry.box(-0.920f, y, z, 0.920f, y + 0.083f, 0.663f + slat * 0.014f, 0xb78558);
        }
    }

    /**
     * Base, post and three boards on a 0.188 pitch from y 1.173; each board carries an arrow
     * shaft, a triangular head and a second strip, and the top board takes another shade.
     */
    private static void buildDirectionSign(Geometry geometry) {
        geometry.box(-0.118f, 0.010f, -1.067f, 0.118f, 0.059f, -0.869f, 0x667273);
        geometry.box(-0.054f, 0.059f, -1.009f, 0.054f, 1.765f, -0.922f, 0x53716f);
        for (int band = 0; band < 3; band++) {
            // direction mirrors the arrow: with 1 the shaft sits around x -0.412 and the head's
            // tip at -0.261 points toward +X; the middle board uses -1, moving the arrow to the
            // right half and pointing it toward -X.
            float y = 1.173f + band * 0.188f, direction = band == 1 ? -1f : 1f;
            geometry.box(-0.536f, y, -1.064f, 0.536f, y + 0.165f, -0.875f,
                    band == 2 ? 0x427e79 : 0x295651);
            geometry.box(direction * -0.412f - 0.087f, y + 0.067f, -0.875f,
                    direction * -0.412f + 0.087f, y + 0.089f, -0.867f, 0xffefd6);
            // The head lies at z -0.865, just in front of the board face at -0.875; alpha 0 keeps
            // it lit like the boxes.
            geometry.triangle(new Point(direction * -0.351f, y + 0.033f, -0.865f),
                    new Point(direction * -0.261f, y + 0.078f, -0.865f),
                    new Point(direction * -0.351f, y + 0.124f, -0.865f), 0xffefd6, 0);
            geometry.box(-0.140f, y + 0.068f, -0.875f, 0.160f, y + 0.091f, -0.867f, 0xe2dfc7);
        }
    }

    /**
     * Binds the program, the given matrix, full opacity and a daylight factor from tint[0] clamped
     * at 0.36: tint 0 gives 1, tint 0.5 gives 0.66, and tint 1 would give 0.32, raised to 0.36.
     */
    private void begin(float[] view, float[] tint) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vp, 1, false, view, 0);
        GLES20.glUniform1f(daylight, Math.max(0.36f, 1f - tint[0] * 0.68f));
        GLES20.glUniform1f(opacity, 1f);
        if (vertexArray != 0) GLES30.glBindVertexArray(vertexArray); else attributes();
    }

    /**
     * Unbinds what begin bound; without a vertex array it also disables both attribute arrays.
     */
    private void end() {
        if (vertexArray != 0) GLES30.glBindVertexArray(0);
        else { GLES20.glDisableVertexAttribArray(position); GLES20.glDisableVertexAttribArray(color); }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Each facade does its own distance, frustum and loading checks, so this can run every frame.
     */
    void drawFacades(Scene scene, float x, float y, float z, float[] tint) {
        bakery.draw(scene, x, y, z, tint);
        grisha.draw(scene, x, y, z, tint);
        denis.draw(scene, x, y, z, tint);
    }

    /**
     * Colour bytes are normalised, so 255 reaches the shader as 1.0; colour starts at byte 12,
     * after the position floats.
     */
    private void attributes() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_UNSIGNED_BYTE, true, STRIDE, 12);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(color);
    }

    /**
     * Builds a standalone bench mesh around the origin, lifted 0.003, in a fresh buffer flipped
     * for reading; it needs neither load nor GL state.
     */
    static ByteBuffer clinicBenchVertices() {
        Geometry geometry = new Geometry();
        geometry.begin(0, 0.003f, 0);
        buildBench(geometry);
        ((Buffer) geometry.vertices).flip();
        return geometry.vertices;
    }

    /**
     * The rings trace a profile of height and radius: a base up to 0.033, a column to 0.818, a
     * flare to radius 0.29 near 0.917, and a lip rolling inward and down to 0.893, where a disk
     * closes the top. Three small boxes rest on that top.
     */
    private static void buildAshtray(Geometry geometry) {
        geometry.ring(0, 0.17f, 0.033f, 0.16f, 0x444847);
        geometry.ring(0.033f, 0.13f, 0.818f, 0.14f, 0x444847);
        geometry.ring(0.818f, 0.14f, 0.838f, 0.255f, 0x6f7169);
        geometry.ring(0.838f, 0.255f, 0.917f, 0.290f, 0x6f7169);
        geometry.ring(0.917f, 0.290f, 0.943f, 0.280f, 0xa3a49b);
        geometry.ring(0.943f, 0.280f, 0.943f, 0.232f, 0xa3a49b);
        geometry.ring(0.943f, 0.232f, 0.893f, 0.213f, 0x474d47);
        geometry.disk(0.893f, 0.213f, 0x262e2d);
        geometry.box(-0.074f, 0.893f, -0.084f, 0.003f, 0.902f, -0.018f, 0x71675d);
        geometry.box(-0.160f, 0.899f, -0.054f, -0.097f, 0.910f, -0.040f, 0xa38769);
        geometry.box(0.091f, 0.901f, -0.125f, 0.109f, 0.917f, -0.080f, 0xc5b49b);
    }

    /**
     * A stick along local +Y from 0 to 0.109, capped at both ends with three colour bands; the
     * last 0.009 narrows from radius 0.0064 to 0.0054.
     */
    private static void buildCigarette(Geometry geometry) {
        final float length = 0.109f;
        geometry.disk(0, 0.0064f, 0xb98c59);
        geometry.ring(0, 0.0064f, 0.028f, 0.0064f, 0xc89661);
        geometry.ring(0.028f, 0.0064f, length - 0.009f, 0.0064f, 0xe6e1d3);
        geometry.ring(length - 0.009f, 0.0064f, length, 0.0054f, 0x514843);
        geometry.disk(length, 0.0054f, 0x423a35);
    }

    /**
     * Three seat slats spanning z -1.065 to 1.065, two back rails and a pair of supports at z
     * -0.81 and 0.81, so the bench runs along Z.
     */
    private static void buildBench(Geometry geometry) {
        for (int slat = 0; slat < 3; slat++) {
            float x = -0.281f + slat * 0.195f;
            geometry.box(x, 0.422f, -1.065f, x + 0.178f, 0.502f, 1.065f,
                    slat == 1 ? 0x765745 : 0x695143);
        }
        geometry.box(-0.292f, 0.615f, -1.065f, -0.228f, 0.751f, 1.065f, 0x82614b);
        geometry.box(-0.292f, 0.775f, -1.065f, -0.228f, 0.915f, 1.065f, 0x82614b);
        for (int side : new int[]{-1, 1}) {
            float z = side * 0.810f;
            geometry.box(-0.184f, 0.000f, z - 0.040f, 0.247f, 0.438f, z + 0.040f, 0x4c5553);
            geometry.box(-0.271f, 0.367f, z - 0.032f, -0.207f, 0.894f, z + 0.032f, 0x4c5553);
        }
    }

    /**
     * A body widening from radius 0.173 at the base to 0.226 at 0.451, a rim rolled over at 0.47,
     * an inner wall down to 0.403 and a surface disk at 0.391, followed by the handle.
     */
    private static void buildBucket(Geometry geometry) {
        geometry.ring(0, 0.173f, 0.451f, 0.226f, 0x557984);
        geometry.ring(0.451f, 0.226f, 0.470f, 0.238f, 0xa1b0a3);
        geometry.ring(0.470f, 0.238f, 0.449f, 0.217f, 0xa1b0a3);
        geometry.ring(0.449f, 0.217f, 0.403f, 0.195f, 0x3e6067);
        geometry.disk(0.391f, 0.196f, 0x719ea6);
        // The handle sweeps a half ellipse from angle 0 to pi in ten segments; each is a
        // rectangular tube of four quads joining outer, inner, front and back edges, and segments
        // 3 to 6, around the top, take the darker colour.
        for (int segment = 0; segment < 10; segment++) {
            double a = Math.PI * segment / 10.0, b = Math.PI * (segment + 1) / 10.0;
            Point o0 = handle(a, 0.014f, -0.010f), o1 = handle(b, 0.014f, -0.010f);
            Point i0 = handle(a, -0.014f, -0.010f), i1 = handle(b, -0.014f, -0.010f);
            Point f0 = handle(a, 0.014f, 0.010f), f1 = handle(b, 0.014f, 0.010f);
            Point n0 = handle(a, -0.014f, 0.010f), n1 = handle(b, -0.014f, 0.010f);
            int metal = segment >= 3 && segment <= 6 ? 0x344c4d : 0xa1b0a3;
            geometry.quad(o0, i0, i1, o1, metal);
            geometry.quad(o0, o1, f1, f0, metal);
            geometry.quad(f0, f1, n1, n0, metal);
            geometry.quad(i0, n0, n1, i1, metal);
        }
    }

    /**
     * offset widens or narrows both radii for the outer and inner edges, and z picks the front or
     * back face. Example: the outer edge at angle pi/2 is (0, 0.309 + 0.398, z), that is y 0.707.
     */
    private static Point handle(double angle, float offset, float z) {
        return new Point((0.233f + offset) * (float) Math.cos(angle),
                (0.295f + offset) * (float) Math.sin(angle) + 0.398f, z);
    }

    /**
     * Each spine row is {x, y, z, radius}; consecutive rows are joined by eight quads around the X
     * axis, and a head of ellipsoids with a mirrored pair on each side follows the last row at x
     * 2.16.
     */
    private static void buildSnake(Geometry geometry) {
        float[][] spine = {
            {-5.51f, 0.148f, -1.09f, 0.100f}, {-4.98f, 0.250f, -0.70f, 0.200f},
            {-4.47f, 0.313f, -0.05f, 0.300f}, {-3.71f, 0.377f, 0.55f, 0.380f},
            {-2.71f, 0.440f, 0.70f, 0.480f}, {-1.74f, 0.478f, 0.30f, 0.600f},
            {-0.91f, 0.567f, -0.37f, 0.650f}, {0.17f, 0.694f, -0.76f, 0.690f},
            {1.28f, 0.770f, -0.74f, 0.700f}, {2.16f, 0.885f, -0.32f, 0.650f}
        };
        for (int segment = 1; segment < spine.length; segment++) {
            float[] a = spine[segment - 1], b = spine[segment];
            // Slices 4 to 7 span the lower half of the section, where the sine is negative, and
            // take the lighter colour.
            for (int side = 0; side < 8; side++) {
                geometry.quad(section(a, side), section(b, side), section(b, side + 1),
                        section(a, side + 1), side >= 4 ? 0xb4a671 : 0x65876e);
            }
            // Segments 3 to 7 each get three triangles meeting at one apex 0.38 above a base at
            // the spine height plus 0.65 of the radius, forming a spike that rises out of the
            // body.
            if (segment >= 3 && segment <= 7) {
                float tongueX = b[0], tongueY = b[1] + b[3] * 0.65f, tongueZ = b[2];
                geometry.triangle(new Point(tongueX - 0.27f, tongueY, tongueZ),
                        new Point(tongueX - 0.23f, tongueY + 0.38f, tongueZ - 0.07f),
                        new Point(tongueX + 0.11f, tongueY, tongueZ + 0.14f), 0x9db383, 0);
                geometry.triangle(new Point(tongueX + 0.11f, tongueY, tongueZ + 0.14f),
                        new Point(tongueX - 0.23f, tongueY + 0.38f, tongueZ - 0.07f),
                        new Point(tongueX + 0.11f, tongueY, tongueZ - 0.14f), 0x9db383, 0);
                geometry.triangle(new Point(tongueX + 0.11f, tongueY, tongueZ - 0.14f),
                        new Point(tongueX - 0.23f, tongueY + 0.38f, tongueZ - 0.07f),
                        new Point(tongueX - 0.27f, tongueY, tongueZ), 0x9db383, 0);
            }
        }
        geometry.ellipsoid(2.68f, 1.075f, -0.05f, 0.79f, 0.55f, 0.56f, 0x5d8068, 0);
        geometry.ellipsoid(3.16f, 0.740f, 0.08f, 0.60f, 0.18f, 0.39f, 0xc9b777, 0);
        geometry.ellipsoid(3.15f, 0.936f, 0.07f, 0.61f, 0.29f, 0.42f, 0x88a479, 0);
        // side mirrors the pair across z = 0; the dark ellipsoid sits 0.054 further out than the
        // lighter one.
        for (int side : new int[]{-1, 1}) {
            float z = side * 0.407f;
            geometry.ellipsoid(2.82f, 1.280f, z, 0.198f, 0.168f, 0.095f, 0xe2cc75, 0);
            geometry.ellipsoid(2.90f, 1.290f, z + side * 0.054f, 0.058f, 0.115f, 0.032f, 0x223429, 0);
        }
    }

    /**
     * The angle steps by pi/4, so slices 0 and 8 coincide and close the tube. Height is squashed
     * to 0.84 of the radius and clamped at 0.012, so the underside never drops below y 0.012 above
     * the mesh origin.
     */
    private static Point section(float[] section, int slice) {
        double angle = Math.PI * slice / 4.0;
        return new Point(section[0], Math.max(0.012f, section[1] + section[3] * 0.84f * (float) Math.sin(angle)),
                section[2] + section[3] * (float) Math.cos(angle));
    }

    /**
     * A vertex range in the shared buffer with its axis-aligned bounds (minimum x, y, z at indices
     * 0 to 2, maximum at 3 to 5) in the coordinates Geometry wrote, plus the squared draw range.
     */
    private static final class Prop {
        final int first, count;
        final float[] bounds;
        final float range2;

        Prop(int first, int count, float[] bounds, float range) {
            this.first = first; this.count = count; this.bounds = bounds; this.range2 = range * range;
        }

        /**
         * dx and dz are the horizontal gaps from the point to the bounds rectangle, zero inside
         * it. Example: bounds x 10 to 12 and x 15 give dx 3; with z inside, 9 against a range2 of
         * 784 passes and the frustum test decides.
         */
        boolean visible(float[] planes, float x, float z) {
            float dx = Math.max(0, Math.max(bounds[0] - x, x - bounds[3]));
            float dz = Math.max(0, Math.max(bounds[2] - z, z - bounds[5]));
            return dx * dx + dz * dz < range2
                    && Mesh.visible(planes, bounds[0], bounds[1], bounds[2],
                    bounds[3], bounds[4], bounds[5]);
        }

        /**
         * Draws triangles from whatever buffer or vertex array begin bound.
         */
        void draw() { GLES20.glDrawArrays(GLES20.GL_TRIANGLES, first, count); }
    }

    /** Exterior scenery of a story building, loaded lazily from its asset. */
    private static final class Facade {
        /**
         * Facades farther than 52 horizontally from their approach stage are skipped.
         */
        private static final float DRAW_RANGE = 52f;
        private final String asset;
        private final BirthdayScenario.Stage approach;
        private BirthdayStageData scenery;
        private BirthdayStageData.Frame frame;
        /**
         * Set after a failed load so later frames skip the facade without retrying.
         */
        private boolean unavailable;

        Facade(String asset, BirthdayScenario.Stage approach) {
            this.asset = asset; this.approach = approach;
        }

        /**
         * Culls by distance and a 6 by 3 by 6 box at the approach stage before touching the asset,
         * reads it and samples it at time 0 once, then draws two passes that differ only in the
         * final flag.
         */
        void draw(Scene scene, float x, float y, float z, float[] tint) {
            float dx = x - approach.x, dz = z - approach.z;
            if (unavailable || dx * dx + dz * dz > DRAW_RANGE * DRAW_RANGE
                    || !Mesh.visible(scene.planes, approach.x - 3f, approach.y - 0.05f,
                    approach.z - 3f, approach.x + 3f, approach.y + 3f, approach.z + 3f)) return;
            try {
                if (scenery == null) {
                    scenery = BirthdayStageData.read(scene.context.getAssets().open(asset));
                    frame = scenery.sample(0f);
                }
                BirthdayStageProps props = scene.authoredProps();
                props.draw(scene.vp, tint, x, y, z, scenery, frame, false);
                props.draw(scene.vp, tint, x, y, z, scenery, frame, true);
            } catch (IOException failure) {
                // Only IOException is caught; the facade then stays hidden for the life of this
                // renderer.
                unavailable = true;
                Log.e("PearlWalk", "Cannot load " + asset, failure);
            }
        }
    }

    /**
     * Appends flat-shaded triangles to a growing direct buffer, offsetting every point by the
     * origin given to begin and widening that prop's bounds; finish turns the range written since
     * begin into a Prop.
     */
    private static final class Geometry {
        private static final int RING_SIDES = 20;
        /**
         * Starts at 65536 bytes, 4096 vertices, and doubles when full.
         */
        ByteBuffer vertices = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder());
        private int first;
        private float x, y, z;
        private float[] bounds;

        /**
         * Puts the origin at the stage's x and z on the floor found near its height, raised 0.003.
         */
        void begin(World world, BirthdayScenario.Stage stage) {
            begin(stage.x, world.floorNear(stage.x, stage.z, stage.y) + 0.003f, stage.z);
        }

        void begin(float originX, float originY, float originZ) {
            // first is the index of the next vertex; bounds start inverted so the first vertex
            // sets them, and a range with no vertices keeps infinite bounds.
            first = vertices.position() / STRIDE; x = originX; y = originY; z = originZ;
            bounds = new float[]{Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        }

        Prop finish(float range) {
            return new Prop(first, vertices.position() / STRIDE - first, bounds, range);
        }

        /**
         * Six faces from eight corners; a to d form the bottom and e to h the top.
         */
        void box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
            Point a=new Point(x0,y0,z0),b=new Point(x1,y0,z0),c=new Point(x1,y0,z1),d=new Point(x0,y0,z1),e=new Point(x0,y1,z0),f=new Point(x1,y1,z0),g=new Point(x0,y1,z1),h=new Point(x1,y1,z1);
            quad(a,e,f,b,color); quad(d,c,h,g,color); quad(a,d,g,e,color);
            quad(b,f,h,c,color); quad(e,g,h,f,color); quad(a,b,c,d,color);
        }

        /**
         * A cone band about the local Y axis between two heights, in 20 sides.
         */
        void ring(float y0, float radius0, float y1, float radius1, int color) {
            for (int slice = 0; slice < RING_SIDES; slice++) quad(circle(y0, radius0, slice), circle(y1, radius1, slice), circle(y1, radius1, slice + 1), circle(y0, radius0, slice + 1), color);
        }

        void disk(float y, float radius, int color) {
            Point center = new Point(0, y, 0);
            // Winding centre, slice+1, slice gives an upward normal, so the disk is lit as a top
            // face.
            for (int slice = 0; slice < RING_SIDES; slice++) triangle(center, circle(y, radius, slice + 1), circle(y, radius, slice), color, 0);
        }

        private static Point circle(float y, float radius, int slice) {
            double angle = 2.0 * Math.PI * slice / RING_SIDES;
            return new Point((float) Math.cos(angle) * radius, y, (float) Math.sin(angle) * radius);
        }

        /**
         * Four latitude bands from -90 to 90 degrees by 8 longitudes. In band 0, a and d meet at
         * the lower pole, and in band 3, b and c meet at the upper pole, so only one triangle is
         * emitted there: 48 triangles in all.
         */
        void ellipsoid(float centerX, float centerY, float centerZ, float rx, float ry, float rz, int rgb, int alpha) {
            Point center = new Point(centerX, centerY, centerZ), radius = new Point(rx, ry, rz);
            for (int band=0; band<4; band++) for (int side=0; side<8; side++) {
                Point a=ellipse(center,radius,band,side), b=ellipse(center,radius,band+1,side);
                Point c=ellipse(center,radius,band+1,side+1), d=ellipse(center,radius,band,side+1);
                if (band<3) triangle(a,b,c,rgb,alpha);
                if (band>0) triangle(a,c,d,rgb,alpha);
            }
        }

        /**
         * An 8-triangle fan of radius 1 in the XY plane, written without lighting, with alpha 255
         * at the centre and 0 at the rim; drawCigarette scales and orients it per puff.
         */
        void wisp() {
            Point center = new Point(0, 0, 0);
            for (int side = 0; side < 8; side++) {
                double a = Math.PI * side / 4.0, b = Math.PI * (side + 1) / 4.0;
                vertex(center, (byte) 199, (byte) 197, (byte) 189, (byte) 255);
                vertex(new Point((float) Math.cos(a), (float) Math.sin(a), 0),
                        (byte) 199, (byte) 197, (byte) 189, (byte) 0);
                vertex(new Point((float) Math.cos(b), (float) Math.sin(b), 0),
                        (byte) 199, (byte) 197, (byte) 189, (byte) 0);
            }
        }

        private static Point ellipse(Point center, Point radius, int band, int side) {
            // lat runs from -pi/2 to pi/2 as band goes from 0 to 4; ring is cos(lat), the radius
            // factor at that latitude.
            double lat=Math.PI*(band-2)/4.0, lon=Math.PI*side/4.0, ring=Math.cos(lat);
            return new Point(center.x+radius.x*(float)(ring*Math.cos(lon)),center.y+radius.y*(float)Math.sin(lat),center.z+radius.z*(float)(ring*Math.sin(lon)));
        }

        void quad(Point a, Point b, Point c, Point d, int color) {
            // Splits the quad along the a to c diagonal; both halves keep its winding.
            triangle(a, b, c, color, 0); triangle(a, c, d, color, 0);
        }

        void triangle(Point a, Point b, Point c, int color, int alpha) {
            float ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
            float vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Zero-area triangles are dropped before any vertex is written.
            if (length < 1e-8f) return;
            // Nonzero alpha marks a glowing face kept at full brightness; otherwise the normal is
            // dotted with a fixed light direction, giving 0.74 for faces turned away up to about
            // 1.0. Example: an upward face gets 0.84 * 0.26 + 0.74 = 0.9584, so red 0x44 (68)
            // becomes 65.
            float light = alpha > 0 ? 1f : Math.max(0f, (0.32f * nx + 0.84f * ny + 0.43f * nz) / length)
                    * 0.26f + 0.74f;
            byte red = (byte) Math.round(((color >> 16) & 255) * light);
            byte green = (byte) Math.round(((color >> 8) & 255) * light);
            byte blue = (byte) Math.round((color & 255) * light);
            // All three vertices share one colour, so shading is flat per triangle.
            vertex(a, red, green, blue, (byte) alpha); vertex(b, red, green, blue, (byte) alpha);
            vertex(c, red, green, blue, (byte) alpha);
        }

        private void vertex(Point point, byte red, byte green, byte blue, byte alpha) {
            // Growing copies everything written so far into the doubled buffer and keeps the write
            // position, so earlier Prop ranges stay valid.
            if (vertices.remaining() < STRIDE) {
                ByteBuffer expanded = ByteBuffer.allocateDirect(vertices.capacity() * 2).order(vertices.order());
                ((Buffer) vertices).flip(); expanded.put(vertices); vertices = expanded;
            }
            float px = x + point.x, py = y + point.y, pz = z + point.z;
            vertices.putFloat(px).putFloat(py).putFloat(pz).put(red).put(green).put(blue).put(alpha);
            // Bounds grow with the offset positions, so world-built props carry world bounds and
            // origin-built props local ones.
            bounds[0] = Math.min(bounds[0], px); bounds[1] = Math.min(bounds[1], py);
            bounds[2] = Math.min(bounds[2], pz); bounds[3] = Math.max(bounds[3], px);
            bounds[4] = Math.max(bounds[4], py); bounds[5] = Math.max(bounds[5], pz);
        }
    }

    /**
     * Immutable 3D point used while building meshes.
     */
    private static final class Point {
        final float x, y, z;
        Point(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }
}
