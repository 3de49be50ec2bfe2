package ru.daltezo.walk;

final class NpcSystem {
    enum Kind { HUMAN, RIVAL, STORY, TRAFFIC }

    enum Cue { NONE, BUMP, STARTLE, RETREAT, FLEE, WARN, SHELTER, RECOVER }

    enum State {
        PAUSE, TURN, WALK, // ordinary life
        STARTLED, RETREAT, HOLD, LURK, ALERT, CHASE, SEARCH, RETURN, // hostility
        WINDUP, RECOVERY, // attack
        STAGGER, FALL, DOWN // contact reaction
    }

    private enum ConversationJump { NONE, PREPARE, FLIGHT, LANDING }

    /**
     * Radians from the blocked bearing, roughly 86, 110 and 137 degrees.
     */
    private static final float[] DETOUR_ANGLES = {1.50F, 1.92F, 2.40F};
    private static final float[] DETOUR_RANGES = {1.40F, 0.68F};

    private final Environment environment;

    // Last noise broadcast; the revision lets each actor react to it only once.
    private float noiseTime, noiseX, noiseY, noiseZ, noiseRadius;
    private int noiseRevision;

    private final Actor[] actors = new Actor[49];

    interface Environment {
        float floor(float x, float z);
        boolean canOccupy(float x, float z, float radius, float currentFloor);
        boolean lineClear(float ax, float ay, float az, float bx, float by, float bz);
        default float bodyFloor(float x, float z, float currentFloor, float radius) {
            return floor(x, z);
        }
        default boolean bodyClear(float x, float y, float z, float radius) {
            return canOccupy(x, z, radius, floor(x, z));
        }
        default boolean bodyClear(float x, float y, float z, float radius,
                                  RideSystem.Vehicle mountedSource) {
            return bodyClear(x, y, z, radius);
        }
    }

    @FunctionalInterface
    interface HeroDamage { void hit(int damage, float sourceX, float sourceZ); }

    private void senseNoise(Actor a, boolean engaged, boolean survival) {
        if (noiseTime <= 0.0F || a.lastHeard == noiseRevision || a.unseen < 0.45F
                || retryBlocked(a, noiseX, noiseZ, survival)) {
            return;
        }
        // Marked as heard before the height and range checks, so an actor out of range stays deaf
        // to this broadcast even if it moves closer.
        a.lastHeard = noiseRevision;
        if (Math.abs(a.y - noiseY) > 1.35F || !withinLeash(a, noiseX, noiseZ)) {
            return;
        }
        float soundDistance = distance2(a.x, a.z, noiseX, noiseZ);
        if (soundDistance > noiseRadius * noiseRadius) {
            return;
        }
        // A blocked line of sound muffles the noise.
        boolean clear = environment.lineClear(a.x, a.y + 1.24F, a.z, noiseX, noiseY + 0.8F, noiseZ);
        // Example: a radius-10 noise behind cover is heard only within 4.3.
        float effective = clear ? noiseRadius : noiseRadius * 0.43F;
        if (soundDistance > effective * effective) {
            return;
        }
        // 0.5625 is 0.75 squared. Noise within 0.75 of the current goal is not a new point.
        boolean newPoint = distance2(a.goalX, a.goalZ, noiseX, noiseZ) >= 0.5625F;
        boolean resume = a.state == State.SEARCH && a.scanning;
        // A searching actor ignores noise at its current goal. While scanning, it moves to a new
        // point only once.
        if (a.state == State.SEARCH && (!newPoint || resume && a.relocated)) {
            return;
        }
        a.goalX = noiseX;
        a.goalZ = noiseZ;
        a.retrySight = 0.0F;
        if (!engaged) {
            alert(a);
        } else if (resume) {
            a.scanning = false;
            a.relocated = true;
            a.timer = searchDuration(a);
            resetNavigation(a);
        }
    }

    private Actor livingHuman(int id) {
        if (id < 0) {
            return null;
        }
        for (Actor a : actors) {
            if (a.id == id && a.livingHuman() && !a.reactingToImpact()) {
                return a;
            }
        }
        return null;
    }

