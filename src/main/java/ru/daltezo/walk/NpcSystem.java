package ru.daltezo.walk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class NpcSystem {

    interface Environment {
        boolean canOccupy(float x, float z, float radius, float feetY);

        float floor(float x, float z);

        /**
         * By default this ignores the previous height and radius and returns the plain floor
         * height.
         */
        default float bodyFloor(float x, float z, float previousY, float radius) {
            return floor(x, z);
        }

        boolean lineClear(float startX, float startY, float startZ,
                float endX, float endY, float endZ);

        /**
         * By default y is ignored and the body is tested at floor height. The overload below also
         * ignores the vehicle to exclude.
         */
        default boolean bodyClear(float x, float y, float z, float radius) {
            return canOccupy(x, z, radius, floor(x, z));
        }

        default boolean bodyClear(float x, float y, float z, float radius, RideSystem.Vehicle exception) {
            return bodyClear(x, y, z, radius);
        }
    }

    static final int CAPACITY = 49;

    private static final int MAX_STREET = 8;
    private static final int MAX_ACTIVE_RAGDOLLS = 5;
    static final int MAX_COURIERS = 16;
    static final int MAX_STORY = 8;
    private static final int TRAFFIC_FIRST = 37;
    private static final int HERO_TARGET = -2;
    private static final float ATTACK_REACH = 1.04F;
    private static final float ATTACK_LEVEL_TOLERANCE = 0.45F;
    private static final float JUMP_HEIGHT = 0.49612504F;
    private static final float JUMP_PREPARATION = .16F;
    private static final float JUMP_RECOVERY = .22F;
    private static final float JUMP_SPEED = 3.15F;
    private static final float CLEAR_DELAY = 2.6F;
    private static final float DESCENT_LIMIT = 1.25F;
    private static final float DESCENT_LOAD = .14F;
    private static final float DESCENT_SPEED = 2.55F;

    enum Kind { HUMAN, RIVAL, STORY, TRAFFIC }

    static final int STREET_APPEARANCE = 8;
    static final int STREET_MODELS = 6;
    static final int ARTEM_APPEARANCE = 7;
    static final int GRISHA_APPEARANCE = 6;

    static final float ARTEM_SLEEP_X = -91.344F;
    static final float ARTEM_SLEEP_Z = -248.07F;
    static final float ARTEM_STAND_HEADING = 1.08F;
    static final float ARTEM_STAND_X = -90.66F;
    static final float ARTEM_STAND_Z = -247.21F;

    static final int MAX_HUMANS = 13;

    static final float RADIUS = .3F;
    private static final int SURVIVOR_HEALTH = 100;
    private static final float DETECT_RADIUS = 12F;
    private static final float SURVIVOR_SIGHT = 7.5F;
    private static final float ATTACK_START = 1;
    private static final int RIVAL_DAMAGE = 25;
    private static final float PI = 3.1415927F;
    private static final float TAU = 6.2831855F;
    private static final int NO_TARGET = -1;

    private static final float CHASE_GAP = .83F;
    private static final float CONVERSATION_LEVEL = .65F;
    private static final float CONVERSATION_LINGER = .24F;
    private static final float CONVERSATION_RANGE = 5F;
    private static final float DAILY_LANDING = .045F;
    static final float DAILY_RANGE = 12F;
    private static final float DAILY_ROUTE_LIMIT = 17F;
    private static final float DAILY_SITE_TOLERANCE = .055F;
    private static final float DAILY_VIEW_RANGE = 14F;
    private static final float DOWN_SECONDS = 2.4F;
    static final float FALL_ANGLE = 1.53F;
    private static final float FALL_BODY_DEPTH = .76F;
    private static final float FALL_BODY_HEIGHT = 1.87F;
    private static final int FALL_PROBES = 15;
    private static final float FALL_ROOT_TRAVEL = .272F;
    private static final float FALL_SECONDS = .68F;
    private static final float GESTURE_COOLDOWN = .75F;
    private static final float GOAL_TOLERANCE = .025F;
    private static final float GUIDE_DETOUR_AHEAD = 2.4F;
    private static final float IMPACT_SPEED = 1.2F;
    private static final float LEASH_RADIUS = 17F;
    private static final float LINK_SAMPLE = 0.011111111F;
    private static final float MANTLE_REACH = 1.3F;
    private static final float MARK_CONTACT_LEVEL = .55F;
    private static final float MARK_GALLOP_SPEED = 4.6F;
    private static final float MARK_HALF_LENGTH = 1.03F;
    private static final float MARK_HARD_CLOSING = 3.7F;
    private static final float SPACE_DISTANCE = 2.55F;
    private static final float STAGGER_SECONDS = .56F;
    private static final float STARTLE_SECONDS = .24F;
    private static final float STREET_DRIFT = .44F;
    private static final float STREET_FAR = 60F;
    private static final float STREET_NEAR = 12F;
    private static final float STREET_REMOVE = 80F;
    private static final float TARGET_HYSTERESIS = 1.15F;
    private static final float THREAT_CLOSE = 1.15F;

    /**
     * This table and PLAZA_CAST both have four entries. plazaResidents is sized from this table.
     */
    private static final float[][] PLAZA_PEDESTRIANS = {{-54.0F, 452.6F, 0.3F}, {-47.5F, 438.2F, 2.2F},
            {-64.4F, 420.5F, -1.4F}, {-45.2F, 466.0F, 2.6F}};
    private static final NpcDialogue.Actor[] PLAZA_CAST = {NpcDialogue.Actor.LADA, NpcDialogue.Actor.SEVA,
            NpcDialogue.Actor.NIKA, NpcDialogue.Actor.RINAT};
    // Distance and angle from the feet to the far corner of a falling body.
    private static final float FALL_BODY_REACH = (float) Math.hypot(FALL_BODY_HEIGHT, FALL_BODY_DEPTH);
    private static final float FALL_BODY_ANGLE = (float) Math.atan2(FALL_BODY_DEPTH, FALL_BODY_HEIGHT);
    private static final float[] GUIDE_DETOUR_OFFSETS = {.85F, 1.2F, 1.65F};
    /**
     * These are x,z pairs forming 8 points. The last point repeats the first, so the walk closes
     * into a loop.
     */
    private static final float[] BENCH_WALK = {-69.8F, 465.925F, -66.08F, 465.925F, -64.94F, 465.925F, -63.74F,
            465.925F, -62.45F, 465.925F, -62.45F, 469.25F, -69.8F, 469.25F, -69.8F, 465.925F};
    /**
     * The angles come in plus and minus pairs with growing offset, ending near a quarter turn
     * (1.57).
     */
    private static final float[] ESCAPE_ANGLES = {0F, .62F, -.62F, 1.13F, -1.13F, 1.57F, -1.57F};
    private static final float[] ESCAPE_RANGES = {4.2F, 2.4F, 1.12F};
    private static final float[] BACKSTEP_RANGES = {1.12F, .67F};
    private static final float[] DETOUR_ANGLES = {1.5F, 1.92F, 2.4F};
    private static final float[] DETOUR_RANGES = {1.4F, .68F};

    /**
     * The start position and both ids are captured once at creation, since actor.id can later
     * change, for example to -1 on release. neighborId is -1 when there is no neighbor.
     */
    private static final class DailyWork {
        float age;
        float away;
        float blocked;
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
        final float[] path;

        DailyWork(NpcAgency.Action action, Actor owner, Actor neighbor, NpcDailySite site, float x, float y, float z,
                float[] path) {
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

    private static final class Guide {
        final Actor actor;
        final int id;
        final NpcNavigation.Destination destination;
        float[] points;
        int next;
        boolean waiting;
        boolean obstructed;
        final float startX;
        final float startZ;
        float arrivalTime;
        boolean arrived;
        float blocked;
        float recoverIn;
        float pace = 1.32F;

        /**
         * startX and startZ keep where the guided walk began, while the actor keeps moving.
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

    private static final class Gathering {
        final NpcNavigation.Destination target;
        final int[] invitees;
        /**
         * -1 means no invitee has arrived or started walking yet.
         */
        int lastArrived = -1;
        int lastWalking = -1;
        int seat;
        int next;
        float age;
        float assembled;
        float untilInvitation;

        Gathering(NpcNavigation.Destination target, int[] invitees) {
            this.target = target;
            this.invitees = invitees;
        }
    }

    private enum DailyStage {
        WALKING, PERFORMING, RETURNING
    }

    private final Actor[] actors = new Actor[CAPACITY];
    private final Environment environment;
    private final NpcDailySite[] dailySites;
    private static final float VEHICLE_CONTACT_LEVEL = .84F;
    private static final float VEHICLE_DROP = 11.4F;
    private final RideSystem rides;
    private final World.Footprint carFootprint = new World.Footprint();
    private final World.Footprint carSweep = new World.Footprint();
    private final World.Contact carContact = new World.Contact();
    private final World.Contact walkContact = new World.Contact();
    /**
     * These per-slot shifts are indexed like actors and sized to CAPACITY.
     */
    private final float[] carShiftX = new float[CAPACITY];
    private final float[] carShiftZ = new float[CAPACITY];
    private static final float CAR_CONTACT_SKIN = .004F;
    private static final int VEHICLE_MOTION_LIMIT = 8;
    private static final float VEHICLE_MOTION_SPACING = .11F;
    private static final int VEHICLE_SWEEP_LIMIT = 40;
    private static final float VEHICLE_SWEEP_SPACING = .17F;
    private static final float PURSUIT_DISTANCE = 2.7F;
    private static final float JUMP_FLIGHT = .63F;
    private static final float JUMP_GRAVITY = 10;

    private Guide activeGuide;
    private StreetRoute benchRoute;
    private Gathering gathering;
    private volatile GuideView gatheringView;
    private boolean guidePaused;
    private volatile GuideView guideView;
    private NpcMobility mobility;
    private NpcNavigation navigation;
    private int nextId;
    private int nextResident;
    private float noiseRadius;
    private int noiseRevision;
    private float noiseTime;
    private float noiseX;
    private float noiseY;
    private float noiseZ;
    private boolean previousGrounded;
    private int previousHalf;
    private boolean previousHero;
    private StreetRoute[] streets = new StreetRoute[0];
    private int residentMinute = 720;

    private float streetRefresh;

    private int plazaResidents[];


    /**
     * Every actor slot is filled here and never replaced, so the array holds no nulls. Slots are
     * reused by resetting their fields. The sites array is copied so later writes to the caller's
     * array have no effect, but the copy is shallow and the site objects are shared.
     */
    NpcSystem(Environment environment, RideSystem rides, NpcDailySite[] dailySites) {
        this.environment = environment;
        this.rides = rides;
        this.dailySites = dailySites.clone();
        for (int i = 0; i < CAPACITY; i++) {
            actors[i] = new Actor();
        }
    }

    NpcSystem(Environment environment) {
        this(environment, null);
    }

    NpcSystem(Environment environment, RideSystem rides) {
        this(environment, rides, NpcDailySite.ALL);
    }

    /**
     * Any other vehicle kind, or no RideSystem at all, returns null, and then cars never block
     * walking.
     */
    private RideSystem.Vehicle activeCar() {
        RideSystem.Vehicle car = rides == null ? null : rides.active;
        return car != null && car.kind == RideSystem.Kind.CAR ? car : null;
    }

    /**
     * The environment is checked first. A parked or driven car only blocks feet within 0.84 of its
     * height, so walkers can still pass above or below it.
     */
    private boolean canOccupy(float x, float z, float radius, float feetY) {
        if (!environment.canOccupy(x, z, radius, feetY))
            return false;
        RideSystem.Vehicle car = activeCar();
        if (car == null || Math.abs(feetY - car.y) > VEHICLE_CONTACT_LEVEL)
            return true;
        // At the car's own level the chassis footprint blocks the walker.
        car.placeChassis(carSweep, car.x, car.z, car.heading);
        return !carSweep.circleContact(x, z, radius, walkContact);
    }

    /**
     * The whole file is read and checked before any state changes. A bad file throws IOException
     * and leaves the previous routes and walkers as they were.
     */
    void loadStreetRoutes(InputStream source) throws IOException {
        DataInputStream in = new DataInputStream(source);
        // "NPR1" file signature
        if (in.readInt() != 0x4E505231) {
            throw new IOException("Invalid NPR1 pedestrian routes");
        }
        // There must be between 1 and 2048 routes, and each route between 2 and 64 points.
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
            // Each point is two floats, x then z, so a 64-point route reads 128 floats.
            float[] points = new float[size * 2];
            for (int i = 0; i < points.length; i++) {
                points[i] = in.readFloat();
                if (!finite(points[i])) {
                    throw new IOException("Invalid pedestrian route coordinate");
                }
            }
            // Consecutive points may be neither coincident nor too far apart. As squared lengths,
            // the bounds are 0.0002 and 58 units.
            for (int i = 0; i < points.length - 2; i += 2) {
                float gap = distance2(points[i], points[i + 1], points[i + 2], points[i + 3]);
                if (gap < 4e-08F || gap > 3364F) {
                    throw new IOException("Invalid pedestrian route segment");
                }
            }
            routes[index] = new StreetRoute(points, index);
        }
        // The stream must end exactly after the last route, so extra bytes reject the file.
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
        streets = routes;
        // The bench loop is rebuilt on every load and always goes to LEV, separately from the
        // nearest-route binding below.
        benchRoute = new StreetRoute(BENCH_WALK, 2, 20);
        benchRoute.resident = NpcDialogue.Actor.LEV.ordinal();
        bindResidentRoutes(routes);
        float[][] paths = new float[routes.length][];
        // Navigation gets the routes' own point arrays, so it shares them rather than holding
        // copies.
        for (int i = 0; i < routes.length; i++) {
            paths[i] = routes[i].points;
        }
        navigation = new NpcNavigation(environment, paths);
        streetRefresh = 0;
    }

    // Each resident takes the nearest free route within 70 units of home.
    private static void bindResidentRoutes(StreetRoute[] routes) {
        boolean[] assigned = new boolean[routes.length];
        for (int resident = 0; resident < 13; resident++) {
            NpcResidents.Profile profile = NpcResidents.profile(resident);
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
     * The order sets priority: guiding, then a mobility trip, then daily work, then a chosen
     * activity that still has time left, then the resident schedule. A daily action or chosen
     * activity without its own case falls through to the next level.
     */
    String currentActivity(Actor actor) {
        if (isGuiding(actor)) {
            return "\u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 \u0414\u0435\u043d\u0438\u0441\u0443 \u0434\u043e\u0440\u043e\u0433\u0443";
        }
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
        // This last step dereferences actor.resident, so an actor that reaches it must have a
        // resident set.
        NpcResidents.Activity activity = actor.resident.at(residentMinute);
        // A jogger above 1.75 speed overrides the schedule text. Otherwise, speed above 0.25
        // counts as walking.
        if (actor.residentJogger() && actor.speed > 1.75F) {
            return "\u0431\u0435\u0436\u0438\u0442 \u043f\u043e \u0440\u0430\u0439\u043e\u043d\u0443";
        }
        return actor.speed > .25F ? activity.walking : activity.resting;
    }

    /**
     * Repeated calls keep the existing assignments. Every entry starts at -1, meaning no resident
     * is placed yet.
     */
    void enablePlazaCrowd() {
        if (plazaResidents != null) {
            return;
        }
        plazaResidents = new int[PLAZA_PEDESTRIANS.length];
        Arrays.fill(plazaResidents, -1);
    }

    int spawn(Kind kind, float x, float z, float heading, int appearance) {
        // -1 is passed as the extra argument when the caller gives none.
        return spawn(kind, x, z, heading, appearance, -1);
    }

}
