/*
 * Predicts mineshaft starts in the chunks around a set of transition roots and tests whether any
 * predicted piece box, padded by fixed margins, covers a column that a root marks in its row masks
 * within the vertical write range. The constructor checks the mineshaft structure set once and
 * stores a reason if its shape is not the expected one. Each check call then builds the set of
 * nearby source chunks and predicts a start for each, reusing cached predictions. It stops at the
 * first conflict. Otherwise it returns UNKNOWN or NO_DEFINITE_CONFLICT. Both check and clear are
 * synchronized because they share the prediction cache and the level reference.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.PotentialStructureConflictProbe.Chunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.InterventionChunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.MineInterventionResult;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.MineInterventionStatus;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

import org.slf4j.Logger;

/**
 * Forecasts vanilla mine starts near the selected transition roots and reports
 * whether any of their piece boxes intersect the roots' unconditional writes.
 */
final class MineshaftInterventionForecast {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Chunk radius around each root that is searched for starts; a root covers a 17x17 square,
     * which is 289 chunks.
     */
    private static final int REFERENCE_RADIUS_CHUNKS = 8;
    /**
     * Upper limit on distinct source chunks in one call; the limit is tested after each root is
     * added, so 15 roots that do not overlap (15 x 289 = 4335) exceed it.
     */
    private static final int MAX_SOURCE_CHUNKS = 4096;
    private static final int MAX_PIECES_PER_START = 4096;
    private static final String SET_ID = "minecraft:mineshafts";
    private static final Set<String> MEMBER_IDS =
            Set.of("minecraft:mineshaft", "minecraft:mineshaft_mesa");

    /**
     * Held weakly so the forecast does not keep the level alive; once it is collected, or after
     * clear, check returns UNKNOWN.
     */
    private final WeakReference<ServerLevel> level;
    private final ChunkGeneratorStructureState structureState;
    private final StructureSet mineshafts;
    /**
     * Non-null when the constructor found a structure-set shape it does not accept; each later
     * finding overwrites an earlier one, and only whether it is null matters.
     */
    private final String unsupportedReason;
    /**
     * Cache keyed by source chunk; it stores real and UNKNOWN predictions but never NONE, so
     * chunks without a start are predicted again on each call.
     */
    private final Map<Chunk, Prediction> starts = new HashMap<>();

    MineshaftInterventionForecast(
            ServerLevel level,
            ChunkGeneratorStructureState structureState) {
        this.level = new WeakReference<>(level);
        this.structureState = structureState;
        StructureSet selected = null;
        String reason = null;
        // Flags a reason when the mineshaft set appears twice, uses a placement class other than
        // RandomSpreadStructurePlacement, or when another set also contains a MineshaftStructure.
        for (Holder<StructureSet> holder : structureState.possibleStructureSets()) {
            // Sets without a registry key get an empty id, so they can never match SET_ID.
            String id = holder.unwrapKey()
                    .map(key -> key.location().toString())
                    .orElse("");
            boolean generatesMine = holder.value().structures().stream()
                    .anyMatch(entry -> entry.structure().value()
                            instanceof MineshaftStructure);
            if (SET_ID.equals(id)) {
                if (selected != null || holder.value().placement()
                                .getClass()
                        != RandomSpreadStructurePlacement.class) {
                    reason = "mineshaft set placement/identity changed";
                }
                selected = holder.value();
            } else if (generatesMine) {
                reason = "a second structure set can generate mineshafts";
            }
        }
        if (selected == null) {
            reason = "vanilla mineshaft set unavailable";
        } else {
            Set<String> memberIds = new TreeSet<>();
            for (StructureSet.StructureSelectionEntry entry : selected.structures()) {
                memberIds.add(entry.structure().unwrapKey()
                        .map(key -> key.location().toString())
                        .orElse(""));
                // Requires the exact class rather than a subclass, and a positive weight so the
                // weighted pick in predict always has a non-zero total.
                if (entry.structure().value().getClass() != MineshaftStructure.class
                        || entry.weight() <= 0) {
                    reason = "mineshaft member implementation changed";
                }
            }
            // Requires both the exact pair of ids and exactly two entries, because two entries
            // sharing one id would still give a matching id set.
            if (!MEMBER_IDS.equals(memberIds) || selected.structures().size() != 2) {
                reason = "mineshaft set members changed";
            }
        }
        mineshafts = selected;
        unsupportedReason = reason;
    }

