/*
 * Runs a fence vault as a scripted move over normalized progress from 0 to 1, spread over 1.32
 * seconds. begin() picks the rail the runner is heading into and finds a standing spot on each
 * side. It checks the lift height, then sweeps the whole path in 168 steps before it marks the
 * climb active. Each frame, advance() moves the runner to the next sampled point and cancels if
 * that step's sweep is blocked. sample() computes the approach, lift, cross and drop phases and
 * writes them into the shared nextX/Y/Z fields, which findStance() also writes.
 */
package ru.daltezo.walk;

final class FenceClimb {
    private static final float DURATION = 1.32f;
    private static final float END_MARGIN = .45f;
    /**
     * Phase ends as fractions of progress: approach up to 0.16, lift up to 0.48, cross up to 0.76,
     * then the drop to the landing.
     */
    private static final float APPROACH_END = .16f;
    private static final float LIFT_END = .48f;
    private static final float CROSS_END = .76f;
    private static final int PATH_SAMPLES = 168;

    private final World world;
    private final World.Contact contact = new World.Contact();
    private boolean active;
    private float progress;
    private float startX;
    private float startY;
    private float startZ;
    private float startHeading;
    private float approachX;
    private float approachY;
    private float approachZ;
    private float landingX;
    private float landingY;
    private float landingZ;
    private float railX;
    private float railY;
    private float railZ;
    private float liftY;
    private float turn;
    private float initialApproach;
    /**
     * Scratch output of sample() and findStance(), read right after each call and overwritten by
     * the next one.
     */
    private float nextX;
    private float nextY;
    private float nextZ;
    private Obstruction obstruction;

    FenceClimb(World world) {
        this.world = world;
    }

    boolean active() {
        return active;
    }

    float progress() {
        return progress;
    }

    float railX() {
        return railX;
    }

    float railY() {
        return railY;
    }

    float railZ() {
        return railZ;
    }

    float landingY() {
        return landingY;
    }

    float safeX() {
        return beyondRail() ? landingX : startX;
    }

    float safeY() {
        return beyondRail() ? landingY : startY;
    }

    float safeZ() {
        return beyondRail() ? landingZ : startZ;
    }

    float safeHeading() {
        return beyondRail() ? startHeading + turn : startHeading;
    }

    /**
     * At 0.62 the cross phase is halfway done (smooth((0.62-0.48)/0.28) = smooth(0.5) = 0.5), so a
     * cancel from here on puts the runner on the landing side.
     */
    private boolean beyondRail() {
        return progress >= .62f;
    }

