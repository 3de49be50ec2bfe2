/*
 * Simulates a player-controlled body in a World. Analog input becomes a target velocity, which is
 * integrated in fixed substeps with friction-limited acceleration, collision push-out, step-up and
 * snap-down onto floors, and ballistic flight under gravity. Jumps pass through a debounce and a
 * buffer, and launch while supported or inside the coyote window. A StrideDynamics instance
 * supplies the centre-of-mass offset, normal force and foot support, and publishGait copies these
 * into public fields after every change. Hard impacts or collapseAwayFrom tip the body over, with
 * the tip angle limited by body-sphere tests. While a FenceClimb is active, each substep goes to
 * it instead.
 */
package ru.daltezo.walk;

/** The playable body: walking, running, jumping, fence climbing, collapse and recovery. */
final class Runner {
    private static final float BACKWARD_RUN_SPEED = 3.55f;
    private static final float BACKWARD_WALK_SPEED = 1.45f;
    /**
     * Seconds after support ends during which a jump still launches; integrate refills it each
     * substep while grounded and not in a stride flight phase.
     */
    private static final float COYOTE_TIME = .1f;
    private static final float GRAVITY = 9.81f;
    /**
     * Seconds a request stays pending, so it can fire on landing or when the stride regains ground
     * contact.
     */
    private static final float JUMP_BUFFER = .14f;
    /**
     * Minimum gap between accepted jump requests; it also blocks beginFenceClimb and is set when a
     * climb ends.
     */
    private static final float JUMP_DEBOUNCE = .16f;
    private static final float JUMP_SPEED = 4.8f;
    /** Longest physics substep. */
    private static final float MAX_DT = 0.008333334f;
    /**
     * Body height used for mounted contact tests, unless a vault is in flight.
     */
    static final float MOUNT_HEIGHT = 2.37f;
    static final float MOUNT_RADIUS = .51f;
    private static final float MOUNT_TOP_SPEED = 11.111112f;
    private static final float MOUNT_TROT = 2.415f;
    static final float MOUNT_VAULT_HEIGHT = 1.79f;
    static final String PLAYER_NAME = "\u0418\u0432\u0430\u043d \u041f\u0435\u0442\u0440\u043e\u0432\u0438\u0447";
    static final float RADIUS = .28f;
    /**
     * A grounded body follows floor drops up to this depth; a bigger drop makes it airborne.
     */
    private static final float SNAP_DOWN = .18f;
    static final float STANDING_HEIGHT = 1.85f;
    /**
     * Extra height above the feet passed as the contact ceiling while grounded; floor rises up to
     * .171 are stepped onto.
     */
    private static final float STEP_UP = .17f;

    final World world;

    /**
     * Heading is in radians, with forward along (sin heading, -cos heading), as the atan2(vx, -vz)
     * target in integrate shows.
     */
    float x, y, z, heading, vx, vy, vz, speed, cadence, stride, runBlend;
    /**
     * Placeholder gait values that hold until the first publishGait overwrites them.
     */
    float gaitReach = 1f;
    float strideLength = .22082701f, gaitDuty = .650276f, gaitDutyLeft = .6438356f, gaitDutyRight = .6567164f;
    float comOffset, comVelocity, leftLoad = .5f, rightLoad = .5f;
    float phase, travel, compression, landingImpact, stepOffset, supportForce = 1f;
    boolean strideAir;
    boolean leftSupport = true, rightSupport = true, grounded = true, fallen = false;
    private boolean incapacitated, recovering;
    /**
     * guard is a countdown after recovery during which stumbleOnImpact is ignored; tip is the lean
     * angle in radians.
     */
    float downTime, guard, tip, tipSpeed, turnRate;
    /**
     * restTime counts settled seconds before recovery starts; fallHeading is the yaw the fall
     * steers toward.
     */
    private float restTime, fallCrouch, fallSeverity, fallHeading;
    int impacts;
    int jumps;
    /**
     * Starts full, so a jump requested right after spawn launches at once.
     */
    private float coyote = COYOTE_TIME;
    private float jumpDebounce, jumpBuffer, jumpAimX, jumpAimZ;
    /**
     * Feet height at launch, used to raise the outdoor contact ceiling while rising.
     */
    private float takeoffFloor;
    /** Horizontal direction used for glass impacts while airborne and barely moving. */
    private float departureAimX, departureAimZ;
    /** Outward normal of whatever blocked the tipped body in the last {@link #bodyFits} test. */
    private float bodyNX, bodyNZ;
    /**
     * Separate scratch outputs keep bodyFits from overwriting the results of the push-out loop.
     */
    private final World.Contact contact = new World.Contact();
    private final World.Contact bodyContact = new World.Contact();
    /**
     * Set only by launchJump and cleared on landing, so walking off a ledge never runs the glass
     * impact or crossing checks.
     */
    private boolean explicitJump;
    /** Whether the current explicit jump has already crossed the food-court glass. */
    boolean foodCourtDeparture;
    private boolean backwardFacing, backwardInput;
    float backwardBlend;
    final FenceClimb climb;
    private boolean mountedVault;
    /**
     * Carries the vault decision from the request to launchJump, which moves it into mountedVault
     * for the flight.
     */
    private boolean vaultRequested;
    boolean mountedVault() { return mountedVault; }
    float mountedHeight() { return mountedVault ? MOUNT_VAULT_HEIGHT : MOUNT_HEIGHT; }

