/*
 * Holds an issued, read-only surface height profile for a set of routes, each a run of stations
 * whose surface tops are stored in integer half-heights. The constructor validates each route's
 * id, segment count and station sequence through verifyRoute, then indexes stations by route and
 * by dimension plus chunk. It recomputes route, segment, station, transition and chunk totals and
 * rejects a receipt that disagrees with any of them. Finally it digests the chunk index and every
 * route's stations into rootSha256. Instances come only from issue, whose proof type is sealed to
 * the height-profile compiler's proof.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Complete route-local integer-half-height source of truth.  The profile is
 * route-topology scoped.
 */
public final class VerifiedRouteSurfaceHeightProfile {
    /** Maximum allowed absolute change between adjacent stations, in integer
     *  half-heights. A body Y cannot change faster than one block per segment. */
    public static final int MAX_ADJACENT_TOP_HALF_DELTA=2;

    /**
     * FULL_BLOCK corresponds to an even topHalfY and BOTTOM_SLAB to an odd one, as surfaceBody
     * derives it.
     */
    public enum SurfaceBody{FULL_BLOCK,BOTTOM_SLAB}

    /**
     * One height sample on a route: ordinal is its index in the route's station list, and topHalfY
     * is the surface top in half-block units.
     */
    public record HeightStation(String routeId,int ordinal,RoadPosition alignmentPosition,int topHalfY)
            implements Comparable<HeightStation>{
        /**
         * The ordering compares route, then ordinal, then position, then height, so stations from
         * different routes in one chunk sort into one stable sequence.
         */
        private static final Comparator<HeightStation> ORDER=Comparator.comparing(HeightStation::routeId)
                .thenComparingInt(HeightStation::ordinal)
                .thenComparing(HeightStation::alignmentPosition,RoadPosition.CANONICAL_ORDER)
                .thenComparingInt(HeightStation::topHalfY);
        /**
         * routeId must pass requireText and ordinal must be zero or more; topHalfY is not
         * range-checked here.
         */
        public HeightStation{
            routeId=requireText(routeId,"routeId");
            Objects.requireNonNull(alignmentPosition,"alignmentPosition");
            if(ordinal<0)throw new IllegalArgumentException("negative route height ordinal");
        }
        /** Whole-block body Y. Even half-heights are full blocks; odd ones are
         *  bottom slabs. */
        public int bodyY(){final int floor=Math.floorDiv(topHalfY,2);
            // An even value puts the top on a block boundary, so the full block lies one below it:
            // topHalfY 10 gives floor 5 and bodyY 4. An odd value is a slab in the lower half of
            // block floor: 11 gives bodyY 5. floorDiv keeps negatives correct: -3 gives floor -2
            // and bodyY -2.
            return (topHalfY&1)==0?Math.subtractExact(floor,1):floor;}
        public SurfaceBody surfaceBody(){return (topHalfY&1)==0?SurfaceBody.FULL_BLOCK:SurfaceBody.BOTTOM_SLAB;}
        /** Alignment X/Z with the body Y. */
        public RoadPosition surfaceBlock(){return new RoadPosition(alignmentPosition.dimension(),
                alignmentPosition.x(),bodyY(),alignmentPosition.z());}
        /**
         * The chunk comes from alignment X and Z only; the chunk index keeps the dimension
         * separately in ChunkAddress.
         */
        public ChunkKey chunk(){return ChunkKey.containing(alignmentPosition.x(),alignmentPosition.z());}
        /**
         * The station digest covers the derived body Y and surface body as well as the raw fields.
         */
        public String rootSha256(){return new CanonicalSha256("dtc-road-network:route-surface-height-station:v1")
                .put(routeId).put(ordinal).put(alignmentPosition.canonicalToken()).put(topHalfY)
                .put(bodyY()).put(surfaceBody().name()).finish();}
        @Override public int compareTo(final HeightStation other){return ORDER.compare(this,other);}
    }

    /** Route input; checked by verifyRoute when the profile is built. */
    record RouteData(String routeId,int segmentCount,List<HeightStation> stations){}

