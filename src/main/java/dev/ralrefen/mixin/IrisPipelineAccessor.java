/*
 * Exposes the render targets and composite renderer that an Iris rendering pipeline holds
 * privately, so temporal code can read pipeline buffers directly.
 */
package dev.ralrefen.mixin;

import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public interface IrisPipelineAccessor {
	@Accessor("renderTargets")
	RenderTargets ralrefen$getTargets();

	@Accessor("compositeRenderer")
	CompositeRenderer ralrefen$compositeRenderer();
}
