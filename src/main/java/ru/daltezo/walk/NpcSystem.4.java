package ru.daltezo.walk;
import java.util.Arrays;

final class NpcSystem {
    private enum DailyStage { WALKING, PERFORMING, RETURNING }
    private static final class DailyWork {
        /**
         * The ids are taken at start; later checks compare them with the actors' current ids to
         * tell whether the same actors still hold this work. neighborId is -1 when there is no
         * neighbour.
         */
        final NpcAgency.Action action; final Actor owner,neighbor; final int ownerId,neighborId; final NpcDailySite site;
        /**
         * path holds x,z pairs; next is the index of the x of the waypoint being approached, and
         * while returning -2 stands for the start point.
         */
        final float startX,startY,startZ,x,y,z; final float[] path; int next; float blocked,age,away;
        DailyStage stage=DailyStage.WALKING;
        DailyWork(NpcAgency.Action action,Actor owner,Actor neighbor,NpcDailySite site,
                  float x,float y,float z,float[] path){
            this.action=action;this.owner=owner;this.neighbor=neighbor;ownerId=owner.id;
            neighborId=neighbor==null?-1:neighbor.id;this.site=site;startX=owner.x;startY=owner.y;startZ=owner.z;
            this.x=x;this.y=y;this.z=z;this.path=path;
        }
    }
    private static final class Guide { final Actor actor; final int id; final NpcNavigation.Destination destination; float[] points; int next; final float startX,startZ; float pace=1.32F,blocked,arrivalTime,recoverIn; boolean arrived,waiting,obstructed;
        Guide(Actor actor,NpcNavigation.Destination destination,float[] points){this.actor=actor;this.id=actor.id;this.destination=destination;this.points=points;startX=actor.x;startZ=actor.z;}}

    interface Environment {
        float floor(float x, float z);
        default float bodyFloor(float x, float z, float maximumY, float wantedRadius) { return floor(x, z); }
        boolean lineClear(float ax, float ay, float az, float bx, float by, float bz);
        boolean canOccupy(float x, float z, float radius, float floor);
        default boolean bodyClear(float x, float y, float z, float radius) { return canOccupy(x, z, radius, floor(x, z)); }
        default boolean bodyClear(float x, float y, float z, float radius, RideSystem.Vehicle ignoredSteed) { return bodyClear(x, y, z, radius); }
    }
    private final Environment environment;
    private NpcNavigation navigation; private Guide activeGuide; private boolean guidePaused; private volatile GuideView guideView;

    /** Path to a point beside a bench front, finishing with a step onto the front itself. */
    private float[] dailyBenchSide(Actor actor, String label, float frontX, float frontY, float frontZ, float dx,
            float dz) {
        float x = frontX + dx;
        float z = frontZ + dz;
        // Floor search capped 0.18 above the front's floor with a 0.3 radius, the same limits a
        // walking sample uses.
        float y = environment.bodyFloor(x, z, 0.18F + frontY, 0.3F);
        if (finite(y) && dailyLinkClear(actor, x, y, z, frontX, frontY, frontZ)) {
            float[] path = dailyPath(actor, label, x, y, z);
            // The front becomes the last waypoint, so the tighter 0.045 end fit applies to it
            // rather than to the side point.
            return path != null ? appendWaypoint(path, frontX, frontZ) : null;
        }
        return null;
    }

    private static float[] appendWaypoint(float[] path, float x, float z) {
        float[] extended = Arrays.copyOf(path, path.length + 2);
        extended[path.length] = x;
        extended[path.length + 1] = z;
        return extended;
    }

    /** Short walkable path to a daily-work spot, or null when it is too long, too complex or blocked. */
    private float[] dailyPath(Actor actor, String label, float x, float y, float z) {
        // A clear straight link needs no routing and yields a single waypoint.
        if (dailyLinkClear(actor, actor.x, actor.y, actor.z, x, y, z)) {
            return new float[]{x, z};
        }
        NpcNavigation navigation = this.navigation;
        if (navigation == null) {
            return null;
        }
        float[] path = navigation.route(actor.x, actor.y, actor.z, new NpcNavigation.Destination(label, x, y, z));
        // At most 12 waypoints (24 floats); the route is also rejected past 17 units of travel, or
        // when its last floor differs from the target height by more than 0.055.
        if (path != null && path.length <= 24) {
            float px = actor.x;
            float py = actor.y;
            float pz = actor.z;
            float travel = 0.0F;
            for (int i = 0; i < path.length; i += 2) {
                float tx = path[i];
                float tz = path[i + 1];
                travel += (float) Math.hypot(tx - px, tz - pz);
                if (travel > 17.0F) {
                    return null;
                }
                py = dailyLegFloor(actor, px, py, pz, tx, tz);
                if (!finite(py)) {
                    return null;
                }
                px = tx;
                pz = tz;
            }
            return Math.abs(py - y) <= 0.055F ? path : null;
        }
        return null;
    }

