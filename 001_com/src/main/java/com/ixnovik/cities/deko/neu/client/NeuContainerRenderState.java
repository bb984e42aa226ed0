package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuDef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Per-frame render data of one NeuContainer block entity.
 * {@link NeuContainerRenderer#extractRenderState} fills it from the block
 * entity, and the {@link NeuContainerRenderer#submit submit} pass draws
 * from it alone.
 */
@OnlyIn(Dist.CLIENT)
public class NeuContainerRenderState {
    /** Merged block + sky light, captured at extraction time. */
    public int lightCoords;
    /** The parts that apply to the current state, in definition order. */
    public final List<NeuDef.Part> parts = new ArrayList<>();
    /** Baked model per matching part, null entries dropped. */
    public final List<BakedModel> models = new ArrayList<>();
    /** Eased open fraction, 0 closed to 1 open. */
    public float openness;
    /** Y rotation in degrees matching the facing property. */
    public int turnDegrees;
}
