package ru.daltezo.walk;

/** Builds NPC mesh poses and walk-animation math. */
final class NpcRenderer {

    private float dailyArmYaw;

    /** Clip library sampled for daily poses. */
    private NpcDailyClips dailyClips;

    private float dailyGrip;
    /**
     * Slot map: 0-2 position, 3-4 heading cos/sin, 5 dip, then cos/sin pairs for torso (6), two
     * legs of thigh+shin (8, 12), upper arms and forearms (16-23), tilt axis (24-25), tilt angle
     * (26), aspect (28), scale (29) and look (30).
     */
    private final float[] pose = new float[32];
    final DailyPropPose[] dailyProps = new DailyPropPose[13];

    static final class DailyPropPose {
        float heading;
        boolean phone;
        float tilt;
        float x;
        float y;
        float z;
    }

    private static boolean visible(NpcSystem.Actor a, float[] p, float cx, float cz, boolean vanilla) {
        float dx = a.x - cx, dz = a.z - cz;
        // Compares squares to skip a sqrt; height is ignored here.
        if (dx * dx + dz * dz > 64 * 64) return false;
        // Cull when the body, padded by its pose radius, lies fully outside any of the six view planes.
        boolean unstableBounds = a.fall > 0 || a.ragdoll != null && a.ragdoll.active();
        boolean armsOut = a.gesture == NpcAgent.Gesture.POINT
                || a.gesture == NpcAgent.Gesture.WAVE || a.attackPose != 0 || a.dailyClip != NpcDailyClip.NONE;
        float top = a.dailyClip == NpcDailyClip.STRETCH ? 1.34F : 1.07F;
        float side = vanilla ? 1.14F: (unstableBounds || a.storyAsleep) ? 2.1F : armsOut ? 1.08F : 0.79F;
        // Water bounds take precedence over every earlier width choice.
        if (a.residentWater != null) { side = 1.8F; top = 1.55F; }
        else if (a.residentRide != null) side = 1.34F;
        for (int i = 0; i < 24; i += 4) {
            float sdf = p[i] * a.x + p[i + 1] * (a.y + 0.9F) + p[i + 2] * a.z + p[i + 3];
            // Support distance of a box with horizontal half-width side and vertical half-height
            // top. The box centre sits 0.9 above the feet.
            float radius = (Math.abs(p[i]) + Math.abs(p[i + 2])) * side + Math.abs(p[i + 1]) * top;
            if (sdf + radius < 0) return false;
        }
        return true;
    }
    int dailyPropCount;
    private final float[] socialPose = new float[4];
    private void setPose(NpcSystem.Actor a, boolean vanilla, float scale, float bodyAspect) {
        // Reset on every call so a frame without a daily or social pose keeps no earlier values.
        socialPose[0] = socialPose[1] = socialPose[2] = socialPose[3] = 0;
        dailyGrip = 0;
        dailyArmYaw = 0;
        // At fall 1 the swing, the dance terms and the torso lean all drop to zero.
        float slow = 1 - a.fall;
        float swing = a.swing * slow;
        // The arms swing once per gait cycle; the bob repeats twice, once per step.
        float wave = (float) Math.cos(a.phase * 2 * (float) Math.PI);
        float bob = (float) Math.cos(a.phase * 4 * (float) Math.PI);
        float run = a.running;
        float wind = Math.max(0, -a.attackPose);
        float thrust = Math.max(0, a.attackPose);
        float impact = a.reactingToImpact() ? a.recoil : 0;
        boolean storyActor = a.kind == NpcSystem.Kind.STORY;
        float movementAnticipation = (storyActor ? a.storyDance : a.outingDance) * slow;
        float clipCrouch = storyActor ? a.storyCrouch * slow : 0;
        boolean moving = movementAnticipation > 0 || clipCrouch > 0;
        float clipTime = storyActor ? a.elapsed : a.dailyClipTime;
        float anticipation = movementAnticipation > 0 ? (float) Math.sin(clipTime * 3.2F * (float) Math.PI) : 0;
        float clipDance = movementAnticipation * anticipation;
        float dip = (0.011F + 0.016F * run) * bob * swing + 0.061F * swing
                + 0.27F * a.kneel + 0.09F * wind + 0.05F * thrust;
        if (moving) dip += 0.068F * clipDance * anticipation + 0.24F * clipCrouch;

        pose[0] = a.x; pose[1] = a.y; pose[2] = a.z;
        pose[3] = (float) Math.cos(a.heading);
        pose[4] = (float) Math.sin(a.heading);
        pose[5] = dip;
        float breathe = (float) Math.sin(a.elapsed * 0.6F * (float) Math.PI) * 0.018F;
        float torso = vanilla ? -0.05F - 0.16F * run - 0.07F * a.aggression + 0.36F * a.recoil
                - 0.20F * wind + 0.45F * thrust : -0.020F - 0.045F * swing - 0.130F * run
                + 0.23F * a.startle - 0.080F * a.guard;
        torso += 0.11F * impact;
        if (moving) torso += 0.12F * clipDance - 0.36F * clipCrouch;
        float grapple = a.storyGrapple * slow;
        torso -= 0.34F * grapple;
        rotation(6, (torso + breathe) * slow);

        // Stride length and step reach are bounded by the body box and the leg's free length.
        float strideBase = vanilla ? 1.18F + (a.appearance & 3) * 0.15F + run * 0.32F : 1.19F + run * 0.45F;
        float length = 0.55F - run * 0.075F;
        float halfStride = length * 0.5F * strideBase / bodyAspect;
        float boxReach = (vanilla ? 0.455F : 0.55F) / bodyAspect;
        // The body box can cap reach before the run term does. With bodyAspect 1, vanilla gives
        // 0.455 − 0.17 = 0.285, so running adds nothing there; the other style gives 0.38, which a
        // full run (0.285 + 0.095) just reaches.
        float maxReach = Math.min(0.285F + 0.095F * run, boxReach - 0.17F);
        float clearedReach = 0.115F + (maxReach - 0.115F) * a.stepClearance;
        float reach = clearedReach * swing;
        float lift = (0.116F + 0.09F * run) * swing;
        float legVerticalBase = 0.500F + 0.375F - dip;
        float maxLegVertical = legVerticalBase - 0.112F;
        float legLength = 0.763F;
        // Horizontal room left for a foot when the leg, 0.390 + 0.373 = 0.763 long, drops
        // maxLegVertical; the clamp to 0 keeps sqrt from returning NaN. With dip 0 this is 0, so
        // the step has no reach; a walking dip of 0.061 gives sqrt(0.763² − 0.702²) ≈ 0.299.
        float corridor = (float) Math.sqrt(Math.max(0, legLength * legLength - maxLegVertical * maxLegVertical));
        float reach2 = Math.min(halfStride, Math.min(reach, corridor));
        leg(8, a.phase, length, dip, halfStride, reach2, lift);
        // The other leg runs half a cycle behind and stays in [0, 1): phase 0.7 gives 0.2, phase
        // 0.3 gives 0.8.
        float phase2 = a.phase < 0.5F ? a.phase + 0.5F : a.phase - 0.5F;
        leg(12, phase2, length, dip, halfStride, reach2, lift);

        // Arms counter-swing with the legs (classic gait); combat arms are raised forward.
        float arm = wave * swing * (0.43F + run * 0.14F);
        float left = vanilla ? 0.05F + 0.36F * a.aggression - arm
                        : -0.04F - arm + 0.48F * a.startle;
        float right = vanilla ? 0.08F + 0.29F * a.aggression + arm
                        : -0.04F + arm + 0.61F * a.startle;
        float elbow = vanilla ? 0.27F + 0.35F * a.recoil + 0.31F * wind - 0.19F * thrust
                        : 0.18F + 0.53F * a.guard;
        if (a.residentJogger()) {
            left += 0.13F * run;
            right += 0.13F * run;
            elbow += 0.80F * run;
        }
        if (moving) {
            float raise = 0.52F * movementAnticipation + 0.23F * clipCrouch;
            left += raise - 0.62F * clipDance;
            right += raise + 0.62F * clipDance;
            elbow += 0.42F * movementAnticipation + 0.32F * clipCrouch;
        }
        float cheer = a.storyCheer * slow;
        left += 0.68F * cheer;
        right += 1.02F * cheer;
        elbow += 0.62F * cheer;
        left += -0.74F * wind + 0.10F * thrust;
        right += -1.56F * wind + 0.31F * thrust;
        left -= 0.47F * impact;
        right -= 0.61F * impact;
        // Grapple is applied last so that at full grapple the arms reach these fixed angles
        // whatever the earlier terms added.
        left += (1.14F - left) * grapple;
        right += (1.27F - right) * grapple;
        elbow += (0.52F - elbow) * grapple;

        rotation(16, left);
        // The forearm angle is absolute: the upper arm plus the elbow bend, plus 14% more only
        // when the arm is raised forward.
        rotation(18, left + elbow + Math.max(0, left * 0.14F));
        rotation(20, right);
        rotation(22, right + elbow + Math.max(0, right * 0.14F));
        // Outing pitch replaces the fall tilt axis and angle.
        pose[24] = a.impactX;
        pose[25] = a.impactZ;
        rotation(26, 1.53F * a.fall);
        if (a.outingPitch != 0 || a.outingLift != 0) {
            pose[1] += a.outingLift;
            // This axis is perpendicular to the heading, so the pitch tips the body along its
            // facing.
            pose[24] = pose[4];
            pose[25] = -pose[3];
            rotation(26, -a.outingPitch);
        }
        pose[28] = bodyAspect; pose[29] = scale;
        float look = a.lookYaw;
        if (moving) look += 0.13F * clipDance;
        rotation(30, look);
        float kitchenJump = a.conversationPoseTime();
        // A non-finite time means that pose is inactive. The active ones stack their offsets in
        // this order, and any active one blocks the daily and social poses below.
        if (Float.isFinite(kitchenJump)) conversationJumpPose(kitchenJump);
        float mantle = a.mantlePoseTime();
        if (Float.isFinite(mantle)) mantlePose(mantle);
        float descent = a.descentPoseTime();
        if (Float.isFinite(descent)) descentPose(descent);
        boolean proceduralPose = a.livingHuman() && !a.onBicycle && !a.storyOnMark
                && !a.reactingToImpact() && a.fall == 0 && a.kneel == 0
                && (a.ragdoll == null || !a.ragdoll.active())
                && !Float.isFinite(kitchenJump) && !Float.isFinite(mantle) && !Float.isFinite(descent);
        // A daily clip takes precedence over social gestures.
        if (proceduralPose && dailyClips != null && a.dailyClip != NpcDailyClip.NONE) applyDailyPose(a);
        else if (proceduralPose && (a.gesture != NpcAgent.Gesture.NONE || a.socialListen > 0
                || a.socialBrace > 0 || a.speechEnergy > 0)) applySocialPose(a);
    }

