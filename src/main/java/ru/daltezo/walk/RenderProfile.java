/*
 * Adapts rendering quality. It holds a target frame rate and a resolution cap on the longer screen
 * side, both chosen from low-RAM, detail mode, software rendering and thermal state. `record`
 * takes a running frame count and measures fps over 3-second windows. It returns true when the
 * buffer size or target changed. Slow windows first shrink the cap by 18% down to a floor, then
 * lower the target to 30. Healthy windows restore the target first, then try the cap 160 px
 * higher. Failed retries double their wait, up to 32 windows.
 */
package ru.daltezo.walk;

import java.util.Locale;

final class RenderProfile {
	private static final long WINDOW_NS = 3_000_000_000L;
	private static final int HEALTHY_WINDOWS = 4;
	private static final int MAX_RETRY_WINDOWS = 32;

	private int limit;
	private int target;
	private final boolean lowRam;
	private boolean detailMode;
	private boolean warm;
	private boolean hot;
	private boolean software;
	private boolean probing;
	private int width;
	private int height;
	private float refreshHz = 60f;
	private long sampleStart = -1;
	private int initialFrames;
	private int slowWindows;
	private int retryWindows = HEALTHY_WINDOWS;
	private int resolutionProbeFrom;
	private int resolutionRetryWindows = HEALTHY_WINDOWS;
	private int healthyWindows;
	private float measuredFps;

	RenderProfile(boolean lowRam) {
		this.lowRam = lowRam;
		limit = maximumLimit();
		target = normalTarget();
	}

	int targetFps() { return target; }
	float measuredFps() { return measuredFps; }
	boolean detailMode() { return detailMode; }
	int displayWidth() { return width; }
	int displayHeight() { return height; }

	/**
	 * Matches by substring on the lower-cased GL renderer string; null counts as hardware.
	 */
	static boolean isSoftwareRenderer(String renderer) {
		if (renderer == null) return false;
		String value = renderer.toLowerCase(Locale.ROOT);
		return value.contains("swiftshader") || value.contains("llvmpipe") || value.contains("softpipe");
	}

	private int maximumLimit() {
		if (software) return detailMode ? 640 : 480;
		if (lowRam) return detailMode ? 1120 : 960;
		return detailMode ? 2080 : 1920;
	}

	private int normalTarget() { return software ? 20 : lowRam || detailMode ? 30 : 60; }

	boolean setDetailMode(boolean value) {
		if (detailMode == value) return false;
		detailMode = value;
		// While warm or hot, a detail change can only lower the cap and target, never raise them.
		if (warm || hot) {
			limit = Math.min(limit, maximumLimit());
			target = Math.min(target, normalTarget());
		} else {
			limit = maximumLimit();
			target = normalTarget();
		}
		measuredFps = 0f;
		probing = false;
		retryWindows = HEALTHY_WINDOWS;
		resetResolutionProbe();
		resetSamples();
		return true;
	}

	private int viewport() { return Math.max(width, height); }

	private int effectiveLimit() { return Math.min(viewport(), limit); }

	boolean resize(int w, int h) {
		if (w <= 0 || h <= 0 || width == w && height == h) return false;
		width = w;
		height = h;
		resetResolutionProbe();
		resetSamples();
		return true;
	}

	int bufferWidth() { return scaled(width); }
	int bufferHeight() { return scaled(height); }

	private int scaled(int value) {
		if (viewport() == 0) return 0;
		// Keeps aspect ratio: a 2400×1080 view with a cap of 1920 scales by 0.8 to 1920×864, and
		// no side drops below 1.
		return Math.max(1, Math.round(value * ((float) effectiveLimit() / viewport())));
	}

	void resetSamples() {
		sampleStart = -1;
		slowWindows = 0;
		healthyWindows = 0;
	}

	void setRefreshRate(float value) {
		if (!(value > 0f)) return;
		// Samples reset only if the expected rate moves by more than 0.5; with target 60, going
		// from 60 Hz to 90 Hz keeps the expected rate at 60 and leaves them.
		if (Math.abs(Math.min(target, value) - Math.min(target, refreshHz)) > 0.5f) resetSamples();
		refreshHz = value;
	}

