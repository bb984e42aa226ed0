/*
 * Places building lots along both sides of a town's streets on a cell grid, starting from any
 * prelots given to the constructor. The constructor builds an occupancy mask and a distance field
 * from right-of-way cells. fill() orders the streets and steps along each side; at each stop,
 * place() draws a footprint by district weight and tryPlace() looks for a free rectangle near the
 * street edge. Each placed lot is appended to lots, counted in count and stamped into occ, so
 * later streets see earlier placements.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Places building lots along the streets of a V6 town. */
final class V6Lots {
    private final V6Town t;
    private final List<V5TownPlan.Footprint> catalog;
    /**
     * Maps footprint id to category; ids missing from it are treated as COMMERCIAL by cat().
     */
    private final Map<String, String> category;
    private final Set<String> hospitalFamily;
    private final double capScale;
    final List<V5TownPlan.Lot> lots = new ArrayList<>();
    /**
     * Lots per building id, prelots included; it drives the per-footprint cap and the one-hospital
     * rule.
     */
    private final Map<String,Integer> count = new HashMap<>();
    // Blocked cells include right-of-way, off-ground, taken and low-clearance cells.
    private final boolean[] occ;
    private final double[] dWalk; final V5Raster raster;
    V6Lots(V6Town t, List<V5TownPlan.Footprint> catalog, Map<String,String> category,
           V5Raster raster, List<V5TownPlan.Lot> prelots) {
        this(t, catalog, category, raster, prelots, Set.of());
    }
    V6Lots(V6Town t, List<V5TownPlan.Footprint> catalog, Map<String,String> category,
           V5Raster raster, List<V5TownPlan.Lot> prelots, Set<String> hospitalFamily) {
        this.hospitalFamily = Set.copyOf(hospitalFamily);
        this.t=t; this.catalog=catalog; this.category=category; this.raster=raster;
        capScale = Math.max(1, t.shape.tiles().size()/1.5);
        // blocked is only the right-of-way surfaces; occ adds cells off the ground, already taken,
        // or with clearance below 5.
        occ=new boolean[t.W*t.H]; boolean[] blocked=new boolean[occ.length];
        for(int i=0;i<occ.length;i++) { blocked[i]=raster.road[i]||raster.walk[i]||raster.plaza[i]||raster.island[i]||raster.gravel[i];
            occ[i]=blocked[i]||!t.ground[i]||t.taken[i]||t.clearance[i]<5; }
        // Distance field built from the right-of-way mask only, so a lot front is measured to the
        // street surfaces, not to other buildings.
        dWalk=V5Grid.distanceTo(blocked,t.W,t.H);
        for (V5TownPlan.Lot prelot:prelots) {
            if (count.putIfAbsent(prelot.buildingId(),1)!=null) throw new IllegalArgumentException("Duplicate V6 prelot building ID: "+prelot.buildingId());
            // count.keySet() already holds this id, so a count above 1 means an earlier prelot was
            // also hospital-family.
            if (isHospital(prelot.buildingId(),hospitalFamily) && hospitalCount(count.keySet(),hospitalFamily)>1) throw new IllegalArgumentException("Multiple V6 hospital-family prelots in one town");
            lots.add(prelot);
        }
    }
    static boolean isHospital(String id) { return CityBuildingCandidate.isHospitalFamily(id, null); }
    static boolean isHospital(String id, Set<String> hospitalFamily) {
        // The null guard matters because sets from Set.copyOf throw NullPointerException on
        // contains(null).
        return isHospital(id) || id != null && hospitalFamily.contains(id);
    }
    static long hospitalCount(Iterable<String> buildingIds) { return hospitalCount(buildingIds, Set.of()); }
    static long hospitalCount(Iterable<String> buildingIds, Set<String> hospitalFamily) {
        long n = 0; for (String id : buildingIds) if (isHospital(id, hospitalFamily)) n++; return n;
    }
    String cat(V5TownPlan.Footprint f){return category.getOrDefault(f.id(),"COMMERCIAL");}
    // Relative chance of a footprint on a street of the given district; 0 excludes it.
    double weight(V5TownPlan.Footprint f,byte d,V5Street.Kind k){String c=cat(f);int sz=Math.max(f.width(),f.depth());
    String id=f.id();
    // These ids get weight 0 in every district, so street filling never picks them.
    if (id.contains("watertreatmentplant")||id.contains("hospital_1")||id.contains("megaklinik")) return 0;
    boolean destination=id.contains("turm_aurora")||id.contains("rechenwerk");
    return switch(d){
        case 1->switch(c){case "COMMERCIAL"->!destination&&sz<=48?3:0;
            case "LANDMARK"->id.contains("theater")||id.contains("stadtarchiv")
                ||id.contains("fernmelde")?3:0;
            case "RESIDENTIAL_SMALL"->sz<=42?2.5:0;
            case "RESIDENTIAL_LARGE"->sz<=44?1:0;
            case "MEDICAL"->sz<=48?2:0;default->0;};
        case 2->switch(c){case "COMMERCIAL"->destination?5:3;
            case "LANDMARK"->sz<=64&&!id.contains("friedhof")&&!id.contains("graveyard")
                &&!id.contains("observ")?1:0;
            case "MEDICAL"->sz<=48?1:0;case "RESIDENTIAL_SMALL"->sz<=42?.6:0;default->0;};
        case 3->switch(c){case "RESIDENTIAL_SMALL"->3;
            case "RESIDENTIAL_LARGE"->sz<=62?2:sz<=76?1.2:0;
            case "COMMERCIAL"->k==V5Street.Kind.MAIN&&!destination?1:0;
            case "LANDMARK"->id.contains("schule")||id.contains("feuerwache")
                ||id.contains("stadtarchiv")?1:0;
            case "MEDICAL"->sz<=48?.8:0;default->0;};
        case 4->switch(c){case "RESIDENTIAL_LARGE"->3;case "RESIDENTIAL_SMALL"->1;
            case "LANDMARK"->id.contains("friedhof")||id.contains("graveyard")?.6:0;
            case "COMMERCIAL"->k==V5Street.Kind.MAIN&&(id.contains("gas_station")
                ||id.contains("diner"))?1.5:0;default->0;};
        case 5->switch(c){case "RESIDENTIAL_LARGE"->sz>=60?3:1;
            case "LANDMARK"->id.contains("observ")?1:0;default->0;};
        case 6->switch(c){case "INDUSTRIAL","WAREHOUSE"->3;case "MILITARY"->2;
            case "LANDMARK"->id.contains("forschungspark")?2.5:0;case "COMMERCIAL"->id.contains("gas_station")?1:0;default->0;};
        case 7->switch(c){case "FARM"->3;case "RESIDENTIAL_LARGE"->id.contains("farm")||
            id.contains("log")||id.contains("spruce")||id.contains("country")
            ?1.2:sz>=53?.8:0;case "LANDMARK"->id.contains("observ")||id.contains("friedhof")?1:0;
            case "COMMERCIAL"->id.contains("gasthof")?1.5:0;default->0;};
        case 8->switch(c){case "COMMERCIAL"->destination?0:3;case "MEDICAL"->sz<=48?2:0;
            case "LANDMARK"->id.contains("schule")||id.contains("feuerwache")
                ||id.contains("fernmelde")?2.5:0;
            case "RESIDENTIAL_SMALL"->1.2;case "RESIDENTIAL_LARGE"->sz<=50?.8:0;
            default->0;};
        default->0;};}
    /**
     * Cells between the street edge and the first depth tryPlace tests.
     */
    static int setback(byte d){return switch(d){case 1,2->0;case 3,8->1;case 6->3;default->3;};}
    // Free margin kept around a placed lot, per district; outlying districts get wide gaps.
    static int gap(byte d){return switch(d){case 1,2->1;case 3,8->2;case 5,6->5;case 7->40;default->3;};}
    void fill(){List<V5Street> order=new ArrayList<>(t.streets);
        // Streets go by the district at their midpoint (1 first, then 2, 8, 3, 6, 5, 4, others),
        // then by kind rank, then longest first, so central main streets claim cells before outer
        // ones.
        order.sort(Comparator.comparingInt((V5Street s)->priority(districtAt(s.point(s.size()/2)))).thenComparingInt(s->rank(s.kind())).thenComparingDouble(s->-s.length()));
        for(V5Street s:order){if(s.kind()==V5Street.Kind.ROUNDABOUT||s.kind()==V5Street.Kind.FUSSWEG)continue;
            // Service streets get lots only when the midpoint lies in district 7 and the id does
            // not start with "zufahrt".
            if(s.kind()==V5Street.Kind.SERVICE&&(s.id().startsWith("zufahrt")||districtAt(s.point(s.size()/2))!=7))continue;
            for(int side=-1;side<=1;side+=2) walk(s,side);}}
    static int priority(byte d){return switch(d){case 1->0;case 2->1;case 8->2;case 3->3;case 6->4;case 5->5;case 4->6;default->7;};}
    static int rank(V5Street.Kind k){return switch(k){case MAIN->0;case RING->1;case LOCAL->2;case LANE->3;default->4;};}
    /**
     * Steps along the street from arc length 6 to 4 short of the end; the probe point sits half
     * the street width plus 12 out on this side.
     */
    private void walk(V5Street s,int side){for(double d=6;d<s.length()-4;){int i=s.indexAt(d);var p=s.point(i);var tan=s.tangent(i);var n=tan.normal().times(side);
            byte dist=districtAt(p.plus(n.times(s.kind().total/2.0+12)));if(dist==0){d+=6;continue;}
            // The lot faces the street, opposite the outward normal.
            var face=facing(n.times(-1));double along=place(s,p,n,face,dist);
            // After a success the step is frontage plus gap, divided by the tangent part along the
            // lot front, so a diagonal street advances further. Example: frontage 10, gap 2,
            // |tan.x| 0.8 with N facing gives 15; the 0.55 floor caps the factor near 1.82. A
            // failure moves on 4.
            if(along>0){double tc=Math.abs(face==V5TownPlan.Side.N||face==V5TownPlan.Side.S?tan.x():tan.z());d+=(along+gap(dist))/Math.max(.55,tc);}else d+=4;}}
    /**
     * Picks the side whose direction has the largest dot product with n; the start score of -2 is
     * below any dot product of unit vectors, and ties keep the earlier side.
     */
    static V5TownPlan.Side facing(V5Geometry.P n){var best=V5TownPlan.Side.N;double score=-2;for(var side:V5TownPlan.Side.values()){double v=side.dx*n.x()+side.dz*n.z();if(v>score){score=v;best=side;}}return best;}
    /**
     * Points outside the town read as district 0, which walk skips.
     */
    private byte districtAt(V5Geometry.P q){int x=(int)Math.floor(q.x()),z=(int)Math.floor(q.z());return t.in(x,z)?t.district[x+z*t.W]:(byte)0;}
    private double place(V5Street s,V5Geometry.P p,V5Geometry.P n,V5TownPlan.Side side,byte dist){
        var list=new ArrayList<V5TownPlan.Footprint>();var weights=new ArrayList<Double>();
        // A footprint is a candidate only with positive weight, count below its cap, and, for
        // hospital-family ids, no hospital-family id in count yet.
        for(var f:catalog){double w=weight(f,dist,s.kind());if(w<=0||count.getOrDefault(f.id(),0)>=townCap(f))continue;if(isHospital(f.id(),hospitalFamily)&&hospitalCount(count.keySet(),hospitalFamily)!=0)continue;list.add(f);weights.add(w);}
        // Weighted draw without replacement until a placement works. Example: weights [3,1] and
        // r=2 gives 2-3=-1, not above 0, so index 0; r=3.5 leaves 0.5 and moves to index 1. The
        // size-1 bound keeps rounding from running past the last entry.
        while(!list.isEmpty()){double sum=0;for(double w:weights)sum+=w;double r=t.rng.nextDouble()*sum;int k=0;while(k<weights.size()-1&&(r-=weights.get(k))>0)k++;var f=list.remove(k);weights.remove(k);double len=tryPlace(f,s,p,n,side,dist);if(len>0)return len;}
        return 0;}
    /** Maximum number of lots per footprint in one town. */
    int townCap(V5TownPlan.Footprint f) { return 1; }
    private double tryPlace(V5TownPlan.Footprint f,V5Street s,V5Geometry.P p,V5Geometry.P n,V5TownPlan.Side side,byte dist){
        // Uses the first rotation whose turned frontage matches the wanted side and that the
        // footprint allows; odd turns swap width and depth.
        int turn=-1;for(int k=0;k<4;k++)if(f.frontage().turned(k)==side&&f.allows(k)){turn=k;break;}if(turn<0)return 0;
        // a is the street edge on this side, half the street's total width from the centre line.
        int w=turn%2==0?f.width():f.depth(),h=turn%2==0?f.depth():f.width();int set=setback(dist);var a=p.plus(n.times(s.kind().total/2.0));
        // Depths from setback to setback+14 are tried; the rectangle is placed so its front edge
        // lies d cells from a and it is centred along the street.
        for(int d=set;d<=set+14;d++){int x,z;switch(side){case N->{x=(int)Math.round(a.x()-w/2.0);z=(int)Math.round(a.z()+d);}case S->{x=(int)Math.round(a.x()-w/2.0);z=(int)Math.round(a.z()-d-h);}case W->{x=(int)Math.round(a.x()+d);z=(int)Math.round(a.z()-h/2.0);}default->{x=(int)Math.round(a.x()-d-w);z=(int)Math.round(a.z()-h/2.0);}}if(!free(x,z,w,h))continue;
            // The first free position must have its front close to the walkway and the street raster.
            if(frontDistance(x,z,w,h,side)>set+5)return 0;
            if(V6Check.frontGap(raster,t.W,t.H,x,z,w,h,side)>set+5)return 0;
            byte district=districtAt(new V5Geometry.P(x+w/2.0,z+h/2.0));
            // A lot whose centre falls in another district is kept only if the footprint also has
            // positive weight there.
            if(district!=dist&&weight(f,district,s.kind())<=0)return 0;
            lots.add(new V5TownPlan.Lot(f.id(),x,z,w,h,turn,side,s.id()));count.merge(f.id(),1,Integer::sum);
            // Marks the lot plus a margin of half the district gap (at least 1), clipped to the
            // grid; district 7 with gap 40 reserves 20 cells. Returns the length along the street:
            // w for N or S, h otherwise.
            int g=Math.max(1,gap(dist)/2);for(int zz=Math.max(0,z-g);zz<Math.min(t.H,z+h+g);zz++)for(int xx=Math.max(0,x-g);xx<Math.min(t.W,x+w+g);xx++)occ[xx+zz*t.W]=true;return side==V5TownPlan.Side.N||side==V5TownPlan.Side.S?w:h;}
        return 0;}
    /**
     * Rectangles leaving the grid count as not free, so later reads of occ and dWalk stay in
     * bounds.
     */
    private boolean free(int x,int z,int w,int h){if(x<0||z<0||x+w>t.W||z+h>t.H)return false;for(int zz=z;zz<z+h;zz++){int row=zz*t.W;for(int xx=x;xx<x+w;xx++)if(occ[row+xx])return false;}return true;}
    /**
     * Smallest distance-field value along the front edge: top row for N, bottom row for S, left
     * column for W, right column otherwise.
     */
    private double frontDistance(int x,int z,int w,int h,V5TownPlan.Side side) {
        double best=Double.MAX_VALUE;
        switch(side){case N->{for(int row=x;row<x+w;row++)best=Math.min(best,dWalk[row+z*t.W]);}
            case S->{for(int row=x;row<x+w;row++)best=Math.min(best,dWalk[row+(z+h-1)*t.W]);}
            case W->{for(int col=z;col<z+h;col++)best=Math.min(best,dWalk[x+col*t.W]);}
            default->{for(int col=z;col<z+h;col++)best=Math.min(best,dWalk[x+w-1+col*t.W]);}}
        return best;
    }
}
