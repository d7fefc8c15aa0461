package com.teltator.android.websnapshots;

import android.os.Bundle;
import android.view.View;

import app.web.billing.IabHelper;
import app.web.snapshot.InventoryListener;
import app.web.snapshot.SetupListener;
import app.web.snapshot.WebSnapshotActivity;

/**
 * The launcher activity: the snapshot tabs, with billing set up at start to decide on the ads.
 */
public class TabbedActivityConcrete extends WebSnapshotActivity {

  public View adView;

  /**
   * What the billing listeners need: this activity and its billing helper.
   */
  public static class BillingHolder {
    public TabbedActivityConcrete activity;
    public IabHelper billingHelper;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adView = findViewById(R.id.adView);

    // When setup succeeds the inventory is queried, which hides the ads or asks for consent.
    BillingHolder holder = new BillingHolder();
    holder.activity = this;
    holder.billingHelper = new IabHelper();
    holder.billingHelper.startSetup(new SetupListener(holder, new InventoryListener(holder)));
  }

  /**
   * The ads service and its consent form are not part of this app: adView is a placeholder
   * banner, hidden until here, and showing it stands in for the form and the ads it leads to.
   */
  public void showConsentForm() {
    adView.setVisibility(View.VISIBLE);
  }

  @Override
  public void customizeAds() {
    showConsentForm();
  }
}
