// Stand-in for Minecraft's TextureTarget: a render target with its own textures of a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import org.jspecify.annotations.Nullable;

public class TextureTarget extends RenderTarget {
	public TextureTarget(String label, int width, int height, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
		super(label, colorFormat, depthFormat);
		createBuffers(width, height);
	}
}
