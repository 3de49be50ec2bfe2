/*
 * Drives the runner through a scripted roof-to-hay sequence. Once action offers LEAP and begin is
 * called, step advances one clock, age, first through a vault onto the roof edge and then, once
 * leapAge is non-negative, through RoofHayLeap samples. Position, velocity and support flags are
 * written straight into the Runner, while applyPose blends limb targets into a float rig array
 * from the same clock and the last leap sample. begin must run before step and applyPose take
 * effect; the sequence ends when the leap sample reports finished and reset sets age back to -1.
 */
package ru.daltezo.walk;

/** Roof edge above the hay stack: a short vault onto the edge, then the leap. */
final class RoofHaySite {
    static final float STANCE_X = 291.70f;
    static final float STANCE_Z = 379.10f;
    static final float LAUNCH_X = 290.18f;
    static final float LAUNCH_Z = 379.10f;
    static final float ROOF_X = 294.50f;
    static final float ROOF_Z = 379.10f;
    static final float EDGE_Y = 59.43f;
    static final float ROOF_Y = 58.55f;
    static final float HAY_X = 287.75f;
    static final float HAY_Z = 379.10f;
    static final float DOOR_X = 290.297f;
    static final float DOOR_Z = 376.80f;
    static final float ENTRY_X = 289.4f;
    static final String LEAP = "Прыгнуть в стог";
    static final String DOWN = "Спуститься в подъезд";
    static final String UP = "Подняться на крышу";

    /**
     * Vault timeline in seconds of age: the approach plants by PLANT_TIME, the body rises from
     * PUSH_TIME to RIM_TIME, and the edge crossing runs from CROSS_TIME to VAULT_SECONDS, where
     * the leap takes over.
     */
    private static final float PUSH_TIME = 0.54f;
    private static final float RIM_TIME = 0.80f;
    private static final float VAULT_SECONDS = 1.04f;
    private static final float PLANT_TIME = 0.43f;
    /**
     * The approach ends at PLANT_X, and the edge crossing then covers PLANT_X minus LAUNCH_X, 1.12
     * units.
     */
    private static final float PLANT_X = 291.3f;
    private static final float CROSS_TIME = 0.745f;

    // Roof props as collision boxes; the last value is the top height, above
    // which a sole clears the prop.
    private static final float[][] PROPS = {
            {293.35f, 376.12f, 295.65f, 377.61f, 60.55f},
            {292.03f, 381.02f, 293.13f, 382.15f, 59.46f},
            {295.68f, 381.15f, 297.10f, 382.22f, 59.44f},
    };

    final RoofHayLeap leap;
    final float hayFloor;

    /**
     * Launch z with the strip offset applied; launchZ - LAUNCH_Z recovers that offset wherever
     * other roof points are placed.
     */
    private final float launchZ;
    private final boolean ready;
    /**
     * Reused leap sample holding the last sampled state, read by flightPose and the visual
     * accessors.
     */
    private final RoofHayLeap.Sample sample = new RoofHayLeap.Sample();
    /**
     * Sequence clock in seconds: -1 marks it inactive, 0 to VAULT_SECONDS is the vault, and later
     * values are leap time plus VAULT_SECONDS.
     */
    private float age = -1f;
    private float startX;
    private float startZ;
    private float startHeading;
    private float turn;
    private float leadSide;
    private float approachDistance;

    /**
     * The leap runs from the edge at EDGE_Y down to the hay floor sampled from the world;
     * RoofHayLeap throws IllegalArgumentException unless that floor is finite and more than
     * ENTRY_HEIGHT below the edge, so construction fails rather than yielding a site.
     */
    RoofHaySite(World world, float stripZ) {
        launchZ = stripZ + LAUNCH_Z;
        hayFloor = world.floor(HAY_X, stripZ + HAY_Z);
        leap = new RoofHayLeap(LAUNCH_X, EDGE_Y, launchZ,
                HAY_X, hayFloor, stripZ + HAY_Z);
        // Prompts are offered only if the world allows the site and the entry, hay and roof points
        // are all walkable.
        ready = world.roofHayAvailable()
                && world.walkable(ENTRY_X, DOOR_Z)
                && world.walkable(HAY_X, stripZ + HAY_Z)
                && world.walkable(ROOF_X, stripZ + ROOF_Z, ROOF_Y);
    }

    RoofHaySite(World world) {
        this(world, 0f);
    }

