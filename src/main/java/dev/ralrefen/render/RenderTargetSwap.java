/*
 * Exchanges the GPU storage behind two RenderTarget objects in place through the
 * RenderTargetAccessor mixin. The color and depth textures, their views, and the width and height
 * all trade sides. Because every field moves, calling swap twice on the same pair restores the
 * original state.
 */
package dev.ralrefen.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralrefen.mixin.RenderTargetAccessor;

import net.fabricmc.loader.api.FabricLoader;

public final class RenderTargetSwap {
    private RenderTargetSwap() {}

    public static void swap(RenderTarget first, RenderTarget second) {
        var firstAccess = (RenderTargetAccessor) first;
        var secondAccess = (RenderTargetAccessor) second;
        // All four of first's handles are saved before any setter runs, because the setters below
        // overwrite them.
        GpuTexture colorTexture = firstAccess.ralrefen$getColor();
        GpuTextureView colorView = firstAccess.ralrefen$getColorView();
        GpuTexture depthTexture = firstAccess.ralrefen$getDepth();
        GpuTextureView depthView = firstAccess.ralrefen$getDepthView();
        firstAccess.ralrefen$setColor(secondAccess.ralrefen$getColor());
        firstAccess.ralrefen$setColorView(secondAccess.ralrefen$getColorView());
        firstAccess.ralrefen$setDepth(secondAccess.ralrefen$getDepth());
        firstAccess.ralrefen$setDepthView(secondAccess.ralrefen$getDepthView());
        secondAccess.ralrefen$setColor(colorTexture);
        secondAccess.ralrefen$setColorView(colorView);
        secondAccess.ralrefen$setDepth(depthTexture);
        secondAccess.ralrefen$setDepthView(depthView);

        // The sizes travel with the textures, so each object's width and height still describe the
        // storage it now holds.
        int width = first.width;
        int height = first.height;
        first.width = second.width;
        first.height = second.height;
        second.width = width;
        second.height = height;
        // Both targets now hold different textures, so Iris' attachment state for them is stale.
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            IrisAccess.invalidateAttachments(first);
            IrisAccess.invalidateAttachments(second);
        }
    }
}
