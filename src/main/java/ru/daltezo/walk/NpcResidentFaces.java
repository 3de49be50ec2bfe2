/*
 * Loads a gzip-compressed file of COUNT packed face meshes, each carrying a mouth size and an RGB
 * skin tone, and rejects bad sizes, out-of-range mouth values and indices beyond a mesh's
 * vertices. The constructor lays all vertices into one shared direct little-endian buffer and all
 * indices into another, recording byte offsets and index counts per mesh so each mesh can be found
 * inside the shared buffers.
 */
package ru.daltezo.walk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

final class NpcResidentFaces {
    static final String MESH = "resident-faces.npf", ATLAS = "resident-faces.webp";
    static final int COUNT = 13, STRIDE = 20;
    /**
     * Packed record: three position shorts (6 bytes), three single bytes (3) and one int (4),
     * totalling 13; expanded it becomes three floats, the three bytes plus a fixed fourth byte,
     * and the int, totalling STRIDE.
     */
    private static final int PACKED_STRIDE = 13;
    private static final int MAX_VERTICES = 12_000;
    private static final int MAX_INDICES = 50_000;
    /**
     * Byte offsets of each mesh in vertices and indices.
     */
    final int[] vertexBytes = new int[COUNT];
    final int[] indexBytes = new int[COUNT];
    final int[] count = new int[COUNT];
    final float[] mouth = new float[COUNT];
    /**
     * Three channels per mesh, in the order they are read, each scaled to the range 0 to 1.
     */
    final float[] skin = new float[COUNT * 3];
    final ByteBuffer vertices;
    final ByteBuffer indices;

    private NpcResidentFaces(byte[][] packed, byte[][] meshIndices, float[] mouthSizes,
                             float[] skinTones) {
        int vertexTotal = 0, indexTotal = 0;
        for (int i = 0; i < COUNT; i++) {
            vertexBytes[i] = vertexTotal;
            indexBytes[i] = indexTotal;
            count[i] = meshIndices[i].length / Short.BYTES;
            mouth[i] = mouthSizes[i];
            // For example, 10 vertices give 130 packed bytes, which expand to 200 output bytes.
            vertexTotal += packed[i].length / PACKED_STRIDE * STRIDE;
            indexTotal += meshIndices[i].length;
        }
        vertices = ByteBuffer.allocateDirect(vertexTotal).order(ByteOrder.LITTLE_ENDIAN);
        indices = ByteBuffer.allocateDirect(indexTotal);
        for (int i = 0; i < COUNT; i++) {
            var source = ByteBuffer.wrap(packed[i]).order(ByteOrder.LITTLE_ENDIAN);
            while (source.hasRemaining()) {
                // positions are packed as shorts in units of 1/10000
                for (int axis = 0; axis < 3; axis++) vertices.putFloat(source.getShort() / 10_000f);
                // The fourth byte is always 11 here, so every expanded vertex keeps a four-byte
                // slot before the trailing int.
                vertices.put(source.get()).put(source.get()).put(source.get()).put((byte) 11);
                vertices.putInt(source.getInt());
            }
            indices.put(meshIndices[i]);
        }
        ((Buffer) vertices).flip();
        ((Buffer) indices).flip();
        // The skin tones are copied last; the vertex and index buffers do not depend on them.
        System.arraycopy(skinTones, 0, skin, 0, skin.length);
    }

    static NpcResidentFaces read(InputStream stream) throws IOException {
        try (stream; var in = new DataInputStream(new GZIPInputStream(stream))) {
            // "NPF3" magic followed by a little-endian mesh count
            if (in.readInt() != 0x4E504633 || Short.reverseBytes(in.readShort()) != COUNT)
                throw new IOException("Unexpected resident face header");
            var packed = new byte[COUNT][];
            var meshIndices = new byte[COUNT][];
            var mouthSizes = new float[COUNT];
            var skinTones = new float[COUNT * 3];
            for (int i = 0; i < COUNT; i++) {
                int vertexCount = Integer.reverseBytes(in.readInt());
                int indexCount = Integer.reverseBytes(in.readInt());
                // Each mesh header holds the vertex count, the index count and the mouth size,
                // then three skin bytes, so the read order must match.
                mouthSizes[i] = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
                // The isFinite test is needed because a NaN mouth size makes both range
                // comparisons false and would otherwise pass.
                if (vertexCount <= 0 || vertexCount > MAX_VERTICES || indexCount <= 0 ||
                        indexCount > MAX_INDICES || indexCount % 3 != 0 || !Float.isFinite(mouthSizes[i]) ||
                        mouthSizes[i] < 1.49f || mouthSizes[i] > 1.7f)
                    throw new IOException("Invalid resident face dimensions");
                for (int channel = 0; channel < 3; channel++)
                    skinTones[i * 3 + channel] = in.readUnsignedByte() / 255f;
                in.readFully(packed[i] = new byte[vertexCount * PACKED_STRIDE]);
                in.readFully(meshIndices[i] = new byte[indexCount * Short.BYTES]);
                var source = ByteBuffer.wrap(meshIndices[i]).order(ByteOrder.LITTLE_ENDIAN);
                while (source.hasRemaining()) {
                    // Indices are compared as unsigned, and MAX_VERTICES fits in an unsigned
                    // short, so every valid index can be stored.
                    if ((source.getShort() & 0xffff) >= vertexCount)
                        throw new IOException("Invalid resident face index");
                }
            }
            // Any byte after the last mesh makes the whole file invalid.
            if (in.read() != -1) throw new IOException("Extra resident face mesh data");
            return new NpcResidentFaces(packed, meshIndices, mouthSizes, skinTones);
        }
    }
}
