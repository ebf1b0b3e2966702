/*
 * Generates a repeating Halton(2,3) subpixel sequence and applies it to a projection matrix in
 * normalised device coordinates. offset picks the sample for a frame, projection shifts the raster
 * by it, and unjitter applies the opposite shift.
 */
package dev.ralrefen.render;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Halton jitter shared by the raster projections and TAA history. */
public final class TemporalJitter {
    private TemporalJitter() {
    }

    /** Subpixel offset in render-pixel units, each component in [-0.5, 0.5). */
    public record Offset(float x, float y) {
    }

    /** Sub-frame count scaled by the square of the upscale ratio. */
    public static int phaseCount(RenderSize size) {
        // Only the width ratio is used. For example, 1920 over 1280 gives 1.5, and 8 times 2.25 is
        // 18 phases; equal sizes give 8.
        float ratio = (float) size.displayWidth() / size.renderWidth();
        return (int) (8.0 * Math.pow(ratio, 2.0));
    }

    /** Deterministic Halton(2,3) offset for the nonnegative frame number. */
    public static Offset offset(long frame, RenderSize size) {
        if (frame < 0) {
            throw new IllegalArgumentException("Frame index must not be negative");
        }
        // Indices run from 1 to phaseCount, because index zero would give a Halton value of zero
        // on both axes.
        int index = (int) (frame % phaseCount(size)) + 1;
        return new Offset(halton(index, 2) - 0.5f, halton(index, 3) - 0.5f);
    }

    public static Matrix4f projection(Matrix4fc projection, Offset offset, RenderSize size) {
        // The pixel offset is doubled over the render size because NDC spans 2 units.
        // Pre-multiplying adds the shift times clip w, so after the divide every vertex moves by
        // exactly that NDC amount.
        return new Matrix4f().translation(2f * offset.x() / size.renderWidth(),
                2f * offset.y() / size.renderHeight(), 0f).mul(projection);
    }

    public static Matrix4f unjitter(Matrix4fc projection, Offset offset, RenderSize size) {
        return projection(projection, new Offset(-offset.x(), -offset.y()), size);
    }

    /**
     * Radical inverse: digits of index in the given base are mirrored behind the point. Index 3 in
     * base 2 gives 0.5 + 0.25 = 0.75, and positive indices always give a value in [0, 1).
     */
    private static float halton(int index, int base) {
        float result = 0f;
        float fraction = 1f;
        while (index > 0) {
            fraction /= base;
            result += fraction * (index % base);
            index /= base;
        }
        return result;
    }
}
