// Stand-in for Render Pearl's GpuTexture: one 2D texture of a fixed format and size.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public abstract class GpuTexture implements AutoCloseable {
	private final GpuFormat format;
	private final int width;
	private final int height;

	protected GpuTexture(String label, GpuFormat format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public GpuFormat getFormat() { return format; }
	public int getWidth(int mipLevel) { return width >> mipLevel; }
	public int getHeight(int mipLevel) { return height >> mipLevel; }
	public abstract boolean isClosed();
	@Override public abstract void close();
}
