// Stand-in for Render Pearl's CommandEncoder: opens render passes and submits recorded work.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public interface CommandEncoder {
	/** A pass writing colour only; the colour is first cleared to the ARGB value when present. */
	default RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor) {
		return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
	}

	RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
			@Nullable GpuTextureView depth, OptionalDouble clearDepth);

	void submit();
}
