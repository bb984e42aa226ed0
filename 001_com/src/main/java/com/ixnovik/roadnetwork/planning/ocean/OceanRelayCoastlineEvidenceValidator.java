/*
 * Checks that submitted per-site evidence covers exactly the sites an ocean relay demand implies
 * (start coast, each relay joint, end coast), each with its role's full facet list and all drawn
 * from one evidence set. validate derives the expected sites and checks budgets before reading the
 * input. It then walks the collection twice, turning any runtime exception or count drift into
 * UNSTABLE_EVIDENCE_INPUT and requiring the second pass to return the same site hashes. Matching
 * sites are reordered into travel order and wrapped in BoundEvidence, whose constructor repeats
 * the checks and hashes the result; its authorization flags are all false.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Binds complete pure submitted coast/relay site-facet evidence to one minimum-relay ocean demand.
 *
 * <p>This converts only artifact coverage into structurally validated evidence: it proves that
 * every expected endpoint/relay has every facet exactly once and that all sites came from the same
 * inspected evidence set. Submitted records are not authenticated, not same-revision verified, not
 * trusted for safety, and not materializable. Travel order, not evidence-set iteration order,
 * defines the stable evidence hash.
 */
public final class OceanRelayCoastlineEvidenceValidator {
    /**
     * Caps on sites, facet entries and work units, each held between 1 and its hard maximum;
     * rootSha256 binds these values into the bound evidence hash.
     */
    public record Limits(int maxSites, int maxFacetAssignments, long maxWorkUnits) {
        public static final int FORMAT_VERSION = 1;
        public static final int HARD_MAX_SITES = 8_192;
        /**
         * Seven facets per site: 8,192 × 7 = 57,344.
         */
        public static final int HARD_MAX_FACET_ASSIGNMENTS =
                HARD_MAX_SITES * EvidenceFacet.values().length;
        public static final long HARD_MAX_WORK_UNITS = 100_000L;

        public Limits {
            if (maxSites < 1 || maxSites > HARD_MAX_SITES
                    || maxFacetAssignments < 1
                    || maxFacetAssignments > HARD_MAX_FACET_ASSIGNMENTS
                    || maxWorkUnits < 1L
                    || maxWorkUnits > HARD_MAX_WORK_UNITS) {
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_COASTLINE_EVIDENCE_LIMITS");
            }
        }

