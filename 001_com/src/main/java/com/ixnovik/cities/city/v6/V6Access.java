/*
 * Lays service drives from configured building gates out to the nearest road. drives first marks
 * every cell of every claimable lot, then handles each lot that has a GATES entry and a footprint
 * in shapes. It rotates the gate midpoint into world coordinates and steps outward until it
 * reaches a road or walkway cell. It drops drives that are blocked, too close to a bulb or fail
 * meetsSquare. Accepted drives become SERVICE streets on the town, and their count is returned.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan.Lot;
import com.ixnovik.cities.city.v5.V5TownPlan.Side;

import java.util.List;
import java.util.Map;

/** Dienstzufahrten (Ladehöfe) von ausgewählten Gebäuden zur nächsten Straße. */
final class V6Access {

    private V6Access() {}

    /** Tore je Gebäude: Seite im Grundriss, erste und letzte Zeile des Tors. */
    static final Map<String, List<Object[]>> GATES = Map.of(
            "b7_cities:dtc_nordwerk_giesserei_t4", List.<Object[]>of(new Object[]{Side.E, 17, 25}),
            "b7_cities:dtc_saegering_t4", List.<Object[]>of(new Object[]{Side.E, 24, 29}),
            "b7_cities:dtc_westend_post_t3", List.<Object[]>of(new Object[]{Side.E, 10, 15}),
            "b7_cities:dtc_elsenapotheke_t3", List.<Object[]>of(new Object[]{Side.S, 26, 31}),
            "b7_cities:dtc_lindenpassage_t4", List.<Object[]>of(new Object[]{Side.E, 32, 38}),
            "b7_cities:dtc_hofgruen_t3", List.<Object[]>of(new Object[]{Side.E, 15, 20}));

    /** Prüft, ob die Zufahrt die nächste Straße annähernd quer (über 55°) und fern von Kreuzungen trifft. */
    static boolean meetsSquare(V6Town town, P point, P direction) {
        // Only the first non-footpath street that passes both the box and distance filters decides
        // the result; if none passes, the result is false.
        for (V5Street street : town.streets) {
            if (street.kind() == V5Street.Kind.FUSSWEG) continue;
            // Cheap rejection: the point must lie within 12 of the street's bounding box.
            if (point.x() < street.minX() - 12 || point.x() > street.maxX() + 12
                    || point.z() < street.minZ() - 12 || point.z() > street.maxZ() + 12) continue;
            double[] near = street.nearest(point.x(), point.z());
            // near[1] must not exceed half the street's total width plus 2, e.g. total 10 allows
            // up to 7.
            if (near[1] > street.kind().total / 2.0 + 2) continue;
            // For unit vectors, a |dot| above cos 55° ≈ 0.574 means the drive runs within 55° of
            // the street, which is too oblique.
            if (Math.abs(street.tangent((int) near[0]).dot(direction)) > Math.cos(Math.toRadians(55.0))) return false;
            P anchor = street.point((int) near[0]);
            for (double junction : V6Paths.junctionArcs(town, street)) {
                // Junction arcs within 1 of either street end are ignored.
                if (junction < 1.0 || junction > street.length() - 1.0) continue;
                // The meeting point must be at least 20 arc units from every remaining junction.
                if (Math.abs(junction - street.arc((int) near[0])) < 20.0) return false;
            }
            return anchor != null;
        }
        return false;
    }