    boolean begin(Runner runner, float moveX, float moveZ, Obstruction blocked) {
        if (active || world.climbFences.length == 0 || world.interiorAt(runner.x, runner.z)) return false;
        float forwardX = (float) Math.sin(runner.heading);
        float forwardZ = -(float) Math.cos(runner.heading);
        float inputLength = (float) Math.hypot(moveX, moveZ);
        // Stick input shorter than 0.17, or non-finite, falls back to body facing and shortens the
        // reach from 1.09 to 0.74.
        boolean hasInput = inputLength > .17f && Float.isFinite(inputLength);
        float stickX = hasInput ? moveX / inputLength : forwardX;
        float stickZ = hasInput ? moveZ / inputLength : forwardZ;
        float bestFront = hasInput ? 1.09f : .74f;
        Rail chosen = null;
        float crossX = 0f;
        float crossZ = 0f;
        float grip = 0f;
        for (Rail rail : world.climbFences) {
            if (rail.solid.breakable != null && rail.solid.breakable.broken) continue;
            // across is the signed distance from the rail line, and candidate is the unit normal
            // pointing from the runner's side across the rail.
            float across = (runner.x - rail.x) * -rail.tz + (runner.z - rail.z) * rail.tx;
            float normalSign = across >= 0f ? 1f : -1f;
            float candidateX = rail.tz * normalSign;
            float candidateZ = -rail.tx * normalSign;
            float facing = stickX * candidateX + stickZ * candidateZ;
            // Stick within about 44° and body within about 69.5° of the crossing direction.
            if (facing < .72f) continue;
            float facingIntent = forwardX * candidateX + forwardZ * candidateZ;
            if (facingIntent < .35f) continue;
            float width = rail.halfWidth + .28f;
            // Skips rails the runner already overlaps: half-width plus body radius 0.28.
            if (Math.abs(across) < width - .006f) continue;
            // Distance along the stick to the rail centerline; slanted input lengthens it, e.g.
            // across 0.6 with facing 0.8 gives 0.75. The negated test also rejects NaN, and
            // bestFront shrinking makes the nearest rail win.
            float distance = Math.abs(across) / facing;
            if (!(distance < bestFront)) continue;
            float hitX = runner.x + stickX * distance - rail.x;
            float hitZ = runner.z + stickZ * distance - rail.z;
            float slide = hitX * rail.tx + hitZ * rail.tz;
            // The point where the stick path meets the rail must lie at least 0.45 from either
            // end.
            if (slide < END_MARGIN || slide > rail.length - END_MARGIN) continue;
            bestFront = distance;
            chosen = rail;
            crossX = candidateX;
            crossZ = candidateZ;
            grip = slide;
        }
        if (chosen == null) return false;

        startX = runner.x;
        startY = runner.y;
        startZ = runner.z;
        startHeading = runner.heading;
        railX = chosen.x + chosen.tx * grip;
        railZ = chosen.z + chosen.tz * grip;
        float top = chosen.solid.railTop(railX, railZ);
        // gripHeight is measured up from the base of the solid, not from its top.
        railY = top - chosen.solid.height + chosen.gripHeight;

        float standDistance = chosen.halfWidth + .28f + .07f;
        obstruction = blocked;
        // The approach spot may differ by at most 0.19 from the runner's height, and the landing
        // by at most 0.58 from the approach floor.
        if (!findStance(-crossX, -crossZ, standDistance, startY, .19f)) {
            obstruction = null;
            return false;
        }
        approachX = nextX;
        approachY = nextY;
        approachZ = nextZ;
        if (!findStance(crossX, crossZ, standDistance, approachY, .58f)) {
            obstruction = null;
            return false;
        }
        landingX = nextX;
        landingY = nextY;
        landingZ = nextZ;
        liftY = top + .085f;
        // E.g. top 1.0 with floors 0 and 0.3: liftY 1.085 clears the higher floor by 0.785 and is
        // 1.085 above the lower, within 1.49.
        if (!(liftY - Math.max(approachY, landingY) >= .2f
                && liftY - Math.min(approachY, landingY) <= 1.49f)) {
            obstruction = null;
            return false;
        }
        float target = (float) Math.atan2(crossX, -crossZ);
        // Wrapped into -π..π so the runner turns the short way.
        turn = (float) Math.atan2(Math.sin(target - startHeading), Math.cos(target - startHeading));
        float dx = approachX - startX;
        float dz = approachZ - startZ;
        float approachLength = dx * dx + dz * dz;
        // 0.2112 is DURATION × APPROACH_END, the approach time, so this is the fraction of the
        // approach that current velocity would cover then; e.g. 2 m/s straight at a spot 0.3 away
        // gives 1.408.
        initialApproach = approachLength > .004f
                ? Math.max(0f, Math.min(1.5f, (runner.vx * dx + runner.vz * dz) * .2112f / approachLength))
                : 0f;

        float oldX = startX;
        float oldY = startY;
        float oldZ = startZ;
        // A blocked segment anywhere aborts before the climb becomes active.
        for (int i = 1; i <= PATH_SAMPLES; i++) {
            sample(i / (float) PATH_SAMPLES);
            if (!clearSweep(oldX, oldY, oldZ)) {
                obstruction = null;
                return false;
            }
            oldX = nextX;
            oldY = nextY;
            oldZ = nextZ;
        }
        progress = 0f;
        active = true;
        return true;
    }

    private boolean findStance(float normalX, float normalZ, float minimumDistance,
                               float referenceY, float maxFloorStep) {
        // Searches outward in 0.035 steps up to 0.62, so the nearest clear spot wins; the negated
        // floor test rejects NaN.
        for (float distance = minimumDistance; distance <= .62f; distance += .035f) {
            float x = railX + normalX * distance;
            float z = railZ + normalZ * distance;
            float floor = world.floorNear(x, z, referenceY);
            if (!(Math.abs(floor - referenceY) <= maxFloorStep)) continue;
            if (!clearBody(x, z, .301f, floor, floor + 1.85f)) continue;
            nextX = x;
            nextY = floor;
            nextZ = z;
            return true;
        }
        return false;
    }

    private boolean clearSweep(float oldX, float oldY, float oldZ) {
        // A circle at the segment midpoint with radius 0.28 plus half the segment length covers
        // both endpoints.
        float x = (nextX + oldX) * .5f;
        float z = (nextZ + oldZ) * .5f;
        float radius = .28f + (float) Math.hypot(nextX - oldX, nextZ - oldZ) * .5f;
        float low = Math.min(oldY, nextY);
        float high = Math.max(oldY, nextY);
        return clearBody(x, z, radius, low, high + 1.85f);
    }

