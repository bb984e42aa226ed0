// Stand-in for Brigadier (com.mojang.brigadier.suggestion.Suggestions): a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Strings only; Brigadier's holds ranged Suggestion objects.
 */
public record Suggestions(List<String> getList) {
    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    public boolean isEmpty() {
        return getList.isEmpty();
    }
}