    /** Legt Ladehof-Zufahrten von den Toren der Gebäude zur nächsten Straße an und gibt deren Anzahl zurück. */
    static int drives(V6Town town, List<Lot> claimable, Map<String, int[]> shapes, V5Raster raster) {
        int built = 0;
        // Flat mask indexed as x + z * W, clamped to the grid below; it includes the gate's own
        // lot, so drives cannot cross any claimed cell.
        boolean[] claimedCell = new boolean[town.W * town.H];
        for (Lot claim : claimable) {
            for (int cz = Math.max(0, claim.z0()); cz < Math.min(town.H, claim.z0() + claim.h()); cz++) {
                for (int cx = Math.max(0, claim.x0()); cx < Math.min(town.W, claim.x0() + claim.w()); cx++) {
                    claimedCell[cx + cz * town.W] = true;
                }
            }
        }
        for (Lot lot : claimable) {
            List<Object[]> specs = GATES.get(lot.buildingId());
            if (specs == null) continue;
            int[] bbox = shapes.get(lot.buildingId());
            if (bbox == null) continue;
            for (Object[] spec : specs) {
                // Rotates the gate side into world orientation; a gate on the lot's front side is
                // skipped.
                Side side = ((Side) spec[0]).turned(lot.turns());
                if (side == lot.facing()) continue; // Vorderseite ist keine Zufahrt
                int r0 = (int) spec[1];
                int r1 = (int) spec[2];
                // Midpoint of the gate rows, e.g. rows 17..25 give 21.0.
                double row = (r0 + r1) / 2.0;
                // Uses the unrotated side so the point lands on the wall of the unrotated
                // footprint bbox[0] × bbox[1]; E puts it at x = bbox[0] - 1.
                P wall = switch ((Side) spec[0]) {
                    case N -> new P(row, 0);
                    case S -> new P(row, bbox[1] - 1);
                    case W -> new P(0, row);
                    case E -> new P(bbox[0] - 1, row);
                };
                // Torpunkt um die Drehungen des Grundstücks rotieren.
                int w = bbox[0], h = bbox[1];
                double x = wall.x(), z = wall.z();
                // Each turn maps (x, z) to (h-1-z, x) and swaps w and h. E.g. w=30, h=40, (29, 21)
                // becomes (18, 29), then w=40, h=30.
                for (int i = 0; i < lot.turns(); i++) {
                    double nx = h - 1 - z;
                    double nz = x;
                    x = nx;
                    z = nz;
                    int t = w;
                    w = h;
                    h = t;
                }
                P doorWorld = new P(lot.x0() + x + 0.5, lot.z0() + z + 0.5);
                // Vom Tor nach außen gehen, bis eine Straße oder ein Hindernis erreicht ist.
                int gateLen = Math.max(5, r1 - r0 + 1);
                P out = new P(side.dx, side.dz);
                // The first sampled cell lies 4 steps out from the door point.
                P inner = doorWorld.plus(out.times(3));
                P outer = null;
                for (int s = 1; s <= 40; s++) {
                    P candidate = inner.plus(out.times(s));
                    int cx = (int) Math.floor(candidate.x()), cz = (int) Math.floor(candidate.z());
                    // Leaving the grid or hitting non-ground ends the walk with outer still null.
                    if (!town.in(cx, cz) || !town.ground[cx + cz * town.W]) break; // Wasser/Kante
                    int cell = cx + cz * town.W;
                    // The drive ends 2 steps past the first road or walkway cell.
                    if (raster.road[cell] || raster.walk[cell]) { outer = candidate.plus(out.times(2)); break; }
                    if (claimedCell[cell] || raster.plaza[cell] || raster.island[cell]
                            || town.taken[cell]) break; // Hindernis: Zufahrt endet hier
                    boolean open = true;
                    P lat = out.normal();
                    // Samples across the drive from -gateLen/2 to gateLen/2, e.g. gateLen 9 checks
                    // k = -4..4; a claimed or off-grid cell stops the walk.
                    for (int k = -gateLen / 2; k <= gateLen / 2 && open; k++) {
                        P across = candidate.plus(lat.times(k));
                        int ax = (int) Math.floor(across.x()), az = (int) Math.floor(across.z());
                        if (!town.in(ax, az) || claimedCell[ax + az * town.W]) open = false;
                    }
                    if (!open) break;
                }
                // No road was reached within 40 steps, so this gate gets no drive.
                if (outer == null) continue;
                // Zufahrten zu nah an Ausbuchtungen werden verworfen.
                P inside = inner;
                boolean cradled = false;
                for (double[] bulb : town.bulbs) {
                    // Rejects the drive if the segment from inside to outer passes within bulb[2]
                    // + 8 of the point (bulb[0], bulb[1]).
                    cradled |= V6Shape.segDist(new P(bulb[0], bulb[1]), inside, outer) < bulb[2] + 8;
                }
                if (cradled) continue;
                if (!meetsSquare(town, outer, out)) continue;
                // The part after the colon, or the whole id if it has none; together with built,
                // this keeps names distinct within one call.
                String leaf = lot.buildingId().substring(lot.buildingId().indexOf(':') + 1);
                town.add("ladehof-" + leaf + "-" + built, V5Street.Kind.SERVICE, List.of(inside, outer), false);
                built++;
            }
        }
        return built;
    }
}
