// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.LivingEntity): an entity that lives (no physics here).
package net.minecraft.world.entity;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public boolean isBaby() {
        return false;
    }

    /** A living entity is hit by view rays while it is in the world. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** Ticks left of the hurt flash; set when the entity takes damage. */
    public int hurtTime;
    private float health = 20.0F;
    private LivingEntity lastHurtByMob;
    private final java.util.Map<net.minecraft.world.InteractionHand, net.minecraft.world.item.ItemStack> hands =
            new java.util.EnumMap<>(net.minecraft.world.InteractionHand.class);

    /** Strafe and forward input, -1..1. */
    public float xxa;
    public float zza;
    protected boolean jumping;

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /**
     * The host's hurt path, shortened: on the server a living entity not yet dying first meets NeoForge's
     * LivingIncomingDamageEvent (cancelled, it takes nothing); then it loses what the event leaves of the amount, and dies at 0.
     */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (level().isClientSide || isDeadOrDying()) return false;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, Math.max(0.0F, amount)));
        if (event.isCanceled()) return false;
        setHealth(getHealth() - event.getAmount());
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Its health gone, it dies: NeoForge's LivingDeathEvent first (cancelled, it lives on); killed by a player (the kill credit),
     * NeoForge's LivingExperienceDropEvent tells of its experience reward (no orbs here); then it is removed, killed.
     */
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (isRemoved() || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        if (getKillCredit() instanceof net.minecraft.world.entity.player.Player player) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(this, player, getBaseExperienceReward()));
        }
        remove(RemovalReason.KILLED);
    }

    /** The experience this entity drops when a player kills it. */
    protected int getBaseExperienceReward() {
        return 0;
    }

    public void setLastHurtByMob(LivingEntity attacker) {
        lastHurtByMob = attacker;
    }

    /** Who gets the credit for killing this entity: the last one that hurt it. */
    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hands.getOrDefault(hand, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        hands.put(hand, stack);
    }

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> armour = new java.util.EnumMap<>(EquipmentSlot.class);

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
            case OFFHAND -> getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND);
            default -> armour.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
        };
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
            case OFFHAND -> setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, stack);
            default -> armour.put(slot, stack);
        }
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /** Whether the block at the entity's feet is climbable (ladders, vines, ...). */
    public boolean onClimbable() {
        return level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    public static net.minecraft.world.entity.EquipmentSlot getSlotForHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND
                : net.minecraft.world.entity.EquipmentSlot.OFFHAND;
    }

    /** The stand-in has no item use in progress (eating, drawing a bow). */
    public boolean isUsingItem() {
        return false;
    }

    /** The stack being used, empty while nothing is. */
    public net.minecraft.world.item.ItemStack getUseItem() {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public int getUseItemRemainingTicks() {
        return 0;
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() {
        return getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND);
    }

    public boolean isSleeping() {
        return false;
    }
}
