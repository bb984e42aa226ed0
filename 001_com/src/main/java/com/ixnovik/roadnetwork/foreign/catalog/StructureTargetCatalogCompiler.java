/*
 * Turns a submitted collection of captured foreign structure starts into either a verified target
 * catalog or a rejection, each with a frozen receipt. The record constructor requires that a
 * catalog is present exactly when the failure is NONE. The raw collection, single chunk capture
 * and chunk capture set entry points all pass into compileInternal. For the two capture shapes, a
 * binding is built and checked against the request before any start is looked at. compileInternal
 * copies the input under a count bound, sorts it by capture root, then takes each start through
 * the scope, observation, profile lookup, adapter verification and classification steps. Each
 * start gets a SKIPPED or TARGETED disposition. Hard failures (budgets, duplicates, unstable
 * input) abort the whole run, while per-start problems only mark that start skipped. One
 * MutableReceipt counts every stage and work unit and is frozen into whichever result is returned.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

import com.ixnovik.roadnetwork.classification.ClassificationDecision;
import com.ixnovik.roadnetwork.classification.RoadClassifier;
import com.ixnovik.roadnetwork.foreign.CapturedForeignStructureStart;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartFailure;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartObservation;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartVerificationResult;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.MinecraftStructureStartAdapter;
import com.ixnovik.roadnetwork.foreign.VerifiedForeignStructureStart;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCapture;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCaptureSet;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.profile.ProfileIdentity;
import com.ixnovik.roadnetwork.profile.ProfileLookupResult;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureProfileRegistry;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Deterministic all-or-nothing compiler from foreign starts to verified roadway targets. */
public final class StructureTargetCatalogCompiler {
    /**
     * Token passed to VerifiedSubmittedStructureTargetCatalog.issue. Its private constructor means
     * only code inside this compiler class can create one, and the single shared instance is
     * ISSUE_PROOF.
     */
    static final class CatalogIssueProof
            implements VerifiedSubmittedStructureTargetCatalog.IssueProof {
        private CatalogIssueProof() {}
    }

    private static final CatalogIssueProof ISSUE_PROOF = new CatalogIssueProof();
    /**
     * Dimension id that safeDimension substitutes when the observed dimension string fails
     * ResourceId parsing, so that a disposition still has a dimension to record.
     */
    private static final String UNKNOWN_DIMENSION = "b7_roads:invalid_runtime_identifier";

