// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.CommonHooks): the hooks the game calls into NeoForge's events.
package net.neoforged.neoforge.common;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** The result a listener set for an exact-point entity use, or null when none cancelled it (the stand-in posts no interaction events, so none does). */
    public static InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 vec, InteractionHand hand) {
        return null;
    }
}
