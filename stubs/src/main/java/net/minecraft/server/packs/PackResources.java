// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.PackResources): only the members this pack calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output);

    Set<String> getNamespaces(PackType type);

    String packId();

    /**
     * This stub always gives an empty default here, where Minecraft's default reads it from
     * location().
     */
    default Optional<KnownPack> knownPackInfo() { return Optional.empty(); }

    /** Where the pack comes from; by default named by its id. */
    default PackLocationInfo location() {
        return new PackLocationInfo(packId(), net.minecraft.network.chat.Component.literal(packId()),
                net.minecraft.server.packs.repository.PackSource.DEFAULT, knownPackInfo());
    }

    @Override
    default void close() {}
}
