// Stand-in for Brigadier's Suggestion: a text that would replace the input from start on.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
	public String getText() {
		return text;
	}
}
