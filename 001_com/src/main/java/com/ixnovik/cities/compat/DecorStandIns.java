package com.ixnovik.cities.compat;

import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps b7_decor block ids to their {@code doomsday_decoration:<path>} spelling for table lookup.
 * <p>
 * A mapping is only accepted when the block registry resolves the reconstructed legacy id back
 * to the exact same b7_decor key; otherwise no mapping is made.
 */
public final class DecorStandIns {

    public static final String LEGACY_NAMESPACE = "doomsday_decoration";
    public static final String NAMESPACE = "b7_decor";

    private static final String LEGACY_PREFIX = LEGACY_NAMESPACE + ":";
    private static final String PREFIX = NAMESPACE + ":";

    private DecorStandIns() {}

    /** Legacy table key for {@code b7_decor:<path>}, or null when no confirmed mapping exists. */
    public static ResourceLocation legacyOf(ResourceLocation key) {
        return legacyOf(key, BuiltInRegistries.BLOCK::resolve);
    }

    static ResourceLocation legacyOf(ResourceLocation key,
                                     UnaryOperator<ResourceLocation> reverse) {
        if (key == null || !NAMESPACE.equals(key.getNamespace())) return null;
        ResourceLocation legacy = ResourceLocation.fromNamespaceAndPath(
                LEGACY_NAMESPACE, key.getPath());
        // Round trip: b7_decor:lamp becomes doomsday_decoration:lamp, which is kept only if the
        // reverse lookup yields b7_decor:lamp again; any other result, null included, means no
        // mapping.
        return key.equals(reverse.apply(legacy)) ? legacy : null;
    }

    /** Table key for a block, translating b7_decor ids to the legacy spelling when mapped. */
    public static ResourceLocation tableKey(Block block) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        ResourceLocation legacy = legacyOf(key);
        return legacy != null ? legacy : key;
    }

    public static String tableId(BlockState state) {
        ResourceLocation key = tableKey(state.getBlock());
        // A block without a registry key yields an empty id rather than null.
        return key == null ? "" : key.toString();
    }

    /** Translate one palette id to its legacy spelling, keeping any bracketed suffix. */
    public static String legacySpelling(String id) {
        return legacySpelling(id, BuiltInRegistries.BLOCK::resolve);
    }

    static String legacySpelling(String id,
                                 UnaryOperator<ResourceLocation> reverse) {
        if (id == null || !id.startsWith(PREFIX)) return id;
        // Everything from the first '[' is kept as a suffix, so b7_decor:lamp[lit=true] becomes
        // doomsday_decoration:lamp[lit=true].
        int weight = id.indexOf('[');
        String block = weight < 0 ? id : id.substring(0, weight);
        // An unparsable prefix gives null, which legacyOf rejects, so the id comes back unchanged.
        ResourceLocation legacy = legacyOf(ResourceLocation.tryParse(block), reverse);
        return legacy == null ? id : legacy + id.substring(block.length());
    }

    /** A legacy-spelled entry is valid only when its stand-in is reverse-verified and registered. */
    public static boolean known(ResourceLocation key) {
        if (key == null) return false;
        // Any registered id is valid as is, whatever its namespace.
        if (BuiltInRegistries.BLOCK.containsKey(key)) return true;
        if (!LEGACY_NAMESPACE.equals(key.getNamespace())) return false;

        ResourceLocation standIn = BuiltInRegistries.BLOCK.resolve(key);
        if (standIn == null || standIn.equals(key) || legacyOf(standIn) == null) return false;
        return BuiltInRegistries.BLOCK.containsKey(standIn);
    }

    public static boolean isLegacyText(String id) {
        return id != null && id.startsWith(LEGACY_PREFIX);
    }
}