    boolean active() {
        return age >= 0f;
    }

    /**
     * Negative during the vault; zero is the instant the leap starts.
     */
    float leapAge() {
        return age - VAULT_SECONDS;
    }

    boolean ready() {
        return ready;
    }

    void reset() {
        age = -1f;
    }

    /**
     * Eases in between 0.025 and 0.68 s of age and out from just after the leap's recoverTime,
     * reaching 0 at the leap's duration.
     */
    float cameraWeight() {
        if (!active()) return 0f;
        float enter = ease(age, 0.025f, 0.68f);
        float exit = ease(leapAge(), leap.recoverTime + 0.085f, leap.duration);
        return enter * (1f - exit);
    }

    /**
     * Full framing within 14 units above the hay floor, none above 32; at 23 units above, the
     * phase is 0.5 and smoothstep returns 0.5.
     */
    float landingFraming(float y) {
        return active() ? 1f - ease(y - hayFloor, 14f, 32f) : 0f;
    }

    float visualPitch() {
        return active() && leapAge() >= 0f ? sample.pitch : 0f;
    }

    float visualLift() {
        return active() && leapAge() >= 0f ? sample.lift : 0f;
    }

    /**
     * Requires a ready, idle site and a grounded runner who has not fallen and is not climbing. At
     * roof level LEAP is tested before DOWN, so it wins where both radii overlap; UP is offered at
     * hay level near the entry, only on the low-x side of the door.
     */
    String action(Runner runner) {
        if (!ready || active() || !runner.grounded || runner.fallen || runner.climb.active()) {
            return null;
        }
        if (Math.abs(runner.y - ROOF_Y) < 0.23f) {
            if (near(runner, STANCE_X, launchZ - LAUNCH_Z + STANCE_Z, 0.88f)) return LEAP;
            if (near(runner, ROOF_X, launchZ - LAUNCH_Z + ROOF_Z, 1.15f)) return DOWN;
        }
        if (Math.abs(runner.y - hayFloor) < 0.52f
                && runner.x < DOOR_X && near(runner, ENTRY_X, DOOR_Z, 1.45f)) {
            return UP;
        }
        return null;
    }

    void begin(Runner runner) {
        startX = runner.x;
        startZ = runner.z;
        startHeading = runner.heading;
        age = 0f;
        // Wraps the turn into [-π, π] so the body rotates the short way: a start heading of π
        // against a leap heading near -π/2 gives a raw -3π/2, which wraps to π/2.
        float rawTurn = leap.heading - startHeading;
        turn = (float) Math.atan2(Math.sin(rawTurn), Math.cos(rawTurn));
        approachDistance = (float) Math.hypot(PLANT_X - startX, launchZ - startZ);
        // Lead side is -1 when only the left foot supports the runner, else +1.
        leadSide = runner.leftSupport && !runner.rightSupport ? -1f : 1f;
        // Primes the sample at leap time 0, because applyPose layers flightPose on during the end
        // of the vault and reads its spread, tuck and compression.
        leap.sample(0f, sample);
        runner.clearBufferedJump();
        runner.resetBackwardRun();
    }

