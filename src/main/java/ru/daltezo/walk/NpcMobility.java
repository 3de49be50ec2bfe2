/*
 * Plans and runs residents' trips in a fixed set of 13 slots. Road trips walk to a vehicle door,
 * can wait for the hero, get in, follow a waypoint route and then park and get out. Water trips
 * walk to a shore entry, enter the water, swim to a goal or a reserved board, can paddle and then
 * leave the water. begin reserves the vehicle or water session, takes a free slot and registers
 * the trip with NpcSystem; step advances every slot by phase each frame; finish releases
 * everything, frees the slot and ends the actor's mobility. One prepared plan and one passenger
 * trip support rides with the hero, and describe publishes a guidance view that is cleared 3.2 s
 * after that ride ends.
 */
package ru.daltezo.walk;

import java.util.Comparator;
import java.util.EnumSet;

/**
 * Walks residents to vehicles or shore entries and runs their drives, swims and paddles,
 * including rides that carry the hero as a passenger.
 */
final class NpcMobility {

    /**
     * Road trips run WALK, then WAIT_PASSENGER only when the hero rides, then GET_IN, DRIVE and
     * PARK; pullOver can send PARK back to DRIVE. Water trips run WALK, ENTER_WATER and SWIM, then
     * PADDLE only when a board was reserved, then LEAVE_WATER.
     */
    enum Phase {
        WALK,
        WAIT_PASSENGER,
        GET_IN,
        DRIVE,
        PARK,
        ENTER_WATER,
        SWIM,
        PADDLE,
        LEAVE_WATER
    }

    /**
     * Longest road substep. For example, a frame delta of 0.04 gives ceil(2.4) = 3 substeps of
     * about 0.0133 s each.
     */
    private static final float MOVEMENT_STEP = 1.0F / 60.0F;
    /**
     * Radius at which a walking waypoint counts as reached; stepPreparation narrows it to 0.045
     * for precise points.
     */
    private static final float FOOT_ARRIVAL = 0.14F;
    /**
     * The swimmer must be closer than this to the reserved board before it tries to mount.
     */
    private static final float BOARD_DISTANCE = 1.22F;
    /**
     * Seconds a waiting driver stays at the car while the hero is more than 8 units away.
     */
    private static final float MAX_BOARD_WAIT = 32.0F;
    /**
     * Radius searched for shore entries when planning a water trip.
     */
    private static final float SHORE_SEARCH = 26.0F;
    /**
     * Radius searched for a paddle board candidate.
     */
    private static final float BOARD_SEARCH = 38.0F;
    /**
     * Radius searched for vehicles on autonomous trips and in options.
     */
    private static final float VEHICLE_SEARCH = 25.0F;
    /**
     * Lower bound on driving seconds; cruises without a destination always get exactly this
     * budget.
     */
    private static final float MIN_DRIVE_BUDGET = 420.0F;

    private final World world;
    private final RideSystem rides;
    private final WaterSystem water;
    private final NpcSystem npcs;
    private final NpcDriveNavigation roads;
    /**
     * Scratch buffer shared by options and planRoad, filled by rides.collect or by the car scan;
     * its contents are valid only until the next fill.
     */
    private final RideSystem.Vehicle[] nearby;
    /**
     * Scratch array that rides.residentDriverExit fills with the x, y and z of an exit candidate.
     */
    private final float[] driverExit = new float[3];
    /**
     * Trip slots; begin fails when every slot is taken.
     */
    private final Trip[] running = new Trip[13];

    /**
     * Plan built by canOfferRide and kept for the next startRideWithPlayer while validPreparation
     * still accepts it.
     */
    private Trip prepared;
    /**
     * The single trip that carries or picks up the hero; it drives the labels, interactions and
     * guidance.
     */
    private Trip passengerTrip;
    /**
     * Replaced as a whole by describe and read through guidance(); volatile so a reader on another
     * thread sees the latest view.
     */
    private volatile NpcSystem.GuideView guidance;
    /**
     * Countdown after a passenger trip ends; when it runs out and no new passenger trip exists,
     * step clears guidance.
     */
    private float guidanceHold;

    NpcMobility(World world, RideSystem rides, WaterSystem water, NpcSystem npcs, NpcDriveNavigation roads) {
        this.world = world;
        this.rides = rides;
        this.water = water;
        this.npcs = npcs;
        this.roads = roads;
        // Sized to the total vehicle count so that both collect and the full car scan in planRoad
        // fit.
        this.nearby = new RideSystem.Vehicle[rides.vehicles.length];
    }

    /** Whether this class can execute the action. */
    static boolean supports(NpcAgency.Action action) {
        // True for the four ride actions that rideKind maps, and for SWIM and PADDLE.
        return rideKind(action) != null || action == NpcAgency.Action.SWIM || action == NpcAgency.Action.PADDLE;
    }

    /**
     * A null result means the action is not a road trip; startAutonomous uses this to choose water
     * planning.
     */
    private static RideSystem.Kind rideKind(NpcAgency.Action action) {
        return switch (action) {
            case DRIVE_CAR -> RideSystem.Kind.CAR;
            case RIDE_MOTORCYCLE -> RideSystem.Kind.MOTORCYCLE;
            case RIDE_BIKE -> RideSystem.Kind.BICYCLE;
            case RIDE_SCOOTER -> RideSystem.Kind.SCOOTER;
            default -> null;
        };
    }

    /** Transport actions currently available to the actor. */
    EnumSet<NpcAgency.Action> options(NpcSystem.Actor actor) {
        // An action is offered only when a door path exists, but the road route is not checked, so
        // a later planRoad can still fail.
        EnumSet<NpcAgency.Action> result = EnumSet.noneOf(NpcAgency.Action.class);
        if (roads != null) {
            int count = rides.collect(actor.x, actor.z, VEHICLE_SEARCH, nearby);
            boolean inside = world.interiorAt(actor.x, actor.z);
            // The loop stops after four distinct ride actions, which is every ride kind the switch
            // can produce.
            for (int i = 0; i < count && result.size() < 4; i++) {
                RideSystem.Vehicle vehicle = nearby[i];
                // Indoors, only bicycles are considered, which matches the interior rule in
                // planRoad.
                if (inside && vehicle.kind != RideSystem.Kind.BICYCLE) continue;
                if (!availableDoor(actor, vehicle)) continue;
                NpcAgency.Action action = switch (vehicle.kind) {
                    case CAR -> NpcAgency.Action.DRIVE_CAR;
                    case MOTORCYCLE -> NpcAgency.Action.RIDE_MOTORCYCLE;
                    case BICYCLE -> NpcAgency.Action.RIDE_BIKE;
                    default -> NpcAgency.Action.RIDE_SCOOTER;
                };
                // The door path search runs only for a kind not yet offered, which saves repeated
                // pathfinding.
                if (!result.contains(action) && walkToDoor(actor, vehicle) != null) result.add(action);
            }
        }
        // Water options need a full plan: a clear shore entry and a walking path, and for PADDLE
        // also a reachable board.
        if (planWater(actor, false) != null) result.add(NpcAgency.Action.SWIM);
        if (planWater(actor, true) != null) result.add(NpcAgency.Action.PADDLE);
        return result;
    }

