package app.web.snapshot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes an installed app that can handle a viewer intent.
 */
public class ViewerApp implements Comparable {

  /**
   * Lists the activities that can handle the intent, excluding the app's own packages,
   * sorted by label with duplicate labels removed.
   *
   * @param context Context used to reach the package manager
   * @param intent The viewer intent
   */
  public static ArrayList<ViewerApp> queryViewerApps (Context context, Intent intent) {

    PackageManager packageManager = context.getPackageManager();

    // all valid viewer apps
    ArrayList<ViewerApp> filteredViewerApps = new ArrayList<ViewerApp>();

    // collect all matching viewers

      ArrayList<ViewerApp> viewerApps = new ArrayList<ViewerApp>();
      List<ResolveInfo> activities;
      activities = packageManager.queryIntentActivities(intent, 0);
      if (activities != null && activities.size() > 0) {

        ViewerApp entry;
        for (ResolveInfo info : activities) {
          // Skips activities whose package name contains the app's own prefix.
          if (!(info.activityInfo.packageName.contains("com.teltator.android"))){
            entry = new ViewerApp();
            entry.activityInfo = info.activityInfo;
            CharSequence label = entry.activityInfo.loadLabel(packageManager);
            entry.label = label != null ? label.toString() : null;
            // Empty or null labels become "No name", so sorting and comparing never meet null.
            if (entry.label == null || entry.label.equals("")) {
              entry.label = "No name";
            }
            // All entries share priority 5, so ordering rests on the label alone.
            entry.priority = 5;
            viewerApps.add(entry);
          }
        }

        // sort them in name order
        Collections.sort(viewerApps);

        // remove duplicate labels; the first entry after sorting is kept
        String lastName = null;
        for (ViewerApp viewerApp : viewerApps) {
          if (lastName == null || !lastName.equals(viewerApp.label)){
            lastName = viewerApp.label;
            filteredViewerApps.add(viewerApp);
          }
        }
      }

    // return the filtered list
    return filteredViewerApps;
  }

  public String label;
  public Integer priority;
  public ActivityInfo activityInfo;

  @Override
  public int compareTo (Object another){

    ViewerApp x = (ViewerApp) another;
    if (label.equals(x.label)){
      return priority.compareTo(x.priority);
    }
    return label.compareTo(x.label);
  }
}
