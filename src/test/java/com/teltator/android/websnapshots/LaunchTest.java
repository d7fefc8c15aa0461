/*
 * Checks what a launch shows. The first main launch opens the welcome tab with the action bar
 * hidden, and the second opens the snapshots tab. Shared text opens the browse tab, a
 * print-service broadcast can show an error toast, and start trims the snapshots folder.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.web.snapshot.WebSnapshotActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /**
   * Shared by the other tests: it takes the activity through create, start and resume, then runs
   * the work the activity posted to the main looper.
   */
  static TabbedActivityConcrete launch(Intent intent) {
    TabbedActivityConcrete activity =
        Robolectric.buildActivity(TabbedActivityConcrete.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void mainOpensWelcomeFirstThenSnapshots() {
    TabbedActivityConcrete first = launch(new Intent(Intent.ACTION_MAIN));
    assertEquals(2, first.pager.getCurrentItem());
    assertFalse(first.getSupportActionBar().isShowing());
    // The second launch within the same test goes straight to the snapshots tab, with the action
    // bar shown.
    TabbedActivityConcrete second = launch(new Intent(Intent.ACTION_MAIN));
    assertEquals(0, second.pager.getCurrentItem());
    assertTrue(second.getSupportActionBar().isShowing());
  }

  @Test
  public void sendOpensBrowseTabAndTabsToggleTheActionBar() {
    TabbedActivityConcrete activity = launch(new Intent(Intent.ACTION_SEND)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/r?to=https://example.org/"));
    assertEquals(1, activity.pager.getCurrentItem());
    WebSnapshotActivity.BaseFragment browse = (WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(1);
    // The shared text is loaded exactly as sent; the address inside its query is not taken out.
    assertEquals("http://example.com/r?to=https://example.org/", shadowOf(browse.webView).getLastLoadedUrl());
    activity.pager.setCurrentItem(2);
    assertFalse(activity.getSupportActionBar().isShowing());
    activity.pager.setCurrentItem(0);
    assertTrue(activity.getSupportActionBar().isShowing());

    // a page that starts loading after its tab was detached is ignored
    activity.getSupportFragmentManager().beginTransaction().remove(browse).commitNow();
    // The test passes if this call throws nothing.
    browse.pageClient.onPageStarted(browse.webView, "https://example.org/", null);
  }

  @Test
  public void printServiceErrorShowsToast() {
    TabbedActivityConcrete activity = launch(new Intent(Intent.ACTION_MAIN));
    // The broadcast carries a message number for the UI handler in "handlerWhat"; this one leads
    // to the error toast.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("update_from_print_service").putExtra("handlerWhat", 31));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void startCutsSnapshotsFolderTo256Files() throws Exception {
    File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    for (int i = 0; i < 300; i++) {
      new File(dir, String.format("%03d.pdf", i)).createNewFile();
    }
    launch(new Intent(Intent.ACTION_MAIN));
    // The 300 files become 256, so 44 are removed: the first 44 by name, 000 to 043, while 044
    // stays.
    assertEquals(256, dir.listFiles().length);
    assertFalse(new File(dir, "043.pdf").exists());
    assertTrue(new File(dir, "044.pdf").exists());
  }
}