    /** Starts a chosen road or water trip near the hero; a failed start sets a cooldown. */
    void startAutonomous(NpcSystem.Actor actor, NpcAgency.Action action, float heroX, float heroZ) {
        // The trip starts only within 19 units of the hero; non-finite hero coordinates return
        // without setting a cooldown.
        if (!Float.isFinite(heroX) || !Float.isFinite(heroZ)
                || distance(actor.x, actor.z, heroX, heroZ) > 19.0F) return;
        Trip trip;
        RideSystem.Kind kind = rideKind(action);
        if (kind == null) trip = planWater(actor, action == NpcAgency.Action.PADDLE);
        else trip = planRoad(actor, kind, null);
        // Both a failed plan and a failed begin (no free slot, or the reservation is refused) give
        // an 8-second cooldown.
        if (trip == null || !begin(trip)) actor.mobilityCooldown = 8.0F;
    }

    /** Starts a swim from the given shore and puts the actor into the water. */
    boolean startOutingSwim(NpcSystem.Actor actor, WaterSystem.ShoreTransition shore) {
        // The trip has an empty approach path, so the walk phase is skipped, and it uses the shore
        // as both entry and exit with no board.
        Trip trip = new Trip(actor, null, null, new float[0], null, shore, shore, -1);
        chooseSwimGoal(trip);
        if (!begin(trip)) return false;
        startWater(trip);
        // startWater finishes the trip when entering the water fails, so success is checked
        // through the actor's current trip.
        return actor.mobilityTrip == trip;
    }

    /** Whether the actor can drive the hero to the destination; plans and keeps the trip if so. */
    boolean canOfferRide(NpcSystem.Actor actor, NpcNavigation.Destination destination,
                         float heroX, float heroY, float heroZ) {
        // Reuses the prepared plan when it is still valid; otherwise it replans a car trip, and a
        // failed replan leaves prepared null.
        if (!passengerRequestAllowed(actor, heroX, heroY, heroZ)) return false;
        if (!validPreparation(actor, destination))
            prepared = planRoad(actor, RideSystem.Kind.CAR, destination);
        return prepared != null;
    }

    /** Starts the prepared ride with the hero as passenger. */
    boolean startRideWithPlayer(NpcSystem.Actor actor, NpcNavigation.Destination destination,
                                float heroX, float heroY, float heroZ) {
        // Checks eligibility again and makes sure a valid prepared plan exists before using it.
        if (!canOfferRide(actor, destination, heroX, heroY, heroZ)) return false;
        Trip trip = prepared;
        // prepared is cleared before begin, so a refused start does not leave a plan behind.
        prepared = null;
        if (!begin(trip)) return false;
        passengerTrip = trip;
        describe(trip, "идёт к машине. Иди за ним");
        return true;
    }

    /**
     * Requires that no other passenger ride exists, that the hero is neither in a ride nor in the
     * water, and that the hero stands within 0.55 vertically and 6.1 horizontally with finite
     * coordinates.
     */
    private boolean passengerRequestAllowed(NpcSystem.Actor actor, float x, float y, float z) {
        return passengerTrip == null && rides.active == null && !water.ownsRunner()
                && npcs.readyForPassengerPickup(actor) && Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
                && Math.abs(actor.y - y) < 0.55F
                && distance(actor.x, actor.z, x, z) < 6.1F;
    }

    /**
     * A plan stays valid only for the same actor with the same id and the same destination point.
     * The actor must be within 0.54 of the plan's start, the car within 0.2 and 0.09 rad of its
     * planned pose, and a door must still be free; otherwise the approach path or route may be
     * stale.
     */
    private boolean validPreparation(NpcSystem.Actor actor, NpcNavigation.Destination destination) {
        return prepared != null && prepared.actor == actor && prepared.resident == actor.id
                && prepared.destination.x == destination.x && prepared.destination.z == destination.z
                && distance(actor.x, actor.z, prepared.startX, prepared.startZ) < 0.54F
                && distance(prepared.vehicle.x, prepared.vehicle.z,
                prepared.parkingX, prepared.parkingZ) < 0.2F
                && Math.abs(angle(prepared.vehicle.heading - prepared.parkingHeading)) < 0.09F
                && availableDoor(actor, prepared.vehicle);
    }

    /**
     * Resident driving the hero's ride, or null when there is none.
     */
    NpcSystem.Actor driver() { return passengerTrip == null ? null : passengerTrip.actor; }
    NpcSystem.GuideView guidance() { return guidance; }

    /**
     * While driving or parking, it parks unsuccessfully; stoppedByPlayer keeps tripFailed false.
     * Earlier phases end the trip and let the actor resume.
     */
    boolean requestStop(NpcSystem.Actor actor) {
        if (actor == null || passengerTrip == null || passengerTrip.actor != actor) return false;
        Trip trip = passengerTrip;
        trip.stoppedByPlayer = true;
        if (trip.phase == Phase.DRIVE || trip.phase == Phase.PARK) park(trip, false);
        else finish(trip, true, false);
        return true;
    }

    /**
     * When the hero is seated, the label depends on whether the car is parking; before boarding, a
     * label appears only while the driver waits and the hero can board.
     */
    String interactionLabel(Runner player) {
        Trip trip = passengerTrip;
        if (trip == null) return null;
        if (rides.residentPassenger())
            return trip.phase == Phase.PARK ? "Выйти" : "Попросить остановиться";
        if (trip.phase == Phase.WAIT_PASSENGER && rides.residentBoardable(trip.vehicle, player)) return "Сесть пассажиром";
        return null;
    }

    /**
     * Mirrors interactionLabel. A successful boarding moves the trip straight to GET_IN.
     */
    boolean interact(Runner player) {
        Trip trip = passengerTrip;
        if (trip == null) return false;
        if (rides.residentPassenger()) {
            // In PARK the hero gets out at once; otherwise the request becomes a stop request.
            if (trip.phase == Phase.PARK) rides.exitResidentPassenger(player);
            else requestStop(trip.actor);
            return true;
        }
        if (trip.phase != Phase.WAIT_PASSENGER || !rides.boardResidentPassenger(trip.vehicle, player)) return false;
        startBoarding(trip);
        describe(trip, "садится за руль");
        return true;
    }

    /**
     * Takes the first free slot. A vehicle trip must reserve its vehicle, and a water trip takes
     * the resident water session and reserves its board, resetting the session if the board is
     * refused. If no slot is free, it returns false.
     */
    private boolean begin(Trip trip) {
        for (int i = 0; i < running.length; i++) if (running[i] != null) continue;
        else {
            if (trip.vehicle != null && rides.reserveResidentRide(trip.vehicle) == null) return false;
            if (trip.entry != null) {
                trip.water = water.residentSession();
                if (trip.board >= 0 && !trip.water.reserveBoard(trip.board)) {
                    trip.water.resetResident();
                    return false;
                }
            }
            running[i] = trip;
            // After registration, the actor's mobilityTrip refers to this trip, and step and
            // startOutingSwim rely on that link.
            npcs.beginMobility(trip.actor, trip);
            return true;
        }
        return false;
    }

