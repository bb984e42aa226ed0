/*
 * Replaces the weathering planner's per-building plan with two stages. The template geometry
 * (bounding grid, block shell, door and passage cells, exterior air and door clearances) is built
 * once and reused through Vorlagen.merke, under a key made from each part's resource, hash and
 * bounds plus the block lookup. The additions for one building's frame, rotation, reserved points
 * and biome role are recomputed on every call. The wrapper defers to the wrapped plan when
 * Vorlagen is inactive, when there are no parts or on any runtime exception. The feature helpers
 * are the target class's own methods reached through shadows, and all of them receive one placer
 * that filters, caps and rotates the output.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4TemplateWeathering;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.port211.Port211;
import de.calsator.leistung.start.Vorlagen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(DtcV4TemplateWeathering.class)
public abstract class VorlagenWetterMixin {
    /**
     * Supplies the state passed to fenceTops for the one building that gets fence tops.
     */
    @Shadow static volatile Supplier<BlockState> fenceTop;
    /**
     * May yield null, in which case no mailbox is placed.
     */
    @Shadow static volatile Supplier<BlockState> mailboxBlock;

    /**
     * Private helpers of the target class, called from b7leistung$rest; each receives the placer
     * built there, and roofGarden also receives the result list.
     */
    @Shadow private static void fenceTops(DtcV4TemplateWeathering.Grid grid, BitSet blocked, Map<Integer, BlockState> shell,
            BlockState fence, DtcV4TemplateWeathering.Placer placer) { throw new AssertionError(); }
    @Shadow static int[] mailboxCell(DtcV4TemplateWeathering.Grid grid, BitSet blocked, BitSet outside,
            Map<Integer, BlockState> shell, Set<Integer> forbidden, int groundDelta, int x, int z,
            Direction facing, boolean preferFront) { throw new AssertionError(); }
    @Shadow private static BlockState withFacing(BlockState state, Direction direction) { throw new AssertionError(); }
    @Shadow private static void roofGarden(DtcV4TemplateWeathering.Grid grid, BitSet blocked, Map<Integer, BlockState> shell,
            Set<Integer> hatches, Set<Integer> doors, int groundDelta, long seed, DtcBiomeRole role,
            DtcV4TemplateWeathering.Placer placer, List<DtcV4TemplateWeathering.Addition> additions) { throw new AssertionError(); }
    @Shadow private static void vines(DtcV4TemplateWeathering.Grid grid, BitSet blocked, BitSet outside,
            Map<Integer, BlockState> shell, int groundDelta, long seed, DtcV4TemplateWeathering.Placer placer) { throw new AssertionError(); }
    @Shadow private static void groundCover(DtcV4TemplateWeathering.Grid grid, BitSet blocked, BitSet outside,
            Map<Integer, BlockState> shell, int groundDelta, long seed, BlockState state, double density,
            boolean moss, DtcV4TemplateWeathering.Placer placer) { throw new AssertionError(); }
    @Shadow private static void snow(DtcV4TemplateWeathering.Grid grid, BitSet blocked, BitSet outside, int groundDelta,
            long seed, DtcV4TemplateWeathering.Placer placer) { throw new AssertionError(); }
    @Shadow private static void cobwebs(DtcV4TemplateWeathering.Grid grid, BitSet blocked, BitSet outside, int groundDelta,
            long seed, double density, DtcV4TemplateWeathering.Placer placer) { throw new AssertionError(); }
    /**
     * Used only to combine building id hash, origin and biome role into the per-building seed.
     */
    @Shadow private static long mix(long a, long b, long c, long d) { throw new AssertionError(); }

    /**
     * With require = 0, Mixin still loads if no plan method matches, and this wrapper is then
     * simply not applied.
     */
    @WrapMethod(method = "plan", require = 0)
    private static List<DtcV4TemplateWeathering.Addition> b7leistung$jeBau(DtcV4CatalogTemplatePlan.BuildingSlice building,
            List<DtcV4TemplateWeathering.DecodedPart> parts, DtcBiomeRole role,
            Set<DtcV4CatalogTemplatePlan.WorldPoint> reserved, HolderGetter<Block> blockLookup,
            Operation<List<DtcV4TemplateWeathering.Addition>> incumbent) {
        if (!Vorlagen.aktiv()) return incumbent.call(building, parts, role, reserved, blockLookup);
        // Building, role and lookup are checked before any key or cache work, so a null one fails
        // with a named NullPointerException.
        var buildingPlan = Objects.requireNonNull(building, "building plan");
        Objects.requireNonNull(role, "biome role");
        Objects.requireNonNull(blockLookup, "block lookup");
        // With no parts, the bounds loop in b7leistung$analyse would leave its sentinel extremes
        // in place, so the wrapped plan handles this case.
        if (parts.isEmpty()) return incumbent.call(buildingPlan, parts, role, reserved, blockLookup);
        List<DtcV4TemplateWeathering.Addition> geplant;
        try {
            // Each part is reduced to its template resource, its sha256 value and its local
            // bounds, which together with the lookup form the cache key.
            List<Vorlagen.Teil> inhalt = new ArrayList<>(parts.size());
            for (DtcV4TemplateWeathering.DecodedPart eigenschaften : parts) {
                var teil = eigenschaften.part();
                var raum = teil.localBounds();
                inhalt.add(new Vorlagen.Teil(String.valueOf(teil.template().resource()), teil.template().sha256(),
                        raum.minimum().x(), raum.minimum().y(), raum.minimum().z(), raum.maximum().x(),
                        raum.maximum().y(), raum.maximum().z()));
            }
            // The template geometry is cached per template set; only the placement depends on the building
            Object zwischen = Vorlagen.merke(Vorlagen.schluessel(inhalt, blockLookup),
                    () -> b7leistung$analyse(parts, blockLookup));
            // LEER is the cached marker for geometry that is too large or holds no blocks, and it
            // plans no additions; any other cached value is the array from b7leistung$analyse.
            geplant = zwischen == Vorlagen.LEER ? List.of() : b7leistung$rest(buildingPlan, role, reserved, (Object[]) zwischen);
        } catch (RuntimeException rauschen) {
            Vorlagen.fehler();
            return incumbent.call(buildingPlan, parts, role, reserved, blockLookup);
        }
        // In check mode the result of this code is compared under a label such as "id @ 16/-32"
        // (building id, origin x, origin z), and the wrapped result is returned, so checking never
        // changes output.
        if (Vorlagen.PRUEF) {
            List<DtcV4TemplateWeathering.Addition> alt = incumbent.call(buildingPlan, parts, role, reserved, blockLookup);
            Vorlagen.vergleiche(buildingPlan.buildingId() + " @ " + buildingPlan.frame().originX()
                    + "/" + buildingPlan.frame().originZ(), alt, geplant);
            return alt;
        }
        return geplant;
    }

    /**
     * Builds the geometry for one template set. It returns LEER or a seven-element array whose
     * order (grid, shell, doors, hatches, solid, outside, forbidden) must match the casts in
     * b7leistung$rest. Cells are ints from grid.index, and the maps and sets are keyed by them.
     */
    @Unique
    private static Object b7leistung$analyse(List<DtcV4TemplateWeathering.DecodedPart> parts, HolderGetter<Block> blockLookup) {
        // Union of the local bounds of all parts; starting at the int extremes lets the first part
        // set every bound.
        int sMinX = Integer.MAX_VALUE, sMinY = Integer.MAX_VALUE, sMinZ = Integer.MAX_VALUE;
        int sMaxX = Integer.MIN_VALUE, sMaxY = Integer.MIN_VALUE, sMaxZ = Integer.MIN_VALUE;
        for (DtcV4TemplateWeathering.DecodedPart eigenschaften : parts) {
            var raum = eigenschaften.part().localBounds();
            sMinX = Math.min(sMinX, raum.minimum().x()); sMinY = Math.min(sMinY, raum.minimum().y());
            sMinZ = Math.min(sMinZ, raum.minimum().z()); sMaxX = Math.max(sMaxX, raum.maximum().x());
            sMaxY = Math.max(sMaxY, raum.maximum().y()); sMaxZ = Math.max(sMaxZ, raum.maximum().z());
        }
        // The grid reaches two layers above the tallest part, so the top border used to seed the
        // flood fill lies above every block.
        var grid = new DtcV4TemplateWeathering.Grid(sMinX, sMinY, sMinZ, sMaxX, sMaxY + 2, sMaxZ);
        // Grids over four million cells are cached as LEER, which bounds the size of the per-cell
        // BitSets.
        if (grid.volume() > 4_000_000L) return Vorlagen.LEER;
        var shell = new HashMap<Integer, BlockState>();
        var doors = new HashSet<Integer>();
        var hatches = new HashSet<Integer>();
        for (var part : parts) {
            var palette = Port211.getListOrEmpty(part.fixed(), "palette");
            var states = new BlockState[palette.size()];
            // Per palette entry flag byte, starting at 0, so each entry's registry name is
            // examined at most once per part.
            var symbol = new byte[palette.size()];
            for (int index = 0; index < palette.size(); index++) {
                // A palette entry that cannot be read as a compound throws from orElseThrow, which
                // ends in the fallback to the wrapped plan.
                states[index] = NbtUtils.readBlockState(blockLookup, Port211.getCompound(palette, index).orElseThrow());
            }
            var raum = part.part().localBounds().minimum();
            for (var blockTag : Port211.getListOrEmpty(part.fixed(), "blocks")) {
                var blockListe = Port211.getListOrEmpty((CompoundTag) blockTag, "pos");
                // Block positions are relative to the part, so each is shifted by the part's local
                // minimum; a missing coordinate counts as 0.
                int originX = raum.x() + Port211.getInt(blockListe, 0).orElse(0);
                int originY = raum.y() + Port211.getInt(blockListe, 1).orElse(0);
                int originZ = raum.z() + Port211.getInt(blockListe, 2).orElse(0);
                // A missing state reads as -1 and, like an index outside the palette or a position
                // outside the grid, skips the block.
                int stateIndex = Port211.getInt((CompoundTag) blockTag, "state").orElse(-1);
                if (stateIndex < 0 || stateIndex >= states.length || !grid.contains(originX, originY, originZ)) continue;
                var state = states[stateIndex];
                // Air is not recorded, so it stays open for the outside flood fill.
                if (state.isAir()) continue;
                int cell = grid.index(originX, originY, originZ);
                // Where parts overlap, the block from the later part replaces the earlier one in
                // the same cell.
                shell.put(cell, state);
                // Per palette entry: 4 = classified, 1 = door, 2 = hatch-like passage
                byte art = symbol[stateIndex];
                if (art == 0) {
                    // Classification is by substring of the registry path. For example "oak_door"
                    // gives 4|1 = 5, "oak_trapdoor" gives 4|2 = 6 because trapdoor is excluded
                    // from doors, and "stone" stays 4.
                    String seminar = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
                    art = 4;
                    if (seminar.contains("door") && !seminar.contains("trapdoor")) art |= 1;
                    if (seminar.contains("trapdoor") || seminar.contains("ladder") || seminar.contains("hatch")
                            || seminar.contains("scaffolding")) art |= 2;
                    symbol[stateIndex] = art;
                }
                if ((art & 1) != 0) doors.add(cell);
                if ((art & 2) != 0) hatches.add(cell);
            }
        }
        // Every block was air, out of range or skipped, so there is nothing to weather and the set
        // caches as LEER.
        if (shell.isEmpty()) return Vorlagen.LEER;
        // Marks every shell cell; it is passed to the helpers as their blocked mask.
        var solid = new BitSet(grid.size());
        shell.keySet().forEach(solid::set);
        // Flood fill the air reachable from the sides and the top to find the outside of the building
        var outside = new BitSet(grid.size());
        // Used as a stack and doubled when full. A cell is marked outside when pushed, so each
        // cell is pushed at most once and the visiting order does not matter.
        int[] queue = new int[1024];
        int tail = 0;
        // Seeds are the non-solid cells on the four side faces and the top layer; the bottom layer
        // is not seeded, so air beneath reaches outside only through connected air.
        for (int x = grid.minX(); x <= grid.maxX(); x++) for (int z = grid.minZ(); z <= grid.maxZ(); z++)
            for (int y = grid.minY(); y <= grid.maxY(); y++) {
                boolean border = x == grid.minX() || x == grid.maxX() || z == grid.minZ() || z == grid.maxZ() || y == grid.maxY();
                if (!border) continue;
                int cell = grid.index(x, y, z);
                if (solid.get(cell) || outside.get(cell)) continue;
                outside.set(cell);
                if (tail == queue.length) queue = Arrays.copyOf(queue, tail * 2);
                queue[tail++] = cell;
            }
        int width = grid.width(), depth = grid.depth();
        while (tail > 0) {
            int cell = queue[--tail];
            // Decoding here and the encoding of next below both use (y*depth + z)*width + x in
            // grid-relative coordinates. For example, width 10 and depth 8 turn cell 173 into x 3,
            // z 1, y 2.
            int x = cell % width;
            int z = (cell / width) % depth;
            int y = cell / (width * depth);
            for (int side = 0; side < 6; side++) {
                int nextX = x, nextY = y, nextZ = z;
                switch (side) { case 0 -> nextX++; case 1 -> nextX--; case 2 -> nextY++; case 3 -> nextY--; case 4 -> nextZ++; default -> nextZ--; }
                // Neighbours off the grid are dropped; y is relative, so its upper limit is maxY -
                // minY.
                if (nextX < 0 || nextX >= width || nextZ < 0 || nextZ >= depth || nextY < 0 || nextY > grid.maxY() - grid.minY()) continue;
                int next = (nextY * depth + nextZ) * width + nextX;
                if (solid.get(next) || outside.get(next)) continue;
                outside.set(next);
                if (tail == queue.length) queue = Arrays.copyOf(queue, tail * 2);
                queue[tail++] = next;
            }
        }
        // Cells around doors stay free
        var forbidden = new HashSet<Integer>();
        // Each door reserves 3 by 3 cells, from one below to two above, so up to 36 cells, clipped
        // to the grid; the placer rejects these cells.
        for (int door : doors) {
            int x = grid.x(door), y = grid.y(door), z = grid.z(door);
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -1; dz <= 1; dz++)
                if (grid.contains(x + dx, y + dy, z + dz)) {
                    forbidden.add(grid.index(x + dx, y + dy, z + dz));
                }
        }
        return new Object[] {grid, shell, doors, hatches, solid, outside, forbidden};
    }

    /**
     * Turns cached geometry into world additions for one building. The placer keeps the first
     * addition for each cell and stops at 900. That makes the order of the helper calls below
     * decide which feature wins a shared cell and which ones get cut off.
     */
    @Unique
    private static List<DtcV4TemplateWeathering.Addition> b7leistung$rest(DtcV4CatalogTemplatePlan.BuildingSlice building,
            DtcBiomeRole role, Set<DtcV4CatalogTemplatePlan.WorldPoint> reserved, Object[] geometrie) {
        // These unchecked casts depend on the element order produced by b7leistung$analyse.
        var grid = (DtcV4TemplateWeathering.Grid) geometrie[0];
        var shell = (Map<Integer, BlockState>) geometrie[1];
        var doors = (Set<Integer>) geometrie[2];
        var hatches = (Set<Integer>) geometrie[3];
        var solid = (BitSet) geometrie[4];
        var outside = (BitSet) geometrie[5];
        var forbidden = (Set<Integer>) geometrie[6];
        var blockedColumns = new HashSet<Long>();
        // Each reserved world point blocks 3 by 3 positions, from one below to two above, in world
        // coordinates; they are compared after the frame transform via BlockPos.asLong.
        for (var point : reserved) for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 2; dy++)
            for (int dz = -1; dz <= 1; dz++) blockedColumns.add(BlockPos.asLong(point.x() + dx, point.y() + dy, point.z() + dz));
        // Road surface height relative to the frame's local zero; for example, a road at 64 with
        // local zero at 62 gives 2.
        int groundDelta = building.worldRoadSurfaceY() - building.frame().localZeroWorldY();
        // The same building id, origin and role always give the same seed. The helpers get
        // separate streams by XOR with different constants.
        long seed = mix(building.buildingId().toString().hashCode(), building.frame().originX(), building.frame().originZ(), role.ordinal());
        // The chosen Rotation turns direction properties of each placed state, so a north-facing
        // template block faces east in an EAST frame.
        var turn = switch (building.frame().rotation()) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
        var result = new ArrayList<DtcV4TemplateWeathering.Addition>();
        var occupied = new HashSet<Integer>();
        // Skips cells already used or near doors, and skips everything once 900 additions exist.
        // It then maps the cell to world space, drops it if it hits a blocked position, and only
        // then marks it occupied.
        DtcV4TemplateWeathering.Placer placer = (cell, state, below) -> {
            if (result.size() >= 900 || occupied.contains(cell) || forbidden.contains(cell)) return;
            int x = grid.x(cell), y = grid.y(cell), z = grid.z(cell);
            var target = building.frame().transformWorldPoint(new CityBuildingMetadataAdapter.LocalPosition(x, y, z));
            if (blockedColumns.contains(BlockPos.asLong(target.x(), target.y(), target.z()))) return;
            occupied.add(cell);
            result.add(new DtcV4TemplateWeathering.Addition(new BlockPos(target.x(), target.y(), target.z()),
                    state.rotate(turn), below == null ? null : below.rotate(turn)));
        };
        // Only the building with this id gets fence tops, and for it roof garden and dead-bush
        // cover are skipped.
        boolean katenspieler = "b7_cities:haendler1".equals(building.buildingId().toString());
        if (katenspieler) fenceTops(grid, solid, shell, fenceTop.get(), placer);
        // A mailbox needs an anchor and a non-null state. The facing is converted by enum name,
        // the lowest seed bit picks preferFront, and a null cell from mailboxCell places nothing.
        building.mailboxAnchor().ifPresent(anchor -> {
            var state = mailboxBlock.get();
            if (state == null) return;
            var direction = Direction.valueOf(anchor.facing().name());
            var cell = mailboxCell(grid, solid, outside, shell, forbidden, groundDelta,
                    anchor.position().x(), anchor.position().z(), direction, (seed & 1L) == 0);
            if (cell != null) placer.place(grid.index(cell[0], cell[1], cell[2]), withFacing(state, direction));
        });
        if (!katenspieler) roofGarden(grid, solid, shell, hatches, doors, groundDelta, seed ^ 0x6a09e667f3bcc909L, role, placer, result);
        // Pine forest adds vines and moss, burnt forest dead bushes and cobwebs, desert dead
        // bushes, snow a snow pass, and radioactive wasteland dead bushes with denser cobwebs; any
        // other role adds nothing more.
        if (role == DtcBiomeRole.PINE_FOREST) {
            vines(grid, solid, outside, shell, groundDelta, seed, placer);
            groundCover(grid, solid, outside, shell, groundDelta, seed ^ 0x5deece66dL, Blocks.MOSS_CARPET.defaultBlockState(), 0.16, true, placer);
        } else if (role == DtcBiomeRole.BURNT_FOREST) {
            if (!katenspieler) groundCover(grid, solid, outside, shell, groundDelta, seed ^ 0x9e3779b9L, Blocks.DEAD_BUSH.defaultBlockState(), 0.045, false, placer);
            cobwebs(grid, solid, outside, groundDelta, seed ^ 0x7f4a7c15L, 0.045, placer);
        } else if (role == DtcBiomeRole.DESERT) {
            if (!katenspieler) groundCover(grid, solid, outside, shell, groundDelta, seed ^ 0x9e3779b9L, Blocks.DEAD_BUSH.defaultBlockState(), 0.06, false, placer);
        } else if (role == DtcBiomeRole.SNOW) {
            snow(grid, solid, outside, groundDelta, seed ^ 0x2545f491L, placer);
        } else if (role == DtcBiomeRole.RADIOACTIVE_WASTELAND) {
            if (!katenspieler) groundCover(grid, solid, outside, shell, groundDelta, seed ^ 0x9e3779b9L, Blocks.DEAD_BUSH.defaultBlockState(), 0.05, false, placer);
            cobwebs(grid, solid, outside, groundDelta, seed ^ 0x7f4a7c15L, 0.06, placer);
        }
        // Handed out read-only, so callers cannot change the planned additions.
        return Collections.unmodifiableList(result);
    }
}
