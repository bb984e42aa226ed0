package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.quavero.settlements.runtime.mixin.v9.V9CompositePackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9FilePackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9PathPackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9SharedZipFileAccessAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9VanillaPackResourcesAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.ResourceManager;

/** Captures the closed, byte-bounded v9 manifest of one selected server-data pack authority. */
final class V9SelectedPackManifestCompiler {

    private static final int LIMIT_VERSION = 1;
    private static final int MAX_ACTIVE_PACKS = 512;
    private static final int MAX_COMPOSITE_NODES =  2048;
    private static final int MAX_LAYERS =  2048;
    private static final int MAX_PACK_GRAPH_DEPTH = 16;
    private static final int MAX_VANILLA_PHYSICAL_SOURCES = 256;
    private static final int MAX_EXAMINED_PATHS =  1_000_000;
    private static final int MAX_LOGICAL_PATH_DEPTH = 64;
    private static final int MAX_LOGICAL_PATH_CHARS =  16 * 1024;
    private static final int MAX_LOGICAL_PATH_UTF8_BYTES =  32 * 1024;
    private static final long MAX_TOTAL_LOGICAL_PATH_UTF8_BYTES = 512L * 1024 * 1024;
    private static final int MAX_DIRECTORY_OPENS =  250_000;
    private static final int MAX_CONTAINER_ENTRIES =  2_000_000;
    private static final int MAX_FILES =  1_000_000;
    private static final long MAX_SINGLE_FILE_BYTES = 256L * 1024 * 1024;
    private static final long MAX_TOTAL_CONTENT_BYTES = 4L * 1024 * 1024 * 1024;
    private static final long HARD_MAX_LOGICAL_WORK_UNITS = 1L << 20;

    private static final long MAX_STREAM_READ_OPERATIONS =  1L << 20;
    private static final int STREAM_BUFFER_BYTES = 32 * 1024;
    private static final long MAX_MODELED_OWNED_PEAK_BYTES = 128L * 1024 * 1024;
    private static final long MODELED_BASE_BYTES = 64L * 1024;
    private static final long MODELED_IDENTITY_TRACE_BYTES = 4L * 1024 * 1024;
    private static final long MODELED_RETAINED_LEAF_BYTES = 128;
    private static final long MODELED_ORDERED_ROOT_BYTES = 256;
    private static final long MODELED_TRAVERSAL_FRAME_BYTES = 99328L;
    private static final HexFormat HEX = HexFormat.of();

    private V9SelectedPackManifestCompiler() {
    }

    static Result compile(ResourceManager manager) {
        if (manager == null) {
            return new Invalid(Reason.MALFORMED_REQUEST, "selected-pack manifest requires a concrete resource manager");
        }
        return new Unknown(Reason.IMMUTABLE_LOAD_SOURCE_UNAVAILABLE,
                "a live ResourceManager is not a compiler-issued immutable load-time source");
    }

    enum Status { READY, RESOURCE_UNKNOWN, INVALID }

    enum Reason {
        NONE,
        MALFORMED_REQUEST,
        UNSUPPORTED_PACK_TYPE,
        ACCESSOR_UNAVAILABLE,
        MALFORMED_PACK_GRAPH,
        MALFORMED_PACK_PATH,
        RESOURCE_IO_FAILURE,
        RESOURCE_ENUMERATION_FAILURE,
        RESOURCE_DRIFT,
        TOCTOU_DRIFT,
        RESOURCE_TRUNCATED,
        CAPTURE_LIMIT_EXHAUSTED,
        IMMUTABLE_LOAD_SOURCE_UNAVAILABLE
    }

    sealed interface Result permits Ready, Unknown, Invalid {
        Status status();
        Reason reason();
        Optional<Evidence> evidence();
        String detail();
        boolean isBoundTo(ResourceManager manager);
    }

    static final class Evidence {
        private final String manifestRoot;
        private final Receipt receipt;

        private Evidence(String root, Receipt receipt) {
            this.manifestRoot = requireSha256(root, "manifest root");
            this.receipt = Objects.requireNonNull(receipt, "manifest receipt");
        }

        String manifestRoot() { return manifestRoot; }
        Receipt receipt() { return receipt; }
    }

    /** Counters and work units charged by one or two observations of the selected packs. */
    record Receipt(
            int limitVersion,
            int observationCount,
            int activePackCount,
            int compositeNodeCount,
            int layerCount,
            int examinedPathCount,
            int directoryOpenCount,
            int containerEntryCount,
            int fileCount,
            int packMetadataFileCount,
            long logicalPathUtf8Bytes,
            long logicalContentBytes,
            long totalLogicalContentBytes,
            long streamReadOperationCount,
            long logicalWorkUnitsPerObservation,
            long logicalWorkUnits,
            long totalLogicalWorkUnits,
            long modeledOwnedPeakBytes,
            int retainedStreamBufferBytes
    ) {
        Receipt {
            if (limitVersion != LIMIT_VERSION
                    || (observationCount != 1 && observationCount != 2)
                    || activePackCount < 0
                    || compositeNodeCount < 0
                    || layerCount < 0
                    || examinedPathCount < 0
                    || directoryOpenCount < 0 || containerEntryCount < 0 || fileCount < 0
                    || packMetadataFileCount < 0 || packMetadataFileCount > fileCount
                    || logicalPathUtf8Bytes < 0
                    || logicalContentBytes < 0
                    || totalLogicalContentBytes != Math.multiplyExact(logicalContentBytes, observationCount)
                    || streamReadOperationCount < 0 || logicalWorkUnitsPerObservation < 0
                    || logicalWorkUnits < 0
                    || logicalWorkUnits > HARD_MAX_LOGICAL_WORK_UNITS
                    || logicalWorkUnits != Math.multiplyExact(logicalWorkUnitsPerObservation, observationCount)
                    || totalLogicalWorkUnits != logicalWorkUnits
                    || modeledOwnedPeakBytes < retainedStreamBufferBytes
                    || retainedStreamBufferBytes != STREAM_BUFFER_BYTES) {
                throw new IllegalArgumentException("invalid selected-pack manifest receipt");
            }
        }

        private Receipt asTwoPassReceipt(long sealedWork) {
            if (observationCount != 1) throw new IllegalStateException("only a single observation can be sealed");
            if (sealedWork != Math.multiplyExact(logicalWorkUnits, 2L)
                    || sealedWork > HARD_MAX_LOGICAL_WORK_UNITS) {
                throw new IllegalStateException("two-pass logical work does not match the measured hard-cap ledger");
            }
            return new Receipt(limitVersion, 2, activePackCount, compositeNodeCount, layerCount,
                    examinedPathCount, directoryOpenCount, containerEntryCount, fileCount, packMetadataFileCount,
                    logicalPathUtf8Bytes, logicalContentBytes, Math.multiplyExact(logicalContentBytes, 2L),
                    streamReadOperationCount, logicalWorkUnits, sealedWork, sealedWork, modeledOwnedPeakBytes,
                    retainedStreamBufferBytes);
        }
    }

