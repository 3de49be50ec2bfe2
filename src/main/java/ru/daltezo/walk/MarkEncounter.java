/*
 * Runs a story dog actor through chase routes, a bonding stop, following the runner on foot, and
 * mounted riding with an optional pillion guest and a web-carry pose. The dog and guest are held
 * only as ids and looked up through cast.find on every call, so an actor the cast no longer has
 * simply reads as null. Chasing moves nextPoint along ROUTES[leg] until canCatch allows the catch.
 * Riding starts with mount, which sets riding; stepRiding then moves the player, rolls the move
 * back when blocked and copies the player's state onto the dog. Every placement test ends in
 * clear, which uses the shared collision contact.
 */
package ru.daltezo.walk;

final class MarkEncounter {
	/**
	 * Two legs of x,z waypoints. The last point of leg 0 is the first point of leg 1, and the
	 * final point of the last leg is bondPlace. Point 0 of each leg is the spawn spot used by
	 * waitAtPark, so pursuit starts at index 1.
	 */
	static final float[][][] ROUTES = {{{166.4F, 382.9F}, {162.67F, 382.92F}, {162.55F, 393.85F}, {162.75F, 399.45F}, {167.8F, 400.54F}, {175.5F, 400.45F}}, {{175.5F, 400.45F}, {189F, 400.5F}, {192.2F, 400.6F}, {193F, 391F}, {193.1F, 383.6F}, {183.5F, 382.9F}}};
	/**
	 * Time for the guest to slide from where it stood onto the saddle. updateGuest clamps
	 * boardTime to this value, so guestSeat ends at ease(1) = 1.
	 */
	private static final float BOARD_SECONDS = 0.96F;
	private static final float CATCH_DISTANCE = 1.6F;
	private static final float MOUNT_DISTANCE = 1.85F;
	private static final float MOUNT_SCALE = 1.52F;
	/**
	 * Distance behind the runner, along the heading, at which the seated guest rides.
	 */
	private static final float REAR_SEAT = 0.64F;
	static final String MOUNT = "Сесть на Марка";
	static final String DISMOUNT = "Слезть с Марка";
	/**
	 * Offsets along the heading, one behind and one ahead, that clearRide probes in addition to
	 * the central body check.
	 */
	private static final float[] FOOTPRINT = {-0.72F, 0.68F};
	/**
	 * Offsets from the runner's heading, tried in order: one side, the other side, then behind.
	 * Each placement loop stops at the first offset that passes.
	 */
	private static final float[] SIDE_ANGLES = {1.5707964F, -1.5707964F, 3.1415927F};
	private final NpcSystem cast;
	private final World.Contact collision = new World.Contact();
	/**
	 * A single buffer that pose fills and returns, so every caller gets the same array and the
	 * next call overwrites it.
	 */
	private final float[] riderPose = new float[32];
	/**
	 * -1 means no actor. If a spawn attempt fails, the id can still be set while actor() returns
	 * null.
	 */
	private int markId = -1;
	private int guestId = -1;
	/**
	 * Index of the next waypoint to walk to. A value equal to the route length means the route is
	 * finished.
	 */
	private int nextPoint = 1;
	/**
	 * The guest's pose captured at mount time, used as the start of the seat interpolation.
	 */
	private float boardX, boardY, boardZ, boardHeading, boardTime;
	private boolean webCarry, riding;
	/**
	 * Runs from 0 to 1 toward the web-carry state. syncMountedActor raises it over 0.2 s and
	 * lowers it over 0.24 s.
	 */
	private float carryBlend;
	/**
	 * The default aim points straight up. beginWebCarry restores it only when a carry starts from
	 * a fully uncarried state.
	 */
	private float webAimX, webAimY = 1F, webAimZ;

	MarkEncounter(NpcSystem cast) { this.cast = cast; }
	NpcSystem.Actor actor() { return cast.find(markId); }
	NpcSystem.Actor guest() {
		return cast.find(guestId);
	}
	boolean riding() { return riding; }
	boolean carryingOnWeb() { return webCarry; }
	float guestSeat(NpcSystem.Actor actor) {
		// Eased boarding progress, given only for the current guest while riding. For example,
		// boardTime 0.48 gives 0.5, and ease(0.5) = 0.5.
		return riding && actor.id == guestId ? ease(boardTime / BOARD_SECONDS) : 0F;
	}
	void reset() {
		// Releasing the guest clears guestId and boardTime. Only afterwards is the dog removed and
		// the chase state rewound.
		releaseGuest();
		cast.removeStoryActor(markId);
		markId = -1; nextPoint = 1; webCarry = false; riding = false; carryBlend = 0F;
	}
	void startNextRun() {
		nextPoint = 1;
	}

