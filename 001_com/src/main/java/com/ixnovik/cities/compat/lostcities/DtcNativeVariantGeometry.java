/*
 * Validates the raw definitions of a catalogue-bound variant source and builds them into typed
 * Lost Cities buildings, parts and a single multibuilding. create makes one pass that sorts
 * definitions by kind and enforces per-definition and cumulative budgets. It then checks the
 * multibuilding against the catalogue entry, and checks that the building, part and palette sets
 * each equal exactly the closure reachable from the tile grid. Typed objects are constructed only
 * after every check passes, so any failure throws IllegalArgumentException before any Building,
 * BuildingPart or MultiBuilding exists. The resulting maps are read-only and iterate in string
 * order of their IDs.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding;
import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;
import mcjty.lostcities.worldgen.lost.regassets.data.PartMeta;
import mcjty.lostcities.worldgen.lost.regassets.data.PartRef;

import net.minecraft.resources.ResourceLocation;

/**
 * Typed-definition view for selected Lost Cities geometry.
 *
 * <p>Built from fresh raw definitions of a catalogue-bound variant source.
 * The class has no part-world or arena API:
 * {@link #authorizesMaterialization()} is always {@code false}.</p>
 */
public final class DtcNativeVariantGeometry {
    /**
     * Caps the number of definitions in the source; this is checked before any definition is read.
     */
    private static final int MAX_DEFINITIONS = 8_192;
    /**
     * Cumulative cell budget across all parts, at 256 cells per slice: 4,194,304 / 256 = 16,384
     * slices, for example 64 parts at the full 256-slice height.
     */
    private static final int MAX_SLICE_CELLS = 4_194_304;
    /**
     * Cumulative count of PartRef entries across the primary and secondary lists of every
     * building.
     */
    private static final int MAX_PART_REFERENCES = 131_072;
    /**
     * Ordering by the full ID text gives every TreeMap here a fixed iteration order, and makes two
     * IDs with the same string form collide as duplicates.
     */
    private static final Comparator<ResourceLocation> ID_ORDER =
            Comparator.comparing(ResourceLocation::toString);

    private final DtcNativeVariantDefinitionSet source;
    private final Map<ResourceLocation, Building> buildings;
    private final Map<ResourceLocation, BuildingPart> parts;
    private final MultiBuilding multiBuilding;

    private DtcNativeVariantGeometry(DtcNativeVariantDefinitionSet source,
                                     Map<ResourceLocation, Building> buildings,
                                     Map<ResourceLocation, BuildingPart> parts,
                                     MultiBuilding multiBuilding) {
        this.source = source;
        // Read-only wrappers, so callers of buildings() and parts() cannot add or remove entries;
        // create keeps no other reference to these maps.
        this.buildings = Collections.unmodifiableMap(buildings);
        this.parts = Collections.unmodifiableMap(parts);
        this.multiBuilding = multiBuilding;
    }