    void step(Runner runner, float dt) {
        // Negative, NaN and infinite steps are ignored.
        if (!active() || !(dt >= 0f) || Float.isInfinite(dt)) return;
        age += dt;
        float flightAge = leapAge();
        // Gait state is cleared every step so the runner's own locomotion adds nothing while
        // scripted.
        runner.tipSpeed = runner.tip = runner.stepOffset = 0f;
        runner.turnRate = runner.runBlend = runner.stride = 0f;
        runner.comVelocity = runner.comOffset = 0f;
        runner.strideAir = false;
        if (flightAge < 0f) {
            float approach = phase(age, 0f, PLANT_TIME);
            float rotation = phase(age, PUSH_TIME, RIM_TIME);
            float vault = phase(age, CROSS_TIME, VAULT_SECONDS);
            float crossSeconds = VAULT_SECONDS - CROSS_TIME;
            float crossDistance = PLANT_X - LAUNCH_X;
            // Cubic crossing of the edge that leaves at the leap's horizontal speed.
            float exitSlope = leap.horizontalSpeed * crossSeconds / crossDistance;
            // edge(v) = v²(3 - s + (s - 2)v) runs from 0 to 1 with slope s at v = 1, so the
            // crossing ends moving at crossDistance × s / crossSeconds, which equals the leap's
            // horizontal speed at its start; edgeSpeed is its time derivative.
            float edge = vault * vault * (3f - exitSlope + (exitSlope - 2f) * vault);
            float edgeSpeed = ((3f - exitSlope) * 2f + (exitSlope - 2f) * 3f * vault) * vault
                    / crossSeconds;
            // Time derivative of smooth(approach), 6p(1 - p) / PLANT_TIME, so velocity matches the
            // smoothed position.
            float forwardRate = 6f * approach * (1f - approach) / PLANT_TIME;
            runner.x = mix(startX, PLANT_X, smooth(approach)) - crossDistance * edge;
            runner.z = mix(startZ, launchZ, smooth(approach));
            // The body rises 0.88 from roof to edge height between PUSH_TIME and RIM_TIME; vy
            // below is the derivative of that ease.
            runner.y = mix(ROOF_Y, EDGE_Y, smooth(rotation));
            runner.vx = (PLANT_X - startX) * forwardRate - crossDistance * edgeSpeed;
            runner.vz = (launchZ - startZ) * forwardRate;
            runner.vy = 6f * (EDGE_Y - ROOF_Y) * rotation * (1f - rotation) / (RIM_TIME - PUSH_TIME);
            runner.heading = approachHeading();
            runner.grounded = age <= PUSH_TIME;
            runner.compression = load() * 0.68f;
            runner.landingImpact = 0f;
        } else {
            leap.sample(flightAge, sample);
            runner.x = sample.x;
            runner.y = sample.y;
            runner.z = sample.z;
            runner.vx = sample.vx;
            runner.vy = sample.vy;
            runner.vz = sample.vz;
            runner.grounded = sample.grounded;
            // Heading is held at the leap direction for the whole flight.
            runner.heading = leap.heading;
            runner.compression = sample.compression;
            runner.landingImpact = sample.compression * 0.60f;
            // After reset, step returns early until begin is called again.
            if (sample.finished) reset();
        }
        runner.speed = (float) Math.hypot(runner.vx, runner.vz);
        // Both feet share support and load equally whenever grounded.
        runner.leftSupport = runner.rightSupport = runner.grounded;
        runner.leftLoad = runner.rightLoad = runner.grounded ? 0.5f : 0f;
        runner.supportForce = runner.grounded ? 1f : 0f;
    }

    /**
     * During the vault the preparation pose fades in over 0.14 s and the flight pose at leap time
     * 0 is layered on from RIM_TIME; in the leap the flight pose fades out between recoverTime and
     * duration, leaving the rig as it was given.
     */
    void applyPose(float[] rig) {
        if (!active()) return;
        float flightAge = leapAge();
        if (flightAge < 0f) {
            float blend = ease(age, 0f, 0.14f);
            preparationPose(rig, blend);
            float lift = ease(age, RIM_TIME, VAULT_SECONDS);
            if (lift > 0f) flightPose(rig, 0f, lift);
        } else {
            float recover = ease(flightAge, leap.recoverTime, leap.duration);
            flightPose(rig, flightAge, 1f - recover);
        }
    }

    /**
     * Entries 8 to 10 are blended before the feet because ankle reads them as the hip position;
     * leadSide mirrors the lateral terms.
     */
    private void preparationPose(float[] pose, float weight) {
        float load = load();
        // Same ease as the body's rise in step, so the feet and arms follow the climb.
        float lift = ease(age, PUSH_TIME, RIM_TIME);
        blend(pose, 8, leadSide * 0.025f * load, weight);
        blend(pose, 9, -0.205f * load + 0.028f * lift, weight);
        blend(pose, 10, -0.027f * load, weight);
        blend(pose, 11, leadSide * 0.075f * load, weight);
        blend(pose, 12, -0.272f * load - 0.075f * lift, weight);
        blend(pose, 13, leadSide * -0.063f * load, weight);
        blend(pose, 14, leadSide * 0.066f * load, weight);
        blend(pose, 15, 0f, weight);
        blend(pose, 19, leadSide * 0.047f * load, weight);
        blend(pose, 23, 0f, weight);
        blend(pose, 28, leadSide * 0.032f * load, weight);
        blend(pose, 29, load * 0.13f, weight);
        blend(pose, 30, 0f, weight);
        blend(pose, 31, 0f, weight);
        for (int side = 0; side < 2; side++) {
            float sideSign = side == 0 ? 1f : -1f;
            boolean lead = sideSign == leadSide;
            preparationFoot(pose, side, sideSign, lead, lift, weight);
            float shoulderPitch = -0.72f * load + 0.92f * lift
                    + (lead ? -0.1f : 0.1f) * (1f - lift) * load;
            float elbow = 0.27f + 0.52f * load + 0.16f * lift;
            float spread = sideSign * (0.13f + 0.27f * lift);
            arm(pose, side, shoulderPitch, elbow, spread, weight);
        }
    }

