/*
 * Holds the breakable glass panes loaded from a JSON asset and answers movement queries against
 * them, from picking, blade contact, passage and ceiling checks to impacts and crossings. Each
 * query first checks a fixed world box and returns its empty answer outside it. Broken panes and a
 * learned flag pack into one int for saving and unpack from it; the flag turns on when a crossing
 * is found. shaderCut writes a GLSL function that tests points against every pane, shifted by
 * fixed mask offsets.
 */
package ru.daltezo.walk;

import android.content.Context;

import org.json.JSONArray;

/**
 * Breakable dining-room glass panes, their save mask and their shader cut-out.
 */
final class FoodCourtGlass {
    /**
     * Bit 0 of the save mask; pane i uses bit i + 1.
     */
    static final int WEB_LEARNED = 1;
    private static final float FLOOR = 10.2f;
    /**
     * Subtracted from pane x and z when emitting shader code, so the shader works in coordinates
     * local to this area.
     */
    static final float MASK_X = -54f, MASK_Z = 378f;
    final FoodCourtWindow[] panes;
    /**
     * Volatile, since crosses may set it and other threads may read it through learned or
     * snapshot.
     */
    private volatile boolean learned;

    FoodCourtGlass(Context context, boolean complete) throws Exception {
        // Without the full world the pane list is empty, and every query then gives its empty
        // answer.
        JSONArray raw = complete
                ? new JSONArray(World.text(context, "food-court-panes.json"))
                : new JSONArray();
        /* Each pane takes one bit above the learned flag in the save mask. */
        if (raw.length() > 30) throw new IllegalArgumentException("Too many dining-room panes for the save mask");
        panes = new FoodCourtWindow[raw.length()];
        for (int i = 0; i < panes.length; i++) panes[i] = new FoodCourtWindow(raw.getJSONArray(i));
    }

    boolean learned() { return learned; }
    int snapshot() {
        int mask = learned ? WEB_LEARNED : 0;
        // Example: learned with panes 0 and 2 broken gives 1 | 2 | 8 = 11; with at most 30 panes
        // the top bit used is 30, so the int stays positive.
        for (int i = 0; i < panes.length; i++) if (panes[i].broken()) mask |= 2 << i;
        return mask;
    }
    void restore(int mask) {
        for (int i = 0; i < panes.length; i++) panes[i].restore((2 << i & mask) != 0);
        // Restores panes before the flag, and ignores bits beyond the pane count.
        learned = (mask & WEB_LEARNED) != 0;
    }
    void advance(float dt) { for (FoodCourtWindow pane : panes) pane.advance(dt); }

    FoodCourtWindow findPane(float x, float y, float z, float yaw, float head,
                             boolean rejectClosed, boolean wantBroken) {
        // Only answers for points inside the area box and within .38 of the floor height.
        if (!near(x, y, z) || Math.abs(y - FLOOR) > .38f) return null;
        FoodCourtWindow picked = null; float best = Float.POSITIVE_INFINITY;
        for (FoodCourtWindow pane : panes) {
            if (pane.broken() != wantBroken || !pane.withinReach(x, y, z)) continue;
            // Closed-pane rejection samples where the heading hits each pane and drops panes whose
            // width misses that point; otherwise the raw x is used.
            float sampleX = rejectClosed ? pane.aimX(x, z, yaw, head) : x;
            if (rejectClosed && !pane.fitsWidth(sampleX, 0f)) continue;
            float distance = Math.abs(sampleX - pane.center);
            // Keeps the pane whose center is nearest the sample, with the earlier pane kept on a
            // tie.
            if (distance < best) { best = distance; picked = pane; }
        }
        return picked;
    }

    FoodCourtWindow bladeContact(float x, float y, float z, float reach) {
        if (!near(x, y, z) || y < 10.416f) return null;
        for (FoodCourtWindow pane : panes) {
            // Widens each pane by 45 percent of reach and skips points above its head height.
            if (pane.broken() || !pane.fitsWidth(x, reach * .45f) || y > pane.head(x)) continue;
            // Returns the first matching pane in array order, within a depth band from reach
            // before the pane face to just past its inner side.
            if (z >= pane.paneZ(x) - reach && z <= pane.innerZ(x) + reach * 1.06f + .028f) return pane;
        }
        return null;
    }

    /** True when the solid covers the middle of any pane. */
    boolean wallHull(World.Solid solid) {
        for (FoodCourtWindow pane : panes)
            if (solid.contains(pane.center, (pane.outerCenter + pane.innerCenter) * .5f)) return true;
        return false;
    }

    /** True when any pane lets a body with this radius and vertical span through. */
    boolean permitsPass(float x, float z, float horizontalRadius, float lowerY, float upperY) {
        if (!near(x, lowerY, z)) return false;
        for (FoodCourtWindow pane : panes)
            if (pane.permitsPass(x, z, horizontalRadius, lowerY, upperY)) return true;
        return false;
    }

    /** True when the runner, standing on the floor, aims at a pane wide and tall enough to mount. */
    boolean mountedApproach(Runner runner, float yawDx, float yawDz) {
        if (!near(runner.x, runner.y, runner.z) || Math.abs(runner.y - FLOOR) > .28f) return false;
        float drive = (float) Math.hypot(yawDx, yawDz);
        // A heading shorter than .1 counts as no intent and is rejected before normalizing.
        if (drive < .1f) return false;
        float approachSpeed = (float) Math.hypot(runner.vx, runner.vz);
        // Looks at least 3.25 ahead, or farther at speed; at speed 6 the aim length is 4.08.
        float aimLength = Math.max(3.25f, approachSpeed * .68f);
        for (FoodCourtWindow pane : panes) {
            float x = pane.aimX(runner.x, runner.z, yawDx / drive, yawDz / drive, aimLength);
            if (pane.fitsWidth(x, .51f)
                    && pane.head(x) > 12.436f) return true;
        }
        return false;
    }

