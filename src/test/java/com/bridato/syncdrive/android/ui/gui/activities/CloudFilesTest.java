/*
 * Drives the signed-in app through Robolectric screens against the session's CloudServer and
 * checks the results on the cloud, on external storage and in content providers. setUp starts a
 * CloudSignIn on mobile data and signs in, then switches the host to Wi-Fi, broadcasts that and a
 * charging battery, and sets a package signature; tearDown closes the session. Each test seeds
 * files with twoPicturesSynced or filesOfAnotherDevice and reaches a screen through fromDrawer,
 * gallery, gridOf or searched. It acts through DataViewFragment callbacks and its action mode, and
 * waits out background work with loops around settle(), each capped at a fixed count.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import cloud.CloudServer;
import android.app.Activity;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment;
import start.AppGraph;
import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;
import start.SearchDialogStandIn;
import start.SyncHost;
import start.CloudSignIn;
import start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cloud's files (the stand-in's) for a new user signed in from the launcher (start.CloudSignIn),
 * the device then on Wi-Fi, after the app's vault sync: the gallery lists both pictures from the
 * cache with their content and thumbnail links; the search screen refuses "be" and finds beach.jpg
 * by its name; upload, download and open, restore, shares and albums.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@org.robolectric.annotation.Config(shadows = SearchDialogStandIn.class)
public class CloudFilesTest {

    /**
     * Filled by setUp for each test and released by tearDown through session.close(), so every
     * test starts from a new sign-in and a new cloud.
     */
    CloudSignIn session;
    android.app.Activity home;
    CloudServer cloud;
    AuthenticationStorage auth;

    @Before
    public void setUp() throws Exception {
        // Sign-in runs with the host on mobile data; the switch to Wi-Fi comes only after it.
        session = CloudSignIn.start(Host.Network.MOBILE);
        home = session.signIn();
        cloud = session.cloud;
        auth = AppGraph.get(AuthenticationStorage.class);
        // the device then joins Wi-Fi, its battery charging; installed signed
        Application application = session.app();
        Host.network(application, Host.Network.WIFI);
        // Host.network sets the host's state, and the connectivity-change broadcast is sent as
        // well, so receivers registered for it learn of the switch.
        application.sendBroadcast(ConnectivityStateTest.connectivityChange(application));
        // Sticky, so a receiver registered later still gets this last battery state at
        // registration: level 90 of scale 100, plugged into USB.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Gives the installed package one fixed signature in its mutable package info, so a
        // signature check such as the status screen's in the notification test finds one.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {7, 1, 3})};
        // Runs the main looper until it is idle, so the broadcasts above are delivered before any
        // test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Prepends the cloud's base URL to path and passes the call on through CloudMusicTest.call
     * with the session; body and type are null for the share GETs below.
     */
    String cloudCall(String method, String path, String body, String type) throws Exception {
        return CloudMusicTest.call(session, method, cloud.baseUrl() + path, body, type);
    }

    /** Two pictures in the user's repository SyncDrive, and the app's vault sync run. */
    void twoPicturesSynced() throws Exception {
        CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg", "dunes.jpg");
    }

    /**
     * Thirty rounds of 100 ms of looper time plus 20 ms of real sleep: 3 s of main-thread clock
     * and about 0.6 s of wall time, so posted UI work and background threads both progress.
     * Callers loop on it until their condition holds.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The grid screen the intent opens, once its list has loaded. */
    static DescriptionItemAdapter gridOf(Intent intent) throws InterruptedException {
        // setup takes the activity through create, start and resume; the adapter is read only
        // after settle, and the cast expects the list under R.id.gW to hold a
        // DescriptionItemAdapter by then.
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        settle();
        return (DescriptionItemAdapter) ((RecyclerView) grid.findViewById(R.id.gW)).getAdapter();
    }

    /**
     * Another device's files in the user's repository: two photos with their capture and creation dates as
     * system attributes (as the app's uploads record them), one with none, a pdf and a txt; then the vault sync
     * the app asks for.
     */
    void filesOfAnotherDevice() throws Exception {
        // The SyncDrive repository is created before any content or file entry is posted into it.
        CloudMusicTest.dv(session, "POST", "repository?name=SyncDrive", null);
        // Each row is parent path, name, mime type and a date. A null date leaves the file without
        // date attributes, which is why attic.jpg is expected under Unknown year and Unknown date
        // in the gallery test.
        String[][] made = {{"/Pictures", "beach.jpg", "image/jpeg", "2026-11-03 10:00:00"},
                {"/Pictures", "dunes.jpg", "image/jpeg", "2025-06-10 09:30:00"}, {"/Pictures", "attic.jpg", "image/jpeg", null},
                {"/Documents", "tax_notes_2023.pdf", "application/pdf", null}, {"/Documents", "todo.txt", "text/plain", null}};
        StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
        for (String[] f : made) {
            // Each file's content, its name plus " bytes", is uploaded first; the regex captures
            // the answer's contentToken up to the next '<', and that token ties the file entry to
            // the content. For beach.jpg the content is "beach.jpg bytes", the string the download
            // tests compare.
            Matcher token = Pattern.compile("<contentToken>([^<]+)<").matcher(CloudMusicTest.dv(session, "POST", "content", f[1] + " bytes"));
            // Fails here when an upload answer has no token, rather than posting a file entry
            // without one.
            assertTrue(token.find());
            files.append("<file><name>").append(f[1]).append("</name><parentPath>").append(f[0]).append("</parentPath><contentToken>")
                    .append(token.group(1)).append("</contentToken><clientAttribute name=\"Mime-Type\">").append(f[2]).append("</clientAttribute>");
            // The one date goes into both Creation-Date and Capture-Date; for dunes.jpg that is
            // 2025-06-10 09:30:00, which the gallery test expects under June, 2025.
            if (f[3] != null) {
                files.append("<systemAttribute name=\"Creation-Date\">").append(f[3]).append("</systemAttribute>")
                        .append("<systemAttribute name=\"Capture-Date\">").append(f[3]).append("</systemAttribute>");
            }
            files.append("</file>");
        }
        // All five entries go to the cloud in one batch under the repository.
        CloudMusicTest.dv(session, "POST", "repository/SyncDrive/file", files.append("</files>").toString());
        CloudMusicTest.cameBack(session.app(), listed -> listed.containsAll(java.util.Arrays.asList("beach.jpg", "todo.txt")));
    }

    /**
     * The instance form uses this test's home screen; the static form is shared with other tests
     * that bring their own.
     */
    Activity fromDrawer(int item) throws Exception {
        return fromDrawer(home, item);
    }

    /** The home screen's drawer opened and its item tapped: the screen it opens, loaded. */
    static Activity fromDrawer(Activity home, int item) throws Exception {
        // While IntentActivityManager reports authentication in progress, the host's started
        // services are run and the looper settled, up to 100 rounds; after that the drawer is
        // opened regardless.
        IntentActivityManager auth = AppGraph.get(IntentActivityManager.class);
        for (int i = 0; i < 100 && auth.isAuthInProgress(); i++) {
            SyncHost.runStartedServices(home.getApplication());
            DrawerLogOutTest.settle(1);
        }
        // A click on the home menu item opens the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home);
        DrawerLogOutTest.settle(5);
        NavigationDrawerFragment drawer = null;
        // Keeps the last NavigationDrawerFragment in the fragment list; drawer stays null when
        // there is none, and the tap below then fails.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            drawer = f instanceof NavigationDrawerFragment ? (NavigationDrawerFragment) f : drawer;
        }
        // Earlier starts are cleared, so the next started activity read below is the one the
        // drawer row started.
        shadowOf(home).clearNextStartedActivities();
        // The drawer's private recyclerView is read by reflection; the row is tapped by the item
        // id and the text that id's string resource gives.
        DrawerLogOutTest.tap(ReflectionHelpers.getField(drawer, "recyclerView"), item, home.getString(item));
        Intent open = shadowOf(home).getNextStartedActivity();
        // Polls up to 300 settle rounds for the started screen; open stays null if nothing
        // started, and getComponent then throws.
        for (int i = 0; i < 300 && open == null; i++) {
            DrawerLogOutTest.settle(1);
            open = shadowOf(home).getNextStartedActivity();
        }
        // Builds whatever activity class the intent names, so the same helper serves every drawer
        // item.
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
        settle();
        return screen;
    }

    /** The rows the screen's current list shows, the screen drawn on a phone's (a frame of the host's). */
    static RecyclerView rowsOf(Activity screen) throws InterruptedException {
        // The whole window is measured and laid out at exactly 480 by 800, so views get sizes and
        // the pager creates its pages.
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        // pagerAdapter is private and read by reflection; its current fragment's view holds the
        // list.
        Fragment page = ((GridListViewPager.MyFragmentAdapter) ReflectionHelpers.getField(screen, "pagerAdapter")).getCurrentFragment();
        RecyclerView list = page.getView().findViewById(R.id.gW);
        // Up to 300 rounds for an adapter with at least one item; an empty list is returned as it
        // is after that.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            DrawerLogOutTest.settle(1);
        }
        // Measured and laid out again after loading, so the loaded rows become children that
        // getChildAt finds.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The words the list's rows show. */
    static String shown(View view) {
        // A TextView gives its text with a trailing bar and a group gives its children's words in
        // order; any other view, an image for one, gives the empty string. Two TextViews showing
        // 2026 and 2025 give "2026|2025|", which is why tests match names as "|name|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder words = new StringBuilder();
        // The type check sits in the loop condition, so a view that is not a group runs no rounds.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            words.append(shown(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return words.toString();
    }

    @Test
    public void theGalleryShowsTheMonthsAndUnknownDateEachOpeningItsPhotos() throws Exception {
        filesOfAnotherDevice();
        Activity gallery = fromDrawer(R.string.hb);
        RecyclerView months = rowsOf(gallery);
        // the years' headers, each over its months' cells
        assertEquals("2026|2025|Unknown year|", shown(months));
        // A TreeMap sorts the month names, so the toString compared below has one order whatever
        // order the cells are visited in.
        java.util.Map<String, String> opened = new java.util.TreeMap<>();
        // Thumbnail tags collected in a set; a duplicate tag would leave fewer entries than
        // photos.
        java.util.Set<Object> keys = new java.util.HashSet<>();
        for (int i = 0; i < months.getAdapter().getItemCount(); i++) {
            // scrolled to the cell
            months.scrollToPosition(i);
            // Laid out again after scrolling, so the holder for position i is bound;
            // findViewHolderForAdapterPosition returns null for a position with no bound holder.
            months.layout(0, 0, 480, 800);
            View cell = months.findViewHolderForAdapterPosition(i).itemView;
            // Header cells show text and are skipped; only cells with no text are opened as
            // months.
            if (!shown(cell).isEmpty()) {
                continue;
            }
            // monthOpened clears earlier starts first, so this intent is the one this cell's tap
            // started.
            Intent month = monthOpened(gallery, months, cell);
            GridActivity grid = Robolectric.buildActivity(GridActivity.class, month).setup().get();
            RecyclerView list = grid.findViewById(R.id.gW);
            // Up to 50 settle rounds for the month's grid to load at least one item.
            for (int wait = 0; wait < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); wait++) {
                DrawerLogOutTest.settle(1);
            }
            DescriptionItemAdapter photos = (DescriptionItemAdapter) list.getAdapter();
            StringBuilder names = new StringBuilder();
            for (int p = 0; p < photos.getItemCount(); p++) {
                names.append(((DescriptionItem) photos.getItem(p)).getTitle());
                // the row's thumbnail, loaded from the cloud under the row's own key
                android.widget.ImageView thumbnail = list.getChildAt(p).findViewById(R.id.dY);
                // Up to 300 rounds until the row's ImageView holds a BitmapDrawable, that is, its
                // thumbnail has loaded.
                for (int wait = 0; wait < 300 && !(thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); wait++) {
                    DrawerLogOutTest.settle(1);
                }
                assertTrue(thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
                keys.add(thumbnail.getTag());
            }
            // Keyed by the name extra the month's intent carried: dunes.jpg, dated 2025-06-10,
            // lands under June, 2025.
            opened.put(month.getStringExtra("name"), names.toString());
        }
        // Each dated photo sits under its own month and the undated one under Unknown date, one
        // photo each.
        assertEquals("{June, 2025=dunes.jpg, November, 2026=beach.jpg, Unknown date=attic.jpg}", opened.toString());
        // each photo's thumbnail its own
        assertEquals(3, keys.size());
    }

    @Test
    public void documentsListsThePdfAndTheTxt() throws Exception {
        filesOfAnotherDevice();
        // The drawer row is chosen by its string resource; fromDrawer taps the row showing that
        // text.
        RecyclerView list = rowsOf(fromDrawer(R.string.ha));
        String rows = shown(list);
        // The bars keep a longer name containing these from matching; no .jpg may appear, so the
        // pictures are excluded.
        assertTrue(rows, rows.contains("|tax_notes_2023.pdf|") && rows.contains("|todo.txt|") && !rows.contains(".jpg"));
        // each document shows its own type's icon
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's icon is compared by constant state with the expected drawable:
            // R.drawable.ac for a row showing a .pdf, R.drawable.al for any other row.
            String row = shown(list.getChildAt(i));
            assertEquals(row, list.getContext().getDrawable(row.contains(".pdf") ? R.drawable.ac : R.drawable.al)
                    .getConstantState(), iconOf(list.getChildAt(i)).getConstantState());
        }
    }

    /**
     * Depth-first: returns the first ImageView with a drawable, searching children in order; null
     * when there is none, and the caller's getConstantState then throws.
     */
    static android.graphics.drawable.Drawable iconOf(View row) {
        if (row instanceof android.widget.ImageView && ((android.widget.ImageView) row).getDrawable() != null) {
            return ((android.widget.ImageView) row).getDrawable();
        }
        for (int i = 0; row instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) row).getChildCount(); i++) {
            android.graphics.drawable.Drawable icon = iconOf(((android.view.ViewGroup) row).getChildAt(i));
            if (icon != null) {
                return icon;
            }
        }
        return null;
    }

    /** Both documents held down, Download: each in CloudDownloads (the media scanner gives a document no uri). */
    @Test
    @org.robolectric.annotation.Config(shadows = start.MediaScannerStandIn.class)
    public void bothDocumentsSelectedAreDownloaded() throws Exception {
        filesOfAnotherDevice();
        Activity documents = fromDrawer(R.string.ha);
        RecyclerView list = rowsOf(documents);
        DataViewFragment data = (DataViewFragment) ((GridListViewPager.MyFragmentAdapter) ReflectionHelpers
                .getField(documents, "pagerAdapter")).getCurrentFragment();
        // The long click starts the selection with row 0, and the following click adds row 1.
        data.onItemLongClick(list, list.getChildAt(0), 0, 0);
        data.onItemClick(list, list.getChildAt(1), 1, 1);
        // actionMode and modeCallback are private and read by reflection; the menu item R.id.bz is
        // passed to the callback directly, as a tap on it would be.
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bz));
        for (String name : new String[] {"tax_notes_2023.pdf", "todo.txt"}) {
            // Each file is polled for up to 10 settle rounds under CloudDownloads on external
            // storage, and its content must be the name plus " bytes" that filesOfAnotherDevice
            // uploaded.
            File downloaded = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
            for (int i = 0; i < 10 && !downloaded.exists(); i++) {
                settle();
            }
            assertEquals(name + " bytes", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        }
    }

    /** The Search item of the screen's menu, the words typed into the system's search dialog: the screen it opens. */
    Activity searched(Activity list, String words) throws Exception {
        // Clicks the menu item R.id.ht and checks that SearchDialogStandIn recorded an open
        // dialog; submit returns the search intent the dialog sends for the words.
        shadowOf(list).clickMenuItem(R.id.ht);
        assertTrue(SearchDialogStandIn.isOpen());
        Intent search = SearchDialogStandIn.submit(list, words);
        // SearchActivity is built from that intent and shows no results itself: the activity it
        // starts next, results or warning, is built, settled and returned.
        Activity searchable = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        Intent next = shadowOf(searchable).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        settle();
        return screen;
    }

    @Test
    public void searchFromTheDocumentsMenuFindsAFileByNameAndNoneForAMissingName() throws Exception {
        filesOfAnotherDevice();
        Activity documents = fromDrawer(R.string.ha);
        // The whole window's text is read, so the count line and the rows are checked together.
        String found = shown(searched(documents, "tax").getWindow().getDecorView());
        assertTrue(found, found.contains("|1 results|") && found.contains("|tax_notes_2023.pdf|") && !found.contains("todo.txt"));
        String none = shown(searched(documents, "holiday").getWindow().getDecorView());
        assertTrue(none, none.contains("|0 results|") && !none.contains(".pdf|"));
        // a query under three letters is refused with the warning; an empty one the dialog does not send
        Activity tooShort = searched(documents, "ta");
        assertTrue(shown(tooShort.getWindow().getDecorView()).contains("Please enter at least 3 characters to search."));
        // The menu item is clicked again to reopen the dialog before the blank query is submitted.
        shadowOf(documents).clickMenuItem(R.id.ht);
        assertEquals(null, SearchDialogStandIn.submit(documents, " "));
    }

    @Test
    public void theGalleryListsTheCachedPicturesWithContentAndThumbnailLinks() throws Exception {
        twoPicturesSynced();
        // Opened directly as a GALLERY grid, without the drawer.
        DescriptionItemAdapter gallery = gridOf(new Intent(session.app(), GridActivity.class)
                .putExtra("adapter_type", "GALLERY").putExtra("name", "Gallery"));
        assertEquals(2, gallery.getItemCount());
        // ApiConfigManager comes from the app graph and is passed to both link getters below.
        ApiConfigManager config = AppGraph.get(ApiConfigManager.class);
        for (int i = 0; i < 2; i++) {
            DescriptionItem picture = (DescriptionItem) gallery.getItem(i);
            // the content and thumbnail links the rows and their thumbnails load from
            assertTrue(picture.getDownloadUrl(config), picture.getDownloadUrl(config).startsWith(
                    cloud.baseUrl() + "/dv/user/" + auth.getDvUserUid() + "/repository/SyncDrive/file/content?path=%2FPictures%2F"));
            assertTrue(picture.getThumbnailUrl(config), picture.getThumbnailUrl(config).startsWith(cloud.baseUrl() + "/dv/thumbnail/"));
        }
    }

    @Test
    public void aSearchFindsThePictureByNameAndRefusesAShortQuery() throws Exception {
        twoPicturesSynced();
        // The bundle names GALLERY as the query type, GridActivity as the activity to return to,
        // and a first-search flag; it rides in SearchManager.APP_DATA of an ACTION_SEARCH intent
        // held to the app's package.
        Bundle appData = new Bundle();
        appData.putString("search_query_type", "GALLERY");
        appData.putString("return_search_query_to_activity", GridActivity.class.getName());
        appData.putBoolean("first_search", true);
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(session.app().getPackageName())
                .putExtra(SearchManager.APP_DATA, appData);
        // Resolution checks that the manifest routes ACTION_SEARCH in this package to
        // SearchActivity.
        ResolveInfo searchable = session.app().getPackageManager().resolveActivity(search, 0);
        assertEquals(SearchActivity.class.getName(), searchable.activityInfo.name);

        // "be" has two letters, under the three required, so SearchActivity starts WarningActivity
        // instead of results.
        SearchActivity tooShort = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "be")).setup().get();
        assertEquals(WarningActivity.class.getName(), shadowOf(tooShort).getNextStartedActivity().getComponent().getClassName());

        // "beach" passes the length rule; the GridActivity it starts loads beach.jpg alone.
        SearchActivity beach = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "beach")).setup().get();
        Intent results = shadowOf(beach).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), results.getComponent().getClassName());
        DescriptionItemAdapter found = gridOf(results);
        assertEquals(1, found.getItemCount());
        assertEquals("beach.jpg", ((DescriptionItem) found.getItem(0)).getTitle());
    }

    @Test
    public void twoPicturesSharedFromAnotherAppAreUploaded() throws Exception {
        // Each file is written with its name plus " jpeg bytes" in the app's external files
        // directory and passed as a file Uri in EXTRA_STREAM.
        java.util.ArrayList<android.os.Parcelable> pictures = new java.util.ArrayList<>();
        java.io.File dir = session.app().getExternalFilesDir(null);
        for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
            java.io.File f = new java.io.File(dir, name);
            Files.write(f.toPath(), (name + " jpeg bytes").getBytes(StandardCharsets.UTF_8));
            pictures.add(android.net.Uri.fromFile(f));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .setPackage(session.app().getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        // Resolving the ACTION_SEND_MULTIPLE image intent checks that OneTouchUploadActivity
        // receives such shares.
        ResolveInfo upload = session.app().getPackageManager().resolveActivity(send, 0);
        assertEquals(OneTouchUploadActivity.class.getName(), upload.activityInfo.name);
        // Only setup: the upload then runs in the background while the loop below polls the cloud.
        Robolectric.buildActivity(OneTouchUploadActivity.class, send).setup();
        String found = "";
        // Up to 15 rounds of settle and a cloud search for .jpg, stopping once both names appear.
        for (int i = 0; i < 15 && !(found.contains("beach.jpg") && found.contains("dunes.jpg")); i++) {
            settle();
            found = CloudMusicTest.dv(session, "GET", "search?query=.jpg", null);
        }
        // the cloud holds both
        assertTrue(found, found.contains("totalCount=\"2\"") && found.contains("<name>beach.jpg</name>")
                && found.contains("<name>dunes.jpg</name>"));
    }

    /** Two pictures of the same name shared without a path (a file-sharing app's provider): each is uploaded. */
    @Test
    public void twoPicturesOfTheSameNameSharedWithoutAPathAreBothUploaded() throws Exception {
        java.util.ArrayList<android.os.Parcelable> pictures = new java.util.ArrayList<>();
        // The same file name in two directories of the external files dir, with different content,
        // so only a separate upload per uri gives two results.
        for (String place : new String[] {"beach", "party"}) {
            java.io.File f = new java.io.File(session.app().getExternalFilesDir(place), "photo.jpg");
            Files.write(f.toPath(), (place + " jpeg bytes").getBytes(StandardCharsets.UTF_8));
            // The uris come from the app's FileProvider authority: content uris, not file uris.
            pictures.add(android.support.v4.content.FileProvider.getUriForFile(session.app(),
                    "com.bridato.syncdrive.android.ui.fileprovider", f));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .setPackage(session.app().getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        Robolectric.buildActivity(OneTouchUploadActivity.class, send).setup();
        String found = "";
        // Polls until the search reports totalCount 2; the second picture overwriting the first
        // would leave it at 1.
        for (int i = 0; i < 15 && !found.contains("totalCount=\"2\""); i++) {
            settle();
            found = CloudMusicTest.dv(session, "GET", "search?query=.jpg", null);
        }
        // the cloud holds both pictures, not the second one twice
        assertTrue(found, found.contains("totalCount=\"2\""));
    }

    @Test
    public void aPictureDownloadedAndOpenedFromTheGalleryAndItsNotificationOpensTheStatusScreen() throws Exception {
        twoPicturesSynced();
        // gallery() lays the list out, so getChildAt finds rows.
        GridActivity grid = gallery();
        RecyclerView list = grid.findViewById(R.id.gW);
        // The first row's title is read rather than assumed, so the test holds for either order of
        // the two.
        String name = ((DescriptionItem) ((DescriptionItemAdapter) list.getAdapter()).getItem(0)).getTitle();
        // the first picture held down, then Download in the selection's menu
        DataViewFragment data = dataOf(grid);
        downloaded(data, list, name);

        // a tap opens the picture
        data.onItemClick(list, list.getChildAt(0), 0, 0);
        settle();
        Intent open = shadowOf(grid).getNextStartedActivity();
        // The viewer opens on the tapped picture's name; it must stay open with R.id.dB visible.
        assertEquals(GalleryViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(name, open.getStringExtra("name"));
        GalleryViewActivity viewer = Robolectric.buildActivity(GalleryViewActivity.class, open).setup().get();
        settle();
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.dB).getVisibility());

        // the download's notification opens the transfer status screen on the download's action
        NotificationManager notifications = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 is read from the NotificationManager's shadow; the saved intent of its
        // content PendingIntent is the one a tap would fire.
        Intent status = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(UploadDownloadStatusActivity.class.getName(), status.getComponent().getClassName());
        UploadDownloadStatusActivity screen = Robolectric.buildActivity(UploadDownloadStatusActivity.class, status)
                .setup().get();
        // past the signature check to the download's page (which closes itself, as the download is over)
        assertEquals(screen.getString(R.string.jM), ((TextView) screen.findViewById(R.id.kp)).getText().toString());
    }

    /** A month cell of the gallery tapped: the screen it starts. */
    static Intent monthOpened(Activity gallery, RecyclerView months, View cell) throws Exception {
        // Clears earlier starts so the intent returned comes from this tap; polls up to 50 rounds
        // and returns null when nothing started.
        shadowOf(gallery).clearNextStartedActivities();
        AddMorePhotosTest.tap(months, cell);
        Intent month = shadowOf(gallery).getNextStartedActivity();
        for (int wait = 0; wait < 50 && month == null; wait++) {
            DrawerLogOutTest.settle(1);
            month = shadowOf(gallery).getNextStartedActivity();
        }
        return month;
    }

    /** The first picture held down, Download in the selection's menu: its bytes in CloudDownloads. */
    private static void downloaded(DataViewFragment data, RecyclerView list, String name) throws Exception {
        // A long click on row 0 alone selects only the first picture, so only its file is
        // expected.
        data.onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bz));
        // Up to 10 settle rounds for the file; readAllBytes throws if it never appears.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
        for (int i = 0; i < 10 && !downloaded.exists(); i++) {
            settle();
        }
        assertEquals(name + " bytes", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPictureViewedIsDownloadedAndARestoreRunsAfter() throws Exception {
        twoPicturesSynced();
        GridActivity grid = gallery();
        RecyclerView list = grid.findViewById(R.id.gW);
        DataViewFragment data = dataOf(grid);
        // the first picture opened in the viewer, its preview loaded
        data.onItemClick(list, list.getChildAt(0), 0, 0);
        settle();
        Intent open = shadowOf(grid).getNextStartedActivity();
        // The name comes from the intent the tap produced, and other is whichever of the two it is
        // not, so the test holds for either order.
        String name = open.getStringExtra("name"), other = "beach.jpg".equals(name) ? "dunes.jpg" : "beach.jpg";
        // The viewer is built and left open; the download below still goes through the gallery's
        // fragment.
        Robolectric.buildActivity(GalleryViewActivity.class, open).setup();
        settle();
        // back in the gallery: held down, Download
        downloaded(data, list, name);
        // then Restore of the photos brings the other back
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        settle();
        // Clicks the choice R.id.fZ inside R.id.he, then the menu item R.id.b; the file checked is
        // the picture not downloaded, so a file already in CloudDownloads cannot pass.
        screen.findViewById(R.id.he).findViewById(R.id.fZ).performClick();
        settle();
        shadowOf(screen).clickMenuItem(R.id.b);
        File restored = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + other);
        // Polled for up to 40 settle rounds, longer than the download's 10.
        for (int i = 0; i < 40 && !restored.exists(); i++) {
            settle();
        }
        assertEquals(other + " bytes", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPictureOpenedIsDeletedAndAnothersDetailsShow() throws Exception {
        twoPicturesSynced();
        GridActivity grid = gallery();
        RecyclerView list = grid.findViewById(R.id.gW);
        // the first picture opened, Delete and the dialog's Yes
        dataOf(grid).onItemClick(list, list.getChildAt(0), 0, 0);
        settle();
        Intent open = shadowOf(grid).getNextStartedActivity();
        String name = open.getStringExtra("name");
        GalleryViewActivity viewer = Robolectric.buildActivity(GalleryViewActivity.class, open).setup().get();
        settle();
        // Menu item R.id.ch, then R.id.cp in the latest dialog.
        shadowOf(viewer).clickMenuItem(R.id.ch);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cp).performClick();
        String left = "";
        // Polls the cloud's .jpg search until totalCount is 1, up to 10 rounds.
        for (int i = 0; i < 10 && !left.contains("totalCount=\"1\""); i++) {
            settle();
            left = CloudMusicTest.dv(session, "GET", "search?query=.jpg", null);
        }
        // gone from the cloud and from the gallery's list
        assertTrue(left, left.contains("totalCount=\"1\"") && !left.contains("<name>" + name + "</name>"));
        // the vault sync the app asks for, run by the host
        CloudMusicTest.cameBack(session.app(), listed -> listed.size() == 1 && !listed.contains(name));
        // The gallery is opened afresh, so its list is read after the sync and must hold the one
        // remaining picture.
        GridActivity after = gallery();
        RecyclerView shown = after.findViewById(R.id.gW);
        assertEquals(1, shown.getAdapter().getItemCount());
        String other = ((DescriptionItem) ((DescriptionItemAdapter) shown.getAdapter()).getItem(0)).getTitle();
        assertFalse(other.equals(name));

        // the other picture opened, Details: the details screen
        dataOf(after).onItemClick(shown, shown.getChildAt(0), 0, 0);
        settle();
        GalleryViewActivity second = Robolectric.buildActivity(GalleryViewActivity.class,
                shadowOf(after).getNextStartedActivity()).setup().get();
        settle();
        // getNextStartedActivity removes each start it returns, so the empty loop runs until the
        // queue is empty and the next read gets only the start of the R.id.bB menu item.
        while (shadowOf(second).getNextStartedActivity() != null) {
            // what the app started before (its own broadcasts, What's new, home) passed over
        }
        shadowOf(second).clickMenuItem(R.id.bB);
        settle();
        Intent details = shadowOf(second).getNextStartedActivity();
        assertEquals(com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity.class.getName(), details.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity.class, details).setup().get();
        settle();
        // its name on top, its size and format below
        assertEquals(other, ((TextView) screen.findViewById(R.id.ct)).getText().toString());
        android.widget.ListAdapter rows = ((android.widget.ListView) screen.findViewById(R.id.du)).getAdapter();
        String shownDetails = "";
        // Each row item's toString is joined with newlines; the checks look for map strings such
        // as {header=Size, detail=15 b}.
        for (int i = 0; i < rows.getCount(); i++) {
            shownDetails += rows.getItem(i) + "\n";
        }
        // 15 b is the length of the uploaded content: "beach.jpg bytes" and "dunes.jpg bytes" are
        // each 15 characters.
        assertTrue(shownDetails, shownDetails.contains("{header=Size, detail=15 b}") && shownDetails.contains("{header=Format, detail=jpg}"));
    }

    @Test
    public void restoreFindsThePicturesAndMessagesAndBringsThemBack() throws Exception {
        twoPicturesSynced();
        // two SMS of the device backed up by the app's message backup, then gone from the device
        android.net.Uri smsUri = android.net.Uri.parse("content://sms");
        for (String body : new String[] {"low tide at six", "see you there"}) {
            android.content.ContentValues sms = new android.content.ContentValues();
            sms.put("address", "+15550199");
            sms.put("body", body);
            sms.put("date", System.currentTimeMillis() - 86400000L);
            sms.put("type", 1);
            sms.put("read", 1);
            session.app().getContentResolver().insert(smsUri, sms);
        }
        // Backed up through MessageBackupRestoreTest.backUp, then deleted from the provider, and
        // the sms MessageStateStore cleared, so neither the provider nor the store still holds
        // them.
        com.bridato.syncdrive.android.model.util.sync.mm.MessageBackupRestoreTest.backUp(AppGraph.get(MessageManager.class));
        session.app().getContentResolver().delete(smsUri, null, null);
        ((com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore) AppGraph.get("@javax.inject.Named(\"sms\")/"
                + com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore.class.getName())).clear();
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        settle();
        // the restore choices after the scan: the photos counted, the messages of the last three months
        View choices = screen.findViewById(R.id.he);
        assertEquals("2 photos", ((TextView) choices.findViewById(R.id.ku)).getText().toString());
        assertEquals("Last 3 months", ((TextView) choices.findViewById(R.id.fc)).getText().toString());
        assertTrue(choices.findViewById(R.id.eZ).isEnabled());
        // The menu item R.id.b is disabled before any choice is checked, and enabled below once
        // the permissions are granted.
        assertFalse(screen.findViewById(R.id.b).isEnabled());

        // the photos and the messages checked, Restore
        choices.findViewById(R.id.fZ).performClick();
        choices.findViewById(R.id.eZ).performClick();
        settle();
        // the system asks for the messages permissions: Allow
        Intent asks = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asks.getAction());
        shadowOf(session.app()).grantPermissions(asks.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(screen.findViewById(R.id.b).isEnabled());
        shadowOf(screen).clickMenuItem(R.id.b);
        // asked to be the default messaging app (RestoreMessagesDefaultSmsTest): the user agrees
        Intent question = shadowOf(screen).getNextStartedActivityForResult().intent;
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(session.app().getPackageName());
        shadowOf(screen).receiveResult(question, android.app.Activity.RESULT_OK, null);
        for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
            File restored = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
            for (int i = 0; i < 10 && !restored.exists(); i++) {
                settle();
            }
            assertEquals(name + " bytes", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
        }
        List<String> bodies = new java.util.ArrayList<>();
        // Re-queried each round, sorted by body, until two bodies appear or 10 rounds pass; the
        // list is cleared first so rows are not counted twice.
        for (int i = 0; i < 10 && bodies.size() < 2; i++) {
            settle();
            bodies.clear();
            try (android.database.Cursor sms = screen.getContentResolver().query(smsUri, new String[] {"body"}, null, null, "body")) {
                while (sms.moveToNext()) {
                    bodies.add(sms.getString(0));
                }
            }
        }
        assertEquals(java.util.Arrays.asList("low tide at six", "see you there"), bodies);
    }

    @Test
    public void twoPicturesSelectedInTheGalleryAreSharedByAPublicLink() throws Exception {
        twoPicturesSynced();
        GridActivity grid = gallery();
        RecyclerView list = grid.findViewById(R.id.gW);
        DataViewFragment data = dataOf(grid);
        // both pictures held down and tapped into the selection, then Share and the copyright warning's OK
        data.onItemLongClick(list, list.getChildAt(0), 0, 0);
        data.onItemClick(list, list.getChildAt(1), 1, 1);
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bw));
        settle();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // the location warning: Allow
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.kW).performClick();
        settle();
        // one public share of both in the cloud, its link on the clipboard
        String shares = cloudCall("GET", "/cs/shares?direction=outbound", null, null);
        assertTrue(shares, shares.contains("count=\"1\"") && shares.contains("<name>beach.jpg</name>")
                && shares.contains("<name>dunes.jpg</name>"));
        String link = ((android.content.ClipboardManager) grid.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString().trim();
        assertTrue(link + " " + shares, shares.contains("<link rel=\"public\" href=\"" + link + "\"/>"));
    }

    @Test
    public void theDrawersSharesScreenListsTheShareMadeFromTheGalleryAndAMemberIsRemoved() throws Exception {
        // Runs the sharing test's steps and asserts first, so this test starts with one share of
        // both pictures.
        twoPicturesSelectedInTheGalleryAreSharedByAPublicLink();
        Fragment byMe = sharedByMe();
        assertEquals(1, ((RecyclerView) byMe.getView().findViewById(R.id.gW)).getAdapter().getItemCount());
        // two members on the share; the app reads them with the share and removes the first
        Matcher uid = Pattern.compile("<shareUid>([^<]+)<").matcher(cloudCall("GET", "/cs/shares?direction=outbound", null, null));
        assertTrue(uid.find());
        // Members are posted straight to the cloud; the app's ShareManager then reads them with
        // the share and removes the first by its uid.
        cloudCall("POST", "/cs/shares/" + uid.group(1) + "/members", "<members xmlns=\"http://cloud.share.bridato.com/ns/1.0\">"
                + "<member><firstName>Ann</firstName><phoneNumber>5550120</phoneNumber></member><member><firstName>Bo</firstName>"
                + "<phoneNumber>5550121</phoneNumber></member></members>", "application/vnd.bridato.cloud.share-1.0+xml");
        com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager shareManager =
                AppGraph.get(com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager.class);
        List<com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem> members =
                shareManager.getShare(uid.group(1)).getMembers();
        assertEquals(2, members.size());
        assertTrue(shareManager.removeMembersFromShare(uid.group(1), new String[] {members.get(0).getUid()}));
        String left = cloudCall("GET", "/cs/shares/" + uid.group(1) + "/members", null, null);
        // Ann was posted first, so only Bo may remain.
        assertTrue(left, !left.contains("Ann") && left.contains("Bo"));
    }

    /** The drawer's Shares, its "shared by me" tab, once it has loaded the shares from the cloud. */
    private Fragment sharedByMe() throws Exception {
        // Opened with the SHARE adapter type, then page 1 of the pager under R.id.fN is selected.
        GridListViewPager screen = Robolectric.buildActivity(GridListViewPager.class, new Intent(session.app(),
                GridListViewPager.class).putExtra("adapter_type", "SHARE")).setup().get();
        settle();
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.fN)).setCurrentItem(1);
        settle();
        // Index 3 of the support manager's fragment list is taken as the shared-by-me tab, so this
        // depends on the order the fragments were added.
        Fragment byMe = screen.getSupportFragmentManager().getFragments().get(3);
        // Up to 10 settle rounds for the tab's list to hold a share.
        for (int i = 0; i < 10 && ((RecyclerView) byMe.getView().findViewById(R.id.gW)).getAdapter().getItemCount() == 0; i++) {
            settle();
        }
        return byMe;
    }

    @Test
    public void theShareOfTwoPicturesIsListedOpenedAndRemoved() throws Exception {
        twoPicturesSelectedInTheGalleryAreSharedByAPublicLink();
        Fragment byMe = sharedByMe();
        RecyclerView rows = byMe.getView().findViewById(R.id.gW);
        // Laid out so row 0 is a child for getChildAt.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // the row tells what the share holds: two photos
        View row = rows.getChildAt(0);
        assertEquals("2 photos", ((TextView) row.findViewById(R.id.hV)).getText().toString());

        // a tap opens the share's two pictures
        ((com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment<?>) byMe).onItemClick(rows, row, 0, 0);
        // The start is read from the application's shadow, not from an activity's.
        Intent open = shadowOf(session.app()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        settle();
        RecyclerView items = share.findViewById(R.id.gW);
        for (int i = 0; i < 10 && items.getAdapter().getItemCount() < 2; i++) {
            settle();
        }
        assertEquals(2, items.getAdapter().getItemCount());

        // the row's menu: Delete link, and the warning's accept; the cloud holds no share
        row.findViewById(R.id.ij).performClick();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.ListView) options.findViewById(R.id.eK)).performItemClick(null, 1, 1);
        options.findViewById(R.id.co).performClick();
        settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cp).performClick();
        String shares = "";
        // Polls the outbound shares until the count is 0, up to 10 rounds.
        for (int i = 0; i < 10 && !shares.contains("count=\"0\""); i++) {
            settle();
            shares = cloudCall("GET", "/cs/shares?direction=outbound", null, null);
        }
        assertTrue(shares, shares.contains("count=\"0\""));
        // and the open list shows it no more
        for (int i = 0; i < 10 && rows.getAdapter().getItemCount() > 0; i++) {
            settle();
        }
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** The gallery opened as the home screen's card opens it, its pictures laid out on a phone's screen. */
    private GridActivity gallery() throws Exception {
        // Opened as a GALLERY grid, as gridOf does, but returned as the activity, with its list
        // laid out for getChildAt.
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, new Intent(session.app(),
                GridActivity.class).putExtra("adapter_type", "GALLERY").putExtra("name", "Gallery")).setup().get();
        settle();
        RecyclerView list = grid.findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return grid;
    }

    /**
     * Returns the last DataViewFragment in the manager's list, or null when there is none; with
     * several pages the last one listed wins.
     */
    static DataViewFragment dataOf(android.support.v4.app.FragmentActivity screen) {
        DataViewFragment data = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            data = f instanceof DataViewFragment ? (DataViewFragment) f : data;
        }
        return data;
    }

    @Test
    public void aPicturePickedForAnAlbumOfTheGallerysAlbumsIsAddedToIt() throws Exception {
        twoPicturesSynced();
        // an album of beach.jpg, made on another device
        CloudMusicTest.groupMade(session, "Dunes trip", "image-video", "/Pictures/beach.jpg");
        // the gallery's Albums tab: the album held down, Add to album
        GridListViewPager gallery = Robolectric.buildActivity(GridListViewPager.class, new Intent(session.app(),
                GridListViewPager.class).putExtra("adapter_type", "GALLERY")).setup().get();
        settle();
        android.support.v4.view.ViewPager tabs = gallery.findViewById(R.id.fN);
        // The last tab, chosen by count minus one rather than a fixed index.
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        settle();
        DataViewFragment albums = dataOf(gallery);
        RecyclerView list = albums.getView().findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        albums.onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(albums, "actionMode");
        while (shadowOf(gallery).getNextStartedActivity() != null) {
            // what the app started before passed over
        }
        ((ActionMode.Callback) ReflectionHelpers.getField(albums, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bu));
        // the picker: dunes.jpg picked
        Intent pick = shadowOf(gallery).getNextStartedActivity();
        PickerGridActivity picker = Robolectric.buildActivity(PickerGridActivity.class, pick).setup().get();
        settle();
        RecyclerView pictures = picker.findViewById(R.id.gW);
        pictures.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pictures.layout(0, 0, 480, 800);
        // Index of dunes.jpg among the two: 0 when the first row is it, 1 otherwise.
        int dunes = "dunes.jpg".equals(((DescriptionItem) ((DescriptionItemAdapter) pictures.getAdapter()).getItem(0)).getTitle()) ? 0 : 1;
        dataOf(picker).onItemClick(pictures, pictures.getChildAt(dunes), dunes, dunes);
        // canSelectItems is called after the pick; the picker's result code and intent are then
        // fed back to the gallery by hand, as Robolectric does not pass results between activities
        // it builds separately.
        dataOf(picker).canSelectItems();
        settle();
        shadowOf(gallery).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String album = "";
        // Polls the album's list until it names dunes.jpg, up to 10 rounds.
        for (int i = 0; i < 10 && !album.contains("dunes.jpg"); i++) {
            settle();
            album = CloudMusicTest.dv(session, "GET", "playlist/Dunes%20trip/list", null);
        }
        // the cloud's album holds both
        assertTrue(album, album.contains("totalCount=\"2\"") && album.contains("SyncDrive:/Pictures/beach.jpg")
                && album.contains("SyncDrive:/Pictures/dunes.jpg"));
        // the album tapped opens with both
        settle();
        // Laid out again so the album row is a child before it is tapped; the album must then open
        // with both pictures.
        list.layout(0, 0, 480, 800);
        albums.onItemClick(list, list.getChildAt(0), 0, 0);
        assertEquals(2, gridOf(shadowOf(gallery).getNextStartedActivity()).getItemCount());
    }

    @Test
    public void myFilesAddToAlbumPutsTheSelectedPicturesIntoTheAlbumPicked() throws Exception {
        // Three pictures, so attic.jpg can be in the album and the other two selected.
        CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg", "dunes.jpg", "attic.jpg");
        // an album of attic.jpg, made on another device
        CloudMusicTest.groupMade(session, "Dunes trip", "image-video", "/Pictures/attic.jpg");
        // My Files, SyncDrive, Pictures (below its folder row): two pictures selected, then Add to album
        GridActivity folder = Robolectric.buildActivity(GridActivity.class, new Intent(session.app(), GridActivity.class)
                .putExtra("adapter_type", "ALL").putExtra("item_type", "ALL").putExtra("myfiles_path", "/Pictures")
                .putExtra("repository", "SyncDrive").putExtra("name", "Pictures").putExtra("collection_name", "Pictures")
                .putExtra("options_menu_res_id", R.menu.z).putExtra("field", "versionCreated").putExtra("direction", "desc"))
                .setup().get();
        settle();
        RecyclerView list = folder.findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        DataViewFragment data = dataOf(folder);
        // Row 0 is the folder row, so the search for attic.jpg starts at 1; first and second are
        // the other two rows of 1 to 3. With attic at 2, first is 1 and second is 3.
        int attic = 1;
        while (!"attic.jpg".equals(((DescriptionItem) ((DescriptionItemAdapter) list.getAdapter()).getItem(attic)).getTitle())) {
            attic++;
        }
        int first = attic == 1 ? 2 : 1, second = attic == 3 ? 2 : 3;
        data.onItemLongClick(list, list.getChildAt(first), first, first);
        data.onItemClick(list, list.getChildAt(second), second, second);
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        // Drains earlier starts, so the next start read is the picker's.
        while (shadowOf(folder).getNextStartedActivity() != null) {
            // what the app started before passed over
        }
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bu));
        // the albums picker: Dunes trip tapped
        Intent pick = shadowOf(folder).getNextStartedActivity();
        PickerGridActivity picker = Robolectric.buildActivity(PickerGridActivity.class, pick).setup().get();
        settle();
        RecyclerView albums = picker.findViewById(R.id.gW);
        albums.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 480, 800);
        // The first album row is tapped; the album made above is the only one.
        dataOf(picker).onItemClick(albums, albums.getChildAt(0), 0, 0);
        shadowOf(folder).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String album = "";
        // totalCount 3: attic.jpg already in the album plus the two added.
        for (int i = 0; i < 10 && !album.contains("totalCount=\"3\""); i++) {
            settle();
            album = CloudMusicTest.dv(session, "GET", "playlist/Dunes%20trip/list", null);
        }
        // the cloud's album holds the two selected with its own
        assertTrue(album, album.contains("totalCount=\"3\"") && album.contains("SyncDrive:/Pictures/attic.jpg")
                && album.contains("SyncDrive:/Pictures/beach.jpg") && album.contains("SyncDrive:/Pictures/dunes.jpg"));
    }

    @Test
    public void aNewAlbumOfTwoPicturesPickedFromTheGalleryIsListed() throws Exception {
        twoPicturesSynced();
        // the albums screen's New album, a name, then both pictures picked from the gallery
        GridActivity albums = Robolectric.buildActivity(GridActivity.class, new Intent(session.app(),
                GridActivity.class).putExtra("adapter_type", "GALLERY_ALBUMS").putExtra("name", "Albums")).setup().get();
        settle();
        // onOptionsItemSelected is called directly with a RoboMenuItem for R.id.fu.
        dataOf(albums).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.fu));
        Intent named = shadowOf(albums).getNextStartedActivity();
        NewAlbumActivity name = Robolectric.buildActivity(NewAlbumActivity.class, named).setup().get();
        ((android.widget.EditText) name.findViewById(R.id.album_name_input)).setText("Dunes trip");
        // After the name is typed, R.id.co starts the picker.
        name.findViewById(R.id.co).performClick();
        Intent pick = shadowOf(name).getNextStartedActivity();
        PickerGridActivity picker = Robolectric.buildActivity(PickerGridActivity.class, pick).setup().get();
        settle();
        DataViewFragment data = dataOf(picker);
        RecyclerView list = picker.findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        data.onItemClick(list, list.getChildAt(0), 0, 0);
        data.onItemClick(list, list.getChildAt(1), 1, 1);
        // canSelectItems is called after both picks, before the picker's result is read.
        data.canSelectItems();
        settle();
        // Results travel back in order: the picker's to the name screen, then the name screen's to
        // the albums screen.
        shadowOf(name).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(albums).receiveResult(named, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        settle();
        // the cloud holds the album with both pictures, and the albums screen lists it
        String playlists = CloudMusicTest.dv(session, "GET", "playlist?type=image-video", null);
        assertTrue(playlists, playlists.contains("totalCount=\"1\"") && playlists.contains("<name>Dunes trip</name>")
                && playlists.contains("SyncDrive:/Pictures/beach.jpg") && playlists.contains("SyncDrive:/Pictures/dunes.jpg"));
        DescriptionItemAdapter shown = (DescriptionItemAdapter) ((RecyclerView) albums.findViewById(R.id.gW)).getAdapter();
        assertEquals(1, shown.getItemCount());
        // The album's group uid is its name.
        assertEquals("Dunes trip", ((DescriptionItem) shown.getItem(0)).getGroupUID());
        // The album item lists two repository paths, one for each picture picked.
        assertEquals(2, ((com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem) shown.getItem(0))
                .getReposPath().size());
        // the album tapped: its two pictures show
        RecyclerView albumList = albums.findViewById(R.id.gW);
        albumList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        albumList.layout(0, 0, 480, 800);
        dataOf(albums).onItemClick(albumList, albumList.getChildAt(0), 0, 0);
        Intent open = shadowOf(albums).getNextStartedActivity();
        // gridOf builds the album's grid and waits for it, so both pictures are loaded before
        // counting.
        DescriptionItemAdapter album = gridOf(open);
        assertEquals(2, album.getItemCount());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("beach.jpg", "dunes.jpg")), new java.util.HashSet<>(
                java.util.Arrays.asList(((DescriptionItem) album.getItem(0)).getTitle(), ((DescriptionItem) album.getItem(1)).getTitle())));
        // each row's thumbnail from the link the playlist answer carries
        assertTrue(((DescriptionItem) album.getItem(1)).getThumbnailUrl(null).startsWith(cloud.baseUrl() + "/dv/thumbnail/"));
    }
}
