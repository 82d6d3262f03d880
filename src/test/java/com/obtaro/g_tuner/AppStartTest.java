package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheTunerPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.noteIndicator));
        assertNotNull(activity.findViewById(R.id.stringStateIndicator));
        assertNotNull(activity.findViewById(R.id.fragmentedPointerView));
    }

    @Test
    public void everyOtherScreenOpens() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(SettingActivity.class,
                AppInfoActivity.class, PurchaseActivity.class, TuningManagerActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void tuningEditorOpensWithAnEditRequest() {
        TuningManagerActivity parent = Robolectric.buildActivity(TuningManagerActivity.class).setup().get();
        TuningEditActivity.newEditRequest(TuningRegistry.DEFAULT_TUNING.name).startForResult(parent, 1);
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(TuningEditActivity.class.getName(), intent.getComponent().getClassName());
        TuningEditActivity editor = Robolectric.buildActivity(TuningEditActivity.class, intent).setup().get();
        assertFalse(editor.isFinishing());
        assertNotNull(editor.findViewById(R.id.noteArrangementEditor));
    }
}
