/*
 * Passes each main or alternate texture id that an Iris render target returns through
 * IrisShaderTemporal.texture, together with the target and a flag for which texture it is.
 * Whatever id that call returns replaces Iris's value.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.IrisShaderTemporal;

import net.irisshaders.iris.targets.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the temporal tail substitute the texture ids handed out by Iris render targets. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTarget", remap = false)
abstract class IrisTailTextureMixin {
	@Inject(method = "getMainTexture", at = @At("RETURN"), cancellable = true)
	private void ralrefen$main(CallbackInfoReturnable<Integer> ci) {
		// The cast through Object is needed because the mixin class is not a RenderTarget at
		// compile time; the original id is read as a primitive int.
		ci.setReturnValue(IrisShaderTemporal.texture((RenderTarget)(Object)this,
			false, ci.getReturnValueI()));
	}

	@Inject(method = "getAltTexture", at = @At("RETURN"), cancellable = true)
	private void ralrefen$alt(CallbackInfoReturnable<Integer> ci) {
		// The true flag marks the alternate texture, so the same target can have different
		// substitutes for main and alt.
		ci.setReturnValue(IrisShaderTemporal.texture((RenderTarget)(Object)this,
			true, ci.getReturnValueI()));
	}
}
