/*
 * Groups the wet columns of a bounded horizontal window into 4-connected water components. Each
 * component is then sorted into ocean-like, scenic or rejected, and bridge crossings are judged
 * separately. analyze samples every column once into a compact byte grid. It then flood-fills that
 * grid breadth-first, giving each wet cell a component label and recording each component's
 * bounds, size, border contact and ocean evidence. A largest-square pass over the same grid then
 * yields a proven width. Both widths feed one shared classify rule, which ComponentDecision and
 * classifyComponentEvidence also use, and the resulting Analysis keeps the label grid for
 * coordinate lookups and bridge checks.
 */
package de.quavero.settlements.runtime.worldgen.v3.water;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/// Classifies contiguous water components in a deterministic horizontal column window.
///
/// The classification is a fail-closed safety decision.  Incomplete evidence never becomes an
/// eligible sheltered-water anchor; strong inland evidence of ocean size and width proves an
/// ocean-like rejection independently of whether the component is complete in the window.
public final class WaterComponentClassifier {

    /// Contract version for the water classifier.
    public static final int CONTRACT_VERSION = 2;
    /// Largest column count a scenic component may have.
    public static final int MAXIMUM_SCENIC_COLUMNS = 4_096;
    /// Largest cross-width a scenic component may have.
    public static final int MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS = 96;
    /// Maximum driver-validated natural water between two opposing dry abutments.
    public static final int MAXIMUM_BRIDGE_CROSS_WIDTH_COLUMNS = 32;
    /// An engineered pillar deeper than this is too invasive to call a bridge.
    public static final int MAXIMUM_BRIDGE_PILLAR_DEPTH_BLOCKS = 32;
    /// Largest horizontal column window the classifier may allocate.
    public static final int MAXIMUM_ANALYSIS_WINDOW_CELLS = 20_485;

    /**
     * Any code other than DRY counts as wet in the flood fill and the square pass, so touching
     * inland and ocean columns end up in the same component; the two ocean codes only set that
     * component's ocean flag.
     */
    private static final byte DRY = 0;
    private static final byte INLAND_WATER = 1;
    private static final byte OCEAN_WATER = 2;
    private static final byte DEEP_OCEAN_WATER = 3;

    /// Utility class.
    private WaterComponentClassifier() {}

    /// Kind of horizontal water evidence for one column.
    public enum ColumnKind {
        /**
         * Maps to the DRY byte code and is the only kind that separates components.
         */
        DRY,
        INLAND_SURFACE_WATER,
        OCEAN_SURFACE_WATER,
        DEEP_OCEAN_SURFACE_WATER
    }

    /// Final class of one connected water component.
    public enum WaterComponentClass {
        /**
         * Produced by classify from ocean biome evidence or from proven size and width, and by
         * classifyBridge when either the component or the crossing carries ocean evidence.
         */
        OCEAN_LIKE,
        SCENIC_WATER,
        LARGE_INLAND_WATER_REJECT,
        /**
         * Only classifyBridge returns this; Component refuses it and rejectReasons throws for it.
         */
        BRIDGE_CHANNEL
    }

    /// Stable reasons one component demands a no-water decision.
    public enum ComponentRejectReason {
        /**
         * OCEAN_LIKE decisions carry exactly one of the first two reasons; rejected inland
         * decisions carry one or more of the last three, always in this declared order.
         */
        OCEAN_BIOME_EVIDENCE, PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH, COMPONENT_EVIDENCE_INCOMPLETE,
        SCENIC_COLUMN_LIMIT_EXCEEDED, SCENIC_CROSS_WIDTH_NOT_PROVEN
    }

    /// One immutable surface water evidence value.
    public record WaterColumn(ColumnKind kind) {
        /**
         * Shared instances handed out by the factories below; analyze reads only kind(), so a
         * freshly constructed record with the same kind classifies identically.
         */
        private static final WaterColumn DRY_COLUMN = new WaterColumn(ColumnKind.DRY);
        private static final WaterColumn INLAND_COLUMN = new WaterColumn(ColumnKind.INLAND_SURFACE_WATER);
        private static final WaterColumn OCEAN_COLUMN = new WaterColumn(ColumnKind.OCEAN_SURFACE_WATER);
        private static final WaterColumn DEEP_OCEAN_COLUMN = new WaterColumn(ColumnKind.DEEP_OCEAN_SURFACE_WATER);

