/*
 * Builds a written book item describing a finished job. The cover page shows the prompt, model,
 * effort, pass label and token usage. It is followed by either the plan summary alone or a draft
 * summary and a built-review summary. sections assembles the text, and pages sanitises it,
 * word-wraps it using an approximate per-glyph width table, and splits it into pages. Each section
 * starts on a new page, and the total is cut at MAX_PAGES.
 */
package dev.torneria;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

final class SummaryBook {
    /**
     * PAGE_WIDTH is measured in the units returned by width(), not in characters.
     */
    static final int PAGE_WIDTH = 114;
    static final int PAGE_LINES = 14;
    static final int MAX_PAGES = 100;
    private static final int MAX_AUTHOR = 64;

    private SummaryBook() {}

    static ItemStack create(String jobId, PromptRequest request, ReplayPayload replay) {
        String model = text(replay.modelSettings, "model");
        List<Filterable<Component>> pages = pages(sections(jobId, request, replay)).stream()
                .map(page -> Filterable.passThrough(Component.literal(page))).toList();
        // Falls back to "TorneRia" when no model is recorded, and cuts longer model names to 64
        // characters.
        String author = model.isEmpty() ? "TorneRia" : model.substring(0, Math.min(MAX_AUTHOR, model.length()));
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(
                "TorneRia " + Feedback.shortId(jobId)), author, 0, pages, true));
        return book;
    }

    static String[] sections(String jobId, PromptRequest request, ReplayPayload replay) {
        JsonObject settings = replay.modelSettings;
        String model = text(settings, "model");
        String summary = text(replay.plan, "summary");
        // The effort line appears only when reasoning_effort is non-blank; the token suffix's
        // leading " · " is turned into a line break.
        String cover = "TorneRia build\n" + Feedback.shortId(jobId) + "\n\nPrompt\n"
                + request.prompt() + "\n\n" + (model.isEmpty() ? "Model unknown" : model)
                + (text(settings, "reasoning_effort").isEmpty() ? ""
                : "\nEffort " + text(settings, "reasoning_effort"))
                + "\n" + Feedback.passLabel(request.effort())
                + TokenUsage.from(settings).suffix().replaceFirst("^ · ", "\n");
        // A null draft summary gives two sections; a present one, even if empty, gives three.
        if (replay.draftSummary == null) {
            return new String[] {cover, summary.isEmpty() ? "The model returned no summary." : "Summary\n\n" + summary};
        }
        return new String[] {
                cover,
                "Draft\n\n" + (replay.draftSummary.isEmpty() ? "The draft returned no summary." : replay.draftSummary),
                "Review (built)\n\n" + (summary.isEmpty() ? "The review returned no summary." : summary)};
    }

    static List<String> pages(String... paragraphs) {
        List<String> pages = new ArrayList<>();
        for (String paragraph : paragraphs) {
            List<String> wrapped = new ArrayList<>();
            // The -1 limit keeps trailing empty lines, and each source line is wrapped separately,
            // so explicit line breaks survive.
            for (String source : TextSanitizer.clean(paragraph, true).split("\n", -1)) {
                wrapped.addAll(wrap(source));
            }
            List<String> page = new ArrayList<>();
            for (String line : wrapped) {
                // Blank lines are dropped at the top of a page.
                if (page.isEmpty() && line.isEmpty()) {
                    continue;
                }
                page.add(line);
                if (page.size() == PAGE_LINES) {
                    pages.add(String.join("\n", page));
                    page.clear();
                }
            }
            if (!page.isEmpty()) {
                pages.add(String.join("\n", page));
            }
        }
        // Keeps the first 100 pages and ends the last one with "…". If that page is full, its 14th
        // line is replaced, so the page still has 14 lines.
        if (pages.size() > MAX_PAGES) {
            pages.subList(MAX_PAGES, pages.size()).clear();
            List<String> last = new ArrayList<>(List.of(pages.getLast().split("\n", -1)));
            if (last.size() == PAGE_LINES) {
                last.removeLast();
            }
            last.add("…");
            pages.set(MAX_PAGES - 1, String.join("\n", last));
        }
        // An empty result still yields one blank page.
        return pages.isEmpty() ? List.of("") : pages;
    }

    /**
     * Packs words onto lines greedily by measured width. "hello world" is 24 + 4 + 27 = 55 units,
     * so it fits on one line. A word too wide for any line is split by code point, and the next
     * words continue after its tail. Blank input returns one empty line, which keeps blank lines
     * in place.
     */
    private static List<String> wrap(String paragraph) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int width = 0;
        for (String word : paragraph.strip().split(" +")) {
            if (word.isEmpty()) {
                continue;
            }
            int wordWidth = width(word);
            int spaceWidth = line.isEmpty() ? 0 : width(" ");
            if (width + spaceWidth + wordWidth <= PAGE_WIDTH) {
                if (spaceWidth > 0) {
                    line.append(' ');
                }
                line.append(word);
                width += spaceWidth + wordWidth;
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
                width = 0;
            }
            for (int index = 0; index < word.length(); ) {
                int codePoint = word.codePointAt(index);
                int glyphWidth = width(codePoint);
                // The check on a non-empty line makes sure a glyph wider than the page is still
                // placed on a line by itself instead of looping.
                if (width + glyphWidth > PAGE_WIDTH && !line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                    width = 0;
                }
                line.appendCodePoint(codePoint);
                width += glyphWidth;
                index += Character.charCount(codePoint);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    static int width(String text) {
        return text.codePoints().map(SummaryBook::width).sum();
    }

    /**
     * Assigns narrow widths to the listed characters; any other code point below 0x250 counts as 6
     * and anything above as 9.
     */
    static int width(int codePoint) {
        return switch (codePoint) {
            case ' ', '"', '(', ')', '*','I','[',']','t','{','}' -> 4;
            case '!','\'',',','.',':',';','i','|' -> 2;
            case '`','l' -> 3;
            case '<','>','f','k' -> 5;
            case '@', '~' -> 7;
            default -> codePoint < 0x250 ? 6 : 9;
        };
    }

    /**
     * Returns "" when the field is missing or not a primitive, otherwise its stripped text.
     */
    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString().strip() : "";
    }
}
