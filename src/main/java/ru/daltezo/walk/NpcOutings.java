/*
 * Runs one joint outing between the player and a single NPC companion as a phase machine. prepare
 * computes a Plan (destination, guide route and, for swimming, a shore transition) without
 * claiming the NPC, so several alternatives can be offered. begin commits one plan, stores the
 * companion and enters WALKING. The per-frame step then moves through READY and, depending on the
 * outing kind, ROOF and LEAP, SWIM or a player-triggered ACTIVITY, ending in FINISHED. Every path
 * ends in reset, which releases the companion. enter restarts the phase timers and rebuilds the
 * guidance view, and a one-shot conversation opener is scheduled near the end.
 */
package ru.daltezo.walk;

/** Один выполняемый совместный выход за раз; подготовленные альтернативы не занимают NPC. */
final class NpcOutings {
    private static final float CANAL_X = -47.9933f;
    private static final float CANAL_Z = 367.6419f;
    /**
     * REACH is the horizontal distance at which the player counts as standing next to the
     * companion. ROOF_LANE is only passed on to the RoofHaySite that drives the companion's leap.
     */
    private static final float REACH = 2.25f, ROOF_LANE = 0.78f;

    /**
     * Paths through the phases: WALK, JOG and WINDOW go WALKING, READY, FINISHED. HAY_LEAP goes
     * through ROOF and LEAP, SWIM goes through SWIM, and the remaining kinds reach ACTIVITY via
     * interact. phase is null while no outing runs.
     */
    enum Phase { WALKING, READY, ROOF, LEAP, ACTIVITY, SWIM, FINISHED }

    private final World world;
    private final NpcSystem npcs;
    private final NpcMobility mobility;
    private final WaterSystem water;
    private final SchoolElephant elephant;
    private final PoliceWindow window;
    private final RoofHaySite companionLeap;

    /**
     * Written only by enter and reset and read through guidance(). volatile makes a new view
     * visible to a thread that reads it.
     */
    private volatile NpcSystem.GuideView view;
    private Plan plan;
    private NpcSystem.Actor companion;
    /**
     * Kept so step and reset can check that npcs.find still returns this very actor object. A
     * replaced or removed NPC ends the outing.
     */
    private int companionId;
    private Phase phase;
    /**
     * age counts seconds in the current phase and away counts seconds the player has been out of
     * range; enter zeroes both. swimmingTogether counts seconds of real joint swimming.
     */
    private float age, away, swimmingTogether;
    private boolean heardWindow;
    private boolean openingStarted, openingPending;
    private float openingWait;
    private Runner rooftopRunner;

    NpcOutings(World world, NpcSystem npcs, NpcMobility mobility,
               WaterSystem water, SchoolElephant elephant, PoliceWindow window) {
        this.world = world;
        this.npcs = npcs;
        this.mobility = mobility;
        this.water = water;
        this.elephant = elephant;
        this.window = window;
        companionLeap = new RoofHaySite(world, ROOF_LANE);
    }

    /**
     * An outing left in FINISHED is cleared first so a new one can be planned. Returns null if a
     * companion is already held, the actor cannot be picked up, the water system owns the runner,
     * or the site for the kind is unavailable.
     */
    Plan prepare(NpcOuting kind, NpcSystem.Actor actor) {
        if (phase == Phase.FINISHED) reset();
        if (companion != null || !npcs.readyForPassengerPickup(actor) || water.ownsRunner()) {
            return null;
        }
        if (kind == NpcOuting.HAY_LEAP && !companionLeap.ready()) return null;
        if (kind == NpcOuting.ELEPHANT && !elephant.present) return null;
        if (kind == NpcOuting.SWIM) return findSwimmingApproach(actor);
        return planTo(kind, actor, destination(kind, actor), null);
    }

