// Stand-in for Render Pearl's OpenGL texture view: the whole texture.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class GlTextureView extends GpuTextureView {
	GlTextureView(GlTexture texture) {
		super(texture);
	}

	@Override public GlTexture texture() { return (GlTexture) super.texture(); }
	@Override
	public void close() {
		// The view owns no GL object of its own.
	}
}
