package ru.daltezo.walk;
import java.util.EnumSet;

final class NpcSystem {
    private final Actor[] actors = new Actor[49];
    private final Environment environment;
    private final NpcDailySite[] dailySites;
    private Gathering gathering;
    private volatile GuideView gatheringView;

    private NpcMobility mobility;
    private NpcNavigation navigation;
    private int residentMinute = 720;

    private static final class Guide {
        final Actor actor;
        final int id;
        final NpcNavigation.Destination destination;
        final float startX;
        final float startZ;
        float[] points;
        int next;
        float pace = 1.32f;
        float blocked;
        boolean arrived;
        boolean waiting;
        boolean obstructed;
        float recoverIn;
        float arrivalTime;

        Guide(Actor actor, NpcNavigation.Destination destination, float[] points) {
            this.actor = actor;
            id = actor.id;
            this.destination = destination;
            this.points = points;
            startX = actor.x;
            startZ = actor.z;
        }
    }

    private static final class Gathering {
        final NpcNavigation.Destination target;
        final int[] invitees;
        int next;
        int seat;
        float untilInvitation;
        int lastArrived = -1;
        int lastWalking = -1;
        float age;
        float assembled;

        Gathering(NpcNavigation.Destination target, int[] invitees) {
            this.target = target;
            this.invitees = invitees;
        }
    }

    private static final class DailyWork {
        final NpcAgency.Action action;
        final Actor owner;
        final Actor neighbor;
        final int ownerId;
        final int neighborId;
        final NpcDailySite site;
        final float x;
        final float y;
        final float z;
        final float startX;
        final float startY;
        final float startZ;
        final float[] path;
        int next;
        DailyStage stage = DailyStage.WALKING;
        float age;
        float blocked;
        float away;

        DailyWork(NpcAgency.Action action, Actor owner, Actor neighbor, NpcDailySite site,
                float x, float y, float z, float[] path) {
            this.action = action;
            this.owner = owner;
            this.neighbor = neighbor;
            ownerId = owner.id;
            neighborId = neighbor == null ? -1 : neighbor.id;
            this.site = site;
            startX = owner.x;
            startY = owner.y;
            startZ = owner.z;
            this.x = x;
            this.y = y;
            this.z = z;
            this.path = path;
        }
    }

    private enum DailyStage {
        WALKING,
        PERFORMING,
        RETURNING
    }

    private enum SocialMotion {
        NONE,
        GIVE_SPACE,
        BRACE,
        FLEE
    }

    private enum ConversationJump {
        NONE,
        PREPARE,
        FLIGHT,
        LANDING
    }

    /** Picks a free, reachable seat around the meeting target; at most two candidate seats get routed. */
    private Guide planMeetingSeat(Gathering meeting, Actor resident) {
        if (!canJoinGathering(resident)) {
            return null;
        }
        NpcNavigation.Destination target = meeting.target;
        int probes = 0;
        // Twelve seats per ring; every further ring sits a little wider.
        for (int slot = meeting.seat; slot < meeting.seat + 16 && probes < 2; slot++) {
            // Slot s sits at angle (s % 12) × 30° on ring s / 12 (integer division). With an
            // approach radius of 3.0, slot 14 lands at 60° and radius 2.6 + 0.85 = 3.45.
            float angle = slot % 12 * 0.5235988f;
            float radius = Math.max(1.4f, Math.min(2.6f, target.approachRadius)) + slot / 12 * 0.85f;
            float x = target.x + cosine(angle) * radius;
            float z = target.z + sine(angle) * radius;
            float y = environment.bodyFloor(x, z, target.y + 0.26f, 0.3f);
            // The seat must stand within 0.36 of the target height, be free and have a clear line
            // of sight to the target at head height. finite(y) rejects spots with no floor before
            // any other test.
            if (finite(y) && !(Math.abs(y - target.y) > 0.36f) && canOccupy(x, z, 0.3f, y)
                    && !occupied(resident, x, y, z, 0.3f)
                    && environment.lineClear(x, y + 1.2f, z, target.x, target.y + 1.2f, target.z)) {
                NpcNavigation.Destination seat = new NpcNavigation.Destination(target.label, x, y, z);
                probes++;
                float[] route = routeForGuide(resident, seat);
                if (route != null && route.length != 0) {
                    // The next invitee starts after this slot. Slots skipped before it are never
                    // retried for this meeting.
                    meeting.seat = slot + 1;
                    return new Guide(resident, seat, route);
                }
            }
        }
        return null;
    }

