package ru.daltezo.walk;

final class NpcSystem {
    /**
     * About 2.02 units, with an angle of about 0.386 rad. fallExtent measures the blocked fall
     * against this reach and angle.
     */
    private static final float FALL_BODY_REACH = (float) Math.hypot(1.87f, 0.76f);
    private static final float FALL_BODY_ANGLE = (float) Math.atan2(0.76f, 1.87f);

    // Samples the fall direction and returns how far (0..1) the body can tip before hitting something.
    private float fallExtent(Actor a, float requested, float targetY) {
        // Fifteen equal samples cover the requested distance plus the body reach. The first
        // blocked sample ends the search, so obstacles beyond it are never probed.
        float sample = (FALL_BODY_REACH + requested) / 15f;
        for (int i = 1; i <= 15; i++) {
            float distance = i * sample;
            if (!canOccupy(a.x + a.impactX * distance, a.z + a.impactZ * distance, 0.48f, targetY)) {
                // Only the distance up to the last clear sample counts, minus what the requested
                // push already uses.
                float clearable = Math.max(0, (i - 1) * sample - requested);
                float blocker = clampUnit(clearable / FALL_BODY_REACH);
                // Turns the clear distance into how far the body may rotate. Clear 0 (blocked at
                // the first sample) or below REACH·sin(ANGLE) gives 0; a fully clear reach gives
                // (π/2 − 0.386) / 1.53 ≈ 0.77. So a blocked fall stays under the 1 returned when
                // nothing blocks.
                return Math.max(0, ((float) Math.asin(blocker) - FALL_BODY_ANGLE) / 1.53f);
            }
        }
        return 1f;
    }

    private void react(Actor a, float delta, float heroX, float heroY, float heroZ) {
        a.timer = Math.max(0, a.timer - delta);
        if (a.state == State.DOWN) {
            // A negative id ends the actor; livingHuman and the other id checks treat it as gone.
            if (a.timer == 0) a.id = -1;
            return;
        }
        boolean falling = a.state == State.FALL;
        float total = falling ? 0.68f : 0.56f;
        // Assumes the timer was started at exactly total, so remaining runs from 1 to 0 and age
        // from 0 to 1.
        float remaining = a.timer / total, age = 1f - remaining;
        // The push fades with remaining², so most of the movement happens right after the impact.
        float impulse = 1.2f * remaining * remaining * delta;
        if (impulse > 0) move(a, a.impactX * impulse, a.impactZ * impulse, heroX, heroY, heroZ);
        if (falling) {
            // Smoothstep: starts and ends with zero rate. fall and kneel split the same eased
            // amount, so fall + kneel = eased, and a blocked fall turns into kneeling.
            float eased = age * age * (3f - 2f * age);
            a.fall = a.fallExtent * eased;
            a.kneel = (1f - a.fallExtent) * eased;
            // The 2.4 s DOWN timer starts only after the fall animation completes.
            if (a.timer == 0) {
                a.state = State.DOWN;
                a.timer = 2.4f;
            }
        } else {
            // sin(π·age) peaks at 1 halfway and is back near 0 at the end. The reset below makes
            // it exactly 0.
            a.recoil = sine((float) Math.PI * age);
            if (a.timer == 0) {
                a.recoil = 0;
                goHome(a);
                a.senseIn = 0;
            }
        }
    }

    private static float turn(Actor a, float target, float delta) {
        float error = wrapAngle(target - a.heading);
        // Rotates the short way round, by at most delta per call. The return value is the angle
        // still left after this step.
        a.heading = wrapAngle(a.heading + Math.max(-delta, Math.min(delta, error)));
        return Math.max(0, Math.abs(error) - delta);
    }

    private static float approach(float current, float target, float delta) {
        // Steps toward target by at most delta and never overshoots.
        return Math.max(-delta, Math.min(delta, target - current)) + current;
    }

    private static float wrapAngle(float value) {
        // % keeps the sign of the input, so one correction by 2π brings the value into [−π, π].
        // Example: 4 → −2.28.
        value %= 6.2831855f;
        if (value < -3.1415927f) return value + 6.2831855f;
        return value > 3.1415927f ? value - 6.2831855f : value;
    }

