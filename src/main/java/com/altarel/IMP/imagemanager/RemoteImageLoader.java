/*
 * Gets buckets for remote URLs from the first device DeviceManager returns for flag value 64,
 * asking it for a thumbnail request covering the height range.
 */
package com.altarel.IMP.imagemanager;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.URL;

import java.io.IOException;

final class RemoteImageLoader extends NetworkImageLoader {
	@Override
	public final ImageBucket fetchBucket(URL url, int minHeight, int maxHeight) throws IOException {
		DeviceManager deviceManager = DeviceManager.getInstance();

		return deviceManager.getFirstDeviceWithFlags(64).createThumbnailRequest(url, minHeight, maxHeight, true);
	}
}
