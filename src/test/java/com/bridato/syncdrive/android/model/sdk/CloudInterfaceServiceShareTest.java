package com.bridato.syncdrive.android.model.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.sync.dv.SyncAdapterHelper;
import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * The SDK's share request to the cloud app's CloudInterfaceService (message 2000, as the SDK's
 * client sends it through the bound Messenger): for the content tokens of two pictures in the
 * user's vault the app makes a share on the cloud's share service and answers each token with the
 * share's token and the picture's content link.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudInterfaceServiceShareTest {

    private static void await(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    private static String dv(CloudServer cloud, String token, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/dv/user/lcid-sdk/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "NWB token=\"" + token + "\" authVersion=\"1.0\"");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/vnd.bridato.dv-1.14+xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(path, c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theSdksShareRequestMakesAShareOfThePictures() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            // a user signed in through the app's own sign-in classes (the stored refresh token)
            cloud.addAccount("lcid-sdk", "5550120", "refresh-sdk");
            SncConfiguration snc = AppGraph.get(SncConfiguration.class);
            snc.setDefaultConfigUrl(cloud.configUrl());
            snc.setLocationUri(cloud.configUrl());
            AuthenticationStorage auth = AppGraph.get(AuthenticationStorage.class);
            auth.setDvUserUid("lcid-sdk");
            auth.setContextToken("refresh-sdk");
            boolean[] signedIn = new boolean[1];
            AppGraph.get(UserEndPoint.class).authenticate(new SimpleGuiCallback<Object>() {
                @Override
                public void onResult(Object value) {
                    signedIn[0] = true;
                }
            }, true);
            await(signedIn);

            // two pictures in the cloud, mirrored into the vault by the app's sync
            String token = auth.getShortLivedToken();
            dv(cloud, token, "repository?name=SyncDrive", null);
            StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
            ArrayList<String> tokens = new ArrayList<>();
            for (String name : new String[] {"beach.jpg", "dunes.jpg"}) {
                Matcher content = Pattern.compile("<contentToken>([^<]+)<").matcher(
                        dv(cloud, token, "content", name + " jpeg bytes"));
                assertTrue(content.find());
                tokens.add(content.group(1));
                files.append("<file><name>").append(name).append("</name><parentPath>/Pictures</parentPath>")
                        .append("<contentToken>").append(content.group(1)).append("</contentToken></file>");
            }
            dv(cloud, token, "repository/SyncDrive/file", files.append("</files>").toString());
            AppGraph.get(SyncAdapterHelper.class).performSync(new Bundle(), new SyncResult());

            // the SDK binds the service and asks for a share of both
            CloudInterfaceService service = Robolectric.buildService(CloudInterfaceService.class,
                    new Intent("com.minonia.cloudinterface.START")).create().get();
            Messenger messenger = new Messenger(service.onBind(new Intent("com.minonia.cloudinterface.START")));
            Message[] reply = new Message[1];
            boolean[] answered = new boolean[1];
            Message request = Message.obtain(null, 2000);
            request.getData().putStringArrayList("selected_media_content_tokens", tokens);
            request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
                reply[0] = Message.obtain(message);
                answered[0] = true;
                return true;
            }));
            messenger.send(request);
            await(answered);

            assertEquals(2000, reply[0].what);
            Bundle data = reply[0].getData();
            data.setClassLoader(Share.class.getClassLoader());
            Share share = data.getParcelable("share");
            assertNotNull(share);
            assertEquals(2, share.getShares().size());
            for (String contentToken : tokens) {
                ShareInfo info = share.getShares().get(contentToken);
                assertTrue(info.getToken(), info.getToken().startsWith("NWB token=\""));
                assertTrue(info.getUrl(), info.getUrl().contains("/file/content?uri="));
            }
        } finally {
            cloud.stop();
        }
    }
}
