/*
 * Runs the guards and patrols of whichever territory the hero is near, and exposes that
 * territory's capture objective. The static parking method builds vehicle spawns for every patrol
 * circuit. Each update records defeated guards, switches the active territory (removing every
 * spawned actor on a change or capture), refills empty guard and patroller slots on a 0.45-second
 * timer, and steps the mounted riders. Patroller slots first try to mount a courier ride and
 * otherwise walk a foot path. The status, paintingAt, canPickUp and pickUp methods read the active
 * territory's stage so the caller can show a prompt and drive painting.
 */
package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.Arrays;

/** Courier patrols and the paint objective at each territory. */
final class CourierTerritories {
    /**
     * Size of the patroller roster; slots below PATROL_VEHICLES.length try a mounted patrol first,
     * and the remaining six only ever walk.
     */
    static final int PATROLLERS = 10;

    /**
     * Base of the vehicle ids that rideId derives; parking and spawnMountedPatrol must agree on
     * them, e.g. site 2, rider 3 gives PATROL_ID + 11.
     */
    private static final int PATROL_ID = 4_718_592;
    private static final float GUARD_RADIUS = 12.0f;
    /**
     * Per-guard offsets from the site centre, one entry for each of the six guard slots.
     */
    private static final float[] GUARD_X = {-3.1f, 2.8f, 4.4f, -4.4f, -2.4f, 4.5f};
    private static final float[] GUARD_Z = {-2.7f, -4.3f, 3.3f, 3.8f, 5.8f, -0.6f};
    /**
     * Radii tried in order around a guard's offset: radius 0 tests one point, every other radius
     * tests eight headings.
     */
    private static final float[] SEARCH = {0.0f, 1.6f, 3.2f, 5.5f, 8.1f};
    /**
     * Indexed by rider slot; rider / 2 picks the circuit, so slots 0 and 1 share circuit 0 and
     * slots 2 and 3 share circuit 1.
     */
    private static final RideSystem.Model[] PATROL_VEHICLES = {
            RideSystem.Model.BICYCLE,
            RideSystem.Model.SCOOTER,
            RideSystem.Model.MOTORCYCLE,
            RideSystem.Model.SPORT_MOTORCYCLE
    };

    /**
     * Two circuits per territory, indexed by the same site index that TerritorySystem.site takes.
     */
    private static final GrishaMotorcycles.Circuit[][] PATROLS = {
            {
                    new GrishaMotorcycles.Circuit(4.4f, 1.55f, new float[][]{
                            {-87.69f, 481.90f}, {-69.24f, 481.90f}, {-69.14f, 496.47f},
                            {-82.92f, 525.86f}, {-87.68f, 525.86f}
                    }),
                    new GrishaMotorcycles.Circuit(7.5f, 1.55f, new float[][]{
                            {-32.02f, 482.05f}, {-4.76f, 482.05f}, {-4.66f, 507.47f},
                            {-24.70f, 507.36f}, {-30.90f, 489.60f}
                    })
            },
            {
                    new GrishaMotorcycles.Circuit(4.4f, 0.86f, new float[][]{
                            {-331.14f, 498.60f}, {-329.10f, 498.60f}, {-329.31f, 556.00f},
                            {-331.25f, 556.00f}
                    }),
                    new GrishaMotorcycles.Circuit(7.5f, 1.08f, new float[][]{
                            {-399.80f, 557.47f}, {-289.20f, 561.87f}, {-289.25f, 564.35f},
                            {-399.90f, 559.96f}
                    })
            },
            {
                    new GrishaMotorcycles.Circuit(4.4f, 1.65f, new float[][]{
                            {492.95f, 481.61f}, {450.86f, 481.07f}, {450.14f, 535.87f},
                            {491.29f, 535.87f}
                    }),
                    new GrishaMotorcycles.Circuit(7.5f, 1.25f, new float[][]{
                            {465.20f, 422.80f}, {467.15f, 422.80f}, {468.04f, 467.00f},
                            {470.70f, 469.15f}, {494.40f, 469.15f}, {503.25f, 472.40f},
                            {502.15f, 421.50f}, {504.12f, 421.50f}, {505.30f, 476.67f},
                            {501.24f, 477.15f}, {492.95f, 481.61f}, {467.26f, 480.85f},
                            {465.92f, 478.90f}
                    })
            }
    };