    /**
     * Roots and counts carried over from a verified capture or capture set. When it is present,
     * compileInternal checks it against the request and uses its kind and roots when issuing the
     * catalog. When it is absent, the submission is raw.
     */
    private record EnumerationBinding(
            StructureEnumerationBindingKind kind,
            String semanticRootSha256,
            String provenanceRootSha256,
            ForeignStructureWorldScope worldScope,
            String startLimitsRootSha256,
            int startCount) {
        private EnumerationBinding {
            Objects.requireNonNull(kind, "kind");
            // RAW_SUBMISSION is refused here because a raw submission is represented by an empty
            // Optional rather than by a binding. That kind is filled in only at issue time.
            if (kind == StructureEnumerationBindingKind.RAW_SUBMISSION
                    || !CanonicalSha256.isSha256(semanticRootSha256)
                    || !CanonicalSha256.isSha256(provenanceRootSha256)
                    // An empty enumeration remains bindable.
                    || startCount < 0) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_ENUMERATION_BINDING");
            }
            Objects.requireNonNull(worldScope, "worldScope");
            // The start-limits root is checked separately and rejected with its own message,
            // because compileInternal compares it directly with startLimits.canonicalSha256().
            if (!CanonicalSha256.isSha256(startLimitsRootSha256)) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_ENUMERATION_START_LIMITS_ROOT");
            }
        }
    }

    /**
     * Verifies each start against its looked-up profile. The classifier below then decides whether
     * a verified start becomes a road target.
     */
    private final MinecraftStructureStartAdapter adapter;
    private final RoadClassifier classifier;

    /** Uses the default start adapter and classifier. */
    public StructureTargetCatalogCompiler() {
        this(new MinecraftStructureStartAdapter(), new RoadClassifier());
    }

    /**
     * Package-private so that code in this package can supply its own adapter and classifier.
     */
    StructureTargetCatalogCompiler(
            MinecraftStructureStartAdapter adapter,
            RoadClassifier classifier) {
        this.adapter = Objects.requireNonNull(adapter, "adapter");
        this.classifier = Objects.requireNonNull(classifier, "classifier");
    }

    /** Compiles atomically under hard start and catalog limits. */
    public StructureTargetCatalogCompilation compile(Collection<CapturedForeignStructureStart> submittedStarts,
            StructureProfileRegistry profileRegistry,
            ForeignStructureWorldScope expectedWorldScope) {
        // Raw submissions carry no enumeration binding, so the catalog is issued with
        // RAW_SUBMISSION and no semantic or provenance roots.
        return compileInternal(submittedStarts, profileRegistry, expectedWorldScope,
                ForeignStructureStartLimits.hardLimits(), StructureTargetCatalogLimits.hardLimits(),
                Optional.empty());
    }

    /**
     * Compiles one submitted collection atomically under explicit start and catalog bounds.
     * Input is limit-prechecked and copied once before verification.
     */
    public StructureTargetCatalogCompilation compile(Collection<CapturedForeignStructureStart> submittedStarts,
            StructureProfileRegistry profileRegistry,
            ForeignStructureWorldScope expectedWorldScope,
            ForeignStructureStartLimits startLimits,
            StructureTargetCatalogLimits catalogLimits) {
        return compileInternal(submittedStarts, profileRegistry, expectedWorldScope, startLimits, catalogLimits,
                Optional.empty());
    }

    /** Compiles one verified natural chunk capture under its own capture budget. */
    public StructureTargetCatalogCompilation compile(VerifiedNaturalChunkStructureCapture enumeration,
            StructureProfileRegistry profileRegistry) {
        // Passes on the capture's own start limits together with the hard catalog limits.
        return compile(enumeration, profileRegistry, enumeration.startLimits(),
                StructureTargetCatalogLimits.hardLimits());
    }

    /**
     * Compiles one verified natural chunk capture under explicit bounds. The capture's binding is
     * revalidated against the request before any start is examined.
     */
    public StructureTargetCatalogCompilation compile(VerifiedNaturalChunkStructureCapture enumeration,
            StructureProfileRegistry profileRegistry,
            ForeignStructureStartLimits startLimits,
            StructureTargetCatalogLimits catalogLimits) {
        Objects.requireNonNull(enumeration, "enumeration");
        Objects.requireNonNull(profileRegistry, "profileRegistry");
        Objects.requireNonNull(startLimits, "startLimits");
        Objects.requireNonNull(catalogLimits, "catalogLimits");
        // The binding's start-limits root is read from the capture's receipt. If the explicit
        // startLimits have a different canonical root, compileInternal returns
        // ENUMERATION_BINDING_MISMATCH before copying anything.
        return compileInternal(enumeration.starts(), profileRegistry, enumeration.worldScope(),
                startLimits, catalogLimits,
                Optional.of(new EnumerationBinding(StructureEnumerationBindingKind.SINGLE_CHUNK,
                        enumeration.semanticRootSha256(), enumeration.provenanceRootSha256(),
                        enumeration.worldScope(), enumeration.receipt().startLimitsRootSha256(),
                        enumeration.starts().size())));
    }

    /**
     * Compiles a verified chunk capture set under its own capture budget. Duplicates are rejected
     * rather than coalesced, and the catalog is bound to both canonical set roots.
     */
    public StructureTargetCatalogCompilation compile(VerifiedNaturalChunkStructureCaptureSet enumeration,
            StructureProfileRegistry profileRegistry) {
        return compile(enumeration, profileRegistry, enumeration.startLimits(),
                StructureTargetCatalogLimits.hardLimits());
    }

    /** Compiles a verified capture set under explicit bounds. */
    public StructureTargetCatalogCompilation compile(VerifiedNaturalChunkStructureCaptureSet enumeration,
            StructureProfileRegistry profileRegistry,
            ForeignStructureStartLimits startLimits,
            StructureTargetCatalogLimits catalogLimits) {
        Objects.requireNonNull(enumeration, "enumeration");
        Objects.requireNonNull(profileRegistry, "profileRegistry");
        Objects.requireNonNull(startLimits, "startLimits");
        Objects.requireNonNull(catalogLimits, "catalogLimits");
        // Same binding as the single-chunk path, except the kind is CHUNK_SET and the start-limits
        // root is read from the set itself rather than from a receipt.
        return compileInternal(enumeration.starts(), profileRegistry, enumeration.worldScope(), startLimits,
                catalogLimits, Optional.of(new EnumerationBinding(StructureEnumerationBindingKind.CHUNK_SET,
                        enumeration.semanticRootSha256(), enumeration.provenanceRootSha256(),
                        enumeration.worldScope(), enumeration.startLimitsRootSha256(),
                        enumeration.starts().size())));
    }

    /**
     * Returns a rejection as soon as a hard failure occurs. Otherwise each start ends with exactly
     * one disposition in the order of the sorted copy, and the catalog is issued with all of them.
     */
    private StructureTargetCatalogCompilation compileInternal(
            Collection<CapturedForeignStructureStart> submittedStarts,
            StructureProfileRegistry profileRegistry,
            ForeignStructureWorldScope expectedWorldScope,
            ForeignStructureStartLimits startLimits,
            StructureTargetCatalogLimits catalogLimits,
            Optional<EnumerationBinding> enumerationBinding) {
        Objects.requireNonNull(submittedStarts, "submittedStarts");
        Objects.requireNonNull(profileRegistry, "profileRegistry");
        Objects.requireNonNull(expectedWorldScope, "worldScope");
        Objects.requireNonNull(startLimits, "startLimits");
        Objects.requireNonNull(catalogLimits, "catalogLimits");
        // The receipt is created before any check so that every rejection, including a binding
        // mismatch, reports its counters and the digests of the limits, scope and registry in use.
        MutableReceipt receipt = new MutableReceipt(submittedStarts.size(), catalogLimits, startLimits,
                expectedWorldScope, profileRegistry);
        // For example, a capture of 3 starts compiled with startLimits whose canonical root
        // differs from the capture's recorded root is rejected here with zero work units charged.
        // The detail is the capture's semantic root, and the set root is computed over no starts.
        if (enumerationBinding.isPresent() && (!enumerationBinding.orElseThrow().worldScope().equals(expectedWorldScope)
                || !enumerationBinding.orElseThrow().startLimitsRootSha256().equals(startLimits.canonicalSha256())
                || enumerationBinding.orElseThrow().startCount() != submittedStarts.size())) {
            return reject(StructureTargetCatalogFailure.ENUMERATION_BINDING_MISMATCH,
                    enumerationBinding.orElseThrow().semanticRootSha256(), List.of(), receipt);
        }
        // Compares the size read once at receipt creation (clamped to at least 0) against the
        // bound, before any element is copied or charged.
        if (receipt.submittedStarts > catalogLimits.maxSubmittedStarts()) {
            return reject(StructureTargetCatalogFailure.INPUT_BUDGET_EXCEEDED,
                    "submitted start count exceeds catalog bound", List.of(), receipt);
        }

        // Bounded defensive copy. Null entries and size changes fail closed instead of being dropped.
        ArrayList<CapturedForeignStructureStart> copied = new ArrayList<>(receipt.submittedStarts);
        // Copying stops at the size read earlier. An iterator that yields a null, or more elements
        // than that size, is rejected as UNSTABLE_INPUT. Each copied element costs one work unit.
        for (CapturedForeignStructureStart start : submittedStarts) {
            if (start == null || copied.size() >= receipt.submittedStarts) {
                return reject(StructureTargetCatalogFailure.UNSTABLE_INPUT,
                        "submitted collection changed or contained null", copied, receipt);
            }
            if (!receipt.charge(catalogLimits)) {
                return reject(StructureTargetCatalogFailure.WORK_BUDGET_EXCEEDED,
                        "catalog work budget exhausted while copying starts", copied, receipt);
            }
            copied.add(start);
            receipt.copiedStarts++;
        }
        // Catches a collection that yielded fewer elements than it reported, or whose size changed
        // during iteration. For example, a reported size of 4 with only 3 elements yielded gives 3
        // != 4 and UNSTABLE_INPUT.
        if (copied.size() != receipt.submittedStarts || submittedStarts.size() != receipt.submittedStarts) {
            return reject(StructureTargetCatalogFailure.UNSTABLE_INPUT,
                    "submitted collection changed during bounded copy", copied, receipt);
        }

        // Sort by capture root so equal captures are adjacent and the order is deterministic.
        copied.sort(Comparator.comparing(CapturedForeignStructureStart::rootSha256));
        // Receives one disposition per copied start, skipped or targeted, in capture-root order.
        ArrayList<StructureTargetDisposition> ordered = new ArrayList<>(copied.size());
        // Because copied is sorted, equal capture roots sit next to each other, so comparing with
        // the previous root alone finds every duplicate. Starting from null means the first start
        // never matches.
        String previousCaptureRoot = null;
        // Instance identities can repeat across distinct capture roots, which are not adjacent
        // after sorting, so every identity seen is kept in a set.
        Set<String> instanceIdentities = new HashSet<>();
        for (CapturedForeignStructureStart start : copied) {
            // Each start costs one unit here and up to four in total: examine, lookup, verify and
            // classify. Worked example with 2 starts: copying uses units 1 and 2, start A uses 3
            // to 6, and start B uses 7 to 10. So maxWorkUnits 10 succeeds, while 9 rejects just
            // before B's classification.
            if (!receipt.charge(catalogLimits)) {
                return reject(StructureTargetCatalogFailure.WORK_BUDGET_EXCEEDED,
                        "catalog work budget exhausted while examining starts", copied, receipt);
            }
            receipt.examinedStarts++;
            // A repeated capture root aborts the whole compilation rather than being coalesced,
            // and the repeated root becomes the detail.
            if (start.rootSha256().equals(previousCaptureRoot)) {
                return reject(StructureTargetCatalogFailure.DUPLICATE_CAPTURE, start.rootSha256(),
                        copied, receipt);
            }
            previousCaptureRoot = start.rootSha256();
            ForeignStructureStartObservation observation = start.observation();
            // safeDimension and safeStructureId absorb malformed identifiers so a disposition can
            // still be recorded. The structure id may be empty.
            ResourceId dimension = safeDimension(observation.dimension());
            Optional<ResourceId> structureId = safeStructureId(start);
            String instanceId = sourceId(start);
            // This runs before any skip decision, so two starts with the same instance identity
            // abort compilation even if both would have been skipped.
            if (!instanceIdentities.add(instanceId)) {
                return reject(StructureTargetCatalogFailure.DUPLICATE_INSTANCE, instanceId,
                        copied, receipt);
            }

            // Checks run in this order: capture limits, scope presence, scope equality, start
            // chunk, then observation state. The first one that fails becomes the reason. None of
            // these skips costs more than the examine unit, and none records a profile digest.
            if (!start.captureLimitsRootSha256().equals(startLimits.canonicalSha256())) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), "CAPTURE_LIMIT_MISMATCH"));
                receipt.skippedStarts++;
                continue;
            }
            if (start.worldScope().isEmpty()) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), "WORLD_SCOPE_MISSING"));
                receipt.skippedStarts++;
                continue;
            }
            if (!start.worldScope().orElseThrow().equals(expectedWorldScope)) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), "WORLD_SCOPE_MISMATCH"));
                receipt.skippedStarts++;
                continue;
            }
            // A valid observation for a chunk other than the expected start chunk is refused.
            if (observation.state() == ForeignStructureStartObservation.State.VALID
                    && !observation.startChunk().equals(start.expectedStartChunk())) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), ForeignStructureStartFailure.START_CHUNK_MISMATCH.name()));
                receipt.skippedStarts++;
                continue;
            }
            ForeignStructureStartFailure observationFailure = stateFailure(observation.state());
            if (observationFailure != ForeignStructureStartFailure.NONE) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), observationFailure.name()));
                receipt.skippedStarts++;
                continue;
            }

            // The lookup unit is charged before the lookup, so a start skipped for a bad
            // identifier or an unknown profile has still paid for it.
            if (!receipt.charge(catalogLimits)) {
                return reject(StructureTargetCatalogFailure.WORK_BUDGET_EXCEEDED,
                        "catalog work budget exhausted before profile lookup", copied, receipt);
            }
            receipt.profileLookups++;
            ProfileLookupResult lookup;
            try {
                // A missing structure id or bounding box makes orElseThrow raise
                // NoSuchElementException. That, or an IllegalArgumentException raised inside this
                // try, is recorded as INVALID_RUNTIME_IDENTIFIER instead of aborting.
                lookup = profileRegistry.lookup(new ProfileIdentity(structureId.orElseThrow(),
                        dimension, observation.boundingBox().orElseThrow()));
            } catch (IllegalArgumentException | NoSuchElementException failure) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), ForeignStructureStartFailure.INVALID_RUNTIME_IDENTIFIER.name()));
                receipt.skippedStarts++;
                continue;
            }
            // An unknown profile skips the start. The profile digest is still empty because no
            // profile was found.
            if (!lookup.found()) {
                ordered.add(skipped(start, instanceId, structureId, dimension, Optional.empty(),
                        start.rootSha256(), ForeignStructureStartFailure.UNKNOWN_PROFILE.name()));
                receipt.skippedStarts++;
                continue;
            }
            StructureConnectionProfile profile = lookup.profile().orElseThrow();

            if (!receipt.charge(catalogLimits)) {
                return reject(StructureTargetCatalogFailure.WORK_BUDGET_EXCEEDED,
                        "catalog work budget exhausted before start verification", copied, receipt);
            }
            receipt.verificationCalls++;
            // The same startLimits that were checked against the capture's limits root are passed
            // on to the adapter.
            ForeignStructureStartVerificationResult verification =
                    adapter.verify(start, profile, profileRegistry, startLimits);
            // From here on, skipped dispositions record the profile digest. For an adapter
            // rejection, the verification root is the rejection receipt's root rather than the
            // capture root.
            if (verification instanceof ForeignStructureStartVerificationResult.Rejected rejected) {
                ordered.add(skipped(start, instanceId, structureId, dimension,
                        Optional.of(profile.digest()), rejected.receipt().receiptRootSha256(),
                        rejected.failure().name()));
                receipt.skippedStarts++;
                continue;
            }
            // Any result that is not Rejected is cast to Accepted to obtain the verified
            // capability.
            VerifiedForeignStructureStart capability =
                    ((ForeignStructureStartVerificationResult.Accepted) verification).capability();
            // The scope is checked again on the verified capability. An absent scope and a
            // different scope both skip the start, recording the capability root.
            if (capability.worldScope().filter(expectedWorldScope::equals).isEmpty()) {
                ordered.add(skipped(start, instanceId, structureId, dimension,
                        Optional.of(profile.digest()), capability.rootSha256(), "WORLD_SCOPE_MISMATCH"));
                receipt.skippedStarts++;
                continue;
            }

            if (!receipt.charge(catalogLimits)) {
                return reject(StructureTargetCatalogFailure.WORK_BUDGET_EXCEEDED,
                        "catalog work budget exhausted before classification", copied, receipt);
            }
            receipt.classifications++;
            ClassificationDecision decision = classifier.classify(profile);
            // RoadClass.NONE means the start is not targeted. Prefixing the reason with
            // CLASSIFICATION_ keeps it distinct from start-failure names in the same reason field.
            if (decision.roadClass() == RoadClass.NONE) {
                ordered.add(skipped(start, instanceId, structureId, dimension,
                        Optional.of(profile.digest()), capability.rootSha256(),
                        "CLASSIFICATION_" + decision.reason().name()));
                receipt.skippedStarts++;
                continue;
            }

            // The node is placed at the profile's entry point in the profile's dimension, not at
            // the observation's dimension. It is keyed by the instance source id and the
            // capability root.
            RoadPosition position = new RoadPosition(profile.dimension().toString(),
                    profile.entry().x(), profile.entry().y(), profile.entry().z());
            RoadNode node = RoadNode.create(position, instanceId, capability.rootSha256(),
                    decision.roadClass());
            // A targeted disposition carries the road class and node and has no reason, unlike the
            // ones built by skipped.
            ordered.add(new StructureTargetDisposition(instanceId, structureId, dimension,
                    observation.startChunk(), start.rootSha256(), Optional.of(profile.digest()),
                    capability.rootSha256(), StructureTargetOutcome.TARGETED,
                    decision.roadClass(), Optional.of(node), Optional.empty()));
            receipt.targetedStarts++;
        }

        // Reached only when every start finished without a hard failure. An empty submission also
        // ends here, with a catalog that has no dispositions.
        StructureTargetCatalogReceipt successReceipt = receipt.freeze(StructureTargetCatalogFailure.NONE,
                    submittedSetRoot(copied));
        // A raw submission gets RAW_SUBMISSION and empty semantic and provenance roots. A bound
        // submission records its kind and both roots.
        VerifiedSubmittedStructureTargetCatalog verifiedCatalog = VerifiedSubmittedStructureTargetCatalog.issue(
            ISSUE_PROOF, profileRegistry.digest(), startLimits.canonicalSha256(), expectedWorldScope,
            catalogLimits, enumerationBinding.map(EnumerationBinding::kind).orElse(
                StructureEnumerationBindingKind.RAW_SUBMISSION),
            enumerationBinding.map(EnumerationBinding::semanticRootSha256),
            enumerationBinding.map(EnumerationBinding::provenanceRootSha256),
            ordered, successReceipt);
        // The empty detail passes the compilation record's checks, and NONE matches both the
        // present catalog and the outcome of the success receipt.
        return new StructureTargetCatalogCompilation(Optional.of(verifiedCatalog),
                StructureTargetCatalogFailure.NONE, "", successReceipt);
    }

    /**
     * Every skipped disposition carries RoadClass.NONE, no node and a reason string. The start
     * chunk and capture root always come from the start itself.
     */
    private static StructureTargetDisposition skipped(CapturedForeignStructureStart start, String sourceId,
            Optional<ResourceId> structureId, ResourceId dimension, Optional<String> profileDigest,
            String verificationRootSha256, String reason) {
        return new StructureTargetDisposition(sourceId, structureId, dimension,
                start.observation().startChunk(), start.rootSha256(), profileDigest,
                    verificationRootSha256, StructureTargetOutcome.SKIPPED, RoadClass.NONE,
                    Optional.empty(), Optional.of(reason));
    }

    /**
     * The receipt is frozen with this same failure because the compilation record requires the
     * receipt outcome to equal it. The set root covers only the starts copied so far: none for
     * early rejections and for a copy that stopped partway.
     */
    private static StructureTargetCatalogCompilation reject(StructureTargetCatalogFailure failure, String detail,
            List<CapturedForeignStructureStart> starts, MutableReceipt receipt) {
        StructureTargetCatalogReceipt frozen = receipt.freeze(failure, submittedSetRoot(starts));
        return new StructureTargetCatalogCompilation(Optional.<VerifiedSubmittedStructureTargetCatalog>empty(),
                failure, detail, frozen);
    }

    private static String submittedSetRoot(List<CapturedForeignStructureStart> starts) {
        // Order-insensitive root over the capture roots of the copied starts.
        List<CapturedForeignStructureStart> sorted = starts.stream()
                .sorted(Comparator.comparing(CapturedForeignStructureStart::rootSha256)).toList();
        // The start count is hashed under a fixed label before the sorted roots. Two lists holding
        // the same roots in any order give the same result.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:submitted-foreign-structure-capture-set:v1")
                .put(sorted.size());
        sorted.forEach(start -> hash.put(start.rootSha256()));
        return hash.finish();
    }

    /**
     * The duplicate-instance check keys on this string, so two starts share an identity exactly
     * when their instance identity roots are equal.
     */
    private static String sourceId(CapturedForeignStructureStart start) {
        return "b7_roads:foreign_structure/" + start.instanceIdentityRootSha256();
    }

    /**
     * Prefers the enumeration's structure id and falls back to the observation's registered id. An
     * id that fails parsing yields empty rather than an exception.
     */
    private static Optional<ResourceId> safeStructureId(CapturedForeignStructureStart start) {
        try {
            return start.enumerationStructureId().or(() -> start.observation().registeredStructureId())
                    .map(ResourceId::of);
        } catch (IllegalArgumentException invalidId) {
            return Optional.empty();
        }
    }

    /**
     * Never throws for a bad dimension string: it falls back to UNKNOWN_DIMENSION, which assumes
     * that constant itself parses.
     */
    private static ResourceId safeDimension(String dimension) {
        try {
            return ResourceId.of(dimension);
        } catch (IllegalArgumentException invalidDimension) {
            return ResourceId.of(UNKNOWN_DIMENSION);
        }
    }

    /**
     * Every state other than VALID maps to a named failure, and compileInternal records that name
     * as the reason for skipping the start.
     */
    private static ForeignStructureStartFailure stateFailure(ForeignStructureStartObservation.State state) {
        // Exhaustive mapping: a new state fails compilation until it is mapped here.
        return switch (state) {
            case VALID -> ForeignStructureStartFailure.NONE;
            case INVALID_START -> ForeignStructureStartFailure.INVALID_START;
            case EMPTY_PIECES -> ForeignStructureStartFailure.EMPTY_PIECES;
            case PIECE_LIMIT_EXCEEDED -> ForeignStructureStartFailure.PIECE_BUDGET_EXCEEDED;
            case INVALID_PIECE -> ForeignStructureStartFailure.INVALID_PIECE;
            case STRUCTURE_REGISTRY_MISSING -> ForeignStructureStartFailure.STRUCTURE_REGISTRY_MISSING;
            case UNREGISTERED_STRUCTURE -> ForeignStructureStartFailure.UNREGISTERED_STRUCTURE_ID;
            case INVALID_IDENTIFIER -> ForeignStructureStartFailure.INVALID_RUNTIME_IDENTIFIER;
            case INVALID_BOUNDING_BOX -> ForeignStructureStartFailure.INVALID_BOUNDING_BOX;
            case PUBLIC_API_FAILURE -> ForeignStructureStartFailure.PUBLIC_API_FAILURE;
        };
    }

    /**
     * Counters for a single compileInternal call. Each call creates its own instance, which is
     * frozen once into whichever result is returned.
     */
    private static final class MutableReceipt {
        private final int submittedStarts;
        private final StructureTargetCatalogLimits catalogLimits;
        private final ForeignStructureStartLimits startLimits;
        private final ForeignStructureWorldScope worldScope;
        private final StructureProfileRegistry profileRegistry;
        private int copiedStarts;
        private int examinedStarts;
        private int profileLookups;
        private int verificationCalls;
        private int classifications;
        private int targetedStarts;
        private int skippedStarts;
        private long workUnits;

        private MutableReceipt(int submittedStarts, StructureTargetCatalogLimits catalogLimits,
                ForeignStructureStartLimits startLimits, ForeignStructureWorldScope worldScope,
                StructureProfileRegistry profileRegistry) {
            // Clamps a negative reported size to 0 so the bound check and the copy loop work from
            // a non-negative count.
            this.submittedStarts = Math.max(0, submittedStarts);
            this.catalogLimits = catalogLimits;
            this.startLimits = startLimits;
            this.worldScope = worldScope;
            this.profileRegistry = profileRegistry;
        }

        /**
         * Charges one unit only while the total is below the limit. For example, maxWorkUnits 0
         * fails the first charge, so any non-empty submission is rejected during the copy, while
         * an empty submission still succeeds.
         */
        private boolean charge(StructureTargetCatalogLimits limits) {
            if (workUnits >= limits.maxWorkUnits()) {
                return false;
            }
            workUnits++;
            return true;
        }

        /**
         * Snapshots every counter along with the roots of the catalog limits, start limits, world
         * scope and registry in use, so a receipt identifies the exact inputs and the work done.
         */
        private StructureTargetCatalogReceipt freeze(StructureTargetCatalogFailure failure, String submittedSetRoot) {
            return StructureTargetCatalogReceipt.create(failure, submittedStarts, copiedStarts,
                    examinedStarts, profileLookups, verificationCalls, classifications,
                    targetedStarts, skippedStarts, workUnits,
                    catalogLimits.rootSha256(), startLimits.canonicalSha256(),
                    worldScope.rootSha256(), profileRegistry.digest(), submittedSetRoot);
        }
    }
}
