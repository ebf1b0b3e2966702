/*
 * Immutable FSR settings whose compact constructor checks every instance, so the four-argument
 * constructor and defaults() get the same validation.
 */
package dev.ralrefen;

import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;

/** Runtime-safe FSR settings: enum constants, finite ranges, and defaults. */
public record FsrConfig(
		boolean enabled,
		Quality quality,
		float sharpness,
		boolean frameGeneration,
		UpscalingMethod upscalingMethod
) {
	public FsrConfig {
		// NaN fails isFinite, so 1.5f or NaN throws; 0 and 1 themselves are accepted.
		if (quality == null || !Float.isFinite(sharpness) || sharpness < 0f || sharpness > 1f) {
			throw new IllegalArgumentException("Quality is required; sharpness must be between 0 and 1");
		}
		// A null method falls back to FSR1 instead of failing, unlike a null quality.
		if (upscalingMethod == null) upscalingMethod = UpscalingMethod.FSR1;
	}

	public FsrConfig(boolean enabled, Quality quality, float sharpness, boolean frameGeneration) {
		this(enabled, quality, sharpness, frameGeneration, UpscalingMethod.FSR1);
	}

	public static FsrConfig defaults() {
		return new FsrConfig(true, Quality.QUALITY, 0.5f, false, UpscalingMethod.FSR1);
	}
}