    private boolean startAttack(Actor a, float hx, float hy, float hz, boolean heroTargetable) {
        boolean ready;
        // -2 targets the hero. Negative ids never resolve to an actor in livingHuman().
        if (a.targetId == -2) {
            ready = heroTargetable && strikable(a, hx, hy, hz, 1.0F, 0.76F);
        } else {
            Actor target = livingHuman(a.targetId);
            ready = target != null && strikable(a, target.x, target.y, target.z, 1.0F, 0.76F);
        }
        if (!ready) {
            return false;
        }
        a.state = State.WINDUP;
        a.timer = windupSeconds(a);
        a.attackPose = -0.08F;
        a.speed = 0.0F;
        return true;
    }

    private void tickAttack(Actor a, float dt, float hx, float hy, float hz, boolean heroTargetable,
                            HeroDamage heroDamage) {
        a.speed = 0.0F;
        a.timer = Math.max(0.0F, a.timer - dt);
        if (a.state == State.RECOVERY) {
            // Eases from the 1.0 set at impact back to 0 as the timer runs out.
            a.attackPose = smooth(a.timer / recoverySeconds(a));
            if (a.timer == 0.0F) {
                a.state = State.CHASE;
                a.senseIn = 0.0F;
            }
            return;
        }
        if (a.timer > 0.0F) {
            // Draw back for most of the windup, then swing through.
            float progress = 1.0F - a.timer / windupSeconds(a);
            // Both branches give -1.0 at progress 0.72, so the pose has no jump: -0.08 to -1.0
            // over the draw, then -1.0 to +1.0 over the last 28%.
            a.attackPose = progress <= 0.72F ? -0.08F - smooth(progress / 0.72F) * 0.92F
                    : -1.0F + smooth((progress - 0.72F) / 0.28F) * 2.0F;
            return;
        }
        a.state = State.RECOVERY;
        a.timer = recoverySeconds(a);
        a.attackPose = 1.0F;
        if (a.targetId == -2) {
            // Landing the hit uses a longer reach (1.04) and a wider cone (0.62) than starting the
            // windup did (1.0, 0.76), so a target that shifted a little during the windup can
            // still be hit.
            if (heroTargetable && strikable(a, hx, hy, hz, 1.04F, 0.62F)) {
                heroDamage.hit(25, a.x, a.z);
            }
        } else {
            Actor target = livingHuman(a.targetId);
            if (target != null && strikable(a, target.x, target.y, target.z, 1.04F, 0.62F)) {
                hurtHuman(target, a);
            }
        }
    }

    private boolean strikable(Actor a, float x, float y, float z, float reach, float forward) {
        float dx = x - a.x;
        float dz = z - a.z;
        float d2 = dx * dx + dz * dz;
        return sameAttackLevel(a, y) && d2 <= reach * reach
                && sine(a.heading) * dx - cosine(a.heading) * dz >= (float) Math.sqrt(d2) * forward
                && environment.lineClear(a.x, a.y + 0.99F, a.z, x, y + 0.99F, z);
    }

    private static boolean sameAttackLevel(Actor a, float y) {
        return Math.abs(a.y - y) <= 0.45F;
    }

    private void hurtHuman(Actor a, Actor attacker) {
        a.health = Math.max(0, a.health - 25);
        if (a.health == 0) {
            interruptDailyWork(a, false);
            // A body dying mid-jump drops to its jump floor.
            if (a.conversationJump == ConversationJump.FLIGHT) {
                a.y = a.jumpFloor;
            }
            if (a.heightMove != null) {
                float support = environment.bodyFloor(a.x, a.z, a.y + 0.04F, 0.0F);
                // Snaps to the support only if it is not above the body, so a death never lifts
                // it.
                if (finite(support) && support <= a.y + 0.04F) {
                    a.y = support;
                }
                a.heightMove = null;
            }
            stopConversationMotion(a);
            a.descentRecovery = 0.0F;
            setImpact(a, attacker.x, attacker.z);
            beginFall(a);
            return;
        }
        // The escape point is recorded on the first danger only. Later hits keep it.
        if (a.dangerId < 0) {
            a.escapeX = a.x;
            a.escapeZ = a.z;
        }
        a.dangerId = attacker.id;
        a.dangerX = attacker.x;
        a.dangerY = attacker.y;
        a.dangerZ = attacker.z;
        a.dangerMissing = 0.0F;
        // The slot is used as a bit index in a long, so the 49 slots fit its 64 bits. More than 64
        // slots would wrap the shift onto a lower bit.
        for (int slot = 0; slot < actors.length; slot++) {
            if (actors[slot] == attacker) {
                a.visibleDangers |= 1L << slot;
                break;
            }
        }
        a.shortStep = true;
        a.sheltered = false;
        planEscape(a);
        startle(a, 1.0F);
    }

