/*
 * Contract for turning a loaded WebView page into a snapshot.
 */
package app.web.snapshot;

import android.content.Context;
import android.webkit.WebView;

public interface RenderStrategy {
  boolean handlePage(WebView view, String url, Context context);
  boolean usesPrintAdapter();
}
