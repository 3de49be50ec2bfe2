/*
 * Builds the 32-float pose array for a character in water by blending a land pose with up to three
 * procedural poses: free swimming, sitting and paddling on a board, and wading in shallow water.
 * Each update reads weights and stroke state from the water system and refills only the pose
 * buffers whose weight is above zero. It then mixes the buffers so the four weights sum to one.
 * Body pitch and vertical lift are kept outside the array, and bodyTop and paddleGrips combine
 * them with the blended array from the latest update.
 */
package ru.daltezo.walk;

/**
 * Selects and blends the swimming, seated-swimming, and shallow-water poses.
 *
 * Stroke keys are sampled with smoothstep interpolation and the resulting
 * water poses are blended over the land pose into a single uniform array.
 */
final class SwimPose {
    /**
     * Blended result. setFoot writes the feet to slots 0–3 and 4–7, with spread in 24–25 and
     * contact in 26–27, and setArm writes the arms to 16–18 and 20–22. bodyTop and palm read slots
     * 12, 13 and 14 as torso rotations and slots 8, 9, 10 and 30 as offsets.
     */
    final float[] uniforms = new float[32];
    /**
     * A pose buffer keeps its stale values while its weight is zero; the blend multiplies them
     * away.
     */
    private final float[] swim = new float[32];
    private final float[] seat = new float[32];
    private final float[] wade = new float[32];
    /**
     * Scratch rows for sample; each array's length sets how many key columns are read.
     */
    private final float[] armSample = new float[3];
    private final float[] kickSample = new float[5];
    private final float[] supSample = new float[6];
    private float idlePhase;
    private float pitch;
    private float lift;
    private float seatedWeight;
    private int seatedBoard = -1;
    private float wadePhase;
    /**
     * Fades between 0 and 1 at 5 per second, so a full fade takes 0.2 s.
     */
    private float wadeAmount;
    /**
     * Eased stride strength, reset once the wade has fully faded out.
     */
    private float wadeMovement;
    float pitch() { return pitch; }
    float lift() { return lift; }
    /**
     * Carries a point 0.72 above the hip through torso rotations 12, 13 and 14 and offsets 9, 10
     * and 30, then through the body pitch, adding 0.9 and lift. The result never falls below 0.18.
     */
    float bodyTop() {
        float y = rotY(0.72f, 0f, uniforms[12]), z = rotZ(0.72f, 0f, uniforms[12]);
        float x = rotY(0f, z, uniforms[13]); z = rotZ(0f, z, uniforms[13]) + uniforms[10];
        float y1 = rotZ(x, y, uniforms[14]) + uniforms[9] + uniforms[30];
        return Math.max(0.18f, rotY(y1, z, pitch) + 0.9f + lift);
    }
    float seatedWeight() { return seatedWeight; }
    int seatedBoard() { return seatedBoard; }

    private static final float TAU = (float) (Math.PI * 2.0), HIP = 0.9f;
    /**
     * Each row holds a phase followed by values. Phases rise from 0 to 1, and the first and last
     * rows match, so the cycle loops without a jump.
     */
    private static final float[][] SWIM_ARMS = {
        {0f,2.36f,0.26f,-0.27f},{0.19f,2.11f,0.41f,-0.74f},{0.43f,0.96f,1.52f,0.90f},
        {0.59f,1.14f,1.30f,0.60f},{0.82f,1.88f,0.66f,-0.19f},{1f,2.36f,0.26f,-0.27f}};
    private static final float[][] SWIM_KICK = {
        {0f,0.105f,0.06f,0.12f,-1.17f,-1.18f},{0.23f,0.112f,0.085f,0.13f,-0.82f,-1.14f},
        {0.45f,0.208f,0.23f,0.202f,-0.23f,-0.92f},{0.61f,0.282f,0.312f,0.273f,-0.15f,-0.97f},
        {0.75f,0.166f,0.175f,0.305f,-0.93f,-1.09f},{1f,0.105f,0.06f,0.12f,-1.17f,-1.18f}};
    private static final float[][] SUP_ARMS = {
        {0f,1.01f,0.13f,0.045f,1.66f,1.14f,-0.98f},{0.19f,0.86f,0.13f,0.008f,1.56f,1.72f,-0.95f},
        {0.43f,-0.11f,1.11f,0.16f,1.51f,1.77f,-1.10f},{0.62f,-0.20f,1.48f,0.61f,1.45f,1.05f,-1.40f},
        {0.80f,0.56f,0.60f,0.83f,1.56f,0.53f,-1.40f},{1f,1.01f,0.13f,0.045f,1.66f,1.14f,-0.98f}};