    /**
     * Throws NullPointerException for a null source and IllegalArgumentException for any failed
     * check.
     */
    public static DtcNativeVariantGeometry create(DtcNativeVariantDefinitionSet source) {
        final DtcNativeVariantDefinitionSet checked =
                Objects.requireNonNull(source, "genuine catalogue-bound variant source");
        require(checked.definitions().size() <= MAX_DEFINITIONS,
                "Native geometry definition budget exceeded");

        final Map<ResourceLocation, BuildingRE> rawBuildings = new TreeMap<>(ID_ORDER);
        final Map<ResourceLocation, BuildingPartRE> rawParts = new TreeMap<>(ID_ORDER);
        final Set<ResourceLocation> rawPalettes = new HashSet<>();
        MultiBuildingRE rawMultiBuilding = null;
        // Running total checked after each part, so it cannot overflow an int: one part adds at
        // most 256 * 256 = 65,536 to a value already within the 4,194,304 budget.
        int sliceCells = 0;
        for (DtcNativeDefinitionSnapshot definition : checked.definitions().values()) {
            switch (definition.kind()) {
                case BUILDING -> {
                    final BuildingRE raw =
                            (BuildingRE) definition.freshRawDefinition();
                    // Palettes must come as separate PALETTE definitions, not inline.
                    require(raw.getLocalPalette() == null,
                            "Inline building palette needs the owned arena bridge");
                    // Floors and cellars must each lie in 0..256 with min <= max; for example, min
                    // floors 2 with max floors 1 fails.
                    require(raw.getMinFloors() >= 0 && raw.getMaxFloors() >= raw.getMinFloors()
                            && raw.getMaxFloors() <= 256
                            && raw.getMinCellars() >= 0 && raw.getMaxCellars() >= raw.getMinCellars()
                            && raw.getMaxCellars() <= 256,
                            "Native building floor/cellar work bounds are invalid");
                    require(rawBuildings.putIfAbsent(definition.id(), raw) == null,
                            "Duplicate native building ID");
                }
                case PART -> {
                    final BuildingPartRE raw =
                            (BuildingPartRE) definition.freshRawDefinition();
                    requirePartShape(raw);
                    // requirePartShape has already fixed each slice to 256 cells, so a 10-slice
                    // part adds 2,560.
                    sliceCells += 256
                            * raw.getSlices().length;
                    require(sliceCells <= MAX_SLICE_CELLS,
                            "Native part slice-cell budget exceeded");
                    require(rawParts.putIfAbsent(definition.id(), raw) == null,
                            "Duplicate native part ID");
                }
                // Palettes are tracked only by ID, for the closure checks below.
                case PALETTE -> require(rawPalettes.add(definition.id()),
                        "Duplicate native palette ID");
                // A second multibuilding fails here; a missing one fails at the check below.
                case MULTI_BUILDING -> {
                    require(rawMultiBuilding == null,
                            "Variant geometry requires exactly one multibuilding");
                    rawMultiBuilding = (MultiBuildingRE) definition.freshRawDefinition();
                }
                // Any other kind rejects the whole source.
                default -> throw new IllegalArgumentException(
                        "Unsupported selected native geometry definition");
            }
        }

        // The multibuilding must match the catalogue pin exactly.
        final NativeAssetCatalog.Entry entry = checked.receipt().entry();
        // The null test comes first so the later calls cannot dereference null; the ID must match
        // as a string and both dimensions must be equal.
        require(rawMultiBuilding != null
                        && rawMultiBuilding.getRegistryName().toString()
                        .equals(entry.multibuildingId())
                        && rawMultiBuilding.getDimX() == entry.dimX()
                        && rawMultiBuilding.getDimZ() == entry.dimZ(),
                "Native multibuilding ID/dimensions differ from the catalogue pin");
        // The grid is compared as lists of string rows, so row order and the exact ID spelling
        // both matter.
        require(rawMultiBuilding.getBuildings().equals(entry.tileBuildings()),
                "Native multibuilding tile grid differs from the catalogue pin");
        // A set collapses repeated tiles: the grid [[a,b],[a,c]] yields {a,b,c}, and rawBuildings
        // must hold exactly those three IDs.
        final Set<ResourceLocation> expectedBuildings = new HashSet<>();
        for (List<String> row : entry.tileBuildings()) {
            for (String id : row) {
                expectedBuildings.add(id(id));
            }
        }
        require(expectedBuildings.equals(rawBuildings.keySet()),
                "Native multibuilding building closure is incomplete or excessive");

        // The second phase follows references from buildings to parts and palettes.
        final Set<ResourceLocation> referencedParts = new HashSet<>();
        final Set<ResourceLocation> referencedPalettes = new HashSet<>();
        int partReferences = 0;
        for (BuildingRE building : rawBuildings.values()) {
            requirePalette(building.getRefPaletteName(), rawPalettes);
            referencedPalettes.add(id(building.getRefPaletteName()));
            require(building.getParts() != null && !building.getParts().isEmpty(),
                    "Native building has no primary parts");
            // The primary list must be non-empty; the secondary list is optional and is appended
            // after it.
            final List<PartRef> refs = new ArrayList<>(building.getParts());
            if (building.getParts2() != null) {
                refs.addAll(building.getParts2());
            }
            // Checked after adding each building's references, so the budget applies to the total
            // across all buildings.
            partReferences += refs.size();
            require(partReferences <= MAX_PART_REFERENCES,
                    "Native building part-reference budget exceeded");
            for (PartRef reference : refs) {
                final ResourceLocation part = id(reference.getPart());
                require(rawParts.containsKey(part),
                        "Missing selected native building part: " + part);
                referencedParts.add(part);
            }
        }
        // Every reference is already known to resolve, so equality here means no part is left
        // unreferenced.
        require(referencedParts.equals(rawParts.keySet()),
                "Native variant contains orphan part definitions");
        // Part palettes join the building palettes; together they must cover exactly the palette
        // definitions.
        for (BuildingPartRE part : rawParts.values()) {
            requirePalette(part.getRefPaletteName(), rawPalettes);
            referencedPalettes.add(id(part.getRefPaletteName()));
        }
        require(referencedPalettes.equals(rawPalettes),
                "Native variant contains orphan palette definitions");

        // Construction runs only after every closure and budget check has passed.
        final Map<ResourceLocation, Building> builtBuildings = new TreeMap<>(ID_ORDER);
        final Map<ResourceLocation, BuildingPart> builtParts = new TreeMap<>(ID_ORDER);
        for (Map.Entry<ResourceLocation, BuildingRE> raw : rawBuildings.entrySet()) {
            builtBuildings.put(raw.getKey(), new Building(raw.getValue()));
        }
        for (Map.Entry<ResourceLocation, BuildingPartRE> raw : rawParts.entrySet()) {
            builtParts.put(raw.getKey(), new BuildingPart(raw.getValue()));
        }
        final MultiBuilding builtMulti = new MultiBuilding(rawMultiBuilding);
        return new DtcNativeVariantGeometry(checked, builtBuildings, builtParts, builtMulti);
    }

