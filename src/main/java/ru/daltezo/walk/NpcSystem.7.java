package ru.daltezo.walk;

final class NpcSystem {
    /**
     * Each row is x, z and heading of one plaza resident, matched by index with PLAZA_CAST.
     */
    private static final float[][] PLAZA_PEDESTRIANS = {
            {-54.0f, 452.6f, 0.3f},
            {-47.5f, 438.2f, 2.2f},
            {-64.4f, 420.5f, -1.4f},
            {-45.2f, 466.0f, 2.6f}
    };
    private static final NpcDialogue.Actor[] PLAZA_CAST = {
            NpcDialogue.Actor.LADA, NpcDialogue.Actor.SEVA, NpcDialogue.Actor.NIKA, NpcDialogue.Actor.RINAT
    };
    private static final float[] DETOUR_ANGLES = {1.5f, 1.92f, 2.4f};

    @FunctionalInterface
    interface HeroDamage {
        void hit(int kind, float force, float heading);
    }

    private final Environment environment;
    /**
     * Fixed pool; a slot with id below zero is free.
     */
    private final Actor[] actors = new Actor[49];
    private StreetRoute[] streets = new StreetRoute[0];
    private StreetRoute benchRoute;
    private Guide activeGuide;
    private boolean guidePaused;
    private NpcMobility mobility;
    private float noiseX;
    private float noiseY;
    private float noiseZ;
    private float noiseRadius;
    private float noiseTime;
    private int noiseRevision;
    private boolean previousHero;
    private boolean previousGrounded;
    private int previousHalf;
    private int nextId;
    private float streetRefresh;
    private int[] plazaResidents;

    enum Kind {
        HUMAN,
        RIVAL,
        STORY,
        TRAFFIC
    }

    enum State {
        PAUSE,
        TURN,
        WALK,
        STARTLED,
        RETREAT,
        HOLD,
        LURK,
        ALERT,
        CHASE,
        SEARCH,
        RETURN,
        WINDUP,
        RECOVERY,
        STAGGER,
        FALL,
        DOWN
    }

    private boolean ejectMotorcycleRider(Actor actor, RideSystem.Vehicle vehicle, float normalX, float normalZ,
                                         float velocityX, float velocityZ, float speedRatio) {
        // Free slots, riders of another vehicle and actors already reacting to an impact are not
        // ejected.
        if (actor.id < 0 || actor.mountedMotorcycle != vehicle || actor.reactingToImpact()) {
            return false;
        }
        final float rightX = cosine(vehicle.heading);
        final float rightZ = sine(vehicle.heading);
        final float cross = normalX * rightX + normalZ * rightZ;
        // Below 0.15 the contact is nearly along the vehicle's axis, so the side comes from its
        // lean instead. copySign makes the result exactly plus or minus one.
        final float lateralSign = Math.copySign(1f, Math.abs(cross) > 0.15f ? cross : vehicle.lean);
        // Blend of 0.62 along the contact normal and 0.77 sideways, renormalised below to a unit
        // launch direction.
        float awayX = normalX * 0.62f + rightX * lateralSign * 0.77f;
        float awayZ = normalZ * 0.62f + rightZ * lateralSign * 0.77f;
        final float awayLength = (float) Math.hypot(awayX, awayZ);
        awayX /= awayLength;
        awayZ /= awayLength;

        final float lateralEntry = 2.6f * speedRatio + 2.1f;
        // Caps the forward speed the rider inherits at 5 units per second once the vehicle exceeds
        // about 8.6. At speed 20 the factor is 0.25; at speed 5 it is 0.58, giving 2.9. A
        // stationary vehicle gives an infinite ratio, clamped to 0.58 and multiplied by zero.
        final float inheritedForward = Math.min(0.58f, 5f / (float) Math.hypot(velocityX, velocityZ));
        final float bodyVX = inheritedForward * velocityX + awayX * lateralEntry;
        final float bodyVZ = inheritedForward * velocityZ + awayZ * lateralEntry;
        if (actor.ragdoll == null) {
            actor.ragdoll = new NpcRagdoll();
        }
        final NpcRagdoll ragdoll = actor.ragdoll;
        ragdoll.launchRider(vehicle, bodyVX, 1.7f * speedRatio + 1.35f, bodyVZ, awayX, awayZ,
                speedRatio, 2.1f * lateralSign);
        actor.x = actor.recoveryX = vehicle.x;
        actor.z = actor.recoveryZ = vehicle.z;
        actor.y = actor.vehicleFloor = vehicle.y;
        actor.heading = actor.vehicleHeading = vehicle.heading;
        // Afterwards the actor walks back toward its home, not the crash site.
        actor.vehicleAnchorX = actor.homeX;
        actor.vehicleAnchorZ = actor.homeZ;
        actor.impactX = awayX;
        actor.impactZ = awayZ;
        actor.vehicleDuration = 1f;
        actor.vehicleReturning = false;
        actor.onBicycle = false;
        detachMotorcycleRider(actor);
        if (mobility != null) {
            mobility.remove(actor);
        }
        interruptDailyWork(actor, true);
        stopConversationMotion(actor);
        actor.attackPose = 0f;
        actor.running = 0f;
        actor.swing = 0f;
        actor.speed = 0f;
        return true;
    }

