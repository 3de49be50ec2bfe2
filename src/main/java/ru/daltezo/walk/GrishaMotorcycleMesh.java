/*
 * Builds a motorcycle-and-rider model once, at construction, as an interleaved vertex buffer and a
 * 16-bit triangle index list, both in direct native-order buffers. The constructor calls the part
 * builders in a fixed order and records index counts between them, so the index list splits into
 * three consecutive runs: ground shadow, bike, rider. Each shape helper appends vertices through
 * vertex and triangles through triangle, join, cap or quad, taking vertex numbers from the current
 * vertex buffer position. A boolean switches between two bike variants throughout.
 */
package ru.daltezo.walk;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

final class GrishaMotorcycleMesh {
    /**
     * Bytes per vertex: 12 for the float position, 3 for the normal, and one each for part, red,
     * green, blue and material, written by vertex in that order.
     */
    static final int STRIDE = 20;
    /**
     * Axle z of the front and rear wheels; negative z is the front, which the headlamp lens and
     * helmet visor also face.
     */
    private static final float FRONT_Z = -0.73f;
    private static final float REAR_Z = 0.71f;
    /**
     * Material codes, written as the last byte of each vertex.
     */
    private static final int MATTE = 0;
    private static final int PAINT = 1;
    private static final int METAL = 2;
    private static final int HEADLAMP = 3;
    private static final int TAILLAMP = 4;
    private static final int JACKET = 5;
    private static final int VISOR = 6;
    private static final int SHADOW = 7;
    /**
     * Packed 0xRRGGBB colours; vertex splits them into three bytes.
     */
    private static final int STEEL = 0x818994;
    private static final int SOFT_METAL = 0x3C434B;
    private static final int CAST_ALLOY = 0x62666A;
    private static final int FRAME = 0x292D31;
    private static final int SEAT = 0x29272A;
    private static final int RUBBER = 0x24262A;
    private static final int LEATHER = 0x242936;
    private static final int BOOT = 0x242427;
    private static final int DENIM = 0x3C4654;
    /**
     * Part ids written into each vertex's part byte; the two-part tube lets one tube span two ids,
     * as the forearm does with ELBOW and WRIST.
     */
    private static final int BODY = 0, FRONT = 1, REAR = 2, STEERING = 3, ELBOW = 5, WRIST = 12, HEAD = 13, STAND = 14;

    /**
     * Room for 4096 vertices; a put past the capacity throws BufferOverflowException, and that
     * limit keeps every vertex number within what a short index can hold.
     */
    final ByteBuffer vertices = ByteBuffer
            .allocateDirect(4096 * STRIDE)
            .order(ByteOrder.nativeOrder());
    /**
     * 8192 * 6 bytes viewed as shorts gives room for 24576 indices, that is 8192 triangles.
     */
    final ShortBuffer indices = ByteBuffer
            .allocateDirect(8192 * 6)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer();
    /**
     * Index counts, not triangle counts: shadow indices start at 0, body indices at shadowIndices,
     * rider indices at shadowIndices + bodyIndices.
     */
    final int shadowIndices;
    final int bodyIndices;
    final int riderIndices;

    static GrishaMotorcycleMesh build(boolean luxbike) {
        return new GrishaMotorcycleMesh(luxbike);
    }

    private GrishaMotorcycleMesh(boolean luxbike) {
        // One flat quad at y = .017 covering the bike's footprint, with an upward normal; written
        // first, so its 6 indices open the index buffer.
        quad(vec(-.66f,.017f,-1.19f), vec(-.66f,.017f,1.17f),
            vec(.66f,.017f,1.17f), vec(.66f,.017f,-1.19f), 0x141515, SHADOW, BODY);
        // Must be read right after the shadow and before any other geometry, since each count is a
        // difference of index positions.
        shadowIndices = indices.position();
        wheel(true, luxbike); wheel(false, luxbike);
        frame(luxbike);
        bodywork(luxbike);
        bodyIndices = indices.position() - shadowIndices;
        rider(luxbike);
        riderIndices = indices.position() - shadowIndices - bodyIndices;
        ((Buffer) vertices).flip(); ((Buffer) indices).flip();
    }

