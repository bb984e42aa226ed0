package com.ixnovik.cities.compat.lostcities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.resources.ResourceLocation;

/**
 * Orders native city styles so that every style comes after the style it inherits from, when that
 * parent is among them; a parent outside the set is left for the caller to judge. An inheritance
 * cycle is rejected. Styles with no order between them are sorted by ID, so the order and its
 * digest do not depend on the order the styles were supplied in.
 */
public final class DtcNativeCityStyleInheritancePlan {
    private static final String SCHEMA = "dtc-native-city-style-inheritance-v1";

    private DtcNativeCityStyleInheritancePlan() {
    }

    /** The city styles in inheritance order, with a digest of that order and the sources. */
    public record Plan(List<DtcNativeDefinitionSnapshot> orderedDefinitions, String rootSha256) {
        public Plan {
            orderedDefinitions = List.copyOf(orderedDefinitions);
        }
    }

    public static Plan prepare(List<DtcNativeDefinitionSnapshot> cityStyles) {
        TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> byId =
                new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        Map<ResourceLocation, ResourceLocation> parents = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (DtcNativeDefinitionSnapshot snapshot : Objects.requireNonNull(cityStyles, "native city styles")) {
            if (snapshot.kind() != DtcNativeDefinitionSnapshot.Kind.CITY_STYLE) {
                throw new IllegalArgumentException("Native city-style plan received a " + snapshot.kind() + " definition");
            }
            if (byId.putIfAbsent(snapshot.id(), snapshot) != null) {
                throw new IllegalArgumentException("Duplicate native city style " + snapshot.id());
            }
            String inherit = ((CityStyleRE) snapshot.freshRawDefinition()).getInherit();
            if (inherit != null) {
                parents.put(snapshot.id(), DataTools.fromName(inherit));
            }
        }
        List<DtcNativeDefinitionSnapshot> ordered = new ArrayList<>(byId.size());
        Set<ResourceLocation> placed = new HashSet<>();
        for (ResourceLocation id : byId.keySet()) {
            place(id, byId, parents, placed, new HashSet<>(), ordered);
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        field(digest, SCHEMA);
        field(digest, Integer.toString(ordered.size()));
        for (DtcNativeDefinitionSnapshot snapshot : ordered) {
            field(digest, snapshot.id().toString());
            field(digest, snapshot.snapshotRootSha256());
        }
        return new Plan(ordered, HexFormat.of().formatHex(digest.digest()));
    }

    private static void place(ResourceLocation id, Map<ResourceLocation, DtcNativeDefinitionSnapshot> byId,
            Map<ResourceLocation, ResourceLocation> parents, Set<ResourceLocation> placed,
            Set<ResourceLocation> visiting, List<DtcNativeDefinitionSnapshot> ordered) {
        if (placed.contains(id) || !byId.containsKey(id)) {
            return;
        }
        if (!visiting.add(id)) {
            throw new IllegalArgumentException("Native city-style inheritance cycle at " + id);
        }
        ResourceLocation parent = parents.get(id);
        if (parent != null) {
            place(parent, byId, parents, placed, visiting, ordered);
        }
        placed.add(id);
        ordered.add(byId.get(id));
    }

    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(new byte[] {(byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                (byte) (bytes.length >>> 8), (byte) bytes.length});
        digest.update(bytes);
    }
}