    /**
     * Foot paths per territory, each a flat list of x, z pairs walked from either end.
     */
    private static final float[][][] FOOT_PATHS = {
            {
                    {-113.00f, 470.84f, -89.00f, 470.58f},
                    {-48.09f, 456.77f, -48.23f, 470.15f, -50.21f, 477.29f},
                    {-13.50f, 472.12f, 9.00f, 473.41f},
                    {-81.83f, 557.08f, -80.30f, 553.98f, -69.47f, 531.93f},
                    {-50.89f, 533.50f, -50.68f, 555.17f, -50.65f, 558.46f},
                    {-31.65f, 532.45f, -19.36f, 556.05f, -17.40f, 559.82f}
            },
            {
                    {-365.71f, 516.69f, -397.30f, 515.84f},
                    {-335.52f, 495.13f, -335.11f, 488.88f, -332.73f, 479.26f,
                            -336.96f, 471.78f},
                    {-320.35f, 517.98f, -314.98f, 518.16f, -291.97f, 518.88f,
                            -290.49f, 518.93f},
                    {-292.06f, 522.95f, -292.60f, 548.49f},
                    {-295.57f, 575.51f, -331.13f, 574.11f},
                    {-366.68f, 572.71f, -402.24f, 571.30f}
            },
            {
                    {460.00f, 422.00f, 460.00f, 447.00f},
                    {443.00f, 476.00f, 462.00f, 476.00f},
                    {460.80f, 492.00f, 460.80f, 530.00f},
                    {508.50f, 426.00f, 508.50f, 453.00f},
                    {537.30f, 452.00f, 537.30f, 479.00f},
                    {528.50f, 499.00f, 528.50f, 530.00f}
            }
    };

    /**
     * Per-territory stage and defeated-guard record; it outlives territory switches, so cleared
     * guards stay defeated.
     */
    final TerritorySystem progress = new TerritorySystem();

    private final World world;
    private final NpcSystem npcs;
    private final RideSystem rides;
    private final NpcSystem.Environment ground;
    private final CourierCyclist[] patrol =
            new CourierCyclist[PATROL_VEHICLES.length];
    /**
     * NPC ids of spawned guards, with -1 marking an empty slot that may be refilled.
     */
    private final int[] guards = new int[6];
    private final int[] patrollers = new int[PATROLLERS];
    /**
     * Index of the territory in range, or -1 when none is in range or the feature is disabled.
     */
    private int active = -1;
    /**
     * Countdown to the next refill; it is reset to zero on a switch so the new territory fills on
     * the next update.
     */
    private float spawnDelay;

    CourierTerritories(World world, NpcSystem npcs, RideSystem rides,
                       NpcSystem.Environment ground) {
        this.world = world;
        this.npcs = npcs;
        this.rides = rides;
        this.ground = ground;
        for (int i = 0; i < patrol.length; i++) {
            patrol[i] = new CourierCyclist(world, rides, npcs, ground);
        }
        Arrays.fill(guards, -1);
        Arrays.fill(patrollers, -1);
    }

    /**
     * Gives each site and rider slot a distinct id, since sites are spaced PATROL_VEHICLES.length
     * apart.
     */
    private static int rideId(int site, int rider) {
        return PATROL_ID + site * PATROL_VEHICLES.length + rider;
    }

