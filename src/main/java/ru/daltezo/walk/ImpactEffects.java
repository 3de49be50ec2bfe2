/*
 * Turns forceful contacts into three kinds of visual state: world dent marks kept in a 40-slot
 * ring, one body dent per vehicle in the vehicle's own frame, and pooled pieces (debris, spray,
 * remains, stains, fragments). contact, crumple and pedestrianImpact create this state. Each
 * frame, advance decays camera shake and integrates live pieces against the world's floorBelow and
 * contactHeight queries. visibleDents ranks marks into the three nearest slots of dents and
 * surface. Pieces are reused round-robin inside each kind's index range, so a burst into a full
 * range overwrites that kind's oldest slots.
 */
package ru.daltezo.walk;

import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Debris, stains and damage marks left by forceful contacts.
 *
 * <p>All records are fixed size and reused from pools; pieces settle against
 * the world's floor height and contact queries.</p>
 */
final class ImpactEffects {
    /**
     * Number of slots in dents, surface and nearest, so at most three marks are drawn at once.
     */
    static final int DRAW_DENTS = 3;
    private static final int DENT_CAPACITY = 40;
    private static final int PIECE_CAPACITY = 172;
    /**
     * The starts split the 172 pieces into DEBRIS 0–35, SPRAY 36–67, REMAINS 68–103, STAIN 104–115
     * and FRAGMENT 116–171.
     */
    private static final int SPRAY_START = 36;
    private static final int REMAINS_START = 68;
    private static final int STAIN_START = 104;
    private static final int FRAGMENT_START = 116;

    /**
     * Marks at or beyond this distance from the eye are never drawn; visibleDents compares against
     * its square, 3844.
     */
    private static final float DENT_DISTANCE = 62.0f;
    /**
     * Reactions at or below this leave no world mark and no body dent; crumple also subtracts it
     * before scaling strength.
     */
    private static final float MIN_DENT_SPEED = 3.8f;
    private static final float PIECE_SECONDS = 5.0f;
    /**
     * Nine x,z pairs of a unit outline; settleStain scales them by the piece radius and rotates
     * them by its angle.
     */
    private static final float[] STAIN_OUTLINE = {
        0.98f, 0.02f, 0.49f, 0.51f, 0.06f, 1.00f, -0.34f, 0.61f, -0.89f,
        0.38f, -0.71f, -0.26f, -0.35f, -0.81f, 0.16f, -0.62f, 0.73f, -0.68f
    };
    static final int STAIN_POINTS = STAIN_OUTLINE.length / 2;

    enum Surface { CAR, FIXTURE, FACADE }
    enum Fragment { STEEL, WOOD, LEAF }
    /**
     * Each kind owns the half-open range [first, end) of pieces, and acquire cycles only inside
     * it.
     */
    enum PieceKind {
        DEBRIS(0, SPRAY_START), SPRAY(SPRAY_START, REMAINS_START),
        REMAINS(REMAINS_START, STAIN_START), STAIN(STAIN_START, FRAGMENT_START),
        FRAGMENT(FRAGMENT_START, PIECE_CAPACITY);

        final int first;
        final int end;
        PieceKind(int first, int end) { this.first = first; this.end = end; }
    }

    /**
     * A slot whose kind is fixed at construction; life above zero means live, and an infinite life
     * never runs out.
     */
    static final class Piece {
        final PieceKind kind;
        Fragment fragment;
        boolean metal;
        float life;
        float x;
        float y;
        float z;
        float vx;
        float vy;
        float vz;
        float angle;
        float spin;
        float radius;
        float length;
        float heading;
        /**
         * Resting height for fragments, set at spawn and refreshed each substep only for FRAGMENT
         * pieces.
         */
        float floor;
        /**
         * While positive, disturbPieces ignores the piece.
         */
        float touchDelay;
        /**
         * Resting pieces skip integration but still age; acquire and disturbPieces clear it.
         */
        boolean resting;
        /**
         * Only STAIN slots get this array, three floats per outline point, filled once in
         * settleStain.
         */
        final float[] stainVertices;

        Piece(PieceKind kind) {
            this.kind = kind;
            stainVertices = kind == PieceKind.STAIN
                ? new float[STAIN_POINTS * 3] : null;
        }
    }

