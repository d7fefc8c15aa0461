package app.web.snapshot;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

/**
 * Encapsulates different behavior or configurations required to do certain things correctly,
 * or in an up-to-date way, at different API levels.
 */
public abstract class PlatformSupport {

  /**
   * API 19 and up print through the system print framework, while below 19 pages are captured as
   * bitmaps.
   */
  public static PlatformSupport create () {
    if (Build.VERSION.SDK_INT < 19) {
      return new Api11Support();
    } else if (Build.VERSION.SDK_INT < 21) {
      return new Api19Support();
    } else {
      return new Api21Support();
    }
  }

  /**
   * Create a new RenderStrategy instance appropriate for the API level.
   */
  public abstract RenderStrategy createRenderer(Context context, Handler handler);

  /** Enable whole document draw in the WebView. */
  public abstract void enableWholeDocumentDraw ();

  /**
   * Requests a software layer to be used on a View if possible.
   */
  public abstract void useSoftwareLayer (View view);

  /**
   * Opens the system print settings activity if possible.
   */
  public abstract void openPrintSettings (Context context);

  /**
   * API 21 (Lollipop) and above support.
   */
  @TargetApi(21)
  public static class Api21Support extends PlatformSupport {

    @Override public RenderStrategy createRenderer (Context context, Handler handler) {
      return new PrintRendererLollipop(context, handler);
    }

    @Override public void enableWholeDocumentDraw () {
      // Must be called before any WebView is created to take effect. It lets the WebView draw
      // content outside the visible area.
      WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * setLayerType is available from API 11, so every level uses it.
     */
    @Override public void useSoftwareLayer (View view) {
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override public void openPrintSettings (Context context) {
      try {
        // Any exception is swallowed, so callers get no signal whether settings opened.
        context.startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
      } catch (Exception ce) {
        // don't really care if it opened or not.
      }
    }
  }

  /**
   * API 19 (KitKat) and above support.
   */
  @TargetApi(19)
  public static class Api19Support extends PlatformSupport {

    @Override public RenderStrategy createRenderer (Context context, Handler handler) {
      return new PrintRendererKitKat(context, handler);
    }

    @Override public void enableWholeDocumentDraw () {
      // Stub; not supported in KitKat.
    }

    @Override public void useSoftwareLayer (View view) {
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override public void openPrintSettings (Context context) {
      try {
        context.startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
      } catch (Exception ce) {
        // don't really care if it opened or not.
      }
    }
  }

  /**
   * API 11 (Honeycomb) and above support.
   */
  @TargetApi(11)
  public static class Api11Support extends PlatformSupport {

    /**
     * Below API 19 the bitmap renderer is used, and opening print settings does nothing.
     */
    @Override public RenderStrategy createRenderer (Context context, Handler handler) {
      return new BitmapRenderer(context, handler);
    }

    @Override public void enableWholeDocumentDraw () {
      // Stub; not supported before Lollipop.
    }

    @Override public void useSoftwareLayer (View view) {
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override public void openPrintSettings (Context context) {
      // Stub; printing is not supported before KitKat.
    }
  }
}
