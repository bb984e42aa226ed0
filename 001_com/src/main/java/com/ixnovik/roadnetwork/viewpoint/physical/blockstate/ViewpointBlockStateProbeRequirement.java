/*
 * Pairs a material form with the palette key derived from it and the root of that key's candidate
 * index, and fixes a content root over the three. MATERIAL_FORM_ORDER gives material forms a total
 * order used by the compiler's sets and maps and by compareTo here. Every status accessor returns
 * a constant, with descriptive true and each resolution or authorization flag false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialCell;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointGuardNeighborProfile;

import java.util.Comparator;
import java.util.Objects;

/** One material form plus its selected descriptive palette key. */
public final class ViewpointBlockStateProbeRequirement
        implements Comparable<ViewpointBlockStateProbeRequirement> {
    /**
     * Orders by role name, shape kind name, ascending direction name or "NONE", then the down,
     * level and up guard masks, using -1 for a missing profile. Enum names compare alphabetically,
     * not by declaration order. Two forms that tie on all six fields count as one form in the
     * compiler's TreeSet.
     */
    static final Comparator<ViewpointMaterialCell> MATERIAL_FORM_ORDER =
            Comparator
                    .comparing((ViewpointMaterialCell cell) -> cell.role().name())
                    .thenComparing(cell -> cell.shapeKind().name())
                    .thenComparing(cell -> cell.ascendingDirection()
                            .map(Enum::name)
                            .orElse("NONE"))
                    .thenComparingInt(cell -> cell.guardProfile()
                            .map(ViewpointGuardNeighborProfile::downOneMask)
                            .orElse(-1))
                    .thenComparingInt(cell -> cell.guardProfile()
                            .map(ViewpointGuardNeighborProfile::levelMask)
                            .orElse(-1))
                    .thenComparingInt(cell -> cell.guardProfile()
                            .map(ViewpointGuardNeighborProfile::upOneMask)
                            .orElse(-1));

    private final ViewpointMaterialCell materialForm;
    private final ViewpointBlockStatePalette.Key paletteKey;
    private final String candidateIndexRootSha256;
    private final String rootSha256;

    ViewpointBlockStateProbeRequirement(
            ViewpointMaterialCell materialForm,
            ViewpointBlockStatePalette.Key paletteKey,
            String candidateIndexRootSha256) {
        this.materialForm = Objects.requireNonNull(materialForm, "materialForm");
        this.paletteKey = Objects.requireNonNull(paletteKey, "paletteKey");
        // The key must be exactly the one Key.from gives for the form, so a requirement can't pair
        // a form with another form's key.
        if (!paletteKey.equals(ViewpointBlockStatePalette.Key.from(materialForm))
                || !CanonicalSha256.isSha256(candidateIndexRootSha256)) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_REQUIREMENT");
        }
        this.candidateIndexRootSha256 = candidateIndexRootSha256;
        // The hash covers the form root, key root, candidate root and two constant false values,
        // under a fixed domain tag.
        this.rootSha256 = new CanonicalSha256(
                        "dtc-road-network:viewpoint-block-state-probe-requirement:v1")
                .put(materialForm.rootSha256())
                .put(paletteKey.rootSha256())
                .put(candidateIndexRootSha256)
                .put(false)
                .put(false)
                .finish();
    }

    public ViewpointMaterialCell materialForm() { return materialForm; }
    public ViewpointBlockStatePalette.Key paletteKey() { return paletteKey; }
    public String candidateIndexRootSha256() { return candidateIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Constant status: the requirement is descriptive, and every flag below it is false regardless
     * of inputs.
     */
    public boolean descriptive() { return true; }
    public boolean registryProbeCompleted() { return false; }
    public boolean exactBlockStateResolved() { return false; }
    public boolean exactWriteResolved() { return false; }
    public boolean blockWritePrepared() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean runtimeEligible() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    @Override
    public int compareTo(ViewpointBlockStateProbeRequirement other) {
        Objects.requireNonNull(other, "other");
        // Breaks ties by palette key, then candidate root, then own root, so two requirements
        // compare as equal only when all four agree.
        int order = MATERIAL_FORM_ORDER.compare(materialForm, other.materialForm);
        if (order == 0) {
            order = paletteKey.compareTo(other.paletteKey);
        }
        if (order == 0) {
            order = candidateIndexRootSha256.compareTo(other.candidateIndexRootSha256);
        }
        return order != 0 ? order : rootSha256.compareTo(other.rootSha256);
    }
}
