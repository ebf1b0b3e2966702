/*
 * Lets callers reach an IrisFinalPassAccess through any implementer, using one accessor.
 */
package dev.ralrefen.render;

import dev.ralrefen.mixin.IrisFinalPassAccess;

/** Iris hierarchy view for final-pass pairing. */
public interface ShaderFinalPass {
    IrisFinalPassAccess ralrefen$finalPass();
}
