/*
 * Simulates a runner entering, moving through and leaving canal water, and riding SUP boards or a
 * boat on it. The water polygons, access ramps, shore guards and craft spawns come from JSON in
 * the constructor. `step` runs each frame: it decides whether the water owns the runner, then
 * dispatches to boarding or paddling, dismounting, a bank crossing, or wading and swimming. The
 * instance built from JSON (`playerWater` null) owns the craft and makes them bob. Sessions from
 * `residentSession` share the map, the craft array and the resident set but keep their own runtime
 * state, and they coordinate through `Board.rider` claims and `blocksOtherSwimmer`. `snapshot` and
 * `restore` pack this state into a float array with a 22-slot header and four slots per craft, and
 * `restore` checks the whole save before it changes anything.
 */
package ru.daltezo.walk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canal water, access ramps, and SUP and boat riding. */
final class WaterSystem {
    /**
     * Extra land blocker with no geometry of its own, consulted by `dryPoint` and `bankClear` with
     * the runner radius and a floor height; the two-argument constructor passes one that never
     * blocks.
     */
    interface LandObstruction {
        boolean blocks(float x, float z, float radius, float floor);
    }

    /**
     * One floating craft, either a SUP or the boat. Its forward direction is (sin heading, -cos
     * heading), which `stepBoard` moves along and `yaw` inverts. Position, heading and speed
     * change; the size fields are fixed per craft type.
     */
    static final class Board {
        /**
         * The session that has claimed this craft, or null. Residents share the craft array, so
         * this field is how sessions see each other's claims.
         */
        private WaterSystem rider;
        float x;
        float z;
        float heading;
        float speed;
        /**
         * Deck base height, rewritten each `timeStep` of the shared system as the craft bobs
         * around `level`.
         */
        float y;
        final boolean boat;
        final float length;
        final float width;
        final float deck;
        final float maxSpeed;
        final float sliceLength;
        final float hullRadius;

        Board(float x, float z, float heading, float waterLevel, boolean boat) {
            this.x = x;
            this.z = z;
            this.heading = heading;
            y = waterLevel;
            this.boat = boat;
            length = boat ? BOAT_LENGTH : BOARD_LENGTH;
            width = boat ? BOAT_WIDTH : BOARD_WIDTH;
            deck = boat ? BOAT_DECK : BOARD_DECK;
            // The boat's top speed is a literal here, while the SUP takes `BOARD_SPEED`.
            maxSpeed = boat ? 2.32F : BOARD_SPEED;
            // With five slices, a SUP slice is 3.10 / 5 = 0.62 long and a boat slice is 0.692.
            sliceLength = length / HULL_SLICES;
            // Radius of the circle that encloses one slice rectangle, half its diagonal. For a SUP
            // this is hypot(0.80, 0.62) * 0.5 ≈ 0.506; for the boat it is about 0.697.
            hullRadius = (float) Math.hypot(width, sliceLength) * 0.5F;
        }

        /**
         * On the boat the seat sits `BOAT_RIDER_Z` behind the centre, opposite the forward vector.
         * A SUP seats the rider at its centre.
         */
        float seatX() { return boat ? x - (float) Math.sin(heading) * BOAT_RIDER_Z : x; }
        float seatZ() { return boat ? z + (float) Math.cos(heading) * BOAT_RIDER_Z : z; }
        /**
         * Squared distance from a point to the hull rectangle. The offset is projected onto the
         * side axis (cos, sin) and the forward axis (sin, -cos), and the half extents are
         * subtracted and clamped at zero, so any point inside the hull gives 0.
         */
        float gapSquared(float px, float pz) {
            float dx = px - x;
            float dz = pz - z;
            float s = (float) Math.sin(heading);
            float c = (float) Math.cos(heading);
            // Example for a SUP at heading 0 and a point 0.6 to the side: 0.6 - 0.4 = 0.2, and
            // with along 0 the result is 0.04.
            float side = Math.max(0, Math.abs(dx * c + dz * s) - width * 0.5F);
            float along = Math.max(0, Math.abs(dx * s - dz * c) - length * 0.5F);
            return side * side + along * along;
        }
        /** Tests a moving circle against the nearest hull slice of this craft. */
        boolean overlapsHullSlice(float px, float pz, float movingRadius) {
            // Unlike `gapSquared`, this picks one slice and uses circles, matching how `boardFits`
            // tests a moving hull.
            float dx = px - x;
            float dz = pz - z;
            float s = (float) Math.sin(heading);
            float c = (float) Math.cos(heading);
            float side = dx * c + dz * s;
            float along = dx * s - dz * c;
            // Along-offset of the first slice centre, which is -2 * sliceLength for five slices
            // (-1.24 for a SUP).
            float first = (sliceLength - length) * 0.5F;
            // Rounds the point's position to the nearest slice index and clamps it to 0..4, so
            // points beyond either end test against the end slice.
            int slice = Math.max(0, Math.min(HULL_SLICES - 1,
                    Math.round((along - first) / sliceLength)));
            float gap = along - (slice * sliceLength + first);
            float separation = hullRadius + movingRadius;
            // The two circles overlap when the centre distance is below the slice radius plus the
            // moving radius.
            return side * side + gap * gap < separation * separation;
        }
    }

    /**
     * What `interact` would do now, as reported by `action`.
     */
    enum Action { NONE, MOUNT, DISMOUNT }
    /**
     * A pair of points for a resident: a dry standing spot (`land*`) and a swim spot (`water*`)
     * across a ramp or a bank.
     */
    static final class ShoreTransition {
        final float landX, landY, landZ, waterX, waterZ;
        /**
         * False when the bank is too high above the water, or the water spot is blocked at land
         * height; such shores can only be entered.
         */
        final boolean canExit;
        /**
         * Water area the transition belongs to; exits are accepted only from this same area.
         */
        private final World.Solid body;
        /**
         * Ramp the transition uses, or null for a plain bank edge.
         */
        private final Access access;
        private ShoreTransition(float landX, float landY, float landZ, float waterX,
                                float waterZ, boolean canExit, World.Solid body,
                                Access access) {
            this.landX = landX; this.landY = landY; this.landZ = landZ;
            this.waterX = waterX; this.waterZ = waterZ; this.canExit = canExit;
            this.body = body; this.access = access;
        }
    }

    private static final float BOARD_LENGTH = 3.10F, BOARD_WIDTH = 0.80F, BOARD_DECK = 0.08F,
            BOARD_SPEED = 2.85F;
    private static final float BOAT_LENGTH = 3.46F;
    private static final float BOAT_WIDTH = 1.21F;
    private static final float BOAT_DECK = 0.108F;
    /**
     * Default boat position, used for the boat spawn and as the centre of the search in
     * `placeLegacyBoat`.
     */
    private static final float BOAT_X = -48.770F, BOAT_Z = 338.100F;
    /**
     * Number of circles each hull is split into for collision.
     */
    private static final int HULL_SLICES = 5;
    static final float BOAT_PASSENGER_Z = -0.860F;
    static final float BOAT_RIDER_Z = 0.570F;
    /**
     * Largest hull gap from which a craft can be mounted; it is compared squared (0.6084).
     */
    private static final float BOARD_REACH = 0.78F;
    /**
     * Mounting takes `MOUNT_RISE_SECONDS` + `MOUNT_SLIDE_SECONDS` = 0.42 + 0.36 = 0.78 s: first a
     * rise, then a slide onto the seat.
     */
    private static final float MOUNT_SECONDS = 0.78F;
    private static final float MOUNT_RISE_SECONDS = 0.42F;
    private static final float MOUNT_SLIDE_SECONDS = 0.36F;
    /**
     * Height the runner clears above the deck while sliding on; the boat doubles it.
     */
    private static final float MOUNT_CLEARANCE = 0.10F;
    /**
     * After the slide off a craft, the runner sinks to swim or wade height over this time.
     */
    private static final float DISMOUNT_DROP_SECONDS = 0.27F;
    /**
     * Craft must be slower than this before any dismount spot is offered.
     */
    private static final float EXIT_SPEED = 0.48F;
    private static final float GRAVITY = 9.81F;
    /**
     * Distance within which a shore guard counts as close. It also pads the shore-cell marking,
     * and it is how far `findBank` may look before the edge must appear.
     */
    private static final float BANK_NEAR = 0.5F;
    /**
     * Step length for bank probes and bank line sampling.
     */
    private static final float BANK_SAMPLE = 0.075F;
    /**
     * Longest distance a bank crossing may span.
     */
    private static final float BANK_REACH = 1.10F;
    /**
     * Largest ground height above the water from which a bank may be entered.
     */
    private static final float MAX_BANK_DROP = 4.25F;
    /**
     * Largest ground height above the water to which a swimmer may climb out.
     */
    private static final float MAX_BANK_EXIT = 0.60F;
    /**
     * A floating runner is held at `level` - 0.8.
     */
    private static final float SWIM_DEPTH = 0.8F;
    /**
     * Runner collision radius. Its square, 0.0784, is the gap limit used for craft throughout.
     */
    private static final float RADIUS = 0.28F;
    /**
     * Padding around each edge when it is put into row buckets, so points near a row boundary
     * still see it.
     */
    private static final float ROW_MARGIN = 0.75F;
    /**
     * Largest query radius for which the row index is used; larger radii fall back to full ring
     * tests.
     */
    private static final float MAX_ROW_RADIUS = 0.51F;
    private static final float ROW_COORDINATE_LIMIT = 8192F;
    private static final int MAX_INDEX_ROWS = 1024;
    /**
     * Inland distances tried by `collectBank`, nearest first.
     */
    private static final float[] SHORE_LAND_OFFSETS = {0.35F, 0.46F, 0.58F, 0.69F};
    /**
     * Water-side distances tried by `collectBank`; each is paired with a land offset only while
     * their sum stays within `BANK_REACH`.
     */
    private static final float[] SHORE_WATER_OFFSETS = {0.36F, 0.48F, 0.60F};
    /**
     * Per-cell states for `cameraWet`. `LAND` is 0, the value of a fresh byte array, so any cell
     * not marked as shore starts as `LAND` and is classified on first use.
     */
    private static final byte LAND = 0, SHORE_CELL = 1, DRY_CELL = 2, WET_CELL = 3;
    private static final float[][] EMPTY_ROW = new float[0][];
    /**
     * Mode codes kept in snapshot slot 1; 0 means the water does not own the runner.
     */
    private static final int WADE = 1, SWIM = 2, SUP = 3,
            LEAVING_SUP = 4, BOARDING_SUP = 5, ENTERING_BANK = 6, LEAVING_BANK = 7;

    // Dismount spots: both sides amidships, both sides further along, and off each end.
    private static final float[] EXIT_SIDE = {-1, 1, -1, 1, 0, 0};
    /**
     * Each index pairs an `EXIT_SIDE` sign with an along distance. `findExit` scales the sign by
     * the hull half width plus clearance and stretches the two end spots for longer hulls.
     */
    private static final float[] EXIT_ALONG = {0, 0, 0.66F, 0.66F, 1.96F, -1.96F};
    /**
     * Version 1 saves carry only SUPs. Version 2 adds the boat plus one trailing slot for dialogue
     * state. Craft data starts after 22 header slots.
     */
    private static final int SAVE_VERSION = 1, BOAT_SAVE_VERSION = 2, SAVE_HEADER = 22;

    private final World world;
    private final LandObstruction landObstruction;
    /**
     * Null for the system built from JSON; otherwise that shared system, which resident sessions
     * consult for the player swimmer.
     */
    private final WaterSystem playerWater;
    /**
     * Resident sessions that hold a runner or a craft reservation. The same set object is shared
     * by the root and every resident.
     */
    private final Set<WaterSystem> residentUsers;
    private final float level;
    /**
     * Water polygons. In each, ring 0 is the outline and any further rings are holes, as
     * `containsInRow` tests them.
     */
    private final World.Solid[] areas;
    /**
     * Per area and ring, a `RingRows` edge index, or null when indexing is off.
     */
    private final RingRows[][] areaRows;
    /**
     * Set when the JSON has a `surfaceAreas` array. It turns on banks, shore cells, the row index
     * and per-cell camera water tests.
     */
    private final boolean extendedShore;
    /**
     * One byte per world grid cell, holding the `LAND`/`SHORE_CELL`/`DRY_CELL`/`WET_CELL` states.
     */
    private final byte[] shoreCells;
    private final Access[] accesses;
    /**
     * SUPs occupy indices 0..`supCount`-1; the optional boat, when present, sits at index
     * `supCount`.
     */
    private final Board[] boards;
    private final int supCount;
    /**
     * Full-height solids that swimmers, craft and the camera pass through, while still counting
     * for bank proximity.
     */
    private final Set<World.Solid> shoreGuards;
    /**
     * Scratch contact reused by collision queries, so its contents are only meaningful right after
     * a call.
     */
    private final World.Contact contact = new World.Contact();
    private final BoatDialogue boatDialogue = new BoatDialogue();
    private boolean boatDialogueCompleted;
    /**
     * Runner currently owned by this session; residents ignore `step` calls for other runners
     * while owning one.
     */
    private Runner player;
    /**
     * `clock` advances in `timeStep` and drives bobbing and waves. `stamina`, the wetness values
     * and the swim blends stay within 0..1, and `phase` wraps within [0, 1).
     */
    private float clock, stamina = 1, clothingWet, hairWet, swimWeight, stroke, phase;
    /**
     * Start pose and elapsed time of a mount, and the chosen exit spot and elapsed time of a
     * dismount.
     */
    private float mountX, mountZ, mountY, mountTime, exitX, exitZ, dismountTime;
    /**
     * Last known dry spot next to the current water, used by `rescue` and by the snapshot; it is
     * valid only while `haveDryAnchor` is set.
     */
    private float dryX, dryZ;
    /**
     * Ramp being waded, or null.
     */
    private Access ramp;
    /**
     * Bank crossing in progress, or null.
     */
    private BankCrossing bank;
    /**
     * `floating` means deep swimming. `reentryLocked` is set by `rescue` and stops new entries
     * until input is released.
     */
    private boolean floating, reentryLocked, haveDryAnchor;
    /**
     * Craft index being ridden, craft being left, and craft claimed by this session; -1 means
     * none.
     */
    private int occupied = -1, departing = -1, reservedBoard = -1;

    /** A resident view that shares the map and craft but keeps its own runtime state. */
    private WaterSystem(WaterSystem shared) {
        world = shared.world;
        landObstruction = shared.landObstruction;
        // Points residents at the shared root so that they can test the root's swimmer.
        playerWater = shared;
        residentUsers = shared.residentUsers;
        level = shared.level;
        areas = shared.areas;
        areaRows = shared.areaRows;
        extendedShore = shared.extendedShore;
        shoreCells = shared.shoreCells;
        accesses = shared.accesses;
        boards = shared.boards;
        supCount = shared.supCount;
        shoreGuards = shared.shoreGuards;
    }

