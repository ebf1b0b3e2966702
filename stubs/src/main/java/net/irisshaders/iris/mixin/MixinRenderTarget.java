// Stand-in for Iris's mixin on the game's RenderTarget: counts each recreation of its textures.
package net.irisshaders.iris.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTarget.class)
public abstract class MixinRenderTarget implements Blaze3dRenderTargetExt {
	private int iris$depthBufferVersion;
	private int iris$colorBufferVersion;

	@Inject(method = "createBuffers", at = @At("RETURN"))
	private void iris$newBuffers(int width, int height, CallbackInfo ci) {
		iris$depthBufferVersion++;
		iris$colorBufferVersion++;
	}

	@Override
	public int iris$getDepthBufferVersion() { return iris$depthBufferVersion; }

	@Override
	public int iris$getColorBufferVersion() { return iris$colorBufferVersion; }
}
