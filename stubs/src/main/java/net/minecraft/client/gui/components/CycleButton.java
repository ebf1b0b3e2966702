// Stand-in for Minecraft's CycleButton: a button that steps through a list of values, shown as "Name: Value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class CycleButton<T> extends AbstractWidget {
	private final Component name;
	private final List<T> values;
	private final Function<T, Component> valueText;
	private final @Nullable Function<T, Tooltip> tooltips;
	private final OnValueChange<T> onValueChange;
	private T value;

	private CycleButton(int x, int y, int width, int height, Component name, Builder<T> builder, OnValueChange<T> onValueChange) {
		super(x, y, width, height, name);
		this.name = name;
		this.values = builder.values;
		this.valueText = builder.valueText;
		this.tooltips = builder.tooltips;
		this.onValueChange = onValueChange;
		setValue(builder.initial);
	}

	public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
		return new Builder<>(valueText, initial);
	}

	public static Builder<Boolean> onOffBuilder(boolean initial) {
		return builder(CommonComponents::optionStatus, initial).withValues(true, false);
	}

	public Component getName() {
		return name;
	}

	public T getValue() {
		return value;
	}

	/** The text of the current value, without the name. */
	public Component getValueText() {
		return valueText.apply(value);
	}

	/** Shows {@code next} without telling the listener. */
	public void setValue(T next) {
		value = next;
		// The message is always "Name: Value" in this stub, whereas Minecraft's builder can set
		// displayOnlyValue to show the value alone.
		setMessage(CommonComponents.optionNameValue(name, valueText.apply(next)));
		setTooltip(tooltips == null ? null : tooltips.apply(next));
	}

	/**
	 * In this stub a click always steps forward, whereas Minecraft's CycleButton steps back when
	 * Shift is held.
	 */
	@Override
	public void onClick() {
		int index = values.indexOf(value);
		setValue(values.get((index + 1) % values.size()));
		onValueChange.onValueChange(this, value);
	}

	public interface OnValueChange<T> {
		void onValueChange(CycleButton<T> button, T value);
	}

	public static final class Builder<T> {
		private final Function<T, Component> valueText;
		private final T initial;
		private List<T> values;
		private @Nullable Function<T, Tooltip> tooltips;

		private Builder(Function<T, Component> valueText, T initial) {
			this.valueText = valueText;
			this.initial = initial;
			this.values = List.of(initial);
		}

		@SafeVarargs
		public final Builder<T> withValues(T... values) {
			this.values = List.of(values);
			return this;
		}

		public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
			this.tooltips = tooltips;
			return this;
		}

		public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
			return new CycleButton<>(x, y, width, height, name, this, onValueChange);
		}
	}
}
