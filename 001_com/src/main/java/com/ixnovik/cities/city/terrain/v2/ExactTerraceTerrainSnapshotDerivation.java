/*
 * Validates a chain of exact-terrain evidence (a derivation intent, a profile-derivation receipt
 * and a feature-classification receipt) for consistent roots, stages and budgets, then turns the
 * intent's intervention zones into a terrace terrain snapshot and a hashed receipt. derive is the
 * only public operation: it runs validateEvidence, canonicalises the zones with snapshotZones,
 * checks their height and column budgets, matches them against per-column dispositions, and only
 * then builds the snapshot and Receipt. The Receipt recomputes the zone-intent root and its own
 * root from its fields through the shared field/writeZones encoding, so the same zones in any
 * input order give equal roots. Every failed check throws an exception.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Exact derivation of the explicitly declared columns only.
 *
 * <p>The zone list is the actual intervention intent. It requires unique zone IDs and boxes,
 * constrains PAD zones to write-candidate columns, requires every write candidate to lie in some
 * zone, and rejects an intent or derived index whose column count exceeds the snapshot budget.
 */
public final class ExactTerraceTerrainSnapshotDerivation {
    /**
     * Hashed first into every receipt root by canonicalRoot, so changing this text changes every
     * root produced.
     */
    public static final String SCHEMA = "dtc-cities:exact-terrace-terrain-snapshot-derivation:v4";

    /**
     * Heads the digest computed by intentRoot, kept separate from SCHEMA, which heads the receipt
     * root.
     */
    private static final String INTENT_SCHEMA = "dtc-cities:exact-terrace-terrain-intervention-intent:v3";
    /**
     * Length is checked before the regex, so overlong strings are rejected without being matched.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 256;
    /**
     * Whole-string match: the literal prefix b7_cities: followed by at least one lowercase letter,
     * digit, underscore, dot, slash or hyphen; uppercase letters or spaces fail.
     */
    private static final String DTC_IDENTIFIER_PATTERN = "b7_cities:[a-z0-9_./-]+";

    /**
     * Zones sort by id first, then owner, semantic name and box. Because snapshotZones rejects
     * duplicate IDs, only the id key decides the order inside a derived list; the later keys
     * matter only when comparing arbitrary zones. Comparing by box requires CityReservations.Box
     * to be comparable.
     */
    private static final Comparator<InterventionZone> ZONE_ORDER =
            Comparator.comparing(InterventionZone::id)
                    .thenComparing(InterventionZone::ownerId)
                    .thenComparing(zone -> zone.semantic().name())
                    .thenComparing(InterventionZone::box);

    private ExactTerraceTerrainSnapshotDerivation() {
    }

    /**
     * PAD is the only semantic with an extra rule: every column of a PAD box must be a write
     * candidate. CORRIDOR and RETAINING boxes only need their columns to have a disposition.
     */
    public enum Semantic { PAD, CORRIDOR, RETAINING }

    public record InterventionZone(String id,
                                   String ownerId,
                                   Semantic semantic,
                                   CityReservations.Box box) implements Comparable<InterventionZone> {
        /**
         * Validation runs in the compact constructor, so no zone can exist with a malformed id or
         * owner or a null semantic or box, wherever it is built.
         */
        public InterventionZone {
            id = requireDtcIdentifier(id, "intervention-zone");
            ownerId = requireDtcIdentifier(ownerId, "intervention owner");
            Objects.requireNonNull(semantic, "intervention semantic");
            Objects.requireNonNull(box, "intervention box");
        }

        @Override
        public int compareTo(InterventionZone other) {
            // A null other throws NullPointerException with a label before the comparator is
            // reached.
            return ZONE_ORDER.compare(this, Objects.requireNonNull(other, "intervention zone"));
        }
    }

