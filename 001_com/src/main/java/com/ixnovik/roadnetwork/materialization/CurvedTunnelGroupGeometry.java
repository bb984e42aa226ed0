/*
 * Checks and fingerprints the block claims of a curved tunnel, one section per station. Each
 * station's claims are rebuilt into a section whose floor is either a 13-column straight line or a
 * full 13 by 13 square at one height, with interior claims filling every height above each floor
 * cell. compile walks the stations in ascending order and joins each consecutive pair by a seam of
 * exactly 13 facing floor edges. It then works out each section's exposed outer edges and requires
 * roof over every floor cell and side lining up every exposed edge, taken from the section or its
 * neighbours. verifyLocal runs the same checks for one section with its optional neighbours.
 * Accepted sections, seams and the whole group each get a CanonicalSha256 root seeded with the
 * manifest root.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 弯道隧道分组几何。
 *
 * 同层、同一方向的相邻截面之间组成拼接面；
 * 其余外露侧必须拥有完整封闭壳体。
 */
public final class CurvedTunnelGroupGeometry {

    /**
     * The extreme columns of a line, or of a square's side, sit 2*RADIUS = 12 apart, so each holds
     * 13 columns.
     */
    private static final int RADIUS = 6;
    /**
     * The four horizontal neighbour offsets as (x, z); seams and outer edges only look sideways,
     * never up or down.
     */
    private static final int[][] DIRECTIONS = {{1,0},{-1,0},{0,1},{0,-1}};

    private CurvedTunnelGroupGeometry() {}

    /**
     * Orders by x, then z, so TreeSets of columns iterate in a fixed order and the hashes built
     * from them do not depend on insertion order.
     */
    public record Column(int x, int z) implements Comparable<Column> {
        @Override public int compareTo(Column o) {
            int x = Integer.compare(this.x, o.x);
            return x != 0 ? x : Integer.compare(z, o.z);
        }
    }

    /**
     * A face from a floor column inside to a horizontally adjacent column outside; ordering is by
     * inside, then outside.
     */
    public record Edge(Column inside, Column outside) implements Comparable<Edge> {
        @Override public int compareTo(Edge o) {
            int c = inside.compareTo(o.inside);
            return c != 0 ? c : outside.compareTo(o.outside);
        }
    }

    public record Seam(int firstStation, int secondStation, String rootSha256,
                       List<Edge> faces) {
        public Seam { faces=List.copyOf(faces); }
    }

    public record Section(int station, PreparedTunnelPortalConstructionGroup.PartitionShape shape,
                          int centerX, int floorY, int centerZ, int headroom,
                          boolean portal, Set<Column> floor, Set<Edge> outerBoundary,
                          String geometryRootSha256, String outerBoundaryRootSha256) {
        /**
         * Copying into TreeSets sorts floor and boundary whatever set the caller passed, and the
         * wrappers make them read-only.
         */
        public Section {
            floor=Collections.unmodifiableSet(new TreeSet<>(floor));
            outerBoundary=Collections.unmodifiableSet(new TreeSet<>(outerBoundary));
        }
    }

    public record Result(String routeId, String manifestRootSha256,
                         String geometryRootSha256, Map<Integer, Section> sections,
                         Map<Long, Seam> seams) {
        /**
         * TreeMap copies make sections iterate by ascending station and seams by ascending
         * pairKey, the same orders compile hashes in.
         */
        public Result {
            sections=Collections.unmodifiableMap(new TreeMap<>(sections));
            seams=Collections.unmodifiableMap(new TreeMap<>(seams));
        }
        /**
         * pairKey is symmetric, so seam(5, 4) and seam(4, 5) find the same seam; the result is
         * null when the two stations are not adjacent in the group.
         */
        public Seam seam(int first, int second){ return seams.get(pairKey(first,second)); }
    }
    public record LocalVerification(Section section, String previousSeamRootSha256,
                                    String nextSeamRootSha256){}

