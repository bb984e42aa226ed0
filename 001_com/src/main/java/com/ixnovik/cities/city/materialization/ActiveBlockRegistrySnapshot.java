/*
 * Computes one SHA-256 hex root over the live block registry, so that the same registered blocks,
 * implementation classes and possible states always give the same root. A private capture method
 * walks BuiltInRegistries.BLOCK once and skips blocks in a set of folded namespaces. It checks
 * every kept ID, class name and serialized state against count and character budgets, then sorts
 * each block's states and keys blocks by ID in a TreeMap. A length-prefixed Hasher then consumes
 * the schema, the optional fold set, the totals and each entry. The public entry points differ
 * only in schema, fold set and whether that set is hashed. Any breach throws IllegalStateException
 * instead of returning a root, and the block registry must already be bootstrapped.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.compat.DecorStandIns;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Canonical root over the active block registry.
 *
 * <p>Each included block is captured by stable registry ID, its implementation class, and every possible
 * state serialized as canonical {@code modid:path[key=value]} text. States are sorted before hashing, and
 * duplicate IDs or duplicate state serializations fail the capture.
 */
public final class ActiveBlockRegistrySnapshot {
    /**
     * Hashed first, so changing this text changes every root even when the registry is identical.
     */
    public static final String SCHEMA = "dtc-cities:active-block-registry-snapshot:v2";
    /**
     * Used only by captureLegacyV1, which folds nothing and writes no fold section into the hash.
     */
    private static final String LEGACY_SCHEMA_V1 =
            "dtc-cities:active-block-registry-snapshot:v1";
    /**
     * MAX_BLOCKS is checked against the registry size before iterating. The per-block and total
     * state limits and the character limits are checked block by block during iteration.
     */
    public static final int MAX_BLOCKS = 65536;
    public static final int MAX_STATES_PER_BLOCK = 65536;
    public static final long MAX_TOTAL_STATES = 1048576L;
    public static final int MAX_BLOCK_ID_CHARACTERS = 256;
    public static final int MAX_IMPLEMENTATION_CLASS_CHARACTERS = 512;
    public static final int MAX_STATE_CHARACTERS = 2048;
    /**
     * 64 MiB, that is 67,108,864 characters, counted over every kept ID, class name and serialized
     * state.
     */
    public static final long MAX_TOTAL_CHARACTERS = 64L * 1024L * 1024L;

    /**
     * Lowercase namespace, a colon, then a lowercase path. For example "minecraft:stone" matches,
     * while "Minecraft:Stone" or an ID without a colon fails.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Mod namespaces whose blocks are left out of the per-block entries of
     * the default root; only the namespace names themselves are hashed.
     */
    public static final java.util.Set<String> REFERENCED_STATE_BOUND_NAMESPACES =
            java.util.Set.of(
                    "doomsday_decoration",
                    "mcwfences"
            );
    /**
     * Totals cover only blocks that were not folded, matching what was hashed.
     */
    private final int blockCount;
    private final long stateCount;
    private final long characterCount;
    private final String rootSha256;

    /**
     * Only capture builds instances, so the fields always describe a completed hash.
     */
    private ActiveBlockRegistrySnapshot(
            int blockCount, long stateCount, long characterCount, String rootSha256) {
        this.blockCount = blockCount;
        this.stateCount = stateCount;
        this.characterCount = characterCount;
        this.rootSha256 = Objects.requireNonNull(rootSha256, "block registry root");
    }

    /**
     * Default root: v2 schema, both namespaces in REFERENCED_STATE_BOUND_NAMESPACES folded, and
     * their names hashed.
     */
    public static ActiveBlockRegistrySnapshot capture() {
        return capture(
                SCHEMA, REFERENCED_STATE_BOUND_NAMESPACES, true);
    }

    /**
     * Root from the v1 layout, in which every block is hashed and no fold names are written.
     */
    public static String captureLegacyV1RootSha256() {
        return captureLegacyV1().rootSha256();
    }

    /**
     * Root computed with only the Doomsday Decoration namespace left out of
     * the per-block entries.
     */
    public static String captureLegacyV2DoomsdayOnlyRootSha256() {
        // Uses the same v2 schema as capture(), so this root differs from the default only through
        // its one-entry fold set. That set both skips blocks and is hashed.
        return capture(
                SCHEMA, java.util.Set.of("doomsday_decoration"), true).rootSha256();
    }

