/*
 * Persists and reopens a small binary record that pins one city's stored V5 execution plan, one V6
 * part-call artifact and a set of independently expected roots to one world key, then hands out
 * per-thread read sessions over that closure. publish derives a Binding from the V5 plan, the V6
 * reader header and a raw re-read of the V6 header and directory. It encodes that Binding
 * canonically and publishes it through a staged file and a no-replace hard link. open and the
 * reviewed-palette path decode the stored record, re-derive it from the live artifacts and require
 * equality. Callers open a LiveContext, issue a single-use EphemeralSessionCapability on the
 * reading thread, activate it into a RuntimeSession, then close sessions and the OpenedBinding;
 * every authority query answers false.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.materialization.SemanticPaletteMigrationLiveCertification;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Binds one immutable exact V5 execution-plan closure to its native V6 part-call
 * artifact without creating a runtime authority or materializing part payloads.
 */
public final class AtomicTerracedRuntimeBindingV7Store {
  public static final String SCHEMA = "dtc-cities:terraced-runtime-binding:v7";
  public static final int FORMAT_VERSION = 1;
  /**
   * Upper bound on a whole encoded record, checked on encode and before any read. The encoded size
   * is 492 fixed bytes plus the UTF-8 lengths of the four texts, so four 512-byte texts give 2540
   * bytes, well inside this bound.
   */
  public static final int MAX_BINDING_BYTES = 8192;
  /**
   * Per-text limit enforced by writeText, readText and the ID validators; a text of 1 to 512 bytes
   * is stored as a 4-byte length followed by its bytes.
   */
  public static final int MAX_TEXT_UTF8_BYTES = 512;
  /**
   * MAX_ACTIVE_SESSIONS caps live RuntimeSession leases per OpenedBinding, and MAX_SESSION_THREADS
   * caps how many distinct owner threads may hold those leases at once.
   */
  public static final int MAX_ACTIVE_SESSIONS = 64;
  public static final int MAX_SESSION_THREADS = 8;

  /**
   * Leading 8 bytes of every encoded record; decode rejects any other prefix before reading
   * further fields.
   */
  private static final byte[] MAGIC = "DTCRTBV7".getBytes(StandardCharsets.US_ASCII);
  /**
   * Fixed file name inside each per-world directory; bindingPathFor appends it to the key's path
   * digest.
   */
  private static final String CURRENT_FILE = "CURRENT.dtcrtb7";
  /**
   * Staging files are created with this prefix and suffix in the same directory as the target, so
   * the publishing hard link is made beside the target.
   */
  private static final String TEMP_PREFIX = ".dtc-v7-pending-";
  private static final String TEMP_SUFFIX = ".tmp";
  /**
   * Lower-case namespace:path IDs used for dimensions, e.g. a:b; only the path part may also
   * contain slashes.
   */
  private static final Pattern RESOURCE_ID =
      Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
  /**
   * City, catalog and native-asset-contract IDs must carry this fixed namespace prefix.
   */
  private static final Pattern DTC_ID =
      Pattern.compile("b7_cities:[a-z0-9_./-]+");
  /**
   * Only 64 lower-case hex characters pass, so an upper-case digest is rejected rather than
   * normalised.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

  /**
   * Absolute and normalised; every binding path is checked to stay under it.
   */
  private final Path storageRoot;
  private final Path bindingRoot;
  /**
   * Must make the target name refer to the staged file and must fail with
   * FileAlreadyExistsException when the target already exists.
   */
  private final NoReplacePublisher noReplacePublisher;
  /**
   * Called once just before publication, between the two full verifications of the staged file.
   */
  private final PublicationInterlock publicationInterlock;
  /**
   * Forces a directory after the link is made and after staging cleanup;
   * UnsupportedOperationException from it is ignored.
   */
  private final AtomicTerracedCityExecutionPlanV5Storage.DirectoryForcer directoryForcer;

  /**
   * Uses Files.createLink for publication, a no-op interlock and the V5 storage's default
   * directory forcer.
   */
  public AtomicTerracedRuntimeBindingV7Store(Path storageRoot) {
    this(
        storageRoot,
        Files::createLink,
        (target, pending) -> {},
        AtomicTerracedCityExecutionPlanV5Storage::forceDirectoryDefault);
  }

  /**
   * Package-level variant that substitutes the publisher and interlock while keeping the default
   * directory forcer.
   */
  AtomicTerracedRuntimeBindingV7Store(
      Path storageRoot, NoReplacePublisher publisher, PublicationInterlock interlock) {
    this(
        storageRoot,
        publisher,
        interlock,
        AtomicTerracedCityExecutionPlanV5Storage::forceDirectoryDefault);
  }

  /**
   * Normalises storageRoot to an absolute path first, so the containment check below compares
   * normalised paths. Fixes the binding tree at b7_cities/terraced_runtime_bindings/v7 beneath it.
   * Null collaborators fail here with a labelled NullPointerException instead of at the first
   * publish.
   */
  AtomicTerracedRuntimeBindingV7Store(
      Path storageRoot,
      NoReplacePublisher publisher,
      PublicationInterlock interlock,
      AtomicTerracedCityExecutionPlanV5Storage.DirectoryForcer directoryForcer) {
    this.storageRoot =
        Objects.requireNonNull(storageRoot, "V7 storage root").toAbsolutePath().normalize();
    require(this.storageRoot.getRoot() != null, "V7 storage root is not absolute");
    this.bindingRoot =
        contained(
            this.storageRoot.resolve("b7_cities").resolve("terraced_runtime_bindings").resolve("v7"),
            this.storageRoot,
            "V7 binding root");
    this.noReplacePublisher =
        Objects.requireNonNull(publisher, "V7 no-replace publisher");
    this.publicationInterlock =
        Objects.requireNonNull(interlock, "V7 publication interlock");
    this.directoryForcer =
        Objects.requireNonNull(directoryForcer, "V7 directory forcer");
  }

  public String schema() {
    return SCHEMA;
  }

  /** V7 still cannot materialize blocks. */
  public boolean runtimeEligible() {
    return false;
  }

  /** V7 still cannot materialize blocks or arm a session cursor by itself. */
  public boolean authorizesMaterialization() {
    return false;
  }

  /**
   * Maps a key to bindingRoot/<64-hex path digest>/CURRENT.dtcrtb7, so keys differing in seed,
   * dimension, height range, city or identity root land in different directories. Both the world
   * directory and the file path are checked to stay under bindingRoot. The path is only computed;
   * no directory is created here.
   */
  public Path bindingPathFor(AtomicTerracedCityExecutionPlanV5Storage.WorldKey key) {
    Objects.requireNonNull(key, "V7 world key");
    return contained(
        contained(bindingRoot.resolve(pathDigest(key)), bindingRoot, "V7 world-binding directory")
            .resolve(CURRENT_FILE),
        bindingRoot,
        "V7 binding path");
  }

  /**
   * Fails if the V5 storage has no CURRENT plan for the key. The V6 reader is used only for
   * derivation and closed by try-with-resources before anything is written, and derivation reads
   * headers and the raw directory but never a chunk slice. Returns PUBLISHED for a fresh write or
   * EXISTING_IDENTICAL when the same bytes were already present; a different existing record
   * fails. IOException from opening or capturing the artifact becomes BindingException.
   */
  public PublishedBinding publish(
      AtomicTerracedCityExecutionPlanV5Storage storage,
      AtomicTerracedCityExecutionPlanV5Storage.WorldKey key,
      Path v6Artifact,
      ExactRuntimeRoots roots) {
    Objects.requireNonNull(storage, "V5 storage");
    Objects.requireNonNull(key, "V7 world key");
    Objects.requireNonNull(roots, "exact runtime roots");
    AtomicTerracedCityExecutionPlanV5Storage.StoredPlan v5 =
        storage
            .openCurrent(key)
            .orElseThrow(() -> new BindingException("V7 cannot bind a missing V5 CURRENT plan"));
    // Assigned inside the try so the reader is already closed when publication starts.
    final Binding binding;
    try (TerracedNativePartCallStoreV6.Reader reader =
        TerracedNativePartCallStoreV6.open(v6Artifact)) {
      binding = derive(v5, reader, captureDirectory(reader), roots);
    } catch (IOException exception) {
      throw new BindingException("V7 could not validate the V6 artifact", exception);
    }
    Path path = bindingPathFor(key);
    byte[] encoded = encode(binding);
    PublicationStatus status = publishNoReplace(path, encoded);
    return new PublishedBinding(path, binding, status, encoded.length);
  }

