/*
 * Runs a scripted fight against five story opponents on one floor of a building, followed by a
 * door-knocking scene. enter() respawns the opponents around a fresh Runner and clears all per-run
 * state. Each frame, step() hands out at most one new attack, advances every opponent's motion
 * state machine and pose crossfade, steps the NPC system, then advances the door sequence. Hero
 * hits arrive through the blade, melee and area callbacks, which all route to strike(). Once
 * remaining reaches zero, three knocks push doorCue through two timed reply captions, and nearExit
 * then reports the way out. Animation comes from 17-channel pose clips read from a binary asset.
 */
package ru.daltezo.walk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class GrishaHall {
    final World world;
    final NpcSystem cast;
    static final float CENTER_X = -563.21F;
    static final float CENTER_Z = 267.87F;
    /**
     * Height that every opponent's y is reset to before it moves, and the base that lift offsets
     * are measured from.
     */
    static final float FLOOR = 15.25F;
    /**
     * doorCue counts knock contacts from 0 to KNOCKS_REQUIRED (3), then takes these two values for
     * the two reply caption stages.
     */
    static final int GRISHA_RESPONSE = 4;
    static final int SERYOGA_RESPONSE = 5;

    /**
     * Floats per clip frame: channel 0 drives head[5], channels 1 to 10 are angles for the
     * POSE_ROTATION pairs, 11 to 14 feed the arm array, 15 is root lift and 16 is fall collapse.
     */
    private static final int POSE_CHANNELS = 17;
    private static final int ROOT_LIFT = 15;
    private static final int FALL_TILT = 16;
    /**
     * Seconds over which one pose clip crossfades into the next.
     */
    private static final float POSE_BLEND = 0.08F;
    private static final float APPROACH_THREAT = 1.55F;
    private static final float LUNGE_REACH = 0.97F;
    private static final float GRAB_DURATION = 1.46F;
    private static final float GRAB_DAMAGE_INTERVAL = 0.68F;
    private static final float BLADE_STAGGER = 0.28F;
    private static final float PUNCH_STAGGER = 0.23F;
    private static final float IMPACT_STAGGER = 0.39F;
    /**
     * Seconds the fall clip plays; after that, update() skips a defeated opponent entirely.
     */
    private static final float DEFEAT = 0.49F;
    /**
     * Minimum gap in seconds between the starts of two attacks, counted down in step().
     */
    private static final float ATTACK_SPACING = 0.24F;
    /**
     * Knock timeline in seconds: doorCue advances at contact, the hand is released from
     * KNOCK_HOLD, and at KNOCK_END knockAge goes back to -1.
     */
    private static final float KNOCK_CONTACT = 0.23F;
    private static final float KNOCK_END = 0.46F;
    private static final float KNOCK_HOLD = 0.281F;
    private static final float RESPONSE_PAUSE = 0.43F;
    private static final float GRISHA_SECONDS = 2.3F;
    private static final float SERYOGA_SECONDS = 3.2F;

    private static final int CONTACT_DAMAGE = 5;
    private static final int BLADE_DAMAGE = 12;
    /**
     * With BLADE_DAMAGE 12, an opponent takes 15 blade hits to go down.
     */
    private static final int OPPONENT_HP = 180;
    private static final int KNOCKS_REQUIRED = 3;
    private static final float DOOR_Z = 264.2005F;
    private static final float DOOR_Y = 16.325F;
    private static final float KNOCK_STANCE_X = -563.385F;
    private static final float KNOCK_STANCE_Z = 264.7205F;
    /**
     * DOOR_REACH is the radius around the door within which knocking is offered; DOOR_HEARING is
     * the distance at which the door audio starts to rise.
     */
    private static final float DOOR_REACH = 1.4F;
    private static final float DOOR_HEARING = 3.65F;
    private static final float DOOR_HALF_WIDTH = 0.4925F;
    private static final float DOOR_HALF_HEIGHT = 1.075F;
    /**
     * Method references handed to the hero combat code so its hits and blade occlusion are tested
     * against this hall.
     */
    final HeroCombat.BladeOcclusion bladeOcclusion = this::blocks;
    final HeroCombat.FantasyContact bladeContact = this::landBlade;
    final HeroMelee.Contact meleeContact = this::landPunch;
    final HeroMelee.Contact areaContact = this::landArea;

    private static final String GRISHA_LINE = "Гриша: Отойди, я сру!";
    private static final String SERYOGA_LINE =
        "Серёга: Я знаю, как его выкурить. Пойдём к Владосу.";
    /**
     * Spawn offsets relative to the new runner; the array index is also the opponent's slot, which
     * is stored in storySpectator.
     */
    private static final float[] START_X = {-2.1F, 2.1F, -0.85F, 1.12F, 0.34F};
    private static final float[] START_Z = {-0.45F, -0.18F, -2.39F, -2.17F, 2.41F};
    /**
     * Each entry is the head-array index of a cos/sin pair; entry i takes its angle from pose
     * channel i + 1.
     */
    private static final int[] POSE_ROTATION = {6, 8, 10, 12, 14, FALL_TILT, 18, 20, 22, 30};
    /**
     * Pose clips indexed by Clip ordinal; the loader accepts either 8 clips (without the side
     * moves) or all 11.
     */
    private final float[][] clips;
    /**
     * First attack for each slot; SIDE is swapped for DIVE in enter() when the side clips are
     * absent.
     */
    private static final Attack[] OPENERS = {
        Attack.DIVE, Attack.SIDE, Attack.SLAP, Attack.DIVE, Attack.SIDE
    };

    /**
     * X range that movement targets are clamped into, kept 0.33 inside the boundary's extreme x
     * values.
     */
    private final float laneMinX;
    private final float laneMaxX;
    private final Opponent[] opponents = new Opponent[START_X.length];
    /**
     * Opponents with health above zero; strike() decrements it exactly once per opponent, because
     * every hit path skips opponents already at zero health.
     */
    private int remaining;
    private boolean provoked;
    /**
     * Opponent currently grabbing the hero. At most one grab exists, because DIVE, the only attack
     * that grabs, is not offered while this is set.
     */
    private Opponent holding;
    /**
     * Slot where the next round-robin search for an attacker begins.
     */
    private int nextAttacker;
    private float attackSpacing;
    /**
     * Struggle presses counted during the current grab.
     */
    private int escapeTaps;
    /**
     * Grab age at which the next grab damage tick lands.
     */
    private float nextGrabHit;
    private int doorCue;
    /**
     * Knocks accepted so far. doorCue catches up as each knock animation reaches contact, so
     * knocks can run ahead of doorCue.
     */
    private int knocks;
    /**
     * Seconds into the current knock animation, or -1 when no knock is playing.
     */
    private float knockAge = -1.0F;
    private float dialogueTime;
    /**
     * Seconds since the third knock contact, used to delay the first reply.
     */
    private float responseTime;

    GrishaHall(Context context) throws Exception {
        world = new World(context, "grisha-hall.json");
        clips = loadPoses(context);
        // Treats every even index of world.boundary as an x coordinate and takes the min and max
        // over them.
        float minX = world.boundary[0], maxX = minX;
        for (int i = 2; i < world.boundary.length; i += 2) {
            minX = Math.min(minX, world.boundary[i]);
            maxX = Math.max(maxX, world.boundary[i]);
        }
        laneMinX = minX + 0.3F + 0.03F;
        laneMaxX = maxX - 0.3F - 0.03F;
        // Environment for the NPC system: floor heights are looked up near FLOOR, occupancy needs
        // a walkable spot that is not within radius of the boundary, and line clearance only tests
        // that both endpoints are inside the boundary.
        cast = new NpcSystem(new NpcSystem.Environment() {
            @Override
            public float floor(float x, float z) {
                return world.floorNear(x, z, FLOOR);
            }

            @Override
            public boolean canOccupy(float x, float z, float radius, float maxY) {
                return world.walkable(x, z, maxY) && !World.near(world.boundary, x, z, radius);
            }

            @Override
            public boolean lineClear(float ax, float ay, float az,
                                     float bx, float by, float bz) {
                return World.inside(world.boundary, ax, az)
                    && World.inside(world.boundary, bx, bz);
            }
        });
        // The Opponent records are created once and reused by every enter().
        for (int i = 0; i < opponents.length; i++) opponents[i] = new Opponent();
    }

    Runner enter() {
        // Removes the previous run's actors first, so calling enter() again does not stack extra
        // opponents.
        for (Opponent opponent : opponents)
            if (opponent.actor != null) cast.removeStoryActor(opponent.actor.id);
        Runner runner = new Runner(world);
        for (int i = 0; i < opponents.length; i++) {
            Opponent opponent = opponents[i];
            float spawnX = runner.x + START_X[i];
            float spawnZ = runner.z + START_Z[i];
            // Spawns facing π. find() can return null when the spawn is refused, and that aborts
            // entry with an exception.
            int id = cast.spawn(NpcSystem.Kind.STORY, spawnX, spawnZ, (float) Math.PI, 0);
            opponent.actor = cast.find(id);
            if (opponent.actor == null)
                throw new IllegalStateException("Blocked sixth-floor opponent spawn " + i);
            // Slot index kept on the actor: applyOpponentPose maps the actor back to its record
            // through it, chase uses its parity for the flank side, and resume uses it to stagger
            // cooldowns.
            opponent.actor.storySpectator = i;
            cast.faceStoryActor(opponent.actor, runner);
            opponent.health = OPPONENT_HP;
            opponent.motion = Motion.NEUTRAL;
            Attack opener = OPENERS[i];
            // Without side clips, a SIDE opener falls back to DIVE, so updatePose never asks for a
            // clip that was not loaded.
            opponent.nextAttack = opener == Attack.SIDE && !hasSideMoves()
                ? Attack.DIVE : opener;
            opponent.poseClip = null;
            opponent.previousWeight = 0.0F;
            opponent.poseWeight = 0.0F;
            opponent.cooldown = 0.0F;
            opponent.age = 0.0F;
        }
        remaining = opponents.length;
        provoked = false;
        holding = null;
        nextAttacker = 0;
        escapeTaps = 0;
        attackSpacing = 0.0F;
        doorCue = 0;
        knocks = 0;
        knockAge = -1.0F;
        dialogueTime = 0.0F;
        responseTime = 0.0F;
        return runner;
    }

    int remaining() {
        return remaining;
    }

    boolean fighting() {
        return provoked && remaining > 0;
    }

    boolean grabbed() {
        return holding != null;
    }

    /**
     * The fight starts at most once per run, and only while a live hero stands grounded in this
     * world with any opponent within APPROACH_THREAT; a hit through strike() also starts it.
     */
    void provokeOnApproach(Runner runner, HeroVitals vitals) {
        if (provoked || !vitals.alive() || runner.world != world
            || !runner.grounded || runner.fallen)
            return;
        for (Opponent opponent : opponents)
            if (cast.storyActorInReach(opponent.actor, runner, APPROACH_THREAT)) {
                startFight();
                return;
            }
    }

    /**
     * Returns whether a grab was active. Presses add up across calls, so two single presses, or
     * one call with 2, free the hero.
     */
    boolean struggle(int presses) {
        if (holding == null) return false;
        escapeTaps += presses;
        if (escapeTaps >= 2) recover(holding);
        return true;
    }

    /**
     * A point counts as blocked when it lies outside the boundary, within radius of it, inside
     * solid geometry, or when its top rises above 17.82. The same test serves blade occlusion and
     * clearImpactPath.
     */
    boolean blocks(float x, float z, float radius, float y) {
        return !World.inside(world.boundary, x, z)
            || World.near(world.boundary, x, z, radius)
            || world.solidAt(x, z, radius, y) || y + radius > 17.82F;
    }

    /**
     * Exit opens only after the last caption has finished, once the runner stands at z ≥ 270.47
     * and within 1.04 of the hall's centre x.
     */
    boolean nearExit(Runner runner) {
        return doorFinished() && runner.world == world && runner.grounded && !runner.fallen
            && runner.z >= 270.47F
            && Math.abs(runner.x - CENTER_X) < 1.04F;
    }

    /**
     * Only counts the knock; stepDoor walks the runner into the stance and starts the animation.
     */
    boolean knock(Runner runner) {
        if (!canKnock(runner)) return false;
        knocks++;
        return true;
    }

    /**
     * True while a counted knock has not yet reached contact, or while a knock animation is still
     * running.
     */
    boolean knocking() {
        return doorCue < knocks || knockAge >= 0.0F;
    }

    /**
     * Returns true when a knock is pending in this world, which means this method moved the runner
     * this frame (or dt was not positive). It returns false when the caller keeps normal control.
     */
    boolean stepDoor(Runner runner, float dt) {
        if (!knocking() || runner.world != world || runner.fallen) return false;
        if (!(dt > 0.0F)) return true;
        float toTargetX = KNOCK_STANCE_X - runner.x;
        float toTargetZ = KNOCK_STANCE_Z - runner.z;
        float distance = (float) Math.hypot(toTargetX, toTargetZ);
        float heading = runner.heading;
        // Walk into the knocking stance until the knock starts, then hold still.
        if (knockAge < 0.0F) {
            // Aims 0.12 s ahead of the current velocity to damp overshoot. The requested speed is
            // 1.85 per metre beyond a 0.024 m dead zone, capped at 0.75; for example, a lead
            // distance of 0.3 gives 0.276 × 1.85 ≈ 0.51.
            float leadX = toTargetX - runner.vx * 0.12F;
            float leadZ = toTargetZ - runner.vz * 0.12F;
            float leadDistance = (float) Math.hypot(leadX, leadZ);
            float request = Math.min(0.75F,
                Math.max(0.0F, leadDistance - 0.024F) * 1.85F);
            if (request > 0.0F)
                runner.step(request * leadX / leadDistance,
                    request * leadZ / leadDistance, dt);
            else runner.step(0.0F, 0.0F, dt);
        } else runner.step(0.0F, 0.0F, dt);
        // Equals minus the heading, wrapped into (-π, π]: the turn that brings the heading back to
        // 0. It is clamped to 9 rad/s and scaled by an ease that is 0 beyond 0.46 m and 1 within
        // 0.12 m, so the runner only turns near the stance.
        float desired = (float) Math.atan2(-Math.sin(runner.heading), Math.cos(runner.heading));
        float turnLimit = 9.0F * dt;
        runner.heading += Math.max(-turnLimit, Math.min(turnLimit, desired))
            * ease((0.46F - distance) / 0.34F);
        // Turn rate comes from the heading change actually applied, so the animation sees the real
        // turn.
        runner.turnRate = (runner.heading - heading) / dt;
        // A knock starts only once the runner stands within 0.065 m of the stance, nearly still,
        // grounded and facing heading 0 within the sin and cos tolerances.
        if (knockAge < 0.0F
            && distance <= 0.065F
            && runner.speed < 0.19F
            && runner.grounded && Math.abs(Math.sin(runner.heading)) < 0.13F
            && Math.cos(runner.heading) > 0.98F) {
            knockAge = 0.0F;
        }
        return true;
    }

    void applyKnockPose(Runner runner, float[] rig, float[] hands) {
        // Clears the hand weight first, so the hand target has no effect when no knock is playing.
        hands[3] = 0.0F;
        if (knockAge < 0.0F) return;
        // raise eases in over the first 0.141 s, and strike rises between 0.124 and 0.230 s and
        // falls after KNOCK_HOLD. lower starts at 0.324 s and reaches 1 at (0.46 − 0.324) / 0.136
        // = 1, exactly at KNOCK_END.
        float raise = ease(knockAge / 0.141F);
        float lower = ease((knockAge - 0.324F) / 0.136F);
        float strike = ease((knockAge - 0.124F) / 0.106000006F)
            * (1.0F - ease((knockAge - KNOCK_HOLD) / 0.07000002F));
        float posed = (1.0F - lower) * raise;
        // Offsets rig channels in proportion to posed, which is 1 only while the arm is raised and
        // not yet lowered.
        rig[12] -= 0.085F * posed + 0.033F * strike;
        rig[13] -= 0.095F * posed;
        rig[14] -= 0.056F * posed;
        rig[19] += 0.061F * posed;
        rig[29] -= 0.041F * posed;

        // Hand target on the door, expressed in the runner's tipped local frame.
        float worldX = (1.0F - strike) * 0.045F * (1.0F - lower) + -563.055F - runner.x;
        float worldZ = 264.4665F - 0.2175F * strike
            + 0.074F * lower - runner.z;
        float worldY = 0.305F * raise + 16.485F + 0.026F * strike - 0.24F * lower
            - runner.y;
        float sinYaw = (float) Math.sin(runner.heading);
        float cosYaw = (float) Math.cos(runner.heading);
        float sinTip = (float) Math.sin(-runner.tip);
        float cosTip = (float) Math.cos(runner.tip);
        float right = -sinYaw * worldX + cosYaw * worldZ;
        float lifted = worldY - (Math.max(0.0F, 0.13F * sinTip - 0.1F)
            + 0.065F * sinTip * (1.0F - rig[31]));

        hands[0] = cosYaw * worldX + sinYaw * worldZ;
        hands[1] = cosTip * lifted + sinTip * right;
        hands[2] = -sinTip * lifted + cosTip * right;
        // Weight for the hand target, equal to the arm-raised amount.
        hands[3] = posed;
    }

    /**
     * Objective text follows the stage: finished dialogue, then all three knocks counted, then
     * within knocking reach, otherwise approach the door.
     */
    String doorObjective(Runner runner) {
        if (doorFinished()) return "Выйди из подъезда";
        if (knocks == KNOCKS_REQUIRED) return "Послушай у двери";
        return canKnock(runner) ? "Нажми на дверь трижды" : "Подойди к двери квартиры";
    }

    String doorAction(Runner runner) {
        if (!canKnock(runner)) return null;
        return "Постучать";
    }

    String doorCaption() {
        // Grisha's line shows for all of cue 4. Seryoga's line shows during cue 5 until
        // doorFinished, after which no caption is shown.
        if (doorCue == GRISHA_RESPONSE) return GRISHA_LINE;
        if (doorCue == SERYOGA_RESPONSE && !doorFinished()) return SERYOGA_LINE;
        return null;
    }

    float doorAudioLevel(Runner runner) {
        // Sound only plays once the fight is won and before the third knock contact.
        if (remaining != 0 || doorCue >= KNOCKS_REQUIRED
            || runner.world != world || runner.fallen) return 0.0F;
        float doorDistance = (float) Math.sqrt(distanceToDoorSquared(runner));
        // Loudness runs linearly from 0 at 3.65 m to 1 at 0.55 m, then is squared and scaled. At
        // 2.1 m: 1.55 / 3.1 = 0.5, giving 0.67 × 0.25 = 0.1675.
        float loudness = Math.max(0.0F, Math.min(1.0F,
            (DOOR_HEARING - doorDistance) / 3.1000001F));
        return 0.67F * loudness * loudness;
    }

    int doorCue() {
        return doorCue;
    }

    DoorTarget doorTarget(Runner runner, float[] viewProjection) {
        // A target is built only while knocking is allowed, using the current view-projection
        // matrix.
        return canKnock(runner) ? new DoorTarget(viewProjection) : null;
    }

    private boolean canKnock(Runner runner) {
        // While a knock is pending the distance check is skipped, so further presses are accepted
        // as the runner walks into the stance. Knocks are capped at three.
        return remaining == 0 && knocks < KNOCKS_REQUIRED
            && runner.world == world && runner.grounded && !runner.fallen
            && (knocking()
                || distanceToDoorSquared(runner)
                <= DOOR_REACH * DOOR_REACH);
    }

    private static float distanceToDoorSquared(Runner runner) {
        float dx = runner.x - CENTER_X;
        float dz = runner.z - DOOR_Z;
        return dx * dx + dz * dz;
    }

    private boolean doorFinished() {
        // The scene ends SERYOGA_SECONDS after cue 5 begins.
        return doorCue == SERYOGA_RESPONSE
            && dialogueTime >= SERYOGA_SECONDS;
    }

    private void advanceDoor(float dt) {
        // The caption stages return early: Grisha's line runs GRISHA_SECONDS, then dialogueTime
        // restarts for Seryoga's line and stops advancing once finished.
        if (doorCue >= GRISHA_RESPONSE) {
            if (doorFinished()) return;
            dialogueTime += dt;
            if (doorCue == GRISHA_RESPONSE
                && dialogueTime >= GRISHA_SECONDS) {
                dialogueTime = 0.0F;
                doorCue = SERYOGA_RESPONSE;
            }
            return;
        }
        // After the third contact, the first reply waits RESPONSE_PAUSE. The knock branch below
        // still finishes the third animation in the same frames.
        if (doorCue == KNOCKS_REQUIRED) {
            responseTime += dt;
            if (responseTime >= RESPONSE_PAUSE) doorCue = GRISHA_RESPONSE;
        }
        if (knockAge < 0.0F) return;
        float previous = knockAge;
        knockAge += dt;
        // Contact is detected on the crossing frame, and knockAge is snapped to KNOCK_CONTACT so a
        // long frame cannot skip the cue or its pose. With doorCue still behind knocks after the
        // reset to -1, stepDoor starts the next knock.
        if (previous < KNOCK_CONTACT && knockAge >= KNOCK_CONTACT) {
            doorCue++;
            knockAge = KNOCK_CONTACT;
        }
        if (knockAge >= KNOCK_END) knockAge = -1.0F;
    }

    void step(float dt, Runner runner, HeroVitals vitals, HeroMelee melee) {
        // Skips zero, negative, NaN and infinite steps, and other worlds; long frames are clamped
        // to 0.1 s.
        if (!(dt > 0.0F) || !Float.isFinite(dt) || runner.world != world) return;
        dt = Math.min(dt, 0.1F);
        vitals.advance(dt);
        attackSpacing = Math.max(0.0F, attackSpacing - dt);
        // Attacks are offered before updates so that a new windup advances in this same frame.
        if (fighting() && vitals.alive() && !runner.fallen)
            offerAttack(runner);
        for (Opponent opponent : opponents)
            if (opponent.actor != null) update(opponent, runner, vitals, melee, dt);
        // The NPC system steps after every opponent has set its targets and pose values.
        cast.step(dt, runner.x, runner.y, runner.z, false);
        advanceDoor(dt);
    }

    /**
     * Picks the nearest opponent inside melee reach. Defeated and staggered opponents are skipped,
     * so each stagger absorbs only one punch.
     */
    private boolean landPunch(Runner runner, float radius, int damage) {
        float nearest = Float.POSITIVE_INFINITY;
        Opponent target = null;
        for (Opponent opponent : opponents) {
            if (opponent.health == 0 || opponent.motion == Motion.HURT) continue;
            NpcSystem.Actor actor = opponent.actor;
            if (!NpcSystem.inMeleeReach(runner, actor, radius)) continue;
            float dx = actor.x - runner.x, dz = actor.z - runner.z;
            float distance = dx * dx + dz * dz;
            if (distance < nearest) {
                nearest = distance;
                target = opponent;
            }
        }
        if (target == null) return false;
        strike(target, runner.x, runner.z, damage, PUNCH_STAGGER);
        return true;
    }

    private boolean landArea(Runner runner, float radius, int damage) {
        // Rejects airborne or fallen heroes, non-positive damage, and a non-finite or non-positive
        // radius before testing.
        if (runner.world != world || !runner.grounded || runner.fallen
            || damage <= 0 || !(radius > 0.0F) || !Float.isFinite(radius)
            || !world.walkable(runner.x, runner.z, runner.y)) return false;
        // Unlike the single-target hits, this strikes every opponent in reach whose path is clear,
        // including staggered ones.
        boolean hit = false;
        for (Opponent opponent : opponents) {
            NpcSystem.Actor actor = opponent.actor;
            if (opponent.health == 0 || !cast.storyActorInReach(actor, runner, radius)
                || !clearImpactPath(runner, actor))
                continue;
            strike(opponent, runner.x, runner.z, damage, IMPACT_STAGGER);
            hit = true;
        }
        return hit;
    }

    private boolean clearImpactPath(Runner runner, NpcSystem.Actor actor) {
        float dx = actor.x - runner.x, dz = actor.z - runner.z;
        // Samples the segment every 0.2 m or less, excluding the start point. A 0.9 m gap gives 5
        // probes at t = 0.2 … 1.0, each 0.11 wide at 0.55 above the runner's feet.
        int samples = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / 0.2F));
        for (int n = 1; n <= samples; n++) {
            float t = (float) n / samples;
            if (blocks(runner.x + t * dx, runner.z + t * dz,
                0.11F, runner.y + 0.55F)) return false;
        }
        return true;
    }

    private boolean landBlade(float heroX, float heroY, float heroZ,
                              float bladeX, float bladeY, float bladeZ, float radius) {
        // Squared ground distances are compared in double. The nearest opponent the blade overlaps
        // takes the hit, and its stagger direction comes from the hero, not the blade.
        double nearest = Double.POSITIVE_INFINITY;
        Opponent target = null;
        for (Opponent opponent : opponents) {
            if (opponent.health == 0 || opponent.motion == Motion.HURT) continue;
            NpcSystem.Actor actor = opponent.actor;
            double dx = (double) actor.x - bladeX, dz = (double) actor.z - bladeZ;
            double distance = dx * dx + dz * dz;
            if (distance < nearest
                && NpcSystem.bladeOverlaps(actor, distance, bladeY, radius)) {
                nearest = distance;
                target = opponent;
            }
        }
        if (target == null) return false;
        strike(target, heroX, heroZ, BLADE_DAMAGE, BLADE_STAGGER);
        return true;
    }

    private void strike(Opponent opponent, float attackerX, float attackerZ,
                        int damage, float stagger) {
        // Any hit starts the fight, even before the approach trigger.
        if (!provoked) startFight();
        NpcSystem.Actor actor = opponent.actor;
        // Hitting the grabbing opponent releases the hero.
        if (holding == opponent) holding = null;
        cast.stopStoryActor(actor);
        actor.storyGrapple = 0.0F;
        actor.storyCheer = 0.0F;
        actor.attackPose = 0.0F;
        opponent.age = 0.0F;
        // Current height is kept so that the stagger and fall ease down from it.
        opponent.lift = Math.max(0.0F, actor.y - FLOOR);
        opponent.health = Math.max(0, opponent.health - damage);
        if (opponent.health == 0) {
            remaining--;
            actor.state = NpcSystem.State.DOWN;
            opponent.motion = Motion.DEFEATED;
            // fallTurn is the wrapped turn, within (-π, π], that brings the body to face against
            // the chosen impact direction; DEFEATED eases it in over 0.31 s.
            chooseFallDirection(actor, attackerX, attackerZ);
            opponent.fallHeading = actor.heading;
            float turn = (float) Math.atan2(-actor.impactX, actor.impactZ)
                - actor.heading;
            opponent.fallTurn = (float) Math.atan2(Math.sin(turn), Math.cos(turn));
        } else {
            actor.state = NpcSystem.State.STAGGER;
            opponent.motion = Motion.HURT;
            opponent.hurtDuration = stagger;
        }
    }

    private void startFight() {
        // Puts every opponent into chase with a guard value.
        provoked = true;
        for (Opponent opponent : opponents) {
            opponent.motion = Motion.CHASE;
            opponent.actor.state = NpcSystem.State.CHASE;
            opponent.actor.guard = 0.55F;
        }
    }

    private void update(Opponent opponent, Runner runner,
                        HeroVitals vitals, HeroMelee melee, float dt) {
        // Once the fall clip has finished, a defeated opponent is frozen and costs nothing per
        // frame.
        if (opponent.motion == Motion.DEFEATED && opponent.age >= DEFEAT) return;
        NpcSystem.Actor actor = opponent.actor;
        opponent.age += dt;
        switch (opponent.motion) {
            case NEUTRAL -> cast.faceStoryActor(actor, runner);
            case CHASE -> {
                if (vitals.alive()) chase(opponent, runner, dt);
                else cast.stopStoryActor(actor);
            }
            case WINDUP -> {
                if (!vitals.alive() || runner.fallen) recover(opponent);
                else {
                    // Tracks the runner only for the first two thirds of the windup, so the attack
                    // direction is locked before launch.
                    if (opponent.age <= opponent.attack.windup * 0.67F)
                        cast.faceStoryActor(actor, runner);
                    // Windup pose ramps toward -1 through the ease.
                    actor.attackPose = -ease(opponent.age / opponent.attack.windup);
                    if (opponent.age >= opponent.attack.windup) launch(opponent, runner);
                }
            }
            case ATTACK -> {
                if (opponent.attack == Attack.DIVE)
                    lunge(opponent, runner, vitals, melee, dt);
                else standingStrike(opponent, runner, vitals, melee, dt);
            }
            case GRAB -> cling(opponent, runner, vitals, dt);
            case RECOVER -> {
                float t = opponent.age / opponent.attack.recovery;
                // Any remaining lift drops to the floor over 0.22 s, and cooldown after recovery
                // is 0.11 s.
                float slide = ease(opponent.age / 0.22F);
                actor.y = FLOOR + opponent.lift * (1.0F - slide);
                actor.attackPose = 0.3F * (1.0F - ease(t));
                if (opponent.age >= opponent.attack.recovery)
                    resume(opponent, 0.11F);
            }
            case HURT -> {
                float t = opponent.age / opponent.hurtDuration;
                float relief = ease(t);
                // Lift, startle and crouch relax together over the stagger, and cooldown
                // afterwards is 0.24 s.
                actor.y = FLOOR + opponent.lift * (1.0F - relief);
                actor.startle = 0.88F * (1.0F - relief);
                actor.storyCrouch = 0.28F * (1.0F - relief);
                if (opponent.age >= opponent.hurtDuration) resume(opponent, 0.24F);
            }
            case DEFEATED -> {
                // Age is capped so the clamped phase and heading settle on their final values.
                opponent.age = Math.min(opponent.age, DEFEAT);
                float phase = opponent.age / DEFEAT;
                float collapse = sample(Clip.FALL, phase, FALL_TILT);
                actor.y = FLOOR + opponent.lift * (1.0F - collapse);
                actor.heading = opponent.fallHeading + opponent.fallTurn
                    * ease(opponent.age / 0.31F);
                actor.fall = collapse;
                actor.startle = 0.76F * (1.0F - collapse);
            }
        }
        updatePose(opponent, dt);
    }

    private void chase(Opponent opponent, Runner runner, float dt) {
        NpcSystem.Actor actor = opponent.actor;
        // Cooldown only counts down while chasing.
        opponent.cooldown = Math.max(0.0F, opponent.cooldown - dt);
        float dx = runner.x - actor.x, dz = runner.z - actor.z;
        float distance = (float) Math.hypot(dx, dz);
        float preferred = 0.74F;
        // Closer than 0.74 m, the opponent stops and just faces the runner.
        if (distance <= preferred) {
            cast.stopStoryActor(actor);
            cast.faceStoryActor(actor, runner);
            return;
        }
        float beforeX = actor.x, beforeZ = actor.z;
        float side = (actor.storySpectator & 1) == 0 ? -1.0F : 1.0F;
        // Even slots flank to one side and odd slots to the other, offset perpendicular to the
        // line to the runner. The offset grows to 0.36 m at 0.8 m beyond the preferred distance
        // (1.54 m total) and shrinks to 0 on arrival.
        float flank = side * 0.36F * ease((distance - preferred) / 0.8F);
        float targetX = clampRoomX(runner.x + runner.vx * 0.12F - flank * dz / distance);
        float targetZ = runner.z + runner.vz * 0.12F + flank * dx / distance;
        cast.moveStoryActor(actor, targetX, targetZ, 4.05F, dt, runner);
        // Blocked: try a side lane next to the runner, then step sideways.
        if (actor.x == beforeX && actor.z == beforeZ) {
            side = (actor.storySpectator & 1) == 0 ? -1.02F : 1.02F;
            targetX = clampRoomX(runner.x + side);
            if (Math.abs(targetX - actor.x) < 0.2F) targetX = clampRoomX(runner.x - side);
            cast.moveStoryActor(actor, targetX, runner.z, 3.55F, dt, runner);
            if (actor.x == beforeX && actor.z == beforeZ)
                cast.moveStoryActor(actor, clampRoomX(actor.x - side), actor.z,
                    3.1F, dt, runner);
        }
    }

    private void offerAttack(Runner runner) {
        // At most two opponents wind up, strike or grab at once, and starts are spaced by
        // ATTACK_SPACING.
        if (attackSpacing > 0.0F || activeAttacks() >= 2) return;
        for (int step = 0; step < opponents.length; step++) {
            int index = (nextAttacker + step) % opponents.length;
            Opponent opponent = opponents[index];
            if (opponent.motion != Motion.CHASE || opponent.cooldown > 0.0F) continue;
            Attack attack = opponent.nextAttack;
            // DIVE is held back during a grab, since a landed dive starts another grab.
            if (attack == Attack.DIVE && holding != null) continue;
            if (!cast.storyActorInReach(opponent.actor, runner, attack.range)) continue;
            opponent.attack = attack;
            // Attacks cycle DIVE → SLAP → SIDE → DIVE, and SLAP goes straight to DIVE without side
            // clips. A slot opening with SLAP runs SLAP, SIDE, DIVE, SLAP.
            opponent.nextAttack = attack == Attack.DIVE ? Attack.SLAP
                : attack == Attack.SLAP && hasSideMoves() ? Attack.SIDE : Attack.DIVE;
            // Round-robin continues after the chosen slot so attackers alternate.
            nextAttacker = (index + 1) % opponents.length;
            attackSpacing = ATTACK_SPACING;
            opponent.motion = Motion.WINDUP;
            opponent.age = 0.0F;
            opponent.actor.state = NpcSystem.State.WINDUP;
            cast.stopStoryActor(opponent.actor);
            cast.faceStoryActor(opponent.actor, runner);
            return;
        }
    }

    private int activeAttacks() {
        int count = 0;
        for (Opponent opponent : opponents)
            if (opponent.motion == Motion.WINDUP || opponent.motion == Motion.ATTACK
                || opponent.motion == Motion.GRAB) count++;
        return count;
    }

    private void launch(Opponent opponent, Runner runner) {
        NpcSystem.Actor actor = opponent.actor;
        float distance = (float) Math.hypot(runner.x - actor.x, runner.z - actor.z);
        opponent.attackHeading = actor.heading;
        // Direction follows the locked windup heading, with heading h pointing along (sin h, −cos
        // h).
        opponent.directionX = (float) Math.sin(opponent.attackHeading);
        opponent.directionZ = -(float) Math.cos(opponent.attackHeading);
        float maxForward = opponent.attack == Attack.DIVE ? 1.9F
            : opponent.attack == Attack.SIDE ? 0.58F : 0.24F;
        float stopBefore = opponent.attack == Attack.DIVE || opponent.attack == Attack.SIDE
            ? 0.63F : 0.7F;
        float side = opponent.attack == Attack.SIDE ? 0.42F : 0.0F;
        // Forward travel stops short of the runner, clamped to [0, max]. A DIVE at 2.0 m travels
        // 2.0 − 0.63 = 1.37 m. SIDE adds 0.42 m perpendicular.
        float forward = Math.max(0.0F, Math.min(maxForward, distance - stopBefore));
        opponent.goalX = clampRoomX(actor.x + opponent.directionX * forward
            - opponent.directionZ * side);
        opponent.goalZ = actor.z + opponent.directionZ * forward
            + opponent.directionX * side;
        opponent.age = 0.0F;
        opponent.motion = Motion.ATTACK;
        float travel = (float) Math.hypot(opponent.goalX - actor.x, opponent.goalZ - actor.z);
        // Speed is set to cover the travel within the strike time plus 0.55, capped at 5.4. For
        // the 1.37 m dive: 1.37 / 0.43 + 0.55 ≈ 3.74.
        actor.speed = Math.min(5.4F, travel / opponent.attack.strike + 0.55F);
    }

    private void lunge(Opponent opponent, Runner runner,
                       HeroVitals vitals, HeroMelee melee, float dt) {
        NpcSystem.Actor actor = opponent.actor;
        float phase = Math.min(1.0F, opponent.age / Attack.DIVE.strike);
        // y goes back to FLOOR before moving so the NPC system moves the actor at floor height;
        // the clip lift is applied afterwards.
        actor.y = FLOOR;
        cast.moveStoryActor(actor, opponent.goalX, opponent.goalZ, 5.4F, dt, runner);
        actor.y = FLOOR + sample(Clip.DIVE, phase, ROOT_LIFT);
        actor.attackPose = 0.7F;
        // A hit can land only between 45% and 92% of the dive, and not while someone already holds
        // the hero.
        if (holding == null && phase >= 0.45F && phase <= 0.92F
            && inAttackReach(opponent, runner, LUNGE_REACH)) {
            if (melee.blocks(runner, actor.x, actor.z)) {
                recover(opponent);
                return;
            }
            // A landed dive that leaves the hero alive becomes a grab. If vitals refuses the
            // damage, the dive simply continues.
            if (damageHero(actor, runner, vitals) && vitals.alive()) {
                holding = opponent;
                escapeTaps = 0;
                nextGrabHit = GRAB_DAMAGE_INTERVAL;
                opponent.lift = actor.y - FLOOR;
                opponent.motion = Motion.GRAB;
                opponent.age = 0.0F;
                return;
            }
        }
        // The dive ends when its clip completes or the hero is dead.
        if (phase < 1.0F && vitals.alive()) return;
        recover(opponent);
    }

    private void standingStrike(Opponent opponent, Runner runner,
                                HeroVitals vitals, HeroMelee melee, float dt) {
        NpcSystem.Actor actor = opponent.actor;
        boolean sweep = opponent.attack == Attack.SIDE;
        // Damage is checked once, on the frame the age crosses the impact time: 0.17 s for SIDE,
        // 0.13 s for SLAP.
        float impact = sweep ? 0.17F : 0.13F;
        float reach = sweep ? 1.12F : 0.93F;
        actor.y = FLOOR;
        cast.moveStoryActor(actor, opponent.goalX, opponent.goalZ,
            sweep ? 3.25F : 2.3F, dt, runner);
        // Heading is held on the locked attack direction while moving.
        actor.heading = opponent.attackHeading;
        if (sweep)
            actor.y = FLOOR + sample(Clip.SIDE_SWEEP,
                opponent.age / Attack.SIDE.strike, ROOT_LIFT);
        actor.attackPose = 0.56F;
        float previous = opponent.age - dt;
        if (previous < impact && opponent.age >= impact
            && inAttackReach(opponent, runner, reach)
            && !melee.blocks(runner, actor.x, actor.z))
            damageHero(actor, runner, vitals);
        if (opponent.age < opponent.attack.strike && vitals.alive()) return;
        recover(opponent);
    }

    private static boolean inAttackReach(Opponent opponent, Runner runner,
                                         float maximum) {
        NpcSystem.Actor actor = opponent.actor;
        float dx = runner.x - actor.x, dz = runner.z - actor.z;
        float maximumSquared = maximum * maximum;
        // Requires a grounded, upright runner within 0.64 vertically and within the given radius.
        // The runner must also lie in a forward cone: a dot product of at least 0.55 × distance,
        // which is about 56.6° either side of the attack direction.
        return runner.grounded && !runner.fallen && Math.abs(runner.y - actor.y) <= 0.64F
            && dx * dx + dz * dz <= maximumSquared
            && opponent.directionX * dx + opponent.directionZ * dz
            >= Math.sqrt(dx * dx + dz * dz) * 0.55F;
    }

    private void cling(Opponent opponent, Runner runner,
                       HeroVitals vitals, float dt) {
        NpcSystem.Actor actor = opponent.actor;
        // Grab ends after GRAB_DURATION or on death. Ticks at 0.68 and 1.36 s give two damage hits
        // per full grab.
        if (!vitals.alive() || opponent.age >= GRAB_DURATION) {
            recover(opponent);
            return;
        }
        actor.y = FLOOR;
        // Keeps the grabber 0.65 m from the runner on its own side of the attack direction.
        cast.moveStoryActor(actor,
            runner.x - opponent.directionX * 0.65F,
            runner.z - opponent.directionZ * 0.65F, 4.1F, dt, runner);
        actor.y = FLOOR + opponent.lift
            * (1.0F - ease(opponent.age / 0.24F));
        cast.faceStoryActor(actor, runner);
        actor.attackPose = 0.54F;
        if (opponent.age >= nextGrabHit) {
            nextGrabHit += GRAB_DAMAGE_INTERVAL;
            damageHero(actor, runner, vitals);
            if (!vitals.alive()) recover(opponent);
        }
    }

    private static boolean damageHero(NpcSystem.Actor attacker, Runner runner,
                                      HeroVitals vitals) {
        // Returns false when vitals refuses the damage, leaving the runner untouched.
        if (!vitals.damage(CONTACT_DAMAGE)) return false;
        runner.compression = Math.max(runner.compression, 0.32F);
        // A lethal hit knocks the runner down away from the attacker.
        if (!vitals.alive()) runner.collapseAwayFrom(attacker.x, attacker.z);
        return true;
    }

    private void recover(Opponent opponent) {
        // Releasing here keeps holding pointing only at an opponent that is in GRAB.
        if (holding == opponent) holding = null;
        opponent.motion = Motion.RECOVER;
        opponent.age = 0.0F;
        NpcSystem.Actor actor = opponent.actor;
        // Current height is kept so RECOVER can ease it down.
        opponent.lift = Math.max(0.0F, actor.y - FLOOR);
        actor.state = NpcSystem.State.RECOVERY;
        actor.storyGrapple = 0.0F;
        cast.stopStoryActor(actor);
    }

    private static void resume(Opponent opponent, float delay) {
        NpcSystem.Actor actor = opponent.actor;
        actor.state = NpcSystem.State.CHASE;
        actor.attackPose = 0.0F;
        actor.storyCrouch = 0.0F;
        actor.startle = 0.0F;
        opponent.motion = Motion.CHASE;
        // Cooldown is staggered by slot. Slot 4 after a stagger gets 0.24 + 4 × 0.025 = 0.34 s.
        opponent.cooldown = delay + actor.storySpectator * 0.025F;
    }

    private void chooseFallDirection(NpcSystem.Actor actor,
                                     float attackerX, float attackerZ) {
        float dx = actor.x - attackerX, dz = actor.z - attackerZ;
        float length = (float) Math.hypot(dx, dz);
        // Pushes away from the attacker. When the two are almost at the same spot, it uses the
        // vector opposite the actor's facing instead.
        actor.impactX = length > 0.01F ? dx / length : -(float) Math.sin(actor.heading);
        actor.impactZ = length > 0.01F ? dz / length : (float) Math.cos(actor.heading);
        float safeX = actor.x + actor.impactX * 1.78F;
        float safeZ = actor.z + actor.impactZ * 1.78F;
        // Fall along the hall instead when the body would land in a wall.
        if (!world.walkable(safeX, safeZ, FLOOR)
            || World.near(world.boundary, safeX, safeZ, 0.22F)) {
            actor.impactX = 0.0F;
            actor.impactZ = actor.z < CENTER_Z ? 1.0F : -1.0F;
        }
    }

    private void updatePose(Opponent opponent, float dt) {
        // NEUTRAL, CHASE and HURT have no clip, so the pose weight fades out during them.
        Clip desired = null;
        float phase = 0.0F;
        switch (opponent.motion) {
            case WINDUP -> {
                desired = opponent.attack.ready;
                phase = opponent.age / opponent.attack.windup;
            }
            case ATTACK -> {
                desired = opponent.attack.active;
                phase = opponent.age / opponent.attack.strike;
            }
            case GRAB -> {
                desired = Clip.HOLD;
                phase = opponent.age / GRAB_DURATION;
            }
            case RECOVER -> {
                desired = opponent.attack.settle;
                phase = opponent.age / opponent.attack.recovery;
            }
            case DEFEATED -> {
                desired = Clip.FALL;
                phase = opponent.age / DEFEAT;
            }
            default -> { }
        }
        // On a clip change, the current pose and weight are saved as the crossfade source, and the
        // crossfade restarts.
        if (desired != opponent.poseClip) {
            opponent.poseClip = desired;
            opponent.poseAge = 0.0F;
            opponent.previousWeight = opponent.poseWeight;
            System.arraycopy(opponent.pose, 0, opponent.previousPose, 0,
                POSE_CHANNELS);
        }
        // Nothing to do once fully faded out with no clip requested.
        if (desired == null && opponent.poseWeight == 0.0F) return;
        opponent.poseAge = Math.min(POSE_BLEND,
            opponent.poseAge + dt);
        float blend = ease(opponent.poseAge / POSE_BLEND);
        if (desired == null) {
            opponent.poseWeight = opponent.previousWeight * (1.0F - blend);
            return;
        }
        opponent.poseWeight = mix(opponent.previousWeight, 1.0F, blend);
        float[] clip = clips[desired.ordinal()];
        float frame = poseFrame(clip, phase);
        for (int channel = 0; channel < POSE_CHANNELS; channel++) {
            float current = interpolate(clip, frame, channel);
            // Fading in from zero weight uses the new clip directly, since the previous pose array
            // may hold stale values.
            opponent.pose[channel] = opponent.previousWeight == 0.0F
                ? current : mix(opponent.previousPose[channel], current, blend);
        }
    }

    void applyOpponentPose(NpcSystem.Actor actor, float[] head, float[] arm) {
        // Arm outputs are cleared first, so every early return leaves them neutral.
        arm[0] = 0.0F;
        arm[1] = 0.0F;
        arm[2] = 0.0F;
        arm[3] = 0.0F;
        arm[4] = 0.0F;
        int slot = actor.storySpectator;
        // Maps the actor back through its slot and ignores actors that no longer match, such as
        // ones from an earlier run.
        if (slot < 0 || slot >= opponents.length) return;
        Opponent opponent = opponents[slot];
        float weight = opponent.poseWeight;
        if (opponent.actor != actor || weight <= 0.0F) return;
        float[] pose = opponent.pose;
        if (opponent.motion == Motion.DEFEATED)
            head[1] += sample(Clip.FALL, opponent.age / DEFEAT, ROOT_LIFT);
        head[5] = mix(head[5], pose[0], weight);
        for (int pair = 0; pair < POSE_ROTATION.length; pair++) {
            int index = POSE_ROTATION[pair];
            float desired = pose[pair + 1];
            // At partial weight, the clip angle is blended with the angle currently encoded in the
            // head pair, then written back as cos and sin.
            if (weight < 1.0F)
                desired = mix((float) Math.atan2(head[index + 1], head[index]),
                    desired, weight);
            head[index] = (float) Math.cos(desired);
            head[index + 1] = (float) Math.sin(desired);
        }
        arm[0] = pose[11] * weight;
        arm[1] = pose[12] * weight;
        arm[2] = pose[13] * weight;
        arm[3] = actor.fall * -0.42F * weight;
        arm[4] = pose[14] * weight;
    }

    private float sample(Clip name, float phase, int channel) {
        float[] clip = clips[name.ordinal()];
        float frame = poseFrame(clip, phase);
        return interpolate(clip, frame, channel);
    }

    private static float poseFrame(float[] clip, float phase) {
        // Phase is clamped to [0, 1] and scaled to a frame position. A 5-frame clip at phase 0.6
        // gives 0.6 × 4 = 2.4.
        return Math.max(0.0F, Math.min(1.0F, phase))
            * (clip.length / POSE_CHANNELS - 1);
    }

    private static float interpolate(float[] clip, float frame, int channel) {
        int key = (int) frame;
        int index = key * POSE_CHANNELS + channel;
        // Blends a key frame with the next one. At the last frame, the next index is clamped to
        // the same value, so phase 1 returns the final frame exactly.
        return mix(clip[index], clip[Math.min(index + POSE_CHANNELS,
            clip.length - POSE_CHANNELS + channel)], frame - key);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float[][] loadPoses(Context context) throws IOException {
        float[][] poses;
        try (DataInputStream input = new DataInputStream(
            new BufferedInputStream(context.getAssets()
                .open("grisha-hall-poses.bin")))) {
            // Header: magic, clip count (with or without side moves), channels per frame.
            int format = input.readInt();
            int count = input.readUnsignedShort();
            // The clip count must equal the ordinal of SIDE_READY (8 clips) or the full Clip count
            // (11). The channel count must be 17, with each value read big-endian by
            // DataInputStream.
            if (format != 0x47485031
                || count != Clip.SIDE_READY.ordinal() && count != Clip.values().length
                || input.readUnsignedShort() != POSE_CHANNELS)
                throw new IOException("Invalid Grisha hall pose table");
            poses = new float[count][];
            for (int c = 0; c < poses.length; c++) {
                int frames = input.readUnsignedShort();
                // Each clip needs 2 to 120 frames, so poseFrame always has at least one interval.
                if (frames < 2 || frames > 120)
                    throw new IOException("Invalid Grisha hall pose count");
                float[] clip = new float[frames * POSE_CHANNELS];
                for (int i = 0; i < clip.length; i++) {
                    clip[i] = input.readFloat();
                    if (!Float.isFinite(clip[i]))
                        throw new IOException("Nonfinite Grisha hall pose");
                }
                poses[c] = clip;
            }
            // Trailing bytes fail the load, as does any non-finite value.
            if (input.read() != -1)
                throw new IOException("Unexpected data in Grisha hall poses");
        }
        return poses;
    }

    void applyGrabPose(float[] arm) {
        if (holding == null) return;
        // Sways at 17 rad/s with amplitude 0.05, driven by the grabber's age.
        float sway = (float) Math.sin(holding.age * 17.0F) * 0.05F;
        arm[12] -= 0.19F;
        arm[13] += sway;
        arm[16] = 0.71F + sway;
        arm[20] = 0.73F - sway;
        arm[21] = 1.4F;
        arm[17] = 1.4F;
    }

    private boolean hasSideMoves() {
        // True only when the 11-clip table was loaded.
        return clips.length > Clip.SIDE_READY.ordinal();
    }

    private float clampRoomX(float x) {
        return Math.max(laneMinX, Math.min(laneMaxX, x));
    }

    /**
     * Smoothstep on the input clamped to [0, 1]. For example, 0.5 maps to 0.5, and 0.25 maps to
     * 0.15625.
     */
    private static float ease(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        return t * t * (3.0F - 2.0F * t);
    }

    private enum Motion {
        NEUTRAL, CHASE, WINDUP, ATTACK, GRAB, RECOVER, HURT, DEFEATED
    }

    /**
     * range is how close the runner must be for the attack to be offered. windup, strike and
     * recovery are phase durations in seconds, and the three clips play in those phases.
     */
    private enum Attack {
        DIVE(2.46F, 0.33F, 0.43F, 0.34F, Clip.DIVE_READY, Clip.DIVE, Clip.DIVE_RECOVER),
        SLAP(1.04F, 0.27F, 0.27F, 0.29F, Clip.SLAP_READY, Clip.SLAP, Clip.SLAP_RECOVER),
        SIDE(1.48F, 0.34F, 0.32F, 0.34F, Clip.SIDE_READY, Clip.SIDE_SWEEP, Clip.SIDE_RECOVER);

        final float range, windup, strike, recovery;
        final Clip ready, active, settle;

        Attack(float range, float windup, float strike, float recovery,
               Clip ready, Clip active, Clip settle) {
            this.range = range; this.windup = windup; this.strike = strike;
            this.recovery = recovery; this.ready = ready; this.active = active;
            this.settle = settle;
        }
    }

    /**
     * Order must match the clip order in the pose file. The SIDE clips come last so an 8-clip file
     * can leave them out.
     */
    private enum Clip {
        DIVE_READY, DIVE, HOLD, DIVE_RECOVER,
        SLAP_READY, SLAP, SLAP_RECOVER, FALL,
        SIDE_READY, SIDE_SWEEP, SIDE_RECOVER
    }

    // Screen-space hit test against the door rectangle.
    static final class DoorTarget {
        /**
         * Three coefficients per clip-space row: one for local x along the world x axis, one for
         * local y along the world y axis, and a constant for the door centre on the plane z =
         * DOOR_Z.
         */
        private final float[] plane = new float[12];

        /**
         * Reads viewProjection as a column-major 4×4 matrix, where row r uses indices r, r+4, r+8
         * and r+12.
         */
        private DoorTarget(float[] viewProjection) {
            for (int row = 0; row < 4; row++) {
                plane[row * 3] = viewProjection[row];
                plane[row * 3 + 1] = viewProjection[row + 4];
                plane[row * 3 + 2] = viewProjection[row] * CENTER_X
                    + viewProjection[row + 4] * DOOR_Y
                    + viewProjection[row + 8] * DOOR_Z + viewProjection[row + 12];
            }
        }

        /**
         * Takes screen coordinates in [0, 1] with y pointing down, converts them to clip space,
         * and solves the two projection equations for the local door point by Cramer's rule. The
         * hit also requires the point to lie in front of the camera and within the depth range.
         */
        boolean hits(float screenX, float screenY) {
            if (screenX < 0.0F || screenX > 1.0F || screenY < 0.0F || screenY > 1.0F)
                return false;
            float clipX = screenX * 2.0F - 1.0F;
            float clipY = 1.0F - 2.0F * screenY;
            float a = plane[0] - plane[9] * clipX;
            float b = plane[1] - plane[10] * clipX;
            float c = plane[3] - plane[9] * clipY;
            float d = plane[4] - plane[10] * clipY;
            float e = plane[11] * clipX - plane[2];
            float f = plane[11] * clipY - plane[5];
            float determinant = a * d - b * c;
            // A near-zero determinant means the door is seen edge-on, and that counts as a miss.
            if (Math.abs(determinant) < 0.00001F) return false;
            float localX = (e * d - b * f) / determinant;
            float localY = (a * f - e * c) / determinant;
            float clipW = plane[9] * localX + plane[10] * localY + plane[11];
            float clipZ = plane[6] * localX + plane[7] * localY + plane[8];
            return Math.abs(localX) <= DOOR_HALF_WIDTH
                && Math.abs(localY) <= DOOR_HALF_HEIGHT
                && clipW > 0.0F && clipZ >= -clipW && clipZ <= clipW;
        }
    }

    /**
     * Mutable per-slot state, reset by enter() and reused across runs.
     */
    private static final class Opponent {
        NpcSystem.Actor actor;
        Motion motion;
        Attack attack;
        Attack nextAttack;
        int health;
        /**
         * Seconds in the current motion; reset at most transitions.
         */
        float age;
        float hurtDuration;
        float cooldown;
        /**
         * Height above FLOOR captured at a transition and eased back to zero.
         */
        float lift;
        float goalX;
        float goalZ;
        /**
         * Unit attack direction fixed at launch; also used for the reach cone and the grab offset.
         */
        float directionX;
        float directionZ;
        float attackHeading;
        float fallHeading;
        float fallTurn;
        Clip poseClip;
        float poseAge;
        float previousWeight;
        float poseWeight;
        final float[] pose = new float[POSE_CHANNELS];
        final float[] previousPose = new float[POSE_CHANNELS];
    }
}