    private static float clampUnit(float value) { return Math.max(0, Math.min(1, value)); }
    /**
     * 0 points toward −z, and +π/2 toward +x.
     */
    private static float bearing(float dx, float dz) { return (float) Math.atan2(dx, -dz); }
    private static float sine(float value) { return (float) Math.sin(value); }
    private static float cosine(float value) { return (float) Math.cos(value); }
    private static boolean finite(float value) { return !Float.isNaN(value) && !Float.isInfinite(value); }

    private static float distance2(float ax, float az, float bx, float bz) {
        float dx = ax - bx, dz = az - bz;
        return dx * dx + dz * dz;
    }

    static final class Actor {
        int id = -1, appearance;
        /**
         * For a non-negative persona this is 0..5, offset by one from the persona index.
         */
        int pedestrianModel() { return (dialoguePersona + 1) % 6; }
        Kind kind;
        float x, y, z, heading, speed, phase, guard, gesturePhase, gestureYaw;
        private float gestureCooldown;
        NpcAgent.Gesture gesture = NpcAgent.Gesture.NONE;
        private float conversationX, conversationZ;
        float mobilityCooldown;
        NpcMobility.Trip mobilityTrip;
        boolean onBicycle;
        boolean onOuting;
        boolean outingHeld;
        float outingLift, outingPitch, outingDance;
        float dailyClipTime, cueAge;
        private float dailyCooldown;
        private DailyWork dailyWork;
        NpcDailyClip dailyClip = NpcDailyClip.NONE;
        int dialoguePersona, cueRevision;
        Cue cue = Cue.NONE;
        NpcRagdoll ragdoll;
        Runner residentWaterRunner;
        WaterSystem residentWater;
        RideSystem.Vehicle residentRide;
        RideSystem.Vehicle mountedMotorcycle;
        private NpcResidents.Profile resident;
        private boolean streamedResident;
        float storyDance, storyGrapple;
        boolean storyAsleep;
        boolean storyDog;
        float storyDogScale, storyDogAir;
        float storyDogCarry, storyCheer, storyCrouch;
        boolean storyDogMounted;
        int storySpectator = -1;
        boolean storyOnMark;
        private NpcAgency.Action chosenActivity = NpcAgency.Action.ROUTE;
        float elapsed;
        private float unseen;
        NpcAgent.Mood mood = NpcAgent.Mood.CALM;
        private float responseSpeed, closest;
        private long visibleDangers;
        private int dangerId;
        private float dangerX, dangerY, dangerZ;
        private float dangerMissing, retrySight;
        private boolean sheltered;
        private float socialTime, timer, alarm;
        private SocialMotion socialMotion = SocialMotion.NONE;
        private ConversationJump conversationJump = ConversationJump.NONE;
        private float conversationTime;
        private float jumpVelocity, jumpFloor, detourX, detourZ, detourTime, progressX, progressZ, stalled;
        private float pace, fallExtent;
        private int health, lastHeard, targetId, contactsLeft;
        float speechEnergy;
        float socialBrace;
        float socialListen;
        float startle;
        float aggression;
        float attackPose;
        float swing;
        float running, recoil, fall, kneel, impactX, impactZ;
        private float jumpAge;
        float lookYaw, stepClearance;
        State state;
        private int random;
        private float homeX, homeZ;
        private float goalX, goalZ, activityX, activityZ;
        private boolean protectedGoal;
        private int blockedTargetId;
        private float blockedX, blockedZ;
        private float activityLeft;
        private float escapeX, escapeZ;
        private int patrolStart, patrolNext, patrolDirection;
        private StreetRoute street;
        private int streetTarget, streetDirection;
        private float[] courierPath;
        private TerritorySystem.Site courierTerritory;
        private float scanHeading, descentRecovery, detourRetry, senseIn;
        private int detourSide;
        private float vehicleVX, vehicleVY, vehicleVZ, vehicleTilt, vehicleHeading, vehicleAge, vehicleDuration;
        private float vehicleAnchorX, vehicleAnchorZ, vehicleFloor, vehicleTwist;
        private boolean vehicleReturning, replacedByImpact, relocated, scanning, shortStep;
        private float recoveryX, recoveryZ, faceHeading;
        private float socialDelay, socialGoalX, socialGoalZ;
        private HeightMove heightMove;
        private Guide meetingWalk;
        private Guide returnFromGuide;

