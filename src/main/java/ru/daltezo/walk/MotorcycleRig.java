/*
 * Builds the motorcycle rider's pose into one shared float array. `pose` fills the feet (slots
 * 0–7), the body point at 8–10, joint and body angles at 11–14 and 23–29, the grips at 16 and 20,
 * and handlebar turn at 19. `supportWeight` turns low ground speed into a 0–1 weight that adds
 * roll and shifts the body. When that weight is above zero, `plantLeftFoot` blends the foot in
 * slots 4–7 toward the ground beside the bike. It may then lower slot 9 or lift the foot so the
 * leg can reach.
 */
package ru.daltezo.walk;

final class MotorcycleRig {
    static final float PEG_Z = 0.230f, PEG_AXIS_Y = 0.391f;

    private static final float PEG_X = 0.231f;
    private static final float PEG_SURFACE_Y = 0.412f;
    private static final float BALL_FROM_ANKLE = 0.065f;
    /**
     * Evaluated once when the class loads and shared by the peg socket and the foot clearance.
     */
    private static final float SOLE = FootPlacement.sole(0f);
    private static final float SHOE_HALF_WIDTH = 0.044f;
    private static final float LEG_REACH = 0.790f;

    static final float RAKE = 0.4f;
    static final float BEARING_Y = 0.89f;
    static final float BEARING_Z = -0.495f;

    /**
     * Grip coordinates per model in the bike frame; `pose` adds small offsets and measures them
     * from the steering bearing at (`BEARING_Y`, `BEARING_Z`).
     */
    static float gripX(boolean sport) { return sport ? 0.302f : 0.328f; }
    static float gripY(boolean sport) { return sport ? 0.925f : 1.010f; }
    static float gripZ(boolean sport) { return sport ? -0.525f : -0.402f; }

    /**
     * Adds up to 0.101 rad as support rises to 1, so a stopped bike with zero lean and crossfall
     * rolls 0.101.
     */
    static float roll(RideSystem.Vehicle bike) {
        return bike.lean + bike.crossfall + supportWeight(bike.groundSpeed()) * 0.101f;
    }

    /**
     * `out` must hold at least 30 entries; slot 29 is the highest index written directly here.
     */
    static void pose(RideSystem.Vehicle bike, World world, float[] out) {
        boolean sport = bike.model == RideSystem.Model.SPORT_MOTORCYCLE;
        float speed = bike.groundSpeed();
        float support = supportWeight(speed);
        float bodyRoll = roll(bike);
        float bodyPitch = bike.grade + bike.pitch;

        float bodyRollSin = sin(bodyRoll), bodyRollCos = cos(bodyRoll);
        float pitchSin = sin(bodyPitch), pitchCos = cos(bodyPitch);

        BikeRig.bodyPoint(out, 8,
                support * -0.023f,
                0.926f - support * 0.033f,
                (sport ? 0.275f : 0.279f) - support * 0.012f,
                bodyRoll, bodyPitch);

        // Slot 9 is stored 0.9 lower than the body point; `plantLeftFoot` adds the 0.9 back before
        // using it as hip height.
        out[9] -= 0.9f;
        // Splits body roll and pitch into two angles; at zero pitch `lathe` is 0 and `weave`
        // equals roll.
        float lathe = (float) Math.asin(pitchSin * bodyRollSin);
        float weave = (float) Math.atan2(pitchCos * bodyRollSin, bodyRollCos);
        // Example: a sport bike at half its top speed gives -0.76 - 0.5·0.13 = -0.825.
        float speedLean = (sport ? -0.76f : -0.55f) - Math.min(1f, speed / bike.kind.topSpeed) * 0.13f;
        float tuck = speedLean + support * 0.025f;
        out[13] = out[11] = lathe;
        // The added term equals the body pitch when roll is zero.
        out[12] = tuck + (float) Math.atan2(pitchSin * bodyRollCos, pitchCos);
        out[28] = out[14] = weave;

        float handle = bike.steer * 0.33f;
        out[19] = handle;

        out[23] = -0.56f * weave;
        out[26] = bodyRoll;
        out[27] = bodyPitch;
        out[29] = out[12] * -0.65f;

        // The grips turn by the full steer angle, while slot 19 stores only a third of it.
        float handleY = sin(bike.steer), handleZ = cos(bike.steer);
        float forkY = sin(RAKE), forkZ = cos(RAKE);
        float gx = gripX(sport);
        float gy = gripY(sport) + 0.030f - BEARING_Y;
        float gz = gripZ(sport) + 0.021f - BEARING_Z;

        // Tilts the bearing-relative grip into the fork frame by `RAKE` and steers it about the
        // fork axis in x/z. The `bodyPoint` call tilts it back and re-adds the bearing, so with
        // zero steer each grip lands at its offset grip point.
        float rakedY = gy * forkZ + gz * forkY;
        float rakedZ = -gy * forkY + gz * forkZ;

        for (int hand = 0; hand < 2; hand++) {
            // Hand 0 takes +x and leg slot 0; hand 1 takes −x and leg slot 4.
            float side = hand == 0 ? 1f : -1f;
            float x = side * gx;
            float y = rakedY;
            float z = rakedZ;

            float steeredX = x * handleZ - z * handleY;
            float steeredZ = x * handleY + z * handleZ;

            BikeRig.bodyPoint(out, 16 + hand * 4,
                    steeredX, y * forkZ + BEARING_Y - steeredZ * forkY,
                    y * forkY + BEARING_Z + steeredZ * forkZ,
                    bodyRoll, bodyPitch);

            int leg = hand * 4;
            float soleAngle = sport ? -0.130f : -0.065f;
            float cosS = cos(soleAngle), sinS = sin(soleAngle);
            // Places the ankle so the sole height and the ball-of-foot distance, both turned by
            // `soleAngle`, meet the peg surface.
            float socketY = SOLE * cosS + PEG_SURFACE_Y - sinS * BALL_FROM_ANKLE;
            float socketZ = SOLE * sinS + PEG_Z + cosS * BALL_FROM_ANKLE;
            BikeRig.bodyPoint(out, leg, side * PEG_X, socketY, socketZ, bodyRoll, bodyPitch);
            out[leg + 3] = soleAngle;
        }

        // Support is nonzero only below a ground speed of 1.23.
        if (support > 0f) {
            plantLeftFoot(bike, world, out, support, bodyRoll, bodyPitch);
        }
    }

