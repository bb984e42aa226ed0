package de.quavero.dtc.biomes.worldgen;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Road corridors that the V4 generator levels and keeps free of carving: straight pieces from
 * (x0, y0, z0) to (x1, y1, z1) with a paved band of {@code halfWidthBlocks} either side of the
 * centre line and an earthwork blend of {@code blendBlocks} beyond it. Heights are the top ground
 * block of the road bed. Columns are measured at their centres.
 */
public final class DtcV4RoadCorridorContract {
    private DtcV4RoadCorridorContract() {
    }

    /** How a piece meets the ground: levelled earthwork, or a bridge or tunnel that leaves it. */
    public enum Kind {
        EARTHWORK,
        BRIDGE,
        TUNNEL
    }

    /** One straight corridor segment. */
    public record Piece(double x0, double z0, int y0, double x1, double z1, int y1, Kind kind,
            double halfWidthBlocks, int blendBlocks) {
        public Piece {
            Objects.requireNonNull(kind, "piece kind");
            if (!(halfWidthBlocks >= 0.0D) || blendBlocks < 0)
                throw new IllegalArgumentException("corridor widths must be non-negative");
        }

        /** Whether the piece's reach (paved band plus blend) meets the inclusive block box. */
        public boolean influencesBox(int minX, int minZ, int maxX, int maxZ) {
            return distanceToBox(this, minX, minZ, maxX, maxZ) <= halfWidthBlocks + blendBlocks;
        }

        private Nearest nearestTo(double px, double pz) {
            double dx = x1 - x0;
            double dz = z1 - z0;
            double lengthSquared = dx * dx + dz * dz;
            double t = lengthSquared == 0.0D ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, ((px - x0) * dx + (pz - z0) * dz) / lengthSquared));
            double distance = Math.hypot(px - (x0 + dx * t), pz - (z0 + dz * t));
            return new Nearest(this, distance, t, y0 + (y1 - y0) * t);
        }
    }

    /** Nearest point of a piece to a column: its distance, position along the piece and road Y. */
    public record Nearest(Piece piece, double distance, double t, double roadY) {
    }

    /** Source of corridor pieces for the V4 generator. */
    public interface Provider {
        long worldSeed();

        /** Revision of the corridor plan; a new revision drops cached pieces. */
        default long revision() {
            return 0L;
        }

        List<Piece> piecesForChunk(int chunkX, int chunkZ);
    }

    /** The nearest piece to the column's centre; distance is infinite for no pieces. */
    public static Nearest nearest(List<Piece> pieces, int x, int z) {
        Nearest best = new Nearest(null, Double.POSITIVE_INFINITY, 0.0D, 0.0D);
        for (Piece piece : pieces) {
            Nearest candidate = piece.nearestTo(x + 0.5D, z + 0.5D);
            if (candidate.distance() < best.distance())
                best = candidate;
        }
        return best;
    }

    /** Whether the column lies in the paved band of some piece. */
    public static boolean pavedColumn(List<Piece> pieces, int x, int z) {
        for (Piece piece : pieces) {
            if (piece.nearestTo(x + 0.5D, z + 0.5D).distance() <= piece.halfWidthBlocks())
                return true;
        }
        return false;
    }

    /** Whether the paved band of some piece meets the inclusive block box. */
    public static boolean pavedBandTouchesBox(List<Piece> pieces, int minX, int minZ, int maxX, int maxZ) {
        for (Piece piece : pieces) {
            if (distanceToBox(piece, minX, minZ, maxX, maxZ) <= piece.halfWidthBlocks())
                return true;
        }
        return false;
    }

    /**
     * Top ground Y the earthwork pieces give the column: the road bed inside the paved band,
     * blended back to the original ground over the blend width; empty where no earthwork reaches.
     * The nearest earthwork piece decides.
     */
    public static OptionalInt targetGroundY(List<Piece> pieces, int x, int z, int originalGroundY) {
        Nearest best = null;
        for (Piece piece : pieces) {
            if (piece.kind() != Kind.EARTHWORK)
                continue;
            Nearest candidate = piece.nearestTo(x + 0.5D, z + 0.5D);
            if (candidate.distance() <= piece.halfWidthBlocks() + piece.blendBlocks()
                    && (best == null || candidate.distance() - piece.halfWidthBlocks()
                    < best.distance() - best.piece().halfWidthBlocks()))
                best = candidate;
        }
        if (best == null)
            return OptionalInt.empty();
        int road = (int) Math.round(best.roadY());
        double outside = best.distance() - best.piece().halfWidthBlocks();
        if (outside <= 0.0D)
            return OptionalInt.of(road);
        double s = outside / best.piece().blendBlocks();
        s = s * s * (3.0D - 2.0D * s);
        return OptionalInt.of((int) Math.round(road + (originalGroundY - road) * s));
    }

    /** Distance from a piece's centre line to the column centres of an inclusive block box. */
    private static double distanceToBox(Piece piece, int minX, int minZ, int maxX, int maxZ) {
        double loX = minX + 0.5D, loZ = minZ + 0.5D, hiX = maxX + 0.5D, hiZ = maxZ + 0.5D;
        if (segmentMeetsBox(piece, loX, loZ, hiX, hiZ))
            return 0.0D;
        double best = Math.min(pointToBox(piece.x0(), piece.z0(), loX, loZ, hiX, hiZ),
                pointToBox(piece.x1(), piece.z1(), loX, loZ, hiX, hiZ));
        best = Math.min(best, piece.nearestTo(loX, loZ).distance());
        best = Math.min(best, piece.nearestTo(loX, hiZ).distance());
        best = Math.min(best, piece.nearestTo(hiX, loZ).distance());
        return Math.min(best, piece.nearestTo(hiX, hiZ).distance());
    }

    private static double pointToBox(double x, double z, double loX, double loZ, double hiX, double hiZ) {
        double dx = Math.max(0.0D, Math.max(loX - x, x - hiX));
        double dz = Math.max(0.0D, Math.max(loZ - z, z - hiZ));
        return Math.hypot(dx, dz);
    }

    /** Liang-Barsky clip of the centre line against the box. */
    private static boolean segmentMeetsBox(Piece piece, double loX, double loZ, double hiX, double hiZ) {
        double dx = piece.x1() - piece.x0();
        double dz = piece.z1() - piece.z0();
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {piece.x0() - loX, hiX - piece.x0(), piece.z0() - loZ, hiZ - piece.z0()};
        double enter = 0.0D, leave = 1.0D;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0.0D) {
                if (q[i] < 0.0D)
                    return false;
            } else {
                double r = q[i] / p[i];
                if (p[i] < 0.0D)
                    enter = Math.max(enter, r);
                else
                    leave = Math.min(leave, r);
            }
        }
        return enter <= leave;
    }
}