    /**
     * JOG and WALK choose their target by distance. For example, an actor 20 units from the
     * promenade point exceeds 18 and is sent there; one 5 units away is sent to the plaza instead,
     * so the walk always has somewhere to go.
     */
    private NpcNavigation.Destination destination(NpcOuting kind, NpcSystem.Actor actor) {
        return switch (kind) {
            case HAY_LEAP -> point("Подъезд у стога · Коновалова", 289.40f, 376.15f);
            case COFFEE -> point(NpcDailySite.PLAZA_CAFE.label,
                    NpcDailySite.PLAZA_CAFE.x, NpcDailySite.PLAZA_CAFE.z);
            case BENCH -> point(NpcDailySite.BENCH.label,
                    NpcDailySite.BENCH.x, NpcDailySite.BENCH.z + 1.06f);
            case STRETCH -> point("Площадка для разминки", -51.80f, 473.80f);
            case JOG -> distance(actor.x, actor.z, -102f, 479f) > 18f
                    ? point("Южный променад", -102f, 479f)
                    : point("Площадь перед Плазой", -48.18f, 465.26f);
            case WALK -> distance(actor.x, actor.z, CANAL_X, CANAL_Z) > 13f
                    ? point("Набережная Матисова канала", CANAL_X, CANAL_Z)
                    : point("Прогулка вдоль канала", -69.00f, 367.65f);
            case DANCE -> point("Площадь перед Плазой", -49.70f, 467.50f);
            case ELEPHANT -> point("Слон во дворе школы №547",
                    EasterEggCheckpoint.ELEPHANT.x, EasterEggCheckpoint.ELEPHANT.z);
            case WINDOW -> point("Светящееся окно отдела полиции", -208.55f, -214.33f);
            default -> throw new IllegalArgumentException(kind.name());
        };
    }

    private NpcNavigation.Destination point(String label, float x, float z) {
        // The height comes from world.floorNear at that x/z, so destinations sit on the local
        // floor.
        return new NpcNavigation.Destination(label, x, world.floorNear(x, z, 0), z);
    }

    /**
     * Tries each shore transition within radius 6 of a fixed point in the order returned.
     * Transitions that cannot be exited are skipped, and the first one whose landing point yields
     * a route becomes the plan.
     */
    private Plan findSwimmingApproach(NpcSystem.Actor actor) {
        for (WaterSystem.ShoreTransition shore : water.residentShoreTransitions(
                -49.079f, 347.195f, 6f)) {
            if (!shore.canExit) continue;
            Plan candidate = planTo(NpcOuting.SWIM, actor,
                    new NpcNavigation.Destination("Спуск к Матисову каналу",
                            shore.landX, shore.landY, shore.landZ), shore);
            if (candidate != null) return candidate;
        }
        return null;
    }

    private Plan planTo(NpcOuting kind, NpcSystem.Actor actor,
                        NpcNavigation.Destination target, WaterSystem.ShoreTransition swimShore) {
        // Walkability is checked before the more costly route search. A null route from npcs also
        // gives a null plan.
        if (!world.walkable(target.x, target.z, target.y)) return null;
        float[] route = npcs.routeForGuide(actor, target);
        return route != null ? new Plan(kind, target, route, swimShore) : null;
    }

    /**
     * Refuses when the actor and player heights differ by more than 0.65. If npcs rejects the
     * prepared route, a fresh route to the same destination is tried once before giving up.
     */
    boolean begin(Plan next, NpcSystem.Actor actor, float playerX, float playerY, float playerZ) {
        if (companion != null || next == null || Math.abs(actor.y - playerY) > 0.65f) return false;
        boolean fast = next.kind == NpcOuting.JOG;
        if (!npcs.startOutingWalk(actor, next.destination, next.route, playerX, playerZ, fast)
                && !npcs.startOutingWalk(actor, next.destination,
                npcs.routeForGuide(actor, next.destination), playerX, playerZ, fast)) {
            return false;
        }
        plan = next;
        companion = actor;
        companionId = actor.id;
        heardWindow = false;
        // Re-armed before the walk starts, so windowFinished during this outing can set
        // heardWindow.
        if (plan.kind == NpcOuting.WINDOW) window.rearm();
        enter(Phase.WALKING);
        return true;
    }

    NpcSystem.GuideView guidance() { return view; }
    NpcSystem.Actor companion() { return companion; }
    NpcOuting kind() { return plan == null ? null : plan.kind; }
    Phase phase() { return phase; }

