package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SyncResult;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.pm.Signature;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.model.util.sync.dv.SyncAdapterHelper;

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
import start.Host;
import dagger.internal.Binding;
import dagger.internal.Linker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cloud's files (the stand-in's) for a user signed in through the app's own sign-in classes
 * (UserEndPoint from SyncDrive's graph, until the launcher's sign-in helper is there), after the
 * app's vault sync: the gallery lists both pictures from the cache with their content and
 * thumbnail links; the search screen refuses "be" and finds beach.jpg by its name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudFilesTest {

    static final String LCID = "lcid-files";

    CloudServer cloud;
    AuthenticationStorage auth;

    /** A binding of the running app's own graph (SyncDrive's ObjectGraph), singletons as the app holds them. */
    @SuppressWarnings("unchecked")
    static <T> T app(Class<T> type) {
        Linker linker = ReflectionHelpers.getField(ReflectionHelpers.getField(RuntimeEnvironment.getApplication(),
                "objectGraph"), "linker");
        synchronized (linker) {
            Binding<?> binding = linker.requestBinding(type.getName(), CloudFilesTest.class, type.getClassLoader());
            if (binding == null) {
                linker.linkRequested();
                binding = linker.requestBinding(type.getName(), CloudFilesTest.class, type.getClassLoader());
            }
            return (T) binding.get();
        }
    }

    @Before
    public void setUp() throws Exception {
        // the app's bound services answer (the host binds them before SyncDrive starts)
        List<Service> services = Host.bindServices();
        Host.createServices(RuntimeEnvironment.getApplication(), services);
        // the device: on Wi-Fi, its battery charged, its storage mounted with room
        Host.network(RuntimeEnvironment.getApplication(), Host.Network.WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(ConnectivityStateTest.connectivityChange(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_LEVEL, 90));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(File.listRoots()[0], 1 << 20, 1 << 19, 1 << 19);
        // installed signed, the storage and phone permissions allowed
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {7, 1, 3})};
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        cloud = CloudServer.start();
        cloud.addAccount(LCID, "5550118", "refresh-files");
        SncConfiguration snc = app(SncConfiguration.class);
        snc.setDefaultConfigUrl(cloud.configUrl());
        snc.setLocationUri(cloud.configUrl());
        auth = app(AuthenticationStorage.class);
        auth.setDvUserUid(LCID);
        auth.setContextToken("refresh-files");
        final boolean[] answered = new boolean[1];
        app(UserEndPoint.class).authenticate(new SimpleGuiCallback<Object>() {
            @Override
            public void onResult(Object value) {
                answered[0] = true;
            }

            @Override
            public boolean onError(Exception e) {
                throw new AssertionError(e);
            }
        }, true);
        for (int i = 0; i < 200 && !answered[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("signed in", answered[0]);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    String dv(String method, String path, String body) throws Exception {
        return cloudCall(method, "/dv/user/" + LCID + "/" + path, body, "application/vnd.bridato.dv-1.14+xml");
    }

    String cloudCall(String method, String path, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "NWB token=\"" + auth.getShortLivedToken() + "\" authVersion=\"1.0\"");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(code + " " + text, code < 300);
            return text;
        }
    }

    /** Two pictures in the user's repository SyncDrive, and the app's vault sync run. */
    void twoPicturesSynced() throws Exception {
        dv("POST", "repository?name=SyncDrive", null);
        StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
        for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
            Matcher token = Pattern.compile("<contentToken>([^<]+)<").matcher(dv("POST", "content", name + " jpeg bytes"));
            assertTrue(token.find());
            files.append("<file><name>").append(name).append("</name><parentPath>/Pictures</parentPath><contentToken>")
                    .append(token.group(1)).append("</contentToken><clientAttribute name=\"Mime-Type\">image/jpeg")
                    .append("</clientAttribute></file>");
        }
        dv("POST", "repository/SyncDrive/file", files.append("</files>").toString());
        app(SyncAdapterHelper.class).performSync(new Bundle(), new SyncResult());
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The grid screen the intent opens, once its list has loaded. */
    static DescriptionItemAdapter gridOf(Intent intent) throws InterruptedException {
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        settle();
        return (DescriptionItemAdapter) ((RecyclerView) grid.findViewById(R.id.gW)).getAdapter();
    }

    @Test
    public void theGalleryListsTheCachedPicturesWithContentAndThumbnailLinks() throws Exception {
        twoPicturesSynced();
        DescriptionItemAdapter gallery = gridOf(new Intent(RuntimeEnvironment.getApplication(), GridActivity.class)
                .putExtra("adapter_type", "GALLERY").putExtra("name", "Gallery"));
        assertEquals(2, gallery.getItemCount());
        ApiConfigManager config = app(ApiConfigManager.class);
        for (int i = 0; i < 2; i++) {
            DescriptionItem picture = (DescriptionItem) gallery.getItem(i);
            // the content and thumbnail links the rows and their thumbnails load from
            assertTrue(picture.getDownloadUrl(config), picture.getDownloadUrl(config).startsWith(
                    cloud.baseUrl() + "/dv/user/" + LCID + "/repository/SyncDrive/file/content?path=%2FPictures%2F"));
            assertTrue(picture.getThumbnailUrl(config), picture.getThumbnailUrl(config).startsWith(cloud.baseUrl() + "/dv/thumbnail/"));
        }
    }

    @Test
    public void aSearchFindsThePictureByNameAndRefusesAShortQuery() throws Exception {
        twoPicturesSynced();
        Bundle appData = new Bundle();
        appData.putString("search_query_type", "GALLERY");
        appData.putString("return_search_query_to_activity", GridActivity.class.getName());
        appData.putBoolean("first_search", true);
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(SearchManager.APP_DATA, appData);
        ResolveInfo searchable = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(search, 0);
        assertEquals(SearchActivity.class.getName(), searchable.activityInfo.name);

        SearchActivity tooShort = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "be")).setup().get();
        assertEquals(WarningActivity.class.getName(), shadowOf(tooShort).getNextStartedActivity().getComponent().getClassName());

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
        // what the sign-in is to store (issue 16, item 7)
        auth.setUserLoginStatus(true);
        java.util.ArrayList<android.os.Parcelable> pictures = new java.util.ArrayList<>();
        java.io.File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
            java.io.File f = new java.io.File(dir, name);
            Files.write(f.toPath(), (name + " jpeg bytes").getBytes(StandardCharsets.UTF_8));
            pictures.add(android.net.Uri.fromFile(f));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        ResolveInfo upload = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(OneTouchUploadActivity.class.getName(), upload.activityInfo.name);
        Robolectric.buildActivity(OneTouchUploadActivity.class, send).setup();
        String found = "";
        for (int i = 0; i < 15 && !(found.contains("beach.jpg") && found.contains("dunes.jpg")); i++) {
            settle();
            found = dv("GET", "search?query=.jpg", null);
        }
        // the cloud holds both
        assertTrue(found, found.contains("totalCount=\"2\"") && found.contains("<name>beach.jpg</name>")
                && found.contains("<name>dunes.jpg</name>"));
    }

    @Test
    public void aPictureDownloadedAndOpenedFromTheGalleryAndItsNotificationOpensTheStatusScreen() throws Exception {
        twoPicturesSynced();
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GridActivity.class).putExtra("adapter_type", "GALLERY").putExtra("name", "Gallery")).setup().get();
        settle();
        RecyclerView list = grid.findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String name = ((DescriptionItem) ((DescriptionItemAdapter) list.getAdapter()).getItem(0)).getTitle();
        // the first picture held down, then Download in the selection's menu
        DataViewFragment data = null;
        for (Fragment f : grid.getSupportFragmentManager().getFragments()) {
            data = f instanceof DataViewFragment ? (DataViewFragment) f : data;
        }
        data.onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bz));
        File downloaded = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
        for (int i = 0; i < 10 && !downloaded.exists(); i++) {
            settle();
        }
        assertEquals(name + " jpeg bytes", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        // a tap opens the picture
        data.onItemClick(list, list.getChildAt(0), 0, 0);
        settle();
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(GalleryViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(name, open.getStringExtra("name"));
        GalleryViewActivity viewer = Robolectric.buildActivity(GalleryViewActivity.class, open).setup().get();
        settle();
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.dB).getVisibility());

        // the download's notification opens the transfer status screen on the download's action
        NotificationManager notifications = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent status = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(UploadDownloadStatusActivity.class.getName(), status.getComponent().getClassName());
        UploadDownloadStatusActivity screen = Robolectric.buildActivity(UploadDownloadStatusActivity.class, status)
                .setup().get();
        // past the signature check to the download's page (which closes itself, as the download is over)
        assertEquals(screen.getString(R.string.jM), ((TextView) screen.findViewById(R.id.kp)).getText().toString());
    }

    @Test
    public void restoreFindsThePicturesAndMessagesAndBringsThePicturesBack() throws Exception {
        twoPicturesSynced();
        String day = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        for (String[] sms : new String[][] {{"m1", "IN", "5550199", "low tide at six"}, {"m2", "OUT", Host.MDN, "see you there"}}) {
            cloudCall("POST", "/mm/user/" + LCID + "/messages", "{\"messages\":[{\"correlationId\":\"" + sms[0]
                    + "\",\"type\":\"SMS\",\"direction\":\"" + sms[1] + "\",\"sender\":\"" + sms[2] + "\",\"body\":\""
                    + sms[3] + "\",\"sent\":\"" + day + "\",\"received\":\"" + day + "\"}]}",
                    "application/vnd.bridato.message-1.0+json");
        }
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        settle();
        // the restore choices after the scan
        assertEquals("2 photos", ((TextView) screen.findViewById(R.id.he).findViewById(R.id.ku)).getText().toString());
        assertTrue(screen.findViewById(R.id.eZ).isEnabled());
        assertFalse(screen.findViewById(R.id.b).isEnabled());

        // the photos checked, Restore
        screen.findViewById(R.id.fZ).performClick();
        settle();
        assertTrue(screen.findViewById(R.id.b).isEnabled());
        shadowOf(screen).clickMenuItem(R.id.b);
        for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
            File restored = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
            for (int i = 0; i < 10 && !restored.exists(); i++) {
                settle();
            }
            assertEquals(name + " jpeg bytes", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void twoPicturesSelectedInTheGalleryAreSharedByAPublicLink() throws Exception {
        twoPicturesSynced();
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GridActivity.class).putExtra("adapter_type", "GALLERY").putExtra("name", "Gallery")).setup().get();
        settle();
        RecyclerView list = grid.findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        DataViewFragment data = null;
        for (Fragment f : grid.getSupportFragmentManager().getFragments()) {
            data = f instanceof DataViewFragment ? (DataViewFragment) f : data;
        }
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
        twoPicturesSelectedInTheGalleryAreSharedByAPublicLink();
        // the drawer's Shares, its "shared by me" tab
        GridListViewPager screen = Robolectric.buildActivity(GridListViewPager.class, new Intent(RuntimeEnvironment.getApplication(),
                GridListViewPager.class).putExtra("adapter_type", "SHARE")).setup().get();
        settle();
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.fN)).setCurrentItem(1);
        settle();
        Fragment byMe = screen.getSupportFragmentManager().getFragments().get(3);
        // the tab loads the shares from the cloud in the background
        for (int i = 0; i < 10 && ((RecyclerView) byMe.getView().findViewById(R.id.gW)).getAdapter().getItemCount() == 0; i++) {
            settle();
        }
        assertEquals(1, ((RecyclerView) byMe.getView().findViewById(R.id.gW)).getAdapter().getItemCount());
        // two members on the share; the app reads them with the share and removes the first
        Matcher uid = Pattern.compile("<shareUid>([^<]+)<").matcher(cloudCall("GET", "/cs/shares?direction=outbound", null, null));
        assertTrue(uid.find());
        cloudCall("POST", "/cs/shares/" + uid.group(1) + "/members", "<members xmlns=\"http://cloud.share.bridato.com/ns/1.0\">"
                + "<member><firstName>Ann</firstName><phoneNumber>5550120</phoneNumber></member><member><firstName>Bo</firstName>"
                + "<phoneNumber>5550121</phoneNumber></member></members>", "application/vnd.bridato.cloud.share-1.0+xml");
        com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager shareManager =
                app(com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager.class);
        List<com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem> members =
                shareManager.getShare(uid.group(1)).getMembers();
        assertEquals(2, members.size());
        assertTrue(shareManager.removeMembersFromShare(uid.group(1), new String[] {members.get(0).getUid()}));
        String left = cloudCall("GET", "/cs/shares/" + uid.group(1) + "/members", null, null);
        assertTrue(left, !left.contains("Ann") && left.contains("Bo"));
    }

    static DataViewFragment dataOf(android.support.v4.app.FragmentActivity screen) {
        DataViewFragment data = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            data = f instanceof DataViewFragment ? (DataViewFragment) f : data;
        }
        return data;
    }

    @Test
    public void aNewAlbumOfTwoPicturesPickedFromTheGalleryIsListed() throws Exception {
        twoPicturesSynced();
        // the albums screen's New album, a name, then both pictures picked from the gallery
        GridActivity albums = Robolectric.buildActivity(GridActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GridActivity.class).putExtra("adapter_type", "GALLERY_ALBUMS").putExtra("name", "Albums")).setup().get();
        settle();
        dataOf(albums).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.fu));
        Intent named = shadowOf(albums).getNextStartedActivity();
        NewAlbumActivity name = Robolectric.buildActivity(NewAlbumActivity.class, named).setup().get();
        ((android.widget.EditText) name.findViewById(R.id.album_name_input)).setText("Dunes trip");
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
        data.canSelectItems();
        settle();
        shadowOf(name).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(albums).receiveResult(named, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        settle();
        // the cloud holds the album with both pictures, and the albums screen lists it
        String playlists = dv("GET", "playlist?type=image-video", null);
        assertTrue(playlists, playlists.contains("totalCount=\"1\"") && playlists.contains("<name>Dunes trip</name>")
                && playlists.contains("SyncDrive:/Pictures/beach.jpg") && playlists.contains("SyncDrive:/Pictures/dunes.jpg"));
        DescriptionItemAdapter shown = (DescriptionItemAdapter) ((RecyclerView) albums.findViewById(R.id.gW)).getAdapter();
        assertEquals(1, shown.getItemCount());
        assertEquals("Dunes trip", ((DescriptionItem) shown.getItem(0)).getGroupUID());
        assertEquals(2, ((com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem) shown.getItem(0))
                .getReposPath().size());
        // the album tapped: its two pictures show
        RecyclerView albumList = albums.findViewById(R.id.gW);
        albumList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        albumList.layout(0, 0, 480, 800);
        dataOf(albums).onItemClick(albumList, albumList.getChildAt(0), 0, 0);
        Intent open = shadowOf(albums).getNextStartedActivity();
        DescriptionItemAdapter album = gridOf(open);
        assertEquals(2, album.getItemCount());
        assertEquals("beach.jpg", ((DescriptionItem) album.getItem(0)).getTitle());
        assertEquals("dunes.jpg", ((DescriptionItem) album.getItem(1)).getTitle());
        // each row's thumbnail from the link the playlist answer carries
        assertTrue(((DescriptionItem) album.getItem(1)).getThumbnailUrl(null).startsWith(cloud.baseUrl() + "/dv/thumbnail/"));
    }
}
