package ru.daltezo.walk;

import java.util.Arrays;

/**
 * Body-part transforms of a resident who drives, rides, swims or paddles. Each of the twelve mesh
 * parts gets three affine rows, as NpcRagdoll writes them, that carry the rest mesh scaled by the
 * style straight into the world. The renderer uploads them as uFallParts with a fall weight of 1,
 * so they replace the skinned pose.
 *
 * Both sources use the player's 32-float body layout (see GaitPose): feet at 0 and 4, the hip
 * point at 8-10 with y stored 0.9 low, torso pitch, yaw and roll at 12-14, arms at 16 and 20, head
 * pitch at 29 and torso lift at 30. Slots 0 and 16 belong to the +x side, the mesh's right. The
 * vehicle rigs give hand points; the car and the water poses give arm angles.
 */
final class NpcTravelPose {
    /** Twelve parts of three vec4 rows: side, up and tube columns, then the translation. */
    final float[] parts = new float[12 * 12];

    /** Rest joints of the resident mesh, the same heights the vertex shader bends at. */
    private static final float HIP = .875f, KNEE = .485f, ANKLE = .112f, SHOULDER = 1.395f, ELBOW = 1.112f;
    private static final float HIP_X = .102f, SHOULDER_X = .196f, NECK = 1.52f, NECK_Z = -.014f;
    private static final float THIGH = .39f, SHIN = .373f, UPPER_ARM = .283f, FOREARM = .271f;
    /** The player layout keeps its hip point this far below the stored value, and pitches about it. */
    private static final float RIG_HIP = .9f;
    /**
     * Rest pivot of each part: torso, left thigh, shin and foot, right thigh, shin and foot, left
     * upper arm and forearm, right upper arm and forearm, head. The left side is -x.
     */
    private static final float[][] PIVOTS = {
        {0f, HIP, 0f}, {-HIP_X, HIP, 0f}, {-HIP_X, KNEE, 0f}, {-HIP_X, ANKLE, 0f},
        {HIP_X, HIP, 0f}, {HIP_X, KNEE, 0f}, {HIP_X, ANKLE, 0f}, {-SHOULDER_X, SHOULDER, 0f},
        {-SHOULDER_X, ELBOW, 0f}, {SHOULDER_X, SHOULDER, 0f}, {SHOULDER_X, ELBOW, 0f}, {0f, NECK, NECK_Z}
    };
    /**
     * Where WaterRenderer leaves a SUP's loose paddle, board-local. The grips rest .27 either side
     * of it along z, so a paddle being taken up starts from the deck.
     */
    private static final float PADDLE_REST_X = -.135f, PADDLE_REST_Y = .119f, PADDLE_REST_Z = .040f;

    /** Per part: rotation (row-major 3x3) and the joint its rest pivot goes to, body-local. */
    private final float[] rotations = new float[12 * 9], joints = new float[12 * 3];
    /** Right then left hand point, body-local and then world. */
    private final float[] hands = new float[6];
    private final float[] torso = new float[9], turn = new float[9], scratch = new float[9];
    private final float[] point = new float[3], end = new float[3];
    /** The resident's land pose in the player layout, for SwimPose to blend from. */
    private final float[] land = new float[32];
    private final float[] paddle = new float[12];

    void vehicle(RideSystem.Vehicle ride, float[] grips32, float height, float width) {
        // Cars seat the body with arm angles; bicycles, scooters and motorcycles put the hands on
        // the grips.
        body(grips32, ride.kind != RideSystem.Kind.CAR, height, width);
        place(ride.x, ride.y, ride.z, ride.heading, 0f, 0f, height, width);
    }

    void water(WaterSystem session, Runner craft, SwimPose pose, float dt, float[] pose32,
               float height, float width) {
        landPose(pose32, height, width);
        pose.update(session, craft, dt, land);
        body(pose.uniforms, false, height, width);
        place(craft.x, craft.y, craft.z, craft.heading, pose.pitch(), pose.lift(), height, width);
        int index = pose.seatedBoard();
        if (index >= 0) holdPaddle(session.board(index), craft.heading, pose.seatedWeight());
    }

    /** Puts the paddle's transform in the first three rows, where the paddle mesh (part 0) reads. */
    void paddle() {
        System.arraycopy(paddle, 0, parts, 0, paddle.length);
    }

