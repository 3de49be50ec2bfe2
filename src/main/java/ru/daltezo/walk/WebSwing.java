/*
 * Runs a rope swing for a runner, using anchor points read from the web-anchors.json asset.
 * control handles the held or released input: it picks an anchor through attach, making the runner
 * jump if it is on the ground, or while attached it calls checkTransfer to hop to an anchor
 * further ahead. steer adds input-driven acceleration across the rope and reels the rope in,
 * shortening length. finishStep then pulls the runner back to length, and releases when the line
 * is blocked, overstretched or the runner stays grounded. The anchor fields, length, reelSpeed and
 * the countdown timers are shared across these calls.
 */
package ru.daltezo.walk;

import android.content.Context;

import org.json.JSONArray;

final class WebSwing {
    /**
     * Height above runner.y where the rope meets the body; every distance to an anchor is measured
     * from this point.
     */
    static final float HAND_HEIGHT = 1.39f;

    private static final float RAY_INTERVAL = 0.12f;
    private static final float MIN_LENGTH = 2.7f;
    /**
     * Limit on both the per-axis and the straight-line distance to a usable anchor.
     */
    private static final float REACH = 54f;
    private static final float REEL_SPEED = 2.1f;
    private static final float MAX_REEL_SPEED = 18.8f;
    private static final float MAX_TENSION_ACCEL = 14.5f;
    private static final float TRANSFER_DELAY = 0.38f;
    private static final float RETRY_DELAY = 0.13f;
    /**
     * Only this many top-scoring anchors are kept for the costlier collision tests.
     */
    private static final int SHORTLIST = 18;
    /**
     * Each anchor is five floats: x, y, z, then a horizontal vector that attach dots with the
     * runner-to-anchor offset.
     */
    private static final int STRIDE = 5;

    private final World world;
    private final float[] anchors;
    private final float[] scores = new float[SHORTLIST];
    /**
     * Kept in step with scores, sorted from best to worst; holds offsets into anchors.
     */
    private final int[] candidates = new int[SHORTLIST];
    private final World.Contact contact = new World.Contact();
    float anchorX;
    float anchorY;
    float anchorZ;
    float length;
    /**
     * Offset into anchors (a multiple of STRIDE) of the current anchor, or -1; attach skips it, so
     * a transfer always picks a different anchor.
     */
    private int anchorIndex = -1;
    private boolean attached;
    private float reelSpeed;
    /**
     * transferCheck, rayCheck, retry and groundGrace are countdowns in seconds, reduced by delta.
     */
    private float transferCheck;
    private float rayCheck;
    private float retry;
    private float groundGrace;

