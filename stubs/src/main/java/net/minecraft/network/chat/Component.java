// Stand-in for Minecraft's Component: chat and GUI text as a tree of literal and translated parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
	/** The plain text: this part followed by its siblings, translations resolved. */
	String getString();

	List<Component> getSiblings();

	MutableComponent copy();

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, args.clone());
	}

	static MutableComponent empty() {
		return literal("");
	}
}
