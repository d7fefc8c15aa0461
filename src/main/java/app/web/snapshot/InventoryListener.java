package app.web.snapshot;

import android.util.Log;
import android.view.View;

import app.web.billing.IabHelper;
import app.web.billing.IabResult;
import app.web.billing.Inventory;

import com.teltator.android.websnapshots.TabbedActivityConcrete;

/**
 * On a successful query, hides the ad view when "ads_off_001" is owned and otherwise asks for ads
 * consent. Failures, or a missing ad view, only log.
 */
public class InventoryListener implements IabHelper.QueryInventoryFinishedListener {

  public final TabbedActivityConcrete.BillingHolder owner;

  public InventoryListener(TabbedActivityConcrete.BillingHolder owner) {
    this.owner = owner;
  }

    /**
   * Callback for when the inventory query is finished.
   */
  @Override
  public void onInventoryReceived(IabResult result, Inventory inventory) {

    if (result.isSuccess() && owner.activity.adView != null) {

      // hide the ads if the ads-off purchase is owned, otherwise check ads consent.
      if (inventory.purchaseMap.containsKey("ads_off_001")) {
        Log.d("ws", "Ads-off purchased, no ads");
        owner.activity.adView.setVisibility(View.GONE);
      } else {
        Log.d("ws", "Checking ads consent status");
        owner.activity.showConsentForm();
      }

    } else {
      Log.d("ws", "IAB result failure");
    }
  }
}
