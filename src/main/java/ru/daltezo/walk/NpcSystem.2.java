package ru.daltezo.walk;
import java.util.Arrays;

final class NpcSystem {
        enum Kind { HUMAN, RIVAL, STORY, TRAFFIC }
        enum Cue { NONE, BUMP, STARTLE, RETREAT, FLEE, WARN, SHELTER, RECOVER }

        enum State { PAUSE, TURN, WALK, STARTLED, RETREAT, HOLD, LURK, ALERT,
                        CHASE, SEARCH, RETURN, WINDUP, RECOVERY, STAGGER, FALL, DOWN }
        private enum SocialMotion { NONE, GIVE_SPACE, BRACE, FLEE }
        private enum ConversationJump { NONE, PREPARE, FLIGHT, LANDING }
        /**
         * Slots 0..36 belong to spawn and slots 37..48 to traffic riders, so spawned kinds never
         * land in a rider slot.
         */
        private final Actor[] actors = new Actor[49];
        private final Environment environment;
        private int nextId, nextResident;
        private int noiseRevision;

        private NpcMobility mobility;
        /** An actor walking the hero to a destination. */
        private static final class Guide {
                final NpcNavigation.Destination destination;
                final Actor actor;
                final int id;
                float[] points;
                final float startX, startZ;
                int next;
                float pace = 1.32f, recoverIn, blocked, arrivalTime;
                boolean arrived, obstructed, waiting;
                Guide(Actor actor, NpcNavigation.Destination destination, float[] points) {
                        this.actor = actor; id = actor.id; this.destination = destination; this.points = points;
                        startX = actor.x; startZ = actor.z;
                }
        }
        private NpcNavigation navigation;
        private Guide activeGuide;
        private volatile GuideView guideView;
        /** Residents invited to walk to one shared destination. */
        private static final class Gathering {
                final NpcNavigation.Destination target;
                final int[] invitees;
                int next, seat, lastArrived = -1, lastWalking = -1;
                float age, untilInvitation, assembled;
                Gathering(NpcNavigation.Destination target, int[] invitees) { this.target = target; this.invitees = invitees; }
        }
        private Gathering gathering;
        private volatile GuideView gatheringView;
        /** Heading offsets tried when a story dog's direct step is blocked. */
        private static final float[] DETOUR_ANGLES =
                        { 1.5f, 1.92f, 2.4f };

