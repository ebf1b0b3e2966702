// Stand-in for Minecraft's sampler cache: one clamp-to-edge sampler per filter.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.backend.opengl.GlSampler;

import java.util.EnumMap;
import java.util.Map;

public final class SamplerCache {
	private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

	public GpuSampler getClampToEdge(FilterMode filter) {
		return clampToEdge.computeIfAbsent(filter, GlSampler::new);
	}
}
