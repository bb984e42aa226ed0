package com.ixnovik.cities.city.v5.runtime;

/** One positioned item with its type, id and facing. */
record SewerWriterItem(int x, int z, int k, char type, String id, String facing) {}
