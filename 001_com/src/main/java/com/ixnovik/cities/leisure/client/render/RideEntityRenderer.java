/*
 * Draws each ride entity by copying what the draw routine needs into a State snapshot and passing
 * it to DeviceDraw.drawMoving with a cutout buffer bound to one shared texture. The snapshot holds
 * the kind taken from the entity's subclass, its facing, the interpolated motion value, the swing
 * pivot and the rider figure read from the anchor block. Culling tests the device's own bounds, so
 * a wide swing or carousel stays drawn while the entity's centre is off screen.
 */
package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.ride.RideEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Рисует движущиеся устройства площадки (качели, карусель, весы, качалки на пружинах)
 *  через {@link DeviceDraw#drawMoving}. */
public class RideEntityRenderer extends EntityRenderer<RideEntity> {
    /**
     * One texture serves every ride kind; it is returned by getTextureLocation and also selects
     * the render buffer.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("b7_cities", "textures/entity/playground.png");

    /** Снимок состояния для {@link DeviceDraw#drawMoving}. */
    public static class State {
        public DeviceDraw.Kind kind = DeviceDraw.Kind.SWING;
        public net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;
        public double value;
        /** длина рычага — только для качелей. */
        public double pivot = 3.0;
        public com.ixnovik.cities.leisure.block.LeisureProperties.RiderFigure figure =
                com.ixnovik.cities.leisure.block.LeisureProperties.RiderFigure.HORSE;
    }

    /**
     * Rebuilt on every render call from the partial tick pt, so the value follows the frame rather
     * than the last tick.
     */
    private static State extract(RideEntity entity, float pt) {
        State s = new State();
        // Any entity that is not a seesaw, carousel or spring rider, including other subclasses,
        // is drawn as a swing.
        s.kind = entity instanceof com.ixnovik.cities.leisure.ride.SeesawEntity ? DeviceDraw.Kind.SEESAW
                : entity instanceof com.ixnovik.cities.leisure.ride.CarouselEntity ? DeviceDraw.Kind.CAROUSEL
                : entity instanceof com.ixnovik.cities.leisure.ride.SpringRiderEntity ? DeviceDraw.Kind.SPRING_RIDER
                : DeviceDraw.Kind.SWING;
        s.facing = entity.facing();
        s.value = entity.renderValue(pt);
        // Non-swing rides get the same 3.0 as the State default.
        s.pivot = entity instanceof com.ixnovik.cities.leisure.ride.SwingEntity swing ? swing.pivot() : 3.0;
        BlockState anchorState = entity.level().getBlockState(entity.anchor());
        // If the anchor block has no FIGURE property, for example after it was removed, HORSE is
        // drawn instead.
        s.figure = anchorState.hasProperty(com.ixnovik.cities.leisure.block.LeisureProperties.FIGURE)
                ? anchorState.getValue(com.ixnovik.cities.leisure.block.LeisureProperties.FIGURE) : com.ixnovik.cities.leisure.block.LeisureProperties.RiderFigure.HORSE;
        return s;
    }

    public RideEntityRenderer(EntityRendererProvider.Context c) {
        super(c);
        this.shadowRadius = 0;
    }

    @Override
    public void render(RideEntity entity, float yaw, float pt, PoseStack stack, MultiBufferSource source, int light) {
        State state = extract(entity, pt);
        DeviceDraw.drawMoving(new Geo(stack.last(), source.getBuffer(RenderType.entityCutout(TEXTURE)), light),
                state.kind, state.facing, state.value, state.pivot, state.figure, false);
        super.render(entity, yaw, pt, stack, source, light);
    }

    @Override
    public ResourceLocation getTextureLocation(RideEntity entity) {
        return TEXTURE;
    }

    /**
     * Отсечение по границам устройства, расширенным на 0.5; при вырожденных границах
     * берётся коробка вокруг сущности, в крайнем случае — стандартная проверка.
     */
    @Override
    public boolean shouldRender(RideEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        if (entity.noCulling) return true;
        AABB box = entity.deviceBounds().inflate(0.5);
        // A fixed box 4 blocks wide and 6 tall, centred on the entity, replaces bounds that
        // contain NaN or have zero size.
        if (box.hasNaN() || box.getSize() == 0) {
            box = new AABB(entity.getX() - 2, entity.getY() - 3, entity.getZ() - 2,
                    entity.getX() + 2, entity.getY() + 3, entity.getZ() + 2);
        }
        // Either box being in view is enough to draw the ride.
        return frustum.isVisible(box) || super.shouldRender(entity, frustum, camX, camY, camZ);
    }
}
