package com.google.firebase.libraryinfo;

/**
 * A library's name and version, equal by value, so one library counts once in a set.
 */
final class LibraryVersion {

  private final String libraryName;
  private final String version;

  private LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  static LibraryVersion create(String name, String version) {
    return new LibraryVersion(name, version);
  }

  String getLibraryName() {
    return libraryName;
  }

  String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryVersion)) {
      return false;
    }
    LibraryVersion other = (LibraryVersion) o;
    return libraryName.equals(other.libraryName) && version.equals(other.version);
  }

  @Override
  public int hashCode() {
    return libraryName.hashCode() * 31 + version.hashCode();
  }
}