    /**
     * Ends the actor's trip without resuming and drops any plan prepared for that actor.
     */
    void remove(NpcSystem.Actor actor) {
        Trip trip = actor.mobilityTrip;
        if (trip != null) finish(trip, false, false);
        if (prepared != null && prepared.actor == actor) prepared = null;
    }

    /**
     * Order matters: finish can publish a passenger message and set guidanceHold, so guidance is
     * cleared after all trips end.
     */
    void reset() {
        for (Trip trip : running) if (trip != null) finish(trip, false, false);
        guidance = null;
        guidanceHold = 0;
        prepared = null;
    }

    void step(Runner hero, float delta, boolean liveSimulation) {
        // This form also rejects NaN, which a plain delta <= 0 test would let through.
        if (!(delta > 0)) return;
        // The guidance view is cleared only when the hold expires and no new passenger ride has
        // started.
        if (guidanceHold > 0 && (guidanceHold -= delta) <= 0 && passengerTrip == null) guidance = null;
        for (Trip trip : running) {
            if (trip == null) continue;
            // The trip ends when the actor's id no longer matches (the actor object was reused),
            // when the actor is no longer a living human, or when simulation is not live.
            if (trip.actor.id != trip.resident || !trip.actor.livingHuman() || !liveSimulation) {
                finish(trip, false, false);
                continue;
            }
            trip.age += delta;
            trip.phaseAge += delta;
            if (trip.phase == Phase.WALK || trip.phase == Phase.WAIT_PASSENGER || trip.phase == Phase.GET_IN) {
                // Only the WALK phase is limited by walkBudget; waiting for the hero has its own
                // limits in stepPreparation.
                if (!npcs.canContinueMobileWalk(trip.actor) || trip.phase == Phase.WALK && trip.phaseAge > trip.walkBudget) {
                    finish(trip, false, false);
                    continue;
                }
                stepPreparation(trip, hero, delta);
            } else if (trip.vehicle != null) {
                // The loop stops early when a substep finishes the trip, because the actor's
                // mobilityTrip then no longer points to it.
                int steps = Math.max(1, (int) Math.ceil(delta / MOVEMENT_STEP));
                for (int i = 0; i < steps && trip.actor.mobilityTrip == trip; i++)
                    stepRoad(trip, hero, delta / steps);
            } else {
                // Water movement runs in finer substeps than driving.
                int steps = Math.max(1, (int) Math.ceil(delta * 120.0F));
                // At 120 substeps per second, a 0.05 s frame gives six water substeps.
                for (int i = 0; i < steps && trip.actor.mobilityTrip == trip; i++)
                    stepWater(trip, delta / steps);
            }
        }
    }

    /**
     * Without a destination, only bicycles may start indoors. With a destination, every available
     * car anywhere is considered. Candidates are sorted nearest first, and the first vehicle of
     * the right kind that has a free door, a door path and a route of at least one point wins.
     */
    private Trip planRoad(NpcSystem.Actor actor, RideSystem.Kind kind, NpcNavigation.Destination destination) {
        if (roads == null || destination == null && kind != RideSystem.Kind.BICYCLE && world.interiorAt(actor.x, actor.z))
            return null;
        int count;
        if (destination == null) count = rides.collect(actor.x, actor.z, VEHICLE_SEARCH, nearby);
        else {
            count = 0;
            for (RideSystem.Vehicle vehicle : rides.vehicles) if (vehicle.kind == RideSystem.Kind.CAR
                    && rides.residentRideAvailable(vehicle)) nearby[count++] = vehicle;
        }
        // Sorts only the filled part of the buffer, so stale entries past count are ignored.
        java.util.Arrays.sort(nearby, 0, count, Comparator.comparingDouble(vehicle -> {
            float dx = vehicle.x - actor.x;
            float dz = vehicle.z - actor.z;
            return dx * dx + dz * dz;
        }));
        for (int i = 0; i < count; i++) {
            RideSystem.Vehicle vehicle = nearby[i];
            if (vehicle.kind != kind || !availableDoor(actor, vehicle)) continue;
            float[] approach = walkToDoor(actor, vehicle);
            if (approach == null) continue;
            float[] route = destination == null
                    ? roads.cruise(rides, vehicle, actor.id)
                    : roads.route(rides, vehicle, destination.x, destination.y, destination.z);
            // Bicycles and scooters on a free ride fall back to a short straight path when no
            // cruise route is found.
            if (route == null && destination == null && (kind == RideSystem.Kind.BICYCLE
                    || kind == RideSystem.Kind.SCOOTER)) route = shortCyclePath(vehicle);
            // A route needs at least one x,z pair.
            if (route == null || route.length < 2) continue;
            return new Trip(actor, vehicle, destination, approach, route, null, null, -1);
        }
        return null;
    }

    /**
     * A car needs either door clear. Other kinds need the left door clear and the vehicle within
     * 0.66 of the actor's height.
     */
    private boolean availableDoor(NpcSystem.Actor actor, RideSystem.Vehicle vehicle) {
        if (!rides.residentRideAvailable(vehicle)) return false;
        if (vehicle.kind == RideSystem.Kind.CAR)
            return rides.residentDoorClear(vehicle, false) || rides.residentDoorClear(vehicle, true);
        return Math.abs(actor.y - vehicle.y) < 0.66F && rides.residentDoorClear(vehicle, false);
    }

    /**
     * Tries the left door first and, for cars only, the right door after that.
     */
    private float[] walkToDoor(NpcSystem.Actor actor, RideSystem.Vehicle vehicle) {
        float[] result = walkToDoor(actor, vehicle, false);
        return result != null || vehicle.kind != RideSystem.Kind.CAR ? result
                : walkToDoor(actor, vehicle, true);
    }

    /**
     * The door must be clear and its standing spot free, with the floor found near the vehicle's
     * height; the result is the walking path or null.
     */
    private float[] walkToDoor(NpcSystem.Actor actor, RideSystem.Vehicle vehicle, boolean rightDoor) {
        if (!rides.residentDoorClear(vehicle, rightDoor)) return null;
        float doorX = RideSystem.residentDoorX(vehicle, rightDoor);
        float doorZ = RideSystem.residentDoorZ(vehicle, rightDoor);
        float doorY = world.floorNear(doorX, doorZ, vehicle.y);
        return npcs.mobilityStandingClear(actor, doorX, doorY, doorZ)
                ? npcs.mobilityPath(actor, doorX, doorY, doorZ) : null;
    }

    /**
     * True when the actor stands within 0.44 of a door that is still clear.
     */
    private boolean reachedDoor(Trip trip, boolean rightDoor) {
        RideSystem.Vehicle vehicle = trip.vehicle;
        return rides.residentDoorClear(vehicle, rightDoor)
                && distance(trip.actor.x, trip.actor.z, RideSystem.residentDoorX(vehicle, rightDoor),
                RideSystem.residentDoorZ(vehicle, rightDoor)) <= 0.44F;
    }

