/*
 * Keeps a per-world record of the trader provider root digest and refuses to go on when the record
 * on disk, the copy held in the server's saved-data storage and the root expected now disagree.
 * The pin is a saved-data object encoded through a strict codec: an NBT compound with exactly a
 * schema name and a 64-character lowercase hex digest. bind writes a fresh pin when the file is
 * absent, then calls itself again to check the written file against the cached copy; persistedRoot
 * only reads. Both must run on the server thread, read the pin file directly and refuse symlinks
 * and oversized files.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

final class CitiesTraderProviderPin extends Port211.CodecSavedData {
    static final String LEGACY_SCHEMA = "dtc-cities-settlements-trader-provider-v1";
    static final String SCHEMA = "dtc-cities-settlements-trader-provider-v2";
    /**
     * Both schemas decode and construct, but only SCHEMA counts as current in matchesCurrent and
     * persistedRoot, so a LEGACY_SCHEMA pin still parses yet is treated as stale.
     */
    private static final Set<String> SUPPORTED_SCHEMAS = Set.of(LEGACY_SCHEMA, SCHEMA);
    static final ResourceLocation ID = ResourceLocation.parse("b7_cities:settlements_trader_provider");
    static final Codec<CitiesTraderProviderPin> CODEC = CompoundTag.CODEC.flatXmap(tag -> {
        // Rejects a missing key, an extra key or a non-string value before the contents are looked
        // at, so a compound with a third key fails even when both expected fields are valid.
        if (!tag.getAllKeys().equals(Set.of("schema", "root_sha256"))
            || !(tag.get("schema") instanceof StringTag)
            || !(tag.get("root_sha256") instanceof StringTag)
        ) return DataResult.error(() -> "Invalid trader provider pin schema");
        final String schema = Port211.getString(tag, "schema").orElse("");
        if (!SUPPORTED_SCHEMAS.contains(schema))
            return DataResult.error(() -> "Invalid trader provider pin schema");
        final String root = Port211.getString(tag, "root_sha256").orElse("");
        // Exactly 64 lowercase hex characters; an uppercase digest is rejected, so the stored text
        // must equal the expected root character for character.
        return root.matches("[0-9a-f]{64}")
            ? DataResult.success(new CitiesTraderProviderPin(schema, root))
            : DataResult.error(() -> "Invalid trader provider root digest");
    }, pin -> {
        // Writes only the two validated fields, so any pin this codec encodes also passes its own
        // decoder.
        final CompoundTag tag = new CompoundTag();
        tag.putString("schema", pin.schema);
        tag.putString("root_sha256", pin.root);
        return DataResult.success(tag);
    });
    static final Port211.SavedType<CitiesTraderProviderPin> TYPE = new Port211.SavedType<>(
        ID,
        () -> {
            // The default factory throws, so TYPE never supplies an empty pin; a pin exists only
            // when bind constructs one or the codec decodes one.
            throw new IllegalStateException("A trader provider pin must be explicitly bound");
        },
        CODEC
    );

    final String schema;
    final String root;

    /**
     * Pins created here always carry the current schema.
     */
    CitiesTraderProviderPin(final String root) {
        this(SCHEMA, root);
    }

    CitiesTraderProviderPin(final String schema, final String root) {
        if (!SUPPORTED_SCHEMAS.contains(schema))
            throw new IllegalArgumentException("Invalid provider schema");
        // Repeats the codec's digest rule, so a pin built in code cannot hold a value the decoder
        // would reject.
        if (root == null || !root.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Invalid provider digest");
        this.schema = schema;
        this.root = root;
    }

    static boolean matchesCurrent(
        final String expectedRoot,
        final CitiesTraderProviderPin diskPin,
        final CitiesTraderProviderPin cachedPin
    ) {
        // True only when both pins exist, the disk pin uses the current schema, disk and cache
        // agree on schema and root, and that root is the expected one; a legacy disk pin therefore
        // never matches. expectedRoot must be non-null or the call throws NullPointerException.
        return diskPin != null
            && cachedPin != null
            && SCHEMA.equals(diskPin.schema)
            && diskPin.schema.equals(cachedPin.schema)
            && diskPin.root.equals(cachedPin.root)
            && expectedRoot.equals(diskPin.root);
    }

    static Optional<String> persistedRoot(final MinecraftServer server) {
        // Storage and file access are tied to the server thread; other threads fail before any
        // path is touched.
        if (!server.isSameThread()) throw new IllegalStateException("Trader pin requires server thread");
        final Path dataDir = Port211.dataPath(server).toAbsolutePath().normalize();
        final Path namespaceDir = dataDir.resolve(ID.getNamespace());
        final Path pinFile = namespaceDir.resolve(ID.getPath() + ".dat");
        try {
            // Each of the three levels is checked, so a link at the data directory, the namespace
            // directory or the file itself stops the read.
            if (Files.isSymbolicLink(dataDir)
                || Files.isSymbolicLink(namespaceDir)
                || Files.isSymbolicLink(pinFile))
                throw new IllegalStateException("Trader provider pin cannot follow symlinks");
            // No file means no pin yet, which is reported as empty rather than as an error.
            if (!Files.exists(pinFile, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
            // The 4096-byte limit applies to the compressed file on disk.
            if (!Files.isRegularFile(pinFile, LinkOption.NOFOLLOW_LINKS) || Files.size(pinFile) > 4096L)
                throw new IllegalStateException("Invalid trader provider pin file");
            try (InputStream stream = Files.newInputStream(pinFile)) {
                // The accounter separately caps how much NBT decoding may account for, since a
                // small compressed file can expand.
                final CompoundTag tag = NbtIo.readCompressed(stream, NbtAccounter.create(8192L));
                // A missing data compound throws NoSuchElementException and an invalid pin throws
                // from getOrThrow; neither is an IOException, so they leave this method unwrapped.
                final CitiesTraderProviderPin diskPin = CODEC.parse(
                    NbtOps.INSTANCE,
                    Port211.getCompound(tag, "data").orElseThrow()
                ).getOrThrow();
                // A pin stored under the legacy schema reads as empty, the same as no pin.
                return SCHEMA.equals(diskPin.schema)
                    ? Optional.of(diskPin.root)
                    : Optional.empty();
            }
        } catch (IOException exception) {
            // Only I/O failures are rewrapped here.
            throw new IllegalStateException("Could not read trader provider pin", exception);
        }
    }

    static void bind(final MinecraftServer server, final String expectedRoot) {
        if (!server.isSameThread()) throw new IllegalStateException("Trader pin requires server thread");
        final Path dataDir = Port211.dataPath(server).toAbsolutePath().normalize();
        final Path namespaceDir = dataDir.resolve(ID.getNamespace());
        final Path pinFile = namespaceDir.resolve(ID.getPath() + ".dat");
        try {
            if (Files.isSymbolicLink(dataDir)
                || Files.isSymbolicLink(namespaceDir)
                || Files.isSymbolicLink(pinFile))
                throw new IllegalStateException("Trader provider pin cannot follow symlinks");
            if (!Files.exists(pinFile, LinkOption.NOFOLLOW_LINKS)) {
                // A pin that is cached but absent from disk is not silently replaced.
                if (SrvPort.storage(server).get(TYPE.factory(), TYPE.name()) != null)
                    throw new IllegalStateException("Trader provider pin missing from disk but cached");
                final CitiesTraderProviderPin pin = new CitiesTraderProviderPin(expectedRoot);
                // Marked dirty so the following save writes it to disk.
                pin.setDirty();
                SrvPort.set(SrvPort.storage(server), TYPE, pin);
                // Saves and waits, so the file check below sees the finished write.
                SrvPort.saveAndJoin(SrvPort.storage(server));
                // Confirms the save actually produced a regular file at the expected path before
                // trusting it.
                if (!Files.isRegularFile(pinFile, LinkOption.NOFOLLOW_LINKS))
                    throw new IllegalStateException("Trader provider pin was not persisted");
                // The file now exists, so this second call takes the existing-file path and checks
                // the new disk pin against the cached copy; it cannot loop back here because the
                // check above already passed.
                bind(server, expectedRoot);
                return;
            }
            if (!Files.isRegularFile(pinFile, LinkOption.NOFOLLOW_LINKS) || Files.size(pinFile) > 4096L)
                throw new IllegalStateException("Invalid trader provider pin file");
            final CitiesTraderProviderPin diskPin;
            try (InputStream stream = Files.newInputStream(pinFile)) {
                final CompoundTag tag = NbtIo.readCompressed(stream, NbtAccounter.create(8192L));
                diskPin = CODEC.parse(
                    NbtOps.INSTANCE,
                    Port211.getCompound(tag, "data").orElseThrow()
                ).getOrThrow();
            }
            final CitiesTraderProviderPin cachedPin =
                SrvPort.storage(server).get(TYPE.factory(), TYPE.name());
            // Any disagreement stops binding with a message listing the expected, disk and cached
            // values; a legacy pin on disk always lands here.
            if (!matchesCurrent(expectedRoot, diskPin, cachedPin))
                throw new TraderProviderUnavailableException(
                    "Persisted trader provider/catalog/anchor contract changed; expected_schema="
                        + SCHEMA
                        + "; expected=" + expectedRoot
                        + "; disk_schema=" + diskPin.schema
                        + "; disk=" + diskPin.root
                        + "; cached_schema=" + (cachedPin == null ? "ABSENT" : cachedPin.schema)
                        + "; cached=" + (cachedPin == null ? "ABSENT" : cachedPin.root)
                );
        } catch (IOException exception) {
            // Only I/O failures are rewrapped; the state checks above throw their own exceptions.
            throw new IllegalStateException("Could not safely persist trader provider pin", exception);
        }
    }
}