    /**
     * The receipt retains the actual declarations used for derivation together with the roots of
     * every piece of evidence it was derived from.
     */
    public static final class Receipt {
        private final String exactTerrainDerivationIntentRootSha256;
        private final String planningBasisRootSha256;
        private final String coarseSurveyReceiptRootSha256;
        private final String exactSourceDescriptorRootSha256;
        private final String exactReadClosureRootSha256;
        private final String exactFeaturePolicyRootSha256;
        private final String exactPatchRootSha256;
        private final String naturalTerrainProfileRootSha256;
        private final String profileDerivationRootSha256;
        private final String featureClassificationRootSha256;
        private final List<InterventionZone> interventionIntent;
        private final String interventionIntentRootSha256;
        private final ExactTerrainPatch exactPatch;
        private final TerraceTerrainSnapshot snapshot;
        private final String terraceTerrainSnapshotRootSha256;
        private final String rootSha256;

        /**
         * Only derive calls this, passing zones already sorted and de-duplicated by snapshotZones.
         * Each supplied root must be 64 lowercase hex characters; the intervention-intent root is
         * not accepted from the caller but recomputed from the zones.
         */
        private Receipt(String intentRoot,
                        String planningBasisRoot,
                        String coarseSurveyRoot,
                        String sourceDescriptorRoot,
                        String readClosureRoot,
                        String featurePolicyRoot,
                        String patchRoot,
                        String profileRoot,
                        String profileDerivationRoot,
                        String featureClassificationRoot,
                        List<InterventionZone> zones,
                        ExactTerrainPatch patch,
                        TerraceTerrainSnapshot snapshot) {
            exactTerrainDerivationIntentRootSha256 = requireRoot(intentRoot, "exact terrain derivation intent");
            planningBasisRootSha256 = requireRoot(planningBasisRoot, "planning basis");
            coarseSurveyReceiptRootSha256 = requireRoot(coarseSurveyRoot, "coarse survey receipt");
            exactSourceDescriptorRootSha256 = requireRoot(sourceDescriptorRoot, "exact source descriptor");
            exactReadClosureRootSha256 = requireRoot(readClosureRoot, "exact read closure");
            exactFeaturePolicyRootSha256 = requireRoot(featurePolicyRoot, "exact feature policy");
            exactPatchRootSha256 = requireRoot(patchRoot, "exact patch");
            naturalTerrainProfileRootSha256 = requireRoot(profileRoot, "natural terrain profile");
            profileDerivationRootSha256 = requireRoot(profileDerivationRoot, "profile derivation");
            featureClassificationRootSha256 = requireRoot(featureClassificationRoot, "feature classification");
            // The intent root below and the canonical root are both hashed from this unmodifiable
            // copy, so later changes to the caller's list cannot make the receipt disagree with
            // its roots.
            interventionIntent = List.copyOf(Objects.requireNonNull(zones, "intervention intent"));
            interventionIntentRootSha256 = intentRoot(interventionIntent);
            exactPatch = Objects.requireNonNull(patch, "exact terrain patch");
            // The retained patch must carry the same patch, read-closure and source-descriptor
            // roots that the receipt records; otherwise the stored evidence and the hashed roots
            // would describe different patches.
            if (!exactPatchRootSha256.equals(patch.rootSha256())
                    || !exactReadClosureRootSha256.equals(patch.readClosureRootSha256())
                    || !exactSourceDescriptorRootSha256.equals(patch.sourceDescriptorRootSha256())) {
                throw new IllegalArgumentException("Retained exact terrain patch differs from the receipt roots");
            }
            this.snapshot = Objects.requireNonNull(snapshot, "terrace terrain snapshot");
            // The snapshot root is read from the snapshot itself and still format-checked.
            terraceTerrainSnapshotRootSha256 = requireRoot(snapshot.rootSha256(), "terrace terrain snapshot");
            // Must stay last: canonicalRoot reads every getter, so any field assigned after this
            // line would not yet be set when it is hashed.
            rootSha256 = canonicalRoot(this);
        }

