package ru.daltezo.walk;

/**
 * Ballistic jump from the roof edge into a hay stack. Gravity is exact until
 * the body reaches the hay crown; a quartic cushion then absorbs the vertical
 * speed before the runner recovers on the stack.
 */
final class RoofHayLeap {
    static final float HAY_HEIGHT = 1.6f;

    private static final float GRAVITY = 9.81f;
    private static final float LAUNCH_UP = 2.1f;
    private static final float ENTRY_PITCH = -3.02f;
    private static final float FULL_TURN = -6.2831855f;
    private static final float BURIED_LIFT = -0.78f;
    private static final float ENTRY_HEIGHT = 1.715f;
    private static final float RECOVERY = 0.5f;

    final float duration;
    final float horizontalSpeed;
    final float heading;
    final float impactTime;
    final float settleTime;
    final float recoverTime;
    final float impactX;
    final float impactZ;

    private final float startY;
    private final float hayFloorY;
    private final float travelX;
    private final float travelZ;
    private final float impactSpeed;
    private final float cushionTime;
    private final float initialVerticalAcceleration;
    private final float aimTime;

    RoofHayLeap(float startX, float startY, float startZ,
                float hayX, float hayFloorY, float hayZ) {
        for (float v : new float[]{startX, startY, startZ, hayX, hayFloorY, hayZ}) {
            if (Float.isNaN(v) || Float.isInfinite(v)) {
                throw new IllegalArgumentException("Leap positions must be finite");
            }
        }
        // fall is the drop from launch height to the hay crown, ENTRY_HEIGHT above the floor. The
        // negated test also rejects a NaN difference.
        float fall = startY - hayFloorY - ENTRY_HEIGHT;
        if (!(fall > 0f)) throw new IllegalArgumentException("Launch must be above the hay crown");

        this.startY = startY;
        this.hayFloorY = hayFloorY;
        impactX = hayX;
        impactZ = hayZ;
        travelX = hayX - startX;
        travelZ = hayZ - startZ;
        // Speed on reaching the crown, from energy. With fall 1.0: sqrt(2.1² + 2·9.81·1.0) ≈ 4.90.
        impactSpeed = (float) Math.sqrt(LAUNCH_UP * LAUNCH_UP + 2f * GRAVITY * fall);
        // Time at which vy = LAUNCH_UP − GRAVITY·t reaches −impactSpeed. For the example above:
        // (4.90 + 2.1) / 9.81 ≈ 0.714 s.
        impactTime = (impactSpeed + LAUNCH_UP) / GRAVITY;

        // The cushion starts at the impact speed and gravity's acceleration,
        // then eases out to rest.
        float k = impactSpeed / 3f;
        // cushionTime is the positive root of g·T² + 10·v·T = 30·ENTRY_HEIGHT, so the cushion
        // covers exactly the ENTRY_HEIGHT left above the floor. 3.43 is 2·ENTRY_HEIGHT and
        // 2.2432203 is 4·GRAVITY·ENTRY_HEIGHT/30, so both must change with those constants. v =
        // 4.90 gives T ≈ 0.89 s.
        float discriminant = k * k + 2.2432203f;
        cushionTime = 3.43f / (k + (float) Math.sqrt(discriminant));
        // Normalised so that the speed profile's slope at contact equals gravity, and the
        // acceleration does not jump.
        initialVerticalAcceleration = GRAVITY * cushionTime / impactSpeed;
        settleTime = impactTime + cushionTime;
        recoverTime = settleTime + 0.3f;
        duration = recoverTime + RECOVERY;
        // Horizontal travel follows a cubic ease-out that reaches the hay at aimTime.
        aimTime = impactTime * 0.63f;
        // This is the ease-out's slope at t = 0, i.e. the launch horizontal speed. After aimTime
        // the body stays over the hay.
        horizontalSpeed = (float) Math.hypot(travelX, travelZ) * 3f / aimTime;
        // Heading 0 points along −Z.
        heading = (float) Math.atan2(travelX, -travelZ);
    }

