package ru.daltezo.walk;

final class NpcSystem {
    enum Kind { HUMAN, RIVAL, STORY, TRAFFIC }
    enum State { PAUSE, TURN, WALK, STARTLED, RETREAT, HOLD, LURK, ALERT, CHASE, SEARCH, RETURN,
                 WINDUP, RECOVERY, STAGGER, FALL, DOWN }
    private enum ConversationJump { NONE, PREPARE, FLIGHT, LANDING }

    private NpcMobility mobility;
    private final Actor[] actors = new Actor[49];
    private final World.Footprint carFootprint = new World.Footprint();
    private final World.Footprint carSweep = new World.Footprint();
    private final World.Contact carContact = new World.Contact();
    private final float[] carShiftX = new float[actors.length];
    private final float[] carShiftZ = new float[actors.length];
    private final Environment environment;

    /** Finds a small sideways shift that frees the actor from the car; stores it in the slot. */
    private boolean planCarSeparation(Actor actor, RideSystem.Vehicle car, int slot) {
        final float radius = 0.30f;
        NpcRagdoll body = actor.ragdoll != null && actor.ragdoll.active() ? actor.ragdoll : null;
        float floor = actor.reactingToImpact() ? actor.vehicleFloor : actor.y;
        boolean planar = Math.abs(floor - car.y) <= 0.84f;
        float x = 0f;
        float z = 0f;
        // At most five push-outs, each along the current contact normal plus 0.004 of slack. If
        // the actor is still touching after the fifth pass, the plan fails rather than returning a
        // partial shift.
        for (int pass = 0; pass < 5; pass++) {
            carContact.depth = 0f;
            if (planar) {
                carFootprint.circleContact(actor.x + x, actor.z + z, radius, carContact);
            }
            if (body != null) {
                body.deepenCarContact(car, carFootprint, x, z, carContact);
            }
            if (carContact.depth == 0f) break;
            x += (carContact.depth + 0.004f) * carContact.nx;
            z += (carContact.depth + 0.004f) * carContact.nz;
        }
        if (carContact.depth != 0f) return false;
        // An actor already clear needs no shift, so the slot is left unwritten.
        if (x == 0f && z == 0f) return true;
        if (!environment.canOccupy(actor.x + x, actor.z + z, radius, floor)
                || !environment.lineClear(actor.x, floor + 0.58f, actor.z,
                actor.x + x, floor + 0.58f, actor.z + z)) return false;
        if (body != null && !body.canTranslate(environment, x, z)) return false;
        carShiftX[slot] = x;
        carShiftZ[slot] = z;
        return true;
    }

    private void startDrivenImpact(Actor actor, RideSystem.Vehicle car,
                                   float fromX, float fromY, float fromZ, float yaw,
                                   float dx, float dy, float dz, float twist, float dt, int steps) {
        final float radius = 0.30f;
        // Sample 0 is included, so a car already touching at the start of the step hits with end =
        // 0 and skips refinement. steps must be positive.
        for (int sample = 0; sample <= steps; sample++) {
            float end = sample / (float) steps;
            if (!carTouches(actor, car, fromX + dx * end, fromY + dy * end,
                    fromZ + dz * end, yaw + twist * end)) {
                continue;
            }
            if (sample > 0) {
                float free = (sample - 1) / (float) steps;
                float hit = end;
                // Five halvings narrow the first touch to 1/32 of a sample interval.
                for (int refine = 0; refine < 5; refine++) {
                    float sampledTime = (free + hit) * 0.5f;
                    if (carTouches(actor, car, fromX + dx * sampledTime,
                            fromY + dy * sampledTime, fromZ + dz * sampledTime,
                            yaw + twist * sampledTime)) hit = sampledTime;
                    else free = sampledTime;
                }
                end = hit;
            }
            float carX = fromX + dx * end;
            float carY = fromY + dy * end;
            float carZ = fromZ + dz * end;
            // Re-test at the chosen time, because the last bisection probe may have missed and
            // left carContact describing a different pose. This also refreshes the normal and
            // depth used below.
            if (!carTouches(actor, car, carX, carY, carZ, yaw + twist * end)) return;
            float normalX = carContact.nx;
            float normalZ = carContact.nz;
            float outside = radius - carContact.depth;
            // The contact point, relative to the car origin, sits on the actor's circle, (radius -
            // depth) back along the normal from the actor centre.
            float contactX = actor.x - carX - normalX * outside;
            float contactZ = actor.z - carZ - normalZ * outside;
            // This is the velocity of the car surface at the contact point: translation plus yaw
            // rate crossed with the offset from the car origin. It is per step, so dt must be
            // non-zero.
            float carVelocityX = (dx - twist * contactZ) / dt;
            float carVelocityZ = (dz + twist * contactX) / dt;
            // Heading 0 faces -Z, so forward velocity is (sin, -cos) times speed.
            float actorVelocityX = actor.speed * sine(actor.heading);
            float actorVelocityZ = -actor.speed * cosine(actor.heading);
            float closing = (carVelocityX - actorVelocityX) * normalX
                    + (carVelocityZ - actorVelocityZ) * normalZ;
            if (closing >= 0.75f) {
                if (environment.lineClear(actor.x - normalX * outside + normalX * 0.085f,
                        carY + 0.58f,
                        actor.z - normalZ * outside + 0.085f * normalZ,
                        actor.x, actor.y + 0.58f, actor.z)) {
                    beginImpact(actor, normalX, normalZ,
                            (carVelocityZ - actorVelocityZ) * normalX - (carVelocityX - actorVelocityX) * normalZ,
                            clampUnit((closing - 0.75f) / 9.25f), false);
                }
            }
            return;
        }
    }

