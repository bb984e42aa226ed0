// Stand-in for b7_core (de.ixvenia.dtccore.api.DangerZone): the five danger zones of the world.
package de.ixvenia.dtccore.api;

public enum DangerZone { START_FOREST, BURNT_FOREST, DESERT, SNOW, RADIOACTIVE }
