// Stand-in for Distant Horizons' DhApiBeforeBufferRenderEvent: fired before each LOD buffer is drawn.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import org.joml.Matrix4fc;

public abstract class DhApiBeforeBufferRenderEvent {
	public abstract void beforeRender(DhApiEventParam<EventParam> event);

	public static final class EventParam extends DhApiRenderParam {
		public final boolean translucent;

		public EventParam(Matrix4fc projection, Matrix4fc modelView, float partialTicks, boolean translucent) {
			super(projection, modelView, partialTicks);
			this.translucent = translucent;
		}
	}
}
