package com.ixnovik.cities.b7.verbindungenmixin;

import com.ixnovik.cities.city.v5.runtime.B7VerbTueren;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hook am Anfang von {@code V6Bauten.commit()}: die Tuer-Marker werden ueber
 * {@link B7VerbTueren#apply} aufgeloest, bevor der Commit schreibt.
 */
@Mixin(
        targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten",
        remap = false)
abstract class B7VerbindungenRasterMixin {

    /**
     * With require = 0 the hook is skipped without error if commit()Z is not found. remap = false
     * because the target is named by a plain string.
     */
    @Inject(method = "commit()Z", at = @At("HEAD"), require = 0, remap = false)
    private void b7verbindungen$doorPosts(
            final CallbackInfoReturnable<Boolean> cir) {
        // The instance goes in as Object because V6Bauten is named here only by string.
        B7VerbTueren.apply((Object) this);
    }
}
