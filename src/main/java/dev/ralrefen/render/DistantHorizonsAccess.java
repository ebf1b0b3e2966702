/*
 * Records per frame whether Distant Horizons issued a buffer render outside the Iris shadow pass.
 * beginFrame clears the flag, the bound DH listener sets it, and terrainSubmitted reads it. If
 * binding fails, terrainSubmitted reports true from then on.
 */
package dev.ralrefen.render;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeBufferRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import dev.ralrefen.RalreFenClient;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;

/** Tracks whether Distant Horizons submitted terrain outside the shadow pass this frame. */
public final class DistantHorizonsAccess {
	private static boolean submitted;
	private static boolean integrationFailed;

	public static void initialize() {
		if (!FabricLoader.getInstance().isModLoaded("distanthorizons")) return;
		try {
			Events.bind();
		} catch (RuntimeException | LinkageError e) {
			integrationFailed = true;
			RalreFenClient.LOG.warn("Cannot track Distant Horizons terrain; frame generation will remain paused", e);
		}
	}

	public static void beginFrame() {
		submitted = false;
	}

	public static boolean terrainSubmitted() {
		return submitted || integrationFailed;
	}

	/**
	 * The DH API references are kept in this nested class, which is loaded only when bind runs, so
	 * the LinkageError catch in initialize can cover missing DH classes.
	 */
	private static final class Events {
		static void bind() {
			DhApi.events.bind(DhApiBeforeBufferRenderEvent.class, new DhApiBeforeBufferRenderEvent() {
				@Override
				public void beforeRender(DhApiEventParam<EventParam> event) {
					// Without Iris, every DH buffer render counts as terrain.
					if (!FabricLoader.getInstance().isModLoaded("iris")
							|| !IrisApi.getInstance().isRenderingShadowPass())
						submitted = true;
				}
			});
		}
	}

	private DistantHorizonsAccess() {}
}
