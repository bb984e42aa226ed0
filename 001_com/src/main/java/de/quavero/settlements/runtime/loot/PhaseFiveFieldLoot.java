/*
 * Turns qualifying block states into persistent loot markers in each chunk's PHASE_FIVE_LOOT
 * attachment, and lets callers look markers up by block position or drop them by stable key.
 * Registration needs the policy and object-profile snapshots as arguments; the overloads without
 * them always throw. Because identity is recomputed from the same inputs each time, registering
 * one object twice yields the same marker identity. add reports false whenever withMarker returns
 * the unchanged instance. Every successful write replaces the attachment value and marks the chunk
 * unsaved so it gets persisted.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Creates, finds and removes persistent right-click loot markers stored in
 * chunk attachments. Marker identities are derived deterministically from the
 * seed, dimension, position, object id and source key.
 */
public final class PhaseFiveFieldLoot {

    /**
     * Fixed prefix hashed ahead of every identity. Changing it changes every derived UUID and key,
     * so markers already stored would no longer match newly computed ones.
     */
    private static final String IDENTITY_PREFIX = "dtc-phase-five-field-loot\0";

    private PhaseFiveFieldLoot() {
    }

    /**
     * Result of find: the stored marker paired with its WorldLootNode view in the queried
     * dimension.
     */
    public record FieldLookup(PhaseFiveLootChunkData.Marker marker, WorldLootNode node) {
    }

    /** Always rejected: callers must pass the world-pinned loot snapshots. */
    public static boolean registerSingle(
            ChunkAccess chunk,
            String dimensionId,
            long seed,
            BlockPos pos,
            BlockState state,
            int attempt,
            String sourceKey
    ) {
        throw new IllegalStateException(
                "PHASE5_UNSCOPED_CATALOG_REJECTED: pass the world-pinned loot snapshots");
    }

    /**
     * Succeeds only when the block id has both a policy entry and a FREE_LOOT object profile, and
     * the state has no block entity. In any other case it returns false without touching the
     * chunk.
     */
    public static boolean registerSingle(
            ChunkAccess chunk,
            String dimensionId,
            long seed,
            BlockPos pos,
            BlockState state,
            int attempt,
            String sourceKey,
            PhaseFiveLootPolicyCatalog.Snapshot policySnapshot,
            LootObjectProfileCatalog.Snapshot objectSnapshot
    ) {
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        PhaseFiveLootPolicyCatalog.Entry policy =
                policySnapshot.byBlockId().get(blockId);
        LootObjectProfileCatalog.ObjectProfile profile =
                objectSnapshot.objects().get(blockId);
        if (policy == null || profile == null
                || profile.mode() != LootNodeMode.FREE_LOOT
                || state.hasBlockEntity()) {
            return false;
        }
        // A state without a horizontal facing property is treated as facing north, which gives
        // zero quarter turns.
        Direction facing = state.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        UUID ownerId = ownerUuid(seed, dimensionId, pos, blockId, sourceKey);
        // The key is loot/, the sanitized block id, /field_, then the 32 hex digits of the owner
        // UUID with dashes removed.
        String key = "loot/" + safeSegment(blockId) + "/field_" + ownerId.toString().replace("-", "");
        // The profile places and turns the interaction box for this position and facing; it is
        // stored as six integers in sixteenths of a block.
        WorldInteractionBox box = profile.worldInteractionBox(pos, facing);
        // The only component is the block's own position. Depletion policy and honey chance come
        // from the policy entry, and the generation version comes from the object snapshot.
        return add(chunk, new PhaseFiveLootChunkData.Marker(
                ownerId,
                key,
                profile.lootClass(),
                blockId,
                pos.asLong(),
                List.of(pos.asLong()),
                quarterTurns(facing),
                false,
                boxValues(box),
                LootGroupingRule.SINGLE_BLOCK,
                objectSnapshot.lootGenerationVersion(),
                attempt,
                policy.depletionPolicy(),
                policy.honeyChancePercent()));
    }

    /** Always rejected: callers must pass the world-pinned loot snapshot. */
    public static boolean registerVehicle(
            ChunkAccess chunk,
            String dimensionId,
            long seed,
            BlockPos primaryPos,
            BlockState primaryState,
            BlockPos secondaryPos,
            BlockState secondaryState,
            int attempt,
            String sourceKey
    ) {
        throw new IllegalStateException(
                "PHASE5_UNSCOPED_CATALOG_REJECTED: pass the world-pinned loot snapshot");
    }

