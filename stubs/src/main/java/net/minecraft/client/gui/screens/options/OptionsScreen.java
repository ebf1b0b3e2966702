// Stand-in for Minecraft's OptionsScreen: the title, a two-column grid of option buttons and a Done button.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class OptionsScreen extends Screen {
	private static final String[][] ROWS = {
			{"options.skinCustomisation", "options.sounds"},
			{"options.video", "options.controls"},
			{"options.language", "options.chat"},
			{"options.resourcepack", "options.accessibility"},
	};

	private final @Nullable Screen lastScreen;
	private HeaderAndFooterLayout layout;

	public OptionsScreen(@Nullable Screen lastScreen) {
		super(Component.translatable("options.title"));
		this.lastScreen = lastScreen;
	}

	@Override
	protected void init() {
		layout = new HeaderAndFooterLayout(this);
		layout.addTitleHeader(title, font);
		LinearLayout grid = layout.addToContents(LinearLayout.vertical().spacing(4));
		for (String[] keys : ROWS) {
			LinearLayout row = grid.addChild(LinearLayout.horizontal().spacing(8));
			for (String key : keys) {
				// These buttons do nothing when pressed; in Minecraft, each one opens its own
				// options screen.
				row.addChild(Button.builder(Component.translatable(key), button -> {}).width(150).build());
			}
		}
		layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
		layout.visitWidgets(this::addRenderableWidget);
	}

	@Override
	protected void repositionElements() {
		layout.arrangeElements();
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(lastScreen);
	}
}
