package dev.ralrefen.ui;

import dev.ralrefen.RalreFenClient;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/**
 * Adds the mod's entry to the vanilla options screen.
 *
 * <p>The widgets of the content area are shifted down and the entry is placed below them;
 * when the grid and the entry would not fit between the header and footer, no button is
 * added. {@code /ralrefen settings} always opens the settings screen.
 */
public final class FsrOptionsEntry {
    private static final Component LABEL = Component.translatable("ralrefen.options.entry");

    private FsrOptionsEntry() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            if (screen instanceof OptionsScreen options) {
                addEntry(minecraft, options);
            }
        });
    }

    private static void addEntry(Minecraft minecraft, OptionsScreen screen) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        // A screen may be re-initialized; never add the button twice.
        widgets.removeIf(widget -> widget.getMessage() == LABEL);

        List<OptionsEntryLayout.Rect> rects = widgets.stream()
                .map(FsrOptionsEntry::rect)
                .toList();
        // When there is no room the grid stays where it is and no button is added.
        OptionsEntryLayout.place(screen.height, rects).ifPresentOrElse(
                placement -> {
                    int insertAt = 0;
                    // Widgets that lie inside the grid move down by the same shift, and the entry
                    // is inserted right after the last of them so it follows the grid in widget
                    // order.
                    for (int i = 0; i < widgets.size(); i++) {
                        AbstractWidget widget = widgets.get(i);
                        if (OptionsEntryLayout.isContent(screen.height, rects.get(i))) {
                            widget.setY(widget.getY() + placement.shiftY());
                            insertAt = i + 1;
                        }
                    }
                    widgets.add(insertAt, Button.builder(LABEL,
                                    button -> minecraft.gui.setScreen(new FsrSettingsScreen(screen)))
                            .bounds(placement.x(), placement.y(), placement.width(), OptionsEntryLayout.ROW - 4)
                            .build());
                },
                () -> RalreFenClient.LOG.debug(
                        "No room for the MC FSR button on the Options screen; use /ralrefen settings"));
    }

    private static OptionsEntryLayout.Rect rect(AbstractWidget widget) {
        return new OptionsEntryLayout.Rect(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
    }
}
