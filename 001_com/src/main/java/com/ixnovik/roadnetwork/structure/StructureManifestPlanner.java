/*
 * Checks a prepared structure plan and turns it into a manifest that groups parts by chunk, or
 * returns the first failure found. plan runs in a fixed order: size limits and expected-part
 * checks first, then the parts placed in chunk slices are matched one-for-one against the expected
 * ones, and then the topology check chosen by the structure kind runs last. The topology
 * validators share the station index built by index and the alignment helpers. They return null
 * for success so that plan can pass a rejection straight through. Inputs are sorted before
 * checking, so the same plan always reports the same failure.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class StructureManifestPlanner {

    /**
     * Checks run cheapest first and stop at the first failure, so only one failure is reported
     * even when several apply. The returned manifest takes its dimension from the single dimension
     * the expected parts share.
     */
    public StructurePlanResult plan(PreparedStructurePlan input) {
        if (input.schemaVersion() != 1) {
            return reject(StructurePlanFailure.UNSUPPORTED_SCHEMA_VERSION,
                    "schema=" + input.schemaVersion());
        }
        if (input.expectedParts().isEmpty()) {
            return reject(StructurePlanFailure.EMPTY_PLAN, "no expected parts");
        }
        if (input.expectedParts().size() > 65536) {
            return reject(StructurePlanFailure.PART_BUDGET_EXCEEDED,
                    "expected=" + input.expectedParts().size());
        }
        if (input.chunkSlices().size() > 4096) {
            return reject(StructurePlanFailure.CHUNK_BUDGET_EXCEEDED,
                    "slices=" + input.chunkSlices().size());
        }
        // Sorting before the loop means that, when several parts would fail, the one reported is
        // the first in canonical order rather than the first in input order.
        List<StructurePart> expected = input.expectedParts().stream()
                .sorted(StructurePart.CANONICAL_ORDER)
                .toList();
        NavigableMap<String, StructurePart> byId = new TreeMap<>();
        TreeSet<String> dimensions = new TreeSet<>();
        for (StructurePart part : expected) {
            if (part.station() >= 8192) {
                return reject(StructurePlanFailure.STATION_BUDGET_EXCEEDED, part.partId());
            }
            // The duplicate-id check runs before the role check. A repeated id is therefore
            // reported as a duplicate even if its role is also forbidden.
            if (byId.putIfAbsent(part.partId(), part) != null) {
                return reject(StructurePlanFailure.DUPLICATE_EXPECTED_PART, part.partId());
            }
            dimensions.add(part.position().dimension());
            if (!input.kind().permits(part.role())) {
                return reject(StructurePlanFailure.ROLE_NOT_ALLOWED, part.partId());
            }
        }
        // Zero dimensions cannot happen here because an empty plan is rejected above, so this only
        // catches parts spread over two or more dimensions.
        if (dimensions.size() != 1) {
            return reject(StructurePlanFailure.DIMENSION_MISMATCH,
                    "dimensions=" + dimensions.size());
        }

        List<PlacedPart> placed = new ArrayList<>();
        Set<ChunkKey> chunks = new TreeSet<>();
        Map<ChunkKey, Long> chunkPartCounts = new TreeMap<>();
        long totalPlaced = 0L;
        for (PreparedChunkSlice slice : input.chunkSlices()) {
            chunks.add(slice.chunk());
            // Counts are merged per chunk, so several slices naming the same chunk are limited
            // together. For example, slices of 3000 and 2000 parts for one chunk sum to 5000 and
            // are rejected, even though each slice alone is under 4096.
            if (chunkPartCounts.merge(slice.chunk(), (long) slice.parts().size(), Long::sum)
                    > 4096L) {
                return reject(StructurePlanFailure.CHUNK_PART_BUDGET_EXCEEDED,
                        token(slice.chunk()));
            }
            // Checked inside the loop so the running total is caught as soon as it passes 65536,
            // before more parts are copied into the placed list.
            totalPlaced += slice.parts().size();
            if (totalPlaced > 65536L) {
                return reject(StructurePlanFailure.PART_BUDGET_EXCEEDED,
                        "placed=" + totalPlaced);
            }
            for (StructurePart part : slice.parts()) {
                placed.add(new PlacedPart(slice.chunk(), part));
            }
        }
        if (chunks.size() > 4096) {
            return reject(StructurePlanFailure.CHUNK_BUDGET_EXCEEDED, "chunks=" + chunks.size());
        }
        // Sorting by chunk and then canonical order makes both the failure reported below and the
        // part order inside each chunk list in the manifest stable.
        placed.sort(Comparator.comparing(PlacedPart::chunk).thenComparing(PlacedPart::part,
                StructurePart.CANONICAL_ORDER));

        Set<String> seenPlaced = new HashSet<>();
        NavigableMap<ChunkKey, List<StructurePart>> partsByChunk = new TreeMap<>();
        // For each placed part: it must be declared, identical to its declaration, sitting in the
        // chunk it says it belongs to, and placed only once. The content check comes before the
        // chunk check, so a changed part in the wrong chunk is reported as a content mismatch.
        for (PlacedPart owned : placed) {
            StructurePart actual = owned.part();
            StructurePart declared = byId.get(actual.partId());
            if (declared == null) {
                return reject(StructurePlanFailure.UNKNOWN_OR_ORPHAN_PART, actual.partId());
            }
            if (!declared.equals(actual)) {
                return reject(StructurePlanFailure.PART_CONTENT_MISMATCH, actual.partId());
            }
            if (!actual.expectedChunk().equals(owned.chunk())) {
                return reject(StructurePlanFailure.WRONG_CHUNK,
                        actual.partId() + "@" + token(owned.chunk()));
            }
            if (!seenPlaced.add(actual.partId())) {
                return reject(StructurePlanFailure.DUPLICATE_PLACED_PART, actual.partId());
            }
            partsByChunk.computeIfAbsent(owned.chunk(), ignored -> new ArrayList<>())
                    .add(actual);
        }
        // Runs after every placed part has passed. It walks ids in sorted order, so the missing
        // part reported is the lowest id.
        for (String partId : byId.navigableKeySet()) {
            if (!seenPlaced.contains(partId)) {
                return reject(StructurePlanFailure.EXPECTED_PART_MISSING, partId);
            }
        }

        // CONSTRUCTION_SECTION_END gets its own check; every other kind is treated as a bridge if
        // isBridge is true, and as a tunnel otherwise.
        StructurePlanResult.Rejected topologyRejection =
                input.kind() == StructureKind.CONSTRUCTION_SECTION_END
                        ? validateConstructionEnd(input.routeId(), expected)
                        : input.kind().isBridge() ? validateBridge(expected) : validateTunnel(expected);
        if (topologyRejection != null) {
            return topologyRejection;
        }
        return new StructurePlanResult.Accepted(new StructureManifest(
                input.schemaVersion(),
                input.routeId(),
                input.routeRevision(),
                input.kind(),
                dimensions.first(),
                partsByChunk
        ));
    }

    /**
     * Success here only means that building the descriptor and deriving its stop from the parts
     * throws none of the caught exceptions. Each caught failure is reported as ROLE_NOT_ALLOWED
     * with the exception message attached.
     */
    private StructurePlanResult.Rejected validateConstructionEnd(
            String routeId, List<StructurePart> parts) {
        try {
            ConstructionSectionEndDescriptor.fromParts(routeId, parts)
                    .stopFromParts(parts);
            return topologyAccepted();
        } catch (IllegalArgumentException exception) {
            return reject(StructurePlanFailure.ROLE_NOT_ALLOWED,
                    "invalid construction end: " + exception.getMessage());
        } catch (NoSuchElementException | ArithmeticException exception) {
            return reject(StructurePlanFailure.ROLE_NOT_ALLOWED,
                    "invalid construction end: " + exception.getMessage());
        }
    }

    /**
     * Checks the deck first, then the two abutments, then each pier group. It ends by checking
     * that no gap between neighbouring supports is longer than 64 stations.
     */
    private StructurePlanResult.Rejected validateBridge(List<StructurePart> parts) {
        RoleIndex index = index(parts);
        NavigableMap<Integer, StructurePart> deck = index.byStation(
                StructurePartRole.BRIDGE_DECK);
        String alignmentFailure = validateContinuousAlignment(deck);
        if (alignmentFailure != null) {
            return reject(StructurePlanFailure.NONCONTIGUOUS_ALIGNMENT, alignmentFailure);
        }
        // lastKey is safe because the alignment check has already proven the deck holds stations 0
        // through n-1, with n at least 2.
        int endStation = deck.lastKey();
        List<StructurePart> abutments = index.parts(StructurePartRole.BRIDGE_ABUTMENT);
        // index sorts each role's list by station, so element 0 is the lower-station abutment.
        // Each abutment must share x and z with the deck at its end, and may sit at most 4 blocks
        // above or below it.
        if (abutments.size() != 2
                || abutments.get(0).station() != 0
                || abutments.get(1).station() != endStation
                || !matchesAlignment(abutments.get(0), deck.get(0), 4)
                || !matchesAlignment(abutments.get(1), deck.get(endStation), 4)) {
            return reject(StructurePlanFailure.INVALID_BRIDGE_SUPPORTS,
                    "exactly two endpoint abutments required");
        }
        if (!abutments.get(0).safetyVerified() || !abutments.get(1).safetyVerified()) {
            return reject(StructurePlanFailure.UNSAFE_SUPPORT, "abutment safety not verified");
        }

        // Pier parts are grouped by groupId across all three pier roles. Each group must hold
        // exactly one foundation, one shaft and one cap.
        NavigableMap<String, List<StructurePart>> groups = new TreeMap<>();
        for (StructurePartRole role : List.of(StructurePartRole.BRIDGE_PIER_FOUNDATION,
                StructurePartRole.BRIDGE_PIER_SHAFT,
                StructurePartRole.BRIDGE_PIER_CAP)) {
            for (StructurePart part : index.parts(role)) {
                groups.computeIfAbsent(part.groupId(), ignored -> new ArrayList<>())
                        .add(part);
            }
        }
        if (groups.size() > 512) {
            return reject(StructurePlanFailure.PART_BUDGET_EXCEEDED,
                    "piers=" + groups.size());
        }
        // The bridge ends count as supports, so spans are measured from the abutments as well as
        // between piers.
        NavigableSet<Integer> pierStations = new TreeSet<>(Set.of(0, endStation));
        for (Map.Entry<String, List<StructurePart>> entry : groups.entrySet()) {
            List<StructurePart> group = entry.getValue().stream()
                    .sorted(Comparator.comparing(part -> part.role().name()))
                    .toList();
            EnumMap<StructurePartRole, StructurePart> byRole =
                    new EnumMap<>(StructurePartRole.class);
            for (StructurePart part : group) {
                // put returns the part it replaced, so a second part with the same role in one
                // group is caught here, before the size check.
                if (byRole.put(part.role(), part) != null) {
                    return reject(StructurePlanFailure.INCOMPLETE_PIER_GROUP, entry.getKey());
                }
            }
            if (group.size() != 3
                    || !byRole.keySet().equals(Set.of(
                    StructurePartRole.BRIDGE_PIER_FOUNDATION,
                    StructurePartRole.BRIDGE_PIER_SHAFT,
                    StructurePartRole.BRIDGE_PIER_CAP))) {
                return reject(StructurePlanFailure.INCOMPLETE_PIER_GROUP, entry.getKey());
            }
            StructurePart foundation = byRole.get(StructurePartRole.BRIDGE_PIER_FOUNDATION);
            StructurePart shaft = byRole.get(StructurePartRole.BRIDGE_PIER_SHAFT);
            StructurePart cap = byRole.get(StructurePartRole.BRIDGE_PIER_CAP);
            if (!foundation.safetyVerified()
                    || !shaft.safetyVerified()
                    || !cap.safetyVerified()) {
                return reject(StructurePlanFailure.UNSAFE_SUPPORT, entry.getKey());
            }
            // A pier must sit strictly between the ends. For example, with endStation 100,
            // stations 0 and 100 are rejected and 1 to 99 are allowed.
            if (foundation.station() != shaft.station()
                    || shaft.station() != cap.station()
                    || foundation.station() <= 0
                    || foundation.station() >= endStation) {
                return reject(StructurePlanFailure.INCOMPLETE_PIER_GROUP, entry.getKey());
            }
            StructurePart supportedDeck = deck.get(foundation.station());
            // The pier must stand directly under its deck station and be stacked from the bottom
            // up. Equal heights are allowed: foundation y ≤ shaft y ≤ cap y ≤ deck y.
            if (supportedDeck == null
                    || !sameHorizontal(foundation.position(), supportedDeck.position())
                    || !sameHorizontal(shaft.position(), supportedDeck.position())
                    || !sameHorizontal(cap.position(), supportedDeck.position())
                    || foundation.position().y() > shaft.position().y()
                    || shaft.position().y() > cap.position().y()
                    || cap.position().y() > supportedDeck.position().y()) {
                return reject(StructurePlanFailure.INCOMPLETE_PIER_GROUP, entry.getKey());
            }
            pierStations.add(foundation.station());
        }
        Integer previous = null;
        // pierStations is sorted, so only neighbouring stations are compared. For example, with
        // endStation 100 and no piers, the span 0..100 is longer than 64 and is rejected. A single
        // pier at 50 leaves spans of 50 and 50, which pass.
        for (int station : pierStations) {
            if (previous != null
                    && station - previous > 64) {
                return reject(StructurePlanFailure.UNSUPPORTED_BRIDGE_SPAN,
                        previous + ".." + station);
            }
            previous = station;
        }
        return topologyAccepted();
    }

    /**
     * The bore defines the stations. Floor, lining and light must each have exactly one part at
     * every bore station. Two portals must close the two ends.
     */
    private StructurePlanResult.Rejected validateTunnel(List<StructurePart> parts) {
        RoleIndex index = index(parts);
        NavigableMap<Integer, StructurePart> bore = index.byStation(
                StructurePartRole.TUNNEL_BORE);
        String alignmentFailure = validateContinuousAlignment(bore);
        if (alignmentFailure != null) {
            return reject(StructurePlanFailure.NONCONTIGUOUS_ALIGNMENT, alignmentFailure);
        }
        int endStation = bore.lastKey();
        // This limit (4096) is tighter than the 8192 station limit in plan, so it applies only to
        // tunnels.
        if (endStation + 1 > 4096) {
            return reject(StructurePlanFailure.STATION_BUDGET_EXCEEDED,
                    "tunnel stations=" + (endStation + 1));
        }
        for (StructurePartRole role : List.of(StructurePartRole.TUNNEL_FLOOR,
                StructurePartRole.TUNNEL_LINING, StructurePartRole.TUNNEL_LIGHT)) {
            NavigableMap<Integer, StructurePart> present = index.byStation(role);
            // A role with a repeated station comes back as the one-entry sentinel map. Its size
            // never equals a valid bore's size of at least 2, so it is rejected here.
            if (present.size() != bore.size()) {
                return reject(StructurePlanFailure.INCOMPLETE_TUNNEL_STATION, role.name());
            }
            for (Map.Entry<Integer, StructurePart> boreEntry : bore.entrySet()) {
                StructurePart match = present.get(boreEntry.getKey());
                // Lining, floor and light may be up to 8 blocks above or below the bore at their
                // station, which is more than the 4 allowed for portals.
                if (match == null || !matchesAlignment(match, boreEntry.getValue(), 8)) {
                    return reject(StructurePlanFailure.INCOMPLETE_TUNNEL_STATION,
                            role.name() + "@" + boreEntry.getKey());
                }
            }
        }
        List<StructurePart> portals = index.parts(StructurePartRole.TUNNEL_PORTAL);
        if (portals.size() != 2
                || portals.get(0).station() != 0
                || portals.get(1).station() != endStation
                || !matchesAlignment(portals.get(0), bore.get(0), 4)
                || !matchesAlignment(portals.get(1), bore.get(endStation), 4)) {
            return reject(StructurePlanFailure.INVALID_TUNNEL_PORTALS,
                    "exactly two closed endpoint portals required");
        }
        if (!portals.get(0).safetyVerified() || !portals.get(1).safetyVerified()) {
            return reject(StructurePlanFailure.UNSAFE_PORTAL, "portal safety not verified");
        }
        return topologyAccepted();
    }

    /**
     * Returns null when the stations form an unbroken walkable line, and otherwise returns a
     * reason string.
     */
    private static String validateContinuousAlignment(
            NavigableMap<Integer, StructurePart> parts) {
        // The keys are distinct and sorted, so a first key of 0 with a last key of size - 1 proves
        // there are no gaps. For example, keys {0,1,3} fail because 3 + 1 != 3.
        if (parts.size() < 2
                || parts.firstKey() != 0
                || parts.lastKey() + 1 != parts.size()) {
            return "station range is not complete";
        }
        StructurePart previous = null;
        for (Map.Entry<Integer, StructurePart> entry : parts.entrySet()) {
            if (entry.getKey() != entry.getValue().station()) {
                return "station index mismatch";
            }
            if (previous != null) {
                RoadPosition before = previous.position();
                RoadPosition after = entry.getValue().position();
                // Casting to long keeps the differences from overflowing int for coordinates far
                // apart.
                long horizontal = Math.abs((long) before.x() - after.x())
                        + Math.abs((long) before.z() - after.z());
                long vertical = Math.abs((long) before.y() - after.y());
                // Each step must move exactly one block along x or z, never diagonally, and may
                // climb or drop at most one block. For example, (0,64,0) to (1,65,0) passes, but
                // (0,64,0) to (1,64,1) has a horizontal distance of 2 and fails.
                if (horizontal != 1L || vertical > 1L) {
                    return "alignment gap at station " + entry.getKey();
                }
            }
            previous = entry.getValue();
        }
        return null;
    }

    /**
     * True only when both parts are in the same dimension and share x and z, and their heights
     * differ by no more than maximumVerticalCamber.
     */
    private static boolean matchesAlignment(
            StructurePart left, StructurePart right, int maximumVerticalCamber) {
        return left.position().dimension().equals(right.position().dimension())
                && sameHorizontal(left.position(), right.position())
                && Math.abs((long) left.position().y() - right.position().y())
                <= maximumVerticalCamber;
    }

    private static boolean sameHorizontal(RoadPosition left, RoadPosition right) {
        return left.x() == right.x() && left.z() == right.z();
    }

    /**
     * Every role gets a list, even an empty one, so parts(role) never returns null. Each list is
     * sorted by station, with ties broken by canonical order.
     */
    private static RoleIndex index(List<StructurePart> parts) {
        EnumMap<StructurePartRole, List<StructurePart>> result = new EnumMap<>(
                StructurePartRole.class);
        for (StructurePartRole role : StructurePartRole.values()) {
            result.put(role, new ArrayList<>());
        }
        for (StructurePart part : parts) {
            result.get(part.role()).add(part);
        }
        for (List<StructurePart> group : result.values()) {
            group.sort(Comparator.comparingInt(StructurePart::station)
                    .thenComparing(StructurePart.CANONICAL_ORDER));
        }
        return new RoleIndex(result);
    }

    private record RoleIndex(
            EnumMap<StructurePartRole, List<StructurePart>> values) {
        List<StructurePart> parts(StructurePartRole role) {
            return values.get(role);
        }

        /**
         * At the first repeated station it gives up and returns the sentinel. A repeated station
         * can then never look like a valid single part per station.
         */
        NavigableMap<Integer, StructurePart> byStation(StructurePartRole role) {
            TreeMap<Integer, StructurePart> result = new TreeMap<>();
            for (StructurePart part : parts(role)) {
                if (result.putIfAbsent(part.station(), part) != null) {
                    return new DuplicateStationMap();
                }
            }
            return result;
        }
    }

    // Sentinel returned for duplicated stations; it always fails the continuity check.
    private static final class DuplicateStationMap
            extends TreeMap<Integer, StructurePart> {
        DuplicateStationMap() {
            // The single key 1 makes the size 1 and the first key not 0. The continuity check
            // therefore returns before it reads the null value.
            put(1, null);
        }
    }

    /**
     * Null means the topology passed. plan returns the manifest only when the chosen validator
     * gives null.
     */
    private static StructurePlanResult.Rejected topologyAccepted() {
        return null;
    }

    private static StructurePlanResult.Rejected reject(
            StructurePlanFailure failure, String detail) {
        return new StructurePlanResult.Rejected(failure, detail);
    }

    /**
     * Formats a chunk as "x,z" for failure details.
     */
    private static String token(ChunkKey key) {
        return key.x() + "," + key.z();
    }

    /**
     * Pairs each part with the chunk of the slice it came in. This lets plan compare where a part
     * actually is with its expectedChunk.
     */
    private record PlacedPart(ChunkKey chunk, StructurePart part) {
    }
}
