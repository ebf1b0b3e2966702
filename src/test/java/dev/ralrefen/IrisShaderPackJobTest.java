/*
 * Builds a minimal pack folder, points Iris at it with iris.shaderpack, and starts the game. The
 * test then asks for the temporal upscaler and renders a frame. The mod does not recognise this
 * pack, so the status must carry the unvalidated-pack fallback. The private compilationComplete
 * flag shows that the pack load still ran through the compile hooks.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A shader-pack folder loaded by the Iris stand-in reaches the mod's hooks and its eligibility answer. */
class IrisShaderPackJobTest {
	@TempDir static Path gameDir;
	@TempDir static Path pack;
	private static KnotClient game;

	@BeforeAll
	static void start() throws IOException {
		Path shaders = Files.createDirectories(pack.resolve("shaders/world0"));
		// Paths from world0 use ../ so that shaders.properties and lib.glsl land at the shaders
		// root, where the includes beginning with a slash point.
		Files.writeString(shaders.resolve("../shaders.properties"), "bufferObject.0=4096\n");
		Files.writeString(shaders.resolve("composite6.fsh"), "/* DRAWBUFFERS:32 */\n#include \"/lib.glsl\"\n");
		Files.writeString(shaders.resolve("final.fsh"), "#include \"/lib.glsl\"\n");
		Files.writeString(shaders.resolve("../lib.glsl"), "#define TAA_MODE 2\n");
		System.setProperty("gameDir", gameDir.toString());
		System.setProperty("stubs.mods", "iris");
		System.setProperty("iris.shaderpack", pack.toString());
		game = KnotClient.start();
	}

	@AfterAll
	static void stop() {
		game.close();
	}

	@Test
	void unrecognisedPackIsCompiledThroughTheHooksAndRefused() throws ReflectiveOperationException {
		game.send("/ralrefen upscaler fsr2_1");
		String status = game.send("frame");
		assertTrue(status.contains("; FSR 2.1 fallback: Unvalidated shader pack/source (requires a verified source contract)"), status);
		// The field is private, so it is read by reflection from the class as the game's loader
		// holds it.
		Field compiled = Class.forName("dev.ralrefen.render.IrisShaderTemporal", true, game.classLoader())
				.getDeclaredField("compilationComplete");
		compiled.setAccessible(true);
		assertEquals(true, compiled.get(null), "the pack load never reached IrisShaderTemporal.compiled");
		// No temporal source was requested, so the option-save hook lets Iris write the pack's options.
		assertTrue(Files.exists(gameDir.resolve("config/iris/" + pack.getFileName() + ".txt")));
	}
}
