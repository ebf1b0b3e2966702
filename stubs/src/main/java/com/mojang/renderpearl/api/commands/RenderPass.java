// Stand-in for Render Pearl's RenderPass: draws into one colour (and depth) attachment.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface RenderPass extends AutoCloseable {
	void setPipeline(CompiledRenderPipeline pipeline);
	void setUniform(String name, GpuTextureView texture, GpuSampler sampler);
	void setUniform(String name, float... values);
	/** Width and height of the colour attachment. */
	int width();
	int height();
	/** Limits drawing to a rectangle in pixels, origin at the top left. */
	void enableScissor(int x, int y, int width, int height);
	void disableScissor();
	void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance);
	@Override void close();
}
