package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Precomputed corridor piece index, the {@code CorridorSource} adapter for the routed
 * road objects.
 *
 * <p>Every pair of consecutive corridor samples that is not fully shared becomes one
 * piece, registered in a grid of square cells. A chunk or box query inspects the cells
 * around it and returns the pieces whose bounding box, widened by the piece's
 * influence, intersects the queried box. Queries return fresh plain lists.
 */
public final class CorridorPieceIndex implements RoadCorridorContracts.CorridorSource {

    /** Cell edge in blocks. */
    private static final int CELL_BLOCKS = 64;

    private final long worldSeed;
    private final List<IndexedPiece> pieces = new ArrayList<>();
    private final Map<Long, List<IndexedPiece>> cells = new HashMap<>();
    private final double maxInfluence;

    /** Build the index from the corridors of the given network. */
    public CorridorPieceIndex(CorridorNetwork network) {
        Objects.requireNonNull(network, "network");
        this.worldSeed = network.worldSeed();
        double maxInf = 0.0;
        int corridorNumber = 0;
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            // The count is raised before use, so the first corridor is number 1.
            corridorNumber++;
            List<CorridorNetwork.Sample> samples = corridor.samples();
            // A corridor with fewer than two samples yields no piece.
            for (int si = 0; si + 1 < samples.size(); si++) {
                CorridorNetwork.Sample a = samples.get(si);
                CorridorNetwork.Sample b = samples.get(si + 1);
                if (a.kind() == CorridorNetwork.Kind.SHARED && b.kind() == CorridorNetwork.Kind.SHARED) {
                    continue; // a fully shared segment yields no piece
                }
                // A piece with one shared end takes its kind from the other end, so only a fully
                // shared pair is dropped.
                CorridorNetwork.Kind kind = a.kind() == CorridorNetwork.Kind.SHARED ? b.kind() : a.kind();
                RoadCorridorContracts.PieceKind pieceKind = switch (kind) {
                    case BRIDGE -> RoadCorridorContracts.PieceKind.BRIDGE;
                    case TUNNEL -> RoadCorridorContracts.PieceKind.TUNNEL;
                    default -> RoadCorridorContracts.PieceKind.EARTHWORK;
                };
                RoadCorridorContracts.Piece piece = new RoadCorridorContracts.Piece(
                    a.x(), a.z(), a.floorY(),
                    b.x(), b.z(), b.floorY(),
                    pieceKind,
                    corridor.halfWidthBlocks(), corridor.blendBlocks());
                IndexedPiece indexed = new IndexedPiece(piece, corridor, corridorNumber, si, a, b);
                pieces.add(indexed);
                double influence = corridor.halfWidthBlocks() + corridor.blendBlocks();
                // maxInf only grows, so each piece is registered at least as widely as its own
                // influence plus one block; pieces built later may get wider margins than earlier
                // ones.
                maxInf = Math.max(maxInf, influence);
                // Register the piece in the cells its bounding box touches, widened by
                // the largest influence seen so far plus one block.
                int minCellX = Math.floorDiv((int) Math.floor(Math.min(a.x(), b.x()))
                    - (int) Math.ceil(maxInf) - 1, CELL_BLOCKS);
                int maxCellX = Math.floorDiv((int) Math.ceil(Math.max(a.x(), b.x()))
                    + (int) Math.ceil(maxInf) + 1, CELL_BLOCKS);
                int minCellZ = Math.floorDiv((int) Math.floor(Math.min(a.z(), b.z()))
                    - (int) Math.ceil(maxInf) - 1, CELL_BLOCKS);
                int maxCellZ = Math.floorDiv((int) Math.ceil(Math.max(a.z(), b.z()))
                    + (int) Math.ceil(maxInf) + 1, CELL_BLOCKS);
                for (int cx = minCellX; cx <= maxCellX; cx++) {
                    for (int cz = minCellZ; cz <= maxCellZ; cz++) {
                        cells.computeIfAbsent(cellKey(cx, cz), k -> new ArrayList<>()).add(indexed);
                    }
                }
            }
        }
        this.maxInfluence = maxInf;
    }

    public int pieceCount() {
        return pieces.size();
    }

    /** A contract piece together with the corridor and samples it was built from. */
    public record IndexedPiece(
        RoadCorridorContracts.Piece piece,
        CorridorNetwork.Corridor corridor,
        int corridorNumber,     // 1-based position of the corridor in the network
        int ordinal,            // index of the piece's first sample along the corridor
        CorridorNetwork.Sample from,
        CorridorNetwork.Sample to) {
    }

    @Override
    public long worldSeed() {
        return worldSeed;
    }

    @Override
    public List<RoadCorridorContracts.Piece> piecesForChunk(int chunkX, int chunkZ) {
        List<IndexedPiece> in = indexedPiecesForChunk(chunkX, chunkZ);
        List<RoadCorridorContracts.Piece> out = new ArrayList<>(in.size());
        for (IndexedPiece p : in) {
            out.add(p.piece());
        }
        return out;
    }

    /** Chunk query that keeps each piece's corridor and samples. */
    public List<IndexedPiece> indexedPiecesForChunk(int chunkX, int chunkZ) {
        // A chunk is 16 blocks. Chunk -1 covers blocks -16 to -1.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        return indexedPiecesForBox(minX, minZ, minX + 15, minZ + 15);
    }

    /** Every piece whose influence box intersects the block box, sorted by corridor id and ordinal. */
    public List<IndexedPiece> indexedPiecesForBox(int minX, int minZ, int maxX, int maxZ) {
        // This is the largest influence plus two blocks. On an empty network it is 2, and every
        // lookup misses.
        int inflate = (int) Math.ceil(maxInfluence) + 2;
        int minCellX = Math.floorDiv(minX - inflate, CELL_BLOCKS);
        int maxCellX = Math.floorDiv(maxX + inflate, CELL_BLOCKS);
        int minCellZ = Math.floorDiv(minZ - inflate, CELL_BLOCKS);
        int maxCellZ = Math.floorDiv(maxZ + inflate, CELL_BLOCKS);
        // A piece registered in several cells turns up in several buckets. Records compare by
        // value, so identity keeps separate pieces with equal components as distinct entries.
        Set<IndexedPiece> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int cx = minCellX; cx <= maxCellX; cx++) {
            for (int cz = minCellZ; cz <= maxCellZ; cz++) {
                List<IndexedPiece> bucket = cells.get(cellKey(cx, cz));
                if (bucket == null) {
                    continue;
                }
                for (IndexedPiece p : bucket) {
                    RoadCorridorContracts.Piece pc = p.piece();
                    double inf = pc.halfWidthBlocks() + pc.blendBlocks() + 1.0;
                    // The box is treated as reaching maxX + 1 and maxZ + 1, the far edge of its
                    // last block. Each piece is widened by its own influence plus one block.
                    if (Math.min(pc.x0(), pc.x1()) - inf > maxX + 1
                        || Math.max(pc.x0(), pc.x1()) + inf < minX
                        || Math.min(pc.z0(), pc.z1()) - inf > maxZ + 1
                        || Math.max(pc.z0(), pc.z1()) + inf < minZ) {
                        continue;
                    }
                    seen.add(p);
                }
            }
        }
        List<IndexedPiece> out = new ArrayList<>(seen);
        // The set has no stable order, so sorting makes the result deterministic.
        out.sort((l, r) -> {
            int c = l.corridor().id().compareTo(r.corridor().id());
            return c != 0 ? c : Integer.compare(l.ordinal(), r.ordinal());
        });
        return out;
    }

    private static long cellKey(int cellX, int cellZ) {
        // The cell x goes in the high 32 bits, and z is masked so a negative z does not
        // sign-extend over x. For example, (1, -1) gives 0x00000001_FFFFFFFF.
        return ((long) cellX << 32) | (cellZ & 0xFFFF_FFFFL);
    }
}
