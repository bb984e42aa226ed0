/*
 * Builds an immutable, digest-identified receipt that ties each terraced building demand to a
 * pinned catalog snapshot, that snapshot's generation receipt, an adapted metadata profile and a
 * bound native asset variant. resolve first checks that the catalog and native asset roots in the
 * planning basis, the generation descriptor, the snapshot and the native catalog all agree. It
 * then resolves one CatalogBuildingEvidence per distinct building ID, wraps each demand in a
 * DemandBinding and selects the primary trader binding. Each evidence object and the receipt are
 * hashed through HashWriter, a length-framed SHA-256 encoder. The receipt root folds in every
 * evidence root, so a change to any hashed building field changes the top-level root.
 */
package com.ixnovik.cities.city.terrace.model;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogGenerationDescriptor;
import com.ixnovik.cities.catalog.CatalogGenerationSet.GenerationReceipt;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.StructurePartDescriptor;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog.BoundVariantReceipt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/**
 * Binds terraced building demand to the exact world catalog, catalog generation,
 * and native asset evidence. The PRIMARY_TRADER target is an ordinary demanded
 * catalog building.
 */
public final class TerracedCatalogDemandReceipt {
    /**
     * SCHEMA and REVISION are the first two fields the HashWriter constructor feeds into the
     * receipt root, so changing either one changes every receipt root.
     */
    public static final String SCHEMA = "dtc-cities:terraced-catalog-demand-receipt:v1";
    public static final int REVISION = 1;

    /**
     * Work bounds enforced by canonicalExactCopy. MAX_CATALOG_BUILDINGS caps both the snapshot's
     * definitions and the planning basis's demands, and the part bound applies per demanded
     * building; a longer list makes resolve throw.
     */
    private static final int MAX_CATALOG_BUILDINGS = 4_096;
    private static final int MAX_STRUCTURE_PARTS_PER_BUILDING = 4_096;
    /**
     * Accepts only 64 lowercase hex characters, which is the form HashWriter.finish produces
     * through HexFormat.of(). An uppercase or shorter digest is rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Extra location role that the primary trader profile must allow, in addition to
     * PRIMARY_TRADER_OUTPOST.
     */
    private static final CityBuildingMetadataAdapter.LocationRole TRADER_TOWN =
            new CityBuildingMetadataAdapter.LocationRole("TRADER_TOWN");

    private final TerracedCityPlanningBasis planningBasis;
    private final GenerationReceipt catalogGenerationReceipt;
    private final CatalogSnapshot catalogSnapshot;
    /**
     * One entry per distinct demanded building, sorted by building ID, so two demands for the same
     * building add only one entry here.
     */
    private final List<CatalogBuildingEvidence> catalogBuildings;
    /**
     * One binding per demand, sorted by demand ID; requireDemand scans this list.
     */
    private final List<DemandBinding> demandBindings;
    private final DemandBinding primaryTraderBinding;
    /**
     * Computed once in the constructor from every other field, so it identifies the whole receipt.
     */
    private final String rootSha256;

