/*
 * Follows the same print flow as the KitKat renderer, but names the print document with the
 * timestamped snapshot file name instead of using the default.
 */
package app.web.snapshot;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import com.teltator.android.websnapshots.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PrintRendererLollipop extends PrintRendererKitKat {

  public PrintRendererLollipop(Context context, Handler handler){
    super(context, handler);
  }

  @Override
  public boolean handlePage(WebView view, String pageUrl, Context context) {

    storePageSize(view, pageUrl, context);

    // name the print document after the snapshot file name.
    SnapshotLibrary.SnapshotFile file = new SnapshotLibrary.SnapshotFile(outputDir, Uri.parse(pageUrl));
    PrintAdapterWrapper adapterWrapper =
        new PrintAdapterWrapper(view.createPrintDocumentAdapter(file.fileName), handler);

    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
    printManager.print(context.getString(R.string.app_name) + " " + pageUrl, adapterWrapper, new PrintAttributes.Builder().build());
    return true;
  }
}
