/*
 * Persists the world catalog pin through the server's saved-data storage, then checks it by
 * reading the file back directly from disk. The pin file sits under the world data path and is
 * named from the pin id's namespace and path. storeAndFlush writes only when no file exists yet,
 * and it saves synchronously. load returns the disk copy only when it equals the copy held in
 * saved-data storage. Reads refuse anything but a regular file within the size limit, and any read
 * or parse failure gives empty rather than an exception.
 */
package com.ixnovik.cities.catalog;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/** Saved-data persistence of the world catalog pin, read back from a size-bounded file. */
final class SavedDataWorldCatalogPinStorage implements WorldCatalogPinStorage {
  /**
   * 64 KiB, used both as the file-size cap in inspect and as the NBT accounter budget while
   * decoding.
   */
  private static final long PIN_NBT_LIMIT_BYTES = 64L * 1024L;

  private final MinecraftServer server;
  private final Path path;

  SavedDataWorldCatalogPinStorage(MinecraftServer server) {
    this.server = Objects.requireNonNull(server, "server");
    this.path = pinPath(server);
  }

  /**
   * Example: a pin id with namespace a and path b resolves to a/b.dat under the data path.
   */
  static Path pinPath(MinecraftServer server) {
    return Port211.dataPath(server)
        .resolve(WorldCatalogPin.ID.getNamespace())
        .resolve(WorldCatalogPin.ID.getPath() + ".dat");
  }

  /**
   * Symbolic links are not followed, so a link reports INVALID even when its target is a small
   * regular file. A failed size check also reports INVALID.
   */
  static PathState inspect(Path path) {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      return PathState.MISSING;
    }
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      return PathState.INVALID;
    }
    try {
      if (Files.size(path) > PIN_NBT_LIMIT_BYTES) {
        return PathState.INVALID;
      }
    } catch (IOException exception) {
      return PathState.INVALID;
    }
    return PathState.REGULAR_FILE;
  }

  @Override
  public PathState inspectPath() {
    return inspect(this.path);
  }

  @Override
  public Optional<WorldCatalogPin> load() {
    // Reading the disk first means an absent or unreadable file gives empty without consulting
    // saved-data storage.
    Optional<WorldCatalogPin> diskPin = readBack();
    if (diskPin.isEmpty()) {
      return Optional.empty();
    }
    WorldCatalogPin runtimePin =
        SrvPort.storage(server).get(WorldCatalogPin.TYPE.factory(), WorldCatalogPin.TYPE.name());
    // A disk pin that differs from the saved-data value is treated as absent.
    return diskPin.filter(pin -> pin.equals(runtimePin));
  }

  @Override
  public void storeAndFlush(WorldCatalogPin pin) {
    // Writes only on first persistence: any existing path entry, valid or not, makes this throw.
    if (inspectPath() != PathState.MISSING) {
      throw new WorldCatalogBindingException(
          "World catalog pin path changed before initial persistence: " + path);
    }
    // Set before saving so the synchronous save includes it; a save failure is rewrapped as a
    // binding exception.
    SrvPort.set(SrvPort.storage(server), WorldCatalogPin.TYPE, pin);
    try {
      SrvPort.saveAndJoin(SrvPort.storage(server));
    } catch (RuntimeException exception) {
      throw new WorldCatalogBindingException(
          "Could not synchronously save world catalog pin", exception);
    }
  }

  @Override
  public Optional<WorldCatalogPin> readBack() {
    return readBounded(path);
  }

  /**
   * Returns empty for a missing, invalid or oversized file, for a file that changed during the
   * read, or for an envelope without a data tag. It also returns empty on any I/O or runtime
   * failure, codec errors included.
   */
  static Optional<WorldCatalogPin> readBounded(Path path) {
    if (inspect(path) != PathState.REGULAR_FILE) {
      return Optional.empty();
    }
    try {
      // Attributes taken before and after the read detect a file that was replaced or rewritten
      // mid-read.
      BasicFileAttributes before = Files.readAttributes(
          path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      CompoundTag envelope;
      try (InputStream in = Files.newInputStream(
          path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
        // Bound the NBT read so an oversized payload is rejected.
        envelope = NbtIo.readCompressed(in, NbtAccounter.create(PIN_NBT_LIMIT_BYTES));
      }
      BasicFileAttributes after = Files.readAttributes(
          path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      if (!sameFile(before, after)) {
        return Optional.empty();
      }
      // The pin is decoded only from the envelope's data tag.
      Tag data = envelope.get("data");
      if (data == null) {
        return Optional.empty();
      }
      return WorldCatalogPin.CODEC.parse(NbtOps.INSTANCE, data).result();
    } catch (IOException | RuntimeException exception) {
      return Optional.empty();
    }
  }

  /**
   * Counts as the same file when both are regular files with equal size, modification time and
   * file key. A null file key on both sides counts as equal under Objects.equals.
   */
  private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
    return before.isRegularFile()
        && after.isRegularFile()
        && before.size() == after.size()
        && before.lastModifiedTime().equals(after.lastModifiedTime())
        && Objects.equals(before.fileKey(), after.fileKey());
  }
}