    // Heights and radii of the contact spheres checked while the body is tipped over.
    private static final float[] BODY_HEIGHT = {.80f, 1.10f, 1.40f, 1.67f};
    /**
     * Paired index by index with BODY_HEIGHT; both arrays must keep the same length.
     */
    private static final float[] BODY_RADIUS = {.20f, .23f, .24f, .18f};
    private final StrideDynamics gait = new StrideDynamics();

    Runner(World w) {
        world = w; climb = new FenceClimb(w);
        // Spawns standing on the floor under the spawn point.
        x = w.spawnX; z = w.spawnZ; y = w.floor(x, z); heading = w.spawnYaw;
    }

    /**
     * Refused while fallen, airborne or debounced. On success, motion, buffered jumps and backward
     * running are cleared, so nothing stale fires when the climb hands control back.
     */
    boolean beginFenceClimb(float directionX, float directionZ, FenceClimb.Obstruction blocker) {
        if (fallen || !grounded || jumpDebounce > 0) return false;
        if (!climb.begin(this, directionX, directionZ, blocker)) return false;
        clearBufferedJump();
        resetBackwardRun();
        gait.suspend(); publishGait();
        stepOffset = turnRate = runBlend = stride = speed = vy = vz = vx = 0;
        grounded = false; coyote = 0;
        return true;
    }

    void clearBufferedJump() {
        jumpDebounce = jumpBuffer = 0;
        mountedVault = vaultRequested = false;
    }

    void jump() { jump(0f, 0f); }
    void jump(float aimX, float aimZ) { requestJump(aimX, aimZ, false); }

    /**
     * When the aim has a length below 0.1 (squared length under .01), the current velocity serves
     * as the approach direction for the vault test.
     */
    void jumpMounted(float aimX, float aimZ) {
        boolean stationary = aimX * aimX + aimZ * aimZ < .01f;
        boolean vault = world.foodCourtGlass.mountedApproach(this, stationary ? vx : aimX,
                stationary ? vz : aimZ);
        requestJump(aimX, aimZ, vault);
    }

    private void requestJump(float aimX, float aimZ, boolean vault) {
        // Ignored while fallen, climbing or debounced, so holding jump cannot queue repeats faster
        // than JUMP_DEBOUNCE.
        if (fallen || climb.active() || jumpDebounce > 0) return;
        jumpAimX = aimX; jumpAimZ = aimZ; vaultRequested = vault;
        jumpDebounce = JUMP_DEBOUNCE; jumpBuffer = JUMP_BUFFER;
        // Launches now if the body has ground support, or is airborne with coyote time left;
        // otherwise the buffer lets integrate launch it later.
        if (grounded ? !strideAir : coyote > 0) launchJump();
    }

