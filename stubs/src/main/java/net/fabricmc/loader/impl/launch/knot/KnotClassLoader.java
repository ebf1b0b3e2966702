// Stand-in for Fabric Loader's Knot class loader: defines the game and the mods itself, passing each class through Mixin.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class KnotClassLoader extends ClassLoader {
	/** Packages of the game, its stand-ins and the mods; every other class comes from the parent. */
	private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "net.irisshaders.", "com.seibel.", "dev.ralrefen."};

	static {
		registerAsParallelCapable();
	}

	private final Set<String> defined = ConcurrentHashMap.newKeySet();
	private volatile IMixinTransformer transformer;

	KnotClassLoader(ClassLoader parent) {
		super("knot", parent);
	}

	void setTransformer(IMixinTransformer transformer) {
		this.transformer = transformer;
	}

	static boolean owns(String name) {
		for (String prefix : OWN) if (name.startsWith(prefix)) return true;
		return false;
	}

	boolean isDefined(String name) {
		return defined.contains(name);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!owns(name)) return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null) {
				if (transformer == null) throw new ClassNotFoundException(name + " requested before Mixin is ready");
				byte[] bytes = transformer.transformClassBytes(name, name, originalBytes(name));
				if (bytes == null) throw new ClassNotFoundException(name);
				type = defineClass(name, bytes, 0, bytes.length);
				defined.add(name);
			}
			if (resolve) resolveClass(type);
			return type;
		}
	}

	/** The class file as built, before any transformation; null when there is none. */
	byte[] originalBytes(String name) {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
