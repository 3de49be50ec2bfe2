/*
 * Describes one window bay whose plan is two straight segments meeting at a center x. Twelve
 * numbers give the left, center and right x and, at each of them, the outer face depth, the inner
 * face depth and the head height; every query interpolates these linearly. Queries report whether
 * a body fits the opening, sits in its depth band, looks at the inner face or steps through the
 * pane. Passage and ceilings count only after the pane is broken, and advance runs the shatter
 * timer that renderers read.
 */
package ru.daltezo.walk;

import org.json.JSONArray;

final class FoodCourtWindow {
    static final float FLOOR_Y = 10.2f;
    static final float BOTTOM_Y = 10.416f;
    static final float SHATTER_SECONDS = 1.18f;
    private static final float SKIN = 0.001f;

    final float left;
    final float center;
    final float right;
    final float outerLeft;
    final float outerCenter;
    final float outerRight;
    final float innerLeft;
    final float innerCenter;
    final float innerRight;
    final float headLeft;
    final float headCenter;
    final float headRight;
    private volatile boolean broken;
    private float shatterAge = SHATTER_SECONDS;

    /**
     * Expects at least twelve numbers in the fixed order read below; a short or non-numeric array
     * makes getDouble throw.
     */
    FoodCourtWindow(JSONArray values) throws Exception {
        left = (float) values.getDouble(0);
        center = (float) values.getDouble(1);
        right = (float) values.getDouble(2);
        outerLeft = (float) values.getDouble(3);
        outerCenter = (float) values.getDouble(4);
        outerRight = (float) values.getDouble(5);
        innerLeft = (float) values.getDouble(6);
        innerCenter = (float) values.getDouble(7);
        innerRight = (float) values.getDouble(8);
        headLeft = (float) values.getDouble(9);
        headCenter = (float) values.getDouble(10);
        headRight = (float) values.getDouble(11);
    }

    float innerZ(float x) {
        return profile(x, innerLeft, innerCenter, innerRight);
    }

    float outerZ(float x) {
        return profile(x, outerLeft, outerCenter, outerRight);
    }

    float head(float x) {
        return profile(x, headLeft, headCenter, headRight);
    }

    float paneZ(float x) {
        return outerZ(x) + 0.13f;
    }

    /**
     * Linear through (left, edgeZ), (center, middleZ) and (right, outsideZ), and extrapolated past
     * the ends. With x at 0, 2 and 4 and values 1, 3 and 2, x = 1 gives 2 and x = 5 gives 1.5.
     */
    private float profile(float x, float edgeZ, float middleZ, float outsideZ) {
        return x < center
                ? middleZ + (x - center) * (middleZ - edgeZ) / (center - left)
                : middleZ + (x - center) * (outsideZ - middleZ) / (right - center);
    }

    /**
     * Unit normal of the inner face, taken from its tangent (1, slope); normalZ uses the negative
     * root, so a flat face gives (0, -1).
     */
    float normalX(float x) {
        float slope = x < center
                ? (innerCenter - innerLeft) / (center - left)
                : (innerRight - innerCenter) / (right - center);
        return slope / (float) Math.hypot(slope, 1f);
    }

    float normalZ(float x) {
        float nx = normalX(x);
        return -(float) Math.sqrt(1f - nx * nx);
    }

    boolean broken() {
        return broken;
    }

    float shatterAge() {
        return shatterAge;
    }

    /**
     * Sets the flag with the timer already at its end, so no shatter plays.
     */
    void restore(boolean isBroken) {
        broken = isBroken;
        shatterAge = SHATTER_SECONDS;
    }

    boolean breakPane() {
        if (broken) return false;
        broken = true;
        shatterAge = 0f;
        return true;
    }

    void advance(float deltaSeconds) {
        if (shatterAge < SHATTER_SECONDS) {
            shatterAge = Math.min(SHATTER_SECONDS, shatterAge + deltaSeconds);
        }
    }

