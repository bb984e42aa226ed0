/*
 * One validation finding: its severity, a code, a JSON-style field path and a message.
 */
package de.quavero.settlements.common.validation;

public record ValidationIssue(Severity severity, String code, String path, String message) {
    public enum Severity {
        ERROR, WARNING
    }
}
