package de.calsator.stadtbild;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Das Stadtbild arbeitet ganz ueber seine Mixins in die Staedte; die Mod-Klasse traegt nur Kennung und Protokoll. */
@Mod(B7Stadtbild.ID)
public final class B7Stadtbild {
    public static final String ID = "b7_stadtbild";
    public static final Logger LOGGER = LoggerFactory.getLogger(ID);
}
