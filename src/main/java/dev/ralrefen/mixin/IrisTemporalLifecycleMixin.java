/*
 * Notifies IrisShaderTemporal at the start of an Iris rendering pipeline's destroy, before the
 * rest of that method runs, so temporal resources tied to that pipeline can be released.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.IrisShaderTemporal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
abstract class IrisTemporalLifecycleMixin {
	@Inject(method = "destroy", at = @At("HEAD"))
	private void ralrefen$destroyOwnedTail(CallbackInfo ci) {
		// At runtime this is the Iris pipeline being destroyed, which tells IrisShaderTemporal
		// which pipeline's resources to drop.
		IrisShaderTemporal.pipelineDestroyed(this);
	}
}