        boolean livingHuman() { return id >= 0 && kind == Kind.HUMAN && health > 0; }
        boolean residentJogger() {
            if (!livingHuman()) return false;
            NpcDialogue.Actor actor = NpcDialogue.Actor.forIndex(dialoguePersona);
            return actor == NpcDialogue.Actor.PASHA
                    || actor == NpcDialogue.Actor.NIKA
                    || actor == NpcDialogue.Actor.TIKHON;
        }
        boolean inResidentTransport() { return residentRide != null || residentWater != null; }
        boolean readyToTalk() {
            return livingHuman()
                    && !reactingToImpact()
                    && dangerId < 0
                    && heightMove == null
                    && descentRecovery == 0
                    && state != State.STARTLED
                    && state != State.RETREAT
                    && state != State.HOLD;
        }
        float conversationPoseTime() {
            return switch (conversationJump) {
                // Pose phases share one timeline: PREPARE maps to −1..0, FLIGHT to 0..1, LANDING
                // to 1 and above. NaN means no jump pose.
                case PREPARE -> jumpAge / 0.16f - 1f;
                case FLIGHT -> clampUnit(jumpAge / 0.63f);
                case LANDING -> jumpAge / 0.22f + 1f;
                default -> Float.NaN;
            };
        }
        float mantlePoseTime() {
            return heightMove == null || heightMove.drop ? Float.NaN
                    : heightMove.time / heightMove.duration;
        }
        float descentPoseTime() {
            if (heightMove != null && heightMove.drop) {
                // The load phase maps to −1..0 and the flight from poseStart to 1. The recovery
                // below then runs 1..2 while descentRecovery counts down from 0.22.
                if (heightMove.time < heightMove.load) return heightMove.time / heightMove.load - 1f;
                float flight = (heightMove.time - heightMove.load) / heightMove.airDuration;
                return heightMove.poseStart + (1f - heightMove.poseStart) * flight;
            }
            return descentRecovery > 0 ? 2f - descentRecovery / 0.22f : Float.NaN;
        }
        int health() { return health; }
        boolean defeated() { return kind == Kind.RIVAL && contactsLeft == 0; }
        boolean canRide() { return kind == Kind.RIVAL && !defeated() && state != State.STAGGER && !reactingToImpact(); }
        boolean insideCourierTerritory(float x, float z) {
            // 7396 = 86², so the limit is a radius of 86 around the site. With no site, any
            // position counts as inside.
            return courierTerritory == null || distance2(courierTerritory.x, courierTerritory.z, x, z) < 7396f;
        }
        boolean reactingToImpact() { return vehicleDuration > 0; }
        // Xorshift step; the top 24 bits become a value in [0, 1).
        private float nextFloat() { random ^= random << 13; random ^= random >>> 17; random ^= random << 5; return (random >>> 8) * 0.00000005960464477539063f; }
    }

    private static final class StreetRoute {
        final float x, z;
        final float[] points;
        final int heightLinks;
        final int seed;
        int actor = -1;
        int resident;
        /**
         * Ordinals share bits in pairs: ordinals 0 and 1 test bit 0, ordinals 2 and 3 test bit 1.
         */
        boolean hasHeightLink(int ordinal) { return (heightLinks & (1 << (ordinal / 2))) != 0; }
        boolean contains(float px, float pz) {
            // points holds flattened x,z pairs; each consecutive pair of points is one segment.
            for (int i = 0; i < points.length - 2; i += 2) {
                float ax = points[i], az = points[i + 1];
                float bx = points[i + 2] - ax, bz = points[i + 3] - az;
                float length = bx * bx + bz * bz;
                float along = clampUnit(((px - ax) * bx + (pz - az) * bz) / length);
                float lx = ax + bx * along, lz = az + bz * along;
                // 0.1936 = 0.44², so this matches within 0.44 units of any segment.
                if (distance2(px, pz, lx, lz) <= 0.1936f) return true;
            }
            return false;
        }