        /// Creates validated water evidence.
        public WaterColumn {
            Objects.requireNonNull(kind, "water column kind");
        }

        /// Dry surface evidence.
        public static WaterColumn dry() { return DRY_COLUMN; }
        /// Inland surface-water evidence.
        public static WaterColumn inland() { return INLAND_COLUMN; }
        /// Ordinary ocean surface-water evidence.
        public static WaterColumn ocean() { return OCEAN_COLUMN; }
        /// Deep-ocean surface-water evidence.
        public static WaterColumn deepOcean() { return DEEP_OCEAN_COLUMN; }
    }

    /// Coordinate-owned water evidence source.
    @FunctionalInterface
    public interface ColumnSampler {
        /**
         * analyze calls this once per column in row-major order; a null result aborts the analysis
         * with a NullPointerException.
         */
        WaterColumn sample(int blockX, int blockZ);
    }

    /// Represents an inclusive horizontal integer analysis window.
    public record AnalysisWindow(int contractVersion, int minBlockX, int minBlockZ,
            int widthColumns, int heightColumns) {

        /// Creates the current-contract analysis window.
        public AnalysisWindow(int minBlockX, int minBlockZ, int widthColumns, int heightColumns) {
            // Pins the current contract version so this constructor cannot produce a window for
            // another version.
            this(CONTRACT_VERSION, minBlockX, minBlockZ, widthColumns, heightColumns);
        }

        /// Creates a validated analysis window.
        public AnalysisWindow {
            if (contractVersion != CONTRACT_VERSION) {
                throw new IllegalArgumentException("unsupported water component contract");
            }
            if (widthColumns < 1 || heightColumns < 1) {
                throw new IllegalArgumentException("water analysis window must be non-empty");
            }

            // Products and end coordinates are computed in long so oversized dimensions or windows
            // near the int edge are refused instead of wrapping; for example minBlockX =
            // Integer.MAX_VALUE with width 2 puts lastX one past the int range.
            long cellCount = (long) widthColumns * (long) heightColumns;
            long lastX = (long) minBlockX + widthColumns - 1L;
            long lastZ = (long) minBlockZ + heightColumns - 1L;
            if (cellCount > MAXIMUM_ANALYSIS_WINDOW_CELLS) {
                throw new IllegalArgumentException(
                        "water analysis window exceeds v" + contractVersion
                                + " cell limit of " + MAXIMUM_ANALYSIS_WINDOW_CELLS);
            }
            if (lastX < Integer.MIN_VALUE || lastX > Integer.MAX_VALUE
                    || lastZ < Integer.MIN_VALUE || lastZ > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("water analysis window exceeds integer grid");
            }
        }

        /// @return number of classified columns
        public int cellCount() { return Math.multiplyExact(widthColumns, heightColumns); }

        /// @return whether coordinates lie inside the window
        public boolean contains(int blockX, int blockZ) {
            // Offsets are taken in long so a coordinate far from the window, such as
            // Integer.MIN_VALUE against a positive minimum, cannot wrap into a small in-range
            // offset.
            long dx = (long) blockX - minBlockX;
            long dz = (long) blockZ - minBlockZ;
            return dx >= 0L && dz >= 0L && dx < widthColumns && dz < heightColumns;
        }
    }

    /// @return the exact bounded window-cell limit for a supported contract version
    public static int maximumAnalysisWindowCells(int contractVersion) {
        // Refuses every version but the current one, the same rule the record constructors apply.
        if (contractVersion != CONTRACT_VERSION) {
            throw new IllegalArgumentException("unsupported water component contract");
        }
        return MAXIMUM_ANALYSIS_WINDOW_CELLS;
    }

