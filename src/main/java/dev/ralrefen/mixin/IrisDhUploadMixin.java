/*
 * Brackets the LOD program's uniform fill. At HEAD, DhShaderTemporal.beforeRaster gets the program
 * and its id; at TAIL, capture records the projection and view that were passed in. Errors from
 * either call, including LinkageError, go to the pipeline's shaderFailure instead of escaping into
 * DH rendering.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.RalreFenClient;
import dev.ralrefen.render.DhShaderTemporal;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures Distant Horizons' matrices when its LOD program fills its uniforms. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.IrisLodRenderProgram", remap = false)
abstract class IrisDhUploadMixin {
	@Shadow private int id;

	@Inject(method = "fillUniformData", at = @At("HEAD"))
	private void ralrefen$transparentBracket(Matrix4fc projection, Matrix4fc view, int worldY, float tick, CallbackInfo callback) {
		try {
			DhShaderTemporal.beforeRaster(this, this.id);
		} catch (RuntimeException | LinkageError error) {
			RalreFenClient.PIPELINE.shaderFailure(error);
		}
	}

	@Inject(method = "fillUniformData", at = @At("TAIL"))
	private void ralrefen$actualRaster(Matrix4fc projection, Matrix4fc view, int worldY, float tick, CallbackInfo callback) {
		try {
			DhShaderTemporal.capture(projection, view, this.id);
		} catch (RuntimeException | LinkageError error) {
			RalreFenClient.PIPELINE.shaderFailure(error);
		}
	}
}
