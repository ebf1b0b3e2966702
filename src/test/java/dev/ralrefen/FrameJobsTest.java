/*
 * Renders real frames in one shared game and checks the saved PNG and the last status line that
 * the frame verb prints. frame() sends setup lines, renders, opens the image and keeps that status
 * line, and Shot samples the image. Quadrant colors show the world was drawn, and contrast between
 * columns one and two apart shows whether it was rendered below window size and scaled up. Two
 * cases reach into the game's loader by reflection, for the Vulkan device record and the
 * generated-present count. Settings persist between cases, so each case sends what it relies on.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.lwjgl.vulkan.VkDevice;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The woven game renders frames as a user asks for them with the frame verb. */
class FrameJobsTest {
	/**
	 * Captures the path, width and height from output such as "Saved shot.png (854x480)".
	 */
	private static final Pattern SAVED = Pattern.compile("Saved (.+\\.png) \\((\\d+)x(\\d+)\\)");
	@TempDir static Path gameDir;
	private static KnotClient game;

	private record Shot(BufferedImage image, String status) {
		/** Red, green, blue of the pixel at a fraction of the width and height from the top left. */
		int[] rgb(double x, double y) {
			// Fractions truncate to pixels: on 854x480, x 0.3 is column 256 and y 0.35 is row 168.
			int pixel = image.getRGB((int) (x * image.getWidth()), (int) (y * image.getHeight()));
			return new int[] { pixel >> 16 & 255, pixel >> 8 & 255, pixel & 255 };
		}

		/** Mean brightness difference between pixels this far apart along a row of the column pattern. */
		double columnContrast(int distance) {
			// On 854x480 this scans row 57 over columns 59 to 152.
			int y = (int) (0.12 * image.getHeight()), from = (int) (0.07 * image.getWidth()), to = (int) (0.18 * image.getWidth());
			double sum = 0;
			// Only the low byte, blue, is compared as the brightness.
			for (int x = from; x < to; x++) sum += Math.abs((image.getRGB(x, y) & 255) - (image.getRGB(x + distance, y) & 255));
			return sum / (to - from);
		}
	}

	@BeforeAll
	static void start() {
		System.setProperty("gameDir", gameDir.toString());
		game = KnotClient.start();
	}

	@AfterAll
	static void stop() {
		game.close();
	}

	private static Shot frame(String... inputs) throws IOException {
		for (String input : inputs) game.send(input);
		// The argument is a frame count; the present test below expects two generated presents
		// from one call.
		String out = game.send("frame 2");
		Matcher saved = SAVED.matcher(out);
		assertTrue(saved.find(), out);
		BufferedImage image = ImageIO.read(Path.of(saved.group(1)).toFile());
		// Every case expects the window size, 854x480, whatever size the world was rendered at.
		assertEquals(854 + "x" + 480, image.getWidth() + "x" + image.getHeight());
		assertEquals(saved.group(2) + "x" + saved.group(3), image.getWidth() + "x" + image.getHeight());
		// Setup commands print status lines of their own, so the last line with the prefix is
		// kept, or the whole output when no line has it.
		return new Shot(image, out.lines().filter(line -> line.startsWith("MC FSR: ")).reduce((a, b) -> b).orElse(out));
	}

	private static void assertQuadrants(Shot shot) {
		assertColor(shot.rgb(0.3, 0.35), 255, 0, 0);
		assertColor(shot.rgb(0.7, 0.3), 0, 255, 0);
		assertColor(shot.rgb(0.3, 0.6), 0, 0, 255);
		assertColor(shot.rgb(0.9, 0.6), 255, 255, 0);
	}

	private static void assertColor(int[] rgb, int r, int g, int b) {
		// Each channel must be within 23 of the target: 235 passes for 255, and 231 does not.
		assertTrue(Math.abs(rgb[0] - r) < 24 && Math.abs(rgb[1] - g) < 24 && Math.abs(rgb[2] - b) < 24,
				"expected " + r + "," + g + "," + b + " but was " + rgb[0] + "," + rgb[1] + "," + rgb[2]);
	}

	@Test
	void performanceRendersTheWorldAtHalfSizeAndUpscalesItWithTheSharpness() throws IOException {
		Shot soft = frame("/ralrefen enabled true", "/ralrefen upscaler fsr1", "/ralrefen framegen false",
				"/ralrefen quality performance", "/ralrefen sharpness 0");
		// Performance halves each side: 854/2 is 427 and 480/2 is 240.
		assertTrue(soft.status().startsWith("MC FSR: FSR 1 PERFORMANCE 427x240 -> 854x480 (OpenGL)"), soft.status());
		assertQuadrants(soft);
		// One-pixel columns at 427 wide come out two pixels wide: equal neighbours two apart no longer.
		assertTrue(soft.columnContrast(2) > 60, "column pattern was not upscaled: " + soft.columnContrast(2));
		Shot sharp = frame("/ralrefen sharpness 1");
		assertNotEquals(soft.columnContrast(1), sharp.columnContrast(1));
	}

