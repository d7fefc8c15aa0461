/*
 * Checks how billing setup decides the ad banner: it is shown when nothing is owned, hidden when
 * the ads-off item is owned, and left alone when setup fails.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.web.billing.IabHelper;
import app.web.billing.IabResult;
import app.web.snapshot.InventoryListener;
import app.web.snapshot.SetupListener;
import app.web.snapshot.WebSnapshotActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

  @After
  public void ownNothing() {
    // Purchases added through these static test calls would otherwise carry into the next test.
    IabHelper.clearPurchasesForTest();
  }

  @Test
  public void adsShowWhenNothingIsOwned() {
    assertEquals(View.VISIBLE, LaunchTest.launch(new Intent(Intent.ACTION_MAIN)).adView.getVisibility());
  }

  @Test
  public void adsOffPurchaseHidesAdsAndCustomizeAdsShowsThem() {
    IabHelper.addPurchaseForTest("ads_off_001");
    TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    assertEquals(View.GONE, activity.adView.getVisibility());
    ((WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(1)).jsBridge.jsCustomizeAds();
    // Work that the bridge call posted to the main looper runs only once the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, activity.adView.getVisibility());
  }

  @Test
  public void failedSetupQueriesNothing() {
    TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    // The banner is hidden first, so any later show by the listeners would be seen.
    activity.adView.setVisibility(View.GONE);
    TabbedActivityConcrete.BillingHolder holder = new TabbedActivityConcrete.BillingHolder();
    holder.activity = activity;
    holder.billingHelper = new IabHelper();
    // The listener is handed a failed result directly, so no inventory query should follow and the
    // banner should stay hidden.
    new SetupListener(holder, new InventoryListener(holder)).onIabSetupFinished(new IabResult(3, "unavailable"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, activity.adView.getVisibility());
  }
}
