/*
 * Turns job and selection state into player-facing feedback: prefixed chat lines, overlay status
 * bars, note-block sounds and dust-particle outlines, plus log entries for failures and block
 * warnings. Job-bound methods look up the owner through the server's player list on each call and
 * send nothing when the owner is offline. The shared EditHistory decides which job an owner's
 * action bar shows and whether any of their jobs are still running. Tick-driven methods throttle
 * themselves by the tick count passed in: action bars every 2 ticks, job outlines every 10 and
 * selection outlines every 20.
 */
package dev.torneria;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Messages, sounds, particles, and book delivery. */
final class Feedback {
    private static final Logger LOG = LoggerFactory.getLogger("torneria");
    /**
     * Frames cycled by actionBars, advancing one frame every 4 ticks.
     */
    private static final String[] SPINNER = { "Ooo", "oOo", "ooO", "ooo" };

    private final MinecraftServer server;
    private final AdapterConfig config;
    private final EditHistory edits;

    Feedback(MinecraftServer server, AdapterConfig config, EditHistory edits) {
        this.server = server;
        this.config = config;
        this.edits = edits;
    }

    static String shortId(String id) {
        // First 8 characters, or the whole ID if it is shorter; this is the display form used in
        // every message.
        return id.substring(0, Math.min(8, id.length()));
    }

    static String passLabel(String effort) {
        // Only the exact string "high" gives a double pass; any other value, including other
        // letter cases, gives a single pass.
        return effort.equals("high") ? "Double pass" : "Single pass";
    }

    static Component message(String text, ChatFormatting color) {
        // String.valueOf turns a null text into the word "null" instead of failing.
        return Component.literal(String.valueOf(text)).withStyle(color);
    }

    static void tell(ServerPlayer player, String text) {
        tell(player, text, ChatFormatting.GRAY);
    }

    static void tell(ServerPlayer player, String text, ChatFormatting color) {
        player.sendSystemMessage(Component.literal("[TorneRia] ").withStyle(ChatFormatting.AQUA)
                .append(message(text, color)));
    }

    static void giveBook(ServerPlayer player, AppliedEdit edit) {
        // The book is built from the edit's ID, prompt and replay, so /wp book can produce the
        // same copy again later.
        player.getInventory().placeItemBackInInventory(
                SummaryBook.create(edit.id, edit.prompt, edit.replay), Prediction.SERVER_ONLY);
        tell(player, shortId(edit.id) + " · Summary book added to your inventory · /wp book "
                + shortId(edit.id) + " gives another copy.");
    }

