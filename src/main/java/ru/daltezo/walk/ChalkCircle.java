/*
 * Confines a runner inside a small chalk ring at a fixed spot and drives a short scripted scene
 * once the runner has tried to break out enough times. Each tick `advance` moves the state from
 * OPEN to TRAPPED to SCENE and, after `finishCutscene`, to COMPLETE; `reset` returns it to OPEN.
 * `poll` hands out the shot id once, when the scene starts. The synchronized methods share the
 * state, the `armed` and `pending` flags and the attempt count. The static `compose` and
 * `poseDenis` turn scene time into six view coordinates and pose offsets, using the `smooth` and
 * `mix` curves.
 */
package ru.daltezo.walk;

final class ChalkCircle {

    static final float X = 55.62f;
    static final float Z = -237.02f;
    static final float RADIUS = 0.75f;
    static final float WOMAN_X = 54.68f;
    static final float WOMAN_Z = -234.77f;
    /**
     * The two arguments equal X − WOMAN_X and WOMAN_Z − Z.
     */
    static final float WOMAN_HEADING = (float) Math.atan2(0.9399986267089844, 2.25);
    static final float DURATION = 5.60f;
    static final float LINE_START = 2.25f;
    static final float LINE_END = 3.85f;
    static final String LINE = "Ну ты и тряпка";
    static final String SHOT_ID = "chalk_circle";

    private static final float PRESS = 0.065f;
    private static final float RELEASE = 0.05f;
    private static final int ESCAPE_ATTEMPTS = 3;
    /**
     * Half a turn from WOMAN_HEADING.
     */
    private static final float PLAYER_HEADING = WOMAN_HEADING - (float) Math.PI;

    private enum State { OPEN, TRAPPED, SCENE, COMPLETE }

    private final World world;
    /**
     * Sampled once at construction and reused for every height test and for centering.
     */
    private final float floor;
    private State state = State.OPEN;
    private boolean armed;
    private boolean pending;
    private int attempts;

    ChalkCircle(World world) {
        this.world = world;
        floor = world.floorNear(X, Z, 0f);
    }

    float floor() {
        return floor;
    }

    synchronized boolean trapped() {
        return state == State.TRAPPED || state == State.SCENE;
    }

    /**
     * Returns true only on the tick an escape attempt is counted, when the runner is snapped back
     * to the centre.
     */
    synchronized boolean advance(Runner runner, float mx, float mz, boolean free) {
        if (state == State.COMPLETE) return false;
        final float dx = runner.x - X;
        final float dz = runner.z - Z;
        final float distSq = dx * dx + dz * dz;
        // Horizontal distance plays no part here; the band runs from 0.22 below the floor to 1.60
        // above it.
        final boolean inside = (runner.world == world)
                && runner.y >= floor - 0.22f && runner.y <= floor + 1.60f;
        if (!free || !inside || runner.fallen || runner.climb.active()) {
            // 6.25 is 2.5 squared. Only TRAPPED is released here, so a runner held in SCENE stays
            // held.
            if (state == State.TRAPPED && (!inside || runner.fallen || distSq > 6.25f))
                reset();
            return false;
        }

        if (state == State.OPEN) {
            // Entry needs grounded feet within 0.22 of the floor and a horizontal distance of at
            // most 0.75.
            final boolean onFoot = runner.grounded && Math.abs(runner.y - floor) <= 0.22f;
            if (!onFoot || distSq > RADIUS * RADIUS) return false;
            state = State.TRAPPED;
            armed = true;
        }
        if (state == State.SCENE) {
            center(runner);
            runner.heading = PLAYER_HEADING;
            return false;
        }

        final float inputSq = mx * mx + mz * mz;
        // Input at or below 0.05 re-arms, so each counted attempt needs the stick released and
        // pressed again.
        if (inputSq <= 0.05f * 0.05f) armed = true;
        if (distSq <= RADIUS * RADIUS) return false;
        // The positive dot product means the input points away from the centre, and 0.065 is the
        // smallest push that counts; on the third attempt the scene starts and `pending` is raised
        // for `poll`.
        if (armed && inputSq >= PRESS * PRESS && dx * mx + dz * mz > 0f) {
            center(runner);
            armed = false;
            if (++attempts == ESCAPE_ATTEMPTS) {
                runner.heading = PLAYER_HEADING;
                state = State.SCENE;
                pending = true;
            }
            return true;
        }

        // Push the runner back onto the rim and cancel outward velocity.
        final float inverse = 1f / (float) Math.sqrt(distSq);
        final float nx = dx * inverse;
        final float nz = dz * inverse;
        // 0.742 sits just inside the rim: 0.742² = 0.5506 < 0.5625, so the next tick passes the
        // early return.
        runner.x = X + nx * 0.742f;
        runner.z = Z + nz * 0.742f;
        // Only the outward part is removed, so sliding along the rim keeps its speed; with normal
        // (1, 0) and velocity (2, 3), vx drops to 0 and speed becomes 3.
        final float outward = Math.max(0f, runner.vx * nx + runner.vz * nz);
        runner.vx -= outward * nx;
        runner.vz -= outward * nz;
        runner.speed = (float) Math.hypot(runner.vx, runner.vz);
        return false;
    }

