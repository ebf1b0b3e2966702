/*
 * Enlarges the dispatch size that the Iris color-space compute converter uses, but only while it
 * processes one texture and only when the pipeline reports that a shader world was presented. In
 * that case it uses the main display target's size instead of the converter's own. The stored size
 * is put back after every call, whether it returns or throws.
 */
package dev.ralrefen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.ralrefen.RalreFenClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.colorspace.ColorSpaceComputeConverter", remap = false)
abstract class IrisDisplayColorSpaceMixin {
	@Shadow private int width;
	@Shadow private int height;

	@WrapMethod(method = "process")
	private void ralrefen$displayDispatch(GlTexture target, Operation<Void> original) {
		int oldWidth = width;
		int oldHeight = height;
		if (RalreFenClient.PIPELINE.shaderWorldPresented()) {
			RenderTarget display = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			// Rounds up to the next multiple of 8, so 1917 becomes (1917 + 7) / 8 * 8 = 1920,
			// while an exact 1920 stays 1920.
			width = (display.width + 7) / 8 * 8;
			height = (display.height + 7) / 8 * 8;
		}
		try {
			original.call(target);
		} finally {
			width = oldWidth;
			height = oldHeight;
		}
	}
}
