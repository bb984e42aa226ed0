/*
 * Lays out fixed 16x16 designs for parks, plazas and parking lots, and answers, for each tile
 * column, which blocks stand there and which ground material lies under it. A tile's variant
 * number packs a design slot above two mirror bits: assignVariants hands out park and plaza
 * variants from a position hash while keeping equal designs apart, and parkingVariantFor packs
 * mirror bits with one of 65,536 seeded car layouts. Queries such as propColumnAt and
 * groundOverrideAt map tile coordinates into the authored grid through an Orientation, look up the
 * column or ground there, and turn each prop's facing and side properties to match. propColumnAt
 * then resolves props to registry block states. The design tables are built once during class
 * initialisation by Builder, which also fills in wall, pane and fence connections, and are held in
 * unmodifiable maps afterwards.
 */
package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.v5.runtime.B7Lampen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Prop and ground tables for the v4 generator's parks, plazas and parking lots, together with the
 * deterministic variant choice that decides which design a public tile shows and how it is turned.
 */
final class V4PublicSpaceProps {
    /**
     * Namespace that Prop.state puts in front of any id that still has no colon after
     * B7Lampen.name; ids written with their own namespace, such as "minecraft:water", keep it.
     */
    private static final String DEFAULT_NAMESPACE = "doomsday_decoration";
    private static final String ZCRAFT = "zcraft_decorations:";
    private static final String VANILLA = "minecraft:";
    /** Mirror combinations a design can take (X, Z or both). */
    static final int MIRROR_COUNT = 4;
    /**
     * Length of PARK_SEQUENCE; parkDesign and assignVariants index that array modulo this value,
     * so the two must stay equal.
     */
    static final int PARK_CYCLE = 15;
    /**
     * Length of PLAZA_SEQUENCE, which plazaDesign and assignVariants index modulo this value.
     */
    static final int PLAZA_CYCLE = 6;
    /** Park cycle times plaza cycle: every park/plaza pairing gets its own slot. */
    static final int DESIGN_SLOTS = PARK_CYCLE * PLAZA_CYCLE;
    /**
     * The whole variant space: 90 slots times 4 mirror combinations gives 360. variantFor reduces
     * into it, and parkDesign and plazaDesign first wrap any slot into it, so negative or
     * oversized numbers still pick a design.
     */
    static final int VARIANT_COUNT = DESIGN_SLOTS * MIRROR_COUNT;
    /**
     * Variant 0 is slot 0 without mirrors: the classic cross for a park, and the classic plaza,
     * because plazaDesign(0) gives PLAZA_SEQUENCE[0].
     */
    static final int CLASSIC_VARIANT = 0;
    /** Pole blocks under a street lamp head. */
    static final int LAMP_MAST_BLOCKS = 4;
    /** Pole blocks under a parasol head. */
    static final int PARASOL_MAST_BLOCKS = 2;
    /**
     * Block id that parasol() stacks under each parasol head. These poles are authored as props of
     * their own with no mast count, so statesOf never resolves them through B7Lampen.poleFor.
     */
    static final String PARASOL_POLE = "roadsignpole";
    /** Pole blocks under a basketball hoop. */
    static final int HOOP_MAST_BLOCKS = 3;
    /**
     * Order in which park designs come up as the slot advances: Cross, Ring, Playground, Pond, Meadow,
     * Cross, Ring, Allotment, Basketball, Meadow, Camp, Ruin, Junkyard, Tennis, Meadow.
     */
    static final ParkDesign[] PARK_SEQUENCE = {
        ParkDesign.CLASSIC_CROSS, ParkDesign.RING, ParkDesign.PLAYGROUND, ParkDesign.POND, ParkDesign.MEADOW,
        ParkDesign.CLASSIC_CROSS, ParkDesign.RING, ParkDesign.ALLOTMENT, ParkDesign.BASKETBALL, ParkDesign.MEADOW,
        ParkDesign.CAMP, ParkDesign.RUIN, ParkDesign.JUNKYARD, ParkDesign.TENNIS, ParkDesign.MEADOW
    };
    /** Order in which plaza designs come up, one step per full park cycle. */
    static final PlazaDesign[] PLAZA_SEQUENCE = {
        PlazaDesign.CLASSIC, PlazaDesign.FOUNTAIN, PlazaDesign.BUS_STOP, PlazaDesign.MARKET,
        PlazaDesign.MEMORIAL, PlazaDesign.POCKET_GARDEN
    };
    /** A tile keeps a design this far from every tile that already holds it, where possible. */
    static final int REPEAT_DISTANCE = 2;
    /** Number of distinct parked-car layouts a parking tile can draw. */
    static final int PARKING_LAYOUTS = 65_536;
    /** Parked cars by family, each with a draw weight and its colour variants as front/rear halves. */
    static final List<CarFamily> PARKED_CARS = List.of(
            new CarFamily(6, List.of(
                    new CarModel("front_blue_sedan", "rear_blue_sedan"),
                    new CarModel("frontblacksedan", "rearblacksedan"),
                    new CarModel("frontgraysedan", "reargraysedan"),
                    new CarModel("frontgreensedan", "reargreensedan"),
                    new CarModel("frontkhakisedan", "rearkhakisedan"),
                    new CarModel("frontredsedan", "rearredsedan"),
                    new CarModel("frontwhitesedan", "rearwhitesedan"))),
            new CarFamily(4, coloured("%_jeep_1", "%_jeep_2",
                    "black", "blue", "brown", "green", "grey", "red", "white")),
            new CarFamily(3, coloured("%van_1", "%van_2",
                    "black", "blue", "green", "grey", "red", "white", "yellow")),
            new CarFamily(4, coloured("discard%car_1", "discard%stationwagon",
                    "black", "blue", "green", "grey", "khaki", "red", "white")),
            new CarFamily(2, coloured("discard%car_1", "discard%pickuptruck",
                    "black", "blue", "green", "grey", "red", "white")),
            new CarFamily(4, coloured("discard%car_1", "discard%car_2",
                    "black", "blue", "green", "grey", "khaki", "red", "white")),
            new CarFamily(1, List.of(new CarModel("taxi_1", "taxi_2"))),
            new CarFamily(1, List.of(new CarModel("policecar_1", "policecar_2"),
                    new CarModel("policecar_3", "policecar_4"),
                    new CarModel("discardpolicecar_1", "discardpolicecar_2"))));

    /** Loose litter scattered over parking lots. */
    private static final List<Prop> PARKING_LITTER = List.of(
            new Prop("trafficcone", null),
            new Prop("trafficcone_2", null),
            new Prop("shopping_cart", PrimaryTraderSite.Direction.NORTH),
            new Prop("oildrum", PrimaryTraderSite.Direction.SOUTH),
            new Prop("trashbag", PrimaryTraderSite.Direction.NORTH),
            new Prop("trashbag_2", PrimaryTraderSite.Direction.EAST),
            new Prop("woodencrate", PrimaryTraderSite.Direction.EAST));

    /*
     * Designs are authored as 16x16 grids: x increases east, z increases south.
     */
    private static final Map<ParkDesign, Design> PARK_DESIGNS = parkDesigns();
    /**
     * Both tables are filled during class initialisation by parkDesigns and plazaDesigns and come
     * back as unmodifiable maps, so every lookup below reads the same fixed designs.
     */
    private static final Map<PlazaDesign, Design> PLAZA_DESIGNS = plazaDesigns();

    private V4PublicSpaceProps() {}

    /** The park design a slot rolls. */
    static ParkDesign parkDesign(int slot) {
        // The slot wraps into 0..359 and loses its two mirror bits, which leaves a cell of 0..89
        // whose remainder by 15 picks the park. Example: slot 37 gives cell 9, and
        // PARK_SEQUENCE[9] is MEADOW; slot -1 wraps to 359, cell 89, remainder 14, which is also
        // MEADOW.
        int cell = Math.floorDiv(Math.floorMod(slot, VARIANT_COUNT), MIRROR_COUNT);
        return PARK_SEQUENCE[Math.floorMod(cell, PARK_CYCLE)];
    }

    /** The plaza design a slot rolls; it advances once per full park cycle. */
    static PlazaDesign plazaDesign(int slot) {
        // Uses the same cell as parkDesign; dividing it by 15 gives 0..5, so the plaza moves one
        // step for each run of 15 park cells. Example: slot 123 gives cell 30, and 30 / 15 = 2
        // picks BUS_STOP.
        int cell = Math.floorDiv(Math.floorMod(slot, VARIANT_COUNT), MIRROR_COUNT);
        return PLAZA_SEQUENCE[Math.floorMod(Math.floorDiv(cell, PARK_CYCLE), PLAZA_CYCLE)];
    }

    /** The older four-way variant hash, reduced to a mirror combination only. */
    static int legacyVariantFor(String ownerId, int x, int z) {
        // Uses the same polynomial hash as variantFor, but unmixed and reduced straight to 0..3,
        // so it only ever yields the two mirror bits. floorMod keeps a negative hash in range.
        return Math.floorMod(31 * (31 * ownerId.hashCode() + x) + z, MIRROR_COUNT);
    }

    /** A well-mixed hash of the tile's owner and position, reduced to a variant. */
    static int variantFor(String ownerId, int x, int z) {
        // Combines the owner id's String.hashCode with x and z; int overflow simply wraps around.
        int hash = 31 * (31 * ownerId.hashCode() + x) + z;
        // Folds the high half into the low half before multiplying, so that neighbouring positions
        // spread across the range.
        int mixed = (hash ^ hash >>> 16) * 2146121005;
        // A second fold, then floorMod reduces the result to 0..359 even when the mixed value is
        // negative. Callers read bits 0-1 of the result as mirror bits and the rest as a slot.
        return Math.floorMod(mixed ^ mixed >>> 15, VARIANT_COUNT);
    }

