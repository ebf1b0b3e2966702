// Stand-in for Distant Horizons' client entrypoint: publishes its config and render proxy and draws LODs each frame.
package com.seibel.distanthorizons.core;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.renderer.WorldRenderHooks;

public final class DhClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// This setting lives only in memory in this stub, whereas Distant Horizons keeps its
		// settings in a config file.
		ConfigValue<Boolean> renderingEnabled = new ConfigValue<>(true);
		IDhApiGraphicsConfig graphics = () -> renderingEnabled;
		IDhApiConfig config = () -> graphics;
		DhApi.Delayed.configs = config;
		DhApi.Delayed.renderProxy = () -> EDhApiRenderingApi.OPEN_GL;
		WorldRenderHooks.LISTENERS.add(new LodRenderer(config));
	}

	private static final class ConfigValue<T> implements IDhApiConfigValue<T> {
		private T value;

		ConfigValue(T value) {
			this.value = value;
		}

		@Override public T getValue() { return value; }
		@Override public void setValue(T value) { this.value = value; }
	}
}
