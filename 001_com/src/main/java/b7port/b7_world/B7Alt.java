package b7port.b7_world;

import java.util.Optional;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Helfer fuer den aelteren Umwelt-Zweig: buendelt API-Aufrufe hinter stabilen Signaturen,
 * damit Aufrufer nicht direkt von der jeweiligen Minecraft-/NeoForge-Fassung abhaengen.
 */
public final class B7Alt {

    /**
     * The class is never instantiated; it only holds static helpers.
     */
    private B7Alt() {}

    // ---- CompoundTag: Wert lesen oder Default, wenn der Schluessel fehlt oder den falschen Typ hat (99 = beliebige Zahl) ----
    public static boolean getBooleanOr(net.minecraft.nbt.CompoundTag t, String k, boolean d) { return t.contains(k, 99) ? t.getBoolean(k) : d; }
    public static byte getByteOr(net.minecraft.nbt.CompoundTag t, String k, byte d) { return t.contains(k, 99) ? t.getByte(k) : d; }
    public static short getShortOr(net.minecraft.nbt.CompoundTag t, String k, short d) { return t.contains(k, 99) ? t.getShort(k) : d; }
    public static int getIntOr(net.minecraft.nbt.CompoundTag t, String k, int d) { return t.contains(k, 99) ? t.getInt(k) : d; }
    public static long getLongOr(net.minecraft.nbt.CompoundTag t, String k, long d) { return t.contains(k, 99) ? t.getLong(k) : d; }
    public static float getFloatOr(net.minecraft.nbt.CompoundTag t, String k, float d) { return t.contains(k, 99) ? t.getFloat(k) : d; }
    public static double getDoubleOr(net.minecraft.nbt.CompoundTag t, String k, double d) { return t.contains(k, 99) ? t.getDouble(k) : d; }
    /**
     * The string getter checks its own type code, not the numeric one. A number stored under the
     * key therefore yields the default.
     */
    public static String getStringOr(net.minecraft.nbt.CompoundTag t, String k, String d) { return t.contains(k, 8) ? t.getString(k) : d; }

