/*
 * Decides whether Iris may write its shader pack option file. On each external shaderpack load it
 * records whether the user queued option changes or asked for a reset. When Iris later tries to
 * update the config file, IrisShaderTemporal is asked, with that flag, whether to cancel the
 * write.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.render.IrisShaderTemporal;

import net.irisshaders.iris.Iris;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
abstract class IrisOptionSaveMixin {
	/**
	 * Static because both injected methods are static. It holds the value from the most recent
	 * shaderpack load until the next one.
	 */
	@Unique private static boolean ralrefen$userChangedOptions;

	@Inject(method = "loadExternalShaderpack", at = @At("HEAD"))
	private static void ralrefen$captureSaveIntent(CallbackInfoReturnable<Boolean> cir) {
		// True when the option queue has entries or a reset was requested; for example, an empty
		// queue with no reset gives false.
		ralrefen$userChangedOptions = !Iris.getShaderPackOptionQueue().isEmpty()
			|| Iris.shouldResetShaderPackOptionsOnNextReload();
	}

	@Inject(method = "tryUpdateConfigPropertiesFile", at = @At("HEAD"), cancellable = true)
	private static void ralrefen$noTransientSave(CallbackInfo ci) {
		if (IrisShaderTemporal.suppressOptionSave(ralrefen$userChangedOptions)) ci.cancel();
	}
}
