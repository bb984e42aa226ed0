/*
 * The status an asset declares; AssetValidation adds a warning for VALID_WITH_WARNINGS.
 */
package de.quavero.settlements.common.model;

public enum ValidationStatus {
    VALID, VALID_WITH_WARNINGS, CURRENT, REJECTED
}
