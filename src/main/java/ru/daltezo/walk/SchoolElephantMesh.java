/*
 * Builds a stylised elephant procedurally and packs it into direct, native-order buffers for
 * drawing. build drives a Sculpt accumulator: ground shadows go in first, then swept tubes,
 * ellipsoids and a layered ear fan, with left and right parts made by mirroring x through side =
 * -1 or 1. Each triangle adds its raw face normal to its three vertices, so normals are final only
 * once finish normalises them while writing the interleaved vertex buffer and the 16-bit index
 * buffer. shadeIndices marks how many leading indices belong to the shadows.
 */
package ru.daltezo.walk;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

final class SchoolElephantMesh {
    // bytes per vertex: position, normal, RGBA, kind, weight
    static final int STRIDE = 36;
    /**
     * Per-vertex tags, written out as floats; tube and ellipsoid treat SOLID differently from
     * every other kind when assigning weights.
     */
    private static final int SHADE = -1;
    private static final int SOLID = 0;
    private static final int CURL = 1;
    private static final int FLAP = 2;
    private static final int TAIL = 3;
    /**
     * Packed 0xRRGGBB colours; tube also checks for LEG, darkening that tube's first ring and
     * giving its first end cap the PAD colour.
     */
    private static final int SKIN = 0x81898B;
    private static final int TRUNK = 0x80888A;
    private static final int IVORY = 0xE3D5B8;
    private static final int NAIL = 0xA8A49B;
    private static final int PAD = 0x626969;
    private static final int INNER_EAR = 0xA18788;
    private static final int EAR = 0x7E8788;
    private static final int LEG = 0x767F80;
    final ByteBuffer vertices;
    final ShortBuffer triangles;
    /**
     * Count of leading entries in triangles that draw shadows; the remaining indices start at this
     * offset.
     */
    final int shadeIndices;

    private SchoolElephantMesh(ByteBuffer vertices, ShortBuffer triangles, int shadeIndices) {
        this.vertices = vertices;
        this.triangles = triangles;
        this.shadeIndices = shadeIndices;
    }

