/*
 * Poses an NPC rig for the current outing state. A dance, indicated by a non-negative dance time,
 * is computed procedurally and takes precedence. Otherwise the outing's clip is sampled into a
 * reused 16-value frame that is copied into fixed rig slots. For the two coffee clips, `holdCup`
 * also sets the hand target and places the cup in world space. The cup fields are outputs that
 * callers read after `apply`.
 */
package ru.daltezo.walk;

/** Applies an outing's dance or clip to an NPC rig and places the held cup. */
final class NpcOutingPose {
    private final NpcDailyClips clips;
    private final float[] frame = new float[16];

    boolean cupVisible;
    float cupX;
    float cupY;
    float cupZ;
    float cupHeading;
    float cupTilt;

    NpcOutingPose(final NpcDailyClips clips) {
        this.clips = clips;
    }

    void apply(final NpcOutings outing, final Runner hero,
               final float[] rig, final float[] hands) {
        // The cup is hidden first, so any call that returns early or poses a non-coffee clip
        // leaves it invisible.
        cupVisible = false;
        final float danceTime = outing.danceTime();
        if (danceTime >= 0f) {
            dancePose(rig, danceTime);
            return;
        }
        final NpcDailyClip clip = outing.clip();
        // With no clip, the rig is left exactly as the caller passed it.
        if (clip == NpcDailyClip.NONE) return;
        final float time = outing.clipTime();
        clips.sample(clip, time, frame);
        rig[9] = -frame[0];
        rig[10] = -frame[15];
        rig[12] = frame[1];
        rig[29] = frame[10];
        rig[19] = frame[11];
        rig[1] = FootPlacement.sole(0f) + frame[4];
        rig[5] = FootPlacement.sole(0f) + frame[5];
        rig[2] = -frame[2];
        rig[6] = -frame[3];
        rig[16] = frame[6];
        // Slots 17 and 21 store the frame value as a difference from slots 16 and 20, so those
        // must be written first.
        rig[17] = frame[7] - rig[16];
        rig[20] = frame[8];
        rig[21] = frame[9] - rig[20];
        if (clip == NpcDailyClip.COFFEE_PICKUP
                || clip == NpcDailyClip.COFFEE_SIP) {
            holdCup(hero, hands, clip, time);
        }
    }

    private void holdCup(final Runner hero, final float[] hands,
                         final NpcDailyClip clip, final float time) {
        final float tilt = frame[14];
        // The lift fraction is clamped only above. A tilt of 0.36 gives 0.5, and a tilt of 0.72 or
        // more gives 1.
        final float raised = Math.min(1f, tilt / 0.72f);
        // This is a triangular grip weight that peaks at 1 when time is 0.57 and is zero outside
        // roughly 0.04 to 1.10. For example, time 0.30 gives about 0.49.
        final float grip = clip == NpcDailyClip.COFFEE_PICKUP
                ? Math.max(0f, 1f - Math.abs(time - 0.57f) / 0.53f)
                : 0f;
        final float localX = -0.24f + raised * 0.17f;
        final float localY = 1.15f + raised * 0.39f - grip * 0.07f;
        final float localZ = -0.30f + raised * 0.16f - grip * 0.18f;
        hands[4] = localX;
        hands[5] = localY;
        hands[6] = localZ;
        // During pickup the hand weight ramps from 0 to 1 over the first 0.25 of clip time; while
        // sipping it stays at 1.
        hands[7] = clip == NpcDailyClip.COFFEE_PICKUP
                ? Math.min(1f, time * 4f) : 1f;
        final float cosine = (float) Math.cos(hero.heading);
        final float sine = (float) Math.sin(hero.heading);
        cupVisible = frame[13] > 0.5f;
        // Rotates the local offset about the vertical axis by the hero's heading. At heading 0 the
        // cup sits at the hero position plus (localX, localY, localZ).
        cupX = hero.x + cosine * localX - sine * localZ;
        cupY = hero.y + localY;
        cupZ = hero.z + sine * localX + cosine * localZ;
        cupHeading = hero.heading;
        cupTilt = tilt;
    }

    private static void dancePose(final float[] rig, final float time) {
        // The blend weight fades in and out over 0.5 at each end of a 7.4-long dance; for example,
        // time 0.25 gives 0.5.
        final float weight = Math.min(1f,
                Math.min(time, 7.4f - time) * 2f);
        final float cycle = (float) Math.sin(time * Math.PI * 3.2f);
        final float wave = cycle * weight;
        rig[8] = 0.095f * wave;
        // Since wave times cycle equals weight times cycle squared, this slot keeps one sign
        // throughout the cycle.
        rig[9] = -0.052f * wave * cycle;
        rig[13] = 0.21f * wave;
        rig[14] = -0.14f * wave;
        rig[16] = 0.58f * weight + 0.58f * wave;
        rig[20] = 0.58f * weight - 0.58f * wave;
        rig[17] = rig[21] = 0.54f * weight;
        rig[18] = 0.30f * weight;
        rig[22] = -0.30f * weight;
        // These two slots are added to the incoming values rather than set. They lift one side
        // when the wave is positive and the other when it is negative.
        rig[1] += Math.max(0f, wave) * 0.075f;
        rig[5] += Math.max(0f, -wave) * 0.075f;
    }
}