    /**
     * Reached only from resolve, after every identity and join check has passed. List.copyOf gives
     * lists that cannot be modified, so the root computed here stays consistent with the
     * accessors.
     */
    private TerracedCatalogDemandReceipt(
            TerracedCityPlanningBasis planningBasis,
            GenerationReceipt catalogGenerationReceipt,
            CatalogSnapshot catalogSnapshot,
            List<CatalogBuildingEvidence> catalogBuildings,
            List<DemandBinding> demandBindings,
            DemandBinding primaryTraderBinding
    ) {
        this.planningBasis = Objects.requireNonNull(planningBasis, "planning basis");
        this.catalogGenerationReceipt = Objects.requireNonNull(
                catalogGenerationReceipt,
                "catalog generation receipt"
        );
        this.catalogSnapshot = Objects.requireNonNull(catalogSnapshot, "catalog snapshot");
        this.catalogBuildings = List.copyOf(catalogBuildings);
        this.demandBindings = List.copyOf(demandBindings);
        this.primaryTraderBinding = Objects.requireNonNull(
                primaryTraderBinding,
                "PRIMARY_TRADER demand binding"
        );

        // Must stay last, because calculateRoot reads every field assigned above; moving it
        // earlier would hash nulls or throw.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Resolves every demanded building against the exact catalog snapshot, its
     * generation receipt, adapted catalog profiles and bound native variants.
     * Any mismatch fails before a receipt can exist.
     */
    public static TerracedCatalogDemandReceipt resolve(
            TerracedCityPlanningBasis planningBasis,
            GenerationReceipt catalogGenerationReceipt,
            CatalogSnapshot catalogSnapshot,
            NativeAssetCatalog nativeAssetCatalog
    ) {
        // Null arguments fail here with a named NullPointerException, before any catalog work.
        TerracedCityPlanningBasis basis = Objects.requireNonNull(planningBasis, "planning basis");
        GenerationReceipt generation = Objects.requireNonNull(
                catalogGenerationReceipt,
                "catalog generation receipt"
        );
        NativeAssetCatalog nativeCatalog = Objects.requireNonNull(
                nativeAssetCatalog,
                "bound native asset catalog"
        );

        // All later lookups use the snapshot returned by requireExactSnapshot rather than the
        // argument itself. The receipt stores that returned snapshot.
        CatalogSnapshot exactSnapshot = generation.requireExactSnapshot(
                Objects.requireNonNull(catalogSnapshot, "world-bound catalog snapshot")
        );
        // Pin checks run before indexing or adapting, so a mismatched catalog or native generation
        // fails before any building is looked up.
        requireCatalogIdentity(basis, generation, exactSnapshot);
        requireNativeIdentity(basis, exactSnapshot, nativeCatalog);

        // canonicalExactCopy sorts definitions by their ID string and rejects repeated ID strings.
        // indexDefinitions then keys them by ResourceLocation, rejecting duplicates again at that
        // level.
        Map<ResourceLocation, BuildingDefinition> buildings = indexDefinitions(canonicalExactCopy(
                exactSnapshot.buildings(),
                MAX_CATALOG_BUILDINGS,
                "catalog building definitions",
                definition -> definition.id().toString()
        ));
        // Profiles are keyed by the same ResourceLocation as the definitions; resolveBuilding
        // requires both maps to contain each demanded ID.
        Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles =
                CityBuildingMetadataAdapter.adapt(exactSnapshot, nativeCatalog);

        // Demands are sorted by demand ID, and any repeated demand ID makes canonicalExactCopy
        // throw, so each demand ID appears at most once.
        List<TerracedCityPlanningBasis.BuildingDemand> demands = canonicalExactCopy(
                basis.buildingDemands(),
                MAX_CATALOG_BUILDINGS,
                "terraced building demands",
                TerracedCityPlanningBasis.BuildingDemand::id
        );
        // An empty demand list is rejected, so a receipt always has at least one binding and one
        // evidence entry.
        require(!demands.isEmpty(), "Terraced building-demand closure is empty");

        // Several demands may name the same building. computeIfAbsent resolves each building ID
        // once and reuses that evidence. For example, two demands for one building share a single
        // CatalogBuildingEvidence, yielding one catalogBuildings entry and two bindings. An
        // exception from resolveBuilding propagates out of resolve.
        Map<String, CatalogBuildingEvidence> evidenceByBuilding = new HashMap<>();
        List<DemandBinding> bindings = new ArrayList<>(demands.size());
        for (TerracedCityPlanningBasis.BuildingDemand demand : demands) {
            CatalogBuildingEvidence evidence = evidenceByBuilding.computeIfAbsent(
                    demand.buildingId(),
                    ignored -> resolveBuilding(
                            demand.buildingId(),
                            generation,
                            exactSnapshot,
                            buildings,
                            profiles,
                            nativeCatalog
                    )
            );
            // Fails with the demand ID in the message before DemandBinding's own constructor
            // repeats this multibuilding check together with the building ID check.
            require(
                    demand.multibuildingId().equals(evidence.multibuildingId()),
                    "Building demand multibuilding differs from exact catalog/native evidence: "
                            + demand.id()
            );
            bindings.add(new DemandBinding(demand, evidence));
        }

        // HashMap iteration order is unspecified, so the evidence is sorted by building ID to keep
        // catalogBuildings, and therefore the root, deterministic.
        List<CatalogBuildingEvidence> orderedEvidence = evidenceByBuilding.values()
                .stream()
                .sorted(Comparator.comparing(CatalogBuildingEvidence::buildingId))
                .toList();

        // The demands were already sorted by the same key (BuildingDemand::id equals demandId), so
        // this sort keeps the hashed binding order fixed.
        bindings.sort(Comparator.comparing(DemandBinding::demandId));
        // The loop above adds exactly one binding per demand, so this holds for the code shown.
        require(
                bindings.size() == demands.size(),
                "Terraced building-demand binding closure differs in size"
        );

        // The primary trader is found by demand ID among the bindings; if no binding matches, an
        // IllegalArgumentException is thrown.
        String primaryTraderDemandId = basis.primaryTrader().buildingDemandId();
        DemandBinding primaryTrader = bindings.stream()
                .filter(binding -> binding.demandId().equals(primaryTraderDemandId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "PRIMARY_TRADER target is absent from the exact demand closure"
                ));
        // The primary trader's building must also carry trader metadata, so a demand naming an
        // ordinary non-trader building fails here.
        requirePrimaryTraderProfile(primaryTrader.catalogBuilding().profile());

        return new TerracedCatalogDemandReceipt(
                basis,
                generation,
                exactSnapshot,
                orderedEvidence,
                bindings,
                primaryTrader
        );
    }

    public TerracedCityPlanningBasis planningBasis() {
        return planningBasis;
    }

    public GenerationReceipt catalogGenerationReceipt() {
        return catalogGenerationReceipt;
    }

    public CatalogSnapshot catalogSnapshot() {
        return catalogSnapshot;
    }

    public List<CatalogBuildingEvidence> catalogBuildings() {
        return catalogBuildings;
    }

    public List<DemandBinding> demandBindings() {
        return demandBindings;
    }

    public DemandBinding primaryTraderBinding() {
        return primaryTraderBinding;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This constant's name is hashed into the root as the stage field.
     */
    public Stage stage() {
        return Stage.CATALOG_DEMAND_RECEIPT;
    }

    /**
     * Always false; calculateRoot writes the same literal into the digest as runtime_eligible.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Always false; calculateRoot writes the same literal into the digest as
     * authorizes_materialization.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Linear scan of the sorted bindings. A missing ID throws IllegalArgumentException, and a null
     * ID throws NullPointerException.
     */
    public DemandBinding requireDemand(String buildingDemandId) {
        String expected = Objects.requireNonNull(buildingDemandId, "demand ID");
        return demandBindings.stream()
                .filter(binding -> binding.demandId().equals(expected))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Demand is absent from catalog receipt: " + expected
                ));
    }

