// Stand-in for b7_zombies (de.ixvenia.dtczombie.progression.MissionFeralProfileService): the feral profile key of a mission zombie, its type and dimension ids ("type@dimension"); classified and CachedFeral.current are hooked by b7_leistung's text mixins.
package de.ixvenia.dtczombie.progression;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public final class MissionFeralProfileService {
    private MissionFeralProfileService() {
    }

    /** The profile key of the zombie: its type id and its dimension id. */
    public static String classified(Zombie zombie) {
        return key(BuiltInRegistries.ENTITY_TYPE.getKey(zombie.getType()).toString(), zombie.level().dimension().location().toString());
    }

    private static String key(String type, String dimension) {
        return type + "@" + dimension;
    }

    /** One zombie's profile key, made again only when its type or dimension changed. */
    public static final class CachedFeral {
        private ResourceLocation type;
        private ResourceLocation dimension;
        private String key;

        public String current(Zombie zombie) {
            ResourceLocation nowType = BuiltInRegistries.ENTITY_TYPE.getKey(zombie.getType());
            ResourceLocation nowDimension = zombie.level().dimension().location();
            if (key == null || !nowType.equals(type) || !nowDimension.equals(dimension)) {
                type = nowType;
                dimension = nowDimension;
                key = key(nowType.toString(), nowDimension.toString());
            }
            return key;
        }
    }
}
