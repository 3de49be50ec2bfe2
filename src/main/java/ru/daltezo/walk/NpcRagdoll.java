/*
 * Simulates a thrown body as a Verlet ragdoll of 17 point masses, then turns the points into bone
 * transforms for drawing. A launch places the points in a standing pose or, for a rider, a seated
 * pose tilted by the bike's roll and pitch and turned to its heading. It also sets each point's
 * previous position so that the implied velocity equals the throw velocity. advance feeds elapsed
 * time into fixed 1/90 s integrate steps. Each step moves the points, then runs six relaxation
 * passes of link and limb-range constraints with surface collision on alternate passes, and
 * rebuilds twelve 3x4 transforms. sideAxes carries each bone's twist reference from one refresh to
 * the next.
 */
package ru.daltezo.walk;

final class NpcRagdoll {
    /**
     * Twelve bone parts, each a row-major 3x4 matrix whose columns are radial, axis and tube
     * directions followed by a translation.
     */
    static final int TRANSFORM_FLOATS = 12 * 12;

    /**
     * These indices address points and the rows of REST, MOTORCYCLE_SEAT, RADIUS and INVERSE_MASS,
     * so every table must keep this order.
     */
    private static final int PELVIS = 0, CHEST = 1, HEAD = 2;
    private static final int LEFT_HIP = 3, RIGHT_HIP = 4;
    private static final int LEFT_KNEE = 5, LEFT_ANKLE = 6;
    private static final int RIGHT_KNEE = 7, RIGHT_ANKLE = 8;
    private static final int LEFT_SHOULDER = 9, LEFT_ELBOW = 10, LEFT_HAND = 11;
    private static final int RIGHT_SHOULDER = 12, RIGHT_ELBOW = 13, RIGHT_HAND = 14;
    private static final int LEFT_TOE = 15, RIGHT_TOE = 16;
    private static final float STEP = 1f / 90f;
    /**
     * Offsets from a ground-level origin, with x to the right and y up. write also uses them as
     * the bind pose that each transform maps from, even after a seated launch.
     */
    private static final float[][] REST = {
        {0f, .875f, 0f}, {0f, 1.395f, 0f}, {0f, 1.647f, -.014f},
        {-.089f, .875f, 0f}, {.089f, .875f, 0f}, {-.089f, .485f, 0f}, {-.089f, .112f, 0f},
        {.089f, .485f, 0f}, {.089f, .112f, 0f}, {-.196f, 1.395f, 0f}, {-.196f, 1.112f, 0f},
        {-.196f, .849f, -.006f}, {.196f, 1.395f, 0f}, {.196f, 1.112f, 0f},
        {.196f, .849f, -.006f}, {-.089f, .066f, -.124f}, {.089f, .066f, -.124f}
    };
    // Seated pose used when a rider is thrown off a motorcycle.
    private static final float[][] MOTORCYCLE_SEAT = {
        {0f, .926f, .28f}, {0f, 1.360f, .035f}, {0f, 1.570f, -.090f},
        {-.124f, .926f, .28f}, {.124f, .926f, .28f}, {-.215f, .650f, -.120f}, {-.230f, .460f, .230f},
        {.215f, .650f, -.120f}, {.230f, .460f, .230f}, {-.187f, 1.360f, .035f},
        {-.281f, 1.120f, -.120f}, {-.325f, 1.010f, -.400f}, {.187f, 1.360f, .035f},
        {.281f, 1.120f, -.120f}, {.325f, 1.010f, -.400f}, {-.230f, .420f, .110f}, {.230f, .420f, .110f}
    };
    /**
     * Collision sphere radius of each point, used for floor, obstacle and vehicle tests.
     */
    private static final float[] RADIUS = {.155f, .151f, .126f, .087f, .087f, .064f, .099f, .064f, .099f, .071f, .052f, .052f, .071f, .052f, .052f, .060f, .060f};
    /**
     * Per-point inverse mass. In distance a larger value takes a larger share of each correction,
     * so hands and ankles give way before pelvis and chest.
     */
    private static final float[] INVERSE_MASS = {.24f, .21f, .65f, .48f, .48f, .72f, 1.08f, .72f, 1.08f, .58f, 1.04f, 1.45f, .58f, 1.04f, 1.45f, 1.24f, 1.24f};
    /**
     * Besides the bones, the torso is braced by hip-shoulder diagonals and chest/pelvis cross
     * links, which keep it from shearing or folding flat.
     */
    private static final int[][] LINKS = {
        {PELVIS, CHEST}, {CHEST, HEAD}, {PELVIS, LEFT_HIP}, {PELVIS, RIGHT_HIP}, {LEFT_HIP, RIGHT_HIP},
        {CHEST, LEFT_SHOULDER}, {CHEST, RIGHT_SHOULDER}, {LEFT_SHOULDER, RIGHT_SHOULDER},
        {LEFT_HIP, LEFT_SHOULDER}, {RIGHT_HIP, RIGHT_SHOULDER}, {LEFT_HIP, RIGHT_SHOULDER}, {RIGHT_HIP, LEFT_SHOULDER},
        {CHEST, LEFT_HIP}, {CHEST, RIGHT_HIP}, {PELVIS, LEFT_SHOULDER}, {PELVIS, RIGHT_SHOULDER},
        {LEFT_HIP, LEFT_KNEE}, {LEFT_KNEE, LEFT_ANKLE}, {LEFT_ANKLE, LEFT_TOE},
        {RIGHT_HIP, RIGHT_KNEE}, {RIGHT_KNEE, RIGHT_ANKLE}, {RIGHT_ANKLE, RIGHT_TOE},
        {LEFT_SHOULDER, LEFT_ELBOW}, {LEFT_ELBOW, LEFT_HAND}, {RIGHT_SHOULDER, RIGHT_ELBOW}, {RIGHT_ELBOW, RIGHT_HAND}
    };
    /**
     * Lengths always come from REST, so a seated launch is relaxed toward standing bone lengths as
     * it simulates.
     */
    private static final float[] LENGTHS = new float[LINKS.length];
    static {
        for (int i = 0; i < LINKS.length; i++) {
            float[] a = REST[LINKS[i][0]], b = REST[LINKS[i][1]];
            LENGTHS[i] = length(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
        }
    }

    private final Point[] points = new Point[REST.length];
    /**
     * sideAxes holds one unit side vector per part, at offset part * 3.
     */
    private final float[] transforms = new float[TRANSFORM_FLOATS], sideAxes = new float[36];
    private final World.Footprint carFootprint = new World.Footprint();
    private final World.Contact carContact = new World.Contact();
    /**
     * age and duration bound the lifetime. rightX/rightZ is the launch heading's right vector.
     * minimumFloor is the lowest floor height allowed, or negative infinity for none. remainder is
     * time not yet consumed by a full STEP.
     */
    private float age, duration, rightX, rightZ, minimumFloor, remainder;
    private RideSystem.Vehicle releasedBike;

    NpcRagdoll() {
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point();
        }
    }