    /**
     * Directional request tops horizontal speed up toward a takeoff speed instead of adding to it,
     * so existing momentum and the jump direction do not simply sum.
     */
    private void launchJump() {
        // Example: aim (1,0) asks for 1.72 m/s; with vx 1 the projection is 1, so entry .72 lifts
        // vx to 1.72, and with vx 2 the entry is 0.
        float aimLength = (float) Math.hypot(jumpAimX, jumpAimZ);
        if (grounded && aimLength > .1f) {
            float inputX = jumpAimX / aimLength, inputZ = jumpAimZ / aimLength;
            float request = vaultRequested ? 3.65f : Math.min(1f, aimLength) * 1.72f;
            float projected = vx * inputX + vz * inputZ;
            float entry = Math.max(0f, request - projected);
            // Never brakes existing momentum; only slow runners (or vaults) get the push.
            if (vaultRequested || vx * vx + vz * vz < 2.96f)
                { vx += inputX * entry; vz += inputZ * entry; }
        }
        takeoffFloor = y;
        // A near-zero aim falls back to the current velocity for later glass impacts.
        departureAimX = aimLength < .1f ? vx : jumpAimX;
        departureAimZ = aimLength < .1f ? vz : jumpAimZ;
        mountedVault = vaultRequested; vaultRequested = false;
        // A vault uses a fixed lift; a normal jump starts from the gait's current vertical offset
        // and adds its bob velocity to JUMP_SPEED.
        if (mountedVault) vy = 3.43f;
        else { y += gait.offset; vy = gait.velocity + JUMP_SPEED; }
        // The gait is suspended before publishing, so the public support fields show flight
        // straight away.
        gait.suspend(); publishGait(); grounded = false; coyote = 0; jumpBuffer = 0;
        jumps++; explicitJump = true; foodCourtDeparture = false;
    }

    void step(float dx, float dz, float dt) { step(dx, dz, false, dt, false); }
    void stepMounted(float dx, float dz, float dt) { step(dx, dz, false, dt, true); }
    void bodyBump(float strength) {
        // Strength 1 keeps 83% of horizontal speed and raises compression to at least .11.
        float drag = 1f - .17f * strength;
        vx *= drag; vz *= drag; speed *= drag;
        compression = Math.max(compression, .11f * strength);
    }
    void stepOnFoot(float dx, float dz, float stickX, float stickY, float dt) {
        float down = -stickY, sideInput = Math.abs(stickX);
        // Hysteresis: with sideways input .5, backward mode starts only when down reaches .575,
        // but once on it holds until down drops below .425.
        backwardInput = down > .045f && down >= sideInput
                * (backwardInput ? .85f : 1.15f);
        step(dx, dz, backwardInput, dt, false);
    }

    void resetBackwardRun() { backwardFacing = backwardInput = false; backwardBlend = 0; }

    private void step(float dx, float dz, boolean backwardAxis, float dt, boolean mounted) {
        // A bad frame time skips the step completely, while bad input just counts as no input.
        if (Float.isNaN(dt) || Float.isInfinite(dt) || dt <= 0) return;
        if (Float.isNaN(dx) || Float.isInfinite(dx) || Float.isNaN(dz) || Float.isInfinite(dz)) dx = dz = 0;
        float magnitude = (float) Math.hypot(dx, dz), analog = Math.min(1f, magnitude), desiredX = 0f, desiredZ = 0f;
        if (analog > .045f) {
            // Rescales past the dead zone. Example forward: analog .34 gives 1.75 × .5 = .875 m/s,
            // .68 gives 1.75, and 1 gives 1.75 + 3.35 = 5.1 m/s.
            analog = (analog - .045f) / .955f;
            // Analog magnitude picks the target speed: walk up to 68%, then ease into a run.
            float walkSpeed = mounted ? MOUNT_TROT : (backwardAxis ? BACKWARD_WALK_SPEED : 1.75f);
            float runRange = mounted ? MOUNT_TOP_SPEED - MOUNT_TROT
                    : (backwardAxis ? BACKWARD_RUN_SPEED - BACKWARD_WALK_SPEED : 3.35f);
            float desiredSpeed = analog <= .68f ? walkSpeed * analog / .68f
                    : walkSpeed + smooth((analog - .68f) / .32f) * runRange;
            desiredX = dx / magnitude * desiredSpeed; desiredZ = dz / magnitude * desiredSpeed;
        }
        // Frames longer than 0.1 s are simulated as 0.1 s.
        float remaining = Math.min(.10f, dt), tolerance = 1e-5f;
        // Example: dt .05 gives ceil(6 - 1e-5) = 6 substeps of about 1/120 s; the tolerance stops
        // rounding noise from adding a seventh.
        int segments = Math.max(1, (int) Math.ceil(remaining / MAX_DT - tolerance));
        float segmentDt = remaining / segments;
        float subjectRadius = mounted ? MOUNT_RADIUS : RADIUS;
        for (int substep = 0; substep < segments; substep++)
            integrate(desiredX, desiredZ, backwardAxis, segmentDt, subjectRadius,
                    mounted ? mountedHeight() : STANDING_HEIGHT, mounted);
    }

