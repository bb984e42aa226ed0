/*
 * Declares a single-method assembler that turns a current gateway set and a backbone candidate
 * into an optional prepared revision, together with the validated records such a revision is built
 * from. Each record checks its invariants in its compact constructor, so any instance that exists
 * already satisfies them. A census pin has SHA-256 roots and a non-empty contract list, sorted by
 * city id and free of duplicates. Native evidence has a physical demand issued for its plan under
 * its own policy and limits, and an incremental base has a revision of at least one.
 * PreparedRevision ties these together: the publication's expected city ids must equal the census
 * order, and any base revision must be lower than the input's.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleCorridorSet;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.IncrementalGraphLimits;
import com.ixnovik.roadnetwork.publication.CurrentRoadPlanPublicationAuthority;
import com.ixnovik.roadnetwork.publication.RoadPlanPublicationInput;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Assembles prepared road plan revisions. It contains no commit or mutation API.
 */
@FunctionalInterface
public interface CurrentRoadPlanRevisionAssembler {

    /** Cities index and generation roots with the city contracts, sorted by city id. */
    record CensusPin(
            String citiesIndexRootSha256,
            String citiesGenerationRootSha256,
            List<CurrentRoadPlanPublicationAuthority.CityContractPin> cityContracts) {

        /**
         * The root checks run before the contract list is canonicalized, so a bad root is reported
         * even when the list is also invalid.
         */
        public CensusPin {
            requireRoot(citiesIndexRootSha256, "Cities index");
            requireRoot(citiesGenerationRootSha256, "Cities generation");
            // The stored list is the sorted, unmodifiable copy, not the caller's list.
            cityContracts = canonicalContracts(cityContracts);
        }

        /**
         * Ids come out in ascending order because the constructor sorted the pins;
         * PreparedRevision compares this list by equals, so order matters.
         */
        public List<String> cityIds() {
            return cityContracts.stream()
                    .map(CurrentRoadPlanPublicationAuthority.CityContractPin::cityId)
                    .toList();
        }
    }

    /** Base census, revision and graph for an incremental revision. */
    record IncrementalBase(
            CensusPin census,
            long revision,
            SparseRoadGraph graph) {

        /**
         * Revisions start at 1; zero or a negative value throws.
         */
        public IncrementalBase {
            Objects.requireNonNull(census, "census");
            if (revision < 1L) {
                throw new IllegalArgumentException(
                        "INVALID_INCREMENTAL_BASE_REVISION");
            }
            Objects.requireNonNull(graph, "graph");
        }
    }

    /**
     * Native evidence inputs for one candidate.
     *
     * <p>The physical demand must have been issued for the physical plan under
     * the given evidence policy and limits.</p>
     */
    record NativeEvidenceArtifacts(
            CompiledRouteSurfacePlan surfacePlan,
            VerifiedRouteSurfaceHeightProfile heightProfile,
            PhysicalStructurePlan physicalPlan,
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VerifiedVehicleDriveabilitySet driveabilitySet,
            PreparedPhysicalEvidenceDemand physicalDemand,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits evidenceLimits,
            NativeCurrentChunkEvidenceLimits nativeCaptureLimits,
            CompleteNativeEvidenceDemandLimits completeDemandLimits) {

        /**
         * Nulls throw NullPointerException before the consistency check, so that check can
         * dereference every component.
         */
        public NativeEvidenceArtifacts {
            Objects.requireNonNull(surfacePlan, "surfacePlan");
            Objects.requireNonNull(heightProfile, "heightProfile");
            Objects.requireNonNull(physicalPlan, "physicalPlan");
            Objects.requireNonNull(corridorSet, "corridorSet");
            Objects.requireNonNull(turnProfileSet, "turnProfileSet");
            Objects.requireNonNull(driveabilitySet, "driveabilitySet");
            Objects.requireNonNull(physicalDemand, "physicalDemand");
            Objects.requireNonNull(evidencePolicy, "evidencePolicy");
            Objects.requireNonNull(evidenceLimits, "evidenceLimits");
            Objects.requireNonNull(nativeCaptureLimits, "nativeCaptureLimits");
            Objects.requireNonNull(completeDemandLimits,
                    "completeDemandLimits");
            // The demand must be issued for this exact physical plan and carry the same policy and
            // limits root hashes; any mismatch throws.
            if (!physicalDemand.issuedFor(physicalPlan)
                    || !physicalDemand.evidencePolicyRootSha256()
                            .equals(evidencePolicy.rootSha256())
                    || !physicalDemand.evidenceLimitsRootSha256()
                            .equals(evidenceLimits.rootSha256())) {
                throw new IllegalArgumentException(
                        "NATIVE_EVIDENCE_PHYSICAL_DEMAND_MISMATCH");
            }
        }
    }

