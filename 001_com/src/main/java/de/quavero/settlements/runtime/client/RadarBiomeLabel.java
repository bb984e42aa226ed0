/*
 * Resolves a biome label for a block position through a caller-supplied locator and caches one
 * component per biome id until clearCache is called; an absent biome gives an empty component.
 */
package de.quavero.settlements.runtime.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class RadarBiomeLabel {
    private static final Map<ResourceLocation, Component> NAMES = new HashMap<>();

    private RadarBiomeLabel() {
    }

    static Component at(BlockPos position, Function<BlockPos, Optional<ResourceLocation>> locator) {
        return locator.apply(position).map(RadarBiomeLabel::name).orElseGet(Component::empty);
    }


    static Component name(ResourceLocation biomeId) {
        return NAMES.computeIfAbsent(biomeId, RadarBiomeLabel::createName);
    }

    static void clearCache() {
        NAMES.clear();
    }

    private static Component createName(ResourceLocation biomeId) {
        // Uses the biome's language key, biome.<namespace>.<path>, and falls back to the readable
        // path when no translation exists.
        return Component.translatableWithFallback(
                biomeId.toLanguageKey("biome"),
                readablePath(biomeId.getPath())
        );
    }

    private static String readablePath(String path) {
        // Replaces '/' and '_' with spaces, treats runs of spaces as one, and capitalises each
        // word, so snowy_taiga/hills gives Snowy Taiga Hills.
        var words = path.replace('/', ' ').replace('_', ' ').split(" +");
        for (var index = 0; index < words.length; index++) {
            if (!words[index].isEmpty()) {
                words[index] = words[index]
                        .substring(0, 1)
                        .toUpperCase(Locale.ROOT) + words[index].substring(1);
            }
        }
        return String.join(" ", words);
    }
}
