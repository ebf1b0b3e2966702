// Stand-in for Minecraft's Font: fixed-pitch text metrics for laying out the plain GUI.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
	private static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text.length() * CHAR_WIDTH;
	}

	public int width(Component text) {
		return width(text.getString());
	}
}