    /**
     * True when y is within 0.38 of the floor, x is no more than 0.25 past either edge, and z runs
     * from 0.045 below the inner face depth to 1.55 above it.
     */
    boolean withinReach(float x, float y, float z) {
        return !(Math.abs(y - FLOOR_Y) > 0.38f)
                && !(x < left - 0.25f) && !(x > right + 0.25f)
                && z - innerZ(x) >= -0.045f && z - innerZ(x) <= 1.55f;
    }

    float aimX(float eyeX, float eyeZ, float forwardX, float forwardZ) {
        return aimX(eyeX, eyeZ, forwardX, forwardZ, 1.62f);
    }

    /**
     * Intersects the look direction with the inner face line at eyeX. Returns NaN when looking
     * away (dot product at most 0.1) or when the hit is past reach or more than 0.09 behind the
     * eye. Example: a flat face 1 away and forward (0.6, -0.8) give distance 1.25 and a result of
     * eyeX + 0.75.
     */
    float aimX(float eyeX, float eyeZ, float forwardX, float forwardZ, float reach) {
        float nx = normalX(eyeX);
        float nz = normalZ(eyeX);
        float denominator = nx * forwardX + nz * forwardZ;
        if (denominator <= 0.1f) return Float.NaN;
        float distance = (eyeZ - innerZ(eyeX)) * -nz / denominator;
        if (distance < -0.09f || distance > reach) return Float.NaN;
        return eyeX + Math.max(0f, distance) * forwardX;
    }

    boolean fitsWidth(float x, float radius) {
        return x - radius >= left - SKIN && x + radius <= right + SKIN;
    }

    private float lintel(float x, float radius) {
        return Math.min(head(x - radius), head(x + radius));
    }

    private boolean fitsOpening(float x, float radius, float lowest, float highest) {
        return fitsWidth(x, radius)
                && lowest >= BOTTOM_Y - SKIN
                && highest <= lintel(x, radius) + SKIN;
    }

    /**
     * Depth band counted as inside the opening: from radius * 1.06 + 0.02 beyond the outer face to
     * radius * 1.06 + 0.10 past the inner face.
     */
    boolean threshold(float x, float z, float radius) {
        return z >= outerZ(x) - radius * 1.06f - 0.02f
                && z <= innerZ(x) + radius * 1.06f + 0.10f;
    }

    boolean permitsPass(float x, float z, float radius, float lowest, float highest) {
        return broken && fitsOpening(x, radius, lowest, highest) && threshold(x, z, radius);
    }

    /**
     * The lintel height acts as a ceiling only when the pane is broken, the body is inside the
     * width and the depth band, the feet are at or above 10.256 and the lintel is not below the
     * feet. Otherwise positive infinity means there is no ceiling.
     */
    float ceilingAbove(float x, float z, float radius, float feetY) {
        if (!broken || !fitsWidth(x, radius) || !threshold(x, z, radius)) {
            return Float.POSITIVE_INFINITY;
        }
        if (feetY < 10.2560005f) return Float.POSITIVE_INFINITY;
        float ceiling = lintel(x, radius);
        return ceiling >= feetY - SKIN ? ceiling : Float.POSITIVE_INFINITY;
    }

    boolean crosses(float startX, float startY, float startZ,
                    float endX, float endY, float endZ, float radius, float height) {
        if (!broken) return false;
        float fromZ = startZ - paneZ(startX);
        float toZ = endZ - paneZ(endX);
        // Only a step from z at or above paneZ to below it counts; the reverse direction returns
        // false.
        if (!(fromZ >= 0f && toZ < 0f)) return false;
        // Fraction of the step at which the plane is crossed; the denominator is positive here.
        // For example, fromZ 0.3 and toZ -0.1 give 0.75.
        float amount = fromZ / (fromZ - toZ);
        float crossingX = startX + (endX - startX) * amount;
        float crossingY = startY + (endY - startY) * amount;
        return fitsOpening(crossingX, radius, crossingY, crossingY + height);
    }
}
