/*
 * Replaces the FileChannel.force call in NioRunStateIo.writeForced with Lastregler.bildSpeicher,
 * which receives the same channel and metadata flag. Any IOException it throws passes on to
 * writeForced.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Überlässt das {@code FileChannel.force} beim Schreiben des Laufzustands dem {@link Lastregler}.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.blockframe.core.state.NioRunStateIo", remap = false)
public abstract class LastBildSpeicherMixin {

	@Redirect(method = "writeForced", at = @At(value = "INVOKE", target = "Ljava/nio/channels/FileChannel;force(Z)V"), require = 0)
	private void b7leistung$ohneErzwingen(java.nio.channels.FileChannel kanal, boolean metadaten) throws java.io.IOException {
		Lastregler.bildSpeicher(kanal, metadaten);
	}
}
