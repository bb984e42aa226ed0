// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources.Resource): only the members this pack calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.KnownPack;

public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    private final IoSupplier<ResourceMetadata> metadataSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this(source, streamSupplier, () -> ResourceMetadata.EMPTY);
    }

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    /** The resource's .mcmeta sections (none unless the pack supplied them). */
    public ResourceMetadata metadata() throws IOException {
        // This stub calls the supplier again on every call, unlike Minecraft, whose Resource reads
        // the metadata once and caches it.
        return metadataSupplier.get();
    }

    public PackResources source() { return source; }
    public String sourcePackId() { return source.packId(); }
    public Optional<KnownPack> knownPackInfo() { return source.knownPackInfo(); }
    public InputStream open() throws IOException { return streamSupplier.get(); }
    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
