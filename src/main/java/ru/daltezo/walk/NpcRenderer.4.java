package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class NpcRenderer {
    private final int[] faceArrays = new int[13];
    private final MarkDogRenderer markDog = new MarkDogRenderer();
    private int clinicNurseIndices;
    private int seryogaIndices;
    private int thimbleIndices;
    private int paddleCount;
    private int program;
    private final int[] buffers = new int[2];
    private final int[] vao = new int[1];
    private final int[] clinicBuffers = new int[2];
    private final int[] clinicVao = new int[1];
    private final int[] seryogaBuffers = new int[2];
    private final int[] seryogaVao = new int[1];
    private final int[] activityBuffers = new int[2];
    private final int[] activityVao = new int[1];
    private final int[] faceBuffers = new int[2];
    private final int[] faceStarts = new int[13];
    private final int[] faceVertexOffsets = new int[13];
    private final int[] faceCounts = new int[13];
    private final float[] faceMouth = new float[13];
    private final int[] residentBuffers = new int[2];
    private final int[] residentArrays = new int[13];
    private final float[] faceSkin = new float[39];
    private int[] residentCounts;
    private int[] residentIndexOffsets;
    private int[] residentVertexOffsets;
    private int bodyTexture;
    private int portraitTexture;
    private int artemTexture;
    private int faceTexture;
    private int residentTexture;
    private int faceModeUniform;
    private int faceSkinUniform;
    private int jointBlend;
    private int artemWorldId = -1;
    private ArtemMotion storyArtemMotion;
    private ArtemMotion worldArtemMotion;

    private LiveCutscene artemMotionClip;

    private void loadResidentFaces(Scene scene, boolean vao) throws Exception {
        NpcResidentFaces bank = NpcResidentFaces.read(scene.context.getAssets().open("resident-faces.npf"));
        try {
            // Whether or not loading succeeds, the finally block leaves bodyTexture bound on the
            // active unit.
            faceTexture = scene.texture("resident-faces.webp", 2, false);
        } finally {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
        }
        for (int i = 0; i < faceArrays.length; i++) {
            faceStarts[i] = bank.indexBytes[i];
            faceCounts[i] = bank.count[i];
            faceVertexOffsets[i] = bank.vertexBytes[i];
            faceMouth[i] = bank.mouth[i];
        }
        // Copies exactly 39 floats; a bank with fewer skin values fails here.
        System.arraycopy(bank.skin, 0, faceSkin, 0, faceSkin.length);
        uploadDetailBank(vao, faceBuffers, faceArrays, faceVertexOffsets, bank.vertices, bank.indices, false);
    }

    private void loadResidentBodies(Scene scene, boolean vao) throws Exception {
        // A negative location means the program has no joint attribute. This fails before any
        // asset is opened or buffer created.
        if (jointBlend < 0) throw new IOException("Resident joint attribute is unavailable");
        NpcResidentBodies bank = NpcResidentBodies.read(
                scene.context.getAssets().open("resident-bodies.npb"));
        residentVertexOffsets = bank.vertexOffsets;
        residentIndexOffsets = bank.indexOffsets;
        residentCounts = bank.counts;
        uploadDetailBank(vao, residentBuffers, residentArrays, residentVertexOffsets,
                bank.vertices, bank.indices, true);
        try {
            residentTexture = scene.texture("resident-bodies.webp", 2, false);
        } finally {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
        }
    }

    private void uploadDetailBank(boolean vao, int[] buffers, int[] arrays, int[] offsets,
                                  ByteBuffer vertices, ByteBuffer indices, boolean residentBatch) {
        GLES20.glGenBuffers(2, buffers, 0);
        if (vao) {
            // Every bank entry gets its own array over the same two buffers; they differ only in
            // the attribute offset.
            GLES30.glGenVertexArrays(arrays.length, arrays, 0);
            // The element-array binding belongs to the bound vertex array, so the first new array
            // is bound before uploading; otherwise the upload would rebind the element buffer of
            // whatever array was current.
            GLES30.glBindVertexArray(arrays[0]);
        }
        bindBuffers(buffers);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining(), vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.remaining(), indices, GLES20.GL_STATIC_DRAW);
        if (vao) for (int i = 0; i < arrays.length; i++) {
            GLES30.glBindVertexArray(arrays[i]);
            bindBuffers(buffers);
            if (residentBatch) residentAttributes(offsets[i]); else attributes(offsets[i]);
        }
        // With arrays, unbinding the array is enough, and clearing the element binding first would
        // detach it from the last array. The array-buffer binding is not array state, so it is
        // always cleared.
        if (vao) GLES30.glBindVertexArray(0); else GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void loadArtemMotion(Scene scene) {
        // Cleared first so a failed load leaves no motion from an earlier load; callers see null
        // on failure.
        artemWorldId = -1;
        artemMotionClip = null;
        storyArtemMotion = null;
        worldArtemMotion = null;
        try {
            float[] response = ArtemMotion.readResponse(scene.context.getAssets().open("artem-jacket-motion.bin"));
            worldArtemMotion = new ArtemMotion(response);
            storyArtemMotion = new ArtemMotion(response);
        } catch (IOException failure) {
            Log.w("PearlWalk", "Artem’s jacket motion could not be loaded", failure);
        }
    }

    private static BirthdayStageData.Npc readSleepingArtem(Scene scene) {
        try {
            InputStream input = scene.context.getAssets().open("story/artem_wakes.bin");
            BirthdayStageData.Frame opening = BirthdayStageData.read(input).sample(0f);
            // Model 2 in the frame sampled at time 0 is taken as Artem; the first match wins. Null
            // is returned if he is absent or the asset can't be read.
            for (int i = 0; i < opening.npcCount; i++) if (opening.npcs[i].model == 2) {
                return opening.npcs[i];
            }
            Log.w("PearlWalk", "Artem is missing from the opening of his wake scene");
        } catch (IOException failure) {
            Log.w("PearlWalk", "Artem’s sleeping pose could not be loaded", failure);
        }
        return null;
    }

    private void loadSeryoga(Scene scene, boolean vao) throws IOException {
        PortraitMesh mesh = readOptional(scene, "seryoga-actor.bin", false);
        if (mesh == null) return;
        PortraitMesh thimble = null;
        try {
            // A thimble that fails to read is only logged and left out, while an actor read
            // failure propagates.
            thimble = readOptional(scene, "seryoga-thimble.bin", false);
        } catch (IOException propFailure) {
            Log.w("PearlWalk", "Seryoga’s thimble could not be loaded", propFailure);
        }
        // Twenty bytes per vertex matches the default stride in attributes. Each mesh's data holds
        // its vertices first, with the 16-bit indices right after them.
        int vertexBytes = mesh.vertexCount * 20;
        int thimbleBytes = thimble == null ? 0 : thimble.vertexCount * 20;
        thimbleIndices = thimble == null ? 0 : thimble.indexCount;
        ByteBuffer vertices = ByteBuffer.allocateDirect(vertexBytes + thimbleBytes);
        ByteBuffer indices = ByteBuffer.allocateDirect((mesh.indexCount + thimbleIndices) * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        vertices.put(mesh.data.array(), 0, vertexBytes);
        indices.put(mesh.data.array(), vertexBytes, mesh.indexCount * 2);
        if (thimble != null) {
            vertices.put(thimble.data.array(), 0, thimbleBytes);
            // Thimble indices follow the actor's vertices in the shared buffer.
            for (int at = thimbleBytes; at < thimble.data.limit(); at += 2) {
                // The mask reads the stored index as unsigned. The sum is cast back to a short, so
                // actor and thimble vertices together must stay within 65536 for unsigned-short
                // draws. For example, a 1000-vertex actor with thimble index 5 gives 1005.
                indices.putShort((short) (mesh.vertexCount + (thimble.data.getShort(at) & 0xffff)));
            }
        }
        ((Buffer) vertices).flip();
        ((Buffer) indices).flip();
        uploadMesh(vao, seryogaBuffers, seryogaVao, vertices, indices);
        // Only the actor's indices are counted here. The thimble's indices sit right after them in
        // the element buffer, so a thimble draw starts at byte seryogaIndices * 2 and uses
        // thimbleIndices indices.
        seryogaIndices = mesh.indexCount;
    }

    private static void uploadMesh(boolean vao, int[] buffers, int[] arrays,
                                   ByteBuffer vertices, ByteBuffer indices) {
        GLES20.glGenBuffers(2, buffers, 0);
        if (vao) {
            GLES30.glGenVertexArrays(1, arrays, 0);
            GLES30.glBindVertexArray(arrays[0]);
        }
        bindBuffers(buffers);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining(), vertices,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.remaining(), indices,
                GLES20.GL_STATIC_DRAW);
        if (vao) {
            attributes();
            GLES30.glBindVertexArray(0);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private static PortraitMesh readOptional(Scene scene, String name, boolean skinned)
            throws IOException {
        InputStream source;
        try {
            source = scene.context.getAssets().open(name);
        } catch (FileNotFoundException e) {
            return null;
        }
        return PortraitMesh.read(source, skinned, name);
    }

    private static PortraitMesh[] readPedestrians(Scene scene) throws IOException {
        InputStream source;
        try {
            source = scene.context.getAssets().open("pedestrians.bin");
        } catch (FileNotFoundException e) {
            // A missing pedestrians asset means no pedestrians, not an error.
            return new PortraitMesh[0];
        }
        return PortraitMesh.readPedestrians(source);
    }

    void release() {
        markDog.release();
        if (vao[0] != 0) GLES30.glDeleteVertexArrays(1, vao, 0);
        // glGenBuffers fills both names together, so either being nonzero means the pair exists.
        if (buffers[0] != 0 || buffers[1] != 0) GLES20.glDeleteBuffers(2, buffers, 0);
        if (clinicVao[0] != 0) GLES30.glDeleteVertexArrays(1, clinicVao, 0);
        if (clinicBuffers[0] != 0 || clinicBuffers[1] != 0) GLES20.glDeleteBuffers(2, clinicBuffers, 0);
        if (seryogaVao[0] != 0) GLES30.glDeleteVertexArrays(1, seryogaVao, 0);
        if (seryogaBuffers[0] != 0 || seryogaBuffers[1] != 0) GLES20.glDeleteBuffers(2, seryogaBuffers, 0);
        if (activityVao[0] != 0) GLES30.glDeleteVertexArrays(1, activityVao, 0);
        if (activityBuffers[0] != 0 || activityBuffers[1] != 0) GLES20.glDeleteBuffers(2, activityBuffers, 0);
        // Face arrays are generated as one block, so a nonzero first name means all exist.
        if (faceArrays[0] != 0) GLES30.glDeleteVertexArrays(faceArrays.length, faceArrays, 0);
        if (faceBuffers[0] != 0 || faceBuffers[1] != 0) GLES20.glDeleteBuffers(2, faceBuffers, 0);
        if (residentArrays[0] != 0) GLES30.glDeleteVertexArrays(residentArrays.length, residentArrays, 0);
        if (residentBuffers[0] != 0 || residentBuffers[1] != 0) GLES20.glDeleteBuffers(2, residentBuffers, 0);
        if (program != 0) GLES20.glDeleteProgram(program);
        if (portraitTexture != 0) GLES20.glDeleteTextures(1, new int[]{portraitTexture}, 0);
        if (artemTexture != 0) GLES20.glDeleteTextures(1, new int[]{artemTexture}, 0);
        if (faceTexture != 0) GLES20.glDeleteTextures(1, new int[]{faceTexture}, 0);
        if (residentTexture != 0) GLES20.glDeleteTextures(1, new int[]{residentTexture}, 0);
        bodyTexture = portraitTexture = artemTexture = vao[0] = buffers[1] = buffers[0] = program = 0;
        clinicVao[0] = clinicBuffers[1] = clinicBuffers[0] = 0; clinicNurseIndices = 0;
        seryogaVao[0] = seryogaBuffers[1] = seryogaBuffers[0] = 0; thimbleIndices = seryogaIndices = 0;
        activityVao[0] = activityBuffers[1] = activityBuffers[0] = 0; paddleCount = 0;
        faceBuffers[0] = faceBuffers[1] = faceTexture = 0;
        residentBuffers[0] = residentBuffers[1] = residentTexture = 0;
        Arrays.fill(faceArrays, 0);
        Arrays.fill(residentArrays, 0);
    }

    private static void bindBuffers(int[] buffers) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
    }

    private static void attributes() {
        attributes(0);
    }

    private static void attributes(int offset) {
        attributes(20, offset);
    }

    private static void attributes(int stride, int offset) {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, offset);
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_BYTE, true, stride, offset + 12);
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, offset + 16);
    }

    private void residentAttributes(int offset) {
        // Resident vertices are 24 bytes: the 20-byte layout, then two unsigned normalized bytes
        // at offset 20 for jointBlend, with two bytes unused.
        attributes(24, offset);
        GLES20.glEnableVertexAttribArray(jointBlend);
        GLES20.glVertexAttribPointer(jointBlend, 2, GLES20.GL_UNSIGNED_BYTE,
                true, 24, offset + 20);
    }

    private static void bindMesh(int array, int[] buffers) {
        // A zero array means vertex arrays are unused, so buffers and attribute pointers are set
        // again on every bind.
        if (array != 0) GLES30.glBindVertexArray(array); else {
            bindBuffers(buffers);
            attributes();
        }
    }

    private static void unbindMesh(int array) {
        if (array != 0) GLES30.glBindVertexArray(0); else {
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glDisableVertexAttribArray(2);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Indexed by storySpectator, which must therefore stay below 5.
     */
    private static final int[] SPECTATOR_FACES = {0, 2, 8, 4, 10};

    /**
     * The checks run in priority order, so a human's persona wins even if it is also a spectator.
     */
    private static int faceProfile(NpcSystem.Actor actor, boolean nurse) {
        if (actor.kind == NpcSystem.Kind.HUMAN) return actor.dialoguePersona;
        if (actor.storySpectator >= 0) return SPECTATOR_FACES[actor.storySpectator];
        if (nurse) return NpcDialogue.Actor.TAMARA.ordinal();
        if (actor.kind == NpcSystem.Kind.STORY)
            return (actor.appearance == 0 ? NpcDialogue.Actor.SEVA : NpcDialogue.Actor.LEV).ordinal();
        // floorMod keeps negative appearances in 0..5, so ambient actors get odd profiles 1 to 11.
        // For example, -1 maps to 11 and 7 maps to 3.
        return 1 + 2 * Math.floorMod(actor.appearance, 6);
    }

    private void drawResidentFace(int face, int array, int[] buffers, int restoreTexture) {
        GLES20.glUniform1f(faceModeUniform, 2f);
        if (faceArrays[face] != 0) GLES30.glBindVertexArray(faceArrays[face]); else {
            bindBuffers(faceBuffers);
            attributes(faceVertexOffsets[face]);
        }
        // The active unit is left at TEXTURE2, and restoreTexture is rebound there afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceTexture);
        // Blending is on only for the face overlay and is always left disabled, whatever it was
        // before.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // faceStarts holds byte offsets into the shared element buffer, not index counts.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, faceCounts[face],
                GLES20.GL_UNSIGNED_SHORT, faceStarts[face]);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, restoreTexture);
        // Rebinds the caller's mesh so its following draws use the right buffers and attributes.
        bindMesh(array, buffers);
        GLES20.glUniform1f(faceModeUniform, 0f);
    }

    private void prepareResidentBody(int face) {
        GLES20.glUniform1f(faceModeUniform, 1f);
        // faceSkin holds one RGB triple per face (13 faces, 39 floats), so face must be 0..12.
        GLES20.glUniform3fv(faceSkinUniform, 1, faceSkin, face * 3);
    }

    private void drawResidentBody(int resident, int restoreArray, int[] restoreBuffers) {
        int array = residentArrays[resident];
        if (array != 0) GLES30.glBindVertexArray(array); else {
            bindBuffers(residentBuffers);
            residentAttributes(residentVertexOffsets[resident]);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, residentTexture);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, residentCounts[resident],
                GLES20.GL_UNSIGNED_SHORT, residentIndexOffsets[resident]);
        // A vertex array keeps this enable inside itself. Without one it must be switched off
        // here, because unbindMesh only disables attributes 0 to 2.
        if (array == 0) GLES20.glDisableVertexAttribArray(jointBlend);
        // Unlike drawResidentFace, this always restores bodyTexture rather than a caller-chosen
        // texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
        bindMesh(restoreArray, restoreBuffers);
    }
}