    /**
     * Becomes false once age reaches duration; stop forces this by zeroing duration.
     */
    boolean active() { return age < duration; }
    boolean fromMotorcycle() { return releasedBike != null; }

    /** Ends the ragdoll immediately. **/
    void stop() { duration = 0f; }

    float x() { return points[PELVIS].x; }
    float y() { return points[PELVIS].y; }
    float z() { return points[PELVIS].z; }

    /**
     * Shifting previous positions by the same amount leaves the implied velocity untouched.
     * minimumFloor follows dy so the floor limit stays relative to the body; negative infinity
     * stays unchanged.
     */
    void translate(float dx, float dy, float dz) {
        for (Point point : points) {
            point.x += dx; point.y += dy; point.z += dz;
            point.previousX += dx; point.previousY += dy; point.previousZ += dz;
        }
        minimumFloor += dy;
        refreshTransforms();
    }

    /**
     * Tests each point at the offset dx, dz against the footprint, skipping points outside the
     * vehicle's height band. result is replaced only by a strictly deeper contact, so the caller's
     * initial depth acts as the threshold, and only depth, nx and nz are written.
     */
    void deepenCarContact(RideSystem.Vehicle vehicle, World.Footprint footprint,
                          float dx, float dz, World.Contact result) {
        for (int i = 0; i < points.length; i++) {
            Point point = points[i]; float radius = RADIUS[i];
            if (!vehicle.coversHeight(point.y, radius)
                || !footprint.circleContact(point.x + dx, point.z + dz, radius, carContact)
                || carContact.depth <= result.depth) continue;
            result.depth = carContact.depth;
            result.nx = carContact.nx;
            result.nz = carContact.nz;
        }
    }