    /**
     * Builds one wheel centred at height rimRadius, so the outermost tread point, at radial
     * distance rimRadius, touches y = 0: for the front, .34 - .34 = 0. Tyre, rim, hub, spokes and
     * brake parts all carry the wheel's part id.
     */
    private void wheel(boolean front, boolean luxbike) {
        float z = front ? FRONT_Z : REAR_Z;
        float rimRadius = front ? 0.34f : 0.328f;
        float tireHalfWidth = front ? 0.073f : luxbike ? 0.105f : 0.093f;
        int part = front ? FRONT : REAR;

        // Tyre profile as {x offset, distance from axle}, left open on the axle side at .225; ring
        // sweeps it 18 times around the x axis.
        ring(z, rimRadius, new float[][] {
            { -tireHalfWidth * .85f, .225f }, { -tireHalfWidth, .275f },
            { -tireHalfWidth * .72f, rimRadius - .01f }, { 0f, rimRadius },
            { tireHalfWidth * .72f, rimRadius - .01f }, { tireHalfWidth, .275f },
            { tireHalfWidth * .85f, .225f }
        }, 18, RUBBER, MATTE, part);
        int rim = luxbike ? 0x494D53 : 0x65696C;
        // The rim profile repeats its first point at the end, so the swept strip closes into a
        // thin hoop.
        ring(z, rimRadius, new float[][] {
            { -tireHalfWidth * .86f, .224f }, { -tireHalfWidth * .84f, .242f },
            { tireHalfWidth * .84f, .242f }, { tireHalfWidth * .86f, .224f },
            { -tireHalfWidth * .86f, .224f }
        }, 14, rim, METAL, part);
        // Hub: a cylinder along x spanning 95% of the tyre width.
        tube(vec(-tireHalfWidth * .95f, rimRadius, z), vec(tireHalfWidth * .95f, rimRadius, z),
             .065f, .065f, 12, SOFT_METAL, METAL, part);

        // Six spokes 60° apart. twist shifts each outer end by .21 or -.12 rad from its inner end.
        for (int i = 0; i < 6; i++) {
            float a = (float) (Math.PI * i / 3);
            float twist = luxbike ? .21f : -.12f;
            tube(vec(0f, rimRadius + cos(a) * .057f, z + sin(a) * .057f),
                 vec(0f, rimRadius + cos(a + twist) * .232f, z + sin(a + twist) * .232f),
                 luxbike ? .022f : .016f, .010f, 5, rim, METAL, part);
        }

        // The front wheel gets a disc on both sides, the rear only on the negative-x side.
        int sides = front ? 2 : 1;
        for (int side = 0; side < sides; side++) {
            float s = side == 0 ? -1f : 1f;
            // The disc sits .022 outside the tyre face; s mirrors it.
            float x = (.022f + tireHalfWidth) * s;
            float brakeRadius = front ? .158f : .128f;
            // Closed four-point profile: a .006-thick annulus from radius .093 out to brakeRadius.
            ring(z, rimRadius, new float[][] {
                { x - .003f, .093f }, { x - .003f, brakeRadius },
                { x + .003f, brakeRadius }, { x + .003f, .093f }, { x - .003f, .093f }
            }, 14, 0x949A9D, METAL, part);
            // Every disc decal uses the outward x direction as its normal.
            Vec3 axis = vec(s, 0f, 0f);
            for (int i = 0; i < 8; i++) {
                float angle = (float)(i * Math.PI / 4);
                Vec3 center = vec(x, rimRadius, z);
                Vec3 spoke = vec(0f, cos(angle), sin(angle));
                // Each step adds a hub-coloured wedge whose tip is at radius .048 and whose base
                // spans ±.13 rad at radius .097.
                int hub = vertex(center.add(spoke.scale(.048f)), axis, SOFT_METAL, METAL, part);
                int left = vertex(center.add(vec(0f, cos(angle - .13f) * .097f, sin(angle - .13f) * .097f)), axis, SOFT_METAL, METAL, part);
                int right = vertex(center.add(vec(0f, cos(angle + .13f) * .097f, sin(angle + .13f) * .097f)), axis, SOFT_METAL, METAL, part);
                // Winding is swapped on the negative side so the vertex order agrees with axis: at
                // angle 0 with s = 1, (left - hub) × (right - hub) has a positive x component.
                if (s > 0) triangle(hub, left, right); else triangle(hub, right, left);
                // Holes sit .018 inside the disc edge, e.g. .14 on the front disc.
                float holeRadius = brakeRadius - .018f;
                // drilled hole marker, pushed slightly out of the disc face
                Vec3 hole = center.add(spoke.scale(holeRadius)).add(vec(s * .0045f, 0f, 0f));
                // A small triangle around the hole centre, .006 outward along the spoke and .005
                // back at ±.75 rad; the .0045 offset exceeds the disc's .003 half-thickness, so it
                // lies outside the face.
                int a = vertex(hole.add(spoke.scale(.006f)), axis, 0x42474B, MATTE, part);
                int b = vertex(hole.add(vec(0f, cos(angle + .75f) * -.005f, sin(angle + .75f) * -.005f)), axis, 0x42474B, MATTE, part);
                int c = vertex(hole.add(vec(0f, cos(angle - .75f) * -.005f, sin(angle - .75f) * -.005f)), axis, 0x42474B, MATTE, part);
                // Same winding rule as the wedge: with s = 1 the a, c, b order yields a +x normal.
                if (s > 0) triangle(a, c, b); else triangle(a, b, c);
            }
        }
    }

