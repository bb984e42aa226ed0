package com.ixnovik.cities.catalog;

/** Registry a catalog reference is checked against. */
public enum CatalogRegistryType {
  BLOCK,
  BLOCK_ENTITY,
  ENTITY,
  ITEM,
  LOOT_TABLE
}
