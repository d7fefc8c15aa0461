/*
 * Static helpers for the snapshot screens. They prune and locate the external snapshot directory,
 * build snapshot paths, read streams and rewrite URL schemes. They also build HTML launch links
 * for viewer apps and open email, store and settings screens, falling back when no activity
 * handles the intent. The methods share no state.
 */
package app.web.snapshot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class SnapshotUtils {

  /**
   * Opaque dark gray, with each color channel at 32.
   */
  public static final int backgroundColor = Color.argb(255, 32, 32, 32);

  //-------------------------------------------------------------------------------------------------
  // cleanupOldFiles()
  //
  // if the snapshots directory has more than 256 files, delete some of them to make room.
  //-------------------------------------------------------------------------------------------------
  public static void cleanupOldFiles (Context context) {

    File filesDirectory = context.getExternalFilesDir(null);
    if (filesDirectory == null || !filesDirectory.exists()) {
      // the directory does not exist yet, thus it contains no files.
      return;
    }

    // load list of files from directory path
    File[] files = filesDirectory.listFiles();
    // With 256 files or fewer, nothing is deleted.
    if (files == null || files.length <= 256) {
      return;
    }

    // if there are less than 5000 files, delete up to 256 of the oldest to make room for new
    int filesToDelete = 0;
    if (files.length < 5000) {
      // Arrays.sort orders File objects by path name, so snapshot names in MM.dd_HH.mm.ss form
      // come earliest first. For example, 300 files give 44 deletions, while 600 files give 344,
      // capped at 256.
      Arrays.sort(files);
      filesToDelete = files.length - 256;
      filesToDelete = Math.min(filesToDelete, 256);
    }

    // with 5000 or more files, delete in listing order until a file past index 1024 is removed
    else {
      // The listing here is unsorted. The loop stops at the first successful delete at an index
      // above 1024, so at most 1026 files go; if none succeeds there, it tries every file.
      for (int i = 0; i < files.length; i++) {
        if (files[i].delete() && i > 1024) {
          return;
        }
      }
      return;
    }

    // delete the oldest files until enough have been removed
    for (File file : files) {
      // A failed delete is not counted, so the loop moves on to the next file until the quota is
      // met or the list runs out.
      if (file.delete()) {
        filesToDelete --;
      }
      if (filesToDelete <= 0) {
        return;
      }
    }
  }
  //-------------------------------------------------------------------------------------------------

  public static File getStorageDir(Context context) {
    // This is the same directory that cleanupOldFiles prunes; getExternalFilesDir returns null
    // when shared storage is unavailable.
    return context.getExternalFilesDir(null);
  }

  public static String getSnapshotPath(File directory, String url) {
    Uri uri = Uri.parse(url);
    // Only a path is built, in the form MM.dd_HH.mm.ss_host.pdf from the current time and the
    // URL's host; no file is created.
    SnapshotLibrary.SnapshotFile newFile = new SnapshotLibrary.SnapshotFile(directory, uri);
    return newFile.file.getAbsolutePath();
  }

  public static String readStream(InputStream in) {
    String line;
    StringBuilder s = new StringBuilder();
    if (in != null) {
      try {
        try {
          // Decodes UTF-8 line by line and appends a newline after each line, so the result always
          // ends with one and CR LF line endings become plain newlines.
          BufferedReader buff = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          while ((line = buff.readLine()) != null) {
            s.append(line).append("\n");
          }
        } finally {
          // The stream is closed even when reading fails.
          in.close();
        }
      } catch (Throwable e) {
        // Any failure, even after a partial read, yields an empty string; a null stream also
        // yields an empty string.
        return "";
      }
    }
    return s.toString();
  }

  public static String toHttpsUrl (String url){
    String[] pieces = url.split(":[/][/]", 2);
    String cleanUrl = pieces.length > 1 ? pieces[1] : url;
    return "https://" + cleanUrl;
  }

  public static String buildAppLinksHtml (List<ViewerApp> appInfo){

    String html = "";
    // An empty list gives an empty string.
    if (appInfo.size() >= 1) {
      int count = 0;
      for (ViewerApp info : appInfo) {
        // Each label fills both placeholders: the visible link text and the argument to
        // jsLaunchBrowser.
        html += "<p><a href='.' onClick='android.jsLaunchBrowser(\"##LABEL##\"); return false'>Launch <b>##LABEL##.</b></a><br/></p>".replace("##LABEL##", info.label);

        // don't allow the list to get huge.
        if (count > 4) {
          // count is checked before it is incremented, so the break comes after the sixth link; at
          // most six links are built.
          break;
        }
        count++;
      }
    }

    return html;
  }

  public static void sendFeedbackEmail (Activity activity) {

    Intent feedbackIntent = new Intent();
    feedbackIntent.setAction(Intent.ACTION_SEND);
    feedbackIntent.setType("text/plain");
    String address = "support@company.example";

    feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address,""});
    feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Web Snapshots");
    try {
      activity.startActivity(Intent.createChooser(feedbackIntent,
          "Choose an email app:"));
    } catch (android.content.ActivityNotFoundException ex) {
      // If no activity can take the chooser, the address is shown in a toast instead.
      Toast.makeText(activity,
          "Using your email app, contact " + address, Toast.LENGTH_LONG).show();
    }
  }

  public static void openAppInMarket (Activity activity, String flavor) {
    openMarket(activity, flavor, activity.getApplication().getPackageName());
  }

  public static void openMarket(Activity activity, String flavor, String pkgName) {

    // the market:// scheme opens the google play app at the app's details page
    if (flavor != null) {
      if (flavor.equals("android")) {
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
        } catch (android.content.ActivityNotFoundException e) {
          Toast.makeText(activity, "No suitable method found to search Google Play", Toast.LENGTH_SHORT).show();
        }
      } else if (flavor.equals("amazon")) {
        // The other recognized flavor puts pkgName into a web store URL in place of the
        // placeholder.
        String url = "http://www.amazon.com/gp/mas/dl/android?p=##PACKAGE##".replace("##PACKAGE##", pkgName);
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
          Toast.makeText(activity, "No suitable method found to search the Amazon Appstore", Toast.LENGTH_SHORT).show();
        }
      }

      // unknown app store
      else {
        // An unrecognized flavor and a null flavor show the same generic toast.
        Toast.makeText(activity, "No suitable method found to search the app market", Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(activity, "No suitable method found to search the app market", Toast.LENGTH_SHORT).show();
    }
  }

  public static void openAppSettings (String pkgName, Context context) {

    try {
      // Opens the details screen for pkgName; if no activity handles it, the list of installed
      // applications opens instead.
      Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.parse("package:" + pkgName));
      context.startActivity(i);
    } catch (ActivityNotFoundException e){

      // fall back to the list of installed applications.
      context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
    }

  }

  //-------------------------------------------------------------------------------------------------
  // normalizeScheme()
  //
  // keep only the last run of letters of the url's scheme
  //-------------------------------------------------------------------------------------------------
  public static String normalizeScheme(String url) {

    String normalizedUrl = url;
    String[] pieces = url.split(":[/][/]", 2);
    if (pieces.length > 1){
      String proto = pieces[0];
      String[] protoPieces = proto.split("[^a-zA-Z]");
      proto = protoPieces[protoPieces.length-1];
      normalizedUrl = proto + "://" + pieces[1];
    }
    return normalizedUrl;
  }
}
