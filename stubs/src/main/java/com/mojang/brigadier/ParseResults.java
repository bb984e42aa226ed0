// Stand-in for Brigadier (com.mojang.brigadier.ParseResults): the outcome of parsing a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record ParseResults<S>(CommandContextBuilder<S> getContext, ImmutableStringReader getReader, CommandSyntaxException error) {
}
