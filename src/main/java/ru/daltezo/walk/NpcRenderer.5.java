package ru.daltezo.walk;

import android.opengl.GLES20;
import java.util.Arrays;

final class NpcRenderer {

    private final MarkDogRenderer markDog = new MarkDogRenderer();

    private final int[] buffers = new int[2];
    private final int[] vao = new int[1];
    private final int[] clinicBuffers = new int[2];
    private final int[] clinicVao = new int[1];
    private final int[] seryogaBuffers = new int[2];
    private final int[] seryogaVao = new int[1];
    private final int[] activityBuffers = new int[2];
    private final int[] activityVao = new int[1];
    private int program;
    private int matrix;
    private int sunUniform;
    private int eyeUniform;
    private int paletteUniform;
    private int markSeatUniform;
    private int poseUniform;
    private int socialPoseUniform;
    private int storyPoseUniform;
    private int seryogaFaceUniform;
    private int seryogaGripUniform;
    private int ragdollUniform;
    private int ragdollWeightUniform;
    private int artemClothUniform;
    private int wetnessUniform;
    private int residentTexture;
    private int portraitTexture;
    private int faceModeUniform;
    private int bodyTexture;
    private int faceTexture;
    private int humanIndices;
    private int rivalIndices;
    private int grishaIndices;
    private int grishaGlassIndices;
    private int thimbleIndices;
    private int seryogaIndices;
    private int artemIndices;
    private int artemTexture;
    private int clinicNurseIndices;
    private int paddleCount;
    private int paddleFirst;
    private int[] pedestrianStarts;
    private int[] pedestrianCounts;
    private int[] joggerStarts;
    private int[] joggerCounts;
    private NpcDailyClips dailyClips;
    private float dailyArmYaw;
    private float dailyGrip;
    int dailyPropCount;
    private boolean residentPaddle;
    private boolean residentSwimmer;
    private ArtemMotion worldArtemMotion;
    private int artemWorldId = -1;

    /**
     * Four RGB triples (coat, trousers, skin, hair) plus height and width scales.
     */
    private static final class Style {
        final float[] palette = new float[12];
        final float height;
        final float width;

        Style(int coat, int trousers, int skin, int hair, float height, float width) {
            int[] colors = {coat, trousers, skin, hair};
            for(int i = 0; i < colors.length; i++) {
                // Colours are 0xRRGGBB and the top byte is ignored. 0x00202124 gives roughly
                // 0.125, 0.129, 0.141.
                palette[i * 3] = ((colors[i] >> 16) & 0xff) / 255f;
                palette[i * 3 + 1] = ((colors[i] >> 8) & 0xff) / 255f;
                palette[i * 3 + 2] = (colors[i] & 0xff) / 255f;
            }
            this.height = height;
            this.width = width;
        }
    }

    /**
     * Every channel is 1, so the palette carries no tint.
     */
    private static final Style PEDESTRIAN_STYLE = new Style(
            0x00ffffff, 0x00ffffff, 0x00ffffff, 0x00ffffff, 1f, 1f);

    private static final Style GRISHA = new Style(
            0x00202124, 0x00353b46, 0x00d3a991, 0x00231e1d, 1f, 1f);

    private static final Style ARTEM = new Style(
            0x005d7d8a, 0x00353b47, 0x00c29c83, 0x00403238, 1f, 1.19f);

    private static final Style SERYOGA = new Style(
            0x00d3c7d6, 0x00343238, 0x00ca9d85, 0x00422c24, 0.98f, 0.95f);

    private static final Style CLINIC_NURSE = new Style(
            0x00e2ece8, 0x00487a84, 0x00c49879, 0x003c2c26, 0.99f, 0.90f);

    private static final Style NIKA_RUN = new Style(
            0x00227f77, 0x001d343a, 0x00c69e80, 0x00362725, 1f, 1f);

    private static final Style PASHA_RUN = new Style(
            0x00b34d36, 0x002f383f, 0x00b9856f, 0x00322c27, 1f, 1f);

    private static final Style TIKHON_RUN = new Style(
            0x00496db0, 0x00243247, 0x00c69d81, 0x00322b27, 1f, 1f);

    /**
     * Any persona other than Nika or Pasha gets Tikhon's tracksuit.
     */
    private static Style tracksuit(int persona) {
        switch(NpcDialogue.Actor.forIndex(persona)) {
            case NIKA:
                return NIKA_RUN;
            case PASHA:
                return PASHA_RUN;
            default:
                return TIKHON_RUN;
        }
    }