	boolean useSoftwareRenderer() {
		if (software) return false;
		software = true;
		target = normalTarget();
		limit = Math.min(limit, maximumLimit());
		probing = false;
		resetResolutionProbe();
		resetSamples();
		return true;
	}

	void setThermalState(boolean moderate, boolean severe) {
		if (warm == moderate && hot == severe) return;
		warm = moderate;
		hot = severe;
		resetSamples();
		// Only the severe state forces limits down; the moderate state just blocks recovery in
		// `record`.
		if (hot) {
			target = Math.min(target, 30);
			limit = Math.min(limit, 1440);
			probing = false;
			retryWindows = HEALTHY_WINDOWS;
			resetResolutionProbe();
		}
	}

	private void resetResolutionProbe() {
		resolutionProbeFrom = 0;
		resolutionRetryWindows = HEALTHY_WINDOWS;
	}

	private int recoveryWindows() {
		// While the target sits below normal, the target retry uses `retryWindows`, whose wait
		// doubles after each failed probe. During a resolution probe the wait is four windows;
		// otherwise it is `resolutionRetryWindows`.
		if (target < normalTarget()) return retryWindows;
		return resolutionProbeFrom > 0 ? HEALTHY_WINDOWS : resolutionRetryWindows;
	}

	boolean record(long nowNanos, int frames) {
		if (viewport() == 0) return false;
		// The first call only opens a window; no rate is measured yet.
		if (sampleStart < 0) {
			sampleStart = nowNanos;
			initialFrames = frames;
			return false;
		}
		long elapsed = nowNanos - sampleStart;
		if (elapsed < WINDOW_NS) return false;
		// Example: 180 frames over 3e9 ns gives 60 fps.
		float fps = (frames - initialFrames) * 1_000_000_000f / elapsed;
		measuredFps = fps;
		float expected = Math.min(target, refreshHz);
		sampleStart = nowNanos;
		initialFrames = frames;
		int oldLimit = effectiveLimit();
		int oldTarget = target;
		if (fps < expected * 0.90f) {
			healthyWindows = 0;
			slowWindows += 1;
			// Acts after two consecutive windows below 90% of expected, or at once below 76%.
			if (slowWindows >= 2 || fps < expected * 0.76f) {
				slowWindows = 0;
				int minimum = Math.min(viewport(), software ? 320 : 854);
				if (effectiveLimit() > minimum) {
					if (resolutionProbeFrom > 0) {
						// A failed resolution probe goes back to the cap from before the probe,
						// and the probe wait doubles, e.g. 4 to 8.
						limit = Math.max(minimum, resolutionProbeFrom);
						resolutionProbeFrom = 0;
						resolutionRetryWindows = Math.min(resolutionRetryWindows * 2, MAX_RETRY_WINDOWS);
					} else {
						// Example: an effective cap of 1920 shrinks to 1574, but never below the
						// floor of 854 (320 in software).
						limit = Math.max(minimum, Math.round(effectiveLimit() * 0.82f));
						resolutionRetryWindows = HEALTHY_WINDOWS;
					}
				} else if (target > 30) {
					target = 30;
					// Only a failed target probe doubles the retry wait; a drop outside a probe
					// keeps it.
					if (probing) retryWindows = Math.min(retryWindows * 2, MAX_RETRY_WINDOWS);
					probing = false;
				}
			}
		} else if (!warm && !hot && fps >= expected * 0.95f) {
			slowWindows = 0;
			healthyWindows += 1;
			if (healthyWindows >= recoveryWindows()) {
				healthyWindows = 0;
				if (target < normalTarget()) {
					target = normalTarget();
					probing = true;
				} else {
					probing = false;
					retryWindows = HEALTHY_WINDOWS;
					// A probe that survived its four healthy windows becomes the new base, and the
					// probe wait is cleared.
					if (resolutionProbeFrom > 0) resetResolutionProbe();
					if (effectiveLimit() < Math.min(viewport(), maximumLimit())) {
						resolutionProbeFrom = effectiveLimit();
						limit = Math.min(maximumLimit(), resolutionProbeFrom + 160);
					}
				}
			}
		} else {
			slowWindows = 0;
			healthyWindows = 0;
		}
		return effectiveLimit() != oldLimit || target != oldTarget;
	}
}
