package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * HexFormat.of() formats lowercase with no delimiter, which is the form isSha256 accepts.
     */
    private static final HexFormat HEX = HexFormat.of();

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    record SnapshotDocument(int declaredRegistryCount,
                            List<RegistryDocument> registries,
                            int declaredReferencedRegistryCount,
                            List<String> referencedRegistryIds) {
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            // The short form records no referenced registries: a count of 0 and an empty list.
            this(declaredRegistryCount, registries, 0, List.of());
        }

        SnapshotDocument {
            // List.copyOf gives an unmodifiable copy and throws on null elements. A null list is
            // kept as null rather than replaced with an empty one.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null
                    ? null : List.copyOf(referencedRegistryIds);
        }
    }

    record TagDocument(String tagId, int declaredMemberCount, List<String> orderedMemberIds) {
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    record DataMapDocument(String typeId,
                           boolean mandatorySync,
                           boolean networkCodecPresent,
                           int declaredValueCount,
                           List<DataMapValueDocument> values) {
        DataMapDocument {
            values = values == null ? null : List.copyOf(values);
        }
    }

    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String detail) {
            super(detail);
            this.reason = V9EffectiveWorldgenRegistrySnapshotCompiler.requireFailureReason(reason);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String detail) {
            super(detail);
            this.reason = V9EffectiveWorldgenRegistrySnapshotCompiler.requireFailureReason(reason);
        }

        private static UnknownFailure source(Reason reason, String detail) {
            return new UnknownFailure(reason, detail);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        /**
         * The flag separates input that is provably malformed (false) from input whose validity
         * could not be determined (true).
         */
        private final boolean unknown;

        private CanonicalProblem(Reason reason, boolean unknown, String detail) {
            super(detail);
            this.reason = V9EffectiveWorldgenRegistrySnapshotCompiler.requireFailureReason(reason);
            this.unknown = unknown;
        }

        private static CanonicalProblem invalid(Reason reason, String detail) {
            return new CanonicalProblem(reason, false, detail);
        }

        private static CanonicalProblem unknown(Reason reason, String detail) {
            return new CanonicalProblem(reason, true, detail);
        }
    }

    /**
     * Capture-time budget. Every registry, value, tag, tag member, alias, data map,
     * data-map value, referenced holder registry, lookup and codec call is charged
     * against fixed caps and a fixed modeled memory peak.
     */
    private static final class CaptureBudget {
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;
        private int codecOperationCount;
        private int referencedRegistryCount;
        private long retainedIdentifierChars;
        private long logicalWorkUnits;

        /**
         * Called before opening/storing a registry. Modeled current retained peak is
         * checked after admission and before its owned allocation.
         */
        private void chargeRegistryBeforeRetention() throws UnknownFailure {
            // The count is raised first so that the peak check already includes the item being
            // admitted. If the work charge then fails, the count stays raised. Every
            // charge*BeforeRetention method follows this same order.
            registryCount = increment(registryCount, 1024, "registries");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        /** Called before a value is retained. */
        private void chargeValueBeforeRetention() throws UnknownFailure {
            valueCount = increment(valueCount, 100000, "registry values");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeTagBeforeRetention() throws UnknownFailure {
            tagCount = increment(tagCount, 100000, "resolved tags");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeTagMemberBeforeRetention() throws UnknownFailure {
            tagMemberCount = increment(
                    tagMemberCount, 250000, "resolved tag members");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeAliasBeforeRetention() throws UnknownFailure {
            aliasCount = increment(aliasCount, 100000, "registry aliases");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeDataMapBeforeRetention() throws UnknownFailure {
            dataMapTypeCount = increment(
                    dataMapTypeCount, 32768, "registered data maps");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeDataMapValueBeforeRetention() throws UnknownFailure {
            dataMapValueCount = increment(
                    dataMapValueCount, 250000,
                    "effective data-map values");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeCodecBeforeOperation() throws UnknownFailure {
            codecOperationCount = increment(
                    codecOperationCount, 350000, "registry codec operations");
            chargeWorkBeforeOperation();
        }

        /**
         * Lookups and codec calls charge work but retain nothing, so they skip the modeled peak
         * check. Codec calls are also capped at 350000.
         */
        private void chargeRegistryLookupBeforeOperation() throws UnknownFailure {
            chargeWorkBeforeOperation();
        }

        private void chargeReferencedRegistryBeforeRetention() throws UnknownFailure {
            referencedRegistryCount = increment(
                    referencedRegistryCount, 1024,
                    "codec holder registries");
            chargeWorkBeforeOperation();
            requireModeledPeakBeforeAllocation();
        }

        private void chargeIdentifierBeforeRetention(int characters) throws UnknownFailure {
            if (characters < 1 || characters > 16384) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry identifier exceeds the fixed text cap");
            }
            // The text cap and the projected peak are both checked before anything is committed.
            // The counter is assigned last, so a rejected identifier leaves
            // retainedIdentifierChars unchanged. Example: 40 characters add 80 modeled bytes
            // against the 134217728-byte (128 MiB) peak.
            long updated = Math.addExact(retainedIdentifierChars, characters);
            // Identifier text is modeled at two bytes per character.
            long deltaBytes = Math.multiplyExact(updated - retainedIdentifierChars, 2L);
            if (Math.addExact(modeledOwnedPeakBytes(), deltaBytes)
                    > 134217728L) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry identifier retention exceeds the fixed modeled peak");
            }
            chargeWorkBeforeOperation();
            retainedIdentifierChars = updated;
        }

        private void requireValueCapacityBeforeAllocation(int additionalValues)
                throws UnknownFailure {
            requireRemaining(additionalValues, valueCount, 100000, "registry values");
            // The per-item byte figures here (1024, 96, 160, 320, 224) must stay equal to the
            // weights in modeledOwnedPeakBytes, or projections and admitted totals will disagree.
            requireProjectedModeledPeakBeforeAllocation(
                    additionalValues, 1024L, "registry values");
        }

        private void requireTagMemberCapacityBeforeAllocation(int additionalMembers)
                throws UnknownFailure {
            requireRemaining(
                    additionalMembers, tagMemberCount, 250000,
                    "resolved tag members");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalMembers, 96L, "resolved tag members");
        }

        private void requireAliasCapacityBeforeAllocation(int additionalAliases)
                throws UnknownFailure {
            requireRemaining(additionalAliases, aliasCount, 100000, "registry aliases");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalAliases, 160L, "registry aliases");
        }

        private void requireDataMapCapacityBeforeAllocation(int additionalDataMaps)
                throws UnknownFailure {
            requireRemaining(
                    additionalDataMaps, dataMapTypeCount, 32768,
                    "registered data maps");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalDataMaps, 320L, "registered data maps");
        }

        private void requireDataMapValueCapacityBeforeAllocation(
                int additionalDataMapValues) throws UnknownFailure {
            requireRemaining(
                    additionalDataMapValues, dataMapValueCount, 250000,
                    "effective data-map values");
            requireProjectedModeledPeakBeforeAllocation(
                    additionalDataMapValues, 224L, "effective data-map values");
        }

        private void chargeWorkBeforeOperation() throws UnknownFailure {
            chargeWorkBeforeOperations(1L);
        }

        private void chargeWorkBeforeOperations(long units) throws UnknownFailure {
            // The check is written as units > cap - used rather than used + units > cap, so it
            // cannot overflow. Negative units are rejected so the counter never decreases. The
            // work cap is 134217728 units.
            if (units < 0L || units > 134217728L - logicalWorkUnits) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry enumeration exhausted fixed logical work");
            }
            logicalWorkUnits = Math.addExact(logicalWorkUnits, units);
        }

        /**
         * Charges an n log n comparison estimate (2 * n * ceil(log2 n)) before a sort.
         * Any overflow is rejected before the sort runs.
         */
        private void chargeSortBeforeOperation(int elementCount) throws UnknownFailure {
            if (elementCount < 0) {
                throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,
                        "registry sort count is negative");
            }
            if (elementCount < 2) {
                return;
            }
            // This is ceil(log2 n). It uses n - 1 so that exact powers of two are not rounded up.
            // Example: n = 8 gives 32 - 29 = 3, and n = 5 also gives 3, so sorting 5 elements
            // charges 2 * 5 * 3 = 30 units.
            int depth = 32 - Integer.numberOfLeadingZeros(elementCount - 1);
            long comparisons = Math.multiplyExact(
                    Math.multiplyExact(2L, elementCount), depth);
            chargeWorkBeforeOperations(comparisons);
        }

        /**
         * Charges one unit per document node plus the sort estimates of every sorted
         * collection before the document is canonicalized.
         */
        private void chargeCanonicalDocumentBeforeOperation(SnapshotDocument document)
                throws UnknownFailure {
            // Every list in the document must be non-null. The record constructors keep a null
            // list as null, and this method dereferences each list. Tag members are charged one
            // unit each but no sort, because their order is kept. All other collections are
            // charged a sort estimate.
            long units = Math.addExact(
                    document.registries().size(), document.referencedRegistryIds().size());
            chargeSortBeforeOperation(document.registries().size());
            chargeSortBeforeOperation(document.referencedRegistryIds().size());
            for (RegistryDocument registry : document.registries()) {
                units = Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                        units, registry.values().size()), registry.tags().size()),
                        registry.aliases().size()), registry.dataMaps().size());
                chargeSortBeforeOperation(registry.values().size());
                chargeSortBeforeOperation(registry.tags().size());
                chargeSortBeforeOperation(registry.aliases().size());
                chargeSortBeforeOperation(registry.dataMaps().size());
                for (TagDocument tag : registry.tags()) {
                    units = Math.addExact(units, tag.orderedMemberIds().size());
                }
                for (DataMapDocument dataMap : registry.dataMaps()) {
                    units = Math.addExact(units, dataMap.values().size());
                    chargeSortBeforeOperation(dataMap.values().size());
                }
            }
            chargeWorkBeforeOperations(units);
        }

        private int valueCount() {
            return valueCount;
        }

        private long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        private long modeledOwnedPeakBytes() {
            // The model starts from a 131072-byte (128 KiB) baseline. Example: 10 registries and
            // 200 values give 131072 + 5120 + 204800 = 340992 bytes.
            long total = 128L * 1024L;
            total = Math.addExact(total, Math.multiplyExact(registryCount, 512L));
            total = Math.addExact(total, Math.multiplyExact(valueCount, 1024L));
            total = Math.addExact(total, Math.multiplyExact(tagCount, 256L));
            total = Math.addExact(total, Math.multiplyExact(tagMemberCount, 96L));
            total = Math.addExact(total, Math.multiplyExact(aliasCount, 160L));
            total = Math.addExact(total, Math.multiplyExact(dataMapTypeCount, 320L));
            total = Math.addExact(total, Math.multiplyExact(dataMapValueCount, 224L));
            total = Math.addExact(total, Math.multiplyExact(referencedRegistryCount, 96L));
            return Math.addExact(total, Math.multiplyExact(retainedIdentifierChars, 2L));
        }

        private void requireModeledPeakBeforeAllocation() throws UnknownFailure {
            if (modeledOwnedPeakBytes() > 134217728L) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "registry source retention exceeds fixed modeled peak");
            }
        }

        private void requireProjectedModeledPeakBeforeAllocation(int additionalItems,
                                                                 long bytesPerItem,
                                                                 String label)
                throws UnknownFailure {
            if (additionalItems < 0 || bytesPerItem < 0L) {
                throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,
                        label + " have an invalid modeled allocation");
            }
            long projected = Math.addExact(
                    modeledOwnedPeakBytes(),
                    Math.multiplyExact((long) additionalItems, bytesPerItem));
            if (projected > 134217728L) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        label + " exceed the fixed modeled peak");
            }
        }

        private static int increment(int current, int cap, String label)
                throws UnknownFailure {
            // The cap is tested before incrementing, so a counter never goes past its cap. Callers
            // assign the returned value, so a rejected charge leaves the field as it was.
            if (current >= cap) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        label + " exceed the fixed capture cap");
            }
            return Math.addExact(current, 1);
        }

        private static void requireRemaining(int additional, int current, int cap, String label)
                throws UnknownFailure {
            // This is written as additional > cap - current to avoid int overflow. Zero additional
            // items is always accepted while current is at or below cap.
            if (additional < 0 || additional > cap - current) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        label + " exceed the fixed capture cap");
            }
        }
    }

    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    static BudgetStatus budgetForContract(
            long memoryBytes,
            long workUnits,
            long memoryCap,
            long workCap) {
        // Negative inputs are tested first, so they report overflow even when they also exceed a
        // cap. Memory is tested before work, so memory wins when both are exceeded. A value equal
        // to its cap is accepted.
        if (memoryBytes < 0L || workUnits < 0L || memoryCap < 0L || workCap < 0L) {
            return BudgetStatus.RESOURCE_UNKNOWN_OVERFLOW;
        }
        if (memoryBytes > memoryCap) {
            return BudgetStatus.RESOURCE_UNKNOWN_MEMORY;
        }
        if (workUnits > workCap) {
            return BudgetStatus.RESOURCE_UNKNOWN_WORK;
        }
        return BudgetStatus.ACCEPTED;
    }

    private static Map<ResourceLocation, DataMapType<?, ?>> dataMapsFor(
            Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> dataMapsByRegistry,
            ResourceKey<? extends Registry<?>> registryKey) {
        // A registry with no registered data maps gets an empty map rather than null.
        return dataMapsByRegistry.getOrDefault(registryKey, Map.of());
    }

    private static void requireUniqueDescriptorKeys(
            List<RegistryDataLoader.RegistryData<?>> descriptors) throws StructuralFailure {
        ResourceKey<?> previous = null;
        // Each key is compared only with the one just before it, so a duplicate is caught only
        // when it sits next to its twin in the list.
        for (RegistryDataLoader.RegistryData<?> descriptor : descriptors) {
            if (descriptor.key().equals(previous)) {
                throw new StructuralFailure(Reason.DUPLICATE_REGISTRY,
                        "data-pack registry descriptor is duplicated");
            }
            previous = descriptor.key();
        }
    }

    private static StructuralFailure drift(String detail) {
        return new StructuralFailure(Reason.CAPTURE_DRIFT, detail);
    }

    private static UnknownFailure unavailable(
            RequiredLiveAuthority requirement, String detail) {
        return UnknownFailure.source(unavailableReasonForContract(requirement), detail);
    }

    /** Exactly these four registry roots require effective modifiers. */
    private static boolean requiresEffectiveModifierRoot(String registryId) {
        // Both the namespaced worldgen path and the short path are matched by exact string
        // equality. Any other spelling does not require modifiers.
        return "minecraft:worldgen/biome".equals(registryId)
                || "minecraft:worldgen/structure".equals(registryId)
                || "minecraft:biome".equals(registryId)
                || "minecraft:structure".equals(registryId);
    }

    private static boolean validText(String value) {
        // The 16384 limit matches the identifier text cap in
        // CaptureBudget.chargeIdentifierBeforeRetention.
        return value != null && !value.isEmpty() && value.length() <= 16384
                && ResourceLocation.tryParse(value) != null;
    }

    private static boolean validImplementationClassName(String value) {
        if (value == null || value.isBlank() || value.length() > 512) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits. Any '/', '-' or
            // other symbol makes the name invalid.
            if (ch != '.' && ch != '$' && ch != '_' && !Character.isLetterOrDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    private static String normalizeDiagnosticIdentifier(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        return parsed == null ? "UNAVAILABLE" : parsed.toString();
    }

    private static String normalizeDiagnosticComponent(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        return validImplementationClassName(value) ? value : "UNAVAILABLE";
    }

    private static String normalizeDiagnosticEncoder(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        if (value.length() > 64) {
            return "UNAVAILABLE";
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Only uppercase ASCII letters, digits and underscores pass, at most 64 characters.
            // Anything else collapses to "UNAVAILABLE".
            if (ch != '_' && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
                return "UNAVAILABLE";
            }
        }
        return value;
    }

    private static String diagnosticClassName(Class<?> type) {
        return type != null && validImplementationClassName(type.getName())
                ? type.getName()
                : "UNAVAILABLE";
    }

    private static String diagnosticTypeName(Object value) {
        return value == null ? "UNAVAILABLE" : diagnosticClassName(value.getClass());
    }

    private static final Pattern WINDOWS_ABSOLUTE_PATH =
            Pattern.compile("(?i)(?<![A-Za-z0-9_])[A-Z]:\\\\[^\\s]+");
    /**
     * The lookbehind leaves a slash inside a word untouched, as in "a/b" or "x.y/z". A path runs
     * until the next whitespace.
     */
    private static final Pattern UNIX_ABSOLUTE_PATH =
            Pattern.compile("(?<![A-Za-z0-9_.-])/(?:[^\\s]+)");
    private static final Pattern OBJECT_IDENTITY =
            Pattern.compile("@[0-9a-fA-F]{4,}");
    private static final Pattern HEX_IDENTITY =
            Pattern.compile("0x[0-9a-fA-F]+");

    private static String sanitizeDiagnosticMessage(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        StringBuilder normalized = new StringBuilder(Math.min(value.length(), 256));
        boolean previousSpace = false;
        for (int i = 0; i < value.length() && normalized.length() < 256; i++) {
            char ch = value.charAt(i);
            boolean separator = Character.isWhitespace(ch) || Character.isISOControl(ch);
            if (separator) {
                if (!previousSpace) {
                    normalized.append(' ');
                    previousSpace = true;
                }
            } else {
                normalized.append(ch);
                previousSpace = false;
            }
        }
        // Whitespace and control runs are collapsed to one space and the text is cut at 256
        // characters before redaction. Replacements such as "@<identity>" can be longer than what
        // they replace, so the result may exceed 256 characters.
        String result = normalized.toString().trim();
        // Paths are redacted before identity and hex patterns, so hex text inside a path is
        // consumed as part of the path.
        result = WINDOWS_ABSOLUTE_PATH.matcher(result).replaceAll("<path>");
        result = UNIX_ABSOLUTE_PATH.matcher(result).replaceAll("<path>");
        result = OBJECT_IDENTITY.matcher(result).replaceAll("@<identity>");
        result = HEX_IDENTITY.matcher(result).replaceAll("<hex>");
        return result.isBlank() ? "NONE" : result;
    }

    /**
     * Returns a bounded deterministic token for display/log diagnostics. Overflow is
     * replaced by a marker and a SHA-256 prefix.
     */
    private static String diagnosticToken(String value, int maxLength) {
        String token = value == null || value.isBlank() ? "NONE" : value;
        if (token.length() <= maxLength) {
            return token;
        }
        String digest = sha256Text(token);
        String marker = "~" + digest.substring(0, 16);
        // The marker is always 17 characters ("~" plus 16 hex digits), so maxLength must be at
        // least 17 or substring throws. Example: a 100-character token with maxLength 40 keeps 23
        // characters and adds the marker, giving exactly 40.
        return token.substring(0, maxLength - marker.length()) + marker;
    }

    /**
     * Short hash of the exception class and the class and method names of its first
     * eight stack frames; messages, causes and suppressed throwables are ignored.
     */
    private static String diagnosticStackSignature(RuntimeException exception) {
        StringBuilder material = new StringBuilder();
        StackTraceElement[] frames = exception.getStackTrace();
        // At most eight frames are hashed, so exceptions that differ only deeper in the stack
        // share a signature.
        int frameCount = Math.min(frames.length, 8);
        // Only the exception class passes through name validation. The '\0' separates it from the
        // frame list, so it cannot run into the first frame's class name.
        material.append(diagnosticClassName(exception.getClass())).append('\0');
        for (int i = 0; i < frameCount; i++) {
            StackTraceElement frame = frames[i];
            material.append(frame.getClassName())
                    .append('#')
                    .append(frame.getMethodName())
                    .append(';');
        }
        return sha256Text(material.toString()).substring(0, 16);
    }

    /**
     * Stable class name of a registry value. Classes whose names are not valid fall
     * back to the first of their sorted valid interface names, then to their
     * superclass, each marked as a loader-generated implementation.
     */
    private static String stableImplementationClassName(Object value) {
        Class<?> type = Objects.requireNonNull(value, "registry implementation value").getClass();
        if (validImplementationClassName(type.getName())) {
            return type.getName();
        }
        // Sorting the valid interface names makes the chosen name independent of the order in
        // which interfaces are declared.
        ArrayList<String> interfaces = new ArrayList<>();
        for (Class<?> candidate : type.getInterfaces()) {
            if (validImplementationClassName(candidate.getName())) {
                interfaces.add(candidate.getName());
            }
        }
        interfaces.sort(String::compareTo);
        if (!interfaces.isEmpty()) {
            return interfaces.getFirst() + "$LoaderGeneratedImplementation";
        }
        Class<?> superclass = type.getSuperclass();
        if (superclass != null && validImplementationClassName(superclass.getName())) {
            return superclass.getName() + "$LoaderGeneratedImplementation";
        }
        // This throws when neither the class, any interface, nor the superclass has a valid name.
        // A null value throws NullPointerException earlier.
        throw new IllegalArgumentException(
                "registry implementation has no stable class contract");
    }

    private static void requireCanonicalRoot(String root)
            throws CanonicalProblem {
        if (!isSha256(root)) {
            // A malformed root is reported as invalid, not unknown.
            throw CanonicalProblem.invalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "canonical leaf root is not SHA-256");
        }
    }

    private static Reason requireFailureReason(Reason reason) {
        Reason checked = Objects.requireNonNull(reason, "registry failure reason");
        // NONE is reserved for success, so every failure type rejects it here at construction
        // time.
        if (checked == Reason.NONE) {
            throw new IllegalArgumentException("failure result requires a reason");
        }
        return checked;
    }

    private static String boundedDetail(String detail) {
        if (detail == null) {
            return "";
        }
        // A null detail becomes an empty string. Longer text is cut to its first 512 characters.
        return detail.length() <= 512 ? detail : detail.substring(0, 512);
    }

    private static String requireSha256(String value) {
        if (!isSha256(value)) {
            throw new IllegalArgumentException("value must be lowercase SHA-256");
        }
        return value;
    }

    private static boolean isSha256(String value) {
        // Only 64 lowercase hex digits pass. Uppercase digests are rejected, while output from HEX
        // below is lowercase.
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                return false;
            }
        }
        return true;
    }

    private static String sha256Text(String text) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

}
