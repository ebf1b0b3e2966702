// Stand-in for Distant Horizons' DhApi: event binding, overrides, and the parts set up once DH has started.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideInjector;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.core.ApiInjectors;

public final class DhApi {
	public static final IDhApiEventInjector events = ApiInjectors.EVENTS;
	public static final IDhApiOverrideInjector overrides = ApiInjectors.OVERRIDES;

	private DhApi() {}

	/** Null until Distant Horizons has initialized. */
	public static final class Delayed {
		public static IDhApiConfig configs;
		public static IDhApiRenderProxy renderProxy;

		private Delayed() {}
	}
}