    public static boolean registerVehicle(
            ChunkAccess chunk,
            String dimensionId,
            long seed,
            BlockPos primaryPos,
            BlockState primaryState,
            BlockPos secondaryPos,
            BlockState secondaryState,
            int attempt,
            String sourceKey,
            LootObjectProfileCatalog.Snapshot objectSnapshot
    ) {
        String firstId = BuiltInRegistries.BLOCK.getKey(primaryState.getBlock()).toString();
        String secondId = BuiltInRegistries.BLOCK.getKey(secondaryState.getBlock()).toString();
        LootObjectProfileCatalog.VehicleGroup group =
                objectSnapshot.vehiclesByComponent().get(firstId);
        // Both block ids must resolve to the very same VehicleGroup instance (a reference
        // comparison), and both states need a horizontal facing. The primary state's facing
        // orients the whole group.
        if (group == null || objectSnapshot.vehiclesByComponent().get(secondId) != group
                || !primaryState.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.HORIZONTAL_FACING)
                || !secondaryState.hasProperty(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.HORIZONTAL_FACING)) {
            return false;
        }
        Direction facing = primaryState.getValue(net.minecraft.world.level.block.state.properties
                .BlockStateProperties.HORIZONTAL_FACING);
        // The identity is seeded with the group id instead of a block id.
        UUID ownerId = ownerUuid(seed, dimensionId, primaryPos, group.groupId(), sourceKey);
        String key = "loot/" + safeSegment(group.groupId()) + "/field_"
                + ownerId.toString().replace("-", "");
        WorldInteractionBox box = group.worldInteractionBox(primaryPos, facing);
        // Both positions are listed as components, so find can match from either block, but only
        // in the chunk that holds the queried block. Vehicles always use PERSIST_EMPTY and a honey
        // chance of zero.
        return add(chunk, new PhaseFiveLootChunkData.Marker(
                ownerId,
                key,
                group.lootClass(),
                firstId,
                primaryPos.asLong(),
                List.of(primaryPos.asLong(), secondaryPos.asLong()),
                quarterTurns(facing),
                false,
                boxValues(box),
                LootGroupingRule.VEHICLE_COMPONENTS,
                objectSnapshot.lootGenerationVersion(),
                attempt,
                PhaseFiveLootChunkData.DepletionPolicy.PERSIST_EMPTY,
                0));
    }

    /**
     * Searches only the chunk containing pos, and only if it is already loaded, since getChunkNow
     * does not load it. floorDiv keeps negative coordinates right: x = -1 maps to chunk -1, where
     * plain division would give 0. The first marker listing the packed position as a component
     * wins.
     */
    public static Optional<FieldLookup> find(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        if (chunk == null) {
            return Optional.empty();
        }
        PhaseFiveLootChunkData data =
                chunk.getExistingDataOrNull(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        if (data == null) {
            return Optional.empty();
        }
        long packed = pos.asLong();
        String dimensionId = level.dimension().location().toString();
        return data.markers().stream()
                .filter(marker -> marker.components().contains(packed))
                .findFirst()
                .map(marker -> new FieldLookup(marker, marker.toWorldNode(dimensionId)));
    }

    /**
     * Removes by the node's stable key from the chunk of its anchor. It returns false when that
     * chunk is not loaded, holds no loot data, or without leaves the data unchanged.
     */
    public static boolean remove(ServerLevel level, WorldLootNode node) {
        BlockPos pos = node.anchor().blockPos();
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        if (chunk == null) {
            return false;
        }
        PhaseFiveLootChunkData existing =
                chunk.getExistingDataOrNull(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        if (existing == null) {
            return false;
        }
        PhaseFiveLootChunkData updated = existing.without(node.stableKey());
        if (updated == existing) {
            return false;
        }
        // An emptied attachment is removed entirely rather than stored empty.
        if (updated.markers().isEmpty()) {
            chunk.removeData(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        } else {
            chunk.setData(RuntimeAttachments.PHASE_FIVE_LOOT.get(), updated);
        }
        chunk.setUnsaved(true);
        return true;
    }

    /**
     * Starts from empty data when the chunk has none. An IllegalArgumentException from withMarker
     * is reported as false rather than propagated, and so is an unchanged result.
     */
    private static boolean add(ChunkAccess chunk, PhaseFiveLootChunkData.Marker marker) {
        PhaseFiveLootChunkData existing =
                chunk.getExistingDataOrNull(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        if (existing == null) {
            existing = PhaseFiveLootChunkData.empty();
        }
        PhaseFiveLootChunkData updated;
        try {
            updated = existing.withMarker(chunk.getPos(), marker);
        } catch (IllegalArgumentException stale) {
            return false;
        }
        if (updated == existing) {
            return false;
        }
        chunk.setData(RuntimeAttachments.PHASE_FIVE_LOOT.get(), updated);
        chunk.setUnsaved(true);
        return true;
    }

    /**
     * Builds a name-based (MD5, version 3) UUID from the prefix, seed, dimension, packed position,
     * object id and source key. The parts are joined by NUL characters so neighbouring fields
     * cannot run together. The same inputs always give the same UUID.
     */
    private static UUID ownerUuid(
            long seed, String dimensionId, BlockPos pos, String blockId, String sourceKey) {
        byte[] bytes = (IDENTITY_PREFIX + seed + '\0' + dimensionId + '\0'
                + pos.asLong() + '\0' + blockId + '\0' + sourceKey)
                .getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(bytes);
    }

    /**
     * Order is min X, min Y, min Z, then max X, max Y, max Z.
     */
    private static List<Integer> boxValues(WorldInteractionBox box) {
        return List.of(box.minXSixteenths(), box.minYSixteenths(), box.minZSixteenths(),
                box.maxXSixteenths(), box.maxYSixteenths(), box.maxZSixteenths());
    }

    /**
     * Counts clockwise quarter turns from north: east is 1, south 2, west 3.
     */
    private static int quarterTurns(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0; // north is the no-rotation baseline
        };
    }

    /**
     * Lowercases with the root locale, then maps ':', '/' and any character outside a-z, 0-9, '.',
     * '_' and '-' to '_'. For example, example:Crate/A becomes example_crate_a.
     */
    private static String safeSegment(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replace('/', '_')
                .replaceAll("[^a-z0-9._-]", "_");
    }
}
