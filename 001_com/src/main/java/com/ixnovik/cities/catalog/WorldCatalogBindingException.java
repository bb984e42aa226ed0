/*
 * Unchecked exception for failures in binding a world to its catalog pin, with or without a cause;
 * catching IllegalStateException also catches it.
 */
package com.ixnovik.cities.catalog;

public final class WorldCatalogBindingException extends IllegalStateException {
  public WorldCatalogBindingException(String message) {
    super(message);
  }

  public WorldCatalogBindingException(String message, Throwable cause) {
    super(message, cause);
  }
}
