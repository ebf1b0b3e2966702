// Stand-in for Minecraft's MutableComponent: a literal or translated part, its siblings and its colour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public final class MutableComponent implements Component {
	private final @Nullable String text;
	private final @Nullable String key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();
	private @Nullable ChatFormatting style;

	MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	/**
	 * Minecraft merges the formatting into the existing style. This stub replaces the style with
	 * just this one formatting.
	 */
	public MutableComponent withStyle(ChatFormatting formatting) {
		style = formatting;
		return this;
	}

	@Override
	public List<Component> getSiblings() {
		// Minecraft returns the live sibling list. This stub's view throws if it is modified.
		return Collections.unmodifiableList(siblings);
	}

	@Override
	public String getString() {
		StringBuilder out = new StringBuilder(text != null ? text : Language.format(key, args));
		for (Component sibling : siblings) out.append(sibling.getString());
		return out.toString();
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(text, key, args);
		copy.siblings.addAll(siblings);
		copy.style = style;
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MutableComponent that
				&& Objects.equals(text, that.text)
				&& Objects.equals(key, that.key)
				&& Arrays.deepEquals(args, that.args)
				&& siblings.equals(that.siblings)
				&& style == that.style;
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, key, Arrays.deepHashCode(args), siblings, style);
	}

	@Override
	public String toString() {
		return getString();
	}
}
