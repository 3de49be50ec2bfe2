/*
 * Computes a two-foot walking pose for one NPC at a time and writes the per-foot results into the
 * public arrays for the caller to read after each sample() call. Planted world positions, the last
 * actor id, time and position persist between calls. A new actor, a time gap or a jump replants
 * both feet. The two feet run half a cycle apart. During stance a foot holds its planted spot, and
 * during swing it blends toward a predicted landing point on an arc above the world floor, with
 * offsets given relative to the body and divided by scale.
 */
package ru.daltezo.walk;

/**
 * Places two feet for a walking NPC: each foot stays planted during stance
 * and travels along an arc to its next landing point during swing.
 */
final class NpcWalkingPose {
    private static final float HALF_WIDTH = 0.102f;
    private static final float ANKLE = 0.112f;
    private static final float SEEK_HEIGHT = 0.18f;
    private final Foot[] planted = {new Foot(), new Foot()};
    /**
     * -1 matches no actor, so the next sample replants both feet; clear() restores it.
     */
    private int actorId = -1;
    private float lastTime;
    private float lastX;
    private float lastZ;
    // Per-foot outputs of the last sample() call.
    final float[] forward = new float[2];
    final float[] height = new float[2];
    final float[] pitch = new float[2];
    final float[] shift = new float[2];
    final float[] twist = new float[2];

    void clear() {
        actorId = -1;
    }