    /**
     * Checks one section against its optional neighbours without the whole group; the resulting
     * roots match what compile gives for the same three stations and manifest root. row must be
     * non-empty because getFirst throws on an empty list, and a non-null previous or next must be
     * non-empty too. The station is read from each list's first claim.
     */
    public static LocalVerification verifyLocal(String manifestRootSha256,
                                                List<PhysicalStructureClaim> row,
                                                List<PhysicalStructureClaim> previous,
                                                List<PhysicalStructureClaim> next,
                                                PreparedTunnelPortalConstructionGroup
                                                        .PartitionShape expectedShape){
        Objects.requireNonNull(expectedShape,"expectedShape");
        if(expectedShape==PreparedTunnelPortalConstructionGroup.PartitionShape
                .STRAIGHT_STATION)
            throw new IllegalArgumentException("straight section is not a curve partition");
        RawSection target=section(row.getFirst().structureStation(),row);
        RawSection before=previous==null?null:section(previous.getFirst()
                .structureStation(),previous);
        RawSection after=next==null?null:section(next.getFirst()
                .structureStation(),next);
        // A neighbour that was passed but fails to parse is rejected, not treated as absent. The
        // chamber flag must agree with expectedShape: CURVE_CHAMBER needs the 13 by 13 floor, and
        // any other curve shape needs the 13-column line.
        if(target==null
                || (previous!=null && before==null)
                || (next!=null && after==null)
                || target.chamber != (expectedShape
                == PreparedTunnelPortalConstructionGroup.PartitionShape
                .CURVE_CHAMBER)
                || (before!=null && !before.routeId.equals(target.routeId))
                || (after!=null && !after.routeId.equals(target.routeId)))
            throw new IllegalArgumentException("mismatched local curve section");
        // Seams keep ascending order, (before, target) then (target, after), the same argument
        // order compile uses, so each seam root is reproducible.
        Seam one=before==null?null:seam(manifestRootSha256,target.routeId,before,target);
        Seam two=after==null?null:seam(manifestRootSha256,target.routeId,target,after);
        Set<Edge> boundary=outerBoundary(target,before,after);
        if(!completeShell(target,before,after,boundary))
            throw new IllegalArgumentException("incomplete local curve shell");
        // A missing neighbour yields an empty seam root string instead of null.
        return new LocalVerification(new Section(target.station,expectedShape,
                target.centerX,target.floorY,target.centerZ,target.headroom,
                target.portal,target.floor,boundary,sectionRoot(manifestRootSha256,target),
                boundaryRoot(manifestRootSha256,target,boundary)),
                one==null?"":one.rootSha256(),two==null?"":two.rootSha256());
    }

    /**
     * Returns null for an empty map, or when no section is a chamber. Each key is a station
     * number, and every claim in its list must carry that station. Any malformed section, a mixed
     * route, a broken seam or an open shell throws IllegalArgumentException.
     */
    public static Result compile(String manifestRootSha256,
                                 Map<Integer, ? extends List<PhysicalStructureClaim>> grouped){
        Objects.requireNonNull(manifestRootSha256,"manifestRootSha256");
        Objects.requireNonNull(grouped,"claimsByStation");
        if(grouped.isEmpty()) return null;
        TreeMap<Integer, RawSection> raw=new TreeMap<>();
        String route=null; boolean chambered=false;
        for(Map.Entry<Integer, ? extends List<PhysicalStructureClaim>> source:grouped.entrySet()){
            RawSection section=section(source.getKey(),source.getValue());
            if(section==null) throw new IllegalArgumentException("INVALID_CURVED_TUNNEL_SECTION@"+source.getKey());
            // The route comes from the first entry in the map's iteration order; any later section
            // on another route is rejected.
            if(route==null) route=section.routeId;
            else if(!route.equals(section.routeId)) throw new IllegalArgumentException("MIXED_CURVED_TUNNEL_ROUTE");
            chambered |= section.chamber;
            raw.put(source.getKey(),section);
        }
        if(!chambered) return null;
        // The stations come out ascending because raw is a TreeMap. Seams join neighbours in this
        // order even across gaps in numbering, so stations 2 and 5 with nothing between are still
        // paired, and seam throws unless their floors touch.
        ArrayList<Integer> stations=new ArrayList<>(raw.keySet());
        TreeMap<Long, Seam> seams=new TreeMap<>();
        for(int i=1;i<stations.size();i++){
            RawSection current=raw.get(stations.get(i-1));
            RawSection next=raw.get(stations.get(i));
            Seam seam=seam(manifestRootSha256,route,current,next);
            // Keyed by pairKey; for stations 3 and 4 the key is (3 << 32) ^ 4 = 12884901892.
            seams.put(pairKey(current.station,next.station),seam);
        }
        TreeMap<Integer, Section> sections=new TreeMap<>();
        for(int i=0;i<stations.size();i++){
            RawSection current=raw.get(stations.get(i));
            RawSection previous=i==0?null:raw.get(stations.get(i-1));
            // The first and last sections have no previous or next, so their far sides count as
            // outer boundary unless they are portals.
            RawSection next=i+1==stations.size()?null:raw.get(stations.get(i+1));
            Set<Edge> outer=outerBoundary(current,previous,next);
            if(!completeShell(current,previous,next,outer))
                throw new IllegalArgumentException("INCOMPLETE_CURVED_TUNNEL_SHELL@"+current.station);
            String boundaryRoot=boundaryRoot(manifestRootSha256,current,outer);
            String geometry=sectionRoot(manifestRootSha256,current);
            sections.put(current.station,new Section(current.station,
                    current.chamber? PreparedTunnelPortalConstructionGroup.PartitionShape.CURVE_CHAMBER:
                    PreparedTunnelPortalConstructionGroup.PartitionShape.CURVED_ROUTE_ROW,
                    current.centerX,current.floorY,current.centerZ,current.headroom,current.portal,
                    current.floor,outer,geometry,boundaryRoot));
        }
        // The group root hashes sections by ascending station, each with its geometry, every floor
        // column and its own two roots, then seams in key order. Each list is preceded by its
        // count.
        CanonicalSha256 hash=new CanonicalSha256("dtc-road-network:curved-tunnel-group-geometry:v1")
                .put(manifestRootSha256).put(route).put(sections.size());
        sections.forEach((k,v)->{
            hash.put(k).put(v.shape().name()).put(v.centerX())
                    .put(v.floorY()).put(v.centerZ()).put(v.headroom())
                    .put(v.portal()).put(v.floor().size());
            v.floor().forEach(c->hash.put(c.x()).put(c.z()));
            hash.put(v.geometryRootSha256()).put(v.outerBoundaryRootSha256());
        });
        hash.put(seams.size());
        seams.values().forEach(s->hash.put(s.firstStation()).put(s.secondStation()).put(s.rootSha256()));
        return new Result(route,manifestRootSha256,hash.finish(),sections,seams);
    }

