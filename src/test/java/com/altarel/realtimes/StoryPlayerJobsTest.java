package com.altarel.realtimes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.PublicSdkConfig;
import com.altarel.IMP.configuration.VodafoneStandaloneConfiguration;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.ui.viewcontroller.AccountLoginHelper;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.mediaserver.MediaServerManager;
import com.altarel.IMP.server.link.MediaUrls;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.HorizontalMultiView;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ProgressDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.widget.FadingProgressBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.mediacloud.MediaCloudServer;
import standin.tv.StandInTv;
import start.GlStandIn;
import start.Host;
import start.MediaScannerStandIn;

/**
 * The story player's jobs behind the licence check (StoryPlayerHomeTest): Home opened with the launch
 * StoryPlayer builds for an accepted key, two photos as the story, on the host's display and GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlStandIn.SurfaceViewStandIn.class, GlStandIn.EglStandIn.class, GlStandIn.EglExtStandIn.class,
        MediaScannerStandIn.class})
public class StoryPlayerJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<Home> home;

    @After
    public void tearDown() {
        GalleryViewController.endPresentation();
        idle(1);
        if (home != null) {
            home.pause().stop().destroy();
        }
        PlayerInvocationManager.reset();
    }

    /** as StoryPlayer.buildIntent makes it once KeyValidator accepted the caller's key */
    private Intent launch(boolean withStory) throws Exception {
        return StoryPlayerPageTest.launch(withStory ? StoryPlayerPageTest.story(tmp) : null);
    }

    /** Home on the story's player page, its story prepared and playing */
    private View startPlaying() throws Exception {
        return startPlaying(launch(true));
    }

    private View startPlaying(Intent launch) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        android.os.Environment.getDataDirectory().mkdirs();
        home = Robolectric.buildActivity(Home.class, launch).setup();
        for (int i = 0; i < 400; i++) {
            idle(1);
            View menu = shown(R.id.menu_button);
            if (menu != null && menu.isEnabled()) {
                return ViewController.getActiveDialog().getView();
            }
            Thread.sleep(30);
        }
        throw new AssertionError("the story did not start");
    }

    private static void idle(int tenths) {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** the shown view with this id in the windows on screen, the newest window first */
    private static View shown(int id) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View found = WindowManagerGlobal.getInstance().getRootView(names[i]).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** the player closed by its back button: the story it hands back to the caller */
    private StoryProxy dismissed() {
        shown(R.id.back_button).performClick();
        idle(5);
        assertTrue(home.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home.get()).getResultCode());
        return (StoryProxy) shadowOf(home.get()).getResultIntent().getSerializableExtra("LastPlayedStory");
    }

    /** the flag StoryPlayer.onActivityResult hands the caller: the story was changed in the player */
    private boolean modified() {
        return shadowOf(home.get()).getResultIntent().getBooleanExtra("StoryModifiedWithinRTPlayer", false);
    }

    @Test
    public void theStoryPlaysAndItsControlsOpen() throws Exception {
        View page = startPlaying();
        assertTrue(page.findViewById(R.id.share_button).isEnabled());
        assertTrue(page.findViewById(R.id.rt_title_button).isEnabled());
        assertEquals("2 of 2 scenes", ((TextView) page.findViewById(R.id.title_view)).getText().toString());
    }

    @Test
    public void theTitleIsEditedOnItsSlide() throws Exception {
        View page = startPlaying();
        page.findViewById(R.id.rt_title_button).performClick();
        idle(5);
        View editor = ViewController.getActiveDialog().getView();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.tabs_bar)).getChildAt(0);
        assertEquals(home.get().getString(R.string.tab_color), ((TextView) tabs.getChildAt(1)).getText().toString());
        ((TextView) editor.findViewById(R.id.title_view)).setText("Beach day");
        editor.findViewById(R.id.right_button).performClick();
        idle(5);
        assertEquals("Beach day", dismissed().getTitle());
        assertTrue(modified());
    }

    @Test
    public void anUntouchedStoryComesBackUnmodified() throws Exception {
        startPlaying();
        assertEquals("Saturday", dismissed().getTitle());
        assertFalse(modified());
    }

    /** the filters or tracks whose selection bar shows */
    private static List<View> marked(HorizontalMultiView filters) {
        List<View> marked = new ArrayList<View>();
        for (int i = 0; i < filters.getChildrenCount(); i++) {
            if (filters.getChildView(i).findViewById(R.id.selected_image_highlight).getVisibility() == View.VISIBLE) {
                marked.add(filters.getChildView(i));
            }
        }
        return marked;
    }

    @Test
    public void aFilterIsPickedForTheTheme() throws Exception {
        View page = startPlaying();
        page.findViewById(R.id.rt_config_button).performClick();
        idle(5);
        HorizontalMultiView filters = (HorizontalMultiView) shown(R.id.filters_list);
        // the story starts on the first filter, ORIGINAL; a premium one (BLACK_AND_WHITE) is offered for
        // sale, but signed out (a free user) there is no one to buy for: the offer ends quietly, ORIGINAL stays
        filters.getChildView(3).performClick();
        idle(5);
        assertEquals(java.util.Arrays.asList(filters.getChildView(0)), marked(filters));
        View other = filters.getChildView(1);
        other.performClick();
        idle(5);
        assertEquals(java.util.Arrays.asList(other), marked(filters));
        assertEquals(other.getTag().toString(), dismissed().getTheme().getFilterType().getValue().name());
        assertTrue(modified());
    }

    @Test
    public void theMusicChoiceListsTheBundledTrack() throws Exception {
        View page = startPlaying();
        page.findViewById(R.id.rt_music_button).performClick();
        idle(5);
        HorizontalMultiView tracks = (HorizontalMultiView) shown(R.id.music_list);
        // the configuration's sample track, bundled as the asset rt_breakfast_ukulele.m4a that the story plays
        assertEquals("Breakfast Ukulele", ((TextView) tracks.getChildView(0).findViewById(R.id.title)).getText().toString());
        home.get().getAssets().openFd("rt_breakfast_ukulele.m4a").close();
    }

    @Test
    public void theStoryIsSavedUnderItsNewName() throws Exception {
        startPlaying().findViewById(R.id.menu_button).performClick();
        idle(5);
        ViewGroup items = (ViewGroup) shown(R.id.menu_items_container);
        items.getChildAt(0).performClick();
        idle(5);
        View dialog = ViewController.getActiveDialog().getView();
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.negative)).getText().toString());
        assertEquals("Save", ((TextView) dialog.findViewById(R.id.positive)).getText().toString());
        ((TextView) dialog.findViewById(R.id.rd_edittext)).setText("Saved day");
        dialog.findViewById(R.id.positive).performClick();
        // the name is first looked up in the library (a background task), then the export's progress shows
        for (int i = 0; i < 200 && !(ViewController.getActiveDialog() instanceof ProgressDialogController); i++) {
            idle(1);
            Thread.sleep(30);
        }
        // the story is exported as a video before it is handed back as saved (SavedStories); the
        // export needs the device's codec, which this host lacks, so it is seen starting here
        ViewGroup progress = (ViewGroup) ((ViewGroup) ViewController.getActiveDialog().getView()).getChildAt(0);
        assertEquals("Saved day", ((TextView) progress.getChildAt(0)).getText().toString());
        assertEquals(home.get().getString(R.string.saving_your_story), ((TextView) progress.getChildAt(1)).getText().toString());
        // the story's closing clip, which the export renders after the scenes
        home.get().getAssets().openFd("rt_postroll_v2.mp4").close();
    }

    @Test
    public void aLaunchWithoutAStoryAnswersNoStory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        android.os.Environment.getDataDirectory().mkdirs();
        home = Robolectric.buildActivity(Home.class, launch(false)).setup();
        idle(5);
        assertTrue(home.get().isFinishing());
        // the reason the caller's StoryPlayer.onActivityResult finds for the code in the SDK's table
        assertEquals("Expecting Story to be played in RealTimes Player",
                SdkConstants.errorMessages.get(shadowOf(home.get()).getResultCode()));
    }

    @Test
    public void theHostsCrashHandlerIsBackOnceThePlayerCloses() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the host app's own crash handler, in place before it starts the player
        Thread.UncaughtExceptionHandler host = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(host);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            android.os.Environment.getDataDirectory().mkdirs();
            home = Robolectric.buildActivity(Home.class, launch(false)).setup();
            idle(5);
            home.pause().stop().destroy();
            home = null;
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() == host);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aSignedInUsersPartnerPicksTheConfiguration() throws Exception {
        startPlaying();
        // the SDK launch's own configuration until a user with a partner signs in
        assertTrue(ConfigManager2.getConfig() instanceof PublicSdkConfig);
        User user = new User();
        user.setPartnerId("no-such-partner");
        ConfigManager2.onUserChanged(user);
        assertTrue(ConfigManager2.getConfig() instanceof PublicSdkConfig);
        user.setPartnerId("vodafone_standalone");
        ConfigManager2.onUserChanged(user);
        assertTrue(ConfigManager2.getConfig() instanceof VodafoneStandaloneConfiguration);
        ConfigManager2.reload();
    }

    @Test
    public void theCastButtonAnimatesWhileATvConnects() throws Exception {
        View page = startPlaying();
        ImageView cast = (ImageView) page.findViewById(R.id.chrome_device_picker_button);
        // as a cast session announces that it connects to a TV
        NotificationCenter.getInstance().postNotification("chrome_connecting", null, ChromeController.getInstance());
        assertTrue(((AnimationDrawable) cast.getDrawable()).isRunning());
    }

    /** the cast route pickers' item lists in the windows on screen */
    private static List<ViewGroup> pickers() {
        List<ViewGroup> pickers = new ArrayList<ViewGroup>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View items = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.items_container);
            if (items != null) {
                pickers.add((ViewGroup) items);
            }
        }
        return pickers;
    }

    /** the cast controller, the TVs and the media server the pick started are gone, as in a new process */
    private static void endCast() {
        ChromeController.destroyInstance(false);
        StandInTv.unplugAll();
        if (MediaServerManager.peekInstance() != null) {
            MediaServerManager.peekInstance().stop();
        }
    }

    @Test
    public void aTvIsPickedFromTheCastButton() throws Exception {
        StandInTv.unplugAll();
        StandInTv tv = StandInTv.plugIn(StandInTv.Kind.CAST, "tv-1", "Living room", "Cast TV");
        try {
            View cast = startPlaying().findViewById(R.id.chrome_device_picker_button);
            // a second tap while the picker is up opens no second one
            cast.performClick();
            cast.performClick();
            idle(5);
            List<ViewGroup> pickers = pickers();
            assertEquals(1, pickers.size());
            ViewGroup livingRoom = (ViewGroup) pickers.get(0).getChildAt(0);
            assertEquals("Living room", ((TextView) livingRoom.findViewById(R.id.title)).getText().toString());
            livingRoom.performClick();
            for (int i = 0; i < 50 && tv.getRunningApp() == null; i++) {
                idle(1);
                Thread.sleep(20);
            }
            assertNotNull(tv.getRunningApp());
        } finally {
            endCast();
        }
    }

    /**
     * the host's shared storage (apart from the app's own data folder, as on a device) and media
     * store, in which the device's scanner files new camera photos; their paths
     */
    private String[] scanCameraPhotos(String... names) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sdcard").toPath());
        Host.mediaStore();
        File camera = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = new File(camera, names[i]).getPath();
            try (FileOutputStream out = new FileOutputStream(paths[i])) {
                Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), paths, null, null);
        return paths;
    }

    /** the phone's photos in the player's library, once there are as many as expected */
    private static List<com.altarel.IMP.medialibrary.MediaItem> libraryPhotos(int expected) throws Exception {
        List<com.altarel.IMP.medialibrary.MediaItem> photos = null;
        for (int i = 0; i < 100 && (photos == null || photos.size() < expected); i++) {
            idle(1);
            Thread.sleep(50);
            photos = MediaLibrary.getInstance().queryItems(MediaQuery.forItemTypeAndDevice(65536, "local://dev/primary", 0, null));
        }
        return photos;
    }

    @Test
    public void thePhonesPhotosReachTheLibrary() throws Exception {
        scanCameraPhotos("IMG_1.jpg", "IMG_2.jpg");
        startPlaying();
        // the player holds the scanner back while it shows; closed, the full scan goes on
        dismissed();
        List<com.altarel.IMP.medialibrary.MediaItem> photos = libraryPhotos(2);
        assertEquals(2, photos.size());
        assertTrue(photos.get(0).getFileName().startsWith("IMG_"));
    }

    /** the media cloud stand-in on a free port, holding ana@example.com; the player's one setting pointed at it */
    private static MediaCloudServer cloud() throws Exception {
        MediaCloudServer cloud = new MediaCloudServer("/media", CloudEnvironment.defaultEnvironment.getSigningKey());
        cloud.putAccount("ana@example.com", "sand-castle");
        CloudEnvironment.setCurrent(CloudEnvironment.findByHost(cloud.host()));
        return cloud;
    }

    @Test
    public void theTvIsServedAScannedPhoto() throws Exception {
        String[] paths = scanCameraPhotos("IMG_1.jpg");
        Intent story = launch(true);
        startPlaying(story);
        dismissed();
        List<com.altarel.IMP.medialibrary.MediaItem> photos = libraryPhotos(1);
        home.pause().stop().destroy();
        PlayerInvocationManager.reset();
        StandInTv.unplugAll();
        StandInTv.plugIn(StandInTv.Kind.CAST, "tv-1", "Living room", "Cast TV");
        try {
            // the story played again, the TV is picked: the phone's media server starts for it to play from
            startPlaying(story).findViewById(R.id.chrome_device_picker_button).performClick();
            idle(5);
            pickers().get(0).getChildAt(0).performClick();
            idle(5);
            // the URL cast gives the TV for a phone's item names the phone's address; the stand-in
            // TV is on this machine, at the loopback address its cast device reports
            java.net.URL url = new java.net.URL(MediaUrls.buildUrl(photos.get(0)));
            HttpURLConnection get = (HttpURLConnection) new java.net.URL("http", "127.0.0.1", url.getPort(), url.getFile()).openConnection();
            get.setReadTimeout(5000);
            assertEquals(200, get.getResponseCode());
            try (InputStream in = get.getInputStream()) {
                assertArrayEquals(Files.readAllBytes(Paths.get(paths[0])), in.readAllBytes());
            }
        } finally {
            endCast();
        }
    }

    /** signs the account in through the SDK's cloud sign-in; the result code it reports */
    private int signIn(String user, String password) throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        new AccountLoginHelper(home.get().getResources()).submitLogin("dev.co.login", true, user, password, true,
                new AccountLoginHelper.LoginCallback() {
                    @Override
                    public void onLoginResult(com.altarel.IMP.device.Device device, String action, boolean persist, int result) {
                        results.add(result);
                    }
                });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            idle(1);
            Thread.sleep(30);
        }
        return results.get(0);
    }

    /** signed out again through the sign-in helper, as the next launch's new user is */
    private void signOut() throws Exception {
        new AccountLoginHelper(home.get().getResources()).submitLogin("dev.co.sign.out", true, null, null, false, null);
        for (int i = 0; i < 100 && DeviceManager.getInstance().getFirstDeviceWithFlags(8).getUser() != null; i++) {
            idle(1);
            Thread.sleep(30);
        }
    }

    @Test
    public void aUserSignsInToTheCloud() throws Exception {
        // the media cloud stand-in on a free port, the player's one setting pointed at it
        startPlaying();
        MediaCloudServer cloud = new MediaCloudServer("/media", CloudEnvironment.defaultEnvironment.getSigningKey());
        try {
            cloud.putAccount("ana@example.com", "sand-castle");
            CloudEnvironment.setCurrent(CloudEnvironment.findByHost(cloud.host()));
            // a mistyped password is turned down
            assertEquals(4, signIn(" ana@example.com ", "sand-casle"));
            assertTrue(cloud.signedIn().isEmpty());
            assertEquals(0, signIn(" ana@example.com ", "sand-castle"));
            assertTrue(cloud.signedIn().contains("ana@example.com"));
            assertEquals("ana@example.com", DeviceManager.getInstance().getFirstDeviceWithFlags(8).getUser().getDisplayName());
        } finally {
            signOut();
            cloud.stop();
            CloudEnvironment.setCurrent(null);
        }
    }

    @Test
    public void aMistypedPasswordIsExplained() throws Exception {
        startPlaying();
        MediaCloudServer cloud = cloud();
        try {
            assertEquals(4, signIn("ana@example.com", "sand-casle"));
            // the refusal is told in an alert the user closes with OK
            View alert = null;
            for (int i = 0; i < 50 && alert == null; i++) {
                idle(1);
                ViewController top = ViewController.getActiveDialog();
                alert = top instanceof AlertDialogController ? top.getView() : null;
            }
            assertNotNull(alert);
            assertEquals(home.get().getString(R.string.cloud_signin_failed),
                    ((TextView) alert.findViewById(R.id.title)).getText().toString());
            assertEquals(home.get().getString(R.string.cloud_err_wrong_password),
                    ((TextView) alert.findViewById(R.id.message)).getText().toString());
            assertTrue(alert.findViewById(R.id.positive).isShown());
            assertFalse(alert.findViewById(R.id.negative).isShown());
        } finally {
            signOut();
            cloud.stop();
            CloudEnvironment.setCurrent(null);
        }
    }

    @Test
    public void theWatermarksUpgradeIsRefusedByTheStore() throws Exception {
        View page = startPlaying();
        MediaCloudServer cloud = new MediaCloudServer("/media", CloudEnvironment.defaultEnvironment.getSigningKey());
        try {
            // signed out, the free player's watermark offers nothing to buy (no cloud user to buy for)
            page.findViewById(R.id.watermark_overlay_img).performClick();
            idle(5);
            assertTrue(ViewController.getActiveDialog() instanceof GalleryViewController);
            cloud.putAccount("ana@example.com", "sand-castle");
            // the plan the cloud sells in the store, which the player's upgrade offers
            cloud.putPlan("googleplay", "rpc.prem.googleplay.monthly.3.99");
            CloudEnvironment.setCurrent(CloudEnvironment.findByHost(cloud.host()));
            assertEquals(0, signIn("ana@example.com", "sand-castle"));
            page.findViewById(R.id.watermark_overlay_img).performClick();
            idle(5);
            View offer = ViewController.getActiveDialog().getView();
            assertEquals(home.get().getString(R.string.upgrade), ((TextView) offer.findViewById(R.id.positive)).getText().toString());
            offer.findViewById(R.id.positive).performClick();
            // the store's billing service (the stand-in: unpaid) refuses the purchase
            View refused = null;
            for (int i = 0; i < 50 && refused == null; i++) {
                idle(1);
                Thread.sleep(30);
                ViewController top = ViewController.getActiveDialog();
                refused = top instanceof AlertDialogController && top.getView() != offer ? top.getView() : null;
            }
            assertEquals(home.get().getString(R.string.cannot_complete_purchase),
                    ((TextView) refused.findViewById(R.id.message)).getText().toString());
        } finally {
            signOut();
            cloud.stop();
            CloudEnvironment.setCurrent(null);
        }
    }

    @Test
    public void aSignedInUserSharesTheStoryUnderTheProfileTheyComplete() throws Exception {
        View page = startPlaying();
        MediaCloudServer cloud = cloud();
        try {
            assertEquals(0, signIn("ana@example.com", "sand-castle"));
            page.findViewById(R.id.share_button).performClick();
            idle(5);
            // the premium story's notice, then the profile the cloud's share names its sender by
            shown(R.id.positive).performClick();
            idle(5);
            ((TextView) shown(R.id.email_textfield)).setText("ana@example.com");
            ((TextView) shown(R.id.first_name_textfield)).setText("Ana");
            ((TextView) shown(R.id.last_name_textfield)).setText("Sand");
            shown(R.id.positive).performClick();
            for (int i = 0; i < 50 && shown(R.id.progress_text) == null; i++) {
                idle(1);
                Thread.sleep(30);
            }
            assertEquals("ana@example.com", cloud.profileOf("ana@example.com").getString("email"));
            assertEquals("Sand", cloud.profileOf("ana@example.com").getString("last_name"));
            // the story is exported as a video before it is uploaded and shared; the export needs
            // the device's codec, which this host lacks, so it is seen starting here
            assertEquals(home.get().getString(R.string.rt_preparing_for_share), ((TextView) shown(R.id.progress_text)).getText().toString());
        } finally {
            signOut();
            cloud.stop();
            CloudEnvironment.setCurrent(null);
        }
    }

    @Test
    public void aSignedOutProfileRequestIsAnsweredAsDeclined() throws Exception {
        startPlaying();
        // the profile the share asks for, with no cloud user signed in
        final List<Boolean> answers = new ArrayList<Boolean>();
        AccountManager2.requestAccountInfo(R.string.complete_your_profile_message_sharing, false, false,
                new AccountManager2.AccountInfoCallback() {
                    @Override
                    public void onAccountInfo(boolean accountComplete, String displayName, String email, String countryCode) {
                        answers.add(accountComplete);
                    }
                });
        assertEquals(java.util.Arrays.asList(false), answers);
    }

    @Test
    public void theProgressBarShowsAgainWithAnInstantHide() throws Exception {
        View page = startPlaying();
        // the player page's loading bar, faded out once the story played
        FadingProgressBar bar = (FadingProgressBar) page.getRootView().findViewById(R.id.fading_progress_bar);
        assertEquals(0f, bar.getAlpha(), 0f);
        bar.setHideAnimationDuration(0);
        bar.show();
        idle(20);
        assertEquals("the shown bar fades in", 1f, bar.getAlpha(), 0f);
    }

    /** a tap on a media tile, at a point in it */
    private static void tap(View tile, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(5);
    }

    /** the shown text view with these words, the newest window first */
    private static TextView shownText(String words) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<View>();
            WindowManagerGlobal.getInstance().getRootView(names[i]).findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view.isShown()) {
                    return (TextView) view;
                }
            }
        }
        return null;
    }

    @Test
    public void aCloudTrackIsListedAndDownloadedForTheStory() throws Exception {
        View page = startPlaying();
        MediaCloudServer cloud = cloud();
        byte[] audio;
        try (InputStream in = home.get().getAssets().open("rt_breakfast_ukulele.m4a")) {
            audio = in.readAllBytes();
        }
        try {
            cloud.putTrack("31", "Harbour Lights", "The Tide", audio);
            cloud.putTrack("32", "Dune Walk", "Sand Ensemble", audio);
            page.findViewById(R.id.rt_music_button).performClick();
            idle(5);
            shown(R.id.button_add_tracks).performClick();
            idle(5);
            ((View) shownText(home.get().getString(R.string.rt_tracks_source_rt_featured_tracks)).getParent()).performClick();
            // the featured tracks screen lists the cloud's tracks
            for (int i = 0; i < 500 && shownText("Dune Walk") == null; i++) {
                idle(1);
                Thread.sleep(30);
            }
            assertNotNull(shownText("Harbour Lights"));
            // a tap on a track previews it (the host has no codec for the preview); its add button downloads it
            ViewGroup track = (ViewGroup) shownText("Dune Walk").getParent();
            tap(track, 100, track.getHeight() / 2f);
            // as a user waits for the add button to slide in on the selected track (a library
            // change may rebind the rows meanwhile, so the track's tile is looked up again)
            View add = null;
            for (int i = 0; i < 200 && (add == null || !add.isShown() || !track.isSelected()); i++) {
                idle(1);
                Thread.sleep(30);
                track = (ViewGroup) shownText("Dune Walk").getParent();
                for (int c = 0; c < track.getChildCount(); c++) {
                    add = track.getChildAt(c) instanceof android.widget.Button ? track.getChildAt(c) : add;
                }
            }
            assertTrue("the selected track shows its add button", add.isShown() && track.isSelected());
            tap(track, add.getLeft() + add.getWidth() / 2f, add.getTop() + add.getHeight() / 2f);
            List<com.altarel.IMP.medialibrary.MediaItem> downloaded = null;
            // the download runs on the transfer manager's threads: up to a minute on a busy machine
            for (int i = 0; i < 2000 && (downloaded == null || downloaded.isEmpty()); i++) {
                idle(1);
                Thread.sleep(30);
                downloaded = MediaLibrary.getInstance().queryItems(MediaQuery.forItemTypeAndDevice(-1, "app", 0, null));
            }
            // the track's file in the player's sandbox, as the cloud holds it, and in the story's music list
            assertFalse("the track is in the player's sandbox", downloaded.isEmpty());
            assertEquals("Dune Walk", downloaded.get(0).getTitle());
            assertArrayEquals(audio, Files.readAllBytes(new File(downloaded.get(0).getAssetUrl().getPath()).toPath()));
            // the story starts again with it; the track is premium and the user free (signed out), so its
            // music panel first asks for an upgrade; the story reset to free, the panel lists it beside the bundled track
            for (int i = 0; i < 40; i++) {
                idle(1);
                Thread.sleep(50);
            }
            shown(R.id.rt_music_button).performClick();
            idle(5);
            ((View) shownText(home.get().getString(R.string.reset_to_free)).getParent()).performClick();
            for (int i = 0; i < 40; i++) {
                idle(1);
                Thread.sleep(50);
            }
            shown(R.id.rt_music_button).performClick();
            idle(5);
            // the panel adds the story's cloud tracks when its library query (a background task) posts them
            HorizontalMultiView tracks = (HorizontalMultiView) shown(R.id.music_list);
            for (int i = 0; i < 500 && tracks.getChildView(1) == null; i++) {
                idle(1);
                Thread.sleep(30);
            }
            assertEquals("Dune Walk", ((TextView) tracks.getChildView(1).findViewById(R.id.title)).getText().toString());
            // only the story's track, the free bundled one, shows its selection bar
            assertEquals(java.util.Arrays.asList(tracks.getChildView(0)), marked(tracks));
        } finally {
            cloud.stop();
            CloudEnvironment.setCurrent(null);
        }
    }
}
