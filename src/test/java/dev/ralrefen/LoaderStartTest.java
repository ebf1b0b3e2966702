/*
 * Starts the game over a folder holding a hand-written config. Through the game's class loader, it
 * checks that the game renderer was woven to implement ShaderFinalTarget and that the entrypoint's
 * current config matches the file. The file's text must be unchanged afterwards, so loading a
 * valid config must not rewrite it.
 */
package dev.ralrefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting the game loads MC FSR from its fabric.mod.json, weaves its mixins and runs its entrypoint. */
class LoaderStartTest {
	@TempDir Path gameDir;

	@Test
	void startWeavesTheMixinsAndTheEntrypointReadsTheSavedConfigWithoutRewritingIt() throws Exception {
		Path file = gameDir.resolve("config/ralrefen.json");
		Files.createDirectories(file.getParent());
		String saved = "{\"enabled\": false, \"quality\": \"PERFORMANCE\", \"sharpness\": 0.25, \"frameGeneration\": false, \"upscalingMethod\": \"FSR1\"}";
		Files.writeString(file, saved);
		System.setProperty("gameDir", gameDir.toString());
		try (KnotClient game = KnotClient.start()) {
			ClassLoader knot = game.classLoader();
			Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, knot);
			Object renderer = minecraft.getField("gameRenderer").get(minecraft.getMethod("getInstance").invoke(null));
			// Loaded without initialising, since only isInstance is needed.
			Class<?> shaderFinalTarget = Class.forName("dev.ralrefen.render.ShaderFinalTarget", false, knot);
			// The renderer must come from Knot's loader, or the mixin check below would test a
			// class the weaving never touched.
			assertSame(knot, renderer.getClass().getClassLoader());
			assertTrue(shaderFinalTarget.isInstance(renderer), "GameRendererMixin was not applied");

			Object config = Class.forName("dev.ralrefen.RalreFenClient", false, knot).getMethod("currentConfig").invoke(null);
			assertEquals("FsrConfig[enabled=false, quality=PERFORMANCE, sharpness=0.25, frameGeneration=false, upscalingMethod=FSR1]",
					config.toString());
			assertEquals(saved, Files.readString(file));
		}
	}
}
