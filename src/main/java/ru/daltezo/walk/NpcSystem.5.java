package ru.daltezo.walk;
import java.util.Arrays;

/**
 * Moves persistent human agents through shared streets, chores, stories,
 * spoken reactions, and rigid-body impact state.
 */
final class NpcSystem {
    private static final float FALL_BODY_REACH = (float) Math.hypot(1.87f, 0.76f);
    private static final float[] GUIDE_DETOUR_OFFSETS = {0.85f, 1.20f, 1.65f};

    /**
     * The points array holds flat x,z pairs, and next always holds the even index of the x of the
     * current waypoint.
     */
    private static final class Guide {
        final Actor actor;
        final int id;
        final NpcNavigation.Destination destination;
        float[] points;
        int next;
        final float startX;
        final float startZ;
        float pace = 1.32f;
        float blocked;
        float recoverIn;
        boolean waiting;
        boolean obstructed;
        boolean arrived;
        float arrivalTime;

        Guide(Actor actor, NpcNavigation.Destination destination, float[] points) {
            this.actor = actor;
            this.id = actor.id;
            this.destination = destination;
            this.points = points;
            this.startX = actor.x;
            this.startZ = actor.z;
        }
    }

    enum Cue {
        NONE, BUMP, STARTLE, RETREAT, FLEE, WARN, SHELTER, RECOVER
    }

    enum State {
        PAUSE, TURN, WALK, STARTLED, RETREAT, HOLD,
        LURK, ALERT, CHASE, SEARCH, RETURN,
        WINDUP, RECOVERY, STAGGER, FALL, DOWN
    }

    private enum SocialMotion {NONE, GIVE_SPACE, BRACE, FLEE}

    private enum ConversationJump {NONE, PREPARE, FLIGHT, LANDING}

    private Guide activeGuide;
    /**
     * The view is published by replacing the reference, never by changing it in place.
     */
    private volatile GuideView guideView;
    private final Actor[] actors = new Actor[49];
    private final World.Footprint carFootprint = new World.Footprint();
    /**
     * This is indexed in step with actors.
     */
    private final float[] carShiftX = new float[49];
    private final float[] carShiftZ = new float[49];
    private final Environment environment;

    private void showGuideProgress(Guide guide, boolean waiting, boolean obstructed) {
        // The view is rebuilt only when a flag actually changes.
        if (guide.waiting == waiting && guide.obstructed == obstructed) return;
        guide.waiting = waiting;
        guide.obstructed = obstructed;
        if (guide == activeGuide) {
            guideView = new GuideView(guide.destination, guide.actor.dialoguePersona, waiting, false, obstructed);
        }
    }

    private void arrive(Guide guide) {
        guide.arrived = true;
        guide.actor.speed = 0f;
        if (guide == activeGuide)
            guideView = new GuideView(guide.destination, guide.actor.dialoguePersona, false, true, false);
    }

    private static boolean playerBlocksGuide(Actor actor, float wantX, float wantZ,
                                             float heroX, float heroZ) {
        float segmentX = wantX - actor.x;
        float segmentZ = wantZ - actor.z;
        float length2 = segmentX * segmentX + segmentZ * segmentZ;
        // Very short segments are ignored, which keeps the division by length2 safe.
        if (length2 <= 1e-4f) return false;
        float length = (float) Math.sqrt(length2);
        float projection = ((heroX - actor.x) * segmentX + (heroZ - actor.z) * segmentZ) / length2;
        // A player behind the actor, or within 0.04 ahead of it, never blocks.
        if (projection * length <= 0.04f) return false;
        // Only the first 1.3 of the segment is tested. On a 4-long segment the test stops at 0.325
        // of its length.
        float step = Math.min(1f, 1.3f / length);
        float near = Math.min(step, projection);
        float closestX = actor.x + segmentX * near;
        float closestZ = actor.z + segmentZ * near;
        // The threshold is 0.71 squared.
        return distance2(closestX, closestZ, heroX, heroZ) < 0.50409997f;
    }