    /**
     * Parses one station's claims and returns null on any rule break rather than throwing, leaving
     * the error message to the caller. Claims whose roles are not listed below are ignored.
     */
    private static RawSection section(int station, List<PhysicalStructureClaim> claims){
        if(station<0||claims==null||claims.isEmpty()) return null;
        String route=claims.getFirst().routeId();
        TreeSet<Column> floor=new TreeSet<>(); HashMap<Column,PreparedBlockWrite> floorWrites=new HashMap<>();
        HashSet<Position> interior=new HashSet<>(); HashSet<Position> roof=new HashSet<>();
        HashSet<Position> side=new HashSet<>(); Integer floorY=null; boolean portal=false;
        for(PhysicalStructureClaim claim:claims){
            // Every claim must repeat the requested station and the first claim's route.
            if(claim.structureStation()!=station||!route.equals(claim.routeId())) return null;
            PreparedBlockWrite write=claim.write();
            if(claim.role()==PhysicalStructureRole.TUNNEL_FLOOR){
                // All floor claims must share one y, and a column claimed twice as floor makes the
                // section invalid.
                if(floorY!=null&&floorY!=write.y()) return null;
                floorY=write.y(); Column column=new Column(write.x(),write.z());
                if(!floor.add(column)||floorWrites.put(column,write)!=null) return null;
            }else if(claim.role()==PhysicalStructureRole.TUNNEL_INTERIOR)
                interior.add(new Position(write.x(),write.y(),write.z()));
            else if(claim.role()==PhysicalStructureRole.TUNNEL_ROOF_LINING
                    ||claim.role()==PhysicalStructureRole.TUNNEL_LIGHT) roof.add(new Position(write.x(),write.y(),write.z()));
            else if(claim.role()==PhysicalStructureRole.TUNNEL_SIDE_LINING)
                side.add(new Position(write.x(),write.y(),write.z()));
            else if(claim.role()==PhysicalStructureRole.TUNNEL_PORTAL_RING
                    ||claim.role()==PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING){
                // A portal ring block goes into both roof and side, so it can close the shell from
                // either direction.
                portal=true; roof.add(new Position(write.x(),write.y(),write.z()));
                side.add(new Position(write.x(),write.y(),write.z()));
            }
        }
        if(floorY==null) return null;
        // 169 = 13 * 13; the count and squareThirteen together require every cell of the square.
        boolean chamber=floor.size()==169&&squareThirteen(floor);
        if(!chamber&&(floor.size()!=13||!lineThirteen(floor))) return null;
        int minX=floor.stream().mapToInt(Column::x).min().orElseThrow(), maxX=floor.stream().mapToInt(Column::x).max().orElseThrow();
        int minZ=floor.stream().mapToInt(Column::z).min().orElseThrow(), maxZ=floor.stream().mapToInt(Column::z).max().orElseThrow();
        // The span is always 12, so min+max is even and the centre is exact; for example, x from
        // 10 to 22 gives centerX 16.
        int centerX=(minX+maxX)/2,centerZ=(minZ+maxZ)/2;
        int baseY=floorY;
        // Headroom is the highest interior block above the floor; with no interior blocks it is -1
        // and fails the check below.
        int headroom=interior.stream().mapToInt(p->p.y-baseY).max().orElse(-1);
        // The count check, together with the loop proving that every column is filled from
        // floorY+1 to floorY+headroom, leaves no room for extra interior blocks. A line with
        // headroom 5 needs exactly 65 interior claims.
        if(headroom<5||headroom>64||interior.size()!=floor.size()*headroom) return null;
        for(Column column:floor) for(int higher=1;higher<=headroom;higher++)
            if(!interior.contains(new Position(column.x(),floorY+higher,column.z()))) return null;
        return new RawSection(route,station,floorY,centerX,centerZ,headroom,chamber,portal,
                floor,floorWrites,roof,side);
    }