    /**
     * An empty fold set means no block is skipped, and standsInForExcludedProvider never returns
     * true here.
     */
    static ActiveBlockRegistrySnapshot captureLegacyV1() {
        return capture(
                LEGACY_SCHEMA_V1, java.util.Set.of(), false);
    }

    /**
     * Throws rather than returning a partial root. The fold set decides which blocks are skipped,
     * and includeFoldedNamespaces decides whether the fold set itself enters the hash.
     */
    private static ActiveBlockRegistrySnapshot capture(
            String schema,
            java.util.Set<String> namespacesToFold,
            boolean includeFoldedNamespaces) {
        // Air must be registered under "minecraft:air" before anything is read. This check catches
        // a registry that has not been populated yet.
        ResourceLocation airId = BuiltInRegistries.BLOCK.getKey(Blocks.AIR);
        if (airId == null || !"minecraft:air".equals(airId.toString())) {
            throw new IllegalStateException("Minecraft block registry is not bootstrapped");
        }
        // Read once before iterating, then compared with the number of blocks actually visited.
        int live = BuiltInRegistries.BLOCK.size();
        if (live < 1 || live > MAX_BLOCKS) {
            throw new IllegalStateException("Active block registry exceeds the block budget");
        }
        // Sorted by ID string, so the hash order does not depend on registry iteration order.
        TreeMap<String, CapturedBlock> entries = new TreeMap<>();
        int cursor = 0;
        long totalStates = 0L;
        long totalCharacters = 0L;
        for (Block registered : BuiltInRegistries.BLOCK) {
            // Counts every block, folded ones included, so the count can be compared with live at
            // the end.
            cursor = java.lang.Math.incrementExact(cursor);
            Block block = Objects.requireNonNull(registered, "registered block");
            ResourceLocation key = Objects.requireNonNull(
                    BuiltInRegistries.BLOCK.getKey(block), "registered block identifier");
            String id = key.toString();
            // Checked before the fold test, so even skipped blocks must have a canonical, bounded
            // ID.
            requireBoundedResourceId(id);
            if (namespacesToFold.contains(key.getNamespace())
                    || standsInForExcludedProvider(key, namespacesToFold)) {
                // Blocks of excluded namespaces, and their stand-ins, are not
                // hashed individually.
                continue;
            }
            // The class name is part of each entry, so registering a different class under the
            // same ID changes the root.
            String implementation = block.getClass().getName();
            requireBoundedText(implementation, MAX_IMPLEMENTATION_CLASS_CHARACTERS,
                    "block implementation class");
            ImmutableList<BlockState> possible = block.getStateDefinition().getPossibleStates();
            int stateCount = possible.size();
            // A block with zero states also fails here, not only one with too many.
            if (stateCount < 1 || stateCount > MAX_STATES_PER_BLOCK) {
                throw new IllegalStateException(
                        "Block state definition exceeds the per-block state budget: " + id);
            }
            // The state budget is charged once per block before its states are serialized.
            totalStates = boundedAdd(totalStates, stateCount, MAX_TOTAL_STATES,
                    "Active block registry exceeds the total state budget");
            // Adds the ID length plus the class name length. For example, "minecraft:stone" (15
            // characters) with a 40-character class name adds 55.
            totalCharacters = boundedAdd(totalCharacters, (long) id.length()
                            + implementation.length(), MAX_TOTAL_CHARACTERS,
                    "Active block registry exceeds the total character budget");
            ArrayList<String> states = new ArrayList<>(stateCount);
            for (BlockState possibleState : possible) {
                BlockState state = Objects.requireNonNull(possibleState, "possible block state");
                String serialized = serialize(state);
                requireBoundedText(serialized, MAX_STATE_CHARACTERS, "canonical block state");
                totalCharacters = boundedAdd(totalCharacters, serialized.length(),
                        MAX_TOTAL_CHARACTERS,
                        "Active block registry exceeds the total character budget");
                states.add(serialized);
            }
            // Sorting removes any dependence on getPossibleStates order and puts equal strings
            // next to each other, so comparing neighbours is enough to find duplicates.
            Collections.sort(states);
            for (int index = 1; index < states.size(); index++) {
                if (states.get(index - 1).equals(states.get(index))) {
                    throw new IllegalStateException(
                            "Block has duplicate canonical state serialization: " + id);
                }
            }
            // Any repeated ID throws here instead of silently replacing an earlier entry.
            if (entries.putIfAbsent(id, new CapturedBlock(implementation,
                    List.copyOf(states))) != null) {
                throw new IllegalStateException(
                        "Active block registry has a duplicate ID: " + id);
            }
        }
        // A different count means blocks were added or removed between reading the size and
        // finishing the walk.
        if (cursor != live) {
            throw new IllegalStateException("Active block registry changed during capture");
        }
        // Reached when every registered block was folded, for example when the whole registry
        // belongs to folded namespaces.
        if (entries.isEmpty()) {
            throw new IllegalStateException("Active block registry has no globally bound blocks");
        }
        // The hash stream is: schema; optionally the fold count and sorted names; the entry count;
        // the total states; the total characters; then, per entry, the ID, class, state count and
        // each state.
        Hasher hasher = new Hasher();
        hasher.text(schema);
        if (includeFoldedNamespaces) {
            hasher.integer(namespacesToFold.size());
            // Sorted so that Set.of iteration order cannot change the root.
            namespacesToFold.stream().sorted().forEach(hasher::text);
        }
        hasher.integer(entries.size());
        hasher.longValue(totalStates);
        hasher.longValue(totalCharacters);
        entries.forEach((id, captured) -> {
            hasher.text(id);
            hasher.text(captured.implementationClass());
            hasher.integer(captured.states().size());
            for (String state : captured.states()) {
                hasher.text(state);
            }
        });
        return new ActiveBlockRegistrySnapshot(entries.size(), totalStates,
                totalCharacters, hasher.finish());
    }

