package de.quavero.settlements.runtime.asset;

/** One structure template of an asset and the offset of its minimum corner in the asset. */
public record TemplatePart(String templateId, int offsetX, int offsetY, int offsetZ) {
    public TemplatePart {
        if (templateId == null || templateId.isBlank()) {
            throw new IllegalArgumentException("template id is required");
        }
    }
}
