/*
 * Tests ShaderDepthConvention. finiteProjection turns an infinite-far forward projection into one
 * with the given far plane and the same near plane. near reads the near distance back out of a
 * projection. The method refuses a far plane that is not beyond the near plane, and it refuses a
 * reverse-Z projection.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class ShaderDepthConventionTest {
    @Test
    void infiniteForwardProjectionGetsTheRequestedFarPlaneAndKeepsItsNear() {
        var infinite = new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, Float.POSITIVE_INFINITY);
        var finite = ShaderDepthConvention.finiteProjection(infinite, 1000f);
        assertEquals(0.05f, ShaderDepthConvention.near(infinite), 1e-6f);
        // Compares element by element within 1e-5; the message supplier only builds a string when
        // the check fails.
        assertTrue(finite.equals(new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, 1000f), 1e-5f), finite::toString);
        assertEquals(0.05f, ShaderDepthConvention.near(finite), 1e-6f);
    }

    @Test
    void farNotBeyondNearOrReverseZProjectionIsRefused() {
        var forward = new Matrix4f().perspective(1.2f, 1f, 0.05f, 1000f);
        // A requested far of 0.01 lies in front of the 0.05 near plane.
        assertThrows(IllegalArgumentException.class, () -> ShaderDepthConvention.finiteProjection(forward, 0.01f));
        // Passing near 1000 and far 0.05 with a zero-to-one depth range makes near geometry map to
        // high depth, which counts as reverse Z.
        var reverse = new Matrix4f().perspective(1.2f, 1f, 1000f, 0.05f, true);
        assertThrows(IllegalArgumentException.class, () -> ShaderDepthConvention.finiteProjection(reverse, 1000f));
    }
}