    void sample(float rawTime, Sample out) {
        // Negative times sample the launch.
        float t = rawTime >= 0f ? rawTime : 0f;
        out.impactAge = t - impactTime;
        out.finished = t >= duration;
        out.grounded = t >= settleTime;
        if (out.impactAge < 0f) {
            float r = Math.max(0f, 1f - t / aimTime);
            float r2 = r * r;
            float r3 = r2 * r;
            float horizontalRate = 3f * r2 / aimTime;
            out.x = impactX - travelX * r3;
            out.y = startY + (LAUNCH_UP - GRAVITY * 0.5f * t) * t;
            out.z = impactZ - travelZ * r3;
            out.vx = travelX * horizontalRate;
            out.vy = LAUNCH_UP - GRAVITY * t;
            out.vz = travelZ * horizontalRate;
            // At phase 1 the pitch terms sum to −0.19 − 1.43 − 1.4 = ENTRY_PITCH, with spread
            // 0.17, tuck 1 and lift −0.052. These match the cushion branch at contact, so the two
            // branches must be changed together.
            float phase = t / impactTime;
            out.tuck = smooth((phase - 0.79f) / 0.18f);
            out.spread =
                    smooth((phase - 0.035f) / 0.17f) * (1f - out.tuck * 0.83f);
            out.pitch = smooth((phase - 0.028f) / 0.132f) * -0.19f
                    - smooth((phase - 0.15f) / 0.46f) * 1.43f
                    + out.tuck * -1.4f;
            out.lift = out.tuck * -0.052f;
            out.compression = 0f;
            return;
        }

        // Clamped to 1, so after settleTime the body rests on the floor with zero speed.
        float cushion = Math.min(1f, out.impactAge / cushionTime);
        float inverse = 1f - cushion;
        float inv2 = inverse * inverse;
        float inv4 = inv2 * inv2;
        // Starts at 1 with slope initialVerticalAcceleration and ends at 0 with flat derivatives.
        float speedFraction = ((initialVerticalAcceleration + 4f) * cushion + 1f) * inv4;
        float remainingFraction = cushionTime
                * remainingTravel(inverse, inv4, initialVerticalAcceleration);
        out.x = impactX;
        out.y = hayFloorY + impactSpeed * remainingFraction;
        out.z = impactZ;
        out.vx = 0f;
        out.vy = -impactSpeed * speedFraction;
        out.vz = 0f;

        float blend = smooth(cushion);
        float up = smooth((t - recoverTime) / RECOVERY);
        // offPhase completes 0.265 s after settling, before recoverTime. The jump to 0 at finish
        // therefore comes from a full turn, which is the same orientation.
        float offPhase = smooth((t - settleTime - 0.025f) / 0.24f);
        // After settling the body rolls on from the entry pitch to a full turn;
        // once finished the pitch is zero.
        out.pitch = out.finished ? 0f : ENTRY_PITCH + (FULL_TURN - ENTRY_PITCH) * offPhase;
        // Arms are spread at contact and fold in over the first tenth of a second.
        out.spread = (1f - smooth(out.impactAge / 0.105f)) * 0.17f;
        out.tuck = 1f - up;
        out.lift = (-0.728f * blend - 0.052f) * (1f - up);
        out.compression = 0.74f * blend * (1f - up);
    }

    // Integral of the cushion speed profile over the part of the cushion still ahead.
    private static float remainingTravel(float r, float r4, float initialAcceleration) {
        // Closed form of the integral over [0, r] of (a+5)s⁴ − (a+4)s⁵. At r = 1 this is (10 +
        // a)/30, and times impactSpeed·cushionTime it equals ENTRY_HEIGHT, so y is continuous at
        // contact.
        return r4 * r * ((5f + initialAcceleration) / 5f
                - (4f + initialAcceleration) * r / 6f);
    }

    /**
     * Clamps its input to [0, 1] before the smoothstep.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    /**
     * Output buffer; every field is overwritten on each call.
     */
    static final class Sample {
        float x;
        float y;
        float z;
        float vx;
        float vy;
        float vz;
        float pitch;
        float spread;
        float tuck;
        float lift;
        float compression;
        float impactAge;
        boolean grounded;
        boolean finished;
    }
}
