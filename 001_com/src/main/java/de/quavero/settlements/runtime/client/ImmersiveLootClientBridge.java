package de.quavero.settlements.runtime.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Tells b7-loot's client, found by reflection like the server-side presentation bridge, which
 * block the loot key was pressed at, so its in-world opening can start before the server's menu
 * arrives. Without b7-loot nothing is anticipated.
 */
final class ImmersiveLootClientBridge {
    private static volatile MethodHandle anticipate;
    private static volatile boolean looked;

    private ImmersiveLootClientBridge() {
    }

    static void anticipateCurrentTarget() {
        HitResult hit = Minecraft.getInstance().hitResult;
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        MethodHandle handle = anticipate;
        if (handle == null) {
            if (looked) {
                return;
            }
            try {
                Class<?> client = Class.forName("com.ixnovik.immersiveloot.client.MachineLootClient");
                handle = MethodHandles.publicLookup().findStatic(client, "anticipate",
                        MethodType.methodType(void.class, BlockHitResult.class));
                anticipate = handle;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                looked = true;
                return;
            }
        }
        try {
            handle.invoke(blockHit);
        } catch (Throwable failure) {
            // Anticipation is cosmetic; the server's reply opens the menu either way.
            anticipate = null;
            looked = true;
        }
    }
}