    private final float[] dailyFrame = new float[16];

    /** Applies the sampled daily clip frame over the base pose. */
    private void applyDailyPose(NpcSystem.Actor a) {
        dailyClips.sample(a.dailyClip, a.dailyClipTime, dailyFrame);
        float sideStep = dailyFrame[15] * pose[28];
        // A side step moves the body perpendicular to its heading, scaled by bodyAspect.
        pose[0] += pose[4] * sideStep;
        pose[2] -= pose[3] * sideStep;
        // The clip's dip replaces the gait dip rather than adding to it. The leg lift below must
        // be read after this write.
        pose[5] = dailyFrame[0];
        rotation(6, dailyFrame[1]);
        float lift = 0.763F - pose[5];
        solveLimb(8, dailyFrame[2], lift - dailyFrame[4], 0.390F, 0.37300003F, 1);
        solveLimb(12, dailyFrame[3], lift - dailyFrame[5], 0.390F, 0.37300003F, 1);
        rotation(16, dailyFrame[6]); rotation(18, dailyFrame[7]);
        rotation(20, dailyFrame[8]); rotation(22, dailyFrame[9]);
        rotation(30, dailyFrame[11]);
        socialPose[0] = dailyFrame[10];
        dailyArmYaw = dailyFrame[12];
        dailyGrip = dailyFrame[13];
    }

