package com.ixnovik.cities.city.persistence;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;

/** Per-city Port211 {@code .dat} storage for complete settlement plans, published by atomic move. */
public final class AtomicNaturalSettlementPlanStorage
        implements NaturalSettlementPlanStorage {
    static final long PLAN_NBT_LIMIT_BYTES = 2L * 1024L * 1024L;
    private static final byte[] FILE_DOMAIN =
            "dtc-cities:natural-settlement-plan-file:v1\u0000".getBytes(
                    StandardCharsets.UTF_8);
    private static final Pattern NATURAL_CITY_ID = Pattern.compile(
            "b7_cities:natural/v1/cell_-?(0|[1-9][0-9]*)_-?(0|[1-9][0-9]*)");

    private final Path dataRoot;
    private final Path planRoot;

    public AtomicNaturalSettlementPlanStorage(MinecraftServer server) {
        this(Port211.dataPath(Objects.requireNonNull(server, "server")));
    }

    public AtomicNaturalSettlementPlanStorage(Path dataRoot) {
        this.dataRoot = Objects.requireNonNull(dataRoot, "world data root")
                .toAbsolutePath()
                .normalize();
        this.planRoot = this.dataRoot.resolve("b7_cities")
                .resolve("natural_city_layouts")
                .toAbsolutePath()
                .normalize();
        if (!this.planRoot.startsWith(this.dataRoot)) {
            throw new IllegalArgumentException(
                    "Natural settlement plan root escapes the world data root");
        }
    }

    @Override
    public synchronized PathState inspectPath(String cityId) {
        return inspect(dataRoot, pathFor(cityId));
    }

    @Override
    public synchronized Optional<NaturalSettlementPlan> load(String cityId) {
        return readBounded(dataRoot, pathFor(cityId))
                .filter(layout -> layout.cityId().equals(cityId));
    }

    @Override
    public synchronized void storeAtomically(
            String cityId,
            NaturalSettlementPlan layout) {
        Objects.requireNonNull(layout, "natural settlement plan");
        if (!layout.cityId().equals(cityId)) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement plan/file city identities differ");
        }
        Path destination = pathFor(cityId);
        if (inspect(dataRoot, destination) != PathState.MISSING) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement path changed before first publication: "
                            + destination);
        }

        Path temporary = null;
        try {
            createSafeDirectories();
            if (!hasSafeParentChain(dataRoot, destination)
                    || inspect(dataRoot, destination) != PathState.MISSING) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement path became unsafe before publication: "
                                + destination);
            }
            temporary = Files.createTempFile(planRoot, ".pending-", ".tmp");
            BasicFileAttributes temporaryAttributes =
                    Files.readAttributes(
                            temporary, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!temporaryAttributes.isRegularFile() || temporaryAttributes.isSymbolicLink()) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement temporary path is not a regular no-follow file");
            }
            CompoundTag tag = (CompoundTag) NaturalSettlementPlan.CODEC
                    .encodeStart(NbtOps.INSTANCE, layout)
                    .getOrThrow();
            Path temporaryForWrite = temporary;
            uninterrupted(() -> {
                try (OutputStream output = Files.newOutputStream(
                        temporaryForWrite,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        LinkOption.NOFOLLOW_LINKS)) {
                    NbtIo.writeCompressed(tag, output);
                }
                try (FileChannel channel = FileChannel.open(
                        temporaryForWrite,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)) {
                    channel.force(true);
                }
                return null;
            });
            Optional<NaturalSettlementPlan> reloaded =
                    readBounded(dataRoot, temporary);
            if (reloaded.isEmpty() || !layout.equals(reloaded.orElseThrow())) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement temporary file failed bounded read-back");
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            temporary = null;
            if (!hasSafeParentChain(dataRoot, destination)
                    || inspect(dataRoot, destination) != PathState.REGULAR_FILE) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement plan was not atomically published: "
                                + destination);
            }
        } catch (AtomicMoveNotSupportedException exception) {
            throw new NaturalSettlementPlanBindingException(
                    "Filesystem cannot atomically publish natural settlement plan "
                            + destination, exception);
        } catch (IOException | RuntimeException exception) {
            if (exception instanceof NaturalSettlementPlanBindingException bindingException) {
                throw bindingException;
            }
            throw new NaturalSettlementPlanBindingException(
                    "Could not atomically persist natural settlement plan "
                            + destination, exception);
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the unpublished temporary file.
                }
            }
        }
    }

    @Override
    public synchronized Optional<NaturalSettlementPlan> readBack(String cityId) {
        return readBounded(dataRoot, pathFor(cityId))
                .filter(layout -> layout.cityId().equals(cityId));
    }

    public Path pathFor(String cityId) {
        String key = fileKey(cityId);
        Path destination = planRoot.resolve(key + ".dat")
                .toAbsolutePath()
                .normalize();
        if (!destination.getParent().equals(planRoot) || !destination.startsWith(dataRoot)) {
            throw new IllegalArgumentException(
                    "Natural settlement path escapes its per-city directory");
        }
        return destination;
    }

    static PathState inspect(Path dataRoot, Path destination) {
        try {
            if (!hasSafeParentChain(dataRoot, destination)) {
                return PathState.INVALID;
            }
            if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                return PathState.MISSING;
            }
            BasicFileAttributes attributes = Files.readAttributes(
                    destination, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile()
                    && !attributes.isSymbolicLink()
                    && attributes.size() <= PLAN_NBT_LIMIT_BYTES
                    ? PathState.REGULAR_FILE
                    : PathState.INVALID;
        } catch (IOException | RuntimeException exception) {
            return PathState.INVALID;
        }
    }

    static Optional<NaturalSettlementPlan> readBounded(Path dataRoot, Path destination) {
        if (inspect(dataRoot, destination) != PathState.REGULAR_FILE) {
            return Optional.empty();
        }
        try {
            BasicFileAttributes before = Files.readAttributes(
                    destination, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            CompoundTag tag = uninterrupted(() -> {
                try (InputStream input = Files.newInputStream(
                        destination,
                        StandardOpenOption.READ,
                        LinkOption.NOFOLLOW_LINKS)) {
                    return NbtIo.readCompressed(
                            input, NbtAccounter.create(PLAN_NBT_LIMIT_BYTES));
                }
            });
            BasicFileAttributes after = Files.readAttributes(
                    destination, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, destination)) {
                return Optional.empty();
            }
            return NaturalSettlementPlan.CODEC.parse(NbtOps.INSTANCE, tag).result();
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Runs a file step with the thread's interrupt status cleared. If the step
     * fails with {@link ClosedByInterruptException} it is retried once; the
     * interrupt status is restored afterwards.
     */
    static <T> T uninterrupted(Callable<T> operation)
            throws IOException {
        boolean interruptedBeforeIo = Thread.interrupted();
        try {
            return run(operation);
        } catch (ClosedByInterruptException exception) {
            interruptedBeforeIo = true;
            Thread.interrupted();
            return run(operation);
        } finally {
            if (interruptedBeforeIo) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static <T> T run(Callable<T> operation)
            throws IOException {
        try {
            return operation.call();
        } catch (IOException | RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Natural settlement plan file step failed", exception);
        }
    }

    private void createSafeDirectories() throws IOException {
        if (!isMissingOrRealDirectory(dataRoot)) {
            throw new NaturalSettlementPlanBindingException(
                    "World data root is not a real no-follow directory");
        }
        Files.createDirectories(planRoot);
        if (!isMissingOrRealDirectory(dataRoot)
                || !hasSafeParentChain(dataRoot, planRoot.resolve("probe.dat"))) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement directory chain contains a symbolic/non-directory path");
        }
    }

    private static boolean sameFile(
            BasicFileAttributes before,
            BasicFileAttributes after) {
        return before.isRegularFile()
                && after.isRegularFile()
                && before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    private static boolean hasSafeParentChain(Path dataRoot, Path destination) {
        try {
            Path root = Objects.requireNonNull(dataRoot, "data root")
                    .toAbsolutePath()
                    .normalize();
            Path normalized = Objects.requireNonNull(destination, "plan path")
                    .toAbsolutePath()
                    .normalize();
            Path parent = normalized.getParent();
            if (parent == null
                    || !normalized.startsWith(root)
                    || root.equals(normalized)) {
                return false;
            }
            Path current = root;
            if (!isMissingOrRealDirectory(current)) {
                return false;
            }
            for (Path part : root.relativize(parent)) {
                current = current.resolve(part);
                if (!isMissingOrRealDirectory(current)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    private static boolean isMissingOrRealDirectory(Path candidate)
            throws IOException {
        if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        BasicFileAttributes attributes = Files.readAttributes(
                candidate, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }

    private static String fileKey(String cityId) {
        Objects.requireNonNull(cityId, "natural city ID");
        if (!NATURAL_CITY_ID.matcher(cityId).matches()) {
            throw new IllegalArgumentException(
                    "Natural city ID is not canonical: " + cityId);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(FILE_DOMAIN);
            digest.update(cityId.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }
}