    /**
     * kind is a float (1 facade, 2 fixture) so it can be copied straight into the surface array.
     */
    private static final class Dent {
        float x;
        float y;
        float z;
        float nx;
        float nz;
        float strength;
        float kind;
        float radius;
    }

    /** Nearest dents: position and strength, four floats each. */
    final float[] dents = new float[DRAW_DENTS * 4];
    /** Normal, radius and kind for each entry of {@link #dents}. */
    final float[] surface = new float[DRAW_DENTS * 4];
    final Piece[] pieces = new Piece[PIECE_CAPACITY];

    /**
     * Ring of marks: nextMark is the slot overwritten next, and markCount grows to 40 and stays
     * there.
     */
    private final Dent[] marks = new Dent[DENT_CAPACITY];
    /**
     * Keyed by object identity, holding one BodyDent per vehicle that has been crumpled.
     */
    private final IdentityHashMap<RideSystem.Vehicle, BodyDent> carDents = new IdentityHashMap<>();
    /**
     * Squared distances of the marks currently in the dents slots, kept in ascending order.
     */
    private final float[] nearest = new float[DRAW_DENTS];
    /**
     * Reused output object for world contact queries, so settling allocates nothing.
     */
    private final World.Contact groundContact = new World.Contact();
    /**
     * Next pool index for each kind, indexed by ordinal.
     */
    private final int[] nextPiece = new int[PieceKind.values().length];
    private int nextMark; private int markCount;
    /**
     * Count of pieces with life above zero; acquire increments it only when it revives a dead
     * slot.
     */
    private int livePieces;
    /**
     * Each burst takes the next serial; times 37 it seeds variation, so consecutive bursts scatter
     * differently.
     */
    private int serial;
    /**
     * Shake strength in 0..1; shakeAge is the time fed to the oscillation in cameraPitch.
     */
    private float shake;
    private float shakeAge;

    /** Vehicle-local position, normal and strength of the latest body dent. */
    static final class BodyDent {
        float x; float y; float z;
        float nx; float nz;
        float strength;
    }

    /**
     * Preallocates all 172 pieces and 40 marks so that no impact allocates.
     */
    ImpactEffects() {
        for (PieceKind kind : PieceKind.values()) {
            nextPiece[kind.ordinal()] = kind.first;
            for (int i = kind.first; i < kind.end; i++) pieces[i] = new Piece(kind);
        }
        for (int i = 0; i < marks.length; i++) marks[i] = new Dent();
    }

    /** Records marks and debris for a contact and reports the surface hit, or null if too weak. */
    Surface contact(World.Solid solid, boolean vehicle, float px, float py,
            float pz, float nx, float nz, float reaction, boolean visible) {
        // Adding the coordinates lets one isFinite check reject NaN or infinity in any of them.
        if (reaction < 1.0f || !Float.isFinite(reaction)
            || !Float.isFinite(px + py + pz)) return null;
        float horizontal = (float) Math.hypot(nx, nz);
        // Only the horizontal normal is used; near-vertical contacts, with horizontal length at
        // most 0.01, are ignored.
        if (horizontal <= 0.01f || !Float.isFinite(horizontal)) return null;
        nx /= horizontal; nz /= horizontal;
        // Maps reaction 1.15..18.15 onto 0..1; for example 9.65 gives 8.5 / 17 = 0.5.
        float strength = unit((reaction - 1.15f) / 17.0f);
        // Only a visible hit stronger than the current shake restarts it; a weaker hit leaves the
        // running shake alone.
        if (visible && strength > shake) { shake = strength; shakeAge = 0f; }

        // Breakable corrections are debris events, not body dents.
        if (solid != null && solid.breakable != null && solid.breakable.broken) {
            scatterBreakable(solid.breakable, py - 0.42f, nx, nz, strength);
            return Surface.FIXTURE;
        }
        // A contact counts as a fixture when there is no solid, the solid has a finite height, or
        // its larger footprint side is under 3.25.
        boolean fixture = solid == null || Float.isFinite(solid.height)
            || Math.max(solid.maxX - solid.minX, solid.maxZ - solid.minZ) < 3.25f;
        // Vehicle contacts leave no world mark; fixture marks use kind 2 and facade marks kind 1.
        if (!vehicle && reaction > MIN_DENT_SPEED)
            record(px, py, pz, nx, nz, strength, fixture ? 2f : 1f);
        if (strength > 0.14f) {
            // Vehicles and small props throw metal debris; larger facades do not.
            scatter(px, py, pz, nx, nz, strength, fixture || vehicle);
        }
        if (vehicle) return Surface.CAR;
        return fixture ? Surface.FIXTURE : Surface.FACADE;
    }

