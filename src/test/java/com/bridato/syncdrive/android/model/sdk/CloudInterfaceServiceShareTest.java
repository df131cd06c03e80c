package com.bridato.syncdrive.android.model.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.bridato.syncdrive.android.ui.gui.activities.CloudMusicTest;

import start.CloudSignIn;
import start.Host;

/**
 * The SDK's share request to the cloud app's CloudInterfaceService (message 2000, as the SDK's
 * client sends it through the bound Messenger), for a user signed in from the launcher: for the
 * content tokens of two pictures in the user's vault the app makes a share on the cloud's share
 * service and answers each token with the share's token and the picture's content link.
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

    @Test
    public void theSdksShareRequestMakesAShareOfThePictures() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            session.signIn();
            // two pictures in the cloud, mirrored into the vault by the app's sync
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg", "dunes.jpg");
            ArrayList<String> tokens = new ArrayList<>();
            Matcher content = Pattern.compile("<contentToken>([^<]+)<").matcher(
                    CloudMusicTest.dv(session, "GET", "search?query=.jpg", null));
            while (content.find()) {
                tokens.add(content.group(1));
            }
            assertEquals(2, tokens.size());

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
        }
    }
}
