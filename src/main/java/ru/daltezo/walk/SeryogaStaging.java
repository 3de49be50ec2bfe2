/*
 * Scripts a timed seated scene at a fixed world anchor. sample turns local time into the
 * cigarette's tip, direction, grip and glow. gesture turns the same time into an actor's crouch,
 * cheer, look and head pitch. camera blends a scripted shot into the live camera. Each phase is an
 * eased window on local time. sample must run first each frame, because gesture and heroCoverage
 * read the time it stores.
 */
package ru.daltezo.walk;

/** Timeline of the seated cigarette scene: cigarette pose, gestures and camera. */
final class SeryogaStaging {
    private static final float X = 8.05f;
    private static final float Z = 198.62f;
    static final float PASSER_X = -0.72f;
    static final float PASSER_Z = -0.09f;
    static final float PASSER_HEADING = (float) Math.PI / 2f;

    static final float SEAT_X = -0.034f;
    static final float SEAT_Z = -0.047f;
    static final float SEAT_HEADING = 2.61f;
    static final float CIGARETTE_LENGTH = 0.109f;
    private static final float CONTACT_X = -0.154f;
    private static final float CONTACT_Z = 0.116f;

    int passerId = -1;
    float time;
    boolean cigaretteVisible;
    float tipX, tipY, tipZ;
    float axisX, axisY;
    float gripX, gripY, gripZ;
    float ember, headPitch, armWeight;

    void clear() {
        passerId = -1;
        cigaretteVisible = false;
        headPitch = 0f;
        ember = armWeight = 0f;
    }

    void sample(float localTime, float floor) {
        time = localTime;
        cigaretteVisible = true;
        float seated = ease(0.25f, 2.42f, localTime);
        float bark = ease(2.98f, 3.27f, localTime) * (1f - ease(4.32f, 5.35f, localTime));
        float transfer = ease(5.49f, 5.78f, localTime);
        float receive = ease(6.01f, 6.26f, localTime);
        // Tilt eases from 0.36 rad to 0.97 while seating, then to 0.018 on receive; the tip's x
        // slides toward CONTACT_X, and its height drops by 0.25 while seating and rises 0.055 with
        // bark.
        float tilt = mix(mix(0.36f, 0.97f, seated), 0.018f, receive);
        float x = mix(mix(-0.305f, CONTACT_X, seated) - 0.033f * bark, CONTACT_X, transfer);
        float z = CONTACT_Z;
        tipX = X + x;
        tipZ = Z + z;
        // axis is the unit direction along the cigarette in the x-y plane.
        axisX = (float) Math.cos(tilt);
        axisY = -(float) Math.sin(tilt);
        // tipFloor lifts the final tip height above 0.896 by the larger of two small offsets taken
        // from the current axis.
        float tipFloor = Math.max(axisX * 0.0054f, axisX * 0.0064f + axisY * 0.009f);
        tipY = floor + mix(mix(1.279f, 1.029f, seated) + 0.055f * bark, 0.896f + tipFloor,
                transfer);
        // The grip sits CIGARETTE_LENGTH behind the tip along the axis, at the same z.
        gripX = tipX - axisX * CIGARETTE_LENGTH;
        gripY = tipY - axisY * CIGARETTE_LENGTH;
        gripZ = tipZ;
        // ember and armWeight fall from 1 to 0 over 5.76–5.85 and 6.01–6.46 seconds.
        ember = 1f - ease(5.76f, 5.85f, localTime);
        armWeight = 1f - ease(6.01f, 6.46f, localTime);
    }

