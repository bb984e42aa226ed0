/*
 * Registers the /dtcsettlements command tree for sources with permission level 2 and implements
 * its subcommands. Each subcommand reads settlement runtime state, reports one chat line and
 * returns a number as the command result. The assets, config and plan subcommands read the asset
 * snapshot pinned for the executing level; stats and index read the settlement index saved data;
 * index and poi also query the public API. A phasetest branch records synthetic successful
 * missions for the executing player. It runs only in a singleplayer world with one fixed seed and
 * only after an explicit confirmation word. Parse and planning errors in plan and poi become
 * failure messages instead of escaping.
 */
package de.quavero.settlements.runtime.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.worldgen.NaturalSettlementPlacementPolicy;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DtcSettlementCommands {
    /**
     * Compared with the executing level's seed; on any other seed the phasetest branch refuses to
     * run.
     */
    static final long PHASE_EIGHT_TEST_SEED = 9028626700686548717L;

    private DtcSettlementCommands() {
    }

    /**
     * Argument shapes: plan takes a long seed and two single words; index takes a radius from 0 to
     * 65536 and defaults to 512 when none is given; poi takes the UUID as one word.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dtcsettlements")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("assets").executes(context -> assets(context.getSource())))
                .then(Commands.literal("config").executes(context -> config(context.getSource())))
                .then(Commands.literal("stats").executes(context -> stats(context.getSource())))
                .then(Commands.literal("plan")
                        .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("size", StringArgumentType.word())
                                        .then(Commands.argument("profile", StringArgumentType.word())
                                                .executes(context -> plan(context.getSource(),
                                                        LongArgumentType.getLong(context, "seed"),
                                                        StringArgumentType.getString(context, "size"),
                                                        StringArgumentType.getString(context, "profile")))))))
                .then(Commands.literal("index")
                        .executes(context -> index(context.getSource(), 512))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 65_536))
                                .executes(context -> index(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("poi")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .executes(context -> poi(context.getSource(),
                                        StringArgumentType.getString(context, "uuid")))))
                .then(phaseTestCommand()));
    }

    /**
     * Attached only under the root literal, so the permission check there also gates this branch;
     * count is limited to 1..15 by the argument type.
     */
    static LiteralArgumentBuilder<CommandSourceStack> phaseTestCommand() {
        return LiteralArgumentBuilder.<CommandSourceStack>literal("phasetest")
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("missions")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, Integer>argument(
                                        "count", IntegerArgumentType.integer(1, 15))
                                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument(
                                                "confirmation", StringArgumentType.word())
                                        .executes(context -> phaseEightMissions(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "count"),
                                                StringArgumentType.getString(
                                                        context, "confirmation"))))));
    }

    private static int phaseEightMissions(CommandSourceStack source, int count,
                                          String confirmation) throws CommandSyntaxException {
        // A source that is not a player fails here with a syntax exception, before any other check
        // runs.
        ServerPlayer player = source.getPlayerOrException();
        // The confirmation must match exactly, including case; any other word refuses without
        // changing progress.
        if (!"confirm_test_world".equals(confirmation)) {
            source.sendFailure(Component.literal(
                    "Phase-8 test progress refused: append confirm_test_world"));
            return 0;
        }
        if (!isPhaseEightWorld(source.getServer().isSingleplayer(),
                source.getLevel().getSeed())) {
            source.sendFailure(Component.literal(
                    "Phase-8 test progress is restricted to the integrated fixed-seed test world"));
            return 0;
        }

        TraderProgressionService progression = DtcSettlements.progression();
        TraderProgressionSavedData data =
                TraderProgressionSavedData.get(source.getServer());
        // The tier to advance is the player's highest unlocked tier; values outside 1..5 have no
        // countable missions here.
        int progressTier = data.player(player.getUUID()).highestUnlockedTier();
        if (progressTier < 1 || progressTier > 5) {
            source.sendFailure(Component.literal(
                    "No countable Phase-8 mission tier remains"));
            return 0;
        }
        // An empty result from missionSettlement for this tier is reported as progression being
        // inactive.
        UUID settlement = progression.missionSettlement(
                source.getServer(), progressTier).orElse(null);
        if (settlement == null) {
            source.sendFailure(Component.literal(
                    "DTC progression is not active in this test world"));
            return 0;
        }
        var initial = progression.view(player, settlement);
        if (!initial.progressionActive()) {
            source.sendFailure(Component.literal(
                    "DTC progression is not active in this test world"));
            return 0;
        }
        int before = initial.progress();
        // Progress is capped at the threshold: with progress 3, threshold 5 and count 4, target is
        // 5, so missions with indices 3 and 4 are recorded.
        int target = Math.min(initial.threshold(), before + count);
        // Each index yields a fixed mission UUID for this player and tier, so a rerun from the
        // same progress records the same IDs.
        for (int index = before; index < target; index += 1) {
            progression.recordSuccessfulNormalMission(player,
                    phaseEightMissionUuid(player.getUUID(), progressTier, index),
                    MissionRewardService.MissionType.CLEAR, progressTier);
        }
        // Progress is read again after recording, so the report shows what the service actually
        // accepted, not the requested target.
        int after = progression.view(player, settlement).progress();
        source.sendSuccess(() -> Component.literal(
                        "Phase-8 mission progress T" + progressTier + ": "
                                + before + "/" + initial.threshold()
                                + " -> " + after + "/" + initial.threshold()),
                false);
        // The result is the measured change, clamped to zero so it is never negative.
        return Math.max(0, after - before);
    }

    static boolean isPhaseEightWorld(boolean singleplayer, long seed) {
        return singleplayer && seed == PHASE_EIGHT_TEST_SEED;
    }

    static UUID phaseEightMissionUuid(UUID player, int tier, int index) {
        // UUID.nameUUIDFromBytes builds a name-based (type 3, MD5) UUID from the text
        // "dtc-phase8:<player>:<tier>:<index>", so the same inputs always give the same UUID.
        return UUID.nameUUIDFromBytes(("dtc-phase8:" + player + ":" + tier + ":"
                + index).getBytes(StandardCharsets.UTF_8));
    }

    private static int assets(CommandSourceStack source) {
        RuntimeAssetCatalog.Snapshot snapshot = pinnedAssets(source);
        source.sendSuccess(() -> Component.literal(
                "DTC assets: " + snapshot.buildingDefinitions().size() + " buildings, "
                        + snapshot.roadDefinitions().size() + " roads, "
                        + snapshot.roadProfiles().size() + " profiles; generation "
                        + snapshot.generation()), false);
        // The result counts buildings plus roads; road profiles appear in the message but are not
        // counted.
        return snapshot.buildingDefinitions().size() + snapshot.roadDefinitions().size();
    }

    private static int config(CommandSourceStack source) {
        RuntimeWorldgenConfiguration configuration =
                pinnedAssets(source).worldgenConfiguration();
        RuntimeWorldgenConfiguration.FrequencyRule rule =
                configuration.activeFrequency();
        // A new placement policy derives the geometry from the active frequency rule, so the
        // message can show both the configured and the effective spacing.
        NaturalSettlementPlacementPolicy.Geometry geometry =
                new NaturalSettlementPlacementPolicy().geometry(rule);
        source.sendSuccess(() -> Component.literal(
                "DTC config: preset=" + configuration.activePreset()
                        + ", vanillaVillages=" + configuration.vanillaVillageMode()
                        + ", profile=" + configuration.roadProfile()
                        + ", spacing=" + rule.spacingChunks()
                        + ", effectiveSpacing=" + geometry.effectiveSpacingChunks()
                        + ", separation=" + rule.separationChunks()
                        + ", guaranteedAxisGap="
                        + geometry.guaranteedAxisSeparationChunks()
                        + ", minimumCityDistance="
                        + rule.minimumDistanceBetweenCities()
                        + ", salt=" + rule.settlementSalt()), false);
        return 1;
    }

    private static int stats(CommandSourceStack source) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(source.getServer());
        source.sendSuccess(() -> Component.literal("DTC stats: settlements="
                + index.settlementCount() + ", POIs=" + index.poiCount()
                + ", generatedStructureParts="
                + index.generatedStructurePartCount()
                + ", cachedTemplates=" + StructureTemplateCache.get().size()), false);
        // The result is the global settlement count from the index saved data.
        return index.settlementCount();
    }

    private static int plan(CommandSourceStack source, long seed, String sizeText, String profileText) {
        try {
            // Matching is case-insensitive; Locale.ROOT avoids locale-specific case rules, and an
            // unknown name throws IllegalArgumentException, caught below.
            SettlementSize size = SettlementSize.valueOf(sizeText.toUpperCase(Locale.ROOT));
            RuntimeAssetCatalog.Snapshot snapshot = pinnedAssets(source);
            // An unknown profile is turned into IllegalArgumentException so it reaches the same
            // failure message as a bad size.
            RoadModels.RoadProfile profile = snapshot.roadProfile(profileText)
                    .orElseThrow(() -> new IllegalArgumentException("unknown road profile " + profileText));
            // The planner receives the pinned roads, buildings and worldgen configuration's
            // settlement rules, as a method reference, alongside the seed, size and profile.
            SettlementPlan plan = new SettlementPlanner().plan(seed, size, profile,
                    snapshot.plannerRoads(), snapshot.plannerBuildings(),
                    snapshot.worldgenConfiguration()::settlementRules);
            source.sendSuccess(() -> Component.literal("DTC plan " + plan.settlementId()
                    + ": requested=" + plan.requestedSize() + ", actual=" + plan.actualSize()
                    + ", roads=" + plan.roads().size() + ", plots=" + plan.plots().size()
                    + ", buildings=" + plan.buildings().size()
                    + (plan.notes().isEmpty() ? "" : ", notes=" + String.join("; ", plan.notes()))), false);
            // The result is the number of buildings placed by the plan.
            return plan.buildings().size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.sendFailure(Component.literal("DTC plan failed: " + exception.getMessage()));
            return 0;
        }
    }

    private static int index(CommandSourceStack source, int radius) {
        // The search center is the block containing the source's exact position.
        BlockPos center = BlockPos.containing(source.getPosition());
        List<SettlementRecord> nearby = DtcSettlementsApi.get(source.getServer())
                .findSettlementsAround(source.getLevel(), center, radius);
        SettlementIndexSavedData index = SettlementIndexSavedData.get(source.getServer());
        source.sendSuccess(() -> Component.literal("DTC index: " + index.settlementCount()
                + " settlements / " + index.poiCount() + " POIs globally; "
                + nearby.size() + " settlements within " + radius + " blocks"
                + (nearby.isEmpty() ? "" : "; nearest=" + nearby.getFirst().settlementUuid())), false);
        // The result is the number of settlements found within the radius, not the global count.
        return nearby.size();
    }

    private static RuntimeAssetCatalog.Snapshot pinnedAssets(CommandSourceStack source) {
        // Every asset-based subcommand uses the snapshot pinned for the executing level.
        return PinnedWorldgenContexts.get().require(source.getLevel()).runtimeAssets();
    }

    private static int poi(CommandSourceStack source, String uuidText) {
        try {
            // Malformed text makes UUID.fromString throw IllegalArgumentException, which is
            // reported as an invalid UUID below.
            UUID uuid = UUID.fromString(uuidText);
            Optional<PoiRecord> record = DtcSettlementsApi.get(source.getServer()).getPoiByUuid(uuid);
            if (record.isEmpty()) {
                source.sendFailure(Component.literal("Unknown DTC POI " + uuid));
                return 0;
            }
            PoiRecord poi = record.orElseThrow();
            source.sendSuccess(() -> Component.literal("DTC POI " + poi.poiUuid()
                    + ": building=" + poi.buildingId() + ", dimension=" + poi.dimension()
                    + ", settlement=" + poi.settlementUuid() + ", sleepers="
                    + poi.sleeperAnchors().size() + ", fetchCandidates=" + poi.fetchCandidates().size()), false);
            // A found POI returns 1; an unknown or invalid UUID returns 0.
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("Invalid POI UUID: " + uuidText));
            return 0;
        }
    }
}
