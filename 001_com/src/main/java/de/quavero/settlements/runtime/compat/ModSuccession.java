/*
 * Builds a lazily cached, immutable map from each predecessor mod id to the ids of loaded mods
 * whose metadata lists it under "replaces". The property may be a single string or a collection.
 * Callers either look up the successors of one id or widen a list of namespace prefixes with the
 * successors' prefixes.
 */
package de.quavero.settlements.runtime.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/** Reads DTC mod-succession declarations from the loaded mod metadata. */
public final class ModSuccession {
	public static final String PROPERTY = "replaces";
	private static volatile Map<String, Set<String>> table;

	private ModSuccession() {
	}

	public static Set<String> successorsOf(String predecessor) {
		// A null or unknown predecessor yields an empty set.
		return predecessor == null ? Set.of() : table().getOrDefault(predecessor, Set.of());
	}

	/**
	 * Original prefixes come first and duplicates are dropped. For example, with newmod replacing
	 * oldmod, an input of "oldmod:" yields "oldmod:" then "newmod:". An input without the colon is
	 * matched the same way, but it is kept as given.
	 */
	public static String[] withSuccessorPrefixes(String... namespacePrefixes) {
		Set<String> result = new LinkedHashSet<>(List.of(namespacePrefixes));
		for (String prefix : namespacePrefixes) {
			String namespace = prefix.endsWith(":") ? prefix.substring(0, prefix.length() - 1) : prefix;
			for (String successor : successorsOf(namespace)) result.add(successor + ":");
		}
		return result.toArray(String[]::new);
	}

	private static Map<String, Set<String>> table() {
		// The map is built at most once per published result. Concurrent first calls may each
		// build it, and whichever assigns last wins.
		Map<String, Set<String>> current = table;
		if (current != null) return current;
		ModList fabric;
		try {
			fabric = ModList.get();
		} catch (LinkageError | RuntimeException ignored) {
			fabric = null;
		}
		// If ModList is unavailable or throws, an empty map is returned without being cached, so a
		// later call tries again.
		if (fabric == null) return Map.of();
		TreeMap<String, Set<String>> successorsByPredecessor = new TreeMap<>();
		for (IModInfo mod : fabric.getMods()) {
			Object declaration = mod.getModProperties().get(PROPERTY);
			Iterable<?> values = declaration instanceof Collection<?> collection ? collection
					: declaration instanceof String namespace ? List.of(namespace) : List.of();
			for (Object value : values) {
				// Blank values and a mod naming itself are skipped. The predecessor is trimmed
				// before it is used as a key.
				if (value instanceof String predecessor && !predecessor.isBlank()
						&& !predecessor.equals(mod.getModId())) {
					successorsByPredecessor.computeIfAbsent(predecessor.trim(), ignored -> new TreeSet<>())
							.add(mod.getModId());
				}
			}
		}
		TreeMap<String, Set<String>> immutable = new TreeMap<>();
		successorsByPredecessor.forEach((predecessor, successors) ->
				immutable.put(predecessor, Set.copyOf(new ArrayList<>(successors))));
		Map<String, Set<String>> published = Map.copyOf(immutable);
		table = published;
		return published;
	}
}