    /**
     * True only while an animated activity drives the player's pose; action then offers the verb
     * to end it.
     */
    boolean ownsPlayerPose() {
        return phase == Phase.ACTIVITY && (clip() != NpcDailyClip.NONE
                || kind() == NpcOuting.DANCE);
    }
    boolean suppressOtherGreeters() { return companion != null; }

    void windowFinished() { if (kind() == NpcOuting.WINDOW) heardWindow = true; }

    /**
     * Refused during LEAP and SWIM, where the companion is being moved by the leap or swim logic
     * instead of the outing walk.
     */
    boolean stopByPlayer(NpcSystem.Actor actor) {
        if (companion == null || companion != actor || phase == Phase.LEAP || phase == Phase.SWIM) {
            return false;
        }
        reset();
        return true;
    }

    /**
     * Checks run in order: the companion must still be valid, live and calm, then age and away
     * advance, then the phase logic runs. Passing realtime=false always abandons the outing.
     */
    void step(Runner runner, float dt, boolean realtime) {
        if (companion == null) return;
        if (!realtime || npcs.find(companionId) != companion || !companion.livingHuman()) {
            reset();
            return;
        }
        // Mood is ignored mid-leap, so a leap already under way is not cut short by a mood change.
        if (phase != Phase.LEAP && companion.mood != NpcAgent.Mood.CALM) { reset(); return; }
        age += dt;
        float distance = distance(runner.x, runner.z, companion.x, companion.z);
        // Separation is expected on the roof, in the leap and while swimming, so no away time
        // builds up there. Elsewhere, more than 11 units horizontally or 4.5 vertically adds dt.
        // Any frame back in range zeroes it, so only 40 unbroken seconds apart ends the outing.
        if (phase == Phase.LEAP || phase == Phase.SWIM || phase == Phase.ROOF) away = 0f;
        else away = distance > 11f || Math.abs(runner.y - companion.y) > 4.5f ? away + dt : 0f;
        if (away > 40f) { reset(); return; }

        switch (phase) {
            case WALKING -> {
                // Abandoned if npcs stopped the outing walk or the walk has lasted over 1800
                // seconds.
                if (!npcs.outingWalking(companion) || age > 1800f) { reset(); return; }
                if (npcs.outingArrived(companion)) {
                    npcs.holdOuting(companion);
                    enter(Phase.READY);
                }
            }
            case READY -> {
                if (age > 75f) { reset(); return; }
                // WALK and JOG need no interaction. Catching up within REACH and 0.7 in height
                // completes them.
                if (kind() == NpcOuting.WALK || kind() == NpcOuting.JOG) {
                    if (distance < REACH && Math.abs(runner.y - companion.y) < 0.7f) finishActivity();
                } else if (kind() == NpcOuting.WINDOW) {
                    // Requires windowFinished to have fired during this outing and the player to
                    // be within 4.5 units.
                    if (heardWindow && distance < 4.5f) finishActivity();
                } else if (kind() == NpcOuting.SWIM && water.swimming()) {
                    startSwimming(runner, dt);
                }
            }
            case ROOF -> walkRoof(runner, dt);
            case LEAP -> {
                // The companion is simulated as a private Runner by companionLeap. Its pose is
                // copied back onto the actor every frame, and the leap finishes once the site
                // reports it inactive.
                companionLeap.step(rooftopRunner, dt);
                copyRoofRunner();
                companion.outingPitch = companionLeap.visualPitch();
                companion.outingLift = companionLeap.visualLift();
                if (!companionLeap.active()) finishActivity();
            }
            case ACTIVITY -> {
                // Moving more than 3.4 away or falling ends the activity through reset, so no
                // opener is scheduled.
                if (distance > 3.4f || runner.fallen) { reset(); return; }
                animateActivity();
            }
            case SWIM -> {
                // Counts only while the companion and the player both swim and are within 8 units
                // of each other.
                if (companion.residentWater != null && companion.residentWater.swimming()
                        && water.swimming() && distance < 8f) swimmingTogether += dt;
                // Arrived when the water system no longer owns the runner, or when the runner
                // stands on ground, not swimming, within 0.14 in height and 0.40 horizontally of
                // the shore landing point.
                boolean arrived = !water.ownsRunner() || runner.grounded && !water.swimming()
                        && Math.abs(runner.y - plan.shore.landY) < 0.14f
                        && distance(runner.x, runner.z, plan.shore.landX, plan.shore.landZ) < 0.40f;
                // Also waits for the companion's own mobility trip to end. Under 0.25 seconds of
                // joint swimming counts as a failure and simply resets. Otherwise the swim times
                // out after 47 seconds.
                if (companion.mobilityTrip == null && arrived) {
                    if (swimmingTogether >= 0.25f) finishActivity(); else reset();
                } else if (age > 47f) reset();
            }
            // FINISHED keeps the companion and view for up to 22 seconds, or until the player is
            // more than 9 units away, giving the opener time to fire.
            case FINISHED -> { if (age > 22f || distance > 9f) reset(); }
        }
        // Counts down toward exactly 0, which wantsToTalk tests for.
        if (openingWait > 0f) openingWait = Math.max(0f, openingWait - dt);
    }

