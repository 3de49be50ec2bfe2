/*
 * Draws a chalk ring on the ground and, while the chalk-circle cutscene plays, a posed figure, its
 * soft shadow and smoke wisps. load must run first with a live GL context: it links two programs,
 * uploads a four-corner quad and the figure mesh, and can record both attribute layouts in VAOs.
 * draw returns early while either program handle is 0. Every flat effect reuses the same quad,
 * placed by setPlane from an origin and two axis vectors. The figure is drawn part by part with
 * root times local as its model matrix, and wisp later reads the root that drawFigure left behind.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class ChalkCircleRenderer {
  /**
   * Horizontal camera distance beyond which nothing is drawn, unless the cutscene is playing.
   */
  private static final float DRAW_RANGE = 38f;
  /**
   * Maps a quad corner aPos in [-1,1] squared to uOrigin + x*uU + y*uV, so uU and uV are
   * half-extents, and passes aPos on so the fragment stage can measure distance from the quad
   * centre.
   */
  private static final String PLANE_VERTEX =
      "attribute vec2 aPos;uniform mat4 uVP;uniform vec3 uOrigin,uU,uV;varying mediump vec2 v;"
          + "void main(){v=aPos;gl_Position=uVP*vec4(uOrigin+aPos.x*uU+aPos.y*uV,1.);}";
  /**
   * When uChalk exceeds .5, coverage peaks where .83*length(v) lies near a wavering stroke radius
   * of about .744, with a fainter trace just inside it. Otherwise coverage falls off radially from
   * the centre to the edge. Fragments with a final alpha under .008 are discarded.
   */
  private static final String PLANE_FRAGMENT =
      "precision mediump float;varying mediump vec2 v;uniform float uChalk,uAlpha;uniform vec3 uTint;"
          + "float grain(vec2 p){return fract(52.9829*fract(dot(p,vec2(.06711,.00584))));}"
          + "void main(){float coverage;if(uChalk>.5){float theta=atan(v.y,v.x);"
          + "float lengthM=.83*length(v);float stroke=.744+.009*sin(7.*theta+.7)+.006*sin(13.*theta);"
          + "float grit=grain(floor(151.*v));float width=.034+.004*sin(19.*theta)+.003*cos(31.*theta)+.004*(grit-.5);"
          + "float primary=1.-smoothstep(.017,width,abs(lengthM-stroke));"
          + "float trace=1.-smoothstep(.003,.015,abs(lengthM-stroke+.034+.008*sin(5.*theta)));"
          + "float pressure=.94+.045*sin(3.*theta+.7);float dense=primary*pressure*(.78+.22*grit);"
          + "coverage=dense+.29*(1.-dense)*trace*(.36+.64*grit);}"
          + "else{float d=length(v);coverage=(1.-smoothstep(0.,.99,d))*(1.-.28*d);}"
          + "float alpha=coverage*uAlpha;if(alpha<.008)discard;gl_FragColor=vec4(uTint,alpha);}";
  /**
   * The normal is carried by the first three columns of uModel and renormalised. Light is a .62
   * base plus a sun term and a small up-facing term, all scaled by uDay.
   */
  private static final String FIGURE_VERTEX =
      "attribute vec3 aPos,aNormal;attribute vec4 aColor;uniform mat4 uVP,uModel;"
          + "uniform vec3 uSun;uniform float uDay;varying mediump vec3 paint;"
          + "void main(){vec4 world=uModel*vec4(aPos,1.);"
          + "vec3 n=normalize(uModel[0].xyz*aNormal.x+uModel[1].xyz*aNormal.y+uModel[2].xyz*aNormal.z);"
          + "paint=aColor.rgb*(.62+.32*max(0.,dot(n,uSun))+.06*max(n.y,0.))*uDay;gl_Position=uVP*world;}";
  private static final String FIGURE_FRAGMENT =
      "precision mediump float;varying mediump vec3 paint;void main(){gl_FragColor=vec4(paint,1.);}";
  /**
   * Floor heights found once in load, so draw never queries the world.
   */
  private float chalkY, figureY;
  private ChalkCircleFigure figure;
  /**
   * The VAO handles stay 0 when VAOs are not in use, which switches every bind to re-issuing
   * attributes by hand.
   */
  private int planeProgram, figureProgram, planeBuffer, figureBuffer, planeVao, figureVao;
  private int planePosition, planeVp, planeOrigin, planeU, planeV, planeChalk, planeAlpha, planeTint;
  private int figurePosition, figureNormal, figureColor, figureVp, figureModel, figureSun, figureDay;
  /**
   * root is the figure's world transform, local is one part's offset from it, and posed is their
   * product sent to the shader.
   */
  private final float[] root = new float[16], local = new float[16], posed = new float[16];

  void load(Scene scene, boolean vao) {
    // The 0.007 lift keeps the decal from lying exactly in the floor plane, so it does not
    // depth-fight the floor.
    chalkY = scene.world.floorNear(ChalkCircle.X, ChalkCircle.Z, 0f) + 0.007f;
    figureY = scene.world.floorNear(ChalkCircle.WOMAN_X, ChalkCircle.WOMAN_Z, 0f);
    figure = new ChalkCircleFigure();
    planeProgram = scene.link(PLANE_VERTEX, PLANE_FRAGMENT);
    planePosition = GLES20.glGetAttribLocation(planeProgram, "aPos");
    planeVp = GLES20.glGetUniformLocation(planeProgram, "uVP");
    planeOrigin = GLES20.glGetUniformLocation(planeProgram, "uOrigin");
    planeU = GLES20.glGetUniformLocation(planeProgram, "uU");
    planeV = GLES20.glGetUniformLocation(planeProgram, "uV");
    planeChalk = GLES20.glGetUniformLocation(planeProgram, "uChalk");
    planeAlpha = GLES20.glGetUniformLocation(planeProgram, "uAlpha");
    planeTint = GLES20.glGetUniformLocation(planeProgram, "uTint");
    figureProgram = scene.link(FIGURE_VERTEX, FIGURE_FRAGMENT);
    figurePosition = GLES20.glGetAttribLocation(figureProgram, "aPos");
    figureNormal = GLES20.glGetAttribLocation(figureProgram, "aNormal");
    figureColor = GLES20.glGetAttribLocation(figureProgram, "aColor");
    figureVp = GLES20.glGetUniformLocation(figureProgram, "uVP");
    figureModel = GLES20.glGetUniformLocation(figureProgram, "uModel");
    figureSun = GLES20.glGetUniformLocation(figureProgram, "uSun");
    figureDay = GLES20.glGetUniformLocation(figureProgram, "uDay");
    int[] buffers = new int[2];
    // 32 bytes hold eight floats, the four 2D corners in triangle-strip order.
    FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    quad.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).flip();
    GLES20.glGenBuffers(2, buffers, 0);
    planeBuffer = buffers[0];
    figureBuffer = buffers[1];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planeBuffer);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, quad, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, figureBuffer);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, figure.vertices.remaining(), figure.vertices,
        GLES20.GL_STATIC_DRAW);
    // Reset first so that, without VAOs, beginPlane and drawFigure take their manual attribute
    // path.
    figureVao = planeVao = 0;
    // The buffers array is reused to receive the two VAO names; each VAO records its layout while
    // bound, and it is unbound afterwards so later setup does not alter it.
    if (vao) { GLES30.glGenVertexArrays(2, buffers, 0); planeVao = buffers[0]; figureVao = buffers[1];
      GLES30.glBindVertexArray(planeVao); planeAttributes(); GLES30.glBindVertexArray(figureVao); figureAttributes();
      GLES30.glBindVertexArray(0); }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  /**
   * direction[0] dims the scene and direction[2] and direction[3] give the sun's horizontal
   * components. With direction[0] = 0.5, day = 0.97 - 0.295 = 0.675 and chalkLight = 0.86.
   */
  void draw(Scene scene, float cx, float cy, float cz, float[] direction, LiveCutscene cutscene) {
    if (planeProgram == 0 || figureProgram == 0) return;
    boolean playing = cutscene != null && ChalkCircle.SHOT_ID.equals(cutscene.shot.id);
    // Only horizontal distance counts, so camera height never culls the ring.
    if (!playing && Math.hypot(cx - ChalkCircle.X, cz - ChalkCircle.Z) > DRAW_RANGE) return;
    float day = 0.97f - direction[0] * 0.59f, chalkLight = 1f - direction[0] * 0.28f;
    beginPlane(scene.vp);
    // U = (0.83,0,0) and V = (0,0,-0.83) lay the quad flat, ±0.83 in x and z. The shader's
    // .83*length(v) then equals world distance from the centre, putting the stroke about 0.744
    // units out.
    setPlane(ChalkCircle.X, chalkY, ChalkCircle.Z, 0.83f, 0, 0,
        0, 0, -0.83f, true, 1f, chalkLight, chalkLight * 0.995f, chalkLight * 0.985f);
    // Soft shadow under the figure while the cutscene plays.
    if (playing) setPlane(ChalkCircle.WOMAN_X, figureY + 0.007f, ChalkCircle.WOMAN_Z, 0.37f, 0, 0,
        0, 0, -0.32f, false, 0.34f, day * 0.17f, day * 0.16f, day * 0.17f);
    endPlane();
    // Outside the cutscene only the ring is drawn.
    if (!playing) return;
    float time = cutscene.seconds();
    // The pose must be updated before drawFigure and drawSmoke, since both read the figure's joint
    // positions.
    figure.pose(time);
    drawFigure(scene.vp, direction, day);
    drawSmoke(scene.vp, cx, cz, time, day);
  }

  /**
   * Part 0 is drawn with root alone. Parts 1 and 2 are stretched from a fixed shoulder point to
   * the elbow and from the elbow to the wrist. Part 3 sits at the wrist, and part 4 at a head
   * point.
   */
  private void drawFigure(float[] viewProjection, float[] direction, float day) {
    GLES20.glUseProgram(figureProgram);
    GLES20.glUniformMatrix4fv(figureVp, 1, false, viewProjection, 0);
    GLES20.glUniform3f(figureSun, direction[2], 0.86f, direction[3]);
    GLES20.glUniform1f(figureDay, day);
    if (figureVao != 0) GLES30.glBindVertexArray(figureVao); else figureAttributes();
    // Rotation about Y only, which is why wisp can transform points using just the x and z
    // columns. figure.breath bobs the whole figure vertically.
    Matrix.setRotateM(root, 0, -(float) Math.toDegrees(ChalkCircle.WOMAN_HEADING), 0, 1, 0);
    root[12] = ChalkCircle.WOMAN_X; root[13] = figureY + figure.breath; root[14] = ChalkCircle.WOMAN_Z;
    GLES20.glUniformMatrix4fv(figureModel, 1, false, root, 0); render(0);
    bone(0.178f, 1.302f, -0.016f, figure.elbowX, figure.elbowY, figure.elbowZ); drawPart(1);
    bone(figure.elbowX, figure.elbowY, figure.elbowZ, figure.wristX, figure.wristY, figure.wristZ); drawPart(2);
    position(figure.wristX, figure.wristY, figure.wristZ); drawPart(3);
    // Writing local[5] scales part 4 along Y by figure.mouth.
    position(0f, 1.506f, -0.113f); local[5] = figure.mouth; drawPart(4);
    // Undoes whichever attribute path was taken, so the next draw starts from unbound state.
    if (figureVao != 0) GLES30.glBindVertexArray(0);
    else { GLES20.glDisableVertexAttribArray(figurePosition); GLES20.glDisableVertexAttribArray(figureNormal);
      GLES20.glDisableVertexAttribArray(figureColor); }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  /**
   * Must run after drawFigure, because wisp places each quad through the root matrix set there.
   */
  private void drawSmoke(float[] viewProjection, float cx, float cz, float time, float day) {
    beginPlane(viewProjection);
    // Continuous plumes rising from the hand.
    for (int i = 0; i < 5; i++) {
      // Five plumes cycle with period 1/1.09 s, offset 0.218 apart in phase. For i = 2 at time 1:
      // life = 1.526, age = 0.526, size = 0.026 + 0.0368 = 0.0628. Alpha is also scaled by 1 -
      // age, so it reaches 0 as each plume wraps around.
      float life = time * 1.09f + i * 0.218f, age = life - (float) Math.floor(life);
      float size = 0.026f + age * 0.07f, alpha = 0.18f * ChalkCircle.smooth(age, 0, 0.23f) * (1 - age);
      wisp(cx, cz, figure.wristX + 0.096f + age * 0.090f, figure.wristY + 0.062f + age * 0.36f,
          figure.wristZ - 0.040f - age * 0.061f, size, alpha, day);
    }
    // One-off puffs exhaled from the head.
    for (int i = 2; i >= 0; i--) {
      // Puff i is visible only for times strictly between 1.55 + 0.09i and 2.43 + 0.09i; for i = 0
      // that is 1.55 to 2.43 seconds.
      float age = (time - 1.55f - i * 0.09f) / 0.88f;
      if (age <= 0 || age >= 1) continue;
      // Each puff starts at the head point that part 4 uses and drifts up and along negative local
      // z.
      wisp(cx, cz, age * 0.069f, 1.506f + age * 0.16f, -0.113f - age * 0.29f,
          0.035f + age * 0.104f, 0.24f * ChalkCircle.smooth(age, 0, 0.18f) * (1 - age), day);
    }
    endPlane();
  }

  // Draws a camera-facing quad at a point given in the figure's local space.
  private void wisp(float cx, float cz, float x, float y, float z, float size, float alpha, float day) {
    // Only root's Y rotation and translation are applied: local x and z go through columns 0 and
    // 2, and y is added directly.
    float worldX = root[12] + root[0] * x + root[8] * z;
    float worldY = root[13] + y;
    float worldZ = root[14] + root[2] * x + root[10] * z;
    float toCameraX = cx - worldX, toCameraZ = cz - worldZ;
    // Dividing by the horizontal camera distance makes (toCameraZ, 0, -toCameraX)*scale a
    // horizontal half-width of length size, perpendicular to the view. The 0.01 floor avoids
    // dividing by zero when the camera sits on the wisp.
    float scale = size / Math.max(0.01f, (float) Math.hypot(toCameraX, toCameraZ));
    setPlane(worldX, worldY, worldZ, toCameraZ * scale, 0, -toCameraX * scale,
        0, size * 1.3f, 0, false, alpha, day * 0.81f, day * 0.81f, day * 0.80f);
  }

  /**
   * Issues one quad draw per call, so it only works between beginPlane and endPlane. mark selects
   * the chalk ring instead of the soft falloff.
   */
  private void setPlane(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
      boolean mark, float alpha, float red, float green, float blue) {
    GLES20.glUniform3f(planeOrigin, x, y, z);
    GLES20.glUniform3f(planeU, ux, uy, uz);
    GLES20.glUniform3f(planeV, vx, vy, vz);
    GLES20.glUniform1f(planeChalk, mark ? 1 : 0);
    GLES20.glUniform1f(planeAlpha, alpha);
    GLES20.glUniform3f(planeTint, red, green, blue);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }

  private void position(float x, float y, float z) {
    // Starts from identity, so values that bone wrote earlier do not leak into the next part.
    Matrix.setIdentityM(local, 0); local[12] = x; local[13] = y; local[14] = z;
  }

  // Places a limb at (ax, ay, az) with its Y axis stretched to reach (bx, by, bz).
  private void bone(float ax, float ay, float az, float bx, float by, float bz) {
    // Column 1 is the full, unnormalised segment, so mesh Y from 0 to 1 spans a to b. For a =
    // (0,0,0) and b = (0,-0.3,0): lyz = 0.3, column 0 = (-1,0,0), column 1 = (0,-0.3,0),
    // inverseLength = 3.33, column 2 = (0,0,1).
    position(ax, ay, az);
    float dx = bx - ax, dy = by - ay, dz = bz - az;
    float lyz = (float) Math.hypot(dx, dy), inverseLength = 1 / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    local[0] = dy / lyz; local[1] = -dx / lyz; local[4] = dx; local[5] = dy; local[6] = dz;
    local[8] = local[1] * dz * inverseLength; local[9] = -local[0] * dz * inverseLength;
    local[10] = (local[0] * dy - local[1] * dx) * inverseLength;
  }

  private void drawPart(int part) {
    // Part offsets are applied in the figure's local space before root places the figure in the
    // world.
    Matrix.multiplyMM(posed, 0, root, 0, local, 0);
    GLES20.glUniformMatrix4fv(figureModel, 1, false, posed, 0);
    render(part);
  }

  private void render(int part) {
    // figure.first and figure.count give each part's vertex range within the single uploaded mesh.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, figure.first[part], figure.count[part]);
  }

  /**
   * Alpha blending with depth writes off lets overlapping translucent quads all show, without one
   * hiding the next.
   */
  private void beginPlane(float[] viewProjection) {
    GLES20.glUseProgram(planeProgram);
    GLES20.glUniformMatrix4fv(planeVp, 1, false, viewProjection, 0);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glDepthMask(false);
    if (planeVao != 0) GLES30.glBindVertexArray(planeVao); else planeAttributes();
  }

  private void endPlane() {
    // Restores depth writes and disables blending so the figure and later scene drawing are opaque
    // again.
    if (planeVao != 0) GLES30.glBindVertexArray(0); else GLES20.glDisableVertexAttribArray(planePosition);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  private void planeAttributes() {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planeBuffer);
    GLES20.glEnableVertexAttribArray(planePosition);
    // Stride 8 is two floats per corner.
    GLES20.glVertexAttribPointer(planePosition, 2, GLES20.GL_FLOAT, false, 8, 0);
  }

  private void figureAttributes() {
    // Each vertex takes 28 bytes: position at 0, normal at 12, then four colour bytes at 24 that
    // are normalised to 0 to 1.
    int stride = 28;
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, figureBuffer);
    GLES20.glEnableVertexAttribArray(figurePosition);
    GLES20.glEnableVertexAttribArray(figureNormal);
    GLES20.glEnableVertexAttribArray(figureColor);
    GLES20.glVertexAttribPointer(figurePosition, 3, GLES20.GL_FLOAT, false, stride, 0);
    GLES20.glVertexAttribPointer(figureNormal, 3, GLES20.GL_FLOAT, false, stride, 12);
    GLES20.glVertexAttribPointer(figureColor, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, 24);
  }
}