    private void updateGathering(float dt) {
        Gathering meeting = gathering;
        if (meeting == null) {
            return;
        }
        meeting.age += dt;
        // Invitations go out one at a time.
        if (meeting.next < meeting.invitees.length && (meeting.untilInvitation -= dt) <= 0.0f) {
            meeting.untilInvitation = 0.4f;
            Actor resident = find(meeting.invitees[meeting.next++]);
            Guide walk = planMeetingSeat(meeting, resident);
            if (walk != null) {
                resident.meetingWalk = walk;
            }
        }
        // Only invitees that were given a seat are counted. An invitee with no free seat counts as
        // neither arrived nor walking.
        int arrived = 0;
        int walking = 0;
        for (int id : meeting.invitees) {
            Actor resident = find(id);
            if (resident != null && resident.meetingWalk != null) {
                if (resident.meetingWalk.arrived) {
                    arrived++;
                } else {
                    walking++;
                }
            }
        }
        // Once every invitation has gone out and nobody is still walking, the meeting ends at once
        // if nobody arrived. Otherwise it ends after 45 of accumulated assembled time.
        if (meeting.next == meeting.invitees.length && walking == 0) {
            meeting.assembled += dt;
            if (arrived == 0 || meeting.assembled >= 45.0f) {
                finishGathering();
                return;
            }
        }
        // Hard limit on the whole meeting, whatever state the invitees are in.
        if (meeting.age >= 420.0f) {
            finishGathering();
            return;
        }
        // lastArrived and lastWalking start at -1, so the first tick always builds a view. After
        // that, a new view object is published only when a count changes.
        if (arrived != meeting.lastArrived || walking != meeting.lastWalking) {
            meeting.lastArrived = arrived;
            meeting.lastWalking = walking;
            gatheringView = new GuideView(meeting.target,
                    "\u0412\u0441\u0442\u0440\u0435\u0447\u0430 \u00b7 " + meeting.target.label
                    + " \u00b7 \u043f\u0440\u0438\u0448\u043b\u0438 " + arrived);
        }
    }

    /**
     * Safe to call twice. Only walks belonging to invitees are cleared, and residents able to talk
     * get a short pause before resuming.
     */
    private void finishGathering() {
        if (gathering == null) {
            return;
        }
        for (int id : gathering.invitees) {
            Actor resident = find(id);
            if (resident != null && resident.meetingWalk != null) {
                resident.meetingWalk = null;
                if (resident.readyToTalk()) {
                    pause(resident, 0.5f);
                }
            }
        }
        gathering = null;
        gatheringView = null;
    }

    private boolean tickMeetingWalk(Actor resident, float dt, float heroX, float heroY, float heroZ) {
        Guide walk = resident.meetingWalk;
        // Returns true when the meeting walk drove the resident this tick. An arrived resident
        // stands still and keeps turning to face the meeting target.
        if (gathering != null && walk != null && canJoinGathering(resident)) {
            if (walk.arrived) {
                resident.speed = 0.0f;
                turn(resident, bearing(gathering.target.x - resident.x, gathering.target.z - resident.z), 2.2f * dt);
                return true;
            }
            return advanceGuide(walk, dt, heroX, heroY, heroZ);
        }
        return false;
    }

    void setMobility(NpcMobility system) {
        mobility = system;
    }

    Actor driveListener() {
        return mobility == null ? null : mobility.driver();
    }

    boolean canDriveTo(Actor actor, NpcNavigation.Destination dest, float x, float y, float z) {
        return mobility != null && dest != null && mobility.canOfferRide(actor, dest, x, y, z);
    }

    boolean startDriveTo(Actor actor, NpcNavigation.Destination dest, float x, float y, float z) {
        return mobility != null && dest != null && mobility.startRideWithPlayer(actor, dest, x, y, z);
    }

    boolean stopDriveFor(Actor actor) {
        return mobility != null && mobility.requestStop(actor);
    }

    EnumSet<NpcAgency.Action> mobilityOptions(Actor actor) {
        if (mobility != null && readyForMobility(actor)) {
            return mobility.options(actor);
        }
        return EnumSet.noneOf(NpcAgency.Action.class);
    }

