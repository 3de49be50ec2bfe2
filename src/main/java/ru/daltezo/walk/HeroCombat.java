/*
 * Runs an alternating two-strike attack, right hand then left, driven by elapsed time and keyframe
 * curves. requestAttack starts a strike, or queues one after the recovery point. advance moves
 * time on and samples the contact window at a fixed rate, interpolating hero position, heading,
 * tilt and gait between the last frame and this one. Each sample builds grip and blade matrices,
 * tests them against occlusion and contact callbacks, and feeds the trail. The shared frame buffer
 * must be filled by Strike.sample before blendPose or weaponModels read it. Cue fields are
 * one-shot flags that the take methods read and clear.
 */
package ru.daltezo.walk;

import java.util.Arrays;

final class HeroCombat {
    /**
     * Rest blade angles in radians; weaponModels mirrors bearing and roll for the left hand by
     * multiplying them by the side sign.
     */
    private static final float IDLE_BEARING = 2.63f;
    private static final float IDLE_ELEVATION = -0.82f;
    private static final float IDLE_ROLL = 0.24f;
    private static final float GRIP_PITCH = -2.07f;
    private static final float IDLE_GRIP_TURN = -2.47f;
    /**
     * Rest chain offset along the blade's second axis, and also the chain length below which
     * bladeClear applies full sag.
     */
    private static final float IDLE_CHAIN = 0.20f;
    /**
     * Largest spacing between occlusion probes; a 0.3 path gets ceil(0.3 / 0.09) = 4 probes.
     */
    private static final float PROBE_STEP = 0.09f;
    private static final float CHAIN_PROBE_RADIUS = 0.045f;
    private static final int SKELETON_FLOATS = 32;
    /**
     * Contact samples run at 120 per second whatever the frame rate, so a 1/30 s frame covers up
     * to about four of them.
     */
    private static final float CONTACT_STEP = 1f / 120f;
    /**
     * Right-hand strike: contact window 0.19 to 0.443 s, recovery 0.353 s, duration 0.682 s taken
     * from the last key. In each key, column 0 is time and columns 1 to 11 land in frame: 1
     * weights the arm blend, 2 to 4 offset torso channels, 5 to 7 are active-arm targets, 8 and 9
     * are blade bearing and elevation, 10 is the chain offset and 11 is the blade aim weight.
     */
    private static final Strike CAST = new Strike(false, 0.19f, 0.443f, new float[][] {
            new float[] {0.000f,0.000f,0.000f,0.000f,0.000f,0.170f,0.850f,0.180f,1.220f,0.120f,0.200f,0.000f},
            new float[] {0.115f,0.960f,0.090f,0.730f,0.130f,-0.560f,1.190f,0.600f,1.610f,0.230f,0.460f,0.740f},
            new float[] {0.190f,1.000f,-0.110f,0.630f,0.170f,0.120f,1.060f,0.710f,1.360f,0.260f,0.930f,1.000f},
            new float[] {0.255f,1.000f,-0.130f,0.280f,0.090f,0.730f,0.640f,0.450f,0.610f,0.160f,1.330f,1.000f},
            new float[] {0.319f,1.000f,-0.060f,-0.290f,-0.090f,0.900f,0.350f,0.070f,-0.180f,0.070f,1.480f,1.000f},
            new float[] {0.389f,1.000f,0.040f,-0.790f,-0.170f,0.670f,0.370f,-0.310f,-0.980f,0.060f,1.430f,1.000f},
            new float[] {0.468f,0.920f,0.115f,-1.040f,-0.180f,0.440f,0.690f,-0.510f,-1.480f,-0.140f,1.080f,0.960f},
            new float[] {0.565f,0.560f,0.080f,-0.650f,-0.080f,0.180f,0.960f,-0.200f,-1.690f,-0.380f,0.490f,0.460f},
            new float[] {0.682f,0.000f,0.000f,0.000f,0.000f,0.170f,0.850f,0.180f,-1.820f,-0.480f,0.200f,0.000f}});
    /**
     * Left-hand counterpart with the same layout: contact 0.166 to 0.410 s, recovery 0.32 s,
     * duration 0.652 s.
     */
    private static final Strike RETURN = new Strike(true, 0.166f, 0.410f, new float[][] {
            new float[] {0.000f,0.000f,0.000f,0.000f,0.000f,0.170f,0.850f,0.180f,1.200f,-0.200f,0.200f,0.000f},
            new float[] {0.104f,0.950f,0.140f,0.620f,0.160f,-0.490f,0.990f,0.590f,1.470f,-0.260f,0.470f,0.730f},
            new float[] {0.166f,1.000f,0.170f,0.500f,0.140f,0.120f,0.820f,0.660f,1.310f,-0.260f,0.850f,1.000f},
            new float[] {0.229f,1.000f,0.120f,0.170f,0.060f,0.670f,0.480f,0.410f,0.650f,-0.220f,1.270f,1.000f},
            new float[] {0.287f,1.000f,0.030f,-0.350f,-0.110f,0.830f,0.320f,0.040f,-0.130f,-0.150f,1.470f,1.000f},
            new float[] {0.359f,1.000f,-0.080f,-0.770f,-0.190f,0.790f,0.450f,-0.340f,-0.940f,0.020f,1.360f,1.000f},
            new float[] {0.435f,0.900f,-0.120f,-0.930f,-0.130f,0.600f,0.680f,-0.470f,-1.470f,0.250f,1.040f,0.930f},
            new float[] {0.525f,0.500f,-0.060f,-0.580f,-0.060f,0.300f,0.960f,-0.200f,-1.670f,0.380f,0.480f,0.410f},
            new float[] {0.652f,0.000f,0.000f,0.000f,0.000f,0.170f,0.850f,0.180f,-1.810f,0.310f,0.200f,0.000f}});

