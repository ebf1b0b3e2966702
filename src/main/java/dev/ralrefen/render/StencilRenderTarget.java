/*
 * Declares a query for whether a stencil is enabled and a call that enables it.
 */
package dev.ralrefen.render;

public interface StencilRenderTarget {
    boolean ralrefen$isStencilEnabled();

    void ralrefen$enableStencil();
}