    /**
     * Parses the water description. It throws on non-finite or malformed data, or when any craft
     * spawn lacks clearance.
     */
    WaterSystem(World world, JSONObject data, LandObstruction landObstruction) throws Exception {
        this.world = world;
        this.landObstruction = landObstruction;
        playerWater = null;
        residentUsers = new HashSet<>();
        shoreGuards = new HashSet<>();
        // With no data the system is inert: no areas, so `waterArea` finds nothing and nothing is
        // ever owned.
        if (data == null) {
            level = 0; areas = new World.Solid[0]; areaRows = null; extendedShore = false;
            shoreCells = new byte[0];
            accesses = new Access[0]; boards = new Board[0]; supCount = 0;
            return;
        }
        level = (float) data.getDouble("level");
        // Only the presence of this array is used here; its contents are not read.
        extendedShore = data.optJSONArray("surfaceAreas") != null;
        // Checked after `extendedShore` is set, but before any geometry depends on `level`.
        if (!finite(level)) throw new IllegalArgumentException("Invalid canal level");
        JSONArray shapes = data.getJSONArray("areas");
        areas = new World.Solid[shapes.length()];
        for (int i = 0; i < areas.length; i++) {
            JSONArray polygon = shapes.getJSONArray(i);
            // Each area is a list of closed rings, each checked by `readRing`.
            if (polygon.length() == 0) throw new IllegalArgumentException("Empty canal polygon");
            float[][] rings = new float[polygon.length()][];
            for (int j = 0; j < polygon.length(); j++) rings[j] = readRing(polygon.getJSONArray(j));
            areas[i] = new World.Solid(rings);
        }
        // Needs `areas` and `extendedShore` to be set, because `indexAreaRows` reads both.
        areaRows = indexAreaRows();
        // Without extended shore the array is empty, and `localCell` callers are only reached in
        // extended-shore paths.
        shoreCells = extendedShore ? indexShoreCells() : new byte[0];
        JSONArray entries = data.getJSONArray("access");
        accesses = new Access[entries.length()];
        // Each `Access` validates itself against `level` and may read the world floor for its
        // default edge height.
        for (int i = 0; i < accesses.length; i++)
            accesses[i] = new Access(entries.getJSONObject(i), world, level);
        // Runs after `accesses` is filled, because inference of guards probes around the ramps.
        loadShoreGuards(data.optJSONArray("shoreGuards"));
        JSONArray spawns = data.getJSONArray("boards");
        supCount = spawns.length();
        // The extra boat is spawned only with extended shore, and only when the first ramp's dry
        // point lies within 0.2 (0.04 squared) of a fixed point.
        boolean plazaSlip = extendedShore && accesses.length != 0
                && distanceSquared(accesses[0].x, accesses[0].z, -49.079F, 347.195F) < 0.04F;
        boards = new Board[supCount + (plazaSlip ? 1 : 0)];
        for (int i = 0; i < supCount; i++) {
            JSONArray spawn = spawns.getJSONArray(i);
            float x = (float) spawn.getDouble(0);
            float z = (float) spawn.getDouble(1);
            float yaw = (float) spawn.getDouble(2);
            if (!finite(x) || !finite(z) || !finite(yaw))
                throw new IllegalArgumentException("Invalid SUP spawn");
            // Spawn yaw is wrapped into [-π, π].
            boards[i] = new Board(x, z, wrap(yaw), level, false);
        }
        // The boat takes the slot right after the SUPs and starts at heading 0.
        if (plazaSlip)
            boards[supCount] = new Board(BOAT_X, BOAT_Z, 0, level, true);
        // Each hull must sit fully in water, clear of colliders, shallow ramp sections and every
        // other hull. No swimmers or residents exist yet, so the swimmer test cannot block here.
        for (int i = 0; i < boards.length; i++) {
            Board b = boards[i];
            if (!boardFits(boards, i, b.x, b.z, b.heading))
                throw new IllegalArgumentException("Canal craft spawn lacks hull clearance: " + i);
        }
    }

    WaterSystem(World world, JSONObject data) throws Exception {
        // No extra land obstruction: `blocks` always returns false.
        this(world, data, (x, z, radius, floor) -> false);
    }

    /**
     * Residents always attach to the root system, even when called on another resident.
     */
    WaterSystem residentSession() { return new WaterSystem(playerWater == null ? this : playerWater); }

    float level() { return level; }
    int boardCount() { return supCount; }
    int craftCount() { return boards.length; }
    Board board(int index) { return boards[index]; }
    /**
     * The boat exists only when the array holds more than `supCount` craft.
     */
    Board boat() { return supCount < boards.length ? boards[supCount] : null; }
    boolean ridingBoat() { return occupied == supCount && boat() != null; }
    BoatDialogue.Line boatLine() { return ridingBoat() ? boatDialogue.line() : null; }
    float boatLineSeconds() { return ridingBoat() ? boatDialogue.lineSeconds() : 0; }
    /**
     * Returns the completion flag set by `stepBoard` and clears it, so each completion is reported
     * once.
     */
    boolean pollBoatDialogueCompleted() {
        boolean completed = boatDialogueCompleted;
        boatDialogueCompleted = false;
        return completed;
    }
    float passengerTime() { return clock; }
    int activeBoard() { return occupied; }
    /**
     * While dismounting, the pose still refers to the craft being left.
     */
    int poseBoard() { return occupied >= 0 ? occupied : departing; }
    boolean swimming() { return floating; }
    boolean wading() { return ramp != null; }
    /**
     * On a ramp the floor is the ramp profile below the waterline, not the terrain.
     */
    float wadeFloor(float x, float z) { return wading() ? rampFloor(ramp, x, z) : world.floor(x, z); }
    boolean riding() { return occupied >= 0; }
    /**
     * The four states in which water controls the runner; `step` returns false for ticks in which
     * it ends with none of them active.
     */
    boolean ownsRunner() { return floating || ramp != null || bank != null || riding(); }
    /** True while a resident rider is mounted on the SUP at the given index. */
    boolean residentHoldsPaddle(int index) {
        // Only SUP indices count; the boat is excluded.
        if (index < 0 || index >= supCount) return false;
        WaterSystem rider = boards[index].rider;
        // Counts only resident sessions, and only once their mount blend passes 0.18, about a
        // quarter of the way into the rise.
        return rider != null && rider.playerWater != null
                && rider.riding() && rider.boardWeight() > 0.18F;
    }
    /** Nearest claimable SUP in the same water body within maxDistance, or -1. */
    int npcBoardCandidate(float x, float z, float maxDistance) {
        if (!finite(x) || !finite(z) || !finite(maxDistance) || maxDistance <= 0) return -1;
        // When the query point is not in water, candidates are not filtered by water body.
        World.Solid body = waterArea(x, z, 0);
        float best = maxDistance * maxDistance;
        int candidate = -1;
        for (int i = 0; i < supCount; i++) {
            Board b = boards[i];
            float distance = distanceSquared(x, z, b.x, b.z);
            // The root takes only unclaimed craft; residents also accept the craft they have
            // reserved themselves.
            boolean available = playerWater == null ? b.rider == null
                    : canClaimBoard(i);
            if (distance >= best || !available
                    || (body != null && body != waterArea(b.x, b.z, 0))) continue;
            best = distance;
            candidate = i;
        }
        return candidate;
    }
    /**
     * Only residents make reservations; the root claims craft through `interactBoard`.
     */
    boolean reserveBoard(int index) { return playerWater != null && claimBoard(index); }
    void releaseBoardReservation() {
        // Keeps the reservation while riding or dismounting, since those states need the claimed
        // craft.
        if (playerWater == null || occupied >= 0 || departing >= 0) return;
        releaseBoard();
        // A resident stays listed only while it still owns its runner.
        if (!ownsRunner()) residentUsers.remove(this);
    }
    /** Returns a resident session to idle, rescuing a runner that is still in the water. */
    void resetResident() {
        // Has no effect on the root system.
        if (playerWater == null) return;
        boolean inUse = ownsRunner();
        // Stops the craft under a mounted resident so it does not keep drifting unowned.
        if (occupied >= 0) boards[occupied].speed = 0;
        releaseBoard();
        departing = -1;
        occupied = -1;
        // `rescue` runs before ramp, bank and anchor are cleared, because it uses them to pick a
        // dry target.
        if (inUse && player != null) rescue(player);
        ramp = null;
        bank = null;
        reentryLocked = false;
        haveDryAnchor = false;
        floating = false;
        stamina = 1;
        clock = 0;
        phase = stroke = swimWeight = 0;
        hairWet = clothingWet = 0;
        player = null;
        residentUsers.remove(this);
    }

    /**
     * Residents may claim only SUPs. A held reservation pins the session to that one index, and a
     * craft held by another session is refused.
     */
    private boolean canClaimBoard(int index) {
        int limit = playerWater == null ? boards.length : supCount;
        return index >= 0 && index < limit && (reservedBoard < 0 || index == reservedBoard)
                && (boards[index].rider == null || boards[index].rider == this);
    }
    private boolean claimBoard(int index) {
        if (!canClaimBoard(index)) return false;
        boards[index].rider = this;
        // Claiming also records the reservation, so a later `releaseBoard` can free exactly this
        // craft.
        reservedBoard = index;
        // A claim enlists the resident so that other sessions see it in `blocksOtherSwimmer`.
        if (playerWater != null) residentUsers.add(this);
        return true;
    }
    private void releaseBoard() {
        if (reservedBoard < 0) return;
        // Clears the rider only if this session still holds the craft.
        if (boards[reservedBoard].rider == this) boards[reservedBoard].rider = null;
        reservedBoard = -1;
    }

    float stamina() { return stamina; }
    float clothingWet() { return clothingWet; }
    float hairWet() { return hairWet; }
    float swimWeight() { return swimWeight; }
    float stroke() { return stroke; }
    float strokePhase() { return phase; }
    /**
     * Nonzero only when swimming with stroke above 0.10, near the phase wrap, and with
     * `swimWeight` over 0.68. Example: stroke ≥ 0.58, phase 0 and `swimWeight` 1 give the maximum
     * dip of 0.35.
     */
    float headDip() {
        return riding() || departing >= 0 ? 0 :
                smooth((stroke - 0.10F) / 0.48F) * 0.35F
                        * smooth(1 - Math.min(phase, 1 - phase) / 0.20F) * smooth((swimWeight - 0.68F) / 0.32F);
    }

