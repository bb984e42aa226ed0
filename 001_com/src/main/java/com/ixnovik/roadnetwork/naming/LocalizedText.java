package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Canonical German/English display pair.
 */
public record LocalizedText(String german, String english) {
    public static final String TRANSLATION_KEY = "text.b7_roads.localized_pair";

    /**
     * Both languages must pass the planner's display-text rules, or construction fails.
     */
    public LocalizedText {
        DeterministicNamePlanner.requireCanonicalDisplayText(
                german, "German localized text");
        DeterministicNamePlanner.requireCanonicalDisplayText(
                english, "English localized text");
    }

    public String resolve(String language) {
        // Only "de" or a "de_" prefix, in any case, selects German. Null and every other tag give
        // English.
        String normalized = language == null ? "" : language.toLowerCase(Locale.ROOT);
        return normalized.equals("de") || normalized.startsWith("de_") ? german : english;
    }

    /**
     * Translatable component for the pair key, carrying the German and the
     * English text as its arguments.
     */
    public Component component() {
        return Component.translatable(TRANSLATION_KEY, german, english);
    }

    /** Arguments for the pair translation key, German first. */
    public List<String> translationArguments() {
        return List.of(german, english);
    }

    /**
     * The translation key is part of the hash, so changing TRANSLATION_KEY changes every
     * localized-text root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:localized-text:v1")
                .put(TRANSLATION_KEY)
                .put(german)
                .put(english)
                .finish();
    }
}
