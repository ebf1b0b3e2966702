// Stand-in for Distant Horizons' DhApiEventParam: what a listener receives, the event's own value inside.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public final class DhApiEventParam<T> {
	public final T value;

	public DhApiEventParam(T value) {
		this.value = value;
	}
}