        private int spawn(Kind kind, float x, float z, float heading, int seed, int persona) {
                // nextId below zero means the counter has wrapped past Integer.MAX_VALUE, so
                // spawning stops rather than hand out negative ids, which mean a free slot.
                if (kind == null || kind == Kind.TRAFFIC || !finite(x) || !finite(z) || !finite(heading) || nextId < 0) return -1;
                int ordinary = 0; Actor free = null;
                /** Bit set of dialogue personas already taken by living humans. */
                int occupied = 0;
                // Only the ordinary slots are scanned. The first free slot is remembered, and
                // living actors of the requested kind are counted toward the cap.
                for (int i = 0, end = 37; i < end; i++)
                {
                        Actor a = actors[i];
                        if (a.id < 0) { if (free == null) free = a; continue; }
                        if (a.kind != kind) continue;
                        ordinary++;
                        if (kind == Kind.HUMAN) occupied |= 1 << a.dialoguePersona;
                }
                // Caps on living actors per kind: 8 story, 13 human, 16 rival.
                int maximum = kind == Kind.STORY ? 8 : kind == Kind.HUMAN ? 13 : 16;
                if (free == null || ordinary >= maximum) return -1;
                // An explicitly requested persona that a living human already holds refuses the
                // spawn rather than duplicate it.
                if (persona >= 0 && (occupied & (1 << persona)) != 0) return -1;
                float floor = environment.floor(x, z);
                if (!finite(floor) || !canOccupy(x, z, 0.30f, floor) || occupied(null, x, floor, z, 0.30f)) return -1;
                // A reused slot may still hold a mobility entry, a motorcycle link or daily work
                // from its last occupant. These are cleared before the new id is assigned.
                if (mobility != null) mobility.remove(free);
                detachMotorcycleRider(free);
                interruptDailyWork(free, false);
                free.id = nextId++; free.kind = kind;
                if (kind == Kind.HUMAN) {
                        if (persona < 0) {
                                persona = nextResident;
                                while ((occupied & (1 << persona)) != 0) persona = (persona + 1) % 13;
                                nextResident = (persona + 1) % 13;
                        }
                        free.dialoguePersona = persona;
                        free.resident = NpcResidents.profile(persona);
                }
                free.street = null; free.streamedResident = false; free.returnFromGuide = free.meetingWalk = null;
                free.chosenActivity = NpcAgency.Action.ROUTE; free.activityLeft = 0; free.dailyWork = null;
                free.dailyClip = NpcDailyClip.NONE; free.dailyClipTime = 0; free.dailyCooldown = 0;
                free.outingHeld = false; free.onOuting = false; free.outingLift = 0; free.outingPitch = 0;
                free.outingDance = 0; free.mobilityCooldown = 0;
                free.courierTerritory = null; free.courierPath = null;
                free.appearance = seed;
                free.x = free.homeX = free.goalX = x; free.y = floor; free.z = free.homeZ = free.goalZ = z;
                free.heading = wrapAngle(heading);
                /** Per-actor random seed mixed from the id and appearance; zero is not allowed. */
                free.random = (free.id * -1640531527 + 1689525607) ^ seed;
                if (free.random == 0) free.random = 1;
                free.phase = free.nextFloat();
                free.elapsed = free.nextFloat() * 10f;
                free.lookYaw = 0; free.running = 0; free.aggression = 0; free.swing = 0; free.speed = 0;
                free.onBicycle = false;
                free.unseen = 10f;
                free.detourTime = free.stalled = free.retrySight = free.detourRetry = 0;
                free.progressX = x; free.progressZ = z; free.closest = Float.POSITIVE_INFINITY;
                // Neighbouring ids detour to opposite sides.
                free.detourSide = (free.id & 1) == 0 ? 1 : -1;
                // Noises raised before this spawn are treated as already heard.
                free.scanning = free.relocated = free.replacedByImpact = false; free.lastHeard = noiseRevision;
                free.impactX = free.impactZ = 0;
                free.kneel = free.fall = free.recoil = 0; free.fallExtent = 1; free.vehicleDuration = 0;
                free.vehicleReturning = false;
                free.heightMove = null; free.descentRecovery = 0;
                stopConversationMotion(free); free.attackPose = 0;
                free.startle = free.guard = free.dangerMissing = 0;
                free.storyGrapple = free.storyCheer = free.storyCrouch = free.storyDance = 0;
                free.storySpectator = -1; free.storyOnMark = false;
                free.storyDogMounted = false;
                free.storyDog = false; free.storyAsleep = false; free.storyDogScale = 1;
                free.storyDogCarry = free.storyDogAir = 0;
                if (free.ragdoll != null) free.ragdoll.stop();
                free.health = kind == Kind.HUMAN ? 100 : 0;
                free.targetId = free.blockedTargetId = -1; free.dangerId = -1; free.visibleDangers = 0;
                free.stepClearance = 1f; free.shortStep = free.protectedGoal = free.sheltered = false;
                free.cue = Cue.NONE; free.cueRevision = 0; free.cueAge = 0;
                free.senseIn = free.nextFloat() * 0.17f;
                // The walking pace falls in 1.18 to below 1.96. For example, seed & 3 == 2 gives
                // 1.62 plus up to 0.12.
                free.pace = 1.18f + (seed & 3) * 0.22f + free.nextFloat() * 0.12f;
                free.contactsLeft = kind == Kind.RIVAL ? 2 : 0;
                free.state = kind == Kind.RIVAL ? State.LURK : State.PAUSE;
                // The first state lasts between 0.32 and 1.05.
                free.timer = 0.32f + free.nextFloat() * 0.73f;
                return free.id;
        }

        /** Removes ambient confrontations while leaving quest and resident cast intact. */
        void clearRivals() { for (Actor instance : this.actors) if (instance.kind == Kind.RIVAL) instance.id = -1; }

        /** Removes one rival by id. */
        void removeRival(int id) {
                Actor instance = find(id);
                if (instance != null && instance.kind == Kind.RIVAL) instance.id = -1;
        }

        /** Binds a pedestrian to the existing route/patrol AI without spawning another body. */
        void assignCourier(int id, TerritorySystem.Site territory, float[] points, int nearest) {
                Actor instance = find(id);
                instance.courierTerritory = territory;
                instance.courierPath = points;
                instance.patrolStart = nearest;
                resetPatrol(instance);
        }

