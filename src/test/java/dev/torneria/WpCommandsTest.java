/*
 * Starts CoreStandIn and the server once for the class, drives them by console lines through run,
 * and checks printed text and block states. prompt selects a 5×4×3 box as a fresh operator and
 * prompts, build waits for the build-complete line keyed by the job id parsed from that output,
 * and block reads one block's state. Tests use separate x ranges (0, 20, 40 and so on) so their
 * builds in the one shared world do not overlap. One test builds a RegionSnapshot directly on its
 * own ServerLevel instead of through commands.
 */
package dev.torneria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torneria.core.CoreStandIn;

/** Every /wp command, typed at the stand-in server's console, with Core's stand-in planning the prompts. */
class WpCommandsTest {
    /**
     * Shared by every test and started once in start.
     */
    static CoreStandIn core;
    static Main server;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(Path.of("config"));
        // The config file is written before either process is started.
        Files.writeString(Path.of("config/torneria.json"), "{\"pollMilliseconds\": 250}\n");
        // Port 0 asks the operating system for any free port; the connection file path comes from
        // the TORNERIA_CONNECTION_FILE environment variable.
        core = CoreStandIn.start("--port", "0", "--connection-file", System.getenv("TORNERIA_CONNECTION_FILE"));
        server = Main.start(System.out);
    }

    @AfterAll
    static void stop() {
        // The server is stopped before core.
        server.stop();
        core.stop();
    }

    static String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        // Output of each line is appended in order, so one string can be searched for messages
        // from any step.
        for (String line : lines) printed.append(server.run(line));
        return printed.toString();
    }

    static String block(int x, int y, int z) {
        // Strip removes surrounding whitespace so the result compares equal to a bare block state
        // string.
        return run("block " + x + " " + y + " " + z).strip();
    }

    /** As a new operator, selects the 5×4×3 box from x 1 0 and prompts; returns what was printed. */
    static String prompt(String player, int x, String text) {
        // The corners x..x+4, y 1..4 and z 0..2 give 5×4×3 = 60 blocks.
        return run("as " + player, "op " + player, "/wp pos1 " + x + " 1 0", "/wp pos2 " + (x + 4) + " 4 2",
                "/wp prompt " + text);
    }

    static String build(String player, int x, String text) {
        // Waits up to 20 seconds for the completion line carrying this job's id.
        return server.await(id(prompt(player, x, text)) + " · Build complete", 20_000);
    }

    static String id(String printed) {
        // Matches the 8 lowercase hex digits before the job-started text; a failed match fails the
        // test with the printed text as message.
        Matcher match = Pattern.compile("([0-9a-f]{8}) · (Single|Double) pass job started").matcher(printed);
        assertTrue(match.find(), printed);
        return match.group(1);
    }

    @Test
    void promptBuildsTheSelectionFromPromptAndLecternAndGivesASummaryBook() {
        // The lectern at 3, 1, 2 lies in the box from 0, 1, 0, and its book's offset 2 3 2 from
        // that corner is where glowstone is expected, at 2, 4, 2.
        run("lectern 3 1 2 single minecraft:glowstone 2 3 2");
        String printed = build("Ann", 0, "fill minecraft:stone; hollow_box minecraft:oak_planks");
        assertTrue(printed.contains("Read 1 lectern book(s) from the selection."), printed);
        assertTrue(printed.contains("Received book \"TorneRia "), printed);
        // The hollow box puts planks on the shell at 0, 1, 0 while the interior 2, 2, 1 keeps the
        // stone fill.
        assertEquals("minecraft:oak_planks", block(0, 1, 0));
        assertEquals("minecraft:stone", block(2, 2, 1));
        assertEquals("minecraft:glowstone", block(2, 4, 2));
    }

    @Test
    void undoRestoresTheCaptureExactly() {
        // Glass at 21, 1, 1 after the build shows the lectern book's fill was applied on top of
        // the prompt.
        run("setblock 21 1 1 minecraft:oak_stairs[facing=east,half=top]", "lectern 23 1 2 fill minecraft:glass");
        build("Ben", 20, "fill minecraft:stone");
        assertEquals("minecraft:glass", block(21, 1, 1));
        assertTrue(run("/wp undo").contains("undone · original blocks restored"));
        // After undo the stairs come back with every property, including the defaults never set.
        assertEquals("minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]", block(21, 1, 1));
        assertEquals("minecraft:air", block(22, 2, 2));
        assertEquals("minecraft:lectern[facing=north,has_book=true,powered=false]", block(23, 1, 2));
        // A second undo finds nothing left to undo.
        assertTrue(run("/wp undo").contains("! Every retained TorneRia edit is already undone."));
        // Prompting again reads one book, so undo put the lectern's book back.
        run("/wp prompt again");
        server.await("Read 1 lectern book(s) from the selection.", 10_000);
    }

    @Test
    void undoPutsBackTheCapturedBookNotTheOneTakenSince() throws Exception {
        ServerLevel level = new ServerLevel(Level.OVERWORLD);
        BlockPos at = new BlockPos(0, 1, 0);
        level.setBlock(at, BlockStateParser.parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK),
                "minecraft:lectern[has_book=true]", false).blockState(), 3);
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, written("notes"));
        ((LecternBlockEntity) level.getBlockEntity(at)).setBook(book);
        // One-block bounds, so a budget of 1 captures everything.
        RegionSnapshot snapshot = new RegionSnapshot(Level.OVERWORLD, new RegionBounds(0, 1, 0, 0, 1, 0));
        snapshot.capture(level, 1);
        // Changing the original stack after capture must not affect the snapshot, which holds a
        // copy.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, written("taken"));
        snapshot.restore(level);
        ItemStack restored = ((LecternBlockEntity) level.getBlockEntity(at)).getBook();
        assertEquals("notes", restored.get(DataComponents.WRITTEN_BOOK_CONTENT).pages().getFirst().raw().getString());
        // Restoring twice must give a different stack object each time.
        snapshot.restore(level);
        assertNotSame(restored, ((LecternBlockEntity) level.getBlockEntity(at)).getBook());
    }

    static WrittenBookContent written(String page) {
        return new WrittenBookContent(Filterable.passThrough("Notes"), "Ben", 0,
                List.of(Filterable.passThrough(Component.literal(page))), true);
    }

    @Test
    void rebuildReplaysAnUndoneEdit() {
        build("Cal", 40, "fill minecraft:stone");
        run("/wp undo");
        assertTrue(run("/wp rebuild").contains("Rebuilding"));
        server.await(" · Rebuild complete", 10_000);
        assertEquals("minecraft:stone", block(42, 2, 2));
    }

    @Test
    void bookGivesAnotherCopyOfAnEditThatTabCompletionOffers() {
        String id = id(build("Dee", 60, "fill minecraft:stone"));
        // Tab completion of the book argument offers this edit's id as the only suggestion.
        assertEquals(id, run("suggest /wp book ").strip());
        assertTrue(run("/wp book").contains("Received book \"TorneRia " + id + "\""));
        assertTrue(run("/wp book nothing").contains("! You have no retained TorneRia edit nothing."));
    }

    @Test
    void selectCentresABoxOnTheBlockLookedAt() {
        // Pitch 90 looks straight down from 0, 5, -20 onto 0, 0, -20, and size 3 3 3 centres the
        // box from -1, -1, -21 to 1, 1, -19.
        String printed = run("as Eli", "tp 0 5 -20 0 90", "/wp select 3 3 3");
        assertTrue(printed.contains("Selected around 0, 0, -20: -1, -1, -21 to 1, 1, -19. Selection 3×3×3 (27 blocks)."),
                printed);
        // Pitch -90 looks straight up, where no block is found within 128 blocks.
        assertTrue(run("tp 0 5 -20 0 -90", "/wp select").contains("! You are not looking at a block within 128 blocks."));
    }

    @Test
    void infoShowsVersionSelectionAndDelay() {
        String printed = run("as Fay", "/wp delay 7", "/wp pos1 5 1 5", "/torneria info");
        assertTrue(printed.contains("Your next jobs wait 7 tick(s) between operations."), printed);
        assertTrue(printed.contains("TorneRia " + Versions.MOD + " · " + TorneRia.PROJECT_URL), printed);
        assertTrue(printed.contains("first corner 5, 1, 5, second corner unset."), printed);
        assertTrue(printed.contains("Delay: 7 tick(s) between operations · jobs: 0 · retained edits: 0"), printed);
    }

    @Test
    void selectionLargerThanTheLimitIsRefused() {
        // 2001×11×2001 = 44044011 blocks exceeds 2000000, so the refusal appears both when the
        // second corner is set and on prompt.
        String printed = run("as Gus", "op Gus", "/wp pos1 0 0 0", "/wp pos2 2000 10 2000", "/wp prompt fill minecraft:stone");
        String tooLarge = "Selection 2001×11×2001 (44044011 blocks) is too large: the limit is 2000000 blocks.";
        assertTrue(printed.contains("Second corner set to 2000, 10, 2000. " + tooLarge), printed);
        assertTrue(printed.contains("[Gus] ! " + tooLarge), printed);
    }

    @Test
    void jobsListsAJobAndCancelRestoresItsPlacedBlocks() {
        // A 400-tick delay keeps the two-operation job between its steps long enough to be listed
        // and cancelled.
        run("as Hal", "/wp delay 400");
        prompt("Hal", 80, "fill minecraft:stone; single minecraft:glass 0 0 0");
        long end = System.currentTimeMillis() + 20_000;
        // Polls /wp jobs until the job shows 1 of 2 operations done, failing after 20 seconds.
        while (!run("/wp jobs").contains("· Building · 1/2 · ")) {
            assertTrue(System.currentTimeMillis() < end, "the job never placed its first operation");
        }
        assertEquals("minecraft:stone", block(82, 2, 2));
        assertTrue(run("/wp cancel").contains("Stopping your job · original blocks restored."));
        server.await("Cancelled by you · original blocks restored", 10_000);
        // Cancel puts back the air that was there before the stone.
        assertEquals("minecraft:air", block(82, 2, 2));
        assertTrue(run("/wp jobs").contains("You have no active TorneRia jobs."));
    }

    @Test
    void undoRefusesAnEditBuiltOverAndARegionInUse() {
        String first = id(build("Ivy", 100, "fill minecraft:stone"));
        // Both builds cover the same box, so the first lies under the second.
        String second = id(build("Ivy", 100, "fill minecraft:glass"));
        assertTrue(run("/wp undo " + first).contains("! Your edit " + second + " was built later over part of " + first
                + ". Undo " + second + " first."));
        // The delay keeps this job active while undo runs, and moving the second corner to 110, 4,
        // 4 keeps the selection over the job's box.
        run("/wp delay 400", "/wp pos2 110 4 4", "/wp prompt fill minecraft:dirt");
        assertTrue(run("/wp undo").contains("! Selection intersects your active TorneRia job"));
        // Cancelling stops the slow job so it does not keep running past this test.
        run("/wp cancel");
    }

    @Test
    void permissionsDefaultToOperatorsForPromptUndoAndRebuild() {
        String printed = run("as Joe", "/wp info", "/wp prompt fill minecraft:stone", "/wp undo");
        assertTrue(printed.contains("[Joe] [TorneRia] TorneRia " + Versions.MOD), printed);
        // Splitting with limit -1 counts occurrences: exactly 2 means prompt and undo were refused
        // while info was allowed.
        assertEquals(2, printed.split("\\[Joe] ! Unknown or incomplete command", -1).length - 1, printed);
        // Granting the permission lets the prompt reach the selection check.
        printed = run("permission torneria.command.prompt true", "/wp prompt fill minecraft:stone");
        assertTrue(printed.contains("! Select a region first"), printed);
        // Steve's info permission is denied and then unset again so later tests are unaffected.
        printed = run("as Steve", "permission torneria.command.info false", "/wp info", "permission torneria.command.info unset");
        assertTrue(printed.contains("[Steve] ! Unknown or incomplete command"), printed);
    }

    @Test
    void lecternBooksAreLimitedAndAnEmptyLecternIsNamed() {
        // One character over the per-book limit gives 4001 characters.
        run("lectern 121 1 1 " + "x".repeat(CoreLimits.MAX_BOOK_CHARACTERS + 1));
        prompt("Kim", 120, "fill minecraft:stone");
        server.await("The book on the lectern at 121, 1, 1 has 4001 characters; a book may have at most 4000.", 10_000);
        // Five books of 3500 characters are each under the 4000 limit but 17500 together, over
        // 16000.
        for (int x = 141; x <= 145; x++) run("lectern " + x + " 1 1 " + "x".repeat(3500));
        prompt("Kim", 141, "fill minecraft:stone");
        server.await("The lectern books in the selection have more than 16000 characters together.", 10_000);
        // MAX_LECTERNS + 1 lecterns are laid 13 to a row with z from i / 13, and the box 180..192
        // by z 0..4 covers up to 65 of them.
        for (int i = 0; i <= CoreLimits.MAX_LECTERNS; i++) run("lectern " + (180 + i % 13) + " 1 " + i / 13 + " x");
        run("/wp pos1 180 1 0", "/wp pos2 192 1 4", "/wp prompt fill minecraft:stone");
        server.await("The selection holds more than 64 lectern books.", 10_000);
        // A lectern placed without a book is named and skipped instead of stopping the job.
        run("setblock 163 1 1 minecraft:lectern");
        prompt("Kim", 160, "fill minecraft:stone");
        server.await("The lectern at 163, 1, 1 holds no book; it was skipped.", 10_000);
    }
}
