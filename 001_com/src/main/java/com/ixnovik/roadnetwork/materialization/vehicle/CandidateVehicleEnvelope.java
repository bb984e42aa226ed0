/*
 * Pairs a validated vehicle id with its kinematic envelope, hashes both under a fixed domain tag,
 * and orders candidates by id alone.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record CandidateVehicleEnvelope(String vehicleId,VehicleKinematicEnvelope envelope)implements Comparable<CandidateVehicleEnvelope>{
    /**
     * Ids need a lowercase prefix, a colon and a path, at most 256 chars: "fleet:truck/a1" passes,
     * "Fleet:truck" throws.
     */
    public CandidateVehicleEnvelope{if(vehicleId==null||vehicleId.length()>256||!vehicleId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))throw new IllegalArgumentException("INVALID_CANDIDATE_VEHICLE_ID");Objects.requireNonNull(envelope,"envelope");}
    public String rootSha256(){return new CanonicalSha256("dtc-road-network:candidate-vehicle-envelope:v1").put(vehicleId).put(envelope.rootSha256()).finish();}
    /**
     * Ordering ignores the envelope, so candidates sharing an id compare as 0.
     */
    @Override public int compareTo(CandidateVehicleEnvelope other){return vehicleId.compareTo(other.vehicleId);}
}
