package de.quavero.settlements.runtime.economy;

import java.util.List;

/** One trader catalog file: its currency rules, stock diversity limits and entries. */
public record TraderCatalogDocument(
        int schemaVersion,
        String currency,
        boolean currencyExclusive,
        String currencyFallback,
        int minimumNamespacesPerStock,
        double maximumNamespaceShare,
        List<TraderCatalogEntry> entries) {}