    /**
     * Each park and plaza tile's variant: a hash pick that avoids repeating a design within two tiles,
     * relaxing to one tile and then to the plain hash pick when nothing else fits. Tiles are walked in
     * (z, x) order so the result does not depend on the order they were handed in.
     */
    static Map<Long, Integer> assignVariants(List<PublicTile> tiles) {
        // Sorts a copy, so the caller's list keeps its own order.
        var ordered = new ArrayList<>(tiles);
        ordered.sort(Comparator.comparingInt(PublicTile::z).thenComparingInt(PublicTile::x));
        // Holds the design already given to each placed tile, keyed by packed position. The values
        // are ParkDesign or PlazaDesign constants, so a park never counts as a repeat of a plaza.
        var slots = new HashMap<Long, Object>();
        var variants = new HashMap<Long, Integer>();
        for (var tile : ordered) {
            boolean park = tile.kind() == V4PineCitySurfacePlan.TileKind.PARK;
            if (!park && tile.kind() != V4PineCitySurfacePlan.TileKind.PLAZA) {
                continue; // only parks and plazas have per-tile designs
            }
            // The hash gives both the mirror bits and the start of the slot search, so a tile with
            // no clashing neighbour keeps its plain hash choice.
            int hash = variantFor(tile.ownerId(), tile.x(), tile.z());
            // The low two bits become the mirror combination and are kept whatever slot is finally
            // chosen.
            int rotation = hash & 3;
            int cycle = park ? PARK_CYCLE : PLAZA_CYCLE;
            int stride = park ? 7 : 5; // both coprime with their cycle, so every slot is reachable
            // The starting slot comes from the remaining bits, 0..89, reduced to the cycle.
            // Example: a park tile whose variant is 57 gets rotation 1 and offset 14, then tries
            // slots 14, 6, 13, 5 and on in steps of 7.
            int offset = Math.floorMod(hash >>> 2, cycle);
            // -1 marks that no candidate has been accepted yet.
            int slot = -1;
            // Prefer distance two, relax to distance one.
            for (int distance = REPEAT_DISTANCE; distance >= 1 && slot < 0; distance--) {
                // Each pass tries every slot of the cycle once; the first slot whose design is
                // absent from the square around the tile wins.
                for (int k = 0; k < cycle; k++) {
                    int candidate = Math.floorMod(offset + k * stride, cycle);
                    // A candidate is compared by its effective design, so a bus stop on a tile
                    // without street sides is checked as the pocket garden it will turn into.
                    if (!near(slots, tile, effectiveDesign(park, candidate, tile.sides()), distance,
                            ordered.size())) {
                        slot = candidate;
                        break;
                    }
                }
            }
            // Reached when every slot repeats a nearby design even at distance one; the tile then
            // falls back to its plain hash slot.
            if (slot < 0) {
                slot = offset;
            }
            // A park slot is used directly as the park cell. A plaza slot is multiplied by 15 so
            // that plazaDesign's division by PARK_CYCLE gives the slot back. Example: plaza slot 3
            // with rotation 2 becomes 45 * 4 + 2 = 182, and plazaDesign(182) is MARKET.
            int base = park ? slot : slot * PARK_CYCLE;
            variants.put(BlockPosKey.of(tile.x(), tile.z()), base * MIRROR_COUNT + rotation);
            // Recorded here so later tiles in the walk can see this one. Tiles not reached yet are
            // absent from the map and never block a candidate.
            slots.put(BlockPosKey.of(tile.x(), tile.z()),
                    effectiveDesign(park, slot, tile.sides()));
        }
        return variants;
    }

    /**
     * Gives the design a slot stands for once the bus-stop fallback is applied. It must agree with
     * the fallback in design(), or the spacing check would compare something other than what gets
     * built.
     */
    private static Object effectiveDesign(boolean park, int slot,
            Set<PrimaryTraderSite.Direction> sides) {
        if (park) {
            return PARK_SEQUENCE[slot];
        }
        PlazaDesign design = PLAZA_SEQUENCE[slot];
        // A bus stop needs a street side to face; without one the plaza becomes a pocket garden.
        if (design == PlazaDesign.BUS_STOP && sides.isEmpty()) {
            return PlazaDesign.POCKET_GARDEN;
        }
        return design;
    }

