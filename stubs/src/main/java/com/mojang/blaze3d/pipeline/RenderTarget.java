// Stand-in for Minecraft's RenderTarget: a colour texture and an optional depth texture with views.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public abstract class RenderTarget {
	public int width;
	public int height;
	protected final String label;
	private final GpuFormat colorFormat;
	private final @Nullable GpuFormat depthFormat;
	protected @Nullable GpuTexture colorTexture;
	protected @Nullable GpuTextureView colorTextureView;
	protected @Nullable GpuTexture depthTexture;
	protected @Nullable GpuTextureView depthTextureView;

	protected RenderTarget(String label, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
		this.label = label;
		this.colorFormat = colorFormat;
		this.depthFormat = depthFormat;
	}

	public void resize(int width, int height) {
		destroyBuffers();
		createBuffers(width, height);
	}

	public void createBuffers(int width, int height) {
		GpuDevice device = RenderSystem.getDevice();
		this.width = width;
		this.height = height;
		colorTexture = device.createTexture(label + " / Color", colorFormat, width, height);
		colorTextureView = device.createTextureView(colorTexture);
		if (depthFormat != null) {
			depthTexture = device.createTexture(label + " / Depth", depthFormat, width, height);
			depthTextureView = device.createTextureView(depthTexture);
		}
	}

	public void destroyBuffers() {
		if (colorTexture != null) {
			colorTextureView.close();
			colorTexture.close();
			colorTexture = null;
			colorTextureView = null;
		}
		if (depthTexture != null) {
			depthTextureView.close();
			depthTexture.close();
			depthTexture = null;
			depthTextureView = null;
		}
	}

	public @Nullable GpuTexture getColorTexture() { return colorTexture; }
	public @Nullable GpuTextureView getColorTextureView() { return colorTextureView; }
	public @Nullable GpuTexture getDepthTexture() { return depthTexture; }
	public @Nullable GpuTextureView getDepthTextureView() { return depthTextureView; }
}
