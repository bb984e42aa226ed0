/*
 * Supplies the danger-zone API with a zone for each column by sampling the level's selected
 * macro-zone layout with the world seed.
 */
package de.quavero.settlements.runtime.compat;

import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutRuntime;

import net.minecraft.server.level.ServerLevel;

public final class DtcDangerZoneProvider implements DangerZoneApi.Provider {
	@Override
	public DangerZone zoneAt(ServerLevel level, int x, int z) {
		// Falls back to START_FOREST when the level has no selected layout.
		return ZoneLayoutRuntime.selectedLayout(level)
				.map(snapshot -> map(MacroZoneSampler.sample(snapshot, level.getSeed(), x, z)))
				.orElse(DangerZone.START_FOREST);
	}

	public static DangerZone map(MacroZone zone) {
		// This is a switch expression over the enum with no default, so adding a MacroZone
		// constant without a case here fails to compile.
		return switch (zone) {
			case START_FOREST -> DangerZone.START_FOREST;
			case BURNT_FOREST -> DangerZone.BURNT_FOREST;
			case DESERT -> DangerZone.DESERT;
			case SNOW -> DangerZone.SNOW;
			case RADIOACTIVE -> DangerZone.RADIOACTIVE;
		};
	}
}