        StreetRoute(float[] points, int order) { this(points, order, 0); }
        StreetRoute(float[] points, int order, int heightLinks) {
            this.points = points;
            this.heightLinks = heightLinks;
            resident = order % 13;
            // Routes with height links anchor at the first point. The others use the longest
            // segment, which needs at least two points (four floats).
            if (heightLinks != 0) { seed = 0; x = points[0]; z = points[1]; return; }
            float best = -1; int bestIndex = 0;
            for (int i = 0; i < points.length - 2; i += 2) {
                float distance = distance2(points[i], points[i + 1], points[i + 2], points[i + 3]);
                if (distance > best) { best = distance; bestIndex = i; }
            }
            // seed is the float index of that segment's start point, so it is always even.
            seed = bestIndex;
            // Even orders sit at 42% along the segment and odd orders at 58%.
            float fraction = (order & 1) == 0 ? 0.42f : 0.58f;
            x = points[bestIndex] + (points[bestIndex + 2] - points[bestIndex]) * fraction;
            z = points[bestIndex + 1] + (points[bestIndex + 3] - points[bestIndex + 1]) * fraction;
        }
    }

    private static final class DailyWork {
        final Actor owner, neighbor;
        final int ownerId, neighborId;
        final NpcAgency.Action action;
        final NpcDailySite site;
        final float x, y, z;
        final float startX, startY, startZ;
        final float[] path;
        DailyStage stage = DailyStage.WALKING;
        float age, away, blocked;
        int next;
        DailyWork(NpcAgency.Action action, Actor owner, Actor neighbor, NpcDailySite site,
                  float x, float y, float z, float[] path) {
            this.action = action; this.owner = owner; this.neighbor = neighbor;
            // Ids are copied at creation, so they keep the value from that moment even if the
            // actor's id later becomes −1.
            ownerId = owner.id; neighborId = neighbor == null ? -1 : neighbor.id;
            this.site = site;
            startX = owner.x; startY = owner.y; startZ = owner.z;
            this.x = x; this.y = y; this.z = z; this.path = path;
        }
    }

    private enum DailyStage { WALKING, PERFORMING, RETURNING }
    enum Kind { HUMAN, RIVAL, STORY, TRAFFIC }
    enum Cue { NONE, BUMP, STARTLE, RETREAT, FLEE, WARN, SHELTER, RECOVER }
    enum State { PAUSE, TURN, WALK, STARTLED, RETREAT, HOLD, LURK, ALERT, CHASE, SEARCH, RETURN, WINDUP, RECOVERY, STAGGER, FALL, DOWN }
    private enum SocialMotion { NONE, GIVE_SPACE, BRACE, FLEE }
    private enum ConversationJump { NONE, PREPARE, FLIGHT, LANDING }
    @FunctionalInterface interface HeroDamage { void hit(int impacts, float x, float z); }

    interface Environment {
        float floor(float x, float z);
        default float bodyFloor(float x, float z, float maxY, float radius) { return floor(x, z); }
        boolean lineClear(float fromX, float fromY, float fromZ, float toX, float toY, float toZ);
        boolean canOccupy(float x, float z, float radius, float y);
        default boolean bodyClear(float x, float y, float z, float radius) { return canOccupy(x, z, radius, floor(x, z)); }
        default boolean bodyClear(float x, float y, float z, float radius, RideSystem.Vehicle ignored) { return bodyClear(x, y, z, radius); }
    }

    static final class GuideView {
        final NpcNavigation.Destination destination;
        final String caption;
        final float markerX, markerZ;
        GuideView(NpcNavigation.Destination destination, int id, boolean waiting, boolean arrived, boolean obstructed) {
            // Caption priority: arrived, then obstructed, then waiting, then leading.
            this(destination, NpcDialogue.Actor.forIndex(id).displayName()
                    + (arrived ? " у цели" : obstructed ? " ждёт свободного прохода" : waiting ? " ждёт тебя" : " ведёт тебя")
                    + " · " + destination.label);
        }
        GuideView(NpcNavigation.Destination destination, String caption) {
            this(destination, caption, destination.x, destination.z);
        }
        GuideView(NpcNavigation.Destination destination, String caption, float markerX, float markerZ) {
            this.destination = destination; this.caption = caption;
            this.markerX = markerX; this.markerZ = markerZ;
        }
    }