    /**
     * `pose` is the support weight, used as the blend factor from the peg foot toward a planted
     * foot at local (-0.374, 0.253).
     */
    private static void plantLeftFoot(RideSystem.Vehicle bike, World world, float[] out,
                                      float pose, float roll, float pitch) {
        float footX = -0.374f;
        float footZ = 0.253f;

        float headingCos = cos(bike.heading), headingSin = sin(bike.heading);
        float worldX = bike.x + headingCos * footX - headingSin * footZ;
        float worldZ = bike.z + headingSin * footX + headingCos * footZ;
        // Ground height is kept relative to the bike's own y.
        float groundY = FootPlacement.groundWorld(world, worldX, worldZ, bike.heading, bike.y) - bike.y;

        float pitchSin = sin(pitch), pitchCos = cos(pitch);
        float rollCos = cos(roll);
        // Clearance lifts the sole for the body tilt. It adds half the shoe width times the
        // sideways tilt and the sole height times the vertical part. It then adds a toe or heel
        // term weighted 0.168 or 0.054 by the sign of `along`. With no roll or pitch it is just
        // `SOLE`.
        float across = sin(roll) * pitchCos;
        float vertical = pitchCos * rollCos * pitchCos + pitchSin * pitchSin;
        float along = pitchCos * pitchSin * (rollCos - 1f);
        float tiltClearance = Math.abs(across) * SHOE_HALF_WIDTH + SOLE * vertical
                + Math.max(0.168f * along, -0.054f * along);

        // Pose 1 puts the foot fully on the target; pose 0.5 moves it halfway from the peg
        // position.
        out[4] += (footX - out[4]) * pose;
        out[5] += (groundY + tiltClearance - out[5]) * pose;
        out[6] += (footZ - out[6]) * pose;
        // Sole angle cancels body pitch so the foot sits flat.
        out[7] += (-pitch - out[7]) * pose;

        float hipDroop = 0.098f;
        // Hip point is the body point, restored by 0.9, dropped 0.098 along the frame turned by
        // slots 11 and 28.
        float droopInFrame = cos(out[11]) * -hipDroop;
        float hx = out[8] + cos(out[28]) * droopInFrame;
        float hy = out[9] + 0.9f + sin(out[28]) * droopInFrame;
        float hz = out[10] - sin(out[11]) * hipDroop;
        float dx = out[4] - hx;
        float dz = out[6] - hz;

        // Vertical reach left after the horizontal hip-to-foot offset; it is 0 once that offset
        // exceeds `LEG_REACH`.
        float neededDrop = (float) Math.sqrt(Math.max(0f, LEG_REACH * LEG_REACH - dx * dx - dz * dz));
        float shortage = Math.max(0f, hy - out[5] - neededDrop);
        // Example: shortage 0.05 at pose 1 lowers the hip 0.032 and raises the foot 0.018.
        float comfortSettle = Math.min(shortage, 0.032f * pose);
        out[9] -= comfortSettle;
        out[5] += shortage - comfortSettle;
    }

    /**
     * Smoothstep: 1 at speed 0.15 or below, 0 at 1.23 or above, and 0.5 at 0.69.
     */
    private static float supportWeight(float speed) {
        float value = Math.max(0f, Math.min(1f, (1.23f - speed) / 1.08f));
        return value * value * (3f - 2f * value);
    }

    private static float cos(float value) { return (float) Math.cos(value); }
    private static float sin(float value) { return (float) Math.sin(value); }
}
