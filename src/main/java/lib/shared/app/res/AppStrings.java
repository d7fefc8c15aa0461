package lib.shared.app.res;

import com.teltator.android.websnapshots.R;

/**
 * The shop's strings, as their R.string values.
 */
public final class AppStrings {

  public static final int app_summary_websnaps = R.string.app_summary_websnaps;
  public static final int app_summary_websnapsnoads = R.string.app_summary_websnapsnoads;
  public static final int app_summary_dslite = R.string.app_summary_dslite;
  public static final int app_summary_dspro = R.string.app_summary_dspro;
  public static final int app_summary_pimusic = R.string.app_summary_pimusic;
  public static final int app_description_websnaps = R.string.app_description_websnaps;
  public static final int app_description_websnapsnoads = R.string.app_description_websnapsnoads;
  public static final int app_description_dslite = R.string.app_description_dslite;
  public static final int app_description_dspro = R.string.app_description_dspro;
  public static final int app_description_pimusic = R.string.app_description_pimusic;
}