	void stopRiding() {
		// Leaves the guest actor in the cast but no longer seated.
		webCarry = false; riding = false; carryBlend = 0F; boardTime = 0F;
		NpcSystem.Actor boarding = guest();
		if (boarding != null) boarding.storyOnMark = false;
		NpcSystem.Actor dog = actor();
		if (dog != null) {
			dog.storyDogMounted = false; dog.storyDogAir = 0F;
			// syncMountedActor shrinks the dog while it is carried, so a dog that is partly
			// carried gets its mount scale back here.
			if (dog.storyDogCarry > 0F) dog.storyDogScale = MOUNT_SCALE;
			dog.storyDogCarry = 0F; cast.stopStoryActor(dog);
		}
	}

	static float[] bondPlace() {
		// Returns the final waypoint of the last leg, where the bonding scene holds the dog.
		float[][] points = ROUTES[ROUTES.length - 1];
		return points[points.length - 1];
	}

	private NpcSystem.Actor spawn(float x, float z, float heading) {
		// The id is stored before the lookup. If find returns null, actor() keeps returning null
		// for this id.
		markId = cast.spawn(NpcSystem.Kind.STORY, x, z, heading, 2);
		NpcSystem.Actor dog = actor();
		if (dog != null) dog.storyDog = true;
		return dog;
	}
	void waitAtPark(Runner player, float[] spawn) {
		if (actor() != null) return;
		// Spawns only if no dog exists yet and the runner is within 58 units horizontally of the
		// spawn spot. The heading is fixed at 0.2.
		if (Math.hypot(player.x - spawn[0], player.z - spawn[1]) < 58D) spawn(spawn[0], spawn[1], 0.2F);
	}

	void pursue(float dt, Runner player, int leg, boolean ordinary) {
		float[][] points = ROUTES[leg];
		waitAtPark(player, points[0]);
		NpcSystem.Actor dog = actor();
		if (dog == null) return;
		float gap = distance(player, dog);
		// The dog stops and waits when play is not ordinary, when the runner is more than 0.65
		// above or below, more than 10.8 away, or when the route is finished. It still turns to
		// face a runner who is between 0.5 and 24 away.
		if (!ordinary || Math.abs(player.y - dog.y) > 0.65F || gap > 10.8F || nextPoint == points.length) {
			cast.stopStoryActor(dog);
			if (ordinary && gap > 0.5F && gap < 24F) turnToward(dog, player.x, player.z, dt);
			return;
		}
		float[] node = points[nextPoint];
		// Speed is 2.2 toward the final waypoint, otherwise 3.65 plus 0.2 per leg. For leg 1 that
		// is 3.85, and beyond a 7-unit gap it drops to 3.85 × 0.68 ≈ 2.62.
		float speed = nextPoint == points.length - 1 ? 2.2F : 3.65F + leg * 0.2F;
		if (gap > 7F) speed *= 0.68F;
		// A true result from moveStoryActor advances the dog to the next waypoint.
		if (cast.moveStoryActor(dog, node[0], node[1], speed, dt, player)) nextPoint++;
	}

	boolean canCatch(Runner player, int leg) {
		// Allowed only once the dog is heading to or past the last waypoint: nextPoint 5 or 6 on a
		// six-point leg.
		return nextPoint >= ROUTES[leg].length - 1 && cast.storyActorInReach(actor(), player, CATCH_DISTANCE);
	}

