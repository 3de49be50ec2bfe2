/*
 * Builds a time-driven pose for a body climbing over a rail. update takes a normalized time,
 * copies a 32-float source pose into uniforms, and blends hip, body, foot, arm and extra slots
 * toward scripted targets. The blend weight is an envelope that fades in and out, so early and
 * late times return the source pose nearly unchanged. It also fills hands with two wrist targets
 * on the rail top, each with a grip weight. Between calls the object keeps takeoff height, lead
 * side, a frozen rail depth and a latched support grip; a time that goes backwards, a zero time or
 * clearHands restarts that state.
 */
package ru.daltezo.walk;

final class FenceClimbPose {
    private static final float WRIST_HALF_SPAN = .196f;
    private static final float PALM_SURFACE_OFFSET = .016f;
    /**
     * Hip height above the takeoff ground; slot 9 and the hand origin treat uniforms[9] as an
     * offset from this rest height.
     */
    private static final float HIP_REST_Y = .9f;
    /**
     * Refilled from source on every update before any blending, so nothing from an earlier frame
     * carries over in these slots.
     */
    final float[] uniforms = new float[32];
    /**
     * Two groups of four, x, y, z and weight, starting at 0 and at 4; weights 3 and 7 are cleared
     * on every update and written only while a hand's own envelope is nonzero.
     */
    final float[] hands = new float[8];
    private float leadSide;
    /**
     * Infinity makes the next update's time compare lower, which forces the restart branch.
     */
    private float previousTime = Float.POSITIVE_INFINITY;
    private float takeoffY;
    private float nearRailZ;
    /**
     * Negative means no support grip is latched yet; once latched, the value can only fall until a
     * restart.
     */
    private float supportGrip = -1f;

    void clearHands() {
        hands[3] = hands[7] = 0f;
        // Resetting previousTime makes the next update reinitialise takeoff height, lead side and
        // grip latch.
        previousTime = Float.POSITIVE_INFINITY;
    }

    void update(float time, float[] source, float px, float py, float pz,
                float yaw, float railX, float railTopY, float railZ, float landingY) {
        // Negative or NaN times become 0, and anything above 1 is held at 1.
        float t = time >= 0f ? Math.min(time, 1f) : 0f;
        if (t < previousTime || t == 0f) {
            takeoffY = py;
            // Lead side is +1 when source slot 2 is at most slot 6, otherwise -1; it stays fixed
            // for the rest of the climb.
            leadSide = source[2] <= source[6] ? 1f : -1f;
            supportGrip = -1f;
        }
        // Takeoff height tracks the live height only through t = .16, then freezes as the ground
        // reference for crouch and foot lift.
        if (t <= .16f) takeoffY = py;
        previousTime = t;
        // source must hold at least 32 floats, otherwise arraycopy throws.
        System.arraycopy(source, 0, uniforms, 0, uniforms.length);
        hands[3] = hands[7] = 0f;
        // Fades in over t 0 to .15 and out over .893 to 1; at t = .075 the first ease gives .5, so
        // targets get half weight.
        float phase = ease(t, 0f, .15f) * (1f - ease(t, .893f, 1f));
        // With zero weight, uniforms stay an exact copy of source and both hand weights stay 0.
        if (phase == 0f) return;
        float cosYaw = (float) Math.cos(yaw), sinYaw = (float) Math.sin(yaw);
        // Rotates the rail offset into the body's yaw frame, so the rail's x and z are measured
        // from the body.
        float relativeRailX = cosYaw * (railX - px) + sinYaw * (railZ - pz);
        float relativeRailZ = -sinYaw * (railX - px) + cosYaw * (railZ - pz);
        // Rail depth is sampled only up to t = .48 and then frozen, which fixes where the lead
        // foot starts before the crest.
        if (t <= .48f) nearRailZ = relativeRailZ;
        float crouch = pulse(t, .04f, .200f, .390f);
        float reach = pulse(t, .07f, .278f, .490f);
        float overHold = ease(t, .310f, .408f) * (1f - ease(t, .520f, .675f));
        float spring = pulse(t, .365f, .580f, .815f);
        float land = pulse(t, .740f, .880f, 1f);
        float hipY = takeoffY + HIP_REST_Y - .205f * crouch;
        float crestHipY = railTopY + .245f + .055f * spring + .059f * pulse(t, .546f, .662f, .777f);
        float catchHipY = landingY + .700f + .200f * ease(t, .855f, 1f);
        // Hip height moves from crouch height to a crest above the rail top over .16 to .48, then
        // to a landing height over .665 to .895.
        hipY = mix(hipY, crestHipY, ease(t, .16f, .48f));
        hipY = mix(hipY, catchHipY, ease(t, .665f, .895f));
        blend(8, leadSide * (.059f * spring - .026f * crouch - .031f * land), phase);
        blend(9, hipY - py - HIP_REST_Y, phase);
        // Once the envelope fades, this keeps slot 9 shifted by the landing height difference so
        // the pose does not snap back to the takeoff ground.
        uniforms[9] += (landingY - py) * ease(t, .875f, .900f) * (1f - phase);
        blend(10, .043f * land - .061f * reach, phase);
        blend(11, leadSide * (.220f * spring - .040f * reach - .035f * land), phase);
        float bodyPitch = -.130f - .72f * reach - .45f * spring - .58f * overHold - .22f * land;
        float bodyYaw = leadSide * (.080f * reach - .28f * spring + .080f * land);
        float bodyRoll = leadSide * (-.070f * reach - .130f * spring + .225f * overHold - .075f * land);
        blend(12, bodyPitch, phase);
        blend(13, bodyYaw, phase);
        blend(14, bodyRoll, phase);
        blend(15, 0f, phase);
        blend(19, -.700f * bodyYaw, phase);
        blend(23, -.660f * bodyRoll, phase);
        blend(28, leadSide * (.110f * spring + .045f * reach + .070f * land), phase);
        blend(29, -.400f * bodyPitch, phase);
        blend(30, .016f * reach + .035f * spring - .024f * land, phase);
        blend(31, 0f, phase);
        placeFoot(0, 1f, t, phase, land, relativeRailX, relativeRailZ,
                py, railTopY, landingY);
        placeFoot(1, -1f, t, phase, land, relativeRailX, relativeRailZ,
                py, railTopY, landingY);
        balanceArm(16, 1f, reach, spring, land, phase);
        balanceArm(20, -1f, reach, spring, land, phase);
        // Both hands aim at the rail top raised by the palm offset, given relative to the current
        // height.
        targetHand(0, 1f, t, relativeRailX, railTopY + PALM_SURFACE_OFFSET - py, relativeRailZ);
        targetHand(4, -1f, t, relativeRailX, railTopY + PALM_SURFACE_OFFSET - py, relativeRailZ);
    }

