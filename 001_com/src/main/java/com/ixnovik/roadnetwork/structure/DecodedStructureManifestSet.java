/*
 * Holds a decoded set of structure manifests bound to a set root and an artifact hash.
 * Construction copies the list and checks that both hashes are SHA-256 strings.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record DecodedStructureManifestSet(
        List<StructureManifest> manifests, String setRootSha256, String artifactSha256) {
    public DecodedStructureManifestSet {
        manifests = List.copyOf(Objects.requireNonNull(manifests, "manifests"));
        if (!CanonicalSha256.isSha256(setRootSha256) || !CanonicalSha256.isSha256(artifactSha256))
            throw new IllegalArgumentException("INVALID_STRUCTURE_ARTIFACT_ROOT");
        var roots = manifests.stream().map(StructureManifest::rootSha256).toList();
        // Manifest roots must be unique and ascending, and the recomputed set root must equal
        // setRootSha256.
        if (new HashSet<>(roots).size() != roots.size() || !roots.equals(roots.stream().sorted().toList())
                || !StructureManifestSetCodec.setRootSha256(manifests).equals(setRootSha256))
            throw new IllegalArgumentException("INVALID_STRUCTURE_MANIFEST_SET_BINDING");
    }
}
