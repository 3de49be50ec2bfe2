/*
 * Loads a binary road graph asset into nodes, one-way lanes and a grid index of roads, then plans
 * paths for NPC cars over it. route aims at a given point and cruise aims at a point ahead of the
 * car; both build a Search, which first gathers roadside stop poses near the target that pass
 * ground, water, fit and exit checks, then runs a best-first search over lanes, starting from
 * lanes and stops near the car. Each leg is a turn-straight-turn path swept at the car's turning
 * radius and checked pose by pose, and the first leg may begin with a short backing or pulling
 * move. When a stop is reached, the leg traces are joined into a flat x,z waypoint array; when no
 * stop is reached, the result is null. Lanes and the grid are filled only by the constructor, and
 * each Search keeps its own state.
 */
package ru.daltezo.walk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class NpcDriveNavigation {
    private static final String ASSET = "resident-roads.bin";
    private static final int MAGIC = 0x4E445231;
    /**
     * CELL is the grid cell size of the road index, SAMPLE is the longest step between checked
     * poses on a swept path, ROAD_MARGIN is clearance beyond half a road's width that still counts
     * as on the road, and PARKING_LINK is how far from the car a first lane centre or stop may be.
     */
    private static final float CELL = 20f, SAMPLE = .33f, ROAD_MARGIN = .95f, PARKING_LINK = 29f;
    private static final float TAU = 6.2831855f, PI = 3.1415927f, STOP_RANGE = 66f;
    /**
     * MAX_STOPS caps the stops accepted per search; MAX_SEARCH caps queue expansions, counting
     * failed ones.
     */
    private static final int MAX_STOPS = 42, MAX_SEARCH = 1900;
    /**
     * Stops sit at these fractions along a lane, and pull-out seeds are tried at these arc
     * lengths.
     */
    private static final float[] STOP_FRACTIONS = {.27f, .52f, .76f}, PULLOUT_LENGTHS = {2.3f, 4.3f, 6.4f};
    /**
     * Turn signs for pull-out seeds: straight first, then each direction.
     */
    private static final int[] PULLOUT_TURNS = {0, -1, 1};

    private final World world;
    private final WaterSystem water;
    /**
     * A lane's index equals its position here, which the visited array and queue tie-breaks rely
     * on.
     */
    private final List<Lane> lanes = new ArrayList<>();
    /**
     * Keyed by cellKey; a road is listed in every cell touched by its bounding box widened by half
     * its width plus ROAD_MARGIN.
     */
    private final Map<Long, List<Road>> roads = new HashMap<>();

    NpcDriveNavigation(World world, WaterSystem water, Context context) throws IOException {
        this.world = world;
        this.water = water;
        // The layout is a magic int, node and edge counts as unsigned shorts, x,z float pairs per
        // node, then per edge three unsigned shorts and a flag byte; any mismatch throws
        // IOException and the asset stream is still closed.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.getAssets().open(ASSET)))) {
            if (in.readInt() != MAGIC) throw new IOException("Invalid NDR1 road graph");
            int nodeCount = in.readUnsignedShort(), edgeCount = in.readUnsignedShort();
            if (nodeCount < 2 || nodeCount > 8000 || edgeCount < 1 || edgeCount > 12000) throw new IOException("Invalid road graph size");
            Node[] nodes = new Node[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                float x = in.readFloat(), z = in.readFloat();
                if (!Float.isFinite(x) || !Float.isFinite(z) || Math.abs(x) > 4000 || Math.abs(z) > 4000) {
                    throw new IOException("Invalid road coordinate");
                }
                nodes[i] = new Node(x, z);
            }
            for (int i = 0; i < edgeCount; i++) {
                // Width arrives in hundredths, so 270..4000 is 2.7..40 units. Flag bit 1 adds an
                // a-to-b lane, bit 2 a b-to-a lane and bit 4 marks both as roadside; at least one
                // direction bit is required and nothing above the low three bits may be set.
                int a = in.readUnsignedShort(), b = in.readUnsignedShort(), hundredths = in.readUnsignedShort(), flags = in.readUnsignedByte();
                if (a >= nodeCount || b >= nodeCount || a == b || hundredths < 270 || hundredths > 4000
                    || (flags & 3) == 0 || flags > 7) throw new IOException("Invalid road link");
                Road road = new Road(nodes[a], nodes[b], hundredths * .01f);
                // Rejecting near-zero lengths also keeps Road.near from dividing by zero.
                if (road.length < .01f || road.length > 25f) {
                    throw new IOException("Invalid road link length " + road.length);
                }
                addRoad(road);
                if ((flags & 1) != 0) addLane(road, road.a, road.b, (flags & 4) != 0);
                if ((flags & 2) != 0) addLane(road, road.b, road.a, (flags & 4) != 0);
            }
            // Any byte left after the last edge makes the whole graph invalid.
            if (in.read() != -1) throw new IOException("Trailing road graph data");
        }
    }
    /**
     * Builds its own WaterSystem from the world's water data, then loads through the main
     * constructor.
     */
    NpcDriveNavigation(World world, Context context) throws Exception { this(world, new WaterSystem(world, world.waterData), context); }

    /**
     * Registers the lane as an exit of its start node, so the search can step from a lane to those
     * leaving its end node.
     */
    private void addLane(Road road, Node from, Node to, boolean roadside) {
        Lane lane = new Lane(lanes.size(), road, from, to, roadside);
        lanes.add(lane);
        from.exits.add(lane);
    }

    /**
     * Example: a road from (5,5) to (15,5) of width 4 gets margin 2.95, spans x 2.05..17.95 and z
     * 2.05..7.95, and so lands only in cell (0,0).
     */
    private void addRoad(Road road) {
        float margin = road.width * .5f + ROAD_MARGIN;
        for (int x = cell(Math.min(road.a.x, road.b.x) - margin); x <= cell(Math.max(road.a.x, road.b.x) + margin); x++) {
            for (int z = cell(Math.min(road.a.z, road.b.z) - margin); z <= cell(Math.max(road.a.z, road.b.z) + margin); z++) {
                long key = cellKey(x, z);
                List<Road> bucket = roads.get(key);
                if (bucket == null) roads.put(key, bucket = new ArrayList<>());
                bucket.add(road);
            }
        }
    }

    /**
     * floor keeps negative values in the right cell: -0.5 maps to cell -1, not 0.
     */
    private static int cell(float value) { return (int) Math.floor(value / CELL); }
    /**
     * The mask stops a negative z from filling the high bits: x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long cellKey(int x, int z) { return ((long) x << 32) | ((long) z & 0xFFFFFFFFL); }
    /**
     * Looking only at the point's own cell is enough, because addRoad widened each road's box by
     * the same margin used here.
     */
    private boolean mappedRoad(float x, float z) {
        List<Road> bucket = roads.get(cellKey(cell(x), cell(z)));
        if (bucket != null) for (Road road : bucket) if (road.near(x, z, ROAD_MARGIN)) return true;
        return false;
    }

    /**
     * Returns null for an unplaced or non-finite vehicle, a non-car, or a non-finite or
     * out-of-bounds target. The target's heading of 0 plays no part, since the search only
     * measures distances to it.
     */
    float[] route(RideSystem rides, RideSystem.Vehicle vehicle, float x, float y, float z) {
        if (!available(vehicle) || vehicle.kind != RideSystem.Kind.CAR
            || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !World.inside(world.boundary, x, z)) return null;
        return new Search(rides, vehicle, new Pose(x, z, 0), y, false).run();
    }

    float[] cruise(RideSystem rides, RideSystem.Vehicle vehicle, int salt) {
        if (!available(vehicle)) return null;
        // The double modulo keeps negative salts in 0..4, giving offsets -0.5..0.5 in steps of
        // 0.25; salt -3 gives (-3+5)%5 = 2 and an offset of 0.
        float headingOffset = (((salt % 5) + 5) % 5) * .25f - .5f;
        float heading = vehicle.heading + headingOffset;
        // Heading 0 faces -z, and forward is (sin, -cos), matching bearing().
        Pose target = new Pose(vehicle.x + sin(heading) * 48f, vehicle.z - cos(heading) * 48f, heading);
        return new Search(rides, vehicle, target, vehicle.y, true).run();
    }

    private static boolean available(RideSystem.Vehicle vehicle) {
        return vehicle != null && vehicle.placed && Float.isFinite(vehicle.x) && Float.isFinite(vehicle.y)
            && Float.isFinite(vehicle.z) && Float.isFinite(vehicle.heading);
    }

    /**
     * Walks the Visit chain from the end back to the first leg, then reverses it, so the points
     * run from the car to the stop as consecutive x,z pairs; all-empty traces give null.
     */
    private static float[] waypoints(Visit end) {
        List<Trace> traces = new ArrayList<>();
        int count = 0;
        for (Visit visit = end; visit != null; visit = visit.previous) { traces.add(visit.trace); count += visit.trace.size; }
        if (count == 0) return null;
        Collections.reverse(traces);
        float[] result = new float[count];
        int out = 0;
        for (Trace trace : traces) { System.arraycopy(trace.points, 0, result, out, trace.size); out += trace.size; }
        return result;
    }

    /**
     * Maps an angle into [0, TAU), and snaps values within 0.0002 of 0 or of a full turn to 0, so
     * a near-full arc is driven as no turn: -0.1 becomes 6.183, 6.28297 becomes 0.
     */
    private static float positive(float angle) {
        float value = angle % TAU;
        if (Math.abs(value) < .0002f || Math.abs(value) > 6.2829857f) return 0;
        return value < 0 ? value + TAU : value;
    }
    /**
     * Normalises to (-PI, PI] through atan2.
     */
    private static float wrap(float angle) { return (float) Math.atan2(sin(angle), cos(angle)); }
    private static float bearing(float x, float z) { return (float) Math.atan2(x, -z); }
    private static float distance(float ax, float az, float bx, float bz) { return (float) Math.hypot(bx - ax, bz - az); }
    private static float sin(float value) { return (float) Math.sin(value); }
    private static float cos(float value) { return (float) Math.cos(value); }

    private static final class Node { final float x, z; final List<Lane> exits = new ArrayList<>(3); Node(float x, float z) { this.x = x; this.z = z; } }
    private static final class Road {
        final Node a, b; final float width, length;
        Road(Node a, Node b, float width) { this.a = a; this.b = b; this.width = width; length = NpcDriveNavigation.distance(a.x, a.z, b.x, b.z); }
        /**
         * Clamps the projection onto the segment, so a point beyond either end is measured to that
         * end node. Example: road (0,0)-(10,0), width 4, point (5,2.5), margin 0.95 gives distance
         * 2.5 within the allowed 2.95.
         */
        boolean near(float x, float z, float margin) {
            float dx = b.x - a.x, dz = b.z - a.z;
            float projection = ((x - a.x) * dx + (z - a.z) * dz) / (length * length);
            projection = Math.max(0, Math.min(1, projection));
            float rx = x - a.x - projection * dx, rz = z - a.z - projection * dz;
            float allowed = width * .5f + margin;
            return rx * rx + rz * rz <= allowed * allowed;
        }
    }
    private static final class Lane {
        final int index; final Road road; final Node from, to; final boolean roadside; final Pose center;
        Lane(int index, Road road, Node from, Node to, boolean roadside) {
            this.index = index; this.road = road; this.from = from; this.to = to; this.roadside = roadside;
            float heading = NpcDriveNavigation.bearing(to.x - from.x, to.z - from.z);
            // Lanes shift off the centre line by (width-4.3)*0.36, clamped to 0..1.45: width 6
            // gives 0.612, width 4 gives 0 and width 10 gives 1.45.
            float lateral = Math.min(1.45f, Math.max(0, (road.width - 4.3f) * .36f));
            center = at(.5f, lateral, heading);
        }
        /**
         * The offset follows (cos, sin) of the heading, at right angles to forward, so the two
         * opposite lanes of one road fall on opposite sides of its centre line.
         */
        Pose at(float progress, float lateral, float heading) {
            return new Pose(from.x + (to.x - from.x) * progress + NpcDriveNavigation.cos(heading) * lateral,
                from.z + (to.z - from.z) * progress + NpcDriveNavigation.sin(heading) * lateral, heading);
        }
    }
    private static final class Pose {
        final float x, z, heading; Pose(float x, float z, float heading) { this.x = x; this.z = z; this.heading = heading; }
        float distanceTo(Pose other) { return NpcDriveNavigation.distance(x, z, other.x, other.z); }
    }
    /**
     * walk is the straight distance from the stop pose to the target.
     */
    private static final class Stop { final Lane lane; final Pose pose; final float walk; Stop(Lane lane, Pose pose, float walk) { this.lane = lane; this.pose = pose; this.walk = walk; } }
    private static final class Visit {
        final Visit previous; final Lane lane; final Trace trace; final float cost;
        /**
         * cost adds up trace lengths along the whole chain, so the queue compares total driven
         * length.
         */
        Visit(Visit previous, Lane lane, Trace trace) { this.previous = previous; this.lane = lane; this.trace = trace; cost = trace.length + (previous == null ? 0 : previous.cost); }
    }
    private static final class Candidate {
        final Visit previous; final Lane lane; final Stop stop; final float priority;
        Candidate(Visit previous, Lane lane, Stop stop, float priority) { this.previous = previous; this.lane = lane; this.stop = stop; this.priority = priority; }
    }
    private static final class Curve {
        final float first, straight, last, length;
        Curve(float first, float straight, float last, float radius) {
            // Arc lengths are the absolute turn angles times the radius, plus the straight part.
            this.first = first; this.straight = straight; this.last = last; length = (Math.abs(first) + Math.abs(last)) * radius + straight;
        }
    }
    private static final class Trace {
        /**
         * points holds x,z pairs and size counts floats, not poses; ground starts as a copy of the
         * sample at the leg's start.
         */
        final RideSystem.GroundSample ground = new RideSystem.GroundSample(); float[] points = new float[128]; int size; float length;
        Trace(RideSystem.GroundSample from) { ground.copyFrom(from); }
        void add(Pose pose) {
            if (size + 2 > points.length) points = Arrays.copyOf(points, points.length * 2);
            points[size++] = pose.x; points[size++] = pose.z;
        }
    }

    /** Best-first search over lanes, joined by turn-straight-turn paths at the vehicle's turning radius. */
    private final class Search {
        private final RideSystem rides;
        private final RideSystem.Vehicle vehicle;
        private final Pose target;
        private final float targetY;
        private final boolean cruise;
        private final Pose source;
        private final float radius, pivot;
        /**
         * Ties fall back to lane index, so equal priorities pop in a fixed order.
         */
        private final PriorityQueue<Candidate> open = new PriorityQueue<>(64, (left, right) -> {
            int priority = Float.compare(left.priority, right.priority);
            return priority != 0 ? priority : Integer.compare(left.lane.index, right.lane.index);
        });
        /**
         * Marks lanes already expanded as road lanes; stop candidates ignore it.
         */
        private final boolean[] visited = new boolean[lanes.size()];
        private final List<Stop> stops = new ArrayList<>();
        private final List<Pullout> pullouts = new ArrayList<>();
        /**
         * Pull-out seeds are swept once per search and then reused for every first-leg target.
         */
        private boolean triedPullouts;

        Search(RideSystem rides, RideSystem.Vehicle vehicle, Pose target, float targetY, boolean cruise) {
            this.rides = rides; this.vehicle = vehicle; this.target = target; this.targetY = targetY; this.cruise = cruise;
            source = new Pose(vehicle.x, vehicle.z, vehicle.heading);
            // Uses 92.5% of the maximum steer: with rearAxle-frontAxle of 2.6 and maxSteer 0.6,
            // tan(0.555) is about 0.62 and the radius about 4.19.
            radius = (vehicle.model.rearAxle - vehicle.model.frontAxle) / (float) Math.tan(vehicle.kind.maxSteer * .925f);
            // For cars, paths turn about a point rearAxle behind the pose along its heading; other
            // kinds turn about the pose itself.
            pivot = vehicle.kind == RideSystem.Kind.CAR ? vehicle.model.rearAxle : 0;
        }

        /**
         * Without stops there is nothing to reach, so the search is skipped.
         */
        float[] run() {
            collectStops();
            if (stops.isEmpty()) return null;
            // Seeds come only from lanes and stops within PARKING_LINK of the car; their first leg
            // is built later by pullOut.
            for (Lane lane : lanes) if (source.distanceTo(lane.center) <= PARKING_LINK && wideEnough(lane)) offer(null, lane, null);
            for (Stop stop : stops) if (source.distanceTo(stop.pose) <= PARKING_LINK) offer(null, stop.lane, stop);
            int expansions = 0;
            while (!open.isEmpty() && expansions < MAX_SEARCH) {
                Candidate candidate = open.remove();
                // A lane can be queued several times; only its first successful expansion counts,
                // and later copies are dropped here.
                Lane lane = candidate.lane; if (candidate.stop == null && visited[lane.index]) continue;
                expansions++;
                Pose anchor = candidate.stop == null ? lane.center : candidate.stop.pose;
                Trace trace = candidate.previous == null ? pullOut(anchor)
                    : roadLink(candidate.previous, anchor, candidate.stop);
                if (trace == null) continue;
                Visit visit = new Visit(candidate.previous, lane, trace);
                // Cruise paths longer than 145 are dropped, which keeps a wander local.
                if (cruise && visit.cost > 145f) continue;
                // The first stop candidate whose leg succeeds ends the search; its lane is never
                // marked visited.
                if (candidate.stop != null) return waypoints(visit);
                visited[lane.index] = true;
                // Next lanes must leave the end node on a different road, so the car never turns
                // back onto the same road.
                for (Lane next : lane.to.exits) if (next.road != lane.road && !visited[next.index] && wideEnough(next)) offer(visit, next, null);
                // Stops are offered on the lane just driven, or on another road's lane leaving its
                // end node.
                for (Stop stop : stops) if (stop.lane == lane || stop.lane.from == lane.to && stop.lane.road != lane.road) offer(visit, stop.lane, stop);
            }
            return null;
        }

        /**
         * The road must be at least 0.34 wider than the car.
         */
        private boolean wideEnough(Lane lane) { return lane.road.width >= vehicle.model.width + .34f; }

        /**
         * Priority is the cost so far plus the straight hop plus 1.18 times the distance left (the
         * walk, for stops); outside cruise mode stops add 1.8 times the walk again. Example: cost
         * 30, hop 10, walk 5 gives 30+10+5.9+9 = 54.9.
         */
        private void offer(Visit previous, Lane lane, Stop stop) {
            Pose start = previous == null ? source : previous.lane.center;
            Pose end = stop == null ? lane.center : stop.pose;
            float heuristic = stop == null ? end.distanceTo(target) : stop.walk;
            float priority = (previous == null ? 0 : previous.cost) + start.distanceTo(end) + 1.18f * heuristic
                + (stop == null || cruise ? 0 : stop.walk * 1.8f);
            open.add(new Candidate(previous, lane, stop, priority));
        }

        /**
         * Stop poses come only from roadside lanes of length at least 4.5 whose centre lies within
         * 82 of the target.
         */
        private void collectStops() {
            float halfWidth = vehicle.model.width * .5f;
            List<Stop> ordered = new ArrayList<>();
            for (Lane lane : lanes) {
                if (!lane.roadside || lane.road.length < 4.5f || !wideEnough(lane)
                    || lane.center.distanceTo(target) > 82f) continue;
                float heading = lane.center.heading;
                for (float fraction : STOP_FRACTIONS) {
                    // The outer stop puts the car wholly beside the road edge. For road 6 and car
                    // 1.8 it sits 4.04 from the centre line; since 6-1.8 = 4.2 is at least 2.72,
                    // an inner stop at 1.98 is added as well.
                    float lateral = lane.road.width * .5f + halfWidth + .14f;
                    addStop(ordered, lane, lane.at(fraction, lateral, heading));
                    if (lane.road.width - vehicle.model.width >= 2.72f) {
                        addStop(ordered, lane, lane.at(fraction, lane.road.width * .5f - halfWidth - .12f, heading));
                    }
                }
            }
            // Sorting by walk, then lane index, means the cap of MAX_STOPS keeps the nearest stops
            // that pass the checks below.
            Collections.sort(ordered, (left, right) -> {
                int distance = Float.compare(left.walk, right.walk);
                return distance != 0 ? distance : Integer.compare(left.lane.index, right.lane.index);
            });
            RideSystem.GroundSample probe = new RideSystem.GroundSample();
            float[] door = new float[3];
            for (Stop stop : ordered) {
                if (stops.size() >= MAX_STOPS) break;
                Pose pose = stop.pose;
                float floor = world.floorNear(pose.x, pose.z, 0);
                // Outside cruise mode, a stop's floor must be within 1.1 of the target height.
                if (world.interiorAt(pose.x, pose.z) || !cruise && Math.abs(floor - targetY) > 1.1f
                    || !dry(pose)) continue;
                probe.sample(world, vehicle.model, pose.x, pose.z, NpcDriveNavigation.sin(pose.heading),
                    NpcDriveNavigation.cos(pose.heading), floor + vehicle.model.step, floor + vehicle.model.step);
                // Every stop needs room for the car and the driver's exit; outside cruise mode,
                // the passenger exit must also fit and the path from its door (x, y, z in door)
                // must reach the target on foot.
                if (!rides.npcDriveFits(vehicle, pose.x, pose.z, pose.heading, probe, probe)
                    || !rides.npcDriverExitFits(vehicle, pose.x, pose.z, pose.heading, probe.level())
                    || !cruise && (!rides.npcPassengerExitFits(vehicle, pose.x, pose.z, pose.heading,
                        probe.level(), door) || !walkToTarget(door[0], door[2], door[1]))) continue;
                stops.add(stop);
            }
        }

        private void addStop(List<Stop> ordered, Lane lane, Pose pose) {
            // In cruise mode a stop must lie 20..80 from the car; any stop must be within
            // STOP_RANGE of the target.
            if (cruise) { float moved = pose.distanceTo(source); if (moved < 20f || moved > 80f) return; }
            float walk = pose.distanceTo(target);
            if (walk <= STOP_RANGE) ordered.add(new Stop(lane, pose, walk));
        }

        /**
         * A foot position must not be blocked by water at a fence, must be walkable, and must be
         * clear of solids and vehicles in a 0.30 radius.
         */
        private boolean walkableExit(float x, float z, float y) {
            return !water.blocksFenceClimb(x, z, .28f) && world.walkable(x, z, y)
                && !world.solidAt(x, z, .30f, y + .57f) && !rides.overlapsVehicles(x, z, .30f, y);
        }

        /**
         * Checks the straight line at most 0.26 apart: a 5.2 walk gives 20 samples. Each floor
         * step may change by at most 0.18.
         */
        private boolean walkToTarget(float startX, float startZ, float startY) {
            float length = distance(startX, startZ, target.x, target.z);
            int samples = Math.max(1, (int) Math.ceil(length / .26f));
            float y = startY;
            for (int sample = 1; sample <= samples; sample++) {
                float t = sample / (float) samples, nextX = startX + (target.x - startX) * t;
                float nextZ = startZ + (target.z - startZ) * t, nextY = world.floorNear(nextX, nextZ, y);
                if (Math.abs(nextY - y) > .18f || !walkableExit(nextX, nextZ, nextY)) return false;
                y = nextY;
            }
            // The negated test also fails when the height is NaN.
            if (!(Math.abs(y - targetY) <= .23f)) return false;
            return true;
        }

        /**
         * The centre and all four corners must lie inside the boundary and off water; corners are
         * half width along (cos, sin) and half length along forward.
         */
        private boolean dry(Pose pose) {
            if (!World.inside(world.boundary, pose.x, pose.z) || water.vehicleOverWater(pose.x, pose.z)) return false;
            float cos = NpcDriveNavigation.cos(pose.heading), sin = NpcDriveNavigation.sin(pose.heading);
            float width = vehicle.model.width * .5f, length = vehicle.model.length * .5f;
            for (int wide = -1; wide <= 1; wide += 2) for (int forward = -1; forward <= 1; forward += 2) {
                float x = pose.x + cos * width * wide + sin * length * forward;
                float z = pose.z + sin * width * wide - cos * length * forward;
                if (!World.inside(world.boundary, x, z) || water.vehicleOverWater(x, z)) return false;
            }
            return true;
        }

        /**
         * Road legs start from the previous lane's centre, must stay on mapped roads, and may be
         * at most 6.8 longer than the straight distance.
         */
        private Trace roadLink(Visit from, Pose target, Stop stop) {
            Pose start = from.lane.center;
            return connect(start, target, from.trace.ground, false, true, stop,
                start.distanceTo(target) + 6.8f);
        }

        /**
         * Tries a direct forward leg, then a reversing one, then a seed move followed by a forward
         * link; the first that works is used.
         */
        private Trace pullOut(Pose target) {
            float direct = source.distanceTo(target);
            Trace trace = connect(source, target, vehicle.ground, false, false, null, direct + 10f);
            if (trace != null) return trace;
            trace = connect(source, target, vehicle.ground, true, false, null, direct + 7f);
            if (trace != null) return trace;
            if (!triedPullouts) {
                triedPullouts = true;
                // Builds up to 18 seeds: reverse and forward, three lengths, and three turn signs
                // whose angle length/radius makes the arc match the length.
                for (int gear = -1; gear <= 1; gear += 2) for (float length : PULLOUT_LENGTHS) for (int turn : PULLOUT_TURNS) {
                    Trace seed = new Trace(vehicle.ground);
                    Pose end = sweep(source, turn * length / radius, length, gear < 0, false, null, seed);
                    if (end != null) pullouts.add(new Pullout(end, seed));
                }
            }
            for (Pullout pullout : pullouts) {
                Trace link = connect(pullout.end, target, pullout.trace.ground, false, false, null,
                    pullout.end.distanceTo(target) + 8f);
                if (link == null) continue;
                // The joined trace takes the link's ground sample as the state at its end, with
                // the seed's points first.
                Trace joined = new Trace(link.ground);
                joined.points = Arrays.copyOf(pullout.trace.points, pullout.trace.size + link.size);
                System.arraycopy(link.points, 0, joined.points, pullout.trace.size, link.size);
                joined.size = joined.points.length; joined.length = pullout.trace.length + link.length;
                return joined;
            }
            return null;
        }

        /**
         * Returns an empty trace when the poses already match within 0.04 and 0.06 radians.
         */
        private Trace connect(Pose start, Pose end, RideSystem.GroundSample via, boolean reverse,
                                boolean mapped, Stop requiredStop, float maxLength) {
            if (start.distanceTo(end) < .04f && Math.abs(wrap(start.heading - end.heading)) < .06f) {
                return new Trace(via);
            }
            List<Curve> curves = new ArrayList<>(4);
            // Tries all four turn-direction pairs within maxLength, shortest first, and returns
            // the first whose sweep is clear and ends within 0.045 of the end pose.
            for (int first = -1; first <= 1; first += 2) for (int last = -1; last <= 1; last += 2) {
                Curve curve = curve(start, end, first, last, reverse);
                if (curve != null && curve.length <= maxLength) curves.add(curve);
            }
            Collections.sort(curves, (left, right) -> Float.compare(left.length, right.length));
            for (Curve curve : curves) {
                Trace trace = new Trace(via);
                Pose pose = sweep(start, curve.first, radius * Math.abs(curve.first), reverse, mapped, requiredStop, trace);
                if (pose != null) pose = sweep(pose, 0, curve.straight, reverse, mapped, requiredStop, trace);
                if (pose != null) pose = sweep(pose, curve.last, radius * Math.abs(curve.last), reverse, mapped, requiredStop, trace);
                if (pose != null && pose.distanceTo(end) < .045f) return trace;
            }
            return null;
        }

        /**
         * Finds a turn-straight-turn path about the rear-axle pivot. firstTurn and lastTurn
         * pick the turn direction of each arc (±1). Returns null when the two turning circles
         * leave no straight tangent.
         */
        private Curve curve(Pose start, Pose end, int firstTurn, int lastTurn, boolean reverse) {
            // Reversing adds PI to the travel direction. gx,gz is the vector between the two
            // turning-circle centres of the pivot point. Example: start at the origin, end
            // (0,-10), both headings 0, pivot 0, radius 5, both turns +1 gives g = (0,-10), a
            // straight part of 10 and arcs of 0.
            float drive = start.heading + (reverse ? PI : 0), finish = end.heading + (reverse ? PI : 0);
            float gx = end.x - start.x - pivot * (sin(end.heading) - sin(start.heading))
                + radius * (lastTurn * cos(finish) - firstTurn * cos(drive));
            float gz = end.z - start.z + pivot * (cos(end.heading) - cos(start.heading))
                + radius * (lastTurn * sin(finish) - firstTurn * sin(drive));
            // travel is 0 for same-direction turns and ±2·radius for opposite turns, whose tangent
            // crosses between the circles.
            float travel = radius * (lastTurn - firstTurn);
            float square = gx * gx + gz * gz - travel * travel;
            // Opposite turns fail when the circle centres are closer than 2·radius.
            if (square < 0) return null;
            float straight = (float) Math.sqrt(square);
            // bend is the heading of the straight tangent, and each arc is the turn in its own
            // direction from the travel heading to bend, or from bend to the finish.
            float bend = bearing(gx, gz) - (float) Math.atan2(travel, straight);
            return new Curve(firstTurn * positive(firstTurn * (bend - drive)), straight,
                lastTurn * positive(lastTurn * (finish - bend)), radius);
        }

        private Pose sweep(Pose start, float signedAngle, float arcLength, boolean reverse,
                           boolean mapped, Stop requiredStop, Trace trace) {
            // Arcs below 0.003 add nothing and leave the trace untouched.
            if (arcLength < .003f) return start;
            // Arc 1.0 gives ceil(1/0.33) = 4 steps.
            int steps = Math.max(1, (int) Math.ceil(arcLength / SAMPLE));
            float forward = start.heading + (reverse ? PI : 0);
            // Moves to the pivot point behind the pose, which stays on the arc or line while the
            // pose swings around it.
            float anchorX = start.x - pivot * sin(start.heading), anchorZ = start.z + pivot * cos(start.heading);
            Pose pose = start;
            for (int step = 1; step <= steps; step++) {
                float progress = step / (float) steps;
                float heading = start.heading + signedAngle * progress;
                boolean chord = signedAngle == 0f;
                float x, z;
                if (chord) {
                    x = anchorX + arcLength * progress * sin(forward);
                    z = anchorZ - arcLength * progress * cos(forward);
                } else {
                    float along = forward + signedAngle * progress;
                    // With the sign folded into the radius, the arc centre sits at anchor plus
                    // signedRadius·(cos, sin) of the travel heading.
                    float signedRadius = Math.copySign(radius, signedAngle);
                    x = anchorX + signedRadius * (cos(forward) - cos(along));
                    z = anchorZ + signedRadius * (sin(forward) - sin(along));
                }
                pose = new Pose(x + pivot * sin(heading), z - pivot * cos(heading), heading);
                // On mapped legs each pose must be on a road, except within 5 of the required
                // stop, which lies off the road edge.
                if (mapped && !mappedRoad(pose.x, pose.z)
                    && (requiredStop == null || pose.distanceTo(requiredStop.pose) > 5f)) return null;
                if (!dry(pose) || !rides.npcDriveFits(vehicle, pose.x, pose.z, heading,
                    trace.ground, trace.ground)) return null;
                // Keeps every third pose and the last one: 10 steps store steps 3, 6, 9 and 10.
                if (step % 3 == 0 || step == steps) trace.add(pose);
            }
            // Length is added only when the whole segment passed.
            trace.length += arcLength;
            return pose;
        }

        private final class Pullout { final Pose end; final Trace trace; Pullout(Pose end, Trace trace) { this.end = end; this.trace = trace; } }
    }
}
