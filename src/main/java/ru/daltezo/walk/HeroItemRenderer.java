/*
 * Renders a pair of blades from one static vertex buffer in a single draw call; each blade is a
 * grip part, a blade part and a run of linked segments between them. load must run first: it links
 * the shader through the supplied linker, looks up locations, uploads the mesh and, when asked,
 * records the vertex layout in a vertex array object. drawPickup and drawHeld each fill the four
 * shared matrices, from the ground pickup spot or from the combat pose. They then hand off to
 * draw, which uploads the matrices as uniforms so the shader can place every vertex.
 */
package ru.daltezo.walk;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

final class HeroItemRenderer {
	/**
	 * Each vertex is twelve floats (48 bytes): position 3, aUv 4 (normal in xyz, side sign and
	 * part code in w), color 4 (alpha weights the metallic term), link index 1.
	 */
	private static final int STRIDE = 12 * Float.BYTES;
	/**
	 * Column-major model matrices, refilled on both draw paths before upload; the shader uses the
	 * left pair for vertices whose aUv.w is negative and the right pair otherwise.
	 */
	private final float[] rightGrip = new float[16];
	private final float[] rightBlade = new float[16];
	private final float[] leftGrip = new float[16];
	private final float[] leftBlade = new float[16];
	private int program;
	private int position;
	private int normal;
	private int color;
	private int link;
	private int vpUniform;
	private int daylightUniform;
	private int coverageUniform;
	private int heatUniform;
	private int rightGripUniform;
	private int rightBladeUniform;
	private int leftGripUniform;
	private int leftBladeUniform;
	private int vertexBuffer;
	private int vertexArray;
	private int vertexCount;

