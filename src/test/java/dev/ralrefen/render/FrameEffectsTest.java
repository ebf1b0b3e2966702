/*
 * Runs FrameEffects through one frame on a real OpenGL context. prepare writes depth and motion
 * into the shared frame-generation images. captureBeforeOverlays snapshots the colour so that
 * protectOverlays can find pixels drawn afterwards. compositeHud then builds the output from the
 * UI frame and the interpolated frame. The order matters: the pixel at (2, 2) is changed between
 * the capture and the protect call, and that is the only overlay the test expects to find. The
 * shared images are assembled from plain textures by reflection.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL45C.*;

import java.lang.reflect.Field;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameEffectsTest {
    /**
     * Just over one 8-bit step, because RGBA8 readback is quantised to 1/255.
     */
    private static final float EIGHT_BIT = 1.01f / 255;
    private static GlTestContext gl;

    @BeforeAll static void open() { gl = new GlTestContext(); }
    @AfterAll static void close() { gl.close(); }

    @Test
    void marksMotionForegroundOverlaysAndKeepsTheHudOnTheGeneratedFrame() throws Exception {
        // Render size 4x4 and display size 8x8, which is why hudless and interpolated are 8x8
        // while depth and motion are 4x4.
        RenderSize size = new RenderSize(4, 4, 8, 8);
        int hudless = GlTestContext.texture(GL_RGBA8, 8, 8, 0f, 0f, 1f, 1f);
        int depthOut = GlTestContext.texture(GL_R32F, 4, 4, 0f, 0f, 0f, 0f);
        int motion = GlTestContext.texture(GL_RG16F, 4, 4, 0f, 0f, 0f, 0f);
        int interpolated = GlTestContext.texture(GL_RGBA8, 8, 8, 0f, 1f, 0f, 1f);
        // The argument order becomes the images' texture array: hudless, depth out, motion,
        // interpolated.
        SharedFrameGeneration shared = images(hudless, depthOut, motion, interpolated);
        int depth = GlTestContext.texture(GL_R32F, 4, 4, 0.25f, 0f, 0f, 0f);
        // beforeHand matches depth everywhere except texel (1, 1), so that texel is where the hand
        // was drawn.
        int beforeHand = GlTestContext.texture(GL_R32F, 4, 4, 0.25f, 0f, 0f, 0f);
        GlTestContext.set(beforeHand, 1, 1, 0.5f, 0f, 0f, 0f);
        int color = GlTestContext.texture(GL_RGBA8, 4, 4, 0.5f, 0.5f, 0.5f, 1f);
        try (FrameEffects effects = new FrameEffects()) {
            // The two x offsets differ by 0.5 pixels, which adds 0.5 / 4 = 0.125 to the
            // texture-space motion.
            effects.jitter(0.25f, 0f, -0.25f, 0f);
            // The previous camera sees everything 0.1 NDC (0.05 of the width) further right.
            effects.prepare(depth, shared, size, new Matrix4f(), new Matrix4f().translation(0.1f, 0f, 0f),
                    true, true, beforeHand, false);
            // The depth of 0.25 is copied unchanged into the shared depth image where nothing else
            // applies.
            assertEquals(0.25f, GlTestContext.pixel(depthOut, 0, 0)[0], 1e-6f);
            // Texture-space motion plus the jitter change of 0.5 pixels over a width of 4.
            assertArrayEquals(new float[] { 0.05f + 0.125f, 0f }, rg(motion, 2, 3), 1e-3f);
            assertArrayEquals(new float[] { 0f, 0f }, rg(motion, 1, 1), 0f, "the hand does not move");

            // The snapshot has to be taken before (2, 2) is painted white, otherwise
            // protectOverlays would see no change there.
            effects.captureBeforeOverlays(color, size);
            GlTestContext.set(color, 2, 2, 1f, 1f, 1f, 1f);
            // An all-zero hand depth, so in this call only the colour change at (2, 2) marks an
            // overlay.
            int handDepth = GlTestContext.texture(GL_R32F, 4, 4, 0f, 0f, 0f, 0f);
            effects.protectOverlays(color, handDepth, shared, size);
            assertEquals(1f, GlTestContext.pixel(depthOut, 2, 2)[0], "an overlay is pinned to the near plane");
            // Motion at the pinned overlay is zeroed, while (2, 3) keeps the 0.05 + 0.125 = 0.175
            // from prepare.
            assertArrayEquals(new float[] { 0f, 0f }, rg(motion, 2, 2), 0f);
            assertArrayEquals(new float[] { 0.175f, 0f }, rg(motion, 2, 3), 1e-3f, "the rest is kept");

            // Blue like hudless everywhere except a red UI pixel at display (7, 7), which must
            // reach the output.
            int withUi = GlTestContext.texture(GL_RGBA8, 8, 8, 0f, 0f, 1f, 1f);
            GlTestContext.set(withUi, 7, 7, 1f, 0f, 0f, 1f);
            int output = GlTestContext.texture(GL_RGBA8, 8, 8, 0f, 0f, 0f, 0f);
            effects.compositeHud(withUi, shared, output, size);
            assertArrayEquals(new float[] { 1f, 0f, 0f, 1f }, GlTestContext.pixel(output, 7, 7), EIGHT_BIT);
            // Display (3, 2) scales down by 2 to render texel (1, 1), the hand texel, so the
            // output takes the blue real frame instead of the green interpolated one.
            assertArrayEquals(new float[] { 0f, 0f, 1f, 1f }, GlTestContext.pixel(output, 3, 2), EIGHT_BIT,
                    "the hand pixel keeps the real frame");
            // An untouched pixel with no UI difference and no hand gets the green interpolated
            // frame.
            assertArrayEquals(new float[] { 0f, 1f, 0f, 1f }, GlTestContext.pixel(output, 0, 0), EIGHT_BIT);
        }
    }

    private static float[] rg(int texture, int x, int y) {
        float[] rgba = GlTestContext.pixel(texture, x, y);
        return new float[] { rgba[0], rgba[1] };
    }

    /** Frame-generation images made of plain textures: the native library that shares them is absent here. */
    private static SharedFrameGeneration images(int... textures) throws ReflectiveOperationException {
        // allocateInstance builds each object without running its constructor, and set then fills
        // the one private field that each object needs.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        var allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
        SharedFsrImages images = (SharedFsrImages) allocate.invoke(unsafe, SharedFsrImages.class);
        set(SharedFsrImages.class, images, "textures", textures);
        SharedFrameGeneration shared = (SharedFrameGeneration) allocate.invoke(unsafe, SharedFrameGeneration.class);
        set(SharedFrameGeneration.class, shared, "images", images);
        return shared;
    }

    /**
     * getDeclaredField only finds fields declared on type itself, so an inherited field name would
     * throw NoSuchFieldException.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
