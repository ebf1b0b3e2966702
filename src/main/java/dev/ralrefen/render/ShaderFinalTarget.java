/*
 * Single-method contract: callers restore shader display output without knowing the concrete
 * target.
 */
package dev.ralrefen.render;

/** Target whose shader display output can be restored. */
public interface ShaderFinalTarget {
    void ralrefen$restoreShaderDisplay();
}