    private void integrate(float dx, float dz, boolean backwardAxis, float dt, float radius,
            float height, boolean mounted) {
        // During a climb, FenceClimb moves the body; when it finishes, landing state is restored
        // and the debounce blocks an instant jump.
        if (climb.active()) { climb.advance(this, dt); speed = (float) Math.hypot(vx, vz);
            if (!climb.active()) {
                coyote = COYOTE_TIME; jumpDebounce = JUMP_DEBOUNCE; landingImpact = .34f; compression = .18f;
                strideAir = false; leftSupport = rightSupport = true;
                leftLoad = rightLoad = .5f; supportForce = 1f;
            }
            return; }
        // Timers count down before the buffered launch check, so a request expires exactly
        // JUMP_BUFFER seconds after it was made.
        guard = Math.max(0, guard - dt); jumpDebounce = Math.max(0, jumpDebounce - dt);
        jumpBuffer = Math.max(0, jumpBuffer - dt);
        if (grounded && !strideAir) coyote = COYOTE_TIME; else coyote = Math.max(0, coyote - dt);
        if (!fallen && jumpBuffer > 0 && (grounded ? !strideAir : coyote > 0)) launchJump();
        FoodCourtGlass foodCourt = world.foodCourtGlass;
        if (!fallen && !grounded && explicitJump) {
            // Above about .49 m/s the velocity gives the impact direction; below that, the stored
            // departure aim does.
            boolean dragging = vx * vx + vz * vz > .24f;
            foodCourt.airborneImpact(this, radius, height, mounted,
                    dragging ? vx : departureAimX, dragging ? vz : departureAimZ);
        }
        float px = x, pz = z, py = y, oldVx = vx, oldVz = vz, wasSpeed = (float) Math.hypot(vx, vz);
        boolean wasGrounded = grounded;
        float inputSpeed = (float) Math.hypot(dx, dz);
        if (backwardAxis && inputSpeed > .1f && !fallen) backwardFacing = true;
        updateBackwardGait(dt);
        // Run blend ramps in above 1.9 m/s; running backwards shifts and narrows the ramp.
        float runTarget = smooth((wasSpeed - 1.9f + backwardBlend * .30f) / (2.4f - backwardBlend * .6f));
        // Stride reaches full strength at .85 m/s and drops to zero in the air or when fallen.
        float strideTarget = grounded && !fallen ? smooth(wasSpeed / 0.85f) : 0;
        // Exponential easing keeps the blend rates independent of substep length.
        stride += (strideTarget - stride) * (1 - (float)Math.exp(-12 * dt));
        runBlend += (runTarget - runBlend) * (1 - (float)Math.exp(-8 * dt));
        gaitReach = StrideDynamics.reachScale(wasSpeed, runBlend) * (1f - backwardBlend * .24f);
        strideLength = StrideDynamics.cycleLength(runBlend, stride, gaitReach);
        gait.prepare(phase, wasSpeed, stride, runBlend, grounded, fallen);
        if (fallen) { dx = 0; dz = 0; inputSpeed = 0; }
        boolean stopping = inputSpeed < .001f;
        // Cosine between current and desired velocity; it defaults to 1 when either is near zero,
        // so reversal grip loss needs real motion.
        float alignment = wasSpeed > .05f && inputSpeed > .001f
                ? (vx * dx + vz * dz) / (wasSpeed * inputSpeed) : 1f;
        // Velocity change per substep is limited by available friction: braking grips harder,
        // reversing while running grips less.
        float brakeWeight = stopping ? 1f : (1f - smooth(inputSpeed / .75f))
                * smooth((wasSpeed - inputSpeed) / .25f);
        // Example at runBlend 1: full braking gives 1.45, while a full reversal with no braking
        // gives .55.
        float traction = .95f + runBlend * .5f * brakeWeight
                - .4f * runBlend * Math.max(0f, -alignment) * (1f - brakeWeight);
        float responseRate = 7.5f + 3.5f * brakeWeight;
        float sampleChangeX = (dx - vx) * Math.min(1f, responseRate * dt);
        float sampleChangeZ = (dz - vz) * Math.min(1f, responseRate * dt);
        float velocityChange = (float)Math.hypot(sampleChangeX, sampleChangeZ);
        // Friction cap per substep: traction .95, normal force 1 and dt 1/120 allow about .078 m/s
        // of change.
        float frictionLimit = traction * gait.normalForce * GRAVITY * dt;
        if (velocityChange > frictionLimit && velocityChange > 0f) {
            sampleChangeX *= frictionLimit / velocityChange;
            sampleChangeZ *= frictionLimit / velocityChange;
        }
        vx += sampleChangeX; vz += sampleChangeZ;
        // Residual drift under .02 m/s is zeroed once input stops on solid ground.
        if (grounded && !gait.air && inputSpeed < .001f && vx * vx + vz * vz < .0004f) vx = vz = 0;
        // Trapezoidal update using the average of old and new velocity.
        x += (oldVx + vx) * .5f * dt; z += (vz + oldVz) * .5f * dt;

        float ceiling = y + (grounded ? STEP_UP : .035f), hit = 0, hitNX = 0, hitNZ = 0;
        // While rising from a jump outdoors, anything up to a step above the takeoff floor is walkable.
        if (!grounded && vy > 0 && jumps > 0 && !world.interiorAt(x, z))
            ceiling = Math.max(ceiling, takeoffFloor + STEP_UP);
        // Up to eight push-outs. Each moves the body out along the contact normal with a small
        // margin and removes the inward velocity; the strongest obstacle hit is kept for
        // stumbleOnImpact.
        for (int i = 0; i < 8 && world.contactHeight(x, z, radius, ceiling, y, y + height, contact, mounted); i++) {
            x += contact.nx * (contact.depth + .00012f); z += contact.nz * (contact.depth + .00012f);
            float outward = vx * contact.nx + vz * contact.nz;
            if (outward < 0) {
                if (contact.obstacle && -outward > hit) {
                    hit = -outward; hitNX = contact.nx; hitNZ = contact.nz;
                }
                vx -= contact.nx * outward; vz -= contact.nz * outward;
            }
        }

        // A tipped body whose spheres collide gives up this substep's horizontal move and loses
        // the velocity into the blocker.
        if (fallen && !bodyFits(tip, heading, 0)) {
            x = px; z = pz; float toward = vx * bodyNX + vz * bodyNZ;
            if (toward < 0) { vx -= bodyNX * toward; vz -= bodyNZ * toward; }
            // bodyFits reports a zero normal on flat terrain, so velocity is cut to a quarter in
            // that case.
            if (bodyNX * bodyNX + bodyNZ * bodyNZ < .5f) { vx *= .25f; vz *= .25f; }
        }

        // Mounted movement never triggers a stumble.
        if (!mounted) stumbleOnImpact(hit, hitNX, hitNZ);
        float nextFloor = world.floorBelow(x, z, ceiling + .001f, radius);
        if (grounded) {
            float rise = nextFloor - y;
            // A step the head could not clear under the roof is refused: the horizontal move is
            // undone and the floor sampled again.
            if (rise > 0 && rise <= .171f && nextFloor > riseLimit(radius, height)) {
                x = px; z = pz; vx = vz = 0;
                nextFloor = world.floorBelow(x, z, ceiling + .001f, radius);
                rise = nextFloor - y;
            }
            // Accepted floor change runs from SNAP_DOWN below to .171 above; anything else makes
            // the body airborne.
            if (rise >= -.001f && rise <= .171f || (rise < 0 && rise >= -SNAP_DOWN)) {
                y = nextFloor; vy = 0;
                // stepOffset stores the opposite of the height change, clamped to ±.22, and decays
                // later so the visual step eases out.
                if (Math.abs(y - py) > .006f) stepOffset = Math.max(-.22f,
                        Math.min(.22f, stepOffset + py - y));
            } else {
                // Leaving the ground keeps the gait's current offset and vertical velocity, so the
                // bob carries into the fall.
                y += gait.offset; vy = gait.velocity; gait.suspend(); grounded = false;
            }
        }
        if (!grounded) {
            // Exact constant-gravity update; the roof clamp applies only while moving up.
            float nextY = y + vy * dt - .5f * GRAVITY * dt * dt;
            float roof = nextY > y ? riseLimit(radius, height) : Float.POSITIVE_INFINITY;
            if (nextY > roof) { y = roof; vy = 0; }
            else { y = nextY; vy -= GRAVITY * dt; }
            if (y <= nextFloor && vy <= 0) {
                // Example: landing at 5 m/s gives compression .8, landingImpact .4 and a
                // horizontal drag factor of .912.
                float impact = -vy; compression = Math.max(compression, Math.min(1f, impact * .16f));
                landingImpact = Math.min(1f, Math.max(0f, (impact - 3f) / 5f));
                float impactDrag = 1f - landingImpact * .22f; vx *= impactDrag; vz *= impactDrag;
                y = nextFloor; grounded = true; vy = 0; coyote = COYOTE_TIME; explicitJump = false;
                foodCourtDeparture = false; mountedVault = false;
                // A jump pressed shortly before touchdown fires in the same substep.
                if (!fallen && jumpBuffer > 0) launchJump();
            }
        }
        if (!mounted && explicitJump && !grounded && !fallen && !foodCourtDeparture)
            foodCourtDeparture = foodCourt.crosses(px, py, pz, x, y, z, radius, height);
        compression = Math.max(0, compression - 2.9f * dt); landingImpact *= (float) Math.exp(-5 * dt);
        stepOffset *= (float) Math.exp(-14 * dt); updateStumble(dt);
        speed = (float) Math.hypot(vx, vz);
        float moved = (float) Math.hypot(x - px, z - pz);
        if (wasGrounded && grounded && !fallen && speed > .08f && moved > 1e-5f) {
            travel += moved;
            // Phase advances 2π per stride length travelled, capped at 24 rad/s so short strides
            // cannot spin it.
            phase += Math.min(24f * dt, 2f * (float)Math.PI * moved / strideLength);
        }
        gait.advance(phase, speed, stride, runBlend, grounded, fallen, dt);
        publishGait();
        cadence = grounded && !fallen ? speed / strideLength : 0;
        float previousTurnRate = turnRate; turnRate = 0;
        if ((speed > .12f || inputSpeed > .1f) && !fallen) {
            float target = heading;
            // Facing backwards, the body only follows grounded input; otherwise it follows velocity.
            if (backwardFacing) {
                if (grounded && inputSpeed > .1f)
                    target = (float) Math.atan2(backwardAxis ? -dx : dx, backwardAxis ? dz : -dz);
            } else {
                target = (float) Math.atan2(vx, -vz);
                if (grounded && inputSpeed > .1f) {
                    // Below 2.5 m/s the heading blends toward the input direction, fully at .75
                    // m/s or less.
                    if (speed < 2.5f) {
                        float intent = (float) Math.atan2(dx, -dz);
                        float error = (float) Math.atan2(Math.sin(intent - target), Math.cos(intent - target));
                        // A near-reversal turns the way the body was already turning.
                        if (Math.abs(error) > 3.1f) error = previousTurnRate < 0
                                ? (float) -Math.PI : (float) Math.PI;
                        target += smooth((2.5f - speed) / 1.75f) * error;
                    }
                }
            }
            float yawError = (float) Math.atan2(Math.sin(target - heading), Math.cos(target - heading));
            float blend = 1f - (float)Math.exp(dt * -12f);
            // Yaw rate is capped at 8 rad/s when walking and 4.2 rad/s at a full run target.
            float maxYaw = (8f - 3.8f * runTarget) * dt;
            blend = Math.max(-maxYaw, Math.min(maxYaw, yawError * blend));
            heading += blend;
            turnRate = blend / dt;
        }
        // Backward facing ends on forward input that matches velocity within a cosine of .8, or on
        // near standstill with no input.
        if (backwardFacing && !backwardAxis && grounded && (inputSpeed > .1f
                ? vx * dx + vz * dz > speed * .8f * inputSpeed : speed <= .12f)) backwardFacing = false;
    }

