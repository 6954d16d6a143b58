// Stand-in for Minecraft's ChatFormatting.
package net.minecraft;

public enum ChatFormatting { AQUA, GRAY, GREEN, LIGHT_PURPLE, RED, WHITE, YELLOW }