    void update(WaterSystem water, Runner runner, float dt, float[] landPose) {
        // A negative dt would run the fades and phases backward, so it is treated as zero.
        dt = Math.max(0f, dt);
        seatedWeight = water.boardWeight();
        seatedBoard = water.poseBoard();
        boolean alongside = water.wading();
        // Wading from a standstill starts in step with the gait: a runner phase of 7.5 rad gives
        // 7.5/TAU ≈ 1.194, so wadePhase becomes 0.194.
        if (alongside && wadeAmount == 0f) {
            float gait = runner.phase / TAU;
            wadePhase = gait - (float) Math.floor(gait);
        }
        wadeAmount = clamp(wadeAmount + (alongside ? 1 : -1) * dt * 5f, 0f, 1f);
        if (wadeAmount == 0f) wadeMovement = 0f;
        // Example: sit 0.2 and swimWeight 0.5 give ground 0.8, swim 0.5 and walk 0.3. With
        // wadeAmount 0.5, wade is 0.15 and walk drops to 0.15, so the total is 1.
        float sit = water.seatPoseWeight(), ground = 1f - sit;
        float swim = Math.min(ground, water.swimWeight()), walk = ground - swim;
        float wade = walk * smooth(wadeAmount);
        // With no water weight the land pose passes through unchanged, and the idle phase stays
        // where it is.
        if (swim == 0f && sit == 0f && wade == 0f) { System.arraycopy(landPose, 0, uniforms, 0, uniforms.length); pitch = lift = 0f; return; }
        // The idle sway repeats about every 2.33 s.
        idlePhase = (idlePhase + 0.43f * dt) % 1f;
        float idle = (float) Math.sin(idlePhase * TAU), stroke = water.stroke(), phase = water.strokePhase();
        // Only updateSwim writes pitch and lift, so sitting and wading leave them at zero.
        pitch = lift = 0f;
        if (swim > 0f) updateSwim(water, runner, swim, stroke, phase, idle);
        if (sit > 0f) updateSeat(stroke, phase, idle, water.seatFootExtension());
        if (wade > 0f) updateWade(water, runner, dt);
        walk -= wade;
        for (int i = 0; i < uniforms.length; i++) uniforms[i] = landPose[i] * walk + this.swim[i] * swim + seat[i] * sit + this.wade[i] * wade;
    }

    private void updateWade(WaterSystem water, Runner runner, float dt) {
        float speed = Math.min(1.55f, Math.max(0f, runner.speed));
        // Movement eases toward the smoothstepped speed/0.55, changing by at most 7 per second;
        // any speed of 0.55 or more targets full movement.
        wadeMovement += clamp(smooth(clamp(speed / 0.55f, 0f, 1f)) - wadeMovement, -7f * dt, 7f * dt);
        wadePhase = (wadePhase + speed * dt / 0.53f) % 1f;
        float reach = (0.106f + 0.038f * speed) * wadeMovement;
        float c = (float) Math.cos(runner.heading), s = (float) Math.sin(runner.heading);
        wadeFoot(water, runner, 0, wadePhase, reach, c, s);
        // The right foot runs half a cycle behind the left foot.
        wadeFoot(water, runner, 4, (wadePhase + 0.5f) % 1f, reach, c, s);
        float h = (float) Math.cos(wadePhase * TAU), dip = (float) Math.cos(wadePhase * TAU * 2f);
        wade[9] = (-0.038f + 0.013f * dip) * wadeMovement;
        wade[12] = -0.089f * wadeMovement;
        wade[14] = 0.035f * h * wadeMovement;
        wade[28] = -0.038f * h * wadeMovement;
        wade[29] = 0.037f * wadeMovement;
        // The arms swing in opposite directions with the gait cosine.
        setArm(wade, 16, 0.065f + h * 0.26f * wadeMovement, 0.18f + 0.32f * wadeMovement, 0.24f * wadeMovement);
        setArm(wade, 20, 0.065f - h * 0.26f * wadeMovement, 0.18f + 0.32f * wadeMovement, -0.24f * wadeMovement);
    }

