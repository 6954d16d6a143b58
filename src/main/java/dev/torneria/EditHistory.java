/*
 * Tracks each player's unfinished jobs and a per-owner stack of applied edits, newest first, and
 * enforces the rules that decide whether a region may be edited, undone or rebuilt. Jobs sit in
 * two insertion-ordered maps, active and cleanup, and both the region checks and the ownership
 * lookups scan them together. Applied edits enter an owner's stack through markApplied, which
 * trims the stack to the configured limit. Undo is refused while a later live edit lists this edit
 * in its base. Rebuild is refused when an overlapping live edit is missing from its base, or when
 * a retained base edit has been restored.
 */
package dev.torneria;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Active jobs, completed history, and the dependency rules that make undo safe. */
final class EditHistory {
    private final AdapterConfig config;
    /**
     * Keyed by job ID in insertion order; building() looks up an edit's ID here to tell whether
     * that edit is still being placed.
     */
    final Map<String, Job> active = new LinkedHashMap<>();
    final Map<String, Job> cleanup = new LinkedHashMap<>();
    /**
     * Newest edit sits at the head because markApplied uses addFirst; order across owners follows
     * HashMap and is unspecified.
     */
    private final Map<UUID, Deque<AppliedEdit>> stacks = new HashMap<>();

    EditHistory(AdapterConfig config) {
        this.config = config;
    }

    Deque<AppliedEdit> history(UUID owner) {
        // Creates and stores an empty stack on first access, so even a read registers the owner.
        return stacks.computeIfAbsent(owner, identifier -> new ArrayDeque<>());
    }

    List<String> editIds(UUID owner) {
        // Unlike history, a missing owner yields an empty list without storing a stack.
        return stacks.getOrDefault(owner, new ArrayDeque<>()).stream()
                .map(edit -> edit.id)
                .toList();
    }

    void clear() {
        active.clear();
        cleanup.clear();
        stacks.clear();
    }

    List<Job> ownJobs(UUID owner) {
        List<Job> jobs = new ArrayList<>();
        for (Job job : active.values()) {
            if (job.owner.equals(owner) && job.mode != Job.Mode.DONE) {
                jobs.add(job);
            }
        }
        for (Job job : cleanup.values()) {
            if (job.owner.equals(owner) && job.mode != Job.Mode.DONE) {
                jobs.add(job);
            }
        }
        // Sorting by the global creation counter merges both maps into creation order, oldest
        // first.
        jobs.sort(Comparator.comparingLong(job -> job.order));
        return jobs;
    }

    void ensureRegionFree(ResourceKey<Level> dimension, RegionBounds bounds, UUID owner, boolean restoring) {
        for (Job job : active.values()) {
            checkRegionConflict(job, dimension, bounds, owner, restoring);
        }
        for (Job job : cleanup.values()) {
            checkRegionConflict(job, dimension, bounds, owner, restoring);
        }
    }

    private static void checkRegionConflict(Job job, ResourceKey<Level> dimension, RegionBounds bounds,
                                            UUID owner, boolean restoring) {
        // Finished jobs, jobs in other dimensions and non-overlapping bounds never conflict.
        if (job.mode == Job.Mode.DONE || !job.snapshot.dimension.equals(dimension)
                || !job.snapshot.bounds.intersects(bounds)) {
            return;
        }
        boolean own = job.owner.equals(owner);
        // A restoring request may overlap only the caller's own job that is already cancelling, so
        // an undo can run while that job winds down; any other overlap, including another player's
        // job, is rejected.
        if (restoring && own && job.cancelling) {
            return;
        }
        throw new IllegalArgumentException("Selection intersects " + (own ? "your " : "")
                + "active TorneRia job " + Feedback.shortId(job.id) + ". Wait for it to finish or cancel it first.");
    }

    private static boolean idMatches(String query, String id) {
        // Matches the full ID or its first 8 characters, ignoring case; for example the query
        // "AB12CD34" matches an ID beginning "ab12cd34-".
        return id.equalsIgnoreCase(query) || Feedback.shortId(id).equalsIgnoreCase(query);
    }

    Job findJob(UUID owner, String query) {
        // Only the owner's unfinished jobs are searched, so another player's job ID reports as not
        // found.
        List<Job> matches = ownJobs(owner).stream().filter(job -> idMatches(query, job.id)).toList();
        // A short prefix can match several IDs, and any second match is rejected rather than
        // picking one.
        if (matches.size() > 1) {
            throw new IllegalArgumentException("Job ID " + query + " is ambiguous; use the full ID from /wp jobs.");
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("You have no active TorneRia job " + query
                    + ". Use /wp jobs to list your jobs.");
        }
        return matches.getFirst();
    }

    AppliedEdit findEdit(UUID owner, String query) {
        // Aliases hold the IDs of edits this one replaced by rebuilding, so an older ID still
        // finds the current edit.
        List<AppliedEdit> matches = history(owner).stream()
                .filter(edit -> idMatches(query, edit.id)
                        || edit.aliases.stream().anyMatch(alias -> idMatches(query, alias)))
                .toList();
        if (matches.size() > 1) {
            throw new IllegalArgumentException("Edit ID " + query + " is ambiguous; use the full job ID.");
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("You have no retained TorneRia edit " + query + ".");
        }
        return matches.getFirst();
    }

