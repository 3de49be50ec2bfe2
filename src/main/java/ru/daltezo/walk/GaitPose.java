/*
 * Turns a looping walk and run capture, plus the runner's live state, into a block of 32 pose
 * floats each frame. The constructor loads the capture and precomputes slopes and means. Each
 * update samples the cycle at the runner's phase and derives hip and torso offsets. It then
 * prepares every foot's animated target, pins supporting feet to world points in place, and lowers
 * the hip so planted legs stay in reach. Finally it clamps both legs, records foot history and
 * packs uniforms. Foot, hip and chest spring state carry over between frames, and initialized
 * makes the first update after construction or afterRide snap instead of easing.
 */
package ru.daltezo.walk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class GaitPose {
    /**
     * Gait 0 is blended in as walk and gait 1 as run. By their use, channels 0 to 4 are left foot
     * z, y, pitch, shoulder and elbow, 5 to 9 the right side, 10 hip height, 11 hip sideways, 12
     * torso lean, 13 twist, 14 roll and 17 pelvis yaw.
     */
    static final int SAMPLES = 64, CHANNELS = 18, VECTORS = 8;
    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * HIP is added to hipY in limitReach and subtracted in reachHeight; REACH is the longest
     * hip-to-foot distance allowed, so REACH squared is about 0.614.
     */
    private static final float HIP = 0.90F, REACH = 0.7835F;

    /**
     * Layout: 0 to 3 and 4 to 7 hold left and right foot x, y, z, pitch; 8 to 15 hip, pelvis yaw,
     * chest and gaitAmount; 16 to 18 and 20 to 22 the arms; 19 and 23 head twist and roll; 24 to
     * 27 foot yaw and contact; 28 to 31 pelvis roll, head lean, torso lift and fall.
     */
    final float[] uniforms = new float[32];
    /**
     * Refreshed by sample at the start of every update; all later pose steps in that update read
     * it.
     */
    final float[] measured = new float[CHANNELS];
    /**
     * Both arrays share one index, (gait * SAMPLES + frame) * CHANNELS + channel, with the run
     * gait starting at SAMPLES * CHANNELS.
     */
    private final float[] capture = new float[2 * SAMPLES * CHANNELS], tangent = new float[2 * SAMPLES * CHANNELS];
    /**
     * Mean of channel 10 over each gait's whole cycle; update blends the two by runBlend as the
     * hip's resting height.
     */
    private final float[] meanHip = new float[2];
    private Foot left = new Foot(1), right = new Foot(-1);
    /**
     * Critically damped springs that lag the chest height, pitch, yaw and roll behind their
     * targets.
     */
    private final Damped chestConstraint = new Damped(), chestPitch = new Damped(), chestYaw = new Damped(),
            chestRoll = new Damped();
    /**
     * Frame-to-frame state: previousVX/VZ feed the acceleration finite difference, accelX/Z also
     * feed planStrike's landing prediction, turn and drive stay in [-1, 1], and hipVelocity with
     * hipConstraint is the spring that pulls the hip down to keep planted feet in reach.
     */
    private float accelX, accelZ, previousVX, previousVZ, turn, drive, stillTime, hipY, hipX, hipZ, lean, twist, roll,
            pelvisYaw, pelvisRoll, neutralTorsoLean, hipVelocity, hipConstraint, movingBlend, jumpBlend;
    /**
     * False until the first update finishes; while false, blends, springs and contact snap to
     * their targets.
     */
    private boolean initialized;

    GaitPose(InputStream source) throws IOException {
        if (source == null) throw new IOException("Missing gait capture");
        // 2 x 64 x 18 floats of 4 bytes each gives 9216 bytes.
        byte[] raw = new byte[capture.length * 4];
        int filled = 0;
        try (InputStream stream = source) {
            // A single read may return fewer bytes than asked, so the loop keeps going until the
            // buffer is full or the stream ends.
            while (filled < raw.length) {
                int read = stream.read(raw, filled, raw.length - filled);
                if (read < 0) break;
                filled += read;
            }
            // The extra single-byte read must hit end of stream, so a file that is too long is
            // rejected as well as one that is too short.
            if (filled != raw.length || stream.read() != -1)
                throw new IOException("gait.bin must be 2 x 64 x 18 float32 samples");
        }
        ByteBuffer bytes = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < capture.length; i++) {
            float value = bytes.getFloat();
            // Rejecting NaN and infinity here keeps them out of the slopes, means and every later
            // pose value.
            if (!Float.isFinite(value)) throw new IOException("Non-finite gait sample " + i);
            capture[i] = value;
        }
        // Harmonic-mean slopes keep the cyclic Hermite interpolation monotone between samples.
        for (int gait = 0; gait < 2; gait++) for (int sample = 0; sample < SAMPLES; sample++) {
            // Neighbours wrap inside one gait, so frame 0 takes frame 63 as its predecessor and
            // the walk and run cycles never mix.
            int value = (gait * SAMPLES + sample) * CHANNELS;
            int previous = (gait * SAMPLES + (sample + SAMPLES - 1) % SAMPLES) * CHANNELS;
            int next = (gait * SAMPLES + (sample + 1) % SAMPLES) * CHANNELS;
            for (int channel = 0; channel < CHANNELS; channel++) {
                float before = capture[value + channel] - capture[previous + channel];
                float after = capture[next + channel] - capture[value + channel];
                // Steps of 0.2 then 0.1 give 2*0.02/0.3, about 0.133; steps of opposite sign or a
                // flat side give 0, so peaks and troughs stay flat.
                tangent[value + channel] = before * after > 0 ? 2 * before * after / (before + after) : 0;
            }
        }
        // Channel 10 at offset 10 of each frame is summed per gait into meanHip.
        for (int gait = 0; gait < 2; gait++)
            for (int sample = 0; sample < SAMPLES; sample++) meanHip[gait] += capture[(gait * SAMPLES + sample) * CHANNELS + 10] / SAMPLES;
        // Only the walk gait (gait 0) sets the neutral lean, which update subtracts from the
        // sampled lean.
        for (int sample = 0; sample < SAMPLES; sample++) neutralTorsoLean += capture[sample * CHANNELS + 12] / SAMPLES;
    }

    /**
     * Clears foot, blend and hip spring state; with initialized false, the next update snaps the
     * chest springs, blends and previous velocity instead of easing from stale values.
     */
    void afterRide() {
        left = new Foot(1);
        right = new Foot(-1);
        initialized = false;
        hipVelocity = hipConstraint = stillTime = drive = turn = movingBlend = jumpBlend = 0;
    }

    /**
     * Must run once per frame with the runner's current state, because acceleration, smoothing,
     * foot locks and springs all depend on the previous call.
     */
    void update(World world, Runner runner, float dt) {
        // A NaN, negative or huge dt is turned into a step between 0 and 0.1, so one long frame
        // cannot overshoot the exponential smoothing.
        if (!Float.isFinite(dt) || dt < 0) dt = 0;
        dt = Math.min(dt, 0.10F);
        float runBlend = clamp(runner.runBlend, 0, 1);
        float reverseBlend = runner.backwardBlend;
        sample(runner.phase, runBlend, reverseBlend);
        // Speed 0.325 gives smooth(0.5) = 0.5, which is then scaled by stride clamped to [0, 1].
        float targetMotion = smooth(runner.speed / 0.65F) * clamp(runner.stride, 0, 1);
        // For dt = 1/60 this is 1 - exp(-0.233), about 0.21 of the gap closed per frame.
        float motionBlend = 1 - (float) Math.exp(dt * -14.0F);
        float targetJump = runner.grounded ? 0.0F : 1.0F;
        if (!initialized) {
            movingBlend = targetMotion;
            jumpBlend = targetJump;
            previousVX = runner.vx;
            previousVZ = runner.vz;
        } else {
            movingBlend += (targetMotion - movingBlend) * motionBlend;
            // Leaving the ground eases in faster (rate 19) than landing eases out (rate 15).
            jumpBlend += (targetJump - jumpBlend) * (1 - (float) Math.exp(-(targetJump > jumpBlend ? 19.0F : 15.0F) * dt));
        }
        // A tip of 0.12 or less gives no fall; 1.10 or more gives a full fall pose.
        float fall = smooth((runner.tip - 0.12F) / 0.98F);
        float heading = (float) Math.cos(runner.heading), side = (float) Math.sin(runner.heading);
        accelX = dt > 1e-5F ? clamp((runner.vx - previousVX) / dt, -14, 14) : 0;
        accelZ = dt > 1e-5F ? clamp((runner.vz - previousVZ) / dt, -14, 14) : 0;
        // Acceleration projected onto (sin heading, -cos heading), the same forward axis
        // supportLimit uses for velocity.
        float localAcceleration = accelX * side - accelZ * heading;
        previousVX = runner.vx;
        previousVZ = runner.vz;
        // Turn grows with turn rate times speed and saturates at 18; the smoothing rate is 9 per
        // second.
        turn += (clamp(runner.turnRate * runner.speed / 18, -1, 1) - turn) * (1 - (float) Math.exp(-9 * dt));
        drive += (clamp(localAcceleration / 8, -1, 1) - drive) * (1 - (float) Math.exp(-8 * dt));
        // Resets to zero as soon as the runner moves, leaves the ground or falls, so settling only
        // starts after 0.09 seconds of continuous standing.
        stillTime = runner.speed < 0.10F && runner.grounded && !runner.fallen ? stillTime + dt : 0;
        // Gait motion fades out with low speed, airtime and falling, and these three factors
        // multiply.
        float gaitAmount = movingBlend * (1 - jumpBlend) * (1 - fall);
        float hipOffset = mix(meanHip[0], meanHip[1], runBlend);
        // Only 15 percent of the captured hip bob around the mean is kept.
        hipY = (hipOffset + (measured[10] - hipOffset) * 0.15F) * gaitAmount + runner.comOffset;
        hipY += runner.stepOffset;
        hipY += (0.012F * (1 - runBlend) - 0.015F) * gaitAmount;
        // Crouch compression, jumping and falling all lower the hip.
        hipY -= 0.105F * runner.compression + 0.025F * jumpBlend + 0.05F * fall;
        hipX = measured[11] * gaitAmount - 0.024F * turn * (1 - jumpBlend) * (1 - fall);
        hipZ = -0.018F * drive * (1 - jumpBlend) * (1 - fall);
        float torsoLean = clamp(measured[12] - neutralTorsoLean, -0.42F, 0.25F);
        lean = ((1 - 0.72F * reverseBlend) * torsoLean + 0.025F * reverseBlend * runBlend) * gaitAmount
                - 0.052F * drive * (1 - jumpBlend);
        lean -= 0.10F * runner.compression + 0.035F * jumpBlend + 0.10F * fall;
        twist = clamp(measured[13], -0.24F, 0.24F) * gaitAmount + 0.045F * turn * (1 - fall);
        roll = clamp(measured[14], -0.14F, 0.14F) * gaitAmount - 0.065F * turn * (1 - jumpBlend) * (1 - fall);
        pelvisYaw = clamp(measured[17], -0.22F, 0.22F) * gaitAmount - 0.025F * turn;
        // The pelvis counter-rolls against the chest roll at 0.42 of its size.
        pelvisRoll = -0.42F * roll;
        prepare(left, 0, runner, world, gaitAmount, fall, runBlend);
        prepare(right, 5, runner, world, gaitAmount, fall, runBlend);
        // A foot can only be asked to plant while grounded, not mid-stride in the air, not fallen
        // and with the jump blend under 0.3.
        boolean leftSupport = runner.grounded && !runner.strideAir && !runner.fallen && jumpBlend < 0.30F && runner.leftSupport;
        boolean rightSupport = runner.grounded && !runner.strideAir && !runner.fallen && jumpBlend < 0.30F && runner.rightSupport;
        // While standing still, the foot locked furthest from its rest point steps back first;
        // only one foot settles at a time, and a settling foot gives up support until it arrives.
        if (stillTime > 0.09F) {
            Foot requested = left.restError(runner) > right.restError(runner) ? left : right;
            Foot other = requested == left ? right : left;
            // restError is a squared distance, so 0.008 means about 0.089 away from the rest
            // point.
            if (!requested.settling && !other.settling && requested.restError(runner) > 0.008F) {
                requested.beginSettle(runner);
                if (requested == left) leftSupport = false; else rightSupport = false;
            } else if (left.settling || right.settling) {
                if (left.settling) leftSupport = false;
                if (right.settling) rightSupport = false;
            }
        }
        // Both feet must be placed before supportLimit reads their locked and landing state.
        place(left, world, runner, leftSupport, dt);
        place(right, world, runner, rightSupport, dt);
        // A free foot returns positive infinity, so with both feet free the violation below is
        // zero and the hip spring only relaxes.
        float supportHeight = Math.min(supportLimit(left, runner, gaitAmount, runBlend),
                supportLimit(right, runner, gaitAmount, runBlend));
        // Negative when the hip is higher than a planted leg allows; the hip is never pushed up.
        float violation = Math.min(0, supportHeight - hipY);
        // Closed-form step of a critically damped spring with omega 25 that relaxes the constraint
        // back toward zero.
        float omega = 25, decay = (float) Math.exp(-omega * dt);
        float accelerationFactor = hipVelocity + hipConstraint * omega;
        float releasedConstraint = (hipConstraint + accelerationFactor * dt) * decay;
        // A deeper violation than the relaxed value takes over at once, so the hip drops
        // immediately and only rises back smoothly.
        if (violation < releasedConstraint) {
            // The implied downward speed is capped at 1.35 per second and is never upward.
            hipVelocity = dt > 1e-4F ? clamp((violation - hipConstraint) / dt, -1.35F, 0) : 0;
            hipConstraint = violation;
        } else {
            hipVelocity = (hipVelocity - omega * accelerationFactor * dt) * decay;
            hipConstraint = releasedConstraint;
        }
        hipY += hipConstraint;
        // The final hip offset stays within -0.34 to 0.17 whatever the constraint did.
        hipY = clamp(hipY, -0.34F, 0.17F);
        // Runs after hipY is final, because the reach clamp measures from the hip socket.
        limitReach(left);
        limitReach(right);
        // Recording must follow limitReach so next frame's speeds and starts use the positions
        // actually shown.
        left.remember(runner, dt, initialized);
        right.remember(runner, dt, initialized);
        float torsoTarget = hipY - runner.comOffset - runner.stepOffset;
        // The chest lags the hip with omega 8; the gap, less a small run drop, becomes torsoLift,
        // limited to ±0.055.
        float torsoHeight = chestConstraint.track(torsoTarget, 8, dt, initialized);
        float torsoLift = clamp(torsoHeight - torsoTarget - 0.022F * runBlend * gaitAmount, -0.055F, 0.055F);
        // The stiffer springs (44 and 49) only take off jitter from the chest angles.
        lean = chestPitch.track(lean, 44, dt, initialized);
        twist = chestYaw.track(twist, 49, dt, initialized);
        roll = chestRoll.track(roll, 49, dt, initialized);
        packFoot(left, 0);
        packFoot(right, 4);
        uniforms[8] = hipX;
        uniforms[9] = hipY;
        uniforms[10] = hipZ;
        uniforms[11] = pelvisYaw;
        uniforms[12] = lean;
        uniforms[13] = twist;
        uniforms[14] = roll;
        uniforms[15] = gaitAmount;
        // Each arm call writes three slots, 16 to 18 and 20 to 22, leaving 19 and 23 for the head
        // values below.
        arm(0, 16, 1, runBlend, gaitAmount, fall, runner);
        arm(5, 20, -1, runBlend, gaitAmount, fall, runner);
        uniforms[24] = left.yaw;
        uniforms[25] = right.yaw;
        uniforms[26] = left.contact;
        uniforms[27] = right.contact;
        // Falling and jumping weaken how strongly the head counters chest twist, roll and lean.
        float headLock = (1 - 0.55F * fall) * (1 - 0.35F * jumpBlend);
        uniforms[19] = -0.67F * twist * headLock;
        uniforms[23] = -0.64F * roll * headLock;
        uniforms[28] = pelvisRoll;
        uniforms[29] = -0.42F * lean * headLock;
        uniforms[30] = torsoLift;
        uniforms[31] = fall;
        initialized = true;
    }

    /**
     * Phase is in radians: 7.0 / TAU is about 1.114, whose fractional part 0.114 gives cycle frame
     * 7.3.
     */
    private void sample(float dimensionlessPhase, float runBlend, float reverseBlend) {
        float fraction = dimensionlessPhase / TAU;
        fraction -= (float) Math.floor(fraction);
        float cycleFrame = fraction * SAMPLES;
        for (int channel = 0; channel < CHANNELS; channel++) measured[channel] = gaitChannel(cycleFrame, channel, runBlend, reverseBlend);
    }

    /**
     * With any backward blend, the forward sample is mixed with the same clip played in reverse,
     * retimed so stance and swing keep sensible lengths.
     */
    private float gaitChannel(float cycleFrame, int channel, float runBlend, float reverseBlend) {
        float forward = captureAt(cycleFrame, channel, runBlend);
        if (reverseBlend == 0) return forward;
        // Right-foot channels 5 to 9 run half a cycle later; the two walk duties differ per foot,
        // and the run duty is 0.2857.
        boolean rightFoot = channel >= 5 && channel < 10;
        float legPhase = rightFoot ? 0.5F : 0, walkDuty = rightFoot ? 0.6567164F : 0.6438356F;
        float duty = mix(walkDuty, 0.2857143F, runBlend);
        float cycleFraction = cycleFrame / SAMPLES + legPhase;
        cycleFraction -= (float) Math.floor(cycleFraction);
        // Backward timing uses the blended duty, while each clip is indexed with its own duty so
        // its stance frames map onto stance.
        float walk = captureAt(reverseFrame(cycleFraction, duty, legPhase, walkDuty), channel, 0);
        float run = captureAt(reverseFrame(cycleFraction, duty, legPhase, 0.2857143F), channel, 1);
        float reverse = mix(walk, run, runBlend);
        // Pitch channels 2 and 7 are clamped only on the reversed path.
        if (channel == 2 || channel == 7) reverse = clamp(reverse, -0.82F, 0.60F);
        return mix(forward, reverse, reverseBlend);
    }

    // Maps a point of the backward cycle onto the frame of the forward clip that plays it in reverse.
    private static float reverseFrame(float cycleFraction, float duty, float legPhase, float clipDuty) {
        // Stance runs the clip's stance backward and swing runs its swing backward. For example,
        // the left walk at cycleFraction 0.322 with duty 0.644 gives (1 - 0.5) * 0.644, that is
        // clip phase 0.322 and frame 20.6.
        float phaseInSwing = cycleFraction < duty
                ? (1 - cycleFraction / duty) * clipDuty
                : -(1 - clipDuty) * (cycleFraction - duty) / (1 - duty);
        float clipPhase = legPhase + phaseInSwing;
        return (clipPhase - (float) Math.floor(clipPhase)) * SAMPLES;
    }

    /**
     * Cubic Hermite between two neighbouring frames using the harmonic slopes, done for both gaits
     * and then blended by runBlend. At alpha 0.5 the weights are 0.5 for each value and 0.125 and
     * -0.125 for the two slopes.
     */
    private float captureAt(float cycleFrame, int channel, float runBlend) {
        // Frames of 64 or more wrap through the modulo, so supportLimit can pass a frame beyond
        // one cycle.
        int lower = (int) cycleFrame, first = lower % SAMPLES, second = (first + 1) % SAMPLES;
        float alpha = cycleFrame - lower;
        int a = first * CHANNELS + channel, b = second * CHANNELS + channel, run = SAMPLES * CHANNELS;
        float amount = alpha * alpha * (3 - 2 * alpha), first0 = (1 - alpha) * alpha * (1 - alpha), first1 = alpha
                * alpha * (alpha - 1);
        float walk = mix(capture[a], capture[b], amount) + tangent[a] * first0 + tangent[b] * first1;
        float sprint = mix(capture[a + run], capture[b + run], amount) + tangent[a + run] * first0
                + tangent[b + run] * first1;
        return mix(walk, sprint, runBlend);
    }

    /**
     * Builds the foot's animated local target before any locking: captured position and pitch,
     * then jump and fall poses, then floor height.
     */
    private void prepare(Foot foot, int start, Runner runner, World world, float gaitAmount, float fall, float runBlend) {
        foot.pitch = clamp(measured[start + 2], -2.12F, 0.65F) * gaitAmount;
        // The foot is lifted only by how far the captured height exceeds the sole height at the
        // captured pitch, never below the sole.
        float soleHeight = FootPlacement.sole(foot.pitch);
        float referenceSole = FootPlacement.sole(measured[start + 2]);
        // Stance narrows slightly when running and follows the hip's sideways sway in the opposite
        // direction.
        foot.x = foot.side * (0.114F - 0.014F * runBlend * gaitAmount) - measured[11] * 0.22F * gaitAmount;
        // Zero reach keeps the foot at z 0.005 under the body; full reach uses the captured z.
        float reach = clamp(runner.stride, 0, 1) * runner.gaitReach * (1 - jumpBlend) * (1 - fall);
        foot.z = mix(0.005F, measured[start], reach);
        foot.y = soleHeight + Math.max(0, measured[start + 1] - referenceSole) * gaitAmount;
        foot.yaw = foot.side * 0.045F * (1 - 0.55F * runBlend) - 0.022F * turn;
        // Descending at 3 or more per second brings the foot height in the air from 0.305 down to
        // 0.175.
        float descent = smooth(-runner.vy / 3.0F);
        float airHeight = mix(0.305F, 0.175F, descent) + foot.side * 0.025F * (float) Math.cos(runner.phase);
        foot.y = mix(foot.y, airHeight, jumpBlend);
        foot.z = mix(foot.z, -0.160F + foot.side * 0.065F, jumpBlend);
        foot.pitch = mix(foot.pitch, 0.10F, jumpBlend);
        foot.y = mix(foot.y, 0.235F + foot.side * 0.035F, fall);
        foot.z = mix(foot.z, -0.250F + foot.side * 0.045F, fall);
        foot.pitch = mix(foot.pitch, 0.28F, fall);
        // Ground offsets apply only near the ground; an unreachable block is ignored, and the step
        // is limited to ±0.33.
        if (runner.grounded && !runner.fallen && jumpBlend < 0.35F) {
            float blockHeight = FootPlacement.ground(world, runner, foot.x, foot.z, foot.yaw);
            if (FootPlacement.reachable(runner, blockHeight))
                foot.y += clamp(blockHeight - runner.y, -0.33F, 0.33F);
        }
    }

    /**
     * Decides whether the foot is pinned this frame and moves it to its settle, pinned, landing or
     * release position; requested comes in as support and leaves as the final contact decision.
     */
    private void place(Foot foot, World world, Runner runner, boolean requested, float dt) {
        float heading = (float) Math.cos(runner.heading), side = (float) Math.sin(runner.heading);
        float rawX = foot.x, rawZ = foot.z;
        // Taken before settling can finish, so the frame on which a settle ends skips
        // approachStrike.
        boolean continuesSettling = foot.settling;
        if (foot.settling) {
            // Moving faster than 0.3, leaving the ground or falling cancels the settle and hands
            // the foot to a release from where it was.
            if (runner.speed > 0.30F || !runner.grounded || runner.fallen) {
                foot.settling = false;
                requested = false;
                foot.resumeSwing(runner, heading, side, dt);
            } else {
                // The settle always takes 0.21 seconds from the old lock point to the rest point
                // beside the body.
                foot.settleTime = Math.min(0.21F, foot.settleTime + dt);
                float alpha = foot.settleTime / 0.21F, blend = smooth(alpha);
                float restX = runner.x + foot.side * heading * 0.114F - side * 0.005F;
                float restZ = runner.z + foot.side * side * 0.114F + heading * 0.005F;
                float targetX = mix(foot.settleX, restX, blend), targetZ = mix(foot.settleZ, restZ, blend);
                float relX = targetX - runner.x, relZ = targetZ - runner.z;
                // World-to-local rotation by the heading, the inverse of the mapping in remember.
                foot.x = heading * relX + side * relZ;
                foot.z = -side * relX + heading * relZ;
                foot.pitch *= 1 - blend;
                float target = FootPlacement.floor(world, targetX, targetZ, runner.y);
                float contact = FootPlacement.reachable(runner, target) ? clamp(target - runner.y, -0.33F, 0.33F) : 0;
                // Small lift arc while the foot steps back to its rest position.
                foot.y = FootPlacement.sole(foot.pitch) + contact + 0.72F * alpha * alpha * (1 - alpha) * (1 - alpha);
                // The lift term above peaks at 0.72 / 16 = 0.045 when alpha is 0.5 and is zero at
                // both ends.
                foot.yaw = angleLerp(foot.settleYaw - runner.heading, foot.side * 0.045F, blend);
                // The foot asks for support again only once the settle is complete.
                requested = alpha >= 1;
                if (requested) {
                    foot.settling = false;
                }
            }
        }
        // brokenSupport stays set until support stops being requested, so a foot that broke away
        // cannot re-lock until the request drops.
        if (!requested) foot.brokenSupport = false;
        if (foot.brokenSupport) requested = false;
        // When not supported, the sole height change per frame is limited to 0.27 * dt if locked,
        // rising to 3.27 * dt as a release ages, to avoid a sudden heel or toe pop.
        if (!requested && (foot.locked || foot.releaseTime > 0)) {
            float pitchRate = foot.locked ? 0 : 1 - foot.releaseTime / foot.releaseDuration;
            float sole = Math.abs(FootPlacement.sole(foot.pitch) - FootPlacement.sole(foot.lastPitch));
            float limit = (0.27F + 3 * smooth(pitchRate)) * dt;
            if (sole > limit) foot.pitch = mix(foot.lastPitch, foot.pitch, limit / sole);
        }
        // Only free, non-settling feet on the ground plan landings; otherwise any landing in
        // progress is dropped.
        if (!foot.locked && !continuesSettling && initialized && runner.grounded && !runner.fallen
                && jumpBlend < 0.15F) {
            requested = approachStrike(foot, world, runner, requested, heading, side, dt);
        } else foot.landing = false;
        if (requested) {
            boolean wasLocked = foot.locked;
            // The lock point is taken once, when the foot first plants, and stays fixed in the
            // world until released.
            if (!foot.locked) {
                foot.releaseTime = 0;
                foot.lockYaw = runner.heading + foot.yaw;
                // The roll shift is removed here and added back each frame with the current pitch,
                // so rolling onto the toe moves the foot against a fixed contact point.
                float shift0 = FootPlacement.roll(foot.pitch);
                float worldX = runner.x + foot.x * heading - foot.z * side;
                float worldZ = runner.z + foot.x * side + foot.z * heading;
                foot.lockX = worldX + (float) Math.sin(foot.lockYaw) * shift0;
                foot.lockZ = worldZ - (float) Math.cos(foot.lockYaw) * shift0;
                foot.lockFloor = FootPlacement.groundWorld(world, foot.lockX, foot.lockZ, foot.lockYaw, runner.y);
                foot.locked = true;
            }
            float shift = FootPlacement.roll(foot.pitch);
            float relX = foot.lockX - (float) Math.sin(foot.lockYaw) * shift - runner.x;
            float relZ = foot.lockZ + (float) Math.cos(foot.lockYaw) * shift - runner.z;
            float nextX = heading * relX + side * relZ, nextZ = -side * relX + heading * relZ;
            // Distance is measured from a point 0.1 to the foot's side of the body.
            float horizontalDistance = (float) Math.hypot(nextX - foot.side * 0.1F, nextZ);
            float yaw = wrap(foot.lockYaw - runner.heading);
            boolean contactLost = !FootPlacement.reachable(runner, foot.lockFloor);
            float contactLimit = 0.64F - runner.backwardBlend * 0.08F;
            // The lock breaks when the foot trails too far (0.64, or 0.56 fully backward), turns
            // more than 1.12 radians, crosses 0.075 past the midline, or its floor is out of
            // reach.
            if (horizontalDistance > contactLimit
                    || Math.abs(yaw) > 1.12F || foot.side * nextX < -0.075F || contactLost) {
                foot.locked = false;
                foot.brokenSupport = true;
                requested = false;
                foot.x = rawX;
                foot.z = rawZ;
                // A foot that was already pinned releases from its last pinned point over 0.11
                // seconds; one that failed on the frame it locked resumes swing from its recorded
                // motion.
                if (wasLocked) foot.release(nextX, nextZ, dt, 0.11F);
                else if (initialized || !contactLost) foot.resumeSwing(runner, heading, side, dt);
            } else {
                foot.x = nextX;
                foot.z = nextZ;
                foot.yaw = yaw;
                // The pinned height follows the lock floor, limited to ±0.36 from the runner.
                foot.y = FootPlacement.sole(foot.pitch) + clamp(foot.lockFloor - runner.y, -0.36F, 0.36F);
            }
        } else if (foot.locked) {
            float shift = FootPlacement.roll(foot.pitch);
            float relX = foot.lockX - (float) Math.sin(foot.lockYaw) * shift - runner.x;
            float relZ = foot.lockZ + (float) Math.cos(foot.lockYaw) * shift - runner.z;
            foot.release(heading * relX + side * relZ, -side * relX + heading * relZ, dt, 0.075F);
            foot.locked = false;
        }
        // Weight starts at 1 with the foot at its release point and falls to 0 at the animated
        // target. The velocity term is zero at both ends, so only the middle carries the release
        // speed.
        if (!requested && foot.releaseTime > 0 && !foot.settling) {
            float age = foot.releaseTime / foot.releaseDuration;
            float complement = 1 - age;
            float weight = smooth(age);
            float velocityFactor = foot.releaseDuration * complement * age * age;
            foot.x += foot.offsetX * weight + foot.deltaVX * velocityFactor;
            foot.z += foot.offsetZ * weight + foot.deltaVZ * velocityFactor;
            float supportHeight = FootPlacement.sole(foot.pitch) + clamp(foot.lockFloor - runner.y, -0.36F, 0.36F);
            foot.y = mix(foot.y, supportHeight, weight);
            foot.yaw = angleLerp(foot.yaw, wrap(foot.lockYaw - runner.heading), weight);
            foot.releaseTime = Math.max(0, foot.releaseTime - dt);
        }
        // The raw targets are kept for the next release, which compares pose motion with actual
        // foot motion.
        foot.targetX = rawX;
        foot.targetZ = rawZ;
        // For dt = 1/60 contact closes about 44 percent of the gap per frame.
        foot.contact += ((requested ? 1 : 0) - foot.contact) * (1 - (float) Math.exp(-35 * dt));
        if (!initialized) foot.contact = requested ? 1 : 0;
    }

    /**
     * Shortly before the next heel strike, the free foot is steered to a predicted landing point
     * instead of snapping onto its lock point.
     */
    private boolean approachStrike(Foot foot, World world, Runner runner, boolean requested, float heading, float side, float dt) {
        float fraction = runner.phase / TAU + (foot.side < 0 ? 0.5F : 0);
        fraction -= (float) Math.floor(fraction);
        float duty = foot.side > 0 ? runner.gaitDutyLeft : runner.gaitDutyRight;
        // During this leg's swing support is refused, except during the first 0.065 seconds of
        // standing still.
        if (fraction >= duty && stillTime < 0.065F) requested = false;
        // Fraction 0.95 with cadence 1.2 gives 0.042, under the 0.085 threshold, so a live strike
        // is planned; a cadence of 0.2 or less gives 1 and never triggers.
        float cyclesToStrike = runner.cadence > 0.20F ? (1 - fraction) / runner.cadence : 1;
        boolean liveStrike = !requested && !foot.brokenSupport && cyclesToStrike < 0.085F;
        // A landing that ran 0.025 past its duration with the strike still far off is abandoned
        // into a release.
        if (foot.landing && !requested && cyclesToStrike > 0.14F
                && foot.landTime > foot.landDuration + 0.025F) foot.resumeSwing(runner, heading, side, dt);
        if (!foot.landing && (liveStrike || requested)) planStrike(foot, runner, liveStrike, cyclesToStrike, dt);
        if (foot.landing) {
            float progress = Math.min(1, (foot.landTime += dt) / foot.landDuration);
            // Hermite blend from start to landing point; weight adds the starting velocity so the
            // foot leaves with the speed it had.
            float blend = smooth(progress), weight = (1 - progress) * progress * (1 - progress) * foot.landDuration;
            foot.yaw = wrap(angleLerp(foot.startYaw, foot.landYaw, blend) - runner.heading);
            float worldYaw = runner.heading + foot.yaw, shift = FootPlacement.roll(foot.pitch);
            float worldX = mix(foot.startX, foot.landX, blend) + foot.startVX * weight - (float) Math.sin(worldYaw) * shift;
            float worldZ = mix(foot.startZ, foot.landZ, blend) + foot.startVZ * weight + (float) Math.cos(worldYaw) * shift;
            float relX = worldX - runner.x, relZ = worldZ - runner.z;
            foot.x = heading * relX + side * relZ;
            foot.z = -side * relX + heading * relZ;
            float height = mix(foot.startY, foot.landFloor, blend) + foot.startVY * weight
                    + 16 * progress * progress * (1 - progress) * (1 - progress) * foot.landLift;
            // The foot may never sink below the floor under its current position.
            foot.y = FootPlacement.sole(foot.pitch) + Math.max(height, FootPlacement.floor(world, worldX, worldZ, runner.y)) - runner.y;
            requested = requested && progress >= 1;
            foot.releaseTime = 0;
            // Landing ends only when support is requested and the path is complete; until then the
            // foot stays unpinned.
            if (requested) foot.landing = false;
        }
        return requested;
    }

    /**
     * Starts a landing toward the pinned point implied by support now, or toward a predicted
     * strike point for a live strike.
     */
    private void planStrike(Foot foot, Runner runner, boolean liveStrike, float cyclesToStrike, float dt) {
        if (!liveStrike) {
            // Support arrived without a planned strike, so a short 0.065 second landing goes
            // toward where the foot is heading.
            float duration = 0.065F;
            foot.beginLanding(runner, duration, foot.lastX + 0.4F * duration * foot.speedX,
                    foot.lastZ + 0.4F * duration * foot.speedZ, foot.lastYaw);
            return;
        }
        // The landing lasts until the predicted strike plus one frame, but never less than 0.082
        // seconds.
        float duration = Math.max(0.082F, cyclesToStrike + dt);
        // Frame 0 of the left channels and frame 32, half a cycle later, of the right channels are
        // read as the strike pose.
        int frame = foot.side > 0 ? 0 : 32, channel = foot.side > 0 ? 0 : 5;
        float strikeSpeed = (float) Math.hypot(runner.vx + accelX * duration, runner.vz + accelZ * duration);
        float targetReach = smooth(strikeSpeed / 0.85F);
        float reachAmount = clamp(mix(runner.stride, targetReach, 1 - (float) Math.exp(-12 * duration)), 0, 1) * runner.gaitReach;
        float z = mix(0.005F, gaitChannel(frame, channel, runner.runBlend, runner.backwardBlend), (1 - jumpBlend) * reachAmount);
        // The strike direction leads the heading by the expected turn, at most 0.45 radians.
        float strikeYaw = runner.heading + clamp(runner.turnRate * cyclesToStrike, -0.45F, 0.45F);
        float heading = (float) Math.cos(strikeYaw), side = (float) Math.sin(strikeYaw);
        float pitch = gaitChannel(frame, channel + 2, runner.runBlend, runner.backwardBlend) * movingBlend;
        float landingYaw = strikeYaw + foot.yaw, shift = FootPlacement.roll(pitch);
        // Body position at strike is extrapolated with constant acceleration, p + (v + a * d / 2)
        // * d.
        float worldX = runner.x + (runner.vx + accelX * 0.5F * duration) * duration + foot.x * heading
                - side * z + (float) Math.sin(landingYaw) * shift;
        float worldZ = runner.z + (runner.vz + accelZ * 0.5F * duration) * duration + foot.x * side
                + heading * z - (float) Math.cos(landingYaw) * shift;
        foot.beginLanding(runner, duration, worldX, worldZ, landingYaw);
    }

    /**
     * Highest hip offset this foot allows if it is locked or landing; a pinned foot also looks up
     * to 0.08 seconds ahead in stance, so the hip starts dropping before the leg overstretches.
     */
    private float supportLimit(Foot foot, Runner runner, float gaitAmount, float runBlend) {
        if (!foot.locked && !foot.landing) return Float.POSITIVE_INFINITY;
        // Hip socket 0.098 to the foot's side, turned by the pelvis yaw.
        float hipWorldX = hipX + foot.side * 0.098F * (float) Math.cos(pelvisYaw);
        float hipWorldZ = hipZ + foot.side * 0.098F * (float) Math.sin(pelvisYaw);
        float dx = foot.x - hipWorldX, dz = foot.z - hipWorldZ;
        float sideHeight = foot.side * 0.098F * (float) Math.sin(pelvisRoll);
        float measuredLimit = reachHeight(foot.y - sideHeight, dx, dz);
        if (foot.landing) return measuredLimit;
        // At low cadence or when fallen, only the current reach counts.
        if (runner.cadence < 0.35F || runner.fallen) return measuredLimit;
        float fraction = runner.phase / TAU + (foot.side < 0 ? 0.5F : 0);
        fraction -= (float) Math.floor(fraction);
        float duty = foot.side > 0 ? runner.gaitDutyLeft : runner.gaitDutyRight;
        // Time left before this leg's stance ends; no stance left means no prediction.
        float remaining = (duty - fraction) / runner.cadence;
        if (remaining <= 0) return measuredLimit;
        float plantingWindow = Math.min(remaining, 0.08F);
        float nextFraction = fraction + runner.cadence * plantingWindow;
        float nextPhase = (nextFraction + (foot.side < 0 ? 0.5F : 0)) * SAMPLES;
        int channel = foot.side > 0 ? 2 : 7;
        float predictedPitch = gaitChannel(nextPhase, channel, runBlend, runner.backwardBlend) * gaitAmount;
        float soleDelta = FootPlacement.roll(predictedPitch) - FootPlacement.roll(foot.pitch);
        float soleHeight = foot.y - FootPlacement.sole(foot.pitch);
        float cos = (float) Math.cos(runner.heading), sin = (float) Math.sin(runner.heading);
        float velocityForward = runner.vx * sin - runner.vz * cos;
        float velocitySide = runner.vx * cos + runner.vz * sin;
        // The foot's offset from the hip is moved by body velocity over the window, since a pinned
        // foot trails the body, and by the change in toe roll.
        float predictedZ = dz + (plantingWindow + 0.002F * runBlend) * velocityForward + soleDelta;
        float predictedX = dx - plantingWindow * velocitySide;
        float predictedY = soleHeight + FootPlacement.sole(predictedPitch) - sideHeight;
        // The predicted limit gets 0.5 * window of extra slack and can only lower the result.
        return Math.min(measuredLimit, plantingWindow * 0.5F + reachHeight(predictedY, predictedX, predictedZ));
    }

    // Highest hip offset that still lets a leg of length REACH touch the ankle at the given offset.
    private static float reachHeight(float ankleY, float dx, float dz) {
        // With dx 0 and dz 0.3 the vertical leg is sqrt(0.614 - 0.09), about 0.724, so the limit
        // is ankleY - 0.176. The 0.028 floor keeps at least 0.167 of vertical leg.
        return (float) Math.sqrt(Math.max(0.028F, REACH * REACH - dx * dx - dz * dz)) + ankleY - HIP;
    }

    /**
     * Pulls the foot back along the hip-to-foot line when it is beyond REACH, measured from the
     * hip socket.
     */
    private void limitReach(Foot foot) {
        float hipX0 = hipX + foot.side * 0.098F * (float) Math.cos(pelvisYaw);
        float hipY0 = hipY + HIP + foot.side * 0.098F * (float) Math.sin(pelvisRoll);
        float hipZ0 = hipZ + foot.side * 0.098F * (float) Math.sin(pelvisYaw);
        float dx = foot.x - hipX0, dy = foot.y - hipY0, dz = foot.z - hipZ0;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Locked and landing feet get no softness and a hard clamp; free feet soften as their
        // release ends.
        float releasing = foot.locked || foot.landing ? 0 : foot.releaseTime > 0 ? 1 - foot.releaseTime / foot.releaseDuration : 1;
        float softness = 0.028F * smooth(releasing);
        if (!(distance > REACH - softness)) return;
        // The soft limit meets the identity at REACH - softness and approaches REACH
        // asymptotically; at distance REACH with softness 0.028 the target is REACH - 0.0103.
        float target = softness > 0.0001F
                ? REACH - softness * (float) Math.exp(-(distance - REACH + softness) / softness)
                : REACH;
        float scale = target / distance;
        float horizontalScale = scale, verticalScale = scale;
        // Early in a release, the clamp shifts from scaling the whole offset toward keeping the
        // vertical part and trimming only the horizontal part.
        if (!foot.locked && foot.releaseTime > 0) {
            float assist = smooth(foot.releaseTime / foot.releaseDuration);
            float limitedVerticalOffset = clamp(dy, -REACH, REACH);
            float horizontalBudget = (float) Math.sqrt(Math.max(0, REACH * REACH - limitedVerticalOffset * limitedVerticalOffset));
            float currentHorizontal = (float) Math.sqrt(dx * dx + dz * dz);
            if (currentHorizontal > 0.0001F)
                horizontalScale = mix(scale, Math.min(1, horizontalBudget / currentHorizontal), assist);
            if (Math.abs(dy) > 0.0001F) verticalScale = mix(scale, limitedVerticalOffset / dy, assist);
        }
        foot.x = hipX0 + dx * horizontalScale;
        foot.y = hipY0 + dy * verticalScale;
        foot.z = hipZ0 + dz * horizontalScale;
    }

    /**
     * Shoulder and elbow come from the captured arm swing, then turning, braking and crouching add
     * to them, and jump and fall poses are blended in on top.
     */
    private void arm(int channel, int out, int side, float runBlend, float gaitAmount, float fall, Runner runner) {
        float shoulder = clamp(measured[channel + 3], -0.95F, 1.05F) * gaitAmount * (1 - 0.22F * runner.backwardBlend);
        float elbow = mix(0.12F, clamp(measured[channel + 4], 0.07F, 2.55F), gaitAmount);
        shoulder += side * 0.12F * turn * (1 - fall);
        elbow += 0.15F * Math.abs(turn) + 0.15F * Math.max(0, -drive) + 0.38F * runner.compression;
        shoulder = mix(shoulder, side * 0.14F + 0.20F, jumpBlend);
        elbow = mix(elbow, 0.70F, jumpBlend);
        shoulder = mix(shoulder, 0.45F, fall);
        elbow = mix(elbow, 2.30F, fall);
        uniforms[out] = clamp(shoulder, -0.95F, 1.08F);
        uniforms[out + 1] = clamp(elbow, 0.07F, 2.55F);
        // The third output widens with running, turning and falling and is mirrored by side.
        uniforms[out + 2] = side * (0.075F * runBlend * gaitAmount + 0.025F + 0.09F * Math.abs(turn) + 0.13F * fall);
    }

    private void packFoot(Foot foot, int out) {
        uniforms[out] = foot.x;
        uniforms[out + 1] = foot.y;
        uniforms[out + 2] = foot.z;
        uniforms[out + 3] = foot.pitch;
    }

    /**
     * Plain linear blend, not clamped, so x outside [0, 1] extrapolates.
     */
    private static float mix(float a, float b, float x) {
        return a + x * (b - a);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.156 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        value = clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    /**
     * Maps any angle into [-pi, pi].
     */
    private static float wrap(float a) {
        return (float) Math.atan2(Math.sin(a), Math.cos(a));
    }

    /**
     * Goes the short way round: from 3.0 to -3.0 the step is +0.283, through pi.
     */
    private static float angleLerp(float a, float b, float x) {
        return a + wrap(b - a) * x;
    }

    /**
     * Critically damped spring in closed form, so it does not overshoot at any dt.
     */
    private static final class Damped {
        private float value, velocity;

        /**
         * With continuous false the spring jumps to the target and stops, which is how the first
         * frame avoids easing in from zero.
         */
        float track(float target, float omega, float dt, boolean continuous) {
            if (!continuous) {
                value = target;
                velocity = 0;
                return value;
            }
            float error = value - target, derivative = velocity + omega * error;
            float factor = (float) Math.exp(-omega * dt);
            value = target + factor * (error + derivative * dt);
            velocity = factor * (velocity - omega * derivative * dt);
            return value;
        }
    }

    /**
     * Per-foot state: the current local pose plus world-space history, lock, release, settle and
     * landing data kept across frames.
     */
    private static final class Foot {
        /**
         * +1 for the left foot, -1 for the right, used to mirror every sideways offset.
         */
        final int side;
        /**
         * x, y, z, yaw and pitch are local to the runner; last*, lock*, settle*, start* and land*
         * fields are world-space; target and previous hold last frame's raw and final local
         * positions.
         */
        float x, y, z, yaw, pitch, contact, lastX, lastY, lastZ, lastYaw, lastPitch, lockX, lockZ, lockYaw,
                lockFloor, offsetX, offsetZ, deltaVX, deltaVZ, releaseTime, releaseDuration, targetX, targetZ,
                previousX, previousZ, speedX, speedY, speedZ, settleX, settleZ, settleYaw, settleTime, landX,
                landZ, landYaw, landFloor, startX, startY, startZ, startYaw, startVX, startVY, startVZ,
                landTime, landDuration, landLift;
        boolean locked, settling, brokenSupport, landing;

        Foot(int side) {
            this.side = side;
        }

        /**
         * Stores the foot's final world position, yaw and pitch, and, when continuous, its
         * velocity by finite difference.
         */
        void remember(Runner runner, float dt, boolean continuous) {
            previousX = x;
            previousZ = z;
            float heading = (float) Math.cos(runner.heading), side = (float) Math.sin(runner.heading);
            float footYaw = runner.heading + yaw, shift = FootPlacement.roll(pitch);
            float worldX = runner.x + x * heading - z * side;
            float worldZ = runner.z + x * side + z * heading;
            worldX += (float) Math.sin(footYaw) * shift;
            worldZ -= (float) Math.cos(footYaw) * shift;
            float worldY = runner.y + y - FootPlacement.sole(pitch);
            // The first frame records position only, so speeds keep their earlier values rather
            // than taking a jump.
            if (continuous && dt > 0.0001F) {
                speedX = (worldX - lastX) / dt;
                speedY = (worldY - lastY) / dt;
                speedZ = (worldZ - lastZ) / dt;
            }
            lastX = worldX;
            lastY = worldY;
            lastZ = worldZ;
            lastYaw = footYaw;
            lastPitch = pitch;
        }

        /**
         * Starts at the recorded position and speed and ends at the given world point, using the
         * reachable ground there or the runner's height if it is out of reach.
         */
        void beginLanding(Runner runner, float duration, float worldX, float worldZ, float worldYaw) {
            landing = true;
            landTime = 0;
            landDuration = duration;
            startX = lastX;
            startY = lastY;
            startZ = lastZ;
            startYaw = lastYaw;
            startVX = speedX;
            startVY = speedY;
            startVZ = speedZ;
            landX = worldX;
            landZ = worldZ;
            landYaw = worldYaw;
            float rawFloor = FootPlacement.groundWorld(runner.world, worldX, worldZ, worldYaw, runner.y);
            landFloor = FootPlacement.reachable(runner, rawFloor) ? rawFloor : runner.y;
            float start = FootPlacement.floor(runner.world, startX, startZ, startY);
            float clearance = startY - start;
            float distance = (float) Math.hypot(worldX - startX, worldZ - startZ);
            // A 0.1 step gives a lift of min(0.035, 0.016) = 0.016, shrinking to nothing when the
            // foot already clears its floor by 0.026 or is falling at 0.5 per second.
            landLift = Math.min(0.035F, 0.16F * distance)
                    * (1 - smooth(clearance / 0.026F)) * (1 - smooth(-startVY / 0.50F));
        }

        /**
         * Extrapolates the last recorded position by one frame of velocity and releases from there
         * over 0.10 seconds, so an aborted plant keeps moving smoothly.
         */
        void resumeSwing(Runner runner, float heading, float side, float dt) {
            landing = false;
            lockYaw = lastYaw;
            lockX = lastX + speedX * dt;
            lockZ = lastZ + speedZ * dt;
            lockFloor = lastY + speedY * dt;
            float shift = FootPlacement.roll(pitch);
            float relX = lockX - (float) Math.sin(lockYaw) * shift - runner.x;
            float relZ = lockZ + (float) Math.cos(lockYaw) * shift - runner.z;
            release(heading * relX + side * relZ, -side * relX + heading * relZ, dt, 0.10F);
        }

        /**
         * Stores the gap from the animated target and a starting speed; place then fades both out
         * over duration.
         */
        void release(float currentX, float currentZ, float dt, float duration) {
            releaseDuration = duration;
            releaseTime = duration;
            offsetX = currentX - x;
            offsetZ = currentZ - z;
            float inverseDt = dt > 0.0001F ? 1 / dt : 0;
            // The foot's motion last frame minus the animated pose's motion, so only the extra
            // speed of the pinned foot is carried into the release, at most 8 per second.
            float correctedX = currentX - previousX - x + targetX;
            float correctedZ = currentZ - previousZ - z + targetZ;
            deltaVX = clamp(correctedX * inverseDt, -8, 8);
            deltaVZ = clamp(correctedZ * inverseDt, -8, 8);
        }

        /**
         * Squared world distance from the lock point to the rest point; zero when the foot is not
         * locked.
         */
        float restError(Runner runner) {
            if (!locked) return 0;
            float heading = (float) Math.cos(runner.heading), side = (float) Math.sin(runner.heading);
            float restX = runner.x + this.side * heading * 0.114F - side * 0.005F;
            float restZ = runner.z + this.side * side * 0.114F + heading * 0.005F;
            float dx = lockX - restX, dz = lockZ - restZ;
            return dx * dx + dz * dz;
        }

        /**
         * Unlocks the foot and starts its settle from the old lock point, cancelling any release
         * or landing.
         */
        void beginSettle(Runner runner) {
            settling = true;
            settleTime = 0;
            settleX = lockX;
            settleZ = lockZ;
            settleYaw = lockYaw;
            locked = false;
            releaseTime = 0;
            landing = false;
        }
    }
}