    private boolean ragdollBudgetAvailable() {
        int active = 0;
        for (Actor actor : actors) {
            if (actor.id < 0 || actor.ragdoll == null || !actor.ragdoll.active()) {
                continue;
            }
            active++;
            // At most five ragdolls run at once; counting stops at the fifth.
            if (active >= 5) {
                return false;
            }
        }
        return true;
    }

    private void tickVehicleContact(Actor actor, float dt) {
        if (actor.ragdoll != null && actor.ragdoll.active()) {
            tickRagdoll(actor, dt);
            return;
        }
        final float previousVerticalVelocity = actor.vehicleVY;
        // Sampled before the sub-steps, so a body that began the frame rising or above its floor
        // gets the light drag 1.7 and a grounded one 5.9. With dt capped at 0.1, keep never drops
        // below 0.41.
        final boolean primaryLaunch = previousVerticalVelocity > 0f
                || actor.y > actor.vehicleFloor + 0.01f;
        float lateralSpeed = (float) Math.hypot(actor.vehicleVX, actor.vehicleVZ);
        // Sub-steps keep each move near 0.11 units so collision checks do not jump past obstacles,
        // clamped to 1..8. Speed 6 with dt 0.1 gives ceil(5.45) = 6 steps; beyond 0.88 units of
        // travel per frame the count stays at 8 and each step moves further.
        final int steps = Math.max(1, Math.min(8, (int) Math.ceil(
                Math.max(Math.abs(actor.vehicleVY), lateralSpeed) * dt / 0.11f)));
        final float step = dt / steps;
        for (int step0 = 0; step0 < steps; step0++) {
            final float deltaX = actor.vehicleVX * step;
            final float deltaZ = actor.vehicleVZ * step;
            if (deltaX != 0f || deltaZ != 0f) {
                if (!moveDuringVehicleContact(actor, deltaX, deltaZ)) {
                    if (deltaX != 0f && moveDuringVehicleContact(actor, deltaX, 0f)) {
                        actor.vehicleVZ = 0f;
                    } else if (deltaZ != 0f && moveDuringVehicleContact(actor, 0f, deltaZ)) {
                        actor.vehicleVX = 0f;
                    } else if (canOccupy(actor.x, actor.z, 0.3f, actor.vehicleFloor)) {
                        // Blocked on both axes: momentum dies at the edge.
                        actor.vehicleVX = actor.vehicleVZ = 0f;
                    }
                }
            }

            final float radius = actor.storyDog ? 0.95f : 1.57f;
            // Ballistic update with gravity 11.4: the 5.7 term is half of it, so this position and
            // the velocity update below agree under constant gravity.
            final float nextY = actor.y + actor.vehicleVY * step - 5.7f * step * step;
            // Rising motion is tested with a ray at head height. If it is blocked, vertical speed
            // is killed instead of passing through a ceiling.
            if (nextY > actor.y && !environment.lineClear(
                    actor.x, actor.y + radius, actor.z, actor.x, nextY + radius, actor.z)) {
                actor.y = Math.max(actor.y, actor.vehicleFloor);
                actor.vehicleVY = 0f;
            } else {
                actor.y = Math.max(actor.vehicleFloor, nextY);
                actor.vehicleVY = nextY > actor.vehicleFloor ? actor.vehicleVY - 11.4f * step : 0f;
            }
        }
        final float drag = primaryLaunch ? 1.7f : 5.9f;
        final float keep = Math.max(0f, 1f - drag * dt);
        actor.vehicleVX *= keep;
        actor.vehicleVZ *= keep;
        actor.vehicleAge += dt;
        if (actor.vehicleAge >= actor.vehicleDuration) {
            finishImpact(actor);
            return;
        }
        final float rawProgress = actor.vehicleAge / actor.vehicleDuration;
        // Launch ramps over the first 38% of the duration and landing over the last 42%, so the
        // full fall pose holds from 38% to 58%.
        final float launch = smooth(rawProgress / 0.38f);
        final float landing = smooth((rawProgress - 0.58f) / 0.42f);
        final float fall = actor.vehicleTilt * (launch * (1f - landing));
        // Tilt beyond what fallExtent allows at this floor is not lost: the remainder goes into
        // kneel below.
        actor.fall = fall <= 0.01f ? fall : Math.min(fall,
                fallExtent(actor, 0f, actor.vehicleFloor));
        actor.kneel = fall - actor.fall;
        // Recoil peaks at 41.5% of the duration and is zero after 83%.
        actor.recoil = (0.27f + actor.vehicleTilt * 0.73f)
                * Math.max(0f, sine(clampUnit(rawProgress / 0.83f) * (float) Math.PI));
        actor.heading = wrapAngle(actor.vehicleHeading + actor.vehicleTwist * (launch * (1f - landing)));
    }