    /** Checks the whole skeleton: every joint can reject the same displacement as the body. **/
    boolean canTranslate(NpcSystem.Environment environment, float dx, float dz) {
        for (int i = 0; i < points.length; i++) {
            Point point = points[i];
            if (!environment.bodyClear(point.x + dx, point.y, point.z + dz, RADIUS[i])) return false;
        }
        return true;
    }

    /**
     * Ordinary launches blend in over .085 s, while riders start fully weighted; every launch
     * fades out over its last .68 s. Example with duration 2.19 and age 1.8: (1.8 - 2.19 + .68) /
     * .68 = .426, which smooths to .390, giving a weight of .61.
     */
    float weight() {
        if (!active()) return 0f;
        float ramp = releasedBike == null ? smooth(age / .085f) : 1f;
        float finish = smooth((age - duration + .68f) / .68f);
        return ramp * (1f - finish);
    }

    /**
     * Chest and pelvis are .52 apart vertically in REST, so an upright body yields 0 and one lying
     * flat yields 1.
     */
    float tilt() {
        return 1f - Math.min(1f, Math.abs(points[CHEST].y - points[PELVIS].y) / .52f);
    }

    void launch(float x, float y, float z, float heading, float phase,
                float stride, float vx, float vy, float vz,
                float nx, float nz, float strength, float turn, boolean keepLevel) {
        launch(x, y, z, heading, phase, stride, vx, vy, vz, nx, nz,
            strength, turn, keepLevel, null);
    }

    /**
     * A rider launch uses no gait and always sets the floor limit .18 below the bike's height.
     */
    void launchRider(RideSystem.Vehicle bike, float vx, float vy, float vz, float nx,
                     float nz, float strength, float turn) {
        launch(bike.x, bike.y, bike.z, bike.heading, 0f, 0f,
            vx, vy, vz, nx, nz, strength, turn, true, bike);
    }