    /**
     * Places each vehicle on its circuit at a fixed phase and keeps only those inside the world
     * boundary, so some ids may have no parked vehicle.
     */
    static World.VehicleSpawn[] parking(World world) {
        ArrayList<World.VehicleSpawn> rows = new ArrayList<>();
        GrishaMotorcycles.RoadPose pose = new GrishaMotorcycles.RoadPose();
        for (int site = 0; site < PATROLS.length; site++) {
            for (int rider = 0; rider < PATROL_VEHICLES.length; rider++) {
                // Two vehicles share each circuit, parked at different phases.
                GrishaMotorcycles.Circuit route =
                        PATROLS[site][rider / 2];
                // Even slots park at 16% of the circuit's duration and odd slots at 66%, keeping
                // the two vehicles that share a circuit apart.
                double phase = route.duration * ((rider & 1) == 0
                        ? 0.16 : 0.66);
                route.place(phase, pose);
                if (World.inside(world.boundary, pose.x, pose.z)) {
                    TerritorySystem.Site territory = TerritorySystem.site(site);
                    // Masking with 0xffffff keeps only the low 24 bits of the territory colour.
                    rows.add(new World.VehicleSpawn(
                            rideId(site, rider),
                            PATROL_VEHICLES[rider].key,
                            0xffffff & territory.color,
                            pose.x,
                            pose.z,
                            pose.heading));
                }
            }
        }
        return rows.toArray(new World.VehicleSpawn[0]);
    }

    void update(float dt, Runner hero, boolean enabled,
                boolean targetable, NpcSystem.HeroDamage damage) {
        // Defeats are recorded before any switch, because a switch removes the guards and their
        // defeat would otherwise be lost.
        if (active >= 0) {
            for (int i = 0; i < guards.length; i++) {
                NpcSystem.Actor guard = npcs.find(guards[i]);
                if (guard != null && guard.defeated()) {
                    progress.defeat(active, i);
                }
            }
        }

        // Picks the nearest territory within 86 units; when disabled, -1 triggers the full cleanup
        // below.
        int next = enabled
                ? TerritorySystem.nearest(hero.x, hero.z, 86.0f)
                : -1;
        if (next != active) {
            clearPatrols();
            clearActors(guards);
            active = next;
            spawnDelay = 0.0f;
        }
        if (active < 0) {
            return;
        }

        TerritorySystem.Stage stage = progress.stage(active);
        // A captured territory keeps no guards or patrols, even those spawned before capture.
        if (stage == TerritorySystem.Stage.CAPTURED) {
            clearPatrols();
            clearActors(guards);
            return;
        }

        spawnDelay -= dt;
        if (spawnDelay <= 0.0f) {
            spawnDelay = 0.45f;
            TerritorySystem.Site site = TerritorySystem.site(active);
            if (stage == TerritorySystem.Stage.GUARDED) {
                for (int i = 0; i < guards.length; i++) {
                    // Only empty slots whose guard is not yet defeated are refilled, so defeated
                    // guards never return.
                    if (guards[i] < 0 && !progress.isDefeated(active, i)) {
                        guards[i] = spawnGuard(i, site, hero);
                    }
                }
            }
            for (int i = 0; i < patrollers.length; i++) {
                if (patrollers[i] < 0) {
                    // A mounted attempt that returns -1 falls through to a foot patrol for the
                    // same slot.
                    int mounted = i < patrol.length
                            ? spawnMountedPatrol(i, site, hero) : -1;
                    patrollers[i] = mounted >= 0
                            ? mounted : spawnFootPatrol(i, site, hero);
                }
            }
        }
        // Riders are stepped every frame, not just on refill ticks.
        for (CourierCyclist rider : patrol) {
            rider.step(dt, hero, targetable, damage);
        }
    }

    /**
     * Riders are released before their NPCs are removed.
     */
    private void clearPatrols() {
        for (CourierCyclist rider : patrol) {
            rider.release();
        }
        clearActors(patrollers);
    }

