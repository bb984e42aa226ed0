/*
 * Mutable holder for one old wardrobe's render data: light coordinates, a turn in degrees, and
 * lists of wardrobe parts, baked models and angles. The lists are final, so they are changed in
 * place rather than replaced.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.block.WardrobeMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;

public class OldWardrobeRenderState {
    public int lightCoords;
    public final List<WardrobeMotion.Part> parts = new ArrayList<>();
    public final List<BakedModel> models = new ArrayList<>();
    public final List<Float> angles = new ArrayList<>();
    public int turnDegrees;
}