    private void tickRagdoll(Actor actor, float dt) {
        final NpcRagdoll body = actor.ragdoll;
        body.advance(dt, environment, activeCar());
        final float resolvedFloor = environment.bodyFloor(
                body.x(), body.z(), body.y() + 0.2f, 0.3f);
        // Recovery follows the body only while it lies on a finite, occupiable floor. Otherwise
        // the last good point is kept, and a motorcycle rider whose last point is also blocked
        // searches nearby footing.
        if (finite(resolvedFloor)
                && canOccupy(body.x(), body.z(), 0.3f, resolvedFloor)) {
            actor.recoveryX = body.x();
            actor.recoveryZ = body.z();
            actor.vehicleFloor = resolvedFloor;
        } else if (body.fromMotorcycle()
                && !canOccupy(actor.recoveryX, actor.recoveryZ, 0.3f,
                actor.vehicleFloor)) {
            findRiderFooting(actor, body.x(), body.z());
        }
        actor.x = actor.recoveryX;
        actor.z = actor.recoveryZ;
        final float airborne = body.weight();
        // Only body height above floor plus 0.875 lifts the actor, scaled by weight; lower
        // positions keep it on the floor.
        actor.y = actor.vehicleFloor + Math.max(0f, body.y()
                - actor.vehicleFloor - 0.875f) * airborne;
        final float supportedTilt = Math.min(body.tilt(),
                fallExtent(actor, 0f, actor.vehicleFloor));
        actor.fall = supportedTilt * airborne;
        // Peaks at 0.2 when weight is 0.5 and is zero at both ends.
        actor.kneel = (1f - airborne) * 0.8f * airborne;
        actor.recoil = 0.38f * airborne;
        if (!body.active()) {
            finishImpact(actor);
        }
    }

