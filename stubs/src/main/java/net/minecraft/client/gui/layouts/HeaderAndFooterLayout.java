// Stand-in for Minecraft's HeaderAndFooterLayout: a screen-sized layout with a header, centred contents and a footer.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class HeaderAndFooterLayout implements Layout {
	public static final int DEFAULT_HEADER_AND_FOOTER_HEIGHT = 33;

	private final Screen screen;
	private final List<LayoutElement> header = new ArrayList<>();
	private final List<LayoutElement> contents = new ArrayList<>();
	private final List<LayoutElement> footer = new ArrayList<>();

	public HeaderAndFooterLayout(Screen screen) {
		this.screen = screen;
	}

	public void addTitleHeader(Component title, Font font) {
		addToHeader(new StringWidget(title, font));
	}

	public <T extends LayoutElement> T addToHeader(T element) {
		header.add(element);
		return element;
	}

	public <T extends LayoutElement> T addToContents(T element) {
		contents.add(element);
		return element;
	}

	public <T extends LayoutElement> T addToFooter(T element) {
		footer.add(element);
		return element;
	}

	@Override
	public void arrangeElements() {
		// Header and footer share this fixed 33-pixel band, while Minecraft's layout keeps
		// separate header and footer heights that callers can change.
		int band = DEFAULT_HEADER_AND_FOOTER_HEIGHT;
		header.forEach(element -> place(element, 0, band));
		footer.forEach(element -> place(element, screen.height - band, band));
		contents.forEach(element -> place(element, band, screen.height - 2 * band));
	}

	/** Centres the element in the band from {@code top} of height {@code height}, never above its top. */
	private void place(LayoutElement element, int top, int height) {
		element.setX((screen.width - element.getWidth()) / 2);
		element.setY(top + Math.max(0, (height - element.getHeight()) / 2));
		if (element instanceof Layout layout) layout.arrangeElements();
	}

	@Override public int getX() { return 0; }
	@Override public int getY() { return 0; }
	@Override public int getWidth() { return screen.width; }
	@Override public int getHeight() { return screen.height; }
	@Override public void setX(int x) {}
	@Override public void setY(int y) {}

	@Override
	public void visitWidgets(Consumer<AbstractWidget> visitor) {
		header.forEach(element -> element.visitWidgets(visitor));
		contents.forEach(element -> element.visitWidgets(visitor));
		footer.forEach(element -> element.visitWidgets(visitor));
	}
}
