// Stand-in for Minecraft's OptionInstance: one option value with get/set.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
	private T value;
	private final Consumer<T> onChange;

	public OptionInstance(T initial, Consumer<T> onChange) {
		this.value = initial;
		this.onChange = onChange;
	}

	public T get() { return value; }

	public void set(T next) {
		value = next;
		onChange.accept(next);
	}
}
