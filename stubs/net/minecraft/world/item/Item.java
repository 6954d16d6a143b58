// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

public final class Item {}
