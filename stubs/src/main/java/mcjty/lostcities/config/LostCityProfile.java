// Stand-in for Lost Cities (mcjty.lostcities.config.LostCityProfile): only the members this pack calls.
package mcjty.lostcities.config;

import com.google.gson.JsonObject;

/** A named set of city generation settings. */
public class LostCityProfile {
    private final String name;
    private final boolean isPublic;
    private String description = "";
    private String extraDescription = "";
    private String iconFile = "";
    private String worldStyle = "standard";

    public boolean EDITMODE;
    public boolean AVOID_WATER;
    public boolean RUBBLELAYER = true;
    public boolean RAILWAY_SURFACE_STATIONS_ENABLED = true;
    public int GROUNDLEVEL = 71;
    public int HIGHWAY_DISTANCE_MASK = 7;
    public float EXPLOSION_CHANCE = 0.002F;
    public float MINI_EXPLOSION_CHANCE = 0.03F;
    public float RUIN_CHANCE = 0.05F;
    public float VINE_CHANCE = 0.009F;
    public HighwayGenerationMode HIGHWAY_GENERATION_MODE = HighwayGenerationMode.PLANNED;

    public LostCityProfile(String name, boolean isPublic) {
        this.name = name;
        this.isPublic = isPublic;
    }

    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isDefault() {
        return "default".equals(name);
    }

    /** Whether cities float in void spheres (a profile kind this pack never uses). */
    public boolean isVoidSpheres() {
        // Fixed false in this stub; in Lost Cities it depends on the profile's landscape type.
        return false;
    }

    public String getWorldStyle() {
        return worldStyle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    /** The settings as JSON; {@code onlyPublic} leaves out the editing flag. */
    public JsonObject toJson(boolean onlyPublic) {
        // Only these few settings are written here; Lost Cities' own profile writes many more.
        JsonObject json = new JsonObject();
        json.addProperty("description", description);
        json.addProperty("extraDescription", extraDescription);
        json.addProperty("icon", iconFile);
        json.addProperty("worldstyle", worldStyle);
        json.addProperty("public", isPublic);
        if (!onlyPublic) {
            json.addProperty("editmode", EDITMODE);
        }
        json.addProperty("avoidWater", AVOID_WATER);
        json.addProperty("rubbleLayer", RUBBLELAYER);
        json.addProperty("railwaySurfaceStations", RAILWAY_SURFACE_STATIONS_ENABLED);
        json.addProperty("groundLevel", GROUNDLEVEL);
        json.addProperty("highwayDistanceMask", HIGHWAY_DISTANCE_MASK);
        json.addProperty("explosionChance", EXPLOSION_CHANCE);
        json.addProperty("miniExplosionChance", MINI_EXPLOSION_CHANCE);
        json.addProperty("ruinChance", RUIN_CHANCE);
        json.addProperty("vineChance", VINE_CHANCE);
        json.addProperty("highwayGenerationMode", HIGHWAY_GENERATION_MODE.name());
        return json;
    }
}