        /**
         * The default facet cap counts six facets per site, the length of either required list:
         * 8,192 × 6 = 49,152. The default budget of 20,000 work units allows at most 1,333 sites,
         * because a complete input costs 15 units per site.
         */
        public static Limits defaults() {
            return new Limits(
                    HARD_MAX_SITES,
                    HARD_MAX_SITES * COAST_FACETS.size(),
                    20_000);
        }

        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:ocean-relay-coastline-evidence-limits:v1")
                    .put((long) FORMAT_VERSION).put(maxSites).put(maxFacetAssignments).put(maxWorkUnits)
                    .finish();
        }
    }

    public enum SiteRole { START_COAST, RELAY_JOINT, END_COAST }
    public enum EvidenceFacet {
        EXACT_FOOTPRINT_COVERAGE_SUBMITTED,
        BEARING_SUBSTRATE_SUBMITTED,
        PROTECTION_CLEARANCE_SUBMITTED,
        FOREIGN_STRUCTURE_ABSENCE_SUBMITTED,
        BLOCK_ENTITY_ABSENCE_SUBMITTED,
        COASTLINE_TRANSITION_SUBMITTED,
        DECK_HEADROOM_CLEARANCE_SUBMITTED
    }

    /**
     * Both required lists keep ascending ordinal order, the order SiteEvidence enforces, so
     * List.equals can compare them directly with submitted facets. Coast sites need the coastline
     * transition facet, and relay joints need the deck headroom facet in its place.
     */
    private static final List<EvidenceFacet> COAST_FACETS = List.of(
            EvidenceFacet.EXACT_FOOTPRINT_COVERAGE_SUBMITTED,
            EvidenceFacet.BEARING_SUBSTRATE_SUBMITTED,
            EvidenceFacet.PROTECTION_CLEARANCE_SUBMITTED,
            EvidenceFacet.FOREIGN_STRUCTURE_ABSENCE_SUBMITTED,
            EvidenceFacet.BLOCK_ENTITY_ABSENCE_SUBMITTED,
            EvidenceFacet.COASTLINE_TRANSITION_SUBMITTED);
    private static final List<EvidenceFacet> RELAY_FACETS = List.of(
            EvidenceFacet.EXACT_FOOTPRINT_COVERAGE_SUBMITTED,
            EvidenceFacet.BEARING_SUBSTRATE_SUBMITTED,
            EvidenceFacet.PROTECTION_CLEARANCE_SUBMITTED,
            EvidenceFacet.FOREIGN_STRUCTURE_ABSENCE_SUBMITTED,
            EvidenceFacet.BLOCK_ENTITY_ABSENCE_SUBMITTED,
            EvidenceFacet.DECK_HEADROOM_CLEARANCE_SUBMITTED);

    public record SiteEvidence(
            RoadPosition position, SiteRole role, List<EvidenceFacet> facets,
            String sourceEvidenceSetRootSha256, String sourceSiteEvidenceRootSha256) {
        public static final int FORMAT_VERSION = 1;

        public SiteEvidence {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(role, "role");
            facets = List.copyOf(Objects.requireNonNull(facets, "facets"));
            if (!CanonicalSha256.isSha256(sourceEvidenceSetRootSha256)
                    || !CanonicalSha256.isSha256(sourceSiteEvidenceRootSha256)) {
                throw new IllegalArgumentException("INVALID_OCEAN_SITE_EVIDENCE_ROOT");
            }
            // Ordinals must rise strictly, so duplicates and out-of-order entries are rejected.
            // For example, BEARING_SUBSTRATE followed by EXACT_FOOTPRINT_COVERAGE fails.
            int previous = -1;
            for (EvidenceFacet facet : facets) {
                if (facet == null || facet.ordinal() <= previous) {
                    throw new IllegalArgumentException("NONCANONICAL_OCEAN_SITE_EVIDENCE_FACETS");
                }
                previous = facet.ordinal();
            }
        }

        /**
         * The facet count is hashed before the names, so the list's length is fixed in the digest.
         */
        public String rootSha256() {
            CanonicalSha256 hash = new CanonicalSha256(
                    "dtc-road-network:ocean-relay-coastline-site-evidence:v1")
                    .put((long) FORMAT_VERSION).put(position.canonicalToken()).put(role.name())
                    .put(sourceEvidenceSetRootSha256).put(sourceSiteEvidenceRootSha256)
                    .put(facets.size());
            facets.forEach(facet -> hash.put(facet.name()));
            return hash.finish();
        }
    }

    public enum Failure {
        NONE, INVALID_SOURCE, INVALID_EVIDENCE_INPUT, SITE_LIMIT_EXCEEDED,
        FACET_LIMIT_EXCEEDED, WORK_LIMIT_EXCEEDED, SITE_COUNT_MISMATCH,
        UNSTABLE_EVIDENCE_INPUT, INVALID_SITE_EVIDENCE, EXTRA_SITE, DUPLICATE_SITE,
        SITE_ROLE_MISMATCH, EVIDENCE_SET_ROOT_MISMATCH, INCOMPLETE_COAST_EVIDENCE,
        INCOMPLETE_RELAY_EVIDENCE, MISSING_SITE
    }

    /**
     * Built only by validate through the private constructor, which repeats the coverage checks
     * and throws if any of them fails.
     */
    public static final class BoundEvidence {
        public static final int FORMAT_VERSION = 1;
        private final OceanRelaySpanDemand source;
        private final Limits limits;
        private final List<SiteEvidence> sitesInTravelOrder;
        private final List<SiteEvidence> relayJoints;
        private final long workUnits;
        private final String sourceEvidenceSetRootSha256;
        private final String siteIndexRootSha256;
        private final String rootSha256;

        private BoundEvidence(
                OceanRelaySpanDemand source, Limits limits,
                List<SiteEvidence> sitesInTravelOrder, long workUnits) {
            this.source = Objects.requireNonNull(source, "source");
            this.limits = Objects.requireNonNull(limits, "limits");
            this.sitesInTravelOrder = List.copyOf(Objects.requireNonNull(
                    sitesInTravelOrder, "sitesInTravelOrder"));
            // Sites must match the expected list index by index in position, role and exact facet
            // list, and the work count must lie between 1 and the limit.
            List<ExpectedSite> expected = expectedSites(source);
            if (this.sitesInTravelOrder.size() != expected.size()
                    || workUnits < 1L || workUnits > limits.maxWorkUnits()) {
                throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_COASTLINE_EVIDENCE");
            }
            for (int i = 0; i < expected.size(); i++) {
                ExpectedSite site = expected.get(i);
                SiteEvidence evidence = this.sitesInTravelOrder.get(i);
                if (!site.position().equals(evidence.position())
                        || site.role() != evidence.role()
                        || !requiredFacets(site.role()).equals(evidence.facets())) {
                    throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_COASTLINE_EVIDENCE");
                }
            }
            // The list holds at least the two coast sites, so getFirst has an element; every site
            // must share that element's evidence set root.
            sourceEvidenceSetRootSha256 =
                    this.sitesInTravelOrder.getFirst().sourceEvidenceSetRootSha256();
            if (this.sitesInTravelOrder.stream().anyMatch(site ->
                    !sourceEvidenceSetRootSha256.equals(site.sourceEvidenceSetRootSha256()))) {
                throw new IllegalArgumentException("MIXED_OCEAN_RELAY_COASTLINE_EVIDENCE_SETS");
            }
            // Relay joints are every site between the two coasts.
            relayJoints = List.copyOf(this.sitesInTravelOrder.subList(
                    1, this.sitesInTravelOrder.size() - 1));
            this.workUnits = workUnits;
            // Site roots are hashed in travel order after the count, so the index root depends on
            // travel order, not on how the input collection iterated.
            CanonicalSha256 siteIndex = new CanonicalSha256(
                    "dtc-road-network:ocean-relay-coastline-site-index:v1")
                    .put(this.sitesInTravelOrder.size());
            this.sitesInTravelOrder.forEach(site -> siteIndex.put(site.rootSha256()));
            siteIndexRootSha256 = siteIndex.finish();
            rootSha256 = new CanonicalSha256(
                    "dtc-road-network:bound-ocean-relay-coastline-evidence:v1")
                    .put((long) FORMAT_VERSION).put(source.rootSha256()).put(limits.rootSha256())
                    .put(sourceEvidenceSetRootSha256).put(this.sitesInTravelOrder.size())
                    .put(relayJoints.size()).put(workUnits).put(siteIndexRootSha256)
                    .finish();
        }

        /**
         * Compares by reference, so an equal but distinct demand object does not match.
         */
        public boolean issuedFor(OceanRelaySpanDemand candidate) { return source == candidate; }
        public String sourceDemandRootSha256() { return source.rootSha256(); }
        public Limits limits() { return limits; }
        public SiteEvidence startCoast() { return sitesInTravelOrder.getFirst(); }
        public List<SiteEvidence> relayJoints() { return relayJoints; }
        public SiteEvidence endCoast() { return sitesInTravelOrder.getLast(); }
        public List<SiteEvidence> sitesInTravelOrder() { return sitesInTravelOrder; }
        public int siteCount() { return sitesInTravelOrder.size(); }
        public long workUnits() { return workUnits; }
        public String sourceEvidenceSetRootSha256() { return sourceEvidenceSetRootSha256; }
        public String siteIndexRootSha256() { return siteIndexRootSha256; }
        public String rootSha256() { return rootSha256; }
        /**
         * Fixed answers: only coverage completeness is claimed. Authentication, same-revision
         * checks, safety, chunk loading, world writes and materialization are all reported as not
         * granted.
         */
        public boolean submittedEvidenceCoverageComplete() { return true; }
        public boolean sourceAuthenticated() { return false; }
        public boolean sameRevisionEvidenceVerified() { return false; }
        public boolean coastlineSafetyVerified() { return false; }
        public boolean relayFoundationSafetyVerified() { return false; }
        public boolean productiveBackboneNodeAuthorized() { return false; }
        public boolean mayLoadChunks() { return false; }
        public boolean worldWriteAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }
    }

    /**
     * A result carries evidence exactly when failure is NONE; a rejection may still report nonzero
     * work to show what was spent.
     */
    public record Result(Optional<BoundEvidence> evidence, Failure failure, long workUnits) {
        public Result {
            Objects.requireNonNull(evidence, "evidence");
            Objects.requireNonNull(failure, "failure");
            if (workUnits < 0L || (failure == Failure.NONE) != evidence.isPresent()) {
                throw new IllegalArgumentException("INVALID_OCEAN_RELAY_COASTLINE_EVIDENCE_RESULT");
            }
        }
        public boolean bound() { return evidence.isPresent(); }
    }

    public Result validate(
            OceanRelaySpanDemand source, Collection<SiteEvidence> evidence, Limits limits) {
        // A null limits throws, while a null source or collection yields a rejected result with
        // zero work.
        Objects.requireNonNull(limits, "limits");
        if (source == null) return rejected(Failure.INVALID_SOURCE, 0L);
        if (evidence == null) return rejected(Failure.INVALID_EVIDENCE_INPUT, 0L);
        List<ExpectedSite> expected = expectedSites(source);
        int expectedSites = expected.size();
        // These budgets are checked from the demand alone, before the input collection is touched.
        if (expectedSites > limits.maxSites()) return rejected(Failure.SITE_LIMIT_EXCEEDED, 0L);
        long expectedAssignments = (long) expectedSites * COAST_FACETS.size();
        if (expectedAssignments > limits.maxFacetAssignments()) {
            return rejected(Failure.FACET_LIMIT_EXCEEDED, 0L);
        }
        // Reserves the work a complete input costs: each site is charged 1 + 6 in each of two
        // passes plus 1 when ordered, 15 per site, which equals 3 per site plus 2 per facet
        // assignment. Example: one relay gives 3 sites, 18 assignments and 9 + 36 = 45 units.
        // addExact and multiplyExact throw on overflow.
        long reservedWork = Math.addExact(
                Math.multiplyExact(3L, expectedSites),
                Math.multiplyExact(2L, expectedAssignments));
        if (reservedWork > limits.maxWorkUnits()) {
            return rejected(Failure.WORK_LIMIT_EXCEEDED, reservedWork);
        }
        // The size is read once and becomes the count both passes must reproduce; a size() that
        // throws marks the input unstable.
        int firstSize = sizeOrNegative(evidence);
        if (firstSize < 0) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, 0L);
        if (firstSize > limits.maxSites()) return rejected(Failure.SITE_LIMIT_EXCEEDED, 0L);
        if (firstSize != expectedSites) return rejected(Failure.SITE_COUNT_MISMATCH, 0L);
        // Expected sites keyed by position, compared with RoadPosition.CANONICAL_ORDER rather than
        // equals and hashCode.
        TreeMap<RoadPosition, ExpectedSite> expectedByPosition =
                new TreeMap<>(RoadPosition.CANONICAL_ORDER);
        expected.forEach(site -> expectedByPosition.put(site.position(), site));
        // Evidence seen so far, keyed by position; it catches duplicates and later supplies the
        // travel-order lookup.
        TreeMap<RoadPosition, SiteEvidence> remaining = new TreeMap<>(RoadPosition.CANONICAL_ORDER);
        String sourceSetRoot = null;
        long work = 0L;
        Iterator<SiteEvidence> firstIterator = iteratorOrNull(evidence);
        if (firstIterator == null) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
        int observed = 0;
        while (true) {
            Boolean hasNext = hasNextOrNull(firstIterator);
            if (hasNext == null) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            if (!hasNext) break;
            // Yielding more elements than size() reported is treated as instability.
            if (observed >= firstSize) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            Read read = nextOrUnstable(firstIterator);
            if (read.unstable()) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            SiteEvidence site = read.evidence();
            observed++;
            if (site == null) return rejected(Failure.INVALID_SITE_EVIDENCE, work);
            // Work is charged before the site is checked, at one unit plus one per submitted
            // facet, so oversized facet lists exhaust the budget early.
            work = Math.addExact(work, 1L + site.facets().size());
            if (work > limits.maxWorkUnits()) return rejected(Failure.WORK_LIMIT_EXCEEDED, work);
            ExpectedSite expectedSite = expectedByPosition.get(site.position());
            if (expectedSite == null) return rejected(Failure.EXTRA_SITE, work);
            // putIfAbsent returns the earlier entry when a position repeats.
            if (remaining.putIfAbsent(site.position(), site) != null) {
                return rejected(Failure.DUPLICATE_SITE, work);
            }
            if (site.role() != expectedSite.role()) {
                return rejected(Failure.SITE_ROLE_MISMATCH, work);
            }
            // The first site's evidence set root becomes the reference that every later site must
            // match.
            if (sourceSetRoot == null) sourceSetRoot = site.sourceEvidenceSetRootSha256();
            else if (!sourceSetRoot.equals(site.sourceEvidenceSetRootSha256())) {
                return rejected(Failure.EVIDENCE_SET_ROOT_MISMATCH, work);
            }
            // Exact equality with the role's list: facets are already strictly ascending, so this
            // means each required facet appears once and no other facet appears.
            if (!requiredFacets(site.role()).equals(site.facets())) {
                return rejected(site.role() == SiteRole.RELAY_JOINT
                        ? Failure.INCOMPLETE_RELAY_EVIDENCE : Failure.INCOMPLETE_COAST_EVIDENCE, work);
            }
        }
        // Fewer elements than reported, or a size that changed during iteration, also count as
        // unstable.
        if (observed != firstSize || sizeOrNegative(evidence) != firstSize) {
            return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
        }
        if (remaining.size() != expectedSites) return rejected(Failure.MISSING_SITE, work);
        // Second pass: the collection must yield the same sites again.
        TreeMap<RoadPosition, SiteEvidence> consumed = new TreeMap<>(remaining);
        Iterator<SiteEvidence> secondIterator = iteratorOrNull(evidence);
        if (secondIterator == null) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
        observed = 0;
        while (true) {
            Boolean hasNext = hasNextOrNull(secondIterator);
            if (hasNext == null) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            if (!hasNext) break;
            if (observed >= firstSize) return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            Read read = nextOrUnstable(secondIterator);
            // The first pass rejected nulls, so a null here cannot match it and signals
            // instability rather than invalid evidence.
            if (read.unstable() || read.evidence() == null) {
                return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            }
            SiteEvidence site = read.evidence();
            observed++;
            work = Math.addExact(work, 1L + site.facets().size());
            if (work > limits.maxWorkUnits()) return rejected(Failure.WORK_LIMIT_EXCEEDED, work);
            SiteEvidence previous = consumed.remove(site.position());
            // Sites are compared by content hash, so a record whose fields differ from the first
            // pass is caught even at the same position.
            if (previous == null || !previous.rootSha256().equals(site.rootSha256())) {
                return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
            }
        }
        // An empty map confirms that every first-pass site came back.
        if (observed != firstSize || sizeOrNegative(evidence) != firstSize || !consumed.isEmpty()) {
            return rejected(Failure.UNSTABLE_EVIDENCE_INPUT, work);
        }

        // Rebuilds the list in travel order from the expected sites, charging one unit per site.
        ArrayList<SiteEvidence> ordered = new ArrayList<>(expectedSites);
        for (ExpectedSite expectedSite : expected) {
            SiteEvidence site = remaining.get(expectedSite.position());
            if (site == null) return rejected(Failure.MISSING_SITE, work);
            ordered.add(site);
            work++;
            if (work > limits.maxWorkUnits()) return rejected(Failure.WORK_LIMIT_EXCEEDED, work);
        }
        // The constructor repeats the coverage checks and throws IllegalArgumentException if any
        // of them fails.
        BoundEvidence result = new BoundEvidence(source, limits, ordered, work);
        return new Result(Optional.of(result), Failure.NONE, work);
    }

    private record ExpectedSite(RoadPosition position, SiteRole role) {}
    private record Read(SiteEvidence evidence, boolean unstable) {}

    /**
     * Lists the start coast, then the start of every span after the first as a relay joint, then
     * the end coast, in the order of source.spans(). So n spans give n + 1 sites.
     */
    private static List<ExpectedSite> expectedSites(OceanRelaySpanDemand source) {
        ArrayList<ExpectedSite> result = new ArrayList<>(source.relayCount() + 2);
        result.add(new ExpectedSite(source.start(), SiteRole.START_COAST));
        for (int i = 1; i < source.spans().size(); i++) {
            result.add(new ExpectedSite(source.spans().get(i).start(), SiteRole.RELAY_JOINT));
        }
        result.add(new ExpectedSite(source.end(), SiteRole.END_COAST));
        return List.copyOf(result);
    }

    private static List<EvidenceFacet> requiredFacets(SiteRole role) {
        return role == SiteRole.RELAY_JOINT ? RELAY_FACETS : COAST_FACETS;
    }

    /**
     * These wrappers turn a RuntimeException from the caller's collection or iterator into a
     * sentinel (-1, null, or an unstable Read), so validate reports UNSTABLE_EVIDENCE_INPUT
     * instead of letting the exception escape. Errors still escape.
     */
    private static int sizeOrNegative(Collection<?> collection) {
        try { return collection.size(); } catch (RuntimeException exception) { return -1; }
    }
    private static Iterator<SiteEvidence> iteratorOrNull(Collection<SiteEvidence> collection) {
        try { return collection.iterator(); } catch (RuntimeException exception) { return null; }
    }
    private static Boolean hasNextOrNull(Iterator<?> iterator) {
        try { return iterator.hasNext(); } catch (RuntimeException exception) { return null; }
    }
    private static Read nextOrUnstable(Iterator<SiteEvidence> iterator) {
        try { return new Read(iterator.next(), false); }
        catch (RuntimeException exception) { return new Read(null, true); }
    }
    /**
     * Rejections carry no evidence but keep the work spent so far.
     */
    private static Result rejected(Failure failure, long workUnits) {
        return new Result(Optional.empty(), failure, workUnits);
    }
}
