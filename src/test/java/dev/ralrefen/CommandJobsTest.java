/*
 * Sends chat lines to one game started in a temporary folder and reads both the printed reply and
 * config/ralrefen.json. The cases share that game and that file, so values one case saves remain
 * in place for the next.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /ralrefen command as typed in chat: status, saved changes, tab suggestions and refused values. */
class CommandJobsTest {
	@TempDir static Path gameDir;
	private static KnotClient game;
	private static Path file;

	@BeforeAll
	static void start() {
		System.setProperty("gameDir", gameDir.toString());
		game = KnotClient.start();
		file = gameDir.resolve("config/ralrefen.json");
		// Starting the game alone must not write the config; only a save should create it.
		assertFalse(Files.exists(file), "the defaults were written before any save");
	}

	@AfterAll
	static void stop() {
		game.close();
	}

	@Test
	void statusReportsThePipelineAndChangesAreSaved() throws Exception {
		assertTrue(game.send("/ralrefen").startsWith("MC FSR: "));

		assertTrue(game.send("/ralrefen quality performance").startsWith("MC FSR settings saved."));
		// The file holds enum names in upper case although the command was typed in lower case.
		assertTrue(Files.readString(file).contains("\"quality\": \"PERFORMANCE\""), Files.readString(file));
		game.send("/ralrefen upscaler FSR2_1");
		assertTrue(Files.readString(file).contains("\"upscalingMethod\": \"FSR2_1\""), Files.readString(file));
	}

	@Test
	void qualityAndUpscalerSuggestTheirValues() {
		assertEquals("ultra_quality\nquality\nbalanced\nperformance\n", game.send("tab /ralrefen quality "));
		assertEquals("fsr1\nfsr2_1\nfsr3_1_5\n", game.send("tab /ralrefen upscaler "));
		assertEquals("fsr2_1\n", game.send("tab /ralrefen upscaler fsr2"));
		// A partial word narrows the suggestions to the sub-commands starting with it, two of them
		// for "s".
		assertEquals("settings\nsharpness\n", game.send("tab /ralrefen s"));
	}

	@Test
	void badValuesAreRefusedWithTheCommandsErrorAndNotSaved() throws Exception {
		// A valid save first fixes the file's text as the baseline that every refusal below must
		// leave untouched.
		game.send("/ralrefen sharpness 0.25");
		String saved = Files.readString(file);

		String out = game.send("/ralrefen sharpness 7");
		// The error must carry 1.0 and the given value as 7.0, so the typed 7 is read as a float.
		assertTrue(out.startsWith("[error] ") && out.contains("1.0") && out.contains("7.0"), out);
		out = game.send("/ralrefen quality nope");
		assertTrue(out.startsWith("[error] MC FSR: ") && out.contains("NOPE"), out);
		out = game.send("/ralrefen enabled maybe");
		assertTrue(out.startsWith("[error] ") && out.contains("maybe"), out);
		assertTrue(game.send("/ralrefen bogus").startsWith("[error] "));
		assertEquals(saved, Files.readString(file));
	}
}
