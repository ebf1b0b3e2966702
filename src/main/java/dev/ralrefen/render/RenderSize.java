/*
 * Pairs a render resolution with the display resolution it is shown at, and rejects any pair whose
 * render size is below 1 or exceeds the display.
 */
package dev.ralrefen.render;

import java.util.Objects;

public record RenderSize(int renderWidth, int renderHeight, int displayWidth, int displayHeight) {
    public RenderSize {
        if (renderWidth < 1 || renderHeight < 1 || displayWidth < renderWidth || displayHeight < renderHeight) {
            throw new IllegalArgumentException("Invalid render/output dimensions");
        }
    }

    public static RenderSize of(int width, int height, Quality quality) {
        Objects.requireNonNull(quality, "quality");
        if (width < 1 || height < 1) throw new IllegalArgumentException("Output dimensions must be positive");
        // The cast truncates, so 1920x1080 gives 1280x720 at QUALITY and 1476x830 at
        // ULTRA_QUALITY. Math.max turns 1/2 = 0 into 1, so a 1-pixel output still passes the
        // constructor check.
        return new RenderSize(
                Math.max(1, (int) (width / quality.scale())),
                Math.max(1, (int) (height / quality.scale())),
                width, height);
    }
}
