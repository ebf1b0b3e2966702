// Stand-in for Iris's IrisRenderingPipeline: a loaded pack's targets, passes and buffers at one size.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.pathways.HandRenderer;
import net.irisshaders.iris.pathways.colorspace.ColorSpaceComputeConverter;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL45C;

public final class IrisRenderingPipeline implements WorldRenderingPipeline {
	private final RenderTargets renderTargets;
	private final CompositeRenderer compositeRenderer;
	private final FinalPassRenderer finalPassRenderer;
	private final HandRenderer handRenderer = new HandRenderer();
	private final ColorSpaceComputeConverter colorSpaceConverter;
	private final ShaderStorageBufferHolder shaderStorageBuffers;
	private final DHCompat dhCompat;
	private final int vertexArray = GL45C.glCreateVertexArrays();

	/** The pack's buffer objects are allocated first, so a pack over the memory budget builds nothing else. */
	public IrisRenderingPipeline(ShaderPack pack, int width, int height, GpuTexture depthTexture) {
		shaderStorageBuffers = new ShaderStorageBufferHolder(pack.getBufferObjects());
		renderTargets = new RenderTargets(width, height, depthTexture);
		CustomUniforms uniforms = new CustomUniforms(width, height);
		compositeRenderer = new CompositeRenderer(pack, renderTargets, uniforms);
		finalPassRenderer = new FinalPassRenderer(pack, renderTargets, uniforms, compositeRenderer.flippedAtEnd());
		colorSpaceConverter = new ColorSpaceComputeConverter(width, height);
		dhCompat = new DHCompat(pack, renderTargets);
	}

	/** True while the main target still has the size and depth texture this pipeline was built on. */
	public boolean matches(RenderTarget main) {
		return main.width == renderTargets.getWidth() && main.height == renderTargets.getHeight()
				&& main.getDepthTexture() == renderTargets.getDepthTexture();
	}

	public DHCompat getDHCompat() { return dhCompat; }

	public HandRenderer getHandRenderer() { return handRenderer; }

	/** Takes the drawn world into colortex0 and the depth textures, then runs the composite passes. */
	public void renderComposites() {
		renderTargets.copyWorldDepth();
		copyMainColor(renderTargets.get(0).getMainTexture());
		GL45C.glBindVertexArray(vertexArray);
		compositeRenderer.renderAll();
		GL45C.glBindVertexArray(0);
		GL45C.glUseProgram(0);
	}

	/** Copies the main target, now with the game's hand, into the side of colortex0 the final pass reads. */
	public void copyHand() {
		var color = renderTargets.get(0);
		copyMainColor(compositeRenderer.flippedAtEnd().contains(0) ? color.getAltTexture() : color.getMainTexture());
	}

	private void copyMainColor(int destination) {
		GL45C.glCopyImageSubData(mainColor(), GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
				destination, GL45C.GL_TEXTURE_2D, 0, 0, 0, 0, renderTargets.getWidth(), renderTargets.getHeight(), 1);
	}

	/** Draws the final pass into the main target and converts it for the display. */
	public void finishLevel() {
		GL45C.glBindVertexArray(vertexArray);
		finalPassRenderer.renderFinalPass();
		GL45C.glBindVertexArray(0);
		GL45C.glUseProgram(0);
		GL45C.glBindFramebuffer(GL45C.GL_FRAMEBUFFER, 0);
		colorSpaceConverter.process((GlTexture) Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture());
	}

	private static int mainColor() {
		return ((GlTexture) Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture()).glId();
	}

	@Override
	public void destroy() {
		dhCompat.destroy();
		shaderStorageBuffers.destroyBuffers();
		finalPassRenderer.destroy();
		compositeRenderer.destroy();
		renderTargets.destroy();
		GL45C.glDeleteVertexArrays(vertexArray);
	}
}
