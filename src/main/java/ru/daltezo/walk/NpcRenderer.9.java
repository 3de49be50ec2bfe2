package ru.daltezo.walk;
import java.nio.ByteBuffer;

final class NpcRenderer {
    private int humanIndices;

    private static final class MeshData {
        /**
         * Ten samples each, zero at both ends. LIFT is added to height and DEPTH is subtracted
         * from z, both scaled by the same chest weight.
         */
        private static final float[] ARTEM_CHEST_LIFT = {
                0.0F,
                -0.009F,
                -0.011F,
                0.002F,
                0.014F,
                0.021F,
                0.021F,
                0.017F,
                0.008F,
                0.0F
        };
        private static final float[] ARTEM_CHEST_DEPTH = {
                0.0F,
                0.044F,
                0.114F,
                0.182F,
                0.222F,
                0.205F,
                0.169F,
                0.117F,
                0.054F,
                0.0F
        };

        final ByteBuffer vertices;
        final ByteBuffer indices;
        final int humanIndices;

        private void appendTracksuit() {
            int shirt = 0x00FFFFFF;
            profile(0, 1, shirt, 12, 0, 0.817f, 0.007f, 0.117f, 0.069f, 0.863f, 0.007f, 0.146f, 0.087f, 0.973f, 0.007f, 0.140f, 0.092f);
            profile(0, 0, shirt, 16, 0, 0.908f, 0.006f, 0.150f, 0.101f, 0.935f, 0.006f, 0.154f, 0.103f, 1.081f, 0.003f, 0.155f, 0.105f, 1.241f, 0.003f, 0.173f, 0.110f, 1.374f, 0.005f, 0.187f, 0.107f, 1.438f, 0.005f, 0.129f, 0.081f, 1.455f, 0.003f, 0.065f, 0.059f);
            profile(0, 0, 0x00B2BDC0, 12, 0, 1.423f, 0.004f, 0.071f, 0.061f, 1.465f, 0.004f, 0.069f, 0.058f, 1.479f, 0.004f, 0.059f, 0.052f);
            profile(0, 2, shirt, 10, 0, 1.445f, 0.004f, 0.050f, 0.046f, 1.532f, -0.010f, 0.049f, 0.054f);

            int zipper = 0x00B1BBB7;
            // Consecutive zipper strips share their end points, so the strips join without gaps.
            strip(0, 4, zipper, 0, 0.914f, -0.100f, 0, 1.080f, -0.104f, 0.007f);
            strip(0, 4, zipper, 0, 1.080f, -0.104f, 0, 1.380f, -0.107f, 0.007f);
            strip(0, 4, zipper, 0, 1.380f, -0.107f, 0, 1.465f, -0.061f, 0.007f);

            int panel = 0x00DED6BC;
            // side −1 uses parts 1–3 and 7–8, and side +1 uses 4–6 and 9–10. Every x value is
            // mirrored by multiplying by side.
            for (int side = -1; side <= 1; side += 2) {
                int thigh = side < 0 ? 1 : 4;
                int arm = side < 0 ? 7 : 9;
                float x = side * 0.089f;
                float shoulder = side * 0.196f;

                strip(0, 4, panel, side * 0.022f, 1.333f, -0.110f, side * 0.146f, 1.387f, -0.069f, 0.021f);
                strip(0, 4, 0x009CAEAA, side * 0.059f, 1.121f, -0.104f, side * 0.120f, 1.146f, -0.081f, 0.012f);

                sportLimb(thigh, 1, panel, x, side, 0.453f, 0.000f, 0.051f, 0.051f, 0.573f, 0.007f, 0.058f, 0.057f, 0.727f, 0.013f, 0.075f, 0.071f, 0.890f, 0.009f, 0.078f, 0.079f);
                sportLimb(thigh + 1, 1, panel, x, side, 0.108f, 0.000f, 0.035f, 0.036f, 0.218f, 0.004f, 0.043f, 0.042f, 0.386f, 0.006f, 0.051f, 0.050f, 0.516f, 0.000f, 0.055f, 0.050f);
                profile(thigh + 2, 4, 0x0038484E, 10, x, 0.009f, -0.034f, 0.065f, 0.128f, 0.031f, -0.033f, 0.064f, 0.131f, 0.065f, -0.037f, 0.060f, 0.113f, 0.113f, -0.010f, 0.046f, 0.061f);
                profile(thigh + 2, 4, 0x00DFDEDA, 10, x, 0.011f, -0.034f, 0.066f, 0.129f, 0.027f, -0.034f, 0.066f, 0.132f);

                sportLimb(arm, 0, panel, shoulder, side, 1.081f, 0.002f, 0.048f, 0.047f, 1.205f, 0.004f, 0.052f, 0.054f, 1.343f, 0.005f, 0.060f, 0.061f, 1.422f, 0.006f, 0.055f, 0.053f);
                sportLimb(arm + 1, 0, panel, shoulder, side, 0.906f, 0.001f, 0.033f, 0.035f, 1.027f, 0.004f, 0.039f, 0.040f, 1.147f, 0.002f, 0.048f, 0.049f);
                profile(arm + 1, 2, shirt, 8, shoulder, 0.798f, -0.006f, 0.021f, 0.023f, 0.843f, -0.004f, 0.033f, 0.025f, 0.900f, 0.000f, 0.030f, 0.025f, 0.919f, 0.000f, 0.027f, 0.024f);
            }
        }

