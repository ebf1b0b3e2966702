// Stand-in for Render Pearl's OpenGL command encoder: passes run at once, submit flushes.
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

final class GlCommandEncoder implements CommandEncoder {
	@Override
	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
			@Nullable GpuTextureView depth, OptionalDouble clearDepth) {
		return new GlRenderPass(label.get(), (GlTextureView) color, clearColor, (GlTextureView) depth, clearDepth);
	}

	@Override
	public void submit() {
		glFlush();
	}
}