    private void recoverGuidePassage(Guide guide, float dt, float wantX, float wantZ, float distance,
                                     float heroX, float heroY, float heroZ) {
        Actor actor = guide.actor;
        actor.speed = 0f;
        showGuideProgress(guide, false, true);
        guide.blocked += dt;
        // Retries come every 0.8 s, and a cheap detour is always tried first. Only after 1.4 s of
        // total blocking is a full reroute made, and the next retry then waits 2.5 s.
        guide.recoverIn -= dt;
        if (guide.recoverIn > 0f) return;
        guide.recoverIn = 0.8f;
        // The caller must pass a positive distance, or the direction becomes NaN.
        float directionX = (wantX - actor.x) / distance;
        float directionZ = (wantZ - actor.z) / distance;
        if (detourGuide(guide, directionX, directionZ, distance, heroX, heroY, heroZ)) return;
        if (guide.blocked < 1.4f) return;
        guide.recoverIn = 2.5f;
        float blockDistance = Math.min(distance, 1.1f);
        float avoidX = actor.x + directionX * blockDistance;
        float avoidZ = actor.z + directionZ * blockDistance;
        // The avoided disk shrinks for short gaps. A distance of 0.5 gives a radius of 0.275, and
        // the radius never exceeds 0.48.
        float avoidRadius = Math.min(0.48f, 0.55f * blockDistance);
        float[] route = guideNavigation().route(actor.x, actor.y, actor.z,
                guide.destination, (x, y, z) -> Math.abs(y - actor.y) > 0.45f
                        || distance2(x, z, avoidX, avoidZ) > avoidRadius * avoidRadius);
        // Passing the full length keeps none of the old route after the current point.
        if (route != null) spliceGuideRoute(guide, route, guide.points.length);
    }

    /**
     * Splices a sideways detour around the player into the guide's route,
     * skipping sides that lead towards the player while the two bodies are close.
     */
    private boolean detourGuide(Guide guide, float directionX, float directionZ, float distance,
                                float heroX, float heroY, float heroZ) {
        Actor actor = guide.actor;
        float lookAhead = Math.min(distance, 2.4f);
        float rejoinX = actor.x + directionX * lookAhead;
        float rejoinZ = actor.z + directionZ * lookAhead;
        int nextPoint = guide.next;
        // If the current waypoint lies within the look-ahead, it is skipped and the rejoin point
        // is pulled up to 1.5 towards the waypoint after it. When that waypoint is 1.5 or closer,
        // the pull reaches it and it is skipped too.
        if (distance <= lookAhead) {
            nextPoint += 2;
            if (nextPoint < guide.points.length) {
                float directToNeeX = guide.points[nextPoint] - rejoinX;
                float directToNeeZ = guide.points[nextPoint + 1] - rejoinZ;
                float assistLength = (float) Math.hypot(directToNeeX, directToNeeZ);
                float assist = Math.min(1f, 1.5f / Math.max(assistLength, 1e-3f));
                rejoinX += directToNeeX * assist;
                rejoinZ += directToNeeZ * assist;
                if (assist == 1f) nextPoint += 2;
            }
        }
        float currentHeroDistance = distance2(actor.x, actor.z, heroX, heroZ);
        // An actor already closer than 0.71 to the player may detour, but never to a point closer
        // than it stands now.
        float enteredHeroClearance = Math.min(0.50409997f, currentHeroDistance);
        NpcNavigation.Clearance clearance = (x, y, z) ->
                !occupied(actor, x, y, z, 0.3f)
                        && (Math.abs(y - heroY) >= 1.45f
                        || distance2(x, z, heroX, heroZ) >= enteredHeroClearance);
        NpcNavigation nav = guideNavigation();
        for (float offset : GUIDE_DETOUR_OFFSETS) {
            for (int side = 1; side >= -1; side -= 2) {
                float offsetX = -directionZ * offset * side;
                float offsetZ = directionX * offset * side;
                // Inside 0.61 at a similar height, sides that lead towards the player are skipped,
                // so the detour never steps into the overlap.
                boolean currentlyOverlapsHero = Math.abs(actor.y - heroY) < 1.45f
                        && currentHeroDistance < 0.37210003f;
                if (currentlyOverlapsHero && (heroX - actor.x) * offsetX + (heroZ - actor.z) * offsetZ > 0f)
                    continue;
                float firstX = actor.x + offsetX;
                float firstZ = actor.z + offsetZ;
                // Each leg (actor to first, first to second, second to rejoin) is checked from the
                // floor height found for the leg before it.
                float firstY = nav.passageFloor(actor.x, actor.y, actor.z, firstX, firstZ, clearance);
                if (!finite(firstY)) continue;
                float secondX = rejoinX + offsetX;
                float secondZ = rejoinZ + offsetZ;
                float secondY = nav.passageFloor(firstX, firstY, firstZ, secondX, secondZ, clearance);
                if (!finite(secondY)) continue;
                float rejoinY = nav.passageFloor(secondX, secondY, secondZ, rejoinX, rejoinZ, clearance);
                if (!finite(rejoinY)) continue;
                spliceGuideRoute(guide, new float[]{
                        firstX, firstZ, secondX, secondZ, rejoinX, rejoinZ
                }, nextPoint);
                return true;
            }
        }
        return false;
    }

