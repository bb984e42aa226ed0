// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.Beardifier): terrain density added around structure pieces and jigsaw junctions.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import java.util.Iterator;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private final List<Rigid> pieces = new ObjectArrayList<>();
    private final List<JigsawJunction> junctions = new ObjectArrayList<>();

    public Beardifier(ObjectListIterator<Rigid> pieces, ObjectListIterator<JigsawJunction> junctions) {
        pieces.forEachRemaining(this.pieces::add);
        junctions.forEachRemaining(this.junctions::add);
    }

    /** Solid density (0.8) inside a piece box below its ground level, nothing elsewhere. */
    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // Junctions are kept but never read, and no falloff is applied; the game's beardifier sums
        // distance-weighted kernels over both pieces and junctions.
        for (Rigid piece : pieces) {
            BoundingBox box = piece.box();
            if (box.isInside(context.blockX(), context.blockY(), context.blockZ())
                    && context.blockY() < box.minY() + piece.groundLevelDelta()) return 0.8D;
        }
        return 0.0D;
    }

    @Override
    public double minValue() {
        return 0.0D;
    }

    @Override
    public double maxValue() {
        return pieces.isEmpty() ? 0.0D : 0.8D;
    }

    public record Rigid(BoundingBox box, int groundLevelDelta) {
    }
}
