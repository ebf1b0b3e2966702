// Stand-in for Minecraft's Gui: holds the open screen and runs the console's screen verbs on it.
package net.minecraft.client.gui;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * In this stub the open screen lives on Gui, whereas in Minecraft the open screen and setScreen
 * belong to Minecraft itself and Gui draws the in-game HUD.
 */
public final class Gui {
	private final Minecraft minecraft;
	private @Nullable Screen screen;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public @Nullable Screen screen() {
		return screen;
	}

	/** Shows {@code next} (null closes the screen), sized to the GUI-scaled window. */
	public void setScreen(@Nullable Screen next) {
		// The old screen is dropped without the removed() call that Minecraft's setScreen makes,
		// and null simply closes it here, whereas Minecraft opens the title screen when no world
		// is loaded.
		screen = next;
		if (next == null) {
			System.out.println("[screen] closed");
			return;
		}
		next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
		System.out.println("[screen] " + next.getTitle().getString());
	}

	public void tick() {
		if (screen != null) screen.tick();
	}

	/**
	 * Runs one console verb: {@code options}, {@code screen}, {@code click <label>},
	 * {@code slide <label> <0..1>} or {@code key left|right|escape}; false for any other line.
	 */
	public boolean command(String line) {
		String[] words = line.strip().split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "options" -> setScreen(new OptionsScreen(screen));
			case "screen" -> printScreen();
			case "click" -> withScreen(() -> click(rest));
			case "slide" -> withScreen(() -> slide(rest));
			case "key" -> withScreen(() -> key(rest));
			default -> {
				return false;
			}
		}
		return true;
	}

	private void withScreen(Runnable action) {
		if (screen == null) {
			System.out.println("No screen is open");
		} else {
			action.run();
		}
	}

	private void printScreen() {
		if (screen == null) {
			System.out.println("No screen is open");
			return;
		}
		System.out.println("Screen: " + screen.getTitle().getString());
		screen.widgets().forEach(widget -> System.out.println("  " + describe(widget)));
	}

	private void click(String label) {
		Optional<AbstractWidget> found = find(label);
		if (found.isEmpty()) return;
		AbstractWidget widget = found.get();
		if (!widget.active) {
			System.out.println("Not active: " + describe(widget));
			return;
		}
		Screen before = screen;
		before.setFocused(widget);
		widget.onClick();
		if (screen == before) System.out.println(describe(widget));
	}

	private void slide(String args) {
		int space = args.lastIndexOf(' ');
		double position;
		try {
			position = Double.parseDouble(args.substring(space + 1));
		} catch (NumberFormatException e) {
			position = Double.NaN;
		}
		if (space < 0 || !(position >= 0 && position <= 1)) {
			System.out.println("Usage: slide <label> <0..1>");
			return;
		}
		Optional<AbstractWidget> found = find(args.substring(0, space).strip());
		if (found.isEmpty()) return;
		if (!(found.get() instanceof AbstractSliderButton slider)) {
			System.out.println("Not a slider: " + describe(found.get()));
		} else if (!slider.active) {
			System.out.println("Not active: " + describe(slider));
		} else {
			screen.setFocused(slider);
			slider.dragTo(position);
			System.out.println(describe(slider));
		}
	}

	private void key(String name) {
		int key = switch (name.toLowerCase(Locale.ROOT)) {
			case "left" -> GLFW.GLFW_KEY_LEFT;
			case "right" -> GLFW.GLFW_KEY_RIGHT;
			case "escape" -> GLFW.GLFW_KEY_ESCAPE;
			default -> -1;
		};
		if (key < 0) {
			System.out.println("Usage: key left|right|escape");
			return;
		}
		Screen before = screen;
		boolean handled = before.keyPressed(new KeyEvent(key));
		if (screen != before) return;
		AbstractWidget focused = before.getFocused();
		if (handled && focused != null) {
			System.out.println(describe(focused));
		} else if (!handled) {
			System.out.println("Key " + name + " not handled");
		}
	}

	/** The first visible widget whose label is {@code label}; prints why when there is none. */
	private Optional<AbstractWidget> find(String label) {
		Optional<AbstractWidget> found = screen.widgets().stream()
				.filter(widget -> widget.visible && label(widget).equals(label))
				.findFirst();
		if (found.isEmpty()) System.out.println("No widget labelled \"" + label + "\" on " + screen.getTitle().getString());
		return found;
	}

	/** A cycle button's name, a slider's caption before its value, or else the widget's text. */
	private static String label(AbstractWidget widget) {
		if (widget instanceof CycleButton<?> cycle) return cycle.getName().getString();
		String text = widget.getMessage().getString();
		int colon = text.lastIndexOf(": ");
		return widget instanceof AbstractSliderButton && colon >= 0 ? text.substring(0, colon) : text;
	}

	private static String describe(AbstractWidget widget) {
		StringBuilder line = new StringBuilder();
		if (widget instanceof CycleButton<?> cycle) {
			line.append("[cycle] ").append(label(widget)).append(" = ").append(cycle.getValueText().getString());
		} else if (widget instanceof AbstractSliderButton slider) {
			String text = widget.getMessage().getString();
			line.append("[slider] ").append(label(widget)).append(" = ").append(text.substring(label(widget).length()).replaceFirst("^: ", ""))
					.append(String.format(Locale.ROOT, " (position %.2f)", slider.getValue()));
		} else if (widget instanceof MultiLineTextWidget || widget instanceof StringWidget) {
			line.append("[text] ").append(widget.getMessage().getString().replace("\n", " | "));
		} else {
			line.append("[button] ").append(widget.getMessage().getString());
		}
		line.append(String.format(Locale.ROOT, " (%d,%d %dx%d)", widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
		if (!widget.active) line.append(" (inactive)");
		if (!widget.visible) line.append(" (hidden)");
		if (widget.getTooltip() != null) line.append(" -- tooltip: ").append(widget.getTooltip().message().getString());
		return line.toString();
	}
}
