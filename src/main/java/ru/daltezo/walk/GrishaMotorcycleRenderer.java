/*
 * Draws the player's and traffic motorcycles from two mesh models, each split into a riderless
 * group and a rider group, with every visible bike packed as a 15-float record. load builds the
 * shader, uploads both meshes' vertex and index buffers and, when vertex arrays are used, records
 * instance attributes with divisor 1. draw culls bikes by distance and frustum, refills the shared
 * staging buffer group by group, and then draws each group's shadow and body. This is done either
 * instanced or as one draw per bike with constant attributes. load must run before draw, which
 * returns at once while program is 0.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class GrishaMotorcycleRenderer {
    /**
     * Horizontal cull radius; visible compares it squared, so a bike more than 112 away from the
     * eye in XZ is skipped.
     */
    private static final float RANGE = 112;
    private static final int MODELS = 2;
    /**
     * Group g uses model g / MODELS and carries a rider when g % MODELS is 1, giving order: model
     * 0 bare, model 0 ridden, model 1 bare, model 1 ridden.
     */
    private static final int GROUPS = MODELS * 2;
    /**
     * Record layout: x, y, z, heading; front spin, rear spin, lean, steer; paint red, green, blue,
     * lights; grade, pitch, brake. It is fed as three vec4 attributes and one vec3.
     */
    private static final int FLOATS = 15;
    private static final int INSTANCE_STRIDE = FLOATS * 4;
    /**
     * Model m keeps vertices at index 2m and indices at 2m + 1; index 4 holds the per-frame
     * instance records.
     */
    private final int[] buffers = new int[5];
    private final int[] arrays = new int[MODELS];
    /**
     * Index counts per model; the draw offsets imply each index buffer holds the shadow first,
     * then the body, then the rider.
     */
    private final int[] shadow = new int[MODELS];
    private final int[] body = new int[MODELS];
    private final int[] rider = new int[MODELS];
    /**
     * Start record and record count of each group inside staging, rebuilt on every draw.
     */
    private final int[] first = new int[GROUPS];
    private final int[] counts = new int[GROUPS];
    private int program, vp, day, eye, style;
    private int origin, movement, finish, surface;
    private boolean instanced;
    /**
     * Direct native-order buffer reused across frames; it is only replaced when it is too small.
     */
    private FloatBuffer staging;

    void load(Scene scene, boolean vao) throws IOException {
        instanced = vao;
        program = scene.link(World.text(scene.context, "grisha-motorcycle.vert"), World.text(scene.context, "grisha-motorcycle.frag"));
        vp = GLES20.glGetUniformLocation(program, "uVP");
        day = GLES20.glGetUniformLocation(program, "uDay");
        eye = GLES20.glGetUniformLocation(program, "uEye");
        style = GLES20.glGetUniformLocation(program, "uSport");
        origin = GLES20.glGetAttribLocation(program, "aOrigin");
        movement = GLES20.glGetAttribLocation(program, "aMovement");
        finish = GLES20.glGetAttribLocation(program, "aFinish");
        surface = GLES20.glGetAttribLocation(program, "aSurface");

        GLES20.glUseProgram(program);
        // These two uniforms are set once here, while the program is current, and draw never
        // changes them.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uBearing"), 0.89F, -0.495F, 0.4F);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uWheels"), 0.34F, -0.73F, 0.328F, 0.71F);

        // The last buffer holds per-instance data and is only needed for instanced drawing
        GLES20.glGenBuffers(instanced ? 5 : 4, buffers, 0);
        if (instanced) GLES30.glGenVertexArrays(MODELS, arrays, 0);
        for (int model = 0; model < MODELS; model++) {
            // Model 1 is the sport variant, matching the SPORT_MOTORCYCLE test in draw.
            GrishaMotorcycleMesh mesh = GrishaMotorcycleMesh.build(model == 1);
            shadow[model] = mesh.shadowIndices;
            body[model] = mesh.bodyIndices;
            rider[model] = mesh.riderIndices;
            // With a vertex array bound, the element buffer binding and mesh attribute layout are
            // captured in it; instance pointers are set in draw because their offsets change per
            // group.
            if (instanced) GLES30.glBindVertexArray(arrays[model]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[model * 2]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.vertices.remaining(), mesh.vertices, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[model * 2 + 1]);
            // Indices are 16-bit, so the byte size is twice the index count.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indices.remaining() * 2, mesh.indices, GLES20.GL_STATIC_DRAW);
            if (instanced) {
                meshAttributes();
                GLES30.glVertexAttribDivisor(origin, 1);
                GLES30.glVertexAttribDivisor(movement, 1);
                GLES30.glVertexAttribDivisor(finish, 1);
                GLES30.glVertexAttribDivisor(surface, 1);
                GLES20.glEnableVertexAttribArray(origin);
                GLES20.glEnableVertexAttribArray(movement);
                GLES20.glEnableVertexAttribArray(finish);
                GLES20.glEnableVertexAttribArray(surface);
            }
        }
        // The vertex array is unbound before the element buffer, so unbinding the element buffer
        // does not clear it from the array.
        if (instanced) GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    void draw(Scene scene, GrishaMotorcycles traffic, float eyeX, float eyeY, float eyeZ, float[] sky) {
        if (program == 0) return;
        var player = scene.rides.motorcycles;
        // Worst case, every player vehicle and every traffic bike is visible.
        int max = (player.length + traffic.traffic.length) * FLOATS;
        if (staging == null || staging.capacity() < max) {
            staging = ByteBuffer.allocateDirect(max * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) staging).clear();
        for (int group = 0; group < GROUPS; group++) {
            int model = group / MODELS;
            // Record index from float position; after 3 records the position is 45, so first is 3.
            first[group] = staging.position() / FLOATS;
            if ((group % MODELS) == 0) {
                for (RideSystem.Vehicle ride : player) {
                    boolean sport = ride.model == RideSystem.Model.SPORT_MOTORCYCLE;
                    // Skips unplaced or culled vehicles and those belonging to the other model.
                    if (!ride.placed || sport != (model == 1)
                            || !visible(ride.x, ride.y, ride.z, 1.43F, scene.planes, eyeX, eyeZ)) continue;
                    boolean ridden = ride == scene.rides.active;
                    // A vehicle that is not the active ride and is slower than 0.15 is drawn
                    // parked. For id 6 (6 & 3 = 2), lean is 0.135 and steer is -0.204, and its
                    // lights slot is 0.
                    boolean stand = !ridden && ride.groundSpeed() < 0.15F;
                    float lean = ridden ? MotorcycleRig.roll(ride) : stand
                            ? 0.115F + (ride.id & 3) * 0.01F
                            : ride.lean + ride.crossfall;
                    float steerAngle = stand ? -0.15F - (ride.id & 3) * 0.027F : ride.steer;
                    put(ride.x, ride.y, ride.z, ride.heading, ride.spin, ride.rearSpin,
                            lean, steerAngle,
                            ride.paint, stand ? 0 : 1, ride.grade, ride.pitch, ride.brakeLight);
                }
                // Traffic vehicles appear in the riderless group only while no rider is mounted;
                // their lights slot carries the drifting flag.
                for (GrishaMotorcycles.Bike bike : traffic.traffic) {
                    RideSystem.Vehicle ride = bike.vehicle;
                    if (ride == null || !ride.placed || bike.mounted()) continue;
                    if (bike.variant != model || !visible(ride.x, ride.y, ride.z, 1.43F, scene.planes, eyeX, eyeZ)) continue;
                    put(ride.x, ride.y, ride.z, ride.heading, ride.spin, ride.rearSpin,
                            ride.lean, ride.steer,
                            ride.paint, ride.drifting() ? 1 : 0,
                            ride.grade, ride.pitch, ride.brakeLight);
                }
            } else {
                // Mounted traffic bikes use the taller 1.84 cull box to include the rider. The
                // lights slot holds 1 + jacket, and grade, pitch and brake are zero.
                for (GrishaMotorcycles.Bike bike : traffic.traffic) {
                    if (!bike.mounted() || bike.variant != model
                            || !visible(bike.x, bike.y, bike.z, 1.84F, scene.planes, eyeX, eyeZ)) continue;
                    put(bike.x, bike.y, bike.z, bike.heading, bike.spin, bike.rearSpin,
                            bike.lean, bike.steer, bike.paint, 1 + bike.jacket,
                            0, 0, 0);
                }
            }
            counts[group] = staging.position() / FLOATS - first[group];
        }
        ((Buffer) staging).flip();
        // When nothing is visible, all GL state changes are skipped.
        if (!staging.hasRemaining()) return;

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vp, 1, false, scene.vp, 0);
        GLES20.glUniform4fv(day, 1, sky, 0);
        GLES20.glUniform3f(eye, eyeX, eyeY, eyeZ);
        if (instanced) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[4]);
            // The whole staging buffer is re-uploaded each frame; groups are addressed later by
            // byte offset into it.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, staging.remaining() * 4, staging, GLES20.GL_STREAM_DRAW);
        } else {
            // Disabling the instance arrays makes the constant values set by glVertexAttrib in
            // drawGroup take effect.
            GLES20.glDisableVertexAttribArray(origin);
            GLES20.glDisableVertexAttribArray(movement);
            GLES20.glDisableVertexAttribArray(finish);
            GLES20.glDisableVertexAttribArray(surface);
        }
        for (int group = 0; group < GROUPS; group++) {
            if (counts[group] == 0) continue;
            int model = group / MODELS;
            GLES20.glUniform1f(style, model);
            if (instanced) {
                GLES30.glBindVertexArray(arrays[model]);
                // Byte offset of the group's first record; first 3 gives 180, with later fields at
                // 16, 32 and 48 bytes past it.
                int offset = first[group] * INSTANCE_STRIDE;
                GLES20.glVertexAttribPointer(origin, 4, GLES20.GL_FLOAT, false, INSTANCE_STRIDE, offset);
                GLES20.glVertexAttribPointer(movement, 4, GLES20.GL_FLOAT, false, INSTANCE_STRIDE, offset + 16);
                GLES20.glVertexAttribPointer(finish, 4, GLES20.GL_FLOAT, false, INSTANCE_STRIDE, offset + 32);
                GLES20.glVertexAttribPointer(surface, 3, GLES20.GL_FLOAT, false, INSTANCE_STRIDE, offset + 48);
            } else {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[model * 2]);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[model * 2 + 1]);
                meshAttributes();
            }
            // The shadow is blended with depth writes off so it does not hide the body drawn after
            // it.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDepthMask(false);
            drawGroup(group, shadow[model], 0);
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
            // Rider groups extend the count over the rider indices that follow the body; shadow *
            // 2 is the byte offset past the 16-bit shadow indices.
            drawGroup(group, body[model] + (group % MODELS == 1 ? rider[model] : 0), shadow[model] * 2);
        }
        if (instanced) GLES30.glBindVertexArray(0);
        else {
            // Only the mesh attributes at locations 0 to 2 were enabled by meshAttributes on this
            // path.
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glDisableVertexAttribArray(2);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Paint is packed as 0xRRGGBB and split into 0 to 1 channels; for example, 0x80FF00 gives
     * about 0.502, 1 and 0.
     */
    private void put(float x, float y, float z, float heading,
                     float spin, float rear, float lean, float steer,
                     int paint, float lights,
                     float grade, float pitch, float brake) {
        staging.put(x).put(y).put(z).put(heading)
                .put(spin).put(rear)
                .put(lean).put(steer).put(((paint >> 16) & 0xff) / 255F).put(((paint >> 8) & 0xff) / 255F)
                .put((paint & 0xff) / 255F).put(lights).put(grade).put(pitch).put(brake);
    }

    private void drawGroup(int group, int count, int offset) {
        if (instanced) {
            // One call draws every record of the group; the starting record comes from the
            // attribute pointer offsets set in draw.
            GLES30.glDrawElementsInstanced(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, offset, counts[group]);
            return;
        }
        // Each bike is drawn separately, reading its record with absolute gets that leave the
        // buffer position unchanged.
        for (int i = 0; i < counts[group]; i++) {
            int base = (first[group] + i) * FLOATS;
            instance(origin, base);
            instance(movement, base + 4);
            instance(finish, base + 8);
            GLES20.glVertexAttrib3f(surface, staging.get(base + 12), staging.get(base + 13), staging.get(base + 14));
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, offset);
        }
    }

    private void instance(int attribute, int base) {
        GLES20.glVertexAttrib4f(attribute,
                staging.get(base), staging.get(base + 1), staging.get(base + 2), staging.get(base + 3));
    }

    /**
     * Vertices are 20 bytes: three floats of position at 0, four normalized signed bytes at 12 and
     * four normalized unsigned bytes at 16, at fixed locations 0, 1 and 2.
     */
    private static void meshAttributes() {
        int stride = 20;
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_BYTE, true, stride, 12);
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_UNSIGNED_BYTE, true, stride, 16);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
    }

    private static boolean visible(float x, float y, float z, float height, float[] planes, float eyeX, float eyeZ) {
        float dx = x - eyeX;
        float dz = z - eyeZ;
        // The cheap distance test runs first; the box is 2.7 wide around the bike and spans from
        // 0.32 below it to height above.
        return dx * dx + dz * dz <= RANGE * RANGE
                && Mesh.visible(planes, x - 1.35F, y - 0.32F, z - 1.35F, x + 1.35F, y + height, z + 1.35F);
    }
}