        // Limb profile with a coloured side panel running along its outer edge.
        private void sportLimb(int part, int baseMaterial, int panel, float center, int side, float... rings) {
            profile(part, baseMaterial, 0x00FFFFFF, 12, center, rings);
            int first = vertexCount();
            for (int at = 0;
                 at < rings.length;
                 at += 4) {
                for (int edge = 0;
                     edge < 2;
                     edge++) {
                    // The left limb starts from π so the panel lands on the outer side. The two
                    // edges sit −0.210 and +0.160 rad from that direction.
                    float angle = side < 0 ? 3.1415927f : 0;
                    angle += edge == 0 ? -0.210f : 0.160f;
                    float c = (float) Math.cos(angle);
                    float s = (float) Math.sin(angle);
                    // Pushed 0.002 beyond the limb's width and depth so the panel lies outside the
                    // profile surface. rings must hold whole groups of four, and at least two
                    // rings are needed for a quad.
                    vertex(center + (rings[at + 2] + 0.002f) * c, rings[at], rings[at + 1] + (rings[at + 3] + 0.002f) * s, c, 0, s, part, 4, panel);
                }
                if (at > 0) {
                    // Ring k owns vertices first+2k and first+2k+1, and low is ring k−1. For
                    // example, at = 4 gives low = first and joins it to first+2 and first+3.
                    int low = at / 2 + first - 2;
                    triangle(low, low + 2, low + 3);
                    triangle(low, low + 3, low + 1);
                }
            }
        }

        private void appendPaddle() {
            paddleTube(-0.653f, 0.723f, 0.015f, 0x00354248);
            paddleTube(-0.655f, -0.581f, 0.025f, 0x00657579);
            int blade = 0x00267E83;
            float[] shape = {0.612f, -0.015f, 0.777f, -0.065f, 0.936f, -0.093f, 1.007f, -0.071f, 1.035f, -0.020f, 1.028f, 0.052f, 0.988f, 0.086f, 0.905f, 0.092f, 0.764f, 0.057f, 0.612f, 0.015f,
            };
            int low = vertexCount();
            int size = shape.length / 2;
            for (int side = -1;
                 side <= 1;
                 side += 2) {
                int base;
                for (int i = 0;
                     i < size;
                     i++) {
                    vertex(shape[i * 2], shape[i * 2 + 1], side * 0.009f, 0, 0, side, 0, 4, blade);
                }
                base = low + (side < 0 ? 0 : size);
                for (int i = 1;
                     i < size - 1;
                     i++) {
                    // Both faces fan out from their first point. The back face reverses the
                    // winding so each face turns toward its own normal.
                    if (side > 0) {
                        triangle(base, base + i, base + i + 1);
                    } else {
                        triangle(base, base + i + 1, base + i);
                    }
                }
            }
            // Close the rim between the two faces of the blade.
            for (int i = 0;
                 i < size;
                 i++) {
                // The modulo closes the rim from the last point back to the first. Rim vertices
                // are shared with the faces, so they keep the ±z face normals.
                int next = (i + 1) % size;
                triangle(low + i, low + next, low + size + next);
                triangle(low + i, low + size + next, low + size + i);
            }
        }