    private void placeFoot(int side, float sign, float t, float phase, float land,
                           float railX, float railZ, float py,
                           float railTopY, float landingY) {
        // Only the foot whose sign matches leadSide takes the first branch of each timing choice.
        boolean lead = sign == leadSide;
        float forward = lead
                ? mix(nearRailZ - .080f, -.155f, ease(t, .345f, .520f))
                + .625f * ease(t, .399f, .645f)
                : -.470f + .240f * ease(t, .320f, .620f) + .610f * ease(t, .567f, .876f);
        float lift = lead
                ? ease(t, .152f, .425f)
                : .430f * ease(t, .205f, .365f) + .570f * ease(t, .425f, .624f);
        float settle = lead ? ease(t, .625f, .893f) : ease(t, .706f, .956f);
        // Ground under the foot goes from takeoff height to just above the rail top as it lifts,
        // then to landing height as it settles.
        float surfaceY = mix(mix(takeoffY, railTopY + (lead ? .195f : .199f), lift),
                landingY, settle);
        float spring = lead ? pulse(t, .190f, .425f, .690f) : pulse(t, .270f, .550f, .800f);
        float reach = lead ? pulse(t, .090f, .179f, .265f) : pulse(t, .160f, .271f, .370f);
        float flex = (.315f * spring - .270f * reach) * (1f - settle);
        float yaw = sign * (.043f + .120f * spring - .070f * land);
        float rollShift = FootPlacement.roll(flex);
        // Foot 0 writes slots 0 to 3 and foot 1 writes slots 4 to 7; slots 24 to 27 are picked by
        // side alone.
        int leg = side * 4;
        float lateral = (lead ? .119f : .145f) + .028f * spring +
                (lead ? .084f : .042f) * pulse(t, .227f, .392f, .548f) +
                (lead ? .121f : .139f) * pulse(t, .550f, .748f, .929f);
        blend(leg, railX + sign * lateral - (float) Math.sin(yaw) * rollShift, phase);
        blend(leg + 1, surfaceY - py + FootPlacement.sole(flex), phase);
        // Same landing carry-over as the hip, gated by this foot's settle instead of a fixed
        // window.
        uniforms[leg + 1] += (landingY - py) * settle * (1f - phase);
        blend(leg + 2, railZ - forward + (float) Math.cos(yaw) * rollShift, phase);
        blend(leg + 3, flex, phase);
        blend(side + 24, yaw, phase);
        float driveFold = (lead ? .970f : .930f) * ease(t, .085f, .180f);
        float release = lead ? ease(t, .649f, .755f) : ease(t, .715f, .908f);
        float feedFold = (lead ? .120f : .170f) * pulse(t, .421f, .525f, .573f);
        // A fold that ramps in early stays until release, while a short feed pulse adds the other
        // way near mid-climb.
        blend(side + 26, feedFold - driveFold * (1f - release), phase);
    }

