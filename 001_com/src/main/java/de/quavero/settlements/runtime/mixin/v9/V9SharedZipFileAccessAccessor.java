package de.quavero.settlements.runtime.mixin.v9;

import java.io.File;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the file and the cached zip handle of a file resource pack.
 */
@Mixin(targets = "net.minecraft.server.packs.FilePackResources$SharedZipFileAccess")
public interface V9SharedZipFileAccessAccessor {
    /**
     * Exposes the private file behind the shared zip access.
     */
    @Accessor("file")
    File dtcSettlements$v9File();

    /**
     * May return null, so callers must handle a zip that could not be opened.
     */
    @Invoker("getOrCreateZipFile")
    @Nullable ZipFile dtcSettlements$v9GetOrCreateZipFile();

}
