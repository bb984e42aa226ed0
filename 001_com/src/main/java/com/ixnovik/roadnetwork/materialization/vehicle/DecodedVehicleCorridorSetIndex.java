/*
 * Wraps decoded corridor-set index data together with the SHA-256 of the artifact it came from,
 * delegating every content accessor to that data. Callers use matches to check the decoded form
 * against an in-memory index. Fixed flags report that the source plan is bound while
 * authentication, persistence and materialization remain unauthorized.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The package-private constructor rejects any artifact hash failing the SHA-256 format check, so
 * artifactSha256 always holds a well-formed digest. routeCount is simply the entry count. matches
 * throws on null, then short-circuits through the data root, the set root and the receipt's
 * corridor index root. The artifact hash plays no part in that comparison, so a re-encoded
 * artifact with the same contents still matches.
 */
public final class DecodedVehicleCorridorSetIndex{private final VehicleCorridorSetIndexData data;private final String artifactSha256;DecodedVehicleCorridorSetIndex(VehicleCorridorSetIndexData data,String artifactSha256){this.data=Objects.requireNonNull(data,"data");if(!CanonicalSha256.isSha256(artifactSha256))throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_ARTIFACT_ROOT");this.artifactSha256=artifactSha256;}VehicleCorridorSetIndexData data(){return data;}public int formatVersion(){return 1;}public String setRootSha256(){return data.setRootSha256();}public String alignmentRootSha256(){return data.alignmentRootSha256();}public String heightProfileRootSha256(){return data.heightProfileRootSha256();}public VehicleCorridorSetReceipt receipt(){return data.receipt();}public int routeCount(){return data.entries().size();}public int totalStations(){return data.totalStations();}public int totalClaims(){return data.totalClaims();}public List<VehicleCorridorSetIndexEntry>entries(){return data.entries();}public Optional<VehicleCorridorSetIndexEntry>entry(String routeId){return data.entry(routeId);}public String rootSha256(){return data.rootSha256();}public String artifactSha256(){return artifactSha256;}public boolean matches(VehicleCorridorSetIndex value){Objects.requireNonNull(value,"index");return rootSha256().equals(value.rootSha256())&&setRootSha256().equals(value.setRootSha256())&&receipt().corridorIndexRootSha256().equals(value.receipt().corridorIndexRootSha256());}public boolean sourcePlanBound(){return true;}public boolean sourceAuthenticated(){return false;}public boolean runtimeShapeAuthenticated(){return false;}public boolean persistenceAuthorized(){return false;}public boolean materializationAuthorized(){return false;}}
