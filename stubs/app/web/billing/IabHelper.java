package app.web.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's in-app billing helper; the store's billing service is not part of this
 * app. Setup always succeeds and the inventory owns nothing, unless a test's own call to
 * addPurchaseForTest has added a purchase. Answers arrive later on the main thread, as the
 * store's do.
 */
public class IabHelper {

  static final Map<String, String> testPurchases = new HashMap<>();

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onInventoryReceived(IabResult result, Inventory inventory);
  }

  final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** For tests only: the store answers that this product is owned. */
  public static void addPurchaseForTest(String sku) {
    testPurchases.put(sku, sku);
  }

  /** For tests only: the store owns nothing again. */
  public static void clearPurchasesForTest() {
    testPurchases.clear();
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
      }
    });
  }

  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
    final Inventory inventory = new Inventory();
    inventory.purchaseMap.putAll(testPurchases);
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onInventoryReceived(new IabResult(0, "Inventory refresh successful."), inventory);
      }
    });
  }
}
