package dev.ralrefen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FsrSettingsLayoutTest {
	@Test
	void columnTextAndFooterAreCentredBelowThePreferredGap() {
		FsrSettingsLayout layout = FsrSettingsLayout.compute(427, 240, 0, 2);
		assertEquals(new FsrSettingsLayout(58, 63, 139, 157, 55, 213), layout);
		assertEquals(218, layout.secondColumnX());
		assertEquals(111, layout.rowY(2));
		assertEquals(271, layout.footerButtonX(2));
	}

	@Test
	void textGapOnlyBetweenTwoGroups() {
		assertEquals(49, height(FsrSettingsLayout.compute(427, 400, 2, 3)));
		assertEquals(18, height(FsrSettingsLayout.compute(427, 400, 2, 0)));
	}

	@Test
	void columnRisesForLongTextButNeverIntoTheHeader() {
		assertEquals(42, FsrSettingsLayout.compute(427, 200, 2, 3).top());
		assertEquals(33, FsrSettingsLayout.compute(427, 150, 2, 3).top());
	}

	private static int height(FsrSettingsLayout layout) {
		return layout.textBottom() - layout.textY();
	}
}