    /// Component evidence available for the classifier.
    /// The conservative maximum cross-width must be at least the proven minimum cross-width.
    public record ComponentEvidence(int contractVersion, int columnCount,
            int provenMinimumCrossWidthColumns,
            int conservativeMaximumCrossWidthColumns, boolean complete,
            boolean containsOceanBiome) {

        /// Creates current-contract evidence.
        public ComponentEvidence(int columnCount, int provenMinimumCrossWidthColumns,
                int conservativeMaximumCrossWidthColumns, boolean complete,
                boolean containsOceanBiome) {
            this(CONTRACT_VERSION, columnCount, provenMinimumCrossWidthColumns,
                    conservativeMaximumCrossWidthColumns, complete, containsOceanBiome);
        }

        /// Creates validated component evidence.
        public ComponentEvidence {
            if (contractVersion != CONTRACT_VERSION) {
                throw new IllegalArgumentException("unsupported water component contract");
            }
            // These are the same checks classifyComponentEvidence(int...) applies, so evidence
            // that passes here always classifies without throwing.
            if (columnCount < 1 || provenMinimumCrossWidthColumns < 1
                    || conservativeMaximumCrossWidthColumns < provenMinimumCrossWidthColumns) {
                throw new IllegalArgumentException("invalid water component evidence");
            }
        }
    }

    /// A deterministic component classification with an explicit no-water rationale.
    public record ComponentDecision(ComponentEvidence evidence,
            WaterComponentClass classification, List<ComponentRejectReason> rejectReasons) {

        /// Creates a canonical deterministic decision.
        public ComponentDecision {
            Objects.requireNonNull(evidence, "water component evidence");
            Objects.requireNonNull(classification, "water component classification");
            // The supplied list is copied before comparison, so later changes to the caller's list
            // cannot alter the stored reasons.
            List<ComponentRejectReason> suppliedReasons =
                    List.copyOf(Objects.requireNonNull(rejectReasons, "water component reject reasons"));
            // Classification and reasons are recomputed from the evidence and must match exactly,
            // reason order included. A caller therefore cannot, for example, label incomplete
            // 5,000-column evidence as SCENIC_WATER.
            WaterComponentClass canonicalClassification = classify(
                    evidence.columnCount(), evidence.provenMinimumCrossWidthColumns(),
                    evidence.conservativeMaximumCrossWidthColumns(), evidence.complete(),
                    evidence.containsOceanBiome());
            List<ComponentRejectReason> canonicalReasons =
                    WaterComponentClassifier.rejectReasons(evidence, canonicalClassification);
            if (classification != canonicalClassification
                    || !suppliedReasons.equals(canonicalReasons)) {
                throw new IllegalArgumentException("water component decision does not match its evidence");
            }
            rejectReasons = suppliedReasons;
        }
    }

    /// Describes one connected water-surface component found in the analysis window.
    public record Component(int id, int anchorBlockX, int anchorBlockZ, int minBlockX, int minBlockZ,
            int maxBlockX, int maxBlockZ, int columnCount,
            int provenMinimumCrossWidthColumns,
            int conservativeMaximumCrossWidthColumns,
            boolean completeInAnalysisWindow, boolean containsOceanBiome,
            WaterComponentClass classification) {

        /// Creates validated component data.
        public Component {
            Objects.requireNonNull(classification, "water component classification");
            // The anchor must lie inside the bounding box, and the widths keep the same ordering
            // as ComponentEvidence.
            if (id < 0 || minBlockX > anchorBlockX || anchorBlockX > maxBlockX
                    || minBlockZ > anchorBlockZ || anchorBlockZ > maxBlockZ || columnCount < 1
                    || provenMinimumCrossWidthColumns < 1
                    || conservativeMaximumCrossWidthColumns < provenMinimumCrossWidthColumns
                    || classification == WaterComponentClass.BRIDGE_CHANNEL) {
                throw new IllegalArgumentException("invalid analyzed water component");
            }
        }

        /// @return immutable evidence for the canonical classifier
        public ComponentEvidence evidence() {
            // Rebuilds evidence from the stored fields on every call, passing
            // completeInAnalysisWindow as the complete flag.
            return new ComponentEvidence(columnCount, provenMinimumCrossWidthColumns,
                    conservativeMaximumCrossWidthColumns, completeInAnalysisWindow, containsOceanBiome);
        }

        /// @return the stable classification and complete no-water rationale.
        public ComponentDecision decision() {
            // For a component built by analyze this agrees with the stored classification, because
            // both paths reach classify with identical inputs.
            return classifyComponentEvidence(evidence());
        }
    }

    /**
     * Flood-fill result held until the square pass supplies the proven width; id equals its index
     * in the discovery list.
     */
    private record ComponentGeometry(int id, int anchorBlockX, int anchorBlockZ,
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int columnCount,
            boolean completeInAnalysisWindow, boolean containsOceanBiome) {
    }