    void sample(World world, NpcSystem.Actor actor, float scale,
            float mountDepth, float run, float grounded) {
        float x = actor.x;
        float z = actor.z;
        float facing = actor.heading;
        float sine = (float) Math.sin(facing);
        float cosine = (float) Math.cos(facing);
        // Fraction of the gait cycle a foot spends on the ground.
        float stanceFraction = 0.6f - 0.1f * run;
        boolean rider = actor.kind == NpcSystem.Kind.RIVAL;
        // The low two bits of appearance give rivals 1.18, 1.33, 1.48 or 1.63.
        float stepFactor = rider ? 1.18f + (actor.appearance & 3) * 0.15f : 1.19f;
        float strideGain = rider ? 0.32f * run : 0.45f * run;
        float stride = stepFactor + strideGain;
        float femurLength = rider ? 0.285f : 0.36f;
        float landingLimit = femurLength - 0.035f;
        // Limited by leg length. With no rival, run 0: stride 1.19, stanceFraction 0.6, 1.19*0.6*0.49 is
        // about 0.35, capped to 0.325.
        float firstStride = Math.min(stride * stanceFraction * 0.49f, landingLimit);
        float swingRadius = firstStride * grounded;

        float elapsed = actor.elapsed - lastTime;
        if (elapsed < 0.0f) {
            // Example: going from 9.98 to 0.02 gives -9.96 + 10 = 0.04, so the feet are not
            // replanted.
            elapsed += 10.0f;
        }
        // Replants on a new actor, a gap over 0.23, or a move over 0.42.
        boolean wholePose = actor.id != actorId
                || elapsed > 0.23f
                || Math.hypot(x - lastX, z - lastZ) > 0.42f;
        actorId = actor.id;
        lastTime = actor.elapsed;
        lastX = x;
        lastZ = z;
        for (int ordinal = 0; ordinal < 2; ++ordinal) {
            Foot foot = planted[ordinal];
            float side = (ordinal == 0 ? -HALF_WIDTH : HALF_WIDTH)
                    * scale;
            // The second foot runs half a cycle behind; the cast keeps only the fractional phase.
            float offset = actor.phase + ordinal * 0.5f;
            offset -= (int) offset;
            boolean stance = offset < stanceFraction;
            // A phase below the stored one means the cycle wrapped, so a new footfall is placed.
            if (wholePose || offset < foot.phase) {
                // A new footfall is placed back from the landing point by the
                // part of the stance already elapsed.
                float stanceElapsed = Math.min(stanceFraction, offset);
                // Example at offset 0: the foot lands swingRadius ahead. On a replant at offset
                // 0.3 with no rival and run 0, it lands 0.325 − 0.3 × 1.19 ≈ −0.032, just behind
                // the body.
                float longitudinal = swingRadius
                        - stanceElapsed * stride * grounded;
                // Forward is (sine, −cosine) and sideways is (cosine, sine).
                foot.x = x + side * cosine
                        + longitudinal * sine;
                foot.z = z + side * sine
                        - longitudinal * cosine;
                foot.y = floor(world, actor.y, foot.x, foot.z);
                foot.heading = facing;
            }
            foot.phase = offset;

            float footX = foot.x;
            float footY = foot.y;
            float footZ = foot.z;
            float foreAngle;
            if (stance) {
                // Stance: the toe settles after contact and the heel rises
                // before lift-off.
                float stanceTime = offset / stanceFraction;
                // The toe settles over the first 24% of stance, and the heel rises over the last
                // 35%.
                float rise = smooth(stanceTime / 0.24f);
                float drop = smooth((stanceTime - 0.65f) / 0.35f);
                foreAngle = 0.25f * (1f - rise) - 0.40f * drop;
            } else {
                // Swing: glide toward the next landing point along an arc.
                float airTime = (offset - stanceFraction) / (1f - stanceFraction);
                // At offset 1 the reach equals swingRadius, matching where the next footfall is
                // placed.
                float landingReach = swingRadius
                        + (1f - offset) * stride * grounded;
                float landingX = x + side * cosine
                        + landingReach * sine;
                float landingZ = z + side * sine
                        - landingReach * cosine;
                float blend = smooth(airTime);
                footX += (landingX - footX) * blend;
                footZ += (landingZ - footZ) * blend;
                float airFloor = floor(world, actor.y, footX, footZ);
                float arc = (float) Math.sin(airTime * Math.PI);
                float launch = 0.075f + 0.055f * run;
                // The foot never goes below the floor under it, and the lift peaks mid-swing.
                footY = Math.max(airFloor,
                        foot.y + (floor(world, actor.y,
                                landingX, landingZ) - foot.y) * blend)
                        + launch * arc * grounded;
                foreAngle = -0.40f + 0.65f * smooth(airTime);
            }
            foreAngle *= grounded;
            // Positive angles pivot at the toe and negative angles at the heel; pivotShift keeps
            // that point in place.
            float pivot = foreAngle >= 0f ? 0.066f : -0.155f;
            float foreSin = (float) Math.sin(foreAngle);
            float foreCos = (float) Math.cos(foreAngle);
            float pivotShift = (foreCos - 1f) * pivot
                    - foreSin * ANKLE;
            forward[ordinal] = clamp(((footX - x) * sine
                    - (footZ - z) * cosine) / scale + pivotShift,
                    -0.37f, actor.stepClearance * (femurLength - 0.12f) + 0.12f);
            height[ordinal] = pivot * foreSin + foreCos * ANKLE
                    + clamp((footY - actor.y) / mountDepth,
                            -0.21f, 0.24f);
            shift[ordinal] = clamp(((footX - x) * cosine
                    + (footZ - z) * sine - side) / scale,
                    -0.082f, 0.082f);
            pitch[ordinal] = foreAngle;
            float yaw = foot.heading - facing;
            float settle = stance
                    ? 1f : 1f - smooth((offset - stanceFraction) / (1f - stanceFraction));
            // atan2 wraps the yaw into [−π, π]; the clamp is ±0.52 rad, fading to zero across
            // swing.
            twist[ordinal] = clamp(
                    (float) Math.atan2(Math.sin(yaw), Math.cos(yaw)),
                    -0.52f, 0.52f) * settle;
        }
    }

    private static float floor(World world, float body, float x, float z) {
        float result = world.floorBelow(x, z,
                body + SEEK_HEIGHT, 0.06f);
        // Floors too far from the body height fall back to the body height.
        return Float.isFinite(result) && Math.abs(result - body) < 0.31f
                ? result : body;
    }

    private static float smooth(float value) {
        value = clamp(value, 0f, 1f);
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return value * value * (3f - 2f * value);
    }

    private static float clamp(float value, float floor, float ceiling) {
        return Math.max(floor, Math.min(ceiling, value));
    }

    private static final class Foot {
        float x;
        float y;
        float z;
        float phase;
        float heading;
    }
}
