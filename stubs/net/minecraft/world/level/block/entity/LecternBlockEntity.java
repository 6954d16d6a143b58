// Stand-in for Minecraft's LecternBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.item.ItemStack;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public boolean hasBook() { return !book.isEmpty(); }
    public ItemStack getBook() { return book; }
    /**
     * No page reset or change marking, unlike Minecraft.
     */
    public void setBook(ItemStack book) { this.book = book; }
}
