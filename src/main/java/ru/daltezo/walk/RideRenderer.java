/*
 * Loads seven vehicle meshes from `ride.bin` into GPU buffers, plus vertex array objects when
 * available. Each frame it draws the nearby vehicles returned by `scene.rides`. Vehicles beyond
 * range or outside the frustum are skipped. Per vehicle it uploads pose, motion, wheel contact,
 * surface, paint, bicycle steering and dent state as uniforms, then draws the mesh in two passes:
 * opaque triangles with depth writes, then blended triangles without. The program and mesh
 * bindings are set lazily, and consecutive vehicles sharing a mesh reuse the binding.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class RideRenderer {
	private static final float DRAW_RANGE = 120f;
	private static final int MODELS = 7;
	/**
	 * Bytes per vertex: 12 for the position, 4 for a signed normalised vector, 4 for unsigned
	 * normalised bytes.
	 */
	private static final int STRIDE = 20;

	private final int[] buffers = new int[MODELS];
	private final int[] arrays = new int[MODELS];
	private final int[] solid = new int[MODELS];
	private final int[] blend = new int[MODELS];
	private int program;
	private int vp;
	private int body;
	private int motion;
	private int wheel;
	private int wheelGround;
	private int surface;
	private int paint;
	private int cabinHeight;
	private int bikeSteering;
	private int eye;
	private int bodyDent;
	private int bodyDentNormal;
	private boolean dentBound;
	private boolean vao;
	private RideSystem.Vehicle[] nearby;

	void load(Scene scene, boolean hasVertexArrays) throws IOException {
		vao = hasVertexArrays;
		nearby = new RideSystem.Vehicle[scene.rides.vehicles.length];
		program = scene.link(
				World.text(scene.context, "ride.vert"),
				World.text(scene.context, "ride.frag"));
		vp = GLES20.glGetUniformLocation(program, "uVP");
		body = GLES20.glGetUniformLocation(program, "uBody");
		motion = GLES20.glGetUniformLocation(program, "uMotion");
		wheel = GLES20.glGetUniformLocation(program, "uWheel");
		wheelGround = GLES20.glGetUniformLocation(program, "uWheelGround");
		surface = GLES20.glGetUniformLocation(program, "uSurface");
		paint = GLES20.glGetUniformLocation(program, "uPaint");
		cabinHeight = GLES20.glGetUniformLocation(program, "uCabinHeight");
		bikeSteering = GLES20.glGetUniformLocation(program, "uBikeSteering");
		eye = GLES20.glGetUniformLocation(program, "uEye");
		bodyDent = GLES20.glGetUniformLocation(program, "uBodyDent");
		bodyDentNormal = GLES20.glGetUniformLocation(program, "uBodyDentNormal");
		dentBound = false;

		GLES20.glGenBuffers(MODELS, buffers, 0);
		if (vao) GLES30.glGenVertexArrays(MODELS, arrays, 0);
		try (DataInputStream in = new DataInputStream(scene.context.getAssets().open("ride.bin"))) {
			// The header is read big-endian, while the per-model counts that follow are
			// little-endian, hence `reverseBytes`.
			if (in.readInt() != 0x52494432) throw new IOException("Invalid ride.bin");
			for (int i = 0; i < MODELS; i++) {
				solid[i] = Integer.reverseBytes(in.readInt());
				blend[i] = Integer.reverseBytes(in.readInt());
				int count = solid[i] + blend[i];
				// Each model needs at least one opaque triangle and at most 60000 vertices, about
				// 1.2 MB of vertex data.
				if (solid[i] < 3 || blend[i] < 0 || count < 3 || count > 60000) {
					throw new IOException("Invalid ride mesh count");
				}
				byte[] bytes = new byte[count * STRIDE];
				in.readFully(bytes);
				ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
				((Buffer) buffer.put(bytes)).position(0);
				// The vertex array is bound before the buffer so that `attributes()` records this
				// mesh's buffer into it.
				if (vao) GLES30.glBindVertexArray(arrays[i]);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[i]);
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytes.length, buffer, GLES20.GL_STATIC_DRAW);
				if (vao) attributes();
			}
			// Trailing bytes after the seventh model are rejected as well.
			if (in.read() != -1) throw new IOException("Extra ride mesh data");
		}
		if (vao) GLES30.glBindVertexArray(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	private static void attributes() {
		// Uses the fixed attribute locations 0, 1 and 2 rather than querying names.
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glEnableVertexAttribArray(2);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
		GLES20.glVertexAttribPointer(1, 4, GLES20.GL_BYTE, true, STRIDE, 12);
		GLES20.glVertexAttribPointer(2, 4, GLES20.GL_UNSIGNED_BYTE, true, STRIDE, 16);
	}

	private static boolean visible(RideSystem.Vehicle vehicle, float[] planes, float eyeX, float eyeZ) {
		float dx = vehicle.x - eyeX;
		float dz = vehicle.z - eyeZ;
		if (dx * dx + dz * dz > DRAW_RANGE * DRAW_RANGE) return false;
		// The horizontal extent grows with the model length; the vertical extent is ±0.94 around a
		// centre 0.80 above `vehicle.y`.
		float radius = vehicle.model.length * 0.58f + 0.24f;
		for (int row = 0; row < planes.length; row += 4) {
			float a = planes[row];
			float b = planes[row + 1];
			float c = planes[row + 2];
			float distance = vehicle.x * a + (vehicle.y + 0.80f) * b +
					vehicle.z * c + planes[row + 3];
			// A plane rejects the vehicle only when even the nearest corner of this extent lies on
			// its negative side.
			if (distance + (Math.abs(a) + Math.abs(c)) * radius + Math.abs(b) * 0.94f < 0f) return false;
		}
		return true;
	}

	void draw(Scene scene, float eyeX, float eyeY, float eyeZ) {
		// Program state is set up only once a vehicle is visible, so nothing is
		// bound when none is.
		boolean programBound = false;
		int boundMesh = -1;
		// `nearby` is sized to the whole vehicle list when loading, and `found` says how many
		// leading slots are filled this frame.
		int found = scene.rides.collect(eyeX, eyeZ, DRAW_RANGE, nearby);
		for (int slot = 0; slot < found; slot++) {
			RideSystem.Vehicle vehicle = nearby[slot];
			RideSystem.Model model = vehicle.model;
			int mesh = model.ordinal();
			// Models whose ordinal has no loaded mesh are skipped.
			if (mesh >= MODELS || !visible(vehicle, scene.planes, eyeX, eyeZ)) continue;
			if (!programBound) {
				GLES20.glUseProgram(program);
				GLES20.glUniformMatrix4fv(vp, 1, false, scene.vp, 0);
				GLES20.glUniform3f(eye, eyeX, eyeY, eyeZ);
				programBound = true;
			}
			if (mesh != boundMesh) {
				if (vao) GLES30.glBindVertexArray(arrays[mesh]);
				else {
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[mesh]);
					attributes();
				}
				boundMesh = mesh;
			}
			GLES20.glUniform4f(body, vehicle.x, vehicle.y, vehicle.z, vehicle.heading);
			GLES20.glUniform4f(motion, vehicle.spin, vehicle.steer, vehicle.pedal, vehicle.lean);
			// Only the active ride can be flagged airborne.
			boolean airborne = vehicle == scene.rides.active && scene.rides.airborne();
			GLES20.glUniform4f(surface, vehicle.grade, vehicle.crossfall, vehicle.pitch,
					airborne ? 1f : 0f);
			GLES20.glUniform4f(wheel, model.frontAxle, model.rearAxle, model.radius, model.track);
			// Wheel ground heights are sent relative to the body height.
			GLES20.glUniform4f(wheelGround,
					vehicle.ground.frontLeft - vehicle.y,
					vehicle.ground.frontRight - vehicle.y,
					vehicle.ground.rearLeft - vehicle.y,
					vehicle.ground.rearRight - vehicle.y);
			GLES20.glUniform1f(cabinHeight, model.seatHeight);
			// Paint is packed as 0xRRGGBB: 0x3366CC gives (0.2, 0.4, 0.8, 1). A negative value
			// sets the fourth component to 0.
			GLES20.glUniform4f(paint,
					(vehicle.paint >> 16 & 255) / 255f,
					(vehicle.paint >> 8 & 255) / 255f,
					(vehicle.paint & 255) / 255f,
					vehicle.paint < 0 ? 0f : 1f);
			GLES20.glUniform4f(bikeSteering, BikeRig.STEER_Y, BikeRig.STEER_Z, BikeRig.STEER_RAKE,
					vehicle.kind == RideSystem.Kind.BICYCLE ? 1f : 0f);
			ImpactEffects.BodyDent dent = scene.impacts.bodyDent(vehicle);
			if (dent != null) {
				GLES20.glUniform4f(bodyDent, dent.x, dent.y, dent.z, dent.strength);
				GLES20.glUniform2f(bodyDentNormal, dent.nx, dent.nz);
			} else if (dentBound) {
				GLES20.glUniform4f(bodyDent, 0f, 0f, 0f, 0f);
			}
			dentBound = dent != null;
			// Blended triangles follow the opaque range starting at offset `solid`. Depth writes
			// are off while they draw and are restored afterwards.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, solid[mesh]);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glDepthMask(false);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, solid[mesh], blend[mesh]);
			GLES20.glDepthMask(true);
			GLES20.glDisable(GLES20.GL_BLEND);
		}
		if (programBound && vao) GLES30.glBindVertexArray(0);
	}
}
