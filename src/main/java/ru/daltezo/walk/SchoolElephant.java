/*
 * Models a stationary elephant at a fixed world position and heading that the runner can greet.
 * The constructor decides once whether it is present by checking floor support under its centre
 * and four feet. Each frame, advance drives the idle animation phase and a reply timer. interact
 * starts a timed caption when the runner is close with a clear line, and pollCompleted reports
 * each finished reply once. guardWalker keeps the runner out of an elliptical body footprint.
 */
package ru.daltezo.walk;

final class SchoolElephant {
    static final String LABEL = "Поговорить со слоном";
    static final String LINE = "Слон: Как настроение?";
    /**
     * replyAge equal to REPLY_SECONDS means idle, and the elephant starts idle.
     */
    static final float REPLY_SECONDS = 2.45f;

    static final float X = 423.85f;
    static final float Z = 158.4f;
    static final float HEADING = -1.92f;
    private static final float INTERACTION_RANGE = 3.52f;
    static final float LEG_X = 0.53f;
    static final float FRONT_Z = -0.7f;
    static final float REAR_Z = 0.89f;
    final boolean present;
    final float floor;
    private static final float HEADING_COS = (float) Math.cos(HEADING);
    private static final float HEADING_SIN = (float) Math.sin(HEADING);

    private float phase;
    private float replyAge = REPLY_SECONDS;
    private boolean completedReply;
    private final World world;

    SchoolElephant(World world) {
        this.world = world;
        floor = world.floorNear(X, Z, 0f);
        present = supported();
    }

    /**
     * The four feet are side -1 and +1 times LEG_X, each at FRONT_Z and at REAR_Z.
     */
    private boolean supported() {
        if (!Float.isFinite(floor) || !world.walkable(X, Z, floor)) return false;
        for (int side = -1; side <= 1; side += 2) {
            if (!footSupported(side * LEG_X, FRONT_Z) || !footSupported(side * LEG_X, REAR_Z)) return false;
        }
        return true;
    }

    /**
     * A foot needs walkable ground, no solid hit at 0.27 and floor + 0.38, and a floor within
     * 0.025 of the centre floor.
     */
    private boolean footSupported(float localX, float localZ) {
        float worldX = worldX(localX, localZ);
        float worldZ = worldZ(localX, localZ);
        return world.walkable(worldX, worldZ, floor)
                && !world.solidAt(worldX, worldZ, 0.27f, floor + 0.38f)
                && Math.abs(world.floorNear(worldX, worldZ, floor) - floor) <= 0.025f;
    }

    /**
     * Rotates a local offset by HEADING, then adds the centre, so local (0, 0) maps to (X, Z).
     */
    static float worldX(float localX, float localZ) {
        return X + HEADING_COS * localX - HEADING_SIN * localZ;
    }

    static float worldZ(float localX, float localZ) {
        return Z + HEADING_SIN * localX + HEADING_COS * localZ;
    }

    void advance(float dt) {
        if (dt <= 0f || !Float.isFinite(dt)) return;
        // Wrap the animation phase at ten pi so it stays small.
        phase = (phase + dt) % 31.415928f;
        // The clamp makes the exact equality check reliable. For example, 2.4 + 0.1 clamps to 2.45
        // and raises the completion flag once.
        if (replyAge < REPLY_SECONDS) {
            replyAge = Math.min(REPLY_SECONDS, replyAge + dt);
            if (replyAge == REPLY_SECONDS) completedReply = true;
        }
    }

    String action(Runner runner) {
        return withinReach(runner) ? LABEL : null;
    }

    String interact(Runner runner) {
        if (!withinReach(runner)) return null;
        // A repeat interact during a reply returns the line without restarting the timer.
        if (replyAge == REPLY_SECONDS) replyAge = 0f;
        return LINE;
    }

    String caption() {
        return replyAge < REPLY_SECONDS ? LINE : null;
    }

    /**
     * Read-and-clear, so it is true at most once per finished reply.
     */
    boolean pollCompleted() {
        boolean done = completedReply;
        completedReply = false;
        return done;
    }

    /**
     * Also clears any pending completion so pollCompleted does not report a cancelled reply.
     */
    void cancelReply() {
        replyAge = REPLY_SECONDS;
        completedReply = false;
    }

    float phase() {
        return phase;
    }

    /**
     * Rises over the first 0.44 s, holds, then falls between 0.78 and 2.04 s. When idle at 2.45,
     * the second factor is ease(1.33) = 1, so the result is 0.
     */
    float greeting() {
        return ease(replyAge / 0.44f) * (1f - ease((replyAge - 0.78f) / 1.26f));
    }

    private boolean withinReach(Runner runner) {
        // The distance test compares squares: 3.52² ≈ 12.39.
        if (!present || !runner.grounded || runner.fallen || runner.climb.active()
                || Math.abs(runner.y - floor) > 0.46f) return false;
        float dx = X - runner.x;
        float dz = Z - runner.z;
        if (dx * dx + dz * dz > INTERACTION_RANGE * INTERACTION_RANGE) return false;
        // Samples 20%, 40%, 60% and 80% of the way from the runner to the centre for blocking
        // solids.
        for (int i = 1; i < 5; i++) {
            float sampleX = runner.x + i * dx * 0.20f;
            float sampleZ = runner.z + i * dz * 0.20f;
            if (world.solidAt(sampleX, sampleZ, 0.13f, floor + 1.12f)) return false;
        }
        return true;
    }

    void guardWalker(Runner runner, float previousX, float previousZ) {
        if (!present || runner.y < floor - 0.35f || runner.y > floor + 2.55f
                || Math.abs(runner.x - X) > 2.5f
                || Math.abs(runner.z - Z) > 2.5f) return;
        // The runner is pushed back only when entering the footprint. A runner already inside is
        // left free to walk out.
        if (bodyMetric(runner.x, runner.z) >= 1f || bodyMetric(previousX, previousZ) < 1f) return;
        runner.x = previousX;
        runner.z = previousZ;
        runner.vx *= 0.25f;
        runner.vz *= 0.25f;
        runner.speed *= 0.25f;
    }

    /**
     * Inverse-rotates into the local frame, then scales by an ellipse 1.11 wide and 1.87 long,
     * centred 0.22 back along local z. Values below 1 are inside.
     */
    private static float bodyMetric(float x, float z) {
        float dx = x - X;
        float dz = z - Z;
        float localX = HEADING_COS * dx + HEADING_SIN * dz;
        float localZ = -HEADING_SIN * dx + HEADING_COS * dz;
        localX /= 1.11f;
        localZ = (localZ + 0.22f) / 1.87f;
        return localX * localX + localZ * localZ;
    }

    /**
     * Smoothstep of the input clamped to [0, 1]. For example, 0.5 gives 0.5 and 0.25 gives
     * 0.15625.
     */
    private static float ease(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }
}
