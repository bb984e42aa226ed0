package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.construction.ConstructionEndBlocks;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

/**
 * Writes corridor roads into the world during feature generation. It scans the WorldGenRegion
 * around the chunk being generated: columns owned by that chunk get the road surface, railings,
 * bridge piers and tunnel headroom; neighbouring columns only have trees and headroom cleared.
 * Signs and road works sites are written as well.
 */
public final class CorridorRoadFeature extends Feature<NoneFeatureConfiguration> {
    /** Half width of the asphalt lanes; beyond it the road is sidewalk. */
    private static final double LANE_HALF_WIDTH = 3.5;
    /**
     * Headroom cleared above the road outside tunnels. It also caps the surface at maxY -
     * CLEAR_HEIGHT - 1.
     */
    private static final int CLEAR_HEIGHT = 16;
    /** Trees are cleared this far beyond the road's half width. */
    private static final double TREE_FREE_VERGE = 5.0;
    /** How far above the road level trees are cleared. */
    private static final int TREE_CLEAR_HEIGHT = 24;
    /** Clear headroom inside a tunnel. */
    private static final int TUNNEL_HEIGHT = 6;
    /** Bridge piers stand every this many blocks along the corridor. */
    private static final int PIER_SPACING = 12;

    /** Tunnel lights stand every this many blocks along the corridor. */
    private static final int LIGHT_SPACING = 8;
    /** Deepest a bridge pier reaches downward. */
    private static final int MAX_PIER_DEPTH = 96;
    /** How deep an earthwork is filled with stone below the road. */
    private static final int SUPPORT_FILL_DEPTH = 8;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicInteger FAILURES_LOGGED = new AtomicInteger();
    private static final ConcurrentHashMap<String, RoadWorksSite.Site> SITES = new ConcurrentHashMap<>();
    private static final AtomicInteger REFUSALS_LOGGED = new AtomicInteger();

