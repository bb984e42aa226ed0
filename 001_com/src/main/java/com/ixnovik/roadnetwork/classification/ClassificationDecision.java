/*
 * Pairs a chosen road class with the reason it was chosen; a null for either component throws
 * NullPointerException.
 */
package com.ixnovik.roadnetwork.classification;

import com.ixnovik.roadnetwork.model.RoadClass;

import java.util.Objects;

public record ClassificationDecision(RoadClass roadClass, ClassificationReason reason) {
    public ClassificationDecision {
        Objects.requireNonNull(roadClass, "roadClass");
        Objects.requireNonNull(reason, "reason");
    }
}