        private void paddleTube(float from, float to, float radius, int color) {
            int first = vertexCount();
            int sides = 8;
            for (int ring = 0;
                 ring < 2;
                 ring++) {
                for (int i = 0;
                     i < sides;
                     i++) {
                    // 6.2831855 is 2π, so 8 sides are 45° apart. The tube runs along x, and its
                    // normal has no x part.
                    float angle = i * 6.2831855f / sides;
                    float c = (float) Math.cos(angle);
                    float s = (float) Math.sin(angle);
                    vertex(ring == 0 ? from : to, radius * c, radius * s, 0, c, s, 0, 4, color);
                }
            }
            for (int i = 0;
                 i < sides;
                 i++) {
                int next = (i + 1) % sides;
                triangle(first + i, first + next, first + sides + next);
                triangle(first + i, first + sides + next, first + sides + i);
            }
        }

        private void appendClinicNurse() {
            profile(11, 3, 0x00FFFFFF, 8, 0, 1.633f, 0.116f, 0.018f, 0.013f, 1.685f, 0.128f, 0.044f, 0.040f, 1.729f, 0.110f, 0.014f, 0.013f);
            profile(11, 4, 0x00F1F5F2, 12, 0, 1.710f, 0.012f, 0.090f, 0.099f, 1.720f, 0.012f, 0.097f, 0.108f, 1.812f, 0.010f, 0.111f, 0.114f, 1.824f, 0.010f, 0.108f, 0.111f);
            profile(11, 4, 0x005D9598, 12, 0, 1.721f, 0.012f, 0.099f, 0.110f, 1.732f, 0.012f, 0.101f, 0.112f);
            nurseCapCross(0, -1, 0.032f);
            nurseCapCross(1, 0, 0.022f);
            nurseCapCross(-1, 0, 0.022f);
            strip(0, 4, 0x00F2F6EF, -0.102f, 1.309f, -0.106f, -0.053f, 1.309f, -0.114f, 0.034f);
            strip(0, 4, 0x00397D79, -0.091f, 1.309f, -0.109f, -0.064f, 1.309f, -0.114f, 0.005f);
            strip(0, 4, 0x00397D79, -0.078f, 1.320f, -0.113f, -0.078f, 1.298f, -0.113f, 0.005f);
        }

        private void nurseCapCross(float nx, float nz, float reach) {
            // Three rectangles (a full-width bar and the upper and lower arms) so the centre is
            // covered once. For example, reach 0.032 gives bar 0.01088.
            float bar = reach * 0.34f;
            nurseCapStripe(nx, nz, -reach, reach, -bar, bar);
            nurseCapStripe(nx, nz, -bar, bar, bar, reach);
            nurseCapStripe(nx, nz, -bar, bar, -reach, -bar);
        }

        private void nurseCapStripe(float nx, float nz, float left, float right, float low, float high) {
            float y = 1.775f;
            float z = 0.011f;
            // Distance from the cap axis grows with the stripe's height offset: 0.150 per unit on
            // the sides and 0.065 per unit at the front.
            float lowX = nx * (low * 0.150f + 0.107f);
            float highX = nx * (0.150f * high + 0.107f);
            float lowZ = z + (low * 0.065f + 0.113f) * nz;
            float highZ = z + (0.065f * high + 0.113f) * nz;
            int base = vertexCount();
            int ink = 0x0017616A;
            // Stripes run along the tangent (−nz, nx). For the front (0, −1) this is +x, and for
            // the sides it is ±z.
            vertex(lowX - nz * left, y + low, nx * left + lowZ, nx, 0, nz, 11, 4, ink);
            vertex(highX - nz * left, y + high, highZ + nx * left, nx, 0, nz, 11, 4, ink);
            vertex(highX - nz * right, y + high, highZ + nx * right, nx, 0, nz, 11, 4, ink);
            vertex(lowX - nz * right, y + low, lowZ + nx * right, nx, 0, nz, 11, 4, ink);
            triangle(base, base + 1, base + 2);
            triangle(base, base + 2, base + 3);
        }

        private void appendArtemClothes() {
            // Append again the body triangles of the trousers and the hands.
            for (int at = 0; at < humanIndices * 2; at += 6) {
                // Each step of 6 bytes is one triangle of three unsigned shorts, and only its
                // first vertex decides the class. A vertex is 20 bytes, with the part byte at 15
                // and the material byte at 19.
                int index = indices.getShort(at) & 0xffff;
                int base = index * 20;
                int part = vertices.get(base + 15);
                int material = vertices.get(base + 19);
                // && binds tighter than ||: parts 1 to 6 of any material, or part 0 with material
                // 1.
                boolean trousers = part >= 1 && part < 7 || part == 0 && material == 1;
                boolean hands = (part == 8 || part == 10) && material == 2;
                if (trousers || hands) {
                    // Absolute reads leave the buffer position alone, and the relative puts append
                    // after it. The loop bound is fixed before appending, so copies are never
                    // revisited, as long as the position is past the first humanIndices entries.
                    indices.putShort(indices.getShort(at))
                            .putShort(indices.getShort(at + 2))
                            .putShort(indices.getShort(at + 4));
                }
            }
            jacket();
        }

