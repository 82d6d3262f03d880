/*
 * Shows an about screen as a list of six entries, each holding a title, a summary and a content
 * string. Tapping an entry passes its content to handleLink, which picks an action from the scheme
 * prefix: file links open in a WebView dialog, http(s) links go to an external viewer, mailto
 * links open a mail composer, and anything else is shown as text. The dialog field tracks at most
 * one dialog shown through showDialog; it is cleared when that dialog is dismissed and when the
 * activity stops.
 */
package com.obtaro.g_tuner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AppInfoActivity extends AppCompatActivity {

  /**
   * Pair used only to build the maps that back the list adapter.
   */
  private static class KeyValue {
    String key;
    String value;

    KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * Dialog currently shown through showDialog, or null when none is; showDialog opens a new dialog
   * only while this is null.
   */
  private Dialog dialog = null;

  /**
   * Clearing the field is what lets showDialog accept the next dialog; this runs from the dismiss
   * listener and from onStop.
   */
  private void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  private TextView createTextViewFromResource(int resourceId) {
    return createTextView(getString(resourceId));
  }

  @SuppressLint("InflateParams")
  private TextView createTextView(CharSequence text) {
    TextView textView = new AppCompatTextView(this);
    // Sets text size from smallTextSize in raw pixels, and uses the mediumTextSize dimension as
    // the padding on all four sides.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smallTextSize));
    final int padding = getResources().getDimensionPixelSize(R.dimen.mediumTextSize);
    textView.setPadding(padding, padding, padding, padding);
    textView.setLineSpacing(0.0f, 1.3f);
    textView.setText(text);
    return textView;
  }

  private KeyValue createKeyValue(String key, String value) {
    return new KeyValue(key, value);
  }

  /**
   * On a failed package lookup this returns a fixed message, without the version label.
   */
  private String getVersionText() {
    PackageManager pm = getPackageManager();
    PackageInfo pi;
    try {
      pi = pm.getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException ne) {
      return "Cannot get the package info";
    }
    return getString(R.string.label_version) + " " + pi.versionName;
  }

  private void populateAboutList() {
    List<HashMap<String, String>> listData = new ArrayList<>();
    // The content of this entry repeats getVersionText, so tapping it shows the app name followed
    // by the labelled version.
    listData.add(createEntry(
            getString(R.string.info_title_appVersionInfo),
            getVersionText(),
            getString(R.string.app_name) + " " + getVersionText()));
    listData.add(createEntry(
            getString(R.string.info_title_changeLog),
            getString(R.string.info_instruction_changeLog),
            getString(R.string.about_changelog_content)));
    listData.add(createEntry(
            getString(R.string.info_title_license, getString(R.string.app_name)),
            getString(R.string.info_instruction_license),
            getString(R.string.about_license_content)));
    listData.add(createEntry(
            getString(R.string.info_title_privacyPolicy),
            getString(R.string.info_instruction_privacyPolicy),
            getString(R.string.about_privacy_policy_content)));
    listData.add(createEntry(
            getString(R.string.info_title_copyright),
            getString(R.string.about_copyright_summary),
            getString(R.string.info_content_copyright)));
    listData.add(createEntry(
            getString(R.string.info_title_contact),
            getString(R.string.about_contact_summary),
            getString(R.string.about_contact_content)));

    // Binds only the title and summary keys to the two row views; the content key is never
    // displayed and is read only by the click listener.
    SimpleAdapter adapter = new SimpleAdapter(
            this, listData, R.layout.item_app_info,
            new String[]{"title", "summary"},
            new int[]{android.R.id.text1, android.R.id.text2}
    );
    ListView listView = findViewById(R.id.aboutList);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because every adapter item is a map built by createEntry.
        HashMap<String, String> data = (HashMap<String, String>)parent.getItemAtPosition(position);
        String content = data.get("content");
        if (content != null)
          handleLink(data.get("title"), content);
      }
    });
  }

  /**
   * Produces a map with exactly the keys title, summary and content, which the adapter and the
   * click listener read.
   */
  private HashMap<String, String> createEntry(String title, String summary, String content) {
    KeyValue[] kv = new KeyValue[] {
            createKeyValue("title", title),
            createKeyValue("summary", summary),
            createKeyValue("content", content)};
    return toMap(kv);
  }

  private HashMap<String, String> toMap(KeyValue[] keyValues) {
    HashMap<String, String> map = new HashMap<>();
    for (KeyValue kv : keyValues) {
      map.put(kv.key, kv.value);
    }
    return map;
  }

  private void handleLink(String title, String link) {
    // This local shadows the field; only showDialog assigns the field.
    Dialog dialog;
    AlertDialog.Builder builder;
    // The scheme prefix picks the action. Only the link and mailto failure branches and the
    // plain-text branch reach showDialog at the end.
    if (link.startsWith("file:")) {
      showWebPage(link);
      return;
    } else if (link.startsWith("http:") || link.startsWith("https:")) {
      // startActivity throws ActivityNotFoundException when no installed app handles the intent.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return;
      } catch (ActivityNotFoundException ex) {
        // With no app to open it, the link is shown as text.
        dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_app_info)
                .setTitle(title)
                .setView(createTextView(link))
                .setPositiveButton(R.string.close, null).create();
      }
    } else if (link.startsWith("mailto:")) {
      try {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(link));
        // The mail subject is a formatted string that includes the app name.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_subject_contact, getString(R.string.app_name)));
        startActivity(intent);
        return;
      } catch (ActivityNotFoundException ex) {
        builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert)
                .setTitle(R.string.dialog_title_mailerNotfound)
                .setView(createTextViewFromResource(R.string.dialog_message_mailerNotFound));
        dialog = builder.setPositiveButton(R.string.ok, null).create();
      }
    } else {
      builder = new AlertDialog.Builder(this)
              .setIcon(R.drawable.ic_app_info)
              .setTitle(title)
              .setView(createTextView(link));
      dialog = builder.setPositiveButton(R.string.close, null).create();
    }
    // If a tracked dialog is already showing, showDialog ignores this new one.
    showDialog(dialog);
  }

  private void enableHomeUp() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Shows the dialog only when none is tracked, then registers a dismiss listener that clears the
   * field, so later dialogs can be shown.
   */
  private void showDialog(Dialog dialog) {
    if (this.dialog == null) {
      this.dialog = dialog;
      this.dialog.show();
      this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          dismissDialog();
        }
      });
    }
  }

  /**
   * This dialog comes from builder.show() and is never stored in the field, so onStop does not
   * dismiss it and it does not stop showDialog from opening another.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void showWebPage(String url) {
    WebView webView = new WebView(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(webView)
            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
    // JavaScript is enabled before loadUrl, so scripts on the loaded page run.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);
    builder.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    // setContentView must run before populateAboutList, because that method looks up the list view
    // by id.
    enableHomeUp();
    populateAboutList();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's home (up) button finishes this activity; other items fall through to the
    // superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStop() {
    // Dismisses the tracked dialog and clears the field so the dialog does not stay showing after
    // the activity stops.
    dismissDialog();
    super.onStop();
  }
}
