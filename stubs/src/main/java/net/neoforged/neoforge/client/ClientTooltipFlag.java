// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.ClientTooltipFlag): a tooltip flag that also carries the held modifier keys.
package net.neoforged.neoforge.client;

import net.minecraft.world.item.TooltipFlag;

public record ClientTooltipFlag(boolean advanced, boolean creative, boolean hasShiftDown, boolean hasControlDown, boolean hasAltDown)
        implements TooltipFlag {
    /** The flag with the modifier keys as held now (no keyboard in the stand-in: none held). */
    public static TooltipFlag of(TooltipFlag flag) {
        return new ClientTooltipFlag(flag.isAdvanced(), flag.isCreative(), false, false, false);
    }

    @Override
    public boolean isAdvanced() {
        return advanced;
    }

    @Override
    public boolean isCreative() {
        return creative;
    }
}
