/*
 * Replaces the projection matrix passed to the shader mod's setGbufferProjection before its body
 * runs, so the stored value is whatever the client pipeline's shaderProjection returns; @Pseudo
 * lets loading proceed when that class is absent.
 */
package dev.ralrefen.mixin;

import dev.ralrefen.RalreFenClient;

import net.minecraft.class_1159;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net/coderbot/iris/uniforms/CapturedRenderingState", remap = false)
abstract class IrisCapturedProjectionMixin {
	@ModifyVariable(method = "setGbufferProjection", at = @At("HEAD"), argsOnly = true)
	private class_1159 ralrefen$projection(class_1159 original) {
		return RalreFenClient.PIPELINE.shaderProjection(original);
	}
}
