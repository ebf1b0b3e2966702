// Stand-in for Minecraft's LayoutSettings: how a layout places one child (horizontal alignment, top padding).
package net.minecraft.client.gui.layouts;

public final class LayoutSettings {
	/** 0 places the child at the left, 0.5 centres it. */
	float xAlignment = 0.5f;
	int paddingTop;

	public LayoutSettings alignHorizontallyLeft() {
		xAlignment = 0f;
		return this;
	}

	public LayoutSettings paddingTop(int padding) {
		paddingTop = padding;
		return this;
	}
}
