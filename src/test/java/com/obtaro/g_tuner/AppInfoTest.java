package com.obtaro.g_tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void everyRowOpensWhatItsContentNames() throws Exception {
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.aboutList);
        shadowOf(list).populateItems();
        String version = activity.getString(R.string.label_version) + " "
                + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        // Version and copyright: plain text in a dialog.
        for (int row : new int[] {0, 4}) {
            shadowOf(list).performItemClick(row);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class,
                    row == 0 ? activity.getString(R.string.app_name) + " " + version
                            : activity.getString(R.string.info_content_copyright)));
            dialog.dismiss();
            ShadowLooper.idleMainLooper();
        }

        // Change log: a page shipped with the app, in a WebView.
        shadowOf(list).performItemClick(1);
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
        String page = activity.getString(R.string.about_changelog_content);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(Uri.parse(page).getLastPathSegment())) {
            assertTrue(in.read() >= 0);
        }

        // Licence and privacy policy: web links.
        for (int row : new int[] {2, 3}) {
            shadowOf(list).performItemClick(row);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith("http"));
        }

        // Contact: a mail with its subject, or the 'no mailer' dialog when nothing handles it.
        shadowOf(list).performItemClick(5);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.about_contact_content), mail.getDataString());
        assertEquals(activity.getString(R.string.info_subject_contact, activity.getString(R.string.app_name)),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(5);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.dialog_message_mailerNotFound)));
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                T found = find(((ViewGroup) view).getChildAt(n), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
