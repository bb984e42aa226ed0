/*
 * Poses villagers that count as climbing traders. It runs after vanilla setupAnim and resets the
 * arms. It then reads the translation key of a translatable custom name and asks TraderClimbPose
 * whether this villager is a trader that is climbing. Only in that case does it overwrite the arm
 * pitch and roll and both leg pitches, all from one swing value derived from the age in ticks.
 */
package de.quavero.settlements.runtime.mixin.client;

import de.quavero.settlements.runtime.client.egress.TraderClimbPose;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerModel.class)
abstract class TraderClimbModelMixin {
    @Shadow @Final private ModelPart root;
    @Shadow @Final private ModelPart rightLeg;
    @Shadow @Final private ModelPart leftLeg;

    @Inject(
        method = "setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V",
        at = @At("TAIL")
    )
    private void dtc$poseClimbingTrader(
        Entity entity,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo info
    ) {
        // The reset runs on every call, before any early return, so a climbing pose set for one
        // entity does not carry over to the next entity drawn with this model.
        var arms = this.root.getChild("arms");
        arms.resetPose();

        if (!(entity instanceof Villager villager)) {
            return;
        }

        Component nameComponent = villager.getCustomName();
        // The name stays null when there is no custom name or when the name is not translatable.
        String name = nameComponent != null && nameComponent.getContents() instanceof TranslatableContents contents
            ? contents.getKey()
            : null;
        // The last climbing argument is the vertical movement since the previous tick: current Y
        // minus the previous-tick Y.
        if (!TraderClimbPose.isTrader(villager.isNoAi(), name)
            || !TraderClimbPose.isClimbing(
                villager.isNoAi(),
                name,
                villager.onClimbable(),
                villager.getY() - villager.yo)) {
            return;
        }

        float swing = TraderClimbPose.swing(ageInTicks);
        arms.xRot = TraderClimbPose.armPitch(swing);
        arms.zRot = 0.035F * swing;
        this.rightLeg.xRot = TraderClimbPose.legPitch(swing);
        // Passing the negated swing moves the left leg in opposite phase to the right leg.
        this.leftLeg.xRot = TraderClimbPose.legPitch(-swing);
    }
}
