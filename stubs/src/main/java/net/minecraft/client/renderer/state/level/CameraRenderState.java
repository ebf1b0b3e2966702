// Stand-in for Minecraft's camera render state.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public final Matrix4f viewRotationMatrix = new Matrix4f();
	public float depthFar = 512;
}