    /**
     * Zeroes all motion and gait state so the snapped runner starts from rest on the floor.
     */
    private void center(Runner runner) {
        runner.x = X;
        runner.y = floor;
        runner.z = Z;
        runner.speed = runner.vx = runner.vz = runner.vy = 0f;
        runner.turnRate = runner.stepOffset = runner.runBlend = runner.stride = 0f;
        runner.compression = runner.landingImpact = runner.comVelocity = runner.comOffset = 0f;
        runner.grounded = true;
        runner.clearBufferedJump();
        runner.resetBackwardRun();
    }

    /**
     * Returns SHOT_ID at most once for each time the scene starts, and null otherwise.
     */
    synchronized String poll() {
        if (!pending) return null;
        pending = false;
        return SHOT_ID;
    }

    /**
     * After this, `advance` returns false on every call until `reset`.
     */
    synchronized void finishCutscene() {
        state = State.COMPLETE;
        pending = false;
    }

    synchronized void reset() {
        state = State.OPEN;
        attempts = 0;
        pending = false;
        armed = false;
    }

    /**
     * Before 1.31 s the first argument of each mix holds; after 2.28 s the second holds. The
     * heights in out[1] and out[4] are relative to runner.y.
     */
    static void compose(float time, Runner runner, float[] out) {
        final float reveal = smooth(time, 0.30f, 1.37f);
        final float take = smooth(time, 1.31f, 2.28f);
        final float settle = smooth(time, 4.35f, 5.30f);
        final float height = runner.y;
        out[0] = mix(58.85f - reveal * 0.38f, 57.21f + settle * 0.25f, take);
        out[1] = height + mix(1.85f - reveal * 0.09f, 1.59f, take);
        out[2] = mix(-238.86f + reveal * 0.58f, -236.11f - settle * 0.14f, take);
        out[3] = mix(X - reveal * 0.42f, WOMAN_X, take);
        out[4] = height + mix(0.82f + reveal * 0.23f, 1.37f, take);
        out[5] = mix(Z + reveal * 0.61f, WOMAN_Z, take);
    }

    static void poseDenis(float time, float focus, float[] pose) {
        // Each envelope is a rise multiplied by one minus a fall, scaled by `focus`; the results
        // are added to the existing pose values.
        final float look = smooth(time, 0.00f, 0.29f) * (1 - smooth(time, 0.41f, 1.13f)) * focus;
        final float lean = smooth(time, 2.60f, 3.11f) * (1 - smooth(time, 4.51f, 5.48f)) * focus;
        pose[12] += 0.110f * look - 0.046f * lean;
        pose[14] -= 0.048f * lean;
        pose[16] += 0.330f * look + 0.180f * lean;
        pose[17] += 0.380f * look + 0.310f * lean;
        pose[18] += 0.130f * lean;
        pose[20] += 0.230f * look;
        pose[21] += 0.350f * look;
    }

    /**
     * A clamped smoothstep: halfway between start and end gives 0.5, and values outside the range
     * give 0 or 1.
     */
    static float smooth(float value, float start, float end) {
        final float amount = Math.max(0f, Math.min(1f, (value - start) / (end - start)));
        return amount * amount * (3f - 2f * amount);
    }

    /**
     * Linear blend: amount 0 gives a, and 1 gives b.
     */
    static float mix(float a, float b, float amount) {
        return a + (b - a) * amount;
    }
}
