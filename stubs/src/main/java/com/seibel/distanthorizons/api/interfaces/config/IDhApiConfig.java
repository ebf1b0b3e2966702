// Stand-in for Distant Horizons' IDhApiConfig: DH's settings by group.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

public interface IDhApiConfig {
	IDhApiGraphicsConfig graphics();
}