    /**
     * Scans the square of side 2 * distance + 1 around the tile, skipping the tile itself, for a
     * placed tile with an equal design: 24 neighbours at distance two, 8 at distance one. A
     * position with no placed tile has no entry, and the equals test against it is false.
     */
    private static boolean near(Map<Long, Object> slots, PublicTile tile, Object slot, int distance,
            int total) {
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (slot.equals(slots.get(BlockPosKey.of(tile.x() + dx, tile.z() + dz)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Packs a tile's x and z into one long map key. */
    static final class BlockPosKey {
        private BlockPosKey() {}

        /**
         * x fills the high 32 bits and z, masked to its unsigned low 32 bits, fills the low ones,
         * so every pair of ints gets its own key. Example: (1, -1) becomes 0x00000001FFFFFFFF.
         * Without the mask, a negative z would be sign-extended and flip the bits of x.
         */
        static long of(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffffffffL);
        }
    }

    /**
     * Short form that uses variant 0: slot 0 without mirrors, and parking layout 0 for a parking
     * tile.
     */
    static BlockState propAt(V4PineCitySurfacePlan.TileKind kind, int x, int z,
            Set<PrimaryTraderSite.Direction> sides) {
        return propAt(kind, x, z, sides, 0);
    }

    /**
     * The rotation argument is passed on as the whole variant, so besides the mirror bits its
     * higher bits also choose the design slot or the parking layout.
     */
    static BlockState propAt(V4PineCitySurfacePlan.TileKind kind, int x, int z,
            Set<PrimaryTraderSite.Direction> sides, int rotation) {
        // The lowest non-empty block of the column.
        for (var state : propColumnAt(kind, x, z, sides, rotation)) {
            if (state != null) {
                return state;
            }
        }
        // An empty column gives null. So does a column whose every prop failed to resolve, because
        // statesOf then returns an empty list.
        return null;
    }

    /**
     * The prop at a tile column, bottom first: a tall prop is a run of its mast blocks topped by the
     * head, and null cells stand where nothing is placed.
     */
    static List<BlockState> propColumnAt(V4PineCitySurfacePlan.TileKind kind, int x, int z,
            Set<PrimaryTraderSite.Direction> sides, int rotation) {
        return statesOf(resolvedColumn(kind, x, z, sides, rotation));
    }

    static List<BlockState> statesOf(List<Prop> props) {
        // An empty authored column needs no work and yields the shared empty list.
        if (props.isEmpty()) {
            return List.of();
        }
        // The capacity leaves room for one lamp's extra pole blocks; the list still grows for
        // longer columns.
        var column = new ArrayList<BlockState>(props.size() + LAMP_MAST_BLOCKS);
        for (var prop : props) {
            if (prop == null) {
                // A null prop is an authored empty cell. It keeps its place so the props above it
                // stay at their heights.
                column.add(null);
                continue;
            }
            // Both halves are resolved before anything lands, so a failed mast voids the whole prop.
            BlockState state = prop.state();
            // The mast id comes from B7Lampen.poleFor on the prop's id and is resolved like any
            // other prop, with no properties.
            BlockState mast = prop.mast() > 0
                    ? new Prop(B7Lampen.poleFor(prop.id()), Map.of(), 0).state() : null;
            if (state == null || prop.mast() > 0 && mast == null) {
                // Adds one null for each cell the prop would have filled, mast plus head, so later
                // props in the column keep their heights. Example: a lamp whose pole fails to
                // resolve leaves five empty cells.
                for (int i = 0; i <= prop.mast(); i++) {
                    column.add(null);
                }
                continue;
            }
            if (prop.mast() > 0) {
                // Stand axis-bearing poles upright.
                if (mast.hasProperty(BlockStateProperties.AXIS)) {
                    mast = mast.setValue(BlockStateProperties.AXIS, net.minecraft.core.Direction.Axis.Y);
                }
                // Mast blocks go in first because the column is listed bottom up; the head lands
                // on top of them.
                for (int i = 0; i < prop.mast(); i++) {
                    column.add(mast);
                }
            }
            column.add(state);
        }
        // Trim trailing empty cells.
        while (!column.isEmpty() && column.getLast() == null) {
            column.removeLast();
        }
        // A column whose cells are all empty, whether authored so or failed, comes back as the
        // shared empty list, and propAt then returns null. Any other column comes back as a
        // read-only view of the list.
        return column.stream().allMatch(state -> state == null) ? List.of() : Collections.unmodifiableList(column);
    }

    /**
     * The ground override a tile's design paints under the default material, or null to leave the
     * default in place. Tiles without a design have none.
     */
    static Ground groundOverrideAt(V4PineCitySurfacePlan.TileKind kind, int x, int z, int variant) {
        // Passes no street sides, so a bus-stop plaza here always takes the pocket-garden fallback
        // and that design's ground.
        return groundOverrideAt(kind, x, z, variant, Set.of());
    }

    static Ground groundOverrideAt(V4PineCitySurfacePlan.TileKind kind, int x, int z, int variant,
            Set<PrimaryTraderSite.Direction> sides) {
        // Makes the same design choice as the prop path, bus-stop fallback included, so ground and
        // props come from one design.
        var design = design(kind, variant, sides);
        if (design == null) {
            return null;
        }
        // The tile cell is mapped back into the authored grid before the lookup, so the ground is
        // turned the same way as the props.
        var map = orientation(kind, variant, sides).toDesign(x, z);
        // A cell the design never painted has no entry, which gives null and keeps the default
        // material.
        return design.ground().get(key(map[0], map[1]));
    }

    private static Design design(V4PineCitySurfacePlan.TileKind kind, int variant,
            Set<PrimaryTraderSite.Direction> sides) {
        return switch (kind) {
            // A park needs no street sides; the slot alone decides its design.
            case PARK -> PARK_DESIGNS.get(parkDesign(variant));
            case PLAZA -> {
                PlazaDesign plaza = plazaDesign(variant);
                // A plaza without a street side cannot keep a bus stop.
                if (plaza == PlazaDesign.BUS_STOP && sides.isEmpty()) {
                    plaza = PlazaDesign.POCKET_GARDEN;
                }
                yield PLAZA_DESIGNS.get(plaza);
            }
            // Parking and any other kind have no authored design here, so groundOverrideAt returns
            // null for them.
            default -> null;
        };
    }

    /**
     * How a tile's design is turned: bus stops face one of the tile's street sides, everything else
     * takes the mirror combination in the variant's low bits.
     */
    static Orientation orientation(V4PineCitySurfacePlan.TileKind kind, int variant,
            Set<PrimaryTraderSite.Direction> sides) {
        // Only a bus stop whose tile has at least one street side is turned to face a side. A
        // bus-stop tile with no sides draws the pocket garden and is mirrored like any other
        // design.
        if (kind == V4PineCitySurfacePlan.TileKind.PLAZA
                && plazaDesign(variant) == PlazaDesign.BUS_STOP && !sides.isEmpty()) {
            // Sorting by the enum's order makes the pick independent of the set's iteration order.
            var ordered = sides.stream().sorted().toList();
            // The variant modulo the side count picks the side, and bit 2 of the variant mirrors
            // the shelter along that street. Example: with two sides, bit 0 of the variant chooses
            // which of the two sorted sides the shelter faces.
            return Orientation.facing(ordered.get(Math.floorMod(variant, ordered.size())),
                    ((variant >>> 2) & 1) != 0);
        }
        return Orientation.ofVariant(variant);
    }

    /**
     * Test helper that returns ids only, with no registry lookup and no street sides.
     */
    static List<String> columnIdsForTest(V4PineCitySurfacePlan.TileKind kind, int x, int z, int variant) {
        return columnIdsForTest(kind, x, z, variant, Set.of());
    }

    static List<String> columnIdsForTest(V4PineCitySurfacePlan.TileKind kind, int x, int z, int variant,
            Set<PrimaryTraderSite.Direction> sides) {
        // Follows statesOf's layout, with one "pole" per mast block followed by the head id. It
        // keeps trailing nulls, and it keeps props whose blocks would not resolve.
        var ids = new ArrayList<String>();
        for (var prop : resolvedColumn(kind, x, z, sides, variant)) {
            if (prop == null) {
                ids.add(null);
                continue;
            }
            for (int i = 0; i < prop.mast(); i++) {
                ids.add("pole");
            }
            ids.add(prop.id());
        }
        return ids;
    }

    static String topFacingForTest(V4PineCitySurfacePlan.TileKind kind, int x, int z, int variant,
            Set<PrimaryTraderSite.Direction> sides) {
        // Returns the facing of the lowest prop that has one, after orientation, or null when no
        // prop does.
        for (var prop : resolvedColumn(kind, x, z, sides, variant)) {
            if (prop != null && prop.properties().containsKey("facing")) {
                return prop.properties().get("facing");
            }
        }
        return null;
    }

    private static List<Prop> resolvedColumn(V4PineCitySurfacePlan.TileKind kind, int x, int z,
            Set<PrimaryTraderSite.Direction> sides, int variant) {
        // Parking tiles skip the bus-stop rule and always take the variant's two mirror bits.
        Orientation orientation = kind == V4PineCitySurfacePlan.TileKind.PARKING ? Orientation.ofVariant(variant)
                : orientation(kind, variant, sides);
        // Where the tile column sits in the authored grid or the parking layout.
        int[] cell = orientation.toDesign(x, z);
        int designX = cell[0];
        int designZ = cell[1];
        List<Prop> authored = switch (kind) {
            case PARK, PLAZA -> {
                Design design = design(kind, variant, sides);
                yield design == null ? List.of()
                        : design.columns().getOrDefault(key(designX, designZ), List.of());
            }
            // The bits above the two mirror bits hold the layout number that parkingVariantFor
            // wrote.
            case PARKING -> parkingProp(designX, designZ, sides, variant >>> 2);
            default -> List.of();
        };
        // A cell with nothing authored returns at once, skipping the orientation pass.
        if (authored.isEmpty()) {
            return List.of();
        }
        var resolved = new ArrayList<Prop>(authored.size());
        for (var prop : authored) {
            // Each prop's facing, side connections and axis are turned to match how its cell was
            // moved.
            resolved.add(prop == null ? null : orientation.apply(prop));
        }
        return resolved;
    }

    /** The parked car or litter at a parking tile cell; lots run north-south unless the street is east or west only. */
    static List<Prop> parkingProp(int x, int z, Set<PrimaryTraderSite.Direction> sides, int layout) {
        // The lot runs north-south when the tile borders a north or south street, or no street at
        // all; only tiles with nothing but east or west sides turn the layout.
        boolean northSouth = sides.contains(PrimaryTraderSite.Direction.NORTH)
                || sides.contains(PrimaryTraderSite.Direction.SOUTH) || sides.isEmpty();
        // With the lot turned, the tile's z reads the layout's x and the reverse, and the prop is
        // transposed to match. Example: a car half authored at layout (2, 6) facing west stands at
        // tile (6, 2) facing north.
        int layoutX = northSouth ? x : z;
        int layoutZ = northSouth ? z : x;
        // The layout is rebuilt from its seed on every call rather than stored.
        Prop prop = parkingLayout(layout).get(key(layoutX, layoutZ));
        return prop == null ? List.of() : List.of(northSouth ? prop : prop.transposed());
    }

    /** A parking tile's variant: the mirror bits from the older hash plus a layout number. */
    static int parkingVariantFor(String ownerId, int x, int z) {
        // A mix separate from variantFor's, with its own multipliers, supplies the layout bits.
        int hash = ownerId.hashCode() * 73244475 + x * 295559667 + z * 877351945;
        int mixed = (hash ^ hash >>> 16) * 2146121005;
        // The low two bits come from legacyVariantFor (0..3), plus 4 times a layout of 0..65,535,
        // so variant >>> 2 in resolvedColumn recovers the layout exactly. Example: mirror bits 3
        // with layout 10 give 43.
        return legacyVariantFor(ownerId, x, z) + MIRROR_COUNT * Math.floorMod(mixed ^ mixed >>> 15, PARKING_LAYOUTS);
    }

    /** Car models for each colour, with '%' in the front and rear ids replaced by the colour. */
    private static List<CarModel> coloured(String front, String rear, String... colours) {
        // Every '%' is replaced by the colour. Example: "discard%car_1" with "grey" gives
        // "discardgreycar_1", the id the junkyard design also uses. The returned list is
        // unmodifiable.
        var models = new ArrayList<CarModel>(colours.length);
        for (String colour : colours) {
            models.add(new CarModel(front.replace("%", colour), rear.replace("%", colour)));
        }
        return List.copyOf(models);
    }

    /** The parked cars and litter of one layout, seeded by the layout number. */
    static Map<Integer, Prop> parkingLayout(int layout) {
        // java.util.Random with a fixed seed, so a layout number always rebuilds the same lot.
        // Adding, removing or reordering any draw below changes every layout.
        Random random = new Random(0x9e3779b97f4a7c15L ^ layout);
        var props = new HashMap<Integer, Prop>();
        // The z rows of the three bays on each side of the lot.
        int[] rows = {2, 6, 10};
        // Shared by both sides, so across the whole lot at most one car in each row is shifted.
        boolean[] shifted = new boolean[rows.length];
        for (int side = 0; side < 2; side++) {
            boolean west = side == 0;
            // The x positions of a bay's two car halves, three blocks apart: 2 and 5 on the west
            // side, 13 and 10 on the east.
            int inner = west ? 2 : 13;
            int outer = west ? 5 : 10;
            PrimaryTraderSite.Direction facing = west ? PrimaryTraderSite.Direction.WEST
                    : PrimaryTraderSite.Direction.EAST;
            // One side in four gets a single lengthwise car instead of three bays.
            if (random.nextInt(4) == 0) {
                // One car parked lengthwise, with a single bay left beside it.
                int laneX = west ? 2 : 12;
                // The car covers z from start to start + 3, so either 1..4 or 5..8.
                int start = random.nextBoolean() ? 1 : 5;
                CarModel model = pickCar(random);
                boolean northward = random.nextBoolean();
                // The front and rear halves sit three blocks apart along z, each facing away from
                // the other. Example: a northward car from start 5 puts the front at z 5 facing
                // north and the rear at z 8 facing south.
                int frontZ = northward ? start : start + 3;
                int rearZ = northward ? start + 3 : start;
                props.put(key(laneX, frontZ), new Prop(model.front(),
                        northward ? PrimaryTraderSite.Direction.NORTH : PrimaryTraderSite.Direction.SOUTH));
                props.put(key(laneX, rearZ), new Prop(model.rear(),
                        northward ? PrimaryTraderSite.Direction.SOUTH : PrimaryTraderSite.Direction.NORTH));
                // The one remaining bay takes the row clear of the car, row 10 for a car from z 1
                // and row 2 for a car from z 5. It is passed the matching index into rows for the
                // shift flag.
                placeBay(random, props, west, inner, outer, facing, start == 1 ? 10 : 2, shifted,
                        start == 1 ? 2 : 0);
            } else {
                for (int row = 0; row < rows.length; row++) {
                    placeBay(random, props, west, inner, outer, facing, rows[row], shifted, row);
                }
            }
            if (!west) {
                // Placed on the east pass only, so each lot gets exactly one lamp, at (14, 14).
                props.put(key(14, 14), new Prop("parkstreetlights", PrimaryTraderSite.Direction.WEST,
                        LAMP_MAST_BLOCKS));
            }
            // One side in three gets one litter item on row 14: at x 1..4 on the west side, 10..12
            // on the east.
            if (random.nextInt(3) == 0) {
                props.put(key(west ? 1 + random.nextInt(4) : 10 + random.nextInt(3), 14),
                        PARKING_LITTER.get(random.nextInt(PARKING_LITTER.size())));
            }
        }
        // Keys are grid keys from key(); any cell left out stays empty.
        return props;
    }

    /** One parking bay: usually a car parked nose-in or reversed, otherwise empty with a chance of litter. */
    private static void placeBay(Random random, Map<Integer, Prop> props, boolean west, int inner, int outer,
            PrimaryTraderSite.Direction facing, int row, boolean[] shifted, int rowIndex) {
        // 30 bays in 100 stay empty, and a third of those get one litter item on the bay's row.
        if (random.nextInt(100) < 30) {
            if (random.nextInt(3) == 0) {
                props.put(key(west ? 1 + random.nextInt(4) : 11 + random.nextInt(4), row),
                        PARKING_LITTER.get(random.nextInt(PARKING_LITTER.size())));
            }
        } else {
            CarModel model = pickCar(random);
            int offset = 0;
            // At most one car per row sits one block off its bay.
            if (random.nextInt(5) == 0 && !shifted[rowIndex]) {
                shifted[rowIndex] = true;
                // The shift moves the car one block toward the middle of the lot: +1 on the west
                // side, -1 on the east.
                offset = west ? 1 : -1;
            }
            // Two cars in three park nose-in, with the front half at the inner x facing the lot's
            // edge and the rear at the outer x facing back; the rest are reversed.
            boolean noseIn = random.nextInt(3) != 0;
            int frontX = noseIn ? inner + offset : outer + offset;
            int rearX = noseIn ? outer + offset : inner + offset;
            PrimaryTraderSite.Direction opposite = facing == PrimaryTraderSite.Direction.WEST
                    ? PrimaryTraderSite.Direction.EAST : PrimaryTraderSite.Direction.WEST;
            props.put(key(frontX, row), new Prop(model.front(), noseIn ? facing : opposite));
            props.put(key(rearX, row), new Prop(model.rear(), noseIn ? opposite : facing));
        }
    }

    /** A weighted draw of a car family, then a uniform draw of its colour. */
    private static CarModel pickCar(Random random) {
        // Sum of all family weights, 25 for the shown table, so the roll below runs 0..24.
        int total = 0;
        for (CarFamily family : PARKED_CARS) {
            total += family.weight();
        }
        // Example: a roll of 12 passes the sedans (weight 6, leaving 6) and the jeeps (weight 4,
        // leaving 2); 2 < 3 then picks a van, and one of its colours is drawn uniformly.
        int roll = random.nextInt(total);
        for (CarFamily family : PARKED_CARS) {
            if (roll < family.weight()) {
                return family.colours().get(random.nextInt(family.colours().size()));
            }
            roll -= family.weight();
        }
        // Reached only when no family claims the roll.
        return PARKED_CARS.getFirst().colours().getFirst();
    }

    /**
     * Grid key x * 16 + z, unique for x and z in 0..15; Builder.build splits it back with / 16 and
     * % 16. Example: (3, 5) gives 53.
     */
    private static int key(int x, int z) {
        return x * 16 + z;
    }

    private static Prop p(String id, PrimaryTraderSite.Direction facing) {
        return new Prop(id, facing);
    }

    private static Prop p(String id) {
        // A plain block with no properties and no mast.
        return new Prop(id, Map.of(), 0);
    }

    /** A prop with block-state properties given as name/value pairs. */
    private static Prop p(String id, String... properties) {
        var map = new HashMap<String, String>();
        // Reads name/value pairs. An odd trailing name without a value is ignored, and a repeated
        // name keeps its last value.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        return new Prop(id, Map.copyOf(map), 0);
    }

    /** A parasol head on its pole blocks. */
    private static Prop[] parasol(String head) {
        // Two authored pole props and the head form one bottom-up column of three, all facing
        // south, so the head stands at height index 2.
        Prop[] props = new Prop[PARASOL_MAST_BLOCKS + 1];
        for (int i = 0; i < PARASOL_MAST_BLOCKS; i++) {
            props[i] = p(PARASOL_POLE, PrimaryTraderSite.Direction.SOUTH);
        }
        props[PARASOL_MAST_BLOCKS] = p(head, PrimaryTraderSite.Direction.SOUTH);
        return props;
    }

    private static Prop lamp(String id, PrimaryTraderSite.Direction facing) {
        // The mast count makes statesOf put four resolved pole blocks under the head.
        return new Prop(id, facing, LAMP_MAST_BLOCKS);
    }

    /** A design by its enum name, or null if there is none. */
    static Design namedDesign(boolean park, String name) {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which turns into
            // null here.
            return park ? PARK_DESIGNS.get(ParkDesign.valueOf(name)) : PLAZA_DESIGNS.get(PlazaDesign.valueOf(name));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<ParkDesign, Design> parkDesigns() {
        // EnumMap keyed by design, wrapped as unmodifiable at the end.
        var designs = new EnumMap<ParkDesign, Design>(ParkDesign.class);
        // Cross paving with benches facing the paths, two lamps, and scattered litter.
        designs.put(ParkDesign.CLASSIC_CROSS, new Builder().cross()
                .column(3, 5, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(12, 5, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(3, 10, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(12, 10, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(5, 5, lamp("parkstreetlights", PrimaryTraderSite.Direction.SOUTH))
                .column(9, 9, lamp("parkstreetlights", PrimaryTraderSite.Direction.NORTH))
                .column(10, 9, p("trashcan", PrimaryTraderSite.Direction.WEST))
                .column(1, 12, p("shopping_cart", PrimaryTraderSite.Direction.EAST))
                .column(13, 2, p("trashbag_2", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 2, p("pottedplant", PrimaryTraderSite.Direction.SOUTH))
                .build());

        Builder ring = new Builder();
        // A two-wide square ring: cells 3-4 and 11-12 on one axis, across 3..12 on the other,
        // painted in both orientations.
        for (int a = 3; a <= 12; a++) {
            for (int b : new int[] { 3, 4, 11, 12 }) {
                ring.ground(a, b, Ground.PAVING);
                ring.ground(b, a, Ground.PAVING);
            }
        }
        // Paths join each edge's midpoint to the ring, and the pool's footprint, 5..10, is paved
        // underneath.
        ring.rect(7, 0, 8, 2, Ground.PAVING).rect(7, 13, 8, 15, Ground.PAVING).rect(0, 7, 2, 8, Ground.PAVING)
                .rect(13, 7, 15, 8, Ground.PAVING).rect(5, 5, 10, 10, Ground.PAVING);
        // Stone-rimmed pool with a lantern pillar in the middle.
        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                boolean rim = x == 5 || x == 10 || z == 5 || z == 10;
                boolean centre = x >= 7 && x <= 8 && z >= 7 && z <= 8;
                if (rim) {
                    // Two cracked rim stones and one mossy one break up the plain stone bricks.
                    String brick = x == 5 && z == 7 || x == 10 && z == 9 ? "cracked_stone_bricks"
                            : x == 8 && z == 10 ? "mossy_stone_bricks" : "stone_bricks";
                    ring.column(x, z, p("minecraft:" + brick));
                } else if (centre) {
                    // Of the four two-high pillar columns, only (7, 7) gets a lantern; the others
                    // end in a null that statesOf trims.
                    boolean lit = x == 7 && z == 7;
                    ring.column(x, z, p("minecraft:chiseled_stone_bricks"), p("minecraft:chiseled_stone_bricks"),
                            lit ? p("minecraft:lantern", "hanging", "false") : null);
                } else {
                    // The remaining twelve cells of the 6x6 square hold water blocks placed as
                    // props.
                    ring.column(x, z, p("minecraft:water"));
                }
            }
        }
        ring.column(7, 3, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(8, 12, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(3, 8, p("parkbenches", PrimaryTraderSite.Direction.EAST))
                .column(12, 7, p("parkbenches", PrimaryTraderSite.Direction.WEST))
                .column(3, 3, lamp("parkstreetlights", PrimaryTraderSite.Direction.SOUTH))
                .column(12, 12, lamp("parkstreetlights", PrimaryTraderSite.Direction.NORTH))
                .column(12, 3, p("trashcan", PrimaryTraderSite.Direction.WEST))
                .column(4, 11, p("trashbag", PrimaryTraderSite.Direction.EAST))
                .column(1, 1, p("pottedplant", PrimaryTraderSite.Direction.SOUTH))
                .column(14, 14, p("pottedplant", PrimaryTraderSite.Direction.NORTH));
        designs.put(ParkDesign.RING, ring.build());

        // A sand pit from 4 to 11 with fence posts at its corners. On row 7, the fences at height
        // index 2 from x 5 to 9 form one bar, because build joins fence cells to fence neighbours
        // at the same height; trapdoor seats at ground level hang under chains at x 6 and 8. A
        // later column call at (11, 4) replaces the corner fence there.
        Builder playground = new Builder().rect(4, 4, 11, 11, Ground.SAND)
                .column(4, 4, p("minecraft:oak_fence"))
                .column(11, 4, p("minecraft:oak_fence"))
                .column(4, 11, p("minecraft:oak_fence"))
                .column(11, 11, p("minecraft:oak_fence"))
                .column(5, 7, p("minecraft:oak_fence"), p("minecraft:oak_fence"), p("minecraft:oak_fence"))
                .column(9, 7, p("minecraft:oak_fence"), p("minecraft:oak_fence"), p("minecraft:oak_fence"))
                .column(6, 7, p("minecraft:oak_trapdoor", "half", "top", "facing", "north"),
                        p("minecraft:iron_chain", "axis", "y"), p("minecraft:oak_fence"))
                .column(8, 7, p("minecraft:oak_trapdoor", "half", "top", "facing", "north"),
                        p("minecraft:iron_chain", "axis", "y"), p("minecraft:oak_fence"))
                .column(7, 7, null, null, p("minecraft:oak_fence"))
                .column(11, 5, p("minecraft:oak_planks"), p("minecraft:oak_planks"))
                .column(11, 4, p("minecraft:ladder", "facing", "north"), p("minecraft:ladder", "facing", "north"))
                .column(11, 6, null, p("minecraft:polished_andesite_stairs", "facing", "north", "half", "bottom"))
                .column(11, 7, p("minecraft:polished_andesite_stairs", "facing", "north", "half", "bottom"))
                .column(5, 10, p("minecraft:oak_fence"))
                .column(4, 10, p("minecraft:oak_slab", "type", "top"))
                .column(6, 10, p("minecraft:oak_slab", "type", "top"))
                .column(2, 7, p("bench", PrimaryTraderSite.Direction.EAST))
                .column(13, 8, p("bench", PrimaryTraderSite.Direction.WEST))
                .column(2, 12, p("trashcan", PrimaryTraderSite.Direction.EAST))
                .column(12, 2, p("stroller", PrimaryTraderSite.Direction.SOUTH))
                .column(8, 12, p("balloon", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 2, lamp("parkstreetlights", PrimaryTraderSite.Direction.SOUTH))
                .column(13, 13, lamp("parkstreetlights", PrimaryTraderSite.Direction.NORTH));
        designs.put(ParkDesign.PLAYGROUND, playground.build());

        Builder pond = new Builder();
        // Each row: z, first x, last x of open water.
        int[][] rows = { { 5, 7, 9 }, { 6, 6, 10 }, { 7, 5, 11 }, { 8, 5, 11 }, { 9, 6, 10 }, { 10, 7, 9 } };
        // Water is painted first, so the bank pass below can tell water cells from unpainted ones.
        for (int[] row : rows) {
            for (int x = row[1]; x <= row[2]; x++) {
                pond.ground(x, row[0], Ground.WATER);
            }
        }
        // Gravel bank around the water.
        for (int[] row : rows) {
            for (int x = row[1] - 1; x <= row[2] + 1; x++) {
                for (int z = row[0] - 1; z <= row[0] + 1; z++) {
                    // Only cells still unpainted become gravel, so the bank never covers water; it
                    // reaches one cell past each row's ends and into the rows above and below.
                    if (pond.ground.get(key(x, z)) == null) {
                        pond.ground(x, z, Ground.GRAVEL);
                    }
                }
            }
        }
        // These coarse dirt cells replace bank gravel under the two sugar cane columns at the
        // pond's west and east tips. The two slabs sit over open water at (8, 5) and (8, 6).
        pond.ground(4, 7, Ground.COARSE_DIRT).ground(12, 8, Ground.COARSE_DIRT)
                .column(4, 7, p("minecraft:sugar_cane"), p("minecraft:sugar_cane"))
                .column(12, 8, p("minecraft:sugar_cane"), p("minecraft:sugar_cane"))
                .column(8, 7, p("minecraft:lily_pad"))
                .column(6, 8, p("minecraft:lily_pad"))
                .column(9, 9, p("minecraft:lily_pad"))
                .column(8, 5, p("minecraft:oak_slab", "type", "bottom"))
                .column(8, 6, p("minecraft:oak_slab", "type", "bottom"))
                .column(7, 12, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(3, 9, p("bench", PrimaryTraderSite.Direction.EAST))
                .column(12, 12, lamp("parkstreetlights", PrimaryTraderSite.Direction.NORTH))
                .column(12, 3, p("trashcan", PrimaryTraderSite.Direction.WEST))
                .column(11, 12, p("minecraft:campfire", "lit", "false"))
                .column(12, 11, p("plasticchair", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 2, p("trashbag_2", PrimaryTraderSite.Direction.SOUTH));
        designs.put(ParkDesign.POND, pond.build());

        Builder allotment = new Builder();
        // Spruce fence on rows and columns 1 and 14, across 1..14, corners included.
        for (int a = 1; a <= 14; a++) {
            allotment.column(a, 1, p("minecraft:spruce_fence"));
            allotment.column(a, 14, p("minecraft:spruce_fence"));
            allotment.column(1, a, p("minecraft:spruce_fence"));
            allotment.column(14, a, p("minecraft:spruce_fence"));
        }
        // Replaces the fence cell at (7, 14); build lets the fences beside it join the gate.
        allotment.column(7, 14, p("minecraft:spruce_fence_gate", "facing", "south", "open", "true"));
        // Six crops used in turn; planted counts every left-column plant across all beds.
        Prop[] crops = { p("minecraft:sweet_berry_bush", "age", "3"), p("minecraft:bush"),
                p("minecraft:wildflowers", "flower_amount", "3"), p("minecraft:sweet_berry_bush", "age", "2"),
                p("minecraft:dead_bush"), p("minecraft:bush") };
        int planted = 0;
        for (int bedX : new int[] { 3, 7, 11 }) {
            allotment.rect(bedX, 4, bedX + 1, 9, Ground.COARSE_DIRT);
            for (int z = 4; z <= 9; z++) {
                // Example: in the bed at x 3, cell (3, 4) takes crops[0]; since 4 is even, (4, 4)
                // takes crops[(1 + 2) % 6], which is crops[3].
                allotment.column(bedX, z, crops[planted % crops.length]);
                planted++;
                if (z % 2 == 0) {
                    allotment.column(bedX + 1, z, crops[(planted + 2) % crops.length]);
                }
            }
        }
        // These later column calls replace the crop at (4, 8). The column at (7, 11) is two fences
        // under a carved pumpkin.
        allotment.column(4, 8, p("minecraft:pumpkin"))
                .column(12, 5, p("minecraft:melon"))
                .column(7, 11, p("minecraft:oak_fence"), p("minecraft:oak_fence"),
                        p("minecraft:carved_pumpkin", "facing", "south"))
                .column(13, 12, p("minecraft:composter", "level", "5"))
                .column(2, 12, p("minecraft:water_cauldron", "level", "3"))
                .column(13, 2, p("minecraft:barrel", "facing", "up"))
                .column(2, 2, p("minecraft:hay_block", "axis", "y"))
                .column(2, 13, p("woodencrate", PrimaryTraderSite.Direction.EAST))
                .column(12, 13, p("bucket", PrimaryTraderSite.Direction.NORTH));
        designs.put(ParkDesign.ALLOTMENT, allotment.build());

        // Court surface over 2..13 by 3..12, then boundary lines and a key box from x 5 to 10
        // reaching down to z 7.
        Builder basketball = new Builder().rect(2, 3, 13, 12, Ground.COURT);
        for (int x = 2; x <= 13; x++) {
            basketball.ground(x, 3, Ground.COURT_LINE).ground(x, 12, Ground.COURT_LINE);
        }
        for (int z = 3; z <= 12; z++) {
            basketball.ground(2, z, Ground.COURT_LINE).ground(13, z, Ground.COURT_LINE);
        }
        for (int z = 3; z <= 7; z++) {
            basketball.ground(5, z, Ground.COURT_LINE).ground(10, z, Ground.COURT_LINE);
        }
        for (int x = 5; x <= 10; x++) {
            basketball.ground(x, 7, Ground.COURT_LINE);
        }
        // The hoop stands on the north baseline with three pole blocks below it.
        basketball.column(7, 3, new Prop("basketballhoop", PrimaryTraderSite.Direction.SOUTH, HOOP_MAST_BLOCKS));
        // Wire mesh along the north and south edges, x 1..14, facing into the court.
        for (int x = 1; x <= 14; x++) {
            basketball.column(x, 0, p("wiremesh", PrimaryTraderSite.Direction.SOUTH));
            basketball.column(x, 15, p("wiremesh", PrimaryTraderSite.Direction.NORTH));
        }
        basketball.column(0, 7, p("bench", PrimaryTraderSite.Direction.EAST))
                .column(15, 8, p("bench", PrimaryTraderSite.Direction.WEST))
                .column(15, 13, p("trashcan", PrimaryTraderSite.Direction.WEST))
                .column(15, 2, lamp("parkstreetlights", PrimaryTraderSite.Direction.WEST))
                .column(0, 13, p("trafficcone_2"));
        designs.put(ParkDesign.BASKETBALL, basketball.build());

        // Props only, with no ground overrides, so the tile keeps its default ground.
        designs.put(ParkDesign.CAMP, new Builder()
                .column(3, 3, p("zcraft_decorations:campnice_1", PrimaryTraderSite.Direction.SOUTH))
                .column(12, 3, p("zcraft_decorations:campnice_3", PrimaryTraderSite.Direction.SOUTH))
                .column(7, 7, p("minecraft:campfire", "lit", "true", "facing", "north"))
                .column(6, 7, p("plasticchair", PrimaryTraderSite.Direction.EAST))
                .column(8, 7, p("plasticchair", PrimaryTraderSite.Direction.WEST))
                .column(7, 9, p("foldingchair", PrimaryTraderSite.Direction.NORTH))
                .column(5, 10, p("zcraft_decorations:firebarrol_2", PrimaryTraderSite.Direction.NORTH))
                .column(9, 11, p("zcraft_decorations:folding_table", PrimaryTraderSite.Direction.SOUTH))
                .column(9, 12, p("zcraft_decorations:foodandwater", PrimaryTraderSite.Direction.NORTH))
                .column(3, 8, p("woodencrate", PrimaryTraderSite.Direction.EAST))
                .column(12, 8, p("oildrum", PrimaryTraderSite.Direction.WEST))
                .column(7, 1, p("sandbag", PrimaryTraderSite.Direction.SOUTH))
                .column(7, 14, p("sandbag", PrimaryTraderSite.Direction.NORTH))
                .column(1, 13, p("hesco", PrimaryTraderSite.Direction.EAST))
                .column(12, 12, p("bodybag", PrimaryTraderSite.Direction.NORTH))
                .column(13, 10, p("knapsack", PrimaryTraderSite.Direction.WEST))
                .column(4, 7, p("luggage", PrimaryTraderSite.Direction.SOUTH))
                .column(10, 5, p("zcraft_decorations:cardbox_1", PrimaryTraderSite.Direction.SOUTH))
                .build());

        // No ground overrides here. Three x-axis logs lie end to end as one trunk, and one log
        // stands upright.
        designs.put(ParkDesign.MEADOW, new Builder()
                .column(5, 9, p("minecraft:spruce_log", "axis", "x"))
                .column(6, 9, p("minecraft:spruce_log", "axis", "x"))
                .column(7, 9, p("minecraft:spruce_log", "axis", "x"))
                .column(10, 4, p("minecraft:spruce_log", "axis", "y"))
                .column(11, 11, p("minecraft:mossy_cobblestone"))
                .column(12, 11, p("minecraft:cobblestone"))
                .column(12, 12, p("minecraft:mossy_cobblestone"))
                .column(2, 2, p("ironnetting", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 3, p("ironnetting", PrimaryTraderSite.Direction.SOUTH))
                .column(13, 6, p("trashbag", PrimaryTraderSite.Direction.WEST))
                .build());

        Builder ruin = new Builder();
        for (int x = 3; x <= 12; x++) {
            for (int z = 4; z <= 11; z++) {
                // The floor variant comes from 3x + 7z: a multiple of 5 is mossy, otherwise a
                // remainder of 1 by 3 is cracked. Example: (5, 5) gives 50, mossy; (3, 4) gives
                // 37, cracked; (3, 5) gives 44, plain.
                int mix = x * 3 + z * 7;
                ruin.ground(x, z, mix % 5 == 0 ? Ground.RUIN_FLOOR_MOSSY
                        : mix % 3 == 1 ? Ground.RUIN_FLOOR_CRACKED : Ground.RUIN_FLOOR);
            }
        }
        // These ground spots come after the floor loop and replace it. Each of the four corner
        // pillars puts a wall on a brick block; with no wall neighbour at that height, build gives
        // the wall no side connections and a raised post.
        ruin.ground(4, 6, Ground.RUBBLE).ground(9, 9, Ground.RUBBLE).ground(11, 5, Ground.RUBBLE)
                .ground(2, 7, Ground.GRAVEL).ground(13, 10, Ground.GRAVEL).ground(8, 12, Ground.GRAVEL)
                .column(3, 4, p("minecraft:stone_bricks"), p("minecraft:stone_brick_wall"))
                .column(12, 4, p("minecraft:stone_bricks"), p("minecraft:stone_brick_wall"))
                .column(3, 11, p("minecraft:stone_bricks"), p("minecraft:stone_brick_wall"))
                .column(12, 11, p("minecraft:stone_bricks"), p("minecraft:stone_brick_wall"))
                .column(5, 4, p("minecraft:stone_bricks"))
                .column(6, 4, p("minecraft:mossy_stone_bricks"))
                .column(12, 7, p("minecraft:cracked_stone_bricks"))
                .column(12, 8, p("minecraft:stone_bricks"))
                .column(8, 11, p("minecraft:stone_bricks"))
                .column(9, 11, p("minecraft:cracked_stone_bricks"))
                .column(3, 8, p("minecraft:mossy_stone_bricks"))
                .column(6, 7, p("minecraft:dark_oak_log", "axis", "x"))
                .column(7, 7, p("minecraft:dark_oak_log", "axis", "x"))
                .column(10, 8, p("minecraft:dark_oak_log", "axis", "z"))
                .column(4, 5, p("minecraft:cobweb"))
                .column(7, 9, p("minecraft:moss_carpet"))
                .column(10, 6, p("minecraft:moss_carpet"))
                .column(5, 5, p("remains_1", PrimaryTraderSite.Direction.SOUTH))
                .column(5, 9, p("carton", PrimaryTraderSite.Direction.NORTH));
        designs.put(ParkDesign.RUIN, ruin.build());

        // Coarse dirt and gravel patches lie under the wrecked cars, drums and crates.
        Builder junkyard = new Builder().rect(2, 4, 7, 6, Ground.COARSE_DIRT)
                .rect(10, 7, 12, 12, Ground.COARSE_DIRT)
                .rect(6, 11, 9, 13, Ground.GRAVEL)
                .column(6, 5, p("discardgreycar_1", PrimaryTraderSite.Direction.EAST))
                .column(3, 5, p("discardgreystationwagon", PrimaryTraderSite.Direction.WEST))
                .column(11, 8, p("discardwhitecar_1", PrimaryTraderSite.Direction.NORTH))
                .column(11, 11, p("discardwhitestationwagon", PrimaryTraderSite.Direction.SOUTH))
                .column(12, 3, p("woodenpallets", PrimaryTraderSite.Direction.SOUTH))
                .column(3, 12, p("oildrum", PrimaryTraderSite.Direction.EAST))
                .column(4, 12, p("oildrum", PrimaryTraderSite.Direction.EAST))
                .column(3, 13, p("oildrum", PrimaryTraderSite.Direction.EAST))
                .column(13, 7, p("oiltank", PrimaryTraderSite.Direction.WEST))
                .column(8, 2, p("woodencrate", PrimaryTraderSite.Direction.SOUTH))
                .column(7, 9, p("trafficcone_2"))
                .column(8, 7, p("motorcycle_2", PrimaryTraderSite.Direction.EAST))
                .column(10, 13, p("toolbox", PrimaryTraderSite.Direction.NORTH));
        // Wire mesh down the west edge, z 2..13, facing east.
        for (int z = 2; z <= 13; z++) {
            junkyard.column(0, z, p("wiremesh", PrimaryTraderSite.Direction.EAST));
        }
        junkyard.column(14, 14, lamp("parkstreetlights", PrimaryTraderSite.Direction.NORTH));
        designs.put(ParkDesign.JUNKYARD, junkyard.build());

        // Runoff over 2..12 by 1..15, with the court over 4..10 by 2..14 painted on top, then the
        // lines.
        Builder tennis = new Builder().rect(2, 1, 12, 15, Ground.TENNIS_RUNOFF)
                .rect(4, 2, 10, 14, Ground.TENNIS_COURT);
        for (int x = 4; x <= 10; x++) {
            tennis.ground(x, 2, Ground.COURT_LINE).ground(x, 14, Ground.COURT_LINE);
        }
        for (int z = 2; z <= 14; z++) {
            tennis.ground(4, z, Ground.COURT_LINE).ground(10, z, Ground.COURT_LINE);
        }
        for (int x = 5; x <= 9; x++) {
            tennis.ground(x, 5, Ground.COURT_LINE).ground(x, 11, Ground.COURT_LINE);
        }
        for (int z = 5; z <= 11; z++) {
            tennis.ground(7, z, Ground.COURT_LINE);
        }
        // Net posts and net.
        tennis.column(3, 8, p("minecraft:polished_deepslate_wall"))
                .column(11, 8, p("minecraft:polished_deepslate_wall"));
        // Iron bars count as panes, and walls accept panes, so build joins the net to both
        // deepslate wall posts.
        for (int x = 4; x <= 10; x++) {
            tennis.column(x, 8, p("minecraft:iron_bars"));
        }
        // Surrounding fence, open beside the umpire chair.
        for (int x = 1; x <= 13; x++) {
            // The north fence is two bars high along x 1..13.
            tennis.column(x, 0, p("minecraft:iron_bars"), p("minecraft:iron_bars"));
        }
        for (int z = 1; z <= 15; z++) {
            // The west fence at x 1 and the east fence at x 13 run over z 1..15. Both skip z 8;
            // the east fence also skips z 7 and 9.
            if (z != 8) {
                tennis.column(1, z, p("minecraft:iron_bars"));
                if (z != 7 && z != 9) {
                    tennis.column(13, z, p("minecraft:iron_bars"));
                }
            }
        }
        // Closes the west side again at z 8, so only the east fence keeps its gap, z 7 to 9,
        // around the stairs at (13, 8).
        tennis.column(1, 8, p("minecraft:iron_bars"));
        // The umpire chair is a folding chair on spruce planks beside the net post, next to the
        // west-facing stair.
        tennis.column(12, 8, p("minecraft:spruce_planks"), p("foldingchair", PrimaryTraderSite.Direction.WEST))
                .column(13, 8, p("minecraft:spruce_stairs", "facing", "west", "half", "bottom", "shape", "straight"))
                .column(14, 6, p("bench", PrimaryTraderSite.Direction.WEST))
                .column(14, 10, p("trashcan", PrimaryTraderSite.Direction.WEST))
                .column(14, 1, lamp("parkstreetlights", PrimaryTraderSite.Direction.WEST))
                .column(14, 15, lamp("parkstreetlights", PrimaryTraderSite.Direction.WEST))
                .column(3, 13, p("minecraft:moss_carpet"))
                .column(11, 3, p("minecraft:moss_carpet"))
                .column(8, 15, p("trashbag", PrimaryTraderSite.Direction.NORTH))
                .column(0, 9, p("trafficcone_2"));
        designs.put(ParkDesign.TENNIS, tennis.build());
        // Returned read-only, so no caller can change the shared table.
        return Collections.unmodifiableMap(designs);
    }

    private static Map<PlazaDesign, Design> plazaDesigns() {
        var designs = new EnumMap<PlazaDesign, Design>(PlazaDesign.class);
        // Props only, with no ground overrides.
        designs.put(PlazaDesign.CLASSIC, new Builder()
                .column(2, 2, p("pottedplant", PrimaryTraderSite.Direction.SOUTH))
                .column(13, 2, p("pottedplant", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 13, p("pottedplant", PrimaryTraderSite.Direction.NORTH))
                .column(13, 13, p("pottedplant", PrimaryTraderSite.Direction.NORTH))
                .column(7, 3, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(7, 12, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(3, 7, lamp("streetlamp_1", PrimaryTraderSite.Direction.EAST))
                .column(12, 7, lamp("streetlamp_1", PrimaryTraderSite.Direction.WEST))
                .column(1, 7, p("publictelephone", PrimaryTraderSite.Direction.EAST))
                .column(14, 8, p("atm", PrimaryTraderSite.Direction.WEST))
                .column(8, 9, p("caution_wet_floor", PrimaryTraderSite.Direction.SOUTH))
                .column(6, 6, p("newspaper", PrimaryTraderSite.Direction.EAST))
                .column(12, 12, p("trashcan_4", PrimaryTraderSite.Direction.NORTH))
                .build());

        Builder fountain = new Builder();
        // A 5x5 basin: a stone-brick rim, water inside, and a two-high chiseled pillar with a
        // lantern at its centre (8, 8).
        for (int x = 6; x <= 10; x++) {
            for (int z = 6; z <= 10; z++) {
                if (x == 6 || x == 10 || z == 6 || z == 10) {
                    fountain.column(x, z, p("minecraft:stone_bricks"));
                } else if (x == 8 && z == 8) {
                    fountain.column(x, z, p("minecraft:chiseled_stone_bricks"), p("minecraft:chiseled_stone_bricks"),
                            p("minecraft:lantern", "hanging", "false"));
                } else {
                    fountain.column(x, z, p("minecraft:water"));
                }
            }
        }
        fountain.column(8, 3, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(8, 13, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(3, 8, p("parkbenches", PrimaryTraderSite.Direction.EAST))
                .column(13, 8, p("parkbenches", PrimaryTraderSite.Direction.WEST))
                .column(2, 2, lamp("streetlamp_1", PrimaryTraderSite.Direction.SOUTH))
                .column(13, 13, lamp("streetlamp_1", PrimaryTraderSite.Direction.NORTH))
                .column(13, 2, p("pottedplant", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 13, p("pottedplant", PrimaryTraderSite.Direction.NORTH))
                .column(12, 5, p("trashcan", PrimaryTraderSite.Direction.WEST))
                .column(4, 11, p("newspaper", PrimaryTraderSite.Direction.EAST));
        designs.put(PlazaDesign.FOUNTAIN, fountain.build());

        // Each parasol column is three props, two poles and a head, so the heads stand at height
        // index 2.
        designs.put(PlazaDesign.MARKET, new Builder()
                .column(3, 2, p("foodstand_2", PrimaryTraderSite.Direction.SOUTH))
                .column(7, 2, p("foodstand_2", PrimaryTraderSite.Direction.SOUTH))
                .column(11, 2, p("foodstand_2", PrimaryTraderSite.Direction.SOUTH))
                .column(4, 9, parasol("parasol_1"))
                .column(11, 9, parasol("parasol_3"))
                .column(4, 11, p("plasticchair", PrimaryTraderSite.Direction.NORTH))
                .column(11, 11, p("plasticchair", PrimaryTraderSite.Direction.NORTH))
                .column(2, 9, p("plasticchair", PrimaryTraderSite.Direction.EAST))
                .column(13, 9, p("plasticchair", PrimaryTraderSite.Direction.WEST))
                .column(7, 13, p("shopping_cart", PrimaryTraderSite.Direction.EAST))
                .column(14, 14, p("trashcan", PrimaryTraderSite.Direction.NORTH))
                .column(1, 14, p("woodencrate", PrimaryTraderSite.Direction.EAST))
                .column(1, 13, p("woodencrate", PrimaryTraderSite.Direction.EAST))
                .column(1, 6, lamp("streetlamp_1", PrimaryTraderSite.Direction.EAST))
                .column(14, 6, lamp("streetlamp_1", PrimaryTraderSite.Direction.WEST))
                .column(7, 7, p("trashbag_2", PrimaryTraderSite.Direction.SOUTH))
                .build());

        Builder busStop = new Builder();
        // Prop records are immutable, so one instance can fill many cells; build puts connected
        // copies in the wall and pane cells.
        Prop wall = p("minecraft:deepslate_brick_wall");
        Prop roof = p("minecraft:deepslate_brick_slab", "type", "bottom");
        Prop glass = p("minecraft:glass_pane");
        // Shelter: wall posts at the ends, glazed back and sides, slab roof, bench inside.
        for (int x = 4; x <= 11; x++) {
            boolean end = x == 4 || x == 11;
            // Front row z 1: wall posts three high at the ends only, open between them, with a
            // roof slab at height index 3 over every x.
            busStop.column(x, 1, end ? wall : null, end ? wall : null, end ? wall : null, roof);
            // Middle row z 2: glass at the ends and a north-facing bench on the ground at x 6..9.
            busStop.column(x, 2,
                    end ? glass : x >= 6 && x <= 9 ? p("bench", PrimaryTraderSite.Direction.NORTH) : null,
                    end ? glass : null, end ? glass : null, roof);
            // Back row z 3: glass three high between the end posts.
            busStop.column(x, 3, end ? wall : glass, end ? wall : glass, end ? wall : glass, roof);
        }
        // The sign pole is authored as plain props, so the board stands at height index 2 on two
        // poles.
        Prop pole = p("roadsignpole", PrimaryTraderSite.Direction.EAST);
        // The vending machine column starts with an empty cell, which statesOf keeps, so the
        // machine sits at height index 1.
        busStop.column(13, 1, pole, pole, p("bus_stop_board", PrimaryTraderSite.Direction.EAST))
                .column(3, 1, p("trashcan", PrimaryTraderSite.Direction.NORTH))
                .column(13, 6, null, p("vendingmachine", PrimaryTraderSite.Direction.WEST))
                .column(12, 2, p("mailbox_1", PrimaryTraderSite.Direction.EAST))
                .column(7, 12, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(2, 7, lamp("streetlamp_1", PrimaryTraderSite.Direction.EAST))
                .column(12, 12, lamp("streetlamp_1", PrimaryTraderSite.Direction.NORTH))
                .column(9, 8, p("newspaper", PrimaryTraderSite.Direction.WEST))
                .column(13, 13, p("pottedplant", PrimaryTraderSite.Direction.NORTH))
                .column(3, 5, p("trashbag", PrimaryTraderSite.Direction.EAST));
        designs.put(PlazaDesign.BUS_STOP, busStop.build());

        Builder memorial = new Builder();
        // A 4x4 plinth: a two-high brick core at 7..8, with bottom slabs around it.
        for (int x = 6; x <= 9; x++) {
            for (int z = 6; z <= 9; z++) {
                if (x >= 7 && x <= 8 && z >= 7 && z <= 8) {
                    memorial.column(x, z, p("minecraft:stone_bricks"), p("minecraft:stone_bricks"));
                } else {
                    memorial.column(x, z, p("minecraft:stone_brick_slab", "type", "bottom"));
                }
            }
        }
        // Replaces the core column at (7, 7) with one topped by a full water cauldron.
        memorial.column(7, 7, p("minecraft:stone_bricks"), p("minecraft:stone_bricks"),
                        p("minecraft:water_cauldron", "level", "3"))
                .column(5, 5, p("minecraft:candle", "candles", "3", "lit", "true"))
                .column(10, 10, p("minecraft:candle", "candles", "2", "lit", "true"))
                .column(5, 10, p("pottedplant", PrimaryTraderSite.Direction.NORTH))
                .column(10, 5, p("pottedplant", PrimaryTraderSite.Direction.SOUTH))
                .column(7, 2, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(8, 13, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(2, 8, p("parkbenches", PrimaryTraderSite.Direction.EAST))
                .column(13, 7, p("parkbenches", PrimaryTraderSite.Direction.WEST))
                .column(2, 2, lamp("streetlamp_1", PrimaryTraderSite.Direction.SOUTH))
                .column(13, 13, lamp("streetlamp_1", PrimaryTraderSite.Direction.NORTH))
                .column(13, 2, p("trashcan", PrimaryTraderSite.Direction.SOUTH))
                .column(2, 13, p("missingpersonnotice", PrimaryTraderSite.Direction.EAST));
        designs.put(PlazaDesign.MEMORIAL, memorial.build());

        Builder garden = new Builder();
        // North-west corners of the 4x4 raised beds.
        int[][] beds = { { 1, 1 }, { 11, 1 }, { 1, 11 }, { 11, 11 }, { 6, 6 } };
        // The four corner beds pick plants by (bed + x + z) mod 4; the centre bed alternates the
        // two azaleas by the parity of x + z.
        String[] plants = { "minecraft:azalea", "minecraft:flowering_azalea", "minecraft:fern",
                "minecraft:sweet_berry_bush" };
        for (int bed = 0; bed < beds.length; bed++) {
            int x0 = beds[bed][0];
            int z0 = beds[bed][1];
            for (int x = x0; x <= x0 + 3; x++) {
                for (int z = z0; z <= z0 + 3; z++) {
                    // The 4x4 rim gets mossy slabs, and the 2x2 inside gets coarse dirt with a
                    // plant. Example: in bed 0 at (1, 1), cell (2, 2) gives (0 + 4) % 4 = 0, an
                    // azalea, and (2, 3) gives a flowering azalea.
                    if (x == x0 || x == x0 + 3 || z == z0 || z == z0 + 3) {
                        garden.column(x, z, p("minecraft:mossy_stone_brick_slab", "type", "bottom"));
                    } else {
                        garden.ground(x, z, Ground.COARSE_DIRT);
                        garden.column(x, z,
                                p(bed == 4 ? plants[(x + z) % 2 == 0 ? 1 : 0] : plants[(bed + x + z) % plants.length]));
                    }
                }
            }
        }
        // Benches, lamps and litter fill the paths between the beds.
        garden.column(7, 3, p("parkbenches", PrimaryTraderSite.Direction.SOUTH))
                .column(8, 12, p("parkbenches", PrimaryTraderSite.Direction.NORTH))
                .column(3, 8, p("parkbenches", PrimaryTraderSite.Direction.EAST))
                .column(12, 7, p("parkbenches", PrimaryTraderSite.Direction.WEST))
                .column(4, 4, lamp("streetlamp_1", PrimaryTraderSite.Direction.SOUTH))
                .column(11, 11, lamp("streetlamp_1", PrimaryTraderSite.Direction.NORTH))
                .column(3, 6, p("trashcan", PrimaryTraderSite.Direction.EAST))
                .column(5, 1, p("missingpersonnotice", PrimaryTraderSite.Direction.NORTH))
                .column(13, 9, p("newspaper", PrimaryTraderSite.Direction.WEST))
                .column(10, 14, p("trashbag", PrimaryTraderSite.Direction.NORTH));
        designs.put(PlazaDesign.POCKET_GARDEN, garden.build());
        return Collections.unmodifiableMap(designs);
    }

    /** A family of parked cars: its draw weight and its colour variants. */
    record CarFamily(int weight, List<CarModel> colours) {}

    /** A car as its two halves: front faces the drawn heading, rear the other way. */
    record CarModel(String front, String rear) {}

    /** One authored design: ground overrides and prop columns, keyed by grid cell. */
    record Design(Map<Integer, Ground> ground, Map<Integer, List<Prop>> columns) {
        /**
         * The compact constructor copies both maps to immutable ones. Map.copyOf rejects null keys
         * and values, while the column lists themselves may hold null cells.
         */
        Design {
            ground = Map.copyOf(ground);
            columns = Map.copyOf(columns);
        }
    }

    /**
     * Ground materials a design can paint on a cell; nothing in this class turns them into blocks.
     */
    enum Ground {
        PAVING, WATER, SAND, GRAVEL, COARSE_DIRT,
        COURT, COURT_LINE,
        RUIN_FLOOR, RUIN_FLOOR_CRACKED, RUIN_FLOOR_MOSSY, RUBBLE,
        MUD, TENNIS_COURT, TENNIS_RUNOFF
    }

    /**
     * How a design grid maps onto a tile: an optional transpose followed by optional mirrors along
     * X and Z.
     */
    record Orientation(boolean transpose, boolean mirrorX, boolean mirrorZ) {
        /** Bit 0 mirrors X, bit 1 mirrors Z. */
        static Orientation ofVariant(int variant) {
            // Never transposes, and bits above the lowest two are ignored here. Example: variant
            // 182 has low bits 2, so it mirrors Z only.
            return new Orientation(false, (variant & 1) != 0, (variant & 2) != 0);
        }

        /**
         * Turns the bus-stop design, whose shelter is authored along the north edge at z 1..3, to
         * face the given street side; flipped mirrors it along that street. WEST transposes, so
         * design z becomes tile x. EAST also mirrors X first, so design z 1 lands at tile x 14.
         */
        static Orientation facing(PrimaryTraderSite.Direction side, boolean flipped) {
            return switch (side) {
                case NORTH -> new Orientation(false, flipped, false);
                case SOUTH -> new Orientation(false, flipped, true);
                case WEST -> new Orientation(true, false, flipped);
                case EAST -> new Orientation(true, true, flipped);
            };
        }

        /**
         * Maps a tile cell to its authored cell: the mirrors act on tile coordinates first, then
         * the transpose swaps them. Example: with transpose and mirrorX, tile (14, 3) reads design
         * (3, 1).
         */
        int[] toDesign(int x, int z) {
            int mappedX = mirrorX ? 15 - x : x;
            int mappedZ = mirrorZ ? 15 - z : z;
            return transpose ? new int[] { mappedZ, mappedX } : new int[] { mappedX, mappedZ };
        }

        /**
         * Turns a prop the opposite way round from toDesign, transpose first and mirrors after,
         * because toDesign maps tile to design while this maps an authored facing onto the tile.
         */
        Prop apply(Prop prop) {
            var turned = transpose ? prop.transposed() : prop;
            turned = mirrorX ? turned.mirroredEastWest() : turned;
            return mirrorZ ? turned.mirroredNorthSouth() : turned;
        }
    }

    /**
     * The weights add up to 15, the length of PARK_SEQUENCE, and each design's weight equals how
     * often it appears there; MEADOW, for example, appears three times.
     */
    enum ParkDesign {
        /** Paved cross with benches, lamps and loose litter. */
        CLASSIC_CROSS(2),
        /** A paved ring around a stone-rimmed pool with a lantern pillar. */
        RING(2),
        /** Sandpit with a play frame, benches and lamps. */
        PLAYGROUND(1),
        /** An irregular pond with a gravel bank, reeds and lily pads. */
        POND(1),
        /** Fenced plot beds with a scarecrow and farm clutter. */
        ALLOTMENT(1),
        /** Lined court with a hoop, fenced by wire mesh. */
        BASKETBALL(1),
        /** A survivors' camp around a campfire. */
        CAMP(1),
        /** Open grass with a few logs and stones. */
        MEADOW(3),
        /** Broken walls on a cracked, mossy floor. */
        RUIN(1),
        /** Wrecked cars, drums and crates behind wire mesh. */
        JUNKYARD(1),
        /** Tennis court with a net, fencing and an umpire chair. */
        TENNIS(1);

        final int weight;
        /**
         * Sum of the weights, computed once as the enum initialises; 15 for the shown values.
         */
        static final int TOTAL_WEIGHT = java.util.Arrays.stream(values())
                .mapToInt(design -> design.weight).sum();

        ParkDesign(int weight) {
            this.weight = weight;
        }

        /**
         * Weighted pick: the slot wraps into 0..TOTAL_WEIGHT - 1, and each design claims as many
         * values as its weight, in declaration order. Example: slot 5 passes CLASSIC_CROSS (2),
         * RING (2) and PLAYGROUND (1), landing on POND; slot -1 wraps to 14, which is TENNIS.
         */
        static ParkDesign forSlot(int slot) {
            int remaining = Math.floorMod(slot, TOTAL_WEIGHT);
            for (var design : values()) {
                if (remaining < design.weight) {
                    return design;
                }
                remaining -= design.weight;
            }
            // Reached only if the loop claims no value.
            return CLASSIC_CROSS;
        }
    }

    enum PlazaDesign {
        /** Plants, benches, lamps and street furniture. */
        CLASSIC(4),
        /** A stone fountain with a lantern, ringed by benches. */
        FOUNTAIN(4),
        /** Food stands, parasols and chairs. */
        MARKET(3),
        /** A glazed shelter with a bench and a stop sign, turned to face a street. */
        BUS_STOP(2),
        /** A brick plinth with candles, surrounded by benches. */
        MEMORIAL(2),
        /** Five raised planting beds with benches and lamps. */
        POCKET_GARDEN(2);

        final int weight;
        /**
         * 17 for the shown values.
         */
        static final int TOTAL_WEIGHT = java.util.Arrays.stream(values())
                .mapToInt(design -> design.weight).sum();

        PlazaDesign(int weight) {
            this.weight = weight;
        }

        /**
         * Same weighted walk as ParkDesign.forSlot. Example: slot 9 passes CLASSIC (4) and
         * FOUNTAIN (4) and lands on MARKET with 1 left; slot 17 wraps to 0, CLASSIC.
         */
        static PlazaDesign forSlot(int slot) {
            int remaining = Math.floorMod(slot, TOTAL_WEIGHT);
            for (var design : values()) {
                if (remaining < design.weight) {
                    return design;
                }
                remaining -= design.weight;
            }
            return CLASSIC;
        }
    }

    /**
     * A block id with its block-state properties as strings, plus mast, the number of pole blocks
     * that statesOf puts under it.
     */
    record Prop(String id, Map<String, String> properties, int mast) {
        Prop(String id, PrimaryTraderSite.Direction facing) {
            this(id, facing, 0);
        }

        Prop(String id, PrimaryTraderSite.Direction facing, int mast) {
            // The facing enum's name is lowercased with Locale.ROOT, so NORTH becomes "north"
            // whatever the default locale; a null facing gives no properties.
            this(id, facing == null ? Map.of() : Map.of("facing", facing.name().toLowerCase(Locale.ROOT)), mast);
        }

        BlockState state() {
            // The id goes through B7Lampen.name, gets DEFAULT_NAMESPACE if it still has no colon,
            // then goes through Catalog211Remap.blockId and ResourceLocation.tryParse, which
            // returns null for a malformed id.
            var location = ResourceLocation.tryParse(Catalog211Remap.blockId(
                    B7Lampen.name(id).indexOf(':') >= 0 ? B7Lampen.name(id) : DEFAULT_NAMESPACE + ":" + B7Lampen.name(id)));
            if (location == null) {
                return null;
            }
            // An id the block registry does not know yields null rather than a fallback block.
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(location);
            if (block.isEmpty()) {
                return null;
            }
            BlockState state = block.get().defaultBlockState();
            // Air counts as nothing to place, so statesOf treats it as a failed prop.
            if (state.isAir()) {
                return null;
            }
            // Properties go through B7Lampen.props first; names the block does not define are
            // skipped.
            for (var entry : B7Lampen.props(properties, id).entrySet()) {
                var property = block.get().getStateDefinition().getProperty(entry.getKey());
                if (property != null) {
                    state = with(state, property, entry.getValue());
                }
            }
            // Waterloggable blocks are set dry unless the properties set waterlogged themselves.
            if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                    && !B7Lampen.props(properties, id).containsKey("waterlogged")) {
                state = state.setValue(BlockStateProperties.WATERLOGGED, false);
            }
            return state;
        }

        private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property,
                String value) {
            // The generic bound lets the parsed value match the property's type for setValue; a
            // value the property cannot parse leaves the state as it was.
            return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
        }

        /** Left-right mirror: east and west swap in the facing and in side properties. */
        Prop mirroredEastWest() {
            return remapped(Map.of("east", "west", "west", "east"), false);
        }

        Prop mirroredNorthSouth() {
            // North and south swap; east and west are kept.
            return remapped(Map.of("north", "south", "south", "north"), false);
        }

        Prop transposed() {
            // Reflects across the diagonal: north and west swap, south and east swap, and an x
            // axis becomes z.
            return remapped(Map.of("north", "west", "west", "north", "south", "east", "east", "south"), true);
        }

        // Renames the facing and the side properties by the given substitutions; a transpose also
        // swaps an x/z axis.
        private Prop remapped(Map<String, String> substitutions, boolean axisTrades) {
            // Starts from a copy, so properties outside the substitutions, such as half or type,
            // carry over.
            var result = new HashMap<>(properties);
            String facing = properties.get("facing");
            if (facing != null && substitutions.containsKey(facing)) {
                result.put("facing", substitutions.get(facing));
            }
            // Side properties trade values along each pair. The maps list both directions of every
            // pair, so both sides are exchanged when both are present, which build ensures for
            // walls, panes and fences by setting all four.
            for (var entry : substitutions.entrySet()) {
                String value = properties.get(entry.getKey());
                if (value != null) {
                    result.put(entry.getValue(), value);
                }
            }
            String axis = properties.get("axis");
            if (axisTrades && axis != null) {
                // A y axis, or any other value, is kept.
                result.put("axis", axis.equals("x") ? "z" : axis.equals("z") ? "x" : axis);
            }
            // When nothing changed, this same record is returned, so props without turnable
            // properties are reused as they are.
            return result.equals(properties) ? this : new Prop(id, Map.copyOf(result), mast);
        }
    }

    /**
     * A tile handed to assignVariants: its position, its kind, the owner id hashed into its
     * variant, and the street sides that can turn a bus stop.
     */
    record PublicTile(int x, int z, V4PineCitySurfacePlan.TileKind kind, String ownerId,
            Set<PrimaryTraderSite.Direction> sides) {}

    /**
     * A mutable collector for one design; every call overwrites the cells it names, so later calls
     * win.
     */
    private static final class Builder {
        private final Map<Integer, Ground> ground = new HashMap<>();
        private final Map<Integer, List<Prop>> columns = new HashMap<>();

        Builder ground(int x, int z, Ground material) {
            ground.put(key(x, z), material);
            return this;
        }

        /**
         * Inclusive on both corners. Example: rect(2, 3, 13, 12, ...) paints 12 by 10 cells.
         */
        Builder rect(int x0, int z0, int x1, int z1, Ground material) {
            for (int a = x0; a <= x1; a++) {
                for (int b = z0; b <= z1; b++) {
                    ground(a, b, material);
                }
            }
            return this;
        }

        /** Plus-arms reaching every edge through the tile's middle rows (6-8). */
        Builder cross() {
            for (int a = 0; a < 16; a++) {
                for (int b = 6; b <= 8; b++) {
                    ground(a, b, Ground.PAVING);
                    ground(b, a, Ground.PAVING);
                }
            }
            return this;
        }

        /**
         * Stores the props bottom first as an unmodifiable list, replacing any column already at
         * the cell. Null entries are empty cells that keep the props above them at their heights.
         */
        Builder column(int x, int z, Prop... props) {
            var column = new ArrayList<Prop>(props.length);
            Collections.addAll(column, props);
            columns.put(key(x, z), Collections.unmodifiableList(column));
            return this;
        }

        /**
         * Resolves connecting blocks against their grid neighbours at the same height: walls get
         * their side heights and post, panes and fences their four connections.
         */
        Design build() {
            // The authored columns stay untouched, so joins sees the authored ids whatever order
            // the columns are resolved in.
            var built = new HashMap<Integer, List<Prop>>();
            for (var slot : columns.entrySet()) {
                // Splits the grid key back into x and z, which works because keys are built from x
                // and z in 0..15.
                int x = slot.getKey() / 16;
                int z = slot.getKey() % 16;
                var column = new ArrayList<>(slot.getValue());
                // Walks top down, so the block above a wall is resolved before the wall reads that
                // block's tall sides and post.
                for (int i = column.size() - 1; i >= 0; i--) {
                    var prop = column.get(i);
                    if (prop == null) {
                        continue;
                    }
                    Kind kind = kind(prop.id());
                    if (kind == Kind.WALL) {
                        // The cell above, or null at the top of the column.
                        column.set(i, wall(prop, x, z, i, i + 1 < column.size() ? column.get(i + 1) : null));
                    } else if (kind == Kind.PANE || kind == Kind.FENCE) {
                        var result = new HashMap<>(prop.properties());
                        // A connection looks only at the neighbour's cell at the same height i;
                        // north is z - 1 and west is x - 1.
                        result.put("north", Boolean.toString(joins(kind, x, z - 1, i)));
                        result.put("south", Boolean.toString(joins(kind, x, z + 1, i)));
                        result.put("west", Boolean.toString(joins(kind, x - 1, z, i)));
                        result.put("east", Boolean.toString(joins(kind, x + 1, z, i)));
                        column.set(i, new Prop(prop.id(), Map.copyOf(result), prop.mast()));
                    }
                }
                built.put(slot.getKey(), Collections.unmodifiableList(column));
            }
            // The ground map is handed over as it stands; Design's constructor copies both maps.
            return new Design(ground, built);
        }

        /**
         * Each side is none, low or tall as wallSide decides, and up comes from raisesPost.
         */
        private Prop wall(Prop self, int x, int z, int i, Prop above) {
            String north = wallSide(x, z - 1, i, above, "north");
            String south = wallSide(x, z + 1, i, above, "south");
            String west = wallSide(x - 1, z, i, above, "west");
            String east = wallSide(x + 1, z, i, above, "east");
            var result = new HashMap<>(self.properties());
            result.put("north", north);
            result.put("south", south);
            result.put("west", west);
            result.put("east", east);
            result.put("up", Boolean.toString(raisesPost(north, south, west, east, above)));
            return new Prop(self.id(), Map.copyOf(result), self.mast());
        }

        private String wallSide(int x, int z, int i, Prop above, String side) {
            // With no joinable neighbour at this height, the side stays unconnected.
            if (!joins(Kind.WALL, x, z, i)) {
                return "none";
            }
            // A side is tall when a full block, or a wall tall on that side, sits above.
            return above != null && (kind(above.id()) == Kind.FULL
                    || kind(above.id()) == Kind.WALL && "tall".equals(above.properties().get(side)))
                    ? "tall" : "low";
        }

        /** Whether a wall shows its centre post, following the vanilla wall rules. */
        static boolean raisesPost(String north, String south, String west, String east, Prop above) {
            // A post on the wall above forces this wall's post up too.
            if (above != null && kind(above.id()) == Kind.WALL
                    && "true".equals(above.properties().get("up"))) {
                return true;
            }
            boolean nn = north.equals("none"), sn = south.equals("none");
            boolean wn = west.equals("none"), en = east.equals("none");
            // Raises a post when nothing connects, or when one side lacks its opposite partner, as
            // at a corner or a wall end. Example: north and east connected with south and west
            // none makes north's none differ from south's, so the wall gets a post.
            if ((nn && sn && wn && en) || nn != sn || wn != en) {
                return true;
            }
            // A straight run gets a post only under a full block or a post-forcing block, and
            // never when both opposite sides are tall. Example: north and south low with nothing
            // above gives no post.
            return !(north.equals("tall") && south.equals("tall"))
                    && !(east.equals("tall") && west.equals("tall"))
                    && above != null && (kind(above.id()) == Kind.FULL || postOverride(above.id()));
        }

        private boolean joins(Kind kind, int x, int z, int i) {
            // Cells beyond the 16x16 grid never connect, so connecting blocks at a design's edge
            // stop there.
            if (x < 0 || x > 15 || z < 0 || z > 15) {
                return false;
            }
            var column = columns.get(key(x, z));
            // A missing neighbour column, one too short, or an empty cell gives no connection at
            // that height.
            if (column == null || i >= column.size() || column.get(i) == null) {
                return false;
            }
            Kind nearby = kind(column.get(i).id());
            return switch (kind) {
                case PANE -> nearby == Kind.PANE || nearby == Kind.WALL || nearby == Kind.FULL;
                case FENCE -> nearby == Kind.FENCE || nearby == Kind.GATE || nearby == Kind.FULL;
                case WALL -> nearby == Kind.WALL || nearby == Kind.PANE || nearby == Kind.GATE
                        || nearby == Kind.FULL;
                default -> false;
            };
        }

        /**
         * Classifies by id suffix alone. The iron bars test needs the namespace colon; the other
         * tests do not.
         */
        private static Kind kind(String id) {
            if (id.endsWith("_fence_gate")) {
                return Kind.GATE;
            }
            if (id.endsWith("_fence")) {
                return Kind.FENCE;
            }
            if (id.endsWith("glass_pane") || id.endsWith(":iron_bars")) {
                return Kind.PANE;
            }
            if (id.endsWith("_wall")) {
                return Kind.WALL;
            }
            // Full blocks are what walls count as tall support and what panes, fences and walls
            // join to.
            if (id.endsWith("_planks") || id.endsWith("_bricks") || id.endsWith("_concrete")
                    || id.endsWith(":hay_block") || id.endsWith(":composter") || id.endsWith(":barrel")
                    || id.endsWith(":pumpkin") || id.endsWith(":melon") || id.endsWith(":carved_pumpkin")
                    || id.endsWith("cobblestone") || id.endsWith("_tiles")) {
                return Kind.FULL;
            }
            return Kind.OTHER;
        }

        private static boolean postOverride(String id) {
            // Blocks above a wall that force its post up.
            return id.endsWith("torch") || id.endsWith("lantern") || id.endsWith("_sign")
                    || id.endsWith("_banner") || id.endsWith("_pressure_plate")
                    || id.endsWith(":redstone_wire");
        }

        private enum Kind { PANE, FENCE, WALL, GATE, FULL, OTHER }
    }
}