    private void spliceGuideRoute(Guide guide, float[] detour, int nextPointAfterDetour) {
        // The current slot is overwritten with the actor's own position, so the route passes
        // through where the actor stands. That keeps it walkable backwards when the guide returns.
        // With 10 floats, next 4, a 6-float detour and a tail from 8, the new route holds 6 + 6 +
        // 2 = 14 floats.
        int preserved = guide.next + 2;
        float[] route = Arrays.copyOf(guide.points, preserved + detour.length
                + guide.points.length - nextPointAfterDetour);
        route[guide.next] = guide.actor.x;
        route[guide.next + 1] = guide.actor.z;
        System.arraycopy(detour, 0, route, preserved, detour.length);
        System.arraycopy(guide.points, nextPointAfterDetour, route,
                preserved + detour.length, guide.points.length - nextPointAfterDetour);
        guide.points = route;
        guide.next = preserved;
        guide.blocked = 0f;
        showGuideProgress(guide, false, false);
    }

    // A former guide walks its route back point by point to where the guiding began.
    private boolean returnFromGuide(Actor a, float dt, float heroX, float heroY, float heroZ) {
        Guide guide = a.returnFromGuide;
        if (guide == null || !canConverseMotion(a) || a.mood != NpcAgent.Mood.CALM) return false;
        // A negative next means the remaining target is the start point. The return walk steps
        // next down by 2 until it goes below zero.
        float waypointX = guide.next < 0 ? guide.startX : guide.points[guide.next];
        float waypointZ = guide.next < 0 ? guide.startZ : guide.points[guide.next + 1];
        float distance = (float) Math.hypot(waypointX - a.x, waypointZ - a.z);
        if (distance <= 0.15f) {
            if (guide.next < 0) {
                a.returnFromGuide = null;
                pause(a, 0.34f);
            } else {
                guide.next -= 2;
            }
            return true;
        }
        float target = bearing(waypointX - a.x, waypointZ - a.z);
        float remaining = turn(a, target, 4.0f * dt);
        // The actor turns in place first and only walks once it faces the waypoint within 0.25
        // rad.
        if (remaining > 0.25f) {
            a.speed = 0f;
            return true;
        }
        if (advance(a, dt, 1.12f, distance, target, heroX, heroY, heroZ)) {
            guide.blocked = 0f;
        } else if ((guide.blocked += dt) > 3.0f) {
            if (a.street != null && !a.street.contains(a.x, a.z)) {
                a.street.actor = -1;
                a.street = null;
                a.homeX = a.x;
                a.homeZ = a.z;
            }
            a.returnFromGuide = null;
            pause(a, 0.7f);
        }
        return true;
    }

