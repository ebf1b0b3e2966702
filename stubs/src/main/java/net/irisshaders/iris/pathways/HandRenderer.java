// Stand-in for Iris's HandRenderer: brings the game's first-person hand into the pack's colour buffer.
package net.irisshaders.iris.pathways;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;

public final class HandRenderer {
	/**
	 * This draws nothing itself and only copies the main target, while Iris's HandRenderer renders
	 * the hand itself.
	 */
	public void renderSolid(Matrix4fc view, float tickDelta, Camera camera, CameraRenderState cameraRenderState,
			GameRenderer gameRenderer, WorldRenderingPipeline pipeline) {
		((IrisRenderingPipeline) pipeline).copyHand();
	}

	public void renderTranslucent(Matrix4fc view, float tickDelta, Camera camera, CameraRenderState cameraRenderState,
			GameRenderer gameRenderer, WorldRenderingPipeline pipeline) {
		((IrisRenderingPipeline) pipeline).copyHand();
	}
}