        /**
         * The index must be within 0..48. Free slots and actors replaced by an impact read as
         * null.
         */
        Actor actorAt(int index) {
                Actor candidate = this.actors[index];
                return candidate.id >= 0 && !candidate.replacedByImpact ? candidate : null;
        }

        Actor find(int getId) {
                if (getId < 0) return null;
                for (Actor instance : this.actors) if (instance.id == getId) return instance;
                return null;
        }

        /** Removes one story actor by id. */
        void removeStoryActor(int id) {
                Actor actor = find(id);
                if (actor != null && actor.kind == Kind.STORY) actor.id = -1;
        }

        boolean storyActorInReach(Actor actor, Runner hero, float radius) {
                return actor != null && actor.kind == Kind.STORY && !actor.storyAsleep
                                && !actor.reactingToImpact()
                                && Math.abs(actor.y - hero.y) <= 0.45f
                                && NpcSystem.distance2(actor.x, actor.z, hero.x, hero.z) <= radius * radius
                                && environment.lineClear(hero.x, hero.y + 1.2f, hero.z,
                                                actor.x, actor.y + 1.2f, actor.z);
        }

        void faceStoryActor(Actor actor, Runner hero) {
                actor.heading = bearing(hero.x - actor.x, hero.z - actor.z);
        }

        /** Applies scripted authored motion; returns true once the goal is reached. */
        boolean moveStoryActor(Actor actor, float goalX, float goalZ, float speedLimit,
                        float deltaTime, Runner hero) {
                // While an impact reaction owns the body, the scripted goal is never reported as
                // reached.
                if (actor.reactingToImpact()) return false;
                actor.vehicleReturning = false;
                float dx = goalX - actor.x, dz = goalZ - actor.z;
                float distance = (float) Math.hypot(dx, dz);
                // Within 0.14 counts as arrived and the actor stops.
                if (distance <= 0.14f) { actor.speed = 0; return true; }
                if (deltaTime > 0) {
                        float wanted = bearing(dx, dz);
                        turn(actor, wanted, deltaTime * 8f);
                        boolean blocked = !advance(actor, deltaTime, speedLimit, distance,
                                        wanted, hero.x, hero.y, hero.z);
                        /** Only story dogs try side steps around obstacles. */
                        if (blocked && actor.storyDog)
                                for (float offset : DETOUR_ANGLES) {
                                        // Both sides are tried at each offset, smallest offset
                                        // first. A successful side step still returns false
                                        // because the goal has not been reached.
                                        if (advance(actor, deltaTime, speedLimit, distance, wanted + offset, hero.x, hero.y, hero.z)
                                                        || advance(actor, deltaTime, speedLimit, distance, wanted - offset, hero.x, hero.y, hero.z))
                                                return false;
                                }
                }
                // True is returned only from the arrival check, never after a step.
                return false;
        }

        void stopStoryActor(Actor actor) {
                // A vehicle return keeps its speed.
                if (!actor.vehicleReturning) actor.speed = 0;
        }

        boolean placeStoryActor(Actor actor, float x, float z, float yaw) {
                if (actor == null || actor.kind != Kind.STORY || actor.reactingToImpact()) return false;
                float y = environment.floor(x, z);
                // The actor itself is excluded from the occupancy test so it does not block its
                // own new spot.
                if (!finite(y) || !canOccupy(x, z, 0.30f, y) || occupied(actor, x, y, z, 0.30f)) return false;
                // Home and goal move too, so ordinary AI does not walk the actor back.
                actor.x = actor.homeX = actor.goalX = x; actor.z = actor.homeZ = actor.goalZ = z; actor.y = y;
                actor.heading = wrapAngle(yaw); actor.running = actor.swing = actor.speed = 0;
                actor.vehicleReturning = false;
                return true;
        }


        /** Links the actor to a motorcycle so the bike can eject them. */
        void attachMotorcycleRider(Actor actor, RideSystem.Vehicle vehicle) {
                // Non-motorcycles are ignored. Re-attaching to the same vehicle is a no-op, so its
                // rider callback is not rebuilt.
                if (vehicle.kind != RideSystem.Kind.MOTORCYCLE || actor.mountedMotorcycle == vehicle) return;
                // Detaching first clears the previous vehicle's reverse link before the new one is
                // set.
                detachMotorcycleRider(actor); actor.mountedMotorcycle = vehicle;
                vehicle.motorcycleRider = (nx, nz, vx, vz, strength) -> ejectMotorcycleRider(actor, vehicle, nx, nz, vx, vz, strength);
        }