    /**
     * Shadows must be added before anything else so that the first shadeIndices indices are
     * theirs; the body parts that follow can come in any order because each only appends.
     */
    static SchoolElephantMesh build() {
        Sculpt s = new Sculpt();
        // One wide shadow centred at x=0, then one small shadow under each of the four leg
        // positions used by foot.
        s.shadow(-0.12f, 1.30f, 1.97f, 29);
        for (int side : new int[]{-1, 1}) {
            s.shadow(side * 0.53f, -0.70f, 0.39f, 0.45f, 39);
            s.shadow(side * 0.53f, 0.89f, 0.37f, 0.44f, 39);
        }
        // shadow triangles come first; their index count separates them from the body
        int shadeIndices = s.faces.size();

        // Each tube row is a ring centre x, y, z followed by its two half-widths; this 10-ring,
        // 20-segment tube yields 202 vertices and 400 triangles, all weighted .78 because it is
        // SOLID.
        s.tube(new float[][]{{0.00f, 1.62f, -1.17f, .39f, .48f}, {0.00f, 1.64f, -.92f, .69f, .69f}, {0.00f, 1.66f, -.61f, .83f, .90f}, {0.00f, 1.58f, -.25f, .92f, .95f}, {0.00f, 1.56f, .24f, .91f, .89f}, {0.00f, 1.52f, .73f, .79f, .78f}, {0.00f, 1.53f, 1.10f, .62f, .63f}, {0.00f, 1.56f, 1.35f, .39f, .43f}, {0.00f, 1.59f, 1.49f, .12f, .17f}, {0.00f, 1.60f, 1.53f, .035f, .053f}}, 20, SKIN, SOLID, 0.78f);
        s.tube(new float[][]{{0.00f, 1.85f, -1.90f, .25f, .30f}, {0.00f, 2.01f, -1.79f, .39f, .47f}, {0.00f, 2.11f, -1.60f, .51f, .56f}, {0.00f, 2.12f, -1.39f, .58f, .56f}, {0.00f, 2.09f, -1.17f, .56f, .51f}, {0.00f, 1.97f, -.97f, .45f, .39f}, {0.00f, 1.88f, -.88f, .28f, .25f}}, 20, SKIN, SOLID, 0f);
        // As a CURL tube its weight ramps from 0 at the first ring to 1 at the thirteenth, and
        // each ring gets an extra tone band.
        s.tube(new float[][]{{0.00f, 1.94f, -1.73f, .285f, .270f}, {0.012f, 1.78f, -1.99f, .253f, .237f}, {0.020f, 1.58f, -2.094f, .216f, .205f}, {0.027f, 1.37f, -2.147f, .182f, .179f}, {0.037f, 1.17f, -2.182f, .156f, .151f}, {0.051f, 0.975f, -2.219f, .136f, .133f}, {0.059f, .789f, -2.286f, .118f, .116f}, {0.070f, .645f, -2.392f, .105f, .103f}, {0.079f, .530f, -2.528f, .091f, .090f}, {0.083f, .486f, -2.660f, .082f, .078f}, {0.079f, .490f, -2.782f, .073f, .070f}, {0.068f, .528f, -2.885f, .068f, .062f}, {0.061f, .555f, -2.940f, .058f, .053f}}, 16, TRUNK, CURL, 1f);
        // Both sit at the last ring's position, and ellipsoid gives them a constant weight of 1,
        // the same as that ring.
        s.ellipsoid(0.041f, 0.558f, -2.944f, .014f, .018f, .011f, 0x414C4C, CURL, 1f);
        s.ellipsoid(0.083f, 0.558f, -2.944f, .014f, .018f, .011f, 0x414C4C, CURL, 1f);

        for (int side : new int[]{-1, 1}) {
            foot(s, side, -0.70f, false);
            foot(s, side, 0.89f, true);
            ear(s, side);
            // Four nested ellipsoids, each smaller and set further out in x and toward -z, so each
            // pokes out of the one before.
            s.ellipsoid(0.452f * side, 2.187f, -1.676f, .097f, .067f, .083f, 0x6E7676, SOLID, 0f);
            s.ellipsoid(0.476f * side, 2.190f, -1.709f, .056f, .039f, .052f, 0x4B4641, SOLID, 0f);
            s.ellipsoid(0.495f * side, 2.192f, -1.734f, .040f, .029f, .037f, 0x272C2B, SOLID, 0f);
            s.ellipsoid(0.511f * side, 2.205f, -1.752f, .011f, .011f, .010f, 0xD8D0BC, SOLID, 0f);
            s.tube(new float[][]{{0.286f * side, 1.817f, -1.777f, .075f, .077f}, {0.331f * side, 1.730f, -1.941f, .069f, .070f}, {0.397f * side, 1.635f, -2.066f, .055f, .054f}, {0.447f * side, 1.594f, -2.200f, .039f, .040f}, {0.464f * side, 1.601f, -2.309f, .023f, .024f}, {0.470f * side, 1.633f, -2.380f, .006f, .006f}}, 10, IVORY, SOLID, 0f);
        }

        // The TAIL weight ramps from 0 to .8 along the tube, and the tuft below keeps a constant
        // .82.
        s.tube(new float[][]{{0f, 1.675f, 1.333f, .075f, .070f}, {0f, 1.559f, 1.545f, .059f, .054f}, {-0.012f, 1.349f, 1.673f, .043f, .047f}, {-0.034f, 1.095f, 1.746f, .039f, .041f}, {-0.072f, .850f, 1.753f, .031f, .036f}, {-0.110f, .656f, 1.706f, .024f, .026f}}, 10, 0x737C7D, TAIL, 0.8f);
        s.ellipsoid(-0.110f, 0.629f, 1.710f, .065f, .112f, .052f, 0x454644, TAIL, 0.82f);
        return s.finish(shadeIndices);
    }

    /**
     * pad selects different z offsets for the upper three rings and a wider x half-width at the
     * seventh ring; the first ring sits at y=0.
     */
    private static void foot(Sculpt s, int side, float z, boolean pad) {
        float x = 0.53f * side;
        s.tube(new float[][]{{x, 0f, z - .043f, .206f, .229f}, {x, .026f, z - .043f, .236f, .255f}, {x, .112f, z - .035f, .251f, .266f}, {x, .245f, z + .009f, .195f, .208f}, {x, .500f, z + .010f, .187f, .198f}, {x, .792f, z, .210f, .219f}, {x, .994f, z + (pad ? .062f : -.036f), pad ? .237f : .217f, .234f}, {x, 1.250f, z + (pad ? .075f : -.025f), .275f, .303f}, {x, 1.530f, z + (pad ? .060f : -.040f), .306f, .319f}}, 16, LEG, SOLID, 0f);
        for (int i = -1; i <= 1; i++) {
            float sx = x + i * 0.118f;
            // Three ellipsoids .118 apart in x; the outer two sit .023 further toward +z than the
            // middle one.
            s.ellipsoid(sx, 0.058f, z - 0.280f + Math.abs(i) * 0.023f, .053f, .047f, .022f, NAIL, SOLID, 0f);
        }
    }

