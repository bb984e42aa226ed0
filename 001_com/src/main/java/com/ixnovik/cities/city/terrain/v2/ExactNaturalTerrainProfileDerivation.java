/*
 * Derives a NaturalTerrainProfile from the patch in an exact read receipt plus a per-column
 * disposition map, and wraps them in a Receipt with its own SHA-256 root. derive first checks that
 * receipt and patch agree on the read-closure root and that the patch is provisional, not
 * runtime-eligible and not authorizing. It then snapshots the dispositions, which must cover
 * exactly the patch's columns. Each column must span the descriptor's whole Y range; its cell
 * facts are mapped to substrates and merged into layers. The Receipt hashes the schema, fixed
 * status flags, source roots, every disposition in column order and the profile digest.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Deterministically derives a provisional non-authorizing natural terrain
 * profile from one exact patch plus an immutable snapshot of column
 * dispositions.
 */
public final class ExactNaturalTerrainProfileDerivation {
    /**
     * This is the first field hashed into every Receipt root, so changing it changes all roots.
     */
    public static final String SCHEMA =
            "dtc-cities:exact-natural-terrain-profile-derivation:v1";

    private ExactNaturalTerrainProfileDerivation() {}

    public enum ColumnDisposition { READ_ONLY, WRITE_CANDIDATE }

