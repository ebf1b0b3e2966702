/*
 * Four fixed presets, each a divisor above one, so RenderSize.of always renders smaller than the
 * display; PERFORMANCE halves each axis.
 */
package dev.ralrefen.render;

/**
 * Resolution-scale quality presets: the display size is divided by the scale
 * to get the render size.
 */
public enum Quality {
    ULTRA_QUALITY(1.3),
    QUALITY(1.5),
    BALANCED(1.7),
    PERFORMANCE(2.0);

    private final double scale;

    Quality(double scale) {
        this.scale = scale;
    }

    public double scale() {
        return scale;
    }
}
