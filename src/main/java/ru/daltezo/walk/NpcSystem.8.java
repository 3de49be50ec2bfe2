package ru.daltezo.walk;

final class NpcSystem {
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

    enum Cue {
        NONE,
        BUMP,
        STARTLE,
        RETREAT,
        FLEE,
        WARN,
        SHELTER,
        RECOVER
    }

    /**
     * visibleDangers keeps one bit per slot of this array in a long, so the array must stay at 64
     * entries or fewer.
     */
    private final Actor[] actors = new Actor[49];
    /**
     * Minute of the day used to pick each resident's activity; 12 * 60 is noon.
     */
    private int residentMinute = 12 * 60;
    private final Environment environment;

    private enum SocialMotion {
        NONE,
        GIVE_SPACE,
        BRACE,
        FLEE
    }

    private enum ConversationJump {
        NONE, PREPARE, FLIGHT, LANDING
    }

    private void tickHuman(Actor actor, float dt, float px, float py, float pz) {
        senseDanger(actor, dt);
        // Counts down to zero; a finished drop sets it back to 0.22 s.
        actor.descentRecovery = Math.max(0.0f, actor.descentRecovery - dt);
        float targetAlert = actor.state == NpcSystem.State.STARTLED
            || actor.state == NpcSystem.State.RETREAT
            || actor.state == NpcSystem.State.HOLD
            ? actor.alarm : 0.0f;
        // Guard rises at 6 per second but relaxes at only 1.8 per second.
        float guardRate = targetAlert > actor.guard ? 6.0f : 1.8f;
        // Sheltered actors only raise their guard part of the way.
        float guardTarget = actor.sheltered ? 0.56f * targetAlert : targetAlert;
        actor.guard = approach(actor.guard, guardTarget, guardRate * dt);
        actor.startle = approach(actor.startle, 0.0f, 4.9f * dt);
        NpcResidents.Activity activity = actor.resident.at(residentMinute);
        float targetLook = 0.0f;
        if (actor.state == NpcSystem.State.PAUSE && actor.readyToTalk()) {
            targetLook = activity.glance * sine(actor.elapsed * 1.05f);
        }
        if ((actor.state == NpcSystem.State.RETREAT || actor.state == NpcSystem.State.HOLD)
            && actor.dangerId >= 0) {
            float threat = wrapAngle(bearing(actor.dangerX - actor.x, actor.dangerZ - actor.z)
                - actor.heading);
            // Scan swings between 0.25 and 1.0, so the head sweeps toward the threat without
            // always reaching it.
            float scan = 0.25f + 0.75f * (0.5f + 0.5f * sine(actor.elapsed * 4.7f));
            // Threat bearing is clamped to plus or minus 1.15 rad before scaling.
            targetLook = scan * Math.max(-1.15f, Math.min(1.15f, threat));
        }
        actor.lookYaw = approach(actor.lookYaw, targetLook, 3.8f * dt);
        // The early returns below are in priority order, and whichever claims the tick stops the
        // rest. A height move beats everything, and it cancels work and social state on every tick
        // while it runs.
        if (actor.heightMove != null) {
            interruptDailyWork(actor, true);
            clearSocialState(actor);
            tickHeightMove(actor, dt, px, py, pz);
            return;
        }
        if (isGuiding(actor) && tickGuide(actor, dt, px, py, pz)) {
            return;
        }
        // A held outing with a calm mood freezes the actor in place.
        if (actor.outingHeld && actor.mood == NpcAgent.Mood.CALM) {
            return;
        }
        if (tickMeetingWalk(actor, dt, px, py, pz)) {
            return;
        }
        if (tickDailyWork(actor, dt, px, py, pz)) {
            return;
        }
        if (tickConversationMotion(actor, dt, px, py, pz)) {
            return;
        }
        if (returnFromGuide(actor, dt, px, py, pz)) {
            return;
        }
        if (tickAgencyActivity(actor, dt, px, py, pz)) {
            return;
        }
        // RETURN is excluded so a returning actor keeps using follow instead of the height route.
        if (actor.street != null && actor.street.heightLinks != 0 && actor.readyToTalk()
            && actor.state != NpcSystem.State.RETURN) {
            followHeightRoute(actor, dt, px, py, pz);
            return;
        }

        switch (actor.state) {
        case STARTLED:
            actor.timer = Math.max(0.0f, actor.timer - dt);
            // Progress reaches 1 as the timer hits zero, so the sine pulse peaks at alarm halfway
            // through the last 0.24 s and then falls back to zero.
            float progress = 1.0f - actor.timer / 0.24f;
            actor.startle = actor.alarm * sine(progress * (float) Math.PI);
            turn(actor, actor.faceHeading, 5.8f * dt);
            // Exact comparison works because the timer is clamped at zero above.
            if (actor.timer == 0.0f) {
                actor.startle = 0.0f;
                if (actor.responseSpeed > 0.0f) {
                    actor.state = NpcSystem.State.RETREAT;
                    actor.timer = actor.shortStep ? 1.7f : 3.5f;
                } else {
                    hold(actor, Cue.NONE);
                }
            }
            break;
        case RETREAT:
            retreat(actor, dt, px, py, pz);
            break;
        case HOLD:
            watch(actor, dt);
            break;
        case PAUSE:
            actor.timer -= dt;
            if (actor.timer <= 0.0f) {
                choosePatrol(actor);
            }
            break;
        case RETURN:
            follow(actor, dt, 0.98f, 0.14f, px, py, pz);
            // 0.0361 is 0.19 squared, so arrival is within 0.19 m. Being stalled more than 2.6 s
            // also ends the return.
            if (distance2(actor.x, actor.z, actor.goalX, actor.goalZ) <= 0.0361f
                || actor.stalled > 2.6f) {
                pause(actor, 0.45f);
            }
            break;
        case TURN:
            float desired = bearing(actor.goalX - actor.x, actor.goalZ - actor.z);
            // Walking starts once the heading error returned by turn is at most 0.09 rad.
            if (turn(actor, desired, 1.95f * dt) <= 0.09f) {
                actor.state = NpcSystem.State.WALK;
            }
            break;
        case WALK:
            float gx = actor.goalX - actor.x;
            float gz = actor.goalZ - actor.z;
            float distance = (float) Math.sqrt(gx * gx + gz * gz);
            if (distance <= 0.14f) {
                pause(actor, (0.75f + 1.25f * actor.nextFloat()) * activity.pause);
            } else {
                desired = bearing(gx, gz);
                turn(actor, desired, 1.95f * dt);
                // appearance & 3 gives 0 to 3, so the base pace runs from 0.98 to 1.175 before
                // activity scaling.
                float cruiseSpeed = (0.98f + (actor.appearance & 3) * 0.065f) * activity.pace;
                if (actor.residentJogger() && actor.street != null && actor.street.heightLinks == 0) {
                    cruiseSpeed = 2.62f;
                }
                if (actor.activityLeft > 0.0f && actor.chosenActivity == NpcAgency.Action.HURRY) {
                    cruiseSpeed += 0.28f;
                }
                // The actor slows near the goal. At 0.5 m the cap is 0.5 * 1.55 + 0.23 = 1.005.
                float speed = Math.min(cruiseSpeed, distance * 1.55f + 0.23f);
                // Off-street walkers keep their current heading.
                float routeHeading = actor.street == null ? actor.heading : desired;
                // A blocked step reverses the street, when there is one, and waits 0.22 to 0.6 s.
                if (!advance(actor, dt, speed, distance, routeHeading, px, py, pz)) {
                    if (actor.street != null) {
                        reverseStreet(actor);
                    }
                    pause(actor, 0.22f + 0.38f * actor.nextFloat());
                }
            }
            break;
        default:
            break;
        }
    }

