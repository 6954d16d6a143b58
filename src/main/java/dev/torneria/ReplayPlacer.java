/*
 * Applies a parsed replay to a server level a bounded amount at a time, keeping all progress in
 * the Job so later calls resume where the last one stopped. parsePalette turns the replay's
 * palette strings into block states in batches. step then walks operations in order, writing their
 * runs position by position. On the first step call for each operation, choices sets up random
 * block choices, match rules and property handling. Palette entries and choices that fail to parse
 * are stored as null, so their indexes stay aligned and their writes are counted as skipped
 * instead of failing the job. restore writes a snapshot back and marks the related edit.
 */
package dev.torneria;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class ReplayPlacer {
    private final MinecraftServer server;
    private final AdapterConfig config;
    private final EditHistory edits;
    private final Feedback feedback;

    ReplayPlacer(MinecraftServer server, AdapterConfig config, EditHistory edits, Feedback feedback) {
        this.server = server;
        this.config = config;
        this.edits = edits;
        this.feedback = feedback;
    }

    /**
     * explicitProperties holds the property names written in the choice's source text, which
     * inheritProperties must leave as given.
     */
    record PlacementChoice(BlockState state, Set<String> explicitProperties) {}

    /**
     * properties is null when the source named no properties, meaning any state of the base block
     * matches.
     */
    record MatchRule(String base, Map<String, String> properties) {}

    /**
     * The chunks are loaded before restoring. If snapshot.restore throws, the edit is left with
     * restored false, because the flag is cleared first and set again only after restore returns.
     */
    void restore(RegionSnapshot snapshot, AppliedEdit edit) {
        ServerLevel level = server.getLevel(snapshot.dimension);
        if (level == null) {
            throw new IllegalStateException("The snapshot dimension is unavailable.");
        }
        snapshot.ensureLoaded(level);
        if (edit != null) {
            edit.restored = false;
        }
        snapshot.restore(level);
        if (edit != null) {
            edit.restored = true;
        }
    }

    /**
     * Resolves at most 256 new entries per call, appending in replay order so job.palette indexes
     * equal replay palette indexes. A 600-entry palette grows to 256, then 512, then 600 across
     * three calls.
     */
    void parsePalette(Job job) {
        int target = Math.min(
                job.replay.palette.size(), job.palette.size() + 256);
        while (job.palette.size() < target) {
            String source = job.replay.palette.get(job.palette.size());
            String identifier = compatibleState(source);
            try {
                job.palette.add(BlockStateParser.parseForBlock(
                        job.level(server).registryAccess().lookupOrThrow(Registries.BLOCK),
                        identifier, false).blockState());
                if (!source.equals(identifier)) {
                    feedback.blockWarning(
                            job, source, "Using " + identifier + " for legacy block " + source);
                }
            } catch (CommandSyntaxException error) {
                // Null keeps the index slot, so step can skip runs that refer to this entry.
                job.palette.add(null);
                feedback.blockWarning(
                        job, source, "Unsupported block state " + source
                                + "; its placements will be skipped");
            }
        }
    }

    /**
     * budget is spent one unit per write attempt, per position left alone by matching, and per run
     * skipped because of a null palette entry.
     */
    void step(Job job, long currentTick, long budget) {
        boolean instant = job.delayTicks == 0;
        // After the last operation the job moves to FINISH; the replay sound plays only in instant
        // mode when there was at least one operation.
        if (job.operation == job.operationCount) {
            if (instant && job.operationCount > 0) {
                feedback.replaySound(job);
            }
            job.mode = Job.Mode.FINISH;
            job.status = "Finishing up";
            return;
        }
        // In delayed mode each operation waits until nextOperationTick, which is set when the
        // previous operation completes.
        if (!instant && currentTick < job.nextOperationTick) {
            return;
        }
        // Choices and match rules are built once per operation, and choiceOperation marks which
        // operation they belong to.
        if (job.choiceOperation != job.operation) {
            job.activeChoices = choices(job);
            job.choiceOperation = job.operation;
        }
        // A null runs field means this operation has not started, so the run cursor is reset.
        if (job.runs == null) {
            job.runs = job.replay.operations.get(job.operation).runs();
            job.runIndex = 0;
            job.runWritten = 0;
        }
        ServerLevel level = job.level(server);
        // runIndex and runWritten save progress within a run, so a budget that runs out mid-run
        // resumes at the same position next call.
        while (budget > 0L && job.runIndex < job.runs.length / 3) {
            int runStart = job.runs[job.runIndex * 3];
            int runLength = job.runs[job.runIndex * 3 + 1];
            BlockState runState = null;
            // Without choices, the run's palette state is written. An unparsed entry skips the
            // rest of the run for one budget unit and adds its remaining length to skippedWrites.
            if (job.activeChoices.isEmpty()) {
                runState = job.palette.get(job.runs[job.runIndex * 3 + 2]);
                if (runState == null) {
                    job.skippedWrites += runLength - job.runWritten;
                    job.runIndex++;
                    job.runWritten = 0;
                    budget--;
                    continue;
                }
            }
            while (budget > 0L && job.runWritten < runLength) {
                BlockPos writePosition = job.snapshot.position(runStart + job.runWritten);
                // The job stops with an exception instead of writing into, or loading, an unloaded
                // chunk.
                if (!level.hasChunkAt(writePosition)) {
                    throw new IllegalStateException(
                            "Reconstruction region unloaded. Load it and use /wp undo to recover.");
                }
                // In dynamic match mode, positions whose current block matches no rule are left
                // unchanged but still cost budget.
                if (job.dynamicMatch && !matches(level.getBlockState(writePosition), job.matchRules)) {
                    job.runWritten++;
                    budget--;
                    continue;
                }
                BlockState writeState = runState;
                // Each position draws its own random choice. A null choice leaves writeState as
                // runState, which is null whenever choices exist, so the write is skipped below.
                if (!job.activeChoices.isEmpty()) {
                    PlacementChoice choice = job.activeChoices.get(
                            level.getRandom().nextInt(job.activeChoices.size()));
                    if (choice != null) {
                        writeState = choice.state();
                        if (job.preserveChoiceProperties) {
                            writeState = inheritProperties(
                                    level.getBlockState(writePosition),
                                    writeState, choice.explicitProperties());
                        }
                    }
                }
                if (writeState == null) {
                    job.skippedWrites++;
                    job.runWritten++;
                    budget--;
                    continue;
                }
                // Called before every write attempt.
                edits.markApplied(job);
                try {
                    boolean placed = level.setBlock(writePosition, writeState, 259);
                    // setBlock can return false even when the block already has the target state,
                    // so a write counts as skipped only if the resulting state differs.
                    if (!placed && !level.getBlockState(writePosition).equals(writeState)) {
                        job.skippedWrites++;
                        feedback.blockWarning(job, writeState.toString(), "Minecraft refused " + writeState + " at " + writePosition.toShortString() + "; continuing");
                    }
                } catch (IllegalArgumentException rejected) {
                    job.skippedWrites++;
                    feedback.blockWarning(job, writeState.toString(), "Minecraft rejected " + writeState + " at " + writePosition.toShortString() + "; continuing");
                }
                job.runWritten++;
                budget--;
            }
            // Only a fully written run advances the index; otherwise the budget ran out mid-run.
            if (job.runWritten == runLength) {
                job.runIndex++;
                job.runWritten = 0;
            }
        }

        // Once all runs are done, the operation counter advances and the next operation is
        // scheduled delayTicks later; a delay of 0 lets it start in the same call.
        if (job.runIndex == job.runs.length / 3) {
            job.runs = null;
            if (!instant) {
                feedback.operationSound(job);
            }
            job.operation++;
            job.status = "Building · " + job.operation + "/" + job.operationCount;
            job.nextOperationTick = currentTick + job.delayTicks;
        }
    }

    /**
     * Reads the operation from job.finalPlan and sets preserveChoiceProperties, dynamicMatch and
     * matchRules on the job as side effects. It returns an empty list, which means palette runs
     * are used, only when the block is a single string and matching is not dynamic. A dynamic
     * operation with one block string becomes a one-element choice list, so it goes through the
     * per-position choice path.
     */
    private List<PlacementChoice> choices(Job job) {
        JsonObject operation = job.finalPlan.getAsJsonArray("operations").get(job.operation).getAsJsonObject();
        boolean replace = operation.get("op").getAsString().equals("replace");
        job.preserveChoiceProperties = replace && operation.get("preserve_properties").getAsBoolean();
        job.dynamicMatch = job.replay.operations.get(job.operation).dynamicMatch();
        job.matchRules = List.of();
        if (job.dynamicMatch) {
            List<MatchRule> rules = new ArrayList<>();
            // Match states that fail to parse are dropped. If all of them fail, matches() never
            // succeeds and the operation writes nothing.
            for (JsonElement source : operation.getAsJsonArray("match")) {
                MatchRule rule = rule(job, source.getAsString());
                if (rule != null) {
                    rules.add(rule);
                }
            }
            job.matchRules = rules;
        }
        JsonElement blockValue = operation.get("block");
        if (!blockValue.isJsonArray() && !job.dynamicMatch) {
            return List.of();
        }
        JsonArray blocks = blockValue.isJsonArray() ? blockValue.getAsJsonArray() : new JsonArray();
        if (!blockValue.isJsonArray()) {
            blocks.add(blockValue.getAsString());
        }
        if (blocks.isEmpty() || blocks.size() > CoreLimits.MAX_BLOCK_CHOICES) {
            throw new IllegalArgumentException("Invalid block choice count.");
        }
        List<PlacementChoice> choices = new ArrayList<>(blocks.size());
        for (JsonElement blockElement : blocks) {
            String source = blockElement.getAsString();
            String identifier = compatibleState(source);
            try {
                BlockState parsed = BlockStateParser.parseForBlock(
                        job.level(server).registryAccess().lookupOrThrow(Registries.BLOCK),
                        identifier, false).blockState();
                if (!source.equals(identifier)) {
                    feedback.blockWarning(job, source, "Using " + identifier + " for legacy block " + source);
                }
                // Explicit names come from the original source text, not the renamed identifier;
                // the text inside the brackets is taken by assuming ']' is the last character.
                Set<String> explicit = new HashSet<>();
                int propertyStart = source.indexOf('[');
                if (propertyStart >= 0) {
                    explicit.addAll(properties(source.substring(propertyStart + 1, source.length() - 1)).keySet());
                }
                choices.add(new PlacementChoice(parsed, explicit));
            } catch (CommandSyntaxException error) {
                choices.add(null);
                feedback.blockWarning(job, source, "Unsupported block state " + source + "; its random placements will be skipped");
            }
        }
        return choices;
    }

    /**
     * Renames minecraft:chain, with or without properties, to minecraft:iron_chain and keeps the
     * suffix. For example, "minecraft:chain[axis=y]" becomes "minecraft:iron_chain[axis=y]", while
     * "minecraft:chains" is unchanged.
     */
    private static String compatibleState(String source) {
        return source.equals("minecraft:chain") || source.startsWith("minecraft:chain[")
                ? "minecraft:iron_chain" + source.substring("minecraft:chain".length()) : source;
    }

    /**
     * Minecraft-namespaced states with properties are parsed and serialized again, so their
     * property text is in the same form matches() gets from serializing world states. Other
     * identifiers are split as given.
     */
    private MatchRule rule(Job job, String source) {
        String identifier = compatibleState(source);
        if (identifier.startsWith("minecraft:") && identifier.indexOf('[') >= 0) {
            try {
                identifier = BlockStateParser.serialize(BlockStateParser.parseForBlock(
                        job.level(server).registryAccess().lookupOrThrow(Registries.BLOCK),
                        identifier, false).blockState());
            } catch (CommandSyntaxException error) {
                feedback.blockWarning(job, "match:" + source, "Unsupported match state " + source + "; its matches will be skipped");
                return null;
            }
        }
        int propertyStart = identifier.indexOf('[');
        return new MatchRule(propertyStart < 0 ? identifier : identifier.substring(0, propertyStart),
                propertyStart < 0 ? null : properties(identifier.substring(propertyStart + 1, identifier.length() - 1)));
    }

    /**
     * Parses "axis=y,waterlogged=false" into a map; entries without '=' or with an empty name are
     * dropped, and an empty string gives an empty map.
     */
    private static Map<String, String> properties(String source) {
        Map<String, String> values = new HashMap<>();
        if (!source.isEmpty()) {
            for (String property : source.split(",")) {
                int separator = property.indexOf('=');
                if (separator > 0) {
                    values.put(property.substring(0, separator), property.substring(separator + 1));
                }
            }
        }
        return values;
    }

    /**
     * The world state's property map is built lazily, once, and only when a rule with the same
     * base block has properties. Such a rule matches only on full equality of the two maps.
     */
    private static boolean matches(BlockState state, List<MatchRule> rules) {
        String serialized = BlockStateParser.serialize(state);
        int propertyStart = serialized.indexOf('[');
        String base = propertyStart < 0 ? serialized : serialized.substring(0, propertyStart);
        Map<String, String> values = null;
        for (MatchRule rule : rules) {
            if (!rule.base().equals(base)) {
                continue;
            }
            if (rule.properties() == null) {
                return true;
            }
            if (values == null) {
                values = propertyStart < 0 ? Map.of() : properties(serialized.substring(propertyStart + 1, serialized.length() - 1));
            }
            if (values.equals(rule.properties())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each property of the existing block onto the replacement when the replacement's block
     * has a property of the same name that was not named in the choice. For example, oak stairs
     * facing east replaced by "minecraft:stone_stairs" keep facing=east, but
     * "minecraft:stone_stairs[facing=north]" keeps north.
     */
    static BlockState inheritProperties(BlockState source, BlockState replacement, Set<String> explicit) {
        for (Property<?> property : source.getProperties()) {
            if (explicit.contains(property.getName())) {
                continue;
            }
            Property<?> compatible = replacement.getBlock().getStateDefinition().getProperty(property.getName());
            if (compatible != null) {
                replacement = inheritProperty(replacement, compatible, valueName(source, property));
            }
        }
        return replacement;
    }

    /**
     * The generic method captures the property's value type, so the value can be turned into its
     * text name.
     */
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * If the text is not a valid value for the replacement's property, the replacement is returned
     * unchanged.
     */
    private static <T extends Comparable<T>> BlockState inheritProperty(
            BlockState replacement, Property<T> property, String value) {
        return property.getValue(value)
                .map(parsed -> replacement.setValue(property, parsed))
                .orElse(replacement);
    }
}
