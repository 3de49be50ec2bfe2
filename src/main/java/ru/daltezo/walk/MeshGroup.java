/*
 * Splits the mesh array into consecutive groups of up to four meshes and computes each group's
 * union box once, in the constructor. At draw time the group box is tested first, then each
 * member's own box. Mesh.drawVisible then culls further by fan. The array is shared by reference,
 * so member bounds must not change after build.
 */
package ru.daltezo.walk;

// Adds one union bound over adjacent meshes, so a hidden group skips the
// bound tests of all its members.
final class MeshGroup {
    private static final int GROUP_SIZE = 4;

    private final Mesh[] meshes;
    private final int first;
    private final int end;
    private final float minX;
    private final float minY;
    private final float minZ;
    private final float maxX;
    private final float maxY;
    private final float maxZ;

    /**
     * Covers meshes [first, end); first must be less than end.
     */
    private MeshGroup(Mesh[] meshes, int first, int end) {
        this.meshes = meshes;
        this.first = first;
        this.end = end;
        Mesh initial = meshes[first];
        float minimumX = initial.minX;
        float minimumY = initial.minY;
        float minimumZ = initial.minZ;
        float maximumX = initial.maxX;
        float maximumY = initial.maxY;
        float maximumZ = initial.maxZ;
        for (int mesh = first + 1; mesh < end; mesh++) {
            Mesh value = meshes[mesh];
            minimumX = Math.min(minimumX, value.minX);
            minimumY = Math.min(minimumY, value.minY);
            minimumZ = Math.min(minimumZ, value.minZ);
            maximumX = Math.max(maximumX, value.maxX);
            maximumY = Math.max(maximumY, value.maxY);
            maximumZ = Math.max(maximumZ, value.maxZ);
        }
        minX = minimumX;
        minY = minimumY;
        minZ = minimumZ;
        maxX = maximumX;
        maxY = maximumY;
        maxZ = maximumZ;
    }

    static MeshGroup[] build(Mesh[] meshes) {
        // Ceiling division: 10 meshes give 3 groups, [0, 4), [4, 8) and [8, 10), and an empty
        // array gives none.
        MeshGroup[] value = new MeshGroup[(meshes.length + GROUP_SIZE - 1) / GROUP_SIZE];
        for (int group = 0; group < value.length; group++) {
            int first = group * GROUP_SIZE;
            value[group] = new MeshGroup(meshes, first,
                    Math.min(first + GROUP_SIZE, meshes.length));
        }
        return value;
    }

    void drawVisible(int positionLocation, int uvLocation, int colorLocation,
                     float[] frustum) {
        // When the union box is outside the frustum, every member is skipped without its own test.
        if (!Mesh.visible(frustum, minX, minY, minZ, maxX, maxY, maxZ)) {
            return;
        }
        for (int mesh = first; mesh < end; mesh++) {
            Mesh value = meshes[mesh];
            if (value.visible(frustum)) {
                value.drawVisible(positionLocation, uvLocation, colorLocation,
                        frustum);
            }
        }
    }
}