    /**
     * Lets the player's tone change the listener's motion. A threat makes the
     * actor brace or flee, a request for space makes a calm actor step away,
     * and an apology settles an actor that is not calm.
     */
    NpcAgent.Mood respondToPlayerTone(Actor actor, float heroX, float heroY, float heroZ,
                                      NpcAgent.PlayerTone tone) {
        if (actor == null) return NpcAgent.Mood.CALM;
        if (tone == null || find(actor.id) != actor || !canConverseMotion(actor)
                || !canHearPlayer(actor, heroX, heroY, heroZ)) {
            return actor.mood;
        }
        checkNearbyDanger(actor);
        // Checking for danger may change the actor, so the motion check is repeated. Replies are
        // also ignored while the actor is airborne in a conversation jump.
        if (!canConverseMotion(actor)
                || actor.conversationJump == ConversationJump.FLIGHT
                || actor.conversationJump == ConversationJump.LANDING) return actor.mood;
        focusConversation(actor, heroX, heroZ);
        if (tone == NpcAgent.PlayerTone.THREAT || tone == NpcAgent.PlayerTone.SPACE) {
            interruptDailyWork(actor, true);
        }
        float distance = (float) Math.hypot(heroX - actor.x, heroZ - actor.z);
        switch (tone) {
            case SPACE:
                if (actor.mood != NpcAgent.Mood.DEFENSIVE && actor.mood != NpcAgent.Mood.SCARED) {
                    // Settling leaves the actor wary rather than calm, and socialTime holds the
                    // minimum number of seconds before it calms.
                    settleSocialMotion(actor, 1.2f);
                    if (distance < 2.55f && chooseEscape(actor, 0.94f, heroX, heroZ, true)) {
                        startSocialMotion(actor, SocialMotion.GIVE_SPACE, 0.14f, 2.1f);
                    }
                }
                break;
            case THREAT:
                float urgency = 1.16f - 0.075f * distance;
                if (actor.mood == NpcAgent.Mood.DEFENSIVE || actor.mood == NpcAgent.Mood.SCARED) {
                    urgency += 0.21f;
                }
                // With the default threshold of 1.35, urgency at the 1.15 minimum distance is at
                // most about 1.28 even with the 0.21 bonus, so those personas always brace. At
                // 1.08 a calm actor never flees, but a defensive or scared one flees out to about
                // 3.9. At 0.86 a calm actor flees out to 4.0, and a defensive or scared one out to
                // about 6.8.
                if (distance >= 1.15f && urgency >= flightThreshold(actor)
                        && chooseEscape(actor, 4.2f, heroX, heroZ, true)) {
                    actor.mood = NpcAgent.Mood.SCARED;
                    startSocialMotion(actor, SocialMotion.FLEE, 0.24f, 4.6f);
                } else {
                    actor.mood = NpcAgent.Mood.DEFENSIVE;
                    startSocialMotion(actor, SocialMotion.BRACE, 0f, 2.25f);
                }
                actor.startle = 0.57f;
                actor.socialBrace = Math.max(actor.socialBrace, 0.4f);
                break;
            case APOLOGY:
                // An apology only brings the actor to wary, never straight to calm.
                if (actor.mood != NpcAgent.Mood.CALM) settleSocialMotion(actor, 0.72f);
                break;
            default:
                break;
        }
        return actor.mood;
    }

    private static float flightThreshold(Actor actor) {
        switch (NpcDialogue.Actor.forIndex(actor.dialoguePersona)) {
            case MIRA:
            case NIKA:
                return 0.86f;
            case PASHA:
            case ZOYA:
                return 0.86f;
            case TAMARA:
            case TIKHON:
                return 1.08f;
            case LADA:
            case RINAT:
                return 1.08f;
            default:
                return 1.35f;
        }
    }

    private static void startSocialMotion(Actor actor, SocialMotion motion, float delay, float duration) {
        actor.socialMotion = motion;
        actor.socialDelay = delay;
        actor.socialTime = duration;
        actor.speed = 0f;
        // Any jump and any gesture are cancelled so that only one social motion drives the body.
        actor.conversationJump = ConversationJump.NONE;
        actor.jumpAge = actor.jumpVelocity = 0f;
        cancelGesture(actor);
    }

