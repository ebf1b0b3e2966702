/*
 * Replaces the matrix returned by Iris's DH getProjection with the one DhShaderTemporal derives
 * from it, on every call.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.DhShaderTemporal;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompat", remap = false)
abstract class IrisDhProjectionMixin {
	/**
	 * cancellable is required for setReturnValue to take effect at RETURN.
	 */
	@Inject(method = "getProjection(FF)Lorg/joml/Matrix4f;", at = @At("RETURN"), cancellable = true)
	private static void ralrefen$oneWorldJitter(float near, float far, CallbackInfoReturnable<Matrix4f> callback) {
		// Passes DH's shader projection through MC FSR's temporal adjustment.
		callback.setReturnValue(DhShaderTemporal.projection(callback.getReturnValue()));
	}
}