    private boolean carTouches(Actor actor, RideSystem.Vehicle car,
                               float x, float y, float z, float yaw) {
        // Besides the yes/no answer, this leaves the contact normal and depth in carContact for
        // the caller.
        if (Math.abs(actor.y - y) > 0.84f) return false;
        car.placeChassis(carSweep, x, z, yaw);
        return carSweep.circleContact(actor.x, actor.z, 0.30f, carContact);
    }

    void markSweep(float fromX, float fromY, float fromZ, float fromYaw,
                   float toX, float toY, float toZ, float toYaw, float dt,
                   ImpactEffects effects) {
        if (effects == null) return;
        bodySweep(fromX, fromY, fromZ, fromYaw, toX, toY, toZ, toYaw,
                0.51f, 1.03f, 0.55f, dt, effects);
    }

    private void bodySweep(float fromX, float fromY, float fromZ, float fromYaw,
                           float toX, float toY, float toZ, float toYaw,
                           float halfWidth, float halfLength, float heightMargin,
                           float dt, ImpactEffects markEffects) {
        // Written as a negation so NaN values fail the test and abort the sweep.
        if (!(dt > 0f && dt <= 0.25f && halfWidth > 0f && halfWidth <= 3f
                && halfLength > 0f && halfLength <= 5f
                && finite(fromYaw) && finite(toYaw))) return;
        float dx = toX - fromX;
        float dy = toY - fromY;
        float dz = toZ - fromZ;
        float startYaw = wrapAngle(fromYaw);
        float yawDelta = wrapAngle(wrapAngle(toYaw) - startYaw);
        float influence = (float) Math.hypot(halfWidth, halfLength);
        // Rotation is charged as arc length at the corner distance. This keeps a spin in place
        // from slipping between samples.
        float travel = (float) Math.hypot(dx, dz) + Math.abs(yawDelta) * influence;
        if (!(travel > 0.001f && travel <= 12f && Math.abs(dy) <= 1.4f)) return;
        // One sample per 0.17 of travel, capped at 40. For example, travel 3.4 gives 20 samples.
        int steps = Math.min(40, (int) Math.ceil(travel / 0.17f));
        float margin = influence + 0.30f;
        float minX = Math.min(fromX, toX) - margin;
        float maxX = Math.max(fromX, toX) + margin;
        float minZ = Math.min(fromZ, toZ) - margin;
        float maxZ = Math.max(fromZ, toZ) + margin;
        float minY = Math.min(fromY, toY) - heightMargin;
        float maxY = Math.max(fromY, toY) + heightMargin;
        // With effects, motorcycle riders (even in resident transport) and traffic riders are
        // tested, but story actors are not. Without effects, any mounted rider is skipped.
        for (Actor actor : actors) {
            if (actor.id < 0 || (actor.inResidentTransport()
                    && (markEffects == null || actor.mountedMotorcycle == null))
                    || actor.storyDogMounted || actor.storyOnMark || actor.storyAsleep
                    || actor.reactingToImpact() || actor.state == State.STAGGER
                    || actor.state == State.FALL || actor.state == State.DOWN
                    || markEffects == null && actor.mountedMotorcycle != null
                    || actor.kind == Kind.TRAFFIC && actor.mountedMotorcycle == null
                    || markEffects != null && actor.kind == Kind.STORY) continue;
            // The broad box rejects distant actors. Actors already overlapping at the start pose
            // are skipped, so only new contacts react.
            if (actor.x < minX || actor.x > maxX || actor.z < minZ || actor.z > maxZ
                    || actor.y < minY || actor.y > maxY
                    || bodyContains(actor, fromX, fromY, fromZ,
                    startYaw, halfWidth, halfLength, heightMargin)) continue;
            for (int sample = 1; sample <= steps; sample++) {
                float end = sample / (float) steps;
                if (!bodyContains(actor, fromX + dx * end, fromY + dy * end,
                        fromZ + dz * end, startYaw + yawDelta * end,
                        halfWidth, halfLength, heightMargin)) continue;
                float free = (sample - 1) / (float) steps;
                float hit = end;
                for (int refine = 0; refine < 5; refine++) {
                    float sampledTime = (free + hit) * 0.5f;
                    if (bodyContains(actor, fromX + dx * sampledTime, fromY + dy * sampledTime,
                            fromZ + dz * sampledTime, startYaw + yawDelta * sampledTime,
                            halfWidth, halfLength, heightMargin)) hit = sampledTime;
                    else free = sampledTime;
                }
                bodyContact(actor, fromX + dx * hit, fromY + dy * hit,
                        fromZ + dz * hit, startYaw + yawDelta * hit,
                        halfWidth, halfLength, dx, dz, yawDelta, dt, markEffects);
                break;
            }
        }
    }