    /**
     * Collects every face where a floor column of a touches a floor column of b. All faces must
     * point in one direction, there must be exactly 13, and both floors must share a y. Two
     * parallel lines side by side meet this, as does a line against a chamber side; shifting one
     * line by a block along its length leaves 12 faces and fails.
     */
    private static Seam seam(String root,String route,RawSection a,RawSection b){
        ArrayList<Edge> edges=new ArrayList<>(); int seamX=Integer.MIN_VALUE,seamZ=Integer.MIN_VALUE;
        for(Column inside:a.floor) for(int[] d:DIRECTIONS){
            Column outside=new Column(inside.x()+d[0],inside.z()+d[1]);
            if(b.floor.contains(outside)){
                if(seamX==Integer.MIN_VALUE){seamX=d[0];seamZ=d[1];}
                else if(seamX!=d[0]||seamZ!=d[1]) throw new IllegalArgumentException("NON_PLANAR_CURVED_TUNNEL_SEAM");
                edges.add(new Edge(inside,outside));
            }
        }
        // Faces are sorted by Edge order before hashing and storing.
        edges.sort(null);
        if(edges.size()!=13||a.floorY!=b.floorY) throw new IllegalArgumentException("INCOMPLETE_CURVED_TUNNEL_SEAM");
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:curved-tunnel-seam:v1").put(root).put(route)
                .put(a.station).put(b.station).put(a.floorY).put(seamX).put(seamZ).put(edges.size());
        edges.forEach(e->h.put(e.inside().x()).put(e.inside().z()).put(e.outside().x()).put(e.outside().z()));
        return new Seam(a.station,b.station,h.finish(),edges);
    }

    /**
     * Collects the faces from a floor column to a horizontal neighbour that is floor in none of
     * this section, previous or next. For a portal section, faces pointing away from the inner
     * neighbour are left out as the open mouth.
     */
    private static Set<Edge> outerBoundary(RawSection section,RawSection previous,RawSection next){
        TreeSet<Edge> result=new TreeSet<>();
        int portalX=0,portalZ=0;
        if(section.portal){
            // The inner side is previous when present, otherwise next; a portal with neither is
            // rejected.
            RawSection inner=previous==null?next:previous;
            if(inner==null) throw new IllegalArgumentException("PORTAL_WITHOUT_INNER_SECTION");
            // The seam is built only to read one face's direction, and its hash is discarded; it
            // still throws if portal and inner do not share 13 faces.
            Edge edge=(previous==null?seam("0".repeat(64),section.routeId,section,inner)
                    :seam("0".repeat(64),section.routeId,inner,section)).faces.getFirst();
            // Both branches give the step from this section toward inner. When previous is null,
            // the section is the seam's first argument, so outside minus inside; otherwise it is
            // the second argument, so inside minus outside. If inner lies at x+1, dx is 1 and the
            // mouth direction becomes (-1, 0).
            int dx=previous==null?edge.outside().x()-edge.inside().x():edge.inside().x()-edge.outside().x();
            int dz=previous==null?edge.outside().z()-edge.inside().z():edge.inside().z()-edge.outside().z();
            portalX=-dx; portalZ=-dz;
        }
        for(Column center:section.floor) for(int[] d:DIRECTIONS){
            Column outside=new Column(center.x()+d[0],center.z()+d[1]);
            if(section.floor.contains(outside)||(previous!=null&&previous.floor.contains(outside))
                    ||(next!=null&&next.floor.contains(outside))) continue;
            if(section.portal&&d[0]==portalX&&d[1]==portalZ) continue;
            result.add(new Edge(center,outside));
        }
        // Set.copyOf gives no iteration order; Section and boundaryRoot sort again.
        return Set.copyOf(result);
    }

