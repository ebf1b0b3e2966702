/*
 * Brackets both solid and translucent hand rendering in Iris with IrisShaderTemporal.beforeHand
 * and afterHand, so temporal state can treat hand draws separately from the world. Both methods
 * share one wrapper because they take the same parameters.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralrefen.render.IrisShaderTemporal;

import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.HandRenderer", remap = false)
abstract class IrisHandCoverageMixin {
	@WrapMethod(method = {"renderSolid", "renderTranslucent"})
	private void ralrefen$localCoverage(Matrix4fc view, float tickDelta, Camera camera,
			CameraRenderState cameraRenderState, GameRenderer gameRenderer,
			WorldRenderingPipeline pipeline, Operation<Void> original) {
		IrisShaderTemporal.beforeHand();
		original.call(view, tickDelta, camera, cameraRenderState, gameRenderer, pipeline);
		// Runs only when the wrapped call returns normally, because the call is not inside a
		// finally block.
		IrisShaderTemporal.afterHand();
	}
}
