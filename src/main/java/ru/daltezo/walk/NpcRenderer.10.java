package ru.daltezo.walk;
import java.nio.ByteBuffer;

final class NpcRenderer {

    private enum Model {
        HUMAN,
        RIVAL,
        GRISHA
    }

    /** Normalised RGB palette of coat, trousers, skin and hair colours. */
    private static final class Style {
        final float[] palette = new float[12];
        final float height;
        final float width;

        Style(int jacket, int pants, int skin, int hair, float height, float width) {
            int[] source = {jacket, pants, skin, hair};
            for (int index = 0; index < source.length; index++) {
                // Splits 0xRRGGBB into floats in 0..1, so 0xFF8000 gives 1.0, 0.502, 0.0. Colour i
                // fills palette[3i..3i+2].
                palette[index * 3] = ((source[index] >> 16) & 0xFF) / 255.0F;
                palette[index * 3 + 1] = ((source[index] >> 8) & 0xFF) / 255.0F;
                palette[index * 3 + 2] = (source[index] & 0xFF) / 255.0F;
            }
            this.height = height;
            this.width = width;
        }
    }

    /**
     * Interleaved vertex data (position, normal and part, colour and material; 20 bytes each) and
     * 16-bit triangle indices.
     */
    private static final class MeshData {
        /** Heights at which chest contour values are sampled. */
        private static final float[] ARTEM_CHEST_Y = {1.031F, 1.094F, 1.158F, 1.216F, 1.271F, 1.315F, 1.349F, 1.38F,
                1.405F, 1.435F};
        final ByteBuffer vertices;
        final ByteBuffer indices;
        private int indexBase;

        MeshData(ByteBuffer vertices, ByteBuffer indices) {
            this.vertices = vertices;
            this.indices = indices;
        }

        /** Smooth monotone interpolation of values sampled at ARTEM_CHEST_Y. */
        private static float chestContour(float height, float[] values) {
            int segment = 0;
            // Stops at the last segment so segment + 1 stays a valid index, and heights above the
            // top sample fall in that segment. values needs exactly one entry per ARTEM_CHEST_Y
            // sample. Index 9 is read, and chestTangent reads ARTEM_CHEST_Y[index + 1] for every
            // index below values.length − 1.
            while (segment < ARTEM_CHEST_Y.length - 2 && height > ARTEM_CHEST_Y[segment + 1]) {
                segment++;
            }
            float span = ARTEM_CHEST_Y[segment + 1] - ARTEM_CHEST_Y[segment];
            float t = NpcRenderer.unit((height - ARTEM_CHEST_Y[segment]) / span);
            float blend = t * t * (3.0F - 2.0F * t);
            // Cubic Hermite form. The smoothstep blend of the two samples plus
            // span·t(1−t)·((1−t)·m0 − t·m1) matches the end slopes m0 and m1 from chestTangent.
            return (1.0F - blend) * values[segment] + values[segment + 1] * blend + span * t * (1.0F - t)
                    * ((1.0F - t) * chestTangent(segment, values) - chestTangent(segment + 1, values) * t);
        }

        /** Harmonic-mean slope at a sample; zero at the ends and at local extrema. */
        private static float chestTangent(int index, float[] values) {
            if (index == 0 || index == values.length - 1) {
                return 0.0F;
            }
            float before = (values[index] - values[index - 1]) / (ARTEM_CHEST_Y[index] - ARTEM_CHEST_Y[index - 1]);
            float after = (values[index + 1] - values[index]) / (ARTEM_CHEST_Y[index + 1] - ARTEM_CHEST_Y[index]);
            // Slopes of differing sign mark a local extremum, and a flat tangent there keeps the
            // curve from overshooting the samples. Slopes 1 and 3 give 2·1·3/4 = 1.5.
            if (before * after <= 0.0F) {
                return 0.0F;
            }
            return 2.0F * before * after / (before + after);
        }