        private void jacket() {
            int chestStart = vertexCount();
            float[] chest = {
                    0.904f, 0.004f, 0.151f, 0.091f,
                    0.923f, 0.003f, 0.157f, 0.093f,
                    0.951f, 0.005f, 0.159f, 0.093f,
                    1.003f, 0.007f, 0.151f, 0.086f,
                    1.063f, 0.006f, 0.151f, 0.093f,
                    1.128f, 0.002f, 0.160f, 0.102f,
                    1.180f, 0.001f, 0.167f, 0.104f,
                    1.248f, 0.001f, 0.181f, 0.105f,
                    1.311f, 0.005f, 0.189f, 0.101f,
                    1.365f, 0.006f, 0.193f, 0.094f,
                    1.404f, 0.004f, 0.175f, 0.087f,
                    1.432f, 0.004f, 0.132f, 0.073f,
                    1.450f, 0.004f, 0.077f, 0.061f
            };

            float[] fitted = refineJacketProfile(chest);
            profile(0, 0, 0x00FFFFFF, 32, 0, fitted);
            profile(0, 0, 0x00A5B3BB, 32, 0, 0.898f, 0.004f, 0.148f, 0.089f, 0.907f, 0.004f, 0.153f, 0.093f, 0.925f, 0.003f, 0.158f, 0.095f, 0.941f, 0.004f, 0.159f, 0.094f);
            profile(0, 0, 0x00B8C4C9, 32, 0, 1.443f, 0.005f, 0.081f, 0.063f, 1.451f, 0.005f, 0.075f, 0.063f, 1.461f, 0.006f, 0.066f, 0.060f, 1.469f, 0.007f, 0.061f, 0.056f);

            // Centre seam: x = 0 at the heights of the refined rings.
            float[] seam = new float[fitted.length / 2 - 2];
            // Pairs are (x, height) with x left at 0. The first pair replaces fitted rings 0 and 1
            // with height 0.941. For 80 refined floats this makes 19 pairs.
            seam[1] = 0.941F;
            // Copies the heights of refined rings 2 to 18: index 8 goes to seam[3], and index 72
            // goes to seam[35].
            for (int index = 8; index < fitted.length - 4; index += 4) {
                seam[index / 2 - 1] = fitted[index];
            }
            // The last pair replaces the top refined ring at 1.450 with 1.449.
            seam[seam.length - 1] = 1.449F;
            jacketSeam(chest, 0, 0x00B3C0C7, 0.013F, 0.0018F, seam);
            jacketSeam(chest, 4, 0x00354148, 0.0048F, 0.0028F, seam);
            jacketSeam(chest, 4, 0x007E8C91, 0.0064F, 0.0036F, 0.002f, 1.415f, 0.0035F, 1.435F);

            for (int side = -1; side <= 1; side += 2) {
                float pocketTop = side * 0.081F;
                float pocketMiddle = side * 0.101F;
                float pocketBottom = side * 0.119F;
                float[] pocket = {
                        pocketTop, 1.162F,
                        pocketMiddle, 1.133F,
                        pocketBottom, 1.104F
                };
                jacketSeam(chest, 0, 0x00A7B6BF, 0.012F, 0.0014F, pocket);
                jacketSeam(chest, 4, 0x0036474F, 0.0033F, 0.0023F, pocket);

                float yokeInner = side * 0.017F;
                float yokeMiddle = side * 0.066F;
                float yokeOuter = side * 0.111F;
                float yokeEnd = side * 0.149F;
                jacketSeam(chest, 0, 0x00AEBCC5, 0.0036F, 0.0015F,
                        yokeInner, 1.305F,
                        yokeMiddle, 1.306F,
                        yokeOuter, 1.310F,
                        yokeEnd, 1.319F);

                int arm = side < 0 ? 7 : 9;
                float axis = side * 0.196F;
                // Index of the first vertex of the upper sleeve profile, passed to fitSleeve.
                int sleeve = vertexCount();
                profile(arm, 0, 0x00FFFFFF, 20, axis,
                        1.090F, 0.003F, 0.046F, 0.049F,
                        1.136F, 0.002F, 0.049F, 0.051F,
                        1.191F, 0.003F, 0.052F, 0.055F,
                        1.250F, 0.004F, 0.057F, 0.061F,
                        1.316F, 0.004F, 0.064F, 0.064F,
                        1.366F, 0.006F, 0.067F, 0.064F,
                        1.398F, 0.007F, 0.061F, 0.057F,
                        1.429F, 0.008F, 0.020F, 0.028F);

                fitSleeve(sleeve, side);

                profile(arm + 1, 0, 0x00FFFFFF, 20, axis,
                        0.913F, -0.001F, 0.034F, 0.036F,
                        0.949F, 0.001F, 0.038F, 0.040F,
                        0.994F, 0.003F, 0.042F, 0.044F,
                        1.052F, 0.005F, 0.047F, 0.046F,
                        1.106F, 0.004F, 0.050F, 0.050F,
                        1.146F, 0.002F, 0.049F, 0.050F);
                profile(arm + 1, 0, 0x00B4C0C5, 20, axis,
                        0.907F, -0.001F, 0.033F, 0.034F,
                        0.915F, -0.001F, 0.035F, 0.036F,
                        0.941F, 0.001F, 0.038F, 0.041F,
                        0.948F, 0.001F, 0.037F, 0.040F);
            }
            shapeArtemTorso(chestStart);
        }

