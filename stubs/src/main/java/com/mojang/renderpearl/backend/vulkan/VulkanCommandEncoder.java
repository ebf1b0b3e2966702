// Stand-in for Render Pearl's Vulkan command encoder: the stand-in's Vulkan work runs as it is asked for.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

final class VulkanCommandEncoder implements CommandEncoder {
	@Override
	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
			@Nullable GpuTextureView depth, OptionalDouble clearDepth) {
		throw new UnsupportedOperationException("The stand-in has no Vulkan pipelines for pass " + label.get());
	}

	@Override
	public void submit() {
		// Every copy and clear has already run to completion on the graphics queue.
	}
}