    /**
     * Frame, engine, suspension, exhaust and side stand; each side loop runs side = -1 then 1, so
     * the halves mirror in x. Fork tubes and the clamp crossbar take STEERING, the stand STAND,
     * the rest BODY.
     */
    private void frame(boolean luxbike) {
        tube(vec(-.15f,.77f,-.41f), vec(.15f,.77f,-.41f), .046f, .046f, 6, FRAME, MATTE, BODY);
        for (int side = -1; side <= 1; side += 2) {
            float x = .143f * side;
            tube(vec(.09f*side,.83f,-.49f), vec(x,.47f,.12f), .026f,.027f,7,FRAME,MATTE,BODY);
            tube(vec(x,.47f,.12f), vec(.135f*side,.77f,.32f), .023f,.023f,6,FRAME,MATTE,BODY);
            tube(vec(.095f*side,.44f,-.25f), vec(x,.36f,.19f), .025f,.025f,6,FRAME,MATTE,BODY);
            tube(vec(x,.43f,.12f), vec(.119f*side,.328f,REAR_Z), .043f,.032f,6,SOFT_METAL,METAL,BODY);
            tube(vec(.113f*side,.37f,.62f), vec(.109f*side,.69f,.37f), .021f,.019f,6,STEEL,METAL,BODY);
            // Five short segments, each .036 higher and .026 further forward than the last.
            for (int leaf = 0; leaf < 5; leaf++) {
                float y = .445f + leaf*.036f, z = .56f - leaf*.026f;
                tube(vec(.113f*side,y,z), vec(.113f*side,y+.019f,z-.013f), .034f,.034f,7,0x373B41,METAL,BODY);
            }
            tube(vec(.135f*side,.391f,.23f), vec(.282f*side,.391f,.23f), .017f,.022f,8,FRAME,MATTE,BODY);
            Vec3 axis = vec(.109f*side,.34f,FRONT_Z), lowerFork = vec(.109f*side,.635f,-.599f), clamp = vec(.109f*side,.907f,-.491f);
            // The fork runs from the front axle up to the top clamp: lower leg, then upper tube.
            tube(axis, lowerFork, .043f,.041f,8,SOFT_METAL,METAL,STEERING);
            tube(lowerFork, clamp, .029f,.029f,8,luxbike ? 0xAA8B55 : STEEL,METAL,STEERING);
            box(vec(.109f*side-.031f*side,.409f,-.658f), vec(.109f*side+.018f*side,.487f,-.606f), 0x46484A,MATTE,STEERING);
        }
        tube(vec(-.136f,.868f,-.501f), vec(.136f,.868f,-.501f), .022f,.022f,7,SOFT_METAL,METAL,STEERING);
        ellipsoid(vec(0f,.435f,.045f), .169f,.142f,.193f,0f,12,6,CAST_ALLOY,METAL,BODY);
        ellipsoid(vec(0f,.397f,.203f), .143f,.100f,.114f,0f,10,5,SOFT_METAL,METAL,BODY);
        // Six fins, .032 apart vertically and shifted .013 forward per fin, alternating two greys.
        for (int fin = 0; fin < 6; fin++) {
            float y = .476f + fin*.032f, z = -.082f - fin*.013f;
            box(vec(-.179f,y,z-.093f), vec(.179f,y+.017f,z+.098f), fin % 2 == 0 ? 0x56595C : 0x686B6D,METAL,BODY);
        }
        box(vec(-.177f,.442f,-.347f), vec(.177f,.652f,-.294f), 0x303438,MATTE,BODY);
        for (int side = -1; side <= 1; side += 2) {
            float x = .092f * side;
            Vec3 shock = vec(x,.536f,-.206f), air = vec(x,.426f,-.291f), mount = vec(.135f*side,.286f,-.204f);
            tube(shock,air,.024f,.025f,7,0x94866C,METAL,BODY);
            tube(air,mount,.025f,.026f,7,0x767066,METAL,BODY);
            tube(mount,vec(.187f*side,.302f,.394f),.026f,.029f,7,CAST_ALLOY,METAL,BODY);
            // With luxbike the left pipe (side < 0) is thin; the right keeps the wide .064 to .052
            // taper.
            tube(vec(.180f*side,.307f,.395f), vec(.219f*side,.422f,.804f), luxbike && side < 0 ? .032f : .064f, luxbike && side < 0 ? .031f : .052f, 10, luxbike ? 0x4C5056 : STEEL,METAL,BODY);
            tube(vec(.218f*side,.420f,.793f), vec(.222f*side,.431f,.833f), .032f,.028f,8,FRAME,MATTE,BODY);
        }
        // Side stand on the negative-x side only, ending in a foot plate near y = .05.
        tube(vec(-.138f,.302f,.255f), vec(-.352f,.056f,.296f), .015f,.014f,6,FRAME,MATTE,STAND);
        box(vec(-.380f,.046f,.267f), vec(-.326f,.055f,.327f), FRAME, MATTE, STAND);
    }

