/*
 * Draws one animated window pane as a single quad whose look comes from a fragment shader loaded
 * from an asset. `load` must run first: it links the program, fixes the pane's anchor and wall
 * slope in `uWindow`, and uploads four corners into a static buffer, recording the attribute setup
 * in a vertex array object when one is available. Each `draw` call first culls by eye side,
 * distance and frustum. It then feeds the shader the eye position in pane-local axes, a repeating
 * animation phase and the night level.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class PolicePartyWindowRenderer {
	/**
	 * Length of one animation cycle; the phase uniform sweeps 0 to 2π once every 8 seconds.
	 */
	private static final long CYCLE_NANOS = 8_000_000_000L;
	private static final float PANE_X = -214.68f;
	private static final float DRAW_RANGE = 38f;
	private static final float HALF_WIDTH = 0.933f;
	private static final float HALF_HEIGHT = 0.849f;
	/**
	 * X offset per unit along the pane, so the pane lies slightly off the Z axis; the same factor
	 * forms the wall normal (1, WALL_SLOPE) in `draw`.
	 */
	private static final float WALL_SLOPE = 0.01138f;
	private static final String VERTEX =
			"attribute vec2 aPos; uniform mat4 uVP; uniform vec4 uWindow;" +
			"varying mediump vec2 vPane;" +
			"void main() {" +
			"    vPane = aPos;" +
			"    vec3 world = uWindow.xyz + vec3(uWindow.w * aPos.x, aPos.y, -aPos.x);" +
			"    gl_Position = uVP * vec4(world, 1.);" +
			"}";

	private int program;
	private int position;
	private int matrix;
	private int eye;
	private int phase;
	private int night;
	private int vertexArray;
	private int buffer;

	void load(Scene scene, boolean hasVertexArrays) throws IOException {
		program = scene.link(VERTEX, World.text(scene.context, "police-party-window.frag"));
		position = GLES20.glGetAttribLocation(program, "aPos");
		matrix = GLES20.glGetUniformLocation(program, "uVP");
		eye = GLES20.glGetUniformLocation(program, "uEye");
		phase = GLES20.glGetUniformLocation(program, "uPhase");
		night = GLES20.glGetUniformLocation(program, "uNight");
		GLES20.glUseProgram(program);
		GLES20.glUniform4f(
				GLES20.glGetUniformLocation(program, "uWindow"),
				PANE_X,
				PoliceWindow.Y,
				PoliceWindow.Z,
				WALL_SLOPE);

		float[] vertices = new float[] {
				-HALF_WIDTH, -HALF_HEIGHT,
				HALF_WIDTH, -HALF_HEIGHT,
				-HALF_WIDTH, HALF_HEIGHT,
				HALF_WIDTH, HALF_HEIGHT
		};
		FloatBuffer data = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer()
				.put(vertices);
		((Buffer) data).flip();
		int[] buffers = new int[1];
		GLES20.glGenBuffers(1, buffers, 0);
		buffer = buffers[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
		// Size is in bytes: 8 floats × 4 = 32.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, data, GLES20.GL_STATIC_DRAW);

		vertexArray = 0;
		if (hasVertexArrays) {
			// The `buffers` array is reused for the vertex array name; the buffer name was already
			// saved in `buffer`.
			GLES30.glGenVertexArrays(1, buffers, 0);
			vertexArray = buffers[0];
			GLES30.glBindVertexArray(vertexArray);
			// The attribute pointer is captured by the bound vertex array and refers to the buffer
			// bound at this moment.
			bindPosition();
			GLES30.glBindVertexArray(0);
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	void draw(Scene scene, float eyeX, float eyeY, float eyeZ, float[] lighting, long nowNanos) {
		float dx = eyeX - PANE_X;
		float dz = eyeZ - PoliceWindow.Z;
		float side = dx + WALL_SLOPE * dz;
		// Skips unless the eye is at least 0.035 in front of the pane along its normal and within
		// 38 units horizontally.
		if (program == 0 || side <= 0.035f || dx * dx + dz * dz > DRAW_RANGE * DRAW_RANGE) {
			return;
		}
		// The tilted pane shifts X by up to ±HALF_WIDTH × WALL_SLOPE at its ends, so the culling
		// box is widened by that much.
		float expandedWall = HALF_WIDTH * WALL_SLOPE;
		if (!Mesh.visible(scene.planes,
				PANE_X - expandedWall, PoliceWindow.Y - HALF_HEIGHT, PoliceWindow.Z - HALF_WIDTH,
				PANE_X + expandedWall, PoliceWindow.Y + HALF_HEIGHT, PoliceWindow.Z + HALF_WIDTH)) {
			return;
		}

		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(matrix, 1, false, scene.vp, 0);
		// Eye in pane-local axes, not normalised: the first component runs along the pane
		// direction (WALL_SLOPE, -1), the second is height, and the third is the distance along
		// the normal.
		GLES20.glUniform3f(eye, WALL_SLOPE * dx - dz, eyeY - PoliceWindow.Y, side);
		// Example: nowNanos = 2_000_000_000 gives 2e9 × 2π / 8e9 = π/2.
		GLES20.glUniform1f(phase, (float) (nowNanos % CYCLE_NANOS * (2 * Math.PI) / CYCLE_NANOS));
		GLES20.glUniform1f(night, lighting[0]);
		if (vertexArray != 0) {
			GLES30.glBindVertexArray(vertexArray);
		} else {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
			// Without vertex arrays the pointer has to be set again on every draw.
			bindPosition();
		}
		// Strip order (-,-), (+,-), (-,+), (+,+) yields two triangles covering the pane.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		if (vertexArray != 0) {
			GLES30.glBindVertexArray(0);
		} else {
			// Disabling the attribute keeps it from staying enabled for later draws that do not
			// use vertex arrays.
			GLES20.glDisableVertexAttribArray(position);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}

	private void bindPosition() {
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, 0);
	}
}
