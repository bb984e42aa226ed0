/*
 * Connects a level's DTC chunk generator to the stored zone layout. It finds the generator's macro
 * biome source, checks a layout snapshot against the loaded biome progression hash, binds it to
 * the source and records it in server saved data. Every path goes through selectedSource, which
 * binds the level seed to a source that has no snapshot yet, so even the read-only lookup can
 * change source state. Validation runs before binding and saving, so a mismatched hash throws
 * before either changes.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import de.quavero.settlements.runtime.index.ZoneLayoutSavedData;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class ZoneLayoutRuntime {
    private ZoneLayoutRuntime() {
    }

    public static Optional<ZoneLayoutSnapshot> persistSelectedLayout(
        ServerLevel level
    ) {
        Optional<DtcMacroBiomeSource> selected = selectedSource(level);
        if (selected.isEmpty()) {
            return Optional.empty();
        }
        DtcMacroBiomeSource source = selected.orElseThrow();
        ZoneLayoutSavedData savedData =
            ZoneLayoutSavedData.get(level.getServer());
        // A snapshot already in saved data wins over the source's own; if neither has one,
        // orElseThrow raises NoSuchElementException.
        ZoneLayoutSnapshot snapshot = savedData.snapshot()
            .orElseGet(() -> source.boundSnapshot().orElseThrow());
        validateProgressionHash(level, snapshot.progressionHash());
        source.bindInitializationSnapshot(level.getSeed(), snapshot);
        savedData.initialize(snapshot);
        return Optional.of(snapshot);
    }

    public static Optional<ZoneLayoutSnapshot> selectedLayout(
        ServerLevel level
    ) {
        // Returns the source's snapshot without reading or writing saved data.
        return selectedSource(level).map(source -> {
            ZoneLayoutSnapshot snapshot = source.boundSnapshot()
                .orElseThrow();
            validateProgressionHash(level, snapshot.progressionHash());
            return snapshot;
        });
    }

    public static ZoneLayoutSnapshot bindAndPersistSelectedLayout(
        ServerLevel level,
        ZoneLayoutSnapshot snapshot
    ) {
        // Unlike the other entry points, a level with any other generator is an error here.
        DtcMacroBiomeSource source = selectedSource(level).orElseThrow(
            () -> new IllegalStateException(
                "DTC layout binding requires the progression generator"
            )
        );
        validateProgressionHash(level, snapshot.progressionHash());
        source.bindInitializationSnapshot(level.getSeed(), snapshot);
        ZoneLayoutSavedData.get(level.getServer()).initialize(snapshot);
        return snapshot;
    }

    private static Optional<DtcMacroBiomeSource> selectedSource(
        ServerLevel level
    ) {
        if (!(level.getChunkSource().getGenerator()
            instanceof DtcCityWorldV10ChunkGenerator generator)) {
            return Optional.empty();
        }
        DtcMacroBiomeSource source = generator.macroBiomeSource();
        if (source.boundSnapshot().isEmpty()) {
            source.bindSeed(level.getSeed());
        }
        return Optional.of(source);
    }

    static void validateProgressionHash(ServerLevel level, String hash) {
        BiomeProgressionCatalog.Snapshot progression = PinnedWorldgenContexts
            .get()
            .require(level)
            .bundle()
            .biomeProgression();
        // When no progression is loaded, any hash is accepted.
        if (progression.loaded() && !progression.acceptsLayoutHash(hash)) {
            throw new IllegalStateException(
                "selected DTC world preset progression hash " + hash
                    + " does not match loaded progression "
                    + progression.definitionHash()
            );
        }
    }

}