    private boolean enabled;
    /**
     * strike is null when idle; nextStrike decides which of the pair the next request starts.
     */
    private Strike strike, nextStrike = CAST;
    /**
     * The prev fields hold the last frame's hero state and are the start point when contact
     * samples are interpolated.
     */
    private float elapsed, prevX, prevY, prevZ, prevHeading, prevTip;
    /**
     * sweepCue is 0 for none, 1 for a right sweep and 2 for a left sweep.
     */
    private int nextSample, sweepCue;
    /**
     * hasPrevious is false on a strike's first frame, so its samples use the current state as is;
     * contacted limits the contact cue to once per strike.
     */
    private boolean hasPrevious, queued, contacted, contactCue;
    private final float[] pose = new float[SKELETON_FLOATS];
    private final float[] previousGait = new float[SKELETON_FLOATS];
    /**
     * grip and blade are written by weaponModels and read by bladeClear, so the call order between
     * the two matters.
     */
    private final float[] grip = new float[16];
    private final float[] blade = new float[16];
    /**
     * frame receives Strike.sample output; index 0 is never written.
     */
    private final float[] frame = new float[12];
    final BladeTrail trail = new BladeTrail();

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            cancelAttack();
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isAttacking() {
        return strike != null;
    }

    /**
     * Also resets the alternation, so the next attack always starts with the right-hand strike.
     */
    void cancelAttack() {
        strike = null;
        nextStrike = CAST;
        hasPrevious = false;
        queued = false;
        sweepCue = 0;
        contactCue = false;
        trail.clear();
    }

    /**
     * Returns true when a strike starts or is queued. Only one strike can be queued, and only
     * after recovery: for the right-hand strike, a request at 0.30 s fails, one at 0.36 s queues,
     * and advance starts the queued strike at 0.682 s.
     */
    boolean requestAttack(HeroInventory inventory, boolean canAttack) {
        if (!eligible(inventory, canAttack)) {
            return false;
        } else if (strike != null) {
            if (queued || elapsed < strike.recovery) {
                return false;
            }
            queued = true;
        } else {
            startStrike();
        }
        return true;
    }

    /**
     * elapsed restarts at zero even when chained from advance, so time past the old duration is
     * dropped.
     */
    private void startStrike() {
        strike = nextStrike;
        nextStrike = strike == CAST ? RETURN : CAST;
        elapsed = nextSample = 0;
        hasPrevious = contacted = queued = false;
    }

    /**
     * Reading clears the cue, so each sweep is reported once.
     */
    int takeSweepCue() {
        int cue = sweepCue;
        sweepCue = 0;
        return cue;
    }

    boolean takeContactCue() {
        boolean cue = contactCue;
        contactCue = false;
        return cue;
    }

