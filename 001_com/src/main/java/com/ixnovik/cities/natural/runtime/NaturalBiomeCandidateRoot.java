/*
 * Guards a staged datapack reload. Before hashing a candidate resource manager, it loads the
 * candidate's biome tags and requires each root tag to resolve to the same biome ids as the active
 * registry. The root tags are ocean, deep ocean, river, beach and every DtcBiomeRole tag. A
 * mismatch throws IllegalStateException, so sha256 returns a hash only for candidates whose root
 * tags are unchanged. The hash itself comes from NaturalBiomeWorldgenRoot.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.biome.Biome;

final class NaturalBiomeCandidateRoot {
    private NaturalBiomeCandidateRoot() {
    }

    static String sha256(
        MinecraftServer server,
        HolderLookup.Provider registries,
        ResourceManager candidate
    ) {
        // The check runs first so that a changed candidate never yields a hash.
        requireUnchangedRootTags(server, candidate);
        return NaturalBiomeWorldgenRoot.sha256(server, registries, candidate);
    }

    /**
     * Four vanilla tags come first, then the role tags in DtcBiomeRole.ordered() order. The order
     * decides which differing tag is reported when several differ.
     */
    static List<TagKey<Biome>> rootTags() {
        List<TagKey<Biome>> tags = new ArrayList<>();
        tags.add(BiomeTags.IS_OCEAN);
        tags.add(BiomeTags.IS_DEEP_OCEAN);
        tags.add(BiomeTags.IS_RIVER);
        tags.add(BiomeTags.IS_BEACH);
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            tags.add(role.tagKey());
        }
        return tags;
    }

    static void requireUnchangedRootTags(
        MinecraftServer server,
        ResourceManager candidate
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(candidate, "candidate resource manager");
        var registry = server.registryAccess().registryOrThrow(Registries.BIOME);
        // Tag entries are resolved against holders of the active biome registry, so both sides of
        // the comparison refer to the same holder set.
        var tagLoader = new TagLoader<Holder<Biome>>(
            location -> registry.getHolder(location),
            Registries.tagsDirPath(Registries.BIOME)
        );
        // load reads the raw tag files; build resolves nested references into final member lists
        // keyed by tag location.
        var candidateRaw = tagLoader.load(candidate);
        var candidateFinal = tagLoader.build(candidateRaw);
        for (TagKey<Biome> tag : rootTags()) {
            // A tag missing from the active registry becomes null rather than an empty list.
            List<String> active = ids(registry.getTag(tag)
                .map(HolderSet.ListBacked::stream)
                .map(Stream::toList)
                .orElse(null));
            // A tag missing from the candidate also becomes null. Objects.equals then treats a tag
            // absent on both sides as equal, and a tag absent on only one side as different.
            List<String> next = ids(candidateFinal.get(tag.location()) == null
                ? null
                : new ArrayList<>(candidateFinal.get(tag.location())));
            if (!Objects.equals(active, next)) {
                throw new IllegalStateException(
                    "Datapack reload rejected before apply: staged biome tag #"
                        + tag.location()
                        + " differs from the active natural-city biome tag; active="
                        + active
                        + ", candidate="
                        + next
                );
            }
        }
    }

    /**
     * Ids are sorted, so entry order in the tag files never causes a mismatch. Holders without a
     * key all render as "<direct>", so such members compare only by count.
     */
    private static List<String> ids(List<? extends Holder<Biome>> members) {
        if (members == null) {
            return null;
        }
        List<String> result = new ArrayList<>(members.size());
        for (Holder<Biome> member : members) {
            result.add(member.unwrapKey()
                .map(key -> key.location().toString())
                .orElse("<direct>"));
        }
        result.sort(null);
        return result;
    }
}
