/*
 * Drives the settings screen in one shared game with the screen, click, slide, key and vsync
 * verbs, reading the printed widget tree. After each case, escape is sent until no screen is open,
 * so every case starts with none. The draft case checks that edits stay unsaved until Apply, that
 * Cancel and escape drop them, and that the hints follow VSync.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen, opened by command and from the vanilla Options screen, edited by clicks and keys. */
class ScreenJobsTest {
	@TempDir static Path gameDir;
	private static KnotClient game;

	@BeforeAll
	static void start() {
		System.setProperty("gameDir", gameDir.toString());
		game = KnotClient.start();
	}

	@AfterAll
	static void stop() {
		game.close();
	}

	@AfterEach
	void closeScreens() {
		while (!game.send("screen").startsWith("No screen")) game.send("key escape");
	}

	private static void assertHas(String out, String expected) {
		assertTrue(out.contains(expected), out);
	}

	@Test
	void settingsCommandOpensTheSettingsScreen() {
		assertEquals("[screen] MC FSR\n", game.send("/ralrefen settings"));
		assertTrue(game.send("screen").startsWith("Screen: MC FSR\n"));
	}

	@Test
	void optionsScreenGetsTheEntryBelowItsGridAndTheEntryOpensTheSettings() {
		game.send("options");
		String[] lines = game.send("screen").split("\n");
		// The grid moves down from y 74 to 87 and the entry takes the full-width row below it, before Done.
		assertEquals("  [button] Skin Customization... (59,87 150x20)", lines[2]);
		// Index 10 is the row below the grid; x 59 and width 308 span both grid columns, two
		// 150-wide buttons with an 8-pixel gap.
		assertEquals("  [button] MC FSR... (59,183 308x20)", lines[10]);
		assertTrue(lines[11].startsWith("  [button] Done"), lines[11]);

		assertEquals("[screen] MC FSR\n", game.send("click MC FSR..."));
		assertEquals("[screen] Options\n", game.send("key escape"));
		// Splitting on the label, with its dots escaped and limit -1 keeping trailing pieces,
		// gives one more piece than there are occurrences.
		assertEquals(1, game.send("screen").split("MC FSR\\.\\.\\.", -1).length - 1, "the entry is added once after re-init");
	}

	@Test
	void settingsAreEditedInADraftThatOnlyApplySaves() throws Exception {
		Path file = gameDir.resolve("config/ralrefen.json");
		game.send("/ralrefen settings");
		// Each click moves one draft value a step: Upscaling to OFF, Frame Generation to ON,
		// Quality to Balanced.
		assertTrue(game.send("click Upscaling").startsWith("[cycle] Upscaling = OFF"));
		assertTrue(game.send("click Frame Generation").startsWith("[cycle] Frame Generation = ON"));
		assertTrue(game.send("click Quality").startsWith("[cycle] Quality = Balanced"));
		// The slider snaps to 5% steps, so 0.83 shows as 85%, and each arrow key moves one step.
		assertTrue(game.send("slide Sharpness 0.83").startsWith("[slider] Sharpness = 85%"));
		assertTrue(game.send("key right").startsWith("[slider] Sharpness = 90%"));
		assertTrue(game.send("key left").startsWith("[slider] Sharpness = 85%"));
		String screen = game.send("screen");
		assertHas(screen, "[text] Unsaved changes. | Upscaling is off: the world renders at full resolution."
				+ " | Frame generation needs upscaling to be on. | Frame generation needs VSync");
		assertHas(screen, "| VSync: OFF");
		assertHas(screen, "[button] Cancel");
		assertFalse(Files.exists(file), "saved before Apply");

		game.send("vsync on");
		screen = game.send("screen");
		assertHas(screen, "| VSync: ON");
		// The VSync hint follows the live setting while the screen stays open.
		assertFalse(screen.contains("needs VSync"), screen);

		assertHas(game.send("click Apply"), "[narrator] Settings saved.");
		// The file holds the snapped 0.85 from the slider, not the 0.83 that was sent.
		assertHas(Files.readString(file), "\"enabled\": false,\n  \"quality\": \"BALANCED\",\n  \"sharpness\": 0.85,\n  \"frameGeneration\": true");
		screen = game.send("screen");
		assertHas(screen, "[text] Settings saved. | Upscaling is off");
		assertHas(screen, "[button] Apply (");
		assertHas(screen, ") (inactive)\n  [button] Done");

		assertTrue(game.send("click Reset").startsWith("[button] Reset"));
		// Reset changes only the draft, back to upscaling on; escape then closes the screen
		// without saving it.
		assertHas(game.send("screen"), "[cycle] Upscaling = ON");
		assertEquals("[screen] closed\n", game.send("key escape"));
		game.send("/ralrefen settings");
		game.send("click Quality");
		assertEquals("[screen] closed\n", game.send("click Cancel"));
		screen = game.send("/ralrefen settings") + game.send("screen");
		// Both the reset left behind by escape and the cancelled quality change were dropped.
		assertHas(screen, "[cycle] Upscaling = OFF");
		assertHas(screen, "[cycle] Quality = Balanced");
		assertHas(Files.readString(file), "\"quality\": \"BALANCED\"");
		game.send("vsync off");
	}
}