    /**
     * Rises smoothly over the 0.09 s before contact and fades from contactEnd to duration; for the
     * right-hand strike it is 1 from 0.19 to 0.443 s and 0 again at 0.682 s.
     */
    float heat() {
        if (strike == null) {
            return 0;
        }
        float coil = ramp(elapsed, strike.contactStart - 0.09f, strike.contactStart);
        float followThrough = ramp(elapsed, strike.contactEnd, strike.duration);
        return coil * (1f - followThrough);
    }

    void advance(float dt, HeroInventory inventory, boolean canAttack, float heroX, float heroY, float heroZ,
                 float heading, float mountedTip, float[] viewerGait, BladeOcclusion occlusion,
                 FantasyContact fantasyContact) {
        // Losing eligibility cancels even a strike in progress and clears the trail.
        if (!eligible(inventory, canAttack)) {
            if (strike != null || !trail.empty()) {
                cancelAttack();
            }
            return;
        } else if (!(dt > 0) || dt >= Float.POSITIVE_INFINITY) {
            return;
        }
        // The trail is advanced before the strike check, so it keeps receiving time after the
        // strike ends.
        trail.advance(dt);
        if (strike == null) {
            return;
        }
        float oldElapsed = elapsed;
        float end = oldElapsed + dt;
        float sample;
        // Samples lie at contactStart + n / 120 up to contactEnd and the end of this frame. A
        // right-hand frame from 0.18 to 0.2133 s takes 0.19, 0.1983 and 0.2067; 0.215 waits for
        // the next frame.
        while ((sample = strike.contactStart + nextSample * CONTACT_STEP) <= strike.contactEnd && sample <= end) {
            if (nextSample++ == 0) {
                sweepCue = strike.left ? 2 : 1;
            }
            // u places the sample inside this frame, from 0 at its start to 1 at its end.
            float u = hasPrevious ? (sample - oldElapsed) / dt : 1f;
            if (u < 0) {
                // nextSample has already moved past a skipped sample, so it is never retried.
                continue;
            }
            float bodyX = mix(prevX, heroX, u), bodyY = mix(prevY, heroY, u), bodyZ = mix(prevZ, heroZ, u);
            float bodyHeading = mixAngle(prevHeading, heading, u);
            float bodyTip = mix(prevTip, mountedTip, u);
            for (int i = 0; i < SKELETON_FLOATS; i++) {
                pose[i] = mix(previousGait[i], viewerGait[i], u);
            }
            // Must come before blendPose and weaponModels, which read frame for this sample time.
            strike.sample(sample, frame);
            blendPose(pose, strike);
            weaponModels(grip, blade, pose, bodyX, bodyY, bodyZ, bodyHeading, bodyTip, strike.left, true);
            if (bladeClear(occlusion, fantasyContact, bodyX, bodyY, bodyZ)) {
                // end − sample is how far the sample lies before the frame's end.
                trail.append(blade, strike.left, end - sample);
            } else {
                trail.breakRibbon();
            }
        }
        elapsed = end;
        // A queued strike starts at once; otherwise the hero goes idle.
        if (elapsed >= strike.duration) {
            if (queued) {
                startStrike();
            } else {
                strike = null;
            }
        }
        // Saved only while a strike continues; startStrike clears hasPrevious, so a fresh strike
        // ignores stale values.
        if (strike != null) {
            System.arraycopy(viewerGait, 0, previousGait, 0, SKELETON_FLOATS);
            prevX = heroX;
            prevY = heroY;
            prevZ = heroZ;
            prevHeading = heading;
            prevTip = mountedTip;
            hasPrevious = true;
        }
    }

