/*
 * Holds an immutable corridor network: corridors made of sampled points with a half-block height
 * and a mode, the grid cells a feeder pass has scanned, and remembered settlements. The
 * constructor copies every incoming list, and with builds a merged successor without touching the
 * current instance. toJson and fromJson turn the network into a versioned JSON document and back.
 * Samples lose precision beyond two decimals on the way out, and the sample kind is stored by its
 * ordinal.
 */
package com.ixnovik.roadnetwork.corridor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The immutable planned intercity network: corridors between settlements,
 * each sampled as (x, z, half-block Y, kind). Pure data plus a JSON document.
 */
public final class CorridorNetwork {
    /**
     * toJson writes this value, and fromJson rejects any document whose version differs from it,
     * so a change here makes existing saved files unreadable.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final double SAMPLE_SPACING_BLOCKS = 4.0;
    /** Corridor core half-width: a 13-block band. */
    public static final double MAIN_HALF_WIDTH = 6.5;
    /** Blend width for main corridors. */
    public static final int MAIN_BLEND_BLOCKS = 24;

    /** Mode of a corridor sample. */
    public enum Kind {
        /**
         * The JSON form stores the kind as its ordinal and decodes it with values(), so reordering
         * or inserting constants changes what saved files mean. Adding new constants at the end
         * keeps old files decoding as before.
         */
        EARTHWORK,
        BRIDGE,
        TUNNEL,
        /** Column shared by several corridors. */
        SHARED
    }

    /**
     * halfY counts half blocks: halfY 7 gives floorY 3 with halfStep true, which is height 3.5.
     */
    public record Sample(double x, double z, int halfY, Kind kind) {
        public Sample {
            Objects.requireNonNull(kind, "sample kind");
        }

        /** Block Y of this sample, rounding half steps toward the floor. */
        public int floorY() {
            // floorDiv rounds toward negative infinity. halfY -3 gives -2, and halfStep is true,
            // which is height -1.5. Plain division would give -1 here.
            return Math.floorDiv(halfY, 2);
        }

        public boolean halfStep() {
            // floorMod always returns 0 or 1 for a divisor of 2, even when halfY is negative.
            return Math.floorMod(halfY, 2) == 1;
        }
    }

    public record Corridor(String id, String fromCityId, String toCityId, double halfWidthBlocks,
                           int blendBlocks, List<Sample> samples) {
        public Corridor {
            Objects.requireNonNull(id, "corridor id");
            Objects.requireNonNull(fromCityId, "from city");
            Objects.requireNonNull(toCityId, "to city");
            // The copy keeps later caller changes out of the record, and List.copyOf throws if the
            // list or any sample in it is null.
            samples = List.copyOf(samples);
            // A corridor needs at least one segment, so there is always a start and an end point.
            if (samples.size() < 2) {
                throw new IllegalArgumentException("corridor too short");
            }
        }

        /**
         * Sums the horizontal distance between consecutive samples and ignores height. For samples
         * (0,0), (3,4) and (3,10) the length is 5 + 6 = 11.
         */
        public double lengthBlocks() {
            double total = 0.0;
            for (int i = 1; i < this.samples.size(); i++) {
                Sample a = this.samples.get(i - 1);
                Sample b = this.samples.get(i);
                total += Math.hypot(b.x() - a.x(), b.z() - a.z());
            }
            return total;
        }
    }

    /** A remembered settlement: name, role and whether corridors reach it. */
    public record SettlementEntry(String cityId, String name, String biomeRole, int centerX, int centerZ,
                                   boolean connected, int minX, int minZ, int maxX, int maxZ) {
        /**
         * Only the three strings are checked. The coordinates and bounds are taken as given.
         */
        public SettlementEntry {
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(biomeRole, "biome role");
        }
    }

    private final long worldSeed;
    private final String dimensionId;
    private final List<Corridor> corridors;
    /**
     * Each array is {cellX, cellZ}, the same order that cellScanned and toJson use.
     */
    private final List<long[]> scannedCells;
    private final List<SettlementEntry> settlements;