    /**
     * Samples points 0.44 apart along the heading, at most 24 of them (10.56 units), and stops at
     * the first place the vehicle does not fit. For example, if it fits up to step 15 and the
     * rider can get off at steps 12 and 14, the path is 14 points (28 floats) long. Forward is
     * tried before backward.
     */
    private float[] shortCyclePath(RideSystem.Vehicle vehicle) {
        RideSystem.GroundSample ground = new RideSystem.GroundSample();
        float[] result = new float[48];
        // Heading 0 points toward negative z, so forward is (sin h, -cos h).
        float forwardX = (float) Math.sin(vehicle.heading), forwardZ = -(float) Math.cos(vehicle.heading);
        for (int sign : new int[]{1, -1}) {
            // Each direction starts again from the vehicle's own ground sample.
            ground.copyFrom(vehicle.ground);
            int count = 0;
            int exitLength = 0;
            for (int step = 1; step <= 24; step++) {
                float x = vehicle.x + sign * forwardX * step * 0.44F, z = vehicle.z + sign * forwardZ * step * 0.44F;
                // Straight ahead (then behind) until the vehicle no longer fits.
                if (!rides.npcDriveFits(vehicle, x, z, vehicle.heading, ground, ground)) break;
                result[count++] = x;
                result[count++] = z;
                // The path ends at the farthest point, at least ten steps out, where the rider can get off.
                if (step >= 10 && rides.npcDriverExitFits(vehicle, x, z, vehicle.heading, ground.level()))
                    exitLength = count;
            }
            if (exitLength > 0) return java.util.Arrays.copyOf(result, exitLength);
        }
        return null;
    }

    /**
     * The actor must be within 4.25 of the water level and outdoors, and PADDLE also needs a board
     * candidate. Each shore entry is checked in turn: its land point must be clear, there must be
     * a swim line to the board, and a walking path must exist. The first entry that passes becomes
     * the trip.
     */
    private Trip planWater(NpcSystem.Actor actor, boolean paddle) {
        if (Math.abs(actor.y - water.level()) > 4.25F || world.interiorAt(actor.x, actor.z)) return null;
        int boardIndex = paddle ? water.npcBoardCandidate(actor.x, actor.z, BOARD_SEARCH) : -1;
        if (paddle && boardIndex < 0) return null;
        WaterSystem.Board board = boardIndex < 0 ? null : water.board(boardIndex);
        for (WaterSystem.ShoreTransition enter : water.residentShoreTransitions(actor.x, actor.z, SHORE_SEARCH)) {
            if (!npcs.mobilityStandingClear(actor, enter.landX, enter.landY, enter.landZ)) continue;
            if (board != null && !water.residentSwimLine(enter.waterX, enter.waterZ,
                    board.x, board.z, boardIndex)) continue;
            // Uses the entry itself when it allows exiting; otherwise the first reachable exit
            // within 48, which may be null.
            WaterSystem.ShoreTransition exit = enter.canExit ? enter
                    : exitNear(enter.waterX, enter.waterZ, boardIndex);
            float[] path = npcs.mobilityPath(actor, enter.landX, enter.landY, enter.landZ);
            if (path == null) continue;
            Trip trip = new Trip(actor, null, null, path, null, enter, exit, boardIndex);
            chooseSwimGoal(trip);
            return trip;
        }
        return null;
    }

    private WaterSystem.ShoreTransition exitNear(float x, float z, int board) {
        for (WaterSystem.ShoreTransition exit : water.residentShoreTransitions(x, z, 48.0F))
            if (exit.canExit && water.residentSwimLine(x, z, exit.waterX, exit.waterZ, board)) return exit;
        return null;
    }

    /**
     * Tries goals beyond the entry's water point, from 5.0 outward and shrinking by 1.05 while the
     * offset is at least 0.80, and keeps the farthest one with a clear swim line.
     */
    private void chooseSwimGoal(Trip trip) {
        WaterSystem.ShoreTransition entry = trip.entry;
        // The 0.01 floor avoids dividing by zero when the land and water points coincide.
        float distance = Math.max(0.01F, distance(entry.landX, entry.landZ, entry.waterX, entry.waterZ));
        float outwardX = (entry.waterX - entry.landX) / distance;
        float outwardZ = (entry.waterZ - entry.landZ) / distance;
        for (float offset = 5.0F; offset >= 0.80F; offset -= 1.05F) {
            float testX = entry.waterX + outwardX * offset, testZ = entry.waterZ + outwardZ * offset;
            if (!water.residentSwimLine(entry.waterX, entry.waterZ, testX, testZ, -1)) continue;
            trip.swimGoalX = testX; trip.swimGoalZ = testZ;
            return;
        }
        // If no offset has a clear line, the swimmer just heads for the entry's water point.
        trip.swimGoalX = entry.waterX; trip.swimGoalZ = entry.waterZ;
    }

    private void stepPreparation(Trip trip, Runner player, float delta) {
        if (trip.phase == Phase.WAIT_PASSENGER) {
            // The hero coming within 8 units restarts the wait timer, so 32 s counts only time
            // spent away. The wait also ends if the hero takes any ride.
            if (distance(trip.vehicle.x, trip.vehicle.z, player.x, player.z) < 8.0F) trip.phaseAge = 0;
            if (trip.phaseAge > MAX_BOARD_WAIT || rides.active != null) finish(trip, true, false);
            return;
        }
        if (trip.phase == Phase.GET_IN) {
            // Getting in takes 0.43 s; after that the actor is bound to the vehicle and the drive
            // budget starts counting.
            if (trip.phaseAge >= 0.43F) {
                trip.actor.residentRide = trip.vehicle;
                syncDriver(trip);
                trip.driveStartedAt = trip.age;
                changePhase(trip, Phase.DRIVE);
                if (trip.withPlayer()) describe(trip, "везёт тебя");
            }
            return;
        }
        // On a hero ride, the walker stops while the hero is more than 7 away. The wait resets
        // when the hero returns, so 20 s of continuous waiting ends the trip.
        if (trip.withPlayer() && distance(trip.actor.x, trip.actor.z, player.x, player.z) > 7.0F) {
            trip.actor.speed = 0;
            // The waiting message is published only on the first waiting frame.
            if (trip.walkWait == 0) describe(trip, "ждёт тебя");
            if ((trip.walkWait += delta) > 20.0F) finish(trip, true, false);
            return;
        }
        if (trip.walkWait > 0) {
            trip.walkWait = 0;
            describe(trip, "идёт к машине. Иди за ним");
        }
        if (trip.next < trip.approach.length) {
            float targetX = trip.approach[trip.next], targetZ = trip.approach[trip.next + 1];
            boolean finalPoint = trip.next == trip.approach.length - 2;
            // The tight 0.045 radius applies at the final shore point, for a precise water entry,
            // and at intermediate points of a hero ride; all other points use 0.14.
            float arrival = trip.entry != null && finalPoint || trip.withPlayer() && !finalPoint
                    ? 0.045F : FOOT_ARRIVAL;
            if (distance(trip.actor.x, trip.actor.z, targetX, targetZ) > arrival) {
                if (!npcs.mobilityWalkStep(trip.actor, targetX, targetZ, delta, player)) {
                    // After 0.85 s blocked, a hero ride replans its door path, at most twice.
                    // After 4 s blocked, any trip ends, and only a hero ride is marked as failed.
                    if ((trip.stopped += delta) > 0.85F && trip.withPlayer() && trip.pickupReplans < 2) {
                        trip.pickupReplans++;
                        float[] replacement = walkToDoor(trip.actor, trip.vehicle);
                        if (replacement != null) { trip.approach = replacement; trip.next = 0; trip.stopped = 0; }
                    }
                    if (trip.stopped > 4.0F) { trip.tripFailed = trip.withPlayer(); finish(trip, true, false); }
                } else trip.stopped = 0;
                return;
            }
            // approach holds flat x,z pairs, so the next waypoint is two entries on.
            trip.next += 2;
        }
        // Still walking toward a waypoint; the code below runs only once the last waypoint is
        // reached.
        if (trip.next < trip.approach.length) return;
        trip.actor.speed = 0;
        if (trip.entry != null) { startWater(trip); return; }
        boolean atLeftDoor = reachedDoor(trip, false);
        // The actor must stand at a clear door: the left door for any vehicle, or the right door
        // for a car.
        if (!atLeftDoor && (trip.vehicle.kind != RideSystem.Kind.CAR || !reachedDoor(trip, true))) {
            finish(trip, true, false); // not standing at a usable door
        } else if (trip.withPlayer()) {
            changePhase(trip, Phase.WAIT_PASSENGER);
            describe(trip, "ждёт у машины. Подойди к доступной двери");
        } else startBoarding(trip);
    }

