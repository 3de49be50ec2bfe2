/*
 * Reads the visibility asset, which is big-endian throughout, unlike the little-endian mesh file.
 * For each mesh it checks the index count, and for each fan it checks the end index and six bounds
 * before attaching the data to the mesh. The mesh array must already be loaded, in the same order
 * as the asset. Each frame, collect tests the fans against the frustum and writes merged runs into
 * starts and counts, which Mesh.drawVisible reads.
 */
package ru.daltezo.walk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Splits a mesh's index buffer into consecutive fans with bounds; visible
// adjacent fans are merged into runs for drawing.
final class MeshVisibility {
    final int[] starts;
    final int[] counts;
    /**
     * Six floats per fan: min x, y, z, then max x, y, z.
     */
    private final float[] bounds;
    /**
     * Exclusive end index of each fan; a fan starts at the previous end, or at 0 for the first
     * fan.
     */
    private final int[] ends;

    /**
     * Two runs need a hidden fan between them, so there are at most (fanCount + 1) / 2 runs; for
     * example 5 fans alternating visible and hidden give 3.
     */
    private MeshVisibility(int fanCount) {
        bounds = new float[fanCount * 6];
        ends = new int[fanCount];
        starts = new int[(fanCount + 1) / 2];
        counts = new int[starts.length];
    }

    // Without the asset, meshes keep no visibility data and are drawn whole.
    static void load(Context context, Mesh[] meshes) throws IOException {
        InputStream input;
        try {
            input = context.getAssets().open("world.visibility");
        } catch (FileNotFoundException missing) {
            return;
        }
        try (DataInputStream visibility = new DataInputStream(
                new BufferedInputStream(input))) {
            if (visibility.readInt() != 0x50565231
                    || visibility.readInt() != meshes.length) {
                throw new IOException("Invalid world visibility header");
            }
            for (Mesh mesh : meshes) {
                int indexCount = visibility.readInt();
                int fanCount = visibility.readInt();
                // Ends must rise by multiples of 3, so each fan holds at least one triangle, and
                // there can be at most indexCount / 3 fans.
                if (indexCount != mesh.count || fanCount < 0
                        || fanCount > indexCount / 3) {
                    throw new IOException("World visibility does not match mesh");
                }
                // With no fans, mesh.visibility stays null and the mesh is drawn whole.
                if (fanCount == 0) {
                    continue;
                }
                MeshVisibility item = new MeshVisibility(fanCount);
                int previousEnd = 0;
                for (int fan = 0; fan < fanCount; fan++) {
                    int end = visibility.readInt();
                    if (end <= previousEnd || end > indexCount || end % 3 != 0) {
                        throw new IOException("Invalid visibility index range");
                    }
                    item.ends[fan] = end;
                    previousEnd = end;
                    for (int value = 0; value < 6; value++) {
                        item.bounds[fan * 6 + value] = visibility.readFloat();
                    }
                }
                // The fans must cover the whole index buffer.
                if (previousEnd != indexCount) {
                    throw new IOException("Incomplete world visibility");
                }
                mesh.visibility = item;
            }
            if (visibility.read() != -1) {
                throw new IOException("Trailing world visibility data");
            }
        }
    }

    /**
     * Merges adjacent visible fans. For ends [30, 90, 120, 150] with visibility true, true, false,
     * true, it writes run 0 as start 0 with count 90, and run 1 as start 120 with count 30, and
     * returns 2.
     */
    int collect(float[] frustum) {
        int runs = 0;
        int start = 0;
        boolean previousVisible = false;
        for (int fan = 0; fan < ends.length; fan++) {
            boolean visible = intersects(fan * 6, frustum);
            if (visible) {
                if (!previousVisible) {
                    starts[runs++] = start;
                }
                counts[runs - 1] = ends[fan] - starts[runs - 1];
            }
            previousVisible = visible;
            start = ends[fan];
        }
        return runs;
    }

    /**
     * Uses the same farthest-corner plane test as Mesh.visible; offsets 0 to 2 hold the min values
     * and 3 to 5 the max values.
     */
    private boolean intersects(int offset, float[] frustum) {
        for (int plane = 0; plane < 24; plane += 4) {
            float a = frustum[plane];
            float b = frustum[plane + 1];
            float c = frustum[plane + 2];
            if (a * bounds[offset + (a >= 0.0f ? 3 : 0)]
                    + b * bounds[offset + (b >= 0.0f ? 4 : 1)]
                    + c * bounds[offset + (c >= 0.0f ? 5 : 2)]
                    + frustum[plane + 3] < 0.0f) {
                return false;
            }
        }
        return true;
    }
}
