/*
 * Hosts a four-tab pager whose pages are fragments that each show HTML in a WebView: a list of
 * saved PDF snapshot files, a browse tab that loads a shared URL for capture, a page built from
 * the main resource, and an about page. The pages call back into native code through a JavaScript
 * object named android. Bridge calls, renderer and scanner status codes, and local broadcasts all
 * reach the main thread through one Handler, which updates the spinner, toasts and tabs. onCreate
 * must build the settings, the handler and the renderer before the layout and pager. Fragments
 * register themselves in a Bundle-based store so the handler can reach them.
 */
package app.web.snapshot;

import android.support.v4.app.FragmentPagerAdapter;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.teltator.android.websnapshots.R;
import com.teltator.android.xcodeapps.ShopActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Owns the shared state that every tab reaches through getMainActivity(): the file library,
 * settings, renderer, scanner and handler. The fragments are static nested classes, so they reach
 * this state only through the activity they are attached to, never through an outer instance.
 */
public class WebSnapshotActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Request code passed to requestPermissions; handlePermissionResult ignores results that carry
     * any other code.
     */
    public static final int REQUEST_CODE_PERMS = 7;

    /**
     * Message codes dispatched by UiHandler.handleMessage. The same integers travel as the
     * PRINT_WHAT extra of a local broadcast, so a sender and the handler's switch must agree on
     * them.
     */
    static final int HANDLER_ERROR_OCCURRED = 0;
    static final int HANDLER_RENDER_BUSY = 1;
    static final int HANDLER_RESET = 2;
    static final int HANDLER_REFRESH = 3;
    static final int HANDLER_IMPORT_FOUND = 4;
    static final int HANDLER_IMPORT_NONE = 5;
    static final int HANDLER_STARTING_IMPORT = 6;
    static final int HANDLER_STOPPING_IMPORT = 7;
    static final int HANDLER_SHOW_PRINT_HELP = 8;
    static final int HANDLER_SERVICE_ERROR = 31;

    /**
     * Pager positions matching TabsAdapter.getItem. Position 3 has no constant and holds the about
     * page.
     */
    static final int TAB_SNAPSHOTS = 0;
    static final int TAB_BROWSE = 1;
    static final int TAB_WELCOME = 2;

    /**
     * Dialog ids stored under the key id in the arguments given to AppDialogFragment.
     */
    static final int DIALOG_RENAME = 27;
    static final int DIALOG_IMPORT_COMPLETE = 30;
    static final int DIALOG_PERMISSION_RATIONALE = 31;
    static final int DIALOG_NEW_URL = 32;

    /**
     * Action of the local broadcast that PrintReceiver listens for, and the key of its int extra,
     * which holds a UiHandler message code.
     */
    static final String PRINT_MESSAGE = "update_from_print_service";
    static final String PRINT_WHAT = "handlerWhat";

    public BroadcastReceiver printReceiver;
    public TabsAdapter tabsAdapter;
    public ViewPager pager;
    public RenderStrategy pdfEngine;
    public Handler uiHandler;
    public SnapshotStorage pdfScanner;
    public SettingsStore settings;
    /**
     * Tab titles keyed by pager position. Its size is the tab count that TabsAdapter reports, so
     * keys 0 to 3 must all be filled before the adapter is attached.
     */
    public final Map<Integer, String> titles = new HashMap<>();
    /**
     * Library of snapshot files, looked up by the absolute path that the list page embeds; it is
     * shared by the list page, the delete action and jsFileClicked.
     */
    public final SnapshotLibrary pdfFiles = new SnapshotLibrary();
    public final BrowserLoader browsers = new BrowserLoader();
    public final FragmentStore fragments = new FragmentStore();
    public final PermissionHandler permissions = new PermissionHandler();

    /**
     * Shows the app dialog with the given id.
     */
    public void showAppDialog(int id, Bundle bundle) {
        // The id is written into the caller's bundle, so the bundle passed in is changed. Unlike
        // BaseFragment.showDialogFor, no target fragment is set, so the dialog is tied only to the
        // activity's fragment manager.
        AppDialogFragment dialog = new AppDialogFragment();
        bundle.putInt("id", id);
        dialog.setArguments(bundle);
        dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    public void openFile(File file) {
        try {
            // The authority is the package name plus .fileprovider. getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths,
            // and that case becomes a toast instead of a crash.
            openPdf(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        } catch (IllegalArgumentException e) {
            showToastRes(R.string.no_shareable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. Settings and the file library are filled before any fragment
        // can read them. uiHandler exists before the renderer and scanner that receive it. The
        // layout is set before findViewById. The receiver registers only after uiHandler exists,
        // because it forwards to it.
        super.onCreate(savedInstanceState);

        PlatformSupport.create().enableWholeDocumentDraw();

        // Setup titles map.
        titles.put(TAB_SNAPSHOTS, this.getString(R.string.title_section1));
        titles.put(TAB_WELCOME, this.getString(R.string.title_section2));
        // Position 3 has no TAB_ constant. This fourth entry makes the adapter report four tabs,
        // and getItem maps it to the about page.
        titles.put(3, this.getString(R.string.title_section3));
        titles.put(TAB_BROWSE, this.getString(R.string.title_section4));

        // Initialize key members.
        browsers.loadBrowsers();
        settings = new SettingsStore(this);
        settings.loadSettings();

        SnapshotUtils.cleanupOldFiles(this);
        File filesDir = getExternalFilesDir(null);
        // The map is cleared before loading so that entries from an earlier load do not linger;
        // this first load reads the app's external files directory.
        pdfFiles.entries.clear();
        pdfFiles.loadFiles(filesDir);

        // The handler holds the activity only weakly, so queued messages do not keep a destroyed
        // activity alive, and handleMessage drops them once it is gone.
        WeakReference<WebSnapshotActivity> activity = new WeakReference<>(this);
        uiHandler = new UiHandler(activity);
        pdfEngine = PlatformSupport.create().createRenderer(this, uiHandler);
        pdfScanner = new SnapshotStorage(this, uiHandler);

        setContentView(R.layout.activity_tabbed);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Display each tab.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(tabsAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 and 1 are the tabs with options menus, so the toolbar that carries
                // those menus is shown there and hidden on 2 and 3.
                if (position == 0 || position == 1) {
                    getSupportActionBar().show();
                } else if (position == 2 || position == 3) {
                    getSupportActionBar().hide();
                }
            }
        });

        registerPrintReceiver();
        setSpinnerVisible(false);
        // Runs last because it moves the pager, which must already have its adapter.
        selectStartTab();
    }

    public void customizeAds() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so the local broadcast manager stops holding
        // it.
        unregisterPrintReceiver();
        ((BitmapRenderer) pdfEngine).recycleThumbnail();
    }

    public void shareFile(File file) {
        try {
            sharePdf(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        } catch (IllegalArgumentException e) {
            showToastRes(R.string.no_shareable);
        }
    }

    public void sharePdf(Uri contentUri) {
        // A null URI does nothing. The chooser lists apps that accept application/pdf. The read
        // grant flag lets the chosen app open the provider URI, and when no app can take it a
        // toast replaces the ActivityNotFoundException.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        if (contentUri != null) {
            sendIntent.setType("application/pdf");
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(sendIntent, "Share PDF via:"));
            } catch (ActivityNotFoundException e) {
                showToastRes(R.string.no_pdf);
            }
        }
    }

    public void openPdf(Uri contentUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (contentUri != null) {
            intent.setDataAndType(contentUri, "application/pdf");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Unlike sharePdf, this checks resolveActivity first, so a missing viewer shows the
            // toast without any exception being thrown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showToastRes(R.string.no_pdf);
            }
        }
    }

    public boolean isEeaRegion() {
        return false;
    }

    /**
     * Supplies the tab count and the tab titles.
     */
    public class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment yet for a position.
            // Position 0 gives PdfListFragment, 1 gives SnapshotFragment, 2 gives MainFragment and
            // 3 gives AboutFragment. Each stores its position under the key position, which
            // PdfListFragment later reads back.
            if (position == 3) {
                return AboutFragment.newInstance(position);
            }
            android.support.v4.app.Fragment fragment = position == TAB_SNAPSHOTS ? new PdfListFragment()
                    : position == TAB_BROWSE ? new SnapshotFragment() : new MainFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Four once onCreate has filled titles.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Titles are upper-cased in the device's default locale; a position without an entry
            // would make get return null here.
            return titles.get(position).toUpperCase(l);
        }
    }

    /**
     * We need to override the results of the permissions request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Inside this method the name permissions refers to the parameter array, so the
        // PermissionHandler field has to be reached as this.permissions.
        this.permissions.handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Reacts to the answer of the storage permission request.
     */
    public class PermissionHandler {

        public void handlePermissionResult(int requestCode, int[] grantResults) {
            if (requestCode == REQUEST_CODE_PERMS) {
                // An empty grantResults array, which the platform passes when the request is
                // interrupted, counts as a refusal and shows the explanation toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToastRes(R.string.import_explain_ready);
                } else {
                    showToastRes(R.string.import_explain_toast);
                }
            }
        }

        public void requestPermsForImporting() {
            // Does nothing when write access is already granted. Otherwise it either shows the
            // rationale dialog or asks the system directly, and the answer comes back through
            // onRequestPermissionsResult with REQUEST_CODE_PERMS.
            if (ContextCompat.checkSelfPermission(WebSnapshotActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(WebSnapshotActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // Explain why we need the permission before asking.
                    showAppDialog(DIALOG_PERMISSION_RATIONALE, new Bundle());
                } else {
                    ActivityCompat.requestPermissions(WebSnapshotActivity.this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            REQUEST_CODE_PERMS);
                }
            }
        }
    }

    /**
     * Finds the apps that can open a web page.
     */
    public class BrowserLoader {

        public List<ViewerApp> browserList;

        public void loadBrowsers() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The fixed web address only serves to match activities that view text/html over http.
            // The resulting list feeds the browser links on the main and browse pages and the
            // lookup in jsLaunchBrowser.
            intent.setDataAndType(Uri.parse("http://www.google.com"), "text/html");
            browserList = ViewerApp.queryViewerApps(WebSnapshotActivity.this, intent);
        }
    }

    /**
     * This is the content page for the snapshots folder, it will gather up every
     * PDF file in the output folder and display them in a selectable list.
     */
    public static class PdfListFragment extends BaseFragment {

        @Override
        public void loadContent() {
            configureWebView();
            webView.loadDataWithBaseURL("file:///",
                    getListContent(getMainActivity(), getMainActivity().pdfFiles),
                    "text/html",
                    "utf-8",
                    null);
        }

        private String getListContent(WebSnapshotActivity mainActivity, SnapshotLibrary pdfFiles) {

            String template;
            String contentIn;

            StringBuilder htmlList;
            // The nested replaces build one row template with five placeholders: CHECKED, PATH,
            // NAME, DATE and TIME. For each file NAME is filled first and the others follow.
            String itemTemplate = "<tr><td>%%INPUT%%</td><td>%%TEXT%%</td></tr>";
            String inputTemplate = "<input type=\"checkbox\" %%CHECKED%% %%ONCLICK%%>&nbsp;&nbsp;";
            itemTemplate = itemTemplate.replace("%%INPUT%%", inputTemplate);
            String onClickTemplate = "onClick=\"android.jsFileClicked('%%PATH%%', this.checked)\"";
            itemTemplate = itemTemplate.replace("%%ONCLICK%%", onClickTemplate);
            String dateTime = "<span class='dd'>%%NAME%%</span><br/>%%DATE%% %%TIME%%";
            itemTemplate = itemTemplate.replace("%%TEXT%%", dateTime);

            Resources res = mainActivity.getResources();
            // list_template must contain %%PDFS%%, the only placeholder replaced in it below.
            template = SnapshotUtils.readStream(res.openRawResource(R.raw.list_template));

            // Without files we only show a note.
            if (pdfFiles.entries.size() == 0) {
                contentIn = "<li>No files found</li>";
            } else {
                // We do have files to link to, generate the actual html.
                htmlList = new StringBuilder();
                ArrayList<SnapshotLibrary.SnapshotFile> snapshots = new ArrayList<>(pdfFiles.entries.values());
                // Sorts a copy in the natural order that SnapshotFile defines, so the library's
                // map itself is untouched.
                Collections.sort(snapshots);
                for (SnapshotLibrary.SnapshotFile pdfFile : snapshots) {
                    // An entry not marked valid falls back to its raw file name. Either text is
                    // HTML-encoded, so a name containing < or & renders as plain text.
                    String fileName = pdfFile.valid ? pdfFile.title : pdfFile.fileName;
                    String itemContent = itemTemplate.replace("%%NAME%%", TextUtils.htmlEncode(fileName));
                    // Reflects the selection stored in the library, so a redraw after clicks keeps
                    // the checkboxes as they were.
                    itemContent = itemContent.replace("%%CHECKED%%", pdfFile.selected ? "checked='checked'" : "");
                    // The path is escaped for JS first and then HTML-encoded, because it sits in
                    // JS inside a double-quoted attribute. The browser decodes the entities first,
                    // so O\'Brien travels as O\&#39;Brien and reaches the script as O\'Brien.
                    // Swapping the two steps would break this.
                    itemContent = itemContent.replace("%%PATH%%",
                            TextUtils.htmlEncode(toJsStringContent(pdfFile.file.getAbsolutePath())));
                    itemContent = itemContent.replace("%%DATE%%", pdfFile.date);
                    itemContent = itemContent.replace("%%TIME%%", pdfFile.time);
                    htmlList.append(itemContent);
                    htmlList.append("\n");
                }

                String listContent = "<table>";
                listContent += "<tr><td colspan='2'><b>Select files:</b></td></tr>";
                listContent += "%%LIST%%</table>";
                contentIn = listContent.replace("%%LIST%%", htmlList.toString());
            }

            template = template.replace("%%PDFS%%", contentIn);
            return template;
        }

        /**
         * Backslashes are doubled before any other escape, so the backslashes added by later steps
         * are not doubled again. For example, the path a\b'c becomes a\\b\'c, which a
         * single-quoted JS string reads back as a\b'c.
         */
        private static String toJsStringContent(String value) {
            return value.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
        }

        public void refreshFileList() {
            // Find the files again so that we can hide or show the buttons.
            SnapshotLibrary lib = getMainActivity().pdfFiles;
            // Rebuilds the shared library from the storage directory. Clearing first means the map
            // holds only what this load finds. It does not redraw, so callers follow it with
            // loadContent.
            File outputDir = SnapshotUtils.getStorageDir(getMainActivity());
            lib.entries.clear();
            lib.loadFiles(outputDir);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // With an empty selection only the refresh item acts, yet every item is still reported
            // as handled.
            ArrayList<SnapshotLibrary.SnapshotFile> selected = getMainActivity().pdfFiles.getSelected();
            // The position this fragment was created for, 0 for the snapshots tab; the delete
            // branch uses it to bounce the pager.
            int currentTab = getArguments().getInt("position", 0);

            if (selected.size() < 1) {
                if (R.id.action_refresh == item.getItemId()) {
                    refreshFileList();
                    loadContent();
                }

                return true;
            }

            if (R.id.action_view == item.getItemId()) {
                // View, share and rename act on the first selected entry only. Its flag is cleared
                // and the list redrawn before the action, so the page no longer shows it ticked.
                selected.get(0).selected = false;
                loadContent();
                getMainActivity().openFile(selected.get(0).file);
            } else if (R.id.action_share == item.getItemId()) {
                selected.get(0).selected = false;
                loadContent();
                getMainActivity().shareFile(selected.get(0).file);
            } else if (R.id.action_rename == item.getItemId()) {
                selected.get(0).selected = false;
                loadContent();

                SnapshotLibrary.SnapshotFile pdfFile = selected.get(0);
                // Cue dialog to rename.
                String domain = pdfFile.valid ? pdfFile.title : pdfFile.fileName.replace(".pdf", "");
                Bundle bundle = new Bundle();
                bundle.putString("path", pdfFile.file.getAbsolutePath());
                bundle.putString("domain", domain);
                showDialogFor(DIALOG_RENAME, bundle);
            } else if (R.id.action_delete == item.getItemId()) {
                // Delete is the only action applied to every selected entry. Files already missing
                // are skipped and the result of delete is not checked, so the refresh that follows
                // shows whatever is actually left.
                for (SnapshotLibrary.SnapshotFile pdfFile : selected) {
                    pdfFile.selected = false;
                    if (pdfFile.file != null && pdfFile.file.exists()) {
                        pdfFile.file.delete();
                    }
                }

                refreshFileList();
                loadContent();

                // Force a refresh of the pdf tab.
                getMainActivity().pager.setCurrentItem(currentTab + 1);
                getMainActivity().pager.setCurrentItem(currentTab);
            }

            return true;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.pdfs, menu);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registering in the FragmentStore under TAB_SNAPSHOTS lets UiHandler find this
            // fragment when a reset or refresh message arrives.
            setHasOptionsMenu(true);
            getMainActivity().fragments.putFragment(TAB_SNAPSHOTS, this);
        }
    }

    public static class MainFragment extends BaseFragment {

        @Override
        public void loadContent() {

            // Display the main asset main.html
            Resources res = getMainActivity().getResources();
            // The main resource must contain both placeholders. TAB_SNAPSHOTS is inserted as the
            // text 0, and the browser list is rebuilt from browserList on each load.
            String content = SnapshotUtils.readStream(res.openRawResource(R.raw.main));
            configureWebView();
            String browserList = SnapshotUtils.buildAppLinksHtml(getMainActivity().browsers.browserList);
            content = content.replace("##DYNAMIC_BROWSER_LIST##", browserList);
            content = content.replace("##TAB_SNAPSHOTS##", Integer.toString(TAB_SNAPSHOTS));
            webView.loadDataWithBaseURL("file:///",
                    content,
                    "text/html",
                    "utf-8",
                    null);
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No options menu, which matches the hidden toolbar at this position.
            setHasOptionsMenu(false);
        }

    }

    public static class AboutFragment extends BaseFragment {

        @Override
        public void loadContent() {
            configureWebView();

            // Load the dynamic variables in to the page.
            String content;
            // Fallback values used when the package lookup throws; when the lookup succeeds,
            // versionName replaces 1.
            String versionName = "1";
            String versionCode = "0";
            String about = SnapshotUtils.readStream(getMainActivity().getResources().openRawResource(R.raw.about));
            try {
                versionCode = Integer.toString(getMainActivity().getPackageManager().getPackageInfo(getMainActivity()
                        .getPackageName(), 0).versionCode);
                versionName = getMainActivity().getPackageManager().getPackageInfo(getMainActivity()
                        .getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // we are only retrieving ourselves, so this will not throw, but need it for the language.
            }

            // Build up the about html differently depending on if we are lite or full version.
            String info;
            String eea = "";
            // The choice rests on comparing the package name with a fixed literal. That package
            // gets the about_lite text, plus the extra EEA block when isEeaRegion is true; every
            // other package gets about_adfree. As written in this class, isEeaRegion returns
            // false, so eea stays empty.
            if (getMainActivity().getPackageName().equals("com.teltator.android.websnapshots")) {

                info = SnapshotUtils.readStream(getMainActivity().getResources().openRawResource(R.raw.about_lite));

                if (getMainActivity().isEeaRegion()) {
                    eea = SnapshotUtils.readStream(getMainActivity().getResources().openRawResource(R.raw.about_lite_eea));
                }
            } else {
                info = SnapshotUtils.readStream(getMainActivity().getResources().openRawResource(R.raw.about_adfree));
            }

            // INSERT_VERSION is replaced before the other two placeholders, so a VERSION_NAME or
            // INSERT_EEA marker inside the inserted block is filled as well.
            content = about.replace("##INSERT_VERSION##", info);
            content = content.replace("##VERSION_NAME##", versionName);
            content = content.replace("##INSERT_EEA##", eea);
            webView.loadDataWithBaseURL("file:///",
                    content,
                    "text/html",
                    "utf-8",
                    null);
        }

        /**
         * Used by TabsAdapter for position 3 and stores the position the same way the other tabs
         * do.
         */
        public static android.support.v4.app.Fragment newInstance(int sectionNumber) {
            android.support.v4.app.Fragment fragment = new AboutFragment();
            Bundle args = new Bundle();
            args.putInt("position", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(false);
        }
    }

    public static class SnapshotFragment extends BaseFragment {

        /**
         * URL read from the activity's current intent on each load. While it is null the browse
         * tab shows its local start page, and the capture menu items only reset it.
         */
        public String pendingUrl;

        @Override
        public void loadContent() {
            // Reset.
            pendingUrl = null;

            // Check for a webpage in case we are handling a snapshot request.
            if (Intent.ACTION_SEND.equals(getMainActivity().getIntent().getAction())) {
                // Only an ACTION_SEND intent that carries EXTRA_TEXT yields a URL. resetAndReload
                // and handleSharedUrl rely on this: they swap in a new ACTION_SEND intent, with or
                // without the text, and then call loadContent.
                String url = getMainActivity().getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (url != null) {
                    pendingUrl = SnapshotUtils.normalizeScheme(url);
                }
            }

            // Load the actual web page they asked for, otherwise we load the homepage.
            if (pendingUrl != null) {

                // Load the actual web page they asked for.
                WebSettings webSettings = webView.getSettings();
                // Remote pages run scripts only when allowScripts is set, load images, and use a
                // wide viewport with overview mode, so the page is zoomed out to fit the screen
                // width.
                webSettings.setJavaScriptEnabled(getMainActivity().settings.allowScripts);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setBlockNetworkImage(false);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webView.setVisibility(WebView.VISIBLE);
                webView.setBackgroundColor(Color.WHITE);
                // Removing the bridge before loading means the remote page cannot call the
                // JsBridge methods. WebView applies the removal on the next load, which loadUrl
                // starts.
                webView.removeJavascriptInterface("android");
                webView.loadUrl(pendingUrl);

            } else {
                // Display the main asset snapshots.html
                configureWebView();
                Resources res = getMainActivity().getResources();
                // nada is the local start page. The settings rows and browser links are inserted
                // on each load, so they show the current values.
                String newTabContent = SnapshotUtils.readStream(res.openRawResource(R.raw.nada));
                String settingsHtml = getMainActivity().settings.toHtml();
                String browserList = SnapshotUtils.buildAppLinksHtml(getMainActivity().browsers.browserList);
                newTabContent = newTabContent.replace("##DYNAMIC_SETTINGS##", settingsHtml);
                newTabContent = newTabContent.replace("##DYNAMIC_BROWSER_LIST##", browserList);
                webView.loadDataWithBaseURL("file:///",
                        newTabContent,
                        "text/html",
                        "utf-8",
                        null);
            }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // Starts true, and only a started capture or a print hand-off clears it. Any other
            // outcome, including an unknown item or a missing pending URL, ends in resetAndReload,
            // which drops the shared URL.
            boolean error = true;
            // reset watermark setting
            ((BitmapRenderer) getMainActivity().pdfEngine).includeSourceUrl = getMainActivity().settings.useWatermark;

            if (R.id.action_full_pdf == item.getItemId() && this.pendingUrl != null) {

                boolean started = false;
                // capturePicture records the page's whole content, not just the visible part, and
                // its width and height size the render.
                Picture picture = webView.capturePicture();

                // Draw the whole page picture in to the renderer's bitmap and write it out.
                final BitmapRenderer pdfEngine = (BitmapRenderer) getMainActivity().pdfEngine;
                pdfEngine.pageUrl = this.pendingUrl;

                // busy stops two captures from running at once. It is set before drawing and
                // cleared here only when drawing fails. On success it stays set while
                // JpegSaveThread runs, and this code does not clear it.
                if (picture != null && pdfEngine.outputDir.exists() && !pdfEngine.busy) {
                    pdfEngine.busy = true;
                    pdfEngine.renderPage(picture.getWidth(), picture.getHeight());
                    boolean drawn;
                    Bitmap bitmap = pdfEngine.pageBitmap;
                    if (bitmap != null) {
                        try {
                            new Canvas(bitmap).drawPicture(picture, pdfEngine.clipRect);
                            drawn = true;
                        } catch (Throwable e) {
                            drawn = false;
                        }
                    } else {
                        drawn = false;
                    }
                    if (drawn) {
                        pdfEngine.new JpegSaveThread().start();
                        started = true;
                    } else {
                        pdfEngine.busy = false;
                    }
                }

                if (started) {
                    // started, OK no error will show spinner.
                    error = false;
                    getMainActivity().setSpinnerVisible(true);
                }

            } else if (R.id.action_screen_pdf == item.getItemId() && this.pendingUrl != null) {

                // default method via snapshot of the fragment.
                boolean started = false;
                final BitmapRenderer pdfEngine = (BitmapRenderer) getMainActivity().pdfEngine;
                pdfEngine.pageUrl = this.pendingUrl;

                // Same flow as the full capture, but sized to the WebView's own width and height
                // and drawn through scaleMatrix, so the bitmap holds what the view currently
                // shows.
                if (pdfEngine.outputDir.exists() && !pdfEngine.busy) {
                    pdfEngine.busy = true;
                    pdfEngine.renderPage(webView.getWidth(), webView.getHeight());
                    boolean drawn;
                    Bitmap bitmap = pdfEngine.pageBitmap;
                    if (bitmap != null) {
                        try {
                            Canvas canvas = new Canvas(bitmap);
                            canvas.setMatrix(pdfEngine.scaleMatrix);
                            webView.draw(canvas);
                            drawn = true;
                        } catch (Throwable e) {
                            drawn = false;
                        }
                    } else {
                        drawn = false;
                    }
                    if (drawn) {
                        pdfEngine.new JpegSaveThread().start();
                        started = true;
                    } else {
                        pdfEngine.busy = false;
                    }
                }

                if (started) {
                    // started, OK no error will show spinner.
                    error = false;
                    getMainActivity().setSpinnerVisible(true);
                }

            } else if (R.id.action_print_pdf == item.getItemId() && this.pendingUrl != null) {

                // correct path if printing is supported.
                if (getMainActivity().pdfEngine.usesPrintAdapter()) {
                    getMainActivity().pdfEngine.handlePage(webView, this.pendingUrl, getMainActivity());
                    error = false;
                }

            }

            // Reset the web view.
            if (error) {
                resetAndReload();
            }

            return true;
        }

        public void resetAndReload() {
            // An ACTION_SEND intent without EXTRA_TEXT makes loadContent find no URL, so the
            // browse tab returns to its start page and pendingUrl becomes null.
            Intent reset = new Intent(Intent.ACTION_SEND);
            getMainActivity().setIntent(reset);
            loadContent();
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            // Only show the menu item if printing is supported.
            MenuItem printMenuItem = menu.findItem(R.id.action_print_pdf);
            // Visible and enabled follow the same check, so the item is absent on renderers
            // without print support.
            printMenuItem.setVisible(getMainActivity().pdfEngine.usesPrintAdapter());
            printMenuItem.setEnabled(getMainActivity().pdfEngine.usesPrintAdapter());
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.tabbed, menu);
        }

        public void handleSharedUrl(String url) {

            // Input that fails the checks is dropped without any message, and the current page
            // stays loaded.
            boolean isValid = false;
            String goodUrl;

            // Get the latest settings.
            getMainActivity().settings.loadSettings();

            // Convenience method checks for valid location and scheme.
            if (getMainActivity().settings.useHttps) {
                goodUrl = URLUtil.guessUrl(SnapshotUtils.toHttpsUrl(url));
                isValid = URLUtil.isHttpsUrl(goodUrl) && URLUtil.isValidUrl(goodUrl);
            } else {
                goodUrl = URLUtil.guessUrl(SnapshotUtils.normalizeScheme(url));
                isValid = URLUtil.isHttpUrl(goodUrl) && URLUtil.isValidUrl(goodUrl);
            }

            // We'll open it up.
            if (isValid) {
                // The accepted URL is stored as the activity's intent, so loadContent picks it up
                // exactly like a URL shared from another app.
                Intent reset = new Intent(Intent.ACTION_SEND);
                reset.putExtra(Intent.EXTRA_TEXT, goodUrl);
                getMainActivity().setIntent(reset);
                loadContent();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registering under TAB_BROWSE lets UiHandler reset or reload this tab and hide its
            // WebView during an import.
            setHasOptionsMenu(true);
            getMainActivity().fragments.putFragment(TAB_BROWSE, this);
        }

    }

    /**
     * Base for the tab fragments, each shows its content in a web view.
     */
    public static abstract class BaseFragment extends android.support.v4.app.Fragment {

        /**
         * Set in onCreateView. loadContent and configureWebView assume it exists, so they must not
         * run before the view is created.
         */
        public WebView webView;
        /**
         * Each fragment has its own bridge and page client; both are inner classes that reach the
         * activity through this fragment.
         */
        public final JsBridge jsBridge = new JsBridge();
        public final WebViewClient pageClient = new PageClient();

        @Override
        public void onResume() {
            // Mark the resume as handled and reload the content.
            super.onResume();
            // Content is rebuilt on every resume, so new files or changed settings appear when the
            // tab comes back.
            loadContent();
        }

        public void showDialogFor(int id, Bundle bundle) {
            AppDialogFragment dialog = new AppDialogFragment();
            bundle.putInt("id", id);
            dialog.setArguments(bundle);

            // Set the target.
            // The dialog is shown through this fragment's manager with request code 1.
            dialog.setTargetFragment(this, 1);
            dialog.show(this.getFragmentManager(), "dialog");
        }

        public WebSnapshotActivity getMainActivity() {
            // Returns null once the fragment is detached. Callbacks that can outlive the fragment,
            // such as those in PageClient, check for this.
            if (getActivity() == null) {
                return null;
            }
            return (WebSnapshotActivity) getActivity();
        }

        public abstract void loadContent();

        public void configureWebView() {
            WebSettings webSettings = webView.getSettings();
            // Local pages need scripts for their android calls. They block network images and use
            // the narrow, non-overview layout with font size 18.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setBlockNetworkImage(true);
            webSettings.setDefaultFontSize(18);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setUseWideViewPort(false);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.setVisibility(WebView.VISIBLE);
            webView.setBackgroundColor(SnapshotUtils.backgroundColor);
            // Removing before adding keeps exactly one bridge under the name android, even though
            // this runs on every load; that name is what the pages' onClick code calls.
            webView.removeJavascriptInterface("android");
            webView.addJavascriptInterface(jsBridge, "android");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Update main UI with our newly created fragment.
            View mainView = inflater.inflate(R.layout.fragment_webview, container, false);
            webView = (WebView) mainView.findViewById(R.id.fragment_webview);
            // Hide fragment until it gets content, otherwise we get flicker on the spinner.
            webView.setVisibility(View.INVISIBLE);
            // Let the scroll bar overlay the content.
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The client is set before the first load, so the spinner also follows the first page.
            webView.setWebViewClient(pageClient);
            configureWebView();
            return mainView;
        }

        /**
         * These methods are bridges from javascript, we are mostly doing changes to
         * the native preferences.
         */
        public class JsBridge {

            //
            // Tab 1 Methods - PDF Files bridging.
            //

            @JavascriptInterface
            public void jsFileClicked(String path, boolean isChecked) {
                // Called by a checkbox with the absolute path that getListContent embedded, which
                // is the key looked up here. Only the in-memory flag changes, and nothing is
                // redrawn.
                SnapshotLibrary.SnapshotFile file = getMainActivity().pdfFiles.entries.get(path);
                file.selected = isChecked;
            }

            //
            // Tab 2 Methods - Load Web Page bridging.
            //

            @JavascriptInterface
            public void jsLaunchBrowser(String appName) {
                // Launches the first app whose label equals the name exactly, using its package's
                // launch intent. Any exception while starting it, or finding no match, shows the
                // no-browser toast.
                boolean launched = false;
                List<ViewerApp> browsers = getMainActivity().browsers.browserList;
                if (browsers != null && browsers.size() > 0) {
                    for (ViewerApp app : browsers) {
                        if (app.label.equals(appName)) {
                            Intent launchIntent = getMainActivity().getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
                            try {
                                getMainActivity().startActivity(launchIntent);
                                launched = true;
                            } catch (Exception e) {
                                launched = false;
                            }
                            break;
                        }
                    }
                }
                if (!launched) {
                    getMainActivity().showToastRes(R.string.no_browser);
                }
            }

            @JavascriptInterface
            public void jsCustomizeAds() {
                // Bridge methods run on a thread owned by WebView, not on the main thread, so work
                // that touches views, dialogs or the pager is posted to uiHandler, as here.
                getMainActivity().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMainActivity().customizeAds();
                    }
                });
            }

            @JavascriptInterface
            public void jsImportClicked() {
                // With write permission the spinner is shown and the scan starts; UiHandler's
                // HANDLER_IMPORT_FOUND and HANDLER_IMPORT_NONE cases hide the spinner again.
                getMainActivity().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Verify the permissions so we don't get surprised later.
                        boolean haveAllPerms = true;
                        boolean writePerms = ContextCompat.checkSelfPermission(getMainActivity(),
                                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
                        haveAllPerms = haveAllPerms && writePerms;

                        if (haveAllPerms) {
                            // We have the permissions needed to execute, go ahead.
                            getMainActivity().setSpinnerVisible(true);
                            getMainActivity().pdfScanner.startScan();
                        } else {
                            // We are missing permissions, we need to request them.
                            getMainActivity().permissions.requestPermsForImporting();
                        }
                    }
                });

            }

            @JavascriptInterface
            public void jsLoadUrl(String url) {

                // Unlike handleSharedUrl, this ignores useHttps: the URL is forced to https and
                // must still be https after guessUrl for it to load.
                String urlStr = SnapshotUtils.toHttpsUrl(url);
                boolean isValid = false;
                String goodUrl = URLUtil.guessUrl(urlStr);
                isValid = URLUtil.isHttpsUrl(goodUrl) && URLUtil.isValidUrl(goodUrl);

                // We'll open it up.
                if (isValid) {
                    Intent reset = new Intent(Intent.ACTION_SEND);
                    reset.putExtra(Intent.EXTRA_TEXT, goodUrl);
                    getMainActivity().setIntent(reset);
                    // setIntent runs here on the bridge thread, but loadContent is posted so the
                    // WebView is touched only on the main thread.
                    getMainActivity().uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadContent();
                        }
                    });
                }
            }

            @JavascriptInterface
            public void jsNewUrl() {
                getMainActivity().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialogFor(DIALOG_NEW_URL, new Bundle());
                    }
                });
            }

            /**
             * Opens the print details page in the browse tab.
             */
            @JavascriptInterface
            public void jsPrintServiceFaq() {
                // The help page reaches the browse tab the same way a shared URL does: it becomes
                // the intent's EXTRA_TEXT, and HANDLER_SHOW_PRINT_HELP reloads the browse fragment
                // and switches to it on the main thread.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://vendor.example/web-snapshots/print_details.html");
                getMainActivity().setIntent(sendIntent);
                getMainActivity().uiHandler.sendEmptyMessage(HANDLER_SHOW_PRINT_HELP);
            }

            @JavascriptInterface
            public void jsPrintSettings() {
                PlatformSupport.create().openPrintSettings(getMainActivity());
            }

            @JavascriptInterface
            public void jsPrintSpoolerInfo() {
                SnapshotUtils.openAppSettings("com.android.printspooler", getMainActivity());
            }

            @JavascriptInterface
            public void jsPrivacyClicked() {
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://vendor.example/privacy/web-snapshots-privacy-policy.html"));
                try {
                    getMainActivity().startActivity(i);
                } catch (Exception e) {
                    getMainActivity().showToast("No web browser was detected.");
                }
            }

            //
            // Tab 4 About methods.
            //

            @JavascriptInterface
            public void jsRatingsClicked() {
                getMainActivity().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SnapshotUtils.openAppInMarket(getMainActivity(), "android");
                    }
                });
            }

            @JavascriptInterface
            public void jsSendFeedback() {
                SnapshotUtils.sendFeedbackEmail(getMainActivity());
            }

            //
            // Tab 3 Settings methods.
            //

            @JavascriptInterface
            public void jsSet(String name, boolean isChecked) {
                // setSetting ignores names other than allowScripts, useWatermark and useHttps, and
                // saves known ones at once.
                getMainActivity().settings.setSetting(name, isChecked);
            }

            @JavascriptInterface
            public void jsSetPage(final int page) {
                // Posted because the pager must change on the main thread; the page number comes
                // straight from the script.
                getMainActivity().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMainActivity().pager.setCurrentItem(page);
                    }
                });
            }

            @JavascriptInterface
            public void jsShowOpenBeta() {
                // The testing page address is built from this app's package name.
                String url = String.format("https://play.google.com/apps/testing/%s", getMainActivity().getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    getMainActivity().startActivity(i);
                } catch (Exception e) {
                    getMainActivity().showToast("No web browser was detected.");
                }
            }

            @JavascriptInterface
            public void jsUpgradeClicked() {
                getMainActivity().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(getMainActivity(), ShopActivity.class);
                        try {
                            // Start the shop from this fragment. If the shop cannot be started
                            // from it, the catch opens the store listing instead.
                            startActivity(i);
                        } catch (Exception eShop) {
                            // no shop installed, send to play store.
                            SnapshotUtils.openMarket(getMainActivity(),
                                    "android",
                                    "com.teltator.android.websnapshotsadfree");
                        }
                    }
                });

            }
        }

        /**
         * Shows the spinner while a page loads.
         */
        public class PageClient extends WebViewClient {

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageStarted shows the spinner, and onPageFinished or onReceivedError hides it.
                // Each callback first checks for a detached fragment, because the WebView can
                // report after the activity is gone.
                super.onPageFinished(view, url);
                if (getMainActivity() == null) {
                    return;
                }
                getMainActivity().setSpinnerVisible(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (getMainActivity() == null) {
                    return;
                }
                getMainActivity().setSpinnerVisible(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (getMainActivity() == null) {
                    return;
                }
                getMainActivity().setSpinnerVisible(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView follow links itself instead of handing them to
                // another app.
                return false;
            }
        }
    }

    /**
     * A new intent may carry a page to snapshot, so the start tab is picked again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent is what lets SnapshotFragment.loadContent see the new URL,
        // since it reads getIntent() on each load. selectStartTab also raises the run counter
        // here.
        setIntent(intent);
        selectStartTab();
    }

    public void registerPrintReceiver() {

        IntentFilter ifilter = new IntentFilter(PRINT_MESSAGE);
        // Only local broadcasts with action PRINT_MESSAGE reach this receiver, which forwards to
        // uiHandler, so uiHandler must already exist.
        printReceiver = new WebSnapshotActivity.PrintReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, ifilter);
    }

    public void unregisterPrintReceiver() {
        // The null check covers a call made before registerPrintReceiver ran.
        if (printReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        }
    }

    public class PrintReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PRINT_MESSAGE.equals(intent.getAction())) {
                // Send the message to the ui thread and tell it how it's going.
                final int handlerWhat = intent.getIntExtra(PRINT_WHAT, -1);
                uiHandler.sendEmptyMessage(handlerWhat);
            }
        }
    }

    public static class SettingsStore {
        /**
         * Cached copies of three boolean preferences. loadSettings fills them, each defaulting to
         * true when unset, and setSetting writes all three back.
         */
        public boolean allowScripts;
        public boolean useWatermark;
        public boolean useHttps;
        public SharedPreferences prefs;

        public SettingsStore(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        public String buildRow(String settingName, String description, boolean isChecked) {
            // CLICK inserts a text that still contains NAME, so NAME has to be replaced after it.
            // For example, buildRow("useWatermark", "Apply a watermark.", true) gives a checked
            // box whose click runs android.jsSet("useWatermark", this.checked).
            String template = "<tr><td><input type='checkbox' %%CHECKED%% onClick='%%CLICK%%'></td><td>%%DESC%%</td></tr>";
            template = template.replace("%%CHECKED%%", isChecked ? "checked='checked'" : "");
            template = template.replace("%%CLICK%%", "android.jsSet(\"%%NAME%%\", this.checked);");
            template = template.replace("%%DESC%%", description);
            template = template.replace("%%NAME%%", settingName);
            return template;
        }

        public void loadSettings() {
            allowScripts = prefs.getBoolean("allowScripts", true);
            useWatermark = prefs.getBoolean("useWatermark", true);
            useHttps = prefs.getBoolean("useHttps", true);
        }

        public void setSetting(String name, boolean isChecked) {

            if ("allowScripts".equals(name)) {
                allowScripts = isChecked;
            } else if ("useWatermark".equals(name)) {
                useWatermark = isChecked;
            } else if ("useHttps".equals(name)) {
                useHttps = isChecked;
            } else {
                // An unknown name returns before saving, so the preferences stay untouched.
                return;
            }

            saveSettings();
        }

        public void saveSettings() {
            // All three values are written together with apply, which updates the in-memory
            // preferences at once and writes them to disk in the background.
            prefs.edit()
                    .putBoolean("allowScripts", this.allowScripts)
                    .putBoolean("useWatermark", this.useWatermark)
                    .putBoolean("useHttps", this.useHttps)
                    .apply();
        }

        public String toHtml() {
            // Only scripts and watermark get rows; useHttps has no checkbox on this page.
            return new StringBuilder("<table>")
                    .append(buildRow("allowScripts", "Allow scripts to run.", allowScripts))
                    .append(buildRow("useWatermark", "Apply a watermark.", useWatermark)).append("</table>")
                    .toString();
        }

    }

    /**
     * The implicit super() binds this handler to the looper of the thread that builds it, which is
     * the main thread in onCreate, so handleMessage may touch views.
     */
    public static class UiHandler extends Handler {

        public WeakReference<WebSnapshotActivity> activityRef;

        public UiHandler(WeakReference<WebSnapshotActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            WebSnapshotActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            SnapshotFragment frag;
            PdfListFragment activeFrag;

            // Cases that end in break fall through to hiding the spinner at the bottom. Cases that
            // end in return leave the spinner as it is or set it themselves.
            switch (msg.what) {
                case HANDLER_SERVICE_ERROR:
                    activity.showToast("An error occurred");
                    break;
                case HANDLER_ERROR_OCCURRED:
                    activity.showToast("An error occurred");
                    // Reset the page back to a pristine form. We will need to reset the intent.
                    frag = (SnapshotFragment) activity.fragments.getFragment(TAB_BROWSE);
                    if (frag != null) {
                        frag.resetAndReload();
                    }
                    break;
                case HANDLER_RENDER_BUSY:
                    // If no render is running, the message only hides the spinner. While a render
                    // runs, a toast is shown and the spinner stays up.
                    if (!((BitmapRenderer) activity.pdfEngine).busy) {
                        break;
                    }
                    // Tell them to go away we are busy.
                    activity.showToast("Still working, try again later.");
                    return;
                case HANDLER_RESET:
                    // reset the snapshot page because it likely has a messed up layout now.
                    frag = (SnapshotFragment) activity.fragments.getFragment(TAB_BROWSE);
                    if (frag != null) {
                        frag.resetAndReload();
                    }
                    activity.pager.setCurrentItem(TAB_SNAPSHOTS);
                    activeFrag = (PdfListFragment) activity.fragments.getFragment(TAB_SNAPSHOTS);
                    if (activeFrag != null) {
                        activeFrag.refreshFileList();
                        activeFrag.loadContent();
                    }
                    break;
                case HANDLER_REFRESH:
                    activity.pager.setCurrentItem(TAB_SNAPSHOTS);
                    activeFrag = (PdfListFragment) activity.fragments.getFragment(TAB_SNAPSHOTS);
                    if (activeFrag != null) {
                        activeFrag.refreshFileList();
                        activeFrag.loadContent();
                    }
                    break;
                case HANDLER_IMPORT_FOUND:
                    // Tell them how many files were found and ask them if they want to show the files.
                    activity.setSpinnerVisible(false);
                    Bundle state = new Bundle();
                    // The count shown is the size of the scanner's own store, not of the main
                    // library.
                    state.putInt("pdfsFound", activity.pdfScanner.store.entries.size());
                    activity.showAppDialog(DIALOG_IMPORT_COMPLETE, state);
                    return;
                case HANDLER_IMPORT_NONE:
                    activity.setSpinnerVisible(false);
                    activity.showToastRes(R.string.import_body_none);
                    return;
                case HANDLER_STARTING_IMPORT:
                    frag = (SnapshotFragment) activity.fragments.getFragment(TAB_BROWSE);
                    if (frag != null) {
                        // The browse WebView stays hidden for the length of the import and is
                        // shown again on HANDLER_STOPPING_IMPORT.
                        frag.webView.setVisibility(View.INVISIBLE);
                    }
                    return;
                case HANDLER_STOPPING_IMPORT:
                    frag = (SnapshotFragment) activity.fragments.getFragment(TAB_BROWSE);
                    if (frag != null) {
                        frag.webView.setVisibility(View.VISIBLE);
                    }
                    return;
                case HANDLER_SHOW_PRINT_HELP:
                    frag = (SnapshotFragment) activity.fragments.getFragment(TAB_BROWSE);
                    if (frag != null) {
                        // The fragment reloads from the intent that jsPrintServiceFaq stored, and
                        // then the pager moves to it.
                        frag.loadContent();
                    }
                    activity.pager.setCurrentItem(TAB_BROWSE);
                    return;
                default:
                    super.handleMessage(msg);
                    return;
            }
            activity.setSpinnerVisible(false);
        }
    }

    public void selectStartTab() {
        // The counter is read and written back one higher on every call, onNewIntent included. A
        // main launch opens the welcome tab only when the stored count was 0 and opens the file
        // list otherwise. ACTION_SEND opens the browse tab, and any other action leaves the pager
        // where it is.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long numberAppStarts = prefs.getLong("timesRun_v3", 0);
        prefs.edit().putLong("timesRun_v3", numberAppStarts + 1).apply();

        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            if (numberAppStarts == 0) {
                // welcome screen
                pager.setCurrentItem(TAB_WELCOME);
            } else {
                // show the files tab.
                pager.setCurrentItem(TAB_SNAPSHOTS);
            }
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            // show or update browser
            pager.setCurrentItem(TAB_BROWSE);
        }
    }

    public class FragmentStore {

        /**
         * An in-memory bundle used only to hold the fragment manager's references; it is never
         * saved with the activity state.
         */
        public final Bundle state = new Bundle();

        public android.support.v4.app.Fragment getFragment(int page) {
            String tag = "fragment_" + page;
            android.support.v4.app.Fragment fragment = null;
            try {
                // getFragment throws when the stored fragment is no longer in the manager, and it
                // returns null for a page that was never stored, so callers get null in both cases
                // and must check for it.
                fragment = getSupportFragmentManager().getFragment(state, tag);
            } catch (Exception e) {
                Log.d("fragment store", "get fragment returned null");
            }
            return fragment;
        }

        public void putFragment(int page, android.support.v4.app.Fragment fragment) {
            // putFragment throws IllegalStateException when the fragment is not active in this
            // manager, which is why the fragments call it from their onCreate, after they are
            // attached.
            getSupportFragmentManager().putFragment(state, "fragment_" + page, fragment);
        }
    }

    public void showToast(String message) {
        showToastFor(message, Toast.LENGTH_LONG);
    }

    public void showToastFor(final String message, final int duration) {
        // Posted to uiHandler so it can be called from bridge or worker threads. uiHandler must
        // already exist, which holds only after onCreate has set it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WebSnapshotActivity.this, message, duration).show();
            }
        });
    }

    public void showToastRes(int resId) {
        showToastFor(this.getString(resId), Toast.LENGTH_LONG);
    }

    public void setSpinnerVisible(boolean visible) {

        // spinner_div comes from the layout set in onCreate, so calling this before setContentView
        // finds no view.
        FrameLayout progress = (FrameLayout) WebSnapshotActivity.this.findViewById(R.id.spinner_div);
        progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