    /**
     * The actor faces the way the vehicle points, then GET_IN runs its 0.43 s delay.
     */
    private void startBoarding(Trip trip) {
        trip.actor.heading = trip.vehicle.heading;
        changePhase(trip, Phase.GET_IN);
    }

    private void stepRoad(Trip trip, Runner player, float delta) {
        RideSystem.Vehicle vehicle = trip.vehicle;
        // Ends the trip with relocation once the vehicle is no longer driven as a resident ride.
        if (!rides.residentDriving(vehicle)) {
            finish(trip, true, true);
            return;
        }
        if (trip.phase == Phase.PARK) {
            // Parking applies the brake with no throttle. Getting out is attempted on every
            // substep once ground speed is at or below 0.33.
            rides.stepResidentRide(vehicle, 0, 0, true, delta, player);
            syncDriver(trip);
            if (vehicle.groundSpeed() <= 0.33F) disembark(trip, player);
            return;
        }
        // The drive budget is ignored while heading to a pull-over spot.
        if (!trip.seekingExit && trip.age - trip.driveStartedAt > trip.driveBudget) {
            park(trip, false);
            return;
        }
        float distance = pointDistance(trip, vehicle);
        boolean last = trip.roadPoint + 2 >= trip.road.length;
        // A non-final point closer than 0.74 counts as passed; the direction choice and progress
        // tracking restart for the next point.
        if (!last && distance < 0.74F) {
            trip.roadPoint += 2;
            trip.driveSign = 0;
            trip.lastPointDistance = Float.POSITIVE_INFINITY;
            distance = pointDistance(trip, vehicle);
            last = trip.roadPoint + 2 >= trip.road.length;
        }
        // The final point counts as reached within 0.48. A pull-over keeps the earlier arrival
        // result; otherwise the ride succeeds unless the hero stopped it.
        if (last && distance < 0.48F) {
            park(trip, trip.seekingExit ? trip.arrival : !trip.stoppedByPlayer);
            return;
        }
        float targetX = trip.road[trip.roadPoint], targetZ = trip.road[trip.roadPoint + 1];
        // Uses the same angle convention as heading: atan2(dx, -dz).
        float bearing = (float) Math.atan2(targetX - vehicle.x, -(targetZ - vehicle.z));
        float offset = angle(bearing - vehicle.heading);
        // Forward or reverse is chosen once per road point: reverse for a close point far behind the heading.
        if (trip.driveSign == 0) trip.driveSign = Math.abs(offset) > 1.95F && distance <= 10.0F ? -1 : 1;
        // When reversing, the rear of the vehicle aims at the point, so the offset is turned by π.
        if (trip.driveSign < 0) offset = angle(offset - (float) Math.PI);
        // Pure-pursuit steering angle atan(2·wheelbase·sin(offset)/distance), with the distance
        // floored at 0.82. For example, wheelbase 2.6, offset 0.5 and distance 5 give atan2(2.49,
        // 5) ≈ 0.46 rad.
        float wheelAngle = (float) Math.atan2(2.0F * vehicle.kind.wheelbase * Math.sin(offset), Math.max(0.82F, distance));
        // The angle is scaled to the kind's maxSteer, and the input is flipped when reversing.
        float steer = clamp(trip.driveSign * wheelAngle / vehicle.kind.maxSteer, -1.0F, 1.0F);
        // Forward target speeds: 7.8 for motorcycles, 6.8 for cars and 4.8 for other kinds.
        // Heading error then lowers the cap from 7.1 at zero offset to 2.1 at offsets of about
        // 0.56 rad or more.
        float desired = vehicle.kind == RideSystem.Kind.MOTORCYCLE ? 7.8F
                : vehicle.kind == RideSystem.Kind.CAR ? 6.8F : 4.8F;
        if (trip.driveSign < 0) desired = 1.65F;
        else desired = Math.min(desired, 2.1F + 5.0F * Math.max(0.0F, 1.0F - Math.abs(offset) * 1.8F));
        // Stopping cap sqrt(5.6·(remaining − 0.24)), with the remaining path measured up to about
        // 12. For example, 3 units left gives sqrt(15.46) ≈ 3.93.
        desired = Math.min(desired, (float) Math.sqrt(Math.max(0.1F,
                pathLength(trip.road, trip.roadPoint, distance, 12.0F) - 0.24F) * 5.6F));
        // Slows down before a turning point near the vehicle.
        if (!last && distance < 4.0F) desired = Math.min(desired, cornerSpeed(trip, vehicle, offset, distance));
        float beforeX = vehicle.x, beforeZ = vehicle.z;
        float driverSpeed = vehicle.groundSpeed();
        // The hero blocks only when outside this vehicle, grounded, within 0.65 vertically and
        // inside the box ahead checked by blocksCar.
        boolean heroBlocking = rides.active != vehicle && player.grounded
                && Math.abs(vehicle.y - player.y) < 0.65F && blocksCar(vehicle, player, trip.driveSign, driverSpeed);
        // Brakes when blocked, when more than 0.32 over the target, or when moving against the
        // chosen direction faster than 0.14.
        boolean brake = heroBlocking || driverSpeed > desired + 0.32F || vehicle.speed * trip.driveSign < -0.14F;
        // Uses 0.67 throttle when more than 0.24 below the target; otherwise the target as a
        // fraction of the kind's top or reverse speed, never below 0.065.
        float controlInput = driverSpeed + 0.24F < desired ? 0.67F
                : Math.max(0.065F, desired / (trip.driveSign < 0 ? vehicle.kind.reverseSpeed : vehicle.kind.topSpeed));
        rides.stepResidentRide(vehicle, steer, trip.driveSign * controlInput, brake, delta, player);
        syncDriver(trip);
        float moved = distance(vehicle.x, vehicle.z, beforeX, beforeZ);
        // Getting 0.16 closer than the best distance so far counts as progress. The stuck time
        // grows when the vehicle moves less than 0.018 in a substep or drifts more than 1.1 beyond
        // its best distance.
        if (distance < trip.lastPointDistance - 0.16F) {
            trip.lastPointDistance = distance;
            trip.stopped = 0;
        } else if (moved < 0.018F || distance > trip.lastPointDistance + 1.1F) trip.stopped += delta;
        // Replans after 3.1 s without progress, or after 6 s while the hero blocks the way.
        if (trip.stopped > (heroBlocking ? 6.0F : 3.1F)) replan(trip);
    }

