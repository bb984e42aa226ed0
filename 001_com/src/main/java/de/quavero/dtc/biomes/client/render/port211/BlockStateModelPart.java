/*
 * Contract for one part of a block-state model: its quads per face, ambient-occlusion mode,
 * particle material and material flags.
 */
package de.quavero.dtc.biomes.client.render.port211;

import java.util.List;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.common.util.TriState;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction direction);

    boolean useAmbientOcclusion();

    default TriState ambientOcclusion() {
        // true maps to DEFAULT rather than TRUE; false forces FALSE.
        return this.useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }

    Material.Baked particleMaterial();

    int materialFlags();
}
