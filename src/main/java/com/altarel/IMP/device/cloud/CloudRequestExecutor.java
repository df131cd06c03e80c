package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.server.ServerObject;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud device's request worker: runs the requests the cloud device dispatches, one after
 * another on its own thread, against the media server it was made for. Codes: 0 and 10 resolve
 * the playback URL of an item (10 for cloudmedia: URLs), 8 the properties of a video, 205 the
 * item a share link stands for, 4 the link an item is shared to one recipient by, 200 a share of
 * a cloud asset with its recipients, 9 an activity record of the user.
 */
public class CloudRequestExecutor
{
	private static final String TAG = "RP-CloudRequest";

	/** gets the item a request was about once the request is done */
	public interface ResultListener
	{
		void onResult(MediaItem item, Device device, Exception e);
	}

	private final ServerObject server;
	private final CloudDevice device;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final HttpContext httpContext = new BasicHttpContext();

	public CloudRequestExecutor(ServerObject server, CloudDevice device)
	{
		this.server = server;
		this.device = device;
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
	}

	public void dispatch(final int code, final CloudRequest request)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					switch (code)
					{
					case 205:
						resolveShareLink(request);
						break;
					case 4:
						resolveStreamLink(request);
						break;
					case 200:
						addShare(request);
						break;
					case 9:
						reportActivity(request);
						break;
					default:
						resolveFileUrl(request, httpContext, server, device, null);
						break;
					}
				}
				catch (RuntimeException e)
				{
					TagLogger.error(TAG, "request " + code + " failed", e);
				}
			}
		});
	}

	public void shutdown()
	{
		executor.shutdownNow();
	}

	private void resolveShareLink(CloudRequest request)
	{
		MediaShareClient.LinkCallback callback = (MediaShareClient.LinkCallback) request.callback;
		URL link = (URL) request.params.get("KEY_URL");
		MediaShareClient client = new MediaShareClient(server);
		Object assetId = client.authorizeShareLink(link, device, false);
		Exception error = client.getLastError();
		if (assetId == null && error == null)
		{
			error = new IllegalStateException("share link not authorized: " + link);
		}
		callback.onLinkResult(assetId != null ? assetId.toString() : null, error);
	}

	private void resolveStreamLink(CloudRequest request)
	{
		Device.UrlCallback callback = (Device.UrlCallback) request.callback;
		MediaShareClient client = new MediaShareClient(server);
		String link = client.getShareLink(request.item.getPersistentID(), request.headers, httpContext, null);
		Exception error = client.getLastError();
		if (link == null && error == null)
		{
			error = new IllegalStateException("no share link for " + request.item.getPersistentID());
		}
		callback.onUrlResult(link != null ? new URL(link) : null, error);
	}

	@SuppressWarnings("unchecked")
	private void addShare(CloudRequest request)
	{
		Device.UploadCallback callback = (Device.UploadCallback) request.callback;
		MediaShareClient client = new MediaShareClient(server);
		HashMap<String, Object> shareParams = new HashMap<String, Object>(request.params);
		HttpResponse response = client.addShare(request.cloudId, (List<CloudParticipant>) request.params.get("recipients"),
				(String) request.params.get("note"), 200, shareParams);
		Exception error = client.getLastError();
		if (response == null && error == null)
		{
			error = new IllegalStateException("share of " + request.cloudId + " not sent");
		}
		if (callback != null)
		{
			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("cloudId", request.cloudId);
			props.put("recepients", request.params.get("recipients"));
			callback.onUploadResult(device, error == null ? props : null, error);
		}
	}

	private void reportActivity(CloudRequest request)
	{
		try
		{
			Object local = request.params.get("isLocal");
			new ActivityClient(server).reportActivity((String) request.params.get("activity"),
					Boolean.TRUE.equals(local), null, (String) request.params.get("extra_info"));
		}
		catch (Exception e)
		{
			TagLogger.warn(TAG, "activity not recorded", e);
		}
	}

	/**
	 * Asks the media server for the URL an item plays from and hands the item's properties, the
	 * asset URL among them, to the request's callback (a properties, progress or result callback).
	 * The server object is the one to ask; a null context gets a fresh cookie store.
	 */
	public static void resolveFileUrl(CloudRequest request, HttpContext context, ServerObject server, Device device, Object unused)
	{
		HashMap<MediaProperty, Object> props = null;
		Exception error = null;
		if (context == null)
		{
			context = new BasicHttpContext();
			context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		}
		try
		{
			HttpClientURLFinder finder = new HttpClientURLFinder(server);
			if (request.requestType == null)
			{
				request.requestType = HttpClientBase.RequestType.PROGRESSIVE_DOWNLOAD;
			}
			JSONObject json = finder.fetchFileUrl(request, context, "RPCLOUD", true);
			props = new HashMap<MediaProperty, Object>();
			String url = json.optString("url", null);
			if (url != null)
			{
				props.put(MediaItem.assetUrl, new URL(url));
			}
			if (json.has("width"))
			{
				props.put(MediaItem.videoWidth, json.optInt("width"));
			}
			if (json.has("height"))
			{
				props.put(MediaItem.videoHeight, json.optInt("height"));
			}
			if (url == null && finder.getLastError() != null)
			{
				error = finder.getLastError();
			}
		}
		catch (Exception e)
		{
			error = e;
		}

		Object callback = request.callback;
		if (callback instanceof Device.PropertiesProgressCallback)
		{
			((Device.PropertiesProgressCallback) callback).onPropertiesProgress(device, props, false, error == null ? 0 : 1, error);
		}
		else if (callback instanceof Device.PropertiesCallback)
		{
			((Device.PropertiesCallback) callback).onPropertiesResult(device, props, false, error);
		}
		else if (callback instanceof ResultListener)
		{
			if (props != null && props.get(MediaItem.assetUrl) != null)
			{
				request.item.setAssetUrl((URL) props.get(MediaItem.assetUrl));
			}
			((ResultListener) callback).onResult(request.item, device, error);
		}
	}
}
