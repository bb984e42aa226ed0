/*
 * Defines the three binding kinds as a closed enum with no behaviour.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

/**
 * Declaration order sets each constant's ordinal() and compareTo() order.
 */
public enum StructureEnumerationBindingKind { RAW_SUBMISSION, SINGLE_CHUNK, CHUNK_SET }
