package app.web.snapshot;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

/**
 * Hands each print call to the web view's adapter, and tells the UI handler when the job is
 * finished so that the browse tab is reset and the snapshots list refreshed.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintAdapterWrapper extends PrintDocumentAdapter {

  public final PrintDocumentAdapter adapter;
  public final Handler handler;

  public PrintAdapterWrapper(PrintDocumentAdapter adapter, Handler handler) {
    this.adapter = adapter;
    this.handler = handler;
  }

  @Override
  public void onStart() {
    adapter.onStart();
  }

  @Override
  public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
      CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
    adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
  }

  @Override
  public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
      CancellationSignal cancellationSignal, WriteResultCallback callback) {
    adapter.onWrite(pages, destination, cancellationSignal, callback);
  }

  @Override
  public void onFinish() {
    adapter.onFinish();
    handler.sendEmptyMessage(WebSnapshotActivity.HANDLER_RESET);
  }
}