    /// Engineered bridge evidence across one natural water component.
    public record BridgeCrossProfile(int componentId, int waterCrossWidthColumns,
            int maximumPillarDepthBlocks, boolean containsOceanBiome,
            boolean firstAbutmentNaturallyDry, boolean secondAbutmentNaturallyDry) {

        /// Creates validated bridge-cross evidence.
        public BridgeCrossProfile {
            // Only the lower bound of componentId can be checked here; classifyBridge checks the
            // upper bound against its own components.
            if (componentId < 0 || waterCrossWidthColumns < 1 || maximumPillarDepthBlocks < 0) {
                throw new IllegalArgumentException("invalid bridge cross profile");
            }
        }
    }

    /// Deterministic component index; it exposes only a read-only label query.
    public static final class Analysis {
        private final AnalysisWindow window;
        private final List<Component> components;
        /**
         * One entry per window cell in row-major order: the component id for wet cells and -1 for
         * dry ones, so ids index components directly.
         */
        private final int[] labels;

        private Analysis(AnalysisWindow window, List<Component> components, int[] labels) {
            this.window = window;
            this.components = List.copyOf(components);
            // The array is stored as passed, and only componentAt reads it afterwards.
            this.labels = Objects.requireNonNull(labels, "owned water component labels");
            if (labels.length != window.cellCount()) {
                throw new IllegalArgumentException("water component label index differs from its window");
            }
        }

        /// @return the analysis rectangle
        public AnalysisWindow window() { return window; }

        /// @return components in deterministic row-major discovery order
        public List<Component> components() { return components; }

        /// @return the component containing a coordinate, or empty outside the window/a dry column
        public Optional<Component> componentAt(int blockX, int blockZ) {
            if (!window.contains(blockX, blockZ)) {
                return Optional.empty();
            }
            // These subtractions stay in int range because contains has already bounded both
            // offsets by the window size.
            int localX = blockX - window.minBlockX();
            int localZ = blockZ - window.minBlockZ();
            int label = labels[index(localX, localZ, window.widthColumns())];
            return label < 0 ? Optional.empty() : Optional.of(components.get(label));
        }

        /// Classifies engineered bridge evidence without re-sampling terrain.
        public WaterComponentClass classifyBridge(BridgeCrossProfile profile) {
            Objects.requireNonNull(profile, "bridge cross profile");
            // Negative ids are already refused by BridgeCrossProfile, so only the upper bound is
            // tested here.
            if (profile.componentId() >= components.size()) {
                throw new IllegalArgumentException("unknown bridge water component");
            }
            // Ocean evidence on either the stored component or the profile wins before any size
            // test. The component's own classification is not consulted otherwise, so a crossing
            // over a LARGE_INLAND_WATER_REJECT component can still yield BRIDGE_CHANNEL.
            if (components.get(profile.componentId()).containsOceanBiome()
                    || profile.containsOceanBiome()) {
                return WaterComponentClass.OCEAN_LIKE;
            }
            // Limits are inclusive: a 32-column crossing with 32-block pillars and both abutments
            // dry is a bridge channel, while 33 columns of water or one wet abutment rejects it.
            if (profile.waterCrossWidthColumns() > MAXIMUM_BRIDGE_CROSS_WIDTH_COLUMNS
                    || profile.maximumPillarDepthBlocks() > MAXIMUM_BRIDGE_PILLAR_DEPTH_BLOCKS
                    || !profile.firstAbutmentNaturallyDry()
                    || !profile.secondAbutmentNaturallyDry()) {
                return WaterComponentClass.LARGE_INLAND_WATER_REJECT;
            }
            return WaterComponentClass.BRIDGE_CHANNEL;
        }

    }