    private boolean dailyLinkClear(Actor actor, float x, float y, float z, float tx, float ty, float tz) {
        // The sight line is tested 1.0 above both floors, and the leg must end within 0.055 of the
        // target floor.
        return environment.lineClear(x, y + 1.0F, z, tx, ty + 1.0F, tz)
                && Math.abs(dailyLegFloor(actor, x, y, z, tx, tz) - ty) <= 0.055F;
    }

    /** Walks a straight leg in small samples; returns the floor at its end or NaN when a sample is not walkable. */
    private float dailyLegFloor(Actor actor, float x, float y, float z, float tx, float tz) {
        // One sample per 0.18 units, at least one: a 1.0 leg gives ceil(5.56) = 6 samples. The
        // start point itself is never sampled, and a zero-length leg checks only its end.
        int samples = Math.max(1, (int) Math.ceil(Math.hypot(tx - x, tz - z) / 0.18F));
        for (int i = 1; i <= samples; i++) {
            float t = (float) i / samples;
            float px = x + (tx - x) * t;
            float pz = z + (tz - z) * t;
            float floor = environment.bodyFloor(px, pz, 0.18F + y, 0.3F);
            if (!validStep(px, pz, y, floor) || occupied(actor, px, floor, pz, 0.3F)
                    || !dailyWalkVolumeClear(px, floor, pz)) {
                return Float.NaN;
            }
            // Each sample's floor becomes the reference for the next, so the 0.18 height cap
            // applies per sample rather than to the whole leg.
            y = floor;
        }
        return y;
    }

    private boolean dailyWalkVolumeClear(float x, float y, float z) {
        // Two bands above the floor are checked: radius 0.3 at 1.02 and radius 0.23 at 1.65.
        return environment.bodyClear(x, 1.02F + y, z, 0.3F) && environment.bodyClear(x, 1.65F + y, z, 0.23F);
    }

    private boolean tickDailyWork(Actor actor, float dt, float heroX, float heroY, float heroZ) {
        DailyWork work = actor.dailyWork;
        if (work == null) {
            return false;
        }
        if (!canContinueDailyWork(actor)) {
            interruptDailyWork(actor, true);
            return false;
        }
        actor.conversationTime = Math.max(0.0F, actor.conversationTime - dt);
        actor.socialListen = approach(actor.socialListen, 0.0F, 5.0F * dt);
        if (actor == work.neighbor) {
            // The neighbour only stands still while its owner keeps the shared work alive.
            if (work.owner.id == work.ownerId && work.owner.dailyWork == work) {
                actor.speed = 0.0F;
                return true;
            }
            clearDailyWork(actor);
            return false;
        }
        work.age += dt;
        if (work.stage == DailyStage.RETURNING) {
            return tickDailyReturn(actor, work, dt, heroX, heroY, heroZ);
        }
        // 196 is 14 squared; the work is dropped once the player stays farther than 14, or more
        // than 1.25 off in height, for over 1.2 s.
        boolean far = Math.abs(heroY - actor.y) > 1.25F || distance2(actor.x, actor.z, heroX, heroZ) > 196.0F;
        work.away = far ? work.away + dt : 0.0F;
        if (!(work.age > 25.0F) && !(work.away > 1.2F) && dailyWindow(work.action) && dailyNeighborReady(work)) {
            if (work.stage == DailyStage.PERFORMING) {
                actor.speed = 0.0F;
                if (dailyPoseClear(actor, actor.x, actor.y, actor.z, work.action)
                        && !(Math.abs(actor.y - work.y) > 0.055F)
                        && !(distance2(actor.x, actor.z, work.x, work.z) > 0.0049F)) {
                    tickDailyClip(work, dt);
                } else {
                    interruptDailyWork(actor, true);
                }
                return true;
            }
            if (work.next < work.path.length) {
                float x = work.path[work.next];
                float z = work.path[work.next + 1];
                // The final waypoint needs a much tighter fit than the intermediate ones.
                float tolerance = work.next + 2 == work.path.length ? 0.045F : 0.13F;
                if (distance2(actor.x, actor.z, x, z) > tolerance * tolerance) {
                    if (!walkDailyLeg(actor, work, dt, x, z, heroX, heroY, heroZ)) {
                        interruptDailyWork(actor, true);
                    }
                    return true;
                }
                work.next += 2;
                work.blocked = 0.0F;
            }
            if (work.next == work.path.length) {
                // Called on every tick at the end of the path until the clip starts.
                beginDailyClip(work, dt);
            }
            return true;
        }
        interruptDailyWork(actor, true);
        return true;
    }