    synchronized MineInterventionResult check(Set<InterventionChunk> roots, int groundY) {
        // The cheap argument and state checks run before any scanning, and each returns UNKNOWN
        // with a logged reason.
        if (roots == null || roots.isEmpty()) {
            return unavailable("no exact selected transition roots");
        }
        if (unsupportedReason != null) {
            return unavailable(unsupportedReason);
        }
        ServerLevel currentLevel = this.level.get();
        // Compared by identity, so a generator state that has been replaced makes the cached
        // predictions unusable.
        if (currentLevel == null
                || currentLevel.getChunkSource().getGeneratorState()
                        != structureState) {
            return unavailable("generator state changed or world was released");
        }
        ChunkGenerator generator = currentLevel.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator)
                || !DtcNativeSurfaceBiomeEligibility.supportedGeneratorClass(generator.getClass())) {
            return unavailable("non-vanilla generator height oracle: " + generator.getClass().getName());
        }
        // The write interval runs from groundY - 6 up to the top build layer; both ends must lie
        // in the world.
        if (groundY - 6 < currentLevel.getMinBuildHeight()
                || groundY > currentLevel.getMaxBuildHeight() - 1) {
            return unavailable("city ground lies outside world write interval");
        }
        // The TreeSet rejects roots that compare equal, and it also gives a fixed iteration order,
        // so the reported conflict is the same on every run.
        Set<InterventionChunk> transitionRoots = new TreeSet<>();
        for (InterventionChunk root : roots) {
            if (root == null) {
                return unavailable("null transition root");
            }
            if (!transitionRoots.add(root)) {
                return unavailable("duplicate intervention chunk ownership");
            }
        }

        // Every chunk within the reference radius of a root may host a mine start reaching it.
        Set<Chunk> sourceChunks = new TreeSet<>();
        for (InterventionChunk root : transitionRoots) {
            Chunk chunk = root.chunk();
            for (long x = chunk.x() - (long) REFERENCE_RADIUS_CHUNKS;
                    x <= chunk.x() + (long) REFERENCE_RADIUS_CHUNKS; x++) {
                for (long z = chunk.z() - (long) REFERENCE_RADIUS_CHUNKS;
                        z <= chunk.z() + (long) REFERENCE_RADIUS_CHUNKS; z++) {
                    // Coordinates are widened to long so that roots near the int limits fail
                    // cleanly instead of wrapping.
                    if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                            || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) {
                        return unavailable("source coordinate overflow");
                    }
                    sourceChunks.add(new Chunk((int) x, (int) z));
                }
            }
            if (sourceChunks.size() > MAX_SOURCE_CHUNKS) {
                return unavailable("bounded source scan exceeded");
            }
        }

        long scanStarted = System.nanoTime();
        int valid = 0;
        int hits = 0;
        boolean unknownSeen = false;
        // Sources are visited in sorted order, so the first conflicting source in that order is
        // the one reported.
        for (Chunk source : sourceChunks) {
            Prediction prediction = starts.get(source);
            if (prediction == null) {
                // NONE is compared by identity, and it is also what keeps the sentinel out of the
                // cache.
                prediction = predict(currentLevel, source);
                if (prediction != Prediction.NONE) {
                    starts.put(source, prediction);
                }
            } else {
                hits++;
            }
            if (prediction.unknown()) {
                unknownSeen = true;
                continue;
            }
            if (prediction.pieces().isEmpty()) {
                continue;
            }
            valid++;
            // The source set is a union over all roots, so a source may be more than 8 chunks from
            // this particular root; the Chebyshev test skips those roots.
            for (InterventionChunk root : transitionRoots) {
                Chunk rootChunk = root.chunk();
                if (Math.abs((long) rootChunk.x() - source.x())
                        > REFERENCE_RADIUS_CHUNKS
                        || Math.abs((long) rootChunk.z() - source.z())
                        > REFERENCE_RADIUS_CHUNKS) {
                    continue;
                }
                long minX = rootChunk.x() * 16L;
                long minZ = rootChunk.z() * 16L;
                // Chunk index times 16 can overflow int for extreme chunks; such a root cannot be
                // checked and makes the result UNKNOWN.
                if (minX < Integer.MIN_VALUE || minX + 15L > Integer.MAX_VALUE
                        || minZ < Integer.MIN_VALUE
                        || minZ + 15L > Integer.MAX_VALUE) {
                    unknownSeen = true;
                    continue;
                }
                int rootMinX = (int) minX;
                int rootMinZ = (int) minZ;
                // A start in the root's own chunk is always examined. Other starts are examined
                // only if their overall box, widened by 4 blocks, overlaps the root's 16x16
                // columns. startBox is never null here, because NONE and UNKNOWN were skipped above.
                if (!source.equals(rootChunk)
                        && !prediction.startBox().intersects(
                                rootMinX - 4, rootMinZ - 4,
                                rootMinX + 19, rootMinZ + 19)) {
                    continue;
                }
                // Any start that reaches a root marks the result UNKNOWN even if no piece
                // conflicts, because only a definite conflict is reported as certain.
                unknownSeen = true;
                for (BoundingBox piece : prediction.pieces()) {
                    // The vertical range passed here is the same write interval that was validated
                    // at the top of check.
                    if (intersectsUnconditionalWrite(piece, root,
                            groundY - 6, currentLevel.getMaxBuildHeight() - 1)) {
                        logScan(transitionRoots.size(), sourceChunks.size(), valid,
                                hits, scanStarted, "DEFINITE_CONFLICT");
                        return new MineInterventionResult(
                                MineInterventionStatus.DEFINITE_CONFLICT,
                                Optional.of(rootChunk),
                                "generated vanilla mine start "
                                        + source.x() + "," + source.z()
                                        + " intersects selected transition root "
                                        + rootChunk.x() + "," + rootChunk.z());
                    }
                }
            }
        }
        logScan(transitionRoots.size(), sourceChunks.size(), valid, hits, scanStarted,
                unknownSeen ? "UNKNOWN" : "NO_DEFINITE_CONFLICT");
        // If no start could be predicted with certainty and none reached a root, the result is
        // NO_DEFINITE_CONFLICT.
        return unknownSeen
                ? unknown("referenced mine needs the runtime full-envelope guard, or an exact mine start could not be predicted")
                : new MineInterventionResult(MineInterventionStatus.NO_DEFINITE_CONFLICT,
                        Optional.empty(),
                        "no definite upper-envelope mine collision; runtime structure guard remains authoritative");
    }

    /**
     * Tests the box, padded by 4 horizontally, 50 above and 21 below, against an inclusive
     * rectangle and height range; long arithmetic prevents the padding from overflowing.
     */
    static boolean intersectsUnconditionalWrite(BoundingBox box, int minX, int minZ,
            int maxX, int maxZ, int minY, int maxY) {
        return maxX >= box.minX() - 4L && minX <= box.maxX() + 4L
                && maxZ >= box.minZ() - 4L && minZ <= box.maxZ() + 4L
                && minY <= box.maxY() + 50L
                && maxY >= box.minY() - 21L;
    }

    /**
     * Uses the same padding as the rectangle overload, but checks only the columns the root marks.
     * It clips the padded box to the root's local 0..15 range, builds an x bit mask, and tests it
     * against each z row mask.
     */
    static boolean intersectsUnconditionalWrite(BoundingBox box,
            InterventionChunk root, int minY, int maxY) {
        if (minY > box.maxY() + 50L || maxY < box.minY() - 21L) {
            return false;
        }
        long rootMinX = root.chunk().x() * 16L;
        long rootMinZ = root.chunk().z() * 16L;
        // Example: root chunk x=2 gives rootMinX=32; a box with x range 30..40 padded to 26..44
        // becomes local 0..12 after clipping.
        long minX = Math.max(0L, box.minX() - 4L - rootMinX);
        long maxX = Math.min(15L, box.maxX() + 4L - rootMinX);
        long minZ = Math.max(0L, box.minZ() - 4L - rootMinZ);
        long maxZ = Math.min(15L, box.maxZ() + 4L - rootMinZ);
        if (minX > maxX || minZ > maxZ) {
            return false;
        }
        // Bit mask of the local x columns covered by the expanded box.
        int width = Math.toIntExact(maxX - minX + 1L);
        // Continuing the example, width 13 gives mask 0x1FFF starting at bit 0; a width of 16 is
        // handled separately because 1 << 16 minus 1 is only correct by chance and the shift form
        // is kept below 16.
        int mask = width == 16 ? 0xFFFF
                : ((1 << width) - 1) << Math.toIntExact(minX);
        for (int z = Math.toIntExact(minZ); z <= Math.toIntExact(maxZ); z++) {
            // rowMasks is indexed by local z, and each bit stands for one local x column in that
            // row.
            if ((root.rowMasks().get(z) & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE when the placement rejects the chunk or every candidate fails, UNKNOWN on any
     * runtime or linkage failure or implausible pieces, and otherwise the start's box and piece
     * boxes.
     */
    private Prediction predict(ServerLevel currentLevel, Chunk source) {
        try {
            if (!mineshafts.placement().isStructureChunk(
                    structureState, source.x(), source.z())) {
                return Prediction.NONE;
            }
            ChunkGenerator generator = currentLevel.getChunkSource().getGenerator();
            ChunkPos pos = new ChunkPos(source.x(), source.z());
            List<StructureSet.StructureSelectionEntry> candidates =
                    new ArrayList<>(mineshafts.structures());
            // The random source is seeded per chunk from the level seed, so repeated predictions
            // for the same chunk are deterministic.
            WorldgenRandom random =
                    new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(structureState.getLevelSeed(), source.x(), source.z());
            int totalWeight = 0;
            for (StructureSet.StructureSelectionEntry entry : candidates) {
                totalWeight = Math.addExact(totalWeight, entry.weight());
            }
            while (!candidates.isEmpty()) {
                // Weighted pick: with weights 1 and 1, a selector of 1 passes the first entry
                // (1-1=0) and stops at the second (0-1<0), giving index 1.
                int selector = random.nextInt(totalWeight);
                int selectedIndex = 0;
                for (StructureSet.StructureSelectionEntry entry : candidates) {
                    selector -= entry.weight();
                    if (selector < 0) {
                        break;
                    }
                    selectedIndex++;
                }
                StructureSet.StructureSelectionEntry selected =
                        candidates.get(selectedIndex);
                Structure structure = selected.structure().value();
                // Generates with reference count 0 and a biome test limited to the structure's own
                // biomes; the returned start is used only for its boxes and is never placed in the
                // world.
                StructureStart start = structure.generate(
                        currentLevel.registryAccess(),
                        generator,
                        generator.getBiomeSource(),
                        structureState.randomState(),
                        currentLevel.getStructureManager(),
                        structureState.getLevelSeed(),
                        pos,
                        0,
                        currentLevel,
                        structure.biomes()::contains);
                if (start.isValid()) {
                    if (start.getPieces().size() > MAX_PIECES_PER_START) {
                        return Prediction.UNKNOWN;
                    }
                    List<BoundingBox> pieces = new ArrayList<>();
                    for (StructurePiece piece : start.getPieces()) {
                        BoundingBox box = piece.getBoundingBox();
                        // An inverted or missing box would make the intersection arithmetic
                        // meaningless, so the whole start becomes UNKNOWN.
                        if (box == null || box.minX() > box.maxX()
                                || box.minY() > box.maxY()
                                || box.minZ() > box.maxZ()) {
                            return Prediction.UNKNOWN;
                        }
                        pieces.add(box);
                    }
                    return new Prediction(start.getBoundingBox(), List.copyOf(pieces), false);
                }
                // A candidate whose start is invalid is removed together with its weight, so the
                // next pick is made only among the remaining entries.
                candidates.remove(selectedIndex);
                totalWeight -= selected.weight();
            }
            return Prediction.NONE;
        } catch (RuntimeException | LinkageError exception) {
            return Prediction.UNKNOWN;
        }
    }

    /**
     * Clearing the level reference as well makes every later check return UNKNOWN instead of
     * predicting again.
     */
    synchronized void clear() {
        starts.clear();
        level.clear();
    }

    private static void logScan(int roots, int sourceChunks, int valid, int hits,
            long startNanos, String result) {
        LOGGER.info("DTC_MINE_FORECAST roots={} source_chunks={} valid_starts={} cache_hits={} elapsed_ms={} status={}",
                roots, sourceChunks, valid, hits,
                (System.nanoTime() - startNanos) / 1_000_000L, result);
    }

    private static MineInterventionResult unknown(String reason) {
        return new MineInterventionResult(MineInterventionStatus.UNKNOWN,
                Optional.empty(), reason);
    }

    private static MineInterventionResult unavailable(String reason) {
        LOGGER.info("DTC_MINE_FORECAST status=UNKNOWN reason={}", reason);
        return unknown(reason);
    }

    /**
     * NONE and UNKNOWN are shared sentinels with a null startBox; check tests them by identity and
     * by the unknown flag before reading startBox.
     */
    private record Prediction(
            BoundingBox startBox,
            List<BoundingBox> pieces,
            boolean unknown) {
        private static final Prediction NONE = new Prediction(null, List.of(), false);
        private static final Prediction UNKNOWN = new Prediction(null, List.of(), true);
    }
}
