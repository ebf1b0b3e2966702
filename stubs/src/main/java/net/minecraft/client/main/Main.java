// Stand-in for Minecraft's client main: boots the window and the game, then reads console lines.
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Minecraft's client Main parses launch arguments and runs the game loop until the game exits.
 * This one only offers boot, which returns a function that runs one console line and gives back
 * what it printed.
 */
public final class Main {
	private Main() {}

	/** Opens the window, starts the mods, joins the test world and returns the console. */
	public static Function<String, String> boot(Path gameDir) {
		Minecraft minecraft = new Minecraft(new Window(854, 480, "Minecraft"));
		FabricLoaderImpl.INSTANCE.invokeClientEntrypoints();
		minecraft.joinWorld();
		ClientCommandInternals.registerCommands();
		return line -> captured(() -> {
			if (run(minecraft, gameDir, line.stripLeading())) {
				minecraft.runScheduledTasks();
				minecraft.gui.tick();
			}
		});
	}

	/**
	 * Runs one line; a tab line keeps its trailing spaces, which ask for the next word's
	 * suggestions. Returns false once the game has closed.
	 */
	private static boolean run(Minecraft minecraft, Path gameDir, String input) {
		String line = input.strip();
		if (line.isEmpty()) return true;
		String[] words = line.split("\\s+");
		String partial = input.substring(words[0].length()).stripLeading();
		if (line.startsWith("/")) {
			ClientCommandInternals.execute(line.substring(1));
		} else if (words[0].equals("tab") && partial.startsWith("/")) {
			ClientCommandInternals.suggest(partial.substring(1)).forEach(System.out::println);
		} else if (line.equals("vsync on") || line.equals("vsync off")) {
			minecraft.options.enableVsync().set(words[1].equals("on"));
			System.out.println("VSync " + words[1]);
		} else if (words[0].equals("frame") && (words.length == 1 || words.length == 2 && words[1].matches("\\d{1,4}"))) {
			frame(minecraft, gameDir, words.length == 2 ? Integer.parseInt(words[1]) : 1);
		} else if (line.equals("quit")) {
			minecraft.close();
			return false;
		} else if (!minecraft.gui.command(line)) {
			System.out.println("Unknown input: " + line);
		}
		return true;
	}

	private static void frame(Minecraft minecraft, Path gameDir, int frames) {
		if (frames < 1) throw new IllegalArgumentException("frame count must be at least 1");
		for (int i = 0; i < frames; i++) minecraft.runFrame();
		try {
			RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
			Path png = Screenshot.write(target, gameDir.resolve("screenshots"));
			System.out.println("Saved " + png.toAbsolutePath() + " (" + target.width + "x" + target.height + ")");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ClientCommandInternals.execute("ralrefen");
	}

	private static String captured(Runnable action) {
		PrintStream original = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override public void write(int b) { original.write(b); copy.write(b); }
			@Override public void write(byte[] b, int off, int len) { original.write(b, off, len); copy.write(b, off, len); }
			@Override public void flush() { original.flush(); }
		}, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} catch (RuntimeException e) {
			e.printStackTrace();
			System.out.println("[error] " + e);
		} finally {
			System.out.flush();
			System.setOut(original);
		}
		return copy.toString(StandardCharsets.UTF_8);
	}
}