    /**
     * Publication input for the census with its native evidence and optional
     * incremental base; a present base must have a lower revision than the input.
     */
    record PreparedRevision(
            CensusPin census,
            RoadPlanPublicationInput publicationInput,
            NativeEvidenceArtifacts nativeEvidence,
            Optional<IncrementalBase> incrementalBase,
            IncrementalGraphLimits incrementalLimits) {

        public PreparedRevision {
            Objects.requireNonNull(census, "census");
            Objects.requireNonNull(publicationInput, "publicationInput");
            Objects.requireNonNull(nativeEvidence, "nativeEvidence");
            incrementalBase = Objects.requireNonNull(
                    incrementalBase, "incrementalBase");
            Objects.requireNonNull(incrementalLimits, "incrementalLimits");
            // The publication input must list exactly the census city ids in the same sorted
            // order; for example, census ids a, b with expected ids b, a throw.
            if (!publicationInput.expectedCityIds().equals(census.cityIds())) {
                throw new IllegalArgumentException(
                        "PREPARED_REVISION_CITY_CENSUS_MISMATCH");
            }
            incrementalBase.ifPresent(base -> {
                // Equal revisions are rejected as well: a base at revision 5 accepts an input of 6
                // or more, but not 5.
                if (publicationInput.revision() <= base.revision()) {
                    throw new IllegalArgumentException(
                            "NON_MONOTONIC_INCREMENTAL_REVISION");
                }
            });
        }
    }

    /** Assembles a prepared revision for the candidate, or returns absence. */
    Optional<PreparedRevision> assemble(
            ServerLevel level,
            CurrentCityGatewaySet gateways,
            CurrentCityBackboneCandidate candidate);

    /**
     * A null list or element throws NullPointerException; otherwise a copy is sorted by city id,
     * and an empty list or a repeated id throws IllegalArgumentException. For example, pins for c,
     * a, b become a, b, c, while a, a fails because the id set has one entry against a list of
     * two.
     */
    private static List<CurrentRoadPlanPublicationAuthority.CityContractPin>
    canonicalContracts(
            List<CurrentRoadPlanPublicationAuthority.CityContractPin> contracts) {
        Objects.requireNonNull(contracts, "cityContracts");
        List<CurrentRoadPlanPublicationAuthority.CityContractPin> copy =
                new ArrayList<>(contracts.size());
        for (var contract : contracts) {
            copy.add(Objects.requireNonNull(contract, "cityContract"));
        }
        copy.sort(Comparator.comparing(
                CurrentRoadPlanPublicationAuthority.CityContractPin::cityId));
        boolean ordered = !copy.isEmpty() && new HashSet<>(copy.stream()
                .map(CurrentRoadPlanPublicationAuthority.CityContractPin::cityId)
                .toList()).size() == copy.size();
        if (!ordered) {
            throw new IllegalArgumentException("INVALID_PREPARED_CITY_CENSUS");
        }
        return List.copyOf(copy);
    }

    /**
     * The label becomes part of the error code, so the label Cities index yields
     * INVALID_CITIES_INDEX_ROOT.
     */
    private static void requireRoot(String root, String label) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_"
                    + label.toUpperCase(Locale.ROOT).replace(' ', '_') + "_ROOT");
        }
    }
}
