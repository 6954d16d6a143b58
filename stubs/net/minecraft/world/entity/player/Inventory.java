// Stand-in for Minecraft's Inventory: a book put into it is printed to the console.
package net.minecraft.world.entity.player;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

public record Inventory(ServerPlayer player) {
    /**
     * Stores nothing and needs written book content; the real method adds any stack, dropping any
     * excess.
     */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        StringBuilder text = new StringBuilder("Received book \"" + book.title().raw() + "\" by " + book.author());
        for (int page = 0; page < book.pages().size(); page++) {
            text.append("\n  Page ").append(page + 1).append(":\n    ")
                    .append(book.pages().get(page).raw().getString().replace("\n", "\n    "));
        }
        player.sendSystemMessage(Component.literal(text.toString()));
    }
}
