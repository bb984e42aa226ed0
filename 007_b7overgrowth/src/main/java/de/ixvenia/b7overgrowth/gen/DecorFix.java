/*
 * Cleans up props and ground cover in one chunk during city materialization, and counts each
 * change in shared atomic counters. run calls floating first, then scans each section for known
 * tabletop props. It swaps supported camera props for the crt block of their own namespace, and
 * drops or removes other props that hover above air. The block sets used for matching are resolved
 * from the registry on first use and cached for all later chunks. Sections with no matching block
 * in their palette are skipped before any per-block work.
 */
package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Per-chunk decoration pass:
 *
 *   1. Ground cover sitting directly above air is removed (both halves of
 *      double plants).
 *
 *   2. Camera props standing on a supporting block are swapped for the
 *      crt block, keeping matching properties.
 *
 *   3. Other tabletop props hovering above air are dropped onto ground up
 *      to four blocks below, or removed when there is none in reach.
 */
public final class DecorFix {
    private DecorFix() {}

    /**
     * Namespaces searched for the TABLETOP paths. A block counts as a known prop only if it is
     * registered under one of them.
     */
    static final Set<String> NS = Set.of("b7_decor", "b7_ruins");
    /**
     * Each entry is also in TABLETOP, so known() maps these blocks too. run takes the camera
     * branch for them before the drop logic.
     */
    static final Set<String> CAMERAS = Set.of("monitor", "monitor_2", "monitor_3", "monitor_4");
    static final Set<String> TABLETOP = Set.of("phone", "crt", "crt_2", "crt_3", "printer",
            "coffee_machine", "radio", "tablelamp", "tablelamp_2", "tablelamp_3", "tablelamp_4",
            "microphone_2", "computer_crt", "laptop", "desk_lamp", "radio_old", "coffee",
            "monitor", "monitor_2", "monitor_3", "monitor_4");

    /**
     * Global tallies across all chunks: cameras swapped, props moved down, props removed with no
     * floor in reach, and floating cover blocks cleared.
     */
    public static final AtomicLong CAMS = new AtomicLong();
    public static final AtomicLong DROPPED = new AtomicLong();
    public static final AtomicLong REMOVED = new AtomicLong();
    public static final AtomicLong FLOATING = new AtomicLong();
    /** Cumulative nanoseconds spent in the floating-cover scan, and the number
     *  of chunks it ran on. */
    public static final AtomicLong FLOATING_NS = new AtomicLong();
    public static final AtomicLong FLOATING_CHUNKS = new AtomicLong();

    /**
     * Each id is passed through Catalog211Remap.blockId before lookup. An id with no registered
     * block is simply left out of the cover set.
     */
    static final Set<String> GROUND_COVER = Set.of("minecraft:moss_carpet", "minecraft:leaf_litter",
            "minecraft:short_grass", "minecraft:fern", "minecraft:tall_grass", "minecraft:large_fern",
            "minecraft:dead_bush", "minecraft:short_dry_grass", "minecraft:tall_dry_grass", "minecraft:bush",
            "minecraft:firefly_bush", "minecraft:wildflowers", "minecraft:pink_petals", "minecraft:snow",
            "minecraft:sweet_berry_bush", "b7_overgrowth:weeds");
    /**
     * Built lazily by cover() and then reused. The registry must already hold these blocks on
     * first use, because a block missing then stays missing from the cached set.
     */
    private static volatile Set<Block> COVER;
    /**
     * Flag value passed to every setBlock call in this class.
     */
    static final int FLAGS = 50;

    /**
     * Lazily built map from known prop blocks to their path, cached the same way as COVER.
     */
    private static volatile Map<Block, String> KNOWN;

    /**
     * Looks up every namespace and path pair, giving 2 × 21 ids, and keeps those that are
     * registered. For example, b7_ruins:monitor maps to "monitor", so later checks work on the
     * path regardless of namespace.
     */
    static Map<Block, String> known() {
        Map<Block, String> cached = KNOWN;
        if (cached != null) {
            return cached;
        }
        Map<Block, String> map = new HashMap<>();
        for (String namespace : NS) {
            for (String path : TABLETOP) {
                Block block = BuiltInRegistries.BLOCK.getOptional(
                        ResourceLocation.fromNamespaceAndPath(namespace, path)).orElse(null);
                if (block != null) {
                    map.put(block, path);
                }
            }
        }
        KNOWN = map;
        return map;
    }

