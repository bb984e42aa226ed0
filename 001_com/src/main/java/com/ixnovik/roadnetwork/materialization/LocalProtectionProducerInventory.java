/*
 * Names the single producer of local protection volumes and a content root fixed at class load,
 * and decides whether a verified bundle was built against it. supports requires the bundle
 * manifest to pin this root and both format versions to be 1. The manifest's junction set root and
 * artifact hash must also match the bundle's junction plan set. Any runtime exception while
 * reading the bundle yields false.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;

/**
 * 後端生產端保護清單及其內容位址根。{@link #supports} 檢查 bundle 是否釘住此清單、
 * 所需的格式版本，以及與 junction 產物一致的綁定。
 */
public final class LocalProtectionProducerInventory {
    public static final int FORMAT_VERSION = 1;

    public enum Producer { FINAL_JUNCTION_PROTECTED_VOLUMES_V1 }

    private static final List<Producer> PRODUCERS = List.of(
            Producer.FINAL_JUNCTION_PROTECTED_VOLUMES_V1);
    /**
     * Hashed once from constants, the producer count and the producer's name, so adding or
     * renaming a producer changes the root that manifests must pin.
     */
    private static final String ROOT_SHA256 =
            new CanonicalSha256("dtc-road-network:local-protection-producer-inventory:v1")
                    .put(1L).put(4L).put(6L).put(1L).put(1L).put(1L)
                    .put(PRODUCERS.size()).put(PRODUCERS.getFirst().name()).finish();

    private LocalProtectionProducerInventory() {
    }

    public static List<Producer> producers() {
        return PRODUCERS;
    }

    public static String rootSha256() {
        return ROOT_SHA256;
    }

    /**
     * LocalProtectionCoverageVerifier's binding check calls this right after its null checks.
     */
    public static boolean supports(VerifiedRoadPlanBundle bundle) {
        try {
            return bundle != null
                    && bundle.manifest().localProtectionProducerInventoryRootSha256()
                            .equals(rootSha256())
                    && bundle.manifest().junctionFormatVersion() == 1
                    && bundle.manifest().accessFormatVersion() == 1
                    && bundle.manifest().junctionSetRootSha256().equals(
                            bundle.junctionPlanSet().binding().setRootSha256())
                    && bundle.manifest().junctionArtifactSha256().equals(
                            bundle.junctionPlanSet().artifactSha256());
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
