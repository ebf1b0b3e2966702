/*
 * Tests ShaderHandCoverage. before snapshots the main colour, the alt colour and the depth. after
 * marks every texel whose colour or depth changed since the snapshot. includeMask adds another
 * mask's texels without clearing earlier ones. normalizeDepth rewrites raw depth as window depth
 * under a finite projection, using the inverse of the actual projection, and it takes the pre-hand
 * depth wherever the mask is set.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL45C.*;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShaderHandCoverageTest {
    private static GlTestContext gl;

    @BeforeAll static void open() { gl = new GlTestContext(); }
    @AfterAll static void close() { gl.close(); }

    @Test
    void masksWhatTheHandChangedAndWritesFiniteForwardDepth() {
        int main = GlTestContext.texture(GL_RGBA8, 4, 4, 0.2f, 0.4f, 0.6f, 1f);
        // alt never changes in this test, so only main and depth changes drive the mask.
        int alt = GlTestContext.texture(GL_RGBA8, 4, 4, 0f, 0f, 0f, 1f);
        int depth = GlTestContext.texture(GL_R32F, 4, 4, 0.5f, 0f, 0f, 0f);
        try (ShaderHandCoverage coverage = new ShaderHandCoverage(new RenderSize(4, 4, 4, 4))) {
            coverage.before(main, alt, depth);
            // The hand changes one pixel's colour, and another pixel's depth only.
            GlTestContext.set(main, 1, 1, 1f, 0.4f, 0.6f, 1f);
            // A depth-only change must mark the texel just like a colour change does.
            GlTestContext.set(depth, 2, 2, 0.9f, 0f, 0f, 0f);
            coverage.after(main, alt, depth);
            assertEquals(1f, GlTestContext.pixel(coverage.mask(), 1, 1)[0]);
            assertEquals(1f, GlTestContext.pixel(coverage.mask(), 2, 2)[0]);
            // An untouched texel stays 0.
            assertEquals(0f, GlTestContext.pixel(coverage.mask(), 0, 0)[0]);
            int other = GlTestContext.texture(GL_R8, 4, 4, 0f, 0f, 0f, 0f);
            GlTestContext.set(other, 3, 0, 1f, 1f, 1f, 1f);
            // The added mask sets (3, 0), and the check below confirms that (1, 1) from the hand
            // comparison is still set.
            coverage.includeMask(other);
            assertEquals(1f, GlTestContext.pixel(coverage.mask(), 3, 0)[0]);
            assertEquals(1f, GlTestContext.pixel(coverage.mask(), 1, 1)[0]);

            // Reverse-Z raw depth r of an infinite projection with near n lies at distance n / r.
            Matrix4f actual = new Matrix4f().perspective(1.2f, 1f, 0.05f, Float.POSITIVE_INFINITY);
            // The finite projection has its far plane at 100.
            Matrix4f finite = ShaderDepthConvention.finiteProjection(actual, 100f);
            int beforeHand = GlTestContext.texture(GL_R32F, 4, 4, 0.25f, 0f, 0f, 0f);
            // The raw depth is 0.5 outside the mask, which gives 0.05 / 0.5 = 0.1 units. At masked
            // (1, 1), beforeHand's 0.25 gives 0.05 / 0.25 = 0.2 units.
            coverage.normalizeDepth(depth, beforeHand, new Matrix4f(actual).invert(), finite);
            assertEquals(window(finite, 0.05f / 0.5f), GlTestContext.pixel(coverage.depth(), 0, 0)[0], 1e-4f);
            assertEquals(window(finite, 0.05f / 0.25f), GlTestContext.pixel(coverage.depth(), 1, 1)[0], 1e-4f,
                    "under the hand the depth from before it is used");
        }
    }

    /**
     * The same window-depth helper: a point ahead at the given distance, divided by w, with z
     * mapped from [-1, 1] to [0, 1].
     */
    private static float window(Matrix4f projection, float distance) {
        Vector4f clip = projection.transform(new Vector4f(0f, 0f, -distance, 1f));
        return clip.z / clip.w * 0.5f + 0.5f;
    }
}
