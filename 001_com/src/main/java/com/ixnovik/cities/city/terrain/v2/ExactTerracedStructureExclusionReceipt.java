/*
 * Builds an immutable receipt that records which write-candidate columns of one exact terrain
 * derivation intent fall in chunks a potential-structure probe reports as blocked. The static
 * capture method validates the intent and its planning basis, collects WRITE_CANDIDATE columns and
 * checks them against the intervention zones. It then maps those columns to chunks of 16 columns,
 * derives the smallest covering chunk rectangle and asks the probe for exactly one scan of that
 * rectangle. The scan result is intersected with the write chunks and columns and the work
 * counters are tallied. The private constructor then rechecks this projection and hashes every
 * retained value into a SHA-256 root, and the receipt always reports itself as non-authorizing.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainPatch.ColumnPosition;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.Chunk;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe.Rectangle;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Exact, non-authorizing structure-exclusion evidence for one terraced-city
 * derivation intent.
 *
 * <p>The probe's structure-policy root must match the world pin, and a
 * capital-planning-only probe is rejected.  This receipt retains the exact
 * WRITE_CANDIDATE chunks, the minimum rectangle containing those chunks, the
 * blocked chunks returned by the probe, and their projection onto the write
 * chunks and write columns.
 */
public final class ExactTerracedStructureExclusionReceipt {
    /**
     * SCHEMA and REVISION are the first values hashed into the root, so changing either one
     * changes the root of every receipt built afterwards.
     */
    public static final String               SCHEMA                                                        =
            "dtc-cities:exact-terraced-structure-exclusion-receipt:v2";
    public static final int                  REVISION                                                      = 2;
    /**
     * Upper bound of 65,536 on Rectangle.chunkCount() for the scanned rectangle. It is enforced
     * when the rectangle is derived, again in validateProjection, and once more in WorkCounters.
     */
    public static final long                 MAX_SCAN_RECTANGLE_CHUNKS                                     = 1L << 16;
    /**
     * Budget of 1,048,576 for the summed area of all intervention boxes. Overlapping boxes count a
     * shared column once per box, so this bounds loop work rather than the number of distinct
     * columns.
     */
    public static final long                 MAX_INTERVENTION_COLUMN_REFERENCES                            = 1L << 20;
    private static final HexFormat           HEX                                                           = HexFormat.of();
    /**
     * Accepts only 64 lowercase hex characters. matches() tests the whole string, so an uppercase
     * digest or one with surrounding whitespace is rejected.
     */
    private static final Pattern             SHA256                                                        = Pattern.compile(
            "[0-9a-f]{64}"
    );

    private final String                     exactIntentRootSha256;
    private final String                     planningBasisRootSha256;
    private final String                     worldPinRootSha256;
    private final String                     exactReadClosureRootSha256;
    private final String                     structurePolicyRootSha256;
    /**
     * Smallest chunk rectangle that contains every exact write chunk. It is the rectangle passed
     * to the probe, and the scan must echo it back unchanged.
     */
    private final Rectangle                  requestedChunks;
    private final NavigableSet<Chunk>        exactWriteChunks;
    /**
     * Everything the probe reported as blocked inside the rectangle, including chunks that hold no
     * write column.
     */
    private final NavigableSet<Chunk>        blockedChunks;
    /**
     * Must equal blockedChunks intersected with exactWriteChunks; validateProjection rejects any
     * other content.
     */
    private final NavigableSet<Chunk>        blockedWriteChunks;
    /**
     * Write-candidate columns whose chunk is in blockedWriteChunks. Read-only columns inside a
     * blocked chunk are never listed here.
     */
    private final NavigableSet<ColumnPosition> blockedWriteColumns;
    private final WorkCounters workCounters;
    /**
     * Computed last in the constructor from all other fields, so it covers the full validated
     * content of the receipt.
     */
    private final String                     rootSha256;

