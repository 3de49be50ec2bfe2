/*
 * Loads a mesh asset into OpenGL vertex and index buffers, one Mesh per record, and draws each one
 * either whole or as the visible runs its MeshVisibility reports. load must run first, with a
 * current GL context. bindBreakables then maps the world's breakable index spans, given in one
 * index space that runs through all meshes in array order, onto each mesh's local indices. At draw
 * time, bind sets up either the vertex array object from prepareVertexArray or raw attribute
 * pointers. drawRange then issues draws that skip every span whose owner is broken.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;

// An indexed render batch with its bounds, optional visibility spans and
// breakable index ranges that are skipped once their owner is broken.
final class Mesh {
    /**
     * GL buffer name holding count unsigned 16-bit indices.
     */
    int indexBuffer;
    int vbo;
    /**
     * Number of indices; load only accepts whole triangles and at least one of them.
     */
    int count;
    /**
     * The six min and max fields form the axis-aligned box that visible(float[]) tests.
     */
    float minX;
    float minY;
    float minZ;
    float maxX;
    float maxY;
    float maxZ;
    /**
     * Null when no visibility data was attached; drawVisible then draws the whole mesh.
     */
    MeshVisibility visibility;
    /**
     * Zero until prepareVertexArray runs; bind uses this value to choose its path.
     */
    private int vertexArray;
    /**
     * Mesh-local spans sorted by start; null when no breakable span reaches this mesh.
     */
    private BreakableRange[] breakableRanges;

    static Mesh[] load(Context context, String meshAssetPath) throws IOException {
        // The path must contain a dot, because substring(0, -1) throws; for example "world.obj"
        // becomes "world.pmesh".
        String assetPath = meshAssetPath.substring(0, meshAssetPath.lastIndexOf('.'))
                + ".pmesh";
        Mesh[] meshes;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                context.getAssets().open(assetPath)))) {
            // The magic value is read big-endian as DataInputStream reads it, while all later
            // integers are little-endian and are flipped with Integer.reverseBytes.
            if (input.readInt() != 0x504D4931) {
                throw new IOException("Invalid indexed mesh " + assetPath);
            }
            int meshCount = Integer.reverseBytes(input.readInt());
            meshes = new Mesh[meshCount];
            int[] ids = new int[1];
            // One 64 KiB staging chunk serves every upload; the direct buffer is in native order
            // so GL can read it.
            byte[] bytes = new byte[65_536];
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length)
                    .order(ByteOrder.nativeOrder());
            for (int mesh = 0; mesh < meshCount; mesh++) {
                Mesh value = meshes[mesh] = new Mesh();
                value.minX = readFloat(input);
                value.minY = readFloat(input);
                value.minZ = readFloat(input);
                value.maxX = readFloat(input);
                value.maxY = readFloat(input);
                value.maxZ = readFloat(input);
                int vertexCount = Integer.reverseBytes(input.readInt());
                value.count = Integer.reverseBytes(input.readInt());
                // The vertex cap keeps every vertex addressable by the GL_UNSIGNED_SHORT indices
                // used in drawing, and count must be a multiple of 3 for GL_TRIANGLES.
                if (vertexCount < 1 || vertexCount > 65_535
                        || value.count < 3 || value.count % 3 != 0) {
                    throw new IOException("Invalid mesh counts " + assetPath);
                }
                // Each vertex is 24 bytes, which matches the attribute layout in bind: 12 bytes of
                // position, 8 of uv and 4 of color; for example 1000 vertices upload 24000 bytes.
                value.vbo = upload(input, GLES20.GL_ARRAY_BUFFER,
                        vertexCount * 24, ids, bytes, buffer);
                // Each index is 2 bytes.
                value.indexBuffer = upload(input, GLES20.GL_ELEMENT_ARRAY_BUFFER,
                        value.count * 2, ids, bytes, buffer);
            }
        }
        return meshes;
    }

    /**
     * Allocates the full store with null data, then streams the bytes from input in chunks with
     * glBufferSubData; for example 150000 bytes go as 65536, 65536 and 18928. The new buffer is
     * left bound to target, and its name is returned.
     */
    private static int upload(DataInputStream input, int target, int bytesNeeded,
                              int[] ids, byte[] bytes, ByteBuffer buffer)
            throws IOException {
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(target, ids[0]);
        GLES20.glBufferData(target, bytesNeeded, null, GLES20.GL_STATIC_DRAW);
        for (int offset = 0; offset < bytesNeeded; ) {
            int read = Math.min(bytes.length, bytesNeeded - offset);
            input.readFully(bytes, 0, read);
            ((Buffer) buffer).clear();
            ((Buffer) buffer.put(bytes, 0, read)).flip();
            GLES20.glBufferSubData(target, offset, read, buffer);
            offset += read;
        }
        return ids[0];
    }

    /**
     * Reads a little-endian float.
     */
    static float readFloat(DataInputStream input) throws IOException {
        return Float.intBitsToFloat(Integer.reverseBytes(input.readInt()));
    }

    /**
     * meshRanges holds [start, end) pairs in the global index space. The ranges are sorted and
     * checked for overlap, then clipped into each mesh's local indices. A range that crosses a
     * mesh boundary is split. With meshes of 300 and 600 indices, [240, 360) becomes [240, 300) in
     * mesh 0 and [0, 60) in mesh 1.
     */
    static void bindBreakables(Mesh[] meshes, World world) throws IOException {
        if (world.breakables.length == 0) {
            return;
        }
        ArrayList<BreakableRange> ranges = new ArrayList<>();
        for (World.Breakable breakable : world.breakables) {
            for (int range = 0; range < breakable.meshRanges.length; range += 2) {
                ranges.add(new BreakableRange(breakable,
                        breakable.meshRanges[range], breakable.meshRanges[range + 1]));
            }
        }
        Collections.sort(ranges, (first, second) -> Integer.compare(first.start, second.start));
        // Ranges that only touch, where a start equals the previous end, are allowed.
        int previousEnd = 0;
        for (BreakableRange range : ranges) {
            if (range.start < previousEnd) {
                throw new IOException("Overlapping breakable mesh spans");
            }
            previousEnd = range.end;
        }
        int globalStart = 0;
        int cursor = 0;
        for (Mesh mesh : meshes) {
            int globalEnd = globalStart + mesh.count;
            // A mesh that no range reaches keeps its earlier breakableRanges value.
            if (cursor < ranges.size() && ranges.get(cursor).start < globalEnd) {
                ArrayList<BreakableRange> local = new ArrayList<>();
                for (; cursor < ranges.size(); cursor++) {
                    BreakableRange range = ranges.get(cursor);
                    if (range.start >= globalEnd) {
                        break;
                    }
                    local.add(new BreakableRange(range.owner,
                            Math.max(0, range.start - globalStart),
                            Math.min(mesh.count, range.end - globalStart)));
                    // The cursor is not advanced here, so the next mesh picks up the rest of this
                    // range.
                    if (range.end > globalEnd) {
                        break;
                    }
                }
                mesh.breakableRanges = local.toArray(new BreakableRange[0]);
            }
            globalStart = globalEnd;
        }
        // Fails when a range starts beyond, or runs past, the end of the last mesh.
        if (cursor != ranges.size()) {
            throw new IOException("Breakable meshes do not match the world index buffer");
        }
    }

    // Records the vertex layout in an OpenGL ES 3 vertex array so drawing
    // needs a single bind.
    void prepareVertexArray(int position, int uv, int color) {
        // The vertex array is built once; after that bind ignores its arguments, so the locations
        // given here must match every later program.
        if (vertexArray != 0) {
            return;
        }
        int[] ids = new int[1];
        GLES30.glGenVertexArrays(1, ids, 0);
        vertexArray = ids[0];
        GLES30.glBindVertexArray(vertexArray);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 24, 0);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 24, 12);
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_UNSIGNED_BYTE, true, 24, 20);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glEnableVertexAttribArray(color);
        // Unbinding keeps later buffer binds from changing this vertex array's element binding.
        GLES30.glBindVertexArray(0);
    }

    void draw(int positionLocation, int uvLocation, int colorLocation) {
        bind(positionLocation, uvLocation, colorLocation);
        drawRange(0, count);
    }

    boolean visible(float[] frustum) {
        return visible(frustum, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * frustum holds six planes (a, b, c, d), with the inside where ax + by + cz + d >= 0. For each
     * plane the box corner farthest along the normal is tested, and if even that corner is
     * outside, the box is culled. For example plane (1, 0, 0, -5) with maxX 4 gives -1, so the box
     * is culled. A box near a corner can pass when it is outside.
     */
    static boolean visible(float[] frustum, float minX, float minY, float minZ,
                           float maxX, float maxY, float maxZ) {
        for (int plane = 0; plane < 24; plane += 4) {
            float a = frustum[plane];
            float b = frustum[plane + 1];
            float c = frustum[plane + 2];
            if (a * (a >= 0.0f ? maxX : minX)
                    + b * (b >= 0.0f ? maxY : minY)
                    + c * (c >= 0.0f ? maxZ : minZ) + frustum[plane + 3] < 0.0f) {
                return false;
            }
        }
        return true;
    }

    void drawVisible(int positionLocation, int uvLocation, int colorLocation,
                     float[] frustum) {
        if (visibility == null) {
            draw(positionLocation, uvLocation, colorLocation);
            return;
        }
        // collect overwrites the shared starts and counts arrays, which stay valid only until its
        // next call.
        int runs = visibility.collect(frustum);
        if (runs == 0) {
            return;
        }
        bind(positionLocation, uvLocation, colorLocation);
        for (int run = 0; run < runs; run++) {
            drawRange(visibility.starts[run],
                    visibility.starts[run] + visibility.counts[run]);
        }
    }

    /**
     * Draws indices [start, end), leaving out the spans of broken owners. With [0, 900) and a
     * broken span [240, 360), it draws 240 indices from 0, then 540 from 360. The byte offset is
     * start * 2 because indices are shorts.
     */
    private void drawRange(int start, int end) {
        if (breakableRanges != null) {
            for (BreakableRange range : breakableRanges) {
                // The spans are sorted by start, so none after this one can overlap the range.
                if (range.start >= end) {
                    break;
                }
                if (range.end <= start || !range.owner.broken) {
                    continue;
                }
                // A broken span that begins at or before start only moves start forward.
                if (range.start > start) {
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, range.start - start,
                            GLES20.GL_UNSIGNED_SHORT, start * 2);
                }
                start = range.end;
                if (start >= end) {
                    return;
                }
            }
        }
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, end - start,
                GLES20.GL_UNSIGNED_SHORT, start * 2);
    }

    /**
     * On the path without a vertex array, the caller must already have enabled the three attribute
     * arrays; this method only sets the buffers and pointers.
     */
    private void bind(int positionLocation, int uvLocation, int colorLocation) {
        if (vertexArray != 0) {
            GLES30.glBindVertexArray(vertexArray);
            return;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 24, 0);
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 24, 12);
        GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_UNSIGNED_BYTE, true,
                24, 20);
    }

    /**
     * A [start, end) span in index units: global in bindBreakables' sorted list, and mesh-local
     * once stored in a Mesh.
     */
    private static final class BreakableRange {
        final World.Breakable owner;
        final int start;
        final int end;

        BreakableRange(World.Breakable owner, int start, int end) {
            this.owner = owner;
            this.start = start;
            this.end = end;
        }
    }
}
