/*
 * Handles each /wp command and the per-tick work, linking player selections to the job and edit
 * store, the Core client and block placement. Selections and per-player delays live here in
 * memory. Jobs and applied edits live in EditHistory, whose active and cleanup maps the commands
 * and tick share. submit and rebuild add a Job to active, and tick advances every job in both maps
 * through CoreJobDriver before drawing feedback. cancel moves a job from active to cleanup so that
 * tick keeps driving it while it stops.
 */
package dev.torneria;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Runs every /wp command and the server tick; joins selections, history, Core and placement. */
final class PromptManager {
    /**
     * How many jobs one page of /wp jobs lists.
     */
    private static final int JOBS_PER_PAGE = 8;

    private final AdapterConfig config;
    private final EditHistory edits;
    private final Feedback feedback;
    private final ReplayPlacer placer;
    private final CoreClient client;
    private final CoreJobDriver driver;
    /**
     * Keyed by player UUID; an entry is dropped when its player disconnects.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Ticks to wait between operations, per player. A missing entry means 0, and entries outlive a
     * disconnect because disconnected only clears the selection.
     */
    private final Map<UUID, Integer> delays = new HashMap<>();
    /**
     * Server ticks counted since construction, handed to the driver and to the outline drawing.
     */
    private long ticks;

    PromptManager(MinecraftServer server, AdapterConfig config) {
        this.config = config;
        // EditHistory is built first because Feedback, ReplayPlacer and CoreJobDriver each receive
        // it, and the driver also takes the placer and client built before it.
        this.edits = new EditHistory(config);
        this.feedback = new Feedback(server, config, edits);
        this.placer = new ReplayPlacer(server, config, edits, feedback);
        this.client = new CoreClient(config);
        this.driver = new CoreJobDriver(server, config, client, edits, placer, feedback);
    }

    void tick() {
        ticks++;
        // Both maps are copied into one list before the loop, so driver calls that move or remove
        // jobs do not disturb the iteration, and each job advances at most once per tick.
        List<Job> jobs = new ArrayList<>(edits.active.values());
        jobs.addAll(edits.cleanup.values());
        for (Job job : jobs) {
            try {
                driver.advance(job, ticks);
            } catch (RuntimeException e) {
                driver.fail(job, CoreJobDriver.safeMessage(e));
            }
        }
        // This reads the live active map after advancing, so only jobs still active get a stage
        // sound and an outline.
        for (Job job : edits.active.values()) {
            feedback.stageSound(job);
            feedback.jobOutline(job, ticks);
        }
        feedback.actionBars(ticks);
        feedback.selectionOutlines(ticks, selections);
    }

    void corner(ServerPlayer player, boolean first, BlockPos position) {
        ServerLevel level = player.level();
        // Checked first, so a rejected corner leaves the stored selection untouched.
        checkPosition(level, position.getX(), position.getY(), position.getZ());
        Selection current = selections.get(player.getUUID());
        // A selection in another dimension is discarded, so the new corner starts a fresh
        // selection with the other corner unset.
        if (current == null || !current.dimension().equals(level.dimension())) {
            current = new Selection(level.dimension(), null, null);
        }
        Selection selection = first ? new Selection(level.dimension(), position, current.second())
                : new Selection(level.dimension(), current.first(), position);
        selections.put(player.getUUID(), selection);
        Feedback.tell(player, (first ? "First" : "Second") + " corner set to " + position.toShortString() + "."
                + describe(selection));
    }

    void selectLookedAt(ServerPlayer player) {
        selectLookedAt(player, config.selectionCubeSize, config.selectionCubeSize, config.selectionCubeSize);
    }