    private static float windupSeconds(Actor a) {
        // appearance & 3 is 0 to 3, giving windups of 0.5 to 0.635 seconds.
        return (a.appearance & 3) * 0.045F + 0.5F;
    }

    private static float recoverySeconds(Actor a) {
        // Recovery lasts 0.72 to 0.885 seconds.
        return (a.appearance & 3) * 0.055F + 0.72F;
    }

    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static void alert(Actor a) {
        a.state = State.ALERT;
        resetNavigation(a);
        a.timer = (a.appearance & 3) * 0.065F + 0.31F;
    }

    private static void searchAtLastContact(Actor a) {
        a.state = State.SEARCH;
        a.scanning = a.relocated = false;
        a.stalled = 0.0F;
        a.timer = searchDuration(a);
    }

    private static float searchDuration(Actor a) {
        float distance = (float) Math.hypot(a.goalX - a.x, a.goalZ - a.z);
        // Clamped to 3.1..10 seconds. Example: 6 away at pace 2 gives 6 / 1.5 + 0.85 = 4.85.
        return Math.max(3.1F, Math.min(10.0F, distance / (a.pace * 0.75F) + 0.85F));
    }

    private void follow(Actor a, float dt, float cruise, float gap, float heroX, float heroY, float heroZ) {
        float goalDistance = (float) Math.hypot(a.goalX - a.x, a.goalZ - a.z);
        a.detourRetry = Math.max(0.0F, a.detourRetry - dt);
        // 0.3025 is 0.55 squared. A goal that moved this far restarts progress tracking.
        if (distance2(a.goalX, a.goalZ, a.progressX, a.progressZ) > 0.3025F) {
            a.progressX = a.goalX;
            a.progressZ = a.goalZ;
            a.closest = goalDistance;
        }
        if (goalDistance <= gap + 0.025F) {
            if (a.state == State.CHASE && goalDistance > 0.12F) {
                turn(a, bearing(a.goalX - a.x, a.goalZ - a.z), 4.4F * dt);
            }
            a.speed = a.stalled = a.detourTime = 0.0F;
            return;
        }
        a.detourTime = Math.max(0.0F, a.detourTime - dt);
        // Within 0.16 of the detour point (0.0256 squared), the detour ends.
        if (distance2(a.x, a.z, a.detourX, a.detourZ) < 0.0256F) {
            a.detourTime = 0.0F;
        }
        boolean detour = a.detourTime > 0.0F;
        float dx = (detour ? a.detourX : a.goalX) - a.x;
        float dz = (detour ? a.detourZ : a.goalZ) - a.z;
        float bearing = bearing(dx, dz);
        // Goal travel tolerates 0.61 of reported turn before standing still, because it walks
        // along the current heading. A detour walks exactly along its bearing, so it needs 0.12.
        if (turn(a, bearing, (a.kind != Kind.RIVAL ? 3.3F : 4.4F) * dt) > (!detour ? 0.61F : 0.12F)) {
            a.speed = 0.0F;
            a.stalled += dt;
            return;
        }
        float limit = detour ? (float) Math.hypot(dx, dz) : goalDistance - gap;
        // Slows near the target. Example: 0.5 left gives 2.4 * 0.5 + 0.31 = 1.51, unless cruise is
        // lower.
        float speed = Math.min(cruise, 2.4F * limit + 0.31F);
        if (!advance(a, dt, speed, limit, detour ? bearing : a.heading, heroX, heroY, heroZ)) {
            a.detourTime = 0.0F;
            // A blocked step tries a new detour at most every 0.24 seconds.
            if (!detour && a.detourRetry == 0.0F) {
                a.detourRetry = 0.24F;
                startDetour(a, bearing);
            }
        }
        float after = (float) Math.hypot(a.progressX - a.x, a.progressZ - a.z);
        a.stalled += dt;
        // Stalled time only resets when the actor gets at least 0.045 closer than its best
        // distance so far.
        if (after < a.closest - 0.045F) {
            a.closest = after;
            a.stalled = 0.0F;
        }
    }

