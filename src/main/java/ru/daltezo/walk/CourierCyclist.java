/*
 * Runs one NPC rider on a courier bike, which either circles the spot where it mounted or follows
 * a road circuit, and turns it on the hero once seen during combat. mount or mountPatrol claim a
 * vehicle and go through beginRide. step is then called each frame: it decides visibility, builds
 * a warning timer, moves the bike, copies its pose onto the rider and, while charging, may hit the
 * hero and dismount. release hands the bike back, and a null bicycle means no ride is active.
 */
package ru.daltezo.walk;

final class CourierCyclist {
    private static final float DETECT_RANGE = 8.5f;
    private static final float PATROL_DETECT_RANGE = 12f;
    private static final float DISMOUNT_RANGE = 7.2f;
    private static final float LUNGE_SECONDS = 0.38f;
    private static final float FRONT_REACH = 0.85f;
    private final World world;
    private final RideSystem rides;
    private final NpcSystem npcs;
    private final NpcSystem.Environment ground;
    private RideSystem.Vehicle bicycle;
    /**
     * -1 means no rider is attached.
     */
    private int riderId = -1;
    private float originX;
    private float originZ;
    private float patrolAngle;
    private GrishaMotorcycles.Circuit patrol;
    private double patrolTime;
    private final GrishaMotorcycles.RoadPose patrolPose = new GrishaMotorcycles.RoadPose();
    private float impactCooldown;
    private float blockedFor;
    private float warning;

    CourierCyclist(World world, RideSystem rides, NpcSystem npcs, NpcSystem.Environment ground) {
        this.world = world;
        this.rides = rides;
        this.npcs = npcs;
        this.ground = ground;
    }

    /**
     * Returns false without side effects if a ride is active, the rider cannot ride, or no courier
     * bike is reserved.
     */
    boolean mount(NpcSystem.Actor rider, float x, float z) {
        if (bicycle != null || !rider.canRide()) return false;
        bicycle = rides.reserveCourierBike(x, z, 9f);
        if (bicycle == null) return false;
        beginRide(rider);
        return true;
    }

    /**
     * A non-finite phase from the route rejects the vehicle, as does one already flagged courier;
     * otherwise patrol time starts at the matching route phase.
     */
    boolean mountPatrol(NpcSystem.Actor rider, RideSystem.Vehicle vehicle, GrishaMotorcycles.Circuit route) {
        if (bicycle != null || !rider.canRide() || vehicle.courier) return false;
        double phase = route.phaseAt(vehicle.x, vehicle.z, vehicle.heading);
        if (!Double.isFinite(phase)) return false;
        bicycle = vehicle;
        bicycle.courier = true;
        patrol = route;
        patrolTime = phase;
        beginRide(rider);
        return true;
    }

    /**
     * Timers are reset so a new ride never inherits an old warning, and the mount point becomes
     * the centre of the wander circle.
     */
    private void beginRide(NpcSystem.Actor rider) {
        riderId = rider.id;
        rider.onBicycle = true;
        npcs.attachMotorcycleRider(rider, bicycle);
        originX = bicycle.x; originZ = bicycle.z;
        patrolAngle = bicycle.heading;
        impactCooldown = 0f; blockedFor = 0f; warning = 0f;
        follow(rider);
    }

    /**
     * Returns the bike only while this exact rider is still flagged as on it.
     */
    RideSystem.Vehicle bicycleFor(NpcSystem.Actor rider) {
        return rider.id == riderId && rider.onBicycle ? bicycle : null;
    }

    void release() {
        if (bicycle == null) return;
        NpcSystem.Actor rider = npcs.find(riderId);
        if (rider != null) {
            rider.onBicycle = false;
            // Detaches only when the rider is still mounted on this bike; then all ride fields are
            // cleared so a later mount can succeed.
            if (rider.mountedMotorcycle == bicycle) {
                NpcSystem.detachMotorcycleRider(rider);
            }
        }
        rides.releaseCourierBike(bicycle);
        bicycle = null; patrol = null; riderId = -1;
    }