    /**
     * Converts NpcRenderer's pose (feet from the thigh and shin angles at 8 and 12, dip at 5,
     * torso lean at 6, arm angles at 16 and 20) into the player layout.
     */
    private void landPose(float[] pose32, float height, float width) {
        Arrays.fill(land, 0f);
        for (int side = 0; side < 2; side++) {
            // Player slot 0 is the +x foot, the renderer's second leg at 12; its arm is at 20.
            int leg = side == 0 ? 12 : 8, arm = side == 0 ? 20 : 16, foot = side * 4, hand = 16 + side * 4;
            float thigh = angle(pose32, leg), shin = angle(pose32, leg + 2);
            land[foot] = (side == 0 ? HIP_X : -HIP_X) * width;
            land[foot + 1] = (HIP - pose32[5] - THIGH * cos(thigh) - SHIN * cos(shin)) * height;
            land[foot + 2] = -(THIGH * sin(thigh) + SHIN * sin(shin)) * width;
            // The renderer keeps the forearm's own angle; the player layout bends it from the upper arm.
            land[hand] = angle(pose32, arm);
            land[hand + 1] = angle(pose32, arm + 2) - land[hand];
        }
        land[9] = (HIP - pose32[5]) * height - RIG_HIP;
        land[12] = angle(pose32, 6);
    }

