package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * A factory to create downloads for RealTimes media files.
 *
 */
public class DownloadFactory {

	/**
	 * Creates a download of a remote media file to a local file. Photos are
     * downloaded whole, other items only up to len bytes.
     *
	 * @param mediaItem -- the MediaItem to be downloaded
	 * @param inUrl -- URL of the input file
	 * @param outUrl -- URL of the output (destination) file
	 * @param len -- number of bytes to download
	 * @return the download object
	 */
	protected static RangeDownload createDownload(MediaItem mediaItem, URL inUrl, URL outUrl, long len) {
        // Photos are fetched whole with no Range header, so len is ignored for them.
        if (mediaItem.isPhoto()) {
            return new RangeDownload(inUrl, outUrl);
        }
        else {
            return new RangeDownload(inUrl, outUrl, len);
        }
	}
}