    private void preparationFoot(float[] pose, int side, float sideSign,
                                 boolean lead, float lift, float weight) {
        // The lead foot swings from 0 to 0.315 s and the other from 0.135 to 0.43 s.
        float plant = ease(age, 0f, PLANT_TIME);
        float arc = phase(age, lead ? 0f : 0.135f, lead ? 0.315f : 0.43f);
        // 16a²(1 - a)² peaks at 1 mid-swing, so peak lift is min(0.13, 0.21 × approachDistance): a
        // 0.4 approach gives 0.084.
        float swingHeight = 16f * arc * arc * (1f - arc) * (1f - arc)
                * Math.min(0.13f, approachDistance * 0.21f);
        float track = 0.115f * sideSign;
        float cx = (float) Math.cos(startHeading);
        float cz = (float) Math.sin(startHeading);
        float targetX = PLANT_X + (lead ? -0.175f : 0.155f);
        float targetZ = launchZ - track;
        float footX = mix(startX + track * cx, targetX, smooth(arc));
        float footZ = mix(startZ + track * cz, targetZ, smooth(arc));
        // World foot position minus the interpolated body position, then rotated by the body yaw
        // into rig axes.
        float localX = footX - mix(startX, PLANT_X, plant);
        float localZ = footZ - mix(startZ, launchZ, plant);
        float bodyYaw = approachHeading();
        float yawCos = (float) Math.cos(bodyYaw);
        float yawSin = (float) Math.sin(bodyYaw);
        float groundZ = -yawSin * localX + yawCos * localZ;
        float travelX = yawCos * localX + yawSin * localZ;
        // From release on, each foot eases toward a fixed offset used for the edge crossing.
        float release = ease(age, lead ? 0.49f : 0.54f, lead ? 0.65f : 0.665f);
        float toePitch = (lead ? 0.04f : -0.48f) * ease(age, 0.48f, 0.59f) * (1f - release);
        // Subtracting the body's rise keeps an unreleased foot at roof level while the hips climb.
        float y = mix(FootPlacement.sole(toePitch) + swingHeight - (EDGE_Y - ROOF_Y) * lift,
                lead ? 0.43f : 0.235f, release);
        float z = mix(groundZ + FootPlacement.roll(toePitch),
                lead ? -0.225f : 0.145f, release);
        ankle(pose, side, sideSign, mix(travelX, track, release), y, z, toePitch,
                sideSign * 0.05f, (1f - release) * (1f - 6f * swingHeight), weight);
    }

    /**
     * t is leap time: engage fades over the first 0.39 s of flight, while brace, tuck and landed
     * come from the last leap sample.
     */
    private void flightPose(float[] pose, float t, float weight) {
        float engage = 1f - ease(t, 0f, 0.39f);
        float brace = sample.spread;
        float tuck = sample.tuck;
        float landed = sample.compression;
        blend(pose, 8, leadSide * 0.019f * (engage + brace), weight);
        blend(pose, 9, 0.014f * brace - 0.171f * landed, weight);
        blend(pose, 10, 0.019f * brace, weight);
        blend(pose, 11, leadSide * 0.071f * (engage + 0.56f * brace), weight);
        blend(pose, 12, -0.071f - 0.059f * tuck, weight);
        blend(pose, 13, leadSide * 0.043f * brace, weight);
        blend(pose, 14, leadSide * 0.056f * brace, weight);
        blend(pose, 15, 0f, weight);
        blend(pose, 19, leadSide * -0.036f * brace, weight);
        blend(pose, 23, leadSide * -0.046f * brace, weight);
        blend(pose, 28, leadSide * 0.033f * brace, weight);
        blend(pose, 29, -0.17f * tuck + 0.11f * brace, weight);
        blend(pose, 30, 0.012f * brace, weight);
        blend(pose, 31, 0f, weight);
        for (int side = 0; side < 2; side++) {
            float sideSign = side == 0 ? 1f : -1f;
            boolean lead = sideSign == leadSide;
            float lineOffset = sideSign * 0.038f * brace;
            float lineTuck = 0.291f * tuck;
            float leadDrive = lead ? -0.237f * engage : 0.087f * engage;
            float y = 0.143f + (lead ? 0.2f : 0.092f) * engage + lineTuck;
            float z = 0.078f + leadDrive - 0.255f * tuck + lineOffset;
            float dorsi = -0.28f * brace + 0.27f * tuck;
            float spread = (0.112f + 0.042f * tuck) * sideSign;
            float toe = 0.055f * sideSign + 0.1f * tuck * sideSign;
            float roll = -0.26f * tuck;
            ankle(pose, side, sideSign, spread, y, z, dorsi, toe, roll, weight);

            float leadArm = lead ? 0.11f : -0.09f;
            float shoulderPitch = 0.197f + engage * 0.48f + tuck * 0.51f + leadArm * brace;
            float elbowBend = 0.22f + engage * 0.28f + brace * 0.61f + tuck * 0.94f;
            float armSpread = 0.125f + engage * 0.19f + brace * 1.1f;
            arm(pose, side, shoulderPitch, elbowBend, sideSign * armSpread, weight);
        }
    }