    void step(float dt, Runner hero, boolean combatActive, NpcSystem.HeroDamage damage) {
        if (bicycle == null) return;
        NpcSystem.Actor rider = npcs.find(riderId);
        // A missing rider or a cleared courier flag ends the ride at once.
        if (rider == null || !bicycle.courier) { release(); return; }
        if (!rider.canRide()) {
            dismount(rider, hero, false, true);
            return;
        }
        impactCooldown = Math.max(0f, impactCooldown - dt);
        float distance = (float) Math.hypot(hero.x - bicycle.x, hero.z - bicycle.z);
        float territoryReach = patrol == null ? DETECT_RANGE : PATROL_DETECT_RANGE;
        // Range is 12 on patrol and 8.5 otherwise; the hero must also be within 0.44 vertically
        // and visible from 0.92 above the bike.
        boolean seen = combatActive && rider.insideCourierTerritory(hero.x, hero.z)
                && distance < territoryReach && Math.abs(hero.y - bicycle.y) < 0.44f
                && ground.lineClear(bicycle.x, bicycle.y + 0.92f, bicycle.z,
                hero.x, hero.y + 0.84f, hero.z);
        // Warning grows by dt while seen and drops to zero the moment sight is lost, so charging
        // needs 0.38 s of unbroken sight; aggression ramps with it, e.g. warning 0.19 gives 0.5.
        warning = seen ? Math.min(LUNGE_SECONDS, warning + dt) : 0f;
        boolean charging = seen && warning >= LUNGE_SECONDS;
        rider.aggression = seen ? Math.min(1f, warning / LUNGE_SECONDS) : 0f;
        if (patrol != null) {
            stepPatrol(dt, hero, rider, charging, damage);
            return;
        }
        float targetX = hero.x;
        float targetZ = hero.z;
        if (!seen) {
            patrolAngle += dt * 0.42f;
            // Wander target sits on a 4.2-radius circle around the origin, its angle advancing
            // 0.42 rad/s.
            targetX = originX + (float) Math.sin(patrolAngle) * 4.2f;
            targetZ = originZ - (float) Math.cos(patrolAngle) * 4.2f;
        }
        // Heading 0 faces -z and x grows with sin, hence atan2(dx, -dz).
        float desired = (float) Math.atan2(targetX - bicycle.x, bicycle.z - targetZ);
        // Wrapping the difference into -pi..pi makes the bike turn the short way, limited to 1.9
        // rad/s.
        float turn = (float) Math.atan2(Math.sin(desired - bicycle.heading), Math.cos(desired - bicycle.heading));
        float heading = bicycle.heading + Math.max(-1.9f * dt, Math.min(1.9f * dt, turn));
        float sin = (float) Math.sin(heading);
        float cos = (float) Math.cos(heading);
        float speed = charging ? 4.7f : seen ? 1.5f : 2.1f;
        // A sharp turn cuts speed to 37%, e.g. a 4.7 charge drops to about 1.74.
        if (Math.abs(turn) > 0.72f) speed *= 0.37f;
        float move = speed * dt;
        // While seen, the bike stops 1.2 short of the hero.
        if (seen) move = Math.min(move, Math.max(0f, distance - 1.2f));
        boolean moved = rides.moveCourierBike(bicycle, bicycle.x + sin * move,
                bicycle.z - cos * move, heading, dt, hero);
        blockedFor = moved ? 0f : blockedFor + dt;
        follow(rider);
        if (!seen) {
            // If it is stuck over 0.6 s while wandering, the target angle moves an extra 1.5 rad/s
            // to try a new point.
            if (blockedFor > 0.6f) patrolAngle += dt * 1.5f;
            return;
        }
        // A hit needs a moving bike, no cooldown, a nearly straight line to the hero and the front
        // point touching the hero; the rider then dismounts to pursue.
        if (charging && bicycle.speed > 0.45f && impactCooldown == 0f &&
                Math.abs(turn) < 0.4f && reachesHero(hero)) {
            damage.hit(14, bicycle.x, bicycle.z);
            impactCooldown = 0.95f;
            dismount(rider, hero, true, false);
        } else if (charging && (distance < 1.35f || (blockedFor > 0.37f && distance < 4.4f))) {
            dismount(rider, hero, true, false);
        }
    }

