// Stand-in for Iris's public API: whether a shader pack is in use and which pass is rendering.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
	private static final IrisApi INSTANCE = new IrisApi();

	private IrisApi() {}

	public static IrisApi getInstance() { return INSTANCE; }

	public boolean isShaderPackInUse() { return Iris.getCurrentPack().isPresent(); }

	/** The stand-in pipeline has no shadow pass. */
	public boolean isRenderingShadowPass() { return false; }

	/** The stand-in pipeline keeps the game's depth convention. */
	public boolean isReverseZDuringShaders() { return false; }
}
