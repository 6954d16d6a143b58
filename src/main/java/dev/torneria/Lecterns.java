/*
 * Gathers the text of lectern books in a region for Core and enforces the CoreLimits caps on book
 * count, book length and combined length. read takes one lectern at a time. It joins, cleans and
 * measures the pages, then either stores a JSON entry with a position relative to the region or,
 * on the first cap broken, records a problem that stops all later storing. validate throws that
 * problem. transport returns the very array read fills.
 */
package dev.torneria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

/** The lectern books of a selection, read during capture and sent to Core with the prompt. */
final class Lecterns {
    private final RegionBounds bounds;
    private final JsonArray books = new JsonArray();
    /**
     * Short position strings of lecterns that held no book, or a stack with neither book
     * component; only warnings reads them.
     */
    private final List<String> empty = new ArrayList<>();
    /**
     * Running code-point total of every book read; it keeps growing even after a problem is
     * recorded.
     */
    private int characters;
    /**
     * The first limit message; once set it never changes, and read stores no more books.
     */
    private String problem;

    Lecterns(RegionBounds bounds) {
        this.bounds = bounds;
    }

    void read(BlockPos position, LecternBlockEntity lectern) {
        ItemStack book = lectern.hasBook() ? lectern.getBook() : null;
        WrittenBookContent written = book == null ? null : book.get(DataComponents.WRITTEN_BOOK_CONTENT);
        WritableBookContent writable = book == null ? null : book.get(DataComponents.WRITABLE_BOOK_CONTENT);
        List<String> pages = new ArrayList<>();
        // A written book takes precedence when a stack carries both components.
        if (written != null) {
            for (Filterable<Component> page : written.pages()) pages.add(page.raw().getString());
        } else if (writable != null) {
            for (Filterable<String> page : writable.pages()) pages.add(page.raw());
        } else {
            empty.add(position.toShortString());
            return;
        }
        String text = TextSanitizer.clean(String.join("\n\n", pages), true);
        // Counted in code points, so a character outside the Basic Multilingual Plane counts once,
        // not as two chars.
        int length = text.codePointCount(0, text.length());
        characters += length;
        if (problem != null) {
            return;
        }
        // The checks run in this order, so once MAX_LECTERNS books are stored the next book
        // reports the count limit even if it is also too long.
        if (books.size() == CoreLimits.MAX_LECTERNS) {
            problem = "The selection holds more than " + CoreLimits.MAX_LECTERNS + " lectern books.";
        } else if (length > CoreLimits.MAX_BOOK_CHARACTERS) {
            problem = "The book on the lectern at " + position.toShortString() + " has " + length
                    + " characters; a book may have at most " + CoreLimits.MAX_BOOK_CHARACTERS + ".";
        } else if (characters > CoreLimits.MAX_TOTAL_LECTERN_CHARACTERS) {
            problem = "The lectern books in the selection have more than "
                    + CoreLimits.MAX_TOTAL_LECTERN_CHARACTERS + " characters together.";
        } else {
            JsonObject entry = new JsonObject();
            // Stored relative to the region's minimum corner: a lectern at 105, 64, -3 with
            // minimum 100, 60, -10 gives [5, 4, 7].
            entry.add("position", vector(position.getX() - bounds.minX(), position.getY() - bounds.minY(),
                    position.getZ() - bounds.minZ()));
            entry.addProperty("text", text);
            books.add(entry);
        }
    }

    void validate() {
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
    }

    List<String> summary() {
        return books.isEmpty() ? List.of() : List.of("Read " + books.size() + " lectern book(s) from the selection.");
    }

    List<String> warnings() {
        return empty.stream().map(position -> "The lectern at " + position + " holds no book; it was skipped.").toList();
    }

    JsonArray transport() {
        return books;
    }

    static JsonArray vector(int x, int y, int z) {
        JsonArray vector = new JsonArray();
        vector.add(x);
        vector.add(y);
        vector.add(z);
        return vector;
    }
}