    /**
     * Compares the generation descriptor with the world catalog pin on catalog ID, revision and
     * root, and with the planning-basis catalog pin on revision and root. It then requires the
     * snapshot signature to equal the descriptor root. Together these force the world pin root,
     * basis pin root, descriptor root and snapshot signature to be one value.
     */
    private static void requireCatalogIdentity(
            TerracedCityPlanningBasis basis,
            GenerationReceipt generation,
            CatalogSnapshot exactSnapshot
    ) {
        CatalogGenerationDescriptor descriptor = generation.descriptor();
        TerracedWorldPinIdentity.WorldCatalogPinBinding worldCatalog =
                basis.worldPinIdentity().worldCatalogPin();

        require(
                descriptor.catalogId().equals(worldCatalog.catalogId())
                        && descriptor.revision() == worldCatalog.revision()
                        && descriptor.rootSha256().equals(worldCatalog.rootSha256()),
                "Catalog receipt differs from the world catalog pin"
        );
        // The basis pin's generation number is compared against the descriptor's revision, so both
        // must count catalog generations in the same way.
        require(
                descriptor.revision() == basis.catalogPin().generation()
                        && descriptor.rootSha256().equals(basis.catalogPin().rootSha256()),
                "Catalog receipt differs from the terraced planning-basis pin"
        );
        require(
                exactSnapshot.signature().equals(descriptor.rootSha256()),
                "Exact catalog snapshot differs from its generation root"
        );
    }

    /**
     * Requires the basis catalog pin root to equal both the snapshot signature and the root the
     * native catalog is bound to. It also requires the native catalog's asset root to equal the
     * world pin's native asset root. calculateRoot later hashes that world pin value as the native
     * asset root.
     */
    private static void requireNativeIdentity(
            TerracedCityPlanningBasis basis,
            CatalogSnapshot exactSnapshot,
            NativeAssetCatalog nativeAssetCatalog
    ) {
        String expectedCatalogRoot = basis.catalogPin().rootSha256();
        require(
                expectedCatalogRoot.equals(exactSnapshot.signature())
                        && expectedCatalogRoot.equals(nativeAssetCatalog.boundCatalogRootSha256()),
                "Native asset generation differs from the pinned catalog root"
        );
        require(
                basis.worldPinIdentity().nativeAssets().rootSha256()
                        .equals(nativeAssetCatalog.assetRootSha256()),
                "Native asset generation root differs from the world pin"
        );
    }

    /**
     * A profile passes only when four conditions all hold: its category value is exactly TRADER,
     * it has a trader main anchor, and it allows both the TRADER_TOWN and PRIMARY_TRADER_OUTPOST
     * roles.
     */
    private static void requirePrimaryTraderProfile(
            CityBuildingMetadataAdapter.Profile profile
    ) {
        Objects.requireNonNull(profile, "PRIMARY_TRADER profile");
        require(
                "TRADER".equals(profile.category().value())
                        && profile.traderMain().isPresent()
                        && profile.allows(TRADER_TOWN)
                        && profile.allows(CityBuildingMetadataAdapter.LocationRole.PRIMARY_TRADER_OUTPOST),
                "PRIMARY_TRADER target lacks exact trader catalog metadata or roles"
        );
    }

    /**
     * Joins one demanded building ID to its definition, profile, bound native variant, the
     * generation's definition digest and its canonical structure parts. The
     * CatalogBuildingEvidence constructor then cross-checks the catalog and native sides.
     */
    private static CatalogBuildingEvidence resolveBuilding(
            String buildingId,
            GenerationReceipt generation,
            CatalogSnapshot exactSnapshot,
            Map<ResourceLocation, BuildingDefinition> buildings,
            Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles,
            NativeAssetCatalog nativeAssetCatalog
    ) {
        // The ID must parse and print back to the same text. Otherwise map lookups by
        // ResourceLocation could match a building under a spelling that differs from the demand's.
        ResourceLocation id = parseExactIdentifier(buildingId, "building demand");

        BuildingDefinition definition = buildings.get(id);
        CityBuildingMetadataAdapter.Profile profile = profiles.get(id);
        // A building present in only one of the definition and profile maps is treated as absent.
        require(
                definition != null && profile != null,
                "Building demand is absent from exact catalog metadata: " + buildingId
        );

        // The native variant is looked up by the raw demand string, which the line above has
        // already confirmed is canonical.
        BoundVariantReceipt variant = nativeAssetCatalog.requireBoundVariant(buildingId);
        String definitionSha256 = generation.requireBuildingDefinitionSha256(id);
        // Each building's parts are sorted and validated independently against the per-building
        // part bound.
        List<StructurePartDescriptor> parts = canonicalParts(definition.structureParts());

        return new CatalogBuildingEvidence(
                generation.descriptor().revision(),
                exactSnapshot.signature(),
                nativeAssetCatalog.assetRootSha256(),
                definitionSha256,
                parts,
                profile,
                variant
        );
    }

