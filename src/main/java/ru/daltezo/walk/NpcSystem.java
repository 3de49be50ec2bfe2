/*
 * Simulates a fixed pool of 49 actor slots holding humans, rivals, story actors and traffic
 * riders, and advances them through step, which ticks each live slot according to its kind and
 * state. Humans run one behaviour per tick, chosen in a fixed priority order in tickHuman: height
 * moves, an active guide, a held outing, a gathering walk, daily chores, conversation motion, a
 * guide return, an agency activity, a height route, and finally the ordinary startle, retreat and
 * patrol state machine. Rivals sense the hero or, in survival mode, living humans, then chase,
 * wind up and strike through a HeroDamage callback. Vehicle, mark, player and car sweeps start
 * impact reactions that either animate a scripted knock-back or hand the body to a ragdoll. Slot
 * ids below zero mark free slots that spawn and route streaming reuse, so guides, gatherings and
 * daily work keep an actor's id beside the reference and compare the two before acting.
 */
package ru.daltezo.walk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Moves persistent human agents through shared streets, chores, stories,
 * spoken reactions, and rigid-body impact state.
 */
final class NpcSystem {

    /**
     * World queries the simulation depends on: whether a circle of a given radius fits with its
     * feet at a height, the floor height at a point, line of sight between two points, and body
     * clearance at a height. The default methods build the body queries from floor and canOccupy,
     * so an environment that implements only the three abstract methods still answers every call,
     * though only at ground level.
     */
    interface Environment {
        boolean canOccupy(float x, float z, float radius, float feetY);

        float floor(float x, float z);

        /**
         * The default ignores previousY and radius and returns the single floor at the point.
         * Callers pass a probe height just above where they expect to stand, for example the
         * previous floor plus 0.18 for a walking step, which an overriding implementation can use.
         */
        default float bodyFloor(float x, float z, float previousY, float radius) {
            return floor(x, z);
        }

        boolean lineClear(float startX, float startY, float startZ,
                float endX, float endY, float endZ);

        /**
         * The default drops y and tests the footprint on the floor below the point, so the knee,
         * chest and head probes used by bodyVolumeClear all reduce to the same ground test unless
         * this is overridden.
         */
        default boolean bodyClear(float x, float y, float z, float radius) {
            return canOccupy(x, z, radius, floor(x, z));
        }

        /**
         * The default ignores the exception vehicle and forwards to the plain body test.
         */
        default boolean bodyClear(float x, float y, float z, float radius, RideSystem.Vehicle exception) {
            return bodyClear(x, y, z, radius);
        }
    }

    /**
     * Total pool size: 37 spawn slots followed by 12 traffic-rider slots.
     */
    static final int CAPACITY = 49;

    /**
     * Cap on streamed street residents counted by refreshStreets, with the bench walker excluded;
     * at or above eight the refresh waits 0.55 s instead of 0.17 s and starts no new route walker.
     */
    private static final int MAX_STREET = 8;
    /**
     * beginImpact hands a hit body to a ragdoll only while fewer than five live slots already have
     * an active one; ejectMotorcycleRider creates its ragdoll without consulting this count.
     */
    private static final int MAX_ACTIVE_RAGDOLLS = 5;
    static final int MAX_COURIERS = 16;
    static final int MAX_STORY = 8;
    /**
     * First traffic-rider slot; spawn scans only slots below it, and createTrafficRider adds its
     * pool index to it.
     */
    private static final int TRAFFIC_FIRST = 37;
    /**
     * Value stored in targetId when a rival targets the hero. It differs from NO_TARGET (-1) and
     * from any actor id, since spawn hands ids out from zero upwards.
     */
    private static final int HERO_TARGET = -2;
    /**
     * Reach checked when the windup ends, a little longer than the 1.0 used to start one, so a
     * target that drifts a few centimetres during the windup is still hit.
     */
    private static final float ATTACK_REACH = 1.04F;
    /**
     * Largest height difference at which a rival picks, starts on or hits a target.
     */
    private static final float ATTACK_LEVEL_TOLERANCE = 0.45F;
    /**
     * Equals the apex of a jump launched at JUMP_SPEED under JUMP_GRAVITY: 3.15 squared over 2
     * times 10 is 0.496125. openJumpFloor checks body room at five heights from the feet up to
     * this rise.
     */
    private static final float JUMP_HEIGHT = 0.49612504F;
    /**
     * Crouch time before a conversation jump leaves the ground; JUMP_RECOVERY is the landing
     * phase. Both also scale the pose time reported by conversationPoseTime.
     */
    private static final float JUMP_PREPARATION = .16F;
    private static final float JUMP_RECOVERY = .22F;
    /**
     * Take-off speed; the flight then lasts 2 × 3.15 / 10 = 0.63 s, the value of JUMP_FLIGHT.
     */
    private static final float JUMP_SPEED = 3.15F;
    /**
     * Seconds a holding pedestrian waits after last seeing its danger before it forgets the danger
     * and walks back to where it first reacted.
     */
    private static final float CLEAR_DELAY = 2.6F;
    /**
     * Largest drop planHeightMove accepts on a height route; climbs are limited by MANTLE_REACH
     * instead.
     */
    private static final float DESCENT_LIMIT = 1.25F;
    /**
     * DESCENT_LOAD is the crouch before a drop leaves the ledge and DESCENT_SPEED its upward
     * launch speed; after the load, HeightMove.height follows startY + (2.55 - 5t)t.
     */
    private static final float DESCENT_LOAD = .14F;
    private static final float DESCENT_SPEED = 2.55F;

    /**
     * Kind selects the tick path in step: RIVAL runs tickRival, a living HUMAN runs tickHuman, and
     * TRAFFIC slots are claimed only through createTrafficRider, since spawn refuses that kind.
     */
    enum Kind { HUMAN, RIVAL, STORY, TRAFFIC }

    /**
     * Base index and model count for streamed residents; residentAppearance maps persona p to 8 +
     * p mod 6.
     */
    static final int STREET_APPEARANCE = 8;
    static final int STREET_MODELS = 6;
    static final int ARTEM_APPEARANCE = 7;
    static final int GRISHA_APPEARANCE = 6;

    static final float ARTEM_SLEEP_X = -91.344F;
    static final float ARTEM_SLEEP_Z = -248.07F;
    static final float ARTEM_STAND_HEADING = 1.08F;
    static final float ARTEM_STAND_X = -90.66F;
    static final float ARTEM_STAND_Z = -247.21F;

    /**
     * Limit on HUMAN actors; it matches the 13 persona indices spawn assigns and the 13-bit
     * persona masks built from them.
     */
    static final int MAX_HUMANS = 13;

    /**
     * Body radius used for placement and overlap checks; two standing actors overlap when their
     * centres are closer than 0.6.
     */
    static final float RADIUS = .3F;
    private static final int SURVIVOR_HEALTH = 100;
    /**
     * Sight range of a rival that is not yet engaged; an engaged rival sees out to 17.
     */
    private static final float DETECT_RADIUS = 12F;
    private static final float SURVIVOR_SIGHT = 7.5F;
    private static final float ATTACK_START = 1;
    /**
     * Damage per rival strike; a human with 100 health falls on the fourth hit.
     */
    private static final int RIVAL_DAMAGE = 25;
    /**
     * Float values of pi and two pi, so angle arithmetic stays in float.
     */
    private static final float PI = 3.1415927F;
    private static final float TAU = 6.2831855F;
    /**
     * Value of targetId when a rival has no target.
     */
    private static final int NO_TARGET = -1;

    /**
     * Distance a chasing rival stops short of its goal unless it is closing in for a strike.
     */
    private static final float CHASE_GAP = .83F;
    /**
     * Largest height gap at which a pedestrian hears the player and can take part in conversation
     * actions.
     */
    private static final float CONVERSATION_LEVEL = .65F;
    /**
     * Seconds each focusConversation call keeps the listener turned toward the speaker; repeated
     * calls refresh it.
     */
    private static final float CONVERSATION_LINGER = .24F;
    private static final float CONVERSATION_RANGE = 5F;
    /**
     * Landing tolerance on the final daily waypoint; 0.045 squared is the 0.002025 used when
     * starting a clip and when ending a return.
     */
    private static final float DAILY_LANDING = .045F;
    /**
     * Radius within which daily work may start and a site may be chosen; 144 is its square.
     */
    static final float DAILY_RANGE = 12F;
    /**
     * Longest total walk a daily-work path may have.
     */
    private static final float DAILY_ROUTE_LIMIT = 17F;
    /**
     * Height tolerance between where a walked daily path ends and the spot it has to reach.
     */
    private static final float DAILY_SITE_TOLERANCE = .055F;
    /**
     * Hero distance beyond which daily work counts as unwatched; 196 is its square.
     */
    private static final float DAILY_VIEW_RANGE = 14F;
    /**
     * Seconds a fallen body lies down before react frees its slot.
     */
    private static final float DOWN_SECONDS = 2.4F;
    /**
     * Tilt angle that fallExtent maps to a full fall of 1.0.
     */
    static final float FALL_ANGLE = 1.53F;
    private static final float FALL_BODY_DEPTH = .76F;
    private static final float FALL_BODY_HEIGHT = 1.87F;
    /**
     * Number of samples fallExtent takes along the fall direction.
     */
    private static final int FALL_PROBES = 15;
    /**
     * Extra slide of the feet allowed for when a body falls from a strike; the knock-back paths
     * pass zero instead.
     */
    private static final float FALL_ROOT_TRAVEL = .272F;
    private static final float FALL_SECONDS = .68F;
    /**
     * Delay after a gesture ends or is cancelled before another may start.
     */
    private static final float GESTURE_COOLDOWN = .75F;
    /**
     * Slack added to follow stopping gaps and to the waypoint test on height routes.
     */
    private static final float GOAL_TOLERANCE = .025F;
    /**
     * Farthest distance ahead along the blocked leg at which a guide detour rejoins the route.
     */
    private static final float GUIDE_DETOUR_AHEAD = 2.4F;
    /**
     * Peak stagger or fall slide speed; react scales it by the square of the remaining time
     * fraction.
     */
    private static final float IMPACT_SPEED = 1.2F;
    /**
     * Leash radius around home for rivals without a courier path; courier rivals use 46.
     */
    private static final float LEASH_RADIUS = 17F;
    /**
     * One ninetieth of a second: the sampling step of height-move clearance checks and the substep
     * of tickHeightMove.
     */
    private static final float LINK_SAMPLE = 0.011111111F;
    /**
     * Highest climb a height move may make.
     */
    private static final float MANTLE_REACH = 1.3F;
    /**
     * Height band within which a mark sweep can touch an actor.
     */
    private static final float MARK_CONTACT_LEVEL = .55F;
    /**
     * Mark speed at or above which a hard mark hit replaces the actor instead of knocking it back.
     */
    private static final float MARK_GALLOP_SPEED = 4.6F;
    /**
     * Half length of the mark sweep body; its half width is passed as 0.51.
     */
    private static final float MARK_HALF_LENGTH = 1.03F;
    /**
     * Closing speed at or above which a mark hit counts as hard.
     */
    private static final float MARK_HARD_CLOSING = 3.7F;
    /**
     * Player distance below which a request for space makes a calm listener step away.
     */
    private static final float SPACE_DISTANCE = 2.55F;
    /**
     * Stagger length used when contact is applied by id.
     */
    private static final float STAGGER_SECONDS = .56F;
    /**
     * Length of the startle flinch that precedes a retreat or a hold.
     */
    private static final float STARTLE_SECONDS = .24F;
    private static final float STREET_DRIFT = .44F;
    /**
     * Route streaming band: new walkers spawn on routes between 12 and 60 from the hero and are
     * removed beyond 80.
     */
    private static final float STREET_FAR = 60F;
    private static final float STREET_NEAR = 12F;
    private static final float STREET_REMOVE = 80F;
    /**
     * Score bonus for the current target, so a rival only switches to another target at least 1.15
     * nearer.
     */
    private static final float TARGET_HYSTERESIS = 1.15F;
    /**
     * Closer to the player than this, a threatened listener always braces instead of fleeing.
     */
    private static final float THREAT_CLOSE = 1.15F;

    /**
     * Triples of x, z and heading; index i lines up with PLAZA_CAST[i] and plazaResidents[i].
     */
    private static final float[][] PLAZA_PEDESTRIANS = {{-54.0F, 452.6F, 0.3F}, {-47.5F, 438.2F, 2.2F},
            {-64.4F, 420.5F, -1.4F}, {-45.2F, 466.0F, 2.6F}};
    private static final NpcDialogue.Actor[] PLAZA_CAST = {NpcDialogue.Actor.LADA, NpcDialogue.Actor.SEVA,
            NpcDialogue.Actor.NIKA, NpcDialogue.Actor.RINAT};
    // Distance and angle from the feet to the far corner of a falling body.
    private static final float FALL_BODY_REACH = (float) Math.hypot(FALL_BODY_HEIGHT, FALL_BODY_DEPTH);
    /**
     * With height 1.87 and depth 0.76 the reach is about 2.019 and this angle about 0.386 rad;
     * fallExtent subtracts it from the tilt a blocker allows.
     */
    private static final float FALL_BODY_ANGLE = (float) Math.atan2(FALL_BODY_DEPTH, FALL_BODY_HEIGHT);
    /**
     * Sideways offsets tried, narrowest first, on each side of a blocked guide leg.
     */
    private static final float[] GUIDE_DETOUR_OFFSETS = {.85F, 1.2F, 1.65F};
    /**
     * A closed loop of eight x,z points whose last point repeats its first; it is built with
     * height-link mask 2, so the leg into point index 2 is made as a height move.
     */
    private static final float[] BENCH_WALK = {-69.8F, 465.925F, -66.08F, 465.925F, -64.94F, 465.925F, -63.74F,
            465.925F, -62.45F, 465.925F, -62.45F, 469.25F, -69.8F, 469.25F, -69.8F, 465.925F};
    /**
     * Heading offsets from straight away from the source, tried in pairs out to a right angle;
     * chooseEscape mirrors them for odd appearances.
     */
    private static final float[] ESCAPE_ANGLES = {0F, .62F, -.62F, 1.13F, -1.13F, 1.57F, -1.57F};
    /**
     * Candidate escape lengths for a full escape, each capped by the requested range.
     */
    private static final float[] ESCAPE_RANGES = {4.2F, 2.4F, 1.12F};
    /**
     * Shorter lengths used instead whenever the requested range is 1.15 or less.
     */
    private static final float[] BACKSTEP_RANGES = {1.12F, .67F};
    /**
     * Heading offsets tried when a story dog's direct step is blocked.
     *
     * Radians from the blocked bearing, roughly 86, 110 and 137 degrees.
     */
    private static final float[] DETOUR_ANGLES = {1.5F, 1.92F, 2.4F};
    /**
     * Detour lengths tried with each DETOUR_ANGLES offset, the longer one first.
     */
    private static final float[] DETOUR_RANGES = {1.4F, .68F};

    /**
     * One chore of an owner, optionally with a neighbour who stands still for a meeting; both
     * actors reference the same instance, and the ids copied at construction tell a live
     * participant from a reused slot. The stage runs WALKING along path, PERFORMING the clips,
     * then RETURNING back along path to the start.
     */
    private static final class DailyWork {
        /**
         * Seconds in the current stage; zeroed when the return starts.
         */
        float age;
        /**
         * Seconds the hero has been out of view range; above 1.2 the chore ends.
         */
        float away;
        /**
         * Seconds without progress, zeroed on each successful step and each reached waypoint.
         */
        float blocked;
        /**
         * Even index of the waypoint being walked to; while returning it counts down, and a
         * negative value means the start point.
         */
        int next;
        DailyStage stage = DailyStage.WALKING;
        final NpcAgency.Action action;
        final Actor owner;
        final Actor neighbor;
        final int ownerId;
        final int neighborId;
        final NpcDailySite site;
        final float startX;
        final float startY;
        final float startZ;
        final float x;
        final float y;
        final float z;
        /**
         * Flat x,z pairs ending at the work spot; empty for phone and stretch, which perform where
         * the owner stands.
         */
        final float[] path;

        DailyWork(NpcAgency.Action action, Actor owner, Actor neighbor, NpcDailySite site, float x, float y, float z,
                float[] path) {
            this.action = action;
            this.owner = owner;
            this.neighbor = neighbor;
            ownerId = owner.id;
            // -1 records that there is no neighbour.
            neighborId = neighbor == null ? -1 : neighbor.id;
            this.site = site;
            // Start position from the owner, used as the final target of the return and for the
            // 0.045 "already home" test in interruptDailyWork.
            startX = owner.x;
            startY = owner.y;
            startZ = owner.z;
            this.x = x;
            this.y = y;
            this.z = z;
            this.path = path;
        }
    }

    /**
     * An actor walking the hero to a destination.
     *
     * The points array holds flat x,z pairs, and next always holds the even index of the x of the
     * current waypoint.
     */
    private static final class Guide {
        final Actor actor;
        final int id;
        final NpcNavigation.Destination destination;
        float[] points;
        int next;
        /**
         * Last flags shown in guideView; showGuideProgress rebuilds the view only when one of them
         * changes.
         */
        boolean waiting;
        boolean obstructed;
        final float startX;
        final float startZ;
        /**
         * Seconds the hero has stood close to the arrived guide; zeroed whenever the hero steps
         * away.
         */
        float arrivalTime;
        boolean arrived;
        /**
         * Seconds the guide has been unable to move, zeroed on progress and after a splice.
         */
        float blocked;
        /**
         * Countdown to the next detour or replan attempt.
         */
        float recoverIn;
        /**
         * Walking speed; running outings raise it to 2.45.
         */
        float pace = 1.32F;

        /**
         * Records the actor's id so a reused slot no longer passes isGuiding, and the start point
         * for the walk back.
         */
        Guide(Actor actor, NpcNavigation.Destination destination, float[] points) {
            this.actor = actor;
            id = actor.id;
            this.destination = destination;
            this.points = points;
            startX = actor.x;
            startZ = actor.z;
        }
    }

    /** Residents invited to walk to one shared destination. */
    private static final class Gathering {
        final NpcNavigation.Destination target;
        final int[] invitees;
        /**
         * Start at -1 so the first update, whatever the counts, builds gatheringView.
         */
        int lastArrived = -1;
        int lastWalking = -1;
        /**
         * Next seat slot to try; planMeetingSeat moves it past each slot it hands out.
         */
        int seat;
        /**
         * Index of the next invitee to plan.
         */
        int next;
        float age;
        /**
         * Seconds since all invitations went out and nobody was still walking.
         */
        float assembled;
        /**
         * Countdown between invitations; it starts at zero, so the next invitee is planned on the
         * first update.
         */
        float untilInvitation;

        Gathering(NpcNavigation.Destination target, int[] invitees) {
            this.target = target;
            this.invitees = invitees;
        }
    }

    /**
     * Stages of a DailyWork, in the order they run.
     */
    private enum DailyStage {
        WALKING, PERFORMING, RETURNING
    }

    /**
     * Slots 0..36 belong to spawn and slots 37..48 to traffic riders, so spawned kinds never
     * land in a rider slot.
     *
     * Fixed pool; a slot with id below zero is free.
     *
     * visibleDangers keeps one bit per slot of this array in a long, so the array must stay at 64
     * entries or fewer.
     *
     * The slot index is also a bit in the 64-bit visibleDangers mask, so there can be at most 64
     * slots.
     */
    private final Actor[] actors = new Actor[CAPACITY];
    private final Environment environment;
    private final NpcDailySite[] dailySites;
    /**
     * Height band within which the player's car blocks walkers and touches actors.
     */
    private static final float VEHICLE_CONTACT_LEVEL = .84F;
    /**
     * Downward acceleration applied to the vertical knock-back speed while airborne.
     */
    private static final float VEHICLE_DROP = 11.4F;
    private final RideSystem rides;
    /**
     * Scratch footprints and contacts reused by the car and walking tests, so those paths allocate
     * nothing per call.
     */
    private final World.Footprint carFootprint = new World.Footprint();
    private final World.Footprint carSweep = new World.Footprint();
    private final World.Contact carContact = new World.Contact();
    private final World.Contact walkContact = new World.Contact();
    /**
     * Per-slot separation planned by the first pass of drivenCarSweep and applied by its second
     * pass.
     */
    private final float[] carShiftX = new float[CAPACITY];
    private final float[] carShiftZ = new float[CAPACITY];
    /**
     * Extra push past the measured penetration, so the separated actor ends just clear of the
     * chassis.
     */
    private static final float CAR_CONTACT_SKIN = .004F;
    /**
     * Knock-back substep limits: at most eight substeps, each covering no more than 0.11.
     */
    private static final int VEHICLE_MOTION_LIMIT = 8;
    private static final float VEHICLE_MOTION_SPACING = .11F;
    /**
     * Sweep sample limits: travel / 0.17 samples, at most 40; a 3-unit move gives 18.
     */
    private static final int VEHICLE_SWEEP_LIMIT = 40;
    private static final float VEHICLE_SWEEP_SPACING = .17F;
    private static final float PURSUIT_DISTANCE = 2.7F;
    /**
     * Flight time used to scale conversationPoseTime; it equals 2 × JUMP_SPEED / JUMP_GRAVITY.
     */
    private static final float JUMP_FLIGHT = .63F;
    private static final float JUMP_GRAVITY = 10;

    /**
     * At most one guided walk exists; startGuide stops the previous one before installing a new
     * one.
     */
    private Guide activeGuide;
    private StreetRoute benchRoute;
    private Gathering gathering;
    /**
     * Volatile, so a reader on another thread sees each newly assigned immutable view.
     */
    private volatile GuideView gatheringView;
    /**
     * Set each step when the hero cannot be targeted; a paused guide waits for the hero.
     */
    private boolean guidePaused;
    private volatile GuideView guideView;
    private NpcMobility mobility;
    private NpcNavigation navigation;
    /**
     * Ids only grow and are never handed out twice, so a stored id names one actor; spawn refuses
     * once the counter turns negative.
     */
    private int nextId;
    /**
     * Round-robin start for the automatic persona search in spawn.
     */
    private int nextResident;
    /**
     * Latest footfall: position, audible radius, remaining time and a revision counter that each
     * rival compares with its lastHeard to hear a footfall only once.
     */
    private float noiseRadius;
    private int noiseRevision;
    private float noiseTime;
    private float noiseX;
    private float noiseY;
    private float noiseZ;
    /**
     * Footfall detection state carried from the previous step.
     */
    private boolean previousGrounded;
    private int previousHalf;
    private boolean previousHero;
    /**
     * Empty until loadStreetRoutes runs, and step skips route streaming while it is empty.
     */
    private StreetRoute[] streets = new StreetRoute[0];
    /**
     * Minute of the day; 720 is noon. dailyWindow reads it modulo 1440.
     */
    private int residentMinute = 720;

    /**
     * Countdown to the next route streaming pass.
     */
    private float streetRefresh;

    /**
     * Null until enablePlazaCrowd; entry i holds the id spawned for PLAZA_PEDESTRIANS[i], or -1.
     */
    private int plazaResidents[];


    /**
     * Clones the site array, so later changes to the caller's array do not affect planning, and
     * fills the pool with free actors (id -1).
     */
    NpcSystem(Environment environment, RideSystem rides, NpcDailySite[] dailySites) {
        this.environment = environment;
        this.rides = rides;
        this.dailySites = dailySites.clone();
        for (int i = 0; i < CAPACITY; i++) {
            actors[i] = new Actor();
        }
    }

    /**
     * No ride system: activeCar returns null and walkers are never blocked by a car.
     */
    NpcSystem(Environment environment) {
        this(environment, null);
    }

    NpcSystem(Environment environment, RideSystem rides) {
        this(environment, rides, NpcDailySite.ALL);
    }

