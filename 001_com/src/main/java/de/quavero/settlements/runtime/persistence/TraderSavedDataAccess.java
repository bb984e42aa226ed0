/*
 * Loads or creates trader saved data on the owning server thread. access first turns the type name
 * into one of the allowed scoped ids and resolves its file inside the server data folder. It then
 * hands a file probe, a storage lookup and a store action to a Gate kept per storage and id. The
 * gate creates data only when the file is shown absent both before and after the lookup, and any
 * failure locks that gate. getOrCreate allows creation through the caller's factory, while find
 * returns null when nothing exists.
 */
package de.quavero.settlements.runtime.persistence;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class TraderSavedDataAccess {
    /**
     * Weak keys let the gate maps of a discarded storage be collected; each inner map holds one
     * gate per scoped id.
     */
    private static final Map<DimensionDataStorage, Map<String, Gate<?>>> GATES = new WeakHashMap<>();

    private TraderSavedDataAccess() {}

    public static final class NewDataPermit { private NewDataPermit() {} }

    /**
     * Throws on every call, so it cannot silently produce unguarded trader data.
     */
    public static <T> T rejectDefaultFactory() {
        throw new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: unguarded factory");
    }

    public static <T extends GuardedTraderSavedData> T getOrCreate(MinecraftServer server,
            Port211.SavedType<T> type, Function<NewDataPermit, T> factory) {
        return access(server, type, factory, true);
    }

    public static <T extends GuardedTraderSavedData> T find(MinecraftServer server, Port211.SavedType<T> type) {
        // With mayCreate false the gate returns null before the factory could run; the throwing
        // factory only guards against that order changing.
        return access(server, type, permit -> { throw new IllegalStateException("read-only access"); }, false);
    }

    private static <T extends GuardedTraderSavedData> T access(MinecraftServer server,
            Port211.SavedType<T> type, Function<NewDataPermit, T> factory, boolean mayCreate) {
        Objects.requireNonNull(server, "server");
        // Gate methods are synchronized, but the storage itself is touched here too, so callers
        // must already be on the server thread.
        if (!server.isSameThread()) throw new IllegalStateException(
                "Trader SavedData access requires the owning server thread");
        String key = scopedId(type);
        DimensionDataStorage storage = SrvPort.storage(server);
        Path root = Port211.dataPath(server).toAbsolutePath().normalize();
        Path file = SrvPort.savedDataFile(root, type).normalize();
        // Because both paths are normalized, a type name containing ".." segments resolves outside
        // root and fails this prefix check.
        if (!file.startsWith(root)) throw new IllegalArgumentException("Trader path escapes data folder");
        return TraderSavedDataAccess.<T>gate(storage, key).access(() -> probe(file),
                () -> storage.get(type.factory(), type.name()),
                factory, value -> SrvPort.set(storage, type, value), mayCreate);
    }

    static String scopedId(Port211.SavedType<?> type) {
        String raw = Objects.requireNonNull(type, "type").name();
        int slash = raw.indexOf('/');
        // Only the first slash becomes a colon, e.g. "b7_settlements/trader_economy" becomes
        // "b7_settlements:trader_economy".
        String id = slash < 0 ? raw : raw.substring(0, slash) + ":" + raw.substring(slash + 1);
        if (id.equals("b7_settlements:trader_economy")
                || id.equals("b7_settlements:trader_missions")) return id;
        // The progression id is accepted only for the exact TraderProgressionSavedData.TYPE
        // instance, not another type of the same name.
        if (id.equals("b7_settlements:trader_progression")
                && type == TraderProgressionSavedData.TYPE) return id;
        throw new IllegalArgumentException("Not a scoped trader SavedData type: " + id);
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T extends GuardedTraderSavedData> Gate<T> gate(
            DimensionDataStorage storage, String key) {
        // Class-level synchronization guards the plain WeakHashMap and HashMap; the cast is
        // unchecked because each inner map holds gates of mixed types.
        return (Gate<T>) GATES.computeIfAbsent(storage, ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> new Gate<>());
    }

    enum Presence { ABSENT, PRESENT, UNCERTAIN }

    // Walks the path without following links; only a regular file or a missing component gives a definite answer.
    static Presence probe(Path file) {
        Path target = file.toAbsolutePath().normalize();
        Path cursor = target.getRoot();
        if (cursor == null) return Presence.UNCERTAIN;
        try {
            BasicFileAttributes rootAttributes = Files.readAttributes(cursor,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!rootAttributes.isDirectory()) return Presence.UNCERTAIN;
            // Each prefix is checked in turn, e.g. for /a/b/c.dat: /a, /a/b, then /a/b/c.dat; a
            // missing /a/b already proves ABSENT.
            for (int index = 0; index < target.getNameCount(); index++) {
                cursor = cursor.resolve(target.getName(index));
                final BasicFileAttributes attributes;
                try {
                    attributes = Files.readAttributes(cursor, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                } catch (NoSuchFileException missing) {
                    return Presence.ABSENT;
                }
                if (attributes.isSymbolicLink() || attributes.isOther()) return Presence.UNCERTAIN;
                if (index + 1 == target.getNameCount()) return attributes.isRegularFile()
                        ? Presence.PRESENT : Presence.UNCERTAIN;
                if (!attributes.isDirectory()) return Presence.UNCERTAIN;
            }
        } catch (IOException | SecurityException unknown) {
            return Presence.UNCERTAIN;
        }
        // Reached only when the path has no name elements, i.e. it is a bare root.
        return Presence.UNCERTAIN;
    }

    // Serialises access per storage and id; any failure locks the gate until recovery.
    static final class Gate<T extends GuardedTraderSavedData> {
        /**
         * Once set, this flag is never cleared in this class, so every later call on this gate
         * throws.
         */
        private boolean recoveryRequired;
        /**
         * The instance accepted on the first successful access; later calls must see this same
         * object from storage.
         */
        private T verified;
        synchronized T access(Supplier<Presence> before, Supplier<T> lookup,
                Function<NewDataPermit, T> factory, Consumer<T> store, boolean mayCreate) {
            if (recoveryRequired) throw recovery("earlier access failed");
            try {
                if (verified != null) {
                    GuardedTraderSavedData current = lookup.get();
                    if (current != verified) throw recovery("verified cache entry was replaced");
                    current.requireUsable();
                    return (T) current;
                }
                Presence initial = before.get();
                // Without a definite file status, a null lookup could not be told apart from an
                // unreadable file.
                if (initial == Presence.UNCERTAIN) throw recovery("file status is uncertain");
                T existing = lookup.get();
                if (existing != null) {
                    existing.requireUsable();
                    verified = existing;
                    return existing;
                }
                // Probing again after the lookup catches a file that appeared meanwhile; both
                // probes must be ABSENT before null or new data is allowed.
                Presence afterGet = before.get();
                if (initial != Presence.ABSENT || afterGet != Presence.ABSENT) {
                    throw recovery("native lookup returned null without proven absence");
                }
                if (!mayCreate) return null;
                T created = Objects.requireNonNull(factory.apply(new NewDataPermit()), "new trader data");
                // A factory that bypassed the permit constructor would yield another origin and is
                // refused before anything is stored.
                if (created.persistenceOrigin() != GuardedTraderSavedData.Origin.GUARDED_NEW) {
                    throw recovery("factory ignored guarded origin");
                }
                store.accept(created);
                verified = created;
                return created;
            } catch (RuntimeException failure) {
                recoveryRequired = true;
                throw failure;
            }
        }
        private static IllegalStateException recovery(String reason) {
            return new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: " + reason);
        }
    }
}