    private boolean clearBody(float x, float z, float radius, float low, float high) {
        // A floor more than 0.028 above the low end blocks, and contact depth up to 0.002 counts
        // as grazing.
        if (world.interiorAt(x, z) || world.floor(x, z) > low + .028f) return false;
        if (obstruction != null && obstruction.blocked(x, z, radius)) return false;
        if (world.contactHeight(x, z, radius, low + .028f, low, high, contact)
                && !(contact.depth <= .002f)) return false;
        return true;
    }

    void advance(Runner runner, float delta) {
        // Velocities below divide by delta, so delta must be above zero.
        float next = Math.min(1f, progress + delta / DURATION);
        sample(next);
        // Sweeps from the runner's actual position, so anything that has entered the path since
        // begin() cancels the climb.
        if (!clearSweep(runner.x, runner.y, runner.z)) {
            cancel(runner);
            return;
        }
        runner.vx = (nextX - runner.x) / delta;
        runner.vz = (nextZ - runner.z) / delta;
        runner.vy = (nextY - runner.y) / delta;
        runner.x = nextX;
        runner.y = nextY;
        runner.z = nextZ;
        // The heading turn finishes at the end of the approach phase.
        runner.heading = startHeading + turn * smooth(Math.min(1f, next / APPROACH_END));
        progress = next;
        if (next >= 1f) finish(runner);
    }

    void cancel(Runner runner) {
        // Does nothing when idle; otherwise returns to start or landing by beyondRail().
        if (!active) return;
        runner.x = safeX();
        runner.y = safeY();
        runner.z = safeZ();
        runner.heading = safeHeading();
        finish(runner);
    }

    private void finish(Runner runner) {
        active = false;
        obstruction = null;
        runner.grounded = true;
        runner.vx = runner.vy = runner.vz = 0f;
    }

    /** Phases: step up to the rail, lift to its top, cross over, drop to the landing. */
    private void sample(float value) {
        if (value <= APPROACH_END) {
            float part = value / APPROACH_END;
            // When stepping up onto a ledge, the runner rises in the first 28% and moves after
            // 27%; otherwise it moves first and changes height in the last 27%.
            boolean ledge = approachY - startY > .025f;
            float travel = ledge ? Math.max(0f, (part - .27f) / .73f) : part;
            float inverse = 1f - travel;
            // The momentum term t(1-t)² is zero at both ends, so the endpoints hold while the
            // start keeps the runner's speed.
            float approach = smooth(travel) + initialApproach * travel * inverse * inverse;
            float heightT = ledge ? smooth(Math.min(1f, part / .28f))
                    : smooth(Math.max(0f, (part - .73f) / .27f));
            nextX = mix(startX, approachX, approach);
            nextZ = mix(startZ, approachZ, approach);
            nextY = mix(startY, approachY, heightT);
            return;
        }
        if (value <= LIFT_END) {
            nextX = approachX;
            nextZ = approachZ;
            nextY = mix(approachY, liftY, smooth((value - APPROACH_END) / (LIFT_END - APPROACH_END)));
            return;
        }
        if (value <= CROSS_END) {
            float part = smooth((value - LIFT_END) / (CROSS_END - LIFT_END));
            nextX = mix(approachX, landingX, part);
            nextZ = mix(approachZ, landingZ, part);
            // A small arch peaking 0.035 above liftY at mid-cross.
            nextY = liftY + .14f * part * (1f - part);
            return;
        }
        nextX = landingX;
        nextZ = landingZ;
        nextY = mix(liftY, landingY, smooth((value - CROSS_END) / (1f - CROSS_END)));
    }

    private static float mix(float from, float to, float amount) {
        return (to - from) * amount + from;
    }

    private static float smooth(float value) {
        // Smoothstep: 0 maps to 0 and 1 to 1 with flat ends, and 0.5 stays 0.5.
        return value * value * (3f - 2f * value);
    }

    /**
     * A caller-supplied extra blocking test, checked in clearBody.
     */
    interface Obstruction {
        boolean blocked(float x, float z, float radius);
    }

    static final class Rail {
        final World.Solid solid;
        final float x;
        final float z;
        final float length;
        final float tx;
        final float tz;
        final float gripHeight;
        final float halfWidth;

        Rail(World.Solid solid, float startX, float startZ, float endX, float endZ,
             float gripHeight, float halfWidth) {
            this.solid = solid;
            this.x = startX;
            this.z = startZ;
            this.length = (float) Math.hypot(endX - startX, endZ - startZ);
            // Endpoints must differ; a zero length makes the tangent non-finite.
            this.tx = (endX - startX) / length;
            this.tz = (endZ - startZ) / length;
            this.gripHeight = gripHeight;
            this.halfWidth = halfWidth;
        }
    }
}
