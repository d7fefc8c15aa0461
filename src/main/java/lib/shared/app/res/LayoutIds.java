package lib.shared.app.res;

import com.teltator.android.websnapshots.R;

/**
 * The shop's layouts, as their R.layout values.
 */
public final class LayoutIds {

  public static final int activity_shop_carousel = R.layout.activity_shop_carousel;
  public static final int carouselitem = R.layout.carouselitem;
  public static final int appitem = R.layout.appitem;
}