    private void startDetour(Actor a, float bearing) {
        int side = a.detourSide;
        // Try the preferred side first, then the other one.
        for (int attempt = 0; attempt < 2; attempt++, side = -side) {
            for (float length : DETOUR_RANGES) {
                for (float angle : DETOUR_ANGLES) {
                    float heading = bearing + side * angle;
                    float x = a.x + sine(heading) * length;
                    float z = a.z - cosine(heading) * length;
                    if (a.kind == Kind.RIVAL && !withinLeash(a, x, z) || !walkablePath(a, x, z)) {
                        continue;
                    }
                    a.detourX = x;
                    a.detourZ = z;
                    a.detourSide = side;
                    a.detourTime = 2.7F;
                    return;
                }
            }
        }
    }

    private static boolean withinLeash(Actor a, float x, float z) {
        // A point must lie inside the courier territory and within 17, or 46 with a courier path,
        // of home.
        float radius = a.courierPath == null ? 17.0F : 46.0F;
        return a.insideCourierTerritory(x, z) && distance2(a.homeX, a.homeZ, x, z) < radius * radius;
    }

    private static void goHome(Actor a) {
        a.targetId = -1;
        resetPatrol(a);
        setDestination(a, a.homeX, a.homeZ, State.RETURN);
    }

    private static void setDestination(Actor a, float x, float z, State state) {
        a.state = state;
        a.goalX = x;
        a.goalZ = z;
        resetNavigation(a);
    }

    private static void resetNavigation(Actor a) {
        a.progressX = a.goalX;
        a.progressZ = a.goalZ;
        a.closest = Float.POSITIVE_INFINITY;
        a.stalled = a.detourTime = a.detourRetry = 0.0F;
    }

    private boolean advance(Actor a, float dt, float targetSpeed, float limit, float direction, float heroX,
                            float heroY, float heroZ) {
        // Capped at limit so a step never passes the stopping point.
        float distance = Math.min(approach(a.speed, targetSpeed, 3.3F * dt) * dt, limit);
        float x = a.x;
        float z = a.z;
        float forwardX = sine(direction);
        float forwardZ = -cosine(direction);
        if (!move(a, forwardX * distance, forwardZ * distance, heroX, heroY, heroZ)) {
            a.stepClearance = 0.0F;
            a.speed = 0.0F;
            return false;
        }
        float traveled = (float) Math.hypot(a.x - x, a.z - z);
        // Speed comes from the distance actually covered, not the requested speed.
        a.speed = traveled / dt;
        float probe = a.kind == Kind.RIVAL ? 0.16F : 0.255F;
        a.stepClearance = canOccupy(a.x + forwardX * probe, a.z + forwardZ * probe, 0.3F, a.y)
                ? approach(a.stepClearance, 1.0F, 7.0F * dt) : 0.0F;
        float stride;
        if (a.kind == Kind.RIVAL) {
            // Example: appearance bits 2 at speed 2.97 gives 1.18 + 0.30 + 0.32 = 1.80.
            stride = (a.appearance & 3) * 0.15F + 1.18F + clampUnit((a.speed - 1.72F) / 1.25F) * 0.32F;
        } else {
            stride = clampUnit((a.speed - 1.18F) / 1.28F) * 0.45F + 1.19F;
        }
        // Wraps once, so phase stays in [0, 1) while one tick travels less than a stride.
        a.phase += traveled / stride;
        if (a.phase >= 1.0F) {
            a.phase -= 1.0F;
        }
        return traveled > 1e-05F;
    }

