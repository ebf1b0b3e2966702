/*
 * Upscales an 8x8 render to a 16x16 display with FsrUpscaler. It checks that a flat colour
 * survives exactly. It also checks that a vertical step edge stays flat away from the seam,
 * crosses 0.5 between display pixels 7 and 8, and gets steeper when the sharpening argument rises
 * from 0 to 1.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL45C.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FsrUpscalerTest {
    private static GlTestContext gl;

    @BeforeAll static void open() { gl = new GlTestContext(); }
    @AfterAll static void close() { gl.close(); }

    @Test
    void upscalesToDisplaySizeKeepingFlatColourAndEdgesAndSharpens() {
        RenderSize size = new RenderSize(8, 8, 16, 16);
        // Row-major texels, so i % 8 is the column: columns 0 to 3 are 0.2 grey and columns 4 to 7
        // are 0.8 grey, all opaque.
        float[] edge = new float[8 * 8 * 4];
        for (int i = 0; i < 64; i++) {
            float value = i % 8 < 4 ? 0.2f : 0.8f;
            edge[i * 4] = edge[i * 4 + 1] = edge[i * 4 + 2] = value;
            edge[i * 4 + 3] = 1f;
        }
        try (FsrUpscaler upscaler = new FsrUpscaler(size)) {
            int flat = GlTestContext.texture(GL_RGBA8, 8, 8, 0.4f, 0.6f, 0.2f, 1f);
            // Pre-filled with magenta so that any display pixel the upscaler failed to write would
            // break the flat-colour check.
            int output = GlTestContext.texture(GL_RGBA8, 16, 16, 1f, 0f, 1f, 1f);
            upscaler.upscale(flat, output, 0.8f);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
                assertArrayEquals(new float[] { 0.4f, 0.6f, 0.2f, 1f }, GlTestContext.pixel(output, x, y), 1.01f / 255);

            int step = GlTestContext.texture(GL_RGBA8, 8, 8, edge);
            // The same input is run twice into one output, so each row must be copied out before
            // the next upscale overwrites it.
            float[] soft = row(upscaler, step, output, 0f), sharp = row(upscaler, step, output, 1f);
            for (int x = 0; x < 16; x++) {
                // Only display pixels 6 to 9 may blend; further out they must equal the flat side
                // within one 8-bit step.
                if (x < 6) assertEquals(0.2f, soft[x], 1.01f / 255);
                if (x > 9) assertEquals(0.8f, soft[x], 1.01f / 255);
            }
            // The input edge lies between render texels 3 and 4, so between display pixels 7 and 8.
            assertTrue(soft[7] < 0.5f && soft[8] > 0.5f);
            // Sharpening 1 must push pixel 7 darker and pixel 8 brighter than sharpening 0 does.
            assertTrue(sharp[7] < soft[7] && sharp[8] > soft[8], "more sharpness steepens the edge");
            glDeleteTextures(new int[] { flat, output, step });
        }
    }

    /**
     * Upscales, then reads the red channel of display row 5 for all sixteen columns.
     */
    private static float[] row(FsrUpscaler upscaler, int input, int output, float sharpening) {
        upscaler.upscale(input, output, sharpening);
        float[] red = new float[16];
        for (int x = 0; x < 16; x++) red[x] = GlTestContext.pixel(output, x, 5)[0];
        return red;
    }
}
