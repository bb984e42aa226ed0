package de.quavero.settlements.runtime.reload;

import com.google.gson.JsonParseException;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Canonical family-scoped byte capture and SHA-256 fingerprints for reload resources.
 */
final class DtcReloadResourceFingerprints {
    private static final byte[] DOMAIN = "DTC-RELOAD-FAMILY\u0000FORMAT-1\u0000".getBytes(StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of();
    private static final FileToIdConverter TRADER_CATALOGS =
            FileToIdConverter.json("trader_catalog");
    private static final ResourceLocation VEHICLE_PROFILES =
            DtcSettlements.id("loot/vehicle_profiles.json");
    private static final ResourceLocation VEHICLE_PALETTE =
            DtcSettlements.id("worldgen/vehicle_palette.json");

    private DtcReloadResourceFingerprints() {
    }

    static Captured capture(ResourceManager resourceManager) {
        Objects.requireNonNull(resourceManager, "resource manager");
        var families = new EnumMap<DtcCatalogFamily, byte[]>(DtcCatalogFamily.class);
        int remaining = 67108864;
        remaining = capture(families, remaining, DtcCatalogFamily.BIOME_PROGRESSION,
                required(resourceManager, BiomeProgressionReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.TRADER_CATALOG,
                TRADER_CATALOGS.listMatchingResourcesFromNamespace(resourceManager, "b7_settlements"));
        remaining = capture(families, remaining, DtcCatalogFamily.LOOT_DATA,
                required(resourceManager, LootDataReloadListener.CATALOG_RESOURCE,
                        LootDataReloadListener.PROFILES_RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.LOOT_OBJECT_PROFILES,
                required(resourceManager, LootObjectProfileReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FIVE_LOOT_POLICY,
                required(resourceManager, PhaseFiveLootPolicyReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FOUR_DECOR,
                required(resourceManager, PhaseFourDecorReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FIVE_DECOR,
                required(resourceManager, PhaseFiveDecorReloadListener.RESOURCE));
        remaining = capture(families, remaining, DtcCatalogFamily.PHASE_FOUR_VEHICLES,
                required(resourceManager, VEHICLE_PROFILES, VEHICLE_PALETTE));
        remaining = capture(families, remaining, DtcCatalogFamily.ROAD_CONNECTORS, resourceManager.listResources(
                "dtc_road_connectors",
                location -> location.getPath().endsWith(".json")));
        capture(families, remaining, DtcCatalogFamily.EXTERNAL_POI_CONNECTIONS, resourceManager.listResources(
                "worldgen/external_poi_connections",
                location -> location.getPath().endsWith(".json")));
        return new Captured(families);
    }

    static byte[] encodeFamily(DtcCatalogFamily family, Map<ResourceLocation, byte[]> resources) {
        Objects.requireNonNull(family, "catalog family");
        if (family == DtcCatalogFamily.RUNTIME_ASSETS) {
            throw new IllegalArgumentException("runtime assets use CompiledWorldgenCatalog.encoded()");
        }
        Objects.requireNonNull(resources, "family resources");
        if (resources.size() > 65536) {
            throw new IllegalArgumentException("reload family resource count exceeds its cap");
        }
        var entries = new ArrayList<InputEntry>(resources.size());
        long total = addSize(DOMAIN.length,
                encodedFieldSize(family.stableId(), 1024, "catalog family stable id"));
        for (var entry : resources.entrySet()) {
            ResourceLocation identifier = Objects.requireNonNull(entry.getKey(), "reload resource identifier");
            byte[] bytes = Objects.requireNonNull(entry.getValue(), "reload resource bytes");
            byte[] identifierBytes = identifier.toString().getBytes(StandardCharsets.UTF_8);
            if (identifierBytes.length > 1024) {
                throw new IllegalArgumentException("reload resource identifier exceeds its byte cap");
            }
            total = addSize(total, 4L + identifierBytes.length);
            total = addSize(total, 4L + bytes.length);
            entries.add(new InputEntry(identifier, identifierBytes, bytes));
        }
        entries.sort(Comparator.comparing(entry -> entry.identifier().toString()));
        for (int index = 1; index < entries.size(); index++) {
            if (entries.get(index - 1).identifier().equals(entries.get(index).identifier())) {
                throw new IllegalArgumentException("duplicate reload resource identifier");
            }
        }
        if (total > 8388608L) {
            throw new IllegalArgumentException("reload family exceeds its byte cap");
        }
        var buffer = ByteBuffer.allocate(Math.toIntExact(total)).order(ByteOrder.BIG_ENDIAN);
        buffer.put(DOMAIN);
        putBytes(buffer, family.stableId().getBytes(StandardCharsets.UTF_8));
        for (InputEntry entry : entries) {
            putBytes(buffer, entry.identifierBytes());
            putBytes(buffer, entry.bytes());
        }
        return buffer.array();
    }

    static String fingerprint(DtcCatalogFamily family, Map<ResourceLocation, byte[]> resources) {
        return sha256(encodeFamily(family, resources));
    }

    static Map<ResourceLocation, byte[]> decodeFamily(DtcCatalogFamily family, byte[] encoded) {
        var layout = requireCanonicalFamily(family, encoded, DtcReloadFamilySources.DEFAULT_LIMITS);
        var result = new LinkedHashMap<ResourceLocation, byte[]>();
        for (EntrySlice entry : layout.entries()) {
            result.put(entry.identifier(), Arrays.copyOfRange(
                    encoded, entry.offset(), entry.offset() + entry.length()));
        }
        return Collections.unmodifiableMap(result);
    }

    static FamilyLayout requireCanonicalFamily(
            DtcCatalogFamily family,
            byte[] encoded,
            DtcReloadFamilySources.Limits limits) {
        Objects.requireNonNull(family, "catalog family");
        if (family == DtcCatalogFamily.RUNTIME_ASSETS) {
            throw new IllegalArgumentException(
                    "runtime assets are not a non-asset resource family");
        }
        Objects.requireNonNull(encoded, "encoded reload family");
        Objects.requireNonNull(limits, "reload source limits");
        if (encoded.length > limits.maxFamilyBytes()) {
            throw new IllegalArgumentException("reload family exceeds its byte cap");
        }
        var reader = new Reader(encoded);
        reader.requirePrefix(DOMAIN, "reload family domain or format");
        String stableId = reader.readText(
                limits.maxResourceIdBytes(), "catalog family stable id");
        if (!family.stableId().equals(stableId)) {
            throw new IllegalArgumentException("reload family identity differs");
        }
        var entries = new ArrayList<EntrySlice>();
        String previousIdentifier = null;
        while (reader.remaining() != 0) {
            if (entries.size() == limits.maxResourceEntries()) {
                throw new IllegalArgumentException("reload family resource count exceeds its cap");
            }
            String identifierText = reader.readText(
                    limits.maxResourceIdBytes(), "reload resource identifier");
            ResourceLocation identifier;
            try {
                identifier = ResourceLocation.parse(identifierText);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("reload resource identifier is invalid",
                        exception);
            }
            if (!identifier.toString().equals(identifierText)) {
                throw new IllegalArgumentException(
                        "reload resource identifier is not canonical");
            }
            if (previousIdentifier != null && previousIdentifier.compareTo(identifierText) >= 0) {
                throw new IllegalArgumentException(
                        "reload resources are duplicate or noncanonical");
            }
            previousIdentifier = identifierText;
            int length = reader.readLength(
                    limits.maxFamilyBytes(), "reload resource bytes");
            entries.add(new EntrySlice(identifier, reader.skip(
                    length, "reload resource bytes"), length));
        }
        return new FamilyLayout(List.copyOf(entries));
    }

    private static int capture(
            EnumMap<DtcCatalogFamily, byte[]> results,
            int remaining,
            DtcCatalogFamily family,
            Map<ResourceLocation, Resource> resources) {
        int limit = Math.min(8388608, remaining);
        if (limit < DOMAIN.length + 4 + family.stableId().length()) {
            throw new JsonParseException("DTC reload family aggregate exceeds its byte cap");
        }
        byte[] bytes = encodeFamily(family, readResources(family, resources, limit));
        if (bytes.length > remaining) {
            throw new JsonParseException("DTC reload family aggregate exceeds its byte cap");
        }
        results.put(family, bytes);
        return remaining - bytes.length;
    }

    private static Map<ResourceLocation, Resource> required(
            ResourceManager resourceManager, ResourceLocation... identifiers) {
        var result = new LinkedHashMap<ResourceLocation, Resource>();
        for (ResourceLocation identifier : identifiers) {
            result.put(identifier, resourceManager.getResource(identifier).orElseThrow(
                    () -> new JsonParseException("Missing required DTC reload resource " + identifier)));
        }
        return result;
    }

    private static Map<ResourceLocation, byte[]> readResources(
            DtcCatalogFamily family,
            Map<ResourceLocation, Resource> resources,
            int familyRemaining) {
        if (resources.size() > 65536) {
            throw new JsonParseException("DTC reload family resource count exceeds its cap");
        }
        var entries = new ArrayList<>(resources.entrySet());
        entries.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));
        var result = new LinkedHashMap<ResourceLocation, byte[]>();
        long total = addSize(DOMAIN.length,
                encodedFieldSize(family.stableId(), 1024, "catalog family stable id"));
        for (var entry : entries) {
            ResourceLocation identifier = Objects.requireNonNull(
                    entry.getKey(), "reload resource identifier");
            Resource resource = Objects.requireNonNull(entry.getValue(), "reload resource");
            int identifierBytes = identifier.toString().getBytes(StandardCharsets.UTF_8).length;
            if (identifierBytes > 1024) {
                throw new JsonParseException("DTC reload resource identifier exceeds its byte cap");
            }
            total = addSize(total, 4L + identifierBytes);
            long remaining = familyRemaining - total - 4L;
            if (remaining < 0L) {
                throw new JsonParseException("DTC reload family exceeds its byte cap");
            }
            byte[] bytes = read(identifier, resource, Math.toIntExact(remaining));
            total = addSize(total, 4L + bytes.length);
            result.put(identifier, bytes);
        }
        return result;
    }

    private static byte[] read(ResourceLocation identifier, Resource resource, int familyRemaining) {
        try (var stream = resource.open()) {
            byte[] bytes = stream.readNBytes(Math.addExact(familyRemaining, 1));
            if (bytes.length > familyRemaining) {
                throw new JsonParseException("DTC reload resource exceeds its family byte cap "
                        + identifier);
            }
            return bytes;
        } catch (IOException exception) {
            throw new JsonParseException(
                    "Cannot capture DTC reload resource " + identifier, exception);
        } catch (ArithmeticException exception) {
            throw new JsonParseException("DTC reload resource cap overflow " + identifier, exception);
        }
    }

    private static long encodedFieldSize(String text, int maxBytes, String name) {
        int bytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > maxBytes) {
            throw new IllegalArgumentException(name + " exceeds its byte cap");
        }
        return 4L + bytes;
    }

    private static long addSize(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("reload family size overflow", exception);
        }
    }

    private static void putBytes(ByteBuffer buffer, byte[] bytes) {
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    private static String sha256(byte[] encoded) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(encoded));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    record FamilyLayout(List<EntrySlice> entries) {}

    record EntrySlice(ResourceLocation identifier, int offset, int length) {}

    private static final class Reader {
        private final byte[] bytes;
        private int position;

        private Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        private void requirePrefix(byte[] prefix, String name) {
            requireRemaining(prefix.length, name);
            for (int index = 0; index < prefix.length; index++) {
                if (bytes[position + index] != prefix[index]) {
                    throw new IllegalArgumentException(name + " differs");
                }
            }
            position += prefix.length;
        }

        private int readInt(String name) {
            requireRemaining(4, name);
            int value = ((bytes[position] & 0xff) << 24)
                    | ((bytes[position + 1] & 0xff) << 16)
                    | ((bytes[position + 2] & 0xff) << 8)
                    | (bytes[position + 3] & 0xff);
            position += 4;
            return value;
        }

        private int readLength(int maximum, String name) {
            int length = readInt(name + " length");
            if (length < 0 || length > maximum) {
                throw new IllegalArgumentException(name + " exceeds its byte cap");
            }
            if (length > remaining()) {
                throw new IllegalArgumentException(name + " is truncated");
            }
            return length;
        }

        private String readText(int maximum, String name) {
            int length = readLength(maximum, name);
            int start = skip(length, name);
            byte[] value = Arrays.copyOfRange(bytes, start, start + length);
            String text = new String(value, StandardCharsets.UTF_8);
            if (!Arrays.equals(value, text.getBytes(StandardCharsets.UTF_8))) {
                throw new IllegalArgumentException(name + " is not canonical UTF-8");
            }
            return text;
        }

        private int skip(int length, String name) {
            requireRemaining(length, name);
            int start = position;
            position += length;
            return start;
        }

        private int remaining() {
            return bytes.length - position;
        }

        private void requireRemaining(int length, String name) {
            if (length < 0 || length > remaining()) {
                throw new IllegalArgumentException(name + " is truncated");
            }
        }
    }

    /** Complete fingerprints plus their independently verifiable canonical family payloads. */
    static final class Captured {
        private final EnumMap<DtcCatalogFamily, byte[]> familyBytes;
        private final Map<DtcCatalogFamily, String> fingerprints;

        private Captured(Map<DtcCatalogFamily, byte[]> families) {
            Objects.requireNonNull(families, "captured non-asset families");
            if (families.size() != DtcCatalogFamily.values().length - 1
                    || families.containsKey(DtcCatalogFamily.RUNTIME_ASSETS)) {
                throw new IllegalArgumentException("capture requires all ten non-asset families");
            }
            var copy = new EnumMap<DtcCatalogFamily, byte[]>(DtcCatalogFamily.class);
            long total = 0L;
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                if (family == DtcCatalogFamily.RUNTIME_ASSETS) {
                    continue;
                }
                var bytes = Objects.requireNonNull(families.get(family),
                        "captured reload family bytes");
                requireCanonicalFamily(family, bytes, DtcReloadFamilySources.DEFAULT_LIMITS);
                total = addSize(total, bytes.length);
                if (total > 67108864L) {
                    throw new IllegalArgumentException(
                            "captured reload family aggregate exceeds its byte cap");
                }
                copy.put(family, bytes);
            }
            familyBytes = new EnumMap<DtcCatalogFamily, byte[]>(DtcCatalogFamily.class);
            var fingerprints = new EnumMap<DtcCatalogFamily, String>(DtcCatalogFamily.class);
            copy.forEach((family, bytes) -> {
                byte[] stored = bytes.clone();
                requireCanonicalFamily(family, stored, DtcReloadFamilySources.DEFAULT_LIMITS);
                familyBytes.put(family, stored);
                fingerprints.put(family, sha256(stored));
            });
            this.fingerprints = Map.copyOf(fingerprints);
        }

        Map<DtcCatalogFamily, String> fingerprints() {
            return fingerprints;
        }

        EnumMap<DtcCatalogFamily, byte[]> familyBytes() {
            var copy = new EnumMap<DtcCatalogFamily, byte[]>(DtcCatalogFamily.class);
            familyBytes.forEach((family, bytes) -> copy.put(family, bytes.clone()));
            return copy;
        }
    }

    private record InputEntry(
            ResourceLocation identifier, byte[] identifierBytes, byte[] bytes) {
    }
}
