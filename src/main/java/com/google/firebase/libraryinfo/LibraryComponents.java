package com.google.firebase.libraryinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryComponents {

  /**
   * Returns a library component for the given library name and version. This creates a {@link
   * LibraryVersion} instance from them.
   *
   * @param name is the library name.
   * @param version is the library version.
   * @return configured library component.
   */
  public static Component<?> componentFor(String name, String version) {
    // The version is fixed when this is called. This contributes one LibraryVersion to the set
    // that LibraryInfoProvider collects.
    return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
  }

  /**
   * Returns a library component for the given library name that will use the provided {@link
   * Extractor} to get a version from a {@link Context} instance.
   *
   * @param name is the library name.
   * @param fromContext is an extractor that knows how to load version from an Android context.
   * @return configured library component.
   */
  public static Component<?> componentWithContext(String name, Extractor<Context> fromContext) {
    // The version is computed only when the container creates this component. That needs a Context
    // from the container, which is passed to the extractor. The extractor's returned string
    // becomes the version as is.
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(container -> LibraryVersion.create(
            name, fromContext.extract(container.get(Context.class))))
        .build();
  }

  /**
   * An interface for extractors that can obtain a library version from some context.
   *
   * @param <TContext> is the type of context.
   */
  public interface Extractor<TContext> {
    /**
     * Attempts to extract a library version from context.
     *
     * @param context is the context to probe from.
     * @return a version string.
     */
    String extract(TContext context);
  }
}