    private void findRiderFooting(Actor actor, float rootX, float rootZ) {
        final float floor = actor.vehicleFloor;
        final float awayX = actor.impactX;
        final float awayZ = actor.impactZ;
        final float base = bearing(awayX, awayZ);
        // Nearest ring first: 0.38 to 1.9 units out, in 8 directions 45 degrees apart starting
        // from the impact direction. The first passing candidate wins; if none passes, the
        // recovery point is left unchanged.
        for (int ring = 1; ring <= 5; ring++) {
            final float distance = ring * 0.38f;
            for (int increment = 0; increment < 8; increment++) {
                final float angle = base + increment * (float) Math.PI / 4f;
                final float candidateX = rootX + sine(angle) * distance;
                final float candidateZ = rootZ - cosine(angle) * distance;
                final float candidateFloor = environment.bodyFloor(
                        candidateX, candidateZ, floor + 0.18f, 0.3f);
                // The negated test also rejects a NaN floor. A candidate must lie within 0.18 of
                // the current floor, be free and unoccupied, and be visible from the body at 1.36
                // height so the actor is not placed through a wall.
                if (!(Math.abs(candidateFloor - floor) <= 0.18f)
                        || !canOccupy(candidateX, candidateZ, 0.3f, candidateFloor)
                        || occupied(actor, candidateX, candidateFloor, candidateZ,
                        0.3f)
                        || !environment.lineClear(rootX, floor + 1.36f, rootZ,
                        candidateX, candidateFloor + 1.36f, candidateZ)) {
                    continue;
                }
                actor.recoveryX = candidateX;
                actor.recoveryZ = candidateZ;
                actor.vehicleFloor = candidateFloor;
                return;
            }
        }
    }

    private static void finishImpact(Actor actor) {
        actor.recoil = 0f;
        actor.kneel = 0f;
        actor.fall = 0f;
        actor.vehicleDuration = 0f;
        actor.y = actor.vehicleFloor;
        actor.heading = actor.vehicleHeading;
        if (actor.street != null) {
            actor.vehicleReturning = !actor.street.contains(actor.x, actor.z);
        } else {
            // 0.0256 is 0.16 squared: only story actors displaced more than 0.16 from their anchor
            // walk back.
            actor.vehicleReturning = actor.kind == Kind.STORY
                    && distance2(actor.x, actor.z, actor.vehicleAnchorX, actor.vehicleAnchorZ) > 0.0256f;
        }
        if (actor.kind == Kind.RIVAL && actor.contactsLeft == 0 && actor.state != State.DOWN) {
            actor.state = State.FALL;
            actor.timer = 0.68f;
        }
    }

    private boolean moveDuringVehicleContact(Actor actor, float gapX, float gapZ) {
        final float nextX = actor.x + gapX;
        final float nextZ = actor.z + gapZ;
        final float nextFloor = environment.floor(nextX, nextZ);
        // Street and story actors may only step down a little; others may drop further.
        final float allowedDrop = actor.street == null && actor.kind != Kind.STORY
                ? 0.74f
                : 0.18f;
        // Rejects a NaN floor, a step more than 0.18 above the current height, and a drop deeper
        // than allowed. Occupancy is tested at the higher of current height and floor, so an
        // airborne body is checked where it actually is.
        if (!finite(nextFloor)
                || nextFloor > actor.y + 0.18f
                || nextFloor < actor.vehicleFloor - allowedDrop
                || !canOccupy(nextX, nextZ, 0.3f, nextFloor)
                || occupied(actor, nextX, Math.max(actor.y, nextFloor), nextZ,
                0.3f)) {
            return false;
        }
        actor.x = nextX;
        actor.z = nextZ;
        actor.vehicleFloor = nextFloor;
        return true;
    }

    private boolean returnAfterVehicle(Actor actor, float dt, float heroX, float heroY, float heroZ) {
        final float targetX = actor.vehicleAnchorX;
        final float targetZ = actor.vehicleAnchorZ;
        final float gapX = targetX - actor.x;
        final float gapZ = targetZ - actor.z;
        final float distance = (float) Math.hypot(gapX, gapZ);
        // Returning false lets the caller run normal behaviour in the same frame.
        if (distance <= 0.15f || (actor.street != null && actor.street.contains(actor.x, actor.z))) {
            actor.vehicleReturning = false;
            actor.speed = 0f;
            return false;
        }
        final float heading = bearing(gapX, gapZ);
        turn(actor, heading, dt * 6f);
        // 1.34 within 1.5 units of the anchor, rising 0.34 per unit beyond that to a cap of 2.2
        // from about 4 units out.
        final float speed = Math.min(0.86f, Math.max(0f, distance - 1.5f) * 0.34f) + 1.34f;
        // If the direct bearing is blocked, try detours to either side.
        if (advance(actor, dt, speed, distance, heading, heroX, heroY, heroZ)) {
            return true;
        }
        // Detours of about 86, 110 and 137 degrees to either side, at a slower 1.04.
        for (float detour : DETOUR_ANGLES) {
            if (advance(actor, dt, 1.04f, distance, heading + detour, heroX, heroY, heroZ)
                    || advance(actor, dt, 1.04f, distance, heading - detour, heroX, heroY, heroZ)) {
                return true;
            }
        }
        // Even with every direction blocked the actor stays in its return state this frame.
        return true;
    }

