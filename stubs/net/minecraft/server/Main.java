// Stand-in for Minecraft's server start: boots the mod in a flat overworld ticking 20 times a second; console lines drive it.
package net.minecraft.server;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import com.google.gson.*;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.*;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.*;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.LoggerFactory;

/**
 * Runs a flat overworld driven by console lines and ticks it every 50 ms on one "Server thread".
 * Unlike Minecraft's Main, it reads no server.properties and loads no saved world.
 */
public final class Main {
    private static final String USAGE = "Lines: /wp ..., /torneria ..., tp X Y Z [YAW PITCH], setblock X Y Z STATE, block X Y Z,"
            + " lectern X Y Z TEXT, as NAME, op NAME, deop NAME, permission NODE true|false, suggest LINE, leave, stop";
    private final PrintStream out;
    private final StringBuilder output = new StringBuilder();
    private final MinecraftServer server = new MinecraftServer(this::print);
    private final ServerLevel level = server.getLevel(Level.OVERWORLD);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<String> operators = new HashSet<>(Set.of("steve"));
    private final ScheduledExecutorService thread =
            Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("Server thread").daemon().factory());
    private ServerPlayer acting;
    private int mark;

    private Main(PrintStream out) { this.out = out; }

    public static void main(String[] args) throws Exception {
        Main main = start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) main.run(line);
        main.stop();
        System.exit(0);
    }

    public static Main start(PrintStream out) throws Exception {
        Main main = new Main(out);
        main.thread.submit(() -> main.boot()).get();
        main.thread.scheduleAtFixedRate(() -> {
            try {
                // A tick exception is only logged here and ticking goes on, whereas a real server
                // writes a crash report and stops.
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(main.server);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("Server").error("Exception while ticking", e);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        return main;
    }

    public String run(String line) {
        try {
            String printed = thread.submit(() -> {
                int start;
                synchronized (output) { start = mark = output.length(); }
                execute(line);
                synchronized (output) { return output.substring(start); }
            }).get();
            if (line.strip().equals("stop")) thread.shutdown();
            return printed;
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public String await(String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            try {
                for (long left; !output.substring(mark).contains(text) && (left = end - System.currentTimeMillis()) > 0; ) output.wait(left);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            String since = output.substring(mark);
            if (!since.contains(text)) throw new IllegalStateException("Timed out waiting for " + text + ":\n" + since);
            return since;
        }
    }

    public void stop() {
        if (!thread.isShutdown()) run("stop");
    }

    private void print(String line) {
        synchronized (output) {
            out.println(line);
            output.append(line).append('\n');
            output.notifyAll();
        }
    }

    private Void boot() throws Exception {
        try (Reader in = new InputStreamReader(Objects.requireNonNull(Main.class.getResourceAsStream("/fabric.mod.json"), "no fabric.mod.json"))) {
            // Main entrypoints are read straight from fabric.mod.json and constructed here, each
            // entry taken as a plain class name. In a real server Fabric Loader does this and also
            // accepts object entries that name an adapter.
            for (JsonElement entry : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        print("Done! " + USAGE);
        acting = join("Steve");
        return null;
    }

    private void execute(String raw) {
        String line = raw.strip();
        String[] a = line.split(" +");
        CommandSourceStack source = new CommandSourceStack(server, acting);
        try {
            switch (line.startsWith("/") ? "/" : a[0]) {
                case "" -> { }
                case "/" -> dispatcher.execute(line.substring(1), source);
                case "tp" -> {
                    ServerPlayer player = player();
                    boolean turn = a.length > 5;
                    player.snapTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                            turn ? Float.parseFloat(a[4]) : player.getYRot(), turn ? Float.parseFloat(a[5]) : player.getXRot());
                    print("Teleported " + name() + " to " + line.substring(3));
                }
                case "setblock" -> print(level.setBlock(position(a), state(tail(line)), 3) ? "Changed the block" : "! Could not set the block");
                case "block" -> print(BlockStateParser.serialize(level.getBlockState(position(a))));
                case "lectern" -> {
                    ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
                    book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Notes"),
                            name(), 0, List.of(Filterable.passThrough(Component.literal(tail(line)))), true));
                    level.setBlock(position(a), state("lectern[has_book=true]"), 3);
                    ((LecternBlockEntity) level.getBlockEntity(position(a))).setBook(book);
                    print("Placed a lectern holding a book");
                }
                case "as" -> {
                    ServerPlayer player = server.getPlayerList().getPlayerByName(a[1]);
                    acting = player != null ? player : join(a[1]);
                    print("Acting as " + name());
                }
                case "op", "deop" -> {
                    boolean op = a[0].equals("op");
                    if (op) operators.add(a[1].toLowerCase());
                    else operators.remove(a[1].toLowerCase());
                    ServerPlayer player = server.getPlayerList().getPlayerByName(a[1]);
                    if (player != null) player.permissionLevel = op ? 4 : 0;
                    print("Made " + a[1] + (op ? " a server operator" : " no longer a server operator"));
                }
                case "permission" -> {
                    Map<String, Boolean> nodes = player().permissionNodes;
                    if (a[2].matches("true|false")) nodes.put(a[1], a[2].equals("true"));
                    else nodes.remove(a[1]);
                    print("Permission " + a[1] + " for " + name() + ": " + (nodes.containsKey(a[1]) ? nodes.get(a[1]) : "unset"));
                }
                case "suggest" -> {
                    String input = raw.stripLeading().substring(7).replaceFirst("^ ?/?", "");
                    List<String> found = dispatcher.getCompletionSuggestions(input, source).join().list();
                    print(found.isEmpty() ? "(no suggestions)" : String.join("\n", found));
                }
                case "leave" -> {
                    ServerPlayer player = player();
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
                    server.getPlayerList().getPlayers().remove(player);
                    print(name() + " left the game; the console acts now (as NAME to change)");
                    acting = null;
                }
                case "stop" -> {
                    print("Stopping the server");
                    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                }
                default -> print("! Unknown line. " + USAGE);
            }
        } catch (CommandSyntaxException e) {
            if (line.startsWith("/")) source.sendFailure(Component.literal(e.getMessage()));
            else print("! " + e.getMessage());
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            print("! Bad " + a[0] + " line. " + USAGE);
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("Server").error("Line failed: {}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        player.permissionLevel = operators.contains(name.toLowerCase()) ? 4 : 0;
        player.snapTo(0, 1, 0, 0, 0);
        server.getPlayerList().getPlayers().add(player);
        print(name + " joined the game");
        return player;
    }

    private ServerPlayer player() throws CommandSyntaxException {
        if (acting == null) throw new CommandSyntaxException("No player is acting; use as NAME");
        return acting;
    }

    private static String tail(String line) { return line.split(" +", 5)[4]; }

    private String name() { return acting == null ? "Server" : acting.getGameProfile().name(); }

    private BlockPos position(String[] a) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        if (level.isOutsideBuildHeight(pos)) throw new CommandSyntaxException("That position is out of this world!");
        return pos;
    }

    private BlockState state(String text) throws CommandSyntaxException {
        return BlockStateParser.parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK), text, false).blockState();
    }
}