	float[] snapshotChase() {
		NpcSystem.Actor dog = actor();
		// Snapshot layout is {x, z, heading, nextPoint stored as a float}.
		return dog == null ? null : new float[]{dog.x, dog.z, dog.heading, nextPoint};
	}
	void restoreChase(float[] snapshot, int leg) {
		// Restores only when no dog exists and the snapshot has exactly four finite values.
		if (snapshot == null || snapshot.length != 4 || actor() != null) return;
		for (float component : snapshot) if (!Float.isFinite(component)) return;
		int saved = (int) snapshot[3];
		float[][] points = ROUTES[leg];
		// The saved index must be a whole number from 1 to the route length. At the length itself,
		// the target is clamped to the last point, so the segment has zero length and only the
		// 4-unit margin applies.
		if (saved != snapshot[3] || saved < 1 || saved > points.length) return;
		float[] previous = points[saved - 1];
		float[] target = points[Math.min(saved, points.length - 1)];
		// Reject a saved position that lies too far from the route segment it belongs to.
		if (Math.hypot(snapshot[0] - previous[0], snapshot[1] - previous[1])
				> Math.hypot(target[0] - previous[0], target[1] - previous[1]) + 4D) return;
		// nextPoint is adopted only if the spawn produced an actor.
		if (spawn(snapshot[0], snapshot[1], snapshot[2]) != null) nextPoint = saved;
	}
	void bond(Runner player) {
		waitAtPark(player, bondPlace());
		NpcSystem.Actor dog = actor();
		if (dog != null) cast.stopStoryActor(dog);
	}
	void direct(LiveCutscene scene, Runner player, float dt) {
		NpcSystem.Actor dog = actor();
		if (dog == null) return;
		// Faces the runner until scene.position() reaches 2_300, then turns toward the first
		// waypoint of leg 0.
		if (scene.shot == LiveCutscene.Shot.MARK_MEET) {
			float[] exit = ROUTES[0][1];
			if (scene.position() >= 2_300) turnToward(dog, exit[0], exit[1], dt);
			else turnToward(dog, player.x, player.z, dt);
		} else {
			// Trust 0 gives scale 1 and trust 1 gives 1.52, the mount scale.
			float amount = scene.markTrust();
			dog.storyDogScale = 1F + 0.52F * amount;
			// meeting is the heading from the runner toward the dog, in the same atan2(dx, -dz)
			// convention as turnToward. At trust 0, yaw is meeting + π, so the dog faces the
			// runner; at trust 1 it turns 0.46π away.
			double meeting = Math.atan2(dog.x - player.x, player.z - dog.z);
			double yaw = meeting + Math.PI * (1D - 0.46D * amount);
			// IEEEremainder wraps the difference into [-π, π], so both turns take the short way,
			// at rates of min(1, 4dt) for the dog and min(1, 3dt) for the runner.
			dog.heading += (float) Math.IEEEremainder(yaw - dog.heading, Math.PI * 2D) * Math.min(1F, 4F * dt);
			player.heading += (float) Math.IEEEremainder(meeting - player.heading, Math.PI * 2D) * Math.min(1F, 3F * dt);
		}
	}
	void stageForHandoff(float x, float z, float heading) {
		if (riding) return;
		NpcSystem.Actor dog = actor();
		if (dog == null) dog = spawn(x, z, heading);
		else if (!cast.placeStoryActor(dog, x, z, heading)) return;
		if (dog != null) dog.storyDogScale = MOUNT_SCALE;
	}

	void takeGuest(NpcSystem.Actor actor) {
		// A guest already held is kept, so later candidates are ignored until releaseGuest.
		if (actor != null && guestId < 0) {
			guestId = actor.id;
		}
	}

	void releaseGuest() {
		cast.removeStoryActor(guestId);
		guestId = -1; boardTime = 0F;
	}

	/** Places Mark beside the runner before departure and walks the guest to the saddle. */
	void prepareDeparture(Runner player, RideSystem rider, WaterSystem water, float dt) {
		if (riding) return;
		NpcSystem.Actor dog = actor();
		// If the dog can't be mounted where it stands, tries spots 1.32 from the runner. A spot
		// needs a floor within 0.18 of the runner's, room for the ride at the runner's heading,
		// and a clear walk from the runner. A missing dog is spawned there; an existing dog walks
		// there at speed 2.6.
		if (!canMount(player) || !clearRide(player.world, rider, water, dog.x, dog.y, dog.z, dog.heading)) {
			for (float angle : SIDE_ANGLES) {
				float heading = player.heading + angle;
				// Heading h points along (sin h, -cos h), so angle π/2 gives a side and π gives
				// the spot behind.
				float x = player.x + (float) Math.sin(heading) * 1.32F;
				float z = player.z - (float) Math.cos(heading) * 1.32F;
				float y = player.world.floorNear(x, z, player.y);
				if (Math.abs(y - player.y) > 0.18F || !clearRide(player.world, rider, water, x, y, z, player.heading)
						|| !clearTransfer(player, rider, water, x, y, z)) continue;
				if (dog == null) dog = spawn(x, z, player.heading);
				else cast.moveStoryActor(dog, x, z, 2.6F, dt, player);
				if (dog != null) break;
			}
		}
		if (dog != null) {
			dog.storyDogScale = MOUNT_SCALE;
			NpcSystem.Actor boarding = guest();
			if (boarding != null) approachSaddle(boarding, dog, player, dt);
		}
	}

	void updateGuest(Runner player, RideSystem rider, WaterSystem water, float dt, boolean ordinary) {
		updateGuest(player, rider, water, dt, ordinary, 0);
	}

	/** Keeps Grisha (appearance 6) as the guest, taking over the landing actor when there is none. */
	void updateGrishaGuest(Runner player, RideSystem rider, WaterSystem water, float dt, boolean ordinary,
			NpcSystem.Actor landingActor) {
		NpcSystem.Actor boarding = guest();
		// A guest with another appearance is released. If no guest actor remains, the id is
		// cleared and the landing actor is adopted.
		if (boarding != null && boarding.appearance != NpcSystem.GRISHA_APPEARANCE) releaseGuest();
		if (guest() == null) {
			guestId = -1;
			takeGuest(landingActor);
		}
		updateGuest(player, rider, water, dt, ordinary, NpcSystem.GRISHA_APPEARANCE);
	}

