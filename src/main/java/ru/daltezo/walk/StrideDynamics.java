/*
 * Runs a one-dimensional vertical spring for a walking body. prepare decides from the gait phase
 * which feet are down, how much force each carries in body weights and whether the body is
 * airborne. advance then integrates offset and velocity under that force minus gravity. Duty
 * factors, the share of the cycle a foot is down, blend from walk to run by speedScale.
 */
package ru.daltezo.walk;

/** Ground-constrained procedural stepping: foot contacts, leg loads and a vertical spring offset. */
final class StrideDynamics {
    static final float GRAVITY = 9.81f;
    static final float RUN_SPEED = 3.81952f;
    static final float WALK_SPEED = 1.05156f;
    static final float RUN_LENGTH = 2.6736674f;
    static final float WALK_LENGTH = 1.2268167f;
    static final float WALK_DUTY = 0.650276f;
    static final float WALK_DUTY_LEFT = 0.6438356f;
    static final float WALK_DUTY_RIGHT = 0.6567164f;
    static final float RUN_DUTY = 0.2857143f;

    float offset, velocity;
    float normalForce = 1f, duty = WALK_DUTY;
    float leftLoad = 0.5f, rightLoad = 0.5f;
    float dutyLeft = WALK_DUTY_LEFT, dutyRight = WALK_DUTY_RIGHT;
    boolean left = true, right = true, air;

    private static final float MAX_NORMAL = 4f;
    private static final float TWO_PI = (float) Math.PI * 2f;
    private static final float LEG_STIFFNESS = 80f;
    private static final float LEG_DAMPING = 15f;

    /**
     * The walk length blends toward the run length by run, then is scaled by speed (floored at
     * 0.18) and by length; run 0, speed 1 and length 1 give 1.2268.
     */
    static float cycleLength(float run, float speed, float length) {
        return (WALK_LENGTH + (RUN_LENGTH - WALK_LENGTH) * run)
                * Math.max(0.18f, speed) * length;
    }

    static float reachScale(float speed, float run) {
        // Adds up to 10%: the walk term ramps from 1.05 to about 1.75 and the sprint term from
        // 3.82 to about 5.10, blended by run.
        float walk = smooth((speed - WALK_SPEED) / 0.69843996f);
        float sprint = smooth((speed - RUN_SPEED) / 1.2804799f);
        return 1f + 0.10f * (walk + (sprint - walk) * run);
    }

    private static float smooth(float x) {
        float clamped = Math.max(0f, Math.min(1f, x));
        return clamped * clamped * (3f - 2f * clamped);
    }

    void advance(float phase, float speed, float strideAmount, float speedScale,
                 boolean walkableSurface, boolean fallen, float dt) {
        prepare(phase, speed, strideAmount, speedScale, walkableSurface, fallen);
        if (!walkableSurface) return;

        // A normalForce of 1 cancels gravity, while 0 lets the offset fall at 9.81 per second
        // squared.
        float acceleration = (normalForce - 1f) * GRAVITY;
        offset += velocity * dt + 0.5f * acceleration * dt * dt;
        velocity += acceleration * dt;
    }

    void prepare(float phase, float speed, float strideAmount, float speedScale,
                 boolean walkableSurface, boolean fallen) {
        // At speedScale 0 the duties are 0.6438 and 0.6567, which average to WALK_DUTY, 0.6503; at
        // 1 both equal RUN_DUTY.
        dutyLeft = WALK_DUTY_LEFT + (RUN_DUTY - WALK_DUTY_LEFT) * speedScale;
        dutyRight = WALK_DUTY_RIGHT + (RUN_DUTY - WALK_DUTY_RIGHT) * speedScale;
        duty = (dutyLeft + dutyRight) * 0.5f;
        if (!walkableSurface) {
            left = right = false;
            air = true;
            normalForce = leftLoad = rightLoad = 0f;
            return;
        }

        boolean moving = !fallen && speed > 0.12f && strideAmount > 0.03f;
        float leftForceShape = 1f, rightForceShape = 1f;
        float blend = 1f;
        if (moving) {
            // phase is in radians; the right foot runs half a cycle behind the left, and a foot is
            // down while its cycle fraction is below its duty.
            float leftCycle = phase / TWO_PI;
            leftCycle -= (float) Math.floor(leftCycle);
            float rightCycle = leftCycle + 0.5f;
            if (rightCycle >= 1f) rightCycle -= 1f;
            left = leftCycle < dutyLeft;
            right = rightCycle < dutyRight;
            leftForceShape = stepForceShape(leftCycle, dutyLeft, speedScale);
            rightForceShape = stepForceShape(rightCycle, dutyRight, speedScale);
            // Each shape averages 1 over its stance, so dividing by twice the duty makes each foot
            // average 0.5 over the whole cycle and the sum about 1 body weight; strideAmount then
            // scales the deviation from 1.
            float leftWeight = leftForceShape / (dutyLeft * 2f);
            float rightWeight = rightForceShape / (dutyRight * 2f);
            blend = leftWeight + rightWeight;
            if (left || right) blend = 1f + (blend - 1f) * strideAmount;
            leftForceShape = leftWeight;
            rightForceShape = rightWeight;
        } else if (air && (offset > -0.005f || velocity > 0f)) {
            left = right = false;
            leftForceShape = rightForceShape = 0f;
        } else left = right = true;
        air = !left && !right;
        if (air) {
            normalForce = leftLoad = rightLoad = 0f;
            return;
        }

        // The spring and damper force is converted to body weights: an offset of -0.01 at rest
        // adds 0.8/9.81, about 0.08, and the total is clamped to 0..4.
        float spring = (-LEG_STIFFNESS * offset - LEG_DAMPING * velocity) / GRAVITY;
        normalForce = Math.max(0f, Math.min(MAX_NORMAL, blend + spring));
        float shapeTotal = leftForceShape + rightForceShape;
        // If both shapes are near zero, the whole load goes to the left foot when it is down;
        // rightLoad takes the remainder, so the two sum to normalForce.
        float leftShare = shapeTotal > 1e-4f ? leftForceShape / shapeTotal : (left ? 1f : 0f);
        leftLoad = normalForce * leftShare;
        rightLoad = normalForce - leftLoad;
    }

    void suspend() {
        normalForce = leftLoad = rightLoad = 0f;
        offset = velocity = 0f;
        left = right = false;
        air = true;
    }

    /**
     * Within stance, a half sine scaled by π/2 and a trapezoid with 12% ramps divided by 0.88 both
     * average 1, and faster gait blends up to 55% toward the trapezoid; outside stance the force
     * is 0.
     */
    private static float stepForceShape(float cycle, float duty, float speedScale) {
        if (cycle >= duty) return 0f;
        float m = cycle / duty;
        float sine = (float) Math.sin(m * Math.PI) * (float) Math.PI * 0.5f;
        float ramp = Math.min(1f, Math.min(m / 0.12f, (1f - m) / 0.12f)) / 0.88f;
        return sine + (ramp - sine) * (0.55f * speedScale);
    }
}
