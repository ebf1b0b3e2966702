/*
 * Tests the static checks in OculusBufferBudget. acceptsRenderer takes a flag and a version
 * string. availableBytes may raise a byte estimate from four free-memory figures given in KiB,
 * used only when the flag is set and all four figures are valid. requireAllocatedBytes insists
 * that a positive request was allocated in full.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OculusBufferBudgetTest {
    @Test
    void onlyTheKnownRendererVersionsAreAccepted() {
        // Each version string is accepted only together with its own flag value; swapping the flag
        // refuses it.
        assertTrue(OculusBufferBudget.acceptsRenderer(false, "1.8.8+mc1.21.1"));
        assertTrue(OculusBufferBudget.acceptsRenderer(true, "1.8.0"));
        assertFalse(OculusBufferBudget.acceptsRenderer(true, "1.8.8+mc1.21.1"));
        assertFalse(OculusBufferBudget.acceptsRenderer(false, "1.8.9+mc1.21.1"));
    }

    @Test
    void atiFreeMemoryRaisesTheBudgetByTheLargerPoolCappedAtItsLargestBlock() {
        // The figures form two pools: 4096 free with a 2048 largest block, and 8192 free with a
        // 3072 largest block. The larger pool, 8192, is capped at its block, so 3072 KiB =
        // 3,145,728 bytes replaces the 1024-byte estimate. In the next line, an estimate of 2^40
        // bytes is already larger and is kept.
        assertEquals(3072L * 1024, OculusBufferBudget.availableBytes(1024, true, new int[] {4096, 2048, 8192, 3072}));
        assertEquals(1L << 40, OculusBufferBudget.availableBytes(1L << 40, true, new int[] {4096, 2048, 0, 0}));
    }

    @Test
    void missingOrBadAtiFiguresKeepTheOriginalEstimate() {
        // The estimate is kept when the flag is off, the array is null, it has only two entries,
        // or it holds a negative figure.
        assertEquals(7, OculusBufferBudget.availableBytes(7, false, new int[] {4096, 4096, 4096, 4096}));
        assertEquals(7, OculusBufferBudget.availableBytes(7, true, null));
        assertEquals(7, OculusBufferBudget.availableBytes(7, true, new int[] {4096, 4096}));
        assertEquals(7, OculusBufferBudget.availableBytes(7, true, new int[] {-1, 4096, 4096, 0}));
    }

    @Test
    void allocationMustReportExactlyThePositiveRequestedSize() {
        assertDoesNotThrow(() -> OculusBufferBudget.requireAllocatedBytes(4096, 4096));
        // Reporting zero bytes fails, and so does a zero request even when the report matches it.
        assertThrows(IllegalStateException.class, () -> OculusBufferBudget.requireAllocatedBytes(4096, 0));
        assertThrows(IllegalStateException.class, () -> OculusBufferBudget.requireAllocatedBytes(0, 0));
    }
}
