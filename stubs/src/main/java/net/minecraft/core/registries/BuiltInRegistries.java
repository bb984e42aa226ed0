// Stand-in for Minecraft 1.21.1 (net.minecraft.core.registries.BuiltInRegistries): the static registries as real maps, filled by RegisterEvent.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final WritableRegistry<WritableRegistry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final DefaultedRegistry<Block> BLOCK = registerDefaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Item> ITEM = registerDefaulted(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerSimple(Registries.BLOCK_ENTITY_TYPE);
    public static final DefaultedRegistry<net.minecraft.world.level.material.Fluid> FLUID = registerDefaulted(Registries.FLUID, "empty");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = registerSimple(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = registerSimple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = registerSimple(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = registerSimple(Registries.MENU);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = registerSimple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURE = registerSimple(Registries.FEATURE);
    public static final Registry<net.minecraft.util.valueproviders.FloatProviderType<?>> FLOAT_PROVIDER_TYPE = registerSimple(Registries.FLOAT_PROVIDER_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.heightproviders.HeightProviderType<?>> HEIGHT_PROVIDER_TYPE = registerSimple(Registries.HEIGHT_PROVIDER_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.carver.WorldCarver<?>> CARVER = registerSimple(Registries.CARVER);
    public static final Registry<net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<?>> TREE_DECORATOR_TYPE = registerSimple(Registries.TREE_DECORATOR_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = registerSimple(Registries.PLACEMENT_MODIFIER_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>> STRUCTURE_PLACEMENT = registerSimple(Registries.STRUCTURE_PLACEMENT);
    public static final Registry<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType<?>> STRUCTURE_PROCESSOR = registerSimple(Registries.STRUCTURE_PROCESSOR);

    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCE = registerSimple(Registries.BIOME_SOURCE);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator>> CHUNK_GENERATOR = registerSimple(Registries.CHUNK_GENERATOR);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>> DENSITY_FUNCTION_TYPE = registerSimple(Registries.DENSITY_FUNCTION_TYPE);

    /** The host's other static worldgen registries, whose types the stand-in does not model: listed, and empty. */
    static {
        // These registries stay empty here, while in the game each one is filled with its vanilla
        // entries during bootstrap.
        for (String id : java.util.List.of("block_type", "rule_test", "rule_block_entity_modifier", "pos_rule_test", "int_provider_type",
                "block_predicate_type", "worldgen/structure_piece", "worldgen/structure_type", "worldgen/block_state_provider_type",
                "worldgen/foliage_placer_type", "worldgen/trunk_placer_type", "worldgen/root_placer_type",
                "worldgen/feature_size_type", "worldgen/material_condition", "worldgen/material_rule", "worldgen/structure_pool_element",
                "worldgen/pool_alias_binding")) {
            ResourceKey<Registry<Object>> key = ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace(id));
            if (!WRITABLE_REGISTRY.containsKey(key.location())) {
                registerSimple(key);
            }
        }
    }

    private static boolean bootstrapped;

    private BuiltInRegistries() {
    }

    /**
     * Registers the vanilla codec types, once, as the host's bootstrap does after this class is loaded: their codecs read these
     * registries in their own static init, so registering them from this class's static init would see them half-built.
     */
    public static synchronized void bootstrap() {
        // Fills only the codec types below and calls no freeze, while the game's bootstrap fills
        // every static registry and then freezes and validates them, so there any registration
        // after bootstrap fails.
        if (!bootstrapped) {
            bootstrapped = true;
            Registry.register(BIOME_SOURCE, "multi_noise", net.minecraft.world.level.biome.MultiNoiseBiomeSource.CODEC);
            Registry.register(CHUNK_GENERATOR, "noise", net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.CODEC);
            Registry.register(BIOME_SOURCE, "fixed", net.minecraft.world.level.biome.FixedBiomeSource.CODEC);
            Registry.register(BIOME_SOURCE, "the_end", net.minecraft.world.level.biome.TheEndBiomeSource.CODEC);
            Registry.register(CHUNK_GENERATOR, "flat", net.minecraft.world.level.levelgen.FlatLevelSource.CODEC);
            net.minecraft.world.level.levelgen.DensityFunctions.bootstrap(DENSITY_FUNCTION_TYPE);
            net.minecraft.world.level.levelgen.placement.PlacementModifierType.COUNT.codec(); // its static init registers the vanilla types
            net.minecraft.util.valueproviders.FloatProviderType.CONSTANT.codec(); // likewise the float and height provider kinds
            net.minecraft.world.level.levelgen.heightproviders.HeightProviderType.CONSTANT.codec();
            net.minecraft.world.level.levelgen.carver.WorldCarver.CAVE.configuredCodec(); // and the carvers
        }
    }

    /** Creates a registry and lists it in {@link #REGISTRY} (NeoForge's own registries join the same way). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> WritableRegistry<T> registerSimple(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        WRITABLE_REGISTRY.register((ResourceKey) key, registry);
        return registry;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> DefaultedRegistry<T> registerDefaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        DefaultedMappedRegistry<T> registry = new DefaultedMappedRegistry<>(defaultKey, key);
        WRITABLE_REGISTRY.register((ResourceKey) key, registry);
        return registry;
    }
}
