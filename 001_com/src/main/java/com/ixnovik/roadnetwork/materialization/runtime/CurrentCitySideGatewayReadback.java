/*
 * Reports, without writing to the world, whether the city-side exit for one persisted flat gateway
 * profile is materialized. observe first compares the profile's publication and endpoint with the
 * opened contract and the live level; any difference yields a STALE_EPOCH observation without
 * asking Cities. Only when everything agrees does it ask CitySideGatewayMaterialization for the
 * current exit of the endpoint's gateway, wrapping that status and detail. Observation's accessors
 * return constants, so no observation grants writes or signals completion.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.CitySideGatewayMaterialization;
import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/**
 * Non-publishing observation of the City-side gateway materialization for one
 * persisted flat profile. The observation never authorizes world writes or
 * publishes completion.
 */
final class CurrentCitySideGatewayReadback {
    private CurrentCitySideGatewayReadback() {
    }

    /**
     * Holds a status and detail either from Cities or from the stale check; both must be non-null.
     */
    record Observation(
            CitySideGatewayMaterialization.Status status,
            String detail) {

        Observation {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(detail, "detail");
        }

        /** True only when Cities reports the city-side exit as materialized. */
        boolean citySideReady() {
            return status == CitySideGatewayMaterialization.Status
                    .READY_CITY_SIDE_MATERIALIZED;
        }

        /** An observation never authorizes world writes. */
        boolean authorizesWorldWrites() {
            return false;
        }

        /** An observation never publishes completion. */
        boolean completionPublished() {
            return false;
        }
    }

    static Observation observe(
            ServerLevel level,
            GatewayPublicationRuntimeReady.Capability ready,
            CityRoadGatewayContractV1 contract,
            VerifiedFlatGatewayProfile persisted) {
        // Null arguments throw NullPointerException with these messages rather than producing an
        // observation.
        Objects.requireNonNull(level, "server level");
        Objects.requireNonNull(ready, "Cities READY capability");
        Objects.requireNonNull(contract, "exact opened Cities contract");
        Objects.requireNonNull(persisted, "verified persisted flat profile");
        VerifiedGatewayPublication publication = persisted.publication();
        CityGatewayEndpoint endpoint = persisted.endpoint();
        // Checks the contract root, the world identity root and the seed, then the dimension
        // against both the level and the contract, then the city id and the endpoint's contract
        // root. Finally the contract must hold a gateway with the endpoint's id whose root equals
        // the endpoint's gateway root. Any single failure yields STALE_EPOCH.
        if (!publication.contractRootSha256()
                .equals(contract.canonicalRootSha256())
                || !publication.worldIdentityRootSha256()
                .equals(contract.world().worldIdentityRootSha256())
                || publication.worldSeed() != level.getSeed()
                || !publication.dimension()
                        .equals(level.dimension().location().toString())
                || !publication.dimension()
                        .equals(contract.world().dimensionId())
                || !publication.cityId().equals(contract.cityPlan().cityId())
                || !publication.contractRootSha256()
                        .equals(endpoint.contractRootSha256())
                || contract.gateway(endpoint.gatewayId()).filter(gateway ->
                        endpoint.gatewayRootSha256()
                                .equals(gateway.canonicalRootSha256()))
                        .isEmpty()) {
            return new Observation(CitySideGatewayMaterialization.Status
                    .STALE_EPOCH, "Road persisted profile differs from the "
                    + "current Cities contract");
        }
        // Cities' status and detail pass through unchanged, so citySideReady is true only when
        // this call reports READY_CITY_SIDE_MATERIALIZED.
        CitySideGatewayMaterialization.Result observed =
                CitySideGatewayMaterialization.INSTANCE.currentExit(
                        level, ready, contract, endpoint.gatewayId());
        return new Observation(observed.status(), observed.detail());
    }
}