    /** Liefert den Regelwert als Boolean bzw. Integer, sonst die Regel selbst (Aufrufer castet). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object getRule(net.minecraft.world.level.GameRules r, net.minecraft.world.level.GameRules.Key k) {
        // The raw casts fit the unparameterized Key to the generic getRule signature, which is why
        // the unchecked warnings are suppressed.
        net.minecraft.world.level.GameRules.Value v = r.getRule((net.minecraft.world.level.GameRules.Key) k);
        if (v instanceof net.minecraft.world.level.GameRules.BooleanValue bv) return bv.get();
        if (v instanceof net.minecraft.world.level.GameRules.IntegerValue iv) return iv.get();
        return v;
    }

    /** Setzt eine Regel typbewusst (Boolean/Integer); passt der Wert nicht, bleibt die Regel unveraendert. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void setRule(net.minecraft.world.level.GameRules r, net.minecraft.world.level.GameRules.Key k, Object value,
            net.minecraft.server.MinecraftServer server) {
        net.minecraft.world.level.GameRules.Value v = r.getRule((net.minecraft.world.level.GameRules.Key) k);
        // A value of the wrong kind is dropped silently without an exception. Integer rules accept
        // any Number and truncate it through intValue, so 2.9 becomes 2 and a long outside int
        // range wraps.
        if (v instanceof net.minecraft.world.level.GameRules.BooleanValue bv && value instanceof Boolean b) bv.set(b, server);
        else if (v instanceof net.minecraft.world.level.GameRules.IntegerValue iv && value instanceof Number n) iv.set(n.intValue(), server);
    }

    /** Wandelt eine Farbe 0xRRGGBB in einen Vektor mit Anteilen von 0 bis 1. */
    public static org.joml.Vector3f farbe(int rgb) {
        // Each channel is shifted down, masked to 8 bits and divided by 255. Bits above the red
        // byte are ignored. Example: 0xFF8000 gives (1.0, 0.502, 0.0).
        return new org.joml.Vector3f(((rgb >> 16) & 0xFF) / 255.0f, ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
    }

    /** Registriert ein Item; die Properties entstehen ueber den Operator aus frischen {@code Item.Properties}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.neoforged.neoforge.registries.DeferredItem<?> registerItem(
            net.neoforged.neoforge.registries.DeferredRegister.Items reg, String name,
            java.util.function.Function<net.minecraft.world.item.Item.Properties, net.minecraft.world.item.Item> fabrik,
            java.util.function.UnaryOperator<net.minecraft.world.item.Item.Properties> props) {
        // Each call hands the operator a new Properties instance. Whatever the operator returns is
        // passed on as the item's properties.
        return reg.registerItem(name, fabrik, (net.minecraft.world.item.Item.Properties) props.apply(new net.minecraft.world.item.Item.Properties()));
    }

    /** Registriert ein einfaches Item; die Properties entstehen ueber den Operator. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.neoforged.neoforge.registries.DeferredItem<?> registerSimpleItem(
            net.neoforged.neoforge.registries.DeferredRegister.Items reg, String name,
            java.util.function.UnaryOperator<net.minecraft.world.item.Item.Properties> props) {
        // The operator starts from a new Properties instance on every call.
        return reg.registerSimpleItem(name, props.apply(new net.minecraft.world.item.Item.Properties()));
    }

    /** Registriert einen einfachen Block mit den Properties aus dem Supplier. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.neoforged.neoforge.registries.DeferredBlock<?> registerSimpleBlock(
            net.neoforged.neoforge.registries.DeferredRegister.Blocks reg, String name,
            java.util.function.Supplier<net.minecraft.world.level.block.state.BlockBehaviour.Properties> props) {
        // The supplier is called once, right here, not deferred until the registry fires.
        return reg.registerSimpleBlock(name, props.get());
    }

    /**
     * Ohne gesetzte Flags normaler Versand; sonst einzeln an jeden Spieler mit erzwungener
     * Fernsicht. Liefert die Zahl der Empfaenger.
     */
    public static int sendParticles(ServerLevel level, ParticleOptions type, boolean longDistance,
            boolean playerId, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // With both flags false, the broadcast overload's return value is passed through as the
        // recipient count.
        if (!longDistance && !playerId) return level.sendParticles(type, x, y, z, count, dx, dy, dz, speed);
        // If either flag is set, every player gets a separate send with long distance forced to
        // true. Both flags then act the same, and playerId only selects this path.
        int send = 0;
        for (ServerPlayer spieler : level.players()) {
            // The per-player overload reports whether the packet went out, and only those sends
            // are counted.
            if (level.sendParticles(spieler, type, true, x, y, z, count, dx, dy, dz, speed)) send++;
        }
        return send;
    }

    /** Spielt einen Sound mit zufaelligem Seed; ist die Quelle ein Spieler, wird er als Ausloeser uebergeben. */
    public static void playSound(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity quelle, double x, double y, double z,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
            net.minecraft.sounds.SoundSource kategorie, float volume, float pitch) {
        // Every call draws a new seed from the level's random source.
        level.playSeededSound(quelle instanceof net.minecraft.world.entity.player.Player spieler ? spieler : null,
                x, y, z, sound, kategorie, volume, pitch, level.getRandom().nextLong());
    }

    /** Wahrheitswert unter dem Schluessel, leer wenn dort kein Zahlenwert liegt. */
    public static java.util.Optional<Boolean> getBoolean(net.minecraft.nbt.CompoundTag tag, String key) {
        // A stored number reads as true when its byte form is non-zero. An absent key or a
        // non-number gives empty, so a missing value can be told apart from a stored false.
        return tag.contains(key, net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                ? java.util.Optional.of(tag.getBoolean(key)) : java.util.Optional.empty();
    }

    /** Zum Craften nutzbar, wenn der Stack unbeschaedigt, unverzaubert und ohne eigenen Namen ist. */
    public static boolean isUsableForCrafting(net.minecraft.world.item.ItemStack stack) {
        return !stack.isDamaged() && !stack.isEnchanted() && !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
    }

    /** Liest das private Feld {@code PlayerList.playerIo} per Reflexion; das Feld wird zwischengespeichert. */
    public static net.minecraft.world.level.storage.PlayerDataStorage getPlayerIo(net.minecraft.server.players.PlayerList pl) {
        // A missing field or denied access is rethrown as IllegalStateException with the
        // reflective cause.
        try {
            java.lang.reflect.Field f = spielerIo;
            // setAccessible is needed because playerIo is private. If two threads race on the
            // first call, each resolves and stores the same field.
            if (f == null) { f = net.minecraft.server.players.PlayerList.class.getDeclaredField("playerIo"); f.setAccessible(true); spielerIo = f; }
            return (net.minecraft.world.level.storage.PlayerDataStorage) f.get(pl);
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }
    /**
     * Null until the first getPlayerIo call resolves it.
     */
    private static java.lang.reflect.Field spielerIo;

    /** Prueft ueber {@code Item.canAttackBlock}, ob der Spieler den Block mit dem Stack abbauen darf. */
    public static boolean canDestroyBlock(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return stack.getItem().canAttackBlock(state, level, pos, player);
    }

    /** Sendet Partikel an einen Spieler; jedes der beiden Flags erzwingt die Fernsicht. */
    @SuppressWarnings("deprecation")
    public static boolean sendParticles(ServerLevel level, ServerPlayer spieler, ParticleOptions type,
            boolean longDistance, boolean playerId, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Unlike the other overload, both flags false still sends to this one player, only within
        // normal range.
        return level.sendParticles(spieler, type, longDistance || playerId, x, y, z, count, dx, dy, dz, speed);
    }

    /** Chunk-Position des Blocks. */
    public static net.minecraft.world.level.ChunkPos chunkPos(net.minecraft.core.BlockPos pos) {
        return new net.minecraft.world.level.ChunkPos(pos);
    }

    /** Werkzeugregel: baut die Bloecke mit der Geschwindigkeit ab und laesst sie droppen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.minecraft.world.item.component.Tool.Rule minesAndDrops(
            net.minecraft.core.HolderSet bloecke, float speed) {
        // Both optionals are filled, so the rule always sets the mining speed and the
        // correct-for-drops flag for the matched blocks.
        return new net.minecraft.world.item.component.Tool.Rule(bloecke, Optional.of(speed), Optional.of(true));
    }

    /** Liste unter dem Schluessel oder eine neue, leere Liste. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.minecraft.nbt.ListTag getListOrEmpty(net.minecraft.nbt.CompoundTag tag, String key) {
        // A missing key or a tag of another type both give a new list. That list is not put into
        // the compound, so adding to it leaves the compound unchanged.
        return tag.get(key) instanceof net.minecraft.nbt.ListTag li ? li : new net.minecraft.nbt.ListTag();
    }

    /** Compound unter dem Schluessel, leer wenn keiner vorliegt. */
    public static java.util.Optional<net.minecraft.nbt.CompoundTag> getCompoundOpt(net.minecraft.nbt.CompoundTag tag, String key) {
        // A tag of any other type under the key also gives empty.
        return tag.get(key) instanceof net.minecraft.nbt.CompoundTag c ? java.util.Optional.of(c) : java.util.Optional.empty();
    }

    /** String unter dem Schluessel, leer wenn keiner vorliegt. */
    public static java.util.Optional<String> getStringOpt(net.minecraft.nbt.CompoundTag tag, String key) {
        // A tag of any other type under the key also gives empty.
        return tag.get(key) instanceof net.minecraft.nbt.StringTag s ? java.util.Optional.of(s.getAsString()) : java.util.Optional.empty();
    }

    /** Entfernt den Eintrag und liefert den bisherigen Wert (oder null). */
    public static net.minecraft.nbt.Tag remove(net.minecraft.nbt.CompoundTag tag, String key) {
        net.minecraft.nbt.Tag alt = tag.get(key);
        tag.remove(key);
        return alt;
    }

    /** Zahl an Index {@code i} oder Default bei ungueltigem Index oder falschem Typ. */
    public static int getIntOr(net.minecraft.nbt.ListTag liste, int i, int d) {
        // The bounds test runs first, so a negative or too large index yields d instead of an
        // exception. Other number widths are converted through getAsInt.
        return i >= 0 && i < liste.size() && liste.get(i) instanceof net.minecraft.nbt.NumericTag zahl ? zahl.getAsInt() : d;
    }

    /** Leitet an {@code CommonHooks.onInteractEntityAt} weiter. */
    public static net.minecraft.world.InteractionResult onInteractEntity(net.minecraft.world.entity.player.Player spieler,
            net.minecraft.world.entity.Entity ziel, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 vec) {
        // Note the argument order: vec and hand are swapped when forwarded.
        return net.neoforged.neoforge.common.CommonHooks.onInteractEntityAt(spieler, ziel, vec, hand);
    }

    /** Erst {@code interactAt} am Ziel; verbraucht das die Aktion nicht, folgt die normale Interaktion. */
    public static net.minecraft.world.InteractionResult interactOn(ServerPlayer spieler,
            net.minecraft.world.entity.Entity ziel, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 vec) {
        var sub = ziel.interactAt(spieler, vec, hand);
        // Only a result that consumes the action ends here. Otherwise the general interaction runs
        // and its result is returned instead.
        if (sub.consumesAction()) return sub;
        return spieler.interactOn(ziel, hand);
    }

    /** Setzt den Cooldown fuer das Item des Stacks. */
    public static void addCooldown(net.minecraft.world.item.ItemCooldowns cooldowns,
            net.minecraft.world.item.ItemStack stack, int dauer) {
        // The cooldown is keyed by the item, so all stacks of that item share it. dauer is in
        // ticks.
        cooldowns.addCooldown(stack.getItem(), dauer);
    }

    /** Liefert den Tag, wenn die Zutat genau aus einem {@code TagValue} besteht. */
    public static java.util.Optional<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>> ingredientTag(
            net.minecraft.world.item.crafting.Ingredient z) {
        // A tag combined with other values, or an ingredient made only of items, gives empty.
        net.minecraft.world.item.crafting.Ingredient.Value[] values = z.getValues();
        return values.length == 1 && values[0] instanceof net.minecraft.world.item.crafting.Ingredient.TagValue tv
                ? java.util.Optional.of(tv.tag()) : java.util.Optional.empty();
    }

    /** Rest-Item nach dem Craften oder null, wenn das Item keines hat. */
    public static net.minecraft.world.item.ItemStack getCraftingRemainder(net.minecraft.world.item.Item item) {
        // Callers get null, not an empty stack, when there is no remainder.
        return item.hasCraftingRemainingItem() ? new net.minecraft.world.item.ItemStack(item.getCraftingRemainingItem()) : null;
    }

    /** Typname des Generators fuer den DataFixer. */
    public static java.util.Optional<net.minecraft.resources.ResourceLocation>
            typeNameForDataFixer(net.minecraft.world.level.chunk.ChunkGenerator cg) {
        // Empty when the generator reports no type name.
        return cg.getTypeNameForDataFixer().map(net.minecraft.resources.ResourceKey::location);
    }
}
