// Stand-in for Brigadier's Suggestions: the suggestions for one spot in the input.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
	private final List<Suggestion> list;

	public Suggestions(List<Suggestion> list) {
		this.list = List.copyOf(list);
	}

	public List<Suggestion> getList() {
		return list;
	}

	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(new Suggestions(List.of()));
	}

	/** Every suggestion of the parts once, in the order first seen. */
	public static Suggestions merge(Collection<Suggestions> parts) {
		LinkedHashSet<Suggestion> all = new LinkedHashSet<>();
		for (Suggestions part : parts) all.addAll(part.list);
		return new Suggestions(new ArrayList<>(all));
	}
}
