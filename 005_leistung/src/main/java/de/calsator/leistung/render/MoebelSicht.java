package de.calsator.leistung.render;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ob ein Block-Entity von der Kamera aus vorab als leer gilt: ohne Zeichner oder außerhalb
 * dessen Sichtweite zeichnet es nichts.
 */
public final class MoebelSicht {
    private MoebelSicht() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean leerVorab(BlockEntity be, BlockEntityRenderer zeichner, Vec3 kamera) {
        boolean leer = zeichner == null || !zeichner.shouldRender(be, kamera);
        if (leer) Aktiv.melde(4);
        return leer;
    }
}