    /**
     * Only an active CAR blocks walkers and is passed to ragdolls; other ride kinds give null.
     */
    private RideSystem.Vehicle activeCar() {
        RideSystem.Vehicle car = rides == null ? null : rides.active;
        return car != null && car.kind == RideSystem.Kind.CAR ? car : null;
    }

    /**
     * Adds the player's car to the environment test; when the feet are more than 0.84 above or
     * below the car the chassis is ignored.
     */
    private boolean canOccupy(float x, float z, float radius, float feetY) {
        if (!environment.canOccupy(x, z, radius, feetY))
            return false;
        RideSystem.Vehicle car = activeCar();
        // Passing the environment test and no car at this level means the spot is free.
        if (car == null || Math.abs(feetY - car.y) > VEHICLE_CONTACT_LEVEL)
            return true;
        // At the car's own level the chassis footprint blocks the walker.
        car.placeChassis(carSweep, car.x, car.z, car.heading);
        return !carSweep.circleContact(x, z, radius, walkContact);
    }

    /**
     * Reads a route file: signature, unsigned-short route count of 1 to 2048, then per route an
     * unsigned-byte point count of 2 to 64 followed by that many float x,z pairs, and nothing
     * after. All routes are validated into a local array before any actor is touched, so a
     * rejected file throws and leaves the current routes and walkers unchanged.
     */
    void loadStreetRoutes(InputStream source) throws IOException {
        DataInputStream in = new DataInputStream(source);
        // "NPR1" file signature
        if (in.readInt() != 0x4E505231) {
            throw new IOException("Invalid NPR1 pedestrian routes");
        }
        int count = in.readUnsignedShort();
        if (count == 0 || count > 2048) {
            throw new IOException("Invalid pedestrian route count");
        }
        StreetRoute[] routes = new StreetRoute[count];
        for (int index = 0; index < count; index++) {
            int size = in.readUnsignedByte();
            if (size < 2 || size > 64) {
                throw new IOException("Invalid pedestrian route point count");
            }
            float[] points = new float[size * 2];
            for (int i = 0; i < points.length; i++) {
                points[i] = in.readFloat();
                if (!finite(points[i])) {
                    throw new IOException("Invalid pedestrian route coordinate");
                }
            }
            // Squared segment lengths: 4e-8 rejects points closer than 0.0002 and 3364 rejects
            // segments longer than 58.
            for (int i = 0; i < points.length - 2; i += 2) {
                float gap = distance2(points[i], points[i + 1], points[i + 2], points[i + 3]);
                if (gap < 4e-08F || gap > 3364F) {
                    throw new IOException("Invalid pedestrian route segment");
                }
            }
            routes[index] = new StreetRoute(points, index);
        }
        // read() returns -1 only at the end of the stream, so any extra byte fails the load.
        if (in.read() != -1) {
            throw new IOException("Trailing pedestrian route data");
        }
        // Street walkers bound to the previous routes are released.
        for (Actor actor : actors) {
            if (actor.street != null) {
                if (mobility != null) {
                    mobility.remove(actor);
                }
                interruptDailyWork(actor, false);
                stopConversationMotion(actor);
                actor.id = -1;
                actor.street = null;
            }
        }
        // The bench loop is rebuilt on each load with a fixed persona and is kept out of streets
        // and the navigation graph.
        streets = routes;
        benchRoute = new StreetRoute(BENCH_WALK, 2, 20);
        benchRoute.resident = NpcDialogue.Actor.LEV.ordinal();
        // Binding overrides the default resident (order mod 13) on the routes nearest each
        // resident's home.
        bindResidentRoutes(routes);
        float[][] paths = new float[routes.length][];
        for (int i = 0; i < routes.length; i++) {
            paths[i] = routes[i].points;
        }
        // Rebuilt from the new paths; guide, daily and mobility routing all use it.
        navigation = new NpcNavigation(environment, paths);
        // Zero makes the next step stream walkers onto the new routes at once.
        streetRefresh = 0;
    }

    // Each resident takes the nearest free route within 70 units of home.
    private static void bindResidentRoutes(StreetRoute[] routes) {
        boolean[] assigned = new boolean[routes.length];
        // Residents are bound in index order, so when two homes want the same route the lower
        // index takes it and the other gets its next nearest free route.
        for (int resident = 0; resident < 13; resident++) {
            NpcResidents.Profile profile = NpcResidents.profile(resident);
            // 4900 is 70 squared; routes farther than that from home stay unbound.
            float best = 4900F;
            int closest = -1;
            for (int i = 0; i < routes.length; i++) {
                StreetRoute route = routes[i];
                float gap = distance2(route.x, route.z, profile.homeX, profile.homeZ);
                if (!assigned[i] && gap < best) {
                    best = gap;
                    closest = i;
                }
            }
            if (closest >= 0) {
                assigned[closest] = true;
                routes[closest].resident = resident;
            }
        }
    }

    void updateResidentClock(int minute) {
        residentMinute = minute;
    }

    /**
     * Returns a fixed caption for the highest-priority thing the actor is doing: guiding, a
     * mobility trip, daily work, a timed agency activity, and otherwise the resident schedule for
     * the current minute.
     */
    String currentActivity(Actor actor) {
        if (isGuiding(actor)) {
            return "\u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 \u0414\u0435\u043d\u0438\u0441\u0443 \u0434\u043e\u0440\u043e\u0433\u0443";
        }
        // The trip supplies its own caption.
        if (actor.mobilityTrip != null) {
            return actor.mobilityTrip.activity();
        }
        DailyWork work = actor.dailyWork;
        if (work != null) {
            if (work.stage == DailyStage.RETURNING) {
                return "\u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u0442\u0441\u044f \u043a \u0441\u0432\u043e\u0435\u043c\u0443 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0443";
            }
            switch (work.action) {
                case COFFEE:
                    return actor.dailyClip == NpcDailyClip.COFFEE_SIP
                            ? "\u043f\u044c\u0451\u0442 \u043a\u043e\u0444\u0435"
                            : "\u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442 \u0437\u0430 \u043a\u043e\u0444\u0435";
                case BENCH:
                    return actor.dailyClip == NpcDailyClip.NONE
                            ? "\u0438\u0434\u0451\u0442 \u043a \u0441\u043a\u0430\u043c\u044c\u0435"
                            : "\u043f\u0435\u0440\u0435\u0434\u044b\u0445\u0430\u0435\u0442 \u0443 \u0441\u043a\u0430\u043c\u044c\u0438";
                case PHONE:
                    return "\u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d";
                case STRETCH:
                    return "\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0441\u044f \u0440\u0430\u0437\u043c\u044f\u0442\u044c\u0441\u044f";
                case MEET:
                    return actor.dailyClip == NpcDailyClip.NONE
                            ? "\u0437\u0430\u043c\u0435\u0442\u0438\u043b \u0441\u043e\u0441\u0435\u0434\u0430"
                            : "\u0437\u0434\u043e\u0440\u043e\u0432\u0430\u0435\u0442\u0441\u044f \u0441 \u0441\u043e\u0441\u0435\u0434\u043e\u043c";
                case READ_SIGN:
                    return actor.dailyClip == NpcDailyClip.NONE
                            ? "\u0438\u0434\u0451\u0442 \u043a \u0443\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044e"
                            : "\u0447\u0438\u0442\u0430\u0435\u0442 \u0443\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044c";
                default:
                    break;
            }
        }
        // Only the timed activities have captions; ROUTE and the daily actions fall through to the
        // schedule.
        if (actor.activityLeft > 0) {
            switch (actor.chosenActivity) {
                case APPROACH:
                    return "\u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442 \u0431\u043b\u0438\u0436\u0435 \u043a \u0414\u0435\u043d\u0438\u0441\u0443";
                case HURRY:
                    return "\u0438\u0434\u0451\u0442 \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u043f\u043e \u0441\u0432\u043e\u0438\u043c \u0434\u0435\u043b\u0430\u043c";
                case WAIT:
                    return "\u0440\u0435\u0448\u0438\u043b \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c\u0441\u044f \u0438 \u043f\u0435\u0440\u0435\u0434\u043e\u0445\u043d\u0443\u0442\u044c";
                case LOOK_AROUND:
                    return "\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0441\u044f \u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c\u0441\u044f";
                default:
                    break;
            }
        }
        // The schedule gives a walking and a resting caption; speed above 0.25 counts as walking,
        // and a jogging persona faster than 1.75 gets a running caption.
        NpcResidents.Activity activity = actor.resident.at(residentMinute);
        if (actor.residentJogger() && actor.speed > 1.75F) {
            return "\u0431\u0435\u0436\u0438\u0442 \u043f\u043e \u0440\u0430\u0439\u043e\u043d\u0443";
        }
        return actor.speed > .25F ? activity.walking : activity.resting;
    }

    /**
     * Idempotent: a second call keeps the existing ids.
     */
    void enablePlazaCrowd() {
        if (plazaResidents != null) {
            return;
        }
        plazaResidents = new int[PLAZA_PEDESTRIANS.length];
        Arrays.fill(plazaResidents, -1);
    }

    /**
     * The public overload lets spawn choose the persona.
     */
    int spawn(Kind kind, float x, float z, float heading, int appearance) {
        return spawn(kind, x, z, heading, appearance, -1);
    }

        /**
         * Reaction cue; emit bumps cueRevision whenever the cue changes, so a reader can tell a
         * new cue from one it has already handled.
         */
        enum Cue { NONE, BUMP, STARTLE, RETREAT, FLEE, WARN, SHELTER, RECOVER }

        /**
         * Conversation-driven motion: step aside, brace in place, or flee.
         */
        private enum SocialMotion { NONE, GIVE_SPACE, BRACE, FLEE }

        /**
         * Conversation jump phases: crouch, airborne, landing.
         */
        private enum ConversationJump { NONE, PREPARE, FLIGHT, LANDING }

        /**
         * Claims the first free slot below TRAFFIC_FIRST for kind and returns the new id, or -1.
         * It refuses traffic, non-finite input, a kind at its cap, an explicit persona already
         * held by a human, and a spot where the body cannot stand or overlaps another actor. Slots
         * are reused, so the claimed slot is reset field by field.
         */
        private int spawn(Kind kind, float x, float z, float heading, int seed, int persona) {
                // A negative counter means ids have wrapped, and spawning stops.
                if (kind == null || kind == Kind.TRAFFIC || !finite(x) || !finite(z) || !finite(heading) || nextId < 0) return -1;
                int ordinary = 0; Actor free = null;
                /** Bit set of dialogue personas already taken by living humans. */
                int occupied = 0;
                // Counts only same-kind actors in spawn slots and remembers the first free slot.
                for (int i = 0, end = TRAFFIC_FIRST; i < end; i++)
                {
                        Actor a = actors[i];
                        if (a.id < 0) { if (free == null) free = a; continue; }
                        if (a.kind != kind) continue;
                        ordinary++;
                        // Every HUMAN slot with an id counts, including ones still lying down
                        // after a fall.
                        if (kind == Kind.HUMAN) occupied |= 1 << a.dialoguePersona;
                }
                // Rivals use MAX_COURIERS as their cap.
                int maximum = kind == Kind.STORY ? MAX_STORY : kind == Kind.HUMAN ? MAX_HUMANS : MAX_COURIERS;
                if (free == null || ordinary >= maximum) return -1;
                // An explicit persona may not duplicate a human already present.
                if (persona >= 0 && (occupied & (1 << persona)) != 0) return -1;
                float floor = environment.floor(x, z);
                // occupied with null ignores no actor.
                if (!finite(floor) || !canOccupy(x, z, RADIUS, floor) || occupied(null, x, floor, z, RADIUS)) return -1;
                // Clears links the previous occupant of the slot may still hold: mobility,
                // motorcycle and daily work.
                if (mobility != null) mobility.remove(free);
                detachMotorcycleRider(free);
                interruptDailyWork(free, false);
                free.id = nextId++; free.kind = kind;
                if (kind == Kind.HUMAN) {
                        // The search runs from nextResident and wraps mod 13; with fewer than 13
                        // humans and personas within 0..12 a free one exists. Example:
                        // nextResident 3 with personas 3 and 4 taken gives 5, and the pointer
                        // moves on to 6.
                        if (persona < 0) {
                                persona = nextResident;
                                while ((occupied & (1 << persona)) != 0) persona = (persona + 1) % 13;
                                nextResident = (persona + 1) % 13;
                        }
                        free.dialoguePersona = persona;
                        free.resident = NpcResidents.profile(persona);
                }
                free.street = null; free.streamedResident = false; free.returnFromGuide = free.meetingWalk = null;
                free.chosenActivity = NpcAgency.Action.ROUTE; free.activityLeft = 0; free.dailyWork = null;
                free.dailyClip = NpcDailyClip.NONE; free.dailyClipTime = 0; free.dailyCooldown = 0;
                free.outingHeld = false; free.onOuting = false; free.outingLift = 0; free.outingPitch = 0;
                free.outingDance = 0; free.mobilityCooldown = 0;
                free.courierTerritory = null; free.courierPath = null;
                // appearance also seeds gait, temperament, pace and attack timings through its low
                // bits.
                free.appearance = seed;
                // The spawn point becomes home and goal, and y is the floor there.
                free.x = free.homeX = free.goalX = x; free.y = floor; free.z = free.homeZ = free.goalZ = z;
                free.heading = wrapAngle(heading);
                /** Per-actor random seed mixed from the id and appearance; zero is not allowed. */
                free.random = (free.id * -1640531527 + 1689525607) ^ seed;
                if (free.random == 0) free.random = 1;
                // Random phase and elapsed keep actors spawned together from stepping and glancing
                // in unison.
                free.phase = free.nextFloat();
                free.elapsed = free.nextFloat() * 10f;
                free.lookYaw = 0; free.running = 0; free.aggression = 0; free.swing = 0; free.speed = 0;
                free.onBicycle = false;
                // A large unseen value makes a new rival count as not having seen anyone recently.
                free.unseen = 10f;
                free.detourTime = free.stalled = free.retrySight = free.detourRetry = 0;
                free.progressX = x; free.progressZ = z; free.closest = Float.POSITIVE_INFINITY;
                // Detour side alternates with id parity.
                free.detourSide = (free.id & 1) == 0 ? 1 : -1;
                // Starting at the current revision keeps a new actor from reacting to a footfall
                // made before it existed.
                free.scanning = free.relocated = free.replacedByImpact = false; free.lastHeard = noiseRevision;
                free.impactX = free.impactZ = 0;
                free.kneel = free.fall = free.recoil = 0; free.fallExtent = 1; free.vehicleDuration = 0;
                free.vehicleReturning = false;
                free.heightMove = null; free.descentRecovery = 0;
                stopConversationMotion(free); free.attackPose = 0;
                free.startle = free.guard = free.dangerMissing = 0;
                free.storyGrapple = free.storyCheer = free.storyCrouch = free.storyDance = 0;
                free.storySpectator = -1; free.storyOnMark = false;
                free.storyDogMounted = false;
                free.storyDog = false; free.storyAsleep = false; free.storyDogScale = 1;
                free.storyDogCarry = free.storyDogAir = 0;
                if (free.ragdoll != null) free.ragdoll.stop();
                // Only humans get health, so livingHuman is false for other kinds.
                free.health = kind == Kind.HUMAN ? SURVIVOR_HEALTH : 0;
                free.targetId = free.blockedTargetId = NO_TARGET; free.dangerId = -1; free.visibleDangers = 0;
                free.stepClearance = 1f; free.shortStep = free.protectedGoal = free.sheltered = false;
                free.cue = Cue.NONE; free.cueRevision = 0; free.cueAge = 0;
                free.senseIn = free.nextFloat() * 0.17f;
                // Pace is 1.18, plus 0.22 per step of seed & 3, plus up to 0.12 at random: seed 6
                // gives 1.62 to 1.74.
                free.pace = 1.18f + (seed & 3) * 0.22f + free.nextFloat() * 0.12f;
                // A rival goes down at its second contact; other kinds start at zero.
                free.contactsLeft = kind == Kind.RIVAL ? 2 : 0;
                free.state = kind == Kind.RIVAL ? State.LURK : State.PAUSE;
                // The first pause lasts 0.32 to 1.05 s.
                free.timer = 0.32f + free.nextFloat() * 0.73f;
                return free.id;
        }

        /** Removes ambient confrontations while leaving quest and resident cast intact. */
        void clearRivals() { for (Actor instance : this.actors) if (instance.kind == Kind.RIVAL) instance.id = -1; }

        /** Removes one rival by id. */
        void removeRival(int id) {
                Actor instance = find(id);
                if (instance != null && instance.kind == Kind.RIVAL) instance.id = -1;
        }

        /** Binds a pedestrian to the existing route/patrol AI without spawning another body. */
        void assignCourier(int id, TerritorySystem.Site territory, float[] points, int nearest) {
                // nearest is the index the patrol starts from; resetPatrol then chooses the
                // direction.
                Actor instance = find(id);
                instance.courierTerritory = territory;
                instance.courierPath = points;
                instance.patrolStart = nearest;
                resetPatrol(instance);
        }

        /**
         * Hides free slots and rivals kept only as bodies after a mark hit.
         */
        Actor actorAt(int index) {
                Actor candidate = this.actors[index];
                return candidate.id >= 0 && !candidate.replacedByImpact ? candidate : null;
        }

        /**
         * Linear scan; a negative id, like that of a free slot, never matches.
         */
        Actor find(int id) {
                if (id < 0) return null;
                for (Actor instance : this.actors) if (instance.id == id) return instance;
                return null;
        }

        /** Removes one story actor by id. */
        void removeStoryActor(int id) {
                Actor actor = find(id);
                if (actor != null && actor.kind == Kind.STORY) actor.id = -1;
        }

        /**
         * In reach means an awake story actor not being knocked back, within 0.45 in height and
         * within radius on the ground, with a clear line between chests at 1.2.
         */
        boolean storyActorInReach(Actor actor, Runner hero, float radius) {
                return actor != null && actor.kind == Kind.STORY && !actor.storyAsleep
                                && !actor.reactingToImpact()
                                && Math.abs(actor.y - hero.y) <= 0.45f
                                && NpcSystem.distance2(actor.x, actor.z, hero.x, hero.z) <= radius * radius
                                && environment.lineClear(hero.x, hero.y + 1.2f, hero.z,
                                                actor.x, actor.y + 1.2f, actor.z);
        }

        void faceStoryActor(Actor actor, Runner hero) {
                // bearing gives the heading that faces the hero, under the convention that heading
                // 0 faces -z.
                actor.heading = bearing(hero.x - actor.x, hero.z - actor.z);
        }

        /** Applies scripted authored motion; returns true once the goal is reached. */
        boolean moveStoryActor(Actor actor, float goalX, float goalZ, float speedLimit,
                        float deltaTime, Runner hero) {
                // Returns false while knocked back and while still travelling; true only once
                // within 0.14 of the goal.
                if (actor.reactingToImpact()) return false;
                // Scripted motion takes over from an automatic walk back after a hit.
                actor.vehicleReturning = false;
                float dx = goalX - actor.x, dz = goalZ - actor.z;
                float distance = (float) Math.hypot(dx, dz);
                if (distance <= 0.14f) { actor.speed = 0; return true; }
                // Turns at up to 8 rad/s and steps along the wanted bearing even while the body is
                // still turning.
                if (deltaTime > 0) {
                        float wanted = bearing(dx, dz);
                        turn(actor, wanted, deltaTime * 8f);
                        boolean blocked = !advance(actor, deltaTime, speedLimit, distance,
                                        wanted, hero.x, hero.y, hero.z);
                        /** Only story dogs try side steps around obstacles. */
                        if (blocked && actor.storyDog)
                                for (float offset : DETOUR_ANGLES) {
                                        // Each offset is tried on both sides; the first side step
                                        // that moves ends the frame.
                                        if (advance(actor, deltaTime, speedLimit, distance, wanted + offset, hero.x, hero.y, hero.z)
                                                        || advance(actor, deltaTime, speedLimit, distance, wanted - offset, hero.x, hero.y, hero.z))
                                                return false;
                                }
                }
                // A step that moved still reports not arrived.
                return false;
        }

        void stopStoryActor(Actor actor) {
                // Keeps speed while the actor walks back after a hit, which scripted code does not
                // drive.
                if (!actor.vehicleReturning) actor.speed = 0;
        }

        /**
         * Moves a story actor onto a standable, free spot and makes it home and goal; returns
         * false and moves nothing otherwise.
         */
        boolean placeStoryActor(Actor actor, float x, float z, float yaw) {
                if (actor == null || actor.kind != Kind.STORY || actor.reactingToImpact()) return false;
                float y = environment.floor(x, z);
                if (!finite(y) || !canOccupy(x, z, RADIUS, y) || occupied(actor, x, y, z, RADIUS)) return false;
                actor.x = actor.homeX = actor.goalX = x; actor.z = actor.homeZ = actor.goalZ = z; actor.y = y;
                actor.heading = wrapAngle(yaw); actor.running = actor.swing = actor.speed = 0;
                actor.vehicleReturning = false;
                return true;
        }


        /** Links the actor to a motorcycle so the bike can eject them. */
        void attachMotorcycleRider(Actor actor, RideSystem.Vehicle vehicle) {
                // The vehicle keeps a callback that captures this actor, so the bike can eject its
                // rider; detaching first leaves each actor with one rider link.
                if (vehicle.kind != RideSystem.Kind.MOTORCYCLE || actor.mountedMotorcycle == vehicle) return;
                detachMotorcycleRider(actor); actor.mountedMotorcycle = vehicle;
                vehicle.motorcycleRider = (nx, nz, vx, vz, strength) -> ejectMotorcycleRider(actor, vehicle, nx, nz, vx, vz, strength);
        }

        /** Claims a traffic-rider slot and makes it a bicycle rider. */
        Actor createTrafficRider(int poolIndex, int seed) {
                // Claims slot TRAFFIC_FIRST + poolIndex directly and sets only id, kind, state,
                // appearance and the bicycle flag; other fields keep whatever the slot held
                // before.
                Actor actor = actors[TRAFFIC_FIRST + poolIndex]; actor.id = nextId++; actor.kind = Kind.TRAFFIC; actor.state = State.PAUSE;
                actor.appearance = seed; actor.onBicycle = true; return actor;
        }

        /** Snaps the body onto the vehicle and links it as the rider. */
        void mountTrafficRider(Actor actor, RideSystem.Vehicle vehicle) {
                // Places the body exactly on the vehicle and links it as rider.
                actor.onBicycle = true; actor.x = vehicle.x; actor.y = vehicle.y; actor.z = vehicle.z;
                actor.heading = vehicle.heading; attachMotorcycleRider(actor, vehicle);
        }

        /** Maintains the reverse link without making general actor cleanup ride-aware. */
        static void detachMotorcycleRider(Actor actor) {
                // Clears both directions of the rider link.
                if (actor.mountedMotorcycle == null) return;
                actor.mountedMotorcycle.motorcycleRider = null; actor.mountedMotorcycle = null;
        }

        /** Puts a rider back on foot; optionally sends them after the hero. */
        void leaveBicycle(Actor actor, float x, float y, float z, float heading, boolean aggravate, float heroX, float heroZ) {
                // An active ragdoll moves by the same offset as the actor, and its recovery point
                // moves to the new spot.
                actor.onBicycle = false; if (actor.ragdoll != null && actor.ragdoll.active()) {
                        actor.ragdoll.translate(x - actor.x, y - actor.y, z - actor.z); actor.recoveryX = x; actor.recoveryZ = z;
                }
                actor.x = x; actor.y = y; actor.z = z; actor.heading = heading;
                actor.running = actor.swing = actor.speed = 0;
                // During a knock-back, the floor it lands on follows the dismount height.
                if (actor.reactingToImpact()) actor.vehicleFloor = y;
                // Couriers adopt the drop-off point as home, so leash checks start from there.
                if (actor.courierTerritory != null) { actor.homeX = x; actor.homeZ = z; }
                // Only a rival that can still ride turns on the hero; zeroing unseen and senseIn
                // makes it act on the next tick.
                if (aggravate && actor.canRide()) { actor.targetId = HERO_TARGET; actor.goalX = heroX; actor.goalZ = heroZ;
                        actor.unseen = actor.senseIn = 0; alert(actor); }
        }

