/*
 * Tests ShaderDhDepth, which fuses vanilla depth with DH depth into one depth written in the
 * COMMON projection. DH depth comes from its own projection and is stored reversed as 1 minus
 * window depth. The fusion also produces a domain mask that marks where DH won and a reactive
 * mask. beforeHand must run before the hand is drawn into the DH depth, so that hand pixels fall
 * back to the earlier copy. A second prepare call shows that reactive depends on what the previous
 * frame chose.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL45C.*;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShaderDhDepthTest {
    private static final Matrix4f COMMON = new Matrix4f().perspective(1.2f, 1f, 0.05f, 1000f);
    /**
     * DH uses a near plane of 8 instead of 0.05, so the same distance gives a different window
     * depth, and the fusion has to reproject between the two.
     */
    private static final Matrix4f DH = new Matrix4f().perspective(1.2f, 1f, 8f, 1000f);
    private static GlTestContext gl;

    @BeforeAll static void open() { gl = new GlTestContext(); }
    @AfterAll static void close() { gl.close(); }

    @Test
    void keepsTheNearerOfVanillaAndDistantHorizonsDepth() {
        // Row 0: vanilla at 50 behind DH at 20; vanilla at 5 before DH at 20; DH sky over vanilla at 50.
        int vanilla = GlTestContext.texture(GL_R32F, 4, 4, window(COMMON, 50f), 0f, 0f, 0f);
        // Vanilla is at 50 units everywhere except (1, 0), which is at 5.
        GlTestContext.set(vanilla, 1, 0, window(COMMON, 5f), 0f, 0f, 0f);
        // DH is at 20 units everywhere; a reversed value of 0 at (2, 0) is the far end, meaning
        // sky.
        int dh = GlTestContext.texture(GL_R32F, 4, 4, 1f - window(DH, 20f), 0f, 0f, 0f);
        GlTestContext.set(dh, 2, 0, 0f, 0f, 0f, 0f);
        int opaqueDh = GlTestContext.texture(GL_R32F, 4, 4, 0f, 0f, 0f, 0f);
        // The opaque DH copy is taken here, before the hand depth is written at (0, 1), so it
        // still holds 20 units there.
        glCopyImageSubData(dh, GL_TEXTURE_2D, 0, 0, 0, 0, opaqueDh, GL_TEXTURE_2D, 0, 0, 0, 0, 4, 4, 1);
        // current and opaque vanilla depth agree except at (1, 0), where current is 0.4 against
        // 0.3.
        int current = GlTestContext.texture(GL_R32F, 4, 4, 0.3f, 0f, 0f, 0f);
        int opaque = GlTestContext.texture(GL_R32F, 4, 4, 0.3f, 0f, 0f, 0f);
        GlTestContext.set(current, 1, 0, 0.4f, 0f, 0f, 0f);
        // Only texel (0, 1) is under the hand.
        int hand = GlTestContext.texture(GL_R8, 4, 4, 0f, 0f, 0f, 0f);
        GlTestContext.set(hand, 0, 1, 1f, 1f, 1f, 1f);
        try (ShaderDhDepth fusion = new ShaderDhDepth(new RenderSize(4, 4, 4, 4))) {
            // beforeHand snapshots the DH depth here, before the hand's depth of 9 units is
            // written into it.
            fusion.beforeHand(dh);
            // The hand lands in the DH depth at (0, 1); the copy from before it is fused there.
            GlTestContext.set(dh, 0, 1, 1f - window(DH, 9f), 0f, 0f, 0f);
            fusion.prepare(vanilla, current, opaque, hand, dh, opaqueDh, COMMON, DH);
            // At (0, 0), DH at 20 is nearer than vanilla at 50 and is re-expressed in COMMON. At
            // (1, 0), vanilla at 5 wins. At (2, 0), DH sky leaves vanilla's 50. At (0, 1), the
            // hand's 9 is replaced by the snapshot's 20.
            assertEquals(window(COMMON, 20f), GlTestContext.pixel(fusion.depth(), 0, 0)[0], 1e-5f);
            assertEquals(window(COMMON, 5f), GlTestContext.pixel(fusion.depth(), 1, 0)[0], 1e-5f);
            assertEquals(window(COMMON, 50f), GlTestContext.pixel(fusion.depth(), 2, 0)[0], 1e-5f);
            assertEquals(window(COMMON, 20f), GlTestContext.pixel(fusion.depth(), 0, 1)[0], 1e-5f);
            // The domain is 1 where the DH value was kept and 0 where vanilla was.
            assertEquals(1f, GlTestContext.pixel(fusion.domain(), 0, 0)[0]);
            assertEquals(0f, GlTestContext.pixel(fusion.domain(), 1, 0)[0]);
            assertEquals(1f, GlTestContext.pixel(fusion.reactive(), 0, 0)[0], "DH just took over");
            assertEquals(0.5f, GlTestContext.pixel(fusion.reactive(), 1, 0)[0], 1f / 255, "vanilla translucency");

            // With the same inputs a second time, (0, 0) was already DH last frame, so its
            // reactive value falls to 0.
            fusion.prepare(vanilla, current, opaque, hand, dh, opaqueDh, COMMON, DH);
            assertEquals(0f, GlTestContext.pixel(fusion.reactive(), 0, 0)[0], "DH kept the pixel");
        }
    }

    /**
     * Transforms a point straight ahead at the given distance, divides by w, and maps NDC z from
     * [-1, 1] to [0, 1] window depth.
     */
    private static float window(Matrix4f projection, float distance) {
        Vector4f clip = projection.transform(new Vector4f(0f, 0f, -distance, 1f));
        return clip.z / clip.w * 0.5f + 0.5f;
    }
}
