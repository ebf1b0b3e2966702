// Stand-in for Distant Horizons' IDhApiGraphicsConfig: the rendering settings.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGraphicsConfig {
	IDhApiConfigValue<Boolean> renderingEnabled();
}