    private static final class Guide {
        final Actor actor;
        final int id;
        final NpcNavigation.Destination destination;
        final float startX, startZ;
        float[] points;
        float pace = 1.32f;
        int next;
        boolean waiting;
        boolean arrived, obstructed;
        float blocked, recoverIn, arrivalTime;
        Guide(Actor actor, NpcNavigation.Destination destination, float[] points) {
            this.actor = actor; id = actor.id; this.destination = destination; this.points = points;
            startX = actor.x; startZ = actor.z;
        }
    }

    private static final class Gathering {
        final NpcNavigation.Destination target;
        final int[] invitees;
        float age;
        float untilInvitation, assembled;
        int next, seat, lastWalking = -1, lastArrived = -1;
        Gathering(NpcNavigation.Destination target, int[] invitees) {
            this.target = target; this.invitees = invitees;
        }
    }

    private static final class HeightMove {
        final float startX, startY, startZ;
        final float endX, endY, endZ;
        final float duration;
        final boolean drop;
        boolean backingOut;
        final float load;
        final float launchSpeed;
        final float airDuration;
        final float poseStart;
        final boolean reachesDestination;
        float time;
        HeightMove(Actor actor, float endX, float endY, float endZ) {
            // The short form counts as a drop whenever the end is lower than the actor, with the
            // default load and launch speed.
            this(actor, endX, endY, endZ, endY < actor.y, 0.14f, 2.55f, 0f, true);
        }
        HeightMove(Actor actor, float endX, float endY, float endZ, boolean drop,
                   float load, float launchSpeed, float poseStart, boolean reachesDestination) {
            startX = actor.x; startY = actor.y; startZ = actor.z;
            this.endX = endX; this.endY = endY; this.endZ = endZ;
            this.drop = drop; this.load = load; this.launchSpeed = launchSpeed;
            this.poseStart = poseStart;
            this.reachesDestination = reachesDestination;
            // Solves startY + launchSpeed·t − 5t² = endY for the later root, i.e. gravity 10 (the
            // same 5 and 10 as in height and verticalSpeed). Example: launchSpeed 2.55 dropping 1
            // unit gives (√26.50 + 2.55) / 10 ≈ 0.77 s in the air.
            airDuration = drop ? ((float) Math.sqrt(launchSpeed * launchSpeed
                    + 20f * (startY - endY)) + launchSpeed) / 10f : 0f;
            // A climb takes at least 1.2 s, or 1.65 s per unit of rise. Example: a 1-unit rise
            // takes 1.65 s.
            duration = drop ? airDuration + load : Math.max(1.2f, (endY - startY) * 1.65f);
        }
        float travel(float value) {
            float t = clampUnit(value / duration);
            // A drop moves horizontally in a straight line over the air time only, not during
            // load.
            if (drop) return clampUnit((value - load) / airDuration);
            // A climb moves horizontally only between 39% and 88% of its duration.
            float vault = clampUnit((t - 0.39f) / 0.49f);
            return smooth(vault);
        }
        float height(float value) {
            // Snaps exactly to endY once the move is over.
            if (value >= duration) return endY;
            if (drop) {
                float falling = Math.max(0, value - load);
                return startY + (launchSpeed - 5f * falling) * falling;
            }
            // Rises during 9–39% of the climb, overshoots by 0.065, then settles back over the
            // last 15%.
            float rise = smooth(clampUnit((value / duration - 0.09f) / 0.30f));
            float settle = smooth(clampUnit((value / duration - 0.85f) / 0.15f));
            return startY + (endY + 0.065f - startY) * rise - 0.065f * settle;
        }
        float x(float value) { return startX + (endX - startX) * travel(value); }
        float z(float value) { return startZ + (endZ - startZ) * travel(value); }
        float verticalSpeed() { return launchSpeed - (time - load) * 10f; }
    }
}
