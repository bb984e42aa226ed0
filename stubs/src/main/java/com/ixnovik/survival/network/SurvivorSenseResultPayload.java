// Stand-in for b7_survival (com.ixnovik.survival.network.SurvivorSenseResultPayload): only the members this pack calls.
package com.ixnovik.survival.network;

import java.util.List;
import java.util.Optional;

/** The result of one survivor-sense scan: the hits shown to the player. */
public record SurvivorSenseResultPayload(List<Hit> hits) {
    /** One hit at a position, with its label, whether it is active, and an optional icon id. */
    public record Hit(double x, double y, double z, String label, boolean active, Optional<String> icon) {}
}
