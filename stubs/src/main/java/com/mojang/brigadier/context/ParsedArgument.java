// Stand-in for Brigadier (com.mojang.brigadier.context.ParsedArgument): a parsed argument value and where it stood.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(int start, int end, T getResult) {
}