    /**
     * Nothing happens until the player is within 7 of the water entry point. The companion then
     * walks to within 0.26 of the landing point, and only then does mobility start its swim. A
     * refused swim abandons the outing.
     */
    private void startSwimming(Runner runner, float dt) {
        WaterSystem.ShoreTransition shore = plan.shore;
        if (distance(runner.x, runner.z, shore.waterX, shore.waterZ) > 7f) return;
        if (distance(companion.x, companion.z, shore.landX, shore.landZ) > 0.26f) {
            npcs.mobilityWalkStep(companion, shore.landX, shore.landZ, dt, runner);
        } else if (mobility.startOutingSwim(companion, shore)) {
            swimmingTogether = 0f;
            enter(Phase.SWIM);
        } else {
            reset();
        }
    }

    /**
     * Returns the prompt for the player's current options, or null. Apart from ending an animated
     * activity, a prompt needs READY, a grounded and unfallen player, a height gap of at most 0.45
     * and a distance within REACH. Kinds not listed below never get a prompt, so interact cannot
     * start an activity for them.
     */
    String action(Runner runner) {
        if (phase == Phase.ACTIVITY && ownsPlayerPose()) return "Закончить занятие";
        if (phase != Phase.READY || !runner.grounded || runner.fallen
                || Math.abs(runner.y - companion.y) > 0.45f
                || distance(runner.x, runner.z, companion.x, companion.z) > REACH) return null;
        return switch (kind()) {
            case COFFEE -> { NpcDailySite cup = NpcDailySite.PLAZA_CAFE_GUEST;
                yield distance(runner.x, runner.z, cup.x, cup.z) < 1.15f
                        ? "Выпить кофе вместе" : null; }
            case BENCH -> distance(runner.x, runner.z, NpcDailySite.BENCH.x,
                    NpcDailySite.BENCH.z) < 1.54f ? "Сесть рядом" : null;
            // A minimum gap of 0.92 keeps the player from starting face to face inside the
            // companion.
            case STRETCH -> distance(runner.x, runner.z, companion.x, companion.z) >= 0.92f
                    ? "Размяться вместе" : null;
            case DANCE -> distance(runner.x, runner.z, companion.x, companion.z) >= 0.92f
                    ? "Танцевать вместе" : null;
            case ELEPHANT -> elephant.action(runner);
            default -> null;
        };
    }