    boolean readyForMobility(Actor actor) {
        return readyForPassengerPickup(actor) && actor.dailyWork == null && actor.returnFromGuide == null
                && !actor.onOuting && !isGuiding(actor) && actor.mobilityCooldown <= 0.0f;
    }

    boolean readyForPassengerPickup(Actor actor) {
        return actor != null && find(actor.id) == actor && canConverseMotion(actor) && actor.mood == NpcAgent.Mood.CALM
                && actor.conversationJump == ConversationJump.NONE && actor.socialMotion == SocialMotion.NONE;
    }

    boolean canContinueMobileWalk(Actor actor) {
        return actor.mood == NpcAgent.Mood.CALM && actor.readyToTalk() && !actor.onBicycle && !actor.storyOnMark
                && !actor.vehicleReturning && actor.kneel == 0.0f && actor.fall == 0.0f;
    }

    float[] mobilityPath(Actor actor, float x, float y, float z) {
        // A path is a flat array of x, z pairs. A clear straight line gives a single waypoint, and
        // the navigation route only accepts points that are clear and not occupied.
        if (dailyLinkClear(actor, actor.x, actor.y, actor.z, x, y, z)) {
            return new float[]{x, z};
        }
        if (navigation == null) {
            return null;
        }
        return navigation.route(actor.x, actor.y, actor.z, new NpcNavigation.Destination("", x, y, z),
                (px, py, pz) -> dailyWalkVolumeClear(px, py, pz) && !occupied(actor, px, py, pz, 0.3f));
    }

    void beginMobility(Actor actor, NpcMobility.Trip trip) {
        // Only a trip with the player cancels daily work and guiding. An autonomous trip leaves
        // them in place.
        if (trip.withPlayer()) {
            interruptDailyWork(actor, true);
            stopGuideFor(actor);
            actor.returnFromGuide = null;
        }
        stopConversationMotion(actor);
        actor.chosenActivity = NpcAgency.Action.ROUTE;
        actor.speed = 0.0f;
        actor.activityLeft = 0.0f;
        actor.mobilityTrip = trip;
    }

    /** Turns in place while facing far off the target, then walks toward it. */
    boolean mobilityWalkStep(Actor a, float x, float z, float dt, Runner hero) {
        float dx = x - a.x;
        float dz = z - a.z;
        float distance = (float) Math.hypot(dx, dz);
        float heading = bearing(dx, dz);
        // While the heading is more than 0.26 off the target, the actor turns in place without
        // moving.
        if (turn(a, heading, 5.8f * dt) > 0.26f) {
            a.speed = 0.0f;
            return true;
        }
        // Speed falls off near the target: at distance 0.2 it is 2.6 × 0.2 + 0.32 = 0.84. From
        // about 0.42 away onward it is capped at 1.42.
        return advance(a, dt, Math.min(1.42f, 2.6f * distance + 0.32f), distance, heading, hero.x, hero.y, hero.z);
    }

    boolean mobilityStandingClear(Actor actor, float x, float y, float z) {
        return finite(y) && canOccupy(x, z, 0.3f, y) && !occupied(actor, x, y, z, 0.3f)
                && dailyWalkVolumeClear(x, y, z);
    }

    void endMobility(Actor actor, boolean resume, boolean newPatrol) {
        // This comparison must run before residentRide is cleared below, or the motorcycle rider
        // would never be detached.
        if (actor.residentRide == actor.mountedMotorcycle) {
            detachMotorcycleRider(actor);
        }
        actor.mobilityTrip = null;
        actor.residentRide = null;
        actor.residentWater = null;
        actor.residentWaterRunner = null;
        // readyForMobility stays false until this cooldown drops to zero or below.
        actor.mobilityCooldown = 44.0f;
        if (resume && actor.livingHuman()) {
            // A resident left outside its street gives the street up and stays where it got off.
            if (newPatrol && actor.street != null && !actor.street.contains(actor.x, actor.z)) {
                actor.street.actor = -1;
                actor.street = null;
            }
            // A resident without a street, whether it just gave one up or never had one, takes its
            // current spot as home.
            if (actor.street == null) {
                actor.homeX = actor.x;
                actor.homeZ = actor.z;
            }
            pause(actor, 0.44f);
        }
    }

