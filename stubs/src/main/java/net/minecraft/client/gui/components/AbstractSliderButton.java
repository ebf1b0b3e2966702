// Stand-in for Minecraft's AbstractSliderButton: a 0..1 slider; arrow keys move it while it is focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;
	protected boolean canChangeValue;

	protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	/** Moves the handle to {@code position} (0..1), as a mouse drag does. */
	public void dragTo(double position) {
		setValue(position);
	}

	@Override
	public void setFocused(boolean focused) {
		super.setFocused(focused);
		canChangeValue = focused;
	}

	@Override
	public boolean keyPressed(KeyEvent key) {
		if (canChangeValue && (key.isLeft() || key.isRight())) {
			setValue(value + (key.isLeft() ? -1.0 : 1.0) / (width - 8));
			return true;
		}
		return false;
	}

	private void setValue(double next) {
		double old = value;
		value = Math.clamp(next, 0.0, 1.0);
		if (old != value) applyValue();
		updateMessage();
	}
}