	private void updateGuest(Runner player, RideSystem rider, WaterSystem water, float dt, boolean ordinary, int pillionApp) {
		NpcSystem.Actor boarding = guest();
		if (riding) {
			// Skips the update while the guest is missing or not flagged as seated.
			if (boarding == null || !boarding.storyOnMark) return;
			boardTime = Math.min(BOARD_SECONDS, boardTime + dt);
			float s = guestSeat(boarding);
			float back = REAR_SEAT;
			float hx = (float) Math.sin(player.heading), hz = (float) Math.cos(player.heading);
			// Moves from the captured board pose toward the seat REAR_SEAT behind the runner.
			// sin(sπ) × 0.25 adds a hop that peaks at s = 0.5.
			boarding.x = boardX + (player.x - hx * back - boardX) * s;
			boarding.y = boardY + (player.y + saddleBounce(player) - boardY) * s + (float) Math.sin(s * Math.PI) * 0.25F;
			boarding.z = boardZ + (player.z + hz * back - boardZ) * s;
			// Blends the heading through the wrapped difference, so the guest never turns the long
			// way around.
			boarding.heading = boardHeading + (float) Math.IEEEremainder(player.heading - boardHeading, Math.PI * 2D) * s;
			return;
		}
		if (!ordinary || !player.grounded || player.fallen) return;
		if (boarding != null
				&& (distance(player, boarding) > 28F || Math.abs(player.y - boarding.y) > 1.6F)) {
			releaseGuest(); boarding = null;
		}
		if (boarding == null) {
			for (float angle : SIDE_ANGLES) {
				float heading = player.heading + angle;
				float x = player.x + (float) Math.sin(heading) * 1.65F;
				float z = player.z - (float) Math.cos(heading) * 1.65F;
				float y = player.world.floorNear(x, z, player.y);
				// The spawn spot is 1.65 from the runner and needs a floor within 0.25 of the
				// runner's and a clear walk from the runner.
				if (Math.abs(y - player.y) > 0.25F || !clearTransfer(player, rider, water, x, y, z)) continue;
				guestId = cast.spawn(NpcSystem.Kind.STORY, x, z, player.heading, pillionApp);
				boarding = guest();
				// Only the default appearance, 0, is flagged as a spectator.
				if (boarding != null) { if (pillionApp == 0) boarding.storySpectator = 1; break; }
			}
		}
		if (boarding == null) return;
		NpcSystem.Actor saddleActor = actor();
		// Within 2.65 of the dog, the guest heads to the saddle. Otherwise it trails 1.42 behind
		// the runner at no less than 1.8 and the runner's speed plus 0.36, so it can close the
		// gap.
		if (saddleActor != null && distance(player, saddleActor) < 2.65F) {
			approachSaddle(boarding, saddleActor, player, dt);
			return;
		}
		float x = player.x - (float) Math.sin(player.heading) * 1.42F;
		float z = player.z + (float) Math.cos(player.heading) * 1.42F;
		cast.moveStoryActor(boarding, x, z, Math.max(1.8F, player.speed + 0.36F), dt, player);
	}

	/** Walks the guest to the rear of Mark's saddle, on the side the guest is already on. */
	private void approachSaddle(NpcSystem.Actor boarding, NpcSystem.Actor saddleActor, Runner player, float dt) {
		float dirX = (float) Math.sin(saddleActor.heading), dirZ = (float) Math.cos(saddleActor.heading);
		// The sign of the guest's offset along the axis (dirZ, dirX) picks the side, so the guest
		// never crosses under the dog.
		float side = (boarding.x - saddleActor.x) * dirZ + (boarding.z - saddleActor.z) * dirX >= 0F ? 1F : -1F;
		float rear = 0.41F, lateral = 0.95F * side;
		// The target is 0.41 behind along the dog's heading and 0.95 to the chosen side.
		float x = saddleActor.x - dirX * rear + dirZ * lateral;
		float z = saddleActor.z + dirZ * rear + dirX * lateral;
		cast.moveStoryActor(boarding, x, z, 2.28F, dt, player);
	}
	/** Keeps Mark trotting behind the runner on foot, respawning him beside the runner when lost. */
	void follow(float dt, Runner player, boolean ordinary) {
		if (riding || !ordinary) return;
		NpcSystem.Actor dog = actor();
		// A dog more than 28 away horizontally or 2 vertically is removed. Below, a new one is
		// spawned 1.55 from the runner, but only while the runner is grounded and not at an
		// interior spot.
		if (dog != null && (distance(player, dog) > 28F || Math.abs(player.y - dog.y) > 2F)) {
			cast.removeStoryActor(markId);
			markId = -1;
			dog = null;
		}
		if (dog == null && player.grounded && !player.world.interiorAt(player.x, player.z)) {
			for (float angle : SIDE_ANGLES) {
				float heading = player.heading + angle;
				dog = spawn(player.x + (float) Math.sin(heading) * 1.55F,
						player.z - (float) Math.cos(heading) * 1.55F, player.heading);
				if (dog != null) break;
			}
		}
		if (dog == null) return;
		dog.storyDogScale = MOUNT_SCALE;
		// The dog halts within 2.15 or when the vertical gap exceeds 0.45. Otherwise it targets
		// 1.35 behind the runner, at the runner's speed plus 0.55 clamped to 1.72–5.25: speed 0
		// gives 1.72, and speed 6 gives 5.25.
		if (distance(player, dog) <= 2.15F || Math.abs(player.y - dog.y) > 0.45F) { cast.stopStoryActor(dog); return; }
		float x = player.x - (float) Math.sin(player.heading) * 1.35F;
		float z = player.z + (float) Math.cos(player.heading) * 1.35F;
		float speed = Math.max(1.72F, Math.min(5.25F, player.speed + 0.55F));
		cast.moveStoryActor(dog, x, z, speed, dt, player);
	}

