// Stand-in for Render Pearl's GpuFormat: the texture formats the game's targets use.
package com.mojang.renderpearl.api;

public enum GpuFormat {
	RGBA8_UNORM,
	D32_FLOAT
}
