// Stand-in for Fabric Loader's KnotClient: sets up Mixin, loads the game through the knot class loader and feeds it console lines.
package net.fabricmc.loader.impl.launch.knot;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class KnotClient implements AutoCloseable {
	private static boolean started;

	private final KnotClassLoader loader;
	private final ExecutorService renderThread;
	private Function<String, String> console;
	private boolean quit;

	private KnotClient(KnotClassLoader loader) {
		this.loader = loader;
		this.renderThread = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "Render thread");
			thread.setDaemon(true);
			thread.setContextClassLoader(loader);
			return thread;
		});
	}

	/** Starts the game, then sends it each line of standard input until "quit" or the end of input. */
	public static void main(String[] args) throws Exception {
		try (KnotClient client = start();
				var stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			for (String line; !client.quit && (line = stdin.readLine()) != null; ) client.send(line);
		}
	}

	/** Sets up Mixin and boots the game on its own render thread; returns once the game is ready for input. */
	public static synchronized KnotClient start() {
		// Mixin's environment is global to the JVM: one game a JVM.
		if (started) throw new IllegalStateException("The game was already started in this JVM");
		started = true;
		Path gameDir = Path.of(System.getProperty("gameDir", "run")).toAbsolutePath().normalize();
		KnotClassLoader loader = new KnotClassLoader(KnotClient.class.getClassLoader());
		FabricLoaderImpl.INSTANCE.load(gameDir, loader);
		MixinServiceKnot.loader = loader;
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		Map<String, String> configs = FabricLoaderImpl.INSTANCE.mixinConfigs();
		configs.keySet().forEach(Mixins::addConfiguration);
		// Mixin names the mod in its messages.
		for (Config config : Mixins.getConfigs())
			if (configs.containsKey(config.getName())) config.getConfig().decorate(FabricUtil.KEY_MOD_ID, configs.get(config.getName()));
		gotoPhase(MixinEnvironment.Phase.INIT);
		gotoPhase(MixinEnvironment.Phase.DEFAULT);
		loader.setTransformer(MixinServiceKnot.transformerFactory().createTransformer());
		// Until this runs, MixinExtras' injectors are not known to Mixin and are skipped without a word.
		MixinExtrasBootstrap.init();

		KnotClient client = new KnotClient(loader);
		client.call(() -> {
			Method boot = Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("boot", Path.class);
			@SuppressWarnings("unchecked") var console = (Function<String, String>) boot.invoke(null, gameDir);
			client.console = console;
			return null;
		});
		return client;
	}

	private static void gotoPhase(MixinEnvironment.Phase phase) {
		try {
			Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			method.setAccessible(true);
			method.invoke(null, phase);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not move Mixin to phase " + phase, e);
		}
	}

	/** Runs one input line on the render thread; returns what the game printed for it. */
	public synchronized String send(String line) {
		if (quit) throw new IllegalStateException("The game has quit");
		String output = call(() -> console.apply(line));
		if (line.strip().equals("quit")) {
			quit = true;
			renderThread.shutdown();
		}
		return output;
	}

	/** The knot class loader the game and the mods were loaded through. */
	public ClassLoader classLoader() {
		return loader;
	}

	@Override
	public synchronized void close() {
		if (!quit) send("quit");
		try {
			renderThread.awaitTermination(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private <T> T call(Callable<T> task) {
		try {
			return renderThread.submit(task).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the render thread", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause() instanceof InvocationTargetException target ? target.getCause() : e.getCause();
			if (cause instanceof RuntimeException runtime) throw runtime;
			if (cause instanceof Error error) throw error;
			throw new IllegalStateException(cause);
		}
	}
}
