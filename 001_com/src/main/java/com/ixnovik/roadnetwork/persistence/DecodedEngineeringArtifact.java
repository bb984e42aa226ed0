/*
 * Holds a decoded engineered road network together with its binding and artifact digest. The
 * compact constructor rejects null network or binding, a binding that differs from the network's
 * own, and a digest that CanonicalSha256.isSha256 refuses.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeringArtifactBinding;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record DecodedEngineeringArtifact(EngineeredRoadNetwork network,
        EngineeringArtifactBinding binding,
        String artifactSha256) {
    public DecodedEngineeringArtifact {
        Objects.requireNonNull(network, "network");
        Objects.requireNonNull(binding, "binding");
        // Compared with equals, so a separately decoded binding passes when it equals the one the
        // network reports.
        if (!network.artifactBinding().equals(binding)) {
            throw new IllegalArgumentException(
                "engineering binding does not match decoded network");
        }
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException(
                "invalid engineering artifact digest");
        }
    }
}