    /**
     * Tank, seat and side cover are shells, fenders hug the wheels, and the handlebar ends at
     * grip(), the same points rider() uses for the hands. The luxbike branch adds a fairing, twin
     * lamps, side panels and a visor-material screen; the other branch adds a round headlamp.
     */
    private void bodywork(boolean luxbike) {
        // Shell rows are {z, centre y, half-width, half-height} and run front to back in z.
        shell(new float[][] { {-.489f,.819f,.055f,.055f}, {-.405f,.851f,.154f,.108f}, {-.296f,.869f,.202f,.149f}, {-.141f,.863f,.220f,.143f}, {.035f,.831f,.184f,.115f}, {.178f,.792f,.090f,.062f} }, 12, 0xD7DDE0, PAINT, BODY);
        tube(vec(0f,.994f,-.204f),vec(0f,1.014f,-.202f),.052f,.048f,12,STEEL,METAL,BODY);
        shell(new float[][] { {.101f,.805f,.084f,.037f}, {.228f,.801f,.148f,.042f}, {.425f,.805f,.147f,.044f}, {.550f,.820f,.110f,.038f}, {.772f,.833f,.076f,.028f} }, 10, SEAT, MATTE, BODY);
        shell(new float[][] { {.178f,.715f,.108f,.065f}, {.414f,.715f,.145f,.085f}, {.637f,.735f,.118f,.071f}, {.864f,.783f,.076f,.038f} }, 10, 0xB8BBC2, PAINT, BODY);

        // The y passed to fender is the wheel's hub height, which equals its outer radius.
        fender(.340f, FRONT_Z, .115f, luxbike ? 0xB8BDC2 : 0x818482, luxbike ? PAINT : METAL, STEERING);
        fender(.328f, REAR_Z, .115f, FRAME, MATTE, BODY);

        // Both halves of the bar meet at clampTop, giving one bent handlebar.
        Vec3 gripRight = grip(luxbike, 1), gripLeft = grip(luxbike, -1), clampTop = vec(0f,.912f,-.493f);
        tube(gripLeft, clampTop, .018f,.022f,7,SOFT_METAL,METAL,STEERING);
        tube(clampTop, gripRight, .022f,.018f,7,SOFT_METAL,METAL,STEERING);
        for (int side : new int[] { -1, 1 }) {
            // Rubber sleeve from .061 inboard to .056 outboard of the grip point.
            Vec3 grip = grip(luxbike, side).add(vec(side*.056f,0f,0f));
            tube(grip(luxbike, side).add(vec(-side*.061f,0f,0f)), grip, .021f,.024f,8,RUBBER,MATTE,STEERING);
            tube(vec(side*.140f,.914f,-.486f), vec(side*.361f,1.106f,-.592f), .008f,.008f,6,SOFT_METAL,METAL,STEERING);
            ellipsoid(vec(side*.370f,1.107f,-.590f), .077f,.033f,.030f,0f,10,4,0x363B42,METAL,STEERING);
            ellipsoid(vec(side*.370f,1.099f,-.564f), .064f,.026f,.006f,0f,8,4,0x85969A,METAL,STEERING);
        }
        if (luxbike) {
            shell(new float[][] { {-.764f,.779f,.078f,.037f}, {-.697f,.799f,.181f,.093f}, {-.568f,.823f,.216f,.121f}, {-.415f,.802f,.177f,.121f} }, 10, 0xE0E3E6, PAINT, STEERING);
            for (int mirror : new int[] { -1, 1 }) {
                ellipsoid(vec(mirror*.092f,.803f,-.757f), .060f,.024f,.023f,.15f,10,4,0xE6E3CC,HEADLAMP,STEERING);
                ellipsoid(vec(mirror*.176f,.574f,-.280f), .047f,.171f,.226f,.32f,10,6,0xC9C9CD,PAINT,BODY);
                ellipsoid(vec(mirror*.198f,.578f,-.285f), .014f,.051f,.101f,.34f,8,4,0x303438,MATTE,BODY);
            }
            shell(new float[][] { {-.657f,.877f,.119f,.032f}, {-.580f,.956f,.140f,.062f}, {-.492f,1.031f,.105f,.044f} }, 8, 0x43515B, VISOR, STEERING);
        } else {
            // Round headlamp: housing, trim ring, then a thin lens facing -z.
            tube(vec(0f,.809f,-.564f),vec(0f,.809f,-.688f),.099f,.091f,16,FRAME,METAL,STEERING);
            tube(vec(0f,.809f,-.682f),vec(0f,.809f,-.705f),.092f,.090f,16,STEEL,METAL,STEERING);
            ellipsoid(vec(0f,.809f,-.707f), .078f,.078f,.015f,0f,14,5,0xF2E9CC,HEADLAMP,STEERING);
        }
        ellipsoid(vec(0f,.756f,.860f), .074f,.031f,.022f,0f,10,4,0xAF2125,TAILLAMP,BODY);
        box(vec(-.093f,.644f,.810f), vec(.093f,.709f,.827f), 0xACA99D,MATTE,BODY);
        box(vec(-.062f,.667f,.827f), vec(.041f,.686f,.830f), 0x403F3D,MATTE,BODY);
        for (int lamp : new int[] { -1, 1 }) {
            ellipsoid(vec(lamp*.142f,.735f,.802f), .033f,.021f,.022f,0f,8,4,0xC47722,MATTE,BODY);
            ellipsoid(vec(lamp*.199f,.801f,-.590f), .031f,.017f,.022f,0f,8,4,0xBC7729,MATTE,STEERING);
        }
    }

