/*
 * When a chunk's river ground data changes on a client level, marks each render section that holds
 * an old or new entry dirty, together with its neighbours, so that those sections redraw with the
 * new ground. Server levels and unchanged entry lists cause no marking.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.HashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public final class DtcRiverGroundSync {
    private DtcRiverGroundSync() {
    }

    public static void markChanged(LevelChunk chunk, @Nullable DtcRiverGroundData previous,
                                   DtcRiverGroundData current) {
        if (!(chunk.getLevel() instanceof ClientLevel level)) return;
        // Equal entry lists need no redraw. Without previous data, only the sections of the
        // current entries are marked.
        if (previous != null && previous.entries().equals(current.entries())) return;
        // The set removes duplicate sections; entries at y 5 and y 12 both fall in section 0,
        // which is marked once.
        HashSet<Integer> sections = new HashSet<>();
        if (previous != null) {
            for (DtcRiverGroundData.Entry entry : previous.entries()) {
                sections.add(SectionPos.blockToSectionCoord(entry.y()));
            }
        }
        for (DtcRiverGroundData.Entry entry : current.entries()) {
            sections.add(SectionPos.blockToSectionCoord(entry.y()));
        }
        for (int section : sections) {
            level.setSectionDirtyWithNeighbors(
                    chunk.getPos().x, section, chunk.getPos().z);
        }
    }
}