    static Component setupHelp() {
        return Component.literal("[TorneRia] ").withStyle(ChatFormatting.AQUA).append(
                Component.literal("Setup help: https://docs.example/torneria")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(
                                        URI.create(
                                                "https://docs.example/torneria")))));
    }

    /**
     * Null when the owner is not online; every caller checks before sending.
     */
    ServerPlayer owner(Job job) {
        return server.getPlayerList().getPlayer(job.owner);
    }

    void tell(Job job, String text, ChatFormatting color) {
        ServerPlayer player = owner(job);
        if (player != null) {
            tell(player, shortId(job.id) + " · " + text, color);
        }
    }

    void setupHelp(Job job) {
        ServerPlayer player = owner(job);
        if (player != null) {
            player.sendSystemMessage(setupHelp());
        }
    }

    /**
     * The sound also goes through the owner lookup, so an offline owner gets neither sound nor
     * message, while the log entry is written either way.
     */
    void failed(Job job, String message) {
        sound(job, SoundEvents.NOTE_BLOCK_BASS, 0.6F, 0.6F);
        ServerPlayer player = owner(job);
        if (player != null) {
            // For a job that has already placed blocks, the message adds an undo hint.
            tell(player, shortId(job.id) + " · " + message
                            + (job.applied ? " Use /wp undo " + shortId(job.id)
                            + " to restore the original snapshot, including while core cleanup is pending." : ""),
                    ChatFormatting.RED);
        }
        LOG.warn("TorneRia job {} stopped: {}", job.id, message);
    }

    void finished(Job job, boolean success, String message) {
        ServerPlayer player = owner(job);
        if (player == null) {
            return;
        }
        // Success is green, or yellow if any block warning was raised; failure is yellow only for
        // a user cancel whose restore did not fail, and red otherwise.
        ChatFormatting color = success
                ? (job.blockWarnings.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.YELLOW)
                : (job.userCancelled && !job.cancelRestoreFailed ? ChatFormatting.YELLOW : ChatFormatting.RED);
        // The overlay is written only when none of the owner's unfinished jobs is still in active,
        // so a running job's action bar is not overwritten.
        boolean other = edits.ownJobs(job.owner).stream().anyMatch(candidate -> edits.active.containsKey(candidate.id));
        if (!other) {
            player.sendOverlayMessage(message(message, color));
        }
        // A failure while cancelling plays no sound; success always plays a chime.
        if (success || !job.cancelling) {
            sound(job, success ? SoundEvents.NOTE_BLOCK_CHIME
                            : SoundEvents.NOTE_BLOCK_BASS, 0.6F, success ? 1.2F : 0.6F);
        }
        tell(player, shortId(job.id) + " · " + message, color);
    }

    void blockWarning(Job job, String key, String warning) {
        // Set.add returns false for a repeated key, so each warning key is reported at most once
        // per job.
        if (!job.blockWarnings.add(key)) {
            return;
        }
        ServerPlayer player = owner(job);
        if (player != null) {
            // The first five distinct warnings reach chat, the sixth prints a single suppression
            // notice, and later ones go only to the log.
            if (job.blockWarnings.size() <= 5) {
                tell(player, shortId(job.id) + " · Warning: " + warning, ChatFormatting.YELLOW);
            } else if (job.blockWarnings.size() == 6) {
                tell(player, shortId(job.id)
                        + " · More block warnings suppressed; a summary will appear when the job finishes.",
                        ChatFormatting.YELLOW);
            }
        }
        LOG.warn("TorneRia job {}: {}", job.id, warning);
    }

    void actionBars(long ticks) {
        if (ticks % 2L != 0L) {
            return;
        }
        Map<UUID, Job> shown = new LinkedHashMap<>();
        for (Job job : edits.active.values()) {
            if (job.mode == Job.Mode.DONE) {
                continue;
            }
            Job current = shown.get(job.owner);
            // A later job replaces the chosen one unless the later job is cancelling and the
            // chosen one is not, so a building job wins over a cancelling one; among equals, the
            // last in active wins.
            if (current == null || current.cancelling || !job.cancelling) {
                shown.put(job.owner, job);
            }
        }
        for (Job job : shown.values()) {
            ServerPlayer player = owner(job);
            if (player == null) {
                continue;
            }
            // Counts the owner's other unfinished jobs across active and cleanup; three unfinished
            // jobs give "+2 more" and add the ID prefix.
            int others = edits.ownJobs(job.owner).size() - 1;
            long seconds = (System.currentTimeMillis() - job.createdAt) / 1000L;
            // Frame index is (ticks / 4) mod 4: ticks 0–3 show frame 0, ticks 4–7 frame 1, and
            // tick 16 wraps back to frame 0.
            player.sendOverlayMessage(Component.literal(
                            SPINNER[(int) ((ticks / 4L) % SPINNER.length)] + " ")
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal((others > 0 ? shortId(job.id) + " · " : "") + job.status)
                            .withStyle(job.cancelling ? ChatFormatting.YELLOW : ChatFormatting.WHITE))
                    .append(Component.literal(" · " + seconds + "s"
                                    + (others > 0 ? " · +" + others + " more" : ""))
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    void jobOutline(Job job, long ticks) {
        ServerPlayer player = owner(job);
        if (player == null) {
            return;
        }
        // Only the owner sees the outline, every 10 ticks, while the job is not cancelling and
        // they stand in the job's dimension.
        if (ticks % 10L != 0L || job.cancelling
                || !player.level().dimension().equals(job.snapshot.dimension)) {
            return;
        }
        // Throws IllegalStateException when the job's dimension is no longer available.
        ServerLevel level = job.level(server);
        job.snapshot.bounds.edges(config.maxParticleSegments,
                (x, y, z) -> level.sendParticles(player, new DustParticleOptions(0xFFFFFF, 0.9F),
                        true, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0));
    }

    void selectionOutlines(long ticks, Map<UUID, Selection> selections) {
        if (ticks % 20L != 0L) {
            return;
        }
        for (Map.Entry<UUID, Selection> entry : selections.entrySet()) {
            UUID owner = entry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            Selection selection = entry.getValue();
            if (player == null || !selection.complete()
                    || !player.level().dimension().equals(selection.dimension())) {
                continue;
            }
            RegionBounds bounds;
            // Selections that are too large or whose size overflows are simply not drawn.
            try {
                bounds = selection.bounds(config.maxSelectionBlocks);
            } catch (IllegalArgumentException | ArithmeticException tooLarge) {
                continue;
            }
            RegionBounds selected = bounds;
            // A selection that matches an unfinished job's region is skipped, because jobOutline
            // already draws that box.
            if (edits.ownJobs(owner).stream().anyMatch(job ->
                    job.snapshot.bounds.equals(selected) && job.snapshot.dimension.equals(selection.dimension()))) {
                continue;
            }
            // A third of the job segment budget, at least 1; a budget of 100 gives 33, and a
            // budget of 2 gives 1.
            int segments = Math.max(1, config.maxParticleSegments / 3);
            ServerLevel level = player.level();
            bounds.edges(segments,
                    (x, y, z) -> level.sendParticles(player, new DustParticleOptions(0xFFFFFF, 0.4F),
                            true, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0));
        }
    }

    void stageSound(Job job) {
        if (job.cancelling || job.mode == Job.Mode.DONE) {
            return;
        }
        String stage = switch (job.mode) {
            case CAPTURE, SUBMIT -> "capturing";
            // The backend's status text is used as is, so only the strings listed below produce a
            // sound; any other string stays silent.
            case WAIT -> job.backendStatus;
            case RESULT, PALETTE -> "validating";
            case START -> "ready";
            case APPLY, FINISH -> "reconstructing";
            default -> "";
        };
        // soundStage remembers the last stage played, so each stage sounds once while it lasts.
        if (stage.isEmpty() || stage.equals(job.soundStage)) {
            return;
        }
        job.soundStage = stage;
        switch (stage) {
            case "capturing", "preparing" -> sound(job, SoundEvents.NOTE_BLOCK_HARP, 0.45F, 0.8F);
            case "queued" -> sound(job, SoundEvents.NOTE_BLOCK_HAT, 0.35F, 0.8F);
            case "planning" -> sound(job, SoundEvents.NOTE_BLOCK_PLING, 0.45F, 0.9F);
            case "checking", "validating" -> sound(job, SoundEvents.NOTE_BLOCK_XYLOPHONE, 0.4F, 1.0F);
            case "reviewing" -> sound(job, SoundEvents.NOTE_BLOCK_BELL, 0.4F, 0.85F);
            case "ready" -> sound(job, SoundEvents.NOTE_BLOCK_CHIME, 0.4F, 1.0F);
            case "reconstructing" -> sound(job, SoundEvents.NOTE_BLOCK_HARP, 0.45F, 1.2F);
            default -> {
            }
        }
    }

    void operationSound(Job job) {
        // Centers on the current operation of the final plan, so job.operation must index an
        // existing entry in "operations".
        double[] center = OperationCenter.of(
                job.finalPlan.getAsJsonArray("operations")
                        .get(job.operation).getAsJsonObject(),
                job.snapshot.bounds);
        placementSound(job, center[0], center[1], center[2]);
    }

    void replaySound(Job job) {
        RegionBounds b = job.snapshot.bounds;
        // Center of the region; minX 10 with width 5 gives x 12.5.
        placementSound(job, b.minX() + b.width() / 2.0,
                b.minY() + b.height() / 2.0,
                b.minZ() + b.length() / 2.0);
    }

    private void placementSound(Job job, double x, double y, double z) {
        // With no excluded player, the sound plays at the given position for nearby players,
        // unlike sound(), which reaches only the owner.
        job.level(server).playSound(null, x, y, z,
                SoundEvents.NOTE_BLOCK_BASEDRUM, SoundSource.BLOCKS, 2.0F, 1.5F);
    }

    void sound(Job job, Holder<SoundEvent> sound, float volume, float pitch) {
        sound(owner(job), sound, volume, pitch);
    }

    void sound(ServerPlayer player, Holder<SoundEvent> sound, float volume, float pitch) {
        if (player != null) {
            // Sent straight to the player's connection at their own position, so only that player
            // hears it.
            player.connection.send(new ClientboundSoundPacket(sound, SoundSource.PLAYERS,
                    player.getX(), player.getY(), player.getZ(),
                    volume, pitch, player.level().getRandom().nextLong()));
        }
    }
}
