package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.AblaufMessung;

import net.minecraft.util.thread.ProcessorMailbox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Misst die Laufzeit jeder Aufgabe einer {@code ProcessorMailbox}; waehrend einer
 * Aufgabe der Mailbox {@code worldgen} wird der laufende Thread vermerkt.
 *
 * <p>{@code require=0}: findet das Mixin diesen Aufruf nicht, schweigt es, statt den Start zu sprengen.
 */
@Mixin(ProcessorMailbox.class)
public abstract class FolgeMessungMixin {

    @Shadow
    @Final
    private String name;

    @WrapOperation(method = "pollTask", at = @At(value = "INVOKE",
            target = "Ljava/lang/Runnable;run()V"), require = 0)
    private void b7leistung$messen(Runnable auftrag, Operation<Void> original) {
        // With measuring off, the task runs without timing.
        if (!AblaufMessung.AN) {
            original.call(auftrag);
            return;
        }
        long start = System.nanoTime();
        // The literal comes first, so a null name yields false.
        boolean weltgen = "worldgen".equals(name);
        if (weltgen) {
            AblaufMessung.aktiv = Thread.currentThread();
        }
        try {
            original.call(auftrag);
        } finally {
            if (weltgen) {
                AblaufMessung.aktiv = null;
            }
            AblaufMessung.folge(name, System.nanoTime() - start);
        }
    }
}
