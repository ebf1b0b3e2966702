/*
 * Checks the settings draft by itself: its notices for the drafted config and vsync, that reset
 * leaves the applied baseline alone while apply moves it only when the save succeeds, and
 * sharpness snapping and stepping on a 0.05 grid.
 */
package dev.ralrefen.ui;

import static dev.ralrefen.ui.FsrSettingsDraft.Notice.FRAME_GENERATION_NEEDS_UPSCALING;
import static dev.ralrefen.ui.FsrSettingsDraft.Notice.FRAME_GENERATION_NEEDS_VSYNC;
import static dev.ralrefen.ui.FsrSettingsDraft.Notice.FRAME_GENERATION_NOT_GUARANTEED;
import static dev.ralrefen.ui.FsrSettingsDraft.Notice.UPSCALING_OFF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralrefen.FsrConfig;
import dev.ralrefen.render.Quality;
import dev.ralrefen.render.UpscalingMethod;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class FsrSettingsDraftTest {
	private static final FsrConfig SAVED = new FsrConfig(false, Quality.PERFORMANCE, 0.25f, true, UpscalingMethod.FSR2_1);

	@Test
	void noticesFollowTheDraftAndVsyncInAFixedOrder() {
		FsrSettingsDraft draft = new FsrSettingsDraft(FsrConfig.defaults());
		assertEquals(List.of(), draft.notices(false));
		draft.setFrameGeneration(true);
		// With vsync on, frame generation only warns that it is not guaranteed; with vsync off,
		// the vsync notice takes its place instead of joining it.
		assertEquals(List.of(FRAME_GENERATION_NOT_GUARANTEED), draft.notices(true));
		assertEquals(List.of(FRAME_GENERATION_NEEDS_VSYNC), draft.notices(false));
		draft.setEnabled(false);
		// The expected list fixes the order: upscaling off, then what frame generation needs;
		// NOT_GUARANTEED drops out because vsync is off.
		assertEquals(List.of(UPSCALING_OFF, FRAME_GENERATION_NEEDS_UPSCALING, FRAME_GENERATION_NEEDS_VSYNC), draft.notices(false));
	}

	@Test
	void resetLoadsTheDefaultsWithoutSaving() {
		FsrSettingsDraft draft = new FsrSettingsDraft(SAVED);
		draft.resetToDefaults();
		assertEquals(FsrConfig.defaults(), draft.toConfig());
		assertEquals(SAVED, draft.applied());
		assertTrue(draft.isDirty());
	}

	@Test
	void applyMakesTheDraftTheBaselineOnlyWhenTheSaveSucceeds() {
		FsrSettingsDraft draft = new FsrSettingsDraft(SAVED);
		draft.setQuality(Quality.BALANCED);
		// A failing save is reported by its exception message, or, when that message is null as in
		// the next call, by the exception's simple class name.
		assertEquals(Optional.of("disk full"), draft.apply(config -> {
			throw new IOException("disk full");
		}));
		assertEquals(Optional.of("NullPointerException"), draft.apply(config -> {
			throw new NullPointerException();
		}));
		assertTrue(draft.isDirty());
		assertEquals(SAVED, draft.applied());

		assertEquals(Optional.empty(), draft.apply(config -> {}));
		assertFalse(draft.isDirty());
		assertEquals(Quality.BALANCED, draft.applied().quality());
	}

	@Test
	void sharpnessSnapsAndStepsOnTheFivePercentGrid() {
		// 0.53 / 0.05 = 10.6 rounds to 11, giving 0.55; a float assertEquals without a delta needs
		// exactly the same bits as the literal.
		assertEquals(0.55f, FsrSettingsDraft.snapSharpness(0.53));
		assertEquals(0f, FsrSettingsDraft.snapSharpness(-1));
		assertEquals(1f, FsrSettingsDraft.snapSharpness(2));
		assertEquals(0.6f, FsrSettingsDraft.stepSharpness(0.55f, 1));
		// From a value off the grid, a step goes to the next grid point in that direction, 0.55 up
		// or 0.5 down, not to 0.53 ± 0.05.
		assertEquals(0.55f, FsrSettingsDraft.stepSharpness(0.53f, 1));
		assertEquals(0.5f, FsrSettingsDraft.stepSharpness(0.53f, -1));
		assertEquals(1f, FsrSettingsDraft.stepSharpness(1f, 1));
		assertEquals(0f, FsrSettingsDraft.stepSharpness(0f, -1));
	}
}