    public CorridorRoadFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Failures are logged, rate-limited, and cost only this chunk's road.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        try {
            return placeChecked(context);
        } catch (RuntimeException e) {
            // Only the first 20 failures in the process are logged. The counter is shared with
            // sign, road works and sweep failures.
            if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                LOGGER.error("DTC Road corridor writer failed at {} ; road left incomplete in this chunk",
                    context.origin(), e);
            }
            return false;
        }
    }

    /**
     * Returns whether anything was written. Only a WorldGenRegion with a bound snapshot, whose
     * centre chunk holds the origin, is written.
     */
    private boolean placeChecked(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        if (!(level instanceof WorldGenRegion region)) {
            return false;
        }
        // Without a bound snapshot there is no corridor data, and nothing is written.
        Optional<CorridorLifecycle.Snapshot> snapshot = CorridorLifecycle.boundSnapshot(region.getLevel().getServer());
        if (snapshot.isEmpty()) {
            return false;
        }
        CorridorPieceIndex pieceSource = snapshot.orElseThrow().index;
        // Only the region's centre chunk writes; its ring of neighbours is reachable for clearing.
        ChunkPos center = region.getCenter();
        // The origin must lie in the region's centre chunk. Otherwise this call writes nothing.
        if (SectionPos.blockToSectionCoord(context.origin().getX()) != center.x
            || SectionPos.blockToSectionCoord(context.origin().getZ()) != center.z) {
            return false;
        }
        // The box reaches one chunk past each side of the centre chunk: 48 by 48 columns.
        int minX = center.getMinBlockX() - 16;
        int minZ = center.getMinBlockZ() - 16;
        int maxX = center.getMaxBlockX() + 16;
        int maxZ = center.getMaxBlockZ() + 16;
        List<CorridorPieceIndex.IndexedPiece> nearby =
            pieceSource.indexedPiecesForBox(minX, minZ, maxX, maxZ);
        if (nearby.isEmpty()) {
            return false;
        }
        List<BoundingBox> foreign = foreignPieceBoxes(region, center);

        // Writes stay one block above the bottom and two below the top build height. For heights
        // -64 to 320 that is -63 to 318.
        int minY = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - 1 - 1;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        boolean wrote = false;
        // The slots count attempts, refused writes, and construction-end columns.
        int[] stats = WRITE_STATS.get();
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        // CUT and WRITE_STATS are per thread and outlive a call. They are reset here so one
        // chunk's counts and cut roots never leak into the next chunk generated on this thread.
        CUT.get().clear();
        // railingSpec returns null without this scope. It has to be set before the column pass and
        // is removed in the finally so no later call on this thread sees these pieces.
        RAILINGS.set(new RailingScope(nearby, foreign));
        List<RoadWorksSite.Site> sites = roadWorksSites(nearby, level.getSeed());
        try {
        // z is the outer loop, x the inner. Every column in the box is visited once.
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                Column column = nearest(nearby, x, z);
                if (column == null) {
                    continue;
                }
                double halfWidth = column.piece().piece().halfWidthBlocks();
                // Columns more than five blocks past the half width are left untouched.
                if (column.distance > halfWidth + TREE_FREE_VERGE) {
                    continue;
                }
                // Foreign footprints are tested before any clearing, so nothing inside them, trees
                // included, is touched.
                if (insideForeign(foreign, x, z)) {
                    // Inside a foreign structure footprint the road stops; owned columns near the
                    // line get a construction end.
                    int ownX = center.getMinBlockX();
                    int ownZ = center.getMinBlockZ();
                    boolean owned = x >= ownX && x <= center.getMaxBlockX()
                        && z >= ownZ && z <= center.getMaxBlockZ();
                    // Only owned columns at most one block past the half width get a construction
                    // end. stats[2] counts them whether or not a block is placed.
                    if (owned && column.distance <= halfWidth + 1.0) {
                        stats[2]++;
                        wrote |= constructionEnd(level, mutable, x, z, column, foreign, minY, maxY);
                    }
                    continue;
                }
                // Out-of-band columns within one block of the half width still go on, so owned
                // tunnel columns can get their lights.
                if (!inBand(column)) {
                    clearTrees(level, mutable, x, z, column, minY, maxY);
                    // Beyond the verge only trees are cleared.
                    if (column.distance > halfWidth + 1.0) {
                        continue;
                    }
                }
                // Owned columns get the road; neighbour columns only get headroom cleared, except
                // around road works sites.
                int ownX = center.getMinBlockX();
                int ownZ = center.getMinBlockZ();
                boolean owned = x >= ownX && x <= center.getMaxBlockX()
                    && z >= ownZ && z <= center.getMaxBlockZ();
                if (owned) {
                    wrote |= writeColumn(level, mutable, x, z, column, minY, maxY);
                } else if (!inSite(sites, x, z)) {
                    clearNeighbourColumn(level, mutable, x, z, column, minY, maxY);
                }
            }
        }
        } finally {
            RAILINGS.remove();
        }
        RoadSignPlanner.Plan signPlan = snapshot.orElseThrow().plan();
        for (CorridorPieceIndex.IndexedPiece indexed : nearby) {
            int sampleX = (int) Math.floor(indexed.from().x());
            int sampleZ = (int) Math.floor(indexed.from().z());
            // A sign may only be written by the chunk that owns its sample.
            if (sampleX < center.getMinBlockX() || sampleX > center.getMaxBlockX()
                || sampleZ < center.getMinBlockZ() || sampleZ > center.getMaxBlockZ()) {
                continue;
            }
            // Failures are caught per sign, so one bad sign leaves the others and the rest of the
            // chunk unaffected.
            for (RoadSignPlanner.Sign sign : signPlan.at(indexed.corridor().id(), indexed.ordinal())) {
                try {
                    RoadSignPlanner.Footprint fp = RoadSignPlanner.footprint(
                        indexed.corridor(), sign.index(), sign.forward(), sign.content());
                    if (fp != null) {
                        wrote |= RoadSignWriter.place(
                            level, fp, sign.content(), (x, z) -> insideForeign(foreign, x, z), minY, maxY);
                    }
                } catch (RuntimeException e) {
                    if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                        LOGGER.error("DTC Road corridor sign failed at sample {} of {}",
                            indexed.ordinal(), indexed.corridor().id(), e);
                    }
                }
            }
        }
        // Road works run after the column pass. The bed checks the band of the road just written,
        // and props on an earthwork road find its surface slab already in place.
        for (RoadWorksSite.Site site : sites) {
            try {
                wrote |= writeRoadWorks(level, mutable, center, nearby, foreign, site, minY, maxY);
            } catch (RuntimeException e) {
                if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                    LOGGER.error("DTC Road road works failed at {}", site.corridorId(), e);
                }
            }
        }
        // The sweep runs last so it sees every cut made by columns, signs and road works in this
        // chunk.
        try {
            sweepOrphans(level, mutable, foreign, minX, minZ, maxX, maxZ, minY, maxY);
        } catch (RuntimeException e) {
            // The canopy clean-up is cosmetic; a failure here must cost this chunk nothing else.
            if (FAILURES_LOGGED.incrementAndGet() <= 20) {
                LOGGER.error("DTC Road orphan canopy sweep failed in chunk {},{}", center.x, center.z, e);
            }
        } finally {
            // CUT is emptied even if the sweep fails.
            CUT.get().clear();
        }
        // A chunk where the corridor was refused by the region or by foreign structures would
        // otherwise look like a chunk with no road at all. Log that, rate-limited.
        if (stats[1] > 0 || stats[2] > 0) {
            // Only the first 40 refusal reports are logged.
            if (REFUSALS_LOGGED.incrementAndGet() <= 40) {
                LOGGER.info("DTC Road corridor chunk {},{}: {} of {} block writes refused by the region,"
                    + " {} road columns inside foreign structure pieces {}",
                    center.x, center.z, stats[1], stats[0], stats[2], describe(region, center, foreign));
            }
        }
        return wrote;
    }

    private static final AtomicInteger SWEEPS_LOGGED = new AtomicInteger();

    /**
     * Road works sites of the construction corridors among the pieces: one per corridor whose
     * second-to-last piece is nearby. Layouts are memoised per corridor, seed and end station.
     */
    private static List<RoadWorksSite.Site> roadWorksSites(List<CorridorPieceIndex.IndexedPiece> pieces, long seed) {
        List<RoadWorksSite.Site> found = new ArrayList<>(1);
        for (CorridorPieceIndex.IndexedPiece piece : pieces) {
            CorridorNetwork.Corridor corridor = piece.corridor();
            // Only corridors whose target city id is "construction" get a site.
            if (!"construction".equals(corridor.toCityId())) {
                continue;
            }
            int last = corridor.samples().size() - 1;
            // This is the piece ending at the last sample. Its end station anchors the site, and
            // only one piece per corridor qualifies.
            if (piece.ordinal() != last - 1) {
                continue;
            }
            CorridorNetwork.Sample end = corridor.samples().get(last);
            // The key holds corridor id, seed, end coordinates and last index. A changed end
            // station gets a new layout.
            String key = corridor.id() + "|" + seed + "|" + end.x() + "," + end.z() + "|" + last;
            // The memo is bounded by emptying it whole once it passes 512 entries.
            if (SITES.size() > 512) {
                SITES.clear();
            }
            found.add(SITES.computeIfAbsent(key, ignored -> RoadWorksSite.layout(corridor, seed)));
        }
        return found;
    }

    /**
     * Whether a column lies within 30 blocks of a site's end station; neighbour clearing leaves
     * those columns alone.
     */
    private static boolean inSite(List<RoadWorksSite.Site> sites, int x, int z) {
        for (RoadWorksSite.Site candidate : sites) {
            if (Math.hypot(x - candidate.endX(), z - candidate.endZ()) <= 30.0) {
                return true;
            }
        }
        return false;
    }

    private static boolean ownColumn(ChunkPos chunk, int x, int z) {
        return x >= chunk.getMinBlockX() && x <= chunk.getMaxBlockX()
            && z >= chunk.getMinBlockZ() && z <= chunk.getMaxBlockZ();
    }

    /**
     * Writes the owned part of a road works site: the gravel and coarse dirt bed first, then the
     * props on the stand levels measured afterwards, with loot tables and sign text.
     */
    private static boolean writeRoadWorks(WorldGenLevel level, BlockPos.MutableBlockPos mutable, ChunkPos chunk,
                                          List<CorridorPieceIndex.IndexedPiece> pieces, List<BoundingBox> foreign,
                                          RoadWorksSite.Site site, int minY, int maxY) {
        boolean wrote = false;
        int anchor = (int) Math.floor(site.endY());

        // The bed is laid first, on soil in owned columns outside foreign structures.
        for (int[] cell : site.bed()) {
            int x = cell[0];
            int z = cell[1];
            if (!ownColumn(chunk, x, z) || insideForeign(foreign, x, z)) {
                continue;
            }
            // Columns in the road band stay road.
            Column closest = nearest(pieces, x, z);
            // Bed columns that lie in the road band keep the road surface.
            if (closest != null && inBand(closest)) {
                continue;
            }
            Integer top = siteGround(level, mutable, x, z, anchor, minY, maxY);
            // The bed is laid only on soil. Columns without ground in range, or with other ground,
            // get none.
            if (top == null || !soil(level.getBlockState(mutable.set(x, top, z)))) {
                continue;
            }
            setState(level, mutable, x, top, z,
                cell[2] == 0 ? Blocks.GRAVEL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState());
            // Clear a single replaceable cover above, never a fluid.
            BlockState cover = level.getBlockState(mutable.set(x, top + 1, z));
            // Only one non-air, replaceable, fluid-free block above the bed is removed, for
            // example grass.
            if (!cover.isAir() && cover.canBeReplaced()
                && cover.getFluidState().isEmpty()) {
                setState(level, mutable, x, top + 1, z, Blocks.AIR.defaultBlockState());
            }
            wrote = true;
        }

        // Stand levels: road props on an earthwork road stand on its surface, everything else on
        // the ground found near the anchor. Unowned, foreign or groundless columns get none.
        Map<Long, Integer> stands = RoadWorksSite.standLevels(site.props(), cell -> {
            int x = cell.x();
            int z = cell.z();
            if (!ownColumn(chunk, x, z) || insideForeign(foreign, x, z)) {
                return null;
            }
            if (cell.ground() == RoadWorksSite.Ground.ROAD) {
                Column closest = nearest(pieces, x, z);
                if (closest != null && inBand(closest)
                    && closest.piece().piece().kind() == RoadCorridorContracts.PieceKind.EARTHWORK) {
                    // Worked example: roadLevel 70.6 gives lift 70. The fraction 0.6 is at least
                    // 0.5, so the slab at 71 becomes a full block and the stand is 72. roadLevel
                    // 70.2 gives stand 71.
                    int lift = (int) Math.floor(closest.roadLevel);
                    // On a half-block road the surface slab is filled to a full block, so the
                    // prop stands level on top of it.
                    if (closest.roadLevel - lift >= 0.5) {
                        BlockState standing = level.getBlockState(mutable.set(x, lift + 1, z));
                        if (standing.getBlock() instanceof SlabBlock) {
                            // This fill happens inside the stand callback. It runs for every ROAD
                            // prop cell with a stand, even if that prop is skipped later.
                            setState(level, mutable, x, lift + 1, z, fullOf(standing));
                        }
                    }
                    return lift + (closest.roadLevel - lift >= 0.5 ? 2 : 1);
                }
            }
            Integer ground = siteGround(level, mutable, x, z, anchor, minY, maxY);
            return ground == null ? null : ground + 1;
        });

        // Props are planted at their stand plus their lift; columns without a stand are skipped.
        for (RoadWorksSite.Prop prop : site.props()) {
            int x = prop.x();
            int z = prop.z();
            Integer stand = stands.get(RoadWorksSite.column(x, z));
            if (stand == null) {
                continue;
            }
            BlockState state = propState(prop);
            if (state == null) {
                continue;
            }
            int y = stand + prop.lift();
            // A prop must sit between minY + 1 and maxY - 2.
            if (y < minY + 1 || y > maxY - 2) {
                continue;
            }
            // Only a clearable block is replaced by a prop.
            if (!RoadSignWriter.clearable(level.getBlockState(mutable.set(x, y, z)))) {
                continue;
            }
            setState(level, mutable, x, y, z, state);
            wrote = true;
            // Fill loot if any
            if (!prop.loot().isEmpty()) {
                RandomizableContainer.setBlockEntityLootTable(level,
                    RandomSource.create(level.getSeed() ^ mutable.asLong()), mutable.immutable(),
                    ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(prop.loot())));
            }

            // Write sign text if any
            if (prop.text() != null && level.getBlockEntity(mutable.set(x, y, z)) instanceof SignBlockEntity sign) {
                writeSignText(level, sign, prop.text());
            }
        }
        return wrote;
    }

    /**
     * The highest ground-like block from six above to eight below the anchor, within the build
     * limits, or null.
     */
    private static Integer siteGround(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                      int x, int z, int anchor, int minY, int maxY) {
        // Worked example: anchor 64 searches y = 70 down to 56, clamped to the build limits.
        for (int y = Math.min(maxY - 2, anchor + 6); y >= Math.max(minY + 1, anchor - 8); y--) {
            if (RoadSignWriter.groundLike(level.getBlockState(mutable.set(x, y, z)))) {
                return y;
            }
        }
        return null;
    }

    /** Natural ground the bed may be laid on. */
    private static boolean soil(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
            || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.TERRACOTTA)
            || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY);
    }

    /** The full block matching a road surface slab. */
    private static BlockState fullOf(BlockState slab) {
        if (slab.is(RoadSurfaceBlocks.SIDEWALK_SLAB.get())) return RoadSurfaceBlocks.SIDEWALK.get().defaultBlockState();
        if (slab.is(RoadSurfaceBlocks.ASPHALT_MARKING_SLAB.get())) return RoadSurfaceBlocks.ASPHALT_MARKING.get().defaultBlockState();
        // Any other slab, the plain asphalt slab included, maps to asphalt.
        return RoadSurfaceBlocks.ASPHALT.get().defaultBlockState();
    }

    static BlockState propState(RoadWorksSite.Prop prop) {
        Block block = lookup(prop.block());
        // The fallback is tried only when the primary id is malformed, unknown or air.
        if (block == null && !prop.fallback().isEmpty()) {
            block = lookup(prop.fallback());
        }
        if (block == null) {
            return null;
        }
        BlockState state = block.defaultBlockState();
        // Only facing and rotation are steered; other properties keep their defaults.
        for (Property<?> property : state.getProperties()) {
            // Only a Direction-valued "facing" is steered. A direction the block does not allow,
            // or a null one, keeps the default.
            if (property.getName().equals("facing") && property.getValueClass() == Direction.class) {
                state = withDirection(state, property, prop.facing());
            } else if (property.getName().equals("rotation")
                && property instanceof IntegerProperty iprop
                && iprop.getPossibleValues().contains(prop.rotation())) {
                state = state.setValue(iprop, prop.rotation());
            }
        }
        return state;
    }

    private static BlockState withDirection(BlockState state,
                                            Property<?> property,
                                            Direction facing) {
        return property.getPossibleValues().contains(facing)
            ? state.setValue((Property) property, facing)
            : state;
    }

    private static Block lookup(String blockId) {
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id == null) {
            return null;
        }
        var block = BuiltInRegistries.BLOCK.getOptional(id);
        // Air counts as not found, so a prop never places air.
        return (block.isEmpty() || block.get() == Blocks.AIR) ? null : block.get();
    }

    /**
     * A sign line: plain text becomes a literal; a line holding a unit separator (0x1F) becomes
     * localized text from its German and English parts, or the German part as a literal if that
     * is rejected.
     */
    static Component signLine(String line) {
        if (line.indexOf(0x1F) < 0) {
            return Component.literal(line);
        }
        String key = RoadSignContent.german(line);
        try {
            return new LocalizedText(key, RoadSignContent.english(line)).component();
        } catch (IllegalArgumentException malformed) {
            return Component.literal(key);
        }
    }

    /**
     * Writes up to four lines into a sign's front face through the sign text codec, in red ink,
     * and waxes the sign.
     */
    private static void writeSignText(WorldGenLevel level, SignBlockEntity sign, String[] lines) {
        SignText text = new SignText();
        // Lines past the fourth are dropped. Missing lines stay empty.
        for (int i = 0; i < 4 && i < lines.length; i++) {
            text = text.setMessage(i, signLine(lines[i]));
        }
        // Red ink on the front face.
        SignText front = text.setColor(DyeColor.RED);
        var ops = RegistryOps.create(NbtOps.INSTANCE, level.registryAccess());
        var encoded = SignText.DIRECT_CODEC.encodeStart(ops, front).result();
        // If encoding fails, the sign keeps no text and is not waxed.
        if (encoded.isEmpty()) {
            return;
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("front_text", encoded.get());
        // Back face blank.
        nbt.put("back_text", SignText.DIRECT_CODEC.encodeStart(ops, new SignText()).result().orElse(encoded.get()));
        // Waxing keeps players from editing the text.
        nbt.putBoolean("is_waxed", true);
        sign.loadCustomOnly(nbt, level.registryAccess());
    }

    /**
     * Where a foreign structure cuts the road: a warning sign near the centre line or cement bags
     * towards the road's edge, placed on the free side of the structure's boundary and facing
     * away from the structure.
     */
    private static boolean constructionEnd(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                           int x, int z, Column column, List<BoundingBox> foreign,
                                           int minY, int maxY) {
        var piece = column.piece().piece();
        double segLen = Math.hypot(piece.x1() - piece.x0(), piece.z1() - piece.z0());
        // A zero-length piece has no direction, so no end is placed.
        if (segLen < 1.0e-6) {
            return false;
        }
        double dx = (piece.x1() - piece.x0()) / segLen;
        double dz = (piece.z1() - piece.z0()) / segLen;
        // Probe two blocks back and two ahead along the line; the end goes on the free one.
        int aX = (int) Math.floor(x + 0.5 - dx * 2.0);
        int aZ = (int) Math.floor(z + 0.5 - dz * 2.0);
        int bX = (int) Math.floor(x + 0.5 + dx * 2.0);
        int bZ = (int) Math.floor(z + 0.5 + dz * 2.0);
        boolean aFree = !insideForeign(foreign, aX, aZ);
        if (aFree == !insideForeign(foreign, bX, bZ)) {
            return false; // both sides or neither: no unambiguous side
        }
        int y = (int) Math.floor(column.roadLevel);
        if (y < minY + 2 || y > maxY - 3) {
            return false;
        }
        int sideX = aFree ? aX : bX;
        int sideZ = aFree ? aZ : bZ;
        double facingX = aFree ? dx : -dx;
        double facingZ = aFree ? dz : -dz;
        // The larger component picks the axis; a tie goes to east or west.
        Direction facing = Math.abs(facingX) >= Math.abs(facingZ)
            ? (facingX > 0 ? Direction.EAST : Direction.WEST)
            : (facingZ > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockState state;
        // Up to 1.5 from the line gets the sign. Beyond 2.5 and within the half width come bags.
        // The gap between, and anything past the half width, get nothing.
        if (column.distance <= 1.5) {
            state = ConstructionEndBlocks.WARNING_SIGN.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        } else if (column.distance > 2.5 && column.distance <= column.piece().piece().halfWidthBlocks()) {
            state = ConstructionEndBlocks.CEMENT_BAGS.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        } else {
            return false; // between sign and bags, and past the road's edge, nothing
        }
        int surface = y + 1;
        // Only on solid ground with air above.
        if (!level.getBlockState(mutable.set(sideX, y, sideZ)).isSolid()) {
            return false;
        }
        if (level.getBlockState(mutable.set(sideX, surface, sideZ)).isAir()) {
            // The block goes into the free probe column, not into column x, z.
            setState(level, mutable, sideX, surface, sideZ, state);
            return true;
        }
        return false;
    }

    /**
     * Clears headroom above the road in a neighbour column, starting above the railing where one
     * stands. Tunnels and columns outside the band are left alone.
     */
    private static void clearNeighbourColumn(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                             int x, int z, Column column, int minY, int maxY) {
        // Neighbour columns of tunnels are never touched, lights included.
        if (column.piece().piece().kind() == RoadCorridorContracts.PieceKind.TUNNEL) return;
        boolean bridge = column.piece().piece().kind() == RoadCorridorContracts.PieceKind.BRIDGE;

        if (!inBand(column)) return;

        int surfaceY = (int) Math.floor(column.roadLevel);
        boolean slab = column.roadLevel - surfaceY >= 0.5;
        // This is the same height window as writeColumn.
        if (surfaceY < minY + 2 || surfaceY > maxY - CLEAR_HEIGHT - 1) return;

        int clearFrom = surfaceY + (slab ? 2 : 1);
        // Clearing starts above the railing top, so railing walls written by the owning chunk are
        // left in place.
        RailingSpec railing = (bridge || abutment(column)) ? railingSpec(level, x, z, minY, maxY) : null;
        if (railing != null) clearFrom = railing.top() + 1;
        clearAbove(level, mutable, x, z, clearFrom, surfaceY + CLEAR_HEIGHT, maxY);
    }

    /**
     * Cuts tree blocks from six below to TREE_CLEAR_HEIGHT above the road level, then drops snow
     * left without support. Tunnels are skipped.
     */
    private static void clearTrees(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                   int x, int z, Column column, int minY, int maxY) {
        if (column.piece().piece().kind() == RoadCorridorContracts.PieceKind.TUNNEL) return;
        int deckLevel = (int) Math.floor(column.roadLevel);
        // Clearing starts six below road level, clamped to the build limits.
        int from = Math.max(minY, deckLevel - 6);
        int to = Math.min(maxY, deckLevel + TREE_CLEAR_HEIGHT);
        for (int py = from; py <= to; py++) {
            BlockState state = level.getBlockState(mutable.set(x, py, z));
            if (state.isAir()) {
                continue;
            }
            if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.SAPLINGS) || state.is(Blocks.VINE)
                || state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.RED_MUSHROOM_BLOCK)) {
                setState(level, mutable, x, py, z, Blocks.AIR.defaultBlockState());
            } else if (vegetationLike(state)) {
                // Mod vegetation outside the tags: dirt where it stood on solid ground at road
                // level, air elsewhere.
                BlockState below = level.getBlockState(mutable.set(x, py - 1, z));
                // A mod trunk removed at ground level is replaced with dirt, so the ground keeps
                // no hole. Higher up, or over air or other mod vegetation, it becomes air.
                boolean reseed = py <= deckLevel + 1 && below.isSolid() && !vegetationLike(below);
                setState(level, mutable, x, py, z,
                    reseed ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
        }
        // Snow whose support was cut goes too.
        dropUnsupportedSnow(level, mutable, x, z, from + 1, Math.min(maxY, to + 1));
    }

    /**
     * Snow layers that can no longer survive where they are, for example on a block just cleared
     * to air, are removed.
     */
    static void dropUnsupportedSnow(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z,
                                    int from, int to) {
        for (int py = from; py <= to; py++) {
            BlockState state = level.getBlockState(mutable.set(x, py, z));
            if (!state.is(Blocks.SNOW)) continue;
            // canSurvive reads the mutable's position. It still points at this snow block, because
            // setState only moves it afterwards.
            if (!state.canSurvive(level, mutable)) {
                setState(level, mutable, x, py, z, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Clears vanilla and mod vegetation, grass, flowers and snow included, between two heights.
     */
    private static void clearVegetation(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                        int x, int z, int from, int to, int maxY) {
        for (int py = from; py <= Math.min(to, maxY); py++) {
            BlockState state = level.getBlockState(mutable.set(x, py, z));
            if (state.isAir()) continue;
            if (vegetationLike(state)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SNOW) || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.DEAD_BUSH) || state.is(Blocks.VINE)
                || state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.RED_MUSHROOM_BLOCK) || state.is(Blocks.CACTUS)
                || state.is(Blocks.SUGAR_CANE) || state.is(Blocks.BAMBOO)
                || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.PINK_PETALS)) {
                setState(level, mutable, x, py, z, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Whether a lateral offset lies within a half width, half-open on the positive side.
     */
    private static boolean inLane(double lateral, double laneHalfWidth) {
        // Worked example: half width 0.5 covers [-0.5, 0.5), a one-block stripe. Half width 3.5
        // covers [-3.5, 3.5).
        return lateral >= -laneHalfWidth && lateral < laneHalfWidth;
    }

    /**
     * The road band: within the piece's half width across, and at most BAND_END_SLACK beyond it
     * in distance from the piece.
     */
    static boolean inBand(double lateral, double distance, double halfWidth) {
        // Across, the lane test applies; along, the distance may exceed the half width by
        // BAND_END_SLACK past a piece's ends.
        return inLane(lateral, halfWidth) && distance <= halfWidth + BAND_END_SLACK;
    }

    private static boolean inBand(Column column) {
        return inBand(column.lateral, column.distance, column.piece().piece().halfWidthBlocks());
    }

    /**
     * Finds the piece nearest a column by clamped projection. A later piece replaces the best only
     * when it is closer by more than 1e-9, so ties keep the first. Returns null for an empty list.
     */
    private static Column nearest(List<CorridorPieceIndex.IndexedPiece> pieces, int x, int z) {
        double px = x;
        double pz = z;
        Column best = null;
        for (CorridorPieceIndex.IndexedPiece indexed : pieces) {
            var piece = indexed.piece();
            double ax = piece.x0();
            double az = piece.z0();
            double bx = piece.x1();
            double bz = piece.z1();
            double segX = bx - ax;
            double segZ = bz - az;
            double lengthSquared = segX * segX + segZ * segZ;
            double t = 0.0;
            if (lengthSquared > 1.0e-9) {
                t = ((px - ax) * segX + (pz - az) * segZ) / lengthSquared;
                t = Math.max(0.0, Math.min(1.0, t));
            }
            double distance = Math.hypot(px - (ax + segX * t), pz - (az + segZ * t));
            if (best == null || distance < best.distance - 1.0e-9) {
                double roadLevel = B7RoadFix.level(indexed, t);
                // Each piece spans four along-units. Worked example: ordinal 3 at t 0.5 gives
                // along 14.
                double along = (indexed.ordinal() + t) * 4.0;
                // Lateral is signed by the side of the line; a degenerate piece gives the unsigned
                // distance.
                double lateral = lengthSquared <= 1.0e-9 ? distance
                    : ((segX * (pz - az) - segZ * (px - ax)) / Math.sqrt(lengthSquared));
                best = new Column(indexed, distance, lateral, t, roadLevel, along);
            }
        }
        return best;
    }

    /**
     * Writes the surface, railing, support and headroom of one owned column by piece kind. It
     * returns whether the road was written; tunnel lights alone return false.
     */
    private boolean writeColumn(WorldGenLevel level, BlockPos.MutableBlockPos mutable, int x, int z,
                                Column column, int minY, int maxY) {
        var kind = column.piece().piece().kind();
        double distance = column.distance;

        int surfaceY = (int) Math.floor(column.roadLevel);
        // A fraction of at least 0.5 means a half-block road: a full block at surfaceY and a
        // bottom slab above. For example, 64.5 gives a block at 64 and a slab at 65.
        boolean slab = column.roadLevel - surfaceY >= 0.5;

        // The surface needs two blocks below and CLEAR_HEIGHT of headroom under maxY. Otherwise
        // the column is skipped.
        if (surfaceY < minY + 2 || surfaceY > maxY - CLEAR_HEIGHT - 1) {
            return false;
        }

        double lateral = column.lateral;
        // Lane and sidewalk are decided by the lateral offset from the piece's line, not by
        // distance.
        boolean lane = inLane(lateral, LANE_HALF_WIDTH);

        double halfWidth = column.piece().piece().halfWidthBlocks();
        // Edge columns reach here only within one block past the half width.
        boolean edge = !inBand(column);

        // Railings stand on bridges, tunnels and earthwork abutments.
        RailingSpec railing = (edge
            ? null
            : (kind == RoadCorridorContracts.PieceKind.BRIDGE
                || kind == RoadCorridorContracts.PieceKind.TUNNEL
                || abutment(column))
                ? railingSpec(level, x, z, minY, maxY)
                : null);

        BlockState road;
        BlockState roadSlab;
        if (edge) {
            road = null;
            roadSlab = null;
        } else if (!lane) {
            road = RoadSurfaceBlocks.SIDEWALK.get().defaultBlockState();
            roadSlab = RoadSurfaceBlocks.SIDEWALK_SLAB.get().defaultBlockState();
        } else if (inLane(lateral, 0.5) && dashed(column.along)) {
            road = RoadSurfaceBlocks.ASPHALT_MARKING.get().defaultBlockState();
            roadSlab = RoadSurfaceBlocks.ASPHALT_MARKING_SLAB.get().defaultBlockState();
        } else {
            road = RoadSurfaceBlocks.ASPHALT.get().defaultBlockState();
            roadSlab = RoadSurfaceBlocks.ASPHALT_SLAB.get().defaultBlockState();
        }

        switch (kind) {
            case EARTHWORK -> {
                if (edge) return false;
                if (railing != null) {
                    // With a railing: a full surface block and no slab.
                    setState(level, mutable, x, surfaceY, z, road);
                    writeRailing(level, mutable, x, z, railing, minY, maxY);
                } else {
                    setSurface(level, mutable, x, z, surfaceY, slab, road, roadSlab);
                }
                // At most eight blocks of stone are filled below, stopping at the first solid
                // block.
                ensureSolid(level, mutable, x, surfaceY - 1, z, SUPPORT_FILL_DEPTH, minY);
                clearAbove(level, mutable, x, z, railing != null ? railing.top() + 1 : surfaceY + (slab ? 2 : 1), surfaceY + CLEAR_HEIGHT, maxY);
                return true;
            }
            case BRIDGE -> {
                if (edge) return false;
                int laneTop = surfaceY + (slab ? 2 : 1);
                if (railing != null) {
                    setState(level, mutable, x, surfaceY, z, road);
                    writeRailing(level, mutable, x, z, railing, minY, maxY);
                    laneTop = railing.top() + 1;
                } else {
                    setSurface(level, mutable, x, z, surfaceY, slab, road, roadSlab);
                }
                // Sidewalk block as the deck's underside.
                setState(level, mutable, x, surfaceY - 1, z, RoadSurfaceBlocks.SIDEWALK.get().defaultBlockState());
                clearAbove(level, mutable, x, z, laneTop, surfaceY + CLEAR_HEIGHT, maxY);
                // Piers stand only within 1.5 of the line at pier stations. They start two below
                // the surface.
                if (distance <= 1.5 && pierStation(column.along)) {
                    buildPier(level, mutable, x, z, surfaceY - 2, minY);
                }
                return true;
            }
            case TUNNEL -> {
                if (edge) {
                    // Tunnel lights just outside the road band.
                    if (distance <= halfWidth + 1.0 && lightStation(column.along)) {
                        setState(level, mutable, x, surfaceY + 3, z, Blocks.SEA_LANTERN.defaultBlockState());
                    }
                    return false;
                }
                // Fill up to two blocks under the road, then clear the tunnel headroom.
                ensureSolid(level, mutable, x, surfaceY - 1, z, 2, minY);
                int laneTop = surfaceY + (slab ? 2 : 1);
                if (railing != null) {
                    setState(level, mutable, x, surfaceY, z, road);
                    clearAbove(level, mutable, x, z, railing.top() + 1, surfaceY + TUNNEL_HEIGHT, maxY);
                    writeRailing(level, mutable, x, z, railing, minY, maxY);
                } else {
                    setSurface(level, mutable, x, z, surfaceY, slab, road, roadSlab);
                    clearAbove(level, mutable, x, z, laneTop, surfaceY + TUNNEL_HEIGHT, maxY);
                }
                // The crown is one above the six-block headroom, at surfaceY + 7.
                int crown = surfaceY + TUNNEL_HEIGHT + 1;
                // Close the ceiling above the headroom with stone where it is open.
                if (crown <= maxY && !level.getBlockState(mutable.set(x, crown, z)).isSolid()) {
                    setState(level, mutable, x, crown, z, Blocks.STONE.defaultBlockState());
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Samples searched for a bridge on either side of an earthwork piece. */
    static final int ABUTMENT_SAMPLES = 2;

    /**
     * Whether an earthwork piece lies within ABUTMENT_SAMPLES samples of a bridge sample.
     */
    static boolean abutment(Column column) {
        if (column.piece().piece().kind() != RoadCorridorContracts.PieceKind.EARTHWORK) return false;
        var samples = column.piece().corridor().samples();
        int segment = column.piece().ordinal();
        // A piece spans samples ordinal and ordinal + 1, so the range covers two samples beyond
        // each end. Worked example: ordinal 10 checks samples 8 to 13.
        for (int offset = -ABUTMENT_SAMPLES; offset <= 1 + ABUTMENT_SAMPLES; offset++) {
            int sample = segment + offset;
            if (sample >= 0 && sample < samples.size()
                && samples.get(sample).kind() == CorridorNetwork.Kind.BRIDGE) return true;
        }
        return false;
    }

    /**
     * Writes the railing's wall blocks from above its base up to its top.
     */
    private static void writeRailing(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                     int x, int z, RailingSpec railing, int minY, int maxY) {
        for (int py = railing.base() + 1; py <= railing.top(); py++) {
            setState(level, mutable, x, py, z, railingWall(level, x, py, z, railing, minY, maxY));
        }
    }

    private static BlockState railingWall(WorldGenLevel level, int x, int y, int z, RailingSpec railing,
                                          int minY, int maxY) {
        BlockState state = Blocks.STONE_BRICK_WALL.defaultBlockState();
        // Without a scope, the wall keeps its default state with no sides set.
        if (RAILINGS.get() == null) return state;
        boolean north = wallAt(level, x, y, z - 1, minY, maxY);
        boolean south = wallAt(level, x, y, z + 1, minY, maxY);
        boolean west = wallAt(level, x - 1, y, z, minY, maxY);
        boolean east = wallAt(level, x + 1, y, z, minY, maxY);
        boolean upper = railing.wallAt(y + 1);
        return state
            .setValue(WallBlock.NORTH_WALL, north ? WallSide.LOW : WallSide.NONE)
            .setValue(WallBlock.SOUTH_WALL, south ? WallSide.LOW : WallSide.NONE)
            .setValue(WallBlock.WEST_WALL, west ? WallSide.LOW : WallSide.NONE)
            .setValue(WallBlock.EAST_WALL, east ? WallSide.LOW : WallSide.NONE)
            // A wall block above also needs a post.
            .setValue(WallBlock.UP, upper || railingPost(north, south, west, east));
    }

    /**
     * A post stands on an isolated wall and wherever the connections do not form a straight run.
     */
    static boolean railingPost(boolean north, boolean south, boolean west, boolean east) {
        // Worked examples: north alone gets a post. North and south get none. All four get none.
        // None at all gets a post.
        return (!north && !south && !west && !east) || north != south || west != east;
    }

    private static boolean wallAt(WorldGenLevel level, int x, int y, int z, int minY, int maxY) {
        RailingSpec railing = railingSpec(level, x, z, minY, maxY);
        return railing != null && railing.wallAt(y);
    }

    private static RailingSpec railingSpec(WorldGenLevel level, int x, int z, int minY, int maxY) {
        RailingScope scope = RAILINGS.get();
        if (scope == null) return null;
        // The key uses y = 0, so there is one cache entry per column at any height.
        long key = BlockPos.asLong(x, 0, z);
        RailingSpec cached = scope.cache().get(key);
        // A null result is cached too. containsKey tells "computed, no railing" apart from "not
        // computed yet".
        if (cached != null || scope.cache().containsKey(key)) return cached;
        RailingSpec computed = computeRailingSpec(level, scope, x, z, minY, maxY);
        scope.cache().put(key, computed);
        return computed;
    }

    /** Railing specs by position for every column in a box, computed without a level. */
    static Map<Long, RailingSpec> railingPlan(List<CorridorPieceIndex.IndexedPiece> pieces,
                                              int minX, int minZ, int maxX, int maxZ,
                                              int minY, int maxY) {
        // This replaces any scope already set on this thread and removes it on exit. Calling it
        // during placeChecked's column pass would drop that pass's scope, and its railings would
        // vanish. The level passed on is null.
        RAILINGS.set(new RailingScope(pieces, List.of()));
        try {
            Map<Long, RailingSpec> specs = new HashMap<>();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    RailingSpec spec = railingSpec(null, x, z, minY, maxY);
                    if (spec != null) specs.put(BlockPos.asLong(x, 0, z), spec);
                }
            }
            return specs;
        } finally {
            RAILINGS.remove();
        }
    }

    private static RailingSpec computeRailingSpec(WorldGenLevel level, RailingScope scope,
                                                  int x, int z, int minY, int maxY) {
        Column column = nearest(scope.pieces(), x, z);
        if (column == null || insideForeign(scope.foreign(), x, z) || !inBand(column)) return null;
        var piece = column.piece().piece();
        double halfWidth = piece.halfWidthBlocks();
        // Only columns within two blocks of the road's edge carry a railing.
        if (Math.abs(column.lateral) < halfWidth - 2.0 && column.distance < halfWidth - 2.0) return null;
        boolean openSide = switch (piece.kind()) {
            case BRIDGE -> true;
            case TUNNEL -> level != null && tunnelSideOpen(level, new BlockPos.MutableBlockPos(), x, z, column,
                (int) Math.floor(column.roadLevel));
            case EARTHWORK -> abutment(column);
            default -> false;
        };
        if (!openSide) return null;
        // A railing needs an edge: some neighbour off the road, outside its lane or inside a
        // foreign structure.
        boolean adjacentDeck = false;
        for (int dx = -1; dx <= 1 && !adjacentDeck; dx++) {
            for (int dz = -1; dz <= 1 && !adjacentDeck; dz++) {
                if (dx == 0 && dz == 0) continue;
                Column adjacent = nearest(scope.pieces(), x + dx, z + dz);
                // A neighbour outside its own piece's lane by half width, with no piece, or inside
                // a foreign box makes this column an edge.
                adjacentDeck |= adjacent == null
                    || !inLane(adjacent.lateral, adjacent.piece().piece().halfWidthBlocks())
                    || insideForeign(scope.foreign(), x + dx, z + dz);
            }
        }
        if (!adjacentDeck) return null;
        int base = (int) Math.floor(column.roadLevel);
        boolean half = column.roadLevel - base >= 0.5;
        // This is the same height window as the road surface.
        return (base < minY + 2 || base > maxY - CLEAR_HEIGHT - 1)
            ? null : new RailingSpec(base, half);
    }

    /** Horizontal unit normal to a segment, on the side of the lateral offset. */
    static double[] outwardNormal(double segmentX, double segmentZ, double lateral) {
        double length = Math.hypot(segmentX, segmentZ);
        if (length <= 1.0e-9) return new double[]{0.0, 0.0};
        // A lateral of exactly zero counts as the positive side.
        double sign = lateral < 0.0 ? -1.0 : 1.0;
        return new double[]{ -segmentZ / length * sign, segmentX / length * sign };
    }

    /**
     * Whether the ground just outside a tunnel's edge, at road level and one below, is open or
     * vegetation.
     */
    private static boolean tunnelSideOpen(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                          int x, int z, Column column, int surfaceY) {
        var piece = column.piece().piece();
        double[] outward = outwardNormal(piece.x1() - piece.x0(), piece.z1() - piece.z0(), column.lateral);
        if (outward[0] == 0.0 && outward[1] == 0.0) return false;
        // This is the distance to the road edge across. Worked example: half width 5, lateral -3.2
        // gives 1.8, probing 2.8 and 3.8 out.
        double sideStart = piece.halfWidthBlocks() - Math.abs(column.lateral);
        for (int step = 1; step <= TUNNEL_SIDE_PROBE_COLUMNS; step++) {
            double distance = sideStart + step;
            int sampleX = (int) Math.round(x + outward[0] * distance);
            int sampleZ = (int) Math.round(z + outward[1] * distance);
            for (int y = surfaceY - 1; y <= surfaceY; y++) {
                BlockState state = level.getBlockState(mutable.set(sampleX, y, sampleZ));
                // Mod vegetation counts as open.
                if (!state.isSolid() || vegetationLike(state)) return true;
            }
        }
        return false;
    }

    /** Centre line dashes: four blocks painted, four blank. */
    private static boolean dashed(double along) {
        // Worked example: along 0 to just under 4 is painted, 4 to just under 8 blank.
        return Math.floorMod((long) Math.floor(along / 4.0), 2L) == 0L;
    }

    private static boolean pierStation(double along) {
        // The phase lies in [0, 12). Worked example: along 12.5 has phase 0.5 and is a station.
        // Each station spans two along-units.
        double phase = along - Math.floor(along / PIER_SPACING) * PIER_SPACING;
        return phase < 2.0;
    }

    private static boolean lightStation(double along) {
        // One along-unit in every eight is a light station.
        double phase = along - Math.floor(along / LIGHT_SPACING) * LIGHT_SPACING;
        return phase < 1.0;
    }

    private static void setSurface(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                   int x, int z, int surfaceY, boolean slab, BlockState road, BlockState roadSlab) {
        setState(level, mutable, x, surfaceY, z, road);
        if (slab) {
            setState(level, mutable, x, surfaceY + 1, z, roadSlab.setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        }
    }

    /** Fills downward with stone, at most maxDepth blocks, until something solid is met. */
    private static void ensureSolid(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                    int x, int fromY, int z, int maxDepth, int minY) {
        // Mod vegetation does not count as solid and is filled over. Worked example: fromY 63 and
        // depth 8 fill 63 down to 56 at most.
        for (int py = fromY; py > fromY - maxDepth && py >= minY; py--) {
            BlockState state = level.getBlockState(mutable.set(x, py, z));
            if (state.isSolid() && !vegetationLike(state)) {
                return;
            }
            setState(level, mutable, x, py, z, Blocks.STONE.defaultBlockState());
        }
    }

    /**
     * Blocks from DynamicTrees and its addons, which the log and leaf tags do not cover.
     */
    static boolean vegetationLike(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && VEGETATION_NAMESPACES.contains(id.getNamespace());
    }

    private static final Set<String> VEGETATION_NAMESPACES = Set.of("dynamictrees",
        "dynamictreesplus", "dtbop", "dtbyg");

    private static void clearAbove(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                   int x, int z, int fromY, int toY, int maxY) {
        for (int py = fromY; py <= Math.min(toY, maxY); py++) {
            // Air is left alone, so no write is counted for it.
            if (!level.getBlockState(mutable.set(x, py, z)).isAir()) {
                setState(level, mutable, x, py, z, Blocks.AIR.defaultBlockState());
            }
        }
    }

    private static void buildPier(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                  int x, int z, int fromY, int minY) {
        BlockState pier = Blocks.STONE_BRICKS.defaultBlockState();
        // Down to solid ground, at most MAX_PIER_DEPTH blocks.
        for (int py = fromY; py >= Math.max(minY, fromY - MAX_PIER_DEPTH); py--) {
            BlockState existing = level.getBlockState(mutable.set(x, py, z));
            // Existing stone bricks do not stop the pier; it goes on through them.
            if (existing.isSolid() && !existing.is(Blocks.STONE_BRICKS)) {
                return;
            }
            setState(level, mutable, x, py, z, pier);
        }
    }

    /**
     * Describes the structure starts reaching the chunk and the first six foreign boxes, for the
     * refusal log.
     */
    private static String describe(WorldGenRegion region, ChunkPos own, List<BoundingBox> foreign) {
        StringBuilder legend = new StringBuilder();
        try {
            for (StructureStart start : region.getLevel().structureManager()
                .forWorldGenRegion(region)
                .startsForStructure(own, s -> true)) {
                legend.append(start.getStructure().type())
                    .append('@').append(start.getChunkPos()).append(' ');
            }
        } catch (RuntimeException e) {
            legend.append("(starts unavailable) ");
        }
        int shown = 0;
        for (BoundingBox box : foreign) {
            // At most six boxes are listed.
            if (shown++ >= 6) break;
            legend.append('[').append(box.minX()).append(',').append(box.minZ())
                .append("..").append(box.maxX()).append(',').append(box.maxZ()).append("] ");
        }
        return legend.toString();
    }

    /**
     * Per-thread write counts: attempts, writes refused by the region, and road columns inside
     * foreign structures. CUT holds the tree blocks cut to air, the roots of the orphan sweep.
     */
    private static final ThreadLocal<int[]> WRITE_STATS = ThreadLocal.withInitial(() -> new int[3]);
    private static final ThreadLocal<LongArrayList> CUT = ThreadLocal.withInitial(LongArrayList::new);

    private static void setState(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                 int x, int y, int z, BlockState state) {
        // The flags are 2 | 16 = 18: changes are sent to clients and neighbour shape updates are
        // skipped. Because of that, wall blocks never connect on their own, and railingWall sets
        // every side explicitly.
        final int UPDATE_CLIENTS = 2;
        final int UPDATE_ALL_IMMEDIATE = UPDATE_CLIENTS | 16;
        int[] stats = WRITE_STATS.get();
        stats[0]++;
        // Air over a tree part cuts the canopy; remember it for the orphan sweep.
        boolean cut = state.isAir() && treePart(level.getBlockState(mutable.set(x, y, z)));
        if (!level.setBlock(mutable.set(x, y, z), state, UPDATE_ALL_IMMEDIATE)) {
            stats[1]++;
        } else if (cut) {
            CUT.get().add(BlockPos.asLong(x, y, z));
        }
    }

    private static boolean treePart(BlockState state) {
        var kind = sweepKind(state);
        return kind == OrphanCanopySweep.Kind.LOG || kind == OrphanCanopySweep.Kind.LEAF
            || kind == OrphanCanopySweep.Kind.FIXED_LEAF;
    }

    /**
     * Classifies a block for the orphan canopy sweep: persistent vanilla leaves are FIXED_LEAF,
     * other leaves LEAF, logs and mod vegetation LOG, snow layers SNOW, and the rest GROUND or
     * SOFT by whether they block motion.
     */
    static OrphanCanopySweep.Kind sweepKind(BlockState state) {
        if (state.isAir()) return OrphanCanopySweep.Kind.AIR;
        boolean leafLike = state.getBlock() instanceof LeavesBlock
            || state.is(BlockTags.LEAVES);
        if (leafLike) {
            // Only persistent vanilla leaves are FIXED_LEAF. Mod leaves never are.
            boolean placed = !vegetationLike(state) && state.hasProperty(LeavesBlock.PERSISTENT)
                && state.getValue(LeavesBlock.PERSISTENT);
            return placed ? OrphanCanopySweep.Kind.FIXED_LEAF : OrphanCanopySweep.Kind.LEAF;
        }
        if (vegetationLike(state) || state.is(BlockTags.LOGS)) return OrphanCanopySweep.Kind.LOG;
        if (state.is(Blocks.SNOW)) return OrphanCanopySweep.Kind.SNOW;
        return state.blocksMotion() ? OrphanCanopySweep.Kind.GROUND : OrphanCanopySweep.Kind.SOFT;
    }

    /**
     * Removes tree blocks left floating beside the road, starting from the blocks cut in this
     * chunk.
     */
    private static void sweepOrphans(WorldGenLevel level, BlockPos.MutableBlockPos mutable,
                                     List<BoundingBox> foreign,
                                     int minX, int minZ, int maxX, int maxZ, int minY, int maxY) {
        LongArrayList cut = CUT.get();
        if (cut.isEmpty()) return;
        // The sweep works on a copy, since its own clearing adds to the cut list.
        LongArrayList roots = new LongArrayList(cut);
        int removed = new OrphanCanopySweep(new OrphanCanopySweep.Access() {
            @Override
            public OrphanCanopySweep.Kind kind(int x, int y, int z) {
                // Foreign structure columns count as ground, so nothing there is swept.
                return insideForeign(foreign, x, z)
                    ? OrphanCanopySweep.Kind.GROUND
                    : sweepKind(level.getBlockState(mutable.set(x, y, z)));
            }

            @Override
            public void clear(int x, int y, int z) {
                setState(level, mutable, x, y, z, Blocks.AIR.defaultBlockState());
            }
        }, minX, minZ, maxX, maxZ, minY, maxY).sweep(roots);
        if (removed > 0 && SWEEPS_LOGGED.incrementAndGet() <= 20) {
            LOGGER.info("DTC Road removed {} floating tree blocks beside the road around {},{}",
                removed, (minX + maxX) / 2, (minZ + maxZ) / 2);
        }
    }

    /**
     * Bounding boxes of the pieces of valid structure starts: those reaching the chunk, and those
     * held by the chunk and its eight neighbours.
     */
    private static List<BoundingBox> foreignPieceBoxes(WorldGenRegion region, ChunkPos own) {
        List<BoundingBox> boxes = new ArrayList<>();
        try {
            for (StructureStart start : region.getLevel().structureManager().forWorldGenRegion(region)
                .startsForStructure(own, s -> true)) {
                if (!start.isValid()) continue;
                for (StructurePiece piece : start.getPieces()) boxes.add(piece.getBoundingBox());
            }
        } catch (RuntimeException ignored) {
            // Fall through to whatever starts the chunks already hold.
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ChunkAccess chunk;
            try {
                chunk = region.getChunk(own.x + dx, own.z + dz);
            } catch (RuntimeException unavailable) {
                // A chunk the region cannot provide is skipped.
                continue;
            }
            for (StructureStart start : chunk.getAllStarts().values()) {
                if (!start.isValid()) continue;
                for (StructurePiece piece : start.getPieces()) boxes.add(piece.getBoundingBox());
            }
        }
        return boxes;
    }

    private static boolean insideForeign(List<BoundingBox> foreign, int x, int z) {
        for (BoundingBox box : foreign) {
            // Boxes are widened by one block on each side and Y is ignored. Worked example: x
            // 10..20 covers 9..21.
            if (x >= box.minX() - 1 && x <= box.maxX() + 1
                && z >= box.minZ() - 1 && z <= box.maxZ() + 1) return true;
        }
        return false;
    }

    private record RailingScope(List<CorridorPieceIndex.IndexedPiece> pieces,
                                List<BoundingBox> foreign,
                                Map<Long, RailingSpec> cache) {
        RailingScope(List<CorridorPieceIndex.IndexedPiece> pieces, List<BoundingBox> foreign) {
            this(pieces, foreign, new HashMap<>());
        }
    }

    /** Railing walls above a road at base height: one block, two on a half-block road. */
    record RailingSpec(int base, boolean half) {
        boolean wallAt(int y) {
            // Worked example: base 64 with half set has walls at 65 and 66 and top 66.
            return y == base + 1 || (half && y == base + 2);
        }

        int top() {
            return half ? base + 2 : base + 1;
        }
    }

    private static final ThreadLocal<RailingScope> RAILINGS = new ThreadLocal<>();

    /** Columns probed beyond a tunnel's edge for open ground. */
    static final int TUNNEL_SIDE_PROBE_COLUMNS = 2;

    /**
     * How far past a piece's ends, beyond the half width, a column still counts as in band.
     */
    private static final double BAND_END_SLACK = 0.75;

    /**
     * distance is to the clamped projection, lateral the signed offset across the line, parameter
     * the projection t in [0, 1].
     */
    private record Column(CorridorPieceIndex.IndexedPiece piece, double distance, double lateral,
                          double parameter, double roadLevel, double along) {
    }
}
