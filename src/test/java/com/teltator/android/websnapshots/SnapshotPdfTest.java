/*
 * Robolectric tests that share a URL into the app, turn the browse tab into a PDF through the
 * options menu, and check the bytes written to the external files directory. Each test instance
 * launches the activity with an ACTION_SEND text intent and takes fragment 1 as the browse tab.
 * snapshotScreen sizes the web view, selects that tab, clicks the menu item, waits for the
 * renderer, drains the main looper, then reads and deletes the first file found. The last test
 * calls PdfWriter directly.
 */
package com.teltator.android.websnapshots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import app.web.snapshot.BitmapRenderer;
import app.web.snapshot.PdfWriter;
import app.web.snapshot.WebSnapshotActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnapshotPdfTest {

  static final String URL = "http://example.com/page";

  TabbedActivityConcrete activity = LaunchTest.launch(new Intent(Intent.ACTION_SEND)
      .setType("text/plain").putExtra(Intent.EXTRA_TEXT, URL));
  WebSnapshotActivity.SnapshotFragment browse =
      (WebSnapshotActivity.SnapshotFragment) activity.fragments.getFragment(1);
  File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

  /** Snapshots the visible screen through the menu and returns the PDF's text, or null. */
  String snapshotScreen() throws Exception {
    // the web view has no size here and its setFrame is shadowed away: give it one directly.
    browse.webView.setRight(400);
    browse.webView.setBottom(300);
    activity.pager.setCurrentItem(1);
    shadowOf(activity).clickMenuItem(R.id.action_screen_pdf);
    // Polls the renderer's busy flag up to 500 times, 10 ms apart (about 5 seconds at most),
    // before the looper is drained.
    for (int i = 0; i < 500 && ((BitmapRenderer) activity.pdfEngine).busy; i++) {
      Thread.sleep(10);
    }
    // Runs the work posted to the main thread, including the page reset and list reload the tests
    // check.
    shadowOf(Looper.getMainLooper()).idle();
    File[] files = dir.listFiles();
    // An empty directory means no PDF was written; callers treat that null as a refused snapshot.
    if (files.length == 0) {
      return null;
    }
    // ISO-8859-1 maps each byte to exactly one char, so the binary JPEG survives and string
    // offsets equal byte offsets.
    String pdf = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
    // Deleting keeps files[0] pointing at the newest PDF on the next call within the same test.
    files[0].delete();
    return pdf;
  }

  @Test
  public void screenSnapshotWritesListedPdfWithWatermarkSetting() throws Exception {
    assertEquals(URL, shadowOf(browse.webView).getLastLoadedUrl());
    String pdf = snapshotScreen();
    assertTrue(pdf.startsWith("%PDF"));
    assertTrue(pdf.contains("/Filter /DCTDecode"));
    // JPEG data starts with the FF D8 FF marker, so the image is embedded raw right after the
    // stream keyword.
    assertTrue(pdf.contains("stream\n\u00ff\u00d8\u00ff"));
    assertTrue(pdf.contains("(" + URL + ") Tj"));
    // message 2: the browse tab is reset and the snapshots tab shows the new file by its host.
    assertNull(browse.pendingUrl);
    assertEquals(0, activity.pager.getCurrentItem());
    WebSnapshotActivity.BaseFragment list = (WebSnapshotActivity.BaseFragment) activity.fragments.getFragment(0);
    assertTrue(shadowOf(list.webView).getLastLoadDataWithBaseURL().data.contains(">example.com</span>"));

    browse.jsBridge.jsSet("useWatermark", false);
    // The browse tab was reset by the first snapshot, so the URL is shared again.
    browse.handleSharedUrl(URL);
    pdf = snapshotScreen();
    assertTrue(pdf.startsWith("%PDF"));
    assertFalse(pdf.contains(URL));
  }

  @Test
  public void busyRendererAndMissingPictureResetThePage() throws Exception {
    ((BitmapRenderer) activity.pdfEngine).busy = true;
    // With busy forced on, the wait loop runs its full 5 seconds, nothing is written, yet
    // pendingUrl is still cleared.
    assertNull(snapshotScreen());
    assertNull(browse.pendingUrl);

    ((BitmapRenderer) activity.pdfEngine).busy = false;
    browse.handleSharedUrl(URL);
    // no web renderer here, so capturePicture() gives no picture for the whole page.
    shadowOf(activity).clickMenuItem(R.id.action_full_pdf);
    assertNull(browse.pendingUrl);
    assertEquals(0, dir.listFiles().length);
  }

  @Test
  public void pdfPageTakesTheImageSizeAndMargin() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    Bitmap.createBitmap(30, 20, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    File file = new File(dir, "page.pdf");
    PdfWriter.writePdf(jpeg.toByteArray(), file.getPath(), "CUSTOM", 5, null);
    byte[] bytes = Files.readAllBytes(file.toPath());
    String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
    // A 30 by 20 image plus a margin of 5 on each side gives 40 by 30.
    assertTrue(pdf.contains("/MediaBox [0 0 40 30]"));
    assertTrue(pdf.contains("/Width 30 /Height 20"));
    // Adding 7 skips the length of "stream\n" to reach the first image byte.
    int start = pdf.indexOf("stream\n") + 7;
    assertArrayEquals(jpeg.toByteArray(), Arrays.copyOfRange(bytes, start, start + jpeg.size()));
  }
}
