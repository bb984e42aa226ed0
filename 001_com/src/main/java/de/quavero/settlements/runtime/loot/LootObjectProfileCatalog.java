/*
 * Validates a loot object profile document into an immutable Snapshot and uses a snapshot to check
 * whether a placed world loot node still matches the blocks in a loaded level. A snapshot holds
 * single-block object profiles keyed by registry ID, two-block vehicle groups indexed by each
 * component ID, and the excluded and unclassified ID sets. replace validates everything before it
 * publishes a new analysis snapshot with the generation raised by one, while snapshot() reads the
 * live candidate epoch's bundle instead. Interaction boxes are stored per facing key in sixteenths
 * of a block and are moved into world space by scaling the block position by 16.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class LootObjectProfileCatalog {
    /**
     * Empty snapshot with generation 0 and loot generation version 0; validates returns false and
     * vehicleGroupFor returns null for it, because both require a positive generation.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final LootObjectProfileCatalog INSTANCE = new LootObjectProfileCatalog();

    /**
     * Written only inside the synchronized replace and read without a lock; volatile makes a newly
     * assigned snapshot visible to other threads. Starting at BOOTSTRAP makes the first successful
     * replace produce generation 1.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private LootObjectProfileCatalog() {
    }

    public static LootObjectProfileCatalog get() {
        return INSTANCE;
    }

    /**
     * Takes the profiles from the live candidate epoch, not from the field that replace assigns;
     * with no live candidate it returns the bootstrap snapshot.
     */
    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().lootObjectProfiles();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Every check runs before analysis is reassigned, so a document that throws leaves the
     * previous snapshot in place. Example: with analysis at generation 4, a valid document yields
     * and returns a snapshot with generation 5.
     */
    public synchronized Snapshot replace(Document document) {
        Objects.requireNonNull(document, "object profile document");
        // The schema version must be exactly 1 and the loot generation version at least 1.
        if (document.schemaVersion() != 1 || document.lootGenerationVersion() < 1) {
            throw new IllegalArgumentException("unsupported loot object profile schema/version");
        }
        Map<String, ObjectProfile> objects = new LinkedHashMap<>();
        for (ObjectProfile object : safe(document.objects())) {
            validateObject(object);
            // putIfAbsent returns the earlier profile when the registry ID repeats, which rejects
            // the whole document.
            if (objects.putIfAbsent(object.registryId(), object) != null) {
                throw new IllegalArgumentException("duplicate loot object " + object.registryId());
            }
        }
        Map<String, VehicleGroup> vehicles = new HashMap<>();
        List<VehicleGroup> vehicleGroups = new ArrayList<>();
        Set<String> vehicleGroupIds = new HashSet<>();
        for (VehicleGroup vehicle : safe(document.vehicleGroups())) {
            validateVehicle(vehicle);
            if (!vehicleGroupIds.add(vehicle.groupId())) {
                throw new IllegalArgumentException("duplicate vehicle group " + vehicle.groupId());
            }
            // Each component ID maps to its group, so an ID used as the primary of one group
            // cannot be the primary or secondary of another; a clash on either putIfAbsent throws.
            if (vehicles.putIfAbsent(vehicle.primaryRegistryId(), vehicle) != null
                    || vehicles.putIfAbsent(vehicle.secondaryRegistryId(), vehicle) != null) {
                throw new IllegalArgumentException("vehicle component belongs to multiple groups");
            }
            vehicleGroups.add(vehicle);
        }
        Set<String> excluded = canonicalIds(document.excludedIds());
        Set<String> unclassified = canonicalIds(document.unclassifiedIds());
        // Classified IDs are the object IDs plus every vehicle component ID; the classified,
        // excluded and unclassified sets must be pairwise disjoint.
        Set<String> classified = new HashSet<>(objects.keySet());
        classified.addAll(vehicles.keySet());
        if (!Collections.disjoint(classified, excluded)
                || !Collections.disjoint(classified, unclassified)
                || !Collections.disjoint(excluded, unclassified)) {
            throw new IllegalArgumentException("classified, unclassified and excluded object IDs overlap");
        }
        // The maps and list are copied to immutable collections; the loot generation version comes
        // from the document, while the generation counts successful replacements.
        analysis = new Snapshot(Map.copyOf(objects), Map.copyOf(vehicles), List.copyOf(vehicleGroups),
                excluded, unclassified,
                document.lootGenerationVersion(), analysis.generation() + 1L);
        return analysis;
    }

    /**
     * Besides the null and box checks, the vending rule holds both ways: class
     * DRINK_VENDING_MACHINE_SHOP is allowed only with mode VENDING_SHOP, and that mode only with
     * that class.
     */
    private static void validateObject(ObjectProfile profile) {
        Objects.requireNonNull(profile, "object profile");
        requireCanonical(profile.registryId());
        Objects.requireNonNull(profile.lootClass(), "loot class");
        Objects.requireNonNull(profile.mode(), "loot mode");
        Objects.requireNonNull(profile.blockEntityRule(), "block entity rule");
        validateBoxes(profile.interactionBoxes());
        boolean vending = profile.lootClass() == LootClass.DRINK_VENDING_MACHINE_SHOP;
        if (vending != (profile.mode() == LootNodeMode.VENDING_SHOP)) {
            throw new IllegalArgumentException("vending class/mode mismatch for " + profile.registryId());
        }
    }

    /**
     * Only one vehicle shape is accepted: two distinct canonical component IDs, class VEHICLE,
     * mode FREE_LOOT, no block entity, the secondary three blocks away, opposite facing required,
     * and secondary direction OPPOSITE_PRIMARY_FACING.
     */
    private static void validateVehicle(VehicleGroup vehicle) {
        Objects.requireNonNull(vehicle, "vehicle group");
        if (vehicle.groupId() == null || vehicle.groupId().isBlank()) {
            throw new IllegalArgumentException("vehicle group ID is required");
        }
        requireCanonical(vehicle.primaryRegistryId());
        requireCanonical(vehicle.secondaryRegistryId());
        if (vehicle.primaryRegistryId().equals(vehicle.secondaryRegistryId())
                || vehicle.lootClass() != LootClass.VEHICLE
                || vehicle.mode() != LootNodeMode.FREE_LOOT
                || vehicle.blockEntityRule() != BlockEntityRule.REQUIRE_ABSENT
                || vehicle.distanceBlocks() != 3
                || !vehicle.requireOppositeFacing()
                || !"OPPOSITE_PRIMARY_FACING".equals(vehicle.secondaryDirection())) {
            throw new IllegalArgumentException("invalid exact vehicle contract " + vehicle.groupId());
        }
        validateBoxes(vehicle.interactionBoxes());
        // Each of the four horizontal directions needs a box, either under its own serialized name
        // such as "north" or through a "default" entry.
        for (Direction direction : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            if (!vehicle.interactionBoxes().containsKey(direction.getSerializedName())
                    && !vehicle.interactionBoxes().containsKey("default")) {
                throw new IllegalArgumentException("vehicle mapping lacks " + direction.getSerializedName()
                        + " interaction box for " + vehicle.groupId());
            }
        }
    }

    /**
     * Each box is six integers in sixteenths, minX, minY, minZ, maxX, maxY, maxZ, with each
     * minimum strictly below its maximum. Example: [0, 0, 0, 16, 8, 16] is a half-height full
     * block, while [0, 0, 0, 0, 8, 16] fails on X.
     */
    private static void validateBoxes(Map<String, List<Integer>> boxes) {
        if (boxes == null || boxes.isEmpty()) {
            throw new IllegalArgumentException("interaction boxes are required");
        }
        boxes.forEach((facing, box) -> {
            if (facing == null || facing.isBlank() || box == null || box.size() != 6
                    || box.get(0) >= box.get(3) || box.get(1) >= box.get(4)
                    || box.get(2) >= box.get(5)) {
                throw new IllegalArgumentException("invalid interaction box " + facing);
            }
        });
    }

    /**
     * A null list gives an empty set; each ID must be canonical and may appear only once.
     */
    private static Set<String> canonicalIds(List<String> ids) {
        Set<String> result = new HashSet<>();
        for (String id : safe(ids)) {
            requireCanonical(id);
            if (!result.add(id)) {
                throw new IllegalArgumentException("duplicate object ID " + id);
            }
        }
        return Set.copyOf(result);
    }

    /**
     * An ID passes only if it equals the canonical form that AssetIds produces for it; null fails.
     */
    private static void requireCanonical(String id) {
        if (id == null || !AssetIds.parse(id).canonical().equals(id)) {
            throw new IllegalArgumentException("registry ID must be canonical: " + id);
        }
    }

    /**
     * Lets a missing list in the document count as empty instead of failing with a
     * NullPointerException.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    public enum BlockEntityRule {
        REQUIRE_ABSENT,
        REQUIRE_PRESENT_NATIVE
    }

    public record Document(int schemaVersion, int lootGenerationVersion, String sourceAudit,
                           Map<String, String> sourceJarSha256,
                           Map<String, String> sourceJarGameplaySha256,
                           List<String> trackedNamespaces,
                           List<ObjectProfile> objects, List<VehicleGroup> vehicleGroups, List<String> unclassifiedIds,
                           List<String> excludedIds) {
    }

    public record ObjectProfile(String registryId, LootClass lootClass, LootNodeMode mode,
                                BlockEntityRule blockEntityRule,
                                Map<String, List<Integer>> interactionBoxes) {
        /**
         * A horizontal facing looks up its serialized name and falls back to "default"; a null or
         * vertical facing uses "default" directly. Example: EAST tries "east" first, then
         * "default", and throws IllegalStateException if neither holds six values.
         */
        public LootInteractionBox interactionBox(Direction facing) {
            String key = facing != null && facing.getAxis().isHorizontal()
                    ? facing.getSerializedName() : "default";
            List<Integer> values = interactionBoxes.get(key);
            if (values == null) {
                values = interactionBoxes.get("default");
            }
            if (values == null || values.size() != 6) {
                throw new IllegalStateException("missing reviewed interaction box for " + registryId);
            }
            return new LootInteractionBox(values.get(0), values.get(1), values.get(2),
                    values.get(3), values.get(4), values.get(5));
        }

        /**
         * The block position is scaled to sixteenths and the local box is added. Example: position
         * (2, 64, -1) with box [0, 0, 0, 16, 8, 16] gives (32, 1024, -16) to (48, 1032, 0). The
         * exact arithmetic throws ArithmeticException on int overflow instead of wrapping.
         */
        public WorldInteractionBox worldInteractionBox(BlockPos pos, Direction facing) {
            LootInteractionBox local = interactionBox(facing);
            int baseX = Math.multiplyExact(pos.getX(), 16);
            int baseY = Math.multiplyExact(pos.getY(), 16);
            int baseZ = Math.multiplyExact(pos.getZ(), 16);
            return new WorldInteractionBox(
                    Math.addExact(baseX, local.minXSixteenths()),
                    Math.addExact(baseY, local.minYSixteenths()),
                    Math.addExact(baseZ, local.minZSixteenths()),
                    Math.addExact(baseX, local.maxXSixteenths()),
                    Math.addExact(baseY, local.maxYSixteenths()),
                    Math.addExact(baseZ, local.maxZSixteenths()));
        }
    }

    public record VehicleGroup(String groupId, String primaryRegistryId, String secondaryRegistryId,
                               LootClass lootClass, LootNodeMode mode,
                               BlockEntityRule blockEntityRule, String secondaryDirection,
                               int distanceBlocks, boolean requireOppositeFacing,
                               Map<String, List<Integer>> interactionBoxes) {
        /**
         * The node must be anchored at the primary block, and the secondary must lie
         * distanceBlocks behind the primary's facing. Example: primary at (0, 64, 0) facing north
         * puts the secondary at (0, 64, 3), to the south. The node's quarter turns and stored
         * world box must equal the values derived from the primary facing.
         */
        boolean matchesLayout(WorldLootNode node, BlockPos primaryPosition, BlockPos secondaryPosition,
                              Direction primaryFacing, Direction secondaryFacing) {
            if (primaryFacing == null || !primaryFacing.getAxis().isHorizontal()) {
                return false;
            }
            return node.anchor().blockPos().equals(primaryPosition)
                    && secondaryPosition.equals(primaryPosition.relative(
                    primaryFacing.getOpposite(), distanceBlocks))
                    && (!requireOppositeFacing || secondaryFacing == primaryFacing.getOpposite())
                    && node.quarterTurnsClockwise() == Snapshot.quarterTurns(primaryFacing)
                    && worldInteractionBox(primaryPosition, primaryFacing).equals(node.interactionBox());
        }

        /**
         * Unlike the object lookup, a null or vertical facing is rejected instead of falling back
         * to "default".
         */
        public LootInteractionBox interactionBox(Direction facing) {
            if (facing == null || !facing.getAxis().isHorizontal()) {
                throw new IllegalArgumentException("vehicle facing must be horizontal");
            }
            List<Integer> values = interactionBoxes.get(facing.getSerializedName());
            if (values == null) {
                values = interactionBoxes.get("default");
            }
            if (values == null || values.size() != 6) {
                throw new IllegalStateException("missing reviewed vehicle interaction box for "
                        + groupId + "/" + facing.getSerializedName());
            }
            return new LootInteractionBox(values.get(0), values.get(1), values.get(2),
                    values.get(3), values.get(4), values.get(5));
        }

        public WorldInteractionBox worldInteractionBox(BlockPos pos, Direction facing) {
            LootInteractionBox local = interactionBox(facing);
            int baseX = Math.multiplyExact(pos.getX(), 16);
            int baseY = Math.multiplyExact(pos.getY(), 16);
            int baseZ = Math.multiplyExact(pos.getZ(), 16);
            return new WorldInteractionBox(
                    Math.addExact(baseX, local.minXSixteenths()),
                    Math.addExact(baseY, local.minYSixteenths()),
                    Math.addExact(baseZ, local.minZSixteenths()),
                    Math.addExact(baseX, local.maxXSixteenths()),
                    Math.addExact(baseY, local.maxYSixteenths()),
                    Math.addExact(baseZ, local.maxZSixteenths()));
        }
    }

    public record Snapshot(Map<String, ObjectProfile> objects, Map<String, VehicleGroup> vehiclesByComponent,
                           List<VehicleGroup> vehicleGroups, Set<String> excludedIds,
                           Set<String> unclassifiedIds, int lootGenerationVersion, long generation) {
        private static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), List.of(), Set.of(), Set.of(), 0, 0L);
        }

        /**
         * Every component must be in this level's dimension and in a loaded chunk. Each block is
         * then mapped to a profile ID, and the node is checked either as a two-block vehicle or
         * component by component against object profiles.
         */
        public boolean validates(ServerLevel level, WorldLootNode node) {
            if (generation <= 0L || node.generationVersion() != lootGenerationVersion) {
                return false;
            }
            List<String> profileIds = new ArrayList<>(node.componentPositions().size());
            for (WorldPoint point : node.componentPositions()) {
                // Returns false for an unloaded chunk rather than reading its block, so a node in
                // unloaded terrain never validates.
                if (!point.dimension().equals(level.dimension().location().toString())) {
                    return false;
                }
                BlockPos blockPos = new BlockPos(point.x(), point.y(), point.z());
                if (!level.hasChunkAt(blockPos)) {
                    return false;
                }
                // profileIds stays index-aligned with componentPositions, which the later index
                // lookups depend on.
                profileIds.add(profileId(level.getBlockState(blockPos).getBlock()));
            }
            // Vehicle nodes need class VEHICLE, mode FREE_LOOT and exactly two components before a
            // group is looked up.
            if (node.groupingRule() == LootGroupingRule.VEHICLE_COMPONENTS) {
                if (node.lootClass() != LootClass.VEHICLE
                        || node.mode() != LootNodeMode.FREE_LOOT
                        || profileIds.size() != 2) {
                    return false;
                }
                VehicleGroup vehicle = vehicleGroupFor(node, profileIds);
                if (vehicle == null) {
                    return false;
                }
                // The local node ID must start with "loot/" plus the sanitized group ID and a
                // slash, for example "loot/red_car/" for group "Red Car".
                if (!node.localNodeId().startsWith(
                        "loot/" + safeNodeSegment(vehicle.groupId()) + "/")) {
                    return false;
                }
                // Comparing sets requires the two blocks to be exactly the group's primary and
                // secondary, in either order; two copies of the same half fail.
                Set<String> expectedHalves = Set.of(vehicle.primaryRegistryId(),
                        vehicle.secondaryRegistryId());
                if (!expectedHalves.equals(Set.copyOf(profileIds))) {
                    return false;
                }
                // The index of each half in profileIds selects that half's world position, so
                // component order in the node may vary.
                int primaryIndex = profileIds.indexOf(vehicle.primaryRegistryId());
                int secondaryIndex = profileIds.indexOf(vehicle.secondaryRegistryId());
                WorldPoint primary = node.componentPositions().get(primaryIndex);
                WorldPoint secondary = node.componentPositions().get(secondaryIndex);
                // The anchor must be the primary half's point, including its dimension.
                if (!node.anchor().equals(primary)) {
                    return false;
                }
                BlockPos primaryPosition = new BlockPos(primary.x(), primary.y(), primary.z());
                BlockPos secondaryPosition = new BlockPos(secondary.x(), secondary.y(),
                        secondary.z());
                BlockState primaryState = level.getBlockState(primaryPosition);
                BlockState secondaryState = level.getBlockState(secondaryPosition);
                // Both blocks need a horizontal facing property; getValue would throw on a state
                // that lacks it.
                if (!primaryState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        || !secondaryState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    return false;
                }
                if (!vehicle.matchesLayout(node, primaryPosition, secondaryPosition,
                        primaryState.getValue(BlockStateProperties.HORIZONTAL_FACING),
                        secondaryState.getValue(BlockStateProperties.HORIZONTAL_FACING))) {
                    return false;
                }
                return componentsRespectBlockEntityRule(level, node, vehicle.blockEntityRule());
            }
            // Non-vehicle nodes: each component needs an object profile whose class and mode equal
            // the node's, and its block entity must match the profile's rule.
            for (int index = 0; index < profileIds.size(); index++) {
                ObjectProfile object = objects.get(profileIds.get(index));
                if (object == null || object.lootClass() != node.lootClass()
                        || object.mode() != node.mode()) {
                    return false;
                }
                // Only single-block nodes check the ID prefix, built from the sanitized registry
                // ID.
                if (node.groupingRule() == LootGroupingRule.SINGLE_BLOCK
                        && !node.localNodeId().startsWith(
                        "loot/" + safeNodeSegment(object.registryId()) + "/")) {
                    return false;
                }
                WorldPoint point = node.componentPositions().get(index);
                BlockPos position = new BlockPos(point.x(), point.y(), point.z());
                if (!blockEntityRuleMatches(level, position, object.blockEntityRule())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns null unless the snapshot is live, the versions match and there are exactly two
         * IDs. If either ID is a catalogued vehicle component, both must map to the same group
         * instance; the identity check works because both component keys in the map hold the same
         * VehicleGroup object.
         */
        VehicleGroup vehicleGroupFor(WorldLootNode node, List<String> profileIds) {
            if (generation <= 0L || node.generationVersion() != lootGenerationVersion
                    || profileIds.size() != 2) {
                return null;
            }
            VehicleGroup byPrimary = vehiclesByComponent.get(profileIds.getFirst());
            VehicleGroup bySecondary = vehiclesByComponent.get(profileIds.getLast());
            if (byPrimary != null || bySecondary != null) {
                return byPrimary != null && byPrimary == bySecondary ? byPrimary : null;
            }
            // Neither half is a catalogued vehicle component: use the legacy contracts unless an ID is otherwise classified.
            if (profileIds.stream().anyMatch(id -> objects.containsKey(id)
                    || excludedIds.contains(id) || unclassifiedIds.contains(id))) {
                return null;
            }
            return LegacyAuthoredVehicleContracts.forNode(node, profileIds);
        }

        /**
         * Uses the block's own registry ID when it is catalogued. Otherwise it returns a
         * catalogued object or vehicle ID that resolves to the same block, and failing both, the
         * raw registry ID, which later lookups then reject.
         */
        private String profileId(Block block) {
            String registryId = BuiltInRegistries.BLOCK.getKey(block).toString();
            if (objects.containsKey(registryId) || vehiclesByComponent.containsKey(registryId)) {
                return registryId;
            }
            // Otherwise prefer a catalogued ID that resolves to the same block.
            for (String candidate : objects.keySet()) {
                if (resolvesTo(candidate, block)) {
                    return candidate;
                }
            }
            for (String candidate : vehiclesByComponent.keySet()) {
                if (resolvesTo(candidate, block)) {
                    return candidate;
                }
            }
            return registryId;
        }

        /**
         * tryParse yields null for malformed text and getOptional is empty for an unknown ID; both
         * give false instead of throwing.
         */
        private static boolean resolvesTo(String registryId, Block block) {
            ResourceLocation id = ResourceLocation.tryParse(registryId);
            return id != null && BuiltInRegistries.BLOCK.getOptional(id).orElse(null) == block;
        }

        /**
         * Lowercases the ID, turns ':' and '/' into '_', then replaces every character outside
         * a-z, 0-9, '.', '_' and '-' with '_'. Example: "Mod:Car/Red" becomes "mod_car_red".
         */
        private static String safeNodeSegment(String id) {
            return id.toLowerCase(Locale.ROOT).replace(':', '_').replace('/', '_')
                    .replaceAll("[^a-z0-9._-]", "_");
        }

        /**
         * Clockwise quarter turns counted from north: NORTH 0, EAST 1, SOUTH 2, WEST 3.
         */
        private static int quarterTurns(Direction facing) {
            return switch (facing) {
                case NORTH -> 0;
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
            };
        }

        /**
         * Applies the group's single rule to every component, so both vehicle halves must lack a
         * block entity.
         */
        private static boolean componentsRespectBlockEntityRule(ServerLevel level, WorldLootNode node,
                                                                BlockEntityRule rule) {
            for (WorldPoint point : node.componentPositions()) {
                BlockPos position = new BlockPos(point.x(), point.y(), point.z());
                if (!blockEntityRuleMatches(level, position, rule)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Only presence is checked; REQUIRE_PRESENT_NATIVE accepts any block entity at the
         * position, whatever its type.
         */
        private static boolean blockEntityRuleMatches(ServerLevel level, BlockPos position,
                                                      BlockEntityRule rule) {
            boolean present = level.getBlockEntity(position) != null;
            return switch (rule) {
                case REQUIRE_ABSENT -> !present;
                case REQUIRE_PRESENT_NATIVE -> present;
            };
        }
    }
}