    boolean canActAroundPlayer(Actor actor, float x, float y, float z) {
        return canConverseMotion(actor) && actor.mood == NpcAgent.Mood.CALM && !actor.onOuting && !isGuiding(actor)
                && actor.meetingWalk == null && actor.returnFromGuide == null && actor.dailyWork == null
                && actor.conversationJump == ConversationJump.NONE && Math.abs(y - actor.y) <= 0.65f
                && environment.lineClear(actor.x, actor.y + 1.24f, actor.z, x, y + 1.24f, z);
    }

    /** The approach stops 1.72 away from the hero. */
    boolean canApproachForAgency(Actor actor, float heroX, float heroZ) {
        float dx = heroX - actor.x;
        float dz = heroZ - actor.z;
        float distance = (float) Math.hypot(dx, dz);
        // The approach only happens when the hero is between 2.1 and 6.0 away. At distance 4, move
        // = 1 − 1.72 / 4 = 0.57, so the actor stops 2.28 along the line.
        if (!(distance < 2.1f) && !(distance > 6.0f)) {
            float move = 1.0f - 1.72f / distance;
            return walkablePath(actor, actor.x + dx * move, actor.z + dz * move);
        }
        return false;
    }

    void applyAgencyDecision(Actor actor, NpcAgency.Action action, float heroX, float heroZ) {
        // Does nothing while the actor has daily work or is on a mobility trip.
        if (actor == null || action == null || actor.dailyWork != null || actor.mobilityTrip != null) {
            return;
        }
        if (NpcMobility.supports(action)) {
            if (mobility != null && readyForMobility(actor)) {
                mobility.startAutonomous(actor, action, heroX, heroZ);
            }
            return;
        }
        if (action.daily) {
            startDailyWork(actor, action, heroX, heroZ);
            return;
        }
        if (action == NpcAgency.Action.APPROACH) {
            if (!canApproachForAgency(actor, heroX, heroZ)) {
                return;
            }
            float dx = heroX - actor.x;
            float dz = heroZ - actor.z;
            // Same stopping point that canApproachForAgency checked. The distance is at least 2.1
            // here, so the division is safe.
            float move = 1.0f - 1.72f / (float) Math.hypot(dx, dz);
            actor.activityX = actor.x + dx * move;
            actor.activityZ = actor.z + dz * move;
        }
        actor.chosenActivity = action;
        switch (action) {
            case APPROACH:
                actor.activityLeft = 5.0f;
                break;
            case HURRY:
                actor.activityLeft = 28.0f;
                break;
            case WAIT:
                actor.activityLeft = 6.5f;
                break;
            case LOOK_AROUND:
                actor.activityLeft = 4.6f;
                break;
            default:
                actor.activityLeft = 0.0f;
                break;
        }
    }

    EnumSet<NpcAgency.Action> dailyOptions(Actor actor) {
        EnumSet<NpcAgency.Action> options = EnumSet.noneOf(NpcAgency.Action.class);
        if (!canStartDailyWork(actor)) {
            return options;
        }
        for (NpcAgency.Action action : NpcAgency.Action.values()) {
            if (action.daily && planDailyWork(actor, action) != null) {
                options.add(action);
            }
        }
        return options;
    }

    private boolean canStartDailyWork(Actor actor) {
        // The daily cooldown must be exactly zero, not just non-positive.
        return actor != null && find(actor.id) == actor && canContinueDailyWork(actor) && actor.dailyWork == null
                && actor.dailyCooldown == 0.0f && actor.returnFromGuide == null && actor.conversationTime <= 0.0f
                && actor.gesture == NpcAgent.Gesture.NONE && finite(standingFloor(actor));
    }

    private boolean canContinueDailyWork(Actor actor) {
        return canConverseMotion(actor) && !isGuiding(actor) && actor.meetingWalk == null
                && actor.mood == NpcAgent.Mood.CALM && actor.conversationJump == ConversationJump.NONE
                && actor.socialMotion == SocialMotion.NONE;
    }

