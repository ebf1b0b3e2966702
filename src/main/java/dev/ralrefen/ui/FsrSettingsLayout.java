/*
 * Computes pixel positions for a settings screen: a centered 310-px column of button rows, a text
 * block of notice and status lines below it, and a centered row of three footer buttons near the
 * bottom.
 */
package dev.ralrefen.ui;

public record FsrSettingsLayout(
    int columnX,
    int top,
    int textY,
    int textBottom,
    int footerX,
    int footerY
) {
    static final int HEADER = 33;
    static final int FOOTER = 33;
    static final int PREFERRED_GAP = 30;
    static final int FULL_WIDTH = 310;
    static final int HALF_WIDTH = 150;
    static final int COLUMN_GAP = 10;
    static final int FOOTER_BUTTON_WIDTH = 100;
    static final int FOOTER_GAP = 8;
    /**
     * 3*100+2*8 is 316 px, three buttons with two gaps.
     */
    static final int FOOTER_WIDTH = 3 * FOOTER_BUTTON_WIDTH + 2 * FOOTER_GAP;
    static final int ROW = 24;
    static final int BUTTON_HEIGHT = 20;
    static final int LINE = 9;
    static final int TEXT_GAP = 4;
    private static final int ROWS = 3;

    public static FsrSettingsLayout compute(
        final int width,
        final int height,
        final int noticeLines,
        final int statusLines
    ) {
        // The gap is added only when both groups have lines; for example, 2 notice and 3 status
        // lines give 5*9+4=49.
        final int textHeight = (noticeLines + statusLines) * LINE + (noticeLines > 0 && statusLines > 0 ? TEXT_GAP : 0);
        final int textOffset = 76;
        // Prefers 63, rises so the text clears the footer, but never goes above 33; height 200
        // with 49 px of text gives min(63, 200-33-76-49=42)=42.
        final int top = Math.max(HEADER, Math.min(HEADER + PREFERRED_GAP, height - FOOTER - textOffset - textHeight));
        return new FsrSettingsLayout(
            (width - FULL_WIDTH) / 2,
            top,
            top + textOffset,
            top + textOffset + textHeight,
            (width - FOOTER_WIDTH) / 2,
            height - FOOTER + 6
        );
    }

    public int rowY(final int row) { return top + row * ROW; }
    public int secondColumnX() { return columnX + HALF_WIDTH + COLUMN_GAP; }
    /**
     * Indexes 0, 1 and 2 land at footerX, footerX+108 and footerX+216.
     */
    public int footerButtonX(final int index) { return footerX + index * (FOOTER_BUTTON_WIDTH + FOOTER_GAP); }
}
