// Stand-in for Distant Horizons' IDhApiOverrideInjector: lets another mod replace a part of DH's rendering.
package com.seibel.distanthorizons.api.interfaces.override;

import org.jspecify.annotations.Nullable;

public interface IDhApiOverrideInjector {
	<T> void bind(Class<T> type, T override);

	<T> void unbind(Class<T> type, T override);

	<T> @Nullable T get(Class<T> type);
}