    /**
     * Store a dent in the car's local frame; a hit close to the previous dent
     * adds to its strength.
     */
    void crumple(RideSystem.Vehicle vehicle, float px, float py, float pz,
            float nx, float nz, float reaction) {
        // Only CAR vehicles take body dents.
        if (vehicle.kind != RideSystem.Kind.CAR || reaction <= MIN_DENT_SPEED
            || !Float.isFinite(reaction + px + py + pz + nx + nz)) return;
        BodyDent dent = carDents.get(vehicle);
        if (dent == null) { dent = new BodyDent(); carDents.put(vehicle, dent); }

        // Rotates the world offset by the heading into the vehicle's local x,z frame; the normal
        // is rotated the same way below.
        float dx = px - vehicle.x;
        float dz = pz - vehicle.z;
        float c = (float) Math.cos(vehicle.heading);
        float s = (float) Math.sin(vehicle.heading);
        float localX = c * dx + s * dz;
        float localZ = c * dz - s * dx;
        float incoming = unit((reaction - MIN_DENT_SPEED) / 17f);
        // add ranges from 0.28 to 1; reaction 12.3 gives incoming 0.5 and add 0.64.
        float add = 0.28f + 0.72f * incoming;
        // A hit within 0.64 of the previous dent builds on it, e.g. 0.5 + 0.55 × 0.64 ≈ 0.85.
        // Otherwise the new dent replaces the old one, since each vehicle keeps a single dent.
        if (Math.hypot(localX - dent.x, localZ - dent.z) < 0.64f)
            add = unit(dent.strength + 0.55f * add);
        dent.x = localX;
        // Height is kept between 0.2 and 0.12 below the model's top.
        dent.y = Math.max(0.2f, Math.min(vehicle.model.height - 0.12f,
            py - vehicle.y));
        dent.z = localZ;
        dent.nx = c * nx + s * nz;
        dent.nz = c * nz - s * nx;
        dent.strength = add;
    }

    /**
     * Returns null until crumple has stored a dent for this vehicle.
     */
    BodyDent bodyDent(RideSystem.Vehicle vehicle) {
        return carDents.get(vehicle);
    }

    private void record(float x, float y, float z, float nx, float nz,
            float strength, float kind) {
        // Merges into an existing mark of the same kind when it is within about 0.66 horizontally
        // and 0.34 vertically, faces within roughly 21 degrees, and lies within 0.15 of that
        // mark's plane. A merged mark keeps its position and only grows in strength and radius.
        for (int i = 0; i < markCount; i++) {
            Dent d = marks[i];
            float dx = d.x - x, dz = d.z - z;
            if (d.kind != kind || dx * dx + dz * dz > 0.44f
                || Math.abs(d.y - y) > 0.34f || d.nx * nx + d.nz * nz < 0.93f
                || Math.abs(dx * nx + dz * nz) > 0.15f) continue;
            d.strength = unit(d.strength + 0.46f * strength);
            d.radius = Math.max(d.radius, radius(strength, kind));
            return;
        }
        // With no match, the oldest ring slot is overwritten.
        Dent d = marks[nextMark];
        d.x = x; d.y = y; d.z = z; d.nx = nx; d.nz = nz; d.kind = kind;
        d.radius = radius(strength, kind);
        // New marks start with strength 0.28..0.94, never zero, so drawn slots can be told apart
        // from empty ones.
        d.strength = 0.28f + 0.66f * strength;
        nextMark = (nextMark + 1) % marks.length;
        markCount = Math.min(marks.length, markCount + 1);
    }

    private static float radius(float strength, float kind) {
        // Facade marks (kind 1) are larger, 0.72..1.54, than fixture marks, 0.44..0.91.
        return kind == 1.0f ? 0.72f + 0.82f * strength
            : 0.44f + 0.47f * strength;
    }

