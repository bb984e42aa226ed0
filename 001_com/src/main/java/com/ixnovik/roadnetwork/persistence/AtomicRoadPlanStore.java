/*
 * Stores serialized road plans as content-addressed files under the world storage root and reads
 * them back. publish requires the payload's CanonicalSha256 digest to equal the address's plan
 * root. It creates the directory chain one verified segment at a time and publishes through a
 * synced temporary file hard-linked to its final name, so an existing plan is compared, never
 * overwritten. openExact goes through exactPath, which requires every directory to exist already,
 * reads the file with before-and-after attribute checks and checks the digest again. The address's
 * identityDigest selects the directory and the plan root names the file.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class AtomicRoadPlanStore {
      /**
       * 64 MiB, or 67,108,864 bytes, bounds both accepted payloads and files read back, so the
       * read buffer size always fits in an int.
       */
      public static final int MAX_PLAN_BYTES = 64 * 1024 * 1024;
      private static final String DIRECTORY = "b7_roads/plans/v1";

      public enum PublicationStatus { CREATED, ALREADY_PRESENT }
      public record PlanAddress(String worldIdentityRootSha256, String dimensionId,
                  String configurationRootSha256, String planRootSha256) {
            /**
             * The compact constructor rejects invalid parts, so any PlanAddress that exists can be
             * turned into a path.
             */
            public PlanAddress {
                  requireSha(worldIdentityRootSha256, "world identity root");
                  requireId(dimensionId, "dimension");
                  requireSha(configurationRootSha256, "configuration root");
                  requireSha(planRootSha256, "plan root");
            }
            /**
             * The plan root is left out, so all plans for the same world, dimension and
             * configuration share one directory and differ only by file name.
             */
            public String identityDigest() {
                  return new CanonicalSha256("dtc-road-network:plan-address:v1")
                              .put(worldIdentityRootSha256).put(dimensionId)
                              .put(configurationRootSha256).finish();
            }
      }
      public record Publication(PublicationStatus status, Path path) { }

      /** Hard-link publication is atomic and never overwrites an existing path. */
      public Publication publish(Path root, PlanAddress address, byte[] payload) throws IOException {
            Objects.requireNonNull(root); Objects.requireNonNull(address);
            // The returned copy is what gets hashed, written and compared, so later changes to the
            // caller's array have no effect.
            byte[] bytes = validateBytes(address, payload);
            Path directory = safeDirectory(root, address);
            Path finalPath = directory.resolve(address.planRootSha256() + ".road-plan-v1.bin");
            // An existing file with the same bytes gives ALREADY_PRESENT; different bytes throw
            // EXISTING_PLAN_MISMATCH.
            if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS)) {
                  requireExisting(finalPath, bytes);
                  return new Publication(PublicationStatus.ALREADY_PRESENT, finalPath);
            }
            // The hidden name with a random UUID is unique per attempt, and CREATE_NEW refuses an
            // existing file; the finally clause deletes it on every path.
            Path temporary = directory.resolve("." + address.planRootSha256()
                        + "." + UUID.randomUUID() + ".tmp");
            try {
                  try (FileChannel channel = FileChannel.open(temporary,
                              StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                              LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        while (buffer.hasRemaining()) channel.write(buffer);
                        // Data is forced to storage before the hard link makes the plan visible
                        // under its final name.
                        channel.force(true);
                  }
                  verifyRegularFile(temporary);
                  // createLink does not overwrite an existing name, so a concurrent publisher that
                  // won is compared through requireExisting.
                  try { Files.createLink(finalPath, temporary); }
                  catch (FileAlreadyExistsException existing) {
                        requireExisting(finalPath, bytes);
                        return new Publication(PublicationStatus.ALREADY_PRESENT, finalPath);
                  } catch (UnsupportedOperationException unsupported) {
                        throw new IOException("NO_REPLACE_HARDLINK_UNSUPPORTED", unsupported);
                  }
                  requireExisting(finalPath, bytes);
                  return new Publication(PublicationStatus.CREATED, finalPath);
            } finally { Files.deleteIfExists(temporary); }
      }

      /** Only the exact content-addressed file can be opened; directories are never scanned. */
      public byte[] openExact(Path root, PlanAddress address) throws IOException {
            // A missing directory or file surfaces as NoSuchFileException, while content whose
            // digest differs from the plan root throws IllegalArgumentException from
            // validateBytes.
            Path exact = exactPath(root, address); byte[] bytes = readBoundedRegularFile(exact);
            validateBytes(address, bytes); return bytes;
      }

      public Path exactPath(Path root, PlanAddress address) throws IOException {
            Objects.requireNonNull(root); Objects.requireNonNull(address);
            // With create set to false, exactPath never creates anything, so lookups leave the
            // filesystem unchanged.
            Path base = safeBase(root, false);
            Path directory = base.resolve(DIRECTORY).resolve(address.identityDigest()).normalize();
            // Guards against the resolved directory normalizing to a location outside the world
            // root.
            if (!directory.startsWith(base)) throw new IOException("PLAN_PATH_ESCAPE");
            verifyExistingDirectory(directory);
            return directory.resolve(address.planRootSha256() + ".road-plan-v1.bin");
      }

      private static Path safeDirectory(Path root, PlanAddress address) throws IOException {
            Path current = safeBase(root, true);
            for (String segment : DIRECTORY.split("/")) {
                  current = current.resolve(segment);
                  if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) verifyExistingDirectory(current);
                  else try { Files.createDirectory(current); }
                  catch (FileAlreadyExistsException raced) { verifyExistingDirectory(current); }
            }
            Path identity = current.resolve(address.identityDigest());
            if (Files.exists(identity, LinkOption.NOFOLLOW_LINKS)) verifyExistingDirectory(identity);
            else try { Files.createDirectory(identity); }
            catch (FileAlreadyExistsException raced) { verifyExistingDirectory(identity); }
            return identity;
      }

      private static byte[] validateBytes(PlanAddress address, byte[] payload) {
            // A null, empty or over-limit payload fails; for example, 0 bytes is rejected and
            // exactly 67,108,864 bytes passes.
            if (payload == null || payload.length == 0 || payload.length > MAX_PLAN_BYTES) {
                  throw new IllegalArgumentException("PLAN_SIZE_LIMIT");
            }
            byte[] copy = payload.clone();
            if (!CanonicalSha256.bytes(copy).equals(address.planRootSha256())) {
                  throw new IllegalArgumentException("PLAN_ROOT_MISMATCH");
            }
            return copy;
      }

      private static void requireExisting(Path path, byte[] expected) throws IOException {
            byte[] current = readBoundedRegularFile(path);
            if (current.length != expected.length || !Arrays.equals(current, expected)) {
                  throw new IOException("EXISTING_PLAN_MISMATCH");
            }
      }

      /**
       * Walks down from the filesystem root and checks each existing component without following
       * links; for /srv/world it checks /, /srv and then /srv/world.
       */
      private static Path safeBase(Path root, boolean create) throws IOException {
            Path normalized = Objects.requireNonNull(root, "worldStorageRoot")
                        .toAbsolutePath().normalize();
            Path filesystemRoot = normalized.getRoot();
            if (filesystemRoot == null || normalized.equals(filesystemRoot)) {
                  throw new IOException("UNSAFE_WORLD_STORAGE_ROOT");
            }
            Path current = filesystemRoot; verifyExistingDirectory(current);
            for (Path segment : filesystemRoot.relativize(normalized)) {
                  current = current.resolve(segment);
                  if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                        verifyExistingDirectory(current);
                  } else if (create) {
                        try { Files.createDirectory(current); }
                        catch (FileAlreadyExistsException raced) { verifyExistingDirectory(current); }
                  } else throw new NoSuchFileException(current.toString());
            }
            return normalized;
      }
      /**
       * Attributes are read without following links, and only regular files of 1 to MAX_PLAN_BYTES
       * bytes are accepted.
       */
      private static byte[] readBoundedRegularFile(Path path) throws IOException {
            BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            if (!before.isRegularFile() || before.isSymbolicLink() || before.isOther()
                        || before.size() < 1L || before.size() > MAX_PLAN_BYTES) {
                  throw new IOException("UNSAFE_PLAN_FILE");
            }
            byte[] value = new byte[Math.toIntExact(before.size())];
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ,
                        LinkOption.NOFOLLOW_LINKS)) {
                  // The channel size must equal the first attribute size both before and after
                  // reading, and a read returning 0 or -1 before the buffer fills counts as
                  // truncation.
                  if (channel.size() != before.size()) throw new IOException("PLAN_FILE_CHANGED");
                  ByteBuffer buffer = ByteBuffer.wrap(value);
                  while (buffer.hasRemaining()) {
                        if (channel.read(buffer) <= 0) throw new IOException("TRUNCATED_PLAN_FILE");
                  }
                  if (channel.size() != before.size()) throw new IOException("PLAN_FILE_CHANGED");
            }
            // A second attribute snapshot must agree on type, size, creation and modification
            // times and file key; when the platform gives no file key, it must still give none.
            BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            if (!after.isRegularFile() || after.isSymbolicLink() || after.isOther()
                        || before.size() != after.size()
                        || !before.creationTime().equals(after.creationTime())
                        || !before.lastModifiedTime().equals(after.lastModifiedTime())
                        || (before.fileKey() != null && !before.fileKey().equals(after.fileKey()))
                        || (before.fileKey() == null && after.fileKey() != null)) {
                  throw new IOException("PLAN_FILE_CHANGED");
            }
            return value;
      }
      private static void verifyExistingDirectory(Path path) throws IOException {
            if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                  throw new IOException("UNSAFE_PLAN_DIRECTORY");
            }
      }
      private static void verifyRegularFile(Path path) throws IOException {
            if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                  throw new IOException("UNSAFE_PLAN_FILE");
            }
      }
      private static void requireSha(String value, String label) {
            if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("Invalid " + label);
      }
      private static void requireId(String value, String label) {
            // Accepts a lowercase namespace and path joined by a colon, such as "abc:def/ghi", up
            // to 256 characters.
            if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                  throw new IllegalArgumentException("Invalid " + label);
            }
      }
}