	boolean canMount(Runner player) {
		return player.grounded && !player.fallen && !player.climb.active() && cast.storyActorInReach(actor(), player, MOUNT_DISTANCE);
	}
	boolean mount(Runner player, RideSystem rider, WaterSystem water) {
		return mount(player, rider, water, false);
	}

	/** With {@code withGrisha}, mounting only succeeds while Grisha is the guest. */
	boolean mount(Runner player, RideSystem rider, WaterSystem water, boolean withGrisha) {
		if (riding || !canMount(player)) return false;
		NpcSystem.Actor dog = actor();
		// Needs a clear walk from the runner to the dog and room for the ride at the dog's spot.
		if (!clearTransfer(player, rider, water, dog.x, dog.y, dog.z)
				|| !clearRide(player.world, rider, water, dog.x, dog.y, dog.z, dog.heading)) return false;
		NpcSystem.Actor boarding = guest();
		if (withGrisha && (boarding == null || boarding.appearance != NpcSystem.GRISHA_APPEARANCE)) return false;
		if (boarding != null) {
			// The guest must be within 0.25 vertically and 1.82 horizontally of the dog, must not
			// be reacting to an impact, and needs a clear walk to the dog. Otherwise the whole
			// mount is refused.
			boolean boardable = !(Math.abs(boarding.y - dog.y) > 0.25F)
					&& !(Math.hypot(boarding.x - dog.x, boarding.z - dog.z) > 1.82F)
					&& !boarding.reactingToImpact()
					&& clearTransfer(player.world, rider, water, boarding.x, boarding.y, boarding.z, dog.x, dog.y, dog.z);
			if (!boardable) return false;
			cast.stopStoryActor(boarding); boarding.storyCheer = 0F; boarding.storyOnMark = true; boardTime = 0F;
			boardX = boarding.x; boardY = boarding.y; boardZ = boarding.z; boardHeading = boarding.heading;
		}
		// The runner is snapped onto the dog, grounded with zero velocity, and takes the dog's
		// heading. Clearing the buffered jump keeps a jump pressed on foot from firing on the
		// first mounted step.
		place(player, dog.x, dog.y, dog.z);
		player.heading = dog.heading; player.resetBackwardRun(); player.clearBufferedJump();
		dog.storyDogScale = MOUNT_SCALE; dog.storyDogMounted = true; dog.speed = 0F; riding = true;
		return true;
	}

	boolean dismount(Runner player, RideSystem rider, WaterSystem water) {
		// Requires no web carry, a grounded runner and a speed of at most 0.62.
		if (!riding || webCarry || !player.grounded || player.speed > 0.62F) return false;
		for (float angle : SIDE_ANGLES) {
			float heading = player.heading + angle;
			float x = player.x + (float) Math.sin(heading) * 1.16F;
			float z = player.z - (float) Math.cos(heading) * 1.16F;
			float y = player.world.floorNear(x, z, player.y);
			if (Math.abs(y - player.y) > 0.26F || !clearTransfer(player, rider, water, x, y, z)
					|| !landGuest(player, rider, water, x, z)) continue;
			// Zeroing the blend and syncing with dt 0 puts the dog back at the runner's spot
			// without the carried offset. place then moves only the runner, so the dog stays where
			// the ride ended.
			if (carryBlend > 0F) { carryBlend = 0F; syncMountedActor(player, 0F); }
			place(player, x, y, z);
			stopRiding();
			return true;
		}
		return false;
	}