    /**
     * While mounting it rises from 0 to 1 over `MOUNT_SECONDS`. While dismounting it loses 0.34
     * during the slide and the remaining 0.66 during the drop, reaching 0.
     */
    float boardWeight() {
        return riding() ? smooth(mountTime / MOUNT_SECONDS) :
                departing < 0 ? 0 : 1 - smooth(dismountTime
                / dismountSlideSeconds(boards[departing], exitX, exitZ)) * 0.34F
                - smooth((dismountTime - dismountSlideSeconds(boards[departing], exitX, exitZ))
                / DISMOUNT_DROP_SECONDS) * 0.66F;
    }
    /**
     * The seated pose blends in over the first 0.336 s of a mount. During a dismount it stays at 1
     * through the slide and fades during the drop.
     */
    float seatPoseWeight() {
        return riding() ? smooth(mountTime / 0.336F) :
                departing < 0 ? 0 : 1 - smooth((dismountTime
                - dismountSlideSeconds(boards[departing], exitX, exitZ)) / DISMOUNT_DROP_SECONDS);
    }
    float seatFootExtension() {
        // The feet extend only once the mount slide is past 47 %.
        if (riding()) return smooth((mountAcross(mountTime) - 0.47F) / 0.53F);
        // Outside both mounting and dismounting the feet count as fully extended.
        if (departing < 0) return 1;
        // During a dismount the feet retract over the first 62 % of the slide.
        return 1 - smooth(dismountTime / (0.62F * dismountSlideSeconds(
                boards[departing], exitX, exitZ)));
    }
    /** In the water only full-height colliders that are not shore guards block the camera. */
    boolean cameraSolid(float x, float z, float radius) {
        // On land the world's own solidity test applies.
        if (!ownsRunner()) return world.solid(x, z, radius);
        // An infinite floor limit makes `hitsCollider` test only full-height solids that are not
        // shore guards.
        return hitsCollider(x, z, radius, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    }
    float cameraFloor(float x, float z, float terrainFloor) {
        return cameraFloor(x, z, terrainFloor, false);
    }
    float cameraFloor(float x, float z, float terrainFloor, boolean vehicleDrop) {
        // `vehicleDrop` forces the water rules even when no runner is owned.
        if (!vehicleDrop && !ownsRunner()) return terrainFloor;
        // With extended shore and no ramp, only points actually over water get the water level as
        // floor.
        if (extendedShore && ramp == null) return cameraWet(x, z) ? level : terrainFloor;
        return Math.max(terrainFloor, level);
    }

    boolean cameraSolid(float x, float z, float radius, float eyeY) {
        return cameraSolid(x, z, radius, eyeY, false);
    }
    boolean cameraSolid(float x, float z, float radius, float eyeY, boolean vehicleDrop) {
        if (!vehicleDrop && !ownsRunner()) return world.solidAt(x, z, radius, eyeY);
        // Off a ramp with extended shore, the floor is the water level over water. Elsewhere it is
        // the interior floor near the eye, or terrain relief.
        if (extendedShore && ramp == null) {
            float floor = cameraWet(x, z) ? level :
                    world.interiorAt(x, z) ? world.floorNear(x, z, eyeY) : GroundRelief.height(x, z);
            float underside = eyeY - radius;
            // The camera sphere is blocked when its underside goes below that floor or into a
            // collider.
            return underside < floor
                    || hitsCollider(x, z, radius, underside, underside);
        }
        // Other cases reuse the column test without the eye height.
        return cameraSolid(x, z, radius);
    }

    /**
     * Shore cells are tested on every call. Other cells are classified from their first sample and
     * then cached in `shoreCells`.
     */
    private boolean cameraWet(float x, float z) {
        int cell = localCell(x, z);
        if (cell < 0) return false;
        byte state = shoreCells[cell];
        if (state == SHORE_CELL) return inWater(x, z, 0);
        // Cells away from the shore are classified once, from their first sample.
        if (state == LAND) shoreCells[cell] = state = inWater(x, z, 0) ? WET_CELL : DRY_CELL;
        return state == WET_CELL;
    }

    void dryOnLand(float dt) {
        // Runs only while the water does not own the runner and some water exists.
        if (ownsRunner() || !finite(dt) || dt <= 0 || areas.length == 0) return;
        timeStep(dt);
        // Arguments are stamina gain per second, then clothing and hair drying rates.
        recover(dt, 0.23F, 0.037F, 0.072F);
        swimWeight = approach(swimWeight, 0, dt * 4);
        stroke = approach(stroke, 0, dt * 4);
    }

    /** Returns true while the water owns the runner's movement. */
    boolean step(Runner runner, float dx, float dz, float dt) {
        // A resident that already owns another runner ignores this one.
        if (playerWater != null && ownsRunner() && player != runner) return false;
        // A non-finite or non-positive `dt` skips the step but still reports whether the water
        // owns the runner.
        if (!finite(dt) || dt <= 0) return ownsRunner();
        if (!finite(dx) || !finite(dz)) { dx = 0; dz = 0; }
        float raw = (float) Math.hypot(dx, dz);
        // Input magnitude through a 0.045 dead zone, rescaled to 0..1. A full stick gives 1;
        // magnitude 0.5 gives (0.5 - 0.045) / 0.955 ≈ 0.476.
        float drive = unit((raw - 0.045F) / 0.955F);
        // Normalises direction so that `drive` alone carries magnitude; any input at or below the
        // dead zone zeroes both.
        if (drive > 0 && finite(raw)) { dx /= raw; dz /= raw; }
        else { dx = 0; dz = 0; drive = 0; }

        if (!ownsRunner()) {
            // After a rescue, held input keeps the runner dry; the first tick without input lifts
            // the lock.
            if (extendedShore && reentryLocked) {
                if (drive > 0) { dryOnLand(dt); return false; }
                reentryLocked = false;
            }
            // Tries a ramp first and then a bank edge, using input scaled by drive.
            if (!startAccess(runner, dx * drive, dz * drive)
                    && !startBankEntry(runner, dx * drive, dz * drive)) {
                dryOnLand(dt);
                return false;
            }
        }
        player = runner;
        // A resident enlists itself again each owned tick, so removal elsewhere does not hide an
        // active swimmer.
        if (playerWater != null) residentUsers.add(this);
        // The clock and craft bobbing advance only on ticks the water owns; `dryOnLand` advances
        // them otherwise.
        timeStep(dt);

        // The order matters: riding, then dismounting, then an existing or newly found bank exit,
        // and otherwise swimming or wading.
        if (riding()) stepBoard(runner, dx, dz, drive, dt);
        else if (departing >= 0) stepDismount(runner, dt);
        else if (bank != null || startBankExit(runner, dx, dz, drive)) stepBank(runner, dt);
        else stepSwimmer(runner, dx, dz, drive, dt);
        return true;
    }

    Action action(Runner runner) {
        if (bank != null) return Action.NONE;
        // Dismount is offered only if `findExit` finds a spot, which also stores that spot.
        if (riding()) return findExit() ? Action.DISMOUNT : Action.NONE;
        // `MOUNT` needs a reachable, claimable craft from `nearbyBoard`.
        return nearbyBoard(runner) >= 0 ? Action.MOUNT : Action.NONE;
    }

    /**
     * Returns a label that depends on state and craft type, or null when no interaction applies.
     */
    String interactionLabel(Runner runner) {
        if (riding()) return ridingBoat() ? "Выйти из лодки" : "Сойти с SUP";
        if (bank != null) return null;
        int nearby = nearbyBoard(runner);
        return nearby < 0 ? null : boards[nearby].boat ? "Сесть в лодку" : "Сесть на SUP";
    }

    boolean interact(Runner runner) {
        // Residents respond only for their own runner, and nothing is possible during a bank
        // crossing.
        if (bank != null || (playerWater != null && player != runner)) return false;
        if (riding()) {
            if (!findExit()) return false;
            startDismount(runner); return true;
        }
        return interactBoard(runner, nearbyBoard(runner));
    }
    /** Starts boarding the given craft when it is in reach and free. */
    boolean interactBoard(Runner runner, int index) {
        // Mounting needs reach and a clear line to the seat (`mountable`) and a successful claim,
        // so a craft held by another session is refused.
        if (bank != null || riding() || (playerWater != null && runner != player)
                || !mountable(runner, index) || !claimBoard(index)) return false;
        // Leaves ramp and swim state at once; the runner is then driven by `stepBoard`'s mount
        // timeline from the stored start pose.
        ramp = null; floating = false; occupied = index; mountTime = 0;
        mountX = runner.x; mountZ = runner.z; mountY = runner.y;
        // Dialogue state is set to 0 on every mount, and again on every dismount.
        boatDialogue.restore(0);
        player = runner;
        return true;
    }

    /**
     * Stops the craft and moves its index from occupied to departing. `floating` is set so the
     * runner counts as in water, and the claim is kept until `stepDismount` finishes.
     */
    private void startDismount(Runner runner) {
        boards[occupied].speed = 0; departing = occupied; occupied = -1;
        dismountTime = 0; floating = true; runner.turnRate = 0; runner.speed = 0;
        runner.vy = 0; runner.vx = runner.vz = 0;
        boatDialogue.restore(0);
        player = runner;
    }

    boolean dismountResident(Runner runner, ShoreTransition shore) {
        // A resident may leave a craft only toward a shore in the same water body with a usable
        // land point, and only when `findExit` finds a spot scored toward that shore.
        if (playerWater == null || !riding() || runner != player || shore == null
                || !shore.canExit || shore.body != waterArea(runner.x, runner.z, 0)
                || !dryPoint(shore.landX, shore.landZ) || !findExit(shore)) return false;
        startDismount(runner);
        return true;
    }
    /** Shore transitions near (x, z), nearest first. */
    ShoreTransition[] residentShoreTransitions(float x, float z, float maxDistance) {
        // Non-finite input or a non-positive distance returns the shared empty array.
        if (!finite(x) || !finite(z) || !finite(maxDistance) || maxDistance <= 0)
            return NO_SHORES;
        // Null when the query point is dry; distances are then measured to land points and the
        // body filter is skipped.
        World.Solid body = waterArea(x, z, 0);
        float limit = maxDistance * maxDistance;
        List<ShoreTransition> shores = new ArrayList<>();
        for (Access access : accesses) {
            // The wet point lies 0.26 past the ramp's far end on its centreline.
            float beyondRamp = access.length + 0.26F;
            float wetX = access.xAt(beyondRamp, 0);
            float wetZ = access.zAt(beyondRamp, 0);
            if (shoreDistance(x, z, body, access.x, access.z, wetX, wetZ) > limit)
                continue;
            // Ramps whose wet point is not in water are skipped.
            World.Solid rampBody = waterArea(wetX, wetZ, 0);
            // A ramp also needs a dry top, swim room at its wet end and room along its whole
            // centreline.
            if (rampBody == null
                    || (body != null && body != rampBody)
                    || !dryPoint(access.x, access.z)
                    || !swimFits(boards, wetX, wetZ, -1)
                    || !clearRamp(access)) continue;
            // The land height comes from the world floor at the ramp's dry point.
            shores.add(new ShoreTransition(access.x, world.floor(access.x, access.z),
                    access.z, wetX, wetZ, true, rampBody, access));
        }
        if (extendedShore) {
            // Only areas whose bounds, grown by the query distance plus `BANK_REACH`, contain the
            // query point are scanned.
            for (World.Solid area : areas) {
                if ((body != null && area != body)
                        || x < area.minX - maxDistance - BANK_REACH
                        || x > area.maxX + maxDistance + BANK_REACH
                        || z < area.minZ - maxDistance - BANK_REACH
                        || z > area.maxZ + maxDistance + BANK_REACH) continue;
                for (float[] ring : area.rings)
                    collectBanks(shores, ring, area, body, x, z, maxDistance);
            }
        }
        // Sorted with the same distance measure as the filter, so the nearest transition comes
        // first.
        shores.sort((a, b) -> Float.compare(
                shoreDistance(x, z, body, a.landX, a.landZ, a.waterX, a.waterZ),
                shoreDistance(x, z, body, b.landX, b.landZ, b.waterX, b.waterZ)));
        return shores.toArray(NO_SHORES);
    }

    private boolean clearRamp(Access access) {
        // Samples the centreline every 0.15 from the dry point to the ramp length.
        for (float along = 0; along < access.length; along += 0.15F) {
            if (!rampFits(access, access.xAt(along, 0), access.zAt(along, 0), boards))
                return false;
        }
        return true;
    }

    /**
     * Ring coordinates are flat x,z pairs, and edge k runs from pair k-1 to pair k. Rings are
     * closed, so the last edge joins the start.
     */
    private void collectBanks(List<ShoreTransition> results, float[] ring,
                              World.Solid area, World.Solid queryBody,
                              float x, float z, float reach) {
        // Edges farther than the query distance plus a full bank reach cannot hold an eligible
        // transition.
        float span = reach + BANK_REACH;
        for (int i = 2; i < ring.length; i += 2) {
            float ax = ring[i - 2], az = ring[i - 1];
            float dx = ring[i] - ax, dz = ring[i + 1] - az;
            float length = (float) Math.hypot(dx, dz);
            // Edges shorter than 0.04 are skipped.
            if (length < 0.04F) continue;
            dx /= length; dz /= length;
            // Closest point on the edge to the query, clamped to its ends.
            float nearest = Math.max(0, Math.min(length, (x - ax) * dx + (z - az) * dz));
            if (distanceSquared(x, z, ax + dx * nearest, az + dz * nearest)
                    > span * span) continue;
            // Number of extra samples each way at `BANK_REACH` spacing. Example: an edge 5 long
            // with span 2.1 gives ceil(2.1 / 1.1) = 2 steps before and after.
            int count = Math.max(1, (int) Math.ceil(Math.min(span, length) / BANK_REACH));
            // Samples the closest point, then steps outward in both directions. `(-dz, dx)` is the
            // edge's left normal, and `collectBank` orients it.
            collectBank(results, area, queryBody, x, z, reach,
                    ax + dx * nearest, az + dz * nearest, -dz, dx);
            for (int step = 1; step <= count; step++) {
                float before = nearest - step * BANK_REACH;
                float after = nearest + step * BANK_REACH;
                if (before >= 0)
                    collectBank(results, area, queryBody, x, z, reach, ax + dx * before,
                            az + dz * before, -dz, dx);
                if (after <= length)
                    collectBank(results, area, queryBody, x, z, reach, ax + dx * after,
                            az + dz * after, -dz, dx);
            }
        }
    }

    /**
     * Adds at most one transition per edge sample: the first land and water offset pair that
     * passes every test.
     */
    private void collectBank(List<ShoreTransition> results, World.Solid area,
                             World.Solid queryBody, float x, float z, float reach,
                             float edgeX, float edgeZ, float nx, float nz) {
        // Flips the normal so it points into this water area, probing 0.2 out from the edge.
        float sign = waterArea(edgeX + nx * 0.20F, edgeZ + nz * 0.20F, 0) == area
                ? 1 : -1;
        nx *= sign; nz *= sign;
        for (float dry : SHORE_LAND_OFFSETS) {
            float landX = edgeX - nx * dry, landZ = edgeZ - nz * dry;
            float y = world.floor(landX, landZ);
            // Land spots that are too high, wet, or blocked are skipped.
            if (y - level > MAX_BANK_DROP || inWater(landX, landZ, 0)
                    || !dryPoint(landX, landZ)) continue;
            for (float wet : SHORE_WATER_OFFSETS) {
                // Offsets are ascending, so the first pair past `BANK_REACH` ends the inner loop.
                // For example, land offset 0.58 allows water offsets 0.36 and 0.48 (sums 0.94 and
                // 1.06) but not 0.60 (1.18).
                if (dry + wet > BANK_REACH) break;
                float waterX = edgeX + nx * wet, waterZ = edgeZ + nz * wet;
                if (shoreDistance(x, z, queryBody, landX, landZ, waterX, waterZ)
                        > reach * reach
                        || waterArea(waterX, waterZ, 0) != area
                        || !swimFits(boards, waterX, waterZ, -1)
                        || !bankLineClear(landX, landZ, waterX, waterZ, y)) continue;
                // Entry is allowed from any bank up to `MAX_BANK_DROP`, while exit also needs the
                // bank within 0.60 and room at the water spot at land height.
                boolean exit = y - level <= MAX_BANK_EXIT
                        && bankClear(waterX, waterZ, y);
                results.add(new ShoreTransition(landX, y, landZ, waterX, waterZ,
                        exit, area, null));
                // Stops after the first accepted pair, so nearer offsets win.
                return;
            }
        }
    }

    private static float shoreDistance(float x, float z, World.Solid queryBody,
                                       float landX, float landZ,
                                       float waterX, float waterZ) {
        // Swimmers are measured to the water point and walkers to the land point.
        return queryBody == null ? distanceSquared(x, z, landX, landZ)
                : distanceSquared(x, z, waterX, waterZ);
    }

    boolean enterResidentWater(Runner runner, ShoreTransition shore) {
        // Entry needs a steady grounded runner with some stamina, standing within 0.16 of the land
        // height and 0.36 (0.1296 squared) of the land point.
        if (playerWater == null || shore == null || ownsRunner()
                || !runner.grounded || runner.fallen || stamina < 0.15F
                || Math.abs(runner.y - shore.landY) > 0.16F
                || distanceSquared(runner.x, runner.z, shore.landX, shore.landZ) > 0.1296F)
            return false;
        // For ramps the runner simply starts wading down the ramp's own direction.
        if (shore.access != null) {
            if (!startAccess(runner, shore.access.ux, shore.access.uz)) return false;
        } else {
            // For banks the runner must stand dry, within 1.1 (1.21 squared) of the water point,
            // with swim room there and a clear line to it.
            if (!dryPoint(runner.x, runner.z) || inWater(runner.x, runner.z, 0)
                    || distanceSquared(runner.x, runner.z, shore.waterX, shore.waterZ)
                    > 1.21F) return false;
            World.Solid body = waterArea(shore.waterX, shore.waterZ, 0);
            if (body != shore.body || !swimFits(boards, shore.waterX, shore.waterZ, -1)
                    || !bankLineClear(runner.x, runner.z, shore.waterX,
                    shore.waterZ, runner.y)) return false;
            // The crossing moves at 1.4 toward the water point; `stepBank` adds gravity.
            bank = new BankCrossing(true, runner.x, runner.z, shore.waterX, shore.waterZ, 1.4F);
            // The runner's current spot becomes the dry anchor for any later rescue.
            dryX = runner.x; dryZ = runner.z; haveDryAnchor = true;
        }
        player = runner; residentUsers.add(this); return true;
    }
    boolean exitResidentWater(Runner runner, ShoreTransition shore) {
        // Exiting needs the resident's own runner, no crossing or dismount in progress, and a
        // usable land point.
        if (playerWater == null || shore == null || !shore.canExit || runner != player
                || bank != null || departing >= 0 || !dryPoint(shore.landX, shore.landZ))
            return false;
        // Ramp exits create no crossing. True means the runner is already on that ramp, or
        // floating within 0.55 of its wet end with room on the ramp, and wading continues the
        // exit.
        if (shore.access != null)
            return ramp == shore.access || (floating && shore.access.inWidth(runner.x, runner.z)
                    && distanceSquared(runner.x, runner.z, shore.waterX, shore.waterZ)
                    <= 0.3025F && rampFits(shore.access, runner.x, runner.z, boards));
        // A bank exit needs a floating runner with stamina in the right body, within 0.48 of the
        // water point and 1.1 of the land point, with a clear route at land height.
        if (!floating || stamina <= 0 || waterArea(runner.x, runner.z, 0) != shore.body
                || distanceSquared(runner.x, runner.z, shore.waterX, shore.waterZ)
                > 0.2304F
                || distanceSquared(runner.x, runner.z, shore.landX, shore.landZ)
                > 1.21F
                || !bankClear(runner.x, runner.z, shore.landY)
                || !bankLineClear(runner.x, runner.z, shore.landX, shore.landZ,
                shore.landY)) return false;
        // Bank exit crossings use a fixed speed of 1.4.
        bank = new BankCrossing(false, runner.x, runner.z, shore.landX, shore.landZ, 1.4F);
        return true;
    }
    boolean residentSwimLine(float x, float z, float targetX, float targetZ, int ignoreBoard) {
        // Rejects non-finite points before sampling the line.
        return finite(x) && finite(z) && finite(targetX) && finite(targetZ)
                && clearSwimLine(boards, x, z, targetX, targetZ, ignoreBoard);
    }

    /** True for a dry point in a shore cell whose height is within a bank drop of the water. */
    boolean vehicleShoreApproach(float x, float z, float y) {
        // The point must be at least 0.04 above the water and at most `MAX_BANK_DROP` above it.
        if (!extendedShore || ownsRunner() || y < level + 0.04F
                || y - level > MAX_BANK_DROP) return false;
        // Only cells marked as shore qualify, and the point itself must be dry.
        int cell = localCell(x, z);
        return cell >= 0 && shoreCells[cell] == SHORE_CELL
                && !inWater(x, z, 0);
    }
    boolean vehicleOverWater(float x, float z) {
        return inWater(x, z, 0);
    }
    boolean vehicleSplashFits(float x, float z, float radius) {
        // A splash needs water all around the given radius and room for a swimmer.
        if (!inWater(x, z, radius) || !swimFits(boards, x, z, -1)) return false;
        // It also keeps every craft hull at least the radius away.
        for (Board board : boards)
            if (board.gapSquared(x, z) < radius * radius) return false;
        return true;
    }

    boolean vehicleShoreContact(float x, float z, float radius,
                                float sole, float step, World.Contact out) {
        // Collision is tested from the sole up to a 1.85 body height, with step-up allowed, while
        // shore guards are ignored.
        return world.contactHeightIgnoring(x, z, radius, sole + step,
                sole, sole + 1.85F, out, shoreGuards);
    }

    boolean enterFromVehicle(Runner r, float bankX, float bankZ,
                             float directionX, float directionZ) {
        // A runner dropped from a vehicle must land in extended-shore water with swim room.
        if (!extendedShore || ownsRunner() || !swimFits(boards, r.x, r.z, -1)) return false;
        World.Solid body = waterArea(r.x, r.z, 0);
        haveDryAnchor = false;
        // Looks back from the bank along the travel direction at 2 to 7 samples (0.15 to 0.525)
        // for a dry anchor on the same bank. With none found the anchor stays unset.
        for (int i = 2; i <= 7; i++) {
            float x = bankX - i * directionX * BANK_SAMPLE;
            float z = bankZ - i * directionZ * BANK_SAMPLE;
            if (sharesBank(body, x, z) && dryPoint(x, z)) {
                dryX = x; dryZ = z; haveDryAnchor = true; break;
            }
        }
        // The runner goes straight to floating, with no bank crossing.
        floating = true;
        player = r;
        reentryLocked = false;
        swimWeight = 0.48F; stroke = 0;
        clothingWet = Math.max(clothingWet, 0.48F);
        hairWet = Math.max(hairWet, 0.18F);
        // Starts just under the surface and drifting forward at 0.42, with gait and jump state
        // cleared.
        r.y = level - 0.045F; r.stride = 0; r.turnRate = 0;
        r.vy = 0; r.vx = directionX * 0.42F; r.vz = directionZ * 0.42F;
        r.speed = 0.42F; r.grounded = false; r.fallen = false;
        r.clearBufferedJump(); r.resetBackwardRun(); publishStance(r);
        return true;
    }

    private boolean startAccess(Runner r, float dx, float dz) {
        if (reentryLocked) {
            // While locked, any input pointing down any ramp blocks entry; otherwise the lock
            // clears.
            for (Access a : accesses) if (a.ux * dx + a.uz * dz >= 0.04F) return false;
            reentryLocked = false;
        }
        // Ramps are entered only by a steady runner on the ground.
        if (!r.grounded || r.fallen || r.strideAir || r.tip > 0.12F) return false;
        for (Access a : accesses) {
            float along = a.along(r.x, r.z);
            // Each ramp requires the runner between 0.1 before its dry point and its rim, inside
            // its width, heading down-slope, on dry ground and within 0.10 of the floor.
            if (along < -0.1F || along >= a.rim || !a.inWidth(r.x, r.z)
                    || a.ux * dx + a.uz * dz < 0.04F || !dryPoint(r.x, r.z)
                    || Math.abs(r.y - world.floor(r.x, r.z)) > 0.10F) continue;
            // The first ramp that matches is taken, and the runner's spot becomes the dry anchor.
            ramp = a; dryX = r.x; dryZ = r.z; haveDryAnchor = true; return true;
        }
        return false;
    }

    private boolean startBankEntry(Runner r, float dx, float dz) {
        // Runs only with extended shore, and not for a runner who has fallen, is tipping or is
        // climbing.
        if (!extendedShore || r.fallen || r.tip > 0.12F || r.climb.active()) return false;
        // Airborne runners use their velocity instead of input as the direction.
        if (!r.grounded) { dx = r.vx; dz = r.vz; }
        float direction = (float) Math.hypot(dx, dz);
        // Needs a direction of at least 0.1 and a shore guard within `BANK_NEAR`.
        if (direction < 0.10F || !nearShoreGuard(r.x, r.z) || !dryPoint(r.x, r.z)) return false;
        float floor = world.floor(r.x, r.z);
        // Rejects banks higher than `MAX_BANK_DROP`, and runners more than 0.04 below the floor.
        if (floor - level > MAX_BANK_DROP || r.y < floor - 0.04F) return false;
        // Crossing speed follows the runner's horizontal speed, clamped to 1.25..3.1.
        float speed = Math.max(1.25F, Math.min(3.1F, (float) Math.hypot(r.vx, r.vz)));
        bank = findBank(r, dx / direction, dz / direction, true, speed);
        if (bank == null) return false;
        dryX = r.x; dryZ = r.z; haveDryAnchor = true; return true;
    }

    private boolean startBankExit(Runner r, float dx, float dz, float drive) {
        // An exit starts only when the spot half a metre ahead is dry, under real input and with
        // stamina left.
        if (!extendedShore || !floating || drive < 0.10F || stamina <= 0
                || inWater(r.x + dx * 0.5F, r.z + dz * 0.5F, 0)) return false;
        // Exit crossings use the fixed speed 1.4.
        bank = findBank(r, dx, dz, false, 1.4F);
        return bank != null;
    }

    private boolean nearShoreGuard(float x, float z) {
        // Fast reject: only shore cells can contain a guard near water.
        int cell = localCell(x, z);
        if (cell < 0 || shoreCells[cell] != SHORE_CELL) return false;
        // Only solids listed in the runner's own grid cell are checked.
        List<World.Solid> solids = world.cells.get(cell);
        for (int i = 0; i < solids.size(); i++) {
            World.Solid s = solids.get(i);
            if (shoreGuards.contains(s) && s.hit(x, z, BANK_NEAR)) return true;
        }
        return false;
    }

    private byte[] indexShoreCells() {
        // Marks every 16-unit grid cell that the bounding box of an edge, padded by `BANK_NEAR`,
        // touches.
        byte[] marked = new byte[world.columns * world.rows];
        for (World.Solid area : areas) {
            for (float[] ring : area.rings) {
                for (int i = 2; i < ring.length; i += 2) {
                    int left = Math.max(0, column(Math.min(ring[i - 2], ring[i]) - BANK_NEAR));
                    int right = Math.min(world.columns - 1, column(Math.max(ring[i - 2],
                            ring[i]) + BANK_NEAR));
                    int top = Math.max(0, row(Math.min(ring[i - 1], ring[i + 1]) - BANK_NEAR));
                    int bottom = Math.min(world.rows - 1, row(Math.max(ring[i - 1],
                            ring[i + 1]) + BANK_NEAR));
                    for (int z = top; z <= bottom; z++)
                        for (int x = left; x <= right; x++)
                            marked[world.columns * z + x] = SHORE_CELL;
                }
            }
        }
        return marked;
    }

    private BankCrossing findBank(Runner r, float dx, float dz, boolean entering, float speed) {
        boolean across = false;
        // Walks out from the runner in steps of 0.075, up to 1.10.
        for (float distance = BANK_SAMPLE; distance <= BANK_REACH; distance += BANK_SAMPLE) {
            float x = r.x + dx * distance, z = r.z + dz * distance;
            // A sample still on the starting side is skipped, unless the other side was already
            // reached or the walk has passed `BANK_NEAR` without reaching it.
            if (inWater(x, z, 0) == !entering) {
                if (across || distance >= BANK_NEAR) return null;
                continue;
            }
            // From here on, a sample back on the starting side ends the search.
            across = true;
            // Unusable samples on the far side are passed over, so the landing may be further out.
            if (entering ? !swimFits(boards, x, z, -1) : !dryPoint(x, z)) continue;
            // Entering keeps the runner's height and lets `stepBank` apply gravity; exiting lands
            // on the floor at the target.
            float landing = entering ? r.y : world.floor(x, z);
            // A bank too high to climb ends the search.
            if (!entering && landing - level > MAX_BANK_EXIT) return null;
            if (!bankLineClear(r.x, r.z, x, z, landing)
                    || (!entering && !bankClear(r.x, r.z, landing))) return null;
            // Returns the first far-side sample whose whole line is clear.
            return new BankCrossing(entering, r.x, r.z, x, z, speed);
        }
        return null;
    }

    private boolean bankLineClear(float x, float z, float endX, float endZ, float y) {
        // Sample count at no more than 0.075 spacing, skipping the start and including the end.
        // Example: a span of 0.3 gives 4 samples.
        int count = Math.max(1, (int) Math.ceil(Math.hypot(endX - x, endZ - z) / BANK_SAMPLE));
        for (int i = 1; i <= count; i++) {
            // `t` runs from 1/count to 1.
            float t = (float) i / count;
            if (!bankClear(mix(x, endX, t), mix(z, endZ, t), y)) return false;
        }
        return true;
    }

    private boolean bankClear(float x, float z, float y) {
        // Clear means no land obstruction and no world contact between a 0.17 step and a 1.85 body
        // height above `y`, with shore guards ignored.
        return !landObstruction.blocks(x, z, RADIUS, y)
                && !world.contactHeightIgnoring(x, z, RADIUS, y + 0.17F, y, y + 1.85F,
                contact, shoreGuards);
    }

    private void stepBank(Runner r, float dt) {
        // Moves the runner toward the crossing target at `crossing.speed`, capped so the target is
        // reached exactly.
        BankCrossing crossing = bank;
        float distance = (float) Math.hypot(crossing.x - r.x, crossing.z - r.z);
        // Fraction of the remaining distance covered this tick; a zero distance finishes at once.
        float t = distance == 0 ? 1 : Math.min(1, crossing.speed * dt / distance);
        float y = r.y, vy = r.vy;
        // When exiting, the runner first rises toward the target floor at 2.8 per second, and
        // horizontal motion waits until that height is reached. Example: from 0.8 below the water
        // to a floor 0.4 above it takes about 0.43 s.
        if (!crossing.entering) {
            float floor = world.floor(crossing.x, crossing.z);
            y = approach(r.y, floor, dt * 2.8F);
            if (y < floor) t = 0;
        }
        float x = mix(r.x, crossing.x, t), z = mix(r.z, crossing.z, t);
        boolean wet = inWater(x, z, 0);
        // When entering, gravity acts once the runner is over water or airborne, with swim depth
        // or the ground as support.
        if (crossing.entering) {
            if (wet || !r.grounded) {
                y += vy * dt - 0.5F * GRAVITY * dt * dt;
                vy -= GRAVITY * dt;
            }
            float support = wet ? level - SWIM_DEPTH : world.floor(x, z);
            if (y <= support) { y = support; vy = 0; }
        }
        // A blocked path, or no swim room at the end of an entry, ends the crossing.
        if (!bankClear(x, z, y) || (wet && t == 1 && crossing.entering
                && !swimFits(boards, x, z, -1))) {
            // A blocked entry rescues the runner to dry ground; a blocked exit falls back into the
            // water.
            if (crossing.entering) rescue(r);
            else abortBankExit(r, crossing);
            return;
        }
        // Velocity comes from the actual displacement this tick; when entering, the vertical
        // velocity comes from the gravity integration instead.
        r.vx = (x - r.x) / dt; r.vz = (z - r.z) / dt; r.vy = (y - r.y) / dt;
        r.x = x; r.z = z; r.y = y; if (crossing.entering) r.vy = vy;
        // Grounded only on dry floor within 0.008.
        r.grounded = !wet && Math.abs(y - world.floor(x, z)) < 0.008F;
        r.speed = (float) Math.hypot(r.vx, r.vz);
        // The runner turns toward its motion once moving faster than 0.04.
        float turn = r.speed > 0.04F ? turn(r.heading, yaw(r.vx, r.vz), 3.6F, dt) : 0;
        r.heading = wrap(r.heading + turn); r.turnRate = turn / dt; publishStance(r);
        // Swim pose follows immersion: 0 at 0.13 below the surface, 1 at 0.75.
        swimWeight = approach(swimWeight, smooth((level - y - 0.13F) / 0.62F), dt * 2.8F);
        stroke = approach(stroke, 0, 3.5F * dt);
        updateWetness(r, dt);
        // An entry ends at swim depth, and the runner starts floating.
        if (t == 1 && crossing.entering && y <= level - SWIM_DEPTH + 0.012F) {
            bank = null; floating = true;
        } else if (t == 1 && !crossing.entering) {
            // An exit ends on dry ground, keeping walking velocity.
            finishDry(r, x, z, true);
        }
    }

    private void abortBankExit(Runner r, BankCrossing crossing) {
        // Clears the crossing so the runner is handled as a swimmer again.
        bank = null;
        // Stays put if a swimmer fits here; otherwise returns to the start, and rescues if neither
        // fits.
        if (!swimFits(boards, r.x, r.z, -1)) {
            if (!swimFits(boards, crossing.startX, crossing.startZ, -1)) {
                rescue(r); return;
            }
            r.x = crossing.startX; r.z = crossing.startZ;
        }
        // Keeps the runner no higher than 0.10 above water and stops it.
        r.y = Math.min(r.y, level + 0.10F);
        r.speed = r.vy = r.vz = r.vx = 0; r.grounded = false; publishStance(r);
    }

    private void stepSwimmer(Runner r, float dx, float dz, float drive, float dt) {
        float oldX = r.x, oldZ = r.z;
        // Wading depth follows the ramp floor; a floating runner uses full swim depth.
        float depth = !floating ? level - rampFloor(ramp, r.x, r.z) : SWIM_DEPTH;
        // Blend from walking (0 at depth 0.13 or less) to swimming (1 at depth 0.75 or more).
        float afloat = smooth((depth - 0.13F) / 0.62F);
        // Strength of the stroke pull over the phase: rising over 0.08..0.20 and falling over
        // 0.42..0.65.
        float pull = smooth((phase - 0.08F) / 0.12F) * smooth((0.65F - phase) / 0.23F);
        // Full stamina gives a base of 1.2, and stamina 0.25 gives 0.96. Stroke then scales this
        // by between -9 % and +9 % depending on pull.
        float swimSpeed = ((float) Math.sqrt(stamina) * 0.48F + 0.72F)
                * (1 + stroke * (pull * 0.18F - 0.09F));
        // Target speed blends from 1.55 when wading to the swim speed when afloat.
        float wish = mix(1.55F, swimSpeed, afloat) * drive;
        float oldVX = r.vx, oldVZ = r.vz;
        if (drive > 0) {
            // Steers velocity toward the target with a per-tick change limit, stiff in shallow
            // water (4.8 per second) and weak when swimming.
            float changeX = dx * wish - r.vx, changeZ = dz * wish - r.vz;
            float change = (float) Math.hypot(changeX, changeZ);
            float impulse = mix(4.8F, 1.15F + pull * 0.48F, afloat) * dt;
            float scale = change > impulse ? impulse / change : 1;
            r.vx += changeX * scale; r.vz += changeZ * scale;
        } else {
            // With no input, drag is exponential, stronger when wading than when swimming.
            float drag = (float) Math.exp(-mix(6.8F, 1.55F, afloat) * dt);
            r.vx *= drag; r.vz *= drag;
        }
        // Trapezoid displacement using the average of old and new velocity.
        float mx = (oldVX + r.vx) * 0.5F * dt, mz = (oldVZ + r.vz) * 0.5F * dt;
        // A blocked move tries each axis on its own and zeroes the velocity of a blocked axis.
        if (!moveSwimmer(r, oldX + mx, oldZ + mz)) {
            // Blocked: slide along each axis on its own.
            if (!moveSwimmer(r, oldX + mx, oldZ)) r.vx = 0;
            // The second axis is tried only if the first did not already put the runner on dry
            // ground.
            if (ownsRunner() && !moveSwimmer(r, r.x, oldZ + mz)) r.vz = 0;
        }
        // `moveSwimmer` may have ended ownership by reaching dry ground; then only drying applies.
        if (!ownsRunner()) { recover(dt, 0.23F, 0.037F, 0.072F); return; }
        depth = !floating ? level - rampFloor(ramp, r.x, r.z) : SWIM_DEPTH;
        // Wading holds the runner at the ramp floor, but never below swim depth.
        float targetY = floating ? level - SWIM_DEPTH : Math.max(level - SWIM_DEPTH, level - depth);
        afloat = smooth((depth - 0.13F) / 0.62F);
        swimWeight = approach(swimWeight, afloat, dt * 2.8F);
        // Stroke targets input times immersion, weaker at low stamina.
        stroke = approach(stroke, drive * afloat * (0.62F + 0.38F * stamina), 3.5F * dt);
        // Phase speed grows with stroke, from 0.45 to 0.98 cycles per second.
        phase = unitPhase(phase + dt * (0.45F + 0.53F * stroke));
        // Small surface wave from the clock and position, applied in proportion to swim pose.
        float wave = (float) Math.sin(clock * 3.2F + r.x * 0.31F - r.z * 0.24F) * 0.022F;
        float oldY = r.y;
        r.y = mix(r.y, targetY + swimWeight * wave, response(10, dt));
        r.vy = (r.y - oldY) / dt;
        // Counts as grounded on a ramp where water is shallower than 0.18.
        r.grounded = !floating && depth < 0.18F;
        r.speed = (float) Math.hypot(r.vx, r.vz);
        // Turning is faster when wading (5) than when swimming (2.8).
        float turn = drive > 0.04F ? turn(r.heading, yaw(dx, dz), mix(5, 2.8F, afloat), dt) : 0;
        r.heading = wrap(r.heading + turn); r.turnRate = turn / dt; publishStance(r);
        r.stride = mix(r.stride, r.grounded ? unit(r.speed / 1.25F) : 0, response(10, dt));
        // Advances the walk cycle by distance only while grounded on a ramp.
        if (r.grounded) r.phase += (float) Math.hypot(r.x - oldX, r.z - oldZ) * 5.05F;
        updateWetness(r, dt);
        // Swimming costs 0.007 per second at rest plus up to 0.052 more at full input.
        float effort = 0.007F + 0.052F * drive;
        // Exhaustion while floating triggers a rescue.
        if (floating) {
            stamina = Math.max(0, stamina - effort * dt);
            if (stamina == 0) rescue(r);
        } else if (depth < 0.015F) recover(dt, 0.17F, 0.030F, 0.060F);
        else {
            // On a ramp, stamina regains 0.12 per second in shallow water and drains at 40 % of
            // effort past depth 0.75.
            float slope = smooth((depth - 0.25F) / 0.50F);
            stamina = unit(stamina + mix(0.12F, -effort * 0.40F, slope) * dt);
            // Exhausted on a ramp, the runner is rescued unless moving up-slope faster than 0.04,
            // since ramp direction points from dry to wet.
            if (stamina == 0 && r.vx * ramp.ux + r.vz * ramp.uz >= -0.04F) rescue(r);
        }
    }

    private void updateWetness(Runner r, float dt) {
        // Clothing soaks at a rate that grows with depth, up to full rate at 0.6 under water.
        float contactDepth = Math.max(0, level - r.y);
        clothingWet = mix(clothingWet, 1, response(unit(contactDepth / 0.6F) * 1.8F, dt));
        // Hair height drops from 1.72 when standing to 1.05 when swimming, lowered further by the
        // head dip.
        float hairY = r.y + mix(1.72F, 1.05F, swimWeight) - headDip() * swimWeight;
        // Hair wetness starts as hair reaches the surface and is full at 0.075 below it.
        float hairContact = unit((level - hairY) / BANK_SAMPLE);
        hairWet = mix(hairWet, 1, response(hairContact * 1.8F, dt));
    }

    private boolean moveSwimmer(Runner r, float x, float z) {
        // Moves the runner to (x, z) and switches between ramp, swim and dry as it crosses
        // boundaries. It returns false when the move is refused.
        if (ramp != null) {
            float along = ramp.along(x, z);
            // Residents leave at the very top of a ramp when moving back up-slope with feet on the
            // dry floor.
            if (playerWater != null && along <= 0.07F
                    && r.vx * ramp.ux + r.vz * ramp.uz < -0.02F && dryPoint(x, z)
                    && Math.abs(r.y - world.floor(x, z)) < 0.035F) {
                finishDry(r, x, z, true); return true;
            }
            // Stays on the ramp while inside its length and width with room.
            if (along >= -0.1F && along < ramp.length && ramp.inWidth(x, z)
                    && rampFits(ramp, x, z, boards)) { r.x = x; r.z = z; return true; }
            // Leaving before the rim onto dry ground at floor height ends the wade.
            if (along < ramp.rim - RADIUS && dryPoint(x, z)
                    && Math.abs(r.y - world.floor(x, z)) < 0.035F) {
                finishDry(r, x, z, true); return true;
            }
            // Inside the ramp's length but not accepted: the move is blocked. Past its end the
            // runner falls through to swimming.
            if (along < ramp.length) return false;
        } else {
            // A swimmer moving onto a ramp's submerged part starts wading there.
            Access next = wetAccess(x, z);
            if (next != null) {
                ramp = next; floating = false; r.x = x; r.z = z; return true;
            }
        }
        // Otherwise the move needs swim room, and the runner becomes a floater.
        if (!swimFits(boards, x, z, -1)) return false;
        ramp = null; floating = true; r.x = x; r.z = z; return true;
    }

    private void stepBoard(Runner r, float dx, float dz, float drive, float dt) {
        // Handles the mount phase until `MOUNT_SECONDS`, then paddling.
        Board b = boards[occupied];
        float oldY = r.y, oldHeading = r.heading;
        // The swim pose fades over one mount duration.
        r.grounded = false; swimWeight = approach(swimWeight, 0, dt / MOUNT_SECONDS);
        // While mounting, the craft does not move; the runner follows the rise and slide path and
        // turns to the craft heading.
        if (mountTime < MOUNT_SECONDS) {
            mountTime = Math.min(MOUNT_SECONDS, mountTime + dt);
            placeBoardingRunner(r, b);
            r.heading = wrap(r.heading + turn(r.heading, b.heading, 8, dt));
            r.speed = 0; r.vx = r.vz = 0; stroke = approach(stroke, 0, dt * 4);
        } else {
            // Heading error to the input direction, wrapped. Steering saturates at about 0.48
            // radians of error.
            float error = drive > 0 ? wrap(yaw(dx, dz) - b.heading) : 0;
            float steer = Math.max(-1, Math.min(1, error * 2.1F));
            // Turn rate falls with speed: 1.86 rad/s at rest to about 1.29 at SUP top speed. The
            // boat turns 15 % slower.
            float yawRate = (1.86F - b.speed * 0.20F) * steer * (b.boat ? 0.85F : 1);
            float goal = wrap(b.heading + yawRate * dt);
            // Only the forward component of the input drives speed.
            float alignment = Math.max(0, (float) Math.cos(error));
            // Example: a SUP at full drive with input 90° off targets 0.18 × 2.85 ≈ 0.51.
            float target = b.maxSpeed * drive * (0.18F + 0.82F * alignment);
            float oldSpeed = b.speed;
            // Acceleration is fixed per craft; deceleration grows with current speed.
            float rate = target > oldSpeed ? (b.boat ? 1.17F : 1.46F)
                    : 0.30F + 0.63F * oldSpeed;
            b.speed = approach(oldSpeed, target, rate * dt);
            // Moves along the average of old and new headings, and the average speed.
            float heading = b.heading + wrap(goal - b.heading) * 0.5F;
            float distance = (b.speed + oldSpeed) * 0.5F * dt;
            float x = b.x + (float) Math.sin(heading) * distance;
            float z = b.z - (float) Math.cos(heading) * distance;
            // A move is accepted only if the whole hull fits at the new pose.
            boolean moved = boardFits(boards, occupied, x, z, goal);
            if (moved) { b.x = x; b.z = z; b.heading = goal; }
            else {
                // When blocked the craft stops but may still turn in place if the turned hull
                // fits.
                b.speed = 0;
                if (boardFits(boards, occupied, b.x, b.z, goal)) b.heading = goal;
            }
            // Boat dialogue advances only while actually moving under input above 0.35 speed.
            if (b.boat && !boatDialogue.finished()) {
                // The step flag is true only while the move succeeds under input above 0.12 and
                // the boat's speed is above 0.35.
                boatDialogue.step(dt, moved && drive > 0.12F && b.speed > 0.35F);
                boatDialogueCompleted |= boatDialogue.finished();
            }
            // The runner rides at the seat on top of the bobbing deck and copies the craft's
            // motion.
            r.x = b.seatX(); r.z = b.seatZ(); r.y = b.y + b.deck;
            r.heading = b.heading; r.vx = (float) Math.sin(b.heading) * b.speed;
            r.vz = -(float) Math.cos(b.heading) * b.speed; r.speed = b.speed;
            stroke = approach(stroke, drive * (0.45F + 0.55F * alignment), 3.3F * dt);
            phase = unitPhase(phase + dt * (0.38F + 0.67F * stroke));
        }
        r.vy = (r.y - oldY) / dt; r.turnRate = wrap(r.heading - oldHeading) / dt;
        r.stride = 0; publishStance(r);
        // Recovery while riding is slower than on land.
        if (r.y >= level) recover(dt, 0.105F, 0.016F, 0.028F);
    }

    private void placeBoardingRunner(Runner r, Board b) {
        // Rise reaches full height by 0.42 s; the slide follows over 0.36 s.
        float rise = smooth(mountTime / MOUNT_RISE_SECONDS);
        float slide = (mountTime - MOUNT_RISE_SECONDS) / MOUNT_SLIDE_SECONDS;
        float across = mountAcross(mountTime);
        // During the last 45 % of the slide the runner settles down by the clearance onto the
        // deck.
        float settle = smooth((slide - 0.55F) / 0.45F);
        float clearance = b.boat ? MOUNT_CLEARANCE * 2 : MOUNT_CLEARANCE;
        r.x = mix(mountX, b.seatX(), across);
        r.z = mix(mountZ, b.seatZ(), across);
        // Height blends from the start height to deck plus clearance, minus the settle.
        r.y = mix(mountY, b.y + b.deck + clearance, rise) - clearance * settle;
    }

    private static float mountAcross(float elapsed) {
        // Slide fraction of a mount at the given elapsed time, shared by placement, foot extension
        // and restore checks.
        return smooth((elapsed - MOUNT_RISE_SECONDS) / MOUNT_SLIDE_SECONDS);
    }

    private int nearbyBoard(Runner r) {
        // Mounting is possible from floating, or from wading deep enough that the swim pose
        // reaches 0.66.
        if (departing >= 0 || (!floating && (ramp == null || swimWeight < 0.66F))) return -1;
        // Picks the mountable craft with the smallest hull gap under `BOARD_REACH`.
        int index = -1; float best = BOARD_REACH * BOARD_REACH;
        for (int i = 0; i < boards.length; i++) {
            Board b = boards[i]; float distance = b.gapSquared(r.x, r.z);
            if (distance >= best || !mountable(r, i)) continue;
            best = distance; index = i;
        }
        return index;
    }

    private boolean mountable(Runner r, int index) {
        // Same state gate as `nearbyBoard`, plus the claim rule.
        if (!canClaimBoard(index) || departing >= 0
                || (!floating && (ramp == null || swimWeight < 0.66F))) return false;
        Board b = boards[index];
        // Needs reach and a clear swim line from the runner to the seat, ignoring this craft.
        return b.gapSquared(r.x, r.z) < BOARD_REACH * BOARD_REACH
                && clearSwimLine(boards, r.x, r.z, b.seatX(), b.seatZ(), index);
    }

    private boolean findExit() {
        return findExit(null);
    }

    private boolean findExit(ShoreTransition shore) {
        // Tries the six spots, keeps the best score, and stores it in `exitX`/`exitZ`.
        Board b = boards[occupied];
        // No exit is offered during the mount or above `EXIT_SPEED`.
        if (mountTime < MOUNT_SECONDS || b.speed > EXIT_SPEED) return false;
        float s = (float) Math.sin(b.heading), c = (float) Math.cos(b.heading);
        float best = Float.POSITIVE_INFINITY;
        for (int i = 0; i < EXIT_SIDE.length; i++) {
            // Side spots sit beyond half the hull width by the runner radius plus 0.14, which is
            // 0.82 from centre for a SUP.
            float side = EXIT_SIDE[i] * (b.width * 0.5F + RADIUS + 0.14F);
            // End spots are pushed out by half of any extra length over a SUP: 0.18 for the boat,
            // giving ±2.14.
            float along = EXIT_ALONG[i] + (EXIT_SIDE[i] == 0
                    ? Math.copySign((b.length - BOARD_LENGTH) * 0.5F, EXIT_ALONG[i]) : 0);
            // Local side and along offsets mapped to world space by the craft heading.
            float x = b.x + c * side + s * along, z = b.z + s * side - c * along;
            float score = shore == null ? exitScore(b, x, z)
                    : exitToward(b, x, z, shore.waterX, shore.waterZ);
            // Rejects spots within the runner radius of the hull or without a clear swim path from
            // the seat.
            if (score >= best || b.gapSquared(x, z) < 0.0784F
                    || !clearSwimLine(boards, b.seatX(), b.seatZ(), x, z, occupied)) continue;
            best = score; exitX = x; exitZ = z;
        }
        // False only when no spot passed.
        return best < Float.POSITIVE_INFINITY;
    }

    private float exitScore(Board b, float x, float z) {
        // Without ramps the nearest spot to the craft wins.
        if (accesses.length == 0) return distanceSquared(b.x, b.z, x, z);
        float score = Float.POSITIVE_INFINITY;
        // Otherwise the spot with the best route to any ramp's wet end wins.
        for (Access a : accesses)
            score = Math.min(score, exitToward(b, x, z, a.xAt(a.length, 0), a.zAt(a.length, 0)));
        return score;
    }

    private float exitToward(Board b, float x, float z, float targetX, float targetZ) {
        float distance = (float) Math.hypot(targetX - x, targetZ - z);
        // Checks only the first hull length plus 1 of the route, in 0.2 steps.
        for (float d = 0.2F; d < Math.min(distance, b.length + 1); d += 0.2F) {
            float t = d / distance;
            // A route that passes back over the hull scores 100 plus its length, so it ranks after
            // any clean route.
            if (b.gapSquared(mix(x, targetX, t), mix(z, targetZ, t)) < 0.0784F)
                return 100 + distance;
        }
        return distance;
    }

    private void stepDismount(Runner r, float dt) {
        // Slides from seat to exit spot, then drops to wading or swim height.
        Board b = boards[departing];
        // Slide time depends on the exit distance.
        float slide = dismountSlideSeconds(b, exitX, exitZ);
        float duration = slide + DISMOUNT_DROP_SECONDS;
        dismountTime = Math.min(duration, dismountTime + dt);
        float across = smooth(dismountTime / slide);
        float below = smooth((dismountTime - slide) / DISMOUNT_DROP_SECONDS);
        // An exit spot on a ramp's submerged part sets a shallower landing depth than open water.
        Access access = wetAccess(exitX, exitZ);
        float depth = access == null ? SWIM_DEPTH : level - rampFloor(access, exitX, exitZ);
        // The landing height is never below swim depth.
        float y = Math.max(level - SWIM_DEPTH, level - depth);
        float x = mix(b.seatX(), exitX, across), z = mix(b.seatZ(), exitZ, across);
        // Height stays at the deck through the slide and blends down during the drop.
        y = mix(b.y + b.deck, y, below);
        r.vx = (x - r.x) / dt; r.vz = (z - r.z) / dt; r.vy = (y - r.y) / dt;
        r.x = x; r.z = z; r.y = y; r.speed = (float) Math.hypot(r.vx, r.vz);
        // The swim pose blends in with the drop, scaled by landing depth.
        swimWeight = smooth((depth - 0.13F) / 0.62F) * below;
        stroke = approach(stroke, 0, dt * 4); updateWetness(r, dt);
        if (dismountTime >= duration) {
            // Finishing frees the craft and leaves the runner wading or floating at the exit spot.
            departing = -1; releaseBoard(); ramp = access; floating = access == null;
            r.speed = r.vy = r.vz = r.vx = 0;
        }
    }

    private static float dismountSlideSeconds(Board b, float x, float z) {
        // 0.24 s per metre of seat-to-exit distance plus 0.09. Example: 0.82 gives about 0.29 s.
        return (float) Math.hypot(x - b.seatX(), z - b.seatZ()) * 0.24F + 0.09F;
    }

    private boolean clearSwimLine(Board[] fleet, float x, float z, float endX, float endZ, int ignoreBoard) {
        // Samples at no more than 0.18 apart, including the end point.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(endX - x, endZ - z) / 0.18F));
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            if (!swimFits(fleet, mix(x, endX, t), mix(z, endZ, t), ignoreBoard)) return false;
        }
        return true;
    }

