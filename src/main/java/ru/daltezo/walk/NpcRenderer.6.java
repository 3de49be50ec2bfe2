package ru.daltezo.walk;

import android.opengl.GLES20;

final class NpcRenderer {
	private static final int[] SPECTATOR_FACES = {0, 2, 8, 4, 10};

    private static final class ResidentSwim {
        final WaterSystem session;
        final SwimPose pose = new SwimPose();
        final int id;
        float lastFrame;

        ResidentSwim(NpcSystem.Actor actor) {
            session = actor.residentWater;
            id = actor.id;
            lastFrame = actor.elapsed;
        }
    }

    private static final class Style {
        final float height;
        final float width;
        //Body / legs / skin / hair colours
        final float[] palette = new float[12];

        Style(int body, int leg, int skin, int hair, float height, float width) {
            final int[] colors = {body, leg, skin, hair};
            for (int index = 0; index < colors.length; index++) {
                // Unpacks 0xRRGGBB into three 0..1 floats, e.g. 0x202124 gives 32/255, 33/255 and
                // 36/255 (about 0.125, 0.129, 0.141).
                palette[index * 3] = ((colors[index] >> 16) & 255) / 255f;
                palette[index * 3 + 1] = ((colors[index] >> 8) & 255) / 255f;
                palette[index * 3 + 2] = (colors[index] & 255) / 255f;
            }
            this.height = height;
            this.width = width;
        }
    }

    private static final Style GRISHA =
            new Style(0x202124, 0x353b46, 0xd3a991, 0x231e1d, 1.0f, 1f);
    private static final Style SERYOGA =
        new Style(0xd3c7d6, 0x343238, 0xca9d85, 0x422c24, 0.98f, 0.95f);

    private int program;
    private final MarkDogRenderer markDog = new MarkDogRenderer();

    // Seated / talking pose for Seryoga; the feet are kept on the ground at y.
    private void setSeryogaPose(float x, float y, float z, float heading, float seated, float speech,
                                float flinch, float time, float raised) {
        float breath = (float) Math.sin(2.22f * time);
        float gesture = ((float) Math.sin(4.6f * time) * 0.44f + 0.56f) * speech;
        pose[0] = x;
        pose[2] = z;
        rotation(3, heading);
        float drop = (0.007f * breath + 0.248f) * seated + 0.021f * flinch;
        pose[5] = drop;
        rotation(6, -0.025f - 0.32f * seated + 0.17f * flinch + 0.014f * breath + 0.027f * gesture);
        rotation(8, 1.64f * seated);
        rotation(10, -1.2f * seated);
        rotation(12, 1.7f * seated);
        rotation(14, -1.11f * seated);
        rotation(16, 0.44f * seated + 0.04f + flinch * 0.16f + 0.08f * gesture);
        rotation(18, 0.65f * seated + 0.16f + flinch * 0.24f + gesture * 0.13f);
        rotation(20, 0.26f * seated + 0.06f + 0.18f * flinch + 0.11f * gesture + 0.62f * raised);
        rotation(22, 1.26f * seated + 0.21f + 0.24f * flinch + 0.13f * gesture + 1.53f * raised);
        pose[24] = pose[25] = 0f;
        rotation(26, 0f);
        pose[28] = SERYOGA.width * 0.159f;
        pose[29] = SERYOGA.height * 0.159f;
        rotation(30,
                -0.05f * seated + (float) Math.sin(0.94f * time) * 0.04f
                + 0.045f * speech * (float) Math.sin(3.1f * time));
        float left = pose[8] * 0.39f + pose[10] * 0.37300003f;
        float right = pose[12] * 0.39f + pose[14] * 0.37300003f;
        // The lower of the two legs decides where the sole is. 0.39 and 0.373 are the same segment
        // lengths passed to solveLimb.
        float sole = 0.772f - drop - Math.max(left, right);
        // The sole offset is scaled by pose[29], so the height scale must be set above this line.
        // Otherwise the feet would float or sink when the height changes.
        pose[1] = y - pose[29] * sole;
    }

    private static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    MarkDogRenderer storyDog() {
        return markDog;
    }

