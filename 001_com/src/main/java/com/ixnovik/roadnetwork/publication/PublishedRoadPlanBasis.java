/*
 * Holds the commit address and the SHA-256 roots that an accepted road plan was published against,
 * and turns them into runtime activation requests. The constructor takes roots from the verified
 * commit certificate, from the current publication authority and from the authority's prepared
 * chunk work. It then checks that these sources agree on world, dimension, city set, chunk plan,
 * palette and chunk count. After construction the basis is immutable. Each activation-request
 * method first checks a caller-supplied fresh material palette against the captured palette root,
 * and the native vehicle authorization flag decides whether a base request may be built.
 */
package com.ixnovik.roadnetwork.publication;

import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyBinding;
import com.ixnovik.roadnetwork.materialization.VerifiedPreparedChunkWorkSet;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanActivation;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAddress;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitAddress;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanCommitCertificate;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Captured evidence required before this accepted plan may attempt runtime activation. */
public final class PublishedRoadPlanBasis {
    private final RoadPlanCommitAddress address;
    private final String commitCertificateRootSha256;
    private final String citiesPublicationIndexRootSha256;
    private final String citiesGenerationRootSha256;
    private final List<String> expectedCityIds;
    private final String materialPaletteRootSha256;
    private final String chunkPlanRootSha256;
    private final String preparedWorkSetRootSha256;
    private final int chunkCount;
    private final boolean nativeVehicleAuthorizationRequired;

    /**
     * Package-private, so only code in this package can create an instance. Each root passes
     * requireRoot before the cross check, so a malformed hash fails with
     * INVALID_PUBLISHED_BASIS_ROOT naming its source rather than with the generic mismatch.
     */
    PublishedRoadPlanBasis(VerifiedRoadPlanCommitCertificate certificate,
                           CurrentRoadPlanPublicationAuthority authority,
                           List<String> expectedCityIds,
                           boolean nativeVehicleAuthorizationRequired) {
        Objects.requireNonNull(certificate, "certificate");
        Objects.requireNonNull(authority, "authority");
        // The prepared work set and its assembly binding come from the authority, not the
        // certificate, so the checks below compare what the authority holds against what was
        // committed.
        VerifiedPreparedChunkWorkSet work = authority.preparedWork();
        PreparedChunkWorkAssemblyBinding binding = work.binding();
        this.address = certificate.address();
        this.commitCertificateRootSha256 = requireRoot(certificate.certificateRootSha256(), "commit certificate");
        this.citiesPublicationIndexRootSha256 = requireRoot(authority.citiesIndexRootSha256(), "Cities publication index");
        this.citiesGenerationRootSha256 = requireRoot(authority.citiesGenerationRootSha256(), "Cities generation");
        // Stored sorted. The cross check below compares with List.equals, which is
        // order-sensitive, so the authority's planned ids must be in the same sorted order to
        // match.
        this.expectedCityIds = canonicalCityIds(expectedCityIds);
        this.materialPaletteRootSha256 = requireRoot(binding.materialPaletteRootSha256(), "material palette");
        this.chunkPlanRootSha256 = requireRoot(work.chunkPlanRootSha256(), "chunk plan");
        this.preparedWorkSetRootSha256 = requireRoot(work.rootSha256(), "prepared work set");
        this.chunkCount = work.chunkCount();
        this.nativeVehicleAuthorizationRequired = nativeVehicleAuthorizationRequired;
        // Every link must hold: the authority was issued for this work set, and the binding's
        // Cities roots equal the authority's. The certificate's world seed, world identity root,
        // dimension, chunk plan root, palette root and chunk count must equal the values captured
        // above. The prepared work set root has no counterpart in the certificate and is only
        // captured.
        boolean cross = authority.issuedFor(work)
                && this.expectedCityIds.equals(authority.plannedCityIds())
                && binding.citiesPublicationIndexRootSha256().equals(citiesPublicationIndexRootSha256)
                && binding.citiesGenerationRootSha256().equals(citiesGenerationRootSha256)
                && certificate.address().worldSeed() == authority.worldSeed()
                && certificate.address().worldIdentityRootSha256().equals(authority.worldIdentityRootSha256())
                && certificate.address().dimension().equals(authority.dimension())
                && certificate.chunkPlanRootSha256().equals(chunkPlanRootSha256)
                && certificate.materialPaletteRootSha256().equals(materialPaletteRootSha256)
                && certificate.chunkCount() == chunkCount;
        // A plan with zero chunks is rejected even when every root agrees; both cases share one
        // error code.
        if (chunkCount < 1 || !cross) {
            throw new IllegalArgumentException("PUBLISHED_ROAD_PLAN_BASIS_MISMATCH");
        }
    }

    public RoadPlanCommitAddress address() {
        return address;
    }

    public String commitCertificateRootSha256() {
        return commitCertificateRootSha256;
    }

    public String citiesPublicationIndexRootSha256() {
        return citiesPublicationIndexRootSha256;
    }

    public String citiesGenerationRootSha256() {
        return citiesGenerationRootSha256;
    }

    public List<String> expectedCityIds() {
        return expectedCityIds;
    }

    public String materialPaletteRootSha256() {
        return materialPaletteRootSha256;
    }

    public String chunkPlanRootSha256() {
        return chunkPlanRootSha256;
    }

    public String preparedWorkSetRootSha256() {
        return preparedWorkSetRootSha256;
    }

    public int chunkCount() {
        return chunkCount;
    }

