/*
 * Loads a gzip-compressed file holding exactly COUNT packed meshes, checks every size, per-vertex
 * byte and index, then expands all vertices into one shared direct little-endian buffer and
 * concatenates all indices into another. The per-mesh offset and count arrays locate each mesh
 * inside those shared buffers.
 */
package ru.daltezo.walk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

final class NpcResidentBodies {
    static final String MESH = "resident-bodies.npb", ATLAS = "resident-bodies.webp";
    static final int COUNT = 13, STRIDE = 24;
    /**
     * Packed record: three position shorts (6 bytes), two ints (8) and one short (2), totalling
     * 16; expanded it becomes three floats, two ints, the short and a zero short pad, totalling
     * STRIDE.
     */
    private static final int PACKED_STRIDE = 16;
    private static final int MAX_VERTICES = 16_000;
    private static final int MAX_INDICES = 45_000;
    /**
     * Byte offsets of each mesh in vertices and indices, not element counts.
     */
    final int[] vertexOffsets = new int[COUNT];
    final int[] indexOffsets = new int[COUNT];
    /**
     * Number of indices, not triangles, for each mesh.
     */
    final int[] counts = new int[COUNT];
    final ByteBuffer vertices;
    final ByteBuffer indices;

    private NpcResidentBodies(byte[][] packedMeshes, byte[][] meshIndices) {
        int vertexTotal = 0, indexTotal = 0;
        for (int i = 0; i < COUNT; i++) {
            vertexOffsets[i] = vertexTotal;
            indexOffsets[i] = indexTotal;
            counts[i] = meshIndices[i].length / Short.BYTES;
            // For example, 100 vertices give 1600 packed bytes, which expand to 2400 output bytes.
            vertexTotal += packedMeshes[i].length / PACKED_STRIDE * STRIDE;
            indexTotal += meshIndices[i].length;
        }
        vertices = ByteBuffer.allocateDirect(vertexTotal).order(ByteOrder.LITTLE_ENDIAN);
        // No byte order is set, but the index bytes are copied unchanged, so they stay
        // little-endian as read from the file.
        indices = ByteBuffer.allocateDirect(indexTotal);
        for (int i = 0; i < COUNT; i++) {
            var source = ByteBuffer.wrap(packedMeshes[i]).order(ByteOrder.LITTLE_ENDIAN);
            while (source.hasRemaining()) {
                // positions are packed as shorts in units of 1/10000
                for (int axis = 0; axis < 3; axis++) vertices.putFloat(source.getShort() / 10_000f);
                vertices.putInt(source.getInt());
                vertices.putInt(source.getInt());
                vertices.putShort(source.getShort()).putShort((short) 0);
            }
            indices.put(meshIndices[i]);
        }
        ((Buffer) vertices).flip();
        ((Buffer) indices).flip();
    }

    static NpcResidentBodies read(InputStream stream) throws IOException {
        // Both the caller's stream and the decompressing wrapper are closed on return or on any
        // exception.
        try (stream; var in = new DataInputStream(new GZIPInputStream(stream))) {
            // "NPB1" magic followed by a little-endian mesh count
            if (in.readInt() != 0x4E504231 || Short.reverseBytes(in.readShort()) != COUNT)
                throw new IOException("Unexpected resident body header");
            var packedMeshes = new byte[COUNT][];
            var meshIndices = new byte[COUNT][];
            for (int i = 0; i < COUNT; i++) {
                int vertexCount = Integer.reverseBytes(in.readInt());
                int indexCount = Integer.reverseBytes(in.readInt());
                // A count that is a multiple of three keeps every mesh made of whole triangles.
                if (vertexCount <= 0 || vertexCount > MAX_VERTICES ||
                        indexCount <= 0 || indexCount > MAX_INDICES || indexCount % 3 != 0)
                    throw new IOException("Invalid resident body size");
                in.readFully(packedMeshes[i] = new byte[vertexCount * PACKED_STRIDE]);
                in.readFully(meshIndices[i] = new byte[indexCount * Short.BYTES]);
                validate(packedMeshes[i], meshIndices[i], vertexCount);
            }
            // Any byte after the last mesh makes the whole file invalid.
            if (in.read() != -1) throw new IOException("Extra resident body mesh data");
            return new NpcResidentBodies(packedMeshes, meshIndices);
        }
    }

    private static void validate(byte[] packed, byte[] meshIndices, int vertexCount) throws IOException {
        for (int i = 0; i < packed.length; i += PACKED_STRIDE) {
            // Bytes 9 and 13 are the highest bytes of the two packed ints, and bytes 14 and 15
            // form the final short.
            int material = packed[i + 13] & 0xff;
            if ((packed[i + 9] & 0xff) > 11 || (packed[i + 14] & 0xff) > 11 ||
                    (packed[i + 15] & 0xff) > 128 || (material != 7 && material != 11 && material != 12))
                throw new IOException("Invalid resident joint or material");
        }
        var source = ByteBuffer.wrap(meshIndices).order(ByteOrder.LITTLE_ENDIAN);
        while (source.hasRemaining()) {
            // Indices are read as unsigned, so a value stored as 65535 fails instead of turning
            // negative.
            if ((source.getShort() & 0xffff) >= vertexCount)
                throw new IOException("Invalid resident body index");
        }
    }
}
