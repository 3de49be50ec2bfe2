/*
 * Positions a chase camera behind an actor along a backward boom, lifts the eye above the floor,
 * and shortens the boom where solid geometry blocks it. place must run each frame before
 * actorCoverage, which reads the eye fields it sets. distance carries over between calls: the boom
 * snaps in when blocked and eases back out otherwise.
 */
package ru.daltezo.walk;

final class ChaseCamera {
  interface Floor {
    float at(float x, float z);
  }

  /**
   * Returns true when a sphere of the given radius at that point and height is blocked; clearance
   * treats false as free space.
   */
  interface Solid {
    boolean at(float x, float z, float radius, float y);
  }

  static final float RADIUS = 0.17f, STANDING_BODY_TOP = 1.62f;
  private static final float ABOVE_FLOOR = 0.25f, SAMPLE = 0.12f;
  /**
   * distance persists across calls and is the boom length the easing starts from.
   */
  float distance = 3.9f, targetY, eyeX, eyeY, eyeZ;

  void place(Solid world, Floor floor, float actorX, float actorY, float actorZ,
      float backwardX, float backwardY, float backwardZ, float desired, float dt) {
    targetY = Math.max(actorY, floor.at(actorX, actorZ) + ABOVE_FLOOR);
    float heightCap = eyeHeight(floor, actorX, actorZ, backwardX, backwardY, backwardZ, desired);
    float cap = clearance(world, actorX, actorZ, backwardX, backwardZ, desired, heightCap);
    // Pull in at once when blocked, ease back out otherwise.
    float goal = cap <= distance ? cap
        : distance + (cap - distance) * (float) -Math.expm1(-6.2f * dt);
    // At dt = 1/60 the easing closes 1 - e^(-0.103), about 9.8%, of the gap per frame. The final
    // 0.0005 snaps to cap so the equality test below can succeed.
    if (cap - goal < 0.0005f) goal = cap;
    // A new reach changes the eye height and with it the boom's slope, so clearance is rechecked
    // up to three times. If it never settles, the camera collapses onto the actor at targetY.
    for (int pass = 0; pass < 3; pass++) {
      float height = goal == desired ? heightCap
          : eyeHeight(floor, actorX, actorZ, backwardX, backwardY, backwardZ, goal);
      float limit = goal == desired ? cap
          : clearance(world, actorX, actorZ, backwardX, backwardZ, goal, height);
      if (limit == goal) {
        distance = goal;
        eyeX = actorX + backwardX * goal;
        eyeY = height;
        eyeZ = actorZ + backwardZ * goal;
        return;
      }
      goal = limit;
    }
    distance = 0;
    eyeX = actorX;
    eyeY = targetY;
    eyeZ = actorZ;
  }

  private float eyeHeight(Floor floor, float actorX, float actorZ,
      float backwardX, float backwardY, float backwardZ, float reach) {
    // The eye is kept at least ABOVE_FLOOR over the floor at the boom's end.
    return Math.max(targetY + backwardY * reach,
        floor.at(actorX + backwardX * reach, actorZ + backwardZ * reach) + ABOVE_FLOOR);
  }

  // Marches along the boom and bisects the first blocked sample to find the free reach.
  private float clearance(Solid world, float actorX, float actorZ,
      float backwardX, float backwardZ, float reach, float height) {
    // Samples are at most 0.12 apart: a reach of 3.9 gives ceil(32.5) = 33. Seven halvings narrow
    // the hit to 1/128 of a sample gap, and 0.004 is then backed off from the last clear point.
    if (reach <= 0) return 0;
    float nearest = 0, rise = (height - targetY) / reach;
    int samples = Math.max(1, (int) Math.ceil(reach / SAMPLE));
    for (int i = 1; i <= samples; i++) {
      float farther = i == samples ? reach : reach * i / samples;
      float sampleHeight = targetY + rise * farther;
      if (!world.at(actorX + backwardX * farther, actorZ + backwardZ * farther, RADIUS, sampleHeight)) {
        nearest = farther;
        continue;
      }
      float blocked = farther, clear = nearest;
      for (int step = 0; step < 7; step++) {
        float middle = (clear + blocked) * 0.5f;
        if (world.at(actorX + backwardX * middle, actorZ + backwardZ * middle,
            RADIUS, targetY + rise * middle)) blocked = middle; else clear = middle;
      }
      return Math.max(0, clear - 0.004f);
    }
    return reach;
  }

  // Smoothstep fade that hides the actor as the camera closes in on its body.
  float actorCoverage(float centreX, float footY, float centreZ, float bodyTop) {
    float dx = eyeX - centreX, dz = eyeZ - centreZ;
    // dy is 0 while the eye lies between footY + 0.18 and footY + bodyTop.
    float dy = Math.max(0, Math.max(footY + 0.18f - eyeY, eyeY - (footY + bodyTop)));
    // linear is 0 within 0.50 and 1 beyond 0.84; at 0.67, linear = 0.5 and the smoothstep result
    // is 0.5.
    float linear = Math.max(0, Math.min(1, ((float) Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.50f) / 0.34f));
    return linear * linear * (3f - 2f * linear);
  }
}
