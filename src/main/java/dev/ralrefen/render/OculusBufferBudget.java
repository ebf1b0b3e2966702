/*
 * Holds static helpers for the Iris mixins: a renderer version filter, a free-memory estimate and
 * a check on allocation size.
 */
package dev.ralrefen.render;

public final class OculusBufferBudget {
    private OculusBufferBudget() {
    }

    /**
     * Only exact string matches count: Oculus must be 1.8.0, and any other renderer must be one of
     * the two listed versions.
     */
    public static boolean acceptsRenderer(boolean oculus, String version) {
        return oculus ? "1.8.0".equals(version) : "1.7.6+mc1.20.1".equals(version) || "1.8.8+mc1.21.1".equals(version);
    }

    /**
     * Example: with {4096, 2048, 0, 0}, the first pair gives min(4096, 2048) × 1024 = 2097152
     * bytes and the second pair gives 0. The result is max(originalBytes, 2097152).
     */
    public static long availableBytes(long originalBytes, boolean atiMemoryInfo, int[] atiFreeMemoryKiB) {
        if (!atiMemoryInfo || atiFreeMemoryKiB == null || atiFreeMemoryKiB.length != 4) {
            return originalBytes;
        }
        long atiFreeBytes = Math.max(blockBytes(atiFreeMemoryKiB[0], atiFreeMemoryKiB[1]), blockBytes(atiFreeMemoryKiB[2], atiFreeMemoryKiB[3]));
        return atiFreeBytes > 0 ? Math.max(originalBytes, atiFreeBytes) : originalBytes;
    }

    private static long blockBytes(int blockKiB, int largestBlockKiB) {
        // A non-positive field means that pair contributes nothing.
        if (blockKiB <= 0 || largestBlockKiB <= 0) {
            return 0;
        }
        return Math.multiplyExact((long) Math.min(blockKiB, largestBlockKiB), 1024L);
    }

    public static void requireAllocatedBytes(long requestedBytes, long reportedBytes) {
        // This throws when the request is zero or negative, or when the driver's reported size
        // differs by any amount.
        if (requestedBytes <= 0 || reportedBytes != requestedBytes) {
            throw new IllegalStateException("Oculus SSBO allocation failed: requested " + requestedBytes + " bytes, GL_BUFFER_SIZE reports " + reportedBytes + " bytes");
        }
    }
}
