// Stand-in for Distant Horizons' EDhApiRenderingApi: the graphics API DH renders with.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiRenderingApi {
	OPEN_GL,
	VULKAN
}