    /**
     * Returns false when the chain or blade path is blocked, and separately raises the contact cue
     * at most once per strike. It reads the grip and blade matrices last built by weaponModels;
     * the hilt sits 0.115 along the grip's second axis, matching weaponModels.
     */
    private boolean bladeClear(BladeOcclusion occlusion, FantasyContact fantasyContact,
                               float heroX, float heroY, float heroZ) {
        float gripX = grip[12], gripY = grip[13], gripZ = grip[14];
        float hiltX = gripX + grip[4] * 0.115f, hiltY = gripY + grip[5] * 0.115f, hiltZ = gripZ + grip[6] * 0.115f;
        float prevX = blade[12], prevY = blade[13], prevZ = blade[14];
        float chainX = prevX - hiltX, chainY = prevY - hiltY, chainZ = prevZ - hiltZ;
        float chainLength = (float) Math.sqrt(chainX * chainX + chainY * chainY + chainZ * chainZ);
        // short chains sag more than taut ones
        float chainSag = (1f - ramp(chainLength, IDLE_CHAIN, 1.24f)) * -0.156f;
        // Checks the grip point, then the straight grip-to-hilt segment, then the sagging
        // hilt-to-blade chain.
        if (occlusion.blocks(gripX, gripZ, CHAIN_PROBE_RADIUS, gripY) ||
                blockedPath(occlusion, gripX, gripY, gripZ, hiltX, hiltY, hiltZ, CHAIN_PROBE_RADIUS, 0) ||
                blockedPath(occlusion, hiltX, hiltY, hiltZ, prevX, prevY, prevZ, CHAIN_PROBE_RADIUS, chainSag)) {
            return false;
        }
        // Mirrors the sphere offsets along the first blade axis for the left hand.
        float side = strike.left ? -1 : 1;
        boolean clear = true;
        // Each contact sphere gives offsets along blade axes 0 and 1, plus a radius. Paths are
        // chained from the blade origin through each sphere, so gaps between spheres are swept
        // too. The first blocked path stops the loop, so later spheres are not tested for contact.
        for (float[] sphere : TideBladeMesh.CONTACT) {
            float x = blade[12] + blade[0] * side * sphere[0] + blade[4] * sphere[1];
            float y = blade[13] + blade[1] * side * sphere[0] + blade[5] * sphere[1];
            float z = blade[14] + blade[2] * side * sphere[0] + blade[6] * sphere[1];
            float radius = sphere[2];
            if (blockedPath(occlusion, prevX, prevY, prevZ, x, y, z, radius, 0)) {
                clear = false;
                break;
            }
            if (fantasyContact != null && fantasyContact.hit(heroX, heroY, heroZ, x, y, z, radius) && !contacted) {
                contactCue = true;
                contacted = true;
            }
            prevX = x;
            prevY = y;
            prevZ = z;
        }
        // Chain contact probes never change the return value. A 0.4 chain gives 3 probes, at u =
        // 1/6, 1/2 and 5/6, with the middle one lowered by a quarter of chainSag.
        if (fantasyContact != null) {
            int chainProbes = Math.max(1, (int) Math.ceil(chainLength / 0.16f));
            for (int i = 1; i <= chainProbes; i++) {
                float u = (i - 0.5f) / chainProbes;
                float sag = chainSag * u * (1f - u);
                float x = hiltX + chainX * u;
                float y = hiltY + chainY * u + sag;
                float z = hiltZ + chainZ * u;
                if (fantasyContact.hit(heroX, heroY, heroZ, x, y, z, CHAIN_PROBE_RADIUS) && !contacted) {
                    contactCue = true;
                    contacted = true;
                }
            }
        }
        return clear;
    }

