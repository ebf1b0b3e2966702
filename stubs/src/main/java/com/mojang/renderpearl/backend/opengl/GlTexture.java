// Stand-in for Render Pearl's OpenGL texture: immutable single-level storage named by a GL id.
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public final class GlTexture extends GpuTexture {
	private final int id;
	private boolean closed;

	GlTexture(String label, GpuFormat format, int width, int height) {
		super(label, format, width, height);
		if (width < 1 || height < 1) throw new IllegalArgumentException("Empty texture " + label);
		id = glCreateTextures(GL_TEXTURE_2D);
		glTextureStorage2D(id, 1, format == GpuFormat.RGBA8_UNORM ? GL_RGBA8 : GL_DEPTH_COMPONENT32F, width, height);
		glTextureParameteri(id, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTextureParameteri(id, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTextureParameteri(id, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTextureParameteri(id, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	}

	public int glId() { return id; }

	@Override public boolean isClosed() { return closed; }

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		glDeleteTextures(id);
	}
}
