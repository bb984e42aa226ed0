// Stand-in for the furniture mod (de.ixvenia.dtcfurniture.api.power.PowerLink): a cable between two node positions, the same either way round.
package de.ixvenia.dtcfurniture.api.power;

import net.minecraft.core.BlockPos;

public record PowerLink(BlockPos first, BlockPos second) {
    public static PowerLink of(BlockPos a, BlockPos b) {
        return a.asLong() <= b.asLong() ? new PowerLink(a.immutable(), b.immutable()) : new PowerLink(b.immutable(), a.immutable());
    }
}