    /** Fill the fixed nearest-first uniform arrays relative to the eye position. */
    int visibleDents(float cx, float cy, float cz) {
        // Distances are compared squared. Slots left unfilled
        // stay zero, including strength.
        Arrays.fill(nearest, DENT_DISTANCE * DENT_DISTANCE);
        Arrays.fill(dents, 0f); Arrays.fill(surface, 0f);
        int drawn = 0;
        // Insertion sort into three slots. For distances 10, 5, 20, 1 the slots become [10],
        // [5,10], [5,10,20], then [1,5,10], and 20 is dropped.
        for (int i = 0; i < markCount; i++) {
            Dent d = marks[i];
            float dx = d.x - cx, dy = d.y - cy, dz = d.z - cz;
            float distance = dx * dx + dy * dy + dz * dz;
            // Skips marks no nearer than the current third slot, which starts at the distance
            // limit.
            if (distance >= nearest[DRAW_DENTS - 1]) continue;
            int at = DRAW_DENTS - 1;
            while (at > 0 && distance < nearest[at - 1]) {
                nearest[at] = nearest[at - 1];
                System.arraycopy(dents, (at - 1) * 4, dents, at * 4, 4);
                System.arraycopy(surface, (at - 1) * 4, surface, at * 4, 4);
                at--;
            }
            nearest[at] = distance;
            at *= 4;
            dents[at] = d.x; dents[at + 1] = d.y;
            dents[at + 2] = d.z; dents[at + 3] = d.strength;
            surface[at] = d.nx; surface[at + 1] = d.nz;
            surface[at + 2] = d.radius; surface[at + 3] = d.kind;
            drawn = Math.min(DRAW_DENTS, drawn + 1);
        }
        // Slots 0..drawn-1 are filled, nearest first.
        return drawn;
    }

    private void scatter(float x, float y, float z, float nx, float nz,
            float strength, boolean metal) {
        // Between 3 and 9 pieces; strength 0.5 gives 6.
        int count = 3 + (int) (strength * 6f);
        int seed = serial++ * 37;
        for (int i = 0; i < count; i++) {
            Piece p = acquire(PieceKind.DEBRIS, PIECE_SECONDS);
            // side lies in -0.5..0.5 and spreads pieces along the tangent (nz, -nx).
            float side = variation(i * 13 + seed) - 0.5f;
            float up = variation(i * 7 + seed + 3) * 2.5f + 1.15f;
            float size = 0.035f + variation(i * 29 + seed + 11)
                * (0.035f + 0.06f * strength);
            p.radius = size;
            // Pieces start just off the surface along the normal, and the index stacks them
            // slightly in height.
            p.x = x + nx * (size + 0.08f) + nz * side * 0.28f;
            p.y = y + i * 0.012f;
            p.z = z + nz * (size + 0.08f) - nx * side * 0.28f;
            p.vx = nx * (0.6f + up * strength) + nz * side * (1f + 5f * strength);
            p.vz = nz * (0.6f + up * strength) - nx * side * (1f + 5f * strength);
            p.vy = 0.8f + (1.2f + variation(i * 23 + seed + 1) * 2.6f) * strength;
            p.spin = side * (13f + 15f * strength);
            // A touchDelay of 0.16 seconds keeps new debris out of disturbPieces for a moment.
            p.angle = side * 5f; p.touchDelay = 0.16f;
            p.metal = metal;
        }
    }

