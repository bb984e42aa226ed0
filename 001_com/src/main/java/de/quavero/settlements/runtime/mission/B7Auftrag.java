/*
 * Helpers for trader missions: player notices, checks on generators and capabilities, reward
 * selection, scaling to day length, classifying a position against a mission area, the particle
 * ring for buried supplies, and redirecting clicks onto the rally sign. Reward selection runs from
 * belohnungen through kategorie to filter, guete and wert to score, rang for a seeded order, ware
 * to drop duplicate goods, and buecherkiste for an optional fifth slot. Shared static state is
 * limited to the per-player hint timestamps in HINWEIS, the one-time method handle lookup behind
 * uhr, and the cached book-crate entry. Many of the hooks catch RuntimeException and LinkageError
 * and return the value they were given, so a failure leaves the caller's default in place.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class B7Auftrag {
    private B7Auftrag() {
    }

    /**
     * Translation keys that are also repeated in red chat when sent to the action bar, so these
     * failure notices stay visible after the overlay fades.
     */
    private static final Set<String> WICHTIG = Set.of(
            "message.b7_settlements.mission_left_property",
            "message.b7_settlements.property_reset_failed",
            "message.b7_settlements.mission_start_failed",
            "message.b7_settlements.generator_deadline_failed",
            "message.b7_settlements.generator_destroyed",
            "message.b7_settlements.generator_target_missing"
    );


    /**
     * The plain message is always sent first. The red copy goes to chat only for action-bar
     * messages whose translation key is in WICHTIG. An error while building the copy is swallowed
     * after the first message has already gone out.
     */
    public static void melde(ServerPlayer sp, Component text, boolean aktionsleiste) {
        sp.sendSystemMessage(text, aktionsleiste);
        try {
            if (aktionsleiste && text.getContents() instanceof TranslatableContents tc
                    && WICHTIG.contains(tc.getKey())) {
                sp.sendSystemMessage(text.copy().withStyle(ChatFormatting.RED), false);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }


    /**
     * Shared adapter used only by belegFrei. annehmen and annahmeZurueck use the adapter they are
     * given instead.
     */
    private static final MissionRewardOwnerAdapter BELEGE =
            new MissionRewardOwnerAdapter();

    /**
     * Releases the reward held by an old mission. It logs only when abort reports that something
     * was released, and it returns silently on null input or any caught error.
     */
    static void belegFrei(ServerPlayer player, TraderMissionSavedData.ActiveMission alt) {
        try {
            if (player == null || alt == null) {
                return;
            }
            if (BELEGE.abort(player, alt)) {
                LOG.info("B7_AUFTRAG_BELEG_FREI spieler={} auftrag={} art={}",
                        player.getGameProfile().getName(), alt.missionUuid(), alt.type());
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }


    /**
     * The old mission's reward is released only when that mission is ABANDONED, and this happens
     * before the new one is accepted. The result is whatever the given adapter's accept returns.
     */
    static boolean annehmen(MissionRewardOwnerAdapter adapter, ServerPlayer player,
                             TraderMissionSavedData.ActiveMission neuer,
                             TraderMissionSavedData.ActiveMission alt) {
        if (alt != null && alt.phase() == TraderMissionSavedData.Phase.ABANDONED) {
            belegFrei(player, alt);
        }
        boolean akzeptiert = adapter.accept(player, neuer);
        return akzeptiert;
    }


    /**
     * Rolls back a failed acceptance. If abort throws or returns false, the mission UUID is locked
     * through the adapter instead. The warning is logged in both cases, with "?" as the type when
     * store is null.
     */
    static void annahmeZurueck(MissionRewardOwnerAdapter adapter, ServerPlayer player,
                                java.util.UUID missionUuid,
                                TraderMissionSavedData.ActiveMission store) {
        boolean storniert = false;
        try {
            storniert = adapter.abort(player, store);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (!storniert) {
            adapter.lock(player, missionUuid);
        }
        LOG.warn("B7_AUFTRAG_ANNAHME_GESCHEITERT auftrag={} art={} beleg_storniert={}",
                missionUuid, store == null ? "?" : store.type(), storniert);
    }


    private static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();

    /**
     * Maps each player UUID to the server tick of the last rally hint sent to that player. Only
     * sammelpunktHinweis reads or writes it.
     */
    private static final Map<java.util.UUID, Integer> HINWEIS = new HashMap<>();


    public static void sammelpunktHinweis(ServerPlayer player,
                                           TraderMissionSavedData.ActiveMission active) {
        try {
            if (player == null || active == null) {
                return;
            }
            int jetzt = player.serverLevel().getServer().getTickCount();
            Integer davor = HINWEIS.get(player.getUUID());
            // Suppresses repeats within 10 ticks. For example, a hint at tick 100 blocks ticks 100
            // to 109 and allows tick 110. The jetzt >= davor check lets the hint through again if
            // the tick count is lower than the stored value.
            if (davor != null && jetzt >= davor && jetzt - davor < 10) {
                return;
            }
            if (!active.targetDimension()
                    .equals(player.serverLevel().dimension().location().toString())) {
                return;
            }
            // Horizontal offsets are measured to the block centre (+0.5), while the vertical
            // offset is measured to the block's bottom face.
            double dx = player.getX() - (active.targetX() + 0.5);
            double dz = player.getZ() - (active.targetZ() + 0.5);
            double dy = player.getY() - active.targetY();
            // 16.0 is a squared radius of 4 blocks. For example, dx = 3 and dz = 3 give 18, so no
            // hint is sent. The vertical window is ±3 blocks.
            if (dx * dx + dz * dz > 16.0 || Math.abs(dy) > 3.0) {
                return;
            }
            // The timestamp is recorded only when a hint is actually sent, so time spent out of
            // range does not restart the throttle.
            HINWEIS.put(player.getUUID(), jetzt);
            player.sendSystemMessage(Component.translatable("message.b7_settlements.rally_hint",
                    Component.keybind("key.b7_settlements.search_loot")), true);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }


    /**
     * Returns the incoming result unchanged unless it is false and the capability is
     * restore_power. In that case a POI without a trader anchor, with clear support and a
     * generator position also qualifies. A caught error yields false.
     */
    public static boolean faehigkeit(boolean assigned, PoiRecord poi, String capability) {
        if (assigned || poi == null || !"restore_power".equals(capability)) {
            return assigned;
        }
        try {
            return poi.traderAnchor() == null
                    && poi.supportsCapability("clear")
                    && TraderMissionBoardService.generatorPosition(poi) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }


    public static boolean generatorKennung(String packBlockId) {
        if (packBlockId == null) {
            return false;
        }
        // Drops everything up to the first colon. With no colon, indexOf gives -1 and the whole id
        // is kept. For example, "mod:big_generator" checks "big_generator", but a namespace alone
        // never matches.
        String pfad = packBlockId.substring(packBlockId.indexOf(':') + 1);
        return pfad.contains("generator") || pfad.contains("fadianji");
    }


    public static boolean generatorBlock(BlockState state) {
        // Any block that is neither air nor replaceable counts, whatever block it actually is.
        return state != null && !state.isAir() && !state.canBeReplaced();
    }


    public static String haendlerName(BiomeProgressionDefinition.MarkerDefinition ziel) {
        String name = ziel.name();
        // Cuts a trailing " [T..]" suffix. For example, "Depot [T3]" becomes "Depot". index > 0
        // keeps a name that starts with the suffix unchanged, and a null name is returned as null.
        int index = name == null ? -1 : name.lastIndexOf(" [T");
        return index > 0 && name.endsWith("]") ? name.substring(0, index) : name;
    }


    static boolean schildZeigen(RallySignMissionService anzeige, ServerLevel level,
                                 java.util.UUID missionUuid, java.util.UUID anchorId,
                                 BlockState digSichtbar) {
        // If show fails, the call still returns true when this mission's rally anchor is in this
        // dimension but its chunk is not loaded. So only a failure on a loaded chunk, a missing
        // anchor or another dimension returns false.
        if (anzeige.show(level, missionUuid, anchorId, digSichtbar)) {
            return true;
        }
        try {
            WorldRallyAnchor anchor = DtcSettlementsApi.get(level.getServer())
                    .getRallyAnchor(missionUuid).orElse(null);
            return anchor != null
                    && anchor.position().dimension()
                    .equals(level.dimension().location().toString())
                    && !level.hasChunkAt(anchor.position().blockPos());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }


    /**
     * Cached handle for the external linear mapping. It stays null when the lookup failed.
     */
    private static MethodHandle linear;

    /**
     * Set before the lookup runs, so a failed lookup is not retried and uhr falls back to the raw
     * time from then on.
     */
    private static boolean linearGesucht;


    // Optional day-time mapping from the zombie mod, looked up once; falls back to the raw day time.
    public static long uhr(ServerLevel level) {
        long raw = level.getDayTime();
        try {
            if (!linearGesucht) {
                linearGesucht = true;
                linear = MethodHandles.publicLookup().findStatic(
                        Class.forName("de.ixvenia.dtczombie.config.B7Weltregeln"), "linear",
                        MethodType.methodType(long.class, long.class));
            }
            // invokeExact needs the call-site type to match (long)long exactly. The long argument
            // and the (long) cast provide that, and changing either makes the call throw, which
            // would silently fall back to raw.
            return linear == null ? raw : (long) linear.invokeExact(raw);
        } catch (Throwable ignored) {
            return raw;
        }
    }


    public static boolean kategorie(MissionRewardService.MissionType type, TraderCategory category) {
        // An exhaustive switch over the mission type with no default, so adding a type fails
        // compilation until its categories are listed here.
        return switch (type) {
            case FETCH_MEDICAL -> category == TraderCategory.MEDICINE
                    || category == TraderCategory.FOOD;
            case FETCH_TOOLS -> category == TraderCategory.TOOL;
            case CLEAR -> category == TraderCategory.WEAPON
                    || category == TraderCategory.ARMOR
                    || category == TraderCategory.MEDICINE;
            case CLEAR_AND_FETCH, GENERATOR_AND_CLEAR -> category == TraderCategory.TOOL
                    || category == TraderCategory.WEAPON
                    || category == TraderCategory.ARMOR
                    || category == TraderCategory.MEDICINE;
            case OPEN_TRADE_ROUTE -> category == TraderCategory.FOOD
                    || category == TraderCategory.DRINK
                    || category == TraderCategory.MEDICINE
                    || category == TraderCategory.TOOL;
            case FETCH_SUPPLIES, BURIED_SUPPLIES -> category == TraderCategory.FOOD
                    || category == TraderCategory.DRINK;
        };
    }


    public static List<TraderCatalogEntry> belohnungen(TraderCatalog.Snapshot snapshot, long seed,
            String salt, MissionRewardService.MissionType type, int tier) {
        // Produces exactly five entries. It throws for tiers outside 1..6 or when fewer than five
        // catalog entries pass the filters.
        if (tier < 1 || tier > 6) {
            throw new IllegalArgumentException("mission tier must be 1..6");
        }
        // Local record pairing an entry with its score (lower is better) and its seeded order key.
        record Wahl(TraderCatalogEntry eintrag, int guete, long rang) {
        }
        // Keeps active, non-guaranteed entries whose trader-tier range contains the tier and whose
        // category fits the type. They are sorted by score, then by a hash of seed, salt, type,
        // tier and item, then by item id, so the same inputs always give the same order.
        List<TraderCatalogEntry> eng = snapshot.entriesById().values().stream()
                .filter(TraderCatalogEntry::active)
                .filter(e -> e.minTraderTier() <= tier && tier <= e.maxTraderTier())
                .filter(e -> !e.guaranteed())
                .filter(e -> kategorie(type, e.parsedCategory()))
                .map(e -> new Wahl(e, guete(type, e, tier),
                        rang(seed, salt, type.name(), tier, e.item())))
                .sorted(Comparator.comparingInt(Wahl::guete)
                        .thenComparingLong(Wahl::rang)
                        .thenComparing(w -> w.eintrag().item()))
                .map(Wahl::eintrag)
                .toList();
        // Checked before duplicates are removed, so the later fill pass can always reach five.
        if (eng.size() < 5) {
            throw new IllegalStateException("fewer than five valid mission reward choices");
        }
        List<TraderCatalogEntry> ausgewaehlt = new ArrayList<>(5);
        Set<Object> warenArten = new HashSet<>();
        // First pass takes the best entry for each distinct good, as keyed by ware, up to five.
        for (var eintrag : eng) {
            if (ausgewaehlt.size() >= 5) {
                break;
            }
            if (warenArten.add(ware(eintrag))) {
                ausgewaehlt.add(eintrag);
            }
        }
        // Second pass fills any slots left by duplicates with the next best unused entries in
        // sorted order.
        for (var eintrag : eng) {
            if (ausgewaehlt.size() >= 5) {
                break;
            }
            if (!ausgewaehlt.contains(eintrag)) {
                ausgewaehlt.add(eintrag);
            }
        }
        // The book crate, when registered, takes the fifth slot except for trade-route missions.
        TraderCatalogEntry buch = buecherkiste();
        if (buch != null && type != MissionRewardService.MissionType.OPEN_TRADE_ROUTE) {
            // Index 4 always exists because both passes together guarantee five entries.
            ausgewaehlt.set(4, buch);
        }
        return List.copyOf(ausgewaehlt);
    }


    /**
     * The deduplication key is the registered Item when the id parses and is registered, otherwise
     * the raw id string. Two entries for the same item therefore collapse.
     */
    static Object ware(TraderCatalogEntry eintrag) {
        try {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(eintrag.item());
            if (rl != null) {
                var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(rl);
                if (item.isPresent()) {
                    return item.get();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return eintrag.item();
    }

    private static final String BUECHERKISTE = "b7_loot:buecherkiste";

    /**
     * Cached only once the item is found registered. Until then each call repeats the registry
     * lookup and returns null.
     */
    private static TraderCatalogEntry buecherkisteEintrag;


    static TraderCatalogEntry buecherkiste() {
        TraderCatalogEntry eintrag = buecherkisteEintrag;
        if (eintrag == null) {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(BUECHERKISTE);
            if (rl == null || net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(rl).isEmpty()) {
                return null;
            }
            // A synthetic entry built here rather than taken from the snapshot, so it bypasses
            // every filter and score in belohnungen.
            eintrag = new TraderCatalogEntry(BUECHERKISTE, "b7_loot", "Buecherkiste", "tool",
                    1, 6, 1, 60, 0.0, 1, 1, false, false, "common", java.util.List.of(),
                    java.util.Map.of(), true, java.util.Map.of());
            buecherkisteEintrag = eintrag;
        }
        return eintrag;
    }


    /**
     * For tools, weapons and armour, price below 15 (wert 0) scores 8 and wert above the tier
     * scores 9. Otherwise the score is max(0, tier - wert - 1). At tier 4, wert 4 or 3 scores 0,
     * wert 2 scores 1, wert 1 scores 2 and wert 5 scores 9.
     */
    static int guete(MissionRewardService.MissionType type, TraderCatalogEntry eintrag, int tier) {
        var kategorie = eintrag.parsedCategory();
        if (kategorie == TraderCategory.TOOL || kategorie == TraderCategory.WEAPON
                || kategorie == TraderCategory.ARMOR) {
            int wert = wert(eintrag);
            if (wert == 0) {
                return 8;
            }
            return wert > tier ? 9 : Math.max(0, tier - wert - 1);
        }
        // For medical fetches, medicine ranks ahead of the food allowed by kategorie.
        if (type == MissionRewardService.MissionType.FETCH_MEDICAL) {
            return kategorie == TraderCategory.MEDICINE ? 0 : 1;
        }
        boolean metall = type == MissionRewardService.MissionType.CLEAR
                || type == MissionRewardService.MissionType.CLEAR_AND_FETCH
                || type == MissionRewardService.MissionType.GENERATOR_AND_CLEAR;
        // For clear-type missions at tier 3 or higher, cheap entries priced below 15 drop behind
        // the rest.
        return metall && tier >= 3 && eintrag.buyBasePrice() < 15 ? 1 : 0;
    }


    /**
     * Returns 0 for any price below 15, whatever the rarity. Otherwise it returns the largest of
     * the price band, the rarity level and minTraderTier (at least 1). For example, price 150,
     * "rare" and min tier 2 give max(3, 3, 2) = 3, and price 500 gives 6.
     */
    static int wert(TraderCatalogEntry eintrag) {
        int price = eintrag.buyBasePrice();
        if (price < 15) {
            return 0;
        }

        int preis = price > 460 ? 6
                : price > 340 ? 5
                : price > 200 ? 4
                : price > 110 ? 3
                : price > 60 ? 2
                : 1;
        // A null or unknown rarity maps to 1, and matching ignores case.
        int seltenheit = switch (eintrag.rarity() == null ? "" : eintrag.rarity().toLowerCase(java.util.Locale.ROOT)) {
            case "uncommon" -> 2;
            case "rare" -> 3;
            case "epic", "legendary" -> 4;
            default -> 1;
        };
        return Math.max(Math.max(preis, seltenheit), Math.max(1, eintrag.minTraderTier()));
    }


    /**
     * Day length in ticks at 1200 ticks per minute. The 60-minute default gives 72000. Settings
     * outside 10..120 minutes, no running server, or a caught error also give 72000, and 30
     * minutes gives 36000.
     */
    public static long tagTakte() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return 72_000L;
            }
            int dayMinutes = B7CoreRegeln.wert(server, "dayMinutes", 60);
            return dayMinutes < 10 || dayMinutes > 120 ? 72_000L : dayMinutes * 1200L;
        } catch (RuntimeException | LinkageError ignored) {
            return 72_000L;
        }
    }


    public static long inSpieltagen(long baseTicks) {
        long tage = tagTakte();
        // Multiplies before dividing so integer division keeps precision. For example, 24000 base
        // ticks with 30-minute days give 24000 * 36000 / 72000 = 12000.
        return tage == 72_000L ? baseTicks : baseTicks * tage / 72_000L;
    }


    /**
     * Horizontal margin in blocks around the mission area that still counts as inside.
     */
    static final int GEBIETSRAND = 6;


    public static MissionBoundaryTracker.AreaState gebiet(String dimension, BlockBox area, String targetDimension,
            BlockPos position) {
        // Any other dimension counts as far outside, whatever the coordinates.
        if (!dimension.equals(targetDimension)) {
            return MissionBoundaryTracker.AreaState.FAR_OUTSIDE;
        }
        // Compares squared distances. Up to 36 (6 blocks) is INSIDE, 256 or more (16 blocks) is
        // FAR_OUTSIDE, and for example 100 is NEAR_OUTSIDE.
        long distance = area.horizontalDistanceSquared(position);
        if (distance <= (long) GEBIETSRAND * GEBIETSRAND) {
            return MissionBoundaryTracker.AreaState.INSIDE;
        }
        return distance >= 256L ? MissionBoundaryTracker.AreaState.FAR_OUTSIDE
                : MissionBoundaryTracker.AreaState.NEAR_OUTSIDE;
    }

    private static final DustParticleOptions SUCHKREIS = new DustParticleOptions(
            b7port.b7_world.B7Alt.farbe(0xFFD21E), 1.8F);

    private static final String WILDNIS_ORT = "b7_settlements:wilderness_buried_site";


    public static void ring(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
        try {
            // Draws only for a living, non-spectator player on an unfinished BURIED_SUPPLIES
            // mission in OBJECTIVE_ACTIVE, in the target dimension, and within 48 blocks of the
            // ring centre.
            if (player == null || active == null || !player.isAlive() || player.isSpectator()
                    || active.fetchDone()
                    || active.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                    || !"BURIED_SUPPLIES".equals(active.type())) {
                return;
            }
            ServerLevel level = player.serverLevel();
            if (!active.targetDimension().equals(level.dimension().location().toString())) {
                return;
            }
            BuriedMissionRun buried = TraderMissionSavedData.get(level.getServer())
                    .buriedSearch(active.missionUuid());
            if (buried == null) {
                return;
            }
            var ring = buried.ring();
            double abstand = Math.hypot(player.getX() - ring.centerX(), player.getZ() - ring.centerZ());
            if (abstand > 48.0) {
                return;
            }
            // About 2.5 points per block of circumference, with at least 32. Radius 10 gives
            // ceil(157.08) = 158 points, and radius 2 gives 32.
            int teilchen = Math.max(32, (int) Math.ceil(2.0 * Math.PI * ring.radius() * 2.5));
            for (int i = 0; i < teilchen; i++) {
                double winkel = 2.0 * Math.PI * i / teilchen;
                double x = ring.centerX() + Math.cos(winkel) * ring.radius();
                double z = ring.centerZ() + Math.sin(winkel) * ring.radius();
                int cx = (int) Math.floor(x);
                int cz = (int) Math.floor(z);

                // Points over chunks that are not loaded are skipped, so the heightmap is read
                // only from loaded chunks and the ring may show gaps.
                if (!level.hasChunk(cx >> 4, cz >> 4)) {
                    continue;
                }
                // Placed just above the top surface, ignoring leaves, so the ring follows the
                // terrain.
                double y = level.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        cx, cz) + 0.15D;
                b7port.b7_world.B7Alt.sendParticles(level, player, SUCHKREIS, true, true,
                        x, y, z, 1, 0, 0, 0, 0);
                // Even points get a second dust particle higher up, and odd points get a wax
                // particle in between, so the ring looks layered.
                if ((i & 1) == 0) {
                    b7port.b7_world.B7Alt.sendParticles(level, player, SUCHKREIS, true, true,
                            x, y + 0.7, z, 1, 0, 0, 0, 0);
                } else {
                    b7port.b7_world.B7Alt.sendParticles(level, player, ParticleTypes.WAX_ON, true, true,
                            x, y + 0.35, z, 1, 0, 0, 0, 0);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }


    /**
     * Acts only for players with instabuild. It cancels the click with a SUCCESS result so the
     * interaction is consumed, then sends the notice and returns true. With a null event it still
     * sends the notice.
     */
    public static boolean kreativSperre(PlayerInteractEvent.RightClickBlock ev, ServerPlayer player) {
        try {
            if (player == null || !player.getAbilities().instabuild) {
                return false;
            }
            if (ev != null) {
                ev.setCanceled(true);
                ev.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            }
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.buried_creative"));
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }


    /**
     * Only for missions at the wilderness buried site. An existing loot context for the POI is
     * left alone. The context is sealed only if begin succeeds, and it is logged only if both
     * succeed. Errors are logged as warnings rather than swallowed.
     */
    public static void wildnisSiegel(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
        try {
            if (player == null || active == null || !WILDNIS_ORT.equals(active.poiName())) {
                return;
            }
            LootNodeSavedData loot = LootNodeSavedData.get(player.serverLevel().getServer());
            if (loot.missionContext(active.poiUuid()).isPresent()) {
                return;
            }
            if (loot.beginMissionContext(active.poiUuid(), active.missionUuid(), active.type(),
                    active.tier(), 0L, 0L)
                    && loot.sealMissionContext(active.poiUuid(), active.missionUuid())) {
                LOG.info("B7_WILDNIS_SIEGEL auftrag={} ort={} spieler={}",
                        active.missionUuid(), active.poiUuid(),
                        player.getGameProfile().getName());
            }
        } catch (RuntimeException | LinkageError exception) {
            LOG.warn("B7_WILDNIS_SIEGEL fehlgeschlagen: {}", exception.toString());
        }
    }


    /**
     * Passes the completion flag through unchanged, and ends the wilderness loot context only when
     * the mission is completed.
     */
    public static boolean wildnisFertig(boolean erledigt, ServerPlayer player,
                                        TraderMissionSavedData.ActiveMission active) {
        try {
            if (erledigt && player != null && active != null && WILDNIS_ORT.equals(active.poiName())) {
                LootNodeSavedData.get(player.serverLevel().getServer())
                        .endMissionContext(active.poiUuid(), active.missionUuid());
                LOG.info("B7_WILDNIS_FERTIG auftrag={} ort={}",
                        active.missionUuid(), active.poiUuid());
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return erledigt;
    }


    /**
     * During TRAVEL_TO_RALLY, redirects the player's hit onto the rally sign so it can be used
     * even when another block is targeted. The original hit is kept whenever any of the checks
     * below fails.
     */
    public static BlockHitResult schildStrahl(BlockHitResult offen, ServerPlayer player) {
        try {
            if (player == null) {
                return offen;
            }
            ServerLevel level = player.serverLevel();
            TraderMissionSavedData.ActiveMission active =
                    TraderMissionSavedData.get(level.getServer()).active(player.getUUID());
            if (active == null
                    || active.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                    || !active.targetDimension().equals(level.dimension().location().toString())) {
                return offen;
            }
            BlockPos pos = new BlockPos(active.targetX(), active.targetY(), active.targetZ());
            if (offen != null && offen.getBlockPos().equals(pos)) {
                return offen;
            }
            if (!level.isLoaded(pos) || !level.getBlockState(pos).is(RuntimeBlocks.RALLY_SIGN.get())) {
                return offen;
            }
            Vec3 augenmitte = Vec3.atCenterOf(pos);
            Vec3 blick = augenmitte.subtract(player.getEyePosition());
            // 16.0 is a squared reach of 4 blocks from the eyes to the sign centre, in addition to
            // the normal interaction check with a 0.25 margin.
            if (blick.lengthSqr() > 16.0D || !player.canInteractWithBlock(pos, 0.25D)) {
                return offen;
            }
            // The facing test requires a dot product of at least 0.3. It is skipped when the eyes
            // are almost at the sign centre, where normalizing a near-zero vector would be
            // meaningless.
            if (blick.lengthSqr() > 1.0E-4D
                    && blick.normalize().dot(player.getLookAngle()) < 0.3D) {
                return offen;
            }
            if (offen != null) {
                BlockPos block = offen.getBlockPos();
                BlockState zwischen = level.getBlockState(block);
                // Clicks on blocks with block entities, menus, doors, trapdoors, buttons, fence
                // gates or levers are never redirected.
                if (zwischen.hasBlockEntity()
                        || zwischen.getMenuProvider(level, block) != null
                        || zwischen.is(BlockTags.DOORS)
                        || zwischen.is(BlockTags.TRAPDOORS)
                        || zwischen.is(BlockTags.BUTTONS)
                        || zwischen.is(BlockTags.FENCE_GATES)
                        || zwischen.is(Blocks.LEVER)) {
                    return offen;
                }
            }
            // A synthetic hit at the sign centre on the top face, with inside set to false.
            return new BlockHitResult(augenmitte, Direction.UP, pos, false);
        } catch (RuntimeException | LinkageError ignored) {
            return offen;
        }
    }


    public static boolean schildSichtbar(boolean vorhanden, ServerLevel level,
                                         LevelChunk chunk, BlockPos anchor) {
        try {
            if (!vorhanden || chunk == null || anchor == null) {
                return vorhanden;
            }
            int wand = 0;
            // Counts horizontal neighbours that have collision. Neighbours in another chunk are
            // skipped and never count as walls.
            for (Direction richtung : Direction.Plane.HORIZONTAL) {
                BlockPos nachbar = anchor.relative(richtung);

                if (nachbar.getX() >> 4 != chunk.getPos().x
                        || nachbar.getZ() >> 4 != chunk.getPos().z) {
                    continue;
                }
                if (!chunk.getBlockState(nachbar).getCollisionShape(chunk, nachbar).isEmpty()) {
                    wand++;
                }
            }
            // Visible when at most one side is walled. A sign against one wall stays visible,
            // while one in a corner with two walls is not.
            return wand <= 1;
        } catch (RuntimeException | LinkageError ignored) {
            return vorhanden;
        }
    }


    public static boolean raumBetreten(boolean bisher, BlockBox area, BlockPos position) {
        try {
            // Once true the flag stays true. Otherwise it tests the block above the position, and
            // && binds before || so a null area or position leaves it false.
            return bisher || area != null && position != null && area.contains(position.above());
        } catch (RuntimeException | LinkageError ignored) {
            return bisher;
        }
    }


    // Deterministic, non-negative ordering key derived from a SHA-256 hash of the parts.
    private static long rang(Object... teile) {
        try {
            var digest = java.security.MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < teile.length; i++) {
                if (i > 0) {
                    // A 0x1F byte between parts keeps ("ab","c") and ("a","bc") distinct, and null
                    // parts hash as "null".
                    digest.update((byte) 0x1F);
                }
                digest.update(String.valueOf(teile[i]).getBytes(StandardCharsets.UTF_8));
            }
            // The first 8 digest bytes are read as a big-endian long, and the sign bit is masked
            // off to keep the key non-negative.
            return java.nio.ByteBuffer.wrap(digest.digest(), 0, 8).getLong() & Long.MAX_VALUE;
        } catch (java.security.NoSuchAlgorithmException fehler) {
            throw new IllegalStateException(fehler);
        }
    }

}
