/*
 * prepare decodes a palette snapshot and resolves each character to one BlockState, either its own
 * block or the chosen block of a named variant snapshot. It hashes the palette's snapshot root and
 * each used variant's root into rootSha256. Prepared and MergeFragment then build new Palette
 * objects on demand and check a palette against their stored map. prepareMerge overlays fragments
 * in list order into a MergePlan. verify compares states by identity, so a palette passes only
 * when it maps exactly the same characters to the same BlockState instances.
 */
package com.ixnovik.cities.compat.lostcities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import mcjty.lostcities.varia.Tools;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;
import mcjty.lostcities.worldgen.lost.regassets.VariantRE;
import mcjty.lostcities.worldgen.lost.regassets.data.BlockEntry;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A native palette owned by DTC: built once from its captured source (and the variants it names),
 * handed out only as fresh copies, and able to prove that a palette still holds exactly what its
 * source says. A variant character stands for the variant's most weighted block (the first of equal
 * weights).
 */
public final class DtcNativeOwnedPalette {
    private DtcNativeOwnedPalette() {
    }

    /** One palette prepared from its source: the expected state of every character. */
    public static class Prepared {
        private final ResourceLocation id;
        private final Map<Character, BlockState> states;
        private final String rootSha256;
        private final int entryCount;
        /**
         * The block count of every variant each time it is named, so a variant named twice counts
         * twice.
         */
        private final int weightedEntryCount;
        /**
         * UTF-8 length of the palette's canonical JSON plus that of each variant per use.
         */
        private final long sourceByteCount;

        Prepared(ResourceLocation id, Map<Character, BlockState> states, String rootSha256, int entryCount,
                int weightedEntryCount, long sourceByteCount) {
            this.id = id;
            // Map.copyOf keeps an unmodifiable copy and throws on a null character or state.
            this.states = Map.copyOf(states);
            this.rootSha256 = rootSha256;
            this.entryCount = entryCount;
            this.weightedEntryCount = weightedEntryCount;
            this.sourceByteCount = sourceByteCount;
        }

        /** A new palette holding the prepared states, shared with no one. */
        public Palette freshPalette() {
            // Named by the id's path only. Each character gets its prepared state wrapped in a new
            // entry.
            Palette palette = new Palette(id.getPath());
            states.forEach((character, state) -> palette.getPalette().put(character, new Palette.PE(state, null)));
            return palette;
        }

        /** Throws when the palette's characters or states differ from the prepared ones. */
        public void verifyPalette(Palette palette) {
            verify(palette, states, "Native palette " + id);
        }

        public String rootSha256() {
            return rootSha256;
        }

        public int entryCount() {
            return entryCount;
        }

        /**
         * Equals entryCount, because prepare rejects a repeated character.
         */
        public int bindingCount() {
            return states.size();
        }

        public int weightedEntryCount() {
            return weightedEntryCount;
        }

        public long sourceByteCount() {
            return sourceByteCount;
        }
    }

    /** A palette prepared as one part of a style's merged palette. */
    public static final class MergeFragment extends Prepared {
        /**
         * Shares the prepared values; the states map is copied again by the Prepared constructor.
         */
        MergeFragment(Prepared prepared) {
            super(prepared.id, prepared.states, prepared.rootSha256, prepared.entryCount,
                    prepared.weightedEntryCount, prepared.sourceByteCount);
        }

        public Palette freshPaletteForMerge() {
            return freshPalette();
        }
    }

    /** The merge of fragments in selection order: a later fragment's character replaces an earlier one's. */
    public static final class MergePlan {
        private final Map<Character, BlockState> states;
        private final String rootSha256;

        MergePlan(Map<Character, BlockState> states, String rootSha256) {
            this.states = Map.copyOf(states);
            this.rootSha256 = rootSha256;
        }

        public void verifyPalette(Palette palette) {
            verify(palette, states, "Merged native style palette");
        }

        public String rootSha256() {
            return rootSha256;
        }
    }