    /** The crt block of the given namespace, falling back to b7_decor's. */
    static Block computer(String namespace) {
        // Tries the given namespace first, then b7_decor. It returns null when neither has a crt
        // block, and run then leaves the camera unchanged.
        for (String ns : new String[]{namespace, "b7_decor"}) {
            Block block = BuiltInRegistries.BLOCK.getOptional(
                    ResourceLocation.fromNamespaceAndPath(ns, "crt")).orElse(null);
            if (block != null) {
                return block;
            }
        }
        return null;
    }

    static Set<Block> cover() {
        Set<Block> cached = COVER;
        if (cached != null) {
            return cached;
        }
        // Blocks are compared by identity, which matches how state.getBlock() returns the
        // registered instance.
        Set<Block> set = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String id : GROUND_COVER) {
            Block block = BuiltInRegistries.BLOCK.getOptional(
                    ResourceLocation.parse(Catalog211Remap.blockId(id))).orElse(null);
            // A remapped id that resolves to air is left out. isCover also rejects air states on
            // its own.
            if (block != null && block != Blocks.AIR) {
                set.add(block);
            }
        }
        COVER = set;
        return set;
    }

    static boolean isCover(BlockState state, Set<Block> cover) {
        // Small flowers count as cover through the tag, even though they are not in GROUND_COVER.
        return !state.isAir() && (cover.contains(state.getBlock()) || state.is(BlockTags.SMALL_FLOWERS));
    }

    /** Cover with air directly below sits in the air — remove it, together
     *  with the upper half of a double plant. */
    static void floating(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        // Elapsed time is added to FLOATING_NS at the end. FLOATING_NS divided by FLOATING_CHUNKS
        // gives the mean cost per chunk.
        long t0 = System.nanoTime();
        Set<Block> cover = cover();
        Predicate<BlockState> hasCover = state -> isCover(state, cover);
        WorldGenRegion region = ctx.writeLevel();
        ChunkAccess chunk = ctx.currentChunk();
        LevelChunkSection[] sections = chunk.getSections();
        int baseX = ctx.minBlockX();
        int baseZ = ctx.minBlockZ();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int s = 0, lastIndex = sections.length - 1; s <= lastIndex; s++) {
            LevelChunkSection section = sections[s];
            // The palette check lets a section skip the 4096-cell loop when no cover block can be
            // in it.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(hasCover)) {
                continue;
            }
            // Supplies the state under the y = 0 row. The lowest section has no section below it,
            // so its bottom-row cover is never removed.
            LevelChunkSection below = s > 0 ? sections[s - 1] : null;
            // Section Y times 16 gives the world Y of local y = 0. Adding the local x, y and z
            // gives the world position written below.
            int baseY = chunk.getSectionYFromSectionIndex(s) << 4;
            // Runs of identical states are common, so isCover is only re-run when the state object
            // changes from the previous cell.
            BlockState cached = null;
            boolean covered = false;
            for (int y = 0; y <= 15; y++) {
                for (int z = 0; z <= 15; z++) {
                    for (int x = 0; x <= 15; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state != cached) {
                            cached = state;
                            covered = isCover(state, cover);
                        }
                        if (!covered) {
                            continue;
                        }
                        // The block below is read from this chunk's own sections, not through the
                        // region, so it always stays inside this chunk.
                        BlockState under = y > 0
                                ? section.getBlockState(x, y - 1, z)
                                : below != null ? below.getBlockState(x, 15, z) : null;
                        // Cover on anything other than air, or at the bottom of the lowest
                        // section, is kept.
                        if (under == null || !under.isAir()) {
                            continue;
                        }
                        mutable.set(baseX + x, baseY + y, baseZ + z);
                        region.setBlock(mutable, Blocks.AIR.defaultBlockState(), FLAGS);
                        FLOATING.incrementAndGet();
                        // For a double plant, the cell above is cleared only if it holds the same
                        // block. This stops it from removing an unrelated block that happens to
                        // sit above.
                        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                            BlockPos upper = mutable.above();
                            if (region.getBlockState(upper).is(state.getBlock())) {
                                region.setBlock(upper, Blocks.AIR.defaultBlockState(), FLAGS);
                            }
                        }
                    }
                }
            }
        }
        FLOATING_NS.addAndGet(System.nanoTime() - t0);
        FLOATING_CHUNKS.incrementAndGet();
    }

    /**
     * Cover is cleared first, so a prop resting on cover that was floating may now be over air and
     * be dropped. If no prop block is registered, only the cover pass runs.
     */
    public static void run(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        floating(ctx);
        Map<Block, String> known = known();
        if (known.isEmpty()) {
            return;
        }
        WorldGenRegion region = ctx.writeLevel();
        ChunkAccess chunk = ctx.currentChunk();
        LevelChunkSection[] sections = chunk.getSections();
        int baseX = ctx.minBlockX();
        int baseZ = ctx.minBlockZ();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int s = 0, lastIndex = sections.length - 1; s <= lastIndex; s++) {
            LevelChunkSection section = sections[s];
            // The palette check skips sections that cannot contain a known prop.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> known.containsKey(state.getBlock()))) {
                continue;
            }
            int baseY = chunk.getSectionYFromSectionIndex(s) << 4;
            for (int y = 0; y <= 15; y++) {
                for (int z = 0; z <= 15; z++) {
                    for (int x = 0; x <= 15; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        String kind = known.get(state.getBlock());
                        if (kind == null) {
                            continue;
                        }
                        mutable.set(baseX + x, baseY + y, baseZ + z);
                        // The block below is read through the region, so a prop at local y = 0
                        // sees the top of the section below it.
                        BlockState below = region.getBlockState(mutable.below());
                        boolean floats = below.isAir();
                        // Camera props are never dropped or removed. They are swapped only when
                        // resting on a supporting block, and a floating or unsupported camera is
                        // left as is.
                        if (CAMERAS.contains(kind)) {
                            if (!floats && standsOn(region, mutable.below(), below)) {
                                // The namespace comes from the camera's own block, so a b7_ruins
                                // monitor becomes b7_ruins:crt if that block exists, and
                                // b7_decor:crt otherwise.
                                Block crt = computer(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
                                if (crt != null) {
                                    region.setBlock(mutable, copy(state, crt.defaultBlockState()), FLAGS);
                                    CAMS.incrementAndGet();
                                }
                            }
                            continue;
                        }
                        // A prop resting on anything non-air stays where it is.
                        if (!floats) {
                            continue;
                        }
                        // Prop hovering above air: look for ground up to four
                        // blocks down; with nothing solid in reach the prop is
                        // removed.
                        int floor = Integer.MIN_VALUE;
                        // Each pass tests the block at cy − 1, and the prop would land at cy. For
                        // a prop at y = 70, the cells tested are 68, 67, 66 and 65, and the search
                        // stops before min build height. The first non-air block ends the search.
                        // It becomes the floor only if its top face is sturdy or its collision top
                        // reaches at least half a block; otherwise the prop is removed.
                        for (int cy = mutable.getY() - 1, dropped = 0; dropped < 4 && cy > chunk.getMinBuildHeight(); cy--, dropped++) {
                            BlockState air = region.getBlockState(new BlockPos(mutable.getX(), cy - 1, mutable.getZ()));
                            if (air.isAir()) {
                                continue;
                            }
                            if (air.isFaceSturdy(region, new BlockPos(mutable.getX(), cy - 1, mutable.getZ()), Direction.UP)
                                    || air.getCollisionShape(region, new BlockPos(mutable.getX(), cy - 1, mutable.getZ())).max(Direction.Axis.Y) >= 0.5) {
                                floor = cy;
                            }
                            break;
                        }
                        // The original cell is cleared in both cases, so a prop is either moved
                        // down or gone.
                        region.setBlock(mutable, Blocks.AIR.defaultBlockState(), FLAGS);
                        // The prop is placed with its original state, so properties such as facing
                        // carry over to the new position.
                        if (floor != Integer.MIN_VALUE
                                && region.getBlockState(new BlockPos(mutable.getX(), floor, mutable.getZ())).isAir()) {
                            region.setBlock(new BlockPos(mutable.getX(), floor, mutable.getZ()), state, FLAGS);
                            DROPPED.incrementAndGet();
                        } else {
                            REMOVED.incrementAndGet();
                        }
                    }
                }
            }
        }
    }

    /** Furniture tops (desks, tables, shelves and the like) always carry a
     *  prop; anything else needs a sturdy top face. */
    static boolean standsOn(WorldGenRegion region, BlockPos pos, BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (path.contains("desk") || path.contains("table") || path.contains("counter")
                || path.contains("drawer") || path.contains("cabinet") || path.contains("shelf")
                || path.contains("dresser") || path.contains("nightstand")) {
            return true;
        }
        return state.isFaceSturdy(region, pos, Direction.UP);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static BlockState copy(BlockState source, BlockState target) {
        for (Property property : source.getProperties()) {
            Property counterpart = target.getBlock().getStateDefinition().getProperty(property.getName());
            if (counterpart != null && counterpart.getPossibleValues().contains(source.getValue(property))) {
                target = (BlockState) target.setValue(counterpart, source.getValue(property));
            }
        }
        return target;
    }
}
