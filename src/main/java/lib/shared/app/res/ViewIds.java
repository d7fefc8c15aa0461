package lib.shared.app.res;

import com.teltator.android.websnapshots.R;

/**
 * The shop's view ids, as their R.id values.
 */
public final class ViewIds {

  public static final int my_toolbar = R.id.my_toolbar;
  public static final int appcarousel = R.id.appcarousel;
  public static final int applist = R.id.applist;
  public static final int feature_image = R.id.feature_image;
  public static final int feature_text = R.id.feature_text;
  public static final int appicon = R.id.appicon;
  public static final int appsummary = R.id.appsummary;
  public static final int appdescription = R.id.appdescription;
  public static final int appinstall = R.id.appinstall;
}