        /** Claims a traffic-rider slot and makes it a bicycle rider. */
        Actor createTrafficRider(int poolIndex, int seed) {
                Actor actor = actors[37 + poolIndex]; actor.id = nextId++; actor.kind = Kind.TRAFFIC; actor.state = State.PAUSE;
                actor.appearance = seed; actor.onBicycle = true; return actor;
        }

        /** Snaps the body onto the vehicle and links it as the rider. */
        void mountTrafficRider(Actor actor, RideSystem.Vehicle vehicle) {
                // For a bicycle, attachMotorcycleRider returns early, so the rider is only
                // positioned, not linked.
                actor.onBicycle = true; actor.x = vehicle.x; actor.y = vehicle.y; actor.z = vehicle.z;
                actor.heading = vehicle.heading; attachMotorcycleRider(actor, vehicle);
        }

        /** Maintains the reverse link without making general actor cleanup ride-aware. */
        static void detachMotorcycleRider(Actor actor) {
                if (actor.mountedMotorcycle == null) return;
                actor.mountedMotorcycle.motorcycleRider = null; actor.mountedMotorcycle = null;
        }

        /** Puts a rider back on foot; optionally sends them after the hero. */
        void leaveBicycle(Actor actor, float x, float y, float z, float heading, boolean aggravate, float heroX, float heroZ) {
                // An active ragdoll is shifted by the same offset as the actor, so the body is not
                // left behind at the vehicle.
                actor.onBicycle = false; if (actor.ragdoll != null && actor.ragdoll.active()) {
                        actor.ragdoll.translate(x - actor.x, y - actor.y, z - actor.z); actor.recoveryX = x; actor.recoveryZ = z;
                }
                actor.x = x; actor.y = y; actor.z = z; actor.heading = heading;
                actor.running = actor.swing = actor.speed = 0;
                if (actor.reactingToImpact()) actor.vehicleFloor = y;
                // A courier's home follows the drop point, so patrol resumes from where it left
                // the bike.
                if (actor.courierTerritory != null) { actor.homeX = x; actor.homeZ = z; }
                // Zeroing unseen and senseIn makes the rider sense and react on the next update.
                if (aggravate && actor.canRide()) { actor.targetId = -2; actor.goalX = heroX; actor.goalZ = heroZ;
                        actor.unseen = actor.senseIn = 0; alert(actor); }
        }

        /** Briefly turns a nearby actor toward the speaker and stops them unless
         * they are guiding, working or moving away. */
        void focusConversation(Actor actor, float focusX, float focusZ) {
                // find(actor.id) != actor rejects a stale reference whose slot was freed or
                // reused. The 25 limit means within 5 units.
                if (actor == null || !canConverseMotion(actor) || find(actor.id) != actor
                                || !finite(focusX) || !finite(focusZ)
                                || distance2(actor.x, actor.z, focusX, focusZ) > 25f) return;
                actor.conversationX = focusX; actor.conversationZ = focusZ;
                actor.conversationTime = 0.24f;
                // Actors giving space or fleeing keep moving away even while they listen.
                if (!isGuiding(actor) && actor.dailyWork == null
                                && actor.socialMotion != SocialMotion.GIVE_SPACE
                                && actor.socialMotion != SocialMotion.FLEE) actor.speed = 0;
        }

        /** Uses the lightweight guide planner and stops before dense markers. */
        float[] routeForGuide(Actor actor, NpcNavigation.Destination destination) {
                if (actor == null || destination == null || !canConverseMotion(actor)) return null;
                // Routes are flat x,z pairs.
                float[] points = guideNavigation().route(actor.x, actor.y, actor.z, destination);
                if (points == null) return null;
                float radius = destination.approachRadius;
                /** Occupied markers stop the speaker a little farther away than open
                 * destinations do. */
                if (occupied(actor, destination.x, destination.y, destination.z, 0.30f))
                        radius = Math.max(radius, 0.98f);
                // A zero or negative radius keeps the whole route.
                if (radius <= 0) return points;
                float[] shortened = stopShortOfMarker(actor, points, destination, radius);
                /** Retry with a slightly wider band. */
                return shortened != null ? shortened : stopShortOfMarker(actor, points, destination, radius + 0.25f);
        }