    private void captureDailyProp(NpcSystem.Actor a) {
        float sy = pose[20], sz = pose[21], cy = pose[22], cz = pose[23];
        float armY = 1.395F + (-0.283F) * sy + (-0.26199996F) * cy - 0.018F * cz - 0.875F;
        float armZ = (-0.283F) * sz + (-0.26199996F) * cz + 0.018F * cy;
        float hz = 0.0019999892F, c = (float) Math.cos(dailyArmYaw), s = (float) Math.sin(dailyArmYaw);
        float z1 = armZ * c + hz * s;
        float localX = (0.194F - armZ * s + hz * c) * pose[28];
        float localZ = (pose[6] * z1 + pose[7] * armY) * pose[28];
        float localY = (0.875F - pose[5] + pose[6] * armY - pose[7] * z1) * pose[29];
        // Slots are created on first use and reused after that. dailyPropCount must stay below 13
        // or this index throws.
        DailyPropPose p = dailyProps[dailyPropCount];
        if (p == null) dailyProps[dailyPropCount] = p = new DailyPropPose();
        dailyPropCount++;
        // Rotates the local offset by the heading cos/sin into world space.
        p.x = pose[0] + pose[3] * localX - pose[4] * localZ;
        p.y = pose[1] + localY;
        p.z = pose[2] + pose[4] * localX + pose[3] * localZ;
        p.heading = a.heading;
        p.phone = a.dailyClip == NpcDailyClip.PHONE;
        p.tilt = dailyFrame[14];
    }

