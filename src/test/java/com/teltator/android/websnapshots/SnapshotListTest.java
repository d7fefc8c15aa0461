/*
 * Checks the snapshots tab: how its page lists files, viewing and sharing the selected file,
 * renaming through the dialog, and deleting the selection. The browse tab's new-address dialog is
 * checked too. Each test launches the activity itself, after creating any files that should be
 * listed at start.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import app.web.snapshot.SnapshotLibrary;
import app.web.snapshot.WebSnapshotActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnapshotListTest {

  /**
   * This is the snapshots folder; both file names share one prefix form, and the list shows only
   * the part after it.
   */
  File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
  File news = new File(dir, "03.14_09.26.53_news.pdf");
  File blog = new File(dir, "03.15_10.00.00_blog.pdf");
  TabbedActivityConcrete activity;
  WebSnapshotActivity.BaseFragment list;

  /**
   * Switches to the snapshots tab and idles, so its page is loaded before the fragment is read.
   */
  void launchOnList() throws Exception {
    activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    activity.pager.setCurrentItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    list = (WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(0);
  }

  String listPage() {
    return shadowOf(list.webView).getLastLoadDataWithBaseURL().data;
  }

  /**
   * Idles so the dialog is shown, types into its EditText and presses OK, then idles again so the
   * result is applied.
   */
  static void answer(String text) {
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listShowsFilesInOrderOrTheEmptyNote() throws Exception {
    launchOnList();
    // With no files, the page shows the empty note.
    assertTrue(listPage().contains("No files found"));
    news.createNewFile();
    blog.createNewFile();
    new File(dir, "notes.pdf").createNewFile();
    // Files made after launch show only once the refresh menu item is used.
    shadowOf(activity).clickMenuItem(R.id.action_refresh);
    String page = listPage();
    // Blog, with the later prefix, comes before news, and notes.pdf, with no prefix, comes last
    // and is shown with its extension.
    assertTrue(page.indexOf(">blog<") < page.indexOf(">news<"));
    assertTrue(page.indexOf(">news<") < page.indexOf(">notes.pdf<"));
    // Each entry's checkbox reports its absolute path and checked state back to the bridge.
    assertTrue(page.contains("jsFileClicked('" + blog.getAbsolutePath() + "', this.checked)"));
  }

  @Test
  public void viewAndShareTheSelectedFile() throws Exception {
    blog.createNewFile();
    launchOnList();
    list.jsBridge.jsFileClicked(blog.getAbsolutePath(), true);
    shadowOf(activity).clickMenuItem(R.id.action_view);
    shadowOf(Looper.getMainLooper()).idle();
    // With no app able to view PDFs, the view item only shows the no-pdf toast.
    assertEquals(activity.getString(R.string.no_pdf), ShadowToast.getTextOfLatestToast());

    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
    pdfs.addCategory(Intent.CATEGORY_DEFAULT);
    pdfs.addDataType("application/pdf");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
    // Files are offered through the app's file provider, as content URIs made of snapshots/ and
    // the file name, not as file paths.
    Uri uri = Uri.parse("content://com.teltator.android.websnapshots.fileprovider/snapshots/" + blog.getName());
    list.jsBridge.jsFileClicked(blog.getAbsolutePath(), true);
    shadowOf(activity).clickMenuItem(R.id.action_view);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(uri, view.getData());

    // The file is selected again before each menu action.
    list.jsBridge.jsFileClicked(blog.getAbsolutePath(), true);
    shadowOf(activity).clickMenuItem(R.id.action_share);
    // Share starts a chooser, and the share intent it wraps carries the PDF type and the file's
    // URI as its stream.
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/pdf", share.getType());
    assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void renameThroughTheDialogAndDeleteTheSelection() throws Exception {
    news.createNewFile();
    blog.createNewFile();
    launchOnList();
    list.jsBridge.jsFileClicked(blog.getAbsolutePath(), true);
    shadowOf(activity).clickMenuItem(R.id.action_rename);
    answer("my travel");
    assertFalse(blog.exists());
    // The rename keeps the prefix and replaces only the name part.
    File renamed = new File(dir, "03.15_10.00.00_my travel.pdf");
    assertTrue(renamed.exists());
    assertTrue(listPage().contains(">my travel<"));

    list.jsBridge.jsFileClicked(renamed.getAbsolutePath(), true);
    list.jsBridge.jsFileClicked(news.getAbsolutePath(), true);
    shadowOf(activity).clickMenuItem(R.id.action_delete);
    // Deleting both selected files empties the folder and brings back the empty note.
    assertEquals(0, dir.listFiles().length);
    assertTrue(listPage().contains("No files found"));

    news.createNewFile();
    SnapshotLibrary.SnapshotFile entry = new SnapshotLibrary.SnapshotFile(news);
    entry.rename("first");
    // A second rename replaces the first name instead of adding to it.
    entry.rename("second");
    assertTrue(new File(dir, "03.14_09.26.53_second.pdf").exists());
  }

  @Test
  public void newAddressDialogLoadsAValidAddressOnly() throws Exception {
    launchOnList();
    activity.pager.setCurrentItem(1);
    WebSnapshotActivity.SnapshotFragment browse = (WebSnapshotActivity.SnapshotFragment) activity.fragments.getFragment(1);
    browse.jsBridge.jsNewUrl();
    // An empty answer loads nothing and leaves no pending address.
    answer("");
    assertNull(browse.pendingUrl);
    assertNull(shadowOf(browse.webView).getLastLoadedUrl());
    browse.jsBridge.jsNewUrl();
    answer("example.org");
    // A bare host gets https and a trailing slash.
    assertEquals("https://example.org/", shadowOf(browse.webView).getLastLoadedUrl());
  }
}
