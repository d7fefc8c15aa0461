package lib.shared.app.res;

import com.teltator.android.websnapshots.R;

/**
 * The app icons shown in the shop, as their R.mipmap values.
 */
public final class LauncherMipmaps {

  public static final int ic_launcher_adaptive_snaps_round = R.mipmap.ic_launcher_adaptive_snaps_round;
  public static final int ic_launcher_lite_camera_round = R.mipmap.ic_launcher_lite_camera_round;
  public static final int ic_launcher_white_camera_round = R.mipmap.ic_launcher_white_camera_round;
  public static final int ic_launcher_adaptive_pi_round = R.mipmap.ic_launcher_adaptive_pi_round;
}
