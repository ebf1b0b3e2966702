// Stand-in for Minecraft's player render state: passed to the 3D HUD pass.
package net.minecraft.client.renderer.state.level;

public final class PlayerRenderState {}