    /**
     * Each part needs no inline palette, a 16x16 footprint, and 1 to 256 slices of exactly 256
     * chars. Surrogate halves are rejected so that each char is a whole palette cell.
     */
    static void requirePartShape(BuildingPartRE raw) {
        Objects.requireNonNull(raw, "actual raw native part");
        require(raw.getLocalPalette() == null,
                "Inline part palette needs the owned arena bridge");
        require(raw.getxSize() == 16
                        && raw.getzSize() == 16,
                "Native catalogue part must occupy one 16x16 tile");
        final String[] slices = raw.getSlices();
        require(slices != null && slices.length >= 1
                        && slices.length <= 256,
                "Native part height budget exceeded");
        for (String slice : slices) {
            require(slice != null && slice.length() == 256,
                    "Native part slice is not exactly one tile");
            for (int i = 0; i < slice.length(); i++) {
                require(!Character.isSurrogate(slice.charAt(i)),
                        "Surrogate half is not a palette cell");
            }
        }
        // Validate metadata before the part is constructed.
        if (raw.getMetadata() != null) {
            for (PartMeta metadata : raw.getMetadata()) {
                // Metadata keys must be non-null and at most 256 chars. A character value must be
                // null or a single non-surrogate char, and a float value must be null or finite,
                // so NaN and infinities fail.
                require(metadata != null && metadata.key() != null
                                && metadata.key().length() <= 256,
                        "Invalid native part metadata key");
                require(metadata.chr() == null
                                || metadata.chr().length() == 1
                                && !Character.isSurrogate(metadata.chr().charAt(0)),
                        "Invalid native part metadata character");
                require(metadata.f() == null || Float.isFinite(metadata.f()),
                        "Non-finite native part metadata");
            }
        }
    }

    /**
     * Parses the reference through id and requires it to be one of the source's palette
     * definitions.
     */
    private static void requirePalette(String reference,
                                       Set<ResourceLocation> rawPalettes) {
        require(rawPalettes.contains(id(reference)),
                "Native palette reference is outside the selected source closure");
    }

    /**
     * Null, empty and over-256-char references are rejected before parsing. Any RuntimeException
     * from parsing is rethrown as IllegalArgumentException, so callers see one exception type.
     */
    private static ResourceLocation id(String reference) {
        require(reference != null && !reference.isEmpty() && reference.length() <= 256,
                "Invalid native geometry reference");
        try {
            return DataTools.fromName(reference);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid native geometry reference ID",
                    exception);
        }
    }

    public DtcNativeVariantDefinitionSet source() { return source; }

    public Map<ResourceLocation, Building> buildings() { return buildings; }

    public Map<ResourceLocation, BuildingPart> parts() { return parts; }

    public MultiBuilding multiBuilding() { return multiBuilding; }

    /** Always false: this view never authorizes materialization. */
    public boolean authorizesMaterialization() { return false; }

    /**
     * The single failure path for every check in this class.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