    void drawStory(Scene scene, float cameraX, float cameraY, float cameraZ,
                   float[] lighting, boolean interior, int section, float[] color,
                   float[] position, float[] animation) {
        // Nothing is drawn before the program exists or while either scale in position[28..29] is
        // not positive.
        if (program == 0 || position[28] <= 0f || position[29] <= 0f) {
            return;
        }
        int first = 0;
        int count = humanIndices;
        int texture = 0;
        int glasses = 0;
        int residentOwner = -1;
        switch (section) {
            case 0 -> residentOwner = NpcDialogue.Actor.SEVA.ordinal();
            case 1 -> {
                // The shared index buffer holds human, then rival, then Grisha, then Artem ranges.
                // Grisha's glasses are the last grishaGlassIndices of his range and are drawn
                // separately.
                first = humanIndices + rivalIndices;
                glasses = grishaGlassIndices;
                count = grishaIndices - glasses;
                texture = portraitTexture;
            }
            case 2 -> {
                if (artemIndices != 0) {
                    first = humanIndices + rivalIndices + grishaIndices;
                    count = artemIndices;
                    texture = artemTexture;
                }
            }
            case 3 -> count = seryogaIndices;
            case 4 -> {
                // Falls back to the human mesh with the caller's colour when this pedestrian model
                // has no indices.
                residentOwner = SPECTATOR_FACES[1];
                int model = VladCrowd.model(1);
                if (pedestrianCounts[model] > 0) {
                    first = pedestrianStarts[model];
                    count = pedestrianCounts[model];
                    color = SPECTATORS[1].palette;
                }
            }
            default -> {
                return;
            }
        }
        if (count == 0) {
            return;
        }
        float deltaX = position[0] - cameraX;
        float deltaZ = position[2] - cameraZ;
        // The resident face is drawn only within 10 m (100 is 10 squared) and only once a face
        // texture exists. -1 turns it off.
        int face = faceTexture == 0 || deltaX * deltaX + deltaZ * deltaZ > 100f ? -1 : residentOwner;
        // Seryoga has his own vertex array and buffers; every other section uses the shared mesh.
        int array = section == 3 ? seryogaVao[0] : vao[0];
        int[] handles = section == 3 ? seryogaBuffers : buffers;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
        GLES20.glUniform3f(sunUniform, lighting[2], 0.92f, lighting[3]);
        GLES20.glUniform3f(eyeUniform, cameraX, cameraY, cameraZ);
        uploadLighting(lighting, interior);
        uploadStoryPose(section, position, animation);
        GLES20.glUniform3fv(paletteUniform, 4, color, 0);
        if (texture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        bindMesh(array, handles);
        LiveCutscene cutscene = scene.liveCutscene;
        boolean artem = section == 2 && artemIndices > 0
                && storyArtemMotion != null && cutscene != null;
        boolean isherman = section == 0
                && cutscene != null && cutscene.shot == LiveCutscene.Shot.CANAL_FISHERMAN;
        try {
            if (artem) {
                // A new cutscene instance restarts the motion, so sampling never continues from a
                // previous clip.
                if (artemMotionClip != cutscene) {
                    storyArtemMotion.reset();
                    artemMotionClip = cutscene;
                }
                storyArtemMotion.sample(
                        cutscene.seconds(), 0f, position, animation[0]);
                GLES20.glUniform2f(artemClothUniform,
                        storyArtemMotion.left, storyArtemMotion.right);
            }
            if (isherman) {
                GLES20.glUniform2f(seryogaFaceUniform, 0,
                        -CanalFisherman.mouth(cutscene.seconds()));
            }
            if (face >= 0) {
                prepareResidentBody(face);
            }
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count,
                    GLES20.GL_UNSIGNED_SHORT, first * 2);
            if (face >= 0) {
                drawResidentFace(face, array, handles, bodyTexture);
            }
            if (glasses != 0) {
                drawStoryGlasses(first + count, glasses);
            }
        } finally {
            // Every per-draw uniform is cleared here, even after an exception. Later actors share
            // the same program and would otherwise inherit them.
            if (face >= 0) {
                GLES20.glUniform1f(faceModeUniform, 0);
            }
            if (artem) {
                GLES20.glUniform2f(artemClothUniform, 0f, 0f);
            }
            if (isherman) {
                GLES20.glUniform2f(seryogaFaceUniform, 0f, 0f);
            }
            resetStoryPose();
            if (texture != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
            }
            unbindMesh(array);
        }
    }

    private void uploadStoryPose(int section, float[] position, float[] animation) {
        clearWalking();
        GLES20.glUniform4fv(poseUniform, 8, position, 0);
        GLES20.glUniform1f(ragdollWeightUniform, 0f);
        // Sent offset by one, so animation[3] == 1 gives 0, which matches the reset value.
        GLES20.glUniform4f(storyPoseUniform,
                animation[0], animation[1], animation[2], animation[3] - 1f);
        // animation[4] drives the ear for Grisha (section 1) and the head lift for everyone else.
        // The unused uniform is zeroed.
        GLES20.glUniform1f(storyHeadLiftUniform,
                section == 1 ? 0f : animation[4]);
        GLES20.glUniform1f(grishaEarUniform,
                section == 1 ? animation[4] : 0f);
    }