    private void clearActors(int[] roster) {
        for (int i = 0; i < roster.length; i++) {
            if (roster[i] >= 0) {
                npcs.removeRival(roster[i]);
                roster[i] = -1;
            }
        }
    }

    /**
     * Refuses the ride when it is missing, lies nearer another territory, does not fit at its own
     * pose, sits off its circuit (non-finite phase) or is within 2.2 of the hero. The rider spawns
     * beside the vehicle at half its width plus 0.45 (a width of 0.6 gives 0.75), on one side
     * first and then the other.
     */
    private int spawnMountedPatrol(int member, TerritorySystem.Site site,
                                   Runner hero) {
        RideSystem.Vehicle ride = rides.availableCourierRide(
                rideId(active, member));
        GrishaMotorcycles.Circuit circuit = PATROLS[active][member / 2];
        if (ride == null
                || TerritorySystem.nearest(
                        ride.x, ride.z, 86.0f) != active
                || !rides.fits(ride, ride.x, ride.z, ride.heading)
                || !Double.isFinite(circuit.phaseAt(
                        ride.x, ride.z, ride.heading))
                || Math.hypot(hero.x - ride.x, hero.z - ride.z) < 2.2f) {
            return -1;
        }

        float c = (float) Math.cos(ride.heading);
        float s = (float) Math.sin(ride.heading);
        float clearance = ride.model.width * 0.5f + 0.45f;
        for (int side = 1; side >= -1; side -= 2) {
            int id = npcs.spawn(NpcSystem.Kind.RIVAL,
                    ride.x + side * c * clearance,
                    ride.z + side * s * clearance,
                    ride.heading, appearance(member));
            if (id >= 0) {
                npcs.assignCourier(id, site, null, 0);
                // If mounting fails, the NPC is removed and the opposite side is tried.
                if (patrol[member].mountPatrol(npcs.find(id), ride, circuit)) {
                    return id;
                }
                npcs.removeRival(id);
            }
        }
        return -1;
    }

    private int spawnFootPatrol(int member, TerritorySystem.Site site,
                                Runner hero) {
        // floorMod(member - 4, 6) spreads slots over the paths: member 4 takes path 0, member 9
        // path 5, and mounted slot 0 falls back to path 2.
        float[][] paths = FOOT_PATHS[active];
        float[] path =
                paths[Math.floorMod(member - patrol.length, paths.length)];
        int last = path.length - 2;
        // Fallbacks from mounted slots start at the path's last point, foot slots at its first; if
        // the hero is too close or the spawn fails, the other end is tried.
        int start = member < patrol.length ? last : 0;
        for (int attempt = 0; attempt < 2; attempt++) {
            float x = path[start];
            float z = path[start + 1];
            if (!(Math.hypot(hero.x - x, hero.z - z) < 2.2f)) {
                // Faces the neighbouring point; for a two-point path, last is 2, so start 0 faces
                // index 2 and start 2 faces index 0.
                int next = start == 0 ? 2 : last - 2;
                float heading = (float) Math.atan2(
                        path[next] - x, z - path[next + 1]);
                int id = npcs.spawn(NpcSystem.Kind.RIVAL,
                        x, z, heading, appearance(member));
                if (id >= 0) {
                    npcs.assignCourier(id, site, path, start);
                    return id;
                }
            }
            start = last - start;
        }
        return -1;
    }