    private boolean boardFits(Board[] fleet, int moving, float x, float z, float heading) {
        // Checks each of the five slice circles at the proposed pose.
        Board hull = fleet[moving];
        float radius = hull.hullRadius;
        float s = (float) Math.sin(heading), c = (float) Math.cos(heading);
        for (int hullSlice = 0; hullSlice < HULL_SLICES; hullSlice++) {
            // Each hull slice is tested as a circle around its centre.
            float along = (hullSlice + 0.5F) * hull.sliceLength - hull.length * 0.5F;
            float px = x + s * along, pz = z - c * along;
            // Each slice must be in water with its own radius, and clear of colliders rising above
            // just under the waterline.
            if (!inWater(px, pz, radius)
                    || hitsCollider(px, pz, radius, level - 0.06F, level - 0.12F))
                return false;
            // Swimmers count only for the live fleet, not for candidate arrays during restore.
            if (fleet == boards && blocksOtherSwimmer(px, pz, radius)) return false;
            for (Access a : accesses) {
                // Ramp frame position of the slice's near edge.
                float position = a.along(px, pz) - radius;
                // A slice over a ramp section whose floor is above `level` - 0.11 would ground the
                // craft.
                if (position < a.length && Math.abs(a.side(px, pz)) < a.width * 0.5F + radius
                        && a.slopeFloor(position) > level - 0.11F) return false;
            }
            // Slices must not overlap any other craft's nearest slice.
            for (int j = 0; j < fleet.length; j++)
                if (j != moving && fleet[j].overlapsHullSlice(px, pz, radius)) return false;
        }
        return true;
    }

