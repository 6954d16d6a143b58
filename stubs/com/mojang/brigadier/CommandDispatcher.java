// Stand-in for Brigadier's CommandDispatcher: runs and completes typed commands over the registered tree.
package com.mojang.brigadier;

import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Brigadier splits this into parse, which returns ParseResults, and execute of those results;
     * this stub parses and runs in one pass.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> last = null;
        for (CommandNode<S> node = root; last == null || reader.canRead(); node = last.target()) {
            if (last != null) reader.skip();
            if (!reader.canRead() || (last = node.parseChild(reader, context)) == null) throw unknown(input, reader.getCursor());
        }
        if (last.command == null) throw unknown(input, input.length());
        return last.command.run(context);
    }

    private static CommandSyntaxException unknown(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error", input, cursor);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        int start = 0;
        try {
            for (CommandNode<S> next; (next = node.parseChild(reader, context)) != null && reader.canRead(); node = next.target()) {
                reader.skip();
                start = reader.getCursor();
            }
        } catch (CommandSyntaxException incomplete) {
            // Complete the token that does not parse.
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        node.listSuggestions(context, builder);
        return builder.buildFuture();
    }
}
