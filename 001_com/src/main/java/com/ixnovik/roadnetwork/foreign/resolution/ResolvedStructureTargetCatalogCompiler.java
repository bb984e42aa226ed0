/*
 * Turns a verified chunk capture or capture set into a verified resolved target catalog. It
 * chooses one connection profile per captured structure start, then hands the chosen profiles to
 * the public catalog compiler. Every public overload packs its input into an EnumerationInput and
 * a ResourceSnapshotBinding and funnels into compileInternal. That method copies and sorts the
 * starts and submitted facts, rejects duplicate, conflicting or orphan facts, then tries an exact
 * profile lookup or the reusable resolver for each start. The selected profiles become a fresh
 * registry, which reaches the delegated compiler through a CatalogInvocation closure; the
 * compiler's dispositions are then cross-checked against the local selections. One MutableReceipt
 * per run meters work units and records counters and roots, and every exit freezes it into the
 * returned result.
 */
package com.ixnovik.roadnetwork.foreign.resolution;

import com.ixnovik.roadnetwork.foreign.CapturedForeignStructureStart;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartObservation;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.ResolvedReusableStructureProfile;
import com.ixnovik.roadnetwork.foreign.ReusableProfileResolutionFailure;
import com.ixnovik.roadnetwork.foreign.ReusableProfileResolutionLimits;
import com.ixnovik.roadnetwork.foreign.ReusableProfileResolutionResult;
import com.ixnovik.roadnetwork.foreign.ReusableStructureProfileResolver;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateRegistry;
import com.ixnovik.roadnetwork.foreign.SubmittedStructureInstanceFacts;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCapture;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCaptureSet;
import com.ixnovik.roadnetwork.foreign.catalog.StructureEnumerationBindingKind;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetCatalogCompilation;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetCatalogCompiler;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetCatalogLimits;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetDisposition;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetOutcome;
import com.ixnovik.roadnetwork.foreign.catalog.VerifiedSubmittedStructureTargetCatalog;
import com.ixnovik.roadnetwork.profile.ProfileIdentity;
import com.ixnovik.roadnetwork.profile.ProfileLookupResult;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureProfileRegistry;
import com.ixnovik.roadnetwork.profile.runtime.VerifiedStructureResourceSnapshotPair;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Thin bounded adapter from resolved structure evidence to the public target compiler.
 */
public final class ResolvedStructureTargetCatalogCompiler {
  /**
   * Resolves a start plus its submitted instance facts against the template registry. It is only
   * called for eligible starts that have facts but no exact profile.
   */
  private final ReusableStructureProfileResolver resolver;
  /**
   * Builds the public catalog. It is reached only through the closures built by the public
   * overloads, and only after the effective registry has been accepted.
   */
  private final StructureTargetCatalogCompiler catalogCompiler;

  /**
   * Creates a resolved-target compiler.
   */
  public ResolvedStructureTargetCatalogCompiler() {
    // Default collaborators. The package-private constructor below lets callers in this package
    // supply their own.
    this(new ReusableStructureProfileResolver(), new StructureTargetCatalogCompiler());
  }

  ResolvedStructureTargetCatalogCompiler(ReusableStructureProfileResolver resolver,
      StructureTargetCatalogCompiler catalogCompiler) {
    this.resolver = Objects.requireNonNull(resolver, "resolver");
    this.catalogCompiler = Objects.requireNonNull(catalogCompiler, "catalogCompiler");
  }

