package de.quavero.settlements.runtime.loot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Hands an opened withdrawal menu to b7-loot's in-world presentation (the container opening where
 * the player looked), found by reflection like the other b7-loot hooks. Without b7-loot the menu
 * simply stays a plain menu.
 */
final class ImmersiveLootPresentationBridge {
    private static volatile MethodHandle present;
    private static volatile boolean looked;

    private ImmersiveLootPresentationBridge() {}

    static void attach(ServerPlayer player, AbstractContainerMenu menu, BlockHitResult hit, long[] positions) {
        MethodHandle handle = present;
        if (handle == null) {
            if (looked) return;
            try {
                Class<?> service = Class.forName("com.ixnovik.immersiveloot.MachineLoot");
                handle = MethodHandles.publicLookup().findStatic(service, "present", MethodType.methodType(void.class,
                        ServerPlayer.class, AbstractContainerMenu.class, BlockHitResult.class, long[].class));
                present = handle;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                looked = true;
                return;
            }
        }
        try {
            handle.invoke(player, menu, hit, positions);
        } catch (Throwable failure) {
            throw new IllegalStateException("b7-loot presentation failed", failure);
        }
    }
}
