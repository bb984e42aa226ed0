/*
 * Immutable list of issues that is valid when no ERROR is present, with warnings counted
 * separately.
 */
package de.quavero.settlements.common.validation;

import java.util.List;

public record ValidationReport(List<ValidationIssue> issues) {
    public ValidationReport {
        // List.copyOf throws on null elements and returns an unmodifiable list.
        issues = List.copyOf(issues);
    }

    public boolean valid() {
        return issues.stream().noneMatch(issue -> issue.severity() == ValidationIssue.Severity.ERROR);
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationIssue.Severity.WARNING).count();
    }
}
