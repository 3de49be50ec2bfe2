/*
 * Positions and poses the boat's seated passenger each frame and hands the pose to the NPC
 * renderer as story model 4. Drawing is skipped when there is no boat, when the boat is more than
 * 125 units away horizontally, or when the body lies outside a view frustum plane. Breathing sway
 * and head motion come from the passenger clock. While the REPLY line plays, a smoothed weight
 * bends several joints and changes the expression.
 */
package ru.daltezo.walk;

/** Passenger seated in the rowing boat. */
final class BoatPassenger {
    static final float BENCH_TOP = 0.35f;
    private static final float LONGITUDINAL = -0.86f;

    /**
     * Reused every frame; slots not written here stay zero.
     */
    private final float[] pose = new float[32];
    private final float[] expression = new float[5];
    private final float[] palette = {
            0.63f, 0.83f, 0.77f,
            0.36f, 0.40f, 0.52f,
            0.95f, 0.74f, 0.64f,
            0.29f, 0.23f, 0.19f
    };

    void draw(Scene scene, NpcRenderer npcs, WaterSystem water, float cameraX,
            float cameraY, float cameraZ, float[] lightDir) {
        WaterSystem.Board boat = water.boat();
        if (boat == null) return;
        float dx = boat.x - cameraX, dz = boat.z - cameraZ;
        if (dx * dx + dz * dz > 125f * 125f) return;

        float heading = (float) Math.cos(boat.heading);
        float side = (float) Math.sin(boat.heading);
        // The seat sits LONGITUDINAL along the heading direction (-sin, cos) from the boat's
        // origin, at 0.14 above its y.
        pose[0] = boat.x - side * LONGITUDINAL;
        pose[1] = boat.y + BENCH_TOP - 0.21f;
        pose[2] = boat.z + LONGITUDINAL * heading;

        // Cull the whole seated body as one unit against the frustum planes.
        for (int i = 0; i < scene.planes.length; i += 4) {
            float nx = scene.planes[i];
            float ny = scene.planes[i + 1];
            float nz = scene.planes[i + 2];
            // The L1 length is at least the normal's true length, so the 0.78-scaled margin acts
            // as a generous radius around a point 0.63 above the boat.
            float norm = Math.abs(nx) + Math.abs(ny) + Math.abs(nz);
            float farthest = pose[0] * nx
                    + (boat.y + 0.63f) * ny
                    + pose[2] * nz
                    + scene.planes[i + 3];
            if (farthest < -norm * 0.78f) return;
        }

        float seconds = water.passengerTime();
        float breath = (float) Math.sin(seconds * 2.1f);
        float dialogue = 0f;
        BoatDialogue.Line line = water.boatLine();
        if (line == BoatDialogue.Line.REPLY) {
            float age = water.boatLineSeconds();
            // Ramps up over about 0.26 s and down over the line's last 0.31 s; e.g. age 0.1 gives
            // min(0.38, …) = 0.38, which smooths to about 0.32.
            dialogue = smooth(Math.min(
                    age * 3.8f, ((float) line.duration - age) * 3.2f));
        }

        // Face the seated body along the boat's heading.
        pose[3] = -heading;
        pose[4] = -side;
        pose[5] = 0.565f;
        // Seated joint rotations, stored as cosine/sine pairs.
        rotation(6, -0.06f + 0.013f * breath - 0.07f * dialogue);
        rotation(8, 1.48f); rotation(10, 0.95f);
        rotation(12, 1.52f); rotation(14, 0.91f);
        rotation(16, 0.36f); rotation(18, 0.70f);
        rotation(20, 0.37f + 0.26f * dialogue);
        rotation(22, 0.64f + 0.80f * dialogue);
        pose[26] = 1f;
        pose[28] = 0.93f;
        pose[29] = 0.91f;
        rotation(30, 0.13f + (float) Math.sin(seconds * 0.78f) * 0.11f
                - 0.13f * dialogue);
        // expression[2] and expression[4] are left at zero.
        expression[0] = 0.04f + 0.16f * dialogue;
        expression[1] = -0.026f + 0.092f * dialogue;
        expression[3] = 1f;

        npcs.drawStory(scene, cameraX, cameraY, cameraZ, lightDir,
                false, 4, palette, pose, expression);
    }

    private void rotation(int at, float radians) {
        pose[at] = (float) Math.cos(radians);
        pose[at + 1] = (float) Math.sin(radians);
    }

    /**
     * Clamps to 0..1, then applies the smoothstep curve 3x² - 2x³.
     */
    private static float smooth(float value) {
        float x = Math.max(0f, Math.min(1f, value));
        return x * x * (3f - 2f * x);
    }
}
