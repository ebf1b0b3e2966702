// Stand-in for Distant Horizons' IDhApiEventInjector: binds listeners to DH's events.
package com.seibel.distanthorizons.api.interfaces.events;

public interface IDhApiEventInjector {
	/** Adds a listener, an instance of the abstract event class, to that event. */
	<T> void bind(Class<T> event, T listener);
}