    private void scatterBreakable(World.Breakable b, float base, float nx, float nz,
            float strength) {
        boolean tree = b.kind == World.BreakableKind.TREE;
        // A tree yields 17 pieces: index 0 is the trunk, 1–6 wood and 7–16 leaves. Other
        // breakables yield 10 steel pieces.
        int count = tree ? 17 : 10;
        int seed = serial++ * 37;
        // away is the heading of the direction opposite the normal, used to orient tree pieces.
        float away = (float) Math.atan2(-nx, -nz);
        for (int i = 0; i < count; i++) {
            float a = variation(i * 13 + seed + 2) - 0.5f;
            float t = (variation(i * 19 + seed + 5) - 0.5f) * (tree ? 3.8f : 2.7f);
            float cone = variation(i * 23 + seed + 8);
            boolean trunk = tree && i == 0;
            boolean leaf = tree && i >= 7;
            float forward = 1.8f + 4f * strength;
            forward = forward * cone + 1.15f;
            if (trunk) forward *= 0.53f;
            // Lifetimes are 27 seconds for the trunk, 5 for leaves and 18 for other fragments.
            Piece p = acquire(PieceKind.FRAGMENT,
                trunk ? 27f : (leaf ? 5f : 18f));
            p.fragment = tree ? (leaf ? Fragment.LEAF : Fragment.WOOD) : Fragment.STEEL;
            float offset, sin, cos;
            // Tree pieces spread across the hit direction; other breakables spread along their own
            // angle.
            if (tree) {
                sin = nz; cos = -nx; offset = b.span * a;
            } else {
                sin = (float) Math.sin(b.angle);
                cos = (float) Math.cos(b.angle); offset = b.span * a;
            }
            p.x = b.x + sin * offset; p.z = b.z + cos * offset; p.floor = base;
            if (trunk) {
                float length = Math.min(3.6f, b.height * 0.59f);
                p.radius = b.span * 0.58f; p.length = length;
                p.y = base + length * 0.51f;
            } else if (tree) {
                p.radius = leaf ? 0.18f + 0.19f * cone : 0.045f + 0.062f * cone;
                p.length = leaf ? p.radius * 2.2f : 0.32f + 0.99f * cone;
                p.y = base + b.height * ((leaf ? 0.52f : 0.20f) + 0.35f * cone);
            } else {
                p.radius = 0.033f + 0.026f * cone;
                // The first three steel pieces are long bars sized from the span; the rest are
                // short bits.
                p.length = i >= 3 ? 0.16f + 0.37f * cone
                    : b.span * (0.45f + 0.4f * cone);
                p.y = base + 0.2f + (b.height - 0.14f) * cone;
            }
            p.vx = -nx * forward + nz * t;
            p.vz = -nz * forward - nx * t;
            // By operator precedence the trunk gets a flat 0.48, and only the other pieces add the
            // cone term.
            p.vy = trunk ? 0.48f : 0.85f
                + (1.3f + 2.2f * strength) * cone;
            p.heading = (tree ? away : b.angle) + (trunk ? 0f : t * 0.38f);
            p.angle = trunk ? -1.38f : a * 2.2f;
            p.spin = trunk ? 1.9f : t * 5.5f;
        }
    }

    /** Start spray, remains and a permanent ground stain. */
    void pedestrianImpact(float x, float y, float z, float nx, float nz,
            float boost) {
        int seed = serial++ * 37;
        // The stain never times out; only settleStain or slot reuse ends it.
        Piece mark = acquire(PieceKind.STAIN, Float.POSITIVE_INFINITY);
        mark.x = x; mark.y = y;
        mark.z = z; mark.radius = 0.49f + boost * 0.16f;
        mark.angle = variation(seed + 19) * 6.28f;
        // Fifteen spray drops live 0.34 to 0.74 seconds and are thrown along the normal with a
        // sideways spread.
        for (int i = 0; i < 15; i++) {
            float cone = variation(i * 23 + seed);
            float side = (variation(i * 17 + seed + 8) - 0.5f)
                * (3.2f + boost * 1.6f);
            float forward = 1.05f + cone * (2.35f + boost * 1.4f);
            Piece p = acquire(PieceKind.SPRAY, 0.34f + cone * 0.4f);
            p.radius = 0.031f + variation(i * 11 + seed + 1) * 0.046f;
            p.x = x + nz * side * 0.055f;
            p.y = y + 0.45f + variation(i * 2 + seed + 7) * 0.69f;
            p.z = z - nx * side * 0.055f;
            p.vx = nx * forward + nz * side;
            p.vz = nz * forward - nx * side;
            p.vy = 0.85f + variation(i * 7 + seed + 13)
                * (2.9f + boost * 0.55f);
            p.spin = side * 5f; p.angle = side;
        }
        for (int i = 0; i < 3; i++) {
            float v = variation(i * 29 + seed + 9);
            // (i - 1) gives sides -, 0, +, so the middle piece goes straight ahead and is the
            // largest.
            float side = (i - 1) * (0.64f + 0.72f * v);
            float forward = 0.88f + v * 1.15f + 0.52f * boost;
            Piece p = acquire(PieceKind.REMAINS, Float.POSITIVE_INFINITY);
            p.radius = i == 1 ? 0.21f + v * 0.04f : 0.12f + v * 0.06f;
            p.x = x; p.y = y + 0.6f + v * 0.29f; p.z = z;
            p.vx = nx * forward + nz * side;
            p.vz = nz * forward - nx * side;
            p.vy = 0.68f + v * 1.5f;
            p.spin = side * 4f + (v - 0.5f) * 12f; p.angle = v * 6.28f;
        }
    }