    /**
     * From a 14-point outline it builds a front centre vertex, three rings (cartilage at 55%, mid
     * at 84% and near at the outline, measured from the centre) and a back vertex. The inner rings
     * are pushed toward -z, so the front bulges.
     */
    private static void ear(Sculpt s, int side) {
        float[][] p = {{0.420f, 2.472f, -1.390f}, {0.605f, 2.599f, -1.342f}, {0.848f, 2.591f, -1.240f}, {1.076f, 2.485f, -1.098f}, {1.182f, 2.286f, -1.050f}, {1.162f, 2.091f, -1.077f}, {1.049f, 1.918f, -1.160f}, {0.927f, 1.785f, -1.211f}, {0.763f, 1.613f, -1.231f}, {0.641f, 1.596f, -1.205f}, {0.541f, 1.722f, -1.251f}, {0.463f, 1.912f, -1.321f}, {0.422f, 2.143f, -1.381f}, {0.419f, 2.320f, -1.393f}};
        int n = p.length;
        int[] near = new int[n], mid = new int[n], cartilage = new int[n];
        float cx = 0.733f, cy = 2.129f, cz = -1.387f;
        int centre = s.vertex(new Vec(side * cx, cy, cz), INNER_EAR, 255, FLAP, 0.40f * side);
        int back = s.vertex(new Vec(side * cx, cy + 0.025f, cz + 0.126f), EAR, 255, FLAP, 0.40f * side);
        for (int i = 0; i < n; i++) {
            // wear rises with the unmirrored x: .456 gives 0, the outermost point 1.182 gives
            // about .997, and points below .456 clamp to 0; side makes it negative on the left.
            float wear = clamp((p[i][0] - .456f) / .728f) * side;
            near[i] = s.vertex(new Vec(side * p[i][0], p[i][1], p[i][2] + .017f), EAR, 255, FLAP, wear);
            mid[i] = s.vertex(new Vec(side * mix(cx, p[i][0], .84f), mix(cy, p[i][1], .84f), mix(cz, p[i][2], .84f) - .038f), EAR, 255, FLAP, wear * .84f);
            // Cartilage tone wobbles by up to 4% around the outline, and its weight lies 55% of
            // the way from the centre's weight to the rim's, matching its position.
            cartilage[i] = s.vertex(new Vec(side * mix(cx, p[i][0], .55f), mix(cy, p[i][1], .55f), mix(cz, p[i][2], .55f) - .059f), shade(INNER_EAR, 1f + (float) Math.sin(i * .7f) * .04f), 255, FLAP, mix(0.40f * side, wear, .55f));
        }
        for (int i = 0; i < n; i++) {
            // Wrapping j to 0 closes every ring and fan.
            int j = (i + 1) % n;
            s.oriented(centre, cartilage[i], cartilage[j], side);
            s.oriented(cartilage[i], mid[i], mid[j], side);
            s.oriented(cartilage[i], mid[j], cartilage[j], side);
            s.oriented(mid[i], near[i], near[j], side);
            s.oriented(mid[i], near[j], mid[j], side);
            // Listing near[j] before near[i] reverses the front winding, so this fan faces the
            // other way and closes the back.
            s.oriented(back, near[j], near[i], side);
        }
    }