        /** Briefly turns a nearby actor toward the speaker and stops them unless
         * they are guiding, working or moving away. */
        void focusConversation(Actor actor, float focusX, float focusZ) {
                // 25 is CONVERSATION_RANGE squared; the find check rejects an actor whose slot has
                // been reused.
                if (actor == null || !canConverseMotion(actor) || find(actor.id) != actor
                                || !finite(focusX) || !finite(focusZ)
                                || distance2(actor.x, actor.z, focusX, focusZ) > 25f) return;
                actor.conversationX = focusX; actor.conversationZ = focusZ;
                // The listener keeps facing the speaker while this timer runs.
                actor.conversationTime = CONVERSATION_LINGER;
                // Guides, workers and actors giving space or fleeing keep moving; anyone else
                // stops.
                if (!isGuiding(actor) && actor.dailyWork == null
                                && actor.socialMotion != SocialMotion.GIVE_SPACE
                                && actor.socialMotion != SocialMotion.FLEE) actor.speed = 0;
        }

        /** Uses the lightweight guide planner and stops before dense markers. */
        float[] routeForGuide(Actor actor, NpcNavigation.Destination destination) {
                // Returns x,z pairs or null when the actor cannot move for a conversation, no
                // route exists, or no valid stopping point is found.
                if (actor == null || destination == null || !canConverseMotion(actor)) return null;
                float[] points = guideNavigation().route(actor.x, actor.y, actor.z, destination);
                if (points == null) return null;
                // The route is cut where it first enters this radius around the destination.
                float radius = destination.approachRadius;
                /** Occupied markers stop the speaker a little farther away than open
                 * destinations do. */
                if (occupied(actor, destination.x, destination.y, destination.z, RADIUS))
                        radius = Math.max(radius, 0.98f);
                // A zero or negative radius keeps the whole route.
                if (radius <= 0) return points;
                // A first failure is retried 0.25 wider, which can move the crossing onto a
                // different segment.
                float[] shortened = stopShortOfMarker(actor, points, destination, radius);
                /** Retry with a slightly wider band. */
                return shortened != null ? shortened : stopShortOfMarker(actor, points, destination, radius + 0.25f);
        }

        /**
         * Created empty on demand, so guides work before any routes are loaded.
         */
        private NpcNavigation guideNavigation() {
                if (navigation == null) navigation = new NpcNavigation(environment, new float[0][]);
                return navigation;
        }

        /**
         * Returns the route prefix that ends where it first crosses into the radius, a one-point
         * route at the actor when it already stands close and in sight, or null when the crossing
         * is not usable.
         */
        private float[] stopShortOfMarker(Actor actor, float[] points,
                        NpcNavigation.Destination destination, float radius) {
                /** Squared distances avoid square roots. */
                float squared = radius * radius;
                float priorX = actor.x, priorZ = actor.z;
                // On the marker's level within 0.3, inside the radius and seeing the marker: the
                // route is the current spot.
                if (Math.abs(actor.y - destination.y) <= 0.30f
                                && distance2(priorX, priorZ, destination.x, destination.z) <= squared
                                && environment.lineClear(priorX, actor.y + 1.2f, priorZ,
                                                destination.x, destination.y + 1.2f, destination.z)) return new float[] {
                                                                priorX, priorZ };
                // The actor's position acts as the start of the first segment.
                for (int index = 0; index + 1 < points.length; index += 2) {
                        float nextX = points[index], nextZ = points[index + 1];
                        if (distance2(nextX, nextZ, destination.x, destination.z) <= squared) {
                                // A segment that starts inside the radius would stop behind the
                                // actor, so this band is rejected.
                                if (distance2(priorX, priorZ, destination.x, destination.z) < squared)
                                        return null;
                                /** Bisect the segment for the point where it enters the radius. */
                                float low = 0, high = 1;
                                // Eleven halvings narrow the crossing to 1/2048 of the segment,
                                // about 5 mm on a 10-unit leg.
                                for (int refine = 0; refine < 11; refine++) {
                                        float middle = (low + high) * 0.5f;
                                        float x = priorX + (nextX - priorX) * middle;
                                        float z = priorZ + (nextZ - priorZ) * middle;
                                        if (distance2(x, z, destination.x, destination.z) > squared) low = middle;
                                        else high = middle;
                                }
                                // low is the last fraction known to lie outside the radius, so the
                                // stop point is never inside it.
                                float x = priorX + (nextX - priorX) * low;
                                float z = priorZ + (nextZ - priorZ) * low;
                                // Probes from 0.26 above the marker height so a floor near the
                                // marker level is chosen.
                                float y = environment.bodyFloor(x, z, destination.y + 0.26f, RADIUS);
                                /** The stop point must stand near the marker's height, be free and see the marker. */
                                if (!finite(y) || Math.abs(y - destination.y) > 0.32f
                                                || !canOccupy(x, z, RADIUS, y)
                                                || occupied(actor, x, y, z, RADIUS)
                                                || !environment.lineClear(x, y + 1.2f, z,
                                                                destination.x, destination.y + 1.2f, destination.z)) return null;
                                // Keeps the waypoints up to this segment and replaces its end
                                // point with the stop point.
                                float[] shortened = java.util.Arrays.copyOf(points, index + 2);
                                shortened[index] = x; shortened[index + 1] = z; return shortened;
                        }
                        priorX = nextX; priorZ = nextZ;
                }
                return null;
        }

        /** Starts one guided walk by a calm actor near the hero along a precomputed route. */
        boolean startGuide(Actor actor, NpcNavigation.Destination destination, float[] points,
                        float focusX, float focusZ) {
                // Points must be a non-empty list of x,z pairs; the actor must be live in its
                // slot, calm, free to move and within 5 of the focus point.
                if (actor == null || destination == null || points == null || points.length < 2
                                || (points.length & 1) != 0 || find(actor.id) != actor
                                || actor.mood != NpcAgent.Mood.CALM || !canConverseMotion(actor)
                                || distance2(actor.x, actor.z, focusX, focusZ) > 25f) return false;
                // A danger check may startle the actor, so eligibility is tested again after it.
                checkNearbyDanger(actor);
                if (!canConverseMotion(actor) || actor.conversationJump != ConversationJump.NONE) return false;
                /** The first edge of the route must be passable. */
                float firstFloor = guideNavigation().passageFloor(
                                actor.x, actor.y, actor.z, points[0], points[1], null);
                // A non-finite floor means the first leg cannot be walked.
                if (!finite(firstFloor)) return false;
                // Stopping the previous guide sends it back along its own route; this actor's
                // daily work is dropped without a walk back.
                stopGuide(); interruptDailyWork(actor, false); cancelGesture(actor);
                activeGuide = new Guide(actor, destination, points); actor.returnFromGuide = actor.meetingWalk = null;
                // The new view shows the guide leading.
                guideView = new GuideView(destination, actor.dialoguePersona, false, false, false); return true;
        }

        /** Returns the current mobile-control snapshot without allocation. */
        GuideView guidance() { GuideView route = mobility == null ? null : mobility.guidance();
                // A mobility trip's view takes precedence over the guide's, and the guide's over
                // the gathering's.
                return route != null ? route : guideView != null ? guideView : gatheringView; }

        /** Live actor, not a marker-only view, for reverse conversation indexing. */
        Actor guideListener() { return activeGuide == null ? null : activeGuide.actor; }

        /** Starts a player-selected NPC leisure walk through guide navigation. */
        boolean startOutingWalk(Actor actor, NpcNavigation.Destination destination,
                        float[] points, float focusX, float focusZ, boolean run) {
                // startGuide performs every check; only on success is the walk marked as an
                // outing.
                if (!startGuide(actor, destination, points, focusX, focusZ)) return false;
                actor.onOuting = true;
                // A running outing raises the guide pace from 1.32 to 2.45.
                if (run) activeGuide.pace = 2.45f;
                return true;
        }

        /** True while this actor is the one being guided. */
        boolean outingWalking(Actor actor) { return isGuiding(actor); }

        /** True once this actor's guided walk has arrived. */
        boolean outingArrived(Actor actor) { return isGuiding(actor) && activeGuide.arrived; }

        /** Releases the guide and keeps the actor standing on the outing. */
        void holdOuting(Actor actor) {
                // Clears the guide directly instead of calling stopGuide, so no walk back is set
                // up.
                if (isGuiding(actor)) { activeGuide = null; guideView = null; }
                // A walk back set up earlier is dropped as well.
                actor.returnFromGuide = null;
                actor.outingHeld = true; actor.speed = 0; }

        /** Ends the leisure act and returns ownership to ordinary resident life. */
        void finishOuting(Actor actor) {
                // stopGuide here may set up a walk back to where the outing started.
                if (isGuiding(actor)) stopGuide();
                actor.outingHeld = actor.onOuting = false;
                // Outing pose values return to rest.
                actor.outingLift = actor.outingPitch = actor.outingDance = 0;
                actor.dailyClip = NpcDailyClip.NONE; actor.dailyClipTime = 0;
                // A short pause hands a calm actor back to its ordinary routine.
                if (actor.readyToTalk() && actor.mood == NpcAgent.Mood.CALM) pause(actor, 0.8f);
        }

        /** True when a host can safely coordinate at least one eligible neighbor. */
        boolean canGatherResidents(Actor host, NpcNavigation.Destination destination) {
                // Only the first 13 slots are considered as invitees.
                if (host == null || destination == null || !canConverseMotion(host)
                                || host.mood != NpcAgent.Mood.CALM) return false;
                // One eligible resident is enough.
                for (int index = 0; index < 13; index++)
                        if (canJoinGathering(actors[index])) return true;
                return false;
        }

        /** Starts a gathering with the first invitee that can be given a seat. */
        boolean gatherResidents(Actor host, NpcNavigation.Destination destination) {
                if (!canGatherResidents(host, destination)) return false;
                // Collects the id of each eligible slot among the first 13, which may include the
                // host.
                int[] invitees = new int[13];
                int count = 0;
                for (int index = 0; index < 13; index++) {
                        Actor resident = actors[index];
                        if (canJoinGathering(resident)) invitees[count++] = resident.id;
                }
                Gathering plan = new Gathering(destination, java.util.Arrays.copyOf(invitees, count));
                // Invitees are tried in order until one gets a planned seat; those tried before it
                // are consumed, and the rest are invited later by updateGathering at 0.4 s
                // intervals.
                while (plan.next < plan.invitees.length) {
                        Actor resident = find(plan.invitees[plan.next++]);
                        Guide walk = planMeetingSeat(plan, resident);
                        if (walk != null) {
                                /** The previous gathering is replaced only once a seat is planned. */
                                finishGathering(); gathering = plan; resident.meetingWalk = walk; return true;
                        }
                }
                // No invitee could be seated: the previous gathering, if any, stays in place.
                return false;
        }

        /**
         * The conditions for joining, plus no chore, conversation jump or height move in progress.
         */
        private boolean canJoinGathering(Actor resident) {
                return resident != null && resident.livingHuman() && canConverseMotion(resident)
                                && !isGuiding(resident) && resident.mood == NpcAgent.Mood.CALM
                                && resident.dailyWork == null
                                && resident.conversationJump == ConversationJump.NONE
                                && resident.heightMove == null;
        }

    /** Picks a free, reachable seat around the meeting target; at most two candidate seats get routed. */
    private Guide planMeetingSeat(Gathering meeting, Actor resident) {
        // Returns null at once for an actor that is no longer eligible, including a null one.
        if (!canJoinGathering(resident)) {
            return null;
        }
        NpcNavigation.Destination target = meeting.target;
        int probes = 0;
        // Twelve seats per ring; every further ring sits a little wider.
        for (int slot = meeting.seat; slot < meeting.seat + 16 && probes < 2; slot++) {
            // 0.5235988 rad is 30°, so slots 0..11 circle the target once; slot 13 sits at 30° on
            // the second ring, 0.85 wider.
            float angle = slot % 12 * 0.5235988f;
            // Ring radius clamps approachRadius to 1.4..2.6: a radius of 2 gives 2.0 for slots
            // 0..11 and 2.85 for slots 12..15.
            float radius = Math.max(1.4f, Math.min(2.6f, target.approachRadius)) + slot / 12 * 0.85f;
            float x = target.x + cosine(angle) * radius;
            float z = target.z + sine(angle) * radius;
            // Floor probed from just above the target height, so a seat on the target's level is
            // found.
            float y = environment.bodyFloor(x, z, target.y + 0.26f, RADIUS);
            // A seat must lie within 0.36 of the target's height, be standable and free, and see
            // the target at 1.2.
            if (finite(y) && !(Math.abs(y - target.y) > 0.36f) && canOccupy(x, z, RADIUS, y)
                    && !occupied(resident, x, y, z, RADIUS)
                    && environment.lineClear(x, y + 1.2f, z, target.x, target.y + 1.2f, target.z)) {
                NpcNavigation.Destination seat = new NpcNavigation.Destination(target.label, x, y, z);
                // Counted only for seats that pass the static checks, so at most two route
                // searches run per call.
                probes++;
                float[] route = routeForGuide(resident, seat);
                if (route != null && route.length != 0) {
                    // The next invitee starts searching after this slot.
                    meeting.seat = slot + 1;
                    return new Guide(resident, seat, route);
                }
            }
        }
        return null;
    }

    /**
     * Called each step: plans one invitation per 0.4 s, counts arrived and walking invitees, ends
     * the gathering when it is done or too old, and rebuilds the caption when the counts change.
     */
    private void updateGathering(float dt) {
        Gathering meeting = gathering;
        if (meeting == null) {
            return;
        }
        // Counts toward the 420 s limit.
        meeting.age += dt;
        // Invitations go out one at a time.
        if (meeting.next < meeting.invitees.length && (meeting.untilInvitation -= dt) <= 0.0f) {
            // An invitee that gets no seat is skipped and not asked again.
            meeting.untilInvitation = 0.4f;
            Actor resident = find(meeting.invitees[meeting.next++]);
            Guide walk = planMeetingSeat(meeting, resident);
            if (walk != null) {
                resident.meetingWalk = walk;
            }
        }
        // Invitees whose walk was cleared count neither as arrived nor as walking.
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
        // All invitations sent and nobody still walking: end at once if nobody arrived, otherwise
        // after 45 s together.
        if (meeting.next == meeting.invitees.length && walking == 0) {
            meeting.assembled += dt;
            if (arrived == 0 || meeting.assembled >= 45.0f) {
                finishGathering();
                return;
            }
        }
        // Hard limit of seven minutes.
        if (meeting.age >= 420.0f) {
            finishGathering();
            return;
        }
        // A new view is built only when a count changes; its caption includes the target label and
        // the arrived count.
        if (arrived != meeting.lastArrived || walking != meeting.lastWalking) {
            meeting.lastArrived = arrived;
            meeting.lastWalking = walking;
            gatheringView = new GuideView(meeting.target,
                    "\u0412\u0441\u0442\u0440\u0435\u0447\u0430 \u00b7 " + meeting.target.label
                    + " \u00b7 \u043f\u0440\u0438\u0448\u043b\u0438 " + arrived);
        }
    }

