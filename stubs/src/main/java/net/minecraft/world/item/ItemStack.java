// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.ItemStack): an item, a count and its data components.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /** {"id": item, "count": n (default 1)}; the stand-in writes no components. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = com.mojang.serialization.Codec.lazyInitialized(() ->
            com.mojang.serialization.codecs.RecordCodecBuilder.<ItemStack>create(i -> i.group(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
                    com.mojang.serialization.Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount))
                    .apply(i, ItemStack::new)));

    private final Item item;
    private int count;
    /** The item's default components (the stand-in's items have none) and this stack's patch. */
    private final net.minecraft.core.component.PatchedDataComponentMap components =
            new net.minecraft.core.component.PatchedDataComponentMap(net.minecraft.core.component.DataComponentMap.of(Map.of()));

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /** Empty as the host's: no item, the air item, or a count that fell to 0 (the stack then reads as air). */
    public boolean isEmpty() {
        return item == null || count <= 0 || item == Items.AIR;
    }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        return !isEmpty() && net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public net.minecraft.core.component.DataComponentMap getComponents() {
        return net.minecraft.core.component.DataComponentMap.of(components.values());
    }

    /** The stand-in has no component or item property that caps stacks, so every item stacks to 64. */
    public int getMaxStackSize() {
        return 64;
    }

    /** The stand-in's components (custom data) carry no cross-component rule, so every map is valid. */
    public static com.mojang.serialization.DataResult<net.minecraft.util.Unit> validateComponents(net.minecraft.core.component.DataComponentMap components) {
        return com.mojang.serialization.DataResult.success(net.minecraft.util.Unit.INSTANCE);
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    /** Damaged when a positive damage value is set. */
    public boolean isDamaged() {
        Object damage = components.get(net.minecraft.core.component.DataComponents.DAMAGE);
        return damage instanceof Integer d && d > 0;
    }

    /** The stand-in has no enchantments. */
    public boolean isEnchanted() {
        return false;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        return components.set(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.applyPatch(components.asPatch());
        return copy;
    }

    private int damage;

    /** Wears the stack by {@code amount}; a creative player's stack does not wear. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player) || !player.getAbilities().instabuild) {
            damage += amount;
        }
    }

    public int getDamageValue() {
        return damage;
    }

    /** How many ticks the item can be used (held) for, as its item says. */
    public int getUseDuration(net.minecraft.world.entity.LivingEntity entity) {
        return isEmpty() ? 0 : getItem().getUseDuration(this, entity);
    }

    /** This stack used on a block face: its item decides. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return isEmpty() ? net.minecraft.world.InteractionResult.PASS : getItem().useOn(context);
    }

    /**
     * Whether the stack is the right tool to get drops from the block: a pickaxe, axe, shovel or hoe (by its item's name, as
     * the vanilla tools are named) for the blocks of the matching minecraft:mineable tag.
     */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.resources.ResourceLocation id = isEmpty() ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem());
        if (id == null) return false;
        for (String tool : new String[] {"pickaxe", "axe", "shovel", "hoe"}) {
            if (id.getPath().endsWith("_" + tool)) {
                return state.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace("mineable/" + tool)));
            }
        }
        return false;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    /** Uses up {@code amount} unless the entity is a player in creative mode. */
    public void consume(int amount, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player) || !player.getAbilities().instabuild) {
            shrink(amount);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        Object value = components.get(type);
        return value == null ? fallback : (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    /** The item's default components; the stand-in's items have none. */
    public net.minecraft.core.component.DataComponentMap getPrototype() {
        return net.minecraft.core.component.DataComponentMap.of(Map.of());
    }

    /** The components that differ from the item's defaults: a present value overrides, an empty one removes. */
    public Map<DataComponentType<?>, java.util.Optional<?>> getComponentsPatch() {
        return components.asPatch();
    }

    public void applyComponents(net.minecraft.core.component.DataComponentMap map) {
        components.setAll(map);
    }

    public void setDamageValue(int value) {
        damage = Math.max(0, value);
        set(net.minecraft.core.component.DataComponents.DAMAGE, damage);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * java.util.Objects.hashCode(stack.getItem()) + stack.components.hashCode();
    }

    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet flags) {
        return isEmpty() || item.isEnabled(flags);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public int getMaxDamage() {
        Integer max = get(net.minecraft.core.component.DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public Rarity getRarity() {
        Rarity rarity = get(net.minecraft.core.component.DataComponents.RARITY);
        return rarity == null ? Rarity.COMMON : rarity;
    }

    /** No component differs from the item's defaults (the stand-in's items have no default components). */
    public boolean isComponentsPatchEmpty() {
        return components.isPatchEmpty();
    }

    /** The tooltip: the hover name (the stand-in's items add no lines of their own). */
    public java.util.List<net.minecraft.network.chat.Component> getTooltipLines(Item.TooltipContext context,
            net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        return isEmpty() ? java.util.List.of() : new java.util.ArrayList<>(java.util.List.of(getHoverName()));
    }

    /** The image part of the tooltip; none of the stand-in's items has one. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return java.util.Optional.empty();
    }

    /** The custom name, else the item name, else the item's (a block item's: its block's) translated name. */
    public net.minecraft.network.chat.Component getHoverName() {
        net.minecraft.network.chat.Component name = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name == null) name = get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        if (name != null) return name;
        net.minecraft.resources.ResourceLocation id = item == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        // A block's item is named by its block's key, as BlockItem's description id is the block's.
        return net.minecraft.network.chat.Component.translatable(id == null ? "item.minecraft.air"
                : (item instanceof BlockItem ? "block." : "item.") + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