    private boolean blocksOtherSwimmer(float x, float z, float radius) {
        // Residents check the root's runner, and every session checks the other residents.
        if (playerWater != null && playerWater.blocksSwimmer(x, z, radius)) return true;
        for (WaterSystem resident : residentUsers)
            if (resident != this && resident.blocksSwimmer(x, z, radius)) return true;
        return false;
    }

    private boolean blocksSwimmer(float x, float z, float radius) {
        // Only sessions that own a runner take part.
        if (player == null || !ownsRunner()) return false;
        // A fully mounted rider moves with its craft and is not a separate obstacle.
        if (occupied >= 0 && mountTime >= MOUNT_SECONDS) return false;
        float reach = radius + RADIUS;
        // Blocks near a swimmer at or below surface height, or near the spot a dismounting runner
        // is heading to.
        return player.y <= level + RADIUS
                && distanceSquared(x, z, player.x, player.z) < reach * reach
                || departing >= 0 && distanceSquared(x, z, exitX, exitZ) < reach * reach;
    }

    private boolean swimFits(Board[] fleet, float x, float z, int ignoreBoard) {
        // Swim room needs water clear of the edge by the runner radius and no collider rising near
        // the waterline.
        if (!inWater(x, z, RADIUS) || hitsCollider(x, z, RADIUS, level - 0.12F, level - 0.38F))
            return false;
        // It also needs the runner radius clear of every hull except `ignoreBoard`.
        for (int i = 0; i < fleet.length; i++)
            if (i != ignoreBoard && fleet[i].gapSquared(x, z) < 0.0784F) return false;
        return true;
    }