    public static Receipt derive(ExactTerrainReadClosure.Receipt exactReceipt,
            Map<ExactTerrainPatch.ColumnPosition, ColumnDisposition> dispositions) {
        ExactTerrainReadClosure.Receipt receipt = Objects.requireNonNull(
                exactReceipt, "exact terrain read receipt");
        ExactTerrainPatch patch = Objects.requireNonNull(
                receipt.patch(), "exact terrain patch");
        // The receipt and its patch must name the same read closure.
        if (!receipt.readClosureRootSha256().equals(patch.readClosureRootSha256()))
            throw new IllegalArgumentException(
                    "Exact terrain receipt and patch read-closure roots differ");
        // Only a provisional patch that is neither runtime-eligible nor authorizing is accepted.
        if (patch.status() != ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING
                || patch.runtimeEligible() || patch.authorizesMaterialization())
            throw new IllegalArgumentException(
                    "Exact terrain patch has an ineligible stage");

        ExactTerrainSourceDescriptor descriptor = patch.sourceDescriptor();
        NavigableMap<ExactTerrainPatch.ColumnPosition, ColumnDisposition> snapshot =
                snapshotDispositions(dispositions, patch.coverage());
        // Covers every Y from minimumY up to maximumYExclusive. Each column's interval list must
        // equal exactly this one-element list.
        ExactTerrainPatch.YInterval completeVertical = new ExactTerrainPatch.YInterval(
                descriptor.minimumY(), descriptor.maximumYExclusive());
        TreeMap<NaturalTerrainProfile.Cell, NaturalTerrainProfile.Column> columns =
                new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>>
                intervalEntry : patch.coverage().intervalsByColumn().entrySet()) {
            ExactTerrainPatch.ColumnPosition columnPosition = intervalEntry.getKey();
            if (!intervalEntry.getValue().equals(List.of(completeVertical)))
                throw new IllegalArgumentException(
                        "Exact terrain profile derivation requires one complete vertical interval");
            List<ExactTerrainPatch.CellFacts> facts = patch.columnFacts(
                    columnPosition.x(), columnPosition.z());
            // One fact per Y is expected; minimumY -64 and maximumYExclusive 320 give 384 facts.
            // subtractExact throws on overflow rather than wrapping.
            int expectedHeight = Math.subtractExact(
                    descriptor.maximumYExclusive(), descriptor.minimumY());
            if (facts.size() != expectedHeight)
                throw new IllegalArgumentException(
                        "Exact terrain column facts differ from the complete vertical domain");
            // Consecutive Ys with the same mapped substrate form one layer, which closes at the
            // first Y whose substrate differs; the next layer starts there. topInclusive ends one
            // above the highest non-AIR cell, or stays at minimumY for an all-AIR column. For
            // example, cells SOLID, SOLID, AIR, AIR from -64 with maximumYExclusive -60 give
            // layers (-64,-62,SOLID) and (-62,-60,AIR), with topInclusive -62.
            ArrayList<NaturalTerrainProfile.Layer> layers = new ArrayList<>();
            NaturalTerrainProfile.Substrate active = null;
            int layerStart = descriptor.minimumY();
            int topInclusive = descriptor.minimumY();
            for (int index = 0; index < facts.size(); index++) {
                int y = Math.addExact(descriptor.minimumY(), index);
                NaturalTerrainProfile.Substrate mapped =
                        mapCell(facts.get(index));
                if (active == null) {
                    active = mapped;
                } else if (mapped != active) {
                    layers.add(new NaturalTerrainProfile.Layer(layerStart, y, active));
                    layerStart = y;
                    active = mapped;
                }
                if (mapped != NaturalTerrainProfile.Substrate.AIR) topInclusive = Math.addExact(y, 1);
            }
            // Closes the last open layer at maximumYExclusive.
            layers.add(new NaturalTerrainProfile.Layer(
                    layerStart, descriptor.maximumYExclusive(), active));
            // Snapshot keys equal the coverage columns, so every column finds a disposition. Only
            // READ_ONLY sets the Column flag to true.
            ColumnDisposition disposition = snapshot.get(columnPosition);
            columns.put(new NaturalTerrainProfile.Cell(columnPosition.x(), columnPosition.z()),
                    new NaturalTerrainProfile.Column(topInclusive, layers,
                            disposition == ColumnDisposition.READ_ONLY));
        }
        // The profile's source root is the patch root; the Receipt constructor checks this again.
        NaturalTerrainProfile profile = new NaturalTerrainProfile(patch.rootSha256(),
                descriptor.minimumY(), descriptor.maximumYExclusive(), columns);
        return new Receipt(patch, receipt.readClosureRootSha256(), snapshot, profile);
    }

    /**
     * Copies dispositions into a sorted map under these rules: 1 to 131072 entries, no null entry,
     * key or value, no duplicate position, no size change during the copy, and a key set exactly
     * equal to the coverage columns. It returns an unmodifiable view of the private copy, so later
     * edits to the caller's map never reach the receipt.
     */
    private static NavigableMap<ExactTerrainPatch.ColumnPosition, ColumnDisposition> snapshotDispositions(
            Map<ExactTerrainPatch.ColumnPosition, ColumnDisposition> dispositions,
            ExactTerrainPatch.Coverage coverage) {
        Objects.requireNonNull(dispositions, "column dispositions");
        int requested = dispositions.size();
        if (requested < 1 || requested > 131072)
            throw new IllegalArgumentException(
                    "Column disposition count exceeds coverage budget");
        TreeMap<ExactTerrainPatch.ColumnPosition, ColumnDisposition> copy = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnDisposition> entry
                : dispositions.entrySet()) {
            // Checked inside the loop so that a map yielding more entries than its size reported
            // stops at the budget instead of growing the copy.
            if (copy.size() >= 131072)
                throw new IllegalArgumentException(
                        "Actual column disposition count exceeds budget");
            Objects.requireNonNull(entry, "column disposition entry");
            ExactTerrainPatch.ColumnPosition position = Objects.requireNonNull(
                    entry.getKey(), "column disposition position");
            // A non-null previous value means two entries compare equal under the TreeMap's
            // ordering of positions.
            ColumnDisposition previous = copy.putIfAbsent(position, Objects.requireNonNull(
                    entry.getValue(), "column disposition"));
            if (previous != null)
                throw new IllegalArgumentException("Duplicate column disposition position");
        }
        // A mismatch means iteration yielded a different number of entries than size() reported.
        if (copy.size() != requested)
            throw new IllegalArgumentException("Column dispositions changed during snapshot");
        // This is set equality: any extra or missing column fails.
        if (!copy.navigableKeySet().equals(coverage.intervalsByColumn().keySet()))
            throw new IllegalArgumentException(
                    "Column dispositions do not exactly match exact terrain coverage");
        return Collections.unmodifiableNavigableMap(copy);
    }

    /**
     * The fluid state must be known. Any fluid other than NONE is allowed only on an UNSUITABLE
     * substrate and becomes FLUID: UNSUITABLE with a fluid yields FLUID, while SOLID with a fluid
     * throws. Without a fluid, substrates map one-to-one by name, and UNKNOWN is rejected.
     */
    private static NaturalTerrainProfile.Substrate mapCell(
            ExactTerrainPatch.CellFacts facts) {
        Objects.requireNonNull(facts, "exact terrain cell facts");
        ExactTerrainPatch.Substrate substrate = Objects.requireNonNull(
                facts.substrate(), "exact terrain substrate");
        ExactTerrainPatch.FluidKind fluid = facts.fluidKind().orElseThrow(
                () -> new IllegalArgumentException(
                        "Exact terrain cell has unknown fluid state"));
        if (substrate == ExactTerrainPatch.Substrate.UNKNOWN)
            throw new IllegalArgumentException("Exact terrain cell has unknown substrate");
        if (fluid != ExactTerrainPatch.FluidKind.NONE) {
            if (substrate != ExactTerrainPatch.Substrate.UNSUITABLE)
                throw new IllegalArgumentException(
                        "Exact terrain solid/air substrate carries an incompatible fluid state");
            return NaturalTerrainProfile.Substrate.FLUID;
        }
        return switch (substrate) {
            case AIR -> NaturalTerrainProfile.Substrate.AIR;
            case SOLID -> NaturalTerrainProfile.Substrate.SOLID;
            case BEARING -> NaturalTerrainProfile.Substrate.BEARING;
            case UNSUITABLE -> NaturalTerrainProfile.Substrate.UNSUITABLE;
            // The check above already rejects UNKNOWN; this arm keeps the switch expression
            // covering every constant.
            case UNKNOWN -> throw new IllegalArgumentException(
                    "Exact terrain cell has unknown substrate");
        };
    }

    /**
     * Holds the patch, the disposition snapshot, the profile and the roots derived from them.
     * status, runtimeEligible and authorizesMaterialization return fixed values, and the same
     * values are hashed as constants.
     */
    public static final class Receipt {
        private final ExactTerrainPatch exactPatch;
        private final String sourceDescriptorRootSha256;
        private final String readClosureRootSha256;
        private final String exactPatchRootSha256;
        private final NavigableMap<ExactTerrainPatch.ColumnPosition, ColumnDisposition> dispositions;
        private final NaturalTerrainProfile profile;
        private final String naturalTerrainProfileRootSha256;
        private final String rootSha256;

        private Receipt(ExactTerrainPatch exactPatch, String readClosureRootSha256,
                NavigableMap<ExactTerrainPatch.ColumnPosition, ColumnDisposition> dispositions,
                NaturalTerrainProfile profile) {
            this.exactPatch = Objects.requireNonNull(exactPatch, "exact terrain patch");
            this.sourceDescriptorRootSha256 = exactPatch.sourceDescriptorRootSha256();
            this.readClosureRootSha256 = Objects.requireNonNull(
                    readClosureRootSha256, "read closure root");
            this.exactPatchRootSha256 = exactPatch.rootSha256();
            this.dispositions = Objects.requireNonNull(dispositions, "column dispositions");
            this.profile = Objects.requireNonNull(profile, "natural terrain profile");
            // Both checks run before hashing. The given read-closure root must match the patch,
            // and the profile must name the patch root as its source.
            if (!readClosureRootSha256.equals(exactPatch.readClosureRootSha256())
                    || !exactPatchRootSha256.equals(profile.sourceRootSha256()))
                throw new IllegalArgumentException(
                        "Exact terrain derivation retained inconsistent source evidence");
            this.naturalTerrainProfileRootSha256 = profile.canonicalDigest();
            // Must stay last, because canonicalRoot reads the other fields through accessors,
            // including the profile digest set just above.
            this.rootSha256 = canonicalRoot(this);
        }
        public String schema() { return SCHEMA; }
        public String sourceDescriptorRootSha256() { return sourceDescriptorRootSha256; }
        public ExactTerrainPatch exactPatch() { return exactPatch; }
        public String readClosureRootSha256() { return readClosureRootSha256; }
        public String exactPatchRootSha256() { return exactPatchRootSha256; }
        public Map<ExactTerrainPatch.ColumnPosition, ColumnDisposition> dispositions() {
            return dispositions; }
        public NaturalTerrainProfile profile() { return profile; }
        public String naturalTerrainProfileRootSha256() { return naturalTerrainProfileRootSha256; }
        public ExactTerrainPatch.Status status() {
            return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING; }
        public String rootSha256() { return rootSha256; }
        public String canonicalRootSha256() { return rootSha256; }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Hashes labelled fields in a fixed order, with the false flags written as 0. Dispositions are
     * written as a count followed by x, z and name for each entry in the TreeMap's ascending
     * order. Equal inputs therefore give the same hex root whatever order the caller's map had.
     * Reordering or relabelling any field changes every root.
     */
    private static String canonicalRoot(Receipt receipt) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SCHEMA);
        field(digest, "status", receipt.status().name());
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "source_descriptor_root_sha256", receipt.sourceDescriptorRootSha256());
        field(digest, "read_closure_root_sha256", receipt.readClosureRootSha256());
        field(digest, "exact_patch_root_sha256", receipt.exactPatchRootSha256());
        field(digest, "column_disposition_count", receipt.dispositions().size());
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, ColumnDisposition> entry
                : receipt.dispositions().entrySet()) {
            field(digest, "column_x", entry.getKey().x());
            field(digest, "column_z", entry.getKey().z());
            field(digest, "column_disposition", entry.getValue().name());
        }
        field(digest, "natural_terrain_profile_root_sha256",
                receipt.naturalTerrainProfileRootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each field is hashed as its label followed by its value, both through
     * ExactTerrainSourceDescriptor.put.
     */
    private static void field(MessageDigest digest, String label, String value) {
        ExactTerrainSourceDescriptor.put(digest, label);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String label, int value) {
        ExactTerrainSourceDescriptor.put(digest, label);
        ExactTerrainSourceDescriptor.put(digest, value);
    }
}