    /**
     * Channels are scaled and rounded separately, then capped at 255 so a brightened channel
     * cannot spill into its neighbour; SKIN at .90 becomes channels 116, 123, 125.
     */
    private static int shade(int rgb, float f) {
        int r = Math.min(255, Math.round(((rgb >> 16) & 255) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 255) * f));
        int b = Math.min(255, Math.round((rgb & 255) * f));
        return (r << 16) | (g << 8) | b;
    }

    private static float clamp(float v) {
        return Math.min(1f, Math.max(0f, v));
    }

    private static float mix(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /**
     * Indices are positions in vertices, so parts connect only through the indices that vertex
     * returned.
     */
    private static final class Sculpt {
        final ArrayList<Vertex> vertices = new ArrayList<>();
        final ArrayList<Integer> faces = new ArrayList<>();

        int vertex(Vec p, int rgb, int alpha, int kind, float weight) {
            vertices.add(new Vertex(p, rgb, alpha, kind, weight));
            return vertices.size() - 1;
        }

        /**
         * The edge cross product points along the a,b,c winding and its length is twice the area,
         * so larger faces weigh more in each summed normal.
         */
        void triangle(int a, int b, int c) {
            Vertex va = vertices.get(a), vb = vertices.get(b), vc = vertices.get(c);
            Vec n = vb.p.sub(va.p).cross(vc.p.sub(va.p));
            va.accumulate(n);
            vb.accumulate(n);
            vc.accumulate(n);
            faces.add(a);
            faces.add(b);
            faces.add(c);
        }

        /**
         * A negative side mirrors x, which reverses winding; swapping b and c keeps those faces
         * pointing outward like their positive-side twins.
         */
        void oriented(int a, int b, int c, int side) {
            if (side > 0) {
                triangle(a, b, c);
            } else {
                triangle(a, c, b);
            }
        }

        /**
         * Sweeps an elliptical ring of segs vertices through each row of c, joins neighbouring
         * rings with quads, and closes both ends with fans.
         */
        void tube(float[][] c, int segs, int rgb, int kind, float weight) {
            Vec[] p = new Vec[c.length];
            for (int i = 0; i < c.length; i++) {
                p[i] = new Vec(c[i][0], c[i][1], c[i][2]);
            }
            int first = vertices.size();
            for (int i = 0; i < c.length; i++) {
                float f = i / (float) (c.length - 1);
                // Central difference of the neighbouring centres; the first and last rings fall
                // back to a one-sided difference.
                Vec tangent = p[Math.min(i + 1, p.length - 1)].sub(p[Math.max(0, i - 1)]).unit();
                // Removing the tangent's x part from the x axis gives the perpendicular direction
                // closest to x; a tangent along x leaves zero length, and unit then returns
                // (0,1,0).
                Vec side1 = new Vec(1, 0, 0).sub(tangent.scale(tangent.x)).unit();
                Vec side2 = tangent.cross(side1).unit();
                for (int j = 0; j < segs; j++) {
                    float a = (float) (2 * Math.PI * j / segs);
                    Vec pos = p[i].add(side1.scale(c[i][3] * (float) Math.cos(a))).add(side2.scale(c[i][4] * (float) Math.sin(a)));
                    // Tone varies by up to about 5% with segment and ring, giving a mottled shade.
                    float tone = 1f + (float) Math.sin(j * .77f + i * .73f) * .032f + (float) Math.cos(2 * a) * .022f;
                    if (kind == CURL) {
                        tone += (float) Math.cos(i * 2.65f) * .023f;
                    }
                    if (rgb == LEG && i == 0) {
                        tone = .90f;
                    }
                    // SOLID keeps a constant weight; other kinds scale it by f, which runs from 0
                    // at the first ring to 1 at the last.
                    vertex(pos, shade(rgb, tone), 255, kind, kind == SOLID ? weight : f * weight);
                }
            }
            for (int i = 1; i < c.length; i++) {
                int a = first + (i - 1) * segs;
                for (int j = 0; j < segs; j++) {
                    // Ring i-1 starts at a and ring i at a+segs; with segs 20, j=19 links a+19
                    // back to a+0.
                    int a0 = a + j, a1 = a + (j + 1) % segs, b0 = a0 + segs, b1 = a1 + segs;
                    triangle(a0, a1, b1);
                    triangle(a0, b1, b0);
                }
            }
            int tip = first + (c.length - 1) * segs;
            // For non-SOLID kinds this cap takes weight 0, matching the first ring of the ramp.
            int top = vertex(p[0], rgb == LEG ? PAD : rgb, 255, kind, kind == SOLID ? weight : 0f);
            int bottom = vertex(p[p.length - 1], rgb, 255, kind, weight);
            for (int j = 0; j < segs; j++) {
                int next = (j + 1) % segs;
                triangle(top, first + next, first + j);
                triangle(bottom, tip + j, tip + next);
            }
        }

        void ellipsoid(float x, float y, float z, float rx, float ry, float rz, int rgb, int kind, float weight) {
            // Makes a float[7][5]; the loop below replaces every row.
            float[][] c = (float[][]) Array.newInstance(float.class, 7, 5);
            for (int i = 0; i < c.length; i++) {
                // Seven samples of v from -.999 to .999 in steps of .333; the radius factor
                // sqrt(1-v²) is about .045 at the ends and 1 at v=0.
                float v = -.999f + 1.998f * i / (c.length - 1);
                float r = (float) Math.sqrt(1 - v * v);
                c[i] = new float[]{x, y, z + v * rz, rx * r, ry * r};
            }
            int first = vertices.size();
            tube(c, 10, rgb, kind, weight);
            // tube ramps non-SOLID weights along the rings, so each vertex is replaced with a copy
            // carrying the constant weight.
            if (kind != SOLID) {
                for (int i = first; i < vertices.size(); i++) {
                    Vertex old = vertices.get(i);
                    Vertex replacement = new Vertex(old.p, old.rgb, old.alpha, kind, weight);
                    // Normals are copied because tube's triangles already summed them into the old
                    // objects.
                    replacement.nx = old.nx;
                    replacement.ny = old.ny;
                    replacement.nz = old.nz;
                    vertices.set(i, replacement);
                }
            }
        }

        void shadow(float z, float rx, float rz, int alpha) {
            shadow(0f, z, rx, rz, alpha);
        }

        /**
         * The centre has the given alpha and the 18 rim vertices have alpha 0, so the shadow fades
         * outward; y .009 keeps it just above y=0.
         */
        void shadow(float cx, float z, float rx, float rz, int alpha) {
            int segments = 18;
            int centre = vertex(new Vec(cx, .009f, z), 0x1D2826, alpha, SHADE, 0f);
            int first = vertices.size();
            for (int i = 0; i < segments; i++) {
                double a = 2 * Math.PI * i / segments;
                vertex(new Vec(cx + rx * (float) Math.cos(a), .009f, z + rz * (float) Math.sin(a)), 0x1D2826, 0, SHADE, 0f);
            }
            for (int i = 0; i < segments; i++) {
                triangle(centre, first + (i + 1) % segments, first + i);
            }
        }

        SchoolElephantMesh finish(int shadeIndices) {
            // One STRIDE-sized slot per vertex; indices take two bytes each.
            ByteBuffer vb = ByteBuffer.allocateDirect(vertices.size() * STRIDE).order(ByteOrder.nativeOrder());
            ShortBuffer ib = ByteBuffer.allocateDirect(faces.size() * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            for (Vertex v : vertices) {
                // Turns the summed face normals into a unit normal; a zero sum becomes (0,1,0).
                Vec n = new Vec(v.nx, v.ny, v.nz).unit();
                vb.putFloat(v.p.x).putFloat(v.p.y).putFloat(v.p.z).putFloat(n.x).putFloat(n.y).putFloat(n.z);
                // Colour bytes go out red, green, blue, then alpha.
                vb.put((byte) (v.rgb >> 16)).put((byte) (v.rgb >> 8)).put((byte) v.rgb).put((byte) v.alpha);
                vb.putFloat(v.kind).putFloat(v.weight);
            }
            for (int i : faces) {
                // Each index is narrowed to a 16-bit short.
                ib.put((short) i);
            }
            ((Buffer) vb).flip();
            ((Buffer) ib).flip();
            return new SchoolElephantMesh(vb, ib, shadeIndices);
        }
    }

    private static final class Vec {
        final float x, y, z;

        Vec(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Vec add(Vec o) {
            return new Vec(x + o.x, y + o.y, z + o.z);
        }

        Vec sub(Vec o) {
            return new Vec(x - o.x, y - o.y, z - o.z);
        }

        Vec scale(float f) {
            return new Vec(x * f, y * f, z * f);
        }

        Vec cross(Vec o) {
            return new Vec(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
        }

        /**
         * Vectors shorter than 1e-10 return (0,1,0) rather than dividing by a near-zero length.
         */
        Vec unit() {
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            return l < 1e-10f ? new Vec(0, 1, 0) : scale(1f / l);
        }
    }

    /**
     * Everything is final except the normal sums, which triangle adds to and finish reads.
     */
    private static final class Vertex {
        final Vec p;
        final int rgb, alpha, kind;
        final float weight;
        float nx, ny, nz;

        Vertex(Vec p, int rgb, int alpha, int kind, float weight) {
            this.p = p;
            this.rgb = rgb;
            this.alpha = alpha;
            this.kind = kind;
            this.weight = weight;
        }

        void accumulate(Vec n) {
            nx += n.x;
            ny += n.y;
            nz += n.z;
        }
    }
}
