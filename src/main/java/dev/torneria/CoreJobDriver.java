/*
 * Runs each world job through a state machine: capture the selection in budgeted slices, submit it
 * to Core, poll a heartbeat while Core plans, fetch and check the result, parse its palette,
 * report the start, place blocks, then report completion. Every network call is a future stored on
 * the job and is read only once it is done, so `advance` returns to the caller and picks the
 * answer up on a later call. Any error goes through `fail`, which sets `cancelling`; later calls
 * then route to `cancel` until `finish` marks the job done and removes it from `edits`. Jobs with
 * `rebuildFrom` set skip the heartbeat and the Core acknowledgements in START and FINISH.
 */
package dev.torneria;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CoreJobDriver {
    private static final Logger LOG = LoggerFactory.getLogger("torneria");
    /**
     * Compared with `ApiException.code` so that a rejection for this reason finishes with a "Not
     * started" prefix.
     */
    static final String PLAYER_JOB_LIMIT = "player_job_limit";
    /**
     * Number of refused connections during submission after which the job ends and setup help is
     * shown.
     */
    static final int UNREACHABLE_ATTEMPTS = 5;
    /**
     * Cap on resubmissions counted by `submitRetry`; reaching it fails the job.
     */
    static final int MAX_SUBMIT_RETRIES = 15;
    /**
     * Longest gap since the last successful Core contact that placement and non-WAIT heartbeats
     * tolerate before failing the job.
     */
    static final long CONNECTION_GRACE_MS = 15_000;
    static final long CANCEL_GIVE_UP_MS = 60_000;
    static final long SHUTDOWN_CANCEL_WAIT_MS = 2_000;

    private final MinecraftServer server;
    private final AdapterConfig config;
    private final CoreClient client;
    private final EditHistory edits;
    private final ReplayPlacer placer;
    private final Feedback feedback;

    CoreJobDriver(MinecraftServer server, AdapterConfig config, CoreClient client, EditHistory edits,
                  ReplayPlacer placer, Feedback feedback) {
        this.server = server; this.config = config; this.client = client;
        this.edits = edits; this.placer = placer; this.feedback = feedback;
    }

    /**
     * `now` is read once, so every deadline in one call is compared against the same instant. A
     * job marked `cancelling` ignores its mode and only drives the cancellation.
     */
    void advance(Job job, long ticks) {
        long now = System.currentTimeMillis();
        if (job.cancelling) { cancel(job, now); return; }
        switch (job.mode) {
            case CAPTURE -> {
                // The mode moves on only once `capture` returns true; until then it is called
                // again on each later call with the `blocksPerTick` budget.
                if (job.snapshot.capture(job.level(server), config.blocksPerTick)) {
                    job.snapshot.lecterns.validate();
                    job.snapshot.lecterns.summary().forEach(line -> feedback.tell(job, line, ChatFormatting.GRAY));
                    job.snapshot.lecterns.warnings().forEach(line -> feedback.tell(job, line, ChatFormatting.YELLOW));
                    job.mode = Job.Mode.SUBMIT; job.status = "Preparing reconstruction";
                }
            }
            case SUBMIT -> {
                // Sends only when nothing is in flight and the retry delay has passed. `submitted`
                // is set first, so a later cancellation asks Core to stop even if this request
                // fails. `request_id` is the job ID, so each retry resends the same ID.
                if (job.pending == null && now >= job.retryAt) {
                    job.submitted = true;
                    job.pending = client.requestLazy("POST", "/api/world/jobs", () -> Map.of(
                            "request_id", job.id,
                            "owner_id", job.owner.toString(),
                            "owner_name", job.ownerName,
                        "prompt", job.prompt.prompt(), "effort", job.prompt.effort(),
                        "source", job.snapshot.transport(),
                        "viewpoint", job.viewpoint,
                        "lecterns", job.snapshot.lecterns.transport()
                    ));
                }
                if (finished(job.pending)) {
                    try {
                        // `take` clears `pending` before joining, so on every failure path below
                        // the next call after `retryAt` sends a fresh POST.
                        acceptRemote(job, take(job)); job.mode = Job.Mode.WAIT;
                    } catch (RuntimeException e) {
                        // Order of checks: an ID or owner mismatch fails the job, which also sends
                        // a cancellation; a token error or a permanent 4xx finishes at once
                        // without one; refused connections are counted; anything else is retried
                        // up to the submission cap.
                        Throwable cause = CoreClient.cause(e);
                        if (cause instanceof CoreMismatchException) fail(job, cause.getMessage());
                        else if (cause instanceof CoreClient.TokenException) unreachable(job, cause.getMessage());
                        else if (cause instanceof CoreClient.ApiException api && permanent(api)) {
                            // For example, code `player_job_limit` with message M gives "Not
                            // started · M"; any other permanent error gives M alone.
                            finish(job, false, PLAYER_JOB_LIMIT.equals(api.code) ? "Not started · " + api.getMessage() : api.getMessage());
                        }
                        // Refused connections are counted; only after enough of them is Core reported unreachable.
                        else if (cause instanceof ConnectException) {
                            // Each refusal also passes through `submitRetry`, so refusals one to
                            // four raise both counters, and the fifth ends the job as unreachable.
                            if (++job.refusedConnections >= UNREACHABLE_ATTEMPTS) {
                                unreachable(job, "Cannot reach TorneRia Core. Start Core on this computer, then prompt again.");
                            } else {
                                submitRetry(job, now, "Core unreachable; retrying");
                            }
                        }
                        else submitRetry(job, now, "Submission interrupted; retrying the same job ID");
                    }
                }
            }
            case WAIT -> {
                // The heartbeat may call `fail`; returning keeps a cancelled job from changing
                // mode in the same call.
                heartbeat(job, now);
                if (job.cancelling) return;
                if ("ready".equals(job.backendStatus)) { job.mode = Job.Mode.RESULT; job.status = "Preparing reconstruction"; }
            }
            case RESULT -> {
                heartbeat(job, now);
                if (job.cancelling) return;
                // The result request is made once and kept on the job until it completes.
                if (job.resultPending == null) job.resultPending = client.result(path(job) + "/result");
                if (finished(job.resultPending)) {
                    var result = job.resultPending.join(); job.resultPending = null;
                    var b = job.snapshot.bounds;
                    // The result must match the captured bounds exactly on every axis; for
                    // example, a 16×8×16 capture rejects a 16×9×16 result.
                    if (result.width != b.width() || result.height != b.height() || result.length != b.length()) {
                        throw new IllegalArgumentException("Core result dimensions differ from the captured selection.");
                    }
                    // `operationCount` fixes the denominator shown in "Building · n/N".
                    job.replay = result; job.operationCount = result.operations.size(); job.finalPlan = result.plan;
                    updateUsage(job, result.modelSettings);
                    job.mode = Job.Mode.PALETTE;
                }
            }
            case PALETTE -> {
                heartbeat(job, now);
                if (job.cancelling) return;
                placer.parsePalette(job);
                // START is entered only once `job.palette` has as many entries as the replay
                // palette; otherwise parsing repeats on the next call.
                if (job.palette.size() == job.replay.palette.size()) {
                    job.mode = Job.Mode.START; job.status = "Preparing reconstruction";
                }
            }
            case START -> {
                // A rebuild restores the snapshot unless it is already restored and goes straight
                // to APPLY without telling Core; `break` leaves the switch.
                if (job.rebuildFrom != null) {
                    if (!job.edit.restored) placer.restore(job.snapshot, job.edit);
                    edits.markApplied(job); job.mode = Job.Mode.APPLY;
                    job.status = "Building · 0/" + job.operationCount;
                    break;
                }
                heartbeat(job, now);
                if (job.cancelling) return;
                if (job.pending == null) job.pending = application(job, "reconstructing", "Building");
                // Only a successful "reconstructing" acknowledgement marks the edit applied and
                // starts placement.
                if (finished(job.pending)) {
                    updateUsage(job, unwrap(take(job))); job.lastContactAt = now; edits.markApplied(job);
                    job.mode = Job.Mode.APPLY; job.status = "Building · 0/" + job.operationCount;
                }
            }
            case APPLY -> {
                // The heartbeat runs first, so a failure it finds sets `cancelling` before any
                // block is placed.
                heartbeat(job, now); apply(job, now, ticks);
            }
            case FINISH -> {
                if (job.rebuildFrom != null) { finish(job, true, "Rebuild complete · /wp undo and /wp rebuild available"); return; }
                // Waits for the last progress post to complete, so the "completed" post is never
                // in flight at the same time as an earlier "reconstructing" one.
                if (job.progressAck != null && !job.progressAck.isDone()) return;
                // Local placement is complete; keep sending the completion status until Core accepts or
                // permanently rejects it.
                if (job.pending == null && now >= job.retryAt) {
                    job.pending = application(job, "completed", "Build complete");
                }
                if (finished(job.pending)) {
                    // The undo hint appears only when the edit was marked applied.
                    String undoHint = job.applied ? " · /wp undo and /wp rebuild available" : "";
                    try {
                        updateUsage(job, unwrap(take(job)));
                        finish(job, true, "Build complete" + undoHint);
                    } catch (RuntimeException e) {
                        // Transient failures are retried; none of them marks the finished build as failed.
                        Throwable cause = CoreClient.cause(e);
                        if (cause instanceof CoreClient.ApiException api && permanent(api)) {
                            // Retrying a permanent rejection forever would keep the player's job slot occupied
                            // even though every local edit is already complete and undoable.
                            LOG.warn("TorneRia job {}: Core rejected the completion acknowledgement: {}", job.id, api.getMessage());
                            finish(job, true, "Build complete" + undoHint + " · Core could not record the completion (" + api.getMessage() + ")");
                            ServerPlayer player = feedback.owner(job);
                            if (config.summaryBook && job.edit != null && player != null) Feedback.giveBook(player, job.edit);
                            return;
                        }
                        // Uses `retry`, not `submitRetry`, so transient completion failures are
                        // retried every 2 s with no cap.
                        retry(job, now, "Edit applied; waiting for core completion acknowledgement");
                        return;
                    }
                    // The summary book is given only on this success path or after a permanent
                    // rejection, and only when enabled and the owner is found.
                    ServerPlayer player = feedback.owner(job);
                    if (config.summaryBook && job.edit != null && player != null) Feedback.giveBook(player, job.edit);
                }
            }
            default -> {}
        }
    }

    /**
     * At most one GET is in flight; the next one is due `pollMilliseconds` after the previous one
     * was sent, not after it returned.
     */
    private void heartbeat(Job job, long now) {
        if (job.rebuildFrom != null) return;
        if (job.heartbeat == null && now >= job.nextPoll) {
            job.heartbeat = client.request("GET", path(job), null);
            job.nextPoll = now + config.pollMilliseconds;
        }
        if (finished(job.heartbeat)) {
            // The field is cleared before the join, so a thrown response still lets the next poll
            // go out.
            var current = job.heartbeat; job.heartbeat = null;
            try {
                JsonObject remote = unwrap(current.join());
                // Both the job ID and the owner ID must match; a missing field counts as a
                // mismatch because it compares against "".
                if (!job.id.equals(str(remote, "id", "")) || !job.owner.toString().equals(str(remote, "owner_id", ""))) {
                    throw new CoreMismatchException("Core heartbeat returned another owner's job.");
                }
                updateUsage(job, remote); job.lastContactAt = now;
                String status = str(remote, "status", "unknown");
                // "failed" and "cancelling" fail the job with Core's message. "completed" is only
                // expected in FINISH, where this just returns and leaves completion to the
                // application request.
                if (List.of("failed", "cancelling", "completed").contains(status)) {
                    // A terminal Core state fails the job unless it is a completion reached in the finish state.
                    if (!status.equals("completed")) fail(job, str(remote, "message", "Core job failed."));
                    else if (job.mode != Job.Mode.FINISH) fail(job, "Core job completed before this adapter finished reconstruction.");
                    return;
                }
                job.backendStatus = status;
                // Only WAIT shows Core's stage; later modes keep their own local status text.
                if (job.mode == Job.Mode.WAIT) job.status = remoteStage(remote);
                // During APPLY each heartbeat forwards the current local status as progress, with
                // at most one such post in flight.
                if (job.mode == Job.Mode.APPLY && (job.progressAck == null || job.progressAck.isDone())) {
                    job.progressAck = application(job, "reconstructing", job.status);
                }
            } catch (RuntimeException e) {
                Throwable cause = CoreClient.cause(e);
                if (cause instanceof CoreMismatchException) {
                    fail(job, cause.getMessage());
                    return;
                }
                if (cause instanceof CoreClient.ApiException api && api.status == 404) {
                    fail(job, "Core lost this job, possibly after a restart.");
                    return;
                }
                // In WAIT, connection errors only change the status and polling continues
                // indefinitely. Elsewhere the job fails once the grace period is exceeded; for
                // example, last contact at 0 ms and a failure at 16 000 ms fails it, while one at
                // 15 000 ms is tolerated.
                if (job.mode == Job.Mode.WAIT) { job.status = "Core connection interrupted · retrying"; return; }
                if (now - job.lastContactAt > CONNECTION_GRACE_MS) fail(job, "Core connection failed during reconstruction. Original snapshot retained.");
            }
        }
    }

    /**
     * Without a delay, the loop ends only when the step moves the job out of APPLY or the job
     * starts cancelling.
     */
    private void apply(Job job, long now, long ticks) {
        // With a delay, place one budgeted step per tick; otherwise place everything in this tick.
        if (job.delayTicks > 0) {
            applyStep(job, now, ticks, config.blocksPerTick);
            return;
        }
        while (job.mode == Job.Mode.APPLY && !job.cancelling) {
            applyStep(job, now, ticks, Long.MAX_VALUE);
        }
    }
    private void applyStep(Job job, long now, long ticks, long budget) {
        if (job.cancelling) return;
        // Rebuild jobs have no heartbeat, so their contact time is not checked.
        if (job.rebuildFrom == null && !connectionFresh(job, now)) return;
        placer.step(job, ticks, budget);
    }

    private boolean connectionFresh(Job job, long now) {
        if (now - job.lastContactAt <= CONNECTION_GRACE_MS) return true;
        fail(job, "Core heartbeat was lost; reconstruction stopped. Original snapshot retained.");
        return false;
    }

    /**
     * Called on every `advance` while cancelling, so each step can wait and resume on a later
     * call.
     */
    void cancel(Job job, long now) {
        // A job that never reached Core is finished locally.
        if (!job.submitted) { finish(job, false, job.failure); return; }
        // Give up waiting for Core's confirmation after a fixed deadline.
        if (job.cancelStartedAt > 0 && now - job.cancelStartedAt > CANCEL_GIVE_UP_MS) {
            LOG.warn("TorneRia job {}: Core did not confirm the cancellation within {} s", job.id, CANCEL_GIVE_UP_MS / 1000);
            finish(job, false, job.failure + " · Core did not confirm the stop; it ends the job when its lease expires");
            return;
        }
        // Let an in-flight request settle before sending the cancellation.
        if (job.pending != null) {
            if (!job.pending.isDone()) return;
            // The settled submission or acknowledgement is discarded, errors included, so the job
            // does not resend it.
            try { take(job); } catch (RuntimeException ignored) {}
        }
        // One cancel POST at a time; after an unconfirming answer or an error another one is sent
        // every `pollMilliseconds` until confirmation or the deadline.
        if (job.cancelRequest == null && now >= job.retryAt) {
            job.cancelRequest = client.request("POST", path(job) + "/cancel", Map.of("message", job.failure));
            job.retryAt = now + config.pollMilliseconds;
        }
        if (finished(job.cancelRequest)) {
            var current = job.cancelRequest;
            job.cancelRequest = null;
            try {
                JsonObject remote = unwrap(current.join());
                updateUsage(job, remote);
                // Only "failed" or "completed" confirm the stop; any other status, such as
                // "cancelling", keeps the job waiting.
                if (List.of("failed", "completed").contains(str(remote, "status", ""))) finish(job, false, job.failure);
            } catch (RuntimeException e) {
                Throwable cause = CoreClient.cause(e);
                // A 404 means Core no longer has the job, which also counts as stopped; other
                // errors just allow another attempt.
                if (cause instanceof CoreClient.ApiException api && api.status == 404) {
                    finish(job, false, job.failure);
                }
            }
        }
    }

    /**
     * Has no effect on a finished or already cancelling job, so the first failure message is kept.
     * The mode is left unchanged; `advance` routes to `cancel` from the next call on.
     */
    void fail(Job job, String message) {
        if (job.mode == Job.Mode.DONE || job.cancelling) return;
        job.cancelling = true;
        job.failure = message;
        job.cancelStartedAt = System.currentTimeMillis();
        job.status = job.rebuildFrom == null ? "Failed · stopping core job" : "Rebuild failed";
        feedback.failed(job, message);
    }

    private void finish(Job job, boolean success, String message) {
        // For example, 3 warnings and 5 skipped writes append " · 3 block warning(s) · 5
        // placement(s) skipped".
        if (success && !job.blockWarnings.isEmpty()) message += " · " + job.blockWarnings.size() + " block warning(s) · " + job.skippedWrites + " placement(s) skipped";
        // The two-argument `remove` deletes the entry only if it still maps to this same job
        // instance.
        job.mode = Job.Mode.DONE; edits.active.remove(job.id, job); edits.cleanup.remove(job.id, job);
        feedback.finished(job, success, message);
    }

    /**
     * Finishes without asking Core to cancel, then shows setup help to the owner.
     */
    private void unreachable(Job job, String message) {
        finish(job, false, message);
        feedback.setupHelp(job);
    }

    /**
     * Sends a cancellation for every submitted job in `active` and `cleanup` at once, then waits
     * at most `SHUTDOWN_CANCEL_WAIT_MS` in total for all of them. Jobs are not finished locally
     * here.
     */
    void cancelAllForShutdown() {
        List<Job> jobs = new ArrayList<>(edits.active.values());
        jobs.addAll(edits.cleanup.values());
        List<CompletableFuture<JsonObject>> cancellations = new ArrayList<>();
        for (Job job : jobs) {
            if (!job.submitted) continue;
            cancellations.add(client.request("POST", path(job) + "/cancel", Map.of("message", "Minecraft server stopped.")));
        }
        if (cancellations.isEmpty()) return;
        try {
            CompletableFuture.allOf(cancellations.toArray(CompletableFuture[]::new))
                .get(SHUTDOWN_CANCEL_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException late) {
            LOG.warn("TorneRia: Core did not answer {} shutdown cancellation(s) within {} ms; its lease expiry will stop them.",
                cancellations.size(), SHUTDOWN_CANCEL_WAIT_MS);
        } catch (ExecutionException failed) {
            LOG.warn("TorneRia: some shutdown cancellations failed: {}", safeMessage(failed));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that `get` cleared.
            Thread.currentThread().interrupt();
        }
    }

    private CompletableFuture<JsonObject> application(Job job, String status, String message) {
        return client.request("POST", path(job) + "/application", Map.of("status", status, "operation", job.operation, "message", message));
    }

    private static boolean finished(CompletableFuture<?> future) { return future != null && future.isDone(); }
    /**
     * Clears `pending` before joining, so a join that throws still leaves the job free to send a
     * new request.
     */
    private static JsonObject take(Job job) { var future = job.pending; job.pending = null; return future.join(); }
    /**
     * Fixed 2 s backoff before the next attempt.
     */
    private static void retry(Job job, long now, String status) { job.retryAt = now + 2000; job.status = status; }
    private void submitRetry(Job job, long now, String status) {
        // The counter is raised before the check; for example, a count of 14 becomes 15 and fails
        // the job instead of retrying.
        if (++job.submitRetries >= MAX_SUBMIT_RETRIES) {
            fail(job, "Core did not accept the job after " + job.submitRetries + " attempts.");
            return;
        }
        retry(job, now, status);
    }
    /**
     * 4xx statuses other than 408 and 429 are permanent; for example, 403 ends the job while 429
     * and 500 are retried.
     */
    private static boolean permanent(CoreClient.ApiException api) {
        return api.status >= 400 && api.status < 500 && api.status != 408 && api.status != 429;
    }
    /**
     * A distinct type lets the catch blocks tell identity mismatches apart from other argument
     * errors.
     */
    private static final class CoreMismatchException extends IllegalArgumentException {
        CoreMismatchException(String message) { super(message); }
    }
    /**
     * Responses may wrap the job under a "job" key; both shapes are read the same way.
     */
    private static JsonObject unwrap(JsonObject value) { return value.has("job") ? value.getAsJsonObject("job") : value; }

    private void acceptRemote(Job job, JsonObject value) {
        JsonObject remote = unwrap(value);
        if (!job.id.equals(str(remote, "id", ""))) {
            throw new CoreMismatchException("Core returned another job's ID.");
        }
        if (!job.owner.toString().equals(str(remote, "owner_id", ""))) {
            throw new CoreMismatchException("Core returned another owner's job.");
        }
        job.lastContactAt = System.currentTimeMillis();
        updateUsage(job, remote);
        // A missing status defaults to "queued".
        job.backendStatus = str(remote, "status", "queued");
        job.status = remoteStage(remote);
    }

    /**
     * The model label is announced once per job, and usage only when the reported total rises
     * above the last one seen. Rebuild jobs announce neither.
     */
    private void updateUsage(Job job, JsonObject remote) {
        if (remote.has("model")) {
            job.modelLabel = modelLabel(remote);
            if (!job.modelAnnounced && job.rebuildFrom == null) { feedback.tell(job, job.modelLabel, ChatFormatting.LIGHT_PURPLE); job.modelAnnounced = true; }
        }
        TokenUsage reported = TokenUsage.from(remote);
        if (reported.totalTokens() != null && job.rebuildFrom == null && reported.totalTokens() > job.reportedTokens) {
            job.reportedTokens = reported.totalTokens();
            feedback.tell(job, job.modelLabel + " · usage" + reported.suffix(), ChatFormatting.LIGHT_PURPLE);
        }
    }

    /**
     * For example, "queued" with `queue_position` 3 gives "Waiting to start · position 3", and
     * "reconstructing" with `operation` 4 and no count gives "Building · 4/?". Unknown states are
     * shown as they are.
     */
    static String remoteStage(JsonObject remote) {
        String state = str(remote, "status", "unknown");
        return switch (state) {
            case "queued" -> "Waiting to start" + (remote.has("queue_position") && !remote.get("queue_position").isJsonNull() ? " · position " + remote.get("queue_position").getAsInt() : "");
            case "preparing" -> "Reading your selection";
            case "planning" -> str(remote, "model", "Model") + " · planning";
            case "checking" -> "Checking the layout";
            case "reviewing" -> str(remote, "model", "Model") + " · reviewing and refining";
            case "validating", "ready" -> "Preparing reconstruction";
            case "reconstructing" -> "Building · " + str(remote, "operation", "0") + "/" + str(remote, "operation_count", "?");
            case "cancelling" -> "Stopping your job";
            default -> state;
        };
    }

    /**
     * A missing key or a JSON null yields `fallback`.
     */
    static String str(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    /**
     * A `fast_mode` key that is present but null reads as "unknown", which is not "true", so it
     * shows "off"; only an absent key shows "unknown".
     */
    static String modelLabel(JsonObject remote) {
        return str(remote, "model", "Model unknown") + " · effort " + str(remote, "reasoning_effort", "unknown") + " · fast mode " +
            (remote.has("fast_mode") ? (str(remote, "fast_mode", "unknown").equals("true") ? "on" : "off") : "unknown");
    }

    /**
     * `String.valueOf` turns a null message into the text "null".
     */
    static String safeMessage(Throwable error) {
        return String.valueOf(CoreClient.cause(error).getMessage());
    }

    static String path(Job job) { return "/api/world/jobs/" + job.id; }
}