    private boolean dailyNeighborReady(DailyWork work) {
        Actor neighbor = work.neighbor;
        return neighbor == null || neighbor.id == work.neighborId && neighbor.dailyWork == work
                && canContinueDailyWork(neighbor) && Math.abs(neighbor.y - work.y) <= 0.65F
                && distance2(neighbor.x, neighbor.z, work.x, work.z) <= 2.4025F && (work.stage != DailyStage.PERFORMING
                || environment.lineClear(work.owner.x, work.owner.y + 1.24F, work.owner.z, neighbor.x,
                neighbor.y + 1.24F, neighbor.z))
                && dailyPoseClear(neighbor, neighbor.x, neighbor.y, neighbor.z, work.action);
    }

    private void beginDailyClip(DailyWork work, float dt) {
        Actor a = work.owner;
        Actor neighbor = work.neighbor;
        a.speed = 0.0F;
        // 0.002025 is 0.045 squared, the same fit the last waypoint demands; the perform check
        // allows 0.07 (0.0049), so small drift after the clip starts does not break it.
        if (!(Math.abs(a.y - work.y) > 0.055F) && !(distance2(a.x, a.z, work.x, work.z) > 0.002025F)
                && dailyPoseClear(a, a.x, a.y, a.z, work.action)) {
            if (neighbor != null) {
                if (!environment.lineClear(a.x, a.y + 1.24F, a.z, neighbor.x, neighbor.y + 1.24F, neighbor.z)) {
                    interruptDailyWork(a, true);
                    return;
                }
                // Both actors turn to face each other before the clip starts.
                float direction = bearing(neighbor.x - a.x, neighbor.z - a.z);
                float first = turn(a, direction, dt * 5.2F);
                // The neighbour faces the opposite way, pi radians from the owner's bearing.
                float second = turn(neighbor, 3.1415927F + direction, 5.2F * dt);
                // Returning here retries next tick without growing blocked; only a bad position or
                // pose counts toward the 1.4 s limit.
                if (first > 0.08F || second > 0.08F) {
                    return;
                }
            } else if (work.site != null && turn(a, work.site.heading, 5.2F * dt) > 0.06F) {
                return;
            }
            NpcDailyClip clip;
            switch (work.action) {
                case COFFEE:
                    clip = NpcDailyClip.COFFEE_PICKUP;
                    break;
                case BENCH:
                    clip = NpcDailyClip.BENCH_SIT;
                    break;
                case PHONE:
                    clip = NpcDailyClip.PHONE;
                    break;
                case STRETCH:
                    clip = NpcDailyClip.STRETCH;
                    break;
                case MEET:
                    clip = NpcDailyClip.NEIGHBOR_WAVE;
                    break;
                default:
                    clip = NpcDailyClip.READ_SIGN;
                    break;
            }
            work.stage = DailyStage.PERFORMING;
            showDailyClip(work, clip, 0.0F);
            return;
        }
        if ((work.blocked += dt) > 1.4F) {
            interruptDailyWork(a, true);
        }
    }

    /** Advances the current clip and chains to the follow-up clip, ending the work after the last one. */
    private static void tickDailyClip(DailyWork work, float dt) {
        Actor actor = work.owner;
        NpcDailyClip current = actor.dailyClip;
        float elapsed = actor.dailyClipTime + dt;
        // Overshoot past a clip's end carries into the next clip so chained clips keep time; only
        // one chain step is taken per tick.
        if (elapsed < current.duration) {
            showDailyClip(work, current, elapsed);
            return;
        }
        NpcDailyClip next;
        switch (current) {
            case COFFEE_PICKUP:
                next = NpcDailyClip.COFFEE_SIP;
                break;
            case BENCH_SIT:
                next = NpcDailyClip.BENCH_REST;
                break;
            case BENCH_REST:
                next = NpcDailyClip.BENCH_RISE;
                break;
            // Clips without a follow-up end the work and send the owner walking back.
            default:
                interruptDailyWork(actor, true);
                return;
        }
        showDailyClip(work, next, elapsed - current.duration);
    }