	private boolean landGuest(Runner player, RideSystem rider, WaterSystem water, float landX, float landZ) {
		NpcSystem.Actor boarding = guest();
		// With no guest, any landing spot for the runner is accepted.
		if (boarding == null) return true;
		for (float angle : SIDE_ANGLES) {
			float heading = player.heading + angle;
			float x = player.x + (float) Math.sin(heading) * 1.23F;
			float z = player.z - (float) Math.cos(heading) * 1.23F;
			// Guest spots are 1.23 out and the runner's are 1.16. The same angle lands only 0.07
			// apart and is skipped, while adjacent slots are about 1.69 apart.
			if (Math.hypot(x - landX, z - landZ) < 0.75D) continue;
			float y = player.world.floorNear(x, z, player.y);
			if (Math.abs(y - player.y) <= 0.26F && clearTransfer(player, rider, water, x, y, z)
					&& cast.placeStoryActor(boarding, x, z, player.heading)) return true;
		}
		return false;
	}

	void stepRiding(Runner player, RideSystem rider, WaterSystem water, float throttle, float turn, float dt) {
		NpcSystem.Actor dog = actor();
		if (dog == null) { stopRiding(); return; }
		// Saves the pre-step state so a blocked move can be rolled back.
		float safeX = player.x, safeY = player.y, safeZ = player.z, safeHeading = player.heading,
				safeVy = player.vy;
		boolean safeGrounded = player.grounded;
		player.stepMounted(throttle, turn, dt);
		if (!clearRide(player.world, rider, water, player.x, player.y, player.z, player.heading, player.mountedHeight())) {
			// On a blocked step, the horizontal position and heading are restored and the
			// horizontal velocity zeroed, so the runner stops against the obstacle.
			player.x = safeX; player.z = safeZ; player.heading = safeHeading; player.speed = 0F; player.vz = 0F; player.vx = 0F;
			boolean switchedVault = false;
			if (player.mountedVault()) {
				// During a mounted vault, no contact in the band at the saved spot counts as free,
				// and the vertical motion is kept.
				switchedVault = !player.world.contactHeight(safeX, safeZ, 0.51F,
						0.17F + player.y, player.y, player.y + player.mountedHeight(), collision, true);
			}
			if (!switchedVault && !clearRide(player.world, rider, water, safeX, player.y, safeZ, safeHeading,
					player.mountedHeight())) {
				// If the saved spot is still blocked at the new height, the height is restored
				// too. Airborne upward speed is dropped, while downward speed keeps the fall
				// going.
				player.y = safeY; player.vy = safeGrounded ? 0F : Math.min(0F, safeVy); player.grounded = safeGrounded;
			}
		}
		syncMountedActor(dog, player, dt);
	}

	boolean beginWebCarry(Runner player) {
		if (!riding || player.grounded || player.fallen || actor() == null) return false;
		// The aim is reset only when the carry starts fully blended out. Re-grabbing during the
		// blend-out keeps the last aim.
		if (!webCarry && carryBlend == 0F) { webAimX = 0F; webAimY = 1F; webAimZ = 0F; }
		webCarry = true;
		return true;
	}
	void stepWebCarry(Runner player, float dt) { if (webCarry) syncMountedActor(player, dt); }
	void finishWebCarry(Runner player) {
		if (!webCarry) return;
		webCarry = false;
		// With dt 0 the blend is unchanged. It decays on later syncs that have a positive dt.
		syncMountedActor(player, 0F);
	}

	void syncMountedActor(Runner player, float dt) {
		if (!riding) return;
		NpcSystem.Actor dog = actor();
		if (dog == null) { stopRiding(); return; }
		syncMountedActor(dog, player, dt);
	}

	private void syncMountedActor(NpcSystem.Actor dog, Runner player, float dt) {
		// For example, dt 0.05 adds 0.25 per frame while carrying, so the blend is full after 0.2
		// s.
		if (dt > 0F) carryBlend = webCarry ? Math.min(1F, carryBlend + dt / 0.2F)
				: Math.max(0F, carryBlend - dt / 0.24F);
		float blend = ease(carryBlend);
		// At full blend the dog is lifted 0.55, shifted 0.47 sideways and offset 0.075 along the
		// heading axis.
		dog.x = player.x; dog.y = player.y + 0.55F * blend; dog.z = player.z;
		if (blend > 0F) {
			float sx = (float) Math.sin(player.heading), sz = (float) Math.cos(player.heading);
			float side = 0.47F, forward = -0.075F;
			dog.x += (sz * side - sx * forward) * blend;
			dog.z += (sx * side + sz * forward) * blend;
		}
		dog.heading = player.heading + 0.11F * blend;
		// Scale shrinks from 1.52 to 0.93 at full blend.
		dog.storyDogScale = MOUNT_SCALE - 0.59F * blend;
		dog.storyDogCarry = blend;
		dog.speed = player.speed;
		// The gait phase advances by speed × dt / 2.35 cycles and wraps at 1; it freezes while
		// airborne. Speed 4.7 for 0.5 s gives one full cycle.
		if (player.grounded) dog.phase = (dog.phase + player.speed * dt / 2.35F) % 1F;
		// Grounded gives 0. Airborne gives at least 0.46, plus 0.18 per unit of vertical speed,
		// capped at 1, so |vy| = 3 gives 1.
		dog.storyDogAir = player.grounded ? 0F : Math.min(1F, 0.46F + Math.abs(player.vy) * 0.18F);
	}