        public String schema() { return SCHEMA; }
        public String exactTerrainDerivationIntentRootSha256() { return exactTerrainDerivationIntentRootSha256; }
        public String planningBasisRootSha256() { return planningBasisRootSha256; }
        public String coarseSurveyReceiptRootSha256() { return coarseSurveyReceiptRootSha256; }
        public String exactSourceDescriptorRootSha256() { return exactSourceDescriptorRootSha256; }
        public String exactReadClosureRootSha256() { return exactReadClosureRootSha256; }
        public String exactFeaturePolicyRootSha256() { return exactFeaturePolicyRootSha256; }
        public String exactPatchRootSha256() { return exactPatchRootSha256; }
        public String naturalTerrainProfileRootSha256() { return naturalTerrainProfileRootSha256; }
        public String profileDerivationRootSha256() { return profileDerivationRootSha256; }
        public String featureClassificationRootSha256() { return featureClassificationRootSha256; }
        public List<InterventionZone> interventionIntent() { return interventionIntent; }
        public String interventionIntentRootSha256() { return interventionIntentRootSha256; }
        public ExactTerrainPatch exactPatch() { return exactPatch; }
        public TerraceTerrainSnapshot snapshot() { return snapshot; }
        public String terraceTerrainSnapshotRootSha256() { return terraceTerrainSnapshotRootSha256; }
        /**
         * Status and both eligibility flags are constants, and canonicalRoot hashes them (0 for
         * false), so a receipt never reports runtime eligibility or materialization authority.
         */
        public ExactTerrainPatch.Status status() { return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING; }
        public String rootSha256() { return rootSha256; }
        /**
         * Alias of rootSha256; both return the root computed once in the constructor.
         */
        public String canonicalRootSha256() { return rootSha256; }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /** Derives an exact snapshot from a validated profile derivation and feature classification. */
    public static Receipt derive(ExactTerrainDerivationIntent intent,
                                 ExactNaturalTerrainProfileDerivation.Receipt profileReceipt,
                                 ExactTerrainFeatureClassification.Receipt featureReceipt) {
        // Evidence is validated before any zone check, so the height bounds and dispositions used
        // below come from a profile already bound to the intent and to the feature receipt. Zones
        // are then canonicalised, budgeted and matched against dispositions.
        ExactTerrainDerivationIntent requiredIntent =
                Objects.requireNonNull(intent, "exact terrain derivation intent");
        ExactNaturalTerrainProfileDerivation.Receipt requiredProfileReceipt =
                Objects.requireNonNull(profileReceipt, "exact natural terrain profile derivation");
        ExactTerrainFeatureClassification.Receipt requiredFeatureReceipt =
                Objects.requireNonNull(featureReceipt, "exact terrain feature classification");
        NaturalTerrainProfile profile = validateEvidence(requiredIntent, requiredProfileReceipt, requiredFeatureReceipt);
        List<InterventionZone> zones = snapshotZones(requiredIntent.interventionZones());
        validateZoneBudgetsAndVerticalBounds(zones, profile);
        validateExactEngineeringDomain(zones, requiredProfileReceipt, profile);

        // The boxes go in ZONE_ORDER, so the snapshot sees the same box list whatever order the
        // intent declared.
        TerraceTerrainSnapshot snapshot = new TerraceTerrainSnapshot(
                profile,
                requiredFeatureReceipt.features(),
                zones.stream().map(InterventionZone::box).toList());
        // The read-closure and feature-policy roots come from the intent's objects;
        // validateEvidence has already checked that they agree with the profile and feature
        // receipts.
        return new Receipt(
                requiredIntent.rootSha256(),
                requiredIntent.planningBasisRootSha256(),
                requiredIntent.coarseSurveyReceiptRootSha256(),
                requiredIntent.exactSourceDescriptorRootSha256(),
                requiredIntent.readClosure().rootSha256(),
                requiredIntent.planningBasis().featurePolicy().rootSha256(),
                requiredProfileReceipt.exactPatchRootSha256(),
                requiredProfileReceipt.naturalTerrainProfileRootSha256(),
                requiredProfileReceipt.rootSha256(),
                requiredFeatureReceipt.rootSha256(),
                zones,
                requiredProfileReceipt.exactPatch(),
                snapshot);
    }

