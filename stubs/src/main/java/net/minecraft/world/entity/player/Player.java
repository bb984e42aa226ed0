// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.player.Player): a player (the stand-in server logs them in by name).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    /** The player's own inventory menu, open while no other menu is. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(null, true, this);
    /** The menu the player has open. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    public net.minecraft.world.item.ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean mayBuild() {
        return getAbilities().mayBuild;
    }

    /** Sneaking makes a click use the held item instead of the block. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /** Swings the arm; nothing is drawn. */
    public void swing(net.minecraft.world.InteractionHand hand, boolean updateSelf) {
    }

    /** Adventure players may not break or place except where allowed; spectators never. */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.GameType gameType) {
        return gameType.isBlockPlacingRestricted() && !mayBuild();
    }

    /** Creative players have every material without using any up. */
    public boolean hasInfiniteMaterials() {
        return getAbilities().instabuild;
    }

    public com.mojang.authlib.GameProfile getGameProfile() {
        return new com.mojang.authlib.GameProfile(getUUID(), getScoreboardName());
    }

    public double entityInteractionRange() {
        return 3.0D;
    }

    /** True when the box is within reach (interaction range plus {@code buffer}) of the eyes. */
    public boolean canInteractWithEntity(net.minecraft.world.phys.AABB box, double buffer) {
        double range = entityInteractionRange() + buffer;
        net.minecraft.world.phys.Vec3 eye = getEyePosition();
        double dx = Math.max(box.minX - eye.x, Math.max(0.0D, eye.x - box.maxX));
        double dy = Math.max(box.minY - eye.y, Math.max(0.0D, eye.y - box.maxY));
        double dz = Math.max(box.minZ - eye.z, Math.max(0.0D, eye.z - box.maxZ));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** Closes the open menu on the server; the inventory menu is open again. */
    public void doCloseContainer() {
        containerMenu = inventoryMenu;
    }

    public void closeContainer() {
        doCloseContainer();
    }

    /** Uses the held item on the entity: the entity's own interaction decides. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity, net.minecraft.world.InteractionHand hand) {
        return entity.interact(this, hand);
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(name);
    }

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return false;
    }

    /** Whether breaking the block gives its drops: always, unless it needs the correct tool and the main hand holds none. */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    private final Inventory inventory = new Inventory(this);

    public Inventory getInventory() {
        return inventory;
    }

    /** The hands are the inventory's selected hotbar slot and its offhand slot. */
    @Override
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** How far the player reaches to use a block (survival default). */
    public double blockInteractionRange() {
        return 4.5;
    }

    /** Counts of the custom statistics awarded to the player. */
    private final java.util.Map<net.minecraft.resources.ResourceLocation, Integer> stats = new java.util.HashMap<>();

    public void awardStat(net.minecraft.resources.ResourceLocation stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
    }

    public float getLuck() {
        return 0.0F;
    }

    /** Opens the provider's menu: it becomes the player's open menu. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (provider == null) {
            return java.util.OptionalInt.empty();
        }
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(getId(), getInventory(), this);
        if (menu == null) {
            return java.util.OptionalInt.empty();
        }
        this.containerMenu = menu;
        return java.util.OptionalInt.of(menu.containerId);
    }

    public boolean canInteractWithBlock(net.minecraft.core.BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return getEyePosition().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) < range * range;
    }
}
