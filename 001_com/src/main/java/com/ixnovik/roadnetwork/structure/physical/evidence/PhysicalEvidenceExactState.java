/*
 * Holds an exact block state string and fluid state string, each checked to be in one canonical
 * spelling so that equal states always have equal text. rootSha256 feeds the length ceiling and
 * both strings, in that order, into CanonicalSha256 under a fixed domain label.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/// Immutable exact block and fluid state strings in canonical form.
public record PhysicalEvidenceExactState(String blockState, String fluidState) {
    public static final int MAX_STATE_CHARACTERS = 2_048;

    public PhysicalEvidenceExactState {
        requireCanonicalState(blockState, "block");
        requireCanonicalState(fluidState, "fluid");
    }

    /**
     * The ceiling is hashed along with the strings, so changing MAX_STATE_CHARACTERS changes every
     * root even when the state strings stay the same.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-exact-state:v1")
                .put((long) MAX_STATE_CHARACTERS).put(blockState).put(fluidState).finish();
    }

    private static void requireCanonicalState(String value, String label) {
        if (value == null || value.isEmpty() || value.length() > MAX_STATE_CHARACTERS)
            throw new IllegalArgumentException("missing or oversized exact " + label + " state");
        // Canonical form is an id, optionally followed by one bracketed, comma-separated property
        // list. For example "a:b[x=1,y=2]" passes, "a:b[y=2,x=1]" fails the sort check, and
        // "a:b[]" fails because the bracket sits two characters from the end.
        int propertySeparator = value.indexOf('[');
        String id = propertySeparator < 0 ? value : value.substring(0, propertySeparator);
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("non-canonical exact " + label + " state id");
        if (propertySeparator < 0) {
            if (value.indexOf(']') >= 0)
                throw new IllegalArgumentException("malformed exact " + label + " state properties");
            return;
        }
        if (!value.endsWith("]") || propertySeparator == value.length() - 2 ||
                value.indexOf('[', propertySeparator + 1) >= 0 ||
                value.indexOf(']') != value.length() - 1)
            throw new IllegalArgumentException("malformed exact " + label + " state properties");
        // Property names must strictly increase, so the empty starting value lets any first name
        // through while a repeated name such as "x=1,x=2" throws.
        String previous = "";
        for (String property : value.substring(propertySeparator + 1, value.length() - 1)
                .split(",", -1)) {
            if (!property.matches("[a-z0-9_]+=[a-z0-9_.-]+"))
                throw new IllegalArgumentException("malformed exact " + label + " state property");
            String name = property.substring(0, property.indexOf('='));
            if (name.compareTo(previous) <= 0)
                throw new IllegalArgumentException("unsorted or duplicate exact " + label + " state property");
            previous = name;
        }
    }
}