    private static void settleSocialMotion(Actor actor, float minimumCalmSeconds) {
        if (actor.socialMotion != SocialMotion.NONE) actor.speed = 0f;
        actor.socialMotion = SocialMotion.NONE;
        actor.socialDelay = 0f;
        actor.socialTime = minimumCalmSeconds;
        actor.mood = NpcAgent.Mood.WARY;
    }

    private boolean canHearPlayer(Actor actor, float listenerX, float listenerY, float listenerZ) {
        if (Math.abs(actor.y - listenerY) > 0.65f
                || distance2(actor.x, actor.z, listenerX, listenerZ) > 25f) {
            return false;
        }
        return environment.lineClear(listenerX, listenerY + 1.25f, listenerZ,
                actor.x, actor.y + 1.25f, actor.z);
    }

    /** Starts a requested presentation gesture once the body and its exchange allow it. */
    boolean startConversationGesture(Actor actor, NpcAgent.Gesture gesture, float objectX, float objectZ) {
        if (gesture == null || gesture == NpcAgent.Gesture.NONE
                || !canStartConversationAction(actor) || actor.gestureCooldown > 0f) return false;
        checkNearbyDanger(actor);
        if (!canConverseMotion(actor) || !finite(standingFloor(actor))) return false;
        if ((gesture == NpcAgent.Gesture.POINT || gesture == NpcAgent.Gesture.WAVE)
                && !environment.bodyClear(actor.x, actor.y + 1.28f, actor.z, 0.57f)) return false;
        if (gesture == NpcAgent.Gesture.POINT) {
            if (!finite(objectX) || !finite(objectZ)
                    || distance2(actor.x, actor.z, objectX, objectZ) < 0.20249999f) return false;
            float point = environment.floor(objectX, objectZ);
            if (Math.abs(point - actor.y) > 0.65f || !finite(point)
                    || !environment.lineClear(actor.x, actor.y + 1.25f, actor.z,
                    objectX, point + 1.25f, objectZ)) return false;
            float yaw = bearing(objectX - actor.x, objectZ - actor.z);
            if (Math.abs(wrapAngle(yaw - actor.heading)) > 2.2f
                    || !environment.bodyClear(actor.x + sine(yaw) * 0.5f,
                    actor.y + 1.38f,
                    actor.z - cosine(yaw) * 0.5f, 0.34f)) return false;
            actor.gestureYaw = yaw;
        }
        actor.gesture = gesture;
        actor.gesturePhase = 0f;
        return true;
    }

    /** Reports only whether a speaker can leave the ground. */
    boolean canJumpForConversation(Actor actor) {
        return finite(conversationJumpFloor(actor));
    }

    boolean jumpForConversation(Actor actor) {
        float floor = conversationJumpFloor(actor);
        if (!finite(floor)) return false;
        actor.jumpFloor = floor;
        actor.jumpAge = 0f;
        actor.conversationJump = ConversationJump.PREPARE;
        return true;
    }

    private boolean canStartConversationAction(Actor actor) {
        return actor != null && find(actor.id) == actor && canConverseMotion(actor)
                && actor.conversationTime > 0f
                && !isGuiding(actor) && actor.dailyWork == null
                && actor.socialMotion == SocialMotion.NONE
                && actor.gesture == NpcAgent.Gesture.NONE
                && actor.conversationJump == ConversationJump.NONE
                && actor.speed <= 0.22f;
    }

    private float conversationJumpFloor(Actor actor) {
        if (!canStartConversationAction(actor)) return Float.NaN;
        return openJumpFloor(actor);
    }

    private static boolean canConverseMotion(Actor actor) {
        return actor.readyToTalk() && actor.mobilityTrip == null && !actor.onBicycle
                && !actor.storyOnMark && !actor.storyAsleep && !actor.vehicleReturning
                && actor.fall == 0f && actor.kneel == 0f
                && (actor.ragdoll == null || !actor.ragdoll.active());
    }

