package app.web.snapshot;

import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Index of the snapshot files in one directory, keyed by absolute path; the TreeMap keeps keys in
 * path order.
 */
public class SnapshotLibrary {

  public Map<String, SnapshotLibrary.SnapshotFile> entries;

  public SnapshotLibrary() {
    entries = new TreeMap< String, SnapshotLibrary.SnapshotFile>();
  }

  public SnapshotFile getEntry(String key) {
    return entries.get(key);
  }

  /**
   * Returns the selected entries in key order, or an empty list when none are selected.
   */
  public ArrayList<SnapshotFile> getSelected() {
    ArrayList<SnapshotFile> selected = new ArrayList<SnapshotFile>();
    for (SnapshotFile f : entries.values()) {
      if (f.selected) {
        selected.add(f);
      }
    }
    return selected;
  }

  /**
   * Adds entries without removing old ones. Reloading replaces each existing entry with a new,
   * unselected object.
   */
  public void loadFiles(File directory) {

    if (!directory.exists()) {
      // there are no files.
      return;
    }

    // load list of files from directory path
    File[] fileList = directory.listFiles();
    if (fileList == null) {
      return;
    }

    // add each file to the entries map, keyed by its absolute path
    SnapshotFile entry = null;
    for (File file : fileList) {
      entry = new SnapshotFile(file);
      entries.put(file.getAbsolutePath(), entry);
    }
  }

  /**
   * One snapshot PDF whose name encodes the recording date, the time and a title.
   */
  public static class SnapshotFile implements Comparable {

    public File file;
    public String time;        // recording time
    public String date;        // recording date
    public String title;       // label used in the snapshot file name
    public String fileName;    // name of the snapshot pdf file
    public boolean selected;    // if the snapshot is selected in the UI
    public boolean valid;       // valid if the name matches: mm.dd_hh.mm.ss_*.pdf

    /**
     * Parses names like "03.14_09.26.53_news.pdf" into date "03/14", time "09:26:53" and title
     * "news". A title holding its own "_" leaves the third token without ".pdf", so the file is
     * marked invalid.
     */
    public SnapshotFile(File file) {

      this.file = file;
      selected = false;
      valid = true;

      this.fileName = file.getName();
      StringTokenizer t = new StringTokenizer(fileName, "_");

      try {
        date = t.nextToken();
        date = date.replace(".", "/");
        time = t.nextToken();
        time = time.replace(".", ":");
        title = t.nextToken();
        if (title.endsWith(".pdf")) {
          title = title.replace(".pdf", "");
        } else {
          valid = false;
        }
      } catch (Exception e) {
        valid = false;
      }

      // Invalid names take their date and time from the file's modification time instead.
      if (!valid) {
        date =
          new SimpleDateFormat("MM/dd_HH:mm:ss")
            .format(new Date(this.file.lastModified()));
        String[] dateTime = date.split("_");
        date = dateTime[0];
        time = dateTime[1];
        title = "unknown";
      }
    }

    /**
     * New snapshot stamped with the current time and titled by the url's host.
     */
    public SnapshotFile(File fileDirectory, Uri uri) {

      valid = true;

      String[] dateTime =
          new SimpleDateFormat("MM/dd_HH:mm:ss")
              .format(new Date())
              .split("_");

      date = dateTime[0];
      time = dateTime[1];
      title = uri.getHost();
      rebuildName();
      file = new File(fileDirectory, fileName);
    }

    public SnapshotFile(File fileDirectory, String url) {

      valid = true;

      String[] dateTime =
        new SimpleDateFormat("MM/dd_HH:mm:ss")
          .format(new Date())
          .split("_");

      date = dateTime[0];
      time = dateTime[1];
      title = sanitizeTitle(url);
      rebuildName();
      file = new File(fileDirectory, fileName);
    }

    /**
     * Cuts to 64 characters before replacing, so "a.b//c" becomes "a-b-c".
     */
    public static String sanitizeTitle(String title) {

      // limit the length and replace runs of punctuation characters with a dash
      title = title.substring(0, Math.min(title.length(), 64));
      return title.replaceAll("\\p{Punct}+", "-");
    }

    public void rebuildName() {

      fileName =
          date.replace("/", ".") +
              "_" +
              time.replace(":", ".") +
              "_" +
              title +
              ".pdf";
    }

    /**
     * The title must hold no "_", since parsing splits the name on it.
     */
    public void rename(String newTitle) {

      // make sure new title matches expectations
      this.title = sanitizeTitle(newTitle);
      this.title = title.replace("_", "-");
      this.title = title.replace(".pdf", "");

      // construct and set new file name
      rebuildName();
      File renamed = new File(file.getParentFile(), fileName);
      if (file.renameTo(renamed)) {
        file = renamed;
      }
    }

    /**
     * Valid entries sort first, by file name descending, so "03.15_..." precedes "03.14_...".
     * Invalid ones sort by newest modification time first.
     */
    @Override
    public int compareTo(Object another) {

      SnapshotLibrary.SnapshotFile x = (SnapshotLibrary.SnapshotFile) another;
      if (this.valid != x.valid) {
        return this.valid ? -1 : 1;
      } else {
        if (this.valid) {
          return x.fileName.compareTo(this.fileName);
        } else {
          // if this.valid == x.valid == false, compare modification times stored in the file
          long thisModified = this.file.lastModified();
          long thatModified = x.file.lastModified();
          return (thatModified>thisModified ? 1 : (thatModified==thisModified ? 0 : -1));
        }
      }
    }
  }
}
