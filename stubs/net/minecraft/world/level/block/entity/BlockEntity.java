// Stand-in for Minecraft's BlockEntity.
package net.minecraft.world.level.block.entity;

/**
 * Unlike Minecraft's, holds no position or state.
 */
public abstract class BlockEntity {}
