// Stand-in for Lost Cities (mcjty.lostcities.setup.Config): only the members this pack calls.
package mcjty.lostcities.setup;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class Config {
    public static final Supplier<Boolean> AVOID_FLATTENING = () -> false;
    public static final Supplier<Boolean> AVOID_STRUCTURES_ADJACENT = () -> false;
    public static final Supplier<Boolean> AVOID_VILLAGES = () -> false;
    public static final Supplier<Boolean> AVOID_VILLAGES_ADJACENT = () -> false;
    public static final Supplier<Boolean> FORCE_SAPLING_GROWTH = () -> true;
    /** The profile a client chose on the create-world screen; null on a dedicated server. */
    public static String profileFromClient;

    private Config() {
    }

    /** The profile generating the dimension: the client's choice, else none (Lost Cities itself is not running here). */
    public static String getProfileForDimension(ServerLevel level, ResourceKey<Level> dimension) {
        return profileFromClient;
    }
}