    void step(float dt, float heroX, float heroY, float heroZ, boolean heroTargetable) {
        // Speed 0 and a NaN phase make recordFootfall treat the hero as silent.
        step(dt, heroX, heroY, heroZ, heroTargetable, 0f, Float.NaN, false);
    }

    void step(float dt, float heroX, float heroY, float heroZ,
              boolean heroTargetable, float heroSpeed, float heroPhase, boolean heroGrounded) {
        step(dt, heroX, heroY, heroZ, heroTargetable, heroSpeed, heroPhase, heroGrounded, null);
    }

    void step(float dt, float heroX, float heroY, float heroZ,
              boolean heroTargetable, float heroSpeed, float heroPhase, boolean heroGrounded,
              HeroDamage heroDamage) {
        // The negated comparison also rejects a NaN dt. Long frames are clamped to 0.1.
        if (!(dt > 0f) || !finite(dt)) {
            return;
        }
        final float step = Math.min(dt, 0.1f);
        final boolean targetableHero = heroTargetable && finite(heroX) && finite(heroY)
                && finite(heroZ);
        guidePaused = !targetableHero;
        if (activeGuide != null && (!isGuiding(activeGuide.actor) || !activeGuide.actor.livingHuman())) {
            stopGuide();
        }
        updateGathering(step);
        recordFootfall(step, heroX, heroY, heroZ, targetableHero, heroSpeed, heroPhase, heroGrounded);
        if (streets.length != 0 && finite(heroX) && finite(heroZ)) {
            refreshStreets(step, heroX, heroZ);
        }
        for (Actor actor : actors) {
            // Runs before the free-slot check, so daily work stops whenever the hero cannot be
            // targeted or the actor rides, stands on a mark or sleeps.
            if (actor.dailyWork != null
                    && (!targetableHero || actor.onBicycle || actor.storyOnMark || actor.storyAsleep)) {
                interruptDailyWork(actor, true);
            }
            if (actor.id < 0 || actor.replacedByImpact || actor.storyAsleep) {
                continue;
            }
            actor.elapsed += step;
            if (actor.elapsed >= 10f) {
                actor.elapsed -= 10f;
            }
            actor.dailyCooldown = Math.max(0f, actor.dailyCooldown - step);
            actor.mobilityCooldown = Math.max(0f, actor.mobilityCooldown - step);
            actor.cueAge += step;
            if (actor.onBicycle || actor.storyOnMark) {
                continue;
            }
            // Priority order: impact reaction, walk back, rival logic, mobility trip, then
            // ordinary human behaviour.
            if (actor.reactingToImpact()) {
                tickVehicleContact(actor, step);
            } else if (actor.vehicleReturning
                    && returnAfterVehicle(actor, step, heroX, heroY, heroZ)) {
                // Walking back to its anchor this frame.
            } else if (actor.kind == Kind.RIVAL) {
                tickRival(actor, step, heroX, heroY, heroZ, targetableHero, heroDamage);
            } else if (actor.mobilityTrip != null) {
                if (!actor.inResidentTransport()) {
                    senseDanger(actor, step);
                }
            } else if (actor.livingHuman()) {
                tickHuman(actor, step, heroX, heroY, heroZ);
            } else if (actor.kind == Kind.HUMAN) {
                react(actor, step, heroX, heroY, heroZ);
            }
            final float walkingSpeed = actor.kind == Kind.RIVAL ? 1.52f : 1.12f;
            actor.swing = approach(
                    actor.swing, Math.min(1f, actor.speed / walkingSpeed), step * (actor.speed > 0f ? 5.5f : 10f));
            // Zero at speed 1.18 or less, full run at 2.46.
            final float runIntent = clampUnit((actor.speed - 1.18f) / 1.28f);
            actor.running = approach(actor.running, runIntent, step * 5f);
            final float targetAggression = actor.state == State.CHASE
                    || actor.state == State.WINDUP || actor.state == State.RECOVERY
                    ? 1f
                    : actor.state == State.ALERT
                    ? 0.58f
                    : actor.state == State.SEARCH ? 0.36f : 0f;
            actor.aggression = approach(actor.aggression, targetAggression, step * 2.8f);
        }
    }