  /** Reopens the exact V5/V6 closure and keeps part-call slices lazy. */
  public Optional<OpenedBinding> open(
      AtomicTerracedCityExecutionPlanV5Storage storage,
      AtomicTerracedCityExecutionPlanV5Storage.WorldKey key,
      Path v6Artifact,
      ExactRuntimeRoots currentRoots) {
    // Returns empty only when no record file exists for the key; a record that exists but is
    // malformed, filed for another key or pinned to other roots throws instead.
    Objects.requireNonNull(storage, "V5 storage");
    Objects.requireNonNull(key, "V7 world key");
    Objects.requireNonNull(currentRoots, "current runtime roots");
    Path path = bindingPathFor(key);
    Optional<byte[]> encoded = readBounded(path);
    if (encoded.isEmpty()) {
      return Optional.empty();
    }
    Binding binding = decode(encoded.orElseThrow());
    require(
        binding.worldKey().equals(key), "V7 binding belongs to another world, dimension or city");
    // Compares the caller's roots with the stored ones before touching V5 or V6, so a changed root
    // is reported as such rather than as an artifact mismatch.
    binding.requireExactRoots(currentRoots);
    AtomicTerracedCityExecutionPlanV5Storage.StoredPlan v5 =
        storage
            .openCurrent(key)
            .orElseThrow(() -> new BindingException("V7 references a missing V5 CURRENT plan"));
    // On success the reader passes to the OpenedBinding, which closes it later; on any failure it
    // is closed here, with close errors attached as suppressed to the original failure.
    TerracedNativePartCallStoreV6.Reader reader = null;
    try {
      reader = TerracedNativePartCallStoreV6.open(v6Artifact);
      // currentRoots already equal the stored roots, so equality with the stored record proves the
      // V5 plan, the V6 header and the raw V6 directory digest are unchanged.
      Binding current = derive(v5, reader, captureDirectory(reader), currentRoots);
      require(current.equals(binding), "V7 current V5/V6 closure differs from the persisted binding");
      return Optional.of(new OpenedBinding(path, binding, v5, reader));
    } catch (IOException | RuntimeException | Error failure) {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException closeFailure) {
          failure.addSuppressed(closeFailure);
        }
      }
      // BindingException passes through unchanged so validation messages survive; any other
      // failure, Error included, is wrapped.
      if (failure instanceof BindingException bindingFailure) {
        throw bindingFailure;
      }
      throw new BindingException("V7 could not reopen its exact artifact closure", failure);
    }
  }

  /**
   * Opens a persisted legacy V5/V6 closure only after its live certification
   * matches, and reserves the palette migration.
   */
  public Optional<ReviewedPaletteOpenedBinding> openReviewedSemanticPaletteMigration(
      AtomicTerracedCityExecutionPlanV5Storage storage,
      AtomicTerracedCityExecutionPlanV5Storage.ReviewedLegacyPalettePlan plan,
      Path v6Artifact,
      ExactRuntimeRoots currentRoots,
      SemanticPaletteMigrationLiveCertification certification) {
    Objects.requireNonNull(storage, "V5 storage");
    Objects.requireNonNull(plan, "reviewed legacy V5 candidate");
    Objects.requireNonNull(v6Artifact, "V6 artifact");
    Objects.requireNonNull(currentRoots, "current runtime roots");
    // The certification is checked against the reviewed plan before any file is read.
    Objects.requireNonNull(certification, "live semantic palette certification")
        .requireMatches(plan);
    // Refuses to reopen the legacy record while a record already exists under the plan's current
    // key.
    require(
        readBounded(bindingPathFor(plan.currentWorldKey())).isEmpty(),
        "A current V7 binding already exists beside the reviewed legacy binding");

    Optional<OpenedBinding> opened =
        openReviewedPersistedBinding(
            storage, plan, v6Artifact, currentRoots, certification);
    if (opened.isEmpty()) {
      return Optional.empty();
    }
    OpenedBinding binding = opened.orElseThrow();
    try {
      Binding persisted = binding.binding();
      // The persisted record must carry the persisted key and exactly the V5 binding and plan
      // roots that the certification names.
      require(
          persisted.worldKey().equals(plan.persistedWorldKey())
              && persisted.v5WorldBindingRootSha256()
                  .equals(certification.persistedV5BindingRootSha256())
              && persisted.v5ExecutionPlanRootSha256()
                  .equals(certification.persistedV5PlanRootSha256()),
          "Reviewed legacy V7 binding differs from its certified V5 closure");
      // The reservation is taken only after the persisted closure has been re-derived and matched;
      // its marker root later has to reappear in ReviewedPaletteLiveSessionIdentity.
      var reservation =
          storage.reserveReviewedPaletteMigration(
              plan,
              persisted.canonicalRootSha256(),
              certification.canonicalRootSha256(),
              certification.semanticCapabilityRootSha256());
      // Repeats the current-key check after reserving, catching a record published between the
      // first check and the reservation.
      require(
          readBounded(bindingPathFor(plan.currentWorldKey())).isEmpty(),
          "A current V7 binding appeared during reviewed legacy reopening");
      storage.requireReviewedPaletteMigrationMarker(plan, reservation);
      return Optional.of(
          new ReviewedPaletteOpenedBinding(binding, certification, reservation));
    } catch (RuntimeException | Error failure) {
      try {
        binding.close();
      } catch (IOException closeFailure) {
        failure.addSuppressed(closeFailure);
      }
      throw failure;
    }
  }

  /**
   * Reads the record under the plan's persisted key and lets the certification judge it against
   * currentRoots. It then re-derives from the persisted V5 plan using the record's own stored
   * roots rather than currentRoots. The stored V5 plan must still match the reviewed plan's
   * binding and compact-plan root. Returns empty when no record exists; the reader is handed to
   * the OpenedBinding on success and closed on failure.
   */
  private Optional<OpenedBinding> openReviewedPersistedBinding(
      AtomicTerracedCityExecutionPlanV5Storage storage,
      AtomicTerracedCityExecutionPlanV5Storage.ReviewedLegacyPalettePlan plan,
      Path v6Artifact,
      ExactRuntimeRoots currentRoots,
      SemanticPaletteMigrationLiveCertification certification) {
    AtomicTerracedCityExecutionPlanV5Storage.WorldKey persistedKey =
        plan.persistedWorldKey();
    Path path = bindingPathFor(persistedKey);
    Optional<byte[]> encoded = readBounded(path);
    if (encoded.isEmpty()) {
      return Optional.empty();
    }
    Binding binding = decode(encoded.orElseThrow());
    require(
        binding.worldKey().equals(persistedKey),
        "Reviewed V7 binding belongs to another persisted world key");
    certification.requirePersistedRuntimeProjection(binding, currentRoots);
    AtomicTerracedCityExecutionPlanV5Storage.StoredPlan current =
        storage
            .openCurrent(persistedKey)
            .orElseThrow(
                () -> new BindingException("Reviewed V7 references a missing persisted V5 plan"));
    require(
        current.binding().equals(plan.storedPlan().binding())
            && current
                .compactPlan()
                .canonicalRootSha256()
                .equals(plan.storedPlan().compactPlan().canonicalRootSha256()),
        "Reviewed persisted V5 candidate changed before V7 reopen");
    TerracedNativePartCallStoreV6.Reader reader = null;
    try {
      reader = TerracedNativePartCallStoreV6.open(v6Artifact);
      Binding expected =
          derive(current, reader, captureDirectory(reader), binding.exactRoots());
      require(
          expected.equals(binding),
          "Reviewed persisted V5/V6 closure differs from its V7 binding");
      return Optional.of(new OpenedBinding(path, binding, current, reader));
    } catch (IOException | RuntimeException | Error failure) {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException closeFailure) {
          failure.addSuppressed(closeFailure);
        }
      }
      if (failure instanceof BindingException bindingFailure) {
        throw bindingFailure;
      }
      throw new BindingException(
          "V7 could not reopen its reviewed persisted artifact closure", failure);
    }
  }

  /**
   * Builds the Binding from metadata only. The V5 binding must agree with a full decode of its
   * compact plan and with its plan root. The V5 catalog and native-asset roots and the V6 header
   * roots and counts must equal the caller's roots, and the raw directory evidence must agree with
   * the reader's header. Every V6 directory chunk must lie in the V5 chunk set, though V5 chunks
   * without V6 entries are allowed. The final sliceReadCount check proves nothing decoded a chunk
   * slice along the way.
   */
  private static Binding derive(
      AtomicTerracedCityExecutionPlanV5Storage.StoredPlan v5,
      TerracedNativePartCallStoreV6.Reader reader,
      V6DirectoryEvidence directory,
      ExactRuntimeRoots roots) {
    Objects.requireNonNull(v5, "stored V5 plan");
    Objects.requireNonNull(reader, "V6 reader");
    Objects.requireNonNull(directory, "V6 directory evidence");
    Objects.requireNonNull(roots, "exact runtime roots");
    require(
        !v5.runtimeEligible() && !v5.authorizesMaterialization(),
        "V5 unexpectedly authorizes runtime work");
    require(
        !reader.runtimeEligible() && !reader.authorizesMaterialization(),
        "V6 unexpectedly authorizes runtime work");
    AtomicTerracedCityExecutionPlanV5Storage.WorldBinding binding = v5.binding();
    TerracedCityExecutionPlanV5.ExecutionIdentity identity =
        v5.compactPlan().identity();
    require(
        binding.equals(
            AtomicTerracedCityExecutionPlanV5Storage.WorldBinding.from(
                v5.compactPlan().decodeFully())),
        "V5 binding differs from its decoded execution identity");
    require(
        binding.executionPlanRootSha256().equals(v5.compactPlan().canonicalRootSha256()),
        "V5 binding differs from its execution-plan root");
    require(
        binding.catalogRootSha256().equals(roots.catalogRootSha256()),
        "V5 catalog root differs from the exact runtime roots");
    require(
        binding.nativeAssetRootSha256().equals(roots.nativeAssetRootSha256()),
        "V5 native-asset root differs from the exact runtime roots");
    TerracedNativePartCallStoreV6.Header header = reader.header();
    require(
        header.sourcePayloadPlanRootSha256().equals(roots.nativePayloadPlanRootSha256()),
        "V6 source-payload root differs from the exact runtime roots");
    require(
        header.partCallPlanRootSha256().equals(roots.v6PartCallPlanRootSha256()),
        "V6 part-call plan root differs from the independently expected closure");
    require(
        header.chunkCount() == roots.v6ChunkCount(),
        "V6 chunk count differs from the independently expected closure");
    require(
        header.callCount() == roots.v6CallCount(),
        "V6 call count differs from the independently expected closure");
    require(
        directory.artifactRootSha256().equals(header.artifactRootSha256())
            && directory.chunkCount() == header.chunkCount(),
        "V6 raw directory evidence differs from the open reader");

    Set<TerracedCityExecutionPlanV5.ChunkPosition> expectedChunks =
        new HashSet<>(v5.compactPlan().chunkPositions());
    for (TerracedNativePartCallPlanV2.ChunkPosition chunk : reader.chunkPositions()) {
      require(
          expectedChunks.contains(new TerracedCityExecutionPlanV5.ChunkPosition(chunk.x(), chunk.z())),
          "V6 directory contains a chunk outside the V5 execution closure");
    }
    require(reader.sliceReadCount() == 0L, "V7 derivation unexpectedly decoded a V6 chunk slice");
    return new Binding(
        identity.worldSeed(),
        identity.dimensionId(),
        identity.minimumY(),
        identity.maximumYExclusive(),
        identity.cityId(),
        identity.worldIdentityRootSha256(),
        binding.canonicalRootSha256(),
        binding.executionPlanRootSha256(),
        v5.artifactBytes(),
        header.artifactBytes(),
        header.chunkCount(),
        header.callCount(),
        header.sourcePayloadPlanRootSha256(),
        header.partCallPlanRootSha256(),
        directory.directorySha256(),
        header.artifactRootSha256(),
        binding.catalogId(),
        binding.catalogGeneration(),
        binding.catalogRootSha256(),
        binding.nativeAssetContractId(),
        binding.nativeAssetRootSha256(),
        roots.stylePlanRootSha256(),
        roots.activeSourceClosureRootSha256(),
        roots.terrainClassifierRootSha256());
  }

  /**
   * Publishes expected at path without ever replacing an existing file, and accepts an existing
   * target only if it is byte-identical. Otherwise the bytes go to a fresh pending file in the
   * same directory, pinned by a second hard link so later checks can prove its inode never
   * changed, and the target is created as another hard link to it. The directory chain is
   * re-verified between steps, so a directory replaced mid-run aborts it. Returns PUBLISHED or
   * EXISTING_IDENTICAL; every other outcome throws BindingException.
   */
  private PublicationStatus publishNoReplace(Path path, byte[] expected) {
    Path directory = path.getParent();
    try {
      // Creates missing directories down to the world directory and records each one's file key
      // and creation time for later re-verification.
      DirectoryChain chain = requireSafeDirectoryChain(directory, true);
      verifyDirectoryChain(chain);
      Optional<byte[]> existing = readBounded(path, chain);
      if (existing.isPresent()) {
        require(
            Arrays.equals(expected, existing.orElseThrow()),
            "V7 world already pins a different runtime binding");
        // Also runs the stored bytes through the full decoder, so an equal but undecodable record
        // still fails.
        decode(existing.orElseThrow());
        return PublicationStatus.EXISTING_IDENTICAL;
      }

      Path temporary = null;
      Path temporaryIdentity = null;
      boolean published = false;
      try {
        // A new empty file passes the check below because allowEmpty is true; the size rule
        // tightens to at least one byte once content is written.
        temporary = Files.createTempFile(directory, TEMP_PREFIX, TEMP_SUFFIX);
        requireRegular(
            temporary,
            Files.readAttributes(temporary, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS),
            MAX_BINDING_BYTES,
            true);
        verifyDirectoryChain(chain);
        // The identity link names the same inode as the pending file, so any later replacement of
        // the pending name shows up through isSameFile.
        temporaryIdentity = createStagedIdentityLink(temporary, chain);
        try (FileChannel channel =
            FileChannel.open(
                temporary,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                LinkOption.NOFOLLOW_LINKS)) {
          // Loops because one channel write may be partial; truncate then trims anything longer
          // than expected, and force(true) flushes data and metadata before the file is linked.
          ByteBuffer buffer = ByteBuffer.wrap(expected);
          while (buffer.hasRemaining()) {
            channel.write(buffer);
          }
          channel.truncate(expected.length);
          channel.force(true);
        }
        // Verified both before and after the interlock, so any change the interlock makes to the
        // pending file is caught before publication.
        verifyOwnedCanonicalTemporary(temporary, temporaryIdentity, chain, expected);
        publicationInterlock.beforeNoReplace(path, temporary);
        verifyOwnedCanonicalTemporary(temporary, temporaryIdentity, chain, expected);
        try {
          // With the default publisher this is Files.createLink(path, temporary), which throws
          // FileAlreadyExistsException instead of overwriting.
          noReplacePublisher.publish(path, temporary);
        } catch (FileAlreadyExistsException exception) {
          verifyDirectoryChain(chain);
          byte[] winner = readBoundedRequired(path, chain);
          require(
              Arrays.equals(expected, winner),
              "V7 atomic no-replace winner differs");
          decode(winner);
          deleteOwnedStagingLinks(temporary, temporaryIdentity, chain);
          temporary = null;
          temporaryIdentity = null;
          return PublicationStatus.EXISTING_IDENTICAL;
        } catch (UnsupportedOperationException exception) {
          throw new BindingException(
              "Filesystem does not support required atomic no-replace hard-link V7 publication; no copy or move fallback was attempted",
              exception);
        } catch (IOException exception) {
          // Another publisher may have won the race; adopt only an identical target.
          verifyDirectoryChain(chain);
          // With nothing at the target, the original IOException is rethrown and wrapped by the
          // outer handler.
          Optional<byte[]> racedWinner = readBounded(path, chain);
          if (racedWinner.isPresent()) {
            byte[] winner = racedWinner.orElseThrow();
            require(Arrays.equals(expected, winner), "V7 no-replace publication winner differs");
            decode(winner);
            deleteOwnedStagingLinks(temporary, temporaryIdentity, chain);
            temporary = null;
            temporaryIdentity = null;
            return PublicationStatus.EXISTING_IDENTICAL;
          }
          throw exception;
        }

        try {
          verifyDirectoryChain(chain);
          byte[] publishedBytes = readBoundedRequired(path, chain);
          // Proves the target is the staged inode itself, not merely equal bytes, by comparing it
          // with the identity link.
          require(
              Arrays.equals(expected, publishedBytes)
                  && Files.isSameFile(path, temporaryIdentity),
              "V7 target is not the exact verified temporary inode");
          // Decoding and re-encoding must reproduce the bytes exactly, so only the canonical form
          // is left published.
          require(
              Arrays.equals(expected, encode(decode(publishedBytes))),
              "V7 published binding is not canonical");
          verifyDirectoryChain(chain);
          // Flushes the new directory entry; a provider without directory forcing is tolerated.
          forceDirectoryBestEffort(directory, chain);
          // A final read after the flush must still match before the staging links are dropped.
          byte[] afterForce = readBoundedRequired(path, chain);
          require(Arrays.equals(expected, afterForce), "V7 published binding differs during final read-back");
          decode(afterForce);
          verifyDirectoryChain(chain);
          deleteOwnedStagingLinks(temporary, temporaryIdentity, chain);
          // Nulling the paths marks the staging links as gone, so the finally block does not try
          // to delete them again.
          temporary = null;
          temporaryIdentity = null;
          // Second flush persists removal of the staging entries.
          forceDirectoryBestEffort(directory, chain);
          published = true;
        } catch (IOException | RuntimeException | Error postVerificationFailure) {
          // Roll back the target only while it still names the staged inode.
          try {
            // The target is removed only if it still names the staged inode; a target from another
            // process is left in place.
            deleteTargetIfExactStagedInode(path, temporaryIdentity, chain);
          } catch (IOException | RuntimeException rollbackFailure) {
            postVerificationFailure.addSuppressed(rollbackFailure);
          }
          throw postVerificationFailure;
        }
        return PublicationStatus.PUBLISHED;
      } finally {
        // Runs on every failed path; cleanup errors are swallowed so the original failure is the
        // one that propagates.
        if (!published && temporary != null) {
          try {
            deleteOwnedStagingLinks(temporary, temporaryIdentity, chain);
          } catch (IOException | RuntimeException cleanupFailure) {
            // Staging cleanup is best effort.
          }
        }
      }
    } catch (IOException exception) {
      // Only IOException is wrapped here; BindingException from any check propagates unchanged.
      throw new BindingException("V7 atomic publication failed", exception);
    }
  }

  /**
   * Read path that never creates directories: if any directory on the way is absent there can be
   * no record, so the answer is empty.
   */
  private Optional<byte[]> readBounded(Path path) {
    try {
      DirectoryChain chain = requireSafeDirectoryChain(path.getParent(), false);
      if (!chain.complete()) {
        return Optional.empty();
      }
      return readBounded(path, chain);
    } catch (IOException exception) {
      throw new BindingException("V7 bounded read failed", exception);
    }
  }

  /**
   * Used after a publication attempt, when the target must exist; absence becomes
   * BindingException.
   */
  private static byte[] readBoundedRequired(Path path, DirectoryChain chain)
      throws IOException {
    return readBounded(path, chain).orElseThrow(() -> new BindingException("V7 binding is missing: " + path));
  }

  /**
   * Adds a second hard link named after the pending file plus .identity, e.g.
   * .dtc-v7-pending-42.tmp gets .dtc-v7-pending-42.tmp.identity, after confirming the pending file
   * sits in the last verified directory.
   */
  private static Path createStagedIdentityLink(Path temporary, DirectoryChain chain)
      throws IOException {
    verifyDirectoryChain(chain);
    require(
        temporary
            .getParent()
            .toAbsolutePath()
            .normalize()
            .equals(chain.stamps().getLast().path()),
        "V7 pending file escaped its verified directory");
    Path identity = temporary.resolveSibling(temporary.getFileName() + ".identity");
    Files.createLink(identity, temporary);
    verifyDirectoryChain(chain);
    require(
        Files.isSameFile(temporary, identity),
        "V7 staged identity hard link does not name the pending inode");
    return identity;
  }

  /**
   * Deletes the pending file and then its identity link only while both are regular files naming
   * one inode. If either name is already gone nothing is deleted, and if they now name different
   * inodes both are left in place. allowEmpty is true because cleanup may happen before any
   * content was written.
   */
  private static void deleteOwnedStagingLinks(
      Path temporary, Path expectedTemporaryIdentity, DirectoryChain chain)
      throws IOException {
    require(
        expectedTemporaryIdentity != null,
        "V7 pending-file identity link was not captured");
    verifyDirectoryChain(chain);
    require(
        temporary
                .getParent()
                .toAbsolutePath()
                .normalize()
                .equals(chain.stamps().getLast().path())
            && expectedTemporaryIdentity
                .getParent()
                .toAbsolutePath()
                .normalize()
                .equals(chain.stamps().getLast().path()),
        "V7 pending staging links escaped their verified directory");
    BasicFileAttributes temporaryAttributes;
    BasicFileAttributes identityAttributes;
    try {
      temporaryAttributes =
          Files.readAttributes(temporary, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      identityAttributes =
          Files.readAttributes(
              expectedTemporaryIdentity, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException exception) {
      verifyDirectoryChain(chain);
      return;
    }
    requireRegular(temporary, temporaryAttributes, MAX_BINDING_BYTES, true);
    requireRegular(
        expectedTemporaryIdentity, identityAttributes, MAX_BINDING_BYTES, true);
    if (!Files.isSameFile(temporary, expectedTemporaryIdentity)) {
      return;
    }
    Files.delete(temporary);
    verifyDirectoryChain(chain);
    Files.delete(expectedTemporaryIdentity);
    verifyDirectoryChain(chain);
  }

  /**
   * Checks, around a full content read, that the pending file and its identity link are non-empty
   * regular files on one inode and that the content equals expected and decodes. Attributes are
   * read again after the content, so a swap during the read is also caught.
   */
  private static void verifyOwnedCanonicalTemporary(
      Path temporary, Path expectedTemporaryIdentity, DirectoryChain chain, byte[] expected)
      throws IOException {
    require(
        expectedTemporaryIdentity != null,
        "V7 pending-file identity link was not captured");
    verifyDirectoryChain(chain);
    require(
        temporary
                .getParent()
                .toAbsolutePath()
                .normalize()
                .equals(chain.stamps().getLast().path())
            && expectedTemporaryIdentity
                .getParent()
                .toAbsolutePath()
                .normalize()
                .equals(chain.stamps().getLast().path()),
        "V7 pending staging links escaped their verified directory");
    BasicFileAttributes temporaryAttributes =
        Files.readAttributes(
            temporary, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    BasicFileAttributes identityAttributes =
        Files.readAttributes(
            expectedTemporaryIdentity,
            BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
    requireRegular(temporary, temporaryAttributes, MAX_BINDING_BYTES, false);
    requireRegular(
        expectedTemporaryIdentity,
        identityAttributes,
        MAX_BINDING_BYTES,
        false);
    require(
        Files.isSameFile(temporary, expectedTemporaryIdentity),
        "V7 pending-file inode changed before publication");
    // chainForSibling only confirms the pending file shares the chain's last directory and reuses
    // that chain.
    byte[] actual =
        readBounded(temporary, chainForSibling(chain, temporary))
            .orElseThrow(
                () ->
                    new BindingException(
                        "V7 staged binding disappeared before publication"));
    require(Arrays.equals(expected, actual), "V7 staged binding differs from canonical bytes");
    decode(actual);
    BasicFileAttributes temporaryAttributesAfter =
        Files.readAttributes(
            temporary, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    BasicFileAttributes identityAttributesAfter =
        Files.readAttributes(
            expectedTemporaryIdentity,
            BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
    requireRegular(
        temporary, temporaryAttributesAfter, MAX_BINDING_BYTES, false);
    requireRegular(
        expectedTemporaryIdentity,
        identityAttributesAfter,
        MAX_BINDING_BYTES,
        false);
    require(
        Files.isSameFile(temporary, expectedTemporaryIdentity),
        "V7 pending-file inode changed during canonical verification");
    verifyDirectoryChain(chain);
  }

  /**
   * Rollback helper that removes the published target only while it is still a regular file
   * sharing the staged inode, checked on both sides of a chain re-verification. A missing target
   * or identity link, or a target now on another inode, leaves everything as it is.
   */
  private static void deleteTargetIfExactStagedInode(
      Path target, Path expectedTemporaryIdentity, DirectoryChain chain)
      throws IOException {
    require(expectedTemporaryIdentity != null, "V7 staged inode identity link was not captured");
    verifyDirectoryChain(chain);
    require(
        target
                .getParent()
                .toAbsolutePath()
                .normalize()
                .equals(chain.stamps().getLast().path())
            && expectedTemporaryIdentity
                .getParent()
                .toAbsolutePath()
                .normalize()
                .equals(chain.stamps().getLast().path()),
        "V7 target or staged identity escaped its verified directory");
    BasicFileAttributes targetAttributes;
    BasicFileAttributes identityAttributes;
    try {
      targetAttributes =
          Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      identityAttributes =
          Files.readAttributes(
              expectedTemporaryIdentity, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException exception) {
      verifyDirectoryChain(chain);
      return;
    }
    requireRegular(target, targetAttributes, MAX_BINDING_BYTES, false);
    requireRegular(expectedTemporaryIdentity, identityAttributes, MAX_BINDING_BYTES, false);
    if (!Files.isSameFile(target, expectedTemporaryIdentity)) {
      return;
    }
    verifyDirectoryChain(chain);
    if (!Files.isSameFile(target, expectedTemporaryIdentity)) {
      return;
    }
    Files.delete(target);
    verifyDirectoryChain(chain);
  }

  /**
   * Reads a regular file of 1 to MAX_BINDING_BYTES bytes without following links; an absent file
   * gives empty, while an empty, oversized or non-regular file throws. The channel size is
   * compared before and after reading, and file key, size, creation and modification times must be
   * unchanged across the read, so a concurrent rewrite or replacement fails instead of returning
   * mixed bytes.
   */
  private static Optional<byte[]> readBounded(Path path, DirectoryChain chain)
      throws IOException {
    verifyDirectoryChain(chain);
    BasicFileAttributes before;
    try {
      before =
          Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException exception) {
      verifyDirectoryChain(chain);
      return Optional.empty();
    }
    requireRegular(path, before, MAX_BINDING_BYTES, false);
    // toIntExact cannot overflow here because requireRegular already capped the size at
    // MAX_BINDING_BYTES.
    byte[] bytes = new byte[Math.toIntExact(before.size())];
    try (FileChannel channel =
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
      require(channel.size() == before.size(), "V7 binding changed before read");
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      while (buffer.hasRemaining()) {
        // read returns -1 at end of file, which fails, so a file shorter than its recorded size
        // cannot yield a zero-filled tail.
        require(channel.read(buffer) >= 0, "V7 binding ended during bounded read");
      }
      require(channel.size() == before.size(), "V7 binding changed during read");
    }
    BasicFileAttributes after =
        Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    require(sameFile(before, after), "V7 binding identity changed during read");
    verifyDirectoryChain(chain);
    return Optional.of(bytes);
  }

  /**
   * Reads the V6 file directly, bypassing the reader, to obtain the raw directory digest. The
   * first 180 bytes are read as the header and the next chunkCount × 88 bytes as the directory, so
   * 100 chunks mean 8800 bytes read from offset 180. The magic, the long at offset 16, the int at
   * 24 and the 32 bytes at 148 must match the reader's header; those 32 bytes must be the SHA-256
   * of bytes 0 to 147, and bytes 116 to 147 the SHA-256 of the directory.
   */
  private static V6DirectoryEvidence captureDirectory(TerracedNativePartCallStoreV6.Reader reader)
      throws IOException {
    Path artifact = reader.path();
    TerracedNativePartCallStoreV6.Header header = reader.header();
    BasicFileAttributes before =
        Files.readAttributes(artifact, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    // Same upper bound the Binding constructor applies to V6 artifact bytes.
    requireRegular(
        artifact,
        before,
        134_217_728L,
        false);
    require(before.size() == header.artifactBytes(), "V6 directory capture sees another artifact length");
    int directoryBytes =
        Math.toIntExact(Math.multiplyExact(header.chunkCount(), 88L));
    byte[] headerBytes;
    byte[] directory;
    try (FileChannel channel =
        FileChannel.open(artifact, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
      require(channel.size() == before.size(), "V6 artifact changed before capture");
      headerBytes = readExact(channel, 0L, 180);
      directory =
          readExact(
              channel,
              180L,
              directoryBytes);
      require(channel.size() == before.size(), "V6 artifact changed during capture");
    }
    BasicFileAttributes after =
        Files.readAttributes(artifact, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    require(sameFile(before, after), "V6 artifact identity changed during capture");

    // ByteBuffer defaults to big-endian, so the int and long at these offsets are read big-endian.
    ByteBuffer header32 = ByteBuffer.wrap(headerBytes);
    require(
        Arrays.equals(
            TerracedNativePartCallStoreV6.MAGIC,
            Arrays.copyOfRange(headerBytes, 0, TerracedNativePartCallStoreV6.MAGIC.length)),
        "V6 directory capture sees another magic");
    require(header32.getInt(24) == header.chunkCount(), "V6 directory capture sees another chunk count");
    require(header32.getLong(16) == header.artifactBytes(), "V6 directory capture sees another artifact size");
    String artifactRoot = hex(Arrays.copyOfRange(headerBytes, 148, 180));
    require(artifactRoot.equals(header.artifactRootSha256()), "V6 directory capture sees another artifact root");
    require(
        artifactRoot.equals(hex(sha256(Arrays.copyOfRange(headerBytes, 0, 148)))),
        "V6 directory capture header digest is corrupt");
    String directorySha = hex(Arrays.copyOfRange(headerBytes, 116, 148));
    require(directorySha.equals(hex(sha256(directory))), "V6 raw directory digest is corrupt");
    // Confirms the raw capture did not make the reader decode a chunk slice.
    require(reader.sliceReadCount() == 0L, "V6 directory capture decoded a chunk slice");
    return new V6DirectoryEvidence(artifactRoot, directorySha, header.chunkCount());
  }

  /**
   * Layout is body followed by SHA-256(body) as 32 raw bytes; canonicalRootSha256 hashes the same
   * body, so the trailer always equals that digest.
   */
  private static byte[] encode(Binding binding) {
    byte[] body = encodeBody(binding);
    ByteBuffer out = ByteBuffer.allocate(Math.addExact(body.length, 32));
    out.put(body).put(parseDigest(binding.canonicalRootSha256()));
    require(out.position() <= MAX_BINDING_BYTES, "V7 binding byte budget exceeded");
    return out.array();
  }

  /**
   * Writes big-endian fields in a fixed order: magic, format version, then Binding's components in
   * declaration order. Texts carry a 4-byte length prefix and digests are 32 raw bytes. decode
   * must read in exactly this order. A ByteArrayOutputStream never throws IOException, so the
   * catch is treated as impossible.
   */
  private static byte[] encodeBody(Binding binding) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.write(MAGIC);
      data.writeInt(FORMAT_VERSION);
      data.writeLong(binding.worldSeed());
      writeText(data, binding.dimensionId());
      data.writeInt(binding.minimumY());
      data.writeInt(binding.maximumYExclusive());
      writeText(data, binding.cityId());
      writeDigest(data, binding.worldIdentityRootSha256());
      writeDigest(data, binding.v5WorldBindingRootSha256());
      writeDigest(data, binding.v5ExecutionPlanRootSha256());
      data.writeInt(binding.v5ArtifactBytes());
      data.writeLong(binding.v6ArtifactBytes());
      data.writeInt(binding.v6ChunkCount());
      data.writeLong(binding.v6CallCount());
      writeDigest(data, binding.nativePayloadPlanRootSha256());
      writeDigest(data, binding.v6PartCallPlanRootSha256());
      writeDigest(data, binding.v6DirectorySha256());
      writeDigest(data, binding.v6ArtifactRootSha256());
      writeText(data, binding.catalogId());
      data.writeLong(binding.catalogGeneration());
      writeDigest(data, binding.catalogRootSha256());
      writeText(data, binding.nativeAssetContractId());
      writeDigest(data, binding.nativeAssetRootSha256());
      writeDigest(data, binding.stylePlanRootSha256());
      writeDigest(data, binding.activeSourceClosureRootSha256());
      writeDigest(data, binding.terrainClassifierRootSha256());
      data.flush();
      // Leaves room for the 32-byte trailer so the whole record fits MAX_BINDING_BYTES.
      require(bytes.size() <= MAX_BINDING_BYTES - 32, "V7 binding body byte budget exceeded");
      return bytes.toByteArray();
    } catch (IOException exception) {
      throw new AssertionError(exception);
    }
  }

  /**
   * Reads fields in the order encodeBody writes them, and the Binding constructor then validates
   * each one. It requires no trailing bytes and a trailer equal to the recomputed body digest.
   * Re-encoding must reproduce the input exactly, so any other encoding of the same values is
   * rejected.
   */
  private static Binding decode(byte[] bytes) {
    // The smallest encodable record is 528 bytes, a 3-byte dimension such as a:b plus three
    // 11-byte namespaced IDs over the 492-byte fixed part, so this floor is only a coarse first
    // filter.
    require(
        bytes.length >= 256 && bytes.length <= MAX_BINDING_BYTES,
        "V7 binding byte count is outside bounds");
    ByteBuffer in = ByteBuffer.wrap(bytes);
    byte[] magic = new byte[MAGIC.length];
    in.get(magic);
    require(Arrays.equals(magic, MAGIC), "Unknown V7 binding magic");
    require(readInt(in, "format version") == FORMAT_VERSION, "Unknown V7 binding format version");
    Binding binding =
        new Binding(
            readLong(in, "world seed"),
            readText(in),
            readInt(in, "minimum Y"),
            readInt(in, "maximum Y"),
            readText(in),
            readDigest(in),
            readDigest(in),
            readDigest(in),
            readInt(in, "V5 artifact bytes"),
            readLong(in, "V6 artifact bytes"),
            readInt(in, "V6 chunk count"),
            readLong(in, "V6 call count"),
            readDigest(in),
            readDigest(in),
            readDigest(in),
            readDigest(in),
            readText(in),
            readLong(in, "catalog generation"),
            readDigest(in),
            readText(in),
            readDigest(in),
            readDigest(in),
            readDigest(in),
            readDigest(in));
    // Digest the file declares for its body, compared with the recomputed one below.
    String declaredRoot = readDigest(in);
    require(!in.hasRemaining(), "V7 binding has trailing bytes");
    require(binding.canonicalRootSha256().equals(declaredRoot), "V7 binding root is corrupt");
    require(Arrays.equals(bytes, encode(binding)), "V7 binding is not canonical");
    return binding;
  }

  /**
   * Roots and counts a caller expects independently of the files. derive compares them with V5 and
   * V6, and open compares them with the stored record. Counts must satisfy 1 ≤ chunks ≤ 16384 and
   * chunks ≤ calls ≤ 262144, so for example 10 chunks with 9 calls are rejected.
   */
  public record ExactRuntimeRoots(
      String catalogRootSha256,
      String nativeAssetRootSha256,
      String nativePayloadPlanRootSha256,
      String v6PartCallPlanRootSha256,
      int v6ChunkCount,
      long v6CallCount,
      String stylePlanRootSha256,
      String activeSourceClosureRootSha256,
      String terrainClassifierRootSha256) {
    /**
     * The bounds mirror those Binding applies to the same counts, so exactRoots() on any
     * constructed Binding always succeeds.
     */
    public ExactRuntimeRoots {
      catalogRootSha256 = digest(catalogRootSha256, "catalog");
      nativeAssetRootSha256 = digest(nativeAssetRootSha256, "native asset");
      nativePayloadPlanRootSha256 =
          digest(nativePayloadPlanRootSha256, "native payload plan");
      v6PartCallPlanRootSha256 =
          digest(v6PartCallPlanRootSha256, "expected V6 part-call plan");
      require(v6ChunkCount >= 1 && v6ChunkCount <= 16_384, "Expected V6 chunk count is outside bounds");
      require(
          v6CallCount >= v6ChunkCount && v6CallCount <= 262_144L,
          "Expected V6 call count is outside bounds");
      stylePlanRootSha256 = digest(stylePlanRootSha256, "native style plan");
      activeSourceClosureRootSha256 =
          digest(activeSourceClosureRootSha256, "active source closure");
      terrainClassifierRootSha256 =
          digest(terrainClassifierRootSha256, "terrain classifier");
    }

    /** Runtime roots never authorize block writes by themselves. */
    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }
  }

  /**
   * Decoded form of one record. Seed, dimension, height range, city and world identity root
   * rebuild the WorldKey, and the V5, V6, catalog and native fields pin the artifacts. The style,
   * source-closure and classifier roots come only from ExactRuntimeRoots. Record equality is
   * field-wise, which the re-derive-and-compare checks in open rely on.
   */
  public record Binding(
      long worldSeed,
      String dimensionId,
      int minimumY,
      int maximumYExclusive,
      String cityId,
      String worldIdentityRootSha256,
      String v5WorldBindingRootSha256,
      String v5ExecutionPlanRootSha256,
      int v5ArtifactBytes,
      long v6ArtifactBytes,
      int v6ChunkCount,
      long v6CallCount,
      String nativePayloadPlanRootSha256,
      String v6PartCallPlanRootSha256,
      String v6DirectorySha256,
      String v6ArtifactRootSha256,
      String catalogId,
      long catalogGeneration,
      String catalogRootSha256,
      String nativeAssetContractId,
      String nativeAssetRootSha256,
      String stylePlanRootSha256,
      String activeSourceClosureRootSha256,
      String terrainClassifierRootSha256) {
    public Binding {
      dimensionId = resourceId(dimensionId, "dimension");
      // Span is computed in long so extreme ints cannot wrap: -64 and 320 give 384 and pass, while
      // Integer.MIN_VALUE and Integer.MAX_VALUE give 4294967295 and fail.
      require(minimumY < maximumYExclusive && (long) maximumYExclusive - minimumY <= 4_096L, "V7 vertical domain is invalid");
      cityId = dtcId(cityId, "city");
      worldIdentityRootSha256 = digest(worldIdentityRootSha256, "world identity");
      v5WorldBindingRootSha256 = digest(v5WorldBindingRootSha256, "V5 world binding");
      v5ExecutionPlanRootSha256 = digest(v5ExecutionPlanRootSha256, "V5 execution plan");
      require(
          v5ArtifactBytes >= 1
              && v5ArtifactBytes <= AtomicTerracedCityExecutionPlanV5Storage.MAX_ARTIFACT_BYTES,
          "V5 artifact bytes are outside bounds");
      // Lower bound equals the 180 header bytes that captureDirectory reads.
      require(v6ArtifactBytes >= 180L && v6ArtifactBytes <= 134_217_728L, "V6 artifact bytes are outside bounds");
      require(v6ChunkCount >= 1 && v6ChunkCount <= 16_384, "V6 chunk count is outside bounds");
      require(v6CallCount >= v6ChunkCount && v6CallCount <= 262_144L, "V6 call count is outside bounds");
      nativePayloadPlanRootSha256 = digest(nativePayloadPlanRootSha256, "native payload plan");
      v6PartCallPlanRootSha256 = digest(v6PartCallPlanRootSha256, "V6 part-call plan");
      v6DirectorySha256 = digest(v6DirectorySha256, "V6 directory");
      v6ArtifactRootSha256 = digest(v6ArtifactRootSha256, "V6 artifact");
      catalogId = dtcId(catalogId, "catalog");
      require(catalogGeneration >= 1L, "Catalog generation must be positive");
      catalogRootSha256 = digest(catalogRootSha256, "catalog");
      nativeAssetContractId = dtcId(nativeAssetContractId, "native asset contract");
      nativeAssetRootSha256 = digest(nativeAssetRootSha256, "native asset");
      stylePlanRootSha256 = digest(stylePlanRootSha256, "native style plan");
      activeSourceClosureRootSha256 = digest(activeSourceClosureRootSha256, "active source closure");
      terrainClassifierRootSha256 = digest(terrainClassifierRootSha256, "terrain classifier");
    }

    /**
     * Rebuilds the key the record was filed under, so a decoded record can be compared with the
     * key used to locate it.
     */
    public AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey() {
      return new AtomicTerracedCityExecutionPlanV5Storage.WorldKey(
          worldSeed, dimensionId, minimumY, maximumYExclusive, cityId, worldIdentityRootSha256);
    }

    /**
     * Projects the stored roots back into the input type, so one equals call compares them with a
     * caller's roots.
     */
    public ExactRuntimeRoots exactRoots() {
      return new ExactRuntimeRoots(
          catalogRootSha256,
          nativeAssetRootSha256,
          nativePayloadPlanRootSha256,
          v6PartCallPlanRootSha256,
          v6ChunkCount,
          v6CallCount,
          stylePlanRootSha256,
          activeSourceClosureRootSha256,
          terrainClassifierRootSha256);
    }

    /**
     * Hex SHA-256 of encodeBody; it equals the trailer encode appends and is the binding root a
     * live session identity must present.
     */
    public String canonicalRootSha256() {
      return hex(sha256(encodeBody(this)));
    }

    public String schema() {
      return SCHEMA;
    }

    public int formatVersion() {
      return FORMAT_VERSION;
    }

    /**
     * Reached by open and by capability issue; fails on any difference among the nine roots and
     * counts.
     */
    private void requireExactRoots(ExactRuntimeRoots current) {
      require(
          exactRoots().equals(current),
          "V7 active catalog/native/style/source/classifier roots differ");
    }

    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }
  }

  /** Current live execution identity; never a cross-reload or world-owner cursor. */
  public record LiveSessionIdentity(
      AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey,
      ExactRuntimeRoots exactRoots,
      String bindingRootSha256) {
    /**
     * Each component is later compared with the OpenedBinding's key, stored roots and cached
     * binding root when a capability is issued.
     */
    public LiveSessionIdentity {
      worldKey = Objects.requireNonNull(worldKey, "live world key");
      exactRoots = Objects.requireNonNull(exactRoots, "live exact roots");
      bindingRootSha256 = digest(bindingRootSha256, "live V7 binding");
    }

    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }
  }

  /** Current and persisted identities must name one already-certified migration. */
  public record ReviewedPaletteLiveSessionIdentity(
      AtomicTerracedCityExecutionPlanV5Storage.WorldKey currentWorldKey,
      AtomicTerracedCityExecutionPlanV5Storage.WorldKey persistedWorldKey,
      ExactRuntimeRoots exactRoots,
      String persistedBindingRootSha256,
      String migrationCertificationRootSha256,
      String migrationReservationRootSha256) {
    /**
     * Equal current and persisted keys are rejected, so this identity always names two distinct
     * keys.
     */
    public ReviewedPaletteLiveSessionIdentity {
      currentWorldKey = Objects.requireNonNull(currentWorldKey, "reviewed current world key");
      persistedWorldKey =
          Objects.requireNonNull(persistedWorldKey, "reviewed persisted world key");
      require(
          !currentWorldKey.equals(persistedWorldKey),
          "Reviewed palette live identity must bind two distinct exact keys");
      exactRoots = Objects.requireNonNull(exactRoots, "reviewed live exact roots");
      persistedBindingRootSha256 =
          digest(persistedBindingRootSha256, "reviewed persisted V7 binding");
      migrationCertificationRootSha256 =
          digest(
              migrationCertificationRootSha256, "reviewed palette migration certification");
      migrationReservationRootSha256 =
          digest(migrationReservationRootSha256, "reviewed palette migration reservation");
    }

    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }
  }

  /**
   * Marks one live period for a world key, identified by two caller-supplied token objects
   * compared by reference, so equal but distinct objects never match. Closing flips a flag that
   * capabilities and sessions sharing this context consult on each check. Closing is permanent; a
   * new period needs a new context.
   */
  public static final class LiveContext implements AutoCloseable {
    private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey;
    private final Object serverIdentity;
    private final Object reloadEpochIdentity;
    private final AtomicBoolean live = new AtomicBoolean(true);

    private LiveContext(
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey,
        Object serverIdentity,
        Object reloadEpochIdentity) {
      this.worldKey = Objects.requireNonNull(worldKey, "live world key");
      this.serverIdentity = Objects.requireNonNull(serverIdentity, "live server identity");
      this.reloadEpochIdentity =
          Objects.requireNonNull(reloadEpochIdentity, "live reload epoch identity");
      // One object cannot serve as both tokens.
      require(
          serverIdentity != reloadEpochIdentity,
          "Server and reload epoch must be distinct identity tokens");
    }

    public static LiveContext open(
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey worldKey,
        Object serverIdentity,
        Object reloadEpochIdentity) {
      return new LiveContext(worldKey, serverIdentity, reloadEpochIdentity);
    }

    /**
     * Non-throwing check: worldKey is compared by value, the two tokens by reference.
     */
    public boolean isLiveFor(
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey expectedWorldKey,
        Object expectedServerIdentity,
        Object expectedReloadEpochIdentity) {
      return live.get()
          && worldKey.equals(expectedWorldKey)
          && serverIdentity == expectedServerIdentity
          && reloadEpochIdentity == expectedReloadEpochIdentity;
    }

    public boolean authorizesMaterialization() {
      return false;
    }

    @Override
    public void close() {
      live.set(false);
    }

    private void requireLiveFor(
        AtomicTerracedCityExecutionPlanV5Storage.WorldKey expectedWorldKey,
        Object expectedServerIdentity,
        Object expectedReloadEpochIdentity) {
      require(
          isLiveFor(expectedWorldKey, expectedServerIdentity, expectedReloadEpochIdentity),
          "V7 live world/server/reload epoch is closed or has another identity");
    }

    private void requireLive() {
      require(live.get(), "V7 live server/reload epoch is closed");
    }
  }

  /**
   * Single-use ticket for one chunk, tied to one OpenedBinding, one LiveContext and the thread
   * that issued it. The issuing thread is captured in the constructor, so issue, activation and
   * reads must all happen on it. activate consumes it once, and closing it makes the session it
   * fed fail every later check.
   */
  public static final class EphemeralSessionCapability implements AutoCloseable {
    private final OpenedBinding owner;
    private final LiveContext liveContext;
    private final Thread ownerThread;
    private final int chunkX;
    private final int chunkZ;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by the synchronized consume; a second activation with the same capability fails.
     */
    private boolean consumed;

    private EphemeralSessionCapability(
        OpenedBinding owner, LiveContext liveContext, int chunkX, int chunkZ) {
      this.owner = owner;
      this.liveContext = liveContext;
      this.ownerThread = Thread.currentThread();
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
    }

    /** Issues after the fresh exact live boundary; the capability is non-authorizing. */
    public static EphemeralSessionCapability issueAfterExactLiveValidation(
        OpenedBinding owner,
        LiveContext liveContext,
        Object serverIdentity,
        Object reloadEpochIdentity,
        LiveSessionIdentity identity,
        int chunkX,
        int chunkZ) {
      // Checks run in order: the binding must be open and the context live for the binding's key
      // and tokens. The identity must then match that key, the stored roots and the cached binding
      // root, and the chunk must be one of the V5 plan's chunks.
      Objects.requireNonNull(owner, "open V7 binding").requireOpen();
      Objects.requireNonNull(liveContext, "V7 live context")
          .requireLiveFor(owner.binding.worldKey(), serverIdentity, reloadEpochIdentity);
      Objects.requireNonNull(identity, "live session identity");
      Binding binding = owner.binding;
      require(
          binding.worldKey().equals(identity.worldKey()),
          "Live session belongs to another world, dimension or city");
      binding.requireExactRoots(identity.exactRoots());
      require(
          owner.bindingRootSha256.equals(identity.bindingRootSha256()),
          "Live session V7 binding root differs");
      require(
          owner.containsChunk(chunkX, chunkZ),
          "V7 session capability targets a chunk outside the V5 execution directory");
      return new EphemeralSessionCapability(owner, liveContext, chunkX, chunkZ);
    }

    /** Issues only after exact live, migration reservation and reopen revalidation. */
    public static EphemeralSessionCapability issueAfterReviewedPaletteMigration(
        ReviewedPaletteOpenedBinding owner,
        LiveContext liveContext,
        Object serverIdentity,
        Object reloadEpochIdentity,
        ReviewedPaletteLiveSessionIdentity identity,
        int chunkX,
        int chunkZ) {
      // Liveness is checked against the certification's current key, while key and root checks use
      // the persisted record; the identity's roots are judged by the certification's projection,
      // not plain equality.
      Objects.requireNonNull(owner, "reviewed palette open binding").requireOpen();
      Objects.requireNonNull(liveContext, "reviewed current live context")
          .requireLiveFor(
              owner.certification.currentWorldKey(), serverIdentity, reloadEpochIdentity);
      identity = Objects.requireNonNull(identity, "reviewed palette live session identity");
      Binding persisted = owner.openedBinding.binding;
      require(
          identity.currentWorldKey().equals(owner.certification.currentWorldKey())
              && identity.persistedWorldKey().equals(owner.certification.persistedWorldKey())
              && persisted.worldKey().equals(identity.persistedWorldKey()),
          "Reviewed palette live session belongs to another current or persisted key");
      owner.certification.requirePersistedRuntimeProjection(
          persisted, identity.exactRoots());
      require(
          owner.openedBinding.bindingRootSha256.equals(identity.persistedBindingRootSha256())
              && owner.certification.canonicalRootSha256().equals(
                  identity.migrationCertificationRootSha256())
              && owner.migrationReservationRootSha256().equals(
                  identity.migrationReservationRootSha256()),
          "Reviewed palette live session differs from its binding, certification or reservation");
      require(
          owner.openedBinding.containsChunk(chunkX, chunkZ),
          "Reviewed palette session targets a chunk outside the V5 execution directory");
      // The capability refers to the inner OpenedBinding, so sessions activated through the
      // reviewed wrapper share its limits and lifetime.
      return new EphemeralSessionCapability(
          owner.openedBinding, liveContext, chunkX, chunkZ);
    }

    /**
     * Non-throwing check: true only for the same context object, on the owner thread, while the
     * capability, its binding and the context are all still open.
     */
    public boolean runtimeEligible(LiveContext current) {
      return current == liveContext
          && Thread.currentThread() == ownerThread
          && !closed.get()
          && !owner.closed
          && liveContext.live.get();
    }

    public boolean authorizesMaterialization() {
      return false;
    }

    @Override
    public void close() {
      closed.set(true);
    }

    /**
     * Synchronized so two threads racing to consume cannot both see consumed as false.
     */
    private synchronized void consume(OpenedBinding candidateOwner, LiveContext candidateContext) {
      requireLive(candidateOwner, candidateContext);
      require(!consumed, "V7 session capability was already consumed");
      consumed = true;
    }

    private void requireLive(OpenedBinding candidateOwner, LiveContext candidateContext) {
      require(owner == candidateOwner, "V7 session capability belongs to another reader");
      require(liveContext == candidateContext, "V7 session capability belongs to another live context object");
      require(!closed.get() && !owner.closed, "V7 session capability is closed or stale");
      liveContext.requireLive();
      require(Thread.currentThread() == ownerThread, "V7 session capability crossed its single-thread bound");
    }

    /**
     * Each capability unlocks exactly one chunk; one issued for (3, -2) rejects a read of (3, -1).
     */
    private void requireChunk(int requestedChunkX, int requestedChunkZ) {
      require(
          chunkX == requestedChunkX && chunkZ == requestedChunkZ,
          "V7 session attempted to read another chunk than its capability");
    }
  }

  /**
   * Holds a verified record together with its V5 plan and an open V6 reader it owns, and leases
   * RuntimeSessions over them. Leases are tracked by object identity in a session set and a
   * per-thread count, both guarded by this object's lock. closed is volatile so unsynchronized
   * checks see it; after close every accessor except the session counts, isClosed and the constant
   * authority queries throws.
   */
  public static final class OpenedBinding implements AutoCloseable {
    private final Path path;
    private final Binding binding;
    private final String bindingRootSha256;
    private final AtomicTerracedCityExecutionPlanV5Storage.StoredPlan v5;
    private final TerracedNativePartCallStoreV6.Reader v6;
    /**
     * Chunk keys come from the V5 plan, not the V6 directory; derive only proves the V6 chunks are
     * a subset.
     */
    private final Set<Long> availableChunks;
    private final Set<RuntimeSession> activeSessions =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Thread, Integer> activeThreads = new IdentityHashMap<>();
    private volatile boolean closed;

    private OpenedBinding(
        Path path,
        Binding binding,
        AtomicTerracedCityExecutionPlanV5Storage.StoredPlan v5,
        TerracedNativePartCallStoreV6.Reader v6) {
      this.path = path;
      this.binding = binding;
      // Computed once at open so capability checks compare strings instead of re-encoding the
      // record.
      this.bindingRootSha256 = binding.canonicalRootSha256();
      this.v5 = v5;
      this.v6 = v6;
      // A repeated V5 chunk position fails the open instead of being merged.
      HashSet<Long> chunks = new HashSet<>();
      for (TerracedCityExecutionPlanV5.ChunkPosition position :
          v5.compactPlan().chunkPositions()) {
        require(
            chunks.add(chunkKey(position.x(), position.z())),
            "V7 open binding contains a duplicate V5 chunk");
      }
      this.availableChunks = Set.copyOf(chunks);
    }

    public synchronized Path path() {
      requireOpen();
      return path;
    }

    public synchronized Binding binding() {
      requireOpen();
      return binding;
    }

    public synchronized long lazySliceReadCount() {
      requireOpen();
      return v6.sliceReadCount();
    }

    public synchronized TerracedNativePartCallStoreV6.ReadCounters lazyReadCounters() {
      requireOpen();
      return v6.readCounters();
    }

    public synchronized int cachedSliceCount() {
      requireOpen();
      return v6.cachedSliceCount();
    }

    public synchronized int activeSessionCount() {
      return activeSessions.size();
    }

    public synchronized int activeSessionThreadCount() {
      return activeThreads.size();
    }

    public synchronized boolean isClosed() {
      return closed;
    }

    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }

    /**
     * Consumes the capability first, so one rejected by the limits below is both spent and closed
     * and cannot be retried. At most 64 sessions and 8 distinct owner threads are allowed, but a
     * thread already holding a lease may take more. With 8 threads each holding one session, a
     * ninth thread is refused while any of the eight may open a second.
     */
    public synchronized RuntimeSession activate(
        EphemeralSessionCapability capability, LiveContext liveContext) {
      requireOpen();
      EphemeralSessionCapability source = Objects.requireNonNull(capability, "V7 session capability");
      LiveContext context = Objects.requireNonNull(liveContext, "V7 live context");
      source.consume(this, context);
      RuntimeSession session = new RuntimeSession(this, source, context);
      try {
        require(activeSessions.size() < MAX_ACTIVE_SESSIONS, "V7 active-session limit exceeded");
        Thread thread = source.ownerThread;
        int threadLeases = activeThreads.getOrDefault(thread, 0);
        require(
            threadLeases > 0 || activeThreads.size() < MAX_SESSION_THREADS,
            "V7 active session-thread limit exceeded");
        require(activeSessions.add(session), "V7 session lease was duplicated");
        activeThreads.put(thread, Math.addExact(threadLeases, 1));
        return session;
      } catch (RuntimeException | Error failure) {
        source.close();
        throw failure;
      }
    }

    /**
     * Idempotent. Under the lock it marks closed, snapshots and clears the lease tables; sessions
     * are revoked outside the lock, and the V6 reader is closed last so its IOException surfaces
     * only after every session is revoked.
     */
    @Override
    public void close() throws IOException {
      List<RuntimeSession> sessions;
      synchronized (this) {
        if (closed) {
          return;
        }
        closed = true;
        sessions = List.copyOf(activeSessions);
        activeSessions.clear();
        activeThreads.clear();
      }
      for (RuntimeSession session : sessions) {
        // Revocation skips release, which would find nothing now that the tables are cleared.
        session.revokeByOwner();
      }
      v6.close();
    }

    private void requireOpen() {
      require(!closed, "V7 open binding is closed");
    }

    /**
     * Not synchronized; it relies on the volatile closed flag and the unmodifiable chunk set.
     */
    private boolean containsChunk(int chunkX, int chunkZ) {
      requireOpen();
      return availableChunks.contains(chunkKey(chunkX, chunkZ));
    }

    /**
     * Sessions no longer tracked, such as those cleared by close, are ignored, so a late session
     * close does nothing. Otherwise the thread's count drops by one and the entry is removed at
     * zero: 2 leases become 1, and 1 lease removes the thread.
     */
    private synchronized void release(RuntimeSession session, Thread thread) {
      if (!activeSessions.remove(session)) {
        return;
      }
      Integer leases = activeThreads.get(thread);
      require(
          leases != null && leases >= 1, "V7 session-thread lease is corrupt");
      if (leases == 1) {
        activeThreads.remove(thread);
      } else {
        activeThreads.put(thread, leases - 1);
      }
    }
  }

  /** Legacy source remains open, reserved and non-authorizing. */
  public static final class ReviewedPaletteOpenedBinding implements AutoCloseable {
    /**
     * Wraps an OpenedBinding read under the persisted key together with the certification and
     * reservation that admitted it; closing delegates to the inner binding and its reader.
     */
    private final OpenedBinding openedBinding;
    private final SemanticPaletteMigrationLiveCertification certification;
    private final AtomicTerracedCityExecutionPlanV5Storage.ReviewedPaletteMigrationReservation
        reservation;

    private ReviewedPaletteOpenedBinding(
        OpenedBinding openedBinding,
        SemanticPaletteMigrationLiveCertification certification,
        AtomicTerracedCityExecutionPlanV5Storage.ReviewedPaletteMigrationReservation reservation) {
      this.openedBinding =
          Objects.requireNonNull(openedBinding, "reviewed open V7 binding");
      this.certification =
          Objects.requireNonNull(certification, "reviewed palette migration certification");
      this.reservation =
          Objects.requireNonNull(reservation, "reviewed palette migration reservation");
    }

    /**
     * Returned even after close, unlike the accessors that check openness.
     */
    public SemanticPaletteMigrationLiveCertification certification() {
      return certification;
    }

    /** Root of the migration reservation marker. */
    public String migrationReservationRootSha256() {
      return reservation.markerRootSha256();
    }

    public Binding binding() {
      requireOpen();
      return openedBinding.binding();
    }

    public long lazySliceReadCount() {
      requireOpen();
      return openedBinding.lazySliceReadCount();
    }

    public int activeSessionCount() {
      requireOpen();
      return openedBinding.activeSessionCount();
    }

    public boolean isClosed() {
      return openedBinding.isClosed();
    }

    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }

    public RuntimeSession activate(
        EphemeralSessionCapability capability, LiveContext liveContext) {
      requireOpen();
      return openedBinding.activate(capability, liveContext);
    }

    /**
     * binding() throws once the inner binding is closed, which makes it the open check here.
     */
    private void requireOpen() {
      openedBinding.binding();
    }

    @Override
    public void close() throws IOException {
      openedBinding.close();
    }
  }

  /** Owner-thread lazy cursor; authority is checked around each chunk read. */
  public static final class RuntimeSession implements AutoCloseable {
    private final OpenedBinding owner;
    private final EphemeralSessionCapability capability;
    private final LiveContext liveContext;
    private final AtomicBoolean closed = new AtomicBoolean();

    private RuntimeSession(
        OpenedBinding owner, EphemeralSessionCapability capability, LiveContext liveContext) {
      this.owner = owner;
      this.capability = capability;
      this.liveContext = liveContext;
    }

    public Binding binding(LiveContext current) {
      requireLive(current);
      return owner.binding;
    }

    /**
     * Checks before and after the underlying read, so closing the session, its capability, the
     * binding or the context during the read makes the call throw even though the read happened.
     */
    public Optional<TerracedNativePartCallPlanV2.ChunkCalls> readChunk(
        LiveContext current, int chunkX, int chunkZ) throws IOException {
      requireLive(current);
      capability.requireChunk(chunkX, chunkZ);
      Optional<TerracedNativePartCallPlanV2.ChunkCalls> result = owner.v6.readChunk(chunkX, chunkZ);
      requireLive(current);
      return result;
    }

    /**
     * Same before-and-after bracketing for the V5 side through the compact plan's requireChunk.
     */
    public TerracedCityExecutionPlanV5.ChunkExecution requireV5Chunk(
        LiveContext current, int chunkX, int chunkZ) {
      requireLive(current);
      capability.requireChunk(chunkX, chunkZ);
      TerracedCityExecutionPlanV5.ChunkExecution result =
          owner.v5.compactPlan().requireChunk(chunkX, chunkZ);
      requireLive(current);
      return result;
    }

    /**
     * Checked only before the call, unlike readChunk and lazyReadCounters.
     */
    public long lazySliceReadCount(LiveContext current) {
      requireLive(current);
      return owner.v6.sliceReadCount();
    }

    public TerracedNativePartCallStoreV6.ReadCounters lazyReadCounters(LiveContext current) {
      requireLive(current);
      TerracedNativePartCallStoreV6.ReadCounters result = owner.v6.readCounters();
      requireLive(current);
      return result;
    }

    public int cachedSliceCount(LiveContext current) {
      requireLive(current);
      return owner.v6.cachedSliceCount();
    }

    /**
     * Non-throwing; true only for the same context object, on the owner thread, with session,
     * capability, binding and context all still open.
     */
    public boolean runtimeEligible(LiveContext current) {
      return !closed.get()
          && current == liveContext
          && capability.runtimeEligible(current);
    }

    public boolean authorizesMaterialization() {
      return false;
    }

    @Override
    public void close() {
      // compareAndSet makes close idempotent and releases the lease exactly once, under the
      // capability's owner thread as activate counted it, whichever thread calls close.
      if (closed.compareAndSet(false, true)) {
        capability.close();
        owner.release(this, capability.ownerThread);
      }
    }

    /**
     * The capability check also enforces the owner thread and the context object's identity; the
     * binding must still be open.
     */
    private void requireLive(LiveContext current) {
      require(!closed.get(), "V7 runtime session is closed");
      capability.requireLive(owner, current);
      owner.requireOpen();
    }

    /**
     * Called by OpenedBinding.close after the lease tables were cleared, so it marks closed
     * without releasing.
     */
    private void revokeByOwner() {
      closed.set(true);
      capability.close();
    }
  }

  public record PublishedBinding(
      Path path, Binding binding, PublicationStatus status, int encodedBytes) {
    /**
     * encodedBytes is the length of the bytes this call wrote or matched, bounded like any record.
     */
    public PublishedBinding {
      path = Objects.requireNonNull(path, "published V7 path").toAbsolutePath().normalize();
      binding = Objects.requireNonNull(binding, "published V7 binding");
      status = Objects.requireNonNull(status, "V7 publication status");
      require(encodedBytes >= 1 && encodedBytes <= MAX_BINDING_BYTES, "Published V7 byte count is outside bounds");
    }

    public boolean runtimeEligible() {
      return false;
    }

    public boolean authorizesMaterialization() {
      return false;
    }
  }

  /**
   * EXISTING_IDENTICAL covers both a record found before staging and one created by a concurrent
   * publisher.
   */
  public enum PublicationStatus {
    PUBLISHED,
    EXISTING_IDENTICAL
  }

  /**
   * publishNoReplace relies on FileAlreadyExistsException from this call to detect a concurrent
   * winner; other IOExceptions lead to a re-read of the target.
   */
  @FunctionalInterface
  interface NoReplacePublisher {
    void publish(Path target, Path source) throws IOException;
  }

  /**
   * Hook run just before publication, between two full verifications of the staged file.
   */
  @FunctionalInterface
  interface PublicationInterlock {
    void beforeNoReplace(Path target, Path source) throws IOException;
  }

  /**
   * Unchecked, so it passes through the RuntimeException catch blocks that rethrow it unchanged
   * while other failures are wrapped.
   */
  public static final class BindingException extends IllegalStateException {
    public BindingException(String message) {
      super(message);
    }

    public BindingException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Digests read straight from the V6 file; derive compares them with the reader's header.
   */
  private record V6DirectoryEvidence(String artifactRootSha256, String directorySha256, int chunkCount) {}

  /**
   * Identity of one directory as seen when the chain was built.
   */
  private record DirectoryStamp(Path path, Object fileKey, FileTime created) {}

  /**
   * complete is false only when a read-only walk met an absent directory; verifying such a chain
   * always fails.
   */
  private record DirectoryChain(boolean complete, List<DirectoryStamp> stamps) {}

  /**
   * Confirms sibling sits in the chain's last directory and reuses the chain unchanged.
   */
  private static DirectoryChain chainForSibling(DirectoryChain chain, Path sibling) {
    require(
        sibling
            .getParent()
            .toAbsolutePath()
            .normalize()
            .equals(chain.stamps().getLast().path()),
        "V7 temporary escaped its verified directory");
    return chain;
  }

  /**
   * Walks from the filesystem root down to directory, reading each component without following
   * links and stamping it; a link or special file on the way fails. With createMissing, absent
   * components are created, and a concurrent creator is accepted if the result is a real
   * directory. Without it, the first absent component ends the walk with an incomplete chain. For
   * /a/b/c the stamps cover /, /a, /a/b and /a/b/c.
   */
  private static DirectoryChain requireSafeDirectoryChain(
      Path directory, boolean createMissing) throws IOException {
    Path normalized = Objects.requireNonNull(directory, "V7 directory").toAbsolutePath().normalize();
    Path filesystemRoot = normalized.getRoot();
    require(filesystemRoot != null, "V7 directory has no filesystem root");
    ArrayList<DirectoryStamp> stamps = new ArrayList<>();
    Path current = filesystemRoot;
    stamps.add(
        directoryStamp(
            current,
            Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)));
    for (Path relative : filesystemRoot.relativize(normalized)) {
      current = current.resolve(relative);
      BasicFileAttributes attributes;
      try {
        attributes =
            Files.readAttributes(
                current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      } catch (NoSuchFileException missing) {
        if (!createMissing) {
          return new DirectoryChain(false, List.copyOf(stamps));
        }
        try {
          Files.createDirectory(current);
        } catch (FileAlreadyExistsException raceWinner) {
          // Verify the winner as a directory below.
        }
        attributes =
            Files.readAttributes(
                current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      }
      stamps.add(directoryStamp(current, attributes));
    }
    return new DirectoryChain(true, List.copyOf(stamps));
  }

  private static DirectoryStamp directoryStamp(
      Path path, BasicFileAttributes attributes) {
    require(
        attributes.isDirectory()
            && !attributes.isSymbolicLink()
            && !attributes.isOther(),
        "V7 directory chain contains a link or non-directory: " + path);
    return new DirectoryStamp(
        path.toAbsolutePath().normalize(), attributes.fileKey(), attributes.creationTime());
  }

  /**
   * Re-reads every stamped directory and requires the same kind and file key or, where the
   * platform has no file key, creation time, so a directory replaced since the walk fails the next
   * check.
   */
  private static void verifyDirectoryChain(DirectoryChain chain) throws IOException {
    require(chain.complete(), "V7 directory chain is incomplete");
    for (DirectoryStamp expected : chain.stamps()) {
      BasicFileAttributes actual =
          Files.readAttributes(
              expected.path(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      directoryStamp(expected.path(), actual);
      require(
          fileKeysAgree(expected.fileKey(), actual.fileKey())
              && (expected.fileKey() != null || expected.created().equals(actual.creationTime())),
          "V7 directory identity changed during access");
    }
  }

  /**
   * Only UnsupportedOperationException is tolerated; an IOException from forcing still fails the
   * publication.
   */
  private void forceDirectoryBestEffort(Path directory, DirectoryChain chain) throws IOException {
    verifyDirectoryChain(chain);
    try {
      directoryForcer.force(directory);
    } catch (UnsupportedOperationException unsupported) {
      // Directory forcing is best effort where the provider lacks it.
    }
    verifyDirectoryChain(chain);
  }

  /**
   * allowEmpty is true only for staging files just created or being cleaned up; anything read as a
   * record must hold at least one byte.
   */
  private static void requireRegular(
      Path path, BasicFileAttributes attributes, long maxBytes, boolean allowEmpty) {
    require(
        attributes.isRegularFile()
            && !attributes.isSymbolicLink()
            && !attributes.isOther()
            && attributes.size() <= maxBytes
            && (allowEmpty || attributes.size() >= 1L),
        "Path is not a bounded no-follow regular file: " + path);
  }

  /**
   * A file counts as unchanged when kind, size, creation time, modification time and file key all
   * match.
   */
  private static boolean sameFile(
      BasicFileAttributes before, BasicFileAttributes after) {
    return before.isRegularFile()
        && after.isRegularFile()
        && !before.isSymbolicLink()
        && !after.isSymbolicLink()
        && !before.isOther()
        && !after.isOther()
        && before.size() == after.size()
        && before.creationTime().equals(after.creationTime())
        && before.lastModifiedTime().equals(after.lastModifiedTime())
        && fileKeysAgree(before.fileKey(), after.fileKey());
  }

  /**
   * Null keys on both sides count as a match, so where the provider reports no file key, identity
   * rests on the other attributes.
   */
  private static boolean fileKeysAgree(Object before, Object after) {
    return (before == null && after == null) || Objects.equals(before, after);
  }

  /**
   * Positional reads leave the channel position untouched; a read returning 0 or -1 fails, so a
   * file shorter than position plus length throws instead of looping.
   */
  private static byte[] readExact(FileChannel channel, long position, int length) throws IOException {
    require(position >= 0L && length >= 0, "Negative bounded positional read");
    ByteBuffer buffer = ByteBuffer.allocate(length);
    long cursor = position;
    while (buffer.hasRemaining()) {
      int read = channel.read(buffer, cursor);
      require(read > 0, "Artifact ended during bounded positional read");
      cursor = Math.addExact(cursor, read);
    }
    return buffer.array();
  }

  /**
   * Stored as a 4-byte big-endian byte count followed by the UTF-8 bytes, so a:b becomes 00 00 00
   * 03 and then 3 bytes.
   */
  private static void writeText(DataOutputStream out, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    require(bytes.length >= 1 && bytes.length <= MAX_TEXT_UTF8_BYTES, "V7 text is outside its byte budget");
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  /**
   * Rejects malformed UTF-8, any text that does not re-encode to the same bytes, and NUL, CR or
   * LF, before the Binding constructor applies the ID patterns.
   */
  private static String readText(ByteBuffer in) {
    int length = readInt(in, "text length");
    require(length >= 1 && length <= MAX_TEXT_UTF8_BYTES && length <= in.remaining(), "V7 text length is outside bounds");
    byte[] bytes = new byte[length];
    in.get(bytes);
    try {
      String value =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes))
              .toString();
      require(
          Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))
              && value.indexOf(0) < 0
              && value.indexOf('\r') < 0
              && value.indexOf('\n') < 0,
          "V7 text is not canonical UTF-8");
      return value;
    } catch (CharacterCodingException exception) {
      throw new BindingException("V7 text is malformed UTF-8", exception);
    }
  }

  private static void writeDigest(DataOutputStream out, String digest) throws IOException {
    out.write(parseDigest(digest));
  }

  /**
   * Turns 32 raw bytes into 64 lower-case hex characters, the only form the digest validator
   * accepts.
   */
  private static String readDigest(ByteBuffer in) {
    require(in.remaining() >= 32, "V7 digest is truncated");
    byte[] digest = new byte[32];
    in.get(digest);
    return hex(digest);
  }

  private static int readInt(ByteBuffer in, String label) {
    require(in.remaining() >= Integer.BYTES, "V7 " + label + " is truncated");
    return in.getInt();
  }

  private static long readLong(ByteBuffer in, String label) {
    require(in.remaining() >= Long.BYTES, "V7 " + label + " is truncated");
    return in.getLong();
  }

  /**
   * Null, over-long or non-matching values all fail with the same labelled BindingException.
   */
  private static String resourceId(String value, String label) {
    require(
        value != null
            && value.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT_UTF8_BYTES
            && RESOURCE_ID.matcher(value).matches(),
        "V7 " + label + " is not a canonical resource ID");
    return value;
  }

  private static String dtcId(String value, String label) {
    require(
        value != null
            && value.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT_UTF8_BYTES
            && DTC_ID.matcher(value).matches(),
        "V7 " + label + " is not a canonical DTC ID");
    return value;
  }

  /**
   * Null is rejected here too, so record constructors need no separate null checks for digests.
   */
  private static String digest(String value, String label) {
    require(
        value != null && SHA256.matcher(value).matches(),
        "V7 " + label + " root is not a canonical SHA-256 digest");
    return value;
  }

  /**
   * Validates before parsing, so a malformed string fails with BindingException rather than a
   * HexFormat error.
   */
  private static byte[] parseDigest(String digest) {
    return HexFormat.of().parseHex(digest(digest, "encoded"));
  }

  private static byte[] sha256(byte[] bytes) {
    return sha256Digest().digest(bytes);
  }

  private static String hex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }

  /**
   * Returns a fresh MessageDigest per call, since instances hold running state.
   */
  private static MessageDigest sha256Digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("JVM has no SHA-256", exception);
    }
  }

  /**
   * Hashes a fixed label and the key's fields, each string prefixed by its UTF-8 length and each
   * number written at fixed width, so two different field sequences never feed the same byte
   * stream. The 64-hex result names the per-world directory.
   */
  private static String pathDigest(
      AtomicTerracedCityExecutionPlanV5Storage.WorldKey key) {
    MessageDigest digest = sha256Digest();
    put(digest, "dtc-cities:terraced-runtime-binding-path:v7");
    put(digest, key.worldSeed());
    put(digest, key.dimensionId());
    put(digest, key.minimumY());
    put(digest, key.maximumYExclusive());
    put(digest, key.cityId());
    put(digest, key.worldIdentityRootSha256());
    return hex(digest.digest());
  }

  private static void put(MessageDigest digest, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
    digest.update(bytes);
  }

  private static void put(MessageDigest digest, long value) {
    digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
  }

  private static void put(MessageDigest digest, int value) {
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
  }

  /**
   * Puts x in the high 32 bits and z, taken unsigned, in the low 32 bits, so distinct pairs never
   * collide: (1, -1) gives 0x1FFFFFFFF while (-1, 0) gives 0xFFFFFFFF00000000.
   */
  private static long chunkKey(int x, int z) {
    return ((long) x << 32) ^ Integer.toUnsignedLong(z);
  }

  /**
   * Lexical check only: it compares normalised paths and does not resolve links, which
   * requireSafeDirectoryChain checks separately.
   */
  private static Path contained(Path path, Path root, String label) {
    Path normalized = path.toAbsolutePath().normalize();
    require(
        normalized.startsWith(root.toAbsolutePath().normalize()), label + " escapes root");
    return normalized;
  }

  /**
   * Every validation failure in this class surfaces as BindingException.
   */
  private static void require(boolean valid, String message) {
    if (!valid) {
      throw new BindingException(message);
    }
  }
}
