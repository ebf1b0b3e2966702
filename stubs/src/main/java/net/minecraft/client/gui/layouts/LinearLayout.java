// Stand-in for Minecraft's LinearLayout: children in a row or a column with spacing between them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public final class LinearLayout implements Layout {
	private final boolean vertical;
	private final List<Child> children = new ArrayList<>();
	private int spacing;
	private int x;
	private int y;

	private record Child(LayoutElement element, LayoutSettings settings) {}

	private LinearLayout(boolean vertical) {
		this.vertical = vertical;
	}

	public static LinearLayout vertical() {
		return new LinearLayout(true);
	}

	public static LinearLayout horizontal() {
		return new LinearLayout(false);
	}

	public LinearLayout spacing(int spacing) {
		this.spacing = spacing;
		return this;
	}

	public <T extends LayoutElement> T addChild(T child) {
		return addChild(child, settings -> {});
	}

	public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) {
		LayoutSettings childSettings = new LayoutSettings();
		settings.accept(childSettings);
		children.add(new Child(child, childSettings));
		return child;
	}

	@Override
	public void arrangeElements() {
		int width = getWidth();
		int cursor = vertical ? y : x;
		for (Child child : children) {
			LayoutElement element = child.element();
			if (vertical) {
				element.setX(x + Math.round((width - element.getWidth()) * child.settings().xAlignment));
				element.setY(cursor + child.settings().paddingTop);
				cursor += child.settings().paddingTop + element.getHeight() + spacing;
			} else {
				// In a row, each child sits at the row's top plus its top padding; this stub has
				// no vertical alignment and no other paddings, both of which Minecraft's
				// LayoutSettings supports.
				element.setX(cursor);
				element.setY(y + child.settings().paddingTop);
				cursor += element.getWidth() + spacing;
			}
			if (element instanceof Layout layout) layout.arrangeElements();
		}
	}

	@Override
	public int getWidth() {
		if (vertical) return children.stream().mapToInt(c -> c.element().getWidth()).max().orElse(0);
		return children.stream().mapToInt(c -> c.element().getWidth()).sum() + gaps();
	}

	@Override
	public int getHeight() {
		if (!vertical) return children.stream().mapToInt(c -> c.settings().paddingTop + c.element().getHeight()).max().orElse(0);
		return children.stream().mapToInt(c -> c.settings().paddingTop + c.element().getHeight()).sum() + gaps();
	}

	private int gaps() {
		return Math.max(0, children.size() - 1) * spacing;
	}

	@Override public int getX() { return x; }
	@Override public int getY() { return y; }
	@Override public void setX(int x) { this.x = x; }
	@Override public void setY(int y) { this.y = y; }

	@Override
	public void visitWidgets(Consumer<AbstractWidget> visitor) {
		children.forEach(child -> child.element().visitWidgets(visitor));
	}
}