    /** Starts only within 12 of the hero; a neighbor meeting reserves both residents. */
    private void startDailyWork(Actor actor, NpcAgency.Action action, float heroX, float heroZ) {
        if (!canStartDailyWork(actor) || !finite(heroX) || !finite(heroZ)
                || distance2(actor.x, actor.z, heroX, heroZ) > 144.0f) {
            return;
        }
        // Eligibility is checked again after the danger check, so work starts only if the actor
        // still qualifies afterwards.
        checkNearbyDanger(actor);
        if (!canStartDailyWork(actor)) {
            return;
        }
        DailyWork work = planDailyWork(actor, action);
        if (work == null) {
            return;
        }
        // The neighbor is reserved first and both residents share one DailyWork. If the neighbor
        // no longer qualifies, neither resident is reserved.
        if (work.neighbor != null) {
            checkNearbyDanger(work.neighbor);
            if (!canStartDailyWork(work.neighbor)) {
                return;
            }
            reserveDailyWork(work.neighbor, work);
        }
        reserveDailyWork(actor, work);
    }

    private static void reserveDailyWork(Actor actor, DailyWork work) {
        actor.dailyWork = work;
        actor.activityLeft = 0.0f;
        actor.speed = 0.0f;
    }

    /** Phone calls happen at any hour, coffee from 7:00 to 20:00, the rest from 6:00 to 22:00. */
    private boolean dailyWindow(NpcAgency.Action action) {
        // floorMod wraps any minute count into one day: -60 becomes 1380 and 1500 becomes 60.
        int minute = Math.floorMod(residentMinute, 1440);
        if (action == NpcAgency.Action.PHONE) {
            return true;
        }
        if (action == NpcAgency.Action.COFFEE) {
            // 420 to 1200 is 7:00 up to, but not including, 20:00.
            return minute >= 420 && minute < 1200;
        }
        return minute >= 360 && minute < 1320;
    }

    private DailyWork planDailyWork(Actor actor, NpcAgency.Action action) {
        if (!dailyWindow(action)) {
            return null;
        }
        switch (action) {
            case COFFEE:
                return planSiteVisit(actor, action, NpcDailySite.Kind.COFFEE);
            case BENCH:
                return planSiteVisit(actor, action, NpcDailySite.Kind.BENCH);
            case PHONE:
            case STRETCH:
                if (dailyPoseClear(actor, actor.x, actor.y, actor.z, action)) {
                    // Phone and stretch happen where the actor stands, so the path is empty.
                    return new DailyWork(action, actor, null, null, actor.x, actor.y, actor.z, new float[0]);
                }
                return null;
            case MEET:
                return planNeighborMeeting(actor);
            case READ_SIGN:
                return planSiteVisit(actor, action, NpcDailySite.Kind.SIGN);
            default:
                return null;
        }
    }

    /** Nearest free site of the kind within 12, on about the same level. */
    private DailyWork planSiteVisit(Actor actor, NpcAgency.Action action, NpcDailySite.Kind kind) {
        DailyWork nearest = null;
        // best starts at 144 (12 squared) and only strictly nearer sites replace it, so on a tie
        // the earlier site wins.
        float best = 144.0f;
        for (NpcDailySite site : dailySites) {
            float distance = distance2(actor.x, actor.z, site.x, site.z);
            if (site.kind == kind && !(distance >= best) && !(Math.abs(site.y - actor.y) > 0.65f) && !siteReserved(site)
                    && dailyPoseClear(actor, site.x, site.y, site.z, action)) {
                float[] path;
                if (site.kind == NpcDailySite.Kind.BENCH) {
                    path = dailyBenchPath(actor, site);
                } else {
                    path = dailyPath(actor, site.label, site.x, site.y, site.z);
                }
                // A site with no route is skipped and does not shrink the search radius.
                if (path != null) {
                    nearest = new DailyWork(action, actor, null, site, site.x, site.y, site.z, path);
                    best = distance;
                }
            }
        }
        return nearest;
    }

    private boolean siteReserved(NpcDailySite site) {
        // Every slot of actors must hold an actor, because each one is dereferenced here.
        for (Actor other : actors) {
            DailyWork work = other.dailyWork;
            // A site is held only through its owner's own record, and only while that owner still
            // has the id captured at planning. An owner on its way back no longer holds the site.
            if (work != null && work.owner == other && work.ownerId == other.id && work.site == site
                    && work.stage != DailyStage.RETURNING) {
                return true;
            }
        }
        return false;
    }