    private void followHeightRoute(Actor actor, float dt, float px, float py, float pz) {
        // The pause timer is only consumed here while paused; any other state falls through at
        // once.
        if (actor.state == NpcSystem.State.PAUSE && (actor.timer -= dt) > 0.0f) {
            return;
        }
        boolean heightTransition = actor.street.hasHeightLink(actor.streetTarget);
        // Points are flat x,z pairs and streetTarget indexes an x. At a height link the actor
        // first walks to the previous pair, which needs streetTarget of at least 2.
        int entrance = heightTransition ? actor.streetTarget - 2 : actor.streetTarget;
        float[] points = actor.street.points;
        float gx = points[entrance] - actor.x;
        float gz = points[entrance + 1] - actor.z;
        float distance = (float) Math.hypot(gx, gz);
        if (distance <= 0.025f) {
            if (!heightTransition) {
                advanceHeightRoute(actor);
                pause(actor, 0.1f);
            } else {
                float transitionHeading = bearing(
                    points[actor.streetTarget] - actor.x, points[actor.streetTarget + 1] - actor.z);
                if (turn(actor, transitionHeading, 2.8f * dt) <= 0.04f) {
                    actor.heightMove = planHeightMove(
                        actor, points[actor.streetTarget], points[actor.streetTarget + 1],
                        px, py, pz);
                    // A failed plan waits 0.65 s before the next try.
                    pause(actor, actor.heightMove == null ? 0.65f : 0.0f);
                }
            }
            return;
        }
        float desired = bearing(gx, gz);
        actor.state = NpcSystem.State.TURN;
        // Beyond 0.12 rad the actor turns in place without moving.
        if (turn(actor, desired, 2.8f * dt) > 0.12f) {
            actor.speed = 0.0f;
            return;
        }
        actor.state = NpcSystem.State.WALK;
        float speed = Math.min(1.25f, distance * 1.6f + 0.25f);
        if (!advance(actor, dt, speed, distance, desired, px, py, pz)) {
            pause(actor, 0.4f);
        }
    }