    private static boolean bodyContains(Actor actor,
                                        float originX, float originY, float originZ,
                                        float yaw, float halfWidth, float halfLength,
                                        float heightMargin) {
        if (Math.abs(actor.y - originY) > heightMargin) return false;
        float offsetX = actor.x - originX;
        float offsetZ = actor.z - originZ;
        float cosine = cosine(yaw);
        float sine = sine(yaw);
        // Distance from the actor to a rotated rectangle, measured along its right axis (cos, sin)
        // and front axis (-sin, cos). A touch means that distance is within the 0.30 actor radius.
        float side = Math.max(0f, Math.abs(cosine * offsetX + sine * offsetZ) - halfWidth);
        float front = Math.max(0f, Math.abs(cosine * offsetZ - sine * offsetX) - halfLength);
        return side * side + front * front <= 0.30f * 0.30f;
    }

    /** Knocks pedestrians the player runs into; returns the strongest hit response, or 0. */
    float playerSweep(float fromX, float fromY, float fromZ,
                      float toX, float toY, float toZ, float dt) {
        float dx = toX - fromX;
        float dz = toZ - fromZ;
        float travelSquared = dx * dx + dz * dz;
        // 1.5625 is 1.25 squared. The player must move faster than 1.25 per second and at most 1.5
        // per step.
        if (!(dt > 0f && dt <= 0.25f && travelSquared > 1.5625f * dt * dt
                && travelSquared <= 1.5f * 1.5f)) return 0f;
        float playerVx = dx / dt;
        float playerVz = dz / dt;
        final float playerRadius = 0.28f;
        float contactParameter = 0f;
        for (Actor actor : actors) {
            if (actor.id < 0 || actor.inResidentTransport() || actor.mountedMotorcycle != null
                    || actor.kind == Kind.TRAFFIC
                    || actor.storyDog || actor.storyOnMark || actor.storyAsleep
                    || actor.reactingToImpact() || actor.state == State.FALL
                    || actor.state == State.DOWN || actor.state == State.STAGGER
                    || Math.abs(actor.y - toY) > 0.44f) continue;
            float separationX = fromX - actor.x;
            float separationZ = fromZ - actor.z;
            float radius = playerRadius + 0.30f;
            // Negative means the circles already overlap. Overlap deeper than 0.09 in
            // squared-distance terms is ignored rather than treated as a fresh hit.
            float initialDistance = separationX * separationX
                    + separationZ * separationZ - radius * radius;
            float approaching = separationX * dx + separationZ * dz;
            if (approaching >= 0f || initialDistance < -0.09f) continue;
            float discriminant = approaching * approaching - travelSquared * initialDistance;
            if (discriminant < 0f) continue;
            // This is the smaller root of |s + t d|^2 = r^2. A shallow initial overlap gives a
            // negative root, which is clamped to contact at the start of the step.
            float impactTime = Math.max(0f,
                    (-approaching - (float) Math.sqrt(discriminant)) / travelSquared);
            if (impactTime > 1f) continue;
            float hx = fromX + dx * impactTime;
            float hz = fromZ + dz * impactTime;
            float normalX = actor.x - hx;
            float normalZ = actor.z - hz;
            float normalLength = (float) Math.hypot(normalX, normalZ);
            if (normalLength < 0.08f) continue;
            normalX /= normalLength;
            normalZ /= normalLength;
            float actorVx = actor.speed * sine(actor.heading);
            float actorVz = -actor.speed * cosine(actor.heading);
            float closing = (playerVx - actorVx) * normalX + (playerVz - actorVz) * normalZ;
            if (closing <= 1.25f) continue;
            float contactY = fromY + (toY - fromY) * impactTime + 0.91f;
            if (!environment.lineClear(hx, contactY, hz, actor.x, actor.y + 0.91f, actor.z)) continue;
            float power = clampUnit((closing - 1.25f) / 3.85f);
            float twist = (playerVz - actorVz) * normalX - (playerVx - actorVx) * normalZ;
            beginImpact(actor, normalX, normalZ, twist, power, true);
            // For example, closing 3.175 gives power 0.5 and a response of 0.58. The maximum over
            // all actors hit is returned.
            contactParameter = Math.max(contactParameter, 0.16f + 0.84f * power);
        }
        return contactParameter;
    }

