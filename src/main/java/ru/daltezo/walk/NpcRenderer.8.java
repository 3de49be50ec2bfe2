package ru.daltezo.walk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class NpcRenderer {
    private static final Style GRISHA = new Style(2105636, 3488582, 13871505, 2301469, 1.0F, 1.0F);
    private int artemIndices;
    private int grishaIndices;
    private int humanIndices;
    private int rivalIndices;
    private int[] joggerCounts;
    private int[] joggerStarts;
    private int paddleCount;
    private int paddleFirst;
    private int[] pedestrianCounts;
    private int[] pedestrianStarts;
    private final float[] pose = new float[32];
    private final float[] grips = new float[32];

    private static final class Style {
        final float[] palette = new float[12];
        final float height, width;

        Style(
                int coat,
                int trousers,
                int skin,
                int hair,
                float height,
                float width
        ) {
            int[] colors = {coat, trousers, skin, hair};
            for (int i = 0; i < colors.length; i++) {
                // Unpacks 0xRRGGBB into three 0..1 floats, for example 255 becomes 1.0. The
                // palette order is coat, trousers, skin, hair.
                palette[i * 3] = ((colors[i] >> 16) & 255) / 255f;
                palette[i * 3 + 1] = ((colors[i] >> 8) & 255) / 255f;
                palette[i * 3 + 2] = (colors[i] & 255) / 255f;
            }
            this.height = height;
            this.width = width;
        }
    }

    private static final class ResidentSwim {
        final SwimPose pose = new SwimPose();
        final WaterSystem session;
        final int id;
        float lastFrame;

        /**
         * Copies the actor's water session and id. The frame time starts at the actor's elapsed
         * time.
         */
        ResidentSwim(NpcSystem.Actor actor) {
            session = actor.residentWater;
            id = actor.id;
            lastFrame = actor.elapsed;
        }
    }

    private enum Model {HUMAN, RIVAL, GRISHA}

    static final class DailyPropPose {
        float x, y, z, heading, tilt;
        boolean phone;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class MeshData {
        /**
         * Three parallel ten-entry tables. Lift and depth are 0 at both ends.
         */
        private final static float[] ARTEM_CHEST_Y = {1.031f, 1.094f, 1.158f, 1.216f, 1.271f, 1.315f, 1.349f, 1.380f, 1.405f, 1.435f};
        private final static float[] ARTEM_CHEST_LIFT = {0.000f, -0.009f, -0.011f, 0.002f, 0.014f, 0.021f, 0.021f, 0.017f, 0.008f, 0.000f};
        private final static float[] ARTEM_CHEST_DEPTH = {0.000f, 0.044f, 0.114f, 0.182f, 0.222f, 0.205f, 0.169f, 0.117f, 0.054f, 0.000f};
        final ByteBuffer vertices, indices;
        final int humanIndices, rivalIndices, grishaIndices, artemIndices;
        final int[] pedestrianStarts, pedestrianCounts;
        private int indexBase;
        final int[] joggerStarts, joggerCounts;
        final int paddleFirst, paddleCount;
        final ByteBuffer activityVertices, activityIndices, clinicVertices, clinicIndices;

        MeshData(PortraitMesh head, PortraitMesh body) {
            this(head, body, null);
        }

        MeshData(PortraitMesh head, PortraitMesh body, PortraitMesh artem) {
            this(head, body, artem, new PortraitMesh[0]);
        }

        MeshData(
                PortraitMesh head,
                PortraitMesh body,
                PortraitMesh artem,
                PortraitMesh[] pedestrians
        ) {
            int extraVertices = body == null ? 0 : body.vertexCount;
            int extraIndices = body == null ? 0 : body.indexCount;
            extraVertices += artem == null ? 0 : artem.vertexCount;
            extraIndices += artem == null ? 0 : artem.indexCount;
            int pedestrianFaceVertices = 0;
            int pedestrianFaceIndices = 0;
            for (PortraitMesh mesh : pedestrians) {
                extraVertices += mesh.vertexCount;
                extraIndices += mesh.indexCount;
                // Float at byte 4 of a 20-byte vertex is the y position.
                for (int i = 0; i < mesh.vertexCount; i++)
                    if (mesh.data.getFloat(i * 20 + 4) >= 1.43f)
                        pedestrianFaceVertices++;
                pedestrianFaceIndices += mesh.indexCount;
            }
            // Extra bytes reserved for the clinic and activity tails. Pedestrian face vertices are
            // counted only at y >= 1.43 because appendJoggerHead copies nothing below that height.
            int activityVertexBytes = (artem == null ? 92000 : 98000) + 28000
                    + pedestrianFaceVertices * 20;
            int activityIndexBytes = (artem == null ? 49000 : 88000)
                    + 46000 + pedestrianFaceIndices * 2;
            vertices = ByteBuffer.allocateDirect(
                    (head.vertexCount + extraVertices) * 20
                            + activityVertexBytes
            ).order(ByteOrder.nativeOrder());
            indices = ByteBuffer.allocateDirect(
                    (head.indexCount + extraIndices) * 2
                            + activityIndexBytes
            ).order(ByteOrder.nativeOrder());
            person(Model.HUMAN);
            // Indices are 2-byte shorts, so byte position / 2 gives the index count.
            humanIndices = indices.position() / 2;
            person(Model.RIVAL);
            rivalIndices = indices.position() / 2 - humanIndices;
            // With no body mesh the procedural GRISHA model is used. Either way the head follows,
            // and grishaIndices covers both.
            if (body == null) person(Model.GRISHA);
            else appendMesh(body);
            appendMesh(head);
            grishaIndices = indices.position() / 2 - humanIndices - rivalIndices;
            int artemFirst = indices.position();
            if (artem != null) {
                appendArtemClothes();
                appendMesh(artem);
            }
            artemIndices = (indices.position() - artemFirst) / 2;
            pedestrianStarts = new int[pedestrians.length];
            pedestrianCounts = new int[pedestrians.length];
            for (int i = 0; i < pedestrians.length; i++) {
                pedestrianStarts[i] = indices.position() / 2;
                pedestrianCounts[i] = pedestrians[i].indexCount;
                appendMesh(pedestrians[i]);
            }
            // Only the meshes written so far are checked. The clinic and activity parts after this
            // point go into separate buffers. 65536 vertices is the most an unsigned 16-bit index
            // can address.
            if (vertexCount() > 65536)
                throw new IllegalStateException(
                        "NPC mesh exceeds unsigned short index range"
                );
            int clinicFirstVertex = vertices.position();
            int clinicFirstIndex = indices.position();
            indexBase = vertexCount();
            appendClinicNurse();
            int activityFirstVertex = vertices.position();
            int first = indices.position();
            indexBase = vertexCount();
            joggerStarts = new int[pedestrians.length + 1];
            joggerCounts = new int[pedestrians.length + 1];
            appendTracksuit();
            int clothesEnd = indices.position();
            standardHead(false);
            // joggerStarts[0] stays 0. Variant 0 is the tracksuit plus the standard head.
            joggerCounts[0] = (indices.position() - first) / 2;
            for (int i = 0; i < pedestrians.length; i++) {
                int variantFirst = indices.position();
                joggerStarts[i + 1] = (variantFirst - first) / 2;
                // Each jogger variant reuses the tracksuit triangles with its own head.
                for (int index = first; index < clothesEnd; index += 2)
                    indices.putShort(indices.getShort(index));
                appendJoggerHead(pedestrians[i]);
                joggerCounts[i + 1] = (indices.position() - variantFirst) / 2;
            }
            // Paddle offsets, like jogger offsets, count indices from the start of
            // activityIndices.
            paddleFirst = (indices.position() - first) / 2;
            appendPaddle();
            paddleCount = (indices.position() - first) / 2 - paddleFirst;
            ((Buffer) vertices).flip();
            ((Buffer) indices).flip();
            // The later tail must be split first. The activity split lowers the limit to
            // activityFirstVertex, so the clinic slice then covers only the clinic bytes between
            // clinicFirst and the activity start.
            activityVertices = splitTail(vertices, activityFirstVertex);
            activityIndices = splitTail(indices, first);
            clinicVertices = splitTail(vertices, clinicFirstVertex);
            clinicIndices = splitTail(indices, clinicFirstIndex);
        }

        /**
         * Splits off everything from splitByte onward as its own buffer and cuts the original's
         * limit there. The slice starts at index 0 and needs its byte order set again, because a
         * new slice is big-endian regardless of its parent.
         */
        private static ByteBuffer splitTail(ByteBuffer buffer, int splitByte) {
            ByteBuffer view = buffer.duplicate();
            ((Buffer) view).position(splitByte);
            ((Buffer) buffer).limit(splitByte);
            return view.slice().order(buffer.order());
        }

        /**
         * Keeps only triangles with all three vertices at y >= 1.43 and at least one vertex in
         * part 11. remap copies each source vertex at most once, and the new index is assigned on
         * first use.
         */
        private void appendJoggerHead(PortraitMesh mesh) {
            ByteBuffer data = mesh.data;
            int[] remap = new int[mesh.vertexCount];
            Arrays.fill(remap, -1);
            for (int index = mesh.vertexCount * 20;
                 index < data.limit(); index += 6) {
                int a = data.getShort(index) & 65535;
                int b = data.getShort(index + 2) & 65535;
                int c = data.getShort(index + 4) & 65535;
                if ((data.get(a * 20 + 15) != 11
                        && data.get(b * 20 + 15) != 11
                        && data.get(c * 20 + 15) != 11)
                        || data.getFloat(a * 20 + 4) < 1.43f
                        || data.getFloat(b * 20 + 4) < 1.43f
                        || data.getFloat(c * 20 + 4) < 1.43f)
                    continue;
                triangle(
                        joggerVertex(data, a, remap),
                        joggerVertex(data, b, remap),
                        joggerVertex(data, c, remap)
                );
            }
        }

        private int joggerVertex(
                ByteBuffer data,
                int oldIndex,
                int[] remap
        ) {
            if (remap[oldIndex] >= 0) return remap[oldIndex];
            int vertex = vertexCount();
            int source = oldIndex * 20;
            vertices.putFloat(data.getFloat(source))
                    .putFloat(data.getFloat(source + 4))
                    .putFloat(data.getFloat(source + 8));
            // Copies the normal bytes and the part byte. The material byte is written separately
            // so that material 2 becomes 4.
            vertices.put(data.array(), source + 12, 7);
            byte material = data.get(source + 19);
            vertices.put(material == 2 ? (byte) 4 : material);
            remap[oldIndex] = vertex;
            return vertex;
        }
    }

    private static final class PortraitMesh {
        private static final int MAX_VERTICES = 16000;
        private static final int MAX_INDICES = 96000;

        final ByteBuffer data;
        final int vertexCount;
        final int indexCount;
        final int glassIndices;

        private PortraitMesh(ByteBuffer data, int vertexCount,
                             int indexCount, int glassIndices) {
            this.data = data;
            this.vertexCount = vertexCount;
            this.indexCount = indexCount;
            this.glassIndices = glassIndices;
        }

        static PortraitMesh read(
                InputStream source,
                boolean body
        )
                throws IOException {
            return read(source, body,
                    body ? "grisha-body.bin" : "grisha-head.bin");
        }

        static PortraitMesh read(
                InputStream source,
                boolean body,
                String resourceName
        )
                throws IOException {
            boolean seryogaThimble =
                    "seryoga-thimble.bin".equals(resourceName);
            boolean artemicImage = seryogaThimble ||
                    "seryoga-actor.bin".equals(resourceName);
            int expectedMagic = seryogaThimble ? 0x54484d31 :
                    artemicImage ? 0x53455231 :
                            body ? 0x47524231 : 0x47525031;
            try (DataInputStream in = new DataInputStream(source)) {
                if (in.readInt() != expectedMagic)
                    throw new IOException(
                            "Invalid magic in " + resourceName);
                PortraitMesh mesh = readPayload(
                        in, body, artemicImage, resourceName);
                if (in.read() != -1)
                    throw new IOException(
                            "Trailing data in " + resourceName);
                return mesh;
            }
        }

        static PortraitMesh[] readPedestrians(InputStream source)
                throws IOException {
            try (DataInputStream in = new DataInputStream(source)) {
                // The bank header is its own magic followed by a count byte that must equal 6.
                // Each payload is checked with the archive-mesh rules.
                if (in.readInt() != 0x4e504331
                        || in.readUnsignedByte() != 6)
                    throw new IOException(
                            "Invalid NPC1 pedestrian mesh bank");
                PortraitMesh[] meshes = new PortraitMesh[6];
                for (int i = 0; i < meshes.length; i++)
                    meshes[i] = readPayload(
                            in, false, true, "pedestrians.bin");
                if (in.read() != -1)
                    throw new IOException(
                            "Trailing pedestrian mesh data");
                return meshes;
            }
        }

        private static PortraitMesh readPayload(
                DataInputStream in,
                boolean body,
                boolean artemicImage,
                String resourceName
        )
                throws IOException {
            boolean grishaHeadLayer = "grisha-head.bin".equals(resourceName);
            // The magic is read big-endian, but the counts and payload are little-endian.
            int vertexCount = Integer.reverseBytes(in.readInt());
            int indexCount = Integer.reverseBytes(in.readInt());
            // vertexCount <= 16000 keeps every index within an unsigned short. The largest payload
            // is 16000*20 + 96000*2 = 512000 bytes.
            if (vertexCount <= 0 || vertexCount > MAX_VERTICES ||
                    indexCount <= 0 || indexCount > MAX_INDICES ||
                    indexCount % 3 != 0) {
                throw new IOException(
                        "Invalid counts in " + resourceName);
            }
            byte[] payload = new byte[
                    vertexCount * 20 + indexCount * 2];
            in.readFully(payload);
            ByteBuffer data = ByteBuffer.wrap(payload).order(
                    ByteOrder.LITTLE_ENDIAN);
            // Vertices are 20 bytes: position, normal, part at 15, material at 19.
            for (int i = 0; i < vertexCount * 20;
                 i += 20) {
                int region = data.get(i + 15) & 255;
                int renderMaterial = data.get(i + 19) & 255;
                // Archive meshes allow parts 0..11, head meshes only part 11 (grisha-head.bin also
                // allows 12), and body meshes only parts below 11.
                boolean validRegion = artemicImage
                        ? region <= 11
                        : !body ? region == 11 || grishaHeadLayer &&
                        region == 12 :
                        region < 11;
                if (!finite(data.getFloat(i)) ||
                        !finite(data.getFloat(i + 4)) ||
                        !finite(data.getFloat(i + 8)) ||
                        (data.get(i + 12) | data.get(i + 13)
                                | data.get(i + 14)) == 0
                        || !validRegion
                        || renderMaterial > (artemicImage || body ? 4 : 6)) {
                    throw new IOException(
                            "Invalid vertex " + (i / 20)
                                    + " in " + resourceName
                    );
                }
            }
            int lensIndices = 0;
            for (int i = vertexCount * 20; i < payload.length;
                 i += 6) {
                int a = data.getShort(i) & 65535;
                int b = data.getShort(i + 2) & 65535;
                int c = data.getShort(i + 4) & 65535;
                if (a >= vertexCount || b >= vertexCount
                        || c >= vertexCount) {
                    throw new IOException(
                            "Index outside " + resourceName
                                    + " vertex range");
                }
                int material = renderMaterial(data, a);
                if (renderMaterial(data, b) != material ||
                        renderMaterial(data, c) != material) {
                    throw new IOException(
                            "Mixed rendering materials in "
                                    + resourceName + " triangle");
                }
                // Lens triangles (material 6) must form one run at the end, so glassIndices counts
                // a tail of the index list.
                if (material == 6) {
                    lensIndices += 3;
                } else if (lensIndices != 0) {
                    throw new IOException(
                            "Lenses must form the final triangles in "
                                    + resourceName);
                }
            }
            if (resourceName.equals("artem-head.bin")
                    && lensIndices != 0)
                throw new IOException(
                        "Unexpected lenses in " + resourceName);
            return new PortraitMesh(
                    data, vertexCount, indexCount, lensIndices);
        }

        private static boolean finite(float value) {
            return !Float.isNaN(value) && !Float.isInfinite(value);
        }

        private static int renderMaterial(ByteBuffer data, int vertex) {
            return Math.max(4, data.get(vertex * 20 + 19));
        }
    }

    private void setCourierRidePose(
            RideSystem.Vehicle vehicle,
            World world,
            Style style
    ) {
        if (vehicle.kind == RideSystem.Kind.MOTORCYCLE) {
            MotorcycleRig.pose(vehicle, world, grips);
        } else if (vehicle.kind == RideSystem.Kind.SCOOTER) {
            RideSystem.scooterPose(vehicle, world, grips);
        } else {
            BikeRig.pose(vehicle, world, grips);
        }
        // grips is filled by the vehicle rig. Slot 9 gives the seat height (plus 0.9), slot 10 a
        // sideways offset, slot 12 the lean, slots 0..7 the feet and slots 16..23 the hands.
        float seat = grips[9] + 0.9f;
        float yaw = grips[10];
        // Shifts the root along the direction held in pose[3..4] by the grips[10] offset.
        pose[0] -= pose[4] * yaw;
        pose[2] += pose[3] * yaw;
        pose[5] = 0.875f - seat / style.height;
        float lean = grips[12];
        rotation(6, lean);
        float leanCos = pose[6];
        float leanSin = pose[7];
        for (int side = 0; side < 2; side++) {
            // Side 0 reads foot grips at 4 and hands at 20. Side 1 reads them at 0 and 16.
            int i = (1 - side) * 4;
            int hand = i + 16;
            float footForward = -(grips[i + 2] - yaw) / style.width;
            float footDrop = seat - grips[i + 1];
            solveLimb(side * 4 + 8, footForward, (footDrop - 0.033f) / style.height,
                    0.390f, 0.37300003f, 1f);
            float localX = (grips[hand + 1] - seat) / style.height;
            float localZ = (grips[hand + 2] - yaw) / style.width;
            // Hand targets are rotated into the leaning torso frame using the cos/sin just stored
            // in pose[6..7].
            float vertical = leanSin * localX - leanCos * localZ;
            float horizontal = 0.520f - leanCos * localX
                    - leanSin * localZ;
            // bendSign -1 bends the elbow opposite to the knee.
            solveLimb(side * 4 + 16, vertical, horizontal, 0.283f, 0.271f, -1f);
        }
        rotation(30, 0f);
    }

    private void setMarkSeat(Style style, float blend) {
        // blend 0 keeps the current pose, and blend 1 reaches the fixed seated angles.
        pose[5] += (0.875f - 1.2f / style.height - pose[5]) * blend;
        blendRotation(6, -0.28f, blend);
        blendRotation(8, 1.03f, blend);
        blendRotation(10, -0.42f, blend);
        blendRotation(12, 0.95f, blend);
        blendRotation(14, -0.46f, blend);
        blendRotation(16, 0.65f, blend);
        blendRotation(18, 1.67f, blend);
        blendRotation(20, 0.73f, blend);
        blendRotation(22, 1.57f, blend);
        blendRotation(30, 0f, blend);
    }

    private void blendRotation(int i, float target, float blend) {
        // Recovers the angle in (-pi, pi] from the stored cos/sin pair. The blend is taken on the
        // raw difference, so going from 3.0 to -3.0 passes through 0 rather than across pi.
        float current = (float) Math.atan2(pose[i + 1], pose[i]);
        rotation(i, current + (target - current) * blend);
    }

    /**
     * pose holds each joint angle as a cos/sin pair at i and i+1.
     */
    private void rotation(int i, float angle) {
        pose[i] = (float) Math.cos(angle);
        pose[i + 1] = (float) Math.sin(angle);
    }

    private void leg(
            int i,
            float phase,
            float stance,
            float bob,
            float stroke,
            float length,
            float lift
    ) {
        float y = 0.112f;
        float contactX;
        // During stance, through runs from 1 to -1 and the foot stays planted. The swing then
        // moves it from -length to +length with smoothstep; at sweep 0.5 contactX is 0 and the
        // lift is at its peak.
        if (phase < stance) {
            contactX = plantedForward(1f - 2f * phase / stance,
                    stroke, length);
        } else {
            float sweep = (phase - stance) / (1f - stance);
            contactX = length * (-1f + 2f * sweep * sweep * (3f - 2f * sweep));
            y += lift * (float) Math.sin(3.1415927f * sweep);
        }
        solveLimb(i, contactX, 0.875f - bob - y,
                0.390f, 0.37300003f, 1f);
    }

    private void solveLimb(
            int i,
            float forward,
            float drop,
            float upper,
            float lower,
            float bendSign
    ) {
        // reach is clamped to [0.001, upper + lower]. This avoids a divide by zero and keeps the
        // targets reachable; at full reach, for example 0.390 + 0.373 = 0.763, both bend angles
        // are 0 and the limb is straight.
        float reach = Math.max(0.001f, Math.min(
                (float) Math.hypot(forward, drop), upper + lower));
        float base = (float) Math.atan2(forward, drop);
        float hipAngle =
                angleBetween(upper, reach, lower);
        float kneeAngle =
                angleBetween(lower, reach, upper);
        rotation(i, base + hipAngle * bendSign);
        // i holds the upper segment and i+2 the lower one, so each limb writes four pose floats.
        rotation(i + 2, base - kneeAngle * bendSign);
    }

    private static float plantedForward(
            float through,
            float stride,
            float limit
    ) {
        float liftedDistance = Math.abs(through);
        // footUp is 1 while |through| <= 0.40 and 0 from 0.68 up. The stride correction is capped
        // at +/-0.14 * limit.
        float footUp =
                Math.max(0f, Math.min(1f, (0.68f - liftedDistance) / 0.28f));
        float correction = Math.max(-0.14f * limit, Math.min(
                0.14f * limit, (stride - limit) * through));
        return limit * through + correction * footUp * footUp * (3f - 2f * footUp);
    }

    private static float angleBetween(float near, float reach, float far) {
        // Law of cosines for the angle at near. The clamp keeps acos defined under float rounding.
        return (float) Math.acos(Math.max(-1f, Math.min(1f,
                (near * near + reach * reach - far * far)
                        / (2f * near * reach))));
    }

}
