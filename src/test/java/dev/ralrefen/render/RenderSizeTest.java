/*
 * Tests RenderSize.of, which builds the render size by dividing each display dimension by the
 * quality's scale and truncating, and never goes below one pixel. It also tests the checks on a
 * zero display dimension, a null quality, and a render size larger than the display.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RenderSizeTest {
    @Test
    void eachQualityDividesTheDisplayByItsScaleTruncating() {
        assertEquals(new RenderSize(1476, 830, 1920, 1080), RenderSize.of(1920, 1080, Quality.ULTRA_QUALITY));
        assertEquals(new RenderSize(1280, 720, 1920, 1080), RenderSize.of(1920, 1080, Quality.QUALITY));
        // For example, 1920 / 1.7 = 1129.4 and 1080 / 1.7 = 635.3, which truncate to 1129 by 635.
        assertEquals(new RenderSize(1129, 635, 1920, 1080), RenderSize.of(1920, 1080, Quality.BALANCED));
        assertEquals(new RenderSize(960, 540, 1920, 1080), RenderSize.of(1920, 1080, Quality.PERFORMANCE));
    }

    @Test
    void onePixelOutputStillRendersOnePixel() {
        // Dividing by 2 gives 0.5, which would truncate to zero, so the result is raised to one
        // pixel.
        assertEquals(new RenderSize(1, 1, 1, 1), RenderSize.of(1, 1, Quality.PERFORMANCE));
    }

    @Test
    void emptyOutputMissingQualityAndRenderLargerThanDisplayAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> RenderSize.of(0, 480, Quality.QUALITY));
        assertThrows(NullPointerException.class, () -> RenderSize.of(854, 480, null));
        // The constructor refuses a render width of 855 against a display width of 854.
        assertThrows(IllegalArgumentException.class, () -> new RenderSize(855, 480, 854, 480));
    }
}
