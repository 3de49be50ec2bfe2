package ru.daltezo.walk;

final class NpcSystem {
	/** Angular offsets tried around the direction straight away from a danger. */
	private static final float[] ESCAPE_ANGLES = {0.0f, 0.62f, -0.62f, 1.13f, -1.13f, 1.57f, -1.57f};
	private static final float[] ESCAPE_RANGES = {4.2f, 2.4f, 1.12f};
	private static final float[] BACKSTEP_RANGES = {1.12f, 0.67f};
	/**
	 * The slot index is also a bit in the 64-bit visibleDangers mask, so there can be at most 64
	 * slots.
	 */
	private final Actor[] actors = new Actor[49];
	private final Environment environment;

	interface Environment {
		/**
		 * By default maxY and radius are ignored and the plain floor is returned.
		 */
		default float bodyFloor(float x, float z, float maxY, float radius) {
			return floor(x, z);
		}

		default boolean bodyClear(float x, float y, float z, float radius) {
			return canOccupy(x, z, radius, floor(x, z));
		}

		default boolean bodyClear(float x, float y, float z, float radius,
		                          RideSystem.Vehicle exempt) {
			return bodyClear(x, y, z, radius);
		}

		boolean canOccupy(float x, float z, float radius, float floor);

		float floor(float x, float z);

		boolean lineClear(float fromX, float fromY, float fromZ,
		                  float toX, float toY, float toZ);
	}

	enum Kind {
		HUMAN,
		RIVAL,
		STORY,
		TRAFFIC
	}

	enum Cue {
		NONE,
		BUMP,
		STARTLE,
		RETREAT,
		FLEE,
		WARN,
		SHELTER,
		RECOVER
	}

	enum State {
		PAUSE,
		TURN,
		WALK,
		STARTLED,
		RETREAT,
		HOLD,
		LURK,
		ALERT,
		CHASE,
		SEARCH,
		RETURN,
		WINDUP,
		RECOVERY,
		STAGGER,
		FALL,
		DOWN
	}

	@FunctionalInterface
	interface HeroDamage {
		void hit(int damage, float heroX, float heroZ);
	}

	private void startle(Actor a, float alarm) {
		interruptDailyWork(a, true);
		clearSocialState(a);
		a.faceHeading = bearing(a.dangerX - a.x, a.dangerZ - a.z);
		a.alarm = alarm;
		a.state = State.STARTLED;
		a.timer = 0.24f;
		a.startle = 0.14f * alarm;
		a.speed = 0.0f;
	}

	private void retreat(Actor a, float dt, float heroX, float heroY, float heroZ) {
		float dx = a.goalX - a.x;
		float dz = a.goalZ - a.z;
		float distance = (float) Math.hypot(dx, dz);
		a.timer -= dt;
		if (!(distance <= 0.13f) && !(a.timer <= 0.0f)) {
			float direction = bearing(dx, dz);
			// Turn in place first while the heading is still far off.
			if (turn(a, direction, 8.2f * dt) >= 0.24f) {
				a.speed = 0.0f;
				return;
			}
			// Slows down near the goal, e.g. at 0.5 units the speed is capped at 1.78.
			float speed = Math.min(a.responseSpeed, 3.0f * distance + 0.28f);
			if (!advance(a, dt, speed, distance, direction, heroX, heroY, heroZ) && a.dangerId >= 0) {
				hold(a, Cue.WARN);
			}
			return;
		}
		boolean shortStep = a.shortStep;
		boolean covered = false;
		// A short back-step that still sees the danger chains into a full escape.
		if (shortStep && a.dangerId >= 0 && a.dangerMissing < 1.0f) {
			a.shortStep = false;
			if (planEscape(a)) {
				a.timer = 3.5f;
				return;
			}
		}
		// Shelter requires a hidden goal that was reached and still blocks sight at the current
		// position.
		if (a.dangerId >= 0 && a.protectedGoal && distance <= 0.19f && occluded(a, a.x, a.y, a.z)) {
			covered = true;
		}
		hold(a, covered ? Cue.SHELTER : a.dangerId >= 0 ? Cue.WARN : Cue.NONE);
	}

