/*
 * Persists one fixed-size binary completion marker per plan and chunk under the world storage
 * root, and reads markers back into a MaterializationLedger. publish encodes the marker and writes
 * it to a uniquely named temporary file. It forces the file to storage and hard-links it to its
 * final name, so an existing marker is compared byte for byte, never replaced. openExact derives
 * the same file name, decodes the file and checks that its stored plan root, chunk and status
 * match the request and a recomputed binding hash. loadSnapshot calls openExact for each planned
 * chunk, and completionDirectory refuses symbolic links and non-directories at every directory
 * level.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.MaterializationLedger;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class AtomicChunkCompletionStore {
      /**
       * Leading magic bytes let decode reject files written in another layout.
       */
      private static final byte[] MAGIC = "DTCRDONE1".getBytes(StandardCharsets.US_ASCII);
      // magic, 64-char plan root, two int coordinates, status byte, 64-char binding root
      private static final int MARKER_BYTES = MAGIC.length + 64 + 8
                  + 1 + 64;
      /**
       * Relative path under the world storage root; completionDirectory splits it on '/' and
       * checks or creates one segment at a time.
       */
      private static final String DIRECTORY = "b7_roads/materialization/v1";

      public enum PublicationStatus { CREATED, ALREADY_PRESENT }
      public record Publication(PublicationStatus status, Path path,
                  MaterializationLedger.Status terminalStatus) {
            /**
             * The path is made absolute and normalized, and a null or PLANNED status is rejected,
             * so a Publication always records a real completion.
             */
            public Publication {
                  Objects.requireNonNull(status, "status");
                  path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
                  requireTerminal(terminalStatus);
            }
      }

      /** Hard-link publication is atomic and never overwrites an existing terminal marker. */
      public synchronized Publication publish(Path worldStorageRoot, String planRootSha256,
                  ChunkKey chunk, MaterializationLedger.Status terminalStatus) throws IOException {
            // All argument checks run before any filesystem work, so a bad root or a PLANNED
            // status leaves no directories behind.
            requireRoot(planRootSha256); Objects.requireNonNull(chunk, "chunk");
            requireTerminal(terminalStatus);
            // Encoded once; the same bytes are written and also compared against any marker that
            // already exists.
            byte[] bytes = encode(planRootSha256, chunk, terminalStatus);
            Path directory = completionDirectory(worldStorageRoot, planRootSha256, true);
            Path finalPath = directory.resolve(chunkAddress(planRootSha256, chunk)
                        + ".completion-v1.bin");
            // If a marker already exists with identical bytes, the result is ALREADY_PRESENT.
            // Different bytes, such as another terminal status for the same chunk at the same
            // address, throw CONFLICTING_COMPLETION_MARKER.
            if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS)) {
                  requireIdentical(finalPath, bytes);
                  return new Publication(PublicationStatus.ALREADY_PRESENT, finalPath, terminalStatus);
            }
            // The leading dot plus a random UUID gives each attempt its own hidden temporary name,
            // and CREATE_NEW refuses to reuse an existing file.
            Path temporary = directory.resolve("." + chunkAddress(planRootSha256, chunk)
                        + "." + UUID.randomUUID() + ".tmp");
            // The finally clause removes the temporary name on every path; after a successful link
            // the data stays reachable through the final name.
            try {
                  try (FileChannel channel = FileChannel.open(temporary,
                              StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                              LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        while (buffer.hasRemaining()) channel.write(buffer);
                        // Content and metadata are forced to storage before the link exposes the
                        // marker under its final name.
                        channel.force(true);
                  }
                  verifyRegularMarker(temporary);
                  // createLink throws FileAlreadyExistsException when the final name exists, so a
                  // concurrent publisher that won the race is compared, not overwritten.
                  try { Files.createLink(finalPath, temporary); }
                  catch (FileAlreadyExistsException exists) {
                        requireIdentical(finalPath, bytes);
                        return new Publication(PublicationStatus.ALREADY_PRESENT, finalPath, terminalStatus);
                  } catch (UnsupportedOperationException error) {
                        throw new IOException("NO_REPLACE_HARDLINK_UNSUPPORTED", error);
                  }
                  // Re-reading after the link confirms that the final name holds exactly these
                  // bytes.
                  requireIdentical(finalPath, bytes);
                  return new Publication(PublicationStatus.CREATED, finalPath, terminalStatus);
            } finally { Files.deleteIfExists(temporary); }
      }

      /** Exact addressing avoids directory scans and binds each marker to one plan-chunk pair. */
      public Optional<MaterializationLedger.Status> openExact(Path worldStorageRoot,
                  String planRootSha256, ChunkKey chunk) throws IOException {
            requireRoot(planRootSha256); Objects.requireNonNull(chunk, "chunk");
            // A missing world root or a missing directory segment becomes an empty result rather
            // than an error, through existingCompletionDirectory.
            Optional<Path> directory = existingCompletionDirectory(worldStorageRoot, planRootSha256);
            if (directory.isEmpty()) return Optional.empty();
            Path marker = directory.orElseThrow().resolve(chunkAddress(planRootSha256, chunk)
                        + ".completion-v1.bin");
            // An absent marker means no completion, but a present marker of the wrong type or size
            // throws.
            if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
            verifyRegularMarker(marker);
            // decode also rejects a marker whose stored plan root or chunk differs from the one
            // requested.
            return Optional.of(decode(Files.readAllBytes(marker), planRootSha256, chunk));
      }

      /** Starts from the planned ledger and overlays exact durable completion markers. */
      public MaterializationLedger loadSnapshot(Path worldStorageRoot, String planRootSha256,
                  Collection<ChunkKey> plannedChunks) throws IOException {
            // Only the chunks in the ledger built by MaterializationLedger.planned are looked up;
            // markers for other chunks are ignored.
            MaterializationLedger ledger = MaterializationLedger.planned(planRootSha256, plannedChunks);
            for (ChunkKey chunk : ledger.statuses().keySet()) {
                  Optional<MaterializationLedger.Status> exact = openExact(worldStorageRoot,
                              planRootSha256, chunk);
                  // Each marker found moves its chunk to the stored status, and any unreadable or
                  // inconsistent marker throws and aborts the whole snapshot.
                  if (exact.isPresent()) ledger = ledger.transition(chunk, exact.orElseThrow());
            }
            return ledger;
      }

      private static byte[] encode(String root, ChunkKey chunk,
                  MaterializationLedger.Status status) {
            // The binding root hashes the plan root, coordinates and status name; decode
            // recomputes it to detect fields that disagree with one another.
            String bindingRoot = markerRoot(root, chunk, status);
            try {
                  ByteArrayOutputStream buffer = new ByteArrayOutputStream(MARKER_BYTES);
                  DataOutputStream out = new DataOutputStream(buffer);
                  // The layout reserves 64 bytes for the root, which matches a 64-character
                  // SHA-256 hex string accepted by requireRoot.
                  out.write(MAGIC); out.write(root.getBytes(StandardCharsets.US_ASCII));
                  out.writeInt(chunk.x()); out.writeInt(chunk.z());
                  // Status is stored by ordinal in one byte, so reordering the Status constants
                  // would change how existing markers are read.
                  out.writeByte(status.ordinal());
                  out.write(bindingRoot.getBytes(StandardCharsets.US_ASCII)); out.flush();
                  return buffer.toByteArray();
            } catch (IOException error) { throw new AssertionError(error); }
      }

      private static MaterializationLedger.Status decode(byte[] bytes, String root,
                  ChunkKey chunk) throws IOException {
            // The size is checked first; the fields are then read in the same order encode wrote
            // them.
            if (bytes.length != MARKER_BYTES) throw new IOException("COMPLETION_MARKER_SIZE");
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                  if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) {
                        throw new IOException("COMPLETION_MARKER_SCHEMA");
                  }
                  String storedRoot = new String(in.readNBytes(64), StandardCharsets.US_ASCII);
                  ChunkKey storedChunk = new ChunkKey(in.readInt(), in.readInt());
                  // readUnsignedByte yields 0–255, and values at or beyond the number of Status
                  // constants are rejected before indexing values().
                  int ordinal = in.readUnsignedByte();
                  if (ordinal >= MaterializationLedger.Status.values().length) {
                        throw new IOException("UNKNOWN_COMPLETION_STATUS");
                  }
                  MaterializationLedger.Status status = MaterializationLedger.Status.values()[ordinal];
                  String bindingRoot = new String(in.readNBytes(64),
                              StandardCharsets.US_ASCII);
                  if (in.read() != -1) throw new IOException("TRAILING_COMPLETION_BYTES");
                  // Catches a marker whose contents belong to another plan or chunk than the name
                  // it was found under.
                  if (!storedRoot.equals(root) || !storedChunk.equals(chunk)) {
                        throw new IOException("COMPLETION_ADDRESS_MISMATCH");
                  }
                  // A stored PLANNED status is turned into an IOException, so callers see one
                  // exception type for every bad marker.
                  try { requireTerminal(status); }
                  catch (IllegalArgumentException error) {
                        throw new IOException("NON_TERMINAL_COMPLETION_STATUS", error);
                  }
                  // Recomputed from the stored fields, so altering only the status byte or the
                  // coordinates makes the binding hash disagree.
                  if (!bindingRoot.equals(markerRoot(storedRoot, storedChunk, status))) {
                        throw new IOException("COMPLETION_ROOT_MISMATCH");
                  }
                  return status;
            } catch (EOFException error) {
                  throw new IOException("TRUNCATED_COMPLETION_MARKER", error);
            }
      }
      /**
       * Checks type and exact size before reading, then requires byte-for-byte equality.
       */
      private static void requireIdentical(Path path, byte[] expected) throws IOException {
            verifyRegularMarker(path);
            if (!Arrays.equals(Files.readAllBytes(path), expected)) {
                  throw new IOException("CONFLICTING_COMPLETION_MARKER");
            }
      }

      /**
       * The create flag chooses between creating missing levels and throwing NoSuchFileException,
       * which existingCompletionDirectory turns into an empty result.
       */
      private static Path completionDirectory(Path root, String planRoot, boolean create)
                  throws IOException {
            Path normalizedRoot = Objects.requireNonNull(root, "worldStorageRoot").toAbsolutePath().normalize();
            // Rejects a path with no root and the filesystem root itself, for example "/" on Unix.
            if (normalizedRoot.getRoot() == null || normalizedRoot.equals(normalizedRoot.getRoot())) {
                  throw new IOException("UNSAFE_WORLD_STORAGE_ROOT");
            }
            if (Files.exists(normalizedRoot, LinkOption.NOFOLLOW_LINKS)) {
                  verifyDirectory(normalizedRoot);
            } else if (create) Files.createDirectories(normalizedRoot);
            else throw new NoSuchFileException(normalizedRoot.toString());
            Path current = normalizedRoot;
            // Each segment is checked without following links, so a symbolic link anywhere along
            // the fixed directory path is refused, not followed.
            for (String part : DIRECTORY.split("/")) {
                  current = current.resolve(part);
                  if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) verifyDirectory(current);
                  else if (create) Files.createDirectory(current);
                  else throw new NoSuchFileException(current.toString());
            }
            Path planDirectory = current.resolve(planRoot);
            // Keeps the plan directory inside the world root even if planRoot contained path
            // segments such as "..".
            if (!planDirectory.normalize().startsWith(normalizedRoot)) {
                  throw new IOException("COMPLETION_PATH_ESCAPE");
            }
            if (Files.exists(planDirectory, LinkOption.NOFOLLOW_LINKS)) verifyDirectory(planDirectory);
            else if (create) Files.createDirectory(planDirectory);
            else throw new NoSuchFileException(planDirectory.toString());
            return planDirectory;
      }

      private static Optional<Path> existingCompletionDirectory(Path root, String planRoot)
                  throws IOException {
            try { return Optional.of(completionDirectory(root, planRoot, false)); }
            catch (NoSuchFileException absent) { return Optional.empty(); }
      }

      /**
       * The file name depends only on the plan root and coordinates, so each plan and chunk pair
       * has exactly one marker name, whatever its status.
       */
      private static String chunkAddress(String root, ChunkKey chunk) {
            return new CanonicalSha256("dtc-road-network:chunk-completion-address:v1")
                        .put(root).put(chunk.x()).put(chunk.z()).finish();
      }
      /**
       * Unlike chunkAddress, this hash includes the status name, so it changes whenever the status
       * does.
       */
      private static String markerRoot(String root, ChunkKey chunk,
                  MaterializationLedger.Status status) {
            return new CanonicalSha256("dtc-road-network:chunk-completion:v1")
                        .put(root).put(chunk.x()).put(chunk.z()).put(status.name()).finish();
      }
      private static void verifyDirectory(Path path) throws IOException {
            if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                  throw new IOException("UNSAFE_COMPLETION_DIRECTORY");
            }
      }
      /**
       * On top of the type checks, the exact size requirement rejects any file that cannot be a
       * marker before it is read.
       */
      private static void verifyRegularMarker(Path path) throws IOException {
            if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        || Files.size(path) != MARKER_BYTES) {
                  throw new IOException("UNSAFE_COMPLETION_MARKER");
            }
      }
      /**
       * PLANNED is the only status rejected; every other constant counts as terminal.
       */
      private static void requireTerminal(MaterializationLedger.Status status) {
            Objects.requireNonNull(status, "terminalStatus");
            if (status == MaterializationLedger.Status.PLANNED) {
                  throw new IllegalArgumentException("PLANNED_IS_NOT_A_COMPLETION");
            }
      }
      private static void requireRoot(String value) {
            if (!CanonicalSha256.isSha256(value)) {
                  throw new IllegalArgumentException("invalid plan root");
            }
      }
}
