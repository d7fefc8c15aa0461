/*
 * Checks the pages the tabs load as data: their placeholders are filled, and an installed browser
 * is offered by its label and can be launched. Settings set through the bridge are stored, and
 * unknown setting names are dropped. A loaded address is forced to https, and setting the page
 * switches tabs.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.text.SpannableString;

import app.web.snapshot.WebSnapshotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

  static String page(WebSnapshotActivity activity, int tab) {
    WebSnapshotActivity.BaseFragment fragment = (WebSnapshotActivity.BaseFragment) activity
        .getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    return shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data;
  }

  static WebSnapshotActivity.BaseFragment.JsBridge bridge(WebSnapshotActivity activity) {
    // This is the browse tab's bridge; the tests call it as the page's scripts would.
    return ((WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(1)).jsBridge;
  }

  @Test
  public void pagesAreLoadedWithTheirPlaceholdersFilledAndBrowserLinksLaunch() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // A browser activity is registered with the package manager so that it can be resolved.
    ActivityInfo browser = new ActivityInfo();
    browser.packageName = "org.example.browser";
    browser.name = "org.example.browser.Main";
    browser.labelRes = 1;
    shadowOf(pm).addOrUpdateActivity(browser);
    // the browser's label is a styled resource holding a "$"
    ShadowPackageManager.resources.put(browser.packageName, new Resources(RuntimeEnvironment.getApplication().getAssets(), null, null) {
      @Override
      public CharSequence getText(int id) {
        return new SpannableString("Example $Browser");
      }
    });
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    // Both filters are registered on the same component, and the test then expects that component
    // to be offered and launched.
    web.addDataType("text/html");
    ComponentName component = new ComponentName(browser.packageName, browser.name);
    shadowOf(pm).addIntentFilterForActivity(component, web);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(pm).addIntentFilterForActivity(component, launcher);

    TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    String welcome = page(activity, 2);
    // Tab 2 is the welcome page, and it links to the snapshots tab through page 0.
    assertTrue(welcome.contains("android.jsSetPage(0)"));
    assertTrue(welcome.contains("android.jsLaunchBrowser(\"Example $Browser\")"));
    String browse = page(activity, 1);
    assertTrue(browse.contains("android.jsSet(\"allowScripts\", this.checked)"));
    assertTrue(browse.contains("android.jsSet(\"useWatermark\", this.checked)"));
    assertTrue(browse.contains("android.jsLaunchBrowser(\"Example $Browser\")"));
    String about = page(activity, 3);
    assertTrue(about.contains("Version 1.0"));
    assertTrue(about.contains("android.jsUpgradeClicked()"));
    // The test takes "##" as the mark of a placeholder that was not filled.
    assertFalse((welcome + browse + about).contains("##"));

    bridge(activity).jsLaunchBrowser("Example $Browser");
    assertEquals(component, shadowOf(activity).getNextStartedActivity().getComponent());
    // An unknown label starts nothing and shows the no-browser toast once the looper runs.
    bridge(activity).jsLaunchBrowser("Unknown Browser");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void settingsAreKeptAndUnknownNamesIgnored() {
    TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    bridge(activity).jsSet("useWatermark", false);
    // An unknown name is neither stored nor an error, and allowScripts, never set here, reads
    // true.
    bridge(activity).jsSet("noSuchSetting", false);
    WebSnapshotActivity.SettingsStore stored = new WebSnapshotActivity.SettingsStore(activity);
    stored.loadSettings();
    assertFalse(stored.useWatermark);
    assertTrue(stored.allowScripts);
    assertTrue(stored.prefs.getAll().containsKey("useWatermark"));
    assertFalse(stored.prefs.getAll().containsKey("noSuchSetting"));
  }

  @Test
  public void loadUrlForcesHttpsAndSetPageSwitchesTab() {
    TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    // Only the scheme of the address itself becomes https; the http address in its query is left
    // as it was.
    bridge(activity).jsLoadUrl("http://example.net/r?to=http://example.org/");
    // Page 1 is the browse tab, which then shows the loaded address.
    bridge(activity).jsSetPage(1);
    shadowOf(Looper.getMainLooper()).idle();
    WebSnapshotActivity.SnapshotFragment browse = (WebSnapshotActivity.SnapshotFragment) activity.fragments.getFragment(1);
    assertEquals("https://example.net/r?to=http://example.org/", shadowOf(browse.webView).getLastLoadedUrl());
    assertEquals(1, activity.pager.getCurrentItem());
  }
}
