/* Stand-in for Google Play services Cast (not served by any registry): talks to the stand-in Cast TVs of standin.tv.StandInTv. */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.tv.StandInTv;

/** The Cast API: launching the receiver app on a TV and exchanging messages with it on a namespace. */
public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    public static final class CastOptions implements GoogleApiClient.ApiConnection {
        final CastDevice device;
        final Listener listener;

        private CastOptions(Builder builder) {
            device = builder.device;
            listener = builder.listener;
        }

        @Override
        public boolean canConnect() {
            return device.getTv().isOnNetwork();
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            public Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public static final class CastApi {
        private static final Status NOT_CONNECTED = new Status(7);
        private static final Status APP_NOT_RUNNING = new Status(2005);
        private final Map<String, StandInTv.Link> links = new ConcurrentHashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        private CastApi() {
        }

        private static CastOptions options(GoogleApiClient client) {
            return client.getOptions(API);
        }

        private static boolean reachable(GoogleApiClient client) {
            return client != null && client.isConnected() && options(client).device.getTv().isOnNetwork();
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            final Status status;
            final String sessionId;
            if (reachable(client)) {
                sessionId = options(client).device.getTv().launch(applicationId);
                status = Status.SUCCESS;
            } else {
                sessionId = null;
                status = NOT_CONNECTED;
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            if (!relaunchIfRunning && reachable(client) && applicationId.equals(options(client).device.getTv().getRunningApp())) {
                return joinApplication(client, applicationId, null);
            }
            return launchApplication(client, applicationId);
        }

        /** Joins the receiver app running on the TV; fails when another app (or none) runs there. */
        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, final String sessionId) {
            final boolean running = reachable(client) && applicationId.equals(options(client).device.getTv().getRunningApp());
            final Status status = running ? Status.SUCCESS : (reachable(client) ? APP_NOT_RUNNING : NOT_CONNECTED);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public String getSessionId() {
                    return running ? sessionId : null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public void stopApplication(GoogleApiClient client, String sessionId) {
            if (reachable(client)) {
                options(client).device.getTv().stopApp();
            }
        }

        /** Leaves the receiver app running. */
        public void leaveApplication(GoogleApiClient client) {
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, final String namespace, final MessageReceivedCallback callback) throws IOException {
            if (!reachable(client)) {
                throw new IOException("not connected to the device");
            }
            final CastOptions options = options(client);
            StandInTv.Link link = new StandInTv.Link() {
                @Override
                public void onMessage(final String event, final String data) {
                    if (namespace.equals(event)) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMessageReceived(options.device, namespace, data);
                            }
                        });
                    }
                }

                @Override
                public void onClosed() {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            options.listener.onApplicationDisconnected(0);
                        }
                    });
                }
            };
            StandInTv.Link old = links.put(namespace, link);
            if (old != null) {
                options.device.getTv().disconnect(old);
            }
            options.device.getTv().connect(link);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            StandInTv.Link link = links.remove(namespace);
            if (link != null && client != null) {
                options(client).device.getTv().disconnect(link);
            }
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<>(send(client, namespace, message));
        }

        Status send(GoogleApiClient client, String namespace, String message) {
            if (!reachable(client)) {
                return NOT_CONNECTED;
            }
            options(client).device.getTv().receive(namespace, message);
            return Status.SUCCESS;
        }

        public double getVolume(GoogleApiClient client) {
            return reachable(client) ? options(client).device.getTv().getVolume() : 0;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            if (!reachable(client)) {
                throw new IOException("not connected to the device");
            }
            options(client).device.getTv().setVolume(volume);
        }
    }
}
