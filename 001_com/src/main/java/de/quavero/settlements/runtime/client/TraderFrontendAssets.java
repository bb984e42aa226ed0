package de.quavero.settlements.runtime.client;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;

/** Resolves optional trader-only art and type at the client seam. */
final class TraderFrontendAssets {
    static final ResourceLocation WEATHERED_STEEL = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "textures/gui/materials/weathered_steel_v2.png");
    static final int MATERIAL_SIZE = 1254;

    private static final ResourceLocation BODY_DEFINITION = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "font/frontend_body.json");
    private static final ResourceLocation HEADING_DEFINITION = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "font/frontend_heading.json");
    private static final ResourceLocation BODY_BINARY = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "font/barlow_medium.ttf");
    private static final ResourceLocation HEADING_BINARY = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "font/barlow_condensed_semibold.ttf");
    private static final ResourceLocation BODY_FONT = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "frontend_body");
    private static final ResourceLocation HEADING_FONT = ResourceLocation.fromNamespaceAndPath(
            "b7_survival", "frontend_heading");
    /**
     * Distinct bits, so one mask tracks all three lookups.
     */
    private static final int MATERIAL = 1;
    private static final int BODY = 2;
    private static final int HEADING = 4;

    /**
     * Cache keyed on the resource manager's identity and its loaded packs: a different manager or
     * a reload with new packs clears both masks and every asset is checked again.
     */
    private static ResourceManager inspectedResources;
    private static List<PackResources> inspectedPacks;
    private static int inspectedMask;
    private static int availableMask;

    private TraderFrontendAssets() {
    }

    static boolean hasWeatheredSteel() {
        return available(MATERIAL, WEATHERED_STEEL, null);
    }

    /** Applies the body face only when it and its binary are present. */
    static Component body(Component component) {
        return available(BODY, BODY_DEFINITION, BODY_BINARY) ? withFont(component, BODY_FONT) : component;
    }

    /** Applies the heading face only when it and its binary are present. */
    static Component heading(Component component) {
        return available(HEADING, HEADING_DEFINITION, HEADING_BINARY) ? withFont(component, HEADING_FONT) : component;
    }

    private static boolean available(int flag, ResourceLocation definition, ResourceLocation binary) {
        var resources = Minecraft.getInstance().getResourceManager();
        var packs = resources.listPacks().toList();
        if (resources != inspectedResources || !packs.equals(inspectedPacks)) {
            inspectedResources = resources;
            inspectedPacks = packs;
            inspectedMask = 0;
            availableMask = 0;
        }
        // Each asset is looked up at most once per manager and pack set, and a missing result is remembered
        // too.
        if ((inspectedMask & flag) == 0) {
            inspectedMask |= flag;
            var available = resources.getResource(definition).isPresent()
                    && (binary == null || resources.getResource(binary).isPresent());
            if (available) {
                availableMask |= flag;
            }
        }
        return (availableMask & flag) != 0;
    }

    private static Component withFont(Component component, ResourceLocation font) {
        // Components that already carry a non-default font keep it.
        if (!Style.DEFAULT_FONT.equals(component.getStyle().getFont())) {
            return component;
        }
        // Works on a copy so the caller's component keeps its style; the cast picks the
        // UnaryOperator overload.
        return component.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(font));
    }
}
