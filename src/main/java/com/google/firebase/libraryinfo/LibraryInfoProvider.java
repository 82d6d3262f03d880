/*
 * Builds one space-separated "name/version" string from two sources of library versions: the ones
 * contributed to the component container and the ones held by the shared LibraryRegistry. The
 * container's set is formatted once, in the constructor, and the result is kept in libraryList.
 * The registry is read again on every getLibraryInfo call, so libraries added to it after
 * construction still appear.
 */
package com.google.firebase.libraryinfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Contains a formatted list of all libraries registered.
 */
public class LibraryInfoProvider implements LibraryInfo {

  private final String libraryList;
  private final LibraryRegistry registry;

  LibraryInfoProvider(Set<LibraryVersion> libraries, LibraryRegistry registry) {
    this.libraryList = formatLibraries(libraries);
    this.registry = registry;
  }

  public static Component<LibraryInfo> component() {
    return Component.builder(LibraryInfo.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> new LibraryInfoProvider(
            container.setOf(LibraryVersion.class), LibraryRegistry.getInstance()))
        .build();
  }

  /**
   * Joins each entry as name, slash, version, with one space between entries; for example {a/1,
   * b/2} gives "a/1 b/2". Order follows the set's iteration order, and an empty set gives an empty
   * string.
   */
  private static String formatLibraries(Set<LibraryVersion> libraries) {
    StringBuilder consolidatedLibraries = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraries.iterator();

    while (iterator.hasNext()) {
      LibraryVersion library = iterator.next();
      consolidatedLibraries.append(library.getLibraryName());
      consolidatedLibraries.append('/');
      consolidatedLibraries.append(library.getVersion());
      if (iterator.hasNext()) {
        consolidatedLibraries.append(' ');
      }
    }

    return consolidatedLibraries.toString();
  }

  @Override
  public String getLibraryInfo() {
    // The separating space is added only when the registry has entries, so an empty registry adds
    // nothing after the container list.
    if (registry.getLibraries().isEmpty()) {
      return libraryList;
    } else {
      return libraryList + " " + formatLibraries(registry.getLibraries());
    }
  }
}
