/*
 * Before Iris reconnects Distant Horizons textures, compares DH's cached version with the Iris
 * depth version read from the main render target. On a mismatch it sets storedDepthTex to -1.
 */
package dev.ralrefen.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompatInternal", remap = false)
abstract class IrisDhDepthMixin {
	@Shadow private int cachedVersion;
	@Shadow private int storedDepthTex;

	@Inject(method = "reconnectDHTextures", at = @At("HEAD"))
	private void ralrefen$invalidateDhDepth(int depthTexture, CallbackInfo ci) {
		// The main render target must carry the IrisRenderTargetAccessor mixin, or this cast
		// throws.
		IrisRenderTargetAccessor target = (IrisRenderTargetAccessor)
				Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// A changed Iris depth version drops DH's stored depth texture.
		if (cachedVersion != target.ralrefen$getIrisDepthVersion()) storedDepthTex = -1;
	}
}
