// Stand-in for Render Pearl's OpenGL sampler: clamp-to-edge with one filter.
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.opengl.GL45C.*;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public final class GlSampler implements GpuSampler {
	private final FilterMode filter;
	private final int id;

	public GlSampler(FilterMode filter) {
		this.filter = filter;
		id = glCreateSamplers();
		int gl = filter == FilterMode.LINEAR ? GL_LINEAR : GL_NEAREST;
		glSamplerParameteri(id, GL_TEXTURE_MIN_FILTER, gl);
		glSamplerParameteri(id, GL_TEXTURE_MAG_FILTER, gl);
		glSamplerParameteri(id, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glSamplerParameteri(id, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	}

	@Override public FilterMode filter() { return filter; }
	int glId() { return id; }
}