    /** Lowest pane ceiling above the given point, or infinity when there is none. */
    float ceilingAbove(float x, float z, float radius, float bottom) {
        if (!near(x, bottom, z)) return Float.POSITIVE_INFINITY;
        float ceiling = Float.POSITIVE_INFINITY;
        for (FoodCourtWindow pane : panes)
            ceiling = Math.min(ceiling, pane.ceilingAbove(x, z, radius, bottom));
        return ceiling;
    }

    /** Breaks a pane hit hard enough by an airborne runner and pushes the runner
     * back out of a broken opening along the pane normal. */
    void airborneImpact(Runner runner, float radius, float height,
                        boolean mounted, float headingX, float headingZ) {
        if (!near(runner.x, runner.y, runner.z)) return;
        float drive = (float) Math.hypot(headingX, headingZ);
        if (drive < .1f) return;
        for (FoodCourtWindow pane : panes) {
            // Positive side means the runner's z is past the pane's inner line; points more than
            // .03 behind it are skipped.
            float side = runner.z - pane.innerZ(runner.x);
            float x = pane.aimX(runner.x, runner.z, headingX / drive, headingZ / drive);
            if (!pane.fitsWidth(x, Math.min(.28f, radius))) continue;
            if (side < -.03f) continue;
            float nx = pane.normalX(x);
            float nz = pane.normalZ(x);
            float approach = runner.vx * nx + runner.vz * nz;
            // A mounted runner counts as touching from .94 past its radius, an unmounted one from
            // .14.
            boolean contacting = side <= radius + (mounted ? .94f : .14f);
            if (!pane.broken() && contacting && approach > .48f
                    && runner.y + height > 10.616f
                    && runner.y < pane.head(x) - .15f) pane.breakPane();
            if (pane.broken() && contacting && pane.fitsWidth(runner.x, radius)
                    && runner.y >= 10.415f
                    && runner.y <= 10.726001f
                    && runner.y + height <= pane.head(runner.x) + .001f) {
                /* Tops the velocity along the normal up to the limit, never beyond. */
                float limit = mounted ? 2.70f : 1.72f;
                // Example: unmounted with approach 1.0 adds .72 along the normal; approach at or
                // above the limit adds nothing.
                float redirect = Math.max(0f, limit - approach);
                runner.vx += nx * redirect;
                runner.vz += nz * redirect;
            }
        }
    }

    boolean crosses(float oldX, float oldY, float oldZ, float nextX, float nextY, float nextZ,
                    float horizontalRadius, float verticalRadius) {
        if (!near(nextX, nextY, nextZ) && !near(oldX, oldY, oldZ)) return false;
        for (FoodCourtWindow pane : panes)
            if (pane.crosses(oldX, oldY, oldZ, nextX, nextY, nextZ, horizontalRadius, verticalRadius)) {
                // The first crossing sets the learned flag and ends the scan.
                learned = true; return true;
            }
        return false;
    }

    private static boolean near(float x, float y, float z) {
        // Fixed box around the dining room, shared by every query as an early exit.
        return x >= -73f && x <= -36f && y >= 9.5f && y <= 13.1f
                && z >= 371f && z <= 390f;
    }

    String shaderCut() {
        StringBuilder out = new StringBuilder(
                "bool foodCourtAperture(vec3 p,float m){\n" +
                " if(p.y<=0. || p.y>=2.618 || p.x< -18. || p.x>17. || abs(p.z)>7.)return false;\n");
        for (FoodCourtWindow pane : panes) {
            // Each pane becomes two straight pieces, left to center and center to right, so bent
            // panes follow their middle point.
            segment(out, pane.left, pane.center, pane.outerLeft, pane.outerCenter,
                    pane.innerLeft, pane.innerCenter, pane.headLeft, pane.headCenter);
            segment(out, pane.center, pane.right, pane.outerCenter, pane.outerRight,
                    pane.innerCenter, pane.innerRight, pane.headCenter, pane.headRight);
        }
        return out.append(" return false;\n}\n").toString();
    }

    private static void segment(StringBuilder out, float x1, float x2,
                                float outer1, float outer2, float inner1, float inner2,
                                float head1, float head2) {
        float span = x2 - x1;
        // Example: x1 = -50 becomes the bound p.x >= 4 after subtracting MASK_X; heights are given
        // relative to 10.416.
        out.append(" if(p.x>=").append(x1 - MASK_X).append(" && p.x<").append(x2 - MASK_X).append("){\n")
                .append(" float dx=p.x-(").append(x1 - MASK_X).append(");\n")
                .append(" float face=").append(outer1 - MASK_Z).append("+dx*(").append((outer2 - outer1) / span).append(");\n")
                .append(" float inner=").append(inner1 - MASK_Z).append("+dx*(").append((inner2 - inner1) / span).append(");\n")
                .append(" float head=").append(head1 - 10.416f).append("+dx*(").append((head2 - head1) / span).append(");\n")
                .append(" return p.y<head && (m==50. ? abs(p.z-inner)<.037 : p.z>face+.055 && p.z<inner+.095);}\n");
    }
}