    /**
     * Eight segments of .2775 rad sweep from -1.10 to 1.12 rad, where angle 0 is straight above
     * the axle and positive angles go toward +z. Radius is y + .025, leaving a .025 gap over the
     * tyre. Each segment is a top quad plus two side skirts dropping .032. Width narrows by up to
     * 20% toward the ends: in the last segment the mid angle is about .98, sin about .83, so span
     * is .115 × (1 - .166), about .096.
     */
    private void fender(float y, float z, float halfWidth, int color, int material, int part) {
        for (int i = 0; i < 8; i++) {
            float a0 = -1.10f + i * .2775f, a1 = a0 + .2775f;
            float radius = y + .025f;
            float inner0y = y + radius * cos(a0), inner1y = y + radius * cos(a1);
            float inner0z = z + radius * sin(a0), inner1z = z + radius * sin(a1);
            float span = halfWidth * (1f - .20f * Math.abs(sin((a0 + a1) * .5f)));
            quad(vec(-span,inner0y,inner0z), vec(-span,inner1y,inner1z), vec(span,inner1y,inner1z), vec(span,inner0y,inner0z), color, material, part);
            quad(vec(-span,inner0y-.032f,inner0z), vec(-span,inner1y-.032f,inner1z), vec(-span,inner1y,inner1z), vec(-span,inner0y,inner0z), color, material, part);
            quad(vec(span,inner0y,inner0z), vec(span,inner1y,inner1z), vec(span,inner1y-.032f,inner1z), vec(span,inner0y-.032f,inner0z), color, material, part);
        }
    }

    /**
     * Grip point from MotorcycleRig, mirrored in x by side (-1 or 1); the handlebar and the
     * rider's hands both use it, so they stay aligned.
     */
    private static Vec3 grip(boolean luxbike, int side) {
        return vec(side*MotorcycleRig.gripX(luxbike), MotorcycleRig.gripY(luxbike), MotorcycleRig.gripZ(luxbike));
    }

    /**
     * luxbike leans the torso further (tilt -.64 against -.41) and lowers and pulls back the
     * shoulders, neck and helmet. Legs, boots and arms are built per side from fixed joint points;
     * the hand sits just off grip().
     */
    private void rider(boolean luxbike) {
        float torsoLean = luxbike ? -.64f : -.41f;
        float shoulderY = luxbike ? 1.158f : 1.214f, shoulderForward = luxbike ? .087f : .158f;
        ellipsoid(vec(0f,.888f,.318f), .191f,.091f,.145f,0f,12,5,DENIM,MATTE,BODY);
        ellipsoid(vec(0f,shoulderY,shoulderForward), .202f,.303f,.136f,torsoLean,14,7,0x9CA1A5,JACKET,BODY);
        ellipsoid(vec(0f,shoulderY+.134f,shoulderForward-.086f), .198f,.116f,.128f,torsoLean,12,5,0x9DA2A7,JACKET,BODY);
        float neckZ = luxbike ? -.152f : -.036f;
        tube(vec(0f,shoulderY+.208f,neckZ+.028f),vec(0f,shoulderY+.300f,neckZ),.071f,.068f,8,LEATHER,MATTE,BODY);
        helmet(luxbike ? 1.522f : 1.583f, neckZ);

        for (int side : new int[] { -1, 1 }) {
            Vec3 hip = vec(side*.145f,.910f,.283f), knee = vec(side*.218f,.625f,-.153f);
            Vec3 ankle = vec(side*.220f,.425f,.244f), toe = vec(side*.222f,.421f,.130f);
            tube(hip, knee, .094f,.068f,9,DENIM,MATTE,BODY);
            ellipsoid(knee, .071f,.076f,.077f,0f,10,5,0x424951,MATTE,BODY);
            tube(knee, ankle, .069f,.061f,9,DENIM,MATTE,BODY);
            ellipsoid(toe, .064f,.059f,.127f,.19f,10,5,BOOT,MATTE,BODY);
            tube(ankle.add(vec(0f,-.008f,0f)), ankle.add(vec(0f,.135f,-.124f)), .059f,.052f,8,BOOT,MATTE,BODY);
            Vec3 shoulder = vec(side*.178f,shoulderY+.136f,shoulderForward-.053f);
            Vec3 elbow = vec(side*.289f,luxbike ? 1.077f : 1.130f,luxbike ? -.144f : -.048f);
            Vec3 hand = grip(luxbike, side).add(vec(0f,.032f,.021f));
            ellipsoid(shoulder, .082f,.108f,.089f,-.49f,10,5,0xADB0B1,JACKET,BODY);
            tube(shoulder, elbow, .075f,.062f,9,0x91979B,JACKET,BODY);
            ellipsoid(elbow, .064f,.067f,.068f,0f,10,5,0x81888B,JACKET,ELBOW);
            // Two-part tube: the elbow-end ring is tagged ELBOW and the hand-end ring WRIST.
            tube(elbow, hand, .059f,.039f,9,0xA1A5A9,JACKET,ELBOW,WRIST);
            ellipsoid(hand, .053f,.039f,.051f,-.46f,10,5,LEATHER,MATTE,WRIST);
        }
        tube(vec(0f,shoulderY+.200f,shoulderForward-.226f), vec(0f,shoulderY-.150f,shoulderForward-.042f), .008f,.009f,5,LEATHER,MATTE,BODY);
        tube(vec(-.157f,shoulderY+.128f,shoulderForward+.073f), vec(.157f,shoulderY+.128f,shoulderForward+.073f), .013f,.013f,5,0x73808A,JACKET,BODY);
    }