    private static boolean completeShell(RawSection s,RawSection previous,RawSection next,
                                         Set<Edge> boundary){
        // The roof sits one block above the highest interior block; floorY 64 with headroom 5 puts
        // it at 70.
        int ceiling=s.floorY+s.headroom+1;
        for(Column c:s.floor) if(!s.roof.contains(new Position(c.x(),ceiling,c.z()))) return false;
        // Each exposed face needs side lining in its outside column on every level from floorY to
        // floorY+headroom, which is headroom+1 blocks. Lining claimed by a neighbouring section
        // also counts.
        for(Edge edge:boundary) for(int high=0;high<=s.headroom;high++){
            Position p=new Position(edge.outside().x(),s.floorY+high,edge.outside().z());
            if(s.side.contains(p)||(previous!=null&&previous.side.contains(p))
                    ||(next!=null&&next.side.contains(p))) continue;
            return false;
        }
        return true;
    }

    /**
     * The boundary is hashed in sorted order so the root does not depend on the set's iteration
     * order.
     */
    private static String boundaryRoot(String root,RawSection s,Set<Edge> boundary){
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:curved-tunnel-outer-boundary:v1")
                .put(root).put(s.routeId).put(s.station).put(s.floorY)
                .put(s.headroom).put(boundary.size());
        boundary.stream().sorted().forEach(e->h.put(e.inside().x()).put(e.inside().z())
                .put(e.outside().x()).put(e.outside().z()));
        return h.finish();
    }

    private static String sectionRoot(String root,RawSection s){
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:curved-tunnel-owner-geometry:v1")
                .put(root).put(s.routeId).put(s.station)
                .put(s.chamber?"CURVE_CHAMBER":"CURVED_ROUTE_ROW")
                .put(s.centerX).put(s.floorY).put(s.centerZ).put(s.headroom)
                .put(s.portal).put(s.floor.size());
        // The floor is hashed in TreeSet order, the same column order compile uses for the group
        // root.
        s.floor.forEach(c->h.put(c.x()).put(c.z())); return h.finish();
    }

    /**
     * One coordinate is fixed and the other spans 12; with the caller's 13 distinct columns, this
     * means an unbroken line.
     */
    private static boolean lineThirteen(Set<Column> floor){
        int minX=floor.stream().mapToInt(Column::x).min().orElseThrow(),maxX=floor.stream().mapToInt(Column::x).max().orElseThrow();
        int minZ=floor.stream().mapToInt(Column::z).min().orElseThrow(),maxZ=floor.stream().mapToInt(Column::z).max().orElseThrow();
        return (minX==maxX&&maxZ-minZ==2*RADIUS)||(minZ==maxZ&&maxX-minX==2*RADIUS);
    }

    /**
     * Checks the 12 by 12 span first, then every cell of the square.
     */
    private static boolean squareThirteen(Set<Column> floor){
        int minX=floor.stream().mapToInt(Column::x).min().orElseThrow(),maxX=floor.stream().mapToInt(Column::x).max().orElseThrow();
        int minZ=floor.stream().mapToInt(Column::z).min().orElseThrow(),maxZ=floor.stream().mapToInt(Column::z).max().orElseThrow();
        if(maxX-minX!=2*RADIUS||maxZ-minZ!=2*RADIUS) return false;
        for(int x=minX;x<=maxX;x++) for(int z=minZ;z<=maxZ;z++) if(!floor.contains(new Column(x,z))) return false;
        return true;
    }

    /**
     * Puts the smaller station in the high 32 bits and the larger in the low 32 bits, so argument
     * order does not matter; pairKey(7, 3) = (3 << 32) ^ 7 = 12884901895.
     */
    private static long pairKey(int a,int b){
        return ((long)Math.min(a,b)<<32)^Math.max(a,b)&0xffff_ffffL;
    }

    /**
     * A block position; record equality makes HashSet lookups by value work.
     */
    private record Position(int x,int y,int z){}
    /**
     * The parsed, not yet hashed form of a section: roof holds roof lining, light and portal ring
     * positions, and side holds side lining and portal ring positions.
     */
    private record RawSection(String routeId,int station,int floorY,int centerX,int centerZ,
                              int headroom,boolean chamber,boolean portal,Set<Column> floor,
                              Map<Column,PreparedBlockWrite> floorWrites,Set<Position> roof,
                              Set<Position> side){}
}
