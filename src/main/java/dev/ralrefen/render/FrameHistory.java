/*
 * Decides whether a frame continues the last one: same size and world, a short positive time step
 * and a small move.
 */
package dev.ralrefen.render;

import java.util.Objects;

public final class FrameHistory {
    private RenderSize size;
    private Object world;
    private double x, y, z;
    private long time;

    public boolean advance(RenderSize nextSize, Object nextWorld,
                           double nextX, double nextY, double nextZ, long nextTime) {
        if (nextSize == null || nextWorld == null
                || !Double.isFinite(nextX) || !Double.isFinite(nextY) || !Double.isFinite(nextZ)) {
            // Bad input clears state, so the next valid call also returns false.
            reset(); return false;
        }
        double dx = nextX - x, dy = nextY - y, dz = nextZ - z;
        long elapsed = nextTime - time;
        // Squared distance must be at most 256, a move of 16; moving 10 on each axis gives 300 and
        // fails.
        boolean ready = nextSize.equals(size) && Objects.equals(nextWorld, world)
                && elapsed > 0 && elapsed <= 250_000_000L
                && dx * dx + dy * dy + dz * dz <= 256.0;
        // Stored even when not ready, so the next call compares against this frame.
        size = nextSize; world = nextWorld; x = nextX; y = nextY; z = nextZ; time = nextTime;
        return ready;
    }

    public void reset() {
        size = null; world = null;
    }
}
