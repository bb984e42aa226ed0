// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.world.ModifiableStructureInfo): the structure settings that structure modifiers edit.
package net.neoforged.neoforge.common.world;

public final class ModifiableStructureInfo {
    private ModifiableStructureInfo() {
    }

    public static final class StructureInfo {
        private StructureInfo() {
        }

        public static final class Builder {
            private final StructureSettingsBuilder structureSettings;

            public Builder(StructureSettingsBuilder structureSettings) {
                this.structureSettings = structureSettings;
            }

            public StructureSettingsBuilder getStructureSettings() {
                return structureSettings;
            }
        }
    }
}
