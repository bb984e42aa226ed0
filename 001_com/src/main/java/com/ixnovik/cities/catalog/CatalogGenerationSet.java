package com.ixnovik.cities.catalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Every validated catalog generation of one load, keyed by root digest, with the current one and
 * the SHA-256 of the registry bytes they came from. Receipts are made once per generation, so a
 * receipt taken twice from the same set is the same object.
 */
public final class CatalogGenerationSet {
  private final String registrySha256;
  private final CatalogGenerationDescriptor currentDescriptor;
  private final List<CatalogGenerationDescriptor> descriptors;
  private final Map<String, GenerationReceipt> receipts;

  public CatalogGenerationSet(
      String registrySha256,
      CatalogGenerationDescriptor currentDescriptor,
      List<CatalogGenerationDescriptor> descriptors,
      Map<String, CatalogSnapshot> snapshots,
      Map<String, String> indexSha256,
      Map<String, Map<ResourceLocation, String>> buildingDefinitionSha256) {
    this.registrySha256 = Objects.requireNonNull(registrySha256, "registrySha256");
    this.currentDescriptor = Objects.requireNonNull(currentDescriptor, "currentDescriptor");
    this.descriptors = List.copyOf(descriptors);
    if (!this.descriptors.contains(currentDescriptor)) {
      throw new CatalogLoadException("Current catalog generation is not listed");
    }
    Map<String, GenerationReceipt> byRoot = new LinkedHashMap<>();
    for (CatalogGenerationDescriptor descriptor : this.descriptors) {
      String root = descriptor.rootSha256();
      CatalogSnapshot snapshot = snapshots.get(root);
      String index = indexSha256.get(root);
      Map<ResourceLocation, String> buildings = buildingDefinitionSha256.get(root);
      if (snapshot == null || index == null || buildings == null) {
        throw new CatalogLoadException("Catalog generation was not fully loaded: " + root);
      }
      byRoot.put(root, new GenerationReceipt(
          registrySha256, descriptor, snapshot, index, Map.copyOf(buildings)));
    }
    this.receipts = Collections.unmodifiableMap(byRoot);
  }

  public String registrySha256() {
    return registrySha256;
  }

  public CatalogGenerationDescriptor currentDescriptor() {
    return currentDescriptor;
  }

  public List<CatalogGenerationDescriptor> descriptors() {
    return descriptors;
  }

  /** The snapshot of the generation with this root; throws when no such generation was loaded. */
  public CatalogSnapshot require(String rootSha256) {
    return requireReceipt(rootSha256).snapshot();
  }

  public GenerationReceipt requireReceipt(String rootSha256) {
    GenerationReceipt receipt = receipts.get(rootSha256);
    if (receipt == null) {
      throw new CatalogLoadException("Missing catalog generation: " + rootSha256);
    }
    return receipt;
  }

  /** Proof that one generation was loaded and validated from the registry with this digest. */
  public record GenerationReceipt(
      String registrySha256,
      CatalogGenerationDescriptor descriptor,
      CatalogSnapshot snapshot,
      String indexSha256,
      Map<ResourceLocation, String> buildingDefinitionSha256) {
    public GenerationReceipt {
      Objects.requireNonNull(registrySha256, "registrySha256");
      Objects.requireNonNull(descriptor, "descriptor");
      Objects.requireNonNull(snapshot, "snapshot");
      Objects.requireNonNull(indexSha256, "indexSha256");
      buildingDefinitionSha256 = Map.copyOf(buildingDefinitionSha256);
    }

    /** Returns this receipt's own snapshot when the given one is exactly it. */
    public CatalogSnapshot requireExactSnapshot(CatalogSnapshot candidate) {
      Objects.requireNonNull(candidate, "candidate");
      if (candidate != snapshot && !candidate.equals(snapshot)) {
        throw new IllegalArgumentException(
            "Catalog snapshot is not the exact generation " + descriptor.rootSha256());
      }
      return snapshot;
    }

    /** The indexed SHA-256 of one building definition of this generation. */
    public String requireBuildingDefinitionSha256(ResourceLocation buildingId) {
      String sha256 = buildingDefinitionSha256.get(Objects.requireNonNull(buildingId, "buildingId"));
      if (sha256 == null) {
        throw new IllegalArgumentException(
            "Catalog generation " + descriptor.rootSha256() + " has no building " + buildingId);
      }
      return sha256;
    }
  }
}