    private static void showDailyClip(DailyWork work, NpcDailyClip clip, float elapsed) {
        work.owner.dailyClip = clip;
        work.owner.dailyClipTime = elapsed;
        if (work.neighbor != null) {
            work.neighbor.dailyClip = clip;
            work.neighbor.dailyClipTime = elapsed;
        }
    }

    /** Walks the path backwards to the start point; a negative index means the start point itself. */
    private boolean tickDailyReturn(Actor actor, DailyWork work, float dt, float heroX, float heroY, float heroZ) {
        float x = work.next < 0 ? work.startX : work.path[work.next];
        float z = work.next < 0 ? work.startZ : work.path[work.next + 1];
        if (distance2(actor.x, actor.z, x, z) <= 0.002025F) {
            if (work.next < 0) {
                finishDailyReturn(actor);
            } else {
                work.next -= 2;
                work.blocked = 0.0F;
            }
            return true;
        }
        if (work.age > 23.0F) {
            finishDailyReturn(actor);
        } else if (!walkDailyLeg(actor, work, dt, x, z, heroX, heroY, heroZ)) {
            // Inside its street the actor may end the return where it stands.
            if (actor.street != null && actor.street.contains(actor.x, actor.z)) {
                finishDailyReturn(actor);
            } else if (work.next >= 0 && Math.abs(dailyLegFloor(actor, actor.x, actor.y, actor.z, work.startX,
                    work.startZ) - work.startY) <= 0.055F) {
                // A straight leg to the start that lands within 0.055 of its floor lets the actor
                // skip the remaining waypoints and head for the start directly.
                work.next = -2;
                work.blocked = 0.0F;
            } else if (work.blocked > 3.0F) {
                finishDailyReturn(actor);
            }
        }
        return true;
    }

    private boolean walkDailyLeg(Actor actor, DailyWork work, float dt, float x, float z, float heroX, float heroY,
            float heroZ) {
        float dx = x - actor.x;
        float dz = z - actor.z;
        float direction = bearing(dx, dz);
        float distance = (float) Math.hypot(dx, dz);
        float turn = turn(actor, direction, 5.5F * dt);
        // Turning in place does not add to blocked.
        if (turn > 0.24F) {
            actor.speed = 0.0F;
            return true;
        }
        // Pace falls off near the target: at 0.1 away it is 3.1*0.1+0.28 = 0.59; the 1.2 cap
        // applies from about 0.30 away.
        float pace = Math.min(1.2F, 3.1F * distance + 0.28F);
        if (advance(actor, dt, pace, distance, direction, heroX, heroY, heroZ)) {
            work.blocked = 0.0F;
        } else {
            work.blocked += dt;
        }
        // Over 1.55 s without progress the leg fails.
        return work.blocked <= 1.55F;
    }

    private static void interruptDailyWork(Actor actor, boolean returnToRoute) {
        DailyWork work = actor.dailyWork;
        if (work == null) {
            return;
        }
        Actor lead = work.owner;
        Actor neighbor = work.neighbor;
        // Ids are compared as well as the work object, so an actor that now holds other work is
        // not cleared.
        if (neighbor != null && neighbor.id == work.neighborId && neighbor.dailyWork == work) {
            clearDailyWork(neighbor);
        }
        if (lead.id == work.ownerId && lead.dailyWork == work) {
            // The lead is cleared at once only when it cancelled its own work without asking to
            // return, or already stands within 0.045 of its start.
            if ((!returnToRoute && actor == lead) || distance2(lead.x, lead.z, work.startX, work.startZ) <= 0.002025F) {
                clearDailyWork(lead);
            } else if (work.stage != DailyStage.RETURNING) {
                lead.dailyClip = NpcDailyClip.NONE;
                lead.speed = 0.0F;
                lead.dailyClipTime = 0.0F;
                work.stage = DailyStage.RETURNING;
                // Return starts from the waypoint before the one being walked to; when every
                // waypoint was reached, the clamp also skips the final one where the actor stands.
                // With three waypoints (length 6) and next 6 this gives 2; with next 0 it gives
                // -2, the start point.
                work.next = Math.min(work.next, work.path.length - 2) - 2;
                work.blocked = 0.0F;
                // Age restarts so the 23 s return limit counts from here.
                work.age = 0.0F;
            }
        }
    }