    public boolean nativeVehicleAuthorizationRequired() {
        return nativeVehicleAuthorizationRequired;
    }

    /**
     * Creates the base activation request only for plans that do not
     * require native vehicle authorization.
     */
    public RoadRuntimePlanActivation.Request baseActivationRequest(MaterialPaletteSnapshot freshPalette) {
        // Order matters: a plan that needs native vehicle evidence fails with
        // IllegalStateException before the palette is examined.
        requireBaseActivationAvailable();
        requireFreshPalette(freshPalette);
        return new RoadRuntimePlanActivation.Request(
                address, citiesPublicationIndexRootSha256, expectedCityIds, freshPalette);
    }

    /**
     * Creates the base activation request together with verified
     * StructureConnection records.
     */
    public RoadRuntimePlanActivation.Request baseActivationRequest(
            MaterialPaletteSnapshot freshPalette, VerifiedStructureConnectionRecords freshStructureConnections) {
        // Same checks as the single-argument form. The structure connection records are only
        // null-checked here, not compared with any captured root.
        requireBaseActivationAvailable();
        requireFreshPalette(freshPalette);
        return new RoadRuntimePlanActivation.Request(
                address, citiesPublicationIndexRootSha256, expectedCityIds, freshPalette,
                Objects.requireNonNull(freshStructureConnections, "freshStructureConnections"));
    }

    /** Creates the activation request for committed native-vehicle evidence based on this plan. */
    public RoadRuntimePlanActivation.NativeRequest nativeActivationRequest(
            NativeEvidenceCommitAddress nativeAddress, MaterialPaletteSnapshot freshPalette) {
        // No flag check here, so a native request can be built whether or not
        // nativeVehicleAuthorizationRequired is set. What ties it to this plan is the native
        // address's base address matching this commit address.
        requireNativeAddress(nativeAddress);
        requireFreshPalette(freshPalette);
        return new RoadRuntimePlanActivation.NativeRequest(
                nativeAddress, citiesPublicationIndexRootSha256, expectedCityIds, freshPalette);
    }

    /**
     * Native counterpart of the two-argument base overload: the same address and palette checks,
     * with the structure connection records only null-checked.
     */
    public RoadRuntimePlanActivation.NativeRequest nativeActivationRequest(
            NativeEvidenceCommitAddress nativeAddress,
            MaterialPaletteSnapshot freshPalette,
            VerifiedStructureConnectionRecords freshStructureConnections) {
        requireNativeAddress(nativeAddress);
        requireFreshPalette(freshPalette);
        return new RoadRuntimePlanActivation.NativeRequest(
                nativeAddress, citiesPublicationIndexRootSha256, expectedCityIds,
                freshPalette, Objects.requireNonNull(freshStructureConnections,
                "freshStructureConnections"));
    }


    /**
     * Returns a constant false, like the two methods below; the basis reports no world,
     * chunk-loading or materialization authorization itself.
     */
    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    private void requireBaseActivationAvailable() {
        if (nativeVehicleAuthorizationRequired) {
            throw new IllegalStateException("NATIVE_VEHICLE_EVIDENCE_COMMIT_REQUIRED");
        }
    }

    private void requireNativeAddress(NativeEvidenceCommitAddress nativeAddress) {
        Objects.requireNonNull(nativeAddress, "nativeAddress");
        // Compares the native evidence's base address with the whole commit address through
        // equals, so evidence whose base address differs in any compared field is refused.
        if (!nativeAddress.baseAddress().equals(address)) {
            throw new IllegalArgumentException("FOREIGN_NATIVE_EVIDENCE_BASE_ADDRESS");
        }
    }

    private void requireFreshPalette(MaterialPaletteSnapshot freshPalette) {
        Objects.requireNonNull(freshPalette, "freshPalette");
        // Both conditions are needed: a palette whose root matches but is not fully verified is
        // refused, and so is a verified palette with a different root.
        if (!freshPalette.isFullyVerified() || !freshPalette.rootSha256().equals(materialPaletteRootSha256)) {
            throw new IllegalArgumentException("FRESH_MATERIAL_PALETTE_ROOT_MISMATCH");
        }
    }

    private static String requireRoot(String value, String name) {
        // Returns the value unchanged when CanonicalSha256.isSha256 accepts it. The name only
        // labels which source failed in the error code.
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_PUBLISHED_BASIS_ROOT:" + name);
        }
        return value;
    }

    private static List<String> canonicalCityIds(List<String> values) {
        Objects.requireNonNull(values, "expectedCityIds");
        ArrayList<String> result = new ArrayList<>(values);
        // Sorting happens before validation, so the stored list is in natural String order; for
        // example [b7_cities:z, b7_cities:a] is stored as [b7_cities:a, b7_cities:z].
        result.sort(String::compareTo);
        // Rejects an empty set, any duplicate (the HashSet comes out smaller than the list), and
        // any id not matching the prefix followed by lowercase letters, digits and _ . / -. For
        // example, b7_cities:North fails on the capital letter.
        if (result.isEmpty() || new HashSet<>(result).size() != result.size() || result.stream().anyMatch(id -> id == null
                || !id.matches("b7_cities:[a-z0-9_./-]+"))) {
            throw new IllegalArgumentException("INVALID_PUBLISHED_BASIS_CITY_SET");
        }
        // List.copyOf yields an unmodifiable list, so the accessor can hand it out directly.
        return List.copyOf(result);
    }
}