    private void wadeFoot(WaterSystem water, Runner runner, int root, float phase, float reach, float c, float s) {
        float support = 0.61f, lift = 0f, pitch = 0f, stride;
        // The first 61% of the cycle is stance. At phase 0.805, for example, a is 0.5, so stride
        // is 0, lift peaks at 0.13·movement and pitch is 0.
        if (phase < support) stride = mix(-reach, reach, phase / support);
        else { float a = (phase - support) / (1f - support), arc = (float) Math.sin(a * Math.PI); stride = mix(reach, -reach, smooth(a)); lift = 0.13f * arc * arc * wadeMovement; pitch = 0.15f * (1f - 2f * a) * arc * wadeMovement; }
        int side = root == 0 ? 1 : -1;
        float fx = side * 0.114f, sz = stride + 0.005f;
        // Rotates the local foot offset by heading into world x/z so the floor can be sampled
        // under the foot.
        float wx = runner.x + c * fx - s * sz, wz = runner.z + s * fx + c * sz;
        // The floor is taken relative to the runner and held within ±0.17, so uneven ground shifts
        // the foot only slightly.
        float floor = clamp(water.wadeFloor(wx, wz) - runner.y, -0.17f, 0.17f);
        // Contact falls as the foot lifts, to 1 − movement at mid-swing.
        setFoot(wade, root, fx, 0.108f + floor + lift, sz, pitch, side * 0.06f * wadeMovement, 1f - lift / 0.13f);
    }

    private void updateSwim(WaterSystem water, Runner runner, float w, float s, float p, float idle) {
        sample(SWIM_ARMS, p, armSample); sample(SWIM_KICK, p, kickSample);
        // At stroke 0 the idle values and flutter apply; at stroke 1 the sampled keys apply.
        float flutter = 0.11f * idle * (1f - s), upper = mix(0.84f, armSample[0], s), fore = mix(1.20f, armSample[1], s);
        float spread = mix(0.67f, armSample[2], s);
        setArm(swim, 16, upper + flutter, fore, spread + flutter);
        setArm(swim, 20, upper - flutter, fore, -spread + flutter);
        float ankleY = mix(0.18f, kickSample[0], s), kick = mix(0.18f, kickSample[1], s), spreadFoot = mix(0.20f, kickSample[2], s);
        float toe = mix(-0.47f, kickSample[3], s), waterFlutter = idle * 0.045f * (1f - s);
        // Idle spreadFoot 0.20 gives t ≈ 0.47, smooth ≈ 0.455 and toeBend ≈ 0.223.
        float toeBend = 0.15f + 0.16f * smooth((spreadFoot - 0.12f) / 0.17f);
        setFoot(swim, 0, spreadFoot, ankleY + waterFlutter, kick, toe, toeBend, 0f);
        setFoot(swim, 4, -spreadFoot, ankleY - waterFlutter, kick, toe, -toeBend, 0f);
        swim[9] = -0.066f + idle * 0.013f; swim[12] = -0.05f - 0.045f * s; swim[14] = 0.026f * idle * (1f - 0.55f * s); swim[28] = -0.019f * idle;
        float yaw = mix(-0.82f + idle * 0.025f, kickSample[4], s); swim[29] = 0.048f - yaw * 0.73f;
        // Pitch and lift are scaled by the swim weight here because the blend loop does not carry
        // them.
        pitch = yaw * w;
        // Mouth height after the head, chest and body tilt rotations.
        float y = rotY(0.0513f, -0.093f, swim[29]) + 0.69f, z = rotZ(0.0513f, -0.093f, swim[29]);
        float cy = rotY(y, z, swim[12]) * (float) Math.cos(swim[14]) + swim[9]; z = rotZ(y, z, swim[12]);
        float face = rotY(cy, z, yaw) + HIP;
        // The water depth relative to the runner is held within ±0.25 and halved before setting
        // the resting height.
        float restingY = clamp(water.level() - runner.y - 0.8f, -0.25f, 0.25f) * 0.52f + 0.8f;
        float target = clamp(restingY + 0.116f + 0.011f * idle - face, -0.60f, 0.34f);
        lift = (target - water.headDip()) * w;
    }

