/*
 * Records whether one structure profile resource was accepted as a reusable connection template or
 * skipped, and why. Accepted means a parsed template is present and the reason is NONE; skipped
 * means no template and some other reason. The canonical constructor recomputes a SHA-256 root
 * from the other fields and rejects a record whose supplied root differs. `from` computes that
 * root with the same helper, so records built from a resource and a parse result pass that check.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureProfileResource;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record ReusableStructureTemplateResourceDisposition(
    ResourceId resourceId,
    int byteLength,
    String contentSha256,
    Optional<ReusableStructureConnectionTemplate> template,
    ReusableStructureTemplateSkipReason reason,
    String rootSha256) implements Comparable<ReusableStructureTemplateResourceDisposition> {
  /**
   * Rules enforced here: byteLength lies in 0..32769 inclusive, contentSha256 passes the SHA-256
   * format check, and resourceId, template and reason are non-null.
   */
  public ReusableStructureTemplateResourceDisposition {
    Objects.requireNonNull(resourceId, "resourceId");
    if (byteLength < 0
        || byteLength > 32769
        || !CanonicalSha256.isSha256(contentSha256)) {
      throw new IllegalArgumentException("INVALID_REUSABLE_TEMPLATE_RESOURCE_DISPOSITION");
    }
    template = Objects.requireNonNull(template, "template");
    reason = Objects.requireNonNull(reason, "reason");
    // A present template must come with reason NONE, and an empty one with any other reason;
    // present with a non-NONE reason, or empty with NONE, is rejected.
    if (template.isPresent() != (reason == ReusableStructureTemplateSkipReason.NONE)) {
      throw new IllegalArgumentException("REUSABLE_TEMPLATE_RESOURCE_DISPOSITION_DISAGREES");
    }
    // A null or stale rootSha256 never equals the recomputed string, so it fails here with an
    // IllegalArgumentException.
    if (!calculateRoot(resourceId, byteLength, contentSha256, template, reason).equals(rootSha256)) {
      throw new IllegalArgumentException("REUSABLE_TEMPLATE_RESOURCE_ROOT_MISMATCH");
    }
  }

  /**
   * Passes the root from calculateRoot over the same inputs, so only the range, format and
   * agreement rules above can still reject the record.
   */
  static ReusableStructureTemplateResourceDisposition from(
      StructureProfileResource resource, ReusableStructureTemplateParseResult result) {
    Optional<ReusableStructureConnectionTemplate> template = result.template();
    return new ReusableStructureTemplateResourceDisposition(
        resource.resourceId(),
        resource.byteLength(),
        resource.contentSha256(),
        template,
        result.reason(),
        calculateRoot(
            resource.resourceId(),
            resource.byteLength(),
            resource.contentSha256(),
            template,
            result.reason()));
  }

  public boolean accepted() {
    return template.isPresent();
  }

  public String status() {
    return accepted() ? "ACCEPTED" : "SKIPPED";
  }

  /**
   * Orders only by resourceId, so two dispositions for the same resource compare as 0 even when
   * their outcomes differ.
   */
  @Override
  public int compareTo(ReusableStructureTemplateResourceDisposition other) {
    return resourceId.compareTo(other.resourceId);
  }

  private static String calculateRoot(
      ResourceId resourceId,
      int byteLength,
      String contentSha256,
      Optional<ReusableStructureConnectionTemplate> template,
      ReusableStructureTemplateSkipReason reason) {
    // Values are hashed in a fixed order under a domain label. The presence flag comes before the
    // optional template root, so accepted and skipped records cannot produce the same byte
    // sequence.
    CanonicalSha256 root =
        new CanonicalSha256("dtc-road-network:reusable-template-resource-disposition:v1")
            .put(resourceId.toString())
            .put(byteLength)
            .put(contentSha256)
            .put(reason.name())
            .put(template.isPresent());
    template.ifPresent(value -> root.put(value.rootSha256()));
    return root.finish();
  }
}