    private float openJumpFloor(Actor actor) {
        checkNearbyDanger(actor);
        if (!canConverseMotion(actor)) return Float.NaN;
        float footY = standingFloor(actor);
        if (!finite(footY)) return Float.NaN;
        for (int i = 0; i <= 4; i++) {
            // Five samples from the feet up to about 0.50 above them, spaced 0.124 apart, must all
            // leave the body volume clear.
            if (!jumpVolumeClear(actor, i * 0.49612504f / 4f + footY)) return Float.NaN;
        }
        return footY;
    }

    private void checkNearbyDanger(Actor actor) {
        // Resetting senseIn forces an immediate danger check, which can end the actor's ability to
        // talk.
        actor.senseIn = 0f;
        senseDanger(actor, 0f);
    }

    private float standingFloor(Actor actor) {
        float x = actor.x;
        float z = actor.z;
        float footY = environment.bodyFloor(x, z, actor.y + 0.04f, 0.3f);
        // The negated comparison also rejects a NaN floor. The actor must stand within 0.025 of
        // the floor on unoccupied ground.
        if (!finite(footY) || !(Math.abs(actor.y - footY) <= 0.025f)
                || !canOccupy(x, z, 0.3f, footY)
                || occupied(actor, x, footY, z, 0.3f)) return Float.NaN;
        return footY;
    }

    private boolean jumpVolumeClear(Actor actor, float footY) {
        return bodyVolumeClear(actor.x, footY, actor.z);
    }

    private boolean bodyVolumeClear(float x, float footY, float z) {
        return environment.bodyClear(x, 0.33f + footY, z, 0.29f)
                && environment.bodyClear(x, 1.04f + footY, z, 0.43f)
                && environment.bodyClear(x, 1.69f + footY, z, 0.22f);
    }

    private static void stopConversationMotion(Actor actor) {
        actor.conversationTime = 0f;
        actor.conversationJump = ConversationJump.NONE;
        actor.jumpAge = actor.jumpVelocity = 0f;
        clearSocialState(actor);
    }

    private static void cancelGesture(Actor actor) {
        if (actor.gesture != NpcAgent.Gesture.NONE) actor.gestureCooldown = 0.75f;
        actor.gesture = NpcAgent.Gesture.NONE;
        actor.gestureYaw = 0f;
        actor.gesturePhase = 0f;
    }

    private static void clearSocialState(Actor actor) {
        actor.mood = NpcAgent.Mood.CALM;
        actor.socialMotion = SocialMotion.NONE;
        actor.socialTime = actor.socialDelay = 0f;
        cancelGesture(actor);
        actor.speechEnergy = 0f;
        actor.socialListen = 0f;
        actor.socialBrace = 0f;
        // This overrides the 0.75 cooldown that cancelGesture may have set, so a full clear leaves
        // no cooldown.
        actor.gestureCooldown = 0f;
    }

    boolean reactHuman(Actor a, float sourceX, float sourceZ,
                       float alarm, float speedLimit, float maxEscape, Cue cue) {
        if (!a.livingHuman() || isGuiding(a) || a.reactingToImpact() || a.dangerId >= 0
                || a.state == State.STARTLED || a.state == State.RETREAT
                || a.state == State.HOLD) return false;
        a.dangerX = sourceX;
        a.dangerY = a.y;
        a.dangerZ = sourceZ;
        a.responseSpeed = speedLimit;
        // The escape distance is never below 0.38. When no escape is found, the actor startles in
        // place.
        if (!chooseEscape(a, Math.max(0.38f, speedLimit * maxEscape))) a.responseSpeed = 0f;
        startle(a, alarm);
        a.cue = Cue.NONE;
        emit(a, cue);
        return true;
    }

