package app.web.snapshot;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.Locale;

/**
 * Finds the PDF files in shared storage that can be imported. The scan runs on a worker thread
 * and tells the UI handler when it starts, when it stops, and whether it found any.
 */
public class SnapshotStorage {

  public final SnapshotLibrary store = new SnapshotLibrary();
  public final Context context;
  public final Handler handler;

  public SnapshotStorage(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  public void startScan() {
    new Thread() {
      @Override
      public void run() {
        handler.sendEmptyMessage(WebSnapshotActivity.HANDLER_STARTING_IMPORT);
        store.entries.clear();
        scan(Environment.getExternalStorageDirectory(), SnapshotUtils.getStorageDir(context));
        handler.sendEmptyMessage(WebSnapshotActivity.HANDLER_STOPPING_IMPORT);
        handler.sendEmptyMessage(store.entries.isEmpty()
            ? WebSnapshotActivity.HANDLER_IMPORT_NONE : WebSnapshotActivity.HANDLER_IMPORT_FOUND);
      }
    }.start();
  }

  /**
   * Adds every .pdf file under dir to the store, leaving out the snapshots folder itself.
   */
  private void scan(File dir, File snapshotsDir) {
    File[] files = dir.equals(snapshotsDir) ? null : dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        scan(file, snapshotsDir);
      } else if (file.getName().toLowerCase(Locale.US).endsWith(".pdf")) {
        store.entries.put(file.getAbsolutePath(), new SnapshotLibrary.SnapshotFile(file));
      }
    }
  }
}