    private static void ankle(float[] pose, int side, float sideSign, float x,
                              float y, float z, float footPitch, float footYaw,
                              float roll, float weight) {
        // The hip sits 0.9 above entry 9 and 0.098 to each side.
        float hx = pose[8] + 0.098f * sideSign;
        float hy = pose[9] + 0.9f;
        float hz = pose[10];
        float dx = x - hx;
        float dy = y - hy;
        float dz = z - hz;
        // Keep the ankle within leg reach of the hip.
        float scale = Math.min(1f, 0.788f
                / (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        // A target exactly on the hip gives 0.788 / 0, which is infinite, so min keeps scale at 1.
        // Each side owns four ankle entries from side × 4, plus yaw at 24 + side and roll at 26 +
        // side.
        int o = side * 4;
        blend(pose, o, hx + dx * scale, weight);
        blend(pose, o + 1, hy + dy * scale, weight);
        blend(pose, o + 2, hz + dz * scale, weight);
        blend(pose, o + 3, footPitch, weight);
        blend(pose, side + 24, footYaw, weight);
        blend(pose, side + 26, roll, weight);
    }

    private static void arm(float[] pose, int side, float pitch, float bend,
                            float spread, float weight) {
        // Each arm uses the first three entries of a four-entry block starting at 16.
        int arm = 16 + side * 4;
        blend(pose, arm, pitch, weight);
        blend(pose, arm + 1, bend, weight);
        blend(pose, arm + 2, spread, weight);
    }

    private static boolean near(Runner runner, float x, float z, float radius) {
        float dx = runner.x - x;
        float dz = runner.z - z;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Props use absolute coordinates with no strip offset, and a prop counts only while the sole
     * is below its top.
     */
    static void contactProps(float cx, float cz, float radius, float sole, World.Contact out) {
        for (float[] prop : PROPS) {
            if (sole < prop[4]) out.box(prop, cx, cz, radius);
        }
    }

    /**
     * Turns toward the leap heading over the first 0.31 s.
     */
    private float approachHeading() {
        return startHeading + turn * ease(age, 0f, 0.31f);
    }

    /**
     * Crouch load rises from 0.18 to 0.46 s and is released between the push at 0.54 s and 0.72 s.
     */
    private float load() {
        return ease(age, 0.18f, 0.46f) * (1f - ease(age, PUSH_TIME, 0.72f));
    }

    private static float phase(float t, float from, float to) {
        return Math.max(0f, Math.min(1f, (t - from) / (to - from)));
    }

    /**
     * Unclamped smoothstep; every caller passes a value already clamped by phase.
     */
    private static float smooth(float value) {
        return value * value * (3f - 2f * value);
    }

    private static float ease(float t, float from, float to) {
        return smooth(phase(t, from, to));
    }

    private static float mix(float a, float b, float amount) {
        return a + (b - a) * amount;
    }

    /**
     * A weight of 0 keeps the entry and a weight of 1 replaces it.
     */
    private static void blend(float[] pose, int index, float value, float weight) {
        pose[index] = mix(pose[index], value, weight);
    }
}