        // Inserts interpolated rings at fixed heights into a profile of (height, offset, width, depth) rings.
        private static float[] refineJacketProfile(float[] chest) {
            float[] heights = { 1.031F, 1.094F, 1.156F, 1.217F, 1.274F, 1.341F, 1.385F };
            // Sized for every inserted height: 13 source rings plus 7 gives 20 rings, 80 floats.
            float[] refined = new float[chest.length + heights.length * 4];
            int source = 0;
            int target = 0;
            int next = 0;
            while (source < chest.length) {
                System.arraycopy(chest, source, refined, target, 4);
                target += 4;
                // Heights must be ascending and lie strictly between two source rings. A height
                // equal to a ring's height goes into the next gap with amount 0, duplicating that
                // ring. A height not below the last ring is never inserted and leaves zero rings
                // at the end of the array.
                while (source + 4 < chest.length && next < heights.length && heights[next] < chest[source + 4]) {
                    float height = heights[next++];
                    // Linear blend between the rings around the new height. For example, 1.031
                    // between 1.003 and 1.063 gives amount 0.467, offset 0.00653, width 0.151 and
                    // depth 0.0893.
                    float amount = (height - chest[source]) / (chest[source + 4] - chest[source]);
                    refined[target++] = height;
                    for (int component = 1; component < 4; component++) {
                        refined[target++] = chest[source + component]
                                + (chest[source + component + 4] - chest[source + component]) * amount;
                    }
                }
                source += 4;
            }
            return refined;
        }

