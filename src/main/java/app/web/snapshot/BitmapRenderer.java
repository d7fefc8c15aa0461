/*
 * Renders a WebView page into an RGB_565 bitmap and saves it as a JPEG-based PDF in the app's
 * external files directory. handlePage only records the URL. renderPage then allocates pageBitmap
 * and sets clipRect and scaleMatrix to match it. JpegSaveThread later encodes whatever pageBitmap
 * holds, writes a PDF named from pageUrl and reports to handler. The caller's thread and the save
 * thread share pageBitmap and busy.
 */
package app.web.snapshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapRenderer implements RenderStrategy {

  public Bitmap pageBitmap;
  public Bitmap thumbnail;
  public Rect clipRect;
  public boolean busy = false;
  public boolean includeSourceUrl;
  public File outputDir;
  public String pageUrl;
  public Matrix scaleMatrix;
  public Handler handler;

  public BitmapRenderer(Context context, Handler handler) {
    this.outputDir = SnapshotUtils.getStorageDir(context);
    scaleMatrix = new Matrix();
    this.handler = handler;
  }

  /**
   * Takes ownership of pageBitmap and always releases it. Sends HANDLER_RESET after a PDF is
   * written and HANDLER_ERROR_OCCURRED on any failure. busy is cleared before the message is sent.
   */
  public class JpegSaveThread extends Thread {
    @Override
    public void run(){

       int renderResult = WebSnapshotActivity.HANDLER_ERROR_OCCURRED;

       try {

         ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
         // Quality is 92. compress returns false when encoding fails, which leaves renderResult at
         // the error value.
         boolean compressed =
             pageBitmap.compress(Bitmap.CompressFormat.JPEG, 92, jpegOutputStream);
         // The bitmap is released right after encoding, so its memory is free before the PDF is
         // built from the JPEG bytes.
         pageBitmap.recycle();
         pageBitmap = null;
         System.gc();

         jpegOutputStream.flush();
         jpegOutputStream.close();
         // The source URL goes into the PDF only when includeSourceUrl is set; otherwise null is
         // passed.
         String pageSource = includeSourceUrl ? pageUrl : null;
         if (compressed) {
           // getSnapshotPath names the file from the current time and the host of pageUrl.
           PdfWriter.writePdf(jpegOutputStream.toByteArray(),
               SnapshotUtils.getSnapshotPath(outputDir, pageUrl), "CUSTOM", 0, pageSource);
           renderResult = WebSnapshotActivity.HANDLER_RESET;
         }

       }catch (Throwable e){
         // fall through to release the bitmap and report the result
       }

       // pageBitmap is still set here only if an exception came before it was released above. A
       // null pageBitmap at the start throws at compress and ends as an error result.
       if (pageBitmap != null) {
         pageBitmap.recycle();
         pageBitmap = null;
       }
       System.gc();

      busy = false;
      handler.sendEmptyMessage(renderResult);
    }
  }

  @Override
  public boolean usesPrintAdapter() {
    return false;
  }

  @Override
  public boolean handlePage(WebView view, String pageUrl, Context context) {
    this.pageUrl = pageUrl;
    return false;
  }

  /**
   * Frees any earlier bitmaps, then tries page widths from widest to narrowest and keeps the first
   * one whose bitmap can be allocated.
   */
  public void renderPage(int webViewWidth, int webViewHeight) {

    // cleanup any bitmaps from a previous run
    if (pageBitmap != null) {
      pageBitmap.recycle();
      pageBitmap = null;
    }
    System.gc();
    // The thumbnail is held only during the width search and is released afterwards, so thumbnail
    // is null when renderPage returns; a failed thumbnail allocation is ignored.
    recycleThumbnail();

    // allocate thumbnail bitmap
    try {
      thumbnail = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
    }catch (Throwable e){
      if (thumbnail != null) {
        thumbnail.recycle();
        thumbnail = null;
      }
      System.gc();
    }

    // try progressively smaller page widths until a bitmap can be allocated.
    for (float pageWidth: new float[]{1008.0f, 792.0f, 612.0f, 306.0f, 154.0f}) {

      // For example, a 480x800 view first tries width 1008 with ratio 2.1, giving a 1008x1680
      // bitmap. If that fails it tries 792 (ratio 1.65, height 1320), and so on down to 154.
      float ratio = pageWidth / webViewWidth;
      try {
        int width = (int) pageWidth;
        // With a zero webViewWidth the ratio is infinite or NaN, so every allocation fails.
        int height = (int) (ratio * webViewHeight);
        // clipRect and scaleMatrix are set before allocating, so if every width fails, pageBitmap
        // is null and they describe the 154 attempt.
        clipRect = new Rect(0, 0, width, height);
        scaleMatrix.setScale(ratio, ratio);
        pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        break;

      } catch (Throwable e) {
        if (pageBitmap != null) {
          pageBitmap.recycle();
          pageBitmap = null;
        }
        System.gc();
      }
    }

    // release the thumbnail bitmap.
    recycleThumbnail();
  }

  public void recycleThumbnail() {
    if (thumbnail != null) {
      thumbnail.recycle();
      thumbnail = null;
    }
    System.gc();
  }

}
