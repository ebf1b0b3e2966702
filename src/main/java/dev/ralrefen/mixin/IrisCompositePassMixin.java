/*
 * Brackets each Iris composite pass's setupState. IrisShaderTemporal.beforePass sees the pass
 * before its state is set up and bindPass sees it afterwards, both with the pass cast to
 * IrisCompositePassAccess.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.IrisShaderTemporal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks the state setup of each Iris composite pass for MC FSR temporal handling. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer$Pass", remap = false)
abstract class IrisCompositePassMixin {
	@Inject(method = "setupState", at = @At("HEAD"))
	private void ralrefen$boundary(CallbackInfo ci) {
		IrisShaderTemporal.beforePass((IrisCompositePassAccess) this);
	}

	/**
	 * RETURN fires at every return point, so bindPass always follows the completed setup.
	 */
	@Inject(method = "setupState", at = @At("RETURN"))
	private void ralrefen$tailFramebuffer(CallbackInfo ci) {
		IrisShaderTemporal.bindPass((IrisCompositePassAccess) this);
	}
}
