package com.google.firebase.libraryinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryInfoProviderTest {

  @Test
  public void runtimeListsEveryRegisteredLibrary() {
    Context context = RuntimeEnvironment.getApplication();
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        Component.of(context, Context.class),
        LibraryComponents.componentFor("fixed", "1.0"),
        LibraryComponents.componentFor("fixed", "1.0"),
        LibraryComponents.componentWithContext("app", c -> c.getPackageName()),
        LibraryInfoProvider.component());

    String info = ((LibraryInfo) runtime.get(LibraryInfo.class)).getLibraryInfo();

    List<String> entries = Arrays.asList(info.split(" "));
    assertEquals(2, entries.size());
    assertTrue(entries.contains("fixed/1.0"));
    assertTrue(entries.contains("app/com.obtaro.g_tuner"));
  }
}