    /**
     * Index key that pairs a dimension name with a chunk, ordered by dimension string and then by
     * chunk, so equal chunk coordinates in different dimensions stay apart.
     */
    private record ChunkAddress(String dimension,ChunkKey chunk)implements Comparable<ChunkAddress>{
        private ChunkAddress{Objects.requireNonNull(dimension,"dimension");
            Objects.requireNonNull(chunk,"chunk");}
        @Override public int compareTo(final ChunkAddress other){
            final int dimensionOrder=dimension.compareTo(other.dimension);
            return dimensionOrder!=0?dimensionOrder:chunk.compareTo(other.chunk);}
    }
    /**
     * Sealed so that only the compiler's proof type can be passed to issue.
     */
    sealed interface IssueProof permits RouteSurfaceHeightProfileCompiler.HeightProfileIssueProof{}

    private final String graphRootSha256,engineeringRootSha256,alignmentRootSha256,chunkIndexRootSha256,rootSha256;
    private final RouteSurfaceHeightProfileLimits limits;
    private final RouteSurfaceHeightProfileReceipt receipt;
    /**
     * Each route's list keeps index equal to ordinal, which verifyRoute enforces; routeIds holds
     * the same ids in sorted order.
     */
    private final Map<String,List<HeightStation>> stationsByRoute;
    private final Map<String,Integer> segmentCountsByRoute;
    private final List<String> routeIds;
    /**
     * Each per-chunk list is sorted by HeightStation order and is unmodifiable.
     */
    private final NavigableMap<ChunkAddress,List<HeightStation>> stationsByChunk;
    private final int stationCount;

