// Stand-in for Fabric API's ClientCommandInternals: builds the client command dispatcher and runs typed commands.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientCommandInternals {
	private static final Logger LOG = LoggerFactory.getLogger("fabric-command-api");
	private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
		@Override
		public void sendFeedback(Component message) {
			System.out.println(message.getString());
		}

		@Override
		public void sendError(Component message) {
			System.out.println("[error] " + message.getString());
		}

		@Override
		public Minecraft getClient() {
			return Minecraft.getInstance();
		}
	};
	private static CommandDispatcher<FabricClientCommandSource> dispatcher;

	private ClientCommandInternals() {}

	/** Builds a new dispatcher and lets every registration callback add its commands. */
	public static void registerCommands() {
		dispatcher = new CommandDispatcher<>();
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
	}

	/** Runs a command typed without its slash; errors are printed, not thrown. */
	public static void execute(String command) {
		try {
			dispatcher().execute(command, SOURCE);
		} catch (CommandSyntaxException e) {
			SOURCE.sendError(Component.literal(e.getMessage()));
		} catch (RuntimeException e) {
			LOG.warn("Command failed: {}", command, e);
			SOURCE.sendError(Component.literal("An unexpected error occurred trying to execute that command: " + e));
		}
	}

	/** Suggestions for the last word of a command typed without its slash, matching what is typed of it. */
	public static List<String> suggest(String input) {
		var parse = dispatcher().parse(input, SOURCE);
		String typed = input.substring(input.lastIndexOf(' ') + 1).toLowerCase(Locale.ROOT);
		return dispatcher().getCompletionSuggestions(parse).join().getList().stream()
				.map(Suggestion::getText)
				.filter(text -> text.toLowerCase(Locale.ROOT).startsWith(typed))
				.toList();
	}

	private static CommandDispatcher<FabricClientCommandSource> dispatcher() {
		if (dispatcher == null) registerCommands();
		return dispatcher;
	}
}
