/*
 * Exposes the final-pass renderer held privately by an Iris rendering pipeline, so callers can
 * reach it starting from the pipeline instance.
 */
package dev.ralrefen.mixin;

import net.irisshaders.iris.pipeline.FinalPassRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public interface IrisFinalPipelineAccess {
	@Accessor("finalPassRenderer")
	FinalPassRenderer ralrefen$finalRenderer();
}