    private float pointDistance(Trip trip, RideSystem.Vehicle vehicle) {
        return distance(vehicle.x, vehicle.z, trip.road[trip.roadPoint], trip.road[trip.roadPoint + 1]);
    }

    /**
     * Starts from initial and adds the segments after point first until the total reaches maximum,
     * so the result can pass maximum by one segment.
     */
    private static float pathLength(float[] points, int first, float initial, float maximum) {
        float length = initial;
        int i = first;
        while (i + 3 < points.length && length < maximum) {
            length += distance(points[i], points[i + 1], points[i + 2], points[i + 3]);
            i += 2;
        }
        return length;
    }

    /**
     * heading plus offset is the bearing to the current point, so steering is how much the next
     * segment turns away from the current approach.
     */
    private float cornerSpeed(Trip trip, RideSystem.Vehicle vehicle, float offset, float distance) {
        int i = trip.roadPoint;
        float nextHeading = (float) Math.atan2(trip.road[i + 2] - trip.road[i], trip.road[i + 1] - trip.road[i + 3]);
        float steering = angle(nextHeading - vehicle.heading - offset);
        // A nearly straight continuation leaves the speed uncapped.
        if (Math.abs(steering) < 0.4F) return 6.0F;
        // Slows down more the closer the turn is: at distance 2 the cap is 1.45 + 1.44 = 2.89.
        return 1.45F + 0.72F * distance;
    }

    /**
     * Projects the hero onto the car's forward axis, which flips when reversing, and onto its side
     * axis. For a car 4.4 long at speed 5, the hero blocks up to 2.2 + 1 + 1.6 = 4.8 ahead, within
     * half the width plus 0.44 to the side.
     */
    private boolean blocksCar(RideSystem.Vehicle car, Runner player, int sign, float speed) {
        float dx = player.x - car.x, dz = player.z - car.z;
        float cos = (float) Math.cos(car.heading), sin = (float) Math.sin(car.heading);
        float ahead = sign * (dx * sin - dz * cos);
        float side = Math.abs(dx * cos + dz * sin);
        return ahead > 0 && ahead < car.model.length * 0.5F + 1.0F + speed * 0.32F && side < car.model.width * 0.5F + 0.44F;
    }

    private void replan(Trip trip) {
        // A pull-over that gets stuck parks where it stands and keeps the earlier arrival result.
        if (trip.seekingExit) { park(trip, trip.arrival); return; }
        float[] replacement = null;
        // The counter advances even on a ride the hero stopped; at most two replans build new
        // routes.
        if (++trip.replans <= 2 && !trip.stoppedByPlayer) {
            if (trip.destination == null) {
                // The cruise call gets the resident id plus the replan count instead of the bare
                // id.
                replacement = roads.cruise(rides, trip.vehicle, trip.resident + trip.replans);
                if (replacement == null && (trip.vehicle.kind == RideSystem.Kind.BICYCLE
                        || trip.vehicle.kind == RideSystem.Kind.SCOOTER)) replacement = shortCyclePath(trip.vehicle);
            } else replacement = roads.route(rides, trip.vehicle, trip.destination.x,
                    trip.destination.y, trip.destination.z);
        }
        // Without a usable route, the vehicle parks unsuccessfully.
        if (replacement == null || replacement.length < 2) park(trip, false);
        else {
            trip.road = replacement;
            trip.driveSign = 0;
            trip.roadPoint = 0;
            trip.lastPointDistance = Float.POSITIVE_INFINITY;
            trip.stopped = 0;
        }
    }

    /**
     * Runs only once per parking, so the first arrival result and message stand.
     */
    private void park(Trip trip, boolean success) {
        if (trip.phase == Phase.PARK) return;
        trip.arrival = success;
        // A failure is recorded only when parking was unsuccessful and not requested by the hero.
        trip.tripFailed = !success && !trip.stoppedByPlayer;
        changePhase(trip, Phase.PARK);
        if (trip.withPlayer()) describe(trip, success ? "паркуется у цели" : "останавливается");
    }

    /**
     * A seated hero must get out first; if that fails, the driver stays and tries again on the
     * next substep. Otherwise the first usable driver exit moves the actor there and finishes the
     * trip with relocation.
     */
    private void disembark(Trip trip, Runner player) {
        RideSystem.Vehicle vehicle = trip.vehicle;
        // A riding hero gets out before the driver does.
        if (!trip.withPlayer() || !rides.residentPassenger() || rides.exitResidentPassenger(player)) {
            for (int i = 0; i < RideSystem.residentDriverExitCount(vehicle); i++)
                if (rides.residentDriverExit(vehicle, i, driverExit)) {
                    // Skip exits right next to the hero or blocked for the resident.
                    float exitX = driverExit[0], exitY = driverExit[1], exitZ = driverExit[2];
                    if (distance(player.x, player.z, exitX, exitZ) < 0.6F
                            || !npcs.mobilityStandingClear(trip.actor, exitX, exitY, exitZ)) continue;
                    trip.actor.x = exitX;
                    trip.actor.y = exitY;
                    trip.actor.z = exitZ;
                    finish(trip, true, true);
                    return;
                }
        }
        // After 1.3 s parked with no usable exit, pulls over further along, at most twice; after
        // that the trip ends.
        if (trip.phaseAge > 1.3F) {
            // The phase age restarts, so when no pull-over spot is found the car waits another 1.3
            // s; the attempt still counts toward the limit of two.
            if (trip.parkingChanges < 2) { pullOver(trip); trip.phaseAge = 0; }
            else finish(trip, true, false);
        }
    }

