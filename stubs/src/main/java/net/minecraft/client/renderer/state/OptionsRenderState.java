// Stand-in for Minecraft's options render state: option values read while rendering.
package net.minecraft.client.renderer.state;

import net.minecraft.client.TextureFilteringMethod;

public final class OptionsRenderState {
	public float glintStrength = 0.75f;
	public int menuBackgroundBlurriness = 5;
	public TextureFilteringMethod textureFiltering = TextureFilteringMethod.NONE;
}
