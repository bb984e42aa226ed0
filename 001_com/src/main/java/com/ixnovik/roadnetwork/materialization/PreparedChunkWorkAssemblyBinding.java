/*
 * Gathers the world seed, a dimension id and nineteen upstream SHA-256 roots into one record and
 * folds them into a single hash. The compact constructor rejects any malformed root or dimension,
 * so rootSha256 only hashes validated strings, while the seed takes any long. The lineage
 * accessors return fixed values and never inspect the roots, so a matching hash shows only that
 * the same values were supplied.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Aggregated source/publication binding for chunk work entries. The aggregate
 * is deterministic, but it is not an authenticated source-lineage certificate
 * and is explicitly represented as unverified.
 */
public record PreparedChunkWorkAssemblyBinding(
        long worldSeed,
        String worldIdentityRootSha256,
        String citiesPublicationIndexRootSha256,
        String citiesGenerationRootSha256,
        String dimension,
        String materialPaletteRootSha256,
        String corePlanRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        String alignmentRootSha256,
        String heightProfileRootSha256,
        String surfacePlanRootSha256,
        String geometryPolicyRootSha256,
        String coreJunctionBindingRootSha256,
        String verifiedJunctionTopologyRootSha256,
        String junctionSetRootSha256,
        String junctionArtifactSha256,
        String physicalPlanRootSha256,
        String physicalManifestBindingRootSha256,
        String structureSetRootSha256,
        String structureArtifactSha256) {
    /**
     * Checks run in field order, so the error names the first malformed field.
     */
    public PreparedChunkWorkAssemblyBinding {
        requireRoot(worldIdentityRootSha256, "worldIdentityRootSha256");
        requireRoot(citiesPublicationIndexRootSha256, "citiesPublicationIndexRootSha256");
        requireRoot(citiesGenerationRootSha256, "citiesGenerationRootSha256");
        requireDimension(dimension);
        requireRoot(materialPaletteRootSha256, "materialPaletteRootSha256");
        requireRoot(corePlanRootSha256, "corePlanRootSha256");
        requireRoot(graphRootSha256, "graphRootSha256");
        requireRoot(engineeringRootSha256, "engineeringRootSha256");
        requireRoot(alignmentRootSha256, "alignmentRootSha256");
        requireRoot(heightProfileRootSha256, "heightProfileRootSha256");
        requireRoot(surfacePlanRootSha256, "surfacePlanRootSha256");
        requireRoot(geometryPolicyRootSha256, "geometryPolicyRootSha256");
        requireRoot(coreJunctionBindingRootSha256, "coreJunctionBindingRootSha256");
        requireRoot(verifiedJunctionTopologyRootSha256, "verifiedJunctionTopologyRootSha256");
        requireRoot(junctionSetRootSha256, "junctionSetRootSha256");
        requireRoot(junctionArtifactSha256, "junctionArtifactSha256");
        requireRoot(physicalPlanRootSha256, "physicalPlanRootSha256");
        requireRoot(physicalManifestBindingRootSha256, "physicalManifestBindingRootSha256");
        requireRoot(structureSetRootSha256, "structureSetRootSha256");
        requireRoot(structureArtifactSha256, "structureArtifactSha256");
    }

    /**
     * Recomputed on each call. Every component goes in after the v3 domain tag in declaration
     * order, so changing the put order changes the hash.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:prepared-chunk-work-assembly-binding:v3")
                .put(worldSeed).put(worldIdentityRootSha256)
                .put(citiesPublicationIndexRootSha256).put(citiesGenerationRootSha256)
                .put(dimension).put(materialPaletteRootSha256).put(corePlanRootSha256)
                .put(graphRootSha256).put(engineeringRootSha256).put(alignmentRootSha256)
                .put(heightProfileRootSha256).put(surfacePlanRootSha256)
                .put(geometryPolicyRootSha256).put(coreJunctionBindingRootSha256)
                .put(verifiedJunctionTopologyRootSha256).put(junctionSetRootSha256)
                .put(junctionArtifactSha256).put(physicalPlanRootSha256)
                .put(physicalManifestBindingRootSha256).put(structureSetRootSha256)
                .put(structureArtifactSha256).finish();
    }

    /**
     * Has a single constant; no verified status exists here.
     */
    public enum LineageStatus {
        UNVERIFIED_CALLER_ASSERTED
    }

    /**
     * Returns the same constant whatever the record holds.
     */
    public LineageStatus lineageStatus() {
        return LineageStatus.UNVERIFIED_CALLER_ASSERTED;
    }

    /**
     * Always false, matching lineageStatus().
     */
    public boolean sourceLineageAuthenticated() {
        return false;
    }

    /**
     * The suffix names the field, for example INVALID_WORK_ASSEMBLY_ROOT:graphRootSha256.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_WORK_ASSEMBLY_ROOT:" + name);
        }
    }

    /**
     * Same pattern as PreparedChunkSlice's dimension check, but with this record's own error code.
     */
    private static void requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_WORK_ASSEMBLY_DIMENSION");
        }
    }
}