    /** Solves the joints and part rotations from a player-layout pose, body-local. */
    private void body(float[] u, boolean handPoints, float height, float width) {
        // Torso pitch first, then yaw, then roll, as SwimPose.palm takes them.
        axis(0, u[12], scratch);
        axis(1, u[13], turn);
        multiply(turn, scratch, torso);
        axis(2, u[14], scratch);
        multiply(scratch, torso, turn);
        System.arraycopy(turn, 0, torso, 0, 9);
        float hipX = u[8], hipY = u[9] + RIG_HIP + u[30], hipZ = u[10];
        System.arraycopy(torso, 0, rotations, 0, 9);
        joint(0, hipX, hipY, hipZ);
        axis(0, u[29], scratch);
        multiply(torso, scratch, turn);
        System.arraycopy(turn, 0, rotations, 11 * 9, 9);
        rotate(torso, 0f, (NECK - HIP) * height, NECK_Z * width, point);
        joint(11, hipX + point[0], hipY + point[1], hipZ + point[2]);
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? 1f : -1f;
            int thigh = side == 0 ? 4 : 1, upper = side == 0 ? 9 : 7, foot = side * 4, hand = 16 + side * 4;
            rotate(torso, sign * HIP_X * width, 0f, 0f, point);
            joint(thigh, hipX + point[0], hipY + point[1], hipZ + point[2]);
            // Knees bend forward (-z) on a hanging leg and up on a leg stretched forward.
            reach(thigh, u[foot], u[foot + 1], u[foot + 2], THIGH * height, SHIN * height, 0f, 1f, -1f);
            joint(thigh + 2, end[0], end[1], end[2]);
            limb(thigh, thigh + 1);
            limb(thigh + 1, thigh + 2);
            axis(0, u[foot + 3], scratch);
            System.arraycopy(scratch, 0, rotations, (thigh + 2) * 9, 9);
            rotate(torso, sign * SHOULDER_X * width, (SHOULDER - HIP) * height, 0f, point);
            joint(upper, hipX + point[0], hipY + point[1], hipZ + point[2]);
            if (handPoints) {
                // Elbows bend back and out, away from the knees.
                rotate(torso, sign * .3f, 0f, 1f, point);
                reach(upper, u[hand], u[hand + 1], u[hand + 2], UPPER_ARM * height, FOREARM * height,
                        point[0], point[1], point[2]);
            } else {
                // Upper arm and forearm swing forward from hanging; the spread then rolls both out
                // about the shoulder.
                float swing = u[hand], bend = swing + u[hand + 1];
                float elbowY = -UPPER_ARM * height * cos(swing), elbowZ = -UPPER_ARM * height * sin(swing);
                float handY = elbowY - FOREARM * height * cos(bend), handZ = elbowZ - FOREARM * height * sin(bend);
                float c = cos(u[hand + 2]), s = sin(u[hand + 2]);
                int from = upper * 3;
                rotate(torso, -s * elbowY, c * elbowY, elbowZ, point);
                joint(upper + 1, joints[from] + point[0], joints[from + 1] + point[1], joints[from + 2] + point[2]);
                rotate(torso, -s * handY, c * handY, handZ, point);
                end[0] = joints[from] + point[0];
                end[1] = joints[from + 1] + point[1];
                end[2] = joints[from + 2] + point[2];
            }
            System.arraycopy(end, 0, hands, side * 3, 3);
            limb(upper, upper + 1);
            limb(upper + 1, -1);
        }
    }

    /**
     * Two-bone reach from the joint of part root toward a target: sets the next part's joint and
     * leaves the clamped end point in end. The middle joint bends toward the pole.
     */
    private void reach(int root, float x, float y, float z, float upper, float lower,
                       float poleX, float poleY, float poleZ) {
        int at = root * 3;
        float dx = x - joints[at], dy = y - joints[at + 1], dz = z - joints[at + 2];
        float distance = length(dx, dy, dz);
        // A target on the joint points the limb straight down.
        if (distance < 1e-4f) { dx = 0f; dy = -1f; dz = 0f; distance = 1f; }
        dx /= distance; dy /= distance; dz /= distance;
        float reach = Math.max(.001f, Math.min(distance, upper + lower));
        float cosine = Math.max(-1f, Math.min(1f,
                (upper * upper + reach * reach - lower * lower) / (2f * upper * reach)));
        float sine = (float) Math.sqrt(1f - cosine * cosine);
        float along = poleX * dx + poleY * dy + poleZ * dz;
        float bendX = poleX - along * dx, bendY = poleY - along * dy, bendZ = poleZ - along * dz;
        float bend = length(bendX, bendY, bendZ);
        // A pole along the limb gives no side to bend to, so the limb stays straight.
        if (bend < 1e-4f) { bend = 1f; sine = 0f; cosine = 1f; }
        bendX /= bend; bendY /= bend; bendZ /= bend;
        joint(root + 1, joints[at] + dx * upper * cosine + bendX * upper * sine,
                joints[at + 1] + dy * upper * cosine + bendY * upper * sine,
                joints[at + 2] + dz * upper * cosine + bendZ * upper * sine);
        end[0] = joints[at] + dx * reach;
        end[1] = joints[at + 1] + dy * reach;
        end[2] = joints[at + 2] + dz * reach;
    }

    /**
     * Turns a limb part so its rest up axis runs from the next joint (or end, for -1) back to its
     * own joint. The torso's side axis keeps the limb from twisting.
     */
    private void limb(int part, int next) {
        int at = part * 3;
        float ux = joints[at] - (next < 0 ? end[0] : joints[next * 3]);
        float uy = joints[at + 1] - (next < 0 ? end[1] : joints[next * 3 + 1]);
        float uz = joints[at + 2] - (next < 0 ? end[2] : joints[next * 3 + 2]);
        float size = length(ux, uy, uz);
        if (size < 1e-5f) { ux = 0f; uy = 1f; uz = 0f; } else { ux /= size; uy /= size; uz /= size; }
        float sx = torso[0], sy = torso[3], sz = torso[6];
        float along = sx * ux + sy * uy + sz * uz;
        sx -= along * ux; sy -= along * uy; sz -= along * uz;
        float side = length(sx, sy, sz);
        // A limb lying along the side axis takes its side from the torso's forward axis instead.
        if (side < .01f) {
            sx = torso[2]; sy = torso[5]; sz = torso[8];
            along = sx * ux + sy * uy + sz * uz;
            sx -= along * ux; sy -= along * uy; sz -= along * uz;
            side = length(sx, sy, sz);
        }
        sx /= side; sy /= side; sz /= side;
        int m = part * 9;
        rotations[m] = sx; rotations[m + 1] = ux; rotations[m + 2] = sy * uz - sz * uy;
        rotations[m + 3] = sy; rotations[m + 4] = uy; rotations[m + 5] = sz * ux - sx * uz;
        rotations[m + 6] = sz; rotations[m + 7] = uz; rotations[m + 8] = sx * uy - sy * ux;
    }

    /**
     * Carries the body into the world: pitched about the rig hip height and lifted, then turned by
     * the heading and moved to the origin. Each part maps rest points scaled by width, height,
     * width about its pivot.
     */
    private void place(float x, float y, float z, float heading, float pitch, float lift,
                       float height, float width) {
        axis(0, pitch, scratch);
        axis(1, heading, torso);
        multiply(torso, scratch, turn);
        for (int part = 0; part < 12; part++) {
            multiply(turn, rotations, part * 9, scratch);
            int at = part * 3;
            rotate(turn, joints[at], joints[at + 1] - RIG_HIP, joints[at + 2], point);
            float[] pivot = PIVOTS[part];
            for (int row = 0; row < 3; row++) {
                int slot = part * 12 + row * 4;
                parts[slot] = scratch[row * 3] * width;
                parts[slot + 1] = scratch[row * 3 + 1] * height;
                parts[slot + 2] = scratch[row * 3 + 2] * width;
                parts[slot + 3] = point[row] + (row == 0 ? x : row == 1 ? y + RIG_HIP + lift : z)
                        - parts[slot] * pivot[0] - parts[slot + 1] * pivot[1] - parts[slot + 2] * pivot[2];
            }
        }
        for (int at = 0; at < 6; at += 3) {
            rotate(turn, hands[at], hands[at + 1] - RIG_HIP, hands[at + 2], point);
            hands[at] = x + point[0];
            hands[at + 1] = y + RIG_HIP + lift + point[1];
            hands[at + 2] = z + point[2];
        }
    }

    /**
     * The paddle between the hands, blended from its resting grips on the board by the seated
     * weight, as WaterRenderer holds the player's: local +x (blade) runs from the left hand to
     * the right, local y leans from up toward the swimmer's facing.
     */
    private void holdPaddle(WaterSystem.Board board, float heading, float weight) {
        float c = cos(board.heading), s = sin(board.heading);
        for (int at = 0; at < 6; at += 3) {
            float restZ = PADDLE_REST_Z + (at == 0 ? -.27f : .27f);
            hands[at] = mix(board.x + c * PADDLE_REST_X - s * restZ, hands[at], weight);
            hands[at + 1] = mix(board.y + PADDLE_REST_Y, hands[at + 1], weight);
            hands[at + 2] = mix(board.z + s * PADDLE_REST_X + c * restZ, hands[at + 2], weight);
        }
        float dx = hands[0] - hands[3], dy = hands[1] - hands[4], dz = hands[2] - hands[5];
        float size = length(dx, dy, dz);
        // Coinciding grips point the blade along the board's bow.
        if (size < 1e-3f) { dx = s; dy = 0f; dz = -c; } else { dx /= size; dy /= size; dz /= size; }
        float nx = -sin(heading) * weight, ny = 1f - weight, nz = cos(heading) * weight;
        float ax = ny * dz - nz * dy, ay = nz * dx - nx * dz, az = nx * dy - ny * dx;
        size = length(ax, ay, az);
        if (size < 1e-3f) { ax = -dy; ay = dx; az = 0f; size = length(ax, ay, az); }
        if (size < 1e-3f) { ax = 1f; ay = 0f; size = 1f; }
        ax /= size; ay /= size; az /= size;
        float[] rows = {dx, ax, dy * az - dz * ay, (hands[0] + hands[3]) * .5f,
                dy, ay, dz * ax - dx * az, (hands[1] + hands[4]) * .5f,
                dz, az, dx * ay - dy * ax, (hands[2] + hands[5]) * .5f};
        System.arraycopy(rows, 0, paddle, 0, rows.length);
    }

    private void joint(int part, float x, float y, float z) {
        joints[part * 3] = x; joints[part * 3 + 1] = y; joints[part * 3 + 2] = z;
    }

    /**
     * Rotation about x (0: y toward z, pitch), y (1: x toward z, yaw and heading) or z (2: x
     * toward y, roll), in the y' = cos·y - sin·z form the poses use.
     */
    private static void axis(int axis, float angle, float[] out) {
        float c = cos(angle), s = sin(angle);
        Arrays.fill(out, 0f);
        int a = axis == 0 ? 1 : 0, b = axis == 2 ? 1 : 2;
        out[axis * 4] = 1f;
        out[a * 4] = c; out[a * 3 + b] = -s;
        out[b * 3 + a] = s; out[b * 4] = c;
    }

    private static void multiply(float[] a, float[] b, float[] out) {
        multiply(a, b, 0, out);
    }

    private static void multiply(float[] a, float[] b, int from, float[] out) {
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            out[row * 3 + column] = a[row * 3] * b[from + column] + a[row * 3 + 1] * b[from + 3 + column]
                    + a[row * 3 + 2] * b[from + 6 + column];
        }
    }

    private static void rotate(float[] m, float x, float y, float z, float[] out) {
        out[0] = m[0] * x + m[1] * y + m[2] * z;
        out[1] = m[3] * x + m[4] * y + m[5] * z;
        out[2] = m[6] * x + m[7] * y + m[8] * z;
    }

    /** Angle of the cos/sin pair at i. */
    private static float angle(float[] pose, int i) { return (float) Math.atan2(pose[i + 1], pose[i]); }
    private static float length(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }
    private static float mix(float a, float b, float t) { return a + (b - a) * t; }
    private static float cos(float a) { return (float) Math.cos(a); }
    private static float sin(float a) { return (float) Math.sin(a); }
}
