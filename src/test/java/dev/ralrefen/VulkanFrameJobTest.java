/*
 * Starts the game on the Vulkan backend while capturing everything printed during start, then
 * renders one frame after asking for performance quality. Without the native library, the status
 * must say upscaling is disabled. The image must then be the world at window size, so sampled
 * colors and one-pixel columns are checked exactly.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On the host's Vulkan device the mod picks its Vulkan backend, which reports its own fallback. */
class VulkanFrameJobTest {
	@TempDir static Path gameDir;
	private static KnotClient game;
	private static String boot;

	@BeforeAll
	static void start() {
		System.setProperty("gameDir", gameDir.toString());
		System.setProperty("game.backend", "vulkan");
		// System.out is swapped only for the start and restored in finally, so a failed start does
		// not leave the test's output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			game = KnotClient.start();
		} finally {
			System.setOut(out);
		}
		boot = printed.toString(StandardCharsets.UTF_8);
	}

	@AfterAll
	static void stop() {
		game.close();
	}

	@Test
	void withoutTheNativeLibraryUpscalingIsOffAndTheWorldRendersAtWindowSize() throws IOException {
		// A boot that printed no Vulkan driver skips the case rather than failing it.
		assumeFalse(boot.contains("No Vulkan driver"), boot);
		String out = game.send("/ralrefen quality performance") + game.send("frame");
		assertTrue(out.contains("MC FSR: Upscaling disabled: "), out);
		Matcher saved = Pattern.compile("Saved (.+\\.png) \\(854x480\\)").matcher(out);
		assertTrue(saved.find(), out);
		BufferedImage image = ImageIO.read(Path.of(saved.group(1)).toFile());
		// The alpha byte is masked off so only RGB is compared.
		assertEquals(0xFF0000, image.getRGB(250, 170) & 0xFFFFFF);
		assertEquals(0xFFFF00, image.getRGB(700, 400) & 0xFFFFFF);
		// One-pixel columns stay one pixel wide: the world was not scaled.
		assertEquals(0x000000, image.getRGB(100, 60) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(101, 60) & 0xFFFFFF);
	}
}