	@Test
	void disabledRendersTheWorldAtWindowSize() throws IOException {
		Shot shot = frame("/ralrefen enabled false");
		assertEquals("MC FSR: Disabled", shot.status());
		assertQuadrants(shot);
		// At full size, neighbouring columns differ by nearly 255 and columns two apart match.
		assertTrue(shot.columnContrast(1) > 250 && shot.columnContrast(2) < 5, "columns: " + shot.columnContrast(1));
	}

	@Test
	void temporalUpscalerFallsBackToFsr1WithItsReason() throws IOException {
		Shot shot = frame("/ralrefen enabled true", "/ralrefen quality performance", "/ralrefen upscaler fsr2_1");
		// The fallback keeps the spatial sizes and appends its reason after a semicolon.
		assertTrue(shot.status().startsWith("MC FSR: FSR 1 PERFORMANCE 427x240 -> 854x480"), shot.status());
		assertTrue(shot.status().contains("; FSR 2.1 fallback: unavailable: "), shot.status());
		assertQuadrants(shot);
	}

	@Test
	void frameGenerationSaysWhyItIsOff() throws IOException {
		game.send("/ralrefen upscaler fsr1");
		// VSync off is refused first; with VSync on, the reason becomes "unavailable" with a
		// cause.
		assertTrue(frame("/ralrefen enabled true", "/ralrefen framegen true", "vsync off").status()
				.endsWith("frame generation: VSync required"));
		String status = frame("vsync on").status();
		assertTrue(status.contains("frame generation: unavailable: "), status);
		game.send("vsync off");
	}

	@Test
	void creatingTheHostVulkanDeviceRecordsWhetherItCanGenerateFrames() throws ReflectiveOperationException {
		Class<?> features = Class.forName("dev.ralrefen.render.VulkanFeatures", true, game.classLoader());
		Method enabled = features.getMethod("frameGenerationEnabled", long.class);
		// Handle 42 is recorded as capable first; once the real device records itself, the
		// assertion below expects 42 to read false.
		features.getMethod("recordDevice", long.class, boolean.class).invoke(null, 42L, true);
		Object device;
		try {
			device = Class.forName("com.mojang.renderpearl.backend.vulkan.VulkanDevice", true, game.classLoader())
					.getMethod("create").invoke(null);
		} catch (InvocationTargetException e) {
			assumeTrue(false, "no Vulkan driver: " + e.getCause());
			return;
		}
		try {
			long handle = ((VkDevice) device.getClass().getMethod("vkDevice").invoke(device)).address();
			assertEquals(device.getClass().getMethod("storageImageWithoutFormat").invoke(device), enabled.invoke(null, handle));
			assertEquals(false, enabled.invoke(null, 42L));
		} finally {
			device.getClass().getMethod("close").invoke(device);
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void aReadyGeneratedFrameIsPresentedOnceBeforeTheRealOneOnlyUnderFifo() throws Exception {
		ClassLoader knot = game.classLoader();
		Object pipeline = Class.forName("dev.ralrefen.RalreFenClient", true, knot).getField("PIPELINE").get(null);
		// Private state is opened so the listener can mark a frame ready without frame generation
		// running.
		Field ready = pipeline.getClass().getDeclaredField("generatedReady");
		Field generated = pipeline.getClass().getDeclaredField("generated");
		ready.setAccessible(true);
		generated.setAccessible(true);
		Class format = Class.forName("com.mojang.renderpearl.api.GpuFormat", true, knot);
		Constructor<?> target = Class.forName("com.mojang.blaze3d.pipeline.TextureTarget", true, knot)
				.getConstructor(String.class, int.class, int.class, format, format);
		Class<?> hooks = Class.forName("net.minecraft.client.renderer.WorldRenderHooks", true, knot);
		// At the end of each render, after the pipeline's begin and before the present, a generated frame is ready.
		Object listener = Proxy.newProxyInstance(knot, hooks.getClasses(), (proxy, method, args) -> {
			if (method.getName().equals("frameEnd")) {
				// A window-sized target is made only when the pipeline holds none, and is reused
				// after that.
				if (generated.get(pipeline) == null)
					generated.set(pipeline, target.newInstance("Generated", 854, 480, Enum.valueOf(format, "RGBA8_UNORM"), null));
				ready.set(pipeline, true);
			}
			return null;
		});
		List<Object> listeners = (List<Object>) hooks.getField("LISTENERS").get(null);
		Method count = pipeline.getClass().getMethod("generatedPresentCount");
		game.send("/ralrefen framegen false");
		listeners.add(listener);
		try {
			long before = (long) count.invoke(pipeline);
			frame("vsync off");
			assertEquals(before, count.invoke(pipeline));
			frame("vsync on");
			// With VSync on, each of the two rendered frames presents the ready frame once.
			assertEquals(before + 2, count.invoke(pipeline));
		} finally {
			// Removed by identity, because equals on the proxy goes to the handler, whose null
			// return cannot become a boolean.
			listeners.removeIf(other -> other == listener);
			game.send("vsync off");
		}
	}
}