    private Piece acquire(PieceKind kind, float life) {
        // Round-robin within the kind. Reusing a live slot overwrites it without changing
        // livePieces. Only life and resting are reset, so callers set the fields they rely on.
        Piece p = pieces[nextPiece[kind.ordinal()]++];
        if (nextPiece[kind.ordinal()] == kind.end) nextPiece[kind.ordinal()] = kind.first;
        if (p.life <= 0f) livePieces++;
        p.life = life; p.resting = false;
        return p;
    }

    /** Deterministic integer hash for impact variation without RNG allocation. */
    private static float variation(int index) {
        // Multiplies by a fixed odd constant, folds the high bits into the low ones and keeps 16
        // bits, giving 0..1.
        int v = (index + 1) * -1640531527;
        v ^= v >>> 16;
        return (v & 0xffff) / 65535f;
    }

    boolean hasPieces() { return livePieces > 0; }

    /** Camera pitch offset from the current impact shake. */
    float cameraPitch() {
        // Oscillates with amplitude shake × 0.038 at 23 radians per second of shakeAge.
        return shake * 0.038f
            * (float) Math.sin(shakeAge * 23f);
    }

    /**
     * Only the amplitude is cleared; shakeAge restarts on the next stronger hit.
     */
    void resetCamera() { shake = 0f; }

    /** Integrate and settle all live pieces without per-frame allocation. */
    void advance(World world, float dt) {
        if (shake > 0.001f) {
            shakeAge += dt;
            // Exponential decay; dt 0.1 scales shake by about 0.52. Below 0.001 it stops aging but
            // keeps its value.
            shake *= (float) Math.exp(-6.5f * dt);
        }
        if (!hasPieces()) return;
        // Substeps of at most 1/120 s; dt 1/30 gives four steps.
        int steps = Math.max(1, (int) Math.ceil(dt * 120f));
        float h = dt / steps;
        for (Piece p : pieces) {
            if (p.life <= 0f) continue;
            // Life drops by the whole frame dt; the frame that reaches zero decrements livePieces
            // once and skips motion.
            p.life = Math.max(0f, p.life - dt);
            if (p.life == 0f) { livePieces--; continue; }
            p.touchDelay = Math.max(0f, p.touchDelay - dt);
            if (p.resting) continue;
            // Stains are projected once and then rest until their life ends.
            if (p.kind == PieceKind.STAIN) { settleStain(world, p); continue; }
            for (int i = 0; i < steps && !p.resting; i++) advancePiece(world, p, h);
        }
    }

    private void settleStain(World world, Piece p) {
        // Probes from 0.13 above. With no floor, or a floor more than 0.15 from the impact height,
        // the stain is dropped at once.
        float surface = world.floorBelow(p.x, p.z, p.y + 0.13f);
        if (!Float.isFinite(surface) || Math.abs(surface - p.y) > 0.15f) {
            p.life = 0f; livePieces--; return;
        }
        p.y = surface + 0.018f; float c = (float) Math.cos(p.angle);
        float s = (float) Math.sin(p.angle);
        for (int i = 0; i < STAIN_POINTS; i++) {
            float lx = STAIN_OUTLINE[i * 2] * p.radius;
            float lz = STAIN_OUTLINE[i * 2 + 1] * p.radius;
            float sx = p.x + c * lx - s * lz;
            float sz = p.z + s * lx + c * lz;
            // Outline points over a step or blocked by a contact collapse to the centre, so the
            // stain never hangs off an edge.
            float ground = world.floorBelow(sx, sz, surface + 0.13f);
            if (!Float.isFinite(ground) || Math.abs(ground - surface) > 0.14f
                || world.contactHeight(sx, sz, 0.028f, ground + 0.018f,
                    ground + 0.018f, ground + 0.08f, groundContact)) {
                sx = p.x; sz = p.z; ground = surface;
            }
            // Vertices sit 0.018 above the ground.
            p.stainVertices[i * 3] = sx; p.stainVertices[i * 3 + 1] = ground + 0.018f;
            p.stainVertices[i * 3 + 2] = sz;
        }
        p.resting = true;
    }