    /**
     * Cross-checks the three inputs and returns the profile. Groups run in order: stages and
     * flags, the intent's self-consistency, descriptor and closure bindings, patch and profile
     * agreement with them, coverage, dispositions, feature policy, the root chain linking patch,
     * profile, derivation and features, then the column budget and key sets. The first failing
     * group throws.
     */
    private static NaturalTerrainProfile validateEvidence(ExactTerrainDerivationIntent intent,
                                                          ExactNaturalTerrainProfileDerivation.Receipt receipt,
                                                          ExactTerrainFeatureClassification.Receipt featureReceipt) {
        // Every input must be provisional: the intent at EXACT_DERIVATION_INTENT, the profile
        // receipt PROVISIONAL_NON_AUTHORIZING, and none may report runtime eligibility or
        // materialization authority.
        if (intent.stage() != ExactTerrainDerivationIntent.Stage.EXACT_DERIVATION_INTENT
                || intent.runtimeEligible() || intent.authorizesMaterialization()
                || receipt.status() != ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING
                || receipt.runtimeEligible() || receipt.authorizesMaterialization()
                || featureReceipt.runtimeEligible() || featureReceipt.authorizesMaterialization()) {
            throw new IllegalArgumentException("Exact terrain evidence has an ineligible stage");
        }
        TerracedCityPlanningBasis basis = Objects.requireNonNull(intent.planningBasis(), "terraced-city planning basis");
        // The intent's stored root must equal its recomputed canonical root, and its declared
        // planning-basis and coarse-survey roots must match the objects it carries.
        if (!intent.rootSha256().equals(intent.canonicalRootSha256())
                || !intent.planningBasisRootSha256().equals(basis.rootSha256())
                || !intent.coarseSurveyReceiptRootSha256().equals(intent.coarseSurveyReceipt().rootSha256())) {
            throw new IllegalArgumentException("Exact terrain intent root binding differs");
        }
        ExactTerrainSourceDescriptor descriptor =
                Objects.requireNonNull(intent.exactSourceDescriptor(), "exact terrain source descriptor");
        ExactTerrainReadClosure closure = Objects.requireNonNull(intent.readClosure(), "exact terrain read closure");
        String descriptorRoot = descriptor.canonicalRootSha256();
        // The descriptor must be the one the closure was built over, both by equality and by root,
        // and the closure's stored root must equal its recomputed one.
        if (!intent.exactSourceDescriptorRootSha256().equals(descriptorRoot)
                || !descriptor.equals(closure.sourceDescriptor())
                || !descriptorRoot.equals(closure.sourceDescriptorRootSha256())
                || !closure.rootSha256().equals(closure.canonicalRootSha256())) {
            throw new IllegalArgumentException("Exact terrain intent descriptor or closure binding differs");
        }

        ExactTerrainPatch patch = Objects.requireNonNull(receipt.exactPatch(), "exact terrain patch");
        NaturalTerrainProfile profile = Objects.requireNonNull(receipt.profile(), "natural terrain profile");
        String profileDigest = profile.canonicalDigest();
        // The patch and the profile receipt must both name the intent's source descriptor.
        if (!descriptor.equals(patch.sourceDescriptor())
                || !descriptorRoot.equals(patch.sourceDescriptorRootSha256())
                || !descriptorRoot.equals(receipt.sourceDescriptorRootSha256())) {
            throw new IllegalArgumentException("Exact terrain profile source descriptor differs from the intent");
        }
        if (!receipt.readClosureRootSha256().equals(closure.rootSha256())
                || !patch.readClosureRootSha256().equals(closure.rootSha256())) {
            throw new IllegalArgumentException("Exact terrain profile read closure differs from the intent");
        }
        // Equal coverage means the patch spans exactly the region the closure read.
        if (!patch.coverage().equals(closure.coverage())) {
            throw new IllegalArgumentException("Exact terrain patch coverage differs from the intent closure");
        }
        // The intent's dispositions must equal the profile receipt's map entry for entry;
        // validateExactEngineeringDomain later reads the receipt's map as the intent's.
        if (!receipt.dispositions().equals(intent.columnDispositions())) {
            throw new IllegalArgumentException("Exact terrain profile dispositions differ from the intent");
        }
        ExactTerrainFeatureClassification.Policy policy =
                Objects.requireNonNull(basis.featurePolicy(), "terrain feature policy");
        if (!policy.equals(featureReceipt.policy())
                || !policy.rootSha256().equals(featureReceipt.policyRootSha256())) {
            throw new IllegalArgumentException("Exact terrain feature policy differs from the planning basis");
        }
        // Root chain: the patch root is the profile's source root; the profile's recomputed digest
        // is both the profile root in this receipt and the natural-terrain root in the feature
        // receipt; and the feature receipt names this profile receipt as its derivation.
        if (!receipt.exactPatchRootSha256().equals(patch.rootSha256())
                || !receipt.exactPatchRootSha256().equals(profile.sourceRootSha256())
                || !receipt.naturalTerrainProfileRootSha256().equals(profileDigest)
                || !receipt.rootSha256().equals(featureReceipt.terrainDerivationRootSha256())
                || !profileDigest.equals(featureReceipt.naturalTerrainRootSha256())) {
            throw new IllegalArgumentException("Exact terrain profile, derivation and feature roots differ");
        }
        // 131072 columns is the cap for both the profile and the feature map; for example, a 363
        // by 363 profile has 131769 columns and fails.
        if (profile.columns().size() > 131072
                || featureReceipt.features().size() > 131072) {
            throw new IllegalArgumentException("Exact terrace snapshot column budget exceeded");
        }
        // Features must cover exactly the profile's columns, no more and no fewer.
        if (!featureReceipt.features().keySet().equals(profile.columns().keySet())) {
            throw new IllegalArgumentException("Exact terrain features do not match the derived profile columns");
        }
        return profile;
    }