    private void resetStoryPose() {
        GLES20.glUniform4f(storyPoseUniform, 0f, 0f, 0f, 0f);
        GLES20.glUniform1f(storyHeadLiftUniform, 0f);
        GLES20.glUniform1f(grishaEarUniform, 0f);
    }

    private static void drawStoryGlasses(int first, int count) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so the transparent lenses never hide what is drawn after them. The
        // finally block restores writes and blending.
        GLES20.glDepthMask(false);
        try {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count,
                    GLES20.GL_UNSIGNED_SHORT, first * 2);
        } finally {
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    private void uploadLighting(float[] lighting, boolean interior) {
        float night = lighting[0];
        float dusk = lighting[1];
        if (interior) {
            // Interior light barely dims, but blue drops most: night 1 gives (0.96, 0.89, 0.77).
            GLES20.glUniform3f(lightingUniform,
                    0.99f - 0.03f * night, 0.95f - 0.06f * night,
                    0.88f - 0.11f * night);
        } else {
            // Outside, night 1 and dusk 0 give (0.31, 0.38, 0.54); dusk 1 and night 0 give (1.16,
            // 0.92, 0.83).
            GLES20.glUniform3f(lightingUniform,
                    (1f - 0.69f * night) * (1f + 0.16f * dusk),
                    (1f - 0.62f * night) * (1f - 0.08f * dusk),
                    (1f - 0.46f * night) * (1f - 0.17f * dusk));
        }
    }

    /**
     * 8 vec4 values, uploaded with count 8. The ragdoll buffer holds 36 vec4 transforms.
     */
    private final float[] pose = new float[32];
    private final float[] ragdollPose = new float[36 * 4];
    /**
     * 49 slots, the same count as walking and swims. All three are indexed by actor slot.
     */
    private final int[] glassSlots = new int[49];

    private void uploadPose(Scene scene, NpcSystem.Actor actor,
                            boolean rival, Style style, float guest, int slot) {
        // The swimmer flags and step uniforms are reset first, because the transport path below
        // returns early.
        residentSwimmer = false;
        residentPaddle = false;
        clearWalking();
        setPose(actor, rival, style.height, style.width);
        NpcRagdoll ragdoll = actor.ragdoll;
        if (actor.inResidentTransport()
                && !actor.reactingToImpact()
                && (ragdoll == null || !ragdoll.active())
                && residentTravel(scene, actor, style, slot)) {
            // The travel path has already uploaded its own pose and ragdoll parts, so nothing
            // below may run.
            return;
        }
        if (scene.insideGrishaHall()) {
            scene.applyHallOpponentPose(actor, pose, hallExtra);
            GLES20.glUniform4fv(storyPoseUniform, 1, hallExtra, 0);
            GLES20.glUniform1f(seryogaGripUniform, hallExtra[4]);
        }
        RideSystem.Vehicle cycle = scene.couriers.bicycleFor(actor);
        if (cycle != null) {
            setCourierRidePose(cycle, scene.world, style);
        }
        if (guest > 0f) {
            setMarkSeat(style, guest);
        }
        // Steps are solved only for actors standing on their own feet. Otherwise a stale solver is
        // cleared so it cannot resume with old foot data.
        if (cycle == null && guest <= 0f && !scene.insideGrishaHall()) {
            settleSteps(scene, actor, style, slot);
        } else if (walking[slot] != null) {
            walking[slot].clear();
        }
		SeryogaStaging staging = scene.seryogaStaging;
		// The cigarette reach runs after step solving, so it can override the arm rotations before
		// the pose is uploaded.
		if (actor.id == staging.passerId
				&& staging.armWeight > 0f
				&& !actor.reactingToImpact()) {
			reachSeryogaCigarette(staging);
		}
        GLES20.glUniform4fv(poseUniform, 8, pose, 0);
        // The ragdoll never blends in while the actor is on a bicycle.
        float ragdollWeight = ragdoll != null && cycle == null
                ? ragdoll.weight()
                : 0f;
        GLES20.glUniform1f(ragdollWeightUniform, ragdollWeight);
        if (ragdollWeight > 0f) {
            ragdoll.writeTransforms(ragdollPose);
            GLES20.glUniform4fv(ragdollUniform,
                    ragdollPose.length / 4, ragdollPose, 0);
        }
    }

    private final NpcWalkingPose[] walking = new NpcWalkingPose[49];

    private void clearWalking() {
        GLES20.glUniform4f(feetUniform, 0f, 0f, 0f, 0f);
        GLES20.glUniform3f(stepTurningUniform, 0f, 0f, 0f);
    }

    private void settleSteps(Scene scene, NpcSystem.Actor actor, Style style,
                             int slot) {
        NpcWalkingPose solver = walking[slot];
        float playerX = actor.x - scene.runner.x;
        float playerZ = actor.z - scene.runner.z;
        // 324 is 18 squared, so steps are solved only near the runner and above 0.06 speed. Any
        // special pose also skips them.
        if (playerX * playerX + playerZ * playerZ > 324f
                || actor.speed <= 0.06f
                || actor.onBicycle
                || actor.outingPitch != 0f
                || actor.storyDance > 0f
                || actor.outingDance > 0f
                || actor.storyCrouch > 0f
                || actor.fall > 0f
                || actor.kneel > 0f
                || actor.reactingToImpact()
                || actor.attackPose != 0f
                || actor.socialBrace > 0f
                || actor.dailyClip != NpcDailyClip.NONE
                || Float.isFinite(actor.conversationPoseTime())
                || Float.isFinite(actor.mantlePoseTime())
                || Float.isFinite(actor.descentPoseTime())) {
            if (solver != null) {
                solver.clear();
            }
            return;
        }
        if (solver == null) {
            walking[slot] = solver = new NpcWalkingPose();
        }
        solver.sample(scene.world, actor,
                style.width, style.height,
                actor.running, actor.swing);
        // Target leg height is 0.875 minus the body drop minus the sampled ground height under
        // each foot.
        solveLimb(8, solver.forward[0],
                0.875f - pose[5] - solver.height[0],
                0.39f, 0.37300003f, 1f);
        solveLimb(12, solver.forward[1],
                0.875f - pose[5] - solver.height[1],
                0.39f, 0.37300003f, 1f);
        GLES20.glUniform4f(feetUniform,
                solver.pitch[0], solver.pitch[1],
                solver.shift[0], solver.shift[1]);
        // phase counts whole step cycles, so this is a sine of one cycle with amplitude 0.036
        // times swing.
        float crossing = actor.swing * 0.036f
                * (float) Math.sin(actor.phase * 2.0f * 3.1415927f);
        GLES20.glUniform3f(stepTurningUniform,
                solver.twist[0], solver.twist[1], crossing);
    }

    private final NpcTravelPose travelPose = new NpcTravelPose();
    private final ResidentSwim[] swims = new ResidentSwim[49];
    private final float[] socialPose = new float[4];
    private float dailyGrip;
    private float dailyArmYaw;
    private boolean residentSwimmer;
    private boolean residentPaddle;

	private boolean residentTravel(Scene scene, NpcSystem.Actor actor,
	                               Style style, int actorSlot) {
        if (actor.residentRide != null) {
            scene.rides.residentRiderPose(actor.residentRide, grips);
            travelPose.vehicle(actor.residentRide, grips,
                    style.height, style.width);
        } else {
            WaterSystem session = actor.residentWater;
            Runner craft = actor.residentWaterRunner;
            if (session == null || craft == null) {
                return false;
            }
            ResidentSwim swim = swims[actorSlot];
            // Rebuilt when the slot now holds another actor or a new water session, so no swim
            // pose carries over.
            if (swim == null || swim.session != session
                    || swim.id != actor.id) {
                swims[actorSlot] = swim = new ResidentSwim(actor);
            }
            // Delta is clamped to 0..0.1 s, e.g. a 0.25 s gap advances 0.1, and a backwards clock
            // advances 0.
            float delta = Math.max(0f, Math.min(0.1f,
                    actor.elapsed - swim.lastFrame));
            swim.lastFrame = actor.elapsed;
            travelPose.water(session, craft, swim.pose, delta,
                    pose, style.height, style.width);
            residentSwimmer = true;
            // Paddling needs both an active ride and a seated weight above 0.18.
            residentPaddle = session.riding()
                    && swim.pose.seatedWeight() > 0.18f;
        }
        socialPose[0] = socialPose[1] = socialPose[2] = 0f;
        dailyGrip = 0f;
        dailyArmYaw = 0f;
        GLES20.glUniform4fv(poseUniform, 8, pose, 0);
        // Weight 1 makes the travel parts replace the skinned pose completely.
        GLES20.glUniform1f(ragdollWeightUniform, 1f);
        GLES20.glUniform4fv(ragdollUniform,
                travelPose.parts.length / 4, travelPose.parts, 0);
        return true;
    }

    private void reachSeryogaCigarette(SeryogaStaging staging) {
        // Moves the grip target into the actor's frame: rotated by the heading pair at pose[3..4],
        // then divided by the width and height scales.
        float vehicleX = (pose[3] * (staging.gripZ - pose[2]) - pose[4] * (staging.gripX - pose[0])) / pose[28];
        float vehicleY = (staging.gripY - pose[1]) / pose[29] - 0.875f + pose[5];
		// Then rotated by the body lean at pose[6..7] and measured from the shoulder, 0.520 below
		// the local origin.
		float limbForward = pose[7] * vehicleY - pose[6] * vehicleX;
		float limbDown = 0.520f - (pose[6] * vehicleY + pose[7] * vehicleX);
		float upperLength = 0.283f;
		float lowerRight = 0.26199996f;
		float lowerForward = 0.018f;
		float lowerLength = (float) Math.hypot(lowerRight, lowerForward);
		float targetDistance = (float) Math.hypot(limbForward, limbDown);
		// The distance is clamped to 0.001 up to the full arm length, so the triangle for
		// angleBetween always exists and is never zero.
		targetDistance = Math.max(0.001f, Math.min(targetDistance, upperLength + lowerLength));
		float baseAngle = (float) Math.atan2(limbForward, limbDown);
		blendRotation(20, baseAngle - angleBetween(upperLength, targetDistance,
				lowerLength), staging.armWeight);
		blendRotation(22, baseAngle
				+ angleBetween(lowerLength, targetDistance, upperLength)
				- (float) Math.atan2(lowerForward, lowerRight), staging.armWeight);
	}

    private final float[] grips = new float[32];
    private final float[] hallExtra = new float[5];

    private static boolean glassesNear(NpcSystem.Actor actor,
                                       float x, float y, float z) {
        float deltaX = actor.x - x;
        // Measured from about eye height, 1.62 above the feet, within 10 m.
        float deltaY = actor.y + 1.62f - y;
        float deltaZ = actor.z - z;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= 100f;
    }

    private void drawGlasses(Scene scene, NpcSystem npcs, float[] lighting, int total) {
        int first = humanIndices + rivalIndices + grishaIndices - grishaGlassIndices;
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        try {
            // Runs as a separate pass after all bodies, so each actor's pose is uploaded again
            // before its lenses are drawn.
            for (int viewed = 0; viewed < total; viewed++) {
                NpcSystem.Actor actor = npcs.actorAt(glassSlots[viewed]);
                uploadLighting(lighting,
                        scene.world.interiorAt(actor.x, actor.z));
                float guest = scene.birthday.mark.guestSeat(actor);
                uploadPose(scene, actor, false, GRISHA, guest,
                        glassSlots[viewed]);
                GLES20.glUniform1f(markSeatUniform, guest);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, grishaGlassIndices,
                        GLES20.GL_UNSIGNED_SHORT, first * 2);
            }
        } finally {
            GLES20.glUniform1f(markSeatUniform, 0f);
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

	private int bodyTexture;
	private int faceTexture;
	private int portraitTexture;
	private int artemTexture;
	private ArtemMotion storyArtemMotion;
	private LiveCutscene artemMotionClip;
	private int matrix;
	private int sunUniform;
	private int lightingUniform;
    private int eyeUniform;
    private int faceModeUniform;
	private int seryogaFaceUniform;
	private int stepTurningUniform;
	private int feetUniform;
	private int poseUniform;
    private int seryogaGripUniform;
	private int storyPoseUniform;
	private int storyHeadLiftUniform;
	private int grishaEarUniform;
	private int ragdollUniform;
    private int ragdollWeightUniform;
    private int paletteUniform;
	private int artemClothUniform;
	private int markSeatUniform;
    private int humanIndices;
    private int rivalIndices;
    private int seryogaIndices;
    private int grishaIndices;
    private int grishaGlassIndices;
    private int artemIndices;
    private int[] pedestrianStarts;
    private int[] pedestrianCounts;
	private final int[] buffers = new int[2];
    private final int[] vao = new int[1];
	private final int[] seryogaBuffers = new int[2];
    private final int[] seryogaVao = new int[1];
}