    /**
     * Searches outward from the guard's offset, ring by ring, for a point within GUARD_RADIUS of
     * the centre that is not near the hero, not indoors and not on a parked ride; the first spawn
     * that succeeds wins.
     */
    private int spawnGuard(int guard, TerritorySystem.Site site, Runner hero) {
        for (float radius : SEARCH) {
            int headings = radius == 0.0f ? 1 : 8;
            for (int i = 0; i < headings; i++) {
                // The guard index is added in radians so that different guards start their rings
                // at different angles.
                double angle = i * Math.PI / 4.0 + guard;
                float x = site.x + GUARD_X[guard]
                        + (float) Math.cos(angle) * radius;
                float z = site.z + GUARD_Z[guard]
                        + (float) Math.sin(angle) * radius;
                if (!(Math.hypot(site.x - x, site.z - z) > GUARD_RADIUS)
                        && !(Math.hypot(hero.x - x, hero.z - z) < 1.7f)
                        && !world.interiorAt(x, z)
                        && !rides.overlapsParked(x, z, 0.30f)) {
                    // The guard faces away from the site centre.
                    float outward = (float) Math.atan2(
                            x - site.x, site.z - z);
                    int id = npcs.spawn(NpcSystem.Kind.RIVAL,
                            x, z, outward, appearance(guard));
                    if (id >= 0) {
                        npcs.assignCourier(id, site, null, 0);
                        return id;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Three looks per territory, e.g. active 2 and member 4 give 7.
     */
    private int appearance(int member) {
        return active * 3 + member % 3;
    }

    /**
     * Only actors flagged as on a bicycle are checked; each rider reports whether it carries that
     * actor.
     */
    RideSystem.Vehicle bicycleFor(NpcSystem.Actor actor) {
        if (!actor.onBicycle) {
            return null;
        }
        for (CourierCyclist rider : patrol) {
            RideSystem.Vehicle ride = rider.bicycleFor(actor);
            if (ride != null) {
                return ride;
            }
        }
        return null;
    }

    /**
     * Returns null without an active territory; while guarded, equipped heroes get the guardCounts
     * text indexed by the remaining guard count, and others a fixed prompt.
     */
    String status(boolean equipped) {
        if (active < 0) {
            return null;
        }
        return switch (progress.stage(active)) {
            case GUARDED -> equipped
                    ? TerritorySystem.site(active).guardCounts[
                            progress.remaining(active)]
                    : "Экипируйте клинки из галереи Плазы";
            case PAINT_HIDDEN -> "Найдите баллончик рядом с точкой";
            case PAINT_READY -> "У вывески удерживайте «Красить»";
            case CAPTURED -> "Яндекс Лавка  ·  Точка захвачена";
            default -> null;
        };
    }

    /**
     * Returns the active index only while painting is ready and the hero is near the site centre;
     * otherwise it returns -1.
     */
    int paintingAt(Runner hero) {
        if (active < 0
                || progress.stage(active) != TerritorySystem.Stage.PAINT_READY) {
            return -1;
        }
        TerritorySystem.Site site = TerritorySystem.site(active);
        return near(hero, site.x, site.z) ? active : -1;
    }

    /**
     * The hidden paint counts as reachable only at its own point, not at the site centre.
     */
    boolean canPickUp(Runner hero) {
        if (active < 0
                || progress.stage(active) != TerritorySystem.Stage.PAINT_HIDDEN) {
            return false;
        }
        TerritorySystem.Site site = TerritorySystem.site(active);
        return near(hero, site.paintX, site.paintZ);
    }

    boolean pickUp(Runner hero) {
        // Short-circuiting means progress changes only when the hero can actually pick the paint
        // up.
        return canPickUp(hero) && progress.pickUpPaint(active);
    }

    /**
     * Requires a grounded, standing hero within 1.7 horizontally and 0.32 vertically of the floor
     * at the point, with a clear line from 1.12 above the hero's feet to 0.80 above that floor.
     */
    private boolean near(Runner hero, float x, float z) {
        if (!hero.grounded || hero.fallen
                || Math.hypot(hero.x - x, hero.z - z) >= 1.7f) {
            return false;
        }
        float y = world.floorNear(x, z, 0.0f);
        return Math.abs(y - hero.y) <= 0.32f
                && ground.lineClear(
                        hero.x, hero.y + 1.12f, hero.z,
                        x, y + 0.80f, z);
    }
}
