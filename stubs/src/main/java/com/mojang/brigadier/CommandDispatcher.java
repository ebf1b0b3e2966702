// Stand-in for Brigadier's CommandDispatcher: parses a command line against the tree, runs it and suggests words.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		StringReader reader = parse.getReader();
		if (reader.canRead()) {
			if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
			throw reader.error(parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command", reader.getCursor());
		}
		CommandContext<S> context = parse.getContext().build();
		if (context.getCommand() == null) throw reader.error("Unknown or incomplete command", reader.getCursor());
		return context.getCommand().run(context);
	}

	public ParseResults<S> parse(String input, S source) {
		return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
	}

	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		ParseResults<S> best = null;
		for (CommandNode<S> child : node.getRelevantNodes(original)) {
			StringReader reader = new StringReader(original);
			CommandContextBuilder<S> context = soFar.copy();
			try {
				// Only CommandSyntaxException is caught here; Brigadier also turns a
				// RuntimeException from a child's parse into a syntax error.
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ' ')
					throw reader.error("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
			} catch (CommandSyntaxException e) {
				errors.put(child, e);
				continue;
			}
			context.withCommand(child.getCommand());
			ParseResults<S> result;
			if (reader.canRead(2)) {
				reader.skip();
				result = parseNodes(child, reader, context);
			} else {
				result = new ParseResults<>(context, reader, Map.of());
			}
			// When both checks tie, this keeps the path that read further, whereas Brigadier's
			// stable sort keeps whichever child came first.
			if (best == null || better(result, best)) best = result;
		}
		return best != null ? best : new ParseResults<>(soFar, original, errors);
	}

	private static boolean better(ParseResults<?> a, ParseResults<?> b) {
		if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
		if (a.getExceptions().isEmpty() != b.getExceptions().isEmpty()) return a.getExceptions().isEmpty();
		return a.getReader().getCursor() > b.getReader().getCursor();
	}

	/** Suggestions for the word the input ends in, from the children of the node matched just before it. */
	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		String input = parse.getReader().getString();
		int start = input.lastIndexOf(' ') + 1;
		CommandNode<S> parent = start == 0 ? root : null;
		for (ParsedCommandNode<S> parsed : parse.getContext().getNodes()) if (parsed.end() == start - 1) parent = parsed.node();
		if (parent == null) return Suggestions.empty();
		CommandContext<S> context = parse.getContext().build();
		List<Suggestions> parts = new ArrayList<>();
		for (CommandNode<S> child : parent.getChildren()) {
			try {
				// Each provider's future is joined here on the calling thread, whereas Brigadier
				// combines the futures without waiting.
				parts.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
			} catch (CommandSyntaxException ignored) {
				// A provider that cannot suggest here adds nothing.
			}
		}
		return CompletableFuture.completedFuture(Suggestions.merge(parts));
	}
}