    private boolean move(Actor a, float dx, float dz, float heroX, float heroY, float heroZ) {
        float x = a.x + dx;
        float z = a.z + dz;
        // Never step closer into the hero's body.
        if (Math.abs(a.y - heroY) < 1.45F && distance2(x, z, heroX, heroZ) < 0.37210003F
                && distance2(x, z, heroX, heroZ) <= distance2(a.x, a.z, heroX, heroZ)) {
            return false;
        }
        // A rival past its leash may still move if the step does not take it farther from home.
        if (a.kind == Kind.RIVAL && !withinLeash(a, x, z)
                && distance2(x, z, a.homeX, a.homeZ) >= distance2(a.x, a.z, a.homeX, a.homeZ)) {
            return false;
        }
        boolean dailyRoute = onDailyRoute(a) || a.mobilityTrip != null;
        boolean offStreet = isGuiding(a) || a.returnFromGuide != null || dailyRoute || a.outingHeld;
        if (a.street != null && !a.vehicleReturning && !offStreet && !a.street.contains(x, z)) {
            return false;
        }
        float y = offStreet ? environment.bodyFloor(x, z, a.y + 0.18F, 0.3F) : environment.floor(x, z);
        if (validStep(x, z, a.y, y) && !occupied(a, x, y, z, 0.3F) && (!dailyRoute || dailyWalkVolumeClear(x, y, z))) {
            a.x = x;
            a.y = y;
            a.z = z;
            return true;
        }
        return false;
    }

    private boolean validStep(float x, float z, float fromY, float toY) {
        // A non-finite floor means no ground and rejects the step. Steps may rise 0.18 and drop
        // 0.34 at most.
        return finite(toY) && toY - fromY <= 0.18F && toY - fromY >= -0.34F && canOccupy(x, z, 0.3F, fromY);
    }

    private boolean occupied(Actor ignored, float x, float y, float z, float radius) {
        // Other bodies are treated as radius 0.3. Bodies 1.45 or more apart vertically never
        // block, and downed non-rivals do not block at all.
        float gap = 0.3F + radius;
        for (Actor other : actors) {
            if (other != ignored && other.id >= 0 && !other.replacedByImpact && !other.storyOnMark
                    && !other.inResidentTransport() && (other.kind != Kind.TRAFFIC || !other.onBicycle)
                    && (other.kind == Kind.RIVAL || other.state != State.DOWN) && !(Math.abs(other.y - y) >= 1.45F)
                    && distance2(x, z, other.x, other.z) < gap * gap) {
                return true;
            }
        }
        return false;
    }

    int findRingContact(float heroX, float heroY, float heroZ, float ringX, float ringY, float ringZ, float ringRadius) {
        // Non-finite input or a radius of zero or less finds no contact.
        if (!finite(heroX) || !finite(heroY) || !finite(heroZ) || !finite(ringX) || !finite(ringY) || !finite(ringZ)
                || !finite(ringRadius) || ringRadius <= 0.0F) {
            return -1;
        }
        double best = Double.POSITIVE_INFINITY;
        int target = -1;
        for (Actor a : actors) {
            if (!canReact(a) || Math.abs(a.y - heroY) > 0.9F) {
                continue;
            }
            double dx = (double) a.x - ringX;
            double dz = (double) a.z - ringZ;
            double d = dx * dx + dz * dz;
            // Keeps the nearest actor whose body the blade reaches and whose torso the hero can
            // see. A tie keeps the actor found first, because an equal distance fails the check.
            if (!(d >= best) && bladeOverlaps(a, d, ringY, ringRadius)) {
                float torso = a.mountedMotorcycle == null ? 0.98F : 1.36F;
                if (environment.lineClear(heroX, heroY + torso, heroZ, a.x, a.y + torso, a.z)) {
                    best = d;
                    target = a.id;
                }
            }
        }
        return target;
    }

    static boolean bladeOverlaps(Actor actor, double horizontalSquared, float bladeY, float radius) {
        // 0.3 is the body radius. Vertical distance is zero while the blade height is within the
        // body span, from y + bottom to y + 1.65.
        double horizontal = Math.max(0.0, Math.sqrt(horizontalSquared) - 0.3F);
        float bottom = actor.mountedMotorcycle == null ? 0.25F : 0.58F;
        double vertical = Math.max(0.0, Math.max(actor.y + bottom - bladeY, bladeY - (actor.y + 1.65F)));
        return horizontal * horizontal + vertical * vertical <= (double) radius * radius;
    }

