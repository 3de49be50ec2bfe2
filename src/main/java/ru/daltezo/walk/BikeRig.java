/*
 * Poses a rider on a bike by writing x, y, z triples and a few angles into a shared float array.
 * pose places point 8, the grips at 16 and 20 and the feet at 0 and 4, all through bodyPoint, so
 * they follow the vehicle's lean and grade. When backBlend is above zero, pushFoot then pulls each
 * foot off its pedal toward a ground-kicking stride.
 */
package ru.daltezo.walk;

final class BikeRig {
    /** Forward travel covered by one foot-push cycle. */
    static final float PUSH_CYCLE_METRES = 0.78F;
    private static final float CRANK_Y = 0.325F;
    private static final float CRANK_Z = -0.09F;
    private static final float CRANK_RADIUS = 0.16F;
    private static final float PEDAL_X = 0.154F;
    private static final float PEDAL_TOP = 0.0115F;
    private static final float BALL_FROM_ANKLE = 0.06F;
    /**
     * Fraction of each push cycle the foot spends planted; recovery takes the other 0.43, and 0.78
     * × 0.57 = 0.4446 is the stride length in pushFoot.
     */
    private static final float STANCE = 0.57F;
    /** Bike-local handlebar grip centre. */
    private static final float GRIP_X = 0.25F;
    private static final float GRIP_Y = 1.016F;
    private static final float GRIP_Z = -0.46F;
    static final float STEER_Y = 0.65F;
    static final float STEER_Z = -0.42F;
    /** Visual head-tube angle. */
    static final float STEER_RAKE = 0.28F;

    /**
     * out must hold at least 29 entries. Slots 12, 14 and 26 to 28 take angles; at back = 1, slots
     * 26 and 27 are zero.
     */
    static void pose(RideSystem.Vehicle vehicle, World world, float[] out) {
        float back = vehicle.backBlend;
        float roll = vehicle.lean;
        float grade = vehicle.grade;
        bodyPoint(out, 8, 0.0F, 0.88F - 0.062F * back, 0.13F, roll, grade);
        // Applied after the rotation, so this drop runs along the unrotated y axis.
        out[9] -= 0.9F;
        out[12] = -0.56F + 0.11F * back + grade;
        out[14] = roll;
        out[28] = 0.62F * roll;
        out[26] = (1.0F - back) * roll;
        out[27] = (1.0F - back) * grade;

        float steerSin = (float) Math.sin(vehicle.steer);
        float steerCos = (float) Math.cos(vehicle.steer);
        float rakeSin = (float) Math.sin(STEER_RAKE);
        float rakeCos = (float) Math.cos(STEER_RAKE);
        // Grip offset from the steering pivot, tilted by the rake.
        float gripUp = GRIP_Y - STEER_Y;
        float gripFore = GRIP_Z - STEER_Z;
        // At steer 0 the reverse tilt below cancels this one, so the grips land exactly at GRIP_Y
        // and GRIP_Z; steering turns them about the raked head-tube axis.
        float up = gripUp * rakeCos + gripFore * rakeSin;
        float fore = -gripUp * rakeSin + gripFore * rakeCos;
        float crankSin = (float) Math.sin(vehicle.pedal);
        float crankCos = (float) Math.cos(vehicle.pedal);
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? 1.0F : -1.0F;
            float gripX = GRIP_X * sign;
            float rx = gripX * steerCos - fore * steerSin;
            float rz = gripX * steerSin + fore * steerCos;
            bodyPoint(out, side * 4 + 16,
                    rx, up * rakeCos + STEER_Y - rz * rakeSin, up * rakeSin + STEER_Z + rz * rakeCos, roll, grade);

            // The sign puts the pedals half a turn apart: at pedal 0, side 0 sits at y 0.485 and
            // side 1 at 0.165.
            float pedalY = CRANK_Y + CRANK_RADIUS * sign * crankCos;
            float pedalZ = CRANK_Z - CRANK_RADIUS * sign * crankSin;
            int foot = side * 4;
            float footBaseY = pedalY + PEDAL_TOP;
            bodyPoint(out, foot, PEDAL_X * sign,
                    footBaseY + FootPlacement.sole(0f),
                    pedalZ + BALL_FROM_ANKLE, roll, grade);

            if (back > 0.0F) {
                pushFoot(vehicle, world, out, foot, side, sign, back, 0.243F);
            }
        }
    }

    static void pushFoot(RideSystem.Vehicle vehicle, World world, float[] out, int foot, int side,
            float sign, float blend, float lateral) {
        // Feet run half a cycle apart; this single wrap assumes backPhase lies in [0, 1).
        float phase = vehicle.backPhase + side * 0.5F;
        if (phase >= 1.0F) {
            phase -= 1.0F;
        }
        float footX = sign * lateral;
        // Stance slides the foot linearly back from 0.22 to about -0.225 at phase 0.57.
        float foreAft = 0.22F - PUSH_CYCLE_METRES * phase;
        float climb = 0.0F;
        if (phase >= STANCE) {
            // Recovery: lift the foot and swing it back forward.
            float t = (phase - STANCE) / 0.43F;
            // Smoothstep carries it back to 0.22; at phase 0.785, t = 0.5 gives foreAft ≈ -0.002
            // and the full 0.105 lift.
            foreAft = 0.22F - (1.0F - t * t * (3.0F - 2.0F * t)) * 0.4446F;
            climb = (float) Math.sin(t * Math.PI) * 0.105F;
        }
        float forwardCos = (float) Math.cos(vehicle.heading);
        float forwardSin = (float) Math.sin(vehicle.heading);
        float terrainY = FootPlacement.groundWorld(world,
                vehicle.x + forwardCos * footX - forwardSin * foreAft,
                vehicle.z + forwardSin * footX + forwardCos * foreAft,
                vehicle.heading, vehicle.y)
                - vehicle.y + FootPlacement.sole(0f) + climb;
        int point = foot;
        // At blend 1 the pedal pose is fully replaced. The target skips bodyPoint, so it ignores
        // lean and grade.
        out[point + 0] += (footX - out[point + 0]) * blend;
        out[point + 1] += (terrainY - out[point + 1]) * blend;
        out[point + 2] += (foreAft - out[point + 2]) * blend;
    }

    /**
     * Rolls x and y first, then tilts y and z by grade; with both angles zero the point is stored
     * unchanged.
     */
    static void bodyPoint(float[] out, int at, float x, float y, float z,
            float roll, float grade) {
        float cos = (float) Math.cos(roll);
        float sin = (float) Math.sin(roll);
        float cosGrade = (float) Math.cos(grade);
        float sinGrade = (float) Math.sin(grade);
        float y2 = x * sin + y * cos;
        out[at + 0] = x * cos - y * sin;
        out[at + 1] = y2 * cosGrade - z * sinGrade;
        out[at + 2] = y2 * sinGrade + z * cosGrade;
    }
}