    /**
     * Probes run from u = 1 / probes to 1, so the start point itself is not tested. Sag bends the
     * path into a parabola that is zero at both ends and sag / 4 in the middle, and it adds to the
     * probe count. A 0.2 straight path gets ceil(2.22) = 3 probes.
     */
    private static boolean blockedPath(BladeOcclusion occlusion, float ax, float ay, float az,
                                       float bx, float by, float bz, float radius, float sag) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        int probes = Math.max(1, (int) Math.ceil((Math.abs(sag) + length) / PROBE_STEP));
        for (int i = 1; i <= probes; i++) {
            float u = (float) i / probes;
            float y = ay + dy * u + sag * u * (1f - u);
            if (occlusion.blocks(ax + dx * u, az + dz * u, radius, y)) {
                return true;
            }
        }
        return false;
    }

    private boolean eligible(HeroInventory inventory, boolean canAttack) {
        return enabled && canAttack && inventory.isEquipped();
    }

    /**
     * Returns 1 when idle. For the right-hand strike it eases down from 0.025 s to 0.3 at 0.15 s,
     * holds until 0.443 s, then returns to 1 at 0.682 s.
     */
    float movementScale() {
        if (strike == null) {
            return 1;
        }
        float plant = ramp(elapsed, 0.025f, strike.contactStart - 0.04f);
        float recover = ramp(elapsed, strike.contactEnd, strike.duration);
        return 1f - 0.7f * plant * (1f - recover);
    }

    /**
     * out may be viewerGait itself. Even when idle, an enabled and equipped hero gets the rest arm
     * blend.
     */
    void applyPose(float[] viewerGait, float[] out, boolean equipped) {
        if (viewerGait != out) {
            System.arraycopy(viewerGait, 0, out, 0, SKELETON_FLOATS);
        }
        if (!enabled || !equipped) {
            return;
        }
        if (strike != null) {
            strike.sample(elapsed, frame);
        }
        blendPose(out, strike);
    }

    /**
     * Channels 16 to 18 drive the right arm and 20 to 22 the left, as gripModel reads them.
     * Without a strike, both arms are only pulled 68 to 78% toward rest. With one, frame's torso
     * offsets are added along with counter-offsets, and the striking arm blends to its keyframe
     * targets by frame[1]. The other arm takes a fixed pose, mirrored by side.
     */
    private void blendPose(float[] out, Strike s) {
        out[16] = mix(out[16], 0.17f, 0.68f);
        out[17] = mix(out[17], 0.85f, 0.78f);
        out[18] = mix(out[18], 0.18f, 0.78f);
        out[20] = mix(out[20], 0.17f, 0.68f);
        out[21] = mix(out[21], 0.85f, 0.78f);
        out[22] = mix(out[22], -0.18f, 0.78f);
        if (s == null) {
            return;
        }
        float side = s.left ? -1 : 1;
        float contact = frame[1], cast = frame[2], release = frame[3] * side, twist = frame[4] * side;
        out[12] += cast;
        out[13] += release;
        out[14] += twist;
        out[19] -= 0.58f * release;
        out[23] += -0.5f * twist;
        out[29] += -0.36f * cast;
        int active = s.left ? 20 : 16, passive = s.left ? 16 : 20;
        out[active] = mix(out[active], frame[5], contact);
        out[active + 1] = mix(out[active + 1], frame[6], contact);
        out[active + 2] = mix(out[active + 2], frame[7] * side, contact);
        out[passive] = mix(out[passive], -0.27f, 0.78f * contact);
        out[passive + 1] = mix(out[passive + 1], 0.57f, 0.78f * contact);
        out[passive + 2] = mix(out[passive + 2], -0.40f * side, 0.78f * contact);
    }

    /**
     * frame is filled once, and each hand counts as striking only during its own strike.
     */
    void heldModels(float[] rightGrip, float[] rightBlade, float[] leftGrip, float[] leftBlade, float[] gait,
                    float x, float y, float z, float heading, float mountedTip) {
        if (strike != null) {
            strike.sample(elapsed, frame);
        }
        weaponModels(rightGrip, rightBlade, gait, x, y, z, heading, mountedTip, false, strike == CAST);
        weaponModels(leftGrip, leftBlade, gait, x, y, z, heading, mountedTip, true, strike == RETURN);
    }

    /**
     * The aim weight is frame[11] for the striking hand and 0 otherwise. At 1 the blade takes the
     * keyframe angles directly; between 0 and 1 it starts from rest and turns partway; below 1 the
     * grip keeps part of its rest turn. The chain matrix copies the grip, moves to the hilt, takes
     * the blade axes, then moves along the blade's second axis.
     */
    private void weaponModels(float[] out, float[] chain, float[] gait, float heroX, float heroY, float heroZ,
                              float heading, float mountedTip, boolean left, boolean currentStrike) {
        float side = left ? -1 : 1, currentContact = currentStrike ? frame[11] : 0;
        gripModel(out, gait, heroX, heroY, heroZ, heading, mountedTip, left);
        if (currentContact < 1) {
            rotate(out, 1, 2, IDLE_GRIP_TURN * (1f - currentContact));
        }
        System.arraycopy(out, 0, chain, 0, chain.length);
        translate(chain, 0, 0.115f, 0);
        if (currentContact == 1) {
            bladeAxes(chain, heading + frame[8] * side, frame[9], 0.48f * side);
        } else {
            bladeAxes(chain, heading + IDLE_BEARING * side, IDLE_ELEVATION,
                    IDLE_ROLL * side);
            if (currentContact > 0) {
                aimBlade(chain, heading + frame[8] * side, frame[9], 0.48f * side, currentContact);
            }
        }
        translate(chain, 0, currentStrike ? frame[10] : IDLE_CHAIN, 0);
    }

    /**
     * Builds the hand matrix from identity in order: hero position with tilt lift, heading and
     * mounted tilt, torso offsets and rotations, shoulder offset, arm rotations, then a fixed hand
     * offset. The lift applies only once 0.13 sin(tip) exceeds 0.10, and mountedRest shrinks as
     * gait[31] nears 1.
     */
    private static void gripModel(float[] out, float[] gait, float heroX, float heroY, float heroZ,
                                  float heading, float mountedTip, boolean left) {
        int off = left ? 20 : 16;
        float side = left ? -1 : 1;
        float shoulder = gait[off], abduction = gait[off + 2];
        float shoulderX = 0.18f * side;
        float upperX = 0.067f * side * (float) Math.cos(abduction) - (-0.36f * (float) Math.cos(shoulder) + 0.002f * (float) Math.sin(shoulder)) * (float) Math.sin(abduction);
        float upperY = 0.067f * side * (float) Math.sin(abduction) + 1.465f + (-0.36f * (float) Math.cos(shoulder) + 0.002f * (float) Math.sin(shoulder)) * (float) Math.cos(abduction);
        float upperZ = -0.36f * (float) Math.sin(shoulder) - 0.002f * (float) Math.cos(shoulder);
        float tiltLift = 0.13f * (float) Math.sin(mountedTip), tiltRaise = Math.max(0, tiltLift - 0.10f);
        float mountedRest = 0.065f * (float) Math.sin(mountedTip) * (1f - gait[31]);
        Arrays.fill(out, 0);
        out[0] = out[5] = out[10] = out[15] = 1;
        translate(out, heroX, heroY + tiltRaise + mountedRest, heroZ);
        rotate(out, 0, 2, heading);
        rotate(out, 1, 2, mountedTip);
        translate(out, gait[8], gait[9] + 0.9f + gait[30], gait[10]);
        rotate(out, 0, 1, gait[14]);
        rotate(out, 0, 2, gait[13]);
        rotate(out, 1, 2, gait[12]);
        translate(out, shoulderX + upperX, upperY - 0.9f, upperZ);
        rotate(out, 0, 1, abduction);
        rotate(out, 1, 2, shoulder + gait[off + 1]);
        translate(out, 0.006f * side, -0.274f, -0.045f);
        rotate(out, 1, 2, GRIP_PITCH);
        rotate(out, 0, 2, -0.16f * side);
    }

    /**
     * Recovers the current yaw, elevation and roll by inverting bladeAxes, blends each toward the
     * target by contact, and rebuilds. Angles take the short way round, and the asin argument is
     * clamped against rounding past ±1.
     */
    private static void aimBlade(float[] model, float bearing, float elevation, float roll, float contact) {
        float idleYaw = (float) Math.atan2(model[4], -model[6]);
        float idleElevation = (float) Math.asin(Math.max(-1f, Math.min(1f, model[5])));
        float cosElevation = (float) Math.cos(idleElevation);
        float sinYaw = (float) Math.sin(idleYaw), cosYaw = (float) Math.cos(idleYaw);
        float idleRoll = (float) Math.atan2(-model[0] * sinYaw * model[5] + model[1] * cosElevation + model[2] * cosYaw * model[5], model[0] * cosYaw + model[2] * sinYaw);
        bladeAxes(model, mixAngle(idleYaw, bearing, contact), mix(idleElevation, elevation, contact), mixAngle(idleRoll, roll, contact));
    }

    /**
     * Overwrites the three axis columns but leaves the translation; roll turns axes 0 and 2 about
     * the second axis, so the chain direction is unchanged.
     */
    private static void bladeAxes(float[] model, float bearing, float elevation, float roll) {
        float sx = (float) Math.sin(bearing), cx = (float) Math.cos(bearing);
        float sy = (float) Math.sin(elevation), cy = (float) Math.cos(elevation);
        setAxis(model, 0, cx, 0, sx);
        setAxis(model, 4, sx * cy, sy, -cx * cy);
        setAxis(model, 8, -sx * sy, cy, cx * sy);
        rotate(model, 0, 2, roll);
    }

    private static void setAxis(float[] out, int offset, float x, float y, float z) {
        out[offset] = x;
        out[offset + 1] = y;
        out[offset + 2] = z;
    }

    /**
     * Moves the origin along the matrix's own axes: origin += x·axis0 + y·axis1 + z·axis2.
     */
    private static void translate(float[] out, float x, float y, float z) {
        for (int i = 0; i < 3; i++) {
            out[12 + i] += out[i] * x + out[4 + i] * y + out[8 + i] * z;
        }
    }

    /**
     * Rotates two axis columns in their shared plane, in local space, so the order of calls
     * changes the result.
     */
    private static void rotate(float[] out, int left, int right, float radians) {
        float sin = (float) Math.sin(radians), cos = (float) Math.cos(radians);
        int leftAxis = left * 4, rightAxis = right * 4;
        for (int i = 0; i < 3; i++) {
            float leftValue = out[leftAxis + i], rightValue = out[rightAxis + i];
            out[leftAxis + i] = cos * leftValue + sin * rightValue;
            out[rightAxis + i] = cos * rightValue - sin * leftValue;
        }
    }

    private static float mix(float a, float b, float u) {
        return a + (b - a) * u;
    }

    /**
     * Wraps the difference into [−π, π]: from 3.0 toward −3.0, delta −6.0 becomes about 0.283, so
     * halfway is about 3.14, not 0.
     */
    private static float mixAngle(float a, float b, float u) {
        float delta = b - a;
        float wrapped = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
        return a + wrapped * u;
    }

    /**
     * Clamped smoothstep: the midpoint gives 0.5 and a quarter of the way gives 0.15625.
     */
    private static float ramp(float x, float from, float to) {
        float u = Math.max(0, Math.min(1, (x - from) / (to - from)));
        return u * u * (3 - 2 * u);
    }

    interface BladeOcclusion {
        /**
         * The vertical coordinate comes last, after the radius.
         */
        boolean blocks(float x, float z, float radius, float bladeY);
    }

    interface FantasyContact {
        boolean hit(float heroX, float heroY, float heroZ,
                    float pointX, float pointY, float pointZ, float radius);
    }

    private static final class Strike {
        final boolean left;
        final float contactStart, contactEnd, recovery, duration;
        /**
         * tangents holds one slope per key and channel; the first and last keys keep zero, so
         * curves ease in and out at the ends.
         */
        final float[][] keys, tangents;

        Strike(boolean left, float contactStart, float contactEnd, float[][] keys) {
            this.left = left;
            this.contactStart = contactStart;
            this.contactEnd = contactEnd;
            recovery = contactEnd - 0.09f;
            duration = keys[keys.length - 1][0];
            this.keys = keys;
            tangents = new float[keys.length][keys[0].length];
            // Interior tangents use the harmonic mean of the neighbouring slopes: slopes 2 and 6
            // give 2·12/8 = 3.
            for (int k = 1; k < keys.length - 1; k++) {
                for (int v = 1; v < keys[k].length; v++) {
                    float inSlope = (keys[k][v] - keys[k - 1][v]) / (keys[k][0] - keys[k - 1][0]);
                    float outSlope = (keys[k + 1][v] - keys[k][v]) / (keys[k + 1][0] - keys[k][0]);
                    // локальный экстремум остаётся остановкой, а не раскачивается по Catmull-Rom
                    tangents[k][v] = inSlope * outSlope > 0
                            ? 2 * inSlope * outSlope / (inSlope + outSlope) : 0;
                }
            }
        }

        /**
         * Finds the segment containing time and evaluates a cubic Hermite curve. smooth weights
         * the end values, and m0 and m1 scale the two tangents by the segment length. Only out[1]
         * onward are written.
         */
        void sample(float time, float[] out) {
            int next = 1;
            while (next < keys.length - 1 && time > keys[next][0]) {
                next++;
            }
            float[] a = keys[next - 1], b = keys[next];
            float span = b[0] - a[0], u = (time - a[0]) / span;
            float smooth = u * u * (3 - 2 * u);
            float m0 = (1 - u) * u * (1 - u) * span;
            float m1 = -u * u * (1 - u) * span;
            for (int i = 1; i < out.length; i++) {
                out[i] = mix(a[i], b[i], smooth) + tangents[next - 1][i] * m0 + tangents[next][i] * m1;
            }
        }
    }
}
