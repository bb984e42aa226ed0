/*
 * Builds an immutable record of the exact bytes behind each definition in a style plan, plus a
 * root digest over them. capture files plan entries by namespace, passes the lostcities-namespace
 * digests to sourceBoundLostCitiesStyleBytes, fetches the pinned b7_cities bytes and compares
 * their digests itself, and then requires the combined id set to match the plan. The constructor
 * copies the bytes in sorted id order, digests each one, and folds the schema, pack ids, plan
 * root, count and each id, digest and length into rootSha256 using length-prefixed fields. The
 * three flag methods always return false.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationContract;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Frozen byte provenance for exactly the active native style definitions named by
 * a bounded style plan.
 *
 * <p>The receipt keeps private copies of the captured bytes, which must hash to
 * the plan's typed closure.  It does not create a materialization capability,
 * verify provenance or bind a world or reload epoch.
 */
public final class DtcNativeStyleSourceReceipt {
    /**
     * These constants are hashed into every root, so changing any of them changes every
     * rootSha256.
     */
    public static final String SCHEMA =
        "dtc-cities:native-style-source-receipt:v1";
    public static final String OFFICIAL_SOURCE_PACK_ID = "mod/lostcities";
    public static final String DTC_SOURCE_PACK_ID =
        "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

    private final String definitionPlanRootSha256;
    /**
     * Unmodifiable and in ascending id order; the arrays are private copies, handed out only as
     * clones by freshBytes.
     */
    private final Map<ResourceLocation, byte[]> sources;
    private final Map<ResourceLocation, String> sourceSha256s;
    private final long sourceByteCount;
    private final String rootSha256;

    private DtcNativeStyleSourceReceipt(
        String definitionPlanRootSha256, Map<ResourceLocation, byte[]> sources
    ) {
        this.definitionPlanRootSha256 = requireDigest(
            definitionPlanRootSha256, "native style definition plan root");
        // Copying through a TreeMap sorts the entries by id, so the root digest does not depend on
        // the caller's map order.
        var copies = new LinkedHashMap<ResourceLocation, byte[]>();
        var digests = new LinkedHashMap<ResourceLocation, String>();
        long total = 0L;
        for (var entry : new TreeMap<>(sources).entrySet()) {
            ResourceLocation id =
                Objects.requireNonNull(entry.getKey(), "captured native style ID");
            // The clone keeps later changes to the caller's arrays from altering the receipt after
            // its digests are computed.
            byte[] bytes = Objects.requireNonNull(
                entry.getValue(), "captured native style bytes").clone();
            total = Math.addExact(total, bytes.length);
            copies.put(id, bytes);
            digests.put(id, sha256(bytes));
        }
        // An empty receipt is rejected, so rootSha256 always covers at least one source.
        if (copies.isEmpty()) {
            throw new IllegalArgumentException(
                "Empty native style source receipt");
        }
        this.sources = Collections.unmodifiableMap(copies);
        this.sourceSha256s = Collections.unmodifiableMap(digests);
        this.sourceByteCount = total;
        // Field order is fixed: schema, the two pack ids, plan root, count, and then id, digest
        // and length for each source in sorted order.
        MessageDigest digest = digest();
        field(digest, SCHEMA);
        field(digest, OFFICIAL_SOURCE_PACK_ID);
        field(digest, DTC_SOURCE_PACK_ID);
        field(digest, this.definitionPlanRootSha256);
        field(digest, Integer.toString(this.sources.size()));
        for (var entry : this.sourceSha256s.entrySet()) {
            field(digest, entry.getKey().toString());
            field(digest, entry.getValue());
            field(digest, Integer.toString(this.sources.get(entry.getKey()).length));
        }
        this.rootSha256 = HexFormat.of().formatHex(digest.digest());
    }

