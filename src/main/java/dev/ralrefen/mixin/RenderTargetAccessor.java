/*
 * Gives read and write access to the color and depth textures of a vanilla RenderTarget and to
 * their texture views. Callers can use it to swap the GPU textures behind an existing target.
 */
package dev.ralrefen.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderTarget.class)
public interface RenderTargetAccessor {
	/**
	 * Each texture and its view are separate fields, and each setter changes only its own field,
	 * so replacing a texture also needs the matching view set to keep the pair consistent.
	 */
	@Accessor("colorTexture") GpuTexture ralrefen$getColor();
	@Accessor("colorTexture") void ralrefen$setColor(GpuTexture texture);
	@Accessor("colorTextureView") GpuTextureView ralrefen$getColorView();
	@Accessor("colorTextureView") void ralrefen$setColorView(GpuTextureView view);
	@Accessor("depthTexture") GpuTexture ralrefen$getDepth();
	@Accessor("depthTexture") void ralrefen$setDepth(GpuTexture texture);
	@Accessor("depthTextureView") GpuTextureView ralrefen$getDepthView();
	@Accessor("depthTextureView") void ralrefen$setDepthView(GpuTextureView view);
}