    private void updateBackwardGait(float dt) {
        if (!backwardFacing && backwardBlend == 0f) return;
        // Speed along the backward axis, the opposite of forward speed for this heading
        // convention.
        float velocity = vz * (float) Math.cos(heading) - vx * (float) Math.sin(heading);
        float backwardTarget = backwardFacing && grounded && !fallen
                ? smooth((velocity - .1f) / .72f) : 0f;
        backwardBlend += (backwardTarget - backwardBlend) * (1f - (float) Math.exp(-12f * dt));
        // Snapping to zero lets the early return skip later updates.
        if (backwardBlend < .001f) backwardBlend = 0f;
    }

    /** Largest Y that leaves enough vertical clearance under a lower roof instead of climbing into it. */
    private float riseLimit(float subjectRadius, float height) {
        float nextRoof = world.ceilingAbove(x, z, subjectRadius, y + height);
        // Never below the current feet height, so a low roof blocks rising but never pushes the
        // body down.
        return Math.max(y, nextRoof - height);
    }

    /** Records a food-court glass crossing for a mounted jump moved from the given position. */
    void recordMountedCrossing(float previousX, float previousY, float previousZ) {
        // Mounted counterpart of the crossing check in integrate, using mounted radius and height.
        if (explicitJump && !grounded && !fallen && !foodCourtDeparture)
            foodCourtDeparture = world.foodCourtGlass.crosses(previousX, previousY, previousZ,
                    x, y, z, MOUNT_RADIUS, mountedHeight());
    }
    private void publishGait() {
        comOffset = gait.offset; comVelocity = gait.velocity; supportForce = gait.normalForce;
        leftLoad = gait.leftLoad; rightLoad = gait.rightLoad; gaitDuty = gait.duty;
        gaitDutyLeft = gait.dutyLeft; gaitDutyRight = gait.dutyRight;
        strideAir = gait.air; leftSupport = gait.left; rightSupport = gait.right;
    }

