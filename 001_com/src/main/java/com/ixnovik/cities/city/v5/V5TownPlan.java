/*
 * Immutable record bundling a town's generated layout: form, size, plaza, streets, roundabouts,
 * parcels, lots, fillers, scenes, paths, raster and sewer network. The compact constructor copies
 * every list, and nested records describe the pieces. Side supplies grid steps with N pointing
 * towards negative z, and Footprint checks allowed rotations against a bitmask.
 */
package com.ixnovik.cities.city.v5;

import com.ixnovik.cities.city.v5.V5Geometry.P;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Deterministischer Orts-Plan: Form, Strassen, Kreisverkehre, Parzellen, Grundstuecke,
 * Fuellteile, Szenen, Wege, Raster und Kanalnetz eines Ortes.
 */
public record V5TownPlan(long seed, Form form, int width, int height,
                         P node, Plaza plaza,
                         List<P> outline,
                         List<V5Street> streets, List<Roundabout> roundabouts,
                         List<Parcel> parcels, List<Lot> lots, List<Filler> fillers,
                         List<Scene> scenes,
                         List<List<P>> paths,
                         V5Raster raster,
                         V5Sewer.Network sewer) {

    /**
     * Copying keeps later changes to the caller's lists from leaking in; List.copyOf throws on a
     * null list or null elements. raster, sewer and plaza are stored without a copy or null check.
     */
    public V5TownPlan {
        Objects.requireNonNull(form, "town form");
        streets = List.copyOf(streets);
        roundabouts = List.copyOf(roundabouts);
        parcels = List.copyOf(parcels);
        lots = List.copyOf(lots);
        fillers = List.copyOf(fillers);
        scenes = List.copyOf(scenes);
        paths = List.copyOf(paths);
        outline = List.copyOf(outline);
    }

    public enum Form { QUADRAT, L, T, U, BAND, KREUZ }

    public enum Side {
        /**
         * The N, E, S, W order is the clockwise cycle that turned steps through by ordinal.
         */
        N(0, -1), E(1, 0), S(0, 1), W(-1, 0);

        public final int dx, dz;

        Side(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public Side turned(int quarterTurns) {
            // floorMod keeps negative turns in range: W.turned(1) is N and N.turned(-1) is W.
            return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
        }
    }

    /** Eine Gebaeude-Schablone mit Grundriss, Anschluss, Zonen und erlaubten Drehungen. */
    public record Footprint(String id, int width, int depth, Side frontage,
                            int connectorX, int connectorZ,
                            Set<String> zones, int cap, int rotations) {
        /**
         * Zones are copied, and a width or depth below 1 is rejected.
         */
        public Footprint {
            Objects.requireNonNull(id, "building id");
            Objects.requireNonNull(frontage, "frontage side");
            zones = Set.copyOf(zones);
            if (width < 1 || depth < 1) throw new IllegalArgumentException("Footprint must be positive");
        }

        /** Erlaubt alle 4 Drehungen. */
        public Footprint(String id, int width, int depth, Side frontage,
                         int connectorX, int connectorZ, Set<String> zones, int cap) {
            // 0b1111 sets bits 0 to 3, allowing all four quarter turns.
            this(id, width, depth, frontage, connectorX, connectorZ, zones, cap, 0b1111);
        }

        /** Erlaubte Drehungen als Bitmaske. */
        public boolean allows(int quarterTurns) {
            // Bit k of rotations allows k quarter turns: with mask 0b0101, turns 0 and 2 pass, and
            // turn 3 fails because 0b0101 >> 3 is 0.
            return (rotations >> Math.floorMod(quarterTurns, 4) & 1) != 0;
        }
    }

    /** Platzierung eines Gebaeudes auf einem Grundstueck. */
    public record Lot(String buildingId, int x0, int z0, int w, int h,
                      int turns, Side facing, String street) {
    }

    /** Fuellteil auf dem Raster. */
    public record Filler(String kind, int x0, int z0, int w, int h, Side facing) {
    }

    public record Parcel(String use, double cx, double cz, double radius, int sx, int sz) {
    }

    /** Fest geplanter Stadtdekor-Anker. */
    public record Scene(String kind, double x, double z, double radius) {
    }

    public record Roundabout(double x, double z, double island, boolean fountain) {
    }

    public record Plaza(int x0, int z0, int x1, int z1) {
    }
}
