/*
 * Pairs one logical junction sign target with its localized destination name and keeps what is
 * needed to render it in German and English: the city name, an optional biome name, a distance
 * text and a turn arrow. The constructor first checks that both inputs describe the same
 * destination. After that, every value is computed once and exposed in two forms: plain strings
 * built from an arrow glyph and the resolved distance, and chat components that use translation
 * keys. A root SHA-256 over every stored and derived value, including the chosen keys,
 * fingerprints the presentation.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.signage.TurnArrow;
import com.ixnovik.roadnetwork.signage.junction.JunctionSignTarget;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public final class LocalizedJunctionSignTargetPresentation {
    /**
     * The singular key is used only when the distance is exactly 1. Every other value, 0 included,
     * uses the plural key.
     */
    public static final String DISTANCE_ONE_KEY = "text.b7_roads.distance_block";
    public static final String DISTANCE_MANY_KEY = "text.b7_roads.distance_blocks";
    /**
     * Takes two arguments, the arrow component and the distance component, in that order.
     */
    public static final String DIRECTION_DISTANCE_KEY = "text.b7_roads.direction_distance";
    private final String logicalTargetRootSha256;
    private final String destinationNameRootSha256;
    private final String destinationNodeId;
    private final LocalizedText cityDisplayName;
    /**
     * Present only when the logical target has a biome. In that case it holds the destination's
     * localized biome.
     */
    private final Optional<LocalizedText> biomeDisplayName;
    private final long distanceBlocks;
    private final LocalizedText distanceText;
    private final TurnArrow arrow;
    private final String rootSha256;

    /**
     * && binds tighter than ||, so the third clause is the biome check. When the target has no
     * biome, the destination's biome is neither compared nor kept.
     */
    LocalizedJunctionSignTargetPresentation(JunctionSignTarget target, LocalizedDestinationName destination) {
        Objects.requireNonNull(target, "target"); Objects.requireNonNull(destination, "destination");
        if (!target.destinationNodeId().equals(destination.nodeId())
                || !target.destinationDisplayName().equals(destination.cityDisplayName().english())
                || target.biomeDisplayName().isPresent() && !target.biomeDisplayName().orElseThrow().equals(destination.biomeDisplayName().english()))
            throw new IllegalArgumentException("LOCALIZED_SIGN_TARGET_PRESENTATION_MISMATCH");
        logicalTargetRootSha256 = target.rootSha256(); destinationNameRootSha256 = destination.rootSha256();
        destinationNodeId = target.destinationNodeId(); cityDisplayName = destination.cityDisplayName();
        biomeDisplayName = target.biomeDisplayName().isPresent() ? Optional.of(destination.biomeDisplayName()) : Optional.empty();
        // Only exactly 1 gets the singular form. For example, 250 gives "250 Blöcke" / "250
        // blocks" and 0 gives "0 Blöcke" / "0 blocks".
        distanceBlocks = target.distanceBlocks(); distanceText = new LocalizedText(
                distanceBlocks == 1 ? "1 Block" : distanceBlocks + " Blöcke", distanceBlocks == 1 ? "1 block" : distanceBlocks + " blocks");
        arrow = target.arrow();
        // The biome presence flag is hashed next to the biome root, and the root becomes an empty
        // string when the biome is absent, so absence is recorded explicitly. The translation keys
        // are hashed too, so any change to key naming changes the root.
        rootSha256 = new CanonicalSha256("dtc-road-network:localized-junction-sign-target-presentation:v1")
                .put(logicalTargetRootSha256).put(destinationNameRootSha256).put(destinationNodeId)
                .put(cityDisplayName.rootSha256()).put(biomeDisplayName.isPresent()).put(biomeDisplayName.map(LocalizedText::rootSha256).orElse(""))
                .put(distanceBlocks).put(distanceText.rootSha256()).put(arrow.name()).put(distanceTranslationKey())
                .put(arrowTranslationKey()).finish();
    }
    public String logicalTargetRootSha256() { return logicalTargetRootSha256; }
    public String destinationNameRootSha256() { return destinationNameRootSha256; }
    public String destinationNodeId() { return destinationNodeId; }
    public LocalizedText cityDisplayName() { return cityDisplayName; }
    public Optional<LocalizedText> biomeDisplayName() { return biomeDisplayName; }
    public long distanceBlocks() { return distanceBlocks; }
    public LocalizedText distanceText() { return distanceText; }
    public TurnArrow arrow() { return arrow; }
    public String rootSha256() { return rootSha256; }

    public String distanceTranslationKey() {
        return distanceBlocks == 1 ? DISTANCE_ONE_KEY : DISTANCE_MANY_KEY;
    }
    public String arrowTranslationKey() {
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale. For example,
        // U_TURN becomes "text.b7_roads.arrow.u_turn".
        return "text.b7_roads.arrow." + arrow.name().toLowerCase(Locale.ROOT);
    }
    public String arrowGlyph() {
        // This switch expression has no default, so adding a TurnArrow constant without a glyph
        // fails to compile.
        return switch (arrow) {
            case LEFT -> "←"; case STRAIGHT -> "↑"; case RIGHT -> "→"; case U_TURN -> "↶";
        };
    }
    /**
     * The glyph does not depend on the language; only the distance part is resolved through
     * LocalizedText.
     */
    public String directionDistanceText(String languageTag) {
        return arrowGlyph() + " " + distanceText.resolve(languageTag);
    }
    public Component cityComponent() { return cityDisplayName.component(); }
    public Optional<Component> biomeComponent() { return biomeDisplayName.map(LocalizedText::component); }
    /**
     * Pluralisation comes from the choice of key. The numeric distance is passed as the
     * translation argument.
     */
    public Component distanceComponent() { return Component.translatable(distanceTranslationKey(), distanceBlocks); }
    public Component arrowComponent() { return Component.translatable(arrowTranslationKey()); }
    public Component directionDistanceComponent() {
        return Component.translatable(DIRECTION_DISTANCE_KEY, arrowComponent(), distanceComponent());
    }
}