    private VerifiedRouteSurfaceHeightProfile(final String graphRootSha256,final String engineeringRootSha256,
            final String alignmentRootSha256,final RouteSurfaceHeightProfileLimits limits,
            final RouteSurfaceHeightProfileReceipt receipt,final Collection<RouteData> rawRoutes){
        // All three input roots must be 64-character lowercase hex before the routes are examined.
        this.graphRootSha256=requireRoot(graphRootSha256,"graphRootSha256");
        this.engineeringRootSha256=requireRoot(engineeringRootSha256,"engineeringRootSha256");
        this.alignmentRootSha256=requireRoot(alignmentRootSha256,"alignmentRootSha256");
        this.limits=Objects.requireNonNull(limits,"limits");
        this.receipt=Objects.requireNonNull(receipt,"receipt");
        // A TreeMap keyed by route id rejects duplicates and fixes the route order used for
        // indexing and hashing, so input order does not change the digests.
        final TreeMap<String,RouteData> validated=new TreeMap<>();
        for(final RouteData source:Objects.requireNonNull(rawRoutes,"routes")){
            Objects.requireNonNull(source,"route");
            final String routeId=requireText(source.routeId(),"routeId");
            // Routes are verified against this unmodifiable copy, so later changes to the caller's
            // list do not affect what was checked.
            final List<HeightStation> orderedStations=List.copyOf(source.stations());
            final RouteData route=new RouteData(routeId,source.segmentCount(),orderedStations);
            // A route needs at least one segment and one station, and its id may appear only once;
            // the route is recorded before verifyRoute runs, but any failure there aborts the
            // whole construction.
            if(source.segmentCount()<=0||orderedStations.isEmpty()||validated.putIfAbsent(routeId,route)!=null)
                throw new IllegalArgumentException("invalid route height profile");
            verifyRoute(route);
        }
        final HashMap<String,List<HeightStation>> byRoute=new HashMap<>();
        final HashMap<String,Integer> segmentsByRoute=new HashMap<>();
        final TreeMap<ChunkAddress,List<HeightStation>> byChunk=new TreeMap<>();
        int totalStations=0,totalSegments=0;
        for(final RouteData route:validated.values()){
            byRoute.put(route.routeId(),route.stations());
            segmentsByRoute.put(route.routeId(),route.segmentCount());
            // addExact makes an int overflow in the running totals throw instead of wrapping.
            totalStations=Math.addExact(totalStations,route.stations().size());
            totalSegments=Math.addExact(totalSegments,route.segmentCount());
            for(final HeightStation station:route.stations()){
                final RoadPosition position=station.alignmentPosition();
                // Stations are grouped by dimension and containing chunk, so a route that crosses
                // three chunks appears under three keys.
                byChunk.computeIfAbsent(new ChunkAddress(position.dimension(),station.chunk()),ignored->new ArrayList<>())
                        .add(station);
            }
        }
        // Sorting within each chunk makes each list's order independent of route and station input
        // order; toList yields unmodifiable lists.
        byChunk.replaceAll((address,values)->values.stream().sorted().toList());
        // Each route contributes segmentCount minus one transitions, and one proposal per station
        // plus one per transition. For example, routes with 3 and 2 segments and 7 stations give 5
        // − 2 = 3 transitions and 7 + 3 = 10 proposals.
        final int expectedSegmentTransitions=Math.subtractExact(totalSegments,validated.size());
        final int expectedProposals=Math.addExact(totalStations,expectedSegmentTransitions);
        // Every receipt counter must equal the figure recomputed here, including chunksIndexed
        // against the number of distinct dimension-and-chunk keys; a single mismatch rejects the
        // profile.
        if(receipt.routesSubmitted()!=validated.size()||receipt.routesExamined()!=validated.size()
                ||receipt.routesCompiled()!=validated.size()||receipt.segmentsSubmitted()!=totalSegments
                ||receipt.segmentsExamined()!=totalSegments||receipt.stationProposalsExamined()!=expectedProposals
                ||receipt.stationsCompiled()!=totalStations
                ||receipt.segmentTransitionsChecked()!=expectedSegmentTransitions
                ||receipt.chunksIndexed()!=byChunk.size())
            throw new IllegalArgumentException("incomplete route height-profile receipt");
        // The hash-based copies serve lookups only; ordered listings come from routeIds and the
        // chunk map.
        this.stationsByRoute=Map.copyOf(byRoute);
        this.segmentCountsByRoute=Map.copyOf(segmentsByRoute);
        this.routeIds=List.copyOf(validated.keySet());
        this.stationsByChunk=Collections.unmodifiableNavigableMap(byChunk);
        this.stationCount=totalStations;
        // The chunk index root is computed first and then folded into the main digest together
        // with the limits and receipt roots.
        this.chunkIndexRootSha256=chunkIndexRoot(byChunk,totalStations);
        final CanonicalSha256 digest=new CanonicalSha256("dtc-road-network:verified-route-surface-height-profile:v1")
                .put(graphRootSha256).put(engineeringRootSha256).put(alignmentRootSha256)
                .put(this.limits.rootSha256()).put(receipt.rootSha256()).put(chunkIndexRootSha256)
                .put(validated.size()).put(totalStations);
        // Routes are hashed in id order, each with its segment count, its station count and every
        // station digest in ordinal order.
        for(final RouteData route:validated.values()){
            digest.put(route.routeId()).put(route.segmentCount()).put(route.stations().size());
            for(final HeightStation station:route.stations())digest.put(station.rootSha256());
        }
        rootSha256=digest.finish();
    }

    /** Only the package-private verifying compiler can create an issued object. */
    static VerifiedRouteSurfaceHeightProfile issue(final IssueProof proof,final String graphRootSha256,
            final String engineeringRootSha256,final String alignmentRootSha256,
            final RouteSurfaceHeightProfileLimits limits,final RouteSurfaceHeightProfileReceipt receipt,
            final Collection<RouteData> verifiedRoutes){
        // The proof is only checked for presence; all validation happens in the constructor.
        Objects.requireNonNull(proof,"proof");
        return new VerifiedRouteSurfaceHeightProfile(graphRootSha256,engineeringRootSha256,alignmentRootSha256,
                limits,receipt,verifiedRoutes);
    }

