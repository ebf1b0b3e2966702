// Stand-in for Iris's view of the game's RenderTarget: how often its depth and colour textures were recreated.
package net.irisshaders.iris.targets;

public interface Blaze3dRenderTargetExt {
	int iris$getDepthBufferVersion();

	int iris$getColorBufferVersion();
}
