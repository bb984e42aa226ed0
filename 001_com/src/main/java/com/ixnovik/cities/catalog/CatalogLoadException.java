package com.ixnovik.cities.catalog;

/** Every catalog load or validation failure; the reload fails with its message. */
public final class CatalogLoadException extends RuntimeException {
  public CatalogLoadException(String message) {
    super(message);
  }

  public CatalogLoadException(String message, Throwable cause) {
    super(message, cause);
  }
}
