/*
 * Checks TemporalJitter at one 1920×1080 QUALITY size, whose render size the projection test
 * expects to be 1280×720: the phase count, one full cycle of Halton offsets, refusal of negative
 * frames, and a projection shift that unjitter undoes.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class TemporalJitterTest {
    private static final RenderSize SIZE = RenderSize.of(1920, 1080, Quality.QUALITY);

    @Test
    void phaseCountGrowsWithTheSquareOfTheWidthRatio() {
        // 8 × (1920 / 1280)² = 8 × 2.25 = 18; with equal sizes the ratio is 1, which leaves 8.
        assertEquals(18, TemporalJitter.phaseCount(SIZE));
        assertEquals(8, TemporalJitter.phaseCount(new RenderSize(854, 480, 854, 480)));
    }

    @Test
    void offsetsAreHaltonDistinctInRangeAndRepeatEachCycle() {
        int phases = TemporalJitter.phaseCount(SIZE);
        // Frame 0 is the Halton point (1/2, 1/3) moved by -0.5, so x is exactly 0 and y is -1/6.
        assertEquals(new TemporalJitter.Offset(0f, 1f / 3f - 0.5f), TemporalJitter.offset(0, SIZE));
        var seen = new HashSet<TemporalJitter.Offset>();
        for (int frame = 0; frame < phases; frame++) {
            var offset = TemporalJitter.offset(frame, SIZE);
            assertTrue(offset.x() >= -0.5f && offset.x() < 0.5f && offset.y() >= -0.5f && offset.y() < 0.5f, offset::toString);
            // A false from add would mean two frames of one cycle share an offset; this relies on
            // Offset's record equality.
            assertTrue(seen.add(offset), offset::toString);
            assertEquals(offset, TemporalJitter.offset(frame + phases, SIZE));
        }
    }

    @Test
    void negativeFrameIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> TemporalJitter.offset(-1, SIZE));
    }

    @Test
    void projectionShiftsNdcByTheSubpixelOffsetAndUnjitterRestoresIt() {
        var projection = new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, 1000f);
        var offset = new TemporalJitter.Offset(0.25f, -0.375f);
        var point = new Vector4f(3f, -2f, -40f, 1f);
        var plain = projection.transform(new Vector4f(point));
        var jittered = TemporalJitter.projection(projection, offset, SIZE).transform(new Vector4f(point));
        // NDC spans 2 units over 1280 pixels, so 0.25 pixel moves x/w by 2 × 0.25 / 1280; y moves
        // down by 2 × 0.375 / 720, and depth does not move at all.
        assertEquals(plain.x / plain.w + 2f * 0.25f / 1280f, jittered.x / jittered.w, 1e-6f);
        assertEquals(plain.y / plain.w - 2f * 0.375f / 720f, jittered.y / jittered.w, 1e-6f);
        assertEquals(plain.z / plain.w, jittered.z / jittered.w, 1e-6f);
        var restored = TemporalJitter.unjitter(TemporalJitter.projection(projection, offset, SIZE), offset, SIZE);
        assertTrue(restored.equals(projection, 1e-6f));
    }
}
