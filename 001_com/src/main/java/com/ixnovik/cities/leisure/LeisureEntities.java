/*
 * Declares six entity types under the b7_cities namespace: a hidden seat anchor and five ride
 * entities. Each type is built lazily by a lambda that receives the registry name and passes its
 * string form to build. All six use the MISC category, cannot be summoned, are immune to fire and
 * are tracked by clients within 8 chunks. register attaches the register to the mod event bus.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.ixnovik.cities.leisure.ride.SpringRiderEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;
import com.ixnovik.cities.leisure.seat.SeatEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LeisureEntities {

    /**
     * Private, so register(bus) is the only way these types reach the event bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "b7_cities");

    /** Hidden riding anchor. */
    public static final DeferredHolder<EntityType<?>, EntityType<SeatEntity>> SEAT =
            ENTITIES.register("seat", b -> EntityType.Builder
                    .<SeatEntity>of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(20)
                    .build(b.toString()));

    /**
     * The 0.5 by 0.5 hitbox (width, then height) is shared with the seesaw, carousel and spring
     * rider, while the seat uses 0.25; an update interval of 20 ticks sends position updates once
     * a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SwingEntity>> SWING =
            ENTITIES.register("swing", b -> EntityType.Builder
                    .<SwingEntity>of(SwingEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(20)
                    .build(b.toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<SeesawEntity>> SEESAW =
            ENTITIES.register("seesaw", b -> EntityType.Builder
                    .<SeesawEntity>of(SeesawEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(20)
                    .build(b.toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<CarouselEntity>> CAROUSEL =
            ENTITIES.register("carousel", b -> EntityType.Builder
                    .<CarouselEntity>of(CarouselEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(20)
                    .build(b.toString()));

    public static final DeferredHolder<EntityType<?>, EntityType<SpringRiderEntity>> SPRING_RIDER =
            ENTITIES.register("spring_rider", b -> EntityType.Builder
                    .<SpringRiderEntity>of(SpringRiderEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(20)
                    .build(b.toString()));

    /**
     * An update interval of 1 tick sends this ride's position every tick, unlike the 20 ticks of
     * the others; its hitbox is 0.4 wide and 0.3 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlideRideEntity>> SLIDE_RIDE =
            ENTITIES.register("slide_ride", b -> EntityType.Builder
                    .<SlideRideEntity>of(SlideRideEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.3f)
                    .noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(1)
                    .build(b.toString()));

    private LeisureEntities() {
    }

    /**
     * Must run during mod construction so the holders above resolve once the entity registry is
     * built.
     */
    static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
