/*
 * Targets ChunkTaskPriorityQueueSorter but declares no members, so it changes nothing.
 */
package de.calsator.leistung.mixin.ablauf;

import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChunkTaskPriorityQueueSorter.class)
public abstract class ChunkVerteilerMixin {
}