    /** Permanently incapacitates the runner, collapsing away from the attacker. */
    void collapseAwayFrom(float originX, float originZ) {
        // Repeat calls do nothing; a body already down and not recovering only becomes permanent,
        // and its fall is not restarted.
        if (incapacitated) return;
        incapacitated = true; climb.cancel(this); clearBufferedJump();
        if (fallen && !recovering) return;
        float ox = x - originX, oz = z - originZ, distance = (float) Math.hypot(ox, oz);
        // With no usable offset from the origin, the body falls opposite its facing.
        startStumble(5.6f, distance > .001f ? ox / distance : -(float) Math.sin(heading),
                distance > .001f ? oz / distance : (float) Math.cos(heading));
    }

    /** Knocks the runner down after a hard collision with an obstacle. */
    void stumbleOnImpact(float impact, float normalX, float normalZ) {
        // Only grounded, upright hits faster than 4.75 m/s count, and never during post-recovery
        // guard time.
        if (impact <= 4.75f || !grounded || fallen || guard > 0) return;
        startStumble(impact, normalX, normalZ);
        // Adds a rebound along the normal of 17% of the impact speed.
        vx += normalX * impact * .17f; vz += normalZ * impact * .17f;
    }

    private void startStumble(float impact, float normalX, float normalZ) {
        fallen = true; recovering = false; impacts++; downTime = restTime = 0; fallCrouch = 0;
        // Example: impact 5.6 gives tipSpeed about 3.01; the 4.4 cap is reached near 8.2 m/s.
        tipSpeed = Math.min(4.4f, 1.17f * impact * .46f);
        // An 8 m/s impact gives full severity, which lengthens the rest before recovery.
        fallSeverity = Math.min(1f, impact * impact / 64f);
        // Fall direction mixes the contact normal with current velocity.
        float vectorX = vx * .075f + normalX, vectorZ = vz * .075f + normalZ;
        float target = (float) Math.atan2(-vectorX, vectorZ);
        // Unwrapped to the nearest equivalent angle, so updateStumble steers the short way round.
        fallHeading = heading + (float) Math.atan2(Math.sin(target - heading), Math.cos(target - heading));
    }

