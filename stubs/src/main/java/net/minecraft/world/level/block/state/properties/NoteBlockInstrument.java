// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.properties.NoteBlockInstrument): only the members this pack calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP,
    BASEDRUM,
    SNARE,
    HAT,
    BASS
}
