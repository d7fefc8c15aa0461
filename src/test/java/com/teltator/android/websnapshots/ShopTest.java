/*
 * Checks the shop: the about tab's upgrade link opens it, and it lists five apps whose install
 * buttons open their store pages. Its carousel steps on by itself, and leaving the shop removes
 * the carousel's pending step.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import app.web.snapshot.WebSnapshotActivity;

import com.teltator.android.xcodeapps.ShopActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

  @Test
  public void upgradeLinkStartsTheShop() {
    TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
    // Tab 3 is the about page, looked up by the pager's fragment tag.
    WebSnapshotActivity.BaseFragment about = (WebSnapshotActivity.BaseFragment) activity
        .getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
    about.jsBridge.jsUpgradeClicked();
    // The looper is idled so that any work the call posted has run.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(new ComponentName(activity, ShopActivity.class),
        shadowOf(activity).getNextStartedActivity().getComponent());
  }

  @Test
  public void shopListsAppsInstallsOpenTheStoreAndTheCarouselSteps() {
    ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
    ViewGroup rows = shop.findViewById(R.id.applist);
    // The list has five rows; the third is checked for its texts and its install link.
    assertEquals(5, rows.getChildCount());
    ViewGroup row = (ViewGroup) rows.getChildAt(2);
    assertEquals(shop.getString(R.string.app_summary_dslite),
        ((TextView) row.findViewById(R.id.appsummary)).getText().toString());
    assertEquals(shop.getString(R.string.app_description_dslite),
        ((TextView) row.findViewById(R.id.appdescription)).getText().toString());
    row.findViewById(R.id.appinstall).performClick();
    // Install opens a VIEW intent for the app's store page rather than installing anything.
    Intent store = shadowOf(shop).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=org.sample.apps.imagerlite"), store.getData());

    ViewPager carousel = shop.findViewById(R.id.appcarousel);
    assertEquals(0, carousel.getCurrentItem());
    // The carousel moves on after six seconds and, after six more, is back on the first item.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals(1, carousel.getCurrentItem());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals(0, carousel.getCurrentItem());
  }

  @Test
  public void leavingTheShopStopsTheCarousel() {
    ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
    // Once destroyed, the shop must hold no pending auto-scroll task, so nothing steps the
    // carousel after it is gone.
    controller.pause().stop().destroy();
    assertFalse(controller.get().autoScrollHandler.hasCallbacks(controller.get().autoScrollTask));
  }
}