	void load(boolean useVao, ProgramLinker linker) {
		// In the shader, abs(aUv.w) above 2.5 marks a segment vertex placed on the sagging line
		// from grip-local point (0, 0.115, 0) to the blade origin. Segment aLink sits (aLink +
		// 0.5) × 0.108 back from the blade: with span 0.5 and aLink 2, exposed is 0.5 − 0.27 =
		// 0.23, so its centre lands at station 0.46. Segments with exposed ≤ −0.023 are pushed
		// outside the clip volume, and near that limit they shrink. Other vertices use the blade
		// matrix above 1.5 and the grip matrix otherwise.
		program = linker.link("""
			attribute vec3 aPos;
			attribute vec4 aUv;
			attribute vec4 aColor;
			attribute float aLink;
			uniform mat4 uVP;
			uniform mat4 uRightGrip;
			uniform mat4 uRightBlade;
			uniform mat4 uLeftGrip;
			uniform mat4 uLeftBlade;
			uniform float uDaylight;
			uniform float uHeat;
			varying mediump vec3 vColor;
			void main() {
			    mat4 grip = uRightGrip, blade = uRightBlade;
			    if (aUv.w < 0.0) { grip = uLeftGrip; blade = uLeftBlade; }
			    float part = abs(aUv.w);
			    vec3 point, n;
			    if (part > 2.5) {
			        vec3 eye = (grip * vec4(0.0, 0.115, 0.0, 1.0)).xyz;
			        vec3 delta = blade[3].xyz - eye;
			        float span = length(delta);
			        float exposed = span - (aLink + .5) * 0.108;
			        if (exposed <= -.023) {
			            vColor = vec3(0.0); gl_Position = vec4(2.0, 2.0, 2.0, 1.0); return;
			        }
			        float station = max(0.0, exposed / span);
			        float scale = smoothstep(-.023, .042, exposed);
			        vec3 sag = vec3(0.0, -0.156 * (1.0 - smoothstep(0.2, 1.24, span)), 0.0);
			        vec3 tangent = normalize(delta + sag * (1.0 - 2.0 * station));
			        vec3 crossAxis = abs(dot(blade[0].xyz, tangent)) < .85 ? blade[0].xyz : blade[2].xyz;
			        vec3 normal = normalize(cross(crossAxis, tangent));
			        vec3 across = cross(tangent, normal);
			        vec3 center = eye + delta * station + sag * station * (1.0 - station);
			        point = center + scale * (across * aPos.x + tangent * aPos.y + normal * aPos.z);
			        n = normalize(across * aUv.x + tangent * aUv.y + normal * aUv.z);
			    } else {
			        mat4 model = grip;
			        if (part > 1.5) model = blade;
			        point = (model * vec4(aPos, 1.0)).xyz;
			        n = (model * vec4(aUv.xyz, 0.0)).xyz;
			    }
			    n = normalize(n);
			    vec3 key = vec3(-.38, .82, -.43);
			    vec3 view = -normalize(vec3(uVP[0].w, uVP[1].w, uVP[2].w));
			    float light = max(0., dot(n, key));
			    float rim = 1. - abs(dot(n, view));
			    float glint = pow(abs(dot(n, normalize(key + view))), 12.);
			    vec3 shade = mix(vec3(.38, .46, .54), vec3(.62, .66, .72), uDaylight);
			    vec3 reflectance = mix(vec3(.44, .57, .73), vec3(.86, .92, .98), uDaylight);
			    vec3 metal = reflectance * (.062 + .24 * glint + .16 * rim * rim);
			    metal += vec3(.22, .08, .035) * uHeat * (.39 + .61 * rim);
			    vColor = aColor.rgb * (shade + .29 * light) + aColor.a * metal;
			    gl_Position = uVP * vec4(point, 1.0);
			}
			""", """
			precision mediump float;
			uniform float uCoverage;
			varying mediump vec3 vColor;
			void main() {
			    if (uCoverage < 1.) {
			        vec2 pixel = floor(mod(gl_FragCoord.xy, 4.));
			        vec2 fine = mod(pixel, 2.), coarse = floor(pixel * .5);
			        float f = 2. * mod(fine.x + fine.y, 2.) + fine.y;
			        float c = 2. * mod(coarse.x + coarse.y, 2.) + coarse.y;
			        if (uCoverage < (4. * f + c + .5) / 16.) discard;
			    }
			    gl_FragColor = vec4(vColor, 1.0);
			}
			""");
		position = GLES20.glGetAttribLocation(program, "aPos");
		normal = GLES20.glGetAttribLocation(program, "aUv");
		color = GLES20.glGetAttribLocation(program, "aColor");
		link = GLES20.glGetAttribLocation(program, "aLink");
		vpUniform = GLES20.glGetUniformLocation(program, "uVP");
		daylightUniform = GLES20.glGetUniformLocation(program, "uDaylight");
		coverageUniform = GLES20.glGetUniformLocation(program, "uCoverage");
		heatUniform = GLES20.glGetUniformLocation(program, "uHeat");
		rightGripUniform = GLES20.glGetUniformLocation(program, "uRightGrip");
		rightBladeUniform = GLES20.glGetUniformLocation(program, "uRightBlade");
		leftGripUniform = GLES20.glGetUniformLocation(program, "uLeftGrip");
		leftBladeUniform = GLES20.glGetUniformLocation(program, "uLeftBlade");
		FloatBuffer vertices = TideBladeMesh.vertices();
		// Integer division counts whole vertices only.
		vertexCount = vertices.remaining() / 12;
		int[] handle = new int[1];
		GLES20.glGenBuffers(1, handle, 0);
		vertexBuffer = handle[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.remaining() * Float.BYTES, vertices,
				GLES20.GL_STATIC_DRAW);
		// Zero means no vertex array object, which draw takes as the signal to bind the buffer and
		// set the pointers on every call.
		vertexArray = 0;
		if (useVao) {
			GLES30.glGenVertexArrays(1, handle, 0);
			vertexArray = handle[0];
			GLES30.glBindVertexArray(vertexArray);
			// The array buffer is still bound here, so the recorded pointers refer to
			// vertexBuffer.
			attributes();
			GLES30.glBindVertexArray(0);
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	void drawPickup(float[] vp, HeroInventory inventory, float daylight, float eyeX, float eyeY, float eyeZ) {
		if (inventory.hasItem()) return;
		float dx = inventory.pickupX - eyeX;
		float dy = inventory.pickupY - eyeY;
		float dz = inventory.pickupZ - eyeZ;
		// Beyond 36 units from the eye nothing is drawn; comparing squared lengths avoids a square
		// root.
		if (dx * dx + dy * dy + dz * dz > 36f * 36f) return;
		pickupModels(rightGrip, rightBlade, inventory, 1f);
		pickupModels(leftGrip, leftBlade, inventory, -1f);
		// Coverage 1 turns off the dither discard, and heat 0 removes the glow term.
		draw(vp, daylight, 1f, 0f);
	}

	/**
	 * side is +1 for the right piece and −1 for the left, mirroring the x and z offsets and the
	 * roll; the yaw works out to 20° on the right and 4° on the left. The blade starts as a copy
	 * of the grip and moves 0.345 along the grip's local y, so it follows the grip's 90° pitch.
	 */
	private static void pickupModels(float[] grip, float[] blade, HeroInventory inventory, float side) {
		Matrix.setIdentityM(grip, 0);
		Matrix.translateM(grip, 0, inventory.pickupX + .23f * side,
				inventory.pickupY + .069f, inventory.pickupZ + .08f * side);
		Matrix.rotateM(grip, 0, 12f + 8f * side, 0f, 1f, 0f);
		Matrix.rotateM(grip, 0, 90f, 1f, 0f, 0f);
		System.arraycopy(grip, 0, blade, 0, blade.length);
		Matrix.translateM(blade, 0, 0f, .345f, 0f);
		Matrix.rotateM(blade, 0, 11f * side, 0f, 0f, 1f);
	}

	void drawHeld(float[] vp, HeroCombat combat, float[] pose, float x, float y, float z,
			float heading, float tip, float daylight, float coverage) {
		// combat writes all four matrices in place, and draw then reads them.
		combat.heldModels(rightGrip, rightBlade, leftGrip, leftBlade, pose, x, y, z, heading, tip);
		draw(vp, daylight, coverage, combat.heat());
	}

	private void draw(float[] vp, float daylight, float coverage, float heat) {
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(vpUniform, 1, false, vp, 0);
		GLES20.glUniformMatrix4fv(rightGripUniform, 1, false, rightGrip, 0);
		GLES20.glUniformMatrix4fv(rightBladeUniform, 1, false, rightBlade, 0);
		GLES20.glUniformMatrix4fv(leftGripUniform, 1, false, leftGrip, 0);
		GLES20.glUniformMatrix4fv(leftBladeUniform, 1, false, leftBlade, 0);
		// Daylight is clamped because the shader mixes colors by it, but coverage is passed raw.
		// The fragment shader compares coverage with a 4×4 threshold (k + 0.5)/16 for k 0–15, so
		// 0.5 discards 8 of every 16 pixels and 1 or more draws all of them.
		GLES20.glUniform1f(daylightUniform, Math.max(0f, Math.min(1f, daylight)));
		GLES20.glUniform1f(coverageUniform, coverage);
		GLES20.glUniform1f(heatUniform, heat);
		// With a VAO the recorded layout is bound; otherwise the buffer is bound and the pointers
		// are set again on each call.
		if (vertexArray != 0) {
			GLES30.glBindVertexArray(vertexArray);
		} else {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
			attributes();
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		if (vertexArray != 0) {
			GLES30.glBindVertexArray(0);
		} else {
			GLES20.glDisableVertexAttribArray(link);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}

	private void attributes() {
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(normal);
		GLES20.glEnableVertexAttribArray(color);
		GLES20.glEnableVertexAttribArray(link);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
		GLES20.glVertexAttribPointer(normal, 4, GLES20.GL_FLOAT, false, STRIDE, 3 * Float.BYTES);
		GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, STRIDE, 7 * Float.BYTES);
		GLES20.glVertexAttribPointer(link, 1, GLES20.GL_FLOAT, false, STRIDE, 11 * Float.BYTES);
	}

	/**
	 * Returns the linked program handle built from the vertex and fragment sources.
	 */
	interface ProgramLinker { int link(String vertex, String fragment); }
}
