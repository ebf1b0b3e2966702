// Stand-in for Distant Horizons' IDhApiRenderProxy: facts about DH's renderer.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;

public interface IDhApiRenderProxy {
	EDhApiRenderingApi getRenderingApi();
}
