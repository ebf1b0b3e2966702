// Stand-in for Render Pearl's GpuSampler: how a texture is read in a pass.
package com.mojang.renderpearl.api.textures;

public interface GpuSampler {
	FilterMode filter();
}