    /// Analyzes a deterministic horizontal water-surface window.
    ///
    /// The sampler is called once per column in row-major order.
    public static Analysis analyze(AnalysisWindow window, ColumnSampler sampler) {
        Objects.requireNonNull(window, "water analysis window");
        Objects.requireNonNull(sampler, "water column sampler");

        int width = window.widthColumns();
        int height = window.heightColumns();
        // Window validation bounds cellCount, so every per-cell array below is bounded by the
        // window-cell limit.
        int cellCount = window.cellCount();
        byte[] cells = new byte[cellCount];

        for (int localZ = 0; localZ < height; localZ++) {
            // Window validation keeps the last coordinate of each axis inside int range, so these
            // additions cannot overflow.
            int blockZ = Math.addExact(window.minBlockZ(), localZ);
            for (int localX = 0; localX < width; localX++) {
                int blockX = Math.addExact(window.minBlockX(), localX);
                int cellIndex = index(localX, localZ, width);
                WaterColumn sample = Objects.requireNonNull(
                        sampler.sample(blockX, blockZ), "water column sample");
                // This switch expression over ColumnKind has no default, so each new kind needs
                // its own byte code here.
                cells[cellIndex] = switch (sample.kind()) {
                    case DRY -> DRY;
                    case INLAND_SURFACE_WATER -> INLAND_WATER;
                    case OCEAN_SURFACE_WATER -> OCEAN_WATER;
                    case DEEP_OCEAN_SURFACE_WATER -> DEEP_OCEAN_WATER;
                };
            }
        }

        // -1 marks unlabeled cells; dry cells keep it permanently, which componentAt reads as no
        // component.
        int[] labels = new int[cellCount];
        Arrays.fill(labels, -1);
        // Cells are labeled when enqueued, so each enters the queue at most once and cellCount
        // slots suffice. head and tail restart at 0 for each component, so the queue is reused.
        int[] queue = new int[cellCount];
        ArrayList<ComponentGeometry> geometries = new ArrayList<>();

        // Row-major scan: the first unlabeled wet cell starts a new component. Because every
        // earlier component is already fully labeled, this is the component's first cell in
        // row-major order, so its anchor lies on the minimum-z row.
        for (int startCell = 0; startCell < cellCount; startCell++) {
            if (cells[startCell] == DRY || labels[startCell] >= 0) {
                continue;
            }

            // Ids are dense and follow discovery order, so they index both geometries and the
            // final components list.
            int componentId = geometries.size();
            int minX;
            int maxX;
            int minZ;
            int maxZ;
            int head = 0;
            int tail = 0;
            labels[startCell] = componentId;
            queue[tail++] = startCell;
            int columns = 0;
            // A component starts complete and loses that flag once any of its cells touches the
            // window border, since it may continue outside the window.
            boolean complete = true;
            boolean oceanEvidence = false;
            minX = maxX = startCell % width;
            minZ = maxZ = startCell / width;

            while (head < tail) {
                int current = queue[head++];
                int localX = current % width;
                int localZ = current / width;
                columns++;
                oceanEvidence |= cells[current] == OCEAN_WATER || cells[current] == DEEP_OCEAN_WATER;
                // Example: in a 10-wide window, a cell with localX 0 or 9, or one on the first or
                // last row, makes the component incomplete.
                complete &= localX != 0 && localX != width - 1
                        && localZ != 0 && localZ != height - 1;
                minX = Math.min(minX, localX);
                maxX = Math.max(maxX, localX);
                minZ = Math.min(minZ, localZ);
                maxZ = Math.max(maxZ, localZ);

                // Only the four edge neighbours are followed, so diagonal wet cells stay in
                // separate components; each bound test keeps the index from wrapping into the
                // adjacent row.
                if (localX > 0) {
                    tail = enqueue(current - 1, componentId, cells, labels, queue, tail);
                }
                if (localX + 1 < width) {
                    tail = enqueue(current + 1, componentId, cells, labels, queue, tail);
                }
                if (localZ > 0) {
                    tail = enqueue(current - width, componentId, cells, labels, queue, tail);
                }
                if (localZ + 1 < height) {
                    tail = enqueue(current + width, componentId, cells, labels, queue, tail);
                }
            }

            // Local bounds are shifted back to block coordinates, and the start cell becomes the
            // anchor.
            geometries.add(new ComponentGeometry(componentId,
                    Math.addExact(window.minBlockX(), startCell % width),
                    Math.addExact(window.minBlockZ(), startCell / width),
                    Math.addExact(window.minBlockX(), minX), Math.addExact(window.minBlockZ(), minZ),
                    Math.addExact(window.minBlockX(), maxX), Math.addExact(window.minBlockZ(), maxZ),
                    columns, complete, oceanEvidence));
        }

        // This pass runs after labeling because it attributes each square to the label of its
        // corner cell.
        int[] provenMinimumCrossWidths = deriveProvenMinimumCrossWidths(
                cells, labels, width, height, geometries.size());
        ArrayList<Component> components = new ArrayList<>(geometries.size());
        for (ComponentGeometry geometry : geometries) {
            int provenWidth = provenMinimumCrossWidths[geometry.id()];
            int conservativeWidth = conservativeMaximumCrossWidth(geometry);
            WaterComponentClass classification = classifyComponentEvidence(
                    geometry.columnCount(), provenWidth, conservativeWidth,
                    geometry.completeInAnalysisWindow(), geometry.containsOceanBiome());
            components.add(new Component(geometry.id(), geometry.anchorBlockX(),
                    geometry.anchorBlockZ(), geometry.minBlockX(), geometry.minBlockZ(),
                    geometry.maxBlockX(), geometry.maxBlockZ(), geometry.columnCount(),
                    provenWidth, conservativeWidth, geometry.completeInAnalysisWindow(),
                    geometry.containsOceanBiome(), classification));
        }
        return new Analysis(window, components, labels);
    }

