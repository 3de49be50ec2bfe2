/*
 * Loads a skinned dog mesh and its animation clips from a binary asset into GL buffers, then on
 * each frame blends sampled clips into a bone palette and draws it with a linked shader. load must
 * run on the GL thread before any draw and resets all state first. A missing asset leaves the
 * renderer unavailable, and any other failure releases whatever was created and rethrows. draw
 * builds the pose from an actor's gait and story weights, while drawStory builds it from an
 * explicit clip and frame array. Both reuse the pose, walk and run arrays as scratch sample
 * targets.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class MarkDogRenderer {
    private static final String ASSET = "mark-dog.bin";
    /**
     * These arrays are parallel by index: entry i gives the name, component count, GL type,
     * normalization and byte offset of one field in a 36-byte interleaved vertex. For example, the
     * normal is three signed bytes at offset 12 mapped to [-1,1], and the UV is two floats at
     * offset 16.
     */
    private static final String[] ATTRIBUTES = {"aPos", "aNormal", "aUv", "aJoints", "aColor", "aWeights"};
    private static final int[] SIZES = {3, 3, 2, 4, 4, 4};
    private static final int[] TYPES = {GLES20.GL_FLOAT, GLES20.GL_BYTE, GLES20.GL_FLOAT, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_UNSIGNED_BYTE};
    private static final boolean[] NORMALIZED = {false, true, false, false, true, true};
    private static final int[] OFFSETS = {0, 12, 16, 28, 24, 32};
    private static final int STRIDE = 36;
    /**
     * The atlas lives on this unit, and every use of it ends by rebinding the caller's story
     * texture here.
     */
    private static final int TEXTURE_UNIT = 2;
    private static final float CARRY_PIVOT_Y = 0.67f;
    /**
     * These are indices into the bank's clips. GAME_CLIPS is both the minimum clip count a bank
     * must hold and the index of the optional fifth clip.
     */
    private static final int IDLE = 0, WALK = 1, RUN = 2, LEAP = 3, GAME_CLIPS = 4;

    private final int[] buffers = new int[2];
    private final int[] vao = new int[1];
    private final int[] attributes = new int[ATTRIBUTES.length];
    private Clip[] clips;
    private float[] run;
    private float[] walk;
    private float[] pose;
    private int texture;
    private int program;
    /**
     * rows counts the vec4 rows in the bone palette, three per bone. pose, walk and run each hold
     * rows*4 floats.
     */
    private int rows;
    private int count;
    private int vp, at, yaw, scale, bones, sun, eye, light;

    boolean available() {
        return program != 0;
    }

    void load(Scene s, boolean vao3, int story) throws Exception {
        // Clearing every handle up front means an early return or failure leaves available()
        // false.
        buffers[0] = buffers[1] = vao[0] = texture = program = 0;
        clips = null;
        run = walk = pose = null;
        InputStream stream;
        try {
            stream = s.context.getAssets().open(ASSET);
        } catch (FileNotFoundException missing) {
            return;
        }
        try {
            Bank bank = Bank.read(stream);
            clips = bank.clips;
            // Each bone is a 3x4 matrix, which takes three vec4 rows. For example, 20 bones give
            // 60 rows and 240 floats per pose, which matches one clip frame of boneCount*12
            // floats.
            rows = bank.boneCount * 3;
            // Indices are 16-bit, so the element count is half the byte count.
            count = bank.indices.remaining() / 2;
            pose = new float[rows * 4];
            walk = new float[pose.length];
            run = new float[pose.length];
            // The row count is prepended as a preprocessor define so the shader's bone uniform
            // array has exactly as many rows as pose uploads.
            program = s.link("#define MARK_BONE_ROWS " + rows + "\n" +
                    World.text(s.context, "mark-dog.vert"), World.text(s.context, "mark-dog.frag"));
            for (int i = 0; i < attributes.length; i++)
                attributes[i] = GLES20.glGetAttribLocation(program, ATTRIBUTES[i]);
            vp = GLES20.glGetUniformLocation(program, "uVP");
            at = GLES20.glGetUniformLocation(program, "uAt");
            yaw = GLES20.glGetUniformLocation(program, "uYaw");
            scale = GLES20.glGetUniformLocation(program, "uScale");
            bones = GLES20.glGetUniformLocation(program, "uBones[0]");
            sun = GLES20.glGetUniformLocation(program, "uSun");
            eye = GLES20.glGetUniformLocation(program, "uEye");
            light = GLES20.glGetUniformLocation(program, "uLight");
            GLES20.glGenBuffers(2, buffers, 0);
            // With vertex arrays, the buffer bindings and attribute layout are recorded once here.
            // Without them, drawPose binds them again on every draw.
            if (vao3) {
                GLES30.glGenVertexArrays(1, vao, 0);
                GLES30.glBindVertexArray(vao[0]);
            }
            bindBuffers();
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bank.vertices.remaining(), bank.vertices, GLES20.GL_STATIC_DRAW);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bank.indices.remaining(), bank.indices, GLES20.GL_STATIC_DRAW);
            if (vao3) {
                bindAttributes();
                GLES30.glBindVertexArray(0);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            // The finally block puts the caller's story texture back on unit 2 even if loading the
            // atlas throws.
            try {
                texture = s.texture("mark-dog.webp", TEXTURE_UNIT, false);
            } finally {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TEXTURE_UNIT);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, story);
            }
            GLES20.glUseProgram(program);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uDogAtlas"), TEXTURE_UNIT);
        } catch (Exception failed) {
            release();
            throw failed;
        }
    }

    /**
     * release can be called repeatedly, because handles are zeroed after deletion and zero handles
     * are skipped.
     */
    void release() {
        if (vao[0] != 0) GLES30.glDeleteVertexArrays(1, vao, 0);
        if (buffers[0] != 0 || buffers[1] != 0) GLES20.glDeleteBuffers(2, buffers, 0);
        if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        buffers[0] = buffers[1] = vao[0] = texture = program = 0;
        clips = null;
        run = walk = pose = null;
    }

    void draw(Scene s, NpcSystem.Actor dog, float cx, float cy, float cz, float[] light, int story) {
        if (!available()) return;
        updatePose(dog);
        drawPose(s, dog.x, dog.y, dog.z, dog.heading, dog.storyDogScale, cx, cy, cz, light, story);
    }

    /**
     * frame holds position in [0..2], heading in [3], clip time in seconds in [4], blend weight
     * against idle in [5], and head yaw and tilt in [6] and [7]. An out-of-range clip index falls
     * back to idle.
     */
    void drawStory(Scene s, int clipIndex, float[] frame, float cx, float cy, float cz,
                   float[] light, int story) {
        if (!available()) return;
        float sampleTime = frame[4], blend = frame[5];
        clipIndex = clipIndex < clips.length ? clipIndex : IDLE;
        Clip clip = clips[clipIndex];
        // Time is divided by the clip length, so 1.5 s into a 1 s clip gives 1.5. That wraps to
        // 0.5 for looping clips, while the leap and fifth clips stop at their last frame.
        clip.sample(sampleTime / clip.duration, pose,
                clipIndex != LEAP && clipIndex != GAME_CLIPS);
        // With blend 1 the chosen clip is used alone, and at .25 the pose keeps 75% of idle. The
        // walk array is borrowed as idle scratch.
        if (blend < 1f) {
            clips[IDLE].sample(sampleTime / clips[IDLE].duration, walk);
            for (int i = 0; i < pose.length; i++) pose[i] = walk[i] + (pose[i] - walk[i]) * blend;
        }
        turnStoryHead(frame[6], frame[7]);
        drawPose(s, frame[0], frame[1], frame[2], frame[3], 1f, cx, cy, cz, light, story);
    }

    private void drawPose(Scene s, float x, float y, float z, float heading, float bodyScale,
                          float cx, float cy, float cz, float[] light, int story) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(this.vp, 1, false, s.vp, 0);
        GLES20.glUniform3f(at, x, y, z);
        GLES20.glUniform2f(yaw, (float) Math.cos(heading), (float) Math.sin(heading));
        GLES20.glUniform1f(scale, bodyScale);
        // light[2] and light[3] give the x and z of the sun direction, with y fixed at .92.
        GLES20.glUniform3f(sun, light[2], .92f, light[3]);
        GLES20.glUniform3f(eye, cx, cy, cz);
        // The tint goes from (.98, .99, 1) at full day with no golden hour to (.43, .51, .65) at
        // full night.
        float night = light[0], golden = light[1];
        GLES20.glUniform3f(this.light, .98f - .55f * night + .07f * golden,
                .99f - .48f * night - .05f * golden,
                1f - .35f * night - .10f * golden);
        GLES20.glUniform4fv(bones, rows, pose, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TEXTURE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The fallback path binds buffers and attributes on every draw, then disables the arrays
        // and unbinds afterwards so later draws start clean.
        if (vao[0] != 0) GLES30.glBindVertexArray(vao[0]);
        else {
            bindBuffers();
            bindAttributes();
        }
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, 0);
        if (vao[0] != 0) GLES30.glBindVertexArray(0);
        else {
            for (int attribute : attributes) GLES20.glDisableVertexAttribArray(attribute);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        // Unit 2 is left active with the story texture bound again.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, story);
    }

    /**
     * Rotates only the last three palette rows, which form the final bone's matrix. Each row's
     * first and third entries are turned by yaw, then the second entry and the turned value are
     * rotated by tilt. Each row's fourth entry then shifts by the change in up (times .925) minus
     * the change in forward (times .615).
     */
    private void turnStoryHead(float headYaw, float tilt) {
        float cy = (float) Math.cos(headYaw), sy = (float) Math.sin(headYaw);
        float cx = (float) Math.cos(tilt), sx = (float) Math.sin(tilt);
        for (int row = (rows - 3) * 4; row < rows * 4; row += 4) {
            float up = pose[row + 1], forward = pose[row + 2];
            float side = pose[row];
            float turned = -side * sy + forward * cy;
            pose[row] = side * cy + forward * sy;
            pose[row + 1] = up * cx + turned * sx;
            pose[row + 2] = -up * sx + turned * cx;
            pose[row + 3] += (up - pose[row + 1]) * .925f -
                    (forward - pose[row + 2]) * .615f;
        }
    }

    /**
     * Builds the pose in layers, each moving the current pose toward a target by a 0..1 weight.
     * Idle comes first, sampled from elapsed time. Next comes gait, a mix of walk and run set by
     * running and weighted by swing. Then a fixed leap frame weighted by storyDogAir, and finally
     * a carry pose weighted by storyDogCarry, followed by a tilt.
     */
    private void updatePose(NpcSystem.Actor dog) {
        clips[IDLE].sample(dog.elapsed / clips[IDLE].duration, pose);
        if (dog.swing > 0f) {
            clips[WALK].sample(dog.phase, walk);
            clips[RUN].sample(dog.phase, run);
            for (int i = 0; i < pose.length; i++) {
                // For example, running .5 lands halfway between walk and run, and swing 1 replaces
                // idle completely.
                float gallop = walk[i] + dog.running * (run[i] - walk[i]);
                pose[i] += dog.swing * (gallop - pose[i]);
            }
        }
        if (dog.storyDogAir > 0f) {
            clips[LEAP].sample(.27f, run);
            for (int i = 0; i < pose.length; i++)
                pose[i] += dog.storyDogAir * (run[i] - pose[i]);
        }
        if (dog.storyDogCarry > 0f) {
            // held repeats every 2 seconds of elapsed time, so the walk sample swings between .18
            // and .42 of its cycle.
            float held = (float) Math.sin(Math.PI * dog.elapsed);
            clips[IDLE].sample(dog.elapsed / clips[IDLE].duration, walk);
            clips[WALK].sample(.30f + .12f * held, run);
            for (int i = 0; i < pose.length; i++) {
                float carried = walk[i] + (run[i] - walk[i]) * .36f;
                pose[i] += dog.storyDogCarry * (carried - pose[i]);
            }
            // The tilt angles are in radians and scale with carry: side moves around .52 by .052,
            // and forward around .16 by .042 in the opposite direction.
            tiltCarryPose(dog.storyDogCarry * (.52f + .052f * held),
                    dog.storyDogCarry * (.16f - .042f * held));
        }
    }

    /**
     * Each bone holds 12 floats, laid out as three rows of four. Indices column, column+4 and
     * column+8 are one column's x, y and z, so every column (translation included) is rotated
     * about x by forward and then about z by side. The y translation is shifted by CARRY_PIVOT_Y
     * before and after, so the rotation pivots at that height instead of at the origin.
     */
    private void tiltCarryPose(float side, float forward) {
        float cosSide = (float) Math.cos(side), sinSide = (float) Math.sin(side);
        float cosForward = (float) Math.cos(forward), sinForward = (float) Math.sin(forward);
        for (int bone = 0; bone < pose.length; bone += 12) {
            pose[bone + 7] -= CARRY_PIVOT_Y;
            for (int column = bone; column < bone + 4; column++) {
                float x = pose[column], y = pose[column + 4], z = pose[column + 8];
                float y2 = cosForward * y - sinForward * z;
                pose[column] = cosSide * x - sinSide * y2;
                pose[column + 4] = sinSide * x + cosSide * y2;
                pose[column + 8] = sinForward * y + cosForward * z;
            }
            pose[bone + 7] += CARRY_PIVOT_Y;
        }
    }

    private void bindBuffers() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
    }

    private void bindAttributes() {
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glEnableVertexAttribArray(attributes[i]);
            GLES20.glVertexAttribPointer(attributes[i], SIZES[i], TYPES[i], NORMALIZED[i], STRIDE, OFFSETS[i]);
        }
    }

    static final class Bank {
        final ByteBuffer vertices, indices;
        final int boneCount;
        final Clip[] clips;

        Bank(ByteBuffer vertices, ByteBuffer indices, int boneCount, Clip[] clips) {
            this.vertices = vertices;
            this.indices = indices;
            this.boneCount = boneCount;
            this.clips = clips;
        }

        /**
         * The header is a big-endian magic number followed by six little-endian ints. After it
         * come the vertex bytes (36 per vertex), the 16-bit indices, and one block per clip: a
         * sample count, a duration, then samples*boneCount*12 floats. Any trailing byte is
         * rejected. The stream is closed by try-with-resources.
         */
        static Bank read(InputStream stream) throws IOException {
            try (DataInputStream in = new DataInputStream(stream)) {
                if (in.readInt() != 0x4D444731) throw new IOException("Invalid Mark Dog mesh magic");
                int vertexCount = littleInt(in), indexCount = littleInt(in);
                int bodyVertices = littleInt(in), bodyIndices = littleInt(in);
                int boneCount = littleInt(in), clipCount = littleInt(in);
                // A vertex count of at most 65535 keeps every index within an unsigned short, and
                // the clip count must be 4 or 5. bodyVertices and bodyIndices are range-checked
                // here but not kept.
                if (vertexCount <= 0 || vertexCount > 65535 || indexCount <= 0 || indexCount > 95_000 ||
                        indexCount % 3 != 0 || bodyVertices <= 0 || bodyVertices >= vertexCount ||
                        bodyIndices <= 0 || bodyIndices >= indexCount || boneCount <= 0 || boneCount > 40 ||
                        clipCount < GAME_CLIPS || clipCount > GAME_CLIPS + 1)
                    throw new IOException("Invalid Mark Dog mesh counts");
                ByteBuffer vertices = readDirect(in, vertexCount * STRIDE);
                ByteBuffer indices = readDirect(in, indexCount * 2);
                for (int i = 0; i < indexCount; i++)
                    if ((indices.getShort(i * 2) & 0xffff) >= vertexCount)
                        throw new IOException("Invalid Mark Dog mesh index");
                Clip[] clips = new Clip[clipCount];
                for (int i = 0; i < clipCount; i++) {
                    int samples = littleInt(in);
                    float duration = Float.intBitsToFloat(littleInt(in));
                    // The negated comparisons also reject NaN. At least two samples are needed
                    // because sample always interpolates between two adjacent frames.
                    if (samples < 2 || samples > 241 || !(duration > 0f) || !(duration <= 10f))
                        throw new IOException("Invalid Mark Dog clip sample count");
                    float[] transforms = new float[samples * boneCount * 12];
                    for (int j = 0; j < transforms.length; j++) {
                        float value = Float.intBitsToFloat(littleInt(in));
                        if (!Float.isFinite(value)) throw new IOException("Invalid Mark Dog clip transform");
                        transforms[j] = value;
                    }
                    clips[i] = new Clip(duration, samples, transforms);
                }
                // Reading one more byte must hit end of stream, or the file is rejected.
                if (in.read() != -1) throw new IOException("Unexpected bytes in Mark Dog bank");
                return new Bank(vertices, indices, boneCount, clips);
            }
        }

        private static int littleInt(DataInputStream input) throws IOException {
            // readInt is big-endian, so reversing its bytes yields the file's little-endian value.
            return Integer.reverseBytes(input.readInt());
        }

        private static ByteBuffer readDirect(DataInputStream input, int size) throws IOException {
            byte[] scratch = new byte[size];
            input.readFully(scratch);
            // A direct little-endian buffer suits the GL upload and lets getShort in read decode
            // indices in file order.
            ByteBuffer bytes = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) bytes.put(scratch)).flip();
            return bytes;
        }
    }

    static final class Clip {
        final float duration;
        final int frames;
        final float[] transforms;

        Clip(float duration, int frames, float[] transforms) {
            this.duration = duration;
            this.frames = frames;
            this.transforms = transforms;
        }

        void sample(float clock, float[] destination) {
            sample(clock, destination, true);
        }

        /**
         * The clock is normalized: looping wraps it to its fractional part (-0.25 becomes .75),
         * otherwise it is clamped to [0,1]. With 5 frames, clock .6 gives position 2.4, previous
         * frame 2 and mix .4. Clock 1 gives previous 3 and mix 1, which is exactly the last frame.
         * destination.length sets the frame size, so it must equal boneCount*12.
         */
        private void sample(float clock, float[] destination, boolean loop) {
            clock = loop ? clock - (float) Math.floor(clock) : Math.max(0f, Math.min(1f, clock));
            float position = clock * (frames - 1);
            int previous = Math.min(frames - 2, (int) position);
            float mix = position - previous;
            int first = previous * destination.length;
            int second = first + destination.length;
            for (int i = 0; i < destination.length; i++) {
                float a = transforms[first + i];
                destination[i] = a + (transforms[second + i] - a) * mix;
            }
        }
    }
}
