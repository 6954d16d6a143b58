/*
 * Holds all mutable state for one edit job as it steps through Mode from CAPTURE to DONE: the
 * captured region, prompt, palette, pending futures, retry and poll timers, operation progress and
 * cancel flags. Other classes read and write these fields directly, with no synchronization of
 * their own. The constructor records only the player's identity and a JSON viewpoint of where they
 * stood and looked when the job was created.
 */
package dev.torneria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Mutable state for one building or cancelling edit job. */
final class Job {
    enum Mode {
        /**
         * DONE marks a finished job, which EditHistory and Feedback skip in their scans.
         */
        CAPTURE, SUBMIT, WAIT, RESULT, PALETTE, START, APPLY, FINISH, DONE
    }
    /**
     * Shared by all jobs; it gives each one a strictly increasing creation number that ownJobs
     * sorts by.
     */
    private static final AtomicLong ORDER = new AtomicLong();

    /**
     * Random UUID whose first 8 characters form the short ID shown to players.
     */
    final String id = UUID.randomUUID().toString();
    final long order = ORDER.incrementAndGet();
    /** Edit IDs this job was built over. */
    List<String> base = List.of();
    final UUID owner;
    final String ownerName;
    final RegionSnapshot snapshot;
    final PromptRequest prompt;
    final int delayTicks;
    final long createdAt = System.currentTimeMillis();
    final List<BlockState> palette = new ArrayList<>();
    /**
     * Distinct warning keys; Feedback uses the set's size to limit chat warnings to five.
     */
    final Set<String> blockWarnings = new HashSet<>();
    long skippedWrites;
    final JsonObject viewpoint;
    /**
     * Set by markApplied; before that, a rebuild job holds the source edit here.
     */
    AppliedEdit edit;
    String modelLabel = "Model pending";
    boolean modelAnnounced;

    Mode mode = Mode.CAPTURE;
    String status = "Reading your selection";
    String backendStatus = "";
    String failure = "";
    String soundStage = "";
    /**
     * A non-null value marks a rebuild, and markApplied then keeps the previous edit's ID as an
     * alias.
     */
    String rebuildFrom;
    CompletableFuture<JsonObject> pending;
    CompletableFuture<JsonObject> heartbeat;
    CompletableFuture<JsonObject> progressAck;
    CompletableFuture<JsonObject> cancelRequest;
    boolean submitted;
    boolean cancelling;
    /**
     * Set once markApplied has pushed this job's edit; failure messages then include an undo hint.
     */
    boolean applied;
    boolean userCancelled;
    boolean cancelRestored;
    boolean cancelRestoreFailed;
    long reportedTokens;
    long retryAt;
    long nextPoll;
    long nextOperationTick;
    long lastContactAt;
    long cancelStartedAt;
    int operationCount;
    int operation;
    int runIndex;
    int runWritten;
    int refusedConnections;
    int submitRetries;
    int[] runs;
    ReplayPayload replay;
    CompletableFuture<ReplayPayload> resultPending;
    JsonObject finalPlan;
    /**
     * Starts at -1, below any valid operation index.
     */
    int choiceOperation = -1;
    boolean preserveChoiceProperties;
    boolean dynamicMatch;
    List<ReplayPlacer.PlacementChoice> activeChoices = List.of();
    List<ReplayPlacer.MatchRule> matchRules = List.of();

    Job(ServerPlayer player, RegionSnapshot snapshot, PromptRequest prompt, int delayTicks) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().name();
        this.snapshot = snapshot;
        this.prompt = prompt;
        this.delayTicks = delayTicks;
        // Built once here, so the viewpoint reflects the player's pose at job creation, not later.
        this.viewpoint = new JsonObject();
        viewpoint.add("position", vector(player.position()));
        viewpoint.add("eye_position", vector(player.getEyePosition()));
        viewpoint.add("look_direction", vector(player.getLookAngle()));
        viewpoint.addProperty("yaw", player.getYRot());
        viewpoint.addProperty("pitch", player.getXRot());
        // The dimension comes from the snapshot, not from the player's current level.
        viewpoint.addProperty("dimension", snapshot.dimension.identifier().toString());
        JsonArray origin = new JsonArray();
        origin.add(snapshot.bounds.minX());
        origin.add(snapshot.bounds.minY());
        origin.add(snapshot.bounds.minZ());
        // The selection origin is the region's minimum corner.
        viewpoint.add("selection_origin", origin);
    }

    ServerLevel level(MinecraftServer server) {
        ServerLevel level = server.getLevel(snapshot.dimension);
        if (level == null) {
            // Callers such as jobOutline and placementSound do not catch this exception.
            throw new IllegalStateException("The captured dimension is no longer available.");
        }
        return level;
    }

    private static JsonArray vector(Vec3 value) {
        JsonArray result = new JsonArray();
        result.add(value.x);
        result.add(value.y);
        result.add(value.z);
        return result;
    }
}