    /** Stops the runner at the first upright courier on the path and slides along it. */
    void blockCourierWalker(Runner player, float fromX, float fromZ) {
        float dx = player.x - fromX;
        float dz = player.z - fromZ;
        float travel = dx * dx + dz * dz;
        if (travel < 0.000001f) return;
        final float playerRadius = 0.28f;
        final float combinedRadius = playerRadius + 0.30f;
        float allowed = 1f;
        Actor courier = null;
        for (Actor actor : actors) {
            if (actor.courierTerritory == null || actor.onBicycle || !uprightRival(actor)
                    || actor.state == State.STAGGER
                    || Math.abs(player.y - actor.y) > 0.44f) continue;
            float px = fromX - actor.x;
            float pz = fromZ - actor.z;
            float approach = px * dx + pz * dz;
            if (approach >= 0f) continue;
            float signedDistance = px * px + pz * pz - combinedRadius * combinedRadius;
            float discriminant = approach * approach - travel * signedDistance;
            if (discriminant < 0f) continue;
            float entry = Math.max(0f,
                    (-approach - (float) Math.sqrt(discriminant)) / travel);
            // Keeps the earliest entry, so the runner stops at the nearest courier.
            if (!(entry >= allowed)) {
                allowed = entry;
                courier = actor;
            }
        }
        if (courier == null) return;
        player.x = fromX + allowed * dx;
        player.z = fromZ + allowed * dz;
        float normalX = player.x - courier.x;
        float normalZ = player.z - courier.z;
        float normalLength = (float) Math.hypot(normalX, normalZ);
        if (normalLength < 0.001f) {
            player.vx = 0f;
            player.vz = 0f;
        } else {
            normalX /= normalLength;
            normalZ /= normalLength;
            // Only the velocity component heading into the courier is removed, so the runner
            // slides along the courier's circle.
            float inwardVelocity = Math.min(0f, player.vx * normalX + player.vz * normalZ);
            player.vx -= inwardVelocity * normalX;
            player.vz -= inwardVelocity * normalZ;
        }
        player.speed = (float) Math.hypot(player.vx, player.vz);
        // Moving the runner sideways can change the floor beneath, so height is re-sampled.
        float floor = environment.bodyFloor(player.x, player.z, player.y + 0.18f, 0f);
        if (finite(floor)) player.y = floor;
    }

