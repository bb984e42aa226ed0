/*
 * Describes one road entering a junction: its route, class, boundary cell and level, plus three
 * verification flags. It also gives a total ordering and a digest that covers every component. The
 * constructor rejects legs of class NONE and legs whose boundary height differs from their level.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public record JunctionLeg(String routeId, RoadClass roadClass, RoadPosition boundary,
                          int levelY, boolean geometryContinuous,
                          boolean vehicleClearanceVerified,
                          boolean pedestrianClearanceVerified) {
    /**
     * Orders by level, then route id, then boundary; the digest only breaks ties between legs that
     * agree on all three, and it is recomputed for each such comparison.
     */
    public static final Comparator<JunctionLeg> CANONICAL_ORDER = Comparator
            .comparingInt(JunctionLeg::levelY).thenComparing(JunctionLeg::routeId)
            .thenComparing(JunctionLeg::boundary, RoadPosition.CANONICAL_ORDER)
            .thenComparing(JunctionLeg::rootSha256);

    public JunctionLeg {
        routeId = requireText(routeId, "routeId");
        roadClass = Objects.requireNonNull(roadClass, "roadClass");
        boundary = Objects.requireNonNull(boundary, "boundary");
        // For example, a levelY of 64 with a boundary at y 65 is rejected.
        if (roadClass == RoadClass.NONE || boundary.y() != levelY) {
            throw new IllegalArgumentException("invalid junction leg class or level");
        }
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-leg:v1")
                .put(routeId).put(roadClass.name()).put(boundary.canonicalToken())
                .put(levelY).put(geometryContinuous).put(vehicleClearanceVerified)
                .put(pedestrianClearanceVerified).finish();
    }

    /**
     * Returns the value unchanged if it is non-blank, at most 512 UTF-16 units long and free of
     * control code points; encounter ids are checked the same way.
     */
    static String requireText(String value, String name) {
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(name + " must be bounded printable text");
        }
        return value;
    }
}