    /** Sweeps pedestrians against a moving vehicle body. */
    void vehicleSweep(float beforeX, float beforeY, float beforeZ, float beforeHeading,
                      float afterX, float afterY, float afterZ, float afterHeading,
                      float footprintHalfX, float footprintHalfZ, float deltaSeconds) {
        bodySweep(beforeX, beforeY, beforeZ, beforeHeading, afterX, afterY, afterZ,
                afterHeading, footprintHalfX, footprintHalfZ, 0.84f,
                deltaSeconds, null);
    }

    /**
     * Moves actors clear of the player-driven car chassis and starts their
     * impact reactions. Returns false only when a neighbour cannot be
     * separated from the car.
     */
    boolean drivenCarSweep(RideSystem.Vehicle car, float beforeX, float beforeY,
                           float beforeZ, float beforeHeading, float deltaSeconds) {
        float deltaX = car.x - beforeX;
        float deltaZ = car.z - beforeZ;
        float deltaY = car.y - beforeY;
        float turn = wrapAngle(car.heading - beforeHeading);
        float envelope = (float) Math.hypot(car.model.width, car.model.length) * 0.5f;
        // Rotation sweeps the corners as well. For a 2 by 4.5 body the envelope is about 2.46, so
        // a 0.1 rad turn adds about 0.25 to the travel.
        float travel = (float) Math.hypot(deltaX, deltaZ) + Math.abs(turn) * envelope;
        // Steps that are not positive, take longer than 0.25 s, travel more than 12 or change
        // height by more than 1.4 are not swept, and actors are left alone. The negated form also
        // rejects NaN inputs.
        if (!(deltaSeconds > 0f && deltaSeconds <= 0.25f && travel <= 12f && Math.abs(deltaY) <= 1.4f)) {
            return true;
        }
        // FALL_BODY_REACH widens the search so that bodies whose feet stand outside the car
        // envelope still count.
        float radius = envelope + travel + FALL_BODY_REACH;
        car.placeChassis(carFootprint, car.x, car.z, car.heading);
        // Every separation is planned before any actor is moved, so a false return applies no
        // shift at all.
        for (int i = 0; i < actors.length; i++) {
            carShiftX[i] = carShiftZ[i] = 0f;
            Actor actor = actors[i];
            if (nearDrivenCar(actor, car, radius)
                    && !planCarSeparation(actor, car, i)) return false;
        }
        // This gives one contact step per 0.17 of travel, kept between 1 and 40. A travel of 1
        // gives 6 steps, and a travel of 12 is capped at 40.
        int contactSteps = Math.max(1, Math.min(40, (int) Math.ceil(travel / 0.17f)));
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (!nearDrivenCar(actor, car, radius)) continue;
            if (travel > 0.001f && !actor.reactingToImpact()
                    && actor.state != State.STAGGER && actor.state != State.FALL
                    && actor.state != State.DOWN) {
                startDrivenImpact(actor, car, beforeX, beforeY, beforeZ, beforeHeading,
                        deltaX, deltaY, deltaZ, turn, deltaSeconds, contactSteps);
            }
            float shiftX = carShiftX[i], shiftZ = carShiftZ[i];
            if (shiftX != 0f || shiftZ != 0f) {
                actor.x += shiftX;
                actor.z += shiftZ;
                // A ragdoll and its recovery point move with the actor so they stay aligned with
                // the shifted body.
                if (actor.ragdoll != null && actor.ragdoll.active()) {
                    actor.ragdoll.translate(shiftX, 0f, shiftZ);
                    actor.recoveryX += shiftX;
                    actor.recoveryZ += shiftZ;
                }
            }
        }
        return true;
    }

    private static boolean nearDrivenCar(Actor actor, RideSystem.Vehicle car, float radius) {
        // Actors with a negative id are skipped. The range test is a square around the car rather
        // than a circle.
        return actor.id >= 0 && !actor.replacedByImpact && !actor.storyDogMounted
                && !actor.storyOnMark && !actor.storyAsleep && !actor.inResidentTransport()
                && actor.mountedMotorcycle == null
                && Math.abs(actor.x - car.x) < radius
                && Math.abs(actor.z - car.z) < radius;
    }

}