    private static final class Ready implements Result {
        private final ResourceManager resourceManagerIdentity;
        private final Evidence evidence;

        private Ready(ResourceManager manager, Evidence evidence) {
            this.resourceManagerIdentity = Objects.requireNonNull(manager, "resource manager identity");
            this.evidence = Objects.requireNonNull(evidence, "manifest evidence");
        }

        @Override public Status status() { return Status.READY; }
        @Override public Reason reason() { return Reason.NONE; }
        @Override public Optional<Evidence> evidence() { return Optional.of(evidence); }
        @Override public String detail() { return ""; }
        @Override public boolean isBoundTo(ResourceManager manager) {
            return manager != null && resourceManagerIdentity == manager;
        }
    }

    private static final class Unknown implements Result {
        private final Reason reason;
        private final String detail;

        private Unknown(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override public Status status() { return Status.RESOURCE_UNKNOWN; }
        @Override public Reason reason() { return reason; }
        @Override public Optional<Evidence> evidence() { return Optional.empty(); }
        @Override public String detail() { return detail; }
        @Override public boolean isBoundTo(ResourceManager manager) { return false; }
    }

    private static final class Invalid implements Result {
        private final Reason reason;
        private final String detail;

        private Invalid(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override public Status status() { return Status.INVALID; }
        @Override public Reason reason() { return reason; }
        @Override public Optional<Evidence> evidence() { return Optional.empty(); }
        @Override public String detail() { return detail; }
        @Override public boolean isBoundTo(ResourceManager manager) { return false; }
    }

    private static final class Compilation {
        private final ResourceManager resourceManager;
        private final Budget budget;
        private final byte[] streamBuffer = new byte[STREAM_BUFFER_BYTES];
        private final IdentityTrace identities = new IdentityTrace();
        private static volatile Field zipFileAccessField;

        private Compilation(ResourceManager resourceManager, TotalWorkBudget totalWork) {
            this.resourceManager = resourceManager;
            this.budget = new Budget(totalWork);
            identities.add("resource-manager", resourceManager);
        }

        private Observation observe() throws IOException, UnknownFailure, LimitFailure {
            DigestSink sink = new DigestSink("DTC-V9-SELECTED-SERVER-DATA-PACKS-V1");
            IdentityHashMap<PackResources, Boolean> activeNodes = new IdentityHashMap<>();
            int packIndex = 0;
            try (Stream<PackResources> stream = resourceManager.listPacks()) {
                if (stream == null) {
                    throw new UnknownFailure(Reason.RESOURCE_ENUMERATION_FAILURE,
                            "resource manager returned no selected-pack stream");
                }
                for (Iterator<PackResources> packs = stream.iterator(); packs.hasNext(); ) {
                    budget.chargePackBeforeEnumeration();
                    PackResources pack = packs.next();
                    if (pack == null) {
                        throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                                "selected-pack stream contains a null pack");
                    }
                    identities.add("active-pack", pack);
                    sink.putInt(packIndex);
                    sink.putRaw(packIdentityRoot(pack));
                    // Charge the retained root before the node is scanned.
                    budget.chargeOrderedRootBeforeRetention();
                    sink.putRaw(scanNode(pack, 0, activeNodes));
                    packIndex = Math.addExact(packIndex, 1);
                }
            }
            sink.putInt(packIndex);
            // Finalization materializes the immutable root string from a fixed-size digest stack.
            budget.chargeManifestFinalizationBeforeOperation();
            String root = sink.finishHex();
            return new Observation(root, budget.receipt(), identities.snapshot());
        }

        private byte[] scanNode(
                PackResources pack,
                int packGraphDepth,
                IdentityHashMap<PackResources, Boolean> activeNodes) throws IOException, UnknownFailure, LimitFailure {
            budget.requirePackGraphDepthBeforeDescent(packGraphDepth);
            identities.add("pack-node", pack);
            if (activeNodes.put(pack, Boolean.TRUE) != null) {
                throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                        "selected composite pack graph contains a cycle");
            }
            try {
                if (pack instanceof CompositePackResources composite) {
                    requireExactPackImplementation(composite.getClass(), CompositePackResources.class);
                    return scanComposite(composite, packGraphDepth, activeNodes);
                }
                budget.chargeLayerBeforeScan();
                if (pack instanceof PathPackResources directory) {
                    requireExactPackImplementation(directory.getClass(), PathPackResources.class);
                    return scanPath(directory);
                }
                if (pack instanceof FilePackResources zip) {
                    requireExactPackImplementation(zip.getClass(), FilePackResources.class);
                    return scanZip(zip);
                }
                if (pack instanceof VanillaPackResources vanilla) {
                    requireExactPackImplementation(vanilla.getClass(), VanillaPackResources.class);
                    return scanVanilla(vanilla);
                }
                // Only NeoForge's exact empty pack class is accepted, as an empty layer.
                if (!pack.getClass().getName().equals("net.neoforged.neoforge.resource.EmptyPackResources")) {
                    throw new UnknownFailure(Reason.UNSUPPORTED_PACK_TYPE,
                            "selected pack implementation is not in the closed 26.1.2 set");
                }
                return new DigestSink("DTC-V9-SELECTED-PACK-EMPTY-LAYER-V1").finishBytes();
            } finally {
                activeNodes.remove(pack);
            }
        }

