/*
 * Builds GLES geometry for paddle boards, a rowboat and their paddles, and can add a translucent
 * water surface with wakes. The constructor bakes three hull-plus-paddle styles into one static
 * buffer with 20 bytes per vertex and records where each style's vertices start and how many there
 * are. It creates a Canal only when the JSON surface definition yields a triangulated Surface.
 * Each frame, draw culls crafts by distance and reuses one model matrix for every hull and paddle,
 * placing a held paddle between the swimmer's grips. It then hands over to Canal, which advances
 * up to three Trail wake histories and blends the surface and wake ribbons over the scene. Every
 * method issues GL calls, so the context that was current during construction must be current
 * again.
 */
package ru.daltezo.walk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WaterRenderer {
  /**
   * PAINT, PAD and HARDWARE are per-vertex effect values stored as the fourth byte of the
   * normalized normal attribute, so the shader reads them as 0, about one half, and 1.
   */
  private static final int STRIDE = 20, PAD = 64, PAINT = 0, HARDWARE = 127;
  /* Vertex: 3 floats position, 4 snorm bytes normal + finish, 4 bytes RGBA. */
  private static final int ROWBOAT_STYLE = 2;
  /**
   * Local offsets (forward, height, side) from the craft origin where an unheld paddle lies. One
   * set is for boards and one for the rowboat.
   */
  private static final float PADDLE_REST_X = -0.135f, PADDLE_REST_Y = 0.119f,
      PADDLE_REST_Z = 0.040f, BOAT_PADDLE_X = -0.430f, BOAT_PADDLE_Y = 0.334f,
      BOAT_PADDLE_Z = 0.290f;
  /**
   * Each row is {z along the board, half width, deck rise, bottom rise}. ring() turns a row into a
   * 9-point cross-section, and padHeight() reads columns 0 and 2.
   */
  private static final float[][] TOURING = {
    {-1.550F, 0.042F, 0.081F, .078F}, {-1.470F, 0.143F, 0.071F, .062F},
    {-1.320F, 0.235F, 0.052F, .042F}, {-1.120F, 0.309F, 0.030F, .023F},
    {-0.900F, 0.358F, 0.014F, .010F}, {-0.630F, 0.387F, 0.004F, .002F},
    {-0.290F, 0.400F, 0.000F, .000F}, {0.150F, 0.396F, 0.000F, .000F},
    {0.570F, 0.379F, 0.000F, .000F}, {0.950F, 0.348F, 0.007F, .006F},
    {1.240F, 0.290F, 0.013F, .015F}, {1.440F, 0.212F, 0.020F, .026F},
    {1.550F, 0.101F, 0.028F, .038F}};
  private static final float[][] ALL_ROUND = {
    {-1.550F, 0.084F, 0.068F, .068F}, {-1.490F, 0.203F, 0.062F, .053F},
    {-1.360F, 0.287F, 0.046F, .036F}, {-1.140F, 0.350F, 0.028F, .018F},
    {-0.880F, 0.388F, 0.013F, .007F}, {-0.570F, 0.400F, 0.003F, .000F},
    {-0.200F, 0.399F, 0.000F, .000F}, {0.220F, 0.394F, 0.000F, .000F},
    {0.640F, 0.374F, 0.002F, .000F}, {1.000F, 0.347F, 0.007F, .006F},
    {1.260F, 0.323F, 0.013F, .014F}, {1.460F, 0.272F, 0.020F, .025F},
    {1.550F, 0.203F, 0.026F, .035F}};
  /**
   * Six colours per board style. 0 is the deck centre, 1 is the bead, nose cap and paddle blade, 2
   * is the rails, tail cap and rear pad, 3 is the lower sides and under-plates, 4 is the front pad
   * and leash plug, and 5 is the fin post.
   */
  private static final int[][] PALETTES = {
    {0xEEE3BF, 0xDF963A, 0x285F70, 0x193D50, 0x254956, 0xD6A255},
    {0xDBE9D7, 0xDF806B, 0x36857E, 0x225A5C, 0x294D4D, 0x69A69A}};

  /**
   * GL names and uniform locations that live as long as this renderer. array stays 0 on ES 2, and
   * that 0 selects the manual attribute path in draw.
   */
  private final int program, projection, transform, eye, ambient, buffer, array;
  /**
   * Vertex ranges into the shared buffer, indexed by style. They are measured with
   * Builder.count(), so triangles dropped as degenerate are already excluded.
   */
  private final int[] hullFirst = new int[3], hullCount = new int[3];
  private final int[] paddleFirst = new int[3], paddleCount = new int[3];
  /**
   * model is a column-major 4x4 rewritten before every draw call. grips is scratch space for two
   * hands' (forward, height, side) triples.
   */
  private final float[] model = new float[16], grips = new float[6];
  private final BoatPassenger passenger = new BoatPassenger();
  private final Canal canal;

  /**
   * Needs a current GLES context. It links the program, builds all meshes into one buffer, uploads
   * it, and optionally builds the Canal from surfaceSource.
   */
  WaterRenderer(Context context, JSONObject surfaceSource) throws IOException, JSONException {
    String version = GLES20.glGetString(GLES20.GL_VERSION);
    // glGetString returns null when no context is current, so this fails before any GL object is
    // created.
    if (version == null) throw new IllegalStateException("SUP renderer requires a current GLES context");
    // Only a version string starting with "OpenGL ES 3." enables vertex array objects.
    boolean gles30 = version.startsWith("OpenGL ES 3.");
    String vertexSource = World.text(context, "water_sup.vert");
    String fragmentSource = World.text(context, "water_sup.frag");
    program = link(vertexSource, fragmentSource);
    projection = GLES20.glGetUniformLocation(program, "uVP");
    transform = GLES20.glGetUniformLocation(program, "uModel");
    eye = GLES20.glGetUniformLocation(program, "uEye");
    ambient = GLES20.glGetUniformLocation(program, "uDayCycle");
    Canal canal = null;
    Builder mesh = new Builder();
    // Hull first, then paddle, for each style, so every range is contiguous. Style 2 never indexes
    // PALETTES, which has only two rows.
    for (int styleIndex = 0; styleIndex < 3; ++styleIndex) {
      hullFirst[styleIndex] = mesh.count();
      if (styleIndex == ROWBOAT_STYLE) rowboat(mesh); else board(mesh, styleIndex);
      hullCount[styleIndex] = mesh.count() - hullFirst[styleIndex];
      paddleFirst[styleIndex] = mesh.count();
      // The rowboat's paddle gets a fixed wood colour. Board paddles reuse the palette's bead
      // colour.
      paddle(mesh, styleIndex == ROWBOAT_STYLE ? 0xCB9158 : PALETTES[styleIndex][1]);
      paddleCount[styleIndex] = mesh.count() - paddleFirst[styleIndex];
    }
    int[] names = new int[1];
    GLES20.glGenBuffers(1, names, 0);
    buffer = names[0];
    // On ES 3 the VAO is bound before the buffer so that attributes() below records its pointer
    // setup inside the VAO.
    if (gles30) {
      GLES30.glGenVertexArrays(1, names, 0);
      array = names[0];
      GLES30.glBindVertexArray(array);
    } else {
      array = 0;
    }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
    ((Buffer) mesh.bytes).flip();
    // After the flip, remaining() equals the bytes written, so exactly the built vertices are
    // uploaded.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.bytes.remaining(),
        mesh.bytes, GLES20.GL_STATIC_DRAW);
    if (gles30) {
      // Unbinding the VAO afterwards keeps later buffer or attribute calls from changing it.
      attributes();
      GLES30.glBindVertexArray(0);
    }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    // Nothing else ever writes entries 3, 7, 11 and 15, so they stay 0, 0, 0, 1 and the matrix
    // stays affine.
    model[15] = 1f;
    Surface surface = Surface.load(surfaceSource);
    // Surface.load returns null for a null source or an unusable outline, and then canal stays
    // null and only crafts are drawn.
    if (surface != null) canal = new Canal(surface, vertexSource, fragmentSource, gles30);
    this.canal = canal;
  }

  /**
   * Without swimmer data every paddle is drawn at rest, and without daylight the ambient uniform
   * is zero.
   */
  void draw(float[] vp, WaterSystem water, float cameraX, float cameraY, float cameraZ) {
    draw(vp, water, null, null, cameraX, cameraY, cameraZ, null);
  }

  void draw(float[] vp, WaterSystem water, SwimPose swimPose, Runner swimmer,
      float cameraX, float cameraY, float cameraZ) {
    draw(vp, water, swimPose, swimmer, cameraX, cameraY, cameraZ, null);
  }

  /**
   * Draws each craft within 125 units of the camera on the XZ plane, then the canal. Any argument
   * after water may be null.
   */
  void draw(float[] vp, WaterSystem water, SwimPose swimPose, Runner swimmer,
      float cameraX, float cameraY, float cameraZ, float[] daylight) {
    boolean bound = false;
    for (int boardIndex = 0; boardIndex < water.craftCount(); ++boardIndex) {
      WaterSystem.Board board = water.board(boardIndex);
      float distanceX = board.x - cameraX, distanceZ = board.z - cameraZ;
      // Compares squared distances, so no square root is needed. For example, a craft 100 units
      // east and 80 north gives 16400, which exceeds 15625 and is skipped.
      if (distanceX * distanceX + distanceZ * distanceZ > 125f * 125f) continue;
      // Program, uniforms and attributes are set up only once a craft passes the cull, so a frame
      // with no nearby craft makes no GL state changes here.
      if (!bound) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(projection, 1, false, vp, 0);
        GLES20.glUniform3f(eye, cameraX, cameraY, cameraZ);
        if (daylight != null) GLES20.glUniform4fv(ambient, 1, daylight, 0);
        else GLES20.glUniform4f(ambient, 0f, 0f, 0f, 0f);
        // Without a VAO, the attribute pointers have to be re-specified against this buffer on
        // every frame.
        if (array != 0) GLES30.glBindVertexArray(array);
        else {
          GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
          attributes();
        }
        bound = true;
      }
      // Rowboats use style 2. Boards alternate by index, so even indices get the touring palette
      // and outline and odd indices get the all-round one.
      int style = board.boat ? ROWBOAT_STYLE : boardIndex % PALETTES.length;
      float cosine = (float) Math.cos(board.heading);
      float sine = (float) Math.sin(board.heading);
      // The hull's local axes are the identity rotated about Y by the heading, followed by a
      // translation to the craft.
      column(0, 1f, 0f, 0f, cosine, sine);
      column(4, 0f, 1f, 0f, cosine, sine);
      column(8, 0f, 0f, 1f, cosine, sine);
      position(board, 0f, 0f, 0f, cosine, sine);
      GLES20.glUniformMatrix4fv(transform, 1, false, model, 0);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, hullFirst[style], hullCount[style]);
      // If WaterSystem reports that the craft's resident holds the paddle, this method draws no
      // paddle for that craft.
      if (!water.residentHoldsPaddle(boardIndex)) {
        if (swimPose != null && swimmer != null
                && swimPose.seatedBoard() == boardIndex && swimPose.seatedWeight() > 0f)
          heldPaddle(board, swimmer, swimPose, cosine, sine);
        else {
          // Rest pose: the paddle's shaft (+X) points along local -Z, its Y runs along -X, and the
          // blade's thickness axis points up, so the blade lies flat.
          column(0, 0f, 0f, -1f, cosine, sine);
          column(4, -1f, 0f, 0f, cosine, sine);
          column(8, 0f, 1f, 0f, cosine, sine);
          position(board, board.boat ? BOAT_PADDLE_X : PADDLE_REST_X,
              board.boat ? BOAT_PADDLE_Y : PADDLE_REST_Y,
              board.boat ? BOAT_PADDLE_Z : PADDLE_REST_Z, cosine, sine);
        }
        GLES20.glUniformMatrix4fv(transform, 1, false, model, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, paddleFirst[style], paddleCount[style]);
      }
    }
    // Cleanup runs only if the setup above ran. On ES 2 the three attribute arrays are disabled
    // again.
    if (bound) {
      if (array != 0) GLES30.glBindVertexArray(0);
      else {
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      }
    }
    // The canal is drawn after all crafts and does its own culling, whether or not any craft was
    // drawn.
    if (canal != null) canal.draw(vp, water, cameraX, cameraY, cameraZ, daylight);
  }

  void drawPassenger(Scene scene, NpcRenderer bodies, WaterSystem water,
      float cameraX, float cameraY, float cameraZ, float[] daylight) {
    passenger.draw(scene, bodies, water, cameraX, cameraY, cameraZ, daylight);
  }

  /** Places the paddle between the seated swimmer's grips, blended by the seated weight. */
  private void heldPaddle(WaterSystem.Board board, Runner swimmer, SwimPose pose,
      float cosine, float sine) {
    // pose fills grips with two hands in the swimmer's frame: indices 0 to 2 and 3 to 5 hold
    // forward, height and side.
    pose.paddleGrips(grips);
    float localX = swimmer.x - board.x, localZ = swimmer.z - board.z;
    // Uses the inverse of the rotation in column() to express the swimmer's offset in the board's
    // frame, where forward is local x and side is local z.
    float swimmerForward = cosine * localX + sine * localZ;
    float swimmerHeight = swimmer.y - board.y;
    float swimmerSide = -sine * localX + cosine * localZ;
    // A grip rotated by the swimmer's heading relative to the board lands in board coordinates
    // after the swimmer offset is added.
    float relative = swimmer.heading - board.heading;
    float relativeCosine = (float) Math.cos(relative);
    float relativeSine = (float) Math.sin(relative);
    float weight = pose.seatedWeight();
    float restX = board.boat ? BOAT_PADDLE_X : PADDLE_REST_X;
    float restY = board.boat ? BOAT_PADDLE_Y : PADDLE_REST_Y;
    float restZ = board.boat ? BOAT_PADDLE_Z : PADDLE_REST_Z;
    // Each hand is blended from its rest spot to its live spot by weight. At weight 0 the hands
    // sit 0.27 either side of the rest point along local z.
    for (int hand = 0; hand < 6; hand += 3) {
      float forward = grips[hand], height = grips[hand + 1], side = grips[hand + 2];
      grips[hand] = mix(restX, swimmerForward + relativeCosine * forward - relativeSine * side, weight);
      grips[hand + 1] = mix(restY, height + swimmerHeight, weight);
      grips[hand + 2] = mix(restZ + (hand == 0 ? -.27f : .27f),
          swimmerSide + relativeSine * forward + relativeCosine * side, weight);
    }
    float dx = grips[0] - grips[3];
    float dy = grips[1] - grips[4];
    float dz = grips[2] - grips[5];
    float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // If the hands coincide, the shaft falls back to local -Z, the rest pose's direction.
    if (length < 1e-3f) { dx = 0f; dy = 0f; dz = -1f; }
    else { dx /= length; dy /= length; dz /= length; }
    // The reference up vector blends from world up at weight 0 to the swimmer's sideways direction
    // at weight 1. At weight 0 with the rest grips, d=(0,0,-1) and n=(0,1,0) give c=(-1,0,0) and a
    // third axis of (0,1,0), exactly the rest matrix.
    float nx = -relativeSine * weight, ny = 1f - weight, nz = relativeCosine * weight;
    float cx = ny * dz - nz * dy, cy = nz * dx - nx * dz, cz = nx * dy - ny * dx;
    float crossLength = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    // When n is parallel to the shaft, a perpendicular is built in the XY plane instead. If the
    // shaft is along z, that perpendicular is also degenerate, so +X is used.
    if (crossLength < 1e-3f) {
      cx = -dy; cy = dx; cz = 0f; crossLength = (float) Math.hypot(cx, cy);
      if (crossLength < 1e-3f) { cx = 1f; cy = 0f; crossLength = 1f; }
    }
    cx /= crossLength; cy /= crossLength; cz /= crossLength;
    column(0, dx, dy, dz, cosine, sine);
    column(4, cx, cy, cz, cosine, sine);
    // The third axis is shaft cross c. Both are unit and orthogonal, so the basis is orthonormal.
    column(8, dy * cz - dz * cy, dz * cx - dx * cz, dx * cy - dy * cx, cosine, sine);
    // The paddle's origin is the midpoint between the two blended grips.
    position(board, (grips[0] + grips[3]) * .5f, (grips[1] + grips[4]) * .5f,
        (grips[2] + grips[5]) * .5f, cosine, sine);
  }

  /**
   * Writes one rotated basis column. World x is cos·x − sin·z and world z is sin·x + cos·z, with y
   * unchanged. At heading π/2, local (1,0,0) becomes (0,0,1).
   */
  private void column(int at, float x, float y, float z, float cosine, float sine) {
    model[at] = cosine * x - sine * z;
    model[at + 1] = y;
    model[at + 2] = sine * x + cosine * z;
  }

  /**
   * Rotates the local offset by the same rule as column() and adds the craft's position, filling
   * the translation column.
   */
  private void position(WaterSystem.Board board, float localX, float localY, float localZ,
      float cosine, float sine) {
    model[12] = board.x + cosine * localX - sine * localZ;
    model[13] = board.y + localY;
    model[14] = board.z + sine * localX + cosine * localZ;
  }

  /**
   * An immutable 3-vector. Every operation allocates a new instance, which is acceptable because
   * it is only used while building meshes once.
   */
  private static final class Vec3 {
    final float x, y, z;
    Vec3(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    Vec3 plus(Vec3 other) { return vec3(x + other.x, y + other.y, z + other.z); }
    Vec3 minus(Vec3 other) { return vec3(x - other.x, y - other.y, z - other.z); }
    Vec3 times(float factor) { return vec3(x * factor, y * factor, z * factor); }
    Vec3 cross(Vec3 other) {
      return vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }
    float length() { return (float) Math.sqrt(x * x + y * y + z * z); }
    Vec3 unit() { return times(1f / length()); }
  }

  /** Builds the rowboat hull, floor planks, benches and oarlocks. */
  private static void rowboat(Builder mesh) {
    final int SIDES = 9;
    // Thirteen stations of {z, half width, gunwale height}, running from one end of the hull at
    // z=-1.73 to the other at z=1.73.
    final float[][] lines = {
        {-1.730f, 0.035f, 0.480f}, {-1.600f, 0.165f, 0.433f},
        {-1.380f, 0.333f, 0.396f}, {-1.090f, 0.466f, 0.368f},
        {-0.740f, 0.547f, 0.347f}, {-0.370f, 0.594f, 0.335f},
        {0.000f, 0.605f, 0.331f}, {0.410f, 0.598f, 0.337f},
        {0.820f, 0.563f, 0.348f}, {1.180f, 0.488f, 0.365f},
        {1.480f, 0.382f, 0.391f}, {1.650f, 0.289f, 0.417f},
        {1.730f, 0.222f, 0.429f}};
    // Each station becomes a closed loop of ten points. Indices 0 to 2 run up the outer hull on
    // the -x side, 3 to 6 trace the inner wall and floor, and 7 to 9 mirror the outer hull on +x.
    Vec3[][] ring = new Vec3[lines.length][SIDES + 1];
    for (int section = 0; section < lines.length; ++section) {
      float sternward = lines[section][0], halfWidth = lines[section][1];
      float rockerRise = lines[section][2];
      // At the middle station (halfWidth .605, rise .331), the inset is .563, the floor rise is
      // .00085 and the floor height is about .1054.
      float bottomInset = Math.max(.015f, halfWidth - .042f);
      float floorRockerRise = (rockerRise - .33f) * .85f;
      float bottomHeight = .48f * floorRockerRise + .105f;
      ring[section] = new Vec3[] {
          vec3(-halfWidth * .64f, floorRockerRise - .148f, sternward),
          vec3(-halfWidth * .91f, floorRockerRise + .045f, sternward),
          vec3(-halfWidth, rockerRise, sternward),
          vec3(-bottomInset, rockerRise - .016f, sternward),
          vec3(-bottomInset * .68f, bottomHeight, sternward),
          vec3(bottomInset * .68f, bottomHeight, sternward),
          vec3(bottomInset, rockerRise - .016f, sternward),
          vec3(halfWidth, rockerRise, sternward),
          vec3(halfWidth * .91f, floorRockerRise + .045f, sternward),
          vec3(halfWidth * .64f, floorRockerRise - .148f, sternward)};
    }
    // One colour per loop segment. Segment 9 wraps from point 9 back to 0 and forms the keel
    // underside, and segment 4 is the floor.
    final int[] surface = {0x204754, 0x286170, 0xE6D1AC, 0x456C6B,
        0xA77C51, 0x456C6B, 0xE6D1AC, 0x286170, 0x204754, 0x203D48};
    // Joining matching points of neighbouring stations turns the loops into one continuous outer
    // hull, gunwale and inner shell.
    for (int section = 0; section + 1 < ring.length; ++section)
      for (int side = 0; side < surface.length; ++side) {
        int nextSide = (side + 1) % surface.length;
        mesh.quad(ring[section][side], ring[section + 1][side],
            ring[section + 1][nextSide], ring[section][nextSide], surface[side], PAINT);
      }
    Vec3[] bow = ring[0], stern = ring[ring.length - 1];
    // The two ends are closed with opposite winding so that each cap's normal faces outward.
    mesh.quad(bow[0], bow[2], bow[7], bow[9], 0x286170, PAINT);
    mesh.quad(stern[0], stern[9], stern[7], stern[2], 0x286170, PAINT);
    // Fills the top of the last station between its outer and inner gunwale points, marked
    // HARDWARE.
    mesh.quad(stern[3], stern[2], stern[7], stern[6], 0xE6D1AC, HARDWARE);
    // Five planks at x = -.25 to .25. Each plank adds 0x030201 to the colour, so plank -2 is
    // 0xB4885B and plank 2 is 0xC0905F. The channel sums never carry.
    for (int plank = -2; plank <= 2; ++plank) {
      float x = plank * .125f;
      mesh.quad(vec3(x - .052f, .124f, -.930f), vec3(x - .052f, .124f, 1.040f),
          vec3(x + .052f, .124f, 1.040f), vec3(x + .052f, .124f, -.930f),
          0xB4885B + (plank + 2) * 0x030201, PAD);
    }
    // Two benches at z .570 and -.860, each with its own width and seat height.
    benchSupport(mesh, .570f, .492f, .246f);
    benchSupport(mesh, -.860f, .473f, .350f);
    // Each side gets a vertical pin and a crossbar at x = ±.566, z = .700.
    for (int side : new int[] {-1, 1}) {
      float tholeX = side * .566f;
      mesh.tube(vec3(tholeX, .328f, .700f), vec3(tholeX, .398f, .700f),
          .021f, 0x5A6566, HARDWARE, 8);
      mesh.tube(vec3(tholeX - .037f, .395f, .700f),
          vec3(tholeX + .037f, .395f, .700f), .014f, 0x768D8D, HARDWARE, 8);
    }
  }

  private static void benchSupport(Builder mesh, float z, float halfWidth,
      float seatY) {
    // A leg on each side, then the seat plank and its top face.
    for (int side : new int[] {-1, 1}) {
      // Each leg runs from 92% of its offset at floor height out to the full offset under the
      // seat, so the legs splay slightly outward.
      float offset = side * (halfWidth - .130f);
      mesh.tube(vec3(offset * .92f, .133f, z), vec3(offset, seatY - .032f, z),
          .033f, 0x795C47, PAD, 4);
    }
    // The plate is thickened ±.018 about supportY, so it spans from seatY-.036 up to exactly
    // seatY.
    float supportY = seatY - .018f;
    Vec3[] top = {vec3(-halfWidth, supportY, z - .117f),
        vec3(-halfWidth, supportY, z + .117f), vec3(halfWidth, supportY, z + .117f),
        vec3(halfWidth, supportY, z - .117f)};
    mesh.plate(top, vec3(0f, .018f, 0f), 0xB88755, PAD);
    // This lighter, inset top face sits .001 above the plate's top, so the two parallel faces do
    // not fight in the depth buffer.
    mesh.quad(vec3(-halfWidth + .022f, seatY + .001f, z - .107f),
        vec3(-halfWidth + .022f, seatY + .001f, z + .107f),
        vec3(halfWidth - .022f, seatY + .001f, z + .107f),
        vec3(halfWidth - .022f, seatY + .001f, z - .107f),
        0xCA9D6F, PAD);
  }

  /** Builds a paddle board hull with its deck pads, fittings and fin. */
  private static void board(Builder mesh, int style) {
    // Style 0 uses the touring outline and style 1 the all-round outline. Each style's palette is
    // taken from the same index.
    float[][] outline = style == 0 ? TOURING : ALL_ROUND;
    int[] palette = PALETTES[style];
    // The nose cap is built from the first cross-section before the sections are joined. Its
    // winding is reversed compared with the tail cap.
    Vec3[] previous = ring(outline[0]);
    cap(mesh, previous, palette[1], false);
    for (int section = 1; section < outline.length; ++section) {
      Vec3[] current = ring(outline[section]);
      for (int side = 0; side < previous.length; ++side) {
        int nextSide = (side + 1) % previous.length;
        // Segments 0 and 8 are the two deck faces beside the centreline. Sections up to 3 and the
        // last section colour them as a bead.
        boolean centreStrip = side == 0 || side == 8;
        boolean deckBead = centreStrip && (section <= 3 || section == outline.length - 1);
        int color = centreStrip ? deckBead ? palette[1] : palette[0]
            : side == 1 || side == 7 ? palette[2] : palette[3];
        mesh.quad(previous[side], previous[nextSide], current[nextSide], current[side],
            color, PAINT);
      }
      previous = current;
    }
    // The tail cap's fan winding makes its normals face the opposite way to the nose cap's.
    cap(mesh, previous, palette[2], true);
    // One forward and one rear traction pad.
    deckPad(mesh, outline, new float[][] {
        {-.580F, .182F}, {-.490F, .267F}, {-.190F, .282F},
        {.420F, .272F}, {.850F, .239F}, {.930F, .179F}}, palette[4]);
    deckPad(mesh, outline, new float[][] {
        {-1.023F, .174F}, {-.960F, .216F}, {-.690F, .241F}, {-.625F, .202F}}, palette[2]);
    // Deck fittings on both sides, joined by crossed cords.
    for (int side = -1; side <= 1; side += 2) {
      float x = side * .208F;
      mesh.tube(vec3(x, .081F, -.930F), vec3(x, .103F, -.930F), .024F, 0x233742, HARDWARE, 8);
      mesh.tube(vec3(x, .078F, -.700F), vec3(x, .102F, -.700F), .024F, 0x233742, HARDWARE, 8);
      // In this loop's two passes, each cord runs from one side's rear post to the other side's
      // front post, so the cords cross.
      mesh.tube(vec3(x, .106F, -.930F), vec3(-x, .105F, -.700F),
          .008F, 0x293D42, HARDWARE, 6);
    }
    // Three joined tube segments form a raised handle on the +x side between z .115 and .303.
    Vec3 swallow0 = vec3(.237F, .078F, .115F), swallow1 =
        vec3(.250F, .110F, .155F), swallow2 = vec3(.250F, .110F, .263F),
        swallow3 = vec3(.237F, .078F, .303F);
    mesh.tube(swallow0, swallow1, .018F, 0x293A42, HARDWARE, 7);
    mesh.tube(swallow1, swallow2, .020F, 0x293A42, HARDWARE, 7);
    mesh.tube(swallow2, swallow3, .018F, 0x293A42, HARDWARE, 7);
    // A short post on the deck at z 1.116, capped by a thinner darker disc above it.
    Vec3 finBase = vec3(.093F, .079F, 1.116F), finTip =
        vec3(.093F, .102F, 1.116F);
    mesh.tube(finBase, finTip, .040F, palette[5], HARDWARE, 12);
    mesh.tube(vec3(.093F, .102F, 1.116F), vec3(.093F, .109F, 1.116F),
        .029F, 0x293940, HARDWARE, 12);
    // Leash plug and the loop raised above it.
    float eyeZ = 1.290F, eyeY = padHeight(outline, eyeZ);
    // eyeY follows the deck height at the plug's z, so the plug and its loop sit on the deck
    // surface.
    mesh.tube(vec3(-.126F, eyeY - .020F, eyeZ),
        vec3(-.126F, eyeY - .002F, eyeZ), .035F, palette[4], HARDWARE, 8);
    Vec3 eyeRing0 = vec3(-.147F, eyeY - .004F, eyeZ);
    Vec3 eyeRing1 = vec3(-.105F, eyeY - .004F, eyeZ);
    Vec3 eyeRing2 = vec3(-.141F, eyeY + .016F, eyeZ);
    Vec3 eyeRing3 = vec3(-.111F, eyeY + .016F, eyeZ);
    mesh.tube(eyeRing0, eyeRing2, .006F, 0x69797F, HARDWARE, 6);
    mesh.tube(eyeRing2, eyeRing3, .006F, 0x69797F, HARDWARE, 6);
    mesh.tube(eyeRing3, eyeRing1, .006F, 0x69797F, HARDWARE, 6);
    // Thin vertical plates in the x = 0 plane below the hull, made solid by lifting ±.018 and
    // ±.034 along x.
    mesh.plate(new Vec3[] {
        vec3(0F, -.048F, .865F), vec3(0F, -.217F, 1.080F),
        vec3(0F, -.257F, 1.183F), vec3(0F, -.242F, 1.232F),
        vec3(0F, -.146F, 1.259F), vec3(0F, -.043F, 1.415F)},
        vec3(-.018F, 0F, 0f), palette[3], HARDWARE);
    mesh.plate(new Vec3[] {
        vec3(0F, -.044F, .804F), vec3(0F, -.078F, .832F),
        vec3(0F, -.081F, 1.382F), vec3(0F, -.044F, 1.419F)},
        vec3(-.034F, 0F, 0f), palette[3], HARDWARE);
  }

  /**
   * z and half width come from the row. The deck is row[2]+.071 and the bottom is row[3]−.060.
   * Point 0 is the deck centre, 1 to 4 go down the -x side, and 5 to 8 come up +x.
   */
  private static Vec3[] ring(float[] row) {
    float z = row[0], half = row[1];
    float deck = row[2] + .071f, bottom = row[3] + -.060f;
    return new Vec3[] {
        vec3(0f, deck, z), vec3(-half * .830f, deck - .008f, z),
        vec3(-half, deck - .035f, z), vec3(-half * .960f, bottom + .017f, z),
        vec3(-half * .810f, bottom, z), vec3(half * .810f, bottom, z),
        vec3(half * .960f, bottom + .017f, z), vec3(half, deck - .035f, z),
        vec3(half * .830f, deck - .008f, z)};
  }

  /**
   * Fans triangles from a crest halfway between deck centre and bottom at the ring's z. The tail
   * flag flips the winding so both ends face outward.
   */
  private static void cap(Builder mesh, Vec3[] ring, int color, boolean tail) {
    Vec3 crest = vec3(0f, (ring[0].y + ring[4].y) * .5f, ring[0].z);
    for (int side = 0; side < ring.length; ++side) {
      Vec3 first = ring[side], second = ring[(side + 1) % ring.length];
      if (tail) mesh.triangle(crest, first, second, color, PAINT);
      else mesh.triangle(crest, second, first, color, PAINT);
    }
  }

  /**
   * Linear deck height at z plus .080, which is .009 above the ring's deck. For touring z=-.58,
   * the loop stops at row 6 and interpolates rows 5 and 6 at t≈.147, giving about .0834. Values of
   * z beyond either end extrapolate the end segment.
   */
  private static float padHeight(float[][] outline, float z) {
    int lower = 1;
    while (lower < outline.length - 1 && z > outline[lower][0]) ++lower;
    float[] previous = outline[lower - 1], current = outline[lower];
    return mix(previous[2], current[2],
        (z - previous[0]) / (current[0] - previous[0])) + .080f;
  }

  /**
   * Each consecutive pair of {z, half width} rows gives a top quad and two side walls .016 deep.
   */
  private static void deckPad(Builder mesh, float[][] outline, float[][] pad, int color) {
    for (int section = 1; section < pad.length; ++section) {
      float startZ = pad[section - 1][0], endZ = pad[section][0];
      float startY = padHeight(outline, startZ);
      float endY = padHeight(outline, endZ);
      Vec3 startA = vec3(-pad[section - 1][1], startY, startZ);
      Vec3 startB = vec3(pad[section - 1][1], startY, startZ);
      Vec3 endA = vec3(-pad[section][1], endY, endZ);
      Vec3 endB = vec3(pad[section][1], endY, endZ);
      Vec3 riseOffset = vec3(0f, .016f, 0f);
      // Only the top face gets the PAD effect. The walls are plain PAINT.
      mesh.quad(startA, endA, endB, startB, color, PAD);
      mesh.quad(startA, startA.minus(riseOffset), endA.minus(riseOffset),
          endA, color, PAINT);
      mesh.quad(startB, endB, endB.minus(riseOffset),
          startB.minus(riseOffset), color, PAINT);
      // The front wall is added only for the first segment and the back wall only for the last, so
      // the walls between segments are never built.
      if (section == 1) mesh.quad(startA, startB, startB.minus(riseOffset),
          startA.minus(riseOffset), color, PAINT);
      if (section == pad.length - 1) mesh.quad(endA, endA.minus(riseOffset),
          endB.minus(riseOffset), endB, color, PAINT);
    }
  }

  /** Blade toward +X. */
  private static void paddle(Builder mesh, int bladeColor) {
    // The shaft runs along X through the origin, so the paddle pivots about a point on the shaft.
    mesh.tube(vec3(-.614f, 0f, 0f), vec3(.720f, 0f, 0f), .015f, 0x28333C, HARDWARE, 10);
    // A short crossbar along Y near the shaft's -X end.
    mesh.tube(vec3(-.600f, -.039f, 0f), vec3(-.600f, .039f, 0f), .023f, 0x2B3437, HARDWARE, 9);
    mesh.tube(vec3(-.480f, 0f, 0f), vec3(-.345f, 0f, 0f), .019f, 0x444E52, PAD, 9);
    // The blade profile lies in the XY plane and is thickened ±.009 along Z.
    mesh.plate(new Vec3[] {
        vec3(.616f, -.014f, 0f), vec3(.777f, -.066f, 0f),
        vec3(.935f, -.094f, 0f), vec3(1.009f, -.073f, 0f),
        vec3(1.030f, -.030f, 0f), vec3(1.028f, .055f, 0f),
        vec3(.990f, .086f, 0f), vec3(.907f, .093f, 0f),
        vec3(.766f, .059f, 0f), vec3(.616f, .014f, 0f)},
        vec3(0f, 0f, .009f), bladeColor, HARDWARE);
  }

  /**
   * Unclamped, so amounts outside 0 to 1 extrapolate.
   */
  private static float mix(float start, float end, float amount) {
    return start + (end - start) * amount;
  }

  private static Vec3 vec3(float x, float y, float z) { return new Vec3(x, y, z); }

  /**
   * Appends triangles to a direct native-order buffer in the STRIDE layout read by attributes().
   * Nothing is uploaded until the constructor flips the buffer.
   */
  private static final class Builder {
    /**
     * Room for 12,000 vertices (240,000 bytes). Writing past that throws BufferOverflowException.
     */
    final ByteBuffer bytes =
        ByteBuffer.allocateDirect(12_000 * STRIDE).order(ByteOrder.nativeOrder());

    /**
     * Vertices written so far. It serves as the next draw range's first index.
     */
    int count() { return bytes.position() / STRIDE; }

    /**
     * The flat normal comes from (b−a)×(c−a), so the winding order decides which side faces out.
     */
    void triangle(Vec3 a, Vec3 b, Vec3 c, int color, int effects) {
      Vec3 normal = b.minus(a).cross(c.minus(a));
      float length = normal.length();
      // Near-zero-area triangles are skipped, so they emit no vertices and add nothing to any
      // count.
      if (length < 1e-8f) return;
      normal = normal.times(1f / length);
      vertex(a, normal, color, effects);
      vertex(b, normal, color, effects);
      vertex(c, normal, color, effects);
    }

    /**
     * Splits the quad along the first-to-third diagonal into two triangles with the same winding.
     */
    void quad(Vec3 backStarboard, Vec3 frontStarboard, Vec3 frontPort,
        Vec3 backPort, int color, int effects) {
      triangle(backStarboard, frontStarboard, frontPort, color, effects);
      triangle(backStarboard, frontPort, backPort, color, effects);
    }

    /**
     * Position takes 12 bytes, then the normal scaled to ±127 plus the effect byte, then the
     * colour. For example 0x286170 becomes bytes 0x28, 0x61, 0x70 and alpha 0xFF.
     */
    void vertex(Vec3 position, Vec3 normal, int color, int effects) {
      bytes.putFloat(position.x).putFloat(position.y).putFloat(position.z);
      bytes.put((byte) Math.round(normal.x * 127f))
          .put((byte) Math.round(normal.y * 127f))
          .put((byte) Math.round(normal.z * 127f)).put((byte) effects);
      bytes.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color)
          .put((byte) 0xff);
    }

    /**
     * Makes a slab from a polygon. The top is fanned from ring[0] at +lift, the bottom at -lift
     * with reversed winding, and quads close the edges.
     */
    void plate(Vec3[] ring, Vec3 lift, int color, int effects) {
      for (int side = 1; side + 1 < ring.length; ++side) {
        triangle(ring[0].plus(lift), ring[side].plus(lift), ring[side + 1].plus(lift),
            color, effects);
        triangle(ring[0].minus(lift), ring[side + 1].minus(lift),
            ring[side].minus(lift), color, effects);
      }
      // Uses the same modulo wrap as the hulls, so the last edge joins back to ring[0].
      for (int side = 0; side < ring.length; ++side) {
        Vec3 start = ring[side], end = ring[(side + 1) % ring.length];
        quad(start.plus(lift), start.minus(lift), end.minus(lift), end.plus(lift),
            color, effects);
      }
    }

    /** A closed tube between two points. */
    void tube(Vec3 start, Vec3 end, float radius, int color, int effects, int sides) {
      // Cylinder axis. A helper vector not nearly parallel to it (world Y, or X once |axis.y| ≥
      // .86) is crossed with it to get a perpendicular.
      Vec3 axis = end.minus(start).unit();
      Vec3 arbitrary = Math.abs(axis.y) < .86f ? vec3(0f, 1f, 0f) : vec3(1f, 0f, 0f);
      Vec3 offset = axis.cross(arbitrary).unit().times(radius);
      // Because the axis is unit and offset is perpendicular to it, side also has length radius,
      // and the two span the circular cross-section.
      Vec3 side = axis.cross(offset);
      Vec3 previous = offset;
      for (int slice = 1; slice <= sides; ++slice) {
        // A slice index equal to sides gives angle 2π, which brings the last quad back to the
        // starting offset and closes the wall. Each slice also adds a cap triangle at both ends.
        double angle = Math.PI * 2 * slice / sides;
        Vec3 current = offset.times((float) Math.cos(angle))
            .plus(side.times((float) Math.sin(angle)));
        quad(start.plus(previous), start.plus(current), end.plus(current), end.plus(previous),
            color, effects);
        triangle(start, start.plus(current), start.plus(previous), color, effects);
        triangle(end, end.plus(previous), end.plus(current), color, effects);
        previous = current;
      }
    }
  }

  /**
   * Triangulated water area: positions holds (x, z, depth) triplets. rings keeps the source
   * outlines, the first as the outer boundary and the rest as holes, for wake containment tests.
   */
  private static final class Surface {
    /**
     * Fractions that split each inside span into six bands. The bands are narrower near both
     * banks.
     */
    private static final float[] SECTION = {0f, .044f, .160f, .500f, .840f, .956f, 1f};
    /**
     * Output limit of 4608 floats, which is 1536 vertices. Exceeding it makes slice return null.
     */
    private static final int MAX_FLOATS = 4608;
    /**
     * Distances before the access edge's z at which extra slab cuts are added.
     */
    private static final float[] APRON_DISTANCES = {.78f, 2.05f, 4.60f, 8f};
    final float[] positions;
    final ArrayList<float[]> rings;
    final float minX, maxX, minZ, maxZ, centreX, centreZ, halfX, halfZ;

    /**
     * The bounding box comes from the x and z of every triplet. load only calls this with a
     * non-empty array.
     */
    Surface(float[] positions, ArrayList<float[]> rings) {
      this.positions = positions;
      this.rings = rings;
      float west = positions[0], east = west, north = positions[1], south = north;
      for (int at = 3; at < positions.length; at += 3) {
        west = Math.min(west, positions[at]); east = Math.max(east, positions[at]);
        north = Math.min(north, positions[at + 1]); south = Math.max(south, positions[at + 1]);
      }
      minX = west; maxX = east; minZ = north; maxZ = south;
      centreX = (west + east) * .5f; centreZ = (north + south) * .5f;
      halfX = (east - west) * .5f; halfZ = (south - north) * .5f;
    }

    /**
     * Reads only the first area's rings. It accepts either key name for areas and for shore
     * guards, and returns null when no ring survives or slicing fails.
     */
    static Surface load(JSONObject source) throws JSONException {
      if (source == null) return null;
      ArrayList<float[]> source_rings = new ArrayList<>(), shore_rings = new ArrayList<>();
      JSONArray areas = array(source, "surfaceAreas");
      if (areas == null) areas = array(source, "areas");
      if (areas != null && areas.length() > 0) readRings(areas.getJSONArray(0), source_rings);
      JSONArray surface_guards = array(source, "surfaceShoreGuards");
      // Shore guards are optional, and without them the area rings serve as the shore when depth
      // is computed.
      readRings(surface_guards == null ? array(source, "shoreGuards") : surface_guards, shore_rings);
      // NaN when no access edge is given. Every apron comparison then fails, so no apron cuts are
      // added.
      float access = readEdgeZ(array(source, "access"));
      if (source_rings.isEmpty()) return null;
      float[] slices = slice(source_rings, shore_rings.isEmpty() ? source_rings : shore_rings, access);
      return slices == null ? null : new Surface(slices, source_rings);
    }

    private static JSONArray array(JSONObject source, String name) throws JSONException {
      return source.has(name) ? source.getJSONArray(name) : null;
    }

    /**
     * Reads the second number of the first access entry's two-element edge.
     */
    private static float readEdgeZ(JSONArray accesses) throws JSONException {
      if (accesses == null || accesses.length() == 0) return Float.NaN;
      JSONArray edge = array(accesses.getJSONObject(0), "edge");
      if (edge == null) return Float.NaN;
      if (edge.length() != 2) throw new JSONException("Invalid water access edge");
      return coordinate(edge, 1);
    }

    /**
     * Each ring is an array of [x, z] pairs. Rings with fewer than four points are dropped without
     * an error.
     */
    private static void readRings(JSONArray all, ArrayList<float[]> out) throws JSONException {
      if (all == null) return;
      for (int ring = 0; ring < all.length(); ++ring) {
        JSONArray array = all.getJSONArray(ring);
        float[] coordinates = new float[array.length() * 2];
        for (int point = 0; point < array.length(); ++point) {
          JSONArray p = array.getJSONArray(point);
          if (p.length() != 2) throw new JSONException("Invalid water ring point");
          coordinates[point * 2] = coordinate(p, 0);
          coordinates[point * 2 + 1] = coordinate(p, 1);
        }
        if (coordinates.length >= 8) out.add(coordinates);
      }
    }

    /**
     * Rejects NaN and infinite values so that they never reach the geometry.
     */
    private static float coordinate(JSONArray point, int axis) throws JSONException {
      double value = point.getDouble(axis);
      if (Double.isNaN(value) || Double.isInfinite(value))
        throw new JSONException("Invalid water coordinate");
      return (float) value;
    }

    /**
     * Cuts the region into horizontal slabs along z. In each slab, edge crossings are paired by
     * the even-odd rule into inside spans, and each span becomes a strip of trapezoids.
     */
    private static float[] slice(ArrayList<float[]> rings,
        ArrayList<float[]> shoreline, float access) {
      TreeSet<Float> cuts = new TreeSet<>();
      for (float[] ring : rings)
        for (int at = 1; at < ring.length; at += 2) cuts.add(ring[at]);
      float firstZ = cuts.first(), lastZ = cuts.last();
      // Adds a cut every 8 units from the first z, so long slabs are split and depth is sampled
      // more often.
      for (float cut = firstZ + 8f; cut < lastZ; cut += 8f) cuts.add(cut);
      for (float distance : APRON_DISTANCES) {
        float apron = access - distance;
        if (firstZ < apron && apron < lastZ) cuts.add(apron);
      }
      float[] output = new float[MAX_FLOATS];
      int length = 0;
      ArrayList<float[]> crossings = new ArrayList<>();
      // Starting low at firstZ means the first cut yields an empty slab and is skipped.
      float low = firstZ;
      for (float high : cuts) {
        // Skips the first cut, which equals firstZ, and any cut closer than 1e-5.
        if (high - low < 1e-5f) continue;
        float middle = (low + high) * .5f;
        crossings.clear();
        // Edges join consecutive points only. The last point is not joined back to the first.
        for (float[] ring : rings)
          for (int point = 2; point < ring.length; point += 2) {
            float x0 = ring[point - 2], z0 = ring[point - 1], x1 = ring[point], z1 = ring[point + 1];
            // An edge is used only if it strictly spans the slab's middle. This also skips
            // horizontal edges, so z1−z0 is never zero below.
            if (middle <= Math.min(z0, z1) || middle >= Math.max(z0, z1)) continue;
            // x at the slab's bottom and top, from the edge's line.
            float nearX = x0 + (low - z0) / (z1 - z0) * (x1 - x0);
            float farX = x0 + (high - z0) / (z1 - z0) * (x1 - x0);
            crossings.add(new float[] {(nearX + farX) * .5f, nearX, farX});
          }
        // Sorting by mid-slab x lets each consecutive pair bound one inside span.
        Collections.sort(crossings, (a, b) -> Float.compare(a[0], b[0]));
        // An odd number of crossings means the outline is not closed in this slab, and the whole
        // surface is rejected.
        if (crossings.size() % 2 != 0) return null;
        for (int crossing = 0; crossing < crossings.size(); crossing += 2) {
          float[] leftCrossing = crossings.get(crossing), rightCrossing = crossings.get(crossing + 1);
          // For example, a span from x 0 to 10 gives bands edged at 0, .44, 1.6, 5, 8.4, 9.56 and
          // 10.
          for (int band = 1; band < SECTION.length; ++band) {
            float leftFraction = SECTION[band - 1], rightFraction = SECTION[band];
            float low_left = mix(leftCrossing[1], rightCrossing[1], leftFraction);
            float low_right = mix(leftCrossing[1], rightCrossing[1], rightFraction);
            float high_left = mix(leftCrossing[2], rightCrossing[2], leftFraction);
            float high_right = mix(leftCrossing[2], rightCrossing[2], rightFraction);
            // Checks room for the band's two triangles (18 floats) before writing, so output never
            // overflows.
            if ((length + 18) > output.length) return null;
            // Each triangle is emitted only if its top or bottom edge is wider than 1e-5, so bands
            // that pinch to a point produce one triangle.
            if (high_right - high_left > 1e-5f) {
              length = surfaceVertex(output, length, low_left, low, shoreline);
              length = surfaceVertex(output, length, high_left, high, shoreline);
              length = surfaceVertex(output, length, high_right, high, shoreline);
            }
            if (low_right - low_left > 1e-5f) {
              length = surfaceVertex(output, length, low_left, low, shoreline);
              length = surfaceVertex(output, length, high_right, high, shoreline);
              length = surfaceVertex(output, length, low_right, low, shoreline);
            }
          }
        }
        low = high;
      }
      // Trims to the used length. A region with no triangles gives null.
      return length == 0 ? null : Arrays.copyOf(output, length);
    }

    /** Writes x, z and a depth that grows with the distance from the nearest shore. */
    private static int surfaceVertex(float[] output, int at,
        float worldX, float worldZ, ArrayList<float[]> shoreline) {
      // Finds the squared distance to the nearest shore segment by clamping the point's projection
      // onto each segment.
      float nearest = Float.POSITIVE_INFINITY;
      for (float[] ring : shoreline)
        for (int point = 2; point < ring.length; point += 2) {
          float x0 = ring[point - 2], z0 = ring[point - 1];
          float dx = ring[point] - x0, dz = ring[point + 1] - z0;
          float length_squared = dx * dx + dz * dz;
          // Zero-length segments are skipped. If none remain, nearest stays infinite and the depth
          // clamps to 2.15.
          if (length_squared <= 0f) continue;
          float along = Math.max(0f, Math.min(1f,
              ((worldX - x0) * dx + (worldZ - z0) * dz) / length_squared));
          float close_x = worldX - (x0 + along * dx), close_z = worldZ - (z0 + along * dz);
          nearest = Math.min(nearest, close_x * close_x + close_z * close_z);
        }
      float shore = (float) Math.sqrt(nearest);
      output[at++] = worldX; output[at++] = worldZ;
      // Depth starts at .035 within .42 of the shore and grows .31 per unit beyond that. At
      // distance 3 it is about .835, and it reaches the 2.15 cap near 7.24.
      output[at++] = Math.min(2.15f, .035f + Math.max(0f, shore - .42f) * .31f);
      return at;
    }

    int vertexCount() { return positions.length / 3; }

    /**
     * Distance from the camera to the box on the XZ plane, which is zero inside the box, compared
     * against the radius without a square root.
     */
    boolean near(float cameraX, float cameraZ, float radius) {
      float distanceX = Math.max(0f, Math.max(minX - cameraX, cameraX - maxX));
      float distanceZ = Math.max(0f, Math.max(minZ - cameraZ, cameraZ - maxZ));
      return distanceX * distanceX + distanceZ * distanceZ <= radius * radius;
    }

    /** Conservative frustum test of the surface's bounding box. */
    boolean visible(float[] vp, float downY, float wakeY) {
      for (int axis = 0; axis < 3; ++axis)
        for (int sign = -1; sign <= 1; sign += 2) {
          // Combines row 3 of the column-major vp with plus or minus rows 0 to 2 to get the six
          // clip planes.
          float plane_x = vp[3] + sign * vp[axis];
          float plane_y = vp[7] + sign * vp[axis + 4];
          float plane_z = vp[11] + sign * vp[axis + 8];
          float plane_w = vp[15] + sign * vp[axis + 12];
          // Picks the y of the thin slab (water level or wake height) that lies farthest along the
          // plane normal, so the box is tested at its most favourable corner.
          float base_y = plane_y > 0f ? wakeY : downY;
          float distance = plane_x * centreX + plane_y * base_y
              + plane_z * centreZ + plane_w;
          // The box's extent projected onto the plane normal. The box has no y extent because y is
          // handled above.
          float radius = Math.abs(plane_x) * halfX + Math.abs(plane_z) * halfZ;
          if (distance + radius < 0f) return false;
        }
      return true;
    }

    /**
     * True when the box's centre lies inside the outer ring and outside every hole, and no ring
     * edge comes within the box. A box that straddles a shore is rejected.
     */
    boolean contains(float minimumX, float minimumZ, float maximumX, float maximumZ) {
      float centre_x = (minimumX + maximumX) * .5f, centre_z = (minimumZ + maximumZ) * .5f;
      float extent_x = (maximumX - minimumX) * .5f, extent_z = (maximumZ - minimumZ) * .5f;
      // World.inside is applied to rings.get(0), which load always fills, so the list is never
      // empty here.
      if (!World.inside(rings.get(0), centre_x, centre_z)) return false;
      for (int ring_index = 0; ring_index < rings.size(); ++ring_index) {
        float[] ring = rings.get(ring_index);
        if (ring_index > 0 && World.inside(ring, centre_x, centre_z)) return false;
        for (int point = 2; point < ring.length; point += 2) {
          float x0 = ring[point - 2], z0 = ring[point - 1];
          float x1 = ring[point], z1 = ring[point + 1];
          // Edges whose bounding box misses the query box cannot touch it and are skipped.
          if (Math.max(x0, x1) < minimumX || Math.min(x0, x1) > maximumX
              || Math.max(z0, z1) < minimumZ || Math.min(z0, z1) > maximumZ) continue;
          float edge_x = x1 - x0, edge_z = z1 - z0;
          // cross is the centre's distance from the edge's line multiplied by the edge length. It
          // is compared with the box's half extent projected onto the line normal at the same
          // scale.
          float cross = (centre_z - z0) * edge_x - (centre_x - x0) * edge_z;
          if (Math.abs(cross) <= Math.abs(edge_x) * extent_z
              + Math.abs(edge_z) * extent_x) return false;
        }
      }
      return true;
    }
  }

  /**
   * Draws the translucent water surface and the wake ribbons with a variant of the craft shaders
   * compiled with CANAL_SURFACE. It owns one static surface buffer and one dynamic wake buffer.
   */
  private static final class Canal {
    /**
     * Canal vertices are four floats (16 bytes). Surface vertices hold x, z, depth and 0, and wake
     * vertices hold x, z, alpha and edge.
     */
    private static final int STRIDE = 16;
    /**
     * Wakes are drawn this far above the water level, and the culling slab spans the same range.
     */
    private static final float WAKE_BIAS = .003f;
    /**
     * Beyond this XZ distance from the surface's box, nothing is drawn and no trail advances.
     */
    private static final float VIEW_DISTANCE = 110f;
    /**
     * Signed angular rates for the two phases passed to uPhase.
     */
    private static final double LEFT_FREQUENCY = -.910;
    private static final double RIGHT_FREQUENCY = 1.620;
    private final Surface surface;
    /**
     * One trail per craft slot. Crafts beyond the third get no wake.
     */
    private final Trail[] trails = {new Trail(), new Trail(), new Trail()};
    private final int program, vpUniform, eyeUniform, dayUniform, surfaceUniform;
    private final int phaseUniform, wakeUniform, surfaceBuffer, wakeBuffer, array;
    private final FloatBuffer wakes;
    /**
     * Zero point of the animation clock, so phases and trail times stay small doubles.
     */
    private final long start = System.nanoTime();

    Canal(Surface surface, String vertexSource, String fragmentSource, boolean gles30) {
      this.surface = surface;
      // The define is prepended to both shader sources, so one shader pair serves crafts and
      // water.
      String define = "#define CANAL_SURFACE\n";
      program = link(define + vertexSource, define + fragmentSource);
      vpUniform = GLES20.glGetUniformLocation(program, "uVP");
      eyeUniform = GLES20.glGetUniformLocation(program, "uEye");
      dayUniform = GLES20.glGetUniformLocation(program, "uDayCycle");
      surfaceUniform = GLES20.glGetUniformLocation(program, "uSurface");
      phaseUniform = GLES20.glGetUniformLocation(program, "uPhase");
      wakeUniform = GLES20.glGetUniformLocation(program, "uWake");
      GLES20.glUseProgram(program);
      // Sampler uniforms keep their value in the program, so texture unit 4 is set once here.
      GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uDaylight"), 4);
      int[] buffers = new int[2];
      GLES20.glGenBuffers(2, buffers, 0);
      surfaceBuffer = buffers[0];
      wakeBuffer = buffers[1];

      // Pads each (x, z, depth) triplet with a zero to fit the 4-float attribute.
      FloatBuffer vertices = buffer(surface.vertexCount() * 4);
      for (int position = 0; position < surface.positions.length; position += 3)
        vertices.put(surface.positions, position, 3).put(0f);
      vertices.flip();
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, surfaceBuffer);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining() * 4,
          vertices, GLES20.GL_STATIC_DRAW);

      // Per craft: up to 14 links, two quads of six vertices each, four floats per vertex.
      wakes = buffer(trails.length * Trail.CAPACITY * 12 * 4);
      // Storage is allocated once with no data. Each frame, glBufferSubData refills only the used
      // prefix.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, wakeBuffer);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, wakes.capacity() * 4,
          null, GLES20.GL_DYNAMIC_DRAW);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      // The VAO only isolates this pass's attribute state. Pointers are still set every draw
      // because the source buffer changes between passes.
      if (gles30) {
        GLES30.glGenVertexArrays(1, buffers, 0);
        array = buffers[0];
      } else {
        array = 0;
      }
    }

    /**
     * Skips everything when the camera is at or below the water level or far from the surface.
     * Otherwise it draws the surface, then any wakes, and resets the state it changed.
     */
    void draw(float[] vp, WaterSystem water, float cameraX, float cameraY,
        float cameraZ, float[] daylight) {
      float level = water.level();
      if (cameraY <= level || !surface.near(cameraX, cameraZ, VIEW_DISTANCE)) return;

      // Seconds since construction, which drives the wave phases and trail ages.
      double time = (System.nanoTime() - start) * 1e-9;
      int activeTrails = Math.min(water.craftCount(), trails.length);
      for (int board = 0; board < activeTrails; ++board)
        trails[board].observe(water.board(board), time);
      // Trails keep advancing even while the surface is off screen.
      if (!surface.visible(vp, level, level + WAKE_BIAS)) return;

      if (array != 0) GLES30.glBindVertexArray(array);
      GLES20.glUseProgram(program);
      GLES20.glUniformMatrix4fv(vpUniform, 1, false, vp, 0);
      GLES20.glUniform3f(eyeUniform, cameraX, cameraY, cameraZ);
      if (daylight != null) GLES20.glUniform4fv(dayUniform, 1, daylight, 0);
      else GLES20.glUniform4f(dayUniform, 0f, 0f, 0f, 0f);
      // Each phase is wrapped by phase(), so float precision does not degrade as the session runs.
      GLES20.glUniform2f(phaseUniform, phase(time, LEFT_FREQUENCY),
          phase(time, RIGHT_FREQUENCY));
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      // The water is translucent and written without depth, so the wakes drawn next over it still
      // pass the depth test.
      GLES20.glDepthMask(false);
      // Pull the transparent surface slightly toward the camera.
      GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
      GLES20.glPolygonOffset(0f, -1f);
      // Only attribute 0 is used in this pass.
      GLES20.glEnableVertexAttribArray(0);

      surfaceAttribute(surfaceBuffer);
      // Gives the shader the surface's x centre, its minimum z and the water height for this pass.
      GLES20.glUniform3f(surfaceUniform, surface.centreX, surface.minZ, level);
      GLES20.glUniform1f(wakeUniform, 0f);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, surface.vertexCount());

      // Trails rewrite the whole wake buffer every frame, starting from position zero.
      wakes.clear();
      for (int board = 0; board < activeTrails; ++board)
        trails[board].write(wakes, surface, time);
      // If no trail produced a quad, the wake upload and draw are skipped.
      if (wakes.position() > 0) {
        wakes.flip();
        surfaceAttribute(wakeBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0,
            wakes.remaining() * Float.BYTES, wakes);
        GLES20.glUniform3f(surfaceUniform, surface.centreX, surface.minZ,
            level + WAKE_BIAS);
        GLES20.glUniform1f(wakeUniform, 1f);
        // Each wake vertex is four floats, so the float count divided by four gives the vertex
        // count.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,
            wakes.remaining() / 4);
      }
      // Resets to fixed values (depth writes on, blending and offset off) rather than restoring
      // whatever was set before.
      if (array != 0) GLES30.glBindVertexArray(0);
      else GLES20.glDisableVertexAttribArray(0);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      GLES20.glPolygonOffset(0f, 0f);
      GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
      GLES20.glDepthMask(true);
      GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Java's % keeps the dividend's sign, so the negative frequency yields phases in (−2π, 0].
     */
    private static float phase(double time, double frequency) {
      return (float) (time * frequency % (Math.PI * 2));
    }

    private static void surfaceAttribute(int name) {
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, name);
      GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, STRIDE, 0);
    }

    /**
     * Direct, native-order storage, as GL uploads require.
     */
    private static FloatBuffer buffer(int floats) {
      return ByteBuffer.allocateDirect(floats * Float.BYTES)
          .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
  }

  /** Bounded wake trail behind the stern of one craft slot. */
  private static final class Trail {
    /**
     * Fourteen stored samples. Up to 13 links join stored samples and one more joins to the live
     * point, which matches the wake buffer's per-craft budget.
     */
    static final int CAPACITY = 14;
    /**
     * Seconds a sample stays visible. Alpha falls off with the square of its remaining life
     * fraction.
     */
    private static final float LIFE = 1.9f;
    /**
     * Minimum distance the stern must move before a new sample is stored.
     */
    private static final float SPACING = .44f;
    private final Sample[] samples = new Sample[CAPACITY];
    private final Sample live = new Sample();
    /**
     * next is the slot the next sample overwrites, and size counts valid samples ending just
     * before it.
     */
    private int next, size;
    private float lastX, lastZ;
    /**
     * Starting at negative infinity makes the first observe see an unbounded gap, so the trail
     * starts empty.
     */
    private double lastFrame = Double.NEGATIVE_INFINITY;

    Trail() { for (int at = 0; at < samples.length; ++at) samples[at] = new Sample(); }

    /**
     * Called once per frame for each craft slot. It clears the trail after a pause or jump, drops
     * expired samples, updates the live stern point and stores a sample when due.
     */
    void observe(WaterSystem.Board board, double now) {
      double elapsed = now - lastFrame;
      float maxJump = (float) elapsed * 3.6f + .24f;
      // A gap over .38 s, or a move longer than 3.6 units per second plus .24, counts as a
      // teleport and clears the trail. For example, after .1 s the limit is .6.
      if (elapsed > .38 || square(board.x - lastX)
          + square(board.z - lastZ) > maxJump * maxJump) size = 0;
      lastFrame = now;
      lastX = board.x; lastZ = board.z;

      // Forget samples that have faded out.
      while (size > 0 && now - sample(0).time >= LIFE) --size;
      // Below .35 speed no new wake is laid. A live point that has moved at least .08 from the
      // last stored sample is kept as the trail's end.
      if (board.speed < .35f) {
        if (size > 0 && live.strength > 0f) {
          Sample tail = sample(size - 1);
          if (square(live.x - tail.x) + square(live.z - tail.z) >= .08f * .08f) remember();
        }
        live.strength = 0f;
        return;
      }
      // The live point sits at the stern, offset by (−sin, cos)·stern. rx and rz get (cos, sin),
      // which is perpendicular to that offset, so the ribbons spread sideways from it.
      float rearX = (float) Math.sin(board.heading), rearZ = (float) Math.cos(board.heading);
      float stern = board.length * .5f - .12f;
      // Strength rises linearly with speed and is capped at .28. At speed 1.0 it is about .130.
      float strength = Math.min(1f, (board.speed - .28f) / 1.55f) * .28f;
      live.set(board.x - rearX * stern, board.z + rearZ * stern, rearZ, rearX, strength, now);

      Sample tail = size > 0 ? sample(size - 1) : null;
      // A sample is stored when the trail is empty, the last sample is older than .54 s, or the
      // stern has moved 0.44 or more.
      if (tail == null || now - tail.time > .54
          || square(live.x - tail.x) + square(live.z - tail.z) >= SPACING * SPACING)
        remember();
    }

    /**
     * Copies the live point into the oldest slot. Once the trail is full, this overwrites the
     * oldest sample and size stays at CAPACITY.
     */
    private void remember() {
      samples[next].set(live.x, live.z, live.rx, live.rz, live.strength, live.time);
      next = (next + 1) % CAPACITY;
      size = Math.min(size + 1, CAPACITY);
    }

    /**
     * Links stored samples oldest to newest, then the newest stored sample to the live point, if
     * the live point has strength.
     */
    void write(FloatBuffer output, Surface surface, double now) {
      for (int sample = 1; sample < size; ++sample)
        link(output, surface, sample(sample - 1), sample(sample), now);
      if (size > 0 && live.strength > 0f)
        link(output, surface, sample(size - 1), live, now);
    }

    /**
     * Maps a logical index (0 is oldest) to a slot. With next 3 and size 14, index 0 maps to slot
     * 3. Adding CAPACITY keeps the modulo argument non-negative.
     */
    private Sample sample(int logical) {
      return samples[(next - size + logical + CAPACITY) % CAPACITY];
    }

    /**
     * Emits up to two ribbons, one per side, between two samples. Each ribbon is six vertices (two
     * triangles).
     */
    private static void link(FloatBuffer output, Surface surface, Sample older,
        Sample newer, double now) {
      float span = square(newer.x - older.x) + square(newer.z - older.z);
      // Links that are too short or too long (under .08 or over 1.1) are skipped.
      if (span < .08f * .08f || span > 1.1f * 1.1f) return;
      float oldAge = (float) (now - older.time), newAge = (float) (now - newer.time);
      float oldAlpha = older.strength * square(1f - oldAge / LIFE);
      float newAlpha = newer.strength * square(1f - newAge / LIFE);
      for (int side = -1; side <= 1; side += 2) {
        // Each ribbon's centre moves outward by .330 and its half width grows by .032 per second
        // of age. At age 1 the centre is at .605 and the half width is .104.
        float oldDistance = side * (.275f + oldAge * .330f), newDistance =
            side * (.275f + newAge * .330f);
        float oldHalf = .072f + oldAge * .032f, newHalf =
            .072f + newAge * .032f;
        float ax = older.x + older.rx * (oldDistance - oldHalf);
        float az = older.z + older.rz * (oldDistance - oldHalf);
        float bx = older.x + older.rx * (oldDistance + oldHalf);
        float bz = older.z + older.rz * (oldDistance + oldHalf);
        float cx = newer.x + newer.rx * (newDistance + newHalf);
        float cz = newer.z + newer.rz * (newDistance + newHalf);
        float dx = newer.x + newer.rx * (newDistance - newHalf);
        float dz = newer.z + newer.rz * (newDistance - newHalf);
        // A side's quad is dropped unless its whole bounding box lies within water, so wakes never
        // cross a bank.
        if (!surface.contains(Math.min(Math.min(ax, bx), Math.min(cx, dx)),
            Math.min(Math.min(az, bz), Math.min(cz, dz)),
            Math.max(Math.max(ax, bx), Math.max(cx, dx)),
            Math.max(Math.max(az, bz), Math.max(cz, dz)))) continue;
        // The outer edge always gets +1 and the inner edge −1, because the sign of side flips
        // together with the offset.
        point(output, ax, az, oldAlpha, -side);
        point(output, bx, bz, oldAlpha, side);
        point(output, cx, cz, newAlpha, side);
        point(output, ax, az, oldAlpha, -side);
        point(output, cx, cz, newAlpha, side);
        point(output, dx, dz, newAlpha, -side);
      }
    }

    /**
     * Writes one wake vertex in Canal's four-float layout.
     */
    private static void point(FloatBuffer output, float x, float z, float alpha, float edge) {
      output.put(x).put(z).put(alpha).put(edge);
    }

    private static float square(float value) { return value * value; }

    /**
     * Mutable record reused in place, so observing and storing samples allocates nothing per
     * frame.
     */
    private static final class Sample {
      float x, z, rx, rz, strength; double time;
      void set(float sampleX, float sampleZ, float sampleRX, float sampleRZ,
          float sampleStrength, double sampleTime) {
        x = sampleX; z = sampleZ; rx = sampleRX; rz = sampleRZ;
        strength = sampleStrength; time = sampleTime;
      }
    }
  }

  /**
   * Uses the outer 20-byte STRIDE, not Canal's. Attribute 0 is position, 1 is the normalized
   * normal plus effect byte, and 2 is the normalized RGBA colour.
   */
  private static void attributes() {
    GLES20.glEnableVertexAttribArray(0);
    GLES20.glEnableVertexAttribArray(1);
    GLES20.glEnableVertexAttribArray(2);
    GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
    GLES20.glVertexAttribPointer(1, 4, GLES20.GL_BYTE, true, STRIDE, 12);
    GLES20.glVertexAttribPointer(2, 4, GLES20.GL_UNSIGNED_BYTE, true, STRIDE, 16);
  }

  /**
   * Compiles both stages, binds attribute locations and links. On a failure it deletes the program
   * and rethrows.
   */
  private static int link(String vertexSource, String fragmentSource) {
    int vertex = shader(GLES20.GL_VERTEX_SHADER, vertexSource);
    int fragment = 0;
    int program = 0;
    try {
      fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
      program = GLES20.glCreateProgram();
      GLES20.glAttachShader(program, vertex);
      GLES20.glAttachShader(program, fragment);
      // Locations must be bound before glLinkProgram to take effect, and they match the indices
      // used by attributes() and Canal.
      GLES20.glBindAttribLocation(program, 0, "aPos");
      GLES20.glBindAttribLocation(program, 1, "aNormal");
      GLES20.glBindAttribLocation(program, 2, "aColor");
      GLES20.glLinkProgram(program);
      int[] ok = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
      if (ok[0] == 0) throw new IllegalStateException("SUP shader link: "
          + GLES20.glGetProgramInfoLog(program));
    } catch (RuntimeException failure) {
      if (program != 0) GLES20.glDeleteProgram(program);
      throw failure;
    } finally {
      // The shaders can be deleted whether or not linking succeeded. GL keeps them alive while
      // they are attached to a live program.
      GLES20.glDeleteShader(vertex);
      if (fragment != 0) GLES20.glDeleteShader(fragment);
    }
    return program;
  }

  /**
   * Returns a compiled shader name, or throws with the compile log.
   */
  private static int shader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] ok = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
    if (ok[0] == 0) {
      String log = GLES20.glGetShaderInfoLog(shader);
      // The failed shader is deleted before throwing, so link() only has to clean up shaders that
      // compiled.
      GLES20.glDeleteShader(shader);
      throw new IllegalStateException("SUP shader compile: " + log);
    }
    return shader;
  }
}
