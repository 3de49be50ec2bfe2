/*
 * Holds the hat booth's fixed placement and the helpers built on it. inReach decides whether the
 * hero can talk to the vendor. request and poll form a synchronized one-shot handoff that yields
 * the HAT_SHOP cutscene id. guardWalker and blocksCamera keep the walker and the camera out of the
 * booth volume, measured relative to X, Y and Z. compose and poseDenis turn cutscene time t into a
 * camera and a pose offset.
 */
package ru.daltezo.walk;

/** The hat booth: geometry, walker collision, the vendor cutscene camera and pose. */
final class HatShop {
    static final float X = -48.15f;
    static final float Y = 10.20f;
    static final float Z = 417.90f;
    static final float COUNTER_FRONT = 0.72f;
    static final float COUNTER_BACK = 0.10f;
    static final float COUNTER_TOP = 1.04f;
    static final float CANOPY_BOTTOM = 2.18f;
    static final float CANOPY_TOP = 2.37f;
    /**
     * World position of the vendor, used by faceVendor and by compose.
     */
    static final float VENDOR_X = -48.530003f;
    static final float VENDOR_Z = 417.38998f;
    static final String ACTION = "Поговорить с продавщицей";
    static final float HALF_WIDTH = 1.28f;
    static final float HALF_DEPTH = 0.72f;
    static final float POST_X = 1.22f;
    static final float POST_Z = 0.66f;
    static final float POST_HALF_WIDTH = 0.047f;
    private static final float WALK_RADIUS = 0.28f;

    private boolean requested;

    /**
     * The hero must be grounded, not fallen or climbing, within WALK_RADIUS of the booth floor
     * height and inside. Example: dx = 0, dz = 2.5 gives 1.88² = 3.53 ≤ 3.6864, so the hero is in
     * reach.
     */
    static boolean inReach(Runner hero) {
        if (!hero.grounded || hero.fallen || hero.climb.active()
                || Math.abs(hero.y - Y) > WALK_RADIUS || !hero.world.interiorAt(hero.x, hero.z)) {
            return false;
        }
        float dx = hero.x - X;
        float dz = hero.z - Z;
        // Only from the front side of the counter, within 1.92 m of its front.
        return dz >= 1f && dx * dx + (dz - 0.62f) * (dz - 0.62f) <= 3.6864f;
    }

    /**
     * The flag is set once and stays set until poll or clear consumes it, so repeated requests do
     * not queue.
     */
    synchronized boolean request(Runner hero, boolean worldReady) {
        if (requested || !worldReady || !inReach(hero)) return false;
        return requested = true;
    }

    synchronized String poll() {
        if (!requested) return null;
        requested = false;
        return LiveCutscene.Shot.HAT_SHOP.id;
    }

    synchronized void clear() {
        requested = false;
    }

    static void faceVendor(Runner hero) {
        // The heading is 0 when the vendor lies straight toward −z from the hero.
        hero.heading = (float) Math.atan2(VENDOR_X - hero.x, hero.z - VENDOR_Z);
        hero.speed = 0f;
        hero.vx = 0f;
        hero.vz = 0f;
        hero.clearBufferedJump();
    }

    /** Keeps walking from entering the booth without trapping an already overlapped hero. */
    static void guardWalker(Runner hero, float startX, float startY, float startZ) {
        // Nothing changes unless this step moved the hero into the booth from outside, so a hero
        // who already overlaps it can walk out.
        if (!intersectsBooth(hero.x, hero.y, hero.z) || intersectsBooth(startX, startY, startZ)) return;
        // First only the z movement is undone, keeping the x slide. Otherwise x is undone, and z
        // as well if undoing x alone still leaves the hero inside.
        if (!intersectsBooth(hero.x, hero.y, startZ)) {
            hero.z = startZ;
            hero.vz = 0f;
        } else {
            if (intersectsBooth(startX, hero.y, hero.z)) {
                hero.z = startZ;
                hero.vz = 0f;
            }
            hero.x = startX;
            hero.vx = 0f;
        }
        // Speed is recomputed from whatever velocity survives.
        hero.speed = (float) Math.hypot(hero.vx, hero.vz);
    }