    public CorridorNetwork(long worldSeed, String dimensionId, List<Corridor> corridors) {
        this(worldSeed, dimensionId, corridors, List.of(), List.of());
    }

    public CorridorNetwork(long worldSeed, String dimensionId, List<Corridor> corridors,
                           List<long[]> scannedCells, List<SettlementEntry> settlements) {
        this.worldSeed = worldSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
        // Copies to immutable lists, so the network cannot change after construction even if the
        // caller's lists do.
        this.corridors = List.copyOf(corridors);
        this.scannedCells = List.copyOf(scannedCells);
        this.settlements = List.copyOf(settlements);
    }

    /** Cells already scanned by the feeder planner: {cellX, cellZ}. */
    public List<long[]> scannedCells() {
        return this.scannedCells;
    }

    /** Every settlement the pipeline has seen, corridor-less ones included. */
    public List<SettlementEntry> settlements() {
        return this.settlements;
    }

    /**
     * Linear scan over every scanned cell, so the cost grows with the number of cells recorded.
     */
    public boolean cellScanned(long cellX, long cellZ) {
        for (long[] c : this.scannedCells) {
            if (c[0] == cellX && c[1] == cellZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry in list order whose id matches. with keeps ids unique, but the
     * constructor does not enforce this.
     */
    public Optional<SettlementEntry> settlement(String cityId) {
        for (SettlementEntry entry : this.settlements) {
            if (entry.cityId().equals(cityId)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /**
     * A merged successor network: these corridors and cells appended, these
     * settlements replacing any entry with the same city id.
     */
    public CorridorNetwork with(List<Corridor> addedCorridors, List<long[]> addedCells,
                                List<SettlementEntry> addedSettlements) {
        // Works on fresh copies, so this network and any snapshot that shares it stay unchanged.
        List<Corridor> all = new ArrayList<>(this.corridors);
        all.addAll(addedCorridors);
        List<long[]> cells = new ArrayList<>(this.scannedCells);
        cells.addAll(addedCells);
        List<SettlementEntry> setts = new ArrayList<>(this.settlements);
        for (SettlementEntry added : addedSettlements) {
            // Removing before adding moves a replaced settlement to the end of the list. If
            // addedSettlements repeats an id, the last one wins.
            setts.removeIf(existing -> existing.cityId().equals(added.cityId()));
            setts.add(added);
        }
        // The seed and dimension always carry over. A merge cannot move a network to another
        // world.
        return new CorridorNetwork(this.worldSeed, this.dimensionId, all, cells, setts);
    }

    public long worldSeed() {
        return this.worldSeed;
    }

    public String dimensionId() {
        return this.dimensionId;
    }

    public List<Corridor> corridors() {
        return this.corridors;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "dtc-road-corridor-network");
        root.addProperty("version", SCHEMA_VERSION);
        root.addProperty("world_seed", this.worldSeed);
        root.addProperty("dimension", this.dimensionId);
        JsonArray corridorArray = new JsonArray();
        for (Corridor corridor : this.corridors) {
            JsonObject object = new JsonObject();
            object.addProperty("id", corridor.id());
            object.addProperty("from", corridor.fromCityId());
            object.addProperty("to", corridor.toCityId());
            object.addProperty("half_width", corridor.halfWidthBlocks());
            object.addProperty("blend", corridor.blendBlocks());
            JsonArray sampleArray = new JsonArray();
            for (Sample sample : corridor.samples()) {
                JsonArray tuple = new JsonArray();
                // Rounds to hundredths to keep the file small: 12.3456 is written as 12.35, so
                // coordinates that are reloaded can differ slightly from the ones planned.
                tuple.add(Math.round(sample.x() * 100.0) / 100.0);
                tuple.add(Math.round(sample.z() * 100.0) / 100.0);
                tuple.add(sample.halfY());
                // Stored by ordinal, so the order of Kind's constants is part of the file format.
                tuple.add(sample.kind().ordinal());
                sampleArray.add(tuple);
            }
            object.add("samples", sampleArray);
            corridorArray.add(object);
        }
        root.add("corridors", corridorArray);
        JsonArray cellArray = new JsonArray();
        for (long[] cell : this.scannedCells) {
            JsonArray tuple = new JsonArray();
            // Cells are written as two-element arrays in {cellX, cellZ} order, matching how
            // fromJson reads them back.
            tuple.add(cell[0]);
            tuple.add(cell[1]);
            cellArray.add(tuple);
        }
        // This key and "settlements" are optional when reading, so they must keep these exact
        // names for the data to load.
        root.add("feeder_scanned_cells", cellArray);
        JsonArray settlementArray = new JsonArray();
        for (SettlementEntry entry : this.settlements) {
            JsonObject object = new JsonObject();
            object.addProperty("city", entry.cityId());
            object.addProperty("name", entry.name());
            object.addProperty("role", entry.biomeRole());
            object.addProperty("x", entry.centerX());
            object.addProperty("z", entry.centerZ());
            object.addProperty("connected", entry.connected());
            object.addProperty("min_x", entry.minX());
            object.addProperty("min_z", entry.minZ());
            object.addProperty("max_x", entry.maxX());
            object.addProperty("max_z", entry.maxZ());
            settlementArray.add(object);
        }
        root.add("settlements", settlementArray);
        return root;
    }

    public static CorridorNetwork fromJson(JsonObject root) {
        // The version is checked before anything else is read. A missing "version" member makes
        // Gson's get return null, and this line then throws a NullPointerException instead of the
        // IllegalArgumentException.
        if (root.get("version").getAsInt() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported corridor network version");
        }
        long seed = root.get("world_seed").getAsLong();
        String dimension = root.get("dimension").getAsString();
        List<Corridor> corridors = new ArrayList<>();
        for (var element : root.getAsJsonArray("corridors")) {
            JsonObject object = element.getAsJsonObject();
            List<Sample> samples = new ArrayList<>();
            for (var sampleElement : object.getAsJsonArray("samples")) {
                JsonArray tuple = sampleElement.getAsJsonArray();
                // An ordinal outside Kind's range throws ArrayIndexOutOfBoundsException. The
                // Sample and Corridor constructors also rejects null kinds and corridors with
                // fewer than two samples.
                samples.add(new Sample(
                        tuple.get(0).getAsDouble(),
                        tuple.get(1).getAsDouble(),
                        tuple.get(2).getAsInt(),
                        Kind.values()[tuple.get(3).getAsInt()]));
            }
            // A malformed corridor stops the whole load with an exception, rather than being
            // skipped.
            corridors.add(new Corridor(
                    object.get("id").getAsString(),
                    object.get("from").getAsString(),
                    object.get("to").getAsString(),
                    object.get("half_width").getAsDouble(),
                    object.get("blend").getAsInt(),
                    samples));
        }
        List<long[]> cells = new ArrayList<>();
        // A document without this section loads with no scanned cells instead of failing.
        if (root.has("feeder_scanned_cells")) {
            for (var element : root.getAsJsonArray("feeder_scanned_cells")) {
                JsonArray tuple = element.getAsJsonArray();
                cells.add(new long[]{tuple.get(0).getAsLong(), tuple.get(1).getAsLong()});
            }
        }
        List<SettlementEntry> settlements = new ArrayList<>();
        // A document without this section loads with no settlements, so settlement lookups then
        // return empty.
        if (root.has("settlements")) {
            for (var element : root.getAsJsonArray("settlements")) {
                JsonObject object = element.getAsJsonObject();
                settlements.add(new SettlementEntry(
                        object.get("city").getAsString(),
                        object.get("name").getAsString(),
                        object.get("role").getAsString(),
                        object.get("x").getAsInt(),
                        object.get("z").getAsInt(),
                        object.get("connected").getAsBoolean(),
                        object.get("min_x").getAsInt(),
                        object.get("min_z").getAsInt(),
                        object.get("max_x").getAsInt(),
                        object.get("max_z").getAsInt()));
            }
        }
        // Goes through the main constructor, so the loaded lists are copied into immutable lists
        // just like a freshly planned network.
        return new CorridorNetwork(seed, dimension, corridors, cells, settlements);
    }
}
