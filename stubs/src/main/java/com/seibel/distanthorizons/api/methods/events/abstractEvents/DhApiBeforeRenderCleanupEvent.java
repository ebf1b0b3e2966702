// Stand-in for Distant Horizons' DhApiBeforeRenderCleanupEvent: fired after DH has drawn, before it restores GL state.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeRenderCleanupEvent {
	public abstract void beforeCleanup(DhApiEventParam<DhApiRenderParam> event);
}
