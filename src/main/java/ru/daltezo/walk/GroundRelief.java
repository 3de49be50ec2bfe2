/*
 * Returns a height offset for a rectangle of ground, zero outside it. Side ramps form a sunken
 * terrace, a z ramp forms a stoop that becomes 15 discrete steps within an x band, and a porch
 * mask limits the stairs. Everything blends into a grass bank toward lower z and fades in over z
 * 158 to 170.
 */
package ru.daltezo.walk;

/** Ground height offsets for the stepped terrace and grass bank. */
final class GroundRelief {
    private static float unit(float value) { return Math.max(0f, Math.min(1f, value)); }

    static float height(float x, float z) {
        if (z <= 158f || z >= 362.66f || x <= -81.915f || x >= -16.647f)
            return 0f;
        float terrace = Math.min(unit((x + 81.915f) / 9.497f), unit((-16.647f - x) / 9.1f));
        // The far edge is snapped to 17 height levels; the 1e-6 keeps exact step boundaries from
        // rounding down.
        if (z >= 360.24f) terrace = (float) Math.floor(terrace * 17f + 1e-6f) / 17f;
        float stoop = unit((361.314f - z) / 10.562f);
        float porch = Math.min(unit((x + 72.418f) / 15.8f), unit((-25.747f - x) / 15.8f));
        float stair = x >= -56.61f && x <= -41.55f ? (float) Math.floor(stoop * 15f + 1e-6f) / 15f : stoop;
        if (z > 340f && z < 358.1f) {
            float mask = Math.min(1f, Math.min((z - 340f) / 5.8f,
                (358.1f - z) / 7.3f));
            float copy = unit(Math.min((x + 72.418f) / 12.38f,
                (-25.747f - x) / 11.55f));
            porch += (copy - porch) * mask;
        }
        float stairs = -1.7f * terrace - 1.95f * stair * porch;
        float side = Math.min(unit((x + 81.915f) / 22.8f), unit((-16.647f - x) / 22.1f));
        float lawn = unit((341f - z) / 20f);
        return ((1f - lawn) * stairs - 3.79f * side * lawn) * unit((z - 158f) / 12f);
    }
}
