package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * A user signed in from the launcher with two songs in the cloud: the vault sync the app asks for brings them to
 * the music screen's songs tab; both held and played, MusicService (bound as the host binds it)
 * plays the first, next and previous move on and back; a tap on a song plays it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudMusicTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** A dv call of the signed-in user, as another of the user's devices makes it. */
    public static String dv(CloudSignIn session, String method, String path, String body) throws Exception {
        return call(session, method, session.cloud.baseUrl() + "/dv/user/"
                + AppGraph.get(AuthenticationStorage.class).getDvUserUid() + "/" + path, body,
                "application/vnd.bridato.dv-1.14+xml");
    }

    /** An album or playlist ({@code type} image-video or music) of the files at the paths, made on another device. */
    public static void groupMade(CloudSignIn session, String name, String type, String... paths) throws Exception {
        StringBuilder group = new StringBuilder("<playlistDefinition xmlns=\"http://playlist.dv.example/ns/1.0\"><name>")
                .append(name).append("</name><type>").append(type).append("</type>");
        for (String path : paths) {
            group.append("<repositoryPath>SyncDrive:").append(path).append("</repositoryPath>");
        }
        dv(session, "POST", "playlist", group.append("</playlistDefinition>").toString());
    }

    /** A call of the signed-in user to the cloud, with the user's token. */
    public static String call(CloudSignIn session, String method, String url, String body, String type) throws Exception {
        AuthenticationStorage auth = AppGraph.get(AuthenticationStorage.class);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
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

    /** Files of one type in the user's repository, put there by another of the user's devices. */
    public static void synced(CloudSignIn session, String folder, String mimeType, String... names) throws Exception {
        albumSynced(session, null, folder, mimeType, names);
    }

    /** As {@link #synced}, the songs of the music album {@code album} (of none when null). */
    public static void albumSynced(CloudSignIn session, String album, String folder, String mimeType, String... names)
            throws Exception {
        artistSynced(session, null, album, folder, mimeType, names);
    }

    /** As {@link #albumSynced}, the songs also of the artist {@code artist} (of none when null). */
    public static void artistSynced(CloudSignIn session, String artist, String album, String folder, String mimeType,
            String... names) throws Exception {
        synced(session, name -> (album == null ? "" : "<clientAttribute name=\"Album\">" + album + "</clientAttribute>")
                + (artist == null ? "" : "<clientAttribute name=\"Artist\">" + artist + "</clientAttribute>"),
                folder, mimeType, name -> name + " bytes", names);
    }

    /** As {@link #synced}, songs tagged: {@code tags} gives each name its Title and Artist. */
    public static void taggedSynced(CloudSignIn session, String folder, Function<String, String[]> tags, String... names)
            throws Exception {
        synced(session, name -> "<clientAttribute name=\"Title\">" + tags.apply(name)[0] + "</clientAttribute>"
                + "<clientAttribute name=\"Artist\">" + tags.apply(name)[1] + "</clientAttribute>", folder,
                "audio/mpeg", name -> name + " bytes", names);
    }

    /** The same, each file's bytes given by its name. */
    static void synced(CloudSignIn session, String folder, String mimeType, Function<String, String> bytes, String... names) throws Exception {
        synced(session, name -> "", folder, mimeType, bytes, names);
    }

    /** The files, each with the client attributes {@code attributes} gives its name beside its Mime-Type. */
    private static void synced(CloudSignIn session, Function<String, String> attributes, String folder, String mimeType,
            Function<String, String> bytes, String... names) throws Exception {
        dv(session, "POST", "repository?name=SyncDrive", null);
        StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
        for (String name : names) {
            Matcher token = Pattern.compile("<contentToken>([^<]+)<").matcher(dv(session, "POST", "content", bytes.apply(name)));
            assertTrue(token.find());
            files.append("<file><name>").append(name).append("</name><parentPath>").append(folder)
                    .append("</parentPath><contentToken>").append(token.group(1))
                    .append("</contentToken><clientAttribute name=\"Mime-Type\">").append(mimeType)
                    .append("</clientAttribute>").append(attributes.apply(name)).append("</file>");
        }
        dv(session, "POST", "repository/SyncDrive/file", files.append("</files>").toString());
        cameBack(session.app(), listed -> listed.containsAll(Arrays.asList(names)));
    }

    /**
     * The user comes back to the app's screen: its resume signs in again and asks for a vault sync,
     * which the host runs (with any other the app requests), until the names another app's query of
     * the VaultProvider lists pass {@code listed}.
     */
    public static void cameBack(Application app, Predicate<Set<String>> listed) throws Exception {
        for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(shown);
        }
        Uri vault = Uri.parse("content://" + app.getPackageName() + ".vault.sync/api");
        Set<String> names = new HashSet<>();
        assertTrue("the vault syncs brought " + names, waitSynced(app, () -> {
            names.clear();
            try (Cursor files = app.getContentResolver().query(vault, null, null, null, null)) {
                while (files.moveToNext()) {
                    names.add(files.getString(files.getColumnIndexOrThrow("name")));
                }
            }
            return listed.test(names);
        }));
    }

    /**
     * Waits for {@code done} while the host runs what the app starts (a screen's sign-in and the
     * INITIAL vault sync it asks for) and each vault sync the app requests; whether it came.
     */
    public static boolean waitSynced(Application app, BooleanSupplier done) throws Exception {
        Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            SyncHost.runStartedServices(app);
            SyncHost.deliver(app, account, app.getPackageName() + ".vault.sync", 40);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The music service the screen binds, playing what it is handed (a song of three minutes). */
    static MusicService musicService(Activity home) {
        MusicService[] bound = new MusicService[1];
        home.bindService(new Intent(home, MusicService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((MusicService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        deliver(home.getApplication(), bound[0]);
        return bound[0];
    }

    /** The system hands what the app started to the running (bound) music service. */
    static void deliver(Application app, MusicService service) {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (MusicService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    static String playing(MusicService service) {
        return service.getPlayState() != com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener.State.Playing ? null
                : service.getCurrentItem().getSongDescriptionItem().getFileName();
    }

    @Test
    public void aTappedSongPlaysAndNextAndPreviousMove() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            synced(session, "/Music", "audio/mpeg", "first.mp3", "second.mp3");

            MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                    new Intent(home, MusicViewPager.class).putExtra("tab_name", 201)).setup().get();
            waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() == 2);
            DataViewFragment songs = music.fragmentsAdapter.getCurrentFragment();
            assertEquals(2, songs.getAdapter().getItemCount());

            MusicService service = musicService(home);
            RecyclerView list = music.findViewById(R.id.gW);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            String first = ((DescriptionItem) songs.getAdapter().getItem(0)).getFileName();
            // both songs held and played: the queue holds the two
            songs.onItemLongClick(list, list.getChildAt(0), 0, 0);
            songs.onItemClick(list, list.getChildAt(1), 1, 1);
            ActionMode mode = ReflectionHelpers.getField(songs, "actionMode");
            ((ActionMode.Callback) ReflectionHelpers.getField(songs, "modeCallback")).onActionItemClicked(mode,
                    mode.getMenu().findItem(R.id.bD));
            waitFor(() -> {
                deliver(home.getApplication(), service);
                return first.equals(playing(service));
            });

            assertEquals(first, playing(service));
            service.skipToNext(null, false);
            waitFor(() -> {
                deliver(home.getApplication(), service);
                return playing(service) != null && !first.equals(playing(service));
            });
            String second = playing(service);
            assertEquals(((DescriptionItem) songs.getAdapter().getItem(1)).getFileName(), second);

            service.rewind(false);
            waitFor(() -> {
                deliver(home.getApplication(), service);
                return first.equals(playing(service));
            });
            assertEquals(first, playing(service));

            // a tap on the second song plays it
            songs.onItemClick(list, list.getChildAt(1), 1, 1);
            waitFor(() -> {
                deliver(home.getApplication(), service);
                return second.equals(playing(service));
            });
            assertEquals(second, playing(service));
        }
    }

    @Test
    public void theFirstPageOfAReorderedPlayNowQueueStartsWithItsFirstSong() throws Exception {
        PlayNowHandler queue = AppGraph.get(PlayNowHandler.class);
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            SongDescriptionItem song = new SongDescriptionItem();
            song.setIdPathFile("/Music/" + name);
            song.setFileName(name);
            queue.addSong(song);
        }
        // the queue dragged into reverse order: c, b, a
        List<PlayNowDescriptionItem> order = new ArrayList<>(queue.getAllItems());
        Collections.reverse(order);
        assertTrue(queue.reorderItems(order, null));

        // the list's first page, from its first item
        List<String> page = new ArrayList<>();
        for (DescriptionItem item : queue.getPlayNowPage(1, 2).getResultList()) {
            page.add(((PlayNowDescriptionItem) item).getSongDescriptionItem().getFileName());
        }
        assertEquals(Arrays.asList("c.mp3", "b.mp3"), page);
    }
}
