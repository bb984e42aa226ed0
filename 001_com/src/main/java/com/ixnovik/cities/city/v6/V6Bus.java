/*
 * Plans bus stops along MAIN and RING streets at least 120 long. plan samples each street every
 * SPACING along its arc and moves the two candidates away from nearby junctions. It then calls
 * stop once for each flank. stop tries 16 offsets, requires straight road, derives an axis-aligned
 * box beside the road and checks it with free and against earlier stops. Because stop reserves
 * accepted boxes through town.take, and plan passes every accepted stop as others, later
 * candidates see earlier ones.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;

/** Bushaltestellen an Haupt- und Ringstraßen. */
final class V6Bus {

    static final double SPACING = 210;
    static final double AFTER_JUNCTION = 26.0;
    static final int DEPTH = 16;
    static final int LENGTH = 32;

    private V6Bus() {}

    static List<V5TownPlan.Filler> plan(V6Town town) {
        List<V5TownPlan.Filler> placed = new ArrayList<>();
        // Iterates a snapshot, so changes to town.streets during planning cannot disturb the loop.
        for (V5Street street : new ArrayList<>(town.streets)) {
            if (street.kind() != V5Street.Kind.MAIN && street.kind() != V5Street.Kind.RING) continue;
            if (street.length() < 120) continue;
            List<Double> arcs = V6Paths.junctionArcs(town, street);
            // Sample arcs 70, 280, 490 and so on while below length - 50; a street of length 300
            // gets only arc 70.
            for (double arc = 70; arc < street.length() - 50; arc += SPACING) {
                double nearBefore = Double.NaN;
                double nearAfter = Double.NaN;
                for (double junction : arcs) {
                    // Ignores junctions within 2 of the street ends; nearBefore ends as the last
                    // qualifying junction in list order, and nearAfter as the first.
                    if (junction > 2 && junction < street.length() - 2 && junction <= arc
                            && arc - junction < 90) nearBefore = junction;
                    if (junction > 2 && junction < street.length() - 2 && junction >= arc
                            && junction - arc < 90 && Double.isNaN(nearAfter)) nearAfter = junction;
                }
                // Haltestellen mit Abstand hinter bzw. vor benachbarten Kreuzungen.
                double left = Double.isNaN(nearBefore) ? arc : nearBefore + AFTER_JUNCTION;
                double right = Double.isNaN(nearAfter) ? arc - 40 : nearAfter - AFTER_JUNCTION;
                V5TownPlan.Filler a = stop(town, street, left, 1, placed);
                if (a != null) placed.add(a);
                V5TownPlan.Filler b = stop(town, street, right, -1, placed);
                if (b != null) placed.add(b);
            }
        }
        return placed;
    }

    /** Sucht ab der Wunschstelle die erste freie Haltebucht an einem geraden Straßenstück. */
    static V5TownPlan.Filler stop(V6Town town, V5Street street, double wanted, int flank,
                                          List<V5TownPlan.Filler> others) {
        for (int attempt = 0; attempt < 16; attempt++) {
            // Attempts 0–7 try a 32-long bay and attempts 8–15 a 16-long one.
            boolean bay = attempt < 8;
            int length = bay ? 32 : 16;
            // Shifts cycle through 0, -6, 12, -18, 24, -30, 36, -42, mirrored by flank.
            double shift = (attempt % 8) * 6 * (attempt % 2 == 0 ? 1 : -1);
            double arc = wanted + shift * flank;
            // Keeps 30 plus half the length from either end, e.g. arc 46..length-46 for a long
            // bay.
            if (arc < 30 + length / 2.0 || arc > street.length() - 30 - length / 2.0) continue;
            int index = street.indexAt(arc);
            P road = street.point(index);
            P forward = street.tangent(index);
            double knot = length / 2.0 + 2;
            // Tangents are also sampled half the length plus 2 before and after, e.g. ±18 for a
            // long bay.
            P before = street.tangent(street.indexAt(Math.max(0, arc - knot)));
            P after = street.tangent(street.indexAt(Math.min(street.length(), arc + knot)));
            // The stop box is axis-aligned along the tangent's dominant axis.
            boolean alongX = Math.abs(forward.x()) >= Math.abs(forward.z());
            double rx = alongX ? 1 : 0;
            double rz = alongX ? 0 : 1;
            // Lange Haltebuchten verlangen eine geradere Straße als kurze.
            double keep = bay && length == 32 ? 0.985 : 0.97;
            boolean parallel = !(Math.abs(forward.x() * rx + forward.z() * rz) < keep)
                    && !(Math.abs(before.x() * rx + before.z() * rz) < keep)
                    && !(Math.abs(after.x() * rx + after.z() * rz) < keep);
            if (!parallel) continue;
            P normal = forward.normal().times(flank);
            // The stop faces back toward the road.
            V5TownPlan.Side side = V6Lots.facing(normal.times(-1));
            int w = alongX ? length : 16;
            int h = alongX ? 16 : length;
            // Point just past the road edge: half the total width plus 1.5 from the centre line.
            P margin = road.plus(normal.times(street.kind().total / 2.0 + 1.5));
            // W and E sides place the box's near x edge at the margin, and other sides centre it
            // on margin.x; z0 below does the same for N and S.
            int x0 = switch (side) {
                case W -> (int) Math.ceil(margin.x());
                case E -> (int) Math.floor(margin.x()) - w;
                default -> (int) Math.round(margin.x() - w / 2.0);
            };
            int z0 = switch (side) {
                case N -> (int) Math.ceil(margin.z());
                case S -> (int) Math.floor(margin.z()) - h;
                default -> (int) Math.round(margin.z() - h / 2.0);
            };
            if (!free(town, x0, z0, w, h)) continue;
            boolean spaced = true;
            for (V5TownPlan.Filler other : others) {
                // Rejects a candidate whose corner lies 45 or less from any earlier stop's corner.
                spaced &= Math.hypot(other.x0() - x0, other.z0() - z0) > 45;
            }
            if (!spaced) continue;
            // Reserves the box plus a one-cell border.
            town.take(x0 - 1, z0 - 1, w + 2, h + 2);
            return new V5TownPlan.Filler("bushalt", x0, z0, w, h, side);
        }
        return null;
    }

    /** Prüft, ob die Fläche samt Rand im Ort liegt, bebaubar ist und keine Straße berührt. */
    static boolean free(V6Town town, int x0, int z0, int w, int h) {
        // The box must keep at least one cell of margin from the grid edges.
        if (x0 < 1 || z0 < 1 || x0 + w >= town.W || z0 + h >= town.H) return false;
        // Cells in the surrounding 2-cell ring only need to lie on the grid; the ground,
        // clearance, taken and road tests apply to footprint cells alone.
        for (int z = z0 - 2; z < z0 + h + 2; z++) {
            for (int x = x0 - 2; x < x0 + w + 2; x++) {
                if (!town.in(x, z)) return false;
                int idx = x + z * town.W;
                boolean footprint = x >= x0 && z >= z0 && x < x0 + w && z < z0 + h;
                boolean reservation = town.roadOwner[idx] >= 0;
                if (reservation && footprint) return false;
                if (footprint && (!town.ground[idx] || town.clearance[idx] < 6 || town.taken[idx])) return false;
            }
        }
        // Rejects any road reservation within one cell, diagonals included, of the footprint.
        for (int z = z0; z < z0 + h; z++) {
            for (int x = x0; x < x0 + w; x++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (town.in(x + dx, z + dz) && town.roadOwner[x + dx + (z + dz) * town.W] >= 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
