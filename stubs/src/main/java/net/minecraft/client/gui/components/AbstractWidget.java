// Stand-in for Minecraft's AbstractWidget: a positioned control with a message, tooltip and state.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Nothing in this stub draws or plays sounds, whereas Minecraft's AbstractWidget also renders
 * itself and plays the click sound when a press lands on it.
 */
public abstract class AbstractWidget implements LayoutElement {
	private int x;
	private int y;
	protected int width;
	protected int height;
	private Component message;
	private @Nullable Tooltip tooltip;
	private boolean focused;
	public boolean active = true;
	public boolean visible = true;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	@Override public int getX() { return x; }
	@Override public int getY() { return y; }
	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	@Override public void setX(int x) { this.x = x; }
	@Override public void setY(int y) { this.y = y; }

	public Component getMessage() { return message; }

	public void setMessage(Component message) { this.message = message; }

	public @Nullable Tooltip getTooltip() { return tooltip; }

	public void setTooltip(@Nullable Tooltip tooltip) { this.tooltip = tooltip; }

	public boolean isFocused() { return focused; }

	public void setFocused(boolean focused) { this.focused = focused; }

	/** A click on the widget; plain widgets ignore it. */
	public void onClick() {}

	public boolean keyPressed(KeyEvent key) {
		return false;
	}

	@Override
	public void visitWidgets(Consumer<AbstractWidget> visitor) {
		visitor.accept(this);
	}
}