    /**
     * Because each station's ordinal equals its list index, the ordinal serves as the index; an
     * unknown route or an out-of-range ordinal gives an empty Optional.
     */
    public Optional<HeightStation> station(final String routeId,final int ordinal){
        Objects.requireNonNull(routeId,"routeId");
        final List<HeightStation> stations=stationsByRoute.get(routeId);
        return stations==null||ordinal<0||ordinal>=stations.size()
                ?Optional.empty():Optional.of(stations.get(ordinal));
    }
    public List<HeightStation> stationsForRoute(final String routeId){
        // An unknown route yields an empty list rather than null.
        return stationsByRoute.getOrDefault(Objects.requireNonNull(routeId,"routeId"),List.of());
    }
    public List<String> routeIds(){return routeIds;}
    public int segmentCountForRoute(final String routeId){
        // Returns 0 for an unknown route, a value no stored route can have because construction
        // rejects segment counts of zero or less.
        return segmentCountsByRoute.getOrDefault(Objects.requireNonNull(routeId,"routeId"),0);
    }
    /** Read-only query; does not load or modify a world chunk. */
    public List<HeightStation> stationsInChunk(final String dimension,final ChunkKey chunk){
        // The lookup needs both dimension and chunk; a chunk with no stations gives an empty list.
        return stationsByChunk.getOrDefault(new ChunkAddress(Objects.requireNonNull(dimension,"dimension"),
                Objects.requireNonNull(chunk,"chunk")),List.of());
    }
    public int routeCount(){return stationsByRoute.size();}
    public int stationCount(){return stationCount;}
    public int chunkCount(){return stationsByChunk.size();}
    public String graphRootSha256(){return graphRootSha256;}
    public String engineeringRootSha256(){return engineeringRootSha256;}
    public String alignmentRootSha256(){return alignmentRootSha256;}
    public RouteSurfaceHeightProfileLimits limits(){return limits;}
    public String limitsRootSha256(){return limits.rootSha256();}
    public RouteSurfaceHeightProfileReceipt receipt(){return receipt;}
    public String chunkIndexRootSha256(){return chunkIndexRootSha256;}
    public String rootSha256(){return rootSha256;}
    /** A verified height is never permission by itself to change or load the
     *  world. */
    public boolean materializationAuthorized(){return false;}

    /**
     * Both endpoint stations must have an even topHalfY, meaning a full block; the list is
     * non-empty because the constructor rejects empty routes before this call.
     */
    private static void verifyRoute(final RouteData route){
        final List<HeightStation> stations=route.stations();
        if(stations.getFirst().surfaceBody()!=SurfaceBody.FULL_BLOCK
                ||stations.getLast().surfaceBody()!=SurfaceBody.FULL_BLOCK)
            throw new IllegalArgumentException("route height endpoints are not full blocks");
        HeightStation previous=null;
        for(int ordinal=0;ordinal<stations.size();ordinal++){
            final HeightStation station=Objects.requireNonNull(stations.get(ordinal),"station");
            // Every station must carry this route's id and sit at its own ordinal, so the ordinals
            // run 0, 1, 2 with no gaps or repeats.
            if(!route.routeId().equals(station.routeId())||station.ordinal()!=ordinal)
                throw new IllegalArgumentException("invalid route height station index");
            // Widening to long keeps the difference from overflowing for extreme ints; a step from
            // 10 to 12 passes, while 10 to 13 is a step of 3 and throws.
            if(previous!=null&&Math.abs((long)station.topHalfY()-previous.topHalfY())
                    >MAX_ADJACENT_TOP_HALF_DELTA)
                throw new IllegalArgumentException("unsafe route height grade");
            previous=station;
        }
    }
    /**
     * Digests the index size and total station count, then each key's dimension, chunk x and z,
     * list size and station digests, in key order.
     */
    private static String chunkIndexRoot(final NavigableMap<ChunkAddress,List<HeightStation>> index,final int total){
        final CanonicalSha256 digest=new CanonicalSha256("dtc-road-network:route-surface-height-chunk-index:v1")
                .put(index.size()).put(total);
        index.forEach((address,stations)->{
            digest.put(address.dimension()).put(address.chunk().x()).put(address.chunk().z()).put(stations.size());
            for(final HeightStation station:stations)digest.put(station.rootSha256());
        });
        return digest.finish();
    }
    private static String requireRoot(final String root,final String field){
        // Accepts exactly 64 lowercase hex digits; uppercase or shorter input is rejected.
        if(root==null||!root.matches("[0-9a-f]{64}"))throw new IllegalArgumentException("invalid "+field);
        return root;
    }
    private static String requireText(final String value,final String field){
        // Text must be non-blank, at most 512 UTF-16 chars long, and free of ISO control code
        // points such as tab or newline.
        if(value==null||value.isBlank()||value.length()>512
                ||value.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("invalid "+field);
        return value;
    }
}
