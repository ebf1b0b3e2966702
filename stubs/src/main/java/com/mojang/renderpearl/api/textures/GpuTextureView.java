// Stand-in for Render Pearl's GpuTextureView: the view a pass binds of a texture.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTextureView implements AutoCloseable {
	private final GpuTexture texture;

	protected GpuTextureView(GpuTexture texture) {
		this.texture = texture;
	}

	public GpuTexture texture() { return texture; }
	public int getWidth(int mipLevel) { return texture.getWidth(mipLevel); }
	public int getHeight(int mipLevel) { return texture.getHeight(mipLevel); }
	@Override public abstract void close();
}