    /**
     * Private, so receipts are created through capture. Every argument is still checked here,
     * regardless of what capture has already verified.
     */
    private ExactTerracedStructureExclusionReceipt(
            String exactIntentRootSha256,
            String planningBasisRootSha256,
            String worldPinRootSha256,
            String exactReadClosureRootSha256,
            String structurePolicyRootSha256,
            Rectangle requestedChunks,
            NavigableSet<Chunk> exactWriteChunks,
            NavigableSet<Chunk> blockedChunks,
            NavigableSet<Chunk> blockedWriteChunks,
            NavigableSet<ColumnPosition> blockedWriteColumns,
            WorkCounters workCounters
    ) {
        // Each root must be a lowercase SHA-256 hex string. A null throws NullPointerException and
        // a bad format throws IllegalArgumentException.
        this.exactIntentRootSha256         = requireSha256(exactIntentRootSha256, "exact intent root");
        this.planningBasisRootSha256       = requireSha256(planningBasisRootSha256, "planning-basis root");
        this.worldPinRootSha256            = requireSha256(worldPinRootSha256, "world-pin root");
        this.exactReadClosureRootSha256    = requireSha256(exactReadClosureRootSha256, "exact read-closure root");
        this.structurePolicyRootSha256     = requireSha256(structurePolicyRootSha256, "structure-policy root");
        this.requestedChunks               = Objects.requireNonNull(requestedChunks, "requested chunks");
        // The sets are copied into fresh, sorted, unmodifiable sets. Later changes to the caller's
        // sets therefore cannot alter the receipt, and iteration order for hashing is fixed.
        this.exactWriteChunks              = immutableChunks(exactWriteChunks, "exact write chunks");
        this.blockedChunks                 = immutableChunks(blockedChunks, "blocked chunks");
        this.blockedWriteChunks            = immutableChunks(blockedWriteChunks, "blocked write chunks");
        this.blockedWriteColumns           = immutableColumns(blockedWriteColumns, "blocked write columns");
        this.workCounters                  = Objects.requireNonNull(workCounters, "work counters");
        // The consistency checks run only after every field is assigned, because they read the
        // copied sets and counters. The root is hashed only once they pass, so a receipt with
        // inconsistent evidence is never given a root.
        validateProjection();
        this.rootSha256                    = canonicalRoot();
    }

    /**
     * Obtains one scan from the probe for the minimal chunk rectangle covering
     * the exact WRITE_CANDIDATE columns, after checking the probe's policy root
     * against the world pin.
     */
    public static ExactTerracedStructureExclusionReceipt capture(
            ExactTerrainDerivationIntent intent,
            PotentialStructureConflictProbe probe
    ) {
        var checkedIntent = Objects.requireNonNull(intent, "exact terrain derivation intent");
        var checkedProbe  = Objects.requireNonNull(probe, "potential-structure conflict probe");
        // This check runs before any work on the intent, so a capital-planning-only probe is
        // rejected without ever being scanned.
        require(
                !checkedProbe.isCapitalPlanningOnly(),
                "A provisional capital-planning view cannot provide exact structure exclusion"
        );

        // Validation yields the write columns, write chunks, scan rectangle and counts. Any
        // failure aborts here, before the probe is asked to scan.
        var validated = validateAndProjectIntent(checkedIntent);
        // The world pin's policy root is the reference value. The probe's own root is
        // format-checked and must equal it.
        var policyRoot = validated.worldPin().structurePolicyRootSha256();
        require(
                policyRoot.equals(requireSha256(
                        checkedProbe.structurePolicyRootSha256(),
                        "probe structure-policy root"
                )),
                "Potential-structure probe differs from the world-pinned policy root"
        );

        // The probe is scanned exactly once. The counters below record scanCalls as 1, and both
        // the constructor and WorkCounters reject any other value.
        var scan = Objects.requireNonNull(
                checkedProbe.scan(validated.requestedChunks()),
                "potential-structure conflict scan"
        );
        // The scan must echo both the rectangle it was given and the pinned policy root, so a
        // result for a different area or policy cannot be recorded.
        require(
                scan.requestedChunks().equals(validated.requestedChunks()),
                "Potential-structure scan returned a different chunk rectangle"
        );
        require(
                scan.structurePolicyRootSha256().equals(policyRoot),
                "Potential-structure scan returned a different policy root"
        );

        // Copying into a TreeSet sorts and deduplicates the probe's blocked chunks, so a chunk
        // reported twice counts once in blockedChunksReturned.
        var returnedBlocked = new TreeSet<>(scan.blockedChunks());
        // Starts from all blocked chunks and keeps only those that hold a write column. Example:
        // blocked {(0,0),(1,0)} with write chunks {(1,0),(2,0)} leaves {(1,0)}.
        var blockedWriteChunks = new TreeSet<>(returnedBlocked);
        blockedWriteChunks.retainAll(validated.exactWriteChunks());

        var blockedWriteColumns = new TreeSet<ColumnPosition>();
        // Each write column is mapped to its chunk and kept if that chunk is blocked. For example,
        // column (20,-3) lies in chunk (1,-1).
        for (var writeColumn : validated.exactWriteColumns()) {
            if (blockedWriteChunks.contains(chunk(writeColumn))) {
                blockedWriteColumns.add(writeColumn);
            }
        }

        // The counts come from the same collections that are handed to the constructor, which
        // compares them with those collections again.
        var counters = new WorkCounters(
                validated.dispositionColumnsVisited(),
                validated.exactWriteColumns().size(),
                validated.exactWriteChunks().size(),
                validated.interventionZonesVisited(),
                validated.interventionColumnReferences(),
                validated.requestedChunks().chunkCount(),
                1,
                returnedBlocked.size(),
                blockedWriteChunks.size(),
                blockedWriteColumns.size()
        );
        // The recorded world-pin root is the pin's canonical root, while the recorded policy root
        // is the one the scan confirmed.
        return new ExactTerracedStructureExclusionReceipt(
                checkedIntent.rootSha256(),
                checkedIntent.planningBasisRootSha256(),
                validated.worldPin().canonicalRootSha256(),
                checkedIntent.readClosure().rootSha256(),
                policyRoot,
                validated.requestedChunks(),
                validated.exactWriteChunks(),
                returnedBlocked,
                blockedWriteChunks,
                blockedWriteColumns,
                counters
        );
    }