    /** True when the point or one of four points at the given radius lies over water. */
    boolean blocksFenceClimb(float x, float z, float radius) {
        if (areas.length == 0) return false;
        // Tests the centre and the four axis-aligned points at the radius, with no margin.
        return inWater(x, z, 0) || inWater(x - radius, z, 0)
                || inWater(x + radius, z, 0) || inWater(x, z - radius, 0)
                || inWater(x, z + radius, 0);
    }

    private boolean inWater(float x, float z, float radius) {
        return waterArea(x, z, radius) != null;
    }

    /** The water area containing the point, kept at least radius away from its edges. */
    private World.Solid waterArea(float x, float z, float radius) {
        // Points outside the world boundary or too close to it are never water.
        if (!World.inside(world.boundary, x, z) || (radius > 0
                && World.near(world.boundary, x, z, radius))) return null;
        // Row index for the query, or -1 to use full ring tests.
        int row = areaRow(x, z, radius);
        for (int i = 0; i < areas.length; i++) {
            World.Solid area = areas[i];
            RingRows[] rings = row < 0 ? null : areaRows[i];
            // Picks the indexed or full containment test for each area.
            if (rings == null ? !area.contains(x, z) : !containsInRow(area, rings, row, x, z))
                continue;
            // The first area containing the point wins, provided the point is at least `radius`
            // from its edges.
            if (radius <= 0 || !nearArea(area, rings, row, x, z, radius)) return area;
        }
        return null;
    }

    /** Indexed row for the query, or -1 when the row index can't be used. */
    private int areaRow(float x, float z, float radius) {
        // The row index is unusable when absent, for negative or large radii, or for coordinates
        // past the limit.
        if (areaRows == null || radius < 0 || radius > MAX_ROW_RADIUS
                || Math.abs(x) > ROW_COORDINATE_LIMIT
                || Math.abs(z) > ROW_COORDINATE_LIMIT) return -1;
        // Grid rows are 16 units tall from `world.originZ`.
        int row = row(z);
        return row < 0 || row >= world.rows ? -1 : row;
    }

    private RingRows[][] indexAreaRows() {
        // Indexing is built only with extended shore, at most 1024 rows and a bounded origin.
        if (!extendedShore || world.rows > MAX_INDEX_ROWS
                || Math.abs(world.originZ) > ROW_COORDINATE_LIMIT) return null;
        RingRows[][] index = new RingRows[areas.length][];
        for (int i = 0; i < areas.length; i++) {
            float[][] rings = areas[i].rings;
            index[i] = new RingRows[rings.length];
            for (int j = 0; j < rings.length; j++) index[i][j] = new RingRows(rings[j]);
        }
        return index;
    }

    private static boolean containsInRow(World.Solid area, RingRows[] rings, int row,
                                         float x, float z) {
        // Bounding box first, then inside the outline ring and outside every hole.
        if (x < area.minX || x > area.maxX || z < area.minZ || z > area.maxZ
                || !rings[0].inside(row, x, z)) return false;
        for (int i = 1; i < rings.length; i++) if (rings[i].inside(row, x, z)) return false;
        return true;
    }

    private static boolean nearArea(World.Solid area, RingRows[] rings, int row,
                                    float x, float z, float radius) {
        // Any ring edge within the radius counts, including hole edges.
        for (int i = 0; i < area.rings.length; i++)
            if (rings == null ? World.near(area.rings[i], x, z, radius)
                    : rings[i].near(row, x, z, radius)) return true;
        return false;
    }