    private void bodyContact(Actor actor, float originX, float originY, float originZ, float yaw,
                             float halfWidth, float halfLength, float dx, float dz,
                             float yawDelta, float dt, ImpactEffects markEffects) {
        float c = cosine(yaw);
        float s = sine(yaw);
        float relativeX = actor.x - originX;
        float relativeZ = actor.z - originZ;
        // Clamping the local offset to the rectangle yields the collider point nearest the actor.
        float localRight = Math.max(-halfWidth, Math.min(halfWidth, c * relativeX + s * relativeZ));
        float localFront = Math.max(-halfLength, Math.min(halfLength, c * relativeZ - s * relativeX));
        float colliderX = c * localRight - s * localFront;
        float colliderZ = s * localRight + c * localFront;
        float toActorX = relativeX - colliderX;
        float toActorZ = relativeZ - colliderZ;
        float separation = (float) Math.hypot(toActorX, toActorZ);
        if (separation <= 0.001f) return;
        float normalX = toActorX / separation;
        float normalZ = toActorZ / separation;
        float velocityX = (dx - yawDelta * colliderZ) / dt;
        float velocityZ = (dz + yawDelta * colliderX) / dt;
        float closing = velocityX * normalX + velocityZ * normalZ;
        boolean markImpact = markEffects != null;
        if (!markImpact) {
            // Non-mark bodies scale impact by footprint. A half-area of 0.13 or less keeps 52% of
            // the closing speed, and 1.46 or more keeps all of it.
            float larger = clampUnit((halfWidth * halfLength - 0.13f) / 1.33f);
            closing *= 0.52f + 0.48f * larger;
        }
        if (closing < 0.75f || !finite(closing)) return;
        // Mark sweeps test sight from the body origin; others test from just outside the contact
        // point.
        float sightX = markImpact ? originX : originX + colliderX + normalX * 0.085f;
        float sightZ = markImpact ? originZ : originZ + colliderZ + normalZ * 0.085f;
        if (actor.mountedMotorcycle != null) {
            if (closing >= 3.7f && environment.lineClear(sightX, originY + 1.34f, sightZ,
                    actor.x, actor.y + 1.34f, actor.z)) {
                // For example, closing 6.6 gives 0.999. The minimum at 3.7 is 0.68.
                float rideOff = clampUnit((closing - 3.7f) * 0.11f + 0.68f);
                actor.mountedMotorcycle.strikeMotorcycleRider(sightX, sightZ, rideOff);
            }
            return;
        }
        if (!environment.lineClear(sightX, originY + 0.58f, sightZ, actor.x, actor.y + 0.58f, actor.z)) return;
        float galloping = dt * 4.6f;
        float displacementSquared = dx * dx + dz * dz;
        // The mark only knocks a pedestrian out of the scene if it is fast, at closing ≥ 3.7 and
        // planar speed ≥ 4.6 per second. Slower mark hits fall through to an ordinary impact.
        if (markImpact && closing >= 3.7f && displacementSquared >= galloping * galloping) {
            markEffects.pedestrianImpact(actor.x, actor.y, actor.z, normalX, normalZ,
                    clampUnit((closing - 3.7f) / 3.4f));
            replaceAfterMarkImpact(actor);
            return;
        }
        float twist = velocityZ * normalX - velocityX * normalZ;
        beginImpact(actor, normalX, normalZ, twist, clampUnit((closing - 0.75f) / 9.25f), false);
    }

    private static void replaceAfterMarkImpact(Actor actor) {
        interruptDailyWork(actor, false);
        stopConversationMotion(actor);
        // Rivals stay in their slot, downed and flagged. Other actors give up their street slot,
        // and id -1 frees the actor slot, which every sweep skips.
        if (actor.kind == Kind.RIVAL) {
            actor.contactsLeft = 0;
            actor.state = State.DOWN;
            actor.replacedByImpact = true;
            return;
        }
        if (actor.street != null) {
            actor.street.actor = -1;
            actor.street = null;
        }
        actor.id = -1;
    }