    /**
     * Walks the route ahead up to about 14 units, skipping points closer than 2.3. The first point
     * where the driver can get out, and the hero too on a ride, becomes the new end of the route.
     * The vehicle then drives there with seekingExit set; if no point qualifies, it stays parked.
     */
    private void pullOver(Trip trip) {
        trip.parkingChanges++;
        RideSystem.Vehicle vehicle = trip.vehicle;
        float projected = pointDistance(trip, vehicle);
        for (int i = trip.roadPoint + 2; i + 1 < trip.road.length && projected < 14.0F; i += 2) {
            float x = trip.road[i], z = trip.road[i + 1];
            projected += distance(trip.road[i - 2], trip.road[i - 1], x, z);
            if (projected < 2.3F) continue;
            float heading = (float) Math.atan2(x - trip.road[i - 2], trip.road[i - 1] - z);
            float floor = world.floorNear(x, z, vehicle.y);
            if (!rides.npcDriverExitFits(vehicle, x, z, heading, floor)
                    || trip.withPlayer() && !rides.npcPassengerExitFits(vehicle, x, z, heading, floor, null)) continue;
            // Keeps the route up to and including point i.
            trip.road = java.util.Arrays.copyOf(trip.road, i + 2);
            trip.seekingExit = true;
            trip.driveSign = 0;
            trip.lastPointDistance = Float.POSITIVE_INFINITY;
            changePhase(trip, Phase.DRIVE);
            if (trip.withPlayer()) describe(trip, "ищет место для остановки");
            return;
        }
    }

    /**
     * Pins the actor to the vehicle only while the actor is bound to it, with zero walking speed
     * because the vehicle carries the motion.
     */
    private void syncDriver(Trip trip) {
        NpcSystem.Actor actor = trip.actor;
        RideSystem.Vehicle vehicle = trip.vehicle;
        if (actor.residentRide != vehicle) return;
        npcs.attachMotorcycleRider(actor, vehicle);
        actor.x = vehicle.x;
        actor.y = vehicle.y;
        actor.z = vehicle.z;
        actor.heading = vehicle.heading;
        actor.speed = 0;
    }

    /**
     * A fresh Runner acts as the actor's body in the water system and starts grounded at the
     * actor's pose. If the water entry is refused, the trip ends and the actor resumes.
     */
    private void startWater(Trip trip) {
        Runner swimmer = new Runner(world);
        NpcSystem.Actor actor = trip.actor;
        swimmer.x = actor.x; swimmer.y = actor.y; swimmer.z = actor.z;
        swimmer.heading = actor.heading; swimmer.grounded = true;
        if (!trip.water.enterResidentWater(swimmer, trip.entry)) { finish(trip, true, false); return; }
        trip.swimmer = swimmer;
        actor.residentWater = trip.water;
        actor.residentWaterRunner = swimmer;
        changePhase(trip, Phase.ENTER_WATER);
    }

    private void stepWater(Trip trip, float delta) {
        WaterSystem water = trip.water;
        Runner swimmer = trip.swimmer;
        // Once the water system no longer owns the body, the actor takes its last pose and the
        // trip ends with relocation.
        if (!water.ownsRunner()) { syncSwimmer(trip); finish(trip, true, true); return; }
        if (trip.phase == Phase.ENTER_WATER) {
            // Heads to the entry's water point until the water system reports swimming.
            waterStep(trip, trip.entry.waterX, trip.entry.waterZ, delta);
            if (water.swimming()) changePhase(trip, Phase.SWIM);
            return;
        }
        // Mounts the board within 1.22 if the interaction succeeds. After 20 s it gives up,
        // releases the reservation and heads ashore.
        if (trip.phase == Phase.SWIM && trip.board >= 0) {
            WaterSystem.Board board = this.water.board(trip.board);
            if (distance(swimmer.x, swimmer.z, board.x, board.z) < BOARD_DISTANCE
                    && water.interactBoard(swimmer, trip.board)) changePhase(trip, Phase.PADDLE);
            else if (trip.phaseAge > 20.0F) { water.releaseBoardReservation(); changePhase(trip, Phase.LEAVE_WATER); }
            else waterStep(trip, board.x, board.z, delta);
            return;
        }
        // Swimming ends within 0.58 of the goal or after 9 s.
        if (trip.phase == Phase.SWIM) {
            waterStep(trip, trip.swimGoalX, trip.swimGoalZ, delta);
            if (distance(swimmer.x, swimmer.z, trip.swimGoalX, trip.swimGoalZ) < 0.58F
                    || trip.phaseAge > 9.0F) changePhase(trip, Phase.LEAVE_WATER);
            return;
        }
        if (trip.phase == Phase.PADDLE) {
            // Paddles toward the exit's water point, or the entry's if there is no exit. After 2.1
            // s it tries to dismount each substep, and after 19 s also tries a general
            // interaction. It leaves the water once no longer riding.
            WaterSystem.ShoreTransition transition = trip.exit == null ? trip.entry : trip.exit;
            waterStep(trip, transition.waterX, transition.waterZ, delta);
            if (!water.riding() || trip.phaseAge > 2.1F
                    && (water.dismountResident(swimmer, transition)
                    || trip.phaseAge > 19.0F && water.interact(swimmer)))
                changePhase(trip, Phase.LEAVE_WATER);
            return;
        }
        WaterSystem.ShoreTransition exit = trip.exit;
        // Without an exit, or after 32 s, it heads back to the entry's land point.
        if (exit == null || trip.phaseAge > 32.0F) {
            waterStep(trip, trip.entry.landX, trip.entry.landZ, delta);
            return;
        }
        // Aims for the land point once released from swimming or wading; otherwise it keeps aiming
        // for the exit's water point.
        boolean released = water.exitResidentWater(swimmer, exit) || water.wading();
        waterStep(trip, released ? exit.landX : exit.waterX, released ? exit.landZ : exit.waterZ, delta);
    }

    private void waterStep(Trip trip, float targetX, float targetZ, float delta) {
        Runner swimmer = trip.swimmer;
        float x = targetX - swimmer.x, z = targetZ - swimmer.z;
        // The 0.16 floor makes the input smaller near the target: 0.08 away gives a direction of
        // magnitude 0.5.
        float length = Math.max(0.16F, (float) Math.hypot(x, z));
        trip.water.step(swimmer, x / length, z / length, delta);
        syncSwimmer(trip);
    }

    private void syncSwimmer(Trip trip) {
        Runner swimmer = trip.swimmer;
        NpcSystem.Actor actor = trip.actor;
        actor.x = swimmer.x; actor.y = swimmer.y; actor.z = swimmer.z;
        actor.heading = swimmer.heading; actor.speed = swimmer.speed;
    }