    /**
     * Streams generated residents around the hero: distant ones are removed and new
     * ones are spawned on free street routes at a moderate distance.
     */
    private void refreshStreets(float dt, float heroX, float heroZ) {
        streetRefresh -= dt;
        if (streetRefresh > 0f) {
            return;
        }
        int ordinary = 0;
        for (Actor actor : actors) {
            if (actor.id < 0 || !actor.streamedResident) {
                continue;
            }
            if (actor.reactingToImpact()
                    || !(distance2(heroX, heroZ, actor.x, actor.z) > 80f * 80f)) {
                if (actor.street != benchRoute) {
                    ordinary++;
                }
                continue;
            }
            // Residents busy with an outing, a guide, a meeting or a trip with the player are kept.
            if (actor.onOuting || isGuiding(actor) || actor.meetingWalk != null
                    || actor.mobilityTrip != null && actor.mobilityTrip.withPlayer()) {
                ordinary++;
                continue;
            }
            if (mobility != null) {
                mobility.remove(actor);
            }
            interruptDailyWork(actor, false);
            stopConversationMotion(actor);
            if (actor.street != null) {
                actor.street.actor = -1;
            }
            actor.id = -1;
            actor.street = null;
        }
        // Rechecks every 0.55 s once 8 ordinary residents exist, every 0.17 s otherwise.
        streetRefresh = ordinary >= 8 ? 0.55f : 0.17f;
        refreshPlazaCrowd(heroX, heroZ);
        // benchRoute must be set whenever streets is non-empty. The bench is filled when free and
        // 8 to 42 units away.
        if (benchRoute.actor < 0
                && distance2(heroX, heroZ, benchRoute.x, benchRoute.z) >= 8f * 8f
                && distance2(heroX, heroZ, benchRoute.x, benchRoute.z) <= 42f * 42f) {
            spawnStreet(benchRoute, 2, 1);
        }
        if (ordinary >= 8) {
            return;
        }

        int occupiedGeneratedVoices = 0;
        for (Actor actor : actors) {
            if (actor.livingHuman()) {
                // Bitmask of voices in use so no two living residents share one; personas must
                // stay below 32.
                occupiedGeneratedVoices |= 1 << actor.dialoguePersona;
            }
        }
        StreetRoute best = null;
        float bestScore = Float.POSITIVE_INFINITY;
        for (StreetRoute route : streets) {
            if (route.actor >= 0 || (occupiedGeneratedVoices & (1 << route.resident)) != 0) {
                continue;
            }
            final float distance = distance2(heroX, heroZ, route.x, route.z);
            // Spawns happen within 60 units and removal only beyond 80, so a fresh resident is not
            // culled at once.
            if (distance < 12f * 12f || distance > 60f * 60f) {
                continue;
            }
            // Prefers the squared distance closest to 22 squared; this cheap score is checked
            // before the floor and occupancy queries.
            final float score = Math.abs(distance - 22f * 22f);
            if (score >= bestScore) {
                continue;
            }
            final float floor = environment.floor(route.x, route.z);
            if (!finite(floor) || occupied(null, route.x, floor,
                    route.z, 2.1f)
                    || !canOccupy(route.x, route.z, 0.3f, floor)) {
                continue;
            }
            bestScore = score;
            best = route;
        }
        if (best == null) {
            return;
        }
        // Direction alternates with nextId parity: forward heads for the point pair at seed plus
        // 2, backward for seed.
        final int direction = (nextId & 1) != 0 ? -1 : 1;
        final int target = best.seed + (direction > 0 ? 2 : 0);
        spawnStreet(best, target, direction);
    }