  /**
   * Compiles one verified capture against explicit exact-profile and reusable-template registries.
   */
  @Deprecated(forRemoval = false)
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCapture enumeration,
      StructureProfileRegistry exactProfiles, ReusableStructureTemplateRegistry templates,
      Collection<SubmittedStructureInstanceFacts> instanceFacts) {
    // Fills in default resolution and assembly limits plus the hard catalog limits, then delegates
    // to the explicit-limit overload.
    return compile(enumeration, exactProfiles, templates, instanceFacts, ReusableProfileResolutionLimits.defaults(),
        ResolvedStructureTargetCatalogLimits.defaults(), StructureTargetCatalogLimits.hardLimits());
  }

  /** Explicit-limit form of the deprecated registry convenience path. */
  @Deprecated(forRemoval = false)
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCapture enumeration,
      StructureProfileRegistry exactProfiles, ReusableStructureTemplateRegistry templates,
      Collection<SubmittedStructureInstanceFacts> instanceFacts,
      ReusableProfileResolutionLimits resolutionLimits, ResolvedStructureTargetCatalogLimits limits,
      StructureTargetCatalogLimits catalogLimits) {
    Objects.requireNonNull(enumeration, "enumeration");
    // A single capture binds as SINGLE_CHUNK and takes its limits root from its receipt. The set
    // overloads bind as CHUNK_SET and use the set's own limits root.
    EnumerationInput input = new EnumerationInput(StructureEnumerationBindingKind.SINGLE_CHUNK,
        enumeration.starts(),
        enumeration.worldScope(), enumeration.dimension(), enumeration.startLimits(),
        enumeration.semanticRootSha256(), enumeration.provenanceRootSha256(),
        enumeration.receipt().limitsRootSha256());
    // The unpaired binding records reload revision zero and no pair root. The closure passes the
    // original capture object, not the EnumerationInput copy, to the public compiler, together
    // with the capture's start limits and the caller's catalog limits.
    return compileInternal(input, exactProfiles, templates, instanceFacts, resolutionLimits, limits,
        catalogLimits, ResourceSnapshotBinding.unpaired(),
        (profiles) -> catalogCompiler.compile(enumeration, profiles, enumeration.startLimits(),
            catalogLimits));
  }

  /**
   * Compiles one verified capture against one atomic exact-profile and reusable-template pair.
   */
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCapture enumeration,
      VerifiedStructureResourceSnapshotPair resources,
      Collection<SubmittedStructureInstanceFacts> instanceFacts) {
    return compile(enumeration, resources, instanceFacts, ReusableProfileResolutionLimits.defaults(),
        ResolvedStructureTargetCatalogLimits.defaults(), StructureTargetCatalogLimits.hardLimits());
  }

  /**
   * Explicit-limit atomic-resource form.
   */
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCapture enumeration,
      VerifiedStructureResourceSnapshotPair resources,
      Collection<SubmittedStructureInstanceFacts> instanceFacts,
      ReusableProfileResolutionLimits resolutionLimits, ResolvedStructureTargetCatalogLimits limits,
      StructureTargetCatalogLimits catalogLimits) {
    Objects.requireNonNull(enumeration, "enumeration");
    // Both registries are taken from the one snapshot pair, and the pair's revision and root are
    // recorded in the receipt through the paired binding.
    Objects.requireNonNull(resources, "resources");
    EnumerationInput input = new EnumerationInput(StructureEnumerationBindingKind.SINGLE_CHUNK,
        enumeration.starts(),
        enumeration.worldScope(), enumeration.dimension(), enumeration.startLimits(),
        enumeration.semanticRootSha256(), enumeration.provenanceRootSha256(),
        enumeration.receipt().limitsRootSha256());
    return compileInternal(input, resources.exactProfiles().registry(),
        resources.reusableTemplates().registry(), instanceFacts, resolutionLimits, limits, catalogLimits,
        ResourceSnapshotBinding.paired(resources), (profiles) -> catalogCompiler.compile(enumeration,
            profiles, enumeration.startLimits(), catalogLimits));
  }

  /** Compiles a verified set against explicit exact-profile and reusable-template registries. */
  @Deprecated(forRemoval = false)
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCaptureSet enumeration,
      StructureProfileRegistry exactProfiles, ReusableStructureTemplateRegistry templates,
      Collection<SubmittedStructureInstanceFacts> instanceFacts) {
    return compile(enumeration, exactProfiles, templates, instanceFacts, ReusableProfileResolutionLimits.defaults(),
        ResolvedStructureTargetCatalogLimits.defaults(), StructureTargetCatalogLimits.hardLimits());
  }

  /** Explicit-limit form of the deprecated registry convenience path. */
  @Deprecated(forRemoval = false)
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCaptureSet enumeration,
      StructureProfileRegistry exactProfiles, ReusableStructureTemplateRegistry templates,
      Collection<SubmittedStructureInstanceFacts> instanceFacts,
      ReusableProfileResolutionLimits resolutionLimits, ResolvedStructureTargetCatalogLimits limits,
      StructureTargetCatalogLimits catalogLimits) {
    Objects.requireNonNull(enumeration, "enumeration");
    // Same flow as the single-capture form, but bound as CHUNK_SET with the set-level limits root.
    EnumerationInput input = new EnumerationInput(StructureEnumerationBindingKind.CHUNK_SET,
        enumeration.starts(),
        enumeration.worldScope(), enumeration.dimension(), enumeration.startLimits(),
        enumeration.semanticRootSha256(), enumeration.provenanceRootSha256(),
        enumeration.limitsRootSha256());
    return compileInternal(input, exactProfiles, templates, instanceFacts, resolutionLimits, limits,
        catalogLimits, ResourceSnapshotBinding.unpaired(),
        (profiles) -> catalogCompiler.compile(enumeration, profiles, enumeration.startLimits(),
            catalogLimits));
  }

  /** Compiles a verified set against one atomic exact/reusable resource snapshot pair. */
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCaptureSet enumeration,
      VerifiedStructureResourceSnapshotPair resources,
      Collection<SubmittedStructureInstanceFacts> instanceFacts) {
    return compile(enumeration, resources, instanceFacts, ReusableProfileResolutionLimits.defaults(),
        ResolvedStructureTargetCatalogLimits.defaults(), StructureTargetCatalogLimits.hardLimits());
  }

  /** Explicit-limit atomic-resource form. */
  public ResolvedStructureTargetCatalogResult compile(
      VerifiedNaturalChunkStructureCaptureSet enumeration,
      VerifiedStructureResourceSnapshotPair resources,
      Collection<SubmittedStructureInstanceFacts> instanceFacts,
      ReusableProfileResolutionLimits resolutionLimits, ResolvedStructureTargetCatalogLimits limits,
      StructureTargetCatalogLimits catalogLimits) {
    Objects.requireNonNull(enumeration, "enumeration");
    Objects.requireNonNull(resources, "resources");
    EnumerationInput input = new EnumerationInput(StructureEnumerationBindingKind.CHUNK_SET,
        enumeration.starts(), enumeration.worldScope(), enumeration.dimension(),
        enumeration.startLimits(), enumeration.semanticRootSha256(),
        enumeration.provenanceRootSha256(), enumeration.limitsRootSha256());
    // The set object itself, not the EnumerationInput, is what the public compiler receives once
    // the effective registry exists.
    return compileInternal(input, resources.exactProfiles().registry(),
        resources.reusableTemplates().registry(), instanceFacts, resolutionLimits, limits, catalogLimits,
        ResourceSnapshotBinding.paired(resources),
        (profiles) -> catalogCompiler.compile(enumeration, profiles, enumeration.startLimits(),
            catalogLimits));
  }

  /**
   * Runs the shared pipeline. Each step whose cost grows with input is charged to the receipt
   * before it runs, and a charge beyond limits.maxWorkUnits() ends the run with
   * WORK_BUDGET_EXCEEDED. Exceptions thrown by the submitted facts collection are turned into
   * UNSTABLE_INPUT results rather than propagated. The order matters: starts are sorted first, and
   * facts are then sorted, grouped and orphan-checked, so that the matching loop can walk both
   * lists in step.
   */
  private ResolvedStructureTargetCatalogResult compileInternal(EnumerationInput enumeration,
      StructureProfileRegistry exactProfiles, ReusableStructureTemplateRegistry templates,
      Collection<SubmittedStructureInstanceFacts> instanceFacts,
      ReusableProfileResolutionLimits resolutionLimits, ResolvedStructureTargetCatalogLimits limits,
      StructureTargetCatalogLimits catalogLimits, ResourceSnapshotBinding resourceBinding,
      CatalogInvocation invocation) {
    // These checks run before any receipt is built, because MutableReceipt.freeze reads the
    // registries, limits and binding on every exit.
    Objects.requireNonNull(exactProfiles, "exactProfiles");
    Objects.requireNonNull(templates, "templates");
    Objects.requireNonNull(instanceFacts, "instanceFacts");
    Objects.requireNonNull(resolutionLimits, "resolutionLimits");
    Objects.requireNonNull(limits, "limits");
    Objects.requireNonNull(catalogLimits, "catalogLimits");
    Objects.requireNonNull(resourceBinding, "resourceBinding");
    // The first size read sizes the copy. It is later compared with both the copied count and a
    // second size read, so a collection whose contents change during the copy is caught.
    final int actualSubmittedFacts;
    try {
      actualSubmittedFacts = instanceFacts.size();
    } catch (RuntimeException ex) {
      // Submitted collections are untrusted; return a typed rejection receipt instead of
      // propagating the collection's exception.
      MutableReceipt invalid = new MutableReceipt(enumeration, enumeration.starts().size(), 0,
          exactProfiles, templates, resolutionLimits, limits, catalogLimits, resourceBinding);
      return reject(ResolvedStructureTargetCatalogFailure.UNSTABLE_INPUT,
          "submitted facts size is unreadable", invalid);
    }
    // A negative size is rejected before it can reach the ArrayList constructor, which would throw
    // for a negative capacity.
    if (actualSubmittedFacts < 0) {
      MutableReceipt invalid = new MutableReceipt(enumeration, enumeration.starts().size(), 0,
          exactProfiles, templates, resolutionLimits, limits, catalogLimits, resourceBinding);
      return reject(ResolvedStructureTargetCatalogFailure.UNSTABLE_INPUT,
          "submitted facts size is negative", invalid);
    }
    // From here on the receipt records the observed fact count. The two early rejections above
    // record zero facts.
    MutableReceipt receipt = new MutableReceipt(enumeration, enumeration.starts().size(),
        actualSubmittedFacts, exactProfiles, templates, resolutionLimits, limits, catalogLimits,
        resourceBinding);
    // Starts are capped at a fixed 4096 and facts at the configured maximum, checked before any
    // copy is charged.
    if (enumeration.starts().size() > 4096 || actualSubmittedFacts > limits.maxSubmittedFacts()) {
      return reject(ResolvedStructureTargetCatalogFailure.INPUT_BUDGET_EXCEEDED,
          "submitted starts or facts exceed assembly limits", receipt);
    }
    ArrayList<CapturedForeignStructureStart> starts = new ArrayList<>(enumeration.starts().size());
    // Copying the starts costs one unit per start.
    if (!receipt.charge(enumeration.starts().size())) {
      return workFailure("copying captured starts", receipt);
    }
    starts.addAll(enumeration.starts());
    if (!receipt.chargeSort(sortReservation(starts.size()))) {
      return workFailure("sorting captured starts", receipt);
    }
    // Sorting starts by root allows the orphan check and the matching loop below to each make one
    // forward pass over starts and facts together.
    starts.sort(Comparator.comparing(CapturedForeignStructureStart::rootSha256));
    ArrayList<SubmittedStructureInstanceFacts> suppliedFacts =
        new ArrayList<>(actualSubmittedFacts);
    try {
      for (SubmittedStructureInstanceFacts facts : instanceFacts) {
        // The size guard rejects an iterator that yields more elements than size() first reported,
        // before the copy can grow past that count. A null element is rejected the same way.
        if (facts == null || suppliedFacts.size() >= actualSubmittedFacts) {
          return reject(ResolvedStructureTargetCatalogFailure.UNSTABLE_INPUT,
              "submitted facts changed or contained null", receipt);
        }
        // Each copied fact costs two units, so three facts charge six units here.
        if (!receipt.charge(2L)) {
          return workFailure("copying submitted facts", receipt);
        }
        suppliedFacts.add(facts);
        // Incremented as the copy proceeds, so a receipt frozen by a later rejection shows how
        // many facts were copied.
        receipt.copiedFacts++;
      }
    } catch (RuntimeException ex) {
      return reject(ResolvedStructureTargetCatalogFailure.UNSTABLE_INPUT,
          "submitted facts iterator is unreadable", receipt);
    }
    final int finalFactsSize;
    try {
      finalFactsSize = instanceFacts.size();
    } catch (RuntimeException ex) {
      return reject(ResolvedStructureTargetCatalogFailure.UNSTABLE_INPUT,
          "submitted facts final size is unreadable", receipt);
    }
    // Example: size() first reports 3, the iterator yields 2, and size() then reports 2. The
    // copied count of 2 differs from 3, so the run is rejected.
    if (suppliedFacts.size() != actualSubmittedFacts || finalFactsSize != actualSubmittedFacts) {
      return reject(ResolvedStructureTargetCatalogFailure.UNSTABLE_INPUT,
          "submitted facts changed during bounded copy", receipt);
    }
    if (!receipt.chargeSort(sortReservation(suppliedFacts.size()))) {
      return workFailure("sorting submitted facts", receipt);
    }
    // Ordering by capture root, then fact root, puts all facts for one capture next to each other,
    // which the group scan relies on. It also makes factsSetRoot independent of the caller's
    // iteration order.
    suppliedFacts.sort(Comparator.comparing(SubmittedStructureInstanceFacts::captureRootSha256)
        .thenComparing(SubmittedStructureInstanceFacts::rootSha256));
    // Computed before the grouping checks, so a run rejected for duplicate facts still carries the
    // submitted set's root.
    receipt.submittedFactsSetRootSha256 = factsSetRoot(suppliedFacts);
    if (!receipt.charge(suppliedFacts.size())) {
      return workFailure("checking submitted fact groups", receipt);
    }
    // Walks runs of equal capture roots, allowing each capture at most one fact. Because index
    // jumps to group, each element is examined once.
    for (int index = 0; index < suppliedFacts.size();) {
      int group = index + 1;
      while (group < suppliedFacts.size() && suppliedFacts.get(index).captureRootSha256()
          .equals(suppliedFacts.get(group).captureRootSha256())) {
        group++;
      }
      // Within a run sorted by fact root, equal first and last roots mean every entry has that
      // root, so the facts are duplicates; otherwise at least two entries differ and they
      // conflict. Example: roots a,a give DUPLICATE_INSTANCE_FACTS, while a,b give
      // CONFLICTING_INSTANCE_FACTS.
      if (group - index > 1) {
        SubmittedStructureInstanceFacts first = suppliedFacts.get(index);
        SubmittedStructureInstanceFacts last = suppliedFacts.get(group - 1);
        return reject(first.rootSha256().equals(last.rootSha256())
            ? ResolvedStructureTargetCatalogFailure.DUPLICATE_INSTANCE_FACTS
            : ResolvedStructureTargetCatalogFailure.CONFLICTING_INSTANCE_FACTS,
            first.captureRootSha256(), receipt);
      }
      index = group;
    }
    // Merge-style scan. Both lists are sorted by the same root and facts are now unique per
    // capture, so starIndex only moves forward. Each iteration either advances starIndex or ends
    // one fact's search, so the scan charges at most one unit per start plus one per fact.
    int starIndex = 0;
    for (SubmittedStructureInstanceFacts facts : suppliedFacts) {
      boolean matched = false;
      while (starIndex < starts.size()) {
        if (!receipt.charge(1L)) {
          return workFailure("checking orphan facts", receipt);
        }
        int comparison = starts.get(starIndex).rootSha256().compareTo(facts.captureRootSha256());
        // The first start whose root is not below the fact's capture root decides the match: equal
        // means the fact has a start, greater means no start has that root. On a match starIndex
        // stays put, and the next fact's capture root is strictly greater.
        if (comparison >= 0) {
          matched = comparison == 0;
          break;
        }
        starIndex++;
      }
      // Also reached when the starts run out first, for example for a fact whose capture root
      // sorts after every start root.
      if (!matched) {
        return reject(ResolvedStructureTargetCatalogFailure.ORPHAN_INSTANCE_FACTS,
            facts.captureRootSha256(), receipt);
      }
    }
    // Holds the exact or reusable profile chosen for each start. Unresolved starts add nothing
    // here but still receive a selection record.
    ArrayList<StructureConnectionProfile> effective = new ArrayList<>(starts.size());
    int suppliedIndex = 0;
    for (CapturedForeignStructureStart start : starts) {
      if (!receipt.charge(1L)) {
        return workFailure("matching submitted facts", receipt);
      }
      SubmittedStructureInstanceFacts facts = null;
      // Facts are unique per capture and sorted like the starts, so consuming them in order pairs
      // each start with at most one fact. The orphan check above ensures every fact finds its
      // start.
      if (suppliedIndex < suppliedFacts.size() && suppliedFacts.get(suppliedIndex)
          .captureRootSha256().equals(start.rootSha256())) {
        facts = suppliedFacts.get(suppliedIndex++);
      }
      if (!receipt.charge(1L)) {
        return workFailure("checking profile eligibility", receipt);
      }
      // Recorded for every outcome that had facts, including exact-profile picks and ineligible
      // captures.
      Optional<String> factsRootSha256 = Optional.ofNullable(facts)
          .map(SubmittedStructureInstanceFacts::rootSha256);
      // Starts that fail the eligibility checks in profileIdentity are recorded as unresolved and
      // never reach either registry.
      Optional<ProfileIdentity> identity = profileIdentity(start, enumeration);
      if (identity.isEmpty()) {
        if (!receipt.charge(2L)) {
          return workFailure("recording ineligible capture", receipt);
        }
        receipt.add(StructureProfileSelectionDisposition.create(start.rootSha256(),
            start.instanceIdentityRootSha256(), StructureProfileSelectionDisposition.Selection.UNRESOLVED,
            StructureProfileSelectionDisposition.Reason.CAPTURE_NOT_PROFILE_ELIGIBLE, factsRootSha256,
            Optional.empty(), Optional.empty(), Optional.empty()));
        continue;
      }
      if (!receipt.charge(1L)) {
        return workFailure("looking up exact profile", receipt);
      }
      receipt.exactLookups++;
      ProfileLookupResult exact = exactProfiles.lookup(identity.orElseThrow());
      // An exact profile wins even when facts were submitted. The reason UNCONSUMED_EXACT_FACTS
      // marks facts that were supplied but not used.
      if (exact.found()) {
        if (!receipt.charge(3L)) {
          return workFailure("recording exact profile", receipt);
        }
        StructureConnectionProfile profile = exact.profile().orElseThrow();
        effective.add(profile);
        receipt.exactProfiles++;
        receipt.add(StructureProfileSelectionDisposition.create(start.rootSha256(),
            start.instanceIdentityRootSha256(), StructureProfileSelectionDisposition.Selection.EXACT_PROFILE,
            facts == null ? StructureProfileSelectionDisposition.Reason.EXACT_PROFILE
                : StructureProfileSelectionDisposition.Reason.UNCONSUMED_EXACT_FACTS,
            factsRootSha256, Optional.empty(), Optional.of(profile.digest()), Optional.empty()));
      } else if (facts == null) {
        // With no exact profile and no facts there is nothing to resolve, so the start stays
        // unresolved without counting a reusable attempt.
        if (!receipt.charge(2L)) {
          return workFailure("recording missing instance facts", receipt);
        }
        receipt.add(StructureProfileSelectionDisposition.create(start.rootSha256(),
            start.instanceIdentityRootSha256(), StructureProfileSelectionDisposition.Selection.UNRESOLVED,
            StructureProfileSelectionDisposition.Reason.MISSING_INSTANCE_FACTS, Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty()));
      } else {
        // The attempt cap is checked before charging. Exceeding it ends the whole run rather than
        // leaving this one start unresolved.
        if (receipt.reusableAttempts >= limits.maxReusableResolutions()) {
          return reject(ResolvedStructureTargetCatalogFailure.REUSABLE_RESOLUTION_LIMIT_EXCEEDED,
              start.rootSha256(), receipt);
        }
        // The caller charges the resolver's full work ceiling plus 3 units for its own
        // bookkeeping, while resolutionWorkReservations records only the ceiling. Example: a
        // ceiling of 1000 charges 1003 units and adds 1000 to the reservations. addExact throws
        // ArithmeticException on overflow.
        long maxWorkUnits = resolutionLimits.maxWorkUnits();
        if (!receipt.chargeResolution(Math.addExact(maxWorkUnits, 3L), maxWorkUnits)) {
          return workFailure("resolving reusable profile", receipt);
        }
        // Counted before the call, so an attempt that is rejected still counts toward
        // maxReusableResolutions.
        receipt.reusableAttempts++;
        ReusableProfileResolutionResult result = resolver.resolve(start, templates, facts,
            resolutionLimits);
        // Any result that is not Accepted is treated as Rejected.
        if (result instanceof ReusableProfileResolutionResult.Accepted accepted) {
          ResolvedReusableStructureProfile resolved = accepted.capability();
          StructureConnectionProfile profile = resolved.profile();
          effective.add(profile);
          receipt.reusableProfiles++;
          receipt.add(StructureProfileSelectionDisposition.create(start.rootSha256(),
              start.instanceIdentityRootSha256(), StructureProfileSelectionDisposition.Selection.REUSABLE_PROFILE,
              StructureProfileSelectionDisposition.Reason.RESOLVED_REUSABLE, factsRootSha256,
              Optional.of(resolved.template().rootSha256()), Optional.of(profile.digest()),
              Optional.of(resolved.rootSha256())));
        } else {
          ReusableProfileResolutionResult.Rejected rejected =
              (ReusableProfileResolutionResult.Rejected) result;
          // An unknown template leaves the start unresolved and the run continues; the cross-check
          // later requires the public catalog to report UNKNOWN_PROFILE for it. Every other
          // rejection is recorded and then ends the run.
          if (rejected.failure() == ReusableProfileResolutionFailure.UNKNOWN_TEMPLATE) {
            receipt.add(StructureProfileSelectionDisposition.create(start.rootSha256(),
                start.instanceIdentityRootSha256(), StructureProfileSelectionDisposition.Selection.UNRESOLVED,
                StructureProfileSelectionDisposition.Reason.RESOLUTION_UNKNOWN_TEMPLATE, factsRootSha256,
                Optional.empty(), Optional.empty(), Optional.of(rejected.receipt().rootSha256())));
          } else {
            // The selection is added before rejecting, so the frozen receipt's selection set
            // includes the failing start.
            receipt.add(StructureProfileSelectionDisposition.create(start.rootSha256(),
                start.instanceIdentityRootSha256(), StructureProfileSelectionDisposition.Selection.UNRESOLVED,
                StructureProfileSelectionDisposition.Reason.RESOLUTION_REJECTED, factsRootSha256,
                Optional.empty(), Optional.empty(), Optional.of(rejected.receipt().rootSha256())));
            return reject(ResolvedStructureTargetCatalogFailure.REUSABLE_RESOLUTION_FAILED,
                rejected.failure().name() + ":" + start.rootSha256(), receipt);
          }
        }
      }
    }
    if (!receipt.chargeSort(sortReservation(effective.size()))) {
      return workFailure("sorting effective profiles", receipt);
    }
    // Sorting by identity puts equal identities next to each other, so one adjacent-pair scan
    // finds any two starts whose chosen profiles share an identity.
    effective.sort(Comparator.comparing(StructureConnectionProfile::identity));
    if (!receipt.charge(effective.size())) {
      return workFailure("checking effective profile identities", receipt);
    }
    // Example: two starts resolve to profiles with the same identity. After sorting they are
    // adjacent, and the run rejects with that identity as the detail.
    for (int index = 1; index < effective.size(); index++) {
      if (effective.get(index - 1).identity().equals(effective.get(index).identity())) {
        return reject(ResolvedStructureTargetCatalogFailure.EFFECTIVE_PROFILE_IDENTITY_CONFLICT,
            effective.get(index).identity().toString(), receipt);
      }
    }
    // Building the registry is charged a sort reservation, plus one unit per profile, plus one.
    // For 4 profiles that is 40 + 5 = 45 units.
    if (!receipt.charge(Math.addExact(sortReservation(effective.size()),
        Math.addExact(effective.size(), 1L)))) {
      return workFailure("building effective profile registry", receipt);
    }
    StructureProfileRegistry.BuildResult registry =
        StructureProfileRegistry.build(effective);
    if (!registry.accepted()) {
      return reject(ResolvedStructureTargetCatalogFailure.EFFECTIVE_PROFILE_REGISTRY_REJECTED,
          registry.reason().name(), receipt);
    }
    StructureProfileRegistry profiles = registry.registry().orElseThrow();
    // Recorded before delegation, so a delegated rejection still shows which registry the public
    // compiler saw.
    receipt.effectiveRegistryRootSha256 = Optional.of(profiles.digest());
    if (!receipt.charge(1L)) {
      return workFailure("delegating catalog compilation", receipt);
    }
    // Runs the closure supplied by the public overload, passing it the freshly built registry.
    StructureTargetCatalogCompilation compilation = invocation.compile(profiles);
    // The delegated receipt root is kept whether or not the compilation is accepted.
    receipt.delegatedCatalogReceiptRootSha256 = Optional.of(
        compilation.receipt().receiptRootSha256());
    if (!compilation.accepted()) {
      return reject(ResolvedStructureTargetCatalogFailure.DELEGATED_CATALOG_REJECTED,
          compilation.failure().name(), receipt);
    }
    VerifiedSubmittedStructureTargetCatalog catalog = compilation.catalog().orElseThrow();
    receipt.delegatedCatalogRootSha256 = Optional.of(catalog.rootSha256());
    // The cross-check is charged eight units per delegated disposition plus one, so 5 dispositions
    // cost 41 units.
    if (!receipt.charge(Math.addExact(1L, Math.multiplyExact(8L, catalog.dispositions().size())))) {
      return workFailure("validating delegated profile selections", receipt);
    }
    // The public catalog must agree with the selections made here before anything is issued.
    Optional<String> mismatch = selectionMismatch(receipt.selections, catalog.dispositions());
    if (mismatch.isPresent()) {
      return reject(ResolvedStructureTargetCatalogFailure.DELEGATED_SELECTION_MISMATCH,
          mismatch.orElseThrow(), receipt);
    }
    // The success receipt is frozen with NONE and issued together with the catalog and selections,
    // using this class's single ISSUE_PROOF instance.
    ResolvedStructureTargetCatalogReceipt resolvedReceipt =
        receipt.freeze(ResolvedStructureTargetCatalogFailure.NONE);
    VerifiedResolvedStructureTargetCatalog verified =
        VerifiedResolvedStructureTargetCatalog.issue(ISSUE_PROOF, catalog, receipt.selections,
            resolvedReceipt);
    return new ResolvedStructureTargetCatalogResult(Optional.of(verified),
        ResolvedStructureTargetCatalogFailure.NONE, "", resolvedReceipt);
  }

  /**
   * Returns the first disagreement between the local selections and the delegated dispositions, as
   * a short code joined to a capture root, or empty when none is found. The checks are, in order:
   * equal counts, unique catalog captures, a catalog entry for every selection, matching source
   * ids, then outcome rules that depend on the selection kind.
   */
  private static Optional<String> selectionMismatch(
      List<StructureProfileSelectionDisposition> resolverSelections,
      List<StructureTargetDisposition> catalogDispositions) {
    if (resolverSelections.size() != catalogDispositions.size()) {
      return Optional.of("SELECTION_COVERAGE_COUNT");
    }
    // A capacity of twice the count, and at least 1, keeps the map from resizing under the default
    // load factor.
    Map<String, StructureTargetDisposition> byCapture = new HashMap<>(
        Math.max(1, catalogDispositions.size() * 2));
    for (StructureTargetDisposition disposition : catalogDispositions) {
      if (byCapture.putIfAbsent(disposition.captureRootSha256(), disposition) != null) {
        return Optional.of("DUPLICATE_CATALOG_CAPTURE:" + disposition.captureRootSha256());
      }
    }
    for (StructureProfileSelectionDisposition selection : resolverSelections) {
      StructureTargetDisposition target = byCapture.get(selection.captureRootSha256());
      if (target == null) {
        return Optional.of("MISSING_CATALOG_CAPTURE:" + selection.captureRootSha256());
      }
      // The public catalog's source id for a capture must be the fixed prefix followed by the
      // selection's instance identity root.
      if (!("b7_roads:foreign_structure/" + selection.instanceIdentityRootSha256())
          .equals(target.sourceId())) {
        return Optional.of("INSTANCE_IDENTITY_MISMATCH:" + selection.captureRootSha256());
      }
      // An unresolved selection must appear publicly as SKIPPED with no profile digest.
      if (selection.selection() == StructureProfileSelectionDisposition.Selection.UNRESOLVED) {
        if (target.outcome() != StructureTargetOutcome.SKIPPED || target.profileSha256().isPresent()) {
          return Optional.of("UNRESOLVED_CAPTURE_WAS_PROFILED:" + selection.captureRootSha256());
        }
        // Missing facts and unknown templates must also carry the UNKNOWN_PROFILE reason code
        // publicly. An ineligible capture only has to be skipped, with any reason code.
        boolean mustMapToUnknownProfile = false;
        switch (selection.reason()) {
          case MISSING_INSTANCE_FACTS, RESOLUTION_UNKNOWN_TEMPLATE -> mustMapToUnknownProfile = true;
          case CAPTURE_NOT_PROFILE_ELIGIBLE -> mustMapToUnknownProfile = false;
          case RESOLUTION_REJECTED -> {
            // A resolver rejection is a hard run failure and must never be downgraded into a
            // skipped public disposition.
            return Optional.of("REJECTED_RESOLUTION_REACHED_DELEGATE:"
                + selection.captureRootSha256());
          }
          case EXACT_PROFILE, UNCONSUMED_EXACT_FACTS, RESOLVED_REUSABLE -> {
            // A selected profile is never an unresolved disposition.
            return Optional.of("INVALID_UNRESOLVED_SELECTION_REASON:"
                + selection.captureRootSha256());
          }
          // Any other reason adds no further check beyond the SKIPPED rule above.
          default -> {
          }
        }
        if (mustMapToUnknownProfile
            && target.reasonCode().filter("UNKNOWN_PROFILE"::equals).isEmpty()) {
          return Optional.of("UNRESOLVED_REASON_MISMATCH:" + selection.captureRootSha256());
        }
      } else if (!selection.profileRootSha256().equals(target.profileSha256())) {
        return Optional.of("SELECTED_PROFILE_MISMATCH:" + selection.captureRootSha256());
      }
    }
    return Optional.empty();
  }

  /**
   * Reserves 2·n·ceil(log2 n) plus 6·n units for sorting n items, and nothing for fewer than two
   * items. The expression 32 - numberOfLeadingZeros(size - 1) is the bit length of size - 1, which
   * equals ceil(log2 size). Example: size 5 gives bit length 3, so 2·15 + 30 = 60.
   */
  private static long sortReservation(int size) {
    if (size < 2) {
      return 0L;
    }
    long compareBound = (long) size * (32 - Integer.numberOfLeadingZeros(size - 1));
    return Math.addExact(Math.multiplyExact(compareBound, 2L), Math.multiplyExact((long) size, 6L));
  }

  /**
   * A start is eligible only when all of these hold: its observation is VALID, it carries the
   * enumeration's world scope, and its structure id is present and equals the observed registered
   * id. Its expected chunk must also match the observed chunk, it must have been captured under
   * the same start limits, and the observed dimension string must equal the enumeration
   * dimension's text. The resulting identity combines the structure id, dimension and observed
   * bounding box.
   */
  private static Optional<ProfileIdentity> profileIdentity(
      CapturedForeignStructureStart start, EnumerationInput enumeration) {
    ForeignStructureStartObservation observation = start.observation();
    if (observation.state() != ForeignStructureStartObservation.State.VALID
        || start.worldScope().filter(enumeration.worldScope()::equals).isEmpty()
        || start.enumerationStructureId().isEmpty()
        || !start.expectedStartChunk().equals(observation.startChunk())
        || !start.enumerationStructureId().equals(observation.registeredStructureId())
        || !start.captureLimitsRootSha256().equals(enumeration.startLimits().canonicalSha256())
        || !observation.dimension().equals(enumeration.dimension().toString())) {
      return Optional.empty();
    }
    // A malformed id or a missing bounding box throws here, and that exception is folded into
    // ineligibility rather than failing the run.
    try {
      return Optional.of(new ProfileIdentity(
          ResourceId.of(start.enumerationStructureId().orElseThrow()),
          enumeration.dimension(), observation.boundingBox().orElseThrow()));
    } catch (RuntimeException ignored) {
      return Optional.empty();
    }
  }

  /**
   * All budget exhaustion reports the same failure code, with the detail naming the step that ran
   * out.
   */
  private static ResolvedStructureTargetCatalogResult workFailure(String detail,
      MutableReceipt receipt) {
    return reject(ResolvedStructureTargetCatalogFailure.WORK_BUDGET_EXCEEDED, detail, receipt);
  }

  /**
   * Every failure path freezes the receipt with the failure and returns no catalog. The detail is
   * passed through bounded first.
   */
  private static ResolvedStructureTargetCatalogResult reject(
      ResolvedStructureTargetCatalogFailure failure, String detail, MutableReceipt receipt) {
    ResolvedStructureTargetCatalogReceipt frozen = receipt.freeze(failure);
    return new ResolvedStructureTargetCatalogResult(Optional.empty(), failure, bounded(detail),
        frozen);
  }

  /**
   * Hashes a domain label, the count, and each pair of capture root and fact root in list order.
   * Callers sort the list first, so the root does not depend on the submitted order.
   */
  private static String factsSetRoot(List<SubmittedStructureInstanceFacts> facts) {
    CanonicalSha256 digest = new CanonicalSha256(
        "dtc-road-network:submitted-structure-instance-facts-set:v1").put(facts.size());
    facts.forEach(item -> digest.put(item.captureRootSha256()).put(item.rootSha256()));
    return digest.finish();
  }

  /**
   * Used as the initial facts-set root, so a receipt frozen before the copy still carries a root
   * computed the same way as real sets.
   */
  private static String emptyFactsSetRoot() {
    return factsSetRoot(List.of());
  }

  /**
   * Null becomes empty. ISO control characters are removed before the 512 code-point cap, so a
   * detail containing newlines still keeps up to 512 visible code points.
   */
  private static String bounded(String value) {
    return value == null ? ""
        : value.codePoints().filter(codePoint -> !Character.isISOControl(codePoint)).limit(512L)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
            .toString();
  }

  /**
   * Revision zero with no root means unpaired, and a positive revision must come with a
   * well-formed SHA-256 root. A negative revision, or any mismatch between the two, throws
   * IllegalArgumentException.
   */
  private record ResourceSnapshotBinding(long reloadRevision, Optional<String> pairRootSha256) {
    private ResourceSnapshotBinding {
      Objects.requireNonNull(pairRootSha256, "pairRootSha256");
      pairRootSha256.ifPresent(root -> {
        if (!CanonicalSha256.isSha256(root)) {
          throw new IllegalArgumentException("INVALID_STRUCTURE_RESOURCE_PAIR_ROOT");
        }
      });
      if (reloadRevision < 0L || (reloadRevision > 0L) != pairRootSha256.isPresent()) {
        throw new IllegalArgumentException("INVALID_STRUCTURE_RESOURCE_PAIR_BINDING");
      }
    }

    private static ResourceSnapshotBinding unpaired() {
      return new ResourceSnapshotBinding(0L, Optional.empty());
    }

    /**
     * A pair reporting revision zero fails the constructor check, since a present root requires a
     * positive revision.
     */
    private static ResourceSnapshotBinding paired(VerifiedStructureResourceSnapshotPair pair) {
      return new ResourceSnapshotBinding(pair.reloadRevision(), Optional.of(pair.rootSha256()));
    }
  }

  /**
   * Defers the public compile call, whose argument type differs between a single capture and a
   * set, until compileInternal has built the effective registry.
   */
  @FunctionalInterface
  private interface CatalogInvocation {
    StructureTargetCatalogCompilation compile(StructureProfileRegistry profiles);
  }

  /**
   * Common view of a single capture or a capture set. The starts are copied into an unmodifiable
   * list, the three roots must be SHA-256 strings, and the RAW_SUBMISSION binding kind is refused.
   */
  private record EnumerationInput(StructureEnumerationBindingKind kind,
      List<CapturedForeignStructureStart> starts, ForeignStructureWorldScope worldScope,
      ResourceId dimension, ForeignStructureStartLimits startLimits, String semanticRootSha256,
      String provenanceRootSha256, String limitsRootSha256) {
    private EnumerationInput {
      Objects.requireNonNull(kind, "kind");
      starts = List.copyOf(starts);
      Objects.requireNonNull(worldScope, "worldScope");
      Objects.requireNonNull(dimension, "dimension");
      Objects.requireNonNull(startLimits, "startLimits");
      requireRoot(semanticRootSha256);
      requireRoot(provenanceRootSha256);
      requireRoot(limitsRootSha256);
      if (kind == StructureEnumerationBindingKind.RAW_SUBMISSION) {
        throw new IllegalArgumentException("RAW_RESOLVED_STRUCTURE_ENUMERATION");
      }
    }

    private static void requireRoot(String value) {
      if (!CanonicalSha256.isSha256(value)) {
        throw new IllegalArgumentException("INVALID_RESOLVED_STRUCTURE_ENUMERATION_ROOT");
      }
    }
  }

  /**
   * Collects counters, work charges, selections and roots for one compileInternal run, and is
   * created fresh for each call. freeze can run at any point and builds the public receipt from
   * whatever has been recorded so far.
   */
  private static final class MutableReceipt {
    private final EnumerationInput enumeration;
    private final int submittedStarts;
    private final int submittedFacts;
    private final StructureProfileRegistry exactRegistry;
    private final ReusableStructureTemplateRegistry templates;
    private final ReusableProfileResolutionLimits resolutionLimits;
    private final ResolvedStructureTargetCatalogLimits limits;
    private final StructureTargetCatalogLimits catalogLimits;
    private final ResourceSnapshotBinding resourceBinding;
    /**
     * One entry per processed start, in sorted start order. On success the same list is handed to
     * the verified catalog.
     */
    private final ArrayList<StructureProfileSelectionDisposition> selections = new ArrayList<>();
    private int copiedFacts;
    private int exactLookups;
    private int exactProfiles;
    private int reusableAttempts;
    private int reusableProfiles;
    /**
     * sortWorkUnits and resolutionWorkReservations are subtotals kept for the receipt; only
     * workUnits is checked against the limit.
     */
    private long sortWorkUnits;
    private long resolutionWorkReservations;
    private long workUnits;
    private String submittedFactsSetRootSha256 = emptyFactsSetRoot();
    private Optional<String> effectiveRegistryRootSha256 = Optional.empty();
    private Optional<String> delegatedCatalogReceiptRootSha256 = Optional.empty();
    private Optional<String> delegatedCatalogRootSha256 = Optional.empty();

    private MutableReceipt(EnumerationInput enumeration, int submittedStarts,
        int submittedFacts, StructureProfileRegistry exactRegistry,
        ReusableStructureTemplateRegistry templates,
        ReusableProfileResolutionLimits resolutionLimits,
        ResolvedStructureTargetCatalogLimits limits,
        StructureTargetCatalogLimits catalogLimits,
        ResourceSnapshotBinding resourceBinding) {
      this.enumeration = enumeration;
      this.submittedStarts = submittedStarts;
      this.submittedFacts = submittedFacts;
      this.exactRegistry = exactRegistry;
      this.templates = templates;
      this.resolutionLimits = resolutionLimits;
      this.limits = limits;
      this.catalogLimits = catalogLimits;
      this.resourceBinding = resourceBinding;
    }

    /**
     * Refuses negative charges and any charge larger than the remaining budget. The comparison is
     * written as a subtraction, so it cannot overflow. Example: with a limit of 100 and 98 used, a
     * charge of 3 fails and workUnits stays at 98.
     */
    private boolean charge(long units) {
      if (units < 0L || units > limits.maxWorkUnits() - workUnits) {
        return false;
      }
      workUnits += units;
      return true;
    }

    private boolean chargeSort(long units) {
      if (!charge(units)) {
        return false;
      }
      sortWorkUnits += units;
      return true;
    }

    /**
     * Charges the full ceiling against the budget but records only the caller's reservation in the
     * resolution subtotal.
     */
    private boolean chargeResolution(long calleeCeiling, long callerReservation) {
      if (!charge(calleeCeiling)) {
        return false;
      }
      resolutionWorkReservations += callerReservation;
      return true;
    }

    private void add(StructureProfileSelectionDisposition selection) {
      selections.add(selection);
    }

    private ResolvedStructureTargetCatalogReceipt freeze(
        ResolvedStructureTargetCatalogFailure failure) {
      // Every selection is exact, reusable or unresolved, so the remainder counts the unresolved
      // entries.
      int unresolved = selections.size() - exactProfiles - reusableProfiles;
      String selectionSetRootSha256 =
          VerifiedResolvedStructureTargetCatalog.selectionSetRoot(selections);
      return ResolvedStructureTargetCatalogReceipt.create(failure, enumeration.kind(),
          resourceBinding.reloadRevision(), resourceBinding.pairRootSha256(),
          submittedStarts, submittedFacts, copiedFacts, selections.size(), exactLookups,
          exactProfiles, reusableAttempts, reusableProfiles, unresolved, sortWorkUnits,
          resolutionWorkReservations, workUnits, enumeration.semanticRootSha256(),
          enumeration.provenanceRootSha256(), enumeration.limitsRootSha256(),
          enumeration.worldScope().rootSha256(), enumeration.startLimits().canonicalSha256(),
          exactRegistry.digest(),
          templates.rootSha256(), submittedFactsSetRootSha256, selectionSetRootSha256,
          resolutionLimits.rootSha256(), limits.rootSha256(), catalogLimits.rootSha256(),
          effectiveRegistryRootSha256, delegatedCatalogReceiptRootSha256,
          delegatedCatalogRootSha256);
    }
  }

  /** Internal proof used to issue verified resolved catalogs. */
  static final class ResolutionIssueProof
      implements VerifiedResolvedStructureTargetCatalog.IssueProof {
    /**
     * The private constructor keeps instance creation inside this class; the single instance is
     * ISSUE_PROOF.
     */
    private ResolutionIssueProof() {}
  }

  private static final ResolutionIssueProof ISSUE_PROOF = new ResolutionIssueProof();
}