        /** Bends vertices above the shoulder line inward and tilts their normals to match. */
        private void fitSleeve(int start, int side) {
            for (int offset = start * 20; offset < vertices.position(); offset += 20) {
                // t ramps from 0 at y = 1.378 to 1 at y = 1.426, and vertices at or below 1.378
                // are left as they are. Offsets are absolute, so the buffer position does not
                // move.
                float t = Math.max(0.0F, Math.min(1.0F, (vertices.getFloat(offset + 4) - 1.378F) / 0.048F));
                if (t == 0.0F) {
                    continue;
                }
                // The shift is smoothstep times 0.048 toward the centre, so t = 0.5 gives
                // side·−0.024. slope is its derivative with respect to y and is used to shear the
                // normal.
                float shift = side * -0.048F * t * t * (3.0F - 2.0F * t);
                float slope = side * -6.0F * t * (1.0F - t);
                vertices.putFloat(offset, vertices.getFloat(offset) + shift);
                // Normal bytes are signed. After shearing they are rescaled to length 127 to match
                // the encoding in vertex.
                float nx = vertices.get(offset + 12);
                float ny = vertices.get(offset + 13) - slope * nx;
                float nz = vertices.get(offset + 14);
                float scale = 127.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                vertices.put(offset + 12, (byte) Math.round(nx * scale));
                vertices.put(offset + 13, (byte) Math.round(ny * scale));
                vertices.put(offset + 14, (byte) Math.round(nz * scale));
            }
        }

