// Stand-in for Minecraft's ClientLevel: the joined world, known only by identity.
package net.minecraft.client.multiplayer;

public final class ClientLevel {
	public long gameTime;
}