    private static boolean intersectsBooth(float x, float y, float z) {
        // A box of half extents 1.56 by 1.0 around the booth, spanning absolute heights 10.04 to
        // 12.57.
        return y > 10.04f && y < 12.57f
                && Math.abs(x - X) < 1.56f
                && Math.abs(z - Z) < 1.0f;
    }

    static boolean blocksCamera(float eyeX, float eyeZ, float clearance, float targetY) {
        float dx = eyeX - X;
        float dz = eyeZ - Z;
        float dy = targetY - Y;
        // Anything outside the booth's bounding box, widened by clearance, is rejected early.
        if (Math.abs(dx) > 1.41f + clearance || Math.abs(dz) > 0.83000004f + clearance
                || dy < -clearance || dy > CANOPY_TOP + clearance) {
            return false;
        }
        // The canopy slab blocks the camera across the whole footprint; the counter blocks it only
        // within its depth band.
        if (dy >= CANOPY_BOTTOM - clearance) return true;
        if (dy <= COUNTER_TOP + clearance && dz >= COUNTER_BACK - clearance
                && dz <= COUNTER_FRONT + clearance) return true;
        // Taking abs of dx and dz tests all four mirrored posts at once.
        return Math.abs(Math.abs(dx) - POST_X) <= POST_HALF_WIDTH + clearance
                && Math.abs(Math.abs(dz) - POST_Z) <= POST_HALF_WIDTH + clearance;
    }

    static void compose(float t, Runner hero, float[] camera) {
        // From 8.08 on, the camera follows the hero from +x and shifts 0.16 by 10.70, with z kept
        // at 418.96 or more.
        if (t >= 8.08f) {
            float pan = smooth(t, 8.08f, 10.70f);
            camera[0] = hero.x + 2.24f - 0.16f * pan;
            camera[1] = 11.82f;
            camera[2] = Math.max(418.96f, hero.z - 0.54f);
            camera[3] = hero.x;
            camera[4] = 11.599999f;
            camera[5] = hero.z;
            return;
        }
        // arrive eases the opening shot between 0.55 and 4.70, while the camera looks at the
        // hero–vendor midpoint. sell then blends to a fixed shot between 4.95 and 5.53; at t =
        // 5.24, sell is 0.5.
        float arrive = smooth(t, 0.55f, 4.70f);
        float sell = smooth(t, 4.95f, 5.53f);
        camera[0] = mix(-44.600002f - 0.37f * arrive, -45.72f, sell);
        camera[1] = mix(12.2f - 0.15f * arrive, 11.84f, sell);
        camera[2] = mix(421.08f - 0.30f * arrive, 420.62f, sell);
        camera[3] = mix((hero.x + VENDOR_X) * 0.5f, -48.63f, sell);
        camera[4] = mix(11.51f, 11.59f, sell);
        camera[5] = mix((hero.z + VENDOR_Z) * 0.5f, 417.72f, sell);
    }

    static void poseDenis(float t, float presence, float[] pose) {
        // appreciate rises over 0.72–1.18 and falls over 4.68–5.13. hand rises over 8.34–8.65 and
        // falls over 9.93–10.48. Both are scaled by presence.
        float appreciate = smooth(t, 0.72f, 1.18f) * presence * (1f - smooth(t, 4.68f, 5.13f));
        float hand = smooth(t, 8.34f, 8.65f) * presence * (1f - smooth(t, 9.93f, 10.48f));
        pose[16] += (0.60f + (float) Math.sin(t * 5f) * 0.07f) * appreciate + 0.47f * hand;
        pose[17] += 0.62f * appreciate + 0.24f * hand;
        pose[18] += 0.17f * appreciate + 0.36f * hand;
        pose[12] += 0.045f * appreciate - 0.071f * hand;
    }

    static float smooth(float value, float from, float to) {
        // Hermite ease of value's position between from and to, clamped; smooth(5, 4, 6) = 0.5.
        float t = Math.max(0f, Math.min(1f, (value - from) / (to - from)));
        return t * t * (3f - 2f * t);
    }

    private static float mix(float from, float to, float t) {
        return from + (to - from) * t;
    }
}
