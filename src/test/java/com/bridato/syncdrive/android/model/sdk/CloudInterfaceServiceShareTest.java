package com.bridato.syncdrive.android.model.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.ui.gui.activities.CloudMusicTest;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.minonia.cloud.sdk.MediaProviderInformation;
import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * Another app (the SDK's client) binds the cloud app's CloudInterfaceService through its manifest
 * action, for a user signed in from the launcher whose two photos were backed up, with a third from
 * another device (sent in two chunks), and synced into the vault: 1000 names the provider whose query lists the three; 2000
 * makes a share of them on the cloud's share service, each photo had from its link with the share's
 * token; 4000 gives a photo's thumbnail, the device's file for its own photos and for the other the
 * cloud's thumbnail link, which the dv stand-in serves as the link is given.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudInterfaceServiceShareTest {

    private static void await(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    /** A request of the other app to the bound cloud service, and the service's answer. */
    private static Message ask(Messenger service, Message request) throws Exception {
        Message[] reply = new Message[1];
        boolean[] answered = new boolean[1];
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            reply[0] = Message.obtain(message);
            answered[0] = true;
            return true;
        }));
        int what = request.what;
        service.send(request);
        await(answered);
        assertEquals(what, reply[0].what);
        reply[0].getData().setClassLoader(Share.class.getClassLoader());
        return reply[0];
    }

    /** What the link gives, sent with the authorization given (none: null). */
    private static byte[] fetch(String link, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        assertEquals(link, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anotherAppListsSharesAndFetchesThumbnailsOfTheBackedUpPhotos() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            // two photos backed up on Wi-Fi, a third put in the cloud by another of the user's devices;
            // the system runs the vault sync the backup asks for
            BackUpNowTest.twoPhotosTaken(app);
            File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            BackUpNowTest.backUpNow(home, session, AppGraph.get(AuthenticationStorage.class).getDvUserUid(), 40);
            // sent in two chunks: the file's content token names both, comma-joined
            Matcher beach = Pattern.compile("(?s)<contentToken>([^<]+)<.*<contentToken>([^<]+)<").matcher(
                    CloudMusicTest.dv(session, "POST", "content", "beach.jpg ") + CloudMusicTest.dv(session, "POST", "content", "bytes"));
            assertTrue(beach.find());
            CloudMusicTest.dv(session, "POST", "repository/SyncDrive/file", "<files xmlns=\"http://dv.bridato.com/ns/1.0\"><file>"
                    + "<name>beach.jpg</name><parentPath>/Pictures</parentPath><contentToken>" + beach.group(1) + "," + beach.group(2)
                    + "</contentToken><clientAttribute name=\"Mime-Type\">image/jpeg</clientAttribute></file></files>");
            BackUpNowTest.vaultSyncDelivered(app);
            Map<String, byte[]> photos = new TreeMap<>();
            photos.put("IMG_1.jpg", Files.readAllBytes(new File(camera, "IMG_1.jpg").toPath()));
            photos.put("IMG_2.jpg", Files.readAllBytes(new File(camera, "IMG_2.jpg").toPath()));
            photos.put("beach.jpg", "beach.jpg bytes".getBytes(StandardCharsets.UTF_8));

            Messenger service = bound(app);

            // 1000: the provider, whose query lists the three photos with their names, content tokens and checksums
            MediaProviderInformation provider = ask(service, Message.obtain(null, 1000)).getData()
                    .getParcelable("media_provider_information");
            Map<String, String> names = new TreeMap<>();
            Map<String, String> checksums = new TreeMap<>();
            ArrayList<String> tokens = new ArrayList<>();
            try (Cursor listed = app.getContentResolver().query(Uri.parse(provider.getProviderId()), null, null, null, null)) {
                while (listed.moveToNext()) {
                    String token = listed.getString(listed.getColumnIndexOrThrow(provider.getPreviewUrl()));
                    tokens.add(token);
                    names.put(token, listed.getString(listed.getColumnIndexOrThrow("name")));
                    checksums.put(token, listed.getString(listed.getColumnIndexOrThrow(provider.getThumbnailUrl())));
                }
            }
            assertEquals(photos.keySet(), new java.util.TreeSet<>(names.values()));

            // 2000: a share of the three; each photo is had from the share's link with the share's token
            Message shareRequest = Message.obtain(null, 2000);
            shareRequest.getData().putStringArrayList("selected_media_content_tokens", tokens);
            Share share = ask(service, shareRequest).getData().getParcelable("share");
            assertNotNull(share);
            assertEquals(3, share.getShares().size());
            for (String contentToken : tokens) {
                ShareInfo info = share.getShares().get(contentToken);
                assertTrue(info.getUrl(), info.getUrl().contains("/file/content?uri="));
                assertArrayEquals(photos.get(names.get(contentToken)), fetch(info.getUrl(), info.getToken()));
            }

            // 4000: each photo's thumbnail: the device's own file for a photo it holds, else the cloud's
            // thumbnail link, fetched as the link is given
            for (String contentToken : tokens) {
                Message thumbnail = Message.obtain(null, 4000);
                thumbnail.getData().putString("thumbnail_token_key", contentToken);
                thumbnail.getData().putString("thumbnail_checksum_key", checksums.get(contentToken));
                Bundle answer = ask(service, thumbnail).getData();
                assertEquals(contentToken, answer.getString("thumbnail_token_key"));
                String link = answer.getString("thumbnail_uri_key");
                if (names.get(contentToken).startsWith("IMG_")) {
                    assertEquals(new File(camera, names.get(contentToken)).getPath(), link);
                } else {
                    assertTrue(link, link.startsWith(session.cloud.baseUrl() + "/dv/thumbnail/" + contentToken + "?"));
                    assertArrayEquals(photos.get("beach.jpg"), fetch(link, null));
                }
            }
        }
    }

    /** Another app binds the cloud service through its manifest action. */
    private static Messenger bound(Application app) throws Exception {
        Host.bindByAction(app, "com.minonia.cloudinterface.START", "com.norritix");
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent("com.minonia.cloudinterface.START").setPackage("com.norritix"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return new Messenger(bound[0]);
    }

    @Test
    public void aRequestTheServiceDoesNotKnowLeavesItAnswering() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            session.signIn();
            Messenger service = bound(session.app());

            // a newer client's request this service has no answer for, then the provider as usual
            service.send(Message.obtain(null, 5000));
            assertNotNull(ask(service, Message.obtain(null, 1000)).getData().getParcelable("media_provider_information"));
        }
    }

    @Test
    public void theProviderGivesACloudPhotoItsSquareAndItsAspectThumbnail() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            session.signIn();
            Application app = session.app();
            // a photo another of the user's devices put in the cloud
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg");
            Messenger service = bound(app);
            MediaProviderInformation provider = ask(service, Message.obtain(null, 1000)).getData()
                    .getParcelable("media_provider_information");
            try (Cursor listed = app.getContentResolver().query(Uri.parse(provider.getProviderId()), null, null, null, null)) {
                assertTrue(listed.moveToNext());
                String square = listed.getString(listed.getColumnIndex(MetadataCursor.VIRTUAL_COLUMN_SQUARE_THUMBNAIL));
                String aspect = listed.getString(listed.getColumnIndex(MetadataCursor.VIRTUAL_COLUMN_ASPECT_THUMBNAIL));
                // each as the service's thumbnail request gives it
                for (boolean isSquare : new boolean[] {true, false}) {
                    Message thumbnail = Message.obtain(null, 4000);
                    thumbnail.getData().putString("thumbnail_token_key", listed.getString(listed.getColumnIndexOrThrow(provider.getPreviewUrl())));
                    thumbnail.getData().putString("thumbnail_checksum_key", listed.getString(listed.getColumnIndexOrThrow(provider.getThumbnailUrl())));
                    thumbnail.getData().putBoolean("thumbnail_square_key", isSquare);
                    assertEquals(isSquare ? square : aspect, ask(service, thumbnail).getData().getString("thumbnail_uri_key"));
                }
            }
        }
    }
}
