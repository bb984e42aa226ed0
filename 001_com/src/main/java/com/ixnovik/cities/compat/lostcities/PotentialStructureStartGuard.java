/*
 * Resolves an avoided-structure policy from Lost Cities' configuration and the generator's
 * possible structure sets, hashes it into a SHA-256 root, and uses that root to pin the policy and
 * re-check it before chunk rectangles are scanned for potential structure starts. A caller first
 * takes a PolicyPin, then either calls check for a one-shot Decision or calls prepare for a
 * PreparedProbe, whose scan, publishCapitalReservations and close share one lifecycle owner. On
 * the server Overworld the root is extended by reservation-geometry and surface-biome snapshots.
 * Those snapshots are cached in static fields, and a closing probe clears only the entries bound
 * to its own snapshots. Placement runtime classes are matched exactly, and the two named
 * non-Vanilla classes are checked by reflection before their inherited methods are used to compute
 * starts.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mcjty.lostcities.setup.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/**
 * Owns Lost Cities' raw configuration and Minecraft's potential-start scan, then feeds only their
 * primitive results into the Minecraft/Lost-Cities-free conflict core.
 */
public final class PotentialStructureStartGuard {
    /**
     * Byte ceiling for one planning-scan debug line, measured in UTF-8. appendPlanningCount keeps
     * the line under it by replacing the tail with an omission count, and planningScanSummary
     * re-checks it at the end.
     */
    static final int MAX_PLANNING_SCAN_SUMMARY_BYTES = 16_384;
    /**
     * Neighbor margin, in chunks, that every prepared scan expands its rectangle by. Both prepare
     * methods refuse a policy whose required margin is larger than this, and the same value is
     * passed twice to the projection proof in the runtime resolve.
     */
    static final int MATERIALIZATION_NEIGHBOR_MARGIN = 1;

    /**
     * Nesting depth allowed in an encoded placement before canonicalization throws. The top-level
     * object counts as depth 0.
     */
    private static final int MAX_JSON_DEPTH = 32;
    /**
     * Total JSON nodes, objects, arrays and primitives alike, that appendCanonical visits across
     * one placement before it throws.
     */
    private static final int MAX_JSON_NODES = 100_000;
    /**
     * Limit on the canonical placement JSON. appendCanonical checks it cheaply against the
     * builder's char count, and canonicalJson checks it again against the UTF-8 byte count.
     */
    private static final int MAX_CANONICAL_JSON_BYTES = 1_048_576;
    /**
     * Read limit for the city-aware placement class file while it is being hashed, so an oversized
     * resource stops the stream loop early instead of being read to the end.
     */
    private static final int MAX_PLACEMENT_CLASS_BYTES = 64 * 1024;
    /**
     * Name of the private static field in Lost Cities' Config that holds the raw avoided-structure
     * list, read by reflection because it is not public.
     */
    private static final String AVOID_STRUCTURES_FIELD = "AVOID_STRUCTURES";
    /**
     * Fully qualified runtime class name compared by string at every branch that treats a
     * placement as city-aware. That placement is the only kind that carries reservation geometry.
     */
    static final String CITY_AWARE_RANDOM_SPREAD_CLASS_NAME =
            "de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement";
    /**
     * Codec type that the encoded JSON of the city-aware placement must report. A class and codec
     * that do not pair fail closed.
     */
    static final String CITY_AWARE_RANDOM_SPREAD_CODEC_ID = "b7_settlements:city_aware_random_spread";
    static final String RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME =
            "net.mcreator.radiotowers.worldgen.ClearGroundRandomSpreadPlacement";
    static final String RADIO_TOWERS_RANDOM_SPREAD_CODEC_ID = "radiotowers:clear_ground_random_spread";
    static final String CITY_AWARE_RANDOM_SPREAD_CLASS_SHA256 =
            "084849f1324b0c059170d2186a599b6a5674a2cb609fb2ace2a44a92d2f32072";
    /**
     * Exact class-file length that must accompany the digest match. Both must match, so a resource
     * that is longer or shorter is rejected even before the hash is compared.
     */
    private static final int CITY_AWARE_RANDOM_SPREAD_CLASS_BYTES = 15_836;
    /**
     * Cache of the one class object that already passed the full class-byte and ABI verification.
     * It is volatile so that the unsynchronized first check of the double-checked lock sees a
     * fully published value.
     */
    private static volatile Class<?> verifiedCityAwareRandomSpreadClass;
    private static volatile Class<?> verifiedRadioTowersRandomSpreadClass;

    // Cold-capture caches keyed by their exact derivation inputs; a closing probe clears only the
    // entry bound to its own snapshot.
    private static GeometryCache reservationGeometryCache;
    /**
     * Latest surface-biome snapshot and the weakly held sources it was derived from. It is read
     * and replaced only inside static synchronized methods, so it shares the class monitor with
     * the ABI verification locks.
     */
    private static SurfaceBiomeEligibilityCache surfaceBiomeEligibilityCache;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds static members only, so no instance can be created.
     */
    private PotentialStructureStartGuard() {
    }

    /**
     * Outcome of check. CLEAR is the only status that lets materialization proceed. FAIL_CLOSED
     * carries the exception class and message whenever resolution or scanning threw.
     */
    public enum Status {
        CLEAR,
        POTENTIAL_START,
        POLICY_ROOT_MISMATCH,
        INSUFFICIENT_NEIGHBOR_MARGIN,
        FAIL_CLOSED
    }

    /** Generator-bound policy used to bind prepare-time and materialization-time rules. */
    public record PolicyPin(String rootHashSha256) {
        /**
         * A pin is usable only as exactly 64 lowercase hex digits, so two pins of the same root
         * always compare equal as strings in the equals checks of prepare and check.
         */
        public PolicyPin {
            Objects.requireNonNull(rootHashSha256, "policy root hash");
            // The length is tested first, so a string of the wrong size never reaches parseHex.
            if (rootHashSha256.length() != 64) {
                throw new IllegalArgumentException("Policy root hash must contain 64 hex digits");
            }
            try {
                HexFormat hex = HexFormat.of();
                // parseHex accepts uppercase digits, so the value is formatted back and compared.
                // For example, "AB…" parses, formats as "ab…", differs, and throws. That inner
                // throw is caught below and rewrapped with the generic message and the cause
                // attached.
                byte[] bytes = hex.parseHex(rootHashSha256);
                if (!hex.formatHex(bytes).equals(rootHashSha256)) {
                    throw new IllegalArgumentException("Policy root hash must be lowercase canonical hex");
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid policy SHA-256 root hash", e);
            }
        }
    }

    /**
     * Only status and detail are required. effectiveRootHashSha256 may be null, which happens for
     * FAIL_CLOSED when check received a null pin.
     */
    public record Decision(Status status, String effectiveRootHashSha256, String detail) {
        public Decision {
            status = Objects.requireNonNull(status, "guard status");
            detail = Objects.requireNonNull(detail, "guard detail");
        }

        /**
         * Every status other than CLEAR, including POLICY_ROOT_MISMATCH and FAIL_CLOSED, blocks
         * materialization.
         */
        public boolean allowsMaterialization() {
            return status == Status.CLEAR;
        }
    }

    /**
     * Plain copy of the Lost Cities values read in one pass. Record equality lets resolve compare
     * a second read with the first, to detect a change during capture.
     */
    private record LostCitiesConfigSnapshot(
            List<String> configuredAvoidedIds,
            boolean avoidVillages,
            boolean avoidStructuresAdjacent,
            boolean avoidVillagesAdjacent) {
    }

    /**
     * One structure set that has at least one avoided member, together with its live placement. It
     * also carries the reservation geometry that applies only to city-aware placements, and the
     * proofs the runtime resolve adds.
     */
    private record ResolvedPlacement(
            String structureSetId,
            PotentialStructureStartGuardCore.PlacementKind kind,
            StructurePlacement placement,
            List<String> structureMemberIds,
            String reservationStructureId,
            int reservationHorizontalRadiusBlocks,
            int reservationClearanceBlocks,
            boolean reservationSuppressionProven,
            PotentialStructureStartGuardCore.BlockEnvelope certifiedPhysicalEnvelope) {
        /**
         * The rules enforced below are: members are non-empty and non-null; a reservation ID is
         * present exactly when the runtime class is the city-aware one; a proven suppression needs
         * an envelope; and non-city-aware placements carry zeros, false and null.
         */
        private ResolvedPlacement {
            Objects.requireNonNull(structureSetId, "structure-set ID");
            Objects.requireNonNull(kind, "placement kind");
            Objects.requireNonNull(placement, "structure placement");
            // Copied so that later changes to the caller's list cannot alter a constructed
            // placement. The copy throws on null elements before the explicit check below runs.
            structureMemberIds = List.copyOf(Objects.requireNonNull(structureMemberIds, "structure member IDs"));
            if (structureMemberIds.isEmpty() || structureMemberIds.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Resolved placement has no complete structure-member identity");
            }
            // City-awareness is derived twice, once from the presence of a reservation ID and once
            // from the placement's class name. A mismatch in either direction throws, so
            // isCityAware can later rely on the ID alone.
            boolean cityAware = reservationStructureId != null;
            boolean cityAwareRuntime = CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placement.getClass().getName());
            if (cityAware != cityAwareRuntime) {
                throw new IllegalArgumentException(
                        "Reservation geometry differs from placement runtime type");
            }
            // The distances must lie within 0..4096. A placement marked proven must also carry the
            // physical envelope that recordRetainedPotentialStart and the projection proof rely
            // on.
            if (cityAware) {
                requireCanonicalIdentifier(reservationStructureId, "reservation structure ID");
                requireReservationDistance(reservationHorizontalRadiusBlocks, "horizontal radius");
                requireReservationDistance(reservationClearanceBlocks, "clearance");
                if (reservationSuppressionProven && certifiedPhysicalEnvelope == null) {
                    throw new IllegalArgumentException(
                            "Reservation-safe geometry lacks its exact physical envelope");
                }
            } else if (reservationHorizontalRadiusBlocks != 0
                    || reservationClearanceBlocks != 0
                    || reservationSuppressionProven
                    || certifiedPhysicalEnvelope != null) {
                throw new IllegalArgumentException("Non-reservation placement carries reservation geometry");
            }
        }

        /**
         * Equivalent to the runtime class being the city-aware placement, because the constructor
         * ties the two together.
         */
        boolean isCityAware() {
            return reservationStructureId != null;
        }

        boolean hasCertifiedPhysicalEnvelope() {
            return certifiedPhysicalEnvelope != null;
        }
    }

    /** Resolved policy with its bound roots and optional runtime snapshots. */
    private record ResolvedPolicy(
            PotentialStructureStartGuardCore.PolicyIdentity identity,
            List<ResolvedPlacement> placements,
            String reservationCapabilityRootSha256,
            String reservationGeometryRootSha256,
            DtcSinglePieceReservationGeometry.Snapshot reservationGeometrySnapshot,
            String surfaceBiomeEligibilityRootSha256,
            DtcNativeSurfaceBiomeEligibility.Snapshot surfaceBiomeEligibilitySnapshot,
            String rawRootHashSha256,
            String rootHashSha256) {
        /**
         * A root and its snapshot must both be present or both absent, so the cache-clearing
         * methods can treat a null snapshot as "nothing bound". The raw and effective roots must
         * always be canonical hex.
         */
        private ResolvedPolicy {
            Objects.requireNonNull(identity, "policy identity");
            placements = List.copyOf(Objects.requireNonNull(placements, "resolved placements"));
            // The geometry root is not format-checked here; the runtime resolve validates it
            // before it builds this record.
            if ((reservationGeometryRootSha256 == null) != (reservationGeometrySnapshot == null)) {
                throw new IllegalArgumentException(
                        "Reservation geometry root and snapshot must be bound together");
            }
            if ((surfaceBiomeEligibilityRootSha256 == null)
                    != (surfaceBiomeEligibilitySnapshot == null)) {
                throw new IllegalArgumentException(
                        "Surface-biome eligibility root and snapshot must be bound together");
            }
            if (surfaceBiomeEligibilityRootSha256 != null) {
                requireCanonicalSha256(
                        surfaceBiomeEligibilityRootSha256,
                        "surface-biome eligibility root");
            }
            requireCanonicalSha256(rawRootHashSha256, "raw policy root");
            requireCanonicalSha256(rootHashSha256, "effective policy root");
        }
    }

    /** Bound geometry-derivation input; the capture boundary rejects any replaced source. */
    private record GeometryCache(
            WeakReference<Object> resourceManager,
            WeakReference<HolderLookup.Provider> registryLookup,
            WeakReference<ChunkGeneratorStructureState> structureState,
            String rawPolicyRootSha256,
            DtcSinglePieceReservationGeometry.Snapshot snapshot) {
    }

    /** Retains the exact dependencies of an immutable surface-biome eligibility snapshot. */
    private record SurfaceBiomeEligibilityCache(
            WeakReference<ServerLevel> level,
            WeakReference<Object> resourceManager,
            WeakReference<HolderLookup.Provider> registryLookup,
            WeakReference<ChunkGeneratorStructureState> structureState,
            WeakReference<Object> generator,
            WeakReference<Object> biomeSource,
            WeakReference<Object> randomState,
            WeakReference<Object> climateSampler,
            Map<String, WeakReference<Structure>> structures,
            String basePolicyRootSha256,
            DtcNativeSurfaceBiomeEligibility.Snapshot snapshot) {
    }

    /**
     * Pin computed without any runtime snapshot, so it matches only the root that
     * prepare(provider, structureState) and check recompute. The runtime pin also includes a
     * surface-biome binding, which gives it a different root.
     */
    public static PolicyPin pin(HolderLookup.Provider provider, ChunkGeneratorStructureState structureState) {
        return new PolicyPin(resolve(provider, structureState).rootHashSha256());
    }

    /**
     * Pin for the runtime path. It captures reservation geometry and surface-biome snapshots, so
     * it must be called on the server thread with the exact Overworld, as the runtime resolve
     * enforces.
     */
    public static PolicyPin pin(ServerLevel level) {
        return new PolicyPin(resolve(Objects.requireNonNull(level, "server level")).rootHashSha256());
    }

    /** Prepares a probe for the pinned policy without runtime reservation or biome adapters. */
    public static PotentialStructureConflictProbe prepare(
            HolderLookup.Provider provider, ChunkGeneratorStructureState structureState, PolicyPin pin) {
        // The policy is resolved again, not reused from the pin, so any change to the config or
        // registries between pinning and preparing appears as a root mismatch.
        Objects.requireNonNull(pin, "pinned policy");
        ResolvedPolicy resolved = resolve(provider, structureState);
        if (!pin.rootHashSha256().equals(resolved.rootHashSha256())) {
            throw new IllegalStateException("Potential-structure-start policy changed before probe preparation");
        }
        // A scan always expands by MATERIALIZATION_NEIGHBOR_MARGIN, so a policy that needs a wider
        // margin cannot be served. For example, an identity requiring 2 against the fixed 1 throws
        // here.
        if (MATERIALIZATION_NEIGHBOR_MARGIN < resolved.identity().requiredNeighborMargin()) {
            throw new IllegalStateException(
                    "Prepared conflict probe margin is below Lost Cities' effective minimum");
        }
        // Without reservations or a forecast, requiresCapitalPlanningView is false, so this probe
        // serves as its own planning view.
        return new PreparedProbe(structureState, resolved, null, null, null);
    }