    /**
     * Releases the vehicle and water session, and copies the swimmer's pose only if the actor
     * still holds the same id. It frees the slot and ends mobility only if this is still the
     * actor's trip. A passenger trip posts its outcome and starts the 3.2 s guidance hold.
     */
    private void finish(Trip trip, boolean resume, boolean relocate) {
        if (trip.vehicle != null) rides.releaseResidentRide(trip.vehicle);
        if (trip.water != null) {
            trip.water.resetResident();
            if (trip.swimmer != null && trip.actor.id == trip.resident) syncSwimmer(trip);
        }
        for (int i = 0; i < running.length; i++) if (running[i] == trip) running[i] = null;
        if (trip.actor.mobilityTrip == trip) npcs.endMobility(trip.actor, resume, relocate);
        if (passengerTrip == trip) {
            passengerTrip = null;
            if (trip.arrival) describe(trip, "привёз тебя");
            else if (trip.stoppedByPlayer) describe(trip, "остановил поездку");
            else describe(trip, trip.tripFailed ? "остановился. Дорога занята" : "закончил поездку");
            guidanceHold = 3.2F;
        }
    }

    /**
     * While walking to the car or waiting, the marker is the right door if clear, else the left;
     * otherwise it is the destination. Every caller passes a hero ride, whose destination is never
     * null.
     */
    private void describe(Trip trip, String description) {
        boolean approaching = trip.actor.mobilityTrip == trip
                && (trip.phase == Phase.WALK || trip.phase == Phase.WAIT_PASSENGER);
        boolean rightDoor = approaching && rides.residentDoorClear(trip.vehicle, true);
        float markerX = approaching ? RideSystem.residentDoorX(trip.vehicle, rightDoor) : trip.destination.x;
        float markerZ = approaching ? RideSystem.residentDoorZ(trip.vehicle, rightDoor) : trip.destination.z;
        guidance = new NpcSystem.GuideView(trip.destination,
                NpcDialogue.Actor.forIndex(trip.actor.dialoguePersona).displayName()
                        + " · " + description + " · " + trip.destination.label,
                markerX, markerZ);
    }

    /**
     * Changing phase restarts both the phase timer and the stuck timer.
     */
    private static void changePhase(Trip trip, Phase next) { trip.phase = next; trip.stopped = 0; trip.phaseAge = 0; }
    /**
     * Wraps any angle into the range -π to π.
     */
    private static float angle(float value) { return (float) Math.atan2(Math.sin(value), Math.cos(value)); }
    private static float clamp(float value, float minimum, float maximum) { return Math.min(maximum, Math.max(minimum, value)); }
    private static float distance(float ax, float az, float bx, float bz) { return (float) Math.hypot(bx - ax, bz - az); }

    /** State of one resident's trip; also supplies its activity label. */
    static final class Trip {
        /**
         * The actor object, which may later be reused for another resident.
         */
        final NpcSystem.Actor actor;
        /**
         * Id captured at planning; a mismatch with actor.id means the actor object now holds
         * someone else.
         */
        final int resident;
        final RideSystem.Vehicle vehicle;
        final NpcNavigation.Destination destination;
        final WaterSystem.ShoreTransition entry, exit;
        final int board;
        /**
         * Start and parking pose captured at planning, for validPreparation; zero for water trips.
         */
        final float startX, startZ, parkingX, parkingZ, parkingHeading;
        /**
         * Seconds allowed for the walk and for the drive, set once in the constructor.
         */
        final float walkBudget, driveBudget;
        /**
         * Flat x,z walking path; pickup replans can replace it.
         */
        float[] approach;
        /**
         * Flat x,z route; replan replaces it and pullOver shortens it.
         */
        float[] road;
        /**
         * Index of the next approach x value, advanced by 2.
         */
        int next;
        /**
         * Index of the current road point's x value, advanced by 2.
         */
        int roadPoint;
        int parkingChanges;
        /**
         * 0 means not yet chosen for the current point, 1 forward and -1 reverse.
         */
        int driveSign;
        /**
         * Seconds without progress, cleared by changePhase.
         */
        float stopped;
        float swimGoalX, swimGoalZ;
        Phase phase = Phase.WALK;
        /**
         * age counts the whole trip, phaseAge the current phase, and walkWait the current wait for
         * the hero.
         */
        float age, phaseAge, walkWait;
        /**
         * Best distance reached to the current road point, used to detect progress.
         */
        float lastPointDistance = Float.POSITIVE_INFINITY;
        /**
         * arrival marks a successful park, stoppedByPlayer a stop the hero asked for, and
         * tripFailed an ending shown as failed.
         */
        boolean arrival, stoppedByPlayer, tripFailed;
        /**
         * Set while driving to a pull-over spot; it disables the drive budget and makes replan
         * park.
         */
        boolean seekingExit;
        int replans, pickupReplans;
        /**
         * Trip age when the drive began, used to measure the drive budget.
         */
        float driveStartedAt;
        /**
         * Resident water session taken in begin for water trips.
         */
        WaterSystem water;
        /**
         * Body moved by the water system and copied onto the actor.
         */
        Runner swimmer;

        Trip(NpcSystem.Actor actor, RideSystem.Vehicle vehicle, NpcNavigation.Destination destination,
             float[] approach, float[] road, WaterSystem.ShoreTransition entry,
             WaterSystem.ShoreTransition exit, int board) {
            this.actor = actor; this.resident = actor.id; this.vehicle = vehicle; this.destination = destination;
            this.approach = approach; this.startX = actor.x; this.startZ = actor.z;
            this.parkingX = vehicle == null ? 0.0F : vehicle.x;
            this.parkingZ = vehicle == null ? 0.0F : vehicle.z;
            this.parkingHeading = vehicle == null ? 0.0F : vehicle.heading;
            this.road = road; this.entry = entry; this.exit = exit; this.board = board;
            // First leg from the start position to the first waypoint, or zero for an empty path.
            float first = approach.length < 2 ? 0.0F
                    : distance(startX, startZ, approach[0], approach[1]);
            // Autonomous walks get 75 s. A hero ride gets 25 s plus the path length divided by
            // 0.82, at least 75: an 80-unit path gives 122.6 s.
            this.walkBudget = destination == null ? 75.0F
                    : Math.max(75.0F, 25.0F + pathLength(approach, 0, first, Float.POSITIVE_INFINITY) / 0.82F);
            // A hero ride gets 30 s plus the route length divided by 3.4, at least 420: a
            // 2000-unit route gives 618 s, while 1000 units give the 420 floor.
            this.driveBudget = destination == null ? MIN_DRIVE_BUDGET
                    : Math.max(MIN_DRIVE_BUDGET, 30.0F + pathLength(road, 0, 0.0F, Float.POSITIVE_INFINITY) / 3.4F);
        }
        /**
         * Only hero rides carry a destination.
         */
        boolean withPlayer() { return destination != null; }
        /**
         * SWIM falls to the default label.
         */
        String activity() {
            return switch (phase) {
                case WALK -> vehicle == null ? "идёт к воде" : "идёт к транспорту";
                case WAIT_PASSENGER -> "ждёт Дениса у машины";
                case GET_IN -> "садится в транспорт";
                case DRIVE -> withPlayer() ? "везёт Дениса" : "едет по району";
                case PARK -> "останавливается";
                case ENTER_WATER -> "заходит в воду";
                case PADDLE -> "гребёт на SUP";
                case LEAVE_WATER -> "выходит на берег";
                default -> "плывёт";
            };
        }
    }
}