    /** Convert social affordances into torso-continuous arm/head/pelvis offsets after base gait. */
    private void applySocialPose(NpcSystem.Actor a) {
        socialPose[2] = unit(a.speechEnergy);
        // Full stillness at speed 0.12 or below, none at 0.64 or above. Speed 0.38 gives
        // easePose(0.5) = 0.5, so still is 0.5.
        float still = 1 - easePose((a.speed - 0.12F) / 0.52F);
        if (still == 0) return;
        // seated and loose split still between them, so a seated actor gets no listen, talk or
        // gesture weight.
        float seated = unit(a.socialBrace) * still, loose = still * (1 - seated), listen = unit(a.socialListen)
                * loose, talk = socialPose[2] * loose;
        if (listen + talk > 0) {
            float signal = (float) Math.sin(a.elapsed * 7.2F + 0.4F) * talk;
            offsetRotation(6, -0.068F * listen - 0.041F * talk + 0.023F * signal);
            if (listen > 0 && a.lookYaw != 0) offsetRotation(30, -0.72F * listen * a.lookYaw);
            socialPose[0] = -0.055F * listen - 0.026F * talk + 0.028F * signal;
        }
        if (seated > 0) {
            float sink = 0.128F * seated;
            // The shin length is taken before the sink is added, so braceLeg gets the sink as a
            // separate drop.
            float shin = 0.763F - pose[5];
            pose[5] += sink;
            braceLeg(8, -0.205F, shin, sink, seated);
            braceLeg(12, 0.175F, shin, sink, seated);
            offsetRotation(6, 0.16F * seated);
            blendRotation(16, 0.64F, seated); blendRotation(18, 2.54F, seated);
            blendRotation(20, 0.78F, seated); blendRotation(22, 2.45F, seated);
            socialPose[0] -= 0.13F * seated;
        }
        // A gesture eases in over t 0 to 0.23 and out over 0.70 to 1.0.
        float t = unit(a.gesturePhase), hold = easePose(t / 0.23F) * (1 - easePose((t - 0.70F) / 0.30F));
        float influence = hold * loose * (1 - seated);
        if (influence == 0) return;
        switch (a.gesture) {
            case NOD -> { float dip = easePose((t - 0.12F) / 0.22F) * (1 - easePose((t - 0.44F) / 0.34F));
                socialPose[0] += (0.11F - 0.45F * dip) * influence;
                offsetRotation(6, -0.038F * dip * influence); }
            case SHAKE_HEAD -> { offsetRotation(30, (float) Math.sin((t - 0.10F) * 4 * (float) Math.PI) * 0.45F * influence);
                socialPose[0] += 0.034F * influence; }
            case WAVE -> { float hand = (float) Math.sin(4 * t * (float) Math.PI);
                blendRotation(20, 1.20F + 0.075F * hand, influence);
                blendRotation(22, 2.76F + 0.350F * hand, influence);
                socialPose[1] = (0.80F + 0.140F * hand) * influence; }
            case POINT -> pointPose(a, t, influence);
            default -> {}
        }
    }

    /** Blends one thigh-shin chain toward a braced foot target, lowered by the given drop. */
    private void braceLeg(int i, float forward, float vertical, float drop, float weight) {
        float hip = 0.390F, knee = 0.37300003F;
        // The current foot comes from the thigh and shin cos/sin pairs: forward from the sines,
        // down from the cosines.
        float localForward = pose[i + 1] * hip + pose[i + 3] * knee;
        float localDown = pose[i] * hip + pose[i + 2] * knee;
        solveLimb(i, localForward + (forward - localForward) * weight,
                vertical * weight + localDown * (1 - weight) - drop, hip, knee, 1);
    }