        private byte[] scanComposite(
                CompositePackResources composite,
                int packGraphDepth,
                IdentityHashMap<PackResources, Boolean> activeNodes) throws IOException, UnknownFailure, LimitFailure {
            budget.chargeCompositeBeforeScan();
            V9CompositePackResourcesAccessor accessor = (V9CompositePackResourcesAccessor) composite;
            PackResources primary = accessor.dtcSettlements$v9PrimaryPackResources();
            List<PackResources> stack = accessor.dtcSettlements$v9PackResourcesStack();
            identities.add("composite-primary", primary);
            identities.add("composite-stack", stack);
            if (primary == null || stack == null || stack.isEmpty()) {
                throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                        "selected composite lacks its primary or effective layer stack");
            }
            int primaryCount = 0;
            for (PackResources layer : stack) if (layer == primary) primaryCount++;
            if (primaryCount != 1 || stack.get(stack.size() - 1) != primary) {
                throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                        "selected composite effective stack does not end in one primary");
            }

            DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-COMPOSITE-V1");
            sink.putInt(stack.size());
            for (int layerIndex = 0; layerIndex < stack.size(); layerIndex++) {
                PackResources layer = stack.get(layerIndex);
                if (layer == null) {
                    throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                            "selected composite contains a null layer");
                }
                sink.putInt(layerIndex);
                sink.putRaw(packIdentityRoot(layer));
                budget.chargeOrderedRootBeforeRetention();
                sink.putRaw(scanNode(layer, Math.addExact(packGraphDepth, 1), activeNodes));
            }
            return sink.finishBytes();
        }

        private byte[] scanPath(PathPackResources pack) throws IOException, UnknownFailure, LimitFailure {
            Path root = ((V9PathPackResourcesAccessor) pack).dtcSettlements$v9Root();
            if (root == null) {
                throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE, "selected path pack has no concrete root");
            }
            LeafAccumulator leaves = new LeafAccumulator(budget);
            scanOptionalMetadata(root.resolve("pack.mcmeta"), leaves);
            scanOptionalDataDirectory(root.resolve("data"), leaves);
            return leaves.finish("DTC-V9-SELECTED-PACK-PATH-LAYER-V1");
        }

        private byte[] scanVanilla(VanillaPackResources pack) throws IOException, UnknownFailure, LimitFailure {
            V9VanillaPackResourcesAccessor accessor = (V9VanillaPackResourcesAccessor) pack;
            List<Path> metadataRoots = accessor.dtcSettlements$v9RootPaths();
            Map<PackType, List<Path>> physicalRoots = accessor.dtcSettlements$v9PathsForType();
            identities.add("vanilla-root-paths", metadataRoots);
            identities.add("vanilla-paths-for-type", physicalRoots);
            List<Path> dataRoots = physicalRoots == null ? null : physicalRoots.get(PackType.SERVER_DATA);
            if (metadataRoots == null || dataRoots == null) {
                throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE,
                        "selected vanilla pack lacks ordered physical roots");
            }
            // Bound the number of ordered sources before iterating them.
            int physicalSources = Math.addExact(metadataRoots.size(), dataRoots.size());
            budget.requireVanillaSourceCountBeforeEnumeration(physicalSources);

            DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-VANILLA-LAYER-V1");
            sink.putInt(metadataRoots.size());
            for (int index = 0; index < metadataRoots.size(); index++) {
                Path root = metadataRoots.get(index);
                if (root == null) {
                    throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                            "selected vanilla metadata root is null");
                }
                LeafAccumulator leaf = new LeafAccumulator(budget);
                budget.chargeOrderedRootBeforeRetention();
                scanOptionalMetadata(root.resolve("pack.mcmeta"), leaf);
                byte[] leafDigest = leaf.finish("DTC-V9-SELECTED-PACK-VANILLA-METADATA-SOURCE-V1");
                sink.putInt(index);
                sink.putRaw(leafDigest);
            }
            // Every SERVER_DATA occurrence is replayed in exact order, duplicates included.
            sink.putInt(dataRoots.size());
            for (int index = 0; index < dataRoots.size(); index++) {
                Path root = dataRoots.get(index);
                if (root == null) {
                    throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                            "selected vanilla SERVER_DATA root is null");
                }
                LeafAccumulator leaf = new LeafAccumulator(budget);
                budget.chargeOrderedRootBeforeRetention();
                scanOptionalDataDirectory(root, leaf);
                byte[] leafDigest = leaf.finish("DTC-V9-SELECTED-PACK-VANILLA-DATA-SOURCE-V1");
                sink.putInt(index);
                sink.putRaw(leafDigest);
            }
            return sink.finishBytes();
        }

        private static Object zipFileAccessOf(FilePackResources pack) throws UnknownFailure {
            try {
                Field field = zipFileAccessField;
                if (field == null) {
                    field = FilePackResources.class.getDeclaredField("zipFileAccess");
                    field.setAccessible(true);
                    zipFileAccessField = field;
                }
                return field.get(pack);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE,
                        "selected ZIP pack has no shared ZIP authority");
            }
        }

        private byte[] scanZip(FilePackResources pack) throws IOException, UnknownFailure, LimitFailure {
            V9FilePackResourcesAccessor fileAccessor = (V9FilePackResourcesAccessor) pack;
            Object container = zipFileAccessOf(pack);
            String prefix = validatePrefix(fileAccessor.dtcSettlements$v9Prefix());
            if (container == null) {
                throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE,
                        "selected ZIP pack has no shared ZIP authority");
            }
            if (!container.getClass().getName().equals("net.minecraft.server.packs.FilePackResources$SharedZipFileAccess")) {
                throw new UnknownFailure(Reason.UNSUPPORTED_PACK_TYPE,
                        "selected pack implementation is not the exact supported class: "
                                + container.getClass().getName());
            }
            identities.add("shared-zip-access", container);
            V9SharedZipFileAccessAccessor zipAccessor = (V9SharedZipFileAccessAccessor) container;
            Path zipPath = zipAccessor.dtcSettlements$v9File().toPath();
            BasicFileAttributes beforeAttributes = readRequiredRegularFileAttributes(zipPath);
            ZipFile zip = zipAccessor.dtcSettlements$v9GetOrCreateZipFile();
            if (zip == null) {
                throw new UnknownFailure(Reason.RESOURCE_IO_FAILURE,
                        "selected ZIP pack could not open its owned container");
            }
            identities.add("selected-zip", zip);

            String prefixDirectory = prefix.isEmpty() ? "" : prefix + "/";
            String metadataPath = prefixDirectory + "pack.mcmeta";
            String dataPrefix = prefixDirectory + "data/";
            LeafAccumulator leaves = new LeafAccumulator(budget);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                budget.chargeContainerEntryBeforeEnumeration();
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                budget.chargeExaminedPath(name);
                if (entry.isDirectory()) continue;

                FileKind kind;
                String logicalPath;
                if (name.equals(metadataPath)) {
                    kind = FileKind.PACK_METADATA;
                    logicalPath = "pack.mcmeta";
                } else if (name.startsWith(dataPrefix)) {
                    kind = FileKind.SERVER_DATA;
                    logicalPath = name.substring(prefixDirectory.length());
                } else {
                    continue;
                }
                validateCanonicalLogicalFilePath(logicalPath);
                long declaredSize = entry.getSize();
                budget.chargeFileBeforeOpen(kind, declaredSize);
                try (InputStream stream = zip.getInputStream(entry)) {
                    addStreamedLeaf(leaves, kind, logicalPath, stream, declaredSize);
                }
            }
            if (!sameFileObservation(beforeAttributes, readRequiredRegularFileAttributes(zipPath))) {
                throw new UnknownFailure(Reason.RESOURCE_DRIFT,
                        "selected ZIP container drifted during manifest compilation");
            }
            DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-ZIP-LAYER-V1");
            sink.putText(prefix);
            sink.putRaw(leaves.finish("DTC-V9-SELECTED-PACK-ZIP-FILES-V1"));
            return sink.finishBytes();
        }

        private void scanOptionalMetadata(Path file, LeafAccumulator leaves)
                throws IOException, UnknownFailure, LimitFailure {
            budget.chargeExaminedPath("pack.mcmeta");
            BasicFileAttributes attributes = readOptionalAttributes(file);
            if (attributes == null) return;
            requirePlainRegularFile(attributes, "pack.mcmeta");
            budget.chargeFileBeforeOpen(FileKind.PACK_METADATA, attributes.size());
            addPathLeaf(leaves, FileKind.PACK_METADATA, "pack.mcmeta", file, attributes);
        }

        private void scanOptionalDataDirectory(Path data, LeafAccumulator leaves)
                throws IOException, UnknownFailure, LimitFailure {
            budget.chargeExaminedPath("data");
            BasicFileAttributes attributes = readOptionalAttributes(data);
            if (attributes == null) return;
            if (attributes.isSymbolicLink() || !attributes.isDirectory()) {
                throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                        "selected data root is not a plain directory");
            }
            scanDirectory(data, "data", 1, leaves);
        }

        private void scanDirectory(
                Path directory,
                String logicalPath,
                int logicalDepth,
                LeafAccumulator leaves) throws IOException, UnknownFailure, LimitFailure {
            budget.requireLogicalDepthBeforeOperation(logicalDepth);
            budget.chargeDirectoryBeforeOpen();
            try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
                for (Iterator<Path> iterator = children.iterator(); iterator.hasNext(); ) {
                    // Reserve first, then let the iterator construct the next candidate.
                    budget.reserveExaminedPathSlotBeforeEnumeration();
                    Path child = iterator.next();
                    String fileName = child.getFileName().toString();
                    validatePathSegment(fileName);
                    String childPath = logicalPath + "/" + fileName;
                    budget.chargeReservedPathText(childPath);
                    int childDepth = Math.addExact(logicalDepth, 1);
                    budget.requireLogicalDepthBeforeOperation(childDepth);

                    BasicFileAttributes attributes = Files.readAttributes(
                            child, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    if (attributes.isSymbolicLink()) {
                        throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                                "selected pack data contains a symbolic link");
                    }
                    if (attributes.isDirectory()) {
                        scanDirectory(child, childPath, childDepth, leaves);
                    } else if (attributes.isRegularFile()) {
                        budget.chargeFileBeforeOpen(FileKind.SERVER_DATA, attributes.size());
                        addPathLeaf(leaves, FileKind.SERVER_DATA, childPath, child, attributes);
                    } else {
                        throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                                "selected pack data contains a non-file entry");
                    }
                }
            }
        }

        private void addPathLeaf(
                LeafAccumulator leaves,
                FileKind kind,
                String logicalPath,
                Path file,
                BasicFileAttributes before) throws IOException, UnknownFailure, LimitFailure {
            try (InputStream stream = Files.newInputStream(file)) {
                addStreamedLeaf(leaves, kind, logicalPath, stream, before.size());
            }
            if (!sameFileObservation(before, Files.readAttributes(
                    file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS))) {
                throw new UnknownFailure(Reason.RESOURCE_DRIFT,
                        "selected path-pack file drifted while read");
            }
        }

        private void addStreamedLeaf(
                LeafAccumulator leaves,
                FileKind kind,
                String logicalPath,
                InputStream stream,
                long declaredSizeOrNegative)
                throws IOException, UnknownFailure, LimitFailure {
            Objects.requireNonNull(stream, "selected pack stream");
            StreamDigest digest = declaredSizeOrNegative >= 0
                    ? digestKnownSize(stream, declaredSizeOrNegative)
                    : digestUnknownSize(stream);
            DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-FILE-V1");
            sink.putByte(kind.ordinal());
            sink.putText(logicalPath);
            sink.putLong(digest.byteCount());
            sink.putRaw(digest.sha256());
            leaves.add(logicalPath, sink.finishBytes());
        }

        private StreamDigest digestKnownSize(InputStream stream, long expectedBytes)
                throws IOException, UnknownFailure, LimitFailure {
            budget.reserveKnownContentBeforeRead(expectedBytes);
            MessageDigest digest = newDigest();
            long remaining = expectedBytes;
            while (remaining > 0) {
                int chunkSize = (int) Math.min(streamBuffer.length, remaining);
                budget.chargeReadOperationBeforeRead();
                int read = stream.read(streamBuffer, 0, chunkSize);
                if (read < 0) {
                    throw new UnknownFailure(Reason.RESOURCE_TRUNCATED,
                            "selected pack stream ended before its declared size");
                }
                if (read == 0) {
                    // A zero-progress read is followed by a charged one-byte probe.
                    budget.chargeReadOperationBeforeRead();
                    int value = stream.read();
                    if (value < 0) {
                        throw new UnknownFailure(Reason.RESOURCE_TRUNCATED,
                                "selected pack stream ended before its declared size");
                    }
                    digest.update((byte) value);
                    remaining--;
                } else {
                    digest.update(streamBuffer, 0, read);
                    remaining -= read;
                }
            }
            budget.chargeReadOperationBeforeRead();
            if (stream.read() >= 0) {
                throw new UnknownFailure(Reason.RESOURCE_DRIFT,
                        "selected pack stream exceeded its declared size");
            }
            return new StreamDigest(expectedBytes, digest.digest());
        }

        private StreamDigest digestUnknownSize(InputStream stream) throws IOException, LimitFailure {
            MessageDigest digest = newDigest();
            long byteCount = 0;
            while (true) {
                long contentBudget = budget.remainingContentCapacity(byteCount);
                if (contentBudget == 0) {
                    // One EOF probe detects any byte beyond the exhausted capacity.
                    budget.chargeReadOperationBeforeRead();
                    if (stream.read() >= 0) {
                        throw LimitFailure.capture("selected pack stream exceeds fixed content caps");
                    }
                    break;
                }

                int chunkSize = (int) Math.min(streamBuffer.length, contentBudget);
                budget.chargeReadOperationBeforeRead();
                int read = stream.read(streamBuffer, 0, chunkSize);
                if (read < 0) break;
                if (read == 0) {
                    budget.chargeReadOperationBeforeRead();
                    int value = stream.read();
                    if (value < 0) break;
                    budget.reserveUnknownContentBeforeDigest(1);
                    digest.update((byte) value);
                    byteCount++;
                } else {
                    budget.reserveUnknownContentBeforeDigest(read);
                    digest.update(streamBuffer, 0, read);
                    byteCount = Math.addExact(byteCount, read);
                }
            }
            return new StreamDigest(byteCount, digest.digest());
        }

        private byte[] packIdentityRoot(PackResources pack) throws UnknownFailure, LimitFailure {
            PackLocationInfo location = pack.location();
            if (location == null || location.id() == null || location.knownPackInfo() == null) {
                throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH,
                        "selected pack lacks immutable location identity");
            }
            DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-IDENTITY-V1");
            budget.chargeDescriptorText(location.id());
            sink.putText(location.id());
            Optional<KnownPack> known = location.knownPackInfo();
            sink.putBoolean(known.isPresent());
            if (known.isPresent()) {
                KnownPack knownPack = known.get();
                budget.chargeDescriptorText(knownPack.namespace());
                budget.chargeDescriptorText(knownPack.id());
                budget.chargeDescriptorText(knownPack.version());
                sink.putText(knownPack.namespace());
                sink.putText(knownPack.id());
                sink.putText(knownPack.version());
            }
            return sink.finishBytes();
        }

        private BasicFileAttributes readRequiredRegularFileAttributes(Path path)
                throws IOException, UnknownFailure {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            requirePlainRegularFile(attributes, "selected ZIP container");
            return attributes;
        }
    }

    private enum FileKind {
        PACK_METADATA,
        SERVER_DATA
    }

    private static final class LeafAccumulator {
        private final Budget budget;
        private final ArrayList<byte[]> leaves = new ArrayList<>();
        private final HashSet<String> logicalPaths = new HashSet<>();
        private long retainedPathChars;

        private LeafAccumulator(Budget budget) {
            this.budget = budget;
        }

        private void add(String logicalPath, byte[] diagnosticDigest) throws LimitFailure, UnknownFailure {
            if (logicalPath == null || logicalPaths.contains(logicalPath)) {
                throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                        "one physical pack layer exposes a duplicate logical path");
            }
            budget.chargeLeafRetentionBeforeAdd(logicalPath.length());
            logicalPaths.add(logicalPath);
            retainedPathChars = Math.addExact(retainedPathChars, logicalPath.length());
            leaves.add(diagnosticDigest.clone());
        }

        private byte[] finish(String domain) throws LimitFailure {
            try {
                budget.chargeSortAndFoldBeforeOperation(leaves.size());
                leaves.sort(Arrays::compareUnsigned);
                DigestSink sink = new DigestSink(domain);
                sink.putInt(leaves.size());
                for (byte[] leaf : leaves) {
                    sink.putRaw(leaf);
                }
                return sink.finishBytes();
            } finally {
                // From this point the parent depends only on the 32-byte fold, not one leaf path.
                budget.releaseRetainedLeaves(leaves.size(), retainedPathChars);
                leaves.clear();
                leaves.trimToSize();
                logicalPaths.clear();
                retainedPathChars = 0L;
            }
        }
    }

    private static void requireExactPackImplementation(Class<?> actualClass, Class<?> expectedClass)
            throws UnknownFailure {
        if (actualClass != expectedClass) {
            throw new UnknownFailure(Reason.UNSUPPORTED_PACK_TYPE,
                    "selected pack implementation is not the exact supported class: "
                            + actualClass.getName());
        }
    }

    private static final class Budget {
        private int activePackCount;
        private int compositeNodeCount;
        private int layerCount;
        private int examinedPathCount;
        private int directoryOpenCount;
        private int containerEntryCount;
        private int fileCount;
        private int packMetadataFileCount;
        private long logicalPathUtf8Bytes;
        private long logicalContentBytes;
        private long streamReadOperationCount;
        private int currentRetainedLeafCount;
        private int maximumRetainedLeafCount;
        private long currentRetainedPathChars;
        private long maximumRetainedPathChars;
        private int maximumObservedDepth;
        private int orderedRootCount;
        private long logicalWorkUnits;
        private final TotalWorkBudget totalWork;

        private Budget() {
            this(new TotalWorkBudget());
        }

        private Budget(TotalWorkBudget totalWork) {
            this.totalWork = Objects.requireNonNull(totalWork, "total logical work budget");
        }

        private void chargePackBeforeEnumeration() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            activePackCount = incrementBounded(activePackCount, MAX_ACTIVE_PACKS,
                    "active selected-pack count exceeds fixed cap");
        }

        private void chargeCompositeBeforeScan() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            compositeNodeCount = incrementBounded(compositeNodeCount, MAX_COMPOSITE_NODES,
                    "selected composite-node count exceeds fixed cap");
        }

        private void chargeLayerBeforeScan() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            layerCount = incrementBounded(layerCount, MAX_LAYERS,
                    "selected physical layer count exceeds fixed cap");
        }

        private void requirePackGraphDepthBeforeDescent(int depth) throws LimitFailure {
            // The configured cap bounds how many nested graph levels may be descended.
            if (depth < 0 || depth > MAX_PACK_GRAPH_DEPTH) {
                throw LimitFailure.capture("selected pack graph depth exceeds fixed cap");
            }
        }

        private void requireVanillaSourceCountBeforeEnumeration(int count) throws LimitFailure {
            if (count < 0 || count > MAX_VANILLA_PHYSICAL_SOURCES) {
                throw LimitFailure.capture(
                        "selected vanilla physical-source count exceeds fixed cap");
            }
        }

        private void chargeExaminedPath(String logicalPath) throws LimitFailure {
            reserveExaminedPathSlotBeforeEnumeration();
            chargeReservedPathText(logicalPath);
        }

        // Runs before the next entry's name is materialized, so the loop body cannot exceed the cap.
        private void reserveExaminedPathSlotBeforeEnumeration() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            examinedPathCount = incrementBounded(examinedPathCount, MAX_EXAMINED_PATHS,
                    "selected examined-path count exceeds fixed cap");
        }

        private void chargeReservedPathText(String logicalPath) throws LimitFailure {
            byte[] utf8 = validateBoundedPathText(logicalPath);
            logicalPathUtf8Bytes = addBounded(logicalPathUtf8Bytes, utf8.length,
                    MAX_TOTAL_LOGICAL_PATH_UTF8_BYTES,
                    "selected path UTF-8 bytes exceed fixed cap");
        }

        private void chargeDescriptorText(String text) throws LimitFailure {
            chargeWorkBeforeOperation(1);
            if (text == null || hasUnpairedSurrogate(text) || text.length() > MAX_LOGICAL_PATH_CHARS) {
                throw LimitFailure.capture("selected pack descriptor exceeds fixed character cap");
            }
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_LOGICAL_PATH_UTF8_BYTES) {
                throw LimitFailure.capture("selected pack descriptor exceeds fixed UTF-8 cap");
            }
        }

        private void requireLogicalDepthBeforeOperation(int depth) throws LimitFailure {
            if (depth < 0 || depth > MAX_LOGICAL_PATH_DEPTH) {
                throw LimitFailure.capture("selected logical path depth exceeds fixed cap");
            }
            maximumObservedDepth = Math.max(maximumObservedDepth, depth);
            requireModeledPeakWithinCap();
        }

        private void chargeDirectoryBeforeOpen() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            directoryOpenCount = incrementBounded(directoryOpenCount, MAX_DIRECTORY_OPENS,
                    "selected directory-open count exceeds fixed cap");
        }

        private void chargeContainerEntryBeforeEnumeration() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            containerEntryCount = incrementBounded(containerEntryCount, MAX_CONTAINER_ENTRIES,
                    "selected container-entry count exceeds fixed cap");
        }

        private void chargeFileBeforeOpen(FileKind kind, long declaredSizeOrNegative)
                throws LimitFailure {
            // One file charges its acquisition/attribute/open surface plus one guaranteed
            // EOF-sensitive read. Chunked bytes are additionally charged before every read.
            chargeWorkBeforeOperation(2);
            requireAdditionalLeafPeakBeforeFileOpen();
            fileCount = incrementBounded(fileCount, MAX_FILES,
                    "selected file count exceeds fixed cap");
            if (kind == FileKind.PACK_METADATA) {
                packMetadataFileCount = Math.addExact(packMetadataFileCount, 1);
            }
            if (declaredSizeOrNegative >= 0) {
                requireContentCapacityBeforeRead(declaredSizeOrNegative);
            }
        }

        private void requireContentCapacityBeforeRead(long size) throws LimitFailure {
            if (size < 0 || size > MAX_SINGLE_FILE_BYTES) {
                throw LimitFailure.capture("selected single-file bytes exceed fixed cap");
            }
            if (size > MAX_TOTAL_CONTENT_BYTES - logicalContentBytes) {
                throw LimitFailure.capture("selected total content bytes exceed fixed cap");
            }
        }

        private void reserveKnownContentBeforeRead(long size) throws LimitFailure {
            requireContentCapacityBeforeRead(size);
            logicalContentBytes = Math.addExact(logicalContentBytes, size);
        }

        private long remainingContentCapacity(long currentFileBytes) {
            long remainingFile = Math.max(0L, MAX_SINGLE_FILE_BYTES - currentFileBytes);
            long remainingTotal = Math.max(0L, MAX_TOTAL_CONTENT_BYTES - logicalContentBytes);
            return Math.min(remainingFile, remainingTotal);
        }

        // The content ledger grows only by bytes actually received.
        private void reserveUnknownContentBeforeDigest(long bytes) throws LimitFailure {
            if (bytes < 0 || bytes > remainingContentCapacity(0)) {
                throw LimitFailure.capture("selected streamed bytes exceed fixed content caps");
            }
            logicalContentBytes = Math.addExact(logicalContentBytes, bytes);
        }

        private void chargeReadOperationBeforeRead() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            streamReadOperationCount = addBounded(streamReadOperationCount, 1L,
                    MAX_STREAM_READ_OPERATIONS,
                    "selected stream-read operations exceed fixed cap");
        }

        private void chargeLeafRetentionBeforeAdd(int logicalPathChars) throws LimitFailure {
            if (logicalPathChars < 0) {
                throw LimitFailure.capture("selected retained path size is invalid");
            }
            if (currentRetainedLeafCount >= MAX_FILES) {
                throw LimitFailure.capture("selected retained leaf count exceeds fixed cap");
            }
            int nextLeafCount = Math.addExact(currentRetainedLeafCount, 1);
            long nextPathChars = Math.addExact(currentRetainedPathChars, logicalPathChars);
            requireModeledOwnedPeakBeforeAllocation(
                    modeledOwnedPeakBytes(nextLeafCount, nextPathChars));
            currentRetainedLeafCount = nextLeafCount;
            currentRetainedPathChars = nextPathChars;
            maximumRetainedLeafCount = Math.max(maximumRetainedLeafCount, nextLeafCount);
            maximumRetainedPathChars = Math.max(maximumRetainedPathChars, nextPathChars);
        }

        private void requireAdditionalLeafPeakBeforeFileOpen() throws LimitFailure {
            requireModeledOwnedPeakBeforeAllocation(modeledOwnedPeakBytes(
                    Math.max(maximumRetainedLeafCount, Math.addExact(currentRetainedLeafCount, 1)),
                    currentRetainedPathChars));
        }

        private void releaseRetainedLeaves(int leafCount, long pathChars) {
            currentRetainedLeafCount = Math.subtractExact(currentRetainedLeafCount, leafCount);
            currentRetainedPathChars = Math.subtractExact(currentRetainedPathChars, pathChars);
        }

        private void chargeOrderedRootBeforeRetention() throws LimitFailure {
            chargeWorkBeforeOperation(1);
            int rootBound = Math.addExact(MAX_ACTIVE_PACKS,
                    Math.addExact(MAX_COMPOSITE_NODES, MAX_VANILLA_PHYSICAL_SOURCES));
            orderedRootCount = incrementBounded(orderedRootCount, rootBound,
                    "selected ordered-root count exceeds fixed cap");
            requireModeledPeakWithinCap();
        }

        private void chargeSortAndFoldBeforeOperation(int leafCount) throws LimitFailure {
            if (leafCount < 0) {
                throw LimitFailure.capture("selected leaf count is invalid");
            }
            long comparisons = leafCount <= 1
                    ? 0L
                    : (long) leafCount * (32 - Integer.numberOfLeadingZeros(leafCount - 1));
            long units = Math.addExact(Math.addExact(comparisons, leafCount), 1L);
            chargeWorkBeforeOperation(units);
        }

        private void chargeManifestFinalizationBeforeOperation() throws LimitFailure {
            // Finalization materializes the immutable root string from a fixed-size digest stack.
            chargeWorkBeforeOperation(1);
        }

        private void chargeWorkBeforeOperation(long units) throws LimitFailure {
            totalWork.chargeBeforeOperation(units);
            logicalWorkUnits = addBounded(logicalWorkUnits, units, HARD_MAX_LOGICAL_WORK_UNITS,
                    "selected manifest logical work exceeds fixed v9 hard cap");
        }

        private void requireModeledPeakWithinCap() throws LimitFailure {
            requireModeledOwnedPeakBeforeAllocation(modeledOwnedPeakBytes());
        }

        private void requireModeledOwnedPeakBeforeAllocation(long peakBytes) throws LimitFailure {
            if (peakBytes < 0 || peakBytes > MAX_MODELED_OWNED_PEAK_BYTES) {
                throw LimitFailure.capture("selected manifest modeled owned peak exceeds fixed cap");
            }
        }

        private long modeledOwnedPeakBytes() {
            return modeledOwnedPeakBytes(maximumRetainedLeafCount, maximumRetainedPathChars);
        }

        private long modeledOwnedPeakBytes(int retainedLeafCount, long retainedPathChars) {
            long retainedLeaves = Math.multiplyExact((long) retainedLeafCount,
                    MODELED_RETAINED_LEAF_BYTES);
            long paths = Math.multiplyExact(retainedPathChars, Character.BYTES);
            long traversal = Math.multiplyExact((long) Math.max(1, maximumObservedDepth),
                    MODELED_TRAVERSAL_FRAME_BYTES);
            long roots = Math.multiplyExact((long) orderedRootCount, MODELED_ORDERED_ROOT_BYTES);
            long total = MODELED_BASE_BYTES;
            total = Math.addExact(total, MODELED_IDENTITY_TRACE_BYTES);
            total = Math.addExact(total, STREAM_BUFFER_BYTES);
            total = Math.addExact(total, retainedLeaves);
            total = Math.addExact(total, paths);
            total = Math.addExact(total, traversal);
            return Math.addExact(total, roots);
        }

        private Receipt receipt() throws LimitFailure {
            requireModeledPeakWithinCap();
            return new Receipt(LIMIT_VERSION, 1, activePackCount, compositeNodeCount, layerCount,
                    examinedPathCount, directoryOpenCount, containerEntryCount, fileCount,
                    packMetadataFileCount, logicalPathUtf8Bytes, logicalContentBytes, logicalContentBytes,
                    streamReadOperationCount, logicalWorkUnits, logicalWorkUnits, logicalWorkUnits,
                    modeledOwnedPeakBytes(), STREAM_BUFFER_BYTES);
        }
    }

    private static final class TotalWorkBudget {
        private long logicalWorkUnits;

        private void chargeBeforeOperation(long units) throws LimitFailure {
            logicalWorkUnits = addBounded(logicalWorkUnits, units, HARD_MAX_LOGICAL_WORK_UNITS,
                    "two-pass selected-manifest work exceeds fixed v9 hard cap");
        }

        private long logicalWorkUnits() { return logicalWorkUnits; }
    }

    private record Observation(String manifestRoot, Receipt receipt, IdentitySnapshot identities) {
        private Observation {
            manifestRoot = requireSha256(manifestRoot, "observed manifest root");
            Objects.requireNonNull(receipt, "observed manifest receipt");
            Objects.requireNonNull(identities, "observed manifest identities");
        }

        private boolean sameAuthorityAs(Observation observation) {
            return observation != null
                    && manifestRoot.equals(observation.manifestRoot)
                    && receipt.equals(observation.receipt)
                    && identities.sameIdentitiesAs(observation.identities);
        }
    }

    private static final class IdentityTrace {
        private final ArrayList<IdentitySlot> slots = new ArrayList<>();

        private void add(String role, Object identity) {
            slots.add(new IdentitySlot(Objects.requireNonNull(role, "identity role"), identity));
        }

        private IdentitySnapshot snapshot() {
            return new IdentitySnapshot(List.copyOf(slots));
        }
    }

    private record IdentitySlot(String role, Object identity) {
    }

    private static final class IdentitySnapshot {
        private final List<IdentitySlot> slots;

        private IdentitySnapshot(List<IdentitySlot> slots) {
            this.slots = List.copyOf(slots);
        }

        private boolean sameIdentitiesAs(IdentitySnapshot other) {
            if (other == null || slots.size() != other.slots.size()) return false;
            for (int index = 0; index < slots.size(); index++) {
                IdentitySlot left = slots.get(index);
                IdentitySlot right = other.slots.get(index);
                if (!left.role().equals(right.role()) || left.identity() != right.identity()) {
                    return false;
                }
            }
            return true;
        }
    }

    private record StreamDigest(long byteCount, byte[] sha256) {
        private StreamDigest {
            if (byteCount < 0 || sha256 == null || sha256.length != 32) {
                throw new IllegalArgumentException("invalid selected stream digest");
            }
            sha256 = sha256.clone();
        }

        @Override public byte[] sha256() { return sha256.clone(); }
    }

    private static final class DigestSink {
        private final MessageDigest digest = newDigest();
        private final byte[] number = new byte[Long.BYTES];

        private DigestSink(String domain) {
            putText(domain);
        }

        private void putByte(int value) {
            digest.update((byte) value);
        }

        private void putBoolean(boolean value) {
            putByte(value ? 1 : 0);
        }

        private void putInt(int value) {
            number[0] = (byte) (value >>> 24);
            number[1] = (byte) (value >>> 16);
            number[2] = (byte) (value >>> 8);
            number[3] = (byte) value;
            digest.update(number, 0, Integer.BYTES);
        }

        private void putLong(long value) {
            for (int shift = Long.BYTES - 1; shift >= 0; shift--) {
                number[Long.BYTES - 1 - shift] = (byte) (value >>> shift * Byte.SIZE);
            }
            digest.update(number, 0, Long.BYTES);
        }

        private void putText(String text) {
            if (text == null || text.length() > MAX_LOGICAL_PATH_CHARS) {
                throw new IllegalArgumentException("canonical manifest text exceeds fixed character cap");
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_LOGICAL_PATH_UTF8_BYTES) {
                throw new IllegalArgumentException("canonical manifest text exceeds fixed UTF-8 cap");
            }
            putInt(bytes.length);
            digest.update(bytes);
        }

        private void putRaw(byte[] bytes) {
            Objects.requireNonNull(bytes, "canonical manifest bytes");
            putInt(bytes.length);
            digest.update(bytes);
        }

        private byte[] finishBytes() {
            return digest.digest();
        }

        private String finishHex() {
            return HEX.formatHex(finishBytes());
        }
    }

    private static BasicFileAttributes readOptionalAttributes(Path path) throws IOException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException | NotDirectoryException absent) {
            return null;
        }
    }

    private static void requirePlainRegularFile(BasicFileAttributes attributes, String name)
            throws UnknownFailure {
        if (attributes.isSymbolicLink() || !attributes.isRegularFile()) {
            throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                    name + " is not a plain regular file");
        }
    }

    private static boolean sameFileObservation(BasicFileAttributes before, BasicFileAttributes after) {
        return before.isRegularFile() == after.isRegularFile()
                && before.isSymbolicLink() == after.isSymbolicLink()
                && before.size() == after.size()
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    private static String validatePrefix(String prefix) throws UnknownFailure, LimitFailure {
        if (prefix == null) {
            throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE,
                    "selected archive pack has no overlay prefix");
        }
        if (prefix.isEmpty()) return prefix;
        validateCanonicalLogicalPath(prefix, false);
        return prefix;
    }

    private static void validateCanonicalLogicalFilePath(String path) throws UnknownFailure, LimitFailure {
        validateCanonicalLogicalPath(path, true);
    }

    private static void validateCanonicalLogicalPath(String path, boolean requireNonEmpty)
            throws UnknownFailure, LimitFailure {
        validateBoundedPathText(path);
        if (path.isEmpty() || path.startsWith("/") || path.endsWith("/")
                || path.indexOf('\\') >= 0 || path.indexOf('\u0000') >= 0) {
            throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                    "selected pack contains a non-canonical path");
        }
        String[] segments = path.split("/", -1);
        if (segments.length > MAX_LOGICAL_PATH_DEPTH) {
            // The segment array is bounded before its elements are validated.
            throw LimitFailure.capture("selected logical path depth exceeds fixed cap");
        }
        for (String segment : segments) {
            validatePathSegment(segment);
        }
        if (requireNonEmpty && segments.length == 0) {
            throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                    "selected pack file path is empty");
        }
    }

    private static void validatePathSegment(String segment) throws UnknownFailure {
        if (segment == null || segment.isEmpty() || segment.equals(".") || segment.equals("..")
                || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0
                || segment.indexOf('\u0000') >= 0) {
            throw new UnknownFailure(Reason.MALFORMED_PACK_PATH,
                    "selected pack contains a non-canonical path segment");
        }
    }

    private static byte[] validateBoundedPathText(String value) throws LimitFailure {
        if (value == null || hasUnpairedSurrogate(value) || value.length() > MAX_LOGICAL_PATH_CHARS) {
            throw LimitFailure.capture("selected logical path exceeds fixed character cap");
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > MAX_LOGICAL_PATH_UTF8_BYTES) {
            throw LimitFailure.capture("selected logical path exceeds fixed UTF-8 cap");
        }
        return utf8;
    }

    private static boolean hasUnpairedSurrogate(String value) {
        for (int index = 0; index < value.length(); index++) {
            char candidate = value.charAt(index);
            if (Character.isHighSurrogate(candidate)) {
                if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(index + 1))) {
                    return true;
                }
                index++;
            } else if (Character.isLowSurrogate(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static int incrementBounded(int current, int maximum, String detail) throws LimitFailure {
        if (current >= maximum) throw LimitFailure.capture(detail);
        return Math.addExact(current, 1);
    }

    private static long addBounded(long current, long addition, long maximum, String detail)
            throws LimitFailure {
        if (addition < 0 || addition > maximum - current) {
            throw LimitFailure.capture(detail);
        }
        return Math.addExact(current, addition);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String requireSha256(String value, String name) {
        if (value == null || value.length() != 64) {
            throw new IllegalArgumentException(name + " must be SHA-256");
        }
        for (int index = 0; index < value.length(); index++) {
            char candidate = value.charAt(index);
            if ((candidate < '0' || candidate > '9') && (candidate < 'a' || candidate > 'f')) {
                throw new IllegalArgumentException(name + " must be lowercase hexadecimal");
            }
        }
        return value;
    }

    private static Reason requireFailureReason(Reason reason) {
        Reason safe = Objects.requireNonNull(reason, "selected-pack failure reason");
        if (safe == Reason.NONE) {
            throw new IllegalArgumentException("failure result requires a reason");
        }
        return safe;
    }

    private static String boundedDetail(String detail) {
        if (detail == null) return "";
        return detail.length() <= 512 ? detail : detail.substring(0, 512);
    }

    private static final class LimitFailure extends Exception {
        private LimitFailure(String message) {
            super(message);
        }

        private static LimitFailure capture(String message) {
            return new LimitFailure(message);
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String detail) {
            super(detail);
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() { return reason; }
    }

    private static final class ScanRuntimeFailure extends RuntimeException {
        private ScanRuntimeFailure(Throwable cause) {
            super(cause);
        }
    }
}