    private void stepPatrol(float dt, Runner hero, NpcSystem.Actor rider,
                            boolean charging, NpcSystem.HeroDamage damage) {
        double next = patrolTime + dt;
        patrol.place(next, patrolPose);
        float previousSpeed = bicycle.speed;
        boolean moved = rides.moveCourierBike(bicycle, patrolPose.x, patrolPose.z,
                patrolPose.heading, dt, hero);
        // Route time advances only on a successful move, so a blocked bike resumes from the same
        // point; passing the duration wraps back to the start.
        if (moved) patrolTime = next >= patrol.duration ? next - patrol.duration : next;
        blockedFor = moved ? 0f : blockedFor + dt;
        // When blocked, lean decays toward zero at 5 per second.
        bicycle.lean = moved ? patrolPose.lean : bicycle.lean * Math.max(0f, 1f - 5f * dt);
        follow(rider);
        if (!charging) return;
        // Taking the larger of the speeds before and after the move still counts a hit when the
        // collision stopped the bike; forced safety releases the bike even if no step-off spot is
        // found.
        if (Math.max(previousSpeed, bicycle.speed) > 0.45f && reachesHero(hero)) {
            damage.hit(14, bicycle.x, bicycle.z);
            dismount(rider, hero, true, true);
            return;
        }
        float hx = hero.x - bicycle.x;
        float hz = hero.z - bicycle.z;
        float sin = (float) Math.sin(bicycle.heading);
        float cos = (float) Math.cos(bicycle.heading);
        // The hero is in the lane when ahead of the bike and within half its width plus 0.73
        // sideways.
        boolean inLane = sin * hx - cos * hz > 0f
                && Math.abs(cos * hx + sin * hz) < bicycle.model.width * 0.5f + 0.73f;
        if (hx * hx + hz * hz <= DISMOUNT_RANGE * DISMOUNT_RANGE && (!inLane || blockedFor > 0.28f)) {
            dismount(rider, hero, true, false);
        }
    }

    private boolean reachesHero(Runner hero) {
        // The contact point is 0.85 ahead when wandering, or half the model length on patrol.
        float reach = patrol == null ? FRONT_REACH : bicycle.model.length * 0.5f;
        float x = bicycle.x + (float) Math.sin(bicycle.heading) * reach;
        float z = bicycle.z - (float) Math.cos(bicycle.heading) * reach;
        return Math.hypot(hero.x - x, hero.z - z) < 0.62f &&
                ground.lineClear(x, bicycle.y + 0.55f, z, hero.x, hero.y + 0.63f, hero.z);
    }

    private void follow(NpcSystem.Actor rider) {
        rider.x = bicycle.x; rider.y = bicycle.y; rider.z = bicycle.z;
        rider.heading = bicycle.heading;
    }

    private void dismount(NpcSystem.Actor rider, Runner hero, boolean pursue, boolean forcedSafety) {
        float sin = (float) Math.sin(bicycle.heading);
        float cos = (float) Math.cos(bicycle.heading);
        float hx = hero.x - bicycle.x;
        float hz = hero.z - bicycle.z;
        float heroSide = hx * cos + hz * sin < 0f ? -1f : 1f;
        // 5.5225 is 2.35 squared: a pursuing rider farther than that steps off toward the hero's
        // side, any other rider away from it.
        float stride = pursue && hx * hx + hz * hz > 5.5224996f ? heroSide : -heroSide;
        // frontRear picks the bike end nearer the hero; ahead gives -0.72, which the offsets below
        // turn into a step toward the front.
        float frontRear = (hero.x - bicycle.x) * -sin + (hero.z - bicycle.z) * cos < 0f ? -0.72f : 0.72f;
        // Try six spots beside the bike, alternating sides, until one is safe to step onto.
        for (int i = 0; i < 6; i++) {
            float side = (bicycle.model.width * 0.5f + 0.46f) * (i % 2 == 0 ? stride : -stride);
            // When pursuing, the first pair of spots sits at the hero's end and the second level
            // with the bike; otherwise the order is reversed; the last pair takes the far end.
            float forward = i < 2 ? (pursue ? frontRear : 0f) : i >= 4 ? -frontRear : (pursue ? 0f : frontRear);
            float x = bicycle.x + cos * side - sin * forward;
            float z = bicycle.z + sin * side + cos * forward;
            float y = world.floorNear(x, z, bicycle.y);
            // A spot is rejected outside territory, within 0.58 of the hero, at a floor step over
            // 0.17, unwalkable, solid, over a parked vehicle, or out of sight of the bike.
            if (!rider.insideCourierTerritory(x, z) || Math.hypot(x - hero.x, z - hero.z) < 0.58f
                    || Math.abs(y - bicycle.y) > 0.17f || !world.walkable(x, z, y)
                    || world.solidAt(x, z, 0.30f, y + 0.35f) || rides.overlapsParked(x, z, 0.30f)
                    || !ground.lineClear(bicycle.x, bicycle.y + 0.65f, bicycle.z,
                            x, y + 0.65f, z)) continue;
            float heading = pursue ? (float) Math.atan2(hero.x - x, z - hero.z) : bicycle.heading;
            npcs.leaveBicycle(rider, x, y, z, heading, pursue, hero.x, hero.z);
            release();
            return;
        }
        // If no spot passes, the rider stays mounted unless this was a forced-safety dismount.
        if (forcedSafety) release();
    }
}