    private void beginImpact(Actor actor, float normalX, float normalZ, float twist, float power,
                             boolean player) {
        // An actor in mid-flight keeps its jump floor and upward speed so the impact continues the
        // arc.
        boolean airborneSwap = actor.conversationJump == ConversationJump.FLIGHT;
        float activeFloor = airborneSwap ? actor.jumpFloor : actor.y;
        float activeRise = airborneSwap ? actor.jumpVelocity : 0f;
        if (actor.heightMove != null) {
            // The floor is probed just above the body. If nothing is found there, the lower end of
            // the height move is used.
            activeFloor = environment.bodyFloor(actor.x, actor.z, actor.y + 0.04f, 0f);
            if (!finite(activeFloor) || activeFloor > actor.y + 0.04f) {
                activeFloor = Math.min(actor.heightMove.startY, actor.heightMove.endY);
            }
            if (actor.heightMove.drop && actor.heightMove.time > actor.heightMove.load) {
                activeRise = actor.heightMove.verticalSpeed();
            }
            actor.heightMove = null;
        }
        actor.descentRecovery = 0f;
        if (mobility != null) mobility.remove(actor);
        interruptDailyWork(actor, true);
        stopConversationMotion(actor);
        float tangent = Math.max(-8f, Math.min(8f, twist));
        float spin = (0.11f + 0.12f * power) * tangent;
        // Player hits push 0.32..3.84; car hits push 0.62..4.17.
        float thrust = (player ? 3.52f : 3.55f) * power + (player ? 0.32f : 0.62f);
        float scale = actor.storyDog ? 0.72f : 1f;
        actor.vehicleVX = scale * (normalX * thrust - normalZ * spin);
        actor.vehicleVZ = scale * (normalZ * thrust + normalX * spin);
        // Lift only starts above power 0.37. The player's hit lifts less than a car's.
        actor.vehicleVY = (player ? 2.62f : 3.65f) * clampUnit((power - 0.37f) / 0.63f) * scale + activeRise;
        actor.vehicleAge = 0f;
        actor.vehicleDuration = 0.49f + 0.86f * power;
        actor.vehicleFloor = activeFloor;
        // A hit landing while the actor is already recovering keeps the first anchor, so the
        // return goes to the original spot.
        if (!actor.vehicleReturning) {
            actor.vehicleAnchorX = actor.x;
            actor.vehicleAnchorZ = actor.z;
        }
        actor.vehicleHeading = actor.heading;
        actor.vehicleReturning = false;
        actor.vehicleTilt = 0.14f + 0.86f * power;
        actor.vehicleTwist = Math.max(-1f, Math.min(1f, 0.12f * twist))
                * (0.26f + 0.92f * power);
        float velocityLength = (float) Math.hypot(actor.vehicleVX, actor.vehicleVZ);
        actor.impactX = velocityLength > 0.001f ? actor.vehicleVX / velocityLength : normalX;
        actor.impactZ = velocityLength > 0.001f ? actor.vehicleVZ / velocityLength : normalZ;
        // Ragdolls are only used for strong hits and while the budget allows.
        if (!actor.storyDog && power >= 0.54f && ragdollBudgetAvailable()) {
            if (actor.ragdoll == null) actor.ragdoll = new NpcRagdoll();
            actor.ragdoll.launch(actor.x, actor.y, actor.z, actor.heading, actor.phase, actor.swing,
                    actor.vehicleVX, actor.vehicleVY, actor.vehicleVZ,
                    actor.impactX, actor.impactZ, power, actor.vehicleTwist * 2.7f,
                    actor.kind == Kind.STORY || actor.street != null);
            actor.recoveryX = actor.x;
            actor.recoveryZ = actor.z;
        }
        actor.attackPose = 0f;
        actor.running = 0f;
        actor.swing = 0f;
        actor.speed = 0f;
        // A hit cancels a pending attack, and the actor resumes the chase.
        if (actor.state == State.WINDUP || actor.state == State.RECOVERY) {
            actor.state = State.CHASE;
            actor.senseIn = 0f;
        }
    }
}
