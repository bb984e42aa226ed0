/*
 * Keeps a journal, per registry, of the alias edges (from, to) that BaseMappedRegistry reports, so
 * a sorted, immutable snapshot of them can be taken later along with a count of accepted
 * mutations. Registries are matched by identity through weak references held in one shared list,
 * and all access is serialized on that list's monitor. Each lookup also prunes entries whose
 * registry has been collected. Every public entry point first checks the stack and rejects any
 * direct caller not declared in BaseMappedRegistry.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.BaseMappedRegistry;

public final class V9RegistryAliasJournalHooks {
    private static final String JOURNAL_REVISION = "DTC-V9-BASE-MAPPED-REGISTRY-ALIAS-JOURNAL-V1";
    private static final StackWalker WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE
    );
    /**
     * A list rather than a map, so that lookups compare registries by identity through their weak
     * references. It is only read or changed while holding its own monitor.
     */
    private static final List<JournalEntry> JOURNALS = new ArrayList<>();

    private V9RegistryAliasJournalHooks() {
    }

    public static void afterAliasAdded(
            final BaseMappedRegistry<?> registry,
            final ResourceLocation from,
            final ResourceLocation to
    ) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(from, "alias from");
        Objects.requireNonNull(to, "alias to");
        // A self-alias is dropped before the journal is touched, so it neither creates a journal
        // nor advances the mutation ordinal.
        if (from.equals(to)) {
            return;
        }

        synchronized (JOURNALS) {
            final JournalState state = journalFor(registry, true);
            // The first target recorded for a key wins. Repeating the same pair is accepted and
            // still counts as a mutation. For example, a->b followed by a->c throws, leaves the
            // ordinal unchanged and keeps a->b.
            final ResourceLocation previous = state.edges.putIfAbsent(from, to);
            if (previous != null && !previous.equals(to)) {
                throw new IllegalStateException("registry alias journal diverged from mutation");
            }
            state.mutationOrdinal += 1L;
        }
    }

    public static void afterAliasesCleared(final BaseMappedRegistry<?> registry) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");

        synchronized (JOURNALS) {
            // Clearing creates the journal if it is missing, so a clear on a fresh registry still
            // moves its ordinal from 0 to 1.
            final JournalState state = journalFor(registry, true);
            state.edges.clear();
            state.mutationOrdinal += 1L;
        }
    }

    public static Snapshot snapshotFromRegistry(final BaseMappedRegistry<?> registry) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");

        synchronized (JOURNALS) {
            // Lookup without creation: a registry that was never journaled yields an empty
            // snapshot with ordinal 0 and is not registered.
            final JournalState state = journalFor(registry, false);
            final List<Edge> edges = new ArrayList<>(state == null ? 0 : state.edges.size());
            if (state != null) {
                state.edges.forEach((from, to) -> edges.add(new Edge(from, to)));
            }
            // Sorting makes the snapshot's edge order independent of insertion order.
            edges.sort(
                    Comparator.comparing(Edge::from).thenComparing(Edge::to)
            );
            return new Snapshot(
                    registry,
                    JOURNAL_REVISION,
                    state == null ? 0L : state.mutationOrdinal,
                    edges
            );
        }
    }

    static String journalRevision() {
        return JOURNAL_REVISION;
    }

    private static JournalState journalFor(
            final BaseMappedRegistry<?> registry,
            final boolean create
    ) {
        JournalState state = null;
        // Walks backwards so that removing a collected entry does not shift indices still to be
        // visited. The loop continues past a match so that all stale entries are pruned.
        for (int index = JOURNALS.size() - 1; index >= 0; index--) {
            final JournalEntry entry = JOURNALS.get(index);
            final BaseMappedRegistry<?> entryRegistry = entry.registry.get();
            if (entryRegistry == null) {
                JOURNALS.remove(index);
                continue;
            }
            if (entryRegistry == registry) {
                state = entry.state;
            }
        }

        if (state == null && create) {
            state = new JournalState();
            JOURNALS.add(new JournalEntry(new WeakReference<>(registry), state));
        }
        return state;
    }

    /**
     * The stream starts at this method's frame, so skipping two frames lands on the frame that
     * called the public hook. An empty stream maps to null and is rejected.
     */
    private static void requireConcreteRegistryCaller() {
        final Class<?> caller = WALKER.walk(stream -> stream
                .skip(2L)
                .findFirst()
                .map(StackWalker.StackFrame::getDeclaringClass)
                .orElse(null));
        // Compares the frame's declaring class exactly, so code declared in a subclass or in any
        // other class fails.
        if (caller != BaseMappedRegistry.class) {
            throw new IllegalStateException(
                    "only the transformed BaseMappedRegistry may access the alias journal"
            );
        }
    }

    private static final class JournalState {
        private final Map<ResourceLocation, ResourceLocation> edges =
                new LinkedHashMap<>();
        private long mutationOrdinal;
    }

    /**
     * The weak reference keeps the journal from holding its registry in memory; once the registry
     * is collected, the entry is removed on the next lookup.
     */
    private record JournalEntry(
            WeakReference<BaseMappedRegistry<?>> registry,
            JournalState state
    ) {
    }

    record Edge(
            ResourceLocation from,
            ResourceLocation to
    ) {
        Edge {
            Objects.requireNonNull(from, "alias from");
            Objects.requireNonNull(to, "alias to");
        }
    }

    /**
     * An immutable view of one journal: the edge list is copied with List.copyOf, while the
     * registry itself is held by a strong reference.
     */
    public static final class Snapshot {
        private final BaseMappedRegistry<?> registryIdentity;
        private final String revision;
        private final long mutationOrdinal;
        private final List<Edge> edges;

        private Snapshot(
                final BaseMappedRegistry<?> registry,
                final String journalRevision,
                final long mutationOrdinal,
                final List<Edge> edges
        ) {
            this.registryIdentity = Objects.requireNonNull(registry, "registry identity");
            this.revision = Objects.requireNonNull(journalRevision, "journal revision");
            this.mutationOrdinal = mutationOrdinal;
            this.edges = List.copyOf(edges);
        }

        BaseMappedRegistry<?> registryIdentity() {
            return registryIdentity;
        }

        String revision() {
            return revision;
        }

        long mutationOrdinal() {
            return mutationOrdinal;
        }

        List<Edge> edges() {
            return edges;
        }
    }
}
