/*
 * Tracks pins of an analysis epoch for servers, worlds and generator scopes during one server
 * session. The first epoch pinned for a server becomes its pin, and each world bound through
 * pinServerWorld reuses it, while pinNewWorld binds a fresh pin from the given epoch. A world with
 * no direct binding that is a ServerLevel falls back to its server's pin. Generator scopes can
 * only be bound from a world that already resolves. Every public method except get locks the
 * instance, and session start or end drops all bindings.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Session registry of pinned worldgen contexts, keyed by server, world and generator scope identity.
 *
 * A pin is not replaced once bound to a world or generator scope.
 */
public final class PinnedWorldgenContexts {
    private static final PinnedWorldgenContexts INSTANCE = new PinnedWorldgenContexts();

    /**
     * IdentityHashMap compares keys by reference, so two distinct world objects never share an
     * entry even if equals would match them.
     */
    private final Map<Object, PinnedWorldgenContext> byWorld = new IdentityHashMap<>();
    private final Map<Object, PinnedWorldgenContext> byGeneratorScope = new IdentityHashMap<>();
    /**
     * Records which world bound each scope, so release can drop only that world's scopes.
     */
    private final Map<Object, Object> generatorScopeOwners = new IdentityHashMap<>();
    /**
     * One pin per server; release does not remove it, only clear does.
     */
    private final Map<Object, PinnedWorldgenContext> byServer = new IdentityHashMap<>();

    public static PinnedWorldgenContexts get() {
        return INSTANCE;
    }

    public synchronized PinnedWorldgenContext pinCurrent(final ServerLevel world) {
        Objects.requireNonNull(world, "server level");
        // Takes the store's current candidate epoch. If there is none, the call throws with this
        // code and nothing is pinned.
        final DtcAnalysisEpoch epoch =
                DtcAnalysisEpochStore.get().state().candidate().orElseThrow(() ->
                        new IllegalStateException("DTC_G1_LIVE_WORLDGEN_EPOCH_UNAVAILABLE"));
        return pinServerWorld(world.getServer(), world, epoch);
    }

    /** Pins the first epoch seen for the server and binds the world to that pin. */
    public synchronized PinnedWorldgenContext pinServerWorld(
            final Object server,
            final Object world,
            final DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(server, "server identity");
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(epoch, "initial server epoch");
        // An existing server pin wins, so a different epoch passed later does not replace it.
        PinnedWorldgenContext pinned = byServer.get(server);
        if (pinned == null) {
            pinned = PinnedWorldgenContext.pin(epoch);
            byServer.put(server, pinned);
        }
        return bindWorld(world, pinned);
    }

    public synchronized PinnedWorldgenContext pinNewWorld(
            final Object world,
            final DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(world, "world identity");
        // The fresh pin ignores any server pin. If the world is already bound, bindWorld accepts
        // it only when the two are equal.
        return bindWorld(world, PinnedWorldgenContext.pin(epoch));
    }

    private PinnedWorldgenContext bindWorld(
            final Object world,
            final PinnedWorldgenContext candidate) {
        final PinnedWorldgenContext existing = byWorld.get(world);
        if (existing == null) {
            byWorld.put(world, candidate);
            return candidate;
        }
        // Uses PinnedWorldgenContext.equals: an equal candidate returns the stored instance, and
        // anything else throws.
        if (!existing.equals(candidate)) {
            throw new IllegalStateException("worldgen context is already pinned to another epoch");
        }
        return existing;
    }

    public synchronized Optional<PinnedWorldgenContext> context(final Object world) {
        return Optional.ofNullable(resolve(Objects.requireNonNull(world, "world identity")));
    }

    public synchronized PinnedWorldgenContext require(final Object world) {
        final PinnedWorldgenContext context =
                resolve(Objects.requireNonNull(world, "world identity"));
        if (context == null) {
            throw new IllegalStateException("DTC_G1_PINNED_WORLDGEN_CONTEXT_UNAVAILABLE");
        }
        return context;
    }

    private PinnedWorldgenContext resolve(final Object world) {
        final PinnedWorldgenContext exact = byWorld.get(world);
        if (exact != null) {
            return exact;
        }
        // Objects that are not ServerLevels and have no direct binding resolve to null.
        if (world instanceof ServerLevel serverLevel) {
            return byServer.get(serverLevel.getServer());
        }
        return null;
    }

    public synchronized void bindGeneratorScope(final Object world, final Object scope) {
        // Throws unless the world already resolves, either directly or through its server.
        final PinnedWorldgenContext context = require(world);
        final Object boundary = Objects.requireNonNull(scope, "generator scope");
        final PinnedWorldgenContext existing = byGeneratorScope.putIfAbsent(boundary, context);
        // A reference check: rebinding a scope to the same context instance is accepted, and any
        // other instance throws.
        if (existing != null && existing != context) {
            throw new IllegalStateException("generator scope is already pinned to another worldgen epoch");
        }
        final Object owner = generatorScopeOwners.putIfAbsent(boundary, world);
        // A scope claimed by one world cannot be claimed by another, even with the same context.
        if (owner != null && owner != world) {
            throw new IllegalStateException("generator scope is already owned by another server level");
        }
    }

    public synchronized PinnedWorldgenContext requireGeneratorScope(final Object scope) {
        final PinnedWorldgenContext context =
                byGeneratorScope.get(Objects.requireNonNull(scope, "generator scope"));
        if (context == null) {
            throw new IllegalStateException("DTC_G1_PINNED_GENERATOR_SCOPE_UNAVAILABLE");
        }
        return context;
    }

    public synchronized void release(final Object world) {
        final Object internalWorld = Objects.requireNonNull(world, "world identity");
        byWorld.remove(internalWorld);
        // Drops only the scopes this world owns, along with their context entries. The server pin
        // stays, so a released ServerLevel still resolves through its server.
        generatorScopeOwners.entrySet().removeIf(entry -> {
            if (entry.getValue() != internalWorld) {
                return false;
            }
            byGeneratorScope.remove(entry.getKey());
            return true;
        });
    }

    public synchronized void beginServerSession() {
        clear();
    }

    public synchronized void endServerSession() {
        clear();
    }

    /**
     * Clears all four maps, so after a session boundary every server, world and scope must be
     * pinned again.
     */
    private void clear() {
        byServer.clear();
        generatorScopeOwners.clear();
        byGeneratorScope.clear();
        byWorld.clear();
    }
}
