/*
 * Lets render targets be used as StencilRenderTarget by reading their stencilEnabled field and
 * calling their enableStencil method under those exact unmapped names.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.StencilRenderTarget;

import net.minecraft.class_276;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the stencil state of a render target. */
@Mixin(class_276.class)
public interface OculusStencilTargetAccessor extends StencilRenderTarget {
    @Override
    @Accessor(value = "stencilEnabled", remap = false)
    boolean ralrefen$isStencilEnabled();

    @Override
    @Invoker(value = "enableStencil", remap = false)
    void ralrefen$enableStencil();
}
