// Stand-in for Minecraft's KeyEvent: one key press with its GLFW key code.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
	public KeyEvent(int key) {
		this(key, 0, 0);
	}

	public boolean isLeft() {
		return key == GLFW.GLFW_KEY_LEFT;
	}

	public boolean isRight() {
		return key == GLFW.GLFW_KEY_RIGHT;
	}

	public boolean isEscape() {
		return key == GLFW.GLFW_KEY_ESCAPE;
	}
}
