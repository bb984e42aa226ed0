/*
 * Represents the outcome of a template parse: either an accepted template with reason NONE, or no
 * template with some other reason. The constructor enforces that pairing. The `accepted` and
 * `skip` factories build the two forms, and `status` gives the matching label.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;
import java.util.Optional;

public record ReusableStructureTemplateParseResult(
    Optional<ReusableStructureConnectionTemplate> template,
    ReusableStructureTemplateSkipReason reason
) {
    public ReusableStructureTemplateParseResult {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(reason, "reason");
        // For example, a present template with a non-NONE reason, or an empty template with reason
        // NONE, both throw.
        if (template.isPresent() != (reason == ReusableStructureTemplateSkipReason.NONE)) {
            throw new IllegalArgumentException("template and reason disagree");
        }
    }

    public static ReusableStructureTemplateParseResult accepted(ReusableStructureConnectionTemplate template) {
        return new ReusableStructureTemplateParseResult(
            Optional.of(Objects.requireNonNull(template, "template")),
            ReusableStructureTemplateSkipReason.NONE
        );
    }

    public static ReusableStructureTemplateParseResult skip(ReusableStructureTemplateSkipReason reason) {
        // A skip must carry a real reason, because NONE is reserved for accepted results.
        if (reason == ReusableStructureTemplateSkipReason.NONE)
            throw new IllegalArgumentException("SKIP requires a reason");
        return new ReusableStructureTemplateParseResult(Optional.empty(), reason);
    }

    public boolean accepted() {
        return template.isPresent();
    }

    public String status() {
        return accepted() ? "ACCEPTED" : "SKIP";
    }
}