    private void refreshPlazaCrowd(float heroX, float heroZ) {
        if (plazaResidents == null) {
            return;
        }
        // plazaResidents is indexed alongside PLAZA_PEDESTRIANS and PLAZA_CAST, so it can hold at
        // most four; -1 marks an empty slot.
        for (int i = 0; i < plazaResidents.length; i++) {
            final Actor actor = find(plazaResidents[i]);
            if (actor != null) {
                if (actor.reactingToImpact()
                        || !(distance2(heroX, heroZ, actor.x, actor.z) > 80f * 80f)) {
                    continue;
                }
                if (actor.onOuting || isGuiding(actor) || actor.meetingWalk != null
                        || actor.mobilityTrip != null && actor.mobilityTrip.withPlayer()) {
                    continue;
                }
                if (mobility != null) {
                    mobility.remove(actor);
                }
                interruptDailyWork(actor, false);
                stopConversationMotion(actor);
                plazaResidents[i] = -1;
                actor.id = -1;
                continue;
            }
            final float[] point = PLAZA_PEDESTRIANS[i];
            if (distance2(heroX, heroZ, point[0], point[1]) > 60f * 60f) {
                continue;
            }
            final NpcDialogue.Actor voice = PLAZA_CAST[i];
            final int appearance = voice.ordinal();
            plazaResidents[i] = spawn(
                    Kind.HUMAN, point[0], point[1], point[2], residentAppearance(appearance), appearance);
        }
    }

    private void spawnStreet(StreetRoute route, int target, int direction) {
        // points holds x,z pairs: target indexes the x value and target plus 1 the z value.
        final float dx = route.points[target] - route.x;
        final float dz = route.points[target + 1] - route.z;
        final float heading = bearing(dx, dz);
        final int id = spawn(Kind.HUMAN, route.x, route.z, heading,
                residentAppearance(route.resident), route.resident);
        // With no free slot the route stays unclaimed and is tried again on a later refresh.
        if (id < 0) {
            return;
        }
        final Actor actor = find(id);
        route.actor = id;
        actor.street = route;
        actor.streamedResident = true;
        actor.streetTarget = target;
        actor.streetDirection = direction;
    }

    private static int residentAppearance(int voice) {
        // Generated residents use appearance indices 8-13.
        return 8 + voice % 6;
    }

    private void recordFootfall(float dt, float sourceX, float sourceY, float sourceZ,
                                boolean targetableHero, float heroSpeed, float heroPhase,
                                boolean grounded) {
        if (!targetableHero || !finite(heroSpeed) || !finite(heroPhase)) {
            previousHero = false;
            noiseTime = 0f;
            return;
        }
        noiseTime = Math.max(0f, noiseTime - dt);
        // Each half-cycle of the gait phase, pi radians, counts as one step.
        final int currentHalf = (int) Math.floor(heroPhase / (float) Math.PI);
        // Needs a previous sample, so the first frame after the hero becomes targetable makes no
        // noise.
        final boolean landing = previousHero && grounded && !previousGrounded;
        final boolean footfall = previousHero && grounded && heroSpeed > 0.27f
                && currentHalf != previousHalf;
        previousHero = true;
        previousGrounded = grounded;
        previousHalf = currentHalf;
        if (!landing && !footfall) {
            return;
        }
        noiseX = sourceX;
        noiseY = sourceY;
        noiseZ = sourceZ;
        // A landing is always 7.4; footfalls grow from 2.5 at speed 0.35 to 8.9 at 4.85.
        noiseRadius = landing
                ? 7.4f
                : 2.5f + clampUnit((heroSpeed - 0.35f) / 4.5f) * 6.4f;
        noiseTime = 0.34f;
        // A new revision distinguishes this noise from the previous one even at the same spot and
        // radius.
        noiseRevision++;
    }

}
