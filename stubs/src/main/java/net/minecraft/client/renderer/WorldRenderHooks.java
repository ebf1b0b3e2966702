// Stand-in only: lets the stand-in Iris and Distant Horizons follow the stand-in game's frame.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WorldRenderHooks {
	public static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	private WorldRenderHooks() {}

	public interface Listener {
		default void beginLevel() {}
		default void levelRendered() {}
		default void handRendered() {}
		default void levelFinished() {}
		default void frameEnd() {}
		default void closed() {}
	}
}
