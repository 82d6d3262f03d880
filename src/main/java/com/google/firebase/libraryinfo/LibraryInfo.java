package com.google.firebase.libraryinfo;

/**
 * Provides the list of registered libraries.
 */
public interface LibraryInfo {

  /**
   * Returns the libraries as "name/version" entries separated by spaces.
   */
  String getLibraryInfo();
}