        private NpcNavigation guideNavigation() {
                // Created lazily, with no extra route graph.
                if (navigation == null) navigation = new NpcNavigation(environment, new float[0][]);
                return navigation;
        }

        private float[] stopShortOfMarker(Actor actor, float[] points,
                        NpcNavigation.Destination destination, float radius) {
                /** Squared distances avoid square roots. */
                float squared = radius * radius;
                float priorX = actor.x, priorZ = actor.z;
                // An actor already within the radius, on the same level and in sight of the
                // marker, gets a single-point route at its feet.
                if (Math.abs(actor.y - destination.y) <= 0.30f
                                && distance2(priorX, priorZ, destination.x, destination.z) <= squared
                                && environment.lineClear(priorX, actor.y + 1.2f, priorZ,
                                                destination.x, destination.y + 1.2f, destination.z)) return new float[] {
                                                                priorX, priorZ };
                for (int index = 0; index + 1 < points.length; index += 2) {
                        float nextX = points[index], nextZ = points[index + 1];
                        if (distance2(nextX, nextZ, destination.x, destination.z) <= squared) {
                                // A previous point already strictly inside the radius means the
                                // route starts within the band. Null lets the caller retry with a
                                // wider radius.
                                if (distance2(priorX, priorZ, destination.x, destination.z) < squared)
                                        return null;
                                /** Bisect the segment for the point where it enters the radius. */
                                float low = 0, high = 1;
                                // Eleven halvings narrow the crossing to 1/2048 of the segment.
                                // low always stays outside the radius, so the stop point sits just
                                // beyond it, never inside.
                                for (int refine = 0; refine < 11; refine++) {
                                        float middle = (low + high) * 0.5f;
                                        float x = priorX + (nextX - priorX) * middle;
                                        float z = priorZ + (nextZ - priorZ) * middle;
                                        if (distance2(x, z, destination.x, destination.z) > squared) low = middle;
                                        else high = middle;
                                }
                                float x = priorX + (nextX - priorX) * low;
                                float z = priorZ + (nextZ - priorZ) * low;
                                // The floor is probed from just above the marker height, so the
                                // stop point does not land on a floor far above or below the
                                // marker.
                                float y = environment.bodyFloor(x, z, destination.y + 0.26f, 0.30f);
                                /** The stop point must stand near the marker's height, be free and see the marker. */
                                if (!finite(y) || Math.abs(y - destination.y) > 0.32f
                                                || !canOccupy(x, z, 0.30f, y)
                                                || occupied(actor, x, y, z, 0.30f)
                                                || !environment.lineClear(x, y + 1.2f, z,
                                                                destination.x, destination.y + 1.2f, destination.z)) return null;
                                // The route is cut after this pair, and its last point is replaced
                                // by the crossing point.
                                float[] shortened = java.util.Arrays.copyOf(points, index + 2);
                                shortened[index] = x; shortened[index + 1] = z; return shortened;
                        }
                        priorX = nextX; priorZ = nextZ;
                }
                return null;
        }

        /** Starts one guided walk by a calm actor near the hero along a precomputed route. */
        boolean startGuide(Actor actor, NpcNavigation.Destination destination, float[] points,
                        float focusX, float focusZ) {
                // Points must be a non-empty, even-length list of x,z pairs, and the actor must be
                // live, calm and within 5 units.
                if (actor == null || destination == null || points == null || points.length < 2
                                || (points.length & 1) != 0 || find(actor.id) != actor
                                || actor.mood != NpcAgent.Mood.CALM || !canConverseMotion(actor)
                                || distance2(actor.x, actor.z, focusX, focusZ) > 25f) return false;
                // The danger check can change the actor's state, so eligibility is tested again.
                checkNearbyDanger(actor);
                if (!canConverseMotion(actor) || actor.conversationJump != ConversationJump.NONE) return false;
                /** The first edge of the route must be passable. */
                float firstFloor = guideNavigation().passageFloor(
                                actor.x, actor.y, actor.z, points[0], points[1], null);
                if (!finite(firstFloor)) return false;
                // Only one guide exists at a time. Any previous walk is stopped before this one
                // starts.
                stopGuide(); interruptDailyWork(actor, false); cancelGesture(actor);
                activeGuide = new Guide(actor, destination, points); actor.returnFromGuide = actor.meetingWalk = null;
                // A fresh view object is published through the volatile field rather than mutated
                // in place.
                guideView = new GuideView(destination, actor.dialoguePersona, false, false, false); return true;
        }

