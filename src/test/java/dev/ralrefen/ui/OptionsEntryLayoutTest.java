/*
 * Checks where OptionsEntryLayout puts an extra entry on an options screen built from widget
 * rectangles: a title on top, a two-column grid below it and a Done button at the bottom.
 */
package dev.ralrefen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralrefen.ui.OptionsEntryLayout.Placement;
import dev.ralrefen.ui.OptionsEntryLayout.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class OptionsEntryLayoutTest {
	private static final Rect TITLE = new Rect(190, 12, 48, 9);
	private static final Rect DONE = new Rect(113, 213, 200, 20);

	/** A two-column grid of {@code rows} rows from {@code top}, with the title and Done around it. */
	private static List<Rect> screen(int top, int rows) {
		List<Rect> widgets = new ArrayList<>(List.of(TITLE));
		for (int row = 0; row < rows; row++) {
			// Rows step by 24 pixels, and the two 150-wide columns with an 8-pixel gap cover x
			// from 59 to 367.
			widgets.add(new Rect(59, top + row * 24, 150, 20));
			widgets.add(new Rect(217, top + row * 24, 150, 20));
		}
		widgets.add(DONE);
		return widgets;
	}

	@Test
	void gridMovesToThePreferredGapOrHigherAndTheEntryFollowsItFullWidth() {
		// Both expectations give a grid top of 61 (74 − 13 and 62 − 1), the first y that isContent
		// accepts at 240; 59 and 308 are the grid's left edge and its width, 367 − 59.
		assertEquals(Optional.of(new Placement(13, 59, 183, 308)), OptionsEntryLayout.place(240, screen(74, 4)));
		// Five rows leave no room at the preferred gap: the grid rises to make room for the entry.
		assertEquals(Optional.of(new Placement(1, 59, 183, 308)), OptionsEntryLayout.place(240, screen(62, 5)));
	}

	@Test
	void noPlacementWithoutRoomOrWithoutContent() {
		assertEquals(Optional.empty(), OptionsEntryLayout.place(200, screen(61, 4)));
		assertEquals(Optional.empty(), OptionsEntryLayout.place(240, List.of(TITLE, DONE)));
	}

	@Test
	void contentIsWhatLiesWhollyBetweenHeaderAndFooter() {
		// At 240 the content band runs from y 61 to 207: this rectangle fills it exactly, while
		// one starting at 60 or one ending at 210 sticks out.
		assertTrue(OptionsEntryLayout.isContent(240, new Rect(0, 61, 10, 146)));
		assertFalse(OptionsEntryLayout.isContent(240, new Rect(0, 60, 10, 20)));
		assertFalse(OptionsEntryLayout.isContent(240, new Rect(0, 190, 10, 20)));
		assertFalse(OptionsEntryLayout.isContent(240, TITLE));
		assertFalse(OptionsEntryLayout.isContent(240, DONE));
	}
}
