// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command callbacks; nothing here reads it.
package net.minecraft.commands;

public class CommandBuildContext {
}