    WebSwing(Context context, World world) throws Exception {
        this.world = world;
        // Each row must hold at least STRIDE numbers; otherwise getDouble throws and the
        // constructor fails.
        JSONArray data = new JSONArray(World.text(context, "web-anchors.json"));
        anchors = new float[data.length() * STRIDE];
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.getJSONArray(i);
            for (int field = 0; field < STRIDE; field++) {
                anchors[i * STRIDE + field] = (float) row.getDouble(field);
            }
        }
    }

    boolean attached() {
        return attached;
    }

    /**
     * Leaves retry untouched, so callers decide whether a new attach waits.
     */
    void release() {
        attached = false;
        anchorIndex = -1;
        reelSpeed = 0f;
        transferCheck = rayCheck = groundGrace = 0f;
    }

    void control(Runner runner, boolean down, float directionX, float directionZ, float delta) {
        if (!down) {
            release();
            retry = 0f;
            return;
        }
        if (runner.fallen || runner.climb.active()) {
            release();
            return;
        }
        // The negated comparison also rejects NaN as well as zero or negative steps.
        if (!(delta > 0f) || !Float.isFinite(delta)) {
            return;
        }
        // Aims along the input when it is meaningful, otherwise along the heading; heading 0 gives
        // direction (0, -1).
        float speed = (float) Math.hypot(directionX, directionZ);
        if (speed > .05f && Float.isFinite(speed)) {
            directionX /= speed;
            directionZ /= speed;
        } else {
            directionX = (float) Math.sin(runner.heading);
            directionZ = -(float) Math.cos(runner.heading);
        }
        if (attached) {
            checkTransfer(runner, directionX, directionZ, delta);
            return;
        }
        // Limits attach attempts to one per RETRY_DELAY; at delta 0.016 the retry reaches zero on
        // the ninth frame after an attempt.
        retry = Math.max(0f, retry - delta);
        if (retry > 0f) {
            return;
        }
        retry = RETRY_DELAY;
        // NEGATIVE_INFINITY turns off the forward filter in attach; the 0.2 s groundGrace keeps
        // finishStep from releasing before the jump leaves the ground.
        if (attach(runner, directionX, directionZ, Float.NEGATIVE_INFINITY) && runner.grounded) {
            groundGrace = .20f;
            runner.jump(directionX, directionZ);
        }
    }

    /**
     * Airborne only, every RAY_INTERVAL: if the anchor is no longer far enough ahead, looks for
     * one further on. For example, with forward 8 and forward speed 10, the threshold is 10*0.68+5
     * = 11.8, so it searches for anchors at least 13 ahead.
     */
    private void checkTransfer(Runner runner, float directionX, float directionZ, float delta) {
        if (runner.grounded) {
            return;
        }
        transferCheck -= delta;
        if (transferCheck > 0f) {
            return;
        }
        transferCheck = RAY_INTERVAL;
        float forward = (anchorX - runner.x) * directionX + (anchorZ - runner.z) * directionZ;
        float forwardSpeed = runner.vx * directionX + runner.vz * directionZ;
        if (!(forward > Math.max(0f, forwardSpeed) * .68f + 5f)) {
            float minimum = Math.max(5f, forward + 5f);
            if (attach(runner, directionX, directionZ, minimum)) {
                return;
            }
            // The rope is dropped only when no new anchor was found and the anchor lies well
            // behind while the runner still moves forward.
            if (forward < -3.2f && forwardSpeed > 3.2f) {
                releaseForRetry();
            }
        }
    }

    /**
     * Two passes. The first filters every anchor by range, facing, direction and approach speed,
     * and insertion-sorts the survivors by score. The second walks the shortlist best first and
     * takes the first anchor whose pull fits the collision tests and whose line is clear. It sets
     * all the rope state on success.
     */
    private boolean attach(Runner runner, float directionX, float directionZ, float minimumForward) {
        boolean transfer = attached;
        float handY = runner.y + HAND_HEIGHT;
        float speed = distance(runner.vx, runner.vy, runner.vz);
        int visible = 0;
        for (int index = 0; index < anchors.length; index += STRIDE) {
            if (index == anchorIndex) {
                continue;
            }
            float dx = anchors[index] - runner.x;
            float dy = anchors[index + 1] - handY;
            float dz = anchors[index + 2] - runner.z;
            // Cheap box test before the squared distance; anchors must sit 1.3 to 34 above the
            // hands.
            if (dy < 1.3f || dy > 34f || Math.abs(dx) > REACH || Math.abs(dz) > REACH) {
                continue;
            }
            float distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared < 9f || distanceSquared > REACH * REACH) {
                continue;
            }
            float inwardFacing = anchors[index + 3] * dx + anchors[index + 4] * dz;
            if (inwardFacing > .14f) {
                continue;
            }
            float forward = dx * directionX + dz * directionZ;
            if (forward < minimumForward) {
                continue;
            }
            float horizontal = (float) Math.hypot(dx, dz);
            // Cosine of the horizontal angle to the chosen direction; an anchor straight overhead
            // counts as fully ahead.
            float aim = horizontal > .05f ? forward / horizontal : 1f;
            if (aim < -.10f) {
                continue;
            }
            float distance = (float) Math.sqrt(distanceSquared);
            // Speed along the line toward the anchor; a transfer skips anchors the runner is
            // moving away from faster than max(2.2, 24% of speed).
            float closing = (runner.vx * dx + runner.vy * dy + runner.vz * dz) / distance;
            if (transfer && closing < -Math.max(2.2f, speed * .24f)) {
                continue;
            }
            // For example, aim 1, height 10 and distance 20 give 2.6 + 0.39 - 0.7 = 2.29; higher
            // anchors gain at most 0.66.
            float score = aim * 2.6f + Math.min(dy * .039f, .66f) - distance * .035f;
            if (transfer) {
                score += Math.min(closing, 10f) * .045f;
            }
            // When the list is full, the worst entry is overwritten; the strict comparison keeps
            // earlier anchors ahead on equal scores.
            if (visible == SHORTLIST && score <= scores[SHORTLIST - 1]) {
                continue;
            }
            int insert = Math.min(visible, SHORTLIST - 1);
            while (insert > 0 && scores[insert - 1] < score) {
                scores[insert] = scores[insert - 1];
                candidates[insert] = candidates[insert - 1];
                insert--;
            }
            scores[insert] = score;
            candidates[insert] = index;
            visible = Math.min(SHORTLIST, visible + 1);
        }
        for (int slot = 0; slot < visible; slot++) {
            int index = candidates[slot];
            float anchorX = anchors[index];
            float anchorY = anchors[index + 1];
            float anchorZ = anchors[index + 2];
            float spanX = anchorX - runner.x;
            float spanY = anchorY - handY;
            float spanZ = anchorZ - runner.z;
            float distance = distance(spanX, spanY, spanZ);
            // Tests a 0.22 step toward the anchor; a first attach with foodCourtDeparture set
            // skips this test.
            float scale = .22f / distance;
            if ((!transfer && runner.foodCourtDeparture
                    || fitsCorrection(runner, spanX * scale, spanY * scale, spanZ * scale))
                && clearLine(runner.x, handY, runner.z, anchorX, anchorY, anchorZ)) {
                // Transfers also need a clear line from where the runner will be 0.13 s later.
                if (transfer && !clearLine(runner.x + runner.vx * .13f, handY + runner.vy * .13f,
                        runner.z + runner.vz * .13f, anchorX, anchorY, anchorZ)) {
                    continue;
                }
                this.anchorX = anchorX;
                this.anchorY = anchorY;
                this.anchorZ = anchorZ;
                anchorIndex = index;
                // Transfers get 0.35 of slack so the new rope does not start out taut.
                length = distance + (transfer ? .35f : 0f);
                rayCheck = RAY_INTERVAL;
                transferCheck = TRANSFER_DELAY;
                reelSpeed = 0f;
                attached = true;
                return true;
            }
        }
        return false;
    }

    private boolean clearLine(float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // Samples roughly every 0.42 along the segment, excluding both ends; segments no longer
        // than 0.42 test no points and count as clear.
        int samples = Math.max(1, (int) Math.ceil(distance(dx, dy, dz) / .42f));
        for (int sample = 1; sample < samples; sample++) {
            float t = sample / (float) samples;
            if (world.solidAt(x1 + dx * t, z1 + dz * t, .075f, y1 + dy * t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes the runner with 6.2 per unit of input, minus a damping of sideways drift, and keeps
     * only the part across the rope. Speed is capped at 22, then the rope is reeled in.
     */
    void steer(Runner runner, float desiredX, float desiredZ, float delta) {
        if (!attached || runner.grounded || !(delta > 0f)) {
            return;
        }
        float pendulumX = runner.x - anchorX;
        float pendulumY = runner.y + HAND_HEIGHT - anchorY;
        float pendulumZ = runner.z - anchorZ;
        float pendulumLength = distance(pendulumX, pendulumY, pendulumZ);
        if (pendulumLength < .01f) {
            return;
        }
        float accelerationX = desiredX * 6.2f;
        float accelerationZ = desiredZ * 6.2f;
        float inputLength = (float) Math.hypot(desiredX, desiredZ);
        if (inputLength > .05f) {
            float sideX = -desiredZ / inputLength;
            float sideZ = desiredX / inputLength;
            float sideVelocity = runner.vx * sideX + runner.vz * sideZ;
            float damping = Math.max(-8f, Math.min(8f, sideVelocity * 1.9f)) * Math.min(1f, inputLength);
            accelerationX -= sideX * damping;
            accelerationZ -= sideZ * damping;
        }
        // Dividing by the squared length lets the subtraction below remove the full along-rope
        // part of the acceleration.
        float radialAcceleration = (accelerationX * pendulumX + accelerationZ * pendulumZ)
            / (pendulumLength * pendulumLength);
        runner.vx += (accelerationX - pendulumX * radialAcceleration) * delta;
        runner.vy -= pendulumY * radialAcceleration * delta;
        runner.vz += (accelerationZ - pendulumZ * radialAcceleration) * delta;
        float speed = distance(runner.vx, runner.vy, runner.vz);
        if (speed > 22f) {
            float scale = 22f / speed;
            runner.vx *= scale;
            runner.vy *= scale;
            runner.vz *= scale;
        }
        float radialSpeed = -(runner.vx * pendulumX + runner.vy * pendulumY + runner.vz * pendulumZ) / pendulumLength;
        float reel = Math.min(MAX_REEL_SPEED, Math.max(0f, radialSpeed) + REEL_SPEED);
        // Reel rate is REEL_SPEED plus any inward radial speed, capped at MAX_REEL_SPEED, and
        // limited so length stays at MIN_LENGTH or more; at length 3.0 and delta 0.02 the limit is
        // 0.3/0.02 = 15.
        reelSpeed = Math.min(reel, Math.max(0f, length - MIN_LENGTH) / delta);
        length -= reelSpeed * delta;
    }

    void finishStep(Runner runner, float delta) {
        if (!attached) {
            return;
        }
        if (runner.fallen || runner.climb.active()) {
            release();
            return;
        }
        // Standing on ground releases only once groundGrace runs out; airborne frames reset it.
        if (runner.grounded) {
            groundGrace -= delta;
            if (groundGrace <= 0f) {
                releaseForRetry();
            }
            return;
        }
        groundGrace = 0f;
        rayCheck -= delta;
        if (rayCheck <= 0f) {
            rayCheck = RAY_INTERVAL;
            if (!clearLine(runner.x, runner.y + HAND_HEIGHT, runner.z, anchorX, anchorY, anchorZ)) {
                releaseForRetry();
                return;
            }
        }
        float pendulumX = runner.x - anchorX;
        float pendulumY = runner.y + HAND_HEIGHT - anchorY;
        float pendulumZ = runner.z - anchorZ;
        float pendulumLength = distance(pendulumX, pendulumY, pendulumZ);
        // A slack rope applies no force.
        if (pendulumLength < length || pendulumLength < .01f) {
            return;
        }
        float overstretch = pendulumLength - length;
        // A stretch beyond 0.18 is treated as a snag and the rope is dropped instead of yanking
        // the runner.
        if (overstretch > .18f) {
            releaseForRetry();
            return;
        }
        float correction = overstretch / pendulumLength;
        float deltaX = -pendulumX * correction;
        float deltaY = -pendulumY * correction;
        float deltaZ = -pendulumZ * correction;
        if (!fitsCorrection(runner, deltaX, deltaY, deltaZ)) {
            releaseForRetry();
            return;
        }
        runner.x += deltaX;
        runner.y += deltaY;
        runner.z += deltaZ;
        float radialSpeed = (runner.vx * pendulumX + runner.vy * pendulumY + runner.vz * pendulumZ) / pendulumLength;
        // Removes outward radial velocity plus the reel rate, at most MAX_TENSION_ACCEL*delta per
        // step; at delta 0.02 that is 0.29.
        float correctionMagnitude = Math.min(MAX_TENSION_ACCEL * delta, Math.max(0f, reelSpeed + radialSpeed)) / pendulumLength;
        runner.vx -= pendulumX * correctionMagnitude;
        runner.vy -= pendulumY * correctionMagnitude;
        runner.vz -= pendulumZ * correctionMagnitude;
        // Keeps the runner's horizontal speed in step with the changed velocity.
        runner.speed = (float) Math.hypot(runner.vx, runner.vz);
    }

    /**
     * Like release, but holds off the next attach for RETRY_DELAY.
     */
    private void releaseForRetry() {
        release();
        retry = RETRY_DELAY;
    }

    private boolean fitsCorrection(Runner runner, float deltaX, float deltaY, float deltaZ) {
        // Samples every 0.19 up to and including the end point. Each point fails if the floor
        // within 0.28 rises above the feet, or if World.contactHeight reports a contact over a
        // 1.85 tall body.
        int samples = Math.max(1, (int) Math.ceil(distance(deltaX, deltaY, deltaZ) / .19f));
        for (int sample = 1; sample <= samples; sample++) {
            float t = sample / (float) samples;
            float x = runner.x + deltaX * t;
            float y = runner.y + deltaY * t;
            float z = runner.z + deltaZ * t;
            if (world.floorBelow(x, z, y + .035f, .28f) > y + .015f
                || world.contactHeight(x, z, .28f, y + .035f, y, y + 1.85f, contact)) {
                return false;
            }
        }
        return true;
    }

    private static float distance(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