    private static void clearDailyWork(Actor actor) {
        actor.dailyWork = null;
        actor.dailyClip = NpcDailyClip.NONE;
        actor.speed = 0.0F;
        actor.dailyClipTime = 0.0F;
        // Ending the work always starts a 6 s cooldown.
        actor.dailyCooldown = 6.0F;
    }

    /** Ends the return; an actor left outside its street gives up the street and makes its spot the new home. */
    private static void finishDailyReturn(Actor actor) {
        if (actor.street != null && !actor.street.contains(actor.x, actor.z)) {
            actor.street.actor = -1;
            actor.street = null;
            actor.homeX = actor.x;
            actor.homeZ = actor.z;
        }
        clearDailyWork(actor);
        pause(actor, 0.38F);
    }

    private boolean tickAgencyActivity(Actor actor, float dt, float heroX, float heroY, float heroZ) {
        if (actor.activityLeft <= 0.0F) {
            return false;
        }
        actor.activityLeft = Math.max(0.0F, actor.activityLeft - dt);
        if (canConverseMotion(actor) && actor.mood == NpcAgent.Mood.CALM) {
            switch (actor.chosenActivity) {
                case APPROACH: {
                    float dx = actor.activityX - actor.x;
                    float dz = actor.activityZ - actor.z;
                    float distance = (float) Math.hypot(dx, dz);
                    // 51.84 is 7.2 squared; the approach ends within 0.14 of the spot or once the
                    // player is farther than 7.2.
                    if (!(distance < 0.14F) && !(distance2(actor.x, actor.z, heroX, heroZ) > 51.839996F)) {
                        float angle = bearing(dx, dz);
                        if (turn(actor, angle, 4.5F * dt) < 0.25F
                                && !advance(actor, dt, 0.98F, distance, angle, heroX, heroY, heroZ)) {
                            actor.activityLeft = 0.0F;
                        }
                        return true;
                    }
                    actor.activityLeft = 0.0F;
                    pause(actor, 0.8F);
                    return true;
                }
                case WAIT:
                    actor.speed = 0.0F;
                    return true;
                case LOOK_AROUND:
                    actor.speed = 0.0F;
                    // The gaze swings up to 0.64 either way with the remaining time, eased at 3.7
                    // per second.
                    actor.lookYaw = approach(actor.lookYaw, sine(actor.activityLeft * 2.45F) * 0.64F, 3.7F * dt);
                    return true;
                default:
                    return false;
            }
        }
        // When the motion check fails or the mood is not CALM the activity is dropped.
        actor.activityLeft = 0.0F;
        return false;
    }

    boolean stopGuideFor(Actor actor) {
        if (!isGuiding(actor)) {
            return false;
        }
        stopGuide();
        return true;
    }

    void stopSpeechGesture(Actor actor) {
        cancelGesture(actor);
    }

    void stopGuide() {
        Guide old = activeGuide;
        if (old == null) {
            return;
        }
        activeGuide = null;
        guideView = null;
        Actor actor = old.actor;
        // The id check skips an actor object that now carries a different id.
        if (actor.id == old.id && actor.livingHuman()) {
            actor.speed = 0.0F;
            // A guide that has left its start walks its route back.
            if (distance2(actor.x, actor.z, old.startX, old.startZ) > 0.0484F) {
                old.next -= 2;
                old.blocked = 0.0F;
                actor.returnFromGuide = old;
            }
            if (actor.readyToTalk()) {
                pause(actor, 0.3F);
            }
        }
    }

    private boolean isGuiding(Actor actor) {
        return activeGuide != null && activeGuide.actor == actor && activeGuide.id == actor.id;
    }

