package lib.shared.app.res;

import com.teltator.android.websnapshots.R;

/**
 * The shop carousel's feature images, as their R.drawable values.
 */
public final class FeatureDrawables {

  public static final int ds_feature = R.drawable.ds_feature;
  public static final int ws_feature = R.drawable.ws_feature;
}
