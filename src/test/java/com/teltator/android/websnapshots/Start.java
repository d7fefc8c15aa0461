package com.teltator.android.websnapshots;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.web.snapshot.WebSnapshotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, as the launcher does (README: mvn -Dtest=Start),
 * and prints the tab shown and the start of the page that tab loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void launch() {
    TabbedActivityConcrete activity = Robolectric.buildActivity(TabbedActivityConcrete.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    int tab = activity.pager.getCurrentItem();
    WebView page = ((WebSnapshotActivity.BaseFragment)
        activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)).webView;
    String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
    System.out.println("Tab shown: " + tab + " " + activity.tabsAdapter.getPageTitle(tab)
        + "\nPage loaded:\n" + html.substring(0, Math.min(600, html.length())));
  }
}
