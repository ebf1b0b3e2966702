/*
 * Builds a header, content and footer layout of cycle buttons, a sharpness slider and two text
 * regions, and every control routes its change through edit, which mutates the draft, clears the
 * last save message and calls refresh. refresh runs after init and on every tick: it enables Apply
 * only while the draft is dirty, relabels the close button, and rebuilds the notice and status
 * text. The layout is rerun only when that text changes. Apply saves through the draft and shows a
 * green or red result that is also narrated. Reset loads defaults into the draft and then pushes
 * them into each control.
 */
package dev.ralrefen.ui;

import dev.ralrefen.RalreFenClient;
import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LayoutSettings;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Dedicated settings screen, reachable from the mod entry in the vanilla options screen and from
 * {@code /ralrefen settings}.
 *
 * <p>Every change lands in {@link FsrSettingsDraft}; nothing is written to disk and nothing takes
 * effect until {@link FsrSettingsDraft#apply} saves it through {@link RalreFenClient#saveConfig}.
 * "Cancel" and escape close the screen and discard the draft.
 */
public final class FsrSettingsScreen extends Screen {
    private static final Component TITLE = Component.translatable("ralrefen.settings.title");
    private static final Component ENABLED = Component.translatable("ralrefen.settings.enabled");
    private static final Component UPSCALER = Component.translatable("ralrefen.settings.upscaler");
    private static final Component QUALITY = Component.translatable("ralrefen.settings.quality");
    private static final Component SHARPNESS = Component.translatable("ralrefen.settings.sharpness");
    private static final Component FRAME_GENERATION = Component.translatable("ralrefen.settings.frame_generation");

    /** The pipeline status may carry this prefix; the screen shows only the rest. */
    private static final String STATUS_PREFIX = "MC FSR: ";

    /**
     * 310 is two half-width columns of 150 plus the 10-pixel gap, so full-width rows line up with
     * the two-column rows.
     */
    private static final int FULL_WIDTH = 310;
    private static final int HALF_WIDTH = 150;
    private static final int COLUMN_GAP = 10;
    private static final int FOOTER_BUTTON_WIDTH = 100;

    /**
     * Screen that onClose returns to; it may be null.
     */
    private final @Nullable Screen lastScreen;
    /**
     * Created once in the constructor, so a re-init on resize rebuilds the controls from the draft
     * and keeps unsaved edits.
     */
    private final FsrSettingsDraft draft;
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    /**
     * Assigned in init; refresh and resetDraft dereference these, so neither may run before init.
     */
    private CycleButton<Boolean> enabledButton;
    private CycleButton<Boolean> frameGenerationButton;
    private CycleButton<UpscalingMethod> upscalerButton;
    private CycleButton<Quality> qualityButton;
    private SharpnessSlider sharpnessSlider;
    private MultiLineTextWidget noticeText;
    private MultiLineTextWidget statusText;
    private Button applyButton;
    private Button closeButton;
    /**
     * Result of the last Apply; any edit clears it, so a saved or failed message disappears once
     * the draft changes again.
     */
    private @Nullable Component feedback;
    /** What the two text regions currently show, so the layout is only rerun when it changes. */
    private Component shownNotices = Component.empty();
    private Component shownStatus = Component.empty();

    public FsrSettingsScreen(@Nullable Screen lastScreen) {
        super(TITLE);
        this.lastScreen = lastScreen;
        this.draft = new FsrSettingsDraft(RalreFenClient.currentConfig());
    }

    @Override
    protected void init() {
        layout.addTitleHeader(TITLE, this.font);

        LinearLayout contents = layout.addToContents(LinearLayout.vertical().spacing(4));

        // Live toggle and renderer method always share a row.
        LinearLayout upscalingRow = contents.addChild(LinearLayout.horizontal().spacing(COLUMN_GAP));
        enabledButton = upscalingRow.addChild(CycleButton.onOffBuilder(draft.enabled())
                .withTooltip(value -> Tooltip.create(Component.translatable("ralrefen.settings.enabled.tooltip")))
                .create(0, 0, HALF_WIDTH, 20, ENABLED, (button, value) -> edit(() -> draft.setEnabled(value)))
        );
        upscalerButton = upscalingRow.addChild(CycleButton.builder(FsrSettingsScreen::upscalerName, draft.upscalingMethod())
                .withValues(UpscalingMethod.values())
                .withTooltip(value -> Tooltip.create(Component.translatable("ralrefen.settings.upscaler.tooltip")))
                .create(0, 0, HALF_WIDTH, 20, UPSCALER, (button, value) -> edit(() -> draft.setUpscalingMethod(value)))
        );
        LinearLayout row = contents.addChild(LinearLayout.horizontal().spacing(COLUMN_GAP));
        // The tooltip number is 100 divided by the scale, rounded: a scale of 1.5 gives 66.67,
        // shown as 67, and a scale of 2.0 gives 50.
        qualityButton = row.addChild(CycleButton.builder(FsrSettingsScreen::qualityName, draft.quality())
                .withValues(Quality.values())
                // The tooltip carries the number; the button stays short enough to fit its column.
                .withTooltip(value -> Tooltip.create(Component.translatable(
                        "ralrefen.settings.quality.tooltip", Math.round(100.0 / value.scale())
                )))
                .create(0, 0, HALF_WIDTH, 20, QUALITY, (button, value) -> edit(() -> draft.setQuality(value)))
        );
        // The slider reads its start value and caption from the draft, so it must be built after
        // the draft exists.
        sharpnessSlider = row.addChild(new SharpnessSlider());

        frameGenerationButton = contents.addChild(CycleButton.onOffBuilder(draft.frameGeneration())
                .withTooltip(value -> Tooltip.create(Component.translatable("ralrefen.settings.frame_generation.tooltip")))
                .create(0, 0, FULL_WIDTH, 20, FRAME_GENERATION, (button, value) -> edit(() -> draft.setFrameGeneration(value)))
        );

        // Notice block of at most six rows, padded 4 pixels from the controls above it.
        noticeText = contents.addChild(new MultiLineTextWidget(Component.empty(), this.font)
                        .setMaxWidth(FULL_WIDTH)
                        .setMaxRows(6),
                settings -> settings.alignHorizontallyLeft().paddingTop(4)
        );
        statusText = contents.addChild(new MultiLineTextWidget(Component.empty(), this.font)
                        .setMaxWidth(FULL_WIDTH)
                        .setMaxRows(5),
                LayoutSettings::alignHorizontallyLeft
        );

        // Three 100-pixel buttons with 8-pixel spacing make a 316-pixel footer.
        LinearLayout footer = layout.addToFooter(LinearLayout.horizontal().spacing(8));
        footer.addChild(Button.builder(Component.translatable("ralrefen.settings.reset"), button -> resetDraft())
                .width(FOOTER_BUTTON_WIDTH)
                .tooltip(Tooltip.create(Component.translatable("ralrefen.settings.reset.tooltip")))
                .build()
        );
        applyButton = footer.addChild(Button.builder(Component.translatable("ralrefen.settings.apply"), button -> apply())
                .width(FOOTER_BUTTON_WIDTH)
                .build()
        );
        closeButton = footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
                .width(FOOTER_BUTTON_WIDTH)
                .build()
        );

        // Registers every header, content and footer widget for rendering and input, so it must
        // run after all children are added.
        layout.visitWidgets(widget -> this.addRenderableWidget(widget));
        // Brings Apply and the close button label in line with the draft before the first frame.
        this.refresh();
    }

    @Override
    protected void repositionElements() {
        // Positions header, contents and footer for the current screen size; refresh also calls
        // this when the text height changes.
        layout.arrangeElements();
    }

    @Override
    public void tick() {
        // The pipeline status and VSync can change while the screen is open.
        this.refresh();
    }

    @Override
    public void onClose() {
        // Nothing was saved, so leaving discards any unapplied draft edits.
        this.minecraft.gui.setScreen(this.lastScreen);
    }

    /** Applies a draft change and refreshes the save affordance. */
    private void edit(Runnable change) {
        // The change runs before refresh so that isDirty and the notices see the new value.
        change.run();
        feedback = null;
        this.refresh();
    }

    private void resetDraft() {
        this.edit(draft::resetToDefaults);
        // The controls do not observe the draft, so push every draft value into its control.
        enabledButton.setValue(draft.enabled());
        upscalerButton.setValue(draft.upscalingMethod());
        qualityButton.setValue(draft.quality());
        // sync sets the position without going through applyValue, so it does not trigger a second
        // edit.
        sharpnessSlider.sync();
        frameGenerationButton.setValue(draft.frameGeneration());
    }

    private void apply() {
        // On a failed save the draft keeps its old baseline, so it stays dirty and Apply stays
        // active for a retry with the red reason shown.
        feedback = draft.apply(RalreFenClient::saveConfig)
                .<Component>map(error -> {
                    RalreFenClient.LOG.warn("MC FSR settings were not saved: {}", error);
                    return Component.translatable("ralrefen.settings.save_failed", error)
                            .withStyle(ChatFormatting.RED);
                })
                .orElse(Component.translatable("ralrefen.settings.saved").withStyle(ChatFormatting.GREEN));
        // Queued narration tells screen-reader users whether the save worked.
        this.minecraft.getNarrator().saySystemQueued(feedback);
        this.refresh();
    }

    /** Brings the notices, status, Apply state and button labels back in sync with the draft. */
    private void refresh() {
        // Computed once and used for the Apply state, the close label and the unsaved line.
        boolean dirty = draft.isDirty();
        applyButton.active = dirty;
        // Both labels call onClose; "Cancel" only signals that unsaved edits will be dropped.
        closeButton.setMessage(dirty ? CommonComponents.GUI_CANCEL : CommonComponents.GUI_DONE);

        boolean vsync = this.minecraft.options.enableVsync().get();
        MutableComponent notices = Component.empty();
        // Order of lines: save result first, then the unsaved marker, then the draft notices, e.g.
        // after a failed save a red reason, a gray unsaved line and then any hints.
        if (feedback != null) {
            line(notices, feedback);
        }
        if (dirty) {
            line(notices, Component.translatable("ralrefen.settings.unsaved").withStyle(ChatFormatting.GRAY));
        }
        for (FsrSettingsDraft.Notice notice : draft.notices(vsync)) {
            // Informational hints are gray and actionable ones yellow: with upscaling on, frame
            // generation on and VSync off, only the VSync hint appears, in yellow.
            line(notices, Component.translatable(notice.translationKey()).withStyle(
                    notice == FsrSettingsDraft.Notice.UPSCALING_OFF
                            || notice == FsrSettingsDraft.Notice.FRAME_GENERATION_NOT_GUARANTEED
                            ? ChatFormatting.GRAY
                            : ChatFormatting.YELLOW
            ));
        }

        // A status of "MC FSR: X" is shown as "X"; a status without the prefix is shown whole.
        String status = RalreFenClient.PIPELINE.status();
        if (status.startsWith(STATUS_PREFIX)) {
            status = status.substring(STATUS_PREFIX.length());
        }
        MutableComponent statusLines = Component.empty();
        line(statusLines, Component.translatable("ralrefen.settings.status",
                Component.literal(status).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY));
        // The VSync line shows the game's on/off wording for the current option value.
        line(statusLines, Component.translatable("ralrefen.settings.vsync",
                CommonComponents.optionStatus(vsync).copy().withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY));

        // Only update the text and rerun the layout when the text actually changed.
        if (!Objects.equals(notices, shownNotices) || !Objects.equals(statusLines, shownStatus)) {
            shownNotices = notices;
            shownStatus = statusLines;
            noticeText.setMessage(notices);
            statusText.setMessage(statusLines);
            // The line count changes the height of the text widgets, so the content rows must be
            // arranged again.
            this.repositionElements();
        }
    }

    /** Appends one line to a text block, separated from the previous one by a newline. */
    private static void line(MutableComponent text, Component line) {
        // Each line is appended as a sibling, so no siblings means this is the first line and
        // needs no leading newline.
        if (!text.getSiblings().isEmpty()) {
            text.append(CommonComponents.NEW_LINE);
        }
        text.append(line);
    }

    private static Component upscalerName(UpscalingMethod method) {
        // Key is the lowercased enum name; Locale.ROOT keeps the lowercasing independent of the
        // system locale.
        return Component.translatable("ralrefen.upscaler." + method.name().toLowerCase(Locale.ROOT));
    }

    private static Component qualityName(Quality quality) {
        return Component.translatable("ralrefen.quality." + quality.name().toLowerCase(Locale.ROOT));
    }

    /** Slider snapping to the sharpness grid; captioned as a percentage. */
    private final class SharpnessSlider extends AbstractSliderButton {
        SharpnessSlider() {
            // Slider position and sharpness share the 0..1 range, so the draft value is used
            // directly as the start position.
            super(0, 0, HALF_WIDTH, 20, Component.empty(), draft.sharpness());
            this.setTooltip(Tooltip.create(Component.translatable("ralrefen.settings.sharpness.tooltip")));
            // The super constructor got an empty caption, so the percentage caption is set here.
            this.updateMessage();
        }

        /** Refreshes the caption and position from the draft without firing the listener. */
        void sync() {
            // Writing the field directly moves the handle without calling applyValue.
            this.value = draft.sharpness();
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The percentage is the sharpness times 100, rounded: 0.35 gives 35.
            this.setMessage(CommonComponents.optionNameValue(
                    SHARPNESS,
                    Component.translatable("ralrefen.settings.percent", Math.round(draft.sharpness() * 100))
            ));
        }

        @Override
        protected void applyValue() {
            // Dragging stores the snapped value, e.g. position 0.37 gives 7.4 steps, rounded to 7,
            // stored as 0.35.
            FsrSettingsScreen.this.edit(() -> draft.setSharpness(FsrSettingsDraft.snapSharpness(this.value)));
            // Keep the slider on the snapped value that was stored.
            this.value = draft.sharpness();
        }

        @Override
        public boolean keyPressed(KeyEvent key) {
            // Arrow keys move one grid point instead of the base slider's step: from 0.37, right
            // gives floor(7.4001)+1 = 8, i.e. 0.40, and left gives ceil(7.3999)-1 = 7, i.e. 0.35.
            if (this.canChangeValue && (key.isLeft() || key.isRight())) {
                FsrSettingsScreen.this.edit(() -> draft.setSharpness(
                        FsrSettingsDraft.stepSharpness(draft.sharpness(), key.isLeft() ? -1 : 1)
                ));
                // Moves the handle and caption to the stepped draft value.
                this.sync();
                return true;
            }
            // Other keys keep the base slider's handling.
            return super.keyPressed(key);
        }
    }
}
