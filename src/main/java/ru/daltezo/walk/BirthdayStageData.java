/*
 * Loads a little-endian PCS1 recording of timed scene frames and samples it at any time,
 * interpolating between neighbouring frames. read buffers the whole stream, and the constructor
 * checks every field strictly in one pass, recording where each frame starts. sample maps seconds
 * to a fractional frame index and decodes the two bracketing frames without checks into a two-slot
 * cache. blend then mixes them into one reused result Frame. Frames are mixed only when the later
 * one has no hard cut and both agree on the world and cutout bits; otherwise the earlier frame is
 * held.
 */
package ru.daltezo.walk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class BirthdayStageData {
    /**
     * Bits of Frame.flags; the strict reader accepts flags 0 to 7, so any combination of these
     * three and nothing else.
     */
    static final int WORLD = 1;
    static final int CUTOUT = 2;
    static final int HARD_CUT = 4;
    /**
     * Inclusive upper bounds for NPC model numbers and dog clip numbers, not flag bits.
     */
    static final int VLAD_GUEST_MODEL = 4;
    static final int DOG_BRACE = 4;

    /**
     * Caps on counts; mesh kinds run 0 to MAX_MESHES - 1, and Frame preallocates MAX_FRAME_PROPS
     * props so no frame can exceed them.
     */
    static final int MAX_STATIC_PROPS = 128;
    static final int MAX_MESHES = 32;
    static final int MAX_FRAME_PROPS = 256;

    private static final int MAGIC = 0x31534350; // "PCS1", little-endian on the wire.
    private static final int MAX_BYTES = 24 * 1024 * 1024;
    private static final int MAX_NPCS = 16;
    private static final int MAX_DOGS = 4;
    /**
     * Start indices in Npc.pose of two-float pairs renormalized after blending; the largest, 30,
     * touches elements 30 and 31 of the 32-element pose.
     */
    private static final int[] NPC_ROTATIONS = {3, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 30};

    final int hz;
    final int frameCount;
    final Prop[] staticProps;

    /**
     * Holds the whole file; decode moves its position, so every sample call shares it.
     */
    private final ByteBuffer wire;
    /**
     * Byte position where each frame begins, recorded during validation so decode can jump
     * straight to any frame.
     */
    private final int[] offsets;
    /**
     * Returned by every sample call and overwritten by the next one, so callers must copy what
     * they keep.
     */
    private final Frame result = new Frame();
    private Frame first = new Frame();
    private Frame second = new Frame();
    /**
     * Frame index held by each cache slot, -1 meaning none.
     */
    private int firstIndex = -1;
    private int secondIndex = -1;

    private BirthdayStageData(ByteBuffer wire) throws IOException {
        this.wire = wire;
        if (wire.getInt() != MAGIC) {
            throw invalid("header");
        }
        hz = readInt(wire, 1, 120, "frame rate", true);
        frameCount = readInt(wire, 1, 24000, "frame count", true);
        staticProps = new Prop[readInt(wire, 0, MAX_STATIC_PROPS, "static prop count", true)];
        for (int i = 0; i < staticProps.length; i++) {
            staticProps[i] = new Prop();
            readProp(wire, staticProps[i], true);
        }
        offsets = new int[frameCount];
        // Each frame is decoded into first only to validate it; firstIndex stays -1 so that slot
        // is never mistaken for a cached frame.
        for (int i = 0; i < frameCount; i++) {
            offsets[i] = wire.position();
            readFrame(wire, first, true);
        }
        if (wire.hasRemaining()) {
            throw invalid("trailing data");
        }
    }

    static BirthdayStageData read(InputStream source) throws IOException {
        try (InputStream input = source) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 * 1024);
            byte[] block = new byte[16 * 1024];
            for (int length; (length = input.read(block)) != -1; ) {
                // Compares against the remaining room instead of summing sizes, so the check
                // cannot overflow; a stream of exactly MAX_BYTES is accepted.
                if (length > MAX_BYTES - bytes.size()) {
                    throw invalid("file too large");
                }
                bytes.write(block, 0, length);
            }
            ByteBuffer wire = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            return new BirthdayStageData(wire);
        } catch (BufferUnderflowException error) {
            throw new IOException("Truncated PCS1 sequence", error);
        }
    }

    float duration() {
        // Time of the last frame, e.g. 121 frames at 60 Hz give 2.0 seconds; a single frame gives
        // 0.
        return (frameCount - 1) / (float) hz;
    }

    Frame sample(float seconds) {
        // NaN maps to frame 0 and other times are clamped, e.g. hz 30 and 100 frames: 1.25 s gives
        // 37.5, while 10 s gives 99.
        float position = Float.isNaN(seconds) ? 0f
                : Math.max(0f, Math.min(frameCount - 1f, seconds * hz));
        int left = (int) position;
        if (firstIndex != left) {
            // When playback advances one frame, the old second slot already holds the new left
            // frame, so the slots swap instead of decoding again.
            if (secondIndex == left) {
                Frame tmp = first; first = second; second = tmp;
                secondIndex = firstIndex;
            } else {
                decode(left, first);
            }
            firstIndex = left;
        }

        float alpha = position - left;
        Frame right = first;
        // alpha is positive only when position is below frameCount - 1, so left + 1 is always a
        // valid frame index.
        if (alpha > 0f) {
            if (secondIndex != left + 1) {
                decode(left + 1, second);
                secondIndex = left + 1;
            }
            // The next frame is mixed in only if it carries no hard cut and its world and cutout
            // bits match the current frame.
            if ((second.flags & HARD_CUT) == 0
                    && ((first.flags ^ second.flags) & (WORLD | CUTOUT)) == 0) {
                right = second;
            } else {
                // Holding the earlier frame at alpha 0 makes blend copy it unchanged.
                alpha = 0f;
            }
        }
        blend(first, right, alpha, result);
        return result;
    }

    /**
     * Relies on the constructor having checked this frame, so the unchecked read can skip range
     * tests.
     */
    private void decode(int index, Frame out) {
        ((Buffer) wire).position(offsets[index]);
        try {
            readFrame(wire, out, false);
        } catch (IOException impossibleAfterValidation) {
            throw new IllegalStateException(impossibleAfterValidation);
        }
    }

    /**
     * Fields are read in wire order, and that order defines the PCS1 frame layout.
     */
    private static void readFrame(ByteBuffer buffer, Frame frame, boolean strict) throws IOException {
        readFloats(buffer, frame.camera, strict);
        readFloats(buffer, frame.lighting, strict);
        readFloats(buffer, frame.cutout, strict);
        frame.flags = readInt(buffer, 0, 7, "frame flags", strict);
        if (strict) {
            float dx = frame.camera[0] - frame.camera[3];
            float dy = frame.camera[1] - frame.camera[4];
            float dz = frame.camera[2] - frame.camera[5];
            // Camera element 6 must lie strictly between 0 and 179, element 9 must exceed a
            // positive element 8, and points 0-2 and 3-5 must be more than 1e-4 apart.
            if (frame.camera[6] <= 0f || frame.camera[6] >= 179f
                    || frame.camera[8] <= 0f || frame.camera[9] <= frame.camera[8]
                    || dx * dx + dy * dy + dz * dz < 1e-8f) {
                throw invalid("camera");
            }
            if ((frame.flags & CUTOUT) != 0) {
                // With the cutout bit set, each of the first three cutout values must not exceed
                // its partner three places later.
                for (int i = 0; i < 3; i++) {
                    if (frame.cutout[i] > frame.cutout[i + 3]) {
                        throw invalid("cutout");
                    }
                }
            }
        }
        // The count is range-checked before the loop, so indexing the preallocated npcs array
        // stays in bounds.
        frame.npcCount = readInt(buffer, 0, MAX_NPCS, "NPC count", strict);
        for (int i = 0; i < frame.npcCount; i++) {
            Npc npc = frame.npcs[i];
            npc.model = readInt(buffer, 0, VLAD_GUEST_MODEL, "NPC model", strict);
            npc.id = readInt(buffer, 0, Integer.MAX_VALUE, "cast ID", strict);
            if (strict) {
                // Unique cast IDs within a frame let blend match each NPC to at most one
                // counterpart.
                for (int previous = 0; previous < i; previous++) {
                    if (frame.npcs[previous].id == npc.id) {
                        throw invalid("repeated cast ID");
                    }
                }
            }
            readFloats(buffer, npc.palette, strict);
            readFloats(buffer, npc.pose, strict);
            readFloats(buffer, npc.extra, strict);
        }
        Hero hero = frame.hero;
        hero.present = readInt(buffer, 0, 1, "hero presence", strict) != 0;
        // Reset first because an absent hero reads no pocket value, and the reused Frame would
        // otherwise keep a stale one.
        hero.pocket = false;
        if (hero.present) {
            readFloats(buffer, hero.base, strict);
            readFloats(buffer, hero.rig, strict);
            readFloats(buffer, hero.hands, strict);
            hero.pocket = readInt(buffer, 0, 1, "hero pocket", strict) != 0;
        }
        frame.dogCount = readInt(buffer, 0, MAX_DOGS, "dog count", strict);
        for (int i = 0; i < frame.dogCount; i++) {
            Dog dog = frame.dogs[i];
            dog.clip = readInt(buffer, 0, DOG_BRACE, "dog animation", strict);
            readFloats(buffer, dog.pose, strict);
        }
        frame.propCount = readInt(buffer, 0, MAX_FRAME_PROPS, "frame prop count", strict);
        for (int i = 0; i < frame.propCount; i++) {
            readProp(buffer, frame.props[i], strict);
        }
    }

    private static void readProp(ByteBuffer buffer, Prop prop, boolean strict) throws IOException {
        // Mesh kind must be 0 to MAX_MESHES - 1 and material 0 to Prop.EAR.
        prop.kind = readInt(buffer, 0, MAX_MESHES - 1, "prop mesh", strict);
        prop.material = readInt(buffer, 0, Prop.EAR, "prop material", strict);
        readFloats(buffer, prop.affine, strict);
        readFloats(buffer, prop.rgba, strict);
        prop.shine = readFloat(buffer, strict);
        prop.glow = readFloat(buffer, strict);
        readFloats(buffer, prop.inkRect, strict);
    }

    private static int readInt(ByteBuffer buffer, int min, int max, String field, boolean strict)
            throws IOException {
        int value = buffer.getInt();
        // Without strict checking the raw value is returned, whatever its range.
        if (strict && (value < min || value > max)) {
            throw invalid(field);
        }
        return value;
    }

    private static float readFloat(ByteBuffer buffer, boolean strict) throws IOException {
        float value = buffer.getFloat();
        // Rejects NaN and infinities only when strict; unchecked reads pass them through.
        if (strict && !Float.isFinite(value)) {
            throw invalid("non-finite value");
        }
        return value;
    }

    private static void readFloats(ByteBuffer buffer, float[] values, boolean strict)
            throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = readFloat(buffer, strict);
        }
    }

    private static IOException invalid(String field) {
        return new IOException("Invalid PCS1 " + field);
    }

    /**
     * Discrete fields and counts always come from a; b only supplies targets for values that are
     * interpolated.
     */
    private static void blend(Frame a, Frame b, float alpha, Frame out) {
        out.flags = a.flags;
        mix(a.camera, b.camera, alpha, out.camera);
        // Camera element 7 is re-mixed as an angle after the linear pass so it turns the short
        // way.
        out.camera[7] = angle(a.camera[7], b.camera[7], alpha);
        mix(a.lighting, b.lighting, alpha, out.lighting);
        mix(a.cutout, b.cutout, alpha, out.cutout);

        out.npcCount = a.npcCount;
        for (int i = 0; i < a.npcCount; i++) {
            Npc na = a.npcs[i];
            Npc nb = na;
            Npc no = out.npcs[i];
            if (alpha > 0f) {
                // The partner is found by cast ID and model; an NPC with no match in b keeps a's
                // values.
                for (int j = 0; j < b.npcCount; j++) {
                    if (b.npcs[j].id == na.id && b.npcs[j].model == na.model) {
                        nb = b.npcs[j];
                        break;
                    }
                }
            }
            no.id = na.id;
            no.model = na.model;
            mix(na.palette, nb.palette, alpha, no.palette);
            mix(na.pose, nb.pose, alpha, no.pose);
            // Renormalization runs only for matched NPCs, since an unmatched pose is a plain copy.
            if (na != nb) {
                for (int s : NPC_ROTATIONS) {
                    normalizePair(no.pose, na.pose, nb.pose, s, alpha);
                }
            }
            mix(na.extra, nb.extra, alpha, no.extra);
            no.extra[1] = angle(na.extra[1], nb.extra[1], alpha);
            no.extra[2] = angle(na.extra[2], nb.extra[2], alpha);
        }

        out.hero.present = a.hero.present;
        out.hero.pocket = a.hero.pocket;
        if (a.hero.present) {
            // If b has no hero, a's hero is held rather than mixed toward stale data.
            Hero hb = b.hero.present ? b.hero : a.hero;
            mix(a.hero.base, hb.base, alpha, out.hero.base);
            out.hero.base[3] = angle(a.hero.base[3], hb.base[3], alpha);
            out.hero.base[4] = angle(a.hero.base[4], hb.base[4], alpha);
            mix(a.hero.rig, hb.rig, alpha, out.hero.rig);
            mix(a.hero.hands, hb.hands, alpha, out.hero.hands);
        }

        out.dogCount = a.dogCount;
        for (int i = 0; i < a.dogCount; i++) {
            Dog da = a.dogs[i];
            // Dogs pair by slot, and only when the clip numbers agree.
            Dog db = i < b.dogCount && b.dogs[i].clip == da.clip ? b.dogs[i] : da;
            Dog dog = out.dogs[i];
            dog.clip = da.clip;
            mix(da.pose, db.pose, alpha, dog.pose);
            dog.pose[3] = angle(da.pose[3], db.pose[3], alpha);
            dog.pose[6] = angle(da.pose[6], db.pose[6], alpha);
            dog.pose[7] = angle(da.pose[7], db.pose[7], alpha);
        }

        out.propCount = a.propCount;
        for (int i = 0; i < a.propCount; i++) {
            Prop pa = a.props[i];
            Prop pb = pa;
            Prop prop = out.props[i];
            // Props pair by slot only when both frames have the same count and sameProp accepts
            // the pair.
            if (alpha > 0f && a.propCount == b.propCount && sameProp(pa, b.props[i])) {
                pb = b.props[i];
            }
            prop.kind = pa.kind;
            prop.material = pa.material;
            mix(pa.affine, pb.affine, alpha, prop.affine);
            mix(pa.rgba, pb.rgba, alpha, prop.rgba);
            prop.shine = mix(pa.shine, pb.shine, alpha);
            prop.glow = mix(pa.glow, pb.glow, alpha);
            // inkRect is copied, not mixed; a matched pair has identical rectangles anyway.
            System.arraycopy(pa.inkRect, 0, prop.inkRect, 0, pa.inkRect.length);
        }
    }

    private static boolean sameProp(Prop a, Prop b) {
        // Affine elements 3, 7 and 11 are compared as a position; 2.25 is 1.5 squared, so
        // positions 1.2 apart match and 1.6 apart do not.
        if (a.kind != b.kind || a.material != b.material
                || !Arrays.equals(a.inkRect, b.inkRect)) {
            return false;
        }
        float dx = a.affine[3] - b.affine[3];
        float dy = a.affine[7] - b.affine[7];
        float dz = a.affine[11] - b.affine[11];
        return dx * dx + dy * dy + dz * dz <= 2.25f;
    }

    private static void normalizePair(float[] out, float[] a, float[] b, int offset, float alpha) {
        // Mixing (1,0) and (0,1) at 0.5 gives (0.5,0.5), length 0.707, rescaled to (0.707,0.707);
        // near-opposite pairs that cancel below 0.01 instead take the nearer frame's values.
        float length = (float) Math.hypot(out[offset], out[offset + 1]);
        if (length > 0.01f) {
            out[offset] /= length;
            out[offset + 1] /= length;
        } else {
            float[] source = alpha < .5f ? a : b;
            out[offset] = source[offset];
            out[offset + 1] = source[offset + 1];
        }
    }

    private static void mix(float[] a, float[] b, float alpha, float[] out) {
        // Identical arrays or alpha 0 copy a directly.
        if (a == b || alpha == 0f) {
            System.arraycopy(a, 0, out, 0, a.length);
            return;
        }
        for (int i = 0; i < a.length; i++) {
            out[i] = mix(a[i], b[i], alpha);
        }
    }

    private static float mix(float a, float b, float alpha) {
        return a + (b - a) * alpha;
    }

    private static float angle(float a, float b, float alpha) {
        if (a == b || alpha == 0f) {
            return a;
        }
        // IEEEremainder folds the difference into [-pi, pi]: a = 3.0, b = -3.0 gives 0.283, so
        // alpha 0.5 yields 3.14 instead of 0. The result is not wrapped.
        float difference = (float) Math.IEEEremainder(b - a, 6.283185307179586);
        return a + difference * alpha;
    }

    /**
     * All slots are preallocated to their maximum sizes so decoding never allocates; the counts
     * say how many are in use, and slots past them keep stale data.
     */
    static final class Frame {
        final float[] camera = new float[10];
        final float[] lighting = new float[4];
        final float[] cutout = new float[6];
        final Hero hero = new Hero();
        final Npc[] npcs = new Npc[MAX_NPCS];
        final Dog[] dogs = new Dog[MAX_DOGS];
        final Prop[] props = new Prop[MAX_FRAME_PROPS];
        int flags;
        int npcCount;
        int dogCount;
        int propCount;

        Frame() {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i] = new Npc();
            }
            for (int i = 0; i < dogs.length; i++) {
                dogs[i] = new Dog();
            }
            for (int i = 0; i < props.length; i++) {
                props[i] = new Prop();
            }
        }
    }

    static final class Npc {
        int model;
        int id;
        final float[] palette = new float[12];
        final float[] pose = new float[32];
        final float[] extra = new float[5];
    }

    static final class Hero {
        boolean present;
        boolean pocket;
        final float[] base = new float[7];
        final float[] rig = new float[32];
        final float[] hands = new float[8];
    }

    static final class Dog {
        int clip;
        final float[] pose = new float[8];
    }

    static final class Prop {
        static final int PLAIN = 0;
        static final int SIGN = 1;
        static final int SHADOW = 2;
        static final int SMOKE = 3;
        static final int EAR = 4;

        int kind;
        int material;
        final float[] affine = new float[12];
        final float[] rgba = new float[4];
        final float[] inkRect = new float[4];
        float shine;
        float glow;
    }
}
