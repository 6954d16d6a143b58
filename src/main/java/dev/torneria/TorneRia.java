/*
 * Hooks server lifecycle events to create, tick and dispose of one shared PromptManager, and
 * forwards player disconnects to it. It also builds the /wp command tree and registers /torneria
 * as a redirect alias. Every executor goes through run, which sends a failure when no manager
 * exists and turns any thrown exception's message into a red failure message. Command visibility
 * comes from allowed. An explicit permission node decides when one is set; otherwise a per-command
 * default applies. Commands issued before startup finishes, or after a failed configuration load,
 * see a null manager.
 */
package dev.torneria;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.LoggerFactory;

public final class TorneRia implements ModInitializer {
    static final String PROJECT_URL = "https://torneria.example/project";
    /**
     * Null until SERVER_STARTED builds it, null for good if configuration loading throws, and
     * cleared again at SERVER_STOPPING. Every reader checks for null before use.
     */
    static PromptManager manager;
    static final String PERMISSION_PREFIX = "torneria.command.";

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                // A failed load is logged rather than rethrown, so the server still runs and
                // commands report that the feature is unavailable.
                manager = new PromptManager(server, AdapterConfig.load());
            } catch (Exception e) {
                LoggerFactory.getLogger("torneria").error("TorneRia configuration failed", e);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (manager != null) {
                // The manager is closed before the field is cleared, so tick and disconnect
                // handlers skip it once it is gone.
                manager.close();
                manager = null;
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (manager != null) manager.tick();
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (manager != null) manager.disconnected(handler.player.getUUID());
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("wp");
            // One template builds both pos1 and pos2, with first true for pos1. Without an
            // argument the corner is the player's current block position; with one it is the
            // parsed block position.
            for (boolean first : new boolean[] {true, false}) {
                root.then(Commands.literal(first ? "pos1" : "pos2")
                        .requires(allowed(first ? "pos1" : "pos2", false))
                        .executes(ctx -> run(ctx.getSource(), manager -> manager.corner(
                                ctx.getSource().getPlayerOrException(), first,
                                ctx.getSource().getPlayerOrException().blockPosition())))
                        .then(Commands.argument("position", BlockPosArgument.blockPos())
                                .executes(ctx -> run(ctx.getSource(), manager -> manager.corner(
                                        ctx.getSource().getPlayerOrException(), first,
                                        BlockPosArgument.getBlockPos(ctx, "position"))))));
            }
            // With no arguments, selectLookedAt uses its own defaults. With three sizes, each must
            // be at least 1, which Brigadier enforces before execution.
            root.then(Commands.literal("select")
                    .requires(allowed("select", false))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.selectLookedAt(
                            ctx.getSource().getPlayerOrException())))
                    .then(Commands.argument("sizeX", IntegerArgumentType.integer(1))
                            .then(Commands.argument("sizeY", IntegerArgumentType.integer(1))
                                    .then(Commands.argument("sizeZ", IntegerArgumentType.integer(1))
                                            .executes(ctx -> run(ctx.getSource(), manager -> manager.selectLookedAt(
                                                    ctx.getSource().getPlayerOrException(),
                                                    IntegerArgumentType.getInteger(ctx, "sizeX"),
                                                    IntegerArgumentType.getInteger(ctx, "sizeY"),
                                                    IntegerArgumentType.getInteger(ctx, "sizeZ"))))))));
            // Prompt needs moderator rights unless a permission node says otherwise. The greedy
            // string takes the rest of the input line as the prompt text.
            LiteralArgumentBuilder<CommandSourceStack> prompt = Commands.literal("prompt")
                    .requires(allowed("prompt", true))
                    .then(Commands.argument("text", StringArgumentType.greedyString())
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.submit(
                                    ctx.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(ctx, "text")))));
            // The single and double literals forward the pass name as a third argument to submit;
            // the plain text form calls the two-argument submit.
            for (String pass : new String[] {"single", "double"}) {
                prompt.then(Commands.literal(pass)
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                .executes(ctx -> run(ctx.getSource(), manager -> manager.submit(
                                        ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "text"), pass)))));
            }
            root.then(prompt);
            root.then(Commands.literal("info").requires(allowed("info", false))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.info(ctx.getSource()))));
            root.then(Commands.literal("delay").requires(allowed("delay", false))
                    .then(Commands.argument("ticks", IntegerArgumentType.integer(0, 72_000))
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.delay(
                                    ctx.getSource().getPlayerOrException(),
                                    IntegerArgumentType.getInteger(ctx, "ticks"))))));
            // Undo and rebuild default to moderator rights, while cancel and book do not. All four
            // suggest ids from editIds, except cancel, which suggests the caller's own job ids.
            root.then(Commands.literal("undo").requires(allowed("undo", true))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.undo(
                            ctx.getSource().getPlayerOrException())))
                    .then(Commands.argument("id", StringArgumentType.word())
                            .suggests((ctx, builder) -> suggestIds(ctx.getSource(), builder, false))
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.undo(
                                    ctx.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(ctx, "id"))))));
            root.then(Commands.literal("cancel").requires(allowed("cancel", false))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.cancel(ctx.getSource(), null)))
                    .then(Commands.argument("id", StringArgumentType.word())
                            .suggests((ctx, builder) -> suggestIds(ctx.getSource(), builder, true))
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.cancel(
                                    ctx.getSource(), StringArgumentType.getString(ctx, "id"))))));
            root.then(Commands.literal("rebuild").requires(allowed("rebuild", true))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.rebuild(
                            ctx.getSource().getPlayerOrException())))
                    .then(Commands.argument("id", StringArgumentType.word())
                            .suggests((ctx, builder) -> suggestIds(ctx.getSource(), builder, false))
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.rebuild(
                                    ctx.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(ctx, "id"))))));
            root.then(Commands.literal("book").requires(allowed("book", false))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.book(
                            ctx.getSource().getPlayerOrException(), null)))
                    .then(Commands.argument("id", StringArgumentType.word())
                            .suggests((ctx, builder) -> suggestIds(ctx.getSource(), builder, false))
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.book(
                                    ctx.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(ctx, "id"))))));
            root.then(Commands.literal("jobs").requires(allowed("jobs", false))
                    .executes(ctx -> run(ctx.getSource(), manager -> manager.jobs(ctx.getSource(), 1)))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                            .executes(ctx -> run(ctx.getSource(), manager -> manager.jobs(
                                    ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"))))));

            // Root is registered first because the alias needs the built node to redirect to.
            LiteralCommandNode<CommandSourceStack> node = dispatcher.register(root);
            // The long alias redirects to the same nodes as /wp.
            dispatcher.register(Commands.literal("torneria").redirect(node));
        });
    }

    /**
     * Checks the node torneria.command.<command>. If no value is set, everyone passes when
     * operatorDefault is false. When it is true, only sources with moderator command permission
     * pass. For example, allowed("undo", true) denies a non-moderator unless torneria.command.undo
     * grants it.
     */
    static Predicate<CommandSourceStack> allowed(String command, boolean operatorDefault) {
        String node = PERMISSION_PREFIX + command;
        return source -> me.lucko.fabric.api.permissions.v0.Permissions.getPermissionValue(source, node)
                .orElseGet(() -> !operatorDefault || source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR));
    }

    @FunctionalInterface
    private interface Action { void run(PromptManager manager) throws Exception; }

    /**
     * Returns 1 when the action finishes and 0 when the manager is missing or the action throws.
     * The exception message becomes the player-facing error.
     */
    private static int run(CommandSourceStack source, Action action) {
        try {
            if (manager == null) {
                source.sendFailure(Feedback.message("TorneRia is unavailable; check server configuration/logs.",
                        ChatFormatting.RED));
                source.sendSystemMessage(Feedback.setupHelp());
                return 0;
            }
            action.run(manager);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Feedback.message(e.getMessage(), ChatFormatting.RED));
            return 0;
        }
    }

    private static CompletableFuture<Suggestions> suggestIds(CommandSourceStack source,
            SuggestionsBuilder builder, boolean jobs) {
        // The field is copied into a local first, so a server stop that clears it mid-loop does
        // not affect this pass.
        PromptManager current = manager;
        ServerPlayer player = source.getPlayer();
        // Console and other non-player sources get no suggestions.
        if (current == null || player == null) return builder.buildFuture();
        for (String id : jobs ? current.ownJobs(player.getUUID()).stream().map(job -> job.id).toList()
                : current.editIds(player.getUUID())) {
            // The typed text, in lower case, is matched against the start of the full id, but the
            // suggestion offered is the shortened form from Feedback.shortId.
            if (id.startsWith(builder.getRemainingLowerCase())) builder.suggest(Feedback.shortId(id));
        }
        return builder.buildFuture();
    }
}