    private void launch(float originx, float originy, float originz, float heading,
                        float phase, float stride, float vx, float vy, float vz,
                        float nx, float nz, float impact, float spin, boolean support, RideSystem.Vehicle vehicle) {
        // Clearing remainder makes the first substeps start from this launch rather than from time
        // left by an earlier ragdoll.
        remainder = 0f; age = 0f; releasedBike = vehicle;
        // Example: impact 1 gives 1.93 + .26 = 2.19 s of simulation.
        duration = 1.93f + .26f * impact;
        float c = (float) Math.cos(heading), s = (float) Math.sin(heading);
        rightX = c; rightZ = s;
        // clear rejects any spot whose floor is below this limit, which keeps a thrown rider from
        // falling off a ledge below the bike.
        minimumFloor = support ? originy - .18f : Float.NEGATIVE_INFINITY;
        // Resetting every part's side axis to the heading's right vector gives the first refresh a
        // known twist reference.
        for (int i = 0; i < sideAxes.length; i += 3) {
            sideAxes[i] = c; sideAxes[i + 1] = 0f; sideAxes[i + 2] = s;
        }
        // phase 0 gives the full +.105 * stride swing and phase .25 gives none; strideOffset
        // spreads it over limbs in opposite pairs.
        float gait = .105f * stride * (float) Math.cos(2f * phase * Math.PI);
        float throwSpeed = 2.05f + impact * 2.9f;
        float roll = vehicle == null ? 0f : MotorcycleRig.roll(vehicle);
        float pitch = vehicle == null ? 0f : vehicle.grade + vehicle.pitch;
        float cosRoll = (float) Math.cos(roll), sinRoll = (float) Math.sin(roll);
        float cosPitch = (float) Math.cos(pitch), sinPitch = (float) Math.sin(pitch);
        float[][] pose = vehicle == null ? REST : MOTORCYCLE_SEAT;
        for (int i = 0; i < points.length; i++) {
            float[] rest = pose[i];
            // Roll turns the pose about the forward axis, pitch about the side axis, then the
            // stride offset is added along z before the heading yaw.
            float xLocal = rest[0] * cosRoll - rest[1] * sinRoll;
            float upLocal = rest[0] * sinRoll + rest[1] * cosRoll;
            float yLocal = upLocal * cosPitch - rest[2] * sinPitch;
            float zLocal = upLocal * sinPitch + rest[2] * cosPitch + strideOffset(i, gait);
            float xs = c * xLocal - s * zLocal;
            float zs = s * xLocal + c * zLocal;
            // Height above the pelvis scales the push along n. The upper body is thrown faster
            // than the pelvis and the feet are pulled the other way, which makes the body topple.
            float carriedy = rest[1] - pose[PELVIS][1];
            boolean left = i == LEFT_ELBOW || i == LEFT_HAND;
            boolean right = i == RIGHT_ELBOW || i == RIGHT_HAND;
            float braceSideways = left ? -.72f * impact : (right ? .92f * impact : 0f);
            float carried = throwSpeed * carriedy;
            // Points lying toward n lose upward speed in proportion to that offset times
            // throwSpeed. Elbows and hands on either side get an extra lift.
            float heightVelocity = vy - (xs * nx + zs * nz) * throwSpeed + (left ? .4f : (right ? 1.2f : 0f)) * impact;
            points[i].x = originx + xs;
            points[i].y = originy + yLocal;
            points[i].z = originz + zs;
            // Verlet velocity is encoded as previous = current - velocity * STEP. The -zs * spin
            // and xs * spin terms add a yaw rotation, and braceSideways pushes the arms along the
            // right vector.
            points[i].previousX = points[i].x - (vx + nx * carried - zs * spin + c * braceSideways) * STEP;
            points[i].previousY = points[i].y - heightVelocity * STEP;
            points[i].previousZ = points[i].z - (vz + nz * carried + xs * spin + s * braceSideways) * STEP;
        }
        refreshTransforms();
    }

    void advance(float delta, NpcSystem.Environment environment) {
        advance(delta, environment, null);
    }

    void advance(float delta, NpcSystem.Environment environment, RideSystem.Vehicle vehicle) {
        age += delta; remainder += delta;
        // The chassis footprint is placed once per call, so every substep in this call collides
        // against the same vehicle pose.
        if (vehicle != null) vehicle.placeChassis(carFootprint, vehicle.x, vehicle.z, vehicle.heading);
        // Example: delta 1/30 runs three steps, and any fraction of a step waits in remainder for
        // the next call.
        while (remainder >= STEP) { integrate(environment, vehicle); remainder -= STEP; }
    }

    private void integrate(NpcSystem.Environment environment, RideSystem.Vehicle vehicle) {
        // Each step keeps 99.1% of the previous step's motion.
        final float DAMPING = .991f;
        for (Point point : points) {
            float currentX = point.x, currentY = point.y, currentZ = point.z;
            // travelX/travelZ keep this damped horizontal step for the rolling response in
            // constrainSurface.
            point.travelX = (currentX - point.previousX) * DAMPING;
            point.travelZ = (currentZ - point.previousZ) * DAMPING;
            point.x += point.travelX;
            // The subtracted constant equals 9.81 * STEP * STEP, that is, gravity of 9.81 per
            // second squared applied over one step.
            point.y += (currentY - point.previousY) * DAMPING - 0.0012111112f;
            point.z += point.travelZ;
            point.previousX = currentX; point.previousY = currentY; point.previousZ = currentZ;
        }
        // Collision runs on passes 1, 3 and 5, between link passes. Settling friction runs only on
        // the final pass, so it applies once per step.
        for (int pass = 0; pass < 6; pass++) {
            for (int i = 0; i < LINKS.length; i++) distance(LINKS[i][0], LINKS[i][1], LENGTHS[i], LENGTHS[i]);
            // Ranges rather than fixed lengths let knees and elbows fold while limiting how far
            // the limb can close up or straighten.
            distance(LEFT_HIP, LEFT_ANKLE, .26f, .76f);
            distance(RIGHT_HIP, RIGHT_ANKLE, .26f, .76f);
            distance(LEFT_SHOULDER, LEFT_HAND, .16f, .543f);
            distance(RIGHT_SHOULDER, RIGHT_HAND, .16f, .543f);
            boolean contact = pass == 1 || pass == 3 || pass == 5;
            if (contact) for (int i = 0; i < points.length; i++) {
                constrainSurface(environment, vehicle, points[i], RADIUS[i], pass == 5);
            }
        }
        refreshTransforms();
    }

