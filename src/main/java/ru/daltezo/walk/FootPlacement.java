package ru.daltezo.walk;

final class FootPlacement {
    private static final float SUPPORT_REACH = 0.36f;

    // Height of the pitched sole's lowest point below the ankle, plus a 6 mm clearance.
    static float sole(float pitch) {
        return 0.006f + 0.102f * (float) Math.cos(pitch)
                + Math.max(0.054f * (float) Math.sin(pitch), -0.168f * (float) Math.sin(pitch));
    }

    // Forward travel of the sole's pivot point for a given pitch.
    static float roll(float pitch) {
        float reach = pitch > 0f ? 0.054f : -0.168f;
        return reach * (1f - (float) Math.cos(pitch)) + 0.102f * (float) Math.sin(pitch);
    }

    // Floor under a foot given in the runner's local frame.
    static float ground(World world, Runner runner, float x, float z, float baseHeading) {
        float sin = (float) Math.sin(runner.heading);
        float cos = (float) Math.cos(runner.heading);
        float worldX = runner.x + cos * x - sin * z;
        float worldZ = runner.z + sin * x + cos * z;
        return groundWorld(world, worldX, worldZ, baseHeading + runner.heading, runner.y);
    }

    // Highest floor under the ankle, toe, heel and both sides of the toe at a world position.
    static float groundWorld(World world, float worldX, float worldZ, float baseHeading, float groundY) {
        float sin = (float) Math.sin(baseHeading);
        float cos = (float) Math.cos(baseHeading);
        // Every probe uses the same limit, SUPPORT_REACH above groundY.
        float lift = SUPPORT_REACH + groundY;
        float ground = world.floorBelow(worldX, worldZ, lift);
        // The toe sits 0.13 ahead along (sin, -cos) of baseHeading and the heel 0.045 behind. The
        // toe side probes sit 0.034 either side of the toe, and the highest hit wins.
        float toeX = worldX + sin * 0.13f;
        float toeZ = worldZ - cos * 0.13f;
        float heelX = worldX - sin * 0.045f;
        float heelZ = worldZ + cos * 0.045f;
        ground = Math.max(ground, world.floorBelow(toeX, toeZ, lift));
        ground = Math.max(ground, world.floorBelow(heelX, heelZ, lift));
        ground = Math.max(ground, world.floorBelow(toeX + cos * 0.034f,
                toeZ + sin * 0.034f, lift));
        return Math.max(ground, world.floorBelow(toeX - cos * 0.034f,
                toeZ - sin * 0.034f, lift));
    }

    static float floor(World world, float x, float z, float groundY) {
        return world.floorBelow(x, z, SUPPORT_REACH + groundY);
    }

    // A floor counts as reachable if it is within support reach below the runner, or the runner is outside.
    static boolean reachable(Runner runner, float ground) {
        return ground >= runner.y - SUPPORT_REACH
                || !runner.world.interiorAt(runner.x, runner.z);
    }

    // Height of the floor under the foot's current gait position relative to the given floor, clamped.
    static float offset(World world, Runner runner, boolean left, float y) {
        if (!runner.grounded || runner.fallen) return 0f;
        // Gait phase as a fraction of a cycle in [0, 1). The right foot is offset half a cycle
        // from the left.
        float swing = (float) (runner.phase / (Math.PI * 2)) + (left ? 0f : 0.5f);
        swing -= (float) Math.floor(swing);
        // Stance takes 62% of the cycle when walking and 31% when running.
        float stance = 0.62f - runner.runBlend * 0.31f;
        float reach = (0.4f + 0.12f * runner.runBlend) * runner.stride;
        float travel;
        // Stance slides the foot linearly from -reach to +reach. The swing returns it from +reach
        // to -reach with a smoothstep, and the cubic term (zero at both ends) matches the stance
        // speed at lift-off.
        if (swing < stance) travel = (2f * swing / stance - 1f) * reach;
        else {
            float time = (swing - stance) / (1f - stance);
            travel = (1f - time * 2f * time * (3f - time * 2f)) * reach
                    + reach * 2f * (1f - stance) / stance
                    * (2f * time * time * time - 3f * time * time + time);
        }
        travel += 0.005f;
        float lateral = left ? 0.112f : -0.112f;
        float cos = (float) Math.cos(runner.heading);
        float sin = (float) Math.sin(runner.heading);
        float difference = floor(world, runner.x + cos * lateral - sin * travel,
                runner.z + sin * lateral + cos * travel, y) - y;
        // Clamped so a drop or step under one foot moves it by at most 0.31.
        return Math.max(-0.31f, Math.min(0.31f, difference));
    }
}
