// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.world.ModifiableStructureInfo): the structure settings that structure modifiers edit.
package net.neoforged.neoforge.common.world;

public final class ModifiableStructureInfo {
    private final StructureInfo structureInfo;

    public ModifiableStructureInfo(StructureInfo structureInfo) {
        this.structureInfo = structureInfo;
    }

    /**
     * Always returns the info given to the constructor. NeoForge's version returns the modified
     * info once modifiers have run, and the original before that.
     */
    public StructureInfo get() {
        return structureInfo;
    }

    public record StructureInfo(net.minecraft.world.level.levelgen.structure.Structure.StructureSettings structureSettings) {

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