    /**
     * True only when "doomsday_decoration" is in the fold set and DecorStandIns.legacyOf maps this
     * key to a non-null value, so with an empty fold set it is always false.
     */
    private static boolean standsInForExcludedProvider(
            ResourceLocation key, java.util.Set<String> includedFolds) {
        // A known stand-in for a Doomsday Decoration block is excluded
        // together with that namespace.
        return includedFolds.contains("doomsday_decoration")
                && DecorStandIns.legacyOf(key) != null;
    }

    public int blockCount() {
        return blockCount;
    }

    public long stateCount() {
        return stateCount;
    }

    public long characterCount() {
        return characterCount;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Wraps any runtime failure so every capture failure surfaces as IllegalStateException.
     */
    private static String serialize(BlockState state) {
        try {
            return BlockStateParser.serialize(state);
        } catch (RuntimeException failure) {
            throw new IllegalStateException(
                    "Could not serialize an active block state", failure);
        }
    }

    /**
     * Length is bounded before the regex runs, so the pattern never sees input longer than 256
     * characters.
     */
    private static void requireBoundedResourceId(String id) {
        requireBoundedText(id, MAX_BLOCK_ID_CHARACTERS, "block identifier");
        if (!RESOURCE_ID.matcher(id).matches()) {
            throw new IllegalStateException("Active block registry contains a noncanonical ID");
        }
    }

    /**
     * Rejects null, empty, over-length text, and any ISO control character (U+0000–U+001F or
     * U+007F–U+009F).
     */
    private static void requireBoundedText(
            String value, int maximumCharacters, String subject) {
        if (value == null || value.isEmpty() || value.length() > maximumCharacters) {
            throw new IllegalStateException(
                    subject + " is empty or exceeds its character budget");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw new IllegalStateException(subject + " contains a control character");
            }
        }
    }

    /**
     * Overflow and exceeding the maximum both throw with the same message. For example, 1,048,570
     * + 10 against a maximum of 1,048,576 throws.
     */
    private static long boundedAdd(long current, long increment, long maximum, String subject) {
        long updated;
        try {
            updated = java.lang.Math.addExact(current, increment);
        } catch (ArithmeticException failure) {
            throw new IllegalStateException(subject, failure);
        }
        if (updated > maximum) {
            throw new IllegalStateException(subject);
        }
        return updated;
    }

    /**
     * Holds one kept block; the states list is already sorted and free of duplicates.
     */
    private record CapturedBlock(String implementationClass, List<String> states) {}

    /**
     * Single-use: finish() completes the digest, so no further values belong to the same root.
     */
    private static final class Hasher {
        private final MessageDigest digest;

        private Hasher() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException failure) {
                throw new IllegalStateException("SHA-256 is unavailable", failure);
            }
        }

        /**
         * Prefixes the UTF-8 byte length, not the char count. For example, "ab" is written as 00
         * 00 00 02 61 62, which keeps adjacent texts from merging.
         */
        private void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length);
            digest.update(bytes);
        }

        /**
         * ByteBuffer defaults to big-endian, so 1 is written as 00 00 00 01.
         */
        private void integer(int value) {
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(long value) {
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        /**
         * Returns 64 lowercase hex characters for the 32-byte SHA-256 result.
         */
        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