    /**
     * With min equal to max the link is rigid. Near-zero distances are skipped because they give
     * no direction.
     */
    private void distance(int first, int second, float min, float max) {
        Point a = points[first], b = points[second];
        float dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        float distance = length(dx, dy, dz);
        if (distance <= 1e-4f || distance >= min && distance <= max) return;
        float target = distance < min ? min : max;
        // Example: distance 1, target .8 and both inverse masses .5 give a difference of .2 and
        // shares of .1 each, so the two points meet at exactly .8.
        float difference = (distance - target) / ((INVERSE_MASS[first] + INVERSE_MASS[second]) * distance);
        float pull = INVERSE_MASS[first] * difference, push = INVERSE_MASS[second] * difference;
        a.x += dx * pull; a.y += dy * pull; a.z += dz * pull;
        b.x -= dx * push; b.y -= dy * push; b.z -= dz * push;
    }

    private void constrainSurface(NpcSystem.Environment environment, RideSystem.Vehicle vehicle, Point point, float radius, boolean settle) {
        // The floor is sampled from just above the point's previous top, so surfaces above the
        // body are not taken as floor.
        float floor = environment.bodyFloor(point.x, point.z, point.previousY + radius + .055f, radius);
        boolean grounded = point.y - radius <= .002f + floor;
        // drop is how far the point fell this step; it sets the bounce below.
        float drop = Math.max(0f, point.previousY - point.y);
        if (grounded) point.y = Math.max(point.y, floor + radius);
        float anchorx = 0f, anchorz = 0f; boolean rolling = false;
        // The blocked move is undone axis by axis: first z alone, then x alone, then both, with
        // height last. The anchor values record the horizontal motion that was thrown away.
        if (!clear(environment, vehicle, point.x, point.y, point.z, radius)) {
            if (clear(environment, vehicle, point.x, point.y, point.previousZ, radius)) {
                anchorz = point.z - point.previousZ; point.z = point.previousZ;
            } else if (clear(environment, vehicle, point.previousX, point.y, point.z, radius)) {
                anchorx = point.x - point.previousX; point.x = point.previousX;
            } else {
                anchorx = point.x - point.previousX; anchorz = point.z - point.previousZ;
                point.x = point.previousX; point.z = point.previousZ;
                if (!clear(environment, vehicle, point.x, point.y, point.z, radius)) point.y = point.previousY;
                // rolling marks a point still blocked by the environment itself after the revert,
                // rather than by the floor limit or the vehicle.
                rolling = !environment.bodyClear(point.x, point.y, point.z, radius, bikeToClear());
            }
        }
        if (!settle) return;
        if (grounded) {
            // The next vertical velocity becomes an upward 16% of the fall, and 78% of horizontal
            // velocity is kept as friction.
            point.previousY = point.y - drop * .16f;
            point.previousX += (point.x - point.previousX) * .22f;
            point.previousZ += (point.z - point.previousZ) * .22f;
        }
        if (rolling) {
            // A rolling point keeps 96.5% of its last horizontal travel, so it slides along the
            // obstacle instead of stopping.
            point.previousX = point.x - point.travelX * .965f;
            point.previousZ = point.z - point.travelZ * .965f;
        } else {
            // After a revert, this gives the next step a small rebound opposite the blocked
            // motion, 16% of its size.
            point.previousX += anchorx * .16f;
            point.previousZ += anchorz * .16f;
        }
    }

