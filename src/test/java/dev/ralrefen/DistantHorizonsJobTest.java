/*
 * Starts the game with Iris and Distant Horizons enabled through stubs.mods, and a pack whose
 * dh_terrain.fsh gives Iris a DH terrain program. After each frame it reads
 * DistantHorizonsAccess.terrainSubmitted through the game's class loader. It then turns DH
 * rendering off through DH's own config API and expects the next frame to report no submission.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Distant Horizons' render events reach the mod while Iris draws DH terrain with a pack's DH programs. */
class DistantHorizonsJobTest {
	@TempDir static Path gameDir;
	@TempDir static Path pack;
	private static KnotClient game;

	@BeforeAll
	static void start() throws IOException {
		Path shaders = Files.createDirectories(pack.resolve("shaders"));
		Files.writeString(shaders.resolve("dh_terrain.fsh"), "void main() {}\n");
		Files.writeString(shaders.resolve("composite.fsh"), "/* DRAWBUFFERS:0 */\n");
		System.setProperty("gameDir", gameDir.toString());
		System.setProperty("stubs.mods", "iris,distanthorizons");
		System.setProperty("iris.shaderpack", pack.toString());
		game = KnotClient.start();
	}

	@AfterAll
	static void stop() {
		game.close();
	}

	private static Object submittedAfterFrame() throws ReflectiveOperationException {
		String out = game.send("frame");
		// The flag is read only after the frame verb reports its saved image.
		assertTrue(out.contains("Saved "), out);
		// Resolved in the game's loader, so the static method read is the copy the woven game
		// updates rather than one loaded by the test.
		return Class.forName("dev.ralrefen.render.DistantHorizonsAccess", true, game.classLoader())
				.getMethod("terrainSubmitted").invoke(null);
	}

	@Test
	void terrainCountsOnlyInFramesWhereDistantHorizonsRenders() throws ReflectiveOperationException {
		assertEquals(true, submittedAfterFrame());
		ClassLoader loader = game.classLoader();
		String api = "com.seibel.distanthorizons.api.";
		// Walks the config by reflection: the delayed holder, its graphics section, then the
		// renderingEnabled value whose setValue turns DH drawing off.
		Object config = Class.forName(api + "DhApi$Delayed", true, loader).getField("configs").get(null);
		Object graphics = Class.forName(api + "interfaces.config.IDhApiConfig", true, loader).getMethod("graphics").invoke(config);
		Object rendering = Class.forName(api + "interfaces.config.client.IDhApiGraphicsConfig", true, loader)
				.getMethod("renderingEnabled").invoke(graphics);
		Class.forName(api + "interfaces.config.IDhApiConfigValue", true, loader).getMethod("setValue", Object.class)
				.invoke(rendering, false);
		assertEquals(false, submittedAfterFrame());
	}
}
