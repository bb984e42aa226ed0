package com.ixnovik.cities.city.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The decision whether to generate V5 towns in this world, together with the
 * generation of the build that made it ({@link #GENERATION}).
 *
 * <p>An enabled decision may only be continued by a build producing the same
 * generation; {@link #requireContinuable()} raises otherwise.</p>
 */
public final class V5TownWorldFlag extends Port211.CodecSavedData {
    public static final String SCHEMA = "dtc-cities-v5-town-world-flag-v2";
    /** The schema of flags written before the generation field existed. */
    static final String SCHEMA_V1 = "dtc-cities-v5-town-world-flag-v1";

    /** The V5 town generation this build produces. */
    public static final String GENERATION = "dtc-cities-v5-generation-2026-10-16-v6";
    /** The generation assigned to v1 flags, which did not record one. */
    public static final String PRE_PIN_GENERATION = "dtc-cities-v5-generation-unrecorded";

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "v5_town_world_flag");
    // v1 predates the generation field, so it has its own key set.
    private static final Set<String> FIELDS_V1 = Set.of("schema", "enabled");
    private static final Set<String> FIELDS = Set.of("schema", "enabled", "generation");

    public static final Codec<V5TownWorldFlag> CODEC =
            CompoundTag.CODEC.flatXmap(V5TownWorldFlag::decode, V5TownWorldFlag::encode);
    public static final Port211.SavedType<V5TownWorldFlag> TYPE =
            new Port211.SavedType<>(ID, () -> {
                throw new IllegalStateException("The V5 town world flag needs an explicit decision");
            }, CODEC);

    private final boolean enabled;
    private final String generation;

    private V5TownWorldFlag(boolean enabled, String generation) {
        this.enabled = enabled;
        this.generation = generation;
    }

    /**
     * Returns the saved flag. If none is loaded and its file does not exist, records
     * {@code enabled} as this build's decision; if the file exists or cannot be
     * checked, raises instead of deciding the world's towns anew.
     *
     * @param storage the overworld data storage holding the world flag
     * @param dataRoot the server data root, see {@code SrvPort.savedDataFile}
     * @param enabled the decision to persist when no flag is saved yet
     */
    public static V5TownWorldFlag bind(DimensionDataStorage storage, Path dataRoot, boolean enabled) {
        // Files.notExists is false when existence cannot be determined, so an unreadable location
        // counts as not creatable and raises below.
        return bind(storage, dataRoot, enabled, file -> Files.notExists(file));
    }

    /** The predicate decides whether the flag file may be created anew. */
    static V5TownWorldFlag bind(DimensionDataStorage storage, Path dataRoot, boolean enabled,
                                Predicate<Path> mayBeCreated) {
        // A non-null result means the flag was loaded. Null means it is absent or could not be
        // read, which the file check tells apart.
        V5TownWorldFlag cached =
                storage.get(TYPE.factory(), TYPE.name());
        if (cached != null) return cached;
        Path file = SrvPort.savedDataFile(dataRoot, TYPE);
        // A file that exists but did not load must not be replaced, or this build's choice would
        // silently overwrite the world's earlier decision.
        if (!mayBeCreated.test(file)) {
            throw new IllegalStateException("The V5 town world flag " + file
                    + " exists or cannot be checked, and cannot be read; refusing to decide this"
                    + " world's towns anew");
        }
        // No saved flag: record this build's decision and mark it for saving.
        V5TownWorldFlag created = of(enabled);
        SrvPort.set(storage, TYPE, created);
        // The flag is marked dirty so the next save writes it to disk.
        created.setDirty();
        return created;
    }

    /** Stamps this build's generation on a fresh decision. */
    public static V5TownWorldFlag of(boolean enabled) {
        // New decisions always carry this build's GENERATION; only decode produces other
        // generations.
        return new V5TownWorldFlag(enabled, GENERATION);
    }

    public boolean enabled() {
        return enabled;
    }

    /** The generation that decided this world's towns. @see #continuableBy */
    public String generation() {
        return generation;
    }

    /**
     * Whether {@code buildGeneration} may continue the decision this flag
     * records. A disabled decision carries no layout, so every build may;
     * an enabled one only the build that made it.
     */
    public boolean continuableBy(String buildGeneration) {
        // For example, an enabled v1 flag decodes with PRE_PIN_GENERATION, which never equals
        // GENERATION, so requireContinuable raises; a disabled v1 flag passes.
        return !enabled || generation.equals(buildGeneration);
    }

    /** Raises when this world's towns were generated by a build with another generation. */
    public void requireContinuable() {
        if (!continuableBy(GENERATION)) {
            throw new IllegalStateException("This world's V5 towns were generated by " + generation
                    + ", this build generates " + GENERATION
                    + "; continue the world with the build that created it or create a new world");
        }
    }

    static DataResult<V5TownWorldFlag> decode(CompoundTag tag) {
        // "older" means exactly the v1 key set; any other set must match the v2 fields.
        boolean older = tag.getAllKeys().equals(FIELDS_V1);
        // The generation tag type is checked only for v2, since v1 has no such key.
        if ((!older && !tag.getAllKeys().equals(FIELDS))
                || !(tag.get("schema") instanceof StringTag)
                || !(tag.get("enabled") instanceof ByteTag)
                || (!older && !(tag.get("generation") instanceof StringTag))) {
            return DataResult.error(() -> "V5 town world flag fields differ: " + tag.getAllKeys());
        }
        String schema = Port211.getString(tag, "schema").orElse("");
        // The schema must match the key set; v1 flags get the unrecorded generation.
        if (!(older ? SCHEMA_V1 : SCHEMA).equals(schema)) {
            return DataResult.error(() -> "Unsupported V5 town world flag schema " + schema);
        }
        String generation = older ? PRE_PIN_GENERATION
                : Port211.getString(tag, "generation").orElse("");
        // A blank generation is refused, so continuableBy never compares against an empty value.
        if (generation.isBlank()) {
            return DataResult.error(() -> "V5 town world flag without a generation");
        }
        return DataResult.success(new V5TownWorldFlag(
                Port211.getBooleanOr(tag, "enabled", false), generation));
    }

    static DataResult<CompoundTag> encode(V5TownWorldFlag flag) {
        CompoundTag tag = new CompoundTag();
        // Encoding always writes v2, so a v1 flag saved again is stored as v2 with
        // PRE_PIN_GENERATION.
        tag.putString("schema", SCHEMA);
        tag.putBoolean("enabled", flag.enabled);
        tag.putString("generation", flag.generation);
        return DataResult.success(tag);
    }

}
