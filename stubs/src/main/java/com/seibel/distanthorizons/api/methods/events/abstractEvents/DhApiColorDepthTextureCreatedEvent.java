// Stand-in for Distant Horizons' DhApiColorDepthTextureCreatedEvent: fired when DH (re)creates its colour and depth textures.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiColorDepthTextureCreatedEvent {
	public abstract void onResize(DhApiEventParam<EventParam> event);

	public static final class EventParam {
		public final int width;
		public final int height;

		public EventParam(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
