package app.web.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing inventory (see IabHelper): the owned products, keyed by sku.
 */
public class Inventory {

  public final Map<String, String> purchaseMap = new HashMap<>();
}
