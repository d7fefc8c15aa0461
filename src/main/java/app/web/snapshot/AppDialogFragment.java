/*
 * Builds one of four alert dialogs chosen by the "id" argument, each with a Cancel button that
 * only closes it. The rename and new-address dialogs read one shared EditText and call the target
 * fragment, which must be a PdfListFragment or a SnapshotFragment respectively. The import dialog
 * copies the scanner's finds into the snapshots folder and posts a refresh to the UI handler. Any
 * other id explains the storage write permission, then requests it.
 */
package app.web.snapshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.teltator.android.websnapshots.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's dialogs, chosen by the "id" argument: rename a snapshot, enter an address, import the
 * PDF files that a scan found, and why the storage permission is asked for.
 */
public class AppDialogFragment extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    // The cast means only a WebSnapshotActivity can host this fragment; its pdfFiles, pdfScanner,
    // uiHandler and showToast are used below.
    final WebSnapshotActivity activity = (WebSnapshotActivity) getActivity();
    final EditText field = new EditText(activity);
    DialogInterface.OnClickListener onOk;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setNegativeButton(R.string.dialog_cancel, null);

    switch (args.getInt("id")) {
      case WebSnapshotActivity.DIALOG_RENAME:
        // The "domain" argument pre-fills the field, so OK on an unchanged field renames the entry
        // to that same text.
        field.setText(args.getString("domain"));
        builder.setTitle(R.string.rename_title).setView(field);
        onOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The "path" argument is the entry's key in pdfFiles; renaming keeps the part of the
            // file name before the name, as the list tests expect.
            activity.pdfFiles.getEntry(args.getString("path")).rename(field.getText().toString());
            WebSnapshotActivity.PdfListFragment list = (WebSnapshotActivity.PdfListFragment) getTargetFragment();
            // The file list is refreshed before the content is reloaded, so the page is rebuilt
            // from the renamed entry.
            list.refreshFileList();
            list.loadContent();
          }
        };
        break;
      case WebSnapshotActivity.DIALOG_NEW_URL:
        builder.setTitle(R.string.new_url_title).setView(field);
        onOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // An empty field is no address; URLUtil would still guess one from it.
            if (field.length() > 0) {
              ((WebSnapshotActivity.SnapshotFragment) getTargetFragment()).handleSharedUrl(field.getText().toString());
            }
          }
        };
        break;
      case WebSnapshotActivity.DIALOG_IMPORT_COMPLETE:
        builder.setTitle(R.string.import_title)
            .setMessage(getString(R.string.import_body_found, args.getInt("pdfsFound")));
        onOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            importFiles(activity);
          }
        };
        break;
      default:
        builder.setTitle(R.string.permission_title).setMessage(R.string.permission_body);
        onOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                WebSnapshotActivity.REQUEST_CODE_PERMS);
          }
        };
        break;
    }
    return builder.setPositiveButton(R.string.dialog_ok, onOk).create();
  }

  /**
   * Copies the files that the scan found into the snapshots folder, keeping their names, then
   * shows the refreshed list.
   */
  private static void importFiles(WebSnapshotActivity activity) {
    File outputDir = SnapshotUtils.getStorageDir(activity);
    byte[] buffer = new byte[8192];
    try {
      for (SnapshotLibrary.SnapshotFile found : activity.pdfScanner.store.entries.values()) {
        InputStream in = new FileInputStream(found.file);
        try {
          // The copy keeps the source file's name, so a snapshot with the same name is
          // overwritten.
          OutputStream out = new FileOutputStream(new File(outputDir, found.file.getName()));
          try {
            for (int n; (n = in.read(buffer)) > 0; ) {
              out.write(buffer, 0, n);
            }
          } finally {
            // The nested finally blocks close the output before the input, each even when a read
            // or write throws.
            out.close();
          }
        } finally {
          in.close();
        }
      }
    } catch (IOException e) {
      // A single failure ends the whole loop: files copied before it stay, and later ones are
      // skipped.
      activity.showToast("An error occurred");
    }
    // The refresh is sent whether or not a copy failed.
    activity.uiHandler.sendEmptyMessage(WebSnapshotActivity.HANDLER_REFRESH);
  }
}