    private boolean clear(NpcSystem.Environment environment, RideSystem.Vehicle vehicle, float x, float y, float z, float radius) {
        // The negated comparison also rejects a floor result that is NaN.
        if (minimumFloor != Float.NEGATIVE_INFINITY
            && !(environment.bodyFloor(x, z, minimumFloor + .38f, 0f) >= minimumFloor)) return false;
        if (!environment.bodyClear(x, y, z, radius, bikeToClear())) return false;
        // The car footprint is only tested when the point lies within the vehicle's height band.
        return vehicle == null || !vehicle.coversHeight(y, radius)
            || !carFootprint.circleContact(x, z, radius, carContact);
    }

    private RideSystem.Vehicle bikeToClear() {
        // The released bike is ignored for a short moment so the rider can leave the seat.
        return age < .25f ? releasedBike : null;
    }

    /** Copies the latest bone transforms into destination. **/
    void writeTransforms(float[] destination) {
        System.arraycopy(transforms, 0, destination, 0, transforms.length);
    }

    /**
     * The shoulder line is the torso's side reference. If the shoulders coincide, the launch
     * heading's right vector stands in.
     */
    private void refreshTransforms() {
        float[] result = transforms;
        float sideX = points[RIGHT_SHOULDER].x - points[LEFT_SHOULDER].x;
        float sideY = points[RIGHT_SHOULDER].y - points[LEFT_SHOULDER].y;
        float sideZ = points[RIGHT_SHOULDER].z - points[LEFT_SHOULDER].z;
        // Parts with axisSign -1 point their axis from end back to start. The two foot parts use 0
        // to get a fixed tilt.
        if (length(sideX, sideY, sideZ) < .01f) { sideX = rightX; sideY = 0f; sideZ = rightZ; }
        write(result, 0, PELVIS, CHEST, 1, sideX, sideY, sideZ);
        write(result, 1, LEFT_HIP, LEFT_KNEE, -1, sideX, sideY, sideZ);
        write(result, 2, LEFT_KNEE, LEFT_ANKLE, -1, sideX, sideY, sideZ);
        write(result, 3, LEFT_ANKLE, LEFT_TOE, 0, sideX, sideY, sideZ);
        write(result, 4, RIGHT_HIP, RIGHT_KNEE, -1, sideX, sideY, sideZ);
        write(result, 5, RIGHT_KNEE, RIGHT_ANKLE, -1, sideX, sideY, sideZ);
        write(result, 6, RIGHT_ANKLE, RIGHT_TOE, 0, sideX, sideY, sideZ);
        write(result, 7, LEFT_SHOULDER, LEFT_ELBOW, -1, sideX, sideY, sideZ);
        write(result, 8, LEFT_ELBOW, LEFT_HAND, -1, sideX, sideY, sideZ);
        write(result, 9, RIGHT_SHOULDER, RIGHT_ELBOW, -1, sideX, sideY, sideZ);
        write(result, 10, RIGHT_ELBOW, RIGHT_HAND, -1, sideX, sideY, sideZ);
        write(result, 11, HEAD, CHEST, -1, sideX, sideY, sideZ);
    }