    private void updateSeat(float s, float p, float idle, float extend) {
        // pull swings with the stroke phase and vanishes at stroke 0.
        sample(SUP_ARMS, p, supSample); float pull = (float) Math.sin(TAU * p) * s;
        float foot = mix(0.208f, 0.112f, extend);
        setFoot(seat, 0, mix(0.128f, 0.151f, extend), foot, mix(0.034f, -0.555f, extend), 0.012f, 0.20f, 1f);
        setFoot(seat, 4, mix(-0.128f, -0.156f, extend), foot, mix(0.030f, -0.511f, extend), 0.012f, -0.22f, 1f);
        seat[9] = -0.689f + idle * 0.006f; seat[10] = 0.135f; seat[12] = -0.10f - 0.048f * pull; seat[13] = 0.13f * pull;
        // Slots 19 and 23 follow torso slots 13 and 14 with opposite sign.
        seat[14] = 0.024f * idle + 0.035f * s; seat[19] = seat[13] * -0.63f; seat[23] = seat[14] * -0.61f; seat[28] = 0.016f * idle; seat[29] = 0.061f - 0.022f * pull;
        setArm(seat, 16, mix(0.76f, supSample[0], s), mix(0.77f, supSample[1], s), mix(0.40f, supSample[2], s));
        setArm(seat, 20, mix(0.78f, supSample[3], s), mix(0.79f, supSample[4], s), mix(-0.41f, supSample[5], s));
    }

    /** Write predicted left/right palm positions in player-local coordinates. */
    void paddleGrips(float[] out) {
        // out needs at least six entries: the left palm fills 0–2 and the right palm 3–5.
        palm(uniforms, 16, 1, out, 0); palm(uniforms, 20, -1, out, 3);
    }

    private void palm(float[] u, int i, int sign, float[] out, int at) {
        // Builds the arm from the shoulder: the upper arm turns by u[i], the forearm by
        // u[i]+u[i+1], and the spread u[i+2] then swings both sideways.
        float y=rotY(-0.36f,-0.002f,u[i]), z=rotZ(-0.36f,-0.002f,u[i]), p=u[i]+u[i+1];
        float ay=rotY(-0.238f,-0.020f,p), az=rotZ(-0.238f,-0.020f,p), side=u[i+2];
        float x=rotY(sign*0.082f,y+ay,side)+sign*0.18f, tz=rotZ(sign*0.082f,y+ay,side)+1.465f-HIP, tx=z+az;
        float ty=rotY(tz,tx,u[12]), rx=rotZ(tz,tx,u[12]), sy=rotY(x,rx,u[13]), sxz=rotZ(x,rx,u[13])+u[10];
        x=rotY(sy,ty,u[14])+u[8]; y=rotZ(sy,ty,u[14])+u[9]+u[30]; z=rotY(y,sxz,pitch)+HIP+lift;
        // Stored as x, height, then depth.
        out[at]=x; out[at+1]=z; out[at+2]=rotZ(y,sxz,pitch);
    }

    private static void setArm(float[] u, int i, float a, float b, float c) { u[i]=a; u[i+1]=b; u[i+2]=c; }
    private static void setFoot(float[] u, int i, float x, float y, float z, float pitch, float spread, float contact) {
        // Slots 24+i/4 and 26+i/4 hold spread and contact; roots 0 and 4 map them to slots 24/25
        // and 26/27.
        u[i]=x; u[i+1]=y; u[i+2]=z; u[i+3]=pitch; u[24+i/4]=spread; u[26+i/4]=contact;
    }
    private static void sample(float[][] keys, float p, float[] out) {
        // Finds the first key at or after p. For SWIM_ARMS with p = 0.3, a is 2, t is 0.458, and
        // the smoothed weight is 0.437.
        int a=1; while(a<keys.length-1&&p>keys[a][0]) a++;
        float[] x=keys[a-1], y=keys[a]; float t=smooth(clamp((p-x[0])/(y[0]-x[0]),0f,1f));
        for(int i=0;i<out.length;i++) out[i]=mix(x[i+1],y[i+1],t);
    }
    /**
     * Smoothstep: eases in and out between 0 and 1.
     */
    private static float smooth(float t){return t*t*(3f-2f*t);}
    private static float mix(float a,float b,float t){return a+(b-a)*t;}
    private static float clamp(float v,float a,float b){return Math.max(a,Math.min(b,v));}
    /**
     * Rotates the point (y, z) by angle a; rotY gives the new first coordinate and rotZ the
     * second.
     */
    private static float rotY(float y,float z,float a){return (float)(Math.cos(a)*y-Math.sin(a)*z);}
    private static float rotZ(float y,float z,float a){return (float)(Math.sin(a)*y+Math.cos(a)*z);}
}
