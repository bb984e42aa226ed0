// Stand-in for Lost Cities (mcjty.lostcities.config.ProfileSetup): only the members this pack calls.
package mcjty.lostcities.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ProfileSetup {
    /** The profiles by name; a mod adds its own here. */
    public static final Map<String, LostCityProfile> STANDARD_PROFILES = new LinkedHashMap<>();

    static {
        STANDARD_PROFILES.put("default", new LostCityProfile("default", true));
    }

    private ProfileSetup() {
    }
}