    private static void advanceHeightRoute(Actor actor) {
        // The index wraps to 2, not 0, so pair 0 is never a target. With 10 floats the targets run
        // 4, 6, 8, 2, and so on.
        actor.streetTarget = actor.streetTarget == actor.street.points.length - 2
            ? 2 : actor.streetTarget + 2;
    }

    private HeightMove planHeightMove(
        Actor actor,
        float x,
        float z,
        float px,
        float py,
        float pz
    ) {
        // Probing from 1.3 + 0.025 above the feet finds a floor up to 1.3 higher.
        float endY = environment.bodyFloor(x, z, actor.y + 1.3f + 0.025f, 0.0f);
        float rise = endY - actor.y;
        boolean connectedRise = finite(endY);
        // Only climbs of 0.34 to 1.3 and drops of 0.34 to 1.25 are planned. A missing floor, or
        // any other rise, yields null.
        if (connectedRise && !(rise > 1.3f)
            && !(rise < -1.25f)
            && !(Math.abs(rise) < 0.34f)) {
            if (!stableSupport(actor.x, actor.y, actor.z)) {
                return null;
            }
            if (!stableSupport(x, endY, z)) {
                return null;
            }
            HeightMove move = new HeightMove(actor, x, endY, z);
            return clearHeightMove(actor, move, px, py, pz) ? move : null;
        }
        return null;
    }

