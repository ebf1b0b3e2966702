package dev.ralrefen.ui;

import dev.ralrefen.FsrConfig;
import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Editable copy of {@link FsrConfig} plus the decisions the settings screen embeds about it.
 *
 * <p>Everything here is pure Java: the screen is only wiring, so the apply/discard rules,
 * the slider grid and the notice decisions live here.
 */
public final class FsrSettingsDraft {
    /** Sharpness resolution: 5% per step. */
    private static final int SHARPNESS_STEPS = 20;

    private FsrConfig applied;
    private boolean enabled;
    private Quality quality;
    private float sharpness;
    private boolean frameGeneration;
    private UpscalingMethod upscalingMethod;

    public FsrSettingsDraft(FsrConfig applied) {
        this.applied = applied;
        load(applied);
    }

    private void load(FsrConfig config) {
        enabled = config.enabled();
        quality = config.quality();
        sharpness = config.sharpness();
        frameGeneration = config.frameGeneration();
        upscalingMethod = config.upscalingMethod();
    }

    /** The last configuration that was saved, or the one the draft started from. */
    public FsrConfig applied() {
        return applied;
    }

    public boolean enabled() {
        return enabled;
    }

    public Quality quality() {
        return quality;
    }

    public float sharpness() {
        return sharpness;
    }

    public boolean frameGeneration() {
        return frameGeneration;
    }

    public UpscalingMethod upscalingMethod() {
        return upscalingMethod;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setQuality(Quality value) {
        quality = value;
    }

    public void setSharpness(float value) {
        sharpness = value;
    }

    public void setFrameGeneration(boolean value) {
        frameGeneration = value;
    }

    public void setUpscalingMethod(UpscalingMethod value) {
        upscalingMethod = value;
    }

    public void resetToDefaults() {
        load(FsrConfig.defaults());
    }

    /** The draft as an immutable configuration. */
    public FsrConfig toConfig() {
        return new FsrConfig(enabled, quality, sharpness, frameGeneration, upscalingMethod);
    }

    /**
     * Saves the draft through {@code saver}; only after that succeeds does the draft
     * become the new "applied" baseline, so a failed save can be corrected and retried.
     *
     * @return empty on success, otherwise the reason to show to the player
     */
    public Optional<String> apply(Saver saver) {
        // A failed save leaves both the draft and the applied baseline untouched, so the edits
        // stay dirty and can be retried.
        try {
            FsrConfig next = toConfig();
            saver.save(next);
            applied = next;
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the simple class name is shown instead, for
            // example "NullPointerException".
            return Optional.of(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /** True while the draft differs from the applied configuration. */
    public boolean isDirty() {
        // Float.compare is used so that NaN equals NaN and -0.0 differs from 0.0, which keeps the
        // dirty check consistent with exact stored values.
        return enabled != applied.enabled()
                || quality != applied.quality()
                || Float.compare(sharpness, applied.sharpness()) != 0
                || frameGeneration != applied.frameGeneration()
                || upscalingMethod != applied.upscalingMethod();
    }

    /** Snaps a slider position (0..1) to the nearest supported sharpness value. */
    public static float snapSharpness(double sliderValue) {
        // Example: 0.53 becomes 10.6 grid units, which rounds to 11, so the result is 0.55. Input
        // outside 0..1 snaps to 0 or 1.
        double clamped = Math.clamp(sliderValue, 0.0, 1.0);
        return Math.round(clamped * SHARPNESS_STEPS) / (float) SHARPNESS_STEPS;
    }

    /**
     * Moves the sharpness one grid step in {@code direction}; a value between grid points
     * moves to the next grid point in that direction.
     */
    public static float stepSharpness(float sharpness, int direction) {
        // The 0.0001 tolerance absorbs float error, so a value already on the grid is treated as
        // exactly on it. For example, 0.55f times 20 may come out just under 11, and it still
        // steps to 12 when moving up.
        double units = sharpness * SHARPNESS_STEPS;
        long next = direction > 0
                ? (long) Math.floor(units + 0.0001) + 1L
                : (long) Math.ceil(units - 0.0001) - 1L;
        // The result is clamped to 0..20 grid units, so stepping past either end stays at 0 or 1.
        return Math.clamp(next, 0, SHARPNESS_STEPS) / (float) SHARPNESS_STEPS;
    }

    /**
     * The hints to show under the controls, derived from the draft and the current
     * VSync setting.
     */
    public List<Notice> notices(boolean vsyncEnabled) {
        ArrayList<Notice> notices = new ArrayList<>();
        if (!enabled) {
            notices.add(Notice.UPSCALING_OFF);
        }
        if (frameGeneration) {
            if (!enabled) {
                notices.add(Notice.FRAME_GENERATION_NEEDS_UPSCALING);
            }
            if (!vsyncEnabled) {
                notices.add(Notice.FRAME_GENERATION_NEEDS_VSYNC);
            }
            // This check only sees the notices added above. The "not guaranteed" hint appears only
            // when frame generation is on and none of the other three hints were raised.
            if (notices.isEmpty()) {
                notices.add(Notice.FRAME_GENERATION_NOT_GUARANTEED);
            }
        }
        // The returned list is unmodifiable, and notices appear in a fixed order.
        return List.copyOf(notices);
    }

    /** Persists a configuration; may throw to report why it could not be saved. */
    @FunctionalInterface
    public interface Saver {
        void save(FsrConfig config) throws IOException;
    }

    /** One hint shown under the controls; {@link #translationKey()} is an {@code ralrefen.settings.notice.*} key. */
    public enum Notice {
        UPSCALING_OFF,
        FRAME_GENERATION_NEEDS_UPSCALING,
        FRAME_GENERATION_NEEDS_VSYNC,
        FRAME_GENERATION_NOT_GUARANTEED;

        public String translationKey() {
            // Example: FRAME_GENERATION_NEEDS_VSYNC gives
            // "ralrefen.settings.notice.frame_generation_needs_vsync". Locale.ROOT keeps lowercasing
            // independent of the system locale.
            return "ralrefen.settings.notice." + name().toLowerCase(Locale.ROOT);
        }
    }
}
