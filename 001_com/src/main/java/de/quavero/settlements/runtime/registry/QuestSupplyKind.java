/*
 * Maps a mission type string to the kind of supply a quest needs, each kind with a lowercase
 * serialized name.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.util.StringRepresentable;

public enum QuestSupplyKind implements StringRepresentable {
	GENERAL("general"),
	MEDICAL("medical"),
	TOOLS("tools");

	private final String name;

	QuestSupplyKind(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	/**
	 * Only the two exact strings map to MEDICAL and TOOLS; anything else, null included, falls
	 * back to GENERAL.
	 */
	public static QuestSupplyKind forMissionType(String missionType) {
		if ("FETCH_MEDICAL".equals(missionType)) return MEDICAL;
		if ("FETCH_TOOLS".equals(missionType)) return TOOLS;
		return GENERAL;
	}
}