    private void pointPose(NpcSystem.Actor a, float t, float influence) {
        float yaw = a.gestureYaw - a.heading;
        // Wraps yaw into (-π, π] so the arm choice and the clamp see the shortest turn.
        float angle = (float) Math.atan2(Math.sin(yaw), Math.cos(yaw));
        float clamped = Math.max(-1.13F, Math.min(1.13F, angle));
        int arm = angle < 0 ? 16 : 20;
        float extend = 1 - easePose((t - 0.13F) / 0.23F);
        blendRotation(arm, 1.52F - 0.75F * extend, influence);
        blendRotation(arm + 2, 1.47F + 0.55F * extend, influence);
        // Yaw beyond ±1.13 rad goes into the heading slot (3) so the whole body turns, while the
        // arm and head keep only the clamped part.
        offsetRotation(3, (angle - clamped) * influence);
        offsetRotation(30, 0.36F * clamped * influence);
        socialPose[1] = clamped * influence;
    }

    /** Stateless wall-climb frame for the given mantle progress. */
    private void mantlePose(float t) {
        float lean = easePose(t / 0.16F) * (1 - easePose((t - 0.34F) / 0.31F));
        float press = easePose((t - 0.20F) / 0.27F) * (1 - easePose((t - 0.65F) / 0.30F));
        float rise = easePose((t - 0.68F) / 0.16F) * (1 - easePose((t - 0.84F) / 0.16F));
        pose[5] += 0.20F * lean + 0.15F * press + 0.08F * rise;
        offsetRotation(6, -0.68F * lean - 0.36F * press - 0.15F * rise);
        float shin = 0.763F - pose[5];
        solveLimb(8, 0.07F * lean + 0.27F * press, shin - 0.09F * press, 0.390F, 0.37300003F, 1);
        solveLimb(12, -0.07F * lean - 0.17F * press, shin - 0.035F * press, 0.390F, 0.37300003F, 1);
        offsetRotation(16, 0.50F * lean + 0.15F * press); offsetRotation(18, 1.02F * lean - 0.13F * press);
        offsetRotation(20, 0.46F * lean - 0.12F * press); offsetRotation(22, 0.96F * lean + 0.21F * press);
    }

    /** Stateless descent frame: the jump arc plus extra airborne torso and arm offsets. */
    private void descentPose(float t) {
        conversationJumpPose(t);
        float impact = t > 0 && t < 1 ? (float) Math.sin((float) Math.PI * t) : 0;
        offsetRotation(6, -0.16F * impact);
        offsetRotation(16, -0.23F * impact);
        offsetRotation(22, 0.13F * impact);
    }

    /** A stateless pre-lift and compression/landing arc for a jump. */
    private void conversationJumpPose(float t) {
        // Before take-off t runs from -1 to 0 and the crouch builds up. After take-off it releases
        // over the first 0.22.
        float anticipate = t < 0 ? easePose(t + 1) : 1 - easePose(t / 0.22F);
        float lift = t > 0 && t < 1 ? (float) Math.sin(t * (float) Math.PI) : 0;
        float land = t > 1 ? (float) Math.sin((t - 1) * (float) Math.PI) : 0;
        float load = anticipate + 0.56F * land;
        float squash = 0.16F * load + 0.041F * lift;
        pose[5] += squash;
        offsetRotation(6, -0.29F * load + 0.084F * lift);
        // Tucks the feet in quadratically at the top of the arc.
        float shin = 0.763F - pose[5] - 0.074F * lift * lift;
        solveLimb(8, 0.035F * load + 0.057F * lift, shin, 0.390F, 0.37300003F, 1);
        solveLimb(12, -0.03F * load + 0.027F * lift, shin, 0.390F, 0.37300003F, 1);
        float arm = -0.46F * load + 0.94F * lift + 0.27F * land;
        offsetRotation(16, 0.90F * arm); offsetRotation(18, 0.92F * arm + 0.26F * lift + 0.16F * land);
        offsetRotation(20, arm); offsetRotation(22, arm + 0.31F * lift + 0.19F * land);
    }

    /**
     * Reads the angle back from the cos/sin pair at i, i+1, so the slot must already hold a
     * rotation.
     */
    private void offsetRotation(int i, float delta) {
        rotation(i, (float) Math.atan2(pose[i + 1], pose[i]) + delta);
    }

    private static float easePose(float t) {
        float u = unit(t);
        // Smoothstep 3u² − 2u³: 0.25 gives 0.15625, 0.5 gives 0.5.
        return u * u * (3 - 2 * u);
    }
}