    /**
     * For every wet cell, computes the side of the largest all-wet square whose bottom-right
     * corner is that cell, keeping each component's maximum. An all-wet square is 4-connected, so
     * it lies inside one component, and its side is a lower bound on that component's width along
     * both axes.
     */
    private static int[] deriveProvenMinimumCrossWidths(byte[] cells, int[] labels,
            int width, int height, int componentCount) {
        int[] widths = new int[componentCount];
        // Two rolling rows with a zero sentinel at index 0, so right - 1 is valid at localX 0;
        // previous starts all zero and stands for the row above the window.
        int[] previous = new int[width + 1];
        int[] current = new int[width + 1];

        for (int localZ = 0; localZ < height; localZ++) {
            current[0] = 0;
            for (int localX = 0; localX < width; localX++) {
                int cell = index(localX, localZ, width);
                int right = localX + 1;
                if (cells[cell] == DRY) {
                    current[right] = 0;
                    continue;
                }

                // Example: a 3×3 wet block produces rows 1,1,1 then 1,2,2 then 1,2,3, giving a
                // proven width of 3; a dry cell resets its entry to 0 and caps every square that
                // would include it.
                int square = 1 + Math.min(previous[right - 1], Math.min(previous[right], current[right - 1]));
                current[right] = square;
                int label = labels[cell];
                // The flood fill labels every wet cell, so this throws only if the two passes
                // disagree.
                if (label < 0) {
                    throw new IllegalStateException("wet column has no component label");
                }
                widths[label] = Math.max(widths[label], square);
            }
            // Every entry of the reused row is rewritten before it is read, so it needs no
            // clearing.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return widths;
    }

    /**
     * Uses the shorter side of the bounding box, an upper bound on any square inside it, so the
     * result is never below the proven width. For example, a component spanning 40 columns in x
     * and 120 in z gets 40.
     */
    private static int conservativeMaximumCrossWidth(ComponentGeometry geometry) {
        long width = (long) geometry.maxBlockX() - geometry.minBlockX() + 1L;
        long depth = (long) geometry.maxBlockZ() - geometry.minBlockZ() + 1L;
        return Math.toIntExact(Math.min(width, depth));
    }

    private static int enqueue(int cell, int componentId, byte[] cells, int[] labels,
            int[] queue, int tail) {
        // Dry or already-labeled neighbours leave the queue unchanged; labeling here, before
        // dequeue, prevents duplicate entries.
        if (cells[cell] == DRY || labels[cell] >= 0) {
            return tail;
        }
        labels[cell] = componentId;
        queue[tail] = cell;
        return tail + 1;
    }

    /// Validates and classifies raw component evidence.
    public static WaterComponentClass classifyComponentEvidence(int columnCount,
            int provenMinimumCrossWidthColumns, int conservativeMaximumCrossWidthColumns,
            boolean complete, boolean containsOceanBiomeEvidence) {
        // Raw values get the same validation as ComponentEvidence before reaching the shared rule.
        if (columnCount < 1 || provenMinimumCrossWidthColumns < 1
                || conservativeMaximumCrossWidthColumns < provenMinimumCrossWidthColumns) {
            throw new IllegalArgumentException("invalid water component evidence");
        }
        return classify(columnCount, provenMinimumCrossWidthColumns,
                conservativeMaximumCrossWidthColumns, complete, containsOceanBiomeEvidence);
    }

    /// Classifies a complete immutable component evidence value.
    public static ComponentDecision classifyComponentEvidence(ComponentEvidence evidence) {
        Objects.requireNonNull(evidence, "water component evidence");
        WaterComponentClass classification = classify(evidence.columnCount(),
                evidence.provenMinimumCrossWidthColumns(),
                evidence.conservativeMaximumCrossWidthColumns(),
                evidence.complete(), evidence.containsOceanBiome());
        return new ComponentDecision(evidence, classification,
                rejectReasons(evidence, classification));
    }

    private static WaterComponentClass classify(int columnCount,
            int provenMinimumCrossWidthColumns, int conservativeMaximumCrossWidthColumns,
            boolean complete, boolean containsOceanBiomeEvidence) {
        // Biome evidence decides ocean-like on its own, ahead of every size or completeness test.
        if (containsOceanBiomeEvidence) {
            return WaterComponentClass.OCEAN_LIKE;
        }
        // Requires both more than 4,096 columns and a proven square wider than 96. Completeness is
        // not checked, so a component cut by the window border that holds a 100×100 wet square is
        // still OCEAN_LIKE.
        boolean provenlyOceanLike = columnCount > MAXIMUM_SCENIC_COLUMNS
                && provenMinimumCrossWidthColumns > MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS;
        if (provenlyOceanLike) {
            return WaterComponentClass.OCEAN_LIKE;
        }
        // Everything else fails closed: incomplete evidence, too many columns or a bounding-box
        // width over 96 rejects. Example: complete, 3,000 columns and a conservative width of 60
        // give SCENIC_WATER, while the same with complete false gives LARGE_INLAND_WATER_REJECT.
        if (!complete || columnCount > MAXIMUM_SCENIC_COLUMNS
                || conservativeMaximumCrossWidthColumns > MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS) {
            return WaterComponentClass.LARGE_INLAND_WATER_REJECT;
        }
        return WaterComponentClass.SCENIC_WATER;
    }

    private static List<ComponentRejectReason> rejectReasons(ComponentEvidence evidence,
            WaterComponentClass classification) {
        if (classification == WaterComponentClass.SCENIC_WATER) {
            return List.of();
        }
        if (classification == WaterComponentClass.OCEAN_LIKE) {
            // Biome evidence is listed whenever present, matching its precedence in classify;
            // otherwise the size-and-width proof is the only route that reaches OCEAN_LIKE.
            return evidence.containsOceanBiome()
                    ? List.of(ComponentRejectReason.OCEAN_BIOME_EVIDENCE)
                    : List.of(ComponentRejectReason.PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH);
        }
        if (classification == WaterComponentClass.BRIDGE_CHANNEL) {
            throw new IllegalArgumentException(
                    "component evidence cannot produce a bridge classification");
        }

        // Mirrors the three reject conditions of classify in the same order and lists every one
        // that holds. For example, incomplete evidence with 5,000 columns yields
        // COMPONENT_EVIDENCE_INCOMPLETE followed by SCENIC_COLUMN_LIMIT_EXCEEDED.
        ArrayList<ComponentRejectReason> reasons = new ArrayList<>(3);
        if (!evidence.complete()) {
            reasons.add(ComponentRejectReason.COMPONENT_EVIDENCE_INCOMPLETE);
        }
        if (evidence.columnCount() > MAXIMUM_SCENIC_COLUMNS) {
            reasons.add(ComponentRejectReason.SCENIC_COLUMN_LIMIT_EXCEEDED);
        }
        if (evidence.conservativeMaximumCrossWidthColumns()
                > MAXIMUM_SCENIC_CROSS_WIDTH_COLUMNS) {
            reasons.add(ComponentRejectReason.SCENIC_CROSS_WIDTH_NOT_PROVEN);
        }
        // A reject from classify always meets at least one of the three conditions, so an empty
        // list means the two methods disagree.
        if (reasons.isEmpty()) {
            throw new IllegalStateException("reject classification has no reject reason");
        }
        // Returned unmodifiable and in fixed order, because ComponentDecision compares reason
        // lists with equals.
        return List.copyOf(reasons);
    }

    private static int index(int x, int z, int width) {
        // Row-major index x + z * width; with the window bounded by the cell limit, these checked
        // operations stay within range.
        return Math.addExact(x, Math.multiplyExact(z, width));
    }
}
