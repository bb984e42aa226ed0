/*
 * Builds a ValidationReport for any asset definition by appending issues to one list in a fixed
 * order. The id, content hash and structure parts come first, then type-specific fields for
 * buildings or roads, and last a declared-warnings note. Every check runs regardless of earlier
 * failures, so one report can carry several errors. All schema problems are ERROR issues, and the
 * only WARNING comes from the declared validation status.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;

import java.util.ArrayList;
import java.util.List;

/** Schema rules every asset definition must meet before the runtime uses it. */
public final class AssetValidation {
    private AssetValidation() {
    }

    public static ValidationReport validate(AssetDefinition definition) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (!AssetIds.isValid(definition.assetId())) error(issues, "invalid_id", "asset_id", "asset id is invalid");
        if (!Hashing.isSha256(definition.contentHash()))
            error(issues, "invalid_hash", "content_hash", "content hash must be lowercase SHA-256");
        // An empty part list yields this error, and the loop below then does nothing.
        if (definition.structureParts().isEmpty())
            error(issues, "missing_parts", "structure_parts", "at least one structure part is required");
        for (int index = 0; index < definition.structureParts().size(); index++) {
            StructurePart part = definition.structureParts().get(index);
            String path = "structure_parts[" + index + "]";
            // Indices must run 0, 1, 2 and so on in list order; a list indexed 0, 2 flags its
            // second part.
            if (part.index() != index) error(issues, "part_index", path + ".index", "part indices must be dense");
            if (part.bundlePath() == null || part.bundlePath().isBlank())
                error(issues, "part_path", path + ".bundle_path", "bundle path is required");
            // A null part hash is allowed; only a present hash must look like lowercase SHA-256.
            if (part.sha256() != null && !Hashing.isSha256(part.sha256()))
                error(issues, "part_hash", path + ".sha256", "part hash must be lowercase SHA-256");
        }
        if (definition instanceof BuildingDefinition building) {
            if (building.category() == null) error(issues, "missing_category", "category", "category is required");
            if (building.propertyBounds() == null || building.origin() == null)
                error(issues, "missing_bounds", "property_bounds", "property bounds and origin are required");
            if (building.bounds() == null) error(issues, "missing_bounds", "bounds", "model bounds are required");
        } else if (definition instanceof RoadDefinition road && (road.roadProfile() == null || road.roadProfile().isBlank())) {
            error(issues, "missing_profile", "road_profile", "road profile is required");
        }
        // The warning is added only when no error was found. A VALID_WITH_WARNINGS asset with real
        // errors shows just the errors, while a clean one still validates, with one warning.
        if (definition.validationStatus() == ValidationStatus.VALID_WITH_WARNINGS && issues.isEmpty())
            issues.add(new ValidationIssue(ValidationIssue.Severity.WARNING, "declared_warnings", "validation_status",
                    "asset was exported with warnings"));
        return new ValidationReport(issues);
    }

    private static void error(List<ValidationIssue> issues, String code, String path, String message) {
        issues.add(new ValidationIssue(ValidationIssue.Severity.ERROR, code, path, message));
    }
}