	private void watch(Actor a, float dt) {
		a.timer -= dt;
		if (a.dangerId < 0) {
			if (a.timer <= 0.0f) {
				pause(a, 0.38f);
			}
		} else if (a.dangerMissing >= 2.6f && a.timer <= 0.0f) {
			// A sheltered actor keeps waiting in 0.8 s rounds while a rival can see the return
			// point.
			if (a.sheltered && returnExposed(a)) {
				a.timer = 0.8f;
				return;
			}
			a.dangerId = -1;
			a.sheltered = false;
			emit(a, Cue.RECOVER);
			setDestination(a, a.escapeX, a.escapeZ, State.RETURN);
		} else if (!a.sheltered && a.dangerMissing < 0.45f && a.timer <= 0.0f) {
			a.shortStep = false;
			if (planEscape(a)) {
				a.state = State.RETREAT;
				a.timer = 3.5f;
			} else {
				a.timer = 0.68f;
			}
		}
	}

	private static void hold(Actor a, Cue cue) {
		a.state = State.HOLD;
		a.sheltered = cue == Cue.SHELTER;
		a.speed = 0.0f;
		a.timer = a.dangerId >= 0 ? 0.68f : 0.48f;
		if (cue != Cue.NONE) {
			emit(a, cue);
		}
	}

	private boolean planEscape(Actor a) {
		if (!chooseEscape(a, a.shortStep ? 1.15f : 4.2f)) {
			warn(a);
			return false;
		}
		// A full flight runs at 2.55 or 2.71 depending on the appearance bit.
		a.responseSpeed = a.shortStep ? 1.92f : (a.appearance & 1) * 0.16f + 2.55f;
		emit(a, a.shortStep ? Cue.RETREAT : Cue.FLEE);
		return true;
	}

	private static void warn(Actor a) {
		a.responseSpeed = 0.0f;
		emit(a, Cue.WARN);
	}

	private static void emit(Actor a, Cue cue) {
		// Repeating the current cue neither bumps the revision nor restarts its age.
		if (a.cue == cue) {
			return;
		}
		a.cue = cue;
		a.cueRevision++;
		a.cueAge = 0.0f;
	}

	private boolean chooseEscape(Actor a, float range) {
		return chooseEscape(a, range, a.dangerX, a.dangerZ, false);
	}

	/**
	 * Scores candidate spots away from the source; spots hidden from every visible
	 * danger get a large bonus. Social searches write the social goal instead.
	 */
	private boolean chooseEscape(Actor a, float range, float sourceX, float sourceZ, boolean social) {
		float dx = a.x - sourceX;
		float dz = a.z - sourceZ;
		float initial = (float) Math.hypot(dx, dz);
		// Standing on the source gives no direction, so the escape points behind the current
		// heading.
		float away = dx * dx + dz * dz < 0.001f ? a.heading + 3.1415927f : bearing(dx, dz);
		float best = Float.NEGATIVE_INFINITY;
		if (!social) {
			a.protectedGoal = false;
		}
		// A reach of 1.15 or less selects the back-step table, and each reach is capped by the
		// range.
		float[] ranges = range <= 1.15f ? BACKSTEP_RANGES : ESCAPE_RANGES;
		for (float reach : ranges) {
			float length = Math.min(reach, range);
			for (float angle : ESCAPE_ANGLES) {
				// The low appearance bit mirrors the angle order, so such actors try the opposite
				// side first at each offset.
				float direction = away + ((a.appearance & 1) == 0 ? angle : -angle);
				float x = a.x + sine(direction) * length;
				float z = a.z - cosine(direction) * length;
				float y = environment.floor(x, z);
				if (finite(y) && (canOccupy(x, z, 0.3f, a.y) && !occupied(a, x, y, z, 0.3f))) {
					float gain = (float) Math.sqrt(distance2(x, z, sourceX, sourceZ)) - initial;
					if (!(gain < 0.08f) && keepsDistance(a, x, z)) {
						boolean protectedSpot = !social && a.dangerId >= 0 && occluded(a, x, y, z);
						// A hidden spot's 5.0 bonus outweighs any distance gain, e.g. hidden with
						// gain 0.1 at length 1.12 scores 5.1 - 0.18 = 4.92, while open with gain
						// 2.0 at length 4.2 scores 2.0 - 0.67 = 1.33.
						float score = (protectedSpot ? 5.0f : 0.0f) + gain - 0.16f * length;
						// Only strictly better scores pay for the path check, so on a tie the
						// earlier candidate wins: longer reach first, then the straight-away angle
						// before the side angles.
						if (!(score <= best) && walkablePath(a, x, z)) {
							best = score;
							if (social) {
								a.socialGoalX = x;
								a.socialGoalZ = z;
							} else {
								a.goalX = x;
								a.goalZ = z;
								a.protectedGoal = protectedSpot;
							}
						}
					}
				}
			}
		}
		// On failure the goal is untouched, but a non-social search has already cleared
		// protectedGoal.
		return best > Float.NEGATIVE_INFINITY;
	}

