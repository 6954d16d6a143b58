// Stand-in for Minecraft's CommandBuildContext.
package net.minecraft.commands;

public interface CommandBuildContext {}