    /**
     * Returns an unmodifiable, ZONE_ORDER-sorted copy holding 1 to 4096 zones with unique IDs and
     * unique boxes. Two zones with different IDs but equal boxes are rejected, and a null element
     * throws NullPointerException.
     */
    private static List<InterventionZone> snapshotZones(List<InterventionZone> zones) {
        Objects.requireNonNull(zones, "intervention intent");
        int size = zones.size();
        if (size < 1 || size > 4096) {
            throw new IllegalArgumentException("Missing or excessive intervention intent");
        }
        ArrayList<InterventionZone> sortedZones = new ArrayList<>(size);
        Set<String> ids = new HashSet<>();
        Set<CityReservations.Box> boxes = new HashSet<>();
        for (InterventionZone zone : zones) {
            // Caps the copy at 4096 even if iteration yields more elements than size reported.
            if (sortedZones.size() >= 4096) {
                throw new IllegalArgumentException("Actual intervention intent exceeds budget");
            }
            InterventionZone requiredZone = Objects.requireNonNull(zone, "intervention zone");
            if (!ids.add(requiredZone.id())) {
                throw new IllegalArgumentException("Duplicate intervention-zone ID");
            }
            if (!boxes.add(requiredZone.box())) {
                throw new IllegalArgumentException("Duplicate intervention box");
            }
            sortedZones.add(requiredZone);
        }
        // The copied count must equal the size read before iterating; a list that yields a
        // different number of elements is rejected instead of snapshotted.
        if (sortedZones.size() != size) {
            throw new IllegalArgumentException("Intervention intent changed during snapshot");
        }
        // Sorting makes the zone order canonical, so the intent and receipt roots do not depend on
        // input order.
        sortedZones.sort(ZONE_ORDER);
        return List.copyOf(sortedZones);
    }