    /**
     * Walks the stack newest first; with forUndo, restored edits are skipped. Edits whose job is
     * still building are passed over, and the first other edit is returned.
     */
    AppliedEdit newestEdit(UUID owner, boolean forUndo, String command) {
        boolean building = false;
        for (AppliedEdit edit : history(owner)) {
            if (forUndo && edit.restored) {
                continue;
            }
            if (building(edit)) {
                building = true;
                continue;
            }
            return edit;
        }
        // Reached only when nothing qualified; if a building edit was passed over, the message
        // points to cancel instead of the empty-history text.
        if (building) {
            throw new IllegalArgumentException("Your newest TorneRia edit is still building. "
                    + "Use /wp cancel <id> first, or " + command + " <id> for another edit.");
        }
        throw new IllegalArgumentException(forUndo
                ? (history(owner).isEmpty()
                ? "No TorneRia snapshot is available for /wp undo."
                : "Every retained TorneRia edit is already undone. Use /wp rebuild <id> to replay one.")
                : "No applied TorneRia plan is available for /wp rebuild.");
    }

    boolean building(AppliedEdit edit) {
        Job job = active.get(edit.id);
        return job != null && !job.cancelling && job.mode != Job.Mode.DONE;
    }

    List<AppliedEdit> liveEdits(ResourceKey<Level> dimension, RegionBounds bounds, AppliedEdit except) {
        List<AppliedEdit> edits = new ArrayList<>();
        // Scans every owner's stack, so other players' edits count as overlapping.
        for (Deque<AppliedEdit> stack : stacks.values()) {
            for (AppliedEdit edit : stack) {
                if (edit != except && !edit.restored && edit.snapshot.dimension.equals(dimension)
                        && edit.snapshot.bounds.intersects(bounds)) {
                    edits.add(edit);
                }
            }
        }
        return List.copyOf(edits);
    }

    private static String describe(AppliedEdit edit, UUID viewer) {
        return (viewer.equals(edit.owner) ? "Your edit " : edit.ownerName + "'s edit ")
                + Feedback.shortId(edit.id);
    }

    void ensureNoDependents(AppliedEdit edit, UUID viewer) {
        for (Deque<AppliedEdit> stack : stacks.values()) {
            for (AppliedEdit other : stack) {
                // Any unrestored edit whose base lists this edit blocks undo; the first one found
                // is reported.
                if (other != edit && !other.restored && other.base.contains(edit.id)) {
                    throw new IllegalArgumentException(describe(other, viewer) + " was built later over part of "
                            + Feedback.shortId(edit.id) + ". Undo " + Feedback.shortId(other.id) + " first.");
                }
            }
        }
    }

    void ensureRebuildBase(AppliedEdit edit, UUID viewer) {
        // Every live overlapping edit must be one this edit was built over, since anything newer
        // would be overwritten by the replay.
        for (AppliedEdit other : liveEdits(edit.snapshot.dimension, edit.snapshot.bounds, edit)) {
            if (!edit.base.contains(other.id)) {
                throw new IllegalArgumentException(describe(other, viewer) + " changed this region after "
                        + Feedback.shortId(edit.id) + " was undone. Undo " + Feedback.shortId(other.id) + " first.");
            }
        }
        for (String dependencyId : edit.base) {
            AppliedEdit dependency = editById(dependencyId);
            // Base IDs no longer retained return null and are skipped; only a retained, restored
            // base blocks.
            if (dependency != null && dependency.restored) {
                throw new IllegalArgumentException(Feedback.shortId(edit.id) + " was built over "
                        + Feedback.shortId(dependency.id)
                        + ", which has since been undone or rebuilt, so its saved snapshot no longer matches this region.");
            }
        }
    }

    private AppliedEdit editById(String id) {
        for (Deque<AppliedEdit> stack : stacks.values()) {
            for (AppliedEdit edit : stack) {
                if (edit.id.equals(id)) {
                    return edit;
                }
            }
        }
        return null;
    }

    /**
     * The AppliedEdit is built and pushed once per job, but every call clears restored, so a
     * repeat call marks the edit live again.
     */
    void markApplied(Job job) {
        if (!job.applied) {
            // For a rebuild, job.edit still holds the edit being replayed; its ID and aliases
            // carry over so lookups by the old ID keep working.
            AppliedEdit source = job.rebuildFrom != null ? job.edit : null;
            List<String> aliases = new ArrayList<>();
            if (source != null) {
                aliases.addAll(source.aliases);
                aliases.add(source.id);
            }
            job.edit = new AppliedEdit(job.id, job.owner, job.ownerName, job.snapshot,
                    job.prompt, job.replay,
                    Collections.unmodifiableList(new ArrayList<>(job.palette)),
                    job.modelLabel, job.base, aliases);
            Deque<AppliedEdit> edits = history(job.owner);
            if (source != null) {
                // Removed by identity, so the rebuilt edit replaces the old entry instead of both
                // staying.
                edits.remove(source);
            }
            edits.addFirst(job.edit);
            // Trims from the tail, which holds the oldest edits; with maxUndoEdits 3 and four
            // entries, the oldest is dropped.
            while (edits.size() > config.maxUndoEdits) {
                edits.removeLast();
            }
            job.applied = true;
        }
        job.edit.restored = false;
    }
}
