// Stand-in for Fabric Loader's Mixin service: tells Mixin how to find classes, their bytes and global properties.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinServiceKnot extends MixinServiceAbstract
		implements IGlobalPropertyService, IClassProvider, IClassBytecodeProvider, IClassTracker {
	/** Set by the launcher before Mixin starts; Mixin creates this service itself. */
	static volatile KnotClassLoader loader;
	private static volatile IMixinTransformerFactory transformerFactory;
	private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();

	private record Key(String name) implements IPropertyKey {}

	static IMixinTransformerFactory transformerFactory() {
		if (transformerFactory == null) throw new IllegalStateException("Mixin offered no transformer factory");
		return transformerFactory;
	}

	@Override public String getName() { return "Knot"; }
	@Override public boolean isValid() { return true; }

	@Override
	public void offer(IMixinInternal internal) {
		if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
		super.offer(internal);
	}

	@Override public IClassProvider getClassProvider() { return this; }
	@Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
	@Override public ITransformerProvider getTransformerProvider() { return null; }
	@Override public IClassTracker getClassTracker() { return this; }
	@Override public IMixinAuditTrail getAuditTrail() { return null; }
	@Override public Collection<String> getPlatformAgents() { return List.of(); }
	@Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

	@Override
	protected ILogger createLogger(String name) {
		return new MixinLogger(name);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return loader().getResourceAsStream(name);
	}

	// Global properties.

	@Override public IPropertyKey resolveKey(String name) { return new Key(name); }

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key) {
		return (T) PROPERTIES.get(((Key) key).name());
	}

	@Override
	public void setProperty(IPropertyKey key, Object value) {
		if (value == null) PROPERTIES.remove(((Key) key).name());
		else PROPERTIES.put(((Key) key).name(), value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) PROPERTIES.getOrDefault(((Key) key).name(), defaultValue);
	}

	@Override
	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = PROPERTIES.get(((Key) key).name());
		return value != null ? value.toString() : defaultValue;
	}

	// Classes.

	@Override
	@Deprecated
	public URL[] getClassPath() {
		return new URL[0];
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return findClass(name, true);
	}

	@Override
	public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name.replace('/', '.'), initialize, loader());
	}

	@Override
	public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
		return Class.forName(name.replace('/', '.'), initialize, KnotClassLoader.class.getClassLoader());
	}

	// Class bytes, untransformed; Mixin names them with slashes.

	@Override
	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		// This stub ignores runTransformers, so Mixin always gets the class bytes as built. Fabric
		// Loader runs its own non-Mixin transforms first when runTransformers is true.
		byte[] bytes = loader().originalBytes(name.replace('/', '.'));
		if (bytes == null) throw new ClassNotFoundException(name.replace('/', '.'));
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, readerFlags);
		return node;
	}

	// Which classes are loaded.

	@Override public void registerInvalidClass(String name) {}
	@Override public boolean isClassLoaded(String name) { return loader().isDefined(name.replace('/', '.')); }
	@Override public String getClassRestrictions(String name) { return ""; }

	private static KnotClassLoader loader() {
		if (loader == null) throw new IllegalStateException("The knot class loader is not set up");
		return loader;
	}
}
