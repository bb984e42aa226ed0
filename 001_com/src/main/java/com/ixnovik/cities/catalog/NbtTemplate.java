/*
 * Base for the compressed structure templates. It copies the size list and payload bytes on
 * construction and clones the payload on every read, so an instance never changes afterwards.
 * Equality and hashing cover every field, payload contents included, and require the same concrete
 * subclass. As a result, a building template never equals a road template with identical data.
 */
package com.ixnovik.cities.catalog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Compressed Minecraft structure NBT owned by one building or road catalog entry. */
public abstract sealed class NbtTemplate
    permits BuildingNbtTemplate, RoadNbtTemplate {

  private final ResourceLocation id;
  private final CatalogOwner owner;
  private final ResourceLocation resource;
  private final String sha256;
  /**
   * Stored without a range check; any int is accepted.
   */
  private final int dataVersion;
  private final List<Integer> size;
  private final byte[] compressedPayload;

  protected NbtTemplate(
      ResourceLocation id,
      CatalogOwner owner,
      ResourceLocation resource,
      String sha256,
      int dataVersion,
      List<Integer> size,
      byte[] compressedPayload) {
    this.id = Objects.requireNonNull(id, "id");
    this.owner = Objects.requireNonNull(owner, "owner");
    this.resource = Objects.requireNonNull(resource, "resource");
    this.sha256 = Objects.requireNonNull(sha256, "sha256");
    this.dataVersion = dataVersion;
    this.size = List.copyOf(size);
    // Cloned so the caller can reuse its array; a null payload throws NullPointerException here.
    this.compressedPayload = compressedPayload.clone();
  }

  public ResourceLocation id() {
    return id;
  }

  public CatalogOwner owner() {
    return owner;
  }

  public ResourceLocation resource() {
    return resource;
  }

  public String sha256() {
    return sha256;
  }

  public int dataVersion() {
    return dataVersion;
  }

  public List<Integer> size() {
    return size;
  }

  /**
   * Returns a fresh copy on each call, which costs one array copy per read.
   */
  public byte[] compressedPayload() {
    return compressedPayload.clone();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Comparing with getClass rather than instanceof keeps equals symmetric across the two
    // subclasses.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    NbtTemplate that = (NbtTemplate) other;
    return dataVersion == that.dataVersion
        && id.equals(that.id)
        && owner.equals(that.owner)
        && resource.equals(that.resource)
        && sha256.equals(that.sha256)
        && size.equals(that.size)
        && Arrays.equals(compressedPayload, that.compressedPayload);
  }

  @Override
  public int hashCode() {
    // The payload hash is added separately because Objects.hash would hash the array by identity,
    // not by contents.
    return 31 * Objects.hash(id, owner, resource, sha256, dataVersion, size)
        + Arrays.hashCode(compressedPayload);
  }
}
