/*
 * Reads and writes the depth and color buffer version counters that Iris stores on vanilla
 * RenderTarget instances. This lets outside code check or change those counters after swapping the
 * textures behind a target.
 */
package dev.ralrefen.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = RenderTarget.class, priority = 900, remap = false)
public interface IrisRenderTargetAccessor {
	@Accessor("iris$depthBufferVersion")
	int ralrefen$getIrisDepthVersion();

	@Accessor("iris$depthBufferVersion")
	void ralrefen$setIrisDepthVersion(int version);

	@Accessor("iris$colorBufferVersion")
	int ralrefen$getIrisColorVersion();

	@Accessor("iris$colorBufferVersion")
	void ralrefen$setIrisColorVersion(int version);
}