    boolean interact(Runner runner) {
        String verb = action(runner);
        if (verb == null) return false;
        // A second interaction during an animated activity ends it through reset, skipping
        // FINISHED and the opener.
        if (phase == Phase.ACTIVITY) {
            reset();
            return true;
        }
        if (kind() == NpcOuting.COFFEE) {
            if (!positionAtFixture(runner, NpcDailySite.PLAZA_CAFE,
                    NpcDailySite.PLAZA_CAFE_GUEST.x, NpcDailySite.PLAZA_CAFE_GUEST.z,
                    NpcDailySite.PLAZA_CAFE.x, NpcDailySite.PLAZA_CAFE.z)) return false;
        } else if (kind() == NpcOuting.BENCH) {
            NpcDailySite bench = NpcDailySite.BENCH;
            // The player keeps the bench side they stand on, and the companion takes the mirror
            // spot. For example, with bench.x 10 and the runner at 10.3, sit is 0.45, so the
            // player goes to 10.45 and the companion to 9.55.
            float sit = runner.x >= bench.x ? 0.45f : -0.45f;
            if (!positionAtFixture(runner, bench, bench.x + sit, bench.z,
                    bench.x - sit, bench.z)) return false;
        } else if (kind() == NpcOuting.ELEPHANT) {
            if (elephant.interact(runner) == null) return false;
            aimAt(runner, 423.85f, 158.40f);
        } else {
            // Remaining kinds (STRETCH, DANCE) make the pair face each other across at least 0.92
            // units.
            if (distance(runner.x, runner.z, companion.x, companion.z) < 0.92f) return false;
            aimAt(runner, companion.x, companion.z);
            companion.heading = bearing(runner.x - companion.x, runner.z - companion.z);
        }
        enter(Phase.ACTIVITY);
        animateActivity();
        return true;
    }

    /**
     * Both spots must be walkable and unobstructed, with the companion within 1.65 of its spot and
     * the player within 1.85 of theirs. On failure nobody moves. On success both are snapped to
     * the fixture height and heading, and the player's motion is zeroed.
     */
    private boolean positionAtFixture(Runner runner, NpcDailySite fixture,
                                       float playerX, float playerZ, float npcX, float npcZ) {
        if (!floorClear(playerX, fixture.y, playerZ) || !floorClear(npcX, fixture.y, npcZ)
                || distance(companion.x, companion.z, npcX, npcZ) > 1.65f
                || distance(runner.x, runner.z, playerX, playerZ) > 1.85f) return false;
        runner.x = playerX; runner.y = fixture.y; runner.z = playerZ;
        runner.heading = fixture.heading; runner.speed = 0f; runner.vx = runner.vy = runner.vz = 0f;
        companion.x = npcX; companion.y = fixture.y; companion.z = npcZ;
        companion.heading = fixture.heading;
        return true;
    }

    private boolean floorClear(float x, float y, float z) {
        // Walkable floor plus no solid hit from a 0.28 probe placed 0.36 above the given height.
        return world.walkable(x, z, y) && !world.solidAt(x, z, 0.28f, y + 0.36f);
    }

    private void aimAt(Runner runner, float x, float z) {
        runner.heading = bearing(x - runner.x, z - runner.z);
        runner.speed = runner.vx = runner.vy = runner.vz = 0f;
        companion.heading = bearing(x - companion.x, z - companion.z);
    }

    /**
     * Runs once from interact and then every frame in ACTIVITY. The dance weight ramps over half a
     * second at each end: age 0.25 gives 0.5, age 3 gives 1, and age 7.2 gives 0.4. Coffee
     * schedules the opener at 2.1 seconds, before the activity ends.
     */
    private void animateActivity() {
        companion.dailyClip = clip();
        companion.dailyClipTime = clipTime();
        if (kind() == NpcOuting.DANCE) companion.outingDance = Math.min(1f, Math.min(age, 7.4f - age) * 2f);
        if (kind() == NpcOuting.COFFEE && age >= 2.1f) prepareOpening();
        // The activity ends when age reaches these seconds. Only the kinds that action can prompt
        // are listed; any other kind throws.
        float end = switch (kind()) {
            case COFFEE -> 10.2f;
            case BENCH -> 8.4f;
            case STRETCH -> NpcDailyClip.STRETCH.duration;
            case DANCE -> 7.4f;
            case ELEPHANT -> 2.45f;
            default -> throw new IllegalStateException(kind().name());
        };
        if (age >= end) finishActivity();
    }