    /** Tests the tipped body's contact spheres against walls and terrain; records the blocking normal. */
    private boolean bodyFits(float tipAngle, float bodyYaw, float contactExtra) {
        float s = (float) Math.sin(tipAngle), c = (float) Math.cos(tipAngle);
        float axialX = -(float) Math.sin(bodyYaw), axialZ = (float) Math.cos(bodyYaw);
        float unpropped = smooth((tipAngle - .12f) / .98f);
        float anatomicLift = .130f * s;
        float unpropLift = .065f * s * (1f - unpropped);
        for (int i = 0; i < BODY_HEIGHT.length; i++) {
            float height = BODY_HEIGHT[i] - compression * .12f - unpropped * .05f;
            // Spheres sit along the yaw axis, leaning further out as sin(tip) grows, and sink with
            // compression.
            float cx = x + axialX * height * s, cz = z + axialZ * height * s, gap = BODY_RADIUS[i] + contactExtra;
            float compensation = Math.max(0f, anatomicLift - .10f) + unpropLift;
            float cy = y + gait.offset + height * c + compensation;
            float minY = cy - gap;
            // The contact query spans the sphere's vertical extent.
            if (world.contactHeight(cx, cz, gap, minY, minY, minY + 2f * gap, bodyContact)) {
                bodyNX = bodyContact.nx; bodyNZ = bodyContact.nz; return false;
            }
            // Outdoors, terrain above the sphere bottom blocks; the normal comes from a
            // central-difference gradient and points downhill.
            if (!world.interiorAt(cx, cz) && world.floor(cx, cz) > minY + .002f) {
                float gx = world.floor(cx + .05f, cz) - world.floor(cx - .05f, cz);
                float gz = world.floor(cx, cz + .05f) - world.floor(cx, cz - .05f);
                float length = (float) Math.hypot(gx, gz);
                bodyNX = length > 1e-4f ? -gx / length : 0; bodyNZ = length > 1e-4f ? -gz / length : 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Largest tip angle the body can reach before touching something, capped at 1.46 rad.
     */
    private float clearFallAngle() {
        float lastClear = 0;
        // Coarse scan in .08 rad steps; the min keeps the last test at exactly 1.46.
        for (float angle = .08f; angle < 1.5401f; angle += .08f) {
            float test = Math.min(1.46f, angle);
            if (!bodyFits(test, heading, .025f)) {
                float low = lastClear, high = test;
                // Six halvings narrow the boundary to about .00125 rad, then a .025 margin is
                // subtracted.
                for (int i = 0; i < 6; i++) { float middle = (low + high) * .5f;
                    if (bodyFits(middle, heading, .025f)) low = middle; else high = middle; }
                return Math.max(0f, low - .025f);
            }
            lastClear = test;
            if (test == 1.46f) break;
        }
        return lastClear;
    }

    private void updateStumble(float dt) {
        if (!fallen) return;
        compression = Math.max(compression, fallCrouch);
        // Severe incapacitation stays as one settled wreck. Ordinary knockdown still recovers below.
        if (incapacitated && restTime > .2f && grounded && vx * vx + vz * vz < .0196f) return; downTime += dt;
        float target = (float) Math.atan2(Math.sin(fallHeading - heading), Math.cos(fallHeading - heading));
        // Steering is limited to 7 rad/s and applied only if the body still fits at the new yaw.
        float steering = Math.max(-7 * dt, Math.min(7 * dt, target * (1 - (float) Math.exp(-16 * dt))));
        if (bodyFits(tip, heading + steering, 0)) heading += steering;
        float clear = clearFallAngle(), ramp = 1f - Math.min(1f, clear / 1.3f);
        // The crouch deepens as clearance shrinks: .13 with clearance of 1.3 rad or more, up to
        // .76 with none.
        float crouchTarget = recovering ? 0f : .13f + .63f * ramp;
        fallCrouch += (crouchTarget - fallCrouch) * (1 - (float) Math.exp(-10 * dt));
        compression = Math.max(compression, fallCrouch);
        if (!recovering) {
            // Sine torque topples the body while damping resists; the cap eases the tip to rest at
            // the clear angle.
            tipSpeed += ((float) Math.sin(tip + .12f) * 6.2f - tipSpeed * .9f) * dt;
            tipSpeed = Math.min(tipSpeed, (clear - tip) * 12f);
            tip = Math.max(0, tip + tipSpeed * dt);
            boolean settled = grounded && vx * vx + vz * vz < .0196f && Math.abs(tipSpeed) < .12f && Math.abs(clear - tip) < .025f;
            restTime = settled ? restTime + dt : 0;
            // Example: severity .49 needs about .24 s settled before recovery begins.
            if (!incapacitated && restTime > .15f + fallSeverity * .18f) recovering = true;
        } else {
            // Damped spring back toward upright.
            tipSpeed += (-tip * 29f - tipSpeed * 10.4f) * dt;
            tip = Math.max(0, tip + tipSpeed * dt);
            if (tip < .03f && Math.abs(tipSpeed) < .16f && grounded && vx * vx + vz * vz < .0324f) {
                // Getting up starts a guard of .75 to .95 s against new stumbles, depending on
                // severity.
                tip = tipSpeed = 0; fallen = false; fallCrouch = 0; guard = .75f + fallSeverity * .20f;
            }
        }
    }

    /**
     * Smoothstep on a clamped input: 0 below 0, 1 above 1, and .5 at .5.
     */
    private static float smooth(float value) { float t = Math.max(0, Math.min(1, value)); return t * t * (3 - 2 * t); }
}
