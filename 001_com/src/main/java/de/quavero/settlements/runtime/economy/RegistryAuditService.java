/*
 * Logs at server start whether the trader economy is usable, and writes a JSON audit of the item
 * and block registries when asked to. serverStarted reads the overworld's trader catalog snapshot
 * through RuntimeCatalogContexts. If trading is disabled it logs an error. Otherwise it logs
 * readiness counts and writes the audit only when the system property is set. The public
 * write(server) writes the audit unconditionally. The audit builds item rows, block rows and a
 * summary in memory, then stores them as three pretty-printed JSON files under the server
 * directory in dtc-reports/registry-audit.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;

import org.slf4j.Logger;

/** Reports economy readiness at server start and writes the opt-in item and block registry audit. */
public final class RegistryAuditService {
    /**
     * Read with Boolean.getBoolean, so only a JVM system property whose value is "true"
     * (case-insensitive) turns the audit on at start, for example -Ddtc.registryAudit=true.
     */
    public static final String ENABLE_PROPERTY = "dtc.registryAudit";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * HTML escaping is off, so characters such as '<' or '=' in class names or exception messages
     * are written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    public void serverStarted(MinecraftServer server) {
        TraderCatalog.Snapshot catalog = RuntimeCatalogContexts.get().require(server.overworld()).traderCatalog();
        // When trading is disabled the audit is skipped even if the property is set.
        if (!catalog.tradingEnabled()) {
            LOGGER.error("DTC economy start failure: {} is unavailable; trading and money rewards remain disabled",
                TraderCatalog.REQUIRED_CURRENCY);
        } else {
            LOGGER.info("DTC economy ready: currency={}, catalogEntries={}, skippedMissing={}",
                catalog.currencyId(), catalog.entriesById().size(), catalog.skippedEntries().size());
            if (Boolean.getBoolean(ENABLE_PROPERTY)) {
                write(server, catalog);
            }
        }
    }

    /**
     * Manual entry point that ignores both the system property and whether trading is enabled.
     */
    public void write(MinecraftServer server) {
        write(server, RuntimeCatalogContexts.get().require(server.overworld()).traderCatalog());
    }

    private void write(MinecraftServer server, TraderCatalog.Snapshot catalog) {
        Path outputRoot = server.getServerDirectory().resolve("dtc-reports").resolve("registry-audit");
        JsonArray itemRows = new JsonArray();
        // Rows are sorted by registry ID string, so repeated audits list items in the same order
        // and the files can be compared directly.
        BuiltInRegistries.ITEM.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().location().toString()))
            .forEach(entry -> {
                JsonObject row = new JsonObject();
                row.addProperty("registryId", entry.getKey().location().toString());
                row.addProperty("class", entry.getValue().getClass().getName());
                // Inspection runs per item, so an item whose stack throws gets an inspectionError
                // field instead of aborting the whole audit. Fields added before the throw stay in
                // that row.
                try {
                    ItemStack stack = new ItemStack(entry.getValue());
                    row.addProperty("maxStackSize", stack.getMaxStackSize());
                    row.addProperty("durability", stack.getMaxDamage());
                    row.addProperty("rarity", stack.getRarity().getSerializedName());
                    row.addProperty("placeable", entry.getValue() instanceof BlockItem);
                    FoodProperties food = stack.get(DataComponents.FOOD);
                    // Non-food items report 0 nutrition and 0.0 saturation rather than leaving the
                    // fields out, so every successfully inspected row has the same shape.
                    row.addProperty("nutrition", food == null ? 0 : food.nutrition());
                    row.addProperty("saturation", food == null ? 0F : food.saturation());
                    row.addProperty("defaultComponentPatchEmpty", stack.isComponentsPatchEmpty());
                } catch (RuntimeException exception) {
                    row.addProperty("inspectionError", exception.getClass().getSimpleName() + ": " + exception.getMessage());
                }
                itemRows.add(row);
            });

        JsonArray blockRows = new JsonArray();
        BuiltInRegistries.BLOCK.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().location().toString()))
            .forEach(entry -> {
                JsonObject row = new JsonObject();
                row.addProperty("registryId", entry.getKey().location().toString());
                row.addProperty("class", entry.getValue().getClass().getName());
                // Only reports whether the block class implements EntityBlock; no block entity is
                // created.
                row.addProperty("hasBlockEntity", entry.getValue() instanceof EntityBlock);
                blockRows.add(row);
            });
        JsonObject summary = new JsonObject();
        summary.addProperty("currency", TraderCatalog.REQUIRED_CURRENCY);
        summary.addProperty("currencyPresent", catalog.tradingEnabled());
        // Counts come from the finished arrays, so they include rows that carry an
        // inspectionError.
        summary.addProperty("itemCount", itemRows.size());
        summary.addProperty("blockCount", blockRows.size());
        summary.addProperty("catalogCount", catalog.entriesById().size());
        summary.addProperty("analysisMode", "controlled opt-in runtime registry audit");
        // Write failures are logged rather than thrown, so server start continues. Files written
        // before the failing one remain on disk, and each write replaces any earlier file of the
        // same name.
        try {
            Files.createDirectories(outputRoot);
            writeJson(outputRoot.resolve("runtime-registry-items.json"), itemRows);
            writeJson(outputRoot.resolve("runtime-registry-blocks.json"), blockRows);
            writeJson(outputRoot.resolve("runtime-registry-summary.json"), summary);
            LOGGER.info("DTC controlled registry audit wrote {} items and {} blocks to {}",
                itemRows.size(), blockRows.size(), outputRoot.toAbsolutePath());
        } catch (IOException exception) {
            LOGGER.error("DTC controlled registry audit failed at {}", outputRoot.toAbsolutePath(), exception);
        }
    }

    private static void writeJson(Path path, JsonElement element) throws IOException {
        // A trailing newline is added after the pretty-printed JSON.
        Files.writeString(path, GSON.toJson(element) + '\n', StandardCharsets.UTF_8);
    }
}