    /**
     * Builds an orthonormal frame. axis is the signed unit bone direction, or straight up for a
     * bone shorter than .001. radial is the side hint with its axis component removed. tube is
     * radial crossed with axis.
     */
    private void write(float[] destination, int part, int start, int end, int axisSign,
                       float sideHintx, float sideHinty, float sideHintz) {
        Point a = points[start], b = points[end];
        float axisx = b.x - a.x, axisy = b.y - a.y, axisz = b.z - a.z;
        float length = length(axisx, axisy, axisz);
        float direction = axisSign > 0 ? 1f : -1f;
        float scale = length < .001f ? 0f : direction / length;
        float axisX = axisx * scale, axisY = scale == 0f ? 1f : axisy * scale, axisZ = axisz * scale;
        int offset = part * 3;
        // Only the torso uses the passed hint; other parts start from their own stored axis so
        // their twist stays continuous.
        if (part != 0) { sideHintx = sideAxes[offset]; sideHinty = sideAxes[offset + 1]; sideHintz = sideAxes[offset + 2]; }
        float dot = sideHintx * axisX + sideHinty * axisY + sideHintz * axisZ;
        float radialX = sideHintx - dot * axisX, radialy = sideHinty - dot * axisY, radialz = sideHintz - dot * axisZ;
        float radialLength = length(radialX, radialy, radialz);
        // When the hint is almost parallel to the bone, world x is used instead, or world y when
        // the bone lies mostly along x.
        if (radialLength < .01f) {
            float alternateX = Math.abs(axisX) < .85f ? 1f : 0f, alternateY = Math.abs(axisX) < .85f ? 0f : 1f;
            float alternateDot = alternateX * axisX + alternateY * axisY;
            radialX = alternateX - alternateDot * axisX; radialy = alternateY - alternateDot * axisY; radialz = -alternateDot * axisZ;
            radialLength = length(radialX, radialy, radialz);
        }
        radialX /= radialLength; radialy /= radialLength; radialz /= radialLength;
        sideAxes[offset] = radialX; sideAxes[offset + 1] = radialy; sideAxes[offset + 2] = radialz;
        float tubeX = radialy * axisZ - radialz * axisY, tubeY = radialz * axisX - radialX * axisZ;
        float tubeZ = radialX * axisY - radialy * axisX;
        // Foot frames are turned about radial by a fixed angle with cosine .348 and sine .938.
        if (axisSign == 0) {
            float upX = axisX, upY = axisY, upZ = axisZ;
            axisX = upX * .348f + tubeX * -.938f;
            axisY = upY * .348f + tubeY * -.938f;
            axisZ = upZ * .348f + tubeZ * -.938f;
            tubeX = upX * .938f + tubeX * .348f;
            tubeY = upY * .938f + tubeY * .348f;
            tubeZ = upZ * .938f + tubeZ * .348f;
        }
        float[] rest = REST[start];
        int slot = part * 12;
        destination[slot] = radialX; destination[slot + 1] = axisX; destination[slot + 2] = tubeX;
        // The translation is a minus the rotated rest offset, so the bind-pose point REST[start]
        // lands exactly on joint a.
        destination[slot + 3] = a.x - rest[0] * radialX - rest[1] * axisX - rest[2] * tubeX;
        destination[slot + 4] = radialy; destination[slot + 5] = axisY; destination[slot + 6] = tubeY;
        destination[slot + 7] = a.y - rest[0] * radialy - rest[1] * axisY - rest[2] * tubeY;
        destination[slot + 8] = radialz; destination[slot + 9] = axisZ; destination[slot + 10] = tubeZ;
        destination[slot + 11] = a.z - rest[0] * radialz - rest[1] * axisZ - rest[2] * tubeZ;
    }

    /**
     * Reports the largest deviation of any link from its rest length.
     */
    float maximumStretch() {
        float result = 0f;
        for (int i = 0; i < LINKS.length; i++) {
            Point a = points[LINKS[i][0]], b = points[LINKS[i][1]];
            result = Math.max(result, Math.abs(length(a.x - b.x, a.y - b.y, a.z - b.z) - LENGTHS[i]));
        }
        return result;
    }

    /**
     * Opposite arm and leg swing together, as in walking. Knees and elbows move .45 as far as
     * feet, toes and hands.
     */
    private static float strideOffset(int particle, float gait) {
        if (particle == LEFT_KNEE || particle == RIGHT_ELBOW) return gait * .45f;
        if (particle == RIGHT_KNEE || particle == LEFT_ELBOW) return -gait * .45f;
        if (particle == LEFT_ANKLE || particle == LEFT_TOE || particle == RIGHT_HAND) return gait;
        if (particle == RIGHT_ANKLE || particle == RIGHT_TOE || particle == LEFT_HAND) return -gait;
        return 0f;
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Clamped smoothstep: for example, .25 gives .156 and .5 gives .5.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    /**
     * Verlet state: the current and previous positions, plus the damped horizontal step from the
     * last integrate.
     */
    private static final class Point {
        float x, y, z, previousX, previousY, previousZ, travelX, travelZ;
    }
}