    /**
     * Releases each invitee still holding a walk, pausing the ones free to talk; the gathering and
     * its view are cleared last.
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

    /**
     * Returns true while the actor belongs to an active gathering and stays eligible: an arrived
     * actor turns toward the target at 2.2 rad/s, otherwise it walks its seat route. Any other
     * case returns false so lower priorities run.
     */
    private boolean tickMeetingWalk(Actor resident, float dt, float heroX, float heroY, float heroZ) {
        Guide walk = resident.meetingWalk;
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

    /**
     * Mobility owns trips and rides; the methods below delegate to it and report false, null or
     * empty without it.
     */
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

    /**
     * Busy or cooling-down actors get no options.
     */
    EnumSet<NpcAgency.Action> mobilityOptions(Actor actor) {
        if (mobility != null && readyForMobility(actor)) {
            return mobility.options(actor);
        }
        return EnumSet.noneOf(NpcAgency.Action.class);
    }

    /**
     * Beyond pickup readiness: no chore, guide return, outing or guide, and the 44 s cooldown of
     * the last trip must be over.
     */
    boolean readyForMobility(Actor actor) {
        return readyForPassengerPickup(actor) && actor.dailyWork == null && actor.returnFromGuide == null
                && !actor.onOuting && !isGuiding(actor) && actor.mobilityCooldown <= 0.0f;
    }

    /**
     * Live in its slot, able to move for conversation, calm, not mid-jump and not in a social
     * motion.
     */
    boolean readyForPassengerPickup(Actor actor) {
        return actor != null && find(actor.id) == actor && canConverseMotion(actor) && actor.mood == NpcAgent.Mood.CALM
                && actor.conversationJump == ConversationJump.NONE && actor.socialMotion == SocialMotion.NONE;
    }

    /**
     * Conditions for a trip's walking leg to keep going.
     */
    boolean canContinueMobileWalk(Actor actor) {
        return actor.mood == NpcAgent.Mood.CALM && actor.readyToTalk() && !actor.onBicycle && !actor.storyOnMark
                && !actor.vehicleReturning && actor.kneel == 0.0f && actor.fall == 0.0f;
    }

    /**
     * Returns one point when the straight leg is walkable; otherwise a navigation route whose
     * clearance needs room for the walking body and no overlapping actor, or null without
     * navigation.
     */
    float[] mobilityPath(Actor actor, float x, float y, float z) {
        if (dailyLinkClear(actor, actor.x, actor.y, actor.z, x, y, z)) {
            return new float[]{x, z};
        }
        if (navigation == null) {
            return null;
        }
        return navigation.route(actor.x, actor.y, actor.z, new NpcNavigation.Destination("", x, y, z),
                (px, py, pz) -> dailyWalkVolumeClear(px, py, pz) && !occupied(actor, px, py, pz, RADIUS));
    }

    /**
     * Trips with the player first end daily work, with a walk back, and any guide; every trip
     * clears conversation state and the timed activity.
     */
    void beginMobility(Actor actor, NpcMobility.Trip trip) {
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
        // More than 0.26 rad left to turn: stand and report progress. Speed then follows min(1.42,
        // 2.6 d + 0.32), which is 0.84 at 0.2 from the target.
        if (turn(a, heading, 5.8f * dt) > 0.26f) {
            a.speed = 0.0f;
            return true;
        }
        return advance(a, dt, Math.min(1.42f, 2.6f * distance + 0.32f), distance, heading, hero.x, hero.y, hero.z);
    }

    /**
     * Standable, free of other actors and with room for the walking body volume.
     */
    boolean mobilityStandingClear(Actor actor, float x, float y, float z) {
        return finite(y) && canOccupy(x, z, RADIUS, y) && !occupied(actor, x, y, z, RADIUS)
                && dailyWalkVolumeClear(x, y, z);
    }

    /**
     * Clears all trip links and starts a 44 s cooldown; when resuming, a living human is paused.
     */
    void endMobility(Actor actor, boolean resume, boolean newPatrol) {
        // Only a ride that is the mounted motorcycle has a rider link to undo.
        if (actor.residentRide == actor.mountedMotorcycle) {
            detachMotorcycleRider(actor);
        }
        actor.mobilityTrip = null;
        actor.residentRide = null;
        actor.residentWater = null;
        actor.residentWaterRunner = null;
        actor.mobilityCooldown = 44.0f;
        if (resume && actor.livingHuman()) {
            // A resident left outside its street gives the street up and stays where it got off.
            if (newPatrol && actor.street != null && !actor.street.contains(actor.x, actor.z)) {
                actor.street.actor = -1;
                actor.street = null;
            }
            // Without a street, the drop-off point becomes home for later patrols.
            if (actor.street == null) {
                actor.homeX = actor.x;
                actor.homeZ = actor.z;
            }
            pause(actor, 0.44f);
        }
    }

    /**
     * Calm and free of guided, daily and outing roles, within 0.65 in height and seeing the player
     * at 1.24.
     */
    boolean canActAroundPlayer(Actor actor, float x, float y, float z) {
        return canConverseMotion(actor) && actor.mood == NpcAgent.Mood.CALM && !actor.onOuting && !isGuiding(actor)
                && actor.meetingWalk == null && actor.returnFromGuide == null && actor.dailyWork == null
                && actor.conversationJump == ConversationJump.NONE && Math.abs(y - actor.y) <= 0.65f
                && environment.lineClear(actor.x, actor.y + 1.24f, actor.z, x, y + 1.24f, z);
    }

    /** The approach stops 1.72 away from the hero. */
    boolean canApproachForAgency(Actor actor, float heroX, float heroZ) {
        // The method's own Javadoc gives 1.72 as the stop distance used below.
        float dx = heroX - actor.x;
        float dz = heroZ - actor.z;
        float distance = (float) Math.hypot(dx, dz);
        // Approaches only from 2.1 to 6 away. The target lies 1.72 from the hero: at distance 4,
        // move = 1 - 1.72 / 4 = 0.57 of the way.
        if (!(distance < 2.1f) && !(distance > 6.0f)) {
            float move = 1.0f - 1.72f / distance;
            // Checks the straight walk to that point.
            return walkablePath(actor, actor.x + dx * move, actor.z + dz * move);
        }
        return false;
    }

    void applyAgencyDecision(Actor actor, NpcAgency.Action action, float heroX, float heroZ) {
        // Actors already working or on a trip ignore the decision.
        if (actor == null || action == null || actor.dailyWork != null || actor.mobilityTrip != null) {
            return;
        }
        // Actions mobility supports are handled there and nowhere else, even when it declines.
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
            // Recomputes the same point canApproachForAgency checked.
            float move = 1.0f - 1.72f / (float) Math.hypot(dx, dz);
            actor.activityX = actor.x + dx * move;
            actor.activityZ = actor.z + dz * move;
        }
        actor.chosenActivity = action;
        // Seconds each timed activity lasts; other actions get zero, which leaves no activity
        // running.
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

    /**
     * Plans each daily action in full, including path searches, and keeps only the ones that
     * succeed; the plans themselves are discarded.
     */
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

    /**
     * Also requires the cooldown to be exactly zero, no conversation or gesture, and a floor the
     * actor currently stands on.
     */
    private boolean canStartDailyWork(Actor actor) {
        return actor != null && find(actor.id) == actor && canContinueDailyWork(actor) && actor.dailyWork == null
                && actor.dailyCooldown == 0.0f && actor.returnFromGuide == null && actor.conversationTime <= 0.0f
                && actor.gesture == NpcAgent.Gesture.NONE && finite(standingFloor(actor));
    }

    /**
     * Conditions that must hold on each tick of daily work.
     */
    private boolean canContinueDailyWork(Actor actor) {
        return canConverseMotion(actor) && !isGuiding(actor) && actor.meetingWalk == null
                && actor.mood == NpcAgent.Mood.CALM && actor.conversationJump == ConversationJump.NONE
                && actor.socialMotion == SocialMotion.NONE;
    }

    /** Starts only within 12 of the hero; a neighbor meeting reserves both residents. */
    private void startDailyWork(Actor actor, NpcAgency.Action action, float heroX, float heroZ) {
        // 144 is 12 squared.
        if (!canStartDailyWork(actor) || !finite(heroX) || !finite(heroZ)
                || distance2(actor.x, actor.z, heroX, heroZ) > 144.0f) {
            return;
        }
        // A fresh danger check may startle the actor, so readiness is checked again.
        checkNearbyDanger(actor);
        if (!canStartDailyWork(actor)) {
            return;
        }
        DailyWork work = planDailyWork(actor, action);
        if (work == null) {
            return;
        }
        // The neighbour is checked the same way and reserved before the owner, both with the same
        // instance.
        if (work.neighbor != null) {
            checkNearbyDanger(work.neighbor);
            if (!canStartDailyWork(work.neighbor)) {
                return;
            }
            reserveDailyWork(work.neighbor, work);
        }
        reserveDailyWork(actor, work);
    }

    /**
     * Stops the actor and ends any timed agency activity.
     */
    private static void reserveDailyWork(Actor actor, DailyWork work) {
        actor.dailyWork = work;
        actor.activityLeft = 0.0f;
        actor.speed = 0.0f;
    }

    /** Phone calls happen at any hour, coffee from 7:00 to 20:00, the rest from 6:00 to 22:00. */
    private boolean dailyWindow(NpcAgency.Action action) {
        // floorMod keeps the minute in 0..1439 even for negative or large values: 1500 gives 60,
        // which is 1:00, when only phone calls are allowed.
        int minute = Math.floorMod(residentMinute, 1440);
        if (action == NpcAgency.Action.PHONE) {
            return true;
        }
        if (action == NpcAgency.Action.COFFEE) {
            return minute >= 420 && minute < 1200;
        }
        return minute >= 360 && minute < 1320;
    }

    /**
     * Returns null outside the action's hours or when no spot works.
     */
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
                // Phone and stretch happen where the actor stands, with an empty path.
                if (dailyPoseClear(actor, actor.x, actor.y, actor.z, action)) {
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
        // Keeps the nearest site that also has a path; a site replaces the current best only once
        // its path is found.
        DailyWork nearest = null;
        // 144 is 12 squared.
        float best = 144.0f;
        for (NpcDailySite site : dailySites) {
            float distance = distance2(actor.x, actor.z, site.x, site.z);
            if (site.kind == kind && !(distance >= best) && !(Math.abs(site.y - actor.y) > 0.65f) && !siteReserved(site)
                    && dailyPoseClear(actor, site.x, site.y, site.z, action)) {
                float[] path;
                // Benches are approached from their front.
                if (site.kind == NpcDailySite.Kind.BENCH) {
                    path = dailyBenchPath(actor, site);
                } else {
                    path = dailyPath(actor, site.label, site.x, site.y, site.z);
                }
                if (path != null) {
                    nearest = new DailyWork(action, actor, null, site, site.x, site.y, site.z, path);
                    best = distance;
                }
            }
        }
        return nearest;
    }

    /**
     * A site is taken when some live owner holds work on it that is not already returning.
     */
    private boolean siteReserved(NpcDailySite site) {
        for (Actor other : actors) {
            DailyWork work = other.dailyWork;
            if (work != null && work.owner == other && work.ownerId == other.id && work.site == site
                    && work.stage != DailyStage.RETURNING) {
                return true;
            }
        }
        return false;
    }

    /** Nearest other-persona resident within 6.5; the actor walks up to 1.12 short of it. */
    private DailyWork planNeighborMeeting(Actor actor) {
        // Keeps the nearest suitable neighbour; 42.25 is 6.5 squared.
        DailyWork nearest = null;
        float best = 42.25f;
        for (Actor other : actors) {
            float gap = distance2(actor.x, actor.z, other.x, other.z);
            // The neighbour must have another persona, not stand on top of the actor, be on the
            // same level and idle, be able to start daily work, have room for the meeting pose,
            // and be in sight.
            if (other != actor && other.dialoguePersona != actor.dialoguePersona && !(gap >= best) && !(gap < 0.001f)
                    && !(Math.abs(actor.y - other.y) > 0.65f) && !(other.activityLeft > 0.0f)
                    && canStartDailyWork(other)
                    && dailyPoseClear(other, other.x, other.y, other.z, NpcAgency.Action.MEET)
                    && environment.lineClear(actor.x, actor.y + 1.24f, actor.z, other.x, other.y + 1.24f, other.z)) {
                // Stops 1.12 short of the neighbour: at a squared gap of 16 (4 units) the ratio is
                // 0.72, leaving 1.12 between them.
                float ratio = 1.0f - 1.12f / (float) Math.sqrt(gap);
                float x = actor.x + (other.x - actor.x) * ratio;
                float z = actor.z + (other.z - actor.z) * ratio;
                // Floor at the meeting spot, probed from just above the actor's height.
                float y = environment.bodyFloor(x, z, actor.y + 0.18f, RADIUS);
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
        // The body floor must agree with y within 0.035, and the body must fit there without
        // overlapping anyone.
        if (!finite(y) || !closeLevel(environment.bodyFloor(x, z, 0.055f + y, RADIUS), y) || !canOccupy(x, z, RADIUS, y)
                || occupied(actor, x, y, z, RADIUS)) {
            return false;
        }
        // A bench pose needs room for walking plus a low seat probe.
        if (action == NpcAgency.Action.BENCH) {
            return dailyWalkVolumeClear(x, y, z) && environment.bodyClear(x, 0.33f + y, z, 0.28f);
        }
        // Every other pose needs the full standing body volume.
        if (!bodyVolumeClear(x, y, z)) {
            return false;
        }
        // Stretching needs room for raised arms at 1.48 and 1.92 above the feet.
        if (action == NpcAgency.Action.STRETCH) {
            return environment.bodyClear(x, 1.48f + y, z, 0.69f) && environment.bodyClear(x, 1.92f + y, z, 0.44f);
        }
        // Meetings need room for a wave at 1.26; phone and sign reading need nothing more.
        return action != NpcAgency.Action.MEET || environment.bodyClear(x, 1.26f + y, z, 0.56f);
    }

    /** A bench is reached from its front, walking there directly or around one of its sides. */
    private float[] dailyBenchPath(Actor actor, NpcDailySite site) {
        // A straight clear leg to the seat is used as is.
        if (dailyLinkClear(actor, actor.x, actor.y, actor.z, site.x, site.y, site.z)) {
            return new float[]{site.x, site.z};
        }
        // The front point lies 1.25 ahead of the bench along its heading, with the same forward
        // vector bearing uses.
        float frontX = site.x + sine(site.heading) * 1.25f;
        float frontZ = site.z - cosine(site.heading) * 1.25f;
        float frontY = environment.bodyFloor(frontX, frontZ, site.y + 0.18f, RADIUS);
        // The last leg from the front onto the seat must itself be clear.
        if (!finite(frontY) || !dailyLinkClear(actor, frontX, frontY, frontZ, site.x, site.y, site.z)) {
            return null;
        }
        // Tries to route to the front first; when that fails, points 1.45 to each side of the
        // front are tried.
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
        // The seat becomes the final waypoint.
        return approach != null ? appendWaypoint(approach, site.x, site.z) : null;
    }

    /** Path to a point beside a bench front, finishing with a step onto the front itself. */
    private float[] dailyBenchSide(Actor actor, String label, float frontX, float frontY, float frontZ, float dx,
            float dz) {
        // A side point must have a floor and a clear leg onto the front.
        float x = frontX + dx;
        float z = frontZ + dz;
        float y = environment.bodyFloor(x, z, 0.18F + frontY, RADIUS);
        if (finite(y) && dailyLinkClear(actor, x, y, z, frontX, frontY, frontZ)) {
            float[] path = dailyPath(actor, label, x, y, z);
            return path != null ? appendWaypoint(path, frontX, frontZ) : null;
        }
        return null;
    }

    /**
     * Returns a new array one point longer; the input array is left unchanged.
     */
    private static float[] appendWaypoint(float[] path, float x, float z) {
        float[] extended = Arrays.copyOf(path, path.length + 2);
        extended[path.length] = x;
        extended[path.length + 1] = z;
        return extended;
    }

    /** Short walkable path to a daily-work spot, or null when it is too long, too complex or blocked. */
    private float[] dailyPath(Actor actor, String label, float x, float y, float z) {
        // A clear straight leg skips navigation.
        if (dailyLinkClear(actor, actor.x, actor.y, actor.z, x, y, z)) {
            return new float[]{x, z};
        }
        NpcNavigation navigation = this.navigation;
        if (navigation == null) {
            return null;
        }
        float[] path = navigation.route(actor.x, actor.y, actor.z, new NpcNavigation.Destination(label, x, y, z));
        // At most 12 waypoints; each leg is added to the travel total and walked sample by sample
        // to track the floor.
        if (path != null && path.length <= 24) {
            float px = actor.x;
            float py = actor.y;
            float pz = actor.z;
            float travel = 0.0F;
            for (int i = 0; i < path.length; i += 2) {
                float tx = path[i];
                float tz = path[i + 1];
                travel += (float) Math.hypot(tx - px, tz - pz);
                if (travel > DAILY_ROUTE_LIMIT) {
                    return null;
                }
                py = dailyLegFloor(actor, px, py, pz, tx, tz);
                if (!finite(py)) {
                    return null;
                }
                px = tx;
                pz = tz;
            }
            // The walked floor must end within 0.055 of the spot.
            return Math.abs(py - y) <= DAILY_SITE_TOLERANCE ? path : null;
        }
        return null;
    }

    /**
     * Line of sight at 1 above the feet plus a walked floor that ends within 0.055 of the target
     * height.
     */
    private boolean dailyLinkClear(Actor actor, float x, float y, float z, float tx, float ty, float tz) {
        return environment.lineClear(x, y + 1.0F, z, tx, ty + 1.0F, tz)
                && Math.abs(dailyLegFloor(actor, x, y, z, tx, tz) - ty) <= DAILY_SITE_TOLERANCE;
    }

    /** Walks a straight leg in small samples; returns the floor at its end or NaN when a sample is not walkable. */
    private float dailyLegFloor(Actor actor, float x, float y, float z, float tx, float tz) {
        // One sample per 0.18: a 1-unit leg takes ceil(5.56) = 6 samples.
        int samples = Math.max(1, (int) Math.ceil(Math.hypot(tx - x, tz - z) / 0.18F));
        for (int i = 1; i <= samples; i++) {
            float t = (float) i / samples;
            float px = x + (tx - x) * t;
            float pz = z + (tz - z) * t;
            // Each probe starts 0.18 above the previous floor, the largest step up validStep
            // allows.
            float floor = environment.bodyFloor(px, pz, 0.18F + y, RADIUS);
            if (!validStep(px, pz, y, floor) || occupied(actor, px, floor, pz, RADIUS)
                    || !dailyWalkVolumeClear(px, floor, pz)) {
                return Float.NaN;
            }
            y = floor;
        }
        return y;
    }

    /**
     * Room at hip and head height for a walking body.
     */
    private boolean dailyWalkVolumeClear(float x, float y, float z) {
        return environment.bodyClear(x, 1.02F + y, z, 0.3F) && environment.bodyClear(x, 1.65F + y, z, 0.23F);
    }

    /**
     * Returns true when daily work owned this tick, false when there is none or it was just
     * dropped, so other behaviour may run.
     */
    private boolean tickDailyWork(Actor actor, float dt, float heroX, float heroY, float heroZ) {
        DailyWork work = actor.dailyWork;
        if (work == null) {
            return false;
        }
        if (!canContinueDailyWork(actor)) {
            interruptDailyWork(actor, true);
            return false;
        }
        // Conversation and listening wind down while a chore runs.
        actor.conversationTime = Math.max(0.0F, actor.conversationTime - dt);
        actor.socialListen = approach(actor.socialListen, 0.0F, 5.0F * dt);
        // The neighbour only waits; the owner's tick drives the shared work.
        if (actor == work.neighbor) {
            // The neighbour only stands still while its owner keeps the shared work alive.
            if (work.owner.id == work.ownerId && work.owner.dailyWork == work) {
                actor.speed = 0.0F;
                return true;
            }
            clearDailyWork(actor);
            return false;
        }
        // Age counts toward the 25 s walking and performing limit.
        work.age += dt;
        // A return keeps going even when the hero leaves.
        if (work.stage == DailyStage.RETURNING) {
            return tickDailyReturn(actor, work, dt, heroX, heroY, heroZ);
        }
        // Unwatched when the hero is more than 1.25 off in height or farther than 14.
        boolean far = Math.abs(heroY - actor.y) > 1.25F || distance2(actor.x, actor.z, heroX, heroZ) > 196.0F;
        work.away = far ? work.away + dt : 0.0F;
        // Work goes on while younger than 25 s, watched within the last 1.2 s, within its hours
        // and with a ready neighbour.
        if (!(work.age > 25.0F) && !(work.away > 1.2F) && dailyWindow(work.action) && dailyNeighborReady(work)) {
            if (work.stage == DailyStage.PERFORMING) {
                actor.speed = 0.0F;
                // Performing ends if the actor was pushed more than 0.07 or off its level, or the
                // pose lost its room.
                if (dailyPoseClear(actor, actor.x, actor.y, actor.z, work.action)
                        && !(Math.abs(actor.y - work.y) > DAILY_SITE_TOLERANCE)
                        && !(distance2(actor.x, actor.z, work.x, work.z) > 0.0049F)) {
                    tickDailyClip(work, dt);
                } else {
                    interruptDailyWork(actor, true);
                }
                return true;
            }
            if (work.next < work.path.length) {
                float x = work.path[work.next];
                float z = work.path[work.next + 1];
                // The final waypoint needs a much tighter fit than the intermediate ones.
                float tolerance = work.next + 2 == work.path.length ? DAILY_LANDING : 0.13F;
                if (distance2(actor.x, actor.z, x, z) > tolerance * tolerance) {
                    // walkDailyLeg fails after 1.55 s blocked, which starts the walk back.
                    if (!walkDailyLeg(actor, work, dt, x, z, heroX, heroY, heroZ)) {
                        interruptDailyWork(actor, true);
                    }
                    return true;
                }
                // Waypoint reached: the next one starts with a fresh blocked timer.
                work.next += 2;
                work.blocked = 0.0F;
            }
            // beginDailyClip runs each tick until the actor is aligned.
            if (work.next == work.path.length) {
                beginDailyClip(work, dt);
            }
            return true;
        }
        // Timeout, absence, closing hours or a lost neighbour start the walk back.
        interruptDailyWork(actor, true);
        return true;
    }

    private boolean dailyNeighborReady(DailyWork work) {
        Actor neighbor = work.neighbor;
        // A missing neighbour counts as ready. A present one must still hold this work under the
        // same id, be able to continue, stand within 1.55 (2.4025 squared) and 0.65 in height of
        // the spot, keep room for the pose and, while performing, stay in the owner's sight.
        return neighbor == null || neighbor.id == work.neighborId && neighbor.dailyWork == work
                && canContinueDailyWork(neighbor) && Math.abs(neighbor.y - work.y) <= 0.65F
                && distance2(neighbor.x, neighbor.z, work.x, work.z) <= 2.4025F && (work.stage != DailyStage.PERFORMING
                || environment.lineClear(work.owner.x, work.owner.y + 1.24F, work.owner.z, neighbor.x,
                neighbor.y + 1.24F, neighbor.z))
                && dailyPoseClear(neighbor, neighbor.x, neighbor.y, neighbor.z, work.action);
    }

    private void beginDailyClip(DailyWork work, float dt) {
        Actor a = work.owner;
        Actor neighbor = work.neighbor;
        a.speed = 0.0F;
        // On the spot within 0.045 and on its level, with room for the pose.
        if (!(Math.abs(a.y - work.y) > DAILY_SITE_TOLERANCE) && !(distance2(a.x, a.z, work.x, work.z) > 0.002025F)
                && dailyPoseClear(a, a.x, a.y, a.z, work.action)) {
            if (neighbor != null) {
                if (!environment.lineClear(a.x, a.y + 1.24F, a.z, neighbor.x, neighbor.y + 1.24F, neighbor.z)) {
                    interruptDailyWork(a, true);
                    return;
                }
                // Both actors turn to face each other before the clip starts.
                float direction = bearing(neighbor.x - a.x, neighbor.z - a.z);
                // Both turn each tick; the clip starts only once both are within 0.08 rad.
                float first = turn(a, direction, dt * 5.2F);
                float second = turn(neighbor, PI + direction, 5.2F * dt);
                if (first > 0.08F || second > 0.08F) {
                    return;
                }
            } else if (work.site != null && turn(a, work.site.heading, 5.2F * dt) > 0.06F) {
                return;
            }
            // Each action's first clip; reading a sign is the default.
            NpcDailyClip clip;
            switch (work.action) {
                case COFFEE:
                    clip = NpcDailyClip.COFFEE_PICKUP;
                    break;
                case BENCH:
                    clip = NpcDailyClip.BENCH_SIT;
                    break;
                case PHONE:
                    clip = NpcDailyClip.PHONE;
                    break;
                case STRETCH:
                    clip = NpcDailyClip.STRETCH;
                    break;
                case MEET:
                    clip = NpcDailyClip.NEIGHBOR_WAVE;
                    break;
                default:
                    clip = NpcDailyClip.READ_SIGN;
                    break;
            }
            // The stage changes first, so later ticks reach tickDailyClip.
            work.stage = DailyStage.PERFORMING;
            showDailyClip(work, clip, 0.0F);
            return;
        }
        // Still not on the spot after 1.4 s: give up and walk back.
        if ((work.blocked += dt) > 1.4F) {
            interruptDailyWork(a, true);
        }
    }

    /** Advances the current clip and chains to the follow-up clip, ending the work after the last one. */
    private static void tickDailyClip(DailyWork work, float dt) {
        Actor actor = work.owner;
        NpcDailyClip current = actor.dailyClip;
        float elapsed = actor.dailyClipTime + dt;
        // Overshoot carries into the next clip: a clip that ends 0.03 s into this tick starts its
        // successor at 0.03.
        if (elapsed < current.duration) {
            showDailyClip(work, current, elapsed);
            return;
        }
        NpcDailyClip next;
        // Coffee pickup leads to sipping, and bench sit to rest to rise; the last clip of a chain,
        // or any single clip, ends the work.
        switch (current) {
            case COFFEE_PICKUP:
                next = NpcDailyClip.COFFEE_SIP;
                break;
            case BENCH_SIT:
                next = NpcDailyClip.BENCH_REST;
                break;
            case BENCH_REST:
                next = NpcDailyClip.BENCH_RISE;
                break;
            default:
                interruptDailyWork(actor, true);
                return;
        }
        showDailyClip(work, next, elapsed - current.duration);
    }

    /**
     * Owner and neighbour always show the same clip at the same time.
     */
    private static void showDailyClip(DailyWork work, NpcDailyClip clip, float elapsed) {
        work.owner.dailyClip = clip;
        work.owner.dailyClipTime = elapsed;
        if (work.neighbor != null) {
            work.neighbor.dailyClip = clip;
            work.neighbor.dailyClipTime = elapsed;
        }
    }

    /** Walks the path backwards to the start point; a negative index means the start point itself. */
    private boolean tickDailyReturn(Actor actor, DailyWork work, float dt, float heroX, float heroY, float heroZ) {
        // The return walks from path[next] down to index 0, then to the start point.
        float x = work.next < 0 ? work.startX : work.path[work.next];
        float z = work.next < 0 ? work.startZ : work.path[work.next + 1];
        // Within 0.045 of the point.
        if (distance2(actor.x, actor.z, x, z) <= 0.002025F) {
            if (work.next < 0) {
                finishDailyReturn(actor);
            } else {
                work.next -= 2;
                work.blocked = 0.0F;
            }
            return true;
        }
        // After 23 s the return gives up where the actor stands.
        if (work.age > 23.0F) {
            finishDailyReturn(actor);
        } else if (!walkDailyLeg(actor, work, dt, x, z, heroX, heroY, heroZ)) {
            // Blocked but back on its own street is good enough.
            if (actor.street != null && actor.street.contains(actor.x, actor.z)) {
                finishDailyReturn(actor);
            } else if (work.next >= 0 && Math.abs(dailyLegFloor(actor, actor.x, actor.y, actor.z, work.startX,
                    work.startZ) - work.startY) <= DAILY_SITE_TOLERANCE) {
                // -2 targets the start point directly because the straight leg there works.
                work.next = -2;
                work.blocked = 0.0F;
            } else if (work.blocked > 3.0F) {
                // Blocked for 3 s with no shortcut: stop trying.
                finishDailyReturn(actor);
            }
        }
        return true;
    }

    /**
     * Returns false once blocked for more than 1.55 s, the caller's signal to give up.
     */
    private boolean walkDailyLeg(Actor actor, DailyWork work, float dt, float x, float z, float heroX, float heroY,
            float heroZ) {
        float dx = x - actor.x;
        float dz = z - actor.z;
        float direction = bearing(dx, dz);
        float distance = (float) Math.hypot(dx, dz);
        float turn = turn(actor, direction, 5.5F * dt);
        // Turns in place while more than 0.24 rad off.
        if (turn > 0.24F) {
            actor.speed = 0.0F;
            return true;
        }
        // Slows near the point: at most 1.2, and 0.59 at 0.1 away.
        float pace = Math.min(1.2F, 3.1F * distance + 0.28F);
        if (advance(actor, dt, pace, distance, direction, heroX, heroY, heroZ)) {
            work.blocked = 0.0F;
        } else {
            work.blocked += dt;
        }
        return work.blocked <= 1.55F;
    }

    /**
     * Ends shared work. A neighbour still holding it is always released; the owner is released at
     * once when returnToRoute is false and the owner itself was interrupted, or when it already
     * stands at its start, and otherwise switches to walking back.
     */
    private static void interruptDailyWork(Actor actor, boolean returnToRoute) {
        DailyWork work = actor.dailyWork;
        if (work == null) {
            return;
        }
        Actor lead = work.owner;
        Actor neighbor = work.neighbor;
        // Ids are compared so a reused slot holding other work is left alone.
        if (neighbor != null && neighbor.id == work.neighborId && neighbor.dailyWork == work) {
            clearDailyWork(neighbor);
        }
        if (lead.id == work.ownerId && lead.dailyWork == work) {
            if ((!returnToRoute && actor == lead) || distance2(lead.x, lead.z, work.startX, work.startZ) <= 0.002025F) {
                clearDailyWork(lead);
            } else if (work.stage != DailyStage.RETURNING) {
                lead.dailyClip = NpcDailyClip.NONE;
                lead.speed = 0.0F;
                lead.dailyClipTime = 0.0F;
                work.stage = DailyStage.RETURNING;
                // The return starts one waypoint before the one being walked to, clamped to the
                // last: path length 6 with next 4 or 6 gives 2, and next 0 gives -2, the start
                // point.
                work.next = Math.min(work.next, work.path.length - 2) - 2;
                work.blocked = 0.0F;
                work.age = 0.0F;
            }
        }
    }

    /**
     * Six seconds must pass before this actor may start new daily work.
     */
    private static void clearDailyWork(Actor actor) {
        actor.dailyWork = null;
        actor.dailyClip = NpcDailyClip.NONE;
        actor.speed = 0.0F;
        actor.dailyClipTime = 0.0F;
        actor.dailyCooldown = 6.0F;
    }

    /** Ends the return; an actor left outside its street gives up the street and makes its spot the new home. */
    private static void finishDailyReturn(Actor actor) {
        // Off its street, the actor releases the route and makes its spot home.
        if (actor.street != null && !actor.street.contains(actor.x, actor.z)) {
            actor.street.actor = -1;
            actor.street = null;
            actor.homeX = actor.x;
            actor.homeZ = actor.z;
        }
        clearDailyWork(actor);
        pause(actor, 0.38F);
    }

    /**
     * Runs the timed agency activity; returns true while it owns the tick.
     */
    private boolean tickAgencyActivity(Actor actor, float dt, float heroX, float heroY, float heroZ) {
        if (actor.activityLeft <= 0.0F) {
            return false;
        }
        actor.activityLeft = Math.max(0.0F, actor.activityLeft - dt);
        if (canConverseMotion(actor) && actor.mood == NpcAgent.Mood.CALM) {
            switch (actor.chosenActivity) {
                case APPROACH: {
                    float dx = actor.activityX - actor.x;
                    float dz = actor.activityZ - actor.z;
                    float distance = (float) Math.hypot(dx, dz);
                    // Ends within 0.14 of the spot or when the hero is farther than 7.2 (51.84
                    // squared).
                    if (!(distance < 0.14F) && !(distance2(actor.x, actor.z, heroX, heroZ) > 51.839996F)) {
                        float angle = bearing(dx, dz);
                        // Steps only once facing within 0.25 rad; a blocked step ends the
                        // activity.
                        if (turn(actor, angle, 4.5F * dt) < 0.25F
                                && !advance(actor, dt, 0.98F, distance, angle, heroX, heroY, heroZ)) {
                            actor.activityLeft = 0.0F;
                        }
                        return true;
                    }
                    // Arrival ends the activity with a short pause.
                    actor.activityLeft = 0.0F;
                    pause(actor, 0.8F);
                    return true;
                }
                case WAIT:
                    actor.speed = 0.0F;
                    return true;
                case LOOK_AROUND:
                    actor.speed = 0.0F;
                    // Looks around: lookYaw follows 0.64 sin(2.45 t) as the remaining time counts
                    // down.
                    actor.lookYaw = approach(actor.lookYaw, sine(actor.activityLeft * 2.45F) * 0.64F, 3.7F * dt);
                    return true;
                default:
                    return false;
            }
        }
        // An actor that cannot move calmly loses its activity.
        actor.activityLeft = 0.0F;
        return false;
    }

    boolean stopGuideFor(Actor actor) {
        if (!isGuiding(actor)) {
            return false;
        }
        stopGuide();
        return true;
    }

    void stopSpeechGesture(Actor actor) {
        cancelGesture(actor);
    }

    /**
     * Clears the guide; a live guide more than 0.22 from its start gets its Guide back as a return
     * route.
     */
    void stopGuide() {
        Guide old = activeGuide;
        if (old == null) {
            return;
        }
        activeGuide = null;
        guideView = null;
        Actor actor = old.actor;
        if (actor.id == old.id && actor.livingHuman()) {
            actor.speed = 0.0F;
            // A guide that has left its start walks its route back.
            if (distance2(actor.x, actor.z, old.startX, old.startZ) > 0.0484F) {
                // The return starts from the waypoint before the current target.
                old.next -= 2;
                old.blocked = 0.0F;
                actor.returnFromGuide = old;
            }
            // The pause only applies when the actor is free to talk.
            if (actor.readyToTalk()) {
                pause(actor, 0.3F);
            }
        }
    }

    /**
     * Compares the id too, so a reused slot holding the same Actor object does not count as
     * guiding.
     */
    private boolean isGuiding(Actor actor) {
        return activeGuide != null && activeGuide.actor == actor && activeGuide.id == actor.id;
    }

    /**
     * Returns false when the guide cannot move calmly, leaving the rest of tickHuman to run.
     */
    private boolean tickGuide(Actor a, float dt, float heroX, float heroY, float heroZ) {
        Guide guide = activeGuide;
        if (canConverseMotion(a) && a.mood == NpcAgent.Mood.CALM) {
            float gap = distance2(a.x, a.z, heroX, heroZ);
            float level = Math.abs(a.y - heroY);
            // Close means within 2.2 and 0.8 in height.
            boolean closeToEnd = level < 0.8F && gap <= 4.84F;
            if (guide.arrived) {
                a.speed = 0.0F;
                turn(a, bearing(heroX - a.x, heroZ - a.z), 2.7F * dt);
                guide.arrivalTime = closeToEnd ? guide.arrivalTime + dt : 0.0F;
                // After 2.5 s with the hero close, the guide ends, except on an outing.
                if (guide.arrivalTime > 2.5F && !a.onOuting) {
                    stopGuide();
                }
                return true;
            }
            // A waiting guide resumes only once the player is closer than the distance that made it wait.
            boolean wait = guidePaused || level > 1.25F || gap > (guide.waiting ? 13.3225F : 21.622501F);
            // Starts waiting beyond 4.65 (21.6225 squared) and resumes under 3.65 (13.3225): at 4
            // away a walking guide keeps walking and a waiting guide keeps waiting.
            if (wait) {
                showGuideProgress(guide, true, false);
                a.speed = 0.0F;
                turn(a, bearing(heroX - a.x, heroZ - a.z), 2.7F * dt);
                a.socialListen = approach(a.socialListen, 0.65F, 4.0F * dt);
                return true;
            }
            if (guide.waiting) {
                showGuideProgress(guide, false, false);
            }
            // The listening pose fades while walking.
            a.socialListen = approach(a.socialListen, 0.0F, 3.0F * dt);
            return advanceGuide(guide, dt, heroX, heroY, heroZ);
        }
        showGuideProgress(guide, true, false);
        return false;
    }

    /**
     * Walks one tick of a guide route: arrival tests, waypoint advance, player blocking, turning
     * and stepping. Always returns true.
     */
    private boolean advanceGuide(Guide guide, float dt, float heroX, float heroY, float heroZ) {
        Actor a = guide.actor;
        float level = Math.abs(a.y - heroY);
        float gap = distance2(a.x, a.z, heroX, heroZ);
        float x = guide.points[guide.next];
        float z = guide.points[guide.next + 1];
        float distance = (float) Math.hypot(x - a.x, z - a.z);
        // The last waypoint is the destination or the shortened stop point.
        boolean last = guide.next + 2 == guide.points.length;
        // On the destination's level within 0.45.
        boolean goalLevel = Math.abs(a.y - guide.destination.y) <= 0.45F;
        // The player already stands on the destination.
        boolean destinationOccupied = last && goalLevel && level < 1.25F && distance2(x, z, heroX, heroZ) <= 0.20249999F;
        // With the hero standing within 0.45 of the last point, arrival counts at 0.8, or at 1.15
        // when the guide is within 0.69 of the hero.
        if (destinationOccupied && (distance <= 0.8F || distance <= 1.15F && gap <= 0.4761F)) {
            arrive(guide);
            return true;
        }
        // Someone else on the marker: arrive within 0.8 when the marker is in sight.
        if (last && goalLevel && distance <= 0.8F && occupied(a, x, a.y, z, RADIUS)
                && environment.lineClear(a.x, a.y + 1.2F, a.z, x, a.y + 1.2F, z)) {
            arrive(guide);
            return true;
        }
        // Waypoint reached within 0.17.
        if (distance <= 0.17F) {
            if (last && !goalLevel) {
                // Reached the end of the route on the wrong level: wait and periodically ask for a new route.
                a.speed = 0.0F;
                showGuideProgress(guide, false, true);
                // Tries a new route every 2.5 s; a found route replaces the remaining points.
                if ((guide.recoverIn -= dt) <= 0.0F) {
                    guide.recoverIn = 2.5F;
                    float[] replacement = routeForGuide(a, guide.destination);
                    if (replacement != null) {
                        spliceGuideRoute(guide, replacement, guide.points.length);
                    }
                }
                return true;
            }
            // Reaching the last point on the right level arrives.
            if (last) {
                arrive(guide);
            } else {
                guide.next += 2;
            }
            guide.recoverIn = 0.0F;
            guide.blocked = 0.0F;
            return true;
        }
        // The hero stands in the way of the next step: recover instead of pushing.
        if (!destinationOccupied && level < 1.25F && playerBlocksGuide(a, x, z, heroX, heroZ)) {
            recoverGuidePassage(guide, dt, x, z, distance, heroX, heroY, heroZ);
            return true;
        }
        float direction = bearing(x - a.x, z - a.z);
        // Turns in place while more than 0.3 rad off.
        if (turn(a, direction, 5.0F * dt) > 0.3F) {
            a.speed = 0.0F;
            return true;
        }
        if (advance(a, dt, guide.pace, distance, direction, heroX, heroY, heroZ)) {
            guide.recoverIn = 0.0F;
            guide.blocked = 0.0F;
            showGuideProgress(guide, false, false);
        } else {
            recoverGuidePassage(guide, dt, x, z, distance, heroX, heroY, heroZ);
        }
        return true;
    }

    /**
     * Rebuilds the view only on change, and only for the active guide, not a meeting walk.
     */
    private void showGuideProgress(Guide guide, boolean waiting, boolean obstructed) {
        if (guide.waiting == waiting && guide.obstructed == obstructed) return;
        guide.waiting = waiting;
        guide.obstructed = obstructed;
        if (guide == activeGuide) {
            guideView = new GuideView(guide.destination, guide.actor.dialoguePersona, waiting, false, obstructed);
        }
    }

    /**
     * Meeting walks set the same flag but publish no view.
     */
    private void arrive(Guide guide) {
        guide.arrived = true;
        guide.actor.speed = 0f;
        if (guide == activeGuide)
            guideView = new GuideView(guide.destination, guide.actor.dialoguePersona, false, true, false);
    }

    /**
     * True when the hero stands within 0.71 of the next stretch of the leg, at most 1.3 ahead.
     * With a 5-unit leg and the hero projected at 0.1 of it, the tested point lies 0.5 ahead.
     */
    private static boolean playerBlocksGuide(Actor actor, float wantX, float wantZ,
                                             float heroX, float heroZ) {
        float segmentX = wantX - actor.x;
        float segmentZ = wantZ - actor.z;
        float length2 = segmentX * segmentX + segmentZ * segmentZ;
        // Legs shorter than 0.01 are never blocked.
        if (length2 <= 1e-4f) return false;
        float length = (float) Math.sqrt(length2);
        float projection = ((heroX - actor.x) * segmentX + (heroZ - actor.z) * segmentZ) / length2;
        // A hero level with or behind the actor does not block.
        if (projection * length <= 0.04f) return false;
        // Step is the fraction of the leg covered by 1.3 units.
        float step = Math.min(1f, 1.3f / length);
        float near = Math.min(step, projection);
        float closestX = actor.x + segmentX * near;
        float closestZ = actor.z + segmentZ * near;
        return distance2(closestX, closestZ, heroX, heroZ) < 0.50409997f;
    }

    /**
     * Stops and, every 0.8 s, tries a sideways detour; after 1.4 s blocked it replans avoiding a
     * disc just ahead, then waits 2.5 s before trying again.
     */
    private void recoverGuidePassage(Guide guide, float dt, float wantX, float wantZ, float distance,
                                     float heroX, float heroY, float heroZ) {
        Actor actor = guide.actor;
        actor.speed = 0f;
        showGuideProgress(guide, false, true);
        guide.blocked += dt;
        guide.recoverIn -= dt;
        if (guide.recoverIn > 0f) return;
        guide.recoverIn = 0.8f;
        float directionX = (wantX - actor.x) / distance;
        float directionZ = (wantZ - actor.z) / distance;
        if (detourGuide(guide, directionX, directionZ, distance, heroX, heroY, heroZ)) return;
        if (guide.blocked < 1.4f) return;
        guide.recoverIn = 2.5f;
        // The avoided disc sits up to 1.1 ahead with a radius of at most 0.48.
        float blockDistance = Math.min(distance, 1.1f);
        float avoidX = actor.x + directionX * blockDistance;
        float avoidZ = actor.z + directionZ * blockDistance;
        float avoidRadius = Math.min(0.48f, 0.55f * blockDistance);
        // Points on another level or outside the disc are accepted.
        float[] route = guideNavigation().route(actor.x, actor.y, actor.z,
                guide.destination, (x, y, z) -> Math.abs(y - actor.y) > 0.45f
                        || distance2(x, z, avoidX, avoidZ) > avoidRadius * avoidRadius);
        // The new route replaces all remaining points.
        if (route != null) spliceGuideRoute(guide, route, guide.points.length);
    }

    /**
     * Splices a sideways detour around the player into the guide's route,
     * skipping sides that lead towards the player while the two bodies are close.
     */
    private boolean detourGuide(Guide guide, float directionX, float directionZ, float distance,
                                float heroX, float heroY, float heroZ) {
        Actor actor = guide.actor;
        // Rejoin at most 2.4 along the current leg.
        float lookAhead = Math.min(distance, GUIDE_DETOUR_AHEAD);
        float rejoinX = actor.x + directionX * lookAhead;
        float rejoinZ = actor.z + directionZ * lookAhead;
        int nextPoint = guide.next;
        // The waypoint lies within reach, so the rejoin moves past it toward the following one by
        // up to 1.5.
        if (distance <= lookAhead) {
            nextPoint += 2;
            if (nextPoint < guide.points.length) {
                float toNextX = guide.points[nextPoint] - rejoinX;
                float toNextZ = guide.points[nextPoint + 1] - rejoinZ;
                float assistLength = (float) Math.hypot(toNextX, toNextZ);
                float assist = Math.min(1f, 1.5f / Math.max(assistLength, 1e-3f));
                rejoinX += toNextX * assist;
                rejoinZ += toNextZ * assist;
                // assist is 1 when the following waypoint is within 1.5, so the rejoin lands on it
                // and it is skipped too.
                if (assist == 1f) nextPoint += 2;
            }
        }
        float currentHeroDistance = distance2(actor.x, actor.z, heroX, heroZ);
        // The hero clearance never exceeds the current gap, so a guide already pressed against the
        // hero can still move.
        float enteredHeroClearance = Math.min(0.50409997f, currentHeroDistance);
        NpcNavigation.Clearance clearance = (x, y, z) ->
                !occupied(actor, x, y, z, RADIUS)
                        && (Math.abs(y - heroY) >= 1.45f
                        || distance2(x, z, heroX, heroZ) >= enteredHeroClearance);
        NpcNavigation nav = guideNavigation();
        for (float offset : GUIDE_DETOUR_OFFSETS) {
            // Side +1 first, then -1, for each offset.
            for (int side = 1; side >= -1; side -= 2) {
                float offsetX = -directionZ * offset * side;
                float offsetZ = directionX * offset * side;
                // 0.3721 is 0.61 squared.
                boolean currentlyOverlapsHero = Math.abs(actor.y - heroY) < 1.45f
                        && currentHeroDistance < 0.37210003f;
                // While overlapping the hero, sides that lead toward it are skipped.
                if (currentlyOverlapsHero && (heroX - actor.x) * offsetX + (heroZ - actor.z) * offsetZ > 0f)
                    continue;
                float firstX = actor.x + offsetX;
                float firstZ = actor.z + offsetZ;
                // Three legs, out sideways, parallel to the rejoin and back in; each must be
                // passable.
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

    /**
     * Replaces the points from nextPointAfterDetour on with the detour followed by the remaining
     * tail, writing the actor's position at the current index. Example: 10 floats, next 2, a
     * 6-float detour and nextPointAfterDetour 6 give 14 floats: p0, actor, three detour points,
     * p3, p4, with next 4.
     */
    private void spliceGuideRoute(Guide guide, float[] detour, int nextPointAfterDetour) {
        int preserved = guide.next + 2;
        float[] route = Arrays.copyOf(guide.points, preserved + detour.length
                + guide.points.length - nextPointAfterDetour);
        // Keeping the actor's spot means a later walk back passes through it.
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
        // Returning pauses, without being cleared, while the actor is not calm or free to move.
        Guide guide = a.returnFromGuide;
        if (guide == null || !canConverseMotion(a) || a.mood != NpcAgent.Mood.CALM) return false;
        float waypointX = guide.next < 0 ? guide.startX : guide.points[guide.next];
        float waypointZ = guide.next < 0 ? guide.startZ : guide.points[guide.next + 1];
        float distance = (float) Math.hypot(waypointX - a.x, waypointZ - a.z);
        // Within 0.15: step to the previous waypoint, or finish at the start.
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
        // Turns in place while more than 0.25 rad off.
        float remaining = turn(a, target, 4.0f * dt);
        if (remaining > 0.25f) {
            a.speed = 0f;
            return true;
        }
        if (advance(a, dt, 1.12f, distance, target, heroX, heroY, heroZ)) {
            guide.blocked = 0f;
        } else if ((guide.blocked += dt) > 3.0f) {
            // Blocked for 3 s: give up, and when off its street adopt the current spot as home.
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
        // A null actor reads as calm.
        if (actor == null) return NpcAgent.Mood.CALM;
        // An actor that cannot hear or move keeps its mood unchanged.
        if (tone == null || find(actor.id) != actor || !canConverseMotion(actor)
                || !canHearPlayer(actor, heroX, heroY, heroZ)) {
            return actor.mood;
        }
        checkNearbyDanger(actor);
        // Tone is ignored while airborne or landing.
        if (!canConverseMotion(actor)
                || actor.conversationJump == ConversationJump.FLIGHT
                || actor.conversationJump == ConversationJump.LANDING) return actor.mood;
        focusConversation(actor, heroX, heroZ);
        // Threats and space requests end chores with a walk back.
        if (tone == NpcAgent.PlayerTone.THREAT || tone == NpcAgent.PlayerTone.SPACE) {
            interruptDailyWork(actor, true);
        }
        float distance = (float) Math.hypot(heroX - actor.x, heroZ - actor.z);
        switch (tone) {
            case SPACE:
                // Only an actor not already defensive or scared reacts: it turns wary for 1.2 s
                // and, closer than 2.55, steps up to 0.94 away.
                if (actor.mood != NpcAgent.Mood.DEFENSIVE && actor.mood != NpcAgent.Mood.SCARED) {
                    settleSocialMotion(actor, 1.2f);
                    if (distance < SPACE_DISTANCE && chooseEscape(actor, 0.94f, heroX, heroZ, true)) {
                        startSocialMotion(actor, SocialMotion.GIVE_SPACE, 0.14f, 2.1f);
                    }
                }
                break;
            case THREAT:
                // Urgency falls with distance: at 2 it is 1.01, which flees against a 0.86
                // threshold but braces against 1.35. Closer than 1.15 always braces.
                float urgency = 1.16f - 0.075f * distance;
                if (actor.mood == NpcAgent.Mood.DEFENSIVE || actor.mood == NpcAgent.Mood.SCARED) {
                    urgency += 0.21f;
                }
                if (distance >= THREAT_CLOSE && urgency >= flightThreshold(actor)
                        && chooseEscape(actor, 4.2f, heroX, heroZ, true)) {
                    actor.mood = NpcAgent.Mood.SCARED;
                    startSocialMotion(actor, SocialMotion.FLEE, 0.24f, 4.6f);
                } else {
                    actor.mood = NpcAgent.Mood.DEFENSIVE;
                    startSocialMotion(actor, SocialMotion.BRACE, 0f, 2.25f);
                }
                // Both outcomes flinch and raise the brace.
                actor.startle = 0.57f;
                actor.socialBrace = Math.max(actor.socialBrace, 0.4f);
                break;
            case APOLOGY:
                if (actor.mood != NpcAgent.Mood.CALM) settleSocialMotion(actor, 0.72f);
                break;
            default:
                break;
        }
        return actor.mood;
    }

    /**
     * Urgency needed to flee, by persona: two case groups at 0.86, two at 1.08, all others 1.35.
     */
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

    /**
     * Starts a motion, stands still through the delay, and cancels any jump and gesture.
     */
    private static void startSocialMotion(Actor actor, SocialMotion motion, float delay, float duration) {
        actor.socialMotion = motion;
        actor.socialDelay = delay;
        actor.socialTime = duration;
        actor.speed = 0f;
        actor.conversationJump = ConversationJump.NONE;
        actor.jumpAge = actor.jumpVelocity = 0f;
        cancelGesture(actor);
    }

    /**
     * Ends any motion and sets mood WARY; socialTime is the minimum time before ageSocialState
     * turns it CALM again.
     */
    private static void settleSocialMotion(Actor actor, float minimumCalmSeconds) {
        if (actor.socialMotion != SocialMotion.NONE) actor.speed = 0f;
        actor.socialMotion = SocialMotion.NONE;
        actor.socialDelay = 0f;
        actor.socialTime = minimumCalmSeconds;
        actor.mood = NpcAgent.Mood.WARY;
    }

    /**
     * Hearing needs 0.65 in height, 5 in distance and a clear line at 1.25.
     */
    private boolean canHearPlayer(Actor actor, float listenerX, float listenerY, float listenerZ) {
        if (Math.abs(actor.y - listenerY) > CONVERSATION_LEVEL
                || distance2(actor.x, actor.z, listenerX, listenerZ) > 25f) {
            return false;
        }
        return environment.lineClear(listenerX, listenerY + 1.25f, listenerZ,
                actor.x, actor.y + 1.25f, actor.z);
    }

    /** Starts a requested presentation gesture once the body and its exchange allow it. */
    boolean startConversationGesture(Actor actor, NpcAgent.Gesture gesture, float objectX, float objectZ) {
        // A gesture needs an ongoing conversation and an expired cooldown.
        if (gesture == null || gesture == NpcAgent.Gesture.NONE
                || !canStartConversationAction(actor) || actor.gestureCooldown > 0f) return false;
        // The danger check may startle, so eligibility is rechecked.
        checkNearbyDanger(actor);
        if (!canConverseMotion(actor) || !finite(standingFloor(actor))) return false;
        // Point and wave need arm room at 1.28.
        if ((gesture == NpcAgent.Gesture.POINT || gesture == NpcAgent.Gesture.WAVE)
                && !environment.bodyClear(actor.x, actor.y + 1.28f, actor.z, 0.57f)) return false;
        if (gesture == NpcAgent.Gesture.POINT) {
            // Too close, within 0.45, to point at.
            if (!finite(objectX) || !finite(objectZ)
                    || distance2(actor.x, actor.z, objectX, objectZ) < 0.20249999f) return false;
            // The pointed floor must be within 0.65 of the actor's height and in sight.
            float point = environment.floor(objectX, objectZ);
            if (Math.abs(point - actor.y) > 0.65f || !finite(point)
                    || !environment.lineClear(actor.x, actor.y + 1.25f, actor.z,
                    objectX, point + 1.25f, objectZ)) return false;
            float yaw = bearing(objectX - actor.x, objectZ - actor.z);
            // The target must lie within 2.2 rad of facing, with room for the hand 0.5 out at
            // 1.38.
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
        // A finite floor means a jump can start now.
        return finite(conversationJumpFloor(actor));
    }

    /**
     * Stores the floor and enters PREPARE; tickConversationMotion runs the rest.
     */
    boolean jumpForConversation(Actor actor) {
        float floor = conversationJumpFloor(actor);
        if (!finite(floor)) return false;
        actor.jumpFloor = floor;
        actor.jumpAge = 0f;
        actor.conversationJump = ConversationJump.PREPARE;
        return true;
    }

    /**
     * The actor must be listening, not guiding or working, otherwise idle, and nearly still
     * (0.22).
     */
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

    /**
     * Conditions under which conversation reactions may move the body.
     */
    private static boolean canConverseMotion(Actor actor) {
        return actor.readyToTalk() && actor.mobilityTrip == null && !actor.onBicycle
                && !actor.storyOnMark && !actor.storyAsleep && !actor.vehicleReturning
                && actor.fall == 0f && actor.kneel == 0f
                && (actor.ragdoll == null || !actor.ragdoll.active());
    }

    /**
     * Checks body room at the feet and at four more heights up to the apex: 0.124, 0.248, 0.372
     * and 0.496.
     */
    private float openJumpFloor(Actor actor) {
        checkNearbyDanger(actor);
        if (!canConverseMotion(actor)) return Float.NaN;
        float footY = standingFloor(actor);
        if (!finite(footY)) return Float.NaN;
        for (int i = 0; i <= 4; i++) {
            if (!jumpVolumeClear(actor, i * JUMP_HEIGHT / 4f + footY)) return Float.NaN;
        }
        return footY;
    }

    /**
     * Forces an immediate scan instead of waiting for the interval.
     */
    private void checkNearbyDanger(Actor actor) {
        actor.senseIn = 0f;
        senseDanger(actor, 0f);
    }

    /**
     * Floor under the actor if it stands on it within 0.025, has room there and overlaps nobody;
     * NaN otherwise.
     */
    private float standingFloor(Actor actor) {
        float x = actor.x;
        float z = actor.z;
        float footY = environment.bodyFloor(x, z, actor.y + 0.04f, RADIUS);
        if (!finite(footY) || !(Math.abs(actor.y - footY) <= 0.025f)
                || !canOccupy(x, z, RADIUS, footY)
                || occupied(actor, x, footY, z, RADIUS)) return Float.NaN;
        return footY;
    }

    private boolean jumpVolumeClear(Actor actor, float footY) {
        return bodyVolumeClear(actor.x, footY, actor.z);
    }

    /**
     * Body room at probes 0.33, 1.04 and 1.69 above the feet.
     */
    private boolean bodyVolumeClear(float x, float footY, float z) {
        return environment.bodyClear(x, 0.33f + footY, z, 0.29f)
                && environment.bodyClear(x, 1.04f + footY, z, 0.43f)
                && environment.bodyClear(x, 1.69f + footY, z, 0.22f);
    }

    /**
     * Ends conversation, jump and social state together.
     */
    private static void stopConversationMotion(Actor actor) {
        actor.conversationTime = 0f;
        actor.conversationJump = ConversationJump.NONE;
        actor.jumpAge = actor.jumpVelocity = 0f;
        clearSocialState(actor);
    }

    private static void cancelGesture(Actor actor) {
        // The cooldown only follows a gesture that was running.
        if (actor.gesture != NpcAgent.Gesture.NONE) actor.gestureCooldown = GESTURE_COOLDOWN;
        actor.gesture = NpcAgent.Gesture.NONE;
        actor.gestureYaw = 0f;
        actor.gesturePhase = 0f;
    }

    /**
     * Full reset to calm; the gesture cooldown ends at zero even though cancelGesture may have set
     * it.
     */
    private static void clearSocialState(Actor actor) {
        actor.mood = NpcAgent.Mood.CALM;
        actor.socialMotion = SocialMotion.NONE;
        actor.socialTime = actor.socialDelay = 0f;
        cancelGesture(actor);
        actor.speechEnergy = 0f;
        actor.socialListen = 0f;
        actor.socialBrace = 0f;
        actor.gestureCooldown = 0f;
    }

    /**
     * Startles a living human away from a source point unless it is guiding, being knocked back,
     * tracking a danger or already reacting. Returns true when the reaction started.
     */
    boolean reactHuman(Actor a, float sourceX, float sourceZ,
                       float alarm, float speedLimit, float maxEscape, Cue cue) {
        if (!a.livingHuman() || isGuiding(a) || a.reactingToImpact() || a.dangerId >= 0
                || a.state == State.STARTLED || a.state == State.RETREAT
                || a.state == State.HOLD) return false;
        // The source stands in for a danger at the actor's height.
        a.dangerX = sourceX;
        a.dangerY = a.y;
        a.dangerZ = sourceZ;
        a.responseSpeed = speedLimit;
        // Escape length is speedLimit × maxEscape, at least 0.38. From playerSweep 1.92 × 0.6 =
        // 1.152, just over 1.15, so full lengths are used capped at 1.152. No spot gives speed
        // zero, and the startle then ends in a hold.
        if (!chooseEscape(a, Math.max(0.38f, speedLimit * maxEscape))) a.responseSpeed = 0f;
        startle(a, alarm);
        // Resetting first makes emit bump the revision even for a repeated cue.
        a.cue = Cue.NONE;
        emit(a, cue);
        return true;
    }

    /** Sweeps pedestrians against a moving vehicle body. */
    void vehicleSweep(float beforeX, float beforeY, float beforeZ, float beforeHeading,
                      float afterX, float afterY, float afterZ, float afterHeading,
                      float footprintHalfX, float footprintHalfZ, float deltaSeconds) {
        // Vehicle sweeps use the car height band and no mark effects.
        bodySweep(beforeX, beforeY, beforeZ, beforeHeading, afterX, afterY, afterZ,
                afterHeading, footprintHalfX, footprintHalfZ, VEHICLE_CONTACT_LEVEL,
                deltaSeconds, null);
    }

    /**
     * Moves actors clear of the player-driven car chassis and starts their
     * impact reactions. Returns false only when a neighbour cannot be
     * separated from the car.
     */
    boolean drivenCarSweep(RideSystem.Vehicle car, float beforeX, float beforeY,
                           float beforeZ, float beforeHeading, float deltaSeconds) {
        // Frames that are too long, too far or too steep report success without sweeping.
        float deltaX = car.x - beforeX;
        float deltaZ = car.z - beforeZ;
        float deltaY = car.y - beforeY;
        float turn = wrapAngle(car.heading - beforeHeading);
        // Half diagonal of the car; turning moves its corners by that times the angle. A 2 by 4
        // car has 2.236, so a 0.1 rad turn adds 0.224 of travel.
        float envelope = (float) Math.hypot(car.model.width, car.model.length) * 0.5f;
        float travel = (float) Math.hypot(deltaX, deltaZ) + Math.abs(turn) * envelope;
        if (!(deltaSeconds > 0f && deltaSeconds <= 0.25f && travel <= 12f && Math.abs(deltaY) <= 1.4f)) {
            return true;
        }
        // Actors farther than this in x or z cannot be touched this frame.
        float radius = envelope + travel + FALL_BODY_REACH;
        car.placeChassis(carFootprint, car.x, car.z, car.heading);
        // The first pass plans a separation for each nearby actor; one failure returns false
        // before anyone moves.
        for (int i = 0; i < actors.length; i++) {
            carShiftX[i] = carShiftZ[i] = 0f;
            Actor actor = actors[i];
            if (nearDrivenCar(actor, car, radius)
                    && !planCarSeparation(actor, car, i)) return false;
        }
        // At least one sample, at most 40.
        int contactSteps = Math.max(1, Math.min(VEHICLE_SWEEP_LIMIT, (int) Math.ceil(travel / VEHICLE_SWEEP_SPACING)));
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (!nearDrivenCar(actor, car, radius)) continue;
            // Only a moving car starts impacts, and not on actors already hit or falling.
            if (travel > 0.001f && !actor.reactingToImpact()
                    && actor.state != State.STAGGER && actor.state != State.FALL
                    && actor.state != State.DOWN) {
                startDrivenImpact(actor, car, beforeX, beforeY, beforeZ, beforeHeading,
                        deltaX, deltaY, deltaZ, turn, deltaSeconds, contactSteps);
            }
            // Applies the planned shift, also to an active ragdoll and its recovery point.
            float shiftX = carShiftX[i], shiftZ = carShiftZ[i];
            if (shiftX != 0f || shiftZ != 0f) {
                actor.x += shiftX;
                actor.z += shiftZ;
                if (actor.ragdoll != null && actor.ragdoll.active()) {
                    actor.ragdoll.translate(shiftX, 0f, shiftZ);
                    actor.recoveryX += shiftX;
                    actor.recoveryZ += shiftZ;
                }
            }
        }
        return true;
    }

    /**
     * A square box test around the car; mounted, carried, marked or sleeping actors are skipped.
     */
    private static boolean nearDrivenCar(Actor actor, RideSystem.Vehicle car, float radius) {
        return actor.id >= 0 && !actor.replacedByImpact && !actor.storyDogMounted
                && !actor.storyOnMark && !actor.storyAsleep && !actor.inResidentTransport()
                && actor.mountedMotorcycle == null
                && Math.abs(actor.x - car.x) < radius
                && Math.abs(actor.z - car.z) < radius;
    }

    /** Finds a small sideways shift that frees the actor from the car; stores it in the slot. */
    private boolean planCarSeparation(Actor actor, RideSystem.Vehicle car, int slot) {
        final float radius = RADIUS;
        // An active ragdoll can deepen the contact and must be able to move too.
        NpcRagdoll body = actor.ragdoll != null && actor.ragdoll.active() ? actor.ragdoll : null;
        float floor = actor.reactingToImpact() ? actor.vehicleFloor : actor.y;
        // Only bodies within 0.84 of the car's height touch the chassis.
        boolean planar = Math.abs(floor - car.y) <= VEHICLE_CONTACT_LEVEL;
        float x = 0f;
        float z = 0f;
        // Up to five push-outs along the contact normal; still touching after them fails.
        for (int pass = 0; pass < 5; pass++) {
            carContact.depth = 0f;
            if (planar) {
                carFootprint.circleContact(actor.x + x, actor.z + z, radius, carContact);
            }
            if (body != null) {
                body.deepenCarContact(car, carFootprint, x, z, carContact);
            }
            if (carContact.depth == 0f) break;
            x += (carContact.depth + CAR_CONTACT_SKIN) * carContact.nx;
            z += (carContact.depth + CAR_CONTACT_SKIN) * carContact.nz;
        }
        if (carContact.depth != 0f) return false;
        if (x == 0f && z == 0f) return true;
        // The shifted spot must be standable and the shift may not cross a wall at 0.58.
        if (!environment.canOccupy(actor.x + x, actor.z + z, radius, floor)
                || !environment.lineClear(actor.x, floor + 0.58f, actor.z,
                actor.x + x, floor + 0.58f, actor.z + z)) return false;
        if (body != null && !body.canTranslate(environment, x, z)) return false;
        carShiftX[slot] = x;
        carShiftZ[slot] = z;
        return true;
    }

    /**
     * Samples the car's path this frame and, at the first pose that touches the actor, bisects
     * five times between the last free sample and it; from the contact point it derives a closing
     * speed and starts an impact when fast enough.
     */
    private void startDrivenImpact(Actor actor, RideSystem.Vehicle car,
                                   float fromX, float fromY, float fromZ, float yaw,
                                   float dx, float dy, float dz, float twist, float dt, int steps) {
        final float radius = RADIUS;
        for (int sample = 0; sample <= steps; sample++) {
            float end = sample / (float) steps;
            if (!carTouches(actor, car, fromX + dx * end, fromY + dy * end,
                    fromZ + dz * end, yaw + twist * end)) {
                continue;
            }
            if (sample > 0) {
                float free = (sample - 1) / (float) steps;
                float hit = end;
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
            if (!carTouches(actor, car, carX, carY, carZ, yaw + twist * end)) return;
            float normalX = carContact.nx;
            float normalZ = carContact.nz;
            // Distance from the actor's centre to the contact on its surface.
            float outside = radius - carContact.depth;
            float contactX = actor.x - carX - normalX * outside;
            float contactZ = actor.z - carZ - normalZ * outside;
            float carVelocityX = (dx - twist * contactZ) / dt;
            float carVelocityZ = (dz + twist * contactX) / dt;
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
        if (Math.abs(actor.y - y) > VEHICLE_CONTACT_LEVEL) return false;
        car.placeChassis(carSweep, x, z, yaw);
        return carSweep.circleContact(actor.x, actor.z, RADIUS, carContact);
    }

    void markSweep(float fromX, float fromY, float fromZ, float fromYaw,
                   float toX, float toY, float toZ, float toYaw, float dt,
                   ImpactEffects effects) {
        if (effects == null) return;
        bodySweep(fromX, fromY, fromZ, fromYaw, toX, toY, toZ, toYaw,
                0.51f, MARK_HALF_LENGTH, MARK_CONTACT_LEVEL, dt, effects);
    }

    private void bodySweep(float fromX, float fromY, float fromZ, float fromYaw,
                           float toX, float toY, float toZ, float toYaw,
                           float halfWidth, float halfLength, float heightMargin,
                           float dt, ImpactEffects markEffects) {
        if (!(dt > 0f && dt <= 0.25f && halfWidth > 0f && halfWidth <= 3f
                && halfLength > 0f && halfLength <= 5f
                && finite(fromYaw) && finite(toYaw))) return;
        float dx = toX - fromX;
        float dy = toY - fromY;
        float dz = toZ - fromZ;
        float startYaw = wrapAngle(fromYaw);
        float yawDelta = wrapAngle(wrapAngle(toYaw) - startYaw);
        float influence = (float) Math.hypot(halfWidth, halfLength);
        float travel = (float) Math.hypot(dx, dz) + Math.abs(yawDelta) * influence;
        if (!(travel > 0.001f && travel <= 12f && Math.abs(dy) <= 1.4f)) return;
        int steps = Math.min(VEHICLE_SWEEP_LIMIT, (int) Math.ceil(travel / VEHICLE_SWEEP_SPACING));
        float margin = influence + RADIUS;
        float minX = Math.min(fromX, toX) - margin;
        float maxX = Math.max(fromX, toX) + margin;
        float minZ = Math.min(fromZ, toZ) - margin;
        float maxZ = Math.max(fromZ, toZ) + margin;
        float minY = Math.min(fromY, toY) - heightMargin;
        float maxY = Math.max(fromY, toY) + heightMargin;
        for (Actor actor : actors) {
            if (actor.id < 0 || (actor.inResidentTransport()
                    && (markEffects == null || actor.mountedMotorcycle == null))
                    || actor.storyDogMounted || actor.storyOnMark || actor.storyAsleep
                    || actor.reactingToImpact() || actor.state == State.STAGGER
                    || actor.state == State.FALL || actor.state == State.DOWN
                    || markEffects == null && actor.mountedMotorcycle != null
                    || actor.kind == Kind.TRAFFIC && actor.mountedMotorcycle == null
                    || markEffects != null && actor.kind == Kind.STORY) continue;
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
        float side = Math.max(0f, Math.abs(cosine * offsetX + sine * offsetZ) - halfWidth);
        float front = Math.max(0f, Math.abs(cosine * offsetZ - sine * offsetX) - halfLength);
        return side * side + front * front <= RADIUS * RADIUS;
    }

    /** Knocks pedestrians the player runs into; returns the strongest hit response, or 0. */
    float playerSweep(float fromX, float fromY, float fromZ,
                      float toX, float toY, float toZ, float dt) {
        float dx = toX - fromX;
        float dz = toZ - fromZ;
        float travelSquared = dx * dx + dz * dz;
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
            float radius = playerRadius + RADIUS;
            float initialDistance = separationX * separationX
                    + separationZ * separationZ - radius * radius;
            float approaching = separationX * dx + separationZ * dz;
            if (approaching >= 0f || initialDistance < -0.09f) continue;
            float discriminant = approaching * approaching - travelSquared * initialDistance;
            if (discriminant < 0f) continue;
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
            // The resident startles with a short back-step from where it was bumped, which gives
            // its bump line, before the blow throws it.
            reactHuman(actor, hx, hz, 0.96f, 1.92f, 0.6f, Cue.BUMP);
            beginImpact(actor, normalX, normalZ, twist, power, true);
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
        final float combinedRadius = playerRadius + RADIUS;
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
            float inwardVelocity = Math.min(0f, player.vx * normalX + player.vz * normalZ);
            player.vx -= inwardVelocity * normalX;
            player.vz -= inwardVelocity * normalZ;
        }
        player.speed = (float) Math.hypot(player.vx, player.vz);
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
            float larger = clampUnit((halfWidth * halfLength - 0.13f) / 1.33f);
            closing *= 0.52f + 0.48f * larger;
        }
        if (closing < 0.75f || !finite(closing)) return;
        float sightX = markImpact ? originX : originX + colliderX + normalX * 0.085f;
        float sightZ = markImpact ? originZ : originZ + colliderZ + normalZ * 0.085f;
        if (actor.mountedMotorcycle != null) {
            if (closing >= 3.7f && environment.lineClear(sightX, originY + 1.34f, sightZ,
                    actor.x, actor.y + 1.34f, actor.z)) {
                float rideOff = clampUnit((closing - 3.7f) * 0.11f + 0.68f);
                actor.mountedMotorcycle.strikeMotorcycleRider(sightX, sightZ, rideOff);
            }
            return;
        }
        if (!environment.lineClear(sightX, originY + 0.58f, sightZ, actor.x, actor.y + 0.58f, actor.z)) return;
        float galloping = dt * MARK_GALLOP_SPEED;
        float displacementSquared = dx * dx + dz * dz;
        if (markImpact && closing >= MARK_HARD_CLOSING && displacementSquared >= galloping * galloping) {
            markEffects.pedestrianImpact(actor.x, actor.y, actor.z, normalX, normalZ,
                    clampUnit((closing - MARK_HARD_CLOSING) / 3.4f));
            replaceAfterMarkImpact(actor);
            return;
        }
        float twist = velocityZ * normalX - velocityX * normalZ;
        beginImpact(actor, normalX, normalZ, twist, clampUnit((closing - 0.75f) / 9.25f), false);
    }

    private static void replaceAfterMarkImpact(Actor actor) {
        interruptDailyWork(actor, false);
        stopConversationMotion(actor);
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
        boolean airborneSwap = actor.conversationJump == ConversationJump.FLIGHT;
        float activeFloor = airborneSwap ? actor.jumpFloor : actor.y;
        float activeRise = airborneSwap ? actor.jumpVelocity : 0f;
        if (actor.heightMove != null) {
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
        float thrust = (player ? 3.52f : 3.55f) * power + (player ? 0.32f : 0.62f);
        float scale = actor.storyDog ? 0.72f : 1f;
        actor.vehicleVX = scale * (normalX * thrust - normalZ * spin);
        actor.vehicleVZ = scale * (normalZ * thrust + normalX * spin);
        actor.vehicleVY = (player ? 2.62f : 3.65f) * clampUnit((power - 0.37f) / 0.63f) * scale + activeRise;
        actor.vehicleAge = 0f;
        actor.vehicleDuration = 0.49f + 0.86f * power;
        actor.vehicleFloor = activeFloor;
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
        if (actor.state == State.WINDUP || actor.state == State.RECOVERY) {
            actor.state = State.CHASE;
            actor.senseIn = 0f;
        }
    }

    private boolean ejectMotorcycleRider(Actor actor, RideSystem.Vehicle vehicle, float normalX, float normalZ,
                                         float velocityX, float velocityZ, float speedRatio) {
        if (actor.id < 0 || actor.mountedMotorcycle != vehicle || actor.reactingToImpact()) {
            return false;
        }
        final float rightX = cosine(vehicle.heading);
        final float rightZ = sine(vehicle.heading);
        final float cross = normalX * rightX + normalZ * rightZ;
        final float lateralSign = Math.copySign(1f, Math.abs(cross) > 0.15f ? cross : vehicle.lean);
        float awayX = normalX * 0.62f + rightX * lateralSign * 0.77f;
        float awayZ = normalZ * 0.62f + rightZ * lateralSign * 0.77f;
        final float awayLength = (float) Math.hypot(awayX, awayZ);
        awayX /= awayLength;
        awayZ /= awayLength;

        final float lateralEntry = 2.6f * speedRatio + 2.1f;
        final float inheritedForward = Math.min(0.58f, 5f / (float) Math.hypot(velocityX, velocityZ));
        final float bodyVX = inheritedForward * velocityX + awayX * lateralEntry;
        final float bodyVZ = inheritedForward * velocityZ + awayZ * lateralEntry;
        if (actor.ragdoll == null) {
            actor.ragdoll = new NpcRagdoll();
        }
        actor.ragdoll.launchRider(vehicle, bodyVX, 1.7f * speedRatio + 1.35f, bodyVZ, awayX, awayZ,
                speedRatio, 2.1f * lateralSign);
        actor.x = actor.recoveryX = vehicle.x;
        actor.z = actor.recoveryZ = vehicle.z;
        actor.y = actor.vehicleFloor = vehicle.y;
        actor.heading = actor.vehicleHeading = vehicle.heading;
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
            if (active >= MAX_ACTIVE_RAGDOLLS) {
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
        final boolean primaryLaunch = previousVerticalVelocity > 0f
                || actor.y > actor.vehicleFloor + 0.01f;
        float lateralSpeed = (float) Math.hypot(actor.vehicleVX, actor.vehicleVZ);
        final int steps = Math.max(1, Math.min(VEHICLE_MOTION_LIMIT, (int) Math.ceil(
                Math.max(Math.abs(actor.vehicleVY), lateralSpeed) * dt / VEHICLE_MOTION_SPACING)));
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
                    } else if (canOccupy(actor.x, actor.z, RADIUS, actor.vehicleFloor)) {
                        // Blocked on both axes: momentum dies at the edge.
                        actor.vehicleVX = actor.vehicleVZ = 0f;
                    }
                }
            }

            final float radius = actor.storyDog ? 0.95f : 1.57f;
            final float nextY = actor.y + actor.vehicleVY * step - 5.7f * step * step;
            if (nextY > actor.y && !environment.lineClear(
                    actor.x, actor.y + radius, actor.z, actor.x, nextY + radius, actor.z)) {
                actor.y = Math.max(actor.y, actor.vehicleFloor);
                actor.vehicleVY = 0f;
            } else {
                actor.y = Math.max(actor.vehicleFloor, nextY);
                actor.vehicleVY = nextY > actor.vehicleFloor ? actor.vehicleVY - VEHICLE_DROP * step : 0f;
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
        final float launch = smooth(rawProgress / 0.38f);
        final float landing = smooth((rawProgress - 0.58f) / 0.42f);
        final float fall = actor.vehicleTilt * (launch * (1f - landing));
        actor.fall = fall <= 0.01f ? fall : Math.min(fall,
                fallExtent(actor, 0f, actor.vehicleFloor));
        actor.kneel = fall - actor.fall;
        actor.recoil = (0.27f + actor.vehicleTilt * 0.73f)
                * Math.max(0f, sine(clampUnit(rawProgress / 0.83f) * (float) Math.PI));
        actor.heading = wrapAngle(actor.vehicleHeading + actor.vehicleTwist * (launch * (1f - landing)));
    }

    private void tickRagdoll(Actor actor, float dt) {
        final NpcRagdoll body = actor.ragdoll;
        body.advance(dt, environment, activeCar());
        final float resolvedFloor = environment.bodyFloor(
                body.x(), body.z(), body.y() + 0.2f, RADIUS);
        if (finite(resolvedFloor)
                && canOccupy(body.x(), body.z(), RADIUS, resolvedFloor)) {
            actor.recoveryX = body.x();
            actor.recoveryZ = body.z();
            actor.vehicleFloor = resolvedFloor;
        } else if (body.fromMotorcycle()
                && !canOccupy(actor.recoveryX, actor.recoveryZ, RADIUS,
                actor.vehicleFloor)) {
            findRiderFooting(actor, body.x(), body.z());
        }
        actor.x = actor.recoveryX;
        actor.z = actor.recoveryZ;
        final float airborne = body.weight();
        actor.y = actor.vehicleFloor + Math.max(0f, body.y()
                - actor.vehicleFloor - 0.875f) * airborne;
        final float supportedTilt = Math.min(body.tilt(),
                fallExtent(actor, 0f, actor.vehicleFloor));
        actor.fall = supportedTilt * airborne;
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
        for (int ring = 1; ring <= 5; ring++) {
            final float distance = ring * 0.38f;
            for (int increment = 0; increment < 8; increment++) {
                final float angle = base + increment * (float) Math.PI / 4f;
                final float candidateX = rootX + sine(angle) * distance;
                final float candidateZ = rootZ - cosine(angle) * distance;
                final float candidateFloor = environment.bodyFloor(
                        candidateX, candidateZ, floor + 0.18f, RADIUS);
                if (!(Math.abs(candidateFloor - floor) <= 0.18f)
                        || !canOccupy(candidateX, candidateZ, RADIUS, candidateFloor)
                        || occupied(actor, candidateX, candidateFloor, candidateZ,
                        RADIUS)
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
            actor.vehicleReturning = actor.kind == Kind.STORY
                    && distance2(actor.x, actor.z, actor.vehicleAnchorX, actor.vehicleAnchorZ) > 0.0256f;
        }
        if (actor.kind == Kind.RIVAL && actor.contactsLeft == 0 && actor.state != State.DOWN) {
            actor.state = State.FALL;
            actor.timer = FALL_SECONDS;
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
        if (!finite(nextFloor)
                || nextFloor > actor.y + 0.18f
                || nextFloor < actor.vehicleFloor - allowedDrop
                || !canOccupy(nextX, nextZ, RADIUS, nextFloor)
                || occupied(actor, nextX, Math.max(actor.y, nextFloor), nextZ,
                RADIUS)) {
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
        if (distance <= 0.15f || (actor.street != null && actor.street.contains(actor.x, actor.z))) {
            actor.vehicleReturning = false;
            actor.speed = 0f;
            return false;
        }
        final float heading = bearing(gapX, gapZ);
        turn(actor, heading, dt * 6f);
        final float speed = Math.min(0.86f, Math.max(0f, distance - 1.5f) * 0.34f) + 1.34f;
        // If the direct bearing is blocked, try detours to either side.
        if (advance(actor, dt, speed, distance, heading, heroX, heroY, heroZ)) {
            return true;
        }
        for (float detour : DETOUR_ANGLES) {
            if (advance(actor, dt, 1.04f, distance, heading + detour, heroX, heroY, heroZ)
                    || advance(actor, dt, 1.04f, distance, heading - detour, heroX, heroY, heroZ)) {
                return true;
            }
        }
        return true;
    }

    void step(float dt, float heroX, float heroY, float heroZ, boolean heroTargetable) {
        step(dt, heroX, heroY, heroZ, heroTargetable, 0f, Float.NaN, false);
    }

    void step(float dt, float heroX, float heroY, float heroZ,
              boolean heroTargetable, float heroSpeed, float heroPhase, boolean heroGrounded) {
        step(dt, heroX, heroY, heroZ, heroTargetable, heroSpeed, heroPhase, heroGrounded, null);
    }

    void step(float dt, float heroX, float heroY, float heroZ,
              boolean heroTargetable, float heroSpeed, float heroPhase, boolean heroGrounded,
              HeroDamage heroDamage) {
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
                    || !(distance2(heroX, heroZ, actor.x, actor.z) > STREET_REMOVE * STREET_REMOVE)) {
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
        streetRefresh = ordinary >= MAX_STREET ? 0.55f : 0.17f;
        refreshPlazaCrowd(heroX, heroZ);
        if (benchRoute.actor < 0
                && distance2(heroX, heroZ, benchRoute.x, benchRoute.z) >= 8f * 8f
                && distance2(heroX, heroZ, benchRoute.x, benchRoute.z) <= 42f * 42f) {
            spawnStreet(benchRoute, 2, 1);
        }
        if (ordinary >= MAX_STREET) {
            return;
        }

        int occupiedGeneratedVoices = 0;
        for (Actor actor : actors) {
            if (actor.livingHuman()) {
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
            if (distance < STREET_NEAR * STREET_NEAR || distance > STREET_FAR * STREET_FAR) {
                continue;
            }
            final float score = Math.abs(distance - 22f * 22f);
            if (score >= bestScore) {
                continue;
            }
            final float floor = environment.floor(route.x, route.z);
            if (!finite(floor) || occupied(null, route.x, floor,
                    route.z, 2.1f)
                    || !canOccupy(route.x, route.z, RADIUS, floor)) {
                continue;
            }
            bestScore = score;
            best = route;
        }
        if (best == null) {
            return;
        }
        final int direction = (nextId & 1) != 0 ? -1 : 1;
        final int target = best.seed + (direction > 0 ? 2 : 0);
        spawnStreet(best, target, direction);
    }

    private void refreshPlazaCrowd(float heroX, float heroZ) {
        if (plazaResidents == null) {
            return;
        }
        for (int i = 0; i < plazaResidents.length; i++) {
            final Actor actor = find(plazaResidents[i]);
            if (actor != null) {
                if (actor.reactingToImpact()
                        || !(distance2(heroX, heroZ, actor.x, actor.z) > STREET_REMOVE * STREET_REMOVE)) {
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
            if (distance2(heroX, heroZ, point[0], point[1]) > STREET_FAR * STREET_FAR) {
                continue;
            }
            final NpcDialogue.Actor voice = PLAZA_CAST[i];
            final int appearance = voice.ordinal();
            plazaResidents[i] = spawn(
                    Kind.HUMAN, point[0], point[1], point[2], residentAppearance(appearance), appearance);
        }
    }

    private void spawnStreet(StreetRoute route, int target, int direction) {
        final float dx = route.points[target] - route.x;
        final float dz = route.points[target + 1] - route.z;
        final float heading = bearing(dx, dz);
        final int id = spawn(Kind.HUMAN, route.x, route.z, heading,
                residentAppearance(route.resident), route.resident);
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
        return STREET_APPEARANCE + voice % STREET_MODELS;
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
        final int currentHalf = (int) Math.floor(heroPhase / (float) Math.PI);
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
        noiseRadius = landing
                ? 7.4f
                : 2.5f + clampUnit((heroSpeed - 0.35f) / 4.5f) * 6.4f;
        noiseTime = 0.34f;
        noiseRevision++;
    }

    private void tickHuman(Actor actor, float dt, float px, float py, float pz) {
        senseDanger(actor, dt);
        actor.descentRecovery = Math.max(0.0f, actor.descentRecovery - dt);
        float targetAlert = actor.state == NpcSystem.State.STARTLED
            || actor.state == NpcSystem.State.RETREAT
            || actor.state == NpcSystem.State.HOLD
            ? actor.alarm : 0.0f;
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
            float scan = 0.25f + 0.75f * (0.5f + 0.5f * sine(actor.elapsed * 4.7f));
            targetLook = scan * Math.max(-1.15f, Math.min(1.15f, threat));
        }
        actor.lookYaw = approach(actor.lookYaw, targetLook, 3.8f * dt);
        if (actor.heightMove != null) {
            interruptDailyWork(actor, true);
            clearSocialState(actor);
            tickHeightMove(actor, dt, px, py, pz);
            return;
        }
        if (isGuiding(actor) && tickGuide(actor, dt, px, py, pz)) {
            return;
        }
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
        if (actor.street != null && actor.street.heightLinks != 0 && actor.readyToTalk()
            && actor.state != NpcSystem.State.RETURN) {
            followHeightRoute(actor, dt, px, py, pz);
            return;
        }

        switch (actor.state) {
        case STARTLED:
            actor.timer = Math.max(0.0f, actor.timer - dt);
            float progress = 1.0f - actor.timer / STARTLE_SECONDS;
            actor.startle = actor.alarm * sine(progress * (float) Math.PI);
            turn(actor, actor.faceHeading, 5.8f * dt);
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
            if (distance2(actor.x, actor.z, actor.goalX, actor.goalZ) <= 0.0361f
                || actor.stalled > 2.6f) {
                pause(actor, 0.45f);
            }
            break;
        case TURN:
            float desired = bearing(actor.goalX - actor.x, actor.goalZ - actor.z);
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
                float cruiseSpeed = (0.98f + (actor.appearance & 3) * 0.065f) * activity.pace;
                if (actor.residentJogger() && actor.street != null && actor.street.heightLinks == 0) {
                    cruiseSpeed = 2.62f;
                }
                if (actor.activityLeft > 0.0f && actor.chosenActivity == NpcAgency.Action.HURRY) {
                    cruiseSpeed += 0.28f;
                }
                float speed = Math.min(cruiseSpeed, distance * 1.55f + 0.23f);
                // Off-street walkers keep their current heading.
                float routeHeading = actor.street == null ? actor.heading : desired;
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
        if (actor.state == NpcSystem.State.PAUSE && (actor.timer -= dt) > 0.0f) {
            return;
        }
        boolean heightTransition = actor.street.hasHeightLink(actor.streetTarget);
        int entrance = heightTransition ? actor.streetTarget - 2 : actor.streetTarget;
        float[] points = actor.street.points;
        float gx = points[entrance] - actor.x;
        float gz = points[entrance + 1] - actor.z;
        float distance = (float) Math.hypot(gx, gz);
        if (distance <= GOAL_TOLERANCE) {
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
                    pause(actor, actor.heightMove == null ? 0.65f : 0.0f);
                }
            }
            return;
        }
        float desired = bearing(gx, gz);
        actor.state = NpcSystem.State.TURN;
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
        float endY = environment.bodyFloor(x, z, actor.y + MANTLE_REACH + 0.025f, 0.0f);
        float rise = endY - actor.y;
        boolean connectedRise = finite(endY);
        if (connectedRise && !(rise > MANTLE_REACH)
            && !(rise < -DESCENT_LIMIT)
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
        float reach = move.drop ? move.airDuration * 2.8f : 1.35f;
        if (distance > reach) {
            return false;
        }
        int probes = (int) Math.ceil(move.duration / LINK_SAMPLE);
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
        float probeY = 0.025f + floor;
        return canOccupy(x, z, RADIUS, floor)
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
            && !occupied(actor, x, y, z, RADIUS)
            && (!(Math.abs(y - py) < 1.45f) || !(distance2(x, z, px, pz) < 0.37210003f));
    }

    private void tickHeightMove(Actor actor, float dt, float px, float py, float pz) {
        HeightMove move = actor.heightMove;
        int samples = (int) Math.ceil(dt / LINK_SAMPLE);
        float step = dt / samples;
        for (int i = 0; i < samples; i++) {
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
                move.backingOut = true;
                return;
            }
            actor.x = move.x(next);
            actor.y = move.height(next);
            actor.z = move.z(next);
            move.time = next;
            if (next != 0.0f && next != move.duration) {
                continue;
            }
            actor.heightMove = null;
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
        float forwardX = sine(actor.heading);
        float forwardZ = -cosine(actor.heading);
        float coveredDrop = active.verticalSpeed();
        float recovery = actor.descentPoseTime();
        for (int close = 0; close < 5; close++) {
            float centerRadius = close == 0 ? 0.0f : close < 3 ? 0.38f : 0.24f;
            float side = (close & 1) == 0 ? -1.0f : 1.0f;
            float replacementX = actor.x + side * centerRadius * (close < 3 ? forwardZ : forwardX);
            float replacementZ = actor.z + side * centerRadius * (close < 3 ? -forwardX : forwardZ);
            float endY = environment.bodyFloor(replacementX, replacementZ, actor.y + 0.025f, 0.0f);
            if (!finite(endY) || endY > actor.y || actor.y - endY > 1.6f
                || !stableSupport(replacementX, endY, replacementZ)) {
                continue;
            }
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
        actor.conversationTime = eligible
            ? Math.max(0.0f, actor.conversationTime - dt) : 0.0f;
        boolean conversing = actor.conversationTime > 0.0f;
        if (!eligible && actor.conversationJump != ConversationJump.FLIGHT) {
            stopConversationMotion(actor);
            return false;
        }
        ageSocialState(actor, dt);
        actor.gestureCooldown = Math.max(0.0f, actor.gestureCooldown - dt);

        float listenTarget = 0.0f;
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
            if (actor.gesturePhase == 1.0f) {
                cancelGesture(actor);
            }
            actor.speed = 0.0f;
            return true;
        }
        if (actor.conversationJump == ConversationJump.PREPARE) {
            actor.jumpAge += dt;
            actor.speed = 0.0f;
            if (actor.jumpAge < JUMP_PREPARATION) {
                return true;
            }
            float floor = openJumpFloor(actor);
            if (!finite(floor)) {
                // No usable jump floor: drop the jump and fall back to listening.
                actor.conversationJump = ConversationJump.NONE;
                return canConverseMotion(actor) && conversing;
            }
            dt = actor.jumpAge - JUMP_PREPARATION;
            actor.jumpAge = 0.0f;
            actor.jumpFloor = floor;
            actor.y = floor;
            actor.jumpVelocity = JUMP_SPEED;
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
            if (actor.jumpAge < JUMP_RECOVERY) {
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
        boolean overtaken = running
            && Math.abs(actor.y - py) <= 0.65f
            && distance2(actor.x, actor.z, px, pz) < 7.2900004f
            && (px - actor.x) * gx + (pz - actor.z) * gz > 0.3f;
        if (distance <= 0.13f || overtaken) {
            finishEscapeStep(actor, running, px, py, pz);
            return true;
        }

        float desired = bearing(gx, gz);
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
            startSocialMotion(actor, SocialMotion.BRACE, 0.0f,
                Math.min(2.25f, actor.socialTime));
            return;
        }
        settleSocialMotion(actor, 1.4f);
    }

    private static void faceConversation(Actor actor, float dt, float rate) {
        float gx = actor.conversationX - actor.x;
        float gz = actor.conversationZ - actor.z;
        if (distance2(actor.x, actor.z, actor.conversationX, actor.conversationZ) > 0.001225f) {
            turn(actor, bearing(gx, gz), rate * dt);
        }
    }

    /** Advances the jump by one step. A blocked ceiling zeroes the vertical speed. */
    private void advanceConversationFlight(Actor actor, float dt) {
        actor.jumpAge += dt;
        float vertical = actor.jumpVelocity - 5.0f * dt;
        float endY = actor.y + vertical * dt;
        if (endY > actor.y && !jumpVolumeClear(actor, endY)) {
            actor.jumpVelocity = 0.0f;
            return;
        }
        actor.jumpVelocity -= JUMP_GRAVITY * dt;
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
        if ((actor.senseIn -= dt) > 0.0f) {
            return;
        }
        actor.senseIn = 0.15f + 0.06f * actor.nextFloat();
        Actor nearest = null;
        float nearestDistance = 56.25f;
        actor.visibleDangers = 0L;
        for (int i = 0; i < actors.length; i++) {
            Actor other = actors[i];
            if (!uprightRival(other)) {
                continue;
            }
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
        if (nearest == null) {
            return;
        }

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
        if (actor.sheltered) {
            actor.sheltered = false;
            emit(actor, Cue.WARN);
        }
    }

	private void startle(Actor a, float alarm) {
		interruptDailyWork(a, true);
		clearSocialState(a);
		a.faceHeading = bearing(a.dangerX - a.x, a.dangerZ - a.z);
		a.alarm = alarm;
		a.state = State.STARTLED;
		a.timer = STARTLE_SECONDS;
		a.startle = 0.14f * alarm;
		a.speed = 0.0f;
	}

	private void retreat(Actor a, float dt, float heroX, float heroY, float heroZ) {
		float dx = a.goalX - a.x;
		float dz = a.goalZ - a.z;
		float distance = (float) Math.hypot(dx, dz);
		a.timer -= dt;
		if (!(distance <= 0.13f) && !(a.timer <= 0.0f)) {
			float direction = bearing(dx, dz);
			// Turn in place first while the heading is still far off.
			if (turn(a, direction, 8.2f * dt) >= 0.24f) {
				a.speed = 0.0f;
				return;
			}
			float speed = Math.min(a.responseSpeed, 3.0f * distance + 0.28f);
			if (!advance(a, dt, speed, distance, direction, heroX, heroY, heroZ) && a.dangerId >= 0) {
				hold(a, Cue.WARN);
			}
			return;
		}
		boolean shortStep = a.shortStep;
		boolean covered = false;
		// A short back-step that still sees the danger chains into a full escape.
		if (shortStep && a.dangerId >= 0 && a.dangerMissing < 1.0f) {
			a.shortStep = false;
			if (planEscape(a)) {
				a.timer = 3.5f;
				return;
			}
		}
		if (a.dangerId >= 0 && a.protectedGoal && distance <= 0.19f && occluded(a, a.x, a.y, a.z)) {
			covered = true;
		}
		hold(a, covered ? Cue.SHELTER : a.dangerId >= 0 ? Cue.WARN : Cue.NONE);
	}

	private void watch(Actor a, float dt) {
		a.timer -= dt;
		if (a.dangerId < 0) {
			if (a.timer <= 0.0f) {
				pause(a, 0.38f);
			}
		} else if (a.dangerMissing >= CLEAR_DELAY && a.timer <= 0.0f) {
			if (a.sheltered && returnExposed(a)) {
				a.timer = 0.8f;
				return;
			}
			a.dangerId = -1;
			a.sheltered = false;
			emit(a, Cue.RECOVER);
			setDestination(a, a.escapeX, a.escapeZ, State.RETURN);
		} else if (!a.sheltered && a.dangerMissing < 0.45f && a.timer <= 0.0f) {
			a.shortStep = false;
			if (planEscape(a)) {
				a.state = State.RETREAT;
				a.timer = 3.5f;
			} else {
				a.timer = 0.68f;
			}
		}
	}

	private static void hold(Actor a, Cue cue) {
		a.state = State.HOLD;
		a.sheltered = cue == Cue.SHELTER;
		a.speed = 0.0f;
		a.timer = a.dangerId >= 0 ? 0.68f : 0.48f;
		if (cue != Cue.NONE) {
			emit(a, cue);
		}
	}

	private boolean planEscape(Actor a) {
		if (!chooseEscape(a, a.shortStep ? 1.15f : 4.2f)) {
			warn(a);
			return false;
		}
		a.responseSpeed = a.shortStep ? 1.92f : (a.appearance & 1) * 0.16f + 2.55f;
		emit(a, a.shortStep ? Cue.RETREAT : Cue.FLEE);
		return true;
	}

	private static void warn(Actor a) {
		a.responseSpeed = 0.0f;
		emit(a, Cue.WARN);
	}

	private static void emit(Actor a, Cue cue) {
		if (a.cue == cue) {
			return;
		}
		a.cue = cue;
		a.cueRevision++;
		a.cueAge = 0.0f;
	}

	private boolean chooseEscape(Actor a, float range) {
		return chooseEscape(a, range, a.dangerX, a.dangerZ, false);
	}

	/**
	 * Scores candidate spots away from the source; spots hidden from every visible
	 * danger get a large bonus. Social searches write the social goal instead.
	 */
	private boolean chooseEscape(Actor a, float range, float sourceX, float sourceZ, boolean social) {
		float dx = a.x - sourceX;
		float dz = a.z - sourceZ;
		float initial = (float) Math.hypot(dx, dz);
		float away = dx * dx + dz * dz < 0.001f ? a.heading + PI : bearing(dx, dz);
		float best = Float.NEGATIVE_INFINITY;
		if (!social) {
			a.protectedGoal = false;
		}
		float[] ranges = range <= 1.15f ? BACKSTEP_RANGES : ESCAPE_RANGES;
		for (float reach : ranges) {
			float length = Math.min(reach, range);
			for (float angle : ESCAPE_ANGLES) {
				float direction = away + ((a.appearance & 1) == 0 ? angle : -angle);
				float x = a.x + sine(direction) * length;
				float z = a.z - cosine(direction) * length;
				float y = environment.floor(x, z);
				if (finite(y) && (canOccupy(x, z, RADIUS, a.y) && !occupied(a, x, y, z, RADIUS))) {
					float gain = (float) Math.sqrt(distance2(x, z, sourceX, sourceZ)) - initial;
					if (!(gain < 0.08f) && keepsDistance(a, x, z)) {
						boolean protectedSpot = !social && a.dangerId >= 0 && occluded(a, x, y, z);
						float score = (protectedSpot ? 5.0f : 0.0f) + gain - 0.16f * length;
						if (!(score <= best) && walkablePath(a, x, z)) {
							best = score;
							if (social) {
								a.socialGoalX = x;
								a.socialGoalZ = z;
							} else {
								a.goalX = x;
								a.goalZ = z;
								a.protectedGoal = protectedSpot;
							}
						}
					}
				}
			}
		}
		return best > Float.NEGATIVE_INFINITY;
	}

	/** Rejects moves whose straight segment passes closer to a visible rival. */
	private boolean keepsDistance(Actor a, float x, float z) {
		float dx = x - a.x;
		float dz = z - a.z;
		float squared = dx * dx + dz * dz;
		if (squared < 0.0001f) {
			return true;
		}
		for (int slot = 0; slot < CAPACITY; slot++) {
			if ((a.visibleDangers & 1L << slot) != 0L) {
				Actor danger = actors[slot];
				if (uprightRival(danger)) {
					float t = clampUnit(((danger.x - a.x) * dx + (danger.z - a.z) * dz) / squared);
					float nearest = distance2(a.x + t * dx, a.z + t * dz, danger.x, danger.z);
					if (nearest < Math.min(distance2(a.x, a.z, danger.x, danger.z), 2.3104f) - 0.015f) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean occluded(Actor a, float x, float y, float z) {
		if (environment.lineClear(a.dangerX, a.dangerY + 1.2f, a.dangerZ, x, y + 1.18f, z)) {
			return false;
		}
		for (int slot = 0; slot < CAPACITY; slot++) {
			if ((a.visibleDangers & 1L << slot) != 0L) {
				Actor danger = actors[slot];
				if (danger.id != a.dangerId && uprightRival(danger)
						&& environment.lineClear(danger.x, danger.y + 1.2f, danger.z, x, y + 1.18f, z)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean returnExposed(Actor a) {
		float y = environment.floor(a.escapeX, a.escapeZ);
		if (!finite(y)) {
			return false;
		}
		for (Actor danger : actors) {
			if (uprightRival(danger) && !(Math.abs(danger.y - y) > 1.1f)
					&& distance2(danger.x, danger.z, a.escapeX, a.escapeZ) < 56.25f
					&& environment.lineClear(danger.x, 1.2f + danger.y, danger.z, a.escapeX, y + 1.22f, a.escapeZ)) {
				return true;
			}
		}
		return false;
	}

	private static boolean uprightRival(Actor a) {
		return a.id >= 0 && a.kind == Kind.RIVAL && !a.reactingToImpact() && a.state != State.FALL
				&& a.state != State.DOWN;
	}

	private boolean walkablePath(Actor a, float x, float z) {
		return walkablePath(a, x, z, isGuiding(a) || a.returnFromGuide != null || onDailyRoute(a));
	}

	private static boolean onDailyRoute(Actor actor) {
		return actor.dailyWork != null && actor.dailyWork.owner == actor;
	}

	/** Samples the segment every 0.25 units for street bounds, step height and occupancy. */
	private boolean walkablePath(Actor a, float x, float z, boolean outsideStreet) {
		float dx = x - a.x;
		float dz = z - a.z;
		float length = (float) Math.hypot(dx, dz);
		if (length <= 0.004f) {
			return true;
		}
		int count = (int) Math.ceil(length / 0.25f);
		float y = a.y;
		for (int i = 0; i <= count; i++) {
			float fraction = i == 0 ? 0.004f / length : (float) i / count;
			float px = a.x + dx * fraction;
			float pz = dz * fraction + a.z;
			if (a.street != null && !outsideStreet && !a.street.contains(px, pz)) {
				return false;
			}
			float nextY;
			if (outsideStreet) {
				nextY = environment.bodyFloor(px, pz, 0.18f + y, RADIUS);
			} else {
				nextY = environment.floor(px, pz);
			}
			if (!validStep(px, pz, y, nextY) || occupied(a, px, nextY, pz, RADIUS)) {
				return false;
			}
			y = nextY;
		}
		return true;
	}

	private void choosePatrol(Actor a) {
		if (a.street != null) {
			followStreet(a);
			return;
		}
		for (int i = 0; i < 6; i++) {
			float angle = a.nextFloat() * TAU;
			float radius = a.nextFloat() * 2.65f + 1.4f;
			float x = a.homeX + sine(angle) * radius;
			float z = a.homeZ - cosine(angle) * radius;
			if (!(distance2(a.x, a.z, x, z) < 0.80999994f)) {
				float y = environment.floor(x, z);
				if (finite(y) && !(Math.abs(y - a.y) > 0.32f) && canOccupy(x, z, RADIUS, y)
						&& environment.lineClear(a.x, a.y + 1.0f, a.z, x, y + 1.0f, z)) {
					a.goalX = x;
					a.goalZ = z;
					a.state = State.TURN;
					return;
				}
			}
		}
		pause(a, a.nextFloat() * 0.75f + 0.5f);
	}

	private static void followStreet(Actor a) {
		float[] path = a.street.points;
		int target = a.streetTarget;
		if (distance2(a.x, a.z, path[target], path[target + 1]) <= 0.0529f) {
			int next = a.streetDirection * 2 + target;
			if (next >= 0 && next < path.length) {
				a.streetTarget = next;
			} else {
				reverseStreet(a);
			}
		}
		a.goalX = path[a.streetTarget];
		a.goalZ = path[a.streetTarget + 1];
		a.state = State.TURN;
	}

	private static void reverseStreet(Actor a) {
		a.streetDirection = -a.streetDirection;
		a.streetTarget = Math.max(0, Math.min(a.street.points.length - 2, a.streetTarget + a.streetDirection * 2));
	}

	private static void pause(Actor a, float seconds) {
		a.state = State.PAUSE;
		a.timer = seconds;
		a.speed = 0.0f;
	}

	private void tickRival(Actor a, float dt, float heroX, float heroY, float heroZ, boolean heroTargetable,
			HeroDamage heroDamage) {
		if (a.state != State.STAGGER && a.state != State.FALL && a.state != State.DOWN) {
			boolean survival = heroDamage != null;
			if (a.state == State.WINDUP || a.state == State.RECOVERY) {
				if (survival) {
					tickAttack(a, dt, heroX, heroY, heroZ, heroTargetable, heroDamage);
					return;
				}
				a.attackPose = 0.0f;
				goHome(a);
			}
			a.unseen += dt;
			a.senseIn -= dt;
			a.retrySight = Math.max(0.0f, a.retrySight - dt);
			if ((!survival && !heroTargetable || a.targetId == HERO_TARGET && !heroTargetable) && engaged(a)) {
				goHome(a);
				if (survival) {
					a.senseIn = 0.0f;
				}
			}
			if (a.targetId >= 0 && (!survival || livingHuman(a.targetId) == null)) {
				a.targetId = NO_TARGET;
				a.senseIn = 0.0f;
				if (a.state == State.CHASE || a.state == State.ALERT) {
					searchAtLastContact(a);
				}
			}
			if ((heroTargetable || survival) && a.senseIn <= 0.0f) {
				a.senseIn = a.nextFloat() * 0.06f + 0.17f;
				senseTarget(a, heroX, heroY, heroZ, heroTargetable, survival);
			}
			if (a.state == State.CHASE && a.unseen > 0.67f) {
				searchAtLastContact(a);
			}
			float glance = 0.0f;
			switch (a.state) {
				case RETURN:
					follow(a, dt, a.pace * 0.66f, 0.16f, heroX, heroY, heroZ);
					if (!(distance2(a.x, a.z, a.homeX, a.homeZ) <= 0.0484f) && !(a.stalled > 3.7f)) {
						break;
					}
					a.state = State.LURK;
					a.speed = 0.0f;
					break;
				case LURK:
					if (a.courierPath != null) {
						walkCourierPatrol(a, dt, heroX, heroY, heroZ);
					}
					break;
				case ALERT: {
					a.speed = 0.0f;
					turn(a, bearing(a.goalX - a.x, a.goalZ - a.z), 5.2f * dt);
					a.timer -= dt;
					if (a.timer <= 0.0f) {
						if (a.unseen < 0.45f) {
							a.state = State.CHASE;
							break;
						}
						searchAtLastContact(a);
					}
					break;
				}
				case CHASE: {
					boolean contactFresh = survival && a.unseen < 0.3f;
					if (contactFresh && startAttack(a, heroX, heroY, heroZ, heroTargetable)) {
						break;
					}
					float stop = 0.85499996f;
					float gap = contactFresh && distance2(a.x, a.z, a.goalX, a.goalZ) <= stop * stop ? 0.22f : CHASE_GAP;
					float pace = a.pace + (survival ? 1.25f : 0.0f);
					follow(a, dt, pace, gap, heroX, heroY, heroZ);
					// Give up on a target that cannot be reached and remember where it was blocked.
					if (a.stalled > 3.1f && (a.detourTime == 0.0f || a.stalled > 4.5f)) {
						a.retrySight = 2.8f;
						a.blockedTargetId = a.targetId;
						a.blockedX = a.goalX;
						a.blockedZ = a.goalZ;
						searchAtLastContact(a);
					}
					break;
				}
				case SEARCH: {
					a.timer -= dt;
					if (a.scanning) {
						float offset = sine((1.0f - a.timer / 1.55f) * TAU) * 0.9f;
						turn(a, a.scanHeading + offset, 2.8f * dt);
						glance = offset * 0.42f;
						if (a.timer <= 0.0f) {
							goHome(a);
						}
						break;
					}
					follow(a, dt, a.pace * 0.75f, 0.25f, heroX, heroY, heroZ);
					if (!(a.timer <= 0.0f) && !(a.stalled > 2.7f)
							&& !(distance2(a.x, a.z, a.goalX, a.goalZ) <= 0.08409999f)) {
						break;
					}
					a.scanning = true;
					a.scanHeading = a.heading;
					a.speed = 0.0f;
					a.timer = 1.55f;
					break;
				}
				default:
					break;
			}
			a.lookYaw = approach(a.lookYaw, glance, 2.9f * dt);
			return;
		}
		react(a, dt, heroX, heroY, heroZ);
	}

	private void walkCourierPatrol(Actor a, float dt, float heroX, float heroY, float heroZ) {
		float[] path = a.courierPath;
		int next = a.patrolNext;
		if (distance2(a.x, a.z, path[next], path[next + 1]) < 0.2116f) {
			if (next == 0 || next == path.length - 2) {
				a.patrolDirection = -a.patrolDirection;
			}
			next += a.patrolDirection;
			a.patrolNext = next;
		}
		a.goalX = path[next];
		a.goalZ = path[next + 1];
		follow(a, dt, a.pace * 0.86f, 0.2f, heroX, heroY, heroZ);
		if (a.stalled > 2.5f) {
			goHome(a);
		}
	}

	private static void resetPatrol(Actor a) {
		if (a.courierPath == null) {
			return;
		}
		a.patrolDirection = a.patrolStart == 0 ? 2 : -2;
		a.patrolNext = a.patrolStart + a.patrolDirection;
	}

	private static boolean engaged(Actor a) {
		return a.state == State.CHASE || a.state == State.ALERT || a.state == State.SEARCH;
	}

	/** Picks the hero (id -2) or, in survival, the best visible living human; else listens for noise. */
	private void senseTarget(Actor a, float hx, float hy, float hz, boolean heroTargetable, boolean survival) {
		boolean engaging = engaged(a);
		float limit = engaging ? 17.0f : DETECT_RADIUS;
		float x = hx;
		float z = hz;
		int target = NO_TARGET;
		float best = Float.POSITIVE_INFINITY;
		if (heroTargetable && (!survival || sameAttackLevel(a, hy))
				&& sees(a, hx, hy, hz, limit, engaging, HERO_TARGET, survival)) {
			target = HERO_TARGET;
			best = targetScore(a, target, hx, hz);
		}
		boolean switched = false;
		if (survival && a.courierTerritory == null) {
			for (Actor candidate : actors) {
				if (candidate.livingHuman() && !candidate.reactingToImpact() && sameAttackLevel(a, candidate.y)) {
					float damagePenalty = (SURVIVOR_HEALTH - candidate.health) * 0.8f / SURVIVOR_HEALTH;
					float score = targetScore(a, candidate.id, candidate.x, candidate.z) + damagePenalty;
					if (!(score >= best)
							&& sees(a, candidate.x, candidate.y, candidate.z, limit, engaging, candidate.id, true)) {
						best = score;
						target = candidate.id;
						x = candidate.x;
						z = candidate.z;
					}
				}
			}
		}
		if (target != NO_TARGET) {
			boolean moved = distance2(x, z, a.goalX, a.goalZ) > 0.6724f;
			if (a.targetId != target) {
				switched = true;
			}
			a.targetId = target;
			a.unseen = 0.0f;
			a.goalX = x;
			a.goalZ = z;
			if (!engaging) {
				alert(a);
			} else if (a.state == State.SEARCH) {
				a.state = State.CHASE;
				if (moved || survival && switched) {
					resetNavigation(a);
				}
			} else if (survival && switched) {
				resetNavigation(a);
			}
			return;
		}
		senseNoise(a, engaging, survival);
	}

	private boolean sees(Actor a, float x, float y, float z, float limit, boolean engaging, int target,
			boolean survival) {
		float dx = x - a.x;
		float dz = z - a.z;
		float distance = dx * dx + dz * dz;
		return (survival && target != a.blockedTargetId || !retryBlocked(a, x, z, survival))
				&& Math.abs(a.y - y) < 1.35f && distance < limit * limit && withinLeash(a, x, z) && (distance
				< 1.1024998f || sine(a.heading) * dx - cosine(a.heading) * dz
				> (engaging ? -0.1f : 0.38f) * (float) Math.sqrt(distance))
				&& environment.lineClear(a.x, a.y + 1.27f, a.z, x, y + 1.18f, z);
	}

	/** Lower is better; the current target gets a bonus so rivals do not flip between targets. */
	private static float targetScore(Actor a, int target, float x, float z) {
		return (float) Math.sqrt(distance2(a.x, a.z, x, z)) - (target == a.targetId ? TARGET_HYSTERESIS : 0.0f);
	}

	private static boolean retryBlocked(Actor a, float x, float z, boolean survival) {
		float retryX = survival ? a.blockedX : a.goalX;
		float retryZ = survival ? a.blockedZ : a.goalZ;
		return a.retrySight > 0.0f && distance2(x, z, retryX, retryZ) <= 1.5625f;
	}

    enum State {
        PAUSE, TURN, WALK, // ordinary life
        STARTLED, RETREAT, HOLD, LURK, ALERT, CHASE, SEARCH, RETURN, // hostility
        WINDUP, RECOVERY, // attack
        STAGGER, FALL, DOWN // contact reaction
    }

    @FunctionalInterface
    interface HeroDamage { void hit(int damage, float sourceX, float sourceZ); }

    private void senseNoise(Actor a, boolean engaged, boolean survival) {
        if (noiseTime <= 0.0F || a.lastHeard == noiseRevision || a.unseen < 0.45F
                || retryBlocked(a, noiseX, noiseZ, survival)) {
            return;
        }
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
        float effective = clear ? noiseRadius : noiseRadius * 0.43F;
        if (soundDistance > effective * effective) {
            return;
        }
        boolean newPoint = distance2(a.goalX, a.goalZ, noiseX, noiseZ) >= 0.5625F;
        boolean resume = a.state == State.SEARCH && a.scanning;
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
        if (a.targetId == HERO_TARGET) {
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
            a.attackPose = progress <= 0.72F ? -0.08F - smooth(progress / 0.72F) * 0.92F
                    : -1.0F + smooth((progress - 0.72F) / 0.28F) * 2.0F;
            return;
        }
        a.state = State.RECOVERY;
        a.timer = recoverySeconds(a);
        a.attackPose = 1.0F;
        if (a.targetId == HERO_TARGET) {
            if (heroTargetable && strikable(a, hx, hy, hz, ATTACK_REACH, 0.62F)) {
                heroDamage.hit(RIVAL_DAMAGE, a.x, a.z);
            }
        } else {
            Actor target = livingHuman(a.targetId);
            if (target != null && strikable(a, target.x, target.y, target.z, ATTACK_REACH, 0.62F)) {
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
        return Math.abs(a.y - y) <= ATTACK_LEVEL_TOLERANCE;
    }

    private void hurtHuman(Actor a, Actor attacker) {
        a.health = Math.max(0, a.health - RIVAL_DAMAGE);
        if (a.health == 0) {
            interruptDailyWork(a, false);
            if (a.conversationJump == ConversationJump.FLIGHT) {
                a.y = a.jumpFloor;
            }
            if (a.heightMove != null) {
                float support = environment.bodyFloor(a.x, a.z, a.y + 0.04F, 0.0F);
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
        if (a.dangerId < 0) {
            a.escapeX = a.x;
            a.escapeZ = a.z;
        }
        a.dangerId = attacker.id;
        a.dangerX = attacker.x;
        a.dangerY = attacker.y;
        a.dangerZ = attacker.z;
        a.dangerMissing = 0.0F;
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
        return (a.appearance & 3) * 0.045F + 0.5F;
    }

    private static float recoverySeconds(Actor a) {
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
        return Math.max(3.1F, Math.min(10.0F, distance / (a.pace * 0.75F) + 0.85F));
    }

    private void follow(Actor a, float dt, float cruise, float gap, float heroX, float heroY, float heroZ) {
        float goalDistance = (float) Math.hypot(a.goalX - a.x, a.goalZ - a.z);
        a.detourRetry = Math.max(0.0F, a.detourRetry - dt);
        if (distance2(a.goalX, a.goalZ, a.progressX, a.progressZ) > 0.3025F) {
            a.progressX = a.goalX;
            a.progressZ = a.goalZ;
            a.closest = goalDistance;
        }
        if (goalDistance <= gap + GOAL_TOLERANCE) {
            if (a.state == State.CHASE && goalDistance > 0.12F) {
                turn(a, bearing(a.goalX - a.x, a.goalZ - a.z), 4.4F * dt);
            }
            a.speed = a.stalled = a.detourTime = 0.0F;
            return;
        }
        a.detourTime = Math.max(0.0F, a.detourTime - dt);
        if (distance2(a.x, a.z, a.detourX, a.detourZ) < 0.0256F) {
            a.detourTime = 0.0F;
        }
        boolean detour = a.detourTime > 0.0F;
        float dx = (detour ? a.detourX : a.goalX) - a.x;
        float dz = (detour ? a.detourZ : a.goalZ) - a.z;
        float bearing = bearing(dx, dz);
        if (turn(a, bearing, (a.kind != Kind.RIVAL ? 3.3F : 4.4F) * dt) > (!detour ? 0.61F : 0.12F)) {
            a.speed = 0.0F;
            a.stalled += dt;
            return;
        }
        float limit = detour ? (float) Math.hypot(dx, dz) : goalDistance - gap;
        float speed = Math.min(cruise, 2.4F * limit + 0.31F);
        if (!advance(a, dt, speed, limit, detour ? bearing : a.heading, heroX, heroY, heroZ)) {
            a.detourTime = 0.0F;
            if (!detour && a.detourRetry == 0.0F) {
                a.detourRetry = 0.24F;
                startDetour(a, bearing);
            }
        }
        float after = (float) Math.hypot(a.progressX - a.x, a.progressZ - a.z);
        a.stalled += dt;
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
        float radius = a.courierPath == null ? LEASH_RADIUS : 46.0F;
        return a.insideCourierTerritory(x, z) && distance2(a.homeX, a.homeZ, x, z) < radius * radius;
    }

    private static void goHome(Actor a) {
        a.targetId = NO_TARGET;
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
        a.speed = traveled / dt;
        float probe = a.kind == Kind.RIVAL ? 0.16F : 0.255F;
        a.stepClearance = canOccupy(a.x + forwardX * probe, a.z + forwardZ * probe, RADIUS, a.y)
                ? approach(a.stepClearance, 1.0F, 7.0F * dt) : 0.0F;
        float stride;
        if (a.kind == Kind.RIVAL) {
            stride = (a.appearance & 3) * 0.15F + 1.18F + clampUnit((a.speed - 1.72F) / 1.25F) * 0.32F;
        } else {
            stride = clampUnit((a.speed - 1.18F) / 1.28F) * 0.45F + 1.19F;
        }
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
        if (a.kind == Kind.RIVAL && !withinLeash(a, x, z)
                && distance2(x, z, a.homeX, a.homeZ) >= distance2(a.x, a.z, a.homeX, a.homeZ)) {
            return false;
        }
        boolean dailyRoute = onDailyRoute(a) || a.mobilityTrip != null;
        boolean offStreet = isGuiding(a) || a.returnFromGuide != null || dailyRoute || a.outingHeld;
        if (a.street != null && !a.vehicleReturning && !offStreet && !a.street.contains(x, z)) {
            return false;
        }
        float y = offStreet ? environment.bodyFloor(x, z, a.y + 0.18F, RADIUS) : environment.floor(x, z);
        if (validStep(x, z, a.y, y) && !occupied(a, x, y, z, RADIUS) && (!dailyRoute || dailyWalkVolumeClear(x, y, z))) {
            a.x = x;
            a.y = y;
            a.z = z;
            return true;
        }
        return false;
    }

    private boolean validStep(float x, float z, float fromY, float toY) {
        return finite(toY) && toY - fromY <= 0.18F && toY - fromY >= -0.34F && canOccupy(x, z, RADIUS, fromY);
    }

    private boolean occupied(Actor ignored, float x, float y, float z, float radius) {
        float gap = RADIUS + radius;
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
        double horizontal = Math.max(0.0, Math.sqrt(horizontalSquared) - RADIUS);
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
        boolean heavy = damage >= 15;
        return applyContact(target, hero.x, hero.z, heavy ? 2 : 1, heavy ? 0.35F : 0.21F);
    }

    boolean applyContact(int id, float sourceX, float sourceZ) {
        if (id < 0 || !finite(sourceX) || !finite(sourceZ)) {
            return false;
        }
        for (Actor a : actors) {
            if (a.id == id && canReact(a)) {
                return applyContact(a, sourceX, sourceZ, 1, STAGGER_SECONDS);
            }
        }
        return false;
    }

    private boolean applyContact(Actor actor, float sourceX, float sourceZ, int force, float stagger) {
        RideSystem.Vehicle bike = actor.mountedMotorcycle;
        if (bike != null) {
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
        a.timer = FALL_SECONDS;
        a.fallExtent = fallExtent(a);
        a.guard = 0.0F;
        a.startle = 0.0F;
        a.lookYaw = 0.0F;
        emit(a, Cue.NONE);
    }

    private static boolean canReact(Actor a) {
        return a.id >= 0 && (a.mountedMotorcycle != null || a.kind == Kind.RIVAL && a.contactsLeft > 0)
                && a.state != State.STAGGER && !a.reactingToImpact();
    }

    private float fallExtent(Actor a) {
        return fallExtent(a, FALL_ROOT_TRAVEL, a.y);
    }

    // Samples the fall direction and returns how far (0..1) the body can tip before hitting something.
    private float fallExtent(Actor a, float requested, float targetY) {
        float sample = (FALL_BODY_REACH + requested) / FALL_PROBES;
        for (int i = 1; i <= FALL_PROBES; i++) {
            float distance = i * sample;
            if (!canOccupy(a.x + a.impactX * distance, a.z + a.impactZ * distance, 0.48f, targetY)) {
                float clearable = Math.max(0, (i - 1) * sample - requested);
                float blocker = clampUnit(clearable / FALL_BODY_REACH);
                return Math.max(0, ((float) Math.asin(blocker) - FALL_BODY_ANGLE) / FALL_ANGLE);
            }
        }
        return 1f;
    }

    private void react(Actor a, float delta, float heroX, float heroY, float heroZ) {
        a.timer = Math.max(0, a.timer - delta);
        if (a.state == State.DOWN) {
            // A negative id ends the actor; livingHuman and the other id checks treat it as gone.
            // A street resident also gives its route back so the route can be filled again.
            if (a.timer == 0) {
                if (a.street != null) {
                    a.street.actor = -1;
                    a.street = null;
                }
                a.id = -1;
            }
            return;
        }
        boolean falling = a.state == State.FALL;
        float total = falling ? FALL_SECONDS : STAGGER_SECONDS;
        float remaining = a.timer / total, age = 1f - remaining;
        float impulse = IMPACT_SPEED * remaining * remaining * delta;
        if (impulse > 0) move(a, a.impactX * impulse, a.impactZ * impulse, heroX, heroY, heroZ);
        if (falling) {
            float eased = age * age * (3f - 2f * age);
            a.fall = a.fallExtent * eased;
            a.kneel = (1f - a.fallExtent) * eased;
            if (a.timer == 0) {
                a.state = State.DOWN;
                a.timer = DOWN_SECONDS;
            }
        } else {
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
        a.heading = wrapAngle(a.heading + Math.max(-delta, Math.min(delta, error)));
        return Math.max(0, Math.abs(error) - delta);
    }

    private static float approach(float current, float target, float delta) {
        return Math.max(-delta, Math.min(delta, target - current)) + current;
    }

    private static float wrapAngle(float value) {
        value %= TAU;
        if (value < -PI) return value + TAU;
        return value > PI ? value - TAU : value;
    }

    private static float clampUnit(float value) { return Math.max(0, Math.min(1, value)); }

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
                case PREPARE -> jumpAge / JUMP_PREPARATION - 1f;
                case FLIGHT -> clampUnit(jumpAge / JUMP_FLIGHT);
                case LANDING -> jumpAge / JUMP_RECOVERY + 1f;
                default -> Float.NaN;
            };
        }
        float mantlePoseTime() {
            return heightMove == null || heightMove.drop ? Float.NaN
                    : heightMove.time / heightMove.duration;
        }
        float descentPoseTime() {
            if (heightMove != null && heightMove.drop) {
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
        boolean hasHeightLink(int ordinal) { return (heightLinks & (1 << (ordinal / 2))) != 0; }
        boolean contains(float px, float pz) {
            for (int i = 0; i < points.length - 2; i += 2) {
                float ax = points[i], az = points[i + 1];
                float bx = points[i + 2] - ax, bz = points[i + 3] - az;
                float length = bx * bx + bz * bz;
                float along = clampUnit(((px - ax) * bx + (pz - az) * bz) / length);
                float lx = ax + bx * along, lz = az + bz * along;
                if (distance2(px, pz, lx, lz) <= 0.1936f) return true;
            }
            return false;
        }

        StreetRoute(float[] points, int order) { this(points, order, 0); }
        StreetRoute(float[] points, int order, int heightLinks) {
            this.points = points;
            this.heightLinks = heightLinks;
            resident = order % 13;
            if (heightLinks != 0) { seed = 0; x = points[0]; z = points[1]; return; }
            float best = -1; int bestIndex = 0;
            for (int i = 0; i < points.length - 2; i += 2) {
                float distance = distance2(points[i], points[i + 1], points[i + 2], points[i + 3]);
                if (distance > best) { best = distance; bestIndex = i; }
            }
            seed = bestIndex;
            float fraction = (order & 1) == 0 ? 0.42f : 0.58f;
            x = points[bestIndex] + (points[bestIndex + 2] - points[bestIndex]) * fraction;
            z = points[bestIndex + 1] + (points[bestIndex + 3] - points[bestIndex + 1]) * fraction;
        }
    }

    static final class GuideView {
        final NpcNavigation.Destination destination;
        final String caption;
        final float markerX, markerZ;
        GuideView(NpcNavigation.Destination destination, int persona, boolean waiting, boolean arrived, boolean obstructed) {
            this(destination, NpcDialogue.Actor.forIndex(persona).displayName()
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
            this(actor, endX, endY, endZ, endY < actor.y, DESCENT_LOAD, DESCENT_SPEED, 0f, true);
        }
        HeightMove(Actor actor, float endX, float endY, float endZ, boolean drop,
                   float load, float launchSpeed, float poseStart, boolean reachesDestination) {
            startX = actor.x; startY = actor.y; startZ = actor.z;
            this.endX = endX; this.endY = endY; this.endZ = endZ;
            this.drop = drop; this.load = load; this.launchSpeed = launchSpeed;
            this.poseStart = poseStart;
            this.reachesDestination = reachesDestination;
            airDuration = drop ? ((float) Math.sqrt(launchSpeed * launchSpeed
                    + 20f * (startY - endY)) + launchSpeed) / 10f : 0f;
            duration = drop ? airDuration + load : Math.max(1.2f, (endY - startY) * 1.65f);
        }
        float travel(float value) {
            float t = clampUnit(value / duration);
            if (drop) return clampUnit((value - load) / airDuration);
            float vault = clampUnit((t - 0.39f) / 0.49f);
            return smooth(vault);
        }
        float height(float value) {
            if (value >= duration) return endY;
            if (drop) {
                float falling = Math.max(0, value - load);
                return startY + (launchSpeed - 5f * falling) * falling;
            }
            float rise = smooth(clampUnit((value / duration - 0.09f) / 0.30f));
            float settle = smooth(clampUnit((value / duration - 0.85f) / 0.15f));
            return startY + (endY + 0.065f - startY) * rise - 0.065f * settle;
        }
        float x(float value) { return startX + (endX - startX) * travel(value); }
        float z(float value) { return startZ + (endZ - startZ) * travel(value); }
        float verticalSpeed() { return launchSpeed - (time - load) * 10f; }
    }
}
