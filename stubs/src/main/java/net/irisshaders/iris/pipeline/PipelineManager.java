// Stand-in for Iris's PipelineManager: builds the pipeline of the loaded pack once and keeps it.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;

public final class PipelineManager {
	private WorldRenderingPipeline pipeline;

	public Optional<WorldRenderingPipeline> getPipeline() { return Optional.ofNullable(pipeline); }

	/**
	 * Builds the pipeline at the size of the game's current main target, unless one is live. A
	 * pipeline that cannot be built becomes Iris's stored error, and no other is tried until the
	 * pack is loaded again.
	 */
	public WorldRenderingPipeline preparePipeline(String dimension) {
		if (pipeline == null && Iris.getCurrentPack().isPresent() && Iris.getStoredError().isEmpty()) {
			RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			try {
				pipeline = new IrisRenderingPipeline(Iris.getCurrentPack().get(), main.width, main.height,
						main.getDepthTexture());
			} catch (RuntimeException e) {
				Iris.pipelineFailed(e);
			}
		}
		return pipeline;
	}

	public void destroyPipeline() {
		if (pipeline == null) return;
		WorldRenderingPipeline destroyed = pipeline;
		pipeline = null;
		destroyed.destroy();
	}
}