    private boolean tickGuide(Actor a, float dt, float heroX, float heroY, float heroZ) {
        // Callers must hold an active guide; it is dereferenced without a null check.
        Guide guide = activeGuide;
        if (canConverseMotion(a) && a.mood == NpcAgent.Mood.CALM) {
            float gap = distance2(a.x, a.z, heroX, heroZ);
            float level = Math.abs(a.y - heroY);
            // 4.84 is 2.2 squared.
            boolean closeToEnd = level < 0.8F && gap <= 4.84F;
            if (guide.arrived) {
                a.speed = 0.0F;
                turn(a, bearing(heroX - a.x, heroZ - a.z), 2.7F * dt);
                guide.arrivalTime = closeToEnd ? guide.arrivalTime + dt : 0.0F;
                // During an outing the guide keeps standing at the goal instead of stopping.
                if (guide.arrivalTime > 2.5F && !a.onOuting) {
                    stopGuide();
                }
                return true;
            }
            // A waiting guide resumes only once the player is closer than the distance that made it wait.
            boolean wait = guidePaused || level > 1.25F || gap > (guide.waiting ? 13.3225F : 21.622501F);
            if (wait) {
                showGuideProgress(guide, true, false);
                a.speed = 0.0F;
                turn(a, bearing(heroX - a.x, heroZ - a.z), 2.7F * dt);
                a.socialListen = approach(a.socialListen, 0.65F, 4.0F * dt);
                return true;
            }
            if (guide.waiting) {
                showGuideProgress(guide, false, false);
            }
            a.socialListen = approach(a.socialListen, 0.0F, 3.0F * dt);
            return advanceGuide(guide, dt, heroX, heroY, heroZ);
        }
        showGuideProgress(guide, true, false);
        return false;
    }

    private boolean advanceGuide(Guide guide, float dt, float heroX, float heroY, float heroZ) {
        Actor a = guide.actor;
        float level = Math.abs(a.y - heroY);
        float gap = distance2(a.x, a.z, heroX, heroZ);
        float x = guide.points[guide.next];
        float z = guide.points[guide.next + 1];
        float distance = (float) Math.hypot(x - a.x, z - a.z);
        boolean last = guide.next + 2 == guide.points.length;
        boolean goalLevel = Math.abs(a.y - guide.destination.y) <= 0.45F;
        // The player already stands on the destination.
        boolean destinationOccupied = last && goalLevel && level < 1.25F && distance2(x, z, heroX, heroZ) <= 0.20249999F;
        // 0.2025 is 0.45 squared. Arrival is accepted within 0.8 of the end, or within 1.15 when
        // the player is also within 0.69 (0.4761) of the guide.
        if (destinationOccupied && (distance <= 0.8F || distance <= 1.15F && gap <= 0.4761F)) {
            arrive(guide);
            return true;
        }
        // When someone else fills the last point and it is in sight, being within 0.8 counts as
        // arrival.
        if (last && goalLevel && distance <= 0.8F && occupied(a, x, a.y, z, 0.3F)
                && environment.lineClear(a.x, a.y + 1.2F, a.z, x, a.y + 1.2F, z)) {
            arrive(guide);
            return true;
        }
        if (distance <= 0.17F) {
            if (last && !goalLevel) {
                // Reached the end of the route on the wrong level: wait and periodically ask for a new route.
                a.speed = 0.0F;
                showGuideProgress(guide, false, true);
                // recoverIn is reset to 0 after any progress, so the first re-route request is
                // immediate and then repeats every 2.5 s.
                if ((guide.recoverIn -= dt) <= 0.0F) {
                    guide.recoverIn = 2.5F;
                    float[] replacement = routeForGuide(a, guide.destination);
                    if (replacement != null) {
                        spliceGuideRoute(guide, replacement, guide.points.length);
                    }
                }
                return true;
            }
            if (last) {
                arrive(guide);
            } else {
                guide.next += 2;
            }
            guide.recoverIn = 0.0F;
            guide.blocked = 0.0F;
            return true;
        }
        if (!destinationOccupied && level < 1.25F && playerBlocksGuide(a, x, z, heroX, heroZ)) {
            recoverGuidePassage(guide, dt, x, z, distance, heroX, heroY, heroZ);
            return true;
        }
        float direction = bearing(x - a.x, z - a.z);
        if (turn(a, direction, 5.0F * dt) > 0.3F) {
            a.speed = 0.0F;
            return true;
        }
        if (advance(a, dt, guide.pace, distance, direction, heroX, heroY, heroZ)) {
            guide.recoverIn = 0.0F;
            guide.blocked = 0.0F;
            showGuideProgress(guide, false, false);
        } else {
            recoverGuidePassage(guide, dt, x, z, distance, heroX, heroY, heroZ);
        }
        return true;
    }
}