    private void balanceArm(int index, float sign, float reach, float spring, float land, float phase) {
        // +1 for the arm on the lead side, -1 for the other, which shifts the lift and gather
        // weights.
        float leading = sign * leadSide;
        float liftForward = reach * .820f +
                (.580f + .220f * leading) * spring +
                .270f * land;
        float gather = 1.550f * reach + .200f + (.770f + .240f * leading) * spring +
                .980f * land;
        float inward = sign * (.050f + .050f * reach + .340f * spring + .180f * land);
        blend(index, liftForward, phase);
        blend(index + 1, gather, phase);
        blend(index + 2, inward, phase);
    }

    private void targetHand(int index, float side, float t, float railX, float railY,
                            float railZ) {
        // The non-lead hand is the support hand; its catch starts .018 later and its release
        // window runs later.
        boolean support = side != leadSide;
        float offset = support ? .018f : 0f;
        float from = support ? .527f : .350f;
        float to = support ? .617f : .448f;
        // For the lead hand at t = .126, the catch ease gives (.126 - .075) / .102 = .5, so the
        // weight is .5 before release begins.
        float phase = ease(t, .075f + offset, .177f + offset) * (1f - ease(t, from, to));
        if (phase == 0f) return;
        float wristX = railX + side * WRIST_HALF_SPAN;
        float localX = side * .180f;
        // Starts from a point .18 to the side and .565 along the angle in slot 12, then applies
        // slots 13 and 14 as rotations, using the hip slots just blended.
        float localY = (float) Math.cos(uniforms[12]) * .565f;
        float localZ = (float) Math.sin(uniforms[12]) * .565f;
        float yawCos = (float) Math.cos(uniforms[13]);
        float yawSin = (float) Math.sin(uniforms[13]);
        float rollCos = (float) Math.cos(uniforms[14]);
        float rollSin = (float) Math.sin(uniforms[14]);
        float shiftedX = localX * yawCos - localZ * yawSin;
        float originX = uniforms[8] + shiftedX * rollCos - localY * rollSin;
        float originY = uniforms[9] + HIP_REST_Y + uniforms[30] +
                shiftedX * rollSin + localY * rollCos;
        float originZ = uniforms[10] + localX * yawSin + localZ * yawCos;
        float dx = wristX - originX;
        float dy = railY - originY;
        float dz = railZ - originZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Grip is 0 below .101 or beyond .643, and 1 between .145 and .594.
        float gripped = ease(distance, .101f, .145f) * (1f - ease(distance, .594f, .643f));
        // After t = .2, once the support grip reaches .995 it latches, and later frames can only
        // lower it.
        if (support && t >= .200f) {
            if (supportGrip >= 0f) {
                supportGrip = Math.min(supportGrip, gripped);
                gripped = supportGrip;
            } else if (gripped >= .995f) {
                supportGrip = gripped;
            }
        }
        hands[index] = wristX;
        hands[index + 1] = railY;
        hands[index + 2] = railZ;
        hands[index + 3] = phase * gripped;
    }

    private void blend(int index, float target, float phase) {
        uniforms[index] = mix(uniforms[index], target, phase);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float ease(float t, float from, float to) {
        // Smoothstep over [from, to]; at the midpoint it returns .5 and outside the range 0 or 1.
        t = Math.max(0f, Math.min(1f, (t - from) / (to - from)));
        return t * t * (3f - 2f * t);
    }

    private static float pulse(float t, float start, float middle, float end) {
        // Rises to 1 at middle and falls back to 0 at end, staying 0 outside start to end.
        return ease(t, start, middle) * (1f - ease(t, middle, end));
    }
}
