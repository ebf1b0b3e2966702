// Stand-in for Render Pearl's OpenGL render pass: a framebuffer over the pass's attachments.
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;

import org.jspecify.annotations.Nullable;

final class GlRenderPass implements RenderPass {
	private final String label;
	private final int framebuffer;
	private final int vao;
	private final int width;
	private final int height;
	private final boolean depth;
	private CompiledRenderPipeline pipeline;
	private int nextUnit;

	GlRenderPass(String label, GlTextureView color, Optional<Integer> clearColor, @Nullable GlTextureView depth,
			OptionalDouble clearDepth) {
		this.label = label;
		this.depth = depth != null;
		width = color.getWidth(0);
		height = color.getHeight(0);
		framebuffer = glCreateFramebuffers();
		glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0, color.texture().glId(), 0);
		if (depth != null) glNamedFramebufferTexture(framebuffer, GL_DEPTH_ATTACHMENT, depth.texture().glId(), 0);
		if (glCheckNamedFramebufferStatus(framebuffer, GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
			glDeleteFramebuffers(framebuffer);
			throw new IllegalStateException("Incomplete framebuffer for pass " + label);
		}
		vao = glCreateVertexArrays();
		glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
		glBindVertexArray(vao);
		glViewport(0, 0, width, height);
		glDisable(GL_SCISSOR_TEST);
		glColorMask(true, true, true, true);
		glDepthMask(true);
		clearColor.ifPresent(argb -> {
			glClearColor((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
			glClear(GL_COLOR_BUFFER_BIT);
		});
		if (depth != null && clearDepth.isPresent()) {
			glClearDepth(clearDepth.getAsDouble());
			glClear(GL_DEPTH_BUFFER_BIT);
		}
	}

	@Override
	public void setPipeline(CompiledRenderPipeline pipeline) {
		this.pipeline = pipeline;
		nextUnit = 0;
		glUseProgram(pipeline.program());
		if (pipeline.blend()) {
			glEnable(GL_BLEND);
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		} else {
			glDisable(GL_BLEND);
		}
		if (depth && pipeline.depthTest()) {
			glEnable(GL_DEPTH_TEST);
			glDepthFunc(GL_LEQUAL);
		} else {
			glDisable(GL_DEPTH_TEST);
		}
	}

	@Override
	public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
		int unit = nextUnit++;
		glBindTextureUnit(unit, ((GlTextureView) texture).texture().glId());
		glBindSampler(unit, ((GlSampler) sampler).glId());
		glUniform1i(location(name), unit);
	}

	@Override
	public void setUniform(String name, float... values) {
		int location = location(name);
		switch (values.length) {
			case 1 -> glUniform1f(location, values[0]);
			case 2 -> glUniform2f(location, values[0], values[1]);
			case 4 -> glUniform4f(location, values[0], values[1], values[2], values[3]);
			default -> throw new IllegalArgumentException("Unsupported uniform size " + values.length);
		}
	}

	private int location(String name) {
		if (pipeline == null) throw new IllegalStateException("No pipeline set in pass " + label);
		return glGetUniformLocation(pipeline.program(), name);
	}

	@Override public int width() { return width; }
	@Override public int height() { return height; }

	@Override
	public void enableScissor(int x, int y, int scissorWidth, int scissorHeight) {
		glEnable(GL_SCISSOR_TEST);
		glScissor(x, height - y - scissorHeight, scissorWidth, scissorHeight);
	}

	@Override
	public void disableScissor() {
		glDisable(GL_SCISSOR_TEST);
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int baseInstance) {
		if (pipeline == null) throw new IllegalStateException("No pipeline set in pass " + label);
		glDrawArraysInstancedBaseInstance(GL_TRIANGLES, firstVertex, vertexCount, instanceCount, baseInstance);
	}

	@Override
	public void close() {
		for (int unit = 0; unit < nextUnit; unit++) {
			glBindTextureUnit(unit, 0);
			glBindSampler(unit, 0);
		}
		glDisable(GL_SCISSOR_TEST);
		glDisable(GL_BLEND);
		glDisable(GL_DEPTH_TEST);
		glUseProgram(0);
		glBindVertexArray(0);
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		glDeleteVertexArrays(vao);
		glDeleteFramebuffers(framebuffer);
	}
}