    public String schema() {
        return SCHEMA;
    }

    public int revision() {
        return REVISION;
    }

    public String exactIntentRootSha256() {
        return exactIntentRootSha256;
    }

    public String planningBasisRootSha256() {
        return planningBasisRootSha256;
    }

    public String worldPinRootSha256() {
        return worldPinRootSha256;
    }

    public String exactReadClosureRootSha256() {
        return exactReadClosureRootSha256;
    }

    public String structurePolicyRootSha256() {
        return structurePolicyRootSha256;
    }

    public Rectangle requestedChunks() {
        return requestedChunks;
    }

    public NavigableSet<Chunk> exactWriteChunks() {
        return exactWriteChunks;
    }

    /**
     * All blocked chunks returned by the probe for the requested rectangle.
     */
    public NavigableSet<Chunk> blockedChunks() {
        return blockedChunks;
    }

    public NavigableSet<Chunk> blockedWriteChunks() {
        return blockedWriteChunks;
    }

    public NavigableSet<ColumnPosition> blockedWriteColumns() {
        return blockedWriteColumns;
    }

    public WorkCounters workCounters() {
        return workCounters;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Returns the same value as rootSha256(). The root is computed once at construction and is
     * never recomputed.
     */
    public String canonicalRootSha256() {
        return rootSha256;
    }

    /**
     * Takes world column coordinates, not chunk coordinates. A column that is read-only, or
     * outside the intent, returns false even when its chunk is blocked.
     */
    public boolean blocksWriteColumn(int x, int z) {
        return blockedWriteColumns.contains(new ColumnPosition(x, z));
    }

    /**
     * Takes chunk coordinates and returns true only for chunks that are both blocked and hold at
     * least one write column.
     */
    public boolean blocksWriteChunk(int chunkX, int chunkZ) {
        return blockedWriteChunks.contains(new Chunk(chunkX, chunkZ));
    }

    /**
     * This fixed value is hashed into the root. The fixed false answers of the next two methods
     * are hashed as 0.
     */
    public Status status() {
        return Status.PROVISIONAL_NON_AUTHORIZING;
    }

    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Checks, in this order: the intent's stage and flags, its root consistency, its bindings to
     * the planning basis and world pin, and its read-closure coverage. It then derives the write
     * columns, the intervention coverage, the write chunks and the scan rectangle. Each failed
     * check throws IllegalArgumentException with its message.
     */
    private static Evidence validateAndProjectIntent(ExactTerrainDerivationIntent intent) {
        require(
                intent.stage() == ExactTerrainDerivationIntent.Stage.EXACT_DERIVATION_INTENT
                        && !intent.runtimeEligible()
                        && !intent.authorizesMaterialization(),
                "Exact terrain intent has an ineligible stage"
        );
        require(
                intent.rootSha256().equals(intent.canonicalRootSha256()),
                "Exact terrain intent canonical root differs"
        );

        // The world pin is reached through the planning basis, so the source-descriptor check
        // below compares the intent with the pin that this basis carries.
        var basis    = Objects.requireNonNull(intent.planningBasis(), "terraced-city planning basis");
        var worldPin = Objects.requireNonNull(basis.worldPinIdentity(), "terraced world pin identity");
        require(
                !basis.runtimeEligible() && !basis.authorizesMaterialization(),
                "Terraced-city planning basis unexpectedly authorizes runtime work"
        );
        // The basis that the intent names by root must be the very basis object it carries.
        require(
                intent.planningBasisRootSha256().equals(basis.rootSha256()),
                "Exact terrain intent is bound to a different planning basis"
        );
        require(
                intent.exactSourceDescriptorRootSha256().equals(worldPin.exactTerrainSourceDescriptorRootSha256()),
                "Exact terrain intent source differs from the world pin"
        );
        require(
                intent.readClosure().rootSha256().equals(intent.readClosure().canonicalRootSha256()),
                "Exact terrain read-closure canonical root differs"
        );
        // The read closure's columns and the disposition map must have exactly the same key set.
        // No disposition may lack read coverage, and no covered column may lack a disposition.
        require(
                intent.readClosure().coverage().intervalsByColumn().keySet()
                        .equals(intent.columnDispositions().keySet()),
                "Exact terrain disposition and read-closure columns differ"
        );

        var writeColumns = new TreeSet<ColumnPosition>();
        long dispositionColumnsVisited = 0;
        // Every disposition is counted, but only WRITE_CANDIDATE columns are kept. An intent whose
        // columns are all read-only is rejected just below.
        for (var disposition : intent.columnDispositions().entrySet()) {
            dispositionColumnsVisited = Math.addExact(dispositionColumnsVisited, 1);
            if (disposition.getValue() == ExactNaturalTerrainProfileDerivation.ColumnDisposition.WRITE_CANDIDATE) {
                writeColumns.add(disposition.getKey());
            }
        }
        require(
                !writeColumns.isEmpty(),
                "Exact terrain intent has no write-candidate columns"
        );

        var interventionColumns = new TreeSet<ColumnPosition>();
        long interventionColumnReferences = 0;
        long interventionZonesVisited = 0;
        // For each zone, the box area is computed in long before any iteration. For example, x
        // 10..12 and z 0..3 give 3 × 4 = 12 references. Arithmetic overflow throws
        // ArithmeticException.
        for (var zone : intent.interventionZones()) {
            interventionZonesVisited = Math.addExact(interventionZonesVisited, 1);
            var box = zone.box();
            var zoneColumns = Math.multiplyExact(
                    Math.addExact(Math.subtractExact((long) box.maxX(), box.minX()), 1),
                    Math.addExact(Math.subtractExact((long) box.maxZ(), box.minZ()), 1)
            );
            interventionColumnReferences = Math.addExact(interventionColumnReferences, zoneColumns);
            // The running total is checked before the zone's columns are visited, so the nested
            // loops never run beyond the budget.
            require(
                    interventionColumnReferences <= MAX_INTERVENTION_COLUMN_REFERENCES,
                    "Intervention column-reference budget exceeded"
            );
            // Long loop counters avoid wrap-around: an int counter could never exceed a maxX of
            // Integer.MAX_VALUE. Casting back to int is exact because every value lies within the
            // box's int bounds.
            for (long x = box.minX(); x <= box.maxX(); x++) {
                for (long z = box.minZ(); z <= box.maxZ(); z++) {
                    var column = new ColumnPosition((int) x, (int) z);
                    // Every column in every box must have a disposition, so no zone can reach
                    // outside the read closure's coverage.
                    var disposition = intent.columnDispositions().get(column);
                    require(
                            disposition != null,
                            "Intervention envelope contains an uncovered column"
                    );
                    // Columns in a PAD zone must all be write candidates. Zones with other
                    // semantics may include read-only columns.
                    require(
                            zone.semantic() != ExactTerraceTerrainSnapshotDerivation.Semantic.PAD
                                    || disposition
                                    == ExactNaturalTerrainProfileDerivation.ColumnDisposition.WRITE_CANDIDATE,
                            "A selected pad contains a read-only column"
                    );
                    interventionColumns.add(column);
                }
            }
        }
        require(
                interventionZonesVisited > 0,
                "Exact terrain intent has no intervention zones"
        );
        // The union of all zone columns must contain every write column. Zones may also cover
        // extra read-only columns.
        require(
                interventionColumns.containsAll(writeColumns),
                "WRITE_CANDIDATE column lies outside the intervention envelopes"
        );

        // Several write columns can collapse into one chunk; for example, columns (0,0) and
        // (15,15) both land in chunk (0,0).
        var writeChunks = new TreeSet<Chunk>();
        for (var column : writeColumns) {
            writeChunks.add(chunk(column));
        }
        var rectangle = minimumRectangle(writeChunks);
        // The budget applies to the rectangle, not to the write chunks. A few widely scattered
        // write chunks can therefore exceed it.
        require(
                rectangle.chunkCount() <= MAX_SCAN_RECTANGLE_CHUNKS,
                "Potential-structure scan rectangle exceeds its work budget"
        );
        // interventionZonesVisited is narrowed with toIntExact, which throws instead of
        // truncating.
        return new Evidence(
                worldPin,
                rectangle,
                immutableColumns(writeColumns, "exact write columns"),
                immutableChunks(writeChunks, "exact write chunks"),
                dispositionColumnsVisited,
                Math.toIntExact(interventionZonesVisited),
                interventionColumnReferences
        );
    }

    /**
     * Rechecks the receipt using only retained fields: the rectangle budget, non-empty write
     * chunks, and the blocked-write intersection. It also checks that write and blocked chunks lie
     * in the rectangle, that blocked columns lie in blocked write chunks, that there was one scan
     * call, and that the counters match the retained set sizes. Counters with no retained set,
     * such as dispositionColumnsVisited, are only range-checked by WorkCounters.
     */
    private void validateProjection() {
        require(
                requestedChunks.chunkCount() <= MAX_SCAN_RECTANGLE_CHUNKS,
                "Retained scan rectangle exceeds its work budget"
        );
        require(
                !exactWriteChunks.isEmpty(),
                "Retained exact write chunks are empty"
        );
        // Set equality compares contents, so the unmodifiable result of intersection equals any
        // set holding the same chunks.
        require(
                blockedWriteChunks.equals(intersection(blockedChunks, exactWriteChunks)),
                "Blocked write-chunk projection differs"
        );
        for (var chunk : exactWriteChunks) {
            require(
                    requestedChunks.contains(chunk),
                    "Exact write chunk lies outside the retained scan rectangle"
            );
        }
        for (var chunk : blockedChunks) {
            require(
                    requestedChunks.contains(chunk),
                    "Blocked chunk lies outside the retained scan rectangle"
            );
        }
        for (var column : blockedWriteColumns) {
            require(
                    blockedWriteChunks.contains(chunk(column)),
                    "Blocked write column lies outside blocked write chunks"
            );
        }
        require(
                workCounters.scanCalls() == 1,
                "Exact structure-exclusion receipt must represent exactly one scan"
        );
        require(
                workCounters.scannedRectangleChunks() == requestedChunks.chunkCount()
                        && workCounters.exactWriteChunks() == exactWriteChunks.size()
                        && workCounters.blockedChunksReturned() == blockedChunks.size()
                        && workCounters.blockedWriteChunks() == blockedWriteChunks.size()
                        && workCounters.blockedWriteColumns() == blockedWriteColumns.size(),
                "Structure-exclusion work counters differ from retained evidence"
        );
    }

    /**
     * Feeds name/value pairs into one SHA-256 digest in a fixed order and returns lowercase hex.
     * Each set is preceded by its size and iterated in sorted order, so equal content always
     * yields the same root. Adding, removing or reordering a field changes every root.
     */
    private String canonicalRoot() {
        var digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SCHEMA);
        field(digest, "revision", REVISION);
        field(digest, "status", status().name());
        // These literals mirror the constant false results of runtimeEligible() and
        // authorizesMaterialization().
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "exact_intent_root_sha256", exactIntentRootSha256);
        field(digest, "planning_basis_root_sha256", planningBasisRootSha256);
        field(digest, "world_pin_root_sha256", worldPinRootSha256);
        field(digest, "exact_read_closure_root_sha256", exactReadClosureRootSha256);
        field(digest, "structure_policy_root_sha256", structurePolicyRootSha256);
        field(digest, "requested_minimum_chunk_x", requestedChunks.minX());
        field(digest, "requested_minimum_chunk_z", requestedChunks.minZ());
        field(digest, "requested_maximum_chunk_x", requestedChunks.maxX());
        field(digest, "requested_maximum_chunk_z", requestedChunks.maxZ());
        field(digest, "exact_write_chunk_count", exactWriteChunks.size());
        for (var chunk : exactWriteChunks) {
            writeChunk(digest, "exact_write", chunk);
        }
        field(digest, "blocked_chunk_count", blockedChunks.size());
        for (var chunk : blockedChunks) {
            writeChunk(digest, "blocked", chunk);
        }
        field(digest, "blocked_write_chunk_count", blockedWriteChunks.size());
        for (var chunk : blockedWriteChunks) {
            writeChunk(digest, "blocked_write", chunk);
        }
        field(digest, "blocked_write_column_count", blockedWriteColumns.size());
        for (var column : blockedWriteColumns) {
            field(digest, "blocked_write_column_x", column.x());
            field(digest, "blocked_write_column_z", column.z());
        }
        writeCounters(digest, workCounters);
        return HEX.formatHex(digest.digest());
    }

    /**
     * Takes the componentwise minimum and maximum over the chunks. For example, (0,0) and (2,-1)
     * give minX 0, minZ -1, maxX 2, maxZ 0. The sentinel values never escape, because an empty set
     * is rejected first.
     */
    private static Rectangle minimumRectangle(NavigableSet<Chunk> chunks) {
        require(!chunks.isEmpty(), "Cannot derive a scan rectangle from no chunks");
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (var chunk : chunks) {
            minX = Math.min(minX, chunk.x());
            minZ = Math.min(minZ, chunk.z());
            maxX = Math.max(maxX, chunk.x());
            maxZ = Math.max(maxZ, chunk.z());
        }
        return new Rectangle(minX, minZ, maxX, maxZ);
    }

    /**
     * floorDiv rounds toward negative infinity, so x -1 and x -16 both map to chunk -1. Plain
     * division would map -1 to chunk 0.
     */
    private static Chunk chunk(ColumnPosition column) {
        return new Chunk(Math.floorDiv(column.x(), 16), Math.floorDiv(column.z(), 16));
    }

    private static NavigableSet<Chunk> intersection(
            NavigableSet<Chunk> left,
            NavigableSet<Chunk> right
    ) {
        // Works on a copy, so neither argument is modified.
        var result = new TreeSet<>(left);
        result.retainAll(right);
        return Collections.unmodifiableNavigableSet(result);
    }

    /**
     * A null collection or a null element throws NullPointerException carrying the given label,
     * and duplicate chunks collapse into one.
     */
    private static NavigableSet<Chunk> immutableChunks(Iterable<Chunk> chunks, String label) {
        Objects.requireNonNull(chunks, label);
        var sorted = new TreeSet<Chunk>();
        for (var chunk : chunks) {
            sorted.add(Objects.requireNonNull(chunk, label));
        }
        return Collections.unmodifiableNavigableSet(sorted);
    }

    /**
     * Follows the same copying and null rules as immutableChunks, applied to column positions.
     */
    private static NavigableSet<ColumnPosition> immutableColumns(
            Iterable<ColumnPosition> columns,
            String label
    ) {
        Objects.requireNonNull(columns, label);
        var sorted = new TreeSet<ColumnPosition>();
        for (var column : columns) {
            sorted.add(Objects.requireNonNull(column, label));
        }
        return Collections.unmodifiableNavigableSet(sorted);
    }

    /**
     * Hashes all ten counters in declaration order. If a component is added to the record without
     * being added here, the root does not cover it.
     */
    private static void writeCounters(MessageDigest digest, WorkCounters counters) {
        field(digest, "disposition_columns_visited", counters.dispositionColumnsVisited());
        field(digest, "exact_write_columns", counters.exactWriteColumns());
        field(digest, "exact_write_chunks", counters.exactWriteChunks());
        field(digest, "intervention_zones_visited", counters.interventionZonesVisited());
        field(digest, "intervention_column_references", counters.interventionColumnReferences());
        field(digest, "scanned_rectangle_chunks", counters.scannedRectangleChunks());
        field(digest, "scan_calls", counters.scanCalls());
        field(digest, "blocked_chunks_returned", counters.blockedChunksReturned());
        field(digest, "blocked_write_chunks", counters.blockedWriteChunks());
        field(digest, "blocked_write_columns", counters.blockedWriteColumns());
    }

    /**
     * The prefix keeps chunks from different sets apart in the hashed stream, for example
     * "blocked_chunk_x" versus "blocked_write_chunk_x".
     */
    private static void writeChunk(MessageDigest digest, String prefix, Chunk chunk) {
        field(digest, prefix + "_chunk_x", chunk.x());
        field(digest, prefix + "_chunk_z", chunk.z());
    }

    /**
     * Every value is preceded by its field name. The byte encoding of names and values is left to
     * ExactTerrainSourceDescriptor.put.
     */
    private static void field(MessageDigest digest, String name, String value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, int value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, long value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * Returns the value unchanged, so the call can be used inline in assignments and comparisons.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        require(
                SHA256.matcher(value).matches(),
                label + " is not a canonical lowercase SHA-256 digest"
        );
        return value;
    }

    /**
     * Every rule failure in this class surfaces as an IllegalArgumentException carrying its
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public enum Status {
        /** The receipt never authorizes runtime work or materialization. */
        PROVISIONAL_NON_AUTHORIZING
    }

    /**
     * Tallies that are stored with each receipt and hashed into its root. The compact constructor
     * rejects out-of-range counts, whoever builds the record.
     */
    public record WorkCounters(
            long dispositionColumnsVisited,
            int exactWriteColumns,
            int exactWriteChunks,
            int interventionZonesVisited,
            long interventionColumnReferences,
            long scannedRectangleChunks,
            int scanCalls,
            int blockedChunksReturned,
            int blockedWriteChunks,
            int blockedWriteColumns
    ) {
        public WorkCounters {
            // dispositionColumnsVisited may not be lower than the write-column count, and it has
            // the same cap of 131,072 as exactWriteColumns.
            require(
                    dispositionColumnsVisited >= exactWriteColumns
                            && dispositionColumnsVisited <= 131072L,
                    "Disposition-column work count is invalid"
            );
            require(
                    exactWriteColumns >= 1 && exactWriteColumns <= 131072,
                    "Exact write-column work count is invalid"
            );
            // Write chunks must number between 1 and 512. A capture whose write columns span more
            // chunks fails here, even when its rectangle is within budget.
            require(
                    exactWriteChunks >= 1 && exactWriteChunks <= 512,
                    "Exact write-chunk work count is invalid"
            );
            require(
                    interventionZonesVisited >= 1
                            && interventionZonesVisited <= 4096,
                    "Intervention-zone work count is invalid"
            );
            // Every write column must lie in at least one zone, so there can never be fewer
            // references than write columns.
            require(
                    interventionColumnReferences >= exactWriteColumns
                            && interventionColumnReferences <= MAX_INTERVENTION_COLUMN_REFERENCES,
                    "Intervention-column work count is invalid"
            );
            require(
                    scannedRectangleChunks >= 1
                            && scannedRectangleChunks <= MAX_SCAN_RECTANGLE_CHUNKS,
                    "Scanned-rectangle work count is invalid"
            );
            require(scanCalls == 1, "Exactly one potential-structure scan is required");
            // The result counts nest: blocked write chunks cannot exceed the blocked chunks
            // returned, which in turn cannot exceed the rectangle's chunk count.
            require(
                    blockedChunksReturned >= 0
                            && blockedChunksReturned <= scannedRectangleChunks,
                    "Blocked-chunk result count is invalid"
            );
            require(
                    blockedWriteChunks >= 0
                            && blockedWriteChunks <= blockedChunksReturned,
                    "Blocked write-chunk result count is invalid"
            );
            // Blocked write columns are a subset of the write columns, so their count is capped by
            // exactWriteColumns.
            require(
                    blockedWriteColumns >= 0
                            && blockedWriteColumns <= exactWriteColumns,
                    "Blocked write-column result count is invalid"
            );
        }
    }

    /**
     * Carries the outputs of validateAndProjectIntent to capture. Its column and chunk sets are
     * already unmodifiable sorted copies.
     */
    private record Evidence(
            TerracedWorldPinIdentity worldPin,
            Rectangle requestedChunks,
            NavigableSet<ColumnPosition> exactWriteColumns,
            NavigableSet<Chunk> exactWriteChunks,
            long dispositionColumnsVisited,
            int interventionZonesVisited,
            long interventionColumnReferences
    ) {
    }
}