	/** Rejects moves whose straight segment passes closer to a visible rival. */
	private boolean keepsDistance(Actor a, float x, float z) {
		float dx = x - a.x;
		float dz = z - a.z;
		float squared = dx * dx + dz * dz;
		// A near-zero move would divide by almost zero, and it cannot approach anyone.
		if (squared < 0.0001f) {
			return true;
		}
		for (int slot = 0; slot < 49; slot++) {
			if ((a.visibleDangers & 1L << slot) != 0L) {
				Actor danger = actors[slot];
				if (uprightRival(danger)) {
					// Projection of the rival onto the move segment, clamped to the segment's
					// ends.
					float t = clampUnit(((danger.x - a.x) * dx + (danger.z - a.z) * dz) / squared);
					float nearest = distance2(a.x + t * dx, a.z + t * dz, danger.x, danger.z);
					// Rejects a path whose closest approach is nearer than the current squared
					// distance or 1.52 squared (2.3104), whichever is smaller, with a 0.015
					// tolerance.
					if (nearest < Math.min(distance2(a.x, a.z, danger.x, danger.z), 2.3104f) - 0.015f) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean occluded(Actor a, float x, float y, float z) {
		// A spot is hidden only if the primary danger and every other visible upright rival lack a
		// clear line to it.
		if (environment.lineClear(a.dangerX, a.dangerY + 1.2f, a.dangerZ, x, y + 1.18f, z)) {
			return false;
		}
		for (int slot = 0; slot < 49; slot++) {
			if ((a.visibleDangers & 1L << slot) != 0L) {
				Actor danger = actors[slot];
				if (danger.id != a.dangerId && uprightRival(danger)
						&& environment.lineClear(danger.x, danger.y + 1.2f, danger.z, x, y + 1.18f, z)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean returnExposed(Actor a) {
		float y = environment.floor(a.escapeX, a.escapeZ);
		// A return point with no finite floor is not treated as exposed.
		if (!finite(y)) {
			return false;
		}
		for (Actor danger : actors) {
			// Scans every actor rather than only the visible ones, and counts a rival within 7.5
			// units (56.25 squared) and 1.1 units of height that can see the return point.
			if (uprightRival(danger) && !(Math.abs(danger.y - y) > 1.1f)
					&& distance2(danger.x, danger.z, a.escapeX, a.escapeZ) < 56.25f
					&& environment.lineClear(danger.x, 1.2f + danger.y, danger.z, a.escapeX, y + 1.22f, a.escapeZ)) {
				return true;
			}
		}
		return false;
	}

	private static boolean uprightRival(Actor a) {
		return a.id >= 0 && a.kind == Kind.RIVAL && !a.reactingToImpact() && a.state != State.FALL
				&& a.state != State.DOWN;
	}

	private boolean walkablePath(Actor a, float x, float z) {
		return walkablePath(a, x, z, isGuiding(a) || a.returnFromGuide != null || onDailyRoute(a));
	}

	private static boolean onDailyRoute(Actor actor) {
		return actor.dailyWork != null && actor.dailyWork.owner == actor;
	}

	/** Samples the segment every 0.25 units for street bounds, step height and occupancy. */
	private boolean walkablePath(Actor a, float x, float z, boolean outsideStreet) {
		float dx = x - a.x;
		float dz = z - a.z;
		float length = (float) Math.hypot(dx, dz);
		if (length <= 0.004f) {
			return true;
		}
		// For example, a length of 1.0 gives 4 steps and samples at 0.004, 0.25, 0.5, 0.75 and
		// 1.0; the first sample sits just ahead of the actor rather than on it.
		int count = (int) Math.ceil(length / 0.25f);
		float y = a.y;
		for (int i = 0; i <= count; i++) {
			float fraction = i == 0 ? 0.004f / length : (float) i / count;
			float px = a.x + dx * fraction;
			float pz = dz * fraction + a.z;
			if (a.street != null && !outsideStreet && !a.street.contains(px, pz)) {
				return false;
			}
			float nextY;
			if (outsideStreet) {
				// Off the street, the floor lookup is capped at 0.18 above the previous sample's
				// floor.
				nextY = environment.bodyFloor(px, pz, 0.18f + y, 0.3f);
			} else {
				nextY = environment.floor(px, pz);
			}
			if (!validStep(px, pz, y, nextY) || occupied(a, px, nextY, pz, 0.3f)) {
				return false;
			}
			// Each step is checked against the previous sample's floor, not the start height.
			y = nextY;
		}
		return true;
	}

	private void choosePatrol(Actor a) {
		if (a.street != null) {
			followStreet(a);
			return;
		}
		for (int i = 0; i < 6; i++) {
			float angle = a.nextFloat() * 6.2831855f;
			float radius = a.nextFloat() * 2.65f + 1.4f;
			float x = a.homeX + sine(angle) * radius;
			float z = a.homeZ - cosine(angle) * radius;
			// Rejects targets within 0.9 units of the current position.
			if (!(distance2(a.x, a.z, x, z) < 0.80999994f)) {
				float y = environment.floor(x, z);
				if (finite(y) && !(Math.abs(y - a.y) > 0.32f) && canOccupy(x, z, 0.3f, y)
						&& environment.lineClear(a.x, a.y + 1.0f, a.z, x, y + 1.0f, z)) {
					a.goalX = x;
					a.goalZ = z;
					a.state = State.TURN;
					return;
				}
			}
		}
		// After six failed tries the actor waits 0.5 to 1.25 s.
		pause(a, a.nextFloat() * 0.75f + 0.5f);
	}

	private static void followStreet(Actor a) {
		float[] path = a.street.points;
		int target = a.streetTarget;
		// Points are flat x, z pairs, so indices stay even; arrival is within 0.23 units.
		if (distance2(a.x, a.z, path[target], path[target + 1]) <= 0.0529f) {
			int next = a.streetDirection * 2 + target;
			if (next >= 0 && next < path.length) {
				a.streetTarget = next;
			} else {
				reverseStreet(a);
			}
		}
		a.goalX = path[a.streetTarget];
		a.goalZ = path[a.streetTarget + 1];
		a.state = State.TURN;
	}

	private static void reverseStreet(Actor a) {
		a.streetDirection = -a.streetDirection;
		// Clamped so the pair at the new index stays inside the array.
		a.streetTarget = Math.max(0, Math.min(a.street.points.length - 2, a.streetTarget + a.streetDirection * 2));
	}

	private static void pause(Actor a, float seconds) {
		a.state = State.PAUSE;
		a.timer = seconds;
		a.speed = 0.0f;
	}

	private void tickRival(Actor a, float dt, float heroX, float heroY, float heroZ, boolean heroTargetable,
			HeroDamage heroDamage) {
		if (a.state != State.STAGGER && a.state != State.FALL && a.state != State.DOWN) {
			boolean survival = heroDamage != null;
			// Attack states continue only in survival mode; otherwise the pose is cleared and the
			// rest of the tick runs.
			if (a.state == State.WINDUP || a.state == State.RECOVERY) {
				if (survival) {
					tickAttack(a, dt, heroX, heroY, heroZ, heroTargetable, heroDamage);
					return;
				}
				a.attackPose = 0.0f;
				goHome(a);
			}
			a.unseen += dt;
			a.senseIn -= dt;
			a.retrySight = Math.max(0.0f, a.retrySight - dt);
			// Disengages when the hero can no longer be targeted, unless survival mode is on and a
			// human is the target.
			if ((!survival && !heroTargetable || a.targetId == -2 && !heroTargetable) && engaged(a)) {
				goHome(a);
				if (survival) {
					a.senseIn = 0.0f;
				}
			}
			if (a.targetId >= 0 && (!survival || livingHuman(a.targetId) == null)) {
				a.targetId = -1;
				a.senseIn = 0.0f;
				if (a.state == State.CHASE || a.state == State.ALERT) {
					searchAtLastContact(a);
				}
			}
			if ((heroTargetable || survival) && a.senseIn <= 0.0f) {
				// Senses again every 0.17 to 0.23 s.
				a.senseIn = a.nextFloat() * 0.06f + 0.17f;
				senseTarget(a, heroX, heroY, heroZ, heroTargetable, survival);
			}
			if (a.state == State.CHASE && a.unseen > 0.67f) {
				searchAtLastContact(a);
			}
			float glance = 0.0f;
			switch (a.state) {
				case RETURN:
					follow(a, dt, a.pace * 0.66f, 0.16f, heroX, heroY, heroZ);
					// Returns within 0.22 units (0.0484 squared), or gives up and lurks after 3.7
					// s stalled.
					if (!(distance2(a.x, a.z, a.homeX, a.homeZ) <= 0.0484f) && !(a.stalled > 3.7f)) {
						break;
					}
					a.state = State.LURK;
					a.speed = 0.0f;
					break;
				case LURK:
					if (a.courierPath != null) {
						walkCourierPatrol(a, dt, heroX, heroY, heroZ);
					}
					break;
				case ALERT: {
					a.speed = 0.0f;
					turn(a, bearing(a.goalX - a.x, a.goalZ - a.z), 5.2f * dt);
					a.timer -= dt;
					if (a.timer <= 0.0f) {
						if (a.unseen < 0.45f) {
							a.state = State.CHASE;
							break;
						}
						searchAtLastContact(a);
					}
					break;
				}
				case CHASE: {
					boolean contactFresh = survival && a.unseen < 0.3f;
					if (contactFresh && startAttack(a, heroX, heroY, heroZ, heroTargetable)) {
						break;
					}
					float stop = 0.85499996f;
					// The follow gap shrinks to 0.22 when contact is fresh and the goal is within
					// 0.855.
					float gap = contactFresh && distance2(a.x, a.z, a.goalX, a.goalZ) <= stop * stop ? 0.22f : 0.83f;
					float pace = a.pace + (survival ? 1.25f : 0.0f);
					follow(a, dt, pace, gap, heroX, heroY, heroZ);
					// Give up on a target that cannot be reached and remember where it was blocked.
					if (a.stalled > 3.1f && (a.detourTime == 0.0f || a.stalled > 4.5f)) {
						a.retrySight = 2.8f;
						a.blockedTargetId = a.targetId;
						a.blockedX = a.goalX;
						a.blockedZ = a.goalZ;
						searchAtLastContact(a);
					}
					break;
				}
				case SEARCH: {
					a.timer -= dt;
					if (a.scanning) {
						// Over 1.55 s the heading sweeps one full cycle of ±0.9 rad around the
						// scan heading.
						float offset = sine((1.0f - a.timer / 1.55f) * 6.2831855f) * 0.9f;
						turn(a, a.scanHeading + offset, 2.8f * dt);
						glance = offset * 0.42f;
						if (a.timer <= 0.0f) {
							goHome(a);
						}
						break;
					}
					follow(a, dt, a.pace * 0.75f, 0.25f, heroX, heroY, heroZ);
					if (!(a.timer <= 0.0f) && !(a.stalled > 2.7f)
							&& !(distance2(a.x, a.z, a.goalX, a.goalZ) <= 0.08409999f)) {
						break;
					}
					a.scanning = true;
					a.scanHeading = a.heading;
					a.speed = 0.0f;
					a.timer = 1.55f;
					break;
				}
				default:
					break;
			}
			a.lookYaw = approach(a.lookYaw, glance, 2.9f * dt);
			return;
		}
		react(a, dt, heroX, heroY, heroZ);
	}

	private void walkCourierPatrol(Actor a, float dt, float heroX, float heroY, float heroZ) {
		float[] path = a.courierPath;
		int next = a.patrolNext;
		// Arrival is within 0.46 units; the direction flips at either end of the path.
		if (distance2(a.x, a.z, path[next], path[next + 1]) < 0.2116f) {
			if (next == 0 || next == path.length - 2) {
				a.patrolDirection = -a.patrolDirection;
			}
			next += a.patrolDirection;
			a.patrolNext = next;
		}
		a.goalX = path[next];
		a.goalZ = path[next + 1];
		follow(a, dt, a.pace * 0.86f, 0.2f, heroX, heroY, heroZ);
		if (a.stalled > 2.5f) {
			goHome(a);
		}
	}

	private static void resetPatrol(Actor a) {
		if (a.courierPath == null) {
			return;
		}
		// Heads away from the starting end, in steps of one x, z pair.
		a.patrolDirection = a.patrolStart == 0 ? 2 : -2;
		a.patrolNext = a.patrolStart + a.patrolDirection;
	}

	private static boolean engaged(Actor a) {
		return a.state == State.CHASE || a.state == State.ALERT || a.state == State.SEARCH;
	}

	/** Picks the hero (id -2) or, in survival, the best visible living human; else listens for noise. */
	private void senseTarget(Actor a, float hx, float hy, float hz, boolean heroTargetable, boolean survival) {
		boolean engaging = engaged(a);
		float limit = engaging ? 17.0f : 12.0f;
		float x = hx;
		float z = hz;
		int target = -1;
		float best = Float.POSITIVE_INFINITY;
		if (heroTargetable && (!survival || sameAttackLevel(a, hy))
				&& sees(a, hx, hy, hz, limit, engaging, -2, survival)) {
			target = -2;
			best = targetScore(a, target, hx, hz);
		}
		boolean switched = false;
		if (survival && a.courierTerritory == null) {
			for (Actor candidate : actors) {
				if (candidate.livingHuman() && !candidate.reactingToImpact() && sameAttackLevel(a, candidate.y)) {
					// Health 100 adds nothing and health 0 adds 0.8, so the least hurt humans are
					// preferred.
					float damagePenalty = (100 - candidate.health) * 0.8f / 100.0f;
					float score = targetScore(a, candidate.id, candidate.x, candidate.z) + damagePenalty;
					// A human must score strictly better, so the hero wins ties.
					if (!(score >= best)
							&& sees(a, candidate.x, candidate.y, candidate.z, limit, engaging, candidate.id, true)) {
						best = score;
						target = candidate.id;
						x = candidate.x;
						z = candidate.z;
					}
				}
			}
		}
		if (target != -1) {
			// 0.6724 is 0.82 squared.
			boolean moved = distance2(x, z, a.goalX, a.goalZ) > 0.6724f;
			if (a.targetId != target) {
				switched = true;
			}
			a.targetId = target;
			a.unseen = 0.0f;
			a.goalX = x;
			a.goalZ = z;
			if (!engaging) {
				alert(a);
			} else if (a.state == State.SEARCH) {
				a.state = State.CHASE;
				if (moved || survival && switched) {
					resetNavigation(a);
				}
			} else if (survival && switched) {
				resetNavigation(a);
			}
			return;
		}
		senseNoise(a, engaging, survival);
	}

	private boolean sees(Actor a, float x, float y, float z, float limit, boolean engaging, int target,
			boolean survival) {
		float dx = x - a.x;
		float dz = z - a.z;
		float distance = dx * dx + dz * dz;
		// In survival mode the retry block applies only to the blocked target; other targets skip
		// it.
		return (survival && target != a.blockedTargetId || !retryBlocked(a, x, z, survival))
				&& Math.abs(a.y - y) < 1.35f && distance < limit * limit && withinLeash(a, x, z) && (distance
				< 1.1024998f || sine(a.heading) * dx - cosine(a.heading) * dz
				> (engaging ? -0.1f : 0.38f) * (float) Math.sqrt(distance))
				&& environment.lineClear(a.x, a.y + 1.27f, a.z, x, y + 1.18f, z);
	}

	/** Lower is better; the current target gets a bonus so rivals do not flip between targets. */
	private static float targetScore(Actor a, int target, float x, float z) {
		// The current target's 1.15 bonus stops rivals from switching over small differences.
		return (float) Math.sqrt(distance2(a.x, a.z, x, z)) - (target == a.targetId ? 1.15f : 0.0f);
	}

	private static boolean retryBlocked(Actor a, float x, float z, boolean survival) {
		float retryX = survival ? a.blockedX : a.goalX;
		float retryZ = survival ? a.blockedZ : a.goalZ;
		// Ends after 2.8 s, and only blocks points within 1.25 units (1.5625 squared).
		return a.retrySight > 0.0f && distance2(x, z, retryX, retryZ) <= 1.5625f;
	}
}