    /** Runtime probe for the server Overworld with its reservation, biome and mineshaft adapters. */
    public static PotentialStructureConflictProbe prepare(ServerLevel level, PolicyPin pin) {
        // The order of the checks matters: the Overworld check and the server-thread check inside
        // resolve both come before any adapter opens, so a rejected call leaves nothing to close.
        ServerLevel runtimeLevel = Objects.requireNonNull(level, "server level");
        Objects.requireNonNull(pin, "pinned policy");
        // Compared by reference, so any other dimension, or a stale level object, is rejected.
        if (runtimeLevel.getServer().overworld() != runtimeLevel) {
            throw new IllegalArgumentException(
                    "Capital reservation probe requires the exact server Overworld");
        }
        // Read before resolve. This is the same state that resolve reads, and the probe and the
        // reservation adapter are built on it.
        ChunkGeneratorStructureState structureState = runtimeLevel.getChunkSource().getGeneratorState();
        ResolvedPolicy resolved = resolve(runtimeLevel);
        if (!pin.rootHashSha256().equals(resolved.rootHashSha256())) {
            throw new IllegalStateException("Potential-structure-start policy changed before runtime preparation");
        }
        if (MATERIALIZATION_NEIGHBOR_MARGIN < resolved.identity().requiredNeighborMargin()) {
            throw new IllegalStateException(
                    "Prepared conflict probe margin is below Lost Cities' effective minimum");
        }
        // Both start as null, so the catch block closes only the adapters that were actually
        // opened before the failure.
        DtcNativeSurfaceBiomeEligibility surfaceBiomes = null;
        DtcSettlementsCityReservations reservations = null;
        try {
            // The runtime resolve always binds a biome snapshot. This guard keeps a provider-only
            // policy from reaching the runtime constructor.
            if (resolved.surfaceBiomeEligibilitySnapshot() == null) {
                throw new IllegalStateException(
                        "Runtime structure policy has no bound surface-biome snapshot");
            }
            surfaceBiomes = DtcNativeSurfaceBiomeEligibility.prepare(
                    runtimeLevel,
                    resolved.surfaceBiomeEligibilitySnapshot());
            if (!resolved.surfaceBiomeEligibilityRootSha256().equals(
                    resolved.surfaceBiomeEligibilitySnapshot().rootSha256())) {
                throw new IllegalStateException(
                        "Prepared surface-biome eligibility differs from the policy root");
            }
            // A reservation adapter is opened only when some placement is city-aware. The
            // capability root is then re-read to confirm it did not change between resolve and
            // prepare.
            if (resolved.reservationCapabilityRootSha256() != null) {
                reservations = DtcSettlementsCityReservations.prepare(runtimeLevel.getServer(), structureState);
                if (!resolved.reservationCapabilityRootSha256().equals(
                        DtcSettlementsCityReservations.capabilityRootSha256())) {
                    throw new IllegalStateException(
                            "Settlements reservation capability changed during preparation");
                }
            }
            // The constructor builds the planning view immediately, because the forecast is always
            // non-null here.
            return new PreparedProbe(
                    structureState,
                    resolved,
                    reservations,
                    surfaceBiomes,
                    new MineshaftInterventionForecast(runtimeLevel, structureState));
        } catch (RuntimeException | Error failure) {
            // Adapters are closed in reverse order of opening. A close failure is attached to the
            // original failure as suppressed, so the root cause is still the exception thrown.
            if (reservations != null) {
                try {
                    reservations.close();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            if (surfaceBiomes != null) {
                try {
                    surfaceBiomes.close();
                } catch (RuntimeException | Error closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            // Drops the cached biome snapshot only if it is still the one this failed preparation
            // resolved. The reservation-geometry cache entry is left in place on this path.
            clearSurfaceBiomeEligibilityCache(structureState, resolved);
            throw failure;
        }
    }

    /**
     * One-shot guard that never throws a RuntimeException or LinkageError. It maps those to
     * FAIL_CLOSED and reports the first potential start it finds in structure-set order as
     * POTENTIAL_START.
     */
    public static Decision check(
            HolderLookup.Provider provider,
            ChunkGeneratorStructureState structureState,
            PotentialStructureStartGuardCore.Footprint footprint,
            int requiredNeighborMargin,
            PolicyPin pin) {
        // Captured before the try, so a FAIL_CLOSED decision reports the pin's root, or null when
        // the pin itself was missing.
        String currentRoot = pin == null ? null : pin.rootHashSha256();
        try {
            Objects.requireNonNull(pin, "pinned policy");
            ResolvedPolicy resolved = resolve(provider, structureState);
            if (!pin.rootHashSha256().equals(resolved.rootHashSha256())) {
                return new Decision(Status.POLICY_ROOT_MISMATCH, resolved.rootHashSha256(),
                        "Effective avoided-structure policy or placement identity changed");
            }
            // The caller's margin may exceed the policy minimum. For example, 3 against 1 passes
            // and scans a wider ring, while 0 against 1 returns INSUFFICIENT_NEIGHBOR_MARGIN
            // without scanning.
            int effectiveMargin = resolved.identity().requiredNeighborMargin();
            if (requiredNeighborMargin < effectiveMargin) {
                return new Decision(Status.INSUFFICIENT_NEIGHBOR_MARGIN, resolved.rootHashSha256(),
                        "Neighbor margin " + requiredNeighborMargin
                                + " is below Lost Cities' effective minimum " + effectiveMargin);
            }
            // A null footprint throws NullPointerException inside the try, so it becomes
            // FAIL_CLOSED rather than escaping.
            PotentialStructureStartGuardCore.ScanBounds bounds = PotentialStructureStartGuardCore.scanBounds(
                    Objects.requireNonNull(footprint, "footprint"), requiredNeighborMargin);

            // Placements come sorted by structure-set ID, and each returns its lowest chunk first,
            // so the reported start is deterministic for a given policy.
            for (ResolvedPlacement resolvedPlacement : resolved.placements()) {
                Optional<ChunkPos> potentialStart = firstPotentialStart(
                        structureState, resolvedPlacement, bounds, null, false, false);
                if (potentialStart.isPresent()) {
                    ChunkPos start = potentialStart.orElseThrow();
                    return new Decision(Status.POTENTIAL_START, resolved.rootHashSha256(),
                            "Potential " + resolvedPlacement.kind().id() + " start for "
                                    + resolvedPlacement.structureSetId() + " at chunk " + start.x + ","
                                    + start.z);
                }
            }
            return new Decision(Status.CLEAR, resolved.rootHashSha256(),
                    "No avoided placement candidate in expanded footprint");
        } catch (RuntimeException | LinkageError e) {
            // The detail string is the exception's simple class name plus its message, with a
            // fixed fallback when the message is null.
            return new Decision(Status.FAIL_CLOSED, currentRoot,
                    e.getClass().getSimpleName() + ": "
                            + Objects.toString(e.getMessage(), "guard resolution failed"));
        }
    }

    /**
     * Returns the first retained start, lowest x and then lowest z. check always passes null
     * adapters with planning and publication off, so city-aware starts are kept without the
     * reservation query ever running.
     */
    private static Optional<ChunkPos> firstPotentialStart(
            ChunkGeneratorStructureState structureState,
            ResolvedPlacement resolvedPlacement,
            PotentialStructureStartGuardCore.ScanBounds bounds,
            DtcSettlementsCityReservations reservations,
            boolean capitalPlanningOnly,
            boolean reservationLedgerPublished) {
        StructurePlacement placement = resolvedPlacement.placement();
        // Both the kind and the actual instance type must agree. A mismatch falls through to the
        // fail-closed throw at the end.
        if (resolvedPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && placement instanceof RandomSpreadStructurePlacement randomSpread) {
            long seed = structureState.getLevelSeed();
            // Long counters keep the loop finite when a bound is Integer.MAX_VALUE. An int x++
            // would wrap and x <= max would stay true forever.
            for (long x = bounds.minChunkX(); x <= bounds.maxChunkX(); x++) {
                for (long z = bounds.minChunkZ(); z <= bounds.maxChunkZ(); z++) {
                    int chunkX = (int) x;
                    int chunkZ = (int) z;
                    ChunkPos potentialStart = randomSpread.getPotentialStructureChunk(seed, chunkX, chunkZ);
                    // A chunk is a start candidate only when the lattice maps it to itself. For
                    // example, the lattice might return (4,7) for every chunk of its cell, so only
                    // chunk (4,7) counts. It then must pass the frequency filter and the retention
                    // rules.
                    if (potentialStart.x == chunkX && potentialStart.z == chunkZ
                            && passesBoundFrequencyFilter(placement, chunkX, chunkZ, seed)
                            && retainPotentialStart(
                                    resolvedPlacement,
                                    potentialStart,
                                    reservations,
                                    null,
                                    capitalPlanningOnly,
                                    reservationLedgerPublished)) {
                        return Optional.of(potentialStart);
                    }
                }
            }
            return Optional.empty();
        }
        // Ring positions are finite and precomputed, so they are filtered against the bounds
        // instead of iterating every chunk of the rectangle.
        if (resolvedPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && placement instanceof ConcentricRingsStructurePlacement rings) {
            // A null list means the generator state has no positions for this placement. That is
            // treated as an error rather than as an empty result.
            List<ChunkPos> ringPositions = structureState.getRingPositionsFor(rings);
            if (ringPositions == null) {
                throw new IllegalStateException(
                        "Concentric-ring positions are unavailable for " + resolvedPlacement.structureSetId());
            }
            long seed = structureState.getLevelSeed();
            // The minimum under the x-then-z comparator matches the iteration order of the
            // random-spread branch, so both kinds report the same "first" start.
            return ringPositions.stream()
                    .filter(position -> bounds.contains(position.x, position.z))
                    .filter(position -> passesBoundFrequencyFilter(placement, position.x, position.z, seed))
                    .filter(position -> retainPotentialStart(
                            resolvedPlacement,
                            position,
                            reservations,
                            null,
                            capitalPlanningOnly,
                            reservationLedgerPublished))
                    .min(Comparator.comparingInt((ChunkPos position) -> position.x)
                            .thenComparingInt(position -> position.z));
        }
        // Reached when the stored kind and the live placement type no longer match, for example a
        // random-spread kind whose placement is not a RandomSpreadStructurePlacement.
        throw new IllegalStateException("Resolved placement changed type (fail closed): "
                + placement.getClass().getName());
    }

    /**
     * Same enumeration as firstPotentialStart, but it visits every candidate, routes each retained
     * start into one of the three output collections, and returns how many starts this placement
     * retained, duplicates included.
     */
    private static int collectPotentialStarts(
            ChunkGeneratorStructureState structureState,
            ResolvedPlacement resolvedPlacement,
            PotentialStructureStartGuardCore.ScanBounds bounds,
            Set<PotentialStructureConflictProbe.Chunk> plainPotentialStarts,
            Set<PotentialStructureConflictProbe.Chunk> reservationProvenStarts,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopes,
            DtcSettlementsCityReservations reservations,
            DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
            boolean capitalPlanningOnly,
            boolean reservationLedgerPublished) {
        // addExact turns an overflow into an ArithmeticException instead of a wrapped, negative
        // count.
        int retained = 0;
        StructurePlacement placement = resolvedPlacement.placement();
        if (resolvedPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && placement instanceof RandomSpreadStructurePlacement randomSpread) {
            long seed = structureState.getLevelSeed();
            for (long x = bounds.minChunkX(); x <= bounds.maxChunkX(); x++) {
                for (long z = bounds.minChunkZ(); z <= bounds.maxChunkZ(); z++) {
                    int chunkX = (int) x;
                    int chunkZ = (int) z;
                    ChunkPos potentialStart = randomSpread.getPotentialStructureChunk(seed, chunkX, chunkZ);
                    if (potentialStart.x == chunkX && potentialStart.z == chunkZ
                            && passesBoundFrequencyFilter(placement, chunkX, chunkZ, seed)
                            && retainPotentialStart(
                                    resolvedPlacement,
                                    potentialStart,
                                    reservations,
                                    surfaceBiomeEligibility,
                                    capitalPlanningOnly,
                                    reservationLedgerPublished)) {
                        recordRetainedPotentialStart(
                                resolvedPlacement,
                                potentialStart,
                                plainPotentialStarts,
                                reservationProvenStarts,
                                physicalEnvelopes);
                        // Counts retained starts even when the target set already held the chunk,
                        // so the diagnostic counts can exceed the number of unique chunks.
                        retained = Math.addExact(retained, 1);
                    }
                }
            }
            return retained;
        }
        if (resolvedPlacement.kind() == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && placement instanceof ConcentricRingsStructurePlacement rings) {
            List<ChunkPos> ringPositions = structureState.getRingPositionsFor(rings);
            if (ringPositions == null) {
                throw new IllegalStateException(
                        "Concentric-ring positions are unavailable for " + resolvedPlacement.structureSetId());
            }
            long seed = structureState.getLevelSeed();
            // Unlike the random-spread branch, every ring position is tested, not just those in
            // the rectangle's chunk order, and the retained count follows list order.
            for (ChunkPos position : ringPositions) {
                if (bounds.contains(position.x, position.z)
                        && passesBoundFrequencyFilter(placement, position.x, position.z, seed)
                        && retainPotentialStart(
                                resolvedPlacement,
                                position,
                                reservations,
                                surfaceBiomeEligibility,
                                capitalPlanningOnly,
                                reservationLedgerPublished)) {
                    recordRetainedPotentialStart(
                            resolvedPlacement,
                            position,
                            plainPotentialStarts,
                            reservationProvenStarts,
                            physicalEnvelopes);
                    retained = Math.addExact(retained, 1);
                }
            }
            return retained;
        }
        throw new IllegalStateException(
                "Resolved placement changed type (fail closed): " + placement.getClass().getName());
    }

    /**
     * Routes a retained start to the reservation-proven set, to a certified physical envelope placed
     * at the locate position, or to the plain start set.
     */
    private static void recordRetainedPotentialStart(
            ResolvedPlacement resolvedPlacement,
            ChunkPos potentialStart,
            Set<PotentialStructureConflictProbe.Chunk> plainPotentialStarts,
            Set<PotentialStructureConflictProbe.Chunk> reservationProvenStarts,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopes) {
        // The routing order is the rule: proven suppression wins over an envelope, and an envelope
        // wins over a plain start. A placement that is both proven and enveloped therefore lands
        // only in the proven set.
        Objects.requireNonNull(resolvedPlacement, "resolved placement");
        Objects.requireNonNull(potentialStart, "potential start");
        // Proven starts are kept as chunks so that the projection can later drop those covered by
        // the published reservation mask.
        if (resolvedPlacement.reservationSuppressionProven()) {
            reservationProvenStarts.add(new PotentialStructureConflictProbe.Chunk(
                    potentialStart.x,
                    potentialStart.z));
            return;
        }
        // The envelope is placed at the block locate position, not the chunk corner, so the
        // projection uses the certified physical extent rather than a chunk-centered radius.
        if (resolvedPlacement.hasCertifiedPhysicalEnvelope()) {
            BlockPos locate = resolvedPlacement.placement().getLocatePos(potentialStart);
            physicalEnvelopes.add(PotentialStructureStartGuardCore.placeBlockEnvelope(
                    locate.getX(),
                    locate.getZ(),
                    resolvedPlacement.certifiedPhysicalEnvelope()));
            return;
        }
        plainPotentialStarts.add(new PotentialStructureConflictProbe.Chunk(
                potentialStart.x,
                potentialStart.z));
    }

    /**
     * Produces one bounded structure-set diagnostic line for a planning scan. It is a pure projection
     * over scan results and is only logged.
     */
    static String planningScanSummary(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            String policyRootHashSha256,
            Map<String, Integer> generalCounts,
            Map<String, Integer> physicalCounts,
            Map<String, Integer> certifiedCounts,
            int plainCandidates,
            int certifiedPhysicalEnvelopes,
            int reservationProvenCandidates,
            int blockedCertifiedCandidates,
            DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomeCounters) {
        // Each map is copied into a TreeMap so records come out sorted by set ID within each
        // category, which keeps the line stable between runs.
        PotentialStructureConflictProbe.Rectangle requested = Objects.requireNonNull(
                requestedChunks,
                "requested chunks");
        String policyRoot = requireCanonicalSha256(policyRootHashSha256, "planning-scan policy root");
        TreeMap<String, Integer> general = new TreeMap<>(Objects.requireNonNull(
                generalCounts,
                "general planning-scan counts"));
        TreeMap<String, Integer> physical = new TreeMap<>(Objects.requireNonNull(
                physicalCounts,
                "physical planning-scan counts"));
        TreeMap<String, Integer> certified = new TreeMap<>(Objects.requireNonNull(
                certifiedCounts,
                "certified planning-scan counts"));
        DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomes = Objects.requireNonNull(
                surfaceBiomeCounters,
                "planning-scan biome counters");
        // The header comes first and has no bound of its own. Only the per-set records are
        // trimmed, and the final byte check catches a header that is too long.
        StringBuilder summary = new StringBuilder(1_024)
                .append("DTC_STRUCTURE_PLANNING_SCAN root=").append(policyRoot)
                .append(" request=")
                .append(requested.minX()).append(',').append(requested.minZ()).append("..")
                .append(requested.maxX()).append(',').append(requested.maxZ())
                .append(" general_unique=").append(plainCandidates)
                .append(" physical_envelopes=").append(certifiedPhysicalEnvelopes)
                .append(" certified_unique=").append(reservationProvenCandidates)
                .append(" blocked=").append(blockedCertifiedCandidates)
                .append(" biome_requests=").append(surfaceBiomes.requests())
                .append(" biome_hits=").append(surfaceBiomes.cacheHits())
                .append(" biome_misses=").append(surfaceBiomes.cacheMisses())
                .append(" biome_prepared=").append(surfaceBiomes.preparedColumns())
                .append(" biome_samples=").append(surfaceBiomes.biomeSamples())
                .append(" biome_ordinary_miss_retains=")
                .append(surfaceBiomes.ordinaryMissRetains())
                .append(" biome_budget_retains=").append(surfaceBiomes.budgetRetains())
                .append(" biome_unsupported_retains=")
                .append(surfaceBiomes.unsupportedRetains())
                .append(" sets=[");
        // Counts the records across all three categories so each omission suffix can state how
        // many were left out, the current one included.
        int totalEntries = Math.addExact(
                Math.addExact(general.size(), physical.size()),
                certified.size());
        // Once a record does not fit, emitted jumps to the total, which stops the later category
        // loops from appending anything.
        int emitted = 0;
        for (Map.Entry<String, Integer> entry : general.entrySet()) {
            if (!appendPlanningCount(summary, "general", entry, totalEntries - emitted)) {
                emitted = totalEntries;
                break;
            }
            emitted++;
        }
        // The loops run strictly in the order general, physical, certified, so trimming always
        // removes the tail of the certified records first.
        if (emitted < totalEntries) {
            for (Map.Entry<String, Integer> entry : physical.entrySet()) {
                if (!appendPlanningCount(summary, "physical", entry, totalEntries - emitted)) {
                    emitted = totalEntries;
                    break;
                }
                emitted++;
            }
        }
        if (emitted < totalEntries) {
            for (Map.Entry<String, Integer> entry : certified.entrySet()) {
                if (!appendPlanningCount(summary, "certified", entry, totalEntries - emitted)) {
                    emitted = totalEntries;
                    break;
                }
                emitted++;
            }
        }
        summary.append(']');
        String diagnostic = summary.toString();
        // Records are budgeted in appendPlanningCount; this last measurement also covers a header
        // that exceeded the limit by itself.
        if (diagnostic.getBytes(StandardCharsets.UTF_8).length
                > MAX_PLANNING_SCAN_SUMMARY_BYTES) {
            // Appending is bounded above; this re-checks that invariant.
            throw new IllegalStateException("Planning-scan diagnostic exceeded its byte bound");
        }
        return diagnostic;
    }

    /**
     * Each counter of the scan's biome activity is the after value minus the before value. A
     * regression or an overflow throws rather than producing a negative or wrapped figure.
     */
    private static DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomeCounterDelta(
            DtcNativeSurfaceBiomeEligibility.Counters before,
            DtcNativeSurfaceBiomeEligibility.Counters after) {
        DtcNativeSurfaceBiomeEligibility.Counters requiredBefore = Objects.requireNonNull(
                before,
                "surface-biome counters before scan");
        DtcNativeSurfaceBiomeEligibility.Counters requiredAfter = Objects.requireNonNull(
                after,
                "surface-biome counters after scan");
        // The arguments are built in the record's constructor order. Reordering them would
        // silently mislabel counters in the summary.
        return new DtcNativeSurfaceBiomeEligibility.Counters(
                nonnegativeCounterDelta(
                        requiredBefore.requests(),
                        requiredAfter.requests(),
                        "requests"),
                nonnegativeCounterDelta(
                        requiredBefore.cacheHits(),
                        requiredAfter.cacheHits(),
                        "cache hits"),
                nonnegativeCounterDelta(
                        requiredBefore.cacheMisses(),
                        requiredAfter.cacheMisses(),
                        "cache misses"),
                nonnegativeCounterDelta(
                        requiredBefore.preparedColumns(),
                        requiredAfter.preparedColumns(),
                        "prepared columns"),
                nonnegativeCounterDelta(
                        requiredBefore.biomeSamples(),
                        requiredAfter.biomeSamples(),
                        "biome samples"),
                nonnegativeCounterDelta(
                        requiredBefore.ordinaryMissRetains(),
                        requiredAfter.ordinaryMissRetains(),
                        "ordinary miss retains"),
                nonnegativeCounterDelta(
                        requiredBefore.budgetRetains(),
                        requiredAfter.budgetRetains(),
                        "budget retains"),
                nonnegativeCounterDelta(
                        requiredBefore.unsupportedRetains(),
                        requiredAfter.unsupportedRetains(),
                        "unsupported retains"));
    }

    /**
     * For example, before 10 and after 7 gives -3 and throws. subtractExact additionally throws
     * ArithmeticException when the difference leaves the long range.
     */
    private static long nonnegativeCounterDelta(long before, long after, String counter) {
        long delta = Math.subtractExact(after, before);
        if (delta < 0L) {
            throw new IllegalStateException("Surface-biome " + counter + " counter regressed");
        }
        return delta;
    }

    /** Emits only complete structure-set records; unused suffix capacity is not padded. */
    private static boolean appendPlanningCount(
            StringBuilder summary,
            String kind,
            Map.Entry<String, Integer> entry,
            int remainingEntries) {
        // The count is unboxed from Integer, so a null value throws here instead of printing
        // "null".
        String setId = Objects.requireNonNull(entry.getKey(), "planning-scan structure-set ID");
        int candidateCount = Objects.requireNonNull(entry.getValue(), "planning-scan candidate count");
        // The builder always ends with '[' or a previous record, so the separator can be chosen
        // from the last character alone.
        char previous = summary.charAt(summary.length() - 1);
        String separator = previous == '[' ? "" : ",";
        String record = separator + kind + ":" + setId + "=" + candidateCount;
        // The suffix is reserved whenever a record is appended. A later suffix has a smaller
        // count, so it is never longer and always fits.
        String omission = remainingEntries > 0 ? ",omitted=" + remainingEntries : "";
        // Includes one extra byte for the closing ']'. For example, a 16,350-byte line with a
        // 30-byte record and a 10-byte suffix needs 16,391 bytes and fits, while 16,360 would need
        // 16,401 bytes and the record is dropped.
        int requiredBytes = summary.toString().getBytes(StandardCharsets.UTF_8).length
                + record.getBytes(StandardCharsets.UTF_8).length
                + omission.getBytes(StandardCharsets.UTF_8).length
                + 1;
        // The record is appended only if the line, the record, the reserved suffix and the bracket
        // all fit. Otherwise only the suffix is written and false stops the caller's loops.
        if (requiredBytes <= MAX_PLANNING_SCAN_SUMMARY_BYTES) {
            summary.append(record);
            return true;
        }
        // The suffix carries its own leading comma even after '[', for example "sets=[,omitted=3]"
        // when the first record does not fit.
        summary.append(omission);
        return false;
    }

    /** Applies the placement's additional frequency restriction to the candidate chunk. */
    static boolean passesBoundFrequencyFilter(
            StructurePlacement placement,
            int chunkX,
            int chunkZ,
            long levelSeed) {
        // The verification methods require that both named subtypes inherit this method from
        // StructurePlacement, so it behaves the same for every supported placement.
        return Objects.requireNonNull(placement, "structure placement")
                .applyAdditionalChunkRestrictions(chunkX, chunkZ, levelSeed);
    }

    /**
     * Applies the retention rules in order: the biome pre-gate, the biome eligibility check, then
     * the reservation decision. The reservation query is wrapped in a supplier so it runs only
     * when the decision reaches a published, non-planning, city-aware case.
     */
    private static boolean retainPotentialStart(
            ResolvedPlacement resolvedPlacement,
            ChunkPos potentialStart,
            DtcSettlementsCityReservations reservations,
            DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
            boolean capitalPlanningOnly,
            boolean reservationLedgerPublished) {
        // Short-circuits before the biome query, so proven city-aware starts cost no sampling in
        // the planning view.
        if (!requiresSurfaceBiomeEligibility(
                resolvedPlacement.isCityAware(),
                resolvedPlacement.reservationSuppressionProven(),
                capitalPlanningOnly)) {
            // Proven reservations are dropped in planning without any biome sampling.
            return false;
        }
        // A null eligibility adapter, as in check and in provider-only probes, retains every
        // start.
        if (!retainForSurfaceBiomeEligibility(
                surfaceBiomeEligibility,
                resolvedPlacement.structureMemberIds(),
                potentialStart,
                capitalPlanningOnly)) {
            return false;
        }
        // The supplier requires a reservation adapter. That holds whenever it runs, because a
        // published ledger exists only after publishCapitalReservations, which needs the adapter.
        return retainPotentialStartDecision(
                resolvedPlacement.isCityAware(),
                resolvedPlacement.reservationSuppressionProven(),
                capitalPlanningOnly,
                reservationLedgerPublished,
                () -> {
                    // The adapter's absence is reported as an error rather than as "not blocked",
                    // so a missing adapter cannot let a start through.
                    if (reservations == null) {
                        throw new IllegalStateException(
                                "Published reservation decision has no owned adapter");
                    }
                    // The reservation query receives the block locate position plus this
                    // placement's radius and clearance, the same values stored in its
                    // ResolvedPlacement.
                    BlockPos locatePos = resolvedPlacement.placement().getLocatePos(potentialStart);
                    return reservations.candidateBlocked(
                            resolvedPlacement.reservationStructureId(),
                            locatePos.getX(),
                            locatePos.getZ(),
                            resolvedPlacement.reservationHorizontalRadiusBlocks(),
                            resolvedPlacement.reservationClearanceBlocks());
                });
    }

    /** Only proven city-aware reservations in a planning view skip the biome check. */
    static boolean requiresSurfaceBiomeEligibility(
            boolean cityAware,
            boolean reservationSuppressionProven,
            boolean capitalPlanningOnly) {
        // False only when all three flags hold. For example, (true, true, true) skips sampling,
        // while (true, false, true) still samples.
        return !cityAware || !reservationSuppressionProven || !capitalPlanningOnly;
    }

    /**
     * The member list is copied defensively for the adapter call, and the call receives the
     * planning flag so it can apply its own rules to the planning view.
     */
    static boolean retainForSurfaceBiomeEligibility(
            DtcNativeSurfaceBiomeEligibility eligibility,
            List<String> structureMemberIds,
            ChunkPos potentialStart,
            boolean capitalPlanningOnly) {
        // Null eligibility means no biome restriction, so the start is retained.
        return eligibility == null
                || eligibility.retainPotentialStart(
                        List.copyOf(Objects.requireNonNull(
                                structureMemberIds,
                                "structure member IDs")),
                        Objects.requireNonNull(potentialStart, "candidate chunk"),
                        capitalPlanningOnly);
    }

    /**
     * Decision table: non-city-aware starts are always kept; in planning, a city-aware start is
     * kept unless it is proven; outside planning it is kept until publication, and after
     * publication only if the supplier reports it is not blocked.
     */
    static boolean retainPotentialStartDecision(
            boolean cityAware,
            boolean reservationSuppressionProven,
            boolean capitalPlanningOnly,
            boolean reservationLedgerPublished,
            BooleanSupplier reservationBlocksCandidate) {
        Objects.requireNonNull(reservationBlocksCandidate, "candidate-blocked query");
        // A non-city-aware placement marked proven breaks the ResolvedPlacement rules, so it
        // throws instead of being kept.
        if (!cityAware) {
            if (reservationSuppressionProven) {
                throw new IllegalArgumentException(
                        "Non-reservation placement cannot have proven reservation geometry");
            }
            return true;
        }
        // For example, proven=true gives false and drops the start; proven=false gives true and
        // keeps it. The supplier is never consulted in this branch.
        if (capitalPlanningOnly) {
            // Planning keeps every city-aware start whose suppression is not proven.
            return !reservationSuppressionProven;
        }
        // Before publication every city-aware start is kept; afterwards only unblocked ones.
        if (!reservationLedgerPublished) {
            return true;
        }
        // Only this branch invokes the supplier, and with it the live reservation adapter.
        return !reservationBlocksCandidate.getAsBoolean();
    }

    /**
     * Combines ordinary starts and certified physical envelopes with reservation-proven starts; once
     * reservations are published, proven starts covered by the reservation mask are dropped.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStartsWithReservationMask(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> plainPotentialStarts,
            List<PotentialStructureConflictProbe.Chunk> reservationProvenPotentialStarts,
            int requiredNeighborMargin,
            boolean reservationLedgerPublished,
            Predicate<PotentialStructureConflictProbe.Chunk> reservationMaskCoversChunk) {
        // Overload with no certified envelopes, for callers that track only plain and proven
        // chunks.
        return projectPotentialStartsWithReservationMask(
                requestedChunks,
                plainPotentialStarts,
                reservationProvenPotentialStarts,
                List.of(),
                requiredNeighborMargin,
                reservationLedgerPublished,
                reservationMaskCoversChunk);
    }

    /**
     * Merges the three projections into one sorted, deduplicated, immutable set. The mask
     * predicate runs only for proven starts and only after publication, so an unpublished scan
     * never touches the reservation adapter.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStartsWithReservationMask(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> plainPotentialStarts,
            List<PotentialStructureConflictProbe.Chunk> reservationProvenPotentialStarts,
            List<PotentialStructureStartGuardCore.ChunkEnvelope> certifiedPhysicalEnvelopes,
            int requiredNeighborMargin,
            boolean reservationLedgerPublished,
            Predicate<PotentialStructureConflictProbe.Chunk> reservationMaskCoversChunk) {
        // Checked even when the ledger is unpublished and the predicate will not be called.
        Objects.requireNonNull(reservationMaskCoversChunk, "published reservation-mask query");
        // A TreeSet keeps the union ordered and free of duplicates when the same chunk comes from
        // several sources.
        TreeSet<PotentialStructureConflictProbe.Chunk> combined = new TreeSet<>(
                PotentialStructureStartGuardCore.projectPotentialStarts(
                        requestedChunks,
                        plainPotentialStarts,
                        requiredNeighborMargin));
        // Envelopes are projected exactly at their placed extent rather than as whole starts,
        // under the same requested rectangle and margin.
        combined.addAll(PotentialStructureStartGuardCore.projectExactEnvelopes(
                requestedChunks,
                certifiedPhysicalEnvelopes,
                requiredNeighborMargin));
        // Proven starts are projected first and masked afterward, chunk by chunk, so a partly
        // covered proven start keeps its uncovered chunks.
        for (PotentialStructureConflictProbe.Chunk chunk : PotentialStructureStartGuardCore.projectPotentialStarts(
                requestedChunks,
                reservationProvenPotentialStarts,
                requiredNeighborMargin)) {
            // Before publication no reservation exists, so every projected proven chunk is kept.
            if (reservationLedgerPublished && reservationMaskCoversChunk.test(chunk)) {
                continue;
            }
            combined.add(chunk);
        }
        // The returned set is immutable. Its iteration order is not the TreeSet's order.
        return Set.copyOf(combined);
    }

    /**
     * A separate planning view exists only when reservations or a mine forecast are bound. Without
     * either, the planning view and the root probe would behave the same.
     */
    static boolean requiresCapitalPlanningView(
            boolean reservationCapabilityBound,
            boolean mineForecastBound) {
        return reservationCapabilityBound || mineForecastBound;
    }

    /**
     * Only the root (non-planning) view with a bound reservation adapter may publish. The planning
     * view, and provider-only probes, cannot.
     */
    static boolean grantsCapitalReservationPublication(
            boolean capitalPlanningOnly,
            boolean publicationAdapterBound) {
        return !capitalPlanningOnly && publicationAdapterBound;
    }

    /**
     * Scanner over one pinned, resolved policy. The root instance owns the adapters and the cache
     * bindings, and an optional planning view shares them but differs in the capitalPlanningOnly
     * flag.
     */
    private static final class PreparedProbe implements PotentialStructureConflictProbe {
        /**
         * The generator state whose seed, ring positions and cache keys all scans and cache
         * clearing use.
         */
        private final ChunkGeneratorStructureState structureState;
        private final ResolvedPolicy resolvedPolicy;
        private final DtcSettlementsCityReservations reservations;
        private final DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility;
        private final MineshaftInterventionForecast forecast;

        // One root probe owns the lifecycle. Derived views delegate here, so closing or poisoning
        // either object revokes both.
        private final PreparedProbe resourceOwner;
        /**
         * True only on the view built by the copying constructor. It selects the planning rules in
         * retention, the mine forecast and the debug summary.
         */
        private final boolean capitalPlanningOnly;
        /**
         * Points to the child view on a root probe with adapters, and to itself otherwise,
         * including on the child.
         */
        private final PotentialStructureConflictProbe capitalPlanningView;
        /**
         * Read and written only on the owner. Once set by a successful publish it is never
         * cleared, and scans on either view then apply the reservation mask.
         */
        private volatile boolean reservationLedgerPublished;
        /**
         * Set when a layout mismatch or publish error poisons the owner. Every later requireOpen
         * on either view then throws.
         */
        private volatile boolean failed;
        private volatile boolean closed;
        /**
         * Set only after a close finishes without throwing. A failed close leaves it false, so a
         * later close repeats the cleanup.
         */
        private boolean closeCompleted;

        /**
         * The fields must be assigned before the planning view is created, because the copying
         * constructor reads them from this partly built object.
         */
        private PreparedProbe(
                ChunkGeneratorStructureState structureState,
                ResolvedPolicy resolvedPolicy,
                DtcSettlementsCityReservations reservations,
                DtcNativeSurfaceBiomeEligibility surfaceBiomeEligibility,
                MineshaftInterventionForecast forecast) {
            this.structureState = Objects.requireNonNull(structureState, "structure state");
            this.resolvedPolicy = Objects.requireNonNull(resolvedPolicy, "resolved policy");
            this.reservations = reservations;
            this.surfaceBiomeEligibility = surfaceBiomeEligibility;
            this.forecast = forecast;
            // The root owns itself. That is how close and requireOpen recognise the instance that
            // holds the lifecycle state.
            this.resourceOwner = this;
            this.capitalPlanningOnly = false;
            // The child is created before the two consistency checks below. If a check throws,
            // this probe and its child are both discarded.
            this.capitalPlanningView = PotentialStructureStartGuard.requiresCapitalPlanningView(
                    reservations != null,
                    forecast != null)
                    ? new PreparedProbe(this)
                    : this;
            // A reservation adapter is valid only when the policy bound a capability root, which
            // happens only when some placement is city-aware.
            if (reservations != null && resolvedPolicy.reservationCapabilityRootSha256() == null) {
                throw new IllegalArgumentException(
                        "Reservation adapter differs from the root-bound policy capability");
            }
            // The adapter's presence must mirror the policy's snapshot. Runtime prepare supplies
            // both, and provider-only prepare supplies neither.
            if ((surfaceBiomeEligibility == null)
                    != (resolvedPolicy.surfaceBiomeEligibilitySnapshot() == null)) {
                throw new IllegalArgumentException(
                        "Surface-biome owner differs from the root-bound policy snapshot");
            }
        }

        /**
         * Copies the owner's fields and points resourceOwner at it, so the child holds no
         * lifecycle state of its own.
         */
        private PreparedProbe(PreparedProbe owner) {
            PreparedProbe lifecycleOwner = Objects.requireNonNull(owner, "probe owner");
            this.structureState = lifecycleOwner.structureState;
            this.resolvedPolicy = lifecycleOwner.resolvedPolicy;
            this.reservations = lifecycleOwner.reservations;
            this.surfaceBiomeEligibility = lifecycleOwner.surfaceBiomeEligibility;
            this.forecast = lifecycleOwner.forecast;
            this.resourceOwner = lifecycleOwner;
            // The child is its own planning view, so calling capitalPlanningView on it again
            // returns the same object.
            this.capitalPlanningOnly = true;
            this.capitalPlanningView = this;
        }

        @Override
        public String structurePolicyRootSha256() {
            return resolvedPolicy.rootHashSha256();
        }

        /**
         * Throws if the shared owner was closed or poisoned.
         */
        @Override
        public void requireLive() {
            resourceOwner.requireOpen();
        }

        /**
         * Checks liveness before returning, so a closed probe cannot hand out a usable view.
         */
        @Override
        public PotentialStructureConflictProbe capitalPlanningView() {
            requireOpen();
            return capitalPlanningView;
        }

        @Override
        public boolean isCapitalPlanningOnly() {
            return capitalPlanningOnly;
        }

        /**
         * Always read from the owner, so the child sees the same adapter but is refused by its
         * planning flag.
         */
        @Override
        public boolean canPublishCapitalReservations() {
            return grantsCapitalReservationPublication(
                    capitalPlanningOnly,
                    resourceOwner.reservations != null);
        }

        /**
         * Only the planning view with a bound forecast evaluates mine interventions itself. Every
         * other case uses the interface default.
         */
        @Override
        public MineInterventionResult definiteMineshaftConflict(
                Set<InterventionChunk> selectedChunks,
                int requiredNeighborMargin) {
            PreparedProbe owner = resourceOwner;
            owner.requireOpen();
            // The forecast is cleared when the owner closes, so the liveness check above must come
            // first.
            if (capitalPlanningOnly && owner.forecast != null) {
                return owner.forecast.check(selectedChunks, requiredNeighborMargin);
            }
            return PotentialStructureConflictProbe.super.definiteMineshaftConflict(
                    selectedChunks,
                    requiredNeighborMargin);
        }

        /**
         * Publishes reservations through the owner's adapter. Any mismatch or failure poisons the
         * owner, so neither view can scan afterward with a ledger state that is only partly known.
         */
        @Override
        public void publishCapitalReservations(CapitalSettlementLayout layout) {
            PreparedProbe owner = resourceOwner;
            owner.requireOpen();
            if (!canPublishCapitalReservations()) {
                throw new IllegalStateException(
                        "This probe view cannot publish capital reservations");
            }
            Objects.requireNonNull(layout, "persisted capital settlement layout");
            // The layout must come from this exact policy root. Otherwise the probe is marked
            // failed before anything is published.
            if (!owner.resolvedPolicy.rootHashSha256().equals(layout.structurePolicyRootSha256())) {
                owner.failed = true;
                throw new IllegalArgumentException(
                        "Capital layout differs from the reservation-bound structure policy");
            }
            try {
                DtcSettlementsCityReservations.Publication publication =
                        owner.reservations.publish(layout);
                if (!owner.resolvedPolicy.reservationCapabilityRootSha256().equals(
                        publication.capabilityRootSha256())) {
                    throw new IllegalStateException(
                            "Published reservation capability differs from the policy root");
                }
                // Set only after the capability root is confirmed, so later scans apply the mask
                // only for a verified publication.
                owner.reservationLedgerPublished = true;
            } catch (RuntimeException | Error e) {
                // Poisoning covers failures both in the adapter's publish and in the capability
                // check after it.
                owner.failed = true;
                throw e;
            }
        }

        /**
         * Scans the requested rectangle plus the fixed margin across every placement, projects the
         * starts back onto the rectangle, and returns them with the policy root. The planning view
         * with debug logging also writes a summary line.
         */
        @Override
        public Scan scan(Rectangle requestedChunks) {
            PreparedProbe owner = resourceOwner;
            owner.requireOpen();
            Objects.requireNonNull(requestedChunks, "requested chunks");
            // The footprint is rebuilt from the rectangle, then expanded by
            // MATERIALIZATION_NEIGHBOR_MARGIN, the same margin the projection uses below.
            PotentialStructureStartGuardCore.ScanBounds bounds = PotentialStructureStartGuardCore.scanBounds(
                    new PotentialStructureStartGuardCore.Footprint(
                            requestedChunks.minX(),
                            requestedChunks.minZ(),
                            requestedChunks.maxX(),
                            requestedChunks.maxZ()),
                    MATERIALIZATION_NEIGHBOR_MARGIN);
            // Sorted sets deduplicate starts that several placements produce at the same chunk.
            TreeSet<Chunk> potentialStarts = new TreeSet<>();
            TreeSet<Chunk> reservationProvenPotentialStarts = new TreeSet<>();
            ArrayList<PotentialStructureStartGuardCore.ChunkEnvelope> physicalEnvelopes =
                    new ArrayList<>();
            // Diagnostics run only in the planning view. That view exists only for runtime probes,
            // which always bind surface-biome eligibility, so the counters read below are
            // available.
            boolean diagnostics = capitalPlanningOnly && LOGGER.isDebugEnabled();
            TreeMap<String, Integer> general = diagnostics ? new TreeMap<>() : null;
            TreeMap<String, Integer> physical = diagnostics ? new TreeMap<>() : null;
            TreeMap<String, Integer> certified = diagnostics ? new TreeMap<>() : null;
            // A before snapshot of the biome counters lets the summary report only this scan's
            // activity, not totals across scans.
            DtcNativeSurfaceBiomeEligibility.Counters surfaceBiomeBefore = diagnostics
                    && owner.surfaceBiomeEligibility != null
                    ? owner.surfaceBiomeEligibility.counters()
                    : null;
            // The planning flag comes from this view, but the adapters and the ledger flag are
            // always read from the owner.
            for (ResolvedPlacement resolvedPlacement : resolvedPolicy.placements()) {
                int candidates = collectPotentialStarts(
                        structureState,
                        resolvedPlacement,
                        bounds,
                        potentialStarts,
                        reservationProvenPotentialStarts,
                        physicalEnvelopes,
                        owner.reservations,
                        owner.surfaceBiomeEligibility,
                        capitalPlanningOnly,
                        owner.reservationLedgerPublished);
                // The counts are filed under the same category precedence that
                // recordRetainedPotentialStart routes by: proven first, then envelope, then
                // general.
                if (diagnostics) {
                    (resolvedPlacement.reservationSuppressionProven()
                            ? certified
                            : resolvedPlacement.hasCertifiedPhysicalEnvelope()
                            ? physical
                            : general).put(resolvedPlacement.structureSetId(), candidates);
                }
                // Checked after each placement, so a runaway candidate set stops before
                // projection. Envelopes count as single entries regardless of their size.
                if (Math.addExact(
                        Math.addExact(potentialStarts.size(), reservationProvenPotentialStarts.size()),
                        physicalEnvelopes.size()) > 1_000_000L) {
                    throw new IllegalStateException(
                            "Prepared conflict probe exceeds bounded potential-start count");
                }
            }
            // The collections are copied into immutable lists before projection, so the projection
            // cannot modify the accumulating sets.
            Set<Chunk> starts = PotentialStructureStartGuard.projectPotentialStartsWithReservationMask(
                    requestedChunks,
                    List.copyOf(potentialStarts),
                    List.copyOf(reservationProvenPotentialStarts),
                    List.copyOf(physicalEnvelopes),
                    MATERIALIZATION_NEIGHBOR_MARGIN,
                    owner.reservationLedgerPublished,
                    chunk -> {
                        // Reached only after publication, which requires the adapter. The throw
                        // makes a missing adapter fail instead of silently leaving chunks
                        // unmasked.
                        if (owner.reservations == null) {
                            throw new IllegalStateException(
                                    "Published reservation mask has no owned adapter");
                        }
                        return owner.reservations.coversReservedChunk(chunk.x(), chunk.z());
                    });
            // The counters are read again after projection, because the projection itself never
            // samples biomes.
            if (diagnostics) {
                DtcNativeSurfaceBiomeEligibility.Counters delta =
                        PotentialStructureStartGuard.surfaceBiomeCounterDelta(
                                surfaceBiomeBefore,
                                owner.surfaceBiomeEligibility.counters());
                LOGGER.debug("{}", PotentialStructureStartGuard.planningScanSummary(
                        requestedChunks,
                        resolvedPolicy.rootHashSha256(),
                        general,
                        physical,
                        certified,
                        potentialStarts.size(),
                        physicalEnvelopes.size(),
                        reservationProvenPotentialStarts.size(),
                        starts.size(),
                        delta));
            }
            // The result carries the effective root, so a consumer can bind it to the pin it
            // prepared with.
            return new Scan(requestedChunks, resolvedPolicy.rootHashSha256(), starts);
        }

        /**
         * Synchronized on the receiving view. A child forwards to its owner, which then
         * synchronizes on itself, so both views share one serialized cleanup.
         */
        @Override
        public synchronized void close() {
            // Only the owner holds adapters and cache bindings. Closing the child closes the
            // owner, which also revokes the child through requireOpen.
            PreparedProbe owner = resourceOwner;
            if (owner != this) {
                owner.close();
                return;
            }
            if (closeCompleted) {
                // Already cleaned up; a second close must not clear cache entries that a later
                // preparation may have installed meanwhile.
                return;
            }
            // Set before cleanup, so concurrent scans see the probe as closed even while the
            // adapters are still shutting down.
            closed = true;
            RuntimeException closeFailure = null;
            Error closeError = null;
            try {
                if (reservations != null) {
                    reservations.close();
                }
            } catch (RuntimeException e) {
                closeFailure = e;
            } catch (Error e) {
                closeError = e;
            }
            // The biome adapter is closed even if the reservation close failed. Later failures are
            // attached as suppressed to the first one recorded.
            try {
                if (surfaceBiomeEligibility != null) {
                    surfaceBiomeEligibility.close();
                }
            } catch (RuntimeException e) {
                if (closeFailure != null) {
                    closeFailure.addSuppressed(e);
                } else if (closeError != null) {
                    closeError.addSuppressed(e);
                } else {
                    closeFailure = e;
                }
            } catch (Error e) {
                if (closeFailure != null) {
                    closeFailure.addSuppressed(e);
                } else if (closeError != null) {
                    closeError.addSuppressed(e);
                } else {
                    closeError = e;
                }
            } finally {
                // Runs in finally, so the forecast and the cache entries are released even when an
                // adapter close throws an Error.
                if (forecast != null) {
                    forecast.clear();
                }
                // Drop the cache entries that are bound to this probe's snapshots.
                clearReservationGeometryCache(structureState, resolvedPolicy);
                clearSurfaceBiomeEligibilityCache(structureState, resolvedPolicy);
            }
            // An Error takes precedence over a RuntimeException. Either one leaves closeCompleted
            // false, so calling close again retries the adapter closes.
            if (closeError != null) {
                throw closeError;
            }
            if (closeFailure != null) {
                throw closeFailure;
            }
            // Reached only when every step succeeded. Later calls then return early.
            closeCompleted = true;
        }

        /**
         * Both flags live on the owner, so either view fails the same way once the shared
         * lifecycle has ended.
         */
        private void requireOpen() {
            PreparedProbe owner = resourceOwner;
            if (owner.closed) {
                throw new IllegalStateException("Potential-structure probe is closed");
            }
            if (owner.failed) {
                throw new IllegalStateException("Potential-structure probe previously failed");
            }
        }
    }

    /**
     * Builds the base policy. It reads the configured IDs, expands them through the registries,
     * adds village-tagged and surface-step structures, and keeps only structure sets with an
     * avoided member. It then hashes the identity and binds the capability root when any placement
     * is city-aware.
     */
    private static ResolvedPolicy resolve(
            HolderLookup.Provider provider, ChunkGeneratorStructureState structureState) {
        Objects.requireNonNull(provider, "registry lookup");
        Objects.requireNonNull(structureState, "structure state");

        // This first read is compared with a second read after the identity is built. A config
        // change in between throws rather than producing a mixed root.
        LostCitiesConfigSnapshot configSnapshot = readLostCitiesConfig();
        HolderLookup.RegistryLookup<Structure> structures = provider.lookupOrThrow(Registries.STRUCTURE);
        HolderLookup.RegistryLookup<StructureSet> structureSets =
                provider.lookupOrThrow(Registries.STRUCTURE_SET);

        // Sorted sets make the identity independent of config order and of registry iteration
        // order.
        TreeSet<String> avoidedStructureIds = new TreeSet<>();
        TreeSet<String> unresolvedConfiguredIds = new TreeSet<>();
        // Each configured ID is tried first as a structure, then as a structure set whose members
        // are all avoided. If neither exists it is kept as unresolved, so it still changes the
        // root.
        for (String configuredId : configSnapshot.configuredAvoidedIds()) {
            ResourceLocation location = ResourceLocation.parse(configuredId);
            if (structures.get(ResourceKey.create(Registries.STRUCTURE, location)).isPresent()) {
                avoidedStructureIds.add(configuredId);
                continue;
            }
            // A set ID expands to all of its members, each checked by requireStructureId against
            // the structure registry.
            Optional<Holder.Reference<StructureSet>> structureSet =
                    structureSets.get(ResourceKey.create(Registries.STRUCTURE_SET, location));
            if (structureSet.isPresent()) {
                for (StructureSet.StructureSelectionEntry entry
                        : structureSet.orElseThrow().value().structures()) {
                    avoidedStructureIds.add(requireStructureId(entry.structure(), structures));
                }
                continue;
            }
            unresolvedConfiguredIds.add(configuredId);
        }
        // With avoidVillages set, every registered structure tagged as a village is added, whether
        // or not any generator structure set uses it.
        if (configSnapshot.avoidVillages()) {
            structures.listElements()
                    .filter(entry -> entry.is(StructureTags.VILLAGE))
                    .map(entry -> entry.key().location().toString())
                    .forEach(avoidedStructureIds::add);
        }

        // placementIdentities feed the hash, and resolvedPlacements feed scanning. Both are filled
        // only for sets with an avoided member.
        List<PotentialStructureStartGuardCore.PlacementIdentity> placementIdentities = new ArrayList<>();
        List<ResolvedPlacement> resolvedPlacements = new ArrayList<>();
        Set<String> registeredStructureSetIds = new HashSet<>();
        // Only the structure sets this generator state can place are considered, so structures in
        // unused sets never produce starts.
        for (Holder<StructureSet> generatorStructureSet : structureState.possibleStructureSets()) {
            ResourceKey<StructureSet> key = generatorStructureSet.unwrapKey()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Possible structure set has no registry identity"));
            // The generator's holder must resolve to a registry entry by key, and below both must
            // be bound to the same StructureSet object.
            Holder.Reference<StructureSet> registered = structureSets.get(key).orElseThrow(
                    () -> new IllegalArgumentException(
                            "Generator-state structure set is absent from registry: " + key.location()));
            // Compares the bound values rather than the holder objects.
            if (registered.value() != generatorStructureSet.value()) {
                throw new IllegalArgumentException(
                        "Generator-state/registry structure-set identity differs: " + key.location());
            }
            String structureSetId = key.location().toString();
            StructureSet structureSet = generatorStructureSet.value();
            List<PotentialStructureStartGuardCore.StructureMember> members = new ArrayList<>();
            List<String> avoidedMemberIds = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry entry : structureSet.structures()) {
                String structureId = requireStructureId(entry.structure(), structures);
                members.add(new PotentialStructureStartGuardCore.StructureMember(
                        structureId, entry.weight()));
                // A member generated in the SURFACE_STRUCTURES step is always avoided, whether or
                // not it is configured.
                boolean surfaceStructure =
                        entry.structure().value().step() == GenerationStep.Decoration.SURFACE_STRUCTURES;
                if (surfaceStructure) {
                    avoidedStructureIds.add(structureId);
                }
                // A member is avoided if it is surface-step, or configured, or tagged as a
                // village, or already recorded by an earlier set.
                if (surfaceStructure || avoidedStructureIds.contains(structureId)) {
                    avoidedMemberIds.add(structureId);
                }
            }
            // Sets without any avoided member do not take part in the policy.
            if (avoidedMemberIds.isEmpty()) {
                continue;
            }
            // Checked only for participating sets. A repeated key among them throws, because two
            // placements sharing one ID would collide in the identity.
            if (!registeredStructureSetIds.add(structureSetId)) {
                throw new IllegalArgumentException(
                        "Duplicate possible structure-set identity: " + structureSetId);
            }
            StructurePlacement placement = Objects.requireNonNull(
                    structureSet.placement(), "structure-set placement");
            // Determines the kind from the exact runtime class before encoding, and
            // encodeCanonicalPlacement then confirms that the codec reports the same kind.
            PotentialStructureStartGuardCore.PlacementKind placementKind = placementKind(placement);
            String encodedPlacement = encodeCanonicalPlacement(provider, placement, placementKind);
            String reservationStructureId = null;
            int reservationHorizontalRadiusBlocks = 0;
            int reservationClearanceBlocks = 0;
            // Reservation geometry is read from the placement's own encoded JSON, so exactly the
            // values that were hashed into the identity are the ones used by the reservation
            // query.
            if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placement.getClass().getName())) {
                JsonObject encodedPlacementObject =
                        JsonParser.parseString(encodedPlacement).getAsJsonObject();
                reservationStructureId = requireCanonicalIdentifier(
                        requireJsonString(encodedPlacementObject, "structure_id"),
                        "reservation structure ID");
                reservationHorizontalRadiusBlocks = requireReservationDistance(
                        requireJsonInt(encodedPlacementObject, "horizontal_radius_blocks"),
                        "horizontal radius");
                reservationClearanceBlocks = requireReservationDistance(
                        requireJsonInt(encodedPlacementObject, "clearance_blocks"),
                        "clearance");
                String proven = reservationStructureId;
                // The reservation structure must be one of the set's own members. Otherwise the
                // reservation would cover a structure that this placement never generates.
                if (members.stream().noneMatch(member -> member.structureId().equals(proven))) {
                    throw new IllegalArgumentException(
                            "Settlements placement reservation ID is absent from its structure set: "
                                    + reservationStructureId);
                }
            }
            // The identity records every member with its weight plus the avoided subset, so any
            // change in weights or membership changes the root.
            placementIdentities.add(new PotentialStructureStartGuardCore.PlacementIdentity(
                    structureSetId,
                    placementKind,
                    encodedPlacement,
                    members,
                    avoidedMemberIds));
            resolvedPlacements.add(new ResolvedPlacement(
                    structureSetId,
                    placementKind,
                    placement,
                    members.stream()
                            .map(PotentialStructureStartGuardCore.StructureMember::structureId)
                            .toList(),
                    reservationStructureId,
                    reservationHorizontalRadiusBlocks,
                    reservationClearanceBlocks,
                    false,
                    null));
        }

        PotentialStructureStartGuardCore.PolicyIdentity identity =
                new PotentialStructureStartGuardCore.PolicyIdentity(
                        configSnapshot.configuredAvoidedIds(),
                        List.copyOf(unresolvedConfiguredIds),
                        configSnapshot.avoidVillages(),
                        configSnapshot.avoidStructuresAdjacent(),
                        configSnapshot.avoidVillagesAdjacent(),
                        List.copyOf(avoidedStructureIds),
                        placementIdentities);
        // Record equality compares the sorted ID list and the three flags. Any difference from the
        // first read aborts the capture.
        if (!configSnapshot.equals(readLostCitiesConfig())) {
            throw new IllegalStateException(
                    "Lost Cities avoided-structure config changed during policy capture");
        }
        // Sorting fixes the scan order, and so the first start that check reports, independent of
        // registry iteration.
        resolvedPlacements.sort(Comparator.comparing(ResolvedPlacement::structureSetId));
        // The capability root is bound only when some placement is city-aware. Otherwise the base
        // root stands alone.
        String reservationCapabilityRoot = resolvedPlacements.stream()
                .anyMatch(ResolvedPlacement::isCityAware)
                ? DtcSettlementsCityReservations.capabilityRootSha256()
                : null;
        // Base root over the whole identity, computed by the core from the identity record.
        String rawRootHashSha256 = PotentialStructureStartGuardCore.policyRootHashSha256(identity);
        String boundRootHashSha256 = bindReservationCapabilityRoot(
                rawRootHashSha256,
                reservationCapabilityRoot);
        // The raw and effective roots both receive the capability-bound root. The runtime resolve
        // later keys the geometry cache with it and clears that cache by the raw field.
        return new ResolvedPolicy(
                identity,
                List.copyOf(resolvedPlacements),
                reservationCapabilityRoot,
                null,
                null,
                null,
                null,
                boundRootHashSha256,
                boundRootHashSha256);
    }

    /**
     * Extends the base policy for the live Overworld. City-aware sets with chunk-aligned locate
     * anchors gain proofs from a geometry snapshot, and every policy gains a surface-biome
     * snapshot. Each snapshot root is chained into the effective root in turn.
     */
    private static ResolvedPolicy resolve(ServerLevel level) {
        ServerLevel requiredLevel = Objects.requireNonNull(level, "server level");
        if (requiredLevel.getServer().overworld() != requiredLevel) {
            throw new IllegalArgumentException(
                    "Runtime structure-policy capture requires the exact server Overworld");
        }
        // Snapshot capture reads live generator objects, so it is restricted to the server thread.
        if (!requiredLevel.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Runtime structure-policy capture requires the server thread");
        }
        RegistryAccess registryAccess = requiredLevel.registryAccess();
        ChunkGeneratorStructureState structureState =
                requiredLevel.getChunkSource().getGeneratorState();
        ResolvedPolicy policy = resolve(registryAccess, structureState);
        ResolvedPolicy runtimePolicy = policy;
        // Geometry is captured only when some placement is city-aware. Otherwise runtimePolicy
        // stays the base policy with no geometry binding.
        if (policy.placements().stream().anyMatch(ResolvedPlacement::isCityAware)) {
            TreeMap<String, Integer> minimumRequestedRadii = new TreeMap<>();
            Set<String> requestedCityAwareSetIds = new HashSet<>();
            for (ResolvedPlacement placement : policy.placements()) {
                // Only placements whose locate position is the chunk origin are submitted for
                // proof, so a block envelope can be placed from the locate position without an
                // offset.
                if (placement.isCityAware() && hasExactChunkAlignedLocateAnchor(placement.placement())) {
                    requestedCityAwareSetIds.add(placement.structureSetId());
                    for (String memberId : placement.structureMemberIds()) {
                        // A member shared by several requested sets gets the smallest radius. For
                        // example, radii 48 and 32 give 32, so the proof holds for the tightest
                        // reservation query.
                        minimumRequestedRadii.merge(
                                memberId,
                                placement.reservationHorizontalRadiusBlocks(),
                                Math::min);
                    }
                }
            }
            // The capability-bound root is passed as the cache key; it is the same value stored as
            // rawRootHashSha256, which close later compares against.
            DtcSinglePieceReservationGeometry.Snapshot geometry = captureReservationGeometry(
                    requiredLevel,
                    registryAccess,
                    structureState,
                    policy.rootHashSha256(),
                    Map.copyOf(minimumRequestedRadii));
            String geometryRoot = requireCanonicalSha256(
                    geometry.rootSha256(),
                    "single-piece reservation geometry root");
            Set<String> provenIds = Set.copyOf(Objects.requireNonNull(
                    geometry.provenStructureIds(),
                    "proven reservation structure IDs"));
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedEnvelopes =
                    Map.copyOf(Objects.requireNonNull(
                            geometry.certifiedPhysicalEnvelopes(),
                            "certified physical structure envelopes"));
            // The snapshot may prove only IDs that were requested. An extra ID means the geometry
            // does not belong to this request.
            for (String proven : provenIds) {
                requireCanonicalIdentifier(proven, "proven reservation structure ID");
                if (!minimumRequestedRadii.containsKey(proven)) {
                    throw new IllegalStateException(
                            "Reservation geometry proved an unrequested structure ID: " + proven);
                }
            }
            // Every proven ID needs an envelope, which is what keeps the ResolvedPlacement rule
            // "proven requires an envelope" satisfiable below.
            if (!certifiedEnvelopes.keySet().containsAll(provenIds)) {
                throw new IllegalStateException(
                        "Reservation-safe geometry is missing its physical envelope");
            }
            // Envelopes, like proofs, may only name requested IDs, and none may be null.
            for (Map.Entry<String, PotentialStructureStartGuardCore.BlockEnvelope> entry
                    : certifiedEnvelopes.entrySet()) {
                requireCanonicalIdentifier(entry.getKey(), "physical-envelope structure ID");
                Objects.requireNonNull(entry.getValue(), "physical structure envelope");
                if (!minimumRequestedRadii.containsKey(entry.getKey())) {
                    throw new IllegalStateException(
                            "Physical geometry proved an unrequested structure ID: " + entry.getKey());
                }
            }
            // Rebuilds every placement. Non-city-aware and unrequested ones keep a null envelope
            // and stay unproven, because the helper methods return null and false for them.
            List<ResolvedPlacement> boundPlacements = policy.placements().stream()
                    .map(placement -> {
                        boolean requestedSet =
                                requestedCityAwareSetIds.contains(placement.structureSetId());
                        PotentialStructureStartGuardCore.BlockEnvelope physicalEnvelope =
                                combineCertifiedPhysicalEnvelopes(
                                        placement.isCityAware(),
                                        requestedSet,
                                        placement.structureMemberIds(),
                                        certifiedEnvelopes);
                        boolean projectionProofSatisfied =
                                provesPublishedReservationProjection(
                                        placement.isCityAware(),
                                        requestedSet,
                                        physicalEnvelope,
                                        placement.reservationHorizontalRadiusBlocks(),
                                        placement.reservationClearanceBlocks(),
                                        MATERIALIZATION_NEIGHBOR_MARGIN,
                                        MATERIALIZATION_NEIGHBOR_MARGIN);
                        // If every member is proven, every member also has an envelope, as checked
                        // above, so the combined envelope is non-null and the constructor's
                        // proven-needs-envelope rule holds.
                        boolean provenBySnapshot = provesAllReservationMembers(
                                placement.isCityAware(),
                                requestedSet,
                                placement.structureMemberIds(),
                                provenIds);
                        // Either proof suffices: all members proven by the snapshot, or a
                        // reservation query that reaches every chunk of the combined envelope.
                        boolean suppressionProven = provenBySnapshot || projectionProofSatisfied;
                        return new ResolvedPlacement(
                                placement.structureSetId(),
                                placement.kind(),
                                placement.placement(),
                                placement.structureMemberIds(),
                                placement.reservationStructureId(),
                                placement.reservationHorizontalRadiusBlocks(),
                                placement.reservationClearanceBlocks(),
                                suppressionProven,
                                physicalEnvelope);
                    })
                    .toList();
            // Chains the geometry root onto the capability-bound root, so a different snapshot
            // changes the effective root and invalidates old pins.
            String boundGeometryRoot = bindReservationGeometryRoot(
                    policy.rootHashSha256(),
                    geometryRoot);
            // The raw root is carried over unchanged, so clearing the geometry cache can match the
            // key that captured it.
            runtimePolicy = new ResolvedPolicy(
                    policy.identity(),
                    boundPlacements,
                    policy.reservationCapabilityRootSha256(),
                    geometryRoot,
                    geometry,
                    null,
                    null,
                    policy.rawRootHashSha256(),
                    boundGeometryRoot);
        }
        // Collects the structure objects of every participating member whose class the biome
        // adapter supports. Unsupported classes are left out of the snapshot.
        Map<String, Structure> structures = exactSurfaceBiomeStructures(
                registryAccess,
                runtimePolicy.placements());
        DtcNativeSurfaceBiomeEligibility.Snapshot surfaceBiomeEligibility =
                captureSurfaceBiomeEligibility(
                        requiredLevel,
                        registryAccess,
                        structureState,
                        runtimePolicy.rootHashSha256(),
                        structures);
        String surfaceBiomeEligibilityRoot = requireCanonicalSha256(
                surfaceBiomeEligibility.rootSha256(),
                "native surface-biome eligibility root");
        // The biome root is chained last, so the runtime root depends on the base identity, the
        // capability, the geometry and the biome snapshot together.
        String rootHashSha256 = bindSurfaceBiomeEligibilityRoot(
                runtimePolicy.rootHashSha256(),
                surfaceBiomeEligibilityRoot);
        return new ResolvedPolicy(
                runtimePolicy.identity(),
                runtimePolicy.placements(),
                runtimePolicy.reservationCapabilityRootSha256(),
                runtimePolicy.reservationGeometryRootSha256(),
                runtimePolicy.reservationGeometrySnapshot(),
                surfaceBiomeEligibilityRoot,
                surfaceBiomeEligibility,
                runtimePolicy.rawRootHashSha256(),
                rootHashSha256);
    }

    /**
     * Resolves each member ID back to its live Structure object, keyed by ID in sorted order, and
     * requires that an ID seen in several sets resolve to the same object every time.
     */
    private static Map<String, Structure> exactSurfaceBiomeStructures(
            HolderLookup.Provider provider,
            List<ResolvedPlacement> placements) {
        HolderLookup.RegistryLookup<Structure> structures = Objects.requireNonNull(
                        provider,
                        "registry lookup")
                .lookupOrThrow(Registries.STRUCTURE);
        TreeMap<String, Structure> result = new TreeMap<>();
        for (ResolvedPlacement placement : Objects.requireNonNull(placements, "resolved placements")) {
            for (String memberId : placement.structureMemberIds()) {
                Structure structure = structures.get(ResourceKey.create(
                                Registries.STRUCTURE,
                                ResourceLocation.parse(memberId)))
                        .orElseThrow(() -> new IllegalStateException(
                                "Resolved surface-biome member left the registry: " + memberId))
                        .value();
                // Skipped members are simply absent from the map. The snapshot, its root and the
                // cache key all use the filtered map.
                if (!DtcNativeSurfaceBiomeEligibility.supportedStructureClass(structure.getClass())) {
                    continue;
                }
                // putIfAbsent returns the earlier object, so identity is compared by reference for
                // IDs that appear in more than one set.
                Structure previous = result.putIfAbsent(memberId, structure);
                if (previous != null && previous != structure) {
                    throw new IllegalStateException(
                            "Surface-biome structure identity changed during policy capture: "
                                    + memberId);
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Returns the cached snapshot when every source object, the base root and the structure
     * identities are unchanged. Otherwise it captures a new snapshot, verifies that no source was
     * replaced during capture, and installs it as the sole cache entry.
     */
    private static synchronized DtcNativeSurfaceBiomeEligibility.Snapshot captureSurfaceBiomeEligibility(
            ServerLevel level,
            HolderLookup.Provider provider,
            ChunkGeneratorStructureState structureState,
            String basePolicyRootSha256,
            Map<String, Structure> structures) {
        Object resourceManager = level.getServer().getResourceManager();
        Object generator = level.getChunkSource().getGenerator();
        Object biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
        Object randomState = level.getChunkSource().randomState();
        Object climateSampler = level.getChunkSource().randomState().sampler();
        // Weak references let the level and the generator objects be collected. A collected
        // reference reads as null, differs from the live object, and forces a fresh capture.
        SurfaceBiomeEligibilityCache cached = surfaceBiomeEligibilityCache;
        if (cached != null
                && cached.level().get() == level
                && cached.resourceManager().get() == resourceManager
                && cached.registryLookup().get() == provider
                && cached.structureState().get() == structureState
                && cached.generator().get() == generator
                && cached.biomeSource().get() == biomeSource
                && cached.randomState().get() == randomState
                && cached.climateSampler().get() == climateSampler
                && cached.basePolicyRootSha256().equals(basePolicyRootSha256)
                && sameStructureIdentities(cached.structures(), structures)) {
            return cached.snapshot();
        }

        // The capture may be slow, so the source identities are compared again afterward. A reload
        // or generator swap during capture then throws instead of caching stale data.
        DtcNativeSurfaceBiomeEligibility.Snapshot snapshot = Objects.requireNonNull(
                DtcNativeSurfaceBiomeEligibility.capture(level, structures),
                "native surface-biome eligibility snapshot");
        // This re-check is done before the cache is written, so an inconsistent snapshot is never
        // installed.
        if (level.getServer().getResourceManager() != resourceManager
                || level.registryAccess() != provider
                || level.getChunkSource().getGeneratorState() != structureState
                || level.getChunkSource().getGenerator() != generator
                || level.getChunkSource().getGenerator().getBiomeSource() != biomeSource
                || level.getChunkSource().randomState() != randomState
                || level.getChunkSource().randomState().sampler() != climateSampler) {
            throw new IllegalStateException(
                    "Surface-biome source identity changed during cold capture");
        }
        // The cache holds structures only weakly, and sameStructureIdentities compares them by
        // reference on the next lookup.
        TreeMap<String, WeakReference<Structure>> cachedStructures = new TreeMap<>();
        structures.forEach((id, structure) -> cachedStructures.put(
                id,
                new WeakReference<>(Objects.requireNonNull(structure, "structure"))));
        surfaceBiomeEligibilityCache = new SurfaceBiomeEligibilityCache(
                new WeakReference<>(level),
                new WeakReference<>(resourceManager),
                new WeakReference<>(provider),
                new WeakReference<>(structureState),
                new WeakReference<>(generator),
                new WeakReference<>(biomeSource),
                new WeakReference<>(randomState),
                new WeakReference<>(climateSampler),
                Map.copyOf(cachedStructures),
                requireCanonicalSha256(basePolicyRootSha256, "biome-bound base policy root"),
                snapshot);
        return snapshot;
    }

    /**
     * True only when both maps have the same keys and every cached reference still points to the
     * identical Structure object.
     */
    private static boolean sameStructureIdentities(
            Map<String, WeakReference<Structure>> cached,
            Map<String, Structure> current) {
        if (!cached.keySet().equals(current.keySet())) {
            return false;
        }
        for (Map.Entry<String, Structure> entry : current.entrySet()) {
            WeakReference<Structure> reference = cached.get(entry.getKey());
            if (reference == null || reference.get() != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the cache only when it still holds this policy's snapshot for this generator state,
     * so an entry installed by a newer preparation survives.
     */
    private static synchronized void clearSurfaceBiomeEligibilityCache(
            ChunkGeneratorStructureState structureState,
            ResolvedPolicy policy) {
        DtcNativeSurfaceBiomeEligibility.Snapshot snapshot =
                policy.surfaceBiomeEligibilitySnapshot();
        if (snapshot == null) {
            return;
        }
        SurfaceBiomeEligibilityCache cached = surfaceBiomeEligibilityCache;
        // The snapshot is compared by reference, so an equal but separately captured snapshot is
        // not cleared.
        if (cached != null
                && cached.structureState().get() == structureState
                && cached.snapshot() == snapshot) {
            surfaceBiomeEligibilityCache = null;
        }
    }

    /** True when the locate position of each sample chunk is its block origin at y = 0. */
    private static boolean hasExactChunkAlignedLocateAnchor(StructurePlacement placement) {
        StructurePlacement requiredPlacement = Objects.requireNonNull(placement, "structure placement");
        // Three sample chunks, including negative coordinates, are tested. For example, chunk
        // (1,-1) must locate at (16,0,-16) and chunk (-17,23) at (-272,0,368).
        for (ChunkPos testChunk : List.of(new ChunkPos(0, 0), new ChunkPos(1, -1), new ChunkPos(-17, 23))) {
            BlockPos locate = requiredPlacement.getLocatePos(testChunk);
            if (locate.getX() != Math.multiplyExact(testChunk.x, 16)
                    || locate.getY() != 0
                    || locate.getZ() != Math.multiplyExact(testChunk.z, 16)) {
                return false;
            }
        }
        return true;
    }

    /** A city-aware placement is proven only when every member of its requested set is proven. */
    static boolean provesAllReservationMembers(
            boolean isCityAware,
            boolean requestedForThisSet,
            List<String> structureMemberIds,
            Set<String> provenStructureIds) {
        List<String> members = List.copyOf(Objects.requireNonNull(
                structureMemberIds,
                "structure member IDs"));
        Set<String> proven = Set.copyOf(Objects.requireNonNull(
                provenStructureIds,
                "proven structure IDs"));
        // A set with no members is never proven, even though containsAll on an empty list would
        // hold.
        return isCityAware
                && requestedForThisSet
                && !members.isEmpty()
                && proven.containsAll(members);
    }

    /**
     * Accepts a suppression bound only when the published margin covers the candidate margin and the
     * reservation query reaches every chunk of the certified envelope.
     */
    static boolean provesPublishedReservationProjection(
            boolean isCityAware,
            boolean requestedForThisSet,
            PotentialStructureStartGuardCore.BlockEnvelope certifiedPhysicalEnvelope,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            int candidateNeighborMarginChunks,
            int publishedNeighborMarginChunks) {
        // Negative margins are rejected outright rather than treated as unproven.
        if (candidateNeighborMarginChunks < 0 || publishedNeighborMarginChunks < 0) {
            throw new IllegalArgumentException("Planning and publication margins must be non-negative");
        }
        // In resolve both margins are MATERIALIZATION_NEIGHBOR_MARGIN, so the margin condition
        // holds and the result rests on the core's reach test for this envelope, radius and
        // clearance.
        return isCityAware
                && requestedForThisSet
                && certifiedPhysicalEnvelope != null
                && publishedNeighborMarginChunks >= candidateNeighborMarginChunks
                && PotentialStructureStartGuardCore.reservationQueryReachesEveryEnvelopeChunk(
                        certifiedPhysicalEnvelope,
                        horizontalRadiusBlocks,
                        clearanceBlocks);
    }

    /** Returns one union only when every resolved member has a certified envelope. */
    static PotentialStructureStartGuardCore.BlockEnvelope combineCertifiedPhysicalEnvelopes(
            boolean isCityAware,
            boolean requestedForThisSet,
            List<String> structureMemberIds,
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedPhysicalEnvelopes) {
        List<String> members = List.copyOf(Objects.requireNonNull(
                structureMemberIds,
                "structure member IDs"));
        Map<String, PotentialStructureStartGuardCore.BlockEnvelope> envelopes = Map.copyOf(Objects.requireNonNull(
                certifiedPhysicalEnvelopes,
                "certified physical envelopes"));
        // Outside a city-aware requested set no envelope is formed, which satisfies the
        // ResolvedPlacement rule that non-city-aware placements carry none.
        if (!isCityAware || !requestedForThisSet || members.isEmpty()) {
            return null;
        }
        PotentialStructureStartGuardCore.BlockEnvelope combined = null;
        for (String member : members) {
            PotentialStructureStartGuardCore.BlockEnvelope envelope = envelopes.get(member);
            if (envelope == null) {
                return null;
            }
            // Members are unioned in list order. One member without an envelope returns null,
            // because a partial union would understate the set's physical extent.
            combined = combined == null ? envelope : combined.union(envelope);
        }
        return combined;
    }

    /**
     * Returns the cached geometry when the resource manager, registry lookup, generator state and
     * root are unchanged. Otherwise it captures new geometry for the requested radii, verifies
     * that those sources survived the capture, and replaces the cache entry.
     */
    private static synchronized DtcSinglePieceReservationGeometry.Snapshot captureReservationGeometry(
            ServerLevel level,
            HolderLookup.Provider provider,
            ChunkGeneratorStructureState structureState,
            String rawPolicyRootSha256,
            Map<String, Integer> minimumRequestedRadii) {
        Object resourceManager = level.getServer().getResourceManager();
        GeometryCache cached = reservationGeometryCache;
        // The requested radii are not part of the key. They are derived from the placements whose
        // encodings are already in the keyed root.
        if (cached != null
                && cached.resourceManager().get() == resourceManager
                && cached.registryLookup().get() == provider
                && cached.structureState().get() == structureState
                && cached.rawPolicyRootSha256().equals(rawPolicyRootSha256)) {
            return cached.snapshot();
        }
        // Capture runs under the class monitor, so concurrent resolves cannot install interleaved
        // entries.
        DtcSinglePieceReservationGeometry.Snapshot snapshot = Objects.requireNonNull(
                DtcSinglePieceReservationGeometry.capture(level, minimumRequestedRadii),
                "single-piece reservation geometry snapshot");
        // A resource reload or generator-state swap during capture throws, and the cache keeps its
        // previous entry.
        if (level.getServer().getResourceManager() != resourceManager
                || level.registryAccess() != provider
                || level.getChunkSource().getGeneratorState() != structureState) {
            throw new IllegalStateException(
                    "Reservation geometry source identity changed during cold capture");
        }
        reservationGeometryCache = new GeometryCache(
                new WeakReference<>(resourceManager),
                new WeakReference<>(provider),
                new WeakReference<>(structureState),
                requireCanonicalSha256(rawPolicyRootSha256, "raw structure-policy root"),
                snapshot);
        return snapshot;
    }

    /**
     * Clears the entry only when it holds this policy's own snapshot, for the same generator state
     * and raw root, so an entry from a later preparation is kept.
     */
    private static synchronized void clearReservationGeometryCache(
            ChunkGeneratorStructureState structureState,
            ResolvedPolicy resolvedPolicy) {
        DtcSinglePieceReservationGeometry.Snapshot snapshot = resolvedPolicy.reservationGeometrySnapshot();
        if (snapshot == null) {
            return;
        }
        GeometryCache cached = reservationGeometryCache;
        // The raw root is part of the match because it is the key the entry was captured under.
        if (cached != null
                && cached.structureState().get() == structureState
                && cached.rawPolicyRootSha256().equals(resolvedPolicy.rawRootHashSha256())
                && cached.snapshot() == snapshot) {
            reservationGeometryCache = null;
        }
    }

    /** Domain-separated binding of the base policy root and the reservation capability root. */
    static String bindReservationCapabilityRoot(
            String baseRootHashSha256,
            String reservationCapabilityRootSha256) {
        String baseRoot = requireCanonicalSha256(baseRootHashSha256, "base policy root");
        // Without a capability, the base root is returned unchanged, so policies without
        // city-aware placements keep their identity root.
        if (reservationCapabilityRootSha256 == null) {
            return baseRoot;
        }
        String capabilityRoot = requireCanonicalSha256(
                reservationCapabilityRootSha256, "reservation capability root");
        try {
            // Each field is followed by a zero byte, so field boundaries cannot shift. For
            // example, "ab"+"c" and "a"+"bc" hash differently. The label string separates this
            // binding from the other two.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest, "dtc-cities:potential-structure-policy-with-reservation-capability:v1");
            updateRootField(digest, baseRoot);
            updateRootField(digest, capabilityRoot);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /** Binds the reservation geometry root to the reservation-bound policy root. */
    static String bindReservationGeometryRoot(String policyRootSha256, String geometryRootSha256) {
        String policyRoot = requireCanonicalSha256(policyRootSha256, "reservation-bound policy root");
        String geometryRoot = requireCanonicalSha256(geometryRootSha256, "reservation geometry root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(digest, "dtc-cities:potential-structure-policy-with-reservation-geometry:v2");
            updateRootField(digest, policyRoot);
            updateRootField(digest, geometryRoot);
            // Two fixed literal fields end the input. They never vary here, so this root changes
            // only with the policy root and the geometry root.
            updateRootField(digest, Integer.toString(1));
            updateRootField(digest, Integer.toString(1));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /** Binds the surface-biome eligibility root to the selected structure-policy root. */
    static String bindSurfaceBiomeEligibilityRoot(
            String policyRootSha256,
            String eligibilityRootSha256) {
        String policyRoot = requireCanonicalSha256(
                policyRootSha256,
                "surface-biome base policy root");
        String eligibilityRoot = requireCanonicalSha256(
                eligibilityRootSha256,
                "surface-biome eligibility root");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateRootField(
                    digest,
                    "dtc-cities:potential-structure-policy-with-surface-biome-eligibility:v1");
            updateRootField(digest, policyRoot);
            updateRootField(digest, eligibilityRoot);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /**
     * The terminating zero byte is what makes concatenated fields unambiguous, since canonical hex
     * and the labels never contain one.
     */
    private static void updateRootField(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Accepts exactly 64 characters from 0-9 and a-f. Uppercase, whitespace and other lengths are
     * rejected.
     */
    private static String requireCanonicalSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " is not canonical SHA-256 hex");
        }
        return value;
    }

    /**
     * Only a JSON string primitive is accepted. Numbers, booleans, null and missing fields all
     * throw.
     */
    private static String requireJsonString(JsonObject object, String fieldName) {
        JsonElement value = Objects.requireNonNull(object, "encoded placement").get(fieldName);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        throw new IllegalArgumentException(
                "Settlements placement lacks exact string field " + fieldName);
    }

    /**
     * Numeric primitives are accepted only with an integral value inside int range.
     */
    private static int requireJsonInt(JsonObject object, String fieldName) {
        JsonElement value = Objects.requireNonNull(object, "encoded placement").get(fieldName);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            try {
                // intValueExact accepts 32.0 as 32 but throws for 1.5 or 3000000000. Either
                // failure is rewrapped as a missing exact integer.
                return value.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Settlements placement field is not an exact integer: " + fieldName, e);
            }
        }
        throw new IllegalArgumentException(
                "Settlements placement lacks exact integer field " + fieldName);
    }

    /**
     * Accepts a value only if it parses and prints back identically.
     */
    private static String requireCanonicalIdentifier(String value, String label) {
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        // The round trip rejects forms that parse but print differently. For example, "foo" parses
        // as "minecraft:foo", so it is not canonical.
        if (parsed == null || !parsed.toString().equals(value)) {
            throw new IllegalArgumentException(label + " is not a canonical identifier");
        }
        return value;
    }

    /**
     * Bounds are inclusive: 0 and 4096 pass, -1 and 4097 throw.
     */
    private static int requireReservationDistance(int value, String label) {
        if (value < 0 || value > 4_096) {
            throw new IllegalArgumentException(
                    "Settlements reservation " + label + " is outside 0..4096");
        }
        return value;
    }

    /** Verifies the shape of the Lost Cities Config fields this guard reads. */
    static void requireRuntimeAbi() {
        // The field's declared type must be exactly ConfigValue. A field declared with a subclass
        // type also fails this comparison.
        Field avoidStructures = requireAvoidStructuresField();
        if (avoidStructures.getType() != ModConfigSpec.ConfigValue.class) {
            throw new IllegalStateException("Lost Cities AVOID_STRUCTURES field type differs");
        }
        // The three flags must be public static final BooleanValue fields, because
        // readLostCitiesConfig reads them directly.
        requirePublicStaticFinalField("AVOID_VILLAGES", ModConfigSpec.BooleanValue.class);
        requirePublicStaticFinalField("AVOID_STRUCTURES_ADJACENT", ModConfigSpec.BooleanValue.class);
        requirePublicStaticFinalField("AVOID_VILLAGES_ADJACENT", ModConfigSpec.BooleanValue.class);
    }

    /**
     * Looks up public fields only, so a private field with the right name counts as missing.
     */
    private static void requirePublicStaticFinalField(String fieldName, Class<?> expectedType) {
        try {
            Field field = Config.class.getField(fieldName);
            int modifiers = field.getModifiers();
            if (!Modifier.isPublic(modifiers)
                    || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers)
                    || field.getType() != expectedType) {
                throw new IllegalStateException(
                        "Lost Cities Config field capability differs: " + fieldName);
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalStateException(
                    "Missing Lost Cities Config field capability: " + fieldName, e);
        }
    }

    /**
     * The field must be private, static and final and must allow access. Any other shape means the
     * raw value would come from a field other than expected.
     */
    private static Field requireAvoidStructuresField() {
        try {
            Field field = Config.class.getDeclaredField(AVOID_STRUCTURES_FIELD);
            int modifiers = field.getModifiers();
            // trySetAccessible returns false rather than throwing when access is denied, and that
            // case is reported as a shape difference.
            if (!Modifier.isPrivate(modifiers)
                    || !Modifier.isStatic(modifiers)
                    || !Modifier.isFinal(modifiers)
                    || !field.trySetAccessible()) {
                throw new IllegalStateException(
                        "Lost Cities AVOID_STRUCTURES field shape/access differs");
            }
            return field;
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalStateException(
                    "Cannot access Lost Cities' raw AVOID_STRUCTURES ConfigValue", e);
        }
    }

    /** Reads the live AVOID_STRUCTURES list and the village flags from Lost Cities' Config. */
    private static LostCitiesConfigSnapshot readLostCitiesConfig() {
        try {
            // Static field, so the receiver is null. The value is read fresh on each call, which
            // is what lets resolve detect a change between two reads.
            Object value = requireAvoidStructuresField().get(null);
            if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue)) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES is not a ConfigValue");
            }
            Object configuredValue = configValue.get();
            if (!(configuredValue instanceof List<?> configuredEntries)) {
                throw new IllegalStateException("Lost Cities AVOID_STRUCTURES value is not a list");
            }
            // Sorting and deduplication make the snapshot independent of config order. For
            // example, ["b:x","a:y","b:x"] becomes ["a:y","b:x"].
            TreeSet<String> configuredIds = new TreeSet<>();
            for (Object configuredEntry : configuredEntries) {
                if (!(configuredEntry instanceof String configuredId)) {
                    throw new IllegalStateException(
                            "Lost Cities AVOID_STRUCTURES contains a non-string");
                }
                // Non-canonical entries throw instead of being normalized, so the config text and
                // the identity never silently disagree.
                ResourceLocation parsed = ResourceLocation.tryParse(configuredId);
                if (parsed == null || !parsed.toString().equals(configuredId)) {
                    throw new IllegalStateException(
                            "Lost Cities AVOID_STRUCTURES contains a non-canonical ID: "
                                    + configuredId);
                }
                configuredIds.add(configuredId);
            }
            // The three flags are read right after the list, and resolve's second read makes a
            // change in any of them detectable.
            return new LostCitiesConfigSnapshot(
                    List.copyOf(configuredIds),
                    Config.AVOID_VILLAGES.get(),
                    Config.AVOID_STRUCTURES_ADJACENT.get(),
                    Config.AVOID_VILLAGES_ADJACENT.get());
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalStateException(
                    "Cannot read Lost Cities' raw AVOID_STRUCTURES ConfigValue", e);
        }
    }

    /**
     * Returns the member's registry ID after confirming the holder has a key, the key is
     * registered, and both are bound to the identical Structure object.
     */
    private static String requireStructureId(
            Holder<Structure> structure, HolderLookup.RegistryLookup<Structure> structures) {
        ResourceKey<Structure> key = structure.unwrapKey()
                .orElseThrow(() -> new IllegalArgumentException("Structure-set member has no registry identity"));
        Holder.Reference<Structure> registered = structures.get(key).orElseThrow(
                () -> new IllegalArgumentException("Structure-set member is absent from registry: "
                        + key.location()));
        // Compares the bound values rather than the holder objects.
        if (registered.value() != structure.value()) {
            throw new IllegalArgumentException(
                    "Structure-set member/registry identity differs: " + key.location());
        }
        return key.location().toString();
    }

    /**
     * Matches exact classes rather than instanceof, so an unnamed subclass of a Vanilla placement
     * is rejected instead of being scanned as its parent.
     */
    private static PotentialStructureStartGuardCore.PlacementKind placementKind(
            StructurePlacement placement) {
        Class<?> placementType = Objects.requireNonNull(
                placement, "placement").getClass();
        // The two named subtypes count as random spread, but only after their verification passes,
        // since scanning calls their inherited lattice and frequency methods.
        if (placementType == RandomSpreadStructurePlacement.class) {
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(placementType.getName())) {
            requireExactCityAwareRandomSpreadAbi(placementType);
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME.equals(placementType.getName())) {
            requireRadioTowersRandomSpreadAbi(placementType);
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (placementType == ConcentricRingsStructurePlacement.class) {
            return PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS;
        }
        throw new IllegalArgumentException(
                "Unsupported structure placement type (fail closed): " + placementType.getName());
    }

    /**
     * Encodes the placement with registry-aware ops, canonicalizes the JSON, and confirms that the
     * codec type agrees with the runtime class. Every runtime failure, including a non-object
     * encoding, is rethrown as IllegalArgumentException.
     */
    private static String encodeCanonicalPlacement(
            HolderLookup.Provider provider,
            StructurePlacement placement,
            PotentialStructureStartGuardCore.PlacementKind expectedKind) {
        try {
            // RegistryOps lets registry-backed fields encode as IDs, so the identity string
            // depends on registry keys rather than object addresses.
            DynamicOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, provider);
            JsonElement encoded = StructurePlacement.CODEC.encodeStart(ops, placement)
                    .getOrThrow();
            String canonical = canonicalJson(encoded);
            // The type is read from the uncanonicalized tree. Canonicalization only reorders keys,
            // so the type field is the same in both.
            String codecType = encoded.getAsJsonObject().get("type").getAsString();
            PotentialStructureStartGuardCore.PlacementKind encodedKind =
                    requireBoundPlacementCodecType(placement.getClass(), codecType);
            if (encodedKind != expectedKind) {
                throw new IllegalArgumentException("Placement codec type differs from runtime class");
            }
            return canonical;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                    "Could not bind structure-placement identity", e);
        }
    }

    /** Settlements and RadioTowers need their exact classes; other types must be exact Vanilla ones. */
    static PotentialStructureStartGuardCore.PlacementKind requireBoundPlacementCodecType(
            Class<?> runtimeClass, String codecType) {
        Objects.requireNonNull(runtimeClass, "placement class");
        Objects.requireNonNull(codecType, "encoded placement type");
        if (CITY_AWARE_RANDOM_SPREAD_CLASS_NAME.equals(runtimeClass.getName())) {
            requireExactCityAwareRandomSpreadAbi(runtimeClass);
            if (!CITY_AWARE_RANDOM_SPREAD_CODEC_ID.equals(codecType)) {
                throw new IllegalArgumentException(
                        "Settlements placement codec type differs from its exact runtime class");
            }
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        if (RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME.equals(runtimeClass.getName())) {
            requireRadioTowersRandomSpreadAbi(runtimeClass);
            if (!RADIO_TOWERS_RANDOM_SPREAD_CODEC_ID.equals(codecType)) {
                throw new IllegalArgumentException(
                        "RadioTowers placement codec type differs from its bound runtime class");
            }
            return PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD;
        }
        // Any other codec type must be a known kind and must come from the exact Vanilla class for
        // that kind.
        PotentialStructureStartGuardCore.PlacementKind encodedKind =
                PotentialStructureStartGuardCore.PlacementKind.requireKnown(codecType);
        // A Vanilla codec type reported by a different class is rejected, as is a random-spread
        // type paired with the rings class.
        if ((encodedKind == PotentialStructureStartGuardCore.PlacementKind.RANDOM_SPREAD
                && runtimeClass != RandomSpreadStructurePlacement.class)
                || (encodedKind == PotentialStructureStartGuardCore.PlacementKind.CONCENTRIC_RINGS
                && runtimeClass != ConcentricRingsStructurePlacement.class)) {
            throw new IllegalArgumentException(
                    "Placement codec type differs from exact supported runtime class");
        }
        return encodedKind;
    }

    /** Verifies the named RadioTowers class once and caches the verified class. */
    private static void requireRadioTowersRandomSpreadAbi(Class<?> placementClass) {
        // The fast path skips the lock once this exact class object has been verified. A different
        // class object, for example from another loader, is verified afresh.
        if (verifiedRadioTowersRandomSpreadClass == placementClass) {
            return;
        }
        // The check is repeated under the lock, so concurrent callers verify at most once per
        // class, and the field is written only after verification succeeds.
        synchronized (PotentialStructureStartGuard.class) {
            if (verifiedRadioTowersRandomSpreadClass == placementClass) {
                return;
            }
            verifyNamedRandomSpreadSubtype(
                    placementClass,
                    RADIO_TOWERS_RANDOM_SPREAD_CLASS_NAME,
                    "RadioTowers");
            verifiedRadioTowersRandomSpreadClass = placementClass;
        }
    }

    /** Verifies the exact Settlements class once and caches the verified class. */
    private static void requireExactCityAwareRandomSpreadAbi(Class<?> placementClass) {
        if (verifiedCityAwareRandomSpreadClass == placementClass) {
            return;
        }
        synchronized (PotentialStructureStartGuard.class) {
            if (verifiedCityAwareRandomSpreadClass == placementClass) {
                return;
            }
            verifyExactCityAwareRandomSpreadAbi(placementClass);
            verifiedCityAwareRandomSpreadClass = placementClass;
        }
    }

    /**
     * Checks that the class resolves by name, is the identical object, has the Vanilla
     * random-spread shape, and that its class-file bytes match both the bound length and the bound
     * digest.
     */
    private static void verifyExactCityAwareRandomSpreadAbi(Class<?> placementClass) {
        final Class<?> expectedClass;
        try {
            // Loaded with initialize=false through this class's loader, so verification runs no
            // static initializer and compares classes within the same loader view.
            expectedClass = Class.forName(
                    CITY_AWARE_RANDOM_SPREAD_CLASS_NAME,
                    false,
                    PotentialStructureStartGuard.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            throw new IllegalArgumentException(
                    "Settlements placement runtime class is unavailable", e);
        }
        // Compared by reference, so a same-named class from another loader is rejected.
        if (placementClass != expectedClass) {
            throw new IllegalArgumentException(
                    "Settlements placement runtime class identity differs");
        }
        verifyFinalVanillaRandomSpreadSubtype(placementClass, "Settlements");
        // The resource path is derived from the binary name, for example a.b.C becomes
        // /a/b/C.class, and is read through the class itself.
        String classResourcePath = "/" + placementClass.getName().replace('.', '/') + ".class";
        try (InputStream classBytes = placementClass.getResourceAsStream(classResourcePath)) {
            if (classBytes == null) {
                throw new IllegalArgumentException(
                        "Settlements placement class bytes are unavailable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8_192];
            int totalBytes = 0;
            int read;
            // The running total is checked before each chunk is hashed, so reading stops once
            // MAX_PLACEMENT_CLASS_BYTES is passed.
            while ((read = classBytes.read(buffer)) != -1) {
                totalBytes = Math.addExact(totalBytes, read);
                if (totalBytes > MAX_PLACEMENT_CLASS_BYTES) {
                    throw new IllegalArgumentException(
                            "Settlements placement class exceeds the cold-binding byte limit");
                }
                digest.update(buffer, 0, read);
            }
            String actualSha256 = HexFormat.of().formatHex(digest.digest());
            // Both the length and the digest must match. A mismatch in either one is reported as a
            // content difference.
            if (totalBytes != CITY_AWARE_RANDOM_SPREAD_CLASS_BYTES
                    || !CITY_AWARE_RANDOM_SPREAD_CLASS_SHA256.equals(actualSha256)) {
                throw new IllegalArgumentException(
                        "Settlements placement class content differs from the bound implementation");
            }
        } catch (IOException | NoSuchAlgorithmException | ArithmeticException e) {
            throw new IllegalArgumentException(
                    "Could not hash the Settlements placement class", e);
        }
    }

    /** Checks a class against its expected name and the Vanilla random-spread subtype shape. */
    private static void verifyNamedRandomSpreadSubtype(
            Class<?> placementClass, String expectedClassName, String ownerName) {
        final Class<?> expectedClass;
        try {
            expectedClass = Class.forName(
                    expectedClassName,
                    false,
                    PotentialStructureStartGuard.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            throw new IllegalArgumentException(
                    ownerName + " placement runtime class is unavailable", e);
        }
        if (placementClass != expectedClass) {
            throw new IllegalArgumentException(
                    ownerName + " placement runtime class identity differs");
        }
        verifyFinalVanillaRandomSpreadSubtype(placementClass, ownerName);
    }

    /**
     * Requires a public final class whose direct superclass is RandomSpreadStructurePlacement and
     * which declares none of the three methods the guard calls. The inherited methods must be the
     * Vanilla declarations with the expected signature.
     */
    private static void verifyFinalVanillaRandomSpreadSubtype(
            Class<?> placementClass, String ownerName) {
        // The final modifier prevents further subclasses from overriding methods, which the
        // declared-method checks below could not see.
        if (!Modifier.isPublic(placementClass.getModifiers())
                || !Modifier.isFinal(placementClass.getModifiers())
                || placementClass.getSuperclass() != RandomSpreadStructurePlacement.class) {
            throw new IllegalArgumentException(
                    ownerName + " placement runtime class shape differs");
        }
        // Each getDeclaredMethod is expected to throw NoSuchMethodException. Finding the method
        // means it was overridden, and that throws.
        try {
            placementClass.getDeclaredMethod(
                    "getPotentialStructureChunk", long.class, int.class, int.class);
            throw new IllegalArgumentException(
                    ownerName + " placement unexpectedly overrides the potential-start lattice");
        } catch (NoSuchMethodException expected) {
            // Expected: the lattice method is not overridden.
        } catch (SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot inspect " + ownerName + " placement runtime class", e);
        }
        try {
            placementClass.getDeclaredMethod(
                    "applyAdditionalChunkRestrictions", int.class, int.class, long.class);
            throw new IllegalArgumentException(
                    ownerName + " placement unexpectedly overrides the Vanilla frequency gate");
        } catch (NoSuchMethodException expected) {
            // Expected: the frequency gate is not overridden.
        } catch (SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot inspect " + ownerName + " placement runtime class", e);
        }
        try {
            placementClass.getDeclaredMethod("getLocatePos", ChunkPos.class);
            throw new IllegalArgumentException(
                    ownerName + " placement unexpectedly overrides the locate anchor");
        } catch (NoSuchMethodException expected) {
            // Expected: the locate anchor is not overridden.
        } catch (SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot inspect " + ownerName + " placement runtime class", e);
        }
        // getMethod resolves through inheritance. Its declaring class must be the Vanilla class
        // that defines the lattice, the frequency gate or the locate position.
        try {
            Method lattice = placementClass.getMethod(
                    "getPotentialStructureChunk", long.class, int.class, int.class);
            if (lattice.getDeclaringClass() != RandomSpreadStructurePlacement.class
                    || lattice.getReturnType() != ChunkPos.class
                    || !Modifier.isPublic(lattice.getModifiers())
                    || Modifier.isStatic(lattice.getModifiers())) {
                throw new IllegalArgumentException(
                        ownerName + " placement does not inherit the exact Vanilla lattice ABI");
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot bind " + ownerName + " potential-start lattice ABI", e);
        }
        try {
            Method frequency = placementClass.getMethod(
                    "applyAdditionalChunkRestrictions", int.class, int.class, long.class);
            if (frequency.getDeclaringClass() != StructurePlacement.class
                    || frequency.getReturnType() != boolean.class
                    || !Modifier.isPublic(frequency.getModifiers())
                    || Modifier.isStatic(frequency.getModifiers())) {
                throw new IllegalArgumentException(
                        ownerName + " placement does not inherit the exact Vanilla frequency ABI");
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot bind " + ownerName + " placement frequency ABI", e);
        }
        try {
            Method locate = placementClass.getMethod("getLocatePos", ChunkPos.class);
            if (locate.getDeclaringClass() != StructurePlacement.class
                    || locate.getReturnType() != BlockPos.class
                    || !Modifier.isPublic(locate.getModifiers())
                    || Modifier.isStatic(locate.getModifiers())) {
                throw new IllegalArgumentException(
                        ownerName + " placement does not inherit the exact Vanilla locate ABI");
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new IllegalArgumentException(
                    "Cannot bind " + ownerName + " placement locate ABI", e);
        }
    }

    /**
     * Produces a deterministic JSON string with object keys sorted and arrays kept in order, so
     * equal placements always produce equal identity text.
     */
    private static String canonicalJson(JsonElement element) {
        StringBuilder builder = new StringBuilder(1_024);
        // A one-element array gives the recursion a shared, mutable node counter.
        int[] visitedNodes = new int[] {0};
        appendCanonical(builder, Objects.requireNonNull(element, "placement JSON"), 0, visitedNodes);
        // The UTF-8 byte count is never below the char count, so this final check is at least as
        // strict as the per-node check on the builder's length.
        if (builder.toString().getBytes(StandardCharsets.UTF_8).length > MAX_CANONICAL_JSON_BYTES) {
            throw new IllegalArgumentException("Placement identity JSON is too large");
        }
        return builder.toString();
    }

    /**
     * Appends one node recursively. Objects have their keys sorted by string order, arrays keep
     * their order, and primitives use Gson's own serialization.
     */
    private static void appendCanonical(
            StringBuilder builder, JsonElement element, int depth, int[] visitedNodes) {
        // The node counter increases before the node is written, so the limit counts nodes
        // attempted, including the one that fails.
        if (depth > MAX_JSON_DEPTH || ++visitedNodes[0] > MAX_JSON_NODES) {
            throw new IllegalArgumentException("Placement identity JSON exceeds structural limits");
        }
        // A Java null, a JsonNull instance, and any element reporting isJsonNull all serialize as
        // the literal null.
        if (element == null || element instanceof JsonNull || element.isJsonNull()) {
            builder.append("null");
        } else if (element.isJsonObject()) {
            builder.append('{');
            boolean first = true;
            // Entries are sorted into a list before iteration, so the output does not depend on
            // insertion order. For example, {"b":1,"a":2} becomes {"a":2,"b":1}.
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .toList()) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                // Wrapping the key in a JsonPrimitive makes Gson quote and escape it, exactly as
                // it does for string values.
                builder.append(new JsonPrimitive(entry.getKey()));
                builder.append(':');
                appendCanonical(builder, entry.getValue(), depth + 1, visitedNodes);
            }
            builder.append('}');
        } else if (element.isJsonArray()) {
            builder.append('[');
            boolean first = true;
            for (JsonElement child : element.getAsJsonArray()) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                appendCanonical(builder, child, depth + 1, visitedNodes);
            }
            builder.append(']');
        } else if (element.isJsonPrimitive()) {
            // Gson's toString of a primitive quotes and escapes strings and prints numbers as
            // stored.
            builder.append(element.getAsJsonPrimitive());
        } else {
            throw new IllegalArgumentException(
                    "Unsupported placement JSON node: " + element.getClass().getName());
        }
        // Checked after every node, so oversized output stops early, measured in chars rather than
        // bytes.
        if (builder.length() > MAX_CANONICAL_JSON_BYTES) {
            throw new IllegalArgumentException("Placement identity JSON is too large");
        }
    }
}
