package de.calsator.leistung.mixin.ablauf;

import de.calsator.leistung.Ablauf;

import net.minecraft.util.thread.ProcessorMailbox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leert ausgewaehlte Mailboxen gebuendelt: je Lauf bis zu 256 Aufgaben oder 2 ms,
 * danach wird die Mailbox erneut zur Ausfuehrung angemeldet.
 *
 * <p>{@code require=0}: fehlt die Zielmethode, schweigt das Mixin, statt den Start zu sprengen.
 */
@Mixin(ProcessorMailbox.class)
public abstract class FolgeAusfuehrerMixin {

    @Shadow
    @Final
    private String name;

    /**
     * Pro Mailbox: 0 = noch nicht bestimmt, 1 = gebuendelt leeren, 2 = unveraendert.
     */
    @Unique
    private byte b7leistung$art;

    @Shadow
    private boolean pollTask() {
        throw new AssertionError();
    }

    @Shadow
    private void setAsIdle() {
        throw new AssertionError();
    }

    @Shadow
    private void registerForExecution() {
        throw new AssertionError();
    }

    @Inject(method = "run", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$alles(CallbackInfo ci) {
        byte art = b7leistung$art;
        if (art == 0) {
            art = Ablauf.leeren(name) ? (byte) 1 : (byte) 2;
            b7leistung$art = art;
        }
        // Mailboxes marked 2, or any mailbox while Ablauf.an() is off, run the original method.
        if (art != 1 || !Ablauf.an()) {
            return;
        }
        try {
            // 2_000_000 ns is 2 ms. The limits are checked after each task, so one long task can
            // overrun; at most 256 tasks run per pass.
            long ende = System.nanoTime() + 2_000_000;
            int stoss = 0;
            while (pollTask()) {
                if (++stoss >= 256 || System.nanoTime() >= ende) {
                    break;
                }
            }
        } finally {
            // Runs even when a task throws, so remaining tasks get another pass. setAsIdle must
            // come first: registerForExecution only schedules a mailbox not marked scheduled.
            setAsIdle();
            registerForExecution();
        }
        // Skips the original run, which would poll the mailbox again.
        ci.cancel();
    }
}
