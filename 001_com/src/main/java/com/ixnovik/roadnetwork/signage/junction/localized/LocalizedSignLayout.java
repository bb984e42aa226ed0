/*
 * Builds the bilingual text of one physical junction sign. The first line is the road name; then,
 * for each target, come a city line, an optional biome line and an arrow-plus-distance line. The
 * German and English lists are built in lockstep. The constructor checks that the road and targets
 * match the logical sign, position by position. It then measures the lines in Unicode code points
 * and enforces the placement policy's limits on line length, panel count and per-language text.
 * Everything computed is folded into a root SHA-256. lineComponents gives the same line order as
 * chat components, and layouts sort by site id.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignation;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPlacementPolicy;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class LocalizedSignLayout implements Comparable<LocalizedSignLayout> {
    private final String siteId;
    private final String logicalSignRootSha256;
    private final String roadDesignationRootSha256;
    private final LocalizedRoadDesignation roadDesignation;
    /**
     * Index i must be the presentation of the logical sign's target i.
     */
    private final List<LocalizedJunctionSignTargetPresentation> targets;
    private final List<String> germanLines;
    private final List<String> englishLines;
    private final int panelCount;
    private final int germanCodePoints;
    private final int englishCodePoints;
    private final int longestGermanLineCodePoints;
    private final int longestEnglishLineCodePoints;
    private final String rootSha256;

    LocalizedSignLayout(TopologyBoundPlannedSign sign, LocalizedRoadDesignation road,
            List<LocalizedJunctionSignTargetPresentation> providedTargets,
            PhysicalSignPlacementPolicy policy) {
        Objects.requireNonNull(sign, "sign"); roadDesignation = Objects.requireNonNull(road, "roadDesignation");
        Objects.requireNonNull(policy, "policy");
        // The road designation must be for the sign's own route edge and have the same function.
        if (!sign.routeId().equals(road.edgeId()) || sign.function() != road.function())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_ROAD_MISMATCH");
        siteId = sign.siteId(); logicalSignRootSha256 = sign.rootSha256();
        // List.copyOf takes a snapshot, so later changes to the caller's list do not affect the
        // layout. It also throws on null elements.
        roadDesignationRootSha256 = road.rootSha256(); targets = List.copyOf(Objects.requireNonNull(providedTargets, "targets"));
        // A sign with no targets is rejected. So is a target count that differs from the logical
        // sign's.
        if (targets.isEmpty() || targets.size() != sign.targets().size())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_TARGET_MISMATCH");
        ArrayList<String> de = new ArrayList<>(); ArrayList<String> en = new ArrayList<>();
        de.add(road.displayName().german()); en.add(road.displayName().english());
        for (int i = 0; i < targets.size(); i++) {
            LocalizedJunctionSignTargetPresentation target = targets.get(i);
            // The match is positional, so correct targets in a different order are also rejected.
            if (!target.logicalTargetRootSha256().equals(sign.targets().get(i).rootSha256()))
                throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_TARGET_MISMATCH");
            de.add(target.cityDisplayName().german()); en.add(target.cityDisplayName().english());
            target.biomeDisplayName().ifPresent(b -> { de.add(b.german()); en.add(b.english()); });
            // Each target contributes three lines, or two when it has no biome. For example, one
            // road and two targets where one has a biome give 1 + 3 + 2 = 6 lines per language.
            de.add(target.directionDistanceText("de_de")); en.add(target.directionDistanceText("en_us"));
        }
        germanLines = List.copyOf(de); englishLines = List.copyOf(en);
        if (germanLines.size() != englishLines.size())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_LANGUAGE_LINE_MISMATCH");
        LineMetrics deMetrics = metrics(germanLines); LineMetrics enMetrics = metrics(englishLines);
        germanCodePoints = deMetrics.codePoints(); englishCodePoints = enMetrics.codePoints();
        longestGermanLineCodePoints = deMetrics.longestLine(); longestEnglishLineCodePoints = enMetrics.longestLine();
        // The sign fails if the longest line in either language exceeds the policy, even when the
        // other language fits.
        int longest = Math.max(longestGermanLineCodePoints, longestEnglishLineCodePoints);
        if (longest > policy.maxLineCodePoints())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_LINE_TOO_LONG");
        // Panels needed: line count divided by lines per panel, rounded up.
        panelCount = Math.floorDiv(Math.addExact(germanLines.size(), policy.maxLinesPerPanel() - 1), policy.maxLinesPerPanel());
        if (panelCount > policy.maxPanelsPerSign())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_TOO_MANY_PANELS");
        // Each language is checked against the per-sign budget separately; the two totals are not
        // summed here.
        if (germanCodePoints > policy.maxTextCodePointsPerSign()
                || englishCodePoints > policy.maxTextCodePointsPerSign())
            throw new IllegalArgumentException("LOCALIZED_SIGN_LAYOUT_TEXT_BUDGET");
        // Each list's size is hashed before its elements, so moving a line between lists or
        // between targets changes the root.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:localized-sign-layout:v1")
                .put(siteId).put(logicalSignRootSha256).put(roadDesignationRootSha256).put(targets.size());
        targets.forEach(t -> sha.put(t.rootSha256())); sha.put(germanLines.size());
        germanLines.forEach(sha::put); sha.put(englishLines.size()); englishLines.forEach(sha::put);
        rootSha256 = sha.put(panelCount).put(germanCodePoints).put(englishCodePoints)
                .put(longestGermanLineCodePoints).put(longestEnglishLineCodePoints).finish();
    }

    public String siteId() { return siteId; }
    public String logicalSignRootSha256() { return logicalSignRootSha256; }
    public String roadDesignationRootSha256() { return roadDesignationRootSha256; }
    public LocalizedRoadDesignation roadDesignation() { return roadDesignation; }
    public List<LocalizedJunctionSignTargetPresentation> targets() { return targets; }
    public List<String> germanLines() { return germanLines; }
    public List<String> englishLines() { return englishLines; }
    /**
     * Only "de", or a tag starting with "de_", in any case, selects German. Everything else,
     * including null and hyphenated forms such as "de-DE", gets English.
     */
    public List<String> lines(String languageTag) {
        return languageTag != null && (languageTag.equalsIgnoreCase("de")
                || languageTag.toLowerCase(Locale.ROOT).startsWith("de_")) ? germanLines : englishLines;
    }
    /**
     * Rebuilt on each call in the same order as germanLines/englishLines, using translatable
     * components rather than the stored strings.
     */
    public List<Component> lineComponents() {
        ArrayList<Component> lines = new ArrayList<>(); lines.add(roadDesignation.displayComponent());
        for (LocalizedJunctionSignTargetPresentation target : targets) {
            lines.add(target.cityComponent()); target.biomeComponent().ifPresent(lines::add);
            lines.add(target.directionDistanceComponent()); }
        return List.copyOf(lines);
    }
    public int panelCount() { return panelCount; }
    public int lineCount() { return germanLines.size(); }
    public int germanCodePoints() { return germanCodePoints; }
    public int englishCodePoints() { return englishCodePoints; }
    /**
     * Throws ArithmeticException if the sum exceeds int range. The compiler adds this value to its
     * running total.
     */
    public int bilingualCodePoints() { return Math.addExact(germanCodePoints, englishCodePoints); }
    public int longestGermanLineCodePoints() { return longestGermanLineCodePoints; }
    public int longestEnglishLineCodePoints() { return longestEnglishLineCodePoints; }
    public String rootSha256() { return rootSha256; }
    /**
     * Orders by siteId only; no other field takes part in the comparison.
     */
    @Override public int compareTo(LocalizedSignLayout other) {
        return siteId.compareTo(other.siteId);
    }

    private static LineMetrics metrics(List<String> lines) {
        int total = 0; int max = 0;
        // codePointCount counts a surrogate pair as one, so a character outside the BMP counts 1
        // even though length() is 2.
        for (String line : lines) { int count = line.codePointCount(0, line.length());
            total = Math.addExact(total, count); max = Math.max(max, count); }
        return new LineMetrics(total, max);
    }
    private record LineMetrics(int codePoints, int longestLine) {}
}