    private static final Style[] TRAFFIC_RIDERS = new Style[] {
            new Style(0x003b4b58, 0x003c4654, 0x0049515a, 0x00343941, 1f, 1f),
            new Style(0x00744f3d, 0x003c4654, 0x0049515a, 0x00343941, 1f, 1f)
    };

    // Mouth height per pedestrian model.
    private static final float[] PEDESTRIAN_MOUTH_HEIGHTS = new float[] {
            1.58f, 1.547f, 1.592f, 1.559f, 1.575f, 1.548f
    };

    private BirthdayStageData.Npc sleepingArtem;

    private final float[] faceMouth = new float[13];
    private final float[] pose = new float[32];
    private final float[] socialPose = new float[4];
    final boolean[] dailyCoffeeTaken = new boolean[NpcDailySite.ALL.length];
    private final NpcTravelPose travelPose = new NpcTravelPose();
    private final ResidentSwim[] swims = new ResidentSwim[49];
    private final int[] glassSlots = new int[49];

    /**
     * Draws every visible crowd actor with one shared program, then the Grisha glasses, then the
     * story dog. The program and the scene-wide uniforms are set only once something visible is
     * found, so a frame with no visible actor issues no GL calls.
     */
    void draw(Scene scene, NpcSystem npcs, float x, float y, float z, float[] lighting) {
        try {
            // Per-frame outputs are cleared before the program check, so callers never read last
            // frame's props or coffee flags, even when nothing is drawn.
            dailyPropCount = 0;
            Arrays.fill(dailyCoffeeTaken, false);
            if(program == 0) return;
            // -1 means the program is not bound yet. Otherwise it holds the lighting variant last
            // uploaded: 0 outdoors, 1 indoors.
            int bound = -1;
            int glasses = 0;
            NpcSystem.Actor held = null;
            // 49 matches the length of swims and glassSlots, which are indexed by slot.
            for(int slot = 0; slot < 49; slot++) {
                NpcSystem.Actor a = npcs.actorAt(slot);
                // Swim state is dropped once the slot is empty or the actor has left the water.
                if(swims[slot] != null && (a == null || a.residentWater == null)) swims[slot] = null;
                if(a == null) continue;
                // A sleeping actor is drawn from sleepingArtem's pose, so it is skipped while that
                // is unset; this keeps the read at the storyAsleep branch non-null.
                if(a.storyAsleep && sleepingArtem == null) continue;
                if(a.kind == NpcSystem.Kind.TRAFFIC && a.onBicycle) continue;
                boolean research = a.kind == NpcSystem.Kind.STORY && a.storyDog && markDog.available();
                if(!visible(a, scene.planes, x, z, research)) continue;
                // The story dog is drawn by its own renderer after the crowd.
                if(research) {
                    // Only the last visible story dog in slot order is kept.
                    held = a;
                    continue;
                }
                if(bound < 0) {
                    GLES20.glUseProgram(program);
                    GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
                    GLES20.glUniform3f(sunUniform, lighting[2], 0.92f, lighting[3]);
                    GLES20.glUniform3f(eyeUniform, x, y, z);
                    bindMesh(vao[0], buffers);
                }
                boolean indoors = scene.insideGrishaHall()
                        || scene.world.interiorAt(a.x, a.z);
                int lightingVariant = indoors ? 1 : 0;
                // Lighting is re-uploaded only when the indoor/outdoor variant changes between
                // consecutive actors.
                if(lightingVariant != bound) {
                    uploadLighting(lighting, indoors);
                    bound = lightingVariant;
                }
                boolean rider = a.kind == NpcSystem.Kind.RIVAL;
                boolean grisha = a.kind == NpcSystem.Kind.STORY && a.appearance == 6;
                boolean artem = a.kind == NpcSystem.Kind.STORY && a.appearance == 7;
                boolean clinicNurse = a.kind == NpcSystem.Kind.STORY && a.appearance == 8;
                boolean spectator = a.storySpectator >= 0;
                boolean resident = a.residentJogger();
                int pedestrianModel = spectator
                        ? VladCrowd.model(a.storySpectator)
                        : a.kind == NpcSystem.Kind.HUMAN ? a.pedestrianModel() : -1;
                float dx = a.x - x;
                float dz = a.z - z;
                float distanceSq = dx * dx + dz * dz;
                boolean pool = a.kind == NpcSystem.Kind.HUMAN && residentTexture != 0;
                // Residents keep their faces over a wider range than other actors.
                float detailRange = pool ? 169f : 100f;
                int faceProfile = faceTexture != 0 && !grisha && !artem
                        && a.kind != NpcSystem.Kind.TRAFFIC
                        && distanceSq <= detailRange
                        ? faceProfile(a, clinicNurse)
                        : -1;
                boolean fittedBody = pool && faceProfile >= 0;
                // Spectators always use their dedicated mesh; other pedestrians only up close.
                boolean customPedestrian = pedestrianModel >= 0
                        && pedestrianModel < pedestrianCounts.length
                        && (spectator || distanceSq <= 900f);
                Style[] styles = rider ? COURIERS : HUMANS;
                // The remainder keeps the sign of a negative appearance, so it is shifted by
                // styles.length below; -1 with 4 styles gives 3.
                int appearance = a.appearance % styles.length;
                Style style = grisha ? GRISHA
                        : artem ? ARTEM
                        : clinicNurse ? CLINIC_NURSE
                        : customPedestrian ? spectator
                        ? SPECTATORS[a.storySpectator] : PEDESTRIAN_STYLE
                        : styles[appearance < 0 ? appearance + styles.length : appearance];
                // Indexed without wrapping, so a traffic actor's appearance must be 0 or 1.
                if(a.kind == NpcSystem.Kind.TRAFFIC) style = TRAFFIC_RIDERS[a.appearance];
                if(resident) style = tracksuit(a.dialoguePersona);
                float seat = scene.birthday.mark.guestSeat(a);
                if(a.storyAsleep) {
                    uploadStoryPose(sleepingArtem.model,
                            sleepingArtem.pose, sleepingArtem.extra);
                    GLES20.glUniform3fv(paletteUniform, 4,
                            sleepingArtem.palette, 0);
                } else {
                    uploadPose(scene, a, rider, style, seat, slot);
                    GLES20.glUniform3fv(paletteUniform, 4, style.palette, 0);
                    if(dailyGrip > 0.5f) captureDailyProp(a);
                    if(dailyClips != null && dailyGrip > 0.5f
                            && (a.dailyClip == NpcDailyClip.COFFEE_SIP
                            || a.dailyClip == NpcDailyClip.COFFEE_PICKUP)) {
                        // Marks every coffee site within 0.45 on both axes, a square rather than a
                        // circle, so one actor can mark more than one site.
                        for(int i = 0; i < NpcDailySite.ALL.length; i++) {
                            NpcDailySite site = NpcDailySite.ALL[i];
                            if(site.kind == NpcDailySite.Kind.COFFEE
                                    && Math.abs(a.x - site.x) < 0.45f
                                    && Math.abs(a.z - site.z) < 0.45f) {
                                dailyCoffeeTaken[i] = true;
                            }
                        }
                    }
                }
                // The shared index buffer holds the human, rival, Grisha and Artem meshes in that
                // order. Grisha's count leaves out his glass indices, which sit at the end of his
                // range.
                int first = grisha ? humanIndices + rivalIndices
                        : rider ? humanIndices : 0;
                int count = grisha ? grishaIndices - grishaGlassIndices
                        : rider ? rivalIndices : humanIndices;
                int colorTexture = grisha ? portraitTexture : 0;
                if(grisha && grishaGlassIndices > 0 && glassesNear(a, x, y, z)) {
                    // Glasses are drawn after the crowd.
                    glassSlots[glasses++] = slot;
                } else if(artem && artemIndices > 0) {
                    first += humanIndices + rivalIndices + grishaIndices;
                    count = artemIndices;
                    colorTexture = artemTexture;
                } else if(resident) {
                    // Jogger entry 0 is the generic body; pedestrian model n uses entry n + 1.
                    int model = customPedestrian ? pedestrianModel + 1 : 0;
                    first = joggerStarts[model];
                    count = joggerCounts[model];
                } else if(customPedestrian) {
                    first = pedestrianStarts[pedestrianModel];
                    count = pedestrianCounts[pedestrianModel];
                }
                if(colorTexture != 0) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture);
                }
                SeryogaStaging staging = scene.seryogaStaging;
                boolean stagedSeryoga = a.id == staging.passerId;
                boolean facilitySpeaker = scene.clinic.speaking(a.id);
                boolean socialPart = !a.storyAsleep && (socialPose[0] != 0f
                        || socialPose[1] != 0f || socialPose[2] > 0f);
                boolean artemCloth = artem && artemIndices > 0
                        && worldArtemMotion != null && !a.storyAsleep;
                boolean carryingCoffee = !a.storyAsleep && dailyArmYaw != 0f;
                boolean swimming = !a.storyAsleep && residentSwimmer;
                boolean freestyle = swimming && residentPaddle;
                try {
                    if(swimming) GLES20.glUniform2f(wetnessUniform,
                            a.residentWater.clothingWet(),
                            a.residentWater.hairWet());
                    if(resident) bindMesh(activityVao[0], activityBuffers);
                    if(carryingCoffee) GLES20.glUniform1f(seryogaGripUniform,
                            dailyArmYaw);
                    if(socialPart) {
                        if(socialPose[2] > 0f) {
                            // Mouth height falls back to 1.543 when the actor has neither a face
                            // profile nor a custom pedestrian model.
                            socialPose[3] = faceProfile >= 0 ? faceMouth[faceProfile]
                                    : customPedestrian
                                    ? PEDESTRIAN_MOUTH_HEIGHTS[pedestrianModel]
                                    : 1.543f;
                        }
                        GLES20.glUniform4fv(socialPoseUniform, 1,
                                socialPose, 0);
                    }
                    if(artemCloth) {
                        // Motion state is restarted whenever a different actor takes Artem's
                        // place, so cloth sway does not carry over between them.
                        if(artemWorldId != a.id) {
                            worldArtemMotion.reset();
                            artemWorldId = a.id;
                        }
                        worldArtemMotion.sample(a.elapsed, 10f,
                                pose, 0f);
                        GLES20.glUniform2f(artemClothUniform,
                                worldArtemMotion.left, worldArtemMotion.right);
                    }
                    if(seat > 0f) GLES20.glUniform1f(markSeatUniform, seat);
                    if(stagedSeryoga) {
                        GLES20.glUniform2f(seryogaFaceUniform,
                                staging.headPitch, 0f);
                    } else if(facilitySpeaker) {
                        GLES20.glUniform2f(seryogaFaceUniform,
                                scene.clinic.nod(),
                                -scene.clinic.jaw());
                    }
                    if(fittedBody) drawResidentBody(faceProfile,
                            resident ? activityVao[0] : vao[0],
                            resident ? activityBuffers : buffers);
                    else {
                        if(faceProfile >= 0) prepareResidentBody(faceProfile);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count,
                                GLES20.GL_UNSIGNED_SHORT, first * 2);
                    }
                    if(faceProfile >= 0) {
                        drawResidentFace(faceProfile,
                                resident ? activityVao[0] : vao[0],
                                resident ? activityBuffers : buffers,
                                colorTexture != 0 ? colorTexture
                                : bodyTexture);
                    }
                    // The paddle is drawn dry from the activity mesh.
                    if(freestyle) {
                        // A resident already has the activity mesh bound.
                        if(!resident) bindMesh(activityVao[0], activityBuffers);
                        GLES20.glUniform2f(wetnessUniform, 0f, 0f);
                        travelPose.paddle();
                        GLES20.glUniform4fv(ragdollUniform, 3,
                                travelPose.parts, 0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, paddleCount,
                                GLES20.GL_UNSIGNED_SHORT, paddleFirst * 2);
                    }
                    if(clinicNurse) {
                        bindMesh(clinicVao[0], clinicBuffers);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, clinicNurseIndices,
                                GLES20.GL_UNSIGNED_SHORT, 0);
                        // The shared mesh is rebound because later actors draw from it without
                        // binding.
                        bindMesh(vao[0], buffers);
                    }
                } finally {
                    if(faceProfile >= 0) {
                        GLES20.glUniform1f(faceModeUniform, 0f);
                    }
                    if(resident || freestyle) bindMesh(vao[0], buffers);
                    if(swimming) GLES20.glUniform2f(wetnessUniform, 0f, 0f);
                    if(carryingCoffee) GLES20.glUniform1f(seryogaGripUniform, 0f);
                    if(socialPart) GLES20.glUniform4f(socialPoseUniform,
                            0f, 0f, 0f, 0f);
                    if(artemCloth) GLES20.glUniform2f(artemClothUniform,
                            0f, 0f);
                    if(stagedSeryoga || facilitySpeaker) {
                        GLES20.glUniform2f(seryogaFaceUniform, 0f, 0f);
                    }
                    if(seat > 0f) GLES20.glUniform1f(markSeatUniform, 0f);
                    if(a.storyAsleep) resetStoryPose();
                    if(colorTexture != 0) {
                        // Unit 2 gets the body texture back after a portrait or Artem texture was
                        // bound there.
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
                    }
                }
            }
            if(bound >= 0) {
                if(glasses != 0) drawGlasses(scene, npcs, lighting, glasses);
                // Inside Grisha's hall the story pose and grip uniforms are cleared once after the
                // crowd.
                if(scene.insideGrishaHall()) {
                    GLES20.glUniform4f(storyPoseUniform,
                            0f, 0f, 0f, 0f);
                    GLES20.glUniform1f(seryogaGripUniform, 0f);
                }
                unbindMesh(vao[0]);
            }
            if(held != null) markDog.draw(scene, held, x, y, z, lighting,
                    bodyTexture);
        } catch(Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Renders Seryoga with the shared skeleton shader, including the seated pose.
    void drawSeryoga(Scene scene, float x, float y, float z,
            float[] lighting, float worldX, float worldY, float worldZ,
            float yaw, float seated, float speaking, float irritated,
            float time, float toasting) {
        if(program == 0 || seryogaIndices == 0) return;
        float seat = unit(seated);
        float talking = unit(speaking);
        float annoyance = unit(irritated);
        // The toast counts only while seated; standing (seat 0) cancels it.
        float toastGrip = seat * unit(toasting);
        setSeryogaPose(worldX, worldY, worldZ, yaw,
                seat, talking, annoyance, time, toastGrip);
        float mouthWave = (float) Math.sin(time * 10.7f);
        // sin² lies in [0, 1], so the beat stays between 0.12 and 1 and the mouth never fully
        // shuts while talking.
        float mouthBeat = 0.12f + 0.88f * mouthWave * mouthWave;
        // A full toast cuts the mouth by 83%. With talking 1, beat 1 and toastGrip 1 it opens
        // 0.17.
        float mouthOpen = talking * mouthBeat * (1f - toastGrip * 0.83f);
        // Head pitch: an idle sway plus seated, flinch, speech and toast offsets.
        float headPitch = (float) Math.sin(time * 2.22f) * 0.015f
                + (-seat * 0.079f
                + annoyance * 0.170f
                - mouthOpen * 0.021f
                - toastGrip * 0.140f);
        GLES20.glUseProgram(program);
        // The walking state is cleared so nothing left over from the crowd pass bends this pose.
        clearWalking();
        GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
        GLES20.glUniform3f(sunUniform, lighting[2], 0.92f, lighting[3]);
        GLES20.glUniform3f(eyeUniform, x, y, z);
        uploadLighting(lighting, scene.world.interiorAt(worldX, worldZ));
        GLES20.glUniform4fv(poseUniform, 8, pose, 0);
        GLES20.glUniform3fv(paletteUniform, 4, SERYOGA.palette, 0);
        // Weight 0 keeps any ragdoll data out of this draw.
        GLES20.glUniform1f(ragdollWeightUniform, 0f);
        GLES20.glUniform2f(seryogaFaceUniform, headPitch, mouthOpen);
        GLES20.glUniform1f(seryogaGripUniform,
                -seat * 0.095f - toastGrip * 0.255f);
        bindMesh(seryogaVao[0], seryogaBuffers);
        try {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, seryogaIndices,
                    GLES20.GL_UNSIGNED_SHORT, 0);
            // The thimble mesh follows his indices and is shown only while seated.
            if(seat > 0.02f && thimbleIndices != 0) {
                // The offset skips his indices, two bytes each.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, thimbleIndices,
                        GLES20.GL_UNSIGNED_SHORT, seryogaIndices * 2);
            }
        } finally {
            // The crowd pass expects these uniforms to be zero for actors that do not set them.
            GLES20.glUniform2f(seryogaFaceUniform, 0f, 0f);
            GLES20.glUniform1f(seryogaGripUniform, 0f);
            unbindMesh(seryogaVao[0]);
        }
    }

}