	float[] webCarryPose(Runner player, float holdX, float holdY, float holdZ) {
		float sx = (float) Math.sin(player.heading), sz = (float) Math.cos(player.heading);
		float dx = holdX - player.x, dz = holdZ - player.z;
		// Rotates the hold point into the runner's local frame relative to a shoulder origin.
		// carryPose adds the same offsets back and places hand 20 at 0.58 along the aim.
		float localX = sz * dx + sx * dz + 0.238F;
		float localY = holdY - (player.y + 1.456F);
		float localZ = sz * dz - sx * dx + 0.03F;
		float length = (float) Math.sqrt(localX * localX + localY * localY + localZ * localZ);
		// A degenerate or non-finite hold point keeps the previous aim.
		if (length > 0.001F && Float.isFinite(length)) { webAimX = localX / length; webAimY = localY / length; webAimZ = localZ / length; }
		return pose(player);
	}
	float[] pose(Runner player) {
		// gallop reaches 1 at speed 4, tilting the lean from -0.22 to -0.33. Turn rate is clamped
		// to ±3, giving a sway of ±0.03.
		float gallop = Math.min(1F, player.speed / 4F);
		float bounce = saddleBounce(player);
		float rear = -0.22F - 0.11F * gallop;
		float listen = Math.max(-1F, Math.min(1F, player.turnRate / 3F)) * 0.03F;
		riderPose[9] = 0.34F + bounce; riderPose[10] = 0.095F; riderPose[12] = rear; riderPose[14] = listen; riderPose[28] = listen * 0.5F;
		// Side 0 writes indices 0–2 and 16–18, side 1 writes 4–6 and 20–22; sign mirrors the x
		// values.
		for (int side = 0; side < 2; side++) {
			float sign = side == 0 ? 1F : -1F;
			int leg = side * 4, hand = leg + 16;
			riderPose[leg] = sign * 0.34F; riderPose[leg + 1] = 0.59F + bounce * 0.38F; riderPose[leg + 2] = 0.15F - sign * 0.04F;
			riderPose[hand] = sign * 0.205F; riderPose[hand + 1] = 1.35F + bounce * 0.55F; riderPose[hand + 2] = -0.53F;
		}
		/* The rider ducks low over the saddle during a mounted vault. */
		if (player.mountedVault() && carryBlend == 0F) {
			riderPose[9] -= 0.20F; riderPose[12] -= 0.61F;
			riderPose[17] -= 0.22F; riderPose[21] -= 0.22F;
			riderPose[18] -= 0.14F; riderPose[22] -= 0.14F;
		}
		// The carry pose is blended on top of the riding or vault pose.
		if (carryBlend > 0F) carryPose(player);
		return riderPose;
	}

	private void carryPose(Runner player) {
		float blend = ease(carryBlend);
		// Vertical speed clamped to ±8 gives ±0.072, raising one leg and lowering the other.
		float buckle = Math.max(-8F, Math.min(8F, player.vy)) * 0.009F;
		// Blend toward the carrying pose; the hand at index 20 reaches along the web.
		blendPose(9, 0.015F, blend);
		blendPose(10, 0.014F, blend);
		blendPose(12, -0.08F, blend);
		blendPose(14, 0.105F, blend);
		blendPose(28, 0.043F, blend);
		blendTarget(0, 0.155F, buckle + 0.195F, 0.095F, blend);
		blendTarget(4, -0.18F, 0.31F - buckle, 0.25F, blend);
		blendTarget(16, 0.64F, 1.1500001F, -0.14F, blend);
		// x is capped at -0.10, so the reaching hand never crosses to the other side.
		blendTarget(20, Math.min(-0.10F, webAimX * 0.58F + -0.238F), webAimY * 0.58F + 1.456F, webAimZ * 0.58F + -0.03F, blend);
	}

	private void blendTarget(int base, float x, float y, float z, float blend) {
		blendPose(base, x, blend); blendPose(base + 1, y, blend); blendPose(base + 2, z, blend);
	}