        /** Returns the current mobile-control snapshot without allocation. */
        GuideView guidance() { GuideView route = mobility == null ? null : mobility.guidance();
                // A mobility route takes precedence, then the active guide, then the gathering.
                return route != null ? route : guideView != null ? guideView : gatheringView; }

        /** Live actor, not a marker-only view, for reverse conversation indexing. */
        Actor guideListener() { return activeGuide == null ? null : activeGuide.actor; }

        /** Starts a player-selected NPC leisure walk through guide navigation. */
        boolean startOutingWalk(Actor actor, NpcNavigation.Destination destination,
                        float[] points, float focusX, float focusZ, boolean run) {
                if (!startGuide(actor, destination, points, focusX, focusZ)) return false;
                actor.onOuting = true;
                // Running replaces the default guide pace of 1.32.
                if (run) activeGuide.pace = 2.45f;
                return true;
        }

        /** True while this actor is the one being guided. */
        boolean outingWalking(Actor actor) { return isGuiding(actor); }

        /** True once this actor's guided walk has arrived. */
        boolean outingArrived(Actor actor) { return isGuiding(actor) && activeGuide.arrived; }

        /** Releases the guide and keeps the actor standing on the outing. */
        void holdOuting(Actor actor) {
                // The guide is dropped without stopGuide, so the actor stays where the walk ended.
                if (isGuiding(actor)) { activeGuide = null; guideView = null; }
                actor.returnFromGuide = null;
                actor.outingHeld = true; actor.speed = 0; }

        /** Ends the leisure act and returns ownership to ordinary resident life. */
        void finishOuting(Actor actor) {
                if (isGuiding(actor)) stopGuide();
                actor.outingHeld = actor.onOuting = false;
                actor.outingLift = actor.outingPitch = actor.outingDance = 0;
                actor.dailyClip = NpcDailyClip.NONE; actor.dailyClipTime = 0;
                // Only a calm actor ready to talk gets the short settling pause.
                if (actor.readyToTalk() && actor.mood == NpcAgent.Mood.CALM) pause(actor, 0.8f);
        }

        /** True when a host can safely coordinate at least one eligible neighbor. */
        boolean canGatherResidents(Actor host, NpcNavigation.Destination destination) {
                if (host == null || destination == null || !canConverseMotion(host)
                                || host.mood != NpcAgent.Mood.CALM) return false;
                // Only the first 13 slots are considered as residents.
                for (int index = 0; index < 13; index++)
                        if (canJoinGathering(actors[index])) return true;
                return false;
        }

        /** Starts a gathering with the first invitee that can be given a seat. */
        boolean gatherResidents(Actor host, NpcNavigation.Destination destination) {
                if (!canGatherResidents(host, destination)) return false;
                int[] invitees = new int[13];
                int count = 0;
                for (int index = 0; index < 13; index++) {
                        Actor resident = actors[index];
                        if (canJoinGathering(resident)) invitees[count++] = resident.id;
                }
                Gathering plan = new Gathering(destination, java.util.Arrays.copyOf(invitees, count));
                // next advances past invitees that got no seat, so they are not tried again.
                while (plan.next < plan.invitees.length) {
                        Actor resident = find(plan.invitees[plan.next++]);
                        Guide walk = planMeetingSeat(plan, resident);
                        if (walk != null) {
                                /** The previous gathering is replaced only once a seat is planned. */
                                finishGathering(); gathering = plan; resident.meetingWalk = walk; return true;
                        }
                }
                // Without any seat the previous gathering is left running.
                return false;
        }

        private boolean canJoinGathering(Actor resident) {
                return resident != null && resident.livingHuman() && canConverseMotion(resident)
                                && !isGuiding(resident) && resident.mood == NpcAgent.Mood.CALM
                                && resident.dailyWork == null
                                && resident.conversationJump == ConversationJump.NONE
                                && resident.heightMove == null;
        }
}
