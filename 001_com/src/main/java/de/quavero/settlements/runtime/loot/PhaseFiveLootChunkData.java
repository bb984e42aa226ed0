/*
 * Keeps the per-chunk record of placed loot nodes and serializes it with Mojang codecs. Each
 * marker ties an owner UUID and local node id to packed block positions, orientation, an
 * interaction box and limits. Every way of building an instance (codec decode, empty, withMarker,
 * without) passes through the canonical constructor. That constructor sorts markers by owner and
 * rejects duplicate stable keys or a block position claimed twice. Updates are copy-on-write and
 * return a new instance, or this one when nothing changes. Markers are checked on creation,
 * including a trial projection into a WorldLootNode, which toWorldNode repeats for a real
 * dimension.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Durable immutable loot stable-identity and support evidence for exactly one chunk. */
public record PhaseFiveLootChunkData(
        int schemaVersion,
        List<Marker> markers
) {
    /**
     * This is the only accepted version; the constructor rejects any other value, so data stored
     * under a different schema number cannot be loaded.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Decoding ends in the canonical constructor, so the order of markers in stored data does not
     * matter and every decoded chunk passes the same checks.
     */
    public static final MapCodec<PhaseFiveLootChunkData> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.INT.fieldOf("schema_version").forGetter(
                            PhaseFiveLootChunkData::schemaVersion),
                    Marker.CODEC.listOf().fieldOf("markers")
                            .forGetter(PhaseFiveLootChunkData::markers)
            ).apply(instance, PhaseFiveLootChunkData::new));

    public PhaseFiveLootChunkData{
        if(schemaVersion != CURRENT_SCHEMA_VERSION){
            throw new IllegalArgumentException("unsupported Phase-5 chunk loot schema " + schemaVersion);
        }
        // A null list becomes empty, while a null entry throws. The sort compares owner UUIDs as
        // strings and is stable, so markers of one owner keep their input order while different
        // owners always come out in the same order.
        var sorted = markers == null ? List.<Marker>of() : markers.stream()
                .map(marker -> Objects.requireNonNull(marker, "Phase-5 loot marker"))
                .sorted(Comparator.comparing(marker -> marker.ownerUuid().toString()))
                .toList();
        // The keys set enforces unique owner/local-id pairs, and the occupied set enforces that no
        // packed block position belongs to two markers in this chunk.
        var keys = new HashSet<String>();
        var occupied = new HashSet<Long>();
        for(var marker : sorted){
            if(!keys.add(marker.stableKey())){
                throw new IllegalArgumentException(
                        "duplicate Phase-5 loot marker " + marker.stableKey());
            }
            for(long component : marker.components()){
                if(!occupied.add(component)){
                    throw new IllegalArgumentException(
                            "overlapping Phase-5 loot components");
                }
            }
        }
        markers = sorted;
    }

    public static PhaseFiveLootChunkData empty(){
        return new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, List.of());
    }

    /**
     * Every component must lie in ownerChunk, using floor division. For example, x = -1 maps to
     * chunk -1 and x = 15 maps to chunk 0, so a component at x = 16 is rejected for owner chunk 0.
     */
    public PhaseFiveLootChunkData withMarker(
            ChunkPos ownerChunk, Marker marker){
        Objects.requireNonNull(ownerChunk, "owner chunk");
        Objects.requireNonNull(marker, "marker");
        for(long component : marker.components()){
            var pos = BlockPos.of(component);
            if(Math.floorDiv(pos.getX(), 16) != ownerChunk.x
                    || Math.floorDiv(pos.getZ(), 16) != ownerChunk.z){
                throw new IllegalArgumentException(
                        "Phase-5 loot component crosses its owner chunk");
            }
        }
        // The scan runs in list order. A marker with an equal stable key turns the call into a
        // no-op returning this, even if its contents differ. An overlap with an earlier marker,
        // though, throws before a later key match is reached.
        for(var existing : markers){
            if(existing.stableKey().equals(marker.stableKey())){
                return this;
            }
            if(existing.components().stream()
                    .anyMatch(marker.components()::contains)){
                throw new IllegalArgumentException(
                        "Phase-5 loot marker overlaps an existing component");
            }
        }
        // The new list goes back through the constructor, which re-sorts and re-checks the whole
        // set.
        var next = new ArrayList<Marker>(markers.size() + 1);
        next.addAll(markers);
        next.add(marker);
        return new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, next);
    }

    /**
     * Matching is by exact stable key. An unknown or null key removes nothing and returns this
     * same instance, so a caller can detect "no change" by reference.
     */
    public PhaseFiveLootChunkData without(String stableKey){
        var next = markers.stream()
                .filter(marker -> !marker.stableKey().equals(stableKey))
                .toList();
        return next.size() == markers.size()
                ? this
                : new PhaseFiveLootChunkData(CURRENT_SCHEMA_VERSION, next);
    }

    /** Durable stable-identity and support evidence of one loot node. */
    public record Marker(
            UUID ownerUuid,
            String localNodeId,
            LootClass lootClass,
            String assetId,
            long anchor,
            List<Long> components,
            int quarterTurnsClockwise,
            boolean mirror,
            List<Integer> interactionBox,
            LootGroupingRule groupingRule,
            int generationVersion,
            int maximumTier,
            DepletionPolicy depletionPolicy,
            int honeyChancePercent){

        /**
         * Owner UUIDs are stored in their standard string form, and a malformed string becomes a
         * DataResult error instead of an exception.
         */
        private static final Codec<UUID> UUID_CODEC = Codec.STRING
                .comapFlatMap(value -> {
                    try{
                        return DataResult.success(UUID.fromString(value));
                    }catch(IllegalArgumentException invalid){
                        return DataResult.error(() -> "invalid Phase-5 owner UUID");
                    }
                }, UUID::toString);

        private static final Codec<LootClass> LOOT_CLASS_CODEC = enumCodec(
                LootClass.class, "loot class");
        private static final Codec<LootGroupingRule> GROUPING_CODEC =
                enumCodec(LootGroupingRule.class, "grouping rule");

        /**
         * Each record component maps to a snake_case key. Only honey_chance_percent may be absent;
         * every other key is required.
         */
        public static final Codec<Marker> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        UUID_CODEC.fieldOf("owner_uuid").forGetter(Marker::ownerUuid),
                        Codec.STRING.fieldOf("local_node_id")
                                .forGetter(Marker::localNodeId),
                        LOOT_CLASS_CODEC.fieldOf("loot_class")
                                .forGetter(Marker::lootClass),
                        Codec.STRING.fieldOf("asset_id").forGetter(Marker::assetId),
                        Codec.LONG.fieldOf("anchor").forGetter(Marker::anchor),
                        Codec.LONG.listOf().fieldOf("components")
                                .forGetter(Marker::components),
                        Codec.INT.fieldOf("quarter_turns_clockwise")
                                .forGetter(Marker::quarterTurnsClockwise),
                        Codec.BOOL.fieldOf("mirror").forGetter(Marker::mirror),
                        Codec.INT.listOf().fieldOf("interaction_box")
                                .forGetter(Marker::interactionBox),
                        GROUPING_CODEC.fieldOf("grouping_rule")
                                .forGetter(Marker::groupingRule),
                        Codec.INT.fieldOf("generation_version")
                                .forGetter(Marker::generationVersion),
                        Codec.INT.fieldOf("maximum_tier")
                                .forGetter(Marker::maximumTier),
                        DepletionPolicy.CODEC.fieldOf("depletion_policy")
                                .forGetter(Marker::depletionPolicy),
                        // Optional; defaults to no honey when absent.
                        Codec.INT.optionalFieldOf("honey_chance_percent", 0)
                                .forGetter(Marker::honeyChancePercent)
                ).apply(instance, Marker::new));

        public Marker{
            Objects.requireNonNull(ownerUuid, "owner UUID");
            Objects.requireNonNull(lootClass, "loot class");
            Objects.requireNonNull(groupingRule, "grouping rule");
            Objects.requireNonNull(depletionPolicy, "depletion policy");
            // Both lists are copied into unmodifiable lists, and List.copyOf throws on null
            // elements.
            components = components == null ? List.of() : List.copyOf(components);
            interactionBox = interactionBox == null ? List.of() : List.copyOf(interactionBox);
            // Components must be non-empty, contain the anchor and hold no repeated packed
            // position, so the anchor is always one of the node's own blocks.
            if(components.isEmpty() || !components.contains(anchor)
                    || new HashSet<>(components).size() != components.size()){
                throw new IllegalArgumentException("invalid Phase-5 component positions");
            }
            // The six values are passed in order as the WorldInteractionBox constructor arguments,
            // so any other size cannot be projected.
            if(interactionBox.size() != 6){
                throw new IllegalArgumentException("Phase-5 interaction box requires six coordinates");
            }
            // Rotation is 0 to 3 quarter turns, the generation is at least 1, the tier is 1 to 6
            // and the honey chance is a percentage from 0 to 100.
            if(quarterTurnsClockwise < 0 || quarterTurnsClockwise > 3
                    || generationVersion < 1 || maximumTier < 1 || maximumTier > 6
                    || honeyChancePercent < 0 || honeyChancePercent > 100){
                throw new IllegalArgumentException("invalid Phase-5 marker limits");
            }
            // Validates that the marker can be projected into a world loot node.
            toWorldNode(ownerUuid, localNodeId, lootClass, assetId, anchor,
                    components, quarterTurnsClockwise, mirror, interactionBox,
                    groupingRule, generationVersion, "minecraft:overworld");
        }

        /**
         * Joins the owner UUID and the local node id with a slash; this key drives duplicate
         * detection, withMarker's no-op case and without.
         */
        public String stableKey(){
            return ownerUuid + "/" + localNodeId;
        }

        /**
         * Only the spatial and identity fields are projected. Honey chance, maximum tier and
         * depletion policy stay on the marker, and the node mode is always FREE_LOOT.
         */
        public WorldLootNode toWorldNode(String dimensionId){
            return toWorldNode(ownerUuid, localNodeId, lootClass, assetId, anchor,
                    components, quarterTurnsClockwise, mirror, interactionBox,
                    groupingRule, generationVersion, dimensionId);
        }

        private static WorldLootNode toWorldNode(
                UUID ownerUuid,
                String localNodeId,
                LootClass lootClass,
                String assetId,
                long anchor,
                List<Long> components,
                int quarterTurnsClockwise,
                boolean mirror,
                List<Integer> interactionBox,
                LootGroupingRule groupingRule,
                int generationVersion,
                String dimensionId){
            // Each long is unpacked with BlockPos.of and tagged with the dimension, keeping the
            // component order.
            var worldPositions = components.stream()
                    .map(BlockPos::of)
                    .map(pos -> new WorldPoint(
                            dimensionId, pos.getX(), pos.getY(), pos.getZ()))
                    .toList();
            var anchorPos = BlockPos.of(anchor);
            return new WorldLootNode(
                    ownerUuid,
                    localNodeId,
                    lootClass,
                    assetId,
                    new WorldPoint(dimensionId,
                            anchorPos.getX(), anchorPos.getY(), anchorPos.getZ()),
                    worldPositions,
                    quarterTurnsClockwise,
                    mirror,
                    new WorldInteractionBox(
                            interactionBox.get(0), interactionBox.get(1), interactionBox.get(2),
                            interactionBox.get(3), interactionBox.get(4), interactionBox.get(5)
                    ),
                    groupingRule,
                    generationVersion,
                    LootNodeMode.FREE_LOOT
            );
        }

        /**
         * Decoding trims the text and upper-cases it in the root locale, while encoding writes the
         * lowercase constant name, so stored values round-trip. Any lookup failure, including an
         * unknown name, becomes a DataResult error naming the label and the value.
         */
        private static <E extends Enum<E>> Codec<E> enumCodec(
                Class<E> type, String label){
            return Codec.STRING.comapFlatMap(value -> {
                try{
                    return DataResult.success(
                            Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
                }catch(RuntimeException invalid){
                    return DataResult.error(() -> "unknown Phase-5 " + label + " " + value);
                }
            }, value -> value.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Uses the same text scheme as the other enum codecs: "persist_empty" decodes to PERSIST_EMPTY
     * and encodes back as "persist_empty".
     */
    public enum DepletionPolicy{
        REMOVE_WHEN_EMPTY,
        PERSIST_EMPTY;

        public static final Codec<DepletionPolicy> CODEC =
                Codec.STRING.comapFlatMap(value -> {
                    try{
                        return DataResult.success(valueOf(
                                value.trim().toUpperCase(Locale.ROOT)));
                    }catch(RuntimeException invalid){
                        return DataResult.error(() ->
                                "unknown Phase-5 depletion policy " + value);
                    }
                }, value -> value.name().toLowerCase(Locale.ROOT));
    }
}
