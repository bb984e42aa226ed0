/*
 * Surface rule for one chunk that applies the DTC land palettes only to the top block of each
 * column and remembers what they produced. The constructor copies the top Y of all 256 columns
 * from the primed WORLD_SURFACE_WG heightmap. apply builds one palette per ground family and
 * returns a rule that works out the family of each column from source.landBiomeAt and hands every
 * non-null result to propose, which rejects conflicting proposals. finish must run once after the
 * surface pass: it records only the proposals the chunk still holds and freezes the builder, and
 * any tryApply afterwards throws.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.jspecify.annotations.Nullable;

/** Surface rule that applies the DTC land palette only at each column's top block and records what it placed. */
public final class DtcRiverSurfacePass extends SurfaceRules implements SurfaceRules.RuleSource
{
    /**
     * Cached values() array; palettes are stored and looked up by family ordinal.
     */
    private static final DtcNaturalGroundMaterials.Family[] FAMILIES = DtcNaturalGroundMaterials.Family.values();

    private final ChunkAccess chunk;
    private final DtcV4BiomeSource source;
    private final DtcRiverGroundData.Builder builder;
    /**
     * One slot per column, indexed x | (z << 4) with local x and z in 0..15.
     */
    private final int[] topY = new int[256];
    /**
     * A null slot means nothing has been proposed for that column yet.
     */
    private final BlockState[] proposedStates = new BlockState[256];
    private final DtcNaturalGroundMaterials.Family[] proposedFamilies = new DtcNaturalGroundMaterials.Family[
        256
        ];
    /**
     * Column indices in order of first proposal; each index is added at most once, so
     * proposedCount never exceeds 256.
     */
    private final int[] proposedIndices = new int[256];
    private int proposedCount;
    private boolean finished;

    public DtcRiverSurfacePass(
        final ChunkAccess chunk,
        final DtcV4BiomeSource source,
        final DtcRiverGroundData.Builder builder
    )
    {
        this.chunk = Objects.requireNonNull(chunk, "surface chunk");
        this.source = Objects.requireNonNull(source, "V4 biome source");
        this.builder = Objects.requireNonNull(builder, "river ground builder");
        // Without a primed heightmap there is no top Y to compare against, so construction fails
        // instead of guessing.
        if (!chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE_WG)) {
            throw new IllegalStateException("V4 river surface requires the existing noise heightmap");
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Example: local x 3, z 2 gives slot 3 | 32 = 35.
                this.topY[x | (z << 4)] =
                    chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            }
        }
    }

    @Override
    public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> codec()
    {
        // A unit codec writes no fields and decodes back to this same instance.
        return KeyDispatchDataCodec.of(MapCodec.unit(this));
    }

    @Override
    public SurfaceRules.SurfaceRule apply(final SurfaceRules.Context context)
    {
        // Palettes are rebuilt for each context passed to apply, one per family.
        final SurfaceRules.SurfaceRule[] palettes = new SurfaceRules.SurfaceRule[FAMILIES.length];
        for (final DtcNaturalGroundMaterials.Family family : FAMILIES) {
            palettes[family.ordinal()] = DtcSurfaceRules.landPalette(family).apply(context);
        }
        return new SurfaceRules.SurfaceRule()
        {
            // Caches the family of the last column so landBiomeAt runs only when the column
            // changes between calls.
            private int lastIndex = -1;
            private DtcNaturalGroundMaterials.Family family;

            @Nullable
            @Override
            public BlockState tryApply(final int x, final int y, final int z)
            {
                if (DtcRiverSurfacePass.this.finished) {
                    throw new IllegalStateException("river surface pass is finished");
                }
                // Blocks outside this chunk return null and leave the decision to other rules.
                if ((x >> 4) != DtcRiverSurfacePass.this.chunk.getPos().x
                    || (z >> 4) != DtcRiverSurfacePass.this.chunk.getPos().z) {
                    return null;
                }
                // Masking gives local coordinates, also for negative positions: block x -3 becomes
                // 13.
                final int index = (x & 15) | ((z & 15) << 4);
                // Any y other than the recorded top of the column is left to other rules.
                if (y != DtcRiverSurfacePass.this.topY[index]) {
                    return null;
                }
                if (this.lastIndex != index) {
                    this.family = DtcNaturalGroundMaterials
                        .classify(DtcRiverSurfacePass.this.source.landBiomeAt(x, z))
                        .orElseThrow(() -> new IllegalStateException("V4 surface has no DTC land role"));
                    this.lastIndex = index;
                }
                // A palette may return null; only a non-null state is proposed and recorded.
                final BlockState state = palettes[this.family.ordinal()].tryApply(x, y, z);
                if (state != null) {
                    DtcRiverSurfacePass.this.propose(index, state, this.family);
                }
                return state;
            }
        };
    }

    private void propose(
        final int index,
        final BlockState state,
        final DtcNaturalGroundMaterials.Family family
    )
    {
        // Guards against a palette producing a block outside its own family.
        if (!family.accepts(state)) {
            throw new IllegalStateException("river surface left its canonical palette");
        }
        // The first proposal for a column stores its index; a repeat must match the earlier state
        // by identity and the same family, or it throws.
        if (this.proposedStates[index] == null) {
            this.proposedIndices[this.proposedCount++] = index;
        } else if (this.proposedStates[index] != state || this.proposedFamilies[index] != family) {
            throw new IllegalStateException("conflicting river surface decision");
        }
        this.proposedStates[index] = state;
        this.proposedFamilies[index] = family;
    }

    /** Records every proposed top block that the chunk still holds, then freezes the ground data. */
    public DtcRiverGroundData finish()
    {
        // A second finish throws instead of freezing the builder twice.
        if (this.finished) {
            throw new IllegalStateException("river surface pass already finished");
        }
        this.finished = true;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int n = 0; n < this.proposedCount; n++) {
            final int index = this.proposedIndices[n];
            // Reverses the packing: the low four bits give local x and the bits above give local
            // z.
            int x = this.chunk.getPos().getMinBlockX() + (index & 15);
            int z = this.chunk.getPos().getMinBlockZ() + (index >> 4);
            pos.set(x, this.topY[index], z);
            final BlockState state = this.proposedStates[index];
            // Identity comparison: if a later step changed the top block, that column is not
            // recorded.
            if (this.chunk.getBlockState(pos) == state) {
                this.builder.record(x, this.topY[index], z, state, this.proposedFamilies[index]);
            }
        }
        // The frozen result includes only the recorded columns.
        return this.builder.freeze();
    }
}