        // Moves the front torso vertices onto the chest surface and rebuilds their normals from nearby samples.
        // Vertex layout: position floats at 0, 4, 8, normal bytes at 12..14, part byte at 15.
        private void shapeArtemTorso(int start) {
            float[] source = new float[15];
            for (int offset = start * 20; offset < vertices.position(); offset += 20) {
                float x = vertices.getFloat(offset);
                float height = vertices.getFloat(offset + 4);
                float z = vertices.getFloat(offset + 8);
                // Only part 0 vertices strictly inside heights 1.023–1.443 and in front of z =
                // −0.007 are reshaped. Every vertex appended since start is tested, so later
                // layers that pass the filter move with the body.
                boolean chest = vertices.get(offset + 15) == 0
                        && !(height <= 1.023F)
                        && !(height >= 1.443F)
                        && !(z >= -0.007F);
                if (!chest) {
                    continue;
                }
                float nx = vertices.get(offset + 12);
                float ny = vertices.get(offset + 13);
                float nz = vertices.get(offset + 14);
                float length = 1.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx *= length;
                ny *= length;
                nz *= length;
                // A nearly vertical normal (|ny| > 0.82) takes its tangent in the y-z plane. A
                // horizontal tangent would then be almost parallel to the normal, and the cross
                // product would degenerate.
                boolean vertical = Math.abs(ny) > 0.82F;
                float tx = vertical ? 0.0F : nz;
                float ty = vertical ? -nz : 0.0F;
                float tz = vertical ? ny : -nx;
                // Samples sit 0.0008 away along each axis. That is small against the chest bumps,
                // so the differences follow the local slope.
                length = 0.0008F / (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                tx *= length;
                ty *= length;
                tz *= length;
                // The bitangent is n × t, and t is perpendicular to n in both branches, so the
                // tangent-by-bitangent cross product below points along the original normal and
                // keeps its outward side.
                float bx = ny * tz - nz * ty;
                float by = nz * tx - nx * tz;
                float bz = nx * ty - ny * tx;
                artemSurface(source, 0, x, height, z);
                artemSurface(source, 3, x + tx, height + ty, z + tz);
                artemSurface(source, 6, x - tx, height - ty, z - tz);
                artemSurface(source, 9, x + bx, height + by, z + bz);
                artemSurface(source, 12, x - bx, height - by, z - bz);

                // Only height and z move; artemSurface always returns x unchanged.
                vertices.putFloat(offset + 4, source[1]);
                vertices.putFloat(offset + 8, source[2]);

                float alx = source[3] - source[6];
                float aly = source[4] - source[7];
                float alz = source[5] - source[8];
                float blx = source[9] - source[12];
                float bly = source[10] - source[13];
                float blz = source[11] - source[14];
                // Normal of the displaced surface from central differences: (t+ − t−) × (b+ − b−).
                // It is rescaled to 127 so each component fits a signed byte.
                float shadedX = aly * blz - alz * bly;
                float shadedY = alz * blx - alx * blz;
                float shadedZ = alx * bly - aly * blx;
                length = (float) Math.sqrt(shadedX * shadedX + shadedY * shadedY + shadedZ * shadedZ);
                // When the displaced samples collapse to a zero-length cross product, the stored
                // normal is left as it was.
                if (length > 1e-10F) {
                    float scale = 127.0F / length;
                    vertices.put(offset + 12, (byte) Math.round(shadedX * scale));
                    vertices.put(offset + 13, (byte) Math.round(shadedY * scale));
                    vertices.put(offset + 14, (byte) Math.round(shadedZ * scale));
                }
            }
        }

        private static void artemSurface(float[] output, int offset, float x, float height, float z) {
            // depth is 0 at z ≥ −0.007 and full at z ≤ −0.070, so the sides and back stay where
            // they are.
            float depth = smoothRange(-z, 0.007f, 0.070f);
            float left = (x - 0.073F) / 0.136F;
            float right = (0.069131f + x) / 0.128F;
            left = (float) Math.exp(-left * left);
            right = (float) Math.exp(-right * right) * 0.93F;
            float cleavage = left - right;
            // sqrt(d² + 0.0144) acts as a smoothed |left − right| with a floor of 0.12, so the gap
            // between the two bumps never drops to zero.
            float chest = 0.92F * depth * ((right + left) * 0.79F + (float) Math.sqrt(cleavage * cleavage + 0.0144f) * 0.21f);
            // crease runs from −1 at x = −0.083 to +1 at x = 0.083, shifting the contour lookup by
            // up to ±0.008 in height.
            float crease = smoothRange(x, -0.083f, 0.083f) * 2.0F - 1.0F;
            float curveHeight = crease * 0.008F + height;
            // Beyond |x| 0.150–0.187 the displacement fades to 17 %.
            float lateral = 1.0F - smoothRange(Math.abs(x), 0.150F, 0.187F) * 0.83F;
            float alongX = smoothRange(height, 1.031F, 1.150F)
                    * depth * (1.0F - smoothRange(height, 1.379F, 1.435F));
            // A ripple with a period of 2π/118 ≈ 0.053 in height, amplitude 0.0041. It is active
            // only between the 1.031–1.150 rise and the 1.379–1.435 fall.
            float hillWave = (float) Math.sin((height + Math.abs(x) * 0.28F) * 118F);
            float texture = 0.0041f * alongX * hillWave * smoothRange(Math.abs(x), 0.050F, 0.16F);
            output[offset] = x;
            output[offset + 1] = chestContour(curveHeight, ARTEM_CHEST_LIFT) * chest * lateral
                    + height;
            output[offset + 2] = z - chestContour(curveHeight, ARTEM_CHEST_DEPTH) * chest * lateral
                    + texture;
        }

        /**
         * Cubic 3t² − 2t³ of where value lies between the edges. Equal edges make the ratio
         * infinite or NaN.
         */
        private static float smoothRange(float value, float edge0, float edge1) {
            float amount = NpcRenderer.unit((value - edge0) / (edge1 - edge0));
            return amount * amount * (3.0F - 2.0F * amount);
        }
    }
}