    /**
     * Each box must fit the profile's height range, with minimumY inclusive and maximumY
     * exclusive, and the summed columns of all boxes may not exceed 1048576. Overlapping boxes are
     * counted once per box.
     */
    private static void validateZoneBudgetsAndVerticalBounds(List<InterventionZone> zones,
                                                             NaturalTerrainProfile profile) {
        long usedColumns = 0L;
        for (InterventionZone zone : zones) {
            CityReservations.Box box = zone.box();
            if (box.minY() < profile.minimumY() || box.maxY() >= profile.maximumY()) {
                throw new IllegalArgumentException("Intervention zone lies outside the exact profile height");
            }
            // Computed in long so that maxX minus minX plus one cannot overflow int; for example,
            // minX 0 and maxX 9 give width 10, and with minZ 0 and maxZ 4 the zone counts 50
            // columns.
            long width = (long) box.maxX() - box.minX() + 1L;
            long depth = (long) box.maxZ() - box.minZ() + 1L;
            long columns;
            try {
                columns = Math.multiplyExact(width, depth);
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("Intervention-zone column count overflows", exception);
            }
            // Written as a subtraction so the sum is never formed before the check; with 1048500
            // columns used, a 100-column zone fails because 100 exceeds 76.
            if (columns > 1048576L - usedColumns) {
                throw new IllegalArgumentException("Intervention intent exceeds snapshot index budget");
            }
            usedColumns += columns;
        }
    }

    /**
     * Structural intent: every profile column has a disposition, every zone column is covered,
     * PAD envelopes consist of write candidates, and every write candidate lies in at least one zone.
     */
    private static void validateExactEngineeringDomain(List<InterventionZone> zones,
                                                       ExactNaturalTerrainProfileDerivation.Receipt receipt,
                                                       NaturalTerrainProfile profile) {
        // Dispositions are keyed by patch positions; they are re-keyed by profile Cell so they can
        // be compared with the profile's column keys.
        Map<ExactTerrainPatch.ColumnPosition, ExactNaturalTerrainProfileDerivation.ColumnDisposition> source =
                receipt.dispositions();
        // Counts must match and stay within the 131072 budget before the map is re-keyed.
        if (source.size() != profile.columns().size() || source.size() > 131072) {
            throw new IllegalArgumentException("Column dispositions do not match the derived profile");
        }
        TreeMap<NaturalTerrainProfile.Cell, ExactNaturalTerrainProfileDerivation.ColumnDisposition> dispositionsByCell =
                new TreeMap<>();
        source.forEach((position, disposition) -> dispositionsByCell.put(
                new NaturalTerrainProfile.Cell(position.x(), position.z()), disposition));
        // If two positions mapped to the same cell, put would overwrite one, the map would end up
        // with fewer keys than the profile, and this equality would fail.
        if (!dispositionsByCell.keySet().equals(profile.columns().keySet())) {
            throw new IllegalArgumentException("Column dispositions do not match the derived profile");
        }

        // Every column of every box is looked up; a column outside the profile has no disposition
        // and fails its zone.
        Set<NaturalTerrainProfile.Cell> coveredCells = new HashSet<>();
        for (InterventionZone zone : zones) {
            CityReservations.Box box = zone.box();
            // Box coordinates are ints counted in long, so the loop ends even when maxX or maxZ is
            // the largest int value; the cast back to int is exact because x and z stay within the
            // box.
            for (long x = box.minX(); x <= box.maxX(); x++) {
                for (long z = box.minZ(); z <= box.maxZ(); z++) {
                    NaturalTerrainProfile.Cell cell =
                            new NaturalTerrainProfile.Cell((int) x, (int) z);
                    ExactNaturalTerrainProfileDerivation.ColumnDisposition disposition = dispositionsByCell.get(cell);
                    // && binds tighter than ||: any zone fails on a missing disposition, and a PAD
                    // zone also fails on any column that is not WRITE_CANDIDATE.
                    if (disposition == null || zone.semantic() == Semantic.PAD
                            && disposition != ExactNaturalTerrainProfileDerivation.ColumnDisposition.WRITE_CANDIDATE) {
                        throw new IllegalArgumentException(
                                "Intervention envelope is uncovered or its PAD contains a read-only column");
                    }
                    coveredCells.add(cell);
                }
            }
        }
        // Reverse direction: each WRITE_CANDIDATE column must fall inside at least one zone box;
        // the exception thrown inside the lambda propagates out of forEach.
        dispositionsByCell.forEach((cell, disposition) -> {
            if (disposition == ExactNaturalTerrainProfileDerivation.ColumnDisposition.WRITE_CANDIDATE
                    && !coveredCells.contains(cell)) {
                throw new IllegalArgumentException("Write-candidate column has no intervention zone");
            }
        });
    }