        /** Lays a seam along a polyline of (x, y) points, following the jacket front surface. */
        private void jacketSeam(float[] fit, int material, int color, float width, float inset, float... line) {
            for (int point = 2; point < line.length; point += 2) {
                float ax = line[point - 2];
                float ay = line[point - 1];
                float bx = line[point];
                float by = line[point + 1];
                // Each leg is split into pieces no longer than 0.045 so the seam bends with the
                // curved front. A leg of 0.1 gives ceil(2.22) = 3 pieces. line needs an even
                // number of coordinates, and fewer than two points draw nothing.
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay) / 0.045F));
                float x = ax;
                float y = ay;
                for (int step = 1; step <= steps; step++) {
                    float t = (float) step / steps;
                    float nextX = (bx - ax) * t + ax;
                    float nextY = (by - ay) * t + ay;
                    // inset moves the seam toward −z, the side the strip normals face, so it sits
                    // in front of the jacket surface.
                    strip(0, material, color, x, y, jacketFront(fit, x, y) - inset, nextX, nextY,
                            jacketFront(fit, nextX, nextY) - inset, width);
                    x = nextX;
                    y = nextY;
                }
            }
        }

        /** Front depth of the jacket at (x, y); fit holds (y, centre, width, depth) quadruples. */
        private static float jacketFront(float[] fit, float x, float y) {
            int index = 0;
            // Stops on the last pair of quadruples so index + 7 stays valid. fit must be sorted by
            // ascending y and hold at least two quadruples. Heights outside that range extrapolate
            // from the end pair.
            while (index + 8 < fit.length && fit[index + 4] < y) {
                index += 4;
            }
            float t = (y - fit[index]) / (fit[index + 4] - fit[index]);
            float centre = fit[index + 1] + (fit[index + 5] - fit[index + 1]) * t;
            float width = fit[index + 2] + (fit[index + 6] - fit[index + 2]) * t;
            float depth = fit[index + 3] + (fit[index + 7] - fit[index + 3]) * t;
            // Elliptical cross-section: the full depth applies at x = 0, 0.866 of it at x =
            // width/2, and none at or beyond ±width, where the root's argument is clamped to zero.
            return centre - (float) Math.sqrt(Math.max(0.0F, 1.0F - x * x / (width * width))) * depth;
        }

        private void appendMesh(PortraitMesh mesh) {
            int first = vertexCount();
            int vertexBytes = mesh.vertexCount * 20;
            // The largest index written is first + vertexCount − 1, and it must fit in 16 unsigned
            // bits (at most 65535).
            if (mesh.vertexCount + first > 65536) {
                throw new IllegalStateException("NPC mesh exceeds unsigned short index range");
            }
            for (int offset = 0; offset < vertexBytes; offset += 20) {
                vertices.putFloat(mesh.data.getFloat(offset))
                        .putFloat(mesh.data.getFloat(offset + 4))
                        .putFloat(mesh.data.getFloat(offset + 8));
                // Normal, part, colour and material bytes are copied unchanged from the backing
                // array at the same offsets.
                vertices.put(mesh.data.array(), offset + 12, 8);
            }
            // Indices follow the vertex block in the source buffer.
            for (int offset = vertexBytes; offset < mesh.data.limit(); offset += 2) {
                // Source indices are read unsigned and rebased onto this buffer's vertices. The
                // short cast keeps the low 16 bits.
                indices.putShort((short) ((mesh.data.getShort(offset) & 0xFFFF) + first));
            }
        }

        /** Torso, legs and arms for every model; all but Grisha also get the standard head. */
        private void person(Model model) {
            boolean rival = model == Model.RIVAL;
            boolean grisha = model == Model.GRISHA;
            // Grisha's limbs use 14 sides and the others use 6.
            int limbSides = grisha ? 14 : 6;
            profile(0, 1, 0xFFFFFF, grisha ? 16 : 8, 0.0F, 0.790F, 0.007F, 0.116F, 0.064F, 0.860F, 0.010F, 0.158F,
                    0.085F, 0.980F, 0.005F, 0.137F, 0.090F);
            if (grisha) {
                profile(0, 0, 0xFFFFFF, 24, 0.0F, 0.900F, 0.003F, 0.153F, 0.093F, 0.922F, 0.004F, 0.159F, 0.096F,
                        1.035F, 0.008F, 0.150F, 0.095F, 1.160F, 0.004F, 0.160F, 0.103F, 1.290F, -0.002F, 0.175F,
                        0.108F, 1.365F, 0.001F, 0.179F, 0.101F, 1.410F, 0.002F, 0.162F, 0.087F, 1.437F, 0.007F,
                        0.123F, 0.076F, 1.459F, 0.006F, 0.073F, 0.065F);
                profile(0, 0, 0xD3D4D6, 24, 0.0F, 1.447F, 0.006F, 0.073F, 0.067F, 1.453F, 0.006F, 0.071F, 0.066F,
                        1.461F, 0.006F, 0.064F, 0.062F);
            } else {
                profile(0, 0, 0xFFFFFF, 10, 0.0F, 0.900F, 0.004F, 0.165F, 0.111F, 1.020F, 0.007F, 0.159F, 0.105F,
                        1.200F, -0.008F, 0.176F, 0.114F, 1.370F, -0.004F, 0.196F, 0.108F, 1.439F, 0.004F, 0.147F,
                        0.074F, 1.460F, 0.005F, 0.082F, 0.062F);
                profile(0, 0, 0xC4CBD0, 8, 0.0F, 1.422F, 0.003F, 0.082F, 0.067F, 1.474F, 0.003F, 0.066F, 0.062F);
                profile(0, 2, 0xFFFFFF, 6, 0.0F, 1.449F, 0.000F, 0.052F, 0.046F, 1.531F, -0.010F, 0.052F, 0.052F);
            }
            if (rival) {
                profile(0, 0, 0xE0E4E7, 8, 0.0F, 1.020F, 0.197F, 0.157F, 0.098F, 1.050F, 0.204F, 0.181F, 0.115F,
                        1.300F, 0.206F, 0.181F, 0.115F, 1.350F, 0.196F, 0.170F, 0.103F);
                strip(0, 4, 0xE8DDD0, -0.140F, 1.220F, 0.309F, 0.140F, 1.220F, 0.309F, 0.018F);
                for (int sign = -1; sign <= 1; sign += 2) {
                    strip(0, 4, 0x454951, sign * 0.143F, 1.373F, -0.060F, sign * 0.129F, 1.059F, -0.086F, 0.030F);
                }
            }
            if (!grisha) {
                // Front zipper.
                int zipper = 0x95A2A3;
                strip(0, 4, zipper, 0.0F, 0.931F, -0.101F, 0.0F, 1.020F, -0.096F, 0.005F);
                strip(0, 4, zipper, 0.0F, 1.020F, -0.096F, 0.0F, 1.200F, -0.120F, 0.005F);
                strip(0, 4, zipper, 0.0F, 1.200F, -0.120F, 0.0F, 1.370F, -0.110F, 0.005F);
                strip(0, 4, zipper, 0.0F, 1.370F, -0.110F, 0.0F, 1.436F, -0.073F, 0.005F);
            }
            for (int sign = -1; sign <= 1; sign += 2) {
                if (!grisha) {
                    strip(0, 0, 0xC4CAD1, sign * 0.052F, 1.122F, -0.117F, sign * 0.122F, 1.075F, -0.084F,
                            0.011F);
                }
                // Part indices: thigh, shin and foot follow the thigh; forearm follows the upper arm.
                int leftLeg = sign < 0 ? 1 : 4;
                // The torso is part 0 and the head part 11. A negative sign uses parts 1–3 and
                // 7–8, a positive sign 4–6 and 9–10.
                int leftArm = sign < 0 ? 7 : 9;
                float x = sign * 0.089F;
                float sleeveX = sign * (grisha ? 0.183F : 0.196F);
                profile(leftLeg, 1, 0xFFFFFF, limbSides, x, 0.447F,
                        -0.002F, 0.056F, 0.051F, 0.570F, 0.005F, 0.067F, 0.063F, 0.730F, 0.012F, 0.083F,
                        0.073F, 0.897F, 0.008F, 0.079F, 0.079F);
                profile(leftLeg + 1, 1, 0xE8EAF0, limbSides, x, 0.099F, 0.000F, 0.041F, 0.042F,
                        0.240F, 0.004F, 0.049F, 0.051F, 0.400F, 0.005F, 0.059F, 0.059F,
                        0.522F, -0.004F, 0.055F, 0.053F);
                profile(leftLeg + 2, 4, 0x353A3E, limbSides, x, 0.009F, -0.039F, 0.066F, 0.128F,
                        0.044F, -0.040F, 0.068F, 0.130F, 0.087F, -0.041F, 0.064F, 0.116F,
                        0.126F, -0.012F, 0.051F, 0.070F);
                // A second, slightly wider layer over the lowest foot rings, in its own colour.
                profile(leftLeg + 2, 4, 0x778187, limbSides, x, 0.010F, -0.039F, 0.067F, 0.129F,
                        0.025F, -0.039F, 0.069F, 0.132F);
                if (grisha) {
                    profile(leftArm, 0, 0xFFFFFF, limbSides, sleeveX, 1.232F, 0.000F, 0.055F, 0.056F,
                            1.243F, 0.000F, 0.059F, 0.059F, 1.296F, 0.001F, 0.061F, 0.063F,
                            1.357F, 0.003F, 0.063F, 0.064F, 1.400F, 0.002F, 0.055F, 0.055F,
                            1.428F, 0.003F, 0.038F, 0.041F);
                    profile(leftArm, 2, 0xFFFFFF, limbSides, sleeveX, 1.079F, 0.000F, 0.043F, 0.045F,
                            1.152F, 0.000F, 0.047F, 0.047F, 1.213F, 0.001F, 0.049F, 0.051F,
                            1.260F, 0.003F, 0.051F, 0.051F);
                    profile(leftArm + 1, 2, 0xFFFFFF, limbSides, sleeveX, 0.914F, 0.000F, 0.029F,
                            0.031F, 0.962F, 0.001F, 0.034F, 0.035F, 1.034F, 0.003F, 0.041F,
                            0.046F, 1.097F, 0.003F, 0.044F, 0.047F, 1.152F, 0.001F, 0.043F,
                            0.045F);
                } else {
                    profile(leftArm, 0, 0xFFFFFF, 6, sleeveX, 1.079F, 0.000F, 0.049F, 0.049F, 1.205F,
                            0.000F, 0.062F, 0.061F, 1.348F, 0.005F, 0.073F, 0.073F, 1.415F,
                            0.006F, 0.064F, 0.062F);
                    profile(leftArm + 1, 0, 0xFFFFFF, 6, sleeveX, 0.914F, 0.000F, 0.035F, 0.036F,
                            1.041F, 0.004F, 0.046F, 0.049F, 1.152F, 0.001F, 0.050F, 0.052F);
                    // Sleeve cuff.
                    profile(leftArm + 1, 0, 0xAFB6BD, 6, sleeveX, 0.910F, 0.000F, 0.037F, 0.040F,
                            0.946F, 0.000F, 0.038F, 0.042F);
                }
                // Hand.
                profile(leftArm + 1, 2, 0xFFFFFF, limbSides, sleeveX, 0.803F,
                        -0.007F, 0.022F, 0.026F, 0.835F, -0.007F, 0.037F, 0.029F,
                        0.886F, -0.002F, 0.036F, 0.029F, 0.924F, 0.000F, 0.029F, 0.027F);
            }
            if (!grisha) {
                standardHead(rival);
            }
        }

        private void standardHead(boolean rival) {
            // Head, hair and, for the rival, a cap.
            profile(11, 2, 0xFFFFFF, 12, 0.0F,
                    1.488F, -0.020F, 0.034F, 0.042F, 1.534F, -0.013F, 0.066F, 0.074F, 1.576F, -0.017F, 0.087F, 0.076F,
                    1.635F, -0.007F, 0.093F, 0.089F, 1.692F, 0.002F, 0.087F, 0.089F, 1.746F, 0.011F, 0.055F, 0.064F,
                    1.765F, 0.010F, 0.021F, 0.023F);
            profile(11, 3, 0xFFFFFF, 12, 0.0F, 1.647F, 0.016F, 0.094F, 0.090F, 1.696F, 0.016F, 0.094F, 0.108F,
                    1.748F, 0.016F, 0.067F, 0.073F, 1.778F, 0.013F, 0.021F, 0.023F);
            if (rival) {
                profile(11, 0, 0xE5E8F0, 12, 0.0F, 1.686F, 0.012F, 0.103F, 0.110F, 1.711F,
                        0.015F, 0.109F, 0.114F, 1.765F, 0.019F, 0.082F, 0.094F, 1.806F, 0.019F, 0.031F, 0.049F);
            }
            // Nose and mouth.
            profile(11, 2, 0xEDDDD3, 5, 0.0F,
                    1.554F, -0.091F, 0.012F, 0.011F, 1.577F, -0.100F, 0.018F, 0.021F, 1.616F, -0.091F,
                    0.010F, 0.013F);
            strip(11, 4, 0x855C52, -0.023F, 1.543F, -0.0895F, 0.022F, 1.544F, -0.0895F, 0.007F);
            for (int side = -1; side <= 1; side += 2) {
                // Ear.
                profile(11, 2, 0xE6DBD2, 5, side * 0.086F,
                        1.570F, -0.002F, 0.008F, 0.018F, 1.599F, 0.003F, 0.018F, 0.023F, 1.632F, 0.002F, 0.013F, 0.018F);
                // Eye and brow.
                float x = side * 0.038F;
                profile(11, 4, 0x554941, 4, x, 1.604F, -0.087F, 0.010F, 0.006F,
                        1.614F, -0.092F, 0.018F, 0.008F, 1.622F, -0.087F, 0.013F, 0.004F);
                strip(11, 3, 0xA9A6A0, x - 0.018F, 1.631F, -0.092F, x + 0.018F, 1.635F, -0.090F, 0.008F);
            }
        }

        /**
         * A closed surface through elliptical rings given as (y, z centre, x radius, z radius)
         * quadruples, capped at both ends. Normals take the change of the rings between neighbours
         * into account, so the surface shades smoothly.
         */
        private void profile(int part, int material, int color, int sides, float centerX, float... rings) {
            // Each profile adds ringCount·sides + 2·(sides + 1) vertices, so 3 rings of 8 sides
            // add 42.
            int ringCount = rings.length / 4;
            int first = vertexCount();
            for (int ring = 0; ring < ringCount; ring++) {
                int index = ring * 4;
                int before = Math.max(0, index - 4);
                int after = Math.min(rings.length - 4, index + 4);
                float dy = rings[after] - rings[before];
                for (int side = 0; side < sides; side++) {
                    double angle = Math.PI * 2.0D * side / sides;
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    // An ellipse with radii rx and rz has its normal at angle a along (rz·cos a,
                    // rx·sin a), with the radii swapped. For a circle this is just the radial
                    // direction.
                    float nx = rings[index + 3] * (float) cos;
                    float nz = rings[index + 2] * (float) sin;
                    // Differences of the x radius, z centre and z radius along y tilt the ring
                    // normal to follow the taper between rings. Inner rings use their two
                    // neighbours and end rings use one-sided differences. Needs at least two
                    // rings, and rings[after] must differ from rings[before], because dy divides.
                    float ny = -((rings[after + 2] - rings[before + 2]) * nx * (float) cos
                            + ((rings[after + 1] - rings[before + 1])
                                    + (rings[after + 3] - rings[before + 3]) * (float) sin) * nz) / dy;
                    float scale = 1.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    vertex(centerX + rings[index + 2] * (float) cos, rings[index],
                            rings[index + 1] + rings[index + 3] * (float) sin, nx * scale,
                            ny * scale, nz * scale, part, material, color);
                }
            }
            for (int ring = 0; ring < ringCount - 1; ring++) {
                // Ring r starts at vertex first + r·sides. Each quad between rings becomes two
                // triangles, and next wraps to 0 to close the seam.
                int lower = first + ring * sides;
                int upper = lower + sides;
                for (int side = 0; side < sides; side++) {
                    int next = (side + 1) % sides;
                    triangle(lower + side, upper + side, upper + next);
                    triangle(lower + side, upper + next, lower + next);
                }
            }
            // The bottom cap faces −y and the top cap faces +y. cap reverses its winding for the
            // top so that both caps face outward.
            cap(first, sides, centerX, rings[0], rings[1], -1.0F, part, material, color);
            cap(first + (ringCount - 1) * sides, sides, centerX, rings[ringCount * 4 - 4],
                    rings[ringCount * 4 - 3], 1.0F, part, material, color);
        }

        private void strip(int part, int material, int color, float ax, float ay, float az, float bx,
                float by, float bz, float width) {
            float slope = (float) Math.hypot(bx - ax, by - ay);
            // (nx, ny) is the half-width offset perpendicular to ab in the xy plane. A horizontal
            // strip 0.018 wide gets corners 0.009 above and below. a and b must differ in x or y,
            // because slope divides.
            float nx = (by - ay) * (0.5F * width / slope);
            float ny = (ax - bx) * (0.5F * width / slope);
            int first = vertexCount();
            vertex(ax - nx, ay - ny, az, 0.0F, 0.0F, -1.0F, part, material, color);
            vertex(bx - nx, by - ny, bz, 0.0F, 0.0F, -1.0F, part, material, color);
            vertex(bx + nx, by + ny, bz, 0.0F, 0.0F, -1.0F, part, material, color);
            vertex(ax + nx, ay + ny, az, 0.0F, 0.0F, -1.0F, part, material, color);
            triangle(first, first + 1, first + 2);
            triangle(first, first + 2, first + 3);
        }

        private void cap(int ring, int sides, float x, float y, float z, float direction, int part, int material, int color) {
            int center = vertexCount();
            vertex(x, y, z, 0.0F, direction, 0.0F, part, material, color);
            for (int side = 0; side < sides; side++) {
                // Rim vertices repeat the ring's positions with a flat axial normal, which gives a
                // hard edge at the cap. Ring numbers are vertex indices, so multiplying by 20
                // gives the byte offset.
                int ringVertex = (ring + side) * 20;
                vertex(vertices.getFloat(ringVertex), y, vertices.getFloat(ringVertex + 8),
                        0.0F, direction, 0.0F, part, material, color);
                int first = center + 1 + side;
                int second = center + 1 + (side + 1) % sides;
                if (direction > 0.0F) {
                    triangle(center, second, first);
                } else {
                    triangle(center, first, second);
                }
            }
        }

        private int vertexCount() {
            // Every vertex is 20 bytes, so the count comes from the write position. It is also the
            // index the next vertex will get.
            return vertices.position() / 20;
        }

        private void triangle(int first, int second, int third) {
            // Indices are stored relative to indexBase. The short cast keeps the low 16 bits, so
            // values above 32767 still read correctly as unsigned.
            indices.putShort((short) (first - indexBase))
                    .putShort((short) (second - indexBase))
                    .putShort((short) (third - indexBase));
        }

        private void vertex(float x, float y, float z, float nx, float ny, float nz, int part, int material, int color) {
            vertices.putFloat(x).putFloat(y).putFloat(z);
            // Unit normal components become signed bytes in −127..127, and the fourth byte holds
            // the part index.
            vertices.put((byte) Math.round(nx * 127.0F)).put((byte) Math.round(ny * 127.0F))
                    .put((byte) Math.round(nz * 127.0F)).put((byte) part);
            // Colour is stored as R, G and B bytes taken from the low 24 bits, followed by the
            // material.
            vertices.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) material);
        }
    }
}
