/*
 * Shows one image ad inside a single ImageView that starts hidden. load captures the size and
 * configuration on the calling thread and runs request on a new thread. request fetches the JSON
 * and the image. The outcome is posted back to the main looper, where show or the failure callback
 * runs. The loads counter is shared between load and stop, so only the most recent request can
 * touch the view. A tap goes through openLandingPage, which lets the callback take over before
 * falling back to an ACTION_VIEW intent.
 */
package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A banner: loading asks the ad server for the ad of the configuration's alias
 * ({server}?alias=A&width=W&height=H; 200 with {"image", "click"} or 204 when it has none), shows
 * its image, and a tap opens the click address, unless the app opens it itself.
 */
public class GarvevoBannerView extends BaseGarvevoContainer {
    private static final SDKLogger logger = SDKLogger.getLogger(GarvevoBannerView.class);

    /**
     * Results are posted here because the view and its callback are touched only on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageView banner;
    private GarvevoBannerViewCallback callback;
    private String clickUrl;
    /**
     * A generation counter. Each load and stop bumps it, and a result is applied only if its
     * number is still current.
     */
    private int loads;

    public GarvevoBannerView(Context context) {
        super(context);
        banner = new ImageView(context);
        init();
    }

    public GarvevoBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        banner = new ImageView(context);
        init();
    }

    private void init() {
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setVisibility(View.GONE);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        banner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLandingPage();
            }
        });
    }

    /** Where the banner reports. */
    public final void setViewCallback(GarvevoBannerViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void load() {
        // Example: load takes 1, a second load takes 2. When the first request finishes, loads is
        // 2, so its ad is dropped.
        final int load = ++loads;
        final GarvevoAdConfiguration configuration = getAdConfiguration();
        // A positive layout-params size is used as is. MATCH_PARENT and WRAP_CONTENT are negative,
        // so the measured size is used instead, which is 0 before the first layout.
        final int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        final int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        // The request runs on its own thread because network access on the main thread is refused
        // by the platform.
        new Thread(new SafeRunnable() {
            @Override
            public void performRequest() {
                try {
                    final Ad ad = request(configuration, width, height);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load == loads) {
                                show(ad);
                            }
                        }
                    });
                } catch (final BaseException e) {
                    logger.debug("No ad for " + configuration.getAlias(), e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure is reported only if no later load or stop has happened.
                            if (load == loads && callback != null) {
                                callback.onAdFailure();
                            }
                        }
                    });
                }
            }
        }, "GarvevoBannerLoad").start();
    }

    @Override
    public final void stop() {
        // Bumping the counter makes any in-flight result stale, so it will not reappear after
        // stop.
        loads++;
        banner.setImageDrawable(null);
        banner.setVisibility(View.GONE);
        // With no click address, a tap on the banner does nothing.
        clickUrl = null;
    }

    private void show(Ad ad) {
        banner.setImageBitmap(ad.image);
        banner.setVisibility(View.VISIBLE);
        clickUrl = ad.click;
        if (callback != null) {
            callback.onAdSuccess();
        }
    }

    private void openLandingPage() {
        if (clickUrl == null) {
            return;
        }
        // If the callback handles the page, the banner reports suspend. Later, onLandingPageClosed
        // reports resume, and no intent is sent.
        if (callback != null && callback.shouldInterceptLandingPageOpening(clickUrl, new OpenLandingPageListener.NonModalLandingPageHandlerCallback() {
            @Override
            public void onLandingPageClosed() {
                callback.onAdResume();
            }
        })) {
            callback.onAdSuspend();
            return;
        }
        if (callback != null) {
            // onAdLeave is sent before the browser starts, since the app is about to leave the
            // foreground.
            callback.onAdLeave();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        // The flag is required when starting an activity from a context that may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private static Ad request(GarvevoAdConfiguration configuration, int width, int height) throws BaseException {
        // Fails before any network work when either the server or the alias is missing.
        if (configuration.getServerUrl() == null || configuration.getAlias() == null) {
            throw new BaseException(ErrorCause.UNDEFINED, "No ad server or alias configured");
        }
        try {
            // Example: alias "home top" at 320×50 gives S?alias=home+top&width=320&height=50,
            // where S is the configured server.
            String query = configuration.getServerUrl() + "?alias=" + URLEncoder.encode(configuration.getAlias(), "UTF-8")
                    + "&width=" + width + "&height=" + height;
            HttpURLConnection connection = open(query);
            try {
                // 204 maps to NO_AD_AVAILABLE. Any other non-200 status maps to NETWORK_ERROR.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    throw new BaseException(ErrorCause.NO_AD_AVAILABLE, "The ad server has no ad");
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new BaseException(ErrorCause.NETWORK_ERROR, "Ad server answered " + connection.getResponseCode());
                }
                JSONObject json = new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
                Ad ad = new Ad();
                // A missing "click" key leaves click null, so the ad shows but cannot be tapped
                // through.
                ad.click = json.optString("click", null);
                // The image address is resolved against the query URL, so a relative path works. A
                // missing "image" key throws JSONException.
                HttpURLConnection image = open(new URL(new URL(query), json.getString("image")).toString());
                try {
                    byte[] bytes = read(image.getInputStream());
                    ad.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } finally {
                    image.disconnect();
                }
                // decodeByteArray returns null for bytes it cannot decode.
                if (ad.image == null) {
                    throw new BaseException(ErrorCause.UNDEFINED, "The ad's image cannot be shown");
                }
                return ad;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new BaseException(ErrorCause.NETWORK_ERROR, e);
        }
    }

    /**
     * Both the connect and read timeouts are 10 seconds.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Reads the stream to its end and always closes it, even when reading fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Carries the decoded image and click address from the background thread to show.
     */
    private static final class Ad {
        Bitmap image;
        String click;
    }
}
