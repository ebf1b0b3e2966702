package dev.ralrefen.ui;

import java.util.List;
import java.util.Optional;

/**
 * Places the mod's entry in the vanilla options screen grid.
 *
 * <p>The content widgets are shifted so the grid starts at most {@link #PREFERRED_GAP} below
 * the header, and the entry takes a full-width row directly below the grid. If the grid and the
 * extra row would not fit between the header and the footer, there is no placement.
 */
public final class OptionsEntryLayout {
    /** Top of the content area below the header. */
    static final int HEADER = 61;
    /** Height reserved for the footer below the content area. */
    static final int FOOTER = 33;
    /** Preferred gap between the header and the shifted grid. */
    static final int PREFERRED_GAP = 30;
    /** Row pitch: a 20-pixel button plus spacing. */
    static final int ROW = 24;

    private OptionsEntryLayout() {
    }

    public record Rect(int x, int y, int width, int height) {
    }

    public record Placement(int shiftY, int x, int y, int width) { }

    /** Whether a widget belongs to the grid rather than the header or footer. */
    public static boolean isContent(int screenHeight, Rect widget) {
        // A widget counts as content only if it fits entirely between HEADER and screenHeight
        // minus FOOTER. Widgets that straddle either edge are excluded.
        return widget.y() >= HEADER && widget.y() + widget.height() <= screenHeight - FOOTER;
    }

    /** Computes how far to shift the grid and where the button goes, or empty if it will not fit. */
    public static Optional<Placement> place(int screenHeight, List<Rect> widgets) {
        int contentBottom = screenHeight - FOOTER;
        List<Rect> content = widgets.stream().filter(r -> isContent(screenHeight, r)).toList();
        // Without any content there is no grid to anchor the entry to.
        if (content.isEmpty()) {
            return Optional.empty();
        }

        int left = content.stream().mapToInt(Rect::x).min().orElseThrow();
        int right = content.stream().mapToInt(r -> r.x() + r.width()).max().orElseThrow();
        int top = content.stream().mapToInt(Rect::y).min().orElseThrow();
        // ROW - 20 adds the trailing spacing of the last row. For example, rows at y 61 and 85,
        // each 20 high, give 105 + 4 - 61 = 48.
        int gridHeight = content.stream().mapToInt(r -> r.y() + r.height()).max().orElseThrow() + ROW - 20 - top;
        // The grid moves to HEADER + PREFERRED_GAP, or higher if one more ROW would not fit above
        // the footer. For a height of 240 and a grid height of 48, the result is min(91, 207 - 72)
        // = 91.
        int newTop = Math.min(HEADER + PREFERRED_GAP, contentBottom - gridHeight - ROW);
        if (newTop < HEADER) {
            return Optional.empty();
        }

        // The entry's top equals newTop + gridHeight, directly below the shifted grid, and it
        // spans the grid's full width.
        return Optional.of(new Placement(newTop - top, left, newTop + gridHeight, right - left));
    }
}
