// Stand-in for Distant Horizons' IDhApiConfigValue: one setting's current value.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
	T getValue();

	void setValue(T value);
}