    /** Re-reads and retains the source bytes for an already bounded style plan. */
    public static DtcNativeStyleSourceReceipt capture(
        DtcNativeStyleDefinitionPlan.Plan plan,
        Function<ResourceLocation, Optional<Resource>> activeResourceLookup
    ) {
        Objects.requireNonNull(plan, "native style definition plan");
        Objects.requireNonNull(activeResourceLookup, "native style resource lookup");
        var mojangDigests = new TreeMap<ResourceLocation, String>();
        var dtcDigests = new TreeMap<ResourceLocation, String>();
        for (var entry : plan.definitions().entrySet()) {
            DtcNativeDefinitionSnapshot snapshot = Objects.requireNonNull(
                entry.getValue(), "native style definition snapshot");
            // The key must equal the typed id derived from the snapshot's own kind and id, so a
            // snapshot filed under another id fails.
            if (!entry.getKey().equals(resourceId(snapshot))) {
                throw new IllegalArgumentException(
                    "Native style plan contains a mismatched typed resource ID");
            }
            // lostcities-namespace entries are checked by the contract call below, b7_cities
            // entries are checked here, and any other namespace fails.
            if ("lostcities".equals(entry.getKey().getNamespace())) {
                mojangDigests.put(entry.getKey(), snapshot.sourceSha256());
                continue;
            }
            if (!"b7_cities".equals(entry.getKey().getNamespace())) {
                throw new IllegalArgumentException(
                    "Native style plan contains an unsupported source namespace: "
                        + entry.getKey());
            }
            dtcDigests.put(entry.getKey(), snapshot.sourceSha256());
        }
        // At least one lostcities definition is required, so a plan made only of b7_cities entries
        // is rejected.
        if (mojangDigests.isEmpty()) {
            throw new IllegalArgumentException(
                "Native style plan has no official Lost Cities definition closure");
        }
        // Copied into a TreeMap so that b7_cities bytes can be added and the key set can be
        // compared below.
        Map<ResourceLocation, byte[]> bytes = new TreeMap<>(
            NaturalCityMaterializationContract.sourceBoundLostCitiesStyleBytes(
                activeResourceLookup, mojangDigests));
        // The pinned set is fetched only when the plan has b7_cities entries, and then it must
        // match them exactly; each fresh file's SHA-256 must equal the snapshot's sourceSha256.
        if (!dtcDigests.isEmpty()) {
            Map<ResourceLocation, byte[]> dtc =
                NaturalCityMaterializationContract.sourceBoundDtcStyleBytes(
                    activeResourceLookup);
            if (!dtc.keySet().equals(dtcDigests.keySet())) {
                throw new IllegalArgumentException(
                    "Combined native style plan differs from the pinned DTC style subset");
            }
            for (var entry : dtcDigests.entrySet()) {
                byte[] fresh = dtc.get(entry.getKey());
                if (!entry.getValue().equals(sha256(fresh))) {
                    throw new IllegalArgumentException(
                        "Combined native style plan DTC source digest differs for "
                            + entry.getKey());
                }
                bytes.put(entry.getKey(), fresh);
            }
        }
        // The final comparison also catches a lostcities fetch that returns extra or missing ids.
        var expected = new TreeSet<ResourceLocation>(mojangDigests.keySet());
        expected.addAll(dtcDigests.keySet());
        if (!bytes.keySet().equals(expected)) {
            throw new IllegalArgumentException(
                "Native style source capture returned a different resource closure");
        }
        return new DtcNativeStyleSourceReceipt(
            plan.rootSha256(), bytes);
    }

    public String definitionPlanRootSha256() { return definitionPlanRootSha256; }
    public Set<ResourceLocation> resourceIds() { return sources.keySet(); }
    public Map<ResourceLocation, String> sourceSha256s() { return sourceSha256s; }

    /**
     * Each call returns a new clone, so callers cannot change the retained bytes; an id outside
     * the receipt throws.
     */
    public byte[] freshBytes(ResourceLocation id) {
        byte[] bytes = sources.get(Objects.requireNonNull(id, "native style resource ID"));
        if (bytes == null) {
            throw new IllegalArgumentException(
                "Native style resource is outside this receipt: " + id);
        }
        return bytes.clone();
    }

    public long sourceByteCount() { return sourceByteCount; }
    public String rootSha256() { return rootSha256; }
    public boolean authorizesMaterialization() { return false; }
    public boolean provenanceVerified() { return false; }
    public boolean bindsWorldOrReloadEpoch() { return false; }

    private static ResourceLocation resourceId(
        DtcNativeDefinitionSnapshot snapshot
    ) {
        return ResourceLocation.fromNamespaceAndPath(snapshot.id().getNamespace(),
            "lostcities/" + snapshot.kind().registryId().getPath()
                + "/" + snapshot.id().getPath() + ".json");
    }

    private static String requireDigest(String value, String name) {
        // matches() tests the whole string, so exactly 64 lowercase hex characters are accepted;
        // uppercase or a shorter hex string fails.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a full lowercase SHA-256");
        }
        return value;
    }

    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", ex);
        }
    }

    private static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    private static void field(MessageDigest digest, String value) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        // Each field is a 4-byte big-endian length followed by its UTF-8 bytes, so "ab","c" and
        // "a","bc" hash differently; for example, "ab" is fed as 00 00 00 02 61 62.
        digest.update(ByteBuffer.allocate(4).putInt(encoded.length).array());
        digest.update(encoded);
    }
}
