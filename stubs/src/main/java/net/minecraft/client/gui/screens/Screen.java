// Stand-in for Minecraft's Screen: a titled set of widgets that the Gui shows and sends keys to.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private @Nullable AbstractWidget focused;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	/** Builds the widgets for a screen of {@code width} x {@code height} GUI pixels. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		widgets.clear();
		focused = null;
		init();
		repositionElements();
		ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
	}

	protected void init() {}

	protected void repositionElements() {}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	/** The live widget list, in order; Fabric API's {@code Screens.getWidgets} hands it out. */
	public List<AbstractWidget> widgets() {
		return widgets;
	}

	public @Nullable AbstractWidget getFocused() {
		return focused;
	}

	public void setFocused(@Nullable AbstractWidget widget) {
		if (focused != null) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}

	public void tick() {}

	public void onClose() {
		minecraft.gui.setScreen(null);
	}

	/** Escape closes the screen; other keys go to the focused widget. */
	public boolean keyPressed(KeyEvent key) {
		if (key.isEscape()) {
			onClose();
			return true;
		}
		return focused != null && focused.keyPressed(key);
	}
}
