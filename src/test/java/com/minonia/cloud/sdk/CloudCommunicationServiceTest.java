/*
 * Binds the cloud communication service to a local handler that plays the cloud app, and checks
 * the order of requests and callbacks. Robolectric is told to answer a bind for the cloud START
 * intent with the handler's Messenger binder. The handler records each request code and answers
 * only the provider-information and thumbnail codes, replying through the message's replyTo.
 * Callback events are collected as strings and compared as one list, then destroy() is checked to
 * unbind the service.
 */
package com.minonia.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudCommunicationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe lists, because the handler and the callbacks add to them while the polling loop
     * reads.
     */
    private final List<Integer> requests = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Test-only cloud side of the SDK service: answers each request from what it carries. */
    private final Handler cloud = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            requests.add(msg.what);
            Bundle request = msg.getData();
            // The reply reuses the request code, so the service can match the answer to what it
            // asked for.
            Message reply = Message.obtain(null, msg.what);
            Bundle data = new Bundle();
            if (msg.what == 1000) {
                MediaProviderInformation info = new MediaProviderInformation();
                // Echoes the API key the service sent, so the reply depends on the request.
                info.setProviderKey(request.getString("api_key"));
                info.setDisplayName("Cloud");
                data.putParcelable("media_provider_information", info);
            } else if (msg.what == 4000) {
                data.putString("thumbnail_token_key", request.getString("thumbnail_token_key"));
                // Example: token t1 with square set gives /thumbs/t1_sq.jpg, and t2 without it
                // gives /thumbs/t2.jpg.
                data.putString("thumbnail_uri_key", "/thumbs/" + request.getString("thumbnail_token_key")
                        + (request.getBoolean("thumbnail_square_key") ? "_sq" : "") + ".jpg");
            } else {
                // Other codes, such as the code 0 sent on binding, get no reply.
                return;
            }
            reply.setData(data);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                // Fails the test when the reply cannot be sent back.
                throw new AssertionError(e);
            }
        }
    };

    @Test
    public void bindsToTheCloudAppAndDeliversItsAnswers() throws Exception {
        Intent start = new Intent("com.minonia.cloudinterface.START").setPackage("com.norritix");
        // With this mapping, bindService for the START intent connects straight to the local
        // handler.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName("com.norritix", "CloudInterfaceService"), new Messenger(cloud).getBinder());
        CloudCommunicationService service = new CloudCommunicationService(context);
        // Written straight into the field; the provider reply echoes it back.
        service.apiKey = "key-1";
        service.addCallback(new CloudInterfaceCallbackv2() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onThumbnailReceived(String token, String path) {
                events.add(token + "=" + path);
            }

            @Override
            public void onMediaProviderInformation(MediaProviderInformation information) {
                events.add("provider " + information.getDisplayName());
            }

            @Override
            public void onShare(Share share) {
                events.add("share");
            }
        });

        service.bindToCloud();
        // Idles the looper so the connection callback runs and the service holds the cloud
        // messenger before any request is sent.
        shadowOf(Looper.getMainLooper()).idle();
        service.getMediaProviderInformation();
        service.getThumbnail("t1", "c1", true);
        service.getThumbnail("t2", "c2", false);
        // Idles before each sleep, up to 200 times, until the four events have arrived.
        for (int i = 0; i < 200 && events.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // Code 0 is sent when the service binds, followed by one request per call, in call order.
        assertEquals(List.of(0, 1000, 4000, 4000), requests);
        assertEquals(List.of("connected", "provider Cloud", "t1=/thumbs/t1_sq.jpg", "t2=/thumbs/t2.jpg"), events);
        service.destroy();
        // The service passes itself as the ServiceConnection, so destroy() unbinds that same
        // connection.
        assertTrue(shadowOf(context).getUnboundServiceConnections().contains(service));
    }
}