	private void blendPose(int index, float target, float blend) {
		// A blend of 1 sets the target and 0 leaves the value unchanged.
		riderPose[index] += (target - riderPose[index]) * blend;
	}

	private float saddleBounce(Runner player) {
		NpcSystem.Actor dog = actor();
		float phase = dog == null ? 0F : (float) Math.sin(dog.phase * 6.2831855F);
		float speed = Math.min(1F, player.speed / 4F);
		// Gait sway of up to 0.062, scaled by speed, minus up to 0.063 for landing compression.
		return speed * 0.062F * phase - Math.min(1F, player.compression) * 0.063F;
	}
	/**
	 * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
	 */
	private static float ease(float value) { return value * value * (3F - 2F * value); }
	private boolean clearRide(World world, RideSystem rider, WaterSystem water, float x, float y, float z, float heading) {
		// Uses a body height of 2.37 when no mounted height is given.
		return clearRide(world, rider, water, x, y, z, heading, 2.37F);
	}

	private boolean clearRide(World world, RideSystem rider, WaterSystem water, float x, float y, float z,
			float heading, float bodyHeight) {
		// Checks a central column of radius 0.51, then two smaller columns, radius 0.34 and height
		// 1.31, at the footprint offsets, each on the height given by mountedProbeY.
		if (!clear(world, rider, water, x, y, z, 0.51F, bodyHeight, true)) return false;
		float sx = (float) Math.sin(heading), sz = (float) Math.cos(heading);
		for (float local : FOOTPRINT) {
			float px = x + sx * local, pz = z - sz * local, py = world.mountedProbeY(x, z, y, px, pz);
			if (!clear(world, rider, water, px, py, pz, 0.34F, 1.31F, true)) return false;
		}
		return true;
	}
	private boolean clearTransfer(Runner player, RideSystem rider, WaterSystem water, float x, float y, float z) {
		return clearTransfer(player.world, rider, water, player.x, player.y, player.z, x, y, z);
	}

	private boolean clearTransfer(World world, RideSystem rider, WaterSystem water, float startX, float startY,
			float startZ, float x, float y, float z) {
		float dx = x - startX, dz = z - startZ, dy = y - startY;
		double horizontal = Math.hypot(dx, dz);
		// Samples the path at most 0.12 apart. For example, 1.16 gives ceil(9.67) = 10 samples. A
		// zero-length move still checks one sample at the end.
		int steps = Math.max(1, (int) Math.ceil(horizontal / 0.12F));
		float previousY = startY;
		for (int step = 1; step <= steps; step++) {
			float amount = (float) step / steps;
			float px = startX + dx * amount, pz = startZ + dz * amount;
			float lerp = startY + dy * amount, py = world.floorNear(px, pz, lerp);
			// Fails on a floor change above 0.17 between samples, or on a blocked column of radius
			// 0.28 and height 1.85.
			if (Math.abs(py - previousY) > 0.17F
					|| !clear(world, rider, water, px, py, pz, 0.28F, 1.85F, false)) return false;
			previousY = py;
		}
		return true;
	}

	private boolean clear(World world, RideSystem rider, WaterSystem water, float x, float y, float z,
			float radius, float height, boolean mounted) {
		// Rejects a non-finite height, a spot outside the boundary, or contact in the band from
		// 0.17 above y, the step allowance, up to y + height.
		if (!Float.isFinite(y) || !World.inside(world.boundary, x, z)
				|| world.contactHeight(x, z, radius, y + 0.17F, y, y + height, collision, mounted)) return false;
		float floor = world.floorBelow(x, z, y + 0.17F, radius);
		// Water that blocks fence climbing is acceptable only when the floor stands at least 0.25
		// above the water level.
		return !rider.overlapsVehicles(x, z, radius, floor)
				&& (!water.blocksFenceClimb(x, z, radius) || floor > water.level() + 0.25F);
	}
	private static void place(Runner player, float x, float y, float z) {
		// Also zeroes all velocity and marks the runner grounded, so no motion carries over.
		player.x = x; player.y = y; player.z = z; player.speed = 0F; player.vz = 0F; player.vy = 0F; player.vx = 0F;
		player.grounded = true;
	}
	private static float distance(Runner player, NpcSystem.Actor dog) { return (float) Math.hypot(player.x - dog.x, player.z - dog.z); }

	private static void turnToward(NpcSystem.Actor dog, float x, float z, float dt) {
		// atan2(dx, -dz) matches the forward vector (sin h, -cos h). Each call turns by min(1,
		// 5dt) of the wrapped difference.
		double desired = Math.atan2(x - dog.x, dog.z - z);
		double delta = Math.IEEEremainder(desired - dog.heading, Math.PI * 2D);
		dog.heading += (float) delta * Math.min(1F, 5F * dt);
	}
}