    private void advancePiece(World world, Piece p, float h) {
        float nextX = p.x + p.vx * h, nextZ = p.z + p.vz * h;
        // Velocity is updated before position, with gravity 9.5.
        p.vy -= 9.5f * h; float nextY = p.y + p.vy * h;
        float rr = p.radius;
        // A wall hit reverses the inward horizontal velocity with factor 1.26, so it bounces back
        // at 26 %, and cancels this substep's horizontal move.
        if (world.contactHeight(nextX, nextZ, rr, nextY - rr + 0.015f,
                nextY - rr, nextY + rr, groundContact)) {
            float bounce = p.vx * groundContact.nx + p.vz * groundContact.nz;
            if (bounce < 0f) {
                p.vx -= bounce * 1.26f * groundContact.nx;
                p.vz -= bounce * 1.26f * groundContact.nz;
            }
            nextX = p.x; nextZ = p.z; p.spin *= 0.62f;
        }
        // Probes from just above the piece's current top.
        float floor = world.floorBelow(nextX, nextZ, p.y + rr + 0.02f);
        if (p.kind == PieceKind.FRAGMENT) p.floor = floor;
        if (Float.isFinite(floor) && nextY < floor + rr) {
            nextY = floor + rr;
            // Only falls faster than 0.66 bounce: vy -2 becomes 0.54.
            p.vy = p.vy < -0.66f ? p.vy * -0.27f : 0f;
            p.vx *= 0.70f; p.vz *= 0.70f; p.spin *= 0.63f;
            // Rests once vertical speed is zero and horizontal speed is below about 0.21.
            p.resting = p.vy == 0f && p.vx * p.vx + p.vz * p.vz < 0.045f;
        }
        p.x = nextX; p.y = nextY; p.z = nextZ; p.angle += p.spin * h;
    }

    /** Kick live debris pieces that the moving vehicle sweeps through. */
    void disturbPieces(RideSystem.Vehicle vehicle, float px, float py,
            float pz, float dt) {
        // !(dt > 0f) also rejects NaN.
        if (!hasPieces() || !(dt > 0f)) return;
        // Vehicle velocity is derived from its previous position px, pz.
        float movementX = (vehicle.x - px) / dt;
        float movementZ = (vehicle.z - pz) / dt;
        float speed = (float) Math.hypot(movementX, movementZ);
        if (speed < 1.25f) return;
        // Kicked speed is min(0.56 × speed, 5.5); speed 20 gives scale 0.275.
        float scale = Math.min(0.56f, 5.5f / speed);
        // Only debris can be kicked.
        for (int i = PieceKind.DEBRIS.first; i < SPRAY_START; i++) {
            Piece p = pieces[i];
            // A piece must lie in a height band spanning both vehicle heights, from 0.12 below to
            // 0.95 above, and within its radius of the vehicle by gap2.
            if (p.life <= 0f || p.touchDelay > 0f
                || p.y < Math.min(vehicle.y, py) - 0.12f
                || p.y > Math.max(vehicle.y, py) + 0.95f
                || vehicle.gap2(p.x, p.z) > p.radius * p.radius)
                continue;
            p.resting = false; p.vx = movementX * scale;
            p.vz = movementZ * scale;
            p.vy = 0.65f + Math.min(2.2f, 0.14f * speed); p.spin += 3.6f;
            // 0.24 seconds of touchDelay prevents the same piece being kicked again on the next
            // frames.
            p.touchDelay = 0.24f;
        }
    }

    /**
     * Clamps to 0..1.
     */
    private static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
