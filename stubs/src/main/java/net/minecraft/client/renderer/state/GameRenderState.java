// Stand-in for Minecraft's game render state: what one frame renders.
package net.minecraft.client.renderer.state;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public final class GameRenderState {
	public final WindowRenderState windowRenderState = new WindowRenderState();
	public final OptionsRenderState optionsRenderState = new OptionsRenderState();
	public final LevelRenderState levelRenderState = new LevelRenderState();
	/** Post effects asked for this frame, by id. */
	public final Set<String> requestedPostEffects = new LinkedHashSet<>();
	public boolean shouldRenderLevel;
}
