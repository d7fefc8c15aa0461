/*
 * Billing setup callback. When setup succeeds it starts an asynchronous inventory query through
 * the owner's billingHelper with the supplied listener; a failure is only logged.
 */
package app.web.snapshot;

import android.util.Log;

import app.web.billing.IabHelper;
import app.web.billing.IabResult;

import com.teltator.android.websnapshots.TabbedActivityConcrete;

public class SetupListener implements IabHelper.OnIabSetupFinishedListener {

  public final TabbedActivityConcrete.BillingHolder owner;
  public final IabHelper.QueryInventoryFinishedListener listener;

  public SetupListener(TabbedActivityConcrete.BillingHolder owner, IabHelper.QueryInventoryFinishedListener listener) {
    this.owner = owner;
    this.listener = listener;
  }

  public void onIabSetupFinished(IabResult result) {

    // Response code 0 is the billing OK result; any other code counts as failure.
    boolean success = result.response == 0;
    if (!success) {
      Log.d("ws", "Problem setting up In-app Billing: " + result);
    } else {
      owner.billingHelper.queryInventoryAsync(listener);
    }
  }
}
