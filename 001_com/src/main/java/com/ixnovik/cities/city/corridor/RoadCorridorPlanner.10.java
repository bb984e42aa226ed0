package com.ixnovik.cities.city.corridor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class RoadCorridorPlanner {
    public enum Feature { LAND, RIVER, RAVINE, DEPRESSION, UNKNOWN }
    public enum Cell { AIR, SOLID, BEARING, FLUID, UNKNOWN }
    public enum Segment { SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT }
    public enum Action { SURFACE, CLEARANCE, EXCAVATION, FILL, FOUNDATION, BRIDGE_DECK, ABUTMENT, BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT, BRIDGE_EDGE_GUARD, LOCAL_DECK }

    public interface TerrainProbe { Column column(int x, int z); Cell cell(int x, int y, int z); }
    public interface AccessPolicy { boolean mayReadColumn(int x, int z); boolean mayReadCell(int x, int y, int z); boolean mayWriteCell(int x, int y, int z); }
    public interface BoundNetworkUnionAccessPolicy extends BoundAccessPolicy {
        String deferredRequestId();
        boolean deferStartRetainingCapToNetworkUnion();
        boolean deferEndRetainingCapToNetworkUnion();
    }

    public record EndpointConstructionLanding(double startRun, double endRun) {
        public static final EndpointConstructionLanding NONE = new EndpointConstructionLanding(0, 0);
        public EndpointConstructionLanding {
            if (!Double.isFinite(startRun) || !Double.isFinite(endRun) || startRun < 0 || endRun < 0) throw new IllegalArgumentException("Invalid endpoint construction landing");
            // Adding 0.0 turns -0.0 into +0.0, so equal landings compare and hash alike in the
            // record's equals and hashCode.
            startRun += 0.0;
            endRun += 0.0;
        }
        public boolean active() { return startRun != 0 || endRun != 0; }
    }

    /**
     * The += 0.0 steps fold -0.0 into +0.0, keeping record equality and hashing stable for points
     * on an axis.
     */
    public record Point(double x, double surfaceY, double z) { public Point { if(!Double.isFinite(x)||!Double.isFinite(surfaceY)||!Double.isFinite(z)||Math.abs(x)>3.0E7||Math.abs(z)>3.0E7) throw new IllegalArgumentException("Invalid corridor coordinate"); x+=0.0; surfaceY+=0.0; z+=0.0; } }
    /**
     * fluidTopY must be strictly above groundY unless it is NO_FLUID.
     */
    public record Column(int groundY, int fluidTopY, Feature feature) { public static final int NO_FLUID = Integer.MIN_VALUE; public Column { Objects.requireNonNull(feature); if(fluidTopY!=NO_FLUID&&fluidTopY<=groundY) throw new IllegalArgumentException("Fluid below ground"); } }
    public record Intervention(int x,int minY,int maxY,int z,Action action){}
    private record Xz(int x,int z)implements Comparable<Xz>{public int compareTo(Xz o){int r=Integer.compare(x,o.x);return r==0?Integer.compare(z,o.z):r;}}
    private record Xyz(int x,int y,int z){}
    private static final class Row{final int index,floor,minGround,maxCut;final Point point;final List<Xz>width,sides;Segment segment;Row(int i,Point p,List<Xz>w,List<Xz>s,int f,int g,int c,Segment segment){index=i;point=p;width=w;sides=s;floor=f;minGround=g;maxCut=c;this.segment=segment;}}
    /**
     * Cached answers bypass both the budget and the access check, so only first reads are counted.
     * The cell height bound applies even to cached keys. A Column with NO_FLUID passes the
     * fluidTopY test because that value is Integer.MIN_VALUE.
     */
    private static final class Probe{final TerrainProbe terrain;final AccessPolicy access;final CorridorLimits limits;final EndpointConstructionLanding endpointLanding;final SharedEndpointConstruction construction;final Map<Xz,Column>columns=new HashMap<>();final Map<Xyz,Cell>cells=new HashMap<>();int columnReads,cellReads;Probe(TerrainProbe t,AccessPolicy a,CorridorLimits l,EndpointConstructionLanding endpointLanding,SharedEndpointConstruction construction){terrain=t;access=a;limits=l;this.endpointLanding=endpointLanding;this.construction=construction;}Column column(Xz p){Column r=columns.get(p);if(r!=null)return r;if(columnReads>=limits.maxColumns())reject("PROBE_BUDGET");if(!access.mayReadColumn(p.x,p.z))reject("PROTECTED_READ_VOLUME");columnReads++;r=terrain.column(p.x,p.z);if(r==null||r.feature==Feature.UNKNOWN||r.groundY<limits.minY()||r.groundY>limits.maxY()||r.fluidTopY>limits.maxY())reject("UNKNOWN_TERRAIN");columns.put(p,r);return r;}Cell cell(Xz p,int y){if(y<limits.minY()||y>limits.maxY())reject("HEIGHT_BOUNDS");Xyz k=new Xyz(p.x,y,p.z);Cell r=cells.get(k);if(r!=null)return r;if(cellReads>=limits.maxCells())reject("PROBE_BUDGET");if(!access.mayReadCell(p.x,y,p.z))reject("PROTECTED_READ_VOLUME");cellReads++;r=terrain.cell(p.x,y,p.z);if(r==null||r==Cell.UNKNOWN)reject("UNKNOWN_TERRAIN");cells.put(k,r);return r;}}
    private static final class FillLedger{
        private final CorridorLimits limits;
        private final Map<Xz,Integer>bodyByColumn=new HashMap<>();
        private final Map<Xz,int[]>sections=new HashMap<>();
        private final Set<Xz>filled=new HashSet<>();
        private int volume;
        private FillLedger(CorridorLimits l){limits=l;}
        /**
         * The depth limit is checked before the duplicate test. A repeated column with the same
         * bodyY is not counted again, while a different bodyY is a self-overlap. Sections use
         * floorDiv, so with a span of 16, x=-1 falls in section -1, not 0. Overflow raises
         * ArithmeticException, not Rejected.
         */
        private void record(Xz p,int bodyY,int depth,boolean atom){RoadFillLimits f=limits.fillLimits();if(depth>f.maxDepth())reject("FILL_DEPTH_LIMIT");Integer prior=bodyByColumn.get(p);if(prior!=null){if(prior!=bodyY)reject("CORRIDOR_SELF_OVERLAP");return;}if(bodyByColumn.size()>=limits.maxColumns())reject("PROBE_BUDGET");bodyByColumn.put(p,bodyY);if(depth==0)return;if(atom)filled.add(p);Xz k=new Xz(Math.floorDiv(p.x,f.sectionSpanBlocks()),Math.floorDiv(p.z,f.sectionSpanBlocks()));int[]s=sections.computeIfAbsent(k,ignored->new int[2]);s[0]=Math.addExact(s[0],1);s[1]=Math.addExact(s[1],depth);volume=Math.addExact(volume,depth);if(s[0]>f.maxSectionArea())reject("FILL_SECTION_AREA_LIMIT");if(s[1]>f.maxSectionVolume())reject("FILL_SECTION_VOLUME_LIMIT");if(volume>f.maxTotalVolume())reject("FILL_TOTAL_VOLUME_LIMIT");}
        /**
         * Iterating a TreeSet visits columns in x-then-z order, so the same corridor always fails
         * with the same first reason. The lip is computed in long so extreme heights cannot
         * overflow.
         */
        private void validateEdges(Map<Xz,Surface>surfaces,List<Point>centerline,Probe p){if(!limits.fillLimits().enabled())return;EndpointCapDeferral deferred=EndpointCapDeferral.from(centerline,limits.totalWidth(),p.access);for(Xz c:new TreeSet<>(filled)){Surface s=surfaces.get(c);for(Xz d:List.of(new Xz(c.x-1,c.z),new Xz(c.x+1,c.z),new Xz(c.x,c.z-1),new Xz(c.x,c.z+1))){if(surfaces.containsKey(d)||deferred.contains(c,d))continue;Column o=p.column(d);if(o.fluidTopY!=Column.NO_FLUID)reject("FILL_WATER_EDGE");long lip=(long)s.bodyY()-o.groundY;if(lip>limits.fillLimits().maxExposedHeight()){if(limits.maxRetainingHeight()==0||lip>limits.maxRetainingHeight())reject("FILL_RETAINING_EDGE_REQUIRED");if(p.cell(d,o.groundY)!=Cell.BEARING)reject("FILL_RETAINING_BASE_NOT_BEARING");}}}}
    }

    private record EndpointCapDeferral(Set<Xz> startRow, double startOutX, double startOutZ, Set<Xz> endRow, double endOutX, double endOutZ) {
        private static final EndpointCapDeferral NONE = new EndpointCapDeferral(Set.of(), 0.0, 0.0, Set.of(), 0.0, 0.0);
        private static EndpointCapDeferral from(List<Point> centerline, int width, AccessPolicy access) {
            if (access instanceof BoundNetworkUnionAccessPolicy union && centerline.size() >= 2) {
                Point first = centerline.getFirst(), second = centerline.get(1), last = centerline.getLast(), beforeLast = centerline.get(centerline.size() - 2);
                Set<Xz> start = union.deferStartRetainingCapToNetworkUnion() ? Set.copyOf(crossSection(centerline, 0, width, 0)) : Set.of();
                Set<Xz> end = union.deferEndRetainingCapToNetworkUnion() ? Set.copyOf(crossSection(centerline, centerline.size() - 1, width, 0)) : Set.of();
                return new EndpointCapDeferral(start, first.x - second.x, first.z - second.z, end, last.x - beforeLast.x, last.z - beforeLast.z);
            }
            return NONE;
        }
        /** True when the step from an end-row cell points outward beyond that end of the centerline. */
        private boolean contains(Xz cell, Xz neighbour) {
            int dx = neighbour.x - cell.x, dz = neighbour.z - cell.z;
            // A positive dot product with the outward end direction means the step leaves that
            // end. Sideways steps give 0 and stay excluded.
            return startRow.contains(cell) && dx * startOutX + dz * startOutZ > 1.0E-8 || endRow.contains(cell) && dx * endOutX + dz * endOutZ > 1.0E-8;
        }
    }

    /**
     * Every cell is checked before anything is added, so a rejection leaves out unchanged. An
     * empty range adds nothing.
     */
    private static void add(Set<Intervention>out,Probe p,Xz c,int min,int max,Action a,boolean solidSub){if(min>max)return;for(int y=min;y<=max;y++){if(!p.access.mayWriteCell(c.x,y,c.z))reject("PROTECTED_WRITE_VOLUME");Cell o=p.cell(c,y);if(o==Cell.FLUID||(solidSub&&!solid(o)))reject("UNSAFE_WRITE_SUBSTRATE");}out.add(new Intervention(c.x,min,max,c.z,a));}
    private static void solid(Probe p,Xz c,int min,int max,String reason){for(int y=min;y<=max;y++)if(!solid(p.cell(c,y)))reject(reason);}
    private static void bearing(Probe p,Xz c,int min,int max,String reason){for(int y=min;y<=max;y++)if(p.cell(c,y)!=Cell.BEARING)reject(reason);}
    private static boolean solid(Cell c){return c==Cell.SOLID||c==Cell.BEARING;}
    private static List<Xz>crossSection(List<Point>p,int i,int w,int exclude){return crossSection(p,i,w,exclude,null);} 
    /**
     * Only cell centers are tested against the quad. When exclude is nonzero, the inner quad is
     * removed, leaving the side cells, and an empty result is allowed.
     */
    private static List<Xz>crossSection(List<Point>p,int i,int w,int exclude,BridgeEdgeProjectionCounter work){final double[][]outer=slice(p,i,w);final double[][]inner=exclude==0?null:slice(p,i,exclude);double minX=Double.POSITIVE_INFINITY,minZ=minX,maxX=Double.NEGATIVE_INFINITY,maxZ=maxX;for(double[]q:outer){minX=Math.min(minX,q[0]);maxX=Math.max(maxX,q[0]);minZ=Math.min(minZ,q[1]);maxZ=Math.max(maxZ,q[1]);}List<Xz>cells=new ArrayList<>();for(int x=floor(minX);x<=floor(maxX);x++){for(int z=floor(minZ);z<=floor(maxZ);z++){projectionWork(work,1);if(inside(outer,x+.5,z+.5)&&(inner==null||!inside(inner,x+.5,z+.5)))cells.add(new Xz(x,z));}}if(exclude==0&&cells.isEmpty())reject("EMPTY_CROSS_SECTION");return cells;}
    /**
     * The quad spans from the midpoint with the previous point to the midpoint with the next. An
     * end row extends half a step outward instead. It is offset by w/2 on each side, so w=5 gives
     * 2.5. The list needs at least two points.
     */
    private static double[][]slice(List<Point>p,int i,int w){Point c=p.get(i),q=i>0?p.get(i-1):p.get(1),n=i+1<p.size()?p.get(i+1):p.get(i-1);double sx=i>0?(c.x+q.x)/2:c.x-(q.x-c.x)/2,sz=i>0?(c.z+q.z)/2:c.z-(q.z-c.z)/2,ex=i+1<p.size()?(c.x+n.x)/2:c.x+(c.x-n.x)/2,ez=i+1<p.size()?(c.z+n.z)/2:c.z+(c.z-n.z)/2,lp=horizontal(q,c),ln=horizontal(c,n),h=w/2.0,px=(i>0?q.z-c.z:c.z-q.z)/lp,pz=(i>0?c.x-q.x:q.x-c.x)/lp,nx=(i+1<p.size()?c.z-n.z:n.z-c.z)/ln,nz=(i+1<p.size()?n.x-c.x:c.x-n.x)/ln;return new double[][]{{sx+px*h,sz+pz*h},{sx-px*h,sz-pz*h},{ex-nx*h,ez-nz*h},{ex+nx*h,ez+nz*h}};}
    /**
     * A center exactly on an edge counts only if the edge runs toward +z, or along -x when flat.
     * Two same-winding quads sharing an edge traverse it in opposite directions, so only one of
     * them claims that center.
     */
    private static boolean inside(double[][]q,double x,double z){for(int i=0;i<q.length;i++){double[]a=q[i],b=q[(i+1)%q.length];double c=(b[0]-a[0])*(z-a[1])-(b[1]-a[1])*(x-a[0]);if(c<-1.0E-8)return false;if(Math.abs(c)<1.0E-8&&(!(b[1]>a[1])&&!(Math.abs(b[1]-a[1])<1.0E-8&&b[0]<a[0])))return false;}return true;}
    private static boolean surface(Segment s){return s==Segment.SURFACE||s==Segment.OPEN_CUT;}private static boolean same(Point a,Point b){return horizontal(a,b)<1.0E-7&&Math.abs(a.surfaceY-b.surfaceY)<1.0E-7;}private static double horizontal(Point a,Point b){return StrictMath.hypot(a.x-b.x,a.z-b.z);}
    private static double runLength(List<Row>rows,double[]cumulative,int i,int j){return runLength(rows,cumulative,i,j,null);} 
    private static double runLength(List<Row>rows,double[]cumulative,int i,int j,BridgeEdgeProjectionCounter work){
        double before=i>0?cumulative[i]-cumulative[i-1]:cumulative[1]-cumulative[0];
        double after=j+1<cumulative.length?cumulative[j+1]-cumulative[j]:cumulative[j]-cumulative[j-1];
        // The run adds half a step at each end. With cumulative {0,4,8,12}, i=1 and j=2 give
        // 4+(4+4)/2=8.
        double centerline=(cumulative[j]-cumulative[i])+((before+after)/2.0);
        Point start=rows.get(Math.max(0,i-1)).point,end=rows.get(Math.min(rows.size()-1,j+1)).point;
        double span=horizontal(start,end);
        if(span<1.0E-8)reject("REVERSING_SPAN");
        double ux=(end.x-start.x)/span,uz=(end.z-start.z)/span,min=Double.POSITIVE_INFINITY,max=Double.NEGATIVE_INFINITY,bend=0.0;
        for(int index=i;index<=j;index++){
            projectionWork(work,1);
            for(Xz c:rows.get(index).width){
                projectionWork(work,1);
                // r is the half-extent of a unit cell projected on u. Along an axis r is 0.5, and
                // on a diagonal it is about 0.707.
                double p=ux*(c.x+.5)+uz*(c.z+.5),r=(Math.abs(ux)+Math.abs(uz))/2.0;
                min=Math.min(min,p-r);max=Math.max(max,p+r);
            }
            if(index>i&&index<j){
                Point a=rows.get(index-1).point,b=rows.get(index).point,c=rows.get(index+1).point;
                // The turning angle at b is atan2(cross, dot) of the two step vectors.
                bend+=Math.abs(StrictMath.atan2((b.x-a.x)*(c.z-b.z)-(b.z-a.z)*(c.x-b.x),(b.x-a.x)*(c.x-b.x)+(b.z-a.z)*(c.z-b.z)));
            }
        }
        double radius=0.0;
        for(Xz c:rows.get(i).width){
            projectionWork(work,1);
            // radius is the farthest perpendicular reach of row i's cells from its centerline
            // point, plus half a cell.
            radius=Math.max(radius,Math.abs(-uz*(c.x+.5-rows.get(i).point.x)+ux*(c.z+.5-rows.get(i).point.z))+.5);
        }
        return Math.max(centerline+bend*radius,max-min);
    }
    /**
     * Rejected carries no stack trace and no suppression, which keeps rejection cheap. Rejected is
     * unchecked, so one reject aborts the whole plan.
     */
    private static int floor(double v){return(int)Math.floor(v);}private static void reject(String reason){throw new Rejected(reason);}private static final class Rejected extends RuntimeException{private Rejected(String reason){super(reason,null,false,false);}}
}
