// Stand-in only: runs the Iris pipeline at the stand-in game's frame points.
package net.irisshaders.iris;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.WorldRenderHooks;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;

final class IrisRenderHooks implements WorldRenderHooks.Listener {
	private final Camera camera = new Camera();

	private static IrisRenderingPipeline pipeline() {
		return Iris.getPipelineManager().getPipeline().orElse(null) instanceof IrisRenderingPipeline pipeline ? pipeline : null;
	}

	/** Builds the pipeline for the main target of this frame, rebuilding it when that target changed. */
	@Override
	public void beginLevel() {
		PipelineManager manager = Iris.getPipelineManager();
		RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		if (pipeline() != null && !pipeline().matches(main)) manager.destroyPipeline();
		if (Iris.getCurrentPack().isEmpty()) return;
		manager.preparePipeline(Iris.getCurrentDimension());
		DHCompat.checkFrame();
	}

	/**
	 * Captures the matrices the world was drawn with, then runs the composite passes. The game's
	 * projection maps depth to 0..1; the pack's gbuffer projection is OpenGL's -1..1, so its z row
	 * is twice the game's minus the w row.
	 */
	@Override
	public void levelRendered() {
		IrisRenderingPipeline pipeline = pipeline();
		if (pipeline == null) return;
		GameRenderer renderer = Minecraft.getInstance().gameRenderer;
		Matrix4f game = renderer.projectionMatrixBuffer().last();
		CapturedRenderingState.INSTANCE.setGbufferProjection(new Matrix4f(game)
				.m02(2 * game.m02() - game.m03())
				.m12(2 * game.m12() - game.m13())
				.m22(2 * game.m22() - game.m23())
				.m32(2 * game.m32() - game.m33()));
		CapturedRenderingState.INSTANCE.setGbufferModelView(
				renderer.gameRenderState().levelRenderState.cameraRenderState.viewRotationMatrix);
		pipeline.renderComposites();
	}

	@Override
	public void handRendered() {
		IrisRenderingPipeline pipeline = pipeline();
		if (pipeline == null) return;
		GameRenderer renderer = Minecraft.getInstance().gameRenderer;
		var level = renderer.gameRenderState().levelRenderState;
		CameraRenderState state = level.cameraRenderState;
		pipeline.getHandRenderer().renderSolid(state.viewRotationMatrix, level.worldPartialTicks, camera, state, renderer, pipeline);
		pipeline.getHandRenderer().renderTranslucent(state.viewRotationMatrix, level.worldPartialTicks, camera, state, renderer, pipeline);
	}

	@Override
	public void levelFinished() {
		IrisRenderingPipeline pipeline = pipeline();
		if (pipeline != null) pipeline.finishLevel();
	}

	@Override
	public void closed() {
		Iris.getPipelineManager().destroyPipeline();
	}
}