    /**
     * Root of the zone list alone; it is stored as interventionIntentRootSha256 and hashed again
     * into the receipt root.
     */
    private static String intentRoot(List<InterventionZone> zones) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", INTENT_SCHEMA);
        writeZones(digest, zones);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Key/value pairs are written in a fixed order, so reordering, renaming or adding a field
     * changes every receipt root. The zone list enters both through its intent root and in full
     * through writeZones.
     */
    private static String canonicalRoot(Receipt receipt) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SCHEMA);
        field(digest, "status", receipt.status().name());
        // The flags are hashed as the constant 0, matching runtimeEligible and
        // authorizesMaterialization, which return false.
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "exact_terrain_derivation_intent_root_sha256",
                receipt.exactTerrainDerivationIntentRootSha256());
        field(digest, "planning_basis_root_sha256", receipt.planningBasisRootSha256());
        field(digest, "coarse_survey_receipt_root_sha256", receipt.coarseSurveyReceiptRootSha256());
        field(digest, "exact_source_descriptor_root_sha256", receipt.exactSourceDescriptorRootSha256());
        field(digest, "exact_read_closure_root_sha256", receipt.exactReadClosureRootSha256());
        field(digest, "exact_feature_policy_root_sha256", receipt.exactFeaturePolicyRootSha256());
        field(digest, "exact_patch_root_sha256", receipt.exactPatchRootSha256());
        field(digest, "natural_terrain_profile_root_sha256", receipt.naturalTerrainProfileRootSha256());
        field(digest, "profile_derivation_root_sha256", receipt.profileDerivationRootSha256());
        field(digest, "feature_classification_root_sha256", receipt.featureClassificationRootSha256());
        field(digest, "intervention_intent_root_sha256", receipt.interventionIntentRootSha256());
        field(digest, "terrace_terrain_snapshot_root_sha256", receipt.terraceTerrainSnapshotRootSha256());
        writeZones(digest, receipt.interventionIntent());
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void writeZones(MessageDigest digest, List<InterventionZone> zones) {
        // The count goes first, then nine fields per zone in list order, which the receipt holds
        // sorted.
        field(digest, "intervention_zone_count", zones.size());
        for (InterventionZone zone : zones) {
            field(digest, "zone_id", zone.id());
            field(digest, "zone_owner_id", zone.ownerId());
            field(digest, "zone_semantic", zone.semantic().name());
            field(digest, "zone_min_x", zone.box().minX());
            field(digest, "zone_min_y", zone.box().minY());
            field(digest, "zone_min_z", zone.box().minZ());
            field(digest, "zone_max_x", zone.box().maxX());
            field(digest, "zone_max_y", zone.box().maxY());
            field(digest, "zone_max_z", zone.box().maxZ());
        }
    }

    /**
     * Returns the value unchanged; a null value, more than 256 characters or a pattern mismatch
     * throws with the label in the message.
     */
    private static String requireDtcIdentifier(String value, String label) {
        if (value == null || value.length() > MAX_IDENTIFIER_LENGTH
                || !value.matches(DTC_IDENTIFIER_PATTERN)) {
            throw new IllegalArgumentException(label + " ID is not a canonical DTC identifier");
        }
        return value;
    }

    /**
     * Accepts only 64 lowercase hex digits, the form HexFormat.of() produces for a 32-byte SHA-256
     * digest; uppercase hex is rejected.
     */
    private static String requireRoot(String value, String label) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " root is not canonical SHA-256");
        }
        return value;
    }

    /**
     * Writes the key, then the value, through ExactTerrainSourceDescriptor.put.
     */
    private static void field(MessageDigest digest, String key, String value) {
        ExactTerrainSourceDescriptor.put(digest, key);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * Overload for counts and box coordinates, which writeZones passes as int.
     */
    private static void field(MessageDigest digest, String key, int value) {
        ExactTerrainSourceDescriptor.put(digest, key);
        ExactTerrainSourceDescriptor.put(digest, value);
    }
}
