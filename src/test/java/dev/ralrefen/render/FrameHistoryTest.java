/*
 * Tests FrameHistory.advance, which returns whether the previous frame's history may be reused for
 * a frame with the given render size, world object, camera position and nanosecond time. It
 * refuses a changed size or world, zero or more than 250 ms elapsed, a move of more than 16 units,
 * and a null world or non-finite position. Every call records its frame whatever it returns, so
 * the next call compares against it.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameHistoryTest {
    private static final RenderSize SIZE = RenderSize.of(854, 480, Quality.QUALITY);
    /**
     * One millisecond in nanoseconds, the time unit advance takes.
     */
    private static final long MS = 1_000_000L;
    /**
     * A distinct new Object counts as another world, because Object equality is identity.
     */
    private final Object world = new Object();

    /** A history whose last frame is SIZE in world at the origin at time 1 s. */
    private FrameHistory primed() {
        var history = new FrameHistory();
        assertFalse(history.advance(SIZE, world, 0, 0, 0, 1000 * MS), "the first frame has no history");
        return history;
    }

    @Test
    void nextFrameWithin250msAnd16UnitsUsesHistory() {
        // Exactly 250 ms and exactly 16 units are both accepted, so both limits are inclusive.
        assertTrue(primed().advance(SIZE, world, 16, 0, 0, 1250 * MS));
    }

    @Test
    void changedSizeWorldTimeOrLargeMoveDropsHistory() {
        assertFalse(primed().advance(RenderSize.of(854, 480, Quality.BALANCED), world, 0, 0, 0, 1016 * MS));
        assertFalse(primed().advance(SIZE, new Object(), 0, 0, 0, 1016 * MS));
        // The same timestamp means zero elapsed time, which is refused like a gap of 251 ms.
        assertFalse(primed().advance(SIZE, world, 0, 0, 0, 1000 * MS));
        assertFalse(primed().advance(SIZE, world, 0, 0, 0, 1251 * MS));
        // A move of (12, 0, 12) is about 16.97 units, just over the 16-unit limit.
        assertFalse(primed().advance(SIZE, world, 12, 0, 12, 1016 * MS));
    }

    @Test
    void missingWorldOrNonFinitePositionResetsHistory() {
        var history = primed();
        // A null world clears the history, so even an unchanged frame at 1032 ms has nothing to
        // compare with.
        assertFalse(history.advance(SIZE, null, 0, 0, 0, 1016 * MS));
        assertFalse(history.advance(SIZE, world, 0, 0, 0, 1032 * MS), "history was reset");
        assertFalse(history.advance(SIZE, world, Double.NaN, 0, 0, 1048 * MS));
        assertFalse(history.advance(SIZE, world, 0, 0, 0, 1064 * MS), "history was reset");
    }

    @Test
    void framesAfterARejectedOneCompareAgainstIt() {
        var history = primed();
        // The 100-unit jump is refused but still stored, so the next frame at the same place, 16
        // ms later, passes.
        assertFalse(history.advance(SIZE, world, 100, 0, 0, 1016 * MS));
        assertTrue(history.advance(SIZE, world, 100, 0, 0, 1032 * MS));
    }
}