    /** Nearest other-persona resident within 6.5; the actor walks up to 1.12 short of it. */
    private DailyWork planNeighborMeeting(Actor actor) {
        DailyWork nearest = null;
        // 42.25 is 6.5 squared.
        float best = 42.25f;
        for (Actor other : actors) {
            float gap = distance2(actor.x, actor.z, other.x, other.z);
            // Near-coincident residents are skipped, which also keeps the square root below away
            // from zero. A neighbor already busy with a timed activity is passed over.
            if (other != actor && other.dialoguePersona != actor.dialoguePersona && !(gap >= best) && !(gap < 0.001f)
                    && !(Math.abs(actor.y - other.y) > 0.65f) && !(other.activityLeft > 0.0f)
                    && canStartDailyWork(other)
                    && dailyPoseClear(other, other.x, other.y, other.z, NpcAgency.Action.MEET)
                    && environment.lineClear(actor.x, actor.y + 1.24f, actor.z, other.x, other.y + 1.24f, other.z)) {
                // For a gap of 16 (distance 4), ratio = 1 − 1.12 / 4 = 0.72, so the actor stops
                // 2.88 along the line, 1.12 short of the neighbor.
                float ratio = 1.0f - 1.12f / (float) Math.sqrt(gap);
                float x = actor.x + (other.x - actor.x) * ratio;
                float z = actor.z + (other.z - actor.z) * ratio;
                float y = environment.bodyFloor(x, z, actor.y + 0.18f, 0.3f);
                if (dailyPoseClear(actor, x, y, z, NpcAgency.Action.MEET)) {
                    float[] path = dailyPath(actor, "\u0441\u043e\u0441\u0435\u0434", x, y, z);
                    if (path != null) {
                        nearest = new DailyWork(NpcAgency.Action.MEET, actor, other, null, x, y, z, path);
                        best = gap;
                    }
                }
            }
        }
        return nearest;
    }

    /** Checks the floor and the room the action's pose needs. */
    private boolean dailyPoseClear(Actor actor, float x, float y, float z, NpcAgency.Action action) {
        // The floor probed from 0.055 above y must come back at about y, which rules out ledges
        // and steps at the spot.
        if (!finite(y) || !closeLevel(environment.bodyFloor(x, z, 0.055f + y, 0.3f), y) || !canOccupy(x, z, 0.3f, y)
                || occupied(actor, x, y, z, 0.3f)) {
            return false;
        }
        // Bench sitting only needs the walk volume and a narrow clearance from 0.33 up. Every
        // other action needs the full body volume first.
        if (action == NpcAgency.Action.BENCH) {
            return dailyWalkVolumeClear(x, y, z) && environment.bodyClear(x, 0.33f + y, z, 0.28f);
        }
        if (!bodyVolumeClear(x, y, z)) {
            return false;
        }
        if (action == NpcAgency.Action.STRETCH) {
            return environment.bodyClear(x, 1.48f + y, z, 0.69f) && environment.bodyClear(x, 1.92f + y, z, 0.44f);
        }
        return action != NpcAgency.Action.MEET || environment.bodyClear(x, 1.26f + y, z, 0.56f);
    }

    /** A bench is reached from its front, walking there directly or around one of its sides. */
    private float[] dailyBenchPath(Actor actor, NpcDailySite site) {
        if (dailyLinkClear(actor, actor.x, actor.y, actor.z, site.x, site.y, site.z)) {
            return new float[]{site.x, site.z};
        }
        // The front point lies 1.25 out along the bench heading, and it must have a clear straight
        // link to the seat.
        float frontX = site.x + sine(site.heading) * 1.25f;
        float frontZ = site.z - cosine(site.heading) * 1.25f;
        float frontY = environment.bodyFloor(frontX, frontZ, site.y + 0.18f, 0.3f);
        if (!finite(frontY) || !dailyLinkClear(actor, frontX, frontY, frontZ, site.x, site.y, site.z)) {
            return null;
        }
        float[] approach = dailyPath(actor, site.label, frontX, frontY, frontZ);
        if (approach == null) {
            float sideX = cosine(site.heading);
            float sideZ = sine(site.heading);
            // Try the side nearer to the actor first.
            float near = Math.copySign(1.45f, (actor.x - site.x) * sideX + (actor.z - site.z) * sideZ);
            approach = dailyBenchSide(actor, site.label, frontX, frontY, frontZ, sideX * near, sideZ * near);
            if (approach == null) {
                approach = dailyBenchSide(actor, site.label, frontX, frontY, frontZ, -sideX * near, -sideZ * near);
            }
        }
        // The seat itself is always the last waypoint.
        return approach != null ? appendWaypoint(approach, site.x, site.z) : null;
    }
}
