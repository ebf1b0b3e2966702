/*
 * Captures the pass object that a lambda in the Iris final-pass renderer's constructor returns,
 * and exposes it through ShaderFinalPass. It also brackets final-pass rendering with
 * IrisShaderTemporal calls: one at the start and one just before the render target is reset.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.IrisShaderTemporal;
import dev.ralrefen.render.ShaderFinalPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.FinalPassRenderer", remap = false)
abstract class IrisFinalTargetMixin implements ShaderFinalPass {
	/**
	 * Stays null until the constructor lambda has returned, so callers of the getter can see null
	 * on a renderer whose lambda has not yet run.
	 */
	@Unique private IrisFinalPassAccess ralrefen$finalPass;

	@Override public IrisFinalPassAccess ralrefen$finalPass() { return ralrefen$finalPass; }

	/**
	 * Each return of the lambda overwrites the field, so if it runs more than once only the last
	 * pass object is kept.
	 */
	@Inject(method = "lambda$new$0", at = @At("RETURN"))
	private void ralrefen$captureFinal(CallbackInfoReturnable<Object> cir) {
		ralrefen$finalPass = (IrisFinalPassAccess) cir.getReturnValue();
	}

	@Inject(method = "renderFinalPass", at = @At("HEAD"))
	private void ralrefen$displayTarget(CallbackInfo ci) { IrisShaderTemporal.beforeFinal(); }

	/**
	 * Fires immediately before each resetRenderTarget call inside renderFinalPass, so it runs
	 * after the final scene has been drawn and before targets are reset.
	 */
	@Inject(method = "renderFinalPass", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/pipeline/FinalPassRenderer;resetRenderTarget(Lnet/irisshaders/iris/targets/RenderTarget;)V"))
	private void ralrefen$releaseFinalRead(CallbackInfo ci) { IrisShaderTemporal.afterFinalScene(); }
}
