/*
 * Tests TemporalInputs on a 4x4 render and an 8x8 display. prepare fills five render-size targets
 * from colour and depth: a colour copy, reversed depth, texture-space motion, a reactive mask, and
 * a mask that is set where the history disagrees with the current colour. compose and
 * composeShader then write the display from the spatial image in targets[5], except where overlays
 * or the hand changed a texel, which keep the display's existing content. The second prepare call
 * compares against the history left by the first.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL45C.*;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemporalInputsTest {
    private static final float EIGHT_BIT = 1.01f / 255;
    private static GlTestContext gl;

    @BeforeAll static void open() { gl = new GlTestContext(); }
    @AfterAll static void close() { gl.close(); }

    @Test
    void writesUpscalerInputsAndComposesOverlaysAndHandFromTheSpatialImage() {
        RenderSize size = new RenderSize(4, 4, 8, 8);
        // The order is: colour, depth, motion, reactive, history mask, and an 8x8 green spatial
        // image.
        int[] targets = {
                GlTestContext.texture(GL_RGBA16F, 4, 4, 0f, 0f, 0f, 0f),
                GlTestContext.texture(GL_R32F, 4, 4, 0f, 0f, 0f, 0f),
                GlTestContext.texture(GL_RG16F, 4, 4, 0f, 0f, 0f, 0f),
                GlTestContext.texture(GL_R8, 4, 4, 0f, 0f, 0f, 0f),
                GlTestContext.texture(GL_R8, 4, 4, 0f, 0f, 0f, 0f),
                GlTestContext.texture(GL_RGBA8, 8, 8, 0f, 1f, 0f, 1f) };
        int color = GlTestContext.texture(GL_RGBA8, 4, 4, 0.5f, 0.5f, 0.5f, 1f);
        // A forward depth of 0.75 becomes 1 - 0.75 = 0.25 when reversed.
        int depth = GlTestContext.texture(GL_R32F, 4, 4, 0.75f, 0f, 0f, 0f);
        // A previous-camera shift of 0.2 in NDC is 0.1 of the width in texture space.
        Matrix4f previous = new Matrix4f().translation(0.2f, 0f, 0f);
        try (TemporalInputs inputs = new TemporalInputs(size)) {
            // No flags are set and no hand mask is passed in this first frame.
            inputs.prepare(color, depth, targets, new Matrix4f(), previous, new TemporalJitter.Offset(0.5f, 0f),
                    false, false, false);
            assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f, 1f }, GlTestContext.pixel(targets[0], 1, 2), EIGHT_BIT);
            assertEquals(0.25f, GlTestContext.pixel(targets[1], 1, 2)[0], 1e-6f, "forward depth becomes reversed");
            // 0.1 of the width from the camera, plus the 0.5-pixel jitter over a width of 4.
            assertEquals(0.1f + 0.125f, GlTestContext.pixel(targets[2], 1, 2)[0], 1e-3f);
            assertEquals(0f, GlTestContext.pixel(targets[3], 1, 2)[0]);
            // There is no history yet, so the black history differs from the grey colour and the
            // mask is 1.
            assertEquals(1f, GlTestContext.pixel(targets[4], 1, 2)[0], "black history is outside grey");

            int overlays = GlTestContext.texture(GL_RGBA8, 4, 4, 0.5f, 0.5f, 0.5f, 1f);
            // The overlay capture matches the grey colour except at render texel (0, 0).
            GlTestContext.set(overlays, 0, 0, 1f, 1f, 1f, 1f);
            int display = GlTestContext.texture(GL_RGBA8, 8, 8, 1f, 0f, 0f, 1f);
            // Display (1, 1) maps to render (0, 0), the overlay texel, so it keeps its red.
            // Display (2, 1) maps to render (1, 0) and takes green from the spatial image.
            inputs.compose(targets[5], overlays, 0, display);
            assertArrayEquals(new float[] { 1f, 0f, 0f, 1f }, GlTestContext.pixel(display, 1, 1), EIGHT_BIT);
            assertArrayEquals(new float[] { 0f, 1f, 0f, 1f }, GlTestContext.pixel(display, 2, 1), EIGHT_BIT);

            int hand = GlTestContext.texture(GL_R8, 4, 4, 0f, 0f, 0f, 0f);
            GlTestContext.set(hand, 3, 3, 1f, 1f, 1f, 1f);
            // This second frame has zero jitter and a hand mask at render (3, 3).
            inputs.prepare(color, depth, targets, new Matrix4f(), previous, new TemporalJitter.Offset(0f, 0f),
                    false, false, false, hand);
            assertEquals(0f, GlTestContext.pixel(targets[2], 3, 3)[0], "the hand does not move");
            assertEquals(1f, GlTestContext.pixel(targets[3], 3, 3)[0], "the hand is reactive");
            // Last frame's grey history, sampled 0.1 + 0.125 to the right, agrees with grey.
            assertEquals(0f, GlTestContext.pixel(targets[4], 0, 2)[0]);
            display = GlTestContext.texture(GL_RGBA8, 8, 8, 0f, 0f, 1f, 1f);
            // Display (7, 6) maps to render (3, 3) under the hand and keeps its blue; display (0,
            // 0) takes green from the spatial image.
            inputs.composeShader(targets[5], hand, display);
            assertArrayEquals(new float[] { 0f, 0f, 1f, 1f }, GlTestContext.pixel(display, 7, 6), EIGHT_BIT);
            assertArrayEquals(new float[] { 0f, 1f, 0f, 1f }, GlTestContext.pixel(display, 0, 0), EIGHT_BIT);
        }
    }
}