    /** Checks the move's reach and samples its whole path for a clear body volume. */
    private boolean clearHeightMove(Actor actor, HeightMove move, float px, float py, float pz) {
        if (!finite(move.duration) || move.duration <= 0.0f) {
            return false;
        }
        float distance = (float) Math.hypot(move.endX - actor.x, move.endZ - actor.z);
        // A drop may cover 2.8 m per second of air time, while other moves are limited to 1.35 m.
        float reach = move.drop ? move.airDuration * 2.8f : 1.35f;
        if (distance > reach) {
            return false;
        }
        // Samples the path about 90 times per second of move, including both ends because of the
        // <= bound.
        int probes = (int) Math.ceil(move.duration / 0.011111111f);
        for (int i = 0; i <= probes; i++) {
            if (!heightMoveClear(actor, move, move.duration * i / probes, px, py, pz)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the body to fit at the point and the floor there and at four inset neighbours to sit
     * at the same level.
     */
    private boolean stableSupport(float x, float floor, float z) {
        float half = 0.16f;
        // The probe starts 0.025 above the floor so a floor at exactly that level is found.
        float probeY = 0.025f + floor;
        return canOccupy(x, z, 0.3f, floor)
            && closeLevel(environment.bodyFloor(x, z, probeY, 0.0f), floor)
            && closeLevel(environment.bodyFloor(x - half, z, probeY, 0.0f), floor)
            && closeLevel(environment.bodyFloor(x + half, z, probeY, 0.0f), floor)
            && closeLevel(environment.bodyFloor(x, z - half, probeY, 0.0f), floor)
            && closeLevel(environment.bodyFloor(x, z + half, probeY, 0.0f), floor);
    }

    private static boolean closeLevel(float actual, float expected) {
        return Math.abs(actual - expected) <= 0.035f;
    }

    /** Checks the body volume, other actors and the hero at one sample of the move. */
    private boolean heightMoveClear(
        Actor actor,
        HeightMove move,
        float time,
        float px,
        float py,
        float pz
    ) {
        float x = move.x(time);
        float y = move.height(time);
        float z = move.z(time);
        return bodyVolumeClear(x, y, z)
            && !occupied(actor, x, y, z, 0.3f)
            && (!(Math.abs(y - py) < 1.45f) || !(distance2(x, z, px, pz) < 0.37210003f));
    }

    private void tickHeightMove(Actor actor, float dt, float px, float py, float pz) {
        HeightMove move = actor.heightMove;
        // Splits the frame into steps of at most 1/90 s to match the sampling in clearHeightMove.
        // With dt of zero the loop never runs.
        int samples = (int) Math.ceil(dt / 0.011111111f);
        float step = dt / samples;
        for (int i = 0; i < samples; i++) {
            // Backing out runs time toward 0, and the clamps make the endpoints exact.
            float next = move.backingOut
                ? Math.max(0.0f, move.time - step)
                : Math.min(move.duration, move.time + step);
            if (!heightMoveClear(actor, move, next, px, py, pz)) {
                // A drop past its loading phase cannot back out; it brakes into a nearby landing.
                if (move.drop && (move.time > move.load || move.load == 0.0f)) {
                    HeightMove landing = brakeDescent(actor, move, px, py, pz);
                    if (landing != null) {
                        actor.heightMove = landing;
                    }
                    return;
                }
                // Any other blocked move reverses and returns to its start on later ticks.
                move.backingOut = true;
                return;
            }
            actor.x = move.x(next);
            actor.y = move.height(next);
            actor.z = move.z(next);
            move.time = next;
            // Only an exact endpoint ends the move.
            if (next != 0.0f && next != move.duration) {
                continue;
            }
            actor.heightMove = null;
            // next > 0 means the move finished forward. Returning to time 0 means it backed out,
            // so the route stays put and the pause is longer.
            if (next > 0.0f && move.reachesDestination) {
                advanceHeightRoute(actor);
            }
            if (actor.readyToTalk()) {
                pause(actor, next > 0.0f ? 0.42f : 0.65f);
            }
            if (next > 0.0f && move.drop) {
                actor.descentRecovery = 0.22f;
            }
            return;
        }
    }

    /**
     * Looks beside, ahead of and behind a blocked drop for a lower, stable landing spot and returns
     * a clear landing move there, or null.
     */
    private HeightMove brakeDescent(
        Actor actor,
        HeightMove active,
        float px,
        float py,
        float pz
    ) {
        // Unit forward vector for the heading.
        float forwardX = sine(actor.heading);
        float forwardZ = -cosine(actor.heading);
        float coveredDrop = active.verticalSpeed();
        float recovery = actor.descentPoseTime();
        for (int close = 0; close < 5; close++) {
            // Candidate 0 is the current spot, 1 and 2 lie 0.38 m to either side, and 3 and 4 lie
            // 0.24 m ahead and behind.
            float centerRadius = close == 0 ? 0.0f : close < 3 ? 0.38f : 0.24f;
            float side = (close & 1) == 0 ? -1.0f : 1.0f;
            float replacementX = actor.x + side * centerRadius * (close < 3 ? forwardZ : forwardX);
            float replacementZ = actor.z + side * centerRadius * (close < 3 ? -forwardX : forwardZ);
            float endY = environment.bodyFloor(replacementX, replacementZ, actor.y + 0.025f, 0.0f);
            // Rejects spots that are higher, more than 1.6 below, or unstable.
            if (!finite(endY) || endY > actor.y || actor.y - endY > 1.6f
                || !stableSupport(replacementX, endY, replacementZ)) {
                continue;
            }
            // The landing still counts as arriving only if it ends at the original destination
            // level.
            boolean destination = closeLevel(endY, active.endY) && active.reachesDestination;
            HeightMove replacement = new HeightMove(
                actor, replacementX, endY, replacementZ, true, 0.0f, coveredDrop,
                recovery, destination);
            if (clearHeightMove(actor, replacement, px, py, pz)) {
                return replacement;
            }
        }
        return null;
    }

    /**
     * Runs listening, gestures, social motion and the conversation jump. A true return means
     * ordinary pedestrian movement must not also own this tick.
     */
    private boolean tickConversationMotion(
        Actor actor,
        float dt,
        float px,
        float py,
        float pz
    ) {
        boolean eligible = canConverseMotion(actor);
        // Conversation time only counts down while eligible, and is cleared otherwise.
        actor.conversationTime = eligible
            ? Math.max(0.0f, actor.conversationTime - dt) : 0.0f;
        boolean conversing = actor.conversationTime > 0.0f;
        // A jump in flight keeps running even when no longer eligible, so the actor is never left
        // mid-air.
        if (!eligible && actor.conversationJump != ConversationJump.FLIGHT) {
            stopConversationMotion(actor);
            return false;
        }
        ageSocialState(actor, dt);
        actor.gestureCooldown = Math.max(0.0f, actor.gestureCooldown - dt);

        float listenTarget = 0.0f;
        // Listening is full with no social motion, 0.45 while bracing, and off during any jump.
        if (conversing && actor.conversationJump == ConversationJump.NONE) {
            if (actor.socialMotion == SocialMotion.NONE) {
                listenTarget = 1.0f;
            }
            if (actor.socialMotion == SocialMotion.BRACE) {
                listenTarget = 0.45f;
            }
        }
        actor.socialListen = approach(actor.socialListen, listenTarget, 5.2f * dt);

        if (tickSocialMotion(actor, dt, px, py, pz)) {
            return true;
        }
        if (conversing && actor.gesture != NpcAgent.Gesture.POINT) {
            faceConversation(actor, dt, 5.1f);
        }
        if (actor.gesture != NpcAgent.Gesture.NONE) {
            float duration = actor.gesture == NpcAgent.Gesture.WAVE
                ? 0.98f
                : actor.gesture == NpcAgent.Gesture.POINT
                    ? 0.92f
                    : 0.66f;
            actor.gesturePhase = clampUnit(actor.gesturePhase + dt / duration);
            // clampUnit makes the exact value 1 reachable.
            if (actor.gesturePhase == 1.0f) {
                cancelGesture(actor);
            }
            actor.speed = 0.0f;
            return true;
        }
        if (actor.conversationJump == ConversationJump.PREPARE) {
            actor.jumpAge += dt;
            actor.speed = 0.0f;
            // A 0.16 s crouch before takeoff.
            if (actor.jumpAge < 0.16f) {
                return true;
            }
            float floor = openJumpFloor(actor);
            if (!finite(floor)) {
                // No usable jump floor: drop the jump and fall back to listening.
                actor.conversationJump = ConversationJump.NONE;
                return canConverseMotion(actor) && conversing;
            }
            // Time past the crouch is spent in flight this same tick. A jumpAge of 0.20 leaves
            // 0.04 s.
            dt = actor.jumpAge - 0.16f;
            actor.jumpAge = 0.0f;
            actor.jumpFloor = floor;
            actor.y = floor;
            // With gravity of 10 this peaks about 3.15² / 20, roughly 0.5 m, after about 0.32 s.
            actor.jumpVelocity = 3.15f;
            actor.conversationJump = ConversationJump.FLIGHT;
            if (dt <= 0.0f) {
                return true;
            }
        }
        if (actor.conversationJump == ConversationJump.FLIGHT) {
            actor.speed = 0.0f;
            advanceConversationFlight(actor, dt);
            return true;
        }
        if (actor.conversationJump == ConversationJump.LANDING) {
            actor.jumpAge += dt;
            actor.speed = 0.0f;
            // Stays still for 0.22 s after landing.
            if (actor.jumpAge < 0.22f) {
                return true;
            }
            actor.conversationJump = ConversationJump.NONE;
        }
        if (conversing) {
            actor.speed = 0.0f;
        }
        return conversing;
    }

    private static void ageSocialState(Actor actor, float dt) {
        actor.socialTime = Math.max(0.0f, actor.socialTime - dt);
        if (actor.socialTime == 0.0f) {
            if (actor.socialMotion == SocialMotion.NONE) {
                // Social time ran out with no motion, so the mood resets to calm.
                actor.mood = NpcAgent.Mood.CALM;
            } else {
                settleSocialMotion(actor, 1.4f);
            }
        }
        float braceTarget = switch (actor.mood) {
            case DEFENSIVE -> 0.90f;
            case SCARED -> actor.socialDelay > 0.0f ? 0.78f : 0.33f;
            case WARY -> 0.12f;
            default -> 0.0f;
        };
        // Bracing builds at 5.7 per second and eases at 2.3.
        float rate = braceTarget > actor.socialBrace ? 5.7f : 2.3f;
        actor.socialBrace = approach(actor.socialBrace, braceTarget, rate * dt);
    }

    /**
     * Waits, braces, steps aside or flees for the current social motion.
     *
     * @return false only when there is no social motion
     */
    private boolean tickSocialMotion(
        Actor actor,
        float dt,
        float px,
        float py,
        float pz
    ) {
        if (actor.socialMotion == SocialMotion.NONE) {
            return false;
        }
        // A brace holds for its whole time, and any start delay is also spent standing and facing
        // the conversation.
        if (actor.socialDelay > 0.0f || actor.socialMotion == SocialMotion.BRACE) {
            actor.socialDelay = Math.max(0.0f, actor.socialDelay - dt);
            faceConversation(actor, dt, 7.2f);
            actor.speed = 0.0f;
            return true;
        }

        float gx = actor.socialGoalX - actor.x;
        float gz = actor.socialGoalZ - actor.z;
        float distance = (float) Math.hypot(gx, gz);
        boolean running = actor.socialMotion == SocialMotion.FLEE;
        // A flight counts as overtaken when the hero is within 2.7 m (7.29 = 2.7²), within 0.65
        // vertically, and ahead along the escape direction.
        boolean overtaken = running
            && Math.abs(actor.y - py) <= 0.65f
            && distance2(actor.x, actor.z, px, pz) < 7.2900004f
            && (px - actor.x) * gx + (pz - actor.z) * gz > 0.3f;
        if (distance <= 0.13f || overtaken) {
            finishEscapeStep(actor, running, px, py, pz);
            return true;
        }

        float desired = bearing(gx, gz);
        // Turns in place until within 0.24 rad.
        if (turn(actor, desired, 8.2f * dt) >= 0.24f) {
            actor.speed = 0.0f;
            return true;
        }
        float maxSpeed = running ? 2.64f : 0.9f;
        float speed = Math.min(maxSpeed, distance * 3.0f + 0.28f);
        if (!advance(actor, dt, speed, distance, desired, px, py, pz)) {
            finishEscapeStep(actor, running, px, py, pz);
        }
        return true;
    }

    private void finishEscapeStep(
        Actor actor,
        boolean running,
        float px,
        float py,
        float pz
    ) {
        if (running
            && distance2(actor.x, actor.z, px, pz) < 7.2900004f
            && canHearPlayer(actor, px, py, pz)) {
            // Still close and audible: try another escape, otherwise brace.
            if (chooseEscape(actor, 4.2f, px, pz, true)) {
                return;
            }
            actor.mood = NpcAgent.Mood.DEFENSIVE;
            // The brace lasts no longer than 2.25 s or the remaining social time.
            startSocialMotion(actor, SocialMotion.BRACE, 0.0f,
                Math.min(2.25f, actor.socialTime));
            return;
        }
        settleSocialMotion(actor, 1.4f);
    }

    private static void faceConversation(Actor actor, float dt, float rate) {
        float gx = actor.conversationX - actor.x;
        float gz = actor.conversationZ - actor.z;
        // 0.001225 is 0.035 squared. Closer than that, the bearing is not used.
        if (distance2(actor.x, actor.z, actor.conversationX, actor.conversationZ) > 0.001225f) {
            turn(actor, bearing(gx, gz), rate * dt);
        }
    }

    /** Advances the jump by one step. A blocked ceiling zeroes the vertical speed. */
    private void advanceConversationFlight(Actor actor, float dt) {
        actor.jumpAge += dt;
        // Uses the mid-step velocity for gravity 10, since the velocity drops by 10 * dt below.
        float vertical = actor.jumpVelocity - 5.0f * dt;
        float endY = actor.y + vertical * dt;
        // Only upward steps check the ceiling. A hit stops the rise without moving, and the fall
        // starts next step.
        if (endY > actor.y && !jumpVolumeClear(actor, endY)) {
            actor.jumpVelocity = 0.0f;
            return;
        }
        actor.jumpVelocity -= 10.0f * dt;
        if (endY <= actor.jumpFloor) {
            actor.y = actor.jumpFloor;
            actor.jumpAge = 0.0f;
            actor.jumpVelocity = 0.0f;
            actor.conversationJump = ConversationJump.LANDING;
        } else {
            actor.y = endY;
        }
    }

    /**
     * Spotting is intentionally close and line-of-sight based: a pedestrian reacts to visible danger,
     * not to omniscient world knowledge.
     */
    private void senseDanger(Actor actor, float dt) {
        actor.dangerMissing += dt;
        // Sensing runs every 0.15 to 0.21 s, not every tick.
        if ((actor.senseIn -= dt) > 0.0f) {
            return;
        }
        actor.senseIn = 0.15f + 0.06f * actor.nextFloat();
        Actor nearest = null;
        // 56.25 is 7.5 squared, so only rivals within 7.5 m count.
        float nearestDistance = 56.25f;
        // Rebuilt on each sensing pass. Bit i stands for actors[i].
        actor.visibleDangers = 0L;
        for (int i = 0; i < actors.length; i++) {
            Actor other = actors[i];
            if (!uprightRival(other)) {
                continue;
            }
            // Rivals more than 1.1 above or below are ignored.
            if (Math.abs(other.y - actor.y) > 1.1f) {
                continue;
            }
            float threatDistance = distance2(actor.x, actor.z, other.x, other.z);
            if (threatDistance >= 56.25f) {
                continue;
            }
            float eyeY = actor.y + 1.22f;
            float targetY = other.y + 1.2f;
            if (environment.lineClear(actor.x, eyeY, actor.z, other.x, targetY, other.z)) {
                actor.visibleDangers |= 1L << i;
                if (threatDistance < nearestDistance) {
                    nearest = other;
                    nearestDistance = threatDistance;
                }
            }
        }
        // With nothing visible the last danger fields are kept and dangerMissing keeps growing.
        if (nearest == null) {
            return;
        }

        // A negative dangerId means no danger is known yet.
        boolean firstSighting = actor.dangerId < 0;
        actor.dangerId = nearest.id;
        actor.dangerX = nearest.x;
        actor.dangerY = nearest.y;
        actor.dangerZ = nearest.z;
        actor.dangerMissing = 0.0f;
        if (!firstSighting) {
            if (actor.state == NpcSystem.State.RETREAT && !keepsDistance(actor, actor.goalX, actor.goalZ)) {
                hold(actor, Cue.WARN);
            }
        } else {
            actor.escapeX = actor.x;
            actor.escapeZ = actor.z;
            // Temperament 1 always takes short steps, and 2 does so within 2.4 m (5.76 = 2.4²).
            // Temperament 3 warns first when farther than 2 m (4.0 = 2²).
            int temperament = actor.appearance & 3;
            actor.shortStep = temperament == 1
                || (temperament == 2 && nearestDistance < 5.76f);
            boolean warningFirst = temperament == 3 && nearestDistance > 4.0f;
            if (warningFirst) {
                warn(actor);
            } else {
                planEscape(actor);
            }
            startle(actor, actor.shortStep ? 0.96f : 0.78f);
        }
        // Any sighting ends sheltering and emits a warning.
        if (actor.sheltered) {
            actor.sheltered = false;
            emit(actor, Cue.WARN);
        }
    }

}
