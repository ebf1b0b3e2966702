// Stand-in for Minecraft's GameNarrator: narrated text is printed to the console.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public final class GameNarrator {
	public void saySystemQueued(Component message) {
		System.out.println("[narrator] " + message.getString());
	}
}
