// Stand-in for Brigadier's Command.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's interface also defines the SINGLE_SUCCESS constant; this stub does not.
 */
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