    public static Prepared prepare(DtcNativeDefinitionSnapshot palette, Map<ResourceLocation, DtcNativeDefinitionSnapshot> variants) {
        Objects.requireNonNull(palette, "native palette source");
        Objects.requireNonNull(variants, "native palette variants");
        if (palette.kind() != DtcNativeDefinitionSnapshot.Kind.PALETTE) {
            throw new IllegalArgumentException("Not a native palette source: " + palette.kind() + "/" + palette.id());
        }
        PaletteRE raw = (PaletteRE) palette.freshRawDefinition();
        TreeMap<Character, BlockState> states = new TreeMap<>();
        MessageDigest digest = digest();
        // The digest starts with the palette's own snapshot root, so a change to the palette
        // source changes rootSha256.
        field(digest, palette.snapshotRootSha256());
        int weighted = 0;
        long bytes = palette.canonicalSourceJson().getBytes(StandardCharsets.UTF_8).length;
        for (PaletteEntry entry : raw.getPaletteEntries()) {
            BlockState state;
            // When an entry names both a variant and a block, the variant wins.
            if (entry.getVariant() != null) {
                ResourceLocation variantId = DataTools.fromName(entry.getVariant());
                // A variant that is not in the supplied map stops preparation instead of being
                // looked up elsewhere.
                DtcNativeDefinitionSnapshot variant = variants.get(variantId);
                if (variant == null) {
                    throw new IllegalArgumentException("Native palette " + palette.id() + " names a variant outside its closure: " + variantId);
                }
                // The root is added each time the variant is used, so a variant named by two
                // characters appears twice in the digest.
                field(digest, variant.snapshotRootSha256());
                bytes += variant.canonicalSourceJson().getBytes(StandardCharsets.UTF_8).length;
                List<BlockEntry> blocks = ((VariantRE) variant.freshRawDefinition()).getBlocks();
                if (blocks.isEmpty()) {
                    throw new IllegalArgumentException("Empty native variant " + variantId);
                }
                BlockEntry chosen = blocks.getFirst();
                for (BlockEntry block : blocks) {
                    // Strict greater-than keeps the first of equal weights. For example, weights
                    // 3, 5, 5 choose the second entry.
                    if (block.random() > chosen.random()) {
                        chosen = block;
                    }
                }
                weighted += blocks.size();
                state = Tools.stringToState(chosen.block());
            } else if (entry.getBlock() != null) {
                state = Tools.stringToState(entry.getBlock());
            } else {
                throw new IllegalArgumentException("Native palette " + palette.id() + " entry has neither block nor variant");
            }
            // put returns the earlier state for the character, and any earlier state means the
            // character repeats.
            if (states.put(entry.getChar(), state) != null) {
                throw new IllegalArgumentException("Native palette " + palette.id() + " repeats character " + entry.getChar());
            }
        }
        return new Prepared(palette.id(), states, HexFormat.of().formatHex(digest.digest()),
                raw.getPaletteEntries().size(), weighted, bytes);
    }

    public static MergeFragment prepareMergeFragment(DtcNativeDefinitionSnapshot palette,
            Map<ResourceLocation, DtcNativeDefinitionSnapshot> variants) {
        return new MergeFragment(prepare(palette, variants));
    }

    /**
     * Later fragments overwrite earlier characters. If A maps x to stone and B maps x to dirt,
     * then the list [A, B] gives dirt. The digest covers the count and each root in order, so
     * reordering the list changes it even when the merged map stays the same.
     */
    public static MergePlan prepareMerge(List<MergeFragment> selected) {
        TreeMap<Character, BlockState> states = new TreeMap<>();
        MessageDigest digest = digest();
        field(digest, Integer.toString(selected.size()));
        for (MergeFragment fragment : selected) {
            // The cast reaches the private states field declared in Prepared.
            states.putAll(((Prepared) fragment).states);
            field(digest, fragment.rootSha256());
        }
        return new MergePlan(states, HexFormat.of().formatHex(digest.digest()));
    }

    private static void verify(Palette palette, Map<Character, BlockState> expected, String what) {
        Objects.requireNonNull(palette, what);
        Map<Character, Palette.PE> entries = palette.getPalette();
        // Checking the size first and then every expected character proves that both key sets are
        // equal; states are then compared by identity.
        if (entries.size() != expected.size()) {
            throw new IllegalStateException(what + " changed its character set");
        }
        for (Map.Entry<Character, BlockState> entry : expected.entrySet()) {
            Palette.PE actual = entries.get(entry.getKey());
            if (actual == null || actual.state() != entry.getValue()) {
                throw new IllegalStateException(what + " changed character " + entry.getKey());
            }
        }
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Each value is prefixed by its UTF-8 length as four big-endian bytes, which keeps field
     * boundaries unambiguous. For example, "ab" adds 00 00 00 02 and then its two bytes.
     */
    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(new byte[] {(byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                (byte) (bytes.length >>> 8), (byte) bytes.length});
        digest.update(bytes);
    }
}
