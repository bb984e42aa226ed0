package com.ixnovik.cities.leisure.client;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.network.SitRequestPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sitztaste: wer schleicht, auf einen nutzbaren Block schaut und die Taste drückt, schickt
 * eine Sitzanfrage an den Server. Danach werden für einige Takte ausstehende Klicks der
 * Inventar- und der Sitztaste verworfen.
 */
public final class SitKeyHandler {

    /** GLFW-Aktion „Taste gedrückt“. */
    private static final int GLFW_PRESS = 1;

    /** Wie viele Takte nach einer Anfrage noch Klicks verworfen werden. */
    private static int swallowTicks;

    private SitKeyHandler() {
    }

    static void onKey(InputEvent.Key event) {
        // Only the first press counts; key repeats and releases do not fire again.
        if (event.getAction() == GLFW_PRESS && DtcLeisureClient.SIT_KEY.matches(event.getKey(), event.getScanCode())) {
            trigger();
        }
    }

    /** Dieselbe Taste, wenn sie auf eine Maustaste gelegt ist. */
    static void onMouse(InputEvent.MouseButton.Pre event) {
        InputConstants.Key key = DtcLeisureClient.SIT_KEY.getKey();
        // matches() is called with keyboard codes, so a binding on a mouse button is checked here
        // by type and button number.
        if (event.getAction() == GLFW_PRESS && key.getType() == InputConstants.Type.MOUSE
                && key.getValue() == event.getButton()) {
            trigger();
        }
    }

    private static void trigger() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is sent while a screen is open or before a world is loaded.
        if (mc.screen != null || player == null || mc.level == null) {
            return;
        }
        // Holding the sneak key and already sneaking both count.
        boolean stealer = mc.options.keyShift.isDown() || player.isShiftKeyDown();
        if (!stealer || player.isPassenger() || player.isSpectator() || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockPos pos = hit.getBlockPos();
        // Nur Blöcke, die sich nutzen lassen.
        if (!LeisureActions.usable(mc.level.getBlockState(pos))) {
            return;
        }
        Vec3 at = hit.getLocation();
        // The hit point is sent with float precision.
        PacketDistributor.sendToServer(new SitRequestPayload(pos, (float) at.x, (float) at.y, (float) at.z));
        // Pending clicks are discarded now and on each of the next 3 client ticks, 4 times in all.
        swallowTicks = 3;
        // Discarding right away keeps the default E binding from opening the inventory in the same
        // tick.
        swallow(mc);
    }

    /** Verwirft in den folgenden Takten weiter aufgelaufene Klicks. */
    static void onClientTick(ClientTickEvent.Pre event) {
        if (swallowTicks > 0) {
            swallowTicks--;
            swallow(Minecraft.getInstance());
        }
    }

    /** Verwirft alle ausstehenden Klicks der Inventar- und der Sitztaste. */
    private static void swallow(Minecraft mc) {
        // consumeClick takes one click per call, so the loop drains all pending clicks.
        while (mc.options.keyInventory.consumeClick()) {
        }
        while (DtcLeisureClient.SIT_KEY.consumeClick()) {
        }
    }
}