    private float[] safeAnchor(World.Solid body) {
        // The stored anchor is used only if it borders the given water body.
        if (!haveDryAnchor || (body != null && !sharesBank(body, dryX, dryZ))) return null;
        // An anchor that is still dry is returned as is.
        if (dryPoint(dryX, dryZ)) return new float[] {dryX, dryZ};
        // Without a water body to match, no search is made.
        if (body == null) return null;
        float[] offsets = {0.45F, 0.80F, 1.25F, 1.80F, 2.60F, 3.80F, 5.40F};
        // Searches twelve directions at growing distances up to 5.4 m for a dry point on the same
        // bank, nearest ring first.
        for (float offset : offsets) for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2 / 12 * i;
            float x = dryX + (float) Math.cos(angle) * offset;
            float z = dryZ + (float) Math.sin(angle) * offset;
            if (sharesBank(body, x, z) && dryPoint(x, z)) return new float[] {x, z};
        }
        return null;
    }

    private boolean sharesBank(World.Solid body, float x, float z) {
        // A bank point must be near a shore guard, on dry walkable terrain, and have water from
        // this body close by.
        if (body == null || !nearShoreGuard(x, z) || !dryTerrain(x, z)) return false;
        // Probes twelve directions 0.76 away for water of the same body.
        for (int i = 0; i < 12; i++) {
            double heading = Math.PI * 2 / 12 * i;
            float px = x + (float) Math.cos(heading) * 0.76F;
            float pz = z + (float) Math.sin(heading) * 0.76F;
            if (body == waterArea(px, pz, 0)) return true;
        }
        return false;
    }

    private Access wetAccess(float x, float z) {
        for (Access a : accesses) {
            float along = a.along(x, z);
            // Only the submerged part, more than 0.48 past the rim, starts wading from the water.
            if (along > a.rim + 0.48F && along < a.length && a.inWidth(x, z)
                    && rampFits(a, x, z, boards)) return a;
        }
        return null;
    }

    private boolean rampFits(Access a, float x, float z, Board[] fleet) {
        // Ramp spots need boundary clearance.
        if (!World.inside(world.boundary, x, z) || World.near(world.boundary, x, z, RADIUS))
            return false;
        // The ramp floor is terrain before the rim and the ramp profile after it.
        float y = rampFloor(a, x, z);
        // No collider may stand above a 0.17 step over the ramp floor.
        if (hitsCollider(x, z, RADIUS, y + 0.17F, y)) return false;
        // Craft only block the ramp below the waterline.
        if (y < level) for (Board b : fleet)
            if (b.gapSquared(x, z) < 0.0784F) return false;
        return true;
    }

    private float rampFloor(Access a, float x, float z) {
        float along = a.along(x, z);
        // Before the rim the terrain counts; after it the straight slope from `edgeY` to `wetY`.
        return along < a.rim ? world.floor(x, z) : a.slopeFloor(along);
    }

    private boolean dryPoint(float x, float z) {
        // Dry terrain that no land obstruction covers at the runner radius.
        return dryTerrain(x, z) && !landObstruction.blocks(x, z, RADIUS, world.floor(x, z));
    }

    private boolean dryTerrain(float x, float z) {
        if (!world.walkable(x, z)) return false;
        float y = world.floor(x, z);
        // Ground at least 0.015 above water with no world contact at body height.
        return y >= level + 0.015F && !world.contact(x, z, RADIUS, y + 0.17F, y, contact);
    }

    private void rescue(Runner r) {
        // Targets default to the world spawn; `best` stays infinite until a real candidate is
        // found.
        float best = Float.POSITIVE_INFINITY, targetX = world.spawnX, targetZ = world.spawnZ;
        // With extended shore the rescue prefers targets next to the runner's water body.
        World.Solid body = extendedShore ? waterArea(r.x, r.z, 0) : null;
        // During a bank entry the runner may still be over land, so the body is taken at the
        // crossing's target.
        if (extendedShore && body == null && bank != null && bank.entering)
            body = waterArea(bank.x, bank.z, 0);
        // A usable dry anchor is the first candidate.
        float[] anchor = safeAnchor(body);
        if (anchor != null) { targetX = anchor[0]; targetZ = anchor[1];
            best = distanceSquared(r.x, r.z, targetX, targetZ); }
        // Each ramp whose wet end lies in the same body offers two top spots, and the nearest dry
        // one beats the anchor if closer.
        for (Access a : accesses) {
            if (body != null && body != waterArea(a.xAt(a.length, 0), a.zAt(a.length, 0), 0))
                continue;
            // Side offset at the ramp top is clamped so the runner fits within the ramp width.
            float availableSide = a.width * 0.5F - RADIUS - 0.03F;
            float side = Math.max(-availableSide, Math.min(availableSide, a.side(r.x, r.z)));
            // Tries the runner's own clamped side offset first, then the centreline.
            for (int i = 0; i < 2; i++) {
                float offset = i == 0 ? side : 0;
                float x = a.xAt(0, offset), z = a.zAt(0, offset);
                float distance = distanceSquared(r.x, r.z, x, z);
                // A ramp top also needs dry ground 0.38 behind it.
                if (distance < best && dryPoint(x, z)
                        && dryPoint(a.xAt(-0.38F, offset), a.zAt(-0.38F, offset))) {
                    best = distance; targetX = x; targetZ = z;
                }
            }
        }
        // With no dry target found, search rings of dry ground around the spawn.
        if (!(best < Float.POSITIVE_INFINITY) && !dryPoint(targetX, targetZ)) {
            // Tries eight directions at radius 1, 2, 4 and 6 around the spawn.
            for (float fallbackRadius : new float[] {1, 2, 4, 6}) {
                for (int offsetIndex = 0; offsetIndex < 8; offsetIndex++) {
                    double angle = Math.PI * 0.25 * offsetIndex;
                    float px = world.spawnX + (float) Math.cos(angle) * fallbackRadius;
                    float pz = world.spawnZ + (float) Math.sin(angle) * fallbackRadius;
                    if (dryPoint(px, pz)) {
                        finishDry(r, px, pz, false);
                        reentryLocked = true;
                        return;
                    }
                }
            }
            return;
        }
        // The lock stops an immediate re-entry until input is released.
        finishDry(r, targetX, targetZ, false); reentryLocked = true;
    }

    /** Puts the runner back on dry ground and leaves the water. */
    private void finishDry(Runner r, float x, float z, boolean walking) {
        // Ends every water state at once.
        ramp = null; bank = null; floating = false;
        r.x = x; r.z = z; r.y = world.floor(x, z);
        // A rescue stops the runner; a walk-out keeps its horizontal velocity.
        if (!walking) { r.stride = 0; r.vz = r.vx = 0; }
        r.turnRate = r.tipSpeed = r.tip = 0;
        r.vy = 0; r.fallen = false; r.grounded = true;
        r.speed = (float) Math.hypot(r.vx, r.vz); publishStance(r); stroke = swimWeight = 0;
        // A resident gives up its craft reservation and may drop out of the resident set.
        if (playerWater != null) releaseBoardReservation();
    }

    private static void publishStance(Runner r) {
        // Clears the gait values and derives support only from `grounded`, with load split evenly
        // between both feet.
        r.landingImpact = r.compression = r.runBlend = r.stepOffset = 0;
        r.comVelocity = r.comOffset = 0;
        r.strideAir = !r.grounded;
        r.leftSupport = r.rightSupport = r.grounded;
        r.supportForce = r.grounded ? 1 : 0;
        r.leftLoad = r.rightLoad = r.supportForce * 0.5F;
    }

    /**
     * The world grid uses 16-unit cells from its origin.
     */
    private int column(float x) { return (int) Math.floor((x - world.originX) / 16.0F); }
    private int row(float z) { return (int) Math.floor((z - world.originZ) / 16.0F); }
    private int localCell(float x, float z) {
        int cx = column(x), cz = row(z);
        // -1 for points outside the grid.
        return cx < 0 || cx >= world.columns || cz < 0 || cz >= world.rows
                ? -1 : cz * world.columns + cx;
    }
    /**
     * Full-height solids block unless they are shore guards. Step solids block when their top
     * exceeds `maxFloor`, and other solids when their rail top exceeds `sole`. With an infinite
     * `maxFloor`, only full-height solids are checked.
     */
    private boolean hitsCollider(float x, float z, float radius,
                                 float maxFloor, float sole) {
        int cell = localCell(x, z);
        if (cell >= 0) {
            List<World.Solid> solids = world.cells.get(cell);
            for (int i = 0; i < solids.size(); i++) {
                World.Solid s = solids.get(i);
                // Only solids in the query point's own cell are tested.
                if (Float.isInfinite(s.height)) {
                    if (!shoreGuards.contains(s) && s.hit(x, z, radius)) return true;
                } else if (!Float.isInfinite(maxFloor) && s.hit(x, z, radius)) {
                    // Step solids stand on terrain relief; other finite solids report a rail
                    // height.
                    float top = s.step ? GroundRelief.height(x, z) + s.height : s.railTop(x, z);
                    if (top > (s.step ? maxFloor : sole) + 0.001F) return true;
                }
            }
        }
        // Camera-style queries skip support boxes.
        if (Float.isInfinite(maxFloor)) return false;
        // Resets the shared contact so `depth` reflects only these boxes.
        contact.depth = 0;
        // Only support boxes whose value at index 4 lies above `maxFloor` are collected.
        for (float[] box : world.supports)
            if (box[4] > maxFloor + 0.001F) contact.box(box, x, z, radius);
        return contact.depth > 0;
    }

    /** Collects full-height solids that act as shore guards, listed or inferred from the ramps. */
    private void loadShoreGuards(JSONArray explicit) throws Exception {
        // With an explicit list, a solid is a guard only if its outline ring matches a listed ring
        // exactly.
        float[][] rings = new float[explicit == null ? 0 : explicit.length()][];
        for (int i = 0; i < rings.length; i++) rings[i] = readRing(explicit.getJSONArray(i));
        Set<World.Solid> checked = new HashSet<>();
        // Each full-height solid is checked once, even if it appears in several cells.
        for (List<World.Solid> cell : world.cells) for (World.Solid s : cell) {
            if (!Float.isInfinite(s.height) || !checked.add(s)) continue;
            // Without a list, guards are inferred from the ramps.
            if (explicit == null && inferredShoreGuard(s)) shoreGuards.add(s);
            for (float[] ring : rings) if (Arrays.equals(ring, s.rings[0])) shoreGuards.add(s);
        }
    }

    private boolean inferredShoreGuard(World.Solid s) {
        // Solids smaller than 10 in either extent are never inferred as guards.
        if (s.maxX - s.minX < 10 || s.maxZ - s.minZ < 10) return false;
        for (Access a : accesses) {
            // A guard must clear each ramp's dry point, and must not cover the spot 0.22 before
            // the rim. It must also cover water at points past the rim, at the ramp end, 3 beyond
            // it and 7 beyond it at 2.4 to each side.
            if (s.hit(a.x, a.z, RADIUS) || s.contains(a.xAt(a.rim - 0.22F, 0), a.zAt(a.rim - 0.22F, 0))
                    || !guardProbe(s, a, a.rim + 0.22F, 0)
                    || !guardProbe(s, a, a.length, 0)
                    || !guardProbe(s, a, a.length + 3, 0)
                    || !guardProbe(s, a, a.length + 7, -2.4F)
                    || !guardProbe(s, a, a.length + 7, 2.4F)) continue;
            // One matching ramp is enough.
            return true;
        }
        return false;
    }

    private boolean guardProbe(World.Solid s, Access a, float along, float side) {
        float x = a.xAt(along, side), z = a.zAt(along, side);
        // The probe point must be inside the solid and over water.
        return s.contains(x, z) && inWater(x, z, 0);
    }

    float[] snapshot() {
        Board board = boat();
        // 22 header slots, 4 per craft, plus one dialogue slot when a boat exists.
        float[] out = new float[board == null ? SAVE_HEADER + boards.length * 4
                : SAVE_HEADER + boards.length * 4 + 1];
        // The version tells `restore` whether a boat and a dialogue slot follow.
        out[0] = board != null ? BOAT_SAVE_VERSION : SAVE_VERSION;
        boolean boarding = riding() && mountTime < MOUNT_SECONDS;
        // Mode priority: boarding, riding, dismounting, bank crossing, swimming, wading, else 0.
        out[1] = boarding ? BOARDING_SUP : riding() ? SUP : departing >= 0 ? LEAVING_SUP
                : bank != null ? (bank.entering ? ENTERING_BANK : LEAVING_BANK)
                : floating ? SWIM : ramp != null ? WADE : 0;
        // Runner pose and velocity are stored only while owned.
        if (ownsRunner() && player != null) {
            out[2] = player.x; out[3] = player.z; out[4] = player.y;
            out[5] = player.heading; out[6] = player.vx; out[7] = player.vz; out[8] = player.vy;
        }
        out[9] = stamina; out[10] = clothingWet; out[11] = hairWet; out[12] = swimWeight;
        // Slot 15 is the ramp index (-1 for none); slot 16 is the craft being ridden or left.
        out[13] = stroke; out[14] = phase; out[15] = -1; out[16] = departing >= 0 ? departing : occupied;
        // Slot 17 is the clock, which fixes the bob and wave phases.
        out[17] = clock;
        if (boarding) {
            out[18] = mountTime; out[19] = mountX; out[20] = mountZ; out[21] = mountY;
        } else if (departing >= 0) {
            // Slots 18 to 20 are dismount time and exit spot.
            out[18] = dismountTime; out[19] = exitX; out[20] = exitZ;
        } else if (bank != null) {
            // Start point in slots 18 and 21, target in 19 and 20.
            out[18] = bank.startX; out[19] = bank.x; out[20] = bank.z;
            out[21] = bank.startZ;
        } else if (extendedShore && floating && haveDryAnchor) {
            // Slot 21 = 1 marks a stored dry anchor in slots 18 and 19.
            out[18] = dryX; out[19] = dryZ; out[21] = 1;
        } else if (!ownsRunner()) out[21] = reentryLocked ? 1 : 0;
        // Finds the current ramp's index.
        for (int i = 0; i < accesses.length; i++) if (accesses[i] == ramp) out[15] = i;
        // Each craft stores x, z, heading and speed.
        for (int i = 0; i < boards.length; i++) {
            Board b = boards[i]; int p = SAVE_HEADER + i * 4;
            out[p] = b.x; out[p + 1] = b.z; out[p + 2] = b.heading; out[p + 3] = b.speed;
        }
        // The boat's dialogue state goes in the last slot.
        if (board != null) out[out.length - 1] = boatDialogue.snapshot();
        return out;
    }

    boolean restore(float[] src, Runner r) {
        // Only the root restores, only with water loaded and a full header.
        if (playerWater != null || areas.length == 0
                || src == null || src.length < SAVE_HEADER) return false;
        // A legacy save is version 1 with exactly the SUP count.
        boolean legacy = src.length == SAVE_HEADER + supCount * 4 && src[0] == SAVE_VERSION;
        boolean hasBoat = boat() != null;
        // Otherwise a save must be version 2 with the boat and the exact length.
        if (!legacy && (!hasBoat || src.length != SAVE_HEADER + boards.length * 4 + 1
                || src[0] != BOAT_SAVE_VERSION)) return false;
        // Any non-finite value rejects the save.
        for (float v : src) if (!finite(v)) return false;
        int savedCraft = legacy ? supCount : boards.length;
        int mode = (int) src[1], accessIndex = (int) src[15], boardIndex = (int) src[16];
        boolean boarding = mode == BOARDING_SUP, onBoard = mode == SUP || boarding;
        boolean leaving = mode == LEAVING_SUP, crossing = mode == ENTERING_BANK || mode == LEAVING_BANK;
        // Mode, ramp index and craft index must be whole numbers in range, consistent with the
        // mode, and bank modes need extended shore.
        if (src[1] != mode || mode < 0 || mode > 7 || (crossing && !extendedShore)
                || src[15] != accessIndex || src[16] != boardIndex
                || !(mode == WADE ? accessIndex >= 0 && accessIndex < accesses.length : accessIndex == -1)
                || !(onBoard || leaving ? boardIndex >= 0 && boardIndex < savedCraft : boardIndex == -1)) return false;
        // Validation uses fresh craft so the live fleet is untouched until everything passes.
        Board[] restored = new Board[boards.length];
        for (int i = 0; i < savedCraft; i++) {
            int p = SAVE_HEADER + i * 4;
            Board b = new Board(src[p], src[p + 1], wrap(src[p + 2]), level, boards[i].boat);
            // Only the craft being paddled keeps its speed, clamped to its maximum.
            b.speed = mode == SUP && i == boardIndex ? Math.max(0, Math.min(b.maxSpeed, src[p + 3])) : 0;
            restored[i] = b;
        }
        // Legacy saves with a boat now present need a free boat position.
        if (legacy && hasBoat && !placeLegacyBoat(restored, src, mode)) return false;
        // Every saved hull must still fit among the others.
        for (int i = 0; i < restored.length; i++) {
            Board b = restored[i];
            if (!boardFits(restored, i, b.x, b.z, b.heading)) return false;
        }
        float x = src[2], z = src[3], y = src[4];
        Access a = accessIndex < 0 ? null : accesses[accessIndex];
        // A wading position must be on the ramp, with room, and at a plausible height.
        if (a != null && (!a.inWidth(x, z) || a.along(x, z) < -0.1F || a.along(x, z) >= a.length
                || !rampFits(a, x, z, restored) || y < level - 1.1F
                || y > Math.max(a.edgeY, world.floor(x, z)) + 0.25F)) return false;
        // A swimming position must have swim room and sit close to swim height.
        if (mode == SWIM && (!swimFits(restored, x, z, -1) || y < level - 1.1F || y > level + 0.14F))
            return false;
        BankCrossing crossingValue = null;
        if (crossing) {
            crossingValue = restoreBank(src, restored, mode == ENTERING_BANK);
            if (crossingValue == null) return false;
        }
        if (boarding) {
            // A saved mount must start in reach (gap from about 0.279² to 0.78²) with a clear line
            // to the seat.
            Board b = restored[boardIndex];
            float fromX = src[19], fromZ = src[20], fromY = src[21];
            // `across` reproduces the slide fraction at the saved time, to check that the runner
            // lies on the mount path within 0.02.
            float gap = b.gapSquared(fromX, fromZ), across = mountAcross(src[18]);
            if (src[18] < 0 || src[18] >= MOUNT_SECONDS || gap < 0.077841006F || gap >= BOARD_REACH * BOARD_REACH
                    || fromY < level - 1.1F || fromY > level + 0.14F
                    || !swimFits(restored, fromX, fromZ, boardIndex)
                    || !clearSwimLine(restored, fromX, fromZ, b.seatX(), b.seatZ(), boardIndex)
                    || distanceSquared(x, z, mix(fromX, b.seatX(), across), mix(fromZ, b.seatZ(), across))
                    > 0.0004F
                    || y < level - 1.1F || y > level + (b.boat ? 0.34F : 0.21F)) return false;
        }
        if (leaving) {
            Board b = restored[boardIndex];
            // The dismount timeline is recomputed from the saved exit spot.
            float oldSlide = dismountSlideSeconds(b, src[19], src[20]);
            float across = smooth(src[18] / oldSlide);
            // The exit must lie near the craft (within about 2.0 for a SUP, 2.2 for the boat) but
            // off its hull, with a clear line, and the runner must be on the slide path within
            // 0.02.
            if (src[18] < 0 || src[18] >= oldSlide + DISMOUNT_DROP_SECONDS
                    || distanceSquared(b.x, b.z, src[19], src[20])
                    > (b.boat ? 4.63F : 4.1F)
                    || b.gapSquared(src[19], src[20]) < 0.0784F
                    || !clearSwimLine(restored, b.seatX(), b.seatZ(), src[19], src[20], boardIndex)
                    || distanceSquared(x, z, mix(b.seatX(), src[19], across), mix(b.seatZ(), src[20], across))
                    > 0.0004F || y < level - 1.1F || y > level + 0.14F) return false;
        }
        // Detach old residents only after the complete save validates.
        while (!residentUsers.isEmpty()) residentUsers.iterator().next().resetResident();
        // Drops the root's own reservation before claiming the saved craft.
        releaseBoard();
        // Riding and dismounting restore the claim on that craft.
        if (onBoard || leaving) claimBoard(boardIndex);
        // Live craft objects are kept and updated in place, since other code holds references to
        // them.
        for (int i = 0; i < boards.length; i++) {
            Board b = boards[i], saved = restored[i];
            b.x = saved.x; b.z = saved.z; b.heading = saved.heading; b.speed = saved.speed;
        }
        // Values are clamped back into their ranges.
        stamina = unit(src[9]); clothingWet = unit(src[10]); hairWet = unit(src[11]);
        swimWeight = unit(src[12]); stroke = unit(src[13]); phase = unitPhase(src[14]);
        // The clock is limited to 0..86,400.
        clock = Math.max(0, Math.min(86_400, src[17]));
        // An exit crossing and a dismount both start in the water, so they restore as floating.
        ramp = a; bank = crossingValue; floating = mode == SWIM || mode == LEAVING_BANK || leaving;
        occupied = onBoard ? boardIndex : -1; departing = leaving ? boardIndex : -1;
        // Dialogue state is restored only for a version 2 save while riding the boat.
        boatDialogue.restore(!legacy && ridingBoat() ? src[src.length - 1] : 0);
        boatDialogueCompleted = false;
        // Written for every mode; these are read only while dismounting.
        dismountTime = src[18]; exitX = src[19]; exitZ = src[20];
        haveDryAnchor = false;
        // A stored dry anchor is trusted only if it still borders this water.
        if (bank != null) {
            // A crossing's dry end serves as anchor: the start when entering, the target when
            // exiting.
            dryX = bank.entering ? bank.startX : bank.x;
            dryZ = bank.entering ? bank.startZ : bank.z; haveDryAnchor = true;
        } else if (extendedShore && mode == SWIM && src[21] == 1) {
            World.Solid body = waterArea(x, z, 0);
            // A swimming save's anchor is kept only if it still borders the runner's water body.
            if (sharesBank(body, src[18], src[19])) { dryX = src[18]; dryZ = src[19];
                haveDryAnchor = true; }
        }
        // A dry save restores the re-entry lock from slot 21.
        reentryLocked = mode == 0 && src[21] == 1;
        // Zero-length step that recomputes craft bob heights for the restored clock.
        timeStep(0);
        // For a dry save the water state is restored but the runner is left alone, and the call
        // returns false.
        if (mode == 0) return false;
        player = r;
        // Pose is copied and velocity clamped to ±3 per axis.
        r.x = x; r.z = z; r.y = y; r.heading = wrap(src[5]);
        r.vx = clampSpeed(src[6]); r.vz = clampSpeed(src[7]); r.vy = clampSpeed(src[8]);
        // A wading runner counts as grounded where the water is shallower than 0.18.
        r.grounded = a != null && level - rampFloor(a, r.x, r.z) < 0.18F;
        if (bank != null && bank.entering) {
            // An entering crossing keeps a wider fall velocity range, -11 to 5.3.
            r.vy = Math.max(-11, Math.min(5.3F, src[8]));
            // An entering crossing is grounded only when resting on dry floor.
            r.grounded = !inWater(x, z, 0)
                    && Math.abs(y - world.floor(x, z)) < 0.008F
                    && Math.abs(r.vy) < 0.01F;
        }
        r.fallen = false; r.turnRate = 0; r.stride = 0; r.tipSpeed = r.tip = 0;
        if (boarding) {
            // For a mount, slots 18 to 21 are time and start pose, and the runner is put back on
            // the mount path.
            mountTime = src[18]; mountX = src[19]; mountZ = src[20]; mountY = src[21];
            placeBoardingRunner(r, boards[occupied]); r.vx = r.vz = 0;
        } else if (riding()) {
            // A riding runner is snapped to the seat and to the craft's motion.
            Board b = boards[occupied]; mountTime = MOUNT_SECONDS; swimWeight = 0;
            r.x = b.seatX(); r.z = b.seatZ(); r.y = b.y + b.deck; r.heading = b.heading;
            r.vx = (float) Math.sin(b.heading) * b.speed;
            r.vz = -(float) Math.cos(b.heading) * b.speed; r.vy = 0;
        }
        r.speed = (float) Math.hypot(r.vx, r.vz); publishStance(r); return true;
    }

    private boolean placeLegacyBoat(Board[] fleet, float[] source, int mode) {
        // Tries offsets around the default boat spot, first by z and then by x, and keeps the
        // first that suits the saved state.
        Board boat = new Board(BOAT_X, BOAT_Z, 0, level, true);
        fleet[supCount] = boat;
        float radiusSquared = 0.0784F;
        for (float offsetZ : new float[] {0, -2.75F, -5.5F, 2.0F, -8.25F})
            for (float offsetX : new float[] {0, -1.85F, 1.85F, -3.7F, 3.7F}) {
                boat.x = BOAT_X + offsetX; boat.z = BOAT_Z + offsetZ;
                // The boat must fit and must not cover the runner.
                if (!boardFits(fleet, supCount, boat.x, boat.z, boat.heading)
                        || (mode != 0
                        && boat.gapSquared(source[2], source[3]) < radiusSquared)) continue;
                // Modes without a second stored point accept the first fit.
                if (mode != BOARDING_SUP && mode != LEAVING_SUP && mode != ENTERING_BANK
                        && mode != LEAVING_BANK) return true;
                // It must also keep clear of the exit spot, mount start or crossing point in slots
                // 19 and 20.
                if (boat.gapSquared(source[19], source[20]) < radiusSquared) continue;
                if (mode != BOARDING_SUP && mode != LEAVING_SUP) return true;
                Board board = fleet[(int) source[16]];
                // For mounts and dismounts, the line between that point and the ridden craft must
                // not pass the boat.
                if (clearSwimLine(fleet, source[19], source[20], board.x, board.z,
                        (int) source[16])) return true;
            }
        return false;
    }

    /** Rebuilds a saved bank crossing after checking that it still fits. */
    private BankCrossing restoreBank(float[] src, Board[] fleet, boolean entering) {
        float x = src[2], z = src[3], y = src[4], endX = src[19], endZ = src[20];
        // The runner must be within 1.1 of the target, clear, near a shore guard and at a
        // plausible height.
        if (distanceSquared(x, z, endX, endZ) > 1.21F
                || !bankClear(x, z, y) || y < level - 1.1F
                || y > level + MAX_BANK_DROP + 1.6F || !nearShoreGuard(x, z)) return null;
        // The start point sits in slots 18 and 21, as `snapshot` wrote it.
        float ax = src[18], az = src[21];
        float dx = endX - ax, dz = endZ - az, d = (float) Math.hypot(dx, dz);
        // A crossing spans at least 0.4 and at most `BANK_REACH`.
        if (d < 0.4F || d > BANK_REACH) return null;
        float along = ((x - ax) * dx + (z - az) * dz) / d;
        float sideways = ((z - az) * dx - (x - ax) * dz) / d;
        // The runner must lie on the start-to-target segment, within 0.006 past either end and
        // 0.012 sideways.
        if (along < -0.006F || along > d + 0.006F || Math.abs(sideways) > 0.012F)
            return null;
        if (entering) {
            // An entry needs a dry start within the drop limit, swim room at the target and a
            // clear line.
            if (!dryTerrain(ax, az) || world.floor(ax, az) - level > MAX_BANK_DROP
                    || !swimFits(fleet, endX, endZ, -1)
                    || !bankLineClear(x, z, endX, endZ, y)) return null;
            // Entry speed is recomputed from the saved velocity, as in `startBankEntry`.
            float speed = Math.max(1.25F, Math.min(3.1F, (float) Math.hypot(src[6], src[7])));
            return new BankCrossing(true, ax, az, endX, endZ, speed);
        }
        float landing = world.floor(endX, endZ);
        // An exit needs swim room at its start, a dry reachable landing, and the runner not above
        // the landing or sunk into dry ground.
        if (!swimFits(fleet, ax, az, -1) || !dryPoint(endX, endZ)
                || landing - level > MAX_BANK_EXIT || y > landing + 0.01F
                || (!inWater(x, z, 0) && y < world.floor(x, z) - 0.05F)
                || !bankLineClear(x, z, endX, endZ, landing)) return null;
        return new BankCrossing(false, ax, az, endX, endZ, 1.4F);
    }

    private void timeStep(float dt) {
        clock += dt;
        if (playerWater != null) return;  // resident sessions leave the craft to the shared system
        // Craft bob on a small deterministic wave.
        for (int i = 0; i < boards.length; i++) {
            Board b = boards[i];
            // Each craft bobs by ±0.018 on a wave set by the clock, its position and its index.
            b.y = level + (float) Math.sin(clock * 2.5F + b.x * 0.28F - b.z * 0.23F + i) * 0.018F;
        }
    }

    private void recover(float dt, float strength, float textile, float hair) {
        // Stamina regains linearly and is capped at 1; wetness decays exponentially.
        stamina = unit(stamina + strength * dt);
        clothingWet *= (float) Math.exp(-textile * dt);
        hairWet *= (float) Math.exp(-hair * dt);
    }

    private static float[] readRing(JSONArray data) throws Exception {
        // A ring needs at least four points, and its first and last points must be equal.
        float[] ring = World.points(data);
        if (ring.length < 8 || ring[0] != ring[ring.length - 2] || ring[1] != ring[ring.length - 1])
            throw new IllegalArgumentException("Canal ring must be closed");
        for (float v : ring) if (!finite(v)) throw new IllegalArgumentException("Nonfinite canal coordinate");
        return ring;
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static boolean finite(float x) { return !Float.isNaN(x) && !Float.isInfinite(x); }
    private static float unit(float x) { return Math.max(0, Math.min(1, x)); }
    /**
     * Fractional part, which keeps phases in [0, 1).
     */
    private static float unitPhase(float x) { return x - (float) Math.floor(x); }
    /**
     * Smoothstep over the clamped input.
     */
    private static float smooth(float x) { x = unit(x); return x * x * (3 - 2 * x); }
    private static float mix(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Fraction of a gap closed in `dt` at the given exponential rate, 1 - e^(-rate·dt).
     */
    private static float response(float rate, float dt) { return (float) -Math.expm1(-rate * dt); }
    /**
     * Moves toward the target by at most `delta` without overshooting.
     */
    private static float approach(float current, float target, float delta) {
        return current < target ? Math.min(target, current + delta) : Math.max(target, current - delta);
    }
    private static float clampSpeed(float x) { return Math.max(-3, Math.min(3, x)); }
    /**
     * Heading 0 faces -z; heading π/2 faces +x.
     */
    private static float yaw(float x, float z) { return (float) Math.atan2(x, -z); }
    private static float wrap(float radians) {
        // Wraps an angle into [-π, π].
        return (float) Math.IEEEremainder(radians, Math.PI * 2);
    }
    private static float turn(float from, float to, float speed, float dt) {
        // Closes the wrapped heading gap at an exponential rate of 7, limited to `speed` radians
        // per second.
        float delta = wrap(to - from) * response(7, dt);
        return Math.max(-speed * dt, Math.min(speed * dt, delta));
    }
    private static float distanceSquared(float x, float z, float x2, float z2) {
        float dx = x - x2, dz = z - z2; return dx * dx + dz * dz;
    }

    private static final ShoreTransition[] NO_SHORES = new ShoreTransition[0];

    /** Ring edges bucketed by grid row for fast containment and proximity tests. */
    private final class RingRows {
        final float[] ring;
        /**
         * For each grid row, the ring edges within `ROW_MARGIN` of it, each as a 4-float segment;
         * null when the ring has out-of-range coordinates.
         */
        final float[][][] rows;

        RingRows(float[] ring) {
            this.ring = ring;
            // Any coordinate past the limit or NaN disables the index for this ring.
            for (float point : ring)
                if (!(Math.abs(point) <= ROW_COORDINATE_LIMIT)) {
                    rows = null;
                    return;
                }
            List<ArrayList<float[]>> pending = new ArrayList<>(world.rows);
            for (int i = 0; i < world.rows; i++) pending.add(null);
            for (int i = 2; i < ring.length; i += 2) {
                // Rows covered by the edge's z range, padded by the margin and clamped to the
                // grid.
                int first = Math.max(0, row(Math.min(ring[i - 1], ring[i + 1])
                        - ROW_MARGIN));
                int last = Math.min(world.rows - 1, row(Math.max(ring[i - 1],
                        ring[i + 1]) + ROW_MARGIN));
                if (first > last) continue;
                // Each edge array is shared between all rows it spans.
                float[] edge = {ring[i - 2], ring[i - 1], ring[i], ring[i + 1]};
                for (int j = first; j <= last; j++) {
                    ArrayList<float[]> edges = pending.get(j);
                    if (edges == null) pending.set(j, edges = new ArrayList<>());
                    edges.add(edge);
                }
            }
            rows = new float[world.rows][][];
            for (int i = 0; i < rows.length; i++) {
                ArrayList<float[]> edges = pending.get(i);
                // Rows without edges share the empty array.
                rows[i] = edges == null ? EMPTY_ROW : edges.toArray(EMPTY_ROW);
            }
        }

        boolean inside(int row, float x, float z) {
            // Without an index the whole ring is tested.
            if (rows == null) return World.inside(ring, x, z);
            boolean inside = false;
            // Flips parity for each edge in the row that `World.inside` reports for this point.
            for (float[] edge : rows[row])
                inside ^= World.inside(edge, x, z);
            return inside;
        }

        boolean near(int row, float x, float z, float radius) {
            // Without an index the whole ring is tested for proximity.
            if (rows == null) return World.near(ring, x, z, radius);
            for (float[] edge : rows[row])
                if (World.near(edge, x, z, radius)) return true;
            return false;
        }
    }

    private static final class Access {
        /**
         * A straight ramp in its own frame: `along` is distance from the dry point toward the wet
         * point, `side` is the lateral offset, and `rim` is where the slope starts.
         */
        final float x, z, length, ux, uz, width, rim, edgeY, wetY;

        Access(JSONObject data, World world, float level) throws Exception {
            JSONArray dry = data.getJSONArray("dry"), edge = data.getJSONArray("edge");
            JSONArray wet = data.getJSONArray("wet");
            x = (float) dry.getDouble(0); z = (float) dry.getDouble(1);
            float dx = (float) wet.getDouble(0) - x, dz = (float) wet.getDouble(1) - z;
            // Unit direction from the dry point to the wet point; `length` is their distance.
            length = (float) Math.hypot(dx, dz); ux = dx / length; uz = dz / length;
            width = (float) data.getDouble("width");
            float edgeX = (float) edge.getDouble(0), edgeZ = (float) edge.getDouble(1);
            // `rim` is the along-distance of the edge point.
            rim = along(edgeX, edgeZ);
            // Edge height defaults to the world floor at the dry point.
            edgeY = (float) data.optDouble("edgeY", world.floor(x, z));
            // Wet-end height defaults to 0.89 below the water.
            wetY = (float) data.optDouble("wetY", level - 0.89F);
            // The profile must be finite and wider than 0.56. The rim must lie past the runner
            // radius and at least 0.5 before the end, with the edge point within 0.25 of the
            // centreline, and the slope must fall to at least swim depth.
            if (!finite(width) || !finite(length) || !finite(rim) || !finite(edgeY)
                    || !finite(wetY) || width <= 0.56F || rim <= RADIUS
                    || length - rim < 0.5F || Math.abs(side(edgeX, edgeZ)) > 0.25F
                    || wetY >= edgeY || wetY > level - SWIM_DEPTH) throw new IllegalArgumentException("Invalid canal access profile");
        }

        float along(float px, float pz) { return (px - x) * ux + (pz - z) * uz; }
        float side(float px, float pz) { return -(px - x) * uz + (pz - z) * ux; }
        /**
         * `xAt` and `zAt` invert `along` and `side`.
         */
        float xAt(float along, float side) { return x + ux * along - uz * side; }
        float zAt(float along, float side) { return z + uz * along + ux * side; }
        /**
         * Keeps a runner's full radius inside the ramp's width.
         */
        boolean inWidth(float px, float pz) { return Math.abs(side(px, pz)) <= width * 0.5F - RADIUS; }
        /**
         * Height falls linearly from `edgeY` at the rim to `wetY` at the end, and is clamped
         * outside that range.
         */
        float slopeFloor(float along) { return mix(edgeY, wetY, unit((along - rim) / (length - rim))); }
    }

    private static final class BankCrossing {
        /**
         * True when crossing from land into water.
         */
        final boolean entering;
        /**
         * Start point, target point and horizontal speed of the crossing.
         */
        final float startX, startZ, x, z, speed;
        BankCrossing(boolean entering, float startX, float startZ,
                     float x, float z, float speed) {
            this.entering = entering; this.startX = startX; this.startZ = startZ;
            this.x = x; this.z = z; this.speed = speed;
        }
    }
}