    private void helmet(float y, float z) {
        ellipsoid(vec(0f,y,z), .135f,.158f,.152f,.08f,16,8,0x49515A,METAL,HEAD);
        ellipsoid(vec(0f,y-.077f,z-.084f), .113f,.068f,.085f,-.13f,12,6,0x323940,METAL,HEAD);
        // visor: a curved strip of 4 rows by 13 columns in front of the helmet
        int start = vertexCount();
        // Columns run from a = -1.125 to 1.125 rad in .1875 steps; sin gives x and -cos pushes the
        // strip toward -z. Rows rise .077 in all. bulge lowers the sides: at the outer columns
        // cos(1.125) is about .43, so the edge drops about .010.
        for (int i = 0; i <= 3; i++) {
            float v = i / 3f;
            for (int j = 0; j <= 12; j++) {
                float a = (j - 6) * .1875f;
                float yy = -.029f + v * .077f;
                float bulge = (1f - cos(a)) * .018f;
                vertex(vec(sin(a)*.139f,y+(yy-bulge),z-cos(a)*.159f), vec(sin(a),.42f*(yy-bulge),-cos(a)), 0x506479,VISOR,HEAD);
            }
        }
        // Rows are 13 vertices apart, so b is the vertex above a; each cell becomes two triangles,
        // 72 in all, with no back faces.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 12; j++) {
            int a = start + i*13 + j, b = a + 13;
            triangle(a, b, a+1); triangle(a+1, b, b+1);
        }
    }

    /**
     * Sweeps an elliptical cross-section along z: each row gives one ring of sides vertices at
     * (halfWidth cos a, y + halfHeight sin a, z). Normals cross the ring tangent with a
     * central-difference direction along the shell. Adjacent rings are joined and the ends capped
     * facing -z and +z, which assumes rows ordered by increasing z.
     */
    private void shell(float[][] sections, int sides, int color, int material, int part) {
        int first = vertexCount();
        for (int ring = 0; ring < sections.length; ring++) {
            float[] section = sections[ring];
            // Clamped neighbours: the first and last rows use themselves as one neighbour, giving
            // a one-sided difference there.
            float[] prev = sections[Math.max(0, ring - 1)];
            float[] next = sections[Math.min(sections.length - 1, ring + 1)];
            for (int side = 0; side < sides; side++) {
                float a = (float)(2f * Math.PI * side / sides);
                float s = sin(a), c = cos(a);
                Vec3 radial = vec(-section[2] * s, section[3] * c, 0f);
                Vec3 along = vec((next[2]-prev[2])*c, (next[1]-prev[1]) + (next[3]-prev[3])*s, (next[0]-prev[0]));
                vertex(vec(section[2]*c, section[1]+section[3]*s, section[0]), radial.cross(along).unit(), color, material, part);
            }
        }
        for (int ring = 1; ring < sections.length; ring++) join(first + (ring-1)*sides, first+ring*sides, sides);
        float[] front = sections[0], back = sections[sections.length-1];
        cap(first, sides, vec(0f,front[1],front[0]), vec(0,0,-1), color, material, part, true);
        cap(first + (sections.length-1)*sides, sides, vec(0f,back[1],back[0]), vec(0,0,1), color, material, part, false);
    }

    /**
     * Sweeps {x, distance from axle} points around an axle parallel to x at height radius and
     * depth centerZ. Each normal is the profile tangent (next minus prev) turned a right angle in
     * the x–radial plane, then rotated with the ring. No caps are added, so closed profiles repeat
     * their first point. A point's two neighbours must differ, or len is zero.
     */
    private void ring(float centerZ, float radius, float[][] profile, int sides, int color, int material, int part) {
        int first = vertexCount();
        for (int p = 0; p < profile.length; p++) {
            float[] point = profile[p], prev = profile[Math.max(0,p-1)], next = profile[Math.min(profile.length-1,p+1)];
            float dr = prev[1] - next[1], dz = next[0] - prev[0], len = (float)Math.hypot(dr, dz);
            for (int side = 0; side < sides; side++) {
                float a = (float)(2f * Math.PI * side / sides), s = sin(a), c = cos(a);
                vertex(vec(point[0], radius + point[1]*c, centerZ + point[1]*s), vec(dr/len, dz*c/len, dz*s/len), color, material, part);
            }
        }
        for (int p = 1; p < profile.length; p++) join(first + (p-1)*sides, first+p*sides, sides);
    }

    /**
     * Single-part form: both rings and caps get the same part.
     */
    private void tube(Vec3 a, Vec3 b, float r0, float r1, int sides, int color, int material, int part) {
        tube(a, b, r0, r1, sides, color, material, part, part);
    }

    /**
     * Frustum from a (radius r0) to b (radius r1), with sides vertices per end ring and a fan cap
     * at each end. right comes from the world y axis, or from x when the axis is within about 33°
     * of vertical, so the cross product never nears zero. Adding taper, the axis scaled by (r0 -
     * r1) / length, tilts each normal to match the cone slope. a and b must differ, since the axis
     * is normalised by their distance.
     */
    private void tube(Vec3 a, Vec3 b, float r0, float r1, int sides, int color, int material, int part0, int part1) {
        Vec3 axis = b.sub(a).unit();
        Vec3 right = axis.cross(Math.abs(axis.y) < .84f ? vec(0,1,0) : vec(1,0,0)).unit();
        Vec3 up = axis.cross(right), taper = axis.scale((r0-r1)/b.sub(a).length());
        int first = vertexCount();
        for (int p = 0; p < 2; p++) for (int side = 0; side < sides; side++) {
            float angle = (float)(2f * Math.PI * side / sides);
            Vec3 outward = right.scale(cos(angle)).add(up.scale(sin(angle)));
            // The start ring takes part0 and the end ring part1; the caps follow the same split.
            vertex((p==0?a:b).add(outward.scale(p==0?r0:r1)), outward.add(taper).unit(), color, material, p==0?part0:part1);
        }
        join(first, first+sides, sides);
        cap(first, sides, a, axis.scale(-1f), color, material, part0, true);
        cap(first+sides, sides, b, axis, color, material, part1, false);
    }

    /**
     * Builds stacks - 1 latitude rings, skipping the poles, then closes each end with a fan
     * centred on the pole; stacks must be at least 2. tilt rotates shape and normals about x
     * through pitch. Normals use the gradient (x/rx, y/ry, z/rz), which stays perpendicular when
     * radii differ. Example: stacks 5 gives rings at -54, -18, 18 and 54 degrees.
     */
    private void ellipsoid(Vec3 center, float rx, float ry, float rz, float tilt, int sides, int stacks, int color, int material, int part) {
        float s = sin(tilt), c = cos(tilt); int first = vertexCount();
        for (int stack = 1; stack < stacks; stack++) {
            float v = (float)(Math.PI * (((float)stack / stacks) - .5f));
            for (int side = 0; side < sides; side++) {
                float a = (float)(2f * Math.PI * side / sides);
                float x = cos(a)*cos(v), y = sin(v), z = sin(a)*cos(v);
                Vec3 outward = vec(x*rx,y*ry,z*rz).pitch(s,c);
                vertex(center.add(outward), vec(x/rx,y/ry,z/rz).pitch(s,c).unit(), color, material, part);
            }
        }
        for (int stack = 1; stack < stacks-1; stack++) join(first+stack*sides, first+(stack-1)*sides, sides);
        // upper is the tilted +y axis, pitch applied to (0, 1, 0).
        Vec3 upper = vec(0,c,s);
        cap(first, sides, center.sub(upper.scale(ry)), upper.scale(-1f), color, material, part, false);
        cap(first + (stacks-2)*sides, sides, center.add(upper.scale(ry)), upper, color, material, part, true);
    }

    /**
     * Only x is sorted, because mirrored callers pass x bounds in either order; lo's y and z must
     * lie below hi's or the faces wind inward. Each face is a separate quad, so edges stay sharp.
     * Example: the face d, c, b has normal (c - d) × (b - d), pointing -z.
     */
    private void box(Vec3 lo, Vec3 hi, int color, int material, int part) {
        float minX = Math.min(lo.x, hi.x), maxX = Math.max(lo.x, hi.x);
        Vec3 a=vec(minX,lo.y,lo.z), b=vec(maxX,lo.y,lo.z), c=vec(maxX,hi.y,lo.z), d=vec(minX,hi.y,lo.z);
        Vec3 e=vec(minX,lo.y,hi.z), f=vec(maxX,lo.y,hi.z), g=vec(maxX,hi.y,hi.z), h=vec(minX,hi.y,hi.z);
        quad(d,c,b,a,color,material,part); quad(e,f,g,h,color,material,part);
        quad(a,e,h,d,color,material,part); quad(c,g,f,b,color,material,part);
        quad(h,g,c,d,color,material,part); quad(a,b,f,e,color,material,part);
    }

    /**
     * Number of the next vertex to be written.
     */
    private int vertexCount() { return vertices.position() / STRIDE; }

    // layout: position (3 floats), normal (3 bytes), part, red, green, blue, material
    private int vertex(Vec3 p, Vec3 n, int color, int material, int part) {
        int index = vertexCount();
        vertices.putFloat(p.x).putFloat(p.y).putFloat(p.z)
            .put(normal(n.x)).put(normal(n.y)).put(normal(n.z)).put((byte)part)
            .put((byte)(color >> 16)).put((byte)(color >> 8)).put((byte)color).put((byte)material);
        return index;
    }

    /**
     * Maps a component in -1..1 to -127..127: 0.5 × 127 = 63.5, which rounds to 64.
     */
    private static byte normal(float value) { return (byte)Math.round(value * 127f); }

    /**
     * The short cast keeps 16 bits, enough for the 4096-vertex buffer.
     */
    private void triangle(int a, int b, int c) {
        indices.put((short)a).put((short)b).put((short)c);
    }

    /**
     * Stitches two equal rings starting at first and second into a band of 2 × sides triangles;
     * the modulo wraps the last quad back to each ring's first vertex.
     */
    private void join(int first, int second, int sides) {
        for (int side = 0; side < sides; side++) {
            int next = (side+1) % sides;
            triangle(first+side, first+next, second+side);
            triangle(first+next, second+next, second+side);
        }
    }

    /**
     * Adds a centre vertex and fans it to every edge of one ring, sides triangles; facingForward
     * picks the winding so callers can match the cap normal.
     */
    private void cap(int ring, int sides, Vec3 center, Vec3 normal, int color, int material, int part, boolean facingForward) {
        int middle = vertex(center, normal, color, material, part);
        for (int side = 0; side < sides; side++) {
            int a = ring + side, b = ring + (side+1) % sides;
            if (facingForward) triangle(middle, b, a); else triangle(middle, a, b);
        }
    }

    /**
     * Four fresh vertices sharing the flat normal (b - a) × (c - a), split along a–c; corners must
     * be given in order around the edge.
     */
    private void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int material, int part) {
        Vec3 normal = b.sub(a).cross(c.sub(a)).unit();
        int first = vertex(a, normal, color, material, part);
        vertex(b, normal, color, material, part); vertex(c, normal, color, material, part); vertex(d, normal, color, material, part);
        triangle(first, first+1, first+2); triangle(first, first+2, first+3);
    }

    private static float cos(float value) { return (float)Math.cos(value); }

    private static float sin(float value) { return (float)Math.sin(value); }

    private static Vec3 vec(float x, float y, float z) { return new Vec3(x, y, z); }

    /**
     * Immutable 3D vector; every operation returns a new one.
     */
    private static final class Vec3 {
        final float x, y, z;
        Vec3(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
        Vec3 add(Vec3 b) { return vec(x + b.x, y + b.y, z + b.z); }
        Vec3 sub(Vec3 b) { return vec(x - b.x, y - b.y, z - b.z); }
        Vec3 scale(float v) { return vec(x*v, y*v, z*v); }
        Vec3 cross(Vec3 b) { return vec(y*b.z-z*b.y, z*b.x-x*b.z, x*b.y-y*b.x); }
        /**
         * Rotates about the x axis given the sine and cosine of the angle, leaving x unchanged.
         */
        Vec3 pitch(float s, float c) { return vec(x, y*c-z*s, y*s+z*c); }
        float length() { return (float)Math.sqrt(x*x+y*y+z*z); }
        /**
         * A zero-length vector yields NaN components.
         */
        Vec3 unit() { return scale(1f / length()); }
    }
}