    void selectLookedAt(ServerPlayer player, int sizeX, int sizeY, int sizeZ) {
        // A ray of 128 blocks at partial tick 1.0; false keeps fluids out of the hit test.
        HitResult hit = player.pick(128.0, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult block)) {
            throw new IllegalArgumentException("You are not looking at a block within 128 blocks.");
        }
        BlockPos center = block.getBlockPos();
        // Half sizes round down, so even sizes reach one block further toward negative: size 4
        // around x 10 spans 8 to 11, and size 5 spans 8 to 12. The far-corner sums below are done
        // in long, so a huge size reaches the world-limit check instead of wrapping around.
        long x = center.getX() - sizeX / 2, y = center.getY() - sizeY / 2, z = center.getZ() - sizeZ / 2;
        ServerLevel level = player.level();
        BlockPos min = checkPosition(level, x, y, z);
        BlockPos max = checkPosition(level, x + sizeX - 1, y + sizeY - 1, z + sizeZ - 1);
        Selection selection = new Selection(level.dimension(), min, max);
        selections.put(player.getUUID(), selection);
        Feedback.tell(player, "Selected around " + center.toShortString() + ": " + min.toShortString() + " to "
                + max.toShortString() + "." + describe(selection));
    }

    private static BlockPos checkPosition(ServerLevel level, long x, long y, long z) {
        // The magnitude is checked while still a long, so the int cast below cannot wrap.
        if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) > CoreLimits.MAX_WORLD_COORDINATE) {
            throw new IllegalArgumentException("Position " + x + ", " + y + ", " + z + " is beyond the world limit of "
                    + CoreLimits.MAX_WORLD_COORDINATE + ".");
        }
        BlockPos position = new BlockPos((int) x, (int) y, (int) z);
        if (level.isOutsideBuildHeight(position)) {
            throw new IllegalArgumentException("Position " + position.toShortString() + " is outside the build height.");
        }
        return position;
    }

    private String describe(Selection selection) {
        // Only a complete selection gets a size text.
        if (!selection.complete()) {
            return "";
        }
        try {
            RegionBounds bounds = selection.bounds(config.maxSelectionBlocks);
            return " Selection " + Selection.size(bounds.width(), bounds.height(), bounds.length()) + ".";
        } catch (IllegalArgumentException | ArithmeticException tooLarge) {
            return " " + tooLarge.getMessage();
        }
    }

    void submit(ServerPlayer player, String text) {
        submit(player, text, "single");
    }

    void submit(ServerPlayer player, String text, String pass) {
        // Any pass other than "double" plans with low effort.
        String effort = pass.equals("double") ? "high" : "low";
        // Cleaned and stripped before the empty test, so a prompt of only spaces is refused.
        String prompt = TextSanitizer.clean(text, true).strip();
        if (prompt.isEmpty()) {
            throw new IllegalArgumentException("Describe what to build after /wp prompt.");
        }
        // Both limits apply: an emoji counts as one character but four UTF-8 bytes.
        if (prompt.codePointCount(0, prompt.length()) > CoreLimits.MAX_PROMPT_CHARACTERS
                || prompt.getBytes(StandardCharsets.UTF_8).length > CoreLimits.MAX_PROMPT_BYTES) {
            throw new IllegalArgumentException("The prompt is too long: at most " + CoreLimits.MAX_PROMPT_CHARACTERS
                    + " characters and " + CoreLimits.MAX_PROMPT_BYTES + " bytes.");
        }
        Selection selection = selections.get(player.getUUID());
        if (selection == null || !selection.complete()) {
            throw new IllegalArgumentException("Select a region first with /wp pos1 and /wp pos2, or /wp select.");
        }
        // Throws when the selection breaks the side or block limits, which refuses the job.
        RegionBounds bounds = selection.bounds(config.maxSelectionBlocks);
        edits.ensureRegionFree(selection.dimension(), bounds, player.getUUID(), false);
        Job job = new Job(player, new RegionSnapshot(selection.dimension(), bounds),
                new PromptRequest(prompt, effort), delay(player));
        // base records the ids of the live edits that liveEdits returns for this region at submit
        // time.
        job.base = edits.liveEdits(selection.dimension(), bounds, null).stream().map(edit -> edit.id).toList();
        // Once in active, the job is advanced from the next tick on.
        edits.active.put(job.id, job);
        Feedback.tell(player, Feedback.shortId(job.id) + " · " + Feedback.passLabel(effort) + " job started · /wp cancel "
                + Feedback.shortId(job.id) + " stops it.");
    }

    void info(CommandSourceStack source) {
        source.sendSystemMessage(Component.literal("[TorneRia] ").withStyle(ChatFormatting.AQUA)
                .append(Feedback.message("TorneRia " + Versions.MOD + " · ", ChatFormatting.GRAY))
                .append(Component.literal(TorneRia.PROJECT_URL).withStyle(style -> style
                        .withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(TorneRia.PROJECT_URL))))));
        ServerPlayer player = source.getPlayer();
        // A console source has no player and gets only the version line.
        if (player == null) {
            return;
        }
        UUID owner = player.getUUID();
        Selection selection = selections.get(owner);
        Feedback.tell(player, selection == null ? "Selection: none · /wp pos1 and /wp pos2, or /wp select"
                : "Selection in " + selection.dimension().identifier() + ": first corner "
                + (selection.first() == null ? "unset" : selection.first().toShortString()) + ", second corner "
                + (selection.second() == null ? "unset" : selection.second().toShortString()) + "." + describe(selection));
        Feedback.tell(player, "Delay: " + delay(player) + " tick(s) between operations · jobs: "
                + edits.ownJobs(owner).size() + " · retained edits: " + edits.history(owner).size());
    }

    private int delay(ServerPlayer player) {
        // 0 is the default, which the delay message describes as placing the whole plan at once.
        return delays.getOrDefault(player.getUUID(), 0);
    }

    void delay(ServerPlayer player, int ticks) {
        delays.put(player.getUUID(), ticks);
        Feedback.tell(player, ticks == 0 ? "Your next jobs place the whole plan at once."
                : "Your next jobs wait " + ticks + " tick(s) between operations.");
    }

    void undo(ServerPlayer player) {
        undo(player, null);
    }

    void undo(ServerPlayer player, String id) {
        UUID owner = player.getUUID();
        // Without an id, newestEdit picks the edit; with an id, findEdit looks it up.
        AppliedEdit edit = id == null ? edits.newestEdit(owner, true, "/wp undo") : edits.findEdit(owner, id);
        String shortId = Feedback.shortId(edit.id);
        // Refusals come in this order: already undone, still building, edits that depend on it,
        // then an occupied region. Only after all of them are the blocks restored.
        if (edit.restored) {
            throw new IllegalArgumentException(shortId + " is already undone. /wp rebuild " + shortId + " replays it.");
        }
        if (edits.building(edit)) {
            throw new IllegalArgumentException(shortId + " is still building. Use /wp cancel " + shortId + " first.");
        }
        edits.ensureNoDependents(edit, owner);
        edits.ensureRegionFree(edit.snapshot.dimension, edit.snapshot.bounds, owner, true);
        placer.restore(edit.snapshot, edit);
        Feedback.tell(player, shortId + " undone · original blocks restored · /wp rebuild " + shortId + " replays it.");
    }

    void rebuild(ServerPlayer player) {
        rebuild(player, null);
    }

    void rebuild(ServerPlayer player, String id) {
        UUID owner = player.getUUID();
        AppliedEdit edit = id == null ? edits.newestEdit(owner, false, "/wp rebuild") : edits.findEdit(owner, id);
        if (edits.building(edit)) {
            throw new IllegalArgumentException(Feedback.shortId(edit.id) + " is still building.");
        }
        edits.ensureRebuildBase(edit, owner);
        edits.ensureRegionFree(edit.snapshot.dimension, edit.snapshot.bounds, owner, false);
        // The job reuses the edit's snapshot, prompt, stored replay, plan, operation count,
        // palette, base ids and model label, and rebuildFrom and edit point at the original.
        Job job = new Job(player, edit.snapshot, edit.prompt, delay(player));
        job.rebuildFrom = edit.id;
        job.edit = edit;
        job.replay = edit.replay;
        job.finalPlan = edit.replay.plan;
        job.operationCount = edit.replay.operations.size();
        job.palette.addAll(edit.palette);
        job.base = edit.base;
        job.modelLabel = edit.modelLabel;
        job.mode = Job.Mode.START;
        job.status = "Preparing rebuild";
        edits.active.put(job.id, job);
        Feedback.tell(player, Feedback.shortId(job.id) + " · Rebuilding " + Feedback.shortId(edit.id) + ".");
    }

    void cancel(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Job job;
        if (id != null) {
            job = edits.findJob(player.getUUID(), id);
        } else {
            List<Job> own = edits.ownJobs(player.getUUID());
            if (own.isEmpty()) {
                throw new IllegalArgumentException("You have no active TorneRia job to cancel.");
            }
            // Without an id, the last job in ownJobs order is cancelled.
            job = own.getLast();
        }
        String shortId = Feedback.shortId(job.id);
        if (job.cancelling) {
            throw new IllegalArgumentException(shortId + " is already stopping.");
        }
        job.userCancelled = true;
        String restore = "";
        // Only an applied job has placed blocks to put back. A failed restore is recorded on the
        // job and reported, and the cancel still goes ahead.
        if (job.applied) {
            try {
                placer.restore(job.snapshot, job.edit);
                job.cancelRestored = true;
                restore = " · original blocks restored";
            } catch (RuntimeException e) {
                job.cancelRestoreFailed = true;
                restore = " · the original blocks could not be restored (" + CoreJobDriver.safeMessage(e)
                        + "); /wp undo " + shortId + " tries again";
            }
        }
        job.cancelling = true;
        job.failure = "Cancelled by you" + restore;
        job.cancelStartedAt = System.currentTimeMillis();
        job.status = "Stopping your job";
        // remove(key, value) drops the entry only while it still maps to this job; cleanup keeps
        // the job in tick's loop while it stops.
        edits.active.remove(job.id, job);
        edits.cleanup.put(job.id, job);
        Feedback.tell(player, shortId + " · Stopping your job" + restore + ".", ChatFormatting.YELLOW);
    }

    void book(ServerPlayer player, String id) {
        // Without an id, the first entry of the player's history deque is used; an empty history
        // gives null and the message below.
        AppliedEdit edit = id == null ? edits.history(player.getUUID()).peekFirst() : edits.findEdit(player.getUUID(), id);
        if (edit == null) {
            throw new IllegalArgumentException("You have no TorneRia edit with a summary book yet.");
        }
        Feedback.giveBook(player, edit);
    }

    void jobs(CommandSourceStack source, int page) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        List<Job> jobs = edits.ownJobs(player.getUUID());
        // Ceiling division: 9 jobs give (9 + 7) / 8 = 2 pages.
        int pages = (jobs.size() + JOBS_PER_PAGE - 1) / JOBS_PER_PAGE;
        if (jobs.isEmpty() || page > pages) {
            Feedback.tell(player, jobs.isEmpty() ? "You have no active TorneRia jobs."
                    : "There is no page " + page + "; your jobs fill " + pages + " page(s).");
            return;
        }
        Feedback.tell(player, "Your TorneRia jobs · page " + page + "/" + pages);
        long now = System.currentTimeMillis();
        // Page 2 of 9 jobs covers subList(8, 9), which is the ninth job alone.
        for (Job job : jobs.subList((page - 1) * JOBS_PER_PAGE, Math.min(jobs.size(), page * JOBS_PER_PAGE))) {
            // Age in whole seconds since the job was created.
            Feedback.tell(player, Feedback.shortId(job.id) + " · " + job.status + " · " + (now - job.createdAt) / 1000 + "s");
        }
    }

    List<Job> ownJobs(UUID owner) {
        return edits.ownJobs(owner);
    }

    List<String> editIds(UUID owner) {
        return edits.editIds(owner);
    }

    void disconnected(UUID owner) {
        // Only the selection is dropped; the player's delay stays.
        selections.remove(owner);
    }

    void close() {
        // Jobs are stopped before the client is closed, and the history is cleared last.
        driver.cancelAllForShutdown();
        client.close();
        edits.clear();
    }
}
