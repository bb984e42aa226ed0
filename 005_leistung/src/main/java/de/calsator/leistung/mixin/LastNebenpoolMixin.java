package de.calsator.leistung.mixin;

import de.calsator.leistung.Nebenpool;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lenkt die asynchronen Aufgaben des Pinien-Materialisierers in den eigenen Nebenpool um.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer", remap = false)
public abstract class LastNebenpoolMixin {

    /**
     * Ersetzt {@code CompletableFuture.supplyAsync} in {@code decode} (auch in dessen
     * MixinExtras-Huellen) durch {@link Nebenpool#async}.
     */
    @Redirect(method = {"decode", "/^decode\\$mixinextras\\$wrapped\\$\\d+$/"}, at = @At(
            value = "INVOKE",
            target = "Ljava/util/concurrent/CompletableFuture;supplyAsync(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"
    ), require = 0)
    private static CompletableFuture<Object> b7leistung$nacheinander(Supplier<Object> arbeit) {
        // supplyAsync(Supplier) would run on the common pool; the task runs on Nebenpool instead.
        // The pattern also matches wrapped copies such as decode$mixinextras$wrapped$0.
        return Nebenpool.async(arbeit);
    }
}