    /**
     * Map.put returns the previous value for a key, so a non-null result means two definitions
     * share a ResourceLocation. LinkedHashMap keeps the sorted input order, and the returned view
     * cannot be modified.
     */
    private static Map<ResourceLocation, BuildingDefinition> indexDefinitions(
            List<BuildingDefinition> definitions
    ) {
        LinkedHashMap<ResourceLocation, BuildingDefinition> result = new LinkedHashMap<>();
        for (BuildingDefinition definition : definitions) {
            require(
                    result.put(definition.id(), definition) == null,
                    "Exact catalog contains a duplicate building definition: " + definition.id()
            );
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Sorts parts by a key made of the zero-padded index, a NUL character and the bundle path. For
     * example, index 7 with path a gives "0000000007\0a", which sorts before index 12. Ten digits
     * make string order match numeric order for every non-negative int.
     */
    private static List<StructurePartDescriptor> canonicalParts(
            List<StructurePartDescriptor> parts
    ) {
        List<StructurePartDescriptor> canonical = canonicalExactCopy(
                parts,
                MAX_STRUCTURE_PARTS_PER_BUILDING,
                "catalog structure-part descriptors",
                part -> String.format(
                        Locale.ROOT,
                        "%010d\0%s",
                        part.index(),
                        part.bundlePath()
                )
        );
        // A demanded building must have at least one structure part.
        require(!canonical.isEmpty(), "Demanded catalog building has no structure parts");

        // TreeSet.add returns false on a repeat, so two parts sharing an index, or sharing a
        // bundle path, fail even though their combined sort key differs. A null path formats as
        // the text null in the sort key, so it passes the sort and is rejected here instead.
        Set<Integer> indexes = new TreeSet<>();
        Set<String> bundlePaths = new TreeSet<>();
        for (StructurePartDescriptor part : canonical) {
            require(
                    part.index() >= 0
                            && part.bundlePath() != null
                            && !part.bundlePath().isBlank()
                            && SHA256.matcher(part.sha256()).matches()
                            && indexes.add(part.index())
                            && bundlePaths.add(part.bundlePath()),
                    "Catalog structure-part metadata is invalid or duplicated"
            );
        }
        return canonical;
    }

    /**
     * Writes fields in a fixed order: stage flags, planning basis root, generation identity,
     * native asset root, then each evidence entry and each binding, each preceded by its count.
     * The primary trader's demand ID and its evidence root come last. Reordering any write changes
     * every root.
     */
    private String calculateRoot() {
        HashWriter writer = new HashWriter(SCHEMA, REVISION);
        writer.text("stage", stage().name());
        writer.booleanValue("runtime_eligible", false);
        writer.booleanValue("authorizes_materialization", false);

        writer.text("planning_basis_root_sha256", planningBasis.rootSha256());
        CatalogGenerationDescriptor generation = catalogGenerationReceipt.descriptor();
        writer.text("catalog_registry_sha256", catalogGenerationReceipt.registrySha256());
        writer.text("catalog_id", generation.catalogId());
        writer.intValue("catalog_generation", generation.revision());
        writer.text("catalog_root_sha256", generation.rootSha256());
        // The parent root may be absent; optionalText writes a presence flag first, so an absent
        // parent and a present one hash differently.
        writer.optionalText("catalog_parent_root_sha256", generation.parentRootSha256());
        writer.text(
                "catalog_generation_metadata_sha256",
                generation.generationMetadataSha256()
        );
        writer.text("catalog_index_sha256", catalogGenerationReceipt.indexSha256());
        // Uses the world pin's native root, which requireNativeIdentity has already forced equal
        // to the native catalog's asset root.
        writer.text(
                "native_asset_generation_root_sha256",
                planningBasis.worldPinIdentity().nativeAssets().rootSha256()
        );

        writer.intValue("catalog_building_evidence_count", catalogBuildings.size());
        // Each entry contributes only its building ID and its own root, so every profile and
        // variant field reaches this digest through that nested root.
        catalogBuildings.forEach(evidence -> evidence.appendTo(writer));
        writer.intValue("demand_binding_count", demandBindings.size());
        demandBindings.forEach(binding -> binding.appendTo(writer));
        writer.text("primary_trader_demand_id", primaryTraderBinding.demandId());
        writer.text(
                "primary_trader_catalog_building_root_sha256",
                primaryTraderBinding.catalogBuilding().rootSha256()
        );
        return writer.finish();
    }

    /**
     * Copies exactly size() elements through the iterator, failing if the iterator yields fewer or
     * more, and rejects null members. It then sorts by key and requires strictly increasing keys.
     * For example, keys b, a, b sort to a, b, b, and the second b is not greater than b, so the
     * copy fails as a duplicate.
     */
    private static <T> List<T> canonicalExactCopy(
            List<T> values,
            int maxSize,
            String description,
            Function<T, String> keyFunction
    ) {
        Objects.requireNonNull(values, description);
        int size = values.size();
        require(
                size >= 0 && size <= maxSize,
                description + " exceeds its defensive work bound"
        );
        ArrayList<T> copy = new ArrayList<>(size);
        Iterator<T> iterator = values.iterator();
        for (int index = 0; index < size; index++) {
            require(iterator.hasNext(), description + " iterator ended before its declared size");
            copy.add(Objects.requireNonNull(iterator.next(), description + " member"));
        }
        require(!iterator.hasNext(), description + " iterator exceeds its declared size");
        // This sort runs before the null-key check below, so the strict comparison loop only sees
        // sorted keys.
        copy.sort(Comparator.comparing(keyFunction));

        String previous = null;
        for (T value : copy) {
            String key = Objects.requireNonNull(keyFunction.apply(value), description + " key");
            require(
                    previous == null || previous.compareTo(key) < 0,
                    description + " contains a duplicate or non-unique canonical key: " + key
            );
            previous = key;
        }
        return List.copyOf(copy);
    }

    /**
     * Any RuntimeException thrown inside the try is rethrown as an invalid-ID
     * IllegalArgumentException that keeps the original as its cause; this includes the
     * non-canonical failure from require. For example, "house" parses with the default minecraft
     * namespace and prints as minecraft:house, so it fails the round trip.
     */
    private static ResourceLocation parseExactIdentifier(String value, String description) {
        try {
            ResourceLocation identifier = ResourceLocation.parse(value);
            require(
                    identifier.toString().equals(value),
                    description + " ID is not canonical: " + value
            );
            return identifier;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                    description + " ID is invalid: " + value,
                    exception
            );
        }
    }

    /**
     * Every validation failure in this class that goes through require surfaces as an
     * IllegalArgumentException carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Has a single constant, whose name is written into the receipt root as the stage field.
     */
    public enum Stage {
        CATALOG_DEMAND_RECEIPT
    }

    /**
     * Complete per-building join between catalog generation metadata, catalog
     * structure descriptors, the adapted catalog profile and the bound native
     * variant receipt.
     */
    public static final class CatalogBuildingEvidence {
        /**
         * Taken from the generation descriptor's revision and required to be positive.
         */
        private final int catalogGeneration;
        private final String catalogRootSha256;
        private final String nativeAssetRootSha256;
        private final String catalogBuildingDefinitionSha256;
        private final List<StructurePartDescriptor> catalogStructureParts;
        private final CityBuildingMetadataAdapter.Profile profile;
        private final BoundVariantReceipt nativeVariant;
        /**
         * Digest over every field below, computed only after validateExactJoin passes.
         */
        private final String rootSha256;

        /**
         * Checks digest formats, copies the parts, validates the catalog and native join, and only
         * then computes the root. A mismatched pairing therefore never gets a root.
         */
        private CatalogBuildingEvidence(
                int catalogGeneration,
                String catalogRootSha256,
                String nativeAssetRootSha256,
                String catalogBuildingDefinitionSha256,
                List<StructurePartDescriptor> catalogStructureParts,
                CityBuildingMetadataAdapter.Profile profile,
                BoundVariantReceipt nativeVariant
        ) {
            require(catalogGeneration > 0, "Catalog generation must be positive");
            this.catalogGeneration = catalogGeneration;
            this.catalogRootSha256 = requireSha256(catalogRootSha256, "catalog root");
            this.nativeAssetRootSha256 = requireSha256(
                    nativeAssetRootSha256,
                    "native asset generation root"
            );
            this.catalogBuildingDefinitionSha256 = requireSha256(
                    catalogBuildingDefinitionSha256,
                    "catalog building-definition digest"
            );
            this.catalogStructureParts = List.copyOf(catalogStructureParts);
            this.profile = Objects.requireNonNull(profile, "exact catalog building profile");
            this.nativeVariant = Objects.requireNonNull(
                    nativeVariant,
                    "exact bound native variant receipt"
            );
            validateExactJoin();
            this.rootSha256 = calculateRoot();
        }

        /**
         * Building ID, multibuilding ID, dimensions and tile grid all come from the profile's
         * native footprint; validateExactJoin checks each one against the native entry.
         */
        public String buildingId() {
            return profile.id().toString();
        }

        public int catalogGeneration() {
            return catalogGeneration;
        }

        public String multibuildingId() {
            return profile.nativeFootprint().multibuildingId().toString();
        }

        public int widthTiles() {
            return profile.nativeFootprint().dimX();
        }

        public int depthTiles() {
            return profile.nativeFootprint().dimZ();
        }

        public List<List<String>> tileBuildings() {
            return profile.nativeFootprint().tileBuildings();
        }

        public String catalogRootSha256() {
            return catalogRootSha256;
        }

        public String nativeAssetRootSha256() {
            return nativeAssetRootSha256;
        }

        public String catalogBuildingDefinitionSha256() {
            return catalogBuildingDefinitionSha256;
        }

        public List<StructurePartDescriptor> catalogStructureParts() {
            return catalogStructureParts;
        }

        public CityBuildingMetadataAdapter.Profile profile() {
            return profile;
        }

        public BoundVariantReceipt nativeVariant() {
            return nativeVariant;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * Requires the variant to have been bound under the same catalog root and native asset
         * root, and to describe the same building, multibuilding, dimensions and tile grid as the
         * profile. It must also list at least one resource.
         */
        private void validateExactJoin() {
            NativeAssetCatalog.Entry nativeEntry = nativeVariant.entry();
            require(
                    catalogRootSha256.equals(nativeVariant.catalogRootSha256()),
                    "Native variant differs from the exact catalog root"
            );
            require(
                    nativeAssetRootSha256.equals(nativeVariant.nativeAssetRootSha256()),
                    "Native variant differs from the exact native asset generation root"
            );
            require(
                    buildingId().equals(nativeEntry.buildingId()),
                    "Catalog profile and native variant building IDs differ"
            );
            require(
                    multibuildingId().equals(nativeEntry.multibuildingId()),
                    "Catalog profile and native variant multibuilding IDs differ"
            );
            require(
                    widthTiles() == nativeEntry.dimX()
                            && depthTiles() == nativeEntry.dimZ(),
                    "Catalog profile and native variant dimensions differ"
            );
            // This is a List.equals comparison, so the order of columns and the order within each
            // column must match, not just the set of tiles.
            require(
                    tileBuildings().equals(nativeEntry.tileBuildings()),
                    "Catalog profile and native variant tile grids differ"
            );
            require(
                    !nativeVariant.resources().isEmpty(),
                    "Native variant has no exact resource evidence"
            );
        }

        /**
         * Uses its own schema string and revision 3, separate from the receipt's, so evidence
         * roots and receipt roots cannot coincide by sharing the same encoded prefix.
         */
        private String calculateRoot() {
            HashWriter writer = new HashWriter(
                    "dtc-cities:terraced-catalog-building-evidence:v3",
                    3
            );
            writer.intValue("catalog_generation", catalogGeneration);
            writer.text("catalog_root_sha256", catalogRootSha256);
            writer.text("native_asset_generation_root_sha256", nativeAssetRootSha256);
            writer.text(
                    "catalog_building_definition_sha256",
                    catalogBuildingDefinitionSha256
            );
            writer.intValue(
                    "catalog_structure_part_count",
                    catalogStructureParts.size()
            );
            // Parts are written in their canonical sorted order, with each index, path and digest
            // in turn.
            for (StructurePartDescriptor part : catalogStructureParts) {
                writer.intValue("catalog_structure_part_index", part.index());
                writer.text(
                        "catalog_structure_part_bundle_path",
                        part.bundlePath()
                );
                writer.text("catalog_structure_part_sha256", part.sha256());
            }
            appendProfile(writer, profile);
            appendNativeVariant(writer, nativeVariant);
            return writer.finish();
        }

        /**
         * Contributes only the building ID and this evidence root to the receipt digest.
         */
        private void appendTo(HashWriter writer) {
            writer.text("catalog_building_id", buildingId());
            writer.text("catalog_building_evidence_root_sha256", rootSha256);
        }
    }

    /**
     * Pairs one planning demand with its building evidence; the constructor rejects a pairing
     * whose building or multibuilding ID differs.
     */
    public static final class DemandBinding {
        private final TerracedCityPlanningBasis.BuildingDemand demand;
        private final CatalogBuildingEvidence catalogBuilding;

        private DemandBinding(
                TerracedCityPlanningBasis.BuildingDemand demand,
                CatalogBuildingEvidence catalogBuilding
        ) {
            this.demand = Objects.requireNonNull(demand, "building demand");
            this.catalogBuilding = Objects.requireNonNull(
                    catalogBuilding,
                    "catalog building evidence"
            );
            require(
                    demand.buildingId().equals(catalogBuilding.buildingId())
                            && demand.multibuildingId()
                            .equals(catalogBuilding.multibuildingId()),
                    "Building demand differs from exact catalog evidence"
            );
        }

        public TerracedCityPlanningBasis.BuildingDemand demand() {
            return demand;
        }

        public String demandId() {
            return demand.id();
        }

        public CatalogBuildingEvidence catalogBuilding() {
            return catalogBuilding;
        }

        /**
         * Hashes the demand's zone pool and placement range together with the evidence root, so
         * two demands for one building still produce distinct entries.
         */
        private void appendTo(HashWriter writer) {
            writer.text("demand_id", demand.id());
            writer.text("demand_zone_pool_id", demand.zonePoolId());
            writer.text("demand_building_id", demand.buildingId());
            writer.text("demand_multibuilding_id", demand.multibuildingId());
            writer.intValue("demand_minimum_placements", demand.minimumPlacements());
            writer.intValue("demand_maximum_placements", demand.maximumPlacements());
            writer.text(
                    "demand_catalog_building_evidence_root_sha256",
                    catalogBuilding.rootSha256()
            );
        }
    }

    /**
     * Hashes every profile field in a fixed order. Unordered collections are sorted before
     * writing, and each optional value is preceded by a presence flag.
     */
    private static void appendProfile(
            HashWriter writer,
            CityBuildingMetadataAdapter.Profile profile
    ) {
        writer.text("building_id", profile.id().toString());
        writer.text("category", profile.category().value());
        writer.text("placement_band", profile.placementBand().value());
        // Sorting by role value makes the digest independent of the role set's iteration order.
        List<String> locationRoles = profile.allowedLocationRoles().stream()
                .map(CityBuildingMetadataAdapter.LocationRole::value)
                .sorted()
                .toList();
        writer.intValue("allowed_location_role_count", locationRoles.size());
        locationRoles.forEach(role -> writer.text("allowed_location_role", role));
        writer.text("cap_group", profile.capGroup().value());
        writer.intValue("cap_limit", profile.capLimit());

        writer.text("multibuilding_id", profile.nativeFootprint().multibuildingId().toString());
        writer.intValue("dimension_x_tiles", profile.nativeFootprint().dimX());
        writer.intValue("dimension_z_tiles", profile.nativeFootprint().dimZ());
        hashPosition(writer, "source_minimum", profile.nativeFootprint().sourceMinimum());
        hashPosition(writer, "source_maximum", profile.nativeFootprint().sourceMaximum());
        List<List<String>> tileColumns = profile.nativeFootprint().tileBuildings();
        writer.intValue("tile_column_count", tileColumns.size());
        // Walks the grid column by column, writing each x and z index beside the tile's building
        // ID. For example, a 2-by-3 grid writes a column count of 2, then for each column a depth
        // of 3 followed by three tile entries.
        for (int x = 0; x < tileColumns.size(); x++) {
            List<String> tileColumn = tileColumns.get(x);
            writer.intValue("tile_column_x", x);
            writer.intValue("tile_column_depth", tileColumn.size());
            for (int z = 0; z < tileColumn.size(); z++) {
                writer.intValue("tile_z", z);
                writer.text("tile_native_building_id", tileColumn.get(z));
            }
        }

        CityBuildingMetadataAdapter.FoundationSpec foundation = profile.foundation();
        writer.text("foundation_type", foundation.type().name());
        // The presence flag is written before any bounds, so absent bounds and present bounds
        // cannot produce the same byte stream.
        writer.booleanValue(
                "foundation_bounds_present",
                foundation.bounds().isPresent()
        );
        foundation.bounds().ifPresent(
                bounds -> hashBounds(writer, "foundation_conservative_bounds", bounds)
        );
        writer.intValue("foundation_maximum_depth", foundation.maximumDepth());
        writer.intValue(
                "foundation_custom_position_count",
                foundation.customPositions().size()
        );
        foundation.customPositions().forEach(
                position -> hashPosition(writer, "foundation_custom_position", position)
        );

        CityBuildingMetadataAdapter.BasementScan basement = profile.basementScan();
        writer.intValue("basement_scan_schema_version", basement.schemaVersion());
        writer.booleanValue("basement_scan_completed", basement.completed());
        writer.text("basement_status", basement.status().name());
        writer.booleanValue("basement_present", basement.hasBasement());
        writer.booleanValue(
                "basement_bounds_present",
                basement.bounds().isPresent()
        );
        basement.bounds().ifPresent(
                bounds -> hashBounds(writer, "basement_conservative_bounds", bounds)
        );
        writer.intValue("basement_minimum_y", basement.minimumY());
        writer.intValue("basement_maximum_y", basement.maximumY());
        writer.booleanValue("basement_accessible", basement.accessible());
        writer.intValue(
                "basement_entrance_position_count",
                basement.entrancePositions().size()
        );
        basement.entrancePositions().forEach(
                position -> hashPosition(writer, "basement_entrance_position", position)
        );
        writer.intValue("basement_block_count", basement.blockCount());
        writer.intValue("basement_room_count", basement.roomCount());
        // Double.toHexString gives an exact text form of the double, for example 0.5 becomes
        // 0x1.0p-1, so no decimal rounding affects the digest.
        writer.text(
                "basement_confidence_hex",
                Double.toHexString(basement.confidence())
        );
        writer.intValue(
                "basement_review_issue_count",
                basement.reviewIssues().size()
        );
        basement.reviewIssues().forEach(
                issue -> writer.text("basement_review_issue", issue)
        );
        writer.text("basement_content_sha256", basement.contentHash());

        // Entrances are written in list order, each preceded by the list count.
        writer.intValue("entrance_count", profile.entrances().size());
        profile.entrances().forEach(entrance -> appendEntrance(writer, entrance));
        writer.text(
                "primary_entrance_anchor_id",
                profile.primaryEntrance().anchorId()
        );
        writer.intValue(
                "road_frontage_count",
                profile.roadFrontages().size()
        );
        // Frontages are written in the iteration order of the profile's frontage map.
        profile.roadFrontages().values().forEach(
                frontage -> appendRoadFrontage(writer, frontage)
        );
        writer.text(
                "primary_road_frontage_id",
                profile.roadFrontage().connectorId()
        );
        writer.booleanValue(
                "trader_anchor_present",
                profile.traderMain().isPresent()
        );
        // Trader fields are written only when the anchor exists, following the presence flag
        // above.
        profile.traderMain().ifPresent(anchor -> appendTrader(writer, anchor));
    }

    private static void appendEntrance(
            HashWriter writer,
            CityBuildingMetadataAdapter.Entrance entrance
    ) {
        writer.text("entrance_anchor_id", entrance.anchorId());
        writer.text("entrance_facing", entrance.facing().name());
        hashPosition(writer, "entrance_position", entrance.position());
        writer.text("entrance_road_frontage_id", entrance.roadFrontageId());
        writer.booleanValue("entrance_primary", entrance.primary());
        writer.intValue("entrance_required_free_width", entrance.requiredFreeWidth());
        writer.intValue("entrance_required_free_height", entrance.requiredFreeHeight());
    }

    /**
     * Allowed rotations are sorted by enum constant name before hashing, so their collection order
     * does not change the digest.
     */
    private static void appendRoadFrontage(
            HashWriter writer,
            CityBuildingMetadataAdapter.RoadFrontage frontage
    ) {
        writer.text("frontage_connector_id", frontage.connectorId());
        writer.text("frontage_side", frontage.side().name());
        hashPosition(writer, "frontage_position", frontage.position());
        writer.text("frontage_connection_category", frontage.connectionCategory());
        writer.intValue("frontage_connector_width", frontage.connectorWidth());
        writer.text(
                "frontage_required_road_profile",
                frontage.requiredRoadProfile().toString()
        );
        writer.intValue("frontage_required_lot_width", frontage.requiredLotWidth());
        writer.intValue("frontage_distance_to_road_edge", frontage.distanceToRoadEdge());
        writer.intValue("frontage_road_surface_y", frontage.roadSurfaceY());
        List<CityBuildingMetadataAdapter.Direction> allowedRotations =
                frontage.allowedRotations().stream()
                        .sorted(Comparator.comparing(Enum::name))
                        .toList();
        writer.intValue("frontage_allowed_rotation_count", allowedRotations.size());
        allowedRotations.forEach(
                rotation -> writer.text("frontage_allowed_rotation", rotation.name())
        );
    }

    private static void appendTrader(
            HashWriter writer,
            CityBuildingMetadataAdapter.TraderAnchor trader
    ) {
        writer.text("trader_anchor_id", trader.anchorId());
        hashPosition(writer, "trader_position", trader.position());
        writer.text("trader_role", trader.role().value());
    }

    /**
     * Writes the three coordinates under the prefix with _x, _y and _z suffixes, so one prefix can
     * be reused for several positions without name collisions.
     */
    private static void hashPosition(
            HashWriter writer,
            String prefix,
            CityBuildingMetadataAdapter.LocalPosition position
    ) {
        writer.intValue(prefix + "_x", position.x());
        writer.intValue(prefix + "_y", position.y());
        writer.intValue(prefix + "_z", position.z());
    }

    /**
     * Writes the minimum corner, then the maximum corner, using suffixed prefixes.
     */
    private static void hashBounds(
            HashWriter writer,
            String prefix,
            CityBuildingMetadataAdapter.LocalBounds bounds
    ) {
        hashPosition(writer, prefix + "_minimum", bounds.minimum());
        hashPosition(writer, prefix + "_maximum", bounds.maximum());
    }

    /**
     * Required mod IDs are sorted before hashing; resources are written in the variant's list
     * order, each with its registry type, ID and digest.
     */
    private static void appendNativeVariant(
            HashWriter writer,
            BoundVariantReceipt nativeVariant
    ) {
        writer.text("native_variant_sha256", nativeVariant.nativeVariantSha256());
        writer.text(
                "native_resource_closure_root_sha256",
                nativeVariant.resourceClosureRootSha256()
        );
        writer.text(
                "native_resource_list_root_sha256",
                nativeVariant.resourceListRootSha256()
        );
        writer.text(
                "native_rights_authorization_id",
                nativeVariant.rightsAuthorizationId()
        );
        List<String> requiredMods = nativeVariant.requiredRuntimeModIds().stream()
                .sorted()
                .toList();
        writer.intValue("native_required_runtime_mod_count", requiredMods.size());
        requiredMods.forEach(
                modId -> writer.text("native_required_runtime_mod_id", modId)
        );
        writer.intValue("native_resource_count", nativeVariant.resources().size());
        nativeVariant.resources().forEach(resource -> {
            writer.text("native_resource_registry_type", resource.registryType());
            writer.text("native_resource_id", resource.resourceId().toString());
            writer.text("native_resource_sha256", resource.sha256());
        });
    }

    /**
     * Rejects null or non-canonical digests and returns the value unchanged so it can be assigned
     * inline.
     */
    private static String requireSha256(String value, String description) {
        require(
                value != null && SHA256.matcher(value).matches(),
                description + " is not a canonical lowercase SHA-256 digest"
        );
        return value;
    }

    /**
     * Streams typed, length-framed fields into one SHA-256 digest. Field names are framed as type
     * 1, 3 or 4 for text, integer and boolean fields, and text values as type 2. Length framing
     * keeps concatenations apart: a then bc hashes differently from ab then c.
     */
    private static final class HashWriter {
        private final MessageDigest digest;

        /**
         * The schema and revision are always the first two fields, so digests under different
         * schemas start from different encoded prefixes.
         */
        private HashWriter(String schema, int revision) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
            }
            text("schema", schema);
            intValue("revision", revision);
        }

        /**
         * A null value throws NullPointerException with the field name as its message.
         */
        private void text(String name, String value) {
            frame((byte) 1, name.getBytes(StandardCharsets.UTF_8));
            frame(
                    (byte) 2,
                    Objects.requireNonNull(value, name).getBytes(StandardCharsets.UTF_8)
            );
        }

        /**
         * Writes name_present first, then the text only if it is non-null.
         */
        private void optionalText(String name, String value) {
            booleanValue(name + "_present", value != null);
            if (value != null) {
                text(name, value);
            }
        }

        /**
         * Writes the four bytes of the value big-endian with no length prefix, because the width
         * is fixed; for example, 258 becomes 00 00 01 02.
         */
        private void intValue(String name, int value) {
            frame((byte) 3, name.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }

        /**
         * A single byte, 1 for true and 0 for false, follows the framed name.
         */
        private void booleanValue(String name, boolean value) {
            frame((byte) 4, name.getBytes(StandardCharsets.UTF_8));
            digest.update(value ? (byte) 1 : (byte) 0);
        }

        /**
         * MessageDigest.digest resets the digest, so each writer produces one root. HexFormat.of()
         * yields 64 lowercase hex characters, matching the SHA256 pattern.
         */
        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Writes the type byte, the four-byte big-endian length, then the bytes themselves.
         */
        private void frame(byte type, byte[] bytes) {
            digest.update(type);
            int length = bytes.length;
            digest.update((byte) (length >>> 24));
            digest.update((byte) (length >>> 16));
            digest.update((byte) (length >>> 8));
            digest.update((byte) length);
            digest.update(bytes);
        }
    }
}
