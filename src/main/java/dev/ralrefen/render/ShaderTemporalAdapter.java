/*
 * Defines the hooks that a shader integration may override. NONE keeps every default: no active
 * pack, a fixed ineligibility message, a null prepare result, nothing pending and a reactive value
 * of 0, while all other calls do nothing.
 */
package dev.ralrefen.render;

import org.joml.Matrix4fc;

/// Hooks for a shader-loader integration; the defaults do nothing.
public interface ShaderTemporalAdapter {
    ShaderTemporalAdapter NONE = new ShaderTemporalAdapter() { };

    default boolean activePack() { return false; }
    default String eligibility() { return "No supported shader adapter"; }
    default String prepare(final boolean active, final RenderSize size) { return null; }
    default void configurationChanged(final boolean active) { }
    default void endFrame() { }
    default void release() { }
    default boolean pending() { return false; }
    default int reactive() { return 0; }
    default void worldProjection(final Matrix4fc projection) { }
}