    /**
     * Coffee plays the pickup clip for the first 1.2 seconds, then the sip clip. The bench goes
     * sit, rest until 7.3 seconds, then rise.
     */
    NpcDailyClip clip() {
        if (phase != Phase.ACTIVITY) return NpcDailyClip.NONE;
        return switch (kind()) {
            case COFFEE -> age < 1.2f
                    ? NpcDailyClip.COFFEE_PICKUP : NpcDailyClip.COFFEE_SIP;
            case BENCH -> age < 1.2f ? NpcDailyClip.BENCH_SIT
                    : age < 7.3f
                    ? NpcDailyClip.BENCH_REST : NpcDailyClip.BENCH_RISE;
            case STRETCH -> NpcDailyClip.STRETCH;
            default -> NpcDailyClip.NONE;
        };
    }

    float clipTime() {
        NpcDailyClip current = clip();
        // The sip clock runs from 0 to 2.3, holds there from age 3.5 to 9.7, then resumes. At age
        // 5 it reads 2.3, and at age 10 it reads 2.6.
        if (current == NpcDailyClip.COFFEE_SIP)
            return Math.min(2.3f, age - 1.2f) + Math.max(0f, age - 9.7f);
        // Rest holds on its last frame once past its duration. Rise counts from 7.3, so at the 8.4
        // end it reads 1.1.
        if (current == NpcDailyClip.BENCH_REST) return Math.min(current.duration, age - 1.2f);
        if (current == NpcDailyClip.BENCH_RISE) return age - 7.3f;
        return age;
    }

    /**
     * -1 means no dance is playing.
     */
    float danceTime() { return phase == Phase.ACTIVITY && kind() == NpcOuting.DANCE ? age : -1f; }

    /**
     * Only a HAY_LEAP companion that is still walking blocks roof access. Every other kind allows
     * it.
     */
    boolean canTakeRoofAccess() { return kind() != NpcOuting.HAY_LEAP || phase != Phase.WALKING; }

    /**
     * Going up from READY, with the companion within 2.0 of the destination, places the companion
     * at the player's x and y on the fixed roof z, if that spot is clear. Going back down from
     * ROOF returns it to the destination and READY.
     */
    void useRoofAccess(Runner runner, boolean roofTarget) {
        if (kind() != NpcOuting.HAY_LEAP) return;
        if (roofTarget) {
            if (phase != Phase.READY || distance(companion.x, companion.z,
                    plan.destination.x, plan.destination.z) > 2.0f) return;
            float z = 379.88f;
            if (!floorClear(runner.x, runner.y, z)) return;
            companion.x = runner.x;
            companion.y = runner.y;
            companion.z = z;
            companion.heading = runner.heading;
            enter(Phase.ROOF);
        } else if (phase == Phase.ROOF) {
            companion.x = plan.destination.x;
            companion.y = plan.destination.y;
            companion.z = plan.destination.z;
            enter(Phase.READY);
        }
    }

    /**
     * Aborts after 90 seconds or once the player's height leaves a 1.65 band around 58.55. The
     * companion walks to the takeoff point and then stands still. Heading -1.5707964 is the
     * bearing for the -x direction.
     */
    private void walkRoof(Runner runner, float dt) {
        if (age > 90f || Math.abs(runner.y - 58.55f) > 1.65f) {
            reset();
            return;
        }
        float takeoffZ = 379.88f;
        if (distance(companion.x, companion.z, 291.70f, takeoffZ) > 0.12f) {
            npcs.mobilityWalkStep(companion, 291.70f, takeoffZ, dt, runner);
        } else {
            companion.speed = 0f;
            companion.heading = -1.5707964f;
        }
    }

    /**
     * Returns true whenever this is not a HAY_LEAP outing in ROOF. Returns false only while the
     * companion is more than 0.33 from the takeoff point.
     */
    boolean startRoofLeap() {
        if (kind() != NpcOuting.HAY_LEAP || phase != Phase.ROOF) return true;
        float takeoffZ = 379.88f;
        if (distance(companion.x, companion.z, 291.70f, takeoffZ) > 0.33f) return false;
        // A fresh Runner is created for each leap, seeded with the companion's current pose.
        rooftopRunner = new Runner(world);
        rooftopRunner.x = companion.x;
        rooftopRunner.y = companion.y;
        rooftopRunner.z = companion.z;
        rooftopRunner.heading = companion.heading;
        companionLeap.begin(rooftopRunner);
        enter(Phase.LEAP);
        return true;
    }

