// Stand-in for Brigadier's CommandNode: a literal (type null) or argument node with its children.
package com.mojang.brigadier.tree;

import java.util.*;
import java.util.function.Predicate;
import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;

public class CommandNode<S> {
    public final Command<S> command;
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command,
            Predicate<S> requirement, CommandNode<S> redirect) {
        this.name = name; this.type = type; this.suggestions = suggestions;
        this.command = command; this.requirement = requirement; this.redirect = redirect;
    }

    /**
     * A second child with the same name replaces the first in this stub, while Brigadier merges
     * its command and children into the existing node.
     */
    public void addChild(CommandNode<S> node) { children.put(node.name, node); }
    public CommandNode<S> target() { return redirect != null ? redirect : this; }

    // The usable child that parses at the reader (each argument type stops at a space): null if none, else the parse error.
    public CommandNode<S> parseChild(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        CommandNode<S> literal = children.get(word);
        CommandSyntaxException error = null;
        for (CommandNode<S> child : literal != null && literal.type == null ? List.of(literal) : children.values()) {
            if (child.type == null && child != literal || !child.requirement.test(context.getSource())) continue;
            if (child.type == null) return child;
            try {
                reader.setCursor(start);
                context.withArgument(child.name, child.type.parse(reader));
                return child;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        reader.setCursor(start);
        if (error != null) throw error;
        return null;
    }

    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        for (CommandNode<S> child : children.values()) {
            if (!child.requirement.test(context.getSource())) continue;
            if (child.type == null && child.name.startsWith(builder.getRemainingLowerCase())) builder.suggest(child.name);
            if (child.suggestions != null) child.suggestions.getSuggestions(context, builder).join();
        }
    }
}
