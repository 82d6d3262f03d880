package com.google.firebase.libraryinfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Maintains a set of currently registered libraries.
 *
 */
public class LibraryRegistry {

  /**
   * Volatile so the double-checked lock in getInstance publishes only a fully constructed
   * instance.
   */
  private static volatile LibraryRegistry instance = null;

  private final Set<LibraryVersion> libraries = new HashSet<>();

  LibraryRegistry() {}

  public static LibraryRegistry getInstance() {
    // The unlocked first check skips synchronization once the instance exists.
    if (instance == null) {
      synchronized (LibraryRegistry.class) {
        if (instance == null) {
          instance = new LibraryRegistry();
        }
      }
    }
    return instance;
  }

  /** Returns an unmodifiable view of the registered libraries set. */
  Set<LibraryVersion> getLibraries() {
    synchronized (libraries) {
      return Collections.unmodifiableSet(libraries);
    }
  }
}
