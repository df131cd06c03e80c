package com.altarel.IMP.realtimes;

import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

/**
 * Extension of FileDownload which only fetches a single range of a file 
 * specified by byte offsets.
 */
public class RangeDownload extends FileDownload {

	/**
	 * Constructor 
	 * @param url the URL to download
	 * @param outUrl the destination URL
	 */
	public RangeDownload(URL url, URL outUrl) {
		super(url, outUrl);
	}

	/**
	 * Constructor which gets only a range of the input file.
	 * @param url the URL to download
	 * @param outUrl the destination URL
	 * @param len the number of bytes to download (range starts at 0)
	 */
	public RangeDownload(URL url, URL outUrl, long len) {
		super(url, outUrl);
		// The HTTP Range end is inclusive, so len 1000 sends "bytes=0-999", which is exactly 1000
		// bytes.
		putHeader("Range", "bytes=0-" + (len-1));
	}

	@Override
	public boolean canRun() {
        boolean canRun = false;
        // While the network is down, this returns false and logs, so the download waits rather
        // than runs.
        if (NetworkMonitor2.getInstance().isConnected()) {
            canRun = true;
        } else {
            TagLogger.verbose("RP-Transfer", "download waiting for network");
        }

        return canRun;
	}
}