    private void copyRoofRunner() {
        companion.x = rooftopRunner.x; companion.y = rooftopRunner.y;
        companion.z = rooftopRunner.z; companion.heading = rooftopRunner.heading;
        companion.speed = rooftopRunner.speed;
    }

    /**
     * Clears every animation override, so the companion is not left posed, lifted or dancing.
     */
    private void finishActivity() {
        companion.dailyClip = NpcDailyClip.NONE;
        companion.outingLift = companion.outingPitch = companion.outingDance = 0f;
        companion.speed = 0f;
        enter(Phase.FINISHED);
        prepareOpening();
    }

    private void prepareOpening() {
        // Only the first call of an outing takes effect. For example, coffee schedules the opener
        // at 2.1 seconds, and the later finishActivity call leaves that timer alone.
        if (!openingStarted && !openingPending) { openingPending = true; openingWait = 0.65f; }
    }

    /**
     * Becomes true once the 0.65 second delay has elapsed. openingSent then blocks any re-arming
     * until reset.
     */
    boolean wantsToTalk() { return openingPending && openingWait == 0f; }
    void openingSent() { openingStarted = true; openingPending = false; }

    /**
     * Zeroing age and away on every change makes each timeout per-phase. WALKING shows no view;
     * every other phase gets a status text chosen by phase and kind.
     */
    private void enter(Phase next) {
        phase = next;
        away = 0f;
        age = 0f;
        if (next == Phase.WALKING) {
            view = null;
            return;
        }
        String status;
        if (next == Phase.ROOF) status = "Вместе к краю над стогом";
        else if (next == Phase.SWIM) status = "Поплавайте рядом и вернитесь к спуску";
        else if (next == Phase.READY && kind() == NpcOuting.SWIM) status = "Спустись к воде. NPC поплывёт рядом";
        else if (next == Phase.READY && kind() == NpcOuting.HAY_LEAP) status = "Поднимитесь на крышу через подъезд";
        else if (next == Phase.READY && kind() == NpcOuting.COFFEE) status = "Подойди ко второй стойке";
        else if (next == Phase.READY && kind() == NpcOuting.WINDOW)
            status = "Подойди к светящемуся окну и дослушай запись";
        else if (next == Phase.FINISHED) status = "Вместе · " + kind().title;
        else status = kind().title;
        view = new NpcSystem.GuideView(plan.destination, status);
    }

    /**
     * The companion is handed back only if it is still the registered actor. An aborted leap first
     * drops it at a fixed spot on the hay floor. companionId and heardWindow are left as they are,
     * but step ignores them without a companion and begin clears heardWindow.
     */
    void reset() {
        if (companion != null && npcs.find(companionId) == companion) {
            if (phase == Phase.LEAP) { companion.x = 287.75f; companion.y = companionLeap.hayFloor; companion.z = 379.88f; }
            npcs.finishOuting(companion);
        }
        companionLeap.reset();
        rooftopRunner = null;
        companion = null; plan = null; phase = null; view = null;
        openingStarted = openingPending = false; openingWait = 0f;
    }

    /**
     * atan2(x, -z) makes heading 0 face -z. For example, (1, 0) gives π/2 and (-1, 0) gives -π/2.
     */
    private static float bearing(float x, float z) { return (float) Math.atan2(x, -z); }
    /**
     * Horizontal distance only; y is ignored.
     */
    private static float distance(float ax, float az, float bx, float bz) { return (float) Math.hypot(ax - bx, az - bz); }


    /**
     * Immutable result of prepare. shore is non-null only for SWIM plans.
     */
    static final class Plan {
        final NpcOuting kind;
        final NpcNavigation.Destination destination;
        final float[] route;
        final WaterSystem.ShoreTransition shore;
        Plan(NpcOuting kind, NpcNavigation.Destination destination,
             float[] route, WaterSystem.ShoreTransition shore) {
            this.kind = kind; this.destination = destination;
            this.route = route; this.shore = shore;
        }
    }
}