    static boolean inMeleeReach(Runner hero, Actor target, float reach) {
        float dx = target.x - hero.x;
        float dz = target.z - hero.z;
        float distance = dx * dx + dz * dz;
        return distance <= reach * reach && Math.abs(target.y - hero.y) <= 0.62F
                && sine(hero.heading) * dx - cosine(hero.heading) * dz >= (float) Math.sqrt(distance) * 0.49F;
    }

    boolean punchRival(Runner hero, float reach, int damage) {
        float best = Float.POSITIVE_INFINITY;
        Actor target = null;
        for (Actor actor : actors) {
            if (canReact(actor) && inMeleeReach(hero, actor, reach)) {
                float distance = distance2(hero.x, hero.z, actor.x, actor.z);
                float torso = actor.mountedMotorcycle == null ? 1.0F : 1.36F;
                if (!(distance >= best)
                        && environment.lineClear(hero.x, hero.y + torso, hero.z, actor.x, actor.y + torso, actor.z)) {
                    best = distance;
                    target = actor;
                }
            }
        }
        if (target == null) {
            return false;
        }
        // Damage of 15 or more counts as two contacts and a longer stagger.
        boolean heavy = damage >= 15;
        return applyContact(target, hero.x, hero.z, heavy ? 2 : 1, heavy ? 0.35F : 0.21F);
    }

    boolean applyContact(int id, float sourceX, float sourceZ) {
        if (id < 0 || !finite(sourceX) || !finite(sourceZ)) {
            return false;
        }
        for (Actor a : actors) {
            if (a.id == id && canReact(a)) {
                return applyContact(a, sourceX, sourceZ, 1, 0.56F);
            }
        }
        return false;
    }

    private boolean applyContact(Actor actor, float sourceX, float sourceZ, int force, float stagger) {
        RideSystem.Vehicle bike = actor.mountedMotorcycle;
        if (bike != null) {
            // A mounted rider's reaction is left to the bike. Contacts still count down, but no
            // stagger or fall starts here.
            if (!bike.strikeMotorcycleRider(sourceX, sourceZ, force > 1 ? 0.87F : 0.7F)) {
                return false;
            }
            actor.contactsLeft = Math.max(0, actor.contactsLeft - force);
            return true;
        }
        setImpact(actor, sourceX, sourceZ);
        actor.contactsLeft = Math.max(0, actor.contactsLeft - force);
        if (actor.contactsLeft == 0) {
            beginFall(actor);
        } else {
            actor.state = State.STAGGER;
            actor.timer = stagger;
        }
        return true;
    }

    private static void setImpact(Actor a, float sourceX, float sourceZ) {
        double dx = (double) a.x - sourceX;
        double dz = (double) a.z - sourceZ;
        double distance = Math.hypot(dx, dz);
        // Without a usable direction the body is pushed backwards.
        a.impactX = distance > 0.001 ? (float) (dx / distance) : -sine(a.heading);
        a.impactZ = distance > 0.001 ? (float) (dz / distance) : cosine(a.heading);
        a.attackPose = 0.0F;
        a.recoil = 0.0F;
        a.speed = 0.0F;
    }

    private void beginFall(Actor a) {
        a.state = State.FALL;
        a.timer = 0.68F;
        a.fallExtent = fallExtent(a);
        a.guard = 0.0F;
        a.startle = 0.0F;
        a.lookYaw = 0.0F;
        emit(a, Cue.NONE);
    }

    private static boolean canReact(Actor a) {
        // Only mounted actors and rivals with contacts left react, and never twice during one
        // stagger.
        return a.id >= 0 && (a.mountedMotorcycle != null || a.kind == Kind.RIVAL && a.contactsLeft > 0)
                && a.state != State.STAGGER && !a.reactingToImpact();
    }

    private float fallExtent(Actor a) {
        return fallExtent(a, 0.272F, a.y);
    }
}
