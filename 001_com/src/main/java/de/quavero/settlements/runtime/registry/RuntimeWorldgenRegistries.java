/*
 * Registers the mod's worldgen extension types (a structure placement type, two structure
 * processors, a biome source codec, a chunk generator codec and a structure modifier codec) under
 * the b7_settlements namespace through NeoForge deferred registers. Each holder field is created
 * when the class loads. Its registry entry only exists once register(IEventBus) has attached every
 * deferred register to the mod bus and the registry event has fired, so no holder may be resolved
 * before then.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.compat.AddDtcBiomesStructureModifier;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.quavero.settlements.runtime.worldgen.compat.WallAttachedEntityAnchorProcessor;
import de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.StructureModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class RuntimeWorldgenRegistries {
    /**
     * All five registers share this namespace, so each path passed to register below becomes an id
     * such as b7_settlements:foundation_support, and a path reused within one register would
     * clash.
     */
    public static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENT_TYPES = DeferredRegister.create(BuiltInRegistries.STRUCTURE_PLACEMENT, "b7_settlements");
    public static final DeferredRegister<StructureProcessorType<?>> STRUCTURE_PROCESSORS = DeferredRegister.create(BuiltInRegistries.STRUCTURE_PROCESSOR, "b7_settlements");
    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES = DeferredRegister.create(BuiltInRegistries.BIOME_SOURCE, "b7_settlements");
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS = DeferredRegister.create(BuiltInRegistries.CHUNK_GENERATOR, "b7_settlements");
    public static final DeferredRegister<MapCodec<? extends StructureModifier>> STRUCTURE_MODIFIERS = DeferredRegister.create(NeoForgeRegistries.STRUCTURE_MODIFIER_SERIALIZERS, "b7_settlements");

    /**
     * StructurePlacementType is a functional interface that returns the codec, hence the double
     * lambda: the deferred register calls the outer supplier at registration, and the inner lambda
     * is the registered type itself.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<CityAwareRandomSpreadStructurePlacement>> CITY_AWARE_RANDOM_SPREAD =
            STRUCTURE_PLACEMENT_TYPES.register("city_aware_random_spread", () -> () -> CityAwareRandomSpreadStructurePlacement.CODEC);
    /**
     * Processor types use the same supplier-of-interface pattern as the placement type.
     */
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<FoundationSupportProcessor>> FOUNDATION_SUPPORT =
            STRUCTURE_PROCESSORS.register("foundation_support", () -> () -> FoundationSupportProcessor.MAP_CODEC);
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<WallAttachedEntityAnchorProcessor>> WALL_ATTACHED_ENTITY_ANCHOR =
            STRUCTURE_PROCESSORS.register("wall_attached_entity_anchor", () -> () -> WallAttachedEntityAnchorProcessor.MAP_CODEC);
    /**
     * The biome source and chunk generator registries store the MapCodec itself, so a single
     * supplier that returns the codec is enough here.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<DtcMacroBiomeSource>> MACRO_ZONE_BIOME_SOURCE =
            BIOME_SOURCES.register("macro_zones", () -> DtcMacroBiomeSource.CODEC);
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DtcCityWorldV10ChunkGenerator>> CITY_WORLD_V10_CHUNK_GENERATOR =
            CHUNK_GENERATORS.register("city_world_v10_noise_v1", () -> DtcCityWorldV10ChunkGenerator.CODEC);
    public static final DeferredHolder<MapCodec<? extends StructureModifier>, MapCodec<AddDtcBiomesStructureModifier>> ADD_DTC_BIOMES =
            STRUCTURE_MODIFIERS.register("add_dtc_biomes", () -> AddDtcBiomesStructureModifier.CODEC);

    private RuntimeWorldgenRegistries() {
    }

    /**
     * Call this with the mod event bus during mod construction; a register left unattached never
     * registers its entries, so its holders stay unbound.
     */
    public static void register(IEventBus bus) {
        STRUCTURE_PLACEMENT_TYPES.register(bus);
        STRUCTURE_PROCESSORS.register(bus);
        BIOME_SOURCES.register(bus);
        CHUNK_GENERATORS.register(bus);
        STRUCTURE_MODIFIERS.register(bus);
    }
}
