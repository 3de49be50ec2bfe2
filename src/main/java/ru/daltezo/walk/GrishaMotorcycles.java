/*
 * Simulates motorcycle traffic on two closed routes and lays out parked bikes. Each Circuit rounds
 * its corner points into Bezier turns, caps node speeds by curvature, acceleration and braking,
 * then stamps every node with a route time so place() can turn a clock into a pose. Bikes share
 * one clock, offset by a fixed phase. Before connectTraffic they follow the route directly;
 * afterwards advance(dt, due, denis) feeds route poses to RideSystem and NpcSystem and re-places
 * bikes whose rider is off. sampleAudio mixes a fixed lot engine source with nearby mounted bikes.
 */
package ru.daltezo.walk;

import java.util.ArrayList;

/** Front yard bikes and road traffic. */
final class GrishaMotorcycles {
    static final float LOT_ENGINE_X = -593.65f, LOT_ENGINE_Z = 285.50f;
    /**
     * Wheel radii in metres; place() divides distance travelled by them to get front and rear
     * wheel rotation.
     */
    static final float FRONT_RADIUS = 0.34f, REAR_RADIUS = 0.328f;
    static final float HALF_LENGTH = 1.085f, HALF_WIDTH = 0.43f;
    static final float FRONT_AXLE = -0.73f, REAR_AXLE = 0.71f;
    private static final float ENTRY_X = -558.25f, ENTRY_Z = 267.87f, HALF_PI = (float) (Math.PI * 0.5);
    private static final double TAU = Math.PI * 2.0;
    private static final int LOT_RIDERS = 4, ROAD_RIDERS = 8;
    private static final int[] PAINT = {0xa42928, 0x244c64, 0x363839, 0xb08e45, 0xc4bbae, 0x364f43,
        0x733b30, 0x434a59, 0xbf5130, 0x555754, 0x274e50, 0x8e2526, 0x626b77, 0xb39c6e, 0x412e2d, 0x4c6973};
    /**
     * TRAFFIC_COUNT has to equal ROAD_RIDERS + LOT_RIDERS (8 + 4), because the constructor fills
     * traffic by index; parked bikes take IDs from PARKING_FIRST_ID plus their seed.
     */
    private static final int PARKING_FIRST_ID = 0x400000; static final int TRAFFIC_COUNT = 12;
    /**
     * Filled by Circuit.place; heading uses the forward direction (sin h, -cos h), the same
     * convention as phaseAt.
     */
    static class RoadPose { float x, z, heading, spin, rearSpin, lean, steer, speed, rev; }
    static final class Bike extends RoadPose {
        private final Circuit circuit; private final double phase; final int variant, paint; final float jacket;
        float y; RideSystem.Vehicle vehicle; NpcSystem.Actor rider; private double routeTime;
        private Bike(int seed, Circuit circuit, double phase) {
            this.circuit = circuit; this.phase = phase; variant = variant(seed); paint = paint(seed);
            // Ranges 0 to 1.0; seed 17 gives 119 % 11 = 9, so 0.9, and connectTraffic picks rider
            // kind 1 for it.
            jacket = (seed * 7 % 11) / 10f;
        }
        /**
         * True before connectTraffic (no vehicle), otherwise only while the vehicle is placed and
         * its rider is on it.
         */
        boolean mounted() { return vehicle == null || vehicle.placed && rider.onBicycle; }
        /**
         * Copies the physical vehicle pose over the route pose, so rendering and audio follow
         * where the ride system actually put the bike.
         */
        private void sync() { x = vehicle.x; y = vehicle.y; z = vehicle.z; heading = vehicle.heading;
            spin = vehicle.spin; rearSpin = vehicle.rearSpin; lean = vehicle.lean; steer = vehicle.steer; }
    }
    private static final class Node {
        final float x, z, dx, dz, curvature; float speed, metres, secondsToNext; double time;
        Node(float x, float z, float dx, float dz, float curvature, float limit) {
            this.x = x; this.z = z; this.dx = dx; this.dz = dz; this.curvature = curvature;
            // Corner speed sqrt(3.6 / |curvature|) capped by the limit; straight nodes have zero
            // curvature, giving infinity, so the limit wins. Curvature 0.5 gives sqrt(7.2), about
            // 2.68 m/s.
            speed = Math.min(limit, (float) Math.sqrt(Circuit.LATERAL_ACCEL / Math.abs(curvature)));
        }
        float distanceTo(Node next) { return length(x - next.x, z - next.z); }
        /**
         * Kinematic cap: speed may not exceed sqrt(vTarget² + 2 · rate · distance), the most
         * reachable from the target node at that rate.
         */
        void capSpeed(Node target, float rate) { speed = Math.min(
            speed, (float) Math.sqrt(target.speed * target.speed + 2f * rate * distanceTo(target))); }
    }
    static final class Circuit {
        private static final int TURN_STEPS = 10;
        private static final float LATERAL_ACCEL = 3.6f, ACCEL = 2.4f, BRAKE = 3.05f;
        private final float speedLimit; private final Node[] nodes; private final float distance;
        final double duration;
        Circuit(float speedLimit, float radius, float[][] points) {
            this.speedLimit = speedLimit; ArrayList<Node> built = new ArrayList<>();
            float[][] entries = new float[points.length][2], exits = new float[points.length][2];
            for (int i = 0; i < points.length; i++) {
                float[] prev = points[(points.length + i - 1) % points.length], point = points[i];
                float[] next = points[(i + 1) % points.length];
                float before = length(point[0] - prev[0], point[1] - prev[1]);
                float after = length(next[0] - point[0], next[1] - point[1]);
                // Entry and exit sit trim metres back along each leg. For the first BLOCK corner
                // the short leg is about 4.26 m, so 0.36 · 4.26 ≈ 1.53 beats the 2.25 radius; the
                // 0.36 factor keeps the two trims on one leg from overlapping.
                float trim = Math.min(radius, 0.36f * Math.min(before, after));
                for (int axis : new int[]{0, 1}) {
                    entries[i][axis] = mix(point[axis], prev[axis], trim / before);
                    exits[i][axis] = mix(point[axis], next[axis], trim / after);
                }
            }
            for (int i = 0; i < points.length; i++) {
                float[] entry = entries[i], corner = points[i], exit = exits[i];
                float[] nextEntry = entries[(i + 1) % points.length];
                float firstX = corner[0] - entry[0], firstZ = corner[1] - entry[1];
                float secondX = exit[0] - corner[0], secondZ = exit[1] - corner[1];
                // Each corner becomes a quadratic Bezier entry → corner → exit sampled at 11
                // nodes; the nested mix is its de Casteljau evaluation.
                for (int step = 0; step <= TURN_STEPS; step++) {
                    float t = step / (float) TURN_STEPS;
                    float dx = mix(firstX, secondX, t), dz = mix(firstZ, secondZ, t);
                    float scale = length(dx, dz);
                    // The Bezier derivative is proportional to mix(first, second, t) and the cross
                    // product of the two legs is constant, so signed curvature reduces to cross /
                    // (2 · |d|³); the sign gives the turn direction.
                    float curvature = (firstX * secondZ - firstZ * secondX)
                        / (2f * scale * scale * scale);
                    built.add(new Node(
                        mix(mix(entry[0], corner[0], t), mix(corner[0], exit[0], t), t),
                        mix(mix(entry[1], corner[1], t), mix(corner[1], exit[1], t), t),
                        dx / scale, dz / scale, curvature, speedLimit));
                }
                float exitDx = nextEntry[0] - exit[0], exitDz = nextEntry[1] - exit[1];
                float exitLength = length(exitDx, exitDz);
                // The straight between this exit and the next entry gets nodes at most 1.4 m
                // apart; its ends are already Bezier nodes, so steps run 1 to intervals − 1 and a
                // zero-length straight adds none.
                int intervals = (int) Math.ceil(exitLength / 1.4f);
                for (int step = 1; step < intervals; step++) {
                    float t = step / (float) intervals;
                    built.add(new Node(mix(exit[0], nextEntry[0], t), mix(exit[1], nextEntry[1], t),
                        exitDx / exitLength, exitDz / exitLength, 0f, speedLimit));
                }
            }
            // Speeds must be profiled before the timing pass below, which reads them.
            nodes = built.toArray(new Node[0]); profileSpeed();
            float walkedMetres = 0f; double elapsed = 0d;
            for (int index = 0; index < nodes.length; index++) {
                Node node = nodes[index], nextNode = nodes[(index + 1) % nodes.length];
                float length = node.distanceTo(nextNode); node.metres = walkedMetres;
                // Constant acceleration between nodes makes the time 2L / (v0 + v1); 1.4 m between
                // 8 and 9 m/s takes 2.8 / 17 ≈ 0.165 s.
                node.time = elapsed; node.secondsToNext = 2f * length / (node.speed + nextNode.speed);
                walkedMetres += length; elapsed += node.secondsToNext;
            }
            distance = walkedMetres; duration = elapsed;
        }
        private void profileSpeed() {
            // The route is a loop, so limits carried across index 0 only settle on the second
            // pass.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < nodes.length; i++) nodes[i].capSpeed(
                    nodes[(nodes.length + i - 1) % nodes.length], ACCEL);
                for (int i = nodes.length - 1; i >= 0; i--) nodes[i].capSpeed(
                    nodes[(i + 1) % nodes.length], BRAKE);
            }
        }
        /**
         * Returns the route time of the nearest point on a leg running roughly along heading, or
         * NaN if none lies within 0.09 m (0.0081 squared).
         */
        double phaseAt(float x, float z, float heading) {
            float ux = (float) Math.sin(heading), uz = -(float) Math.cos(heading);
            float best = 0.0081f; double phase = Double.NaN;
            for (int i = 0; i < nodes.length; i++) {
                Node a = nodes[i], b = nodes[(i + 1) % nodes.length];
                // Skips legs whose direction is more than about 33° (dot product 0.84) from the
                // heading.
                if (a.dx * ux + a.dz * uz < 0.84f) continue;
                float dx = b.x - a.x, dz = b.z - a.z, legSq = dx * dx + dz * dz;
                float amount = Math.max(0f, Math.min(1f,
                    ((x - a.x) * dx + (z - a.z) * dz) / legSq));
                float missX = x - (a.x + amount * dx), missZ = z - (a.z + amount * dz);
                float miss = missX * missX + missZ * missZ;
                // Speed squared is interpolated along the leg, as under constant acceleration over
                // distance, and the partial distance is divided by the mean of the start and local
                // speeds.
                if (!(miss >= best)) { best = miss; float wantedSq = mix(
                    a.speed * a.speed, b.speed * b.speed, amount);
                    float hereSpeed = (float) Math.sqrt(wantedSq);
                    phase = a.time + 2f * amount * (float) Math.sqrt(legSq) / (a.speed + hereSpeed); }
            }
            return phase;
        }
        void place(double clock, RoadPose out) {
            // Wraps any clock, negative ones included, into one lap; clock 2.5 · duration gives
            // laps 2 and local 0.5 · duration.
            double laps = Math.floor(clock / duration);
            double local = clock - laps * duration; int low = 0, high = nodes.length;
            while (high - low > 1) { int mid = (low + high) >> 1;
                if (nodes[mid].time <= local) low = mid; else high = mid; }
            Node a = nodes[low], b = nodes[(low + 1) % nodes.length];
            // Speed is taken as linear in time within the leg, and metres come from the average
            // speed over delta.
            float delta = (float) (local - a.time), accel = (b.speed - a.speed) / a.secondsToNext;
            out.speed = a.speed + accel * delta; float metres = 0.5f * (a.speed + out.speed) * delta;
            float t = metres / a.distanceTo(b);
            out.x = mix(a.x, b.x, t); out.z = mix(a.z, b.z, t);
            out.heading = (float) Math.atan2(mix(a.dx, b.dx, t), -mix(a.dz, b.dz, t));
            float curve = mix(a.curvature, b.curvature, t);
            // Lean balances gravity against centripetal acceleration: 3 m/s on curvature 0.5 gives
            // −atan(4.5 / 9.81) ≈ −0.43 rad.
            out.lean = -(float) Math.atan(out.speed * out.speed * curve / 9.81f);
            out.steer = Math.max(-0.44f, Math.min(0.44f, 1.15f * curve));
            // Counting whole laps keeps wheel spin continuous when the clock wraps; the modulo
            // keeps the angle within one turn.
            double wheelMetres = laps * distance + a.metres + metres;
            out.spin = (float) (-(wheelMetres / FRONT_RADIUS) % TAU);
            out.rearSpin = (float) (-(wheelMetres / REAR_RADIUS) % TAU);
            // At the speed limit with no acceleration rev is 0.29 + 0.46 = 0.75; accelerating at
            // full ACCEL adds 0.24.
            out.rev = 0.29f + 0.46f * out.speed / speedLimit + Math.max(0f, accel) * 0.24f / ACCEL;
        }
    }
    /**
     * Scratch pose reused for every placement, so nothing is allocated per frame.
     */
    private final World world; private final RoadPose nextPose = new RoadPose();
    final Bike[] traffic = new Bike[TRAFFIC_COUNT]; private RideSystem rides; private NpcSystem npcs;
    private double seconds;

    GrishaMotorcycles(World world) {
        this.world = world;
        // Road riders sit at (i + 0.22) / 8 of the block lap and lot riders at (i + 0.32) / 4 of
        // the lot lap; advance(0) then places them without moving the clock.
        addTraffic(0, ROAD_RIDERS, BLOCK, 0.22f);
        addTraffic(ROAD_RIDERS, LOT_RIDERS, LOT, 0.32f);
        advance(0f);
    }

    static World.VehicleSpawn[] parking(World world) {
        ArrayList<World.VehicleSpawn> rows = new ArrayList<>(46);
        // Seeds 0–45 run contiguously over the five rows; the same seed picks variant, paint and
        // small position and angle jitter.
        parkRow(world, rows, -593.65f, 279.85f, 0, 8, -HALF_PI);
        parkRow(world, rows, -593.68f, 294.08f, 8, 10, -HALF_PI);
        parkRow(world, rows, -593.92f, 312.00f, 18, 12, -HALF_PI);
        parkRow(world, rows, -619.40f, 304.50f, 30, 8, HALF_PI);
        parkRow(world, rows, -619.48f, 318.25f, 38, 8, HALF_PI);
        return rows.toArray(new World.VehicleSpawn[0]);
    }
    private static void parkRow(World world, ArrayList<World.VehicleSpawn> rows, float x, float z,
            int first, int count, float heading) {
        for (int i = 0; i < count; i++) {
            int seed = first + i;
            // (seed · 13 % 5 − 2) spans −2 to 2, so the shift is at most ±0.082 m; seed 3 gives 39
            // % 5 = 4, so +0.082.
            float lx = x + (seed * 13 % 5 - 2) * 0.041f;
            float lz = z + i * 1.42f + (seed * 7 % 5 - 2) * 0.029f;
            // Spots falling outside the world boundary are dropped, so fewer than 46 may be
            // returned.
            if (!World.inside(world.boundary, lx, lz)) continue;
            float angle = heading + 0.19f + (seed * 3 % 5 - 2) * 0.035f;
            String variantName = variant(seed) == 0 ? "motorcycle" : "sport_motorcycle";
            rows.add(new World.VehicleSpawn(PARKING_FIRST_ID + seed, variantName,
                paint(seed), lx, lz, angle));
        }
    }
    /**
     * Seeds with seed % 5 of 0–2 get variant 0, three in every five.
     */
    private static int variant(int seed) { return seed % 5 < 3 ? 0 : 1; }
    /**
     * Seed 7 picks (77 + 1) % 16 = 14.
     */
    private static int paint(int seed) { return PAINT[(seed * 11 + seed / 5) % PAINT.length]; }

    private void addTraffic(int first, int count, Circuit circuit, float phase) {
        for (int i = 0; i < count; i++) traffic[first + i] =
            new Bike(first + i + 17, circuit, circuit.duration * (i + phase) / count);
    }

    void advance(float dt) {
        // Zero, negative, NaN or infinite dt leaves the clock unchanged but still re-places every
        // bike.
        if (dt > 0f && Float.isFinite(dt)) seconds += dt;
        for (Bike bike : traffic) { bike.circuit.place(seconds + bike.phase, bike);
            // Circuits are flat, so the height comes from the world floor at the placed point.
            bike.y = world.floor(bike.x, bike.z); }
    }

    void connectTraffic(RideSystem rides, NpcSystem npcs) {
        this.rides = rides; this.npcs = npcs;
        for (int i = 0; i < traffic.length; i++) { Bike bike = traffic[i];
            bike.vehicle = rides.createTrafficMotorcycle(i, bike);
            bike.rider = npcs.createTrafficRider(i, bike.jacket < 0.5f ? 0 : 1); }
    }

    void advance(float dt, float due, Runner denis) {
        // Before connectTraffic there are no vehicles, so bikes simply follow the route.
        if (rides == null) { advance(dt); return; }
        if (dt > 0f && Float.isFinite(dt)) seconds += dt;
        for (Bike bike : traffic) {
            RideSystem.Vehicle vehicle = bike.vehicle;
            // Shelved means the vehicle is in the world but its rider is not on it.
            boolean shelved = vehicle.placed && !bike.mounted();
            // A shelved bike is left alone while its rider reacts, the vehicle drifts, or the
            // runner is within 30 m of either; a null runner never counts as distant, so then
            // shelved bikes stay put.
            if (shelved && (bike.rider.reactingToImpact() || vehicle.drifting()
                || !distant(denis, vehicle.x, vehicle.z) || !distant(denis, bike.rider.x, bike.rider.z)))
                continue;
            double clock = seconds + bike.phase;
            // Re-place from the route when the vehicle is not placed, is shelved, or a long frame
            // (over 0.25 s) passed while the runner is far away.
            if (!vehicle.placed || shelved || dt > 0.25f && distant(denis, vehicle.x, vehicle.z)) {
                bike.circuit.place(clock, nextPose);
                // A shelved bike only jumps if its route position is also out of the runner's
                // range; if placement fails, unplaced and shelved bikes wait for a later frame.
                if ((!shelved || distant(denis, nextPose.x, nextPose.z))
                    && rides.placeTrafficMotorcycle(vehicle, nextPose, denis)) {
                    // routeTime restarts from the shared clock, so this bike rejoins its phase
                    // slot.
                    bike.routeTime = clock; npcs.mountTrafficRider(bike.rider, vehicle);
                    bike.rev = nextPose.rev; bike.speed = nextPose.speed; bike.sync(); continue;
                }
                if (!vehicle.placed || shelved) continue;
            }
            if (dt > 0f && due > 0f) {
                // Substeps at about 60 Hz of the due time: due 0.05 s and dt 0.016 s give 3 ticks
                // of about 0.0053 s.
                int ticks = Math.max(1, (int) Math.ceil(60f * due)); float tick = Math.min(dt, due) / ticks;
                for (int completed = 0; completed < ticks; completed++) {
                    bike.circuit.place(bike.routeTime + tick, nextPose);
                    // When the ride system refuses a move, routeTime stops advancing, so the bike
                    // lags the shared clock until it is next re-placed.
                    if (!rides.moveTrafficMotorcycle(vehicle, nextPose, tick, denis)) break;
                    bike.routeTime += tick; bike.rev = nextPose.rev; bike.speed = nextPose.speed;
                }
                // Only a bike still ridden gets its rider remounted and its pose copied back.
                if (bike.mounted()) { npcs.mountTrafficRider(bike.rider, vehicle); bike.sync(); }
            }
        }
    }

    private static boolean distant(Runner denis, float x, float z) {
        if (denis == null) return false;
        // 900 is 30 m squared.
        float dx = denis.x - x, dz = denis.z - z; return dx * dx + dz * dz > 900f;
    }

    /**
     * Writes loudness to out[0], stereo pan to out[1] and weighted engine rev to out[2]; out needs
     * at least three slots.
     */
    void sampleAudio(float x, float z, float heading, float[] out) {
        float rightX = (float) Math.cos(heading), rightZ = (float) Math.sin(heading);
        float norm = 0f, sum = 0f, pan = 0f, rev = 0f; float dx = LOT_ENGINE_X - x, dz = LOT_ENGINE_Z - z;
        float frontDistance = length(dx, dz); float gate = falloff(frontDistance, 15f, 112f);
        float entryDistance = length(ENTRY_X - x, ENTRY_Z - z);
        float entry = falloff(entryDistance, 12f, 54f);
        // The louder of the lot engine and the entry point wins, each scaled down.
        gate = Math.max(gate * 0.85f, entry * 0.75f);
        if (gate > 0f) { norm = gate; sum = gate; pan = gate * (dx * rightX + dz * rightZ) / Math.max(12f, frontDistance); rev = gate * 0.28f; }
        for (Bike bike : traffic) { if (!bike.mounted()) continue;
            // Cheap box test before the square root; bikes 40 m or more away on either axis would
            // fall off to zero anyway.
            dx = bike.x - x; dz = bike.z - z; if (Math.abs(dx) >= 40f || Math.abs(dz) >= 40f) continue;
            float distance = length(dx, dz); float value = falloff(distance, 3f, 40f) * (0.63f + 0.32f * bike.rev);
            if (value <= 0f) continue; norm = Math.max(norm, value); sum += value;
            pan += value * (dx * rightX + dz * rightZ) / Math.max(7f, distance); rev += value * bike.rev; }
        // Loudest source plus 38% of the rest, scaled by headroom: norm 0.6 and sum 1.0 give 0.6 +
        // 0.4 · 0.38 · 0.4 ≈ 0.66.
        out[0] = Math.min(1f, norm + (1f - norm) * 0.38f * (sum - norm)); out[1] = sum > 0f ? 0.81f * pan / sum : 0f;
        out[2] = sum > 0f ? rev / sum : 0f;
    }
    /**
     * Reversed smoothstep: 1 up to start, 0 from end, and 0.5 halfway between.
     */
    private static float falloff(float distance, float start, float end) {
        float value = Math.max(0f, Math.min(1f, (distance - start) / (end - start)));
        return 1f - value * value * (3f - 2f * value);
    }
    private static float length(float x, float z) { return (float) Math.sqrt(x * x + z * z); }
    private static float mix(float a, float b, float amount) { return a + (b - a) * amount; }

    private static final Circuit BLOCK = new Circuit(9f, 2.25f, new float[][]{{-584.36f,233.88f},{-580.10f,233.80f},{-531.01f,232.92f},{-486.56f,232.11f},{-479.46f,232.29f},{-479.60f,274.23f},{-479.62f,287.94f},{-479.54f,294.62f},{-479.43f,309.54f},{-479.62f,333.98f},{-479.68f,359.26f},{-532.01f,359.16f},{-539.34f,359.13f},{-583.94f,359.03f},{-584.22f,275.09f}});
    private static final Circuit LOT = new Circuit(5.35f, 1.95f, new float[][]{{-596.78f,292.22f},{-596.35f,334.70f},{-616.18f,334.54f},{-616.02f,292.37f}});
}
