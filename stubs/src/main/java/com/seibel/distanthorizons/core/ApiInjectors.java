// Stand-in for Distant Horizons' event and override injectors behind DhApi.
package com.seibel.distanthorizons.core;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ApiInjectors {
	public static final Events EVENTS = new Events();
	public static final Overrides OVERRIDES = new Overrides();

	private ApiInjectors() {}

	public static final class Events implements IDhApiEventInjector {
		private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

		@Override
		public synchronized <T> void bind(Class<T> event, T listener) {
			listeners.computeIfAbsent(event, type -> new CopyOnWriteArrayList<>()).add(event.cast(listener));
		}

		/** Calls every listener bound to the event, in binding order. */
		public <T> void fire(Class<T> event, Consumer<T> call) {
			List<Object> bound;
			synchronized (this) {
				bound = new ArrayList<>(listeners.getOrDefault(event, List.of()));
			}
			for (Object listener : bound) call.accept(event.cast(listener));
		}
	}

	public static final class Overrides implements IDhApiOverrideInjector {
		private final Map<Class<?>, Object> overrides = new HashMap<>();

		/**
		 * A later bind for the same type replaces the earlier override here, whatever its
		 * priority; Distant Horizons' injector instead keeps a type's overrides ranked by
		 * priority.
		 */
		@Override
		public <T> void bind(Class<T> type, T override) { overrides.put(type, override); }

		@Override
		public <T> void unbind(Class<T> type, T override) { overrides.remove(type, override); }

		@Override
		public <T> T get(Class<T> type) { return type.cast(overrides.get(type)); }
	}
}
