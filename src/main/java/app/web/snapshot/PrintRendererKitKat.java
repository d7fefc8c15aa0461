/*
 * Produces snapshots through the platform print framework instead of a bitmap. handlePage first
 * saves the URL and a scaled page size to the default shared preferences. It then wraps the
 * WebView's print document adapter together with handler and starts a print job titled with the
 * app name and URL. The storage directory and handler come from the BitmapRenderer constructor.
 */
package app.web.snapshot;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import com.teltator.android.websnapshots.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintRendererKitKat extends BitmapRenderer {

  public void storePageSize(WebView view, String pageUrl, Context context){

    float[] pageSize = new float[2];

    // KitKat and Lollipop
    int viewContentWidth;
    try {
      // getContentWidth is reached by reflection; any failure falls back to the view's on-screen
      // width.
      viewContentWidth = (Integer)(Class.forName("android.webkit.WebView").getMethod("getContentWidth").invoke(view));
    }catch (Exception e){
      // fall back to the view width
      viewContentWidth = view.getWidth();
    }

    float contentWidth = viewContentWidth;
    pageSize[0] = 8000.0f;
    // Height is 4320 times contentHeight over contentWidth, while the width stays fixed at 8000.
    // Content of 1000x3000 gives 12960; a zero content height gives 0 and a zero content width
    // gives infinity.
    pageSize[1] = 4320.0f / (contentWidth / view.getContentHeight());

    // save page and scaled dimensions
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("pageUrl", pageUrl).putFloat("contentWidth", pageSize[0]);
    editor.putFloat("contentHeight", pageSize[1]);
    // apply queues the write asynchronously, so the values may not be on disk yet when printing
    // starts.
    editor.apply();
  }

  public PrintRendererKitKat(Context context, Handler handler){
    super(context, handler);
  }

  @Override
  public boolean usesPrintAdapter() {
    return false;
  }

  @Override
  public boolean handlePage(WebView view, String pageUrl, Context context) {

    storePageSize(view, pageUrl, context);
    PrintAdapterWrapper adapterWrapper =
        new PrintAdapterWrapper(view.createPrintDocumentAdapter(), handler);

    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
    printManager.print(context.getString(R.string.app_name) + " " + pageUrl, adapterWrapper, new PrintAttributes.Builder().build());
    return true;
  }
}
