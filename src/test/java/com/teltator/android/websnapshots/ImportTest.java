/*
 * Checks the import flow started from the browse tab. With permission, a scan of shared storage
 * finds the PDFs outside the snapshots folder, the dialog reports their count, and OK copies them
 * in. Without permission the app asks at once, or shows an explanation first when a rationale is
 * due. The toasts for each permission answer are checked too.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.web.snapshot.WebSnapshotActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

  static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

  File snapshots = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
  // as on a device, the snapshots folder (shared/Android/data/package) lies in shared storage.
  File shared = snapshots.getParentFile().getParentFile().getParentFile();
  /**
   * JUnit makes a new instance for each test, so every test launches its own activity.
   */
  TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_MAIN));
  WebSnapshotActivity.BaseFragment browse = (WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(1);

  /** Presses import on the browse tab's start page and waits for the scan, if one starts. */
  void importClicked() throws Exception {
    // The spinner stays visible while the scan runs on its worker thread. This polls up to 500
    // times at 10 ms, about five seconds in all, and idles the main looper each time so the scan's
    // messages are handled.
    browse.jsBridge.jsImportClicked();
    shadowOf(Looper.getMainLooper()).idle();
    View spinner = activity.findViewById(R.id.spinner_div);
    for (int i = 0; i < 500 && spinner.getVisibility() == View.VISIBLE; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void importCopiesTheFoundPdfsIntoTheSnapshots() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    // The scan starts from the external storage directory, so it is pointed at the folder that
    // holds the snapshots folder.
    ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
    new File(shared, "Download").mkdirs();
    // Three known bytes let the test check the copy's content, not just its name.
    Files.write(new File(shared, "Download/report.pdf").toPath(), new byte[]{1, 2, 3});
    new File(shared, "paper.pdf").createNewFile();
    // The .jpg is ignored, and the scan skips the file already in the snapshots folder, so exactly
    // two PDFs are found.
    new File(shared, "photo.jpg").createNewFile();
    new File(snapshots, "03.14_09.26.53_news.pdf").createNewFile();
    importClicked();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("2 PDF files"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(snapshots, "report.pdf").toPath()));
    assertTrue(new File(snapshots, "paper.pdf").exists());
    // Three files: the one already there plus the two copies.
    assertEquals(3, snapshots.listFiles().length);
    // After the import, the pager is back on the snapshots tab, and that tab's page lists both
    // copies.
    assertEquals(0, activity.pager.getCurrentItem());
    WebSnapshotActivity.BaseFragment list = (WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(0);
    String page = shadowOf(list.webView).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains(">report.pdf<") && page.contains(">paper.pdf<"));
  }

  @Test
  public void importWithNothingFoundShowsToast() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    importClicked();
    // With nothing found, a toast reports it and the browse page is left visible.
    assertEquals(activity.getString(R.string.import_body_none), ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, browse.webView.getVisibility());
  }

  @Test
  public void withoutPermissionAskInsteadOfScanning() throws Exception {
    // With no grant and no rationale due, the permission is requested at once, with no spinner and
    // no dialog.
    importClicked();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(WebSnapshotActivity.REQUEST_CODE_PERMS, request.requestCode);
    assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner_div).getVisibility());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // Once a rationale is due, the click shows the explaining dialog instead of a new request, and
    // only the dialog's OK requests again.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
    importClicked();
    assertSame(request, shadowOf(activity).getLastRequestedPermission());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    assertEquals(WebSnapshotActivity.REQUEST_CODE_PERMS, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void permissionAnswersShowTheirToasts() {
    // A grant shows the ready toast and a denial the explaining toast; the same request code is
    // passed both times.
    activity.onRequestPermissionsResult(7, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.import_explain_ready), ShadowToast.getTextOfLatestToast());
    activity.onRequestPermissionsResult(7, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.import_explain_toast), ShadowToast.getTextOfLatestToast());
  }
}