    /**
     * Uses the time from the latest sample. Crouch rises from 0.20 to 0.49 while seating, drops to
     * 0 on release, and bark subtracts up to 0.19; in conversation the head also wobbles by 0.027
     * rad at 12 rad/s.
     */
    void gesture(NpcSystem.Actor actor, float bark, boolean conversation) {
        float halfStart = ease(0.25f, 2.30f, time);
        float release = ease(6.00f, 6.70f, time);
        actor.storyCrouch = 0.20f + 0.29f * halfStart;
        actor.storyCrouch *= 1f - release;
        actor.storyCrouch -= 0.19f * bark;
        if (conversation) actor.storyCheer = 0.45f * release;
        else actor.storyCheer = 0.41f * bark;
        actor.lookYaw = 0.22f * release;
        headPitch = -(0.04f + 0.23f * halfStart) * (1f - release) + 0.27f * bark;
        if (conversation) headPitch += 0.027f * (float) Math.sin(time * 12f);
    }

    /**
     * camera holds the eye in slots 0 to 2 and the target in 3 to 5; from 7.76 to 10 seconds the
     * scripted shot blends into the values already there.
     */
    void camera(float localTime, float floor, float[] camera) {
        float close = ease(7.76f, 10.00f, localTime);
        // Once close reaches 1, the live camera values are left untouched.
        if (close == 1f) return;
        float focus = ease(4.35f, 5.64f, localTime);
        float eyeX = mix(0.325f + 0.037f * ease(0f, 4.35f, localTime), 0.860f, focus);
        float eyeY = mix(1.319f, 1.663f, focus);
        float eyeZ = mix(0.655f + 0.035f * ease(0f, 4.35f, localTime), 1.490f, focus);
        float targetX = mix(-0.048f, -0.320f, focus);
        float targetY = mix(1.012f, 1.293f, focus);
        float targetZ = 0.014f;
        camera[0] = mix(X + eyeX, camera[0], close);
        camera[1] = mix(floor + eyeY, camera[1], close);
        camera[2] = mix(Z + eyeZ, camera[2], close);
        camera[3] = mix(X + targetX, camera[3], close);
        camera[4] = mix(floor + targetY, camera[4], close);
        camera[5] = mix(Z + targetZ, camera[5], close);
    }

    /** Seat coverage, faded out to 1 toward the end of the scene. */
    float heroCoverage(float eyeX, float eyeZ, float heroX, float heroZ) {
        if (time >= 10f) return 1f;
        float seated = seatCoverage(eyeX, eyeZ, heroX, heroZ);
        return mix(seated, 1f, ease(8.80f, 10f, time));
    }

    /** 0 when the hero stands on the line of sight from the eye to the seat, easing to 1 away from it. */
    static float seatCoverage(float eyeX, float eyeZ, float heroX, float heroZ) {
        // The hero is projected onto the eye-to-seat line: along is the distance along it, and
        // lateral is the perpendicular distance from the 2D cross product. A hero more than 0.10
        // behind the eye, or at or past the seat, gives 1, and so does an eye within 1 mm of the
        // seat. Worked: a lateral of 0.3175 lies halfway between 0.245 and 0.390, so ease returns
        // 0.5.
        float vx = X + SEAT_X - eyeX, vz = Z + SEAT_Z - eyeZ;
        float length = (float) Math.hypot(vx, vz);
        if (length <= 1e-3f) return 1f;
        float relX = heroX - eyeX, relZ = heroZ - eyeZ;
        float along = (relX * vx + relZ * vz) / length;
        if (along < -0.10f || along >= length) return 1f;
        float lateral = Math.abs(relX * vz - relZ * vx) / length;
        return ease(0.245f, 0.390f, lateral);
    }

    static float ease(float start, float end, float value) {
        // Clamped smoothstep: the fraction is clamped to 0..1 and then shaped by x*x*(3-2x), so
        // ease(0.25, 2.42, 1.335) gives x=0.5 and returns 0.5; start and end must differ.
        float x = Math.max(0f, Math.min(1f, (value - start) / (end - start)));
        return x * x * (3f - 2f * x);
    }

    private static float mix(float a, float b, float amount) {
        return a + (b - a) * amount;
    }
}
